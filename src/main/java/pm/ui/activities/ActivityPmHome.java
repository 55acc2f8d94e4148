package pm.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreSubCategory;
import com.dorvavo.magclonerreader.stats.StatsTracker;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import analytics.InstallReferrer;
import helpers.OfflineFeatureLauncher;
import pm.ui.fragments.DownloadedIssuesFragment;
import pm.ui.fragments.LibraryFragment;
import pm.ui.fragments.MagazineFragment;
import pm.ui.fragments.MyPocketmagsFragment;
import pm.ui.fragments.MySubscriptionsFragment;
import pm.ui.fragments.PmBookmarksFragment;
import pm.ui.fragments.PmCategoryFragment;
import pm.ui.fragments.PmHomeFragment;
import pm.ui.fragments.StoreHomeFragment;
import pm.ui.fragments.TitleInfoFragment;
import pm.ui.fragments.TitleListFragment;
import push.PushNotificationHandler;
import ui.activities.ActivityGiftActivation;
import ui.activities.ActivityHome;
import ui.drawer.NavigationDrawerBase.NavItem;
import ui.drawer.PmNavigationDrawer;
import ui.popups.PopupLoginRegister;

/**
 * Home of the multi-title store: a navigation drawer over content_frame, into which the pm
 * fragments are switched. A drawer section replaces the content and clears the pages opened from
 * it; a page (a list, a category, a title's store or info page, a magazine's issues) goes on the
 * back stack, so Back returns to where it was opened. Opened from a push, the home is loaded
 * fresh and the open is counted; a deep link kept by InstallReferrer opens that title's store
 * page once.
 */
public class ActivityPmHome extends ActivityHome {

