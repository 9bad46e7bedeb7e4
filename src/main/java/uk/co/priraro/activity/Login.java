/*
 * A login screen whose launch action picks the layout. The two relogin actions hide the sign-up
 * offers; the activation action shows the CRN field and marks the user as activating. Pressing GO
 * on the keyboard calls performLogin. Sign-up opens registration for a result, and an OK result
 * rebroadcasts the launching intent, then opens the library.
 */
package uk.co.priraro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.analytics.Analytics;

public class Login extends BaseLoginAndRegisterActivity {

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_login);
        // These fields come from the base class, and they must be bound before the branches below,
        // which change loginPassword.
        loginEmail = ((EditText) findViewById(R.id.login_signin_email));
        loginPassword = ((EditText) findViewById(R.id.login_signin_password));

        String action = getIntent().getAction();

        // Calling equalsIgnoreCase on the constant keeps a null action safe; a null action, or any
        // other action, keeps the default layout.
        if ("uk.co.priraro.actions.LOGIN_CONFIRMATION".equalsIgnoreCase(action)) {

            setupViewForRelogin();

        } else if ("uk.co.priraro.actions.ACTIVATION_LOGIN".equalsIgnoreCase(action)) {

            setupViewForRelogin();

        } else if ("uk.co.priraro.actions.ACTIVATE_LOG_IN".equalsIgnoreCase(action)) {

            setUpViewWithCRN();
            setUserActivating(true);
        }

        // Returning false lets the editor's default action handling run after performLogin.
        loginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (android.view.inputmethod.EditorInfo.IME_ACTION_GO == actionId) {
                    performLogin();
                }

                return false;
            }
        });
    }



    private void setUpViewWithCRN() {

        // In activation mode the password field gets NEXT instead of GO, so it no longer submits;
        // GO on the CRN field submits instead.
        loginPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        final ScrollView scrollView = ((ScrollView) findViewById(R.id.login_container));
        scrollView.setBackgroundResource(R.drawable.bg_panel_highlighted);

        //display CRN field
        findViewById(R.id.login_crn_layout).setVisibility(View.VISIBLE);

        //hide subscription related views
        findViewById(R.id.signup_linear_layout).setVisibility(View.GONE);
        findViewById(R.id.free_editor_highlights).setVisibility(View.GONE);

        ((Button) findViewById(R.id.login_signin_btn)).setText(this.getResources().getString(R.string.activate_btn));

        ((TextView) findViewById(R.id.txt_crn_field)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (android.view.inputmethod.EditorInfo.IME_ACTION_GO == actionId) {
                    performLogin();
                }

                return false;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Nothing is inflated, so this screen has no menu items.
        return true;
    }

    @Override
    protected void onResume() {
        // The analytics event is logged before super.onResume.
        Analytics.track().eventLoginScreenLoaded(this);

        super.onResume();
    }

    private void setupViewForRelogin() {
        ((TextView) findViewById(R.id.login_signin_lbl_blurb_id)).setText(R.string.login_activation_lbl_blurb);
        ((TextView) findViewById(R.id.dont_have_an_account_blurb)).setVisibility(View.GONE);
        findViewById(R.id.free_editor_highlights).setVisibility(View.GONE);
        findViewById(R.id.top_login_blurb).setVisibility(View.VISIBLE);
        findViewById(R.id.signup_linear_layout).setVisibility(View.GONE);

    }

    @Override
    public void onClickSignUp(View view) {
        Intent intent = new Intent("uk.co.priraro.REGISTER");
        // onActivityResult acts on any OK result regardless of request code.
        startActivityForResult(intent, REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result is expected to carry data whose extras hold the user as a JSON string under
        // "user".
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            String userAsJson = extras.getString("user");
            activateOrSubscribe(userAsJson);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void activateOrSubscribe(String userAsJson) {

        // Rebroadcasts the intent that launched this screen, action included, before opening the
        // library.
        sendBroadcast(getIntent());

        startActivity(Library.createIntent());
        finish();

    }

    /**
     * Skips login and goes straight to the library.
     */
    public void onClickHighlights(View view) {
        startActivity(Library.createIntent());
        finish();
    }
}
