/*
 * Prices, sells and restores issues and subscriptions through the Amazon app store for the home
 * store screen. Prices are requested from AmazonPurchasing and arrive in onItemData, which reports
 * and drops paid, unowned issues whose SKUs the store lacks, copies entitled item prices onto
 * matching issues and redraws. Each purchase or restore path builds the billing field when it is
 * null, and onResume always rebuilds it. Push registration uses ADM only when its class loads.
 */
package ui.store;

import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import billing2.AmazonPurchasing;
import billing2.AmazonPurchasingListener;
import billing2.AmazonUserManager;
import billing2.PriceFormatter;
import api.IssueApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ui.activities.ActivityBrandedHome;

public class AmazonHomeFragment extends BaseHomeFragment implements AmazonPurchasingListener {

    private static final String TAG = "GoogleHome";
    /**
     * Built by setUpBilling; entry points build it when null, so calls that come before onResume
     * still find one.
     */
    private AmazonPurchasing billing;
    /**
     * Set only after a first-launch restore starts, and never cleared; onRestoreComplete shows its
     * dialog only when this is true and purchases were restored.
     */
    private boolean autoSubscribeStarted;

    public AmazonHomeFragment() {
    }

    @Override
    protected void applyIssuePrices() {
        super.applyIssuePrices();
        // When this check is true, only the base pricing applies and no Amazon item data is
        // requested.
        if (AppStoreHelper.isFeatureEnabled(context)) {
            return;
        }
        TraceLog.verbose("AmazonHome", "Starting get issue prices");
        if (billing == null) {
            setUpBilling();
        }

        // Collect the SKUs of paid issues
        Set<String> skus = new HashSet<>();
        // Counts only issues that pass the filter, so the cap of 99 applies to qualifying issues:
        // with 120 paid issues of distinct SKUs, the loop stops after the 99th is added. A SKU
        // shared by two issues is counted twice but stored once.
        int i = 0;
        for (Issue issue : issues) {
            // At most 99 SKUs are requested
            if (i >= 99) {
                break;
            }
            // Skips free issues (PricingTier 0 or below) and SKUs that are null, empty or the
            // literal text "null".
            if (issue.AmazonSku != null
                    && !issue.AmazonSku.equals("")
                    && !issue.AmazonSku.equals("null")
                    && issue.PricingTier > 0) {
                skus.add(issue.AmazonSku);
                i++;
            }
        }
        if (skus.size() != 0) {
            billing.requestIssueData(skus);
        }
    }

    @Override
    protected void applySubscriptionPrices() {
        Set<String> skus = new HashSet<>();

        // Only the first SubsInfoAppData is priced; this relies on billing and a non-empty
        // subscription list being in place already.
        skus.add(billing.getSubscriptionSku(subscriptions.getSubsInfoAppData().get(0)));
        billing
                .requestSubscriptionData(skus);
    }

