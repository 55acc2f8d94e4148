/*
 * Runs the reader's bookmarks panel. The four-argument constructor wires the list to the reader's
 * views; show makes the panel visible and loads the issue's bookmarks from BookmarkDatabase; a tap
 * or the context menu then acts on the bookmark in the chosen row. The two-argument constructor
 * only registers a page-change listener with PageChangeTracker and leaves the view fields null,
 * which is why hide and isShowing check panel for null. Rows and the bookmarks list are filled in
 * the same order, so a row position indexes the bookmark it shows.
 */
package com.dorvavo.magclonerreader.reader.controller;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.database.BookmarkDatabase;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.listeners.PageChangeTracker;
import com.dorvavo.magclonerreader.reader.listeners.PageNavigator;

import java.util.ArrayList;

/**
 * The reader's panel of the issue's bookmarked pages: a tap moves to the page, a long press offers
 * to delete the bookmark. Screens outside the reader use it to follow page changes instead.
 */
public class ReaderController {

    private Context context;
    private PageNavigator navigator;
    private Issue issue;
    private View panel;
    private ListView list;
    /**
     * Refilled by refresh; row positions in the list index into it.
     */
    private ArrayList<Bookmark> bookmarks = new ArrayList<>();
    /**
     * Row of the last long press, or -1 when no delete is pending.
     */
    private int menuPosition = -1;

    /** Registers a screen's listener for the reader's page changes, until unregister. */
    public ReaderController(Activity owner, PageChangeListener listener) {
        // Keyed by the owner, so unregister with the same Activity removes this listener.
        PageChangeTracker.register(owner, listener);
    }

    public void unregister(Activity owner) {
        PageChangeTracker.unregister(owner);
    }

    public ReaderController(Context context, Activity reader, PageNavigator navigator, Issue issue) {
        this.context = context;
        this.navigator = navigator;
        this.issue = issue;
        panel = reader.findViewById(R.id.layout_reader_controller);
        list = (ListView) reader.findViewById(R.id.list_reader_bookmarks);
        list.setEmptyView(reader.findViewById(R.id.text_reader_bookmarks_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the panel before the pager moves; the stored page is mapped through
                // issue.getPageNumber first.
                hide();
                ReaderController.this.navigator.setCurrentPage(ReaderController.this.issue.getPageNumber(bookmarks.get(position).page));
            }
        });
        // Lets a long press on the list raise a context menu, which populateContextMenu fills.
        reader.registerForContextMenu(list);
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
        // Visibility is set before refresh, because refresh loads nothing while the panel is
        // hidden.
        refresh();
    }

    public void hide() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    public boolean isShowing() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    /** The panel takes the taps while it is open. */
    public boolean isBusy() {
        return isShowing();
    }

    /** Reloads the bookmarks while the panel is open. */
    public void refresh() {
        if (!isShowing()) {
            return;
        }
        // The database is opened and closed on each read, so no connection is held between calls.
        BookmarkDatabase database = new BookmarkDatabase(context);
        database.open();
        bookmarks = database.getBookmarks(issue.Guid);
        database.close();
        ArrayList<String> rows = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            // Stored pages are zero-based: a bookmark on page 4 is listed as the page string
            // followed by 5.
            rows.add(context.getString(R.string.page) + " " + (bookmark.page + 1));
        }
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
    }

    public void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only long presses on this list's rows are handled; the row position is kept for
        // contextItemSelected.
        if (v == list && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            menuPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            menu.add(R.string.bookmark_delete);
        }
    }

    /** The context menu holds one item: delete the long-pressed bookmark. */
    public void contextItemSelected() {
        // The bounds check covers a list that was reloaded since the long press; resetting to -1
        // stops a second call from deleting again.
        if (menuPosition >= 0 && menuPosition < bookmarks.size()) {
            BookmarkDatabase database = new BookmarkDatabase(context);
            database.open();
            database.deleteBookmark(issue.Guid, bookmarks.get(menuPosition).page);
            database.close();
            menuPosition = -1;
            refresh();
        }
    }
}
