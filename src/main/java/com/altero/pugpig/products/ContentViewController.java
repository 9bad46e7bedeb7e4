/*
 * Drives the reading screen for one document. It hosts a paged document control with a toolbar, a
 * table-of-contents drawer, a search popover, a paywall, an overlay thumbnail button, and either a
 * synopsis view with document actions or a thumbnail strip. init calls setup, which sets the flags
 * that viewDidLoad reads when it builds the views, and viewDidLoad ends by registering observers.
 * Page changes, full-page mode switches and notifications then arrive through
 * observeValueForKeyPath and methods invoked by their name strings, and they keep the toolbar,
 * drawer selection and overlay button in step with the current page. Toolbar icon clicks are
 * routed by icon name through handleIconClick, and viewDidUnload unregisters everything and
 * releases the views.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlDelegate;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.ResizeTextFragment;
import com.altero.pugpig.ui.RippleImageView;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.tableofcontents.PPTableOfContentsContainer;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.JSONUtils;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.util.JSONUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as its own delegate for popovers, page-control events, the table of contents, promo slots,
 * the toolbar and back presses, so callbacks from all of these land on this one instance and share
 * its fields.
 */
@SuppressLint("Registered")
public class ContentViewController extends AppCompatViewController implements PPPopoverLauncher, PagedDocControlDelegate, PPContentViewTableOfContentsInterface, PromoSlotsManagerDelegate, PPToolbarDelegate, AppCompatViewController.OnBackPressedHandler {

    /**
     * Static, so it is shared by every instance: -1 means the theme has not been asked yet, and
     * viewDidLoad replaces it once with the theme's "toolbarlogo" resource. A value of 0 means the
     * theme has no such image, and updateToolbarForPageNumber then falls back to R.drawable.logo
     * for a plain "image" header.
     */
    private static int defaultToolbarLogoResource = -1;
    private FrameLayout _containerView;
    protected int activeOrientation;
    protected String activePageFormat;
    boolean canZoomPages;
    boolean hasPicker;
    protected RippleImageView overlayButton;
    protected boolean dualMode;
    protected boolean spreadMode;
    SearchControl _searchControl;
    PaywallView _paywall;
    protected Document _currentDocument;
    View _addToLayout;
    private RelativeLayout _searchPopoverView;
    private PPSearchToolbar _searchToolbar;
    private URL _currentPageURL;
    protected PPPagedDocControl _pageControl;
    protected PPDocumentActionsView _documentActionsView;
    private int _defaultToolbarColor;
    private DrawerLayout _drawerContainer;
    private PPToolbar _tableOfContentsToolbar;
    private PPTableOfContentsContainer _tableOfContentsContainer;
    private ImageView _backgroundImage;
    private boolean _nightModeEnabled;
    private WebView _currentWebView;
    private PPPopoverManager popoverManager;
    private PPToolbar _toolbar;
    boolean shouldAutomaticallyOpenTOC;
    private AppDelegate _appDelegate;
    /**
     * Audio enclosures found for each page, keyed by the page number in the page control's data
     * source. An empty list is stored for pages without audio so they are not scanned again.
     * openDataSource and clearDataSource empty the map so that stale page indices never reach a
     * new document.
     */
    protected HashMap<Integer, ArrayList<AudioItem>> _cachedDocumentAudioItems = new HashMap<>();
    protected String themePrefix;
    int trackedPageShuffleGap;
    URL trackedShuffleUrl;
    private PagedDocThumbnailControl _thumbnailControl = null;
    private boolean wasFullMode = true;
    /**
     * A single runnable shared by the archive confirmation prompt and the document actions view,
     * so both archive the document through the same path.
     */
    private final Runnable _archiveAction = new Runnable() {
        @Override
        public void run() {
            archiveCurrentDocument();
        }
    };
    /**
     * Set only when a page's header style asked for no toolbar while the toolbar was showing. The
     * next page without that request brings the toolbar back, so the hiding lasts for a single
     * page.
     */
    private boolean hiddenToolbarForPage = false;
    /**
     * Last visibility requested through hideToolbar. hideToolbar compares against it so that a
     * repeated request does not restart the animation, and the animation listeners read it to
     * decide the final visibility.
     */
    private boolean toolbarIsHidden = false;
    /**
     * Raised by setTableOfContentsForDocument when auto-open was wanted but the document could not
     * yet be viewed. Nothing in this class clears it.
     */
    protected boolean shouldReattemptAutoOpenToConDatasourceUpdate;
    /**
     * Kept in step only by hideTableOfContents. A drawer opened or closed by a swipe does not
     * change it, so tableOfContentsIsOpen gives the real drawer state.
     */
    public boolean tableOfContentsVisible;
    /**
     * Created lazily by buildNoticeOverlay and reused for every later notice; only its label text
     * changes.
     */
    private View noticeOverlay = null;

    /**
     * Uses the documentview layout. Any layout passed through the other constructor must provide
     * every view id that viewDidLoad looks up, and the table-of-contents container's parent must
     * be a DrawerLayout.
     */
    public ContentViewController() {
        super(R.layout.documentview);
    }

    public ContentViewController(int layoutResID) {
        super(layoutResID);
    }

    private void onOverlayButtonClicked(View v) {
        overlayButtonPressed();
    }

