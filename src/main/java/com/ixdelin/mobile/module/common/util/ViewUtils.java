package com.ixdelin.mobile.module.common.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * View sizing helpers.
 */
public class ViewUtils {

    private static final float BASE_TEXT_SP = 14f;
    private static final float BASE_SCREEN_DP = 360f;

    /**
     * Sets the text size to 14sp scaled by the screen's short side against a 360dp screen, so
     * text takes the same share of the width on every screen.
     */
    public static void adjustTextSize(Context context, TextView textView) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenDp = Math.min(dm.widthPixels, dm.heightPixels) / dm.density;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_TEXT_SP * screenDp / BASE_SCREEN_DP);
    }
}
