/*
 * Runs the shared start-up and download handling for home screens whose subclasses supply the
 * issue loading. On first creation, onCreate builds the download manager and calls startUp.
 * startUp checks device details and connectivity, then runs a license check or loads cached
 * issues. License outcomes arrive in the LicenseCallback built by initLicenseChecker, which routes
 * them to onLicenseResult. That method loads issues, opens the issue selection screen, or restarts
 * start-up. showFreeIssues carries the start-up choice through the asynchronous license check.
 */
package ui.activities;

import analytics.InstallReferrer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import billing.PurchaseObserver;
import billing.PurchaseObserver.UserIdListener;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.account.DeviceDetails.DetailsInfo;
import com.dorvavo.magclonerreader.downloaders.DownloadManager;
import com.dorvavo.magclonerreader.downloaders.callbacks.CallbackHandler;
import com.dorvavo.magclonerreader.downloaders.callbacks.DownloadCallback;
import com.dorvavo.magclonerreader.downloaders.callbacks.ThreadListener;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.dorvavo.magclonerreader.stats.SessionHelper;
import com.dorvavo.magclonerreader.stats.StatsTracker;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.thebestyou.bestyou.R;

import interfaces.DownloadManagerProvider;

import licensing.LicenseChecker;
import licensing.LicenseChecker.LicenseCallback;
import licensing.LicenseChecker.LicenseError;

import pm.ui.activities.ActivityPmRegisterIssueSelect;

import ui.dialogs.RestoreDialogFragment;
import ui.drawer.NavigationCallback;
import ui.drawer.NavigationDrawerBase.NavItem;

