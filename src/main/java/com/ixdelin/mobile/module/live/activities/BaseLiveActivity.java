package com.ixdelin.mobile.module.live.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdelin.mobile.module.common.CommonModule;

/**
 * Base of the live screens: sets up the common module and reports orientation changes (of
 * activities that handle them themselves) as full-screen changes.
 */
public class BaseLiveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonModule.getInstance().init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onFullScreenChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Landscape counts as full screen.
     */
    protected void onFullScreenChanged(boolean full) {
    }
}
