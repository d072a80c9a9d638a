/*
 * Lazily creates one Volley RequestQueue on first use and sends every request added through
 * addToRequestQueue to it.
 */
package com.velderix.reid.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, kept on the application context.
 */
public class VolleySingleton {
    private static VolleySingleton volleySingleton;
    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        // Using the application context keeps the queue from holding on to whichever activity
        // first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads calling at once cannot build two queues; the context of every
     * later call is ignored.
     */
    public static synchronized VolleySingleton getVolleySingleton(Context context) {
        if (volleySingleton == null) {
            volleySingleton = new VolleySingleton(context);
        }
        return volleySingleton;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
