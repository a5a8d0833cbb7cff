// Stand-in for Qiniu's PLDroid player (not served by any registry): keeps state, decodes nothing.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

/**
 * A black surface that keeps the player's state. start() asks to play (as a real player, it also
 * plays a path set later); once there is a path, the prepared listener is called once per
 * setVideoPath, posted to the main looper. The position moves only by seekTo and the duration
 * stays 0: nothing is decoded, so size, info, error and completion events never come by
 * themselves (tests raise them through the listener fields).
 */
public class PLVideoTextureView extends FrameLayout implements IMediaController.MediaPlayerControl {

    public static final int ASPECT_RATIO_FIT_PARENT = 1;
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private String preparedPath;
    private boolean playing;
    private long position;
    private long duration;
    private PLOnCompletionListener onCompletionListener;
    private PLOnErrorListener onErrorListener;
    private PLOnPreparedListener onPreparedListener;
    private PLOnVideoSizeChangedListener onVideoSizeChangedListener;

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setVideoPath(String path) {
        this.path = path;
        preparedPath = null;
        position = 0;
        duration = 0;
        prepareIfPlaying();
    }

    public void start() {
        playing = true;
        prepareIfPlaying();
    }

    public void pause() {
        playing = false;
    }

    public void stopPlayback() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        path = null;
        preparedPath = null;
        position = 0;
    }

    public boolean isPlaying() {
        return playing && !TextUtils.isEmpty(path);
    }

    @Override
    public void seekTo(long position) {
        this.position = position;
    }

    @Override
    public long getCurrentPosition() {
        return position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /** Nothing is drawn, so the ratio changes nothing. */
    public void setDisplayAspectRatio(int ratio) {
    }

    public void setMediaController(IMediaController controller) {
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Nothing is decoded, so no info event comes. */
    public void setOnInfoListener(PLOnInfoListener listener) {
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    private void prepareIfPlaying() {
        if (!playing || TextUtils.isEmpty(path) || path.equals(preparedPath)) {
            return;
        }
        final String opened = path;
        preparedPath = opened;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onPreparedListener != null && opened.equals(preparedPath)) {
                    onPreparedListener.onPrepared(0);
                }
            }
        });
    }
}
