package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.net.URLEncoder;

/**
 * Implementation of the Pugpig specific authorisation mechanisms for client side purchasing
 */
public class PPPugpigAuthorisation extends PugpigAuthorisation {

    // Endpoint for signing a user out of their account
    public String signOutEndpoint;

    // Provided param name for the item used as the login token
    public String userIDParameter;

    // Provided param name for the item used as the login password
    public String passwordParameter;

    // Endpoint for register
    public String registrationEndpoint;

    public String parameterFormatting;

    // Whether to auto login to the service at load
    public boolean autoLogin;

    /**
     * Initialise the class from manual data components
     */
    public PPPugpigAuthorisation(final String name,
                                 final String linkEndpoint,
                                 final String renewEndpoint,
                                 final String verifyEndpoint,
                                 final String authUserDefaultsIdentifier,
                                 final String signOut,
                                 final boolean usePostRequests)
    {
        super(name, linkEndpoint, renewEndpoint, verifyEndpoint, authUserDefaultsIdentifier, usePostRequests);
        signOutEndpoint = signOut;
    }

    /**
     * Gets the active API token
     * @return The API token
     */
    public String activeToken() {
        return activeToken;
    }

    /**
     * Does this class have an active API token (active user logged in)
     * @return True if the user is logged in to the service
     */
    public boolean hasValidToken() {
        // An empty token counts as no token.
        return (activeToken != null && activeToken.length() != 0);
    }

    /**
     * Logs in automatically
     */
    public void loginAutomaticallyIfPossible() {
        // Runs only when idle, with autoLogin enabled, with no token held, and with the network
        // reachable. A failed sign-in is only logged.
        if (state == AuthState.Idle && autoLogin && !hasValidToken() && NetworkReachability.isNetworkReachable()) {
            Dictionary subscriberData = new Dictionary();
            if (userIDParameter != null) {
                subscriberData.setObject("LOCATION", userIDParameter);
            }
            if (passwordParameter != null) {
                subscriberData.setObject("LOCATION", passwordParameter);
            }

            loginWithSubscriberData(subscriberData, error -> {
                if (error != null) {
                    PPLog.Log("automatic sign-in failed: %s", error.toString());
                }
            });
        }
    }

    /**
     * Does nothing unless the state is idle and a non-empty token exists.
     */
    public void updateSubscriptionStateIfPossible() {
        if (state == AuthState.Idle && hasValidToken()) {
            updateSubscriptionState();
        }
    }

    /**
     * Inform the server that the user is logging out
     */
    private void signOutOfServer()
    {
        // signOutEndpoint is a format string; its placeholder receives the URL-encoded active
        // token. Nothing is sent when the endpoint or the token is null or empty. The response is
        // ignored, and any exception is swallowed so logout still proceeds.
        try {
            if (signOutEndpoint != null && !signOutEndpoint.equals("")) {
                if (activeToken == null || activeToken.equals("")) return;

                URL url = URLUtils.URLWithString(StringUtils.machineFormat(signOutEndpoint, URLEncoder.encode(activeToken,"UTF-8")));
                URLRequest request = new URLRequest(url,false,30.0f);
                // Do asynchronously and no real response needed
                new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
                    @Override
                    public void run(URLResponse response, byte[] data, Exception error) { }
                });
            }
        } catch (Exception e) {
            // Do nothing for the moment
        }
    }

    @Override
    public void logout() {
        // signOutOfServer reads activeToken as it is when called, so it runs before the superclass
        // logout.
        signOutOfServer();
        super.logout();
    }

    /**
     * Method to migrate an old hash to the new hash
     * Old: Any provider, uses a hex hash
     */
    void migrateFromAnyProvider()
    {
        UserDefaults defaults = new UserDefaults();

        // Legacy keys are "KGPPAuthToken" followed by a 32-character hash: 13 + 32 = 45
        // characters.
        for (String key : defaults.allKeys()) {
            // Get the hash from the  old key
            if (key.length() == 45 && key.startsWith("KGPPAuthToken")) {
                // Drop the initial "KGPPAuthToken" (13 chars) to get the hash
                String sha1 = key.substring(13);
                // Stripping every lowercase hex character must leave nothing, so any uppercase or
                // other character skips the key.
                if ((sha1.replaceAll("[abcdef0123456789]","")).length() == 0) // matches lowercase hex repr
                {
                    // Migrate
                    migrateLegacyHash(sha1);

                    // Reset based on the bundle settings
                    forceResetFromSettings();
                    // Only the first matching key is migrated; any later matches are left as they
                    // are.
                    break;
                }
            }
        }
    }

    void setParameterFormatting(String formatting) {
        parameterFormatting = formatting;
    }

    void setPasswordParameter(String passwordParameter) {
        this.passwordParameter = passwordParameter;
    }

    void setUserIDParameter(String userIDParameter) {
        this.userIDParameter = userIDParameter;
    }
}
