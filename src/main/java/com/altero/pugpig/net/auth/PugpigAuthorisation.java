/*
 * Keeps the token of a signed-in account and the subscription state learnt with it, mirrors both
 * in UserDefaults and answers access questions from that cached state without a network call.
 * Signing in gets a token from the login provider or the sign-in endpoint; acceptToken stores it
 * and then runs verifySubscription, which may renew the token once on HTTP 401 before giving up
 * and logging out. Every request goes through sendRequest, which form-encodes the parameters and
 * starts an AsynchronousDownloader. Results reach callers through completion handlers and through
 * KGAuthChangeNotification, posted by postChange.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * A Pugpig account: the user signs in with their subscriber details and receives a token; the
 * token is then used to verify the subscription and to obtain the credentials of each edition.
 * <p>
 * Requests send form parameters (POST, or a GET query when usePostRequests is false). The server
 * answers with XML:
 * <ul>
 * <li>sign in / renew token: {@code <token>…</token>} (empty when refused, with an optional
 * {@code message} attribute), or {@code <error status="…" message="…"/>};</li>
 * <li>verify subscription: {@code <subscription state="active|…" message="…">} holding optional
 * {@code <userinfo><category …/></userinfo>}, {@code <issues><issue>…</issue></issues>} and
 * {@code <credentials><userid/><password/></credentials>} (credentials for the whole feed);
 * HTTP 401 means the token is no longer valid and is renewed once;</li>
 * <li>edition credentials: {@code <credentials><userid/><password/><header name="…">…</header>
 * </credentials>} or {@code <credentials><error status="PurchaseCancelled|SubscriptionExpired|…"
 * message="…"/></credentials>}.</li>
 * </ul>
 * State is kept in UserDefaults under KGPPAuthToken, KGPPGlobalCredentials,
 * KGPPSubscriptionActive, KGPPSubscriptionMessage, KGPPUserInfo and KGPPAllowedIssues, each
 * followed by the provider's user-defaults identifier.
 */
public class PugpigAuthorisation implements Authorisation {

    /**
     * Receives null when sign-in and verification succeeded, otherwise the AuthError that stopped
     * them.
     */
    public interface PugpigAuthorisationLoginCompletionHandler {
        void run(AuthError error);
    }

    /**
     * Written as each step starts (sign in, verify, renew) and set back to Idle when a step ends
     * or fails.
     */
    public enum AuthState {
        Idle,
        SigningIn,
        Verifying,
        Renewing
    }

    /**
     * Read only by migrateLegacyHash; each prefix is migrated on its own, so the order of the
     * array has no effect.
     */
    private static final String[] StoredKeyPrefixes = {"KGPPAuthToken", "KGPPGlobalCredentials", "KGPPSubscriptionActive",
            "KGPPSubscriptionMessage", "KGPPUserInfo", "KGPPAllowedIssues"};

    protected AuthState state = AuthState.Idle;
    /**
     * Null or empty means signed out (see hasLoggedIn); loaded from UserDefaults by the
     * constructor and replaced through setActiveToken.
     */
    protected String activeToken;

    // Obtains the token instead of the sign-in endpoint when set
    public LoginProvider loginProvider;

    private final String name;
    private final String signInEndpoint;
    private final String renewEndpoint;
    private final String verifyEndpoint;
    private final String userDefaultsIdentifier;
    private final boolean usePostRequests;

    /**
     * Package-visible and null until set; while null, every edition credentials request fails at
     * once with error -7.
     */
    String editionCredentialsEndpoint;
    String tokenParameter = "token";
    String productIdParameter = "product_id";
    /**
     * Setting this to null or empty stops the device identity from being sent with any request.
     */
    String deviceIdParameter = "uuid";

    /**
     * The fields below cache the last verified subscription; setSubscriptionState replaces all of
     * them together, and forceResetFromSettings reloads them.
     */
    private boolean subscriptionActive;
    private String subscriptionMessage;
    private Dictionary userInfo;
    /**
     * A null list and an empty list differ: null grants every issue when the subscription is
     * active, while an empty list grants none.
     */
    private ArrayList<String> allowedIssues;
    private String globalCredentials;

    /**
     * linkEndpoint becomes the sign-in endpoint; forceResetFromSettings runs last because the keys
     * it reads need userDefaultsIdentifier.
     */
    public PugpigAuthorisation(final String name,
                               final String linkEndpoint,
                               final String renewEndpoint,
                               final String verifyEndpoint,
                               final String authUserDefaultsIdentifier,
                               final boolean usePostRequests)
    {
        this.name = name;
        this.signInEndpoint = linkEndpoint;
        this.renewEndpoint = renewEndpoint;
        this.verifyEndpoint = verifyEndpoint;
        this.userDefaultsIdentifier = authUserDefaultsIdentifier;
        this.usePostRequests = usePostRequests;
        forceResetFromSettings();
    }

