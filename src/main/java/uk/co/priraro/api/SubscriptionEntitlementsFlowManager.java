/*
 * Starts a claim service call for the order recorded in the stored subscription payload and turns
 * its result code into a success or failure callback. getInstance keeps one shared instance and
 * replaces its callback on every call, so only the most recent caller is notified.
 * startEntitlementsFlow reads the payload from preferences, takes its orderId and builds the
 * intent with Intents.getClaimIntent, the stored user JSON key and an anonymous ResultReceiver,
 * then starts the service.
 */
package uk.co.priraro.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.mutualmobile.androidshared.utils.MMLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.util.PreferenceUtil;

public class SubscriptionEntitlementsFlowManager {

	/**
	 * Exactly one of these methods is called for each result the claim call delivers.
	 */
	public interface onEntitlementsSet {
		public void entitlementsSetSuccessfully();

		public void entitlementsSetFailure();
	}

	/**
	 * Created on the first getInstance call and shared by every later caller.
	 */
	private static SubscriptionEntitlementsFlowManager subscriptionEntitlementFlowManager = null;

	private onEntitlementsSet entitlementSetCallBack;

	public static SubscriptionEntitlementsFlowManager getInstance(
			onEntitlementsSet entitlementsSetCallBack) {
		if (subscriptionEntitlementFlowManager == null) {
			subscriptionEntitlementFlowManager = new SubscriptionEntitlementsFlowManager();
		}

		// The callback is replaced even when null is passed, and then later results are dropped.
		subscriptionEntitlementFlowManager.entitlementSetCallBack = entitlementsSetCallBack;
		return subscriptionEntitlementFlowManager;
	}

	public void startEntitlementsFlow(final Context context) {
		try {
			String payload = PreferenceUtil
					.getGoogleSubscriptionPayLoad(context);
			JSONObject jsonObject = JSONObjectInstrumentation.init(payload);

			// A payload that is not JSON or has no orderId throws JSONException, which is logged
			// below; no service is started and neither callback fires.
			String orderId = jsonObject.getString("orderId");

			Intent serviceIntent = Intents.getClaimIntent(context,
					orderId, PreferenceUtil.getUserJsonKey(context),
					new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode,
								Bundle resultData) {
                            // Only 201 counts as success; any other code, for example 400 or 666,
                            // calls entitlementsSetFailure.
                            if(resultCode == HttpStatus.SC_CREATED) {
                                // The field is read when the result arrives, so it is whichever
                                // callback getInstance set last, not the one present when the flow
                                // started.
                                if(entitlementSetCallBack != null) {
                                    entitlementSetCallBack.entitlementsSetSuccessfully();
                                }
                            } else {
                                if(entitlementSetCallBack != null) {
                                    entitlementSetCallBack.entitlementsSetFailure();
                                }
                            }
						}
					});
			context.startService(serviceIntent);
		} catch (JSONException e) {
			MMLogger.logError(SubscriptionEntitlementsFlowManager.class
					.getSimpleName(), "Error getting orderId", e);
		}

	}
}
