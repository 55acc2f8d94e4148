/*
 * Wires a navigation drawer into a BaseActivity: setup looks up the drawer views, attaches an
 * ActionBarDrawerToggle and gives each drawer button a click handler that logs an EventTracker
 * event, acts, and then closes the drawer. Home, library and bookmarks share the onClick method
 * and report through the callback, while the other buttons open dialogs, screens or web pages
 * directly. selectNavItem marks one of those three as current. setup must run before any other
 * method, since it assigns the fields they use, and callback is left for subclasses to set.
 */
package ui.drawer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.billing.EventTracker;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.thebestyou.bestyou.R;

import ui.activities.ActivityBrandedHome;
import ui.dialogs.RestoreDialogFragment;
import ui.dialogs.WebPageLauncher;
import ui.popups.PopupLoginRegister;
import ui.preferences.SettingsActivity;

/**
 * Base setup for the navigation drawer.
 */
public abstract class NavigationDrawerBase implements View.OnClickListener {
	
	/**
	 * Receives home, library, bookmark and voucher selections; the base class never assigns it, so
	 * a subclass must set it before any of those buttons is clicked.
	 */
	protected NavigationCallback callback;
	protected DrawerLayout drawerLayout;
	private LinearLayout leftDrawer;
	private ActionBarDrawerToggle drawerToggle;
	protected int selectedItem;
	protected Context context;
	private TextView homeButton;
	private TextView libraryButton;
	private TextView bookmarksButton;
	private ActionBar actionBar;
	/**
	 * Passed to the restore dialog when the restore button is clicked; the base class only reads
	 * it, so it stays false unless a subclass sets it.
	 */
	protected boolean hasPrintSubscription;
	private Button loginButton;

	/**
	 * context is stored first because the drawer callbacks and highlight helpers read it. The
	 * toggle's overrides run only after setup returns, so they can use loginButton even though it
	 * is looked up further down.
	 */
	public void setup(Bundle savedInstanceState, final BaseActivity activity, final Context context) {
		this.context = context;
		
		actionBar = activity.getSupportActionBar();

		leftDrawer = (LinearLayout) activity.findViewById(R.id.left_drawer);

		drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

		drawerToggle = new ActionBarDrawerToggle(activity, /* host Activity */
		drawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Refreshes the options menu so it can follow the drawer state; only an
				// ActivityBrandedHome host hears about the close, as CLOSED_DRAWER, and it is
				// called directly rather than through callback.
				activity.supportInvalidateOptionsMenu();
				if (activity instanceof ActivityBrandedHome) {
					((ActivityBrandedHome) activity).onNavigationItemSelected(NavItem.CLOSED_DRAWER); 
				}				
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				activity.supportInvalidateOptionsMenu();
				
				// Re-checks the login setting each time the drawer opens, so the button follows
				// changes made while the drawer was shut.
				if(DeviceDetails.isLoginEnabled(NavigationDrawerBase.this.context)) {
                                    loginButton.setVisibility(View.VISIBLE);
                                } else {
                                    loginButton.setVisibility(View.GONE);
                                }
			}
		};
		// The toggle doubles as the drawer listener, which is how the open and close overrides
		// above get called.
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		
		homeButton = (TextView) activity.findViewById(R.id.drawer_button_home);
		libraryButton = (TextView) activity.findViewById(R.id.drawer_button_library);
		bookmarksButton = (TextView) activity.findViewById(R.id.drawer_button_bookmarks);
		homeButton.setOnClickListener(this);
		libraryButton.setOnClickListener(this);
		bookmarksButton.setOnClickListener(this);

