/*
 * Handles subscribe and activate actions. A user who is not logged in gets the same action and
 * data re-sent as an activity start; otherwise a browser view is opened on the target URL with
 * user query parameters added.
 */
package uk.co.priraro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;

public class SubscribeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Log.infoLoggingEnabled()) Log.i("Subscription/Activation received " + intent);
		if (!PreferenceUtil.isLoggedIn(context)) {
			// The new intent copies only the action and data, so extras are dropped;
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
			Intent returnIntent = new Intent(intent.getAction());
			returnIntent.setData(intent.getData());
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(returnIntent);
			return;
		}
		startBrowser(context, intent);
	}
	
	private void startBrowser(Context context, Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		String user = PreferenceUtil.getUser(context);
		String email = PreferenceUtil.getEmail(context);
		Intent myIntent;
		// The action is compared ignoring case; for subscribe, a missing data URI falls back to
		// the subscribe URL stored in preferences.
		if ("uk.co.priraro.actions.SUBSCRIBE".equalsIgnoreCase(action)) {
			if(data == null){
				data = Uri.parse(PreferenceUtil.getSubscribeURL(context));
			}
			myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String countryCode = Locale.getDefault().getCountry();
			// Appends the locale's country code, the user and email values and the fixed prd, prm
			// and b values; appendQueryParameter encodes each value.
			Uri url = data.buildUpon().appendQueryParameter("cc", countryCode).appendQueryParameter("uj", user).appendQueryParameter("prd", "EDG").appendQueryParameter("prm", "DAAG").appendQueryParameter("b", "econ-ipad://subscribe").appendQueryParameter("e", email).build();
			myIntent.setData(url);
			context.startActivity(myIntent);
		} else if ("uk.co.priraro.actions.ACTIVATE".equalsIgnoreCase(action)) { 
			myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String countryCode = Locale.getDefault().getCountry();
			Uri url = data.buildUpon().appendQueryParameter("cc", countryCode).appendQueryParameter("uj", user).build();
			myIntent.setData(url);
			context.startActivity(myIntent);
		}
 
	}
}
