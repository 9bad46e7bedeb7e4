/*
 * Runs one settings detail page on its own screen. The page's fragment is built from the intent's
 * "item_id" extra and the title from its "Title" extra. The current theme colours the background.
 * On phones the toolbar's back icon closes the screen, and on tablets the toolbar is hidden.
 */
package com.altero.pugpig.products.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;

public class DetailViewController extends AppCompatViewController {

  @Nullable
  private String _title;

  private View _container;
  private PPToolbar _toolbar = null;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Refits the container to the system bars each time the orientation changes while this
    // activity stays alive.
    PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

    // A recreated instance closes itself instead of restoring. finish does not stop this method,
    // so the layout and toolbar are still set up before the activity goes away.
    if (savedInstanceState != null) {
      finish();
    }

    setContentView(R.layout.settings_detail);

    _container = findViewById(R.id.container);

    // Only a fresh start adds the detail fragment, because after recreation the fragment manager
    // already holds the restored one.
    if (savedInstanceState == null) {
      Fragment detailFragment = FragmentHelper.createFragment(getIntent().getStringExtra("item_id"));

      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.settings_detail_container, detailFragment)
          .commit();
    }

    PPTheme theme = PPTheme.currentTheme();

    View settingsDetailView = findViewById(R.id.settings_detail_container);

    if (settingsDetailView != null) {
      settingsDetailView.setBackgroundColor(theme.settingsBackgroundColor());
      settingsDetailView.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
    }

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      _title = extras.getString("Title");

    }

    _toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);

    if (_title != null) {
        _toolbar.setTitle(_title);
    }

    if (_toolbar != null) {
      // Only a "back" tag finishes the activity. Any other icon tag returns false so the toolbar
      // treats the click as unhandled.
      if (PPTheme.isTablet()) {
        _toolbar.setVisibility(View.GONE);
      } else {
        _toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String tag) {
              switch(tag) {
                case "back":
                  finish();
                  return true;
              }
              return false;
            }
          });
      }
    }
  }

  @Nullable
  public String title() {
    return _title;
  }
}
