package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for Facebook's app-events logger (com.facebook.android:facebook-core). No Facebook
 * server is reachable; the app only creates the logger.
 */
public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }
}
