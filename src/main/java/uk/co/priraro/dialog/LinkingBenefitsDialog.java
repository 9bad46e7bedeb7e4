package uk.co.priraro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;

/**
 * Tells a new subscriber that the subscription is now linked to the account. Callers make it not
 * cancelable; OK leads to the library.
 */
public class LinkingBenefitsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.linking_benefits_title)
                .setMessage(R.string.linking_benefits_message)
                .setPositiveButton(R.string.ok_dialog_btn_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CLEAR_TOP also closes the login or sign-up screens above the library.
                        startActivity(Library.createIntent());
                    }
                })
                .create();
    }
}
