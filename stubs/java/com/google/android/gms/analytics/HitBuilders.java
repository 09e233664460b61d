// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders, which can't be
// had here: builds an (empty) app-view hit for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
