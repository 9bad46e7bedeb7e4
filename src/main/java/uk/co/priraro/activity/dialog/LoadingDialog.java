/*
 * A non-cancelable progress dialog fragment. Its message is the string given at construction, kept
 * in the arguments, or a default progress string when there are no arguments.
 */
package uk.co.priraro.activity.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import uk.co.priraro.R;

public class LoadingDialog extends DialogFragment {

    private static final String MESSAGE = "message";

    public LoadingDialog() {
        setCancelable(false);
    }

    public LoadingDialog(String message) {
        this();
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE, message);
        this.setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Retaining the instance keeps the loading dialog across activity recreation.
        setRetainInstance(true);
        setMessageText(dialog);
        return dialog;
    }

    private void setMessageText(ProgressDialog dialog) {
        String message;
        // Only the no-argument constructor leaves the arguments null, so only it gets the default
        // text.
        if(getArguments() != null) {
            message = getArguments().getString(MESSAGE);
        } else {
            message = getActivity().getString(R.string.dialog_progress);
        }
        dialog.setMessage(message);
    }
}
