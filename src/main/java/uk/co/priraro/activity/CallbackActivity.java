/*
 * On creation, clears all stored preferences, has the SubscriberManager application refresh, then
 * opens the login-confirmation action without history and finishes at once, so this screen only
 * hands control on.
 */
package uk.co.priraro.activity;

import android.content.Intent;
import android.os.Bundle;

import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.PreferenceUtil;

public class CallbackActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PreferenceUtil.clear(getApplicationContext());
        ((SubscriberManager) getApplicationContext()).refresh();

        Intent intent = new Intent("uk.co.priraro.actions.LOGIN_CONFIRMATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);

        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
