/*
 * Checks three paths of InstallReferrer. A campaign referrer is saved to preferences and posted
 * once with the app's guid, and a deep-link referrer becomes a magazine that can be read only once
 * and is never posted. A referrer-name extra that names this app is stored as a web URL. Each
 * broadcast is delivered by idling the main looper.
 */
package analytics;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.thebestyou.bestyou.R;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Install referrer broadcasts (delivered to the receiver the manifest declares) and sending them to the store server. */
public class InstallReferrerTest extends WithStoreServer {

    private SharedPreferences prefs;

    @Before
    public void getPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void broadcastReferrer(String referrer) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Receivers run on the main looper, so it is idled before any preference is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerIsStoredAndSentOnceWithTheAppsGuid() {
        broadcastReferrer("utm_source=newsletter&utm_medium=email");
        assertEquals("utm_source=newsletter&utm_medium=email", prefs.getString("pref_referral", null));

        InstallReferrer.checkAndSendReferrer(context);
        // The second call finds the sent flag set, so exactly one post reaches the server.
        await(() -> prefs.getBoolean("pref_referral_sent", false));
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
        // For this referrer the second segment gives the title id and the third gives the name.
        Magazine magazine = InstallReferrer.getMagazineFromDeepLink(context);

        assertEquals(2001, magazine.getTitleId());
        assertEquals("Best You", magazine.getName());
        // The first read uses up the deep link, so a second read returns null.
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
}
