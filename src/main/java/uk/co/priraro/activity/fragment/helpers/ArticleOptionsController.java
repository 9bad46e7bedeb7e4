/*
 * Shows and hides the article screen's drop-down fragments, the reading options and the
 * other-articles list, through a FragmentManager. A drop-down counts as visible whenever a
 * fragment with its tag is in the manager, so the tags used for adding and for finding must stay
 * identical. The other-articles list reads its section id from the current article data at the
 * moment it is shown.
 */
package uk.co.priraro.activity.fragment.helpers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.priraro.articles.CurrentArticleDataProvider;

import uk.co.priraro.R;
import uk.co.priraro.activity.fragment.OtherArticlesFragment;

public class ArticleOptionsController {

    private static final String TAG_READING_OPTIONS = "reading_options";
    private static final String TAG_OTHER_ARTICLES = "other_articles";

    private final FragmentManager fragmentManager;
    private final CurrentArticleDataProvider articleData;

    public ArticleOptionsController(FragmentManager fragmentManager, CurrentArticleDataProvider articleData) {
        this.fragmentManager = fragmentManager;
        this.articleData = articleData;
    }

    public void dismissDropDownFragments() {
        dismissReadingOptions();
        dismissOtherArticlesList();
    }

    public void dismissReadingOptions() {
        if (readingOptionsAreVisible()) {
            removeFragmentWith(TAG_READING_OPTIONS);
        }
    }

    public void dismissOtherArticlesList() {
        if (otherArticlesListIsVisible()) {
            removeFragmentWith(TAG_OTHER_ARTICLES);
        }
    }

    private boolean readingOptionsAreVisible() {
        return isFragmentVisibleWith(TAG_READING_OPTIONS);
    }

    private boolean otherArticlesListIsVisible() {
        return isFragmentVisibleWith(TAG_OTHER_ARTICLES);
    }

    /**
     * Presence in the manager is treated as visibility, so a fragment that has been added but is
     * hidden still counts.
     */
    private boolean isFragmentVisibleWith(String fragmentTag) {
        Fragment readingOptions = fragmentManager.findFragmentByTag(fragmentTag);
        return readingOptions != null;
    }

    private void removeFragmentWith(String fragmentTag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        // Callers check for presence first, so a fragment is found here.
        transaction.remove(fragment);
        transaction.commit();
    }

    public void toggleOtherArticles() {
        if (otherArticlesListIsVisible()) {
            dismissOtherArticlesList();
        } else {
            showOtherArticlesList();
        }
    }

    private void showOtherArticlesList() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The animations must be set before add so that the transaction applies them to this
        // fragment.
        ft.setCustomAnimations(R.anim.grow_top_left, R.anim.shrink_top_left);

        long articleSectionId = articleData.getSectionId();
        OtherArticlesFragment otherArticlesFragment = OtherArticlesFragment.newInstance(articleSectionId);
        // Added into the other_articles container under the same tag that the visibility check
        // searches for.
        ft.add(R.id.other_articles, otherArticlesFragment, TAG_OTHER_ARTICLES);
        ft.commit();
    }
}
