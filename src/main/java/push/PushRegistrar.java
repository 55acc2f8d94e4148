/*
 * Saves a push registration id in app preferences and sends it to the issue API together with both
 * opt-in flags as read at that moment; a null context makes the call do nothing.
 */
package push;

import android.content.Context;

import com.dorvavo.magclonerreader.util.AppPrefs;

import api.IssueApi;

public class PushRegistrar {

    public static void register(Context context, String registrationId){

        if (context != null) {
            AppPrefs.setRegistrationId(context, registrationId);

            //Register this device and app installation
            IssueApi issueApi = IssueApi.getInstance(context);
            issueApi.sendPushRegistration(context, registrationId, AppPrefs.isOptInPublishers(context), AppPrefs.isOptInPartner(context));
        }
    }
}
