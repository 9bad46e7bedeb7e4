/*
 * Activity that posts the user's login token and encoded store receipt to a registration endpoint
 * in a WebView, so the server can link the purchase to an account.
 * offerReceiptRegistrationIfPossible asks the user first, launch or getStartIntent carry the
 * endpoint and token as intent extras, init reads them back, and viewDidLoad styles the screen and
 * sends the form. The offer is shown only when nobody is logged in and a receipt registration
 * provider exists.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

/**
 * A simple activity that loads a webview to register a receipt.
 */
public class RegisterReceiptViewController extends AppCompatViewController {

    /**
     * Both fields stay null when the intent has no extras. A null or empty endpoint means nothing
     * is posted.
     */
    private String endpoint;
    private String token;
    /**
     * Extra keys are fully qualified so they cannot clash with other extras on the same intent.
     */
    private static final String EXTRA_ENDPOINT = "com.altero.pugpig.net.auth.RegisterReceiptViewController.EXTRA_ENDPOINT";
    private static final String EXTRA_TOKEN = "com.altero.pugpig.net.auth.RegisterReceiptViewController.EXTRA_TOKEN";

    /**
     * Passes the register_receipt layout to the base controller; the views used in viewDidLoad
     * come from it.
     */
    public RegisterReceiptViewController() {
        super(R.layout.register_receipt);
    }

