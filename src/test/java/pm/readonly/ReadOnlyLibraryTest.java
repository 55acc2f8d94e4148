/*
 * Drives the read-only library's screens, ReadOnlyHomepage, LibraryTitlesFragment and
 * PMLibraryIssues, against the test store server. It covers login and its failures, including
 * answers that arrive after the screen is stopped or destroyed, and browsing owned titles and
 * issues into the reader. It also covers the latest-issues list offline and when the server fails,
 * and archiving one title's downloads. Before each test a download service is hosted and billing
 * reset. After each test, downloads are cancelled and the test waits until no PageDownloadThread
 * is alive, so pages from one test can't land in the next. The helpers content() and titles() read
 * from the home field each test sets.
 */
package pm.readonly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.issues.PageDownloadThread;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.thebestyou.bestyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import storeserver.WithStoreServer;
import ui.preferences.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The read-only library against the replacement store server. */
public class ReadOnlyLibraryTest extends WithStoreServer {

    /**
     * GUID that the archive test looks up among the listed titles and under which it creates two
     * downloaded issues.
     */
    private static final String BEST_YOU = "5b2f1c7e-2001-4d3a-9e61-b3a1f0c0e2d1";

    /**
     * Set by each test; content(), titles() and the login helpers read from it.
     */
    private ReadOnlyHomepage home;
    /**
     * A field rather than a local because the lambda in the reader test assigns it, and a local
     * captured by a lambda must be effectively final.
     */
    private Intent next;
    /**
     * Kept so stopDownloads can cancel its queue.
     */
    private IssueDownloadService2 service;

    @Before
    public void hostTheApp() {
        service = hostDownloadService();
        // the title's store page gets its own billing
        resetBilling();
    }

