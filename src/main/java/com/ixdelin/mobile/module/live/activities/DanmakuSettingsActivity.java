/*
 * Loads the two danmaku settings from a private preferences file into a switch and a seek bar,
 * then writes each control's changes back under its key. The seek bar works on an offset scale, so
 * the stored count stays within 1..50 whatever progress the bar reports.
 */
package com.ixdelin.mobile.module.live.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.util.SharedPrefsUtils;
import com.ixdelin.mobile.module.live.R;

/**
 * Whether danmaku show and how many may be on screen at once. Each change is saved at once;
 * RoomActivity reads both in initDanmaku and again in onResume.
 */
public class DanmakuSettingsActivity extends BaseLiveActivity {

    /**
     * Both keys live in this file, so any reader must use the same file and key strings to see
     * what this screen saves.
     */
    private static final String FILE = "danmaka_file";
    private static final String KEY_SWITCH = "danmaka_switch";
    private static final String KEY_NUM = "danmaka_num";
    private static final int MIN_NUM = 1;
    private static final int MAX_NUM = 50;

    private TextView numView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlive_activity_danmaku_settings);

        // The switch defaults to off when nothing has been saved yet.
        Switch showSwitch = findViewById(R.id.mlive_danmaku_settings_switch);
        // Initial values are set before the listeners, so opening the screen saves nothing.
        showSwitch.setChecked(SharedPrefsUtils.getBoolean(this, FILE, KEY_SWITCH, false));
        showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPrefsUtils.putBoolean(DanmakuSettingsActivity.this, FILE, KEY_SWITCH, isChecked);
            }
        });

        numView = findViewById(R.id.mlive_danmaku_settings_num);
        SeekBar numBar = findViewById(R.id.mlive_danmaku_settings_seekbar);
        // Progress 0..49 stands for 1..50 danmaku.
        numBar.setMax(MAX_NUM - MIN_NUM);
        // The saved count falls back to 20 when unset and is clamped into 1..50. For example, a
        // stored 80 shows as 50 with progress 49, and a stored 0 shows as 1 with progress 0.
        int num = Math.max(MIN_NUM, Math.min(MAX_NUM, SharedPrefsUtils.getInt(this, FILE, KEY_NUM, 20)));
        numBar.setProgress(num - MIN_NUM);
        showNum(num);
        numBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so every progress step is saved, including each step of a
                // drag. For example, progress 19 stores and shows 20.
                SharedPrefsUtils.putInt(DanmakuSettingsActivity.this, FILE, KEY_NUM, progress + MIN_NUM);
                showNum(progress + MIN_NUM);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * numView must be assigned before the first call, which the order of steps in onCreate
     * ensures.
     */
    private void showNum(int num) {
        numView.setText(getString(R.string.mlive_danmaku_settings_num, num));
    }
}
