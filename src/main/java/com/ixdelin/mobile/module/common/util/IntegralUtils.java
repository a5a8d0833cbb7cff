package com.ixdelin.mobile.module.common.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ixdelin.mobile.module.common.R;

/**
 * The points page of the host app, and the dialog that leads there.
 */
public class IntegralUtils {

    public static void openIntegralPage(Activity activity) {
        LoginHelper.startRoute(activity, "integral");
    }

    /**
     * Shows the message with a button that opens the points page (then calls the listener, if
     * any) and a cancel button.
     */
    public static void showIntegralDialog(final Activity activity, int messageRes, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(R.string.mcommon_integral_get, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openIntegralPage(activity);
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
