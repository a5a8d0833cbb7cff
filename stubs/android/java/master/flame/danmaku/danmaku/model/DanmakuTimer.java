// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry).
package master.flame.danmaku.danmaku.model;

/**
 * The danmaku clock handed to DrawHandler.Callback.updateTimer; the stand-in never ticks it.
 */
public class DanmakuTimer {
}
