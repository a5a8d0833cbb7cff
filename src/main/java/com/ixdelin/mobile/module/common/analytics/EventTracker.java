package com.ixdelin.mobile.module.common.analytics;

import android.content.Context;

import com.maxleap.MLAnalytics2;

import java.util.Map;

/**
 * Reports the module's analytics events. Events are handed on to MaxLeap's analytics.
 */
public class EventTracker {

    public static void track(Context context, String name, Map<String, Object> map) {
        MLAnalytics2.logEvent(name, map);
    }
}
