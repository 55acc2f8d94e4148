/*
 * Robolectric tests run the branded home activity against the local store server and check its
 * store screen, drawer, restore dialog and popups. Most tests start it through startHome, which
 * calls loadIssues and waits until the content fragment's loading screen is gone. They then read
 * views, click menu items or drawer buttons, and poll with await until background work reaches the
 * screen. Server state is changed by logIn, or by rewriting its catalogue through reflection
 * before the home starts. Screens the home launches are checked through the intents it started,
 * which started() pops and rebuilds as activities.
 */
package ui.activities;

import android.app.ActivityManager;
import android.app.UiAutomation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.google.gson.Gson;
import com.thebestyou.bestyou.R;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import billing2.PriceFormatter;
import ui.adapters.IssueListAdapter;
import ui.popups.PopupIssue;
import ui.popups.PopupStartUp;
import ui.store.BookmarksFragment;
import ui.store.GoogleHomeFragment;
import ui.store.StoreHomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The branded home: its store screen, drawer and popups. */
public class ActivityBrandedHomeTest extends BrandedApp {

    /**
     * Resource qualifiers for a width of 600dp and a height of 960dp, so the tests that set them
     * run with tablet-sized resources and take the tablet start-up path.
     */
    private static final String TABLET = "sw600dp-w600dp-h960dp";

    /**
     * Reads a TextView's current text from the home; a ClassCastException follows if the id names
     * another kind of view.
     */
    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * The store's back-issue grid, whose adapter items are Issue objects read by position
     * throughout these tests.
     */
    private GridView grid() {
        return home.findViewById(R.id.homepage_gridView);
    }

    /** Once Google Play has given the prices. */
    private void awaitPrices() {
        // humanPrice stays null until billing has given prices, so a non-null price on item 0
        // marks their arrival; only the first item is checked.
        await(() -> ((Issue) grid().getAdapter().getItem(0)).humanPrice != null);
    }

    @Test
    public void theStoreListsTheTitlesIssuesWithTheLatestOnTopPricesAndTheSubscriptionOffer() {
        // Removes the flag that BrandedApp's setup sets, so this start counts as the first;
        // without it the started() check for the start-up popup would find no intent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("prefsseenwelcomescreen").commit();
        startHome();
        awaitPrices();

        assertTrue(content() instanceof GoogleHomeFragment);
        // The newest issue sits in the header above the grid, not in the grid itself.
        assertEquals("February 2025", text(R.id.home_latest_issue_textview_title));
        assertEquals("£2.99", text(R.id.home_latest_issue_button_buy));
        // the back issues below it, each with its price
        // the enhanced-only special needs a phone with more memory than this one
        assertEquals(6, grid().getAdapter().getCount());
        // Item 0 is therefore the second-newest issue, because the newest is in the header.
        assertEquals("January 2025", ((Issue) grid().getAdapter().getItem(0)).Name);
        assertEquals("£2.99", ((Issue) grid().getAdapter().getItem(0)).humanPrice);
        assertTrue(home.findViewById(R.id.home_latest_issue_relativelayout_subs).isShown());
        // the best saving once Google Play has given the plans' prices (the free trial's text until then)
        await(() -> text(R.id.home_latest_issue_textview_subscribe).startsWith("Save"));
        // The subscribe text can wrap, so newlines become spaces and the sentence compares as one
        // string.
        assertEquals("Save up to 45% with a subscription: issues from £1.67 each",
                text(R.id.home_latest_issue_textview_subscribe).replace('\n', ' '));
        // on the first start, the start-up offer
        started(home, PopupStartUp.class);
    }

