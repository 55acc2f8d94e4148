package com.dorvavo.magclonerreader.reader.model;

/**
 * The reader's view of its issue's download.
 */
public enum DownloadState {
    DOWNLOADING, PAUSED, DOWNLOAD_COMPLETE
}
