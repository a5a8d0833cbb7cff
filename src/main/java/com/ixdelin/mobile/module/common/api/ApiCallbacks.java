package com.ixdelin.mobile.module.common.api;

import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * How the API clients hand results to the screens: on the main thread, through a ResultListener.
 */
public class ApiCallbacks {

    public interface ResultListener<T> {
        void onSuccess(T result);

        void onError(Throwable e);
    }

    /**
     * A Retrofit callback that passes a 2xx body to onSuccess and anything else to onError. A
     * server error becomes an Exception whose message is "<errorCode> <errorMessage>" from the
     * error body. A call cancelled by CommonModule.release() calls back nothing.
     */
    public static <T> Callback<T> of(final ResultListener<T> listener) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (call.isCanceled()) {
                    return;
                }
                if (response.isSuccessful()) {
                    listener.onSuccess(response.body());
                } else {
                    listener.onError(new Exception(errorMessage(response)));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (!call.isCanceled()) {
                    listener.onError(t);
                }
            }
        };
    }

    private static String errorMessage(Response<?> response) {
        String body = "";
        try {
            body = response.errorBody() == null ? "" : response.errorBody().string();
            JSONObject json = new JSONObject(body);
            return json.optInt("errorCode") + " " + json.optString("errorMessage");
        } catch (IOException | org.json.JSONException e) {
            return "HTTP " + response.code() + " " + body;
        }
    }
}
