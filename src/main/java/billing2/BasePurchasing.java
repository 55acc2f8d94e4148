package billing2;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.stats.StatsTracker;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.thebestyou.bestyou.R;

import api.IssueApi;

/**
 * The purchase rules the app stores share, and the completion calls that tell the store server
 * what the user now has: an issue (bought, free or taken from a subscription), an auto-renewing
 * subscription or a subscription credit. Once the server has recorded it, the complete listener
 * reloads what the user owns.
 */
public abstract class BasePurchasing {

    protected Context appContext;
    protected StatsTracker statsTracker;
    protected PurchaseCompleteListener purchaseCompleteListener;
    /** The plans being bought, kept for the completion calls. */
    protected SubsInfoAppData lastSubsInfo;
    protected SubsInfoAppData creditSubsInfo;
    /** The issue of the last purchaseIssue call, for completions that do not name it. */
    protected Issue purchasingIssue;

    public abstract void startAutoSubPurchase(SubsInfoAppData subInfo);

    public abstract void startCreditSubPurchase(SubsInfoAppData subInfo, Magazine magazine);

    public abstract void onStop();

    /**
     * Returns true when the issue needs no store purchase: a free issue is taken from the store
     * server. Otherwise the issue is kept for the completion call and the store goes on.
     */
    public boolean purchaseIssue(Context context, Issue issue, String purchaseString) {
        if (issue.isFree()) {
            completeIssuePurchase(purchaseString, false, false, false, true, issue);
            return true;
        }
        purchasingIssue = issue;
        return false;
    }

    /** Takes the issue against one of the user's remaining subscription issues. */
    public void subscribeToIssue(boolean displayComplete, Issue issue) {
        completeIssuePurchase(issue.AndroidInAppPurchaseString, false, true, false, displayComplete, issue);
    }

    /**
     * An issue bought (paid) or free, or taken from a subscription. A null issue is the one being
     * bought; for a restored purchase it is the one the SKU names.
     */
    protected void completeIssuePurchase(String sku, boolean paid, boolean fromSubscription, boolean restored, boolean displayComplete, Issue issue) {
        Issue owned = issue != null || restored ? issue : purchasingIssue;
        recordPurchase(appContext, fromSubscription ? "useCredit" : "issue", owned != null ? owned.Id : 0, 0, sku, displayComplete);
    }

    /** The auto-renewing plan of the last startAutoSubPurchase. */
    protected void completeMonthlySubscription(Context context, boolean displayComplete) {
        recordPurchase(context, "subscription", 0, lastSubsInfo.SubscriptionId, lastSubsInfo.InAppPurchaseString, displayComplete);
    }

    /** The credit plan of the last startCreditSubPurchase, paid through the store. */
    protected void completeCreditSubscription(boolean paid, boolean displayComplete) {
        recordPurchase(appContext, "credit", 0, creditSubsInfo.SubscriptionId, creditSubsInfo.InAppPurchaseString, displayComplete);
    }

    /**
     * Tells the store server the user now has an issue or a plan (type "issue", "useCredit",
     * "subscription" or "credit"); with id 0 the server finds the issue the SKU names.
     */
    private void recordPurchase(Context context, String type, int issueId, int subscriptionId, String sku, boolean displayComplete) {
        Answer answer = new Answer(displayComplete);
        IssueApi.getInstance(context).completePurchase(context, type, issueId, subscriptionId, sku, answer, answer);
    }

    /** The server's answer to a completion call. */
    private class Answer implements Response.Listener<BaseJsonResponse>, Response.ErrorListener {
        private final boolean displayComplete;

        Answer(boolean displayComplete) {
            this.displayComplete = displayComplete;
        }

        @Override
        public void onResponse(BaseJsonResponse response) {
            DialogHelper.dismissProgress();
            if (!response.success) {
                DialogHelper.showErrorMessageDialog(appContext, response.message);
                return;
            }
            if (displayComplete) {
                Toast.makeText(appContext, R.string.purchase_complete, Toast.LENGTH_LONG).show();
            }
            if (purchaseCompleteListener != null) {
                purchaseCompleteListener.onRetryRequested();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            DialogHelper.dismissProgress();
            DialogHelper.showRetryDialog(appContext);
        }
    }
}
