/*
 * Drives the login screen end to end on Robolectric. A login deep link on a cold start goes
 * through the splash to LoginModalActivity. There a wrong password is refused, the right one signs
 * in, and a second press of the same button signs out. The outcome is read from the first Pugpig
 * authorisation and from the server, which must then refuse to renew the old token.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInTest {

    @Rule
    public final AccountStandIn.Running running = new AccountStandIn.Running();

    @Test
    public void loginLinkOpensTheLoginScreenWhichRefusesAWrongPasswordSignsInAndOut() throws Exception {
        // This is the account the server will accept; the password typed later must match secret2
        // to sign in.
        AccountStandIn.register("bob@example.org", "secret2");
        // on a cold start the link waits for the splash, which then opens the login screen
        ((AppDelegate) com.altero.pugpig.app.Application.delegate()).handleDeepLink(Uri.parse("pugpig://login"));
        // The deep link first starts the splash, not the login screen.
        Intent splash = shadowOf(running.application).getNextStartedActivity();
        assertEquals(StartViewController.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(StartViewController.class, splash).setup();
        ShadowLooper.idleMainLooper();
        Intent login = null;
        // Drains every queued start and keeps the last one aimed at LoginModalActivity, skipping
        // any other screens started along the way.
        for (Intent next; (next = shadowOf(running.application).getNextStartedActivity()) != null; )
            if (next.getComponent().getClassName().equals(LoginModalActivity.class.getName())) login = next;
        LoginModalActivity screen = Robolectric.buildActivity(LoginModalActivity.class, login).setup().get();
        PPPugpigAuthorisation account = PPPurchasesManager.sharedManager().pugpigAuths.get(0);

        TextView button = screen.findViewById(R.id.loginButton);
        // Kept to show that the button toggles: its title changes after signing in and returns
        // after signing out.
        String loginTitle = button.getText().toString();
        ((EditText) screen.findViewById(R.id.userID)).setText("bob@example.org");
        ((EditText) screen.findViewById(R.id.password)).setText("wrong");
        screen.findViewById(R.id.loginButton).performClick();
        TextView error = screen.findViewById(R.id.errorMessage);
        // A refused password shows up as text in the error view, and the account stays signed out.
        AccountStandIn.await(() -> error.getText().length() > 0);
        assertFalse(account.hasLoggedIn());

        ((EditText) screen.findViewById(R.id.password)).setText("secret2");
        screen.findViewById(R.id.loginButton).performClick();
        // signed in, then the subscription verified: none
        AccountStandIn.await(() -> account.subscriptionMessage() != null);
        assertTrue(account.hasLoggedIn());
        assertFalse(account.hasPurchasedSubscription());
        assertFalse(loginTitle.equals(button.getText().toString()));

        // Saved before signing out so the server can afterwards be asked to renew it.
        String token = account.activeToken();
        // Pressed while signed in, the same button signs out, and the asserts right after need no
        // wait.
        screen.findViewById(R.id.loginButton).performClick();
        assertFalse(account.hasLoggedIn());
        assertEquals(loginTitle, button.getText().toString());
        // the server forgot the token: it can no longer be renewed
        AccountStandIn.await(() -> AccountStandIn.post("subs/economist_subs/renew_token", "token=" + Uri.encode(token)).equals("<token/>"));
    }
}
