package pm.ui.popups;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import api.IssueApi;
import storeserver.StoreServer;
import ui.popups.PopupLoginRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The points popup against the replacement store server, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
public class PopupPmPointsTest {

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
    public void showsTheAccountsTotalWithARowPerCurrencyAndOffersToSpendThem() throws Exception {
        IssueApi.getInstance(context).login(context, "reader@example.com", "bestyou123", null, null);
        await(() -> PreferenceManager.getDefaultSharedPreferences(context).contains(StoreRequests.PREF_USER_TOKEN));
        PopupPmPoints popup = Robolectric.buildActivity(PopupPmPoints.class).setup().get();
        TextView total = popup.findViewById(R.id.pm_points_detail_total);
        await(() -> total.getText().toString().equals("290"));
        LinearLayout currencies = popup.findViewById(R.id.pm_point_detail_balance_left);
        assertEquals(2, currencies.getChildCount());
        assertEquals("EUR", ((TextView) currencies.getChildAt(1)).getText().toString());

        Button spend = popup.findViewById(R.id.pm_point_button_spend);
        assertEquals(popup.getString(R.string.pm_points_spend), spend.getText().toString());
        spend.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(popup).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAnAccountItsButtonOpensTheLogin() {
        PopupPmPoints popup = Robolectric.buildActivity(PopupPmPoints.class).setup().get();
        popup.findViewById(R.id.pm_point_button_spend).performClick();
        assertEquals(PopupLoginRegister.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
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
