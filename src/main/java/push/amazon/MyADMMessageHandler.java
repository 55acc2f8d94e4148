/*
 * Receives Amazon Device Messaging callbacks: new registration ids go through PushRegistrar,
 * incoming messages go to a fresh PushNotificationHandler, and registration errors are only
 * logged. The nested Receiver binds the ADM broadcast to this handler class.
 */
package push.amazon;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.TraceLog;

import push.PushNotificationHandler;
import push.PushRegistrar;

public class MyADMMessageHandler extends ADMMessageHandlerBase   {

    private static final String TAG = "MyADMMessageHandler";

    public MyADMMessageHandler() {
        super(MyADMMessageHandler.class.getName());
    }

    public MyADMMessageHandler(final String className) {
        super(className);
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        TraceLog.verbose(TAG, "RegistrationID: " + newRegistrationId);

        PushRegistrar.register(getApplicationContext(), newRegistrationId);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        // Turns the first opt-in off while keeping the partner flag as stored, so the registration
        // sent next is built after the change.
        AppPrefs.setOptIn(getApplicationContext(), false, AppPrefs.isOptInPartner(getApplicationContext()));
        PushRegistrar.register(getApplicationContext(), registrationId);
    }

    @Override
    protected void onRegistrationError(final String error) {
        Log.e(TAG, error);
    }

    /**
     * This method is called when an ADM message is received.
     */
    @Override
    protected void onMessage(final Intent message) {
        TraceLog.verbose(TAG, "Message recieved");

        PushNotificationHandler pushHandler = new PushNotificationHandler(getApplicationContext());
        pushHandler.handlePush(message);
    }

    /**
     * Its no-argument constructor ties ADM deliveries to MyADMMessageHandler.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(MyADMMessageHandler.class);
        }
    }
}
