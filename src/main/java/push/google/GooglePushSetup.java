package push.google;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import api.IssueApi;

import java.io.IOException;
import java.sql.Timestamp;

public class GooglePushSetup {
    private static final String TAG = "GooglePushSetup";

    /**
     * 7 × 24 × 3600 × 1000 = 604800000 ms.
     */
    public static final long REGISTRATION_EXPIRY_MILLIS = 604800000; // 7 days

    private Context context;
    String senderId;
    private GoogleCloudMessaging gcm;
    private String registrationId;

    public GooglePushSetup(Context c){
        this.context = c;
        // GCM sender (project) ID
        this.senderId = c.getString(R.string.gcm_sender_id);
    }

    /**
     * Registers in the background if there is no valid stored registration.
     */
    public void checkRegistration(){
        registrationId = getStoredRegistrationId();

        // Empty means no stored id, a changed app version, or an expired registration; each of
        // these triggers a fresh registration.
        if (registrationId.length() == 0) {
            registerInBackground();
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getStoredRegistrationId() {
        String registrationId = AppPrefs.getRegistrationId(context);

        if (registrationId.length() == 0) {
            TraceLog.verbose(TAG, "Registration not found.");
            return "";
        }
        // A stored registration is discarded when the app version changed or it expired
        int registeredVersion = AppPrefs.getGcmLastAppVersion(context);
        int currentVersion = getAppVersion(context);
        // A new versionCode forces re-registration even when the stored id has not expired.
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            TraceLog.verbose(TAG, "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package surfaces as an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Checks if the stored registration has expired.
     *
     * @return true if the registration has expired.
     */
    private boolean isRegistrationExpired() {
        // checks if the information is not stale
        long expirationTime = AppPrefs.getGcmExpiry(context);
        // Strictly greater, so the registration still counts as valid at exactly the expiry
        // instant.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {


                    // The client is created lazily on the worker thread and reused by later
                    // registrations from this instance.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // A blocking network call, which is why it runs inside doInBackground.
                    registrationId = gcm.register(senderId);
                    msg = "Device registered, registration id=" + registrationId;

                    // Reached only on success. On IOException nothing is stored, so the next
                    // checkRegistration tries again.
                    storeRegistration(context, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistration(Context context, String regId) {
        int appVersion = getAppVersion(context);
        TraceLog.verbose(TAG, "Saving regId on app version " + appVersion);

        AppPrefs.setRegistrationId(this.context, regId);
        AppPrefs.setGcmLastAppVersion(this.context, appVersion);
        // Example: stored at time T, expiry is T + 604800000, so a checkRegistration call more
        // than 7 days later registers again.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_MILLIS;
        TraceLog.verbose(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
        AppPrefs.setGcmExpiry(this.context, expirationTime);

        //Register this device and app installation
        IssueApi issueApi = IssueApi.getInstance(this.context);
        // The server is notified only after the id, version and expiry are saved locally.
        issueApi.sendPushRegistration(this.context, regId, AppPrefs.isOptInPublishers(this.context), AppPrefs.isOptInPartner(this.context));
    }
}
