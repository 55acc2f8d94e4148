/*
 * Base class for the home-screen fragments. It routes taps on issues, magazines, store categories
 * and lists to the hosting ActivityPmHome, which it stores when attached. Most routing calls run
 * only when GridUtils.canShowContent(context) allows it. Subclasses call setupSearchMenu while
 * building their options menu, so that submitted queries reach the activity's search.
 */
package pm.ui.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.util.IssueLauncher;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import pm.listeners.HomeCallback;
import pm.ui.activities.ActivityPmHome;
import pm.utils.GridUtils;

public abstract class PmBaseFragment extends Fragment implements HomeCallback {

	/**
	 * Type codes that showIssues matches to pick a list title. Both codes lead to the same list
	 * type.
	 */
	protected static final int LATEST_ISSUES_TYPE = 70;
	protected static final int FEATURE_ISSUES_TYPE = 5;
	/**
	 * Set in onAttach. Every routing method dereferences it, so none of them may run before the
	 * fragment is attached.
	 */
	protected ActivityPmHome activity;
	protected Context context;
	protected SearchView searchView;

	@Override
	public void onAttach(Activity parent) {
		super.onAttach(parent);

		// The cast requires the host to be an ActivityPmHome. Any other host throws
		// ClassCastException here, before the action bar is touched.
		this.activity = (ActivityPmHome) parent;
		this.context = parent;
		if (activity != null && activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		// The activity is told about the attach only after its action bar has been switched to
		// standard navigation mode.
		if (activity != null)
			this.activity.onFragmentAttached();
	}

	private void submitSearch(String search) {
		activity.search(search);
	}

	/**
	 * Call this only after a menu containing R.id.menu_search, with a SearchView as its action
	 * view, has been inflated, as PmCategoryFragment does in onCreateOptionsMenu.
	 */
	protected void setupSearchMenu(Menu menu) {
		MenuItem menuSearch = menu.findItem(R.id.menu_search);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
		searchView.setQueryHint(getString(R.string.search));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setIconifiedByDefault(true);
		searchView.setFocusable(false);
		// Only a submitted query reaches the activity. Text changes return false, so the
		// SearchView keeps its default handling while typing.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				submitSearch(query);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}
		});

	}

	@Override
	public void loadIssueCover(Issue issue, ImageView photo) {
		if (issue.isOwned()) {
			IssueLauncher.openIssue(context, issue, activity.getDownloadManager().getService(), photo, "HomePageLatestIssue");
		} else if (GridUtils.canShowContent(context)) {
			activity.showIssuePage(issue);
		}
	}

	@Override
	public void loadMagazineCover(Magazine magazine, ImageView photo, boolean showSubs) {
		if (GridUtils.canShowContent(context)) {
			activity.showMagazinePage(magazine, showSubs);
		}
	}

	@Override
	public void onLoadMore(int fromFragment) {
		// Only source 0 asks the activity for more titles. Every other value is ignored.
		if (fromFragment == 0) {
			activity.loadMoreTitles();
		}
	}

	@Override
	public void onStoreCategoryClicked(StoreCategory cat) {
		if (GridUtils.canShowContent(context) && cat != null) {
			activity.showStoreCategory(cat);
		}
	}

	@Override
	public void showIssues(int type, ArrayList<Issue> issues, String title) {
		if (GridUtils.canShowContent(context)) {
			Intent intent = null;
			boolean openActivity = false;
			switch (type) {
				case FEATURE_ISSUES_TYPE:
					activity.showIssueList(FEATURE_ISSUES_TYPE, issues, getString(R.string.pm_feature_issues));
					break;
				case LATEST_ISSUES_TYPE:
					activity.showIssueList(FEATURE_ISSUES_TYPE, issues, getString(R.string.pm_feature_latest_issues_title));
					break;
				default:
					activity.showIssueList(FEATURE_ISSUES_TYPE, issues, title);
			}

			if (openActivity) {
				startActivity(intent);
			}
		}
	}

	@Override
	public void showMagazines(int type, ArrayList<Magazine> magazines, String title) {
		if (GridUtils.canShowContent(context))
			activity.showMagazineList(type, magazines, title);
	}

	@Override
	public void showRecommended(int type, ArrayList<RecommendedTitle> recommendedTitles) {
		activity.showRecommendedList(type, recommendedTitles, getString(R.string.pm_feature_recommended_magazines));
	}

	@Override
	public void showStoreCategory(int type, StoreCategory storeCategory) {
		if (GridUtils.canShowContent(context))
			activity.showStoreCategory(storeCategory);
	}

}
