/*
 * Drives the app's content provider through a ContentResolver. The test inserts an issue, then an
 * edition pointing at it, then reads the current-editions view filtered by region. It also checks
 * that a second insert of the same issue gives back the first URI, and that a URI outside the
 * provider's matcher throws.
 */
package uk.co.priraro.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;
import uk.co.priraro.Economist;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EconomistProviderTest {

    @Test
    public void storesIssuesAndEditionsAndAnswersTheViews() throws Exception {
        // The resolver comes from the started application, so every insert and query below reaches
        // the provider that application has for these URIs.
        ContentResolver resolver = AppHost.start().getContentResolver();

        ContentValues issue = new ContentValues();
        issue.put("publication_date", 20240106);
        issue.put("year", 2024);
        Uri first = resolver.insert(Economist.Issue.URI, issue);
        // an issue of the same date is not stored twice
        assertEquals(first, resolver.insert(Economist.Issue.URI, issue));

        ContentValues edition = new ContentValues();
        // The edition refers to its issue by the row id taken from the URI the first insert
        // returned; the view row read below carries that issue's publication_date only if this id
        // matches the stored issue.
        edition.put("issue_id", ContentUris.parseId(first));
        edition.put("region", Region.UK.ordinal());
        edition.put("download_status", 6);
        resolver.insert(Economist.Edition.URI, edition);

        // Selection arguments are strings, so the region is passed as its ordinal in text form,
        // the same number the edition row stored.
        Cursor current = resolver.query(Economist.CurrentEditions.URI, null, "region=?", new String[] {"" + Region.UK.ordinal()}, null);
        assertEquals(1, current.getCount());
        current.moveToFirst();
        assertEquals(20240106, current.getInt(current.getColumnIndexOrThrow("publication_date")));
        current.close();

        // a URI the matcher does not know is refused
        assertThrows(RuntimeException.class, () -> resolver.query(Uri.parse("content://uk.co.priraro/nothing"), null, null, null, null));
    }
}
