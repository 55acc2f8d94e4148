/*
 * Receives Google Cloud Messaging broadcasts and hands every message to PushNotificationHandler
 * except send-error and deleted notices.
 */
package push.google;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import push.PushNotificationHandler;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            PushNotificationHandler pushHandler = new PushNotificationHandler(context);
            pushHandler.handlePush(intent);
        }

        // Set on every broadcast, the filtered types included, so each one ends with an OK result.
        setResultCode(Activity.RESULT_OK);
    }
}
