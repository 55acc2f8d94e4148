package com.dorvavo.magclonerreader.downloaders;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.issues.BaseIssueDownload;
import com.dorvavo.magclonerreader.downloaders.issues.CustomIssueDownload;
import com.dorvavo.magclonerreader.downloaders.issues.IssueDownload;
import com.dorvavo.magclonerreader.downloaders.pages.PageData;

import java.util.ArrayList;

/**
 * Holds the issue downloader and the custom issue downloader for as long as the app runs, each
 * with a queue that starts its issues one after another. Screens bind to it (DownloadManager,
 * DownloadServiceConnector); one of them at a time follows the progress.
 */
public class IssueDownloadService2 extends Service {

    private final IBinder binder = new LocalBinder();
    private IssueDownload downloader;
    private CustomIssueDownload customDownloader;
    private DownloadQueue<Issue> issueQueue;
    private CustomIssueQueue customIssueQueue;
    private Object listener;

    public class LocalBinder extends Binder {
        public IssueDownloadService2 getService() {
            return IssueDownloadService2.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Issues are also started on the downloaders directly (IssueLauncher, the reader): each
        // start tells its queue which issue runs, so the queue waits for it. An issue opened
        // without a page (-1) downloads from page 0. Each page the downloader reports nothing of
        // goes to the queue (pageLanded).
        downloader = new IssueDownload(this) {
            @Override
            public void startIssueDownload(Issue issue, boolean allowCellularData, int fromPageNumber) {
                issueQueue.started(issue);
                super.startIssueDownload(issue, allowCellularData, Math.max(0, fromPageNumber));
            }

            @Override
            public synchronized void onPageDownloadFinished(PageData pageData, boolean success, int threadNumber) {
                boolean running = isPageForIssue(pageData, currentIssue);
                super.onPageDownloadFinished(pageData, success, threadNumber);
                if (!isPageForIssue(pageData, currentIssue)) {
                    issueQueue.pageLanded(pageData.issue, pageData, running);
                }
            }
        };
        customDownloader = new CustomIssueDownload(this) {
            @Override
            public void startIssueDownload(CustomIssue issue, boolean allowCellularData, int fromPageNumber) {
                customIssueQueue.started(issue);
                super.startIssueDownload(issue, allowCellularData, fromPageNumber);
            }

            @Override
            public synchronized void onPageDownloadFinished(PageData pageData, boolean success, int threadNumber) {
                boolean running = isPageForIssue(pageData, currentIssue);
                super.onPageDownloadFinished(pageData, success, threadNumber);
                if (!isPageForIssue(pageData, currentIssue)) {
                    customIssueQueue.pageLanded(pageData.customIssue, pageData, running);
                }
            }
        };
        issueQueue = new DownloadQueue<>(downloader);
        customIssueQueue = new CustomIssueQueue(customDownloader);
    }

    /**
     * Started as well as bound, so downloads go on while no screen is bound.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public IssueDownload getDownloader() {
        return downloader;
    }

    public CustomIssueDownload getCustomDownloader() {
        return customDownloader;
    }

    public DownloadQueue<Issue> getIssueQueue() {
        return issueQueue;
    }

    public CustomIssueQueue getCustomIssueQueue() {
        return customIssueQueue;
    }

    /**
     * Makes owner the one that follows the downloads: progressHandler gets a message per page
     * ("issueid", "page"), completionHandler one per finished issue. With no progress handler the
     * progress shows as a notification.
     */
    void setListener(Object owner, Handler progressHandler, Handler completionHandler) {
        listener = owner;
        downloader.setProgressHandler(progressHandler);
        customDownloader.setProgressHandler(progressHandler);
        issueQueue.progressListener = progressHandler;
        customIssueQueue.progressListener = progressHandler;
        issueQueue.completionListener = completionHandler;
        customIssueQueue.completionListener = completionHandler;
    }

