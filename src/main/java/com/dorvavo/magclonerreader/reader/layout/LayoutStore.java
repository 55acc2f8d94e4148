package com.dorvavo.magclonerreader.reader.layout;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.google.gson.Gson;

/**
 * Keeps the issue last opened in the reader (default shared preferences, as JSON), so the store
 * can show what is being read.
 */
public class LayoutStore {

    private static final String currentIssue = "currentissue";

    public static void recordOpen(Context context, Issue issue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(currentIssue, new Gson().toJson(issue)).commit();
    }

    public static Issue getLastOpened(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(currentIssue, null);
        return json == null ? null : new Gson().fromJson(json, Issue.class);
    }
}
