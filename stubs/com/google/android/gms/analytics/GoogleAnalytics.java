// Stand-in for Google Play services Analytics (com.google.android.gms.analytics.GoogleAnalytics): hands out Trackers.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * getInstance ignores its context, unlike the library, which builds its instance from it.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
