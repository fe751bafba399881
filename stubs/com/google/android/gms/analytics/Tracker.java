// Stand-in for the analytics SDK's Tracker (the analytics SDK is not served here): keeps the
// screen name and logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Only logs the hit, whereas the SDK's Tracker adds its stored fields, the screen name among
     * them, and queues the hit for sending.
     */
    public void send(Map<String, String> params) {
        Log.i("Tracker", mScreenName + " " + params);
    }
}
