/*
 * A confirmation dialog whose OK button finishes the hosting activity. It reuses
 * ConfirmationDialog's argument-based title and message.
 */
package uk.co.priraro.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmationDialogToFinishActivity extends ConfirmationDialog {

    public ConfirmationDialogToFinishActivity() {
        super();
    }

    public ConfirmationDialogToFinishActivity(Context context, int titleStringId, int messageStringId) {
        super(context, titleStringId, messageStringId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildConfirmationDialog(activityFinisher).create();
    }

    private DialogInterface.OnClickListener activityFinisher = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Finishes whichever activity hosts the fragment at the moment OK is pressed.
            getActivity().finish();
        }
    };
}
