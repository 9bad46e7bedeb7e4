/*
 * Builds the contents model behind a table-of-contents fragment and relays page selection between
 * it and the content view. setDataSource rebuilds the section, article and free-page lists through
 * loadData, then hands them to the subclass through setData once a root view exists. onCreateView,
 * and any later change of orientation or night mode, rebuild the view through inflateView. Lock
 * state is read from the document, so setDocument has to run before setDataSource for the lists to
 * reflect a purchase. The helper holds the content view, theme namespace and data source shared
 * through the provider interface.
 */
package com.altero.pugpig.ui.toc;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.sounds.EditionActionWindow;
import com.altero.pugpig.sounds.SectionActionWindow;
import com.altero.pugpig.ui.audio.AudioPlaylistManager;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.utils.AudioUtils;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.priraro.R;

/**
 * Base of the phone and tablet tables of contents: a fragment provider that turns the data
 * source into sections and articles. Until the document is purchased, the free pages (the
 * editor's picks) form a first, open section and every other page is locked; a locked article
 * is never opened from here. Subclasses inflate their layout into R.id.root and show the data.
 */
public abstract class TableOfContentsBase extends Fragment implements PPAbstractTableOfContentsProvider {

    /**
     * Overwritten by every constructor call, including re-creation of the fragment by the system,
     * and never cleared here.
     */
    private static TableOfContentsBase instance;

    /**
     * Holds the content view, theme namespace, document and data source that the provider methods
     * delegate to.
     */
    private final TableOfContentsHelper tableOfContentsHelper = new TableOfContentsHelper();
    /**
     * Stored and returned, although hasEditMode reports that no edit mode exists.
     */
    private boolean editMode;

    protected View rootView;
    /**
     * Values seen when the view was last built; onConfigurationChanged compares against them to
     * decide whether to rebuild.
     */
    protected int orientation;
    protected boolean nightMode;
    protected LayoutInflater inflater;
    protected Document document;
    protected DocumentExtendedDataSource dataSource;
    protected String buySingleIssueText;
    /**
     * False while the lists are rebuilt and when there is no data source; setData is only called
     * after it becomes true.
     */
    protected boolean populated;
    /**
     * Each section records the index in articles where it starts, so sections and articles must be
     * rebuilt together.
     */
    protected List<ToCSection> sections = new ArrayList<>();
    /**
     * Keyed by the hash code of the section title; titles repeated later in the list share one
     * entry.
     */
    protected Map<Integer, String> sectionMap = new HashMap<>();
    protected List<ToCArticle> articles = new ArrayList<>();
    /**
     * Page numbers, not article indexes, of the unlocked pages; when purchased this holds every
     * page shown.
     */
    protected List<Integer> editorsPicksIdxs = new ArrayList<>();
    /**
     * -1 means no page; this class never assigns it, so subclasses must keep it current.
     */
    protected int selectedPage = -1;

    /**
     * The table of contents made last.
     */
    public static TableOfContentsBase instance() {
        return instance;
    }

    public TableOfContentsBase() {
        instance = this;
    }

    protected abstract void inflateView();

    protected abstract void setData();

    protected abstract void onPageChanged(int pageNumber);

    public int getSelectedPage() {
        return selectedPage;
    }

