/*
 * Wraps one BillingHelper client in a process-wide singleton that starts and completes Google Play
 * in-app purchases for single issues, auto-renewing subscriptions and credit subscriptions, and
 * loads their prices. Client setup is asynchronous. Until its callback sets setupComplete, issue,
 * tier and subscription price queries are parked in the pending fields and replayed by that
 * callback, while purchase launches, consumes and inventory queries are skipped. Purchases start
 * in purchaseIssue, startAutoSubPurchase or startCreditSubPurchase. Each flow's result comes back
 * through createPurchaseListener, and onPurchaseComplete routes a success by SKU, item type and
 * developer payload. Price results go to the registered PurchaseInventoryListener, and tier prices
 * are also stored in PriceCache.
 */
package billing2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.dorvavo.magclonerreader.tracking.EventLogger;
import com.dorvavo.magclonerreader.stats.StatsTracker;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import analytics.AnalyticsTracker;
import api.IssueApi;
import billing.BillingHelper;
import billing.BillingHelper.InventoryListener;
import billing.BillingHelper.PurchaseFinishedListener;
import billing.BillingHelper.SetupFinishedListener;
import billing.IabResult;
import billing.Inventory;
import billing.Purchase;
import billing.SkuDetails;
import ui.adapters.SubscriptionOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class GooglePurchasing extends BasePurchasing {

    /**
     * Shared object handed out by getInstance. The public two-argument constructor builds separate
     * objects that are never stored here.
     */
    private static GooglePurchasing          instance;
    private static final String              tag               = "GooglePurchasing";
    private        PurchaseInventoryListener purchaseListener;
    private        PurchaseSetupListener     setupListener;
    private        Activity                  parentActivity;
    /**
     * Purchases collected by queuePurchase and consumed as one batch by flushQueuedPurchases. It
     * is null whenever nothing is queued.
     */
    private List<Purchase> queuedPurchases;
    /**
     * SKU list saved by queryIssueDetails before setup finishes. Only the latest list is kept, and
     * the setup callback replays it when issueQueryPending is set.
     */
    private List<String> pendingIssueSkus;
    private boolean issueQueryPending;
    /**
     * Subscriptions handed to loadSubscriptionDetails before setup. The setup callback reloads
     * them, and a call made after setup clears the field again.
     */
    private ArrayList<SubsInfoAppData> pendingSubscriptions;
    /**
     * Set when queryTierDetails is called before setup, so that the setup callback runs it again.
     */
    private boolean tierQueryPending;

    /**
     * Developer-payload parts for credit subscriptions. The payload is creditPrefix, then the
     * title GUID, then titleSubIdPrefix, then the subscription id, so GUID abc with id 12 gives
     * credit_abctitlesubid=12. onPurchaseComplete uses the creditPrefix start to recognise a
     * credit purchase.
     */
    public static final  String  creditPrefix   = "credit_";
    public static final  String  titleSubIdPrefix   = "titlesubid=";

    /**
     * Null until initBilling builds it, and null again after dispose. Most methods use it without
     * a null check, so they depend on initBilling having run.
     */
    public BillingHelper billingClient;

    /**
     * Written by the setup callback and cleared by dispose. It gates purchase launches, consumes
     * and price queries.
     */
    private boolean setupComplete = false;

    /**
     * Later calls replace only the arguments that are not null, so passing null keeps the activity
     * or listener an earlier caller registered. If setup has already finished, the current setup
     * listener fires at once, before initBilling runs. That listener may be one left by an earlier
     * caller. initBilling builds a new client only after dispose has cleared the old one.
     */
    public static GooglePurchasing getInstance(Context appContext, StatsTracker statsTracker, Activity parentActivity, PurchaseInventoryListener purchaseListener, PurchaseCompleteListener purchaseCompleteListener, PurchaseSetupListener setupListener) {
        if (instance == null) {
            instance = new GooglePurchasing(appContext, statsTracker, parentActivity, purchaseListener, purchaseCompleteListener, setupListener);
        }
        else {
            if (appContext != null) {
                instance.appContext = appContext;
            }
            if (statsTracker != null) {
                instance.statsTracker = statsTracker;
            }
            if (parentActivity != null) {
                instance.parentActivity = parentActivity;
            }
            if (purchaseListener != null) {
                instance.purchaseListener = purchaseListener;
            }
            if (purchaseCompleteListener != null) {
                instance.purchaseCompleteListener = purchaseCompleteListener;
            }
            if (setupListener != null) {
                instance.setupListener = setupListener;
            }

            //If the setup was already complete, but there is a setup listener, call it anyway
            if(instance.setupComplete && instance.setupListener != null) {
                instance.setupListener.onSetupFinished();
            }

            //Setup anyway to make sure the client is still there/initialised.
            instance.initBilling();
        }
        return instance;
    }

    private GooglePurchasing(Context appContext, StatsTracker statsTracker, Activity parentActivity, PurchaseInventoryListener purchaseListener, PurchaseCompleteListener purchaseCompleteListener, PurchaseSetupListener setupListener) {
        this.appContext = appContext;
        this.statsTracker = statsTracker;
        this.parentActivity = parentActivity;
        this.purchaseListener = purchaseListener;
        this.purchaseCompleteListener = purchaseCompleteListener;
        this.setupListener = setupListener;
        initBilling();
    }

    /**
     * Builds an object outside the singleton. Its parentActivity, stats tracker and inventory
     * listener stay null, so price results are not delivered anywhere.
     */
    public GooglePurchasing(Context appContext, PurchaseSetupListener setupListener) {
        this.appContext = appContext;
        this.setupListener = setupListener;
        initBilling();
    }

    /**
     * Builds and starts a client only when none exists, so repeated calls leave a running or
     * finished setup alone. The public key used for verification is read from the app's string
     * resources.
     */
    public void initBilling() {
        if (billingClient == null) {
            String thebase64EncodedPublicKey = appContext.getString(R.string.googlelicence);

            billingClient = new BillingHelper(appContext, thebase64EncodedPublicKey);
            billingClient.enableDebugLogging(false);

            // start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            billingClient.startSetup(new SetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("billing", "Problem setting up In-app Billing: " + result);
                    }
                    Log.d("billing", "Hooray, IAB is fully set up!");
                    setupComplete = true;

                    // The issue and subscription replays go through queryWhenFree and wait if the
                    // client is busy. The tier replay calls the client directly.
                    if (issueQueryPending) {
                        queryIssueDetails(pendingIssueSkus);
                    }

                    if (tierQueryPending) {
                        queryTierDetails();
                    }

                    if (pendingSubscriptions != null) {
                        loadSubscriptionDetails(pendingSubscriptions);
                    }

                    if (setupListener != null) {
                        setupListener.onSetupFinished();
                    }
                }
            });
        }
    }

    @Override
    public boolean purchaseIssue(Context context, Issue issue, String purchaseString) {
        if (super.purchaseIssue(context, issue, purchaseString)) {
            return true;
        }
        if (billingClient == null) {
            return false;
        }
        if (purchaseString == null) {
            // Report the missing SKU
            IssueApi.getInstance(appContext).sendReport(context, context.getString(R.string.app_name), "Issue SKU == null\n\n"+issue.Id);
            TraceLog.error(tag, "issue purchase string is null");
        }
        else {
            try {
                EventLogger.logEvent(appContext, "InAppPurchasing", "Issue", "Issue - Paid - Start");
                if (setupComplete) {
                    // Uses request code 2001 and the issue id as the developer payload. The result
                    // arrives through a listener that shows error dialogs.
                    billingClient.launchPurchaseFlow(parentActivity,
                            purchaseString, 2001, createPurchaseListener(true),
                            String.valueOf(issue.Id));
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogHelper.dismissProgress();
                DialogHelper.showErrorDialog(appContext);
            }
            return true;
        }
        return false;
    }

    @Override
    public void startAutoSubPurchase(SubsInfoAppData subInfo) {
        lastSubsInfo = subInfo;
        TraceLog.verbose(tag, "startAutoSubPurchase: " + subInfo.InAppPurchaseString);

        if (subInfo.InAppPurchaseString == null) {
            TraceLog.error(tag, "Subscription purchase string is null");

            // Report the missing SKU
            IssueApi.getInstance(appContext).sendReport(appContext, appContext.getString(R.string.app_name), "Autosub SKU == null\n\n"+subInfo.SubscriptionId);
        }
        else {
            if (statsTracker != null) {
                statsTracker.trackPurchase(subInfo.InAppPurchaseString);
            }
            try {
                EventLogger.logEvent(appContext, "InAppPurchasing", "Subscription", "Subscription - " + lastSubsInfo.NumberOfMonths + " Months - Start");
                if (setupComplete) {
                    // Launches the subscription flow with request code 2002 and the subscription
                    // id as payload. Nothing launches before setup, and a launch exception only
                    // closes the progress dialog.
                    billingClient.launchSubscriptionPurchaseFlow(parentActivity, subInfo.InAppPurchaseString, 2002, createPurchaseListener(true), String.valueOf(subInfo.SubscriptionId));
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogHelper.dismissProgress();
            }
        }
    }


    @Override
    public void startCreditSubPurchase(SubsInfoAppData subInfo, Magazine m) {
        creditSubsInfo = subInfo;
        if (subInfo.InAppPurchaseString == null) {
            TraceLog.error(tag, "Subscription purchase string is null");

            // Report the missing SKU
            IssueApi.getInstance(appContext).sendReport(appContext, appContext.getString(R.string.app_name), "Credit sub SKU == null\n\n" + subInfo.SubscriptionId);
            return;
        }
        try {
            if (setupComplete) {
                EventLogger.logEvent(appContext, "InAppPurchasing", "Subscription", "Subscription - " + subInfo.NumberOfIssues + " Issues - Start");
                String devPayload = GooglePurchasing.creditPrefix + m.getTitleGuid() + GooglePurchasing.titleSubIdPrefix + subInfo.SubscriptionId;
                billingClient.launchPurchaseFlow(parentActivity,
                        subInfo.InAppPurchaseString, 2003, createPurchaseListener(true),
                        devPayload);
            }
        } catch (Exception e) {
            DialogHelper.dismissProgress();
            // Marks the client's async operation as ended after the failed launch, so later calls
            // are not turned away as busy.
            billingClient.endAsyncOperation();
        }
        DialogHelper.dismissProgress();
    }

    /**
     * Restores all purchases made on a particular Google account. Notifies the
     * caller when the function is complete.
     *
     * @param callback Function that is run once all purchases are restored
     */
    public void restorePurchases(GooglePurchasingRestore.RestoreCallback callback) {
        // Each restore gets a fresh GooglePurchasingRestore with its own countdown.
        GooglePurchasingRestore restore = new GooglePurchasingRestore(appContext, this, callback);
        restore.restore();
    }


    /**
     * Does nothing before setup, and in that case the listener is never called. A busy client
     * instead gets an immediate made-up result with response 6 and a null inventory, so listeners
     * must cope with a null Inventory.
     */
    public void queryInventory(InventoryListener mGatherInventoryListener) {
        try {
            if (setupComplete) {
                billingClient.queryInventoryAsync(mGatherInventoryListener);
            }
        }
        catch (IllegalStateException e) {
            // Another async operation is in progress
            mGatherInventoryListener.onQueryInventoryFinished(new IabResult(6, "Another aysnc operation in progress"), null);
        }
    }

    /**
     * Results go to a listener built with dialogs off, so consume errors show no message.
     */
    public void consumePurchase(Purchase mPurchase) {
        if (setupComplete) {
            billingClient.consumeAsync(mPurchase, createPurchaseListener(false));
        }
    }

    /**
     * Like consumePurchase, but with the caller's listener. It is skipped before setup, so that
     * listener then gets no call.
     */
    public void consumePurchaseAsync(Purchase mPurchase, PurchaseFinishedListener listener) {
        if (setupComplete) {
            billingClient.consumeAsync(mPurchase, listener);
        }
    }

    /**
     * The list is created on first use, and flushQueuedPurchases resets it.
     */
    public void queuePurchase(Purchase purchase) {
        if (queuedPurchases == null) {
            queuedPurchases = new ArrayList<>();
        }
        queuedPurchases.add(purchase);
    }

    /**
     * Consumes everything queued as one batch and sets the queue back to null. With nothing queued
     * it does nothing.
     */
    public void flushQueuedPurchases() {
        if (queuedPurchases != null) consumePurchases(queuedPurchases);
        queuedPurchases = null;
    }

    /**
     * Consumes only one-time ("inapp") purchases whose SKU contains the package prefix shared by
     * the tier SKUs. Any other purchase is left untouched and stays owned.
     */
    public void consumeCreditPurchase(Purchase purchase) {
        TraceLog.verbose(tag, "Starting consume of purchase:" + purchase.getSku());
        List<Purchase> purchases;

        if( purchase.getItemType().equals("inapp") && purchase.getSku().contains("com.triactivemedia.")) {
            purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            consumePurchases(purchases);
        }
    }

    /**
     * Batch consume with no setup check. Completion is only logged. If the client is busy, its
     * IllegalStateException is printed and the purchases stay unconsumed.
     */
    public void consumePurchases(List<Purchase> purchases) {
        TraceLog.verbose(tag, "Starting consume purchases");
        try {
            billingClient.consumeAsync(purchases,new BillingHelper.ConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(List<Purchase> purchases, List<IabResult> results) {
                    TraceLog.verbose(tag, "Consume purchases complete");
                }
            });
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The client is disposed only after setup, and any error from it is ignored. Clearing both
     * fields makes the next initBilling build and set up a new client.
     */
    public void dispose() {
        try {
            if(billingClient != null && setupComplete) {
                billingClient.dispose();
            }
        } catch (Exception e) {
        }
        billingClient = null;
        setupComplete = false;
    }

    /**
     * Callback to notify when issue pricing has been received
     *
     */
    public static interface PurchaseInventoryListener {
        /**
         * Receives issue and tier prices. queryTierDetails also calls it with null before its
         * query starts.
         */
        void onIssuesReceived(Inventory inv);

        /**
         * Receives the inventory from loadSubscriptionDetails whatever the result was.
         */
        void onSubscriptionsReceived(Inventory inv);
        /**
         * Called when a purchase failed because the item is already owned.
         */
        void onItemAlreadyOwned();
    }

    public static interface PurchaseSetupListener {
        void onSetupFinished();
    }

    /**
     * Shows a single list. Auto-renewing subscriptions are listed whenever any exist, and credit
     * subscriptions only when there are none. Tapping row n starts the purchase for element n of
     * the list shown, and exceptions from that start are swallowed.
     */
    public void showSubscriptionDialog(final Context context, ArrayList<SubsInfoAppData> subsInfo, final Magazine magazine, final Activity activity) {
        // Splits the subscriptions into auto-renewing and credit subscriptions
        final ArrayList<SubsInfoAppData> autoSubs = new ArrayList<>();
        final ArrayList<SubsInfoAppData> creditSubs = new ArrayList<>();
        final DialogInterface.OnClickListener subscriptionClickListener;
        SubscriptionOptionsAdapter subOptionsAdapter;

        for (SubsInfoAppData sub : subsInfo ) {

            if (sub.IsAutorenewable) {
                autoSubs.add(sub);
            } else {
                // Each credit row gets a label made of its issue count, a space and the pm_issues
                // text. Its price comes from PriceCache and can be null if that SKU was never
                // cached.
                sub.name = sub.NumberOfIssues + " " + appContext.getString(R.string.pm_issues);
                sub.humanPrice = PriceCache.getFormattedPrice(appContext, sub.InAppPurchaseString);
                creditSubs.add(sub);
            }
        }


        if (autoSubs.size() > 0) {
            subscriptionClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        startAutoSubPurchase(autoSubs.get(whichButton));
                    } catch (Exception ex) {
                    }
                }
            };
            subOptionsAdapter = new SubscriptionOptionsAdapter(autoSubs, context);
        } else {
            subscriptionClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        startCreditSubPurchase(creditSubs.get(whichButton), magazine);
                    } catch (Exception ex) {
                    }
                }
            };
            subOptionsAdapter = new SubscriptionOptionsAdapter(creditSubs, context);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        View title = activity.getLayoutInflater().inflate(R.layout.subscription_options_title,null);
        b.setCustomTitle(title);
        b.setAdapter(subOptionsAdapter, subscriptionClickListener);
        // A failure while creating or showing the dialog is only printed.
        try {
            AlertDialog alert = b.create();
            alert.show();
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Does nothing before setup, so the listener is never called. GooglePurchasingPricing asks
     * only after its own setup callback has fired.
     */
    protected void queryInventoryForSku(String sku, InventoryListener allTiersListener) {
        if(setupComplete) {
            List<String> skus = new ArrayList<String>();
            skus.add(sku);
            queryWhenFree(skus, allTiersListener);
        }
    }

    /**
     * Drops SKUs that are null, empty or the literal text null. For example, from a, "", null and
     * "null" only a is queried. Duplicate SKUs are kept.
     */
    public void loadIssuePurchaseDetails(ArrayList<Issue> issues) {
        TraceLog.verbose(tag, "Creating list of issues to get IAP details for");

        List<String> skus = new ArrayList<>();
        for (Issue issue : issues) {
            if (issue.AndroidInAppPurchaseString != null && (!issue.AndroidInAppPurchaseString.equals("") && (!issue.AndroidInAppPurchaseString.equals("null")))) {
                skus.add(issue.AndroidInAppPurchaseString);
            }
        }

        queryIssueDetails(skus);
    }

    /**
     * Before setup only the latest SKU list is kept; an earlier pending list is overwritten, and
     * the setup callback replays it.
     */
    private void queryIssueDetails(List<String> skus) {
        if (!setupComplete) {
            pendingIssueSkus = skus;
            issueQueryPending = true;
        }
        else {
            TraceLog.verbose(tag, skus.toString());

            // Create listener for iab info
            TraceLog.verbose(tag, "Creating the listener for the issue IAP info");
            // Forwards the inventory to onIssuesReceived whatever the result, and drops it when no
            // listener is set.
            InventoryListener mQueryFinishedListener = new InventoryListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (purchaseListener != null) {
                        TraceLog.verbose(tag, "Received IAP info");
                        purchaseListener.onIssuesReceived(inv);
                    }
                }
            };
            if (setupComplete) {
                TraceLog.verbose(tag, "Starting async process to get IAP info");
                queryWhenFree(skus, mQueryFinishedListener);
                issueQueryPending = false;
            }
            else {
                issueQueryPending = true;
                pendingIssueSkus = skus;
            }
        }
    }

    /**
     * Null input does nothing. SKUs are passed as stored, null entries included. Before setup only
     * the latest list is kept, and the setup callback asks for it.
     */
    public void loadSubscriptionDetails(ArrayList<SubsInfoAppData> subscriptionsInfoAppDataArray) {
        if (subscriptionsInfoAppDataArray != null) {
            // Create list of subs to get IAP info
            List<String> skus = new ArrayList<String>();
            for (SubsInfoAppData sub : subscriptionsInfoAppDataArray) {
                skus.add(sub.InAppPurchaseString);
            }

            // Create listener for iab info
            InventoryListener mQueryFinishedListener = new InventoryListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (purchaseListener != null) {
                        purchaseListener.onSubscriptionsReceived(inv);
                    }
                }
            };
            // A call made after setup clears the pending list, so the setup callback cannot reload
            // a stale one.
            if (setupComplete) {
                pendingSubscriptions = null;
                queryWhenFree(skus, mQueryFinishedListener);
            } else {
                pendingSubscriptions = subscriptionsInfoAppDataArray;
            }
        }
    }

    /**
     * The client runs one inventory query at a time; while another runs (the issues' and the
     * subscriptions' prices are asked for as each list arrives), this one waits its turn on the
     * main thread, after the running one.
     */
    private void queryWhenFree(final List<String> skus, final InventoryListener listener) {
        try {
            billingClient.queryInventoryAsync(true, skus, listener);
        } catch (IllegalStateException busy) {
            // Each retry is posted to the main looper again until the client accepts it. A client
            // that stays busy therefore keeps reposting.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    queryWhenFree(skus, listener);
                }
            });
        }
    }

    /**
     * Calls onIssuesReceived(null) at once, before any query, so the listener must accept null. A
     * call made before setup does this twice, because the setup callback calls this method again.
     */
    public void queryTierDetails() {
       if(purchaseListener != null) {
           purchaseListener.onIssuesReceived(null);
       }
        if(!setupComplete) {
            tierQueryPending = true;
        }
        else   {
            // Create list of tier SKUs to get IAP info
            final List<String> skus = new ArrayList<String>();
            // Builds tier SKUs from tier1 to tier65, 65 in all.
            for(int tier = 1; tier < 66; tier++) {
                skus.add("com.triactivemedia.tier"+tier);
            }
            InventoryListener queryFinishedListener;
            // Create listener for iab info
            queryFinishedListener = new InventoryListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // On success, each tier that has details gets its price cached by SKU, and
                    // then the listener receives the inventory. A failed result is dropped without
                    // any notice.
                    if (result.isSuccess()) {
                        TraceLog.verbose(tag, "Received IAP info");
                        for(String sku : skus) {
                            SkuDetails details = inv.getSkuDetails(sku);
                            if(details != null) {
                                PriceCache.cachePrice(appContext, details.getSku(), details.getPrice());
                            }
                        }
                        if (purchaseListener != null) {
                            purchaseListener.onIssuesReceived(inv);
                        }
                    }
                }
            };
            try {
                // Calls the client directly rather than through queryWhenFree. If the client is
                // busy, the exception is printed and the tier query is lost.
                billingClient.queryInventoryAsync(true, skus, queryFinishedListener);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Builds the listener shared by purchase launches and consumes. displayResponse decides
     * whether failures other than a cancel or an already-owned item show an error dialog. It is
     * also passed on to onPurchaseComplete.
     */
    private PurchaseFinishedListener createPurchaseListener(final boolean displayResponse) {
        return new PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                billingClient.endAsyncOperation();
                // The two-argument callback hands on to the three-argument one with a null issue.
                onPurchaseFinished(result, purchase, null);
            }

            @Override
            public void onPurchaseError(IabResult result, Purchase purchase) {
                // An error only ends the async operation and closes the progress dialog; no
                // message is shown.
                billingClient.endAsyncOperation();
                DialogHelper.dismissProgress();
            }

            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase, Issue issue) {
                billingClient.endAsyncOperation();
                if (result.isSuccess()) {
                    TraceLog.verbose(tag, "Purchase success");
                    onPurchaseComplete(purchase,displayResponse,issue);
                } else {
                    TraceLog.verbose(tag, "Purchase failure");
                    DialogHelper.dismissProgress();
                    // Response 7 is logged as already owned and reported to the inventory
                    // listener. -1005 is logged as a user cancel and shows nothing. 4 and 5 are
                    // logged as unavailable, and every other code shows its message when
                    // displayResponse is set.
                    if (result.getResponse() == 7) {
                        TraceLog.verbose(tag, "Item already owned");
                        if (purchaseListener != null) {
                            purchaseListener.onItemAlreadyOwned();
                        }
                    } else if(result.getResponse() == -1005) {
                        // User cancelled
                        TraceLog.verbose(tag, "User cancelled");

                    } else if (result.getResponse() == 4
                            || result.getResponse() == 5) {
                            TraceLog.verbose(tag, "Item unavailable");
                        if (displayResponse) {
                            DialogHelper.showErrorMessageDialog(appContext, result.getMessage());
                        }
                    }
                    else {
                        TraceLog.verbose(tag, "Other error: " + result.getMessage());
                        if (displayResponse) {
                            DialogHelper.showErrorMessageDialog(appContext, result.getMessage());
                        }
                    }
                    return;
                }
            }
        };
    }

    /**
     * Completes a successful purchase and logs it
     *
     * @param purchase The completed purchase
     * @param displayComplete Whether the result is shown to the user
     * @param issue The purchased issue, if any
     */
    private void onPurchaseComplete(Purchase purchase, boolean displayComplete, Issue issue) {
        billingClient.endAsyncOperation();
        TraceLog.verbose(tag, "purchaseComplete. Getting id");
        DialogHelper.showDefaultProgress(appContext);
        // The order of checks matters. A tier SKU with a credit payload counts as a credit
        // subscription and is consumed. Any other "subs" item is a monthly subscription.
        // Everything else is handled as an issue, and tier-SKU issues are consumed so that tier
        // can be bought again.
        try {
            String itemId = purchase.getSku();
            if (itemId.startsWith("com.triactivemedia.tier") && purchase.getDeveloperPayload().startsWith(creditPrefix)) {
                Log.v(tag, "Complete purchase of pocketmags credit subscription");
                consumeCreditPurchase(purchase);
                completeCreditSubscription(true, displayComplete);
                // Reads creditSubsInfo, which startCreditSubPurchase set. The event logging below
                // is wrapped so that a failure there cannot stop the completion.
                AnalyticsTracker.getInstance(appContext).trackSubscriptionCreditPurchase(creditSubsInfo, purchase);
                try {
                    EventLogger.logEvent(appContext, "InAppPurchasing", "Subscription", "Subscription - " + creditSubsInfo.NumberOfIssues + " Months - Complete");
                }
                catch (Exception e) {
                }

            } else if (purchase.getItemType().equals("subs")) {
                //Subscription
                Log.v(tag, "Complete purchase of monthly sub");

                completeMonthlySubscription(appContext, displayComplete);
                // Reads lastSubsInfo, which startAutoSubPurchase set.
                AnalyticsTracker.getInstance(appContext).trackSubscriptionPurchase(lastSubsInfo, purchase);
                try {
                    EventLogger.logEvent(appContext, "InAppPurchasing", "Subscription", "Subscription - " + (lastSubsInfo.IsAutorenewable ? lastSubsInfo.NumberOfMonths + " Months" : lastSubsInfo.NumberOfIssues + " Issues") + " - Complete");
                }
                catch (Exception e) {
                }

            } else {

                //Should be issue purchase
                Log.v(tag, "Complete purchase of single issue");
                // Completes by SKU with the issue passed in. The issue is null when the purchase
                // came through the two-argument callback.
                completeIssuePurchase(purchase.getSku(), true, false, false, displayComplete, issue);
                if(itemId.startsWith("com.triactivemedia.tier")) {
                    consumeCreditPurchase(purchase);
                }
                AnalyticsTracker.getInstance(appContext).trackIssuePurchase(issue, purchase);
                try {
                    EventLogger.logEvent(appContext, "InAppPurchasing", "Issue", "Issue - Paid - Complete");
                }
                catch (Exception e) {
                }

            }
        } catch (Exception e) {
            // Any failure shows a retry dialog and closes the progress dialog opened above.
            e.printStackTrace();
            DialogHelper.showRetryDialog(appContext);
            DialogHelper.dismissProgress();
            return;
        }
    }

    @Override
    public void onStop() {
    }

}
