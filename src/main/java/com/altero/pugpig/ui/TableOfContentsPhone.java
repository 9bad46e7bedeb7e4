/*
 * Phone contents screen: a list of articles grouped under sticky section headers, a section jump
 * list opened from the date button, audio playback entry points and purchase buttons. inflateView
 * picks and inflates one of four layouts, binds the views and builds the two adapters. setData
 * then fills them from the base class's articles, sections and section map, and restores the
 * selected row. Page changes from the reader arrive through onPageChanged and move the highlight.
 * Article taps go the other way, moving the reader to the tapped page or, for locked articles,
 * showing TableOfContentsDialog.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.ui.custom.EcoButton;
import com.altero.pugpig.ui.toc.TableOfContentsBase;
import com.altero.pugpig.ui.toc.ToCAdapterPhone;
import com.altero.pugpig.ui.toc.ToCArticle;
import com.altero.pugpig.ui.toc.ToCSectionAdapterPhone;
import com.altero.pugpig.utils.DateUtils;
import com.altero.pugpig.utils.HidingScrollListener;

import java.util.ArrayList;

import uk.co.priraro.R;

/**
 * ToC / Section picker for handset (phone)
 */
public class TableOfContentsPhone extends TableOfContentsBase
{
    /**
     * Recreated on each inflateView, so it always belongs to the current views.
     */
    private ToCSectionAdapterPhone sectionAdapterPhone;
    private ToCAdapterPhone articleAdapterPhone;

    @BindView(R.id.recycler_view)
    protected RecyclerView tocList;

    @BindView(R.id.date_button)
    protected EcoButton dateButton;

    @BindView(R.id.section_nav_layout)
    protected RecyclerView sectionNavigationList;

    @BindView(R.id.play_all_audio_button)
    protected EcoButton playAllAudio;

    @BindView(R.id.section_nav_mask)
    protected View sectionNavMask;

    @BindView(R.id.purchase_layout)
    protected ViewGroup purchaseLayout;

    @BindView(R.id.btn_buy_single_issue)
    protected EcoButton buySingleIssue;

    /**
     * Handles taps from the article adapter, plus the audio buttons on articles and section
     * headers.
     */
    ToCArticleClickListener articleClickedListener = new ToCArticleClickListener() {
        @Override
        public void onItemClicked(View view, int adapterPosition) {
            ToCArticle article = articleAdapterPhone.getArticle(adapterPosition);
            // A position with no article, or no data source yet, makes the tap a no-op.
            if (article == null || dataSource == null)
                return;

            isPurchased();

            if (!article.locked) {
                // Unlocked article: the page number is turned into a page token; if none resolves,
                // neither the reader nor the highlight moves.
                PPUniquePageToken uniquePageToken = PPUniquePageToken
                        .uniquePageTokenForPageNumber(article.pageNumber, dataSource());
                if (uniquePageToken != null) {
                    contentView().selectPageWithToken(uniquePageToken);
                    articleAdapterPhone.setSelectedItem(adapterPosition);
                }
            } else {
                // Locked article: offers login or download instead of navigating.
                TableOfContentsDialog dialogInstance = new TableOfContentsDialog(getActivity(), document);
                dialogInstance.show();
            }
        }

        @Override
        public void onAudioArticleClicked(View view, ToCArticle article) {
            showAudioArticlePopup(view, article);
        }

        @Override
        public void onAudioSectionClicked(View view, View animatorView, String name, ArrayList<ToCArticle> items) {
            showAudioSectionPopup(view, animatorView, name, items);
        }
    };

