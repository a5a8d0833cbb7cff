// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry).
package master.flame.danmaku.danmaku.model.android;

/**
 * Chooses drawing danmaku text with its spans (emoji images); the stand-in DanmakuView always
 * draws spanned text, so this holds nothing.
 */
public class SpannedCacheStuffer {
}
