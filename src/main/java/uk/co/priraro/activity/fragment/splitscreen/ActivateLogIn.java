/*
 * Activation screen variant that logs the user in first when needed and then starts the base
 * fragment's CRN activation. LoginController performs the login. It reads the credentials through
 * LoginView and reports completion through onLoginFinished, which continues the activation.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.os.Bundle;

import uk.co.priraro.activity.fragment.splitscreen.controllers.LoginController;
import uk.co.priraro.activity.fragment.splitscreen.views.LoginView;
import uk.co.priraro.util.PreferenceUtil;

public class ActivateLogIn extends BaseActivateRegisteredUserFragment implements LoginView {

    private LoginController loginController;

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        loginController = new LoginController(context, dialogManager, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login result receiver is registered in onResume and removed in onPause. Results
        // therefore reach this fragment only while it is resumed.
        loginController.registerLoginResultReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        loginController.unregisterLoginResultReceiver();
    }

    @Override
    protected void onActivationButtonClicked() {
        if (userIsNotLoggedIn()) {
            // A user who is already logged in skips the login request and goes straight to
            // activation.
            loginController.startLoginProcess();
        } else {
            startCRNActivationProcess();
        }
    }

    private boolean userIsNotLoggedIn() {
        return !PreferenceUtil.isLoggedIn(context);
    }

    @Override
    public void onLoginFinished() {
        startCRNActivationProcess();
    }

    @Override
    public String getEmail() {
        return getEmailAsString();
    }

    @Override
    public String getPassword() {
        return getPasswordAsString();
    }
}
