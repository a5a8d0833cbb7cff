// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry).
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * Danmaku settings shared with the view: how many may be on screen at once.
 */
public class DanmakuContext {

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    /** Below 1: no limit. */
    private int maximumVisibleSize = -1;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setMaximumVisibleSizeInScreen(int maximumVisibleSize) {
        this.maximumVisibleSize = maximumVisibleSize;
        return this;
    }

    public int getMaximumVisibleSizeInScreen() {
        return maximumVisibleSize;
    }

    public DanmakuContext setCacheStuffer(SpannedCacheStuffer cacheStuffer, Object cacheStufferAdapter) {
        return this;
    }

    public static class DanmakuFactory {

        public BaseDanmaku createDanmaku(int type) {
            return new BaseDanmaku();
        }
    }
}
