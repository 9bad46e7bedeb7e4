/*
 * Lets a user request a password reset email. Tapping the button hides the keyboard and checks the
 * trimmed address with AccountUtils; an invalid one shows a snackbar. A valid one pings the
 * server, and on success shows a loading dialog and starts the reset service through
 * Intents.resetPassword. The service reports back to resetResultReceiver, which dismisses the
 * dialog and shows success, an email error or an unknown-error dialog; success shows a toast and
 * closes the screen.
 */
package uk.co.priraro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.SubscriberActor;
import uk.co.priraro.util.ActivityHelper;
import uk.co.priraro.util.AccountUtils;
import uk.co.priraro.util.SnackbarUtil;
import uk.co.priraro.util.network.NetworkUtil;
import uk.co.priraro.util.network.PingUtil;

public class ForgotPassword
        extends BaseFragmentActivity {

    private EditText emailField;
    private DialogManager dialogManager;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_forgot_password);

        // Despite its name, handleLoginLogout only runs ActivityHelper.initActivity.
        handleLoginLogout();

        // contentView is inherited and is what showEmailError attaches its snackbar to, so it must
        // be set before any error is shown.
        contentView = findViewById(R.id.view_parent);
        emailField = (EditText) findViewById(R.id.forgot_password_email);
        findViewById(R.id.forgot_password_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestPasswordReset();
            }
        });

        // The ping callback and resetResultReceiver both use this manager, so it must exist before
        // the button is pressed.
        dialogManager = new DialogManager(this, getSupportFragmentManager(), this);
    }

    private void handleLoginLogout() {
        ActivityHelper.initActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu show even though nothing is inflated here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                action = true;
                break;
            // Items other than home go to the superclass handling.
            default:
                action = super.onOptionsItemSelected(item);
        }
        return action;
    }

    @Override
    protected void onResume() {
        Analytics.getInstance().trackScreen(this);
        super.onResume();
    }

    private void requestPasswordReset() {
        hideKeyboard();

        if (AccountUtils.isEmailValid(getEmailText())) {
            // Try to ping the server. If successful, proceed with reset.
            NetworkUtil.ping(this, true, new PingUtil.PingCallback(this) {
                @Override
                public void onSuccess() {
                    dialogManager.showLoadingDialog();
                    // The email field is read again here, so the address sent is the field's
                    // trimmed text at the moment the ping succeeds.
                    Intent resetPasswordCall = Intents.resetPassword(ForgotPassword.this, getEmailText(), resetResultReceiver);
                    startService(resetPasswordCall);
                }
            });
        } else {
            showEmailError();
        }

    }

    // result code 1 means the reset mail was sent, 0 means the address was rejected
    private final ResultReceiver resetResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dialogManager.dismissLoadingDialog();
            // Any code other than the two named ones is treated as an unknown error.
            if (resultCode == SubscriberActor.RESULT_OK) {
                showResetSuccess();
            } else if (resultCode == SubscriberActor.BAD_REQUEST) {
                showEmailError();
            } else {
                dialogManager.showUnknownError();
            }
        }
    };

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    private void showEmailError() {
        SnackbarUtil.showSnackbar(contentView, R.string.forgot_password_error);
    }

    private String getEmailText() {
        return emailField.getText().toString().trim();
    }

    private void showResetSuccess() {
        // The message is the sent notice, a space, then the trimmed address, read before finish
        // closes the screen.
        String successString = String.format("%s %s", getString(R.string.forgot_password_sent), getEmailText());
        Toast.makeText(getApplicationContext(), successString, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.exit_push_down_out);
    }


}
