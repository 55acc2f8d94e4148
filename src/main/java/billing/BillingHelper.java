/*
 * Works as a small state machine on top of InAppBillingService: startSetup stores the service and
 * reports, through a posted task, whether in-app items and subscriptions are supported; checkSetup
 * makes every later call fail fast before that. A purchase flow asks the service for a result
 * intent, records the request code, item type and listener, then posts that intent to
 * handleActivityResult, which checks the purchase against the service's owned list before
 * reporting. Inventory queries read owned purchases and product details per item type,
 * subscriptions last. The asyncInProgress flag with its operation name is the shared state that
 * keeps purchase flows and inventory queries from overlapping; consumes bypass it.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.dorvavo.magclonerreader.datamodel.Issue;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, inventory and product queries,
 * purchase and subscription flows, consumption. Purchase flows and inventory queries run one at a
 * time: starting another throws IllegalStateException until endAsyncOperation. Listeners are called
 * on the main thread.
 */
public class BillingHelper {

    /**
     * Log tag used by logDebug.
     */
    private static final String tag = "BillingHelper";

    /**
     * Only the application context is kept, so the helper holds no activity.
     */
    private final Context context;
    /**
     * Every listener call is posted here, so it runs on the main thread after the calling method
     * has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null before startSetup and after dispose; checkSetup throws while it is null.
     */
    private InAppBillingService service;
    private boolean debugLog;
    /**
     * Read by launchPurchaseFlow and queryInventoryAsync; false until setup has finished.
     */
    private boolean subscriptionsSupported;
    /**
     * Guards the single async slot; set by startAsync, cleared by endAsyncOperation.
     */
    private boolean asyncInProgress;
    /**
     * Name of the running operation, used only in log text and the exception message.
     */
    private String asyncOperation = "";

    /**
     * Request code of the running purchase flow; handleActivityResult ignores results with any
     * other code.
     */
    private int requestCode;
    /**
     * Item type of the running flow, needed to build the Purchase from the returned data.
     */
    private String purchasingItemType;
    /**
     * Non-null only while a purchase flow waits for its result.
     */
    private PurchaseFinishedListener purchaseListener;

    /**
     * The key is the app's Play public key; signatures are not checked with it: a purchase counts only
     * when the billing service itself lists it as owned.
     */
    public BillingHelper(Context ctx, String base64PublicKey) {
        // The key argument is not stored.
        context = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        // Turns on the Log.d output of logDebug.
        debugLog = enable;
    }

