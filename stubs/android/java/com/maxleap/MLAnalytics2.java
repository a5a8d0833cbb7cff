// Stand-in for MaxLeap's analytics (not served by any registry): logs each event with
// android.util.Log, tag "MLAnalytics2"; sends nothing.
package com.maxleap;

import android.util.Log;

import java.util.Map;

public class MLAnalytics2 {

    private static final String TAG = "MLAnalytics2";

    public static void logEvent(String name) {
        Log.i(TAG, name);
    }

    public static void logEvent(String name, Map<String, ?> params) {
        Log.i(TAG, name + " " + params);
    }
}
