/*
 * Exercises the user's own sections of the store home under Robolectric: My library, a title's
 * issues, On device, My store, the latest issues and the bookmarks. Each test seeds what it needs
 * before startHome: an account through logIn, issue files through downloaded, bookmark rows
 * through bookmark, or a broken answer through answerWithoutValue or a changed PREF_SERVER_URL.
 * Lists fill asynchronously, so the tests poll with await, and where My store staggers its
 * sections they also advance the main looper. Menus are driven by calling their click listeners or
 * the fragment's menu callbacks directly.
 */
package pm.ui.activities;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dorvavo.magclonerreader.database.BookmarkDatabase;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.storage.recent.RecentIssueStore;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.google.gson.Gson;
import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pm.adapters.BookmarkAdapter;
import pm.ui.fragments.DownloadedIssuesFragment;
import pm.ui.fragments.LibraryFragment;
import pm.ui.fragments.MagazineFragment;
import pm.ui.fragments.MyPocketmagsFragment;
import pm.ui.fragments.PmBookmarksFragment;
import api.IssueApi;
import pm.ui.fragments.StoreHomeFragment;
import pm.readonly.PMLibraryIssues;
import pm.views.SubscriptionsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's own sections of the store, reached from the drawer. */
public class PmLibraryTest extends PmApp {

    @Test
    public void myLibraryListsMyTitlesHidesOneAndShowsItAgainWithTheArchived() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        home.findViewById(R.id.drawer_button_library).performClick();
        assertTrue(content() instanceof LibraryFragment);
        GridView grid = home.findViewById(R.id.library_gridview);
        // Both the adapter and at least one laid-out card are needed, because texts(grid) reads
        // only the card views that exist.
        await(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertEquals(Arrays.asList("Best You", "Trail Runner"), texts(grid));

        // Tapping the card's overflow builds a PopupMenu, and ShadowPopupMenu hands back the
        // latest one. Its listener is then called with the hide item, just as a tap on that item
        // would call it.
        grid.getChildAt(0).findViewById(R.id.card_imagebutton_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_hide));
        // Hiding updates the adapter at once, so no await is needed here. After viewArchived the
        // list is loaded again, so its count is awaited.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Trail Runner", ((Magazine) grid.getAdapter().getItem(0)).getName());

