package com.altero.pugpig.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.products.AppDelegate;

import uk.co.priraro.R;
import uk.co.priraro.api.SubscriptionUrl;

/**
 * The web subscription flow (QSS), started by SubsManager when the store cannot sell the
 * subscription. It shows the subscription page with a spinner until the page has loaded. When the
 * page returns to the back URL the flow is done: a logged-in user's subscription state is
 * refreshed, anyone else is sent to the login.
 */
public class QSSWebActivity extends AppCompatActivity {

    private static final String EXTRA_SOURCE = "source";
    private static final String BACK_PARAMETER = "b";
    private static final String BACK_URL = "http://www.priraro.com/";

    WebView webView;
    LinearLayout loadingContainer;

    private QSSWebActivity_ViewBinding binding;

    /**
     * source tells where the subscription was started (an issue date yyyyMMdd for an edition) and
     * rides along in the intent. The intent may be started from the application context.
     */
    public static Intent getIntent(Context context, String source) {
        Intent intent = new Intent(context, QSSWebActivity.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qss_web);
        binding = new QSSWebActivity_ViewBinding(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (BACK_URL.equals(url)) {
                    subscriptionFinished();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingContainer.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        String link = Uri.parse(new SubscriptionUrl(this).getUrl()).buildUpon()
                .appendQueryParameter(BACK_PARAMETER, BACK_URL).build().toString();
        webView.loadUrl(link);
    }

    private void subscriptionFinished() {
        if (AuthManager.get().isLoggedIn()) {
            // The web flow has no store purchase id.
            AuthManager.get().updateUserSubscriptionState("na");
        } else {
            ((AppDelegate) Application.delegate()).handleDeepLink(Uri.parse("pugpig://login"));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (binding != null) {
            binding.unbind();
            binding = null;
        }
        super.onDestroy();
    }
}