    /**
     * Reached by name as well as through _archiveAction. It stops marking the document as being
     * read, closes search, archives it, and then recomputes icon validity, because the update,
     * archive and table-of-contents icons depend on the download state.
     */
    @SuppressWarnings("unused")
    private void archiveCurrentDocument() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        closeSearch();
        Document doc = _currentDocument;
        PPDocumentUtils.archive(doc);
        refreshToolbarIcons();
    }

    /**
     * Reached by name through showNoticeOverlay. The first call builds a translucent black
     * RelativeLayout with a centred themed label. Later calls only set the text of child 0, which
     * is cast to Label, so the theme's label must be a Label.
     */
    @SuppressWarnings("unused")
    private View buildNoticeOverlay(String message) {
        Rect frame = new Rect(0, 0, view().getWidth(), view().getHeight());

        if (noticeOverlay == null) {
            noticeOverlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(noticeOverlay, frame);
            noticeOverlay.setBackgroundColor(Color.argb(0x99, 0, 0, 0));

            TextView textLabel = PPTheme.currentTheme().labelWithName("Document.ScrapbookOverlay", 22, 0xff000000);
            textLabel.setGravity(Gravity.CENTER);
            PPViewUtils.setViewFrame(textLabel, frame);
            textLabel.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            textLabel.setLayoutParams(params);
            ((RelativeLayout) noticeOverlay).addView(textLabel, params);
        }

        ((Label) ((ViewGroup) noticeOverlay).getChildAt(0)).setText(message);
        // Needed because the overlay can be reused with longer or shorter text than before.
        noticeOverlay.requestLayout();

        return noticeOverlay;
    }

    /**
     * Passing false to hideTableOfContents asks for the drawer to be open, so despite its name
     * this opens the table of contents; autoOpenTableOfContents posts it.
     */
    private void closeTableOfContents() {
        hideTableOfContents(false);
    }

    /**
     * A scrapbooking controller can scrapbook every page. Any other controller needs a downloaded
     * document, a page control, a free page and a data source that allows scrapbooking that page
     * number.
     */
    private boolean canScrapbookPage(int pageNumber) {
        return this instanceof ScrapbookingViewController || (currentDocumentIsDownloaded() && _pageControl != null && pageNumberIsFree(pageNumber) && PPDataSourceUtils.canScrapbookPageNumber(_pageControl.dataSource(), pageNumber));
    }

    /**
     * Observers are removed while the page control still exists, because removeObservers unhooks
     * them from it. Only then are the web view, the actions view, the page control and the
     * popovers destroyed. setPageControl(null) also releases the old control's memory before the
     * reference is dropped.
     */
    private void cleanUpAllReferences() {
        PromoSlotsManager.sharedInstance().popDelegate(this);
        removeObservers();

        if (currentWebview() != null) {
            currentWebview().destroy();
        }

        if (_documentActionsView != null) {
            _documentActionsView.destroy();
        }

        if (pageControl() != null) {
            pageControl().destroy();
        }

        if (popoverManager != null) {
            popoverManager.destroyAll();
        }

        setPageControl(null);
        setToolbar(null);
    }

    /**
     * The keyboard is hidden using the search control's window token, so the search views built in
     * viewDidLoad must exist before this runs. The popover is also closed by name from a tap
     * outside its panel.
     */
    private void closeSearch() {
        InputMethodManager manager = (InputMethodManager) Application.context().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);

        _searchPopoverView.setVisibility(View.GONE);
        _searchToolbar.setVisibility(View.GONE);
    }

    /**
     * Normalises to the landscape dimensions and scales them by min(0.2, density / 7). For
     * 1920x1080 pixels at density 2 the ratio is 0.2, giving 384x216. At density 1 the ratio is
     * 0.1428…, giving 274x154. viewDidLoad swaps the pair for portrait.
     */
    private Size computeThumbSize() {
        float density = getResources().getDisplayMetrics().density;
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;

        if (height > width) {
            float temp = height;
            height = width;
            width = temp;
        }

        float ratio = Math.min(0.2f, density / 7);
        return new Size((int) (width * ratio), (int) (height * ratio));
    }

    /**
     * Wraps a view in a full-height panel aligned to the right and placed below the toolbar. A tap
     * on the surrounding area invokes the named selector on this controller, for example
     * "closeSearch". The panel copies the view's background colour, so the view's background must
     * be a ColorDrawable.
     */
    @SuppressLint("ClickableViewAccessibility")
    private RelativeLayout createPopover(View view, final String selectorName) {
        PPTheme theme = PPTheme.currentTheme();
        RelativeLayout popover = new RelativeLayout(getContext());
        popover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dispatch.performSelectorAfterDelay(ContentViewController.this, selectorName, null, 0.0);
            }
        });

        // The popover_width dimension controls the panel width. A 30-pixel left margin and the
        // elevation shadow are applied only when that width is positive.
        int width = Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width);

        FrameLayout otherContainer = new FrameLayout(getContext());
        otherContainer.setBackgroundColor(((ColorDrawable) view.getBackground()).getColor());
        otherContainer.setId(R.id.documentPaddedContainer);
        FrameLayout.LayoutParams paddedContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        paddedContainerParams.setMargins(0, 0, 0, 0);
        view.setLayoutParams(paddedContainerParams);

        otherContainer.addView(view);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(width > 0 ? 30 : 0, toolbar().getHeight(), 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        otherContainer.setLayoutParams(params);

        if (width > 0) {
            otherContainer.setClipToPadding(false);
            otherContainer.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            otherContainer.setElevation(theme.scaleToDisplayDensity(50));
        }

        popover.addView(otherContainer);
        return popover;
    }

    private WebView currentWebview() {
        return _currentWebView;
    }

    private void onActionSheetButtonClicked(CharSequence[] items, DialogInterface dialog, int which) {
        actionSheetClickedButtonAtIndex(items, which);
    }

    /**
     * Returns null when there is no data source or the page index is out of range. Otherwise it
     * scans the page's atom entry once for enclosure links whose type starts with "audio/" and
     * whose href is not empty, and caches the result. Relative hrefs and icons are resolved
     * against the feed's base URL.
     */
    private ArrayList<AudioItem> getAudioForCurrentPage() {
        ArrayList<AudioItem> audioItems = null;
        int pageNumber = _pageControl.pageNumber();
        DocumentDataSource dataSource = pageControl().dataSource();
        if (dataSource != null && pageNumber < dataSource.numberOfPages() && pageNumber >= 0) {
            audioItems = _cachedDocumentAudioItems.get(pageNumber);
            if (audioItems == null) {
                audioItems = new ArrayList<>();
                AtomEntry pageAtom = PPDataSourceUtils.entryForPageNumber(dataSource, pageNumber);
                if (pageAtom != null) {
                    ArrayList<Dictionary> linkAttributes = pageAtom.attributesForNodeFromQuery("atom:link[@rel='enclosure']");
                    if (linkAttributes != null) {
                        for (Dictionary attributes : linkAttributes) {
                            String type = attributes.stringForKey("type");
                            if (type != null && type.startsWith("audio/")) {
                                String href = attributes.stringForKey("href");
                                if (!TextUtils.isEmpty(href)) {
                                    Uri uri = Uri.parse(URLUtils.URLWithString(href, pageAtom.feed().baseURL()).toString());
                                    JSONObject details = new JSONObject();
                                    JSONUtil.put(details, "title", attributes.stringForKey("title"));

                                    String subtitle = _currentDocument.name();
                                    String section = pageAtom.categoryWithScheme("http://schema.pugpig.com/section");
                                    if (!TextUtils.isEmpty(section)) {
                                        // The subtitle becomes "document name — section" with an
                                        // em dash, or just the document name when the page has no
                                        // section category.
                                        subtitle = String.format("%s \u2014 %s", subtitle, section);
                                    }
                                    JSONUtil.put(details, "subtitle", subtitle);

                                    String duration = attributes.stringForKey("duration");
                                    if (!TextUtils.isEmpty(duration)) {
                                        // A fractional duration is truncated to whole units before
                                        // being stored as text, so "125.7" becomes "125".
                                        JSONUtil.put(details, "length", String.valueOf((int) Double.parseDouble(duration)));
                                    }

                                    String image_uri = attributes.stringForKey("icon");
                                    if (!TextUtils.isEmpty(image_uri)) {
                                        JSONUtil.put(details, "image_uri", URLUtils.URLWithString(image_uri, pageAtom.feed().baseURL()).toString());
                                    }

                                    audioItems.add(new AudioItem(uri, details));
                                }
                            }
                        }
                    }
                }
                _cachedDocumentAudioItems.put(pageNumber, audioItems);
            }
        }

        return audioItems;
    }

    /**
     * Reached by name after the delay set in showNoticeOverlay. It only detaches the overlay and
     * keeps the instance for reuse.
     */
    @SuppressWarnings("unused")
    private void hideNoticeOverlay() {
        if (noticeOverlay != null) {
            ViewGroup parent = (ViewGroup) noticeOverlay.getParent();
            if (parent != null) {
                parent.removeView(noticeOverlay);
            }
        }
    }

    /**
     * A page with no web view counts as being at the top.
     */
    private boolean isPageAtTop() {
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }

    /**
     * True when the fractional pane number is within 0.00001 of a whole number, so 3.0 passes and
     * 3.4 does not. The table-of-contents and thumbnail toggles use it to ignore clicks made in
     * the middle of a swipe.
     */
    private boolean isPageControlNotScrolling() {
        float npn = pageControl().fractionalPaneNumber();
        return Math.abs(npn - Math.round(npn)) <= 0.00001f;
    }

    /**
     * Reached by name from the night-mode notification. It compares against the cached flag, so
     * the body class is added or removed only on a real change before the page colour is updated.
     */
    @SuppressWarnings("unused")
    private void nightModeChange() {
        boolean isOn = new UserDefaults().boolForKey("KGNightMode");

        if (isOn != _nightModeEnabled) {
            _nightModeEnabled = isOn;
            if (isOn) {
                pageControl().addBodyClass("pp-is-nightmode");
            } else {
                pageControl().removeBodyClass("pp-is-nightmode");
            }
            updatePageControlColour();
        }
    }

    private boolean promptToArchiveCurrentDocument() {
        // The boolean result is passed back by handleIconClick as whether the archive click was
        // handled.
        return PPDocumentUtils.confirmArchive(_currentDocument, _archiveAction) != null;
    }

    /**
     * Reached by name from scrapbookAddItem. The numbers are page numbers in the current
     * document's data source. If any add throws, the toggle is set back to its add state and the
     * error is logged; pages added before the failure remain.
     */
    @SuppressWarnings("unused")
    private void saveScrapbookPages(ArrayList<Integer> scrapbookPageNumbers) {
        try {
            for (Integer pageNumber : scrapbookPageNumbers) {
                appDelegate().scrapbook().addPageNumber(pageNumber, _currentDocument);
            }
            KGAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());
            scrapbookToggleShowRemove();
        } catch (Exception e) {
            scrapbookToggleShowAdd();
            PPLog.Log("Failed to add page to scrapbook! (%s)", e.getMessage());
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void scrapbookAddItem(ArrayList<Integer> scrapbookPageNumbers) {
        // Shows the saving notice first, then runs the save on a later dispatch, after the overlay
        // is attached.
        showNoticeOverlay(PPStringUtils.get(R.string.pugpig_label_scrapbook_saving), 0.5f);
        Dispatch.performSelectorAfterDelay(this, "saveScrapbookPages", scrapbookPageNumbers, 0.01f);
    }

    @SuppressWarnings("SameParameterValue")
    private void scrapbookRemoveItem(ArrayList<Integer> scrapbookPageNumbers) {
        String removingString = PPStringUtils.get(R.string.pugpig_label_scrapbook_removing);
        if (!PPStringUtils.isNullOrEmpty(removingString))
            showNoticeOverlay(removingString, 0.5f);

        Dispatch.performSelectorAfterDelay(this, "unsaveScrapbookPages", scrapbookPageNumbers, 0.01f);
    }

    /**
     * Both scrapbook icons are updated; only the direct toggle also has its text changed.
     */
    private void scrapbookToggleShowAdd() {
        if (toolbar() != null) {
            setScrapbookToggleState(false, "scrapbooktoggle", null);
            setScrapbookToggleState(false, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_add));
        }
    }

    private void scrapbookToggleShowRemove() {
        if (toolbar() != null) {
            setScrapbookToggleState(true, "scrapbooktoggle", null);
            setScrapbookToggleState(true, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_remove));
        }
    }

    /**
     * Reached by name from the search-query notification. It shows the results panel the first
     * time a query changes while the panel is hidden.
     */
    @SuppressWarnings("unused")
    private void searchQueryChange() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }
    }

    private void setBackgroundImage(ImageView backgroundImage) {
        _backgroundImage = backgroundImage;
    }

    @SuppressWarnings("SameParameterValue")
    private void setContainerView(FrameLayout v) {
        _containerView = v;
    }

    private void setCurrentWebview(WebView webview) {
        _currentWebView = webview;
    }

    @SuppressWarnings("unused")
    private void setObserversOnWebview(WebView view) {
        setCurrentWebview(view);
    }

    /**
     * Releases the outgoing control's memory before the reference is replaced, including when null
     * is passed.
     */
    private void setPageControl(PPPagedDocControl pageControl) {
        if (_pageControl != null) {
            _pageControl.releaseMemory();
        }
        _pageControl = pageControl;
    }

    private void setScrapbookToggleState(boolean state, String iconName, String iconText) {
        toolbar().setIconSelectedState(iconName, state);
        if (iconText != null) toolbar().setIconText(iconName, iconText);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTableOfContentsContainer(@NonNull PPTableOfContentsContainer v) {
        _tableOfContentsContainer = v;
        // Returning true consumes every touch on the drawer, so touches do not fall through to the
        // page content underneath.
        _tableOfContentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    /**
     * Must run before viewDidLoad, which chooses between a synopsis page control and a cover page
     * control from hasPicker. Page zooming is enabled only when a document picker exists and the
     * config allows it.
     */
    private void setup() {
        _appDelegate = (AppDelegate) Application.delegate();
        shouldAutomaticallyOpenTOC = PPConfig.sharedConfig().enableAutoOpenToC();
        hasPicker = _appDelegate.hasDocumentPicker;
        canZoomPages = hasPicker && PPConfig.sharedConfig().enableCanZoomPages();
        // Set to intercept back press behaviour
        this.setOnBackPressedHandler(this);
    }

    /**
     * Detaches a reused overlay before adding it again, then centres a 300x60 dp frame. With a
     * 1080x1920 view at density 3 the frame is 900x180 at (90, 870). Removal is scheduled after
     * the given duration.
     */
    @SuppressWarnings("SameParameterValue")
    private void showNoticeOverlay(String message, float duration) {
        PPTheme theme = PPTheme.currentTheme();
        View noticeOverlay = buildNoticeOverlay(message);

        if (noticeOverlay.getParent() != null) {
            PPViewUtils.removeFromSuperView(noticeOverlay);
        }

        float noticeWidth = theme.scaleToDisplayDensity(300);
        float noticeHeight = theme.scaleToDisplayDensity(60);
        Rect frame = new Rect((view().getWidth() - noticeWidth) * 0.5f, (view().getHeight() - noticeHeight) * 0.5f, noticeWidth, noticeHeight);
        PPViewUtils.addSubview(view(), noticeOverlay, frame, PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin | PPViewUtils.FlexibleTopMargin | PPViewUtils.FlexibleBottomMargin);
        Dispatch.performSelectorAfterDelay(this, "hideNoticeOverlay", null, duration);
    }

    /**
     * Closes the drawer and copies the main toolbar's colours onto the search toolbar. The text
     * field is found positionally, as child 0 of the search toolbar's third child. An empty field
     * takes focus and keeps results hidden, while existing text brings the results panel back up.
     */
    private void showSearch() {
        hideTableOfContents(true);
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());
        _searchToolbar.setVisibility(View.VISIBLE);

        LinearLayout middleLayout = (LinearLayout) _searchToolbar.getChildAt(2);
        EditText editText = (EditText) middleLayout.getChildAt(0);
        if (editText == null || editText.getText() == null || editText.getText().length() == 0) {
            _searchToolbar.takeFocus();
            _searchPopoverView.setVisibility(View.GONE);
        } else {
            _searchToolbar.clearFocus();
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }
        KGAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    /**
     * A share image relation wins. A screenshot is used only when the page has no share image and
     * allows one, and the link flag is decided separately. It returns true whatever the share
     * does.
     */
    private boolean showSharingActionSheet() {

        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        int pageNumber = pageControl().pageNumber();
        String imageURL = PPDataSourceUtils.shareImageRelationForPageNumber(_pageControl.dataSource(), pageNumber);
        boolean shouldScreenshot = (imageURL == null) && PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), pageNumber);
        boolean shouldLink = PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), pageNumber);

        String newBodyFormat = PPStringUtils.get(R.string.pugpig_sharing_bodyformat);
        ShareManager.share(Application.topActivity(), _pageControl.innerPagedDocControlEx(), newBodyFormat, imageURL, shouldLink, shouldScreenshot);
        KGAnalyticsManager.sharedInstance().trackShareOpened();

        return true;
    }

    /**
     * Inverts the flag, because hideToolbar takes a hide request.
     */
    private void showToolbar(boolean show, boolean animated) {
        hideToolbar(!show, animated);
    }

    private PPTableOfContentsContainer tableOfContentsContainer() {
        return _tableOfContentsContainer;
    }

    /**
     * Falls back to unlocked when there is no provider.
     */
    private int tableOfContentsDrawerLockMode() {
        if (tableOfContentsProvider() != null) {
            return tableOfContentsProvider().drawerLayoutLockMode();
        }
        return DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    private boolean toggleSearch() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            showSearch();
        } else {
            closeSearch();
        }

        return true;
    }

    /**
     * A container that is translated sideways is treated as open and gets closed; otherwise an
     * open is requested. The click is ignored mid-swipe but still reported as handled.
     */
    private boolean toggleTableOfContents() {
        if (isPageControlNotScrolling()) {
            hideTableOfContents(containerView().getTranslationX() != 0.0F);
        }
        return true;
    }

    private boolean toggleTableOfContentsEdit() {
        if (tableOfContentsProvider() != null) {
            boolean newMode = !tableOfContentsProvider().editMode();
            tableOfContentsProvider().setEditMode(newMode);
            if (_tableOfContentsToolbar != null) {
                _tableOfContentsToolbar.setIconSelectedState("reorder", newMode);
            }
        }

        return true;
    }

    /**
     * With zooming, this flips the page control between full-page and thumbnail mode. Without
     * zooming, it slides the thumbnail strip: hidden is computed from the current visibility, so a
     * visible strip hides and a hidden one shows. Mid-swipe clicks change nothing but still return
     * true.
     */
    private boolean toggleThumbnailView() {
        if (isPageControlNotScrolling()) {
            if (canZoomPages) {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            } else if (_thumbnailControl != null) {
                boolean hidden = _thumbnailControl.getVisibility() == View.VISIBLE;
                Animation.setHidden(_thumbnailControl, hidden, Animation.Style.SlideDown | Animation.Style.Fade, 0.5f);
                _thumbnailControl.setHidden(hidden);
            }

            wasFullMode = !wasFullMode;
        }
        return true;
    }

    /**
     * Reached by name from scrapbookRemoveItem. Each value is passed to removePageAtIndex, then
     * analytics is told and the toggle returns to its add state.
     */
    private void unsaveScrapbookPages(ArrayList<Integer> scrapbookPageNumbers) {
        for (Integer pageNumber : scrapbookPageNumbers) {
            appDelegate().scrapbook().removePageAtIndex(pageNumber);
        }
        KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());
        scrapbookToggleShowAdd();
    }

    private boolean updateCurrentDocument() {
        // Asks for the document to be bought or fetched again, marking the request as coming from
        // the user.
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
        return true;
    }

    private void updateFontSize() {
        // Reached by name from the text-size notification, and only resizes when the stored size
        // differs from the current one.
        float size = new UserDefaults().floatForKey("fontSize");
        if (size != pageControl().fontSize()) {
            pageControl().setFontSize(size);
        }
    }

    /**
     * Applies a page's first header_style property. "display" set to none hides the toolbar, and
     * any "hide_toc" key removes the navigation icon. The display value then chooses between a
     * logo and a title, and "backgroundcolor" sets the colour. Pages without the property reset to
     * the default logo, the title string resource (or the section) and the default colour.
     */
    private void updateToolbarForPageNumber(int pageNumber) {
        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl().dataSource();
        Dictionary dict = null;

        if (dataSource != null) {
            // Out-of-range pages, including -1 while nothing is shown, are treated as having no
            // header style.
            ArrayList<String> props = (pageNumber <= -1 || pageNumber >= dataSource.numberOfPages()) ? null : dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style");
            if (props != null && props.size() > 0) {
                dict = PPStringUtils.dictionaryFromPugpigPropertyString(props.get(0));
            }

            boolean suppressTOC = (dict != null) && (dict.objectForKey("hide_toc") != null);
            if (toolbar() != null) {
                if (dict != null && "none".equalsIgnoreCase((String) dict.objectForKey("display"))) {
                    // hiddenToolbarForPage is raised only when the toolbar was visible, so a
                    // toolbar hidden by scrolling is not brought back on the next page.
                    if (!toolbarIsHidden) hiddenToolbarForPage = true;
                    hideToolbar(true, true);
                } else if (hiddenToolbarForPage) {
                    hiddenToolbarForPage = false; // Hide for only a single page
                    showToolbar(true, true);
                }

                if (suppressTOC && toolbar().getNavigationIcon() != null) {
                    toolbar().setNavigationIcon((String) null);
                } else if (!suppressTOC && toolbar().getNavigationIcon() == null) {
                    toolbar().setNavigationIcon("tableofcontents");
                }
            }
        }

        int backgroundColour = _defaultToolbarColor;
        int newLogo = defaultToolbarLogoResource;
        // An empty title string resource counts as no override, so the section name is used
        // further down.
        String overriddenTitle = PPStringUtils.get(R.string.pugpig_title_toolbar);
        if (TextUtils.isEmpty(overriddenTitle)) {
            overriddenTitle = null;
        }

        String display = (dict != null) ? (String) dict.objectForKey("display") : null;

        if (display != null) {
            String lowerCaseDisplay = display.toLowerCase(Locale.getDefault());
            if (lowerCaseDisplay.startsWith("image(") && lowerCaseDisplay.endsWith(")")) {
                // General-purpose image drawable acquirer, from "shared resources"
                // Needs cleaning, as Android drawables can't contain "-"s.
                String resName = display.substring(6, lowerCaseDisplay.length() - 1).replaceAll("[^a-zA-Z0-9_.]", "_");
                String resBaseName = PPStringUtils.stringByRemovingFileExtension(resName);
                newLogo = PPTheme.currentTheme().imageForResourceName(resBaseName);
            } else if (lowerCaseDisplay.equals("image")) {
                // A plain "image" uses the theme logo, or R.drawable.logo when the theme has none.
                newLogo = (defaultToolbarLogoResource != 0) ? defaultToolbarLogoResource : R.drawable.logo;
            } else if (lowerCaseDisplay.equals("section")) {
                overriddenTitle = null;
            } else if (lowerCaseDisplay.equals("title")) {
                overriddenTitle = (dataSource != null) ? dataSource.titleForPageNumber(pageNumber) : null;
            } else if (lowerCaseDisplay.startsWith("text(") && lowerCaseDisplay.endsWith(")")) {
                // Takes the text from the original value, so "text(Hello)" keeps its case as
                // "Hello".
                overriddenTitle = display.substring(5, lowerCaseDisplay.length() - 1);
            }
        }

        // Any display mode that left no title, including "section", falls back to the page's
        // section name.
        if (overriddenTitle == null && dataSource != null && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
            overriddenTitle = dataSource.sectionForPageNumber(pageNumber);
        }

        // A positive logo id takes precedence and clears the title; otherwise the logo is removed
        // and the title shown.
        if (newLogo > 0) {
            toolbar().setLogo(newLogo);
            toolbar().setTitle(null);
        } else {
            toolbar().setLogo(0);
            toolbar().setTitle(overriddenTitle);
        }

        String backgroundColourString = (dict != null) ? (String) dict.objectForKey("backgroundcolor") : null;
        if (backgroundColourString != null) {
            int color = PPColorUtils.colorFromString(backgroundColourString);
            // A parsed colour equal to NO_COLOR_PROVIDED is ignored and the default colour is kept.
            if (color != ColorUtils.NO_COLOR_PROVIDED)
                backgroundColour = color;
        }
        // Only sets the background when it differs, which avoids redrawing on every page change.
        if (toolbar().backgroundColor() != backgroundColour) {
            toolbar().setBackgroundColor(backgroundColour);
        }
    }

    /**
     * Reached by name from the scroll gesture, with change being the vertical scroll distance. A
     * visible paywall keeps the toolbar shown. With AutoTop, being at the top shows it, and
     * pulling past -36 dp hides it. Otherwise a scroll of more than 1 dp hides it and a scroll
     * below -10 dp shows it.
     */
    private void updateToolbarForScrollChange(Float change) {
        WebView wv = currentWebview();

        if ((_paywall != null) && (_paywall.getVisibility() == View.VISIBLE)) {
            hideToolbar(false, true);
        } else if (wv == null) {
            return;
        } else {
            PPToolbarVisibility toolbarVisibility = PPConfig.sharedConfig().toolbarVisibility();

            if ((toolbarVisibility == PPToolbarVisibility.AutoTop) && (wv.getScrollY() <= 0.0f)) {
                hideToolbar(false, true);
            } else if (wv.getScrollY() < PPTheme.currentTheme().scaleToDisplayDensity(-36.0f)) {
                hideToolbar(true, true);
            } else {
                float multiplier = 1.0F;

                if ((toolbarVisibility == PPToolbarVisibility.Auto) && (wv.getScrollY() <= 0.0f)) {
                    // At the top with Auto visibility both thresholds double. At density 3 that
                    // moves hiding from above 3 pixels to above 6, and showing from below -30 to
                    // below -60.
                    multiplier = 2.0f;
                }

                if (change > (multiplier * PPTheme.currentTheme().scaleToDisplayDensity(1.0f))) {
                    hideToolbar(true, true);
                } else if (change < (multiplier * PPTheme.currentTheme().scaleToDisplayDensity(-10.0f))) {
                    hideToolbar(false, true);
                }
            }
        }
    }

    /*
       -----------
       sub-methods
       -----------
     */

    void actionSheetClickedButtonAtIndex(CharSequence[] items, int buttonIndex) {
        if (pageControl() == null || pageControl().pageNumber() < 0 || pageControl().pageNumber() >= pageControl().numberOfPages()) {
            return;
        }

        // Maps the shown page's URL to page numbers in the current document's own data source,
        // together with its alternate-orientation pages in spread mode.
        ArrayList<Integer> pageNumbers = orientationRelatedPageNumbersForURL(
                pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()),
                (DocumentExtendedDataSource) _currentDocument.dataSource());

        String scrapbookString = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
        String removeString = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
        String addString = PPStringUtils.get(R.string.pugpig_scrapbooking_add);

        String clickedButton = items[buttonIndex].toString();
        if (clickedButton.equals(removeString)) {
            ArrayList<Integer> scrapbookPageNumbers = new ArrayList<>();
            for (Integer pageNumber : pageNumbers) {
                int index = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);
                if (index != -1) {
                    scrapbookPageNumbers.add(index);
                }
            }

            if (scrapbookPageNumbers.size() > 0) {
                scrapbookRemoveItem(scrapbookPageNumbers);
            }
        } else {
            if (clickedButton.equals(scrapbookString) && !pageNumberIsFree(pageControl().pageNumber())) {
                appDelegate().openScrapbook();
            } else {
                if (clickedButton.equals(addString)) {
                    if (pageNumbers.size() > 0) {
                        scrapbookAddItem(pageNumbers);
                    }
                } else {
                    appDelegate().openScrapbook();
                }
            }
        }
    }

    /**
     * Registers method names as strings, so renaming updateFontSize, nightModeChange,
     * searchQueryChange, setObserversOnWebview, onContentSizeChanged or searchSelectionChanged
     * breaks delivery. removeObservers must use the same names and masks. The page control and
     * search control have to exist already, which is why viewDidLoad calls this near its end.
     */
    void addObservers() {
        NotificationCenter.addObserver(this, "updateFontSize", "PPTextSizeChangeNotification", null);
        NotificationCenter.addObserver(this, "nightModeChange", "PPNightModeChangeNotification", null);
        NotificationCenter.addObserver(this, "searchQueryChange", "PPSearchQueryChanged", null);

        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview", 33554432);
        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "onContentSizeChanged", 134217728);
        pageControl().addObserver(this, "fullPageMode", 0x01, null);
        pageControl().addObserver(this, "thumbPageNumber", 0x00, null);
        pageControl().addObserver(this, "pageNumber", 0x00, null);
        _searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
    }

    /**
     * The button height is the shorter screen side divided by 4, capped at 130 dp, and its width
     * is 0.75 of that height. On a 1080-pixel-wide screen at density 3 the cap is 390 pixels, so
     * the height is 270 and the width 202. It starts invisible, and updateOverlayButton decides
     * when it shows.
     */
    protected void addOverlayButton() {
        overlayButton = new RippleImageView(this);

        overlayButton.setForegroundResource(R.drawable.ripple_image);
        overlayButton.setElevation(32);
        overlayButton.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        overlayButton.setImageDrawable(null);
        overlayButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlayButton.setContentDescription(StringUtils.getLocalizedString("pugpig_content_overlay_button_back", "Back to PDF"));
        overlayButton.setOnClickListener(v -> {
            onOverlayButtonClicked(v);
        });
        overlayButton.setVisibility(View.INVISIBLE);

        int overlayButtonWidth;
        int overlayButtonHeight;

        int standardPortraitWidth = Math.min(Application.deviceWidth(), Application.deviceHeight());
        int maxOverlayHeight = (int)PPTheme.dpToPixels(130);

        if (standardPortraitWidth / 4 > maxOverlayHeight) {
            overlayButtonHeight = maxOverlayHeight;
        } else {
            overlayButtonHeight = standardPortraitWidth / 4;
        }

        float PDF_HEIGHT = 1.0f;
        float PDF_WIDTH = 0.75f;

        overlayButtonWidth = (int)(overlayButtonHeight * (PDF_WIDTH / PDF_HEIGHT));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(overlayButtonWidth, overlayButtonHeight, Gravity.BOTTOM | Gravity.END);
        layoutParams.setMargins(0, 0, (int) PPTheme.dpToPixels(32), (int) PPTheme.dpToPixels(32));
        _containerView.addView(overlayButton, layoutParams);
    }

    AppDelegate appDelegate() {
        return _appDelegate;
    }

    /**
     * Posts the opening to the main looper after 200 ms, and only when auto-opening is enabled.
     */
    protected void autoOpenTableOfContents() {
        if (shouldAutomaticallyOpenTOC) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    closeTableOfContents();
                }
            }, 200);
        }
    }

    ImageView backgroundImage() {
        return _backgroundImage;
    }

    /**
     * Reports the synopsis screen when no pages are loaded. Otherwise it reports a page view in
     * full-page mode and the navigator screen in thumbnail mode.
     */
    protected void becomeScreen() {
        if (pageControl() == null || pageControl().dataSource() == null) {
            KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(_currentDocument);
        } else {
            if (pageControl().isFullPageMode()) {
                KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), _currentDocument);
            } else {
                KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(_currentDocument);
            }
        }
    }

    /**
     * Snapshotting stops before the data source is removed, and the audio cache is emptied with
     * it. The table of contents loses its selection before it loses its data source.
     */
    void clearDataSource() {
        if (tableOfContentsProvider() != null) {
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(null);
            tableOfContentsProvider().setDataSource(null);
        }
        pageControl().stopSnapshotting();
        pageControl().setDataSource(null);
        pageControl().setImageStore(null);
        _cachedDocumentAudioItems.clear();

        if (searchControl() != null) {
            searchControl().setDataSource(null);
        }
    }

    void closeViewController() {
        returnToDocumentPicker();
    }

    FrameLayout containerView() {
        return _containerView;
    }

    /**
     * Each click passes the item labels along, so the handler can tell the buttons apart by their
     * text.
     */
    AlertDialog createActionSheet(final CharSequence[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = (dialog, which) -> onActionSheetButtonClicked(items, dialog, which);
        builder.setItems(items, listener);
        return builder.create();
    }

    boolean currentDocumentIsDownloaded() {
        return PPDocumentUtils.isDownloaded(_currentDocument);
    }

    URL currentPageURL() {
        return _currentPageURL;
    }

    @Override
    public void destroyPopover(String id) {
        popoverManager.destroy(id);
    }

    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
        if (pageControl() != null) {
            pageControl().releaseMemory();
        }
    }

    /**
     * Lays the pages out again and lets the drawer adjust before the content-size hook runs.
     */
    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        if (pageControl() != null) {
            pageControl().layoutSubviews();
        }
        tableOfContentsContainer().didRotateFromInterfaceOrientation(containerView());
        onContentSizeChanged();
    }

    /*
       --------
       Delegate
       --------
     */

    @Override
    public boolean documentDidClickLink(PagedDocControl doc, URL URL) {

        if (URL != null) {

            boolean shouldOpen = !((URLUtils.isFileURL(URL)) && !(FileManager.fileExistsAtPath(URL.getPath())));

            if (shouldOpen) {
                KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(URL.toString());
                PPBrowserHelper.openURL(URL);
            }

        }

        return true;
    }

    /*
        ---------
        JS Bridge
        ---------
    */

    @Override
    public void documentDidExecuteCommand(PagedDocControl doc, URL URL) {
        String host = URL.getHost();

        if (host.equals("onImageClick")) {
            ViewLauncher imageViewLauncher = ViewLauncher.launcherForClass(ImageViewController.class, doc, URL.getPath().substring(1));
            // Put stuff in the launcher which gets run just after init() on the controller.
            imageViewLauncher.onInit(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController vc) {
                    ImageViewController ivc = (ImageViewController) vc;
                    PPTheme.currentTheme().styleFullscreenImageView(ivc);
                    PPTheme.currentTheme().setOrientation(ivc, "ImageViewer.LockOrientation");
                    ivc.init();
                    URL fileURL;
                    String imageName = "?";
                    if (ivc.pageNumber() < ivc.numberOfPages()) {
                        if ((fileURL = ivc.urlForPageNumber(ivc.pageNumber())) != null) {
                            imageName = URLUtils.URLLastPathComponent(fileURL);
                        }
                    }
                    KGAnalyticsManager.sharedInstance().trackFullScreenImage(imageName);
                }
            });
            presentViewController(imageViewLauncher);
        } else if (host.equalsIgnoreCase("playAudio")) {
            // The JSON must contain a non-empty "url". Its "detail" becomes the subtitle, and its
            // duration is truncated the same way as enclosure durations, so "90.9" becomes "90".
            String query = URLUtils.decode(URL.getQuery());
            if (!TextUtils.isEmpty(query)) {
                JSONObject json = JSONUtils.parse(query);
                String url = json.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    JSONObject details = new JSONObject();
                    JSONUtil.put(details, "title", json.optString("title"));
                    JSONUtil.put(details, "subtitle", json.optString("detail"));
                    String duration = json.optString("duration");
                    if (!TextUtils.isEmpty(duration)) {
                        JSONUtil.put(details, "length", String.valueOf((int) Double.parseDouble(duration)));
                    }
                    String icon = json.optString("icon");
                    if (!TextUtils.isEmpty(icon)) {
                        JSONUtil.put(details, "image_uri", icon);
                    }
                    AudioItem audioItem = new AudioItem(Uri.parse(url), details);
                    new AudioActionsBottomSheet(new ArrayList<>(Collections.singleton(audioItem))).show(getSupportFragmentManager(), "");
                }
            }
        } else if (host.equals("trackAnalyticsEvent")) {
            KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(URL.getQuery());
        } else if (host.equalsIgnoreCase("browseproductlist")) {
            // no-op
        } else if (appDelegate().routeInternalAppURL(URL)) {
            // no-op
        } else {
            JavascriptBridge.sharedBridge().didExecuteCommand(doc, URL);
        }
    }

    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        return pageControl().goToPageForUniqueToken(token, animated);
    }

    /**
     * Dispatches toolbar clicks by icon name and returns false for unknown names.
     */
    @Override
    public boolean handleIconClick(String iconName) {
        switch (iconName) {
            case "back":
                onBackPressed();
                return true;
            case "tableofcontents":
                return toggleTableOfContents();
            case "thumbnails":
                return toggleThumbnailView();
            case "textresize":
                // Cycles through the configured font sizes: with 3 sizes at position 2, the next
                // position is (2 + 1) % 3 = 0.
                int fontSizePosition = (PugpigProducts.contentFontSize() + 1) % PPConfig.sharedConfig().fontSizes().size();
                return PugpigProducts.setContentFontSize(fontSizePosition);
            case "textresizedynamic":
                ResizeTextFragment fragment = new ResizeTextFragment();
                fragment.themePrefix = this.themePrefix;
                Size preferredSize = fragment.getPreferredContentSize();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) preferredSize.width, (int) preferredSize.height, Gravity.END);
                int verticalMargin = (int) PPTheme.dpToPixels(20);
                int horizontalMargin = (int) PPTheme.dpToPixels(15);
                // Places the popover 20 dp below the toolbar and 15 dp from the sides, at the end
                // edge.
                layoutParams.setMargins(horizontalMargin, verticalMargin + toolbar().getHeight(), horizontalMargin, verticalMargin);
                presentPopover(fragment, layoutParams, "resizetext");
                return true;
            case "search":
                return toggleSearch();
            case "scrapbooktoggle":
                return scrapbookPage(true);
            case "scrapbookdirecttoggle":
                return scrapbookPage(false);
            case "nightmodetoggle":
                // Cached snapshots are dropped before switching, so thumbnails are rebuilt in the
                // new mode. The icon and snapshotter are updated only if the new setting was
                // saved.
                pageControl().stopSnapshotting();
                pageControl().imageStore().removeAllImages();
                boolean newNightMode = !PugpigProducts.contentNightMode();
                boolean saved = PugpigProducts.setContentNightMode(newNightMode);
                if (saved) {
                    toolbar().setIconSelectedState(iconName, newNightMode);
                    scheduleSnapshotter();
                }
                return saved;
            case "share":
                return showSharingActionSheet();
            case "update":
                return updateCurrentDocument();
            case "archive":
                return promptToArchiveCurrentDocument();
            case "audioarticle":
                ArrayList<AudioItem> audio = getAudioForCurrentPage();
                if (audio != null && !audio.isEmpty()) {
                    PopupWindow popupWindow = new AudioActionsPopupWindow(this, audio);
                    // Shifts the popup left by the difference between the toolbar and popup
                    // widths, so it hangs from the toolbar's right edge.
                    popupWindow.showAsDropDown(toolbar(), toolbar().getMeasuredWidth() - popupWindow.getContentView().getMeasuredWidth(), 0);
                }
                return true;
            case "reorder":
                return toggleTableOfContentsEdit();
        }
        return false;
    }

    /**
     * Handles back in priority order: a fragment back stack, visible search results, leaving the
     * scrapbook, opening an auto-open table of contents while reading full pages, returning to the
     * picker, and finally closing the app. Every path returns true, so back is always consumed
     * here.
     */
    @Override
    public boolean hasHandledBackPress() {
        // Check for (& handle) popover
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        } else if ((_searchPopoverView != null) && (_searchPopoverView.getVisibility() == View.VISIBLE)) {
            // Check for (& handle) visible search screen
            closeSearch();
        } else if (this instanceof ScrapbookingViewController) {
            // Check for scrapbook, & return to Document if present
            closeViewController();
        } else if (shouldAutomaticallyOpenTOC && !tableOfContentsIsOpen()
                && (pageControl() != null) && pageControl().isFullPageMode()) {
            // Check for filled TableOfContents, & open if present
            hideTableOfContents(false);
        } else if (hasPicker) {
            // Check for document picker UI, & return if present
            closeViewController();
        } else {
            appDelegate().closeApp();
        }

        return true;
    }
    /*
      --------------------
      Other implementation
      --------------------
     */

    @Override
    public void hidePopover(String id) {
        popoverManager.hide(id);
    }

    /**
     * A true argument asks for a closed drawer and false asks for an open one. currentlyOpen holds
     * the negation of the drawer's open state, so it is true when the drawer is closed. The drawer
     * moves only when the request differs from that state. Opening first syncs the selection to
     * the current page, and a document that cannot be viewed is always kept closed.
     */
    public void hideTableOfContents(boolean isOpen) {
        PPTableOfContentsContainer toc = tableOfContentsContainer();
        boolean currentlyOpen = !tableOfContentsIsOpen();

        if (!isCurrentDocumentViewable()) {
            isOpen = true; // force TOC closed
        }

        boolean shouldDraw = isOpen != currentlyOpen;


        if (shouldDraw) {
            if (isOpen) {
                _drawerContainer.closeDrawer(toc);
                tableOfContentsVisible = false;
            } else {
                updateTableOfContentsSelection(_pageControl.pageNumber());
                _drawerContainer.openDrawer(toc);
                tableOfContentsVisible = true;
            }
        }
    }

    /**
     * Does nothing without a toolbar or when the state is unchanged. Animated hiding slides the
     * toolbar up by its own height. Both listener callbacks check the latest flag, so a reversal
     * during the animation still ends in the right visibility. System bars stay shown unless a
     * full-page view is hiding its toolbar.
     */
    void hideToolbar(boolean hide, boolean animated) {
        if (_toolbar != null && hide != toolbarIsHidden) {
            toolbarIsHidden = hide;

            if (animated) {
                float endValue = 0.0f;
                if (hide) endValue = -(_toolbar.getHeight());

                _toolbar.animate().translationY(endValue).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (!toolbarIsHidden && toolbar() != null) _toolbar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (toolbarIsHidden && _toolbar != null) _toolbar.setVisibility(View.GONE);
                    }
                });

                PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !hide);
            } else {
                if (!hide) {
                    _toolbar.setTranslationY(0);
                    _toolbar.setVisibility(View.VISIBLE);
                } else {
                    _toolbar.setTranslationY(-(toolbar().getHeight()));
                    _toolbar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void init() {
        super.init();

        setup();
    }


    /**
     * Protected, so a subclass can widen it; here only downloaded documents can be viewed.
     */
    protected boolean isCurrentDocumentViewable() {
        return currentDocumentIsDownloaded();
    }

    /**
     * Handles key-value changes. A page change on the page control shows the toolbar in full-page
     * mode unless visibility is Auto, then updates the drawer selection, the toolbar and the
     * overlay button. A full-page mode change recomputes toolbar visibility, accessibility and the
     * overlay button. A "playing" change from any other object refreshes the toolbar when the old
     * and new objects differ.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

        PPToolbarVisibility toolbarVisibility = PPConfig.sharedConfig().toolbarVisibility();

        if (object == pageControl()) {

            //
            // animate pulldown toolbar while changing page
            //
            if (keyPath.equals("pageNumber")) {

                if ((toolbarVisibility != PPToolbarVisibility.Auto) && pageControl().isFullPageMode()) {
                    hideToolbar(false, true);
                }

                updateTableOfContentsSelection(pageControl().pageNumber());
                updateToolbar();
                updateOverlayButton();

            } else if (keyPath.equals("fullPageMode")) {
                boolean isFullPageMode = pageControl().isFullPageMode();

                // The toolbar shows outside full-page mode, or in full-page mode when visibility
                // is Always or when it is AutoTop with the page at the top. A page that hid its
                // toolbar keeps it hidden in every case.
                boolean shouldShowToolbar = !hiddenToolbarForPage && (!isFullPageMode || (toolbarVisibility == PPToolbarVisibility.AutoTop && isPageAtTop()) || toolbarVisibility == PPToolbarVisibility.Always);

                showToolbar(shouldShowToolbar, true);

                if (_documentActionsView != null) {
                    // Speech-accessiblity support - prevent tappable visible views in thumb mode being acted on
                    _documentActionsView.setImportantForAccessibility(isFullPageMode ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }

                // The overlay button appears only in full-page mode and only once
                // updateOverlayButton has given it a thumbnail.
                if (isFullPageMode && overlayButton.getDrawable() != null) {
                    overlayButton.setVisibility(View.VISIBLE);
                } else {
                    overlayButton.setVisibility(View.INVISIBLE);
                }

            }
        } else if (keyPath.equals("playing")) {

            Object oldObject = change.objectForKey("old");
            Object newObject = change.objectForKey("new");
            if (oldObject != newObject) {

                updateToolbar();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Restores no saved state; it shows the splash screen instead.
        appDelegate().showSplashScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        becomeScreen();
    }

    /**
     * The image store is set before the data source. Search is configured only when both search
     * views exist, then snapshotting and the overlay button are refreshed for the new pages.
     */
    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore) {
        pageControl().setImageStore(imageStore);
        pageControl().setDataSource(dataSource);
        _cachedDocumentAudioItems.clear();

        if (_searchControl != null && _searchPopoverView != null) {
            configureSearchMode();
        }

        scheduleSnapshotter();
        updateOverlayButton();
    }

    /**
     * Collects the page for a URL and, in spread mode, the pages of its alternate landscape and
     * portrait links, following them recursively. doneURLs marks each URL before it is followed,
     * so links back to a seen page stop. For example, portrait page 4 linking to landscape page
     * 10, which links back to 4, gives [4, 10]. A URL with no page gives an empty list and its
     * links are not followed.
     */
    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL URL, DocumentExtendedDataSource dataSource, Set<URL> doneURLs) {
        ArrayList<Integer> pageNumbers = new ArrayList<>();

        doneURLs.add(URL);
        int pageNumber = dataSource.pageNumberForURL(URL);
        if (pageNumber != -1) {
            pageNumbers.add(pageNumber);

            if (spreadMode) {
                ArrayList<URL> relatedURLs = new ArrayList<>();

                ArrayList<URL> landscapeURLs = dataSource.linksForPageNumber(pageNumber, "alternate/landscape");
                if (landscapeURLs != null) {
                    for (URL lurl : landscapeURLs) {
                        if (!doneURLs.contains(lurl))
                            relatedURLs.add(lurl);
                    }
                    doneURLs.addAll(landscapeURLs);
                }

                ArrayList<URL> portraitURLs = dataSource.linksForPageNumber(pageNumber, "alternate/portrait");
                if (portraitURLs != null) {
                    for (URL purl : portraitURLs) {
                        if (!doneURLs.contains(purl))
                            relatedURLs.add(purl);
                    }
                    doneURLs.addAll(portraitURLs);
                }

                for (URL rurl : relatedURLs) {
                    pageNumbers.addAll(orientationRelatedPageNumbersForURL(rurl, dataSource, doneURLs));
                }
            }
        }

        return pageNumbers;
    }

    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL URL, DocumentExtendedDataSource dataSource) {
        Set<URL> doneURLs = new HashSet<>();
        ArrayList<Integer> pageNumbers = orientationRelatedPageNumbersForURL(URL, dataSource, doneURLs);
        // Sorted in descending order, so [4, 10] becomes [10, 4].
        Collections.sort(pageNumbers, Collections.reverseOrder());

        return pageNumbers;
    }

    @SuppressWarnings("SameParameterValue")
    static public String stringFromOrientation(final int orientation) {
        // Only 1 maps to "landscape"; every other value gives "portrait".
        return orientation == 1 ? "landscape" : "portrait";
    }

    /**
     * Empty hook called by openDataSource once both search views exist.
     */
    protected void configureSearchMode() {

    }

    /**
     * Empty hook called on rotation and when the inner control reports a content-size event.
     */
    protected void onContentSizeChanged() {
    }

    /**
     * Empty hook reached from the overlay button's click listener.
     */
    protected void overlayButtonPressed() {
    }

    PPPagedDocControl pageControl() {
        return _pageControl;
    }

    @Override
    public String presentPopover(@NonNull Fragment popoverFragment, FrameLayout.LayoutParams popoverRectInPresentingView, String id) {
        return popoverManager.present(popoverFragment, popoverRectInPresentingView, id);
    }

    /*
       -------
       friends
       -------
     */

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL URL) {
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL URL) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    /**
     * Scans "tocHero" promos that may be shown. The first filtered promo matching the document is
     * taken and ends the scan. An unfiltered promo is taken without stopping, so a later showable
     * promo replaces it. [unfiltered A, matching B] gives B, and [unfiltered A, unfiltered B] also
     * gives B. No document or no promos clears the slot.
     */
    @Override
    public void promoSlotsChanged() {
        PromoSlot newPromoSlot = null;
        ArrayList<PromoSlot> promos = PromoSlotsManager.sharedInstance().promosWithPlacement("tocHero");
        Document document = _currentDocument;

        if (promos != null && document != null) {
            for (PromoSlot promo : promos) {
                if (PromoSlotsManager.sharedInstance().shouldShowPromo(promo)) {
                    if (promo.filterKeys() != null) {
                        if (PromoSlotsManager.sharedInstance().shouldShowFilteredPromoForDocument(promo, document)) {
                            newPromoSlot = promo;
                            break;
                        }
                    } else {
                        newPromoSlot = promo;
                    }
                }
            }
        }
        tableOfContentsContainer().setPromoSlot(newPromoSlot);
    }

    /*
       -------------------
       Toolbar and Actions
       -------------------
     */

    boolean pageNumberIsFree(int pageNumber) {
        // Every page counts as free in this class. Its package-private visibility lets
        // same-package subclasses override it, and the share, scrapbook and audio rules all
        // consult it.
        return true;
    }

    /**
     * Updates per-page icon states. Share is enabled only on a valid, free, shareable page. The
     * scrapbook toggles reflect whether the current page is saved, and a scrapbook screen always
     * shows the remove state. The audio icon is visible only for free pages with audio.
     */
    void refreshToolbarIconStates() {
        PPToolbar toolbar = toolbar();
        if (toolbar != null) {
            if ((pageControl() == null) ||
                    (pageControl().pageNumber() <= -1) ||
                    !pageNumberIsFree(pageControl().pageNumber()) ||
                    !PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber())) {
                toolbar().setIconEnabledState("share", false);
            } else {
                toolbar().setIconEnabledState("share", true);
            }

            toolbar().setIconEnabledState("scrapbookdirecttoggle", canScrapbookPage(pageControl().pageNumber()));

            if (this instanceof ScrapbookingViewController) {
                scrapbookToggleShowRemove();
            } else {
                boolean atScrapbookURL = false;
                if ((appDelegate().scrapbook() != null) &&
                        (pageControl() != null) && (pageControl().dataSource() != null) &&
                        (pageControl().pageNumber() > -1) && (pageControl().pageNumber() < pageControl().numberOfPages()) &&
                        (_currentDocument != null) && (_currentDocument.dataSource() != null)) {
                    // Converts the page control's page through its URL into the current document's
                    // own numbering, which is the numbering the scrapbook indexes by.
                    int pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
                    atScrapbookURL = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument) != -1;
                }

                if (atScrapbookURL) {
                    scrapbookToggleShowRemove();
                } else {
                    scrapbookToggleShowAdd();
                }
            }

            toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

            // Context objects let the toolbar update icons that depend on the inner page control
            // or the document.
            HashMap<String,Object> context = new HashMap<>();

            if (_pageControl != null && _pageControl.innerPagedDocControlEx() != null) {
                context.put("KGPagedDocControl", _pageControl.innerPagedDocControlEx());
            }

            if (_currentDocument != null) {
                context.put("KGDocument", _currentDocument);
            }

            ArrayList<AudioItem> audio = getAudioForCurrentPage();
            _toolbar.setIconVisibleState("audioarticle", audio != null && !audio.isEmpty() && pageNumberIsFree(pageControl().pageNumber()));
            _toolbar.updateToolbarIconsWithContext(context);
        }
    }

    /**
     * Chooses the navigation icon: the table of contents for a viewable document, back from a
     * scrapbook opened over a document view, and home otherwise. It then marks each icon valid or
     * not before refreshing states. Scrapbook entries make most reading icons valid even when
     * nothing is downloaded, while update needs a downloaded document whose state() equals 1.
     */
    void refreshToolbarIcons() {

        if (toolbar() != null) {

            if (isCurrentDocumentViewable()) {
                toolbar().setNavigationIcon("tableofcontents");
            } else if ((this instanceof ScrapbookingViewController) && (Application.runningActivityOfType(DocumentViewController.class) != null)) {
                toolbar().setNavigationIcon("back");
            } else {
                toolbar().setNavigationIcon("home");
            }

            boolean hasScrapbookEntries = false;
            if (this instanceof ScrapbookingViewController) {
                ScrapbookingViewController vc = (ScrapbookingViewController) this;
                hasScrapbookEntries = vc.showScrapbookIcon();
            } else {
                hasScrapbookEntries = PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource());
            }

            toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
            toolbar().setIconValidity("scrapbooktoggle", hasScrapbookEntries);
            toolbar().setIconValidity("scrapbookdirecttoggle", hasScrapbookEntries);
            toolbar().setIconValidity("search", hasScrapbookEntries || currentDocumentIsDownloaded());
            toolbar().setIconValidity("thumbnails", hasScrapbookEntries || currentDocumentIsDownloaded());
            toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
            toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
            toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresize", hasScrapbookEntries || currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresizedynamic", hasScrapbookEntries || currentDocumentIsDownloaded());
            toolbar().setIconValidity("nightmodetoggle", hasScrapbookEntries || currentDocumentIsDownloaded());

            refreshToolbarIconStates();
            toolbar().resetIcons();
        }
    }

    /**
     * Uses the same names and masks as addObservers, and also drops application and document
     * observers. The null checks let it run when only part of the setup happened.
     */
    void removeObservers() {

        NotificationCenter.removeObserver(this, "PPTextSizeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPNightModeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPSearchQueryChanged", null);
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);

        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }

        if (pageControl() != null) {
            if (pageControl().innerPagedDocControlEx() != null) {
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview", 33554432);
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "onContentSizeChanged", 134217728);
            }
            pageControl().removeObserver(this, "fullPageMode");
            pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");
        }

        if (_searchControl != null) {
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
        }
    }

    void returnToDocumentPicker() {
        appDelegate().returnToDocumentPicker();
    }

    /**
     * With zooming in full-page mode, this closes the drawer and returns to thumbnails, but not
     * mid-swipe. In every other case it goes back to the document picker.
     */
    void returnToThumbnailView() {
        if (canZoomPages && pageControl().isFullPageMode()) {
            if (isPageControlNotScrolling()) {
                hideTableOfContents(true);
                pageControl().setFullPageMode(false, true);
            }
        } else {
            returnToDocumentPicker();
        }
    }

    /**
     * Snapshots run only while a data source is loaded.
     */
    protected void scheduleSnapshotter() {

        if (_pageControl != null) {

            if (_pageControl.dataSource() != null) {
                _pageControl.startSnapshotting();
            } else {
                _pageControl.stopSnapshotting();
            }
        }
    }

    /**
     * Builds the scrapbook choices for the current page: add or remove, plus open the scrapbook.
     * Only the open option is offered when the page cannot be scrapbooked. true shows them as an
     * action sheet. false applies the first choice directly, so a page that cannot be scrapbooked
     * then does nothing.
     */
    boolean scrapbookPage(boolean shouldOpen) {
        int pageNumber = -1;
        int index = -1;
        List<CharSequence> items;

        if ((pageControl() != null) && (pageControl().pageNumber() >= 0) && (pageControl().pageNumber() < pageControl().numberOfPages())) {
            // Converts to the current document's page numbering before looking up the scrapbook
            // index, as refreshToolbarIconStates does.
            pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            index = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);
        }

        String scrapbookString = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
        if ((pageNumber != -1) && canScrapbookPage(pageControl().pageNumber())) {
            if (index == -1) {
                items = Arrays.asList(new CharSequence[]{PPStringUtils.get(R.string.pugpig_scrapbooking_add), scrapbookString});
                if (!shouldOpen) actionSheetClickedButtonAtIndex(items.toArray(new CharSequence[]{}), 0);
            } else {
                items = Arrays.asList(new CharSequence[]{PPStringUtils.get(R.string.pugpig_scrapbooking_remove), scrapbookString});
                if (!shouldOpen) actionSheetClickedButtonAtIndex(items.toArray(new CharSequence[]{}), 0);
            }
        } else {
            items = Arrays.asList(new CharSequence[]{scrapbookString});
        }

        if (shouldOpen) createActionSheet(items.toArray(new CharSequence[]{})).show();

        return true;
    }

    SearchControl searchControl() {
        return _searchControl;
    }

    RelativeLayout searchPopoverView() {
        return _searchPopoverView;
    }

    /*
       ---------------
       search handling
       ---------------
     */

    void searchSelectionChanged() {
        if (_searchControl.currentResult() != null) {

            if (_searchControl.currentResult().isEmptyResult()) {
                KGAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);
                _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());
            } else {
                if (goToPageForUniqueToken(PPUniquePageToken.uniquePageTokenForPageNumber(_searchControl.currentResult().pageNumber(), _searchControl.dataSource()), true)) {
                    _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());

                    if (PPTheme.isPhone()) {
                        closeSearch();
                    }
                }
            }
        }
    }

    /*
      ----------
      selectors
      ----------
     */

    @Override
    public void selectPageWithToken(PPUniquePageToken uniquePageToken) {
        if ((uniquePageToken != null) && (pageControl() != null) && (pageControl().dataSource() != null)) {
            KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
            goToPageForUniqueToken(uniquePageToken, true);
            hideTableOfContents(true);
        }
    }


    /*
      ------
      others
      ------
     */

    void setCurrentPageURL(URL currentPageURL) {
        _currentPageURL = currentPageURL;
    }

    /**
     * The purchase state is read once when this runs, so the filter hiding pages from non-buyers
     * does not change after a purchase until it is called again. The current page is then selected
     * in the new list.
     */
    void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource) {
        if (tableOfContentsProvider() != null && dataSource != null) {
            final boolean hasPurchased = PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument);
            KGFilteredDataSource filteredDataSource = new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
                @Override
                public boolean apply(DocumentExtendedDataSource _dataSource, int pageNumber) {
                    return !PPDataSourceUtils.shouldHidePageNumberInToC(_dataSource, pageNumber, hasPurchased);
                }
            });

            tableOfContentsProvider().setDataSource(filteredDataSource);
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(pageControl().uniqueTokenForCurrentPage());
        }
    }

    void setTableOfContentsForDocument(Document document) {
        setTableOfContentsForDocument(document, true);
    }

    /**
     * A toc_style category on the document can add auto-open and pull-to-refresh, since only the
     * presence of those keys matters and they never turn either off, and it can set a theme
     * namespace. Auto-opening is attempted now for a viewable document; otherwise a retry is
     * flagged. The drawer lock is set last, after the provider exists.
     */
    void setTableOfContentsForDocument(Document document, boolean allowAutoOpen) {
        boolean shouldEnablePullToRefresh = !(this instanceof ScrapbookingViewController) && PPConfig.sharedConfig().enablePullToRefresh();
        String themeNamespace = null;

        if (document != null) {
            String tocStyle = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
            if (tocStyle != null) {
                Dictionary override;
                if ((override = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyle)) != null) {
                    if (override.objectForKey("autoopen") != null)
                        shouldAutomaticallyOpenTOC = true;
                    if (override.objectForKey("pulltorefresh") != null)
                        shouldEnablePullToRefresh = true;
                    themeNamespace = override.stringForKey("themenamespace");
                }
            }
        }

        PPAbstractTableOfContentsProvider toc = tableOfContentsContainer().setTableOfContents(document, themeNamespace, this);
        if (shouldEnablePullToRefresh) {
            tableOfContentsContainer().enableTableOfContentsRefresh();
        }

        if (_tableOfContentsToolbar != null && toc != null) {
            _tableOfContentsToolbar.setIconValidity("reorder", toc.hasEditMode());
            _tableOfContentsToolbar.resetIcons();
        }

        if (allowAutoOpen && shouldAutomaticallyOpenTOC) {

            if (isCurrentDocumentViewable()) {
                autoOpenTableOfContents();
            } else {
                shouldReattemptAutoOpenToConDatasourceUpdate = true;
            }
        }

        tableOfContentsContainer().styleTableOfContents(_currentDocument);
        setTableOfContentsLockMode();
    }

    /**
     * A viewable document whose provider allows unlocked use keeps the drawer unlocked. In every
     * other case the drawer is locked in its present state: locked open if it is open and locked
     * closed if it is closed, so a document that cannot be viewed cannot be swiped.
     */
    void setTableOfContentsLockMode() {

        int lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        int tocDrawerLockMode;
        if (isCurrentDocumentViewable()) {
            tocDrawerLockMode = tableOfContentsDrawerLockMode();
        } else {
            tocDrawerLockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        }
        if (tocDrawerLockMode != DrawerLayout.LOCK_MODE_UNLOCKED) {
            lockMode = (tableOfContentsIsOpen() ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            lockMode = tocDrawerLockMode;
        }
        _drawerContainer.setDrawerLockMode(lockMode);
    }

    protected String spreadOrientation() {
        // Null outside spread mode; otherwise the active orientation's name.
        return spreadMode ? stringFromOrientation(activeOrientation) : null;
    }

    /**
     * False when there is no drawer yet.
     */
    public boolean tableOfContentsIsOpen() {
        DrawerLayout drawer = _drawerContainer;

        if (drawer != null) {
            return drawer.isDrawerOpen(tableOfContentsContainer());
        }
        return false;
    }

    protected PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        return tableOfContentsContainer().tableOfContentsProvider();
    }

    PagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    public PPToolbar toolbar() {
        return _toolbar;
    }

    /**
     * Loads the page's "navigationthumbnail" link as a bitmap, but only from a file URL. The
     * button keeps the image only when decoding succeeds and is visible only in full-page mode.
     * With no page control or no page, it is hidden but its current image is kept.
     */
    protected void updateOverlayButton() {
        boolean shouldShow = false;

        if (_pageControl != null && _pageControl.pageNumber() >= 0) {

            if (isCurrentDocumentViewable()) {
                URL fileURL = null;
                DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) _pageControl.dataSource();
                fileURL = dataSource.linkForPageNumber(_pageControl.pageNumber(), "navigationthumbnail");

                if (URLUtils.isFileURL(fileURL)) {
                    BitmapDrawable bd = new BitmapDrawable(getResources(), fileURL.getPath());

                    if (bd.getBitmap() != null) {
                        overlayButton.setImageDrawable(bd);
                        shouldShow = true;
                    }
                }
            }

            if (shouldShow == false) {
                overlayButton.setImageDrawable(null);
            }
            shouldShow = shouldShow && (_pageControl.isFullPageMode());
        }

        if (shouldShow == false) {
            overlayButton.setVisibility(View.INVISIBLE);
        } else {
            overlayButton.setVisibility(View.VISIBLE);
        }

    }

    protected void updatePageControlColour() {
        // With a theme prefix of "Document", night mode reads "Document.Page.DarkBackgroundColor"
        // and day mode "Document.Page.BackgroundColor". White is the fallback.
        String colorTheme = StringUtils.machineFormat("%s.Page.%sBackgroundColor", themePrefix, _nightModeEnabled ? "Dark" : "");
        int color = PPTheme.currentTheme().colorForKey(colorTheme, Color.WHITE);
        _pageControl.setBackgroundColor(color);
    }

    /**
     * In spread mode the filtered table-of-contents data source may not list the shown page. The
     * token is then swapped for the page linked through the active orientation's alternate
     * relation.
     */
    protected void updateTableOfContentsSelection(int pageNumber) {
        if ((pageControl() != null) && (pageControl().dataSource() != null) && (tableOfContentsProvider() != null)) {
            PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, pageControl().dataSource());

            if (spreadMode) {
                DocumentExtendedDataSource dataSource = tableOfContentsProvider().dataSource();
                if (PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource) == -1) {
                    String relationKey = StringUtils.machineFormat("alternate/%s", stringFromOrientation(_pageControl.activeOrientation()));
                    token = PPUniquePageToken.uniquePageTokenForPageNumber(PPUniquePageToken.pageNumberForUniquePageToken(token, relationKey, dataSource), dataSource);
                }
            }

            tableOfContentsProvider().updateContentsSelectionForPageWithToken(token);
        }
    }

    /**
     * Updates the header style only when a page control exists, but refreshes icon states in every
     * case.
     */
    protected void updateToolbar() {
        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }

        refreshToolbarIconStates();
    }

    @SuppressLint("NewApi")
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        PPTheme theme = PPTheme.currentTheme();
        popoverManager = new PPPopoverManager(this, (ViewGroup) findViewById(R.id.popoversContainer));

        if (defaultToolbarLogoResource == -1) {
            defaultToolbarLogoResource = theme.imageForResourceName("toolbarlogo");
        }

        _addToLayout = findViewById(R.id.addtolayout);

        setTableOfContentsContainer((PPTableOfContentsContainer) findViewById(R.id.tableOfContentsContainer));
        tableOfContentsContainer().viewDidLoad();
        // Pushed here and popped in cleanUpAllReferences.
        PromoSlotsManager.sharedInstance().pushDelegate(this);

        // The layout must nest the table-of-contents container directly in a DrawerLayout.
        _drawerContainer = (DrawerLayout) tableOfContentsContainer().getParent();
        // A 20-pixel horizontal gradient is drawn as the drawer's shadow on its start edge.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x20000000, 0x06000000});
        gd.setSize(20, 1);
        _drawerContainer.setDrawerShadow(gd, Gravity.START);

        _drawerContainer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // no-op
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (_tableOfContentsContainer != null) {
                    _tableOfContentsContainer.onDrawerStateChanged();
                }
            }
        });

        setContainerView((FrameLayout) findViewById(R.id.containerView));
        setBackgroundImage((ImageView) findViewById(R.id.backgroundImage));

        _tableOfContentsToolbar = (PPToolbar) findViewById(R.id.tableOfContentsToolbar);
        _tableOfContentsToolbar.setDelegate(this);

        // With a document picker, the page control shows a synopsis when zooming is allowed and
        // sits beside a document actions view. Otherwise it shows a cover and gains a thumbnail
        // strip sized from computeThumbSize.
        if (hasPicker) {
            _documentActionsView = new PPDocumentActionsView(getContext());
            PPViewUtils.addSubview(containerView(), _documentActionsView, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);
            _documentActionsView.setArchiveDocumentAction(_archiveAction);
            PPPagedDocControlWithSynopsis pdc = new PPPagedDocControlWithSynopsis(getContext());
            setPageControl(pdc);
            pdc.setShowSynopsis(canZoomPages);

            PPViewUtils.addSubview(containerView(), pdc, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);
        } else {
            PPPagedDocControlWithCover pdc = new PPPagedDocControlWithCover(getContext());
            setPageControl(pdc);
            PPViewUtils.addSubview(containerView(), pdc, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);

            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            thumbnailControl().setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            thumbnailControl().setVisibility(View.GONE);

            PPViewUtils.addSubview(containerView(), _thumbnailControl, new Rect(0.0f, 0.0f, containerView().getWidth(), theme.scaleToDisplayDensity(150)), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleTopMargin);

            _thumbnailControl.setPageSeparation(10.0f);
            Size sz = computeThumbSize();
            // The computed size is landscape-shaped, so portrait thumbnails use it with the sides
            // swapped.
            _thumbnailControl.setPortraitSize(new Size(sz.height, sz.width));
            _thumbnailControl.setLandscapeSize(new Size(sz.width, sz.height));
        }

        int logo = theme.imageForResourceName("tableofcontentslogo");

        if (logo != 0) {
            _tableOfContentsToolbar.setLogo(logo);
        } else {
            _tableOfContentsToolbar.setTitle(PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
        }

        // Must be set before the paywall, whose frame starts at the toolbar's height.
        setToolbar((PPToolbar) findViewById(R.id.documentToolbar));

        _paywall = new PaywallView(getContext());
        PPViewUtils.addSubview(containerView(), _paywall, new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight() - toolbar().getHeight()), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleTopMargin);
        pageControl().setPaywall(_paywall);

        if (defaultToolbarLogoResource != 0) {
            toolbar().setLogo(defaultToolbarLogoResource);
        }
        // Captured after the default logo is applied, so updateToolbarForPageNumber can restore
        // this colour on pages without a background override.
        _defaultToolbarColor = toolbar().backgroundColor();

        tableOfContentsContainer().setBackgroundColor(theme.colorForKey("TableOfContents.BackgroundColor"));
        containerView().setBackgroundColor(theme.colorForKey("Document.BackgroundColor"));

        int backgroundImage = theme.imageForKey("Document.BackgroundImage");
        if (backgroundImage != 0) {
            backgroundImage().setImageResource(backgroundImage);
        }

        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));

        if (_documentActionsView != null) {
            // The actions view reserves the area from 0.725 of the height, which is also where the
            // page control's thumbnail band ends.
            _documentActionsView.setReservedThumbnailAreaWithTop(0.725f);
        }
        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);
        pageControl().layoutSubviews();
        pageControl().setDelegate(this);
        pageControl().setImageViewingEnabled(true);
        // Page-update monitoring starts only when pages are already loaded.
        pageControl().setMonitorPageUpdates(pageControl().dataSource() != null);
        pageControl().setScrollEnabled(true);
        pageControl().initFontSizeFromUserDefaults();

        _nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");
        updatePageControlColour();

        if (_nightModeEnabled) {
            pageControl().addBodyClass("pp-is-nightmode");
        }

        // A configured body class replaces "pp-is-android"; the phone/tablet and subscriber
        // classes are always added when they apply.
        String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");
        if (bodyClass != null && bodyClass.length() > 0) {
            pageControl().addBodyClass(bodyClass);
        } else {
            pageControl().addBodyClass("pp-is-android");
        }

        pageControl().addBodyClass(PPTheme.isPhone() ? "pp-is-phone" : "pp-is-tablet");

        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        // The user's purchase information, when present, is passed to the pages under
        // "ppUserInfo".
        Dictionary customData = pageControl().customDataDictionary();
        Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
        if (userInfo != null) {
            customData.setObject(userInfo.map(), "ppUserInfo");
        }
        pageControl().setCustomDataDictionary(customData);

        if (_thumbnailControl != null) {
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
        }

        // One result per page is kept, and the control's own bar is hidden because the search
        // toolbar supplies the text.
        _searchControl = new SearchControl(getContext());
        _searchControl.maxResultsPerPage = 1;
        _searchControl.setPlaceholder(PPStringUtils.get(R.string.pugpig_search_placeholder));
        _searchControl.setShowSearchBar(false);
        theme.styleSearchControl(_searchControl, themePrefix);
        // A tap outside the results panel invokes closeSearch by name.
        _searchPopoverView = createPopover(_searchControl, "closeSearch");
        containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        _searchPopoverView.setVisibility(View.GONE);

        _searchToolbar = (PPSearchToolbar) findViewById(R.id.searchToolbar);
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void searchTextChanged(String changed) {
                searchControl().setSearchTerm(changed);
            }

            @Override
            public void startSearch(String text) {
                searchControl().searchText(text);
            }
        });
        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                switch (iconName) {
                    case "back":
                        closeSearch();
                        return true;
                }
                return false;
            }
        });

        // Read once here, so a later change to the visibility setting does not affect scroll
        // handling on this screen.
        final boolean alwaysVisible = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always;
        pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // A double tap on a zoomable full page, without a visible paywall, switches
                // between scale 1 and 5 around the tap point. Returning false lets other listeners
                // see the gesture.
                if ((_currentWebView != null) && (pageControl() != null) && (pageControl().isZoomable()) && (_paywall.getVisibility() == View.GONE) && (pageControl().isFullPageMode())) {
                    float newZoom = (_currentWebView.zoomScale() > 1.0f) ? 1.0f : 5.0f;
                    _currentWebView.zoomToScale(newZoom, e.getX(), e.getY());
                }

                return false; // continue traversing the gesture chain
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                if (!alwaysVisible && !hiddenToolbarForPage) {
                    // Scroll handling is skipped when the toolbar is always visible or has been
                    // hidden for the current page.
                    PPDispatchUtils.performNewSelectorAfterDelay(ContentViewController.this, "updateToolbarForScrollChange", distanceY, 0.0);
                }

                return false;
            }

        });

        // The overlay button is created before addObservers, because a full-page mode change reads
        // it.
        addOverlayButton();

        addObservers();
        toolbar().setDelegate(this);

        // Ensure search popover is drawn above all other elements
        _searchPopoverView.bringToFront();
    }

    @Override
    public void viewDidUnload() {
        // Cleans up before the superclass unloads; the drawer container is destroyed separately
        // after the references are dropped.
        cleanUpAllReferences();

        if (_tableOfContentsContainer != null) {
            _tableOfContentsContainer.destroy();
        }

        super.viewDidUnload();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void viewWillAppear() {
        // Marks the document as being read, then refreshes promos, icons and the header style for
        // the shown page before restarting snapshots and keeping the keyboard hidden.
        super.viewWillAppear();
        DocumentManager.sharedManager().setCurrentlyReadingDocument(_currentDocument);
        promoSlotsChanged();
        refreshToolbarIcons();

        if (pageControl() != null)
            updateToolbarForPageNumber(pageControl().pageNumber());

        scheduleSnapshotter();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        // Snapshots are paused while the screen is hidden; viewWillAppear starts them again.
        if (pageControl() != null)
            pageControl().stopSnapshotting();
    }

    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
        // Resizes the drawer container for the system bars of the orientation being rotated to.
        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), toInterfaceOrientation);
    }
}
