package com.dorvavo.magclonerreader.reader.helpers;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.layout.LayoutStore;

/**
 * What the rest of the app may ask about the reader.
 */
public class ReaderHelper {

    /** The issue last opened in the reader, or null when none has been. */
    public static Issue getCurrentIssue(Context context) {
        return LayoutStore.getLastOpened(context);
    }
}
