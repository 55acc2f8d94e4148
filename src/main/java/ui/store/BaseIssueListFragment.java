/*
 * Gives the library grids their shared view binding, their loading, empty and error display,
 * multi-select tracking and download routing, while subclasses supply populateIssues, the click
 * handlers and the action-mode hooks. onCreateView turns the show-hidden setting into three mode
 * fields, inflates the layout and binds one GridView under three field names before it starts the
 * loading chain. By default that chain ends in startRefreshing, which shows the loading view. A
 * subclass then reports back through onIssuesLoaded, finishLoading, showEmptyState or showError,
 * and each of these clears the refreshing flag and switches loadingView and emptyView. Downloads
 * and archiving go through the host activity's download service, which is null when that activity
 * is not a DownloadServiceHost.
 */
package ui.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.ui.BaseFragment;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import archive.IssueArchive;
import host.DownloadServiceHost;
import store.IssueStore;
import ui.adapters.BaseIssueAdapter;
import ui.adapters.IssueListAdapter;
import ui.callbacks.CardClickListener;
import ui.issuemenu.IssueMenus;
import views.ListErrorView;

/**
 * Base of the library lists: a grid of issues, or of titles when T is Magazine, with an empty
 * view, a loading view, and multi-select through an action mode. Loading starts in onCreateView
 * through startLoading, loadContent, loadIssues and checkForStaleData in turn; each list
 * overrides the step it needs. Issues are opened and downloaded with the host's download service.
 */
