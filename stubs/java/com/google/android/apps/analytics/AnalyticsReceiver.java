// Stand-in for the old Google Analytics for Android (v1/v2, com.google.android.apps.analytics, no Maven
// coordinates) install-referrer receiver: keeps the referrer of the last INSTALL_REFERRER broadcast,
// which tests read with getReferrer(). No network.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver
{
	private static String referrer;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && intent.getStringExtra("referrer") != null) {
			synchronized (AnalyticsReceiver.class) {
				referrer = intent.getStringExtra("referrer");
			}
		}
	}

	public static synchronized String getReferrer()
	{
		return referrer;
	}
}
