package com.dorvavo.magclonerreader.analytics;

import android.content.Context;

import com.dorvavo.magclonerreader.stats.StatsTracker;

/**
 * Named app events, queued for the stats server; a timed event is marked so.
 */
public class Analytics {

    public static void logEvent(Context context, String name, boolean timed) {
        StatsTracker.logEvent("Event", name, timed ? "Timed" : "");
    }
}