    /** Connects to the billing service and reports whether in-app billing (API 3) is there. */
    public void startSetup(final SetupFinishedListener listener) {
        // Stored at once, so checkSetup passes right after this call even before the listener
        // hears the result.
        service = InAppBillingService.getInstance();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String packageName = context.getPackageName();
                // 0 means supported; the code goes into the IabResult so IabHelper can describe
                // it.
                int response = service.isBillingSupported(3, packageName, "inapp");
                // Stored before the listener runs, so the listener can already start a
                // subscription flow.
                subscriptionsSupported = service.isBillingSupported(3, packageName, "subs") == 0;
                listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Error checking for billing v3 support."));
            }
        });
    }

    /**
     * After this, every call that uses checkSetup throws, and a pending purchase result is
     * ignored.
     */
    public void dispose() {
        service = null;
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        // The in-app and subscription variants differ only by the item type they pass on.
        launchPurchaseFlow(sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        // Sends "subs"; refused without support, see launchPurchaseFlow.
        launchPurchaseFlow(sku, "subs", requestCode, listener, extraData);
    }

    /**
     * Shows the purchase screen of the billing service; what the screen gives back goes through
     * handleActivityResult, as an activity result would.
     */
    private void launchPurchaseFlow(String sku, String itemType, final int requestCode, PurchaseFinishedListener listener, String extraData) {
        // Throws IllegalStateException when the helper is not set up.
        checkSetup();
        // Checked before startAsync, so this refusal does not take the async slot.
        if (itemType.equals("subs") && !subscriptionsSupported) {
            listener.onPurchaseFinished(new IabResult(-1009, "Subscriptions are not available."), null);
            return;
        }
        // Throws if a flow or inventory query is already running.
        startAsync("launchPurchaseFlow");
        final Intent data;
        try {
            data = service.purchase(context.getPackageName(), sku, itemType, extraData);
        } catch (JSONException e) {
            // Frees the slot again, since no result will ever arrive for this flow.
            endAsyncOperation();
            listener.onPurchaseFinished(new IabResult(-1002, "Failed to read the purchase."), null);
            return;
        }
        // Set before the post below, so handleActivityResult finds this flow's code, type and
        // listener.
        this.requestCode = requestCode;
        this.purchasingItemType = itemType;
        this.purchaseListener = listener;
        // Response code 1 maps to a cancel and every other code to RESULT_OK, a missing one too
        // (default 6); the real code is tested again in handleActivityResult. For example code 7
        // gives RESULT_OK, then "Problem purchasing item." with response 7.
        final int resultCode = data.getIntExtra("RESPONSE_CODE", 6) == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        // Posted so the listener hears the result only after launchPurchaseFlow has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Returns false when the result is not the one of the running purchase flow. Otherwise the flow's
     * listener hears how it ended: success only for a purchase the billing service lists as owned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code or no running flow leaves all state untouched.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before any listener call, so the same result delivered twice returns false, and
        // the listener may start a new flow at once.
        purchaseListener = null;
        endAsyncOperation();
        // A missing code counts as 0 here, unlike the 6 used in launchPurchaseFlow.
        int response = data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
        // A cancel is reported before the response code is looked at.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        } else if (response != 0) {
            listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            Purchase purchase;
            try {
                // Missing purchase data is handled like unreadable data.
                if (json == null) throw new JSONException("no purchase data");
                purchase = new Purchase(purchasingItemType, json);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(-1002, "Failed to read the purchase."), null);
                // Returns true: the result belonged to this flow even though it could not be read.
                return true;
            }
            // Asks the service again for owned items of this type and matches by purchase token;
            // the failed result still carries the purchase.
            if (!isOwned(purchase)) {
                listener.onPurchaseFinished(new IabResult(-1003, "Purchase not known to the billing service: " + purchase.getSku()), purchase);
            } else {
                logDebug("Purchase successful: " + purchase.getSku());
                listener.onPurchaseFinished(new IabResult(0, "Success"), purchase);
            }
        }
        return true;
    }

    public void queryInventoryAsync(InventoryListener listener) {
        // Asks for product details, with no extra SKUs.
        queryInventoryAsync(true, null, listener);
    }

    /** Owned purchases of both types, and product details of the owned SKUs and of moreSkus when querySkuDetails. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener) {
        checkSetup();
        // The slot stays taken until the posted task below has finished.
        startAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                int response = queryInventory(inv, "inapp", querySkuDetails, moreSkus);
                // Subscriptions are queried only after the in-app query succeeded and only when
                // supported; the first error code is the one reported.
                if (response == 0 && subscriptionsSupported) {
                    response = queryInventory(inv, "subs", querySkuDetails, moreSkus);
                }
                // Freed before the listener runs, so the listener may start another async
                // operation.
                endAsyncOperation();
                // On any error the listener gets null instead of the partly filled inventory.
                listener.onQueryInventoryFinished(new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory."), response == 0 ? inv : null);
            }
        });
    }

    private int queryInventory(Inventory inv, String itemType, boolean querySkuDetails, List<String> moreSkus) {
        // Reports -1001 when dispose ran between the post and this task.
        if (service == null) {
            return -1001;
        }
        try {
            Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, null);
            int response = owned.getInt("RESPONSE_CODE");
            // A non-zero service code is returned as is, before any purchase is added.
            if (response != 0) return response;
            for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                inv.addPurchase(new Purchase(itemType, data));
            }
            if (!querySkuDetails) return 0;
            // Copied so adding moreSkus does not change the list held by the bundle.
            ArrayList<String> skus = new ArrayList<>(owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
            if (moreSkus != null) {
                // moreSkus are sent with each item type's query; duplicates are not removed.
                skus.addAll(moreSkus);
            }
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service.getSkuDetails(3, context.getPackageName(), itemType, query);
            response = details.getInt("RESPONSE_CODE");
            if (response != 0) return response;
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new SkuDetails(json));
            }
            return 0;
        } catch (JSONException e) {
            // Unreadable purchase or detail JSON gives -1002, the code IabHelper calls a bad
            // response.
            return -1002;
        }
    }

    /**
     * How the consume ended (success or not) reaches listener.onPurchaseError. Consumes run one after
     * another on the main thread and do not count as the async operation.
     */
    public void consumeAsync(final Purchase purchase, final PurchaseFinishedListener listener) {
        checkSetup();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Called on success as well as failure, despite its name; the result tells them
                // apart.
                listener.onPurchaseError(consume(purchase), purchase);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final ConsumeFinishedListener listener) {
        checkSetup();
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    // Consumes run in list order; a failure does not stop the rest, and results
                    // line up with purchases by index.
                    results.add(consume(purchase));
                }
                listener.onConsumeFinished(purchases, results);
            }
        });
    }

    /** Only one-off ("inapp") items can be used up; each can then be bought again. */
    private IabResult consume(Purchase purchase) {
        // Subscriptions are refused with -1010.
        if (!purchase.getItemType().equals("inapp")) {
            return new IabResult(-1010, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        // A null or empty token gives -1007 without asking the service.
        if (purchase.getToken() == null || purchase.getToken().equals("")) {
            return new IabResult(-1007, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        // The service's code is passed on; 0 means the item can be bought again.
        int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
        return new IabResult(response, response == 0 ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
    }

    private boolean isOwned(Purchase purchase) {
        // Fetches the owned list afresh rather than trusting the data the purchase flow returned.
        Bundle owned = service.getPurchases(3, context.getPackageName(), purchase.getItemType(), null);
        for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            try {
                // Entries that cannot be read are skipped, so they never count as a match.
                if (new Purchase(purchase.getItemType(), data).getToken().equals(purchase.getToken())) return true;
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    private void checkSetup() {
        // Thrown before startSetup and after dispose.
        if (service == null) {
            throw new IllegalStateException("BillingHelper is not set up.");
        }
    }

    private void startAsync(String operation) {
        // The exception names both the running and the refused operation.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    public void endAsyncOperation() {
        // May be called with nothing in progress; it then only resets the flag and the name.
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logDebug(String msg) {
        // Writes only when enableDebugLogging(true) was called.
        if (debugLog) Log.d(tag, msg);
    }

    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        /** inv is null when the result is a failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);

        void onPurchaseFinished(IabResult result, Purchase info, Issue issue);

        /** Told how a consume of the purchase ended; result says whether it succeeded. */
        void onPurchaseError(IabResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
