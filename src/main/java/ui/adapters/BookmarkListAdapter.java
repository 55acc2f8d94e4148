/*
 * Lists an issue's bookmarks as rows of page thumbnail plus page label, decoding each thumbnail
 * from the issue's low-resolution page file in the cache directory while the row is bound.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.thebestyou.bestyou.R;

import java.io.File;
import java.util.ArrayList;

public class BookmarkListAdapter extends BaseAdapter{

	private ArrayList<Bookmark> bookmarks;
	private String issueName;
	private LayoutInflater inflater;
	private static String pageLabel;
	private File bookmarkFile;
	private String issueDirectory;
	private BitmapDecoder pageLoader;

	public BookmarkListAdapter(Context c, ArrayList<Bookmark> array, String issueName) {
		bookmarks = array;
		this.issueName = issueName;
		inflater = LayoutInflater.from(c);
		issueDirectory = CacheDirectory.getDirectory(c).getPath();
		pageLabel = c.getString(R.string.page);
		pageLoader = new BitmapDecoder();
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the bookmarked page number, not the Bookmark.
		return bookmarks.get(position).page;
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookmarkViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.reader_bookmarks_row, parent, false);
			holder = new BookmarkViewHolder();
			holder.pageImage = (ImageView) convertView.findViewById(R.id.readerBookmarksRowImage);
			holder.pageText = (TextView) convertView.findViewById(R.id.readerBookmarksRowText);
			convertView.setTag(holder);
		}
		else
		{
			holder = (BookmarkViewHolder) convertView.getTag();
		}

		// The path joins the cache directory, the issue name, a low folder and the page's file
		// name from IssueFiles.
		bookmarkFile = new File(issueDirectory + "/" + issueName + "/low/" + IssueFiles.getPageFileName(bookmarks.get(position).page));
		// Decoding happens synchronously each time the row is bound, with 4 passed to
		// BitmapDecoder.decodeFile.
		holder.pageImage.setImageBitmap(pageLoader.decodeFile(bookmarkFile, 4));
		// Pages are zero-based, so page 0 is labelled 1.
		holder.pageText.setText(pageLabel + " " + (bookmarks.get(position).page + 1));
		return convertView;
	}

	/**
	 * Caches the two child views so a recycled row skips findViewById.
	 */
	class BookmarkViewHolder {
		ImageView pageImage;
		TextView pageText;
	}
}
