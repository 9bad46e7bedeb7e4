/*
 * Binds one table-of-contents section to a row that shows a header (title, expand icon, drag
 * handle) above a horizontally scrolling strip of article cards. bindData applies colours,
 * rebuilds the cards when the section or use key changes, and puts the edit-mode state into a
 * transitional value. When the strip is attached to a window, or the header is tapped,
 * updateSectionState animates the icon and the strip open or closed. The end handler of the reveal
 * animation, finishedExpanding, settles the transition and swaps the expand icon for the drag
 * handle or back.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.util.ColorUtils;

import java.util.ArrayList;

// -------------------------------------------------------------------------------------------------------------------
// TiledRecyclerView.ViewHolder
// -------------------------------------------------------------------------------------------------------------------
public class TiledRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    // Properties:-

    private enum EditModeState { Disabled, Enabled, Enabling, Disabling }

    /**
     * Global switch read by every holder in bindData: when true, the article strip is painted with
     * the section's resolved background instead of the theme's article-row colour.
     */
    public static boolean articleRowHasSameBgColorAsSection = false;

    private final TextView sectionTitle;
    private final ImageView expandImage;
    private final ImageView dragImage;
    private final HorizontalScrollView horizontalScrollView;
    private final LinearLayout linearLayout;
    private final RecyclerViewDelegate recyclerViewDelegate;

    /**
     * Theme section background, kept so that bindData can fall back to it when a section supplies
     * no colour of its own.
     */
    private int sectionBackgroundColor;
    /**
     * Together with the section reference, decides in bindData whether the card strip must be
     * rebuilt; a different key forces a rebuild even for the same section.
     */
    private int viewHolderUseKey;
    /**
     * updateSectionState does nothing while this is false, so attaching is what first applies the
     * expand state of a bound row.
     */
    private boolean isAttached = false;
    /**
     * Set while a reveal animation runs and cleared by finishedExpanding; it blocks header taps
     * and makes updateSectionState retry later.
     */
    private boolean isExpanding = false;
    /**
     * Set by a header tap so that the next icon and strip animations keep their default durations;
     * without it they run with duration 0 and snap straight to the end state. Cleared in
     * finishedExpanding.
     */
    private boolean isClick = false;
    /**
     * Enabling and Disabling are transitional: bindData sets them, and they only become Enabled or
     * Disabled when finishedExpanding runs after a reveal animation.
     */
    private EditModeState editModeState = EditModeState.Disabled;
    /**
     * Token of the page currently shown, passed to each card's updateCard when cards are built or
     * refreshed.
     */
    private PPUniquePageToken selectedArticleToken = null;

    private Section section = null;

    // Public methods:-

    public TiledRecyclerViewHolder(View itemView, RecyclerViewDelegate recyclerViewDelegate) {
        super(itemView);
        this.sectionTitle = (TextView) itemView.findViewById(R.id.sectionTitle);
        this.expandImage = (ImageView) itemView.findViewById(R.id.expand_group);
        this.dragImage = (ImageView) itemView.findViewById(R.id.drag_section);
        this.horizontalScrollView = (HorizontalScrollView) itemView.findViewById(R.id.horizontal_list);
        this.linearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout);

        this.itemView.setOnClickListener(this);
        this.recyclerViewDelegate = recyclerViewDelegate;

        // updateSectionState is a no-op while detached, so this is where a bound row's expand
        // state and selected-card scroll are applied once it appears.
        horizontalScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                isAttached = true;
                updateSectionState();
                updateArticleViews(null);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                isAttached = false;
            }
        });

        // Setup theme
        PPTheme theme = PPTheme.currentTheme();

        // These are theme defaults only; bindData may override the background and text colours per
        // section.
        sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        PPTheme.setMaterialBackgroundColor(this.itemView, sectionBackgroundColor);
        int sectionTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Section.TextColor"), sectionBackgroundColor);
        this.sectionTitle.setTextColor(sectionTextColor);
        Font sectionFont = theme.fontForKey("TableOfContents.Section.Font", 22);
        this.sectionTitle.setTypeface(sectionFont.typeface);
        this.sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, sectionFont.size);
        this.expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, sectionTextColor));
        this.dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, sectionTextColor));

        PPTheme.setMaterialBackgroundColor(this.horizontalScrollView, theme.colorForKey("TableOfContents.ArticleRow.BackgroundColor"));
      }

    /**
     * Called on every bind, including rebinds of the same section. Colours are reapplied each
     * time, but cards are only created when the strip is empty, which happens on the first bind or
     * after the section reference or use key changed.
     */
    public void bindData(int viewHolderUseKey, Section section, ArrayList<Article> articles, boolean editMode, PPUniquePageToken selectedArticleToken) {
        this.selectedArticleToken = selectedArticleToken;

        // A section value equal to NO_COLOR_PROVIDED falls back to the theme colour. Any other value
        // overrides it.
        int sectionBackgroundColorToUse = section.backgroundColor() != ColorUtils.NO_COLOR_PROVIDED ? section.backgroundColor() : sectionBackgroundColor;

        PPTheme.setMaterialBackgroundColor(this.itemView, sectionBackgroundColorToUse);
        if (articleRowHasSameBgColorAsSection == true)
            PPTheme.setMaterialBackgroundColor(this.horizontalScrollView, sectionBackgroundColorToUse);       // set the HorizontalScrollView bgcolor to be the same as the section

        // The title and both icons use the section's own colour when one is provided, otherwise
        // the theme text colour adjusted for the resolved background.
        int sectionColor = (section.color() != ColorUtils.NO_COLOR_PROVIDED) ? section.color(): PPTheme.colorForBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.Section.TextColor"),sectionBackgroundColorToUse);
        this.sectionTitle.setTextColor(sectionColor);
        this.expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, sectionColor));
        this.dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, sectionColor));

        // This is a reference comparison, not equals: a different Section object counts as a new
        // section even if it has the same title.
        if (this.section != section || viewHolderUseKey != this.viewHolderUseKey)
        {
            this.section = section;
            this.viewHolderUseKey = viewHolderUseKey;
            this.linearLayout.removeAllViews();

            this.sectionTitle.setText(section.title());
            // A new section always passes through a transitional state, so that finishedExpanding
            // settles it and sets the icon visibility to match.
            this.editModeState = editMode ? EditModeState.Enabling : EditModeState.Disabling;
        }
        else
        {
            // For the same section, a transition only starts when the requested mode differs from
            // the settled state, so repeated binds in the same mode do not restart it.
            if (editMode && this.editModeState != EditModeState.Enabled)
            {
                this.editModeState = EditModeState.Enabling;
            }
            else if (!editMode && this.editModeState != EditModeState.Disabled)
            {
                this.editModeState = EditModeState.Disabling;
            }
        }

        // Cards are built in list order and all share the articleClicked listener; a null list
        // leaves the strip empty.
        if (this.linearLayout.getChildCount() == 0 && articles != null)
        {
            for (Article article : articles)
            {
                ArticleView articleView = new ArticleView(this.linearLayout.getContext(), article, this.recyclerViewDelegate);
                articleView.setOnClickListener(articleClicked);
                articleView.updateCard(selectedArticleToken);
                this.linearLayout.addView(articleView);
            }
        }
    }


    // Widget.View overrides:-

    @Override
    public void onClick(View v)
    {
        // Taps are ignored while an animation runs and in any edit-mode state other than Disabled.
        // Otherwise the expanded flag is flipped, the delegate is told so it can store the new
        // state, and the row is animated.
        if (!this.isExpanding && this.editModeState == EditModeState.Disabled)
        {
            this.isClick = true;
            this.section.setExpanded(!this.section.expanded());
            this.recyclerViewDelegate.sectionExpand(this.section.title(), this.section.expanded());
            updateSectionState();
        }
    }

    // Private methods:-

    private void animateIcon(final boolean expanded)
    {
        // The arrow only rotates outside edit mode or while leaving it; when entering edit mode,
        // finishedExpanding hides the expand icon.
        if ((this.editModeState == EditModeState.Disabled) || (this.editModeState == EditModeState.Disabling))
        {
            if (expanded)
            {
                Animation rotate = AnimationUtils.loadAnimation(this.expandImage.getContext(), R.anim.rotate_expand);
                // Without a tap the rotation is applied instantly, for example when a row is bound
                // in a state that is already expanded.
                if (!this.isClick)
                    rotate.setDuration(0);
                this.expandImage.startAnimation(rotate);
            }
            else
            {
                Animation rotate = AnimationUtils.loadAnimation(this.expandImage.getContext(), R.anim.rotate_collapse);
                if (!this.isClick)
                    rotate.setDuration(0);
                this.expandImage.startAnimation(rotate);
            }
        }
    }

    private void animateSection(final boolean expanded)
    {
        // Runs unless edit mode has settled as Enabled, so that each Enabling or Disabling
        // transition gets an animation whose end handler completes it.
        if (this.editModeState != EditModeState.Enabled)
        {
            isExpanding = true;

            if (expanded)
            {
                // The reveal grows from the top-left corner out to the larger of width and height;
                // a 900x300 strip reveals from radius 0 to 900.
                int max = Math.max(horizontalScrollView.getWidth(), horizontalScrollView.getHeight());
                Animator anim = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, 0, max);

                if (!isClick)
                    anim.setDuration(0);

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        finishedExpanding();
                    }
                });

                // Made visible before starting so that the reveal is drawn; the collapse path
                // instead hides the strip only when its animation ends.
                horizontalScrollView.setVisibility(View.VISIBLE);
                anim.start();
            }
            else
            {
                // The collapse shrinks from a radius of the strip width down to 0 around the
                // top-left corner.
                int max = horizontalScrollView.getWidth();
                Animator anim = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, max, 0);

                if (!isClick)
                    anim.setDuration(0);

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        horizontalScrollView.setVisibility(View.GONE);
                        finishedExpanding();
                    }
                });

                anim.start();
            }
        }
    }

    /**
     * Common end step for both reveal directions: clears both animation flags and completes any
     * pending edit-mode transition, swapping the expand icon and the drag handle.
     */
    private void finishedExpanding()
    {
        isExpanding = false;
        isClick = false;

        if (editModeState == EditModeState.Enabling)
        {
            editModeState = EditModeState.Enabled;
            showDragIcon(true);
        }
        else if (editModeState == EditModeState.Disabling)
        {
            editModeState = EditModeState.Disabled;
            showDragIcon(false);
        }
    }

    private void scrollTo(ArticleView articleView)
    {
        // With more than one card, the selected card is placed half a card width to the right of
        // its left edge in view: left 600 and width 200 scroll to 500. A single card is scrolled
        // to its own left edge.
        float yScrollAmount = linearLayout.getChildCount() > 1 ? 0.5f : 0f;
        horizontalScrollView.scrollTo(articleView.getLeft() - (int)(yScrollAmount * articleView.getWidth()), 0);
    }

    /**
     * Shared by all cards of this row: moves the selection to the tapped card and passes the
     * card's tag, a page token, to the delegate.
     */
    private final View.OnClickListener articleClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            updateArticleViews((ArticleView) v);

            if (recyclerViewDelegate != null)
                recyclerViewDelegate.contentsItemClicked((PPUniquePageToken) v.getTag());
        }
    };

    private void showDragIcon(boolean show)
    {
        // The expand icon and the drag handle are shown alternately, never together.
        this.expandImage.setVisibility(show ? View.GONE : View.VISIBLE);
        this.dragImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * With a card argument, that card becomes the only selected one; with null, the current
     * selection flags are kept. The selected card is scrolled into view and every card refreshes
     * against selectedArticleToken.
     */
    private void updateArticleViews(ArticleView article)
    {
        for (int i = 0; i < this.linearLayout.getChildCount(); i++)
        {
            final ArticleView articleView = (ArticleView) this.linearLayout.getChildAt(i);

            if (article != null)
                articleView.setSelected(articleView.equals(article));

            if (articleView.isSelected())
            {
                // A width of 0 means the card has not been laid out yet, so the scroll waits for
                // its first draw, when its position is known.
                if (articleView.getWidth() == 0)
                {
                    articleView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener()
                    {
                        @SuppressLint("NewApi")
                        @Override
                        public void onDraw()
                        {
                            final ViewTreeObserver.OnDrawListener listener = this;

                            // Removal and scroll are posted rather than done inside onDraw, so the
                            // listener list is not changed during the draw pass and the scroll
                            // runs after it.
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    articleView.getViewTreeObserver().removeOnDrawListener(listener);
                                    scrollTo(articleView);
                                }
                            });
                        }
                    });
                }
                else
                {
                    scrollTo(articleView);
                }
            }

            articleView.updateCard(this.selectedArticleToken);
        }
    }

    private void updateSectionState()
    {
        // Entering edit mode (Enabling) forces a collapse, so sections fold up before their drag
        // handles appear. While an animation is still running, the update retries every 500 ms
        // until it ends.
        if (this.isAttached)
        {
            if (this.editModeState == EditModeState.Disabling)
            {
                // Brings back the expand icon right away when leaving edit mode; finishedExpanding
                // does the same again once the animation ends.
                showDragIcon(false);
            }

            if (!isExpanding)
            {
                boolean expand = this.section.expanded() && (this.editModeState != EditModeState.Enabling);
                animateIcon(expand);
                animateSection(expand);
            }
            else
            {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {updateSectionState();}, 500);
            }
        }
    }
}
