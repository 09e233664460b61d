// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics, which can't
// be had here: makes trackers that accept hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics mInstance = null;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GoogleAnalytics();
        }
        return mInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
