package com.ixdelin.mobile.module.live.widgets;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pili.pldroid.player.IMediaController;

import java.util.Locale;

/**
 * The recording player's controller: the seek bar and the "mm:ss/mm:ss" text follow the player's
 * position and duration, and dragging the seek bar seeks the player.
 */
public class PlaybackMediaController implements IMediaController {

    private static final long UPDATE_INTERVAL_MS = 1000;

    private final SeekBar seekBar;
    private final TextView timeView;
    private MediaPlayerControl player;

    /**
     * Re-posted through the seek bar every second. View.postDelayed only runs on the main looper
     * while the seek bar is attached, so the updates stop once the screen is gone.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
            seekBar.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public PlaybackMediaController(SeekBar seekBar, TextView timeView) {
        this.seekBar = seekBar;
        this.timeView = timeView;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress is in milliseconds, as the seek bar's max is the duration.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    update();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Updates at once, then every second; calling it again does not start a second loop.
     */
    @Override
    public void show() {
        seekBar.removeCallbacks(updater);
        updater.run();
    }

    private void update() {
        if (player == null) {
            return;
        }
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        seekBar.setMax((int) duration);
        seekBar.setProgress((int) position);
        timeView.setText(format(position) + "/" + format(duration));
    }

    private static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
