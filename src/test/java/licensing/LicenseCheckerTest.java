package licensing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import licensing.LicenseChecker.LicenseCallback;
import licensing.LicenseChecker.LicenseError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /** Records what ActivityHome's callback is told; an error (NETWORK_ERROR, OFFLINE) would count as a pass there. */
    private final LicenseChecker checker = new LicenseChecker(new LicenseCallback() {
        public void onLicenseRetrieved(boolean success) { heard.add("retrieved " + success); }
        public void onLicenseChecked(boolean success) { heard.add("checked " + success); }
        public void onNoGoogleAccount() { heard.add("no account"); }
        public void onLicenseError(LicenseError error) { heard.add("error " + error); }
    });

    @Test
    public void startUpCheckWithGoogleAccountIsRefused() {
        shadowOf(AccountManager.get(context)).addAccount(new Account("reader@example.com", "com.google"));
        checker.check(context, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("checked false"), heard);
    }

    @Test
    public void amazonUserIsRefusedAndKeptForLaterChecks() {
        checker.checkWithUserId(context, "amzn1.account.TEST");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        checker.check(context, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("retrieved false", "checked false"), heard);
    }

    @Test
    public void withoutAnyAccountTheAppIsTold() {
        checker.check(context, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("no account"), heard);
    }
}
