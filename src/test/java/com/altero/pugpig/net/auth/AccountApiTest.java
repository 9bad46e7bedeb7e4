/*
 * Runs one account through AuthManager against the AccountStandIn server: register, sign in, fetch
 * the user's record, activate a print subscription number and see the subscriber state. Every call
 * answers through a callback that appends to results. AccountStandIn.await runs the main looper
 * until an answer arrives, and the test removes that answer so the list is empty for the next
 * step.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountApiTest {

    @Rule
    public final AccountStandIn.Running running = new AccountStandIn.Running();
    /**
     * Callbacks add either credentials, an error code or a word such as in, refused or activated.
     * Each step takes the first item, so answers must not pile up between steps.
     */
    private final List<Object> results = new ArrayList<>();

    @Test
    public void registerLogInFetchTheUserAndActivateAPrintSubscription() throws Exception {
        AuthManager.get().registerNewUser("ann@example.org", "secret1", "Ann", "Lee", "GB", true, new AuthManager.RegisterCallback() {
            public void onRegisterSuccess(UserCredentials credentials) { results.add(credentials); }
            public void onRegisterFailed(int errorCode) { results.add(errorCode); }
        });
        AccountStandIn.await(() -> !results.isEmpty());
        UserCredentials registered = (UserCredentials) results.remove(0);
        // The user JSON's u field holds the email. If userJson is null, the comparison fails
        // against null instead of throwing a parse error.
        assertEquals("ann@example.org", registered.userJson != null ? new JSONObject(registered.userJson).getString("u") : null);

        AuthManager.get().loginUser(registered.getDict(), callback());
        AccountStandIn.await(() -> !results.isEmpty());
        assertEquals("in", results.remove(0));
        assertTrue(AuthManager.get().isLoggedIn());
        // Signed in but not a subscriber, because no subscription is active until the activation
        // below.
        assertFalse(AuthManager.get().isSubscriber());
        // the signed-in token carries the user's details, with which the user's record is fetched
        assertEquals("ann@example.org", AuthManager.get().getLoggedInUserCredentials().email);
        // The user record is stored in preferences some time after sign-in, so the test waits for
        // it before reading its s field.
        AccountStandIn.await(() -> PreferenceUtils.getString(AuthManager.PREF_USER_JSON, null) != null);
        assertEquals("registered", new JSONObject(PreferenceUtils.getString(AuthManager.PREF_USER_JSON, null)).getString("s"));

        // with an app token that the server no longer accepts, the activation is refused rather than left unanswered
        AuthManager.get().activateCRN("UK-400117", new UserCredentials(registered.email, null, null, "expired",
                registered.tokenTs, registered.userId, registered.userJson), crnCallback());
        AccountStandIn.await(() -> !results.isEmpty());
        assertEquals("refused", results.remove(0));
        AuthManager.get().activateCRN("UK-400117", registered, crnCallback());
        AccountStandIn.await(() -> !results.isEmpty());
        assertEquals("activated", results.remove(0));
        // the subscription shows at the next verification
        AuthManager.get().updateUserSubscriptionState("na");
        // isSubscriber is polled because the verification answers through the main looper.
        AccountStandIn.await(() -> AuthManager.get().isSubscriber());
    }

    /**
     * A failed login records refused, the same word a refused activation uses, so each step must
     * remove its answer before the next call.
     */
    private AuthManager.LoginCallback callback() {
        return new AuthManager.LoginCallback() {
            public void onLoginSuccess() { results.add("in"); }
            public void onLoginFailed() { results.add("refused"); }
        };
    }

    private AuthManager.ActivateCRNCallback crnCallback() {
        return new AuthManager.ActivateCRNCallback() {
            public void onActivateCRNSuccess(UserCredentials credentials) { results.add("activated"); }
            public void onActivateCRNFailed(UserCredentials credentials) { results.add("refused"); }
        };
    }
}
