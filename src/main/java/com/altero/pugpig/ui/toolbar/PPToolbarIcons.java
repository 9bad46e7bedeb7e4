/*
 * Supplies the built-in toolbar icons: which app action a click runs, which drawable and label
 * each icon uses, and whether it is shown. Every lookup lower-cases the name with the default
 * locale and switches on the ICON_ constants, so names match without regard to case, and unknown
 * names give false or 0. Clicks go to the application delegate, cast to AppDelegate. Visibility
 * reads PPConfig, the purchases manager or the delegate's scrapbook on every call, so an icon can
 * appear or vanish between calls. Action words such as "always" are turned into numbers by
 * PPToolbarIconsHelper.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;

import java.util.Locale;
import java.util.Map;

/**
 * Holds no state: each method reads shared singletons when it is called, and init and
 * updateWithContext do nothing, so one instance can serve any toolbar.
 */
public class PPToolbarIcons implements PPToolbarIconsProvider {
    
    /**
     * Icon names are all lower case, and they must stay that way: each lookup lower-cases its
     * argument before the switch, so a constant with a capital letter could never match.
     */
    public static final String ICON_BACK = "back";
    private static final String ICON_DONE = "done";
    public static final String ICON_FILTERS = "filtermenu";
    private static final String ICON_EDIT = "edit";
    private static final String ICON_REFRESH = "refresh";
    public static final String ICON_NIGHTMODE_TOGGLE = "nightmodetoggle";
    public static final String ICON_GLOBALSEARCH = "globalsearch";
    public static final String ICON_UPDATE = "update";
    private static final String ICON_SCRAPBOOK = "scrapbook";
    public static final String ICON_SCRAPBOOK_DIRECT_TOGGLE = "scrapbookdirecttoggle";
    public static final String ICON_SCRAPBOOK_TOGGLE = "scrapbooktoggle";
    public static final String ICON_REORDER = "reorder";
    public static final String ICON_ARCHIVE = "archive";
    public static final String ICON_DELETE = "delete";
    public static final String ICON_SHARE = "share";
    public static final String ICON_TEXTRESIZE = "textresize";
    public static final String ICON_TEXTRESIZE_DYNAMIC = "textresizedynamic";
    private static final String ICON_SETTINGS = "settings";
    public static final String ICON_THUMBNAILS = "thumbnails";
    private static final String ICON_ACCOUNT = "account";
    public static final String ICON_TABLE_OF_CONTENTS = "tableofcontents";
    public static final String ICON_AUDIO_PLAYER = "audio";
    public static final String ICON_AUDIO_ARTICLE = "audioarticle";
    public static final String ICON_SEARCH = "search";
    public static final String ICON_HOME = "home";

    /**
     * Action words that may follow a colon in an icon spec, as in "share:always";
     * PPToolbarIconsHelper splits them off and maps "always" to 2 and "never" to 0.
     */
    public static final String SHOW_ALWAYS = "always";
    public static final String SHOW_NEVER = "never";

    /**
     * Runs the app-level action for seven names and returns the delegate's result. Every other
     * name, including toolbar-only icons such as back or share, returns false, so the click is
     * left unhandled here.
     */
    @Override
    public boolean handleClick(String iconName) {
        
        if (iconName == null) {
            return false;
        }
        
        switch (iconName.toLowerCase(Locale.getDefault())) {
            case PPToolbarIcons.ICON_ACCOUNT:
            	return ((AppDelegate) Application.delegate()).showAccount();
            case PPToolbarIcons.ICON_SETTINGS:
            	return ((AppDelegate) Application.delegate()).showSettings();
            case PPToolbarIcons.ICON_SCRAPBOOK:
            	return ((AppDelegate) Application.delegate()).openScrapbook();
			case PPToolbarIcons.ICON_AUDIO_PLAYER:
				return ((AppDelegate) Application.delegate()).openAudioPlayer();
			// Global search counts as handled whatever happens, unlike the other cases, which pass
			// on the delegate's boolean.
			case PPToolbarIcons.ICON_GLOBALSEARCH:
				((AppDelegate) Application.delegate()).openGlobalSearch();
				return true;
			case PPToolbarIcons.ICON_REFRESH:
				return ((AppDelegate) Application.delegate()).updateCurrentDocument();
			case PPToolbarIcons.ICON_HOME:
				return ((AppDelegate) Application.delegate()).returnToDocumentPicker();
	        default:
	        	return false;
        }
    }

