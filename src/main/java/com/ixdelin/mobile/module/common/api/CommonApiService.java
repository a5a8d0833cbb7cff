package com.ixdelin.mobile.module.common.api;

import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.models.MaxResponse;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The REST calls of the common clients (paths relative to the API base URL).
 */
interface CommonApiService {
    @GET("gifts")
    Call<MaxResponse<Gift>> getGifts();

    @POST("files")
    Call<ResponseBody> uploadFile(@Body RequestBody data);
}
