/*
 * Shows a list of bookmarked issues, one row per PMBookmarkIssue, each with a cover, an issue name
 * and, on header rows, a title. getView inflates either a header card or a plain card on first use
 * and caches the row's views in a BookmarkViewHolder stored as the view's tag. On every bind it
 * reloads the cover through the shared ImageLoader and sets the texts. The list passed in is held,
 * not copied, and getItem and getItemId carry no data, so rows are read only by position.
 */
package pm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import ui.adapters.SubscriptionInfoHolder;

public class BookmarkAdapter extends BaseAdapter {

	private ArrayList<PMBookmarkIssue> items;

	private LayoutInflater inflater;

	private ImageLoader imageLoader;

    private boolean sectioned;

	/**
	 * The sectioned flag decides whether type-0 items get the header layout; when it is false,
	 * every row uses the plain card.
	 */
	public BookmarkAdapter(Context context, ArrayList<PMBookmarkIssue> items, boolean sectioned) {
		this.items = items;
        inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance(context,
				1, false);
        this.sectioned = sectioned;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter shows no rows instead of failing.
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
		return items.get(position).getViewType();
	}

	// Headers (0) and other issues (1) are recycled apart.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookmarkViewHolder holder;

		// The layout is chosen only when a view is created, and a recycled view keeps the layout
		// it was inflated with: the list recycles it only for an item of the same view type.
		if (convertView == null) {

			holder = new BookmarkViewHolder();
            // view type 0 marks a section header
            if(items.get(position).getViewType() == 0 && sectioned) {
                convertView = inflater.inflate(
                        R.layout.pm_bookmark_issue_card_header, parent, false);
            } else {
                convertView = inflater.inflate(
                        R.layout.pm_bookmark_issue_card, parent, false);
            }

            holder.coverImage = (ImageView) convertView
                    .findViewById(R.id.pmBookmarkIssueImage);

            holder.titleView = (TextView) convertView
                    .findViewById(R.id.pmBookmarkIssueTextTitle);

            holder.headerView = (TextView) convertView
                    .findViewById(R.id.pmBookmarkIssueHeaderText);


			convertView.setTag(holder);
		} else {
			holder = (BookmarkViewHolder) convertView.getTag();
		}

        // The cover path is built on each bind by appending a fixed suffix to the issue's URL and
        // is loaded into the row's image view.
        imageLoader.load(items.get(position).issueUrl + "low/0000.bin", holder.coverImage, false);
		holder.titleView.setText(items.get(position).issueName);

        // findViewById returns null when the inflated layout has no header text view, so the title
        // name is written only into header cards.
        if(holder.headerView != null) {
            holder.headerView.setText(items.get(position).titleName);
        }

        return convertView;
	}

	class BookmarkViewHolder extends SubscriptionInfoHolder {

		ImageView coverImage;

		TextView titleView;

		TextView headerView;

		public BookmarkViewHolder() {
			super();
		}

	}

}
