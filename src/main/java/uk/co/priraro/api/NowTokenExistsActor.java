/*
 * Acts on the reply to a check of whether a Now token exists. On 200 it parses the body into
 * NowTokenModelExists: a message equal to EXISTS (1) sets the AppSettings Now access flag to true,
 * and any other value sets it false and starts GetAuthCodeService to fetch a new code. On 404 it
 * starts that service without touching the flag. Other statuses and a null response change
 * nothing, but each response still goes to super.onResponseReceived.
 */
package uk.co.priraro.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mutualmobile.androidshared.json.parser.JsonParser;
import com.mutualmobile.androidshared.log.Logger;
import com.novoda.lib.httpservice.actor.Actor;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import uk.co.priraro.api.now.model.NowTokenModelExists;
import uk.co.priraro.service.now.GetAuthCodeService;
import uk.co.priraro.util.AppSettings;

public class NowTokenExistsActor extends Actor {
    public static final int SUCCESSFUL = 200;

    private static final int EXISTS = 1;

    private static final int NOT_FOUND = 404;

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
        super.onPreprocess(uriRequest, httpContext);
    }

    @Override
    public void onResponseReceived(HttpResponse response) {
        // Null is checked in both branches, so a missing response skips straight to super instead
        // of throwing.
        if (response != null && response.getStatusLine().getStatusCode() == SUCCESSFUL) {
            actUpon200(response);
        } else if (response != null && response.getStatusLine().getStatusCode() == NOT_FOUND) {
            actUpon404(response);
        }
        super.onResponseReceived(response);
    }

    private void actUpon404(HttpResponse response) {
        getAuthCode(getHttpContext());
    }

    private void actUpon200(HttpResponse response) {
        try {
            // Reads the whole entity as a string; a read or parse failure, or a null model, lands
            // in the catch below, which logs and leaves the flag as it was.
            String jsonAsString = EntityUtils.toString(response.getEntity());
            NowTokenModelExists nowTokenModel = new JsonParser().getEntityForJson(
                    jsonAsString, NowTokenModelExists.class);
            if (nowTokenModel.message != EXISTS) {
                AppSettings.setNowAccess(getHttpContext(), false);
                getAuthCode(getHttpContext());
            } else {
                AppSettings.setNowAccess(getHttpContext(), true);
            }
        } catch (Exception e) {
            Logger
                    .logError(NowTokenExistsActor.class.getSimpleName(), "Error parsing data",
                            e);
        }
    }

    private void getAuthCode(Context context) {
        Intent getAuthCodeIntent = new Intent(context, GetAuthCodeService.class);
        // The service gets server_method_url set to GetAuthCode; RevokeTokenActor starts it the
        // same way.
        getAuthCodeIntent.putExtra("server_method_url", "GetAuthCode");
        context.startService(getAuthCodeIntent);
    }

}
