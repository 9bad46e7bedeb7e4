/*
 * Web view fragment that sets its URL to the terms-and-conditions address stored in preferences
 * when it is attached.
 */
package uk.co.priraro.activity.fragment;

import android.app.Activity;

import uk.co.priraro.util.PreferenceUtil;

public class TermsConditionsFragment extends WebViewFragment {

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      String termsAndConditions = PreferenceUtil.getTermsAndConditionsURL(activity);
      setUrl(termsAndConditions);
   }
}
