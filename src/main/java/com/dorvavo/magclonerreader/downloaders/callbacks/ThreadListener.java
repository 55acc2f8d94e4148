package com.dorvavo.magclonerreader.downloaders.callbacks;

/**
 * Single-method callback that is handed the id of the issue whose download changed.
 */
public interface ThreadListener {

    void onThreadChanged(int issueId);
}
