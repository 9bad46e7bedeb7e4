/*
 * A table-of-contents fragment that turns the data source's pages into sections of article cards,
 * shown by TiledRecyclerViewAdapter with one row per section. setDataSource builds or clears the
 * content; building reads the stored section order and collapsed sections from UserDefaults under
 * keys made from the document's unique name, so the document must be set first. Rows report
 * article taps and expand changes back through the RecyclerViewDelegate methods. In edit mode,
 * rows can be dragged by their handle to reorder sections, and the new order is saved when edit
 * mode is switched off.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.SimpleDividerItemDecoration;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class TiledTableOfContents extends Fragment implements PPAbstractTableOfContentsProvider, RecyclerViewDelegate {

    /**
     * Global switch: when true, every section built by createContent starts collapsed and the
     * saved collapsed list is ignored.
     */
    public static boolean sectionsAreInitiallyCollapsed = false;

    private TableOfContentsHelper tableOfContentsHelper = new TableOfContentsHelper();
    /**
     * Created once in the constructor; it holds the section list, the article lists keyed by
     * section name, and the edit mode of the rows.
     */
    private final TiledRecyclerViewAdapter _adapter;
    private boolean _editMode = false;

    /**
     * Lazily loaded caches of the stored section order and of the collapsed section titles for the
     * current document; null means not loaded yet, and setDocument resets both.
     */
    private ArrayList<String> _orderedSections = null;
    private ArrayList<String> _collapsedSections = null;

    /**
     * Theme width in dp, read when the fragment is created; -1 means that no width was set.
     */
    private float requestedWidth = PPTheme.currentTheme().floatForKey("TableOfContents.Tiled.Width", -1);


    // Public methods:-

    public TiledTableOfContents() {
        super();
        _adapter = new TiledRecyclerViewAdapter(this);
    }

    // PPAbstractTableOfContentsProvider:-

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return tableOfContentsHelper.contentView();
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return tableOfContentsHelper.dataSource();
    }

    @Override
    public Document document() {
        return tableOfContentsHelper.document();
    }

    @Override
    public boolean editMode() {
        return _editMode;
    }

    @Override
    public boolean hasEditMode() {
        return true;
    }


    @Override
    public void contentsItemClicked(PPUniquePageToken token) {
        // Reached when a card in a row is tapped; the content view then selects the page for that
        // token.
        contentView().selectPageWithToken(token);
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        // Returns itself so that creation and initialisation can be chained.
        tableOfContentsHelper.setContentView(contentView, this);
        return this;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        // A null data source empties the list; any other rebuilds the sections and articles from
        // it.
        tableOfContentsHelper.setDataSource(dataSource);
        if (dataSource != null) {
            createContent();
        } else {
            clearContent();
        }
    }

    @Override
    public void setDocument(Document document) {
        tableOfContentsHelper.setDocument(document);
        // Dropping the caches makes the next read load the stored lists of the new document.
        _orderedSections = null;
        _collapsedSections = null;
    }

    @Override
    public void setEditMode(boolean editMode) {
        // The order is only written when leaving edit mode, so drags made during edit mode live
        // only in the adapter until then.
        this._editMode = editMode;

        if (_adapter != null) {
            _adapter.setEditMode(editMode);
        }

        if (!_editMode) {
            saveOrderedSections();
        }
    }

    @Override
    public void setThemeNamespace(String themeNamespace) {
        tableOfContentsHelper.setThemeNamespace(themeNamespace);
    }

    @Override
    public View tableOfContentsView() {
        return tableOfContentsHelper.rootView();
    }

    @Override
    public int drawerLayoutLockMode() {
        return 1;
    }

    @Override
    public float tableOfContentsWidth() {
        // The width is the theme value converted from dp when one was set, otherwise the max-width
        // dimension; both go through the helper's getTableOfContentsWidth.
        float maxWidth = PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_tiled_max_width);

        if (requestedWidth != -1) {
            float reqPix = PPTheme.dpToPixels(requestedWidth);
            return TableOfContentsHelper.getTableOfContentsWidth(reqPix);
        } else {
            return TableOfContentsHelper.getTableOfContentsWidth(maxWidth);
        }
    }

    @Override
    public String themeNamespace() {
        return tableOfContentsHelper.themeNamespace();
    }

    @Override
    public void loadImageViewForPageNumber(ImageView imageView, int pageNum, Size targetSize) {
        tableOfContentsHelper.loadImageViewForPageNumber(imageView, pageNum, targetSize);
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        // A null token leaves the current selection unchanged.
        if (token != null)
            _adapter.setSelectedArticle(token);
    }


    // RecyclerViewDelegate and Fragment overrides:-

    @Override
    public void sectionExpand(String title, boolean expanded) {
        // A section has expanded or collapsed so we need to save the new state to preferences
            saveCollapsedSections();
    }

    @Override
    public void  onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rows are refreshed 100 ms later on the main looper rather than inside this callback, so
        // every holder rebinds and reapplies its colours and state after the change.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {notifyAdapterChanged();}, 100);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SimpleDividerItemDecoration mRowDividers = new SimpleDividerItemDecoration(Application.context());

        // The helper keeps the inflated root and returns it from tableOfContentsView.
        tableOfContentsHelper.setRootView(inflater.inflate(R.layout.tableofcontents_tiled, container, false));

        RecyclerView tocContainer = (RecyclerView) tableOfContentsHelper.rootView().findViewById(R.id.tocContainer);
        if (tocContainer != null) {
            tocContainer.setLayoutManager(new LinearLayoutManager(getActivity()));
            tocContainer.addItemDecoration(mRowDividers);
            tocContainer.setAdapter(_adapter);
            // Dragging starts from each row's drag_section view, the handle the holders show in
            // edit mode; a finished drag moves the section within the adapter.
            DragSortRecycler dragSortRecycler = new DragSortRecycler();

            dragSortRecycler.setViewHandleId(R.id.drag_section);
            dragSortRecycler.setFloatingAlpha(0.4f);
            dragSortRecycler.setAutoScrollSpeed(0.3f);
            dragSortRecycler.setAutoScrollWindow(0.1f);

            dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener()
            {
                @Override
                public void onItemMoved(int from, int to)
                {
                    // Only the adapter's list changes here; the order reaches preferences through
                    // saveOrderedSections when edit mode ends.
                    _adapter.moveSection(from, to);
                }
            });

            dragSortRecycler.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener()
            {
                @Override
                public void onDragStart()
                {
                }

                @Override
                public void onDragStop()
                {
                }
            });

            tocContainer.addItemDecoration(dragSortRecycler);
            tocContainer.addOnItemTouchListener(dragSortRecycler);
            tocContainer.addOnScrollListener(dragSortRecycler.getScrollListener());

        }

        return tableOfContentsHelper.rootView();
    }

    // Private methods:-

    private void createContent() {
        // Theme lookups made while building, including feed styling, resolve in this provider's
        // namespace until the matching pop at the end.
        PPTheme.currentTheme().pushThemeNamespace(themeNamespace());

        // Pre-generate the section header rows based on a sorted list of sections which we store in
        // the user's preferences.
        for (String sectionName : orderedSections())
        {
            // Placeholder rows are created in stored order before any page is read, so sections
            // from earlier runs keep their saved position and new sections are appended after them
            // in page order. contains and indexOf compare against a Section made from the name
            // only, using Section.equals.
            Section preExistingSection = new Section(sectionName);
            if (!_adapter.sections().contains(preExistingSection))
            {
                _adapter.sections().add(preExistingSection);
            }
        }

        // Articles are regrouped from scratch on every build, but sections are not cleared, so
        // rows from a previous build are reused.
        _adapter.articles().clear();
        _adapter.invalidateArticles();

        for (int p = 0; p < dataSource().numberOfPages(); p++) {

            String sectionName = dataSource().sectionForPageNumber(p);

            // Pages whose section name is null or empty get no row and no card.
            if ((sectionName != null) && !sectionName.equals("")) {

                // Example: with stored order News, Sport and pages Sport, Culture, Sport, page 0
                // fills Sport's placeholder and page 1 appends Culture. Page 2 finds Sport already
                // filled, and cleanup drops the unfilled News, leaving Sport then Culture.
                int sectionIndex = _adapter.sections().indexOf(new Section(sectionName));
                Section section;
                if (sectionIndex == -1) {
                    // new section
                    section = new Section(sectionName,dataSource().urlForPageNumber(p), p, !collapsedSections().contains(sectionName));
                    tableOfContentsHelper.styleContentsItemFromFeed(section);
                    _adapter.sections().add(section);
                } else {
                    // section already exists
                    section = _adapter.sections().get(sectionIndex);
                    // A null URL marks a placeholder that no page has filled yet, so the section's
                    // URL, page number and expanded state come from its first page.
                    if (section.url() == null)
                    {
                        section.init(sectionName, dataSource().urlForPageNumber(p), p, !collapsedSections().contains(sectionName));
                        tableOfContentsHelper.styleContentsItemFromFeed(section);
                    }
                }

                if (sectionsAreInitiallyCollapsed)
                    section.setExpanded(false);     // ignore the saved state and start fully collapsed.


                // This token identifies the page for selection, and it is what a card tap sends
                // back through contentsItemClicked.
                PPUniquePageToken pageToken = PPUniquePageToken.uniquePageTokenForPageNumber(p, dataSource());

                Article article = new Article(dataSource().titleForPageNumber(p),      // title
                                                null,                                  // link
                                                PPStringUtils.getShortDurationString(dataSource().dateForPageNumber(p).getTime()),  // dateLabelText
                                                0,                                     // imageResID
                                                sectionName,                           // keyString
                                                dataSource().urlForPageNumber(p),      // thumbUrl
                                                p,                                     // pageNum,
                                                pageToken                              // pageToken
                                              );

                        tableOfContentsHelper.styleContentsItemFromFeed(article);

                        // Articles are grouped by section name in page order; the first article of
                        // a section creates its list.
                        if (!_adapter.articles().containsKey(sectionName))
                        {
                            ArrayList<Article> articleList = new ArrayList<Article>();
                            articleList.add(article);
                            _adapter.articles().put(sectionName, articleList);
                        }
                        else
                        {
                            _adapter.articles().get(sectionName).add(article);
                        }
            }
        } // for p

        // Clean up the list of pre-generated section header rows.
        // REMOVE: Any pre-generated section header rows
        // - that have no articles
        for (Section section : (ArrayList<Section>) _adapter.sections().clone())
        {
            // Placeholders whose URL is still null, and sections with no articles, had no page in
            // this document, so they are dropped. The loop walks a clone so that removing from the
            // live list does not break the iteration.
            if (section.url() == null || !_adapter.articles().containsKey(section.title()))
            {
                _adapter.sections().remove(section);
            }
        }

        // One full refresh after all changes, so the rows rebind against the new sections and
        // articles.
        _adapter.notifyDataSetChanged();

        PPTheme.currentTheme().popThemeNamespace(themeNamespace());
    }

    private ArrayList<String> orderedSections()
    {
        // Loads the stored order once per document, and a missing entry becomes an empty list so
        // callers never get null. The key puts the document's unique name into the prefix, so each
        // document keeps its own order.
        final String ORDERED_SECTIONS_KEY_PREFIX_STRING = "PPTiledTableOfContentsProviderSectionOrder-%s";

        if (_orderedSections != null)
        {
            return _orderedSections;
        }

        UserDefaults userDefaults = new UserDefaults();
        _orderedSections = userDefaults.stringsForKey(StringUtils.machineFormat(ORDERED_SECTIONS_KEY_PREFIX_STRING, document().uniqueName()));
        _orderedSections = (_orderedSections == null) ? new ArrayList<String>() : _orderedSections;

        return _orderedSections;
    }

    private ArrayList<String> collapsedSections()
    {
        // Same lazy, per-document pattern as orderedSections, for the titles of collapsed
        // sections.
        final String COLLAPSED_SECTIONS_KEY_PREFIX_STRING = "PPTiledTableOfContentsProviderCollapsedSections-%s";

        if (_collapsedSections != null)
        {
            return _collapsedSections;
        }

        UserDefaults userDefaults = new UserDefaults();
        _collapsedSections = userDefaults.stringsForKey(StringUtils.machineFormat(COLLAPSED_SECTIONS_KEY_PREFIX_STRING, document().uniqueName()));
        _collapsedSections = (_collapsedSections == null) ? new ArrayList<String>() : _collapsedSections;

        return _collapsedSections;
    }

    private void clearContent() {
        // Empties both adapter collections; the cached stored lists are kept.
        _adapter.sections().clear();
        _adapter.articles().clear();
        _adapter.notifyDataSetChanged();
    }

    private void saveOrderedSections()
    {
        // Does nothing until orderedSections has been loaded. Otherwise the stored list is
        // replaced by the adapter's section titles in their displayed order and written out.
        final String ORDERED_SECTIONS_KEY_PREFIX_STRING = "PPTiledTableOfContentsProviderSectionOrder-%s";

        if (_orderedSections == null || _adapter == null)
        {
            return;
        }

        UserDefaults userDefaults = new UserDefaults();

        _orderedSections.clear();

        for (Section section : _adapter.sections()) {
            _orderedSections.add(section.title());
        }

        String saveKey = StringUtils.machineFormat(ORDERED_SECTIONS_KEY_PREFIX_STRING, document().uniqueName());
        userDefaults.setObject(_orderedSections, saveKey);
        userDefaults.synchronize();
    }

    private void saveCollapsedSections()
    {
        // Rebuilds the collapsed list from every section's current expanded flag and writes out
        // the whole list. collapsedSections is called first so the cache exists before
        // _collapsedSections is used directly.
        final String COLLAPSED_SECTIONS_KEY_PREFIX_STRING = "PPTiledTableOfContentsProviderCollapsedSections-%s";

        UserDefaults userDefaults = new UserDefaults();

        collapsedSections().clear();

        for (Section section : _adapter.sections()) {
            if (!section.expanded())
            {
                _collapsedSections.add(section.title());
            }
        }

        String saveKey = StringUtils.machineFormat(COLLAPSED_SECTIONS_KEY_PREFIX_STRING, document().uniqueName());
        userDefaults.setObject(_collapsedSections, saveKey);
        userDefaults.synchronize();
    }

    private void notifyAdapterChanged()
    {
        // Rebinds every row, which reapplies colours, selection and expand state.
        if (_adapter != null)
            _adapter.notifyDataSetChanged();
    }
}
