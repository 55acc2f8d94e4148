/*
 * Builds the home screen as a vertical list of sections. Each section is a HomeViewItem fed from
 * its own IssueApi request: latest issues, recommended titles, top subscriptions, featured issues,
 * store categories (which start one more request per category) and promotions, plus a local login
 * card. The requests finish in any order, and each success callback passes its section to
 * addHomeItem. addHomeItem drops a section whose sortOrder is already present, counts the sections
 * added, and once five have arrived it sorts and shows the list. loadHomeContent clears all of
 * this state before starting a new round, so a refresh rebuilds every section.
 */
package pm.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPromotions;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetRecommendedTitles;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetStoreCategories;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PmPromotion;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.downloaders.callbacks.ThreadListener;
import com.dorvavo.magclonerreader.reader.helpers.ReaderHelper;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import analytics.AnalyticsTracker;
import api.IssueApi;
import store.IssueStore;
import pm.adapters.HomePageAdapter;
import pm.adapters.HomeViewItem;
import pm.cache.IssueCache;
import pm.views.FeaturedIssuesView;
import pm.views.RegisterCard;
import ui.drawer.NavigationDrawerBase;
import ui.popups.PopupLoginRegister;

public class PmHomeFragment extends PmBaseFragment implements ThreadListener {

    /**
     * Sort position of the latest-issues section; the login card uses 2, so this section comes
     * right after it.
     */
    public static final int LATEST_ISSUES_SORT_ORDER = 3;
    /**
     * Half of this value (5) is how many sections must be added before the list is first shown.
     */
    public static final int MAX_ITEMS = 10;
    /**
     * Page size passed with each category-issues request.
     */
    public static final int DEFAULT_PAGE_SIZE = 30;

    private static final int TYPE_FEATURED_ISSUES = 4;


    /**
     * Sort orders for the six randomly picked category sections, chosen through categoryTypeFor by
     * pick position.
     */
    private static final int TYPE_CATEGORY_ISSUES = 20;
    private static final int TYPE_TOP_SUBSCRIPTIONS = 40;
    private static final int TYPE_RECOMMENDED = 50;
    private static final int TYPE_STORE_CATEGORY_A = 60; // random category
    private static final int TYPE_STORE_CATEGORY_B = 80; // random category
    private static final int TYPE_STORE_CATEGORY_C = 90; // random category


    private static final String REFRESH_KEY = "refresh";
    private static final String HOME_ITEMS_KEY = "keyhomeviewitems";
    private static final String LOG_TAG = "PocketmagsHome";

    /**
     * Fetched again in loadHomeContent and used by every load method started from there.
     */
    private IssueApi serverRequests;
    /**
     * Shared, sorted list of sections that is handed to the adapter; it is changed only through
     * addHomeItem, the login card's dismiss callback and loadHomeContent.
     */
    private ArrayList<HomeViewItem> homeItems = new ArrayList<>();
    private HomePageAdapter homeAdapter;
    private View emptyView;
    private RecyclerView recyclerView;
    /**
     * Kept so onThreadChanged can find an issue by id when reading progress changes.
     */
    private ArrayList<Issue> latestIssues = new ArrayList<>();
    /**
     * Counts sections accepted in the current round; reset to zero by loadHomeContent.
     */
    private int loadedSectionCount;

