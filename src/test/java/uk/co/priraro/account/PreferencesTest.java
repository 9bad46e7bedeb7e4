/*
 * Checks under Robolectric that the settings screen writes reading settings through to
 * PreferenceUtil. It also checks that the debug screen's delete-last-entry preference starts the
 * issue clean-up service for the newest edition. Preferences are changed through the settings
 * fragment and read back with PreferenceUtil. The test then inserts one issue and one edition
 * through the content resolver, so the debug action has an edition to act on.
 */
package uk.co.priraro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;
import uk.co.priraro.Economist;
import uk.co.priraro.activity.PreferencesActivity;
import uk.co.priraro.activity.PreferencesFragment;
import uk.co.priraro.service.IssueCleanUp;
import uk.co.priraro.util.DebugActivity;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreferencesTest {

    @Test
    public void readingSettingsAreStoredAndDebugDeletesTheNewestEdition() throws Exception {
        Application app = AppHost.start();
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The fragment is looked up by the simple class name of PreferencesFragment, so it must
        // have been added under that tag; a null here fails the preference lookups below.
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager()
                .findFragmentByTag(PreferencesFragment.class.getSimpleName());
        ((ListPreference) fragment.findPreference("FontSize")).setValue("22");
        ((TwoStatePreference) fragment.findPreference("text_images_3g_auto_download")).setChecked(false);
        // The ListPreference holds the string "22", which PreferenceUtil reads back as the int 22,
        // so the stored value must be numeric text.
        assertEquals(22, PreferenceUtil.getFontSize(app));
        assertFalse(PreferenceUtil.isTextImages3GAutoDownload(app));

        ContentValues issue = new ContentValues();
        issue.put("publication_date", 20260103);
        issue.put("year", 2026);
        ContentValues edition = new ContentValues();
        // The edition points at its issue through the row id parsed from the URI that the issue
        // insert returned, so the issue has to be inserted first.
        edition.put("issue_id", ContentUris.parseId(app.getContentResolver().insert(Economist.Issue.URI, issue)));
        edition.put("region", Region.UK.ordinal());
        long editionId = ContentUris.parseId(app.getContentResolver().insert(Economist.Edition.URI, edition));
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Clearing the recorded services just before the click means the next started service read
        // below is the one the click started, not one started while the activities were set up.
        shadowOf(app).clearStartedServices();
        debug.findPreference("debug_delete_last_entry").getOnPreferenceClickListener()
                .onPreferenceClick(debug.findPreference("debug_delete_last_entry"));
        Intent cleanUp = shadowOf(app).getNextStartedService();
        // Only the extras' string forms are compared, so this holds that clean-up was asked for
        // the id returned by the edition insert, not which component the intent targets.
        assertEquals(IssueCleanUp.createIntent(editionId).getExtras().toString(), cleanUp.getExtras().toString());
    }
}
