/*
 * Fetches the gift list through its own service built over the shared Retrofit, so
 * CommonModule.init must have run before the first getInstance.
 */
package com.ixdelin.mobile.module.common.api;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.models.MaxResponse;

/**
 * The gifts on offer.
 */
public class GiftApiClient {
    private static GiftApiClient instance;
    private final CommonApiService service;

    private GiftApiClient() {
        service = CommonModule.getInstance().getRetrofit().create(CommonApiService.class);
    }

    public static synchronized GiftApiClient getInstance() {
        if (instance == null) {
            instance = new GiftApiClient();
        }
        return instance;
    }

    public void getGifts(ApiCallbacks.ResultListener<MaxResponse<Gift>> listener) {
        // A cancelled call reaches neither callback; otherwise the listener runs on the main
        // thread.
        service.getGifts().enqueue(ApiCallbacks.of(listener));
    }
}
