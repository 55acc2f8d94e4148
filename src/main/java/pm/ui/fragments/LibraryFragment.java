/*
 * Shows the user's magazine titles in a grid, loads them through IssueApi, and lets each title be
 * hidden, unhidden or have its downloaded issues fetched again. loadContent works out whether a
 * new calendar day has started and passes that to fetchMagazines as the force-refresh flag. On a
 * successful response, fetchMagazines stores the list in the inherited magazines field and hands
 * control to the base class. populateIssues then builds displayedMagazines from that list, and the
 * item, popup-menu and options-menu handlers all index into it. The options menu switches between
 * hiding and showing hidden titles by changing viewMode and rebuilding the grid.
 */
package pm.ui.fragments;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.thebestyou.bestyou.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import api.IssueApi;
import store.IssueStore;
import pm.adapters.MagazineAdapter;
import pm.ui.activities.ActivityPmHome;
import ui.drawer.NavigationDrawerBase;
import ui.store.BaseIssueListFragment;
import ui.issuemenu.IssueMenus;

public class LibraryFragment extends BaseIssueListFragment<Magazine> {

    /**
     * Set in onAttach; onResume relies on it, so it must not be used before the fragment is
     * attached.
     */
    private ActivityPmHome homeActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActivityPmHome, or this cast throws ClassCastException during
        // attach.
        homeActivity = (ActivityPmHome) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the navigation drawer on the library entry each time the fragment returns to the
        // foreground.
        homeActivity.selectNavItem(NavigationDrawerBase.NavItem.LIBRARY);
    }

    @Override
    protected void loadContent() {
        // Fetch new titles each day
        boolean refresh = false;
        // Builds a date from today's year, month and day only, so the time of day has no effect,
        // then divides its milliseconds by 1000, 60, 60 and 24 to get a whole-day count. A refresh
        // is forced only when this count is greater than the stored value from AppPrefs. If any
        // step throws, refresh stays false and the titles still load without forcing.
        try {
            Calendar time = Calendar.getInstance();
            Date currentDate = new Date(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
            long currentDays = currentDate.getTime() / 1000 / 60 / 60 / 24;
            long lastUpdatedDays = AppPrefs.getLastTitlesUpdate(context);
            if (currentDays > lastUpdatedDays) {
                refresh = true;
            }
        } catch (Exception e) {
        }
        fetchMagazines(refresh);
    }

    @Override
    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        rootView.findViewById(R.id.library_get_started_root).setVisibility(View.GONE);
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(R.string.drawer_my_library);
        ((BaseActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    protected void fetchMagazines(boolean forceRefresh) {
        super.fetchMagazines(forceRefresh);

        // A forced refresh is only passed on while the device is online; offline, the request runs
        // with false.
        forceRefresh = forceRefresh && AppUtils.isOnline(context);

        IssueApi.getInstance(context).getMagazines(context, new Response.Listener<GetMagazines>() {
            @Override
            public void onResponse(GetMagazines response) {
                // A null response or a null value list is ignored, so the previous magazines list
                // stays in place.
                if (response != null && response.value != null) {
                    magazines = response.value;
                    onMagazinesLoaded();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError();
            }
        }, forceRefresh);
    }

    @Override
    protected void onActionModeStarted(ActionMode mode) {

    }

    @Override
    protected void onIssueRemoved(Issue issue) {

    }

    @Override
    protected void onSelectionCleared() {

    }

    @Override
    protected void populateIssues() {
        // An empty list shows the empty state and leaves the grid adapter unchanged.
        if (magazines.size() == 0) {
            showEmptyState();
        } else {
            try {
                // Works on a copy, so removing hidden titles never shrinks the full magazines list
                // kept for later rebuilds.
                displayedMagazines = new ArrayList<>(magazines);
                // In HIDDEN mode, titles marked hidden are left out of the copy; in SHOWN mode
                // every title stays.
                if (viewMode == IssueStore.VisibilityMode.HIDDEN) {  // Remove hidden magazines from the list.
                    IssueStore.removeHidden(context, displayedMagazines);
                }
                adapter = new MagazineAdapter(context, displayedMagazines, this);
                gridView.setAdapter(adapter);
                hideEmptyState();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ((ActivityPmHome) getActivity()).openMagazine(displayedMagazines.get(i));
    }

    @Override
    public void onItemMenuClick(View v, final int position) {
        // The position indexes displayedMagazines, the filtered list the adapter was built from,
        // not the full magazines list.
        final Magazine m = displayedMagazines.get(position);
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Archiving starts an asynchronous fetch and then falls through to return false.
                if (item.getItemId() == R.id.menu_archive) {
                    downloadIssues(m);
                } else if (item.getItemId() == R.id.menu_hide) {
                    // After changing the hidden state, the grid is rebuilt so a hidden title drops
                    // out at once when hidden titles are not shown.
                    IssueStore.hide(getActivity(), m);
                    populateIssues();
                    return true;
                } else if (item.getItemId() == R.id.menu_unhide) {
                    IssueStore.unhide(getActivity(), m);
                    populateIssues();
                    return true;
                }
                return false;
            }
        });
        popup.inflate(R.menu.popup_library_titles);
        // Only one of hide and unhide is visible, chosen from the title's current stored state.
        boolean isHidden = IssueStore.isHidden(getActivity(), m);
        popup.getMenu().findItem(R.id.menu_hide).setVisible(!isHidden);
        popup.getMenu().findItem(R.id.menu_unhide).setVisible(isHidden);
        popup.show();
    }

    protected void downloadIssues(final Magazine m) {
        com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher.getInstance(getActivity()).fetchIssues(context, m, new Response.Listener<GetIssues>() {
            @Override
            public void onResponse(GetIssues response) {
                // An issue is downloaded only when it is owned and getDownloadPercent reports more
                // than zero for it. For example, an owned issue at 0 percent is skipped. Request
                // errors are ignored.
                if (response != null && response.getIssuesArray(m) != null) {
                    for (Issue issue : response.getIssuesArray(m)) {
                        if (issue.isOwned() && com.dorvavo.magclonerreader.util.IssueFiles.getDownloadPercent(context, issue) > 0) {
                            downloadIssue(issue);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, false);
    }


    // --------------------------------------------------------------------------------------------------------------------
    // - OPTIONS MENU
    // --------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.pm_library_titles, menu);
        // Kept in the inherited refreshItem field so the base class can reach the refresh action.
        refreshItem = menu.findItem(R.id.menu_refresh);

        // Only show view archived items for the full mags app
        if (!AppStoreHelper.isNewsstandBuild(context)) {
            menu.findItem(R.id.menu_view_archived).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh is skipped while offline or while a load is already running, but the selection
        // is still reported as handled.
        if (item.getItemId() == R.id.menu_refresh) {

            if (AppUtils.isOnline(context)) {
                if (!refreshing)
                    fetchMagazines(true);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_view_archived) {

            // Show hidden items menu option
            item.setChecked(!item.isChecked());

            // A checked item means hidden titles are shown (SHOWN); unchecking returns to HIDDEN,
            // which filters them out in populateIssues.
            if (item.isChecked()) {
                viewMode = IssueStore.VisibilityMode.SHOWN;
            } else {
                viewMode = IssueStore.VisibilityMode.HIDDEN;
            }
            // Stores the new choice through IssueMenus before the grid is rebuilt with the new
            // viewMode.
            IssueMenus.setShowHiddenItems(getActivity(), item.isChecked());
            populateIssues();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
