/*
 * Builds the privacy settings screen from a layout, filling its title, policy label and policy
 * copy from string resources and hiding either policy view when its text comes out empty. An
 * analytics opt-out switch and its copy are shown only when the config allows opting out and at
 * least one analytics dictionary has keys. The switch starts from the saved preference, and when
 * flipped it stores the new choice and tracks an opt-in or opt-out event.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class SettingsPrivacyFragment extends BaseFragment {
	/**
	 * Runs on every change of the switch. Only an opt-in calls setEnabled, and in both cases the
	 * choice is then persisted and an event with a State label is tracked.
	 */
	private void analyticsSwitched(final boolean on) {
		if (on)
			KGAnalyticsManager.sharedInstance().setEnabled(on);

		UserDefaults defaults = new UserDefaults();
		// The key holds the opposite of the switch, so turning the switch off writes true and
		// savedAnalyticsIsEnabled negates it on read.
		defaults.setBool(!on, "KGAnalyticsManagerDisabled");
		defaults.synchronize();

		ArrayList<String> labelList = new ArrayList<>();
		labelList.add(on ? "State:Opted In" : "State:Opted Out");
		KGAnalyticsManager.sharedInstance().trackCurrentScreenEvent("AnalyticsTracking", labelList);
	}

	private boolean savedAnalyticsIsEnabled() {
		UserDefaults defaults = new UserDefaults();
		return !defaults.boolForKey("KGAnalyticsManagerDisabled");
	}

	protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.settings_privacy, container, false);

		TextView textSettings = (TextView) v.findViewById(R.id.settings_title);
		PPStringUtils.setTextView(R.string.pugpig_title_settings_privacy, textSettings);

		TextView labelPolicy = (TextView) v.findViewById(R.id.policy_label);
		PPStringUtils.setTextView(R.string.pugpig_title_privacy, labelPolicy);

		if (labelPolicy.getText() == null || labelPolicy.getText().equals(""))
			labelPolicy.setVisibility(View.GONE);

		TextView textPolicy = (TextView) v.findViewById(R.id.policy_copy);
		PPStringUtils.setHTML(R.string.pugpig_copy_privacy, textPolicy);

		if (textPolicy.getText() == null || textPolicy.getText().equals(""))
			textPolicy.setVisibility(View.GONE);

		// True when either the plain or the aggregate analytics dictionary has one or more keys;
		// with both empty the opt-out controls stay hidden.
		boolean hasAnalyticData = (PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0 || PPConfig.sharedConfig().aggregateAnalyticsDictionary().allKeys().size() > 0) ? true : false;
		if (PPConfig.sharedConfig().enableAnalyticsOptOut() && hasAnalyticData) {
			TextView labelAnalytics = (TextView) v.findViewById(R.id.analytics_label);
			PPStringUtils.setTextView(R.string.pugpig_title_analytics, labelAnalytics);
			labelAnalytics.setVisibility(View.VISIBLE);

			Switch switchAnalytics = (Switch) v.findViewById(R.id.analytics_toggle);
			switchAnalytics.setVisibility(View.VISIBLE);
			// The checked state is set before the listener is attached, so restoring the saved
			// value does not call analyticsSwitched or track an event.
			switchAnalytics.setChecked(savedAnalyticsIsEnabled());

			switchAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					analyticsSwitched(isChecked);
				}
			});

			switchAnalytics.setTextOn(PPStringUtils.get(R.string.app_yes));
			switchAnalytics.setTextOff(PPStringUtils.get(R.string.app_no));

			TextView textAnalytics = (TextView) v.findViewById(R.id.analytics_copy);
			PPStringUtils.setHTML(R.string.pugpig_copy_analytics, textAnalytics);
			textAnalytics.setVisibility(View.VISIBLE);
		}

		return v;
	}
}
