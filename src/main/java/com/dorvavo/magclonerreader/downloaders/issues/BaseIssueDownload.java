package com.dorvavo.magclonerreader.downloaders.issues;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.callbacks.DownloadCallback;
import com.dorvavo.magclonerreader.downloaders.notifications.DownloadNotifier;
import com.dorvavo.magclonerreader.downloaders.pages.PageData;
import com.dorvavo.magclonerreader.network.requests.HyperlinkFetcher;
import com.dorvavo.magclonerreader.util.AppUtils;
import com.dorvavo.magclonerreader.util.Capabilities;
import com.dorvavo.magclonerreader.util.TraceLog;

import java.util.ArrayList;

/**
 * Downloads one issue at a time by handing its pages to a small pool of PageDownloadThreads, which
 * report back through onPageDownloadFinished. Issues in queuedIssues start only after the current
 * one finishes.
 */
public abstract class BaseIssueDownload<T> implements DownloadCallback {

    private static final String TAG = "BaseIssueDownload";
    protected DownloadNotifier notifier;
    protected T currentIssue;
    protected Context context;
    private ArrayList<PageData> pendingPages, retryPages, runningPages;
    protected boolean highResolution;
    private Handler progressHandler, completionHandler;
    private boolean allowMobileData = false;
    private ArrayList<T> queuedIssues = new ArrayList<>();

    public BaseIssueDownload(Context context) {
        this.context = context;
        notifier = DownloadNotifier.getInstance(this.context);
        highResolution = AppUtils.getDisplayTier(context) == AppUtils.DisplayTier.HIGHRES;
    }

    public void queueIssue(T issue, boolean allowCellularData) {
        // Waits in queuedIssues while another issue is current; always starts from the first page
        // in download order.
        if (currentIssue != null) {
            queuedIssues.add(issue);
        } else {
            startIssueDownload(issue, allowCellularData, 0);
        }
    }

    /**
     * Replaces whatever is current: currentIssue is overwritten and a fresh page list is fetched,
     * so calling this mid-download switches issues. A null issue is only logged, but
     * allowMobileData is still updated.
     */
    public void startIssueDownload(T issue, boolean allowCellularData, int fromPageNumber) {
        allowMobileData = allowCellularData;

        if (issue == null) {
            TraceLog.verbose(TAG, "Item to download is null");
        } else {
            // When nothing is current, this add at index 0 is undone by the remove below, because
            // remove takes the first match. An entry that was already queued is removed only when
            // an issue is already current.
            if (currentIssue == null) {
                queuedIssues.add(0, issue);
            }

            if (queuedIssues.size() > 0 && queuedIssues.contains(issue)) {
                queuedIssues.remove(issue);
            }

            currentIssue = issue;
            fetchPageData(fromPageNumber);
        }

    }

    /**
     * Clears currentIssue only if it matches. Threads already running still report, but their
     * pages no longer match and start no follow-up work.
     */
    public void removeIssue(T issue) {
        if (currentIssue != null && currentIssue.equals(issue)) {
            currentIssue = null;
        }
        notifier.clearNotification(context);
    }

    /**
     * Emptying both lists leaves running threads nothing to pick up, and the queued issues are
     * dropped. Threads already started still finish and report.
     */
    public synchronized void cancelDownload() {
        currentIssue = null;
        queuedIssues.clear();
        if (pendingPages != null) {
            pendingPages.clear();
        }

        if (retryPages != null) {
            retryPages.clear();
        }
        notifier.clearNotification(context);
    }

    /**
     * Moves pages before the reader's position to the end of pendingPages so nearby pages download
     * first. With pending [2..9] and an adjusted page of 4, the extra step back gives 3 and the
     * result is [3..9, 2]. If that page has already been handed to a thread, nothing breaks the
     * loop and the order stays the same. Synchronized on the same lock as onPageDownloadFinished,
     * which takes pages from this list.
     */
    public synchronized void deferEarlierPages(int currentPage) {
        currentPage = adjustPageIndex(currentPage);

        if (currentPage - 1 > -1) {
            currentPage--;
        }

        TraceLog.verbose(TAG, "Moving page " + currentPage + " to next download");
        ArrayList<PageData> defferedPages;
        if (pendingPages != null) {
            defferedPages = new ArrayList<>();
            for (PageData pageData : pendingPages) {
                //stop moving to back of queue once we are at the current page
                if (pageData.pageNumber == currentPage) {
                    break;
                }
                TraceLog.verbose(TAG, "Moving page " + pageData.pageNumber + " to back of queue");
                defferedPages.add(pageData);
            }
            // take the earlier pages out of the queue
            pendingPages.removeAll(defferedPages);

            //now add the earlier pages to the end of the list
            pendingPages.addAll(defferedPages);
        }

    }

    public boolean isDownloading(T issue) {
        return currentIssue != null ? currentIssue.equals(issue) : false;
    }

