package com.dorvavo.magclonerreader.downloaders;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.issues.BaseIssueDownload;
import com.dorvavo.magclonerreader.downloaders.issues.CustomIssueDownload;
import com.dorvavo.magclonerreader.downloaders.issues.IssueDownload;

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
        // without a page (-1) downloads from page 0.
        downloader = new IssueDownload(this) {
            @Override
            public void startIssueDownload(Issue issue, boolean allowCellularData, int fromPageNumber) {
                issueQueue.current = issue;
                super.startIssueDownload(issue, allowCellularData, Math.max(0, fromPageNumber));
            }
        };
        customDownloader = new CustomIssueDownload(this) {
            @Override
            public void startIssueDownload(CustomIssue issue, boolean allowCellularData, int fromPageNumber) {
                customIssueQueue.current = issue;
                super.startIssueDownload(issue, allowCellularData, fromPageNumber);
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
        Handler completionListener;

        DownloadQueue(BaseIssueDownload<T> downloader) {
            this.downloader = downloader;
            downloader.setCompletionHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (completionListener != null) {
                        completionListener.sendEmptyMessage(msg.what);
                    }
                    startNext();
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
