/*
 * Turns navigation, download, page-view and link events into log breadcrumbs, advert load, exit
 * and resume notices through AdvertLoadHelper, and ApptentiveEvents calls. Its callbacks share
 * mutable state: the current document, the last page control, the advert on screen,
 * table-of-contents visibility, a downloading flag and the time of the last open.
 * setPageViewInPageControl is the hub. It starts tracking an advert page, closes a pending advert
 * when the reader leaves it, or reports an article open. An article open counts only after
 * trackDocumentOpen or trackPreviewOpen has set a document and no download is running. External
 * links opened on advert pages are reported as clicks. Links on classifieds pages have their
 * tracking code looked up by script inside the page.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.utils.DateUtils;
import com.altero.pugpigaudio.domain.AudioItem;

import app.config.BuildConfig2;

import java.util.ArrayList;
import java.util.Locale;

public final class KGOmnitureAnalytics extends KGAnalyticsContext {

    //region fields

    private static final String TAG = "KGOmnitureAnalytics";

    /**
     * This placeholder is used for a missing document and for empty breadcrumb fields.
     */
    private static final String NA = "na";
    private static final String EDITION_DOWNLOAD = "ECOEditionDownload";

    private static final long TIME_DELTA = 500; // Minimum time in ms after a document opens or finishes downloading before an article open is reported.
    /**
     * trackDocumentOpen, trackPreviewOpen and a matched trackDownloadEnd set this time. For
     * example, if a document opens at 1000 ms and a page view comes at 1300 ms, the gap is 300,
     * which is not over 500, so no article open is reported.
     */
    private long lastOpenedTime;

    /**
     * This starts true and is forced back to true whenever the storefront screen is shown.
     */
    private boolean tocHidden = true;
    private boolean articleOpenedFromToc;
    private boolean wasArticleOpened;
    private boolean inBackground;
    private String lastScreenOpened;
    /**
     * An external link opened from an advert page sets this flag. The next page view clears it and
     * sends a resume for that advert.
     */
    private boolean didOpenWebView;
    /**
     * This is true from trackDownloadStart until trackDownloadEnd. While it is true, article opens
     * are not reported.
     */
    private boolean isDownloading;

    private PagedDocControl lastPageControl;
    /**
     * A non-null value means an advert page is on screen and its exit has not yet been sent.
     */
    private Advert lastAdvert;
    private Document currentDocument;

    /**
     * The title is normalised through getFormattedString, so a null title becomes "" and spaces
     * become underscores. The id is kept as given.
     */
    private class Advert {
        public String title;
        public String id;

        public Advert(String title, String id) {
            this.title = getFormattedString(title);
            this.id = id;
        }
    }

    //endregion

    //region helpers

    private void logError(String message, Throwable err) {
        Log.e(TAG, message, err);
        PPLog.Log("%s %s", message, err.getLocalizedMessage());
    }

    private void leaveBreadcrumb(String breadcrumb) {
        if (BuildConfig2.ENABLED) {
            // The flag is read, but nothing else is done with it.
        }
        PPLog.Log(breadcrumb);
    }

    /**
     * Spaces are replaced before trimming, so trim only removes other whitespace. For example, "
     * Big Sale" becomes "_Big_Sale".
     */
    private String getFormattedString(String toConvert) {
        if (toConvert != null) {
            return toConvert.replace(" ", "_").trim();
        }
        else {
            return "";
        }
    }

    /**
     * Without a document, this returns "na" rather than failing.
     */
    private String getDocName(Document toc) {

        if (toc == null) {
            return NA;
        }

        return toc.name();
    }

    private String getIssueDate(Document toc){
        if (toc == null) {
            return NA;
        }

        // This gives an eight-digit year-month-day string, or "na" when there is no document.
        return DateUtils.getFormattedDate(toc.issueDate(), "yyyyMMdd");
    }

    /**
     * Empty or null titles and details become "na". For example, ("trackAdLoad", "advert",
     * "Spring_Sale", "adID", "") gives "trackAdLoad~advert:Spring_Sale adID:na".
     */
    private String createBreadcrumbString (String type, String context, String title, String detailType, String detail) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("~");
        sb.append(context);
        sb.append(":");
        sb.append(TextUtils.isEmpty(title) ? NA : title);
        sb.append(" ");
        sb.append(detailType);
        sb.append(":");
        sb.append(TextUtils.isEmpty(detail) ? NA : detail);

        return sb.toString();
    }

    /**
     * This shorter form gives "type~context:detail", with the same "na" fallback for an empty
     * detail.
     */
    private String createBreadcrumbString (String type, String context, String detail) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("~");
        sb.append(context);
        sb.append(":");
        sb.append(TextUtils.isEmpty(detail) ? NA : detail);

        return sb.toString();
    }

    /**
     * Escaping happens in two passes because the value ends up in a CSS attribute string in single
     * quotes, inside a JavaScript string in double quotes. The first pass escapes for CSS:
     * backslash and single quote get a backslash, and control characters become a hex escape plus
     * a space. The second pass escapes that result for JavaScript. For example, a'b becomes a\'b,
     * then a\\\'b.
     */
    private static String escapeForSelector(String value) {
        StringBuilder css = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'') {
                css.append('\\').append(c);
            }
            else if (c < 0x20 || c == 0x7f) {
                css.append(String.format(Locale.US, "\\%x ", (int) c));
            }
            else {
                css.append(c);
            }
        }
        StringBuilder js = new StringBuilder();
        for (int i = 0; i < css.length(); i++) {
            char c = css.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                js.append('\\').append(c);
            }
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                js.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
            else {
                js.append(c);
            }
        }
        return js.toString();
    }

    /**
     * This reads the first entry of the list stored under the ad-id schema key. It falls back to
     * the page title when there are no properties or no entry. It also falls back when the value
     * is not an ArrayList, the list is empty, or the entry is not a String, because each of those
     * throws inside the try and is logged.
     */
    private String getAdId(Dictionary properties, String title) {
        if (properties == null || properties.objectForKey("http://schema.pugpig.com/economist_ad_id") == null) {
            return title;
        }

        try {
            ArrayList<String> ids = (ArrayList<String>)properties.objectForKey("http://schema.pugpig.com/economist_ad_id");
            return ids.get(0);

        } catch (Exception ex) {
            logError("Error getting Advert ID", ex);
        }
        return title;
    }

    //endregion

    //region Advert transactions

    protected void trackAdvertClick(Advert advert, String issueDate) {
        leaveBreadcrumb(createBreadcrumbString("trackAdClick", "advert", advert.title, "adID", advert.id));
    }

    /**
     * The script result is empty when no matching anchor has a tracking code, and then nothing is
     * reported. Otherwise the code becomes the advert id with an empty title.
     */
    private void trackClassifiedLinkClick(String trackingCode) {
        if (!TextUtils.isEmpty(trackingCode)) {
            Advert advert = new Advert("", trackingCode);
            trackAdvertClick(advert, getIssueDate(currentDocument));
        }
    }

    protected void trackAdvertExit(Advert advert, String issueDate) {
        leaveBreadcrumb(createBreadcrumbString("trackAdExit", "advert", advert.title, "adID", advert.id));
        // An exit sends notifyAdvertExit, while a load and a resume both send notifyAdvertLoad.
        AdvertLoadHelper.notifyAdvertExit();
    }

    protected void trackAdvertLoad(Advert advert, String issueDate) {
        leaveBreadcrumb(createBreadcrumbString("trackAdLoad", "advert", advert.title, "adID", advert.id));
        AdvertLoadHelper.notifyAdvertLoad();
    }

    protected void trackAdvertResume(Advert advert, String issueDate) {
        leaveBreadcrumb(createBreadcrumbString("trackAdResume", "advert", advert.title, "adID", advert.id));
        AdvertLoadHelper.notifyAdvertLoad();
    }

    //endregion

    //region Inherited from KGAnalyticsContext

    @Override
    public void trackApplicationDidEnterBackground() {
        super.trackApplicationDidEnterBackground();

        inBackground = true;
        // The screen shown at the moment the app is backgrounded is remembered here.
        lastScreenOpened = currentScreen();
    }

    @Override
    public void trackApplicationWillEnterForeground() {
        super.trackApplicationWillEnterForeground();

        inBackground = true;
        String currentScreen = currentScreen();
        if (currentScreen == null) {
            return;
        }

        // On return, the storefront screen clears the document and reports the library as opened.
        // The page-view screen with the table of contents visible re-reports it as shown, which
        // fires tocOpened.
        if (!"/Edition/PageView".equals(currentScreen())) {
            if (currentScreen.equals("/Storefront")) {
                tocHidden = true;
                currentDocument = null;
                ApptentiveEvents.libraryOpened(AuthManager.get().isSubscriber());
            }
            return;
        }
        else {
            if (!tocHidden) {
                this.trackTableOfContentsHidden(false);
            }
        }
    }

    @Override
    public void setCurrentScreen(String screen) {
        super.setCurrentScreen(screen);

        if (TextUtils.isEmpty(screen)) {
            return;
        }

        // Going back to the storefront drops the current document, so article opens stop until a
        // document is opened again.
        if (screen.equals("/Storefront")) {
            tocHidden = true;
            currentDocument = null;
            ApptentiveEvents.libraryOpened(AuthManager.get().isSubscriber());
        }

        if (!screen.equals(lastScreenOpened)) {
            lastScreenOpened = screen;
        }
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
        super.setPageViewInPageControl(pageControl, document);

        // The control is kept even when the checks below return early. External-link,
        // table-of-contents and view-disappear callbacks read the page from it later.
        lastPageControl = pageControl;

        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl.dataSource();
        if (dataSource == null || document == null) {
            return;
        }

        int pageNumber = pageControl.pageNumber();
        String issueDate = getIssueDate(document);
        String section = getFormattedString(dataSource.sectionForPageNumber(pageNumber));
        String title = getFormattedString(dataSource.titleForPageNumber(pageNumber));

        // Returning from a web view opened on an advert link resumes the remembered advert before
        // the new page is classified.
        if (didOpenWebView && lastAdvert != null) {
            didOpenWebView = false;

            String id = getAdId(dataSource.propertiesForPageNumber(pageNumber), title);
            trackAdvertResume(lastAdvert, issueDate);

        }

        // The section is matched case-insensitively. The early return skips the exit and article
        // logic. Moving from one advert page straight to another replaces lastAdvert without
        // sending an exit for the first.
        if ("advert".equalsIgnoreCase(section)) {
            String id = getAdId(dataSource.propertiesForPageNumber(pageNumber), title);
            lastAdvert = new Advert(title, id);
            trackAdvertLoad(lastAdvert, issueDate);
            return;
        }

        // The first non-advert page after an advert closes that advert exactly once, then clears
        // it.
        if (lastAdvert != null) {
            trackAdvertExit(lastAdvert, issueDate);
            lastAdvert = null;
        }

        // An article open needs all four conditions: the table of contents is hidden, a document
        // is open, no download is running, and more than 500 ms have passed since the last open or
        // download end.
        if (tocHidden && currentDocument != null && !isDownloading && System.currentTimeMillis() - lastOpenedTime > TIME_DELTA) {
            ApptentiveEvents.articleOpened(AuthManager.get().isSubscriber());
        }

        articleOpenedFromToc = false;
    }

    /**
     * All three audio-queue callbacks report the same audio-player interaction, tagged with
     * subscriber status.
     */
    @Override
    public void trackAudioAddEditionToQueue(String title) {
        ApptentiveEvents.interactedWithAudioPlayer(AuthManager.get().isSubscriber());
    }

    @Override
    public void trackAudioAddSectionToQueue(String title) {
        ApptentiveEvents.interactedWithAudioPlayer(AuthManager.get().isSubscriber());
    }

    @Override
    public void trackAudioAddToQueue(AudioItem audioItem) {
        ApptentiveEvents.interactedWithAudioPlayer(AuthManager.get().isSubscriber());
    }

    @Override
    public void trackDocumentOpen(Document document) {
        super.trackDocumentOpen(document);

        currentDocument = document;
        lastOpenedTime = System.currentTimeMillis();
    }

    @Override
    public void trackDownloadEnd(Document document) {
        super.trackDownloadEnd(document);

        // A download end without a matching start is ignored, so it does not move lastOpenedTime.
        if (!isDownloading) {
            return;
        }

        isDownloading = false;
        lastOpenedTime = System.currentTimeMillis();

    }

    @Override
    public void trackDownloadStart(Document document) {
        super.trackDownloadStart(document);

        isDownloading = true;
    }

    @Override
    public void trackExternalLinkOpened(final String link) {
        super.trackExternalLinkOpened(link);

        // A page view must already have happened, because the page and section are read from the
        // last page control.
        if (lastPageControl == null) {
            return;
        }

        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) lastPageControl.dataSource();
        if (dataSource == null) {
            return;
        }

        String section = getFormattedString(dataSource.sectionForPageNumber(lastPageControl.pageNumber()));
        if (TextUtils.isEmpty(section)) {
            return;
        }

        if (lastAdvert != null && "advert".equalsIgnoreCase(section)) {
            String issueDate = getIssueDate(currentDocument);
            // Setting this flag makes the next page view send a resume for the same advert.
            didOpenWebView = true;
            trackAdvertClick(lastAdvert, issueDate);
        }
        else if (currentDocument != null && "classifieds".equalsIgnoreCase(section)) {
            // The lookup finds an anchor whose href equals the link exactly and that has
            // data-tracking-code. For a link ending in "/jobs/", the extra clause also tries
            // "/jobs".
            String querySelectorAll = "";
            if (link.endsWith("/")) {
                String lessSlash = link.substring(0, link.length() - 1);
                String escapedLink = escapeForSelector(lessSlash);
                querySelectorAll = String.format(Locale.US, " || document.querySelector(\"a[href='%s'][data-tracking-code]\")", escapedLink);
            }

            String escapedLink = escapeForSelector(link);
            // This immediately invoked function returns the tracking code or "". The result comes
            // back asynchronously through the callback to trackClassifiedLinkClick.
            String javaScript = String.format(Locale.US, "(function() { var s = document.querySelector(\"a[href='%s'][data-tracking-code]\")%s; return s ? s.getAttribute(\"data-tracking-code\") : \"\"; }) ()", escapedLink, querySelectorAll);
            lastPageControl.evaluateScript(javaScript, result -> trackClassifiedLinkClick(result));
        }
    }

    @Override
    public void trackPreviewOpen(Document document) {
        super.trackPreviewOpen(document);

        currentDocument = document;
        lastOpenedTime = System.currentTimeMillis();
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        super.trackTableOfContentsHidden(hidden);

        if (hidden) {
            // wasArticleOpened latches true the first time the table of contents is hidden, and is
            // never cleared.
            wasArticleOpened = true;
        }

        tocHidden = hidden;

        // tocOpened fires only when the table of contents is shown and a page control with a data
        // source is known.
        if (lastPageControl != null && lastPageControl.dataSource() != null) {
            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)lastPageControl.dataSource();
            String title = getFormattedString(dataSource.titleForPageNumber(lastPageControl.pageNumber()));
            String section = getFormattedString(dataSource.sectionForPageNumber(lastPageControl.pageNumber()));
            String issueDate = getIssueDate(currentDocument);

            if (!hidden) {
                ApptentiveEvents.tocOpened(AuthManager.get().isSubscriber());
            }
        }
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();

        articleOpenedFromToc = true;
    }

    @Override
    public void trackViewWillAppear (ViewController viewController) {
        super.trackViewWillAppear(viewController);

        // Coming back from the background while an advert page was showing resumes that advert.
        if (inBackground && lastAdvert != null) {
            String issueDate = getIssueDate(currentDocument);
            trackAdvertResume(lastAdvert, issueDate);
        }
        inBackground = false;
    }

    @Override
    public void trackViewWillDisappear(ViewController viewController) {
        super.trackViewWillDisappear(viewController);

        // This acts only when a document view controller goes away while the page-view screen is
        // current.
        if (!(viewController instanceof DocumentViewController) || !("/Edition/PageView".equals(currentScreen()))) {
            return;
        }

        // lastAdvert is set only after lastPageControl is assigned, and lastPageControl is never
        // cleared, so it is non-null here.
        if (tocHidden && lastAdvert != null) {
            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)lastPageControl.dataSource();
            if (dataSource == null) {
                return;
            }

            int pageNumber = lastPageControl.pageNumber();
            String issueDate = getIssueDate(currentDocument);
            String title = getFormattedString(dataSource.titleForPageNumber(pageNumber));
            String id = getAdId(dataSource.propertiesForPageNumber(pageNumber), title);
            trackAdvertExit(lastAdvert, issueDate);
        }
    }

    //endregion

    @Override
    public Object init(Dictionary config) {
        return super.init(config);
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

}
