/*
 * Shows the bookmarks saved for one issue in a grid, read from BookmarkDatabase by the issue's
 * Guid. Tapping a card opens the issue at the bookmarked page through a download service connector
 * that is registered only while the fragment is resumed. The popup menu deletes a bookmark and
 * reloads the grid. When no bookmarks remain, the parent fragment is asked to reload its own
 * bookmarks.
 */
package ui.store;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.dorvavo.magclonerreader.database.BookmarkDatabase;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceConnector;
import com.dorvavo.magclonerreader.util.IssueLauncher;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import callbacks.BookmarksRefreshListener;
import ui.adapters.BookmarkGridAdapter;
import ui.callbacks.CardClickListener;

/**
 * Grid of the bookmarks saved for a single issue.
 */
public class BookmarkListFragment extends Fragment implements CardClickListener {
  /**
   * Read from the arguments in onCreateView, which newInstance fills.
   */
  public Issue issue;
  private GridView gridView;
  private ArrayList<Bookmark> bookmarks;
  private BookmarkGridAdapter bookmarkAdapter;
  private BookmarksRefreshListener parentCallback;
  /**
   * Its callbacks supply no handlers and ignore release; it is used to reach the download service
   * when opening a bookmark.
   */
  private DownloadServiceConnector downloader;

  /**
   * Create a new instance of BookmarkListFragment, providing the issue as an argument.
   */
  public static BookmarkListFragment newInstance(Issue issue) {
    BookmarkListFragment f = new BookmarkListFragment();

    // Supply the issue as an argument.
    Bundle args = new Bundle();
    args.putParcelable("issueobject", issue);
    f.setArguments(args);

    return f;
  }

  /* Builds the fragment from a bookmarked PocketMags issue */
  public static BookmarkListFragment newInstance(PMBookmarkIssue issue) {
    BookmarkListFragment f = new BookmarkListFragment();

    // Converted so both factories store the same type under the same key that onCreateView reads.
    Issue converted = new Issue(issue);

    // Supply the issue as an argument.
    Bundle args = new Bundle();
    args.putParcelable("issueobject", converted);
    f.setArguments(args);

    return f;
  }

  @SuppressLint("NewApi")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Created before the container check, so onResume and onPause register and unregister it even
    // when no view was made.
    downloader = new DownloadServiceConnector(new DownloadServiceConnector.Callbacks() {
      @Override
      public void onRelease() {}

      @Override
      public Handler getWorkerHandler() {
        return null;
      }

      @Override
      public Handler getHandler() {
        return null;
      }
    });

    // No container means there is no view to create
    if (container == null) {
      return null;
    }

    // Pull Issue object from arguments
    issue = getArguments().getParcelable("issueobject");

    // Lets the fragment receive menu_help through onOptionsItemSelected.
    setHasOptionsMenu(true);

    final View view = inflater.inflate(R.layout.fragment_bookmark_list, container, false);
    gridView = (GridView) view.findViewById(R.id.bookmarkGrid);

    gridView.setVisibility(View.VISIBLE);
    gridView.setEmptyView(view.findViewById(R.id.empty));
    gridView.setOnItemClickListener(new BookmarkClickListener());
    // The parent fragment must implement BookmarksRefreshListener, otherwise this cast throws
    // ClassCastException. Set before loadBookmarks, which calls it when the issue has none left.
    parentCallback = (BookmarksRefreshListener) getParentFragment();
    loadBookmarks();

    return view;

  }

  /**
   * Reopens the database on each load and replaces the adapter, so the same method serves both the
   * first load and the refresh after a delete.
   */
  private void loadBookmarks() {
    BookmarkDatabase db = new BookmarkDatabase(getActivity());

    db.open();
    bookmarks = db.getBookmarks(issue.Guid);
    db.close();
    // PmBookmarksFragment puts this grid in the activity's own pane: there is no parent to reload.
    if (bookmarks.size() == 0 && parentCallback != null) {
      parentCallback.reloadBookmarks();
    }
    bookmarkAdapter = new BookmarkGridAdapter(getActivity(), bookmarks, issue, this);

    gridView.setAdapter(bookmarkAdapter);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_help:
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (downloader != null) {
      downloader.register(getActivity());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (downloader != null) {
      downloader.unregister(getActivity());
    }
  }

  // Delete
  @Override
  public void onPopupMenuClick(View v, final int position) {
    PopupMenu popup = new PopupMenu(getActivity(), v);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
          // The position is the one captured when the popup was opened.
          final Bookmark bookmark = (Bookmark) gridView.getItemAtPosition(position);
          BookmarkDatabase db = new BookmarkDatabase(getActivity());
          db.open();
          // Deletes by issue Guid and page, then reloads. Deleting the last bookmark makes
          // loadBookmarks call the parent's reloadBookmarks.
          db.deleteBookmark(bookmark.issueGuid, bookmark.page);
          db.close();
          loadBookmarks();
        }
        return true;
      }
    });
    popup.inflate(R.menu.popup_bookmarks);
    popup.show();
  }

  // Open
  private class BookmarkClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> arg0, final View arg1, int position, long arg3) {
      Bookmark bookmarkObject = (Bookmark) bookmarkAdapter.getItem(position);

      if (bookmarkObject != null) {
        // The page comes from bookmarks, the same list the adapter was built on, so positions
        // match.
        IssueLauncher.openIssueAtPage(getActivity(), issue, downloader.getService(), bookmarks.get(position).page, "Bookmarks");
      }
    }
  }

  /**
   * Card taps are handled by BookmarkClickListener, so these callbacks do nothing.
   */
  @Override
  public void onIssueClick(View v, Issue issue) {}

  @Override
  public void onMagazineClick(View v, Magazine magazine) {}

}
