package com.altero.pugpig.ui.toolbar;

/**
 * Told first of a toolbar icon click. Returns true when it handled the click.
 */
public interface PPToolbarDelegate {
    boolean handleIconClick(String iconName);
}
