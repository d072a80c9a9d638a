/*
 * Draws a ring as a full grey track with a blue arc over it, starting at twelve o'clock and
 * sweeping clockwise by progress percent.
 */
package com.velderix.reid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The self-check ring: a grey circle filled clockwise from the top by progress percent (0-100).
 */
public class SelfCheckCircleView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public SelfCheckCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        // The radius is inset by half the stroke so the ring stays inside the view: 120 px gives
        // stroke 10 and radius 55.
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke / 2;
        mPaint.setStrokeWidth(stroke);
        mOval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        mPaint.setColor(0xFF555555);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(0xFF2F80ED);
        // -90 degrees is the top, and 50 sweeps 180 degrees. Only values above 100 are clamped.
        canvas.drawArc(mOval, -90, 360f * Math.min(mProgress, 100) / 100, false, mPaint);
    }
}