    private synchronized void fetchPageData(final int fromPageNumber) {
        // Each fetch starts with empty retry and running lists, and with no page list until the
        // answer, so that threads of an earlier list start nothing meanwhile.
        retryPages = new ArrayList<>();
        runningPages = new ArrayList<>();
        pendingPages = null;

        HyperlinkFetcher.getInstance(context).getIssueHyperlinks(context, getIssue(), new Response.Listener<GetIssueHyperlinks>() {
            @Override
            public void onResponse(GetIssueHyperlinks response) {
                // Pages are built from currentIssue at response time, not from the issue current
                // when the request was made; none once the download was cancelled.
                if (currentIssue != null) {
                    pendingPages = buildPageData(fromPageNumber, currentIssue, response);
                    startThreads();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If we cannot get the picker data we still need to download pages
                if (currentIssue != null) {
                    pendingPages = buildPageData(fromPageNumber, currentIssue, null);
                    startThreads();
                }
            }
        }, isCustom(), true);
    }

    /**
     * Starts max(1, allowed) threads, but never more than there are pending pages. With 3 allowed
     * and 2 pages, threads 0 and 1 start. Each thread number is then reused by the page that
     * follows it.
     */
    private synchronized void startThreads() {
        if (pendingPages != null) {
            int numberOfThreads = Math.max(1, Capabilities.getMaxConcurrentDownloads(context));
            for (int c = 0; c < numberOfThreads; c++) {
                if (pendingPages.size() > c) {
                    startNextPage(c);
                }
            }
        }
    }

    /**
     * Pending pages come before retry pages. When both are empty, nothing is started and that
     * thread number goes idle. A started page stays in runningPages until its thread reports.
     */
    private void startNextPage(int threadNumber) {
        if (pendingPages.size() > 0) {
            runningPages.add(pendingPages.get(0));
            new PageDownloadThread(context, this, pendingPages.get(0), threadNumber).start();
            pendingPages.remove(0);
        } else if (retryPages.size() > 0) {
            runningPages.add(retryPages.get(0));
            new PageDownloadThread(context, this, retryPages.get(0), threadNumber).start();
            retryPages.remove(0);
        }
    }

    @Override
    public synchronized void onPageDownloadFinished(PageData pageData, boolean success, int threadNumber) {

        TraceLog.verbose("ImagePageDownloader", "Received finished thread: " + threadNumber);
        if (pendingPages == null || !isPageForIssue(pageData, currentIssue)) {
            TraceLog.verbose("CustomIssueDownload", "Unable to create a new thread");
        } else {
            runningPages.remove(pageData);
            // A failed page is downloaded again once the pending pages are done.
            if (!success) {
                retryPages.add(pageData);
            }
            startNextPage(threadNumber);

            if (pendingPages.size() > 0 || retryPages.size() > 0 || runningPages.size() > 0) {
                notifyPageDownloaded(pageData.pageNumber);
                // The system notification is shown only when no progress handler is set; otherwise
                // the progress handler is told instead.
                if (!hasProgressHandler()) {
                    notifyProgress(currentIssue);
                } else {
                    notifier.clearNotification(context);
                }
            } else {

                // All pending pages are downloaded and there are no retry pages
                if (pendingPages.size() == 0 && retryPages.size() == 0) {
                    finishIssue();
                }
            }
        }

    }

    /**
     * completionHandler receives an empty message with what = 0. currentIssue must be cleared
     * before the next queued issue starts, so that startIssueDownload sees no current issue.
     */
    private void finishIssue() {

        if (completionHandler != null) {
            completionHandler.sendEmptyMessage(0);
        }

        notifier.clearNotification(context);

        if (!hasProgressHandler()) {
            notifier.clearNotification(context);
            notifyFinished(currentIssue);
        } else {
            notifier.clearNotification(context);
        }

        currentIssue = null;

        if (queuedIssues != null && queuedIssues.size() > 0) {
            T nextIssue = queuedIssues.get(0);
            queuedIssues.remove(0);
            queueIssue(nextIssue, allowMobileData);
        }

    }

    /**
     * The Bundle carries "issueid" and "page". Any exception is printed and dropped, so a failed
     * message never stops the download.
     */
    private void notifyPageDownloaded(int pageNumber) {
        if (progressHandler != null) {
            try {
                Message sendMsg = progressHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("issueid", getIssue().Id);
                bundle.putInt("page", pageNumber);
                sendMsg.setData(bundle);
                progressHandler.sendMessage(sendMsg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean hasProgressHandler() {
        return progressHandler != null;
    }

    public void setProgressHandler(Handler inProgressHandler) {
        progressHandler = inProgressHandler;
    }

    public void setCompletionHandler(Handler inCompletionHandler) {
        completionHandler = inCompletionHandler;
    }

    public boolean allowsMobileData() {
        return allowMobileData;
    }

    protected abstract boolean isCustom();

    protected abstract Issue getIssue();

    protected abstract void notifyProgress(T issue);

    protected abstract void notifyFinished(T issue);

    /**
     * Returns pages in download order. A null response means no picker data, and pages are still
     * built.
     */
    protected abstract ArrayList<PageData> buildPageData(int fromPageNumber, T issue, GetIssueHyperlinks response);

    /**
     * Also called with a null issue after cancellation, when it must return false.
     */
    protected abstract boolean isPageForIssue(PageData pageData, T issue);

    /**
     * Maps the reader's page to a queue position. deferEarlierPages then steps back one more.
     */
    protected abstract int adjustPageIndex(int currentPage);
}
