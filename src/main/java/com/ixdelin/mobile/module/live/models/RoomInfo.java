package com.ixdelin.mobile.module.live.models;

import java.io.Serializable;

/**
 * What entering a room returns: the stream (RTMP, empty when the host is not streaming) or the
 * prevue, whether the user is muzzled (for time seconds, -1 without end) and the seconds a chat
 * message waits for its judgement.
 */
public class RoomInfo implements Serializable {
    private String rtmp;
    private String prevueUrl;
    private boolean muzzled;
    private Long time;
    private int verifyTime;

    public String getRtmp() {
        return rtmp;
    }

    public String getPrevueUrl() {
        return prevueUrl;
    }

    public boolean isMuzzled() {
        return muzzled;
    }

    public void setMuzzled(boolean muzzled) {
        this.muzzled = muzzled;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public int getVerifyTime() {
        return verifyTime;
    }
}
