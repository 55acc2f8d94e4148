/*
 * Runs the home screen, which has a navigation drawer and a single content frame that shows one of
 * three tagged fragments: "HOME", "LIBRARY" or "BOOKMARKS". Drawer items, feature picks and some
 * activity results are routed either to a fragment swap or to an action on the fragment in the
 * frame. Actions on that fragment first call refreshContent(false) and then currentHomeFragment(),
 * which applies pending transactions and casts the frame's fragment. Page tracking, title
 * configuration and push registration run only on a fresh start, not when the activity is
 * recreated from saved state.
 */
package ui.activities;

import licensing.LicenseChecker;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.amazon.device.messaging.ADM;
import com.dorvavo.magclonerreader.billing.PageTracker;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.reader.controller.PageChangeListener;
import com.dorvavo.magclonerreader.reader.controller.ReaderController;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import helpers.AppPreferences;
import helpers.OfflineFeatureLauncher;
import push.google.GooglePushSetup;
import ui.drawer.NavigationCallback;
import ui.drawer.NavigationDrawerBase.NavItem;
import ui.drawer.PublisherNavigationDrawer;
import ui.store.AmazonHomeFragment;
import ui.store.BaseStoreIssuesFragment;
import ui.store.BookmarksFragment;
import ui.store.GoogleHomeFragment;
import ui.store.StoreHomeFragment;

public class ActivityBrandedHome extends ActivityHome implements NavigationCallback {

