/*
 * One Robolectric test of CRN activation. From ActivateSelection, the activate_sign_in button
 * leads to Register, where the unknown CRN XX000 brings the details_error dialog and leaves the
 * user neither subscribed nor logged in. Logging in through Login with the known CRN UK12345678
 * then makes the same user a subscriber, logs them in and finishes Login. OldApi.run drives each
 * form's HttpService requests before the checks.
 */
package uk.co.priraro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.priraro.account.LoginJobTest.message;
import static uk.co.priraro.account.LoginJobTest.type;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.ActivateSelection;
import uk.co.priraro.activity.Login;
import uk.co.priraro.activity.Register;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrnActivationTest {

    @Test
    public void unknownCrnIsRefusedAndAKnownOneMakesASubscriber() throws Exception {
        Application app = AppHost.start();
        ContentServer server = OldApi.start(app, new File("src/test/resources/content"));
        try {
            // Takes an application token first, with only the refresh's own requests queued.
            OldApi.refresh(app);

            ActivateSelection selection = Robolectric.buildActivity(ActivateSelection.class).setup().get();
            // The intent this button starts carries the ACTIVATE_SIGN_UP action, and Register is
            // built from that intent.
            selection.findViewById(R.id.activate_sign_in).performClick();
            Intent signUp = shadowOf(selection).getNextStartedActivity();
            assertEquals("uk.co.priraro.actions.ACTIVATE_SIGN_UP", signUp.getAction());

            Register register = Robolectric.buildActivity(Register.class, signUp).setup().get();
            type(register, R.id.register_firstname, "Grace");
            type(register, R.id.register_surname, "Hopper");
            type(register, R.id.register_email, "grace@example.org");
            type(register, R.id.register_password, "compiler1");
            type(register, R.id.register_password_confirmation, "compiler1");
            type(register, R.id.txt_crn_field, "XX000");
            register.findViewById(R.id.register_btn).performClick();
            // The requests must run before the dialog is read.
            OldApi.run(app);
            assertEquals(app.getString(R.string.details_error), message());
            assertFalse(((SubscriberManager) app).isSubscriber());
            assertFalse(PreferenceUtil.isLoggedIn(app));

            // The ACTIVATE_LOG_IN action gives Login the CRN field that is filled below.
            Login login = Robolectric.buildActivity(Login.class, new Intent("uk.co.priraro.actions.ACTIVATE_LOG_IN")).setup().get();
            type(login, R.id.login_signin_email, "grace@example.org");
            type(login, R.id.login_signin_password, "compiler1");
            type(login, R.id.txt_crn_field, "UK12345678");
            login.findViewById(R.id.login_signin_btn).performClick();
            OldApi.run(app);
            assertTrue(((SubscriberManager) app).isSubscriber());
            assertTrue(PreferenceUtil.isLoggedIn(app));
            // After a successful activation, Login finishes itself.
            assertTrue(login.isFinishing());
        } finally {
            server.stop();
        }
    }
}
