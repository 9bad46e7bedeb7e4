/*
 * Handles the response to a token request. The token is read from the JSON body and stored with
 * PreferenceUtil together with the timestamp the launching intent supplied. The result goes to an
 * optional ResultReceiver as RESULT_OK (0) or RESULT_KO (1). Error status codes are reported as
 * RESULT_KO in onResponseError and then passed to the base class. Every use of the callback is
 * guarded, so the actor also works when no receiver was supplied.
 */
package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.novoda.lib.httpservice.actor.Actor;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import uk.co.priraro.util.Log;
import uk.co.priraro.util.PreferenceUtil;

/**
 * Obtains the proper token to be used for further invocation to the API
 * 
 */
public class ApplicationTokenActor extends Actor {
	public static final String TOKEN_KEY = "token";
	public static final String TIMESTAMP_KEY = "timestamp";

	public static final String RESULT_RECEIVER = "callback";
	public static final int RESULT_OK = 0;
	public static final int RESULT_KO = 1;
	private ResultReceiver callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.callback = getIntent().getParcelableExtra(RESULT_RECEIVER);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPreprocess(HttpUriRequest request, HttpContext context) {
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
		super.onPreprocess(request, context);
	}

	@Override
	public boolean onResponseError(int code) {
		if (Log.errorLoggingEnabled()) {
			Log.e("Wrong status code received from getting the application token: " + code);
		}

		if (this.callback != null) {
			this.callback.send(RESULT_KO, new Bundle());
		}

		return super.onResponseError(code);
	}

	@Override
	public void onResponseReceived(HttpResponse result) {
		try {
			// No status check is made here; a body without a token field throws and is reported as
			// RESULT_KO without logging.
			String response = EntityUtils.toString(result.getEntity());
			JSONObject json = JSONObjectInstrumentation.init(response);
			String token = json.getString(TOKEN_KEY);

			// Persist the token and its timestamp
			PreferenceUtil.setToken(getHttpContext(), token);
			// The timestamp comes from the request intent, not the response; if the extra is
			// absent, -1 is stored and sent.
			PreferenceUtil.setTimestamp(getHttpContext(), getIntent().getLongExtra(TIMESTAMP_KEY, -1));

			if (this.callback != null) {
				Bundle b = new Bundle();
				b.putString(TOKEN_KEY, token);
				b.putLong(TIMESTAMP_KEY, getIntent().getLongExtra(TIMESTAMP_KEY, -1));
				this.callback.send(RESULT_OK, b);
			}
			if (Log.verboseLoggingEnabled()) {
				Log.v("[ApplicationTokenActor] Received token");
			}
		} catch (Exception e) {
			if (this.callback != null) {
				this.callback.send(RESULT_KO, new Bundle());
			}
		}

		super.onResponseReceived(result);
	}

}
