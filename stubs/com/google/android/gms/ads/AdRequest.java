// Stand-in for the ads SDK's AdRequest (the ads SDK is not served here): a request that
// fetches nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * The id is dropped here, whereas the SDK keeps it to serve that device test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
