package config;

import android.content.Context;

import com.dorvavo.magclonerreader.AppResources;

/**
 * Switches set by the app's resources.
 */
public class FeatureFlags {

    /** Whether the specials tab first shows itself with a peek animation (bool specials_peek_enabled). */
    public static boolean isSpecialsPeekEnabled(Context context) {
        return context.getResources().getBoolean(AppResources.Bools.specials_peek_enabled);
    }
}
