/*
 * Shows a settings screen that lists only the account items: setup empties the inherited
 * settingsMenu and refills it with account entries. While the view is loaded, the screen listens
 * for the auth-change notification, which rebuilds the menu and refreshes the list.
 */
package com.altero.pugpig.products.settings;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;

public class AccountViewController extends SettingsViewController {
  @Override
  public void init() {
    super.init();
  }

  @Override
  void setup() {
    settingsMenu.clear();
    addAccountItems(settingsMenu);
  }

  @Override
  public void viewDidLoad() {
    super.viewDidLoad();

    NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
  }

  @Override
  public void viewDidUnload() {
    super.viewDidUnload();

    NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
  }

  /**
   * Refills the menu first and only then calls dataChanged on the fragment at R.id.settings_list,
   * so the redraw sees the new items; if that fragment is absent, dataChanged throws.
   */
  private void authChangeNotification() {
    setup();

    ListFragment settingsListFragment = (ListFragment)getSupportFragmentManager().findFragmentById(R.id.settings_list);
    settingsListFragment.dataChanged();
  }
}
