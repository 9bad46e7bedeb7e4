/*
 * Drives login for a LoginView: it checks the email, checks the network, then starts a login
 * service call and handles its result later through a broadcast receiver. The callback placed in
 * the service intent is created with the same action the receiver's filter listens for, so the
 * receiver must be registered before the result arrives. On success it stores the returned user
 * data plus the view's email and password, and may update the subscriber flag on the context.
 */
package uk.co.priraro.activity.fragment.splitscreen.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import uk.co.priraro.activity.dialog.DialogManager;
import uk.co.priraro.activity.fragment.splitscreen.views.LoginView;
import uk.co.priraro.api.Intents;
import uk.co.priraro.api.ServiceCallResultBroadcastReceiver;
import uk.co.priraro.api.ServiceCallResultReceiver;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.AccountUtils;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.network.NetUtils;

public class LoginController {

	private static final String ACTION_LOG_IN_RESULT = "uk.co.priraro.action.receiver.result.LOG_IN";
	private final BroadcastReceiver loginResultReceiver = new ServiceCallResultBroadcastReceiver() {

		@Override
		protected void onReceive(Intent intent, int resultCode, Bundle resultData) {
			dialogManager.dismissLoadingDialog();

			if (Log.infoLoggingEnabled()) {
				Log.i("[Login]: Login received " + resultCode + " " + resultData);
			}

			handleResult(resultCode, resultData);
		}

		private void handleResult(int resultCode, Bundle resultData) {
			// Code 0 is a failed request whose statusCode picks the dialog, 1 is success and 2 is
			// a server error. Any other code only dismisses the loading dialog.
			if (resultCode == 0) {
				handleBadRequest(resultData);
			} else if (resultCode == 1) {
				handleLoginSuccessfully(resultData);
			} else if (resultCode == 2) {
				dialogManager.showServerErrorDialog();
			}
		}

		private void handleBadRequest(Bundle resultData) {
			// Only HTTP 400 is treated as bad credentials; any other status, for example 500,
			// shows the server error dialog.
			if (resultData.getInt("statusCode") == 400) {
				dialogManager.showInvalidCredentialsDialog();
			} else {
				dialogManager.showServerErrorDialog();
			}
		}

		private void handleLoginSuccessfully(Bundle resultData) {
			String response = resultData.getString("response");
			saveToPreference(response);
			
			// The flag is applied only when the key is present, so a missing key leaves the
			// current subscriber state unchanged.
			if (resultData.containsKey("isSubscriber")) {
				boolean isSub = resultData.getBoolean("isSubscriber");
				setSubscriber(isSub);
			}
			
			loginView.onLoginFinished();
		}

	};
	private final LoginView loginView;
	private final DialogManager dialogManager;
	private final Context context;

	public LoginController(Context context, DialogManager dialogManager, LoginView loginView) {
		this.dialogManager = dialogManager;
		this.context = context;
		this.loginView = loginView;
	}
	
	public void registerLoginResultReceiver() {
		IntentFilter loginResultFilter = new IntentFilter(ACTION_LOG_IN_RESULT);
		context.registerReceiver(loginResultReceiver, loginResultFilter);
	}

	public void unregisterLoginResultReceiver() {
		context.unregisterReceiver(loginResultReceiver);
	}

	public void startLoginProcess() {
		// Cleared first so that a warning from an earlier failed attempt does not linger when this
		// one passes.
		loginView.hideInvalidDetailsWarning();
		
		if (emailIsNotValid()) {
			dialogManager.showInvalidEmail();
			loginView.showInvalidDetailsWarning();
		} else if (NetUtils.isNetworkConnected(context, dialogManager)) {
			startLoginCall();
		}
	}

	private boolean emailIsNotValid() {
		String email = loginView.getEmail();
		return !AccountUtils.isEmailValid(email);
	}
	
	private void startLoginCall() {
		dialogManager.showLoadingDialog();
		Intent intent = Intents.getLogin(context, loginView.getEmail(), loginView.getPassword());
		ResultReceiver callResult = new ServiceCallResultReceiver(context, ACTION_LOG_IN_RESULT);
		intent.putExtra("callback", callResult);
		context.startService(intent);
	}
	
	private void saveToPreference(String user) {
		PreferenceUtil.saveUser(context, user);
        String email = loginView.getEmail();
		PreferenceUtil.saveEmail(context, email);
        String password = loginView.getPassword();
		PreferenceUtil.savePassword(context, password);
	}

    /**
     * Requires the context given to the constructor to implement SubscriberManager, otherwise the
     * cast throws ClassCastException.
     */
    private void setSubscriber(boolean isSubscriber) {
    	((SubscriberManager) context).setSubscriber(isSubscriber);
    }
}
