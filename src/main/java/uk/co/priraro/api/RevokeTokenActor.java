/*
 * Acts on the reply to a token revoke request. On 200 it clears the AppSettings Now access flag
 * and starts GetAuthCodeService to request a new auth code. On 400, held in the constant named
 * NOT_FOUND, it only logs, and other statuses or a null response change nothing. Each response is
 * passed on to the superclass.
 */
package uk.co.priraro.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mutualmobile.androidshared.log.Logger;
import com.novoda.lib.httpservice.actor.Actor;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

import uk.co.priraro.service.now.GetAuthCodeService;
import uk.co.priraro.util.AppSettings;

public class RevokeTokenActor extends Actor {
    public static final int SUCCESSFUL = 200;

    private static final int NOT_FOUND = 400;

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
        if (response != null && response.getStatusLine().getStatusCode() == SUCCESSFUL) {
            actUpon200(response);
        } else if (response != null && response.getStatusLine().getStatusCode() == NOT_FOUND) {
            Logger.logInfo(RevokeTokenActor.class.getSimpleName(), "Error revoking token");
        }
        super.onResponseReceived(response);
    }

    private void actUpon200(HttpResponse response) {
        AppSettings.setNowAccess(getHttpContext(), false);
        // The flag is cleared first, so it already reads false when GetAuthCodeService starts; the
        // service is started from the application context.
        getAuthCode(getHttpContext().getApplicationContext());
    }

    private void getAuthCode(Context context) {
        Intent getAuthCodeIntent = new Intent(context, GetAuthCodeService.class);
        // Same extra as in NowTokenExistsActor: server_method_url names the GetAuthCode method.
        getAuthCodeIntent.putExtra("server_method_url", "GetAuthCode");
        context.startService(getAuthCodeIntent);
    }

}
