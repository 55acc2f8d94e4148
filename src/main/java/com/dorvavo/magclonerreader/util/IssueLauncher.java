/*
 * Opens a magazine issue in the right reader, downloading it first when needed. The public
 * openIssue overloads all lead into openIssueAtPage. For a custom-only issue on a device whose
 * display tier is NONE, it shows a help dialog; otherwise it records the read and starts
 * OpenIssueTask. That task loads the custom version of the issue off the main thread. Back on the
 * main thread it takes the custom path, the normal path, or shows a dialog to pick between them.
 * Both download handlers check how much of the issue is on disk and the network state, start a
 * download or show a dialog, and then launch ReadMagazine or ReadMagazineCustom with analytics
 * tracking.
 */
package com.dorvavo.magclonerreader.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.downloaders.issues.CustomIssueDownload;
import com.dorvavo.magclonerreader.reader.ReadMagazine;
import com.dorvavo.magclonerreader.reader.custombuild.CustomDownloadDialog;
import com.dorvavo.magclonerreader.reader.custombuild.ReadMagazineCustom;
import com.dorvavo.magclonerreader.stats.StatsTracker;

public class IssueLauncher {

    public static void openIssue(Context context, Issue mIssue, IssueDownloadService2 downloadService, View targetView, String source) {
        openIssueAtPage(context, mIssue, downloadService, targetView, ReadMagazine.NO_PAGE, source);
    }

    public static void openIssue(Context context, Issue mIssue, IssueDownloadService2 downloadService, String source) {
        openIssueAtPage(context, mIssue, downloadService, null, ReadMagazine.NO_PAGE, source);
    }

    public static void openIssueAtPage(Context context, Issue mIssue, IssueDownloadService2 downloadService, int pageNum, String source) {
        openIssueAtPage(context, mIssue, downloadService, null, pageNum, source);
    }

