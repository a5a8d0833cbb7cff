package com.ixdelin.mobile.module.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.models.ShareContent;

/**
 * Shares a link through the system share sheet.
 */
public class ShareUtils {

    /**
     * The host that share links point at (setting share_host).
     */
    public static String getShareHost(Context context) {
        return context.getString(R.string.share_host);
    }

    /**
     * ACTION_SEND with the title as subject and "desc url" as text.
     */
    public static void share(Context context, ShareContent content) {
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(content.getDesc())) {
            text.append(content.getDesc());
        }
        if (!TextUtils.isEmpty(content.getShareUrl())) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(content.getShareUrl());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(send, context.getString(R.string.mcommon_share));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
