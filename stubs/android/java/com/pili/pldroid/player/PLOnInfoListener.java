// Stand-in for Qiniu's PLDroid player (not served by any registry): keeps state, decodes nothing.
package com.pili.pldroid.player;

public interface PLOnInfoListener {
    void onInfo(int what, int extra);
}