    public static PmHomeFragment newInstance(boolean refresh) {
        PmHomeFragment f = new PmHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean(REFRESH_KEY, refresh);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this call the fragment's options menu (refresh and search) would not be shown.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_pm_home, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.fragment_pm_home_recyclerview);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);


        emptyView = root.findViewById(R.id.empty);


        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((BaseActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // After reading the refresh flag the arguments are cleared, so later resumes see false and
        // load without forcing.
        boolean refresh = getArguments().getBoolean(REFRESH_KEY, false);
        loadHomeContent(refresh);
        getArguments().clear();

        activity.selectNavItem(NavigationDrawerBase.NavItem.HOME);
    }

    public void refresh() {
        loadHomeContent(true);
    }


    /**
     * Empties the sections and detaches the adapter, and shows the empty view until enough
     * sections arrive. The six requests below run independently, so their sections can arrive in
     * any order and sorting puts them in place.
     */
    private void loadHomeContent(boolean forceRefresh) {
        loadedSectionCount = 0;

        serverRequests = IssueApi.getInstance(context);

        homeItems.clear();

        recyclerView.setAdapter(null);
        homeAdapter = null;
        emptyView.setVisibility(View.VISIBLE);

        // Each loader gets the same flag, so a forced refresh applies to every request in the
        // round.
        loadLatestIssues(forceRefresh);

        loadRecommendedTitles(forceRefresh);
        loadTopSubscriptions(forceRefresh);
        loadFeaturedIssues(forceRefresh);
        loadStoreCategories(forceRefresh);
        loadPromotions(forceRefresh);

        // Added at once, without a network call, so the card counts toward the five sections
        // needed to show the list.
        showLoginPrompt();
    }

    private void loadLatestIssues(boolean forceRefresh) {
        serverRequests.getLatestIssues(getActivity(), new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine response) {

                // isAdded guards every callback, so a response that arrives after the fragment is
                // detached adds nothing and does not call getString.
                if (isAdded() && response != null && response.value != null && response.value.size() > 0) {

                    // Keep reference for progress checking
                    latestIssues = response.value;

                    // Add issues to memory cache
                    IssueCache.cacheIssues(context, latestIssues);

                    // check for currently reading issue and add if necessary
                    Issue lastOpenedIssue = ReaderHelper.getCurrentIssue(context);
                    // The issue last opened in the reader is put first in the list unless it is
                    // hidden, and the changed list is stored in IssueCache again.
                    if (lastOpenedIssue != null && !IssueStore.isHidden(context, lastOpenedIssue)) {
                        latestIssues.add(0, lastOpenedIssue);
                        IssueCache.store(latestIssues);
                    }

                    HomeViewItem item = new HomeViewItem();
                    item.issues = latestIssues;
                    // Sort order 3 puts this row just after the login card (2) and before
                    // recommended titles (4).
                    item.sortOrder = LATEST_ISSUES_SORT_ORDER;
                    item.showHeader = false;
                    item.showDate = true;
                    item.showFree = false;
                    item.showOwned = false;
                    item.title = getString(R.string.pm_feature_my_latest_issues);
                    item.type = HomeViewItem.TYPE_FEATURED_ISSUES;
                    addHomeItem(item);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }, forceRefresh);
    }

    private void loadRecommendedTitles(boolean forceRefresh) {
        serverRequests.getRecommendedTitles(getActivity(), new Response.Listener<GetRecommendedTitles>() {
            @Override
            public void onResponse(GetRecommendedTitles response) {
                if (isAdded() && response != null && response.value != null && response.value.size() > 0) {
                    HomeViewItem item = new HomeViewItem();
                    item.recommendedTitles = response.value;
                    // Sort order 4 places recommended titles between latest issues (3) and
                    // featured issues (5).
                    item.sortOrder = 4;
                    item.showHeader = false;
                    item.title = getString(R.string.pm_feature_recommended_magazines);
                    item.type = HomeViewItem.TYPE_RECOMMENDED;
                    addHomeItem(item);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }, forceRefresh);
    }

    private void loadTopSubscriptions(boolean forceRefresh) {
        // Captured before the request so the response can report the request's duration to
        // AnalyticsTracker.
        final long startTime = System.currentTimeMillis();

        serverRequests.getTopSubscriptions(context, new Response.Listener<GetMagazines>() {
            @Override
            public void onResponse(GetMagazines response) {

                if (isAdded() && response != null && response.value != null && response.value.size() > 0) {

                    final long elapsedTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).trackTiming(elapsedTime, "GetTopSubscriptions");

                    HomeViewItem item = new HomeViewItem();
                    item.magazines = response.value;
                    // Sort order 8 puts top subscriptions after featured issues (5) and before the
                    // featured single issue (10).
                    item.sortOrder = 8;
                    item.showHeader = true;
                    item.showFree = false;
                    item.showOwned = true;
                    item.title = getString(R.string.pm_feature_top_subs_title);
                    item.subtitle = getString(R.string.pm_feature_top_subs_subtitle);
                    item.type = HomeViewItem.TYPE_MAGAZINES;
                    addHomeItem(item);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, forceRefresh);
    }

    private void loadFeaturedIssues(boolean forceRefresh) {
        final long startTime = System.currentTimeMillis();

        serverRequests.getFeaturedIssues(context, new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine response) {

                if (isAdded() && response != null && response.value != null && response.value.size() > 0) {

                    final long elapsedTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).trackTiming(elapsedTime, "GetFeaturedIssues");


                    // This one shuffled list feeds both the issues row and the choice of the
                    // single featured issue below.
                    ArrayList<Issue> tempIssues = response.value;

                    // Store issues in memory cache
                    IssueCache.cacheIssues(context, tempIssues);

                    // The list is cached first and then shuffled, so the row order differs on each
                    // load.
                    Collections.shuffle(tempIssues);

                    // Pre-load covers
                    IssueCache.prepareCovers(tempIssues);

                    // create the View
                    HomeViewItem item = new HomeViewItem();
                    item.issues = tempIssues;
                    item.sortOrder = 5;
                    item.showHeader = false;
                    item.showDate = true;
                    item.showFree = false;
                    item.showOwned = true;
                    item.title = getString(R.string.pm_feature_issues);
                    item.type = HomeViewItem.TYPE_ISSUES;
                    addHomeItem(item);


                    // Keep last issue for "featured magazine"
                    Issue singleIssue = null;
                    // Scans from the end and takes the first issue whose CountryCode matches the
                    // device country, ignoring case. For example, with shuffled codes GB, US, GB
                    // and a US device, index 2 fails and index 1 is chosen.
                    for (int i = tempIssues.size() - 1; i > -1; i--) {
                        if (tempIssues.get(i).CountryCode.equalsIgnoreCase(Locale.getDefault().getCountry())) {
                            singleIssue = tempIssues.get(i);
                            break;
                        }
                    }
                    // When no country matches, the last issue is used; the size check above
                    // ensures the list has one.
                    if (singleIssue == null) {
                        // Fall back to the last issue
                        singleIssue = tempIssues.get(tempIssues.size() - 1);
                    }

                    // Show single Issue
                    item = new HomeViewItem();
                    item.singleIssue = singleIssue;
                    // Sort order 10 puts the single issue after top subscriptions (8) and before
                    // the first promotion (11).
                    item.sortOrder = 10;
                    item.title = getString(R.string.pm_feature_magazine);
                    item.type = HomeViewItem.TYPE_SINGLE_ISSUE;
                    addHomeItem(item);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, forceRefresh);
    }

    private void loadStoreCategories(boolean forceRefresh) {
        final long startTime = System.currentTimeMillis();

        serverRequests.getStoreCategories(context, new Response.Listener<GetStoreCategories>() {
            @Override
            public void onResponse(GetStoreCategories response) {
                // Reports timing and starts the category requests only when the category list
                // exists; an empty list starts none.
                if (isAdded() && response != null && response.value != null && response.value.Categories != null) {

                    final long elapsedTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).trackTiming(elapsedTime, "GetStoreCategories");

                    Random rand = new Random();

                    ArrayList<StoreCategory> tempCategories = response.value.Categories;

                    // Leave out the category with id 1036
                    int removeAtIndex = -1;
                    // The loop keeps the index of the last category with id 1036, so only that one
                    // is removed.
                    for (StoreCategory category : tempCategories) {
                        if (category.Id == 1036) {
                            removeAtIndex = tempCategories.indexOf(category);
                        }
                    }
                    if (removeAtIndex > -1) {
                        tempCategories.remove(removeAtIndex);
                    }


                    // Each pick is removed after use. Positions 0 to 5 therefore get six different
                    // categories, and six different sortOrders from categoryTypeFor; with fewer
                    // categories, the picks stop when none is left.
                    for (int i = 0; i < 6 && tempCategories.size() > 0; i++) { // pick 6 random categories

                        // A uniform random pick from the categories that are left; its loop index
                        // later sets the section's sort order.
                        StoreCategory category = tempCategories.get(rand.nextInt(tempCategories.size()));

                        // Fetch issues for category and display on home page
                        loadCategoryIssues(category, i, forceRefresh);

                        // remove so can't be fetched again
                        tempCategories.remove(category);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, forceRefresh);
    }

    /**
     * The position is the pick index 0 to 5 from loadStoreCategories and sets both the sort order
     * and the layout of the section.
     */
    private void loadCategoryIssues(final StoreCategory category, final int position, boolean forceRefresh) {

        final long startTime = System.currentTimeMillis();

        // Requests issues for the category id with the arguments 0 and 11, and at most
        // DEFAULT_PAGE_SIZE results.
        serverRequests.getCategoryIssues(
                context, category.Id, 0, 11, DEFAULT_PAGE_SIZE,
                new Response.Listener<GetIssueMagazine>() {
                    @Override
                    public void onResponse(GetIssueMagazine response) {
                        if (isAdded()) {
                            // Worked out inside the callback from the captured pick index, so the
                            // order in which responses arrive does not change where each category
                            // sits.
                            int viewType = categoryTypeFor(position);

                            if (response != null && response.value != null && response.value.size() > 0) {

                                final long elapsedTime = System.currentTimeMillis() - startTime;
                                AnalyticsTracker.getInstance(context).trackTiming(elapsedTime, "GetTopCategoryIssues");

                                ArrayList<Issue> issues = response.value;
                                // pre-cache covers
                                IssueCache.prepareCovers(issues);

                                // cache issues and thumbnails
                                IssueCache.cacheIssues(context, issues);
                                IssueCache.cacheThumbnails(issues);


                                // Picks 1 and 4 (sort orders 40 and 80) become banner sections
                                // with a fixed title; the other picks are issue rows titled with
                                // the category name.
                                if (viewType == TYPE_TOP_SUBSCRIPTIONS || viewType == TYPE_STORE_CATEGORY_B) {

                                    HomeViewItem item = new HomeViewItem();
                                    item.issues = issues;
                                    item.sortOrder = viewType;
                                    item.storeCategory = category;
                                    item.showDate = true;
                                    item.showOwned = true;
                                    item.title = getString(R.string.pm_feature_magazine);
                                    item.type = HomeViewItem.TYPE_BANNER;
                                    addHomeItem(item);

                                } else {
                                    HomeViewItem item = new HomeViewItem();
                                    item.issues = issues;
                                    item.sortOrder = viewType;
                                    item.storeCategory = category;
                                    item.showDate = true;
                                    item.showOwned = true;
                                    item.title = category.Name;
                                    item.type = HomeViewItem.TYPE_ISSUES;
                                    addHomeItem(item);
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, forceRefresh);
    }

    /**
     * Maps pick positions 0 to 5 to the category sort-order constants in ascending order, so the
     * categories come after the single issue (10) and spread among the promotions.
     */
    private int categoryTypeFor(int position) {
        int viewType;
        switch (position) {
            case 0:
                viewType = TYPE_CATEGORY_ISSUES;
                break;
            case 1:
                viewType = TYPE_TOP_SUBSCRIPTIONS;
                break;
            case 2:
                viewType = TYPE_RECOMMENDED;
                break;
            case 3:
                viewType = TYPE_STORE_CATEGORY_A;
                break;
            case 4:
                viewType = TYPE_STORE_CATEGORY_B;
                break;
            case 5:
                viewType = TYPE_STORE_CATEGORY_C;
                break;
            // Positions above 5 get -1; loadStoreCategories never makes more than six picks.
            default:
                viewType = -1;

        }
        return viewType;
    }

    private void loadPromotions(boolean forceRefresh) {
        final long startTime = System.currentTimeMillis();

        serverRequests.getPromotions(context, new Response.Listener<GetPromotions>() {
            @Override
            public void onResponse(GetPromotions response) {
                if (isAdded() && response != null && response.value != null) {

                    final long elapsedTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).trackTiming(elapsedTime, "GetPmPromotions");

                    // Promotions take sort orders from 11 upward, in the order they appear in the
                    // response.
                    int itemSortOrder = 11;

                    for (PmPromotion promo : response.value.Promotions) {
                        HomeViewItem item = new HomeViewItem();

                        // A promotion with exactly one issue or title becomes a single-item
                        // section. Larger lists are shuffled and shown as a row. An empty or null
                        // list skips the promotion.
                        if (promo.IsIssues) {
                            if (promo.Issues != null && promo.Issues.size() > 0) {
                                if (promo.Issues.size() == 1) {
                                    item.type = HomeViewItem.TYPE_SINGLE_ISSUE;
                                    item.singleIssue = promo.Issues.get(0);
                                } else { // bulk issues
                                    item.issues = promo.Issues;
                                    Collections.shuffle(item.issues);
                                    item.type = HomeViewItem.TYPE_ISSUES;
                                }
                            } else {
                                // The skip happens before the increment, so skipped promotions use
                                // up no sort order. For example, promotions with empty, three and
                                // one items get 11 and 12.
                                continue;
                            }
                        } else {
                            if (promo.Titles != null && promo.Titles.size() > 0) {
                                if (promo.Titles.size() == 1) {
                                    item.type = HomeViewItem.TYPE_SINGLE_MAGAZINE;
                                    item.singleMagazine = promo.Titles.get(0);
                                } else { // bulk titles
                                    item.magazines = promo.Titles;
                                    Collections.shuffle(item.magazines);
                                    item.type = HomeViewItem.TYPE_MAGAZINES;
                                }
                            } else {
                                continue;
                            }
                        }

                        // appears in order of promotions list
                        item.sortOrder = itemSortOrder;
                        // Sort orders keep rising, so after nine promotions (11 to 19) the next
                        // one gets 20. That equals pick 0's category order, and addHomeItem drops
                        // whichever of the two arrives second.
                        itemSortOrder++;

                        item.showHeader = false;
                        item.showDate = true;
                        item.showFree = false;
                        item.showOwned = true;
                        item.title = promo.Heading;
                        item.subtitle = promo.SubHeading;

                        addHomeItem(item);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, forceRefresh);
    }

    /**
     * Adds the registration card only when the device details report support, the signup has not
     * been dismissed, and the remind-me period has ended.
     */
    public void showLoginPrompt() {
        DeviceDetails.DetailsInfo dInfo = DeviceDetails.getDetails(context);

        if (dInfo.isSupported(context) && !AppPrefs.isPmSignupDismissed(context)) {
            if (AppPrefs.isRemindMeExpired(context)) {
                final HomeViewItem item = new HomeViewItem();
                // Sort order 2 is the lowest used here, so the card heads the list.
                item.sortOrder = 2;
                item.type = HomeViewItem.TYPE_CAROUSEL;
                item.carouselData = new RegisterCard.RegisterCallback() {
                    @Override
                    public void onRegisterClicked() {
                        PopupLoginRegister.show(getActivity());
                    }

                    @Override
                    public void onDismissed() {
                        // Dismissing removes the card from the shared list and redraws at once,
                        // without waiting for the section count.
                        homeItems.remove(item);
                        updateAdapter();
                    }
                };
                addHomeItem(item);
            }
        }
    }

    /**
     * Rejects a section whose sortOrder is already present, so each sort position holds at most
     * one section per round. When a second one has the same number, it is silently dropped and not
     * counted.
     */
    private synchronized void addHomeItem(HomeViewItem homeItem) {

        for (HomeViewItem item : homeItems) {
            if (item.sortOrder == homeItem.sortOrder) {
                return;
            }
        }

        homeItems.add(homeItem);

        // Only accepted sections are counted; a dropped duplicate does not bring the first display
        // closer.
        loadedSectionCount++;

        // No section is shown until five have been accepted (MAX_ITEMS / 2 = 5). After that, each
        // new section redraws the list. If a round produces fewer than five, the empty view stays.
        if (loadedSectionCount >= MAX_ITEMS / 2) {
            updateAdapter();
        }
    }

    /**
     * Sorts the shared list with HomeViewItem's natural ordering, then either builds the adapter
     * or hands it the list. Synchronized like addHomeItem, so the sort and the adapter update run
     * under the same lock as the additions.
     */
    private synchronized void updateAdapter() {
        emptyView.setVisibility(View.GONE);

        // Sort sections into display order
        Collections.sort(homeItems);

        // loadHomeContent sets homeAdapter to null, so the first update of each round builds a new
        // adapter and later updates reuse it.
        if (homeAdapter == null) {
            homeAdapter = new HomePageAdapter(context, homeItems, this);
        } else {
            homeAdapter.setItems(homeItems);
        }

        // The adapter is attached only once per round, because loadHomeContent detached the
        // previous one.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(homeAdapter);
        }

    }

    // --------------------------------------------------------------------------------------------------------------------
    // - OPTIONS MENU
    // --------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.pm_home, menu);

        setupSearchMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reloads every section with a forced refresh.
        if (item.getItemId() == R.id.menu_refresh) {
            refresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // --------------------------------------------------------------------------------------------------------------------
    // - THREAD LISTENER
    // --------------------------------------------------------------------------------------------------------------------

    @Override
    public void onThreadChanged(int issueId) {
        // Looks up the changed issue in latestIssues; with duplicate ids the last match wins, and
        // nothing happens if the id is not there.
        Issue out = null;
        for (Issue i : latestIssues) {
            if (i.Id == issueId) {
                out = i;
            }
        }

        // Only acts once the adapter exists, so no progress is updated before the first display.
        if (out != null && homeAdapter != null) {

            // Only the first child of the layout manager is checked, and its progress is updated
            // only if it is a FeaturedIssuesView.
            View view = recyclerView.getLayoutManager().getChildAt(0);

            if (view != null) {
                if (view instanceof FeaturedIssuesView) {
                    FeaturedIssuesView v = (FeaturedIssuesView) view;
                    v.updateIssueProgress(issueId);
                }
            }
        }
    }
}
