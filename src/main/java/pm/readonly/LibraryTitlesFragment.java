/*
 * Lists the magazine titles the signed-in user owns, loaded through IssueApi and shown with a
 * MagazineAdapter. startLoading decides whether to force a network refresh, at most once per
 * calendar day and only when online. loadData then fetches the titles, starts a fetch of each
 * title's issues and calls displayMagazines. displayMagazines stamps the day that startLoading
 * checks and rebuilds visibleMagazines from magazines, dropping hidden titles unless the archived
 * view is on. Row clicks and popup menus index into visibleMagazines, so it must stay the list the
 * adapter shows.
 */
package pm.readonly;

import analytics.AnalyticsTracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.thebestyou.bestyou.R;

import store.IssueStore;

import api.IssueApi;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import pm.adapters.MagazineAdapter;
import support.SupportContact;
import ui.activities.ActivityWebView;
import ui.issuemenu.IssueMenus;
import ui.preferences.SettingsActivity;
import ui.store.BaseIssueListFragment;

public class LibraryTitlesFragment extends BaseIssueListFragment {

    /**
     * Full title list from the last non-empty response. It is null until then, which makes
     * onResume skip the redraw and displayMagazines show the empty view.
     */
    private ArrayList<Magazine> magazines;
    /**
     * Filtered copy of magazines; the adapter is built on this same list, so row positions index
     * into it.
     */
    private ArrayList<Magazine> visibleMagazines;

    /**
     * Set on the first load error and never cleared in this class, so over the fragment's life a
     * failed load gets one retry and every later failure shows the error view.
     */
    private boolean retryAttempted;

    public static LibraryTitlesFragment newInstance() {
        return new LibraryTitlesFragment();
    }

    // region Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AnalyticsTracker.getInstance(getActivity()).trackScreen("Library Titles");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    // endregion

