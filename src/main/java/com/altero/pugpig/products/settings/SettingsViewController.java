/*
 * Builds and drives the settings screen, whose single SettingsMenu is shared with the list through
 * menuItems(). setup clears that menu and fills the settings section, while the static
 * addAccountItems fills the account section from the purchases manager's authorisations and the
 * configured account providers. Every selection goes through onItemSelected: ids starting
 * settings_customaction_ open the rest of the id as a URL, tablets swap a fragment into the detail
 * pane, and phones launch DetailViewController for a result. viewDidLoad themes the views and
 * wires the toolbar, then replays the launch intent through setIntent so deep-link extras select
 * an item.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingsViewController extends AppCompatViewController
		implements Callbacks, AppCompatViewController.OnBackPressedHandler{
	
	/**
	 * Intent extra holding a zero-based position in settingsMenu.cells(); setIntent only uses it
	 * when no title extra matched.
	 */
	public final static String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";
	/**
	 * Intent extra whose value is compared case-insensitively with each item's content; a match
	 * wins over MENU_OPTION_INDEX.
	 */
	public final static String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";

	private View _container;
	/**
	 * Rebuilt by setup; the list reads it through menuItems(), and deep links and detail titles
	 * look items up in it.
	 */
	SettingsMenu settingsMenu = new SettingsMenu();
	/**
	 * Read once, at construction: true shows details as fragments beside the list, false opens a
	 * separate detail activity.
	 */
	private boolean mTwoPane = PPTheme.isTablet();
	
	public SettingsViewController () {
		super(R.layout.settings);
	}

	/**
	 * Toolbar delegate: only "back" is consumed (closing the screen); any other command returns
	 * false, unhandled.
	 */
	private boolean handleToolbarCommand(String command) {
		switch (command) {
			case "back":
				finish();
				return true;
		}

		return false;
	}

	/**
	 * For auth i, the first provider whose "Authorisation Provider" equals auth.name() may supply
	 * the entry. Otherwise a generic entry is numbered i+1. Then come the store entry, unmatched
	 * providers and bundled account pages, with the header and subtitle placed on top.
	 */
	static void addAccountItems(SettingsMenu menu) {
		SettingsMenu.Section account = SettingsMenu.Section.account;
		PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();
		// The list is cloned so that removing matched providers below leaves the config's own list
		// intact; what remains afterwards are providers no authorisation claimed.
		ArrayList<Dictionary> authProviders = (ArrayList<Dictionary>) PPConfig.sharedConfig().accountProviders().clone();
		//Add third party authorisations
		for (int i=0; i<purchasesManager.pugpigAuths.size(); i++) {
			boolean didAddCustom = false;
			PugpigAuthorisation auth = (PPPugpigAuthorisation) purchasesManager.pugpigAuths.get(i);
			//Get the settings for this authorisation
			if (authProviders != null) {
				for (Dictionary provider : authProviders) {
					if (TextUtils.equals(provider.stringForKey("Authorisation Provider"), auth.name())) {
						didAddCustom = addCustomAuthorisation(menu, provider, i, auth.hasLoggedIn());
						//If the custom option or action was actually added stop trying to add any more for this provider
						if (didAddCustom || (provider.stringForKey("Class") == null && provider.stringForKey("Action") != null)) {
							// Removed when it added a fragment entry or is Action-only, which also
							// added an item despite returning false. The break right after removal
							// avoids a ConcurrentModificationException.
							authProviders.remove(provider);
							break;
						}
					}
				}
			}
			// Title fallback: the logged-in indexed string, then the indexed third-party string,
			// then the plain one. For i = 0 the index shown is 1 and the id is
			// account_existing_subscribers:0.
			if (!didAddCustom) {
				String title = null;
				if (auth.hasLoggedIn()) {
					title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_loggedinthirdparty,i+1);
				}
				if (title == null || title.isEmpty()) {
					title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_thirdparty,i+1);
				}
				if (title == null || title.length() == 0) {
					title =  PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
				}
				menu.add(StringUtils.machineFormat("account_existing_subscribers:%d", i), title, account);
			}
		}

		// Add store
		if (purchasesManager.hasStoreSupport()) {
			menu.add("account_inapp_purchases", PPStringUtils.get(R.string.pugpig_title_account_appstore), account);
		}

		//Add any other matching authorisations
		if (authProviders != null) {
			// Numbering continues past the authorisations: with 2 auths, leftover class providers
			// get 3, 4 and so on. Only entries that return true advance the count, so action
			// entries use no number.
			int count = purchasesManager.pugpigAuths.size()+1;
			for (Dictionary provider : authProviders) {
				boolean added = addCustomAuthorisation(menu, provider, count, false);
				count = count + (added ? 1 : 0);
			}
		}

		addCustomPageMenuOptions(menu, account);

		// Add a title
		if (menu.size() > 0) {
			// Inserted at positions 0 and 1 so they precede items added above; skipped when the
			// menu is still empty.
			menu.add(0, "account_header", PPStringUtils.get(R.string.pugpig_title_account), SettingsMenu.ItemType.header, account);

			String account_subtitle = PPStringUtils.get(R.string.pugpig_subtitle_account);
			if (!account_subtitle.isEmpty()) {
				menu.add(1, "account_subtitle", account_subtitle, SettingsMenu.ItemType.subheader, account);
			}
		}
	}

	/**
	 * Returns true only when "Class" names a BaseFragment subclass that can be resolved (the id
	 * becomes e.g. settings_custom_Foo:3). An "Action" provider adds a URL item but returns false;
	 * a provider with neither key, or an unresolvable class, adds nothing.
	 */
	private static boolean addCustomAuthorisation(@NonNull SettingsMenu menu, @NonNull Dictionary provider, int authorisationProviderIndex, boolean didLogin) {
		boolean result = false;

		String action = provider.stringForKey("Action");
		String className = provider.stringForKey("Class");

		if (className != null) {
			className = className.trim();
			Class fragmentClass = PPCustomClassHelper.<BaseFragment>classFromName(className, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);
			if (fragmentClass != null) {
				// Login title
				String title = null;
				if (didLogin) {
					// The logged-in title is tried only after a login; a missing or empty value
					// falls back to "Title".
					title = provider.stringForKey("Logged In Title");
				}
				// Default title
				if (title == null || title.isEmpty()) {
					title = provider.stringForKey("Title");
				}
				menu.add(StringUtils.machineFormat("settings_custom_%s:%s", className, authorisationProviderIndex),
						title, SettingsMenu.Section.account);
				result = true;
			}
		} else if (action != null) {
			String title = provider.stringForKey("Title");
			menu.add(StringUtils.machineFormat("settings_customaction_%s", action),
					title, SettingsMenu.Section.account);
		}

		return result;
	}

	/**
	 * Probes the assets <section>_1.html, <section>_2.html and so on until one fails to open. With
	 * account_1.html and account_2.html but no account_3.html, it adds settings_webcontent_1 and
	 * _2. Sections other than account and settings add nothing.
	 */
	private static void addCustomPageMenuOptions(@NonNull SettingsMenu menu, @NonNull SettingsMenu.Section section) {
		String baseFileName = section.toString();
		int titleRes;
		switch (section) {
			case account:
				titleRes = R.string.pugpig_title_account;
				break;
			case settings:
				titleRes = R.string.pugpig_title_settings;
				break;
			default:
				return;
		}

		boolean foundFile = true;
		for (int i=1; foundFile; i++) {
			String webfile = StringUtils.machineFormat("%s_%d.html", baseFileName, i);
			try {
				// Opening and closing only tests whether the asset exists; the IOException from a
				// missing file ends the loop.
				Application.assets().open(webfile).close();
				menu.add(StringUtils.machineFormat("settings_webcontent_%d",i),
						PPStringUtils.getLocalizedStringIndexed(titleRes,i), section);
			} catch (IOException exception) {
				foundFile = false;
			}
		}
	}

	/**
	 * Entries in order: header, an optional subtitle, general, configured provider screens or URL
	 * actions, bundled settings pages, then privacy.
	 */
	private static void addSettingsItems(SettingsMenu menu) {

		SettingsMenu.Section settings = SettingsMenu.Section.settings;
		// Add a title
		menu.add("settings_header", PPStringUtils.get(R.string.pugpig_title_settings), SettingsMenu.ItemType.header, settings);

		String subtitle = PPStringUtils.get(R.string.pugpig_subtitle_settings);
		if (!subtitle.isEmpty()) {
			menu.add("settings_subtitle", subtitle, SettingsMenu.ItemType.subheader, settings);
		}

		menu.add("settings_general", PPStringUtils.get(R.string.pugpig_title_settings_general), settings);
		//Add any other custom settings screens
		ArrayList<Dictionary> settingsProviders = PPConfig.sharedConfig().settingsProviders();
		if (settingsProviders != null) {
			for (Dictionary provider : settingsProviders) {
				String className = provider.stringForKey("Class");
				String action = provider.stringForKey("Action");
				if (className != null) {
					className = className.trim();
					Class fragmentClass = PPCustomClassHelper.<BaseFragment>classFromName(className, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);
					if (fragmentClass != null) {
						String title = provider.stringForKey("Title");
						menu.add(StringUtils.machineFormat("settings_custom_%s", className),
								title, settings);
					}
				} else if (action != null) {
					String title = provider.stringForKey("Title");
					menu.add(StringUtils.machineFormat("settings_customaction_%s", action),
							title, settings);
				}
			}
		}
		addCustomPageMenuOptions(menu, settings);
		// Privacy is listed only when the analytics dictionary has at least one key.
		int analyticsKeys = PPConfig.sharedConfig().analyticsDictionary().allKeys().size();
		if (analyticsKeys > 0) {
			menu.add("settings_privacy", PPStringUtils.get(R.string.pugpig_title_settings_privacy), settings);
		}
	}

	/**
	 * Request code 0 ties this launch to onActivityResult, which closes this screen when the
	 * detail returns RESULT_OK.
	 */
	private void startDetailActivity(String menuItemName) {
		// show the detail view in a new activity
		Intent detailIntent = new Intent(this, DetailViewController.class);
		detailIntent.putExtra("item_id", menuItemName);

		String parentTitle = PPStringUtils.get(R.string.pugpig_title_settings);
		// The analytics-style path is "/" plus the account title for an AccountViewController,
		// else the settings title.
		String path = "/" + (this instanceof AccountViewController ? PPStringUtils.get(R.string.pugpig_title_account) : parentTitle);
		detailIntent.putExtra("parent_activity", path);
		detailIntent.putExtra("Title", settingsMenu.get(menuItemName).content);

		startActivityForResult(detailIntent, 0);
	}

	@Override
	public boolean hasHandledBackPress() {
		// Back press closes the screen and reports it handled, so no other back handling runs.
		finish();
		return true;
	}

	@Override
	public void init() {
		super.init();
		setup();

		// sets the default app orientation and update according to the one set in settings
		PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

		setOnBackPressedHandler(this);
	}

	@Override
	public SettingsMenu menuItems() {
		return settingsMenu;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the detail started with code 0 also finishes this screen, so the user
		// leaves both at once.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onItemSelected(String name) {
		if (name.startsWith("settings_customaction_")) {
			// open a URL
			String urlString = name.substring("settings_customaction_".length());
			PPBrowserHelper.openURL(URLUtils.URLWithString(urlString));
		} else {

			// tablet view display in the same activity
			if (mTwoPane) {

				// find the fragment
				Fragment fr = FragmentHelper.createFragment(name);

				// show the detail view in this activity by
				// adding or replacing the detail fragment using a
				// fragment transaction.

				getSupportFragmentManager().beginTransaction()
						.replace(R.id.settings_detail_container, fr)
						.commit();


				// Marks the chosen row as active so the list highlights the item shown in the
				// detail pane.
				ListFragment listFragment = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list);
				listFragment.setActivatedItemId(name);

			} else {

				// start a detail activity
				startDetailActivity(name);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Show the splash screen
		((com.altero.pugpig.products.AppDelegate)Application.delegate()).showSplashScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Phones only; on tablets the detail stays in this activity, so no new screen is reported.
		if (!mTwoPane) {
			// create analytics view for navigation, this applies for smartphones only
			// in tablet view navigation stays on the same activity
			String parentTitle = PPStringUtils.get(R.string.pugpig_title_settings);
			String title = this instanceof AccountViewController ? PPStringUtils.get(R.string.pugpig_title_account) : parentTitle;
			KGAnalyticsManager.sharedInstance().setScreen("/" + title);
		}
	}

	@Override
	public void setIntent(Intent intent) {
		super.setIntent(intent);

		// deep-link used to redirect to a settings screen
		int menuIndex = intent.getIntExtra(MENU_OPTION_INDEX, -1);
		String menuTitle = intent.getStringExtra(MENU_OPTION_TITLE);

		// Nothing can be selected from an empty menu, so the deep link is ignored.
		List<SettingsMenu.Item> items = settingsMenu.cells();
		if (items.isEmpty()) {
			return;
		}

		if (!TextUtils.isEmpty(menuTitle)) {
			// deep-link had 'menuTitle' extra, try to find it
			for (SettingsMenu.Item item : items) {
				if (menuTitle.equalsIgnoreCase(item.content)) {
					onItemSelected(item.id);
					return;
				}
			}
		}

		// An index of 7 with 5 items becomes 0. On a tablet a missing index (-1) also becomes 0,
		// filling the detail pane; on a phone -1 stays and nothing opens.
		if (menuIndex >= items.size() || (mTwoPane && menuIndex == -1)) {
			menuIndex = 0;
		}

		// start with Detail activity or select the row if the index is within the list items count
		if (menuIndex >= 0 && menuIndex < items.size()) {
			SettingsMenu.Item item = items.get(menuIndex);
			if (item != null) {
				onItemSelected(item.id);
			}
		}
	}

	void setup() {
		// Clearing first keeps repeated setup calls from duplicating every entry.
		settingsMenu.clear();
		addSettingsItems(settingsMenu);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		// menu not filled yet
		if (settingsMenu.size() == 0) {
			// Show the splash screen
			((com.altero.pugpig.products.AppDelegate)Application.delegate()).showSplashScreen();
		}

		PPTheme theme = PPTheme.currentTheme();

		_container = findViewById(R.id.container);
		if (_container != null) {
			// Both the container and the window's root view take the settings background colour,
			// so no other colour shows around the content.
			_container.setBackgroundColor(theme.settingsBackgroundColor());
			_container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
		}

		// tablet view: highlight the selected list item
		if (mTwoPane) {
			ListFragment listFragment = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list);
			// On tablets the list keeps the tapped row activated.
			listFragment.setActivateOnItemClick(true);

			//The color of the line that separates the columns
			int divisorColor = theme.colorForKey("Settings.Menu.BorderColor");
			// The separator line is only shown and coloured when the configured colour is not
			// NO_COLOR_PROVIDED.
			if (divisorColor != ColorUtils.NO_COLOR_PROVIDED) {
				// The column separator is coloured and made visible only when
				// Settings.Menu.BorderColor is configured.
				View line = findViewById(R.id.separator_line);
				line.setBackgroundColor(divisorColor);
				line.setVisibility(View.VISIBLE);
			}
		}

		View settings_list = findViewById(R.id.settings_list);
		LinearLayout.LayoutParams settingsListlayoutParams = (LinearLayout.LayoutParams) settings_list.getLayoutParams();
		// All four margins of the list are reset to zero.
		settingsListlayoutParams.setMargins(0,0,0,0);
		settings_list.setLayoutParams(settingsListlayoutParams);

		// define toolbar, the toolbar is visible on phone view
		PPToolbar toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);
		toolbar.setVisibility(View.VISIBLE);
		// Toolbar commands are routed to handleToolbarCommand.
		toolbar.setDelegate(this::handleToolbarCommand);

		// Runs last, once the menu, list fragment and toolbar are in place, because selection may
		// touch the list fragment or start an activity.
		setIntent(getIntent());
	}

	@Override
	public void willRotateToInterfaceOrientation(int toOrientation)
	{
		super.willRotateToInterfaceOrientation(toOrientation);
		// Resizes the container for the system bars of the new orientation.
		PPWindowUtils.resizeContainerForSystemBars(_container, toOrientation);
	}
}
