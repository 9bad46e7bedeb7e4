package com.altero.pugpig.ui.toolbar;

import java.util.Map;

/**
 * Supplies the icons a PPToolbar shows and handles their clicks.
 */
public interface PPToolbarIconsProvider {
    void init(PPToolbar toolbar);

    boolean iconVisible(String iconName);

    int iconResourceID(String iconName);

    int selectedIconResourceID(String iconName);

    int textResourceID(String iconName);

    /**
     * A MenuItem show-as-action value.
     */
    int iconAction(String iconName);

    boolean handleClick(String iconName);

    /**
     * Returns true when the icon changed for the given context.
     */
    boolean updateWithContext(String iconName, Map context);
}
