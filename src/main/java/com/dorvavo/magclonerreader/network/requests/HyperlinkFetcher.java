package com.dorvavo.magclonerreader.network.requests;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetAppVersion;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.thebestyou.bestyou.R;

import static com.dorvavo.magclonerreader.network.requests.StoreRequests.params;

/**
 * The store server's title issues, issue hyperlinks (pickers) and app versions, over Volley.
 * Hyperlinks fetched for a download are also stored on the device, so that they outlive the
 * network: {@link #getHyperlinks} reads them back and {@link #clearHyperlinks} forgets them when
 * the issue is deleted.
 */
public class HyperlinkFetcher {

    private static final String STORED_HYPERLINKS = "stored_hyperlinks";

    private static HyperlinkFetcher instance;

    private final Gson gson = new Gson();

    public static synchronized HyperlinkFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new HyperlinkFetcher();
        }
        return instance;
    }

    /** The issues of a title, latest first, with the user's ownership. */
    public void getIssues(Context context, Magazine magazine, Response.Listener<GetIssues> listener,
                          Response.ErrorListener errorListener, boolean forceRefresh) {
        StoreRequests.getInstance(context).get("issues", params("titleId", magazine.getTitleId() > 0 ? magazine.getTitleId() : null,
                "titleGuid", magazine.getTitleGuid()), GetIssues.class, forceRefresh, listener, errorListener);
    }

    /** As getIssues; the listeners may be null to just refresh the cache. */
    public void fetchIssues(Context context, Magazine magazine, Response.Listener<GetIssues> listener,
                            Response.ErrorListener errorListener, boolean forceRefresh) {
        getIssues(context, magazine, listener, errorListener, forceRefresh);
    }

    /**
     * The pickers of an issue's print or custom edition. With store set the answer is also kept
     * on the device; when the server can't be reached a kept answer is handed over instead of the
     * error.
     */
    public void getIssueHyperlinks(final Context context, final Issue issue, final Response.Listener<GetIssueHyperlinks> listener,
                                   final Response.ErrorListener errorListener, final boolean custom, final boolean store) {
        StoreRequests.getInstance(context).get("hyperlinks", params("issueId", issue.Id, "custom", custom), GetIssueHyperlinks.class, false,
                new Response.Listener<GetIssueHyperlinks>() {
                    @Override
                    public void onResponse(GetIssueHyperlinks response) {
                        if (store && response != null) {
                            stored(context).edit().putString(key(issue, custom), gson.toJson(response)).apply();
                        }
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        GetIssueHyperlinks kept = getHyperlinks(context, issue, custom);
                        if (kept != null && listener != null) {
                            listener.onResponse(kept);
                        } else if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                });
    }

    public void requestIssueHyperlinks(Context context, Issue issue, Response.Listener<GetIssueHyperlinks> listener,
                                       Response.ErrorListener errorListener, boolean custom, boolean store) {
        getIssueHyperlinks(context, issue, listener, errorListener, custom, store);
    }

    /** The hyperlinks kept for the issue's edition, or null. */
    public GetIssueHyperlinks getHyperlinks(Context context, Issue issue, boolean custom) {
        String json = stored(context).getString(key(issue, custom), null);
        try {
            return json != null ? gson.fromJson(json, GetIssueHyperlinks.class) : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public void clearHyperlinks(Context context, Issue issue, boolean custom) {
        stored(context).edit().remove(key(issue, custom)).apply();
    }

    /** The current app version in each store, for the title. */
    public void getAppVersion(Context context, String titleId, Response.Listener<GetAppVersion> listener,
                              Response.ErrorListener errorListener) {
        StoreRequests.getInstance(context).get("appVersion", params("titleId", titleId), GetAppVersion.class, true,
                listener, errorListener);
    }

    /** The store the app is sold in: "Amazon" for the tablet build, "Android" (Google Play) otherwise. */
    public String getPlatform(Context context) {
        return AppUtils.isTablet(context) ? "Amazon" : "Android";
    }

    /** The title whose store this app is (the string resource title_id). */
    public int getStoreId(Context context) {
        return Integer.parseInt(context.getString(R.string.title_id));
    }

    private static SharedPreferences stored(Context context) {
        return context.getSharedPreferences(STORED_HYPERLINKS, Context.MODE_PRIVATE);
    }

    private static String key(Issue issue, boolean custom) {
        return issue.Id + (custom ? "_custom" : "_print");
    }
}
