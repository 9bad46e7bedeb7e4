/*
 * A confirmation dialog that, on OK, looks up a fragment by an id stored in its arguments and
 * calls that fragment's onConfirmationButtonClick. The id is kept in place of a reference, so the
 * target is resolved through the fragment manager at click time.
 */
package uk.co.priraro.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

public class ConfirmationDialogWithFragmentCallback extends ConfirmationDialog {

    private static final String CALLBACK_FRAGMENT_ID = "callback_frag_id";

    public ConfirmationDialogWithFragmentCallback() {
        super();
    }

    public ConfirmationDialogWithFragmentCallback(Context context, int titleStringId, int messageStringId, int confirmationCallbackFragmentId) {
        super(context, titleStringId, messageStringId);
        // Adds the fragment id to the bundle that the parent constructor already filled with the
        // title and message.
        Bundle arguments = getArguments();
        arguments.putInt(CALLBACK_FRAGMENT_ID, confirmationCallbackFragmentId);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildConfirmationDialog(userConfirms).create();
    }

    private final DialogInterface.OnClickListener userConfirms = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            propagateClickToCallback();
        }

        private void propagateClickToCallback() {
            int callbackFragmentId = getArguments().getInt(CALLBACK_FRAGMENT_ID);
            // The target fragment must implement ConfirmationDialogFragmentCallback for the cast
            // below.
            Fragment fragment = getFragmentManager().findFragmentById(callbackFragmentId);
            ConfirmationDialogFragmentCallback callback = ((ConfirmationDialogFragmentCallback) fragment);
            callback.onConfirmationButtonClick();
        }
    };

    public interface ConfirmationDialogFragmentCallback {
        public void onConfirmationButtonClick();
    }
}
