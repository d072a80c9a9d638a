/*
 * Adds nothing to SwipeRefreshLayout; its one constructor, the XML-inflation form, just passes
 * context and attributes up.
 */
package com.velderix.reid.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh layout of the history list.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
