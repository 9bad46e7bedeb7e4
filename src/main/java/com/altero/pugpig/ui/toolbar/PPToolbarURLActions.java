/*
 * Supplies toolbar icons that are defined entirely by their name, written as openlink(...). The
 * text inside the parentheses is parsed as a Pugpig property string that gives a URL, a string
 * resource name, a drawable name and a requirescontent flag. Each name is parsed once, on first
 * use by any method, and cached; a click opens the URL through PPBrowserHelper. init must run
 * before updateWithContext, because that method uses the stored toolbar to hide links that need
 * content.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PPToolbarURLActions implements PPToolbarIconsProvider {
	
	private static final String prefixForOpenLink = "openlink(";
	
	private PPToolbar toolbar;
	
	private class IconDetails {
		public URL url = null;
		public int iconResourceID = 0;
		public int textResourceID = 0;
		public boolean requiresContent = false;
	}
	
	/**
	 * Keyed by the full icon name, so the same link written with different spelling or parameter
	 * order is parsed and stored separately.
	 */
	private final HashMap<String, IconDetails> instances = new HashMap<>();
	
	/**
	 * Tests the name and fills the cache on first sight. For a supported name not yet seen, it
	 * drops the 9-character prefix and the closing parenthesis, so "openlink(X)" yields "X", then
	 * parses that and stores the details. Returns whether the name is an openlink icon.
	 */
	private boolean isInitialised(String iconName) {
		if (isSupported(iconName)) {
			if (!instances.containsKey(iconName)) {
				Dictionary params =  PPStringUtils.dictionaryFromPugpigPropertyString(
						iconName.substring(prefixForOpenLink.length(), iconName.length() - 1));
				IconDetails icon = new IconDetails();
				icon.url = URLUtils.URLWithString((String)params.objectForKey("url"));
				icon.textResourceID = PPTheme.getResourceID((String)params.objectForKey("localisable_string"), "string");
				icon.iconResourceID = PPTheme.getResourceID((String)params.objectForKey("icon"),"drawable");
				String requiresContent = (String)params.objectForKey("requirescontent");
				// The flag is set only when the key is present and equals "yes", in any case.
				icon.requiresContent = requiresContent != null && requiresContent.equalsIgnoreCase("yes");
				instances.put(iconName, icon);
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Case-sensitive, unlike the built-in icons: "OpenLink(...)" is not recognised.
	 */
	private static boolean isSupported(String iconName) {
		if (iconName != null) {
			return  iconName.startsWith(prefixForOpenLink) && iconName.endsWith(")");
		}
		return false;
	}

	@Override
	public boolean handleClick(String iconName) {
		if (isInitialised(iconName)) {
			IconDetails iconDetails = instances.get(iconName);
			PPBrowserHelper.openURL(iconDetails.url);
			return true;
		}
		return false;
	}

	@Override
	public int iconAction(String actionName) {
		return PPToolbarIconsHelper.iconAction(actionName);
	}

	@Override
	public int iconResourceID(String iconName) {
		if (isInitialised(iconName)) {
		    return instances.get(iconName).iconResourceID;
		}
		
		return 0;
	}

	@Override
	public boolean iconVisible(String iconName) {
		return isInitialised(iconName);
	}

	@Override
	public void init(PPToolbar toolbar) {
		this.toolbar = toolbar;
	}

	@Override
	public int textResourceID(String iconName) {
		if (isInitialised(iconName)) {
		    return instances.get(iconName).textResourceID;
		}
		
		return 0;
	}

	@Override
	public boolean updateWithContext(String iconName, Map context) {
		boolean shouldUpdate = false;
		
		if (isInitialised(iconName)) {
			IconDetails icon = instances.get(iconName);
	
			if (icon.requiresContent) {
			    // Hides the icon when there is no paged control, no data source or zero pages. It
			    // returns true whenever the flag is set, whether or not the visibility changed.
			    PagedDocControl control = (PagedDocControlEx) context.get("KGPagedDocControl");
				shouldUpdate = (control == null || control.dataSource() == null || control.dataSource().numberOfPages() == 0);
			    toolbar.setIconVisibleState(iconName, !shouldUpdate);
			    shouldUpdate = true;
			}
		}
		
		return shouldUpdate;
	}

    @Override
    public int selectedIconResourceID(String iconName) {
        return 0;
    }
}
