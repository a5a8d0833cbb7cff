package com.ixdelin.mobile.module.live.models;

/**
 * A host's advert in the room. type: 1 product, 2 business, 3 CMS article, 4 form module,
 * 5 web link or HTML.
 */
public class Advert {
    private int type;
    private String name;
    private String image;
    private Content content;

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public Content getContent() {
        return content;
    }

    /** The advert's target; which fields are set depends on the type. */
    public static class Content {
        private long productId;
        private String cmsId;
        private String module;
        private String url;
        private String html;

        public long getProductId() {
            return productId;
        }

        public String getCmsId() {
            return cmsId;
        }

        public String getModule() {
            return module;
        }

        public String getUrl() {
            return url;
        }

        public String getHtml() {
            return html;
        }
    }
}
