package archive;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

import store.IssueStore;

/**
 * The library's archive: issues the user has hidden stay out of the issue list unless archived
 * items are shown.
 */
public class IssueArchive {

    /** Whether the library shows archived (hidden) issues. */
    public enum ArchiveMode { HIDDEN, SHOWN }

    /** Takes the archived issues out of the list about to be shown. */
    public static void removeArchivedIssues(Context context, ArrayList<Issue> issues) {
        IssueStore.update(context, issues);
    }
}
