/*
 * Adds PKCE to the web login flow and exchanges authorisation codes and refresh tokens for access
 * tokens at a configured endpoint. loginWithCompletionHandler creates a fresh code verifier, puts
 * its SHA-256 challenge into requestUri and then hands off to the superclass. processToken later
 * posts the returned code with that same verifier, so within one flow the two must run in that
 * order. Both processToken and renewTokenWithCompletionHandler post a form built from the
 * configured defaults, read access_token and refresh_token from the JSON reply, and store the
 * refresh token in encrypted shared preferences for later renewals.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of OpenID Connect Authorisation Provider that uses secure token exchange endpoint for getting tokens and for refreshing tokens
 * See WebLoginProvider for more configuration details.
 * You also need to provide
 *  TokenExchangeEndpoint (URL) - the endpoint to which tokens and refresh tokens are exchanged to get a JWT token
 *  TokenExchangePostParams (Dictionary) - form data to be posted along with the token and refresh token
 */
public class KGOAuth2PKCELoginProvider extends WebLoginProvider implements RenewProvider {

    /**
     * Parsed once from the TokenExchangeEndpoint config value; every code exchange and every
     * refresh is posted here.
     */
    private final URL tokenExchangeURL;
    
    /**
     * Extra form fields from TokenExchangePostParams, sent with every token request through
     * formBuilderWithDefaults.
     */
    private final Map<String, String> tokenExchangePostParams;
    
    /**
     * Creates the encrypted preferences file "oidc_store" on first use and caches it in
     * _encryptedSharedPreferences. Key names use AES256_SIV, which encrypts the same name the same
     * way each time, so lookups by name still work; values use AES256_GCM. If the master key or
     * the file cannot be set up, the exception is logged and rethrown as a RuntimeException,
     * because the refresh token cannot be stored or read without them.
     */
    private SharedPreferences getEncryptedSharedPreferences() {
        if (_encryptedSharedPreferences == null) {
            try {
                Context ctx = Application.context();

                String secretAlias = "oidc_store";
                MasterKey masterKey = new MasterKey.Builder(ctx)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                _encryptedSharedPreferences = EncryptedSharedPreferences.create(ctx,
                        secretAlias,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException | IOException e) {
                PPLog.Log("%s", e);
                throw new RuntimeException(e);  // fatal
            }
        }
        return _encryptedSharedPreferences;
    }
    /**
     * Stays null until getEncryptedSharedPreferences first succeeds; read it only through that
     * method.
     */
    private SharedPreferences _encryptedSharedPreferences = null;

    /**
     * Initialises class from Dictionary metadata
     * @param metadata information loaded from config JSON
     */
    public KGOAuth2PKCELoginProvider(final Dictionary metadata) {
        super(metadata);
        
        tokenExchangeURL = URLUtils.URLWithString(metadata.stringForKey("TokenExchangeEndpoint"));

        // Each configured entry is copied as a string. Later requests append their own grant
        // fields after these.
        tokenExchangePostParams = new HashMap<String, String>();
        Dictionary postParamsDictionary = (Dictionary)metadata.objectForKey("TokenExchangePostParams");
        for (String key : postParamsDictionary.allKeys()) {
            tokenExchangePostParams.put(key, postParamsDictionary.stringForKey(key));
        }

        // One SecureRandom is kept for the life of the provider and supplies the bytes for every
        // code verifier.
        secureRandom = new SecureRandom();
    }

    /**
     * Provides a new form builder object preloaded with the default post parameters
     * @return a new Uri.Builder object
     */
    private Uri.Builder formBuilderWithDefaults() {
        // Uri.Builder is used here only as a form encoder: the caller adds its fields and takes
        // getEncodedQuery, giving a URL-encoded body such as
        // "client_id=app&grant_type=refresh_token".
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : tokenExchangePostParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    /**
     * Set by loginWithCompletionHandler and read by processToken. A new login replaces it, so a
     * code from an earlier flow would be sent with the wrong verifier.
     */
    private String codeVerifier = null;
    private final SecureRandom secureRandom;

    @Override
    public void loginWithCompletionHandler(final LoginProvider.CompletionHandler completion) {
        // While pendingCompletion is non-null, a new caller gets a "busy" response and nothing
        // else happens. This keeps the pending flow's code verifier from being overwritten.
        if (pendingCompletion != null) {
            completion.run(buildResponse(null, "busy", StringUtils.getLocalizedString("pugpig_error_login_bad_config","Unable to sign in")), null);
            return;
        }
        // 32 random bytes encode as 43 base64url characters without padding. The SHA-256 digest is
        // also 32 bytes, so the challenge is 43 characters as well.
        byte[] buf = new byte[32];
        secureRandom.nextBytes(buf);
        codeVerifier = Base64.encodeToString(buf, android.util.Base64.URL_SAFE|android.util.Base64.NO_PADDING|android.util.Base64.NO_WRAP);
        byte[] hashBytes = DataUtils.SHA256Digest(codeVerifier.getBytes());
        String codeChallenge = Base64.encodeToString(hashBytes, android.util.Base64.URL_SAFE|android.util.Base64.NO_PADDING|android.util.Base64.NO_WRAP);

        // Replace code_challenge parameter in the URL query
        Uri.Builder uriBuilder = requestUri.buildUpon();
        // buildUpon keeps the old query, so it is cleared and rebuilt. Every parameter except
        // code_challenge is copied back and the new challenge is appended once. Without this step,
        // each login would add another code_challenge to requestUri.
        uriBuilder.clearQuery();
        for (String name : requestUri.getQueryParameterNames()) {
            if (name.equals("code_challenge")) {
                continue;
            }
            uriBuilder.appendQueryParameter(name, requestUri.getQueryParameter(name));
        }
        uriBuilder.appendQueryParameter("code_challenge", codeChallenge);
        requestUri = uriBuilder.build();

        // The superclass opens the web login with the updated requestUri. The code it receives
        // comes back through processToken.
        super.loginWithCompletionHandler(completion);
    }

    /**
     * Converts authorisation token to bearer token via tokenExchangeURL
     * @param token Authorisation token
     * @param completion completion handler to call with the resulting bearer jwt token
     */
    @Override
    protected void processToken(final String token, final RunnableWith<String> completion)
    {
        final URLRequest tokenRequest = new URLRequest(tokenExchangeURL);
        tokenRequest.setHTTPMethod("POST");

        // Body is the default fields plus grant_type=authorization_code, the code and the verifier
        // from the current login.
        final Uri.Builder form = formBuilderWithDefaults();
        form.appendQueryParameter("grant_type", "authorization_code");
        form.appendQueryParameter("code", token);
        form.appendQueryParameter("code_verifier", codeVerifier);
        tokenRequest.setHTTPBody(StringUtils.stringDataUsingEncoding(form.build().getEncodedQuery(),"UTF-8"));

        new AsynchronousDownloader(tokenRequest, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                // Each failure path, whether a network error, no data or unparsable JSON, reports
                // null to the completion, so callers see a failed exchange the same way.
                if (error != null) {
                    PPLog.Log("PKCE login error: %s", error.getLocalizedMessage());
                    completion.run(null);
                } else if (data == null) {
                    PPLog.Log("PKCE login error: empty response");
                    completion.run(null);
                } else {
                    String jwt;
                    try {
                        JSONObject rep = new JSONObject(new String(data));
                        // getString throws if either field is missing, so a reply without
                        // refresh_token counts as a failure even when it has an access token.
                        jwt = rep.getString("access_token");
                        String refreshToken = rep.getString("refresh_token");
                        // store it
                        getEncryptedSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                    } catch (JSONException e) {
                        PPLog.Log("%s", e);
                        completion.run(null);
                        return;
                    }

                    completion.run(jwt);
                }
            }
        });
    }

