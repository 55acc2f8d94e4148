/*
 * Static wrappers over android.util.Log in which only verboseIf and infoIf can write, each only
 * when its caller passes true. verbose and info forward through them with a false flag, so neither
 * prints.
 */
package com.dorvavo.magclonerreader.util;

import android.util.Log;

@SuppressWarnings("unused")
public class TraceLog {
    private static final boolean verboseEnabled = false;
    private static final boolean debugEnabled = true;
    private static final boolean infoEnabled = true;
    private static final boolean warningEnabled = true;
    private static final boolean errorEnabled = true;
    private static final boolean traceEnabled = true;
    private static final boolean assertEnabled = true;

    public static void verbose(String tag, String message) {
        verboseIf(tag, message, verboseEnabled);
    }

    /**
     * The parameter shadows the verboseEnabled field, so only the caller's flag decides.
     */
    public static void verboseIf(String tag, String message, boolean verboseEnabled) {
        if (verboseEnabled) {
            Log.v(tag, message);
        }
    }

    // Debug, warning, error and trace messages are discarded
    public static void debug(String tag, String message) {
    }

    /**
     * Always passes false, so info() never logs.
     */
    public static void info(String tag, String message) {
        infoIf(tag, message, false);
    }

    public static void infoIf(String tag, String message, boolean infoEnabled) {
        if (infoEnabled) {
            Log.i(tag, message);
        }
    }

    public static void warning(String tag, String message) {
    }

    public static void error(String tag, String message) {
    }

    public static void trace(String tag, String message) {
    }

}
