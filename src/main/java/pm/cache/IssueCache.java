package pm.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The PM store's memory cache: the issues (by id) and titles (by title id) last received and the
 * user's recommended titles, plus covers fetched ahead into the image cache.
 */
public class IssueCache {

    private static final HashMap<Integer, Issue> issues = new HashMap<>();
    private static final HashMap<Integer, Magazine> magazines = new HashMap<>();
    private static ArrayList<RecommendedTitle> recommendedTitles;
    /** Set by the calls that pass a context; covers are fetched ahead only once it is known. */
    private static Context appContext;

    public static void cacheIssues(Context context, ArrayList<Issue> list) {
        appContext = context.getApplicationContext();
        store(list);
    }

    public static void updateIssues(Context context, ArrayList<Issue> list) {
        cacheIssues(context, list);
    }

    public static synchronized void store(ArrayList<Issue> list) {
        for (Issue issue : list) {
            issues.put(issue.Id, issue);
        }
    }

    /**
     * For devices of display tier NONE: caches the issues and takes the custom-only ones, which
     * such devices can't open, out of the list.
     */
    public static void update(Context context, ArrayList<Issue> list) {
        cacheIssues(context, list);
        Iterator<Issue> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().CustomOnly) it.remove();
        }
    }

    public static synchronized void cacheMagazines(ArrayList<Magazine> list) {
        for (Magazine magazine : list) {
            magazines.put(magazine.getTitleId(), magazine);
        }
    }

    public static void updateMagazines(ArrayList<Magazine> list) {
        cacheMagazines(list);
    }

    public static synchronized void setRecommendedTitles(ArrayList<RecommendedTitle> titles) {
        recommendedTitles = titles;
    }

    /** Fetches the issues' card covers ahead. */
    public static void prepare(ArrayList<Issue> list) {
        cacheThumbnails(list);
    }

    /** Fetches the issues' card covers ahead. */
    public static void cacheThumbnails(ArrayList<Issue> list) {
        for (Issue issue : list) fetch(issue.getLowCoverUrl());
    }

    /** Fetches the issues' large covers ahead. */
    public static void prepareCovers(ArrayList<Issue> list) {
        for (Issue issue : list) fetch(issue.getMidCoverUrl());
    }

    private static void fetch(String url) {
        if (appContext == null) return;
        ImageLoader.getInstance(appContext, 1, false).load(url, new ImageLoader.ImageCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
            }
        });
    }
}
