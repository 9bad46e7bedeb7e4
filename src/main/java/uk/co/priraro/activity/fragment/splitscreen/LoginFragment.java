/*
 * Sign-in screen that keeps its views thin and hands the login work to a LoginController. The
 * fragment builds the controller in onAttach with a dialog manager and itself as the LoginView. It
 * ties the controller's result receiver to onResume and onPause, and starts the process when the
 * login button is tapped. Through the LoginView methods the controller can read the trimmed e-mail
 * and password and toggle the warning. On success, the controller can have the fragment open
 * Library and finish the activity.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.fragment.EconomistFragment;
import uk.co.priraro.activity.fragment.splitscreen.controllers.LoginController;
import uk.co.priraro.activity.fragment.splitscreen.views.LoginView;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.LinkSpanUtil;

public class LoginFragment extends EconomistFragment implements View.OnClickListener, LoginView {

    private EditText loginEmail;
    private EditText loginPassword;
    private View warning;
    private TextView forgotPassword;
    private LoginController loginController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DialogManager dialogManager = new DialogManager(getActivity(), getFragmentManager(), getActivityFragmentStatus());
        // Created in onAttach so it exists before onResume registers its receiver.
        loginController = new LoginController(context, dialogManager, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        rootView.findViewById(R.id.login_btn).setOnClickListener(this);
        findViews(rootView);
        return rootView;
    }

    private void findViews(View view) {
        forgotPassword = (TextView) view.findViewById(R.id.forgot_password);
        loginEmail = (EditText) view.findViewById(R.id.login_signin_email);
        loginPassword = (EditText) view.findViewById(R.id.login_signin_password);
        warning = view.findViewById(R.id.login_warning);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The forgot-password text is a link routed to this fragment's onClick; LinkMovementMethod
        // makes it respond to taps.
        forgotPassword.setText(LinkSpanUtil.configure(context, R.string.forgot_your_password, this));
        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with unregisterLoginResultReceiver in onPause.
        loginController.registerLoginResultReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        loginController.unregisterLoginResultReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // The tap is tracked before the controller starts, so it is logged whatever the
                // login outcome.
                Analytics.track().eventLoginBtn(context);
                loginController.startLoginProcess();
                break;
            case R.id.forgot_password:
                notifyParent("uk.co.priraro.actions.fragments.WELCOME_FORGOT_PASS");
                break;
        }
    }

    @Override
    public String getEmail() {
        return loginEmail.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // Trimmed, so surrounding spaces in the password are dropped before the controller sees
        // it.
        return loginPassword.getText().toString().trim();
    }

    @Override
    public void showInvalidDetailsWarning() {
        warning.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideInvalidDetailsWarning() {
        warning.setVisibility(View.GONE);
    }

    @Override
    public void onLoginFinished() {
        // Finishing the activity removes it from the back stack, so going back does not return to
        // the login screen.
        startActivity(Library.createIntent());
        getActivity().finish();

    }

}
