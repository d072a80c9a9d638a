/*
 * Shows its image center-cropped and clipped to a circle whose diameter is the view's shorter
 * side.
 */
package com.velderix.reid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle (round avatar).
 */
public class CircleImageView extends ImageView {
    private final Path mClip = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        mClip.reset();
        // The circle is centered: a 120 by 80 view gets center (60, 40) and radius 40, so the
        // wider side is cut evenly.
        mClip.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
