/*
 * Lists a user's magazine subscriptions, capped at maxItems rows, each with a cover, a name and a
 * status line. The status comes from the first entry of each magazine's active-subscription data.
 * An active subscription shows its renewal date when one is present; otherwise the remaining
 * subscription count is shown when above zero. If neither holds, the row reads as expired.
 */
package pm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.thebestyou.bestyou.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ui.adapters.SubscriptionInfoHolder;

public class MySubscriptionsAdapter extends BaseAdapter {

	private ArrayList<Magazine> magazines;

	private LayoutInflater inflater;

	private ImageLoader imageLoader;

	private int maxItems;

	private String noSubsText;

	private String renewalDateText;

	private DateFormat dateFormat;

    /**
     * The strings and the date format are looked up once here; the date format follows the
     * context's locale.
     */
    public MySubscriptionsAdapter(Context context,
			ArrayList<Magazine> magazines, int maxItems) {
		this.magazines = magazines;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance(context,
				1, false);

		this.maxItems = maxItems;

		noSubsText = context.getString(R.string.store_no_subs);
		renewalDateText = context.getString(R.string.pm_sub_renewal_date);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

	@Override
	public int getCount() {
		// Example: maxItems 3 with 5 magazines gives 3 rows, and a null list gives 0.
		return magazines == null ? 0 : Math.min(maxItems, magazines.size());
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
		SubscriptionViewHolder holder;

		if (convertView == null) {

			holder = new SubscriptionViewHolder();
			convertView = inflater.inflate(R.layout.pm_my_subs_card, parent,
					false);

			holder.coverImage = (ImageView) convertView
					.findViewById(R.id.pmMySubsImage);

			holder.titleView = (TextView) convertView
					.findViewById(R.id.pmMySubsTitle);

			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.pmMySubsSubTitle);

			convertView.setTag(holder);
		} else {
			holder = (SubscriptionViewHolder) convertView.getTag();
		}
		
		// drop the pending cover load of a recycled view
		if(holder.coverLoad != null) {
			holder.coverLoad.cancel();
		}
		
		holder.coverLoad = imageLoader.load(magazines.get(position).getLowCoverUrl(), holder.coverImage, false);
		
		holder.titleView.setText(magazines.get(position).getName());

		// Each magazine must carry at least one active-subscription entry, since get(0) is read
		// without a check; that entry is cast to GetSubscriptionsValue.
		if (((GetSubscriptions.GetSubscriptionsValue) magazines.get(position).getListActiveSubscriptionInfoAppData()
				.get(0)).isHasActiveSubscription()) {
			holder.subtitleView.setText(R.string.home_subscription_active);

			// With no expiry time, the subtitle keeps the active text set just above.
			if (((GetSubscriptions.GetSubscriptionsValue) magazines.get(position).getListActiveSubscriptionInfoAppData()
					.get(0)).getAndroidAutorenewableExpiryTime() != null) {

                try {
                    String renewalTime = ((GetSubscriptions.GetSubscriptionsValue) magazines
                            .get(position)
                            .getListActiveSubscriptionInfoAppData().get(0))
                            .getAndroidAutorenewableExpiryTime();
                    // The expiry time is parsed as milliseconds since the epoch; a non-numeric
                    // value leaves the subtitle empty instead of failing.
                    Date date = new Date(Long.parseLong(renewalTime));
                    String dateString = dateFormat.format(date);
                    holder.subtitleView.setText(renewalDateText + " "
                            + dateString);
                } catch (NumberFormatException e) {
                    holder.subtitleView.setText("");
                }
			}

		} else if (((GetSubscriptions.GetSubscriptionsValue) magazines.get(position).getListActiveSubscriptionInfoAppData().get(0)).getSubsRemaining() > 0) {
			// Example: with 4 subscriptions left, the subtitle is the no-subs text, a space and 4.
			holder.subtitleView.setText(noSubsText
					+ " "
					+ ((GetSubscriptions.GetSubscriptionsValue) magazines.get(position)
							.getListActiveSubscriptionInfoAppData().get(0))
							.getSubsRemaining());
		} else {
			// Every path sets the subtitle, so a recycled row never keeps the previous magazine's
			// status.
			holder.subtitleView.setText(R.string.pm_subscription_expired);
		}

		return convertView;
	}

	class SubscriptionViewHolder extends SubscriptionInfoHolder {

		ImageView coverImage;

		TextView titleView;

		TextView subtitleView;

		public SubscriptionViewHolder() {
			super();
		}

	}

}