    /**
     * "always" gives 2, "never" gives 0, and anything else, null included, gives 1.
     */
    public int iconAction(String actionName) {
        return PPToolbarIconsHelper.iconAction(actionName);
    }

    /**
     * Returns the drawable for the normal state, or 0 for null or an unknown name. Some names
     * share a drawable: both scrapbook toggles use save, and both text-resize names use
     * textresize.
     */
    public int iconResourceID(String iconName) {

        if (iconName == null) {
            return 0;
        }
        
        switch (iconName.toLowerCase(Locale.getDefault())) {
            case PPToolbarIcons.ICON_ACCOUNT:
                return R.drawable.account;
                case PPToolbarIcons.ICON_BACK:
                return R.drawable.back;
            case PPToolbarIcons.ICON_DONE:
                return R.drawable.done;
            case PPToolbarIcons.ICON_EDIT:
                return R.drawable.edit;
                case PPToolbarIcons.ICON_FILTERS:
                return R.drawable.filters;
            // The toggle shows the enable drawable in its normal state; selectedIconResourceID
            // gives nightmodedisable for the toggled state.
            case PPToolbarIcons.ICON_NIGHTMODE_TOGGLE: {
                return R.drawable.nightmodeenable;
            }
            case PPToolbarIcons.ICON_REFRESH:
                return R.drawable.refresh;
            case PPToolbarIcons.ICON_GLOBALSEARCH:
                return R.drawable.globalsearch;
            case PPToolbarIcons.ICON_UPDATE:
                return R.drawable.download;
            case PPToolbarIcons.ICON_SCRAPBOOK:
                return R.drawable.scrapbook;
            case PPToolbarIcons.ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return R.drawable.save;
            case PPToolbarIcons.ICON_SCRAPBOOK_TOGGLE:
                return R.drawable.save;
            case PPToolbarIcons.ICON_REORDER:
                return R.drawable.reorder;
            case PPToolbarIcons.ICON_ARCHIVE:
                return R.drawable.archive;
            case PPToolbarIcons.ICON_DELETE:
                return R.drawable.trash;
            case PPToolbarIcons.ICON_SHARE:
                return R.drawable.share;
            case PPToolbarIcons.ICON_TEXTRESIZE:
            case PPToolbarIcons.ICON_TEXTRESIZE_DYNAMIC:
                return R.drawable.textresize;
            case PPToolbarIcons.ICON_SETTINGS:
                return R.drawable.settings;
            case PPToolbarIcons.ICON_THUMBNAILS:
                return R.drawable.thumbs;
            case PPToolbarIcons.ICON_TABLE_OF_CONTENTS:
                return R.drawable.contents;
            case PPToolbarIcons.ICON_HOME:
                return R.drawable.home;
            case PPToolbarIcons.ICON_AUDIO_PLAYER:
                return R.drawable.audio;
            // Lets the theme override the article-audio drawable: PPTheme is asked for a drawable
            // named "audioarticle", and if it returns 0 the stock audio drawable is used.
            case PPToolbarIcons.ICON_AUDIO_ARTICLE: {
                int resourceID = PPTheme.getResourceID(PPToolbarIcons.ICON_AUDIO_ARTICLE, "drawable");
                return resourceID == 0 ? R.drawable.audio : resourceID;
            }
            case PPToolbarIcons.ICON_SEARCH:
                return R.drawable.search;
            default:
                return 0;
        }
        
    }

