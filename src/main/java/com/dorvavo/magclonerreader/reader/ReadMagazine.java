/*
 * Shows a downloaded magazine issue as one page, or one two-page spread, per pager item, and keeps
 * the pages, controls, menus and issue download in step. Opening goes through loadIssue, which
 * builds one page view per pager item, wires the pager, thumbnails and controls, fetches hyperlink
 * pickers and attaches a download manager whose handlers send progress and newly saved pages back
 * to the UI thread. Each page change posts loadPageTask, which hands the current item to a
 * low-priority loader thread. That thread starts a background bitmap task whose high-resolution
 * images replace the low-resolution ones already shown. Raw page numbers and pager items differ in
 * double-page landscape mode, so most paths convert between them before use.
 */
package com.dorvavo.magclonerreader.reader;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.analytics.Analytics;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.DownloadManager;
import com.dorvavo.magclonerreader.downloaders.bitmap.BitmapDecoder;
import com.dorvavo.magclonerreader.storage.recent.RecentIssueStore;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.ShareUtils;
import com.dorvavo.magclonerreader.util.TraceLog;
import com.dorvavo.magclonerreader.reader.adapters.ReaderPagerAdapter;
import com.dorvavo.magclonerreader.reader.adapters.ThumbnailAdapter;
import com.dorvavo.magclonerreader.reader.helpers.BitmapLoader;
import com.dorvavo.magclonerreader.reader.helpers.Controls;
import com.dorvavo.magclonerreader.reader.helpers.MenuHelper;
import com.dorvavo.magclonerreader.reader.controller.ReaderController;
import com.dorvavo.magclonerreader.reader.base.BaseReader;
import com.dorvavo.magclonerreader.reader.model.DownloadState;
import com.dorvavo.magclonerreader.reader.model.PageSlot;
import com.dorvavo.magclonerreader.reader.listeners.PageChangeTracker;
import com.dorvavo.magclonerreader.reader.listeners.PageNavigator;
import com.dorvavo.magclonerreader.reader.listeners.ReaderCallbacks;
import com.dorvavo.magclonerreader.reader.listeners.ReaderEventListener;
import com.dorvavo.magclonerreader.reader.layout.LayoutModeHelper;
import com.dorvavo.magclonerreader.reader.layout.LayoutStore;
import com.dorvavo.magclonerreader.reader.views.MagPageView;
import com.dorvavo.magclonerreader.search.SearchIssueUi;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Reader activity that also serves as its own navigator and callbacks object, so the adapter,
 * controls and controller it creates call back into this instance.
 */
public class ReadMagazine extends BaseReader implements PageNavigator,ReaderCallbacks {

    /**
     * Pager item used when no page is passed and return-to-last gives none.
     */
    private static final int DEFAULT_PAGE = 0;
    protected static final String  TAG = "ReadMagazine";

    /**
     * Number of pager items, set by initPageViews. It is static, so every instance of the class
     * shares the last value written.
     */
    private static int pageCount;

    private DownloadManager downloadManager;

    /**
     * Starts as complete, which keeps the progress bar and download menu item hidden until a
     * download handler message or a toggle changes it.
     */
    private DownloadState downloadState = DownloadState.DOWNLOAD_COMPLETE;

    /**
     * Made lazily by the download manager callbacks and reused, so every page message goes to one
     * handler.
     */
    private DownloadHandler downloadHandler;

    /**
     * Hides the progress bar on any message it receives; the message content is not read.
     */
    private static class ProgressHandler extends Handler {

        /**
         * Weak, so a pending message does not keep a closed activity alive; the bar is touched
         * only while the activity is still reachable.
         */
        private WeakReference<ReadMagazine> activityRef;

