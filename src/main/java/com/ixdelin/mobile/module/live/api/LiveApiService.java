/*
 * Retrofit interface in which each method declares one HTTP request. @Path fills a {name} segment,
 * @Query appends a URL parameter and @Body sends an object through Retrofit's converter. Each
 * method returns a Call that does nothing until it is executed or enqueued. The interface is
 * package-private, so only code in this package, such as LiveApiClient, can reach it.
 */
package com.ixdelin.mobile.module.live.api;

import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.live.models.Advert;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.ixdelin.mobile.module.live.models.JudgeComment;
import com.ixdelin.mobile.module.live.models.PlayBackModel;
import com.ixdelin.mobile.module.live.models.RecordUrl;
import com.ixdelin.mobile.module.live.models.Report;
import com.ixdelin.mobile.module.live.models.RoomInfo;
import com.ixdelin.mobile.module.live.models.RoomMember;
import com.ixdelin.mobile.module.live.models.ShortCut;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The live module's REST calls (paths relative to the API base URL). The caller is identified
 * by the X-User-Id header that CommonModule's client adds.
 */
interface LiveApiService {
    /**
     * Paged lists here, in records and in members use skip as the offset and limit as the page
     * size.
     */
    @GET("hosts")
    Call<MaxResponse<Host>> searchHosts(@Query("skip") int skip, @Query("limit") int limit, @Query("keyword") String keyword);

    @GET("hosts/{id}")
    Call<MaxResponse<Host>> getHost(@Path("id") String id);

    /**
     * The follow state goes in the query; the POST has no body.
     */
    @POST("hosts/{id}/attention")
    Call<Attention> attention(@Path("id") String hostId, @Query("state") int state);

    @GET("records")
    Call<MaxResponse<PlayBackModel>> getPlaybackList(@Query("skip") int skip, @Query("limit") int limit, @Query("order") String order, @Query("hostId") String hostId);

    @GET("records/{id}/url")
    Call<RecordUrl> getRecordUrl(@Path("id") String recordId);

    /**
     * The Report object becomes the request body through the converter.
     */
    @POST("reports")
    Call<ResponseBody> reportHost(@Body Report report);

    /**
     * The user id, name and token travel as query parameters of the URL.
     */
    @POST("rooms/{roomId}/enter")
    Call<RoomInfo> enterRoom(@Path("roomId") String roomId, @Query("hostId") String hostId, @Query("userId") String userId, @Query("userName") String userName, @Query("userToken") String userToken);

    @POST("rooms/{roomId}/exit")
    Call<ResponseBody> exitRoom(@Path("roomId") String roomId, @Query("hostId") String hostId, @Query("userId") String userId);

    @GET("members")
    Call<MaxResponse<RoomMember>> getRoomMembers(@Query("skip") int skip, @Query("limit") int limit, @Query("order") String order, @Query("hostId") String hostId);

    @GET("adverts")
    Call<Advert> getAdvert(@Query("hostId") String hostId);

    @GET("shortcuts")
    Call<MaxResponse<ShortCut>> getShortCuts(@Query("hostId") String hostId);

    @POST("gifts/{id}/send")
    Call<ResponseBody> sendGift(@Path("id") String giftId, @Query("hostId") String hostId);

    /**
     * The comment text goes in the query string, where Retrofit URL-encodes it.
     */
    @POST("judge")
    Call<JudgeComment> judgeComment(@Query("imRoomId") String imRoomId, @Query("content") String content, @Query("userId") int userId);

    /**
     * The reply is typed as a concrete ArrayList, matching what LiveApiClient hands its listener.
     */
    @POST("judge/results")
    Call<ArrayList<JudgeComment>> getJudgeResults(@Query("imRoomId") String imRoomId, @Query("userId") String userId, @Body List<JudgeComment> comments);
}
