package com.dorvavo.magclonerreader.account;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;

/**
 * This device's registration with the store (device id, auth token), the store user (GUID, and the
 * token once an account logged in) and the Amazon user id, kept in the default shared preferences:
 * the user keys are those the store clients (StoreRequests) read, the Amazon key the one
 * licensing.LicenseChecker writes. Missing values read as "".
 */
public class DeviceDetails {
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_GUID = StoreRequests.PREF_USER_GUID;
    private static final String KEY_USER_TOKEN = StoreRequests.PREF_USER_TOKEN;
    private static final String KEY_AMAZON_USER_ID = "amazon_user_id";

    private final Context context;

    private DeviceDetails(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceDetails getInstance(Context context) {
        return new DeviceDetails(context);
    }

    private static String get(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /** The user GUID, so a change of user shows as a change of id. */
    public String getUserId() {
        return get(context, KEY_USER_GUID);
    }

    public String getUserToken() {
        return get(context, KEY_USER_TOKEN);
    }

    public static DetailsInfo getDetails(Context context) {
        return new DetailsInfo(get(context, KEY_DEVICE_ID), get(context, KEY_AUTH_TOKEN), get(context, KEY_USER_GUID));
    }

    public static String getAmazonUserId(Context context) {
        return get(context, KEY_AMAZON_USER_ID);
    }

    /** Signed in: an account has logged in on this device (a user token is stored). */
    public static boolean isSignedIn(Context context) {
        return get(context, KEY_USER_TOKEN).length() > 0;
    }

    public static boolean isAnonymous(Context context) {
        return !isSignedIn(context);
    }

    /** Accounts live on the store server, which every build of the app talks to. */
    public static boolean hasAccountSupport(Context context) {
        return true;
    }

    /** Login is offered while accounts are supported and nobody is logged in. */
    public static boolean isLoginEnabled(Context context) {
        return hasAccountSupport(context) && isAnonymous(context);
    }

    /** Keeps the account of a successful login: its user GUID and token. */
    public static void saveLogin(Context context, GetLogin login) {
        StoreRequests.getInstance(context).saveLogin(login.value.UserToken, login.value.UserGuid);
    }

    public static class DetailsInfo {
        private final String deviceId;
        private final String authToken;
        private final String userGuid;

        DetailsInfo(String deviceId, String authToken, String userGuid) {
            this.deviceId = deviceId;
            this.authToken = authToken;
            this.userGuid = userGuid;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getAuthToken() {
            return authToken;
        }

        public String getUserGuid() {
            return userGuid;
        }

        /** Configured: the device is tied to a store user (a user GUID is stored). */
        public boolean isConfigured() {
            return userGuid.length() > 0;
        }

        public boolean isLoggedIn(Context context) {
            return isSignedIn(context);
        }

        public boolean isSupported(Context context) {
            return hasAccountSupport(context);
        }

        public String getUserAgent() {
            return "Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL;
        }
    }
}
