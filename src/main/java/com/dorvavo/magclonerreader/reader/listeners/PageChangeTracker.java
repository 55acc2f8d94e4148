/*
 * Keeps one listener per owner in a static map and calls every one of them on each page change;
 * all access is synchronized on the class.
 */
package com.dorvavo.magclonerreader.reader.listeners;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.controller.PageChangeListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes the reader's page changes on to the listeners registered by their owners (screens that
 * follow reading progress).
 */
public class PageChangeTracker {

    /**
     * Keyed by owner: registering the same owner again replaces its listener.
     */
    private static final Map<Object, PageChangeListener> listeners = new HashMap<>();

    public static synchronized void register(Object owner, PageChangeListener listener) {
        listeners.put(owner, listener);
    }

    public static synchronized void unregister(Object owner) {
        listeners.remove(owner);
    }

    public static synchronized void track(Context context, int fromPage, int toPage, Issue issue, boolean isCustom) {
        // Listeners are called in the map's iteration order, which HashMap leaves unspecified.
        for (PageChangeListener listener : listeners.values()) {
            listener.onPageChanged(fromPage, toPage, issue, isCustom);
        }
    }
}