    /**
     * Does nothing when another owner has taken over since.
     */
    void removeListener(Object owner) {
        if (listener == owner) {
            setListener(null, null, null);
        }
    }

    /**
     * Starts its issues one after another on one downloader, each from its own first page, when
     * the downloader reports the previous one finished.
     */
    public static class DownloadQueue<T> {

        protected final BaseIssueDownload<T> downloader;
        protected final ArrayList<Entry<T>> entries = new ArrayList<>();
        T current;
        private T finished;
        Handler completionListener, progressListener;

        DownloadQueue(BaseIssueDownload<T> downloader) {
            this.downloader = downloader;
            downloader.setCompletionHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (completionListener != null) {
                        completionListener.sendEmptyMessage(msg.what);
                    }
                    // An issue the downloader started from its own queue (queueIssue) goes on,
                    // and this queue waits for it.
                    synchronized (downloader) {
                        if (!downloader.isDownloading(current)) {
                            startNext();
                        }
                    }
                }
            });
        }

        /**
         * Starts at once when the issue the downloader last started is no longer downloading.
         */
        public void addIssue(T issue, boolean allowCellularData, int fromPageNumber) {
            entries.add(new Entry<>(issue, allowCellularData, fromPageNumber));
            if (current == null || !downloader.isDownloading(current)) {
                startNext();
            }
        }

        /**
         * Told of each issue the downloader starts; a finished issue started again is no longer
         * finished.
         */
        void started(T issue) {
            current = issue;
            if (issue != null && issue.equals(finished)) {
                finished = null;
            }
        }

        /**
         * Told of each page the downloader reported nothing of. It finishes an issue on the report
         * of its last page to land (issueFinished: this page's report finished it) and does not
         * report that page, so it is reported here as it reports pages ("issueid", "page"): the
         * screen that follows ends at the finished percentage. Pages of a cancelled download stay
         * unreported.
         */
        void pageLanded(T issue, PageData pageData, boolean issueFinished) {
            if (issueFinished) {
                finished = issue;
            }
            if (issue.equals(finished) && progressListener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("issueid", pageData.issue.Id);
                bundle.putInt("page", pageData.pageNumber);
                Message message = progressListener.obtainMessage();
                message.setData(bundle);
                progressListener.sendMessage(message);
            }
        }

        public boolean isQueued(T issue) {
            if (downloader.isDownloading(issue)) {
                return true;
            }
            for (Entry<T> entry : entries) {
                if (entry.issue.equals(issue)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Empties the queue and stops the running download.
         */
        public void cancelDownloads() {
            entries.clear();
            current = null;
            downloader.cancelDownload();
        }

        private void startNext() {
            current = null;
            if (!entries.isEmpty()) {
                Entry<T> next = entries.remove(0);
                current = next.issue;
                // The downloader clears its finished issue under this lock, after sending the
                // completion message, so the next start waits for that.
                synchronized (downloader) {
                    downloader.startIssueDownload(next.issue, next.allowCellularData, next.fromPageNumber);
                }
            }
        }
    }

    public static class CustomIssueQueue extends DownloadQueue<CustomIssue> {

        CustomIssueQueue(CustomIssueDownload downloader) {
            super(downloader);
        }

        public void addIssue(CustomIssue issue, boolean allowCellularData) {
            addIssue(issue, allowCellularData, 0);
        }

        public boolean isQueuedById(int issueId) {
            if (((CustomIssueDownload) downloader).isDownloadingIssueId(issueId)) {
                return true;
            }
            for (Entry<CustomIssue> entry : entries) {
                if (entry.issue.getIssue().Id == issueId) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class Entry<T> {
        final T issue;
        final boolean allowCellularData;
        final int fromPageNumber;

        Entry(T issue, boolean allowCellularData, int fromPageNumber) {
            this.issue = issue;
            this.allowCellularData = allowCellularData;
            this.fromPageNumber = fromPageNumber;
        }
    }
}
