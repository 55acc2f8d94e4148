package com.dorvavo.magclonerreader.downloaders.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;

/**
 * The system notifications of downloads that no screen is following: one progress notification,
 * replaced as pages arrive, and a "complete" notification per finished download.
 */
public class DownloadNotifier {

    private static final String CHANNEL_ID = "downloads";
    private static final int PROGRESS_ID = 100;
    private static final int COMPLETE_ID = 101;

    private static DownloadNotifier instance;

    private final NotificationManager notificationManager;

    private DownloadNotifier(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized DownloadNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotifier(context.getApplicationContext());
        }
        return instance;
    }

    public void showProgress(Context context, Issue issue, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(issue.Name)
                .setContentText(context.getString(R.string.download_progress, progress))
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        notificationManager.notify(PROGRESS_ID, builder.build());
    }

    public void showProgress(Context context, CustomIssue issue, int progress) {
        showProgress(context, issue.getIssue(), progress);
    }

    /**
     * Tapping it opens the app.
     */
    public void showComplete(Context context, Issue issue) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(issue.Name)
                .setContentText(context.getString(R.string.download_complete))
                .setAutoCancel(true);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(COMPLETE_ID, builder.build());
    }

    public void showComplete(Context context, CustomIssue issue) {
        showComplete(context, issue.getIssue());
    }

    /**
     * Removes the progress notification only.
     */
    public void clearNotification(Context context) {
        notificationManager.cancel(PROGRESS_ID);
    }
}
