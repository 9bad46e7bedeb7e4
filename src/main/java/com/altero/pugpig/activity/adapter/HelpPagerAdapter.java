/*
 * Supplies the help pager's three pages and tab titles by position. Each position gets a new
 * WebViewFragment pointed at a local HTML file in the app's assets, under info_pages in a folder
 * chosen by the tablet_ui boolean resource. The position constants and the page count come from
 * HelpActivity, so the two classes have to agree on them.
 */
package com.altero.pugpig.activity.adapter;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.altero.pugpig.activity.HelpActivity;
import com.altero.pugpig.activity.fragment.WebViewFragment;

import uk.co.priraro.R;

public class HelpPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public HelpPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.context = context;
    }

    /**
     * FragmentPagerAdapter calls this only when its fragment manager holds no fragment for the
     * position yet, so each page is normally built once.
     */
    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Any position other than 0, 1 or 2 gets a null title.
        switch (position) {
            case HelpActivity.LAYOUT_USERGUIDE:
                return context.getString(R.string.tab_userguide);
            case HelpActivity.LAYOUT_FAQ:
                return context.getString(R.string.tab_faq);
            case HelpActivity.LAYOUT_FULLACCESS:
                return context.getString(R.string.tab_fullaccess);
            default:
                return null;
        }
    }

    /**
     * Any other position still returns a WebViewFragment, but with no URL set.
     */
    public Fragment getFragment(int position) {

        String url;
        WebViewFragment answer = new WebViewFragment();

        switch (position) {
            case HelpActivity.LAYOUT_USERGUIDE:
                url = getLocalUserGuideURL();

                answer.setUrl(url);
                break;
            case HelpActivity.LAYOUT_FAQ:
                url = getLocalFAQURL();

                answer.setUrl(url);
                break;
            case HelpActivity.LAYOUT_FULLACCESS:
                url = getForFullAccessURL();

                answer.setUrl(url);
                break;
        }
        return answer;
    }

    private String getLocalUserGuideURL() {

        // For example, when tablet_ui is true the path ends in Android_tablet/userguide.htm; when
        // it is false the folder is Android_phone.
        String baseURL = "file:///android_asset/info_pages/";

        boolean is_tablet = context.getResources().getBoolean(R.bool.tablet_ui);
        baseURL += (is_tablet) ? "Android_tablet" : "Android_phone";

        return baseURL + "/userguide.htm";
    }

    /**
     * Builds the path the same way as the user guide, but the result ends in faqs.htm.
     */
    private String getLocalFAQURL() {

        String baseURL = "file:///android_asset/info_pages/";

        boolean is_tablet = context.getResources().getBoolean(R.bool.tablet_ui);
        baseURL += (is_tablet) ? "Android_tablet" : "Android_phone";

        return baseURL + "/faqs.htm";
    }

    /**
     * Builds the path the same way as above, but the file is forfullaccess.htm.
     */
    private String getForFullAccessURL() {

        String baseURL = "file:///android_asset/info_pages/";

        boolean is_tablet = context.getResources().getBoolean(R.bool.tablet_ui);
        baseURL += (is_tablet) ? "Android_tablet" : "Android_phone";

        return baseURL + "/forfullaccess.htm";
    }

    /**
     * Returns HELP_SECTIONS, which is 3, so only positions 0 to 2 are ever requested.
     */
    @Override
    public int getCount() {
        return HelpActivity.HELP_SECTIONS;
    }
}
