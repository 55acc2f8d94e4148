/*
 * Tests Amazon ADM push registration for a tablet. Starting the home makes the app's receiver
 * start MyADMMessageHandler. handOn runs that service and waits for the server to record the
 * registration. The sent pushId must equal ADM's registration id, and the same id is stored in
 * AppPrefs. An ADM unregister broadcast then leads to a second registration that turns publisher
 * opt-in off, keeps partner opt-in on and clears the stored publisher flag.
 */
package push.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.dorvavo.magclonerreader.util.AppPrefs;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import ui.activities.BrandedApp;

/**
 * The screen is at least 600dp wide, the tablet case the test name refers to.
 */
@Config(qualifiers = "sw600dp-w600dp-h960dp")
public class MyADMMessageHandlerTest extends BrandedApp {

    /** Runs the handler service on the ADM broadcast the app's receiver handed it; what the server then has. */
    private Map<String, String> handOn(int registrations) {
        // Idling lets the receiver hand its intent to the service before the started services are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(context).getAllStartedServices();
        // The service is built from the most recent started intent, with flags 0 and start id 1.
        Robolectric.buildService(MyADMMessageHandler.class, started.get(started.size() - 1)).create().startCommand(0, 1);
        // Waits for exactly this many registrations, so handOn(2) returns the second one sent, the
        // one the unregister caused.
        await(() -> server.received("pushRegistration").size() == registrations);
        return server.received("pushRegistration").get(registrations - 1);
    }

    @Test
    public void aTabletRegistersOnItsStartAndAnUnregisterSendsTheOptOut() {
        startHome();
        String id = new ADM(context).getRegistrationId();
        assertEquals(id, handOn(1).get("pushId"));
        assertEquals(id, AppPrefs.getRegistrationId(context));

        // ADM tells the app's receiver
        context.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").setPackage(context.getPackageName())
                .putExtra("unregistered", id));
        Map<String, String> sent = handOn(2);
        assertEquals(id, sent.get("pushId"));
        assertEquals("false", sent.get("optInPublishers"));
        assertEquals("true", sent.get("optInPartner"));
        assertFalse(AppPrefs.isOptInPublishers(context));
    }
}
