package com.dorvavo.magclonerreader.stats;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Counts the app's sessions (fresh starts of the home screen) and queues a session event, with
 * the session's number, for the stats server.
 */
public class SessionHelper {
    private static final String PREF_SESSIONS = "stats_session_count";

    public static void startSession(Context context) {
        int count = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_SESSIONS, 0) + 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_SESSIONS, count).commit();
        StatsTracker.logEvent("Session", "Start", String.valueOf(count));
    }
}
