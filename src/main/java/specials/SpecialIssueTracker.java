package specials;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.util.AppPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which special issues the user has been shown, per key (a title id in the store app,
 * "" in a single-title app), to count the new ones.
 */
public class SpecialIssueTracker {

    private static final String seenSpecials = "prefsseenspecials_";

    /** Counts the specials not seen before, then records all of them as seen. */
    public static int countNewIssues(Context context, ArrayList<Issue> specials, String key) {
        Set<String> seen = AppPrefs.getPrefs(context).getStringSet(seenSpecials + key, new HashSet<String>());
        Set<String> ids = new HashSet<String>();
        int count = 0;
        for (Issue issue : specials) {
            if (!seen.contains(String.valueOf(issue.Id))) count++;
            ids.add(String.valueOf(issue.Id));
        }
        AppPrefs.getEditor(context).putStringSet(seenSpecials + key, ids).commit();
        return count;
    }
}
