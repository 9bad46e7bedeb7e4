package uk.co.priraro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import uk.co.priraro.AppHost;
import uk.co.priraro.Economist;
import uk.co.priraro.OldTreeHost;
import uk.co.priraro.R;
import uk.co.priraro.activity.fling.ArticleHolder;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.service.EditionDownloadTest;
import uk.co.priraro.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadingTest {

    @Test
    public void downloadedIssueOpensItsContentsAndArticleWithDayOrNightStyle() throws Exception {
        Application app = AppHost.start();
        Intent read = EditionDownloadTest.downloadedArticle(app);
        long editionId = Long.parseLong(read.getData().getPathSegments().get(1));

        Content contents = Robolectric.buildActivity(Content.class, Content.getIntent(editionId)).setup().get();
        OldTreeHost.settle(app);
        assertFalse(contents.isFinishing());
        // while shown, the contents watch their edition's sections once
        Uri watched = ContentUris.withAppendedId(Economist.SectionEdition.URI, editionId);
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(watched).size());
        // the issue at a glance lists the edition's sections; the highlights' details flip on a tap
        IssueAtAGlance glance = Robolectric.buildActivity(IssueAtAGlance.class,
                new Intent().setData(ContentUris.withAppendedId(Economist.Edition.CONTENT_URI, editionId))).setup().get();
        Cursor sections = (Cursor) glance.getListAdapter().getItem(0);
        assertEquals("News", sections.getString(sections.getColumnIndex("title")));
        ViewSwitcher details = Robolectric.buildActivity(Highlights.class).setup().get().findViewById(R.id.issue_cover_details_div);
        details.performClick();
        assertEquals(1, details.getDisplayedChild());

        // a tap on the article's row in the contents opens it, after the loading dialog's 500 ms
        ListView rows = ((ListFragment) contents.getSupportFragmentManager().findFragmentById(R.id.content_articles)).getListView();
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent tapped = shadowOf(contents).getNextStartedActivity();
        // a device gives the started intent the provider's type of its address
        tapped.setDataAndType(tapped.getData(), tapped.resolveType(app));
        assertEquals(Article.class.getName(), app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
        Article article = Robolectric.buildActivity(Article.class, tapped).setup().get();
        ShadowLooper.idleMainLooper();
        // the page it shows loads the article's text
        ArticleHolder shown = (ArticleHolder) AdvertTest.pages(article).getItemCurrentlyDisplayed();
        assertEquals("<p>First</p>", text(app, Uri.parse(shown.content)));
        // started without an article's address, the reader closes
        assertTrue(Robolectric.buildActivity(Article.class, new Intent()).setup().get().isFinishing());

        // the article's style sheet is the edition's day or night one
        Uri css = read.getData().buildUpon().appendPath("style.css").build();
        assertEquals("p{color:black}", text(app, css));
        PreferenceUtil.setNightMode(app, true);
        assertEquals("p{color:white}", text(app, css));

        // without the edition's style sheets the provider reports the file as not found
        try (Stream<Path> files = Files.walk(FileManager.getLibraryPath().toPath())) {
            files.filter(path -> path.toString().endsWith(".css")).forEach(path -> path.toFile().delete());
        }
        assertThrows(FileNotFoundException.class, () -> text(app, css));
    }

    private static String text(Application app, Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
