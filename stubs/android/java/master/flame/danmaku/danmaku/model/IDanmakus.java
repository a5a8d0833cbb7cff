// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry).
package master.flame.danmaku.danmaku.model;

/**
 * A set of danmaku, as a parser returns it.
 */
public interface IDanmakus {
}
