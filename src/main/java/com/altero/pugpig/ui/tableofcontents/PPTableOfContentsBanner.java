/*
 * Base for banners in the table of contents. A factory picks an implementation from a type string.
 * Subclasses read each setting first from a feed configuration dictionary and then from the
 * current theme under a namespaced key. setFeedConfiguration must be called before any lookup,
 * because every helper reads the dictionary directly. Subclasses build their state in
 * configureWithDocument and hand out the view and its layout parameters through contentView and
 * layoutParams.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;

abstract class PPTableOfContentsBanner
{
	// "text" gives the built-in text banner, any other type is looked up as a custom class
	static PPTableOfContentsBanner initFromType(String type)
	{
		PPTableOfContentsBanner tocBanner = null;

		if (type == null) return null;

		// Only the built-in name is matched case-insensitively; any other type is passed unchanged
		// as a class name to the custom class helper, together with the com.altero.pugpig.ui
		// package name.
		switch (type.toLowerCase()) {
			case "text":
				tocBanner = new PPTableOfContentsBannerText();
				break;
			default:
				String className = type;
				tocBanner = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.ui", PPTableOfContentsBanner.class);
		}
		return tocBanner;
	}


	abstract void configureWithDocument(Document document);

	abstract View contentView();

	protected Dictionary _feedConfiguration;

	abstract ViewGroup.LayoutParams layoutParams();

	/**
	 * The feed value must already be a Boolean, because it is cast directly.
	 */
	protected boolean booleanForConfigurationKey(String key, boolean fallback)
	{
		// Feed keys are lowercased, while theme keys keep their case and get the namespace prefix;
		// for example, BackgroundColor reads backgroundcolor from the feed or
		// TableOfContents.Banner.BackgroundColor from the theme.
		Object _value = feedConfiguration().objectForKey(key.toLowerCase());

		if (_value != null) {
			return (Boolean) _value;
		}
		else {
			return PPTheme.currentTheme().booleanForKey(themeNamespace() + key, fallback);
		}
	}

	protected int colorForConfigurationKey(String key, int fallback)
	{
		// A feed color that cannot be parsed returns the fallback directly, without consulting the
		// theme.
		String _value = stringForConfigurationKey(key.toLowerCase(), null);

		if (_value != null) {
			int color = PPColorUtils.colorFromString(_value);
			// NO_COLOR_PROVIDED marks a string that is not a valid color
			if (color == ColorUtils.NO_COLOR_PROVIDED) return fallback;
			else return color;
		}
		else {
			return PPTheme.currentTheme().colorForKey(themeNamespace() + key, fallback);
		}
	}

	protected Dictionary feedConfiguration()
	{
		return _feedConfiguration;
	}

	protected int integerForConfigurationKey(String key, int fallback)
	{
		// A missing key gives null, which parseInt rejects, and a non-string value fails the cast,
		// so absent and invalid values both log and fall back to the theme.
		String _value = (String) feedConfiguration().objectForKey(key.toLowerCase());
		try {
			return Integer.parseInt(_value);
		} catch (Exception e) {
			PPLog.Log("PPTableOfContentsBanner: Invalid int in banner_style at key: ", key);
			return PPTheme.currentTheme().intForKey(themeNamespace() + key, fallback);
		}
	}

	public void setFeedConfiguration(Dictionary feedConfig)
	{
		_feedConfiguration = feedConfig;
	}

	protected String stringForConfigurationKey(String key, String fallback)
	{
		Object _value = feedConfiguration().objectForKey(key.toLowerCase());

		if (_value != null) {
			return (String) _value;
		}
		else {
			return PPTheme.currentTheme().stringForKey(themeNamespace() + key, fallback);
		}
	}

	protected String themeNamespace()
	{
		return "TableOfContents.Banner.";        // this can be overridden
	}
}
