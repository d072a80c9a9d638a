/*
 * Draws 27 index letters in equal slices of the view's height and turns a touch's vertical
 * position into a slice index. While a finger moves, each change of slice sends the letter to the
 * listener and shows it in the optional overlay TextView; lifting or cancelling hides the overlay
 * and clears the highlight. The touched slice is kept in choose, which onDraw uses to colour that
 * letter blue.
 */
package com.velderix.reid.friends;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧的字母索引: A–Z and "#"; touching a letter shows it in the given TextView and reports it.
 */
public class SideBar extends View {
    private static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * -1 means nothing is touched; otherwise an index into letters.
     */
    private int choose = -1;
    private Paint paint = new Paint();
    private TextView mTextDialog;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Integer division: a 545 px view gives 20 px slices, and the 5 px left over stay blank at
        // the bottom.
        int singleHeight = height / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
            paint.setAntiAlias(true);
            // Text fills 70% of a slice; the floor of 1 keeps the size positive in a very short
            // view.
            paint.setTextSize(Math.max(singleHeight * 0.7f, 1));
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The baseline sits at the bottom of slice i: with 20 px slices letter 0 is drawn at y
            // 20 and letter 1 at y 40.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Touch y 250 in a 540 px view gives 250 / 540 * 27 = 12.5, truncated to 12, which is "M";
        // a result outside 0–26, as when dragging past the bottom, is ignored below.
        final int c = (int) (event.getY() / getHeight() * letters.length);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
        } else if (choose != c && c >= 0 && c < letters.length) {
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
            }
            if (mTextDialog != null) {
                mTextDialog.setText(letters[c]);
                mTextDialog.setVisibility(View.VISIBLE);
            }
            choose = c;
        }
        invalidate();
        // Consuming every event keeps the rest of the gesture, including the final UP, coming to
        // this view.
        return true;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
