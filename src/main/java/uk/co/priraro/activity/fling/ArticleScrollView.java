/*
 * Shows one article or one advert image inside a WebView that sits in a vertical ScrollView, as a
 * page of a horizontal pager (the parent). The factory builds the view, but content is only
 * inflated and loaded when prepareViewContent runs. releaseViewContent tears the content down
 * again, and the pair can repeat because both are guarded by the initialized flag. After each page
 * load the WebViewClient applies day or night styling, resizes advert images and shows timed
 * overlays. It also reapplies the last vertical scroll offset. Touch handling relies on the
 * parent's choice flag, which the parent sets and this view clears on ACTION_UP.
 */
package uk.co.priraro.activity.fling;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import uk.co.priraro.R;
import uk.co.priraro.activity.ImageViewer;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.PreferenceUtil;

public class ArticleScrollView<T> extends ScrollView {
  /**
   * Run through WebView.loadUrl after a page finishes to recolour the loaded document; needs
   * JavaScript enabled in initWebSettings.
   */
  private static final String DAY_STYLE_JS = "javascript:(function() {document.getElementsByTagName('body')[0].style.background = 'white';"
      + "document.getElementsByTagName('body')[0].style.color = 'black';"
      + "document.getElementsByTagName('html')[0].style.background = 'white';" + "})()";
  private static final String NIGHT_STYLE_JS = "javascript:(function() {document.getElementsByTagName('body')[0].style.background = 'black';"
      + "document.getElementsByTagName('body')[0].style.color = 'white';"
      + "document.getElementsByTagName('html')[0].style.background = 'black';" + "})()";
  private static final String CONTENT_NOT_AVAILABLE = "<html><body><center>No content available</center></body></html>";
  /**
   * Portrait advert layout: stretches the image to full width, then pushes it down by half the
   * leftover height to centre it. For a document 800 high with a 400-high image, the top margin is
   * (800 - 400) / 2 = 200px.
   */
  private static final String SET_IMAGE = "javascript:(function() {document.body.style.padding = '0px';"
      + "document.body.style.height = '100%';" + "document.body.style.width = '100%';"
      + "document.body.style.margin = '0px';"
      + "document.getElementsByTagName('img')[0].style.width = '100%';"
      + "var margin = (document.height - document.getElementsByTagName('img')[0].height)/2 + "
      + "'px 0px 0px 0px';" + "document.body.style.margin = margin;" + "})()";
  private static final String SET_IMAGE_LANDSCAPE = "javascript:(function() {document.body.style.margin = '0px';"
      + "document.body.style.padding = '0px';" + "document.body.style.height = '100%';"
      + "document.body.style.width = '100%';"
      + "document.getElementsByTagName('img')[0].style.height = '100%';" + "})()";
  /**
   * ADS_1, the advert image URL and ADS_2 are concatenated into one inline HTML page with the
   * image as its only img element, which SET_IMAGE and SET_IMAGE_LANDSCAPE then target.
   */
  private static final String ADS_1 = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body><center><img id=\"image\" src=\"";
  private static final String ADS_2 = "\"/><center></body></html>";
  private static final String CONTENT = "text/html";
  private static final String ENCODING = "UTF-8";
  private int fontSize;
  private String orientation;
  private int index;
  protected ArticleHolder article;
  private WebSettings webSettings;
  private WebView webView;
  private boolean initialized = false;
  private AbstractHorizontalScrollView<T, ArticleScrollView<T>> parent;
  /**
   * Last non-zero vertical offset passed to scrollBy, replayed after each page load.
   */
  private int scrollY;

  public ArticleScrollView(Context context, int index, T itemData,
      AbstractHorizontalScrollView<T, ArticleScrollView<T>> parent) {
    super(context);
    // Stored one higher than the index given, and compared against parent.getInitialPosition() in
    // handleSwipe; a view built at index 0 stores 1.
    this.index = index + 1;
    this.parent = parent;
    this.article = (ArticleHolder) itemData;
  }

