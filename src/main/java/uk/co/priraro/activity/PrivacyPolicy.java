/*
 * Shows the privacy policy layout, with the custom action bar title and up navigation enabled.
 */
package uk.co.priraro.activity;

import android.os.Bundle;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.util.ActionBarUtil;

public class PrivacyPolicy extends BaseFragmentActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ActionBarUtil.setupCustomTitleWithHomeUpEnabled(this);
    }

}