    /**
     * Decides visibility for each name, and unknown names are hidden. The argument is lower-cased
     * without a null check, so callers must pass a non-null name.
     */
    public boolean iconVisible(String iconName) {

        switch (iconName.toLowerCase(Locale.getDefault())) {
            case PPToolbarIcons.ICON_BACK:
                return true;
            case PPToolbarIcons.ICON_DONE:
            case PPToolbarIcons.ICON_FILTERS:
                return true;
            case PPToolbarIcons.ICON_EDIT:
                return true;
            case PPToolbarIcons.ICON_NIGHTMODE_TOGGLE: {
                // Only show night mode if it has been enabled in the config
                PPConfig config = PPConfig.sharedConfig();
                return config.enableNightMode();
            }
            case PPToolbarIcons.ICON_REFRESH:{
                // Only show refresh icon if doc picker is disabled.
                PPConfig config = PPConfig.sharedConfig();
                return !config.enableDocPicker();
            }
            case PPToolbarIcons.ICON_GLOBALSEARCH:
                return true;
            case PPToolbarIcons.ICON_THUMBNAILS:
            case PPToolbarIcons.ICON_DELETE:
            case PPToolbarIcons.ICON_UPDATE:
                return true;
            // All three scrapbook icons appear only while the delegate returns a non-null
            // scrapbook, checked on each call.
            case PPToolbarIcons.ICON_SCRAPBOOK:
            case PPToolbarIcons.ICON_SCRAPBOOK_DIRECT_TOGGLE:
            case PPToolbarIcons.ICON_SCRAPBOOK_TOGGLE:
                return ((AppDelegate) Application.delegate()).scrapbook() != null;
            case PPToolbarIcons.ICON_REORDER:
                return true;
            case PPToolbarIcons.ICON_SETTINGS:
                return true;
            case PPToolbarIcons.ICON_ARCHIVE:
                // Only show archive if doc picker is enabled.
                return PPConfig.sharedConfig().enableDocPicker();
            case PPToolbarIcons.ICON_TEXTRESIZE:
            case PPToolbarIcons.ICON_TEXTRESIZE_DYNAMIC:
                return PPConfig.sharedConfig().enableTextResize();
            case PPToolbarIcons.ICON_SHARE:
                return true;
            // Account is hidden only when there are no Pugpig providers and no subscription can be
            // bought.
            case PPToolbarIcons.ICON_ACCOUNT:
                return PPPurchasesManager.sharedManager().hasPugpigProviders()
                        || PPPurchasesManager.sharedManager().canBuySubscription();
            case PPToolbarIcons.ICON_SEARCH:
                return PPConfig.sharedConfig().enableSearch();
            case PPToolbarIcons.ICON_TABLE_OF_CONTENTS:
                return true;
            case PPToolbarIcons.ICON_HOME:
                return true;
            case PPToolbarIcons.ICON_AUDIO_PLAYER:
                return true;
            case PPToolbarIcons.ICON_AUDIO_ARTICLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Keeps no toolbar reference, because none of these icons updates its own state later.
     */
    public void init(PPToolbar toolbar) {
        // Do nothing
    }

    /**
     * Always false: no icon here reacts to the context map.
     */
    @Override
    public boolean updateWithContext(String iconName, Map context) {
        return false;
    }

    /**
     * Drawable for the selected or toggled state. Only the scrapbook toggles, edit, reorder and
     * night mode have one, and edit and reorder both switch to done; any other name, and null,
     * gives 0.
     */
    @Override
    public int selectedIconResourceID(String iconName) {
        if (iconName == null) {
            return 0;
        }

        switch (iconName.toLowerCase(Locale.getDefault())) {
            case PPToolbarIcons.ICON_SCRAPBOOK_TOGGLE:
            case PPToolbarIcons.ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return R.drawable.saved;
            case PPToolbarIcons.ICON_EDIT:
            case PPToolbarIcons.ICON_REORDER:
                return R.drawable.done;
            case PPToolbarIcons.ICON_NIGHTMODE_TOGGLE: {
                return R.drawable.nightmodedisable;
            }
            default:
                return 0;
        }
    }

	/**
	 * Label for each name. Unlike the drawables, textresize and textresizedynamic get different
	 * labels, while both scrapbook toggles share one. Null or an unknown name gives 0.
	 */
	@Override
	public int textResourceID(String iconName) {
        if (iconName == null) {
            return 0;
        }
        
        switch (iconName.toLowerCase(Locale.getDefault())) {
			case PPToolbarIcons.ICON_BACK:
	            return R.string.pugpig_toolbar_icon_back;
	        case PPToolbarIcons.ICON_DONE:
	            return R.string.pugpig_toolbar_icon_done;
	        case PPToolbarIcons.ICON_EDIT:
	            return R.string.pugpig_toolbar_icon_edit;
	        case PPToolbarIcons.ICON_FILTERS:
	        	return R.string.pugpig_toolbar_icon_filtermenu;
	        case PPToolbarIcons.ICON_NIGHTMODE_TOGGLE: {
	        	return R.string.pugpig_toolbar_icon_nightmode;
	        }
	        case PPToolbarIcons.ICON_REFRESH:
	            return R.string.pugpig_toolbar_icon_refresh;
	        case PPToolbarIcons.ICON_GLOBALSEARCH:
	            return R.string.pugpig_toolbar_icon_globalsearch;
	        case PPToolbarIcons.ICON_UPDATE:
	            return R.string.pugpig_toolbar_icon_update;
	        case PPToolbarIcons.ICON_SCRAPBOOK:
	            return R.string.pugpig_toolbar_icon_scrapbook;
			case PPToolbarIcons.ICON_SCRAPBOOK_DIRECT_TOGGLE:
			case PPToolbarIcons.ICON_SCRAPBOOK_TOGGLE:
				return R.string.pugpig_toolbar_icon_scrapbook_item;
	        case PPToolbarIcons.ICON_REORDER:
	            return R.string.pugpig_toolbar_icon_reorder;
	        case PPToolbarIcons.ICON_ARCHIVE:
	            return R.string.pugpig_toolbar_icon_archive;
	        case PPToolbarIcons.ICON_DELETE:
	            return R.string.pugpig_toolbar_icon_delete;
	        case PPToolbarIcons.ICON_SHARE:
	            return R.string.pugpig_toolbar_icon_share;
	        case PPToolbarIcons.ICON_TEXTRESIZE:
	            return R.string.pugpig_toolbar_icon_textresize;
	        case PPToolbarIcons.ICON_TEXTRESIZE_DYNAMIC:
	            return R.string.pugpig_toolbar_icon_textresize_dynamic;
	        case PPToolbarIcons.ICON_SETTINGS:
	            return R.string.pugpig_toolbar_icon_settings;
	        case PPToolbarIcons.ICON_THUMBNAILS:
	            return R.string.pugpig_toolbar_icon_thumbnails;
	        case PPToolbarIcons.ICON_ACCOUNT:
	            return R.string.pugpig_toolbar_icon_account;
	        case PPToolbarIcons.ICON_TABLE_OF_CONTENTS:
	            return R.string.pugpig_toolbar_icon_tableofcontents;
	        case PPToolbarIcons.ICON_HOME:
	            return R.string.pugpig_toolbar_icon_home;
			case PPToolbarIcons.ICON_AUDIO_PLAYER:
				return R.string.pugpig_toolbar_icon_audio;
	        case PPToolbarIcons.ICON_AUDIO_ARTICLE:
	            return R.string.pugpig_toolbar_icon_audio_article;
	        case PPToolbarIcons.ICON_SEARCH:
	            return R.string.pugpig_toolbar_icon_search;
	
	        default:
	            return 0;
        }
	}
}