	/**
	 * Created in onPreCreate. Some callbacks check it for null and others use it directly.
	 */
	private PublisherNavigationDrawer drawer;
	/**
	 * Built on every onCreate, including recreation, so onDestroy can always unregister it.
	 */
	private ReaderController reader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage_branded);
		// Must follow setContentView. The drawer is used later without a null check in
		// showLibrary, showBookmarks, onOptionsItemSelected and dismissPromoIfShown.
		onPreCreate(savedInstanceState);
		// A null bundle means a fresh start. After a rotation or a restore, these one-time steps
		// are skipped.
		if (savedInstanceState == null) {
			prepareHome();
			//track that we opened the app
			PageTracker.trackPage(this, "Homepage", true);
			Magazine m = AppStoreHelper.createMagazineInfo(this);
			// The title configuration is skipped when no stats tracker exists, but push setup
			// still runs.
			if(statsTracker != null){
				statsTracker.applyTitleConfiguration(m.getTitleId(), appContext.getResources().getConfiguration());
			}
			setupPushNotifications();
		}
		reader = new ReaderController(this, new PageChangeListener() {
			
			@Override
			public void onPageChanged(int fromPage, int toPage, Issue issue, boolean isCustom) {
			}
		});
	}
	
	/**
	 * Tablets register with Amazon Device Messaging; all other devices hand off to
	 * GooglePushSetup.checkRegistration.
	 */
	private void setupPushNotifications(){
		if(AppUtils.isTablet(this)){
			boolean admAvailable = false;
			try{
				// Probes at runtime whether the ADM class is present. If it is absent, the error
				// is logged and ADM is never touched.
				Class.forName("com.amazon.device.messaging.ADM");
				admAvailable = true;
			}catch(ClassNotFoundException e){
				e.printStackTrace();
				TraceLog.error("PUSH", "ADM is missing");
			}

			if(admAvailable){
				try{
					ADM adm = new ADM(this);
					// Registers only when there is no registration ID yet, so later launches don't
					// register again.
					if (adm.getRegistrationId() == null)
					{
						TraceLog.verbose("PUSH", "registering user");
						adm.startRegister();
					}
				}catch(SecurityException sex){
					sex.printStackTrace();
					TraceLog.error("PUSH", "Missing the permission in the manifest!!!!!!");
				}catch(Exception ex){
					ex.printStackTrace();
					TraceLog.error("PUSH", "Error initialising ADM");
				}
			}
		}else{
			GooglePushSetup gcmSetup = new GooglePushSetup(this);
			gcmSetup.checkRegistration();
		}
	}

	private void prepareHome() {
	}

	@Override
	public void loadIssues(boolean refresh, boolean checkIntents) {
		try {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("HOME");
			if (fragment == null) {
				if (AppUtils.isTablet(appContext)) {
					fragment = new AmazonHomeFragment();
				} else {
					fragment = new GoogleHomeFragment();
				}
			}
			// commitAllowingStateLoss lets this replace run even after state has been saved, where
			// commit() would throw.
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "HOME").commitAllowingStateLoss();
			if (drawer != null) {
				drawer.selectNavItem(NavItem.HOME);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * commit() throws IllegalStateException after state is saved. The exception is caught, and in
	 * that case the drawer selection below is skipped.
	 */
	private void showLibrary() {
		try {
			Fragment library = getSupportFragmentManager().findFragmentByTag("LIBRARY");
			if (library == null) {
				library = new StoreHomeFragment();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, library, "LIBRARY").commit();
			drawer.selectNavItem(NavItem.LIBRARY);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	private void showBookmarks() {
		try {
			// The item is selected before the commit, so it stays highlighted even if the commit
			// throws.
			drawer.selectNavItem(NavItem.BOOKMARKS);
			Fragment bookmarks = getSupportFragmentManager().findFragmentByTag("BOOKMARKS");
			if (bookmarks == null) {
				bookmarks = new BookmarksFragment();
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, bookmarks, "BOOKMARKS").commit();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the activity only while the home fragment is shown. From the library or
		// bookmarks, it calls refreshContent(false) instead.
		Fragment home =  getSupportFragmentManager().findFragmentByTag("HOME");
		if (home == null) {
			refreshContent(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPreCreate(Bundle savedInstanceState) {
		drawer = new PublisherNavigationDrawer(this, 0);
		drawer.setup(savedInstanceState, this, this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncs the drawer once the activity's restored state has been applied.
		super.onPostCreate(savedInstanceState);
		if (drawer != null) {
			drawer.syncDrawerState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawer != null) {
			drawer.onConfigChanged(newConfig);
		}
	}

	@Override
	public boolean onNavigationItemSelected(NavItem navigationItem) {
		boolean handled = true;
		if (navigationItem == NavItem.LIBRARY) {
			showLibrary();
		} else if (navigationItem == NavItem.BOOKMARKS) {
			showBookmarks();
		} else if (navigationItem == NavItem.VOUCHER) {
			refreshContent(false);
			currentHomeFragment().openGiftActivation();
		} else if (navigationItem == NavItem.PRINT_SUB) {
			refreshContent(false);
			currentHomeFragment().openPrintSubscriptionWebView();
		} else if (navigationItem == NavItem.RESTORE) {
			refreshContent(false);
			currentHomeFragment().showRestoreDialog();
		} else if (navigationItem == NavItem.LOGIN) {
			refreshContent(false);
			currentHomeFragment().showLoginIfNeeded();
		} else if (navigationItem == NavItem.CLOSED_DRAWER) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// The hint is shown only when the frame currently holds a store issues fragment;
			// otherwise a closed drawer does nothing.
			if (f instanceof BaseStoreIssuesFragment) {
				((BaseStoreIssuesFragment) f).showSpecialsHint();
			}
		} else {
			handled = super.onNavigationItemSelected(navigationItem);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer gets the first chance at the item, such as its toggle; anything it declines
		// goes to the superclass.
		return drawer.onHomeItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onFeatureSelected(int which) {
		// Every feature except 4 needs a connection. For example, which=2 while offline only shows
		// the toast, while which=4 while offline still launches the offline feature.
		if (which != 4 && !AppUtils.isOnline(appContext)) {
			DialogHelper.showSavedToast(appContext);
		} else {
			switch (which) {
				case 0:
					refreshContent(false);
					currentHomeFragment().onStoreRefresh();
					break;
				case 1:
					refreshContent(false);
					currentHomeFragment().showLoginIfNeeded();
					break;
				case 2:
					refreshContent(false);
					currentHomeFragment().openGiftActivation();
					break;
				case 3:
					refreshContent(false);
					currentHomeFragment().openPrintSubscriptionWebView();
					break;
				case 4:
					OfflineFeatureLauncher.launch(appContext);
					break;
				// Unknown values do nothing.
				default:
					break;
			}
		}
	}

	private BaseStoreIssuesFragment currentHomeFragment() {
		// Applies replaces that were committed but have not run yet, such as the one in
		// loadIssues, so the lookup sees the new fragment. The cast throws ClassCastException if
		// the frame holds another type, such as BookmarksFragment.
		getSupportFragmentManager().executePendingTransactions();
		return (BaseStoreIssuesFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	public LicenseChecker getAccountHelper() {
		// Creates the checker lazily on first use; later calls return the same instance.
		if (licenseChecker == null) {
			initLicenseChecker();
		}
		return licenseChecker;
	}
	
	public boolean dismissPromoIfShown() {
		// Returns the stored preference flag and opens the drawer when it is set.
		boolean showing = AppPreferences.shouldOpenDrawer(appContext);
		if (showing) {
			drawer.openDrawer();
		}
		return showing;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 3007 opens the print subscription view whatever the request code is. All
		// other results go to the superclass.
		if (resultCode == 3007) {
			refreshContent(false);
			currentHomeFragment().openPrintSubscriptionWebView();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before the superclass teardown runs.
		reader.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onResultReceived(int requestCode, int resultCode, Intent data) {
		// Forwards results only to the home fragment. When it is not attached under "HOME", the
		// result is dropped.
		Fragment frag = getSupportFragmentManager().findFragmentByTag("HOME");
		if (frag != null) {
			frag.onActivityResult(requestCode, resultCode, data);
		}
		
	}

}
