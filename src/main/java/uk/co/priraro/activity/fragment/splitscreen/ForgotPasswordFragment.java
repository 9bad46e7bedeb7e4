/*
 * Collects an e-mail address and asks a background service to send a password reset for it. A
 * click on the button validates the trimmed address, shows a loading dialog and starts the
 * service. The outcome returns as a broadcast on ACTION_FORGOT_PASSWORD, received only between
 * onResume and onPause. Success swaps the form for a confirmation naming the address, a bad
 * request shows the inline warning, and any other code shows an error dialog. Two flags,
 * isShowingError and passwordResetRequestWasSuccessful, mirror what is on screen so
 * onSaveInstanceState can store them and onViewStateRestored can rebuild the same screen.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import androidx.fragment.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.fragment.EconomistFragment;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.ServiceCallResultBroadcastReceiver;
import uk.co.priraro.api.ServiceCallResultReceiver;
import uk.co.priraro.api.SubscriberActor;
import uk.co.priraro.util.AccountUtils;
import uk.co.priraro.util.LinkSpanUtil;

public class ForgotPasswordFragment extends EconomistFragment implements View.OnClickListener {

    /**
     * Form area, hidden once the request succeeds.
     */
    private LinearLayout main;
    /**
     * Confirmation area shown in place of main after success.
     */
    private LinearLayout done;
    private EditText emailAddress;
    private View warning;
    /**
     * Kept in step with the warning's visibility by the show and hide helpers, and saved across
     * recreation.
     */
    private boolean isShowingError;
    private TextView contact;
    private DialogManager dialogManager;

    private static final String REQUEST_WAS_SUCCESSFUL = "pass_reminder_done";
    private static final String IS_SHOWING_ERROR = "pass_email_error";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        getViews(rootView);
        rootView.findViewById(R.id.forgot_password_btn).setOnClickListener(this);
        // A tap on the address field clears the warning, through the forgot_password_email case in
        // onClick.
        emailAddress.setOnClickListener(this);
        return rootView;
    }

    private void getViews(View rootView) {
        emailAddress = (EditText) rootView.findViewById(R.id.forgot_password_email);
        warning = rootView.findViewById(R.id.forgot_password_warning);
        main = (LinearLayout) rootView.findViewById(R.id.forgot_password_main);
        done = (LinearLayout) rootView.findViewById(R.id.forgot_password_done);
        contact = (TextView) rootView.findViewById(R.id.forgot_password_contact_text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contact.setText(LinkSpanUtil.configure(context, R.string.forgot_password_contact, R.string.forgot_password_contact_click, this));
        contact.setMovementMethod(LinkMovementMethod.getInstance());
        // Must exist before the button can be clicked or a result can arrive, both of which happen
        // after this point.
        dialogManager = new DialogManager(getActivity(), getFragmentManager(), getActivityFragmentStatus());

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after the views have restored their own state, so the EditText already holds the
        // typed address when the confirmation text is rebuilt from it.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    private void restoreState(Bundle savedInstanceState) {

        // Success is checked first, so if both flags were saved true, only the confirmation is
        // shown.
        if (savedInstanceState.getBoolean(REQUEST_WAS_SUCCESSFUL)) {
            showPasswordResetRequestWasSuccessful();
        } else if (savedInstanceState.getBoolean(IS_SHOWING_ERROR)) {
            showInvalidEmailWarning();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter callResultBroadcast = new IntentFilter(ACTION_FORGOT_PASSWORD);
        // Registered on the activity and removed in onPause; the two calls must stay paired, as
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(forgotPasswordCallResult, callResultBroadcast);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(forgotPasswordCallResult);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_password_email:
                hideInvalidEmailWarning();
                break;
            case R.id.forgot_password_btn:
                forgotPasswordAction();
                break;
            case R.id.forgot_password_contact_text:
                notifyParent("uk.co.priraro.actions.fragments.CONTACT");
                break;
        }
    }

    private void forgotPasswordAction() {
        // An address that AccountUtils.isEmailValid rejects only shows the warning and starts no
        // call.
        if (AccountUtils.isEmailValid(getEmailString())) {
            dialogManager.showLoadingDialog();
            FragmentActivity activity = getActivity();
            // Tagged with ACTION_FORGOT_PASSWORD so the answer reaches forgotPasswordCallResult
            // through the filter registered in onResume.
            ResultReceiver receiver = new ServiceCallResultReceiver(activity, ACTION_FORGOT_PASSWORD);
            Intent resetPasswordCall = Intents.resetPassword(activity, getEmailString(), receiver);
            activity.startService(resetPasswordCall);
        } else {
            showInvalidEmailWarning();
        }
    }

    private String getEmailString() {
        return emailAddress.getText().toString().trim();
    }

    private void showInvalidEmailWarning() {
        warning.setVisibility(View.VISIBLE);
        isShowingError = true;
    }

    private void hideInvalidEmailWarning() {
        warning.setVisibility(View.GONE);
        isShowingError = false;
    }

    private void showPasswordResetRequestWasSuccessful() {
        // hideInvalidEmailWarning also resets isShowingError, so after success the error flag
        // saves as false.
        if (isShowingError) {
            hideInvalidEmailWarning();
        }
        main.setVisibility(View.GONE);
        done.setVisibility(View.VISIBLE);
        TextView doneText = (TextView) done.findViewById(R.id.forgot_password_done_text);
        String emailAddress = getEmailString();
        doneText.setText(context.getString(R.string.forgot_password_sent) + " " + emailAddress);
        // Saved in onSaveInstanceState, this flag makes restoreState show the confirmation again
        // after recreation.
        passwordResetRequestWasSuccessful = true;
    }

    private boolean passwordResetRequestWasSuccessful;

    private final BroadcastReceiver forgotPasswordCallResult = new ServiceCallResultBroadcastReceiver() {

        @Override
        protected void onReceive(Intent intent, int resultCode, Bundle resultData) {
            // Dismissed first so every result code clears the loading dialog.
            dialogManager.dismissLoadingDialog();
            handleResult(resultCode);
        }

        // 1: request accepted, 0: e-mail rejected, anything else: unknown error
        private void handleResult(int resultCode) {
            // Codes are matched against SubscriberActor's constants; any other value falls to the
            // unknown-error dialog.
            if (resultCode == SubscriberActor.RESULT_OK) {
                showPasswordResetRequestWasSuccessful();
            } else if (resultCode == SubscriberActor.BAD_REQUEST) {
                showInvalidEmailWarning();
            } else {
                dialogManager.showUnknownError();
            }
        }

    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getBoolean returns false for a missing key, so restoreState shows neither the
        // confirmation nor the warning when these were not saved.
        outState.putBoolean(REQUEST_WAS_SUCCESSFUL, passwordResetRequestWasSuccessful);
        outState.putBoolean(IS_SHOWING_ERROR, isShowingError);
    }

    private static final String ACTION_FORGOT_PASSWORD = "uk.co.priraro.action.receiver.result.forgot_password";

}
