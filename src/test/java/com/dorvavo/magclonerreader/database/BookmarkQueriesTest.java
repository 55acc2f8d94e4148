package com.dorvavo.magclonerreader.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkQueriesTest {

    private static void add(DatabaseHelper db, String issueGuid, String titleGuid, String titleName, int page) {
        ContentValues row = new ContentValues();
        row.put("issueguid", issueGuid);
        row.put("titleguid", titleGuid);
        row.put("titlename", titleName);
        row.put("issuename", issueGuid + " issue");
        row.put("page", page);
        db.getWritableDatabase().insert(DatabaseHelper.TABLE, null, row);
    }

    @Test
    public void bookmarkIssuesOfThisTitleAndAllTitlesThenPagesOfOneIssue() {
        Context context = RuntimeEnvironment.getApplication();
        String ownTitle = context.getString(R.string.app_id);
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        add(db, "a1", ownTitle, "Alpha", 5);
        add(db, "a1", ownTitle, "Alpha", 3);
        add(db, "a2", ownTitle, "Alpha", 1);
        add(db, "z1", "other", "Zeta", 7);

        assertEquals(2, db.getBookmarkIssues().size());
        ArrayList<PMBookmarkIssue> all = db.getBookmarks();
        assertEquals(3, all.size());
        // a header (view type 0) opens each title's section
        assertEquals("a1", all.get(0).issueGuid);
        assertEquals(0, all.get(0).getViewType());
        assertEquals(1, all.get(1).getViewType());
        assertEquals("other", all.get(2).titleGuid);
        assertEquals(0, all.get(2).getViewType());
        db.close();

        BookmarkDatabase pages = new BookmarkDatabase(context);
        pages.open();
        ArrayList<Bookmark> bookmarks = pages.getBookmarks("a1");
        assertEquals(2, bookmarks.size());
        assertEquals(3, bookmarks.get(0).page);
        pages.deleteBookmark("a1", 3);
        bookmarks = pages.getBookmarks("a1");
        assertEquals(1, bookmarks.size());
        assertEquals(5, bookmarks.get(0).page);
        pages.close();
    }
}