    public static void openIssueAtPage(Context context, Issue mIssue, IssueDownloadService2 downloadService, View targetView, int pageNum, String source) {
        // A null context or issue does nothing; the context is needed below for the tier check and
        // by OpenIssueTask's constructor.
        if (context == null || mIssue == null) return;

        // A custom-only issue has no normal version to fall back to, so a NONE-tier device gets
        // the help dialog and nothing is opened.
        if ( mIssue.CustomOnly && AppUtils.getDisplayTier( context ) == AppUtils.DisplayTier.NONE ) {
            DialogHelper.showHelpDialog(context);
        }
        else {
            // The issue id is recorded before the background work starts, so it is stored even if
            // opening later stops at a dialog.
            AppPrefs.addPmReadIssue(context, mIssue.Id);

            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new OpenIssueTask(context, mIssue, downloadService, targetView, pageNum).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Carries the open request across threads. customIssue is written in doInBackground and read
     * in onPostExecute, which AsyncTask runs on the main thread after the background step has
     * finished.
     */
    private static class OpenIssueTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private Issue issue;
        private IssueDownloadService2 service;
        private View view;
        private int page;
        private CustomIssue customIssue;
        private StatsTracker tracker;
        private Magazine magazine;

        public OpenIssueTask( Context context, Issue issue, IssueDownloadService2 service, View view, int page ) {
            this.context = context;
            this.issue = issue;
            this.service = service;
            this.view = view;
            this.page = page;

            // The tracker is built on the calling thread when the task is constructed, and every
            // download and reader path below shares it.
            tracker = AppUtils.createTracker(context);
            customIssue = null;

            magazine = new Magazine(context.getString(AppResources.Strings.placeholder_magazine_title), context.getString(AppResources.Strings.app_name), "", "", 0, "", "", "", "", "");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadCustomIssue(voids);
        }

        /**
         * Runs on a worker thread. customIssue stays null if the tier is NONE, if the issue has no
         * custom version, or if the loader returns null. A null value sends finishOpen down the
         * normal path.
         */
        protected Void loadCustomIssue(Void... voids) {
            // Only fetch data if the device supports custom content and the issue has a custom version
            if ( AppUtils.getDisplayTier( context ) != AppUtils.DisplayTier.NONE && issue.Custom ) {
                // Load the custom issue
                IssueDataLoader data = new IssueDataLoader(context);
                customIssue = data.getCustomIssue(issue);
            }

            return null;
        }

        @Override
        protected void onPostExecute( Void aVoid ) {
            finishOpen(aVoid);
        }

        /**
         * Runs on the main thread, where the dialogs, toasts and activity launches below can be
         * started.
         */
        protected void finishOpen( Void aVoid ) {
            if (context == null) return;

            // Custom issue
            if ( customIssue != null ) {
                // Custom only - open the custom version
                if ( issue.CustomOnly ) {
                    handleCustomIssueDownload(context, customIssue, service, view, tracker);
                }
                // Both versions available - let the user pick one
                else {
                    // which is the index of the tapped list item, so 0 and 1 must match the order
                    // of entries in AppResources.Layouts.open_issue_options.
                    DialogInterface.OnClickListener commands = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    handleCustomIssueDownload(context, customIssue, service, view, tracker);
                                    break;

                                case 1:
                                    handleIssueDownload(context, issue, service, view, tracker, page);
                            }
                        }
                    };

                    showOptionsDialog(context, commands);
                }
            }
            // Normal issue
            else {
                handleIssueDownload(context, issue, service, view, tracker, page);
            }
        }
    }

    private static void openReaderForIssue(Context context, Issue issue, View view, StatsTracker tracker, int startPage) {
        // tracker may be null, in which case only the reader launch happens. The false flag marks
        // this open as the normal version rather than the custom one.
        if (tracker != null) {
            tracker.trackIssueOpen(issue.TitleId, context.getResources().getConfiguration(), issue.Id, false);
        }

        ReadMagazine.launch(context, issue, startPage, view);
    }

    public static void openCustomReader( Context context, CustomIssue customIssue, View view, StatsTracker tracker ) {
        // Mirrors openReaderForIssue for the custom version and logs with the true flag. The title
        // and issue ids come from the wrapped Issue.
        if (tracker != null) {
            tracker.trackIssueOpen(customIssue.getIssue().TitleId, context.getResources().getConfiguration(), customIssue.getIssue().Id, true);
        }

        ReadMagazineCustom.launch(context, customIssue, view);
    }

    private static void handleIssueDownload(final Context mContext, final Issue mIssue, final IssueDownloadService2 downloadService, final View view, final StatsTracker tracker, final int startPage) {
        // The download percent decides the path. At 99 or more, the reader opens at once. Below
        // that, Wi-Fi starts a background download and opens the reader, other connections ask
        // first, and offline opens only a partial download. Example: offline at 40% shows the
        // failure toast and still opens; offline at 0% shows the login dialog and stops.
        int amountDownloaded = IssueFiles.getDownloadPercent(mContext, mIssue);

        // Click events
        DialogInterface.OnClickListener ask = new DialogInterface.OnClickListener() {
            // The positive button starts a download with the true flag unless one is already
            // running; any other button dismisses. Either way, the reader opens only when more
            // than 1% is present, so at 0 or 1% it stays closed.
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (downloadService != null && !downloadService.getDownloader().isDownloading(mIssue)) {
                        downloadService.getDownloader().startIssueDownload(mIssue, true, startPage);
                    }
                }
                else {
                    dialog.dismiss();
                    if (amountDownloaded > 1) {
                        DialogHelper.showFailedToast(mContext);
                    }
                }
                if (amountDownloaded > 1) {
                    openReaderForIssue(mContext, mIssue, view, tracker, startPage);
                }
            }
        };

        // Not fully downloaded - check if it can be downloaded
        if (amountDownloaded < 99) {
            if (AppUtils.isOnline(mContext)) {
                if (!AppUtils.isOnWifi(mContext)) {
                    // On a non-Wi-Fi connection the user decides through the listener above, which
                    // also handles opening the reader, so this method returns without opening it.
                    DialogHelper.showRestoreDialog(mContext, ask);
                    return;
                }
                else {
                    // isDownloading prevents a second download of the same issue. When one is
                    // already running, nothing is tracked or toasted, and the reader still opens
                    // below.
                    if (downloadService != null && !downloadService.getDownloader().isDownloading(mIssue)) {

                        downloadService.getDownloader().startIssueDownload(mIssue, false, startPage);

                        tracker.trackIssueDownload(mIssue.TitleId, mContext.getResources().getConfiguration(), mIssue.Id, false);
                        tracker.flush();

                        Toast.makeText(mContext, AppResources.Strings.download_started, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Offline with 0% stops at the login dialog. Any partial amount shows the failure
                // toast and falls through to open the reader.
                if (amountDownloaded == 0) {
                    DialogHelper.showLoginDialog(mContext);
                    return;
                }
                else {
                    DialogHelper.showFailedToast(mContext);
                }
            }
        }

        // Reached at 99% or more, after a Wi-Fi download start, or offline with a partial
        // download.
        openReaderForIssue(mContext, mIssue, view, tracker, startPage);
    }

    private static void handleCustomIssueDownload(final Context context, final CustomIssue customIssue, final IssueDownloadService2 downloadService, final View view, final StatsTracker tracker) {
        // Unlike handleIssueDownload, a Wi-Fi download here does not open the reader; it launches
        // CustomDownloadDialog instead. The custom reader opens only at 99% or more, or offline
        // with a partial download.
        int amountDownloaded = IssueFiles.getCustomDownloadPercent(context, customIssue);

        // Something - open reader
        if (amountDownloaded >= 99) {
            openCustomReader(context, customIssue, view, tracker);
            return;
        }
        else {
            // Click events
            DialogInterface.OnClickListener ask = new DialogInterface.OnClickListener() {
                // This listener never opens the reader. The positive button queues the download
                // unless downloadService is null or a download is already running. Other buttons
                // dismiss and show the failure toast.
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (downloadService == null) {
                            DialogHelper.showMessageToast(context);
                        }
                        else {
                            CustomIssueDownload downloader = downloadService.getCustomDownloader();

                            if (!downloader.isDownloading(customIssue)) {
                                downloader.queueIssue(customIssue, true);

                                tracker.trackIssueDownload(customIssue.getIssue().TitleId, context.getResources().getConfiguration(), customIssue.getIssue().Id, true);
                                tracker.flush();

                                Toast.makeText(context, AppResources.Strings.download_started, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        dialog.dismiss();
                        DialogHelper.showFailedToast(context);
                    }
                }
            };

            // The percent is read again, and this second value drives the branches below.
            amountDownloaded = IssueFiles.getCustomDownloadPercent(context, customIssue);

            // Nothing - check if it can be downloaded
            if (amountDownloaded < 99) {
                // Without a download service nothing can be queued, so a message toast ends the
                // attempt before any network check.
                if (downloadService == null) {
                    DialogHelper.showMessageToast(context);
                    return;
                }

                if (AppUtils.isOnline(context)) {
                    if (!AppUtils.isOnWifi(context)) {
                        DialogHelper.showRestoreDialog(context, ask);
                        return;
                    }
                    else {
                        CustomIssueDownload downloader = downloadService.getCustomDownloader();

                        // An already running download is not queued or tracked again, but
                        // CustomDownloadDialog is still launched.
                        if (!downloader.isDownloading(customIssue)) {
                            downloader.queueIssue(customIssue, false);

                            tracker.trackIssueDownload(customIssue.getIssue().TitleId, context.getResources().getConfiguration(), customIssue.getIssue().Id, true);
                            tracker.flush();
                        }

                        Intent dialogIntent = new Intent(context, CustomDownloadDialog.class);

                        // CustomDownloadDialog receives the wrapped Issue under the key "mIssue",
                        // so the receiving activity must read that same key.
                        dialogIntent.putExtra("mIssue", customIssue.getIssue());

                        // The scale-up animation is used only when Capabilities reports support
                        // and there is a view to grow from; otherwise the launch is plain.
                        if ( Capabilities.supportsScaleUp() && view != null ) {
                            final Bundle scaleUpOptions = AppUtils.getScaleUpOptions(view);
                            context.startActivity( dialogIntent, scaleUpOptions);
                        } else {
                            context.startActivity( dialogIntent );
                        }

                        return;
                    }
                }
                else {
                    // Offline at 0% stops at the login dialog; a partial custom download falls
                    // through and opens the reader.
                    if (amountDownloaded == 0) {
                        DialogHelper.showLoginDialog(context);
                        return;
                    }
                }
            }

        }

        openCustomReader(context, customIssue, view, tracker);
    }

    public static void showOptionsDialog( Context context, DialogInterface.OnClickListener commands ) {
        // Any exception while building or showing the list dialog is swallowed. The user then sees
        // no dialog, and nothing opens.
        try {
            // Create AlertDialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Set title and items
            builder.setTitle(AppResources.Strings.open_issue_options_title)
                    .setItems(AppResources.Layouts.open_issue_options, commands);

            // Create dialog box
            Dialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception e) {}

    }


}
