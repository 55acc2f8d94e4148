package push.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.dorvavo.magclonerreader.util.AppPrefs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import storeserver.WithStoreServer;

public class GooglePushSetupTest extends WithStoreServer {

    /** The registrations the server has had, once it has had the given number. */
    private List<Map<String, String>> registrations(int count) {
        await(() -> server.received("pushRegistration").size() >= count);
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
        assertEquals(AppPrefs.getRegistrationId(context), sent.get(1).get("pushId"));
    }
}
