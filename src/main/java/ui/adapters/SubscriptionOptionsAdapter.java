/*
 * Lists subscription options and fills each row with a title, a price and a footer. The price
 * comes from humanPrice. When that is null and the app is a newsstand store app,
 * GooglePurchasingPricing fills the price view using the row's InAppPurchaseString. The footer
 * depends on auto-renewal, free trial and store mode.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import billing2.GooglePurchasingPricing;

import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

public class SubscriptionOptionsAdapter extends BaseAdapter {

	private ArrayList<SubsInfoAppData> subscriptions;
	private LayoutInflater inflater;
	private GooglePurchasingPricing priceFormatter;
	/**
	 * Read once in the constructor, so a row's price lookup and footer use the same store mode.
	 */
	private boolean iapEnabled;

	public SubscriptionOptionsAdapter(ArrayList<SubsInfoAppData> subsInfoAppDataArray, Context context) {
		subscriptions = subsInfoAppDataArray;
		inflater = LayoutInflater.from(context);
		priceFormatter = GooglePurchasingPricing.getInstance(context);
		iapEnabled = AppStoreHelper.isNewsstandStoreApp(context);
	}

	@Override
	public int getCount() {
		// A null list is shown as zero rows.
		return subscriptions != null ? subscriptions.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row.
		View v = inflater.inflate(R.layout.subscription_options_item, parent, false);
		TextView title = (TextView) v.findViewById(R.id.textViewSubscriptionOptionsTitle);
		TextView footer = (TextView) v.findViewById(R.id.textViewSubscriptionOptionsFooter);
		TextView price = (TextView) v.findViewById(R.id.textViewSubscriptionOptionsPrice);
		title.setText(subscriptions.get(position).name);
		price.setText(subscriptions.get(position).humanPrice);
		// Any failure in the price lookup is printed, and the row still renders with its footer.
		try {
			if (subscriptions.get(position).humanPrice == null) {
				if (iapEnabled) {
					//get price from google
					priceFormatter.showPrice(subscriptions.get(position).InAppPurchaseString, price, "");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A non-renewing option gets the credit footer. A renewing option with a free trial gets
		// the trial footer only when the app is not a store app; for example, a store app always
		// gets the standard footer.
		if (!subscriptions.get(position).IsAutorenewable) {
			footer.setText(R.string.pm_credit_subscription_footer);
		} else {
			if (!iapEnabled && subscriptions.get(position).HasFreeTrial) {
				footer.setText(R.string.subscription_options_item_footer);
			} else {
				footer.setText(R.string.pm_subscription_options_item_footer);
			}
		}
		return v;
	}
}
