/*
 * Sends raw bytes to the server's files endpoint through one lazily built service over the shared
 * Retrofit, and the result reaches the listener on the main thread.
 */
package com.ixdelin.mobile.module.common.api;

import com.ixdelin.mobile.module.common.CommonModule;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * File upload: the answer is JSON whose "url" is the file's path on the server.
 */
public class CommonApiClient {
    private static CommonApiClient instance;
    private final CommonApiService service;

    private CommonApiClient() {
        // CommonModule.init must already have run, since building Retrofit reads the base URL
        // through the stored context.
        service = CommonModule.getInstance().getRetrofit().create(CommonApiService.class);
    }

    public static synchronized CommonApiClient getInstance() {
        if (instance == null) {
            instance = new CommonApiClient();
        }
        return instance;
    }

    public void uploadFile(byte[] data, ApiCallbacks.ResultListener<ResponseBody> listener) {
        // Always labelled image/png, whatever the bytes hold.
        RequestBody body = RequestBody.create(MediaType.parse("image/png"), data);
        service.uploadFile(body).enqueue(ApiCallbacks.of(listener));
    }
}
