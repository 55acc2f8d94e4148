/*
 * Adds two buttons to the base drawer. setup finds them before the base setup runs and then
 * listens for their clicks. A click on either is tracked and forwarded to the callback as its
 * NavItem before the base click handling runs. selectNavItem highlights at most one of the two, on
 * top of whatever the base class highlights.
 */
package ui.drawer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvavo.magclonerreader.billing.EventTracker;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

/**
 * Navigation drawer of the multi-title store: the base drawer plus "My store" and "On device".
 */
public class PmNavigationDrawer extends NavigationDrawerBase {

	private TextView myStoreButton;
	private TextView onDeviceButton;

	public PmNavigationDrawer(NavigationCallback callback, int selectedItem) {
		this.callback = callback;
		this.selectedItem = selectedItem;
	}

	@Override
	public void setup(Bundle savedInstanceState, BaseActivity activity, Context context) {
		// Both fields are set before super.setup, because the overridden selectNavItem that it
		// calls would otherwise run while they are still null.
		myStoreButton = (TextView) activity.findViewById(R.id.drawer_button_my_pocketmags);
		onDeviceButton = (TextView) activity.findViewById(R.id.drawer_button_on_device);
		// super.setup highlights HOME through selectNavItem, which already unhighlights these two.
		super.setup(savedInstanceState, activity, context);
		myStoreButton.setOnClickListener(this);
		onDeviceButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == myStoreButton) {
			EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "MyPocketmags");
			callback.onNavigationItemSelected(NavItem.MY_POCKETMAGS);
		} else if (view == onDeviceButton) {
			EventTracker.trackEvent(context, "Navigation", "NavigationDrawer", "OnDevice");
			callback.onNavigationItemSelected(NavItem.ON_DEVICE);
		}
		// The base handler runs for every click, after any tracking and forwarding done here.
		super.onClick(view);
	}

	@Override
	public void selectNavItem(NavItem nav) {
		super.selectNavItem(nav);
		// Both are cleared first, so moving from one of them to the other, or to a base item,
		// leaves neither one highlighted by mistake.
		unhighlightButton(myStoreButton);
		unhighlightButton(onDeviceButton);
		if (nav == NavItem.MY_POCKETMAGS) {
			highlightButton(myStoreButton);
		} else if (nav == NavItem.ON_DEVICE) {
			highlightButton(onDeviceButton);
		}
	}
}
