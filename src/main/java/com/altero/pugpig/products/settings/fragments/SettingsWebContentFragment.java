/*
 * Shows a settings page as local HTML in a WebView. The file name comes from the fragment's item
 * id, and a copy supplied by a dynamic bundle is preferred over the one in the app's assets. The
 * file is read into a string, styled by the current theme and loaded with its own URL as base,
 * while links the user follows go to the browser helper. The WebView is torn down when the
 * fragment's view is destroyed.
 */
package com.altero.pugpig.products.settings.fragments;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsWebContentFragment extends BaseFragment {
	private WebView webView;

	/**
	 * Blanks the page, detaches the view and then destroys it, since WebView.destroy expects the
	 * view to be out of the hierarchy. removeAllViews clears every child of the web view's parent,
	 * not only the web view.
	 */
	private void cleanUpWebView() {
		if (webView != null) {
			webView.loadUrl("about:blank");
			((ViewGroup)webView.getParent()).removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

	private void loadWebView(View v, String url) {
		
		webView = (WebView) v.findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);

		/*
			Hand any hyperlinks to the browser helper instead of loading them in this view.
	
			The two overloads cover API levels before and from 24.
		 */
		WebViewClient wvc = new WebViewClient() {

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
				return handleUrl(webResourceRequest.getUrl().toString());
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// On API 24 and up the request overload handles the link, so this one returns
				// false there and a link is not handled twice.
				return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && handleUrl(url));
			}

			private boolean handleUrl(String urlString) {
				try {
					URL url = new URL(urlString);
					// A true result tells the WebView the link was taken over and it should not
					// load it; a malformed URL returns false and leaves loading to the WebView.
					return PPBrowserHelper.openURL(url);
				} catch (MalformedURLException e) {
					PPLog.Log("ERROR! Invalid URL - %s", urlString);
					return false;
				}
			}
		};

		webView.setWebViewClient(wvc);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		try {
			/* Apply the current theme's styling to the HTML */
			PPTheme theme = PPTheme.currentTheme();

			StringBuilder contents;

			String title = "Settings";

			URL fileurl = new URL(url);
			String baseURL = fileurl.toString();
			contents = StringUtils.mutableStringWithContentsOfURL(fileurl);
			if (contents != null) {
				contents = theme.styleHtmlString(contents, title);
			} else {
				contents = new StringBuilder(StringUtils.machineFormat("<div style='background: #FFFFFF; color: #000000;'>Could not find file %s</div>", url));
			}

			webView.loadDataWithBaseURL(baseURL, contents.toString(), null, null, null);

		} catch (MalformedURLException e) {
			PPLog.Log("ERROR: Settings url malformed: %s", url);
		}
	}

	protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
		// For settings_termsandconditions_1 the parts are settings, termsandconditions and 1,
		// giving settings_1.html; with fewer than three parts the index stays 0. A non-numeric
		// third part makes Integer.valueOf throw NumberFormatException.
		String[] separated = mItemId.split("_");
		String filename;
		int filenameIndex = 0;

		if (separated.length > 2) {
			filenameIndex = Integer.valueOf(separated[2]);
		}
		if (separated.length > 0) {
			filename = separated[0];
		} else {
			filename = "";
		}

		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.settings_webcontent, container, false);

		filename = StringUtils.machineFormat("%s_%d.html", filename, filenameIndex);

		/* If a dynamic bundle provides the settings HTML file then use that file instead of the one in assets */
		String userFilename = PPDynamicBundleManager.pathForResource("assets/" + filename);
		if (userFilename != null) {
			loadWebView(v, "file://" + userFilename);
		} else {
			loadWebView(v, "file:///android_asset/" + filename);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		cleanUpWebView();
	}

}
