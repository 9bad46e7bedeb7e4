/*
 * Shows a paged HTML document as a horizontal strip of panes. The current page lives in one web
 * view, and its neighbours appear as snapshot images. A second web view sits off-screen and loads
 * other pages one at a time so the snapshot manager can capture them; that work is scheduled
 * through Dispatch, pushed back during scrolling, touches and layout changes, and restarted after
 * a delay. Scroll delegate callbacks pick a drag axis, lock the other axis and settle on a pane,
 * which setPaneNumber turns into loading the main web view and arranging three image views. Page
 * completion is tracked in two-bit masks fed by load callbacks and a pugpig-scheme ready signal,
 * and fragment navigation waits until its page finishes.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.SnapshotCompletionCallback;
import com.altero.pugpig.panemanagement.SnapshotProgressCallback;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The control is its own scroll view and receives its own scroll callbacks, web view callbacks and
 * custom-view callbacks. Control events go through em and key-value observation goes through om.
 */
public class PagedDocControl extends ScrollView implements ScrollViewDelegate, WebViewDelegate, Control, Observable, WebViewCustomViewDelegate
{
	/**
	 * Idle holds between gestures. NoDirection holds from drag start until the first scroll picks
	 * an axis. Vertical or Horizontal then locks the other axis until the gesture ends.
	 */
	private enum ScrollDirection
	{
		Idle, NoDirection, Vertical, Horizontal
	}
	
	/**
	 * Background web views are placed at this y so they lay out at full size out of view. In
	 * positionImageView, a yOff below OffScreenPos + 1 means keep the pane's own y.
	 */
	private static int OffScreenPos = -9999;
	
	/**
	 * Matches either a meta tag whose name attribute comes before its content attribute, each
	 * wrapped in the same kind of quote at both ends, or a bare <body. Group 2 is the name and
	 * group 4 the content. buildMetaCache stops at the first <body match, so meta tags after it
	 * are ignored.
	 */
	private static final Pattern metaRegEx = Pattern.compile("<meta +?name *?= *?([\"'])(.*?)\\1 +?content *?= *?([\"'])(.*?)\\3.*?>|<body", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Bit 0x01 is set when the background page has loaded and 0x02 when it reports ready. 0x03
	 * means complete or nothing pending. Each new load resets it to 0.
	 */
	private int backgroundFinishedMask;
	private int backgroundPageNumber;
	private Size backgroundSize;
	protected WebView backgroundWebView;
	private boolean backgroundBusyLoading;
	protected ActivityIndicatorView centreBusyView;
	protected ImageView centreImageView;
	protected int currentOrientation;
	protected View currentPageView;
	protected DocumentDataSource dataSource;
	protected String databaseStoragePath;
	protected boolean delayedLayoutChange;
	protected PagedDocControlDelegate delegate;
	protected float fractionalPageNumber;
	protected float fractionalPaneNumber;
	protected boolean fragmentNavigationAnimated;
	protected int fragmentScrollOffset;
	protected DocumentImageStore imageStore;
	/**
	 * Holds the size at the last handled layout. layoutSubviews compares against it to spot a real
	 * size change, and repositionAfterLayoutChange derives the new orientation from it.
	 */
	private Size lastLayoutSize;
	protected ActivityIndicatorView leftBusyView;
	protected ImageView leftImageView;
	private int mainFinishedMask;
	private int mainPageNumber;
	private Size mainSize;
	protected WebView mainWebView;
	protected boolean mediaPlaybackRequiresUserAction;
	protected PagedDocControlNavigator navigator;
	protected int numberOfPages;
	protected int pageNumber;
	protected int paneNumber;
	/**
	 * Holds a content offset for showMainWebView to restore on the main web view. (0,0) means
	 * nothing to restore, and showMainWebView resets it to that after use.
	 */
	private Point refreshScrollPosition;
	protected ActivityIndicatorView rightBusyView;
	protected ImageView rightImageView;
	/**
	 * Holds the pane and page number from the previous non-animated setPaneNumber pass. The next
	 * pass compares against them to decide whether the main web view must go behind the images
	 * first; -1 after a reset.
	 */
	protected int savedBasePaneNumber;
	protected int savedPaneNumber;
	protected boolean savedUserInteractionEnabled;
	protected boolean scrollEnabled;
	protected ScrollView scrollView;
	protected boolean scrollViewAnimating;
	protected ScrollDirection scrollViewDragDirection;
	protected Point scrollViewDragStartPosition;
	protected boolean scrollViewIsDragging;
	protected boolean shouldSnapshot;
	protected SinglePanePartitioning snapshotManager;
	/**
	 * Holds the fragment to scroll to once targetFragmentPage finishes loading in the main web
	 * view. It is cleared when navigation heads for any other page.
	 */
	protected String targetFragment;
	protected int targetFragmentPage;
	protected boolean verticalPagingEnabled;
	
	protected boolean linksOpenInExternalBrowser = true;
	
	protected boolean userInteractionEnabled = true;
	
	/**
	 * Maps lowercased meta names to their content for the page loaded in each web view.
	 * initWebView rebuilds the map on every load, and it is read through metaTag.
	 */
	protected HashMap<String, String> mainWebViewMetaCache = new HashMap<String, String>();
	protected HashMap<String, String> backgroundWebViewMetaCache = new HashMap<String, String>();
	
	public PagedDocControl(Context context)
    {
        super(context);
        initControl();
    }
	public PagedDocControl(Context context, AttributeSet attrs) {
		super(context, attrs);
        initControl();
	}
	public PagedDocControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initControl();
	}
	
