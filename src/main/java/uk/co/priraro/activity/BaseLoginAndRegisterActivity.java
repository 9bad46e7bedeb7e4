/*
 * Base activity for the login and sign-up screens. Login and sign-up both start a service through
 * Intents and receive its result in a ResultReceiver. Each receiver dismisses the loading dialog
 * and saves the entered credentials. It then either chains a CRN activation call, when
 * isActivatingAccount is set, or calls processComplete. processComplete runs the subscription
 * entitlements flow when a Google purchase payload was already sent; otherwise it opens Library
 * and finishes. dialogManager, created in onCreate, backs every dialog, and subclasses must assign
 * the form views before any click handler or receiver reads them.
 */
package uk.co.priraro.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mutualmobile.androidshared.utils.MMLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.activity.dialog.DialogFactory;
import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.api.AddUserActor;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.SubscriptionEntitlementsFlowManager;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.dialog.LinkingBenefitsDialog;
import uk.co.priraro.util.AccountUtils;
import uk.co.priraro.util.ActionBarUtil;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;
import uk.co.priraro.util.network.PingUtil;

public class BaseLoginAndRegisterActivity extends BaseFragmentActivity implements SubscriptionEntitlementsFlowManager.onEntitlementsSet {

    public static final String CRN_COUNTRY_SELECTED = "CRN_COUNTRY_SELECTED";

    // Minimum accepted length of a registration password
    protected static final int PASSWORD_MINIMUM_LENGHT = 8;

    /**
     * Ids dispatched by showDialogSafely; they share one switch with
     * DialogFactory.DialogCodes.NO_INTERNET, so a value equal to that code would fail to compile
     * as a duplicate case label.
     */
    protected static final int DIALOG_INVALID_EMAIL = 0;
    protected static final int DIALOG_INVALID_CREDENTIALS = 1;
    protected static final int DIALOG_PROGRESS = 2;
    protected static final int DIALOG_INVALID_PASSWORD_MATCH = 3;
    protected static final int DIALOG_SERVER_ERROR = 4;
    protected static final int DIALOG_PROGRESS_REGISTERING = 5;
    protected static final int DIALOG_UNKNOWN_ERROR = 6;
    protected static final int DAILOG_INVALID_ENTRIES = 7;
    protected static final int DIALOG_INVALID_MISSING_FIELDS = 9;
    protected static final int DIALOG_INVALID_PASSWORD = 10;
    protected static final int DIALOG_PROGRESS_ACTIVATING = 11;
    protected static final int DIALOG_ACTIVATE_SUCESSFULL = 12;
    protected static final int DIALOG_INVALID_ACTIVATE = 13;
    protected static final int DIALOG_INVALID_EXISTING_EMAIL = 15;
    protected static final int DIALOG_PROGRESS_ENTITLEMENTS = 16;

    /**
     * Set true by performLogin or onClickSignUp when the CRN field is non-empty; nothing in this
     * class resets it. While true, validateInput demands a CRN and successful login or sign-up
     * chains startCRNActivationCall instead of processComplete.
     */
    protected boolean isActivatingAccount = false;
    /**
     * Taken from the login response only when it carries an "isSubscriber" flag.
     */
    protected boolean isSubscribed;

    protected static final int REGISTER = 31;
    /**
     * Message code posted to lifecyle THRESHOLD milliseconds (10 seconds) after a login request is
     * started.
     */
    protected static final int TIMEOUT = 89080;
    protected static final long THRESHOLD = 10000;

    /**
     * Created with the activity, so it runs on the main thread; it delivers resultReceiver
     * callbacks and carries the TIMEOUT message.
     */
    private Handler lifecyle = new Handler();

    protected DialogManager dialogManager;

