/*
 * Supplies the help screen's tabs, each a web view fragment whose URL comes from preferences for
 * the user guide, FAQ or full-access page. The tab count is Help.HELP_SECTIONS, and getPageTitle
 * and getFragment map positions to tabs through the same Help layout constants.
 */
package uk.co.priraro.activity.adapter;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import uk.co.priraro.R;
import uk.co.priraro.activity.Help;
import uk.co.priraro.activity.fragment.WebViewFragment;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.PreferenceUtil;

public class HelpPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public HelpPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public int getCount() {
        return Help.HELP_SECTIONS;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String string = null;

        switch (position) {
            case Help.LAYOUT_USERGUIDE:
                string = this.context.getString(R.string.tab_userguide);
                break;
            case Help.LAYOUT_FAQ:
                string = this.context.getString(R.string.tab_faq);
                break;
            case Help.LAYOUT_FULLACCESS:
                string = this.context.getString(R.string.tab_fullaccess);
                break;
        }

        // A position matching no constant returns null, so that tab has no title.
        return string;
    }

    /**
     * Builds a new fragment on every call; FragmentPagerAdapter calls getItem only when no
     * fragment exists yet for a position, so the user-guide view is tracked when that fragment is
     * created, not on each swipe to it.
     */
    public Fragment getFragment(int position) {
        WebViewFragment webfragment = new WebViewFragment();

        switch (position) {
            case Help.LAYOUT_USERGUIDE:
                Analytics.track().viewUserGuide(this.context);
                webfragment.setUrl(PreferenceUtil.getUserGuideURL(context));
                break;
            case Help.LAYOUT_FAQ:
                webfragment.setUrl(PreferenceUtil.getFAQsUrl(context));
                break;
            case Help.LAYOUT_FULLACCESS:
                webfragment.setUrl(PreferenceUtil.getForFullAccessURL(context));
                break;
            default:
                // An unmatched position returns a fragment with no URL set.
                break;
        }

        return webfragment;
    }
}
