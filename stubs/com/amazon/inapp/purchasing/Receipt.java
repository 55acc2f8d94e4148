// Stand-in for Amazon in-app purchasing's receipt of something the user owns.
package com.amazon.inapp.purchasing;

/**
 * Keeps no subscription period, which Amazon's Receipt also offers.
 */
public class Receipt {
    private final String sku;
    private final Item.ItemType itemType;
    private final String purchaseToken;

    Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
        this.sku = sku;
        this.itemType = itemType;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
