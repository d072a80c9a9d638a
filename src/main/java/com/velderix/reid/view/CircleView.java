package com.velderix.reid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The speed dial's arc. The dial runs 290 degrees clockwise from the lower left; the arc starts at the
 * dial's end and sweeps progress * 360 / max degrees (a negative progress sweeps back towards the needle).
 */
public class CircleView extends View {
    /**
     * Canvas angles run clockwise from three o'clock, so 125 is the lower left; drawArc reads 415
     * as 55, the lower right.
     */
    private static final float DIAL_END = 125f + 290f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax = 100;
    private int mProgress;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0x99000000);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        // The radius is pulled in by half a stroke so the stroke stays inside the view: a 200px
        // side gives a stroke of 20 and a radius of 90.
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke / 2;
        mPaint.setStrokeWidth(stroke);
        mOval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        // Float division: with max 100, progress 25 sweeps 90 degrees, and -25 sweeps 90 degrees
        // anticlockwise.
        canvas.drawArc(mOval, DIAL_END, 360f * mProgress / mMax, false, mPaint);
    }
}
