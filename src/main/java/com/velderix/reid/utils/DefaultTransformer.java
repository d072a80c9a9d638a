/*
 * A ViewPager page transformer that fades each page as it moves away from the centre and turns the
 * horizontal slide into a vertical one.
 */
package com.velderix.reid.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DefaultTransformer implements ViewPager.PageTransformer {

    public static final String TAG = "simple";

    @Override
    public void transformPage(View view, float position) {
        // position 为 0 时是当前页，1 为右侧一页，-1 为左侧一页；越靠近 0 越不透明

        float nowAlpha = 0;
        // Alpha falls off linearly with distance, so a position of 0.25 or -0.25 gives 0.75.
        // Beyond ±1 the alpha stays at 0.
        if (0 <= position && position <= 1) {
            nowAlpha = 1 - position;
        } else if (-1 < position && position < 0) {
            nowAlpha = 1 + position;
        }
        view.setAlpha(nowAlpha);

        // Counteract the default slide transition
        view.setTranslationX(view.getWidth() * -position);
        //改为纵向移动
        view.setTranslationY(position * view.getHeight());

    }
}
