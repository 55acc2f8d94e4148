package com.dorvavo.magclonerreader.reader.layout;

import android.content.Context;
import android.content.res.Configuration;

import com.dorvavo.magclonerreader.util.AppPrefs;

/**
 * The reader's page layout: portrait shows single pages; landscape shows spreads when the
 * double-page setting is on, single pages otherwise.
 */
public class LayoutModeHelper {

    public enum Mode {
        PORTRAIT, LANDSCAPE_SINGLE_PAGE, LANDSCAPE_DOUBLE_PAGE
    }

    public static Mode getMode(Context context) {
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return Mode.PORTRAIT;
        }
        return AppPrefs.isDoublePageLandscape(context) ? Mode.LANDSCAPE_DOUBLE_PAGE : Mode.LANDSCAPE_SINGLE_PAGE;
    }
}
