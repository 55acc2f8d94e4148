/*
 * Prices, sells and restores issues and subscriptions through Google Play billing for the home
 * store screen. GooglePurchasing loads SKU details and calls back onIssuesReceived or
 * onSubscriptionsReceived, which copy price, micros and currency locale onto the models, save them
 * with PriceFormatter and redraw. Subscription prices are first shown from those saved values,
 * then refreshed live. An already-owned error turns into a restore, which reloads data when it
 * finishes.
 */
package ui.store;

import android.content.Intent;
import android.util.Log;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.TraceLog;

import billing.Inventory;
import billing.SkuDetails;
import billing2.GooglePurchasing;
import billing2.GooglePurchasingRestore;
import billing2.PriceFormatter;
import billing2.PurchaseHandler;
import push.google.GooglePushSetup;

public class GoogleHomeFragment extends BaseHomeFragment implements GooglePurchasing.PurchaseInventoryListener, PurchaseHandler.AlreadyOwnedListener {

    private static final String TAG = "GoogleHome";
    /**
     * Built by setUpBilling when null at each entry point, and rebuilt on every onResume.
     */
    private GooglePurchasing billing;

    public GoogleHomeFragment() {
    }

    @Override
    protected void applyIssuePrices() {
        super.applyIssuePrices();
        // When this check is true, only the base pricing applies and no SKU details are loaded.
        if (AppStoreHelper.isFeatureEnabled(context)) {
            return;
        }
        TraceLog.verbose("GoogleHome", "Starting get issue prices");
        if (billing == null) {
            setUpBilling();
        }
        billing.loadIssuePurchaseDetails(issues);
    }

    @Override
    protected void applySubscriptionPrices() {

        // Saved prices are applied first, so the UI has values before the live request answers; an
        // error there is printed and the live request below still runs. A null subscriptions
        // object skips both.
        if (subscriptions != null) {
            try {
                for (SubsInfoAppData subsObject : subscriptions.getSubsInfoAppData()) {
                    subsObject.humanPrice = PriceFormatter.getHumanPrice(context, subsObject.SubscriptionId);
                    subsObject.priceMicros = PriceFormatter.getPriceMicros(context, subsObject.SubscriptionId);
                    subsObject.currencyLocale = PriceFormatter.getCurrencyLocale(context, subsObject.SubscriptionId);
                }
                updateSubscriptionUi();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (billing == null) {
                setUpBilling();
            }
            billing.loadSubscriptionDetails(subscriptions.getSubsInfoAppData());
        }
    }

    private void setUpBilling() {
        // This fragment is passed as both the inventory listener and the already-owned listener;
        // the other two arguments are null.
        billing = GooglePurchasing.getInstance(
                context,
                null,
                getActivity(),
                this,
                this,
                null);
    }

    @Override
    public void onSubscriptionSelected(SubsInfoAppData sub) {
        if (billing == null) {
            setUpBilling();
        }
        // Auto-renewing subscriptions use startAutoSubPurchase; any other goes through
        // startCreditSubPurchase with the current magazine.
        if (sub.IsAutorenewable) {
            billing.startAutoSubPurchase(sub);
        } else {
            billing.startCreditSubPurchase(sub, magazine);
        }
    }

    @Override
    public void onStoreRefresh() {
        if (!AppUtils.isOnline(context)) {
            DialogHelper.showSavedToast(context);
        } else {
            if (billing == null) {
                setUpBilling();
            }
            // Offline only shows a toast; online, data reloads once the restore callback fires.
            billing.restorePurchases(new GooglePurchasingRestore.RestoreCallback() {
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

        setUpBilling();
    }

    @Override
    public void buyIssue(Issue issue) {
        if (billing == null) {
            setUpBilling();
        }
        // Google purchases use AndroidInAppPurchaseString as the SKU, where the Amazon fragment
        // uses AmazonSku.
        billing.purchaseIssue(context, issue, issue.AndroidInAppPurchaseString);
    }

    @Override
    public void onItemAlreadyOwned() {
        onStoreRefresh();
    }

    @Override
    public void onIssuesReceived(Inventory inventory) {
        try {
            TraceLog.verbose("GoogleHome", "Recieved IAP inventory");

            // Nothing happens when inventory or issues is null, and issues without SKU details
            // keep their earlier price. Only IllegalStateException is caught, so other exceptions
            // from this loop propagate.
            if (inventory != null && issues != null) {
                TraceLog.verbose("GoogleHome", "Looping through IAPs and issues");

                for (Issue issue : issues) {
                    SkuDetails skuDetails = inventory.getSkuDetails(issue.AndroidInAppPurchaseString);

                    if (skuDetails != null) {
                        issue.humanPrice = skuDetails.getPrice();
                        issue.priceMicros = skuDetails.getPriceMicros();
                        issue.currencyLocale = skuDetails.getCurrencyLocale();
                        PriceFormatter.savePrice(context, issue.AndroidInAppPurchaseString, skuDetails.getPrice(), skuDetails.getPriceMicros(), skuDetails.getCurrencyLocale());

                    }
                }
                bindLatestIssue();
                setupIssueGrid();

                // The subscription UI is refreshed too, along with the issue views.
                updateSubscriptionUi();
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSubscriptionsReceived(Inventory inventory) {
        TraceLog.verbose("GoogleHome", "Recieved Subscription inventory");

        if (inventory != null) {
            try {
                for (SubsInfoAppData subsObject : subscriptions.getSubsInfoAppData()) {
                    // Details are looked up by InAppPurchaseString but saved under SubscriptionId,
                    // the key that applySubscriptionPrices reads back from PriceFormatter.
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
    protected void subscribeOnFirstLaunch() {
    }

    @Override
    protected void registerForPush() {
        GooglePushSetup gcmSetup = new GooglePushSetup(getActivity());

        gcmSetup.checkRegistration();
    }

    @Override
    protected void subscribeToIssue(Issue issue) {
        if (billing == null) {
            setUpBilling();
        }
        billing.subscribeToIssue(true, issue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GoogleHomeFragment", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing client gets the result first; an unhandled result, or any exception while
        // forwarding, goes to the base class handler so the result still reaches normal handling.
        try {
            if (billing == null) {
                setUpBilling();
            }

            // Pass on the activity result to the helper for handling
            if (!billing.billingClient.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("billing", "onActivityResult handled by IABUtil.");
            }
        } catch (Exception e) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
