package com.dorvavo.magclonerreader.network.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.thebestyou.bestyou.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the store clients (api.IssueApi, HyperlinkFetcher) share: the store server's address, the
 * logged-in user's token and one Volley queue with its own disk cache.
 *
 * The address is the string resource store_server_url, unless the default SharedPreferences hold
 * another under {@link #PREF_SERVER_URL}. Requests go to {address}api/{operation}; the user's
 * token, when the default SharedPreferences hold one under {@link #PREF_USER_TOKEN}, is sent as
 * the parameter "token". Answers are JSON, parsed with Gson into the data model.
 */
public class StoreRequests {

    public static final String PREF_SERVER_URL = "store_server_url";
    public static final String PREF_USER_TOKEN = "user_token";
    public static final String PREF_USER_GUID = "user_guid";

    /** A cached answer is used for a day, unless the caller forces a refresh. */
    private static final long CACHE_TTL_MS = 24L * 60 * 60 * 1000;
    private static final int TIMEOUT_MS = 15000;
    private static final Gson GSON = new Gson();

    private static StoreRequests instance;

    private final Context context;
    private final RequestQueue queue;

    /** One instance per application; a new application context gets a new one. */
    public static synchronized StoreRequests getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.queue.stop();
            }
            instance = new StoreRequests(app);
        }
        return instance;
    }

    private StoreRequests(Context context) {
        this.context = context;
        Cache cache = new DiskBasedCache(new File(context.getCacheDir(), "store_api"));
        // Read the cache index now, so that a forced refresh finds the entry it has to expire
        cache.initialize();
        queue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
        queue.start();
    }

    /** The server's base URL, ending with "/". */
    public String getServerUrl() {
        String url = prefs().getString(PREF_SERVER_URL, null);
        if (url == null || url.trim().length() == 0) {
            url = context.getString(R.string.store_server_url);
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    public String getUserToken() {
        return prefs().getString(PREF_USER_TOKEN, null);
    }

    /** Keeps the token and guid a login answered with, and drops answers cached for the previous user. */
    public void saveLogin(String token, String userGuid) {
        prefs().edit().putString(PREF_USER_TOKEN, token).putString(PREF_USER_GUID, userGuid).apply();
        clearCache();
    }

    /**
     * GET {server}api/{operation}?{params}&token=...: answered from Volley's cache while it holds
     * a fresh answer, from the network when forceRefresh is set or nothing is cached.
     */
    public <T> Request<T> get(String operation, Map<String, String> params, Class<T> type, boolean forceRefresh,
                              Response.Listener<T> listener, Response.ErrorListener errorListener) {
        Uri.Builder uri = Uri.parse(getServerUrl() + "api/" + operation).buildUpon();
        for (Map.Entry<String, String> param : withToken(params).entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        GsonRequest<T> request = new GsonRequest<>(Request.Method.GET, uri.build().toString(), null, type, listener, errorListener);
        if (forceRefresh) {
            queue.getCache().invalidate(request.getCacheKey(), true);
        }
        return queue.add(request);
    }

    /** POST {server}api/{operation} with the params (and token) as a form body; never cached, never repeated. */
    public <T> Request<T> post(String operation, Map<String, String> params, Class<T> type,
                               Response.Listener<T> listener, Response.ErrorListener errorListener) {
        GsonRequest<T> request = new GsonRequest<>(Request.Method.POST, getServerUrl() + "api/" + operation, withToken(params), type,
                listener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        return queue.add(request);
    }

    /** Forgets every cached answer, after a call that changed what the server holds for the user. */
    public void clearCache() {
        queue.add(new ClearCacheRequest(queue.getCache(), null));
    }

    /** Request parameters from key, value pairs; null values are left out. */
    public static Map<String, String> params(Object... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                params.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
            }
        }
        return params;
    }

    private Map<String, String> withToken(Map<String, String> params) {
        Map<String, String> all = new LinkedHashMap<>(params);
        String token = getUserToken();
        if (token != null && token.length() > 0) {
            all.put("token", token);
        }
        return all;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A request whose JSON answer is parsed with Gson; it stays in the cache for CACHE_TTL_MS. */
    private static class GsonRequest<T> extends Request<T> {

        private final Map<String, String> params;
        private final Class<T> type;
        private final Response.Listener<T> listener;

        GsonRequest(int method, String url, Map<String, String> params, Class<T> type,
                    Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.params = params;
            this.type = type;
            this.listener = listener;
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1f));
        }

        @Override
        protected Map<String, String> getParams() {
            return params;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
                if (entry != null) {
                    entry.ttl = entry.softTtl = System.currentTimeMillis() + CACHE_TTL_MS;
                }
                return Response.success(GSON.fromJson(json, type), entry);
            } catch (UnsupportedEncodingException | JsonParseException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            if (listener != null) {
                listener.onResponse(response);
            }
        }
    }
}
