/*
 * Hosts a tabbed help screen in which a ViewPager, filled by HelpPagerAdapter with three web
 * pages, is linked to a TabLayout. onCreate inflates the layout and binds both views through
 * ButterKnife, then sets up the action bar and the pager. The binding has to come first because
 * setupViewPager uses both fields. The tab position constants are shared with the adapter, which
 * maps each one to a title and a page.
 */
package com.altero.pugpig.activity;

import android.graphics.Color;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.altero.pugpig.activity.adapter.HelpPagerAdapter;

import uk.co.priraro.R;

public final class HelpActivity extends AppCompatActivity {

    @BindView(R.id.pager)
    protected ViewPager viewPager;

    @BindView(R.id.tab_layout)
    protected TabLayout mTabLayout;

    private HelpPagerAdapter sectionsPagerAdapter;

    public static final int LAYOUT_USERGUIDE = 0;
    public static final int LAYOUT_FAQ = 1;
    public static final int LAYOUT_FULLACCESS = 2;

    /**
     * Used both as the adapter's page count and as the pager's off-screen limit; with 3, positions
     * 0, 1 and 2 exist, which matches the three constants above.
     */
    public static final int HELP_SECTIONS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ButterKnife.bind(this);

        setupTheActionBar();
        setupViewPager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With no action bar nothing is set. Otherwise the bar shows the up arrow, which
     * onOptionsItemSelected handles by finishing.
     */
    private void setupTheActionBar() {
        if (getSupportActionBar() == null)
            return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // makes the toolbar flat
        getSupportActionBar().setElevation(0);
    }

    private void setupViewPager() {
        sectionsPagerAdapter = new HelpPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
        // A limit of 3 keeps every help page alive once it has been created, so switching tabs
        // does not reload the web pages.
        viewPager.setOffscreenPageLimit(HELP_SECTIONS);
        mTabLayout.setupWithViewPager(viewPager);
        // This must run after setupWithViewPager so that the tab views exist to be restyled.
        changeTabsFont();
    }

    /**
     * Walks the TabLayout's first child, the strip of tab views, and sets each TextView in each
     * tab to white at 14sp.
     */
    private void changeTabsFont() {
        ViewGroup vg = (ViewGroup) mTabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTextColor(Color.WHITE);
                    ((TextView) tabViewChild).setTextSize(14);
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.exit);
    }

}
