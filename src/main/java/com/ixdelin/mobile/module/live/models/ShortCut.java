package com.ixdelin.mobile.module.live.models;

import java.io.Serializable;

/**
 * A host's quick link shown in the room.
 */
public class ShortCut implements Serializable {
    private String name;
    private String url;
    private String icon;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }
}
