package com.ixdelin.mobile.module.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.CommonModule;

/**
 * Builds image URLs: server paths made absolute, with an optional thumbnail size.
 */
public class ImageUrlUtils {

    /**
     * The image URL with a thumbnail query for the given size in dp, e.g. "?thumbnail=78x78".
     * An empty or null url is returned as it is.
     */
    public static String getThumbnailUrl(Context context, String url, int wDp, int hDp) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String full = getImageUrl(url);
        String sep = full.contains("?") ? "&" : "?";
        return full + sep + "thumbnail=" + DensityUtils.dpToPx(context, wDp) + "x" + DensityUtils.dpToPx(context, hDp);
    }

    /**
     * A relative server path made absolute against the base URL; absolute URLs stay unchanged.
     */
    public static String getImageUrl(String url) {
        if (TextUtils.isEmpty(url) || url.contains("://")) {
            return url;
        }
        String base = CommonModule.getInstance().getBaseUrl();
        if (base.endsWith("/") && url.startsWith("/")) {
            return base + url.substring(1);
        }
        if (!base.endsWith("/") && !url.startsWith("/")) {
            return base + "/" + url;
        }
        return base + url;
    }
}
