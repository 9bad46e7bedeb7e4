package uk.co.priraro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.ForgotPassword;
import uk.co.priraro.activity.Library;
import uk.co.priraro.activity.Login;
import uk.co.priraro.activity.Register;
import uk.co.priraro.activity.WebActivity;
import uk.co.priraro.util.AccountUtils;
import uk.co.priraro.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginJobTest {

    @Test
    public void registerLogOutLogInWithWrongAndRightPasswordAndResetIt() throws Exception {
        Application app = AppHost.start();
        ContentServer server = OldApi.start(app, new File("src/test/resources/content"));
        try {
            OldApi.refresh(app);
            // The refresh must leave a non-empty token before anything is registered.
            assertFalse(PreferenceUtil.getToken(app).isEmpty());

            Register register = Robolectric.buildActivity(Register.class, new Intent("uk.co.priraro.REGISTER")).setup().get();
            type(register, R.id.register_firstname, "Ada");
            type(register, R.id.register_surname, "Byron");
            type(register, R.id.register_email, "ada@example.org");
            type(register, R.id.register_password, "analytical");
            type(register, R.id.register_password_confirmation, "analytical");
            register.findViewById(R.id.register_btn).performClick();
            OldApi.run(app);
            assertEquals("1", new JSONObject(PreferenceUtil.getUser(app)).getString("u"));
            assertEquals("ada@example.org", PreferenceUtil.getEmail(app));
            assertEquals("analytical", PreferenceUtil.getPassword(app));
            // PreferenceUtil gives back the plain password, but the raw value under "password" in
            // the default preferences differs, so it is stored enciphered.
            assertNotEquals("analytical", app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getString("password", ""));
            // A successful registration starts Library.
            assertEquals(Library.createIntent().getData(), shadowOf(register).getNextStartedActivity().getData());

            // Logout clears the login state at once, with no requests to run.
            AccountUtils.Logout(register);
            assertFalse(PreferenceUtil.isLoggedIn(app));

            // A wrong password brings the invalid-credentials dialog and leaves the user logged
            // out.
            Login login = logIn(app, "ada@example.org", "difference");
            assertEquals(app.getString(R.string.invalid_credentials_dialog_message), message());
            assertFalse(PreferenceUtil.isLoggedIn(app));

            login = logIn(app, "ada@example.org", "analytical");
            assertTrue(PreferenceUtil.isLoggedIn(app));
            assertTrue(login.isFinishing());
            assertEquals(Library.createIntent().getData(), shadowOf(login).getNextStartedActivity().getData());

            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LostPasswordURL", server.baseURL() + "reset").commit();
            login.findViewById(R.id.forgot_password).performClick();
            // The WebActivity is built from the intent Login started, as a device would launch it.
            WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            OldApi.run(app);
            assertEquals(server.baseURL() + "reset", shadowOf((WebView) page.findViewById(R.id.webview_main)).getLastLoadedUrl());

            ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
            // An address with no account keeps ForgotPassword open; the known address below makes
            // it finish.
            type(forgot, R.id.forgot_password_email, "nobody@example.org");
            forgot.findViewById(R.id.forgot_password_btn).performClick();
            OldApi.run(app);
            assertFalse(forgot.isFinishing());
            type(forgot, R.id.forgot_password_email, "ada@example.org");
            forgot.findViewById(R.id.forgot_password_btn).performClick();
            OldApi.run(app);
            assertTrue(forgot.isFinishing());
        } finally {
            server.stop();
        }
    }

    /**
     * Opens Login in account-setup mode, submits the two fields and runs the queued requests; the
     * Login is returned so the caller can check isFinishing and the activity it started.
     */
    private static Login logIn(Application app, String email, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class, new Intent("uk.co.priraro.actions.LOGIN_ACCOUNT_SETUP")).setup().get();
        type(login, R.id.login_signin_email, email);
        type(login, R.id.login_signin_password, password);
        login.findViewById(R.id.login_signin_btn).performClick();
        OldApi.run(app);
        return login;
    }

    /**
     * The other account tests use this through a static import; the id must belong to an EditText,
     * or the cast fails.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String message() {
        // Reads the most recent alert dialog; if no dialog has been shown, this is null and the
        // next line throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
