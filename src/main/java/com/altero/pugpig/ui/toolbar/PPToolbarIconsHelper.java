/*
 * Parses toolbar icon specs for the icon providers: iconAction turns an action word into a show
 * level, and iconSplitFromAction splits an icon name from an optional ":always" or ":never"
 * suffix.
 */
package com.altero.pugpig.ui.toolbar;

import java.util.Locale;

class PPToolbarIconsHelper {
	// Returns 2 for always show, 0 for never show, 1 otherwise
	public static int iconAction(String actionName) {
        
        if (actionName == null) {
        	return 1;
        }
        
        switch (actionName.toLowerCase(Locale.getDefault())) {
			case PPToolbarIcons.SHOW_ALWAYS:
				return 2;
			case PPToolbarIcons.SHOW_NEVER:
				return 0;
			default:
				return 1;
        }
    }
	
	/**
	 * Returns {name, action}, both in lower case. For example, "Share:Always" has length 12, so
	 * the name is its first 12 - 6 - 1 = 5 characters, "share". With no suffix the action is "".
	 * iconName must not be null.
	 */
	public static String[] iconSplitFromAction(String iconName) {
		String[] iconAndAction = new String[2];
		
		String iconNameLowerCase = iconName.toLowerCase(Locale.getDefault());
		
		if (iconNameLowerCase.endsWith(":" + PPToolbarIcons.SHOW_ALWAYS)) {
			iconAndAction[0] = iconNameLowerCase.substring(0, iconName.length() - PPToolbarIcons.SHOW_ALWAYS.length() - 1);
			iconAndAction[1] = PPToolbarIcons.SHOW_ALWAYS;
		}
		else if (iconNameLowerCase.endsWith(":" + PPToolbarIcons.SHOW_NEVER)) {
			iconAndAction[0] = iconNameLowerCase.substring(0, iconName.length() - PPToolbarIcons.SHOW_NEVER.length() - 1);
			iconAndAction[1] = PPToolbarIcons.SHOW_NEVER;
		}
		else {
			iconAndAction[0] = iconNameLowerCase;
			iconAndAction[1] = "";
		}
		return iconAndAction;
	}
}
