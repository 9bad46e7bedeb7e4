/*
 * Handles the HTTP response to a sign-up request and reports to a ResultReceiver that onCreate
 * reads from the launching intent. Status 200 leads to the user string being read from the JSON
 * body, stored through PreferenceUtil and then sent with code 1. Status 405 is forwarded as code
 * 405. Anything else, including a null response or a failure while reading or saving, sends 666
 * with an empty bundle.
 */
package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.novoda.lib.httpservice.actor.Actor;
import com.novoda.lib.httpservice.utils.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.util.PreferenceUtil;

public class AddUserActor extends Actor {
	
	public static final int ERROR_CODE_UNKNOWN = 666;
	public static final int INVALID_EXISTING_EMAIL = 405;
	public static final int USER_SIGNED_UP_SUCCESSFULLY = 1;
	public static final String USER_KEY = "user";
	public static final String RESULT_RECEIVER_KEY = "resultReceiver";
	private ResultReceiver receiver;

	@Override
	protected void onCreate(Bundle arg) {
		super.onCreate(arg);
		this.receiver = getIntent().getParcelableExtra(RESULT_RECEIVER_KEY);
	}

	@Override
	public void onPreprocess(HttpUriRequest request, HttpContext context) {
		request.setHeader("content-type", "application/x-www-form-urlencoded");
		super.onPreprocess(request, context);
	}
	
	@Override
	public boolean onResponseError(int code) {
		return true;
	}
	
	@Override
	public void onResponseReceived(HttpResponse result) {
		if(result != null && result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			actUpon200(result);
		} else if(result != null && result.getStatusLine().getStatusCode() == INVALID_EXISTING_EMAIL) {
			this.receiver.send(INVALID_EXISTING_EMAIL, new Bundle());
		} else {
			this.receiver.send(ERROR_CODE_UNKNOWN, new Bundle());
		}
		super.onResponseReceived(result);
	}

	private void actUpon200(HttpResponse result) {
		try {
			String userString = getUserDataFromJsonIn(result);
			// Saving happens before the success callback, so if saveUser throws, the caller gets
			// 666 rather than code 1.
			PreferenceUtil.saveUser(getHttpContext(), userString);
			sendSuccessfulResultAndData(userString);
		} catch (Exception e) {
			if (Log.errorLoggingEnabled()) Log.e("error upon registration", e);
			this.receiver.send(ERROR_CODE_UNKNOWN, new Bundle());
		}
	}

	/**
	 * Returns the "user" field as a string; a missing field throws JSONException, which actUpon200
	 * turns into 666.
	 */
	private String getUserDataFromJsonIn(HttpResponse result) throws IOException, JSONException {
		String jsonAsString = EntityUtils.toString(result.getEntity());
		JSONObject json = JSONObjectInstrumentation.init(jsonAsString);
		return json.getString("user");
	}

	private void sendSuccessfulResultAndData(String userString) {
		Bundle b = new Bundle();
		// USER_KEY matches the JSON key, so the bundle carries the same value the server returned
		// under "user".
		b.putString(USER_KEY, userString);
		this.receiver.send(USER_SIGNED_UP_SUCCESSFULLY, b);
	}
}
