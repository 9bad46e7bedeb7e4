// Stand-in for novoda's httpservice library class com.novoda.lib.httpservice.actor.Actor (public
// library, not served by any registry): the per-request hooks the HTTP service calls, in this
// order: attach (with onCreate), onPreprocess, then onResponseError (status not 2xx; true goes on) and
// onResponseReceived, then onPostprocess; onThrowable when the call throws.
package com.novoda.lib.httpservice.actor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.novoda.lib.httpservice.utils.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Actor {

    private Intent intent;
    private Context context;

    /** Called by the service first: keeps the request's context and intent, then runs onCreate. */
    public final void attach(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        onCreate(intent.getExtras());
    }

    public Intent getIntent() {
        return intent;
    }

    public Context getHttpContext() {
        return context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (Log.verboseLoggingEnabled()) Log.v("actor " + getClass().getSimpleName() + " for " + intent);
    }

    public void onPreprocess(HttpUriRequest request, HttpContext context) {
        if (Log.verboseLoggingEnabled()) Log.v(request.getRequestLine().toString());
    }

    /** Returns whether the error response still goes to onResponseReceived. */
    public boolean onResponseError(int statusCode) {
        if (Log.verboseLoggingEnabled()) Log.v("status " + statusCode + " for " + intent);
        return false;
    }

    /** Releases what is left of the response body. */
    public void onResponseReceived(HttpResponse response) {
        if (response != null) {
            try {
                EntityUtils.consume(response.getEntity());
            } catch (IOException e) {
                Log.e("could not release the response", e);
            }
        }
    }

    public void onPostprocess(HttpResponse response, HttpContext context) {
        if (Log.verboseLoggingEnabled()) Log.v("done " + response.getStatusLine() + " for " + intent);
    }

    public void onThrowable(Throwable throwable) {
        Log.e("request failed: " + intent, throwable);
    }
}
