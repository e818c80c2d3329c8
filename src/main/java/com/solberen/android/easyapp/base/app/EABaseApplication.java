package com.solberen.android.easyapp.base.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;

import java.util.HashMap;

/**
 * Holds what every screen shares: the asset manager, the networking manager with its caches,
 * and the analytics trackers.
 */
public class EABaseApplication extends Application {

    /**
     * CLIENT_TRACKER reports to the client's own analytics account, EASYAPP_TRACKER to the app
     * maker's.
     */
    public enum TrackerName {
        CLIENT_TRACKER,
        EASYAPP_TRACKER
    }

    /**
     * Holds each tracker after its first creation; getTracker is the only writer.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    private EAAssetManager mAssetManager;
    private EANetworkingManager mNetworkingManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made in onCreate, so the getters return null until the application has been created.
        mAssetManager = new EAAssetManager();
        mNetworkingManager = new EANetworkingManager(this);
    }

    /**
     * The tracker of that name, made on first use with analyticsId; null for the client's tracker
     * while its id is not known yet.
     */
    public synchronized Tracker getTracker(TrackerName trackerName, String analyticsId) {
        Tracker tracker = mTrackers.get(trackerName);
        if (tracker == null) {
            // The client tracker is not cached while its id is missing, so a later call that has
            // the id still creates it.
            if (trackerName == TrackerName.CLIENT_TRACKER && analyticsId == null) {
                return null;
            }
            tracker = GoogleAnalytics.getInstance(this).newTracker(analyticsId);
            // Once cached, a tracker ignores the analyticsId of later calls.
            mTrackers.put(trackerName, tracker);
        }
        return tracker;
    }

    public EAAssetManager getAssetManager() {
        return mAssetManager;
    }

    public EANetworkingManager getNetworkingManager() {
        return mNetworkingManager;
    }
}
