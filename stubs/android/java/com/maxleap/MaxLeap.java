// Stand-in for the MaxLeap SDK entry point (not served by any registry): keeps the application
// context for the other stand-ins in com.maxleap.
package com.maxleap;

import android.content.Context;

public class MaxLeap {

    private static Context context;

    public static void initialize(Context context) {
        MaxLeap.context = context.getApplicationContext();
    }

    /** The context given to initialize (used by the stand-ins only). */
    public static Context getContext() {
        return context;
    }
}
