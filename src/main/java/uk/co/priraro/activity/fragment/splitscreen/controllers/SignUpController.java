/*
 * Validates sign-up details read from a SignUpView. When they pass and the network is up, it
 * starts an add-user service call whose result comes back through a broadcast receiver. The view
 * must register the receiver before results can be handled and unregister it afterwards. Each
 * failed check shows its own dialog and the view's warning. A successful result saves the email
 * and password to preferences before telling the view.
 */
package uk.co.priraro.activity.fragment.splitscreen.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Locale;

import uk.co.priraro.R;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.fragment.splitscreen.views.SignUpView;
import uk.co.priraro.api.AddUserActor;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.ServiceCallResultBroadcastReceiver;
import uk.co.priraro.api.ServiceCallResultReceiver;
import uk.co.priraro.util.AccountUtils;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;

public class SignUpController {
	/**
	 * A password must be longer than this: 7 characters fails, 8 passes.
	 */
	private static final int PASSWORD_MINIMUM_LENGTH = 7;
	private static final String ACTION_SIGN_UP_RESULT = "uk.co.priraro.action.receiver.result.SIGN_UP";
	
	private final Context context;
	private final SignUpView signUpView;
	private final DialogManager dialogManager;
	private final BroadcastReceiver signUpResult = new ServiceCallResultBroadcastReceiver() {

		@Override
		protected void onReceive(Intent callResult, int resultCode, Bundle resultData) {
			dialogManager.dismissLoadingDialog();
			handleResult(resultCode);
		}
		
		private void handleResult(int resultCode) {
			// Only these two codes have their own handling, and every other code shows the unknown
			// error dialog.
			if (resultCode == AddUserActor.INVALID_EXISTING_EMAIL) {
				dialogManager.showInvalidExistingEmail();
				signUpView.showInvalidDetailsWarning();
			} else if (resultCode == AddUserActor.USER_SIGNED_UP_SUCCESSFULLY) {
				handleUserSignedUpSuccessfully();
			} else {
				dialogManager.showUnknownError();
			}
		}
		
		private void handleUserSignedUpSuccessfully() {
			saveUserDetails();
			signUpView.onSignUpSuccessfully();
		}

		private void saveUserDetails() {
			// Read from the view when the result arrives, not from the fields captured at
			// validation time.
			PreferenceUtil.saveEmail(context, signUpView.getEmail());
			PreferenceUtil.savePassword(context, signUpView.getPassword());
		}
		
	};
	
	/**
	 * Snapshot taken by readUserDetails at the start of each validation and reused for the service
	 * call.
	 */
	private String firstName;
	private String lastName;
	private String email;
	private String password;
	private String passwordConfirmation;
	
	public SignUpController(Context context, DialogManager dialogManager, SignUpView signUpView) {
		this.context = context;
		this.signUpView = signUpView;
		this.dialogManager = dialogManager;
	}
	
	public void registerSignUpResultReceiver() {
		IntentFilter signUpResultFilter = new IntentFilter(ACTION_SIGN_UP_RESULT);
		context.registerReceiver(signUpResult, signUpResultFilter);
	}
	
	public void unregisterSignUpResultReceiver() {
		context.unregisterReceiver(signUpResult);
	}
	
	public void startSignUpProcess() {
		if (userDetailsAreValid()) {
			signUpView.hideInvalidDetailsWarning();
			performSignUpCall(); 
		} else {
			signUpView.showInvalidDetailsWarning();
		}
	}

	private boolean userDetailsAreValid() {
		// Must run before the empty, length and match checks, which read the snapshot fields.
		// Because && stops at the first failure, only one dialog appears; for example, a missing
		// first name hides any email problem.
		readUserDetails();
		
		return requiredFieldsAreNotEmpty() &&
				emailIsValid() &&
				passwordHasMinimumLength() &&
				passwordsMatch();
	}

	private void performSignUpCall() {
		if (NetUtils.isNetworkConnected(context, dialogManager)) {
			dialogManager.showLoadingDialog(R.string.dialog_progress_registering);
			// The country code comes from the device's default locale, for example "GB", and is
			// empty if the locale has no country.
			context.startService(Intents.addUser(context, firstName, lastName, email, password,
					signUpView.getFeaturesAndOffers(), Locale.getDefault().getCountry(),
					new ServiceCallResultReceiver(context, ACTION_SIGN_UP_RESULT)));
		}
	}

	private void readUserDetails() {
		firstName = signUpView.getFirstName();
		lastName = signUpView.getLastName();
		email = signUpView.getEmail();
		password = signUpView.getPassword();
		passwordConfirmation = signUpView.getPasswordConfirmation();
	}
	
	private boolean requiredFieldsAreNotEmpty() {
		boolean valid = true;
		if (!stringLengthsAreBiggerThanZero(firstName, lastName, email, password, passwordConfirmation)) {
			dialogManager.showInvalidMissingFields();
			valid = false;
		}
		return valid;
	}
	
	private boolean stringLengthsAreBiggerThanZero(String... strings) {
		boolean valid = true;
		// Any one empty string among the five passed fields makes the whole check fail, and the
		// loop stops at the first one.
		for (String string : strings) {
			if (string.length() == 0) {
				valid = false;
				break;
			}
		}
		return valid;
	}
	
	private boolean emailIsValid() {
		String email = signUpView.getEmail();
		boolean valid = true;
		if (!AccountUtils.isEmailValid(email)) {
			dialogManager.showInvalidEmail();
			valid = false;
		}
		return valid;
	}

	private boolean passwordHasMinimumLength() {
		boolean valid = true;
		if (password.length() <= PASSWORD_MINIMUM_LENGTH) {
			dialogManager.showInvalidPassword();
			valid = false;
		}
		return valid;
	}

	private boolean passwordsMatch() {
		boolean valid = true;
		// Exact, case-sensitive comparison of the two strings as returned by the view.
		if (!password.equals(passwordConfirmation)) {
			dialogManager.showPasswordsDoNotMatch();
			valid = false;
		}
		return valid;
		
	}
}
