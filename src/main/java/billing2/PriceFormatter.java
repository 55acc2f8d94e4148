package billing2;

import android.content.Context;

/**
 * Local prices by key, an issue's SKU or a subscription's id: the price text (kept by PriceCache),
 * the price in micros and the currency code.
 */
public class PriceFormatter {

    public static void savePrice(Context context, String key, String price, long priceMicros, String currencyLocale) {
        PriceCache.cachePrice(context, key, price);
        PriceCache.prefs(context).edit().putLong(key + ":micros", priceMicros).putString(key + ":currency", currencyLocale).apply();
    }

    public static void savePrice(Context context, int subscriptionId, String price, int priceMicros, String currencyLocale) {
        savePrice(context, String.valueOf(subscriptionId), price, priceMicros, currencyLocale);
    }

    /** Null when no price was saved. */
    public static String getHumanPrice(Context context, String key) {
        return PriceCache.getFormattedPrice(context, key);
    }

    public static String getHumanPrice(Context context, int subscriptionId) {
        return getHumanPrice(context, String.valueOf(subscriptionId));
    }

    /** 0 when no price was saved. */
    public static int getPriceMicros(Context context, String key) {
        return (int) PriceCache.prefs(context).getLong(key + ":micros", 0);
    }

    public static int getPriceMicros(Context context, int subscriptionId) {
        return getPriceMicros(context, String.valueOf(subscriptionId));
    }

    /** Null when no price was saved. */
    public static String getCurrencyLocale(Context context, String key) {
        return PriceCache.prefs(context).getString(key + ":currency", null);
    }

    public static String getCurrencyLocale(Context context, int subscriptionId) {
        return getCurrencyLocale(context, String.valueOf(subscriptionId));
    }
}
