package ui.issuemenu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;
import com.dorvavo.magclonerreader.data.IssueDataLoader;
import com.dorvavo.magclonerreader.util.AppPrefs;
import com.dorvavo.magclonerreader.util.AppStoreHelper;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.IssueLauncher;
import com.thebestyou.bestyou.R;

import store.IssueStore;

/**
 * Issue menu helper
 * 
 * handles popup menus for issues (ie within library etc)
 * 
 */
public class IssueMenus {

    /**
     * This is the stored preference key. Renaming it drops any value users have already saved.
     */
    private static final String PREF_SHOW_HIDDEN = "prefsshowhiddenitems";

    /**
     * The custom issue is loaded first, so that both the download choice and the download percent
     * can use it.
     */
    public static void showIssueMenu(final Context context, final Issue issue, View v,
            final IssueDownloadService2 service, final IssueActionListener callback) {
        // load the custom issue if relevant
        CustomIssue customIssue = null;
        IssueDataLoader data = new IssueDataLoader(context);
        if (issue.Custom) {
            customIssue = data.getCustomIssue(issue);
        }
        final CustomIssue fCustomIssue = customIssue;

        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only hide and unhide report the click as handled.
                boolean result = false;
                if (item.getItemId() == R.id.menu_archive) {
                    DialogHelper.showBuyDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Archiving runs only on the positive button, and it cancels all
                            // running downloads first.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                archiveIssue(context, issue, service, callback);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                } else if (item.getItemId() == R.id.menu_hide) {
                    // callback.init must follow the store change, so the rebuilt list reflects it.
                    IssueStore.hideIssue(context, issue);
                    // need to re-init the library cos the item is removed *not*
                    // just redraw with one item removed
                    callback.init();
                    result = true;
                } else if (item.getItemId() == R.id.menu_unhide) {
                    IssueStore.unhideIssue(context, issue);
                    // need to re-init the library cos the item is removed *not*
                    // just redraw with one item removed
                    callback.init();
                    result = true;
                } else if (item.getItemId() == R.id.menu_download) {
                    if (!issue.Custom) {
                        downloadIssue(issue, service);
                    } else {
                        // give them the option of custom or normal
                        // download
                        IssueLauncher.showOptionsDialog(context, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0 starts the custom download, 1 starts the normal download, and
                                // 2 does nothing.
                                switch (which) {
                                case 0:
                                    downloadCustomIssue(fCustomIssue, service);
                                    break;
                                case 1:
                                    downloadIssue(issue, service);
                                    break;
                                case 2:
                                    break;
                                }
                            }
                        });
                    }
                }
                return result;
            }
        });
        popup.inflate(R.menu.popup_library_issues);
        // Exactly one of hide and unhide is visible, depending on the issue's current state.
        if (AppStoreHelper.isNewsstandBuild(context)) {
            boolean isHidden = IssueStore.isIssueHidden(context, issue);
            popup.getMenu().findItem(R.id.menu_hide).setVisible(!isHidden);
            popup.getMenu().findItem(R.id.menu_unhide).setVisible(isHidden);
        } else {
            // hiding is only offered on store builds
            popup.getMenu().findItem(R.id.menu_hide).setVisible(false);
            popup.getMenu().findItem(R.id.menu_unhide).setVisible(false);
        }

        int percentDownloaded = IssueFiles.getDownloadPercent(context, issue);
        // if nothing downloaded try the custom issue
        if (percentDownloaded == 0 && issue.Custom) {
            // The custom percent is consulted only when the normal percent is 0.
            percentDownloaded = IssueFiles.getCustomDownloadPercent(context, customIssue);
        }
        // can only archive downloaded issues
        popup.getMenu().findItem(R.id.menu_archive).setVisible(percentDownloaded > 0);
        // can only download incompletely dowloaded or not downloaded issues
        popup.getMenu().findItem(R.id.menu_download).setVisible(percentDownloaded < 100);
        // double check for currently downloading isses
        if (service != null) {
            // CustomOnly issues skip the normal queue check. Custom issues are matched in their
            // own queue by Id.
            if ((!issue.CustomOnly && service.getIssueQueue().isQueued(issue))
                    || (issue.Custom && service.getCustomIssueQueue().isQueuedById(issue.Id))) {
                popup.getMenu().findItem(R.id.menu_download).setVisible(false);
            }
        }

        // cant download at all if the service is not available
        if (service == null) {
            popup.getMenu().findItem(R.id.menu_download).setVisible(false);
        }
        popup.show();
    }

    /**
     * Cancels every download in both queues, not just this issue's, before deleting. Without a
     * service the deletion still runs, and with a null issue the task reports failure.
     */
    public static void archiveIssue(final Context context, final Issue issue,
            IssueDownloadService2 service, final IssueActionListener callback) {

        if (service != null && issue != null) {
            // stop any running downloads first
            service.getIssueQueue().cancelDownloads();
            service.getCustomIssueQueue().cancelDownloads();
        }
        ArchiveTask task = new ArchiveTask(context, issue, callback);
        task.execute();
    }

    /**
     * downloads the issue specified - checks if already downloading before it does anyhting
     * 
     * @param issue
     * @param downloadService
     */
    public static void downloadIssue(Issue issue, IssueDownloadService2 downloadService) {
        // With no service this does nothing, and an issue that is already queued is not added
        // twice.
        if (downloadService != null) {

            // check if this issue is also already in the download queue
            // and do nowt if so
            if (downloadService.getIssueQueue().isQueued(issue)) {
                return;
            }
            // if not then add it to the download queue
            downloadService.getIssueQueue().addIssue(issue, false, 0);
        }

    }

    private static void downloadCustomIssue(CustomIssue issue,
            IssueDownloadService2 downloadService) {
        // do nowt if the service is n/a
        if (downloadService == null || downloadService.getCustomIssueQueue() == null)
            return;
        // check if this issue is also already in the download queue
        // and do nowt if so
        if (downloadService.getCustomIssueQueue().isQueued(issue)) {
            return;
        }
        // if not then add it to the download queue
        downloadService.getCustomIssueQueue().addIssue(issue, false);

    }

    /**
     * Returns false when the preference is unset or context is null.
     */
    public static boolean isShowHiddenItems(Context context) {
        if (context != null) {
            SharedPreferences settings = AppPrefs.getPrefs(context);
            // var is true if option selected => item is visible
            return (settings.getBoolean(PREF_SHOW_HIDDEN, false));
        }
        return false;
    }

    /**
     * store hidden preference
     * 
     * @param context
     * @param visible
     *            - if TRUE then the hidden item is set to be visible
     */
    public static void setShowHiddenItems(Context context, boolean visible) {
        if (context != null) {
            SharedPreferences.Editor edit = AppPrefs.getEditor(context);
            edit.putBoolean(PREF_SHOW_HIDDEN, visible);
            // commit writes synchronously on the calling thread.
            edit.commit();

        }

    }

    /**
     * Deletion runs off the UI thread, and the result is handled back on the UI thread.
     */
    private static class ArchiveTask extends AsyncTask<Void, Void, Boolean> {
        final private Context context;
        private Issue issue;
        final private IssueActionListener callback;

        public ArchiveTask(Context context, Issue issue, IssueActionListener callback) {
            this.issue = issue;
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            if (context != null && issue != null) {
                return IssueFiles.deleteIssue(context, issue);
            } else {
                // A missing context or issue counts as a failed archive.
                return false;
            }

        }
        @Override
		protected void onPostExecute(Boolean result) {
            // Failure covers both a deletion that did not succeed and missing input. Either way
            // the user sees a toast, not the callback.
            if (result) {
                callback.onIssueArchived(issue);
            } else {
                Toast.makeText(context, R.string.library_archive_error, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * init must rebuild the list from scratch, because hiding an issue changes which items exist.
     */
    public static interface IssueActionListener {
        /**
         * called after the issue is successfully archived
         * 
         * @param issue
         */
        public void onIssueArchived(Issue issue);

        /*
         * initialise the view
         */
        public void init();

    }
}
