// Stand-in for Google Analytics (Play services), written for this project: trackers keep the hits
// they are sent instead of reporting them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records each hit with the screen name in force when it was sent.
 */
public class Tracker {

    private final String mTrackingId;
    private String mScreenName;
    private final List<Map<String, String>> mHits = new ArrayList<>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("&tid", mTrackingId);
        if (mScreenName != null) {
            sent.put("&cd", mScreenName);
        }
        mHits.add(sent);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        // The library's Tracker keeps no hits; this stub does.
        return mHits;
    }
}
