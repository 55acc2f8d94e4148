package com.dorvavo.magclonerreader.reader.listeners;

import android.support.v4.view.ViewPager;

import com.dorvavo.magclonerreader.reader.adapters.ThumbnailAdapter;

/**
 * Moving around the reader: its pager, page count and thumbnails.
 */
public interface PageNavigator {

    ViewPager getPager();

    int getPageCount();

    ThumbnailAdapter getThumbnailAdapter();

    /** 0 moves forward one page, 1 moves back one page. */
    void scrollPage(int direction);

    /** Moves to a page, as the thumbnails and page links do. */
    void setCurrentPage(int page);
}
