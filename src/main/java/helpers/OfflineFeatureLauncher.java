package helpers;

import android.content.Context;

import support.SupportContact;

/**
 * Launches the one restore-dialog feature that works offline: writing to support.
 */
public class OfflineFeatureLauncher {

    public static void launch(Context context) {
        SupportContact.open(context);
    }
}
