/*
 * Shows the user's bookmarked issues as a list in a sliding pane, with the chosen issue's content
 * in a right pane. Creating the view starts a magazine fetch through IssueApi. When the fetch
 * answers, the bookmarks are read from the local database and the first one is opened. Opening a
 * bookmark matches its title GUID against the fetched magazines, fetches that magazine's issues
 * through HyperlinkFetcher, and places a BookmarkListFragment for the matching issue in the right
 * pane. Pane and layout events go to ActionBarHelper, and Up reopens the list pane when it is
 * closed.
 */
package pm.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import analytics.AnalyticsTracker;
import com.dorvavo.magclonerreader.database.DatabaseHelper;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import api.IssueApi;
import pm.adapters.BookmarkAdapter;
import pm.ui.activities.ActivityPmHome;
import ui.drawer.NavigationDrawerBase;
import ui.store.BookmarkListFragment;

public class PmBookmarksFragment extends PmBaseFragment {
	/**
	 * Filled from a successful magazines response. If the load fails it stays null, and
	 * openBookmarkIssue then does nothing.
	 */
	protected ArrayList<Magazine> magazines;

	public static PmBookmarksFragment newInstance() {
		return new PmBookmarksFragment();
	}

	/**
	 * These fields hide the inherited context and activity fields of the same names. Code in this
	 * class reads these copies.
	 */
	private Context context;
	private ActivityPmHome activity;
	private ActionBarHelper actionBarHelper;
	private ProgressBar loadingBar;
	private View emptyView;
	private ListView issueList;
	private FrameLayout rightPane;
	private SlidingPaneLayout slidingPane;
	/**
	 * Read from the database in showBookmarks. A list position is used directly as an index into
	 * it.
	 */
	private ArrayList<PMBookmarkIssue> bookmarkIssues;
	private IssueApi magazineLoader;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Runs after super.onAttach, so this field and the inherited one refer to the same host.
		this.activity = (ActivityPmHome)activity;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Highlights the Bookmarks entry in the navigation drawer on every resume, including a
		// return from another screen.
		activity.selectNavItem(NavigationDrawerBase.NavItem.BOOKMARKS);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pm_bookmarks, container, false);
		// context must be set before bindViews and loadMagazines, because both use it.
		context = getActivity();
		bindViews(rootView);
		magazineLoader = IssueApi.getInstance(context);
		loadMagazines();

		AnalyticsTracker.getInstance(context).trackScreen("Bookmarks");
		return rootView;
	}

	private void bindViews(View rootView) {
		slidingPane = (SlidingPaneLayout) rootView.findViewById(R.id.sliding_pane_layout);
		issueList = (ListView) rootView.findViewById(R.id.pmBookmarksIssueList);
		emptyView = rootView.findViewById(R.id.empty);
		// The ListView shows this view whenever its adapter is missing or empty.
		issueList.setEmptyView(emptyView);
		issueList.setOnItemClickListener(new IssueItemClickListener());
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pm_bookmarks_loading);
		slidingPane.setPanelSlideListener(new PaneSlideListener());
		rightPane = (FrameLayout) rootView.findViewById(R.id.right_pane);
		rightPane.setVisibility(View.GONE);
		actionBarHelper = new ActionBarHelper();
		actionBarHelper.enableHomeUp();
		// Fires after the pane's first layout and then tries to remove itself.
		slidingPane.getViewTreeObserver().addOnGlobalLayoutListener(new PaneLayoutListener());
		// The list pane starts open, so the list is visible before any issue is chosen.
		slidingPane.openPane();
		if (this.activity != null){
			this.activity.getSupportActionBar().setTitle(R.string.bookmarks);
		}
	}

	private void loadMagazines() {
		// While the request runs, only the progress bar shows. showBookmarks restores the pane and
		// the empty view when the request answers.
		slidingPane.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		magazineLoader = IssueApi.getInstance(context);
		magazineLoader.getMagazines(context, new Response.Listener<GetMagazines>() {
			@Override
			public void onResponse(GetMagazines response) {
				// A null response or value is shown as a failed request.
				if (response != null && response.value != null) {
					magazines = response.value;
					showBookmarks(true);
				} else {
					showBookmarks(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showBookmarks(false);
			}
		}, false);
	}

	/**
	 * On success, bookmarks are loaded and the first one opens. On failure, the right pane is
	 * shown and the list pane is closed. An empty bookmark list still calls onBookmarkClicked(0).
	 * The index lookup in openBookmarkIssue then throws inside its try block for each magazine, so
	 * nothing opens and the list pane still closes.
	 */
	private void showBookmarks(boolean success) {
		slidingPane.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		if (success) {
			// The database is opened and closed around this single read, so no connection is held
			// between loads.
			DatabaseHelper db = new DatabaseHelper(context);
			db.open();
			bookmarkIssues = db.getBookmarks();
			db.close();
			if (bookmarkIssues != null) {
				issueList.setAdapter(new BookmarkAdapter(context, bookmarkIssues, true));
				onBookmarkClicked(0);
			} else {
				rightPane.setVisibility(View.GONE);
				slidingPane.closePane();
			}
		} else {
			rightPane.setVisibility(View.VISIBLE);
			slidingPane.closePane();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Up reopens the list pane only while that pane is closed. If it is already open, the tap
		// falls through to the default handling.
		if (item.getItemId() == android.R.id.home && !slidingPane.isOpen()) {
			slidingPane.openPane();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private class IssueItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onBookmarkClicked(position);
		}
	}

	/**
	 * The list pane closes at once, without waiting for the issue fetch that openBookmarkIssue
	 * starts.
	 */
	private void onBookmarkClicked(int position) {
		openBookmarkIssue(position);
		slidingPane.closePane();
	}

	/**
	 * Looks for the magazine whose title GUID matches the bookmark, fetches its issues, and shows
	 * the issue with the bookmarked issue GUID. A fetch error reopens the list pane; no matching
	 * issue leaves the right pane unchanged. Exceptions are logged per magazine and the loop
	 * continues.
	 */
	public void openBookmarkIssue(final int position) {
		if (magazines != null) {
			for (final Magazine magazine : magazines) {
				try {
					if (magazine.getTitleGuid().equals(bookmarkIssues.get(position).titleGuid)) {
						HyperlinkFetcher.getInstance(context).getIssues(context, magazine, new Response.Listener<GetIssues>() {
							@Override
							public void onResponse(GetIssues response) {
								if (response != null && response.getIssuesArray(magazine) != null) {
									// getIssuesArray is called again here and the issues are
									// scanned in order. The first issue whose Guid matches is
									// shown, and the loop then stops.
									for (Issue issue : response.getIssuesArray(magazine)) {
										if (issue.Guid.equals(bookmarkIssues.get(position).issueGuid)) {
											showIssue(issue);
											return;
										}
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// The list pane comes back, as Up brings it.
								slidingPane.openPane();
							}
						}, false);
						// Only the first magazine whose title GUID matches is fetched, so each
						// click starts at most one request.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void showIssue(Issue issue) {
		rightPane.setVisibility(View.VISIBLE);
		// The right-pane fragment is looked up through the activity's fragment manager, not this
		// fragment's child manager.
		BookmarkListFragment fragment = (BookmarkListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.right_pane);
		try {
			// The fragment is replaced only when another issue is chosen.
			if (fragment == null || !fragment.issue.Guid.equals(issue.Guid)) {
				fragment = BookmarkListFragment.newInstance(issue);
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.right_pane, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		} catch (Exception ex) {
			// Any exception here, for example from a current fragment with no issue set, is
			// printed, and the right pane stays visible.
			ex.printStackTrace();
		}

	}

	private class PaneSlideListener extends SlidingPaneLayout.SimplePanelSlideListener {

		@Override
		public void onPanelOpened(View view) {
			actionBarHelper.onPaneOpened();
		}

		@Override
		public void onPanelClosed(View view) {
			actionBarHelper.onPaneClosed();
		}

	}

	private class PaneLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void onGlobalLayout() {
			actionBarHelper.onLayoutReady();
			try {
				// removeOnGlobalLayoutListener exists only from API 16. On older devices the
				// NoSuchMethodError is swallowed and the listener stays registered, so
				// onLayoutReady runs on every layout.
				slidingPane.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			} catch (NoSuchMethodError ignore) {
			}
		}
	}

	private class ActionBarHelper {

		/**
		 * The action bar is read when the helper is built in bindViews, so the host must be a
		 * BaseActivity that is already attached.
		 */
		private final ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

		ActionBarHelper() {
		}

		public void enableHomeUp() {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		public void onLayoutReady() {

		}

		public void onPaneOpened() {

		}

		public void onPaneClosed() {

		}

	}

}
