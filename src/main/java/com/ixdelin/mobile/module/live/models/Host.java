/*
 * Carries one host and their room as a plain Serializable record, so it can be passed between
 * screens as an Intent extra. Every field has a getter, but only care, fanCount, recentRecordId
 * and recentRecordViewerCount have setters, so these are the only values a screen can change after
 * the object is built.
 */
package com.ixdelin.mobile.module.live.models;

import java.io.Serializable;

/**
 * A host and the room they stream in, as the API lists them; care is whether the signed-in user
 * follows the host.
 */
public class Host implements Serializable {
    /**
     * A host has two ids: this string one and the numeric sysUserId below. A Report carries a
     * sysUserId, so a report names the host by that number.
     */
    private String objectId;
    private int sysUserId;
    private String name;
    private String icon;
    private String hometown;
    private String sign;
    private boolean care;
    private int fanCount;
    private boolean playback;
    private String recentRecordId;
    private int recentRecordViewerCount;
    private String levels;
    private String roomTitle;
    private String cover;
    private String roomId;
    private String imRoomId;
    private String playRate;
    private boolean prevueAvailable;
    private String prevueAttributes;
    private long prevueEndTime;
    private boolean prodSwitch;

    public String getObjectId() {
        return objectId;
    }

    public int getSysUserId() {
        return sysUserId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getHometown() {
        return hometown;
    }

    public String getSign() {
        return sign;
    }

    public boolean isCare() {
        return care;
    }

    /**
     * care and fanCount change separately, so a follow or unfollow has to set both for the button
     * and the fan count to agree.
     */
    public void setCare(boolean care) {
        this.care = care;
    }

    public int getFanCount() {
        return fanCount;
    }

    public void setFanCount(int fanCount) {
        this.fanCount = fanCount;
    }

    public boolean isPlayback() {
        return playback;
    }

    public String getRecentRecordId() {
        return recentRecordId;
    }

    /**
     * Set together with setRecentRecordViewerCount, so the latest recording's id and its viewer
     * count describe the same show.
     */
    public void setRecentRecordId(String recentRecordId) {
        this.recentRecordId = recentRecordId;
    }

    public int getRecentRecordViewerCount() {
        return recentRecordViewerCount;
    }

    public void setRecentRecordViewerCount(int recentRecordViewerCount) {
        this.recentRecordViewerCount = recentRecordViewerCount;
    }

    public String getLevels() {
        return levels;
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    public String getCover() {
        return cover;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getImRoomId() {
        return imRoomId;
    }

    public String getPlayRate() {
        return playRate;
    }

    public boolean isPrevueAvailable() {
        return prevueAvailable;
    }

    public String getPrevueAttributes() {
        return prevueAttributes;
    }

    public long getPrevueEndTime() {
        return prevueEndTime;
    }

    public boolean isProdSwitch() {
        return prodSwitch;
    }
}
