/*
 * Opens the app's information screens under Robolectric and checks that each stays open and is
 * shown. It then follows a reader without a subscription from an article's subscription prompt
 * through AboutSubscription to WebActivity. Screens are reached by explicit classes or by action
 * strings resolved through the package manager, so the manifest's intent filters are used too. The
 * main looper is idled after each setup, so posted work, such as the prompt's delayed appearance,
 * runs before the checks.
 */
package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import uk.co.priraro.AppHost;
import uk.co.priraro.R;
import uk.co.priraro.service.EditionDownloadTest;
import uk.co.priraro.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InfoScreensTest {

    @Test
    public void helpPagesTermsPrivacyAboutLibrariesAndFeedbackOpen() throws Exception {
        Application app = AppHost.start();
        // the region is chosen (from the device's country) at the library, before these screens
        PreferenceUtil.getRegion(app);
        // Intents built from an action only have no component, so each one's activity class is
        // taken from the package manager's resolution and loaded by name.
        for (Intent intent : new Intent[] {
                new Intent(app, Help.class),
                new Intent("uk.co.priraro.actions.PRIVACY_POLICY"),
                new Intent("uk.co.priraro.actions.TERMS_CONDITIONS"),
                new Intent(app, AboutSubscription.class),
                new Intent(app, ExternalLibraryActivity.class),
                new Intent(app, Feedback.class)}) {
            String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
            ShadowLooper.idleMainLooper();
            assertFalse(name, screen.isFinishing());
            // isShown needs the decor view to be attached and visible, so a screen that set up but
            // never displayed fails here.
            assertTrue(name, screen.getWindow().getDecorView().isShown());
        }
    }

    @Test
    public void theArticlesSubscriptionPromptOpensAboutSubscriptionWhoseButtonOpensTheSubscriptionPage() throws Exception {
        Application app = AppHost.start();
        // As in the test above, reading the region first sets it before the article opens.
        PreferenceUtil.getRegion(app);
        // a reader without a subscription opens an article; 1.5 s after its page loads the prompt shows
        Article article = Robolectric.buildActivity(Article.class, EditionDownloadTest.downloadedArticle(app)).setup().get();
        ShadowLooper.idleMainLooper();
        // pages draws the flinger once so its opening page, which holds the prompt and the
        // WebView, is the one displayed.
        AdvertTest.pages(article);
        View prompt = article.findViewById(R.id.article_view_learn_about_subscription);
        // The WebView is found under the prompt's own parent, so it is the page that owns this
        // prompt.
        WebView web = ((View) prompt.getParent()).findViewById(R.id.webview_main);
        // The page load is simulated by calling onPageFinished with the last URL the WebView was
        // told to load, which starts the prompt's delay.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Idling the looper 1500 ms runs the delayed work that shows the prompt.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(prompt.isShown());
        prompt.performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutSubscription.class.getName(), about.getComponent().getClassName());

        // its Subscribe button opens the region's subscription page
        Robolectric.buildActivity(AboutSubscription.class, about).setup().get()
                .findViewById(R.id.subscription_button).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The link extra is compared as a whole string, so any change to the region part or the
        // trailing query marker fails this check.
        assertEquals("https://www.newsweekly.example/redirect/subscribe/anduniversal?", page.getStringExtra("uk.co.priraro.extra.LINK"));
    }
}
