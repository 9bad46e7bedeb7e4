/*
 * Keeps the highlighted entry in a sections list in step with the articles list shown beside it.
 * The checked section row's title acts as an arrow. Its vertical midpoint in window coordinates is
 * compared with each visible article row, also in window coordinates, to find the article it
 * points at. That article index is mapped to a section position by ArticleSectionPositionFinder
 * and passed to the sections fragment. Both list views are taken from the fragments in the
 * constructor, so those fragments must already have their lists.
 */
package uk.co.priraro.activity.fragment.content;

import android.view.View;
import android.widget.ListView;

import uk.co.priraro.R;

public class SectionSelectionUpdater {

    private final ListView articles;
    private final ListView sections;
    private final ContentSections sectionsFragment;
    private final ArticleSectionPositionFinder sectionPositionFinder;

    public SectionSelectionUpdater(ContentArticles articlesFragment, ContentSections sectionsFragment, ArticleSectionPositionFinder sectionPositionFinder) {
        this.articles = articlesFragment.getListView();
        this.sections = sectionsFragment.getListView();
        this.sectionsFragment = sectionsFragment;
        this.sectionPositionFinder = sectionPositionFinder;
    }

    public void update() {
        View checkedSection = getCheckedSection();
        // getChildAt returns null when the checked row is scrolled out of view. In that case
        // nothing is measured, and the sections list is scrolled to bring the row back.
        if (checkedSection != null) {
            View sectionTitle = checkedSection.findViewById(R.id.content_section_title);
            if (sectionTitle != null) {
                int arrowTipPixelPosition = getArrowTipPixelPosition(sectionTitle);
                int articlePointedAtIndex = getArticlePointedAtIndex(arrowTipPixelPosition);
                setSectionCheckedAt(articlePointedAtIndex);
            }

        } else {
            sections.smoothScrollToPosition(sections.getCheckedItemPosition());
        }
    }

    private View getCheckedSection() {
        int checkedItemPosition = sections.getCheckedItemPosition();
        int firstVisiblePosition = sections.getFirstVisiblePosition();
        // ListView children hold only the visible rows, so the adapter position is shifted by the
        // first visible position. For example, checked position 7 with first visible 5 gives child
        // 2.
        int viewGroupChildPosition = checkedItemPosition - firstVisiblePosition;
        return sections.getChildAt(viewGroupChildPosition);
    }

    private int getArrowTipPixelPosition(View sectionTitle) {
        int tipPixelPositionInView = getTipPixelPositionInView(sectionTitle);
        int yPosition = getYPixelCoordinate(sectionTitle);
        // A title with top 10 and bottom 50 gives a half height of 20. With the title at window y
        // 300, the tip is at 320.
        return yPosition + tipPixelPositionInView;
    }

    private int getTipPixelPositionInView(View sectionTitle) {
        int topPixel = sectionTitle.getTop();
        int bottomPixel = sectionTitle.getBottom();
        return (bottomPixel - topPixel) / 2;
    }

    private int getYPixelCoordinate(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    private int getArticlePointedAtIndex(int arrowTipPixelPosition) {
        int articlesListYOffset = getYPixelCoordinate(articles);
        // Starts from the adapter index of the first visible row minus the header rows, so adding
        // the matching child's index gives an article index. If no child spans the tip, the first
        // visible row is used.
        int articlePointedAtIndex = articles.getFirstVisiblePosition() - articles.getHeaderViewsCount();
        for (int index = 0; index < articles.getChildCount(); index++) {
            View article = articles.getChildAt(index);
            if (articleIsPointedAt(arrowTipPixelPosition, articlesListYOffset, article)) {
                articlePointedAtIndex += index;
                break;
            }
        }
        return ensureArticleIndexIsNotOutOfBounds(articlePointedAtIndex);
    }

    private int ensureArticleIndexIsNotOutOfBounds(int articlePointedAtIndex) {
        // Last valid article index, leaving out header and footer rows. For example, 12 items with
        // one header and one footer give 9.
        int maxArticleIndex = articles.getCount() - articles.getHeaderViewsCount() - articles.getFooterViewsCount() - 1;
        if (articlePointedAtIndex > maxArticleIndex) {
            articlePointedAtIndex = maxArticleIndex;
        } else if (articlePointedAtIndex < 0) {
            articlePointedAtIndex = 0;
        }
        return articlePointedAtIndex;
    }

    private boolean articleIsPointedAt(int arrowTipPixel, int yOffset, View article) {
        // Both edges are inclusive, and children are checked from the top down. A tip exactly on
        // the border between two rows therefore matches the upper row.
        return  article.getTop() + yOffset <= arrowTipPixel &&
                article.getBottom() + yOffset >= arrowTipPixel;
    }

    private void setSectionCheckedAt(int articlePointedAtIndex) {
        int position = sectionPositionFinder.getPositionFor(articlePointedAtIndex);
        sectionsFragment.setHighlightedSection(position);
    }
}
