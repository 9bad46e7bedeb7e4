package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.novoda.lib.httpservice.actor.Actor;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Hands the raw body of the log-in, authorisation and password-reset calls to the ResultReceiver
 * under "callback": RESULT_OK with the body under "response", BAD_REQUEST with the HTTP status
 * under "statusCode", RESULT_KO when the call or the read fails. The codes are those of
 * {@link SubscriberActor}.
 */
public class ResponseActor extends Actor {

	private ResultReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = getIntent().getParcelableExtra(SubscriberActor.RESULT_RECEIVER);
	}

	@Override
	public boolean onResponseError(int statusCode) {
		Bundle bundle = new Bundle();
		bundle.putInt(SubscriberActor.STATUS_CODE_KEY, statusCode);
		send(SubscriberActor.BAD_REQUEST, bundle);
		return super.onResponseError(statusCode);
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
		Bundle bundle = new Bundle();
		try {
			bundle.putString(SubscriberActor.RESPONSE_KEY, EntityUtils.toString(response.getEntity()).trim());
			send(SubscriberActor.RESULT_OK, bundle);
		} catch (Exception e) {
			send(SubscriberActor.RESULT_KO, bundle);
		}
		super.onResponseReceived(response);
	}

	@Override
	public void onThrowable(Throwable throwable) {
		send(SubscriberActor.RESULT_KO, new Bundle());
		super.onThrowable(throwable);
	}

	private void send(int code, Bundle bundle) {
		if (receiver != null) {
			receiver.send(code, bundle);
		}
	}
}
