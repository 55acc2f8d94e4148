package pm.ui.activities;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.thebestyou.bestyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.IssueApi;
import billing2.GooglePurchasing;
import billing2.GooglePurchasingPricing;
import storeserver.StoreServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The multi-title store as the device runs it, against the replacement store server started here
 * on a free port. The licence stand-in refuses, so the store is reached the way a licence pass
 * goes on: through loadIssues.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class PmApp {

    protected StoreServer server;
    protected Application context;
    protected ActivityPmHome home;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(0);
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL, server.url()).commit();
        // the host's part: the download service runs, and binding it hands over its binder
        IssueDownloadService2 service = Robolectric.setupService(IssueDownloadService2.class);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, IssueDownloadService2.class), service.onBind(null));
        // the billing singletons keep the first activity they are given: each test starts its own
        ReflectionHelpers.setStaticField(GooglePurchasing.class, "instance", null);
        ReflectionHelpers.setStaticField(GooglePurchasingPricing.class, "instance", null);
        ReflectionHelpers.setStaticField(InAppBillingService.class, "instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the store's home and loads it the way onLicenseResult(true) does. */
    protected void startHome() {
        home = Robolectric.buildActivity(ActivityPmHome.class).setup().get();
        home.loadIssues(false, true);
        content();
    }

    protected Fragment content() {
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void logIn(String email, String password) {
        Object[] answer = {null};
        IssueApi.getInstance(context).login(context, email, password, r -> answer[0] = r, e -> answer[0] = e);
        await(() -> answer[0] != null);
    }

    /** The texts shown in a view and its children, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Runs the main looper, where Volley and the screens answer, until the condition holds (20 s at most). */
    protected static void await(BooleanSupplier condition) {
        Instant deadline = Instant.now().plusSeconds(20);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", Instant.now().isBefore(deadline));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
