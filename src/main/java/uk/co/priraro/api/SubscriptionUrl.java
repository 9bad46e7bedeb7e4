/*
 * Builds the HTTPS address of the subscription redirect page, adding the stored user JSON as the
 * userjson query parameter when the user is logged in. getUrl asks getSubscriptionQueryParameters
 * for the encoded query and passes it, with the fixed scheme, host and path, to
 * URIUtils.createURI.
 */
package uk.co.priraro.api;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import uk.co.priraro.util.PreferenceUtil;

public class SubscriptionUrl {

    private final Context context;

    private static final String SCHEME = "https";
    private static final String HOST = "www.newsweekly.example";
    private static final String PATH = "redirect/subscribe/anduniversal";
    /**
     * -1 leaves the port out of the URI, so the HTTPS default of 443 applies.
     */
    private static final int PORT = -1;
    private static final String PARAM_USER_JSON = "userjson";
    /**
     * Parameter values are form-encoded as UTF-8, so the user JSON's quotes and braces are
     * percent-encoded and spaces become "+".
     */
    private static final String ENCODING = "UTF-8";

    public SubscriptionUrl(Context context) {
        this.context = context;
    }

    public String getUrl() {
        String query = getSubscriptionQueryParameters();
        try {
            URI uri = URIUtils.createURI(SCHEME, HOST, PORT, PATH, query, null);
            return uri.toString();
        } catch (URISyntaxException e) {
            // Wrapped unchecked, so callers of getUrl need not handle URISyntaxException.
            throw new RuntimeException(e);
        }
    }

    private String getSubscriptionQueryParameters() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (PreferenceUtil.isLoggedIn(context)) {
            addUserDetails(parameters);
        }
        // When the user is logged out the list stays empty and the formatted query is an empty
        // string.
        return URLEncodedUtils.format(parameters, ENCODING);
    }

    private void addUserDetails(List<NameValuePair> parameters) {
        String userJson = PreferenceUtil.getUser(context);
        parameters.add(new BasicNameValuePair(PARAM_USER_JSON, userJson));
    }
}
