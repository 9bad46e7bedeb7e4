package uk.co.priraro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.priraro.account.LoginJobTest.message;
import static uk.co.priraro.account.LoginJobTest.type;

import android.app.Application;
import android.content.Intent;

import com.priraro.httpservice.HttpService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.Login;
import uk.co.priraro.api.SubscriptionEntitlementsFlowManager;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anInvalidEmailIsRefusedBeforeAnyCall() throws Exception {
        Application app = AppHost.start();
        // Drops services started by AppHost.start, so the loop at the end sees only what the
        // button click started.
        shadowOf(app).clearStartedServices();
        Login login = Robolectric.buildActivity(Login.class, new Intent("uk.co.priraro.actions.LOGIN_ACCOUNT_SETUP")).setup().get();
        // No @ in this address, so the client-side check should refuse it.
        type(login, R.id.login_signin_email, "ada.example.org");
        type(login, R.id.login_signin_password, "analytical");
        login.findViewById(R.id.login_signin_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.invalid_email_dialog_message), message());
        // Drains every started service intent; any HttpService among them fails the test, since
        // validation must stop the login before any request.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            assertFalse(started.toString(), started.getComponent().getClassName().equals(HttpService.class.getName()));
    }

    @Test
    public void anExpiredApplicationTokenIsRefusedUntilTheAppGetsANewOne() throws Exception {
        File data = new File(folder.getRoot(), "digitaleditions");
        data.mkdirs();
        Files.write(new File(data, "accounts.properties").toPath(), "token.ttl=3\n".getBytes());
        Files.write(new File(data, "netmon.htm").toPath(), "<h1>netmon</h1>".getBytes());
        Application app = AppHost.start();
        ContentServer server = OldApi.start(app, folder.getRoot());
        try {
            OldApi.post(server, "users", "first_name=Ada&last_name=Byron&email=ada%40example.org&password=analytical");
            // Takes a token first, with only the refresh's own requests queued.
            OldApi.refresh(app);
            // 3100 ms is just over the ttl of 3 written above, so the stored token has expired by
            // the time of the first login.
            Thread.sleep(3100);
            logIn(app);
            assertEquals(app.getString(R.string.login_server_error), message());
            assertFalse(PreferenceUtil.isLoggedIn(app));

            ((SubscriberManager) app).refresh();
            OldApi.run(app);
            logIn(app);
            assertTrue(PreferenceUtil.isLoggedIn(app));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPurchaseTheServerNeverVerifiedGrantsNoEntitlement() throws Exception {
        Application app = AppHost.start();
        // Serves the repository's content folder, not a temporary one.
        ContentServer server = OldApi.start(app, new File("src/test/resources/content"));
        try {
            String user = new JSONObject(OldApi.post(server, "users",
                    "first_name=Ada&last_name=Byron&email=ada%40example.org&password=analytical")).getString("user");
            PreferenceUtil.saveUser(app, user);
            PreferenceUtil.setGoogleSubscriptionPayLoad(app, "{\"orderId\":\"GPA.9\",\"productId\":\"uk.co.priraro.sub.monthly\"}");
            // Records which callback the flow calls; exactly one "refused" entry is expected.
            List<String> outcome = new ArrayList<>();
            SubscriptionEntitlementsFlowManager.getInstance(new SubscriptionEntitlementsFlowManager.onEntitlementsSet() {
                public void entitlementsSetSuccessfully() {
                    outcome.add("entitled");
                }

                public void entitlementsSetFailure() {
                    outcome.add("refused");
                }
            }).startEntitlementsFlow(app);
            OldApi.run(app);
            assertEquals("[refused]", outcome.toString());
            String token = new JSONObject(OldApi.post(server, "token", "udid=1")).getString("token");
            // The server side also reports order GPA.9 as not authorized.
            assertEquals("false", OldApi.post(server, "authorized", "token=GPA.9&app_token=" + token));
        } finally {
            server.stop();
        }
    }

    /**
     * Signs in with the registered address and password and runs the requests the button queues;
     * the caller then checks the dialog or the login state.
     */
    private static void logIn(Application app) throws Exception {
        Login login = Robolectric.buildActivity(Login.class, new Intent("uk.co.priraro.actions.LOGIN_ACCOUNT_SETUP")).setup().get();
        type(login, R.id.login_signin_email, "ada@example.org");
        type(login, R.id.login_signin_password, "analytical");
        login.findViewById(R.id.login_signin_btn).performClick();
        OldApi.run(app);
    }
}
