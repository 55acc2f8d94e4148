package billing2;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.dorvavo.magclonerreader.datamodel.Issue;

/**
 * What a store screen hears from AmazonPurchasing.
 */
public interface AmazonPurchasingListener {
    void onBillingReady();

    /** Product data (prices) for the SKUs asked for, and those Amazon does not sell. */
    void onItemData(ItemDataResponse itemDataResponse);

    /** A subscription was bought. */
    void onReceipt(Receipt receipt);

    /** An issue was bought. */
    void onIssueReceipt(Receipt receipt, Issue issue);

    /** didRestore: the user owned something to restore. */
    void onRestoreComplete(boolean didRestore);
}
