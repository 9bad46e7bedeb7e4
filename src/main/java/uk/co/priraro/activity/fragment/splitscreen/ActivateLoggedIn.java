/*
 * Activation screen variant for a user who is already logged in. The email and password typed in
 * must both equal the ones stored in preferences before CRN activation starts; otherwise a warning
 * is shown.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.view.View;

import uk.co.priraro.activity.dialog.ConfirmationDialogWithFragmentCallback;
import uk.co.priraro.util.PreferenceUtil;

public class ActivateLoggedIn extends BaseActivateRegisteredUserFragment implements View.OnClickListener,
        ConfirmationDialogWithFragmentCallback.ConfirmationDialogFragmentCallback {

    @Override
    protected void onActivationButtonClicked() {
        if (userDetailsAreValid()) {
            startCRNActivationProcess();
        } else {
            showInvalidDetailsWarning();
        }
    }

    private boolean userDetailsAreValid() {
        return isEmailValid() && isPasswordValid();
    }

    private boolean isEmailValid() {
        String givenEmail = getEmailAsString();
        String loggedInEmail = PreferenceUtil.getEmail(context);
        // String.equals compares exactly and is case-sensitive, so any difference from the stored
        // value fails the check.
        return loggedInEmail.equals(givenEmail);
    }

    private boolean isPasswordValid() {
        String givenPassword = getPasswordAsString();
        String loggedInPassword = PreferenceUtil.getPassword(context);
        return loggedInPassword.equals(givenPassword);
    }
}
