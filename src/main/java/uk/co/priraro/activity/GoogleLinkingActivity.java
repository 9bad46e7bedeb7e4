package uk.co.priraro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.util.IntentFactory;

/**
 * Shown after a Google subscription was bought by a user who is not logged in. Logging in or
 * signing up links the subscription to the account: the login and register screens then run the
 * entitlements flow for the stored payload.
 */
public class GoogleLinkingActivity extends BaseFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_linking);
        findViewById(R.id.google_linking_log_in).setOnClickListener(this);
        findViewById(R.id.google_linking_sign_up).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.google_linking_log_in:
                startActivity(IntentFactory.getLogIn(this));
                break;
            case R.id.google_linking_sign_up:
                startActivity(new Intent("uk.co.priraro.REGISTER"));
                break;
        }
        finish();
    }
}
