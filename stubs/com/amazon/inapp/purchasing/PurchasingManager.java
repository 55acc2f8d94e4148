// Stand-in for Amazon in-app purchasing: prices from its own product list; unpaid: nothing is owned and no purchase succeeds unless a test calls setPurchase. Answers reach the registered observer on the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static PurchasingObserver observer;
    /** The product list of the app: its title's paid issues and auto-renewing subscriptions. */
    private static final Map<String, Item> products = new HashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();

    static {
        String title = "5b2f1c7e-2001-4d3a-9e61-b3a1f0c0e2d1.";
        for (String issue : new String[]{"200101", "200102", "200103", "200107", "200108"}) {
            addProduct(title + issue, Item.ItemType.ENTITLED, "£2.99");
        }
        addProduct(title + "200105", Item.ItemType.ENTITLED, "£4.99");
        addProduct(title + "200106", Item.ItemType.ENTITLED, "£4.99");
        addProduct("com.thebestyou.bestyou.sub.1month", Item.ItemType.SUBSCRIPTION, "£2.99");
        addProduct("com.thebestyou.bestyou.sub.12months", Item.ItemType.SUBSCRIPTION, "£19.99");
    }

    private static void addProduct(String sku, Item.ItemType type, String price) {
        products.put(sku, new Item(sku, type, price));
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

    /** Tests only: the user pays for the next purchase of this SKU of the product list. */
    public static void setPurchase(String sku) {
        paid.add(sku);
    }

    private static void answer(Runnable response) {
        if (observer != null) {
            main.post(response);
        }
    }
}
