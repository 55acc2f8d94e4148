package ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.thebestyou.bestyou.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The branded app as the device runs it, against the replacement store server. The licence
 * stand-in refuses, so the store is reached the way a licence pass goes on: through loadIssues.
 */
@Config(qualifiers = "w360dp-h640dp")
public abstract class BrandedApp extends WithStoreServer {

    protected IssueDownloadService2 service;
    protected ActivityController<ActivityBrandedHome> controller;
    protected ActivityBrandedHome home;

    @Before
    public void hostTheApp() {
        // the start-up offer was seen on an earlier start
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefsseenwelcomescreen", true).commit();
        service = hostDownloadService();
        resetBilling();
    }

    /** Starts the branded home and loads the store the way onLicenseResult(true) does. */
    protected void startHome() {
        controller = Robolectric.buildActivity(ActivityBrandedHome.class).setup();
        home = controller.get();
        home.loadIssues(false, true);
        await(() -> content() != null && content().getView() != null
                && content().getView().findViewById(R.id.storePurchaseLoadingScreen).getVisibility() != android.view.View.VISIBLE);
    }

    protected Fragment content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The activity the screen started next, for its result, built with the intent it was given. */
    protected <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next);
    }
}
