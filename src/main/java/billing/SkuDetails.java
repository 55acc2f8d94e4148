package billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from Google Play's billing service: the price as text in the user's
 * currency, the same price in micros, and the currency code (for example "GBP").
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final int priceMicros;
    private final String currencyLocale;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
        priceMicros = (int) o.optLong("price_amount_micros");
        currencyLocale = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public int getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyLocale() {
        return currencyLocale;
    }
}