    private void setUpBilling() {
        billing = new AmazonPurchasing(context, null, this, this, new AmazonUserManager.UserIdListener() {
            @Override
            public void onUserIdReceived(String amazonUserId) {
                // Falls back to the host activity for a lost context. The activity is finished
                // when context or the user id is still null, and the id goes to the
                // ActivityBrandedHome account helper while the host is attached.
                if (context == null) {
                    context = getActivity();
                }
                if (context == null || amazonUserId == null) {
                    getActivity().finish();
                }
                ActivityBrandedHome activity = (ActivityBrandedHome) getActivity();
                if (activity != null) {
                    activity.getAccountHelper().setAmazonUserId(context, amazonUserId);
                } else {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onSubscriptionSelected(SubsInfoAppData sub) {
        if (billing == null) {
            setUpBilling();
        }
        billing.purchaseSubscription(sub);
    }

    @Override
    public void onItemData(ItemDataResponse itemDataResponse) {

        // An offline response, or a null issue list, leaves the issues and the grid unchanged.
        if (AppUtils.isOnline(context)) {
            int notFree = 0;

            if (this.issues != null) {
                for (Issue is : this.issues) {
                    if (is.PricingTier > 0) {
                        notFree++;
                    }
                }
            } else {
                return;
            }

            if (notFree != 0) {
                Set<String> missingItems = itemDataResponse.getUnavailableSkus();

                if (missingItems.size() > 0) {
                    IssueApi.getInstance(context).sendReport(context,
                            "Missing IAPs - " + getString(R.string.app_name),
                            "Amazon: " + AppUtils.isTablet(context) + "\n\n" + missingItems.toString());

                    // Matches are gathered first and removed after the loops, since removing from
                    // this.issues while iterating it would throw ConcurrentModificationException.
                    // Only paid, unowned issues are removed; a free or owned issue with an
                    // unavailable SKU stays.
                    ArrayList<Issue> issuesToRemove = new ArrayList<>();

                    for (String missingSku : missingItems) {
                        for (Issue issue : this.issues) {
                            if (issue.AmazonSku != null && issue.AmazonSku.equals(missingSku) && !issue.isFree() && !issue.isOwned()) {
                                issuesToRemove.add(issue);
                            }
                        }
                    }
                    this.issues.removeAll(issuesToRemove);
                }

                Map<String, Item> items = itemDataResponse.getItemData();

                // Only ENTITLED items change anything: the first issue whose AmazonSku equals the
                // item SKU gets its humanPrice, which is saved under its
                // AndroidInAppPurchaseString with 0 micros and an empty locale. An exception on
                // one item is swallowed, so later items are still handled.
                for (String key : items.keySet()) {
                    try {
                        Item item = items.get(key);

                        if (item != null) {
                            if (item.getItemType() == Item.ItemType.ENTITLED) {
                                // We have an entitlement?
                                for (Issue issue : this.issues) {
                                    if (issue.AmazonSku != null && issue.AmazonSku.equals(item.getSku())) {
                                        issue.humanPrice = item.getPrice();
                                        PriceFormatter.savePrice(context, issue.AndroidInAppPurchaseString, item.getPrice(), 0L, "");
                                        break;
                                    }
                                }

                            } else if (item.getItemType() == Item.ItemType.SUBSCRIPTION) {

                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                this.bindLatestIssue();
                this.setupIssueGrid();
            }
        }
    }

    @Override
    public void onReceipt(Receipt reciept) {
    }

    @Override
    public void onIssueReceipt(Receipt receipt, Issue issue) {
    }

    @Override
    public void onBillingReady() {
    }

    @Override
    public void onRestoreComplete(boolean didRestore) {
        // Hides the progress dialog and reloads all data; the error dialog appears only for a
        // first-launch restore that found purchases.
        DialogHelper.dismissProgress();
        Toast.makeText(context, "Purchases restored. Refreshing data.", Toast.LENGTH_LONG).show();
        reloadData(true, true);
        if (didRestore && autoSubscribeStarted) {
            DialogHelper.showDefaultErrorDialog(context);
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
            billing.restorePurchases();

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces any existing billing object on every resume, unlike the null-checked calls
        // elsewhere.
        setUpBilling();
    }

    @Override
    public void buyIssue(Issue issue) {
        if (billing == null) {
            setUpBilling();
        }
        billing.purchaseIssue(context, issue, issue.AmazonSku);
    }

    @Override
    protected void subscribeToIssue(Issue issue) {
        if (billing == null) {
            setUpBilling();
        }
        billing.subscribeToIssue(true, issue);
    }

    @Override
    protected void subscribeOnFirstLaunch() {
        if (AppStoreHelper.isRestoreOnLaunchEnabled(context)) {
            // The restored flag is set before onStoreRefresh runs, so this happens at most once: a
            // later launch skips it even if the device was offline and nothing was restored.
            if (!AppPrefs.isRestored(context)) {
                AppPrefs.setRestored(context, true);
                onStoreRefresh();
                autoSubscribeStarted = true;
            }
        }
    }

    @Override
    protected void openSubscriptions() {
        if (billing == null) {
            setUpBilling();
        }
        billing.purchaseSubscription(subscriptions.getSubsInfoAppData().get(0));
    }

    @Override
    protected void registerForPush() {
        boolean admAvailable = false;
        try {

            // Probes for the ADM class by name; when it is absent, the failure is logged and no
            // ADM is created.
            Class.forName("com.amazon.device.messaging.ADM");
            admAvailable = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            TraceLog.error("PUSH", "ADM is missing");
        }
        if (admAvailable) {
            try {
                ADM adm = new ADM(context);
                // Registers only when no registration id exists yet.
                if (adm.getRegistrationId() == null) {
                    TraceLog.verbose("PUSH", "registering user");
                    adm.startRegister();
                }

            } catch (SecurityException sex) {
                sex.printStackTrace();
                TraceLog.error("PUSH", "Missing the permission in the manifest!!!!!!");
            } catch (Exception ex) {
                ex.printStackTrace();
                TraceLog.error("PUSH", "Error initialising ADM");
            }
        }
    }
}
