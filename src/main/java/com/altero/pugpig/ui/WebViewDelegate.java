/*
 * Hooks around a web view's loads: it can veto each request before it starts, then hears of
 * success or failure.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

public interface WebViewDelegate {
    boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType);

    void webViewDidFinishLoad(WebView webView);

    void webViewDidFailLoadWithError(WebView webView, Exception error);
}
