package store;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.util.AppPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Titles and issues the user has hidden ("archived") in the library, kept as id sets in the
 * default shared preferences. A hidden title also hides its issues. Lists drop hidden items unless
 * archived items are shown, where they are drawn greyed out.
 */
public class IssueStore {

    /** Whether a library list shows hidden items (SHOWN) or leaves them out (HIDDEN). */
    public enum VisibilityMode { HIDDEN, SHOWN }

    /** The same choice for the read-only library's title list. */
    public enum Visibility { HIDDEN, SHOWN }

    private static final String hiddenTitles = "prefshiddentitles";
    private static final String hiddenIssues = "prefshiddenissues";

    public static void hide(Context context, Magazine magazine) {
        setHidden(context, hiddenTitles, magazine.getTitleId(), true);
    }

    public static void unhide(Context context, Magazine magazine) {
        setHidden(context, hiddenTitles, magazine.getTitleId(), false);
    }

    public static boolean isHidden(Context context, Magazine magazine) {
        return contains(context, hiddenTitles, magazine.getTitleId());
    }

    /** An issue is hidden when it or its title is. */
    public static boolean isHidden(Context context, Issue issue) {
        return isIssueHidden(context, issue) || (issue.TitleId != null && contains(context, hiddenTitles, issue.TitleId));
    }

    public static void hideIssue(Context context, Issue issue) {
        setHidden(context, hiddenIssues, issue.Id, true);
    }

    public static void unhideIssue(Context context, Issue issue) {
        setHidden(context, hiddenIssues, issue.Id, false);
    }

    public static boolean isIssueHidden(Context context, Issue issue) {
        return contains(context, hiddenIssues, issue.Id);
    }

    /** Hidden titles are drawn greyed out where they are shown. */
    public static boolean isGreyedOut(Context context, Magazine magazine) {
        return isHidden(context, magazine);
    }

    /** Hidden issues are drawn greyed out (through a hardware layer) where they are shown. */
    public static boolean isHardwareLayerNeeded(Context context, Issue issue) {
        return isIssueHidden(context, issue);
    }

    public static void removeHidden(Context context, ArrayList<Magazine> magazines) {
        Iterator<Magazine> it = magazines.iterator();
        while (it.hasNext()) {
            if (isHidden(context, it.next())) it.remove();
        }
    }

    /** Leaves out of the list the issues that are hidden, before it is first shown. */
    public static void initialize(Context context, ArrayList<Issue> issues) {
        update(context, issues);
    }

    /** Leaves out of the list the issues that are hidden, after an issue was hidden or shown again. */
    public static void update(Context context, ArrayList<Issue> issues) {
        Iterator<Issue> it = issues.iterator();
        while (it.hasNext()) {
            if (isHidden(context, it.next())) it.remove();
        }
    }

    private static boolean contains(Context context, String key, int id) {
        return AppPrefs.getPrefs(context).getStringSet(key, new HashSet<String>()).contains(String.valueOf(id));
    }

    private static void setHidden(Context context, String key, int id, boolean hidden) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        // the stored set must not be modified in place
        Set<String> ids = new HashSet<String>(prefs.getStringSet(key, new HashSet<String>()));
        if (hidden) ids.add(String.valueOf(id)); else ids.remove(String.valueOf(id));
        prefs.edit().putStringSet(key, ids).commit();
    }
}
