/*
 * On each Firebase token refresh, logs the new token, clears the stored Firebase preferences, then
 * calls FirebaseUtils.setPropertiesAndTopics, in that order.
 */
package com.altero.pugpig.net.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.utils.PreferenceUtils;

public class FirebaseInstanceIdServiceImpl extends FirebaseInstanceIdService
{
	private static final String TAG = "FirebaseIdService";
	public static final String TOPIC_DEVELOPER = "developer";

	@Override
	public void onTokenRefresh()
	{
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		PPLog.Log("FirebaseInstanceIdServiceImpl: Refreshed token: %s", refreshedToken);
		// Runs before setPropertiesAndTopics, which therefore sees the preferences as left by
		// clearAllFirebasePrefs.
		PreferenceUtils.clearAllFirebasePrefs(FirebaseInstanceIdServiceImpl.this);
		FirebaseUtils.setPropertiesAndTopics();
	}

}
