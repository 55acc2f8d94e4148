/*
 * Shows each bookmark of one issue as a card holding that page's low-resolution image and a page
 * label, with the overflow button reporting the clicked position to a popup-menu callback. Every
 * card is wrapped in a CheckableFrameLayout, which is the view returned to the grid and later
 * recycled.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import ui.cards.CardViewHolder;
import ui.callbacks.CardClickListener;

import views.CheckableFrameLayout;

public class BookmarkGridAdapter extends BaseAdapter{

	private ArrayList<Bookmark> bookmarks;
	private Issue issue;
	private LayoutInflater inflater;
	/**
	 * Static, so every instance shares the label loaded by the most recent constructor.
	 */
	private static String pageLabel;
	public static ImageLoader downloader;
	public int index;
	private Context context;
	private CardClickListener popupMenuListener;

	public BookmarkGridAdapter(Context context, ArrayList<Bookmark> array, Issue issue, CardClickListener onPopUpMenuCalled) {
		bookmarks = array;
		this.issue = issue;
		this.context = context;
		inflater = LayoutInflater.from(context);
		downloader = ImageLoader.getInstance(context, 1, false);
		pageLabel = context.getString(R.string.page);
		this.popupMenuListener = onPopUpMenuCalled;
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which hasStableIds reports as stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	private String pageNumberText;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CardViewHolder holder;
		final CheckableFrameLayout container;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.card_issue_home, parent, false);
			holder = new CardViewHolder(convertView);

			container = new CheckableFrameLayout(context);
			container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
			container.addView(convertView);

			convertView.setTag(holder);
		}
		else
		{
			// A recycled view is the wrapper, so the card is its first child and carries the
			// holder tag set when it was created.
			container = (CheckableFrameLayout) convertView;
			View card = container.getChildAt(0);
			holder = (CardViewHolder) card.getTag();
		}
		
		// These controls are hidden on every bind because bookmark cards never use them.
		holder.printButton.setVisibility(View.GONE);
		holder.customButton.setVisibility(View.GONE);
		holder.priceText.setVisibility(View.GONE);

		String coverUrl = issue.getLowPageUrl(bookmarks.get(position).page);
		// Cancels the load still pending for this recycled card so a late image cannot land on
		// another bookmark.
		if(holder.coverLoad != null)
		{
			holder.coverLoad.cancel();
		}
		holder.coverLoad = downloader.load(coverUrl, holder.coverImage);			
		// Stored pages are zero-based: page 4 is shown as the label followed by 5.
		pageNumberText = String.valueOf(bookmarks.get(position).page + 1);
		
		holder.primaryText.setText(pageLabel + " " + pageNumberText);

		holder.overflowButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					popupMenuListener.onPopupMenuClick(v, position);
				}
			});
			
		return container;
	}
}
