/*
 * Drives the tablet table of contents: a section list on one side and, beside it, the articles of
 * the selected section under sticky section headers, plus the edition cover, title, summary,
 * purchase buttons and a play-all-audio button. inflateView rebuilds the whole layout for the
 * current orientation and night mode, rebinds the views, creates fresh adapters and replays
 * setData if data was already loaded. setData and onPageChanged both go through selectSection,
 * which either loads a new section's articles or scrolls inside the section already shown. The
 * inherited articles, sections and document are read here, and selectedSection and selectedPage
 * carry the selection across calls and re-inflations.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.ui.custom.EcoButton;
import com.altero.pugpig.ui.toc.TableOfContentsBase;
import com.altero.pugpig.ui.toc.ToCAdapterTablet;
import com.altero.pugpig.ui.toc.ToCArticle;
import com.altero.pugpig.ui.toc.ToCSection;
import com.altero.pugpig.ui.toc.ToCSectionAdapterTablet;
import com.altero.pugpig.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.R;

public class TableOfContentsTablet extends TableOfContentsBase {
    @BindView(R.id.edition_cover_img)
    protected ImageView editionCoverImg;
    @BindView(R.id.edition_title_txt)
    protected TextView editionTitleTxt;
    @BindView(R.id.edition_summary_txt)
    protected TextView editionSummaryTxt;
    @BindView(R.id.section_recycler_view)
    protected RecyclerView sectionList;
    @BindView(R.id.article_recycler_view)
    protected RecyclerView articleList;
    @BindView(R.id.play_all_audio_button)
    protected Button playAllAudio;
    @BindView(R.id.purchase_layout)
    protected LinearLayout purchaseLayout;
    @BindView(R.id.btn_buy_single_issue)
    protected EcoButton buySingleIssue;

    private ToCSectionAdapterTablet sectionAdapter;
    private ToCAdapterTablet articleAdapterTablet;

    /**
     * -1 means no section is selected yet. selectSection compares against this value, so setting
     * it back to -1 makes the next call reload the article list instead of only scrolling it.
     */
    private int selectedSection = -1;

    /**
     * Passes page 0. If the tapped section is already selected, that scrolls the article list to
     * the position the adapter gives for page 0 rather than reloading it.
     */
    RecyclerItemClickListener.OnItemClickListener sectionClickListener = new RecyclerItemClickListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            selectSection(position, 0);
        }
    };

    ToCArticleClickListener articleClickedListener = new ToCArticleClickListener() {
        @Override
        public void onItemClicked(View view, int index) {
            ToCArticle article = articleAdapterTablet.getArticle(index);
            if (article != null && dataSource != null) {
                String TAG = "article clicked: " + article.pageNumber + " - " + article.title;

                // Navigation is allowed when the issue is purchased or when section index 0 is
                // showing. Any other tap on an unpurchased issue opens a TableOfContentsDialog for
                // the document instead.
                if (isPurchased() || selectedSection == 0) {
                    PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(article.pageNumber, dataSource());
                    // A null token means the page number could not be mapped in the data source,
                    // so neither the content view nor the highlighted row changes.
                    if (token != null) {
                        contentView().selectPageWithToken(token);
                        articleAdapterTablet.setSelectedItem(index);
                    }
                }
                else {
                    (new TableOfContentsDialog(getActivity(), document)).show();
                }
            }
        }

        @Override
        public void onAudioArticleClicked(View articleLayout, ToCArticle article) {
            showAudioArticlePopup(articleLayout, article);
        }

        @Override
        public void onAudioSectionClicked(View sectionLayout, View headerLayout, String sectionName, ArrayList<ToCArticle> sectionArticles) {
            showAudioSectionPopup(sectionLayout, headerLayout, sectionName, sectionArticles);
        }
    };

    private void onPlayAllAudioClicked(ArrayList<ToCArticle> articles, View anchorView) {
        showAudioEditionPopup(anchorView, articles);
    }

    @Override
    protected void inflateView() {
        FrameLayout root = (FrameLayout)rootView.findViewById(R.id.root);
        // Clearing first keeps a re-inflation, such as after a rotation or a night mode switch,
        // from stacking a second layout on top of the old one.
        root.removeAllViews();

        int layoutId;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutId = nightMode ? R.layout.table_of_contents_tablet_night : R.layout.table_of_contents_tablet;
        } else {
            layoutId = nightMode ? R.layout.table_of_contents_tablet_land_night : R.layout.table_of_contents_tablet_land;
        }

        View view = inflater.inflate(layoutId, null, false);
        root.addView(view);
        // Binding runs after the new view is attached, so every bound field points at the freshly
        // inflated layout and not at views that were just removed.
        ButterKnife.bind(this, root);

        if (document != null) {
            editionCoverImg.setImageBitmap(document.coverImage());
            editionTitleTxt.setText(document.name());
            editionSummaryTxt.setText(document.description());
        }

        sectionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        sectionAdapter = new ToCSectionAdapterTablet(nightMode);
        sectionList.setAdapter(sectionAdapter);
        sectionList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), sectionClickListener));

        articleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        articleAdapterTablet = new ToCAdapterTablet(articleList, nightMode, articleClickedListener);
        // The decoration draws its headers from the article adapter, so both must be built on the
        // same adapter instance.
        StickyRecyclerHeadersDecoration sectionDecoration = new StickyRecyclerHeadersDecoration(articleAdapterTablet);
        articleList.setAdapter(articleAdapterTablet);
        articleList.addItemDecoration(sectionDecoration);

        buySingleIssue.setText(buySingleIssueText);

        // When data was loaded before this inflation, setData refills the new, empty adapters and
        // restores the selection.
        if (populated)
            setData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onPageChanged(int page) {
        String TAG = "onPageChanged: " + page;

        if (sectionList != null) {
            // A page of -1 skips the selection change, but selectedPage is still stored as -1
            // below.
            if (page > -1) {
                // For an unpurchased issue the list stays on section 0 and only scrolls to the
                // page's position there.
                if (!isPurchased()) {
                    findEditorsPicksPosition(page);
                    selectSection(0, page);
                }
                else {
                    selectSection(findSelectedSection(page), page);
                }
            }
        }

        selectedPage = page;
    }

    @OnClick(R.id.btn_buy_single_issue)
    protected void onSingleIssuePurchase() {
        PPDocumentUtils.purchase(document, PPDocumentUtils.RequestedBy.User);
    }

    @OnClick(R.id.btn_subscribe)
    protected void onSubscribe() {
        SubsManager.startSubscription(DateUtils.getFormattedDate(document.issueDate(), "yyyyMMdd"));
    }

    @Override
    protected void setData() {
        purchaseLayout.setVisibility(View.GONE);
        ArrayList<ToCArticle> audioArticles = new ArrayList<>();
        // Locked articles are left out. The play-all button is shown only when at least one
        // unlocked article has an audio item.
        for (ToCArticle article : articles) {
            if (article.locked)
                continue;
            if (article.audioItem != null)
                audioArticles.add(article);
        }

        if (!audioArticles.isEmpty()) {
            playAllAudio.setOnClickListener(view -> onPlayAllAudioClicked(audioArticles, view));
            playAllAudio.setVisibility(View.VISIBLE);
        }

        sectionAdapter.setData(sections);
        // Stored -1 values become 0. Clearing selectedSection forces selectSection to load the
        // articles again. For example, with selectedSection 2 and selectedPage -1, this calls
        // selectSection(2, 0), which reloads section 2.
        int selectedSect = selectedSection == -1 ? 0 : selectedSection;
        int selectedPg = selectedPage == -1 ? 0 : selectedPage;
        selectedPage = selectedPg;
        selectedSection = -1;
        selectSection(selectedSect, selectedPg);
    }

    /**
     * Returns the position of page in editorsPicksIdxs, or 0 when it is absent. For example,
     * indexes [4, 9, 12] and page 9 give 1.
     */
    private int findEditorsPicksPosition(int page) {
        for (int i = 0; i < editorsPicksIdxs.size(); i++) {
            if (editorsPicksIdxs.get(i) == page)
                return i;
        }
        return 0;
    }

    /**
     * Matches each section's id against the hash code of the article's section. It falls back to 0
     * when the page has no article or no section matches.
     */
    private int findSelectedSection(int page) {
        ToCArticle article = getArticle(page);
        if (article != null) {
            for (int i = 0; i < sections.size(); i++) {
                ToCSection section = sections.get(i);
                if (section.getId() == article.section.hashCode())
                    return i;
            }
        }

        return 0;
    }

    private ToCArticle getArticle(int page) {
        // The scan starts at index page-1, so page 5 starts at index 4, and a page of 0 or below
        // starts at 0. An article stored at a lower index than page-1 is not found, and the method
        // returns null.
        int ind = (page > 0) ? page - 1 : 0;
        for (int i = ind; i < articles.size(); i++) {
            ToCArticle article = articles.get(i);
            if (article.pageNumber == page)
                return article;
        }

        return null;
    }

    /**
     * Keeps the articles in their original order, filtered by section id, and gives them to the
     * adapter together with the section.
     */
    private void loadSectionArticles(ToCSection section) {
        List<ToCArticle> sectionArticles = new ArrayList<>();

        for (int i = 0; i < articles.size(); i++) {
            ToCArticle article = articles.get(i);
            if (article.getSectionId() == section.getId())
                sectionArticles.add(article);
        }

        articleAdapterTablet.setData(sectionArticles, section);
    }

    /**
     * sectionIndex must be a valid index into sections, or get throws. For a new section, page is
     * ignored and the articles are reloaded. For the current section, only the article list
     * scrolls to page.
     */
    private void selectSection(int sectionIndex, int page) {
        if (selectedSection != sectionIndex) {
            selectedSection = sectionIndex;
            sectionAdapter.setSelectedItem(sectionIndex);
            sectionList.scrollToPosition(sectionIndex);
            ToCSection section = sections.get(sectionIndex);
            loadSectionArticles(section);
        }
        else {
            int position = articleAdapterTablet.getArticlePositionByPage(page);
            articleList.scrollToPosition(position);
        }
    }
}
