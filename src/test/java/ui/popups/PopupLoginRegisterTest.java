/*
 * Robolectric test of the login popup. A wrong password shows the server's refusal in the error
 * view and keeps the popup open; the right one signs the account in and finishes with result 3008.
 */
package ui.popups;

import android.widget.TextView;

import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login popup against the replacement store server. */
public class PopupLoginRegisterTest extends WithStoreServer {

    @Test
    public void loginShowsTheServersRefusalThenKeepsTheAccountAndAnswers3008() throws Exception {
        final PopupLoginRegister popup = Robolectric.buildActivity(PopupLoginRegister.class).setup().get();
        final TextView error = popup.findViewById(R.id.popup_login_error);

        logIn(popup, "reader@example.com", "not-the-password");
        // The refusal arrives asynchronously, so the test waits until the error view has any text.
        await(() -> error.getText().length() > 0);
        assertEquals("Wrong email or password", error.getText().toString());
        assertFalse(popup.isFinishing());

        logIn(popup, "reader@example.com", "bestyou123");
        await(popup::isFinishing);
        assertEquals(3008, shadowOf(popup).getResultCode());
        assertTrue(DeviceDetails.isSignedIn(context));
    }

    /**
     * Fills both fields and clicks the login button, so it takes one click per call.
     */
    private static void logIn(PopupLoginRegister popup, String email, String password) {
        ((TextView) popup.findViewById(R.id.popup_login_email)).setText(email);
        ((TextView) popup.findViewById(R.id.popup_login_password)).setText(password);
        popup.findViewById(R.id.popup_login_button).performClick();
    }
}
