/*
 * Runs an OAuth2 PKCE login against the local account server. The browser page carries a code
 * challenge, and the redirect's code is exchanged for tokens. An expired access token is then
 * renewed with the refresh token. Finally a restarted server that knows no tokens signs the user
 * out.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

import stubs.server.AccountApi;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebLoginTest {

    @Rule
    public final AccountStandIn.Running running = new AccountStandIn.Running();

    @Test
    public void pkceLoginExchangesTheCodeAndAnExpiredTokenIsRefreshedUntilTheServerForgetsIt() throws Exception {
        // Registers the in-memory AndroidKeyStore before any authorisation is built, since a JVM
        // has none.
        DeviceKeyStore.install();
        AccountStandIn.register("cy@example.org", "secret3");
        Dictionary provider = new Dictionary();
        // As elsewhere, values come first and keys second. The entries set the provider class, the
        // login page whose redirect comes back to the app, the query parameter that holds the
        // code, and the endpoint and form fields for the code exchange.
        provider.setObject("KGOAuth2PKCELoginProvider", "Class");
        provider.setObject("http://127.0.0.1:8089/accounts/oauth/authorize?client_id=app&redirect_uri=pugpig%3A%2F%2Foauth", "Login URL");
        provider.setObject("code", "Token Parameter");
        provider.setObject("http://127.0.0.1:8089/accounts/oauth/token", "TokenExchangeEndpoint");
        Dictionary post = new Dictionary();
        post.setObject("app", "client_id");
        provider.setObject(post, "TokenExchangePostParams");
        Dictionary config = new Dictionary();
        config.setObject("Web", "Name");
        config.setObject("http://127.0.0.1:8089/accounts/subs/economist_subs/", "Endpoint");
        config.setObject(provider, "Login Provider");
        PPPugpigAuthorisation web = PPPurchasesManager.initPugpigAuthorisation(config);

        // Tokens issued from now on last 1.5 s, short enough to expire inside the test.
        AccountApi.tokenLifetimeMillis = 1500;
        List<AuthError> done = new ArrayList<>();
        web.loginWithSubscriberData(null, done::add);
        // the browser shows the login page with the challenge; the user's sign-in redirects back with a code
        Uri page = shadowOf(running.application).getNextStartedActivity().getData();
        // 43 characters matches the unpadded base64url encoding of a 32-byte SHA-256 digest.
        assertEquals(43, page.getQueryParameter("code_challenge").length());
        // Posts the credentials to the page's own path and query with the /accounts/ prefix cut
        // off, so /accounts/oauth/authorize becomes oauth/authorize. The reply is the redirect URI
        // carrying the code.
        String back = AccountStandIn.post(page.getPath().substring("/accounts/".length()) + "?" + page.getEncodedQuery(), "email=cy%40example.org&password=secret3");
        assertTrue(web.loginProvider.forwardExternalUri(Uri.parse(back)));
        AccountStandIn.await(() -> !done.isEmpty());
        assertNull(done.get(0));
        String first = web.activeToken();

        // Sleeping 1600 ms outlasts the 1500 ms lifetime by 100 ms, so the saved token has
        // expired.
        Thread.sleep(1600);
        AccountApi.tokenLifetimeMillis = 60000;
        // the expired token is refused, renewed with the refresh token, and the subscription verified again
        web.updateSubscriptionStateIfPossible();
        AccountStandIn.await(() -> web.state == PugpigAuthorisation.AuthState.Idle && !first.equals(web.activeToken()));
        assertTrue(web.hasLoggedIn());

        // a server that knows neither token signs the user out
        running.server.stop();
        // A new server holds neither the access token nor the refresh token issued by the old one.
        running.server = AccountStandIn.start();
        web.updateSubscriptionStateIfPossible();
        AccountStandIn.await(() -> !web.hasLoggedIn());
        assertNotEquals(first, web.activeToken());
    }
}
