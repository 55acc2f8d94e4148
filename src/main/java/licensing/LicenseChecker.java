package licensing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.util.DialogHelper;

import licenseservice.LicenseService;

/**
 * Start-up licence check: asks the licence service whether this app may run for the user's Amazon
 * user id or, without one, the device's Google account, and reports the answer to the callback.
 * It is also the app's account helper, keeping the Amazon user id.
 */
public class LicenseChecker {

    public interface LicenseCallback {
        void onLicenseRetrieved(boolean success);

        void onLicenseChecked(boolean success);

        void onNoGoogleAccount();

        void onLicenseError(LicenseError error);
    }

    public enum LicenseError {
        NETWORK_ERROR, OFFLINE, SERVER_ERROR
    }

    private static final String AMAZON_USER_ID = "amazon_user_id";

    private final LicenseCallback callback;

    public LicenseChecker(LicenseCallback callback) {
        this.callback = callback;
    }

    /**
     * Checks the licence of the stored Amazon user, else of the first Google account; with neither
     * the callback hears onNoGoogleAccount.
     */
    public void check(Context context, boolean showDialog) {
        String account = PreferenceManager.getDefaultSharedPreferences(context).getString(AMAZON_USER_ID, "");
        if (account.equals("")) {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length == 0) {
                callback.onNoGoogleAccount();
                return;
            }
            account = accounts[0].name;
        }
        if (showDialog) {
            DialogHelper.showDefaultProgress(context);
        }
        LicenseService.request(context.getPackageName(), account, new LicenseService.Answer() {
            @Override
            public void onAnswer(boolean licensed) {
                callback.onLicenseChecked(licensed);
            }
        });
    }

    /**
     * Keeps the Amazon user id, then retrieves its licence behind the progress dialog.
     */
    public void checkWithUserId(Context context, String amazonUserId) {
        setAmazonUserId(context, amazonUserId);
        DialogHelper.showDefaultProgress(context);
        LicenseService.request(context.getPackageName(), amazonUserId, new LicenseService.Answer() {
            @Override
            public void onAnswer(boolean licensed) {
                callback.onLicenseRetrieved(licensed);
            }
        });
    }

    public void setAmazonUserId(Context context, String amazonUserId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AMAZON_USER_ID, amazonUserId).apply();
    }
}
