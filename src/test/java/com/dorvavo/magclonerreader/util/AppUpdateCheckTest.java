/*
 * Runs AppStoreHelper.checkForUpdate on an activity against the test store server and checks the
 * update dialog. When the server has a newer app version a dialog shows; either button changes the
 * "prefspressedupdatelater" time, and OK also opens the store listing. When the installed version
 * matches, no dialog appears. askForUpdate waits for a showing dialog other than the one that was
 * latest before the call.
 */
package com.dorvavo.magclonerreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.network.requests.StoreRequests;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppUpdateCheckTest extends WithStoreServer {

    /** Checks title 2002, whose app the server has at 4.11.0 (this build is 4.10.23); the dialog that shows. */
    private AlertDialog askForUpdate(Activity screen) {
        // Kept so the wait can tell a new dialog from one a previous check left behind.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppStoreHelper.checkForUpdate(screen, "2002");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionOnTheServerAsksToUpdateAndEitherAnswerIsRemembered() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        askForUpdate(screen).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> prefs.getLong("prefspressedupdatelater", 0) != 0);
        // The "later" choice stores the current time in milliseconds, checked here to within a
        // minute.
        assertTrue(Math.abs(prefs.getLong("prefspressedupdatelater", 0) - System.currentTimeMillis()) < 60000);

        // a week after "later" it asks again; OK opens the app's store listing
        long weekAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days back, so the stored "later" time is
        // more than a week old.
        prefs.edit().putLong("prefspressedupdatelater", weekAgo).commit();
        askForUpdate(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> prefs.getLong("prefspressedupdatelater", 0) != weekAgo);
        // OK starts an activity whose data is the market details URI for this package.
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAppUpdatedToTheServersVersionIsNotAskedToUpdate() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "4.11.0";
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        AppStoreHelper.checkForUpdate(screen, "2002");

        // With no dialog to wait for, this reads the in-flight set mCurrentRequests from the
        // StoreRequests instance's queue field by reflection and waits until it is empty, so the
        // check below runs only once the version request has finished.
        Set<?> asking = ReflectionHelpers.getField(ReflectionHelpers.getField(StoreRequests.getInstance(context), "queue"), "mCurrentRequests");
        await(asking::isEmpty);
        // assertSame: the latest dialog is still the one from before the check, so none was
        // created.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
