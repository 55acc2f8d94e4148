/*
 * Restores a Google account's purchases. It asks GooglePurchasing for the inventory, starts an
 * async consume for each owned purchase, and counts purchaseCount down as the consume listener
 * reports back. When the count reaches zero, tier purchases collected along the way are consumed
 * together through flushQueuedPurchases, a toast confirms, and the optional RestoreCallback runs.
 * Only onPurchaseError feeds the countdown; both onPurchaseFinished callbacks are empty.
 */
package billing2;

import android.content.Context;
import android.widget.Toast;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import billing.BillingHelper;
import billing.BillingHelper.InventoryListener;
import billing.IabResult;
import billing.Inventory;
import billing.Purchase;

import java.util.List;

public class GooglePurchasingRestore {

    private Context                    context;
    private GooglePurchasing           purchasing;
    private RestoreCallback            callback;
    /**
     * Set from the inventory size and decremented once per report. Completion fires only when it
     * reaches exactly zero.
     */
    private int                        purchaseCount;
    private static final String        tag = "GooglePurchasingRestore";

    public GooglePurchasingRestore(Context context, GooglePurchasing purchasing, RestoreCallback callback) {
        this.context = context;
        this.purchasing = purchasing;
        this.callback = callback;
    }

    /**
     * Starts the query and shows the restoring toast straight away. If billing setup has not
     * finished, queryInventory skips the query and nothing further happens.
     */
    public void restore() {
        purchasing.queryInventory(inventoryListener);
        TraceLog.verbose(tag, "Getting purchases for restore");
        Toast.makeText(context, R.string.toast_restoring_purchases, Toast.LENGTH_LONG).show();
    }

    /**
     * Synchronized so that reports arriving together cannot lose a decrement. Successful tier
     * purchases are queued here rather than consumed.
     */
    protected synchronized void onSinglePurchaseRestored(IabResult result, Purchase purchase) {
        purchaseCount--;
        TraceLog.verbose(tag, "Restore single purchase complete");

        if(result.isSuccess()) {
            if (purchase.getSku().startsWith("com.triactivemedia.tier") && purchasing != null) {
                purchasing.queuePurchase(purchase);
            }
        }

        if(purchaseCount == 0) {
            onRestoreComplete();
        }
    }

    /**
     * Also runs for an empty inventory. In that case the flush consumes only purchases that were
     * queued earlier, if there are any.
     */
    private void onRestoreComplete() {
        TraceLog.verbose(tag, "Restore all purchases complete");
        purchasing.flushQueuedPurchases();
        Toast.makeText(context, R.string.toast_restore_complete, Toast.LENGTH_SHORT).show();
        if(callback != null) {
            callback.onRestoreFinished();
        }
    }

    private BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase info) {

        }

        @Override
        public void onPurchaseError(IabResult result, Purchase info) {
            onSinglePurchaseRestored(result, info);
        }

        @Override
        public void onPurchaseFinished(IabResult result, Purchase info, Issue issue) {

        }
    };

    private InventoryListener inventoryListener = new InventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Retrieve all purchases from inventory that we can consume
            if(result.isFailure()) {
                // A failed query closes the progress dialog and shows a warning. Neither the
                // completion toast nor the callback follows.
                DialogHelper.dismissProgress();
                DialogHelper.showWarningDialog(context);

            }
            else {
                List<Purchase> purchases = inv.getAllPurchases();
                purchaseCount = purchases.size();
                if (purchaseCount == 0) {
                    TraceLog.verbose(tag, "No purchases to restore");
                    onRestoreComplete();
                } else {
                    TraceLog.verbose(tag, "Restoring " + purchaseCount + " purchases");
                    for (Purchase purch : purchases) {
                        // Consume each purchase individually
                        purchasing.consumePurchaseAsync(purch, purchaseListener);
                    }
                }
            }
        }
    };

    public interface RestoreCallback {
        void onRestoreFinished();
    }

}