    RecyclerItemClickListener.OnItemClickListener sectionClickListener = new RecyclerItemClickListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Scrolls to the section's first article position at offset 0, so the section starts
            // at the top of the list; e.g. a section starting at article 12 puts row 12 first.
            int offset = sections.get(position).getSectionIndexStart();
            LinearLayoutManager layoutManager = (LinearLayoutManager) tocList.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(offset, 0);
            dismissSectionNavigation();
        }
    };

    /**
     * Slides the purchase layout out of view on hide and back in on show.
     */
    protected HidingScrollListener hidingScrollListener = new HidingScrollListener() {
        @Override
        public void onHide() {
            // Moves the layout down by its own height so it sits just off the bottom edge.
            purchaseLayout.animate()
                    .translationY(purchaseLayout.getHeight())
                    .setInterpolator(new AccelerateInterpolator(2)).start();
        }

        @Override
        public void onShow() {
            purchaseLayout.animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2)).start();
        }
    };

    private void onPlayAllAudioClicked(ArrayList<ToCArticle> items, View animatorView) {
        showAudioEditionPopup(animatorView, items);
    }

    /**
     * Hides the list and its mask together and resets the list to the top, so it reopens at the
     * first section.
     */
    private void dismissSectionNavigation() {
        sectionNavigationList.setVisibility(View.GONE);
        sectionNavMask.setVisibility(View.GONE);
        sectionNavigationList.scrollToPosition(0);
    }

    /**
     * Linear search for the list row of an editors'-picks page: with indices [3, 7, 12], page 7
     * gives row 1; a page not in the list gives row 0.
     */
    private int findEditorsPicksPosition(int pageNumber) {
        for ( int i=0;i<editorsPicksIdxs.size();i++) {
            if (editorsPicksIdxs.get(i) == pageNumber)
                return i;
        }
        return 0;
    }

    /**
     * Highlights and scrolls to a list position, which callers pass as either a page number or an
     * editors'-picks row.
     */
    private void setSelectedPage(int selectedPage) {
        articleAdapterPhone.setSelectedItem(selectedPage);
        tocList.getLayoutManager().scrollToPosition(selectedPage);
    }

    @Override
    protected void inflateView() {
        // Clears old content so that inflating again, e.g. for another orientation or night mode,
        // does not stack layouts.
        final FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.root);
        frame.removeAllViews();

        int layout;
        // Four layouts: portrait or landscape, each in day and night variants.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout = nightMode ? R.layout.table_of_contents_phone_night : R.layout.table_of_contents_phone;
        } else {
            layout = nightMode ? R.layout.table_of_contents_phone_land_night : R.layout.table_of_contents_phone_land;
        }

        frame.addView(inflater.inflate(layout, null, false));

        // Binding must follow addView so the new views are found.
        ButterKnife.bind(this, frame);

        if (document != null) {
            dateButton.setText(document.name());
        }

        articleAdapterPhone = new ToCAdapterPhone(tocList, nightMode, articleClickedListener);
        tocList.setAdapter(articleAdapterPhone);
        tocList.setLayoutManager(new LinearLayoutManager(getActivity()));
        tocList.addItemDecoration(new com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(articleAdapterPhone));

        sectionNavigationList.setHasFixedSize(true);
        sectionNavigationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        sectionAdapterPhone = new ToCSectionAdapterPhone(nightMode);
        sectionNavigationList.setAdapter(sectionAdapterPhone);
        sectionNavigationList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), sectionClickListener));
        sectionNavigationList.addItemDecoration(new com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(sectionAdapterPhone));

        buySingleIssue.setText(buySingleIssueText);

        // If data arrived before this inflation, the fresh adapters are refilled now.
        if (populated) {
            setData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onPageChanged(int pageNumber) {

        // Purchased issues map a page number directly to a list row, e.g. page 5 to row 5;
        // otherwise the row comes from the editors'-picks index.
        if (tocList != null && pageNumber > -1) {
            if (isPurchased()) {
                setSelectedPage(pageNumber);
            } else {
                int selectedPage = findEditorsPicksPosition(pageNumber);
                setSelectedPage(selectedPage);
            }
        }

        // Recorded even when the list isn't built yet, so setData can apply it later.
        selectedPage = pageNumber;
    }

    @OnClick(R.id.btn_buy_single_issue)
    protected void onSingleIssuePurchase() {
        PPDocumentUtils.purchase(document, PPDocumentUtils.RequestedBy.User);
    }

    @OnClick(R.id.btn_subscribe)
    protected void onSubscribe() {
        // Starts the subscription flow keyed by the issue date, formatted as year, month and day
        // digits.
        SubsManager.startSubscription(DateUtils.getFormattedDate(document.issueDate(),"yyyyMMdd"));
    }

    @OnClick(R.id.date_button)
    protected void onToggleSectionNav() {
        sectionNavigationList.setVisibility(View.VISIBLE);
        sectionNavMask.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.section_nav_mask)
    protected void onToggleSectionNavMask() {
        dismissSectionNavigation();
    }

    @Override
    protected void setData() {
        // Hides the purchase bar and detaches the scroll listener that would slide it back in.
        purchaseLayout.setVisibility(View.GONE);

        tocList.removeOnScrollListener(hidingScrollListener);

        ArrayList<ToCArticle> audioArticles = new ArrayList<>();
        // Only unlocked articles with an audio item join play-all; if none qualify, the button's
        // visibility is left unchanged.
        for (ToCArticle article : articles) {
            if (!article.locked && article.audioItem != null) {
                audioArticles.add(article);
            }
        }
        if (!audioArticles.isEmpty()) {
            playAllAudio.setOnClickListener(v -> onPlayAllAudioClicked(audioArticles, v));
            playAllAudio.setVisibility(View.VISIBLE);
        }

        articleAdapterPhone.setData(articles, sectionMap);
        sectionAdapterPhone.setData(sections);

        // Restores the last known page, or highlights the first row when none was recorded.
        if (selectedPage!=-1) {
            onPageChanged(selectedPage);
        }
        else {
            setSelectedPage(0);
        }
    }

}
