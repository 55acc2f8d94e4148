package push.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorvavo.magclonerreader.util.AppPrefs;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import storeserver.WithStoreServer;

public class MyADMMessageHandlerTest extends WithStoreServer {

    @Test
    public void anUnregisterSendsTheOptOut() {
        // ADM tells the app's receiver, which hands the intent to the handler service
        context.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").setPackage(context.getPackageName())
                .putExtra("unregistered", "adm-1"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MyADMMessageHandler.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);

        await(() -> !server.received("pushRegistration").isEmpty());
        Map<String, String> sent = server.received("pushRegistration").get(0);
        assertEquals("adm-1", sent.get("pushId"));
        assertEquals("false", sent.get("optInPublishers"));
        assertEquals("true", sent.get("optInPartner"));
        assertFalse(AppPrefs.isOptInPublishers(context));
    }
}
