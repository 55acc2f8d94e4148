/*
 * Captures the install referrer when the app is installed, stores it in default shared preferences
 * and later reports it to the server once. onReceive saves either a referrer string or, for values
 * with the pocketmags/ prefix, a deep link. checkAndSendReferrer uploads the saved referrer and
 * records whether that worked, and getMagazineFromDeepLink consumes the saved deep link a single
 * time. The three preference keys are the state these paths share.
 */
package analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;
import api.IssueApi;
import pm.data.DeepLinkParser;

public class InstallReferrer extends BroadcastReceiver {
    private static final String TAG = "InstallReferrer";

    /**
     * Preference keys for the saved referrer, the flag that it reached the server, and a pending
     * deep link.
     */
    private static final String PREF_REFERRAL = "pref_referral";
    private static final String PREF_REFERRAL_SENT = "pref_referral_sent";
    private static final String PREF_DEEPLINK = "pref_deeplink";
    /**
     * Referrers starting with this are treated as deep links rather than referral data.
     */
    private static final String POCKETMAGS_PREFIX = "pocketmags/";

    @Override
    public void onReceive(final Context context, Intent intent) {
        TraceLog.verboseIf(TAG, "Received install broadcast", true);

        String referrerGPlay = intent.getStringExtra("android.intent.extra.REFERRER_NAME");

        if (referrerGPlay != null && referrerGPlay.startsWith("android-app://")) {
            final AndroidAppUri referrer = AndroidAppUri.newAndroidAppUri(Uri.parse(referrerGPlay));
            final String referrerPkg = referrer.getPackageName();
            // Only a referral from this app's own package is saved, stored as the full deep link
            // URI string.
            if (context.getPackageName().equals(referrerPkg)) {
                final String host = referrer.getDeepLinkUri().getHost();
                final String referralGPlayId = referrer.getDeepLinkUri().toString();
                saveReferrer(context, referralGPlayId);
            } else if ("com.google.appcrawler".equals(referrerPkg)) {
            }
        } else {
            // Fall back to the INSTALL_REFERRER broadcast
            String action = intent.getAction();
            // Install referrer broadcast, whose referrer extra holds the query string.
            if ((action != null) && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
                try {
                    String referrer = intent.getStringExtra("referrer");// getting actual referrer query string
                    TraceLog.verboseIf(TAG, "Referrer = " + referrer, true);
                    // A missing extra leaves referrer null, so startsWith throws and the catch
                    // below only prints it. E.g. pocketmags/abc is saved as a deep link, while
                    // utm_source=x is saved as a referrer.
                    if (referrer.startsWith(POCKETMAGS_PREFIX)) {
                        saveDeepLink(context, referrer);
                    } else {
                        saveReferrer(context, referrer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Safe to call repeatedly because it does nothing once the sent flag is true. A failed or
     * unsuccessful response clears the flag so the next call retries, and an empty saved referrer
     * marks it sent without making a request.
     */
    public static void checkAndSendReferrer(final Context context) {
        TraceLog.verboseIf(TAG, "Checking send referrer", true);
        if (!isReferrerSent(context)) {
            String referrer = getSavedReferrer(context);
            if (referrer != null && !referrer.equals("")) {
                try {
                    TraceLog.verboseIf(TAG, "Sending referrer: " + referrer, true);
                    // The app's guid string resource goes to the server alongside the referrer.
                    String guid = context.getString(R.string.guid);
                    IssueApi.getInstance(context).sendReferrer(context, guid, referrer, new Response.Listener<BaseJsonResponse>() {
                        @Override
                        public void onResponse(BaseJsonResponse response) {
                            if (response != null && response.success) {
                                InstallReferrer.setReferrerSent(context, true);
                                TraceLog.infoIf(TAG, "Referral data sent", true);
                            } else {
                                InstallReferrer.setReferrerSent(context, false);
                                TraceLog.infoIf(TAG, "Error sending referral data", true);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            InstallReferrer.setReferrerSent(context, false);
                            TraceLog.infoIf(TAG, "Error sending referral data", true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setReferrerSent(context, true);
            }
        }
    }

    private static void saveReferrer(Context context, String referral) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the value is stored before onReceive returns.
        prefs.edit().putString(PREF_REFERRAL, referral).commit();
    }

    private static String getSavedReferrer(Context context) {
        // Defaults to empty when nothing was saved and stays null only if reading preferences
        // throws; the caller checks for both.
        String referrer = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            referrer = prefs.getString(PREF_REFERRAL, "");
        }catch (Exception ex) {}
        return referrer;
    }

    private static boolean isReferrerSent(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_REFERRAL_SENT, false);
    }

    private static void setReferrerSent(Context context, boolean status) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREF_REFERRAL_SENT, status).commit();
    }

    private static void saveDeepLink(Context context, String referral) {
        if(context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString(PREF_DEEPLINK, referral).commit();
        }
    }

    private static String getSavedDeepLink(Context context) {
        if(context == null)
            return "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_DEEPLINK, "");
    }

    /**
     * Returns the magazine for a pending deep link at most once: the saved value is cleared before
     * parsing, so a second call finds "" and returns null. The prefix is cut off first, e.g.
     * pocketmags/abc becomes abc for DeepLinkParser.
     */
    public static Magazine getMagazineFromDeepLink(Context context) {
        Magazine magazine = null;

        if(context != null) {
            String deeplink = getSavedDeepLink(context);
            if (!deeplink.equals("")) {
                saveDeepLink(context, "");
                deeplink = deeplink.substring(POCKETMAGS_PREFIX.length());

                magazine = DeepLinkParser.parseMagazine(deeplink);
            }
        }

        return magazine;
    }
}
