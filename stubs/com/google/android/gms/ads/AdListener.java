// Stand-in for the ads SDK's AdListener (the ads SDK is not served here): the callback an ad
// calls when it is closed.
package com.google.android.gms.ads;

/**
 * Only onAdClosed is here; the SDK class also has load and failure callbacks.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
