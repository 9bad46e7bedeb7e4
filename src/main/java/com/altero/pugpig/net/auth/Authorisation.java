package com.altero.pugpig.net.auth;

/**
 * A source of access to paid content: a Pugpig account, an app store or a test store.
 * <p>
 * Changes are announced by posting "KGAuthChangeNotification" with the authoriser as the object
 * and a userInfo dictionary holding provider, identifier, type (a ChangeType) and extra.
 */
public interface Authorisation {

    /**
     * The kind of change announced with KGAuthChangeNotification.
     */
    enum ChangeType {
        purchase,
        subscribe,
        restore,
        access,
        error
    }

    /**
     * Obtains the credentials that unlock the given product, buying it first where the
     * authoriser sells it. The handler always runs, with an AuthError when access is refused.
     */
    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler);

    /**
     * The category scheme whose term holds a document's product identifier for this authoriser,
     * or null when the document's own identifier is used.
     */
    String key();

    boolean hasPurchasedProductIdentifier(String productIdentifier);
}
