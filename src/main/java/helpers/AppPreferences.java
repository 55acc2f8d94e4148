package helpers;

import android.content.Context;

import com.dorvavo.magclonerreader.util.AppPrefs;

/**
 * Home screen settings kept in the default shared preferences.
 */
public class AppPreferences {

    private static final String openDrawer = "prefsopendrawer";

    /** Whether the setting asks for the navigation drawer to open in place of the specials hint. */
    public static boolean shouldOpenDrawer(Context context) {
        return AppPrefs.isSettingSet(context, openDrawer);
    }
}
