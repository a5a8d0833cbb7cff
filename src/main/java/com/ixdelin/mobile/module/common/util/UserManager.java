/*
 * Gives access to the user's stored fields through one instance that is created when the class
 * loads. Each getter passes its key to get, which reads the private file and answers "" when the
 * key was never written.
 */
package com.ixdelin.mobile.module.common.util;

import android.content.Context;

/**
 * The signed-in user's values, which the host app's sign-in writes to SharedPreferences file
 * "user_info". An empty user id means nobody is signed in.
 */
public class UserManager {
    private static final String FILE = "user_info";
    private static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    public String getUserId(Context context) {
        return get(context, "user_id");
    }

    public String getUserName(Context context) {
        return get(context, "user_name");
    }

    public String getUserIcon(Context context) {
        return get(context, "user_icon");
    }

    public String getUserToken(Context context) {
        return get(context, "user_token");
    }

    public String getIntegral(Context context) {
        return get(context, "integral");
    }

    /**
     * Every value is stored as its String.valueOf text, so a getter returns that text. For
     * example, setValue(ctx, "integral", 120) stores "120", and a null value is stored as "null"
     * rather than removed.
     */
    public void setValue(Context context, String key, Object value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, String.valueOf(value)).apply();
    }

    private String get(Context context, String key) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, "");
    }
}