        private ProgressHandler(ReadMagazine readActivity) {
            activityRef = new WeakReference<ReadMagazine>(readActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().progressBar.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Receives one message per saved page, with the issue id and page index in its data bundle,
     * and updates progress, the download state, the page view and the thumbnails.
     */
    private static class DownloadHandler extends Handler {

        private WeakReference<ReadMagazine> activityRef;

        private DownloadHandler(ReadMagazine readActivity) {

            activityRef = new WeakReference<ReadMagazine>(readActivity);

        }

        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            try {
                // Messages for another issue are ignored, since only pages of the open issue
                // change what is shown.
                int downloadingIssueId = data.getInt("issueid");

                if (downloadingIssueId == activityRef.get().issue.Id) {
                    int page = msg.getData().getInt("page");

                    if (activityRef != null) {
                        ReadMagazine activity = activityRef.get();

                        if (activity != null) {
                            // The counter starts from the pages already on disk (see loadIssue),
                            // so the percentage covers the whole issue and not just this session.
                            activity.downloadedPages++;

                            // For example, with 40 pages and 10 counted, 100/40 × 10 gives 25.
                            int percent = (int) ((100d / activity.issue.NumberOfPages) * activity.downloadedPages);
                            // A page that was already on its way when the download was paused
                            // still lands; the download stays shown as paused.
                            if (activity.downloadState != DownloadState.PAUSED) {
                                activity.updateDownloadState(DownloadState.DOWNLOADING);
                            }
                            activity.progressBar.setIndeterminate(false);
                            activity.progressBar.setProgress(percent);

                            // This compares the raw page index from the message with the issue's
                            // last page, before the index is mapped to a spread below.
                            if (page == activity.issue.NumberOfPages - 1) {
                                activity.updateDownloadState(DownloadState.DOWNLOAD_COMPLETE);
                            }

                            // In double-page mode, the raw page is mapped to its spread the same
                            // way setCurrentPage does it, so the right page view is refreshed.
                            if (LayoutModeHelper.getMode(activity.context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
                                if (page % 2 == 0) {
                                    page = Math.abs(page / 2);
                                } else {
                                    page = Math.abs(page / 2) + 1;
                                }
                            }
                            
                            // Only a view that exists gets the new low-resolution images and a
                            // high-resolution load; thumbnails are refreshed in either case.
                            MagPageView pageView = activity.pageViews.get(page);
                            if (pageView != null) {
                                pageView.setLowBitmaps(
                                        activity.bitmapLoader.load(PageSlot.LEFT_LOW, page),
                                        activity.bitmapLoader.load(PageSlot.RIGHT_LOW, page)
                                );


                                activity.loadHighResPage(page);
                            }

                            activity.thumbnailList.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Background thread that turns the latest requested pager item into a bitmap load on the UI
     * thread, dropping requests for items that are no longer current.
     */
    private class PageLoaderThread extends Thread {

        /**
         * Every task is stored under key 0, so the map holds at most one task, and a newer request
         * replaces one not yet taken.
         */
        private SparseArray<PageTask> queue;
        private boolean finished;

        public PageLoaderThread() {
            setPriority(MIN_PRIORITY);
        }

        /** Returns false once the loop has ended, when the task will not be run. */
        public synchronized boolean enqueue(int page) {

            // The map is made on first use; run reads it, so enqueue must be called before start.
            if (queue == null) {
                queue = new SparseArray<>();
            }

            PageTask dTask = new PageTask(page);
            // enqueue and run share this thread's monitor, so a call made while the loop is
            // running waits until the loop ends and then returns false.
            queue.put(0, dTask);
            return !finished;
        }

        private class PageTask {
            private int page;

           public PageTask(int page) {
               this.page = page;
           }
        }

        /**
         * Runs until the map is empty. The task is removed in both branches, so each request is
         * looked at once.
         */
        @Override
        public synchronized void run() {
            super.run();
            TraceLog.verbose("thread", "thread started");

            while (queue.size() > 0) {
                final PageTask dTask = queue.get(0);

                // A request is acted on only if its item is still the pager's current one; a stale
                // request is dropped.
                if (dTask.page == viewPager.getCurrentItem()) {

                    // The AsyncTask is created and started on the UI thread, and its images are
                    // then decoded on the thread pool.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapLoadTask task = new BitmapLoadTask(dTask.page);

                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    });

                    queue.remove(0);
                } else {
                    queue.remove(0);
                }
            }

            // Set after the loop, so any later enqueue reports that this thread won't run its
            // task.
            finished = true;
            TraceLog.verbose("thread", "thread finished");
        }
    }

    private PageLoaderThread loaderThread;
    
    /**
     * Count of saved pages, seeded from disk in loadIssue and raised by DownloadHandler for each
     * page message.
     */
    private int downloadedPages;

    private BitmapLoader bitmapLoader;

    /**
     * Main-thread handler on which loadPageTask is posted and cancelled as pages change and
     * scrolling starts.
     */
    private Handler handler = new Handler();

    private Runnable loadPageTask = new Runnable() {
        @Override
        public void run() {

            // A finished Thread can't be restarted, so a new one is made when the old one has
            // ended, or has left its loop and so refuses the task.
            if (loaderThread != null && loaderThread.isAlive() && loaderThread.enqueue(viewPager.getCurrentItem())) {
                TraceLog.verbose("Read Magazine", "Adding task for " + viewPager.getCurrentItem());
            } else {
                loaderThread = new PageLoaderThread();
                // Priority 4 overrides the minimum priority set in the constructor.
                loaderThread.setPriority(4);
                TraceLog.verbose("Read Magazine", "Adding task for " + viewPager.getCurrentItem());
                loaderThread.enqueue(viewPager.getCurrentItem());
                loaderThread.start();
            }
        }
    };

    /**
     * Decodes the high-resolution images for one pager item off the UI thread and hands them to
     * its page view if that item is still current when done.
     */
    private class BitmapLoadTask extends AsyncTask {

        private int page;
        private Bitmap leftBitmap = null;
        private Bitmap rightBitmap = null;

        public BitmapLoadTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmaps((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmaps((Boolean) o);
        }

        /**
         * In double-page mode, both halves of the spread are loaded. In single-page mode, an even
         * item fills only the right slot and an odd item only the left, so one of the two stays
         * null.
         */
        protected Boolean loadBitmaps(Void... params) {

            if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
                leftBitmap = bitmapLoader.load(PageSlot.LEFT_HIGH, page);
                rightBitmap = bitmapLoader.load(PageSlot.RIGHT_HIGH, page);
            } else {
                if (page % 2 == 0) {
                    rightBitmap = bitmapLoader.load(PageSlot.RIGHT_HIGH, page);
                }
                else {
                    leftBitmap = bitmapLoader.load(PageSlot.LEFT_HIGH, page);
                }
            }

            return true;
        }

        /**
         * Runs on the UI thread. By then the user may have moved on, so the item is compared with
         * the pager's current one before the images are set; any failure is swallowed.
         */
        protected void showBitmaps(Boolean result) {
            super.onPostExecute(result);

            try {
                if(result && page == viewPager.getCurrentItem()) {
                    MagPageView magpageView = pageViews.get(page);
                    if (magpageView != null) {
                        magpageView.setHighBitmaps(leftBitmap, rightBitmap);
                    }
                }
            } catch (Exception e) {

            }
        }
    }
    
    /**
     * One view per pager item, indexed by pager position and built in initPageViews before the
     * adapter exists.
     */
    private ArrayList<MagPageView> pageViews;
    private ProgressBar progressBar;
    private MenuItem pageModeItem;
    private Controls controls;



    /**
     * Both callback fields are set to this activity in loadIssue and passed to the pager adapter.
     */
    private ReaderEventListener callbacks;
    private ReaderCallbacks ownerCallbacks;
    /**
     * Kept so the anonymous download callbacks can hand this activity to the handlers they create.
     */
    private ReadMagazine activity;

    private MenuHelper menuHelper;


    private ReaderPagerAdapter pagerAdapter;

    /**
     * Hyperlink pickers from the last non-empty response; null until one arrives. getPickers
     * returns this list.
     */
    private ArrayList<Picker> pickers;

    /**
     * Starts the reader for an issue at a raw page, or at NO_PAGE to let loadIssue choose. The
     * scale-up transition from the thumbnail is used only when the device supports it and a view
     * is given.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void launch(Context context, Issue issue, int page, View thumbWrapper) {

        Intent launchIntent = new Intent(context, ReadMagazine.class);
        launchIntent.putExtra("issueobject", issue);
        launchIntent.putExtra("page", page);

        if (!Capabilities.supportsSceneTransition() || thumbWrapper == null) {
            context.startActivity(launchIntent);
        } else {
            context.startActivity(launchIntent, AppUtils.getScaleUpOptions(thumbWrapper));
        }
    }

    /**
     * Marks that no page was passed in the intent.
     */
    public static final int NO_PAGE = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_magazine);
        activity = this;

        // Any exception while loading the issue is printed and the activity closes, instead of
        // showing a half-built reader.
        try {
            loadIssue(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Builds the whole reader from the intent. The order matters: the bitmap loader must exist
     * before initViews hands it to the adapter, and controls and the reader controller must exist
     * before setCurrentPage calls them.
     */
    private void  loadIssue(Intent intent) {
        issue = intent.getParcelableExtra("issueobject");
        int jumpPage = intent.getIntExtra("page", NO_PAGE);
        // record in recents
        RecentIssueStore.record(getApplicationContext(), issue);
        LayoutStore.recordOpen(context, issue);

        // Seeds the counter that DownloadHandler raises.
        downloadedPages = IssueFiles.getDownloadedPageCount(context, issue);

        // Start on last page being read?
        if(jumpPage == NO_PAGE && AppPrefs.isReturnToLast(context)) {
            // An explicit page in the intent wins over the saved last page.
            jumpPage = AppPrefs.getLastPageRead(context, issue, false);
        }

        // When nothing is passed and return-to-last is off, the issue opens at its first item.
        if (jumpPage == NO_PAGE) {
            jumpPage = DEFAULT_PAGE;
        }
        currentPage = jumpPage;
        // Removed so the restart in onNewIntent, which reuses this intent, does not carry the old
        // page again.
        this.getIntent().removeExtra("page");

        callbacks = this;
        ownerCallbacks = this;

        bitmapLoader = new BitmapLoader(context, issue);
        initPageViews();
        initViews();
        loadHyperlinks();

        controls = new Controls(context, this, issue, viewPager);
        readerController = new ReaderController(context, this, this, issue);
        menuHelper = new MenuHelper(context, this, issue, this);

        // Runs before the download manager is made. The state is still DOWNLOAD_COMPLETE here, so
        // the page request to the downloader is skipped.
        setCurrentPage(jumpPage);



        downloadManager = new DownloadManager(new DownloadManager.Callbacks() {
            @Override
            public Handler getProgressHandler() {
                // A new progress handler is made on each call, while the download handler below is
                // made once and reused.
                return new ProgressHandler(activity);
            }

            @Override
            public Handler getDownloadHandler() {
                if (downloadHandler == null) {
                    downloadHandler = new DownloadHandler(activity);
                }
                return downloadHandler;
            }

            @Override
            public void onDownloadIncomplete() {

                // Restarts the download from page 0 only while the issue is below 100 percent on
                // disk.
                int downloadPercent = IssueFiles.getDownloadPercent(context, issue);
                if (downloadPercent < 100) {
                    downloadManager.getConnection().getDownloader().start(issue, false, 0);
                }
            }
        });

        Analytics.logEvent(context, "Read Issue - " + issue.Name, true);
    }

    /**
     * Search intents open the search screen. Any other new intent finishes and restarts the reader
     * with the intent that first started it, because getIntent is not replaced here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            launchSearch(query);
        } else {
            Intent launchIntent = getIntent();
            finish();
            startActivity(launchIntent);
        }


    }

    /**
     * Asks for the issue's hyperlinks. Only a non-empty list is applied, and errors are ignored,
     * so the reader works without pickers.
     */
    private void loadHyperlinks() {
        HyperlinkFetcher hyperlinkFetcher = HyperlinkFetcher.getInstance(context);
        hyperlinkFetcher.requestIssueHyperlinks(context, issue, new Response.Listener<GetIssueHyperlinks>() {
            @Override
            public void onResponse(GetIssueHyperlinks response) {
                if (response != null && response.value != null && response.value.size() > 0) {
                    applyPickers(response.value);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, false, false);
    }

    /**
     * Stores the pickers and sets up the audio player, then passes them to the current view and
     * its two neighbours, which may already be built.
     */
    private void applyPickers(ArrayList<Picker> pickers) {

        this.pickers = pickers;

        setupAudioPlayer(pickers);

        try {
            int page = viewPager.getCurrentItem();
            pageViews.get(page).setPickers(pickers);
            // The previous view exists only when the current item is past the first.
            if (page > 0) {
                pageViews.get(page - 1).setPickers(pickers);
            }

            // The next view gets pickers only when it exists. Any index failure is printed and
            // ignored.
            if (page + 1 < pageCount) {
                pageViews.get(page + 1).setPickers(pickers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In double-page mode, the cover gets its own item and each following pair shares one. For
     * example, 10 pages give 10 / 2 + 1 = 6 items, the last holding page 9 alone. In other modes,
     * there is one item per page.
     */
    private void initPageViews() {

        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
            pageCount = issue.NumberOfPages / 2 + 1;
        } else {
            pageCount = issue.NumberOfPages;
        }

        pageViews = new ArrayList<MagPageView>();

        for(int i = 0; i < pageCount; i++) {
            pageViews.add(new MagPageView(context));
        }
    }

    @Override
    protected void initViews() {
        // The base class must set up the pager, indicator and thumbnail list before they are used
        // below.
        super.initViews();

        // Create and assign main View Pager
        pagerAdapter = new ReaderPagerAdapter(context, pageCount, this, tracker, issue, callbacks, ownerCallbacks, viewPager, bitmapLoader);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);

        // Listen for page changes and load hi res page
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                TraceLog.verbose(TAG, "LastPage: " + currentPage + ", Position: " + position);

                // Repeated selection of the same item is ignored, so nothing is reloaded or
                // tracked twice.
                if (currentPage != position) {

                    int fromPage = getPageForItem(currentPage);
                    int toPage = getPageForItem(position);
                    PageChangeTracker.track(context, fromPage, toPage, issue, customIssue != null);

                    // A pending load for the previous item is cancelled before the attached views
                    // release their images, and a new one is posted afterwards.
                    handler.removeCallbacks(loadPageTask);

                    // Reset all pages

                    for (int i = 0; i < 3; i++) {
                        MagPageView page = (MagPageView) viewPager.getChildAt(i);

                        if (page != null) {
                            page.release();
                        }
                    }

                    handler.postDelayed(loadPageTask, 0);

                    MagPageView view = pageViews.get(position);
                    // Low-resolution images are shown at once unless the view already has images;
                    // the high-resolution ones follow from loadPageTask.
                    if (view != null && view.isLoaded() == false) {
                            view.setLowBitmaps(
                                    bitmapLoader.load(PageSlot.LEFT_LOW, position),
                                    bitmapLoader.load(PageSlot.RIGHT_LOW, position));
                    }



                    ReadMagazine.this.invalidateOptionsMenu();

                    int page = position;

                    if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
                        // Controls are given the raw page number here, so a spread index is
                        // turned into its left page, the cover staying 0.
                        page = currentPageNumber();
                    }

                    controls.onPageChanged(page);

                    // This local shadows the field, which still holds the previous item until the
                    // end of the method.
                    int currentPage = currentPageNumber();
                    AppPrefs.setLastPageRead(context, issue, currentPage, false);

                    // The page being left is recorded as read before the field moves to the new
                    // item.
                    trackPageRead(pageForPosition(ReadMagazine.this.currentPage));
                    ReadMagazine.this.currentPage = position;
                } else {
                    TraceLog.verbose(TAG, "still on same page, don't reload");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any drag or settling cancels a pending high-resolution load and hides the
                // controls.
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    handler.removeCallbacks(loadPageTask);
                    controls.setControlsVisible(false);
                }

            }
        });

        // Setup thumbs
        ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter(this, issue, new ThumbnailAdapter.Listener() {
            @Override
            public void onItemClick(int page) {
                // Thumbnails pass raw page numbers, which setCurrentPage maps to a pager item.
                setCurrentPage(page);
            }
        });
        thumbnailList.setAdapter(thumbnailAdapter);

        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        // The seek bar runs over raw page indices, 0 to the last page, whatever the layout mode.
        pageSeekBar.setMax(issue.NumberOfPages - 1);
    }



    private int currentPageNumber() {
        int currentPage;
        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
            // The product is always even, so one is subtracted except on the cover. For example,
            // item 3 gives page 5 and item 0 gives page 0.
            currentPage = viewPager.getCurrentItem() * 2;
            if (currentPage % 2 == 0 && currentPage > 0) {
                currentPage--;
            }
        }
        else {
            currentPage = viewPager.getCurrentItem();
        }
        return currentPage;
    }

    /**
     * Takes a raw page number, shows the pager item that holds it and resets zoom on the attached
     * views. While downloading, the downloader is first asked for that page, so it can be fetched
     * early.
     */
    @Override
    public void setCurrentPage(int page) {
        TraceLog.verbose(TAG, "Show Page: " + page);
        int rawPage = page;

        if (downloadState == DownloadState.DOWNLOADING) {
          try {
              downloadManager.getConnection().getDownloader().requestPage(page);
          } catch (NullPointerException e) {
              e.printStackTrace();
          }
        }

        // Maps a raw page to its spread: even pages to page / 2, odd pages to page / 2 + 1. For
        // example, page 0 gives item 0, pages 1 and 2 give item 1, and page 5 gives item 3.
        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
            if (page % 2 == 0) {
                page = Math.abs(page / 2);
            }
            else {
                page = Math.abs(page / 2) + 1;
            }
        }

        TraceLog.verbose(TAG, "Show Page (after modification: " + page);


        // The pager keeps at most three children attached, so each is reset to zoom 1 before the
        // jump.
        for (int i = 0; i < 3; i++) {
            try {
                MagPageView pageView = (MagPageView) viewPager.getChildAt(i);
                if (pageView != null) {
                    pageView.setZoom(1.0F);
                }
            } catch (Exception e) {
               e.printStackTrace();
            }
        }

        // Controls get the raw page, while the base class gets the pager item.
        controls.onPageChanged(rawPage);

        super.setCurrentPage(page);

        handler.postDelayed(loadPageTask, 0);

        hideAudioBar();

        if (readerController != null) {
            readerController.refresh();
        }

    }

    /**
     * A tap may be swallowed by shouldIgnoreTouch only when no thumbnails, audio bar or busy
     * controller are in the way and the attached views are unzoomed. The chain starts at child 0:
     * a missing later child ends the checks, but a missing or zoomed first child, or a zoomed
     * later one, sends the tap straight to the base class.
     */
    @Override
    public void onReaderTap(MotionEvent e, int width, int height) {

            if (!isThumbnailsVisible() && audioBar.getVisibility() == View.GONE && readerController.isBusy() == false) {
                MagPageView leftPage = (MagPageView) viewPager.getChildAt(0);

                if (leftPage != null && leftPage.getZoom() == 1.0F) {
                    MagPageView centrePage = (MagPageView) viewPager.getChildAt(1);

                    if (centrePage != null) {
                        if (centrePage.getZoom() == 1.0F) {
                            MagPageView rightPage = (MagPageView) viewPager.getChildAt(2);

                            if (rightPage != null) {
                                if (rightPage.getZoom() == 1.0F) {
                                    if (shouldIgnoreTouch(e, width, height)) {
                                        return;
                                    }
                                }
                            } else {
                                if (shouldIgnoreTouch(e, width, height)) {
                                    return;
                                }
                            }
                        }
                    } else {
                        if (shouldIgnoreTouch(e, width, height)) {
                            return;
                        }
                    }
                }
            }

        super.onReaderTap(e, width, height);
    }

    @Override
    protected void onResume() {
        // Each resume records an open with the tracker, hides the controls and attaches the
        // download manager, which onPause detaches.
        super.onResume();
        if (tracker != null) {
            tracker.trackOpen(issue.Name, issue.TitleId, getResources().getConfiguration(), issue.Id, false);
        }
        hideControls();

        if (downloadManager != null) {
            downloadManager.attach(context);
        }
    }

    @Override
    public void scrollPage(int direction) {
        // 0 moves forward one page, 1 moves back one page
        switch (direction) {
            case 0: pageIndicator.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;
            case 1: pageIndicator.setCurrentItem(viewPager.getCurrentItem() - 1);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item;

        item = menu.findItem(R.id.menu_contents);
        if (item != null && menuHelper != null) {
            menuHelper.bindMenuItem(item);
        }

        // Kept for onPrepareOptionsMenu, which sets its icon on each rebuild; it is hidden in
        // portrait, where there is no page mode to switch.
        pageModeItem = menu.findItem(R.id.menu_page_mode);

        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.PORTRAIT) {
            pageModeItem.setVisible(false);
        }

        controls.addMenuItems(menu);

        // updateDownloadState does nothing until this item is set, so this call applies the
        // current state once the menu exists.
        downloadMenuItem = menu.findItem(R.id.menu_download);
        // The download item follows the download state each time the menu is built: hidden once
        // complete (as it starts), shown while downloading or paused.
        updateDownloadState(downloadState);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Search is removed for issues that don't allow it, each time the menu is prepared.
        if (issue != null && !issue.AllowSearch) {
            menu.removeItem(R.id.menu_search);
        }

        controls.updateMenu();

        // Toggle page count icon
        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
            pageModeItem.setIcon(R.drawable.ic_double_page);
        } else if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_SINGLE_PAGE) {
            pageModeItem.setIcon(R.drawable.ic_single_page);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Not handled by the reader controls
        if (!controls.handleMenuItem(item)) {

            int id = item.getItemId();
            if (id == R.id.menu_download) {

                toggleDownload();

            } else if (id == R.id.menu_search) {
                onSearchRequested();

            } else if (id == R.id.menu_share) {

                // Shares the low-resolution file of the current raw page; in double-page mode this
                // is the left page of the spread.
                File file = new File(
                        IssueFiles.getIssuePath(context, issue)  + "low/" + IssueFiles.getPageFileName(currentPageNumber()));
                Bitmap bmp = new BitmapDecoder().decodeFile(file, 1);

                ShareUtils.shareIssueWithBitmap(context, issue, bmp);

            } else {
                handled = super.onOptionsItemSelected(item);
            }


        }

        return handled;
    }

    /**
     * Starts the system search with the issue bundled as app data.
     */
    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        appData.putParcelable("issue", issue);

        startSearch(null, false, appData, false);
        return false;
    }

    /**
     * Opens the search screen for the open issue and waits for a result.
     */
    private void launchSearch(String query) {
        Intent searchIntent = new Intent(context, SearchIssueUi.class);
        searchIntent.putExtra("query", query);
        searchIntent.putExtra("issue", issue);
        startActivityForResult(searchIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 moves the reader; the request code is not checked. A missing page
        // extra gives page 0, which setCurrentPage treats as a raw page.
        if (resultCode == 1) {
            int page = data.getIntExtra("page", 0);
            setCurrentPage(page);
        }
    }

    /**
     * Pauses every page view, not only the attached ones, and detaches the download manager. It
     * records the page read and the page viewed, then flushes the tracker.
     */
    @Override
    protected void onPause() {
        super.onPause();

        for(MagPageView page: pageViews) {
            page.pause();
        }

        if(downloadManager != null)
            downloadManager.detach(context);

        trackPageRead(pageForPosition(currentPage));
        trackPageView(pageForPosition(viewPager.getCurrentItem()));
        tracker.flush();
    }

    @Override
    protected void onDestroy() {
        // Detaches again, since the activity can be destroyed without this instance passing
        // through a matching onResume.
        super.onDestroy();

        if (downloadManager != null) {
            downloadManager.detach(context);
        }
    }

    /**
     * Starts a high-resolution load at once, bypassing the loader thread. It is used when a newly
     * downloaded page arrives.
     */
    private void loadHighResPage(int page) {
        new BitmapLoadTask(page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Turns a pager item into a one-based page number for tracking. In double-page mode, item 0
     * gives 1 and item 3 gives 6; in other modes, item 3 gives 4.
     */
    private int pageForPosition(int position) {
        int pageNumber;

        if (LayoutModeHelper.getMode(context) == LayoutModeHelper.Mode.LANDSCAPE_DOUBLE_PAGE) {
            pageNumber = (position * 2);

            if (pageNumber == 0) {
                pageNumber = 1;
            }
        } else {
            pageNumber = (position + 1);
        }
        return pageNumber;
    }

    /**
     * Flips between downloading and paused. The menu state changes before the downloader is
     * called, so it flips even if that call throws. The complete state is left as is.
     */
    private void toggleDownload() {
        if (downloadState == DownloadState.DOWNLOADING) {
            updateDownloadState(DownloadState.PAUSED);
            try {
                downloadManager.getConnection().getDownloader().pause();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else if (downloadState == DownloadState.PAUSED) {
            updateDownloadState(DownloadState.DOWNLOADING);
            try {
                // The download resumes from the current page.
                downloadManager.getConnection().getDownloader().start(issue, downloadManager.getConnection().getDownloader().getState(), currentPageNumber());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The state is stored only when the download menu item exists, so a change made before the
     * menu is built is dropped. The progress bar and menu item then follow the state.
     */
    private void updateDownloadState(DownloadState state) {
        if (downloadMenuItem != null) {
            downloadState = state;

            switch (downloadState) {
                case DOWNLOAD_COMPLETE:
                    progressBar.setVisibility(View.GONE);
                    downloadMenuItem.setVisible(false);
                    break;

                case DOWNLOADING:
                    progressBar.setVisibility(View.VISIBLE);
                    downloadMenuItem.setIcon(R.drawable.ic_download_pause);
                    downloadMenuItem.setTitle(R.string.pause_download);
                    downloadMenuItem.setVisible(true);
                    break;

                case PAUSED:
                    progressBar.setVisibility(View.VISIBLE);
                    downloadMenuItem.setIcon(R.drawable.ic_download_resume);
                    downloadMenuItem.setTitle(R.string.resume_download);
                    downloadMenuItem.setVisible(true);
                    break;
            }
        }
    }

    /**
     * Takes a pager position, not a raw page.
     */
    @Override
    public MagPageView getPageView(int page) {
        return pageViews.get(page);
    }

    @Override
    public ArrayList<Picker> getPickers() {
        return pickers;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (readerController != null) {
            readerController.populateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public ViewPager getPager() {
        return viewPager;
    }

    /**
     * Counts pager items, which in double-page mode is fewer than the issue's pages.
     */
    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public ThumbnailAdapter getThumbnailAdapter() {
        return (ThumbnailAdapter) thumbnailList.getAdapter();
    }

}
