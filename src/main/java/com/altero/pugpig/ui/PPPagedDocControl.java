/*
 * Declares what a content screen can ask of its paged document view. This covers layout and
 * orientation, the data source, delegate and image store that feed it, and its position by page,
 * by pane or by unique page token. It also covers font size, full-page and zoom modes, and the
 * paywall. The interface extends Observable, so implementations can be observed, but which changes
 * they report is left to each one. Methods are grouped by concern, as the section comments show.
 */
package com.altero.pugpig.ui;

import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

/**
 * The paged document view a content screen shows: the page view (a PagedDocControlEx inside)
 * with its cover or synopsis navigation. Implementations are views.
 */
public interface PPPagedDocControl extends Observable {
    // Layout and orientation
    int activeOrientation();

    void updateActiveOrientation();

    void layoutSubviews();

    ImageView coverView();

    /**
     * Takes a top and a bottom, both as floats.
     */
    void setThumbnailPositionWithTop(float top, float bottom);

    void setPageSeparation(EdgeInsets pageSeparation);

    void setBackgroundColor(int color);

    void setUserInteractionEnabled(boolean enabled);

    void setScrollEnabled(boolean enabled);

    // Body classes and custom data for the pages
    void addBodyClass(String clss);

    void removeBodyClass(String clss);

    Dictionary customDataDictionary();

    void setCustomDataDictionary(Dictionary dictionary);

    // Data, delegate and life cycle
    DocumentDataSource dataSource();

    void setDataSource(DocumentDataSource dataSource);

    void setDelegate(PagedDocControlDelegate delegate);

    void destroy();

    void releaseMemory();

    // Font
    float fontSize();

    void setFontSize(float fontSize);

    void initFontSizeFromUserDefaults();

    // Pages and panes
    float fractionalPageNumber();

    float fractionalPaneNumber();

    int pageNumber();

    int paneNumber();

    int numberOfPages();

    int numberOfPanes();

    void setPageNumber(int pageNumber);

    /**
     * The one-argument form leaves out the animated flag.
     */
    void setPageNumber(int pageNumber, boolean animated);

    float thumbPageNumber();

    /**
     * The saved position is an opaque Object. Hand it back unchanged to restorePosition rather
     * than reading its contents.
     */
    Object savePosition();

    void restorePosition(Object position);

    // Unique page tokens
    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated);

    /**
     * Like the two-argument form, but also takes an alternate relation name; both return a
     * boolean.
     */
    boolean goToPageForUniqueToken(PPUniquePageToken token, String alternateRelation, boolean animated);

    PPUniquePageToken uniqueTokenForCurrentPage();

    // Images and snapshots
    DocumentImageStore imageStore();

    void setImageStore(DocumentImageStore imageStore);

    void setImageViewingEnabled(boolean enabled);

    /**
     * startSnapshotting and stopSnapshotting form a pair on the same control.
     */
    void startSnapshotting();

    void stopSnapshotting();

    // Modes
    boolean isFullPageMode();

    void setFullPageMode(boolean fullPageMode);

    void setFullPageMode(boolean fullPageMode, boolean animated);

    boolean isZoomable();

    void setZoomable(boolean zoomable);

    // Other
    PagedDocControlEx innerPagedDocControlEx();

    void setMonitorPageUpdates(boolean monitor);

    void setPaywall(PaywallView paywall);

    void setProgressiveUpdates(Document document);
}
