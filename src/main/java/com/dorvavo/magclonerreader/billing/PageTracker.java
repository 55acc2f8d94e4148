package com.dorvavo.magclonerreader.billing;

import android.app.Activity;

import com.dorvavo.magclonerreader.stats.StatsTracker;

/**
 * Page views, queued for the stats server; appOpen marks the page the app was opened on.
 */
public class PageTracker {

    public static void trackPage(Activity activity, String page, boolean appOpen) {
        StatsTracker.logEvent("Page", page, appOpen ? "AppOpen" : "");
    }
}
