package com.dorvavo.magclonerreader.downloaders;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.issues.IssueDownload;

/**
 * A screen's link to the download service: while resumed (attached) it is bound to the service
 * and follows the downloads through the handlers it is given; paused (detached), it lets go, and
 * progress shows as notifications again.
 */
public class DownloadManager {

    /**
     * createHandler: the handler for page progress messages; createFallbackHandler: the handler
     * told when an issue finishes (may be null); onReady: the service is connected.
     */
    public interface HandlerProvider {
        Handler createHandler();

        Handler createFallbackHandler();

        void onReady();
    }

    /**
     * The reader's form of HandlerProvider: getDownloadHandler gets the page progress,
     * getProgressHandler hears when the issue finishes, onDownloadIncomplete is called once
     * connected so that the reader can restart an issue it has not got whole.
     */
    public interface Callbacks {
        Handler getProgressHandler();

        Handler getDownloadHandler();

        void onDownloadIncomplete();
    }

    private final HandlerProvider handlerProvider;
    private final Connection connection = new Connection();
    private IssueDownloadService2 service;
    private boolean bound;

    public DownloadManager(HandlerProvider handlerProvider) {
        this.handlerProvider = handlerProvider;
    }

    public DownloadManager(final Callbacks callbacks) {
        this(new HandlerProvider() {
            @Override
            public Handler createHandler() {
                return callbacks.getDownloadHandler();
            }

            @Override
            public Handler createFallbackHandler() {
                return callbacks.getProgressHandler();
            }

            @Override
            public void onReady() {
                callbacks.onDownloadIncomplete();
            }
        });
    }

    public void resume(Context context) {
        if (!bound) {
            Intent intent = new Intent(context, IssueDownloadService2.class);
            context.startService(intent);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void pause(Context context) {
        if (bound) {
            if (service != null) {
                service.removeListener(this);
            }
            context.unbindService(connection);
            service = null;
            bound = false;
        }
    }

    public void attach(Context context) {
        resume(context);
    }

    public void detach(Context context) {
        pause(context);
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Null until connected.
     */
    public IssueDownloadService2 getService() {
        return service;
    }

    public class Connection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((IssueDownloadService2.LocalBinder) binder).getService();
            service.setListener(DownloadManager.this, handlerProvider.createHandler(), handlerProvider.createFallbackHandler());
            handlerProvider.onReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        /**
         * Null until connected.
         */
        public Downloader getDownloader() {
            return service == null ? null : new Downloader(service.getDownloader());
        }
    }

    /**
     * The reader's controls over the issue downloader.
     */
    public static class Downloader {

        private final IssueDownload downloader;

        Downloader(IssueDownload downloader) {
            this.downloader = downloader;
        }

        /**
         * Starts the issue from fromPageNumber unless it is already downloading.
         */
        public void start(Issue issue, boolean allowCellularData, int fromPageNumber) {
            if (!downloader.isDownloading(issue)) {
                downloader.startIssueDownload(issue, allowCellularData, fromPageNumber);
            }
        }

        /**
         * Stops the download; the pages on disk stay, and start goes on from a given page.
         */
        public void pause() {
            downloader.cancelDownload();
        }

        /**
         * Whether the download may use mobile data, to start it again the same way.
         */
        public boolean getState() {
            return downloader.allowsMobileData();
        }

        /**
         * Downloads the pages from about this one first.
         */
        public void requestPage(int page) {
            downloader.deferEarlierPages(page);
        }
    }
}
