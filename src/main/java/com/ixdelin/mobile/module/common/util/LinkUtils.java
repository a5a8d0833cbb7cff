package com.ixdelin.mobile.module.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.activities.WebViewActivity;

/**
 * Opens links: in-app targets directly, anything else in WebViewActivity.
 */
public class LinkUtils {

    // Named, not referenced, so that common does not depend on the live package.
    private static final String ROOM_ACTIVITY = "com.ixdelin.mobile.module.live.activities.RoomActivity";

    /**
     * Opens the in-app target of the url and returns true; false when it has none. A share link
     * ".../live?id=&lt;host id&gt;" opens that host's room.
     */
    public static boolean handleUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical() || uri.getPath() == null || !uri.getPath().endsWith("/live")) {
            return false;
        }
        String hostId = uri.getQueryParameter("id");
        if (TextUtils.isEmpty(hostId)) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context, ROOM_ACTIVITY);
        intent.putExtra("id", hostId);
        start(context, intent);
        return true;
    }

    public static void openUrl(Context context, String url, String title) {
        if (handleUrl(context, url)) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("intent_key_url", url);
        intent.putExtra("intent_key_title", title);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
