// Stand-in for Amazon Device Messaging's handler base: an IntentService that turns registration and message intents into the callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onMessage(Intent intent);

    /** Registration intents carry "registration_id", "unregistered" or "error"; others are messages. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            onMessage(intent);
        } else if (intent.hasExtra("error")) {
            onRegistrationError(intent.getStringExtra("error"));
        } else if (intent.hasExtra("unregistered")) {
            onUnregistered(intent.getStringExtra("unregistered"));
        } else {
            onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        }
    }
}
