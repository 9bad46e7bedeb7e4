/*
 * Shows the terms-and-conditions layout with a custom action-bar title and the up button enabled.
 */
package uk.co.priraro.activity;

import android.os.Bundle;

import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.util.ActionBarUtil;

public class TermsConditions extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		ActionBarUtil.setupCustomTitleWithHomeUpEnabled(this);
	}
}
