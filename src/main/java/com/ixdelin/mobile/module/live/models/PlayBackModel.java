/*
 * Holds one recorded show's id, title, creation time and viewer count; it has no setters, so the
 * values stay as they were when built.
 */
package com.ixdelin.mobile.module.live.models;

/**
 * A recorded show of a host; createdAt in milliseconds.
 */
public class PlayBackModel {
    private String objectId;
    private String title;
    private long createdAt;
    private int viewerCount;

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getViewerCount() {
        return viewerCount;
    }
}
