/*
 * Share data that can be assembled only through the nested Builder, whose chained calls fill in
 * one instance field by field.
 */
package com.ixdelin.mobile.module.common.models;

/**
 * What a share sends: title, description, picture and link.
 */
public class ShareContent {

    private String title;
    private String desc;
    private String picUrl;
    private String shareUrl;

    private ShareContent() {
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public static class Builder {

        /**
         * The builder owns a single instance from the start; fields that are never set stay null.
         */
        private final ShareContent content = new ShareContent();

        public Builder title(String title) {
            content.title = title;
            return this;
        }

        public Builder desc(String desc) {
            content.desc = desc;
            return this;
        }

        public Builder picUrl(String picUrl) {
            content.picUrl = picUrl;
            return this;
        }

        public Builder shareUrl(String shareUrl) {
            content.shareUrl = shareUrl;
            return this;
        }

        public ShareContent build() {
            // Returns that same instance every time, so calls on the builder after build still
            // change the object already returned.
            return content;
        }
    }
}
