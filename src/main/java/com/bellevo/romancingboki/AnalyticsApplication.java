package com.bellevo.romancingboki;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * The one tracker of the app, made on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        // synchronized keeps two threads from each making a tracker on first use.
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
