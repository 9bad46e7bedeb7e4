package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.android.billingclient.api.BillingClient;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stubs.server.ContentServer;
import uk.co.priraro.AppHost;

/** The content stand-in on the port the config names (waiting while another test holds it), and a wait for the app's answers. */
public final class AccountStandIn {

    private AccountStandIn() {
    }

    /** A Play purchase of the paid sample issue, its purchaseState left to fill in. */
    public static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"issue.2026-12-19\",\"purchaseToken\":\"tok-1\",\"purchaseState\":%d,\"acknowledged\":false}";

    /** Puts the paid sample issue on sale in the store, starts the splash and the storefront, and gives the listed issue. */
    public static Document paidIssueOnSale(Application application) throws Exception {
        BillingClient.TestStore.addProduct("{\"productId\":\"issue.2026-12-19\",\"type\":\"inapp\",\"price\":\"£2.99\",\"price_amount_micros\":2990000,\"price_currency_code\":\"GBP\"}");
        Robolectric.buildActivity(StartViewController.class, new Intent(application, StartViewController.class)).setup();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(DocumentPickerViewController.class, shadowOf(application).getNextStartedActivity()).setup();
        Document[] paid = new Document[1];
        await(() -> (paid[0] = DocumentManager.sharedManager().documentWithUuid("issue.2026-12-19")) != null);
        return paid[0];
    }

    /** For each test: the app started and the stand-in serving; the stand-in stops after the test. */
    public static final class Running extends ExternalResource {
        public Application application;
        public ContentServer server;

        @Override
        protected void before() throws Exception {
            application = AppHost.start();
            server = start();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public static ContentServer start() throws Exception {
        return start(new File("src/test/resources/content"));
    }

    public static ContentServer start(File root) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                ContentServer server = new ContentServer(root, 8089);
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Registers a user through the app's account API. */
    public static void register(String email, String password) throws InterruptedException {
        java.util.List<Object> done = new java.util.ArrayList<>();
        AuthManager.get().registerNewUser(email, password, "", "", "GB", false, new AuthManager.RegisterCallback() {
            public void onRegisterSuccess(UserCredentials credentials) { done.add(credentials); }
            public void onRegisterFailed(int errorCode) { done.add(errorCode); }
        });
        await(() -> !done.isEmpty());
        assertTrue(done.get(0) instanceof UserCredentials);
    }

    /** Signs in through the app's account provider. */
    public static void logIn(String email, String password) throws InterruptedException {
        java.util.List<Boolean> done = new java.util.ArrayList<>();
        AuthManager.get().loginUser(new UserCredentials(email, password, null, null, null, null, null).getDict(), new AuthManager.LoginCallback() {
            public void onLoginSuccess() { done.add(true); }
            public void onLoginFailed() { done.add(false); }
        });
        await(() -> !done.isEmpty());
        assertTrue(done.get(0));
    }

    /** Runs the main looper (where the app's network answers arrive) until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Posts a form to the stand-in as a browser would; a redirect gives its Location. */
    public static String post(String path, String form) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8089/accounts/" + path).openConnection();
            c.setDoOutput(true);
            c.setInstanceFollowRedirects(false);
            c.getOutputStream().write(form.getBytes("UTF-8"));
            return c.getResponseCode() == 302 ? c.getHeaderField("Location") : new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
