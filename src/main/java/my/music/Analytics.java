/*
 * The app's Application class, which lazily makes and caches one Google Analytics Tracker per
 * TrackerName, all on the same property. getTracker is synchronized, so two threads asking at once
 * get one shared Tracker rather than two.
 */
package my.music;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The Application: hands out one analytics Tracker per TrackerName.
 */
public class Analytics extends Application {
    /**
     * The app's analytics property; the first commit does not hold its real id.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Filled only by getTracker, under its lock.
     */
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return trackers.get(trackerName);
    }
}
