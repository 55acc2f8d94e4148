package com.dorvavo.magclonerreader.downloaders;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

/**
 * A fragment's link to the download service, registered while the fragment is shown.
 */
public class DownloadServiceConnector {

    /**
     * getHandler: the handler for page progress messages; getWorkerHandler: the handler told when
     * an issue finishes; onRelease: the link has been let go.
     */
    public interface Callbacks {
        Handler getHandler();

        Handler getWorkerHandler();

        void onRelease();
    }

    private final Callbacks callbacks;
    private final DownloadManager manager;

    public DownloadServiceConnector(final Callbacks callbacks) {
        this.callbacks = callbacks;
        manager = new DownloadManager(new DownloadManager.HandlerProvider() {
            @Override
            public Handler createHandler() {
                return callbacks.getHandler();
            }

            @Override
            public Handler createFallbackHandler() {
                return callbacks.getWorkerHandler();
            }

            @Override
            public void onReady() {
            }
        });
    }

    public void register(FragmentActivity activity) {
        manager.resume(activity);
    }

    public void unregister(FragmentActivity activity) {
        manager.pause(activity);
        callbacks.onRelease();
    }

    /**
     * Null until connected.
     */
    public IssueDownloadService2 getService() {
        return manager.getService();
    }
}
