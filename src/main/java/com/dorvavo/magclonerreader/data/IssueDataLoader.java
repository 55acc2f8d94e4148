package com.dorvavo.magclonerreader.data;

import android.content.Context;
import android.net.Uri;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.network.requests.StoreRequests;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Loads the custom edition of an issue: its scroll pages, a JSON list kept as magazine.bin in the
 * issue's custom folder, beside the custom pages (the one file there that is not a page, and the
 * one an issue delete keeps). When the device has no copy, it is fetched from the store server's
 * api/customIssue. Blocking: callers run it off the main thread.
 */
public class IssueDataLoader {

    private static final String CUSTOM_FILE = "magazine.bin";

    private final Context context;

    public IssueDataLoader(Context context) {
        this.context = context;
    }

    public CustomIssue getCustomIssue(Issue issue) {
        return loadCustomIssue(issue);
    }

    /** The custom edition, or null when the device has none and the store can't be reached. */
    public CustomIssue loadCustomIssue(Issue issue) {
        File file = new File(IssueFiles.getIssuePath(context, issue) + "custom/" + CUSTOM_FILE);
        if (!file.exists()) {
            download(issue, file);
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            ArrayList<CustomScrollPage> pages = new Gson().fromJson(in, new TypeToken<ArrayList<CustomScrollPage>>() {}.getType());
            return pages != null ? new CustomIssue(issue, pages) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps the "value" of the server's answer, the scroll pages, in the file. */
    private void download(Issue issue, File file) {
        StoreRequests store = StoreRequests.getInstance(context);
        Uri.Builder uri = Uri.parse(store.getServerUrl() + "api/customIssue").buildUpon()
                .appendQueryParameter("issueId", String.valueOf(issue.Id));
        if (store.getUserToken() != null) {
            uri.appendQueryParameter("token", store.getUserToken());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            JsonObject answer;
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                answer = new JsonParser().parse(in).getAsJsonObject();
            }
            if (!answer.has("value") || !answer.get("value").isJsonArray()) return;
            file.getParentFile().mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                out.write(answer.get("value").toString());
            }
        } catch (Exception e) {
            file.delete();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