    /**
     * Handles the add-user service result; codes other than the three AddUserActor cases only
     * dismiss the loading dialog.
     */
    private ResultReceiver registerReceiver = new ResultReceiver(new Handler()) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dialogManager.dismissLoadingDialog();
            switch(resultCode) {
            case AddUserActor.USER_SIGNED_UP_SUCCESSFULLY:
                Toast.makeText(getApplicationContext(), R.string.msg_register_successfully, Toast.LENGTH_SHORT).show();
                // Reads the fields at callback time, so the saved values are whatever the form
                // holds when the result arrives, trimmed as they were when sent.
                saveToPreference(registerEmail.getText().toString().trim(), registerPassword.getText().toString().trim());
                if (isActivatingAccount) {
                    startCRNActivationCall(getCRN());
                } else {
                    processComplete();
                }
                break;
            case AddUserActor.INVALID_EXISTING_EMAIL:
                showDialogSafely(DIALOG_INVALID_EXISTING_EMAIL);
                break;
            case AddUserActor.ERROR_CODE_UNKNOWN:
                showDialogSafely(DIALOG_UNKNOWN_ERROR);
                break;
            }
        }

    };

    /**
     * Login result codes: 0 is a rejected request, 1 is success with the user JSON under
     * "response", and 2 is a server failure; any other code only dismisses the dialog and logs.
     */
    private ResultReceiver resultReceiver = new ResultReceiver(lifecyle) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dialogManager.dismissLoadingDialog();
            if(Log.infoLoggingEnabled()) {
                Log.i("[Login]: Login receiveed " + resultCode + " " + resultData);
            }
            if(resultCode == 0) {
                // getInt returns 0 when "statusCode" is absent, so only an explicit 400 counts as
                // bad credentials and everything else reports a server error.
                if(resultData.getInt("statusCode") == 400) {
                    showDialogSafely(DIALOG_INVALID_CREDENTIALS);
                } else {
                    showDialogSafely(DIALOG_SERVER_ERROR);
                }
            } else if(resultCode == 1) {
                String user = resultData.getString("response");
                saveUser(user);
                saveToPreference(loginEmail.getText().toString().trim(), loginPassword.getText().toString().trim());
                if (isActivatingAccount) {
                    startCRNActivationCall(getCRN());
                } else {
                    // When the flag is absent the stored subscriber state is left as it was.
                    if (resultData.containsKey("isSubscriber")) {
                        isSubscribed = resultData.getBoolean("isSubscriber");
                        setSubscriber(isSubscribed);
                    }
                    processComplete();
                }
            } else if(resultCode == 2) {
                showDialogSafely(DIALOG_SERVER_ERROR);
            }
            super.onReceiveResult(resultCode, resultData);
        }
    };

    /**
     * Apart from countrySpinner, this class never assigns these views; a subclass must bind them
     * before sign-up, login or the receivers use them.
     */
    protected EditText registerGivenName;
    protected EditText registerFamilyName;
    protected EditText registerEmail;
    protected EditText registerPassword;
    protected EditText confirmRegisterPassword;
    protected TextView registerTermsPolicy;
    protected Spinner countrySpinner;
    protected EditText loginEmail;
    protected EditText loginPassword;
    protected CheckBox marketingComms;

    /**
     * Activation result: 1 marks the user a subscriber and finishes the flow, while any other code
     * clears all stored preferences, including the email and password saved just before, and shows
     * an error.
     */
    protected ResultReceiver activateReceiver = new ResultReceiver(new Handler()) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            dialogManager.dismissLoadingDialog();
            if (resultCode == 1) {
                Toast.makeText(getApplicationContext(), R.string.activate_successful_dialog_message, Toast.LENGTH_LONG).show();
                Analytics.track().eventActivateSubscriptionSuccessful(BaseLoginAndRegisterActivity.this);
                setSubscriber(true);
                processComplete();
            } else if (resultCode == 0) {
                PreferenceUtil.clear(getApplicationContext());
                showDialogSafely(DIALOG_INVALID_ACTIVATE);
            } else {
                PreferenceUtil.clear(getApplicationContext());
                showDialogSafely(DIALOG_UNKNOWN_ERROR);
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTheActionBar();
        // Must run before any receiver fires, since every receiver begins with
        // dialogManager.dismissLoadingDialog().
        dialogManager = new DialogManager(this, getSupportFragmentManager(), this);
    }

    private void setupTheActionBar() {

        ActionBarUtil.setupCustomTitle(this);
        getActionBar().setDisplayShowHomeEnabled(false);

    }

    /**
     * Makes the two exact lower-case phrases in registerTermsPolicy clickable and underlined. The
     * text must contain both, because indexOf returns -1 otherwise. For example, in "Read our
     * terms of use" the span runs from 9 to 21.
     */
    protected void setRegisterTermsPolicy() {
        final String registerTxt = registerTermsPolicy.getText().toString();
        final SpannableStringBuilder ssb = new SpannableStringBuilder(registerTxt);

        String pattern = "terms of use";
        int startIndex = registerTxt.indexOf(pattern);
        int endIndex = startIndex + pattern.length();

        ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            onClickTermsOfUse(widget);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Underline the terms of use link
        ssb.setSpan(new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        pattern = "privacy policy";
        startIndex = registerTxt.indexOf(pattern);
        endIndex = startIndex + pattern.length();
        ssb.setSpan(new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            onClickPrivacy(widget);
                        }
                    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Without LinkMovementMethod the ClickableSpans get no touch events; the transparent
        // highlight hides the tap colour.
        registerTermsPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        registerTermsPolicy.setText(ssb, TextView.BufferType.SPANNABLE);
        registerTermsPolicy.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * The displayed crn_code_countries array and crn_code_ISO must have the same order, because
     * the spinner position is later used as an index into crn_code_ISO by getCountryISOCode.
     */
    protected void setupCountrySpinner() {
        countrySpinner = (Spinner) findViewById(R.id.register_country_list);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.crn_code_countries));

        int index = getLocalCountryIndex();
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(spinnerArrayAdapter);
        countrySpinner.setSelection(index);
    }

    /**
     * Finds the device locale's country code in crn_code_ISO, e.g. "GB" gives its position there;
     * a country not in the list, or an empty code, yields -1.
     */
    private int getLocalCountryIndex() {
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.crn_code_ISO));
        String crn = Locale.getDefault().getCountry();
        return list.indexOf(crn);
    }

    /**
     * The cast requires the application object to implement SubscriberManager; any other
     * Application type throws ClassCastException here.
     */
    protected void setSubscriber(boolean isSubsciber) {
        ((SubscriberManager) getApplicationContext()).setSubscriber(isSubsciber);
    }

    /**
     * Parsing first means only text that forms a JSON object is stored; invalid text is logged and
     * nothing is saved.
     */
    protected void saveUser(String user) {
        try {
            JSONObject jObjUser = new JSONObject(user);
            if(jObjUser != null) {
                PreferenceUtil.saveUser(getApplicationContext(), jObjUser.toString());
            }
        } catch (JSONException e) {
            MMLogger.logError("Could not save user details: ", user, e);
        }
    }

    protected void saveToPreference(String email, String loggedinPassword) {
        PreferenceUtil.saveEmail(getApplicationContext(), email);
        PreferenceUtil.savePassword(getApplicationContext(), loggedinPassword);
    }

    /**
     * Runs the entitlements flow only when a subscription payload is stored and marked as sent;
     * its outcome returns through entitlementsSetSuccessfully or entitlementsSetFailure. Otherwise
     * the activity closes straight away.
     */
    protected void processComplete() {
        String payLoad = PreferenceUtil.getGoogleSubscriptionPayLoad(getApplicationContext());
        boolean payLoadSuccess = PreferenceUtil.getGoogleEconomistPayloadSent(this);

        if (payLoad!= null && payLoadSuccess) {
            showDialogSafely(BaseLoginAndRegisterActivity.DIALOG_PROGRESS_ENTITLEMENTS);
            SubscriptionEntitlementsFlowManager.getInstance(this).startEntitlementsFlow(getApplicationContext());
        } else {
            close();
        }
    }

    /**
     * Every path that ends the login or sign-up flow here goes to Library and finishes this
     * activity.
     */
    private void close() {
        startActivity(Library.createIntent());
        finish();
    }

    /**
     * Reads the stored user's "s" flag before forcing it to true and re-saving, so the earlier
     * value decides the next step. With no stored user, or no "s" key, the user counts as new and
     * sees LinkingBenefitsDialog, and this activity stays open.
     */
    @Override
    public void entitlementsSetSuccessfully() {
        dialogManager.dismissLoadingDialog();
        boolean isAlreadySubscriber = false;
        String uJson = PreferenceUtil.getUserJsonKey(getApplicationContext());
        if (uJson != null) {
            try {
                JSONObject jObj = new JSONObject(uJson);
                // isNull is true for both a missing key and a JSON null, so either leaves
                // isAlreadySubscriber false.
                if (!jObj.isNull("s")) {
                    isAlreadySubscriber = jObj.getBoolean("s");
                }
                jObj.put("s", true);
                PreferenceUtil.saveUser(getApplicationContext(), jObj.toString());
            } catch (JSONException err) {
                MMLogger.logError(getClass().getSimpleName(), "Error getting subscriber details", err);
            }
        }
        setSubscriber(true);
        // New subscribers are shown the benefits of linking their account first
        if (!isAlreadySubscriber) {
            LinkingBenefitsDialog linkingBenefits = new LinkingBenefitsDialog();
            linkingBenefits.setCancelable(false);
            // Not cancellable, so the user must act inside the dialog; it is shown with the
            // platform fragment manager, not the support one used by dialogManager.
            linkingBenefits.show(getFragmentManager(), "dialog");
        } else {
            close();
        }
    }

    /**
     * Entitlement failure still marks the user a subscriber and leaves without an error dialog.
     */
    @Override
    public void entitlementsSetFailure() {
        setSubscriber(true);
        dialogManager.dismissLoadingDialog();
        close();
    }

    /**
     * Reports the menu as created without inflating any items.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    protected void setUserActivating(boolean isActivatingAccount) {
        this.isActivatingAccount = isActivatingAccount;
    }

    /**
     * Checks the email format locally, then checks connectivity before sending anything. Only on a
     * successful ping does it show the loading dialog and start the login service, with
     * resultReceiver passed as the "callback" extra.
     */
    protected void performLogin() {
        if(!AccountUtils.isEmailValid(getEmailAsString())) {
            showDialogSafely(DIALOG_INVALID_EMAIL);
        } else {
            NetUtils.isOnline(this, true, new PingUtil.DefaultPingResultListener(this) {
                @Override
                public void onPingSuccess() {
                    dialogManager.showLoadingDialog();
                    // A typed CRN switches the flow to activation, so a successful login chains
                    // startCRNActivationCall.
                    if (!isActivatingAccount) {
                        if (isCRNValid()) {
                            setUserActivating(true);
                        }
                    }
                    Intent intent = Intents.getLogin(BaseLoginAndRegisterActivity.this, getEmailAsString(), getPasswordAsString());
                    intent.putExtra("callback", resultReceiver);
                    startService(intent);
                    lifecyle.sendEmptyMessageDelayed(TIMEOUT, THRESHOLD);
                }
            });
        }
    }

    public void onClickLogin(View view) {
        performLogin();
    }

    /**
     * Maps the spinner position into crn_code_ISO; this depends on both arrays being parallel.
     */
    private String getCountryISOCode() {
        return getResources().getStringArray(R.array.crn_code_ISO)[countrySpinner.getSelectedItemPosition()];
    }

    private String getPasswordAsString() {
        return loginPassword.getText().toString().trim();
    }

    private String getEmailAsString() {
        return loginEmail.getText().toString().trim();
    }

    /**
     * Maps a dialog id to its dialog; the three PROGRESS ids show the loading dialog that the
     * receivers later dismiss, and unknown ids are ignored.
     */
    protected void showDialogSafely(int id) {

        switch(id) {

        case DIALOG_INVALID_EMAIL:
            showDialog(R.string.invalid_email_dialog_title, R.string.invalid_email_dialog_message);
            break;
        case DIALOG_INVALID_CREDENTIALS:
            showDialog(R.string.invalid_credentials_dialog_title, R.string.invalid_credentials_dialog_message);
            break;
        case DIALOG_PROGRESS:
            dialogManager.showLoadingDialog(R.string.dialog_progress);
            break;
        case DIALOG_INVALID_PASSWORD_MATCH:
            showDialog(R.string.invalid_password_match_dialog_title, R.string.invalid_password_match_dialog_message);
            break;
        case DIALOG_SERVER_ERROR:
            // Uses the message-only overload, so this dialog has no title.
            showDialog(getString(R.string.login_server_error));
            break;
        case DialogFactory.DialogCodes.NO_INTERNET:
            dialogManager.showNoInternetDialog();
            break;
        case DIALOG_PROGRESS_REGISTERING:
            dialogManager.showLoadingDialog(R.string.dialog_progress_registering);
            break;
        case DIALOG_UNKNOWN_ERROR:
            showDialog(R.string.unknown_error_dialog_title, R.string.unknown_error_dialog_message);
            break;
        // Shows the same dialog as DIALOG_INVALID_MISSING_FIELDS.
        case DAILOG_INVALID_ENTRIES:
            showDialog(R.string.invalid_missing_fields_dialog_title, R.string.invalid_missing_fields_dialog_message);
            break;
        case DIALOG_INVALID_MISSING_FIELDS:
            showDialog(R.string.invalid_missing_fields_dialog_title, R.string.invalid_missing_fields_dialog_message);
            break;
        case DIALOG_INVALID_PASSWORD:
            showDialog(R.string.invalid_password_dialog_title, R.string.invalid_password_dialog_message);
            break;
        case DIALOG_PROGRESS_ACTIVATING:
            dialogManager.showLoadingDialog(R.string.dialog_progress_activation);
            break;
        case DIALOG_ACTIVATE_SUCESSFULL:
            showDialog(R.string.activate_successful_dialog_title, R.string.activate_successful_dialog_message);
            break;
        case DIALOG_INVALID_ACTIVATE:
            showDialog(R.string.unknown_error_dialog_title, R.string.details_error);
            break;
        case DIALOG_INVALID_EXISTING_EMAIL:
            showDialog(R.string.invalid_existing_email_dialog_title, R.string.invalid_existing_email_dialog_message);
            break;
        case DIALOG_PROGRESS_ENTITLEMENTS:
            dialogManager.showLoadingDialog(R.string.subsribe_entitlements_dialog);
            break;
        default:
            break;
        }
    }

    protected void showDialog(String messageId) {
        dialogManager.showDialog(messageId);
    }

    protected void showDialog(int titleId, int messageId) {
        dialogManager.showDialog(titleId, messageId);
    }

    /**
     * Called only after a successful login or registration, so the stored user and credentials
     * exist; the result arrives in activateReceiver.
     */
    protected void startCRNActivationCall(String crnString) {
        showDialogSafely(DIALOG_PROGRESS_ACTIVATING);
        MMLogger.logInfo("Activation User", PreferenceUtil.getUser(getApplicationContext()));
        Intent crnActivationCall = Intents.activateCRN(this, crnString, activateReceiver);
        startService(crnActivationCall);
    }

    public void onClickTermsOfUse(View widget) {
        startActivity(new Intent("uk.co.priraro.actions.TERMS_CONDITIONS"));
    }

    public void onClickPrivacy(View widget) {
        startActivity(new Intent("uk.co.priraro.actions.PRIVACY_POLICY"));
    }

    public void forgotPassword(View v) {
        startActivity(WebActivity.getForgotPassword(this));
    }

    /**
     * A CRN counts as valid whenever the trimmed field is non-empty; its content is not checked
     * here.
     */
    private boolean isCRNValid() {
        return getCRN().length() > 0;
    }

    private String getCRN() {
        // Layouts without a CRN field yield an empty string, so the activation path is never taken
        // there.
        return findViewById(R.id.txt_crn_field) != null ? ((EditText)findViewById(R.id.txt_crn_field)).getText().toString().trim() : "";
    }

    public void onClickFindCRN(View v) {
        startActivity(new Intent("uk.co.priraro.actions.FIND_CRN"));
    }

    /**
     * The CRN check comes after validation, so a CRN typed on this attempt is not itself required
     * by validateInput; only an earlier switch to activation makes it mandatory.
     */
    public void onClickSignUp(View view) {
        if (validateRegistration()) {
            showDialogSafely(DIALOG_PROGRESS_REGISTERING);
            if (isCRNValid()) {
                setUserActivating(true);
            }
            // Values are trimmed before sending, and the country is the ISO code at the spinner's
            // position.
            Intent intent = Intents.addUser(getApplicationContext(),
                    registerGivenName.getText().toString().trim(), 
                    registerFamilyName.getText().toString().trim(), 
                    registerEmail.getText().toString().trim(), 
                    registerPassword.getText().toString().trim(),
                    marketingComms.isChecked(),
                    getCountryISOCode(), 
                    registerReceiver);
            startService(intent);
        }
    }

    /**
     * Checks run in order and only the first failure is reported. For example, a 7-character
     * password shows DIALOG_INVALID_PASSWORD even if the confirmation differs. The text is not
     * trimmed here, so surrounding spaces count toward the 8-character minimum, though trimmed
     * values are sent.
     */
    private boolean validateRegistration() {
        boolean valid = false;
        String emailStr = registerEmail.getText().toString();
        String passwordStr = registerPassword.getText().toString();
        String passwordConfirmationStr = confirmRegisterPassword.getText().toString();

        if (!validateInput()) {
            showDialogSafely(DIALOG_INVALID_MISSING_FIELDS);
        } else if (!AccountUtils.isEmailValid(emailStr)) {
            showDialogSafely(DIALOG_INVALID_EMAIL);
        } else if (!validatePasswordlength(passwordStr)) {
            showDialogSafely(DIALOG_INVALID_PASSWORD);
        } else if (!validatePasswordMatch(passwordStr, passwordConfirmationStr)) {
            showDialogSafely(DIALOG_INVALID_PASSWORD_MATCH);
        } else {
            valid = true;
        }

        return valid;
    }

    private boolean validatePasswordMatch(String password, String passwordConfirmation) {
        return password.equals(passwordConfirmation);
    }

    private boolean validatePasswordlength(String password) {
        return password.length() >= PASSWORD_MINIMUM_LENGHT;
    }

    /**
     * Every field must be non-empty. Once isActivatingAccount is true, for example after an
     * earlier login with a CRN, an empty CRN field also fails.
     */
    private boolean validateInput() {
        boolean valid = true;
        String firstnameStr = registerGivenName.getText().toString();
        String surnameStr = registerFamilyName.getText().toString();
        String emailStr = registerEmail.getText().toString();
        String passwordStr = registerPassword.getText().toString();
        String passwordConfirmationStr = confirmRegisterPassword.getText().toString();

        if (isActivatingAccount) {
            if (firstnameStr.length() <= 0 ||
                surnameStr.length() <= 0 ||
                emailStr.length() <= 0 ||
                passwordStr.length() <= 0 ||
                passwordConfirmationStr.length() <= 0 ||
                !isCRNValid()) {
                valid = false;
            }
        } else {
            if (firstnameStr.length() <= 0 ||
                surnameStr.length() <= 0 ||
                emailStr.length() <= 0 ||
                passwordStr.length() <= 0 ||
                passwordConfirmationStr.length() <= 0) {
                valid = false;
            }
        }
        return valid;
    }
}