public abstract class ActivityHome extends BaseActivity implements DownloadManagerProvider,
        RestoreDialogFragment.FeatureListener,
        NavigationCallback {

    /**
     * Fragment tag strings held here for subclasses.
     */
    protected static final String TAG_HOME = "HOME";

    protected static final String TAG_LIBRARY = "LIBRARY";
    protected static final String TAG_LIBRARY_ISSUES = "LIBRARYISSUES";

    protected static final String TAG_BOOKMARKS = "BOOKMARKS";

    /**
     * Public result-code constants for other screens.
     */
    public static final int RESULT_OK_CODE = 1;
    public static final int RESULT_CANCELED_CODE = 0;

    /**
     * Set by startUp and read later in onLicenseResult. It is cleared after the issue selection
     * screen is opened once, so a second license success loads issues instead.
     */
    private boolean showFreeIssues;

    /**
     * Set to this activity in onCreate. Every helper here that takes a context receives it.
     */
    public Context appContext;
    protected StatsTracker statsTracker;

    protected LicenseChecker licenseChecker;

    /**
     * Stays null until onCreateOptionsMenu runs, so any code that uses it must check for null.
     */
    protected MenuItem loginMenuItem;

    protected DownloadManager downloadManager;


    // ===================================
    // Downloads
    // ===================================

    /**
     * Handles updates of individual downloads, passes them to the relevant fragment.
     */
    private DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onIssueChanged(int issueId) {
            // Only the fragment currently in the main content frame is notified; fragments not on
            // screen get no download updates.
            Object update = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            // send update to the section in front when it follows downloads
            if (update instanceof ThreadListener) {
                ((ThreadListener) update).onThreadChanged(issueId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;

        statsTracker = AppUtils.createTracker(appContext);

        initLicenseChecker();

        // set up the download manager with callbacks
        downloadManager = new DownloadManager(new DownloadManager.HandlerProvider() {

            @Override
            public Handler createHandler() {
                // Every handler the download manager asks for wraps downloadCallback, so per-issue
                // changes arrive in onIssueChanged above.
                return new CallbackHandler(downloadCallback);
            }

            @Override
            public Handler createFallbackHandler() {
                // No fallback handler is provided, and onReady below does nothing.
                return null;
            }

            @Override
            public void onReady() {
            }
        });

        CacheDirectory.prepare(appContext);

        // Start-up and the session start run only on first creation, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            showInitialIssues();

            SessionHelper.startSession(getApplicationContext());
        }
    }

    /**
     * Creates the license checker to use.
     */
    protected void initLicenseChecker() {
        licenseChecker = new LicenseChecker(new LicenseCallback() {
            @Override
            public void onLicenseRetrieved(boolean success) {
                // Retrieving a license and checking one are handled identically. The referrer is
                // sent, the progress dialog is dismissed, and the outcome goes to onLicenseResult.
                InstallReferrer.checkAndSendReferrer(appContext);
                DialogHelper.dismissProgress();
                ActivityHome.this.onLicenseResult(success);
            }

            @Override
            public void onLicenseChecked(boolean success) {
                InstallReferrer.checkAndSendReferrer(appContext);
                DialogHelper.dismissProgress();
                ActivityHome.this.onLicenseResult(success);
            }

            @Override
            public void onNoGoogleAccount() {
                DialogHelper.dismissProgress();
                // Without a Google account the error dialog is shown, and its OK button closes the
                // activity.
                showErrorDialog(R.string.error, R.string.dialog_no_google_account);
            }

            @Override
            public void onLicenseError(LicenseError error) {
                // Network and offline errors count as a successful check, so issues still load. A
                // server error counts as a failure and restarts start-up. Any other error value
                // does nothing here.
                switch (error) {
                    case NETWORK_ERROR:
                    case OFFLINE:
                        onLicenseResult(true);
                        break;
                    case SERVER_ERROR:
                        onLicenseResult(false);
                        break;
                }
            }
        });
    }

    /**
     * Checks the license.
     */
    public void checkLicense(boolean showDialog) {
        licenseChecker.check(appContext, showDialog);
    }

    /**
     * Performs some checks then starts up.
     */
    protected void startUp(boolean showFreeIssues) {
        // Stored before the early return below, so onLicenseResult later sees the value from the
        // latest call.
        this.showFreeIssues = showFreeIssues;

        // device details are needed before going any further
        if (!hasDeviceDetails()) {
            return;
        }

        if (AppUtils.isOnline(this)) {
            // without an Amazon user id, obtain one through the purchasing observer
            if (AppUtils.isTablet(this) && DeviceDetails.getAmazonUserId(appContext).equals("")) {
                // On a tablet with an empty stored user id, the license check waits for the
                // purchasing observer. It runs only once onUserId delivers an id, and then uses
                // checkWithUserId.
                PurchaseObserver purchaseClickObserver = new PurchaseObserver(
                        appContext, null, null, new UserIdListener() {
                    @Override
                    public void onUserId(String amazonUserId) {
                        licenseChecker.checkWithUserId(appContext, amazonUserId);
                    }
                });
                PurchasingManager.registerObserver(purchaseClickObserver);
            } else {
                // Here the check runs with its dialog shown. The outcome returns through the
                // LicenseCallback.
                licenseChecker.check(this, true);
            }
        } else {
            // we're offline but we don't have a user guid so need that first before
            // we can get any issues
            if (!hasUserGuid()) {
                // Offline with no stored user guid, start-up cannot proceed, and the dialog closes
                // the activity.
                showNoInternet();
            } else {
                // Offline with a stored guid, issues load with the spinner and no license check is
                // made.
                loadIssues(false, true);
                InstallReferrer.checkAndSendReferrer(appContext);
            }
        }
    }

    /**
     * Starts up without showing the free issues.
     */
    protected void showInitialIssues() {
        startUp(false);
    }

    /**
     * Reloads the issues.
     */
    protected void refreshContent(boolean refresh) {
        // Passes refresh through but never shows the spinner, unlike the start-up loads.
        loadIssues(refresh, false);

    }

    /**
     * Handles the result of the license check.
     */
    public void onLicenseResult(boolean success) {

        if (success) {
            // The issue selection screen opens only on a newsstand build, when free issues were
            // requested and the device details are not yet configured.
            if (AppStoreHelper.isNewsstandBuild(appContext) && showFreeIssues
                    && !DeviceDetails.getDetails(appContext).isConfigured()) {
                showFreeIssues = false;
                ActivityPmRegisterIssueSelect.start(this);
            } else {
                loadIssues(false, true);
            }

            // show the login item once signed in
            if (DeviceDetails.isSignedIn(appContext) && loginMenuItem != null) {
                // The login item is revealed only after the options menu exists and the user is
                // signed in.
                loginMenuItem.setVisible(true);
            }

        } else {
            // A failed license restarts start-up with showFreeIssues set to false.
            showInitialIssues();
        }
    }

    /**
     * Subclasses fetch and display the issues. refresh and showSpinner come through unchanged from
     * the callers here.
     */
    protected abstract void loadIssues(boolean refresh, boolean showSpinner);

    /**
     * Show app closing dialog.
     */
    protected void showNoInternet() {
        showErrorDialog(R.string.toast_no_internet, R.string.dialog_startup_no_internet);
    }

    /**
     * Show close app error dialog.
     */
    protected void showErrorDialog(int title, int message) {
        try {
            // show error message
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(title);
            builder.setMessage(message);
            // The dialog cannot be cancelled, so the only way out is OK, which finishes the
            // activity.
            builder.setCancelable(false);
            builder.setPositiveButton(R. string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            // If the dialog cannot be built or shown, the activity finishes anyway, so the outcome
            // stays the same.
            finish();
        }
    }

    /**
     * Check if we have device details.
     * If not and the app is offline, shows the no internet dialog.
     *
     * @return true if we have the device details.
     */
    protected boolean hasDeviceDetails() {

        // Without a context, details cannot be read, so start-up stops silently.
        if (appContext == null) {
            return false;
        }

        DetailsInfo details = DeviceDetails.getDetails(appContext);

        // Details count as missing only when both the device id and the auth token are empty and
        // the device is offline. For example, an empty id and token while online still returns
        // true, so start-up goes ahead.
        if (details.getDeviceId().equals("") && details.getAuthToken().equals("")
                && !AppUtils.isOnline(appContext)) {
            showNoInternet();
            return false;
        }

        return true;
    }


    /**
     * Checks whether a user guid is stored.
     *
     * @return Whether this device has user guid details or not.
     */
    protected boolean hasUserGuid() {

        // check for user guid
        String userGuid = DeviceDetails.getDetails(this).getUserGuid();

        // True only for a non-null, non-empty guid. Both null and "" give false.
        return !(userGuid == null || userGuid.length() <= 0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // get login menu item
        loginMenuItem = menu.findItem(R.id.menu_login);

        // Returning true keeps the menu shown. Nothing is inflated here, so the menu must already
        // hold its items.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Downloads are resumed and paused with the activity's visible lifecycle.
        if (downloadManager != null) {
            downloadManager.resume(appContext);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (downloadManager != null) {
            downloadManager.pause(appContext);
        }
        // Pending statistics are flushed whenever the activity leaves the foreground.
        if (statsTracker != null) {
            statsTracker.flush();
        }
    }

    /**
     * @return The download manager of this activity.
     */
    @Override
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Left empty so that subclasses may override it.
     */
    @Override
    public void onFeatureSelected(int which) {
    }

    // ===================================
    // Navigation Callbacks
    // ===================================

    @Override
    public boolean onNavigationItemSelected(NavItem navigationItem) {

        boolean closeDrawer = false;

        // Only the HOME item is handled here. It reloads content without the spinner and asks for
        // the drawer to close. Other items return false.
        if (navigationItem == NavItem.HOME) {
            refreshContent(false);
            closeDrawer = true;
        }

        return closeDrawer;
    }

    // ===================================
    // Overridden
    // ===================================

    //To be implemented in each concrete home activity
    public abstract void onPreCreate(Bundle savedInstanceState);

    /**
     * Receives the results that handleActivityResult claims, namely request codes 2001 to 2003.
     */
    public abstract void onResultReceived(int requestCode, int resultCode, Intent data);


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Claimed results return here without reaching super.onActivityResult. Request code 0
        // re-checks the license without a dialog, and it and any other code then reach super.
        if (handleActivityResult(requestCode, resultCode, data)) {
            return; // handled

        } else if (requestCode == 0) {
            try {
                DialogHelper.dismissProgress();
                checkLicense(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle the request result return
     *
     * @return TRUE if requestCode matched, FALSE if we don't need to handle the result
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 2001, 2002 and 2003 all go to onResultReceived and are marked handled. Every other
        // code returns false.
        switch (requestCode) {
            case 2001:
            case 2002:
            case 2003:
                onResultReceived(requestCode, resultCode, data);
                return true;
        }
        return false;
    }

}
