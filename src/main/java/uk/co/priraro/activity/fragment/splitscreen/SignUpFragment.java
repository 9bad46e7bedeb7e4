/*
 * Shows the sign-up form and hands validation and the sign-up call to SignUpController, acting as
 * its SignUpView by returning trimmed field text and toggling a warning. The controller is built
 * in onActivityCreated. Its result receiver is registered in onResume and unregistered in onPause,
 * so results arrive only while the fragment is resumed. Warning visibility survives re-creation
 * through the saved state. A successful sign-up shows a toast, finishes the host activity and
 * opens Library.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.fragment.EconomistFragment;
import uk.co.priraro.activity.fragment.splitscreen.controllers.SignUpController;
import uk.co.priraro.activity.fragment.splitscreen.views.SignUpView;
import uk.co.priraro.util.LinkSpanUtil;

public class SignUpFragment extends EconomistFragment implements View.OnClickListener, SignUpView {

	private static final String WARNING_VISIBILITY = "warning_visibility";
	
	private SignUpController signUpController;
	private View warning;
	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText password;
	private EditText passwordConfirmation;
	private CheckBox featuresAndOffers;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View layout = inflater.inflate(R.layout.fragment_signup, container, false);
		findViews(layout);
		layout.findViewById(R.id.signup_btn).setOnClickListener(this);
		
		if (savedState != null) {
			restoreLayoutState(savedState);
		}
		
		return layout;
	}

	private void findViews(View layout) {
		firstName = (EditText) layout.findViewById(R.id.signup_first_name);
		lastName = (EditText) layout.findViewById(R.id.signup_second_name);
		email = (EditText) layout.findViewById(R.id.signup_email_address);
		password = (EditText) layout.findViewById(R.id.signup_password);
		passwordConfirmation = (EditText) layout.findViewById(R.id.signup_confirm_password);
		featuresAndOffers = (CheckBox) layout.findViewById(R.id.signup_checkbox);
		warning = layout.findViewById(R.id.signup_warning);
	}

	private void restoreLayoutState(Bundle savedState) {
		// A missing key reads as GONE. Only VISIBLE is applied, so any other saved value keeps the
		// layout's own visibility.
		int warningOldVisibility = savedState.getInt(WARNING_VISIBILITY, View.GONE);
		if (warningOldVisibility == View.VISIBLE) {
			warning.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupPrivacyTerms();
		setupTermsClick();
		// Runs after onCreateView, so getView() in the link setup is non-null. The controller is
		// recreated each time the activity is created.
		DialogManager dialogManager = new DialogManager(context, getFragmentManager(), getActivityFragmentStatus());
		signUpController = new SignUpController(context, dialogManager, this);
	}

	private void setupPrivacyTerms() {
		TextView privacyPolicy = (TextView) getView().findViewById(R.id.signup_privacy);
		// This fragment is handed to LinkSpanUtil as the click listener, and onClick routes by
		// view id, with separate cases for the privacy and terms ids.
		privacyPolicy.setText(LinkSpanUtil.configure(context, R.string.signup_privacy, R.string.signup_privacy_click, this));
		privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setupTermsClick() {
		TextView termsOfUse = (TextView) getView().findViewById(R.id.signup_terms);
		termsOfUse.setText(LinkSpanUtil.configure(context, R.string.signup_terms, R.string.signup_terms_click, this));
		termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must stay paired with the unregister in onPause, because unregistering a receiver that
		// was never registered makes Android throw IllegalArgumentException.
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
			notifyParent("uk.co.priraro.actions.fragments.SIGNUP_PRIVACY");
			break;
		case R.id.signup_terms:
			notifyParent("uk.co.priraro.actions.fragments.SIGNUP_TERMS");
			break;
		case R.id.signup_btn:
			onSignUpButtonClick();
			break;
		}
	}

	private void onSignUpButtonClick() {
		signUpController.startSignUpProcess();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so that a warning shown by the controller's validation is still visible after the
		// fragment is re-created.
		outState.putInt(WARNING_VISIBILITY, warning.getVisibility());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onSignUpSuccessfully() {
		notifyTheUser();
		// The fragment can still start Library after finish(), because the activity is only marked
		// to finish and is not yet destroyed.
		getActivity().finish();
		Intent library = Library.createIntent();
		startActivity(library);
	}

	private void notifyTheUser() {
		Toast.makeText(context, R.string.msg_register_successfully, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showInvalidDetailsWarning() {
		warning.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideInvalidDetailsWarning() {
		warning.setVisibility(View.GONE);
	}
	
	/**
	 * Trimming means a field holding only spaces, such as "  ", reaches the controller as "" and
	 * fails its non-empty check. Passwords are trimmed too before validation and saving.
	 */
	private String getText(TextView field) {
		return field.getText().toString().trim();
	}

	@Override
	public String getFirstName() {
		return getText(firstName);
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
		return featuresAndOffers.isChecked();
	}
}
