/*
 * Static builders for alert dialogs about billing results, a missing connection and audio
 * downloads on mobile data. getPurchaseDialog maps a DialogCodes value to one of these builders.
 * Each returned Dialog is created but not yet shown, so the caller must call show on it. The
 * noInternet overloads all end in the four-argument version, which chooses between running a
 * NoInternetCallback and simply dismissing.
 */
package uk.co.priraro.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import uk.co.priraro.R;

public class DialogFactory {

    /**
     * Returns null for any code without a case, such as DOWNLOAD_ON_WIFI or DIALOG_PROGRESS, so
     * callers must handle a null dialog.
     */
    public static Dialog getPurchaseDialog(int dialog_id, Context mContext) {
        Dialog dialog = null;
        switch (dialog_id) {
            case DialogCodes.BILLING_NOT_SUPPORTED_ID:
                dialog = billingNotSupported(mContext);
                break;
            case DialogCodes.BILLING_PURCHASE_CANCELED:
                dialog = billingPurchaseCanceled(mContext);
                break;
            case DialogCodes.BILLING_PURCHASE_FAILED:
                dialog = billingPurchaseFailed(mContext);
                break;
            case DialogCodes.NO_INTERNET:
                // This code shows the issue-download message, not the generic no-internet text.
                dialog = noInternet(mContext, R.string.dialog_no_internet_message_dll_issue);
                break;
        }
        return dialog;
    }

    public static Dialog billingNotSupported(Context context) {
        return defaultPurchaseDialog(context, R.string.billing_not_supported_title, R.string.billing_not_supported_message);
    }

    public static Dialog billingPurchaseCanceled(Context context) {
        return defaultPurchaseDialog(context, R.string.billing_purchase_canceled_title, R.string.billing_purchase_canceled_message);
    }

    public static Dialog billingPurchaseFailed(Context context) {
        return defaultPurchaseDialog(context, R.string.billing_purchase_failed_title, R.string.billing_purchase_failed_message);
    }

    /**
     * Shared form of the three billing dialogs: not cancelable, with one neutral OK button whose
     * action cancels the dialog.
     */
    private static Dialog defaultPurchaseDialog(Context context, int titleId, int messageId) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(false)
                .setNeutralButton(R.string.ok_dialog_btn_label, new RemoveDialogAction())
                .create();
    }

    public static Dialog noInternet(Context context) {
        // Uses the generic no-internet message with no callback and no cancelling.
        return noInternet(context, (NoInternetCallback) null);
    }

    public static Dialog noInternet(Context context, int msgId) {
        // Uses a custom message with no callback, and the dialog is not cancelable.
        return noInternet(context, (NoInternetCallback) null, msgId, false);
    }

    public static Dialog noInternet(Context context, NoInternetCallback callback) {
        return noInternet(context, callback,
                          R.string.dialog_no_internet, false);
    }

    public static Dialog noInternet(Context context, NoInternetCallback callback,
                                    int msgId, boolean cancelable) {
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(msgId)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a callback, OK hands control to it and does not dismiss the dialog
                        // here. Without one, OK just dismisses it.
                        if (callback != null) {
                            callback.onNoInternet();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }

    /**
     * Shown when issue content cannot be fetched for lack of a connection.
     */
    public static Dialog createDigitalContentErrorDialog(Activity activity) {
        // Builds the same dialog that getPurchaseDialog builds for NO_INTERNET.
        return noInternet(activity, R.string.dialog_no_internet_message_dll_issue);
    }

    /**
     * The dialog is not cancelable, so the user must press OK, which only dismisses it.
     */
    public static Dialog audioDownloadOn3G(Context mContext) {
        return new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_audio_3g_title)
                .setMessage(R.string.dialog_audio_3g_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private static class RemoveDialogAction implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            // This calls cancel rather than dismiss, so any cancel listener set on the dialog also
            // runs before it closes.
            dialog.cancel();
        }
    }

    public interface NoInternetCallback {
        void onNoInternet();
    }

    /**
     * Integer ids passed to getPurchaseDialog. Four of them have a case there: the three billing
     * codes and NO_INTERNET.
     */
    public interface DialogCodes {
        int NOT_ENOUGH_SPACE = 10000;
        int DOWNLOAD_ON_WIFI = 465132;
        int BILLING_NOT_SUPPORTED_ID = 10101;
        int BILLING_PURCHASE_CANCELED = 10102;
        int BILLING_PURCHASE_FAILED = 10103;
        int NO_INTERNET = 10104;
        int DIALOG_PROGRESS = 10105;
    }
}
