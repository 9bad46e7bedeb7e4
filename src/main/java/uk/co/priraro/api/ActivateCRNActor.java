/*
 * Handles the HTTP response to an activation request and reports the outcome through a
 * ResultReceiver taken from the launching intent. onCreate must run first to fetch the receiver,
 * and onPreprocess marks the request body as form-encoded. onResponseReceived then turns the
 * response into one of three result codes: 1 for a valid activation, 0 for a rejected one and 666
 * for anything else.
 */
package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.novoda.lib.httpservice.actor.Actor;
import com.novoda.lib.httpservice.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActivateCRNActor extends Actor {
	
	private static final String MESSAGE = "message";
	private static final String VALID = "valid";
	public static final int ACTIVATION_FAILED = 0;
	public static final int ACTIVATION_WAS_SUCCESSFUL = 1;
	public static final String ACTIVATION_MESSAGE_KEY = "errorMessage";
	public static final String RESULT_RECEIVER_KEY = "resultReceiver";
	public static final int ERROR_CODE_UNKNOWN = 666;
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
		// A null response or any status other than 200 yields 666 with an empty bundle.
		if(result != null && result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			actUpon200(result);
		} else {
			this.receiver.send(ERROR_CODE_UNKNOWN, new Bundle());
		}
		super.onResponseReceived(result);
	}

	private void actUpon200(HttpResponse result) {
		try {
			String jsonAsString = EntityUtils.toString(result.getEntity());
			// A body such as {"valid":false,"message":"expired"} sends code 0 with "expired" under
			// errorMessage; the message is passed on for both outcomes.
			JSONObject json = JSONObjectInstrumentation.init(jsonAsString);
			boolean valid = json.getBoolean(VALID);
			String message = json.getString(MESSAGE);
			Bundle b = new Bundle();
			b.putString(ACTIVATION_MESSAGE_KEY, message);
			if(valid) {
				this.receiver.send(ACTIVATION_WAS_SUCCESSFUL, b);
			} else {			
				this.receiver.send(ACTIVATION_FAILED, b);
			}
		} catch (Exception e) {
			if (Log.errorLoggingEnabled()) Log.e("error upon registration", e);
			this.receiver.send(ERROR_CODE_UNKNOWN, new Bundle());
		}
	}
}
