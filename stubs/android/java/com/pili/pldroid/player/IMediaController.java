// Stand-in for Qiniu's PLDroid player (not served by any registry): keeps state, decodes nothing.
package com.pili.pldroid.player;

/**
 * A controller attached to the player view with setMediaController; the view hands itself over
 * as the MediaPlayerControl.
 */
public interface IMediaController {

    void setMediaPlayer(MediaPlayerControl player);

    void show();

    interface MediaPlayerControl {
        long getCurrentPosition();

        long getDuration();

        void seekTo(long position);
    }
}
