package com.dorvavo.magclonerreader.billing;

import android.content.Context;

import com.dorvavo.magclonerreader.stats.StatsTracker;

/**
 * Store and navigation events (category, action, label), queued for the stats server.
 */
public class EventTracker {

    public static void trackEvent(Context context, String category, String action, String label) {
        StatsTracker.logEvent(category, action, label);
    }

    public static void sendEvent(Context context, String category, String action, String label) {
        trackEvent(context, category, action, label);
    }
}
