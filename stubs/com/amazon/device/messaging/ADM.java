// Stand-in for Amazon Device Messaging, which can't be had: registering makes up an id, keeps it and tells the app's ADM receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private final Context context;
    private final SharedPreferences prefs;

    public ADM(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("adm", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String id = "adm-" + UUID.randomUUID();
        prefs.edit().putString(EXTRA_REGISTRATION_ID, id).apply();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, id));
    }
}