  /**
   * Order matters: the layout must be inflated before initWebView can find the WebView, and the
   * clients must be set before loading so onPageFinished styling runs for this load.
   */
  public void prepareViewContent() {
    if (initialized) {
      return;
    }
    initialized = true;
    orientation = getOrientation();
    fontSize = PreferenceUtil.getFontSize(getContext());
    inflateView();
    setVerticalScrollBarEnabled(false);
    setFillViewport(true);
    setFadingEdgeLength(0);
    initWebView();
    initWebSettings();
    setWebViewClient();
    setWebChromeClient();
    setTouchListenerOnWebView();
    loadContentOnWebView();

    if (handleSwipe()) {
      findViewById(R.id.article_swipe).setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    int action = ev.getAction();
    // Events reach the ScrollView's own scrolling only while the parent reports a choice made;
    // ACTION_DOWN is always forwarded so the ScrollView still records the gesture start. The event
    // is always reported as consumed.
    if (parent.isChoiceMade() && action != MotionEvent.ACTION_CANCEL) {
      this.setVerticalScrollBarEnabled(true);
      fireOnTouchEvent(ev);
    }
    if (action == MotionEvent.ACTION_DOWN) {
      super.onTouchEvent(ev);
    }
    if (action == MotionEvent.ACTION_UP) {
      parent.setChoiceMade(false);
    }
    return true;
  }

  @Override
  public void scrollBy(int x, int y) {
    // Zero vertical offsets are ignored so they neither scroll nor overwrite the remembered
    // scrollY.
    if (y != 0) {
      scrollY = y;
      super.scrollBy(x, y);
    }
  }

  public void releaseViewContent() {
    if (initialized) {
      // Clearing the flag makes pending delayed runnables exit early and lets prepareViewContent
      // rebuild the content later.
      initialized = false;
      removeAllViews();
      webView.stopLoading();
      webView.destroy();
    }
  }

  /**
   * Returns "_landscape" in landscape and an empty string otherwise, used both as an image URL
   * suffix and as the orientation test in resetImage.
   */
  private String getOrientation() {
    String orientation = "";
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      orientation = "_landscape";
    }
    return orientation;
  }

  private void resetImage() {
    WebView webView = (WebView) findViewById(R.id.webview_main);
    if (TextUtils.isEmpty(getOrientation())) {
      webView.loadUrl(SET_IMAGE);
    } else {
      webView.loadUrl(SET_IMAGE_LANDSCAPE);
    }
  }

  /**
   * ArrayIndexOutOfBoundsException thrown by the ScrollView's touch handling is caught and the
   * event dropped.
   */
  private void fireOnTouchEvent(MotionEvent ev) {
    try {
      super.onTouchEvent(ev);
    } catch (ArrayIndexOutOfBoundsException e) {
    }
  }

  private boolean handleSwipe() {
    // True only for an advert at the parent's initial position, with the preference enabled and
    // the hint not yet shown for this article.
    return article.isAdvert && index == parent.getInitialPosition()
        && PreferenceUtil.shouldShowSwipe(getContext()) && !article.swipeShowed;
  }

  private void inflateView() {
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // Both layouts must contain webview_main, which initWebView looks up next.
    if (article.isAdvert) {
      li.inflate(R.layout.article_advertview, this);
    } else {
      li.inflate(R.layout.article_webview, this);
    }
  }

  private void loadContentOnWebView() {
    String content = article.content;
    // Empty or null content shows a placeholder page instead of loading.
    if (TextUtils.isEmpty(content)) {
      webView.loadData(CONTENT_NOT_AVAILABLE, CONTENT, ENCODING);
      return;
    }

    if (article.isAdvert) {
      // Adverts treat content as an image URL; in landscape "ad" becomes the src "ad_landscape".
      // Other articles treat content as a URL to load directly.
      webView.loadData(ADS_1 + content + orientation + ADS_2, CONTENT, ENCODING);
    } else {
      webView.clearView();
      webView.loadUrl(content);
    }
  }

