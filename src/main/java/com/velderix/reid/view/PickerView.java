/*
 * Draws a looping wheel of strings and turns it by vertical drags. onDraw puts the selected entry
 * at the vertical center, shifted by the drag offset, with three neighbours on each side one
 * spacing apart, each sized and faded by its distance from the center. onTouchEvent adds each move
 * to that offset, and whenever the offset passes half a spacing it steps the selection and takes a
 * spacing back off. Release snaps the offset to zero and reports the selection; text sizes follow
 * the view height.
 */
package com.velderix.reid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of strings: the selected one in the middle, its neighbours smaller and fainter above and below.
 * Dragging turns the wheel (it wraps round); on release the middle one is reported to the listener.
 */
public class PickerView extends View {
    private List<String> mDataList = new ArrayList<String>();
    private int mCurrentSelected;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mMaxTextSize = 40;
    private float mMinTextSize = 20;
    /**
     * Drag offset in pixels; the step loops keep it within half a spacing either way.
     */
    private float mMoveLen;
    private float mLastDownY;
    private onSelectListener mSelectListener;

    public interface onSelectListener {
        void onSelect(String text);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(0xFF222222);
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /** Shows the list with its middle entry selected. */
    public void setData(List<String> data) {
        mDataList = data;
        // Five entries select index 2; an empty list leaves 0, and drawing and moves then do
        // nothing.
        mCurrentSelected = data.size() / 2;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 400 px tall view gets sizes 50 and 25; the field defaults hold only until the first
        // layout.
        mMaxTextSize = h / 8f;
        mMinTextSize = mMaxTextSize / 2f;
    }

    private float spacing() {
        return 2.8f * mMinTextSize;
    }

    private int index(int offset) {
        int n = mDataList.size();
        // Adding n before the second modulo keeps negative offsets in range: n 5, selected 0,
        // offset -1 gives (-1 + 5) % 5 = 4. Callers reach this only with a non-empty list.
        return ((mCurrentSelected + offset) % n + n) % n;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDataList.isEmpty()) {
            return;
        }
        float mid = getHeight() / 2f;
        drawText(canvas, mDataList.get(mCurrentSelected), mid + mMoveLen);
        for (int i = 1; i <= 3; i++) {
            drawText(canvas, mDataList.get(index(-i)), mid + mMoveLen - i * spacing());
            drawText(canvas, mDataList.get(index(i)), mid + mMoveLen + i * spacing());
        }
    }

    private void drawText(Canvas canvas, String text, float y) {
        float half = getHeight() / 2f;
        // Scale falls linearly from 1 at the center to 0 at the top and bottom: height 400 and y
        // 300 give 0.5.
        float scale = Math.max(0f, 1f - Math.abs(y - half) / half);
        mPaint.setTextSize(mMinTextSize + (mMaxTextSize - mMinTextSize) * scale);
        mPaint.setAlpha((int) (80 + 175 * scale));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        canvas.drawText(text, getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDataList.isEmpty()) {
                    break;
                }
                mMoveLen += event.getY() - mLastDownY;
                mLastDownY = event.getY();
                // The loops step several rows on a fast move: spacing 70 and offset 40 select the
                // previous entry and leave -30.
                while (mMoveLen > spacing() / 2) {
                    mCurrentSelected = index(-1);
                    mMoveLen -= spacing();
                }
                while (mMoveLen < -spacing() / 2) {
                    mCurrentSelected = index(1);
                    mMoveLen += spacing();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMoveLen = 0;
                invalidate();
                if (mSelectListener != null && !mDataList.isEmpty()) {
                    mSelectListener.onSelect(mDataList.get(mCurrentSelected));
                }
                break;
        }
        return true;
    }
}
