/*
 * Collects sign-up details and validates them locally, then chains registration, optional CRN
 * activation and login through AuthManager callbacks. A single progress dialog is retitled at each
 * step. A timeout task is posted when registration starts and is removed on success or whenever
 * the progress dialog is hidden; if it fires, a stalled request becomes the unknown-error dialog.
 * A successful login pops back with onBackPressed, while a failed login only hides the dialog. The
 * view is inflated and bound here directly, and the country spinner is filled from resource arrays
 * that must line up.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altero.pugpig.net.analytics.ExtendedAnalyticsProvider;
import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.net.auth.UserCredentials;

import java.util.regex.Matcher;

import uk.co.priraro.R;

public class RegistrationFragment extends BaseFragment {
    public static final String TAG = "RegisterFragment";

    /**
     * Fifteen seconds from the start of registration. Only the register call is covered, because
     * success removes the task before CRN activation and login.
     */
    private static final long REGISTER_TIMEOUT = 15 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Codes mapped to messages in showRegisterErrorDialog; any other code produces a dialog with a
     * title and no message.
     */
    public static final int REGISTER_RESPONSE_EXISTING_EMAIL = 405;
    public static final int REGISTER_UNKNOWN_ERROR = 0;
    public static final int REGISTER_MISSING_FIELDS = 1;
    public static final int REGISTER_INVALID_EMAIL = 2;
    public static final int REGISTER_PASSWORD_TOO_SHORT = 4;

    @BindView(R.id.first_name_edt)
    EditText firstNameEdt;
    @BindView(R.id.last_name_edt)
    EditText lastameEdt;
    @BindView(R.id.email_edt)
    EditText emailEdt;
    @BindView(R.id.password_edt)
    EditText passwordEdt;
    @BindView(R.id.country_spinner)
    Spinner countrySpinner;
    @BindView(R.id.register_text)
    TextView registerText;
    @BindView(R.id.register_btn)
    Button registerBtn;
    @BindView(R.id.crn_edt)
    EditText crnEdt;
    @BindView(R.id.updates_chbx)
    CheckBox updatesChBx;

    private ProgressDialog progressDialog;
    private Handler timeoutHandler = new Handler();
    /**
     * Makes the registration-start analytics event fire once per fragment instance instead of on
     * every resume.
     */
    private boolean raisedAnalyticsStartEvent = false;

    private AuthManager.RegisterCallback registerCallback = new AuthManager.RegisterCallback() {
        @Override
        public void onRegisterSuccess(final UserCredentials userCredentials) {
            // Cancels the pending timeout so that it cannot fire while the follow-up CRN or login
            // call runs.
            timeoutHandler.removeCallbacks(timeoutTask);

            String crn = crnEdt.getText().toString();
            // Only a CRN of at least four characters is activated before login; shorter input goes
            // straight to login, so "123" skips activation.
            if (TextUtils.isEmpty(crn) == false && crn.length() > 3) {

                progressDialog.setMessage(getString(R.string.activate_crn_progress_msg));
                AuthManager.get().activateCRN(crn, userCredentials, activateCRNCallback);

            } else {

                progressDialog.setMessage(getString(R.string.login_progress_msg));
                AuthManager.get().loginUser(userCredentials.getDict(), loginCallback);
            }
        }

        @Override
        public void onRegisterFailed(int errorCode) {
            hideProgressDialog();
            showRegisterErrorDialog(errorCode);
        }
    };

    private AuthManager.ActivateCRNCallback activateCRNCallback = new AuthManager.ActivateCRNCallback() {
        @Override
        public void onActivateCRNSuccess(UserCredentials credentials) {
            // Both messages are joined so the dialog reports the activation result and the login
            // that is now running.
            progressDialog.setMessage(getString(R.string.activate_crn_success_msg) + " " + getString(R.string.login_progress_msg));
            AuthManager.get().loginUser(credentials.getDict(), loginCallback);
        }

        // Activation failure does not stop the flow: the dialog's OK button still logs in with the
        // credentials returned by registration.
        @Override
        public void onActivateCRNFailed(final UserCredentials userCredentials) {

            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.activate_crn_error_title);
            dialog.setMessage(R.string.activate_crn_error_msg);
            dialog.setPositiveButton(R.string.pugpig_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // showProgressDialog reuses the dialog if it is still visible and otherwise
                    // opens a new one.
                    AuthManager.get().loginUser(userCredentials.getDict(), loginCallback);
                    showProgressDialog(R.string.login_progress_title, R.string.login_progress_msg);
                }
            });

            androidx.appcompat.app.AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    };

    private AuthManager.LoginCallback loginCallback = new AuthManager.LoginCallback() {

        @Override
        public void onLoginSuccess() {
            hideProgressDialog();
            if(getActivity() != null) {
                // Once logged in, leaves the registration screen through the host's back handling.
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onLoginFailed() {
            hideProgressDialog();
        }
    };

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Cancels the request before reporting the generic unknown error.
            AuthManager.get().cancelRegister();
            hideProgressDialog();
            showRegisterErrorDialog(REGISTER_UNKNOWN_ERROR);
        }
    };

    private String getCountryISOCode() {
        // The spinner shows crn_code_countries while this reads crn_code_ISO at the same position,
        // so the two arrays must be in the same order.
        return getResources().getStringArray(R.array.crn_code_ISO)[countrySpinner.getSelectedItemPosition()];
    }

    private int getProbableCountryIndex() {
        // Compares the locale's country code with crn_code_ISO, ignoring case, and falls back to
        // index 0 when nothing matches.
        String countryISO = getResources().getConfiguration().locale.getCountry();
        String[] countryCodeISOArray = getResources().getStringArray(R.array.crn_code_ISO);
        for (int i = 0; i < countryCodeISOArray.length; i++) {
            if (countryCodeISOArray[i].equalsIgnoreCase(countryISO)) {
                return i;
            }
        }
        return 0;
    }

    private boolean hasMissingFields() {
        return TextUtils.isEmpty(emailEdt.getText().toString()) || TextUtils.isEmpty(passwordEdt.getText().toString());
    }

    private void hideProgressDialog() {
        // A null token removes every pending callback, including the timeout task, so hiding the
        // dialog also cancels the timeout.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared only when the dialog was showing, so the next showProgressDialog creates a
            // fresh dialog.
            progressDialog = null;
        }
    }

    private boolean isValidEmail() {
        String mail = emailEdt.getText().toString();
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(mail);
        return matcher.matches();
    }

    private boolean passwordIsLongEnough() {
        // Requires at least six characters: "abcde" fails and "abcdef" passes.
        return passwordEdt.getText().toString().length() > 5;
    }

    @OnClick(R.id.register_btn)
    protected void onRegisterClicked() {
        // The checks run in order and stop at the first failure, so one click shows at most one
        // error dialog; first name, last name and CRN are not required.
        if (hasMissingFields()) {
            showRegisterErrorDialog(REGISTER_MISSING_FIELDS);
            return;
        }

        if (!isValidEmail()) {
            showRegisterErrorDialog(REGISTER_INVALID_EMAIL);
            return;
        }

        if (!passwordIsLongEnough()) {
            showRegisterErrorDialog(REGISTER_PASSWORD_TOO_SHORT);
            return;
        }

        // The dialog cannot be cancelled, so the user waits until a callback or the timeout
        // dismisses it.
        showProgressDialog(R.string.register_progress_title, R.string.register_progress_msg);

        ExtendedAnalyticsProvider.get().eventRegistrationClick();

        AuthManager.get().registerNewUser(
                emailEdt.getText().toString(),
                passwordEdt.getText().toString(),
                firstNameEdt.getText().toString(),
                lastameEdt.getText().toString(),
                getCountryISOCode(),
                !updatesChBx.isChecked(),
                registerCallback);
        // Posted after the request starts, and cleared on register success or through hideProgressDialog.
        timeoutHandler.postDelayed(timeoutTask, REGISTER_TIMEOUT);
    }

    @OnClick(R.id.updates_txt)
    protected void onUpdateTxtClicked() {
        // Lets the label toggle the checkbox as if it were part of it.
        updatesChBx.setChecked(!updatesChBx.isChecked());
    }

    private void showProgressDialog(int title, int message) {
        // A dialog that is already visible is retitled instead of stacked, which is how one dialog
        // spans registration, activation and login.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(getString(message));
        } else {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(title);
            progressDialog.setMessage(getString(message));

            progressDialog.show();
        }
    }

    private void showRegisterErrorDialog(int errorCode) {
        // Skipped when the fragment is detached, so errors that arrive after it leaves its
        // activity show nothing.
        if (getActivity() != null) {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.register_error_title);
            switch (errorCode) {
                case REGISTER_RESPONSE_EXISTING_EMAIL:
                    dialog.setMessage(R.string.register_error_msg_existing_mail);
                    break;
                case REGISTER_MISSING_FIELDS:
                    dialog.setMessage(R.string.register_error_msg_missing_fields);
                    break;
                case REGISTER_INVALID_EMAIL:
                    dialog.setMessage(R.string.register_error_msg_invalid_email);
                    break;
                case REGISTER_PASSWORD_TOO_SHORT:
                    dialog.setMessage(R.string.register_error_msg_password_too_short);
                    break;
                case REGISTER_UNKNOWN_ERROR:
                    dialog.setMessage(R.string.register_error_msg_unknown);
                    break;
            }
            dialog.setPositiveButton(R.string.pugpig_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            androidx.appcompat.app.AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    private void startLogin(UserCredentials credentials) {
        showProgressDialog(R.string.login_progress_title, R.string.login_progress_msg);
        AuthManager.get().loginUser(credentials.getDict(), loginCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overrides any id from the arguments. Because the id contains "account", trackScreen
        // reports the account title under a detail host, and none of its id-based section titles
        // match.
        mItemId = "account_registration_1";
    }

    /**
     * Replaces BaseFragment's onCreateView without calling it, so init, styleSettingsElements and
     * postStyling do not run for this layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        ButterKnife.bind(this, view);

        setupCountrySpinner();

        registerText.setMovementMethod(LinkMovementMethod.getInstance());
        crnEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the IME Done action in the CRN field submits through the button's
                // debounced click path; returning false leaves the event unconsumed.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    registerBtn.performClick();
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!raisedAnalyticsStartEvent) {
            ExtendedAnalyticsProvider.get().eventRegistrationStart();
            raisedAnalyticsStartEvent = true;
        }
    }

    protected void setupCountrySpinner() {
        // spinner_item_first styles the closed spinner, and spinner_item styles the drop-down
        // rows.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_first, getResources().getStringArray(R.array.crn_code_countries));
        int position = getProbableCountryIndex();
        adapter.setDropDownViewResource(R.layout.spinner_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(position);
    }
}
