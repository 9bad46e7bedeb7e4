package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpig.util.Dictionary;

/**
 * Obtains a Pugpig auth token by some means other than posting the subscriber's details to the
 * sign-in endpoint (for example a web login page). Configured per provider under "Login Provider"
 * and held in PugpigAuthorisation.loginProvider.
 */
public interface LoginProvider {

    /**
     * Keys of the response dictionary: the token on success, otherwise an error code and a
     * message for the user.
     */
    String TokenKey = "token";
    String ErrorKey = "error";
    String MessageKey = "message";

    interface CompletionHandler {
        void run(Dictionary response, Exception error);
    }

    void loginWithCompletionHandler(CompletionHandler completion);

    /**
     * Offered each app link no one else handled (for example a login redirect back into the
     * app). Returns true when the link was taken.
     */
    boolean forwardExternalUri(Uri uri);
}
