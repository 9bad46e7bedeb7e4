/*
 * Sends a form-encoded request and reports its HTTP status to a ResultReceiver from the intent
 * under RESULT_RECEIVER_KEY. onResponseReceived accepts 201 Created and 403 Forbidden as success
 * and forwards their status code. Other statuses are forwarded unchanged, and a null response or a
 * throwable reported through onThrowable both become ERROR_CODE_UNKNOWN. onResponseError returns
 * true without sending anything, and every bundle sent is empty, so receivers only get a code.
 */
package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.novoda.lib.httpservice.actor.Actor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class SubscriptionCompletionActor extends Actor {

    public static final String RESULT_RECEIVER_KEY = "resultReceiver";
    public static final String LOCATION_HEADER = "Location";
    public static final int SUCCESSFUL = HttpStatus.SC_CREATED;
    public static final int DUPLICATE = HttpStatus.SC_FORBIDDEN; // still treated as successful
    private ResultReceiver receiver;
    /**
     * Result code sent when no HTTP status is available, after a null response or a throwable.
     */
    private int ERROR_CODE_UNKNOWN = 666;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = (ResultReceiver) getIntent().getParcelableExtra(RESULT_RECEIVER_KEY);
    }

    @Override
    public void onPreprocess(HttpUriRequest request, HttpContext httpContext) {
        request.setHeader("Accept", "application/json");
        // The body is sent form-encoded while the reply is asked for as JSON.
        request.setHeader("content-type", "application/x-www-form-urlencoded");
        super.onPreprocess(request, httpContext);
    }

    @Override
    public boolean onResponseError(int statusCode) {
        // DO NOTHING, LET IT BE A SILENT FAILURE.
        return true;
    }

    @Override
    public void onThrowable(Throwable throwable) {
        Bundle bundle = new Bundle();
        // The receiver is used without a null check here and in onResponseReceived, so the intent
        // must carry one under RESULT_RECEIVER_KEY.
        receiver.send(ERROR_CODE_UNKNOWN, bundle);
        super.onThrowable(throwable);
    }


    @Override
    public void onResponseReceived(HttpResponse response) {
        Bundle bundle = new Bundle();
        // A 403 reply goes through actUponSuccess and reaches the receiver as 403; a 500 reply
        // takes the else branch and reaches it as 500.
        if(response != null && (response.getStatusLine().getStatusCode() == SUCCESSFUL || response.getStatusLine().getStatusCode() == DUPLICATE)) {
            actUponSuccess(response, bundle);
        } else {
            if(response != null) {
                receiver.send(response.getStatusLine().getStatusCode(), bundle);
            } else {
                receiver.send(ERROR_CODE_UNKNOWN, bundle);
            }
        }
        super.onResponseReceived(response);
    }

    /**
     * The actual status is sent, not a fixed success code, so a receiver can still tell 201 from
     * 403.
     */
    private void actUponSuccess(HttpResponse response, Bundle bundle) {
        receiver.send(response.getStatusLine().getStatusCode(), bundle);
    }


}
