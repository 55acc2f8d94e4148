/*
 * Store page for one magazine: it lists the magazine's issues and subscriptions and routes
 * purchases, price lookups and restores through a GooglePurchasing helper. The magazine, an
 * optional pending issue and a start-with-subscriptions flag arrive as arguments. onCreateView
 * reuses issues the base class already holds, or loads them through refreshIfStale, or restores
 * state after recreation. applyIssuePrices and applySubscriptionPrices ask the helper for store
 * details, and the helper answers through onIssuesReceived and onSubscriptionsReceived. Those two
 * write prices onto the items, save them with PriceFormatter and refresh the UI. onStart and
 * onStop register and unregister the magazine with PmSessionTracker.
 */
package pm.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import billing.Inventory;
import billing.SkuDetails;
import billing2.GooglePurchasing;
import billing2.GooglePurchasingRestore;
import billing2.PriceFormatter;
import billing2.SubscriptionPicker;

import pm.utils.PmSessionTracker;
import pm.ui.activities.ActivityPmHome;
import ui.store.BaseStoreIssuesFragment;

public class StoreHomeFragment extends BaseStoreIssuesFragment implements GooglePurchasing.PurchaseInventoryListener, SubscriptionPicker.SubscriptionSelectionListener {
	private final static String logTag = "FragmentPocketmagsStoreTitle";
	private static final  String magazineKey = "magazine";

	private static final  String issueKey = "issue";

	private static final  String showSubsKey = "showsubs";

	/**
	 * Assigned by createBillingHelper(). It is replaced on every onResume, and any path that runs
	 * before the first resume creates it on demand.
	 */
	private GooglePurchasing billingHelper;

	/**
	 * Set only when the host is an ActivityPmHome; onStart and onStop use it without a check.
	 */
	private ActivityPmHome homeActivity;



