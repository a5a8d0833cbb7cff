/*
 * Hosts a single LiveFragment in a plain fragment container and adds a toolbar whose back arrow
 * finishes the activity. Full-screen changes reported by the base activity are passed on to that
 * fragment.
 */
package com.ixdelin.mobile.module.live.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.fragments.LiveFragment;

public class LiveActivity extends BaseLiveActivity{
    private LiveFragment fragment;

    /**
     *设置toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    protected void onFullScreenChanged(boolean full) {
        super.onFullScreenChanged(full);
        if(fragment != null) {
            fragment.setFullScreen(full);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_fragment_container);
        // A fresh start adds the fragment. After recreation the fragment manager restores it, and
        // the field is pointed at that copy so full-screen changes still reach it.
        if (savedInstanceState == null) {
            fragment = new LiveFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        } else {
            fragment = (LiveFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        // Toolbar setup is posted to the main thread's queue, so it runs after onCreate has
        // returned rather than inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setupToolbar();
            }
        });
    }
}
