package com.dorvavo.magclonerreader.tracking;

import android.content.Context;

import com.dorvavo.magclonerreader.stats.StatsTracker;

/**
 * Purchase flow events (category, action, label), queued for the stats server.
 */
public class EventLogger {

    public static void logEvent(Context context, String category, String action, String label) {
        StatsTracker.logEvent(category, action, label);
    }
}
