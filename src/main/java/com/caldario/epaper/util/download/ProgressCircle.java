/*
 * Custom View that draws a ring: first a full grey track, then a clockwise arc from 12 o'clock
 * covering the progress fraction. start, stop, showFailed and reset only change the state and
 * redraw. Progress is kept through stop and showFailed, and only reset clears it.
 */
package com.caldario.epaper.util.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环下载进度：灰色底环上画已完成的弧；暂停时弧变灰，失败时整环变红
 */
public class ProgressCircle extends View {

    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_STOPPED = 2;
    private static final int STATE_FAILED = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * 0 到 1
     */
    private float progress;

    private int state = STATE_IDLE;

    public ProgressCircle(Context context) {
        this(context, null);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param progress 0 到 1，如 0.45f
     */
    public void setProgress(float progress) {
        // Clamped to 0 to 1, so a percentage such as 45 draws a full ring.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void start() {
        state = STATE_RUNNING;
        invalidate();
    }

    public void stop() {
        state = STATE_STOPPED;
        invalidate();
    }

    public void reset() {
        progress = 0;
        state = STATE_IDLE;
        invalidate();
    }

    public void showFailed() {
        state = STATE_FAILED;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, but at least 2 px; a 60x40 view gets 4 px.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        // Insetting by the whole stroke keeps the line, which is centred on the oval's edge,
        // inside the view bounds.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);

        paint.setColor(state == STATE_FAILED ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0xE0, 0xE0, 0xE0));
        canvas.drawArc(oval, 0, 360, false, paint);
        // A failed state shows only the red ring, and zero progress draws no arc. Idle and running
        // both use green.
        if (state != STATE_FAILED && progress > 0) {
            paint.setColor(state == STATE_STOPPED ? Color.rgb(0x9E, 0x9E, 0x9E) : Color.rgb(0x2B, 0xB6, 0x73));
            // -90 degrees starts at the top, and progress 0.45 sweeps 162 degrees.
            canvas.drawArc(oval, -90, 360 * progress, false, paint);
        }
    }
}
