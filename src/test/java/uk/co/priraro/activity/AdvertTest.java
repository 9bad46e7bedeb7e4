package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.fling.ArticleHolder;
import uk.co.priraro.activity.fling.ArticleHorizontalScrollView;
import uk.co.priraro.service.EditionDownloadTest;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdvertTest {

    @Test
    public void anArticlesAdvertStandsBeforeItAndIsShownFirstOnlyInAdAdvanceMode() throws Exception {
        Application app = AppHost.start();
        Intent read = EditionDownloadTest.downloadedArticle(app);

        // the manifest's advert for the first article is a page of its own just before it; the reader opens on the article
        ArticleHorizontalScrollView pages = pages(Robolectric.buildActivity(Article.class, read).setup().get());
        ArticleHolder shown = (ArticleHolder) pages.getItemCurrentlyDisplayed();
        assertFalse(shown.isAdvert);
        // a swipe back shows it
        pages.moveRightByOne();
        assertTrue(((ArticleHolder) pages.getItemCurrentlyDisplayed()).isAdvert);

        // in ad-advance mode the reader opens on the advert
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AdAdvanceMode", "1").commit();
        pages = pages(Robolectric.buildActivity(Article.class, read).setup().get());
        assertEquals("house", ((ArticleHolder) pages.getItemCurrentlyDisplayed()).advertId);
    }

    static ArticleHorizontalScrollView pages(Article article) {
        ArticleHorizontalScrollView pages = (ArticleHorizontalScrollView) ((ViewGroup) article.findViewById(R.id.flinger)).getChildAt(0);
        // the first draw shows the opening page, as on a screen
        pages.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return pages;
    }
}
