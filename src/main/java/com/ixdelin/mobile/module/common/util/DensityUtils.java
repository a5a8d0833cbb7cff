/*
 * Reads the current display metrics to convert dp to whole pixels and to report the screen size in
 * pixels.
 */
package com.ixdelin.mobile.module.common.util;

import android.content.Context;

/**
 * Converts dp to pixels and reads the screen size.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero: at density 2.75, 1dp gives 3 and -1dp gives -3.
        return (int) (dp * density + (dp < 0 ? -0.5f : 0.5f));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
