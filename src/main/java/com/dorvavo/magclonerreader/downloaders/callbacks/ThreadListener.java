package com.dorvavo.magclonerreader.downloaders.callbacks;

/**
 * Single-method callback that is handed a thread number.
 */
public interface ThreadListener {

    void onThreadChanged(int threadNo);
}
