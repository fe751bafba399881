// Stand-in for the ads SDK's InterstitialAd (the ads SDK is not served here): loading marks
// the ad loaded, and showing it closes it at once, as a player's close would.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Marks the ad loaded at once without fetching anything or notifying the listener, whereas the
     * SDK loads in the background.
     */
    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Closes at once and calls onAdClosed before returning, whereas the SDK shows a full-screen ad
     * and calls it only when dismissed.
     */
    public void show() {
        Log.i("InterstitialAd", "interstitial shown and closed (stand-in): " + mAdUnitId);
        mLoaded = false;
        if (mAdListener != null) {
            mAdListener.onAdClosed();
        }
    }
}
