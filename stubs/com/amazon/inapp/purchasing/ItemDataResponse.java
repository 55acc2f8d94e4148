// Stand-in for Amazon in-app purchasing's product data answer: the known items and the SKUs it does not sell.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {
    private final Map<String, Item> itemData;
    private final Set<String> unavailableSkus;

    ItemDataResponse(Map<String, Item> itemData, Set<String> unavailableSkus) {
        this.itemData = itemData;
        this.unavailableSkus = unavailableSkus;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
