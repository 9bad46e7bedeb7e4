/*
 * Receives a web page's requests to show, and later hide, a custom full-screen view.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.webkit.WebChromeClient;

public interface WebViewCustomViewDelegate {
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();
}
