/*
 * Wraps one pending credentials request by holding its identifier and a completion handler, and
 * each run method reports to that handler with the identifier attached. Success passes the status
 * message, user name and user info with a null error. Every failure passes nulls for those three
 * and an AuthError carrying the code, an optional message and a flag that hides the error from
 * display.
 */
package com.altero.pugpig.net.auth.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;

public class CredentialsRequest {

    String identifier;
    private AuthCompletionHandler completionHandler;

    CredentialsRequest(@NonNull String identifier, @NonNull AuthCompletionHandler completionHandler)
    {
        this.identifier = identifier;
        this.completionHandler = completionHandler;
    }

    void runFailure(int errorCode)
    {
        runFailure(errorCode, null, false);
    }

    /**
     * Same as runFailure(errorCode), except that the AuthError is built with suppressDisplay set
     * to true.
     */
    void runFailureWithoutDisplay(int errorCode)
    {
        runFailure(errorCode, null, true);
    }

    void runSuccess(@Nullable String statusMessage, @Nullable String userName, @Nullable Dictionary userInfo) {
        completionHandler.run(identifier, statusMessage, userName, userInfo, null);
    }

    void runFailure(int errorCode, @Nullable String statusMessage) {
        runFailure(errorCode, statusMessage, false);
    }

    private void runFailure(int errorCode, @Nullable String statusMessage, boolean suppressDisplay) {
        completionHandler.run(identifier, null, null, null, new AuthError(errorCode, statusMessage, null, suppressDisplay));
    }
}
