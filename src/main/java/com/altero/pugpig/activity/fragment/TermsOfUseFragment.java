/*
 * Sets the inherited web view's URL to a bundled terms of use page on attach, so
 * WebViewFragment.onCreateView loads it; the folder depends on tablet_ui.
 */
package com.altero.pugpig.activity.fragment;

import android.app.Activity;

import uk.co.priraro.R;

public class TermsOfUseFragment extends WebViewFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setUrl(getLocalTermsAndConditionsURL());
    }

    private String getLocalTermsAndConditionsURL() {
        String rootFolder = "info_pages/";
        String folderName = getResources().getBoolean(R.bool.tablet_ui) ? "Android_tablet" : "Android_phone";
        return "file:///android_asset/"+ rootFolder + folderName + "/" + "termsofuse.htm";
    }
}