public abstract class BaseIssueListFragment<T> extends BaseFragment
        implements CardClickListener, AdapterView.OnItemClickListener {

    /**
     * Reassigned from getActivity() on each onCreateView, so it stays null until the first view is
     * created.
     */
    protected FragmentActivity context;
    /**
     * Only filled when still null, so a value a subclass set before onCreateView is kept;
     * otherwise it is the same activity as context.
     */
    protected FragmentActivity hostActivity;
    /**
     * Stays null when the attached activity is not a DownloadServiceHost, and getService then
     * returns null.
     */
    protected DownloadServiceHost serviceProvider;

    protected ArrayList<T> issues;
    protected ArrayList<T> displayedIssues;
    protected ArrayList<T> magazines;
    protected ArrayList<T> displayedMagazines;
    /** The items picked in the action mode. */
    protected ArrayList<T> queuedIssues = new ArrayList<>();

    /** The list's grid, under the names the lists use. */
    protected GridView gridView;
    protected GridView issueGrid;
    protected AbsListView listView;
    /**
     * Shows both the empty message and the load error; showMessage only swaps its text resource.
     */
    protected ListErrorView emptyView;
    protected View loadingView;
    protected BaseIssueAdapter<T> adapter;
    protected IssueListAdapter issueAdapter;

    protected MenuItem refreshItem;
    protected MenuItem refreshMenuItem;
    protected boolean refreshing;

    /** Hidden items are left out unless the user chose to show them (IssueMenus' setting). */
    protected IssueArchive.ArchiveMode archiveMode;
    protected IssueStore.VisibilityMode viewMode;
    protected IssueStore.Visibility hiddenFilter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the activity is not a host, serviceProvider keeps its earlier value, which is null
        // on a first attach.
        if (activity instanceof DownloadServiceHost) {
            serviceProvider = (DownloadServiceHost) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        if (hostActivity == null) {
            hostActivity = getActivity();
        }
        // Lets the fragment take part in the options menu, which updateHeader asks the activity to
        // rebuild.
        setHasOptionsMenu(true);
        boolean showHidden = IssueMenus.isShowHiddenItems(context);
        // All three modes come from the same setting: with showHidden true each one is SHOWN, and
        // otherwise each one is HIDDEN.
        archiveMode = showHidden ? IssueArchive.ArchiveMode.SHOWN : IssueArchive.ArchiveMode.HIDDEN;
        viewMode = showHidden ? IssueStore.VisibilityMode.SHOWN : IssueStore.VisibilityMode.HIDDEN;
        hiddenFilter = showHidden ? IssueStore.Visibility.SHOWN : IssueStore.Visibility.HIDDEN;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_library, container, false);
        bindViews(v);
        // Must follow bindViews, because startRefreshing uses gridView, emptyView and loadingView
        // without null checks.
        startLoading();
        return v;
    }

    /**
     * An override must still assign gridView, emptyView and loadingView, because the loading and
     * message methods use them unguarded; issueGrid and listView are the same object as gridView.
     */
    protected void bindViews(View v) {
        gridView = v.findViewById(R.id.library_gridview);
        issueGrid = gridView;
        listView = gridView;
        emptyView = v.findViewById(R.id.library_empty_view);
        loadingView = v.findViewById(R.id.library_loading);
        gridView.setOnItemClickListener(this);
        // In this mode a long press opens the action mode, and each later check or uncheck reaches
        // onItemCheckedStateChanged.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The list is emptied when a mode opens, because onDestroyActionMode clears the
                // card marks but not queuedIssues.
                queuedIssues.clear();
                mode.getMenuInflater().inflate(R.menu.library_selection, menu);
                setupActionMode(mode);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed.
                return false;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Under erasure the cast is unchecked, so an item of the wrong type is not caught
                // here.
                T item = (T) gridView.getItemAtPosition(position);
                // The grid's adapter must be a BaseIssueAdapter, or this cast throws on the first
                // check.
                BaseIssueAdapter<?> cards = (BaseIssueAdapter<?>) gridView.getAdapter();
                if (checked) {
                    queuedIssues.add(item);
                    cards.setItemChecked(position, true);
                } else {
                    // remove(Object) drops the first element equal to item, so equals decides
                    // which queued entry goes.
                    queuedIssues.remove(item);
                    cards.setItemUnchecked(position);
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Each action item click runs this hook with the mode only; the clicked MenuItem
                // is not passed on, and the mode stays open.
                onActionModeStarted(mode);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The adapter may not be set yet when the mode ends, so the card marks are cleared
                // only when one exists.
                if (gridView.getAdapter() != null) {
                    ((BaseIssueAdapter<?>) gridView.getAdapter()).clearCheckedItems();
                }
                onSelectionCleared();
            }
        });
    }

    // ===================================
    // Loading
    // ===================================

    protected void startLoading() {
        // Each step of the chain calls only the next one, so an override that skips super stops
        // the chain at that step.
        loadContent();
    }

    protected void loadContent() {
        loadIssues();
    }

    protected void loadIssues() {
        checkForStaleData();
    }

    protected void checkForStaleData() {
        // The default path asks for cached data by passing forceRefresh as false.
        fetchIssues(false);
    }

    protected void fetchIssues(boolean forceRefresh) {
        // forceRefresh is ignored here; fetchIssues, fetchMagazines and loadData all just enter
        // the loading state.
        startRefreshing();
    }

    protected void fetchMagazines(boolean forceRefresh) {
        startRefreshing();
    }

    protected void loadData(boolean forceRefresh) {
        startRefreshing();
    }

    /** More items for a paged list, asked for when the grid is scrolled to its end. */
    protected void loadMore() {
    }

    /**
     * The spinner is shown only when the grid is empty. A refresh of a grid with 5 cards leaves
     * them on screen with no spinner, but it still hides any empty or error message.
     */
    private void startRefreshing() {
        refreshing = true;
        emptyView.setVisibility(View.GONE);
        if (gridView.getAdapter() == null || gridView.getAdapter().isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the empty message only if the grid is still empty, so a subclass must set the adapter
     * before it calls this.
     */
    public void finishLoading() {
        refreshing = false;
        loadingView.setVisibility(View.GONE);
        if (gridView.getAdapter() == null || gridView.getAdapter().isEmpty()) {
            showEmptyState();
        }
    }

    /**
     * Ends the loading state and fills the grid, but shows no empty message even when nothing came
     * back.
     */
    protected void onIssuesLoaded() {
        refreshing = false;
        loadingView.setVisibility(View.GONE);
        populateIssues();
    }

    /**
     * Titles take the same path as issues, so populateIssues must handle both item types.
     */
    public void onMagazinesLoaded() {
        onIssuesLoaded();
    }

    /** Puts the loaded items in the grid. */
    protected void populateIssues() {
    }

    /** Puts the loaded titles in the list. */
    protected void displayMagazines() {
    }

    /**
     * showEmpty and showEmptyState give the same result.
     */
    public void showEmptyState() {
        showMessage(R.string.library_empty);
    }

    /**
     * Only hides the view; the refreshing flag and the spinner are left as they are.
     */
    public void hideEmptyState() {
        emptyView.setVisibility(View.GONE);
    }

    public void showEmpty() {
        showEmptyState();
    }

    public void showError() {
        showMessage(R.string.library_load_error);
    }

    /**
     * Also ends the loading state, so an error that arrives mid-load hides the spinner before the
     * message appears.
     */
    private void showMessage(int message) {
        refreshing = false;
        loadingView.setVisibility(View.GONE);
        emptyView.setErrorMessageRes(message);
        emptyView.setVisibility(View.VISIBLE);
    }

    /** Brings the action bar's items in line with the list just shown. */
    public void updateHeader() {
        // getActivity() is null once the fragment is detached, for example when a load finishes
        // after the user has left.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /** Redraws the cards, for example after download progress. */
    public void refreshViews() {
        // The adapter must extend BaseAdapter for this cast to hold.
        if (gridView.getAdapter() != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
    }

    protected void onDataChanged() {
        refreshViews();
    }

    /**
     * The cast is unchecked, so with T as Magazine an Issue is still passed on as a T.
     */
    @SuppressWarnings("unchecked")
    protected void onIssueChanged(Issue issue) {
        onIssueUpdated((T) issue);
    }

    protected void onIssueUpdated(T item) {
        onDataChanged();
    }

    // ===================================
    // Downloads
    // ===================================

    private IssueDownloadService2 getService() {
        // Returns null when there is no host, no holder, or no service yet; downloadIssue and
        // archiveIssue pass that value on unchanged.
        return serviceProvider != null && serviceProvider.getServiceHolder() != null
                ? serviceProvider.getServiceHolder().getService() : null;
    }

    public void downloadIssue(Issue issue) {
        IssueMenus.downloadIssue(issue, getService());
    }

    public void queueDownload(T item) {
        // Items that are not an Issue, such as magazines, are ignored without any notice.
        if (item instanceof Issue) {
            downloadIssue((Issue) item);
        }
    }

    /** Deletes the issue's downloaded files; the list then shows it as not downloaded. */
    public void archiveIssue(Issue issue) {
        // Passing issueActions lets the menu's callbacks update this list once the files are gone.
        IssueMenus.archiveIssue(context, issue, getService(), issueActions);
    }

    /** Updates the list after the issue menu deleted an issue's files, or hid or showed an issue. */
    protected final IssueMenus.IssueActionListener issueActions = new IssueMenus.IssueActionListener() {
        @Override
        public void onIssueArchived(Issue archived) {
            // By default this ends in refreshViews, through onIssueChanged and onIssueUpdated.
            onIssueChanged(archived);
        }

        @Override
        public void init() {
            // Hiding or showing an issue can change which items pass the filter, so the whole grid
            // is rebuilt.
            populateIssues();
        }
    };

    // ===================================
    // Action mode
    // ===================================

    protected void setupActionMode(ActionMode mode) {
    }

    /** The picked items' action was chosen; queuedIssues holds them. */
    protected void onActionModeStarted(ActionMode mode) {
    }

    protected void onSelectionCleared() {
    }

    // ===================================
    // Clicks
    // ===================================

    @Override
    public void onPopupMenuClick(View v, int position) {
        // The popup click runs through onItemMenuClick to onItemOptionsClick, and a subclass can
        // override any level of it.
        onItemMenuClick(v, position);
    }

    public void onItemMenuClick(View v, int position) {
        onItemOptionsClick(v, position);
    }

    public void onItemOptionsClick(View v, int position) {
    }

    @Override
    public void onIssueClick(View card, Issue issue) {
        // Routes the adapter's card callbacks to overridable hooks that do nothing by default.
        onIssueClicked(card, issue);
    }

    @Override
    public void onMagazineClick(View card, Magazine magazine) {
        onMagazineClicked(card, magazine);
    }

    public void onIssueClicked(View v, Issue issue) {
    }

    public void onMagazineClicked(View v, Magazine magazine) {
    }

    public void onIssueOptionsClick(View v, Issue issue) {
    }

    public void onMagazineOptionsClick(View v, Magazine magazine) {
    }

    protected void onIssueRemoved(Issue issue) {
    }

    protected void removeIssue(Issue issue) {
    }
}
