// Stand-in for the analytics SDK's HitBuilders (the analytics SDK is not served here):
// builds a screen-view hit as its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * The SDK's builder also takes custom dimensions and metrics; this one only sets the hit type.
     */
    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
