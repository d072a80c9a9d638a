package com.velderix.reid.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.velderix.reid.R;
import com.yancy.imageselector.ImageLoader;

import java.util.Collections;
import java.util.Set;

/**
 * Shows the image selector's pictures with Glide. Glide 3.7's Glide.with(...) overloads name the old
 * android.support.v4 classes, which this androidx build lacks, so the loader builds the app-wide
 * RequestManager itself, as Glide.with(applicationContext) does (always started, no child managers).
 */
public class GlideLoader implements ImageLoader {
    private static RequestManager requestManager;

    /**
     * Synchronization keeps two threads from building two managers.
     */
    private static synchronized RequestManager requestManager(Context context) {
        if (requestManager == null) {
            // The manager holds the application context, so it never keeps an activity alive.
            requestManager = new RequestManager(context.getApplicationContext(), new Lifecycle() {
                @Override
                public void addListener(LifecycleListener listener) {
                    // Every listener is started at once and never stopped, so loads never pause
                    // with a screen.
                    listener.onStart();
                }
            }, new RequestManagerTreeNode() {
                @Override
                public Set<RequestManager> getDescendants() {
                    // There are no child managers, so nothing below this one is paused or resumed.
                    return Collections.emptySet();
                }
            });
        }
        return requestManager;
    }

    @Override
    public void displayImage(Context context, String path, ImageView imageView) {
        requestManager(context)
                .load(path)
                .placeholder(R.mipmap.add_friends_logo)
                .centerCrop()
                .into(imageView);
    }
}