	private PmNavigationDrawer drawer;
	private boolean forceRefresh;
	/** Set once a licence pass, or the offline start with a stored user, has loaded the home. */
	private boolean homeLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pm_home);
		onPreCreate(savedInstanceState);
		if (savedInstanceState == null) {
			readPushExtras(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readPushExtras(intent);
		if (forceRefresh && homeLoaded) {
			loadIssues(true, false);
		}
	}

	private void readPushExtras(Intent intent) {
		forceRefresh = intent.getBooleanExtra(PushNotificationHandler.EXTRA_FORCE_REFRESH, false);
		if (intent.hasExtra(PushNotificationHandler.EXTRA_PLATFORM_ID)) {
			StatsTracker.logEvent("Push", "Opened", String.valueOf(intent.getIntExtra(PushNotificationHandler.EXTRA_PLATFORM_ID, 0)));
		}
	}

	/** A fresh start offers the free issues to a device not yet tied to a user, once the licence passes. */
	@Override
	protected void showInitialIssues() {
		startUp(true);
	}

	@Override
	public void onPreCreate(Bundle savedInstanceState) {
		drawer = new PmNavigationDrawer(this, 0);
		drawer.setup(savedInstanceState, this, this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawer.syncDrawerState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawer.onConfigChanged(newConfig);
	}

	@Override
	public void loadIssues(boolean refresh, boolean showSpinner) {
		homeLoaded = true;
		showSection(PmHomeFragment.newInstance(refresh || forceRefresh), TAG_HOME);
		forceRefresh = false;
		Magazine linked = InstallReferrer.getMagazineFromDeepLink(appContext);
		if (linked != null) {
			showMagazinePage(linked, false);
		}
		// a title's store page asked for by the read-only library (PMLibraryIssues.openStore), once
		Magazine asked = getIntent().getParcelableExtra("magobj");
		if (asked != null) {
			getIntent().removeExtra("magobj");
			showMagazinePage(asked, getIntent().getBooleanExtra("showsubs", false));
		}
	}

	/** A drawer section: replaces the content and drops the pages opened over the last one. */
	private void showSection(Fragment fragment, String tag) {
		try {
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commitAllowingStateLoss();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/** A page opened from the current content; Back returns to that content. */
	private void showPage(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
				.addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public boolean onNavigationItemSelected(NavItem navigationItem) {
		switch (navigationItem) {
			case LIBRARY:
				showSection(new LibraryFragment(), TAG_LIBRARY);
				return true;
			case ON_DEVICE:
				showSection(DownloadedIssuesFragment.newInstance(), TAG_LIBRARY_ISSUES);
				return true;
			case BOOKMARKS:
				showSection(PmBookmarksFragment.newInstance(), TAG_BOOKMARKS);
				return true;
			case MY_POCKETMAGS:
				showSection(MyPocketmagsFragment.newInstance(), null);
				return true;
			case VOUCHER:
				ActivityGiftActivation.start(getSupportFragmentManager().findFragmentById(R.id.content_frame));
				return true;
			case LOGIN:
				PopupLoginRegister.show(this);
				return true;
			default:
				return super.onNavigationItemSelected(navigationItem);
		}
	}

	/** The restore dialog's choices that a store of many titles offers. */
	@Override
	public void onFeatureSelected(int which) {
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (which == 0 && page instanceof StoreHomeFragment) {
			((StoreHomeFragment) page).onStoreRefresh();
		} else if (which == 1) {
			onNavigationItemSelected(NavItem.LOGIN);
		} else if (which == 2) {
			onNavigationItemSelected(NavItem.VOUCHER);
		} else if (which == 4) {
			OfflineFeatureLauncher.launch(appContext);
		}
	}

	/** Up goes to the content first (a page may have a pane to reopen); the drawer takes it otherwise. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return (item.getItemId() == android.R.id.home && page != null && page.onOptionsItemSelected(item))
				|| drawer.onHomeItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back from a page returns to its section, and from any other section to a loaded home.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 && homeLoaded
				&& getSupportFragmentManager().findFragmentByTag(TAG_HOME) == null) {
			refreshContent(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onResultReceived(int requestCode, int resultCode, Intent data) {
		// Purchase results go to the title's store page in front.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	// --------------------------------------------------------------------------------------------
	// - Called by the pm fragments
	// --------------------------------------------------------------------------------------------

	public void onFragmentAttached() {
		if (drawer != null) {
			drawer.closeDrawer();
		}
	}

	public void selectNavItem(NavItem item) {
		drawer.selectNavItem(item);
	}

	/** The session a title's store page is timed in: this activity's stats. */
	public StatsTracker getPmSession() {
		return statsTracker;
	}

	public void search(String query) {
		Fragment fragment = TitleListFragment.newInstance(TitleListFragment.TYPE_SEARCH, (ArrayList<Issue>) null, true);
		fragment.getArguments().putString("query", query);
		showPage(fragment);
	}

	public void showIssueList(int type, ArrayList<Issue> issues, String title) {
		showPage(TitleListFragment.newInstance(type, issues, title, true));
	}

	public void showMagazineList(int type, ArrayList<Magazine> magazines, String title) {
		showPage(TitleListFragment.newTitlesInstance(type, magazines, title));
	}

	public void showRecommendedList(int type, ArrayList<RecommendedTitle> titles, String title) {
		showPage(TitleListFragment.newRecommendedInstance(type, titles, title));
	}

	public void showStoreCategory(StoreCategory category) {
		showPage(PmCategoryFragment.newInstance(category));
	}

	public void showSubCategory(StoreSubCategory subCategory) {
		showPage(TitleListFragment.newInstance(TitleListFragment.TYPE_SUBCATEGORY, subCategory, true));
	}

	/** The issue's store page, which opens the issue's popup. */
	public void showIssuePage(Issue issue) {
		showPage(StoreHomeFragment.promptSubscribeDialog(issue));
	}

	/** The title's store page, opening its subscriptions when showSubs is set. */
	public void showMagazinePage(Magazine magazine, boolean showSubs) {
		showPage(StoreHomeFragment.newInstance(magazine, showSubs));
	}

	public void showTitleInfo(Magazine magazine) {
		showPage(TitleInfoFragment.newInstance(magazine));
	}

	/** The issues the user owns of one title. */
	public void openMagazine(Magazine magazine) {
		showPage(MagazineFragment.newInstance(magazine));
	}

	/** The full list of the user's subscriptions, from the "more" button of My store. */
	public void loadMoreTitles() {
		showPage(MySubscriptionsFragment.newInstance());
	}
}
