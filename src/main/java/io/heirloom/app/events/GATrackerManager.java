/*
 * Lazily builds and caches one Google Analytics Tracker per tracker kind, so repeated requests for
 * a kind return the same instance. The global kind is built from a property ID and the other two
 * from XML configuration resources.
 */
package io.heirloom.app.events;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.heirloom.app.R;

import java.util.HashMap;

public class GATrackerManager {

    public enum TrackerName {
        APP_TRACKER,

        GLOBAL_TRACKER,

        ECOMMERCE_TRACKER,
    }

    private static final String PROPERTY_ID = "UA-00000000-0";

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so concurrent first requests for one kind cannot build two trackers; only the
     * first call per kind constructs one.
     */
    public synchronized Tracker getTracker(Context context, TrackerName trackerId) {
        if(context == null) throw new IllegalArgumentException("context");

        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = buildTrackerForName(context, trackerId);

            mTrackers.put(trackerId, t);
        }

        return mTrackers.get(trackerId);
    }

    private Tracker buildTrackerForName(Context context, TrackerName trackerName) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        Tracker result = null;

        if(trackerName == TrackerName.GLOBAL_TRACKER) {
            result = analytics.newTracker(PROPERTY_ID);
        }
        else if(trackerName == TrackerName.APP_TRACKER) {
            result = analytics.newTracker(R.xml.app_tracker);
        }
        else if(trackerName == TrackerName.ECOMMERCE_TRACKER) {
            result = analytics.newTracker(R.xml.ecommerce_tracker);
        }
        else {
            // Every enum constant has a branch above, so only a null name reaches here.
            throw new IllegalArgumentException("Unsupported tracker name [" + trackerName + "]");
        }

        return result;
    }
}
