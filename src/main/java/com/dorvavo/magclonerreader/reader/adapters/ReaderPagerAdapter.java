/*
 * Adapts a fixed count of page positions to the pager using MagPageView instances that the owner
 * supplies per position. Views may be handed back already loaded or still attached elsewhere.
 * instantiateItem binds the view to its left and right low-resolution pages and loads their
 * bitmaps only if needed. It then gives the view the owner's pickers and moves it into the
 * container. destroyItem detaches the view and releases it. setPrimaryItem reports a page view to
 * the tracker once each time the current position changes.
 */
package com.dorvavo.magclonerreader.reader.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.reader.helpers.BitmapLoader;
import com.dorvavo.magclonerreader.reader.layout.LayoutModeHelper;
import com.dorvavo.magclonerreader.reader.listeners.ReaderCallbacks;
import com.dorvavo.magclonerreader.reader.listeners.ReaderEventListener;
import com.dorvavo.magclonerreader.reader.model.PageSlot;
import com.dorvavo.magclonerreader.reader.views.CustomViewPager;
import com.dorvavo.magclonerreader.reader.views.MagPageView;
import com.dorvavo.magclonerreader.stats.StatsTracker;

/**
 * Puts the reader's page views into the pager: each item is bound to its pages, given its
 * low-resolution bitmaps and pickers, and counted as a page view when it becomes the current one.
 */
public class ReaderPagerAdapter extends PagerAdapter {

    private final Context context;
    private final int pageCount;
    private final StatsTracker tracker;
    private final Issue issue;
    private final ReaderEventListener listener;
    private final ReaderCallbacks owner;
    private final BitmapLoader bitmapLoader;
    /**
     * Starting at -1 lets the first primary item, position 0 included, be counted.
     */
    private int primaryPosition = -1;

    public ReaderPagerAdapter(Context context, int pageCount, ReadMagazine reader, StatsTracker tracker, Issue issue,
                              ReaderEventListener listener, ReaderCallbacks owner, CustomViewPager pager,
                              BitmapLoader bitmapLoader) {
        this.context = context;
        this.pageCount = pageCount;
        this.tracker = tracker;
        this.issue = issue;
        this.listener = listener;
        this.owner = owner;
        this.bitmapLoader = bitmapLoader;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MagPageView view = owner.getPageView(position);
        // The double-page flag is read from the layout setting on every instantiate, so a view
        // picks up a mode change when it is recreated.
        view.bind(bitmapLoader.getPage(PageSlot.LEFT_LOW, position), bitmapLoader.getPage(PageSlot.RIGHT_LOW, position),
                LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE, listener);
        // A view the owner already loaded keeps its bitmaps instead of loading them again.
        if (!view.isLoaded()) {
            view.setLowBitmaps(bitmapLoader.load(PageSlot.LEFT_LOW, position), bitmapLoader.load(PageSlot.RIGHT_LOW, position));
        }
        view.setPickers(owner.getPickers());
        // addView throws when the child still has a parent, so a reused view is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view leaves the container before release is called on it.
        container.removeView((View) object);
        ((MagPageView) object).release();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Items are the page views themselves.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this again for an unchanged position, so the guard counts each page once
        // per visit. With no tracker, primaryPosition is never updated.
        if (position != primaryPosition && tracker != null) {
            primaryPosition = position;
            // 1-based, as the reader counts pages for its stats: a spread counts as its right page
            int page = LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE
                    ? Math.max(1, position * 2) : position + 1;
            // Worked values: in double-page mode position 0 gives page 1 and position 3 gives page
            // 6; in single-page mode position 3 gives page 4.
            tracker.trackPageView(issue.TitleId, context.getResources().getConfiguration(), issue.Id, page, false);
        }
    }
}
