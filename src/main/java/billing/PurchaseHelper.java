package billing;

import billing2.PurchaseCompleteListener;

/**
 * What a screen that sells issues offers the purchase code.
 */
public class PurchaseHelper {

    public interface Callbacks extends PurchaseCompleteListener {
        /** Reload the subscriptions on offer and the user's subscription state. */
        void onRefreshRequested();
    }
}
