// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry).
package master.flame.danmaku.danmaku.model;

/**
 * One danmaku: its text and how it is drawn.
 */
public class BaseDanmaku {

    public static final int TYPE_SCROLL_RL = 1;

    public CharSequence text;
    public int padding;
    public float textSize;
    public int textColor;
    /** 0 draws no border. */
    public int borderColor;

    /** The stand-in shows a danmaku when it is added, so the time is not kept. */
    public void setTime(long time) {
    }
}
