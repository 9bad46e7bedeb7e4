/*
 * Hosts an in-app WebView with back, forward and open-in-external-browser action bar items.
 * Content requested through loadURL or loadHTMLString is remembered in activeUrl or
 * pendingHTMLContent and loaded once viewDidLoad creates the WebView; viewDidUnload detaches and
 * destroys it. The inner WebViewClient sets the action bar title from document.title, records the
 * current URL and replaces failed loads with an HTML error page. Navigation and page events
 * schedule a delayed refresh of the three items' enabled state. A static scheme list, shared by
 * every instance, decides whether the external-browser item can be enabled.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * View controller that contains an Android web browser.
 *
 */

public class BrowserViewController extends StandardViewController {
    /**
     * Shared by every instance. It is created lazily by supportedSchemes() and can be replaced
     * through setSupportedSchemes.
     */
    private static ArrayList<String> StaticSupportedSchemes;

    /**
     * Null until viewDidLoad and again after viewDidUnload, so code that can run outside that
     * window checks it first.
     */
    protected android.webkit.WebView webView;
	
	/**
	 * Set by loadURL and refreshed on each onPageFinished; it decides whether the external-browser
	 * item is enabled and what it opens.
	 */
	protected URL activeUrl;
	/**
	 * HTML passed in before the WebView exists; viewDidLoad loads it in preference to activeUrl.
	 */
	protected String pendingHTMLContent;
    /**
     * A String.format pattern whose single argument is the error description.
     */
    protected String errorMessageTemplate;

    /**
     * viewDidLoad applies this only when it is non-zero; 0 is fully transparent black.
     */
    protected int backgroundColor = Color.WHITE;
	protected boolean canOpenExternalBrowser = true;
	/**
	 * When true, every link navigation is handed to Application.openURL instead of loading in the
	 * WebView.
	 */
	protected boolean linksOpenInExternalBrowser;
	
	/**
	 * Created in onCreateOptionsMenu; until then enableNavButtons returns early.
	 */
	protected MenuItem backItem, forwardItem, browserItem;

	// ******************************************************************************** enableNavButtons (pr)
    void enableNavButtons() {
		// Reached both from onPrepareOptionsMenu and from the delayed dispatch, so it may run
		// before the menu exists or after the WebView is destroyed.
		if(webView == null || backItem == null || forwardItem == null || browserItem == null) return;

		boolean canGoBack = webView.canGoBack();
		backItem.setEnabled(canGoBack);
		// Disabled items are dimmed to alpha 0x40 (64 of 255, about 25%) rather than hidden.
		backItem.getIcon().setAlpha(canGoBack ? 0xFF : 0x40);

		boolean canGoForward = webView.canGoForward();
		forwardItem.setEnabled(canGoForward);
		forwardItem.getIcon().setAlpha(canGoForward ? 0xFF : 0x40);

		// A scheme outside supportedSchemes(), e.g. mailto, or canOpenExternalBrowser set to
		// false leaves the external-browser item disabled.
		boolean canOpenExternal = (canOpenExternalBrowser && activeUrl != null && isSupportedScheme(activeUrl.getProtocol()));
		browserItem.setEnabled(canOpenExternal);
		browserItem.getIcon().setAlpha(canOpenExternal ? 0xFF : 0x40);
	}
	
	// ******************************************************************************** scheduleNavButtonUpdate (pr)
    private void scheduleNavButtonUpdate() {
        // Dispatch looks the method up by this name, so renaming enableNavButtons breaks the call.
        // The short delay gives the WebView's history time to update after a navigation before
        // canGoBack and canGoForward are read.
        Dispatch.performSelectorAfterDelay(this, "enableNavButtons", null, 0.1f);
	}
	
	// ******************************************************************************** openInBrowserAction (pr)
    void openInBrowserAction() {
		// The item that triggers this is enabled only when activeUrl is non-null and uses a
		// supported scheme.
		Application.openURL(activeUrl);
	}
	
