/*
 * Shows one image URL in a WebView. createIntent packs the URL into an extra, and onCreate
 * configures the view with zoom, JavaScript, caching and overview mode before loading that extra.
 * A chrome client forwards load progress to the activity. A view client shows a snackbar on load
 * errors and paints the background black in night mode once a page finishes.
 */
package uk.co.priraro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.priraro.R;
import uk.co.priraro.util.AppSettings;
import uk.co.priraro.util.SnackbarUtil;

public class ImageViewer extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Blurs what lies behind this window and drops the title bar; requestWindowFeature has to
        // come before setContentView, or the framework throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_image_viewer);
        webView = (WebView) findViewById(R.id.webview_image_viewer);
        configureWebView();

        // The extra key must match the one written in createIntent.
        Intent intent = getIntent();
        String image = intent.getStringExtra("uk.co.priraro.extra.IMAGE_URL");
        webView.loadUrl(image);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static final Intent createIntent(Context c, String url){
        final Intent i = new Intent(c, ImageViewer.class);
        i.putExtra("uk.co.priraro.extra.IMAGE_URL", url);
        return i;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(){
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Overview mode starts the page zoomed out so its content fits the screen width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);

        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            // WebView progress runs from 0 to 100, while Activity.setProgress takes 0 to 10000, so
            // 45 becomes 4500 and 100 becomes the full 10000.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                activity.setProgress(newProgress * 100);
            }
        });



        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                SnackbarUtil.showSnackbar(webView, "Problem loading image!");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Night mode is checked on each finished page, so a changed setting applies from
                // the next load.
                boolean nightMode = AppSettings.isNightMode(ImageViewer.this);
                if (nightMode) {
                    view.setBackgroundColor(Color.BLACK);
                }
                super.onPageFinished(view, url);
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        // Only the slide-out plays; zero gives the activity underneath no entry animation.
        overridePendingTransition(0, R.anim.exit_slide_out_right);
    }

}
