/*
 * Fetches ad JSON and hands the outcome to a ResultReceiver taken from the request intent.
 * onPreprocess tags each request with a User-Agent built from the build name, app version and
 * device type, and asks for gzip. onResponseReceived then maps the status to one result code for
 * the receiver; on 200 it unzips the body when the server reports gzip and sends it under adJson.
 * Constant names and values are used as they stand: 400 goes out as ERROR_CODE_NOFILE, 404 as
 * ERROR_CODE_BADREQUEST, and every other status as 503. When there is no receiver or no response,
 * the response is left to the superclass.
 */
package uk.co.priraro.api;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.novoda.lib.httpservice.actor.FileActor;
import com.novoda.lib.httpservice.actor.Actor;
import com.novoda.lib.httpservice.utils.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

import uk.co.priraro.R;
import uk.co.priraro.util.DeviceUtil;

public class SubRegionalAdsFileActor extends Actor {

    public static final String ADJSON = "adJson";
    public static final String RESULT_RECEIVER_KEY = "resultReceiver";
    /**
     * These codes double as the resultCode values the receiver sees.
     */
    public static final int ERROR_CODE_NOFILE = 400;
    public static final int ERROR_CODE_BADREQUEST = 404;
    public static final int ERROR_CODE_FORBIDDEN = 403;
    public static final int ERROR_CODE_SERVICEUNAVAILABLE = 503;
    public static final int ERROR_CODE_INTERNALSERVERERROR = 500;
    public static final int ADLOADJSON_RECEIVED = 200;
    private final String BUILD_NAME = "EconomistAndroid";
    private final String USER_AGENT_HEADER = "User-Agent";
    private final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    private final String ENCODING_VALUE = "gzip";
    private final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    /**
     * Filled in onCreate from the resultReceiver extra; it stays null if the extra is missing,
     * which sends every response to the superclass.
     */
    private ResultReceiver receiver = null;

    @Override
    public void onPreprocess(HttpUriRequest uriRequest, HttpContext httpContext) {
        uriRequest.addHeader(USER_AGENT_HEADER, getUserAgentString());
        uriRequest.addHeader(ACCEPT_ENCODING_HEADER, ENCODING_VALUE);
        super.onPreprocess(uriRequest, httpContext);
    }

    private String getUserAgentString() {
        // With an app version of 2.4 on a phone, the header is the build name followed by /2.4
        // (Phone).
        return String.format("%s/%s (%s)", BUILD_NAME, DeviceUtil.getAppVersion(getHttpContext()), getDeviceType());
    }

    private String getDeviceType() {
        // The tablet_ui boolean resource picks the enum constant, whose name goes into the header
        // as is.
        return getHttpContext().getResources().getBoolean(R.bool.tablet_ui) ? DEVICE_TYPE.Tablet.name() : DEVICE_TYPE.Phone.name();
    }

    @Override
    public void onResponseReceived(HttpResponse response) {
        // Super is called only in the else branch, so responses delivered to the receiver are not
        // also passed to the superclass.
        if (receiver != null && response != null) {
            switch (response.getStatusLine().getStatusCode()) {
                case ADLOADJSON_RECEIVED:
                    actUpon200(response);
                    break;

                case ERROR_CODE_NOFILE:
                    receiver.send(ERROR_CODE_NOFILE, new Bundle());
                    break;

                case ERROR_CODE_BADREQUEST:
                    receiver.send(ERROR_CODE_BADREQUEST, new Bundle());
                    break;

                default:
                    // 403, 500 and any other status, including unlisted success codes, all reach
                    // the receiver as 503.
                    receiver.send(ERROR_CODE_SERVICEUNAVAILABLE, new Bundle());
                    break;
            }
        } else {
            super.onResponseReceived(response);
        }
    }

    private void actUpon200(HttpResponse response) {
        try {
            String userData = getUserDataFromJsonIn(response);
            sendSuccessfulResultAndData(userData);

        } catch (Exception e) {
            if (Log.errorLoggingEnabled())
                Log.e("error upon registration", e);
            // A failure reading the body is still reported, as 404, so the receiver gets a result
            // on this path too.
            receiver.send(ERROR_CODE_BADREQUEST, new Bundle());
        }
    }

    private String getUserDataFromJsonIn(HttpResponse response) throws IOException, JSONException {
        String userData;
        Header contentEncoding = response.getFirstHeader(CONTENT_ENCODING_HEADER);
        // Compared ignoring case; with no Content-Encoding header, the body is read as is.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase(ENCODING_VALUE)) {
            FileActor.InflatingEntity inflatingEntitiy = new FileActor.InflatingEntity(response.getEntity());
            userData = EntityUtils.toString(inflatingEntitiy);
        } else {
            userData = EntityUtils.toString(response.getEntity());
        }
        return userData;
    }

    private void sendSuccessfulResultAndData(String userData) {
        Bundle data = new Bundle();
        data.putString(ADJSON, userData);
        receiver.send(ADLOADJSON_RECEIVED, data);
    }

    @Override
    public boolean onResponseError(int responseCode) {

        // True for the five listed codes; other codes get the superclass answer.
        switch (responseCode) {
            case ERROR_CODE_BADREQUEST:
            case ERROR_CODE_FORBIDDEN:
            case ERROR_CODE_NOFILE:
            case ERROR_CODE_SERVICEUNAVAILABLE:
            case ERROR_CODE_INTERNALSERVERERROR:
                return true;
            default:
                return super.onResponseError(responseCode);
        }
    }

    @Override
    public void onPostprocess(HttpResponse response, HttpContext httpContext) {
        super.onPostprocess(response, httpContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        receiver = getIntent().getParcelableExtra(RESULT_RECEIVER_KEY);
        super.onCreate(savedInstanceState);
    }

    /**
     * The constant names are written verbatim into the User-Agent, so renaming them changes the
     * header.
     */
    private static enum DEVICE_TYPE {
        Tablet,
        Phone;
    }

}
