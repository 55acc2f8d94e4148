package push.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.util.AppPrefs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class GooglePushSetupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StoreServer server;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL, server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the server has had the given number of registrations (bounded). */
    private List<Map<String, String>> registrations(int count) {
        long deadline = System.currentTimeMillis() + 10000;
        while (server.received("pushRegistration").size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return server.received("pushRegistration");
    }

    @Test
    public void registrationIsStoredSentAndNotRepeatedWithinTheWeek() throws Exception {
        new GooglePushSetup(context).checkRegistration();
        String first = registrations(1).get(0).get("pushId");
        assertEquals(AppPrefs.getRegistrationId(context), first);
        assertEquals("true", registrations(1).get(0).get("optInPublishers"));
        assertTrue(AppPrefs.getGcmExpiry(context) > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);

        // within the week: the stored id stands (background registrations run in order: wait for them)
        new GooglePushSetup(context).checkRegistration();
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        assertEquals(first, AppPrefs.getRegistrationId(context));
        // a week later: registered and sent anew
        AppPrefs.setGcmExpiry(context, System.currentTimeMillis() - 1);
        new GooglePushSetup(context).checkRegistration();

        List<Map<String, String>> sent = registrations(2);
        assertNotEquals(first, sent.get(1).get("pushId"));
        assertEquals(AppPrefs.getRegistrationId(context), sent.get(1).get("pushId"));
    }
}
