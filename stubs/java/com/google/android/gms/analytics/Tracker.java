// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker, which can't be had
// here: accepts the screen name and hits without sending them anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
