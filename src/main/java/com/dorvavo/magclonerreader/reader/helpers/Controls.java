/*
 * Adds a bookmark item to the reader's menu and handles it together with the page-mode item;
 * bookmarks are stored in BookmarkDatabase against the page on screen. currentPage turns the
 * pager's item into a page, so in landscape double-page mode a spread stands for its left page.
 * The reader reports page changes through onPageChanged, which moves the thumbnail frame.
 * setControlsVisible drives the controls through the same tap path as a tap on a page.
 */
package com.dorvavo.magclonerreader.reader.helpers;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.database.BookmarkDatabase;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.reader.adapters.ThumbnailAdapter;
import com.dorvavo.magclonerreader.reader.layout.LayoutModeHelper;
import com.dorvavo.magclonerreader.reader.views.CustomViewPager;
import com.dorvavo.magclonerreader.util.AppPrefs;

/**
 * The reader's page controls: its own menu items (bookmark this page, page mode), the current page
 * marked in the thumbnails, and showing or hiding the controls.
 */
public class Controls {

    private final Context context;
    private final ReadMagazine reader;
    private final Issue issue;
    private final CustomViewPager pager;
    /**
     * Null until addMenuItems runs; updateMenu does nothing before then.
     */
    private MenuItem bookmarkItem;

    public Controls(Context context, ReadMagazine reader, Issue issue, CustomViewPager pager) {
        this.context = context;
        this.reader = reader;
        this.issue = issue;
        this.pager = pager;
    }

    public void addMenuItems(Menu menu) {
        bookmarkItem = menu.add(Menu.NONE, R.id.menu_bookmark, Menu.NONE, R.string.menu_bookmark);
    }

    public boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_bookmark) {
            BookmarkDatabase database = new BookmarkDatabase(context);
            database.open();
            database.addBookmark(issue, currentPage());
            database.close();
            Toast.makeText(context, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
            // Makes the menu rebuild, so the new bookmark can disable the item.
            reader.invalidateOptionsMenu();
            return true;
        } else if (id == R.id.menu_page_mode) {
            AppPrefs.setDoublePageLandscape(context, !AppPrefs.isDoublePageLandscape(context));
            // Recreating the activity rebuilds the pager, and LayoutModeHelper then reads the
            // changed setting.
            reader.recreate();
            return true;
        }
        // Other ids are left to the caller.
        return false;
    }

    /** A page that is already bookmarked can't be bookmarked again. */
    public void updateMenu() {
        if (bookmarkItem != null) {
            BookmarkDatabase database = new BookmarkDatabase(context);
            database.open();
            boolean bookmarked = false;
            for (Bookmark bookmark : database.getBookmarks(issue.Guid)) {
                // Any match disables the item; duplicate bookmarks give the same result.
                bookmarked |= bookmark.page == currentPage();
            }
            database.close();
            bookmarkItem.setEnabled(!bookmarked);
        }
    }

    /** page counts pages as the pager lays them out (a spread k starts at 2k - 1, the cover at 0). */
    public void onPageChanged(int page) {
        ThumbnailAdapter thumbnails = reader.getThumbnailAdapter();
        // A page outside 0 to NumberOfPages - 1 leaves the frame where it is.
        if (thumbnails != null && page >= 0 && page < issue.NumberOfPages) {
            thumbnails.setCurrentPage(issue.getPageNumber(page));
        }
    }

    public void setControlsVisible(boolean visible) {
        // onReaderTap toggles the controls, so it is sent only when the state differs; asking for
        // visible while the thumbnails are hidden sends one tap.
        if (visible != reader.isThumbnailsVisible()) {
            reader.onReaderTap(null, 0, 0);
        }
    }

    /** The page on screen; of a spread, its left page. */
    private int currentPage() {
        int item = pager.getCurrentItem();
        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
            // Item 0 is the cover. With 6 pages, item 3 gives min(5, 5) = 5; with 5 pages it gives
            // min(5, 4) = 4.
            item = item == 0 ? 0 : Math.min(item * 2 - 1, issue.NumberOfPages - 1);
        }
        return issue.getPageNumber(item);
    }
}
