/*
 * Serves a list of guide pages to a ViewPager and wires the last page's enjoy view as the way out.
 * Tapping it first stores PREFERENCES_FIRST_IN as false through setGuided, then goHome starts
 * LoginActivity and finishes the current activity.
 */
package com.velderix.reid.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velderix.reid.R;
import com.velderix.reid.ui.LoginActivity;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private Activity activity;
    private List<View> views;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public ViewPagerAdapter(List<View> views, Activity activity) {
        this.views = views;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of failing.
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private void goHome() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void setGuided() {
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        editor.putBoolean(Constants.PREFERENCES_FIRST_IN, false);
        editor.apply();
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        // Only the last page gets a listener; with a single page, that page is index 0. The enjoy
        // view is found through the container, which already holds the page just added.
        if (position == views.size() - 1) {
            TextView mGoHome = container.findViewById(R.id.enjoy);

            mGoHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setGuided();
                    goHome();
                }
            });
        }

        return views.get(position);
    }
}
