package push.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.util.AppPrefs;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MyADMMessageHandlerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void anUnregisterSendsTheOptOut() throws Exception {
        StoreServer server = StoreServer.start(0);
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL, server.url()).commit();
            // ADM tells the app's receiver, which hands the intent to the handler service
            context.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").setPackage(context.getPackageName())
                    .putExtra("unregistered", "adm-1"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent handed = shadowOf(context).getNextStartedService();
            Robolectric.buildService(MyADMMessageHandler.class, handed).create().startCommand(0, 1);

            long deadline = System.currentTimeMillis() + 10000;
            while (server.received("pushRegistration").isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            Map<String, String> sent = server.received("pushRegistration").get(0);
            assertEquals("adm-1", sent.get("pushId"));
            assertEquals("false", sent.get("optInPublishers"));
            assertEquals("true", sent.get("optInPartner"));
            assertFalse(AppPrefs.isOptInPublishers(context));
        } finally {
            server.stop();
        }
    }
}
