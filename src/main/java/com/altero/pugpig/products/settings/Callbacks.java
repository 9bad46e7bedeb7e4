package com.altero.pugpig.products.settings;

/**
 * Implemented by the activity that hosts the settings list: gives the menu and is told which
 * item was selected.
 */
public interface Callbacks {
    SettingsMenu menuItems();

    void onItemSelected(String id);
}
