package com.dorvavo.magclonerreader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;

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

    /** Bookmarks a page of the issue, with what the list of bookmarked issues shows of it. */
    public void addBookmark(Issue issue, int page) {
        String cover = issue.getLowCoverUrl();
        ContentValues row = new ContentValues();
        row.put("issueguid", issue.Guid);
        row.put("titleguid", issue.TitleGuid);
        row.put("titlename", issue.TitleName);
        row.put("issuename", issue.Name);
        row.put("issueurl", cover.substring(0, cover.lastIndexOf("low/")));
        row.put("page", page);
        db.insert(TABLE, null, row);
    }

    public void deleteBookmark(String issueGuid, int page) {
        db.delete(TABLE, "issueguid = ? AND page = ?", new String[]{issueGuid, String.valueOf(page)});
    }
}