	private WebView backgroundWebView()
	{
		return backgroundWebView;
	}
	private void buildMetaCache(HashMap<String, String> metaCache, StringBuilder html)
	{
		// The cache is cleared first so keys from the previous page never carry over, and a name
		// that appears twice keeps its last value. Example: <meta name="delaySnapshotUntilReady"
		// content="yes"> ahead of <body stores delaysnapshotuntilready mapped to yes.
		metaCache.clear();

		Matcher matcher = metaRegEx.matcher(html);
		while (matcher.find() && !matcher.group(0).equalsIgnoreCase("<body"))
		{
			metaCache.put(matcher.group(2).toLowerCase(), matcher.group(4));
		}
	}
	private void callbackMainWebViewAfterSnapshot()
	{
		// A missing callbackWhenSnapshotFinished tag gives the empty string, and then no script
		// runs. A bare name such as foo is run as foo();, while a value already ending in ")",
		// such as foo(1), runs unchanged.
		String callbackFn = metaTag("callbackWhenSnapshotFinished", mainWebView);
		if (callbackFn.length() != 0)
		{
			String js = callbackFn;
			if (!callbackFn.endsWith(")"))
				js = String.format("%s();", js);
			
			mainWebView.evaluateJavaScriptFromString(js, null);
		}
	}
	private ActivityIndicatorView centreBusyView()
	{
		return centreBusyView;
	}
	private ImageView centreImageView()
	{
		return centreImageView;
	}
	private ActivityIndicatorView createBusyView()
	{
		// Busy views take the control's background colour and a matching indicator style. Tag -1
		// marks them as holding no pane, and they start hidden inside the control's own scroll
		// content.
		int backgroundColor = ViewUtils.getBackgroundColor(this);

        ActivityIndicatorView idv = new ActivityIndicatorView(getContext());
		idv.setVisibility(View.GONE);
		idv.setTag(-1);
		idv.setBackgroundColor(backgroundColor);
		idv.setStyleForColor(backgroundColor);
		scrollView.addView(idv);
		return idv;
	}
	private ImageView createImageView()
	{
		// Tag -1 means the view holds no pane snapshot. The reorder and positioning code compares
		// this tag against pane numbers to decide whether a bitmap can be reused.
		ImageView idv = new ImageView(getContext());
		idv.setVisibility(View.GONE);
		idv.setTag(-1);
		scrollView.addView(idv);
		return idv;
	}
	private void createScrollView()
	{
		// The control is its own scroll view. super.setDelegate is called because this class's own
		// setDelegate takes a PagedDocControlDelegate instead. Paging is on, both scroll bars are
		// hidden, and the drag state starts Idle.
		setScrollView(this);
		super.setDelegate(this);
        scrollView.setPagingEnabled(true);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
        setScrollViewDragDirection(ScrollDirection.Idle);
	}
	private WebView createWebViewWithFrame(final Rect frame, boolean isMainWebView)
	{
        WebView webView;
        try
        {
            webView = new WebView(this.getContext());
        }
        catch (Resources.NotFoundException e)
        {
            // If creating the web view with the view's context throws Resources.NotFoundException,
            // the application context is used instead.
            webView = new WebView(this.getContext().getApplicationContext());
        }

        ViewUtils.setViewFrame(webView, frame);
		savedMainWebViewUserInteractionEnabled = true;
		// The tag stays -1 until webViewDidFinishPageNumber stamps the page number, so tag checks
		// elsewhere treat the web view as unfinished until then. Web view scrolling starts off;
		// showMainWebView turns it on for the main page.
		webView.setTag(-1);
		webView.setBackgroundColor(ViewUtils.getBackgroundColor(this));
		webView.setDelegate(this);
		webView.setScrollEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Local and database storage are on only if enableStorage supplied a path before this web
		// view was created.
		if (databaseStoragePath  != null)
		{
			webView.setLocalStorageEnabled(true);
			webView.setDatabaseStorageEnabled(true, databaseStoragePath);
		}
		// Background web views render out of view for snapshots only, so they and their children
		// are kept out of accessibility.
		if (isMainWebView == false)
		{
			webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		}
		// Index 0 puts the web view behind the image and busy views. isWebViewHidden treats that
		// position as hidden until showWebView brings the view to the front.
		scrollView.addView(webView, 0);
		webView.setWebViewCallback(this);
		
		return webView;
	}
	public View currentPageView()
	{
		return currentPageView;
	}
	public DocumentDataSource dataSource()
	{
		return dataSource;
	}
	public PagedDocControlDelegate delegate()
	{
		return delegate;
	}
	private boolean delayedLayoutChange()
	{
		return delayedLayoutChange;
	}
	@Override
	public void destroy()
	{
		// The interaction timer and the scheduled background loads and preloads are cancelled
		// before the web views are torn down. The scheduled calls are named as strings, so those
		// strings must keep matching the method names.
		removeCallbacks(interactionTimer);
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "loadBackgroundWebViews", null);
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "preloadImagesForCurrentPage", null);
		if (imageStore != null)
		{
			imageStore.releaseMemory();
		}
		if (navigator != null)
		{
			setNavigator(null);
		}
		
		if (scrollView != null)
		{
			scrollView.setDelegate(null);
			scrollView = null;
		}
		if (mainWebView != null)
		{
			mainWebView.setDelegate(null);
			mainWebView.setTag(-1);
			mainWebView.destroy();
			mainWebView = null;
		}
		if (backgroundWebView != null)
		{
			backgroundWebView.setDelegate(null);
			backgroundWebView.setTag(-1);
			backgroundWebView.destroy();
			backgroundWebView = null;
		}
		// Removes the two application notification observers added in initControl.
		NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);
		NotificationCenter.removeObserver(this, Application.WillResignActiveNotification, null);
		super.destroy();
	}
	private void destroyWebView(WebView webView)
	{
		if (webView != null)
		{
			// The delegate is cleared and loading stopped before the destroy call, so this web
			// view's callbacks stop reaching the control. The matching field is nulled only when
			// the view is the current main or background web view.
			webView.setDelegate(null);
			webView.stopLoading();
			webView.setTag(-1);
			if (webView.getParent() != null) scrollView.removeViewInLayout(webView);
			webView.destroy();
			if (webView == mainWebView)
			{
				mainWebView = null;
			}
			else if (webView == backgroundWebView)
			{
				backgroundWebView = null;
			}
		}
	}
	private void didFinishSnapshottingWebView(final WebView webView, String fragment)
	{
		// For the main page, the pending fragment is scrolled to, the page's snapshot-finished
		// callback runs, and an event carrying the web view is sent. For the background page, the
		// busy flag clears and the next background load is scheduled at once, moving on to the
		// next page without snapshots.
		if (webView == mainWebView)
		{
			scrollMainWebViewToFragment(fragment);
			callbackMainWebViewAfterSnapshot();
			sendActionsForControlEvent(33554432, webView);
		}
		if (webView == backgroundWebView)
		{
			backgroundBusyLoading = false;
			startSnapshottingAfterDelay(0f);
		}
	}
	private void expandScrollViewToFit(Rect pageFrame)
	{
		// Only grows the content height so it covers the frame's bottom edge. It never shrinks the
		// height and never touches the width.
		Size size = scrollView.contentSize();
		float maxY = pageFrame.origin.y + pageFrame.size.height;
		if(size.height < maxY)
		{
			size.height = maxY;
			scrollView.setContentSize(size);
		}
	}
	private Rect frameForPaneNumber(int paneNumber)
	{
		// Panes sit side by side, each the size of the control. Example: width 800 and height 600
		// with pane 3 give x 2400 and the frame (2400, 0, 800, 600).
		Size size = new Size(getWidth(), getHeight());
		float width = size.width;
		float x = paneNumber * width;
		return new Rect(x, 0, width, size.height);
	}
	public float fractionalPageNumber()
	{
		return fractionalPageNumber;
	}
	public float fractionalPaneNumber()
	{
		return fractionalPaneNumber;
	}
	public int fragmentScrollOffset()
	{
		return fragmentScrollOffset;
	}
	public DocumentImageStore imageStore()
	{
		return imageStore;
	}
	private boolean handleClickRequest(URLRequest request)
	{
        // Every path returns false, so the web view never follows a clicked link itself. The
        // delegate may consume the link, a link to a page of this document moves there, and
        // anything else is opened outside this control.
        URL url = request.URL();
		// Callback to check whether to process
		if (this.reportDidClickLink(url))
			return false;
		
		// Can we go there?
		if (moveToPageURL(url, true))
			return false;

	    // If external browser or not a file then attempt to open with a registered handler for the URL scheme
	    if ( (linksOpenInExternalBrowser && URLUtils.isFileURL(url) == false) || BrowserViewController.isSupportedScheme(url.getProtocol()) == false)
	    {
	    	Application.openURL(url);
	    }
	    else {
	    	// This branch is for file URLs with external opening off, when the scheme is
	    	// supported. The URL loads in a BrowserViewController once the launcher creates it,
	    	// presented over the top view controller.
	    	ViewLauncher browser = ViewLauncher.launcherForClass(BrowserViewController.class);
	    	browser.onLoad((BrowserViewController controller) -> controller.loadURL(url));
	    	Application.topViewController().presentViewController(browser);
	    }
		return false;
	}
	private void hideWebView(WebView webView)
	{
		// Removing and re-adding at index 0 moves the web view behind all other children without
		// destroying it. isWebViewHidden relies on that position.
		scrollView.removeViewInLayout(webView);
		scrollView.addView(webView, 0);
	}
	private void initWebView(WebView webView, int pageNumber, boolean isMainWebView)
	{
        // The page HTML is fetched synchronously into a StringBuilder, and a null result is
        // treated as empty. The StringBuilder sent with the second event is the same object that
        // is then parsed for meta tags and loaded with url as its base. The two events use
        // different codes for the main and background web views.
        URL url = dataSource.urlForPageNumber(pageNumber);
		sendActionsForControlEvent(isMainWebView ? 1048576 : 2097152, url);
		StringBuilder html = StringUtils.mutableStringWithContentsOfURL(url);
		if (html == null)
		{
			html = new StringBuilder();
		}
		sendActionsForControlEvent(isMainWebView ? 4194304 : 8388608, html);
		buildMetaCache(isMainWebView ? mainWebViewMetaCache : backgroundWebViewMetaCache, html);
		String htmlString = html.toString();
		if (htmlString.length() > 0)
		{
			webView.loadHTMLString(html.toString(), url);
		}
		else
		{
			// Nothing to load, so the page completes at once as a failed load would.
			webViewDidFinish(webView, 0x03);
		}
	}
	void initControl()
	{
		// Order matters here. The scroll view must be set before the image and busy views are
		// added to it, and the snapshot manager must exist before setImageStore hands it the
		// store. Both masks start at 0x03 so no load counts as pending.
		if (isInEditMode())
		{
			Application.initialiseInEditModeForView(this);
		}
		
		shouldSnapshot = true;
		currentOrientation = orientationForSize(lastLayoutSize = new Size(getWidth(), getHeight()));
		createScrollView();
		snapshotManager = new SinglePanePartitioning();
		mainFinishedMask = 0x03;
		backgroundFinishedMask = 0x03;
		setImageStore(new InMemoryImageStore());
		setLeftImageView(createImageView());
		setRightImageView(createImageView());
		setCentreImageView(createImageView());
		setLeftBusyView(createBusyView());
		setRightBusyView(createBusyView());
		setCentreBusyView(createBusyView());
		// resumeNotification and pauseNotification are named as strings here. They forward
		// application activation changes to whichever web views exist.
		NotificationCenter.addObserver(this, "resumeNotification", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "pauseNotification", Application.WillResignActiveNotification, null);
	}
	private boolean interfaceOrientationMatchesOrientation(int orientation)
	{
		// Returns true when the application orientation is 2 and the given one is 1, when it is 1
		// and the given one is 2, or whenever it is 3. orientationForSize gives 1 for a size wider
		// than tall and 2 otherwise.
		int interfaceOrientation = Application.orientation();
		return (interfaceOrientation == 2 && orientation == 1) || 
				(interfaceOrientation == 1 && orientation == 2) || interfaceOrientation == 3;
	}
	public boolean isFragmentNavigationAnimated()
	{
		return fragmentNavigationAnimated;
	}
	public boolean isScrollEnabled()
	{
		return scrollEnabled;
	}
	public boolean isUserInteractionEnabled()
	{
		return userInteractionEnabled;
	}
	public boolean isVerticalPagingEnabled()
	{
		// Vertical paging counts only while scrolling is also enabled.
		return verticalPagingEnabled && scrollEnabled;
	}
	protected boolean isWebViewHidden(WebView webView)
	{
		// A web view counts as hidden while it is being brought to the front, or while it sits at
		// child index 0, where createWebViewWithFrame and hideWebView put it.
		return (webView.isBringingToFront() || scrollView.subviewAtIndex(0) == webView);
	}
	private ActivityIndicatorView leftBusyView()
	{
		return leftBusyView;
	}
	
	
	private ImageView leftImageView()
	{
		return leftImageView;
	}
	private void loadBackgroundWebViews()
	{
		// Runs by name from startSnapshottingAfterDelay. It does not load when the main page is
		// not yet complete, a touch interaction is still in progress, or the main page's
		// stopSnapshotting meta is yes in any letter case. In those cases it clears the busy flag
		// and reschedules itself half a second later. Otherwise it starts the next page that needs
		// snapshots, and stays busy only if one was found.
		if (!shouldSnapshot)
			return;
		
		boolean shouldLoad = (mainFinishedMask != 0x03);
		if (!shouldLoad)
		{
			shouldLoad = isInteractionInProgress;
		}
		if (!shouldLoad)
		{
			shouldLoad = (metaTag("stopSnapshotting", mainWebView).compareToIgnoreCase("yes") == 0);
		}
		if (shouldLoad)
		{
			backgroundBusyLoading = false;
			runSnapshotter();
		}
		else
		{
			backgroundBusyLoading = loadBackgroundWebViewsWithOrientation(currentOrientation, lastLayoutSize);
		}
	}
	private boolean loadBackgroundWebViewsForPageNumber(int pageNumber, int orientation, Size webViewSize)
	{
		// Returns false for pages outside 0..numberOfPages-1 or already snapshotted for this
		// orientation. Otherwise it destroys the old background web view, creates a new one out of
		// view at the given size with the mask at 0 and media needing a user action, then loads
		// the page.
		if (pageNumber >= 0 && pageNumber < numberOfPages)
		{
			if (snapshotManager.hasSnapshotsForPageNumber(pageNumber, orientation))
				return false;

			destroyWebView(backgroundWebView);
			backgroundPageNumber = pageNumber;
			backgroundSize = webViewSize;
			setBackgroundWebView(createWebViewWithFrame(new Rect(0, OffScreenPos, webViewSize.width, webViewSize.height), false));

			backgroundWebView.setTag(-1);
			backgroundWebView.setMediaPlaybackRequiresUserAction(true);
			backgroundFinishedMask = 0;
			initWebView(backgroundWebView, backgroundPageNumber, false);
			return true;
		}
		return false;
	}
	private boolean loadBackgroundWebViewsWithOrientation(int orientation, Size webViewSize)
	{
		// The search spreads outward from the current page, or from the visible navigator's
		// rounded position. Example: page 5 tries 5, 5, 6, 4, 7, 3 and so on, stopping at the
		// first page that starts loading. Nothing loads when the orientation does not match the
		// interface.
		if (interfaceOrientationMatchesOrientation(orientation))
		{
			int pageToLoad = pageNumber;

			if (navigator != null && ((View)navigator).getVisibility() == VISIBLE)
			{
				pageToLoad  = Math.round(navigator.fractionalPageNumber());
			}

			for (int i = 0; i < numberOfPages; i++)
			{
				if (loadBackgroundWebViewsForPageNumber(pageToLoad + i, orientation, webViewSize))
					return true;

				if (loadBackgroundWebViewsForPageNumber(pageToLoad - i, orientation, webViewSize))
					return true;
			}
		}
		return false;
	}
	private void loadMainWebView()
	{
		// Reloads only when no main web view exists or its tag differs from pageNumber. The tag
		// stays -1 until a load finishes, so a view still loading is replaced. Background work is
		// pushed back one second while this page loads.
		if (mainWebView == null || ((Integer)mainWebView.getTag()) != pageNumber)
		{
			stopSnapshottingAndRestartAfterDelay(1f);
			destroyWebView(mainWebView);
			mainPageNumber = pageNumber;
			// The size at load time is kept in mainSize, so the finished page's orientation
			// reflects the size it was laid out at.
			mainSize = new Size(getWidth(), getHeight());
			setMainWebView(createWebViewWithFrame(frameForPaneNumber(paneNumber), true));
			mainWebView.setTag(-1);
			mainWebView.setMediaPlaybackRequiresUserAction(mediaPlaybackRequiresUserAction);
			setCurrentPageView(mainWebView);
            mainFinishedMask = 0;

            // An empty document gets a fixed placeholder page, loaded without a base URL.
            if (numberOfPages == 0)
			{
				String html = "<html><head><style>body {width:60%;font-family:Helvetica;font-size:300%;padding:25% 20%;} .small {font-size:50%;margin-top:2em;}" +
						"</style><body><center><p>This page intentionally left blank.</p></center><center><p class='small'>Your data source did not return any data.</p></center></body></html>";
				mainWebView.loadHTMLString(html, null);
			}
			else
			{
				initWebView(mainWebView, mainPageNumber, true);
			}
		}
	}
	public boolean linksOpenInExternalBrowser()
	{
		return linksOpenInExternalBrowser;
	}
	private WebView mainWebView()
	{
		return mainWebView;
	}
	public boolean mediaPlaybackRequiresUserAction()
	{
		return mediaPlaybackRequiresUserAction;
	}
	private String metaTag(String key, WebView webView)
	{
		// Only the main or background web view's cache is consulted. Any other web view, or a
		// missing name, gives the empty string rather than null, so callers compare without null
		// checks.
		String val = null;
		if (webView == mainWebView)
		{
			val = mainWebViewMetaCache.get(key.toLowerCase());
		}
		else if (webView == backgroundWebView)
		{
			val = backgroundWebViewMetaCache.get(key.toLowerCase());
		}
		return (val == null) ? "" : val;
	}
	public boolean moveToPageNumber(int aPageNumber, String fragment, boolean animated)
	{
		// On the current page the fragment is applied at once. Otherwise it is stored with its
		// page and applied when that page finishes loading, in webViewDidFinishPageNumber. Always
		// returns true.
		if (aPageNumber == pageNumber)
		{
			setMainWebViewFragment(fragment);
			scrollMainWebViewToFragment(fragment);
		}
		else
		{
			setTargetFragment(fragment);
			setTargetFragmentPage(aPageNumber);
			setPageNumber(aPageNumber, animated);
		}
		return true;
	}
	public boolean moveToPageURL(URL url, boolean animated)
	{
		// A result of -1 from the data source means the URL is not part of this document. The
		// URL's ref, which may be null, becomes the fragment.
		int aPageNumber = dataSource.pageNumberForURL(url);
		if (aPageNumber == -1)
			return false;

		return moveToPageNumber(aPageNumber, url.getRef(), animated);
	}
	private void navigatorPageChanged()
	{
		// setNavigator registers this method on the navigator by name, for event 2.
		setPageNumber(navigator.pageNumber(), true);
	}
	public PagedDocControlNavigator navigator()
	{
		return navigator;
	}
	public int numberOfPages()
	{
		return numberOfPages;
	}
	public int numberOfPanes()
	{
		// The pane count comes from the snapshot manager, while numberOfPages comes from the data
		// source.
		return snapshotManager.numberOfPages();
	}
	public int orientationForSize(Size size)
	{
		return size.width > size.height ? 1 : 2;
	}
	private void orderImageViewsForLeft(int left, int centre, int right)
	{
		// Swaps the three image-view references by tag so a view that already holds a wanted pane
		// lands in that pane's slot and keeps its bitmap. Example: tags left 3, centre 4, right 5
		// with wanted 4, 5, 6. The first pass swaps left and centre, the second swaps centre and
		// right, leaving left 4, centre 5 and right 3, so only the right view needs a new image.
		ImageView centreImageView = this.centreImageView();
		ImageView rightImageView = this.rightImageView();
		ImageView leftImageView = this.leftImageView();
		if(left == (Integer)centreImageView.getTag())
		{
			this.setLeftImageView(centreImageView);
			this.setCentreImageView(leftImageView);
		}
		else if(left == (Integer)rightImageView.getTag())
		{
			this.setLeftImageView(rightImageView);
			this.setRightImageView(leftImageView);
		}
		
		centreImageView = this.centreImageView();
		leftImageView = this.leftImageView();
		rightImageView = this.rightImageView();
		if(centre == (Integer)leftImageView.getTag())
		{
			this.setLeftImageView(this.centreImageView());
			this.setCentreImageView(leftImageView);
		}
		else if(centre == (Integer)rightImageView.getTag())
		{
			this.setCentreImageView(rightImageView);
			this.setRightImageView(centreImageView);
		}
		
		leftImageView = this.leftImageView();
		centreImageView = this.centreImageView();
		rightImageView = this.rightImageView();
		if(right == (Integer)leftImageView.getTag())
		{
			this.setLeftImageView(rightImageView);
			this.setRightImageView(leftImageView);
		}
		else if(right == (Integer)centreImageView.getTag())
		{
			this.setRightImageView(centreImageView);
			this.setCentreImageView(rightImageView);
		}
	}
	private void pauseNotification()
	{
		// Pauses both web views when the application resigns active; resumeNotification undoes
		// this on reactivation.
		if (mainWebView != null)
		{
			mainWebView.onPause();
		}
		if (backgroundWebView != null)
		{
			backgroundWebView.onPause();
		}
	}
	public int pageNumber()
	{
		return pageNumber;
	}
	public int paneNumber()
	{
		return paneNumber;
	}
	void pauseSnapshotter()
	{
		// Does nothing unless snapshotting is on and a background load is scheduled or running. In
		// that case it cancels the pending call, destroys the background web view and clears the
		// busy flag.
		if (shouldSnapshot && backgroundBusyLoading)
		{
			Dispatch.cancelPreviousPerformRequestsWithSelector(this, "loadBackgroundWebViews", null);
			destroyWebView(backgroundWebView);
			backgroundBusyLoading = false;
		}
	}
	private void positionImageView(ImageView imageView, ActivityIndicatorView busyView, int pane, float yOff, int snapshotPaneNum)
	{
		// Panes outside 0..numberOfPanes()-1 hide both views. A snapshotPaneNum of -1 means a
		// normal layout; otherwise it is the jump target, and a view placed for any other pane
		// keeps the bitmap it already holds. A view already tagged with this pane also reuses its
		// bitmap instead of asking the snapshot manager.
		if (pane >= 0 && pane < numberOfPanes())
		{
			boolean snapshotForOffScreenPage = (snapshotPaneNum != -1 && snapshotPaneNum != pane);
			boolean skipSnapshot = (((Integer)imageView.getTag() == pane) || snapshotForOffScreenPage);
			Bitmap snapshot = null;
			boolean haveSnapshot = (skipSnapshot)
					? ((Integer)imageView.getTag() != -1)
					: ((snapshot = snapshotManager.snapshotForPageNumber(pane, currentOrientation, 0)) != null);
			Rect frame = frameForPaneNumber(pane);
			// A yOff equal to OffScreenPos leaves the pane's own y of 0; any larger value replaces
			// it.
			if (yOff >= OffScreenPos + 1)
			{
				frame.origin.y = yOff;
			}
			// With a snapshot, the image view covers the pane and the busy view hides. Without
			// one, the busy view covers the pane instead. A view standing in for an off-target
			// pane during a jump keeps its old tag.
			if (haveSnapshot)
			{
				if (!skipSnapshot)
				{
					imageView.setImageBitmap(snapshot);
				}
				ViewUtils.setViewFrame(imageView, frame);
				if (!snapshotForOffScreenPage)
				{
					imageView.setTag(pane);
				}
				imageView.setVisibility(VISIBLE);
				busyView.setVisibility(GONE);
			}
			else
			{
				ViewUtils.setViewFrame(busyView, frame);
				busyView.setVisibility(VISIBLE);
				imageView.setVisibility(GONE);
			}
		}
		else
		{
			imageView.setVisibility(GONE);
			busyView.setVisibility(GONE);
		}
	}
	private void positionImageViewsCentredOnPane(int pane, float scrollYPos)
	{
		// Reorders first so existing bitmaps are reused, then lays out the pane and its two
		// neighbours. Neighbours outside the document are hidden.
		orderImageViewsForLeft(pane - 1, pane, pane + 1);
		positionImageView(centreImageView, centreBusyView, pane, scrollYPos, -1);
		positionImageView(leftImageView, leftBusyView, pane - 1, scrollYPos, -1);
		positionImageView(rightImageView, rightBusyView, pane + 1, scrollYPos, -1);
	}
	private void preloadImageForPage(int pageNumber, int lastPage)
	{
		if (pageNumber >= 0 && pageNumber < lastPage)
		{
			// The returned bitmap is not used. The request passes 1 as its last argument, where
			// the display paths pass 0.
			snapshotManager.snapshotForPageNumber(pageNumber, currentOrientation, 1);
		}
	}
	private void preloadImageViewsForJumpFromPane(int fromPane, int toPane)
	{
		// Arranges the images so the animated scroll of a long jump only crosses two panes.
		// Example: from pane 2 to 9, the centre is 8, the left is 2, the right is 9 and
		// extraPanePos is 7. The left view then moves to pane 7 still showing pane 2's image, and
		// the control jumps instantly to pane 7 before the caller animates to 9.
		float yPos = OffScreenPos;
		int left;
		int centre;
		int right;
		int centrePanePos;
		int extraPanePos;
		if (fromPane < toPane)
		{
			centre = Math.max(fromPane, toPane - 1);
			left = (fromPane == centre) ? -1 : fromPane;
			right = toPane;
			extraPanePos = Math.max(fromPane, toPane - 2);
			centrePanePos = Math.max(extraPanePos, toPane - 1);
		}
		else
		{
			// This mirrors the forward case: the start pane sits on the right, the target on the
			// left, and extraPanePos lies at most two panes above the target. From pane 5 to 4,
			// right is -1 and hidden, and the scroll starts at pane 5.
			centre = Math.min(fromPane, toPane + 1);
			right = (fromPane == centre) ? -1 : fromPane;
			left = toPane;
			extraPanePos = Math.min(fromPane, toPane + 2);
			centrePanePos = Math.min(extraPanePos, toPane + 1);
		}
		orderImageViewsForLeft(left, centre, right);

		// Snapshots are fetched only for views not already tagged with the wanted pane. A missing
		// snapshot leaves the tag at -1, so the view counts as empty later.
		if (left != -1 && ((Integer)leftImageView.getTag()) != left)
		{
			Bitmap image = snapshotManager.snapshotForPageNumber(left, currentOrientation, 0);
			leftImageView.setImageBitmap(image);
			leftImageView.setTag((image != null) ? left : -1);
		}
		if (((Integer)centreImageView.getTag()) != centre)
		{
			Bitmap image = snapshotManager.snapshotForPageNumber(centre, currentOrientation, 0);
			centreImageView.setImageBitmap(image);
			centreImageView.setTag((image != null) ? centre : -1);
		}
		if (right != -1 && ((Integer)rightImageView.getTag()) != right)
		{
			Bitmap image = snapshotManager.snapshotForPageNumber(right, currentOrientation, 0);
			rightImageView.setImageBitmap(image);
			rightImageView.setTag((image != null) ? right : -1);
		}
		// The view holding the start pane's image is moved to extraPanePos next to the target, so
		// the animation shows the starting page sliding away.
		left = (left != -1 && extraPanePos < toPane) ? extraPanePos : left;
		right = (right != -1 && extraPanePos > toPane) ? extraPanePos : right;
		Rect centreRect = frameForPaneNumber(extraPanePos);
		// During a vertical drag, yPos stays OffScreenPos so each pane keeps its own y. Otherwise
		// the target pane's y is used for the image views and the landing scroll.
		if (scrollViewDragDirection != ScrollDirection.Vertical)
		{
			yPos = frameForPaneNumber(toPane).origin.y;
			centreRect.origin.y = yPos;
		}

		positionImageView(leftImageView, leftBusyView, left, yPos, toPane);
		positionImageView(centreImageView, centreBusyView, centrePanePos, yPos, toPane);
		positionImageView(rightImageView, rightBusyView, right, yPos, toPane);
		// This instant scroll to the landing pane comes after positioning, so the animated scroll
		// in setPaneNumber only runs from there to the target.
		scrollView.scrollTo(centreRect.origin, false);
	}
	private void preloadImagesForCurrentPage()
	{
		preloadImagesForPage(paneNumber);
	}
	private void preloadImagesForPage(int pageNumber)
	{
		// Warms snapshots two and three panes away on each side; the image views already fetch the
		// panes one away. Example: pane 10 requests 7, 13, 8 and 12. Requests outside
		// 0..lastPage-1 are skipped.
		int lastPage = numberOfPages();
		for (int offset = 3; offset >= 2; offset--)
		{
			preloadImageForPage(pageNumber - offset, lastPage);
			preloadImageForPage(pageNumber + offset, lastPage);
		}
	}
	private boolean reportDidClickLink(URL url)
	{
		// With no delegate, a click is never consumed here. A true return from the delegate stops
		// all further handling in handleClickRequest.
		if (delegate != null)
		{
			return delegate.documentDidClickLink(this, url);
		}
		return false;
	}		
	private void reportDidExecuteCommand(URL url)
	{
		if (delegate != null)
		{
			delegate.documentDidExecuteCommand(this, url);
		}
	}		
	public void refreshContentSize()
	{
		// The content spans one control width per page at the control's height. Example: 12 pages
		// at 800 wide give 9600. With no pages the size stays as it was and no event is sent.
		int contentPages = numberOfPages();
		if (contentPages != 0)
		{
			Size scrollViewSize = new Size(getWidth(), getHeight());
			Size contentSize = new Size(contentPages * scrollViewSize.width, scrollViewSize.height);
			scrollView.setContentSize(contentSize);
			sendActionsForControlEvent(134217728, this);
		}
	}
	public void refreshCurrentPage()
	{
		// The current scroll offset is kept for showMainWebView to restore. Clearing the tag makes
		// loadMainWebView treat the page as stale and reload it. A main web view must already
		// exist.
		refreshScrollPosition = mainWebView.contentOffset();
		mainWebView().setTag(-1);
		loadMainWebView();
	}
	private void repositionAfterLayoutChange()
	{
		// Returns early after destroy has cleared scrollView.
		if (scrollView == null)
			return;
		
		// The position is saved before paneNumber is reset below, and restored only after the
		// content size matches the new layout. Clearing the image-view tags forces snapshots for
		// the new orientation to be fetched.
		Object position = savePosition();
		int newOrientation = orientationForSize(lastLayoutSize);
		currentOrientation = newOrientation;
		if (navigator != null)
		{
			navigator.setPageOrientation(newOrientation);
		}
		paneNumber = -1;
		savedPaneNumber = -1;
		savedBasePaneNumber = -1;
		leftImageView.setTag(-1);
		rightImageView.setTag(-1);
		centreImageView.setTag(-1);
		// Whether the main page was complete and stamped before the change decides if the layout
		// event fires after the position is restored.
		boolean mainWebViewWasReady = (mainFinishedMask == 0x03 && mainWebView != null && (Integer)mainWebView.getTag() != -1);
		refreshContentSize();
		restorePosition(position);
		if (mainWebViewWasReady)
		{
			sendActionsForControlEvent(67108864, this);
		}
		// Background work is stopped and a fresh off-screen web view is made at the new size
		// before snapshotting restarts.
		pauseSnapshotter();
		if (backgroundWebView != null)
		{
			destroyWebView(backgroundWebView);
		}
		setBackgroundWebView(createWebViewWithFrame(new Rect(0, OffScreenPos, lastLayoutSize.width, lastLayoutSize.height), false));
		runSnapshotter();
		showMainWebView();
	}
	private void resetImageViewsForPageNumber(int pageNumber)
	{
		// Called when a page gets new snapshots. Any image view showing that page is untagged, so
		// the next layout fetches the new image instead of reusing the old bitmap.
		int val = pageNumber;
		
		if ((Integer)leftImageView.getTag() == val)
		{
			leftImageView.setTag(-1);
		}
		if ((Integer)rightImageView.getTag() == val)
		{
			rightImageView.setTag(-1);
		}
		if ((Integer)centreImageView.getTag() == val)
		{
			centreImageView.setTag(-1);
		}
	}
	private void restoreWebViewScrolling()
	{
		if (mainWebView != null)
		{
			// Restores the interaction state saved in scrollViewWillBeginDragging.
			mainWebView.setUserInteractionEnabled(savedMainWebViewUserInteractionEnabled);
		}
	}
	public void restorePosition(Object aPosition)
	{
        // Expects the Integer from savePosition. A null position, meaning no pane, leaves the
        // position unchanged.
        if (aPosition != null)
            setPaneNumber((Integer)aPosition);
	}
	private void resumeNotification()
	{
		if (mainWebView != null)
		{
			mainWebView.onResume();
		}
		if (backgroundWebView != null)
		{
			backgroundWebView.onResume();
		}
	}
	private ActivityIndicatorView rightBusyView()
	{
		return rightBusyView;
	}
	private ImageView rightImageView()
	{
		return rightImageView;
	}
	void runSnapshotter()
	{
		if (shouldSnapshot)
		{
			// Waits half a second before the first background load.
			startSnapshottingAfterDelay(0.5f);
		}
	}
	public Object savePosition()
	{
        // Returns the pane as an Integer, or null while no pane is set.
        return (paneNumber != -1) ? paneNumber : null;
	}
	private boolean savedUserInteractionEnabled()
	{
		return savedUserInteractionEnabled;
	}
	// Makes a fragment safe to embed in a single-quoted script string
	private static String escapeForScript(String text)
	{
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}
	private void scrollMainWebViewToFragment(String fragment)
	{
		// Nothing happens unless a fragment is given and scrolling is enabled.
		if (fragment != null && isScrollEnabled())
		{
			// The script yields the element's top within the document. On the UI thread the value
			// is scaled by the web view's zoom, reduced by fragmentScrollOffset and clamped to the
			// scrollable range. Example: top 1200 at scale 1.5 gives 1800, minus an offset of 100
			// gives 1700. With content height 3000 and view height 1000 the limit is 2000, so 1700
			// is used. The horizontal offset is kept.
			String js = String.format("var el = document.getElementById('%s');var rect = el.getBoundingClientRect();rect.top + document.body.scrollTop;", escapeForScript(fragment));
			evaluateScript(js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(final String value) {
					post(new Runnable() {
						@Override
						public void run() {
							float pos = StringUtils.stringFloatValue(value) * mainWebView.getScale();
							pos -= fragmentScrollOffset;
							int maxScrollX = (int)(mainWebView.contentSize().height - mainWebView.getHeight());
							int clamppedPos = Math.max(Math.min((int)pos, maxScrollX), 0);
							Point contentOffset = new Point(mainWebView.contentOffset().x, clamppedPos);
							mainWebView.setContentOffset(contentOffset, fragmentNavigationAnimated);
						}
					});
				}
			});

		}
	}
	@Override
	public void scrollViewDidEndDecelerating(ScrollView webView) {
		// Re-enables the web view, refreshes the fractional position, and ends a programmatic
		// animation by restoring the interaction state saved in setPaneNumber.
		restoreWebViewScrolling();
		updateFractionalPosition();
		if(scrollViewAnimating)
		{
			setUserInteractionEnabled(savedUserInteractionEnabled);
			setScrollViewAnimating(false);
		}
		if (navigator != null)
		{
			navigator.setFractionalPageNumber(fractionalPageNumber);
		}
		// Runs only when no new drag has started. It unlocks the axis, resets the drag state and
		// settles on the nearest pane. A layout change that arrived mid-scroll is applied now,
		// with paneNumber set first so the saved position is this pane.
		if (!scrollViewIsDragging)
		{
			scrollView.unlock();
			scrollViewDragDirection = ScrollDirection.Idle;
			int pane = Math.round(fractionalPaneNumber);
			if (delayedLayoutChange)
			{
                paneNumber = pane;
				repositionAfterLayoutChange();
				delayedLayoutChange = false;
			}
			else
			{
				setPaneNumber(pane);
			}
		}
	}
	@Override
	public void scrollViewDidEndDragging(ScrollView webView, boolean decelerate) {
		scrollViewIsDragging = false;
        // When a drag ends without deceleration, the interaction restore and axis unlock happen
        // here; otherwise scrollViewDidEndDecelerating does them.
        if (!decelerate)
        {
            restoreWebViewScrolling();
            scrollView.unlock();
            scrollViewDragDirection = ScrollDirection.Idle;
        }
	}
	@Override
	public void scrollViewDidScroll(ScrollView webView) 
	{
		// A horizontal drag while the main page is still loading destroys that web view;
		// setPaneNumber later loads whichever page is settled on. Each scroll step also pushes
		// background snapshotting back one second.
		if (mainWebView != null && scrollViewDragDirection == ScrollDirection.Horizontal && mainWebView.isLoading())
		{
			destroyWebView(mainWebView);
			setCurrentPageView(null);
		}
		stopSnapshottingAndRestartAfterDelay(1f);
		// The first scroll after a drag starts picks the axis. Vertical wins only when the main
		// web view is showing the current page and vertical travel exceeds horizontal; x is then
		// locked to the nearest pane edge. Example: start x 1700 at width 800 rounds to 1600.
		// Otherwise the drag is horizontal and y locks to a multiple of the height.
		if (scrollViewDragDirection == ScrollDirection.NoDirection)
		{
			updateFractionalPosition();
			boolean mainWebViewIsCurrentPage = (mainWebView != null && !isWebViewHidden(mainWebView) && (Integer)mainWebView.getTag() == Math.round(fractionalPageNumber));
			if (mainWebViewIsCurrentPage && (Math.abs(scrollViewDragStartPosition.x - scrollView.contentOffset().x) < Math.abs(scrollViewDragStartPosition.y - scrollView.contentOffset().y)))
			{
				scrollViewDragDirection = ScrollDirection.Vertical;
				scrollViewDragStartPosition.x = (Math.round(scrollViewDragStartPosition.x / scrollView.getWidth())) * scrollView.getWidth();
				scrollView.lockToX(scrollViewDragStartPosition.x);
			}
			else
			{
				scrollViewDragDirection = ScrollDirection.Horizontal;
				scrollViewDragStartPosition.y = (Math.round(scrollViewDragStartPosition.y / scrollView.getHeight())) * scrollView.getHeight();
				scrollView.lockToY(scrollViewDragStartPosition.y);
			}
		}
		updateFractionalPosition();

		if (navigator != null)
		{
			navigator.setFractionalPageNumber(fractionalPageNumber);
		}
		int pane = Math.round(fractionalPaneNumber);
		// During a programmatic animation the jump layout from preloadImageViewsForJumpFromPane is
		// left alone.
		if (!scrollViewAnimating)
		{
			positionImageViewsCentredOnPane(pane, OffScreenPos);
		}
	}		

	private Point scrollViewDragStartPosition()
	{
		return scrollViewDragStartPosition;
	}
	private boolean scrollViewIsDragging()
	{
		return scrollViewIsDragging;
	}
	
	@Override
	public void scrollViewWillBeginDecelerating(ScrollView webView) 
	{
	}
	@Override
	public void scrollViewWillBeginDragging(ScrollView webView) 
	{
		setScrollViewAnimating(false);
		stopSnapshottingAndRestartAfterDelay(1f);
		// A drag that begins while an axis is still locked keeps that axis. Otherwise the
		// direction is decided afresh from this start offset.
		if (scrollViewDragDirection != ScrollDirection.Horizontal && scrollViewDragDirection != ScrollDirection.Vertical)
		{
			scrollViewDragDirection = ScrollDirection.NoDirection;
			scrollViewDragStartPosition = scrollView.contentOffset();
			scrollView.unlock();
		}
		// The web view's own interaction is saved and turned off for the drag;
		// restoreWebViewScrolling puts it back.
		if (mainWebView != null)
		{
			savedMainWebViewUserInteractionEnabled = mainWebView.isUserInteractionEnabled();
			mainWebView.setUserInteractionEnabled(false);
		}
		scrollViewIsDragging = true;
	}
	private boolean scrollViewAnimating()
	{
		return scrollViewAnimating;
	}
	private ScrollDirection scrollViewDragDirection()
	{
		return scrollViewDragDirection;
	}
	private ScrollView scrollView()
	{
		return scrollView;
	}

	public void sendActionsForControlEvent(int controlEvent, Object object)
	{
		// Sends the given object with the event code, whereas sendActionsForControlEvents sends
		// the control itself.
		em.sendActionsForControlEvents(controlEvent, object);
	}
	
	/**
	 * Holds the targets and action names registered for this control's events; every addAction,
	 * removeAction and sendActions call goes through it.
	 */
	private EventManager em = new EventManager(this);
	
	@Override
	public void addActionForControlEvents(Object object, String action, int controlEvents) 
	{
		em.addActionForControlEvents(object, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object object, String action, int controlEvents) 
	{
	 	em.removeActionForControlEvents(object, action, controlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) 
	{
		em.sendActionsForControlEvents(controlEvents, this);
	}
	
	@Override
	public void setBackgroundColor(int theColor)
	{
		// The colour is passed on to the main web view and the busy views. Web views created later
		// take the control's colour in createWebViewWithFrame. The image views and the current
		// background web view are not changed here.
		super.setBackgroundColor(theColor);
		if (mainWebView != null)
		{
			mainWebView.setBackgroundColor(theColor);
		}
		if (leftBusyView != null)
		{
			((RelativeLayout)leftBusyView).setBackgroundColor(theColor);
		}
		if (rightBusyView != null)
		{
			((RelativeLayout)rightBusyView).setBackgroundColor(theColor);
		}
		if (centreBusyView != null)
		{
			((RelativeLayout)centreBusyView).setBackgroundColor(theColor);
		}
	}
    
    private void setBackgroundWebView(WebView backgroundWebView) 
    {
    	this.backgroundWebView = backgroundWebView;
    }
    private void setCentreBusyView(ActivityIndicatorView centreBusyView) 
    {
    	this.centreBusyView = centreBusyView;
    }
    private void setCentreImageView(ImageView centreImageView) 
    {
    	this.centreImageView = centreImageView;
    }
    void setCurrentPageView(View newCurrentPageView) {
		this.currentPageView = newCurrentPageView;
	}

    public void setDataSource(DocumentDataSource aDataSource)
    {
    	// A new source resets every page number, pane number and tag to -1 and hides all image and
    	// busy views, so nothing from the old document is shown or reused. A null source gives a
    	// page count of 0. Pausing and then running the snapshotter drops any background load of
    	// the old document and schedules a fresh one.
    	if (dataSource != aDataSource)
    	{
    		dataSource = aDataSource;
    		numberOfPages = (aDataSource != null) ? aDataSource.numberOfPages() : 0;
    		snapshotManager.setDataSource(dataSource);
    		paneNumber = -1;
    		pageNumber = -1;
    		savedPaneNumber = -1;
    		savedBasePaneNumber = -1;
            if (mainWebView != null)
            {
                mainWebView.setTag(-1);
            }

            leftImageView.setTag(-1);
    		rightImageView.setTag(-1);
    		centreImageView.setTag(-1);
    		leftImageView.setVisibility(GONE);
    		rightImageView.setVisibility(GONE);
    		centreImageView.setVisibility(GONE);
    		leftBusyView.setVisibility(GONE);
    		rightBusyView.setVisibility(GONE);
    		centreBusyView.setVisibility(GONE);

    		updateNavigatorDataSource();
    		refreshContentSize();
    		pauseSnapshotter();
    		runSnapshotter();
    	}
    }
    public void setDelegate(PagedDocControlDelegate object)
    {
    	delegate = object;
    }
    private void setDelayedLayoutChange(boolean delayedLayoutChange) 
    {
    	this.delayedLayoutChange = delayedLayoutChange;
    }
    void setFractionalPageNumber(float newFractionalNumber)
    {
    	// Brackets the change with will and did notifications so observers of fractionalPageNumber
    	// are told.
    	this.willChangeValueForKey("fractionalPageNumber");
    	fractionalPageNumber = newFractionalNumber;
    	this.didChangeValueForKey("fractionalPageNumber");
    }
    void setFractionalPaneNumber(float newFractionalNumber)
    {
    	this.willChangeValueForKey("fractionalPaneNumber");
    	fractionalPaneNumber = newFractionalNumber;
    	this.didChangeValueForKey("fractionalPaneNumber");
    }
    public void setFragmentNavigationAnimated(boolean fragmentNavigationAnimated) 
    {
    	this.fragmentNavigationAnimated = fragmentNavigationAnimated;
    }
    
    public void setFragmentScrollOffset(int fragmentScrollOffset) 
    {
    	this.fragmentScrollOffset = fragmentScrollOffset;
    }
    
    public void setImageStore(DocumentImageStore snapshotStore)
    {
    	// The same store feeds the snapshot manager and, through updateNavigatorDataSource, the
    	// navigator.
    	if (imageStore != snapshotStore)
    	{
    		imageStore = snapshotStore;
    		snapshotManager.setImageStore(snapshotStore);
    		updateNavigatorDataSource();
    	}
    }
    
    public void setLinksOpenInExternalBrowser(boolean linksOpenInExternalBrowser)
	{
		this.linksOpenInExternalBrowser = linksOpenInExternalBrowser;
	}

	public void setMediaPlaybackRequiresUserAction(boolean mediaPlaybackRequiresUserAction) 
    {
    	// Only the main web view is updated here; loadBackgroundWebViewsForPageNumber sets
    	// background web views on their own.
    	if (this.mediaPlaybackRequiresUserAction != mediaPlaybackRequiresUserAction)
    	{
	        this.mediaPlaybackRequiresUserAction = mediaPlaybackRequiresUserAction;
	        if (mainWebView != null)
	        {
	        	mainWebView.setMediaPlaybackRequiresUserAction(mediaPlaybackRequiresUserAction);
	        }
    	}
    }
    
    private void setLeftBusyView(ActivityIndicatorView leftBusyView) 
    {
    	this.leftBusyView = leftBusyView;
    }
    
    private void setLeftImageView(ImageView leftImageView) 
    {
    	this.leftImageView = leftImageView;
    }

    private void setMainWebView(WebView mainWebView) 
    {
    	this.mainWebView = mainWebView;
    }

    private void setRightBusyView(ActivityIndicatorView rightBusyView) 
    {
    	this.rightBusyView = rightBusyView;
    }

    private void setRightImageView(ImageView rightImageView) 
    {
    	this.rightImageView = rightImageView;
    }

    private void setSavedUserInteractionEnabled(boolean savedUserInteractionEnabled) 
    {
    	this.savedUserInteractionEnabled = savedUserInteractionEnabled;
    }

    private void setScrollView(ScrollView scrollView) 
    {
    	this.scrollView = scrollView;
    }

    private void setScrollViewAnimating(boolean scrollViewAnimating) 
    {
    	this.scrollViewAnimating = scrollViewAnimating;
    }

    private void setScrollViewDragDirection(ScrollDirection scrollViewDragDirection) 
    {
    	this.scrollViewDragDirection = scrollViewDragDirection;
    }

    private void setScrollViewDragStartPosition(Point scrollViewDragStartPosition) 
    {
    	this.scrollViewDragStartPosition = scrollViewDragStartPosition;
    }

    private void setScrollViewIsDragging(boolean scrollViewIsDragging) 
    {
    	this.scrollViewIsDragging = scrollViewIsDragging;
    }

    public void setNavigator(PagedDocControlNavigator aNavigator)
    {
    	// The old navigator is detached from its data source and its event-2 action first. The new
    	// one is then registered and brought up to date with data, orientation and position.
    	if (navigator != aNavigator)
    	{
	    	if (navigator != null)
	    	{
	    		navigator.setDataSource(null);
	    		navigator.removeActionForControlEvents(this, "navigatorPageChanged", 2);
	    	}
	    	navigator = aNavigator;
	    	if (aNavigator != null)
	    	{
	    		aNavigator.addActionForControlEvents(this, "navigatorPageChanged", 2);
	    		updateNavigatorDataSource();
	    		navigator.setPageOrientation(currentOrientation);
	    		navigator.setFractionalPageNumber(fractionalPageNumber);
	    	}
    	}
    }
    
    public void setPageNumber(int newPageNumber)
    {
    	setPageNumber(newPageNumber, false);
    }
    
    public void setPageNumber(int newPageNumber, boolean animated)
    {
    	// Pages and panes share one index here, so the page number is passed straight through as
    	// the pane number.
    	setPaneNumber(newPageNumber, animated);
    }
    
    /**
     * Move to the pane specified without any animation
     */
    public void setPaneNumber(int newPaneNumber)
    {
    	setPaneNumber(newPaneNumber, false);
    }
    
    /**
     * Move to the paneNumber specified, with animation if the animated flag is set to true
     */
    public void setPaneNumber(int newPaneNumber, boolean animated)
    {
		// The call does nothing only when the main web view exists, already shows pageNumber, and
		// the request equals both the current page and the current pane. A move to any page other
		// than the pending fragment's page drops that fragment.
		if (mainWebView == null || (Integer)mainWebView.getTag() != pageNumber || newPaneNumber != pageNumber || newPaneNumber != paneNumber)
    	{
	        if (newPaneNumber != targetFragmentPage)
	        {
	        	setTargetFragment(null);
	        	setTargetFragmentPage(0);
	        }
	
			// Animation needs a current pane to start from. If the page being left is still
			// loading, its main web view is destroyed. User interaction is saved and turned off
			// until scrollViewDidEndDecelerating, and the jump images are laid out before the
			// animated scroll. That callback then handles the settled pane through the
			// non-animated path.
			if (animated && paneNumber != -1)
			{
		        boolean stopLoadingMainView = (mainWebView != null && mainWebView.isLoading() && newPaneNumber != pageNumber);

		        if (stopLoadingMainView)
		        {
		        	destroyWebView(mainWebView);
					setCurrentPageView(null);
				}
		        stopSnapshottingAndRestartAfterDelay(1f);
		        if (!scrollViewAnimating)
		        {
		        	savedUserInteractionEnabled = isUserInteractionEnabled();
		        	setScrollViewAnimating(true);
		        	setUserInteractionEnabled(false);
		        }
				Rect centreRect = frameForPaneNumber(newPaneNumber);
		
				expandScrollViewToFit(centreRect);
				preloadImageViewsForJumpFromPane(paneNumber, newPaneNumber);
				scrollView.scrollTo(centreRect.origin, true);
			}
			else
			{
				// The instant scroll is wrapped in the animating flag so scrollViewDidScroll does
				// not move the image views mid-update. Preloading of farther panes is rescheduled,
				// so only the latest request runs.
				if (paneNumber != newPaneNumber)
				{
					this.willChangeValueForKey("paneNumber");
					paneNumber = newPaneNumber;
					this.didChangeValueForKey("paneNumber");
					Rect centreRect = frameForPaneNumber(newPaneNumber);
					expandScrollViewToFit(centreRect);
					setScrollViewAnimating(true);
					scrollView.scrollTo(centreRect.origin, false);
					setScrollViewAnimating(false);
					Dispatch.cancelPreviousPerformRequestsWithSelector(this, "preloadImagesForCurrentPage", null);
					Dispatch.performSelectorAfterDelay(this, "preloadImagesForCurrentPage", null, 0.0);
				}
				// When the page changes, the navigator follows and the offset to restore is
				// cleared. loadMainWebView then fetches the page unless it is already loaded.
				if (mainWebView == null || pageNumber != newPaneNumber || (Integer)mainWebView.getTag() != pageNumber)
				{
					if (pageNumber != newPaneNumber)
					{
						this.willChangeValueForKey("pageNumber");
						pageNumber = newPaneNumber;
						this.didChangeValueForKey("pageNumber");
						if (navigator != null)
						{
							navigator.setPageNumber(newPaneNumber);
						}
					}
					refreshScrollPosition = new Point(0, 0);
					loadMainWebView();
				}
				positionImageViewsCentredOnPane(paneNumber, OffScreenPos);
				// True when exactly one of pane and page matches the previous pass. The main web
				// view is then sent behind the images, and showMainWebView brings it forward again
				// if the page is complete.
				boolean mainWebViewNeedsHiding = (savedPaneNumber == paneNumber) != (savedBasePaneNumber == pageNumber);
				savedPaneNumber = paneNumber;
				savedBasePaneNumber = pageNumber;
				if (mainWebViewNeedsHiding)
				{
					hideWebView(mainWebView);
				}
				showMainWebView();
				sendActionsForControlEvents(2);
			}
	    	
		}
    }

	/**
	 * Only web views created after this call get storage; existing ones are unchanged.
	 */
	public void enableStorage(String path) {
		this.databaseStoragePath = path;
	}

	public void setScrollEnabled(boolean newScrollEnabled)
	{
		if (scrollEnabled != newScrollEnabled)
		{
			scrollEnabled = newScrollEnabled;
			// Only a main web view already showing the current page is updated now. A web view
			// still loading picks up the setting in showMainWebView.
			if (mainWebView != null && (Integer)mainWebView.getTag() == pageNumber)
			{
				mainWebView.setScrollEnabled(scrollEnabled);
			}
		}
	}
	
	public void setUserInteractionEnabled(boolean newUserInteractionEnabled)
	{
		userInteractionEnabled = newUserInteractionEnabled;
	}

	public void setVerticalPagingEnabled(boolean verticalPagingEnabled)
	{
		if (this.verticalPagingEnabled != verticalPagingEnabled)
		{
			this.verticalPagingEnabled = verticalPagingEnabled;
			// Turning vertical paging on also turns scrolling on, since isVerticalPagingEnabled
			// needs both.
			if (verticalPagingEnabled)
			{
				setScrollEnabled(true);
			}
			if (mainWebView != null && mainWebView.getTop() >= 0)
			{
				mainWebView.setPagingEnabled(verticalPagingEnabled && scrollEnabled);
			}	
		}
	}
	private void showMainWebView()
	{
		// Does nothing until both bits of the main mask are set. Then the snapshot manager lays
		// the web view over its pane and the view is brought in front of the images. A saved
		// offset from refreshCurrentPage is applied once and then cleared.
		if (mainWebView != null && mainFinishedMask == 0x03)
		{
			snapshotManager.displayWebView(mainWebView, paneNumber, new Size(getWidth(), getHeight()), currentOrientation);
			showWebView(mainWebView);
			mainWebView.setScrollEnabled(isScrollEnabled());
			mainWebView.setVerticalScrollBarEnabled(true);
			if (!refreshScrollPosition.equals(new Point(0, 0)))
			{
				mainWebView.setContentOffset(refreshScrollPosition);
				refreshScrollPosition = new Point(0, 0);
			}		
		}
	}
	private void showWebView(WebView webView)
	{
		webView.bringToFront();
	}
	public void startSnapshotting()
	{
		shouldSnapshot = true;
		runSnapshotter();		
	}
	private void startSnapshottingAfterDelay(float delay)
	{
		// The busy flag allows only one scheduled or running background load at a time. Further
		// calls are ignored until the flag clears.
		if (shouldSnapshot && backgroundBusyLoading == false)
		{
			backgroundBusyLoading = true;
			Dispatch.performSelectorAfterDelay(this, "loadBackgroundWebViews", null, delay);
		}
	}
	public void stopSnapshotting()
	{
		// Pausing comes before the flag is cleared, because pauseSnapshotter only acts while
		// shouldSnapshot is true.
		pauseSnapshotter();
		shouldSnapshot = false;
	}
	private void stopSnapshottingAndRestartAfterDelay(float delay)
	{
		// Called on each scroll step, drag start and page change. It cancels any pending or
		// running load and reschedules, so background loading resumes only once the delay passes
		// with no further call.
		if (shouldSnapshot)
		{
			if (backgroundBusyLoading != false)
			{
				pauseSnapshotter();
			}
			startSnapshottingAfterDelay(delay);
		}
	}

	private String targetFragment()
	{
		return targetFragment;
	}
	private void setTargetFragment(String targetFragment)
	{
		this.targetFragment = targetFragment;
	}
	private int targetFragmentPage()
	{
		return targetFragmentPage;
	}
	private void setTargetFragmentPage(int targetFragmentPage) 
	{
		this.targetFragmentPage = targetFragmentPage;
	}
	private void updateFractionalPosition()
	{
		// The position is the horizontal offset as a fraction of the content width, times the pane
		// count. Example: offset 2000 of 9600 with 12 panes gives 2.5. Page and pane numbers get
		// the same value, and empty content gives 0.
		if (scrollView != null && snapshotManager != null)
		{
			int contentPages = numberOfPanes();
			if (scrollView.contentView() != null && scrollView.contentSize().width != 0 && contentPages != 0)
			{
				setFractionalPaneNumber(scrollView.contentOffset().x / scrollView.contentSize().width * contentPages);
				setFractionalPageNumber(fractionalPaneNumber);
			}
			else
			{
				setFractionalPaneNumber(0);
				setFractionalPageNumber(0);
			}
		}
	}
	private void updateNavigatorDataSource()
	{
		// The navigator is cleared first, then given the image store and page count only when both
		// a data source and a store exist.
		if (navigator != null)
		{
			navigator.setDataSource(null);
			navigator.setNumberOfPages(0);
			
			if (dataSource != null && imageStore != null)
			{
				navigator.setDataSource(imageStore);
				navigator.setNumberOfPages(numberOfPages);
			}
		}
	}
	
	@Override
	public void webViewDidFailLoadWithError(WebView webView, Exception anError) 
	{
		// A failed load sets both bits at once, so the page completes like an empty one and
		// snapshotting moves on.
		webViewDidFinish(webView, 0x03);
	}
	@Override
	public void webViewDidFinishLoad(WebView webView) 
	{
		webViewDidFinish(webView, 0x01);
		if (!webViewHasJavascriptDelay(webView))
		{
			webViewDidFinish(webView, 0x02);
		}
	}
	// Flag 0x01 marks the page as loaded, 0x02 as ready; both together complete the page
	private void webViewDidFinish(WebView webView, int flag)
	{
		if (webView == mainWebView)
		{
			// Completion runs once per load, and later flags are ignored until a new load resets
			// the mask to 0. Example: load then ready give 0x01 then 0x03, and 0x03 triggers
			// webViewDidFinishPageNumber.
			if (mainFinishedMask == 0x03)
				return;

			mainFinishedMask |= flag;
			if (mainFinishedMask == 0x03)
			{
				webViewDidFinishPageNumber(mainWebView, mainPageNumber, mainSize, true);
			}
		}
		if (webView == backgroundWebView)
		{
			if (backgroundFinishedMask == 0x03)
				return;
			backgroundFinishedMask |= flag;
			if (backgroundFinishedMask == 0x03)
			{
				webViewDidFinishPageNumber(backgroundWebView, backgroundPageNumber, backgroundSize, false);
			}
		}
	}
	private boolean webViewHasJavascriptDelay(WebView webView)
	{
		return (metaTag("delaySnapshotUntilReady", webView).compareToIgnoreCase("yes") == 0);
	}
	private void webViewDidFinishPageNumber(WebView webView, final int pageNumber, Size webViewSize, boolean isMainWebView)
	{
		// The web view is hidden and stamped with its page first, so tag checks see it as
		// finished. The orientation comes from the size it was loaded at, not the current size.
		hideWebView(webView);
		webView.setTag(pageNumber);
		sendActionsForControlEvent(16777216, webView);
		final int orientation = orientationForSize(webViewSize);
		String fragment = null;
		if (isMainWebView)
		{
			// The pending fragment is used only if it was meant for this page, and it is cleared
			// either way.
			if (targetFragmentPage() == pageNumber)
			{
				fragment = targetFragment();
			}
			setTargetFragment(null);
			setTargetFragmentPage(0);

			showMainWebView();
			setMainWebViewFragment(fragment);
		}
		if (!isMainWebView)
		{
			final String finalFragment = fragment;
			// When wantUpdate is set, the progress callback untags image views showing this page
			// and tells the navigator about the new image. The completion callback hands over to
			// didFinishSnapshottingWebView, which schedules the next background page. The fragment
			// here is null for background pages.
			snapshotManager.takeSnapshotsForWebView(webView, webViewSize, orientation,
			new SnapshotProgressCallback() {
                @Override
                public void run(boolean wantUpdate) {
                    if (wantUpdate) {
                        resetImageViewsForPageNumber(pageNumber);
                        if (navigator != null) {
                            navigator.newImageForPageNumber(pageNumber, orientation);
                        }
                    }
                }
            },
			new SnapshotCompletionCallback() {
                @Override
                public void run(WebView webView) {
                    didFinishSnapshottingWebView(webView, finalFragment);
                }
            });
		}
		else
		{
			didFinishSnapshottingWebView(webView, fragment);
		}
		
	}
	@Override
	public boolean webViewShouldStartLoadWithRequest(WebView webView,
			URLRequest request, int navigationType) 
	{
		URL url = request.URL();
		// Links with the pugpig scheme never load. The onPageReady host sets the ready bit, and
		// any other host goes to the delegate as a command.
		if (url.getProtocol().equals("pugpig"))
		{
			if (url.getHost().equals("onPageReady"))
			{
				webViewDidFinish(webView, 0x02);
			}
			else
			{
				reportDidExecuteCommand(url);
			}
			return false;
		}
		if (webView == mainWebView)
		{
			// Requests in the main web view with a non-null original URL go through
			// handleClickRequest, which returns false. All others, including every background
			// request, load normally.
			if (webView.getOriginalUrl() != null)
			{
				return handleClickRequest(request);
			}
		}
		return true;
	}
	private void setMainWebViewFragment(String fragment)
	{
		if (fragment != null)
		{
			// Appends the fragment to the page URL with history.replaceState, which adds no
			// history entry. Scrolling to the fragment is done separately by
			// scrollMainWebViewToFragment.
			String js = String.format("history.replaceState(null,null,document.location.href+'#%s');", escapeForScript(fragment));
			evaluateScript(js, null);
		}
	}
	@Override
	public void willChangeValueForKey(String key)
	{
		om.willChangeValueForKey(key);
	}
	private Observable.ObservationManager om = new Observable.ObservationManager(this);
	/**
	 * Holds the main web view's interaction state, saved at drag start. createWebViewWithFrame
	 * also sets it to true.
	 */
	private boolean savedMainWebViewUserInteractionEnabled = true;

	/**
	 * Stays true from any dispatched touch until the main web view's scroll position stops
	 * changing after release. loadBackgroundWebViews defers while it is set.
	 */
	private boolean isInteractionInProgress = false;
	/**
	 * Holds the main web view's scroll position from the previous timer check.
	 */
	private int interactionWebViewScrollY = 0;
	@Override
	public void didChangeValueForKey(String key)
	{
		om.didChangeValueForKey(key);
	}

	@Override
	public void addObserver(Object observer, String keyPath, int options,
			Object context)
	{
		om.addObserver(observer, keyPath, options, context);
	}

	@Override
	public void removeObserver(Object observer, String keyPath)
	{
		om.removeObserver(observer, keyPath);
	}
	
	///////////
	// Super ScrollView overrides
	////////////
	
	@Override
	public void	layoutSubviews()
	{
		super.layoutSubviews();
		// Acts only on a real size change. During a drag or deceleration the update waits for
		// scrollViewDidEndDecelerating. Otherwise the main web view is resized to its pane at once
		// and the full reposition is posted to run after this layout pass.
		if (!lastLayoutSize.equals(new Size(getWidth(), getHeight())))
		{
			lastLayoutSize = new Size(getWidth(), getHeight());
			if (scrollView.isDecelerating() || scrollView.isDragging())
			{
				setDelayedLayoutChange(true);
			}
			else
			{
				if (mainWebView() != null)
					ViewUtils.setViewFrame(mainWebView(), frameForPaneNumber(paneNumber));

				post(new Runnable() {
					@Override
					public void run()
					{
						repositionAfterLayoutChange();
					}
				});
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		boolean dispatched = false;
		// While interaction is disabled, only cancel events pass, so a gesture in progress can
		// still end. Each dispatched event stops the pending timer, and a release or cancel
		// schedules its first check 250 ms later.
		boolean shouldDispatch = (isUserInteractionEnabled() || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL);
		if (shouldDispatch)
		{
			removeCallbacks(interactionTimer);
			isInteractionInProgress = true;
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				postDelayed(interactionTimer, 250);
			}
		}
		if (shouldDispatch && super.dispatchTouchEvent(event))
		{
			dispatched = true;
		}
		return dispatched;
	}
	private Runnable interactionTimer = new Runnable()
	{
		@Override
		public void run()
		{
			// Clears the flag once the main web view's scroll position is unchanged since the
			// previous check, or when there is no main web view. Otherwise it records the new
			// position and checks again 250 ms later. Example: release at scrollY 400 with 0
			// recorded stores 400 and waits; a later check still at 400 clears the flag.
			WebView mainWebView = mainWebView();
			if (mainWebView == null || mainWebView.getScrollY() == interactionWebViewScrollY)
			{
				isInteractionInProgress = false;
			}
			else
			{
				interactionWebViewScrollY = mainWebView.getScrollY();
				postDelayed(interactionTimer, 250);
			}
		}
	};
	
	public void evaluateScript(String js, ValueCallback<String> callback)
    {
    	// Runs on the main web view only, which must exist.
    	mainWebView.evaluateJavaScriptFromString(js, callback);
    }

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// Snapshotting stops while the web chrome shows a custom view and starts again when that
		// view is hidden.
		stopSnapshotting();
	}

	@Override
	public void onHideCustomView() {
		startSnapshotting();
	}
}
