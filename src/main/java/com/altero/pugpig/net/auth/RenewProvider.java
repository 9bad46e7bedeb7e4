package com.altero.pugpig.net.auth;

/**
 * A login provider that can renew the token it issued. The response has the same keys as
 * LoginProvider's.
 */
public interface RenewProvider {

    void renewTokenWithCompletionHandler(String userDefaultsKey, LoginProvider.CompletionHandler completionHandler);
}
