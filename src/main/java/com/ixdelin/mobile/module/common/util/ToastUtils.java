/*
 * Wraps Toast and Log for the module. Both showToast overloads show a short toast, one from a
 * string resource id and one from text. The two log methods write at info and debug level under
 * one shared tag.
 */
package com.ixdelin.mobile.module.common.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Short toasts and the module's log lines (tag "mcommon").
 */
public class ToastUtils {

    private static final String TAG = "mcommon";

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * String.valueOf turns a null message into the text "null" before it is logged.
     */
    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