    /**
     * Toolbar delegate: "back" closes the screen and is reported as handled with true; any other
     * action returns false.
     */
    private boolean onToolbarAction(String action) {
        if ("back".equals(action)) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Build an intent to launch this activity
     * @param context the context
     * @param endpoint the endpoint that which will receive the receipts
     * @param token the user token of the existing login, or giving unique user ID of anonymous upload
     * @return an intent
     */
    public static Intent getStartIntent(Context context, final String endpoint, final String token) {
        final Intent intent = new Intent(context, RegisterReceiptViewController.class);
        intent.putExtra(EXTRA_ENDPOINT, endpoint);
        intent.putExtra(EXTRA_TOKEN, token);
        return intent;
    }

    /**
     * Start the activity to link the subscription
     * @param context the context. For example, the main controller
     * @param authProvider the authorisation provider to get the registration endpoint and token from
     */
    public static void launch(Context context, final PPPugpigAuthorisation authProvider) {
        // Reads the provider's registrationEndpoint and activeToken when launch is called, so a
        // later login does not change what this screen posts.
        context.startActivity(getStartIntent(context, authProvider.registrationEndpoint, authProvider.activeToken()));
    }

    /**
     * Offers a dialog giving the possibility to link the logged in subscription to the current active login if possible
     * I.e. if there is a Pugpig receipt login provider defined, and there is no active login/token available
     */
    public static void offerReceiptRegistrationIfPossible() {
        // Returns early when someone is already logged in.
        if (PPPurchasesManager.sharedManager().isLoggedIn()) {
            return;
        }
        PPPugpigAuthorisation authHandler = PPPurchasesManager.sharedManager().receiptRegistrationProvider();
        if (authHandler != null) {
            String title = StringUtils.getLocalizedString("pugpig_title_receiptregistration", "Sign in or register and link your subscription to extend your access to all of our platforms");
            String message = StringUtils.getLocalizedString("pugpig_copy_receiptregistration", null);
            String yes = StringUtils.getLocalizedString("pugpig_button_receiptregistration_register", "Link subscription");
            String no = StringUtils.getLocalizedString("pugpig_button_receiptregistration_cancel", "No, thanks");

            // Title padding is 20dp on the sides and 10dp above and below, converted to pixels for
            // the current screen.
            final int side_inset = (int) PPTheme.dpToPixels(20);
            final int zerotwentyfive_inset = (int) PPTheme.dpToPixels(10);

            TextView myMsg = new TextView(Application.topActivity());
            TextViewCompat.setTextAppearance(myMsg, android.R.style.TextAppearance_Material_DialogWindowTitle);
            myMsg.setPadding(side_inset,zerotwentyfive_inset,side_inset,zerotwentyfive_inset);

            myMsg.setText(title);

            // The dialog cannot be cancelled by tapping outside, so the user must pick one of the
            // two buttons. Cancel just closes it.
            new AlertDialog.Builder(Application.topActivity())
                    .setCancelable(false)
                    .setCustomTitle(myMsg)
                    .setMessage(message)
                    .setPositiveButton(yes, (dialog, which) -> {
                        // Uses the top activity at the moment of the tap, which may differ from
                        // the one that showed the dialog.
                        RegisterReceiptViewController.launch(Application.topActivity(), authHandler);
                    })
                    .setNegativeButton(no, null)
                    .show();
        }
    }

    @Override
    public void init() {
        super.init();

        // Guards against both a null intent and an intent without extras.
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            endpoint = extras.getString(EXTRA_ENDPOINT);
            token = extras.getString(EXTRA_TOKEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to analytics on every resume, not just the first display.
        KGAnalyticsManager.sharedInstance().setScreen("/Register");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // Style UI
        PPTheme theme = PPTheme.currentTheme();
        View rootView = findViewById(android.R.id.content);
        int backgroundColor = theme.colorForKey("ReceiptRegistration.BackgroundColor");
        rootView.setBackgroundColor(backgroundColor);
        ((PPToolbar) rootView.findViewById(R.id.toolbar)).setDelegate(this::onToolbarAction);

        final WebView webView = rootView.findViewById(R.id.webView);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A fixed 100% text zoom keeps the page at its own sizes whatever the system font scale
        // is.
        settings.setTextZoom(100);
        // With a WebViewClient set, links in the registration page load inside this WebView
        // instead of opening a separate browser.
        webView.setWebViewClient(new WebViewClient());
        // Wire up JS console to Android logs
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage cmsg) {
                PPLog.Log("%s Web console %s - %s (line %d) - %s", "ReceiptRegistration", cmsg.messageLevel().name(), cmsg.sourceId(), cmsg.lineNumber(), cmsg.message());
                // Returning false keeps the WebView's default console handling in addition to this
                // log line.
                return false;
            }
        });
        // Offline warning
        TextView message = rootView.findViewById(R.id.message);
        theme.styleTextViewWithName(message, "ReceiptRegistration", 12.0f, backgroundColor);
        // When offline, the warning text is shown and the WebView is hidden. When online, the
        // warning is hidden instead.
        if (!NetworkReachability.isNetworkReachable()) {
            String offlineText = StringUtils.getLocalizedString("pugpig_label_receiptregistration_offline",
                    "You must be online to register your subscription.\"");
            message.setText(offlineText);
            webView.setVisibility(View.GONE);
        } else {
            message.setVisibility(View.GONE);
        }
        // Send the receipt if available and an endpoint to send it to
        if (!TextUtils.isEmpty(endpoint)) {
            PPLog.Log("Receipt Registration to %s ", endpoint);
            StringBuilder formdata = new StringBuilder();
            if (!TextUtils.isEmpty(token)) {
                formdata.append("token=").append(DeprecatedUtils.urlEncode(token));
                PPLog.Log("Receipt Registration token added");
            }
            final String receiptXML = PPPurchasesManager.sharedManager().encodedReceiptData();
            if (!TextUtils.isEmpty(receiptXML)) {
                // The '&' is added only when a token came first, so the body is
                // "token=…&receipt=…", "receipt=…" alone, or empty when neither is present.
                if (formdata.length() > 0) {
                    formdata.append('&');
                }
                formdata.append("receipt=").append(DeprecatedUtils.urlEncode(receiptXML));
                PPLog.Log("Receipt Registration receipts added");
            }
            // The form is sent as the body of a POST, and the server's reply page is shown in the
            // WebView.
            webView.postUrl(endpoint, formdata.toString().getBytes());
        }
    }
}
