// Stand-in for Amazon in-app purchasing's product: SKU, type and price text.
package com.amazon.inapp.purchasing;

/**
 * Its ItemType lacks CONSUMABLE, which Amazon's enum also has.
 */
public class Item {
    public enum ItemType { ENTITLED, SUBSCRIPTION }

    private final String sku;
    private final ItemType itemType;
    private final String price;

    Item(String sku, ItemType itemType, String price) {
        this.sku = sku;
        this.itemType = itemType;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }
}
