/*
 * A registration screen that binds the base class's form fields, then sets up the country spinner
 * and the terms text. When launched with the ACTIVATE_SIGN_UP action, it marks the user as
 * activating and relabels the agreement, button, CRN hint and CRN statement for activation.
 */
package uk.co.priraro.activity;

import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.priraro.R;

public class Register extends BaseLoginAndRegisterActivity {


    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_register);

        String action = getIntent().getAction();

        // setupUI must run first, because setSignupForActivation sets text on views, such as
        // signup_agreement, that setupUI binds.
        setupUI();

        if ("uk.co.priraro.actions.ACTIVATE_SIGN_UP".equalsIgnoreCase(action)) {
            setUserActivating(true);
            setSignupForActivation();
        }
    }


    private void setupUI() {

        registerGivenName = ((EditText) findViewById(R.id.register_firstname));
        registerFamilyName = ((EditText) findViewById(R.id.register_surname));
        registerEmail = ((EditText) findViewById(R.id.register_email));
        registerPassword = ((EditText) findViewById(R.id.register_password));
        registerTermsPolicy = ((TextView) findViewById(R.id.signup_agreement));
        confirmRegisterPassword = ((EditText) findViewById(R.id.register_password_confirmation));
        marketingComms = (CheckBox) findViewById(R.id.register_marketing_comms);
        setupCountrySpinner();
        // Called after registerTermsPolicy is bound, since that field holds the signup_agreement
        // view.
        setRegisterTermsPolicy();
    }

    private void setSignupForActivation() {
        ((TextView) findViewById(R.id.signup_agreement)).setText(R.string.agreement_statement_activate);
        ((Button) findViewById(R.id.register_btn)).setText(this.getResources().getString(R.string.activate_btn));
        ((TextView) findViewById(R.id.txt_crn_field)).setHint(R.string.label_crn);
        ((TextView) findViewById(R.id.crn_statement)).setText(R.string.crn_activate_statement);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so this screen has no menu items.
        return true;
    }

}
