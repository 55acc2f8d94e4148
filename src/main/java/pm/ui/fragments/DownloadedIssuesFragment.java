/*
 * Lists the issues that are fully downloaded on this device. loadIssues first scans the cache
 * directory for saved issue.bin files at 99 percent or more downloaded. If that finds nothing, it
 * asks the server for every user title, fetches each title's issues and filters them on background
 * tasks. Every match is appended to the inherited issues list through addDownloadedIssues and
 * redrawn by refreshList. checkedCount rising to magazineCount decides when the empty state is
 * shown, and the list is saved and restored through the instance state so a restored list is only
 * redrawn.
 */
package pm.ui.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.dorvavo.magclonerreader.storage.recent.RecentIssueStore;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import java.io.File;
import java.util.ArrayList;

import analytics.AnalyticsTracker;
import api.IssueApi;
import pm.ui.activities.ActivityPmHome;
import ui.adapters.IssueListAdapter;
import ui.drawer.NavigationDrawerBase;
import ui.store.BaseLibraryIssuesFragment;

public class DownloadedIssuesFragment extends BaseLibraryIssuesFragment {

    protected static final String TAG = "PmDownloadIssueFragment";
    private static final String SAVED_ISSUES_KEY = "downloadedissues";
    /**
     * Number of titles in the server reply; onMagazineChecked compares checkedCount against it.
     */
    private int magazineCount;
    /**
     * Counts titles whose check has ended, whether by a failed fetch, a reply without issues or a
     * finished filter task, so it rises by exactly one per title.
     */
    private int checkedCount = 0;
    private ActivityPmHome homeActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not an ActivityPmHome.
        homeActivity = (ActivityPmHome) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        homeActivity.selectNavItem(NavigationDrawerBase.NavItem.ON_DEVICE);
        magazine = null;
    }

    public static DownloadedIssuesFragment newInstance() {
        return new DownloadedIssuesFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        storeVisible = false;
        context = getActivity();
        AnalyticsTracker.getInstance(context).trackScreen("Downloaded Issues");
        if(savedInstanceState!=null) {
            // The restored list may be null if the key is absent; loadIssues treats null like an
            // empty list.
            issues = savedInstanceState.getParcelableArrayList(SAVED_ISSUES_KEY);
        }
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.pm_drawer_on_device);
        ((BaseActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DrawerLayout drawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // locking Drawer's user interaction.
        }
    }

    @Override
    protected void loadIssues() {
        // A null or empty list triggers a full search; a list that already has entries, such as
        // one restored from saved state, is only redrawn.
        if(issues == null || issues.size() == 0)
        {
            issues = new ArrayList<>();
            // scanDownloadedIssues returns false when the cache directory is null or holds no
            // fully downloaded issue, and only then is the slower server search started.
            if(!scanDownloadedIssues())
                queueAllDownloads();
        }
        else
            refreshList();
    }


    /**
     *  Search for all downloads
     */
    private void queueAllDownloads() {
        loadingView.setVisibility(View.VISIBLE);
        IssueApi.getInstance(context).getAllUserTitles(context, new Response.Listener<GetMagazines>() {
            @Override
            public void onResponse(GetMagazines response) {
                if(response != null && response.value != null)
                {
                    // magazineCount is the number of completions onMagazineChecked waits for
                    // before showing the empty state.
                    magazineCount = response.value.size();
                    // With no titles there is nothing to count, so loading is ended at once
                    // instead of waiting on onMagazineChecked.
                    if(magazineCount==0)
                        finishLoading();
                    else {
                        TraceLog.info(TAG, "Magazines to check: " + magazineCount);
                        for (Magazine mag : response.value)
                            checkMagazineIssues(mag);
                    }

                }
                else
                    showEmptyState();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed title request goes straight to the empty state without counting any
                // titles.
                showEmptyState();
            }
        }, false);
    }

    /**
     * Load issues from the given magazine and check which are downloaded
     */
    private void checkMagazineIssues(final Magazine magazine) {
        final Response.Listener<GetIssues>  listener = new Response.Listener<GetIssues>() {
            @Override
            public void onResponse(GetIssues response) {
                // THREAD_POOL_EXECUTOR lets the filter tasks for several titles run in parallel
                // instead of queuing one after another on the default serial executor.
                if (response != null && response.getIssuesArray(magazine) != null)
                    new FilterIssuesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response.getIssuesArray(magazine));
                else {
                    // A reply without issues counts as checked, as a failed fetch does.
                    checkedCount++;
                    onMagazineChecked();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkedCount++;
                TraceLog.info(TAG,"Magazines checked: "+checkedCount);
                onMagazineChecked();
            }
        };
        HyperlinkFetcher.getInstance(context).fetchIssues(context, magazine, listener, errorListener, false);

    }

    /**
     * doInBackground checks download progress off the main thread; onPostExecute then runs on the
     * main thread, so the count and list updates in onFilterDone happen there.
     */
    @SuppressWarnings("unchecked")
    private class FilterIssuesTask extends AsyncTask<ArrayList<Issue>, Void, ArrayList<Issue>>
    {

        @Override
        protected ArrayList<Issue> doInBackground(ArrayList<Issue>... params) {
            return filterDownloaded(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Issue> result) {
            onFilterDone(result);
        }

        @SafeVarargs
        protected final ArrayList<Issue> filterDownloaded(ArrayList<Issue>... params)
        {
            // Only the first argument is read; execute is always given a single list.
            ArrayList<Issue> issues = params[0];
            IssueDataLoader dataLoader = new IssueDataLoader(context);
            ArrayList<Issue> downloadedIssues = new ArrayList<>();

            for (Issue issue : issues) {
                // An issue counts as downloaded at 99 percent or more; owned custom issues below
                // that are measured again through their loaded CustomIssue data.
                if (IssueFiles.getDownloadPercent(context, issue) >= 99)
                    downloadedIssues.add(issue);
                else if (issue.Custom && issue.isOwned()) {
                    CustomIssue customIssue = dataLoader.loadCustomIssue(issue);
                    // A custom issue whose data cannot be loaded is left out.
                    if (customIssue != null)
                        if (IssueFiles.getCustomDownloadPercent(context, customIssue) >= 99)
                            downloadedIssues.add(issue);
                }
            }

            return downloadedIssues;
        }

        protected void onFilterDone(ArrayList<Issue> result)
        {
            checkedCount++;
            TraceLog.info(TAG,"Magazines checked: "+checkedCount);
            // An empty or null result leaves the list untouched but still counts the title.
            if(result!=null&& result.size()>0)  addDownloadedIssues(result);
            onMagazineChecked();
        }
    }


    /**
     * Shows the empty state only after the last title is counted and nothing was added. With 3
     * titles, the third callback brings checkedCount to 3; if issues is still empty the empty
     * state appears, otherwise refreshList has already shown the grid.
     */
    protected void onMagazineChecked() {
        if(checkedCount == magazineCount && (issues==null || issues.size()==0))
            showEmptyState();
    }

    /**
     *  Add newly downloaded issues
     */
    private synchronized void addDownloadedIssues(ArrayList<Issue> downloadedIssues)
    {
        // Appends rather than replaces, so results from several titles build up one list.
        issues.addAll(downloadedIssues);
        refreshList();
    }

    private void refreshList()
    {
        // An empty list drops the adapter so a later non-empty list builds a new one.
        if (issues.size() == 0) {
            gridView.setAdapter(null);
            adapter = null;
            showEmptyState();
        } else {
            loadingView.setVisibility(View.GONE);
            // The grid's adapter is checked too, because the empty branch detaches it while a
            // stale adapter reference could otherwise be reused.
            if (adapter != null && gridView.getAdapter()!=null)
                adapter.updateFilteredItems(issues);
            else {
                adapter = new IssueListAdapter(context, issues, this);
                gridView.setAdapter(adapter);
            }
        }
    }

    public void showEmptyState() {

        gridView.setEmptyView(null);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setErrorMessageRes(R.string.pm_no_download_issues);
        emptyView.setErrorImage(R.drawable.error_download);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_refresh).setVisible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SAVED_ISSUES_KEY, issues);
    }



    @Override
    public void onIssueClicked(View v, Issue issue) {
    }

    @Override
    public void onMagazineClicked(View v, Magazine magazine) {

    }

    @Override
    protected void removeIssue(Issue issue)
    {
        // Removing the last issue falls through refreshList to the empty state.
        issues.remove(issue);
        refreshList();
    }

    /**
     * Scan the cache directory for fully downloaded issues
     *
     */
    private boolean scanDownloadedIssues()
    {
        // Becomes false only when no downloaded issue was found in a non-empty or missing
        // directory; the caller then queries the server.
        boolean hasIssues = true;
        ArrayList<Issue> downloadedIssues = new ArrayList<>();
        File dir = CacheDirectory.getDirectory(context);

        if (dir != null) {
            // An empty cache directory shows the empty state and returns true, so no server search
            // follows.
            if(dir.listFiles() == null || dir.listFiles().length == 0) {
                refreshList();
                return hasIssues;
            }

            for (File subFolder : dir.listFiles()) {
                // Skips the two named non-issue folders; each remaining folder is read as a title
                // folder whose subfolders each hold one issue and its issue.bin.
                if (subFolder.isDirectory() && !subFolder.getName().equals("store_cache") && !subFolder.getName().equals("galleries"))
                {
                    for (File localIssueFile : subFolder.listFiles()) {
                        if (localIssueFile.isDirectory()) {
                            File issuedataFile = new File(localIssueFile.getPath() + File.separator + "issue.bin");
                            if (issuedataFile.exists()) {

                                // Entries whose issue.bin cannot be loaded are skipped.
                                Issue recentIssue = RecentIssueStore.loadIssue(issuedataFile);
                                if(recentIssue != null) {
                                    if (IssueFiles.getDownloadPercent(context, recentIssue) >= 99) {
                                        downloadedIssues.add(recentIssue);
                                    }
                                }

                            }
                        }
                    }
                }

            }
        }

        if(downloadedIssues.size()>0)   addDownloadedIssues(downloadedIssues);
        else    hasIssues = false;

        return hasIssues;
    }
}
