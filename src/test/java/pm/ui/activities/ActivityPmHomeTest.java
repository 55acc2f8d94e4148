/*
 * Exercises ActivityPmHome and the screens it opens, against the test store server the PmApp base
 * provides. Covered are the home's section list and register card, the featured banner, category
 * pages with paged lists, search, a title's store and info pages, and a credit-plan purchase
 * through the test billing service. Also covered are the report for an issue without a SKU, a deep
 * link, pushes, the licence gate and a library download. Most tests call startHome, wait for the
 * sections list to reach a given count with awaitSections, and read rows through row(), which
 * scrolls and lays out the list so the row's view holder exists. Activities the home starts are
 * read back from its Robolectric shadow.
 */
package pm.ui.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.vending.billing.InAppBillingService;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.downloaders.issues.PageDownloadThread;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.thebestyou.bestyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.IssueApi;
import pm.adapters.HomeViewItem;
import pm.listeners.HomeCallback;
import pm.ui.fragments.PmCategoryFragment;
import pm.ui.fragments.PmHomeFragment;
import pm.ui.fragments.StoreHomeFragment;
import pm.ui.fragments.TitleInfoFragment;
import pm.ui.fragments.TitleListFragment;
import pm.views.PMFeaturedBanner;
import pm.views.ScrollingCoversView;
import push.PushNotificationHandler;
import ui.popups.PopupIssue;
import ui.popups.PopupLoginRegister;
import ui.popups.PopupSubscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's home and the pages opened from it. */
public class ActivityPmHomeTest extends PmApp {

    @Test
    public void theHomeFillsItsSectionsFromTheServer() {
        startHome();
        assertTrue(content() instanceof PmHomeFragment);
        // the register prompt, recommended titles, featured issues, top subscriptions, the featured
        // magazine, three promotions and six categories, in that order
        awaitSections(14);
        // Row 0 is the register prompt, so the headings start at row 1.
        assertTrue(texts(row(1)).contains("Recommended for you"));
        assertTrue(texts(row(2)).contains("Featured issues"));
        assertTrue(texts(row(3)).contains("Top subscriptions"));
        // Row 5 is the first of the three promotions, after the featured magazine in row 4.
        assertTrue(texts(row(5)).contains("New this month"));
    }

