/*
 * Holds process-wide state set up when the app starts: the shared preferences that screens read
 * through the static preferences field, and Universal Image Loader's default configuration. It
 * also keeps a static list of the activities passed to addActivity.
 */
package com.velderix.reid.utils;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    public static SharedPreferences preferences;

    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(Constants.PREFERENCES_PREFENCE_NAME, MODE_PRIVATE);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * 记录打开的Activity
     */
    public static void addActivity(Activity activity) {
        activities.add(activity);
    }
}