    /**
     * Refresh the current authorisation + bearing token using the stored refresh token
     * @param userDefaultsKey the key the relevant token is stored under
     * @param completionHandler the handler to call once the token renewal is complete
     */
    @Override
    public void renewTokenWithCompletionHandler(String userDefaultsKey, final LoginProvider.CompletionHandler completionHandler)
    {
        // The token saved by the last successful exchange or renewal. If it is null or empty, the
        // handler gets a "notoken" response and no request is sent.
        final String refreshToken = getEncryptedSharedPreferences().getString("refresh_token", null);

        if (refreshToken == null || refreshToken.length() == 0) {
            completionHandler.run(buildResponse(null, "notoken", "no refresh token to renew"), null);
            return;
        }

        final URLRequest tokenRequest = new URLRequest(tokenExchangeURL);
        tokenRequest.setHTTPMethod("POST");

        final Uri.Builder form = formBuilderWithDefaults();
        // Same endpoint and defaults as the login exchange, but with grant_type=refresh_token and
        // the stored token.
        form.appendQueryParameter("grant_type", "refresh_token");
        form.appendQueryParameter("refresh_token", refreshToken);
        tokenRequest.setHTTPBody(StringUtils.stringDataUsingEncoding(form.build().getEncodedQuery(),"UTF-8"));

        new AsynchronousDownloader(tokenRequest, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                if (error != null) {
                    PPLog.Log("PKCE renew error: %s", error.getLocalizedMessage());
                    completionHandler.run(null, error);
                } else if (data == null) {
                    PPLog.Log("PKCE renew error: empty response");
                    completionHandler.run(null, new Exception("No data"));
                } else {
                    String jwt;
                    try {
                        JSONObject rep = new JSONObject(new String(data));
                        jwt = rep.getString("access_token");
                        // The reply's refresh token replaces the stored one. If the reply has no
                        // refresh_token, the JSONException path runs and the previously stored
                        // token is left unchanged.
                        String refreshToken = rep.getString("refresh_token");
                        // store it
                        getEncryptedSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                    } catch (JSONException e) {
                        PPLog.Log("%s", e);
                        completionHandler.run(null, e);
                        return;
                    }
                    // Success is reported as a response built from the new access token, with no
                    // error.
                    completionHandler.run(buildResponse(jwt, null, null), null);
                }
            }
        });
    }
}
