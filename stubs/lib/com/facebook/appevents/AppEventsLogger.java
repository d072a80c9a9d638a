// Stand-in for the Facebook Android SDK (com.facebook.appevents.AppEventsLogger): app-event analytics for
// the Facebook service, which is not served here. Nothing is reported.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    /** Would report an app activation to Facebook; the stand-in sends nothing. */
    public static void activateApp(Application application) {
    }
}
