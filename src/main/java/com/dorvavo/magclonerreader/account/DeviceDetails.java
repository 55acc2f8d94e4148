package com.dorvavo.magclonerreader.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;

/**
 * This device's registration with the store (device id, auth token, the user's GUID) and the
 * logged-in account (user token), kept in the default shared preferences. Missing values read as
 * "". The licence checker, which registers the device, writes the device keys below.
 */
public class DeviceDetails {
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String KEY_USER_GUID = "user_guid";
    public static final String KEY_USER_TOKEN = "user_token";
    public static final String KEY_AMAZON_USER_ID = "amazon_user_id";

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

    /** Accounts need the device registered with the store, which the account is tied to. */
    public static boolean hasAccountSupport(Context context) {
        return get(context, KEY_DEVICE_ID).length() > 0;
    }

    /** Login is offered while accounts are supported and nobody is logged in. */
    public static boolean isLoginEnabled(Context context) {
        return hasAccountSupport(context) && isAnonymous(context);
    }

    /** Keeps the account of a successful login: its user GUID and token. */
    public static void saveLogin(Context context, GetLogin login) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(KEY_USER_GUID, login.value.UserGuid);
        edit.putString(KEY_USER_TOKEN, login.value.UserToken);
        edit.commit();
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

        /** Configured: registered with the store and given a user GUID. */
        public boolean isConfigured() {
            return deviceId.length() > 0 && authToken.length() > 0 && userGuid.length() > 0;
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
