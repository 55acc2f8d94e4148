package billing2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store's price text by SKU (issue SKUs and the tier SKUs), kept on the device so a price shows
 * before the store answers.
 */
public class PriceCache {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prices", Context.MODE_PRIVATE);
    }

    public static void cachePrice(Context context, String sku, String price) {
        prefs(context).edit().putString(sku, price).apply();
    }

    /** Null when no price was kept for the SKU. */
    public static String getFormattedPrice(Context context, String sku) {
        return prefs(context).getString(sku, null);
    }
}
