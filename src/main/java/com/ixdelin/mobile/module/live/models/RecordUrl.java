package com.ixdelin.mobile.module.live.models;

/**
 * Where a recorded show can be played from.
 */
public class RecordUrl {
    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
