/*
 * Runs GooglePurchasing and AmazonPurchasing against the store server from WithStoreServer, with
 * billing reset and a user logged in before each test. Ownership is checked by fetching the issue
 * from the server again. completed counts how often the purchase classes call the retry callback.
 */
package billing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.InAppBillingService;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import billing.BillingHelper;
import billing.IabResult;
import billing.Inventory;
import billing.Purchase;
import storeserver.WithStoreServer;

/** Purchases through the Google Play and Amazon stand-ins, recorded by the replacement store server. */
public class PurchasingTest extends WithStoreServer {

    private Activity activity;
    /**
     * The Amazon test expects one call after a paid purchase and a second after the restore.
     */
    private int completed;

    private final PurchaseCompleteListener reload = new PurchaseCompleteListener() {
        @Override
        public void onRetryRequested() {
            completed++;
        }
    };

    @Before
    public void setUp() {
        resetBilling();
        activity = Robolectric.setupActivity(Activity.class);
        logIn("newreader@example.com", "letmein42");
    }

    /** Issue issueId of title 2001, as the server sends it to the logged-in user. */
    private Issue issue(final int issueId) throws Exception {
        Issue title = new Issue();
        title.TitleId = 2001;
        // A one-element array lets the lambda hand back its result, and await polls until it is
        // set.
        final Issue[] found = {null};
        HyperlinkFetcher.getInstance(activity).getIssues(activity, new Magazine(title), r -> {
            for (Issue i : r.value) if (i.Id == issueId) found[0] = i;
        }, e -> { }, true);
        await(() -> found[0] != null);
        return found[0];
    }

    private GooglePurchasing google() throws Exception {
        final boolean[] ready = {false};
        // The last argument signals that billing is ready, and the test waits for it before
        // buying.
        GooglePurchasing billing = GooglePurchasing.getInstance(activity, null, activity, null, reload, () -> ready[0] = true);
        await(() -> ready[0]);
        return billing;
    }

    @Test
    public void unpaidGooglePurchaseChangesNothing() throws Exception {
        Issue issue = issue(200103);
        // No purchase was arranged, so nothing is completed: no retry call, no completePurchase on
        // the server, and the issue stays unowned.
        google().purchaseIssue(activity, issue, issue.AndroidInAppPurchaseString);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, completed);
        assertTrue(server.received("completePurchase").isEmpty());
        assertFalse(issue(200103).isOwned());
    }

    private Inventory inventory(GooglePurchasing billing) throws Exception {
        final Inventory[] inventory = {null};
        billing.queryInventory((result, inv) -> inventory[0] = inv);
        await(() -> inventory[0] != null);
        return inventory[0];
    }

    @Test
    public void restoreConsumesOwnedPurchases() throws Exception {
        GooglePurchasing billing = google();
        String sku = "com.triactivemedia.tier5";
        // The purchase is arranged before the flow starts; the listener ignores the result,
        // because the inventory check below verifies it.
        InAppBillingService.getInstance().setPurchase(sku);
        billing.billingClient.launchPurchaseFlow(activity, sku, 2001, new BillingHelper.PurchaseFinishedListener() {
            public void onPurchaseFinished(IabResult result, Purchase info) { }
            public void onPurchaseFinished(IabResult result, Purchase info, Issue issue) { }
            public void onPurchaseError(IabResult result, Purchase info) { }
        }, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inventory(billing).hasPurchase(sku));
        final boolean[] restored = {false};
        // A restore consumes the owned purchase, so the SKU is gone from the next inventory query.
        billing.restorePurchases(() -> restored[0] = true);
        await(() -> restored[0]);
        assertFalse(inventory(billing).hasPurchase(sku));
    }

    @Test
    public void paidAmazonPurchaseIsOwnedOnTheServerAndRestored() throws Exception {
        final Issue issue = issue(200108);
        final Receipt[] receipt = {null};
        final boolean[] restored = {false};
        AmazonPurchasing amazon = new AmazonPurchasing(activity, null, new AmazonPurchasingListener() {
            public void onBillingReady() { }
            public void onItemData(ItemDataResponse itemDataResponse) { }
            public void onReceipt(Receipt r) { }
            public void onIssueReceipt(Receipt r, Issue i) { receipt[0] = r; }
            public void onRestoreComplete(boolean didRestore) { restored[0] = didRestore; }
        }, reload, null);
        amazon.purchaseIssue(activity, issue, issue.AmazonSku);
        shadowOf(Looper.getMainLooper()).idle();
        // Before PurchasingManager has the SKU, a purchase yields no issue receipt.
        assertEquals(null, receipt[0]);
        PurchasingManager.setPurchase(issue.AmazonSku);
        amazon.purchaseIssue(activity, issue, issue.AmazonSku);
        // The second attempt succeeds, and the retry callback fires once the server has recorded
        // it.
        await(() -> completed == 1);
        assertEquals(issue.AmazonSku, receipt[0].getSku());
        assertTrue(issue(200108).isOwned());
        // a restore tells the server the receipt again, naming the issue by its SKU only
        amazon.restorePurchases();
        await(() -> completed == 2);
        assertTrue(restored[0]);
        // Index 1 is the second completePurchase, the one sent by the restore.
        assertEquals(issue.AmazonSku, server.received("completePurchase").get(1).get("sku"));
    }
}
