/*
 * Shows a non-cancelable alert dialog fragment with a title, a message and a single OK button. The
 * constructors store the title and message in the fragment arguments, and onCreateDialog reads
 * them back from there, so they survive recreation of the fragment. Subclasses supply their own
 * OK-button listener through buildConfirmationDialog.
 */
package uk.co.priraro.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import uk.co.priraro.R;

public class ConfirmationDialog extends DialogFragment {

    private static final String TITLE = "title_text";
    private static final String MESSAGE = "message";

    public ConfirmationDialog() {
        // Every other constructor chains here, so back presses and outside touches never close the
        // dialog.
        setCancelable(false);
    }

    public ConfirmationDialog(String title, String message) {
        this();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, title);
        arguments.putString(MESSAGE, message);
        setArguments(arguments);
    }

    public ConfirmationDialog(String message) {
        // A dialog built from a message alone gets an empty title string.
        this("", message);
    }

    public ConfirmationDialog(Context context, int messageStringId) {
        this(context.getString(messageStringId));
    }

    public ConfirmationDialog(Context context, int titleStringId, int messageStringId) {
        this(context.getString(titleStringId), context.getString(messageStringId));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a null listener, the OK button only closes the dialog.
        return buildConfirmationDialog(null).create();
    }

    /**
     * Subclasses pass their own listener here to act on OK.
     */
    protected AlertDialog.Builder buildConfirmationDialog(DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setupDialogTextFields(builder);
        builder.setPositiveButton(R.string.ok_dialog_btn_label, positiveButtonListener);
        return builder;
    }

    private void setupDialogTextFields(AlertDialog.Builder builder) {
        String title = getArguments().getString(TITLE);
        builder.setTitle(title);
        String message = getArguments().getString(MESSAGE);
        builder.setMessage(message);

    }
}
