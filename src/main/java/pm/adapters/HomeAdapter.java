/*
 * Builds the home screen list from HomeViewItem rows. Each row's view type selects which custom
 * view is constructed: RegisterCard, FeaturedList or HomeBanner. The row's finer type then selects
 * which of that view's setters is called with the row's data, the shared HomeCallback and, for
 * list rows, the parent's width. A HomeViewHolder kept as the view's tag remembers which custom
 * view the row holds.
 */
package pm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorvavo.magclonerreader.util.TraceLog;

import java.util.ArrayList;

import pm.listeners.HomeCallback;
import pm.views.FeaturedList;
import pm.views.HomeBanner;
import pm.views.RegisterCard;

public class HomeAdapter extends BaseAdapter {

	private ArrayList<HomeViewItem> items;

	private Context context;

	private HomeCallback callback;

	private static final String TAG = "HomeAdapter";

	public HomeAdapter(Context context, ArrayList<HomeViewItem> items, HomeCallback callback) {
		this.context = context;
		this.items = items;
		this.callback = callback;
	}

	/**
	 * Replaces the backing list only; nothing in this method tells the list view to redraw.
	 */
	public void setItems(ArrayList<HomeViewItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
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
	public int getItemViewType(int position) {

		// Any failure reading the row, such as a null list or an out-of-range position, falls back
		// to VIEW_TYPE_ISSUES.
		try {
			HomeViewItem item = items.get(position);

			return item.getViewType();
		} catch (Exception e) {
		}

		return HomeViewItem.VIEW_TYPE_ISSUES;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HomeViewHolder holder;

		HomeViewItem item = items.get(position);

		// Only the holder field matching the created view is set and the others stay null, so
		// binding must use the field that belongs to the row's view type.
		if (convertView == null) {
			holder = new HomeViewHolder();

			switch (item.getViewType()) {
				case HomeViewItem.VIEW_TYPE_CAROUSEL:
					convertView = new RegisterCard(context);
					holder.carouselView = (RegisterCard) convertView;
					// The carousel callback is set only here, so a recycled RegisterCard keeps the
					// callback of the row it was created for.
					holder.carouselView.setCallback(item.carouselData);
					break;
				case HomeViewItem.VIEW_TYPE_ISSUES:
					convertView = new FeaturedList(context, callback);
					holder.featuredList = (FeaturedList) convertView;
					break;
				case HomeViewItem.VIEW_TYPE_ITEM:
					convertView = new HomeBanner(context);
					holder.homeBanner = (HomeBanner) convertView;
					break;

			}

			convertView.setTag(holder);
		} else {
			holder = (HomeViewHolder) convertView.getTag();
		}

		// Binding errors, for example a banner row whose issues list is empty at get(0), are
		// printed, and the view is returned as far as it was filled.
		try {
			switch (item.type) {

				case HomeViewItem.TYPE_BANNER:
					TraceLog.verbose(TAG, "GetView Banner");
					holder.homeBanner.showIssueWithCategory(item.issues.get(0), callback, item.storeCategory);
					holder.homeBanner.setTitle(item.title);
					break;
				case HomeViewItem.TYPE_CAROUSEL:
					holder.carouselView.loadIssues(context, parent.getWidth());
					break;
				case HomeViewItem.TYPE_ISSUES:
					TraceLog.verbose(TAG, "GetView Issues");
					// The parent's current width is passed on every bind rather than stored.
					holder.featuredList.updateColumnCount(parent.getWidth());

					// A row with a store category uses the category-aware setter; otherwise the
					// plain setter gets the same display flags.
					if (item.storeCategory != null) {
						holder.featuredList.setIssuesWithCategory(item.issues, item.showHeader, item.sortOrder, item.showDate, item.showFree, item.showOwned, item.storeCategory);
					} else {
						holder.featuredList.setIssues(item.issues, item.showHeader, item.sortOrder, item.showDate, item.showFree, item.showOwned);
					}

					holder.featuredList.setHeading(item.title, item.subtitle);
					break;
				case HomeViewItem.TYPE_MAGAZINES:
					TraceLog.verbose(TAG, "GetView Magazines");

					holder.featuredList.updateColumnCount(parent.getWidth());
					holder.featuredList.setMagazines(item.magazines, item.showHeader, item.sortOrder);
					holder.featuredList.setHeading(item.title, item.subtitle);
					break;
				case HomeViewItem.TYPE_SINGLE_ISSUE:
					TraceLog.verbose(TAG, "GetView Single Issue");
					holder.homeBanner.showIssue(item.singleIssue, callback);
					holder.homeBanner.setTitle(item.title);
					break;
				case HomeViewItem.TYPE_SINGLE_MAGAZINE:
					TraceLog.verbose(TAG, "GetView Single Issue");
					holder.homeBanner.showMagazine(item.singleMagazine, callback);
					holder.homeBanner.setHeading(item.title, item.subtitle);
					break;
				case HomeViewItem.TYPE_RECOMMENDED:
					TraceLog.verbose(TAG, "GetView Recommended");

					holder.featuredList.updateColumnCount(parent.getWidth());
					holder.featuredList.setRecommended(item.recommendedTitles, item.sortOrder);
					holder.featuredList.setHeading(item.title, item.subtitle);
					break;

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	public class HomeViewHolder {

		public FeaturedList featuredList;

		public HomeBanner homeBanner;
		public RegisterCard carouselView;
	}

}
