/*
 * Shows alert dialogs, toasts and a single shared progress dialog, with every text taken from
 * AppResources ids. The public methods each pick a title, a message and button labels and pass
 * them to one of a few private builders. Those builders return at once on a null context and
 * swallow any exception raised while building or showing, so a failing dialog simply does not
 * appear. Multi-button dialogs send every button to the same listener, which tells buttons apart
 * by the which argument. showProgress and dismissProgress share the static progressDialog, and
 * each new progress dialog first dismisses the previous one.
 */
package com.dorvavo.magclonerreader.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dorvavo.magclonerreader.AppResources;

public class DialogHelper {

    /**
     * Only one progress dialog is tracked at a time. The static field keeps a reference to the
     * context it was built with until it is dismissed.
     */
    private static ProgressDialog progressDialog;

    public static void showProgress(Context context, String message) {
        // Don't do anything if context is null
        if (context == null) {
            return;
        }
        try {

            // Dismissing first keeps one progress dialog on screen; otherwise the old one would
            // stay shown with no reference left to dismiss it.
            DialogHelper.dismissProgress();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            // The dialog is not cancelable, so back does not close it and only dismissProgress
            // does.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ex) {
            return;
        }
    }

    public static void showDefaultProgress(Context context) {
        // Unlike showProgress, a null context throws here, because getString runs before the null
        // check.
        showProgress(context, context.getString(AppResources.Strings.loading));
    }
    /**
     * Does nothing when no progress dialog is tracked, so callers can invoke it without checking
     * first.
     */
    public static void dismissProgress() {
        try {
            // The reference is cleared after dismissing. Failures while dismissing are logged
            // and ignored.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void showOfflineDialog(Context context) {
        // Simple dialogs have a single OK button that only dismisses them.
        showSimpleDialog(AppResources.Strings.offline_title, AppResources.Strings.offline_message, context);
    }

    public static void showErrorDialog(Context context) {
        showSimpleDialog(AppResources.Strings.error_title, AppResources.Strings.error_message, context);
    }
    public static void showErrorMessageDialog(Context context, String message) {
        // Shows the error_details_message text followed by a new line and the given message, built
        // in showDialogWithInfo.
        showDialogWithInfo(AppResources.Strings.error_title, AppResources.Strings.error_details_message, context, message);
    }
    public static void showWarningDialog(Context context) {
        showSimpleDialog(AppResources.Strings.error_title, AppResources.Strings.warning_message, context);
    }

    public static void showNoticeDialog(Context context) {
        showSimpleDialog(AppResources.Strings.notice_title, AppResources.Strings.notice_message, context);
    }

    public static void showRetryDialog(Context context) {
        showSimpleDialog(AppResources.Strings.error_title, AppResources.Strings.retry_message, context);
    }

    public static void showSaveDialog(Context context) {
        showSimpleDialog(AppResources.Strings.attention_title, AppResources.Strings.save_message, context);
    }


    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Both buttons reach onClickListener, which receives which as BUTTON_POSITIVE for ok and
        // BUTTON_NEGATIVE for cancel; cancelling by back or an outside tap calls neither.
        showTwoButtonDialog(context, AppResources.Strings.confirm_title, AppResources.Strings.confirm_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, onClickListener, AppResources.Drawables.dialog_icon);
    }
    public static void showDeleteConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        showTwoButtonDialog(context, AppResources.Strings.delete_title, AppResources.Strings.delete_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, onClickListener, AppResources.Drawables.dialog_icon);
    }
    public static void showDeleteWithCancelDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Three buttons share the listener: ok is positive, cancel is negative and delete_other is
        // neutral.
        showThreeButtonDialog(context, AppResources.Strings.delete_title, AppResources.Strings.delete_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, AppResources.Strings.delete_other,
                onClickListener, AppResources.Drawables.dialog_icon);
    }

    public static void showRemoveDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Same layout as showDeleteWithCancelDialog, but with remove as the neutral button.
        showThreeButtonDialog(context, AppResources.Strings.delete_title, AppResources.Strings.delete_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, AppResources.Strings.remove,
                onClickListener, AppResources.Drawables.dialog_icon);
    }


    public static void showSubscribeDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Purchase is positive, cancel is negative and later is neutral.
        showThreeButtonDialog(context, AppResources.Strings.subscribe_title, AppResources.Strings.subscribe_message,
                AppResources.Strings.purchase, AppResources.Strings.cancel, AppResources.Strings.later,
                onClickListener, AppResources.Drawables.dialog_icon);
    }

    /**
     * Positive subscribes, negative buys the issue alone.
     */
    public static void showSubscribeOrBuy(Context context, DialogInterface.OnClickListener onClickListener) {
        // The positive label reuses the subscribe_title string, and purchase takes the negative
        // slot.
        showTwoButtonDialog(context, AppResources.Strings.subscribe_title, AppResources.Strings.subscribe_message,
                AppResources.Strings.subscribe_title, AppResources.Strings.purchase, onClickListener, AppResources.Drawables.dialog_icon);
    }

    /**
     * Positive uses an issue from the subscription, neutral buys the issue, negative cancels.
     */
    public static void showUseSubscriptionOrBuy(Context context, DialogInterface.OnClickListener onClickListener) {
        showThreeButtonDialog(context, AppResources.Strings.purchase_title, AppResources.Strings.purchase_message,
                AppResources.Strings.use_subscription, AppResources.Strings.cancel, AppResources.Strings.purchase,
                onClickListener, AppResources.Drawables.dialog_icon);
    }

    public static void showPurchaseDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Purchase is positive and later is negative, so the listener sees BUTTON_NEGATIVE when
        // the user postpones.
        showTwoButtonDialog(context, AppResources.Strings.purchase_title, AppResources.Strings.purchase_message,
                AppResources.Strings.purchase, AppResources.Strings.later, onClickListener, AppResources.Drawables.dialog_icon);
    }

    public static void showRestoreDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        showTwoButtonDialog(context, AppResources.Strings.restore_title, AppResources.Strings.restore_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, onClickListener, AppResources.Drawables.dialog_icon);
    }

    public static void showSignInDialog(final Context context, DialogInterface.OnClickListener onClickListener) {
        // sign_in is the positive button and sign_in_skip the negative one.
        showTwoButtonDialog(context, AppResources.Strings.sign_in_title, AppResources.Strings.sign_in_message,
                AppResources.Strings.sign_in, AppResources.Strings.sign_in_skip, onClickListener,
                AppResources.Drawables.sign_in_icon);
    }

    public static void showAlertDialog(Context context) {
        showSimpleDialog(AppResources.Strings.error_title, AppResources.Strings.alert_message, context);
    }

    public static void showNetworkDialog(Context context) {
        showSimpleDialog(AppResources.Strings.network_title, AppResources.Strings.network_message, context);
    }

    public static void showLoginDialog(Context context) {
        showSimpleDialog(AppResources.Strings.attention_title, AppResources.Strings.login_message, context);
    }

    public static void showSessionDialog(Context context) {
        showSimpleDialog(AppResources.Strings.attention_title, AppResources.Strings.login_message, context);
    }

    public static void showUpgradeDialog(Context context) {
        showSimpleDialog(AppResources.Strings.attention_title, AppResources.Strings.upgrade_message, context);
    }

    public static void showShortToast(Context context) {
        // The toast helpers pass the resource id straight to Toast.makeText without a null check
        // on the context, unlike the dialog builders.
        Toast.makeText(context, AppResources.Strings.upgrade_message, Toast.LENGTH_SHORT).show();
    }

    public static void showSavedToast(Context context) {
        Toast.makeText(context, AppResources.Strings.saved_toast, Toast.LENGTH_SHORT).show();
    }

    public static void showFailedToast(Context context) {
        Toast.makeText(context, AppResources.Strings.failed_toast, Toast.LENGTH_SHORT).show();
    }

    public static void showDownloadToast(Context context) {
        Toast.makeText(context, AppResources.Strings.download_toast, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context) {
        // Uses LENGTH_LONG, unlike the other toasts here.
        Toast.makeText(context, AppResources.Strings.long_toast, Toast.LENGTH_LONG).show();
    }

    public static void showReadDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        showTwoButtonDialog(context, AppResources.Strings.read_title, AppResources.Strings.read_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, onClickListener, AppResources.Drawables.dialog_icon);
    }

    public static void showBuyDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        showTwoButtonDialog(context, AppResources.Strings.buy_title, AppResources.Strings.buy_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, onClickListener, AppResources.Drawables.dialog_icon);
    }

    public static void showDownloadDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        showTwoButtonDialog(context, AppResources.Strings.download_title, AppResources.Strings.download_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, onClickListener, AppResources.Drawables.dialog_icon);
    }
    public static void showStoreDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Reuses download_title with the store_message text.
        showTwoButtonDialog(context, AppResources.Strings.download_title, AppResources.Strings.store_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, onClickListener, AppResources.Drawables.dialog_icon);
    }

    public static void showEmptyDialog(Context context, DialogInterface.OnClickListener onClickListener) {
    }

    public static void showDeviceDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        showTwoButtonDialog(context, AppResources.Strings.device_title, AppResources.Strings.device_message,
                AppResources.Strings.ok, AppResources.Strings.cancel, onClickListener, AppResources.Drawables.dialog_icon);
    }


    /**
     * Helper function to simplify dialog creation to plain dialog with one 'accept' button
     */
    private static void showSimpleDialog(int titleId, int messageId, Context context) {
        // Don't do anything if context is null
        if (context == null) {
            return;
        }
        try {
            // The OK button only dismisses, and setCancelable(true) lets back or an outside tap
            // close the dialog too.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage(messageId)
                    .setTitle(titleId)
                    .setPositiveButton(AppResources.Strings.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Works like showSimpleDialog but takes strings already resolved, as showDefaultErrorDialog
     * needs.
     */
    private static void showSimpleTextDialog(String title, String message, Context context) {
        // Don't do anything if context is null
        if (context == null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(AppResources.Strings.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Show dialog with additional input string
     */
    private static void showDialogWithInfo(int titleId, int messageId, Context context, String additionnalInfo) {
        // Don't do anything if context is null
        if (context == null) {
            return;
        }
        try {
            // The resource message comes first and the extra text follows on its own line; a null
            // extra appends the text "null".
            String message = context.getString(messageId) + "\n" + additionnalInfo;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage(message)
                    .setTitle(titleId)
                    .setPositiveButton(AppResources.Strings.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * One button, cancelable as requested
     */
    private static void showCancelableDialog(Context context, int titleId, int messageId,
                                             int button1Title, DialogInterface.OnClickListener button1Click,
                                             boolean cancelable) {
        // Don't do anything if context is null
        if (context == null) {
            return;
        }
        try {
            // With cancelable false, back and outside taps do nothing, so the single button is the
            // only way out and it reaches button1Click.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage(messageId)
                    .setTitle(titleId)
                    .setPositiveButton(button1Title, button1Click)
                    .setCancelable(cancelable);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Two button (Yes/Cancel)
     */
    private static void showTwoButtonDialog(Context context, int titleId, int messageId,
                                            int button1Title, int button2Title,
                                            DialogInterface.OnClickListener buttonClick,
                                            int icon) {
        // Don't do anything if context is null
        if (context == null) {
            return;
        }
        try {
            // The same listener serves both buttons and receives BUTTON_POSITIVE or
            // BUTTON_NEGATIVE as which.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage(messageId)
                    .setTitle(titleId)
                    .setPositiveButton(button1Title, buttonClick)
                    .setNegativeButton(button2Title, buttonClick)
                    .setCancelable(true);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            return;
        }
    }

    private static void showThreeButtonDialog(Context context, int titleId, int messageId,
                                              int button1Title, int button2Title, int button3Title,
                                              DialogInterface.OnClickListener buttonClick,
                                              int icon) {
        // Don't do anything if context is null
        if (context == null) {
            return;
        }
        try {
            // Positive, negative and neutral all go to buttonClick, which must switch on which to
            // tell them apart.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder
                    .setMessage(messageId)
                    .setTitle(titleId)
                    .setPositiveButton(button1Title, buttonClick)
                    .setNegativeButton(button2Title, buttonClick)
                    .setNeutralButton(button3Title, buttonClick)
                    .setCancelable(true);

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            return;
        }
    }


    public static void showInfoDialog(Context context) {
        showSimpleDialog(AppResources.Strings.info_title, AppResources.Strings.info_message, context);
    }

    public static void showHelpDialog(Context context) {
        // Help reuses the custom content title and message.
        showSimpleDialog(AppResources.Strings.custom_content_title, AppResources.Strings.custom_content_message, context);
    }

    public static void showCustomBuildDialog(Context context) {
        showSimpleDialog(AppResources.Strings.custom_build_title, AppResources.Strings.custom_build_message, context);
    }

    public static void showMessageToast(Context context) {
        // Shows message_toast briefly, and a null context is passed straight to Toast.makeText.
        Toast.makeText(context, AppResources.Strings.message_toast, Toast.LENGTH_SHORT).show();
    }

    public static void showDefaultErrorDialog(Context context) {
        // Both strings are resolved before the null check in showSimpleTextDialog, so a null
        // context throws here.
        showSimpleTextDialog(context.getString(AppResources.Strings.default_error_title),
                context.getString(AppResources.Strings.default_error_message), context);
    }

    public static void showExitDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Not cancelable, so the user must press OK, which calls onClickListener.
        showCancelableDialog(context, AppResources.Strings.exit_title, AppResources.Strings.exit_message,
                AppResources.Strings.ok, onClickListener, false);
    }


}
