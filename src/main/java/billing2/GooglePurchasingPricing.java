package billing2;

import android.content.Context;
import android.widget.TextView;

import com.dorvavo.magclonerreader.util.TraceLog;
import com.thebestyou.bestyou.R;

import api.IssueApi;
import billing.BillingHelper.InventoryListener;
import billing.IabResult;
import billing.Inventory;
import billing.SkuDetails;

import java.util.ArrayList;

/**
 * Handles pricing for the GooglePurchasing library so requests
 * for pricing can be sent anywhere in the application
 *
 */
public class GooglePurchasingPricing implements GooglePurchasing.PurchaseSetupListener{

	private Context                       context;
	private GooglePurchasing              purchasing;
	private ArrayList<PriceItem>          pendingQueue;
	private boolean                       setupComplete;
	private static final String           tag      = "GooglePurchasingPricing";
	private static GooglePurchasingPricing instance;

	/**
	 * Creates singleton instance
	 */
	public static GooglePurchasingPricing getInstance(Context context) {
		// The context from the first call is kept for the life of the singleton.
		if(instance == null) {
			instance = new GooglePurchasingPricing(context);
		}
		return instance;
	}

	private GooglePurchasingPricing(Context context) {
		// If setup already finished, getInstance calls onSetupFinished here, before pendingQueue
		// is assigned. This is why onSetupFinished checks the queue for null.
		purchasing = GooglePurchasing.getInstance(context, null, null, null, null, this);
		pendingQueue = new ArrayList<PriceItem>();
		this.context = context;
		TraceLog.verbose(tag, "Initialisation complete");
	}

	/**
	 * Shows price within the given TextView
	 *
	 * @param inAppSubString The SKU of the purchasable item
	 * @param view           The TextView to which the price will be added
	 * @param prefix         Text shown before the price
	 */
	public void showPrice(String inAppSubString, TextView view, String prefix) {
		if(inAppSubString == null) {
			TraceLog.error(tag, "In app purchase string is null");
		}
		else {
			// First check if we have it cached
			TraceLog.verbose(tag, "Adding request for "+inAppSubString);
			String price = PriceCache.getFormattedPrice(context,inAppSubString);
			// At most one query per SKU is in flight. A second view asking for a pending SKU
			// returns without being queued, so only the first view gets the price text.
			if (price == null) {
				// First check if a query is already pending for the requested purchase
				for(PriceItem item : pendingQueue) {
					if(item.sku.equals(inAppSubString)) {
						// If a query is already pending, we do not need to query again
						return;
					}
				}

				// Add the price to the queue then process it.
				PriceItem item = new PriceItem(inAppSubString, view, prefix);
				// Processing starts only when the queue was empty; otherwise the running query's
				// callback picks the item up. Before setup nothing runs, and onSetupFinished
				// starts the queue.
				if(pendingQueue.size() == 0) {
					pendingQueue.add(item);
					processNextRequest();
				}
				else {
					pendingQueue.add(item);
				}
			}
			else {
				// Set the price right now
				view.setText(prefix + price);
			}
		}
	}


	/**
	 * Processes the requests in a queue to avoid collisions.
	 */
	private void processNextRequest() {
		if(setupComplete) {
			// Removed before the query starts, so the same SKU can be requested again while its
			// result is still outstanding.
			final PriceItem item = pendingQueue.remove(0);
			TraceLog.verbose(tag, "Starting async query for " + item.sku);
			purchasing.queryInventoryForSku(item.sku, new InventoryListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if(result.isSuccess()) {
						TraceLog.verbose(tag, "Recieved inventory for "+item.sku);
						try {
							SkuDetails details = inv.getSkuDetails(item.sku);
							if(details != null) {
								if (details.getPrice() != null) {
									// Cache it for future use
									PriceCache.cachePrice(context, details.getSku(), details.getPrice());
									item.priceView.setText(item.extraText + details.getPrice());
								}
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					else if (result.getResponse() == 4) {
						// Report the missing product
						IssueApi issueApi = IssueApi.getInstance(context);
						// Response 4, which GooglePurchasing logs as item unavailable, sends a
						// report naming the SKU.
						issueApi.sendReport(context, "Google Play Missing IAP - " + context.getString(R.string.app_name), item.sku);
					}
					// Each callback starts the next query, so queries run one at a time.
					if(pendingQueue.size() > 0) {
						processNextRequest();
					}
				}
			});
		}
	}

	@Override
	public void onSetupFinished() {
		TraceLog.verbose(tag, "Billing setup complete");
		setupComplete = true;
		if(pendingQueue != null) {
			if (pendingQueue.size() > 0) {
				processNextRequest();
			}
		}
	}

	/**
	 * An item that has a pending price query with Google Play
	 */
	private class PriceItem {
		String   sku;
		TextView priceView;
		String   extraText;

		public PriceItem(String sku, TextView priceView, String extraText) {
			this.sku = sku;
			this.priceView = priceView;
			this.extraText = extraText;
		}
	}

	public interface PriceLoadListener {
		public void onPriceLoaded(PriceItem item, SkuDetails prices);
	}
}