    @Test
    public void theLatestIssuesButtonShowsThePriceGooglePlayGaveBeforeFromTheStart() {
        // Stores a price as though billing had given it in an earlier session, so the home has a
        // saved label before any new query answers.
        PriceFormatter.savePrice(context, "com.triactivemedia.tier3", "£2.99", 2990000L, "GBP");
        List<String> labels = new ArrayList<>();
        // Built directly, not through startHome, so the fragment listener is registered before
        // loadIssues creates the store fragment's view.
        home = Robolectric.buildActivity(ActivityBrandedHome.class).setup().get();
        // The false argument watches only this manager's fragments, not nested ones; each new
        // view's buy button gets a watcher that records every label set on it, in order.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                ((TextView) v.findViewById(R.id.home_latest_issue_button_buy)).addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        labels.add(s.toString());
                    }
                    public void afterTextChanged(Editable s) {}
                });
            }
        }, false);
        // The same call startHome makes; from here the labels list captures each text the buy
        // button takes.
        home.loadIssues(false, true);
        await(() -> labels.contains("£2.99"));
        // Checking index 0, not just presence, proves the saved price was the very first label and
        // did not replace a placeholder.
        assertEquals("£2.99", labels.get(0));
    }

    @Test
    public void refreshLoadsTheStoreAgain() {
        startHome();
        awaitPrices();
        assertEquals("£2.99", text(R.id.home_latest_issue_button_buy));

        // a subscriber logs in elsewhere; the refresh shows the store as the server now has it
        logIn("reader@example.com", "bestyou123");
        // Refresh queries the server again under the logged-in account; the header button becomes
        // Read and the subscription panel hides once the reload shows the issue owned.
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        await(() -> text(R.id.home_latest_issue_button_buy).equals("Read"));
        assertFalse(home.findViewById(R.id.home_latest_issue_relativelayout_subs).isShown());
    }

    @Test
    public void aRefreshTheServerFailsEndsWithTheErrorShown() {
        startHome();
        // With the server stopped the refresh request fails; resetting the dialog shadow stops an
        // earlier dialog from satisfying the wait below.
        server.stop();
        ShadowAlertDialog.reset();
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        // The fragment's private refresh item carries an action view while a refresh runs, and the
        // error path must clear it.
        MenuItem refresh = ReflectionHelpers.getField(content(), "refreshMenuItem");
        assertNotNull(MenuItemCompat.getActionView(refresh));

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(context.getString(R.string.error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A null action view shows the in-progress indicator was removed when the error arrived.
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    public void aRefreshAnsweredWithoutAListEndsWithTheErrorShown() throws Exception {
        startHome();
        // The server now answers the issues request without its list value, which must end in the
        // same error dialog as a failed request.
        answerWithoutValue("issues");
        ShadowAlertDialog.reset();
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(context.getString(R.string.error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(MenuItemCompat.getActionView(ReflectionHelpers.getField(content(), "refreshMenuItem")));
    }

    @Test
    public void anUnownedIssueOpensItsPopupWhoseBuyAnswerBuysIt() {
        // A new account owns nothing, so item 0 is unowned and its click opens the issue popup.
        logIn("newreader@example.com", "letmein42");
        startHome();
        Issue january = (Issue) grid().getAdapter().getItem(0);
        // Primes the billing service to complete a purchase of January's product id, so the
        // popup's buy path finishes with a purchase.
        InAppBillingService.getInstance().setPurchase(january.AndroidInAppPurchaseString);

        grid().performItemClick(grid().getChildAt(0), 0, 0);
        // Peeks without removing, so started() can still pop the same intent; it is kept to route
        // the popup's result back to the home.
        Intent popupIntent = shadowOf(home).peekNextStartedActivityForResult().intent;
        PopupIssue popup = started(home, PopupIssue.class).setup().get();
        popup.findViewById(R.id.popup_issue_buy).performClick();
        // The buy click sets result code 3001, which receiveResult then hands unchanged to the
        // home as the popup's answer.
        assertEquals(3001, shadowOf(popup).getResultCode());
        shadowOf(home).receiveResult(popupIntent, 3001, shadowOf(popup).getResultIntent());

        // The home reports the purchase to the server; issueId must be January's Id sent as a
        // decimal string.
        await(() -> !server.received("completePurchase").isEmpty());
        assertEquals(String.valueOf(january.Id), server.received("completePurchase").get(0).get("issueId"));
        // the store reloads with the issue owned
        await(() -> ((Issue) grid().getAdapter().getItem(0)).isOwned());
    }

    @Test
    public void anOwnedCustomOnlyLatestIssueIsShownAgainAfterTheScreenTurns() {
        // a phone with the memory for custom editions, and February 2025 made in that edition only
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        // Walks the server's private catalogue to the first title's first issue, February 2025
        // (the newest), and marks it CustomOnly so the header issue exists only in that edition.
        ReflectionHelpers.setField(((List<?>) ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(
                ReflectionHelpers.getField(server, "catalogue"), "Titles")).get(0), "Issues")).get(0), "CustomOnly", true);
        logIn("reader@example.com", "bestyou123");
        startHome();
        assertEquals("Download", text(R.id.home_latest_issue_button_buy));

        // recreate runs the destroy and create cycle a rotation causes, and the controller then
        // holds a new activity, so home must be read again.
        controller.recreate();
        home = controller.get();
        // The same readiness condition as startHome, applied to the recreated fragment.
        await(() -> content().getView() != null
                && content().getView().findViewById(R.id.storePurchaseLoadingScreen).getVisibility() != android.view.View.VISIBLE);
        assertEquals("February 2025", text(R.id.home_latest_issue_textview_title));
        assertEquals("Download", text(R.id.home_latest_issue_button_buy));
    }

    @Test
    public void theDrawerSwitchesSectionsAndBackReturnsHome() {
        startHome();

        // Each drawer button swaps the content_frame fragment and disables the current section's
        // button, so enabled state shows which section is active.
        home.findViewById(R.id.drawer_button_library).performClick();
        await(() -> content() instanceof StoreHomeFragment);
        assertFalse(home.findViewById(R.id.drawer_button_library).isEnabled());
        home.findViewById(R.id.drawer_button_bookmarks).performClick();
        await(() -> content() instanceof BookmarksFragment);

        // Back from bookmarks returns to the home section, not the library, and the buttons'
        // enabled states follow.
        home.onBackPressed();
        await(() -> content() instanceof GoogleHomeFragment);
        assertFalse(home.findViewById(R.id.drawer_button_home).isEnabled());
        assertTrue(home.findViewById(R.id.drawer_button_bookmarks).isEnabled());
    }

    @Test
    public void theRestoreDialogsChoicesReachTheHome() {
        startHome();

        // Position 2 is the gift-code choice of the four, which starts gift activation.
        chooseInRestoreDialog(2);
        started(home, ActivityGiftActivation.class);

        // offline, a choice other than writing to support only shows the saved toast
        shadowOf(context).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // With the network-state permission granted, a null active network makes the app see no
        // connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Position 1 is the log-in choice; offline it shows only the toast and starts no activity.
        chooseInRestoreDialog(1);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void onATabletBackWaitsForTheAmazonUsersLicenceWhichIsRefused() {
        // Built without startHome, so nothing calls loadIssues and the store loads only if a
        // licence passes.
        home = Robolectric.buildActivity(ActivityBrandedHome.class).setup().get();
        // Amazon hands over the user id, whose licence request is then out
        shadowOf(Looper.getMainLooper()).idle();
        // Back goes to the window in front; the refusal then comes, and the store stays unloaded
        UiAutomation device = InstrumentationRegistry.getInstrumentation().getUiAutomation();
        // Key events go through UiAutomation rather than onBackPressed, so they reach whichever
        // window has focus; true waits for each to be handled.
        device.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), true);
        device.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), true);
        // Three seconds of main-looper time let the pending licence answer and any delayed tasks
        // run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // No fragment in content_frame means the refusal left the store unloaded.
        assertNull(content());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aTabletsFirstStartRestoresTheAmazonPurchasesOnce() {
        startHome();
        // startHome returns only after the store has loaded, and by then the restore flag must
        // already be saved.
        assertTrue(AppPrefs.isRestored(context));
        // The toast may come later than the flag, so it is polled for.
        await(() -> "Purchases restored. Refreshing data.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = TABLET)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onATabletTheHeaderShowsTheCoverOfTheIssueLeftWhenAmazonDropsTheLatest() {
        // March 2025 is out, with no Amazon product: the header shows it, then February once Amazon answers
        List<Object> issues = ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(
                ReflectionHelpers.getField(server, "catalogue"), "Titles")).get(0), "Issues");
        // A Gson round trip gives a separate issue object of the same class; title is then set to
        // the same object the original holds, not a copy.
        Object march = new Gson().fromJson(new Gson().toJson(issues.get(0)), issues.get(0).getClass());
        ReflectionHelpers.setField(march, "title", ReflectionHelpers.getField(issues.get(0), "title"));
        // A new Id, name and later date make it the newest issue, and it goes first because the
        // list runs newest first.
        ReflectionHelpers.setField(march, "Id", 200109);
        ReflectionHelpers.setField(march, "Name", "March 2025");
        ReflectionHelpers.setField(march, "Date", "2025-03-01");
        issues.add(0, march);
        // February's cover was seen at the header's size, so its answer comes at once and March's last
        ImageView seen = new ImageView(context);
        // The size arguments are the header cover's dimensions, so this request matches the one
        // the header will make for February.
        ImageLoader.getInstance(context, 1, false).load(server.url() + "content/2001/200108/low/0000.bin", seen, false,
                context.getResources().getDimensionPixelSize(R.dimen.home_cover_width),
                context.getResources().getDimensionPixelSize(R.dimen.home_cover_height));
        await(() -> shown(seen) != null);
        // restored on an earlier start, so the store loads once
        AppPrefs.setRestored(context, true);

        startHome();
        await(() -> text(R.id.home_latest_issue_textview_title).equals("February 2025"));
        // every cover asked for has been answered, March's among them
        Set<?> loading = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ImageLoader.getInstance(context, 1, false), "requestQueue"), "mCurrentRequests");
        // The loader's in-flight requests draining means March's later answer has arrived too, so
        // the comparison below comes after it.
        await(loading::isEmpty);
        // sameAs compares pixels, so the header must hold February's cover bitmap, not March's.
        assertTrue(shown(home.findViewById(R.id.home_latest_issue_imageview)).sameAs(shown(seen)));
    }

    @Test
    public void fastScrollGoesToTheRunOfAYearThatComesBackAfterAnother() {
        ArrayList<Issue> issues = new ArrayList<>();
        // Only the year field is set, since the section index depends only on the order of years.
        for (String year : new String[] {"2025", "2024", "2025", "2025"}) {
            Issue issue = new Issue();
            issue.ContentSubCategoryName = year;
            issues.add(issue);
        }
        IssueListAdapter grid = new IssueListAdapter(context, issues, null);
        // the sections are the runs 2025, 2024, 2025
        assertEquals(3, grid.getSections().length);
        // Sections follow runs, not distinct years, so 2025 is a section twice and the third
        // section starts at index 2.
        assertEquals(2, grid.getPositionForSection(2));
        // Index 3 continues that run, so it maps back to section 2.
        assertEquals(2, grid.getSectionForPosition(3));
    }

    /**
     * Opens the restore dialog from the drawer, clicks a choice by position and waits for the
     * dialog to close, so callers see the choice's effect.
     */
    private void chooseInRestoreDialog(int position) {
        home.findViewById(R.id.drawer_button_restore).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // without a print subscription: restore, log in, gift code, support
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        // A null view is enough because the click listener gets the position; the id is given
        // equal to the position.
        dialog.getListView().performItemClick(null, position, position);
        await(() -> !dialog.isShowing());
    }
}
