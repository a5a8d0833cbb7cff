package com.ixdelin.mobile.module.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixdelin.mobile.module.common.R;

/**
 * Sends the user to the host app's sign-in screen.
 */
public class LoginHelper {

    public static void toLogin(Context context) {
        startRoute(context, "login");
    }

    /**
     * Opens a screen of the host app by the module's route convention: action
     * "ixdelin.action.goto" with data "&lt;app_id&gt;://module.&lt;name&gt;".
     */
    static void startRoute(Context context, String name) {
        Intent intent = new Intent("ixdelin.action.goto");
        intent.setData(Uri.parse(context.getString(R.string.app_id) + "://module." + name));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.log("no screen for route module." + name);
        }
    }
}
