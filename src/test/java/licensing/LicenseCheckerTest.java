/*
 * Starts ActivityBrandedHome and checks the outcome of its licence check at start-up. Without a
 * com.google account, a dialog says so and its OK button finishes the home. With an account, a
 * refused licence leaves no content fragment and keeps a dialog showing, while the home stays
 * open.
 */
package licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.thebestyou.bestyou.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ui.activities.ActivityBrandedHome;
import ui.activities.BrandedApp;

/** The start-up licence check, from the branded home's start. */
public class LicenseCheckerTest extends BrandedApp {

    @Test
    public void withoutAGoogleAccountTheHomeSaysSoAndCloses() {
        home = Robolectric.buildActivity(ActivityBrandedHome.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.dialog_no_google_account), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click queued on the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aRefusedLicenceLoadsNoStoreAndIsAskedAgain() {
        // Adds a com.google account so the check gets past the missing-account case.
        shadowOf(AccountManager.get(context)).addAccount(new Account("reader@example.com", "com.google"));
        home = Robolectric.buildActivity(ActivityBrandedHome.class).setup().get();

        // Lets main-looper tasks due within the next five seconds run, so the licence answer is
        // handled before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertNull(content());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
    }
}
