/*
 * Handles a broadcast in two steps. First it records a "Referral" page view in a short Google
 * Analytics session that is started, dispatched and stopped within this call. Then, for an
 * install-referrer broadcast, it saves the referrer's utm_campaign and utm_medium values to
 * preferences.
 */
package uk.co.priraro.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

import uk.co.priraro.util.PreferenceUtil;

public class ReferralReceiver extends AnalyticsReceiver {

	private final static String UI_CODE = "UA-00000000-0";

	@Override
	public void onReceive(final Context context, final Intent intent) {

		//for tracking traffic within app
		super.onReceive(context, intent);
		GoogleAnalyticsTracker t = GoogleAnalyticsTracker.getInstance();
		if (t != null) {
			t.startNewSession(UI_CODE, context);
			t.trackPageView("Referral");
			t.dispatch();
			t.stopSession();
		}
		
		//for tracking referrals from AppStore
		try {	
			String referrer = intent.getStringExtra("referrer");
			// Both the action and a non-null referrer are required. Empty parsed values are
			// skipped, so a campaign or medium stored earlier is not overwritten with blank text.
			if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
				Map<String, String> map = getMap(referrer);
				if(map.containsKey("utm_campaign")){
					String campaign = map.get("utm_campaign");
					if(!TextUtils.isEmpty(campaign)){
						PreferenceUtil.setReferralCampaign(context, campaign);
					}
				}
				if(map.containsKey("utm_medium")){
					String medium = map.get("utm_medium");
					if(!TextUtils.isEmpty(medium)){
						PreferenceUtil.setReferralMedium(context, medium);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	// Parses "key=value&key=value", stopping at the first malformed pair
	private Map<String, String> getMap(String s) {
		// For "utm_medium=cpc&utm_campaign=spring" both pairs are kept; for "a=1&b&utm_medium=cpc"
		// only a is kept. Values are not URL-decoded.
		String[] items = s.split("&");
		HashMap<String, String> result = new HashMap<String, String>();

		for (String item : items) {
			String[] split = item.split("=");
			if (split.length == 2) {
				result.put(split[0], split[1]);
			} else {
				break;
			}
		}
		return result;
	}
}