		loginButton = (Button) activity.findViewById(R.id.drawer_button_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "Login");
                                // If login has been turned off since the drawer opened, the button
                                // is hidden instead of showing the popup; the drawer closes either
                                // way.
                                if(DeviceDetails.isLoginEnabled(context)) {
                                    PopupLoginRegister.show(activity);
                                } else {
                                    loginButton.setVisibility(View.GONE);
                                }
				drawerLayout.closeDrawers();
			}
		});		
		
		View button = activity.findViewById(R.id.drawer_button_voucher);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "Voucher");
				callback.onNavigationItemSelected(NavItem.VOUCHER);
				drawerLayout.closeDrawers();
			}
		});

		button = activity.findViewById(R.id.drawer_button_restore);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "Restore");
				// The flag is read at click time, so a value set after setup still reaches the
				// dialog.
				DialogFragment dialog = RestoreDialogFragment.newInstance(hasPrintSubscription);
				dialog.show(activity.getSupportFragmentManager(), "restoredialog");
				drawerLayout.closeDrawers();
			}
		});

		button = activity.findViewById(R.id.drawer_button_settings);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "Settings");
				SettingsActivity.open(activity);
				drawerLayout.closeDrawers();
			}
		});

		button = activity.findViewById(R.id.drawer_button_help);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "Help");
				String link;
				// Tablets and phones get different help pages; both carry the app's title id as a
				// query parameter.
				if (AppUtils.isTablet(activity)) {
					link = "http://www.reader-help.example/information/android/androidamazon.aspx?titleid="+AppStoreHelper.getTitleId(activity);
				} else {
					link = "http://www.reader-help.example/information/android/androidgoogle.aspx?titleid="+AppStoreHelper.getTitleId(activity);
				}
				WebPageLauncher.launch(activity, link);
				drawerLayout.closeDrawers();
			}
		});
		
		// Shows the home icon as the drawer indicator and makes it clickable, which
		// onHomeItemSelected then handles.
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);

		
		// Starts with home highlighted.
		selectNavItem(NavItem.HOME);

		// Only turns the button visible here; it is hidden again when the drawer opens, or when it
		// is clicked, while login is off.
		if(DeviceDetails.isLoginEnabled(context)) {
                    loginButton.setVisibility(View.VISIBLE);
                }
	}
	
	/**
	 * Both open and close check the current state first, so a repeated call does nothing.
	 */
	public void openDrawer() {
		if (!drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.openDrawer(leftDrawer);
		}
	}

	public void closeDrawer() {
		if (drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.closeDrawer(leftDrawer);
		}
	}

	/**
	 * Returns true only for the action bar home item, toggling the drawer; any other item returns
	 * false so the activity can handle it.
	 */
	public boolean onHomeItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == android.R.id.home) {
			result = true;
			if (drawerLayout.isDrawerOpen(leftDrawer)) {
				drawerLayout.closeDrawer(leftDrawer);
			} else {
				drawerLayout.openDrawer(leftDrawer);
			}
		}

		return result;
	}

	/**
	 * Delegates to the toggle created in setup, so it must not be called before setup; syncState
	 * makes the indicator match whether the drawer is open.
	 */
	public void syncDrawerState() {
		drawerToggle.syncState();
	}

	/**
	 * Passes configuration changes to the toggle so its indicator can adapt.
	 */
	public void onConfigChanged(Configuration newConfig) {
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Only HOME, LIBRARY, BOOKMARKS, VOUCHER and CLOSED_DRAWER are sent from this class; the other
	 * values are not sent here.
	 */
	public enum NavItem {
		HOME, LIBRARY, ON_DEVICE, BOOKMARKS,MY_POCKETMAGS, VOUCHER, SETTINGS, HELP, PRINT_SUB, LOGIN, RESTORE, CLOSED_DRAWER, OTHER
	}

	/**
	 * Shared handler for the three main buttons, matched by identity; a view that matches none
	 * reports nothing but still closes the drawer.
	 */
	@Override
	public void onClick(View view) {
		if (view == homeButton) {
			EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "Home");
			callback.onNavigationItemSelected(NavItem.HOME);
		} else if (view == libraryButton) {
			EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "Library");
			callback.onNavigationItemSelected(NavItem.LIBRARY);
		} else if (view == bookmarksButton) {
			EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "Bookmarks");
			callback.onNavigationItemSelected(NavItem.BOOKMARKS);
		}
		drawerLayout.closeDrawers();
	}

	/**
	 * Resets all three buttons before highlighting one, so at most one is marked; a NavItem
	 * outside the switch, such as VOUCHER, leaves none highlighted. The action bar elevation is
	 * set to zero on every call.
	 */
	public void selectNavItem(NavItem nav) {
		unhighlightButton(homeButton);
		unhighlightButton(libraryButton);
		unhighlightButton(bookmarksButton);
		actionBar.setElevation(0f);
		switch (nav) {
		case HOME:
			highlightButton(homeButton);
			break;
		case LIBRARY:
			highlightButton(libraryButton);
			break;
		case BOOKMARKS:
			highlightButton(bookmarksButton);
			break;
		}
	}

	protected void highlightButton(TextView textView) {
		textView.setTextColor(context.getResources().getColor(R.color.app_brand_colour));
		// Disabling the highlighted button stops it from firing onClick, so the current section
		// cannot be picked again.
		textView.setEnabled(false);
		textView.setBackgroundColor(context.getResources().getColor(R.color.home_navigation_drawer_item_bgr_selected));
	}

	protected void unhighlightButton(TextView textView) {
		
		// Restores the theme's selectableItemBackground, looked up afresh on each call; the
		// TypedArray is recycled as soon as the drawable is read.
		int[] attrs = new int[] {android.R.attr.selectableItemBackground};
		TypedArray ta = context.obtainStyledAttributes(attrs);
		Drawable drawableFromTheme = ta.getDrawable(0);
		ta.recycle();
		
		textView.setTextColor(context.getResources().getColor(R.color.navigation_drawer_text));
		textView.setBackgroundDrawable(drawableFromTheme);
		// Re-enabling undoes highlightButton's disable, making the button clickable again.
		textView.setEnabled(true);
	}

}
