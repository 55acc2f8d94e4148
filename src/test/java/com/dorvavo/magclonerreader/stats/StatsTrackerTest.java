/*
 * Records usage events through a StatsTracker, flushes it, and checks what the test store server
 * received at its stats endpoint. The checks cover the form fields version, platform and storeId,
 * and a "stats" field holding a JSON array of records with Type, IssueId, Page and Seconds.
 * Trackers come either from AppUtils.createTracker, whose version follows the installed package's
 * versionName, or from tracker() with fixed details. The post is made off the test thread, so each
 * check first waits in sentStats, which also requires exactly one post. A failed post must leave
 * its records for a later flush.
 */
package com.dorvavo.magclonerreader.stats;

import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import storeserver.WithStoreServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Usage statistics reach the store server's stats endpoint when flushed. */
public class StatsTrackerTest extends WithStoreServer {

    /**
     * Device configuration handed to every track call; read again before each test.
     */
    private Configuration config;

    @Before
    public void getConfig() {
        config = context.getResources().getConfiguration();
    }

    private void setServerUrl(String url) {
        // commit writes synchronously, so the new URL is in place before the next flush runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StoreRequests.PREF_SERVER_URL, url).commit();
    }

    private StatsTracker tracker() {
        // Fixed app details that don't depend on the installed package, so the retry test does not
        // rely on what AppUtils reads.
        return StatsTracker.create(context, "Best You", "4.10.23", 1, "Android", "test agent");
    }

    @Test
    public void statsRecordedWhileReadingReachTheServerOnFlush() throws Exception {
        StatsTracker tracker = AppUtils.createTracker(context);
        tracker.trackOpen("February 2025", 2001, config, 200109, false);
        tracker.trackPageView(2001, config, 200109, 3, false);
        tracker.trackPageReadTime(2001, config, 200109, 3, 12, false);
        tracker.trackReadTime(2001, config, 200109, 95, false);
        tracker.flush();

        List<JSONObject> stats = sentStats();
        // Only one post is expected, so its form fields are at index 0.
        Map<String, String> post = server.received("stats").get(0);
        assertEquals("4.10.23", post.get("version"));
        assertEquals("Android", post.get("platform"));
        assertEquals("2001", post.get("storeId"));
        // Filtered to this issue, the four track calls give one record each, in call order.
        assertEquals("[open, page_view, page_read_time, read_time]", typesOf(stats, 200109).toString());
        // Indexed from the end: page_read_time is second to last and read_time is last, so any
        // records ahead of them don't shift these positions.
        JSONObject pageRead = stats.get(stats.size() - 2);
        assertEquals(3, pageRead.getInt("Page"));
        assertEquals(12, pageRead.getLong("Seconds"));
        assertEquals(95, stats.get(stats.size() - 1).getLong("Seconds"));
    }

    @Test
    public void statsCarryTheVersionOfTheInstalledApp() throws Exception {
        // Sets the installed versionName through Robolectric's package manager shadow before the
        // tracker is created.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "4.11.0";
        StatsTracker tracker = AppUtils.createTracker(context);
        tracker.trackIssueDownload(2001, config, 200110, false);
        tracker.flush();

        // Called only for its wait and its one-post check; the records are not needed.
        sentStats();
        assertEquals("4.11.0", server.received("stats").get(0).get("version"));
    }

    @Test
    public void statsNotTakenByTheServerAreSentWithALaterFlush() throws Exception {
        // A path the server doesn't answer, so this first post fails.
        setServerUrl(server.url() + "gone/");
        StatsTracker tracker = tracker();
        tracker.trackIssueDownload(2001, config, 200110, false);
        tracker.flush();

        setServerUrl(server.url());
        // flushing an empty queue sends nothing; once the failed post has put its records back, one is sent
        await(() -> {
            tracker.flush();
            return !server.received("stats").isEmpty();
        });

        // sentStats also asserts a single post, so the repeated flushes must not have sent the
        // record twice.
        assertEquals("[download]", typesOf(sentStats(), 200110).toString());
    }

    /** The records of the one post the server received. */
    private List<JSONObject> sentStats() throws Exception {
        await(() -> !server.received("stats").isEmpty());
        List<Map<String, String>> received = server.received("stats");
        assertEquals(1, received.size());
        // The stats field is JSON array text.
        JSONArray array = new JSONArray(received.get(0).get("stats"));
        List<JSONObject> stats = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            stats.add(array.getJSONObject(i));
        }
        return stats;
    }

    private static List<String> typesOf(List<JSONObject> stats, int issueId) throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject stat : stats) {
            // optInt gives 0 when IssueId is absent, so such records are skipped for any nonzero
            // id.
            if (stat.optInt("IssueId") == issueId) {
                types.add(stat.getString("Type"));
            }
        }
        return types;
    }
}
