package billing2;

import android.content.Context;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.stats.StatsTracker;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.thebestyou.bestyou.R;

import java.util.Set;

import api.IssueApi;
import billing.PurchaseObserver;

/**
 * Purchases through the Amazon Appstore: prices, issues, subscriptions and restore. Amazon answers
 * through a PurchaseObserver registered here; each receipt is then told to the store server.
 */
public class AmazonPurchasing extends BasePurchasing {

    /**
     * The client built last, whose observer Amazon answers. A home that resumes before the answer
     * builds a new client, which takes over what was being bought.
     */
    private static AmazonPurchasing latest;

    private final AmazonPurchasingListener listener;

    public AmazonPurchasing(Context appContext, StatsTracker statsTracker, AmazonPurchasingListener listener, PurchaseCompleteListener purchaseCompleteListener, final AmazonUserManager.UserIdListener userIdListener) {
        if (latest != null) {
            lastSubsInfo = latest.lastSubsInfo;
            creditSubsInfo = latest.creditSubsInfo;
            purchasingIssue = latest.purchasingIssue;
        }
        latest = this;
        this.appContext = appContext;
        this.statsTracker = statsTracker;
        this.listener = listener;
        this.purchaseCompleteListener = purchaseCompleteListener;
        PurchasingManager.registerObserver(new PurchaseObserver(appContext, this, listener, new PurchaseObserver.UserIdListener() {
            @Override
            public void onUserId(String amazonUserId) {
                if (userIdListener != null) {
                    userIdListener.onUserIdReceived(amazonUserId);
                }
            }
        }));
    }

    /** The SKU Amazon sells the plan under. */
    public String getSubscriptionSku(SubsInfoAppData sub) {
        return sub.InAppPurchaseString;
    }

    public void requestIssueData(Set<String> skus) {
        PurchasingManager.initiateItemDataRequest(skus);
    }

    public void requestSubscriptionData(Set<String> skus) {
        PurchasingManager.initiateItemDataRequest(skus);
    }

    @Override
    public boolean purchaseIssue(Context context, Issue issue, String sku) {
        if (super.purchaseIssue(context, issue, sku)) {
            return true;
        }
        if (sku == null) {
            IssueApi.getInstance(appContext).sendReport(context, context.getString(R.string.app_name), "Amazon issue SKU == null\n\n" + issue.Id);
            return false;
        }
        PurchasingManager.initiatePurchaseRequest(sku);
        return true;
    }

    /** Auto-renewing plans are subscriptions; other plans are a credit of issues. */
    public void purchaseSubscription(SubsInfoAppData sub) {
        if (sub.IsAutorenewable) {
            startAutoSubPurchase(sub);
        } else {
            startCreditSubPurchase(sub, null);
        }
    }

    @Override
    public void startAutoSubPurchase(SubsInfoAppData subInfo) {
        lastSubsInfo = subInfo;
        if (statsTracker != null) {
            statsTracker.trackPurchase(subInfo.InAppPurchaseString);
        }
        PurchasingManager.initiatePurchaseRequest(getSubscriptionSku(subInfo));
    }

    @Override
    public void startCreditSubPurchase(SubsInfoAppData subInfo, Magazine magazine) {
        creditSubsInfo = subInfo;
        PurchasingManager.initiatePurchaseRequest(subInfo.InAppPurchaseString);
    }

    /** Every receipt Amazon holds for the user is told to the store server again. */
    public void restorePurchases() {
        PurchasingManager.initiatePurchaseUpdatesRequest();
    }

    /** A purchase that did not succeed ends unpaid: nothing is recorded. */
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getPurchaseRequestStatus() != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            DialogHelper.dismissProgress();
            return;
        }
        Receipt receipt = response.getReceipt();
        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
            completeMonthlySubscription(appContext, true);
            listener.onReceipt(receipt);
        } else if (creditSubsInfo != null && receipt.getSku().equals(creditSubsInfo.InAppPurchaseString)) {
            completeCreditSubscription(true, true);
            listener.onReceipt(receipt);
        } else {
            completeIssuePurchase(receipt.getSku(), true, false, false, true, null);
            listener.onIssueReceipt(receipt, purchasingIssue);
        }
    }

    /**
     * The issues Amazon holds receipts for are told to the server again, which finds each by its
     * SKU. Subscriptions are not: the server keeps those it recorded, with their expiry.
     */
    public void onPurchaseUpdates(PurchaseUpdatesResponse response) {
        for (Receipt receipt : response.getReceipts()) {
            if (receipt.getItemType() == Item.ItemType.ENTITLED) {
                completeIssuePurchase(receipt.getSku(), true, false, true, false, null);
            }
        }
        listener.onRestoreComplete(!response.getReceipts().isEmpty());
    }

    @Override
    public void onStop() {
    }
}
