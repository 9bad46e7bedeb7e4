/*
 * A themed Android toolbar that builds its navigation icon and menu from theme entries named after
 * a prefix (default "Toolbar"), and falls back to built-in icon strings for known prefixes. Each
 * constructor runs initToolbar, which loads the icon providers, applies colours and font, and
 * builds the menu through setIcons. Every layout change rebuilds the menu from the last requested
 * string, and items that keep the same name keep their icon, enabled, visible and title state.
 * Clicks go to the registered delegates first, then to the provider chosen for the icon name. The
 * tint fields are shared by action items, the overflow icon and the navigation icon.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.DrawableRes;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PPToolbar extends Toolbar {

	/**
	 * Logo resource kept so setTitle can bring the logo back when the title is empty; 0 means no
	 * logo.
	 */
	private int _logoResource = 0;

	/*** Main icon tint color. Defaults to white. */
	private int _tintColor = Color.WHITE;
	/*** Action sheet icon tint color. Defaults to black. */
	private int _actionSheetTintColor = Color.BLACK;


	/*** List of delegates to be notified when an icon is clicked.*/
	private ArrayList<PPToolbarDelegate> _delegates = new ArrayList<>();


	/*** Keep track of the requested icons and their menu items to allow resetting if the bar is resized.*/

	private String _requestedIcons = null;

	/**
	 * Maps each icon name, exactly as parsed, to its item from the latest setIcons run; each run
	 * replaces the whole map, so items from earlier runs are no longer tracked.
	 */
	private HashMap<String,MenuItem> _icons = new HashMap<String,MenuItem>();

	/// Icon visibility can be overriden by application
	private final ArrayList<String> _invalidIcons = new ArrayList<>();

	/**
	 * Order matters: configured providers come first, then PPToolbarURLActions, and PPToolbarIcons
	 * is last so toolbarIconsDelegate can use it as the fallback.
	 */
	private ArrayList<PPToolbarIconsProvider> _toolbarIconsDelegates = new ArrayList<PPToolbarIconsProvider>();


	/*** Width of the toolbar at its first layout; every layout change resets the icons.*/
	private int initialWidth = -1;

	/**
	 * Assigned at the end of initToolbar and read by setTitle to look up the title font.
	 */
	private String themePrefix = "Toolbar";

	/**
	 * Only PPStateDrawable icons are recoloured; any other drawable, such as one passed to
	 * setIconDrawable, keeps its own colours.
	 */
	private void colorIcon(Drawable drawable, int intColor) {
		if (drawable instanceof PPStateDrawable) {
			((PPStateDrawable) drawable).setColor(intColor);
		}
	}

	// ------------------------------------------------------------
	// Colour management
	// ------------------------------------------------------------

	private void colorIcons() {

		// Items shown on the bar take _tintColor, while items in the overflow popup take
		// _actionSheetTintColor.
		if (getMenu() instanceof MenuBuilder) {
			for (MenuItemImpl item : ((MenuBuilder) getMenu())
				.getActionItems()) {
				colorIcon(item.getIcon(), _tintColor);
			}

			for (MenuItemImpl item : ((MenuBuilder) getMenu())
				.getNonActionItems()) {
				colorIcon(item.getIcon(), _actionSheetTintColor);
			}
		}

		// The overflow icon is tinted even when the menu is not a MenuBuilder.
		colorOverflowIcon();
	}

	private void colorNavigationIcon() {
		Drawable icon = getNavigationIcon();
		if (icon instanceof PPStateDrawable) {
			// The navigation icon gets both an SRC_ATOP colour filter and the drawable's own
			// colour.
			icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(_tintColor, BlendModeCompat.SRC_ATOP));
			((PPStateDrawable) icon).setColor(_tintColor);
		}
	}

	private void colorOverflowIcon() {
		Drawable icon = getOverflowIcon();
		if (icon != null) {
			icon.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(_tintColor, BlendModeCompat.SRC_ATOP));
		}
	}

	/*** @return Whether IFROOM icons should be moved to the overflow menu because the toolbar
	 * might not have enough room for them. */
	private boolean dontShowAsMightNotHaveEnoughRoom() {
		PPTheme theme = PPTheme.currentTheme();
		// For example, a phone first laid out at 1080 px and later at 720 px gives 720 < 1080, so
		// IF_ROOM items are demoted; on a tablet only the density-scaled 250 threshold applies.
		return getWidth() < theme.scaleToDisplayDensity(250) ||
			(!PPTheme.isTablet() && getWidth() < initialWidth);
	}

	private boolean handleIconClick(String icon) {
		boolean result = false;

		// Every delegate is asked, with no early exit, so several can react to one click; any true
		// marks the click as handled.
		for (PPToolbarDelegate delegate : _delegates) {
			if (delegate.handleIconClick(icon)) {
				result = true;
			}
		}

		if (!result) {
			// The provider is asked only when no delegate handled the click.
			result = toolbarIconsDelegate(icon).handleClick(icon);
		}

		if (!result) {
			PPLog.Log("%s does not have a click handler", icon);
			return false;
		}

		return true;
	}

	// ------------------------------------------------------------
	// Identifying strings to return to the toolbar
	// ------------------------------------------------------------

	private String iconsIfNotDefined(String key) {

		// Default icon strings, in the format setIcons parses; ";Thumbnails:NEVER" is appended
		// unless the document picker is on and page zoom is off. For example, "Document.Toolbar"
		// with the picker on and zoom off ends at "Share:NEVER". Unknown keys give null, which
		// leaves the menu empty.
		switch (key) {
			case "Picker.Toolbar":
				return "GlobalSearch:NEVER;Scrapbook:NEVER;Account:NEVER;Settings:NEVER";
			case "Document.Toolbar":
				return "AudioArticle:NEVER;ScrapbookDirectToggle:NEVER;Search:NEVER;Share:NEVER" +
					((PPConfig.sharedConfig().enableDocPicker() && !PPConfig.sharedConfig().enableCanZoomPages()) ? "" : ";Thumbnails:NEVER");
			case "TableOfContents.Toolbar":
				return "Reorder" +
					(PPConfig.sharedConfig().enableDocPicker() ? "" : ";Scrapbook:NEVER;Account:NEVER;Settings:NEVER");
			case "Scrapbook.Toolbar":
				return "ScrapbookDirectToggle;Search:NEVER;Share:NEVER" +
					((PPConfig.sharedConfig().enableDocPicker() && !PPConfig.sharedConfig().enableCanZoomPages()) ? "" : ";Thumbnails:NEVER");
		}

		return null;
	}

	private void initToolbar(Context context, AttributeSet attrs) {
		// Get attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);

		String themePrefix = a.getString(R.styleable.View_theme_prefix);

		a.recycle();

		TypedArray toolbarAttrs = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
		int logoResourceId = toolbarAttrs.getResourceId(R.styleable.Toolbar_logo, 0);
		toolbarAttrs.recycle();

		// Providers must be loaded before styleToolbar, because setNavigationIcon and setIcons
		// both resolve a provider, and that lookup reads the last list element.
		setToolbarIconsDelegates();

		// A missing or empty theme_prefix attribute falls back to "Toolbar".
		if (themePrefix == null || "".equals(themePrefix)) {
			themePrefix = "Toolbar";
		}

		// In the layout editor only the attributes and providers are loaded; styling, menu
		// callbacks and the logo are skipped.
		if (isInEditMode()) {
			return;
		}

		setMenuCallbacks(null, new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				// Returning false leaves selection to each item's own click listener, which
				// setIcons installs.
				return false;
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
				// Runs when the menu reorganises its items, so icons moved between the bar and the
				// overflow get the matching tint.
				colorIcons();
			}
		});

		styleToolbar(themePrefix);

		setLogo(logoResourceId);
		// The field is assigned only after styling, so during styleToolbar it still holds its
		// previous value.
		this.themePrefix = themePrefix;
	}

	// ------------------------------------------------------------
	// Reflection utilities
	// ------------------------------------------------------------

	private ImageView logoView() {
		try {
			// Reads the private appcompat field holding the logo view; any reflection failure
			// returns null and callers skip the adjustment.
			Field field = Toolbar.class.getDeclaredField("mLogoView");
			field.setAccessible(true);
			return (ImageView) field.get(this);
		} catch (Exception e) {
			return null;
		}
	}

	private String navigationIconIfNotDefined(String key) {

		switch (key) {
			case "Picker.Toolbar":
				// With "Picker.ShowFilterBar" absent or true, the picker gets no navigation icon;
				// only an explicit false gives "FilterMenu".
				return PPTheme.currentTheme().booleanForKey("Picker.ShowFilterBar", true) ? null : "FilterMenu";
			case "Settings.Toolbar":
				return "Back";
			case "Settings.Details.Toolbar":
				return "Back";
			case "Document.Toolbar":
				return "TableOfContents";
			case "Scrapbook.Toolbar":
				return "Home";
			case "TableOfContents.Toolbar":
				return PPConfig.sharedConfig().enableDocPicker() ? "Home" : "Refresh";
			case "AudioPlayer.Toolbar":
				return "Back";
			case "Search.Toolbar":
				return "Back";
		}

		return null;
	}

	/* ------------------------------------------------------------
	   Parsing of icons to show etc.
	   ------------------------------------------------------------ */

	@NonNull
	private ArrayList<String> parseIconListFromString(String inString) {
		ArrayList<String> result = new ArrayList<>();

		// level is a flag rather than a depth count, so the first ')' ends protection even inside
		// nested parentheses.
		int level = 0;
		int currentStart = 0;

		for (int i = 0; i < inString.length(); ++i) {
			switch (inString.charAt(i)) {
				case '(':
					level = 1;
					break;
				case ')':
					level = 0;
					break;
				case ';':
					// Semicolons inside parentheses don't split. For example, "A;B(x;y):NEVER;C"
					// gives ["A", "B(x;y):NEVER", "C"], while an empty string gives an empty list.
					if (level == 0) {
						result.add(inString.substring(currentStart, i));
						currentStart = i + 1;
					}
					break;
			}
		}

		// Add the last entry when the string doesn't end with ';'
		if (currentStart < inString.length()) {
			result.add(inString.substring(currentStart));
		}

		return result;
	}

	/*** Style the toolbar using a String of icons.
	 * @param icons A semicolon-separated list of icons, each optionally followed by ":ACTION". */
	private void setIcons(String icons) {
		// Stored before building, null included, so resetIcons can replay exactly this request.
		_requestedIcons = icons;

		HashMap<String,MenuItem> newIcons = new HashMap<>();

		Menu menu = getMenu();
		// The menu is rebuilt from scratch on every call.
		menu.clear();

		setIconsVisibleInOverflowPopup(menu);

		if (icons != null) {
			ArrayList<String> parsedIcons = parseIconListFromString(icons);
			for (int i = 0; i < parsedIcons.size(); ++i) {
				// The first element is the icon name and the second is the action text passed to
				// iconAction.
				String rules[] = PPToolbarIconsHelper.iconSplitFromAction(parsedIcons.get(i));
				final String icon = rules[0];

				// Skips icons the provider hides and icons switched off through setIconValidity,
				// which are stored lowercased.
				if (toolbarIconsDelegate(icon).iconVisible(icon) &&
					!_invalidIcons.contains(icon.toLowerCase(java.util.Locale.getDefault()))) {
					int resource = toolbarIconsDelegate(icon).iconResourceID(icon);
					// The item id is the icon's drawable resource, and its order is the entry's
					// position in the parsed list, counting skipped entries.
					MenuItem item = menu.add(0, resource, i, PPStringUtils.get(toolbarIconsDelegate(icon).textResourceID(icon)));

					PPStateDrawable stateDrawable = new PPStateDrawable(resource,
						_tintColor, toolbarIconsDelegate(icon).selectedIconResourceID(icon));

					item.setIcon(stateDrawable);
					int showAs = toolbarIconsDelegate(icon).iconAction(rules[1]);

					// If the toolbar might be too small, we won't allow IFROOM icons.
					if (dontShowAsMightNotHaveEnoughRoom()) {
						if (showAs == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
							showAs = MenuItem.SHOW_AS_ACTION_NEVER;
						}
					}

					item.setShowAsAction(showAs);

					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return handleIconClick(icon);
						}
					});

					// Copies state from the previous item of the same name, so changes made
					// through the public setters survive a resize; the new PPStateDrawable is
					// replaced by the old drawable.
					if (_icons.containsKey(icon)) {
						MenuItem oldItem = _icons.get(icon);

						item.setIcon(oldItem.getIcon());
						item.setEnabled(oldItem.isEnabled());
						item.setVisible(oldItem.isVisible());
						item.setTitle(oldItem.getTitle());
					}

					newIcons.put(icon, item);

				}
			}

			// Colouring runs only when a list was given; a null request leaves an empty menu.
			colorIcons();
		}

		_icons = newIcons;
	}

	private void setIconsVisibleInOverflowPopup(Menu menu) {
		if (menu instanceof MenuBuilder) {
			// setOptionalIconsVisible
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}
	}

	private void setTitleFont(Font font) {
		TextView titleView = titleView();
		if (titleView != null) {
			titleView.setTypeface(font.typeface, Typeface.BOLD);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
		}
	}

	private void setToolbarIconsDelegates() {
		_toolbarIconsDelegates = new ArrayList<>();

		// Names listed under "ToolbarIconProvider Class" are instantiated by name; any that fail
		// to load are logged and left out.
		ArrayList<String> list = PPConfig.sharedConfig().arrayForKey("ToolbarIconProvider Class");
		if (list != null) {
			for (String key : list) {
				PPToolbarIconsProvider delegate = PPCustomClassHelper.instanceFromName(
					key, "com.altero.pugpig.ui.toolbar", PPToolbarIconsProvider.class);
				if (delegate != null) {
					_toolbarIconsDelegates.add(delegate);
				} else {
					PPLog.Log("Fail to load toolbar icon provider called '%s'", key);
				}
			}
		}
		_toolbarIconsDelegates.add(new PPToolbarURLActions());
		_toolbarIconsDelegates.add(new PPToolbarIcons());

		// init runs only after the whole list is built, including both built-in providers.
		for (PPToolbarIconsProvider iconsDelegate : _toolbarIconsDelegates) {
			iconsDelegate.init(this);
		}
	}

	// ------------------------------------------------------------
	// Internal methods
	// ------------------------------------------------------------

	private void styleToolbar(String key) {
		// Looks up "<prefix>.BackgroundColor", "<prefix>.TintColor" and the other keys; a theme
		// entry always takes precedence over the built-in defaults for that prefix.
		PPTheme theme = PPTheme.currentTheme();
		int backgroundColor = theme.colorForKey(StringUtils.machineFormat("%s.BackgroundColor", key));
		// NO_COLOR_PROVIDED means "no colour set"; that colour leaves the current value unchanged.
		// backgroundColor() returns the same value when the background is not a ColorDrawable.
		if (backgroundColor != ColorUtils.NO_COLOR_PROVIDED) {
			setBackgroundColor(backgroundColor);
		}

		int tintColor = theme.colorForKey(StringUtils.machineFormat("%s.TintColor", key));
		if (tintColor != ColorUtils.NO_COLOR_PROVIDED) {
			// The tint is set before the navigation icon and menu icons are created, so their new
			// drawables start with the themed tint.
			setTintColor(tintColor);
		}

		int textColor = theme.colorForKey(StringUtils.machineFormat("%s.TextColor", key));
		if (textColor != ColorUtils.NO_COLOR_PROVIDED) {
			// Applied after setTintColor, which also sets the title colour, so a themed TextColor
			// wins over the tint.
			setTitleTextColor(textColor);
		}

		setTitleFont(theme.fontForKey(StringUtils.machineFormat("%s.Font", key), 18));

		// Overflow items default to black when the theme defines no action-sheet tint.
		_actionSheetTintColor = theme.colorForKey(StringUtils.machineFormat("%s.ActionSheet.TintColor", key), Color.BLACK);

		String navigationIcon = (String)theme.entryForKey(StringUtils.machineFormat("%s.NavigationIcon", key));

		if (navigationIcon == null) {
			navigationIcon = navigationIconIfNotDefined(key);
		}

		setNavigationIcon(navigationIcon);

		String icons = (String)theme.entryForKey(StringUtils.machineFormat("%s.Icons", key));

		if (icons == null) {
			icons = iconsIfNotDefined(key);
		}

		setIcons(icons);
	}


	private TextView titleView() {
		try {
			// Same reflection approach as logoView, applied to the title view; when it returns
			// null, setTitleFont does nothing.
			Field field = Toolbar.class.getDeclaredField("mTitleTextView");
			field.setAccessible(true);
			return (TextView) field.get(this);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Picks the first provider that returns a non-zero resource for the name. For example, if the
	 * configured providers and PPToolbarURLActions all return 0 for "Share", the fallback is used
	 * even if it also returns 0.
	 */
	private PPToolbarIconsProvider toolbarIconsDelegate(String action) {
		for (PPToolbarIconsProvider delegate : _toolbarIconsDelegates) {
			if (delegate.iconResourceID(action) != 0) {
				return delegate;
			}
		}
		// last one is always the default
		return _toolbarIconsDelegates.get(_toolbarIconsDelegates.size() - 1);
	}

	// ------------------------------------------------------------
	// Public properties and methods
	// ------------------------------------------------------------

	public int backgroundColor() {
		// Gradient or image backgrounds report NO_COLOR_PROVIDED instead of a colour.
		return getBackground() instanceof ColorDrawable ?
			((ColorDrawable)getBackground()).getColor() :
			ColorUtils.NO_COLOR_PROVIDED;
	}

	/*** Respect system window insets - change the padding to accommodate the status bar.
	 */
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// The top padding is replaced by the inset rather than added to it, so repeated inset
		// dispatches don't stack.
		this.setPadding(getPaddingLeft(), insets.getSystemWindowInsetTop(),
			getPaddingRight(), getPaddingBottom());

		return super.onApplyWindowInsets(insets);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		// Remember the width of the first layout; reset the icons on every change.
		if (changed) {
			if (initialWidth < 0) {
				initialWidth = r - l;
			}
			// Rebuilding re-runs the room check against the new width.
			resetIcons();
		}
	}

	public void resetIcons() {
		setIcons(_requestedIcons);
	}

	public void setDelegate(PPToolbarDelegate delegate) {
		// Adds rather than replaces; the same delegate added twice is asked twice.
		_delegates.add(delegate);
	}

	public void setIconDrawable(String icon, Drawable image) {
		// Names are lowercased with the default locale; an unknown name is ignored.
		icon = icon.toLowerCase(java.util.Locale.getDefault());

		if (_icons.containsKey(icon)) {
			_icons.get(icon).setIcon(image);
			_icons.get(icon).getIcon().invalidateSelf();
		}
	}

	public void setIconEnabledState(String icon, boolean enabled) {
		icon = icon.toLowerCase(java.util.Locale.getDefault());

		if (_icons.containsKey(icon)) {
			_icons.get(icon).setEnabled(enabled);
			_icons.get(icon).getIcon().invalidateSelf();
		}
	}

	public void setIconSelectedState(String icon, boolean selected) {
		icon = icon.toLowerCase(java.util.Locale.getDefault());

		if (_icons.containsKey(icon)) {
			((PPStateDrawable) _icons.get(icon).getIcon()).setSelected(selected);
			_icons.get(icon).getIcon().invalidateSelf();
		}
	}

	public void setIconText(String icon, String text) {
		icon = icon.toLowerCase(java.util.Locale.getDefault());

		if (_icons.containsKey(icon)) {
			_icons.get(icon).setTitle(text);
		}
	}

	/**
	 * Takes effect only at the next setIcons, for example through resetIcons or a layout change;
	 * the list never holds duplicates.
	 */
	public void setIconValidity(String iconID, boolean valid) {
		iconID = iconID.toLowerCase(java.util.Locale.getDefault());

		if (valid && _invalidIcons.contains(iconID)) {
			_invalidIcons.remove(iconID);
		} else if (!valid && !_invalidIcons.contains(iconID)) {
			_invalidIcons.add(iconID);
		}
	}

	public void setIconVisibleState(String icon, boolean visible) {
		icon = icon.toLowerCase(java.util.Locale.getDefault());

		if (_icons.containsKey(icon)) {
			_icons.get(icon).setVisible(visible);
			_icons.get(icon).getIcon().invalidateSelf();
		}
	}

	@Override
	public void setLogo(@DrawableRes int resId) {

		_logoResource = resId;

		// Both 0 and -1 clear the logo.
		if (resId == 0 || resId == -1) {
			super.setLogo(null);
		} else {
			super.setLogo(resId);

			// adjust logoView's scale
			ImageView logoView = logoView();
			if (logoView != null) {
				ViewGroup.LayoutParams params = logoView.getLayoutParams();
				// The logo height comes from the toolbar_logo_height dimension, and FIT_START pins
				// the image to the start of its box.
				params.height = (int) (Application.context().getResources().getDimension(R.dimen.toolbar_logo_height));
				logoView.setLayoutParams(params);
				logoView.setScaleType(ImageView.ScaleType.FIT_START);
			}
		}
	}

	public void setNavigationIcon(String key) {

		// A resource id of 0 from the chosen provider removes both the icon and its click
		// listener.
		int resId = toolbarIconsDelegate(key).iconResourceID(key);

		if (resId != 0) {
			// The click handler receives the lowercased name, not the key as given.
			final String keyCopy = key.toLowerCase(java.util.Locale.getDefault());
			super.setNavigationIcon(new PPStateDrawable(resId, _tintColor));
			super.setNavigationContentDescription(PPStringUtils.get(toolbarIconsDelegate(key).textResourceID(key)));

			super.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleIconClick(keyCopy);
				}
			});

			// Recolours the new drawable in case it is a PPStateDrawable needing the filter as
			// well.
			colorNavigationIcon();
		} else {
			super.setNavigationIcon(null);
			super.setNavigationOnClickListener(null);
		}
	}

	public void setTintColor(int tintColor) {
		// Only the title and navigation icon change at once; menu icons take the new tint at the
		// next colorIcons call, such as on a rebuild.
		_tintColor = tintColor;
		super.setTitleTextColor(tintColor);
		colorNavigationIcon();
	}

	public void setTitle(String title) {
		super.setTitle(title);

		// Show the logo only when there is no title; otherwise hide it and style the title.
		if ((_logoResource != 0) && (title == null || title.equals(""))) {
			super.setLogo(_logoResource);
		} else {
			super.setLogo(null);

			// This path defaults the font to 24, while styleToolbar defaults it to 18.
			setTitleFont(PPTheme.currentTheme().fontForKey(StringUtils.machineFormat("%s.Font", themePrefix), 24));
		}
	}

	public int tintColor() {
		return _tintColor;
	}

	/*** Applications with context-based icons can use this method to tell the Toolbar to update its images with the given context
	 * @param context A Map representing the application context.
	 * Icons whose provider reports a change are redrawn. */
	public void updateToolbarIconsWithContext(Map context) {
		// Only the drawables are invalidated; the menu is not rebuilt.
		for (String actionID : _icons.keySet()) {
			PPToolbarIconsProvider provider = toolbarIconsDelegate(actionID);
			if (provider != null) {

				boolean updated = provider.updateWithContext(actionID, context);
				if (updated) {
					MenuItem item = _icons.get(actionID);
					item.getIcon().invalidateSelf();
				}
			}
		}
	}



	public PPToolbar(Context context) {
		super(context);
		// All three constructors run initToolbar after the superclass has set up, so styled
		// attributes can be read.
		initToolbar(context, null);
	}

	public PPToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initToolbar(context, attrs);
	}

	public PPToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initToolbar(context, attrs);
	}

}