    public String name() {
        return name;
    }

    public boolean hasLoggedIn() {
        // An empty stored token counts as signed out, the same as null.
        return activeToken != null && activeToken.length() != 0;
    }

    public boolean hasPurchasedSubscription() {
        return hasLoggedIn() && subscriptionActive;
    }

    public String subscriptionMessage() {
        return subscriptionMessage;
    }

    public Dictionary userInfo() {
        // The stored info stays in memory after sign-out, so this check is what hides it.
        return hasLoggedIn() ? userInfo : null;
    }

    /**
     * "userid:password" for the whole feed, as the server last gave them, or null.
     */
    public String globalCredentials() {
        return hasLoggedIn() ? globalCredentials : null;
    }

    // Authorisation

    @Override
    public String key() {
        // Returns null for this provider.
        return null;
    }

    /**
     * Without an issue list an active subscription covers every issue; with one, exactly the
     * listed issues are granted. Either way the user must be signed in.
     */
    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        if (!hasLoggedIn() || productIdentifier == null) {
            return false;
        }
        if (allowedIssues == null) {
            return subscriptionActive;
        }
        // Entries were lowercased and trimmed when stored, so the identifier is normalised the
        // same way: " Issue-1 " becomes "issue-1" and matches a listed "Issue-1".
        return allowedIssues.contains(productIdentifier.toLowerCase().trim());
    }

    @Override
    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler completionHandler) {
        // Both checks fail synchronously before any request: -7 when signed out or no endpoint is
        // set, -9 when offline.
        if (!hasLoggedIn() || editionCredentialsEndpoint == null) {
            completionHandler.run(productIdentifier, null, null, null, new AuthError(-7));
            return;
        }
        if (!NetworkReachability.isNetworkReachable()) {
            completionHandler.run(productIdentifier, null, null, null, new AuthError(-9));
            return;
        }

        Dictionary params = tokenParameters();
        params.setObject(productIdentifier, productIdParameter);
        sendRequest(editionCredentialsEndpoint, params, (URLResponse response, byte[] data, Exception error) -> {
            if (data == null || error != null) {
                PPLog.Log("PugpigAuthorisation %s: edition credentials error: %s", name, error != null ? error.getLocalizedMessage() : "(no data)");
                postChange(ChangeType.error, productIdentifier);
                completionHandler.run(productIdentifier, null, null, null, new AuthError(-2, null, error, false));
                return;
            }

            XMLDOMParser xp = new XMLDOMParser(data);
            String userid = xp.stringFromQuery("/credentials/userid");
            String password = xp.stringFromQuery("/credentials/password");
            Dictionary headers = xp.dictionaryFromQuery("/credentials/header", "@name");
            // Either a non-empty userid and password pair or at least one header counts as
            // success; with headers alone, userid and password may be null or empty.
            if ((userid != null && userid.length() > 0 && password != null && password.length() > 0) || (headers != null && headers.count() > 0)) {
                completionHandler.run(productIdentifier, userid, password, headers, null);
                return;
            }

            // An error nested in credentials is preferred; the top-level error element is the
            // fallback.
            String status = xp.stringFromQuery("/credentials/error/@status");
            String message = xp.stringFromQuery("/credentials/error/@message");
            if (status == null) {
                status = xp.stringFromQuery("/error/@status");
                message = xp.stringFromQuery("/error/@message");
            }
            // PurchaseCancelled gives -3, SubscriptionExpired gives -4, and any other status, or
            // none at all, gives -1; the message may be null.
            int code = -1;
            if ("PurchaseCancelled".equalsIgnoreCase(status)) {
                code = -3;
            } else if ("SubscriptionExpired".equalsIgnoreCase(status)) {
                code = -4;
            }
            postChange(ChangeType.error, productIdentifier);
            completionHandler.run(productIdentifier, null, null, null, new AuthError(code, message, null, false));
        });
    }

    // Sign in and out

    /**
     * Signs in with the subscriber's details (keyed by the request parameter names), or through
     * the login provider when there is one, then verifies the subscription. The handler gets
     * null once signed in, even when the subscription is not active (subscriptionMessage then
     * says why).
     */
    public void loginWithSubscriberData(final Dictionary subscriberData, final PugpigAuthorisationLoginCompletionHandler completionHandler) {
        // The reachability check runs before state changes, so an offline attempt leaves the state
        // as it was.
        if (!NetworkReachability.isNetworkReachable()) {
            completionHandler.run(new AuthError(-9));
            return;
        }

        state = AuthState.SigningIn;

        // With a provider, subscriberData and the device parameter are not used; the provider
        // supplies the token asynchronously.
        if (loginProvider != null) {
            loginProvider.loginWithCompletionHandler((Dictionary response, Exception error) -> {
                String token = response != null ? response.stringForKey(LoginProvider.TokenKey) : null;
                if (token == null || token.length() == 0) {
                    state = AuthState.Idle;
                    completionHandler.run(new AuthError(-7, response != null ? response.stringForKey(LoginProvider.MessageKey) : null, error, false));
                } else {
                    acceptToken(token, completionHandler);
                }
            });
            return;
        }

        // Subscriber data is copied into a new dictionary, so adding the device parameter leaves
        // the caller's dictionary unchanged.
        Dictionary params = new Dictionary();
        if (subscriberData != null) {
            params.addEntriesFromDictionary(subscriberData);
        }
        addDeviceParameter(params);
        sendRequest(signInEndpoint, params, (URLResponse response, byte[] data, Exception error) -> {
            if (data == null || error != null) {
                state = AuthState.Idle;
                completionHandler.run(new AuthError(-2, null, error, false));
                return;
            }
            XMLDOMParser xp = new XMLDOMParser(data);
            String token = xp.stringFromQuery("/token");
            // A whitespace-only token counts as refused; the message comes from the token's
            // attribute, otherwise from an error element.
            if (token == null || token.trim().length() == 0) {
                String message = xp.stringFromQuery("/token/@message");
                if (message == null) message = xp.stringFromQuery("/error/@message");
                state = AuthState.Idle;
                completionHandler.run(new AuthError(-7, message, null, false));
                return;
            }
            acceptToken(token.trim(), completionHandler);
        });
    }

    /**
     * The token is stored before verification so that tokenParameters sends it; a verification
     * failure caused by the network leaves the token stored.
     */
    private void acceptToken(String token, final PugpigAuthorisationLoginCompletionHandler completionHandler) {
        setActiveToken(token);
        verifySubscription(true, error -> completionHandler.run(error));
    }

    /**
     * Forgets the token and everything learnt with it.
     */
    public void logout() {
        // The token is cleared first, so listeners of the access change already see hasLoggedIn()
        // as false.
        setActiveToken(null);
        setSubscriptionState(false, null, null, null, null);
        state = AuthState.Idle;
        postChange(ChangeType.access, null);
    }

    /**
     * Asks the server for the current state of the subscription of the signed-in user.
     */
    protected void updateSubscriptionState() {
        // Does nothing when signed out, and no one is told the result apart from the change
        // notification.
        if (hasLoggedIn()) {
            verifySubscription(true, null);
        }
    }

    /**
     * mayRenew limits renewal to one attempt: after a successful renewal the retry passes false,
     * so a second 401 signs out instead of looping.
     */
    private void verifySubscription(final boolean mayRenew, final RunnableWith<AuthError> completion) {
        state = AuthState.Verifying;
        sendRequest(verifyEndpoint, tokenParameters(), (URLResponse response, byte[] data, Exception error) -> {
            // The 401 check runs before any parsing because the body of a 401 is not used.
            if (response != null && response.statusCode() == 401) {
                if (mayRenew) {
                    renewToken(renewed -> {
                        if (renewed) {
                            verifySubscription(false, completion);
                        } else {
                            signedOutByServer(completion);
                        }
                    });
                } else {
                    signedOutByServer(completion);
                }
                return;
            }

            state = AuthState.Idle;
            XMLDOMParser xp = (data != null && error == null) ? new XMLDOMParser(data) : null;
            String subscriptionState = xp != null ? xp.stringFromQuery("/subscription/@state") : null;
            // Transport failure reports -2, and a response without a subscription state reports
            // -1; the stored subscription is not touched in either case.
            if (subscriptionState == null) {
                // The stored state is kept until the server can be asked again
                PPLog.Log("PugpigAuthorisation %s: subscription could not be verified: %s", name, error != null ? error.getLocalizedMessage() : "invalid response");
                postChange(ChangeType.error, null);
                if (completion != null) completion.run(new AuthError(error != null ? -2 : -1, null, error, false));
                return;
            }

            ArrayList<String> issues = null;
            // The list is created only when the issues query yields a value, which keeps the
            // null-versus-empty meaning used by hasPurchasedProductIdentifier.
            if (xp.stringFromQuery("/subscription/issues") != null) {
                issues = new ArrayList<>();
                ArrayList<String> listed = xp.stringsFromXPath("/subscription/issues/issue");
                if (listed != null) {
                    for (String issue : listed) {
                        issues.add(issue.toLowerCase().trim());
                    }
                }
            }
            Dictionary info = xp.stringFromQuery("/subscription/userinfo") != null ? xp.categoriesFromQuery("/subscription/userinfo/category") : null;
            String userid = xp.stringFromQuery("/subscription/credentials/userid");
            String password = xp.stringFromQuery("/subscription/credentials/password");
            // Credentials are joined only when both parts are non-empty, e.g. userid "a" and
            // password "b" give "a:b"; otherwise they are null, which removes the stored value.
            String credentials = (userid != null && userid.length() > 0 && password != null && password.length() > 0) ? userid + ":" + password : null;

            // Any state other than "active" (compared without case) marks the subscription
            // inactive, yet the message, info, issues and credentials from the response are still
            // stored.
            setSubscriptionState(subscriptionState.equalsIgnoreCase("active"), xp.stringFromQuery("/subscription/@message"), info, issues, credentials);
            postChange(ChangeType.access, null);
            if (completion != null) completion.run(null);
        });
    }

    /**
     * logout posts the access change before the completion receives -7.
     */
    private void signedOutByServer(RunnableWith<AuthError> completion) {
        logout();
        if (completion != null) completion.run(new AuthError(-7));
    }

    private void renewToken(final RunnableWith<Boolean> completion) {
        state = AuthState.Renewing;
        // A provider that also implements RenewProvider is preferred, and it is given the
        // UserDefaults key of the token, not the token itself; next comes the renew endpoint, and
        // with neither, renewal fails at once.
        if (loginProvider instanceof RenewProvider) {
            ((RenewProvider) loginProvider).renewTokenWithCompletionHandler(tokenKey(), (Dictionary response, Exception error) -> {
                String token = response != null ? response.stringForKey(LoginProvider.TokenKey) : null;
                renewedToken(token, completion);
            });
        } else if (renewEndpoint != null && renewEndpoint.length() > 0) {
            Dictionary params = tokenParameters();
            sendRequest(renewEndpoint, params, (URLResponse response, byte[] data, Exception error) ->
                    renewedToken((data != null && error == null) ? new XMLDOMParser(data).stringFromQuery("/token") : null, completion));
        } else {
            renewedToken(null, completion);
        }
    }

    private void renewedToken(String token, RunnableWith<Boolean> completion) {
        state = AuthState.Idle;
        // A null or whitespace-only token means failure; the old token is then left in place.
        boolean renewed = token != null && token.trim().length() > 0;
        if (renewed) {
            setActiveToken(token.trim());
        }
        completion.run(renewed);
    }

    // Stored state

    private String tokenKey() {
        return "KGPPAuthToken" + userDefaultsIdentifier;
    }

    private void setActiveToken(String token) {
        activeToken = token;
        UserDefaults defaults = new UserDefaults();
        // A null token removes the key, so a reload after logout reads null.
        store(defaults, token, tokenKey());
        defaults.synchronize();
    }

    private void setSubscriptionState(boolean active, String message, Dictionary info, ArrayList<String> issues, String credentials) {
        subscriptionActive = active;
        subscriptionMessage = message;
        userInfo = info;
        allowedIssues = issues;
        globalCredentials = credentials;

        // Each write uses a fresh UserDefaults and calls synchronize once, after all five values
        // have been set.
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(active, "KGPPSubscriptionActive" + userDefaultsIdentifier);
        store(defaults, message, "KGPPSubscriptionMessage" + userDefaultsIdentifier);
        store(defaults, info, "KGPPUserInfo" + userDefaultsIdentifier);
        store(defaults, issues, "KGPPAllowedIssues" + userDefaultsIdentifier);
        store(defaults, credentials, "KGPPGlobalCredentials" + userDefaultsIdentifier);
        defaults.synchronize();
    }

    private static void store(UserDefaults defaults, Object value, String key) {
        // Removing the key instead of storing null keeps forceResetFromSettings from reloading a
        // stale value.
        if (value == null) {
            defaults.remove(key);
        } else {
            defaults.setObject(value, key);
        }
    }

    /**
     * Moves state stored under an old key suffix to this provider's identifier.
     */
    void migrateLegacyHash(String hash) {
        UserDefaults defaults = new UserDefaults();
        // Each old key that exists is copied with the getter that matches its type, overwrites any
        // value under the new key, and is then removed; the in-memory fields stay unchanged until
        // forceResetFromSettings runs.
        for (String prefix : StoredKeyPrefixes) {
            String oldKey = prefix + hash;
            if (!defaults.keyExists(oldKey)) {
                continue;
            }
            String newKey = prefix + userDefaultsIdentifier;
            if (prefix.equals("KGPPSubscriptionActive")) {
                defaults.setBool(defaults.boolForKey(oldKey), newKey);
            } else if (prefix.equals("KGPPUserInfo")) {
                store(defaults, defaults.dictionaryForKey(oldKey), newKey);
            } else if (prefix.equals("KGPPAllowedIssues")) {
                store(defaults, defaults.stringsForKey(oldKey), newKey);
            } else {
                store(defaults, defaults.stringForKey(oldKey), newKey);
            }
            defaults.remove(oldKey);
        }
        defaults.synchronize();
    }

    /**
     * Reloads the in-memory state from UserDefaults.
     */
    void forceResetFromSettings() {
        // Sets state back to Idle even if a request is still in flight.
        UserDefaults defaults = new UserDefaults();
        activeToken = defaults.stringForKey(tokenKey());
        subscriptionActive = defaults.boolForKey("KGPPSubscriptionActive" + userDefaultsIdentifier);
        subscriptionMessage = defaults.stringForKey("KGPPSubscriptionMessage" + userDefaultsIdentifier);
        userInfo = defaults.dictionaryForKey("KGPPUserInfo" + userDefaultsIdentifier);
        allowedIssues = defaults.stringsForKey("KGPPAllowedIssues" + userDefaultsIdentifier);
        globalCredentials = defaults.stringForKey("KGPPGlobalCredentials" + userDefaultsIdentifier);
        state = AuthState.Idle;
    }

    // Requests

    private Dictionary tokenParameters() {
        Dictionary params = new Dictionary();
        // activeToken may be null here; sendRequest then leaves out the token parameter, because
        // it skips null values.
        params.setObject(activeToken, tokenParameter);
        addDeviceParameter(params);
        return params;
    }

    private void addDeviceParameter(Dictionary params) {
        String deviceId = DeviceIdentity.deviceIdentity();
        // The device identity is sent only when a parameter name is set and an identity is
        // available.
        if (deviceIdParameter != null && deviceIdParameter.length() > 0 && deviceId != null) {
            params.setObject(deviceId, deviceIdParameter);
        }
    }

    private void sendRequest(String endpoint, Dictionary params, AsynchronousDownloadCompletionHandler handler) {
        // Uri.Builder is used only to percent-encode the pairs: token "a b" and uuid "x" give
        // "token=a%20b&uuid=x", in the order allKeys returns.
        Uri.Builder form = new Uri.Builder();
        for (String key : params.allKeys()) {
            Object value = params.objectForKey(key);
            if (key != null && value != null) {
                form.appendQueryParameter(key, value.toString());
            }
        }
        String query = form.build().getEncodedQuery();
        if (query == null) query = "";

        // A missing or unparseable endpoint calls the handler synchronously, so the caller's error
        // path runs before sendRequest returns.
        if (endpoint == null || URLUtils.URLWithString(endpoint) == null) {
            handler.run(null, null, new MalformedURLException("PugpigAuthorisation " + name + ": no endpoint"));
            return;
        }

        URLRequest request;
        // For POST the encoded query is the UTF-8 body; for GET it is appended with "&" when the
        // endpoint already has a query, e.g. "…?a=1&token=…", and with "?" otherwise.
        if (usePostRequests) {
            request = new URLRequest(URLUtils.URLWithString(endpoint));
            request.setHTTPMethod("POST");
            request.setHTTPBody(StringUtils.stringDataUsingEncoding(query, "UTF-8"));
        } else {
            String separator = endpoint.contains("?") ? "&" : "?";
            request = new URLRequest(URLUtils.URLWithString(query.length() == 0 ? endpoint : endpoint + separator + query));
        }
        // Constructing the downloader starts the request; the handler runs when the download
        // completes.
        new AsynchronousDownloader(request, handler);
    }

    private void postChange(ChangeType type, String identifier) {
        Dictionary change = new Dictionary();
        // Listeners get the provider name, the change type and, only for edition requests, the
        // product identifier.
        change.setObject(name, "provider");
        if (identifier != null) change.setObject(identifier, "identifier");
        change.setObject(type, "type");
        NotificationCenter.postNotification("KGAuthChangeNotification", this, change);
    }
}
