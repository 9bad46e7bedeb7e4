/*
 * Shows dialog fragments one at a time under a fixed tag, building confirmation, callback and
 * loading dialogs from string resources. Each public show method creates a dialog and hands it to
 * the private showDialog. That method first asks ActivityFragmentStatus whether a fragment may be
 * added, then dismisses any dialog already under the tag, then shows the new one.
 * dismissLoadingDialog removes whatever dialog holds the tag, loading or not.
 */
package uk.co.priraro.activity.dialog;

import android.content.Context;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import uk.co.priraro.R;

public class DialogManager {

    /**
     * One shared tag lets removeCurrentlyShownDialog find the current dialog, so each new dialog
     * replaces the previous one.
     */
    private static final String DIALOG = "dialog";
    private final Context context;
    private final FragmentManager manager;
    private final ActivityFragmentStatus activityFragmentStatus;

    public DialogManager(Context context, FragmentManager fragmentManager, ActivityFragmentStatus activityFragmentStatus) {
        // The application context is kept, so the manager holds no activity reference. It is used
        // here to resolve strings and to build the dialogs.
        this.context = context.getApplicationContext();
        this.manager = fragmentManager;
        this.activityFragmentStatus = activityFragmentStatus;
    }

    public void showLoadingDialog() {
        showDialog(new LoadingDialog());
    }

    public void showLoadingDialog(int textRess) {
        String text = context.getString(textRess);
        showDialog(new LoadingDialog(text));
    }

    public void dismissLoadingDialog() {
        // This dismisses whatever dialog holds the shared tag, which is not the loading dialog if
        // another dialog has been shown since.
        removeCurrentlyShownDialog();
    }

    public void showInvalidEmail() {
        DialogFragment dialog = new ConfirmationDialog(context, R.string.invalid_email_dialog_title, R.string.invalid_email_dialog_message);
        showDialog(dialog);
    }

    public void showInvalidCredentialsDialog() {
        DialogFragment dialog = new ConfirmationDialog(context, R.string.invalid_credentials_dialog_title,
                R.string.invalid_credentials_dialog_message);
        showDialog(dialog);
    }

    public void showInvalidPassword() {
        DialogFragment dialog = new ConfirmationDialog(context, R.string.invalid_password_dialog_title, R.string.invalid_password_dialog_message);
        showDialog(dialog);
    }

    public void showPasswordsDoNotMatch() {
        DialogFragment dialog = new ConfirmationDialog(context, R.string.invalid_password_match_dialog_title, R.string.invalid_password_match_dialog_message);
        showDialog(dialog);
    }

    public void showInvalidMissingFields() {
        DialogFragment dialog = new ConfirmationDialog(context, R.string.invalid_missing_fields_dialog_title, R.string.invalid_missing_fields_dialog_message);
        showDialog(dialog);
    }

    public void showInvalidExistingEmail() {
        DialogFragment dialog = new ConfirmationDialog(context, R.string.invalid_existing_email_dialog_title, R.string.invalid_existing_email_dialog_message);
        showDialog(dialog);
    }

    public void showUnknownError() {
        DialogFragment dialog = new ConfirmationDialog(context, R.string.unknown_error_dialog_title, R.string.unknown_error_dialog_message);
        showDialog(dialog);
    }

    public void showServerErrorDialog() {
        // The dialog has a message only, so its title is an empty string.
        DialogFragment serverProblemDialog = new ConfirmationDialog(context, R.string.login_server_error);
        showDialog(serverProblemDialog);
    }

    public void showCRNActivationSuccessful(int fragmentIdToSignalDialogEnded) {
        // The id goes into the dialog's arguments. Pressing OK calls back the fragment with that
        // id, found in the fragment manager the dialog is shown in.
        DialogFragment confirmationDialog = new ConfirmationDialogWithFragmentCallback(context, R.string.activate_successful_dialog_title,
                                                                                       R.string.activate_successful_dialog_message,
                                                                                       fragmentIdToSignalDialogEnded);
        showDialog(confirmationDialog);
    }

    public void showSubscriberContentWarning() {
        DialogFragment warningDialog = new ConfirmationDialog(context, R.string.dialog_subscriber_content_warning_title, R.string.dialog_subscriber_content_warning_message);
        showDialog(warningDialog);
    }

    public void showNoInternetDialog() {
        // Pairs the platform's generic alert title with the app's no-internet message.
        DialogFragment warningDialog = new ConfirmationDialog(context, android.R.string.dialog_alert_title, R.string.dialog_no_internet);
        showDialog(warningDialog);
    }

    public void showNoInternetDialogToFinishActivity() {
        // Same text as showNoInternetDialog, but OK also finishes the activity.
        DialogFragment warningDialog = new ConfirmationDialogToFinishActivity(context, android.R.string.dialog_alert_title, R.string.dialog_no_internet);
        showDialog(warningDialog);
    }


    /**
     * General entry point for any pair of title and message resources.
     */
    public void showDialog(int titleId, int messageId) {
        ConfirmationDialog dialogFragment = new ConfirmationDialog(context, titleId, messageId);
        showDialog(dialogFragment);
    }

    public void showDialog(String message) {
        ConfirmationDialog dialogFragment = new ConfirmationDialog(message);
        showDialog(dialogFragment);
    }

    private void showDialog(DialogFragment dialog) {
        // When the status says no fragment may be added, the request is dropped rather than
        // queued, and the current dialog stays.
        if (activityFragmentStatus.isAbleToAddFragment()) {
            // Removing the old dialog first makes the new one replace it instead of stacking on
            // top.
            removeCurrentlyShownDialog();
            dialog.show(manager, DIALOG);
        }
    }

    private void removeCurrentlyShownDialog() {
        // Null when nothing is shown under the tag, and then nothing is dismissed.
        DialogFragment shownDialog = (DialogFragment) manager.findFragmentByTag(DIALOG);
        if (shownDialog != null)
            shownDialog.dismiss();
    }

    /**
     * Checked before each show, and a false answer suppresses that dialog.
     */
    public interface ActivityFragmentStatus {
        boolean isAbleToAddFragment();
    }
}
