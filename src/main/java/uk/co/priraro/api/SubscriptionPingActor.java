/*
 * Performs a subscription ping and returns the part of the JSON reply for the user's stored region
 * to a ResultReceiver taken from the intent under RESULT_RECEIVER_KEY. A 200 reply goes to
 * actUpon200, which sends 200 with that region's JSON array, as a string, under REGION_DETAILS.
 * Any other status is forwarded as the result code with an empty bundle. A null response, a
 * throwable or a failure while reading the reply all send ERROR_CODE_UNKNOWN, while
 * onResponseError returns true and sends nothing.
 */
package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.novoda.lib.httpservice.actor.Actor;
import com.novoda.lib.httpservice.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.priraro.util.PreferenceUtil;

/**
 * {@link Actor} class representing call for a subscription ping.
 */
public class SubscriptionPingActor extends Actor {

	/**
	 * Bundle key under which the region's array text is returned on success.
	 */
	public static String REGION_DETAILS = "region_details";
	public static final String RESULT_RECEIVER_KEY = "resultReceiver";
	public static final String PRODUCT_ID = "productId";
	public static final String LABEL = "label";

	public static final int SUCCESSFUL = HttpStatus.SC_OK;
	private ResultReceiver receiver;
	/**
	 * Result code sent when there is no response or the 200 reply could not be read.
	 */
	private int ERROR_CODE_UNKNOWN = 666;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiver = (ResultReceiver) getIntent()
				.getParcelableExtra(RESULT_RECEIVER_KEY);
	}

	@Override
	public boolean onResponseError(int statusCode) {
		// DO NOTHING, LET IT BE A SILENT FAILURE.
		return true;
	}

	@Override
	public void onThrowable(Throwable throwable) {
		Bundle bundle = new Bundle();
		// The receiver is used without a null check, so the intent must carry one under
		// RESULT_RECEIVER_KEY.
		receiver.send(ERROR_CODE_UNKNOWN, bundle);
		super.onThrowable(throwable);
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
		Bundle bundle = new Bundle();
		// Only 200 counts as success; a 304 reply, for example, reaches the receiver as 304 with
		// an empty bundle.
		if (response != null && response.getStatusLine().getStatusCode() == SUCCESSFUL) {
			actUpon200(response, bundle);
		} else {
			if (response != null) {
				receiver.send(response.getStatusLine().getStatusCode(), bundle);
			} else {
				receiver.send(ERROR_CODE_UNKNOWN, bundle);
			}
		}
		super.onResponseReceived(response);
	}

	private void actUpon200(HttpResponse response, Bundle bundle) {
		JSONObject jSubDetails;
		try {
			String jsonString = EntityUtils.toString(response.getEntity());
			jSubDetails = JSONObjectInstrumentation.init(jsonString);
			
			// The array is looked up under the name() of the stored region, so a region whose name
			// is R reads the array under key R; a missing key or a non-array value throws
			// JSONException into the catch below.
			JSONArray jRegion = jSubDetails.getJSONArray(PreferenceUtil.getRegion(getHttpContext()).name());
			// getJSONArray returns a JSONArray, so the first branch is the one taken and the array
			// is turned back into its JSON text.
			bundle.putString(REGION_DETAILS,
					jRegion instanceof JSONArray ?
		   		                                  JSONArrayInstrumentation.toString((JSONArray) jRegion)
		   		                                : jRegion.toString());
			receiver.send(response.getStatusLine().getStatusCode(), bundle);
		} catch (Exception e) {
			if (Log.errorLoggingEnabled()) {
				Log.e("error upon registration", e);
			}

			// 200 is sent only after REGION_DETAILS has been stored, so a receiver that gets 200
			// can rely on that key.
			receiver.send(ERROR_CODE_UNKNOWN, bundle);
		}
	}

	/**
	 * Only delegates, so unlike the other actors no Accept or content-type headers are set for
	 * this call.
	 */
	@Override
	public void onPreprocess(HttpUriRequest request, HttpContext httpContext) {
		super.onPreprocess(request, httpContext);
	}
}
