/*
 * Extends the platform web view so that touches are held back while content loads and bringing the
 * view to the front waits until its redraws settle. loadHTMLString sets isLoading and bumps a
 * static load key, and the client's onPageFinished then schedules one delegate completion call,
 * run by whichever comes first: a visual-state callback, a picture listener on older releases, or
 * a 500 ms timer. bringToFront only raises a pending flag, and each invalidate reschedules the
 * real move to the front after 1.5 times the largest gap seen between redraws, capped at 200 ms,
 * with a 1000 ms fallback. Scroll changes are kept only when they come from scrollTo, from an
 * overscroll that leaves x unchanged, or from an active zoom; any other change snaps back to the
 * last kept offset. Reflection reaches into the web view provider to stop scroll animations, read
 * text-selection state and wrap its private handler, and full-screen custom views from the chrome
 * client are placed in the activity's decor view.
 */
package com.altero.pugpig.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public class WebView extends android.webkit.WebView {

    /**
     * Every constructor ends in initControl, so all instances get the same settings, clients and
     * reflection hooks.
     */
    WebView(Context context) {
        super(context);
        initControl();
    }

    WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControl();
    }

    WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    /**
     * Set by bringToFront and cleared by rendered or onDetachedFromWindow; while it is true,
     * touches are swallowed and each invalidate reschedules the deferred move to the front.
     */
    private boolean pendingBringToFront = false;
    /**
     * The 1000 ms fallback posted by bringToFront, kept so it can be cancelled when bringToFront
     * is called again or the view is detached.
     */
    private Runnable pendingBringToFrontFallback = null;
    /**
     * The redraw-timed runnable posted from invalidate; at most one is queued, because each new
     * one replaces and cancels the previous one.
     */
    private Runnable pendingBringToFrontAction = null;
    private boolean pictureListenerActive = false;
    /**
     * True only while delegateRunnable runs synchronously from a render signal, so the runnable
     * can tell a render-driven finish from the 500 ms timeout and log the timeout case.
     */
    private boolean snapshotSettled = false;
    /**
     * When false, onScrollChanged forces the vertical offset back to 0.
     */
    protected boolean scrollEnabled;
    protected boolean pagingEnabled;
    protected boolean userInteractionEnabled = true;
    /**
     * Base URL of the last loadHTMLString; onPageFinished ignores finishes for other URLs, and
     * stopLoading loads about:blank only while this is set.
     */
    protected String activeBaseURLString = null;
    /**
     * Static, so it is shared by every instance; each load gets a distinct value, which is used as
     * the visual-state request id.
     */
    protected static int loadKey = 0;

    /**
     * Remembered so avoidBlankScreen can restore the real colour after its temporary change.
     */
    private int backgroundColor = Color.WHITE;
    private boolean isLoading;

    private WebViewDelegate delegate;
    /**
     * Non-null from a page finish until the delegate has been told, and isLoading reports true
     * during that window.
     */
    private Runnable delegateRunnable;

    // Custom view shown full screen on behalf of the web content
    private View customView;

    private WebViewCustomViewDelegate webViewCallback = null;

    /**
     * Times in milliseconds taken from System.currentTimeMillis, used by invalidate to time the
     * deferred move to the front.
     */
    private long pendingBringToFrontInvalidateGap = 0, pendingBringToFrontFirstInvalidate = 0, pendingBringToFrontLastInvalidate = 0;

    @Override
    public boolean isOpaque() {
        // Always reported as opaque, whatever the background
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // The field is updated before the super call, so a later avoidBlankScreen restores this
        // colour.
        super.setBackgroundColor(backgroundColor);
    }


    // Workarounds for abnormal scroll
    private boolean inScrollTo = false;
    private boolean inOverScroll = false;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // With vertical scrolling off, a change to (0, 50) aborts the provider's animation and
        // calls scrollTo(0, 0); that call re-enters here with t == 0 and inScrollTo set, so it is
        // kept.
        if(!scrollEnabled && t != 0) {
            // Vertical scrolling is disabled: keep only the horizontal offset
            abortPendingScrollAnimation();
            scrollTo(l, 0);
        }
        else if (isZoomActive() || inScrollTo ||
                (inOverScroll && (l == oldl))) { // accepted scroll changes
            // Only kept offsets are recorded; every rejected change is undone by scrolling back to
            // these values.
            lastScrollX = l;
            lastScrollY = t;
            super.onScrollChanged(l, t, oldl, oldt);
        }
        else
            scrollTo(lastScrollX, lastScrollY);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The flag is set only around the super call, so onScrollChanged calls made synchronously
        // inside it accept vertical overscroll that leaves x unchanged.
        inOverScroll = true;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        inOverScroll = false;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Marks changes made through this method as intended, so onScrollChanged keeps them
        // instead of reverting them.
        inScrollTo = true;
        super.scrollTo(x, y);
        inScrollTo = false;
    }

    /**
     * Stops any scroll animation still running inside the web view provider.
     */
    private void abortPendingScrollAnimation() {
        // rWebViewProvider stays null when the provider lookup in initControl failed; a missing
        // method or a failed call is ignored and the scroll animation simply continues.
        if (rWebViewProvider != null) {
            try {
                Method abortAnimation = rWebViewProvider.getClass().getDeclaredMethod("abortAnimation");
                abortAnimation.setAccessible(true);
                abortAnimation.invoke(rWebViewProvider);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { /* ignore */ }
        }
    }

    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    public void setContentOffset(Point point) {
        scrollTo((int)point.x, (int)point.y);
    }

    void setContentOffset(Point point, Boolean isAnimated) {
        setContentOffset(point);
    }

    /**
     * The width comes from contentWidth, which falls back to the view width, and the height is the
     * scaled content height.
     */
    Size contentSize() {
        return new Size(contentWidth(), contentHeight());
    }

    public void destroy() {
        // The custom view is hidden first so the decor view, system UI flags and orientation are
        // restored before the web view goes away.
        hideCustomView();

        ViewParent parent = getParent();
        // removeViewInLayout detaches the view from its parent without requesting a new layout
        // pass.
        if (parent != null && ViewGroup.class.isAssignableFrom(parent.getClass()))
            ((ViewGroup)parent).removeViewInLayout(this);

        super.destroy();
    }

    public void evaluateJavaScriptFromString(final String js, final ValueCallback<String> callback) {
        evaluateJavascript(js, callback);
    }


    /**
     * Returns null when the view has no size yet or BitmapUtils gives no bitmap; otherwise the
     * bitmap is filled white first, so transparent page areas come out white.
     */
    public Bitmap getImageFromView() {
        Bitmap bitmap = null;

        if (getWidth() > 0 && getHeight() > 0) {
            bitmap = BitmapUtils.createBitmap(getWidth(), getHeight(), BitmapUtils.preferredConfig);
            if (bitmap != null) {
                Canvas c = new Canvas(bitmap);
                c.clipRect(0, 0, getWidth(), getHeight());
                c.drawColor(Color.WHITE);
                draw(c);
            }
        }

        return bitmap;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Example: bringToFront at 0 ms, redraw at 50 ms gives no gap yet (under 100 ms elapsed),
        // so delay 200; redraw at 150 ms records gap 100, giving delay 150, and with no further
        // redraws rendered runs at 300 ms.
        if (pendingBringToFront) {
            final long now = System.currentTimeMillis();
            final long gap = now - pendingBringToFrontLastInvalidate;
            final long totalElapsed = now - pendingBringToFrontFirstInvalidate;

            // Grow the largest invalidate gap seen while ignoring spurious blips
            pendingBringToFrontLastInvalidate = now;
            // Gaps from the first 100 ms and gaps of 200 ms or more are ignored, so the recorded
            // gap only grows with steady redraw intervals.
            if (totalElapsed > 100L && gap > pendingBringToFrontInvalidateGap && gap < 200L)
                pendingBringToFrontInvalidateGap = gap;

            // Set up to execute bringToFront() after one-and-a-half times the largest invalidate gap
            long delay = (long)(pendingBringToFrontInvalidateGap * 1.5f);
            // A zero gap (none recorded yet) or an oversized one falls back to 200 ms, so the wait
            // never exceeds 200 ms after the last redraw.
            if (delay <= 0L || delay > 200L) delay = 200L;

            if (pendingBringToFrontAction != null)
                removeCallbacks(pendingBringToFrontAction);

            postDelayed(pendingBringToFrontAction = new Runnable() {
                public void run() {
                    pendingBringToFrontAction = null;
                    // Rechecked because detaching the view or the fallback calling rendered may
                    // already have cleared the pending state.
                    if (pendingBringToFront)
                        rendered();
                }
            }, delay);
        }
    }

    public boolean isBringingToFront() {
        return pendingBringToFront;
    }

    public boolean isLoading() {
        // Stays true after the page finishes until the delegate completion runnable has run or
        // been cancelled.
        return isLoading || delegateRunnable != null;
    }

    boolean isPagingEnabled() { return pagingEnabled; }

    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    void loadHTMLString(String string, URL baseURL) {
        // A null string loads an empty document.
        if (string == null) string = "";

        final String baseURLString;
        if (baseURL == null)
            baseURLString = null;
        else if (URLUtils.isFileURL(baseURL)) {
            baseURLString = "file://" + baseURL.getFile();
        }
        else
          baseURLString = baseURL.toString();

        // State is set before loadDataWithBaseURL so that callbacks for this load already see
        // isLoading and the new key.
        isLoading = true;
        activeBaseURLString = baseURLString;
        loadKey++;
        // Passing null for the MIME type, encoding and history URL leaves them to the platform
        // defaults.
        loadDataWithBaseURL(baseURLString, string, null, null, null);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the flag and both runnables means no deferred move to the front runs on a
        // detached view, and touches stop being swallowed.
        pendingBringToFront = false;

        if (pendingBringToFrontFallback != null) {
            removeCallbacks(pendingBringToFrontFallback);
            pendingBringToFrontFallback = null;
        }

        if (pendingBringToFrontAction != null) {
            removeCallbacks(pendingBringToFrontAction);
            pendingBringToFrontAction = null;
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    void setDatabaseStorageEnabled(boolean enabled, String databasePath) {
        getSettings().setDatabaseEnabled(enabled);
        getSettings().setDatabasePath(databasePath);
    }

    void setDelegate(WebViewDelegate delegate) {
        this.delegate = delegate;

        // Cancels a pending completion so a finish scheduled earlier does not reach the new
        // delegate; this happens only when the view has a handler, that is, while attached.
        if (this.delegateRunnable !=null && getHandler() != null) {
            getHandler().removeCallbacks(this.delegateRunnable);
            this.delegateRunnable = null;
        }
    }

    void setLocalStorageEnabled(boolean enabled) {
        getSettings().setDomStorageEnabled(enabled);
    }

    void setMediaPlaybackRequiresUserAction(boolean value) {
        getSettings().setMediaPlaybackRequiresUserGesture(value);
    }

    void setPagingEnabled(boolean value) {
        pagingEnabled = value;
    }

    void setScrollEnabled(boolean value) {
        scrollEnabled = value;
    }

    public void setUserInteractionEnabled(boolean enabled) {
        userInteractionEnabled = enabled;
    }

    public void setWebViewCallback(WebViewCustomViewDelegate webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    public void setZoomEnabled(boolean enabled) {
        getSettings().setSupportZoom(enabled);
        getSettings().setBuiltInZoomControls(enabled);
    }

    public void stopLoading() {
        super.stopLoading();
        // isLoading is cleared before about:blank is loaded, so onPageFinished ignores that page's
        // finish.
        isLoading = false;
        // The custom-view callback is dropped, so later custom-view events are no longer
        // forwarded.
        webViewCallback = null;
        if (delegateRunnable !=null && getHandler() != null) {
            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }
        // Reset to about:blank if content was loaded
        if (activeBaseURLString != null) {
            activeBaseURLString = null;
            loadUrl("about:blank");
        }
        scrollTo(0, 0);

        // If a move to the front is pending, this also reschedules it through the overridden
        // invalidate.
        invalidate();

        clearAnimation();
        destroyDrawingCache();
        clearDisappearingChildren();
    }

    /**
     * True once a drag has passed the touch slop vertically or started during a zoom; from then on
     * horizontal movement is pinned.
     */
    private boolean trackingTouches = false;
    private Point startTouch = new Point();
    /**
     * Platform touch slop in pixels, read once in initControl.
     */
    private int touchSlop;
    private boolean activeZoomState = false;
    /**
     * Last offsets accepted by onScrollChanged; rejected scroll changes return to these.
     */
    private int lastScrollX = 0;
    private int lastScrollY = 0;
    /**
     * 0 means the baseline zoom scale has not been recorded yet; the first zoom check records it.
     */
    private float initialZoomScale = 0;
    /**
     * Grandparent view, set only when it is a ScrollView2D; it is told not to intercept touches
     * while zoomed.
     */
    private ScrollView2D scrollViewParent = null;

    /**
     * Horizontal offset saved when a zoom starts and restored to lastScrollX when the zoom ends.
     */
    private int startZoomX = 0;


    @SuppressLint("SetJavaScriptEnabled")
    private void initControl() {
        // Enable web contents debugging for debuggable builds
        {
            final Context context = getContext();
            if (context != null) {
                final Context appContext = context.getApplicationContext();
                if (appContext != null) {
                    final ApplicationInfo appInfo = appContext.getApplicationInfo();
                    // Remote debugging of page content is turned on only when the application is
                    // built as debuggable.
                    if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                        setWebContentsDebuggingEnabled(true);
                }
            }
        }

        setLayerType(View.LAYER_TYPE_NONE, null);

        try {
            // Uses the hidden getWebViewProvider method; if it fails, the field stays null and
            // later reflection targets the WebView class and this instance instead.
            rWebViewProvider = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider").invoke(this);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { /* ignore */ }

        // Wrap the private handler so that message 113 is dropped
        try {
            final Class<?> clz = rWebViewProvider != null ? rWebViewProvider.getClass() : android.webkit.WebView.class;
            final Object actual = rWebViewProvider != null ? rWebViewProvider : this;

            Field mPrivateHandler = clz.getDeclaredField("mPrivateHandler");
            mPrivateHandler.setAccessible(true);
            final Handler originalHandler = (Handler) mPrivateHandler.get(actual);
            if (originalHandler != null)
                mPrivateHandler.set(actual, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what != 113)
                            originalHandler.handleMessage(msg);
                    }
                });
        }
        catch(Exception e) { /* ignore */ }

        // These defaults are set after the reflection steps and before touch handling can read
        // them.
        scrollEnabled = true;
        pagingEnabled = false;

        // Must follow the provider lookup, because the selection fields are read from the
        // provider's class.
        initSelectionTracking();

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        setOverScrollMode(View.OVER_SCROLL_NEVER); // Local scroll bounces not allowed

        getSettings().setJavaScriptEnabled(true);
        // Routes navigation, page-finish and error events to the inner client defined below.
        setWebViewClient(new WebViewClient());
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        getSettings().setAllowFileAccessFromFileURLs(true);
        getSettings().setAllowUniversalAccessFromFileURLs(true);
        getSettings().setAllowFileAccess(true);

        // Offscreen pre-raster is only available from Android M onward, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getSettings().setOffscreenPreRaster(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage message) {
                Helper.Log("Web console %s - %s (line %d) - %s",
                    message.messageLevel().name(),
                    message.sourceId(),
                    message.lineNumber(),
                    message.message()
                );
                // Returning false leaves the platform's default console handling in place after
                // logging.
                return false;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The listener is told first, then the view is shown full screen; both overloads
                // behave the same.
                if (webViewCallback != null) {
                    webViewCallback.onShowCustomView(view, callback);
                }
                showCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                if (webViewCallback != null) {
                    webViewCallback.onShowCustomView(view, callback);
                }
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                // The custom view is removed and the window restored before the listener hears
                // about it.
                hideCustomView();
                if (webViewCallback != null) {
                    webViewCallback.onHideCustomView();
                }
            }
        });

        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(true);

        setBackgroundColor(Color.WHITE);
        setDrawingCacheBackgroundColor(0xFFFFFFFF);
    }

    /**
     * Decides which navigations the app handles instead of the page, and turns page finishes and
     * errors into delegate calls.
     */
    private class WebViewClient extends android.webkit.WebViewClient {
        public WebViewClient() { }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, final String urlString) {
            final URL url = URLUtils.URLWithString(urlString);
            // url is null when URLUtils cannot parse the string; the web view then loads it
            // itself, unless a delegate exists, in which case false is also returned.
            final boolean trustedScheme = url != null && url.getProtocol().equals("pugpig");

            // While loading, only pugpig: URLs are taken away from the web view
            if (isLoading && !trustedScheme)
                return false;

            // With a delegate, every parsed URL outside the loading window is taken from the web
            // view and handed to the delegate asynchronously through Dispatch.mainQueue.
            if (delegate != null && url != null) {
                final WebView webView = (WebView) view;
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked inside the posted runnable because the delegate may have been
                        // cleared before it runs.
                        if (delegate != null) {
                            URLRequest request = new URLRequest(url);
                            delegate.webViewShouldStartLoadWithRequest(webView, request, 0);
                        }
                    }
                });
                return true; // Skip and defer processing inside the app
            }

            return false;
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, final String url) {
            // Finishes are ignored outside a loadHTMLString load, and also when a base URL is set
            // and the finished URL differs from it, as with frames or about:blank.
            if (!isLoading) return;
            if (activeBaseURLString != null && !url.equals(activeBaseURLString)) return;

            isLoading = false;
            if (delegate != null) {
                startPictureListener();

                final WebView finishedView = (WebView)view;

                // One runnable serves all three completion paths; each path removes the posted
                // timer first, and the runnable nulls delegateRunnable so any later signal does
                // nothing.
                delegateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!snapshotSettled)
                            Helper.Log("Webview snapshot timed out on %s", url);

                        delegateRunnable = null;

                        if (delegate != null) // recheck..
                            delegate.webViewDidFinishLoad(finishedView);
                    }
                };

                // loadKey is read now because a newer load changes it; a callback carrying an
                // older id is ignored.
                final int requestKey = loadKey;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    postVisualStateCallback(requestKey, new VisualStateCallback() {
                        @Override
                        public void onComplete(long requestId) {
                            if (requestId == requestKey)
                                if (delegateRunnable != null) {
                                    removeCallbacks(delegateRunnable);
                                    snapshotSettled = true;
                                    delegateRunnable.run();
                                    snapshotSettled = false;
                                }
                        }
                    });

                // Fallback if no rendering callback arrives in time
                postDelayed(delegateRunnable, 500);
            }
        }

        /**
         * The message joins description and code, so "Timeout" with code -8 becomes "Timeout
         * (ErrorCode=-8)"; isLoading is left unchanged here.
         */
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            if (delegate != null) {
                String message = StringUtils.machineFormat("%s (ErrorCode=%d)", description, errorCode);

                final WebView webView = (WebView)view;
                delegate.webViewDidFailLoadWithError(webView, new Exception(message));
            }
        }
    }

    private boolean isSelectionInProgress() {
        try {
            // Returns false when either field was not found or cannot be read, so touch handling
            // then treats text selection as not running.
            if (rSelectingText != null && rSelectionStarted != null)
                return rSelectingText.getBoolean(rWebViewProvider != null ? rWebViewProvider : this) &&
                    rSelectionStarted.getBoolean(rWebViewProvider != null ? rWebViewProvider : this);
        }
        catch (IllegalAccessException ignored) { }
        return false;
    }

    private Field rSelectingText, rSelectionStarted;
    private Object rWebViewProvider;

    private void initSelectionTracking() {
        // The lookup runs only once and only when a provider was found; if mSelectionStarted is
        // missing, it stays null and isSelectionInProgress reports false.
        if (rSelectingText == null && rWebViewProvider != null)  {
            try {
                rSelectingText = rWebViewProvider.getClass().getDeclaredField("mSelectingText");
                rSelectingText.setAccessible(true);
                rSelectionStarted = rWebViewProvider.getClass().getDeclaredField("mSelectionStarted");
                rSelectionStarted.setAccessible(true);
            }
            catch (NoSuchFieldException ignored) { }
        }
    }

    /**
     * Zoom counts as active when the current scale differs from the baseline recorded on the first
     * call; with zoom support off it is always false.
     */
    private boolean isZoomActive() {
        if (getSettings().supportZoom()) {
            if (initialZoomScale == 0) {
                initialZoomScale = getScale();
                final ViewParent scrollView = (getParent() != null) ? getParent().getParent() : null;
                if (scrollView instanceof ScrollView2D)
                    scrollViewParent = (ScrollView2D) scrollView;
            }
            final boolean isActive = initialZoomScale != getScale();
            if (scrollViewParent != null) {
                // The ScrollView2D parent stops intercepting touches while zoomed, so pinch and
                // pan gestures stay in the web view.
                scrollViewParent.interceptTouches = !isActive;
            }

            // Example: baseline 1.0 and scale 2.0 make zoom active and save lastScrollX; when the
            // scale returns to 1.0, that saved offset becomes lastScrollX again.
            if (activeZoomState != isActive) {
                activeZoomState = isActive;
                if (isActive) {
                    startZoomX = lastScrollX;
                }
                else
                    lastScrollX = startZoomX;
            }

            return isActive;
        }
        else
            return false;
    };

    /**
     * Ratio to the baseline scale: a baseline of 1.5 with a current scale of 3.0 gives 2.0.
     */
    public float zoomScale() {
        if (initialZoomScale == 0)
            initialZoomScale = getScale();

        return getScale() / initialZoomScale;
    }

    public void zoomToScale(final float toScale, final float x, final float y) {
        // Makes sure the initial zoom scale has been recorded
        zoomScale();
        startAnimation(new WebZoomAnimation(toScale, x, y, 250));
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While loading or while a move to the front is pending, every event is consumed without
        // reaching the page.
        if (isLoading || pendingBringToFront)
            return true; //swallow all events until landed and loaded

        final int eventAction = event.getAction();
        int action = eventAction & MotionEvent.ACTION_MASK;

        // With interaction disabled, only ACTION_CANCEL reaches the super call, so a gesture
        // already in progress can still end.
        if (!userInteractionEnabled && action != MotionEvent.ACTION_CANCEL)
            return true;


        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startTouch.x = event.getX();
                startTouch.y = event.getY();
                trackingTouches = false;
                break;
            case MotionEvent.ACTION_CANCEL :
             trackingTouches = false;
                break;
            case MotionEvent.ACTION_UP :
                trackingTouches = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: slop 24 and a press at y=100; a move to y=130 is 30 pixels away, so the
                // parent is told to stop intercepting and tracking starts.
                if (!isSelectionInProgress()) {
                    if (!trackingTouches) {
                        int distance = (int) Math.abs(event.getY() - startTouch.y);
                        if (isZoomActive() || distance > touchSlop) {
                            ViewGroup parentViewGroup = (ViewGroup) getParent();
                            if (parentViewGroup != null) {
                                parentViewGroup.requestDisallowInterceptTouchEvent(true);
                            }
                            trackingTouches = true;
                        }
                    }
                    else if (!isZoomActive()) {
                        // Once tracking without zoom, x is pinned to the press position, so the
                        // page only receives vertical movement.
                        event.setLocation(startTouch.x, event.getY());
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Each animation frame scrolls so the chosen point stays centred, then zooms by the ratio that
     * brings the current scale to the interpolated target.
     */
    class WebZoomAnimation extends Animation {
        private final float startScale;
        private final float targetScale;
        private final float centerPointX; // zoom centre in unscaled content coordinates
        private final float centerPointY;
        private final float w;
        private final float h;

        WebZoomAnimation(final float toScale, final float x, final float y, final long durationMs) {
            startScale = zoomScale();
            targetScale = toScale;
            // Example: start scale 1, scrollX 0 and x 200 give a centre of 200 in unscaled content
            // coordinates.
            centerPointX = (getScrollX() + x) / startScale;
            centerPointY = (getScrollY() + y) / startScale;
            w = getWidth();
            h = getHeight();

            setDuration(durationMs);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        private boolean isZoomingIn() {
            return (targetScale > startScale);
        }

        @Override protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            final float cSc = zoomScale();
            final float targetZoom = (startScale + (targetScale - startScale) * interpolatedTime);
            // With centre 200, current scale 2 and width 400: sx = 400 - 200 = 200, within the
            // limit 400*2 - 400 = 400, so the view scrolls to x 200.
            float sx = (centerPointX * cSc) - (w / 2);
            if (sx < 0) {
                sx = 0;
            } else if (sx + w > w * cSc) {
                sx = (w * cSc) - w;
            }
            float sy = (centerPointY * cSc) - (h / 2);
            if (sy < 0) {
                sy = 0;
            } else if (sy + h > h * cSc) {
                sy = (h * cSc) - h;
            }
            // At the end of a zoom back to scale 1, the view returns to the origin instead of the
            // clamped offset.
            if (interpolatedTime == 1.0 && targetScale == 1) {
                sx = 0;
                sy = 0;
            }
            scrollTo((int) sx, (int) sy);
            // zoomBy multiplies the current scale, so dividing the target by the current scale
            // lands on the interpolated value.
            zoomBy(targetZoom / cSc);
        }
    }

    /**
     * Black full-screen holder for the custom view; it consumes every touch, so nothing reaches
     * views underneath in the decor view.
     */
    private final class CustomViewContainer extends FrameLayout {
        private CustomViewContainer(Context context) {
            super(context);
            setBackgroundColor(0xff000000);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            return true;
        }
    }

    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private int defaultSystemVisibility = 0;
    /**
     * -1 until a custom view has been shown; the saved orientation is restored on hide.
     */
    private int defaultOrientation = -1;

    private void showCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time: a second request is refused at once through its own
        // callback.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // The context must be an Activity; the casts here and below throw otherwise.
        Window window = ((Activity) getContext()).getWindow();
        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customViewContainer = new CustomViewContainer(getContext());
        customViewContainer.addView(view, layoutParameters);
        customViewCallback = callback;
        customView = view;

        ViewGroup decorView = (ViewGroup) window.getDecorView();
        decorView.addView(customViewContainer, layoutParameters);

        // The previous system UI flags are captured before the immersive flags replace them.
        defaultSystemVisibility = decorView.getSystemUiVisibility();

        final int uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar

        decorView.setSystemUiVisibility(uiVisibility);

        Activity activity = (Activity) getContext();
        defaultOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // The web view is hidden while its content is shown full screen, and hideCustomView makes
        // it visible again.
        setVisibility(View.INVISIBLE);
    }

    private void hideCustomView() {
        // Returns early when nothing is shown, so destroy can always call this.
        if (customView == null)
            return;

        Window window = ((Activity) getContext()).getWindow();
        setVisibility(View.VISIBLE);

        customView.setSystemUiVisibility(0);

        ViewGroup decorView = (ViewGroup) window.getDecorView();
        decorView.removeView(customViewContainer);

        decorView.setSystemUiVisibility(defaultSystemVisibility);

        ((Activity) getContext()).setRequestedOrientation(defaultOrientation);

        // The page is told the custom view is gone only after the window has been restored, and
        // the fields are then cleared.
        customViewCallback.onCustomViewHidden();

        customViewCallback = null;
        customViewContainer = null;
        customView = null;
    }

    private int contentHeight() {
        // Content height in layout units times the scale, floored: 1000 at scale 1.5 gives 1500.
        return (int) Math.floor(getContentHeight() * getScale());
    }

    private int contentWidth() {
        try {
            // Looked up as a public method; if it is missing or the call fails, the view's own
            // width is used instead.
            Method getContentWidth = android.webkit.WebView.class.getMethod("getContentWidth");
            return (Integer) getContentWidth.invoke(this);
        }
        catch (Exception ignored) { }
        return getWidth();
    }

    private void rendered() {
        // Does the real platform move to the front and ends the pending state, so touches reach
        // the page again.
        if (pendingBringToFront) {
            super.bringToFront();
            pendingBringToFront = false;
            if (pendingBringToFrontAction != null)
                removeCallbacks(pendingBringToFrontAction);
            pendingBringToFrontAction = null;
        }
    }

    private void avoidBlankScreen() {
        // Hack to force the background colour to something other than the actual background colour for a
        // brief period to wake the webview up, and then set to the desired target, which will cause it to
        // be redrawn.
        super.setBackgroundColor(1);
        // super is used directly, so the remembered backgroundColor field keeps the target colour
        // that the posted runnable restores.
        post(new Runnable() {
            @Override
            public void run() {
                WebView.super.setBackgroundColor(backgroundColor);
            }
        });
    }

    private void startPictureListener() {
        // Used only below Android M, where postVisualStateCallback is not available; it is
        // installed once and stays installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !pictureListenerActive) {
            setPictureListener(new PictureListener() {
                @Override
                public void onNewPicture(android.webkit.WebView view, Picture picture) {
                    if (delegateRunnable != null) {
                        removeCallbacks(delegateRunnable);
                        snapshotSettled = true;
                        delegateRunnable.run();
                        snapshotSettled = false;
                    }
                }
            });
            pictureListenerActive = true;
        }
    }

    private void stopPictureListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && pictureListenerActive) {
            setPictureListener(null);
            pictureListenerActive = false;
        }
    }

    /**
     * Only records the request and starts timing; the real move to the front runs later in
     * rendered, driven by invalidate timing or by the fallback.
     */
    public void bringToFront() {
        pendingBringToFrontLastInvalidate = pendingBringToFrontFirstInvalidate = System.currentTimeMillis();
        pendingBringToFrontInvalidateGap = 0L;

        if (pendingBringToFrontFallback != null)
            removeCallbacks(pendingBringToFrontFallback);

        if (pendingBringToFrontAction != null)
            removeCallbacks(pendingBringToFrontAction);
        pendingBringToFrontAction = null;

        // Set after both earlier runnables are cancelled, so only this call's timers can finish
        // the move to the front.
        pendingBringToFront = true;

        // Make a best effort to capture the need to bring to front in a timeout
        postDelayed(pendingBringToFrontFallback = new Runnable() {
            public void run() {
                pendingBringToFrontFallback = null;
                if (pendingBringToFront) {
                    Helper.Log("BringToFront: FALLBACK");
                    rendered();
                }
            }
        }, 1000);

        // Forces a redraw with a temporary colour, and the invalidates this causes drive the
        // timing of the move to the front.
        avoidBlankScreen();
    }
}
