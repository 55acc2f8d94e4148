/*
 * Shows a one-time dialog about custom content before an issue opens, and records through AppPrefs
 * that it has been seen. The dialog's OK button opens the issue itself through
 * IssueLauncher.openIssue. The returned flag is true only when the box had already been seen,
 * which is the case where no dialog is shown here.
 */
package com.dorvavo.magclonerreader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;

public class CustomBuildHelper {

    public static boolean showCustomBuildDialog(final Context context, final Issue issue,
                                                IssueDownloadService2 downloadService, View view) {
        // Don't do anything if context is null
        if (context == null) {
            return false;
        }
        boolean seenBox = false;
        try {
            seenBox = AppPrefs.isCustomInfoSeen(context);
            if (!seenBox) {

                // The seen flag is written before the dialog is built, so even if showing fails or
                // the user cancels, it is not shown again.
                AppPrefs.setCustomInfoSeen(context, true);
                int messageId = AppResources.Strings.custom_content_info;
                // Custom-only issues get their own message text. A null issue throws here, after
                // the flag is set, and the catch returns false.
                if (issue.CustomOnly) {
                    messageId = AppResources.Strings.custom_only_info;
                }
                int title = AppResources.Strings.custom_content_title;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setMessage(messageId)
                        .setTitle(title)
                        .setPositiveButton(AppResources.Strings.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.dismiss();
                                // Only OK opens the issue; cancelling by back or an outside tap
                                // just closes the dialog.
                                IssueLauncher.openIssue(context, issue, downloadService, view, "CustomBuildDialog");
                            }
                        })
                        .setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception ex) {
            // If an issue occurs then default to returning false
        }
        // Returns false when the dialog was just shown or reading the flag failed, and true when
        // it had already been seen.
        return seenBox;
    }

    public static void handleCustomBuild(Context context, Issue issue, IssueDownloadService2 downloadService) {

    }
}
