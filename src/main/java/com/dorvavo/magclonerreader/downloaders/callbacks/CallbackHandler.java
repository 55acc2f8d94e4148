package com.dorvavo.magclonerreader.downloaders.callbacks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the downloader's progress messages (Bundle "issueid", "page") on the main thread and
 * tells the callback which issue changed.
 */
public class CallbackHandler extends Handler {

    private final DownloadCallback callback;

    public CallbackHandler(DownloadCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        callback.onIssueChanged(msg.getData().getInt("issueid"));
    }
}
