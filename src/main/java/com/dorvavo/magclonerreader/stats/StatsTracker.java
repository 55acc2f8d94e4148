package com.dorvavo.magclonerreader.stats;

import android.content.Context;
import android.content.res.Configuration;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.account.DeviceDetails;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the store's usage statistics (issue opens, downloads, page views, read times, links,
 * media, popups, purchases, events) and posts them to the store server's stats endpoint
 * (api/stats, as a JSON list in the form field "stats") on flush.
 * Records wait in one queue for the whole app, so any tracker's flush sends them all; a failed
 * post puts them back. A tracker created with a Google Analytics id also sends each record there.
 * While the usage statistics setting (AppPrefs.isAnalyticsEnabled) is off, nothing is recorded or
 * posted, and events queued meanwhile are dropped at the flush.
 */
public class StatsTracker {
    private static final String TAG = "StatsTracker";
    private static final List<JSONObject> pending = new ArrayList<JSONObject>();

    private final Context context;
    private final String appName;
    private final String version;
    private final int storeId;
    private final String platform;
    private final Object userAgent;
    private final Tracker gaTracker;

    private StatsTracker(Context context, String appName, String version, String trackingId, int storeId,
                         String platform, Object userAgent) {
        this.context = context.getApplicationContext();
        this.appName = appName;
        this.version = version;
        this.storeId = storeId;
        this.platform = platform;
        this.userAgent = userAgent;
        gaTracker = trackingId == null ? null : GoogleAnalytics.getInstance(context).newTracker(trackingId);
    }

    public static StatsTracker create(Context context, String appName, String version, int storeId, String platform,
                                      Object userAgent) {
        return new StatsTracker(context, appName, version, null, storeId, platform, userAgent);
    }

    public static StatsTracker create(Context context, String appName, String version, String trackingId, int storeId,
                                      String platform, Object userAgent) {
        return new StatsTracker(context, appName, version, trackingId, storeId, platform, userAgent);
    }

    /** Queues an analytics event (category, action, label) for the next flush. */
    public static void logEvent(String category, String action, String label) {
        JSONObject stat = new JSONObject();
        try {
            stat.put("Type", "event").put("Category", category).put("Action", action).put("Label", label);
        } catch (JSONException e) {
            return;
        }
        queue(stat);
    }

    private static void queue(JSONObject stat) {
        try {
            stat.put("Time", System.currentTimeMillis());
        } catch (JSONException e) {
            return;
        }
        synchronized (pending) {
            pending.add(stat);
        }
    }

    /** Queues one record; fields are extra name, value pairs. */
    private void record(String type, Integer titleId, Configuration config, int issueId, boolean custom,
                        Object... fields) {
        if (!AppPrefs.isAnalyticsEnabled(context)) {
            return;
        }
        JSONObject stat = new JSONObject();
        try {
            stat.put("Type", type).put("TitleId", titleId == null ? 0 : titleId).put("IssueId", issueId).put("Custom", custom);
            if (config != null) {
                stat.put("Orientation", config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
            }
            for (int i = 0; i < fields.length; i += 2) {
                stat.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            return;
        }
        queue(stat);
        if (gaTracker != null) {
            gaTracker.send(new HitBuilders.EventBuilder().setCategory("Stats").setAction(type)
                    .setLabel(titleId + "/" + issueId).build());
        }
    }

    /** Records the title and orientation the app shows. */
    public void applyTitleConfiguration(int titleId, Configuration config) {
        record("title", titleId, config, 0, false);
    }

    public void trackOpen(String name, Integer titleId, Configuration config, int issueId, boolean custom) {
        record("open", titleId, config, issueId, custom, "Name", name);
    }

    public void trackIssueOpen(Integer titleId, Configuration config, int issueId, boolean custom) {
        record("issue_open", titleId, config, issueId, custom);
    }

    public void trackIssueDownload(Integer titleId, Configuration config, int issueId, boolean custom) {
        record("download", titleId, config, issueId, custom);
    }

    public void trackPageView(Integer titleId, Configuration config, int issueId, int page, boolean custom) {
        record("page_view", titleId, config, issueId, custom, "Page", page);
    }

    /** Seconds spent on one page. */
    public void trackPageReadTime(Integer titleId, Configuration config, int issueId, int page, long seconds,
                                  boolean custom) {
        record("page_read_time", titleId, config, issueId, custom, "Page", page, "Seconds", seconds);
    }

    /** Seconds spent in the issue. */
    public void trackReadTime(Integer titleId, Configuration config, int issueId, long seconds, boolean custom) {
        record("read_time", titleId, config, issueId, custom, "Seconds", seconds);
    }

    public void trackLinkOpened(Integer titleId, Configuration config, int issueId, int itemId, boolean custom) {
        record("link", titleId, config, issueId, custom, "ItemId", itemId);
    }

    public void trackMediaPlayed(Integer titleId, Configuration config, int issueId, int itemId, boolean custom) {
        record("media", titleId, config, issueId, custom, "ItemId", itemId);
    }

    public void trackPopupOpened(Integer titleId, Configuration config, int issueId, int itemId, boolean custom) {
        record("popup", titleId, config, issueId, custom, "ItemId", itemId);
    }

    public void trackPurchase(String productId) {
        record("purchase", null, null, 0, false, "ProductId", productId);
    }

    /** Posts every queued record to the store server's stats endpoint; nothing while the queue is empty or statistics are off. */
    public void flush() {
        final List<JSONObject> sending;
        synchronized (pending) {
            if (!AppPrefs.isAnalyticsEnabled(context)) {
                pending.clear();
            }
            if (pending.isEmpty()) {
                return;
            }
            sending = new ArrayList<JSONObject>(pending);
            pending.clear();
        }
        DeviceDetails.DetailsInfo details = DeviceDetails.getDetails(context);
        StoreRequests.getInstance(context).post("stats", StoreRequests.params("appName", appName, "version", version,
                "storeId", storeId, "platform", platform, "userAgent", userAgent, "deviceId", details.getDeviceId(),
                "userGuid", details.getUserGuid(), "stats", new JSONArray(sending).toString()), BaseJsonResponse.class,
                new Response.Listener<BaseJsonResponse>() {
                    @Override
                    public void onResponse(BaseJsonResponse response) {
                        if (response == null || !response.success) {
                            requeue(sending);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requeue(sending);
                    }
                });
    }

    /** Puts records that did not reach the server back, ahead of newer ones. */
    private static void requeue(List<JSONObject> stats) {
        TraceLog.warning(TAG, "Stats not sent, kept for the next flush");
        synchronized (pending) {
            pending.addAll(0, stats);
        }
    }
}