        viewArchived();
        await(() -> grid.getAdapter().getCount() == 2);
    }

    @Test
    public void anIssueHiddenFromATitlesIssuesShowsAgainWithTheArchivedAndCanBeUnhidden() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        GridView issues = titleIssues(0);
        await(() -> issues.getAdapter() != null && issues.getChildCount() == 4);
        // Issues are listed newest first, so hiding position 0 makes January 2025 the new first
        // item.
        assertEquals("February 2025", ((Issue) issues.getAdapter().getItem(0)).Name);

        PopupMenu menu = issueMenu(issues, 0);
        // A shown issue offers hide only; once it is listed among the archived it offers unhide
        // only.
        assertFalse(menu.getMenu().findItem(R.id.menu_unhide).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_hide));
        await(() -> issues.getAdapter().getCount() == 3);
        assertEquals("January 2025", ((Issue) issues.getAdapter().getItem(0)).Name);

        viewArchived();
        // The child count is awaited as well, because issueMenu reaches the card through
        // getChildAt.
        await(() -> issues.getAdapter().getCount() == 4 && issues.getChildCount() == 4);
        menu = issueMenu(issues, 0);
        assertFalse(menu.getMenu().findItem(R.id.menu_hide).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_unhide));
        // After unhiding, the grid is rebuilt, so four cards must be back before the menu is
        // opened again.
        await(() -> issues.getChildCount() == 4);
        assertTrue(issueMenu(issues, 0).getMenu().findItem(R.id.menu_hide).isVisible());
    }

    @Test
    public void aDownloadStartedFromATitlesIssuesGoesOnWhileMyLibraryIsInFront() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        GridView issues = titleIssues(0);
        await(() -> issues.getAdapter() != null && issues.getChildCount() == 4);
        // Position 1 is January 2025, the second newest, and it is kept so that its download can
        // be checked after leaving the title.
        Issue january = (Issue) issues.getAdapter().getItem(1);
        PopupMenu menu = issueMenu(issues, 1);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_download));

        // My library's titles don't follow downloads: the reports pass them by
        home.findViewById(R.id.drawer_button_library).performClick();
        assertTrue(content() instanceof LibraryFragment);
        // The download must reach 100 percent on its own, after the title's grid that started it
        // has been replaced by My library.
        await(() -> IssueFiles.getDownloadPercent(context, january) == 100);
    }

    /** Opens the title at that position of My library from the drawer; the grid of its issues. */
    private GridView titleIssues(int position) {
        home.findViewById(R.id.drawer_button_library).performClick();
        assertTrue(content() instanceof LibraryFragment);
        GridView titles = home.findViewById(R.id.library_gridview);
        // The wait is for more than position children, so that getChildAt(position) is not null.
        await(() -> titles.getAdapter() != null && titles.getChildCount() > position);
        titles.performItemClick(titles.getChildAt(position), position, 0);
        assertTrue(content() instanceof MagazineFragment);
        // The title's issue grid reuses the library_gridview id, so it is looked up in the current
        // content fragment's view.
        return content().getView().findViewById(R.id.library_gridview);
    }

    /** The overflow menu of the issue card at that position. */
    private static PopupMenu issueMenu(GridView issues, int position) {
        issues.getChildAt(position).findViewById(R.id.card_imagebutton_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // This confirms that the menu belongs to an issue card, where exactly one of hide and
        // unhide is set visible.
        assertTrue(menu.getMenu().findItem(R.id.menu_hide).isVisible() || menu.getMenu().findItem(R.id.menu_unhide).isVisible());
        return menu;
    }

    /** Picks "view archived" in the library's options menu, which the store offers. */
    private void viewArchived() {
        // The options menu is built on a fresh MenuBuilder by calling the fragment's own
        // onCreateOptionsMenu, and the chosen item is passed back to its onOptionsItemSelected.
        // This reaches the fragment's menu without going through the activity's.
        MenuBuilder menu = new MenuBuilder(home);
        content().onCreateOptionsMenu(menu, home.getMenuInflater());
        MenuItem archived = menu.findItem(R.id.menu_view_archived);
        assertTrue(archived.isVisible());
        content().onOptionsItemSelected(archived);
    }

    @Test
    public void onDeviceListsTheIssuesDownloadedInFull() throws Exception {
        // Issue 300102 has both of its 2 pages on the device and 200101 has 1 of 2. Only the full
        // one should be listed.
        downloaded(300102, 2, 2);
        downloaded(200101, 2, 1);
        startHome();
        home.findViewById(R.id.drawer_button_on_device).performClick();
        assertTrue(content() instanceof DownloadedIssuesFragment);
        GridView grid = home.findViewById(R.id.library_gridview);
        await(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(300102, ((Issue) grid.getAdapter().getItem(0)).Id);
    }

    @Test
    public void myStoreShowsTheAccountsSubscriptionsAndPoints() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        home.findViewById(R.id.drawer_button_my_pocketmags).performClick();
        assertTrue(content() instanceof MyPocketmagsFragment);
        View root = home.findViewById(R.id.pmMyPocketmagsFragmentRoot);
        // the sections take their places 750 ms apart
        await(() -> {
            // Each poll moves the clock 750 ms, the spacing at which the sections take their
            // places.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
            return texts(root).containsAll(Arrays.asList("Renews on 1/1/99", "290", "My latest issues"));
        });
        // the sections keep their order whichever answers first
        List<String> shown = texts(root);
        // Only the first six texts are compared, which fixes the sections' order and leaves out
        // what follows the latest-issues heading.
        assertEquals(Arrays.asList("My subscriptions", "Best You", "Renews on 1/1/99", "My points", "290", "My latest issues"), shown.subList(0, 6));
    }

    @Test
    public void myStoreReloadedForAnotherAccountShowsThatAccountsSectionsOnly() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        home.findViewById(R.id.drawer_button_my_pocketmags).performClick();
        View root = content().getView().findViewById(R.id.pmMyPocketmagsFragmentRoot);
        // all four have answered: the first section shows, the other three wait their turns 750 ms apart
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // With the other three sections queued 750 ms apart, the next and last scheduled tasks
        // differ by 2 × 750 = 1500 ms. That shows all four answers have arrived while three
        // sections are still waiting.
        await(() -> looper.getLastScheduledTaskTime().minus(looper.getNextScheduledTaskTime()).toMillis() == 1500);
        // The account changes while the first account's sections are still queued. The expected
        // texts leave out that account's renewal date and its 290 points, so the queued sections
        // must not show.
        logIn("newreader@example.com", "letmein42");
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        await(() -> {
            looper.idleFor(Duration.ofMillis(750));
            return texts(root).containsAll(Arrays.asList("My subscriptions", "My points", "Recommended for you"));
        });
        assertEquals(Arrays.asList("My subscriptions", "Trail Runner", "Subscription issues left: 2", "Pixel Monthly", "Subscription expired",
                "My points", "0", "Recommended for you", "Best You", "Popular with readers of Trail Runner", "Best You Kitchen",
                "Popular with readers of Trail Runner"), texts(root));
    }

    @Test
    public void mySubscriptionsShowOnceAListWithAnActiveOneFollowsOneWithout() {
        SubscriptionsView subscriptions = new SubscriptionsView(context, null);
        // A title without ListActiveSubscriptionInfoAppData leaves the view gone. Setting a new
        // list whose title has one entry, even an empty object, must make it visible.
        subscriptions.setMagazines(new ArrayList<>(Arrays.asList(new Gson().fromJson("{Name: 'Pixel Monthly'}", Magazine.class))));
        assertEquals(View.GONE, subscriptions.getVisibility());
        subscriptions.setMagazines(new ArrayList<>(Arrays.asList(new Gson().fromJson("{Name: 'Best You', ListActiveSubscriptionInfoAppData: [{}]}", Magazine.class))));
        assertEquals(View.VISIBLE, subscriptions.getVisibility());
    }

    @Test
    public void aTitleOfMyLibraryListsMyIssuesOfItAndOpensItsStorePage() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        // Position 1 is Trail Runner, the second title in My library.
        GridView issues = titleIssues(1);
        assertEquals("Trail Runner", home.getSupportActionBar().getTitle());
        await(() -> issues.getAdapter() != null);
        // of its four issues, the one bought
        assertEquals(1, issues.getAdapter().getCount());
        assertEquals("December 2024", ((Issue) issues.getAdapter().getItem(0)).Name);

        // The store page opens for the same title, as the unchanged action bar title shows.
        shadowOf(home).clickMenuItem(R.id.menu_store);
        assertTrue(content() instanceof StoreHomeFragment);
        assertEquals("Trail Runner", home.getSupportActionBar().getTitle());
    }

    @Test
    public void myLatestIssuesListsTheIssuesIOwnOfEveryTitleWithoutAStoreItem() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        PMLibraryIssues.launchLatestIssues(home);
        // launchLatestIssues only starts an intent, so the activity is built from the intent
        // captured on the home's shadow.
        PMLibraryIssues latest = Robolectric.buildActivity(PMLibraryIssues.class, shadowOf(home).getNextStartedActivity()).setup().get();
        GridView issues = latest.findViewById(R.id.library_gridview);
        await(() -> issues.getAdapter() != null);
        assertEquals("My latest issues", latest.getSupportActionBar().getTitle());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < issues.getAdapter().getCount(); i++) {
            Issue issue = (Issue) issues.getAdapter().getItem(i);
            // Each issue is joined to its title's name, which shows that issues of both titles
            // come in one list, newest first.
            names.add(issue.TitleName + " " + issue.Name);
        }
        assertEquals(Arrays.asList("Best You February 2025", "Best You January 2025", "Trail Runner December 2024",
                "Best You November 2024", "Best You October 2024"), names);
        // The list spans several titles, so it offers no single store page.
        assertFalse(shadowOf(latest).getOptionsMenu().findItem(R.id.menu_store).isVisible());
    }

    @Test
    public void bookmarksListTheBookmarkedIssuesUnderTheirTitlesShowTheChosenOnesPagesAndUpReopensTheList() {
        logIn("reader@example.com", "bestyou123");
        // February 2025, January 2025, December 2024 of Trail Runner, November 2024, October 2024
        List<Issue> owned = ownedIssues();
        // Bookmarks are stored by page index, and the pages screen shows index + 1: page 3 of
        // February 2025 appears as "Page 4".
        bookmark(owned.get(0), 3);
        bookmark(owned.get(4), 1);
        // A second bookmark on the same issue adds no row, only a second page, "Page 6" beside
        // "Page 2".
        bookmark(owned.get(4), 5);
        bookmark(owned.get(2), 2);
        openBookmarks();
        ListView list = home.findViewById(R.id.pmBookmarksIssueList);
        await(() -> list.getAdapter() != null);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so its texts do not
            // depend on layout. October 2024 follows another Best You issue, so it has no title
            // heading.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        assertEquals("[[Best You, February 2025], [October 2024], [Trail Runner, December 2024]]", rows.toString());
        // the first opens by itself, then the one tapped
        await(() -> home.findViewById(R.id.bookmarkGrid) != null && texts(home.findViewById(R.id.bookmarkGrid)).equals(Arrays.asList("Page 4")));
        // The item click is given a null view and only a position. Position 1 is October 2024,
        // whose two pages replace the first issue's page.
        list.performItemClick(null, 1, 0);
        await(() -> texts(home.findViewById(R.id.bookmarkGrid)).equals(Arrays.asList("Page 2", "Page 6")));
        list.performItemClick(null, 2, 0);
        await(() -> texts(home.findViewById(R.id.bookmarkGrid)).equals(Arrays.asList("Page 3")));
        // Up reopens the list pane: its slide has run by the next frame
        SlidingPaneLayout panes = home.findViewById(R.id.sliding_pane_layout);
        // A closed sliding pane means the pages pane is in front of the list.
        assertFalse(panes.isOpen());
        shadowOf(home).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Idling the looper lets the slide start, and computeScroll runs its scroll so that isOpen
        // reflects the end state.
        panes.computeScroll();
        assertTrue(panes.isOpen());
    }

    @Test
    public void deletingAnIssuesLastBookmarkEmptiesItsPages() {
        logIn("reader@example.com", "bestyou123");
        bookmark(ownedIssues().get(0), 3);
        openBookmarks();
        await(() -> home.findViewById(R.id.bookmarkGrid) != null && texts(home.findViewById(R.id.bookmarkGrid)).equals(Arrays.asList("Page 4")));
        GridView pages = home.findViewById(R.id.bookmarkGrid);
        pages.getChildAt(0).findViewById(R.id.card_imagebutton_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The issue's only bookmark is removed, and the pages grid must end up empty.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        await(() -> pages.getCount() == 0);
    }

    @Test
    public void onDeviceSaysNothingIsDownloadedWhenTheTitlesIssuesComeWithoutAList() throws Exception {
        logIn("reader@example.com", "bestyou123");
        downloaded(200101, 2, 1);
        // The titles' issues then answer without a list. The page must still reach its empty
        // message rather than fail, even with issue 200101 recorded on the device.
        answerWithoutValue("issues");
        startHome();
        home.findViewById(R.id.drawer_button_on_device).performClick();
        await(() -> texts(content().getView()).contains("No downloaded issues on this device"));
    }

    @Test
    public void onDeviceSaysNothingIsDownloadedWhenTheTitlesComeWithoutAList() throws Exception {
        downloaded(200101, 2, 1);
        // Here the account's titles answer without a list, and no account is logged in.
        answerWithoutValue("userTitles");
        startHome();
        home.findViewById(R.id.drawer_button_on_device).performClick();
        await(() -> texts(content().getView()).contains("No downloaded issues on this device"));
    }

    @Test
    public void myLibrarySaysSoWhenItsTitlesCannotBeLoaded() {
        startHome();
        // The server URL is changed after the home has loaded. The library's own request then goes
        // to a path under the same server and fails, as the error text asserted below shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL, server.url() + "gone/").commit();
        home.findViewById(R.id.drawer_button_library).performClick();
        assertTrue(content() instanceof LibraryFragment);
        await(() -> texts(content().getView()).contains("The list could not be loaded. Please try again."));
        // On failure, the loading indicator must be hidden as well as the message shown.
        assertFalse(home.findViewById(R.id.library_loading).isShown());
    }

    @Test
    public void myStoreRefreshedForAnotherAccountBeforeTheFirstAnswersCameShowsThatAccountsSectionsOnly() {
        logIn("newreader@example.com", "letmein42");
        StoreRequests requests = StoreRequests.getInstance(context);
        // The other account's token and GUID are kept from its login, so that it can be restored
        // later without waiting for another login.
        String token = requests.getUserToken();
        String guid = PreferenceManager.getDefaultSharedPreferences(context).getString(StoreRequests.PREF_USER_GUID, null);
        logIn("reader@example.com", "bestyou123");
        startHome();
        home.findViewById(R.id.drawer_button_my_pocketmags).performClick();
        View root = content().getView().findViewById(R.id.pmMyPocketmagsFragmentRoot);
        // the other account comes in while the first account's four answers are on their way
        requests.saveLogin(token, guid);
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
            return texts(root).containsAll(Arrays.asList("My subscriptions", "My points", "Recommended for you"));
        });
        assertEquals(Arrays.asList("My subscriptions", "Trail Runner", "Subscription issues left: 2", "Pixel Monthly", "Subscription expired",
                "My points", "0", "Recommended for you", "Best You", "Popular with readers of Trail Runner", "Best You Kitchen",
                "Popular with readers of Trail Runner"), texts(root));
    }

    @Test
    public void bookmarksStopLoadingWhenTheTitlesComeWithoutAList() throws Exception {
        // The account's titles answer without a list, and openBookmarks starts the home itself.
        answerWithoutValue("userTitles");
        openBookmarks();
        await(() -> home.findViewById(R.id.sliding_pane_layout).isShown());
        // The pane layout must show and the loading indicator must be gone, even though there was
        // no list to build.
        assertFalse(home.findViewById(R.id.pm_bookmarks_loading).isShown());
    }

    @Test
    public void aBookmarkedIssueThatCannotBeFetchedLeavesTheListInFront() {
        logIn("reader@example.com", "bestyou123");
        List<Issue> owned = ownedIssues();
        bookmark(owned.get(0), 3);
        bookmark(owned.get(2), 2);
        openBookmarks();
        ListView list = home.findViewById(R.id.pmBookmarksIssueList);
        await(() -> home.findViewById(R.id.bookmarkGrid) != null && texts(home.findViewById(R.id.bookmarkGrid)).equals(Arrays.asList("Page 4")));
        SlidingPaneLayout panes = home.findViewById(R.id.sliding_pane_layout);
        assertFalse(panes.isOpen());

        // Changing the server URL after the first issue's pages have shown makes the fetch for the
        // tapped issue fail.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL, server.url() + "gone/").commit();
        list.performItemClick(null, 1, 0);
        // Each poll runs 100 ms of the main looper and then the pane's scroll, until the list pane
        // is open again.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            panes.computeScroll();
            return panes.isOpen();
        });
    }

    @Test
    public void aBookmarkedIssueScrolledToShowsAHeaderOnlyWhenItIsTheFirstOfItsTitle() {
        ArrayList<PMBookmarkIssue> issues = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            PMBookmarkIssue issue = new PMBookmarkIssue();
            // two titles of three issues each
            issue.titleName = "Title " + i / 3;
            issue.issueName = "Issue " + i;
            issue.issueUrl = server.url();
            // View type 0 marks the first issue of each title, at i = 0 and i = 3. Those are the
            // rows that carry a title heading.
            issue.viewType = i % 3 == 0 ? 0 : 1;
            issues.add(issue);
        }
        ListView list = new ListView(context);
        list.setAdapter(new BookmarkAdapter(context, issues, true));
        for (int i = 0; i < issues.size(); i++) {
            // one row high, so each row shown takes a view set aside from a row shown before
            list.setSelection(i);
            // Only 10 px high, so only one row fits. At i = 1 the row reuses the view of i = 0,
            // which showed a heading, and the assertion requires that heading to be hidden again.
            list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 360, 10);
            assertEquals(i % 3 == 0 ? Arrays.asList("Title " + i / 3, "Issue " + i) : Arrays.asList("Issue " + i), texts(list.getChildAt(0)));
        }
    }

    /** The issues the account owns, as the server lists them. */
    private List<Issue> ownedIssues() {
        // A one-element array lets the lambdas store the answer. Either callback fills it, and an
        // error answer would make the cast below throw.
        Object[] answer = {null};
        IssueApi.getInstance(context).getLatestIssues(context, r -> answer[0] = r, e -> answer[0] = e, true);
        await(() -> answer[0] != null);
        return ((GetIssueMagazine) answer[0]).value;
    }

    /** An issue kept on the device, with so many of its pages there. */
    private void downloaded(int id, int pages, int pagesThere) throws Exception {
        Issue issue = new Issue();
        issue.Id = id;
        // The title GUID is derived from the id: 300102 / 100 = 3001 gives "title3001".
        issue.TitleGuid = "title" + id / 100;
        issue.NumberOfPages = pages;
        // Recording the issue makes it known on the device; the page files created below decide
        // how much of it is there.
        RecentIssueStore.record(context, issue);
        File high = new File(IssueFiles.getIssuePath(context, issue), "high");
        high.mkdirs();
        // Page files are created in the issue's "high" folder, named by getPageFileName.
        // pagesThere below pages leaves the issue partial, for example 1 of 2.
        for (int page = 0; page < pagesThere; page++) {
            new File(high, IssueFiles.getPageFileName(page)).createNewFile();
        }
    }

    private void bookmark(Issue issue, int page) {
        // Each bookmark opens the database, writes one row and closes it, so the row is stored
        // before the home reads it.
        BookmarkDatabase bookmarks = new BookmarkDatabase(context);
        bookmarks.open();
        bookmarks.addBookmark(issue, page);
        bookmarks.close();
    }

    /** Opens the bookmarks from the drawer of the home. */
    private void openBookmarks() {
        // startHome is called here, so callers seed accounts and bookmarks before calling this and
        // must not start the home themselves.
        startHome();
        home.findViewById(R.id.drawer_button_bookmarks).performClick();
        assertTrue(content() instanceof PmBookmarksFragment);
    }
}
