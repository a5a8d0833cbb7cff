package com.ixdelin.mobile.module.common.multi_image_selector.util;

import java.util.Locale;

/**
 * Formats durations.
 */
public class TimeFormatter {

    /**
     * A duration as HH:mm:ss, e.g. 3723000 gives "01:02:03".
     */
    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
