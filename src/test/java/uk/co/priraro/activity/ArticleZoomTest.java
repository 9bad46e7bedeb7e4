/*
 * Checks how the article page's WebViewClient routes links. A zoom path under the article intent's
 * own data URI is taken over and starts ImageViewer with that URL; the same path on another host
 * is left to the WebView. find walks the decor view depth first to reach the page's WebView.
 */
package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.service.EditionDownloadTest;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ArticleZoomTest {

    @Test
    public void aZoomLinkOpensTheImageViewerAndOtherLinksStayInThePage() throws Exception {
        Application app = AppHost.start();
        Intent read = EditionDownloadTest.downloadedArticle(app);
        Article shown = Robolectric.buildActivity(Article.class, read).setup().get();
        OldTreeHost.settle(app);

        WebView page = find(shown.getWindow().getDecorView());
        String zoom = read.getData() + "/zoom/a.jpg";
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/zoom/a.jpg"));
        // Returning true means the client took the link, and the next started activity must be the
        // viewer it launched.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, zoom));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the full zoom URL, unchanged, as its image extra.
        assertEquals(zoom, viewer.getStringExtra("uk.co.priraro.extra.IMAGE_URL"));
        // The viewer built from the captured intent must not finish at once, which shows it
        // accepts that extra.
        assertFalse(Robolectric.buildActivity(ImageViewer.class, viewer).setup().get().isFinishing());
    }

    /**
     * Searches depth first and returns the first WebView in child order, or null when the subtree
     * has none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
