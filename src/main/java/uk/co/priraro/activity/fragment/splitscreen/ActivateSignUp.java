/*
 * Activation screen variant that signs a new user up before CRN activation. It reveals the sign-up
 * section of the base layout and keeps references to its input fields. It exposes their trimmed
 * values to SignUpController through SignUpView. If preferences already show a logged-in user,
 * sign-up is skipped; otherwise activation waits for onSignUpSuccessfully. Clicks on the terms and
 * privacy texts are forwarded to the parent as action strings.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.fragment.splitscreen.controllers.SignUpController;
import uk.co.priraro.activity.fragment.splitscreen.views.SignUpView;
import uk.co.priraro.util.LinkSpanUtil;
import uk.co.priraro.util.PreferenceUtil;

public class ActivateSignUp extends BaseActivateFragment implements SignUpView {

    private SignUpController signUpController;

    private TextView firstName;
    private TextView lastName;
    private TextView email;
    private TextView password;
    private TextView passwordConfirmation;
    private CheckBox featuresAndOffers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        // The sign-up section is part of the inflated base layout and is made visible here.
        layout.findViewById(R.id.activate_section_sign_up).setVisibility(View.VISIBLE);
        findViews(layout);
        return layout;
    }

    private void findViews(View layout) {
        firstName = (TextView) layout.findViewById(R.id.signup_first_name);
        lastName = (TextView) layout.findViewById(R.id.signup_second_name);
        email = (TextView) layout.findViewById(R.id.signup_email_address);
        password = (TextView) layout.findViewById(R.id.signup_password);
        passwordConfirmation = (TextView) layout.findViewById(R.id.signup_confirm_password);
        featuresAndOffers = (CheckBox) layout.findViewById(R.id.signup_checkbox);
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // The link setup calls getView(), which returns the layout here because onCreateView has
        // already returned it.
        setupPrivacyLink();
        setupTermsLink();
        // Builds its own DialogManager from the fragment manager and the activity status, and
        // passes it to the controller.
        DialogManager dialogManager = new DialogManager(context, getFragmentManager(), getActivityFragmentStatus());
        signUpController = new SignUpController(context, dialogManager, this);
    }

    private void setupTermsLink() {
        TextView terms = (TextView) getView().findViewById(R.id.signup_terms);
        terms.setText(LinkSpanUtil.configure(context, R.string.activate_terms, R.string.signup_terms_click, this));
        terms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupPrivacyLink() {
        TextView privacy = (TextView) getView().findViewById(R.id.signup_privacy);
        privacy.setText(LinkSpanUtil.configure(context, R.string.signup_privacy, R.string.signup_privacy_click, this));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sign-up result receiver is registered in onResume and removed in onPause, so results
        // arrive only while this fragment is resumed.
        signUpController.registerSignUpResultReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        signUpController.unregisterSignUpResultReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signup_privacy:
                // The terms and privacy texts are matched by view id and forwarded to the parent
                // as action strings.
                notifyParent("uk.co.priraro.actions.fragments.SIGNUP_PRIVACY");
                break;
            case R.id.signup_terms:
                notifyParent("uk.co.priraro.actions.fragments.SIGNUP_TERMS");
                break;
            default:
                // Any other id falls through to the base class handler.
                super.onClick(v);
        }
    }

    @Override
    protected void onActivationButtonClicked() {
        // A logged-in user counts as already signed up, so activation starts without a new sign-up
        // request.
        if (userIsAlreadySignedUp()) {
            startCRNActivationProcess();
        } else {
            signUpController.startSignUpProcess();
        }
    }

    private boolean userIsAlreadySignedUp() {
        return PreferenceUtil.isLoggedIn(getActivity());
    }

    @Override
    public void onSignUpSuccessfully() {
        startCRNActivationProcess();
    }

    @Override
    public String getFirstName() {
        return getText(firstName);
    }

    private String getText(TextView field) {
        // Leading and trailing whitespace is dropped, so the field text "  Ann " is reported as
        // "Ann".
        return field.getText().toString().trim();
    }

    @Override
    public String getLastName() {
        return getText(lastName);
    }

    @Override
    public String getEmail() {
        return getText(email);
    }

    @Override
    public String getPassword() {
        return getText(password);
    }

    @Override
    public String getPasswordConfirmation() {
        return getText(passwordConfirmation);
    }

    @Override
    public boolean getFeaturesAndOffers() {
        // Reports whether the opt-in checkbox is ticked.
        return featuresAndOffers.isChecked();
    }
}