    @Override
    protected void loadData(final boolean forceRefresh) {
        // The base call runs first; the request below then fetches the titles, passing
        // forceRefresh on to IssueApi.
        super.loadData(forceRefresh);

        final long startTime = System.currentTimeMillis();
        IssueApi issueApi = IssueApi.getInstance(getActivity());
        issueApi.getAllUserTitles(getActivity(), new Response.Listener<GetMagazines>() {
            @Override
            public void onResponse(GetMagazines response) {
                // A null response or null value leaves the view as it was, showing neither the
                // empty nor the error view.
                if (response != null && response.value != null) {
                    if (forceRefresh) {
                        // Timing is reported only for forced refreshes, measured from startTime to
                        // the arrival of the response.
                        long duration = System.currentTimeMillis() - startTime;
                        AnalyticsTracker.getInstance(hostActivity).trackTiming(duration, "GetAllUserTitles");
                    }
                    // An empty list shows the empty view and leaves any earlier magazines in
                    // place.
                    if (response.value.size() > 0) {
                        magazines = response.value;
                        refreshMagazines(forceRefresh);
                        displayMagazines();
                    } else {
                        showEmpty();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (retryAttempted) {
                    showError();
                } else {
                    // The retry passes false, so it does not force a refresh even when the failed
                    // call did.
                    retryAttempted = true;
                    LibraryTitlesFragment.this.loadData(false);
                }
            }
        }, forceRefresh);
    }

    /**
     * Starts an issue fetch for every title with null listeners, so nothing here waits on the
     * results; forceRefresh is passed through to each fetch.
     */
    private void refreshMagazines(boolean forceRefresh) {
        if (magazines != null) {
            HyperlinkFetcher hyperlinkFetcher = HyperlinkFetcher.getInstance(getActivity());
            for (Magazine m : magazines) {
                hyperlinkFetcher.fetchIssues(getActivity(), m, null, null, forceRefresh);
            }
        }
    }

    @Override
    protected void displayMagazines() {
        if (magazines == null) {
            showEmpty();
        } else {
            try {
                // Set the pref with the current day number
                Calendar cal = Calendar.getInstance();
                Date d = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // The milliseconds of the local-midnight Date, divided by 86,400,000 ms per day,
                // give a whole-day count that rises by one each calendar day. startLoading
                // computes the same number to compare against this stored value.
                final long dayNumber = d.getTime() / (24L * 60L * 60L * 1000L);
                AppPrefs.setLastTitlesUpdate(getActivity(), dayNumber);

                // Copies before filtering so removeHidden never changes magazines itself. For
                // example, with filter HIDDEN, 5 titles of which 2 are hidden give a 3-row list
                // while magazines keeps all 5.
                visibleMagazines = new ArrayList<Magazine>(magazines);
                if (hiddenFilter == IssueStore.Visibility.HIDDEN) {
                    IssueStore.removeHidden(getActivity(), visibleMagazines);
                }
                // The fragment itself is handed to the adapter along with the filtered list.
                listView.setAdapter(new MagazineAdapter(getActivity(), visibleMagazines, LibraryTitlesFragment.this));

            } catch (NullPointerException npe) {
                // if fragment unloaded, onResume() will
                // call displayMagazines again after inflated
            }
        }
    }

    // region overflow menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pm_library_titles, menu);
        // Stored in the inherited refreshMenuItem field before the base call, where the base class
        // can reach it.
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Settings is forced visible only when the legacy reader is allowed; otherwise it keeps
        // the state the inflated menu and base class gave it.
        if (AppStoreHelper.isLegacyReaderAllowed(hostActivity)) {
            menu.findItem(R.id.menu_settings).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        if (item.getItemId() == R.id.menu_refresh) {
            // Offline taps do nothing. Online taps force a refresh whatever the once-a-day check
            // would decide.
            if (AppUtils.isOnline(getActivity())) {
                loadData(true);
            }
        } else if (item.getItemId() == R.id.menu_view_archived) {
            // Toggles the check first. Checked means hidden titles are listed (SHOWN), and
            // unchecked filters them out (HIDDEN). The choice is stored through IssueMenus, and
            // the list is rebuilt from the loaded titles without a reload.
            item.setChecked(!item.isChecked());
            if (item.isChecked()) {
                hiddenFilter = IssueStore.Visibility.SHOWN;
            } else {
                hiddenFilter = IssueStore.Visibility.HIDDEN;
            }
            IssueMenus.setShowHiddenItems(getActivity(), item.isChecked());
            displayMagazines();
        } else if (item.getItemId() == R.id.menu_settings) {
            SettingsActivity.open(hostActivity);
        } else if (item.getItemId() == R.id.menu_help) {
            showHelpDialog("http://www.readerstore.example/information/amazon/help.htm");
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }
    // endregion

    // region Action modes
    @Override
    protected void setupActionMode(final ActionMode actionMode) {
        // Not used on titles
    }

    @Override
    protected void onIssueChanged(Issue issue) {
        // Any issue change rebuilds the title list from the titles already loaded, with no network
        // call.
        displayMagazines();
    }
    // endregion

    @Override
    public void onResume() {
        super.onResume();
        // Only redraws when titles were loaded before; a fresh fragment waits for the request from
        // startLoading instead.
        if (magazines != null) {
            refreshViews();
            displayMagazines();
        }
    }

    // region click events
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes visibleMagazines, the same list the adapter rows come from.
        final Magazine m = visibleMagazines.get(position);
        if (m != null) {
            PMLibraryIssues.launchIssues(hostActivity, m, view);
        }
    }

    @Override
    public void onItemOptionsClick(View v, final int position) {
        // The popup shows either hide or unhide, depending on whether the title is hidden now;
        // this is set after inflating and before show. Hide and unhide consume the click and
        // rebuild the list. Archive starts the archive and then returns false, as unknown items
        // do.
        final Magazine m = visibleMagazines.get(position);

        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_archive) {
                    archiveMagazine(m);
                } else if (item.getItemId() == R.id.menu_hide) {
                    IssueStore.hide(getActivity(), m);
                    displayMagazines();
                    return true;
                } else if (item.getItemId() == R.id.menu_unhide) {
                    IssueStore.unhide(getActivity(), m);
                    displayMagazines();
                    return true;
                }
                return false;
            }
        });
        popup.inflate(R.menu.popup_library_titles);

        final boolean isHidden = IssueStore.isHidden(getActivity(), m);
        popup.getMenu().findItem(R.id.menu_hide).setVisible(!isHidden);
        popup.getMenu().findItem(R.id.menu_unhide).setVisible(isHidden);
        popup.show();
    }
    // endregion

    // region archive
    protected void archiveMagazine(final Magazine m) {
        // Fetches the title's issues without forcing a refresh. It then archives only owned issues
        // with a download percent above 0, so unowned issues and issues at 0 percent are skipped.
        // Fetch errors are ignored.
        HyperlinkFetcher.getInstance(getActivity()).fetchIssues(hostActivity, m, new Response.Listener<GetIssues>() {
            @Override
            public void onResponse(GetIssues response) {
                if (response != null && response.getIssuesArray(m) != null) {
                    for (Issue issue : response.getIssuesArray(m)) {
                        if (issue.isOwned() && IssueFiles.getDownloadPercent(hostActivity, issue) > 0) {
                            archiveIssue(issue);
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

    @Override
    protected void startLoading() {
        // Force a refresh once per day
        boolean forceRefresh = false;
        // Example: stored day N and today N+1 give a forced refresh, and displayMagazines then
        // stores N+1, so later starts that day load without forcing. Any exception while computing
        // or reading the day falls back to no force, and being offline cancels the force.
        try {
            Calendar cal = Calendar.getInstance();
            Date d = new Date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            final long dayNumber = d.getTime() / (24L * 60L * 60L * 1000L);
            final long lastUpdateDay = AppPrefs.getLastTitlesUpdate(getActivity());
            if (dayNumber > lastUpdateDay) {
                forceRefresh = true;
            }
        } catch (Exception e) {
            forceRefresh = false;
        }

        if (!AppUtils.isOnline(getActivity())) {
            forceRefresh = false;
        }

        loadData(forceRefresh);
    }

    @Override
    protected void loadMore() {
        // Not used on titles
    }
    // endregion

    protected void showHelpDialog(final String url) {
        // Lists the entries of R.array.helpdialog: index 0 opens url in the in-app web view, index
        // 1 opens the support contact screen, and any other index does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setTitle(R.string.menu_help_faqs).setItems(R.array.helpdialog,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: // Help
                            ActivityWebView.open(hostActivity, url);
                            break;
                        case 1:
                            SupportContact.open(hostActivity);
                        default:
                            break;
                    }
                }
            });
        Dialog dialog = builder.create();
        dialog.show();
    }

}
