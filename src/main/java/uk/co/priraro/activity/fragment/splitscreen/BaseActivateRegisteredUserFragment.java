/*
 * Activation screen variant for users who also sign in. It reuses the parent layout and CRN flow,
 * reveals the sign-in section, adds a forgot-password link and exposes trimmed e-mail and password
 * values to subclasses. Clicks not meant for the forgot-password link fall through to the parent's
 * handler.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.activity.dialog.ConfirmationDialogWithFragmentCallback;
import uk.co.priraro.util.LinkSpanUtil;

public abstract class BaseActivateRegisteredUserFragment extends BaseActivateFragment implements
		View.OnClickListener, ConfirmationDialogWithFragmentCallback.ConfirmationDialogFragmentCallback {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Makes the sign-in section of the shared activate layout visible.
		rootView.findViewById(R.id.activate_section_sign_in).setVisibility(View.VISIBLE);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Parent setup runs first, so the CRN link and the restored warning are in place before
		// the forgot-password link is set.
		super.onActivityCreated(savedInstanceState);
		setupForgotPasswordLink();
	}

	private void setupForgotPasswordLink() {
		final TextView forgotPassword = (TextView) getView().findViewById(R.id.forgot_password);
		forgotPassword.setText(LinkSpanUtil.configure(context, R.string.forgot_your_password, this));
		forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.forgot_password:
				notifyParent("uk.co.priraro.actions.fragments.WELCOME_FORGOT_PASS");
				break;

			default:
				// Ids the parent handles (CRN help and the activate button) are dealt with there;
				// the parent ignores any other id.
				super.onClick(v);
		}

	}

	protected String getEmailAsString() {
		EditText emailField = (EditText) getView().findViewById(R.id.login_signin_email);
		return emailField.getText().toString().trim();
	}

	protected String getPasswordAsString() {
		EditText passwordField = (EditText) getView().findViewById(R.id.login_signin_password);
		// Trimmed like the e-mail, so leading or trailing spaces in a password are dropped.
		return passwordField.getText().toString().trim();
	}

}
