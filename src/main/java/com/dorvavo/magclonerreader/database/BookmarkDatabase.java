package com.dorvavo.magclonerreader.database;

import android.content.Context;
import android.database.Cursor;

import com.dorvavo.magclonerreader.datamodel.Bookmark;

import java.util.ArrayList;

/**
 * The bookmarked pages of one issue, in the bookmarks database.
 */
public class BookmarkDatabase extends DatabaseHelper {

    public BookmarkDatabase(Context context) {
        super(context);
    }

    /** The issue's bookmarks by page; empty when it has none. */
    public ArrayList<Bookmark> getBookmarks(String issueGuid) {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT page FROM " + TABLE + " WHERE issueguid = ? ORDER BY page",
                new String[]{issueGuid});
        try {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.issueGuid = issueGuid;
                bookmark.page = cursor.getInt(0);
                bookmarks.add(bookmark);
            }
        } finally {
            cursor.close();
        }
        return bookmarks;
    }

    public void deleteBookmark(String issueGuid, int page) {
        db.delete(TABLE, "issueguid = ? AND page = ?", new String[]{issueGuid, String.valueOf(page)});
    }
}
