/*
 * Shows the document picker screen and keeps it in step with filters, search, promos, sign-in
 * state and connectivity. viewDidLoad finds the views in the layout and picks a filter manager:
 * the filter bar, or the drawer menu when the theme hides the bar. It restores the saved picker
 * position and filter index from the app delegate, registers event selectors by name and schedules
 * the first refresh. A refresh either fades out the old views and rebuilds, or rebuilds at once,
 * through refreshDocumentPickerImpl. The picker then reports each rendered view back to
 * documentPickerWillRenderDocument, which collects the views into _documentViews and fades them in
 * once the last document has rendered. Notifications and reachability callbacks reach methods by
 * string name, so renaming those private methods breaks the wiring.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPAnimation;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DocumentPickerViewController extends AppCompatViewController
    implements DocumentPickerDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler {

    /**
     * Views collected during one render pass, plus the hero and promo views that updatePromoSlots
     * adds. Each refreshDocumentPickerImpl replaces it with a new list, and the fade-out and
     * staggered fade-in both read from it.
     */
    private ArrayList<View> _documentViews;
    /**
     * Document selected when the saved position was restored. animateViewsIn skips its view so it
     * does not fade, and the field is cleared after the first animated pass.
     */
    private Document _selectedDocument;

    /**
     * Static, so every instance shares it. refreshDocumentPickerImpl sets it to true, and it
     * returns to false once the view of the picker's last document has rendered. Only while it is
     * true are rendered views collected.
     */
    private static boolean _animateRefresh;
    private PPToolbar                   _toolbar;
    private PPSearchToolbar             _searchToolbar;
    private PPDocumentPicker            _docPicker;
    private PPDocumentPickerFilterManager _activeFilterManager;
    private ImageView                   _backgroundImage;

    private DrawerLayout _filtersDrawer;
    /**
     * Makes sure at most one reachability observer is registered. It is set when the picker is
     * empty while offline, and cleared by updateConnectivity or checked again in viewDidUnload.
     */
    private boolean _observingNetwork;
    private DocumentManager _documentManager;
    private AppDelegate _appDelegate;
    /**
     * Last filter index the user settled on. filterClicked returns to it when the chosen filter
     * holds a single pinned document, which is opened instead of shown.
     */
    private int previousFilterIndex = 0;
    private View _container;
    private PPPopoverManager popoverManager;

    private AppDelegate appDelegate() {
        return _appDelegate;
    }

    private void setAppDelegate(AppDelegate appDelegate) {
        this._appDelegate = appDelegate;
    }

    private DocumentManager documentManager() {
        return _documentManager;
    }

    private void setDocumentManager(DocumentManager documentManager) {
        this._documentManager = documentManager;
    }

    private PPDocumentPicker docPicker() {
        return _docPicker;
    }
    /**
     * Destroys the old picker before replacing it, so setDocPicker(null) in viewDidUnload also
     * releases it. Cover long-click actions are installed only when the context-menu title string
     * is non-empty. After an action, the list is rebuilt only while the downloaded filter is
     * current.
     */
    private void setDocPicker(PPDocumentPicker docPicker) {
        if (_docPicker != docPicker) {
            if (_docPicker != null) {
                _docPicker.destroy();
            }
            _docPicker = docPicker;
            if (docPicker != null && PPStringUtils.get(R.string.pugpig_title_docpicker_contextmenu).length() > 0 )
                _docPicker.setCoverLongClick(new RunnableWith<Document>() {
                    @Override
                    public void run(final Document doc) {
                        PPDocumentUtils.actionsDialog( doc, new RunnableWith<Document>() {
                            @Override
                            public void run(Document doc) {
                                if( filterManager().currentFilter() instanceof PPDownloadedDocumentFilter )
                                    refreshDocumentPickerImpl();
                            }
                        } );
                    }
                });
        }
    }
    private PPToolbar toolbar() {
        return _toolbar;
    }
    private void setToolbar(PPToolbar _toolbar) {
        this._toolbar = _toolbar;
    }
    private PPDocumentPickerFilterManager filterManager() {
        return _activeFilterManager;
    }
    private void setFilterManager(PPDocumentPickerFilterManager filterManager) {
        _activeFilterManager = filterManager;
    }
    private ImageView backgroundImage() {
        return _backgroundImage;
    }
    private void setBackgroundImage(ImageView backgroundImage) {
        this._backgroundImage = backgroundImage;
    }

    private ArrayList<View> documentViews() { return _documentViews; }
    private void setDocumentViews(ArrayList documentViews) { this._documentViews = documentViews; }

    private void setSelectedDocument(Document _selectedDocument) {
        this._selectedDocument = _selectedDocument;
    }

    /**
     * Hands the picker layout to the superclass, which inflates it; viewDidLoad then looks up the
     * views by id.
     */
    public DocumentPickerViewController() {
        super( R.layout.documentpickerview );
    }

    @Override
    public void init()
    {
        // setup runs before the orientation lock is applied, so the managers and observers exist
        // first.
        super.init();
        setup();
        PPTheme.currentTheme().setOrientation(this, "Picker.LockOrientation");
    }

    private void setup()
    {
        setDocumentManager(DocumentManager.sharedManager());
        setAppDelegate((AppDelegate) Application.delegate());

        // Observers are bound by method name, so "refreshAuthStatus" and "refreshDocumentPicker"
        // must match the private methods below. viewDidUnload removes both.
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "refreshDocumentPicker", "PPDocumentSetChanged", null);
        setOnBackPressedHandler(this);
    }

    /**
     * The picker position and filter are restored from the app delegate in viewDidLoad instead.
     */
    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        // Skips the default state restoration
    }

    public void viewDidDisappear() {
        super.viewWillDisappear();
    }

    /**
     * The order of steps matters here. The picker and filter manager must exist before
     * addFiltersToManager, restorePosition and setCurrentFilterIndex run. The first refresh is
     * posted 200 ms later on the main looper rather than run inline.
     */
    public void viewDidLoad() {
        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();
        _container = findViewById(R.id.container);

        // PopoverManager
        popoverManager = new PPPopoverManager(this, (ViewGroup) findViewById(R.id.popoversContainer));

        // Icons for multiple toolbars ...
        final PPToolbarDelegate toolbarDelegate = new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                // Returns true when the icon was handled and false otherwise, so unknown icon
                // names fall through to other handlers. "filtermenu" only opens the drawer when
                // the layout has one.
                switch (iconName) {
                    case "filtermenu":
                        if (_filtersDrawer != null)
                            _filtersDrawer.openDrawer(Gravity.START);
                        return true;
                    case "search":
                        return showSearch();
                }
                return false;
            }
        };

        _filtersDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        setDocPicker((PPDocumentPicker)findViewById(R.id.documentPicker));

        // The filter options
        PPFilterBar filtersBar = (PPFilterBar)findViewById(R.id.filtersToolbar);
        // The filter bar is the default. When it is used, the drawer is locked closed so its menu
        // cannot be swiped open. Otherwise the bar is hidden, the drawer's menu acts as filter
        // manager, and the drawer's own toolbar shares the icon delegate.
        if (theme.booleanForKey("Picker.ShowFilterBar", true)) {
            setFilterManager(filtersBar);
            _filtersDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            filtersBar.setVisibility(View.GONE);
            setFilterManager((PPDocumentPickerFilterManager)findViewById(R.id.filtersMenu));
            PPToolbar drawerToolbar = (PPToolbar) findViewById(R.id.filtersMenuToolbar);
            drawerToolbar.setDelegate(toolbarDelegate);
        }

        // The top toolbar
        setToolbar((PPToolbar)findViewById(R.id.documentPickerToolbar));
        toolbar().setDelegate(toolbarDelegate);
        String title = PPStringUtils.get(R.string.pugpig_title_docpicker_toolbar);
        // An empty toolbar title string makes the toolbar show the logo drawable instead.
        if (!TextUtils.isEmpty(title))
            toolbar().setTitle(title);
        else
            toolbar().setLogo(R.drawable.logo);

        setBackgroundImage((ImageView)findViewById(R.id.documentPickerBackground));
        resetToolbarIcons();

        // Theme
        view().setBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));

        // A result of 0 leaves the background image at whatever the layout set.
        if (theme.imageForKey("Picker.BackgroundImage") != 0)
            backgroundImage().setImageResource(theme.imageForKey("Picker.BackgroundImage"));


        // Pushed here and popped in viewDidUnload, so the pair must stay balanced.
        PromoSlotsManager.sharedInstance().pushDelegate(this);
        docPicker().setDelegate(this);

        appDelegate().addFiltersToManager(filterManager());

        // Restores the saved position. If that selects no document but the saved position has a
        // "location", the content is scrolled to that offset instead.
        docPicker().restorePosition(appDelegate().docPickerPosition());
        setSelectedDocument(docPicker().selectedDocument());
        if (docPicker().selectedDocument() == null && appDelegate().docPickerPosition() != null && appDelegate().docPickerPosition().objectForKey("location") != null)
            docPicker().setContentOffset((Point)(appDelegate().docPickerPosition().objectForKey("location")));

        // Starts from the saved index. A pending display name overrides it when it resolves, -1
        // meaning no match, and is then cleared so it applies only once. Example: saved index 2
        // and a name that maps to 4 gives 4; an unknown name keeps 2.
        int filterIndex = _appDelegate.docPickerFilterIndex();
        if (!TextUtils.isEmpty(_appDelegate.docPickerFilterName())) {
            int idx = _activeFilterManager.filterIndexForDisplayName(_appDelegate.docPickerFilterName());
            if (idx != -1)
                filterIndex = idx;
            _appDelegate.setDocPickerFilterName(null);
        }
        // make sure the selected document appears in the filter being displayed
        if (_selectedDocument != null && !filterManager().documentsForFilterIndex(filterIndex).contains(_selectedDocument))
            filterIndex = 0;

        filterManager().setCurrentFilterIndex(filterIndex);

        // The named methods are invoked on these control events. The selection and filter-click
        // wiring both use event code 2.
        docPicker().addActionForControlEvents(this, "documentSelectionChanged",      2);
        docPicker().addActionForControlEvents(this, "documentPrimaryActionTriggered", PPDocumentPicker.UIControlEventPrimaryActionTriggered);

        filterManager().addActionForControlEvents(this, "filterClicked", 2);

        _searchToolbar = (PPSearchToolbar)findViewById(R.id.searchToolbar);
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void searchTextChanged(String text) {
                // Each text change filters the list again, so the results follow every keystroke.
                searchDocuments(text);
            }

            @Override
            public void startSearch(String text) {

            }
        });
        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            public boolean handleIconClick(String iconName) {
                switch (iconName) {
                    case "back":  return hideSearch();
                }
                return false;
            }
        });
        // The search toolbar copies the main toolbar's colours so that switching between them is
        // seamless.
        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());

        final DocumentPickerViewController controller = this;
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> controller.refreshDocumentPicker(),
                200);
    }

    /**
     * searchDocuments(null) restores the full list for the current filter. The keyboard is
     * dismissed through the container's window token. Returns true so the back icon counts as
     * handled.
     */
    private boolean hideSearch() {
        searchDocuments(null);

        //hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(_container.getWindowToken(), 0);

        _searchToolbar.setVisibility(View.GONE);
        _searchToolbar.setSearchText("");
        return true;
    }

    private boolean showSearch() {
        _searchToolbar.setVisibility(View.VISIBLE);

        // Depends on the search toolbar's child at index 2 being a LinearLayout whose first child
        // is the EditText; any other layout makes these casts fail. With empty text the toolbar
        // takes focus for typing; with existing text it clears focus and leaves the current
        // results on screen.
        View actionView = ((LinearLayout) _searchToolbar.getChildAt(2)).getChildAt(0);
        EditText searchText = (EditText) actionView;
        if (searchText == null || searchText.getText() == null || searchText.getText().length() == 0) {
            _searchToolbar.takeFocus();
        }
        else {
            _searchToolbar.clearFocus();
        }

        return true;
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // Asks for a layout pass 0.1 s later rather than immediately.
        if (docPicker() != null)
            Dispatch.performSelectorAfterDelay(docPicker(), "requestLayout", null, 0.1f);

        KGAnalyticsManager.sharedInstance().setScreenStorefront();
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
    }

    @Override
    public void viewDidUnload() {
        // Saves the position first, because setPickerPosition returns early once
        // setDocPicker(null) below has cleared the picker.
        setPickerPosition();

        if (_observingNetwork)
            NetworkReachability.removeObserver( this );

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);

        PromoSlotsManager.sharedInstance().popDelegate(this);

        setDocPicker(null);
        setBackgroundImage(null);
        setFilterManager(null);

        // popoverManager is only created in viewDidLoad, so it may still be null here.
        if( popoverManager != null ) {
            popoverManager.destroyAll();
        }

        super.viewDidUnload();
    }

    public void willRotateToInterfaceOrientation( int nOrientation )
    {
        super.willRotateToInterfaceOrientation( nOrientation );
        // Resizes the container for the system bars of the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, nOrientation);
    }

    public void didReceiveMemoryWarning() {
        PPLog.Log( "DPVC: didReceiveMemoryWarning" );
        super.didReceiveMemoryWarning();
    }

    @Override
    public boolean hasHandledBackPress() {
        // Back press priority is the fragment back stack first, then a visible search bar, and
        // otherwise closing the app. The method always returns true, so no default back behaviour
        // runs.
        if( getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
            getSupportFragmentManager().popBackStack();
        }
        else if (_searchToolbar != null && _searchToolbar.getVisibility() == View.VISIBLE) {
            hideSearch();
        }
        else {
            appDelegate().closeApp();
        }

        return true;
    }

    @Override
    public String presentPopover(@NonNull Fragment fragment, @Nullable FrameLayout.LayoutParams layoutParams, String tag) {
        // These popover calls delegate to the manager created in viewDidLoad.
        return popoverManager.present(fragment, layoutParams, tag);
    }

    @Override
    public void destroyPopover(String tag) {
        popoverManager.destroy(tag);
    }

    @Override
    public void hidePopover(String tag) {
        popoverManager.hide(tag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    //region Filters

    public void applyPendingFilter(String pendingFilterName) {
        // Switches only when the name resolves and differs from the current index, then runs
        // filterClicked so the switch takes the same path as a user tap. The pending name is
        // cleared in every case.
        if (_activeFilterManager != null && pendingFilterName != null) {
            int filterIndex = _activeFilterManager.filterIndexForDisplayName(pendingFilterName);
            if (filterIndex != -1 && filterIndex != _activeFilterManager.currentFilterIndex()) {
                _activeFilterManager.setCurrentFilterIndex(filterIndex);
                filterClicked();
            }
        }

        _appDelegate.setDocPickerFilterName(null);
    }

    public void filterClicked() {

        // A filter holding exactly one document with pinned categories opens that document and
        // restores previousFilterIndex without saving anything. Example: with previous index 1,
        // tapping filter 3 that holds one pinned document opens it and returns to filter 1. In
        // every other case the new index is recorded and saved, the list is refreshed and scrolled
        // to the top.
        KGAnalyticsManager.sharedInstance().trackFilterClicked(filterManager().currentFilter().displayName());

        ArrayList<Document> docs = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
        if (docs != null && docs.size() == 1) {

            Document doc = docs.get(0);
            final String pinnedDocScheme = "http://schema.pugpig.com/filtergroup#~pinned";
            // A non-null category list for the pinned scheme marks the document as pinned.
            if (doc.categoriesWithScheme(pinnedDocScheme) != null) {

                PPDocumentUtils.open(doc);
                filterManager().setCurrentFilterIndex(previousFilterIndex);
                return;
            }
        }

        previousFilterIndex = filterManager().currentFilterIndex();

        setFilterPosition();
        setPickerPosition();
        refreshDocumentPicker();
        docPicker().setContentOffset(new Point(0, 0));
    }

    /**
     * Saves the current filter index to the app delegate. If nothing is selected, it also selects
     * the filter's first document so that the saved position names one.
     */
    private void setFilterPosition() {
        if (filterManager() != null) {
            appDelegate().setDocPickerFilterIndex(filterManager().currentFilterIndex());

            if (docPicker().selectedDocument() == null && filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).size() > 0) {
                docPicker().setSelectedDocument(filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).get(0));
            }
        }
    }

    //endregion

    // Document selection
    private void documentPrimaryActionTriggered()
    {
        // When the state is 3, the download is cancelled, unless it failed with cause -5. A
        // non-draft document that needs authorisation, is not purchased and can be bought on its
        // own starts a purchase. Anything else is opened as a normal selection.
        Document doc = docPicker().selectedDocument();

        if (doc.state() == 3) {
            if (!(doc.downloadFailed() && (doc.downloadFailureCause() == -5))) {
                KGAnalyticsManager.sharedInstance().trackDownloadCancelled(doc);
                doc.cancelDownload();
            }
        } else if (!doc.isDraft() && doc.requiresAuthorisation() && !doc.isPurchased() && PPPurchasesManager.sharedManager().canBuySingleDocument(doc)) {
            PPDocumentUtils.purchase(doc, PPDocumentUtils.RequestedBy.User);
        } else
            documentSelectionChanged();
    }

    public void documentSelectionChanged()
    {
        // The position is saved before opening, so a later return to the picker lands on this
        // document.
        Document doc = docPicker().selectedDocument();
        setPickerPosition();
        if (doc != null) {
            PPDocumentUtils.open(doc);
        }
    }

    private void setPickerPosition()
    {
        // Skipped once the picker is gone. If nothing is selected, it selects the first document
        // of the whole document manager, not of the current filter, before saving the position.
        if (docPicker() == null)
            return;

        if (docPicker().selectedDocument() == null && documentManager().documents().size() > 0) {
            docPicker().setSelectedDocument(documentManager().documents().get(0));
        }

        appDelegate().setDocPickerPosition(docPicker().currentPosition());
    }

    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View controlsView) {

    }
    /**
     * Returns true for every removal and has no other effect.
     */
    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View controlsView){
        return true;
    }
    public void documentPickerDidRefreshDocument( AbstractDocumentPicker picker, Document document, View documentView ) {
    }
    public void documentPickerWillRenderDocument( AbstractDocumentPicker picker, Document document, final View documentView, float verticalOffset ) {

        // While the flag is set, every rendered view is collected. When the rendered document is
        // the last in the picker's list, the collected views fade in in sorted order, and both the
        // flag and _selectedDocument are cleared. Example: with 5 documents, views for indexes 0
        // to 3 are only collected, and index 4 triggers the fade. If the last document never
        // renders, collection continues.
        if (_animateRefresh ) {
            if( docPicker() != null )
            {
                documentViews().add(documentView);

                ArrayList<Document> docs = docPicker().documents();
                if (docs  != null && docs.indexOf(document) == docs.size()-1) {

                    animateViewsIn(orderedViews());
                    _animateRefresh = false;
                    setSelectedDocument(null);
                }
            }
        }
    }

    private boolean shouldShowPromo(PromoSlot promo) {
        // A promo with filter keys shows only when there is no current filter, or the current
        // filter's internal name is in its keys, and the manager agrees. A promo without keys
        // depends on the manager alone.
        if (promo.filterKeys() != null) {
            PPDocumentFilter docFilter = filterManager().currentFilter();
            return (docFilter == null || promo.filterKeys().contains(docFilter.internalName()))
                    && PromoSlotsManager.sharedInstance().shouldShowPromo(promo);
        }
        else
            return PromoSlotsManager.sharedInstance().shouldShowPromo(promo);
    }

    private void refreshDocumentPicker()
    {
        // Filters are added again because this runs when the document set or sign-in state
        // changes. When the picker already shows documents that differ from the filter's
        // documents, the old views fade out over 100 ms before the rebuild. Equal lists cause no
        // rebuild, and an empty picker rebuilds at once. The selection is cleared whenever the
        // picker had documents.
        if (filterManager() != null)
            appDelegate().addFiltersToManager(filterManager());

        resetToolbarIcons();

        if (filterManager() != null && docPicker() != null) {
            if (docPicker().documents() != null && docPicker().documents().size() > 0) {
                docPicker().setSelectedDocument(null);
                if (!PPArrayUtils.arraysAreEqual(docPicker().documents(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()))) {
                    // Fade out the current views, then show the new documents
                    PPAnimation.GenericAnimation anim = new PPAnimation.GenericAnimation(100, new RunnableWith<Float>() {
                        @Override
                        public void run(Float interpolatedTime) {
                            for (View view : documentViews()) {
                                // At the final frame (time 1.0), views that are still fully opaque
                                // are left alone. The end runnable resets every view to alpha 1
                                // before the rebuild, so reused views do not stay invisible.
                                if (view.getAlpha() < 1.0f || interpolatedTime < 1.0f)
                                    view.setAlpha(1.0f - interpolatedTime);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            for (View view : documentViews()) {
                                view.setAlpha(1.0f);
                            }
                            refreshDocumentPickerImpl();
                        }
                    });
                    docPicker().startAnimation(anim);
                }
            } else {
                refreshDocumentPickerImpl();
            }
        }
    }

    private void refreshAuthStatus() {
        // Promos are refreshed first because their visibility can depend on sign-in state; the
        // icons and list follow.
        promoSlotsChanged();
        resetToolbarIcons();
        refreshDocumentPicker();
    }

    private void resetToolbarIcons() {

        if (toolbar() != null) {
            // The global search icon's validity must be set before resetIcons rebuilds the icons.
            toolbar().setIconValidity("globalsearch", GlobalSearchViewController.canPerformGlobalSearch());
            toolbar().resetIcons();
        }
    }

    private void refreshDocumentPickerImpl()
    {
        // Skipped after viewDidUnload has cleared the filter manager, or when no activity is on
        // top. The delayed retry in the two-argument version calls this name.
        if (filterManager() == null || Application.topActivity() == null)
            return;

        refreshDocumentPickerImpl(filterManager().currentFilter(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()));
    }

    private void refreshDocumentPickerImpl( PPDocumentFilter fltr, ArrayList docs )
    {
        // Rebuilds with the given filter and documents. A null filter, as passed by search, leaves
        // the blank message and promos untouched. The hero is hidden under the downloaded filter.
        _animateRefresh = true;

        setDocumentViews(new ArrayList());

        PPTheme theme = PPTheme.currentTheme();

        boolean showHero = theme.booleanForKey("Picker.ShowHero", true);

        // True for every filter but the downloaded one. While it is true, the app delegate is
        // still loading and the list is empty, the picker is cleared and a retry runs 2.0 s later.
        // Example: the all-issues filter with 0 documents during loading waits and retries, while
        // the downloaded filter with 0 documents shows its blank message at once. A null list also
        // takes the retry path.
        boolean shouldLoadDownloadedIssuesLater = true;
        if (fltr != null) {
            if (fltr instanceof PPAllDocumentFilter) {
                shouldLoadDownloadedIssuesLater = true;
                docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_allissues));
                updatePromoSlots(true);
            } else {
                if (fltr instanceof PPDownloadedDocumentFilter) {
                    shouldLoadDownloadedIssuesLater = false;
                    docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_downloaded));
                    updatePromoSlots(true);
                    showHero = false;
                } else if (fltr instanceof PPGroupedDocumentFilter) {
                    docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_filtered));
                    updatePromoSlots(true);
                }
            }
        }
        docPicker().showHero = showHero;

        if (docs != null && !(shouldLoadDownloadedIssuesLater && appDelegate().isLoading() && docs.size() == 0)) {

                docPicker().setDocuments(docs);
        }
        else {
                PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocumentPickerImpl", null, 2.0f);
                docPicker().setDocuments(null);
        }

        // An empty picker while offline registers a single reachability observer, which triggers
        // updateConnectivity once the network is back.
        if (docPicker().documents() == null || docPicker().documents().size() == 0) {
            if (!NetworkReachability.isNetworkReachable() && !_observingNetwork) {
                _observingNetwork = true;
                NetworkReachability.addObserver( this, "updateConnectivity" );
            }
        }
    }

    public void promoSlotsChanged() {
        // Promo manager callback: rebuilds the promo lists, then the document list.
        updatePromoSlots(true);
        refreshDocumentPickerImpl();
    }

    /**
     * Banners are always recomputed. The old hero and slot views are removed from documentViews
     * before they are replaced, so stale views are never animated. When showHeroAndPromoSlots is
     * false, as during search, the hero and slots stay empty.
     */
    private void updatePromoSlots(boolean showHeroAndPromoSlots) {
        if (docPicker() == null)
            return;

        PromoSlotsManager manager = PromoSlotsManager.sharedInstance();

        ArrayList<PromoSlot> bannerPromos = manager.promosWithBlock(new Predicate<PromoSlot>() {

            @Override
            public boolean test(PromoSlot promoSlot) {
                return "banner".equals(promoSlot.placement()) && shouldShowPromo(promoSlot);
            }
        } );
        docPicker().setBannerPromos(bannerPromos);

        if (documentViews() != null) {
            if (docPicker().heroPromo() != null)
                documentViews().remove(docPicker().heroPromo());
            if (docPicker().promoSlots() != null)
                documentViews().removeAll(docPicker().promoSlots());
        }

        // Restores _animateRefresh on exit to the value it had on entry.
        boolean animateRefreshOnEntry = _animateRefresh;
        // While the hero and slots are set below, the flag is true whatever its value on entry.
        _animateRefresh = true;

        docPicker().setHeroPromo(null);
        docPicker().setPromoSlots(null);
        if (showHeroAndPromoSlots) {

            PromoSlot heroPromo = null;
            // Takes the first hero promo that passes shouldShowPromo and ignores the rest.
            ArrayList<PromoSlot> heroPromos = manager.promosWithPlacement("hero");
            if (heroPromos != null) {

                for (PromoSlot promo : heroPromos) {
                    if (shouldShowPromo(promo)) {
                        heroPromo = promo;
                        break;
                    }
                }
            }

            docPicker().setHeroPromo(heroPromo);
            docPicker().setPromoSlots(manager.promosWithBlock(new Predicate<PromoSlot>() {
                @Override
                public boolean test(PromoSlot promo) {
                    // Slot promos are the ones with no placement at all.
                    return promo.placement() == null && shouldShowPromo(promo);
                }
            }));

            // The new hero and slot views join documentViews so they fade in with the documents.
            if (documentViews() != null) {
                if (docPicker().heroPromo() != null)
                    documentViews().add(docPicker().heroPromo());
                if (docPicker().promoSlots() != null)
                    documentViews().addAll(docPicker().promoSlots());
            }
        }

        _animateRefresh = animateRefreshOnEntry;
    }

    private void animateViewsIn(final ArrayList<View> orderedViews) {
        // A view counts as on screen when it is VISIBLE and its bounds, converted into picker
        // coordinates, intersect the picker. The delay counter advances only for views that fade,
        // so the first starts after 0.15 s and the second after 0.30 s, each fading over 0.4 s.
        // Off-screen views and the view of the selected document keep their current alpha.
        int index = 1;
        for (int i = 0; i < orderedViews.size(); i++) {
            View view = orderedViews.get(i);
            // Decide if it really is currently onscreen
            Rect viewBounds = PPViewUtils.convertRect(docPicker(), new Rect(0, 0, view.getWidth(), view.getHeight()), view);
            boolean visible = view.getVisibility() == View.VISIBLE
                    && PPViewUtils.rectIntersectsRect(new Rect(0, 0, docPicker().getWidth(), docPicker().getHeight()), viewBounds);

            Document doc = docPicker().documentForView(view);
            if (doc == _selectedDocument)
                visible = false;

            if (visible) {
                fadeInView(view, 0.4f, index++ * 0.15f);
            }
        }
    }

    /**
     * Sorts by left edge, then by top edge, so views run column by column. Example: (0,100) comes
     * before (0,200), which comes before (300,0).
     */
    private static class ViewComparator implements Comparator<Object> {
        @Override
        public int compare(Object arg0, Object arg1)
        {
            View docViewA = (View)arg0;
            View docViewB = (View)arg1;

            if (docViewA.getLeft() > docViewB.getLeft())
                return 1;
            else if (docViewA.getLeft() < docViewB.getLeft())
                return -1;
            else if (docViewA.getTop() > docViewB.getTop())
                return 1;
            else if (docViewA.getTop() < docViewB.getTop())
                return -1;

            return 0;
        }
    }

    private ArrayList<View> orderedViews() {
        // Sorts a clone so that documentViews keeps its own order.
        ArrayList<View> results = (ArrayList<View>)documentViews().clone();
        Collections.sort(results, new ViewComparator());
        return results;
    }

    private void fadeInView(final View view, final float duration, final float delay) {
        // Alpha is set to 0 at once so the view stays hidden during the delay. The animation then
        // runs on the main looper, with the progress value 0 to 1 used directly as alpha.
        view.setAlpha(0);

        final View finalView = view;

        final PPAnimation.GenericAnimation anim = new PPAnimation.GenericAnimation((long)(duration * 1000),new RunnableWith<Float>() {
            @Override
            public void run(Float param) {
                finalView.setAlpha(1.0f * param);
            }
        }, null);

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> finalView.startAnimation(anim), (long) (delay*1000.0f));
    }

    // PromoSlotsManagerDelegate
    public boolean promoSlotDidClickLink( final PromoSlot promo, final URL url ) {
        return appDelegate().promoSlotClick(promo);
    }
    public void promoSlotDidExecuteCommand( final PromoSlot promo, final URL url ) {
        appDelegate().promoSlotExecute(promo);
    }

    public static void handleOnclick(View v) {
        // The tag text before the first '.' is passed to Class.forName as the class name. The rest
        // names a no-argument method, which is called on a new instance made with the public
        // no-argument constructor. Reflection errors are only logged. A tag with no '.' makes
        // substring throw, and none of these catches handle that.
        String target = v.getTag().toString();
        try {
            Class<?> clazz = Class.forName(target.substring(0,target.indexOf(".")));
            final Constructor<?> cons = clazz.getConstructor();

            Method method = clazz.getDeclaredMethod( target.substring(target.indexOf(".")+1));

            method.setAccessible(true);

            method.invoke(cons.newInstance());
        } catch (NoSuchMethodException e) {
            PPLog.Log("NoSuchMethodException: %s", e.getMessage());
        } catch (IllegalAccessException e) {
            PPLog.Log("IllegalAccessException: %s", e.getMessage());
        } catch (InstantiationException e) {
            PPLog.Log("InstantiationException: %s", e.getMessage());
        } catch (InvocationTargetException e) {
            PPLog.Log("InvocationTargetException: %s", e.getMessage());
        } catch (ClassNotFoundException e) {
            PPLog.Log("ClassNotFoundException: %s", e.getMessage());
        }
    }

    private void updateConnectivity() {
        // Runs once the network is reachable again. The observer is removed and the flag cleared,
        // so a later empty, offline refresh can observe again. The app delegate is then asked to
        // refresh the documents, passing false.
        _observingNetwork = false;
        NetworkReachability.removeObserver(this);

        appDelegate().refreshDocumentsAndDownload(false);
    }

    private void searchDocuments(String searchText) {
        // Null or empty text restores the current filter's list. Otherwise the match is a
        // case-insensitive substring test on the name or description, within the current filter
        // only. Example: "news" matches "Weekly News". The picker rebuilds only when the result
        // differs from what it shows; promos are hidden, the filter is passed as null and the list
        // scrolls to the top.
        if (filterManager() == null) {
            return;
        }

        if (searchText == null || searchText.isEmpty()) {
            refreshDocumentPickerImpl();
            return;
        }

        // begin search
        ArrayList<Document> docs = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());

        // filter on match title or description
        String filterText = searchText.toLowerCase();
        ArrayList<Document> filteredDocs = new ArrayList<Document>();
        for( Document doc: docs ) {
            if (doc.name().toLowerCase().contains(filterText) ||
                    doc.description().toLowerCase().contains(filterText)) {

                filteredDocs.add(doc);
            }
        }

        if (!PPArrayUtils.arraysAreEqual(filteredDocs, docPicker().documents())) {
            updatePromoSlots(false);
            refreshDocumentPickerImpl(null, filteredDocs);
            docPicker().setContentOffset(new Point(0, 0));
        }
    }
}
