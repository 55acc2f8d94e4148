package com.dorvavo.magclonerreader.storage.recent;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Issues the user has downloaded or opened, each kept as JSON in issue.bin inside its own issue
 * folder, so the downloaded issues can be listed again without the store.
 */
public class RecentIssueStore {

    private static final String ISSUE_FILE = "issue.bin";

    public static void record(Context context, Issue issue) {
        if (context == null || issue == null) return;
        File dir = new File(IssueFiles.getIssuePath(context, issue));
        dir.mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, ISSUE_FILE)), "UTF-8")) {
            new Gson().toJson(issue, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The issue kept in the given issue.bin, or null when it can't be read. */
    public static Issue loadIssue(File issueFile) {
        try (Reader in = new InputStreamReader(new FileInputStream(issueFile), "UTF-8")) {
            return new Gson().fromJson(in, Issue.class);
        } catch (Exception e) {
            return null;
        }
    }
}
