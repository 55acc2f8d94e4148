/*
 * Builds a home screen of four sections, subscriptions, points, latest issues and recommended
 * titles, from four separate server requests. loadContent fills mainLayout with four empty
 * placeholder views held in viewList, indexed by the SECTION_ constants, and then starts all four
 * requests. Each reply builds its section view, and replaceSection swaps it into its placeholder's
 * slot through a Handler, spacing the swaps 750 ms apart. Each request keeps the viewList that was
 * current when it started and drops its reply once a refresh has replaced that list.
 */
package pm.ui.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetRecommendedTitles;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMPointsData;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import analytics.AnalyticsTracker;
import api.IssueApi;
import pm.cache.IssueCache;
import pm.listeners.HomeCallback;
import pm.ui.activities.ActivityPmHome;
import pm.views.FeaturedList;
import pm.views.PointsCard;
import pm.views.SubscriptionsView;
import ui.drawer.NavigationDrawerBase;

public class MyPocketmagsFragment extends PmBaseFragment {


    /**
     * footer is the loading view; it is shown by loadContent and hidden as soon as any section is
     * built.
     */
    private LinearLayout mainLayout, footer;
    private ArrayList<Issue> recentlyReadIssues;
    private ArrayList<RecommendedTitle> recommendedTitles;
    private ArrayList<Magazine> subscriptionTitles;
    private IssueApi api;
    private HomeCallback homeCallback;
    /**
     * The SECTION_ values are indexes into viewList, so they fix the on-screen order:
     * subscriptions, points, latest issues, recommended.
     */
    public static final int SECTION_LATEST_ISSUES = 2;
    public static final int SECTION_SUBSCRIPTIONS = 0;
    private static final int SECTION_RECOMMENDED = 3;
    private static final int SECTION_POINTS = 1;
    /**
     * Holds the four placeholders; a new list is made on each load, and its identity tells replies
     * from an earlier load apart.
     */
    private ArrayList<View> viewList;
    private Handler handler = new Handler();
    /**
     * Zero means no section has been scheduled yet in the current load.
     */
    private long nextSectionTime = 0;
    private ActivityPmHome home;


