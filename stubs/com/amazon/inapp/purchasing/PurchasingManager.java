// Stand-in for Amazon in-app purchasing: prices from its own product list; unpaid: nothing is owned and no purchase succeeds unless a test calls setPurchase. Answers reach the registered observer on the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static PurchasingObserver observer;
    /** The product list: SKU to item; price tiers "tierN" cost N pounds less a penny. */
    private static final Map<String, Item> products = new HashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();

    static {
        for (int tier = 1; tier < 66; tier++) {
            addProduct("tier" + tier, Item.ItemType.ENTITLED, tier * 100 - 1);
        }
    }

    private static void addProduct(String sku, Item.ItemType type, int pence) {
        products.put(sku, new Item(sku, type, String.format(Locale.UK, "£%d.%02d", pence / 100, pence % 100)));
    }

    public static void registerObserver(PurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        final PurchasingObserver o = observer;
        main.post(new Runnable() {
            public void run() {
                o.onSdkAvailable(false);
            }
        });
    }

    public static void initiateGetUserIdRequest() {
        answer(new Runnable() {
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse("amzn1.account.standin"));
            }
        });
    }

    public static void initiateItemDataRequest(Set<String> skus) {
        final Map<String, Item> items = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                items.put(sku, products.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        answer(new Runnable() {
            public void run() {
                observer.onItemDataResponse(new ItemDataResponse(items, unavailable));
            }
        });
    }

    /** SUCCESSFUL with a receipt only when a test has set a purchase of this SKU; FAILED otherwise. */
    public static void initiatePurchaseRequest(String sku) {
        Receipt receipt = null;
        if (products.containsKey(sku) && !owned.containsKey(sku) && paid.remove(sku)) {
            receipt = new Receipt(sku, products.get(sku).getItemType(), "standin-token-" + sku);
            owned.put(sku, receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(receipt != null
                ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED, receipt);
        answer(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
    }

    public static void initiatePurchaseUpdatesRequest() {
        final Set<Receipt> receipts = new LinkedHashSet<>(owned.values());
        answer(new Runnable() {
            public void run() {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(receipts));
            }
        });
    }

    /** Tests only: the user pays for the next purchase of this SKU (added to the product list at 1.99 if new). */
    public static void setPurchase(String sku, Item.ItemType type) {
        if (!products.containsKey(sku)) {
            addProduct(sku, type, 199);
        }
        paid.add(sku);
    }

    private static void answer(Runnable response) {
        if (observer != null) {
            main.post(response);
        }
    }
}
