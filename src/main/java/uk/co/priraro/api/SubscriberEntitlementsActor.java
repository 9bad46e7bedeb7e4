/*
 * Sends a JSON request and reports its HTTP status to a ResultReceiver taken from the intent under
 * RESULT_RECEIVER_KEY. onPreprocess sets JSON Accept and content-type headers. onResponseReceived
 * treats 201 Created as success, recording in preferences that the payload was sent and marking
 * the application's SubscriberManager as a subscriber before reporting. Other statuses are
 * forwarded as the result code, and a missing response as ERROR_CODE_UNKNOWN.
 */
package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.novoda.lib.httpservice.actor.Actor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.PreferenceUtil;

public class SubscriberEntitlementsActor extends Actor {

	public static final String RESULT_RECEIVER_KEY = "resultReceiver";
	/**
	 * Only 201 counts as success; a 200 reply takes the failure path and is forwarded as 200.
	 */
	public static final int SUCCESSFUL = HttpStatus.SC_CREATED;
	private ResultReceiver receiver;
	/**
	 * Result code used when there is no response and so no HTTP status to forward.
	 */
	private int ERROR_CODE_UNKNOWN = 666;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = (ResultReceiver) getIntent()
				.getParcelableExtra(RESULT_RECEIVER_KEY);
	}

	@Override
	public void onPreprocess(HttpUriRequest request, HttpContext httpContext) {
		request.setHeader("Accept", "application/json");
		request.setHeader("content-type", "application/json");
		super.onPreprocess(request, httpContext);
	}

	@Override
	public boolean onResponseError(int statusCode) {
		// DO NOTHING, LET IT BE A SILENT FAILURE.
		return true;
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
		Bundle bundle = new Bundle();
		if (response != null
				&& response.getStatusLine().getStatusCode() == SUCCESSFUL) {
			actUponSuccess(response, bundle);
		} else {
			// The raw HTTP status becomes the result code, for example a 400 reply reaches the
			// receiver as 400 with an empty bundle.
			if (response != null)
				receiver.send(response.getStatusLine().getStatusCode(), bundle);
			else {
				receiver.send(ERROR_CODE_UNKNOWN, bundle);
			}
		}
		super.onResponseReceived(response);
	}

	/**
	 * The application context is cast to SubscriberManager, so the application class must
	 * implement it or this throws; both flags are set before the receiver hears of success.
	 */
	private void actUponSuccess(HttpResponse response, Bundle bundle) {
		// Once successful --> mark the payload as sent
		PreferenceUtil.setGoogleEconomistPayloadSent(getHttpContext(), true);

		((SubscriberManager) getHttpContext().getApplicationContext())
				.setSubscriber(true);

		receiver.send(response.getStatusLine().getStatusCode(), bundle);

	}

}
