package com.ixdelin.mobile.module.common;

/**
 * Keeps whether a live room is open. RoomActivity marks it on joining the chat room and on leaving.
 */
public class LiveStateManager {

    private static final LiveStateManager INSTANCE = new LiveStateManager();

    private volatile boolean liveOpen;

    public static LiveStateManager getInstance() {
        return INSTANCE;
    }

    public void onLiveStart() {
        liveOpen = true;
    }

    public void onLiveEnd() {
        liveOpen = false;
    }
}
