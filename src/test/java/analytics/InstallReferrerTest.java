package analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.thebestyou.bestyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Install referrer broadcasts (delivered to the receiver the manifest declares) and sending them to the store server. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private StoreServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(0);
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(StoreRequests.PREF_SERVER_URL, server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void broadcastReferrer(String referrer) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerIsStoredAndSentOnceWithTheAppsGuid() {
        broadcastReferrer("utm_source=newsletter&utm_medium=email");
        assertEquals("utm_source=newsletter&utm_medium=email", prefs.getString("pref_referral", null));

        InstallReferrer.checkAndSendReferrer(context);
        idleUntil(() -> prefs.getBoolean("pref_referral_sent", false));
        InstallReferrer.checkAndSendReferrer(context);
        shadowOf(Looper.getMainLooper()).idle();

        List<Map<String, String>> sent = server.received("referrer");
        assertEquals(1, sent.size());
        assertEquals(context.getString(R.string.guid), sent.get(0).get("guid"));
        assertEquals("utm_source=newsletter&utm_medium=email", sent.get(0).get("referrer"));
    }

    @Test
    public void deepLinkReferrerIsKeptAsTheDeepLinkAndUsedOnce() {
        broadcastReferrer("pocketmags/2001/Best You");

        InstallReferrer.checkAndSendReferrer(context);
        Magazine magazine = InstallReferrer.getMagazineFromDeepLink(context);

        assertEquals(2001, magazine.getTitleId());
        assertEquals("Best You", magazine.getName());
        assertNull(InstallReferrer.getMagazineFromDeepLink(context));
        // nothing to send: marked sent without a call
        assertTrue(prefs.getBoolean("pref_referral_sent", false));
        assertTrue(server.received("referrer").isEmpty());
    }

    @Test
    public void appLinkNamingThisAppIsStoredAsItsDeepLinkUri() {
        context.sendBroadcast(new Intent().setPackage(context.getPackageName()).setClass(context, InstallReferrer.class)
                .putExtra("android.intent.extra.REFERRER_NAME", "android-app://" + context.getPackageName() + "/https/www.example.com/offer"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://www.example.com/offer", prefs.getString("pref_referral", null));
    }

    /** Idles the main looper, where Volley answers, until done (10 s at most). */
    private static void idleUntil(BooleanSupplier done) {
        Instant deadline = Instant.now().plusSeconds(10);
        while (!done.getAsBoolean() && Instant.now().isBefore(deadline)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }
}
