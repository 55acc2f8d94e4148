package com.dorvavo.magclonerreader.downloaders.callbacks;

import com.dorvavo.magclonerreader.downloaders.pages.PageData;

/**
 * Download events: the screens hear which issue changed, the issue downloader hears each finished
 * page. Each side overrides only the event it needs.
 */
public interface DownloadCallback {

    default void onIssueChanged(int issueId) {
    }

    default void onPageDownloadFinished(PageData pageData, boolean success, int threadNumber) {
    }
}