    /**
     * Opens the page, unless it is locked.
     */
    public void selectPage(int pageNumber) {
        // For an unpurchased document with page 5 not free, nothing happens: no navigation and no
        // onPageChanged.
        if (dataSource != null && (isPurchased() || PPDataSourceUtils.isPageFree(dataSource, pageNumber))) {
            PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, dataSource);
            // A page number with no token is ignored, leaving the highlighted page unchanged.
            if (token != null) {
                contentView().selectPageWithToken(token);
                onPageChanged(pageNumber);
            }
        }
    }

    /**
     * True when the whole document may be read: it is free or it was bought.
     */
    protected boolean isPurchased() {
        // A document that needs no authorisation counts as purchased even when isPurchased() is
        // false.
        return document != null && (!document.requiresAuthorisation() || document.isPurchased());
    }

    // PPAbstractTableOfContentsProvider

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return tableOfContentsHelper.contentView();
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        // Returns this so the call can be chained after construction.
        tableOfContentsHelper.setContentView(contentView, this);
        return this;
    }

    @Override
    public String themeNamespace() {
        return tableOfContentsHelper.themeNamespace();
    }

    @Override
    public void setThemeNamespace(String namespace) {
        tableOfContentsHelper.setThemeNamespace(namespace);
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
        tableOfContentsHelper.setDataSource(dataSource);
        // Lists are rebuilt even before a view exists; setData only runs once onCreateView has set
        // rootView.
        loadData();
        if (populated && rootView != null) {
            setData();
        }
    }

    @Override
    public Document document() {
        return document;
    }

    @Override
    public void setDocument(Document document) {
        this.document = document;
        tableOfContentsHelper.setDocument(document);
        String price = document != null ? PPPurchasesManager.sharedManager().priceStringForDocument(document) : null;
        // Without a store price the button falls back to the localized "Buy" label.
        buySingleIssueText = price != null ? price : StringUtils.getLocalizedString("pugpig_button_docpicker_buy", "Buy");
    }

    @Override
    public boolean editMode() {
        return editMode;
    }

    @Override
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public boolean hasEditMode() {
        return false;
    }

    @Override
    public int drawerLayoutLockMode() {
        return DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        if (token != null && dataSource != null) {
            // Maps the token back to a page number for the subclass; selectedPage is not changed
            // here.
            onPageChanged(PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource));
        }
    }

    @Override
    public View tableOfContentsView() {
        return rootView;
    }

    @Override
    public float tableOfContentsWidth() {
        return -1;
    }

    // Fragment

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // The FrameLayout with id R.id.root is the container subclasses inflate into, and the same
        // view tableOfContentsView returns.
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(R.id.root);
        rootView = root;
        orientation = getResources().getConfiguration().orientation;
        nightMode = PugpigProducts.contentNightMode();
        inflateView();
        return rootView;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean night = PugpigProducts.contentNightMode();
        // Other configuration changes keep the current view; only inflateView runs on a rebuild,
        // not loadData.
        if (rootView != null && (newConfig.orientation != orientation || night != nightMode)) {
            orientation = newConfig.orientation;
            nightMode = night;
            inflateView();
        }
    }

    /**
     * Builds sections and articles from the data source. Pages hidden from the contents are
     * left out, and a section runs while consecutive pages share its name.
     */
    private void loadData() {
        // Fresh lists rather than clear(), so lists handed out earlier are not changed under their
        // holder.
        sections = new ArrayList<>();
        sectionMap = new HashMap<>();
        articles = new ArrayList<>();
        editorsPicksIdxs = new ArrayList<>();
        populated = false;
        if (dataSource == null) {
            return;
        }
        // Read once so every page in this pass is judged against the same purchase state.
        boolean purchased = isPurchased();
        ArrayList<ToCArticle> all = new ArrayList<>();
        for (int page = 0; page < dataSource.numberOfPages(); page++) {
            if (PPDataSourceUtils.shouldHidePageNumberInToC(dataSource, page, purchased)) {
                continue;
            }
            ToCArticle article = articleForPageNumber(page);
            // For an unpurchased edition with pages 0, 1 and 2 where only page 1 is free, pages 0
            // and 2 are locked and editorsPicksIdxs becomes [1].
            article.locked = !purchased && !PPDataSourceUtils.isPageFree(dataSource, page);
            if (!article.locked) {
                editorsPicksIdxs.add(page);
            }
            all.add(article);
        }
        // Free articles are added twice when unpurchased: copies under an open picks section
        // first, then the originals in their own sections.
        if (!purchased && !editorsPicksIdxs.isEmpty()) {
            String picks = StringUtils.getLocalizedString("pugpig_label_toc_editors_picks", "Editor's picks");
            for (ToCArticle article : all) {
                if (!article.locked) {
                    // A copy, so changing its section and firstArticle flag leaves the original
                    // article untouched.
                    ToCArticle pick = article.copy();
                    pick.section = picks;
                    addArticle(pick, false);
                }
            }
        }
        for (ToCArticle article : all) {
            // When unpurchased every regular section is marked locked, even one that holds free
            // articles.
            addArticle(article, !purchased);
        }
        // the web audio player plays the edition from this playlist, limited for a reader without access
        if (document != null && !all.isEmpty() && AudioPlaylistManager.editionHasAudio(document.uuid())) {
            // Passes every shown article, locked ones included; the last argument carries the
            // unpurchased state.
            AudioPlaylistManager.exportPlaylist(document.name(), document.coverImageURL(), all, localURL(), document.uuid(), !purchased);
        }
        populated = true;
    }

    private void addArticle(ToCArticle article, boolean sectionLocked) {
        // Only the last section is compared, so a title that comes back after a different section
        // starts a new section with the same title.
        if (sections.isEmpty() || !sections.get(sections.size() - 1).title.equals(article.section)) {
            // A section starts at the current article count, which is the index its first article
            // will get.
            sections.add(new ToCSection(article.section, sectionLocked, articles.size()));
            sectionMap.put(article.section.hashCode(), article.section);
            article.firstArticle = true;
        }
        articles.add(article);
    }

    private ToCArticle articleForPageNumber(int page) {
        String section = dataSource.sectionForPageNumber(page);
        // Item images are only looked up for a filtered data source; other sources give no image.
        URL imageUrl = dataSource instanceof KGFilteredDataSource ? tableOfContentsHelper.itemImageUrl(page) : null;
        AudioItem audioItem = document != null ? AudioUtils.getAudioFromEntry(document, PPDataSourceUtils.entryForPageNumber(dataSource, page)) : null;
        return new ToCArticle(dataSource.uniqueIdForPageNumber(page), dataSource.titleForPageNumber(page),
                dataSource.summaryForPageNumber(page), dataSource.authorForPageNumber(page),
                section != null ? section : "", dataSource.urlForPageNumber(page), imageUrl, audioItem, page,
                PPDataSourceUtils.propertyForPageNumber(dataSource, page, "http://schema.pugpig.com/attributes", null),
                document != null ? localURL() : null);
    }

    /** The document's cache folder, where its download stores the audio for offline use. */
    private URL localURL() {
        // Requires a non-null document; both callers check this first.
        return URLUtils.fileURLWithPath(document.filePath() + "/Cache/");
    }

    // Audio actions; locked articles carry no audio for the queue

    private static ArrayList<AudioItem> audioItems(List<ToCArticle> items) {
        ArrayList<AudioItem> result = new ArrayList<>();
        for (ToCArticle article : items) {
            // Locked articles and those without audio are dropped, so a popup for an all-locked
            // selection is never shown.
            if (!article.locked && article.audioItem != null) {
                result.add(article.audioItem);
            }
        }
        return result;
    }

    public void showAudioArticlePopup(View anchor, ToCArticle article) {
        ArrayList<AudioItem> items = audioItems(Collections.singletonList(article));
        if (!items.isEmpty()) {
            new AudioActionsPopupWindow(getActivity(), items).showAsDropDown(anchor);
        }
    }

    public void showAudioSectionPopup(View anchor, View animatorView, String sectionName, ArrayList<ToCArticle> items) {
        ArrayList<AudioItem> audio = audioItems(items);
        if (!audio.isEmpty()) {
            // Falls back to animatorView when no anchor is given.
            new SectionActionWindow(getActivity(), sectionName, audio).showAsDropDown(anchor != null ? anchor : animatorView);
        }
    }

    public void showAudioEditionPopup(View anchor, ArrayList<ToCArticle> items) {
        ArrayList<AudioItem> audio = audioItems(items);
        if (!audio.isEmpty()) {
            // An empty name stands in when no document is set.
            new EditionActionWindow(getActivity(), document != null ? document.name() : "", audio).showAsDropDown(anchor);
        }
    }
}
