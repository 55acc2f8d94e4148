/*
 * Shows a grid of store items (issues, magazine titles or recommended titles) and chooses where
 * they come from by the type argument. Factory methods pack the type, lists, category id, title
 * and menu flag into the arguments Bundle. onCreateView binds views, sets the action bar title,
 * installs the endless scroll listener and calls loadTitles. loadTitles either shows a list passed
 * in the arguments or asks IssueApi for one through Volley listeners. Top-seller and new-issue
 * pages are added to one shared issues list capped at 500, and loadingMore plus the grid's bottom
 * padding track an outstanding page. Clicks map the position back into the list for the current
 * type.
 */
package pm.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import analytics.AnalyticsTracker;
import billing2.PriceFormatter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreSubCategory;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

import api.IssueApi;
import pm.adapters.EndlessScrollListener2;
import pm.adapters.IssueCardAdapter;
import pm.utils.GridUtils;
import pm.cache.IssueCache;

import java.util.ArrayList;

import views.ListErrorView;

/**
 * Each type constant drives both loadTitles and the click listener. Each type reads positions from
 * exactly one of issues, magazines or recommendedTitles, so a grid's adapter and its click routing
 * must use the same list.
 */
public class TitleListFragment extends PmBaseFragment
{
    public static final int TYPE_SUBCATEGORY = 0;
    public static final int TYPE_TOP_SELLERS = 1;
    public static final int TYPE_NEW_ISSUES = 2;
    public static final int TYPE_SEARCH = 3;
    /**
     * TYPE_TITLES has no case of its own in loadTitles or the click listener, so it takes the
     * default path: magazines from the arguments, shown without ranking.
     */
    public static final int TYPE_TITLES = 4;
    public static final int TYPE_FEATURED_ISSUES = 5;
    public static final int TYPE_FEATURED_TITLES = 6;
    public static final int TYPE_RECOMMENDED = 7;
    public static final int TYPE_FEATURED_RANKED = 8;

    /**
     * ARG_MAGAZINES holds a Magazine list from newTitlesInstance and a RecommendedTitle list from
     * newRecommendedInstance. The search query is read under the literal key "query", which has no
     * constant here.
     */
    public static final String ARG_TYPE = "type";
    public static final String ARG_CATEGORY_ID = "categoryid";
    public static final String ARG_ISSUES = "issues";
    public static final String ARG_MAGAZINES = "magazines";
    public static final String ARG_ACTIVITY_TITLE = "activitytitle";
    private GridView gridView;
    private View emptyView;
    private ListErrorView errorView;
    private IssueApi titleRepository;
    private IssueCardAdapter<Issue> issuesAdapter;

    /**
     * Bottom padding read from the layout in bindViews; resetLoadingState restores it after a page
     * load.
     */
    private int basePaddingBottom;
    /**
     * Base padding plus the endless-loading dimension, applied while a page is loading so the
     * progress bar has room below the last row.
     */
    private int loadingPaddingBottom;

    /**
     * Read from the arguments in onCreateView; the scroll and click listeners read it later.
     */
    private int listType;

    private ArrayList<Magazine> magazines;
    /**
     * For paged types this accumulates every page returned so far. For TYPE_FEATURED_ISSUES it is
     * the list passed in the arguments.
     */
    private ArrayList<Issue> issues;
    private ProgressBar progressBar;
    /**
     * True from showLoadingFooter until resetLoadingState runs; onScroll uses it to show or hide
     * the progress bar.
     */
    private boolean loadingMore;
    /**
     * Set only for top sellers and new issues; onLoadMore reuses it to request later pages of the
     * same category.
     */
    private int categoryId;
    private static final String ARG_SHOW_OPTIONS = "showoptions";
    private ArrayList<RecommendedTitle> recommendedTitles;
    /**
     * Kept so onCreateOptionsMenu can put the query back into the search box.
     */
    private String searchQuery;

