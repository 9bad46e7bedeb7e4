/*
 * Handles an HTTP call whose JSON reply may carry an access level, and reports the outcome to a
 * ResultReceiver passed in the request intent under RESULT_RECEIVER. onCreate and
 * onResponseReceived both read that receiver from the intent. Error status codes go out as
 * BAD_REQUEST with the code attached, and reply bodies go through callback, which chooses
 * RESULT_OK or RESULT_KO. Each send is skipped when the intent carried no receiver.
 */
package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.mutualmobile.androidshared.utils.MMLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.novoda.lib.httpservice.actor.Actor;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.util.Log;

public class SubscriberActor extends Actor {

	public static final String ACCESS_LEVEL = "access_level";
	public static final String STATUS_CODE_KEY = "statusCode";
	public static final String RESPONSE_KEY = "response";
	public static final String RESULT_RECEIVER = "callback";

	private ResultReceiver receiver;

	/**
	 * Result codes sent to the receiver; the access level and raw body travel in the bundle, not
	 * in the code.
	 */
	public static final int BAD_REQUEST = 0;
	public static final int RESULT_OK = 1;
	public static final int RESULT_KO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = (ResultReceiver) getIntent().getParcelableExtra(
				RESULT_RECEIVER);
	}

	@Override
	public boolean onResponseError(int statusCode) {
		// The HTTP status is passed on under STATUS_CODE_KEY, for example 404 arrives as
		// BAD_REQUEST with statusCode 404.
		Bundle bundle = new Bundle();
		bundle.putInt(STATUS_CODE_KEY, statusCode);
		if (receiver != null)
			receiver.send(BAD_REQUEST, bundle);
		return super.onResponseError(statusCode);
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
		receiver = (ResultReceiver) getIntent().getParcelableExtra(
				RESULT_RECEIVER);
		try {
			callback(EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			Log.e("Server is probably down");
			if (receiver != null)
				receiver.send(SubscriberActor.RESULT_OK, new Bundle());
		}
		super.onResponseReceived(response);
	}

	private void callback(String response) {
		Bundle bundle = new Bundle();
		// The raw body is stored first, so both RESULT_OK and RESULT_KO carry it under
		// RESPONSE_KEY.
		bundle.putString(RESPONSE_KEY, response);
		MMLogger.logInfo("NewsReader",
				" subscriber actor callback response = " + response);

		try {
			JSONObject responseJobj = JSONObjectInstrumentation.init(response);

			// For a body of {"access_level": 2} the receiver gets RESULT_OK with ACCESS_LEVEL 2;
			// for {} it gets RESULT_KO.
			if (responseJobj.has("access_level")) {
                int accessLevel = responseJobj.getInt("access_level");
				bundle.putInt(ACCESS_LEVEL,accessLevel);
				if (receiver != null)
					receiver.send(RESULT_OK, bundle);
			} else {
				if (receiver != null)
					receiver.send(RESULT_KO, bundle);
			}

		} catch (JSONException e) {
			// A body that is not JSON, or an access_level that is not a number, ends here: it is
			// logged and the receiver gets no result at all.
			MMLogger.logError("NewsReader",
					"Server is probably down ", e);
		}
	}
}
