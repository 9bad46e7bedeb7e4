/*
 * Extends the paged document control with a saved font size, clickable figure images and refreshes
 * driven by page updates. Font size is applied in two ways: at once, by running a script in the
 * visible page view, and for later loads, by a handler registered with addActionForControlEvents
 * that inserts the same script after the opening body tag. Image viewing likewise registers a
 * handler that runs a figure-wiring script on the current page. Refreshes clear cached page
 * images, then pause and rerun the snapshotter, while a notification observer turns document page
 * updates into single-page refreshes; destroy removes each registration that was made.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagedDocControlEx extends PagedDocControl
{
    /**
     * Matches an opening body tag with any attributes, in any letter case, e.g. <BODY class="x">;
     * only the first match is used, and the font-size script goes right after its end.
     */
    private final static Pattern bodyInsertRegEx = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Scale factor where 1.0 means 100%; 0 is treated as unset, so no script is injected or
     * evaluated for it.
     */
    protected float fontSize;
    protected String fontSizeScriptString;
    protected boolean internalMonitorPageUpdates;
    protected boolean imageViewing;
    /**
     * Each flag is set once its load-event handler is added, so the handler is registered only
     * once and destroy knows whether to remove it.
     */
    protected boolean registeredImageViewingEvents;
    protected boolean registeredFontSizeEvents;

    public PagedDocControlEx(Context context)
    {
        super(context);
    }

    public PagedDocControlEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PagedDocControlEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // Enabling image Viewing For Web View
    // This is designed to be called by control event stack.
    // Any webView argument is the view currently being loaded.
    // Only when it is the current page view will its images be made touchable.

    @SuppressWarnings("unused") // Don't change function name. Used by "addActionForControlEvents"
    private void enableImageViewingForWebView(WebView view)
    {
        if (view != currentPageView)
        {
            return;
        }
        if (isImageViewingEnabled())
        {
            String evaluateString = "var figs = document.querySelectorAll('figure');" +
                "for (var i = 0; i < figs.length; i++) {" +
                "  var fig = figs[i];" +
                "  var figImages = fig.getElementsByTagName('img');" +
                "  if (figImages.length) {" +
                "    var figId = fig.id; " +
                "    if (figId == '') {" +
                "      figId = 'pugpigFigure'+i;" +
                "      fig.setAttribute('id',figId);" +
                "    }" +
                "    if (fig.getAttribute('data-image-nozoom') == null) {" +
                "      function openImage(id) {" +
                "        var iframe = document.createElement('IFRAME');" +
                "        iframe.setAttribute('style', 'width:0px;height:0px;');" +
                "        iframe.setAttribute('src', 'pugpig://onImageClick/'+id);" +
                "        document.documentElement.appendChild(iframe);" +
                "        iframe.parentNode.removeChild(iframe);" +
                "        iframe = null;" +
                "      }" +
                "      fig.addEventListener('gesturechange', function(e) {" +
                "        e.preventDefault();" +
                "        if (e.scale > 1.2) openImage(this.id);" +
                "      }, true);" +
                "      fig.addEventListener('click', function(e){" +
                "        e.preventDefault();" +
                "        openImage(this.id)" +
                "      }, true);" +
                "    }" +
                "  }" +
                "}";

            view.evaluateJavaScriptFromString(evaluateString, null);
        }
    }

    @SuppressWarnings("unused")// Don't change function name. Used by "addObserver"
    private void pageUpdateNotification(Notification notif)
    {
        if (dataSource != null)
        {
            // The notification carries the changed page's URL under "url"; pageNumberForURL
            // returns -1 when the URL is not a page of this document, and such updates are
            // ignored.
            URL url = (URL) notif.userInfo().objectForKey("url");
            int pageNumber = dataSource().pageNumberForURL(url);

            if (pageNumber != -1)
            {
                // Options 0 becomes 3, so the page's cached images are cleared and, if it is the
                // current page, its content is reloaded too.
                refreshPageNumber(pageNumber, 0);
            }
        }
    }

    public float fontSize()
    {
        return fontSize;
    }

    public String fontSizeScriptString()
    {
        // With Locale.US formatting, %f becomes e.g. 1.200000 for size 1.2 and %% becomes a
        // literal %, giving a fontSize of 120% on the document root; a custom string is formatted
        // with one float argument, so it should use a single %f.
        return (fontSizeScriptString == null) ? "document.documentElement.style.fontSize = (%f*100) + '%%';" : fontSizeScriptString;
    }

    public void initFontSizeFromUserDefaults()
    {
        UserDefaults defaults = new UserDefaults();
        float defaultsSize = defaults.floatForKey("fontSize");
        // A stored value that is unset or zero falls back to 1.0, the unscaled size.
        setFontSize((defaultsSize == 0.0) ? 1.0f : defaultsSize);
    }

    public boolean isImageViewingEnabled()
    {
        return imageViewing;
    }

    public boolean monitorPageUpdates()
    {
        return internalMonitorPageUpdates;
    }

    // Option bits: 1 refreshes the content, 2 refreshes the page images.
    private void refreshMainWebViewWithOptions(int options)
    {
        if ((options & 1) != 0)
        {
            refreshCurrentPage();
        }
    }

    public void refreshAllPagesWithOptions(int options)
    {
        boolean shouldRunSnapshotter;

        // 0 means no preference and is widened to 3, setting both bits.
        if (options == 0)
        {
            options = 3;
        }

        if (imageStore() != null && (options & 2) != 0)
        {
            imageStore().removeAllImages();
        }

        // The snapshotter is paused before the refresh and rerun afterwards only when a data
        // source is present.
        shouldRunSnapshotter = ((options & 2) != 0);

        if (shouldRunSnapshotter)
        {
            pauseSnapshotter();
        }

        if (dataSource() != null)
        {
            refreshMainWebViewWithOptions(options);

            if (shouldRunSnapshotter)
            {
                this.runSnapshotter();
            }
        }
    }

    public void refreshPageNumber(int thePageNumber, int options)
    {
        boolean shouldRunSnapshotter;

        if (options == 0)
        {
            options = 3;
        }

        if ((options & 2) != 0)
        {
            imageStore().removeImagesForPageNumber(thePageNumber);
        }

        shouldRunSnapshotter = ((options & 2) != 0);

        if (shouldRunSnapshotter)
        {
            pauseSnapshotter();
        }

        if (dataSource() != null)
        {
            // The main web view shows only the current page, so for any other page number only its
            // images are cleared.
            if (thePageNumber == pageNumber())
            {
                refreshMainWebViewWithOptions(options);
            }
            if (shouldRunSnapshotter)
            {
                this.runSnapshotter();
            }
        }
    }

    public void saveFontSizeToUserDefaults()
    {
        UserDefaults defaults = new UserDefaults();
        defaults.setFloat(fontSize(), "fontSize");
        defaults.synchronize();
    }

    public void setFontSize(float fontSize)
    {
        // Only a changed size touches the views: the visible page gets the script at once, and
        // option 2 clears every cached page image so snapshots are retaken at the new size without
        // reloading the main view.
        if (fontSize != fontSize())
        {
            this.fontSize = fontSize;

            WebView webView = (WebView) currentPageView();
            if (webView != null && !isWebViewHidden(webView))
            {
                setFontSize(fontSize, webView);
            }

            refreshAllPagesWithOptions(2);
        }

        // Registration happens even when the size is unchanged, so any nonzero size also reaches
        // pages loaded later.
        if (fontSize != 0.0)
        {
            registerFontSizeLoadEvent();
        }
    }

    public void setFontSizeScriptString(String value)
    {
        fontSizeScriptString = value;
    }

    public void setImageViewingEnabled(boolean enabled)
    {
        if (enabled != imageViewing)
        {
            imageViewing = enabled;
            if (enabled)
            {
                // Disabling only clears the flag; the handler stays registered and checks
                // isImageViewingEnabled on each call.
                if (!registeredImageViewingEvents)
                {
                    addActionForControlEvents(this, "enableImageViewingForWebView", 16777216);
                    registeredImageViewingEvents = true;
                }

                View view = currentPageView();
                // The current page is already loaded, so it is wired up now rather than waiting
                // for the next load event.
                if (view != null && WebView.class.isAssignableFrom(view.getClass()))
                {
                    enableImageViewingForWebView((WebView) view);
                }
            }
        }
    }

    public void setMonitorPageUpdates(boolean value)
    {
        if (monitorPageUpdates() != value)
        {
            if (value)
            {
                internalMonitorPageUpdates = true;
                NotificationCenter.addObserver(this, "pageUpdateNotification", Document.PageUpdateNotification, null);
            }
            else
            {
                internalMonitorPageUpdates = false;
                NotificationCenter.removeObserver(this, Document.PageUpdateNotification, null);
            }
        }
    }

    private void registerFontSizeLoadEvent()
    {
        // Don't create this until we need it. This will be called every time we load a page, so it would
        // insert unnecessary javascript.
        if (!registeredFontSizeEvents)
        {
            addActionForControlEvents(this, "setFontSizeOnLoad", 12582912);
            registeredFontSizeEvents = true;
        }
    }

    @SuppressWarnings("unused") // Don't change function name. Used by "addActionForControlEvents"
    private void setFontSizeOnLoad(StringBuilder html)
    {
        float fontSize = fontSize();
        if (fontSize != 0.0f)
        {
            // html is the page source, edited in place before loading; if it has no body tag,
            // nothing is inserted.
            Matcher matcher = bodyInsertRegEx.matcher(html);
            if (matcher.find())
            {
                String fontSizeScript = String.format(Locale.US, fontSizeScriptString(), fontSize);
                // Putting the script right after the body tag runs it as the body starts parsing,
                // e.g. <body><script>document.documentElement.style.fontSize = (1.200000*100) +
                // '%';</script>.
                html.insert(matcher.end(), String.format("<script>%s</script>", fontSizeScript));
            }
        }
    }

    private void setFontSize(float fontSize, WebView webView)
    {
        if (fontSize != 0.0f)
        {
           webView.evaluateJavaScriptFromString(String.format(Locale.US, fontSizeScriptString(), fontSize), null);
        }
    }

    public void cycleFontSizeFrom(float min, float max, float increment)
    {
        cycleFontSizeFrom(min, max, increment, false);
    }

    public void cycleFontSizeFrom(float min, float max, float increment, boolean stayInRange)
    {
        float current = fontSize();

        // An unset size starts from min, so the first cycle gives min plus increment.
        if (current == 0.0f)
        {
            current = min;
        }

        current += increment;

        // Without stayInRange the value wraps: with min 0.8, max 1.4, increment 0.2 and size 1.4,
        // the sum 1.6 exceeds max and becomes 0.8, while with stayInRange it stays at 1.4. A
        // negative increment that drops below min wraps to max in the same way.
        if (current < min)
        {
            current = stayInRange ? min : max;
        }

        if (current > max)
        {
            current = stayInRange ? max : min;
        }

        setFontSize(current);
    }

    @Override
    public void destroy()
    {
        // Each handler is removed only if it was added, and page-update observing is stopped last.
        super.destroy();
        if (registeredImageViewingEvents)
        {
            removeActionForControlEvents(this, "enableImageViewingForWebView", 16777216);
        }

        if (registeredFontSizeEvents)
        {
            removeActionForControlEvents(this, "setFontSizeOnLoad", 12582912);
        }

        setMonitorPageUpdates(false);
    }
}
