/*
 * Extends the base drawer with a more-from-publisher button and two background requests made once
 * during setup. One shows that button only when the publisher has more than one title; the other
 * sets hasPrintSubscription, which the base class passes to the restore dialog. Both ignore
 * errors, leaving the button as laid out and the flag false.
 */
package ui.drawer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import api.IssueApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.billing.EventTracker;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.thebestyou.bestyou.R;

import ui.activities.ActivityMoreFromPublisher;

/**
 * Additional navigation drawer for publisher apps.
 */
public class PublisherNavigationDrawer extends NavigationDrawerBase {

	private Button morePublisherButton;

	/**
	 * Fills the base class's callback and selectedItem fields, since the base class has no
	 * constructor that sets them.
	 */
	public PublisherNavigationDrawer(NavigationCallback callback, int selectedItem) {
		this.callback = callback;
		this.selectedItem = selectedItem;
	}

	@Override
	public void setup(Bundle savedInstanceState, final BaseActivity activity, Context context) {
		// super.setup runs first because it assigns context and drawerLayout, which the new
		// listener and both requests use.
		super.setup(savedInstanceState, activity, context);
		morePublisherButton = (Button) activity.findViewById(R.id.drawer_button_morefrompub);
		morePublisherButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EventTracker.trackEvent(PublisherNavigationDrawer.this.context, "Navigation", "NavigationDrawer", "MoreFromPublisher");
				ActivityMoreFromPublisher.start(activity);
				drawerLayout.closeDrawers();
			}
		});
		loadPublisherTitles();
		loadPrintSubscription();
	}

	private void loadPrintSubscription() {
		Magazine magazine = AppStoreHelper.createMagazineInfo(context);
		IssueApi.getInstance(context).fetchPrintSubs(context, magazine.getTitleGuid(), new Response.Listener<GetPrintSubs>() {
			@Override
			public void onResponse(GetPrintSubs result) {
				// Only ever sets the flag to true; a null result, a missing value or no
				// subscription leaves it unchanged.
				if (result != null && result.value != null && result.value.HasPrintSubscription) {
					hasPrintSubscription = true;
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// errors are ignored
			}
		});
	}

	private void loadPublisherTitles() {
		IssueApi.getInstance(context).fetchPublisherTitles(context, context.getString(R.string.guid), new Response.Listener<GetPublisherTitles>() {
			@Override
			public void onResponse(GetPublisherTitles result) {
				// Needs two or more titles: a list of 2 shows the button, while a list of 1 leaves
				// it as the layout set it.
				if (result != null && result.value != null && result.value.PublisherTitlesInfo != null && result.value.PublisherTitlesInfo.size() > 1) {
					morePublisherButton.setVisibility(View.VISIBLE);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// errors are ignored
			}
		});
	}

}
