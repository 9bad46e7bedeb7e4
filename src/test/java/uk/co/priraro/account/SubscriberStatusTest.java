/*
 * Checks that refreshing a stored log-in authorises the user against the stub content server and
 * records print-subscriber access. The test registers a user and activates a CRN through
 * OldApi.post, then stores the email, password and returned user record with PreferenceUtil.
 * OldApi.refresh must then turn isSubscriber from false to true and fill in the access level, the
 * sync value and the user's "s" flag.
 */
package uk.co.priraro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.net.URLEncoder;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.SubscriberTypeEnum;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SubscriberStatusTest {

    @Test
    public void startAuthorisesTheStoredUserAndReadsTheAccessLevel() throws Exception {
        Application app = AppHost.start();
        ContentServer server = OldApi.start(app, new File("src/test/resources/content"));
        try {
            // a print subscriber who activated a CRN elsewhere, stored as a log-in stores them
            String user = new JSONObject(OldApi.post(server, "users",
                    "first_name=Alan&last_name=Turing&email=alan%40example.org&password=enigmatic")).getString("user");
            // The user record returned by registration is URL-encoded as the activation key so
            // that its JSON characters survive inside the form body.
            OldApi.post(server, "activate", "crn=UK12345678&key=" + URLEncoder.encode(user, "UTF-8"));
            PreferenceUtil.saveEmail(app, "alan@example.org");
            PreferenceUtil.savePassword(app, "enigmatic");
            PreferenceUtil.saveUser(app, user);
            // Stored credentials alone grant nothing; access changes only after the refresh below
            // has run.
            assertFalse(((SubscriberManager) app).isSubscriber());

            OldApi.refresh(app);
            assertTrue(((SubscriberManager) app).isSubscriber());
            assertEquals(SubscriberTypeEnum.PRINT_SUBSCRIBER.getAccessLevel(), PreferenceUtil.getSubscriptionAccessLevel(app));
            // A positive value shows that the refresh wrote the subscriber sync field, and the
            // stored user JSON now carries "s" as true.
            assertTrue(PreferenceUtil.getSubscriberSync(app) > 0);
            assertTrue(new JSONObject(PreferenceUtil.getUser(app)).getBoolean("s"));
        } finally {
            // Stopping the server in finally keeps it from running on after a failed assertion.
            server.stop();
        }
    }
}
