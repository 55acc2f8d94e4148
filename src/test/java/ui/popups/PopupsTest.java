package ui.popups;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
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
import java.util.concurrent.atomic.AtomicReference;

import api.IssueApi;
import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's popups against the replacement store server, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {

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

    @Test
    public void aChosenPlanAnswers3002AndTheLatestIssueAlone3001() throws Exception {
        final AtomicReference<GetSubscriptions> plans = new AtomicReference<>();
        Magazine title = new Magazine(context.getString(R.string.guid), "Best You", "", "", 2001, "", "", "", "", "");
        IssueApi.getInstance(context).getSubscriptions(context, title, plans::set, null, true);
        await(() -> plans.get() != null);
        Issue latest = new Issue();
        Intent intent = new Intent(context, PopupSubscriptions.class).putExtra("subscriptions", plans.get().value)
                .putExtra("price", "£2.99").putExtra("issue", latest);

        PopupSubscriptions popup = Robolectric.buildActivity(PopupSubscriptions.class, intent).setup().get();
        ListView list = popup.findViewById(R.id.popup_subscriptions_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals(3002, shadowOf(popup).getResultCode());
        SubsInfoAppData chosen = shadowOf(popup).getResultIntent().getParcelableExtra("selectedsub");
        assertEquals(9002, chosen.SubscriptionId);

        popup = Robolectric.buildActivity(PopupSubscriptions.class, intent).setup().get();
        TextView buy = popup.findViewById(R.id.popup_subscriptions_buy_issue);
        assertEquals("Or buy the latest issue for £2.99", buy.getText().toString());
        buy.performClick();
        assertEquals(3001, shadowOf(popup).getResultCode());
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
