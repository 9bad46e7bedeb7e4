package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpig.util.PPLog;

/*
    Entry point for pugpig:// and the app's http(s) links and for download notification taps.
    It shows nothing: the link (data) and extras go to AppService, which routes them through
    AppDelegate.handleDeepLink, and the activity finishes.
 */
public class AppViewController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        PPLog.Log("AppViewController: onCreate: %s", intent.getData());

        Intent work = new Intent(this, AppService.class);
        work.setData(intent.getData());
        if (intent.getExtras() != null) {
            work.putExtras(intent.getExtras());
        }
        AppService.enqueueWork(getApplicationContext(), work);

        finish();
    }
}