	/**
	 * startWithSubs is read back into pendingStartUp in onCreateView; no pending issue is stored
	 * on this path.
	 */
	public static StoreHomeFragment newInstance(Magazine magazine, boolean startWithSubs){
		StoreHomeFragment fragment = new StoreHomeFragment();
		Bundle args = new Bundle();
		args.putParcelable(magazineKey, magazine);
		args.putBoolean(showSubsKey, startWithSubs);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds the magazine from the issue and also stores the issue, which onCreateView reads into
	 * pendingIssue; the subs flag is not stored, so it reads as false.
	 */
	public static StoreHomeFragment promptSubscribeDialog(Issue issue) {
		StoreHomeFragment fragment = new StoreHomeFragment();
		Bundle args = new Bundle();
		args.putParcelable(magazineKey, new Magazine(issue));
		args.putParcelable(issueKey, issue);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ActivityPmHome) {
			homeActivity = (ActivityPmHome) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.showWelcome = false;
		super.context = getActivity();
		View v = inflater.inflate(R.layout.fragment_home_store, container, false);
		bindViews(v);
		// Issues still held by this same instance from an earlier view are shown at once, without
		// reloading.
		if (issues != null){
			loadingOverlay.setVisibility(View.GONE);
			onIssuesLoaded();
		} else {
			loadingOverlay.setVisibility(View.VISIBLE);
			if (savedInstanceState == null){
				// forceRefresh is always false on this path, so refreshIfStale never receives a
				// forced refresh from here.
				boolean forceRefresh = false;
				magazine = getArguments().getParcelable(magazineKey);
				pendingIssue = getArguments().getParcelable(issueKey);
				pendingStartUp = getArguments().getBoolean(showSubsKey, false);
				refreshIfStale(forceRefresh);
			} else {
				//we've been destroyed and recreated, restore fields
				restoreState(savedInstanceState);
			}
		}
		((BaseActivity)getActivity()).getSupportActionBar().setTitle(magazine.getName());
		((BaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return v;
	}

	@Override
	protected void applyIssuePrices() {
		super.applyIssuePrices();
		// When AppStoreHelper.isFeatureEnabled is true, only the base pricing runs and no
		// live issue prices are requested.
		if (!AppStoreHelper.isFeatureEnabled(context)) {
			TraceLog.verbose("GoogleHome", "Starting get issue prices");
			if (billingHelper == null) {
				createBillingHelper();
			}
			billingHelper.loadIssuePurchaseDetails(issues);
		}
	}

	@Override
	protected void showStartUpPopup() {

	}

	@Override
	protected void applySubscriptionPrices() {
		// With no subscriptions, nothing is priced and no store request is made.
		if (subscriptions != null) {
			try {
				// Prices saved earlier under each SubscriptionId are shown first. A failure here
				// is printed and does not stop the live request below.
				for (SubsInfoAppData subsObject : subscriptions.getSubsInfoAppData()) {
					subsObject.humanPrice = PriceFormatter.getHumanPrice(context, subsObject.SubscriptionId);
					subsObject.priceMicros = PriceFormatter.getPriceMicros(context, subsObject.SubscriptionId);
					subsObject.currencyLocale = PriceFormatter.getCurrencyLocale(context, subsObject.SubscriptionId);
				}
				updateSubscriptionUi();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (billingHelper == null) {
				createBillingHelper();
			}
			// Live prices come back asynchronously through onSubscriptionsReceived.
			billingHelper.loadSubscriptionDetails(subscriptions.getSubsInfoAppData());
		}
	}

	/**
	 * Builds the billing helper with this fragment as both the inventory and the subscription
	 * listener.
	 */
	private void createBillingHelper(){
		// Each call replaces the previous helper reference; the activity and the two null
		// arguments are passed as given.
		billingHelper = GooglePurchasing.getInstance(context,
				null,
				getActivity(), this, this, null);
	}

	@Override
	public void onSubscriptionSelected(SubsInfoAppData sub) {
		if (billingHelper == null){
			createBillingHelper();
		}
		// Auto-renewing and credit subscriptions take separate purchase paths, and only the credit
		// path receives the magazine.
		if (sub.IsAutorenewable) {
			billingHelper.startAutoSubPurchase(sub);
		} else {
			billingHelper.startCreditSubPurchase(sub, magazine);
		}
	}

	@Override
	public void onStoreRefresh() {
		// When offline, only a toast is shown. When online, purchases are restored first, and data
		// is reloaded with both flags true once the restore callback fires.
		if (!AppUtils.isOnline(context)){
			DialogHelper.showSavedToast(context);
		} else {
			if (billingHelper == null) {
				createBillingHelper();
			}
			billingHelper.restorePurchases(new GooglePurchasingRestore.RestoreCallback(){

				@Override
				public void onRestoreFinished() {
					reloadData(true, true);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//recreate the billing helper on every resume
		createBillingHelper();
	}

	@Override
	public void buyIssue(final Issue issue){
		if (billingHelper == null) {
			createBillingHelper();
		}
		// The issue's AndroidInAppPurchaseString is the product id for the purchase; the same
		// string keys its SKU and saved price in onIssuesReceived.
		billingHelper.purchaseIssue(context, issue, issue.AndroidInAppPurchaseString);
	}

	@Override
	public void onItemAlreadyOwned() {
		// An item that is already owned triggers the same restore-and-reload path as a manual
		// refresh, so the restored purchases reflect ownership.
		onStoreRefresh();
	}

	@Override
	public void onIssuesReceived(Inventory inventory) {
		TraceLog.verbose(logTag, "Recieved IAP inventory");
		// A null inventory, or issues not yet loaded, leaves the grid untouched.
		if (inventory != null && issues != null) {
			TraceLog.verbose(logTag, "Looping through IAPs and issues");
			for (Issue issue: issues) {
				SkuDetails skuDetails = inventory.getSkuDetails(issue.AndroidInAppPurchaseString);
				// Issues without a matching SKU keep their current price. A matched issue takes
				// the store price, which is also saved under its product id for later loads.
				if (skuDetails != null) {
					issue.humanPrice = skuDetails.getPrice();
					issue.priceMicros = skuDetails.getPriceMicros();
					issue.currencyLocale = skuDetails.getCurrencyLocale();
					PriceFormatter.savePrice(context, issue.AndroidInAppPurchaseString, skuDetails.getPrice(), skuDetails.getPriceMicros(), skuDetails.getCurrencyLocale());
				}
			}
			bindLatestIssue();
			setupIssueGrid();
			updateSubscriptionUi();
		}
	}

	@Override
	public void onSubscriptionsReceived(Inventory inventory) {
		TraceLog.verbose(logTag, "Received Subscription inventory");
		if (inventory != null) {
			try {
				// A subscription's SKU is looked up by InAppPurchaseString, but its price is saved
				// under SubscriptionId, the key applySubscriptionPrices reads back from
				// PriceFormatter.
				for (SubsInfoAppData subsObject : subscriptions.getSubsInfoAppData()) {
					SkuDetails skuDetails = inventory.getSkuDetails(subsObject.InAppPurchaseString);
					if (skuDetails != null) {
						subsObject.humanPrice = skuDetails.getPrice();
						subsObject.priceMicros = skuDetails.getPriceMicros();
						subsObject.currencyLocale = skuDetails.getCurrencyLocale();
						PriceFormatter.savePrice(context, subsObject.SubscriptionId, skuDetails.getPrice(), skuDetails.getPriceMicros(), skuDetails.getCurrencyLocale());
					}
				}
				updateSubscriptionUi();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void subscribeToIssue(Issue issue) {
		if (billingHelper == null) {
			createBillingHelper();
		}
		billingHelper.subscribeToIssue(true, issue);
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GoogleHomeFragment", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The helper's billing client gets the first chance at the result. Anything it does not
		// handle, and any exception while passing the result on, falls through to the default
		// fragment handling.
		try {
			if (billingHelper == null) {
				createBillingHelper();
			}

			// Pass on the activity result to the helper for handling
			if (!billingHelper.billingClient.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so pass it on
				super.onActivityResult(requestCode, resultCode, data);
			} else {
                Log.d("billing", "onActivityResult handled by IABUtil.");
			}
		} catch (Exception e) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final MenuItem item = menu.findItem(R.id.menu_title_info);
		// The title-info item must exist in the menu; this page forces it visible.
		item.setVisible(true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == android.R.id.home) {
			// Up closes the whole hosting activity rather than returning to an earlier fragment.
			getActivity().finish();
			handled = true;
		} else if (item.getItemId() == R.id.menu_title_info){
			((ActivityPmHome) getActivity()).showTitleInfo(magazine);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public IssueDownloadService2 getDownloadService() {
		// This fragment provides no download service, so callers get null.
		return null;
	}
	/**
	 * The magazine is saved under its own key alongside the base-class state.
	 */
	private static final String MAG_KEY = "magobj";
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(MAG_KEY, magazine);
	}
	@Override
	public void restoreState(Bundle savedInstanceState){
		// The magazine is read before the base restore runs.
		magazine = savedInstanceState.getParcelable(MAG_KEY);
		super.restoreState(savedInstanceState);
	}

	public Magazine getMagazine() {
		return magazine;
	}

	//activity lifecycle
	@Override
	public void onStart() {
		super.onStart();
		// Requires homeActivity from onAttach and magazine from onCreateView or restoreState.
		PmSessionTracker.register(homeActivity.getPmSession(), homeActivity, magazine);
	}

	@Override
	public void onStop() {
		super.onStop();
		PmSessionTracker.unregister(homeActivity.getPmSession(), homeActivity, magazine);
	}
}
