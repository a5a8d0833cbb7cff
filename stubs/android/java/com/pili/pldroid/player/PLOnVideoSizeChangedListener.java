// Stand-in for Qiniu's PLDroid player (not served by any registry): keeps state, decodes nothing.
package com.pili.pldroid.player;

public interface PLOnVideoSizeChangedListener {
    void onVideoSizeChanged(int width, int height);
}
