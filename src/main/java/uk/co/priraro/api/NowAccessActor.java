/*
 * Handles the reply to a Now access request: it sends requests that accept JSON and are
 * form-encoded, and it turns the reply's status into the AppSettings Now access flag. 200 and 201
 * set the flag to true, 500 and 503 set it to false, and any other status leaves it as it was.
 * Every response is then passed to the superclass.
 */
package uk.co.priraro.api;

import android.os.Bundle;

import com.mutualmobile.androidshared.log.Logger;
import com.novoda.lib.httpservice.actor.Actor;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

import uk.co.priraro.util.AppSettings;

public class NowAccessActor extends Actor {
    public static final int SUCCESSFUL = 200;
    public static final int CREATED = 201;
    private static final int INTERNAL_ERROR = 500;
    private static final int SERVICE_UNAVAILABLE = 503;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public boolean onResponseError(int responseCode) {
        return true;
    }

    @Override
    public void onThrowable(Throwable throwable) {
        super.onThrowable(throwable);
    }

    @Override
    public void onPreprocess(HttpUriRequest uriRequest, HttpContext httpContext) {
        uriRequest.setHeader("Accept", "application/json");
        uriRequest.setHeader("content-type", "application/x-www-form-urlencoded");
        super.onPreprocess(uriRequest, httpContext);
    }

    @Override
    public void onResponseReceived(HttpResponse response) {
        if (response.getStatusLine().getStatusCode() == SUCCESSFUL || response.getStatusLine().getStatusCode() == CREATED) {
            actUpon200(response);
        } else if (response.getStatusLine().getStatusCode() == INTERNAL_ERROR || response.getStatusLine().getStatusCode() == SERVICE_UNAVAILABLE) {
            actUpon500(response);
        }
        super.onResponseReceived(response);
    }

    private void actUpon500(HttpResponse response) {
        AppSettings.setNowAccess(getHttpContext(), false);
    }

    private void actUpon200(HttpResponse response) {
        try {
            // Writes only when the flag is currently false, so a repeated success costs one read
            // and no write.
            boolean bool = AppSettings.hasNowAccess(getHttpContext());
            if (!bool) {
                AppSettings.setNowAccess(getHttpContext(), true);
            }
        } catch (Exception e) {
            // Any exception while reading or writing the setting is logged, and the flag is left
            // unchanged.
            Logger.logError(NowTokenExistsActor.class.getSimpleName(), "Error parsing data",
                    e);
        }
    }
}