	// ******************************************************************************** goBack (private)
    private void goBack() {
        if(this.webView != null) {
			this.webView.goBack();
			this.scheduleNavButtonUpdate();
		}
	}
	
	
	// ******************************************************************************** goForward (private)
    private void goForward() {
        if(this.webView != null) {
			this.webView.goForward();
			this.scheduleNavButtonUpdate();
		}
	}
	
	
	private class WebViewClient extends android.webkit.WebViewClient {
        public WebViewClient() {
			super();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url_string) {
			// Returning true tells the WebView the URL was handled, so it does not navigate;
			// returning false lets it load the URL itself.
			if(linksOpenInExternalBrowser) {
				Application.openURL(URLUtils.URLWithString(url_string));
				return true;
			}
			
			return false;
		}

		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			// Page callbacks can arrive after viewDidUnload has cleared webView.
			if(webView == null) return;
            if (getActionBar() != null) {
                // The old title is blanked while the asynchronous script result is pending.
                getActionBar().setTitle("");
                webView.evaluateJavascript("document.title", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript delivers a JSON-encoded result: a missing value
                        // arrives as the text null, and a string arrives quoted and escaped.
                        if (value == null)
                            value = "";
                        if (value.contentEquals("null"))
                            value = "";
                        // length > 1 stops a single quote character from counting as both the
                        // opening and the closing quote.
                        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                            try {
                                // Parsing the value as the only element of a JSON array undoes the
                                // escaping, e.g. "Hello" becomes Hello. If parsing fails, the
                                // outer quotes are simply stripped.
                                value = new JSONArray("[" + value + "]").getString(0);
                            } catch (JSONException e) {
                                value = value.substring(1, value.length() - 1);
                            }
                        }
                        getActionBar().setTitle(value);
                    }
                });
            }
			// getOriginalUrl gives the URL first requested for the current page, before any
			// redirects.
			activeUrl = URLUtils.URLWithString(webView.getOriginalUrl());
            scheduleNavButtonUpdate();
		}
		
		@Override
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
			if(webView == null) return;
			
			// The nav items are refreshed before the error page replaces the failed load.
			scheduleNavButtonUpdate();
			
			// The default page shows the description at 26pt; the single %s receives it.
			String errorMessage = "<html>"+
					"<style>body { font-size:26pt; }</style>"+
					"<body><p>%s</p></body></html>";
			
			if(errorMessageTemplate != null) {
				errorMessage = errorMessageTemplate;
			}
			
			// A custom template must contain exactly one argument specifier; String.format throws
			// if it needs more arguments than the one supplied.
			errorMessage = String.format(errorMessage, description);
			// An empty base URL, and null MIME type and encoding, make the WebView treat the
			// string as HTML in its defaults.
			webView.loadDataWithBaseURL("", errorMessage, null, null, null);
		}
	}

    // ******************************************************************************** supportedSchemes (public)
    public static ArrayList<String> supportedSchemes() {
        // The same mutable list is returned to every caller, so changes to it affect every
        // instance.
        if(StaticSupportedSchemes == null) StaticSupportedSchemes = new ArrayList<>(Arrays.asList("http", "https", "file"));

        return StaticSupportedSchemes;
    }

    // ******************************************************************************** isSupportedScheme (public)
    public static boolean isSupportedScheme(String scheme) {
        // The comparison ignores case, so HTTP matches http; a null scheme never matches.
        for (String cur : supportedSchemes())
            if(cur.equalsIgnoreCase(scheme)) return true;

        return false;
    }

    public static void setSupportedSchemes(ArrayList<String> supportedSchemes) {
        // Passing null makes the next supportedSchemes() call rebuild the default http/https/file
        // list.
        if(StaticSupportedSchemes != supportedSchemes)
            StaticSupportedSchemes = supportedSchemes;
    }

	// ******************************************************************************** backgroundColor (pr)
    public int backgroundColor() { return this.backgroundColor; }
	
	
	// ******************************************************************************** canOpenExternalBrowser (pr)
    public boolean canOpenExternalBrowser() { return this.canOpenExternalBrowser; }
	
	
	// ******************************************************************************** configureWebView (pr)
    protected void configureWebView() {
        // Allow remote web debugging for debuggable builds only
        Context context = this.getContext();
        if(context != null) {
            context = context.getApplicationContext();
            if(context != null) {
                // Tests only the FLAG_DEBUGGABLE bit of the application's flags.
                int flags = context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
                // This setting is static and applies to every WebView in the process, not only
                // this one.
                if(flags != 0) android.webkit.WebView.setWebContentsDebuggingEnabled(true);
            }
        }
		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.setWebViewClient(new WebViewClient());

		// Together with the wide viewport, this lets pages lay out at their own viewport width and
		// open zoomed out to fit the screen.
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(true);
		// Pinch zoom stays available, while the line after next hides the on-screen zoom buttons.
		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setDisplayZoomControls(false);

		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
				// Forwards page console output to the app log with its level, source and line.
				Helper.Log("Internal browser web console %s - %s (line %d) - %s",
						consoleMessage.messageLevel().name(),
						consoleMessage.sourceId(),
						consoleMessage.lineNumber(),
						consoleMessage.message()
				);
				// Returning false leaves the message to the WebChromeClient's default handling as
				// well.
				return false;
			}
		});
	}

	// ******************************************************************************** setBackgroundColor (public)
    public void setBackgroundColor(int backgroundColor) {
		// Stored first, but the lines after it dereference webView, so this may only be called
		// after viewDidLoad.
		this.backgroundColor = backgroundColor;
		this.view().setBackgroundColor(this.backgroundColor);
		this.webView.setBackgroundColor(this.backgroundColor);
		this.webView.setDrawingCacheBackgroundColor(this.backgroundColor);
	}
	
	// ******************************************************************************** setCanOpenExternalBrowser (pr)
    public void setCanOpenExternalBrowser(boolean canOpenExternalBrowser) {
		this.canOpenExternalBrowser = canOpenExternalBrowser;
	}
	
	// ******************************************************************************** setLinksOpenInExternalBrowser (pr)
    public void setLinksOpenInExternalBrowser(boolean linksOpenInExternalBrowser) {
		this.linksOpenInExternalBrowser = linksOpenInExternalBrowser;
	}

	// ******************************************************************************** setErrorMessageTemplate (pr)
    public void setErrorMessageTemplate(String errorMessageTemplate) {
		this.errorMessageTemplate = errorMessageTemplate;
	}

	// ******************************************************************************** errorMessageTemplate (pr)
    public String errorMessageTemplate() { return errorMessageTemplate; }



	// ******************************************************************************** loadHTMLString (public)
    public void loadHTMLString(String HTMLstring) {
		// The HTML is stored even when the WebView exists, so a recreated view reloads it. A later
		// loadURL does not clear it, and viewDidLoad still prefers it.
		this.pendingHTMLContent = HTMLstring;
		if(webView != null)
			this.webView.loadDataWithBaseURL("", HTMLstring, null, null, null);
	}
	
	
	// ******************************************************************************** loadURL (public)
    public void loadURL(URL url) {
        // url must be non-null once the WebView exists, because toString() is called on it. Before
        // that it is only stored.
        this.activeUrl = url;
        if (webView != null)
            this.webView.loadUrl(url.toString());
    }
	
	// ******************************************************************************** setPadding (public)
    public void setPadding(int left, int top, int right, int bottom) {
		// Relies on the LinearLayout that viewDidLoad wraps around the WebView, so it can only run
		// after viewDidLoad.
		LinearLayout linLayout = (LinearLayout)webView.getParent();
		linLayout.setPadding(left, top, right, bottom);
	}
	
	// ******************************************************************************** init (public)
    @Override
    public void init() {
		super.init();
	}
	
	// ******************************************************************************** onCreate (public)
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate, because features must be
		// requested before content is added. The action bar then overlays the content.
		this.requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
	}
	
	// ******************************************************************************** onCreateOptionsMenu (public)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps items from being duplicated when the menu is rebuilt.
		menu.clear();
		
		// Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected, so the two places
		// must stay in step.
		backItem = menu.add(0, 0, 0, "<");
		backItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		backItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_previous));
		
		forwardItem = menu.add(0, 1, 0, ">");
		forwardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		forwardItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_next));
		
		browserItem = menu.add(0, 2, 0, "Browse");
		browserItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		browserItem.setIcon(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_view));
		
		return true;
	}
	
	// ******************************************************************************** onOptionsItemSelected (public)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 0: this.goBack(); break;
			case 1: this.goForward(); break;
			case 2: this.openInBrowserAction(); break;
			// The up (home) button dismisses this controller.
			case android.R.id.home: this.dismissViewController(); break;
		}
		
		
		// The superclass is called for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}
	
	// ******************************************************************************** onPause (public)
    @Override
    public void onPause() {
		super.onPause();
		if(this.webView != null) webView.onPause();
	}
	
	// ******************************************************************************** onPrepareOptionsMenu (public)
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The enabled states are recomputed each time the menu is about to show.
		this.enableNavButtons();
		return super.onPrepareOptionsMenu(menu);
	}
	
	// ******************************************************************************** onResume (public)
    @Override
    public void onResume() {
		super.onResume();
		if(webView != null) webView.onResume();
	}
	
	// ******************************************************************************** viewDidLoad (public)
    @Override
    public void viewDidLoad() {
		super.viewDidLoad();
		
		if(this.getActionBar() != null) {
			this.getActionBar().show();
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// This wrapper exists so setPadding can pad around the WebView without changing the root
		// view.
		LinearLayout linLayout = new LinearLayout(this.getContext());
		linLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.view().addView(linLayout);
		
		this.webView = new android.webkit.WebView(this.getContext());
		this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		this.configureWebView();
		linLayout.addView(this.webView);
		
		// Applied only after the WebView exists, because setBackgroundColor dereferences it.
		if(this.backgroundColor != 0)
			this.setBackgroundColor(this.backgroundColor);
		
		// Pending HTML wins over activeUrl when both are set.
		if(this.pendingHTMLContent != null) {
			this.webView.loadDataWithBaseURL("", this.pendingHTMLContent, null, null, null);
		} else if(this.activeUrl != null) {
			this.webView.loadUrl(this.activeUrl.toString());
		}
	}
	
	// ******************************************************************************** viewDidUnload (public)
    @Override
    public void viewDidUnload() {
		super.viewDidUnload();
		if(webView != null) {
			// The client is detached first so late page callbacks no longer reach this controller.
			// The WebView is removed from its parent before destroy, as the platform requires.
			webView.setWebViewClient(null);
			if(webView.getParent() instanceof ViewGroup) ((ViewGroup)webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
	}

    // ******************************************************************************** didReceiveMemoryWarning (public)
    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
    }
}
