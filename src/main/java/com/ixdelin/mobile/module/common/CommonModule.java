package com.ixdelin.mobile.module.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.util.UserManager;
import com.maxleap.MaxLeap;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The module's shared state: the application context, the OkHttp client and the Retrofit
 * instance over the API base URL setting that every API client uses.
 */
public class CommonModule {
    private static CommonModule instance;

    private Context context;
    private OkHttpClient okHttpClient;
    private Retrofit retrofit;

    public static synchronized CommonModule getInstance() {
        if (instance == null) {
            instance = new CommonModule();
        }
        return instance;
    }

    /** Called by every screen's onCreate; keeps the application context. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        MaxLeap.initialize(this.context);
    }

    public String getBaseUrl() {
        return context.getString(R.string.api_base_url);
    }

    /** The shared client; every request carries the signed-in user's id in X-User-Id. */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request.Builder request = chain.request().newBuilder();
                    String userId = UserManager.getInstance().getUserId(context);
                    if (!TextUtils.isEmpty(userId)) {
                        request.header("X-User-Id", userId);
                    }
                    return chain.proceed(request.build());
                }
            }).build();
        }
        return okHttpClient;
    }

    /** Retrofit over the base URL with Gson; callbacks run on the main thread. */
    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }

    /** Cancels every call still in flight; their listeners are not called. */
    public void release() {
        if (okHttpClient != null) {
            okHttpClient.dispatcher().cancelAll();
        }
    }
}
