// Stand-in for MaxLeap's installation record (not served by any registry): a random id made once
// and kept in SharedPreferences of the context given to MaxLeap.initialize.
package com.maxleap;

import android.content.SharedPreferences;

import java.util.UUID;

public class MLInstallation {

    private static final MLInstallation INSTANCE = new MLInstallation();

    public static MLInstallation getCurrentInstallation() {
        return INSTANCE;
    }

    public synchronized String getInstallationId() {
        SharedPreferences prefs = MaxLeap.getContext().getSharedPreferences("maxleap_installation", 0);
        String id = prefs.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", id).apply();
        }
        return id;
    }
}
