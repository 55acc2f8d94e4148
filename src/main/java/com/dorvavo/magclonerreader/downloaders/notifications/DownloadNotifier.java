/*
 * Posts download notifications on one low-importance channel under two fixed IDs, so each post
 * replaces the last one of its kind while a progress and a complete notification can be shown
 * together. Every post goes through manager, which registers the channel on Android O and later
 * before handing back the NotificationManager. The CustomIssue overloads forward to the custom
 * issue's normal Issue, so both kinds show the same title. getInstance keeps one lazily created
 * instance and does not use its context.
 */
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
 * replaced as pages arrive, and a "complete" notification, replaced by the next one.
 */
public class DownloadNotifier {

    /**
     * The builders and createNotificationChannel must use the same ID; on Android O and later a
     * notification posted to a channel that was never created is not shown.
     */
    private static final String CHANNEL_ID = "downloads";
    /**
     * clearNotification cancels only this ID, so a posted complete notification stays.
     */
    private static final int PROGRESS_ID = 100;
    private static final int COMPLETE_ID = 101;

    private static DownloadNotifier instance;

    public static synchronized DownloadNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotifier();
        }
        return instance;
    }

    public void showProgress(Context context, Issue issue, int progress) {
        // progress is read as a percentage out of a maximum of 100, so 37 fills the bar to 37%.
        // setOnlyAlertOnce keeps repeated updates under PROGRESS_ID from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(issue.Name)
                .setContentText(context.getString(R.string.download_progress, progress))
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        manager(context).notify(PROGRESS_ID, builder.build());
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

        // With no launcher activity this is null and the notification is posted without a tap
        // action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // Request code 0 and the same intent mean every complete notification shares one
            // PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager(context).notify(COMPLETE_ID, builder.build());
    }

    public void showComplete(Context context, CustomIssue issue) {
        showComplete(context, issue.getIssue());
    }

    /**
     * Removes the progress notification only.
     */
    public void clearNotification(Context context) {
        manager(context).cancel(PROGRESS_ID);
    }

    /**
     * Creating a channel whose ID already exists changes nothing but its name, so calling this
     * before every post is harmless and covers the first post.
     */
    private static NotificationManager manager(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return notificationManager;
    }
}
