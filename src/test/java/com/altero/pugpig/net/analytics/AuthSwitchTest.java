/*
 * Checks that ECOAuthSwitchManager swaps the account provider only at the start after the remote
 * flag has been read. A config dictionary names a flags URL on the AccountStandIn server and a
 * swizzled auth with its endpoint and web login provider. The first init only stores the flag. The
 * second init, followed by PPPurchasesManager resetting and rebuilding its providers, makes the
 * swizzled auth the first provider.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import com.altero.pugpig.net.auth.AccountStandIn;
import com.altero.pugpig.net.auth.KGPugpigWebLoginProvider;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AuthSwitchTest {

    @Test
    public void theRemoteFlagSwapsTheAccountProviderAtTheNextStart() throws Exception {
        AppHost.start();
        ContentServer server = AccountStandIn.start();
        try {
            Dictionary login = new Dictionary();
            login.setObject("KGPugpigWebLoginProvider", "Class");
            login.setObject("http://127.0.0.1:8089/accounts/oauth/authorize", "Login URL");
            // The keys Name, Endpoint and Login Provider describe the auth that replaces the
            // configured one, and its login provider is named by class.
            Dictionary swizzled = new Dictionary();
            swizzled.setObject("Economist", "Name");
            swizzled.setObject("http://127.0.0.1:8089/accounts/subs/economist_subs/", "Endpoint");
            swizzled.setObject(login, "Login Provider");
            Dictionary config = new Dictionary();
            config.setObject("http://127.0.0.1:8089/economist_auth_flags.json", "flagsURL");
            config.setObject(swizzled, "SwizzledAuth");

            // this start only reads the flag
            new ECOAuthSwitchManager().init(config);
            AccountStandIn.await(() -> new UserDefaults().boolForKey("ECOAuthSwitchManager.enabled"));
            // No KGActiveAuthProviderList key has been written yet, so this start keeps the
            // configured providers.
            assertFalse(new UserDefaults().keyExists("KGActiveAuthProviderList"));

            // the next start uses the switched provider in place of the configured one
            new ECOAuthSwitchManager().init(config);
            // Resetting first makes setup build the provider list again, now from what the second
            // init left behind.
            PPPurchasesManager.sharedManager().resetAuthorisationProviders();
            PPPurchasesManager.sharedManager().setup();
            assertEquals("Economist", PPPurchasesManager.sharedManager().pugpigAuths.get(0).name());
            assertTrue(PPPurchasesManager.sharedManager().pugpigAuths.get(0).loginProvider instanceof KGPugpigWebLoginProvider);
        } finally {
            server.stop();
        }
    }
}
