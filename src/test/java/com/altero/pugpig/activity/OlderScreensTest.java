/*
 * Robolectric checks of the registration screen and of two bundled web pages. The country spinner
 * must offer one entry per item of the country array, and the cross must finish the activity. The
 * privacy and terms fragments must each load their own asset page, and that page must exist among
 * the app's assets.
 */
package com.altero.pugpig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpig.activity.fragment.PrivacyPolicyFragment;
import com.altero.pugpig.activity.fragment.TermsOfUseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.priraro.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OlderScreensTest {

    @Test
    public void registerListsTheCountriesAndItsCrossClosesIt() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        Spinner countries = register.findViewById(R.id.register_country_list);
        assertEquals(register.getResources().getStringArray(R.array.crn_code_countries).length, countries.getAdapter().getCount());
        register.findViewById(R.id.register_cross).performClick();
        assertTrue(register.isFinishing());
    }

    @Test
    public void privacyAndTermsPagesShowTheirBundledPages() throws Exception {
        assertShows(new PrivacyPolicyFragment(), "privacypolicy.htm");
        assertShows(new TermsOfUseFragment(), "termsofuse.htm");
    }

    private static void assertShows(Fragment page, String file) throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment synchronously, so its view exists when the next line
        // reads it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        String url = shadowOf((WebView) page.getView()).getLastLoadedUrl();
        assertEquals("file:///android_asset/info_pages/Android_phone/" + file, url);
        // Opening the asset throws when the file is absent, so the test fails if the URL points at
        // no bundled page. Example: privacypolicy.htm opens
        // info_pages/Android_phone/privacypolicy.htm.
        host.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }
}
