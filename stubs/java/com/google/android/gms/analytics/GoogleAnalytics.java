// Stand-in for Google Analytics (Play services), written for this project: trackers keep the hits
// they are sent instead of reporting them.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers; stand-in for the Play services analytics entry point.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
