/*
 * Checks the account server's refusals through AuthManager: a second registration with a taken
 * email, a sign-in with the wrong password, an unknown subscription number, and a number already
 * activated for another account. Helpers wrap each call in a callback that appends to results.
 * next waits for and removes the first answer, so each step sees only its own.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.products.settings.fragments.RegistrationFragment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountRulesTest {

    private final List<Object> results = new ArrayList<>();

    @Test
    public void aTakenEmailAWrongPasswordAndUnknownOrTakenCrnsAreRefused() throws Exception {
        AppHost.start();
        ContentServer server = AccountStandIn.start();
        try {
            // Two accounts are made so that the same subscription number can be tried on each.
            UserCredentials eve = register("eve@example.org");
            UserCredentials fay = register("fay@example.org");
            // the same email again: the server's answer is the code the registration screen explains
            assertEquals((Object) RegistrationFragment.REGISTER_RESPONSE_EXISTING_EMAIL, register("eve@example.org"));

            // Credentials holding only an email and a password are turned into the dictionary that
            // loginUser reads.
            AuthManager.get().loginUser(new UserCredentials("eve@example.org", "not-hers", null, null, null, null, null).getDict(), new AuthManager.LoginCallback() {
                public void onLoginSuccess() { results.add("in"); }
                public void onLoginFailed() { results.add("refused"); }
            });
            assertEquals("refused", next());
            assertFalse(AuthManager.get().isLoggedIn());

            assertEquals("refused", activate("UK-999999", eve));
            assertEquals("activated", activate("UK-400125", eve));
            // a print subscription is activated for one account only
            assertEquals("refused", activate("UK-400125", fay));
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the credentials on success or the boxed error code on failure. The caller's target
     * type decides T, and a mismatch fails with a ClassCastException at the call site.
     */
    private <T> T register(String email) throws InterruptedException {
        AuthManager.get().registerNewUser(email, "secret5", "", "", "GB", false, new AuthManager.RegisterCallback() {
            public void onRegisterSuccess(UserCredentials credentials) { results.add(credentials); }
            public void onRegisterFailed(int errorCode) { results.add(errorCode); }
        });
        return next();
    }

    private String activate(String crn, UserCredentials user) throws InterruptedException {
        AuthManager.get().activateCRN(crn, user, new AuthManager.ActivateCRNCallback() {
            public void onActivateCRNSuccess(UserCredentials credentials) { results.add("activated"); }
            public void onActivateCRNFailed(UserCredentials credentials) { results.add("refused"); }
        });
        return next();
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws InterruptedException {
        AccountStandIn.await(() -> !results.isEmpty());
        return (T) results.remove(0);
    }
}
