/*
 * Lazily created singleton that builds LiveApiService from CommonModule's Retrofit and turns each
 * method into one asynchronous call. Arguments go unchanged to the matching service method, and
 * ApiCallbacks.of adapts the caller's listener into the callback that enqueue takes. No method
 * blocks: each returns as soon as its request is queued, and the listener is invoked later with
 * the reply.
 */
package com.ixdelin.mobile.module.live.api;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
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

/**
 * The live module's backend. Results arrive on the main thread; a server error reaches onError
 * with the server's error code in its message (e.g. 40415 closed room, 40431 level too low,
 * 46000 kicked from the room, 801 too little integral).
 */
public class LiveApiClient {
    /**
     * Null until the first getInstance call.
     */
    private static LiveApiClient instance;
    private final LiveApiService service;

    /**
     * The service is built once, from the Retrofit that CommonModule returns at the first
     * getInstance call. Later changes to that Retrofit do not reach this client.
     */
    private LiveApiClient() {
        service = CommonModule.getInstance().getRetrofit().create(LiveApiService.class);
    }

    /**
     * synchronized so two threads calling at the same time cannot each build a client.
     */
    public static synchronized LiveApiClient getInstance() {
        if (instance == null) {
            instance = new LiveApiClient();
        }
        return instance;
    }

    /**
     * skip and limit page the host list. For example, skip 0 with limit 20 asks for the first
     * twenty hosts, which is the call LiveFragment makes with an empty keyword.
     */
    public void searchHosts(int skip, int limit, String keyword, ApiCallbacks.ResultListener<MaxResponse<Host>> listener) {
        service.searchHosts(skip, limit, keyword).enqueue(ApiCallbacks.of(listener));
    }

    public void getHost(String id, ApiCallbacks.ResultListener<MaxResponse<Host>> listener) {
        service.getHost(id).enqueue(ApiCallbacks.of(listener));
    }

    /** state 1 follows the host, 0 unfollows; the answer holds the new fan count. */
    public void attention(String hostId, int state, ApiCallbacks.ResultListener<Attention> listener) {
        service.attention(hostId, state).enqueue(ApiCallbacks.of(listener));
    }

    /**
     * The order string is passed to the server unchanged; this client does not check it.
     */
    public void getPlaybackList(int skip, int limit, String order, String hostId, ApiCallbacks.ResultListener<MaxResponse<PlayBackModel>> listener) {
        service.getPlaybackList(skip, limit, order, hostId).enqueue(ApiCallbacks.of(listener));
    }

    public void getRecordUrl(String recordId, ApiCallbacks.ResultListener<RecordUrl> listener) {
        service.getRecordUrl(recordId).enqueue(ApiCallbacks.of(listener));
    }

    public void reportHost(Report report, ApiCallbacks.ResultListener<ResponseBody> listener) {
        service.reportHost(report).enqueue(ApiCallbacks.of(listener));
    }

    /**
     * All five values go into the request URL, the room id as a path segment and the rest as query
     * parameters. Retrofit leaves a null query value out of the URL.
     */
    public void enterRoom(String roomId, String hostId, String userId, String userName, String userToken, ApiCallbacks.ResultListener<RoomInfo> listener) {
        service.enterRoom(roomId, hostId, userId, userName, userToken).enqueue(ApiCallbacks.of(listener));
    }

    /**
     * Sends the same room, host and user identifiers as enterRoom, without the name and token.
     */
    public void exitRoom(String roomId, String hostId, String userId, ApiCallbacks.ResultListener<ResponseBody> listener) {
        service.exitRoom(roomId, hostId, userId).enqueue(ApiCallbacks.of(listener));
    }

    /**
     * Pages room members the same way searchHosts pages hosts, with skip as the offset and limit
     * as the page size.
     */
    public void getRoomMembers(int skip, int limit, String order, String hostId, ApiCallbacks.ResultListener<MaxResponse<RoomMember>> listener) {
        service.getRoomMembers(skip, limit, order, hostId).enqueue(ApiCallbacks.of(listener));
    }

    public void getAdvert(String hostId, ApiCallbacks.ResultListener<Advert> listener) {
        service.getAdvert(hostId).enqueue(ApiCallbacks.of(listener));
    }

    public void getShortCuts(String hostId, ApiCallbacks.ResultListener<MaxResponse<ShortCut>> listener) {
        service.getShortCuts(hostId).enqueue(ApiCallbacks.of(listener));
    }

    /** The answer is JSON with the user's remaining integral in currIntegral. */
    public void sendGift(String giftId, String hostId, ApiCallbacks.ResultListener<ResponseBody> listener) {
        // The listener receives the raw ResponseBody, so the caller parses currIntegral from it
        // itself.
        service.sendGift(giftId, hostId).enqueue(ApiCallbacks.of(listener));
    }

    /**
     * userId is an int here, unlike the String user ids that the other calls take.
     */
    public void judgeComment(String imRoomId, String content, int userId, ApiCallbacks.ResultListener<JudgeComment> listener) {
        service.judgeComment(imRoomId, content, userId).enqueue(ApiCallbacks.of(listener));
    }

    /** Returns those of the given comments that have been judged (status 2 or 3). */
    public void getJudgeResults(String imRoomId, String userId, List<JudgeComment> comments, ApiCallbacks.ResultListener<ArrayList<JudgeComment>> listener) {
        // The comment list travels in the request body, while the room and user go in the query.
        service.getJudgeResults(imRoomId, userId, comments).enqueue(ApiCallbacks.of(listener));
    }
}
