/*
 * A three-page help screen made of a ViewPager, filled by HelpPagerAdapter, and three tappable tab
 * layouts. A swipe arrives through onPageSelected and a tap arrives through onClick. Both paths
 * end in setTabsColor, which moves the pager to that index and paints the matching indicator white
 * and the other two grey. The pager and the indicator views must exist before setTabsColor runs,
 * so setupViewPager only runs after setContentView.
 */
package uk.co.priraro.activity;

import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import uk.co.priraro.R;
import uk.co.priraro.activity.adapter.HelpPagerAdapter;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.ActionBarUtil;

public class Help extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Used as the pager's offscreen page limit, which is enough to keep all three pages created
     * while any one is shown.
     */
    public static final int HELP_SECTIONS = 3;
    /**
     * These three indices serve both as pager positions for setCurrentItem and as the cases that
     * setTabsColor switches on.
     */
    public static final int LAYOUT_USERGUIDE = 0;
    public static final int LAYOUT_FAQ = 1;
    public static final int LAYOUT_FULLACCESS = 2;

    HelpPagerAdapter sectionsPagerAdapter;
    ViewPager viewPager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first, because every later setup step looks up its views with
        // findViewById.
        setContentView(R.layout.activity_help);
        setupTheActionBar();
        setupViewPager();
        setUpListeners();
    }

    @Override
    protected void onResume(){
        super.onResume();
        Analytics.track().eventUserGuideLoaded(this);
    }

    /**
     * Hides the Help item from the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        menu.findItem(R.id.menu_action_help).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // When the base class reports that it handled the item, this screen closes.
        boolean retVal = super.onOptionsItemSelected(item);

        if (retVal) {
            finish();
        }

        return retVal;
    }

    private void setUpListeners(){
        LinearLayout userguideBtn =(LinearLayout)findViewById(R.id.layout_userguide);
        userguideBtn.setOnClickListener(this);

        LinearLayout faqBtn =(LinearLayout) findViewById(R.id.layout_faq);
        faqBtn.setOnClickListener( this);

        LinearLayout fullAccessBtn=(LinearLayout) findViewById(R.id.layout_fullaccess);
        fullAccessBtn.setOnClickListener( this);
    }

    private void setupTheActionBar() {
        //show up button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarUtil.setupCustomTitle(this);
    }

    private void setupViewPager() {
        viewPager = (ViewPager)findViewById(R.id.pager);
        // The pager holds fragments, so the adapter needs the support fragment manager.
        sectionsPagerAdapter = new HelpPagerAdapter(this, super.getSupportFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.setOffscreenPageLimit(HELP_SECTIONS);
        viewPager.setOnPageChangeListener(this);
        // The screen opens on the user guide, with its indicator white and the other two grey.
        setTabsColor(LAYOUT_USERGUIDE);
    }

    @Override
    public void onPageScrollStateChanged(int state){
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
    }

    @Override
    public void onPageSelected(int position){
        // Here setCurrentItem is given the position already showing, so only the indicator colours
        // change.
        setTabsColor(position);
    }

    @Override
    public void onClick(View view){
        // Any other view id falls through and does nothing. Moving the pager from here also makes
        // it report the new page to onPageSelected, which repaints with the same index.
        switch (view.getId()){
            case R.id.layout_userguide:
                setTabsColor(LAYOUT_USERGUIDE);
                break;

            case R.id.layout_faq:
                setTabsColor(LAYOUT_FAQ);
                break;

            case R.id.layout_fullaccess:
                setTabsColor(LAYOUT_FULLACCESS);
                break;
        }
    }

    /**
     * Each case leaves exactly one indicator white. An index outside 0 to 2 still moves the pager
     * but leaves the colours unchanged.
     */
    private void setTabsColor(int tabId){
        // switch tab and select the correct colour for the layer
        viewPager.setCurrentItem(tabId);
        switch (tabId) {
            case LAYOUT_USERGUIDE:
                setViewColor(R.id.select_userguide, getResources().getColor(R.color.white)); //main tab
                setViewColor(R.id.select_faq, getResources().getColor(R.color.GREY));
                setViewColor(R.id.select_fullaccess, getResources().getColor(R.color.GREY));
                break;

            case LAYOUT_FAQ:
                setViewColor(R.id.select_userguide, getResources().getColor(R.color.GREY));
                setViewColor(R.id.select_faq, getResources().getColor(R.color.white));
                setViewColor(R.id.select_fullaccess, getResources().getColor(R.color.GREY));
                break;

            case LAYOUT_FULLACCESS:
                setViewColor(R.id.select_userguide, getResources().getColor(R.color.GREY));
                setViewColor(R.id.select_faq, getResources().getColor(R.color.GREY));
                setViewColor(R.id.select_fullaccess, getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * layer is a view id, and select is a colour int that has already been resolved.
     */
    private void setViewColor(int layer, int select){
        findViewById(layer).setBackgroundColor(select);
    }
}
