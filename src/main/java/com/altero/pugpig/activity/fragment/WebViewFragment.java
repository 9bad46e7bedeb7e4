/*
 * Shows one full-size WebView that loads the URL given to setUrl before its view is created.
 * Because the fragment is retained across activity recreation, onCreateView destroys any earlier
 * WebView and builds a fresh one that reloads the stored URL. Its WebViewClient keeps every link
 * inside the view and, after a load error, swaps in a bundled info_pages asset with the same last
 * two path segments when one exists.
 */
package com.altero.pugpig.activity.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends Fragment {

    /**
     * Survives activity recreation because the instance is retained; it is loaded only if
     * non-empty when the view is created.
     */
    private String url;
    private ProgressDialog progressBar;
    private WebView webView;

    public WebViewFragment() {
        setRetainInstance(true);
    }

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the space asked for, e.g. a request for 2 MB raises the quota to 4 MB.
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }
    };

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView webView, String url) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Fall back to the bundled copy of the page if it exists in the assets
            List<String> pathSegments = Uri.parse(failingUrl).getPathSegments();
            // A path with fewer than two segments cannot form folder/file, so no fallback is
            // tried.
            if (pathSegments.size() < 2) {
                return;
            }
            String lastElement = pathSegments.get(pathSegments.size() - 2);
            String secondToLastElement = pathSegments.get(pathSegments.size() - 1);
            String filePath = String.format("%s/%s", lastElement, secondToLastElement);

            if (fileExistsInTheAssetsInfoPages(filePath)) {
                String url = "file:///android_asset/" + "info_pages/" + filePath;

                view.loadUrl(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same view; returning true stops the WebView from
            // handling it again itself.
            view.loadUrl(url);
            return true;
        }

        private boolean fileExistsInTheAssetsInfoPages(String path) {
            String[] list = getInfoPagesFileList();
            boolean fileExists = false;

            for (String item : list) {
                if (item.equals(path)) {
                    fileExists = true;
                    break;
                }
            }
            return fileExists;
        }

        // Walks only one folder level under info_pages, producing folder/file entries; a file
        // sitting directly in info_pages lists as empty and adds nothing, and a listing error
        // yields an empty array, so no fallback loads.
        private String[] getInfoPagesFileList() {

            AssetManager assetManager = getActivity().getAssets();
            List<String> result = new ArrayList<>();
            try {
                for (String folder : assetManager.list("info_pages")) {
                    for (String file : assetManager.list("info_pages/" + folder)) {
                        result.add(folder + "/" + file);
                    }
                }
            } catch (IOException e) {
                result.clear();
            }
            return result.toArray(new String[0]);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (webView != null) {
            webView.destroy();
        }

        buildWebView();

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        return webView;
    }

    private void buildWebView() {
        webView = new WebView(getActivity());

        ViewGroup.LayoutParams layoutParems = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParems);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        configureWebViewSettings();

        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
    }

    private void configureWebViewSettings() {

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes as the starting app cache limit;
        // onReachedMaxAppCacheSize may raise it.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
    }

    @Override
    public void onResume() {
        // Relies on onCreateView having built webView, which holds from view creation until
        // onDestroy.
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        // A retained fragment is not destroyed on configuration changes, so this runs only when
        // the fragment is finally removed.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
