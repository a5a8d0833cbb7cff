// Stand-in for DanmakuFlameMaster (master.flame.danmaku, not served by any registry).
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Keeps the added danmaku, at most the context's maximum on screen (the oldest go first), and
 * while shown draws them one a line from the top, with a border in their border colour. They do
 * not scroll: there is no clock.
 */
public class DanmakuView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BaseDanmaku> danmakus = new ArrayList<>();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint();
    private DrawHandler.Callback callback;
    private DanmakuContext danmakuContext;
    private boolean prepared;
    private boolean paused;
    private boolean shown = true;
    private long startTime = -1;

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    /** Nothing is cached: the few lines are drawn each time. */
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /**
     * Takes the context's settings (read again on every addDanmaku) and calls back prepared(),
     * posted to the main looper.
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        danmakuContext = context;
        prepared = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (prepared && callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        paused = false;
    }

    /** Milliseconds since start(), 0 before it. */
    public long getCurrentTime() {
        return startTime < 0 ? 0 : SystemClock.uptimeMillis() - startTime;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void show() {
        shown = true;
        invalidate();
    }

    public void hide() {
        shown = false;
        invalidate();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        danmakus.clear();
        invalidate();
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        danmakus.add(danmaku);
        int max = danmakuContext == null ? 0 : danmakuContext.getMaximumVisibleSizeInScreen();
        while (max > 0 && danmakus.size() > max) {
            danmakus.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown) {
            return;
        }
        float top = 0;
        for (BaseDanmaku danmaku : danmakus) {
            textPaint.setTextSize(danmaku.textSize);
            textPaint.setColor(danmaku.textColor);
            int width = (int) Math.ceil(StaticLayout.getDesiredWidth(danmaku.text, textPaint));
            StaticLayout layout = StaticLayout.Builder.obtain(danmaku.text, 0, danmaku.text.length(), textPaint, Math.max(width, 1)).build();
            canvas.save();
            canvas.translate(danmaku.padding, top + danmaku.padding);
            layout.draw(canvas);
            canvas.restore();
            if (danmaku.borderColor != 0) {
                borderPaint.setColor(danmaku.borderColor);
                canvas.drawRect(0, top, width + 2 * danmaku.padding, top + layout.getHeight() + 2 * danmaku.padding, borderPaint);
            }
            top += layout.getHeight() + 2 * danmaku.padding;
        }
    }
}
