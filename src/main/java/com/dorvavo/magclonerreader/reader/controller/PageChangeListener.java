package com.dorvavo.magclonerreader.reader.controller;

import com.dorvavo.magclonerreader.datamodel.Issue;

/**
 * Told of every page change in the reader, once registered through ReaderController.
 */
public interface PageChangeListener {

    void onPageChanged(int fromPage, int toPage, Issue issue, boolean isCustom);
}
