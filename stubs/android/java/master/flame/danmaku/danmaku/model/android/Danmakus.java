// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry).
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.IDanmakus;

/**
 * An empty danmaku set.
 */
public class Danmakus implements IDanmakus {
}
