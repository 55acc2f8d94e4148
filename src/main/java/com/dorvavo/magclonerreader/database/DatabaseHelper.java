package com.dorvavo.magclonerreader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;

import java.util.ArrayList;

/**
 * The bookmarks database: one table with a row per bookmarked page (issue GUID, the issue's title
 * GUID and name, issue name, issue URL, page). Lists the issues that have bookmarks.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static final String TABLE = "bookmarks";
    private static final String ISSUE_COLUMNS = "titleguid, titlename, issueguid, issuename, issueurl";

    private final Context context;
    SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, "bookmarks.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, issueguid TEXT NOT NULL, "
                + "titleguid TEXT, titlename TEXT, issuename TEXT, issueurl TEXT, page INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    /** The bookmarked issues of this app's own title (its GUID is the app_id resource), or null when there are none. */
    public ArrayList<PMBookmarkIssue> getBookmarkIssues() {
        return queryIssues(" WHERE titleguid = ?", new String[]{context.getString(AppResources.Strings.app_id)});
    }

    /**
     * The bookmarked issues of every title, by title name then issue name, or null when there are
     * none. The first issue of each title has view type 0 (it gets the title header), the others 1.
     */
    public ArrayList<PMBookmarkIssue> getBookmarks() {
        return queryIssues("", null);
    }

    private ArrayList<PMBookmarkIssue> queryIssues(String where, String[] args) {
        ArrayList<PMBookmarkIssue> issues = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + ISSUE_COLUMNS + " FROM " + TABLE + where
                + " ORDER BY titlename, titleguid, issuename", args);
        try {
            String lastTitle = null;
            while (cursor.moveToNext()) {
                PMBookmarkIssue issue = new PMBookmarkIssue();
                issue.titleGuid = cursor.getString(0);
                issue.titleName = cursor.getString(1);
                issue.issueGuid = cursor.getString(2);
                issue.issueName = cursor.getString(3);
                issue.issueUrl = cursor.getString(4);
                issue.viewType = issue.titleGuid != null && issue.titleGuid.equals(lastTitle) ? 1 : 0;
                lastTitle = issue.titleGuid;
                issues.add(issue);
            }
        } finally {
            cursor.close();
        }
        return issues.isEmpty() ? null : issues;
    }
}