    public static Fragment newInstance(int type, ArrayList<Issue> issues, String title, boolean showOptions)
    {
        TitleListFragment fragment = new TitleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putParcelableArrayList(ARG_ISSUES, issues);
        args.putString(ARG_ACTIVITY_TITLE, title);
        args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newTitlesInstance(int type, ArrayList<Magazine> magazines, String title)
    {
        TitleListFragment fragment = new TitleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putParcelableArrayList(ARG_MAGAZINES, magazines);
        args.putString(ARG_ACTIVITY_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The recommended list goes under ARG_MAGAZINES, and loadTitles reads it back from that key
     * for TYPE_RECOMMENDED.
     */
    public static Fragment newRecommendedInstance(int type, ArrayList<RecommendedTitle> magazines, String title)
    {
        TitleListFragment fragment = new TitleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putParcelableArrayList(ARG_MAGAZINES, magazines);
        args.putString(ARG_ACTIVITY_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The subcategory's Id and Name become the category id and the action bar title.
     */
    public static TitleListFragment newInstance(int type, StoreSubCategory subCategory, boolean showOptions)
    {
        TitleListFragment fragment = new TitleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_CATEGORY_ID, subCategory.Id);
        args.putString(ARG_ACTIVITY_TITLE, subCategory.Name);
        args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
        fragment.setArguments(args);
        return fragment;
    }

    public static TitleListFragment newInstance(int type, int categoryId, boolean showOptions)
    {
        TitleListFragment fragment = new TitleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putInt(ARG_CATEGORY_ID, categoryId);
        args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No title is stored, so the action bar title only changes for TYPE_SEARCH. The boolean is
     * added after setArguments, but it is the same Bundle object, so the fragment still sees it.
     */
    public static TitleListFragment newInstance(int type, ArrayList<Issue> issues, boolean showOptions)
    {
        TitleListFragment fragment = new TitleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putParcelableArrayList(ARG_ISSUES, issues);
        fragment.setArguments(args);
        args.putBoolean(ARG_SHOW_OPTIONS, showOptions);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = getActivity();
        // The default is true, so newTitlesInstance and newRecommendedInstance, which store no
        // flag, always get an options menu.
        if(getArguments().getBoolean(ARG_SHOW_OPTIONS, true))
            setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_pm_titlelist, container, false);
        bindViews(v);
        // titleRepository must be set before loadTitles, because every remote load goes through
        // it.
        titleRepository = IssueApi.getInstance(context);
        listType = getArguments().getInt(ARG_TYPE);

        String title = getArguments().getString(ARG_ACTIVITY_TITLE);

        // A search always shows the search string as its title, replacing any title passed in.
        if (getArguments().getInt(ARG_TYPE, -1) == TYPE_SEARCH)
        {
            title = getString(R.string.search);
        }

        // An empty or missing title leaves the activity's current title. The cast requires the
        // host activity to be a BaseActivity.
        if (title != null && title.length()>0)
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle(title);

        // Both calls use gridView, so they must come after bindViews.
        setupEndlessScroll();
        loadTitles();

        return v;
    }

    /**
     * Attaches a listener that asks for the next page near the end of the grid and shows or hides
     * the progress bar at the bottom.
     */
    private void setupEndlessScroll()
    {
        gridView.setOnScrollListener(new EndlessScrollListener2()
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
                // Only top sellers and new issues are paged. Every other type receives its whole
                // list at once, so scrolling loads nothing more.
                if(listType == TYPE_NEW_ISSUES || listType == TYPE_TOP_SELLERS)
                {
                    // This matches the 500-issue trim in appendIssues: once the grid holds 500
                    // items, no further pages are requested.
                    if (totalItemsCount < 500)
                    {
                        switch (listType)
                        {
                            case TYPE_TOP_SELLERS:
                                loadTopSellers(categoryId, page);
                                break;
                            case TYPE_NEW_ISSUES:
                                loadNewIssues(categoryId, page);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                // This is true when the last visible cell is the last item; for example, first 10
                // plus 6 visible equals a total of 16. Only then does the progress bar follow
                // loadingMore.
                if(firstVisibleItem + visibleItemCount >= totalItemCount)
                {
                    if(loadingMore)
                        showProgress();
                    else
                        hideProgress();
                }
            }
        });
    }

    private void bindViews(View v)
    {
        gridView = (GridView) v.findViewById(R.id.pm_titles_list_gridview);
        emptyView = v.findViewById(R.id.empty);
        // While the adapter has no items, the grid hides itself and shows emptyView instead;
        // showError hides emptyView again.
        gridView.setEmptyView(emptyView);

        errorView = (ListErrorView) v.findViewById(R.id.pmTitleListErrorView);

        gridView.setOnItemClickListener(itemClickListener);

        // Captured before any footer padding is applied, so resetLoadingState can go back to the
        // layout's own value.
        basePaddingBottom = gridView.getPaddingBottom();
        loadingPaddingBottom = basePaddingBottom + getResources().getDimensionPixelSize(R.dimen.gridview_endless_loading_height);

        progressBar = (ProgressBar) v.findViewById(R.id.pm_titles_list_endless_progressbar);
    }

    private void loadTitles()
    {
        switch (listType)
        {
            case TYPE_SUBCATEGORY:
                int subCatId = getArguments().getInt(ARG_CATEGORY_ID);
                loadSubCategory(subCatId);
                AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Subcategory");
                break;
            case TYPE_TOP_SELLERS:
                categoryId = getArguments().getInt(ARG_CATEGORY_ID);
                // If the view is recreated while the fragment keeps its fields, issues still holds
                // earlier pages. Clearing it makes page 0 start a fresh list and lets
                // showLoadingFooter skip the footer.
                if(issues != null)
                {
                    issues.clear();
                }
                loadTopSellers(categoryId, 0);
                AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Top Sellers");
                break;
            case TYPE_NEW_ISSUES:
                categoryId = getArguments().getInt(ARG_CATEGORY_ID);
                if(issues != null)
                {
                    issues.clear();
                }
                loadNewIssues(categoryId, 0);
                AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - New Issues");
                break;
            case TYPE_SEARCH:
                // The query is stored in a field so that it also survives into the options menu
                // setup.
                searchQuery = getArguments().getString("query");
                submitSearch(searchQuery);
                AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Search");
                break;
            case TYPE_FEATURED_ISSUES:
                issues = getArguments().getParcelableArrayList(ARG_ISSUES);
                showIssues(false);
                AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Featured Issues");
                break;
            case TYPE_FEATURED_TITLES:
                magazines = getArguments().getParcelableArrayList("magazines");
                showTitles(false);
                AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Featured Titles");
                break;
            case TYPE_RECOMMENDED:
                recommendedTitles = getArguments().getParcelableArrayList(ARG_MAGAZINES);
                showRecommended();
                AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Recommended Titles");
                break;
            // Uses the same list key and screen name as featured titles; only showRanking true
            // differs, and that also skips the magazine cache update.
            case TYPE_FEATURED_RANKED:
                    magazines = getArguments().getParcelableArrayList("magazines");
                    showTitles(true);
                    AnalyticsTracker.getInstance(context).trackScreen("Store Titles List - Featured Titles");
                    break;
            default:
                magazines = getArguments().getParcelableArrayList("magazines");
                showTitles(false);
                break;
        }
    }

    /**
     * Sends the search and shows the results as title cards. The timing metric is sent only when
     * results come back; an empty or null answer shows a no-results message built from the string
     * resource, the query and a closing quote.
     */
    private void submitSearch(final String searchQuery)
    {
        final long startTime = System.currentTimeMillis();
        titleRepository.searchTitles(context, searchQuery, new Response.Listener<GetMagazines>()
        {
            @Override
            public void onResponse(final GetMagazines response)
            {
                if(response == null || response.value == null || response.value.size() <= 0)
                {
                    try
                    {
                        // getString throws IllegalStateException once the fragment is detached,
                        // which can happen before a late response arrives; the catch keeps the
                        // callback from crashing.
                        showError(getString(R.string.pm_search_no_results) + searchQuery + "'", R.drawable.error_search);
                    }
                    catch (IllegalStateException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    long duration = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).sendTiming(duration, "SearchTitles", searchQuery);

                    magazines = response.value;
                    showTitles(false);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                try
                {
                    showError(getString(R.string.pm_search_error), R.drawable.error_search);
                }
                catch (IllegalStateException ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces the empty view with the error view, showing the given message and drawable. isAdded
     * skips the update when the fragment is no longer attached.
     */
    private void showError(String text, int image)
    {
        try
        {
            if(isAdded())
            {
                emptyView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                errorView.setErrorMessage(text);
                errorView.setErrorImage(image);
            }
        }
        catch (IllegalStateException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the titles of one subcategory and shows them as unranked title cards, sending a
     * timing metric on success.
     */
    private void loadSubCategory(final int subCatId)
    {
        final long startTime = System.currentTimeMillis();
        titleRepository.getTitlesForSubCategory(context, subCatId, new Response.Listener<GetMagazines>()
        {
            @Override
            public void onResponse(final GetMagazines response)
            {
                if(response == null || response.value == null || response.value.size() <= 0)
                {
                }
                else
                {
                    long duration = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).sendTiming(duration, "GetTitlesForSubCategory", String.valueOf(subCatId));

                    magazines = response.value;
                    showTitles(false);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        }, true);
    }

    /**
     * Requests one page of top-selling issues. The page number comes from the scroll listener,
     * starting at 0. A non-empty answer is cached and appended with ranking shown; an empty answer
     * or an error only clears the loading state, so a later scroll can try again.
     */
    private void loadTopSellers(final int categoryId, int page)
    {
        showLoadingFooter(page);

        // Request five rows' worth of items per page
        int amount = GridUtils.getColumnCount(context, gridView) * 5;

        final long startTime = System.currentTimeMillis();
        titleRepository.getTopCategoryIssues(context, categoryId, page, 11, amount, new Response.Listener<GetIssueMagazine>()
        {
            @Override
            public void onResponse(final GetIssueMagazine response)
            {
                if(response == null || response.value == null || response.value.size() <= 0)
                {
                    resetLoadingState();
                }
                else
                {
                    long duration = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).sendTiming(duration, "GetTopCategoryIssues", String.valueOf(categoryId));

                    IssueCache.updateIssues(context, response.value);
                    appendIssues(true, response.value);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                resetLoadingState();
            }
        }, false);
    }

    /**
     * Same flow as loadTopSellers, but it asks for the newest issues in the category and appends
     * them without ranking.
     */
    private void loadNewIssues(final int categoryId, int page)
    {
        showLoadingFooter(page);

        // Request five rows' worth of items per page
        int amount = GridUtils.getColumnCount(context, gridView) * 5;

        final long startTime = System.currentTimeMillis();
        titleRepository.getNewIssuesForCategory(context, categoryId, page, amount, new Response.Listener<GetIssueMagazine>()
        {
            @Override
            public void onResponse(final GetIssueMagazine response)
            {
                if(response == null || response.value == null || response.value.size() <= 0)
                {
                    resetLoadingState();
                }
                else
                {
                    long duration = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(context).sendTiming(duration, "GetNewIssuesForCategory", String.valueOf(categoryId));

                    IssueCache.updateIssues(context, response.value);
                    appendIssues(false, response.value);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                resetLoadingState();
            }
        }, false);
    }

    private void showLoadingFooter(int page)
    {
        // The footer is skipped for a first load into an empty grid, where the empty view covers
        // the loading state. loadingMore stays true until resetLoadingState runs when the page's
        // answer arrives.
        if(page > 0 || (issues != null && issues.size() > 0))
        {
            loadingMore = true;
            // Left, top and right padding are kept; only the bottom grows so the progress bar fits
            // under the last row.
            gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), loadingPaddingBottom);
        }
    }

    private void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on every outcome of a page request: an empty answer, an error, or success through
     * appendIssues. This clears the flag, hides the bar and restores the bottom padding.
     */
    private void resetLoadingState()
    {
        loadingMore = false;
        hideProgress();
        gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(), gridView.getPaddingRight(), basePaddingBottom);
    }

    /**
     * Opens the item at the clicked position. The position is taken as an index into the list the
     * adapter was built from.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
            switch (listType)
            {
                case TYPE_TOP_SELLERS:
                case TYPE_NEW_ISSUES:
                case TYPE_FEATURED_ISSUES:
                    // This assumes the adapter shows issues in the same order; appendIssues passes
                    // this same list to the adapter.
                    Issue issue = issues.get(position);
                    if(issue.isOwned())
                    {
                        // An owned issue opens straight in the reader, wrapped in a Magazine.
                        // Otherwise the issue's store page is shown.
                        activity.openMagazine(new Magazine(issue));
                    }
                    else
                    {
                        activity.showIssuePage(issue);
                    }
                    break;
                case TYPE_SUBCATEGORY:
                case TYPE_FEATURED_TITLES:
                case TYPE_SEARCH:
                    Magazine magazine = magazines.get(position);
                    activity.showMagazinePage(magazine, false);
                    break;
                case TYPE_RECOMMENDED:
                    RecommendedTitle recommendedTitle = recommendedTitles.get(position);
                    activity.showMagazinePage(recommendedTitle, false);
                    break;
                case TYPE_FEATURED_RANKED:
                    magazine = magazines.get(position);
                    // The true flag is passed only for the ranked featured list.
                    activity.showMagazinePage(magazine, true);
                    break;
                default:
                    magazine = magazines.get(position);
                    activity.showMagazinePage(magazine, false);
                    break;
            }
        }
    };

    /**
     * Builds a title-card adapter over magazines. Unranked lists are also written to IssueCache
     * first. The gridView check keeps a late network callback from using a missing grid.
     */
    private void showTitles(boolean showRanking)
    {
        if(!showRanking)
        {
            IssueCache.updateMagazines(magazines);
        }

        if (gridView != null)
        {
            gridView.setAdapter(new IssueCardAdapter(context, magazines, IssueCardAdapter.CardType.TITLE, showRanking));
        }
    }

    /**
     * The adapter reads from recommendedTitles, the same list the click listener indexes for
     * TYPE_RECOMMENDED.
     */
    private void showRecommended()
    {
        if (gridView != null)
        {
            gridView.setAdapter(new IssueCardAdapter(context, recommendedTitles, IssueCardAdapter.CardType.RECOMMENDED_TITLE, false));
        }
    }

    /**
     * Fills each issue's humanPrice from its in-app purchase string before the adapter is built,
     * so the cards show formatted prices.
     */
    private void showIssues(boolean showRanking)
    {
        for (Issue i : issues)
        {
            // Set the human price
            i.humanPrice = PriceFormatter.getHumanPrice(context, i.AndroidInAppPurchaseString);
        }

        if (gridView!=null)
        {
            gridView.setAdapter(new IssueCardAdapter<>(context, issues, IssueCardAdapter.CardType.ISSUES, showRanking));
        }
    }

    /**
     * The parameter shadows the field: issues is the new page and this.issues is the list built up
     * so far. The loading state is cleared first, because this is the success end of a page
     * request.
     */
    private void appendIssues(boolean showRanking, ArrayList<Issue> issues)
    {
        resetLoadingState();

        if(this.issues == null)
            this.issues = new ArrayList<>();

        this.issues.addAll(issues);

        // Keep at most 500 issues
        if(this.issues.size() > 500)
            this.issues.subList(500, this.issues.size()).clear();

        // Prices are recomputed for the whole list, not just the new page.
        for (Issue i : this.issues)
        {
            // Set the human price
            i.humanPrice = PriceFormatter.getHumanPrice(context, i.AndroidInAppPurchaseString);
        }

        if (gridView!=null)
        {
            // Only the first page, or a grid that lost its adapter, creates one. Later pages pass
            // the same list to setItems, so showRanking stays as the first page set it.
            if(issuesAdapter == null || gridView.getAdapter() == null)
            {
                issuesAdapter = new IssueCardAdapter<>(context, this.issues, IssueCardAdapter.CardType.ISSUES, showRanking);
                gridView.setAdapter(issuesAdapter);
            }
            else
            {
                issuesAdapter.setItems(this.issues);
            }
        }
    }

    /**
     * Inflates the fragment's menu and lets the base class set up search. For a search list, the
     * box is filled with the current query and shown expanded, and clearFocus leaves the field
     * unfocused.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pm_titlelist, menu);

        setupSearchMenu(menu);

        if(listType == TYPE_SEARCH && searchView != null)
        {
            searchView.setQuery(searchQuery, false);
            searchView.setIconifiedByDefault(false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }
    }
}
