package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Receives the outcome of Authorisation.requestCredentialsForProductIdentifier: the credentials
 * (user id and password, or HTTP headers) for the product, or an error.
 */
public interface AuthCompletionHandler {

    void run(String identifier, String userId, String password, Dictionary httpHeaders, AuthError error);
}
