/*
 * Activity that finishes in onCreate, so starting it shows no content of its own.
 */
package com.altero.pugpig.ui.audio;

import android.app.Activity;
import android.os.Bundle;

public class AppToFrontActivity extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        finish();
    }
}