    @Test
    public void aFreshStartOffersTheFreeIssuesOnceTheLicencePasses() {
        home = Robolectric.buildActivity(ActivityPmHome.class).setup().get();
        // The licence result is delivered directly; on a fresh start a pass must start
        // ActivityPmRegisterIssueSelect for a result.
        home.onLicenseResult(true);
        assertEquals(ActivityPmRegisterIssueSelect.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theRegisterCardsButtonsAct() {
        startHome();
        awaitSections(14);
        // The card's text must name both free issues.
        await(() -> texts(row(0)).contains("Register and choose one of 2 free issues"));
        // Register starts PopupLoginRegister and removes the card, taking the list from 14 to 13.
        row(0).findViewById(R.id.pm_card_register_btn_register).performClick();
        assertEquals(PopupLoginRegister.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(13, sections().getAdapter().getItemCount());

        // Refresh brings the card back, so the count is 14 again.
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        awaitSections(14);
        // "Remind" also removes the card.
        row(0).findViewById(R.id.pm_card_register_btn_remind).performClick();
        assertEquals(13, sections().getAdapter().getItemCount());
        // The remind-me time it sets must not count as expired yet.
        assertFalse(AppPrefs.isRemindMeExpired(context));
    }

    @Test
    public void theRegisterCardShowsACoverForEachFreeIssue() {
        startHome();
        awaitSections(14);
        ViewGroup covers = row(0).findViewById(R.id.pm_card_register_issues_root);
        // Covers are added as they load, so the test waits for the first one before counting.
        await(() -> covers.getChildCount() > 0);
        // One cover for each of the two free issues.
        assertEquals(2, covers.getChildCount());
    }

    @Test
    public void theRegisterCardShowsTheCoversThatCameWhenAnotherCannotBeHad() {
        // the server has no pages of the Starter Issue, so its cover fails
        ReflectionHelpers.setField(ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(server, "catalogue"), "issue",
                ReflectionHelpers.ClassParameter.from(int.class, 200104)), "Pages", 0);
        startHome();
        awaitSections(14);
        ViewGroup covers = row(0).findViewById(R.id.pm_card_register_issues_root);
        await(() -> covers.getChildCount() > 0);
        // Only the cover that loaded is shown.
        assertEquals(1, covers.getChildCount());
        // The failure must not leave the card's progress bar showing.
        assertFalse(row(0).findViewById(R.id.pm_card_register_progress_bar).isShown());
    }

    @Test
    public void theFeaturedBannerShowsAndOpensWhatItWasBoundToLast() {
        List<Object> opened = new ArrayList<>();
        // A dynamic proxy for HomeCallback that records the first argument of every call to any of
        // its methods and returns null.
        HomeCallback callback = (HomeCallback) Proxy.newProxyInstance(HomeCallback.class.getClassLoader(), new Class<?>[]{HomeCallback.class},
                (proxy, method, args) -> {
                    opened.add(args[0]);
                    return null;
                });
        PMFeaturedBanner banner = new PMFeaturedBanner(context);
        Issue issue = new Issue();
        issue.TitleName = "Trail Runner";
        // the banner's holder goes from a single issue's row to a single title's row and back
        banner.bindIssue(issue, callback);
        banner.bindMagazine(new Magazine(null, "Best You", null, "GB", 2001, "en", server.url(), null, null, null), callback);
        banner.bindIssue(issue, callback);
        // The title text reflects only the last bind.
        assertEquals(Arrays.asList("Trail Runner"), texts(banner.findViewById(R.id.pm_featured_banner_text_title)));
        // then to a category's row showing the same issue, which a tap opens
        banner.bindIssueWithCategory(issue, callback, null);
        banner.findViewById(R.id.pm_featured_banner_root).performClick();
        // Exactly one call was made, and it carried the bound issue.
        assertEquals(Arrays.asList(issue), opened);
    }

    @Test
    public void aSingleTitlesHomeRowKeepsItsTitleThroughAParcel() {
        HomeViewItem item = new HomeViewItem();
        item.type = HomeViewItem.TYPE_SINGLE_MAGAZINE;
        item.singleMagazine = new Magazine(null, "Best You", null, "GB", 2001, "en", server.url(), null, null, null);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so the read begins where the write began.
        parcel.setDataPosition(0);
        // The title name must survive the write and the read.
        assertEquals("Best You", HomeViewItem.CREATOR.createFromParcel(parcel).singleMagazine.getName());
    }

    @Test
    public void aCategoryOpensWithItsTabs() {
        startHome();
        awaitSections(14);
        // the first category row, below the four fixed sections and the three promotions
        String name = texts(row(8)).get(0);
        row(8).findViewById(R.id.pm_featured_title_root).performClick();

        assertTrue(content() instanceof PmCategoryFragment);
        // The action bar takes the category's name.
        assertEquals(name, home.getSupportActionBar().getTitle());
        assertTrue(texts(home.findViewById(R.id.pm_store_category_page_tabs)).containsAll(Arrays.asList("Subcategories", "Top sellers", "New issues")));
        ViewPager pager = home.findViewById(R.id.pm_store_category_page_pager);
        // Of the three tabs, index 1 is top sellers, the page the category opens on.
        assertEquals(1, pager.getCurrentItem());
        // the top sellers, ranked
        await(() -> texts(pager).stream().anyMatch(text -> text.startsWith("1. ")));
    }

    @Test
    public void scrollingCoversShowTheTopIssuesOfTheCategorySetAndThenOfTheNextOne() {
        // Built directly, without a layout, with null attributes.
        ScrollingCoversView covers = new ScrollingCoversView(context, null);
        RecyclerView list = covers.findViewById(R.id.view_scrolling_covers_recyclerview);
        StoreCategory category = new StoreCategory();
        category.Id = 10;
        // Setting a category starts a load of its covers.
        covers.setCategory(category);
        await(() -> list.getAdapter() != null);
        // the latest issue of each of its three titles
        assertEquals(3, list.getAdapter().getItemCount());
        // The same StoreCategory object is reused with a new Id, and setCategory is called again.
        category.Id = 40;
        covers.setCategory(category);
        await(() -> list.getAdapter() != null);
        // Category 40 gives a single cover.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void searchListsMatchingTitlesAndSaysSoWhenNoneMatch() {
        startHome();
        GridView grid = search("trail");
        await(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // Exactly one title matches the query.
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(texts(grid).contains("Trail Runner"));

        // A second search on the same screen, which matches nothing.
        search("zzz");
        View error = home.findViewById(R.id.pmTitleListErrorView);
        await(error::isShown);
        // The error view's only text is the message with the query in quotes.
        assertEquals(Arrays.asList("No results for 'zzz'"), texts(error));
    }

    @Test
    public void aTitlesStorePageAndInfoPageOpen() {
        startHome();
        // openStorePage waits until the title's latest issue synopsis shows.
        openStorePage("trail", "Winter ultras and the best waterproof jackets.");
        assertEquals("Trail Runner", home.getSupportActionBar().getTitle());

        // The info menu item replaces the store page with TitleInfoFragment.
        shadowOf(home).clickMenuItem(R.id.menu_title_info);
        assertTrue(content() instanceof TitleInfoFragment);
        assertTrue(texts(content().getView()).containsAll(Arrays.asList("Trail Runner", "English", "Off-road running: routes, kit tests and training plans.")));
        // The related lists arrive later than the title's own details, so they are awaited.
        await(() -> texts(content().getView()).containsAll(Arrays.asList("Similar magazines", "More from this publisher")));
    }

    @Test
    public void aTitlesCreditPlanChosenOnItsStorePageIsBoughtOnGooglePlayAndConsumed() {
        // Logs in with another account before the home starts.
        logIn("newreader@example.com", "letmein42");
        startHome();
        openStorePage("rihla", "Desert crossings.");
        View subscribe = content().getView().findViewById(R.id.home_latest_issue_button_subscribe);
        await(subscribe::isShown);
        // Subscribe starts PopupSubscriptions for a result; the popup is then built from that same
        // intent.
        subscribe.performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        PopupSubscriptions popup = Robolectric.buildActivity(PopupSubscriptions.class, request).setup().get();
        ListView plans = popup.findViewById(R.id.popup_subscriptions_list);
        // the title's only plan, which does not renew
        assertEquals(1, plans.getCount());
        // The plan's row is built through the adapter, since the list is not laid out.
        assertTrue(texts(plans.getAdapter().getView(0, null, plans)).contains("6 issues"));
        // The test billing service is told which SKU the purchase returns.
        InAppBillingService.getInstance().setPurchase("com.triactivemedia.tier12");
        plans.performItemClick(null, 0, 0);
        // Hands the popup's result intent back to the home as the activity result, with request
        // code 3002.
        shadowOf(home).receiveResult(request, 3002, shadowOf(popup).getResultIntent());

        await(() -> !server.received("completePurchase").isEmpty());
        Map<String, String> recorded = server.received("completePurchase").get(0);
        // The server records a successful credit purchase for subscription 9041.
        assertEquals(Arrays.asList("credit", "9041", "true"), Arrays.asList(recorded.get("type"), recorded.get("subscriptionId"), recorded.get("success")));
        // Google Analytics has the sale: order, product, price and currency
        String hit = ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("&t=item")).findFirst().orElse("no item hit");
        for (String value : new String[]{"&ti=GPA.", "&ic=com.triactivemedia.tier12", "&in=6 issues", "&ip=11.99",
                "&cu=" + Currency.getInstance(Locale.getDefault())}) {
            assertTrue(hit, hit.contains(value));
        }
        // used up on Google Play, so it can be bought again
        await(() -> InAppBillingService.getInstance().getPurchases(3, null, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void buyingAnIssueWithoutAGooglePlaySkuReportsIt() {
        startHome();
        openStorePage("garden", "Pruning roses and forcing rhubarb.");
        // This title's latest issue has no SKU, so Buy must send a report instead of starting a
        // purchase.
        content().getView().findViewById(R.id.home_latest_issue_button_buy).performClick();
        await(() -> !server.received("report").isEmpty());
        // The body is the error line, a blank line and the issue id.
        assertEquals("Issue SKU == null\n\n300203", server.received("report").get(0).get("body"));
        assertEquals("Best You", server.received("report").get(0).get("subject"));
    }

    @Test
    public void aDeepLinkKeptAtInstallOpensItsTitleOnce() {
        // A deep link stored in preferences as a path with a numeric id and a title name.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_deeplink", "pocketmags/3001/Trail Runner").commit();
        startHome();
        // The first load opens that title's store page instead of the home.
        assertTrue(content() instanceof StoreHomeFragment);
        assertEquals("Trail Runner", home.getSupportActionBar().getTitle());
        await(() -> texts(content().getView()).contains("Winter ultras and the best waterproof jackets."));

        // A later load shows the home, so the link is used only once.
        home.loadIssues(false, false);
        assertTrue(content() instanceof PmHomeFragment);
    }

    @Test
    public void aPushOpensTheHomeAndCountsTheOpen() {
        Intent push = new Intent(context, ActivityPmHome.class).putExtra(PushNotificationHandler.EXTRA_FORCE_REFRESH, true)
                .putExtra(PushNotificationHandler.EXTRA_PLATFORM_ID, 42);
        ActivityController<ActivityPmHome> controller = Robolectric.buildActivity(ActivityPmHome.class, push).setup();
        home = controller.get();
        // Loads the home directly rather than through the licence check.
        home.loadIssues(false, true);
        assertTrue(content() instanceof PmHomeFragment);
        controller.pause();
        // After the pause, some stats post must carry that platform id as a record's Label.
        await(() -> server.received("stats").toString().contains("\"Label\":\"42\""));
    }

    @Test
    public void withoutALicencePassNeitherAPushNorBackLoadsTheHome() {
        // the licence stand-in refuses: nothing has loaded the home
        ActivityController<ActivityPmHome> controller = Robolectric.buildActivity(ActivityPmHome.class).setup();
        home = controller.get();
        // A force-refresh intent arrives while the licence has not passed.
        controller.newIntent(new Intent(context, ActivityPmHome.class).putExtra(PushNotificationHandler.EXTRA_FORCE_REFRESH, true));
        // The push must not load any content.
        assertNull(content());
        home.onBackPressed();
        // Back must not load any content either.
        assertNull(content());
    }

    @Test
    public void anOlderFeaturedIssueOpensItsTitlesPageWithItsPopupAndATopSubscriptionWithThePlans() {
        startHome();
        awaitSections(14);
        // In the featured issues row, an older issue opens its title's store page and then
        // PopupIssue for that issue.
        card(2, "January 2025").performClick();
        assertTrue(content() instanceof StoreHomeFragment);
        Intent popup = nextStarted();
        assertEquals(PopupIssue.class.getName(), popup.getComponent().getClassName());
        // The popup's intent carries the tapped issue, id 200107.
        assertEquals(200107, ((Issue) popup.getParcelableExtra("issue")).Id);

        // Back to the home, whose sections are rebuilt and awaited again.
        home.getSupportFragmentManager().popBackStackImmediate();
        awaitSections(14);
        // A top subscription card opens the title's page with the plans popup.
        card(3, "Trail Runner").performClick();
        assertTrue(content() instanceof StoreHomeFragment);
        assertEquals(PopupSubscriptions.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aStoreWithFewerThanSixCategoriesShowsARowForEach() {
        List<?> categories = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "catalogue"), "Categories");
        // Clears the catalogue list through a subList view, keeping only its first five
        // categories.
        categories.subList(5, categories.size()).clear();
        startHome();
        // the sections of theHomeFillsItsSectionsFromTheServer, with five categories
        awaitSections(13);
    }

    @Test
    public void featuredTitlesShowNoRanking() {
        startHome();
        // An array cell so the lambdas can store the answer or the error.
        Object[] answer = {null};
        IssueApi.getInstance(context).getTopSubscriptions(context, r -> answer[0] = r, e -> answer[0] = e, false);
        await(() -> answer[0] != null);
        // Shows the top subscriptions as a featured-titles list rather than a ranked one.
        home.showMagazineList(TitleListFragment.TYPE_FEATURED_TITLES, ((GetMagazines) answer[0]).value, "Featured");
        GridView titles = content().getView().findViewById(R.id.pm_titles_list_gridview);
        await(() -> titles.getAdapter() != null && titles.getChildCount() > 0);
        assertTrue(texts(titles).contains("Trail Runner"));
        // Unlike top sellers, no entry is prefixed with a rank such as "1. ".
        assertFalse(texts(titles).stream().anyMatch(text -> text.startsWith("1. ")));
    }

    @Test
    public void aCategorysListsDropTheirLoadingFooterAtTheirEnd() {
        startHome();
        // The category's row comes from categoryRow, which refreshes until that category is among
        // the shown rows.
        categoryRow("Health & Fitness", 14).findViewById(R.id.pm_featured_title_root).performClick();
        assertTrue(content() instanceof PmCategoryFragment);
        ViewPager pager = home.findViewById(R.id.pm_store_category_page_pager);
        // the top sellers, one issue of each of its three titles, end with the first page
        GridView top = page(pager, 1).findViewById(R.id.pm_titles_list_gridview);
        // One scroll finds that no further page exists, so the footer goes.
        scrollToTheEnd(top);
        assertEquals(3, top.getAdapter().getCount());
        // its 16 new issues end with the second
        pager.setCurrentItem(2);
        GridView news = page(pager, 2).findViewById(R.id.pm_titles_list_gridview);
        scrollToTheEnd(news);
        // Ten of the 16 come first; the first scroll loads the other six and the second finds the
        // end.
        scrollToTheEnd(news);
        assertEquals(16, news.getAdapter().getCount());
    }

    @Test
    public void aCategorysListsDropTheirLoadingFooterWhenTheirNextPageFails() {
        startHome();
        View row = categoryRow("Health & Fitness", 14);
        // the first pages of its top sellers and new issues are kept; then the server is gone
        Object[] answers = {null, null};
        // Both first pages are fetched here while the server is up.
        IssueApi.getInstance(context).getTopCategoryIssues(context, 10, 0, 11, 10, r -> answers[0] = r, e -> answers[0] = e, false);
        IssueApi.getInstance(context).getNewIssuesForCategory(context, 10, 0, 10, r -> answers[1] = r, e -> answers[1] = e, false);
        await(() -> answers[0] != null && answers[1] != null);
        // From here on, any further page request fails.
        server.stop();
        row.findViewById(R.id.pm_featured_title_root).performClick();
        assertTrue(content() instanceof PmCategoryFragment);
        ViewPager pager = home.findViewById(R.id.pm_store_category_page_pager);
        GridView top = page(pager, 1).findViewById(R.id.pm_titles_list_gridview);
        scrollToTheEnd(top);
        // The three top sellers fit in one page, so the failure doesn't change them.
        assertEquals(3, top.getAdapter().getCount());
        pager.setCurrentItem(2);
        GridView news = page(pager, 2).findViewById(R.id.pm_titles_list_gridview);
        scrollToTheEnd(news);
        // The second page fails, so the list keeps its first ten and must still drop its footer.
        assertEquals(10, news.getAdapter().getCount());
    }

    /** Scrolls the grid to its last card, which asks for the next page, and waits until the loading footer's room has gone. */
    private void scrollToTheEnd(GridView grid) {
        // The adapter may not be set yet when the page has just been created.
        await(() -> grid.getAdapter() != null);
        // Selects the last item; the grid asks for the next page when it reaches the end.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        // Measures and lays out again at the current size, so the selection is applied and the
        // last card is bound.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        int padding = context.getResources().getDimensionPixelSize(R.dimen.gridview_card_padding);
        // The footer's room is extra bottom padding, so it has gone once the padding is back to
        // the plain card padding.
        await(() -> grid.getPaddingBottom() == padding);
    }

    /** The activity the store started next, once it has (its popups open half a second late). */
    private Intent nextStarted() {
        // An array cell so the lambda can keep the intent it found.
        Intent[] next = {null};
        await(() -> {
            // Moves the main looper's clock 100 ms on each poll, so delayed starts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (next[0] = shadowOf(home).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /** The card whose title ends with the text in the home's row at that position, bound as the row binds it. */
    private View card(int position, String text) {
        // The row's own horizontal list of cards.
        RecyclerView cards = row(position).findViewById(R.id.pm_featured_recyclerview);
        RecyclerView.Adapter adapter = cards.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a fresh holder for each item rather than reading on-screen
            // children, so cards outside the visible area are found too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(cards, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Matches on the end of any text, so a card whose text is a longer line ending with
            // the given words also counts.
            if (texts(holder.itemView).stream().anyMatch(shown -> shown.endsWith(text))) {
                return holder.itemView;
            }
        }
        // No card in the row shows the text.
        throw new AssertionError(text + " not shown");
    }

    @Test
    public void aReceivedPushsNotificationOpensTheStoresHome() {
        // Sends a push message broadcast to this package with a Message extra.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("Message", "New issues this week"));
        // Runs the receiver's work on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is read back by id 1.
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Tapping it must open ActivityPmHome.
        assertEquals(ActivityPmHome.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aCategorysNewIssuesComeFiveRowsAtATimeAndItsSubcategoriesListTitlesWithPrices() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        // With this account logged in, the home is awaited at 15 sections.
        categoryRow("Health & Fitness", 15).findViewById(R.id.pm_featured_title_root).performClick();
        assertTrue(content() instanceof PmCategoryFragment);
        ViewPager pager = home.findViewById(R.id.pm_store_category_page_pager);
        pager.setCurrentItem(2);
        GridView issues = page(pager, 2).findViewById(R.id.pm_titles_list_gridview);
        // five rows of two of the category's 16 issues, newest first, the rest once scrolled to the end
        await(() -> issues.getAdapter() != null);
        // Ten issues first: five rows of two.
        assertEquals(10, issues.getAdapter().getCount());
        // Each issue card shows the title, the issue name and its status.
        assertEquals(Arrays.asList("Trail Runner", "February 2025", "Best You", "February 2025", "Purchased"), texts(issues).subList(0, 5));
        // Selecting the tenth item reaches the end and brings the other six.
        issues.setSelection(9);
        await(() -> issues.getAdapter().getCount() == 16);
        assertTrue(texts(issues).containsAll(Arrays.asList("Best You Kitchen", "Winter 2024", "Free")));

        pager.setCurrentItem(0);
        View subcategories = page(pager, 0);
        // Width exactly 360 px; a spec of 0 is UNSPECIFIED height. The layout that follows gives
        // the subcategory buttons their text views.
        subcategories.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        subcategories.layout(0, 0, 360, 600);
        assertEquals(Arrays.asList("Wellbeing", "Fitness"), texts(subcategories));
        // The first subcategory opens a TitleListFragment named after it.
        subcategories.findViewById(R.id.categories_button).performClick();
        assertTrue(content() instanceof TitleListFragment);
        assertEquals("Wellbeing", home.getSupportActionBar().getTitle());
        GridView titles = content().getView().findViewById(R.id.pm_titles_list_gridview);
        // The prices arrive after the names, so the wait is for the last one.
        await(() -> titles.getAdapter() != null && texts(titles).contains("From £4.99"));
        // Each title is followed by its lowest price.
        assertEquals(Arrays.asList("Best You", "From £2.99", "Best You Kitchen", "From £4.99"), texts(titles));
    }

    @Test
    public void theHomeChosenWhileAnIssueFromMyLibraryDownloadsTakesItsProgress() {
        logIn("reader@example.com", "bestyou123");
        startHome();
        // Opens the library from the drawer.
        home.findViewById(R.id.drawer_button_library).performClick();
        GridView titles = content().getView().findViewById(R.id.library_gridview);
        // Waits for more than one title, since the second one is tapped.
        await(() -> titles.getAdapter() != null && titles.getChildCount() > 1);
        titles.performItemClick(titles.getChildAt(1), 1, 0);
        GridView issues = content().getView().findViewById(R.id.library_gridview);
        await(() -> issues.getChildCount() > 0);
        // Opens the overflow menu of the first issue and chooses download.
        issues.getChildAt(0).findViewById(R.id.card_imagebutton_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_download));
        // the pages come while the library shows, and Home is chosen before their progress is handled
        await(ActivityPmHomeTest::downloading);
        // Then spins, yielding, until no download thread is alive, failing after 60 seconds.
        for (Instant end = Instant.now().plusSeconds(60); downloading(); Thread.yield()) {
            assertTrue("timed out", Instant.now().isBefore(end));
        }
        // Home is chosen from the drawer once the download has ended.
        home.findViewById(R.id.drawer_button_home).performClick();
        assertTrue(content() instanceof PmHomeFragment);
        // The home must still fill all 15 sections.
        awaitSections(15);
    }

    private static boolean downloading() {
        // getAllStackTraces lists the live threads; any PageDownloadThread among them means a
        // download is running.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof PageDownloadThread);
    }

    /** The view of the pager's page at that position. */
    private static View page(ViewPager pager, int position) {
        // Takes the fragment the adapter returns for that position and returns its view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** The home's category row of that name, the home reloaded until its random picks show it by name. */
    private View categoryRow(String name, int sections) {
        // Up to 20 loads of the home.
        for (int tries = 0; tries < 20; tries++) {
            awaitSections(sections);
            // The last six rows are the categories, so for 14 sections rows 8 to 13 are checked.
            for (int position = sections - 6; position < sections; position++) {
                if (texts(row(position)).get(0).equals(name)) {
                    return row(position);
                }
            }
            // Refresh picks categories again.
            shadowOf(home).clickMenuItem(R.id.menu_refresh);
        }
        // The category was not picked within 20 loads.
        throw new AssertionError(name + " not shown");
    }

    private RecyclerView sections() {
        return home.findViewById(R.id.fragment_pm_home_recyclerview);
    }

    private void awaitSections(int count) {
        // Waits for the exact count, not a minimum.
        await(() -> sections().getAdapter() != null && sections().getAdapter().getItemCount() == count);
    }

    /** The home's row at that position, scrolled into view. */
    private View row(int position) {
        RecyclerView sections = sections();
        // Scrolls, runs the posted work, then measures and lays out at the current size; the
        // layout pass creates the holder the last line reads.
        sections.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        sections.measure(View.MeasureSpec.makeMeasureSpec(sections.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(sections.getHeight(), View.MeasureSpec.EXACTLY));
        sections.layout(sections.getLeft(), sections.getTop(), sections.getRight(), sections.getBottom());
        return sections.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Searches for the title and opens its store page from the results, once it shows its latest issue. */
    private void openStorePage(String query, String latestSynopsis) {
        GridView grid = search(query);
        await(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(content() instanceof StoreHomeFragment);
        await(() -> texts(content().getView()).contains(latestSynopsis));
    }

    /** Types the query into the action bar's search field and submits it; the results' grid. */
    private GridView search(String query) {
        MenuBuilder menu = new MenuBuilder(home);
        // Builds the options menu the current fragment would show, without an action bar.
        content().onCreateOptionsMenu(menu, home.getMenuInflater());
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search))).setQuery(query, true);
        // Submitting must replace the content with the results list.
        assertTrue(content() instanceof TitleListFragment);
        return content().getView().findViewById(R.id.pm_titles_list_gridview);
    }
}
