package ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.function.BooleanSupplier;

import api.IssueApi;
import billing2.GooglePurchasing;
import billing2.GooglePurchasingPricing;
import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The branded app as the device runs it, against the replacement store server started here on a
 * free port. The licence stand-in refuses, so the store is reached the way a licence pass goes on:
 * through loadIssues.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class BrandedApp {

    protected StoreServer server;
    protected Application context;
    protected IssueDownloadService2 service;
    protected ActivityBrandedHome home;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(0);
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(StoreRequests.PREF_SERVER_URL, server.url())
                // the start-up offer was seen on an earlier start
                .putBoolean("prefsseenwelcomescreen", true).commit();
        // the host's part: the download service runs, and binding it hands over its binder
        service = Robolectric.setupService(IssueDownloadService2.class);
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

    /** Starts the branded home and loads the store the way onLicenseResult(true) does. */
    protected void startHome() {
        home = Robolectric.buildActivity(ActivityBrandedHome.class).setup().get();
        home.loadIssues(false, true);
        await(() -> content() != null && content().getView() != null
                && content().getView().findViewById(R.id.storePurchaseLoadingScreen).getVisibility() != android.view.View.VISIBLE);
    }

    protected Fragment content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void logIn(String email, String password) {
        Object[] answer = {null};
        IssueApi.getInstance(context).login(context, email, password, r -> answer[0] = r, e -> answer[0] = e);
        await(() -> answer[0] != null);
    }

    /** The activity the screen started next, for its result, built with the intent it was given. */
    protected <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next);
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
