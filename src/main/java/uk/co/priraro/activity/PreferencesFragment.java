package uk.co.priraro.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import uk.co.priraro.R;

/**
 * The reading and download settings: text size and automatic download over Wi-Fi or mobile data.
 */
@SuppressWarnings("deprecation")
public class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
