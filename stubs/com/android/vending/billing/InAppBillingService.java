// Stand-in for the Google Play in-app billing service (API 3) with its purchase screen: prices from its own product list; unpaid: nothing is owned and no purchase succeeds unless a test calls setPurchase.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class InAppBillingService {

    private static InAppBillingService instance;

    /** The product list: SKU to [type, price in micros of GBP]. */
    private final Map<String, Object[]> products = new LinkedHashMap<>();
    /** SKUs the user pays for when the purchase screen shows them (set by tests only). */
    private final Set<String> paid = new HashSet<>();
    /** Owned purchases by token, as purchase data JSON. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orders;

    public static synchronized InAppBillingService getInstance() {
        if (instance == null) {
            instance = new InAppBillingService();
        }
        return instance;
    }

    private InAppBillingService() {
        // Price tiers: tier N costs N pounds less a penny
        for (int tier = 1; tier < 66; tier++) {
            products.put("com.triactivemedia.tier" + tier, new Object[]{"inapp", tier * 1000000L - 10000L});
        }
        // Auto-renewing subscriptions
        products.put("com.thebestyou.bestyou.sub.1month", new Object[]{"subs", 2990000L});
        products.put("com.thebestyou.bestyou.sub.12months", new Object[]{"subs", 19990000L});
        products.put("com.thebestyou.kitchen.sub.12months", new Object[]{"subs", 4990000L});
        products.put("com.northfield.trailrunner.sub.1month", new Object[]{"subs", 3990000L});
        products.put("com.circuithouse.pixel.sub.1month", new Object[]{"subs", 2990000L});
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    /** Details of the SKUs in ITEM_ID_LIST that the product list has with this type. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws JSONException {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Object[] product = products.get(sku);
            if (product != null && product[0].equals(type)) {
                long micros = (Long) product[1];
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", String.format(Locale.UK, "£%.2f", micros / 1000000.0))
                        .put("price_amount_micros", micros).put("price_currency_code", "GBP").toString());
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Shows the purchase screen and returns what it gives back: RESPONSE_CODE 0 with the purchase
     * data when the user pays, 7 when the SKU is already owned, 4 for an unknown SKU, and 1 (user
     * cancelled) when the user leaves without paying.
     */
    public synchronized Intent purchase(String packageName, String sku, String type, String developerPayload) throws JSONException {
        Intent result = new Intent();
        Object[] product = products.get(sku);
        if (product == null || !product[0].equals(type)) {
            return result.putExtra("RESPONSE_CODE", 4);
        }
        for (JSONObject p : owned.values()) {
            if (p.getString("productId").equals(sku)) {
                return result.putExtra("RESPONSE_CODE", 7);
            }
        }
        if (!paid.remove(sku)) {
            return result.putExtra("RESPONSE_CODE", 1);
        }
        orders++;
        String token = packageName + "." + sku + ".token" + orders;
        JSONObject data = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token);
        owned.put(token, data);
        return result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /** The owned purchases of one type. */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject p : owned.values()) {
            String sku = p.optString("productId");
            if (products.get(sku)[0].equals(type)) {
                skus.add(sku);
                data.add(p.toString());
                signatures.add("");
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    /** 0 when the purchase was owned and is now used up, 8 (not owned) otherwise. */
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** Tests only: the user pays for the next purchase of this SKU of the product list. */
    public synchronized void setPurchase(String sku) {
        paid.add(sku);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
