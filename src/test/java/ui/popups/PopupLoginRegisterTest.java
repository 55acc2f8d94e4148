package ui.popups;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.thebestyou.bestyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login popup against the replacement store server, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public class PopupLoginRegisterTest {

    private StoreServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(0);
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL, server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginShowsTheServersRefusalThenKeepsTheAccountAndAnswers3008() throws Exception {
        final PopupLoginRegister popup = Robolectric.buildActivity(PopupLoginRegister.class).setup().get();
        final TextView error = popup.findViewById(R.id.popup_login_error);

        logIn(popup, "reader@example.com", "not-the-password");
        await(() -> error.getText().length() > 0);
        assertEquals("Wrong email or password", error.getText().toString());
        assertFalse(popup.isFinishing());

        logIn(popup, "reader@example.com", "bestyou123");
        await(popup::isFinishing);
        assertEquals(3008, shadowOf(popup).getResultCode());
        assertTrue(DeviceDetails.isSignedIn(context));
    }

    private static void logIn(PopupLoginRegister popup, String email, String password) {
        ((TextView) popup.findViewById(R.id.popup_login_email)).setText(email);
        ((TextView) popup.findViewById(R.id.popup_login_password)).setText(password);
        popup.findViewById(R.id.popup_login_button).performClick();
    }

    /** Runs the main looper, where Volley answers, until the condition holds; 10 s at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }
}
