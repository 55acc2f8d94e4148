package com.dorvavo.magclonerreader.downloaders.resources;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.TraceLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one issue's files into its folder (IssueFiles.getIssuePath): page images into the given
 * page folder, media into video/, audio/ and html/. A file is written under a temporary name and
 * renamed when complete, so a folder only ever lists whole files.
 */
public class ResourceDownloader {

    private static final String TAG = "ResourceDownloader";
    private static final String ERROR = "Error";

    private final Issue issue;
    private final CustomIssue customIssue;

    public ResourceDownloader(Issue issue) {
        this.issue = issue;
        this.customIssue = null;
    }

    public ResourceDownloader(CustomIssue customIssue) {
        this.issue = customIssue.getIssue();
        this.customIssue = customIssue;
    }

    /**
     * Downloads a page image into folder ("/high/", "/custom/" or "/custom/retina/"), named by
     * IssueFiles.getPageFileName; withLowRes also fetches a normal issue's low-res page into
     * "/low/". A page already on disk is kept. Returns the page file's path, or "Error".
     */
    public String downloadPage(Context context, int pageNumber, String folder, boolean withLowRes) {
        String issuePath = IssueFiles.getIssuePath(context, issue);
        String fileName = IssueFiles.getPageFileName(pageNumber);

        if (withLowRes && customIssue == null
                && !download(issue.getLowPageUrl(pageNumber), new File(issuePath + "/low/" + fileName), issuePath)) {
            return ERROR;
        }

        File page = new File(issuePath + folder + fileName);
        return download(issue.getPageUrl(folder.substring(1), pageNumber), page, issuePath) ? page.getPath() : ERROR;
    }

    public void downloadVideo(Context context, String url) {
        downloadMedia(context, url, "/video/");
    }

    public void downloadAudio(Context context, String url) {
        downloadMedia(context, url, "/audio/");
    }

    public void downloadHtml(Context context, String url) {
        downloadMedia(context, url, "/html/");
    }

    private void downloadMedia(Context context, String url, String folder) {
        String issuePath = IssueFiles.getIssuePath(context, issue);
        download(url, new File(issuePath + folder + IssueFiles.getBinNameFromUrl(url)), issuePath);
    }

    /**
     * True when target exists afterwards. Any failure is logged and gives false.
     */
    private boolean download(String url, File target, String issuePath) {
        if (target.exists()) {
            return true;
        }

        File partFile = null;
        try {
            target.getParentFile().mkdirs();
            partFile = File.createTempFile("download", ".part", new File(issuePath));

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    TraceLog.error(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                    return false;
                }

                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
            return partFile.renameTo(target);
        } catch (Exception ex) {
            TraceLog.error(TAG, "Download failed: " + url);
            return false;
        } finally {
            if (partFile != null) {
                partFile.delete();
            }
        }
    }
}
