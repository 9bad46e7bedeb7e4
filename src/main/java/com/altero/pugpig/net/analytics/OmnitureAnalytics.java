/*
 * Declares the calls the app makes to report user activity to analytics. These cover opening and
 * closing the library, table of contents, article and settings screens, ad resume and exit,
 * content downloads, single-issue purchases and article shares, plus a region setter. Most events
 * take plain strings such as view status or titles, and what each one records is left to the
 * implementation.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.ui.PagedDocControl;

public interface OmnitureAnalytics {
    void setRegion(String region);

    void eventLoginComplete();

    void eventLibraryScreen();

    void eventCloseLibraryScreen();

    void eventTocScreen(String viewStatus);

    /**
     * This is the only event that takes a UI control rather than plain strings, along with the
     * entry point, forward behaviour and whether it was opened from below.
     */
    void eventArticleScreen(PagedDocControl pagedDocControl, String viewStatus, String entryPoint, String forwardBehaviour, boolean openedFromBelowView);

    void eventCloseArticleScreen(String articleTitle, String issueTitle, String pageIndex);

    void eventCloseTocScreen(String viewStatus);

    /**
     * Ad resume and ad exit take the same four arguments: view status, entry point, whether a
     * button caused the navigation, and the web view ad URL.
     */
    void eventAdResume(String adviewStatus, String adEntryPoint, boolean navigatedByButton, String webviewAdurl);

    void eventAdExit(String adviewStatus, String adEntryPoint, boolean navigatedByButton, String webviewAdurl);

    void eventDownloadContent(String viewStatus);

    void eventDownloadContentComplete(String viewStatus);

    void eventSingleIssuePurchase(String issueTitle);

    void eventSingleIssuePurchaseComplete(String issueTitle);

    void eventSettingsScreen(String viewStatus);

    void eventCloseSettingsScreen(String viewStatus);

    void eventSettingsHomeScreen(String viewStatus);

    void eventCloseSettingsHomeScreen(String viewStatus);

    void eventArticleShare(String articleTitle, String issueTitle, String pageIndex);
}