    @After
    public void stopDownloads() {
        // Cancelling only asks the threads to stop; the wait below makes sure every
        // PageDownloadThread has ended.
        service.getIssueQueue().cancelDownloads();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PageDownloadThread));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsTheAlertAndTheRightOneOpensTheTitles() {
        // setup runs the activity through create, start and resume.
        home = Robolectric.buildActivity(ReadOnlyHomepage.class).setup().get();
        ((EditText) home.findViewById(R.id.readOnlyLoginEmail)).setText("reader@example.com");
        // logIn waits for the missing-details alert and dismisses it, so an empty password and a
        // wrong one must both give that same alert.
        logIn("");
        logIn("wrong");
        // Neither failed attempt may store a user token.
        assertEquals("", DeviceDetails.getInstance(context).getUserToken());
        ((EditText) home.findViewById(R.id.readOnlyLoginPassword)).setText("bestyou123");
        home.findViewById(R.id.readOnlyLoginButton).performClick();
        // Waits until the titles fragment has replaced the login and its grid has an adapter.
        await(() -> content() instanceof LibraryTitlesFragment && titles().getAdapter() != null);
        assertFalse(DeviceDetails.getInstance(context).getUserToken().isEmpty());
    }

    @Test
    public void aLoginAnsweredWhileTheAppIsInTheBackgroundOpensTheTitles() {
        ActivityController<ReadOnlyHomepage> controller = Robolectric.buildActivity(ReadOnlyHomepage.class).setup();
        home = controller.get();
        tapLogin();
        // Stops the screen while the login request is still in progress.
        controller.pause().stop();
        // The fragment swap must happen even while the activity is stopped.
        await(() -> content() instanceof LibraryTitlesFragment);
        controller.start().resume();
        // After the restart the grid must still get its adapter.
        await(() -> titles() != null && titles().getAdapter() != null);
    }

    @Test
    public void aLoginAnsweredAfterTheScreenWasLeftKeepsTheAccount() {
        ActivityController<ReadOnlyHomepage> controller = Robolectric.buildActivity(ReadOnlyHomepage.class).setup();
        home = controller.get();
        tapLogin();
        // Destroys the screen before the answer arrives.
        controller.pause().stop().destroy();
        // The token must still be saved from the late answer.
        await(() -> !DeviceDetails.getInstance(context).getUserToken().isEmpty());
    }

    @Test
    public void aLoginFailingAfterTheScreenWasLeftOnlyClosesItsProgress() {
        ActivityController<ReadOnlyHomepage> controller = Robolectric.buildActivity(ReadOnlyHomepage.class).setup();
        home = controller.get();
        // the store can't be reached
        server.stop();
        tapLogin();
        controller.pause().stop().destroy();
        // The progress dialog must close even though its activity is gone.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Types the sample account and taps the login button; the answer comes once the main looper runs. */
    private void tapLogin() {
        ((EditText) home.findViewById(R.id.readOnlyLoginEmail)).setText("reader@example.com");
        ((EditText) home.findViewById(R.id.readOnlyLoginPassword)).setText("bestyou123");
        home.findViewById(R.id.readOnlyLoginButton).performClick();
    }

    @Test
    public void aTitleOpensItsOwnedIssuesFromWhichTheReaderOpensAndBothOfferSettingsButNoStore() {
        // startLibrary stores a token so the home opens straight to the titles; the first one is
        // kept to check the issues screen's title.
        Magazine bestYou = startLibrary().get(0);
        // the store is disabled: settings takes its place in the menus
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_settings).isVisible());
        // The settings menu item must start SettingsActivity.
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Tapping the first title starts PMLibraryIssues, which is then built from that same
        // intent.
        titles().performItemClick(titles().getChildAt(0), 0, 0);
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(PMLibraryIssues.class.getName(), next.getComponent().getClassName());
        PMLibraryIssues issues = Robolectric.buildActivity(PMLibraryIssues.class, next).setup().get();
        GridView grid = issues.findViewById(R.id.library_gridview);
        // Waits for the issues to arrive from the server.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(bestYou.getName(), issues.getSupportActionBar().getTitle());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Issue issue = (Issue) grid.getAdapter().getItem(i);
            // Every listed issue must be owned, and the names come newest first.
            assertTrue(issue.isOwned());
            names.add(issue.Name);
        }
        assertEquals("[February 2025, January 2025, November 2024, October 2024]", names.toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Assigns next inside the wait, polling until the tap on the first issue has started an
        // activity.
        await(() -> (next = shadowOf(issues).getNextStartedActivity()) != null);
        assertEquals(ReadMagazine.class.getName(), next.getComponent().getClassName());

        // The issues screen's menu hides the store item and shows settings.
        assertFalse(shadowOf(issues).getOptionsMenu().findItem(R.id.menu_store).isVisible());
        assertTrue(shadowOf(issues).getOptionsMenu().findItem(R.id.menu_settings).isVisible());
    }

    @Test
    public void myLatestIssuesOpenOfflineFromWhatIsCached() {
        // A stored token stands in for logging in.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(StoreRequests.PREF_USER_TOKEN, "0f6e5d4c-3b2a-4190-8f7e-6d5c4b3a2910").commit();
        // The permission lets the app query connectivity; a null active network then makes it
        // offline.
        shadowOf(context).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PMLibraryIssues latest = Robolectric.buildActivity(PMLibraryIssues.class,
                new Intent(context, PMLibraryIssues.class).putExtra("keyislatestissues", true)).setup().get();
        GridView grid = latest.findViewById(R.id.library_gridview);
        // With no network the grid must still get items.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(context.getString(R.string.pm_feature_my_latest_issues), latest.getSupportActionBar().getTitle());
    }

    @Test
    public void myLatestIssuesEndWithTheErrorWhenTheServerCantBeReached() {
        // Nothing answers, so the load fails.
        server.stop();
        PMLibraryIssues latest = Robolectric.buildActivity(PMLibraryIssues.class,
                new Intent(context, PMLibraryIssues.class).putExtra("keyislatestissues", true)).setup().get();
        // The empty view shows and the loading indicator is hidden once the request fails.
        await(() -> latest.findViewById(R.id.library_empty_view).isShown());
        assertFalse(latest.findViewById(R.id.library_loading).isShown());
    }

    @Test
    public void myLatestIssuesEndWithTheErrorWhenTheyComeWithoutAList() throws Exception {
        // The latestIssues answer is set up with answerWithoutValue; the screen must end on the
        // empty view, as for a failure.
        answerWithoutValue("latestIssues");
        PMLibraryIssues latest = Robolectric.buildActivity(PMLibraryIssues.class,
                new Intent(context, PMLibraryIssues.class).putExtra("keyislatestissues", true)).setup().get();
        await(() -> latest.findViewById(R.id.library_empty_view).isShown());
    }

    @Test
    public void aTitleWithNoOwnedIssuesOffersNoneOfTheStoresSteps() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(StoreRequests.PREF_USER_TOKEN, "0f6e5d4c-3b2a-4190-8f7e-6d5c4b3a2910").commit();
        // A title built by hand with id 2002 and passed as the "magobj" extra; per the test's
        // name, the sample account owns none of its issues.
        Magazine kitchen = new Magazine("0c8e4a52-2002-4b71-8f0d-6a9e2c1b7d34", "Best You Kitchen", "", "", 2002, "", "", "", "", "");
        PMLibraryIssues issues = Robolectric.buildActivity(PMLibraryIssues.class,
                new Intent(context, PMLibraryIssues.class).putExtra("magobj", kitchen)).setup().get();
        // The get-started panel must show, but with none of its four buttons.
        await(() -> issues.findViewById(R.id.library_get_started_root).isShown());
        // the branded home's steps: this library has no store to take them to
        for (int button : new int[] {R.id.library_get_started_button_home, R.id.library_get_started_button_login,
                R.id.library_get_started_button_gift_code, R.id.library_get_started_button_restore}) {
            assertFalse(issues.findViewById(button).isShown());
        }
    }

    @Test
    public void archiveDeletesTheDownloadedIssuesOfATitle() throws Exception {
        List<Magazine> titles = startLibrary();
        int bestYou = 0;
        // Finds the index of the BEST_YOU title; an IndexOutOfBoundsException ends the test if it
        // isn't listed.
        while (!titles.get(bestYou).getTitleGuid().equals(BEST_YOU)) {
            bestYou++;
        }
        // Three downloaded pages: two issues of the same title and one of another title; only the
        // first is expected to be deleted.
        File owned = downloaded(BEST_YOU, 200101);
        File notOwned = downloaded(BEST_YOU, 200103);
        File otherTitle = downloaded("9a41d6e0-3001-4c2b-a5f7-1e8b3d9c6f02", 300102);
        ((LibraryTitlesFragment) content()).onItemOptionsClick(titles().getChildAt(bestYou), bestYou);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem archive = popup.getMenu().findItem(R.id.menu_archive);
        // Fires the archive item through the listener recorded by the popup's shadow.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(archive);
        // Deletion is not immediate, so the test waits for it.
        await(() -> !owned.exists());
        assertTrue(notOwned.exists());
        assertTrue(otherTitle.exists());
    }

    /** A downloaded page of the issue. */
    private File downloaded(String titleGuid, int id) throws Exception {
        Issue issue = new Issue();
        issue.TitleGuid = titleGuid;
        issue.Id = id;
        // Built the way the library lays out pages, under the issue's path in "high/", page 0.
        File page = new File(IssueFiles.getIssuePath(context, issue) + "high/" + IssueFiles.getPageFileName(0));
        page.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so the assertion also catches a
        // leftover from an earlier test.
        assertTrue(page.createNewFile());
        return page;
    }

    private List<Magazine> startLibrary() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(StoreRequests.PREF_USER_TOKEN, "0f6e5d4c-3b2a-4190-8f7e-6d5c4b3a2910").commit();
        home = Robolectric.buildActivity(ReadOnlyHomepage.class).setup().get();
        // Waits for grid children as well as the adapter, since tests tap getChildAt cells.
        await(() -> titles().getAdapter() != null && titles().getChildCount() > 0);
        List<Magazine> titles = new ArrayList<>();
        for (int i = 0; i < titles().getAdapter().getCount(); i++) {
            titles.add((Magazine) titles().getAdapter().getItem(i));
        }
        return titles;
    }

    /** Logs in with the password typed; the missing-details alert answers. */
    private void logIn(String password) {
        // Cleared so the wait below sees only an alert raised by this click.
        ShadowAlertDialog.reset();
        ((EditText) home.findViewById(R.id.readOnlyLoginPassword)).setText(password);
        home.findViewById(R.id.readOnlyLoginButton).performClick();
        // Waits for a showing alert whose message is the missing-details text.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && context.getString(R.string.account_create_missing_details).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Dismissed so the next login attempt starts without an open alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Fragment content() {
        // The library's fragments are hosted directly in the activity's content view.
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private GridView titles() {
        return home.findViewById(R.id.library_gridview);
    }
}
