package com.ixdelin.mobile.module.live.models;

import java.util.List;

/**
 * A viewer's report about a host: the reason and the uploaded screenshots' URLs.
 */
public class Report {
    private int sysUserId;
    private String content;
    private List<String> screenshotUrl;

    public void setSysUserId(int sysUserId) {
        this.sysUserId = sysUserId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setScreenshotUrl(List<String> screenshotUrl) {
        this.screenshotUrl = screenshotUrl;
    }
}