    public static MyPocketmagsFragment newInstance() {
        return new MyPocketmagsFragment();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not an ActivityPmHome.
        home = (ActivityPmHome) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        home.selectNavItem(NavigationDrawerBase.NavItem.MY_POCKETMAGS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This fragment is itself the HomeCallback handed to every FeaturedList section.
        homeCallback = this;
        View v = inflater.inflate(R.layout.pm_my_pocketmags_fragment, container, false);
        mainLayout = (LinearLayout) v.findViewById(R.id.pmMyPocketmagsFragmentRoot);
        footer = (LinearLayout) v.findViewById(R.id.empty);
        home.getSupportActionBar().setTitle(R.string.pm_drawer_my_pocketmags);

        setHasOptionsMenu(true);
        // Runs on every view creation, so returning to this fragment reloads all sections.
        loadContent();
        AnalyticsTracker.getInstance(getActivity()).trackScreen("My Pocketmags");
        return v;
    }


    /**
     * Initialize the screen
     */
    private void loadContent(){
        if (api == null) {
            api = IssueApi.getInstance(getActivity());
        }
        if(mainLayout.getChildCount() > 0)
            mainLayout.removeAllViews();

        // The sections still due from an earlier load are dropped, and the new ones start now.
        // Its answers still to come find a new viewList and are dropped too.
        handler.removeCallbacksAndMessages(null);
        nextSectionTime = 0;

        footer.setVisibility(View.VISIBLE);

        recentlyReadIssues = null;
        recommendedTitles = null;
        recentlyReadIssues = null;

        // Add placeholders
        viewList = new ArrayList<>();
        // One placeholder per SECTION_ index 0 to 3; replaceSection later finds each by identity.
        for(int i = 0; i < 4; i++)
        {
            View v = new View(getActivity());
            viewList.add(v);
            mainLayout.addView(v);
        }

        // All four requests start together; the order of their replies, not their positions,
        // decides the order in which sections are scheduled.
        loadPoints();
        loadAllUserTitles();
        loadLatestIssues();
        loadRecommendedTitles();
    }



    /*
    Load latest issues
     */
    private void loadLatestIssues() {
        // Start time for the request timing that is reported to analytics on success.
        final long startTime = System.currentTimeMillis();
        final ArrayList<View> sections = viewList;
        api.getLatestIssues(getActivity(), new Response.Listener<GetIssueMagazine>() {
            @Override
            public void onResponse(GetIssueMagazine response) {
                // A stale or empty reply leaves the placeholder, an empty view, in place.
                if (sections == viewList && response != null && response.value != null && response.value.size() > 0) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(getActivity()).trackTiming(elapsedTime, "GetLatestIssues");

                    recentlyReadIssues = response.value;
                    showIssues();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only printed; the section's placeholder stays.
                error.printStackTrace();
            }
        }, false);
    }



    /*
    Load Recommended Titles
    */
    private void loadRecommendedTitles() {
        final long startTime = System.currentTimeMillis();
        final ArrayList<View> sections = viewList;

        api.getRecommendedTitles(getActivity(), new Response.Listener<GetRecommendedTitles>() {
            @Override
            public void onResponse(GetRecommendedTitles response) {
                if (sections == viewList && response != null && response.value != null && response.value.size() > 0) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(getActivity()).trackTiming(elapsedTime, "GetUserRecommendedTitles");
                    recommendedTitles = response.value;

                    // Also stores the titles in the shared IssueCache, so they can be read outside
                    // this fragment.
                    IssueCache.setRecommendedTitles(recommendedTitles);

                    showRecommended();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }, false);
    }


    /*
    Load Subscriptions
     */
    private void loadAllUserTitles() {

        final long startTime = System.currentTimeMillis();
        final ArrayList<View> sections = viewList;

        api.getAllUserTitles(getActivity(), new Response.Listener<GetMagazines>() {
            @Override
            public void onResponse(GetMagazines response) {
                if (sections == viewList && response != null && response.value != null && response.value.size() > 0) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(getActivity()).trackTiming(elapsedTime, "GetAllUserTitles");

                    subscriptionTitles = response.value;
                    showSubscriptions();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }, false);
    }

    /*
    Load Points Card Details
     */
    private void loadPoints()
    {
        final long startTime = System.currentTimeMillis();
        final ArrayList<View> sections = viewList;
        api.getPoints(getActivity(), new Response.Listener<GetPMPointsData>() {
            @Override
            public void onResponse(GetPMPointsData response) {
                // There is no size check here, so an empty list still shows the card with a total
                // of 0.
                if (sections == viewList && response != null && response.value != null) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance(getActivity()).trackTiming(elapsedTime, "GetPocketmagsPoints");

                    int points = 0;
                    if (response.value.size() > 0) {

                        // Sums every entry's amount; for example, amounts 100 and 50 give a card
                        // showing 150.
                        for (PMPointsData point : response.value)
                            points += point.getAmount();
                    }
                    showPoints(points);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, false);
    }

    private void showIssues()
    {
        // Exceptions here, such as a null activity after the fragment detaches, are printed and
        // leave the placeholder in place.
        try {
            footer.setVisibility(View.GONE);
            final FeaturedList view = new FeaturedList(getActivity(), homeCallback);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // The screen width in pixels sets how many columns the list uses.
            display.getSize(size);
            int width = size.x;
            view.updateColumnCount(width);
            view.setIssues(recentlyReadIssues, false, SECTION_LATEST_ISSUES, false, false, false);
            view.setTitle(getString(R.string.pm_feature_my_latest_issues));

            replaceSection(view, SECTION_LATEST_ISSUES);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showRecommended()
    {
        try {
            footer.setVisibility(View.GONE);
            final FeaturedList view = new FeaturedList(getActivity(), homeCallback);
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            view.updateColumnCount(width);
            // The type constant from TitleListFragment is passed on to the recommended list.
            view.setRecommended(recommendedTitles, TitleListFragment.TYPE_RECOMMENDED);
            view.setTitle(getString(R.string.pm_feature_recommended_magazines));

            replaceSection(view, SECTION_RECOMMENDED);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showPoints(int pointsTotal)
    {
        try {
            footer.setVisibility(View.GONE);
            PointsCard pointsView = new PointsCard(getActivity(), getActivity());
            pointsView.setPoints(pointsTotal);
            replaceSection(pointsView, SECTION_POINTS);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showSubscriptions()
    {
        try {
            footer.setVisibility(View.GONE);
            // Passes this fragment to the subscriptions view.
            SubscriptionsView pmSubs = new SubscriptionsView(getActivity(), this);
            pmSubs.setMagazines(subscriptionTitles);

            replaceSection(pmSubs, SECTION_SUBSCRIPTIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void replaceSection(final View v, final int type)
    {
        // postAtTime takes an absolute uptime, so nextSectionTime holds a timestamp. The first
        // section is due now (T) and later ones at T+750, T+1500, and so on.
        if(nextSectionTime == 0)
            nextSectionTime = SystemClock.uptimeMillis();
        else
            nextSectionTime += 750;

        // Example: the first reply arrives at uptime 1000 and is due then, and the second is due
        // at 1750. A third reply arriving at 5000 gets 2500, which has already passed, so it runs
        // at once.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    // Looks up the placeholder in the current viewList when the runnable runs;
                    // runnables from an earlier load were removed by loadContent before the list
                    // was replaced.
                    int position = mainLayout.indexOfChild(viewList.get(type));

                    // Gives -1 if the placeholder is no longer in the layout, as after it has
                    // already been replaced once; nothing is changed then.
                    if (position > -1) {
                        mainLayout.removeViewAt(position);
                        mainLayout.addView(v, position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, nextSectionTime);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pm_my_pocketmags, menu);
        // setupSearchMenu is inherited from PmBaseFragment.
        setupSearchMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {

            case R.id.menu_refresh:
                // Refresh rebuilds every placeholder and reissues all four requests.
                loadContent();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
}
