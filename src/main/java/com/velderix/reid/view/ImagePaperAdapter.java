/*
 * Pages through a list of ready-made views. Each page's key object is the view itself, so
 * instantiateItem attaches the view at that position and returns it, isViewFromObject matches by
 * identity, and destroyItem detaches the same view.
 */
package com.velderix.reid.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pages over the given views, one view per page.
 */
public class ImagePaperAdapter extends PagerAdapter {
    /**
     * The caller's list is kept as passed.
     */
    private final ArrayList<View> mViews;

    public ImagePaperAdapter(ArrayList<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
