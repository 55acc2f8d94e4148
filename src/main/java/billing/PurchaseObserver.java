package billing;

import android.content.Context;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import billing2.AmazonPurchasing;
import billing2.AmazonPurchasingListener;

/**
 * Observer of Amazon in-app purchasing. Once the SDK is there it asks for the Amazon user id and
 * hands it to the user id listener; product data goes to the purchasing listener, purchase
 * answers and restored receipts to the purchasing object. Either may be null when only the user id
 * is wanted.
 */
public class PurchaseObserver implements PurchasingObserver {

    private final AmazonPurchasing purchasing;
    private final AmazonPurchasingListener listener;
    private final UserIdListener userIdListener;

    public PurchaseObserver(Context context, AmazonPurchasing purchasing, AmazonPurchasingListener listener, UserIdListener userIdListener) {
        this.purchasing = purchasing;
        this.listener = listener;
        this.userIdListener = userIdListener;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        PurchasingManager.initiateGetUserIdRequest();
        if (listener != null) {
            listener.onBillingReady();
        }
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        if (userIdListener != null) {
            userIdListener.onUserId(response.getUserId());
        }
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        if (listener != null) {
            listener.onItemData(response);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (purchasing != null) {
            purchasing.onPurchaseResponse(response);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (purchasing != null) {
            purchasing.onPurchaseUpdates(response);
        }
    }

    public interface UserIdListener {
        void onUserId(String amazonUserId);
    }
}