  private void setWebChromeClient() {
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        // console messages prefixed with "MAGIC" are consumed here
        if (cm.message().startsWith("MAGIC")) {
          cm.message().substring(5);
          return true;
        }

        // Returning false leaves every other console message to the default handling.
        return false;
      }
    });
  }

  private void setWebViewClient() {
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageStarted(WebView view, String url, Bitmap bmp) {
        // Clears the WebView cache on every page start, so each load fetches content afresh.
        webView.clearCache(true);
      }

      @Override
      public void onPageFinished(WebView view, final String url) {
        boolean nightMode = PreferenceUtil.isNightMode(getContext());
        // Adverts always get the black styling regardless of night mode; the outer scroll
        // container is blackened only for articles.
        if (nightMode || article.isAdvert) {
          webView.loadUrl(NIGHT_STYLE_JS);
          webView.setBackgroundColor(Color.BLACK);
          if (!article.isAdvert)
            findViewById(R.id.webview_scrollview).setBackgroundColor(Color.BLACK);
        } else {
          webView.loadUrl(DAY_STYLE_JS);
          webView.setBackgroundColor(Color.WHITE);
          view.setBackgroundColor(Color.WHITE);
          ArticleScrollView.this.setBackgroundColor(Color.WHITE);
        }

        // Non-subscribers see the subscription prompt 1.5 seconds after an article loads; each
        // delayed task checks initialized because the view may have been released before it fires.
        if (!article.isSubscriber && !article.isAdvert) {
          ArticleScrollView.this.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!initialized) {
                return;
              }
              findViewById(R.id.article_view_learn_about_subscription).setVisibility(View.VISIBLE);
            }
          }, 1500);
        }
        // The advert image is resized 100 ms after load; the swipe hint is marked shown
        // immediately so it appears once per article holder, then hidden 2.8 seconds later.
        if (article.isAdvert) {
          ArticleScrollView.this.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!initialized) {
                return;
              }
              resetImage();
            }
          }, 100);
          if (handleSwipe()) {
            article.swipeShowed = true;
            ArticleScrollView.this.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (!initialized) {
                  return;
                }
                findViewById(R.id.article_swipe).setVisibility(View.INVISIBLE);
              }
            }, 2800);
          }
        }

        // Reapplies the remembered offset after layout settles; with scrollY at 0 the call does
        // nothing.
        ArticleScrollView.this.postDelayed(new Runnable() {
          @Override
          public void run() {
            scrollBy(0, scrollY);
          }
        }, 250);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any load error replaces the page with the placeholder text.
        webView.loadData(CONTENT_NOT_AVAILABLE, CONTENT, ENCODING);
        super.onReceivedError(webView, errorCode, description, failingUrl);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only URLs starting with "content" and containing "zoom" open the image viewer and are
        // tracked; all others load inside the WebView.
        if (!url.startsWith("content") || !url.contains("zoom"))
          return false;

        Analytics.track().eventImageTapped(getContext(), article.id);

        Intent intent = ImageViewer.createIntent(getContext(), url);
        getContext().startActivity(intent);
        return true;
      }
    });
  }

  private void setTouchListenerOnWebView() {
    // For articles, ACTION_MOVE events are consumed before the WebView handles them, so dragging
    // doesn't scroll the WebView itself.
    if (!article.isAdvert) {
      webView.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return event.getAction() == MotionEvent.ACTION_MOVE;
        }
      });
    }
  }

  private void initWebSettings() {
    webSettings = webView.getSettings();
    // JavaScript must be on for the javascript: styling URLs to run; the default font size comes
    // from the preference read in prepareViewContent.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setAppCacheEnabled(false);
    webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
    webSettings.setAllowFileAccess(true);
    webSettings.setDefaultFontSize(fontSize);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
  }

  private void initWebView() {
    webView = (WebView) findViewById(R.id.webview_main);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
  }
}
