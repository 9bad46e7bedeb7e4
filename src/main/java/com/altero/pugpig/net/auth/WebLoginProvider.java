package com.altero.pugpig.net.auth;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

/**
 * Signs in on a web page: the browser opens "Login URL", and the page redirects back into the app
 * with the token in the query parameter named by "Token Parameter" (default "token"), or with
 * "error" and "error_description". The redirect arrives through forwardExternalUri.
 */
public class WebLoginProvider implements LoginProvider {

    protected Uri requestUri;
    protected CompletionHandler pendingCompletion;
    private final String tokenParameter;

    public WebLoginProvider(final Dictionary metadata) {
        String loginURL = metadata.stringForKey("Login URL");
        requestUri = loginURL != null ? Uri.parse(loginURL) : null;
        String parameter = metadata.stringForKey("Token Parameter");
        tokenParameter = parameter != null ? parameter : "token";
    }

    @Override
    public void loginWithCompletionHandler(final CompletionHandler completion) {
        if (requestUri == null) {
            completion.run(buildResponse(null, "config", StringUtils.getLocalizedString("pugpig_error_login_bad_config", "Unable to sign in")), null);
            return;
        }
        pendingCompletion = completion;
        Intent intent = new Intent(Intent.ACTION_VIEW, requestUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.context().startActivity(intent);
    }

    @Override
    public boolean forwardExternalUri(Uri uri) {
        if (pendingCompletion == null || uri == null || uri.isOpaque()) {
            return false;
        }
        String token = uri.getQueryParameter(tokenParameter);
        String error = uri.getQueryParameter("error");
        if (token == null && error == null) {
            return false;
        }

        final CompletionHandler completion = pendingCompletion;
        pendingCompletion = null;
        if (token == null || token.length() == 0) {
            completion.run(buildResponse(null, error != null ? error : "notoken", uri.getQueryParameter("error_description")), null);
        } else {
            processToken(token, result -> completion.run(result != null ? buildResponse(result, null, null)
                    : buildResponse(null, "token", StringUtils.getLocalizedString("pugpig_error_login_bad_config", "Unable to sign in")), null));
        }
        return true;
    }

    /**
     * Turns what the page returned into the auth token. The page's token is used as it is.
     */
    protected void processToken(final String token, final RunnableWith<String> completion) {
        completion.run(token);
    }

    protected Dictionary buildResponse(String token, String errorCode, String message) {
        Dictionary response = new Dictionary();
        if (token != null) response.setObject(token, TokenKey);
        if (errorCode != null) response.setObject(errorCode, ErrorKey);
        if (message != null) response.setObject(message, MessageKey);
        return response;
    }
}
