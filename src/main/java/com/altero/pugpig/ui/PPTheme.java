/*
 * Resolves colours, fonts, sizes, flags, images and orientation for the app's screens from a
 * property-list theme dictionary, and applies them to Android widgets and to HTML pages. Every
 * lookup goes through entryForKey, which tries a ~phone or ~tablet variant of a dotted key, then
 * the key itself, then an ordered chain of fallback keys from the static keysMap. When a namespace
 * has been pushed, dotted keys are first tried with that namespace as a prefix. A single shared
 * instance, created by currentTheme, loads the theme from a downloaded bundle or from the app
 * assets and keeps colour and font caches that are replaced whenever a different theme URL is
 * loaded. The style helpers combine these lookups with contrast-based defaults and with fontScale,
 * display density and a phone/tablet factor before values reach a view.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.SettingsListItem;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one parsed theme plus its lookup caches. Public access goes through currentTheme(), and
 * the static style helpers fetch that instance themselves, so callers never construct or pass a
 * theme. Getters take caller-supplied defaults, or return ColorUtils.NO_COLOR_PROVIDED for
 * colours, so a missing key yields a default rather than an error; a present entry of the wrong
 * type fails the cast in the getter instead.
 */
public class PPTheme {

	/**
	 * Base size, in design units, used when a font is requested without one. It still passes
	 * through fontSizeForKey, so on a phone with density 2 and fontScale 1 it becomes 16 × 1 × 2 ×
	 * 0.75 = 24 pixels.
	 */
	private static final float DEFAULT_FONT_SIZE = 16.0f;

	/**
	 * Created lazily on the first currentTheme() call and reused afterwards. reloadTheme re-runs
	 * init on this same object rather than replacing it, so references that callers hold stay
	 * current.
	 */
	private static PPTheme sharedInstance;

    /** Defines map of keys to apply should the originally requested key is missing in Theme */
    static private final Dictionary keysMap = DictionaryFromKeysAndObjects(new Object[]{
            "FontScale",          new String[]{},

            "PrimaryButton.BackgroundColor", new String[]{"ButtonColor", "PrimaryColor"},
            "PrimaryButton.Font",            new String[]{"BoldFontName"},
            "PrimaryButton.OutlineColor",    new String[]{"ButtonColor", "PrimaryColor"},
            "PrimaryButton.AllCaps",         new String[]{},

            "SecondaryButton.OutlineColor",       new String[]{"ButtonColor",          "PrimaryColor"},
            "SecondaryButton.Font",               new String[]{"BoldFontName"},
            "SecondaryButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "LockOrientation", new String[]{},

            "Toolbar.NavigationIcon",     new String[]{},
            "Toolbar.Icons",              new String[]{},
            "Toolbar.BackgroundColor",    new String[]{"ToolbarColor"},
            "Toolbar.TintColor",          new String[]{"SecondaryColor"},
            "Toolbar.TextColor",          new String[]{},
            "Toolbar.Font",               new String[]{"BoldFontName"},
            "Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.TintColor"},


            "ScrapbookOverlay.TextColor",       new String[]{},
            "ScrapbookOverlay.Font",       		new String[]{"FontName"},
            "ScrapbookOverlay.FontSize",       new String[]{},

            "Feeds.BackgroundImage.Landscape", new String[]{"Feeds.BackgroundImage", "BackgroundImage"},
            "Feeds.BackgroundImage.Portrait", new String[]{"Feeds.BackgroundImage", "BackgroundImage"},
            "Feeds.BackgroundColor",           new String[]{"PrimaryBackgroundColor"},
            "Feeds.Title.TextColor",           new String[]{"Feeds.TextColor"},
            "Feeds.Title.Font",                new String[]{"FontName"},
            "Feeds.Title.FontSize",            new String[]{},
            "Feeds.List.TextColor",            new String[]{"SecondaryColor"},
            "Feeds.List.BackgroundColor",      new String[]{},
            "Feeds.List.SelectionTextColor",   new String[]{"PrimaryColor"},
            "Feeds.List.SelectionBackgroundColor", new String[]{},
            "Feeds.List.Font",                 new String[]{"BoldFontName"},
            "Feeds.List.FontSize",             new String[]{},
            "Feeds.List.NumberOfLines",        new String[]{},

            "Splash.LockOrientation",          new String[]{"LockOrientation"},
            "Loading.LockOrientation",         new String[]{"Splash.LockOrientation"},
            "Feeds.LockOrientation",           new String[]{"Splash.LockOrientation"},
            "Slideshow.LockOrientation",           new String[]{"Splash.LockOrientation"},

            "Loading.ProgressMessage.TextColor", new String[]{"PrimaryColor"},
            "Loading.ProgressMessage.Font", new String[]{"FontName"},
            "Loading.ProgressMessage.FontSize", new String[]{},
            "Loading.ProgressBarColor",          new String[]{"PrimaryButton.BackgroundColor"},

            "Splash.ProgressMessage.TextColor", new String[]{"Loading.ProgressMessage.TextColor"},
            "Splash.ProgressMessage.Font", new String[]{"Loading.ProgressMessage.Font"},
            "Splash.ProgressMessage.FontSize", new String[]{"Loading.ProgressMessage.FontSize"},
            "Splash.ProgressBarColor",          new String[]{"Loading.ProgressBarColor"},


            "Picker.LockOrientation",           new String[]{"LockOrientation"},
            "Picker.VerticalLayout",            new String[]{},
            "Picker.BackgroundImage",           new String[]{"BackgroundImage"},
            "Picker.BackgroundColor",           new String[]{"PrimaryBackgroundColor"},
            "Picker.IconColor",                 new String[]{"SecondaryColor"},
            "Picker.Description.TextColor",     new String[]{"Picker.TextColor"},
            "Picker.Description.Font",          new String[]{"FontName"},
            "Picker.Description.FontSize",      new String[]{},
            "Picker.EditionLabel.TextColor",    new String[]{"Picker.TextColor"},
            "Picker.EditionLabel.Font",         new String[]{"FontName"},
            "Picker.EditionLabel.FontSize",     new String[]{},
            "Picker.HeroStatusLabel.BackgroundColor", new String[]{"Picker.EditionStatusLabel.BackgroundColor"},
            "Picker.HeroStatusLabel.TextColor", new String[]{"Picker.EditionStatusLabel.TextColor"},
            "Picker.EditionStatusLabel.BackgroundColor", new String[]{"PrimaryColor"},
            "Picker.EditionStatusLabel.TextColor", new String[]{},
            "Picker.EditionStatusLabel.Font", new String[]{"BoldFontName"},
            "Picker.EditionStatusLabel.FontSize", new String[]{},
            "Picker.ActionButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Picker.ActionButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Picker.ActionButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Picker.ActionButton.Font",               new String[]{"PrimaryButton.Font"},
            "Picker.SubscribeButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "Picker.SubscribeButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "Picker.SubscribeButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "Picker.SubscribeButton.Font",               new String[]{"SecondaryButton.Font"},

            "Picker.GlobalSearch.LockOrientation",          new String[]{"LockOrientation"},
            "Picker.GlobalSearch.BackgroundColor",          new String[]{"Picker.BackgroundColor"},
            "Picker.GlobalSearch.TextColor",                new String[]{"Picker.TextColor"},
            "Picker.GlobalSearch.Font",                     new String[]{"FontName"},
            "Picker.GlobalSearch.FontSize",                 new String[]{},

            "Picker.NoDocumentsLabel.Font",  new String[]{"FontName"},
            "Picker.NoDocumentsLabel.FontSize",  new String[]{},

            "Picker.Toolbar.NavigationIcon",     new String[]{},
            "Picker.Toolbar.Icons",              new String[]{},
            "Picker.Toolbar.BackgroundColor",    new String[]{"Toolbar.BackgroundColor"},
            "Picker.Toolbar.TintColor",             new String[]{"Toolbar.TintColor"},
            "Picker.Toolbar.TextColor",             new String[]{"Toolbar.IconColor"},
            "Picker.Toolbar.Font",               new String[]{"Toolbar.Font"},
            "Picker.Toolbar.FontSize",          new String[]{"Toolbar.FontSize"},
            "Picker.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

            //TOC Filters
            "Picker.Filters.Toolbar.NavigationIcon", new String[]{},
            "Picker.Filters.Toolbar.Icons", new String[]{},
            "Picker.Filters.Toolbar.BackgroundColor", new String[]{"Settings.Toolbar.BackgroundColor"},
            "Picker.Filters.Toolbar.TintColor", new String[]{"Settings.Toolbar.TintColor"},
            "Picker.Filters.Toolbar.TextColor", new String[]{"Settings.Toolbar.TextColor"},
            "Picker.Filters.Toolbar.Font", new String[]{"Settings.Toolbar.Font"},
            "Picker.Filters.Toolbar.FontSize", new String[]{"Settings.Toolbar.FontSize"},
            "Picker.Filters.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},
            "Picker.Filters.TextColor", new String[]{"Settings.Menu.TextColor"},
            "Picker.Filters.BackgroundColor", new String[]{"Settings.BackgroundColor"},
            "Picker.Filters.SelectionTextColor", new String[]{"Settings.SelectionTextColor"},
            "Picker.Filters.SelectionBackgroundColor", new String[]{"Settings.SelectionBackgroundColor"},
            "Picker.Filters.Font", new String[]{"BoldFontName"},
            "Picker.Filters.FontSize", new String[]{},

            "Document.LockOrientation",          new String[]{"LockOrientation"},
            "Document.BackgroundImage",          new String[]{"BackgroundImage"},
            "Document.BackgroundColor",          new String[]{"PrimaryBackgroundColor"},
            "Document.TextColor",                new String[]{},
            "Document.Page.BackgroundColor",     new String[]{},
            "Document.Page.DarkBackgroundColor", new String[]{},

            "Document.Toolbar.NavigationIcon",     new String[]{},
            "Document.Toolbar.Icons",              new String[]{},
            "Document.Toolbar.BackgroundColor",    new String[]{"Toolbar.BackgroundColor"},
            "Document.Toolbar.TintColor",             new String[]{"Toolbar.TintColor"},
            "Document.Toolbar.TextColor",             new String[]{"Toolbar.TextColor"},
            "Document.Toolbar.Font",               new String[]{"Toolbar.Font"},
            "Document.Toolbar.FontSize",          new String[]{"Toolbar.FontSize"},
            "Document.Toolbar.FontSize",          new String[]{"Toolbar.FontSize"},
            "Document.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

            "Document.TitleLabel.TextColor",    new String[]{"Document.TextColor"},
            "Document.TitleLabel.Font",         new String[]{"BoldFontName"},
            "Document.TitleLabel.FontSize",     new String[]{},

            "Document.DateLabel.TextColor",     new String[]{"Document.TextColor"},
            "Document.DateLabel.Font",          new String[]{"BoldFontName"},
            "Document.DateLabel.FontSize",      new String[]{},

            "Document.PageTitleLabel.TextColor",    new String[]{"Document.TextColor"},
            "Document.PageTitleLabel.Font",         new String[]{"BoldFontName"},
            "Document.PageTitleLabel.FontSize",     new String[]{},

            "Document.DescriptionLabel.TextColor",  new String[]{"Document.TextColor"},
            "Document.DescriptionLabel.Font",       new String[]{"FontName"},
            "Document.DescriptionLabel.FontSize",      new String[]{},

            "Document.DownloadSizeLabel.TextColor", new String[]{"Document.TextColor", "PrimaryColor"},
            "Document.DownloadSizeLabel.Font",  new String[]{"FontName"},
            "Document.DownloadSizeLabel.FontSize", new String[]{},

            "Document.ScrapbookOverlay.TextColor",  new String[]{"ScrapbookOverlay.TextColor"},
            "Document.ScrapbookOverlay.Font",       new String[]{"ScrapbookOverlay.Font"},
            "Document.ScrapbookOverlay.FontSize",  new String[]{"ScrapbookOverlay.FontSize"},

            "Document.IconColor",               new String[]{"SecondaryColor"},

            "Document.SearchControl.BackgroundColor", new String[]{"Document.Popovers.BackgroundColor",     "PrimaryBackgroundColor"},
            "Document.SearchControl.SelectionBackgroundColor", new String[]{"Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
            "Document.SearchControl.ShowTitle",               new String[]{"SearchControl.ShowTitle"},
            "Document.SearchControl.Title.NumberOfLines",               new String[]{"SearchControl.Title.NumberOfLines"},
            "Document.SearchControl.Title.TextColor",               new String[]{"Document.SearchControl.TextColor"},
            "Document.SearchControl.Title.SelectionTextColor",               new String[]{"Document.SearchControl.SelectionTextColor"},
            "Document.SearchControl.NumberOfLines",               new String[]{"SearchControl.NumberOfLines"},
            "Document.SearchControl.TextColor",               new String[]{"Document.Popovers.TextColor"},
            "Document.SearchControl.SelectionTextColor",               new String[]{"Document.Popovers.SelectionTextColor"},

            "Document.TextResize.BackgroundColor", new String[]{"Document.Popovers.BackgroundColor",     "PrimaryBackgroundColor"},
            "Document.TextResize.TextColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},
            "Document.TextResize.SegmentedControl.NormalColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},
            "Document.TextResize.SegmentedControl.SelectionColor", new String[]{"Document.Popovers.SelectionBackgroundColor",     "SelectionBackgroundColor"},
            "Document.TextResize.Slider.TintColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},
            "Document.TextResize.Slider.ThumbTintColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},
            "Document.TextResize.Slider.ImageTintColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},

            "Document.ActionButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Document.ActionButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Document.ActionButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Document.ActionButton.Font",               new String[]{"PrimaryButton.Font"},
            "Document.ActionButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "Document.ActionButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "Document.PreviewButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "Document.PreviewButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "Document.PreviewButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "Document.PreviewButton.Font",               new String[]{"SecondaryButton.Font"},
            "Document.PreviewButton.FontSize",           new String[]{"SecondaryButton.FontSize"},
            "Document.PreviewButton.AllCaps",            new String[]{"SecondaryButton.AllCaps"},

            "Document.SubscribeButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "Document.SubscribeButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "Document.SubscribeButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "Document.SubscribeButton.Font",               new String[]{"SecondaryButton.Font"},
            "Document.SubscribeButton.FontSize",           new String[]{"SecondaryButton.FontSize"},
            "Document.SubscribeButton.AllCaps",            new String[]{"SecondaryButton.AllCaps"},

            "Document.ArchiveButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "Document.ArchiveButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "Document.ArchiveButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "Document.ArchiveButton.Font",               new String[]{"SecondaryButton.Font"},
            "Document.ArchiveButton.FontSize",           new String[]{"SecondaryButton.FontSize"},
            "Document.ArchiveButton.AllCaps",            new String[]{"SecondaryButton.AllCaps"},

            "Document.CancelButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "Document.CancelButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "Document.CancelButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "Document.CancelButton.Font",               new String[]{"SecondaryButton.Font"},
            "Document.CancelButton.FontSize",           new String[]{"SecondaryButton.FontSize"},
            "Document.CancelButton.AllCaps",            new String[]{"SecondaryButton.AllCaps"},

            "Document.LoginButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "Document.LoginButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "Document.LoginButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "Document.LoginButton.Font",               new String[]{"SecondaryButton.Font"},
            "Document.LoginButton.FontSize",           new String[]{"SecondaryButton.FontSize"},
            "Document.LoginButton.AllCaps",            new String[]{"SecondaryButton.AllCaps"},


            "Settings.RegisterButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "Settings.RegisterButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "Settings.RegisterButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "Settings.RegisterButton.Font",               new String[]{"SecondaryButton.Font"},
            "Settings.RegisterButton.FontSize",           new String[]{"SecondaryButton.FontSize"},

            "Scrapbook.LockOrientation",         new String[]{"LockOrientation"},
            "Scrapbook.BackgroundImage",         new String[]{"Document.BackgroundImage"},
            "Scrapbook.BackgroundColor",         new String[]{"Document.BackgroundColor"},
            "Scrapbook.Page.BackgroundColor",    new String[]{"Document.Page.BackgroundColor"},
            "Scrapbook.Page.DarkBackgroundColor",new String[]{"Document.Page.DarkBackgroundColor"},
            "Scrapbook.TextColor",               new String[]{},

            "Scrapbook.Toolbar.NavigationIcon",     new String[]{"Document.Toolbar.NavigationIcon"},
            "Scrapbook.Toolbar.Icons",              new String[]{"Document.Toolbar.Icons"},
            "Scrapbook.Toolbar.BackgroundColor",    new String[]{"Toolbar.BackgroundColor"},
            "Scrapbook.Toolbar.TintColor",             new String[]{"Toolbar.TintColor"},
            "Scrapbook.Toolbar.TextColor",             new String[]{"Toolbar.TextColor"},
            "Scrapbook.Toolbar.Font",               new String[]{"Toolbar.Font"},
            "Scrapbook.Toolbar.FontSize",          new String[]{"Toolbar.FontSize"},
            "Scrapbook.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

            "Scrapbook.TitleLabel.TextColor",    new String[]{"Scrapbook.TextColor", "Document.TitleLabel.TextColor"},
            "Scrapbook.TitleLabel.Font",         new String[]{"BoldFontName"},
            "Scrapbook.TitleLabel.FontSize",     new String[]{},

            "Scrapbook.DateLabel.TextColor",     new String[]{"Scrapbook.TextColor", "Document.DateLabel.TextColor"},
            "Scrapbook.DateLabel.Font",          new String[]{"Document.DateLabel.Font"},
            "Scrapbook.DateLabel.FontSize",      new String[]{"Document.DateLabel.FontSize"},

            "Scrapbook.PageTitleLabel.TextColor",    new String[]{"Scrapbook.TextColor", "Document.PageTitleLabel.TextColor"},
            "Scrapbook.PageTitleLabel.Font",         new String[]{"Document.PageTitleLabel.Font"},
            "Scrapbook.PageTitleLabel.FontSize",     new String[]{"Document.PageTitleLabel.FontSize"},

            "Scrapbook.DescriptionLabel.TextColor",  new String[]{"Scrapbook.TextColor", "Document.DescriptionLabel.TextColor"},
            "Scrapbook.DescriptionLabel.Font",       new String[]{"Document.DescriptionLabel.Font"},
            "Scrapbook.DescriptionLabel.FontSize",      new String[]{"Document.DescriptionLabel.FontSize"},

            "Scrapbook.IconColor",               new String[]{"Document.IconColor"},

            "Scrapbook.TextResize.BackgroundColor", new String[]{"Document.Popovers.BackgroundColor",     "PrimaryBackgroundColor"},
            "Scrapbook.TextResize.TextColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},
            "Scrapbook.TextResize.SegmentedControl.NormalColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},
            "Scrapbook.TextResize.SegmentedControl.SelectionColor", new String[]{"Document.Popovers.SelectionBackgroundColor",     "SelectionBackgroundColor"},
            "Scrapbook.TextResize.Slider.TintColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},
            "Scrapbook.TextResize.Slider.ThumbTintColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},
            "Scrapbook.TextResize.Slider.ImageTintColor", new String[]{"Document.Popovers.TextColor",     "PrimaryColor"},

            "Scrapbook.SearchControl.BackgroundColor", new String[]{"Scrapbook.Popovers.BackgroundColor" , "Document.Popovers.BackgroundColor",     "PrimaryBackgroundColor"},
            "Scrapbook.SearchControl.SelectionBackgroundColor", new String[]{"Scrapbook.Popovers.SelectionBackgroundColor" , "Document.Popovers.SelectionBackgroundColor",     "SelectionBackgroundColor"},
            "Scrapbook.SearchControl.ShowTitle",               new String[]{"SearchControl.ShowTitle"},
            "Scrapbook.SearchControl.Title.NumberOfLines",     new String[]{"SearchControl.Title.NumberOfLines"},
            "Scrapbook.SearchControl.Title.TextColor",               new String[]{"Scrapbook.SearchControl.TextColor"},
            "Scrapbook.SearchControl.Title.SelectionTextColor",               new String[]{"Scrapbook.SearchControl.SelectionTextColor"},
            "Scrapbook.SearchControl.NumberOfLines",               new String[]{"SearchControl.NumberOfLines"},
            "Scrapbook.SearchControl.TextColor",              new String[]{"Scrapbook.Popovers.TextColor", "Document.Popovers.TextColor"},
            "Scrapbook.SearchControl.SelectionTextColor",               new String[]{"Scrapbook.Popovers.SelectionTextColor", "Document.Popovers.SelectionTextColor"},
            "Scrapbook.SearchControl.ShowTitle",               new String[]{"SearchControl.ShowTitle"},


            // TOC Grid View
            "TableOfContents.BackgroundColor",   new String[]{"SecondaryBackgroundColor"},
            "TableOfContents.BorderColor",       new String[]{"SecondaryBackgroundColor"},
            "TableOfContents.BorderWidth",       new String[]{},
            "TableOfContents.ShowSectionHeaders",new String[]{},
            "TableOfContents.ShowHero",          new String[]{},
            "TableOfContents.Article.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
            "TableOfContents.Section.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},

            "TableOfContents.Banner.Text.BackgroundColor", new String[]{"TableOfContents.Banner.BackgroundColor", "TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
            "TableOfContents.Banner.Text.TextColor", new String[]{"TableOfContents.Banner.TextColor", "TableOfContents.Section.TextColor"},
            "TableOfContents.Banner.Text.Font",      new String[]{"TableOfContents.Banner.Font", "TableOfContents.Section.Font"},
            "TableOfContents.Banner.Text.FontSize",  new String[]{"TableOfContents.Banner.FontSize", "TableOfContents.Section.FontSize"},

            "TableOfContents.Article.TextColor", new String[]{"TableOfContents.TextColor"},
            "TableOfContents.Section.TextColor", new String[]{"TableOfContents.TextColor"},
            "TableOfContents.ArticleRow.BackgroundColor", new String[]{"TableOfContents.BackgroundColor"},

            "TableOfContents.Article.Font",         new String[]{"FontName"},
            "TableOfContents.Article.FontSize",     new String[]{},
            "TableOfContents.Article.NumberOfLines",new String[]{},
            "TableOfContents.Article.DisplayProperty.TextColor", new String[]{"TableOfContents.Article.TextColor"},
            "TableOfContents.Article.DisplayProperty.Font",      new String[]{"TableOfContents.Article.Font"},
            "TableOfContents.Article.DisplayProperty.FontSize",  new String[]{"TableOfContents.Article.FontSize"},

            "TableOfContents.Section.Font",         new String[]{"BoldFontName"},
            "TableOfContents.Section.FontSize",     new String[]{},
            "TableOfContents.SelectionBackgroundColor", new String[]{"SelectionBackgroundColor"},
            "TableOfContents.SelectionTextColor", new String[]{"SelectionTextColor"},

            "TableOfContents.Header.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
            "TableOfContents.Header.TextColor",       new String[]{"TableOfContents.TextColor"},
            "TableOfContents.Header.Font",            new String[]{"BoldFontName"},
            "TableOfContents.Header.FontSize",        new String[]{},

            // TOC Timeline View
            "TableOfContents.Timeline.ShowHero",                 new String[]{"TableOfContents.ShowHero"},
            "TableOfContents.Timeline.ShowSectionHeaders",       new String[]{"TableOfContents.ShowSectionHeaders"},

            "TableOfContents.Timeline.BackgroundColor",          new String[]{"TableOfContents.BackgroundColor"},
            "TableOfContents.Timeline.BorderWidth",              new String[]{"TableOfContents.BorderWidth"},
            "TableOfContents.Timeline.BorderColor",              new String[]{"TableOfContents.BorderColor"},
            "TableOfContents.Timeline.Spacing",                  new String[]{"TableOfContents.Spacing"},

            "TableOfContents.Timeline.Section.Font",             new String[]{"TableOfContents.Section.Font"},
            "TableOfContents.Timeline.Section.FontSize",         new String[]{"TableOfContents.Section.FontSize"},
            "TableOfContents.Timeline.Section.TextColor",        new String[]{"TableOfContents.Section.TextColor"},
            "TableOfContents.Timeline.Section.BackgroundColor",  new String[]{"TableOfContents.Section.BackgroundColor"},

            "TableOfContents.Timeline.Article.Font",             new String[]{"TableOfContents.Article.Font"},
            "TableOfContents.Timeline.Article.FontSize",         new String[]{"TableOfContents.Article.FontSize"},
            "TableOfContents.Timeline.Article.TextColor",        new String[]{"TableOfContents.Article.TextColor"},
            "TableOfContents.Timeline.Article.BackgroundColor",  new String[]{"TableOfContents.Article.BackgroundColor"},

            "TableOfContents.Timeline.Timestamp.Font",             new String[]{"TableOfContents.Section.Font"},
            "TableOfContents.Timeline.Timestamp.FontSize",         new String[]{"TableOfContents.Section.FontSize"},
            "TableOfContents.Timeline.Timestamp.TextColor",        new String[]{"TableOfContents.Section.TextColor"},
            "TableOfContents.Timeline.Timestamp.BackgroundColor",  new String[]{"TableOfContents.Section.BackgroundColor"},

            "TableOfContents.Timeline.Selection.BackgroundColor",  new String[]{"TableOfContents.Selection.BackgroundColor"},
            "TableOfContents.Timeline.Selection.TextColor",        new String[]{"TableOfContents.Selection.TextColor"},
            "TableOfContents.Timeline.Selection.BorderColor",      new String[]{"TableOfContents.Selection.BorderColor"},

            "TableOfContents.PullToRefresh.Label.TextColor", new String[]{"PrimaryBackgroundColor"},
            "TableOfContents.PullToRefresh.Label.Font", new String[]{"TableOfContents.Header.Font"},
            "TableOfContents.PullToRefresh.BackgroundColor", new String[]{"PrimaryColor"},
            "TableOfContents.PullToRefresh.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},

            "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
            "TableOfContents.PullToRefresh.Label.PullToRefresh.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
            "TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", new String[]{"TableOfContents.PullToRefresh.BackgroundColor"},
            "TableOfContents.PullToRefresh.Arrow.PullToRefresh", new String[]{"TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow"},

            "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", new String[]{"PrimaryColor"},
            "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
            "TableOfContents.PullToRefresh.BackgroundColor.ReleaseToRefresh", new String[]{"PrimaryBackgroundColor"},
            "TableOfContents.PullToRefresh.ReleaseToRefresh.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow"},

            "TableOfContents.PullToRefresh.Label.Refreshing.TextColor", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
            "TableOfContents.PullToRefresh.Label.Refreshing.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
            "TableOfContents.PullToRefresh.BackgroundColor.Refreshing", new String[]{"TableOfContents.PullToRefresh.BackgroundColor"},
            "TableOfContents.PullToRefresh.Refreshing.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.Refreshing.TextColor", "TableOfContents.PullToRefresh.Arrow"},

            "TableOfContents.LatestNews.Heading.Font",    new String[]{"BoldFontName"},
            "TableOfContents.LatestNews.Article.Font",       new String[]{"FontName"},
            "TableOfContents.LatestNews.Heading.TextColor",   new String[]{"TableOfContents.LatestNews.TextColor"},
            "TableOfContents.LatestNews.Article.TextColor",   new String[]{"TableOfContents.LatestNews.TextColor"},


            "TableOfContents.Toolbar.NavigationIcon", new String[]{},
            "TableOfContents.Toolbar.Icons",          new String[]{},
            "TableOfContents.Toolbar.BackgroundColor", new String[]{"Document.Toolbar.BackgroundColor"},
            "TableOfContents.Toolbar.TextColor",      new String[]{"Document.Toolbar.TextColor"},
            "TableOfContents.Toolbar.TintColor",      new String[]{"Document.Toolbar.TintColor"},
            "TableOfContents.Toolbar.Font",           new String[]{"Document.Toolbar.Font"},
            "TableOfContents.Toolbar.FontSize",       new String[]{"Document.Toolbar.FontSize"},
            "TableOfContents.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},


            "Subscriptions.BackgroundColor", new String[]{"SecondaryBackgroundColor"},
            "Subscriptions.BorderColor",  new String[]{"PrimaryColor"},
            "Subscriptions.TextColor", new String[]{"SecondaryColor"},
            "Subscriptions.Font", new String[]{"FontName"},
            "Subscriptions.FontSize", new String[]{},

            "Subscriptions.Title.TextColor", new String[]{"Subscriptions.TextColor"},
            "Subscriptions.Title.Font", new String[]{"BoldFontName"},
            "Subscriptions.Title.FontSize", new String[]{},
            "Subscriptions.SubscribeOptionBackground", new String[]{"PrimaryBackgroundColor"},

            "Subscriptions.CancelButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "Subscriptions.CancelButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "Subscriptions.CancelButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "Subscriptions.CancelButton.Font",               new String[]{"SecondaryButton.Font"},
            "Subscriptions.CancelButton.FontSize",           new String[]{"SecondaryButton.FontSize"},

            "Subscriptions.SubscribeTitle.TextColor", new String[]{"Subscriptions.TextColor"},
            "Subscriptions.SubscribeTitle.Font", new String[]{"Subscriptions.Title.Font"},
            "Subscriptions.SubscribeTitle.FontSize", new String[]{"Subscriptions.Title.FontSize"},
            "Subscriptions.SubscribeNotes.TextColor", new String[]{"Subscriptions.TextColor"},
            "Subscriptions.SubscribeNotes.Font", new String[]{"Subscriptions.Font"},

            "Subscriptions.SubscribeButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Subscriptions.SubscribeButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Subscriptions.SubscribeButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Subscriptions.SubscribeButton.Font",               new String[]{"Subscriptions.Font"},

            "Subscriptions.LoginButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Subscriptions.LoginButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Subscriptions.LoginButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Subscriptions.LoginButton.Font",               new String[]{"PrimaryButton.Font"},
            "Subscriptions.LoginButton.FontSize",           new String[]{"PrimaryButton.FontSize"},

            "Account.Menu.Subtitle.TextColor", new String[]{"Settings.Menu.Subtitle.TextColor"},
            "Account.Menu.Subtitle.Font",      new String[]{"Settings.Menu.Subtitle.Font"},
            "Account.Menu.Subtitle.FontSize",  new String[]{"Settings.Menu.Subtitle.FontSize"},


            "Settings.LockOrientation",                new String[]{"LockOrientation"},
            "Settings.BackgroundColor",                new String[]{"SecondaryBackgroundColor"},
            "Settings.TextColor",                      new String[]{},
            "Settings.Font",                           new String[]{"FontName"},
            "Settings.FontSize",                       new String[]{},
            "Settings.Menu.TextColor",                 new String[]{},
            "Settings.Menu.Font",                      new String[]{"BoldFontName"},
            "Settings.Menu.FontSize",                  new String[]{},
            "Settings.Menu.Subtitle.TextColor",        new String[]{"Settings.Menu.TextColor"},
            "Settings.Menu.Subtitle.Font",             new String[]{"Settings.Menu.Font"},
            "Settings.Menu.Subtitle.FontSize",         new String[]{"Settings.Menu.FontSize"},
            "Settings.SelectionBackgroundColor",       new String[]{"SelectionBackgroundColor"},
            "Settings.SelectionTextColor",                      new String[]{"SelectionTextColor"},
            "Settings.Title.TextColor",                new String[]{"Settings.TextColor"},
            "Settings.Title.Font",                      new String[]{"BoldFontName"},
            "Settings.Title.FontSize",                  new String[]{},
            "Settings.Header.TextColor",               new String[]{"Settings.TextColor"},
            "Settings.Header.Font",                   new String[]{"FontName"},
            "Settings.Header.FontSize",                       new String[]{},
            "Settings.LinkTextColor",                  new String[]{"Settings.Title.TextColor"},
            "Settings.SegmentedControl.NormalColor",   new String[]{"Settings.TextColor"},
            "Settings.SegmentedControl.SelectionColor",new String[]{"PrimaryColor"},
            "Settings.TextField.Font",                  new String[]{"FontName"},
            "Settings.TextField.FontSize",              new String[]{},
            "Settings.IconColor",                     new String[]{"SecondaryColor"},
            "Settings.Switch.TintColor",              new String[]{"PrimaryColor"},
            "Settings.Switch.OnTintColor",            new String[]{"PrimaryColor"},
            "Settings.Switch.ThumbTintColor",         new String[]{},
            "Settings.Slider.ImageTintColor",         new String[]{"Settings.TextColor"},
            "Settings.Slider.TintColor",              new String[]{},
            "Settings.Slider.ThumbTintColor",         new String[]{},
            "Settings.Toolbar.NavigationIcon",     new String[]{},
            "Settings.Toolbar.Icons",              new String[]{},
            "Settings.Toolbar.BackgroundColor",    new String[]{"Settings.BackgroundColor"},
            "Settings.Toolbar.TintColor",          new String[]{"Settings.IconColor"},
            "Settings.Toolbar.TextColor",          new String[]{"Settings.Title.TextColor"},
            "Settings.Toolbar.Font",               new String[]{"Settings.Font"},
            "Settings.Toolbar.FontSize",           new String[]{"Settings.FontSize"},
            "Settings.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},
            "Settings.Details.Toolbar.NavigationIcon",     new String[]{"Settings.Toolbar.NavigationIcon"},
            "Settings.Details.Toolbar.Icons",              new String[]{"Settings.Toolbar.Icons"},
            "Settings.Details.Toolbar.BackgroundColor",    new String[]{"Settings.Toolbar.BackgroundColor"},
            "Settings.Details.Toolbar.TintColor",          new String[]{"Settings.Toolbar.TintColor"},
            "Settings.Details.Toolbar.TextColor",          new String[]{"Settings.Toolbar.TextColor"},
            "Settings.Details.Toolbar.Font",               new String[]{"Settings.Toolbar.Font"},
            "Settings.Details.Toolbar.FontSize",           new String[]{"Settings.Toolbar.FontSize"},
            "Settings.Details.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

            "Settings.RestoreButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.RestoreButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Settings.RestoreButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Settings.RestoreButton.Font",               new String[]{"PrimaryButton.Font"},
            "Settings.RestoreButton.FontSize",           new String[]{"PrimaryButton.FontSize"},

            "Settings.SubscribeButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.SubscribeButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Settings.SubscribeButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Settings.SubscribeButton.Font",               new String[]{"PrimaryButton.Font"},
            "Settings.SubscribeButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "Settings.SubscribeButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "Settings.LoginButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.LoginButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Settings.LoginButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Settings.LoginButton.Font",               new String[]{"PrimaryButton.Font"},
            "Settings.LoginButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "Settings.LoginButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "Settings.ResetButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.ResetButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Settings.ResetButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Settings.ResetButton.Font",               new String[]{"PrimaryButton.Font"},
            "Settings.ResetButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "Settings.ResetButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "Settings.AutoArchiveButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.AutoArchiveButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Settings.AutoArchiveButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Settings.AutoArchiveButton.Font",               new String[]{"PrimaryButton.Font"},
            "Settings.AutoArchiveButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "Settings.AutoArchiveButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "Settings.RateButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.RateButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Settings.RateButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Settings.RateButton.Font",               new String[]{"PrimaryButton.Font"},
            "Settings.RateButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "Settings.RateButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "Settings.FeedbackButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.FeedbackButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Settings.FeedbackButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Settings.FeedbackButton.Font",               new String[]{"PrimaryButton.Font"},
            "Settings.FeedbackButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "Settings.FeedbackButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "Settings.SlideshowButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "Settings.SlideshowButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "Settings.SlideshowButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "Settings.SlideshowButton.Font",               new String[]{"PrimaryButton.Font"},
            "Settings.SlideshowButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "Settings.SlideshowButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "Paywall.BackgroundColor",             new String[]{"PrimaryBackgroundColor"},
            "Paywall.Header.BackgroundColor",      new String[]{"TableOfContents.Header.BackgroundColor"},
            "Paywall.Header.TextColor",            new String[]{"TableOfContents.Header.TextColor"},
            "Paywall.Header.Font",                 new String[]{"TableOfContents.Header.Font"},
            "Paywall.Message.TextColor",           new String[]{"TableOfContents.Header.TextColor"},
            "Paywall.Message.Font",                new String[]{"TableOfContents.Header.Font"},
            "Paywall.Description.BackgroundColor", new String[]{},
            "Paywall.ArticleTitle.TextColor",      new String[]{"TableOfContents.ArticleTitle.TextColor"},
            "Paywall.ArticleTitle.Font",           new String[]{"TableOfContents.ArticleTitle.Font"},
            "Paywall.Authors.TextColor",           new String[]{"TableOfContents.ArticleTitle.TextColor"},
            "Paywall.Authors.Font",                new String[]{"TableOfContents.ArticleTitle.Font"},
            "Paywall.Summary.TextColor",           new String[]{"TableOfContents.ArticleTitle.TextColor"},
            "Paywall.Summary.Font",                new String[]{"TableOfContents.ArticleTitle.Font"},


            "Paywall.ActionButton.BackgroundColor",   new String[]{"Document.ActionButton.BackgroundColor"},
            "Paywall.ActionButton.OutlineColor",      new String[]{"Document.ActionButton.OutlineColor"},
            "Paywall.ActionButton.TextColor",         new String[]{"Document.ActionButton.TextColor"},
            "Paywall.ActionButton.Font",              new String[]{"Document.ActionButton.Font"},
            "Paywall.ActionButton.FontSize",          new String[]{"Document.ActionButton.FontSize"},
            "Paywall.ActionButton.AllCaps",           new String[]{"Document.ActionButton.AllCaps"},


            "ImageViewer.LockOrientation",            new String[]{"LockOrientation"},
            "ImageViewer.BackgroundColor",            new String[]{},
            "ImageViewer.Caption.ShouldOverlayImage", new String[]{},
            "ImageViewer.Caption.Show",               new String[]{},
            "ImageViewer.Caption.NumberOfLines",      new String[]{},
            "ImageViewer.Caption.BackgroundColor",    new String[]{},
            "ImageViewer.Caption.TextColor",          new String[]{},
            "ImageViewer.Caption.Font",               new String[]{},
            "ImageViewer.Caption.FontSize",               new String[]{},
            "ImageViewer.Copyright.Show",             new String[]{},
            "ImageViewer.Copyright.BackgroundColor",  new String[]{},
            "ImageViewer.Copyright.TextColor",        new String[]{},
            "ImageViewer.Copyright.Font",             new String[]{},
            "ImageViewer.Copyright.FontSize",             new String[]{},
            "ImageViewer.Position.Show",             new String[]{},

            "ExternalContent.LockOrientation",        new String[]{"LockOrientation"},

            "UserDetails.LockOrientation",              new String[]{"LockOrientation"},
            "UserDetails.BackgroundColor",              new String[]{"SecondaryBackgroundColor"},
            "UserDetails.TextColor",                    new String[]{},
            "UserDetails.HintTextColor",                new String[]{},
            "UserDetails.Font",                         new String[]{"FontName"},
            "UserDetails.FontSize",                     new String[]{},
            "UserDetails.Header.TextColor",             new String[]{"UserDetails.TextColor"},
            "UserDetails.Header.BackgroundColor",       new String[]{"Toolbar.BackgroundColor"},
            "UserDetails.Header.Font",                  new String[]{"BoldFontName"},
            "UserDetails.Header.FontSize",              new String[]{"UserDetails.FontSize"},
            "UserDetails.Copy.TextColor",               new String[]{"UserDetails.TextColor"},
            "UserDetails.Copy.Font",                    new String[]{"UserDetails.Font"},
            "UserDetails.Copy.FontSize",                new String[]{"UserDetails.FontSize"},
            "UserDetails.Fields.BackgroundColor",       new String[]{},
            "UserDetails.Fields.TextColor",             new String[]{"UserDetails.TextColor"},
            "UserDetails.Fields.HintTextColor",         new String[]{"UserDetails.HintTextColor"},
            "UserDetails.Fields.TextErrorColor",        new String[]{"PrimaryColor"},
            "UserDetails.Fields.Font",                  new String[]{"UserDetails.Font"},
            "UserDetails.Fields.FontSize",              new String[]{"UserDetails.FontSize"},
            "UserDetails.HelpTitle.TextColor",          new String[]{"UserDetails.TextColor"},
            "UserDetails.HelpTitle.Font",               new String[]{"UserDetails.Font"},
            "UserDetails.HelpTitle.FontSize",           new String[]{"UserDetails.FontSize"},
            "UserDetails.Help.TextColor",               new String[]{"UserDetails.TextColor"},
            "UserDetails.Help.Font",                    new String[]{"UserDetails.Font"},
            "UserDetails.Help.FontSize",                new String[]{"UserDetails.FontSize"},

            "UserDetails.SubmitButton.BackgroundColor",    new String[]{"PrimaryButton.BackgroundColor"},
            "UserDetails.SubmitButton.OutlineColor",       new String[]{"PrimaryButton.OutlineColor"},
            "UserDetails.SubmitButton.TextColor",          new String[]{"PrimaryButton.TextColor"},
            "UserDetails.SubmitButton.Font",               new String[]{"PrimaryButton.Font"},
            "UserDetails.SubmitButton.FontSize",           new String[]{"PrimaryButton.FontSize"},
            "UserDetails.SubmitButton.AllCaps",            new String[]{"PrimaryButton.AllCaps"},

            "UserDetails.SkipButton.BackgroundColor",    new String[]{"SecondaryButton.BackgroundColor"},
            "UserDetails.SkipButton.OutlineColor",       new String[]{"SecondaryButton.OutlineColor"},
            "UserDetails.SkipButton.TextColor",          new String[]{"SecondaryButton.TextColor"},
            "UserDetails.SkipButton.Font",               new String[]{"SecondaryButton.Font"},
            "UserDetails.SkipButton.FontSize",           new String[]{"SecondaryButton.FontSize"},
            "UserDetails.SkipButton.AllCaps",            new String[]{"SecondaryButton.AllCaps"},

            "Help.BackgroundColor",                         new String[]{},
            "Help.IconColor",                               new String[]{},
            "Help.Indicator.Icon.Color",                    new String[]{},
            "Help.Indicator.Icon.BorderColor",              new String[]{},
            "Help.Indicator.SelectedIcon.Color",            new String[]{},
            "Help.Indicator.SelectedIcon.BorderColor",      new String[]{},

            "AudioPlayer.Toolbar.NavigationIcon", new String[]{},
            "AudioPlayer.Toolbar.Icons",          new String[]{},
            "AudioPlayer.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
            "AudioPlayer.Toolbar.TintColor",       new String[]{"Toolbar.TintColor"},
            "AudioPlayer.Toolbar.TextColor",       new String[]{"Toolbar.IconColor"},
            "AudioPlayer.Toolbar.Font",            new String[]{"Toolbar.Font"},
            "AudioPlayer.Toolbar.FontSize",        new String[]{"Toolbar.FontSize"},
            "AudioPlayer.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

            "AudioPlayer.BackgroundColor",     new String[]{"PrimaryBackgroundColor"},
            "AudioPlayer.SeparatorColor",      new String[]{},
            "AudioPlayer.SeparatorWeight",      new String[]{},

            "AudioPlayer.HeaderView.SeparatorColor",          new String[]{"AudioPlayer.SeparatorColor"},
            "AudioPlayer.HeaderView.SeparatorWeight",           new String[]{"AudioPlayer.SeparatorWeight"},
            "AudioPlayer.HeaderView.SeparatorTop.BackgroundColor",    new String[]{"AudioPlayer.HeaderView.SeparatorColor"},
            "AudioPlayer.HeaderView.SeparatorTop.Weight",    new String[]{"AudioPlayer.HeaderView.SeparatorWeight"},
            "AudioPlayer.HeaderView.SeparatorBottom.BackgroundColor",    new String[]{"AudioPlayer.HeaderView.SeparatorColor"},
            "AudioPlayer.HeaderView.SeparatorBottom.Weight",    new String[]{"AudioPlayer.HeaderView.SeparatorWeight"},

            "AudioPlayer.HeaderView.Controls.FontSize",      new String[]{},
            "AudioPlayer.HeaderView.Controls.ClearAllButton.TextColor",      new String[]{"PrimaryTextColor"},
            "AudioPlayer.HeaderView.Controls.ClearAllButton.Font",         new String[]{"FontName"},
            "AudioPlayer.HeaderView.Controls.ClearAllButton.FontSize",     new String[]{"AudioPlayer.HeaderView.Controls.FontSize"},
            "AudioPlayer.HeaderView.Controls.ClearAllButton.AllCaps",      new String[]{},
            "AudioPlayer.HeaderView.Controls.AvailableOfflineLabel.TextColor",      new String[]{"PrimaryTextColor"},
            "AudioPlayer.HeaderView.Controls.AvailableOfflineLabel.Font",         new String[]{"BoldFontName"},
            "AudioPlayer.HeaderView.Controls.AvailableOfflineLabel.FontSize",     new String[]{"AudioPlayer.HeaderView.Controls.FontSize"},
            "AudioPlayer.HeaderView.Control.AvailableOffline.Switch.TintColor",           new String[]{"PrimaryColor"},
            "AudioPlayer.HeaderView.Control.AvailableOffline.Switch.OnTintColor",         new String[]{"PrimaryColor"},
            "AudioPlayer.HeaderView.Control.AvailableOffline.Switch.ThumbTintColor",      new String[]{},

            "AudioPlayer.HeaderView.NowPlaying.BackgroundColor",  new String[]{"AudioPlayer.BackgroundColor"},
            "AudioPlayer.HeaderView.NowPlaying.Title.TextColor",  new String[]{"AudioPlayer.Section.TextColor"},
            "AudioPlayer.HeaderView.NowPlaying.Title.Font",       new String[]{"AudioPlayer.Section.Font"},
            "AudioPlayer.HeaderView.NowPlaying.Title.FontSize",   new String[]{"AudioPlayer.Section.FontSize"},

            "AudioPlayer.Section.TextColor",      new String[]{"PrimaryTextColor"},
            "AudioPlayer.Section.Font",           new String[]{"BoldFontName"},
            "AudioPlayer.Section.FontSize",       new String[]{},

            "AudioPlayer.Track.Title.TextColor", new String[]{"PrimaryTextColor"},
            "AudioPlayer.Track.Title.Font",      new String[]{"BoldFontName"},
            "AudioPlayer.Track.Title.FontSize",     new String[]{},
            "AudioPlayer.Track.Subtitle.TextColor", new String[]{"PrimaryTextColor"},
            "AudioPlayer.Track.Subtitle.Font",      new String[]{"FontName"},
            "AudioPlayer.Track.Subtitle.FontSize",     new String[]{},

            "AudioPlayer.HeaderView.NowPlaying.Track.Title.TextColor",     new String[]{"AudioPlayer.Track.Title.TextColor"},
            "AudioPlayer.HeaderView.NowPlaying.Track.Title.Font",          new String[]{"AudioPlayer.Track.Title.Font"},
            "AudioPlayer.HeaderView.NowPlaying.Track.Title.FontSize",      new String[]{"AudioPlayer.Track.Title.FontSize"},
            "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle.TextColor",  new String[]{"AudioPlayer.Track.Subtitle.TextColor"},
            "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle.Font",       new String[]{"AudioPlayer.Track.Subtitle.Font"},
            "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle.FontSize",   new String[]{"AudioPlayer.Track.Subtitle.FontSize"},

            "AudioPlayer.HeaderView.NowPlaying.Track.Url.TextColor",       new String[]{"PrimaryTextColor"},
            "AudioPlayer.HeaderView.NowPlaying.Track.Url.Font",            new String[]{"BoldFontName"},
            "AudioPlayer.HeaderView.NowPlaying.Track.Url.FontSize",        new String[]{""},

            "AudioPlayer.Tracklist.BackgroundColor",     new String[]{"AudioPlayer.BackgroundColor"},

            "AudioPlayer.Tracklist.Header.BackgroundColor",        new String[]{"AudioPlayer.Tracklist.BackgroundColor"},
            "AudioPlayer.Tracklist.Header.SeparatorColor",         new String[]{},
            "AudioPlayer.Tracklist.Header.SeparatorWeight",         new String[]{"AudioPlayer.SeparatorWeight"},
            "AudioPlayer.Tracklist.Header.History.SeparatorColor",       new String[]{"AudioPlayer.Tracklist.Header.SeparatorColor"},
            "AudioPlayer.Tracklist.Header.History.SeparatorWeight",       new String[]{"AudioPlayer.Tracklist.Header.SeparatorWeight"},
            "AudioPlayer.Tracklist.Header.UpNext.SeparatorColor",       new String[]{"AudioPlayer.Tracklist.Header.SeparatorColor"},
            "AudioPlayer.Tracklist.Header.UpNext.SeparatorWeight",       new String[]{"AudioPlayer.Tracklist.Header.SeparatorWeight"},
            "AudioPlayer.Tracklist.Header.Title.TextColor",        new String[]{"AudioPlayer.Section.TextColor"},
            "AudioPlayer.Tracklist.Header.Title.Font",             new String[]{"AudioPlayer.Section.Font"},
            "AudioPlayer.Tracklist.Header.Title.FontSize",         new String[]{"AudioPlayer.Section.FontSize"},
            "AudioPlayer.Tracklist.Header.Subtitle.TextColor",  new String[]{"AudioPlayer.Section.TextColor"},
            "AudioPlayer.Tracklist.Header.Subtitle.Font",       new String[]{"AudioPlayer.Section.Font"},
            "AudioPlayer.Tracklist.Header.Subtitle.FontSize",   new String[]{"AudioPlayer.Section.FontSize"},
            "AudioPlayer.Tracklist.Header.DownloadTintColor",    new String[]{"SecondaryColor"},
            "AudioPlayer.Tracklist.Header.DownloadImage",        new String[]{},
            "AudioPlayer.Tracklist.Header.DownloadedTintColor",    new String[]{"SecondaryColor"},
            "AudioPlayer.Tracklist.Header.DownloadedImage",        new String[]{},

            "AudioPlayer.Tracklist.Cell.BackgroundColor",          new String[]{"AudioPlayer.Tracklist.BackgroundColor"},
            "AudioPlayer.Tracklist.Cell.SelectedBackgroundColor",  new String[]{"SelectionBackgroundColor"},
            "AudioPlayer.Tracklist.Cell.SeparatorColor",         new String[]{"AudioPlayer.SeparatorColor"},
            "AudioPlayer.Tracklist.Cell.SeparatorWeight",         new String[]{"AudioPlayer.SeparatorWeight"},
            "AudioPlayer.Tracklist.Cell.Title.TextColor",     new String[]{"AudioPlayer.Track.Title.TextColor"},
            "AudioPlayer.Tracklist.Cell.Title.Font",          new String[]{"AudioPlayer.Track.Title.Font"},
            "AudioPlayer.Tracklist.Cell.Title.FontSize",      new String[]{"AudioPlayer.Track.Title.FontSize"},
            "AudioPlayer.Tracklist.Cell.Title.SelectionTextColor",     new String[]{"AudioPlayer.Tracklist.Cell.SelectionTextColor"},
            "AudioPlayer.Tracklist.Cell.Subtitle.TextColor",  new String[]{"AudioPlayer.Track.Subtitle.TextColor"},
            "AudioPlayer.Tracklist.Cell.Subtitle.Font",       new String[]{"AudioPlayer.Track.Subtitle.Font"},
            "AudioPlayer.Tracklist.Cell.Subtitle.FontSize",   new String[]{"AudioPlayer.Track.Subtitle.FontSize"},
            "AudioPlayer.Tracklist.Cell.Subtitle.SelectionTextColor",     new String[]{"AudioPlayer.Tracklist.Cell.SelectionTextColor"},
            "AudioPlayer.Tracklist.Cell.Duration.TextColor",     new String[]{"AudioPlayer.Track.Subtitle.TextColor"},
            "AudioPlayer.Tracklist.Cell.Duration.Font",          new String[]{"AudioPlayer.Track.Subtitle.Font"},
            "AudioPlayer.Tracklist.Cell.Duration.FontSize",      new String[]{"AudioPlayer.Track.Subtitle.FontSize"},
            "AudioPlayer.Tracklist.Cell.Duration.SelectionTextColor",     new String[]{"AudioPlayer.Tracklist.Cell.SelectionTextColor"},

            "AudioPlayer.Tracklist.Cell.SelectionTextColor", new String[]{"SelectionTextColor"},

            "AudioPlayer.Tracklist.Cell.DownloadButton.TintColor",     new String[]{"PrimaryColor"},
            "AudioPlayer.Tracklist.Cell.DownloadButton.Image",         new String[]{},
            "AudioPlayer.Tracklist.Cell.DragButton.TintColor",         new String[]{"SecondaryColor"},
            "AudioPlayer.Tracklist.Cell.DragButton.Image",             new String[]{},

            "AudioPlayer.Tracklist.NoTracks.Title.TextColor", new String[]{"AudioPlayer.Track.Subtitle.TextColor"},
            "AudioPlayer.Tracklist.NoTracks.Title.Font", new String[]{"AudioPlayer.Track.Subtitle.Font"},
            "AudioPlayer.Tracklist.NoTracks.Title.FontSize", new String[]{"AudioPlayer.Track.Title.FontSize"},


            "AudioPlayer.Control.BackgroundColor",     new String[]{"SecondaryBackgroundColor"},

            "AudioPlayer.Control.Slider.TintColor",            new String[]{"PrimaryColor"},
            "AudioPlayer.Control.Slider.ThumbTintColor",       new String[]{"AudioPlayer.Control.Slider.TintColor"},
            "AudioPlayer.Control.Slider.ImageTintColor",       new String[]{"AudioPlayer.Control.Slider.TintColor"},
            "AudioPlayer.Control.Slider.MinimumTrackTintColor",new String[]{"AudioPlayer.Control.Slider.TintColor"},
            "AudioPlayer.Control.Slider.MaximumTrackTintColor",new String[]{"PrimaryTextColor"},

            "AudioPlayer.Control.Labels.TextColor",   new String[]{"PrimaryTextColor"},
            "AudioPlayer.Control.Labels.Font",        new String[]{"FontName"},
            "AudioPlayer.Control.Labels.FontSize",    new String[]{},

            "AudioPlayer.Control.TimeElapsed.TextColor",   new String[]{"AudioPlayer.Control.Labels.TextColor"},
            "AudioPlayer.Control.TimeElapsed.Font",        new String[]{"AudioPlayer.Control.Labels.Font"},
            "AudioPlayer.Control.TimeElapsed.FontSize",    new String[]{"AudioPlayer.Control.Labels.FontSize"},

            "AudioPlayer.Control.TrackLength.TextColor",   new String[]{"AudioPlayer.Control.Labels.TextColor"},
            "AudioPlayer.Control.TrackLength.Font",        new String[]{"AudioPlayer.Control.Labels.Font"},
            "AudioPlayer.Control.TrackLength.FontSize",    new String[]{"AudioPlayer.Control.Labels.FontSize"},

            "AudioPlayer.Control.PlaybackRate.TextColor",        new String[]{"AudioPlayer.Control.Labels.TextColor"},
            "AudioPlayer.Control.PlaybackRate.Font",             new String[]{"AudioPlayer.Control.Labels.Font"},
            "AudioPlayer.Control.PlaybackRate.FontSize",         new String[]{"AudioPlayer.Control.Labels.FontSize"},
            "AudioPlayer.Control.PlaybackRate.OutlineColor",     new String[]{"AudioPlayer.Control.Labels.TextColor"},
            "AudioPlayer.Control.PlaybackRate.BackgroundColor",  new String[]{},
            "AudioPlayer.Control.PlaybackRate.AllCaps",          new String[]{},

            "AudioPlayer.Control.Buttons.TintColor",             new String[]{"PrimaryColor"},

            "AudioPlayer.Control.DownloadedImage",               new String[]{},
            "AudioPlayer.Control.DownloadedTintColor",           new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.DownloadingTintColor",          new String[]{"AudioPlayer.Control.Buttons.TintColor"},

            "AudioPlayer.Control.DownloadButton.TintColor",      new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.DownloadButton.Image",          new String[]{},
            "AudioPlayer.Control.PreviousTrack.TintColor",       new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.PreviousTrack.Image",           new String[]{},
            "AudioPlayer.Control.SkipBehindButton.TintColor",    new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.SkipBehindButton.Image",        new String[]{},
            "AudioPlayer.Control.PlayButton.TintColor",          new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.PlayButton.Image",              new String[]{},
            "AudioPlayer.Control.PauseButton.TintColor",         new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.PauseButton.Image",             new String[]{},
            "AudioPlayer.Control.LoadingSpinner.Color",          new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.SkipAheadButton.TintColor",    new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.SkipAheadButton.Image",        new String[]{},
            "AudioPlayer.Control.NextTrackButton.TintColor",    new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.NextTrackButton.Image",        new String[]{},
            "AudioPlayer.Control.ShareTrackButton.TintColor",   new String[]{"AudioPlayer.Control.Buttons.TintColor"},
            "AudioPlayer.Control.ShareTrackButton.Image",       new String[]{},

            "AudioPlayer.Actions.BackgroundColour",              new String[]{},
            "AudioPlayer.Actions.PlayNow.Icon",                  new String[]{},
            "AudioPlayer.Actions.AddToQueue.Icon",               new String[]{},
            "AudioPlayer.Actions.GoToQueue.Icon",                new String[]{},
            "AudioPlayer.Actions.ShareUrl.Icon",                 new String[]{},
            "AudioPlayer.Actions.GoToUrl.Icon",                  new String[]{},

            "AudioPlayer.Actions.BackgroundColor",       new String[]{"PrimaryButton.BackgroundColor"},
            "AudioPlayer.Actions.OutlineColor",          new String[]{"PrimaryButton.OutlineColor"},
            "AudioPlayer.Actions.TextColor",             new String[]{"PrimaryButton.TextColor"},
            "AudioPlayer.Actions.Font",                  new String[]{"PrimaryButton.Font"},
            "AudioPlayer.Actions.FontSize",              new String[]{"PrimaryButton.FontSize"},
            "AudioPlayer.Actions.AllCaps",               new String[]{"PrimaryButton.AllCaps"}

	});

	/**
	 * styleHtmlString uses these to find where its style block goes: before the closing head tag
	 * if the page has one, otherwise before the opening body tag. Both match case-insensitively,
	 * so </HEAD> and <BODY are found as well.
	 */
	static private final Pattern endHeadPattern = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
	static private final Pattern startBodyPattern = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);

    /**
     * The parsed theme plist. It is non-null once init has run, because setThemeDict substitutes a
     * small default dictionary when parsing yields nothing; every lookup reads it through
     * themeDict().
     */
    private Dictionary themeDict;
    /**
     * Keys are either plain theme keys or namespace-prefixed keys. Values are Integer colors,
     * possibly the no-color value NO_COLOR_PROVIDED.
     */
    private Dictionary colorCache;
    /**
     * Maps strings of the form "key:size" or "namespace.key:size" to Font objects. The size is
     * part of the key because one font key is requested at different default sizes, and each size
     * gives a distinct Font.
     */
    private Dictionary fontCache;

	/**
	 * URL of the loaded theme. setThemeDict compares a new URL against it and returns early on a
	 * match, which keeps the existing dictionary, caches and fontScale.
	 */
	private URL themeURL;
	/**
	 * Multiplier read from the theme's FontScale key each time a theme is loaded. fontSizeForKey
	 * applies it to every font size, and styleHtmlString divides it back out when writing CSS
	 * sizes.
	 */
	private float fontScale = 1;
	/**
	 * Stays null until displayDensity() runs with a context; while getContext() returns null that
	 * method answers 1.0 without storing it, so a later call can still compute the real value.
	 */
	private Float displayDensity;
	/**
	 * Computed on the first displayScale() call and never recomputed for the life of the instance:
	 * 1.0 on tablets, 0.75 on phones.
	 */
	private Float displayScale;

	/**
	 * Prefix set by pushThemeNamespace. While it is non-null, dotted keys are first looked up as
	 * namespace + "." + key; null turns namespacing off.
	 */
	private String themeNamespace;
	/**
	 * Number of pushes not yet matched by pops; the namespace is cleared only when this count
	 * returns to zero.
	 */
	private int    themeNamespaceDepth;

	// fallback context, set from views in edit mode
	private static WeakReference<Context> viewContext = new WeakReference<Context>(null);

	/**
	 * Private so the only instance comes from currentTheme(), which calls init() straight away to
	 * load the theme.
	 */
	private PPTheme() {

	}

	// builds the fallback key map from alternating key / fallback-key array entries
	private static Dictionary DictionaryFromKeysAndObjects(Object[] keyObjectPairs) {
		Dictionary dictionary = new Dictionary();
		// Walks the array two entries at a time: even indexes hold the key, odd ones the String[]
		// of fallbacks. The array must have even length with these types, or the index at i + 1 or
		// one of the casts fails while the class is being initialised.
		for (int i = 0; i < keyObjectPairs.length; i += 2) {
			// Each fallback array is copied into an ArrayList, which is the type entryForKey and
			// fallbackKeys cast the stored value back to. A key listed twice is stored twice
			// through setObject, so its last listing decides what the dictionary keeps if
			// setObject replaces.
			dictionary.setObject(new ArrayList<>(Arrays.asList((String[])keyObjectPairs[i + 1])), (String)keyObjectPairs[i]);
		}
		return dictionary;
	}

	/**
	 * Collects drawables named imageName followed by 1, 2, 3 and so on: "spin" gives spin1, spin2,
	 * and onward, stopping at the first number that has no resource or does not decode. A gap
	 * after frame 2 therefore yields just two frames, and a missing first frame yields null rather
	 * than an empty array.
	 */
	private Bitmap[] animationImages(String imageName) {
		int imageIndex = 1;

		// Frames are gathered in a list because their count is only known once the first missing
		// name ends the loop.
		ArrayList<Bitmap> images = new ArrayList<Bitmap>();
		while (true) {
			// getIdentifier answers 0 when no drawable of that name exists in the app package,
			// which ends the sequence.
			int resourceID = getContext().getResources().getIdentifier(imageName + imageIndex, "drawable",
					getContext().getPackageName());
			if (resourceID == 0)
				break;
			Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), resourceID);
			if (image == null)
				break;

			images.add(image);
			imageIndex++;
		}

		// Returning null lets callers test for "no animation" without checking the length.
		if (images.size() == 0)
			return null;

		return images.toArray(new Bitmap[0]);
	}

	private static String assetFontURL(String name) {
		String assetURL;

        // TextUtils.isEmpty treats both null and an empty string as "not found", so each step only
        // needs that single test.
        assetURL = currentTheme().assetURLIfExists(name);
        if (!TextUtils.isEmpty(assetURL))
            return assetURL;

        assetURL = currentTheme().assetURLIfExists(name + ".ttf");
        if (!TextUtils.isEmpty(assetURL))
            return assetURL;

        assetURL = currentTheme().assetURLIfExists(name + ".otf");
        if (!TextUtils.isEmpty(assetURL))
            return assetURL;

		// This message covers all three attempts; the individual misses were already logged by
		// assetURLIfExists.
		PPLog.Log("PPTheme: assetFontURL: ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", name);

		return assetURL;
	}

	private String assetURLIfExists(String name) {
		AssetManager assets;
		InputStream testInputStream;

		assets = getContext().getResources().getAssets();

		try {
			testInputStream = assets.open(name);
			// The URL string is built before close() so that a failure while closing still falls
			// to the catch and yields null.
			String assetURL = "file:///android_asset/" + name;
			testInputStream.close();

			return assetURL;
		}
		catch (IOException e) {
			// ignore error, just return null
			PPLog.Log("Asset not found: %s", name);
		}

		return null;
	}

	/**
	 * Decides whether a key gets a namespaced attempt: a namespace must be active, the key must
	 * contain at least one dot, and its first component must differ from the namespace. With
	 * namespace "Alt", "Toolbar.Font" qualifies, "Alt.Toolbar.Font" does not, which avoids
	 * "Alt.Alt.Toolbar.Font", and "BoldFontName" does not because it has no dot.
	 */
	private boolean canNamespaceKey(String key) {
        String[] components;

	    if (themeNamespace == null) return false;
	    // The dot is escaped because split takes a regular expression, where a bare "." would
	    // match every character.
	    components = key.split("\\.");
	    return (components.length > 1 && !components[0].equals(themeNamespace));
    }

	private Dictionary colorCache() {
		return colorCache;
	}

	/**
	 * A color of NO_COLOR_PROVIDED is replaced by one readable on the background. If that also comes back as
	 * NO_COLOR_PROVIDED, a fixed light grey is used instead.
	 */
	public static int colorForBackgroundColor(int color, int backgroundColor) {
		if (color == ColorUtils.NO_COLOR_PROVIDED)
			color = PPColorUtils.textColorForBackgroundColor(backgroundColor);

        if (color == ColorUtils.NO_COLOR_PROVIDED)
            color = PPColorUtils.colorFromString("#CCCCCC");

		return color;
	}

	/**
	 * Strips a trailing "Color" before parsing, so an entry such as "blackColor" reaches
	 * PPColorUtils as "black"; strings without that suffix pass through unchanged.
	 */
	private int colorFromString(String colorString) {
		if (colorString.endsWith("Color"))
			colorString = colorString.substring(0, colorString.length() - "Color".length());
		return PPColorUtils.colorFromString(colorString);
	}

	/**
	 * Builds the shared instance on first use; init() reads and parses the theme plist before this
	 * returns, so the first caller pays for loading it.
	 */
	public static PPTheme currentTheme() {
		if (sharedInstance == null)
			sharedInstance = new PPTheme().init();
		return sharedInstance;
	}

	/**
	 * Fallback link colour for HTML pages and settings text when no LinkTextColor key resolves
	 * through its fallback chain.
	 */
	private int defaultLinkColor() {
		return PPColorUtils.colorWith(0, 0.47843137f, 1, 1);
	}

	/**
	 * Converts a dimension resource to whole pixels with getDimensionPixelSize; it dereferences
	 * getContext() directly, so a context must already exist.
	 */
	public static int dimenResourceValueInPixels(int resourceID) {
		return getContext().getResources().getDimensionPixelSize(resourceID);
	}

	/**
	 * Uses the framework's density conversion directly, so unlike scaleToDisplaySize it ignores
	 * both the phone/tablet factor and the model adjustment in displayDensity: 10 dp at density 2
	 * is 20 pixels here.
	 */
	public static float dpToPixels(final float dpValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpValue,
				getContext().getResources().getDisplayMetrics()
		);
	}

	/**
	 * Looks the name up as a drawable in the app package and returns null when getIdentifier
	 * reports 0, so callers must handle a missing image.
	 */
	public static Drawable drawableForResourceID(final String resourceName) {
		int resourceID = getResourceID(resourceName, "drawable");
		Drawable drawable = null;

		// ResourcesCompat is given a null theme, so the drawable is loaded without theme attribute
		// resolution.
		if (resourceID != 0)
			drawable = ResourcesCompat.getDrawable(getContext().getResources(), resourceID, null);

		return drawable;
	}

	/**
	 * Returns the fallback list from keysMap, or a fresh empty list for unlisted keys so
	 * namespacedEntryForKey can loop without a null check. For listed keys this is the list stored
	 * in keysMap itself, so callers must not modify it.
	 */
	private ArrayList fallbackKeys(String key) {
		ArrayList fallbackKeys = (ArrayList)keysMap().objectForKey(key);
		if (fallbackKeys == null)
			return new ArrayList();
		return fallbackKeys;
	}

	private Dictionary fontCache() {
        return fontCache;
    }

	/**
	 * Loads a Typeface from the app assets, trying the name as given, then with ".ttf", then with
	 * ".otf"; each failure is caught and the next form tried. It returns null only for a null
	 * name, which fontForKey uses to mean "no entry". When no file loads, a Sans-Serif Font is
	 * returned instead, bold when the name contains "Bold", so a missing "SomeFont-Bold" still
	 * renders bold.
	 */
	private Font fontForName(String fontName, float size) {
		if (fontName == null)
			return null;

		Typeface typeface = null;

		try {
            typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
        }
        catch (Exception e) {
		    try {
                typeface = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
            }
            catch (Exception ee) {
                try {
                    typeface = Typeface.createFromAsset(getContext().getAssets(), fontName + ".otf");
                }
                catch (Exception eee) {
                    PPLog.Log("ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", fontName);
                }
            }
        }

		// A null typeface here means all three attempts failed, since createFromAsset either
		// returns a face or throws.
		if (typeface == null)
            return new Font("Sans-Serif", (fontName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL), size);

		return new Font(typeface, size);
	}

	/**
	 * Chooses a context in priority order: the top activity, then the application context once the
	 * application delegate exists, then the context captured from an edit-mode view. The last is
	 * held weakly and may be cleared, so this can return null. isTablet and displayDensity check
	 * for that; the other callers here dereference the result directly and need a context to
	 * exist.
	 */
	private static Context getContext() {
		if (Application.topActivity() != null) {
			return Application.topActivity();
		}
		// The delegate is checked as well as the context, so the application context is only used
		// once the application has a delegate.
		if (Application.delegate() != null && Application.context() != null) {
			return Application.context();
		}
		return viewContext.get();
	}

	/**
	 * Answers 0 when no resource of that name and type exists in the app package.
	 */
	public static int getResourceID(String name, String type) {
		return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
	}

	/**
	 * Casts the current context to Activity to get its layout inflater, so this needs getContext()
	 * to have returned the top activity. The layout is inflated without a parent; a nonzero
	 * viewIdentifier returns that child rather than the root.
	 */
	private View inflateView(int resourceID, int viewIdentifier) {
		View view = ((Activity)getContext()).getLayoutInflater().inflate(resourceID, null);
		if (viewIdentifier != 0)
			return view.findViewById(viewIdentifier);
		else
			return view;
	}

	/**
	 * Loads the plist named "Theme"; reloadTheme reaches the loader through here too.
	 */
	private PPTheme init() {
		return initWithListNamed("Theme");
	}

	/**
	 * Prefers a Theme.plist delivered through PPDynamicBundleManager and falls back to the copy
	 * bundled in the app assets. An exception while loading the downloaded file is logged and the
	 * bundled copy is then considered. A downloaded file that parses to nothing still sets
	 * themeDict, to the small default dictionary, so the bundled asset is then skipped.
	 */
	private PPTheme initWithListNamed(String filename) {
		// An empty or null result means no downloaded copy; TextUtils.isEmpty covers both.
		String pathOnDevice = PPDynamicBundleManager.pathForResource("assets/" + filename + ".plist");

		if (!TextUtils.isEmpty(pathOnDevice)) {
			try {
				setThemeDict(URLUtils.URLWithString("file://" + pathOnDevice));
			}
			catch (Exception e) {
			    PPLog.Log("PPTheme: initWithListNamed: ERROR: %s %s, falling back", pathOnDevice, e.getLocalizedMessage());
			}
		}

		// Either no dynamic version, or one that failed
		if (themeDict == null) {
		    // Only runs while no dictionary has been loaded yet. On a reload after an earlier
		    // success, a failed or absent downloaded file leaves the previous theme in place
		    // instead of switching to the bundled one.
		    setThemeDict(URLUtils.URLWithString("file:///android_asset/" + filename + ".plist"));
        }

		return this;
	}

	/**
	 * Compares Build.MANUFACTURER exactly and case-sensitively; displayDensity is its only caller
	 * here.
	 */
	private boolean isAmazonDevice() {
		return (Build.MANUFACTURER.equals("Amazon"));
	}

	/**
	 * Defined as the negation of isTablet, so with no context available a device counts as a
	 * tablet, not a phone.
	 */
	public static boolean isPhone() {
		return !isTablet();
	}

	/**
	 * Reads the R.bool.is_tablet resource. Before any context exists it answers true, and
	 * displayScale stores whatever it gets on its first call, so a call that early fixes the
	 * tablet factor of 1.0 for the instance.
	 */
	public static boolean isTablet() {
		Context context;

		context = getContext();
		if (context == null)
			return true; // no context available yet: treat as tablet
		return context.getResources().getBoolean(R.bool.is_tablet);
	}

	private Dictionary keysMap() {
		return keysMap;
	}

	/**
	 * Joins with a dot: namespace "Alt" and key "Toolbar.Font" give "Alt.Toolbar.Font". Each
	 * caller checks canNamespaceKey first, which guarantees themeNamespace is non-null here.
	 */
	private String namespaceKey(String key) {
		return themeNamespace + "." + key;
	}

	/**
	 * Looks up the namespaced form of a key, which entryForKey resolves with its own
	 * ~phone/~tablet variants and any keysMap entry for that namespaced name. If that finds
	 * nothing and the theme does not set the plain key itself, the plain key's fallbacks are tried
	 * in namespaced form, and the first that resolves wins. Example with namespace "Alt":
	 * "Picker.ActionButton.Font" tries "Alt.Picker.ActionButton.Font", then
	 * "Alt.PrimaryButton.Font".
	 */
	private Object namespacedEntryForKey(String key) {
		Object obj = entryForKey(namespaceKey(key));
		// The rawKeyIsSet test lets an explicit plain value beat namespaced fallbacks: if the
		// theme sets "Picker.ActionButton.Font" directly, "Alt.PrimaryButton.Font" is not
		// consulted and the caller falls through to the plain key.
		if (obj == null && !rawKeyIsSet(key)) {
			ArrayList<String> keyList = fallbackKeys(key);

			for (int ii = 0; ii < keyList.size(); ++ii) {
                String newFallback = keyList.get(ii);
                // Only the first level of the plain key's fallbacks is tried in namespaced form,
                // and those without a dot, such as "BoldFontName", are skipped here and left to
                // the plain lookup.
                if (canNamespaceKey(newFallback)) {
                    obj = entryForKey(namespaceKey(newFallback));
                    if (obj != null)
                        return obj;
                }
            }
		}

		return obj;
	}

	/**
	 * Entry point for the typed getters: tries the namespaced route when canNamespaceKey allows,
	 * then the plain lookup. A namespaced miss is never an error, and with no namespace pushed
	 * this is simply entryForKey.
	 */
	private Object namespacingEntryForKey(String key) {
	    Object obj = null;

	    if (canNamespaceKey(key))
	        obj = namespacedEntryForKey(key);

        if (obj == null)
            obj = entryForKey(key);

	    return obj;
    }

	/**
	 * Returns a new ARGB_8888 bitmap enlarged by the four insets, with the source drawn at
	 * (leftInset, topInset). For a 48×48 source and insets 10, 20, 30, 20 the result is 88×88 and
	 * the image covers x 10–57 and y 20–67.
	 */
	private static Bitmap padBitmap(Bitmap sourceBitmap, int leftInset, int topInset, int rightInset, int bottomInset, int insetFillColor) {
		int paddedWidth;
		int paddedHeight;

		paddedWidth = sourceBitmap.getWidth() + leftInset + rightInset;
		paddedHeight = sourceBitmap.getHeight() + topInset + bottomInset;

		Bitmap paddedImage = null;
		paddedImage = Bitmap.createBitmap(paddedWidth, paddedHeight, Bitmap.Config.ARGB_8888);

		Canvas can = new Canvas(paddedImage);
		// A fill colour of 0 skips drawColor and leaves the margins exactly as the new bitmap was
		// created.
		if (insetFillColor != 0)
			can.drawColor(insetFillColor);

		// A null Paint draws the source unfiltered and at full opacity.
		can.drawBitmap(sourceBitmap, leftInset, topInset, null);

		return paddedImage;
	}

	private static Drawable padDrawableImageResource(Resources resources, int drawableResourceID, int leftInset, int topInset, int rightInset, int bottomInset, int insetFillColor) {
		// The resource must decode to a BitmapDrawable, because its bitmap is what gets padded;
		// any other drawable type fails this cast.
		Bitmap sourceImage = ((BitmapDrawable)(DeprecatedUtils.getDrawable(resources, drawableResourceID, null))).getBitmap();

		// The padded bitmap is wrapped with the given Resources so the new drawable takes their
		// display density.
		return new BitmapDrawable(resources, padBitmap(sourceImage, leftInset, topInset, rightInset, bottomInset, insetFillColor));
	}

	// check that the key is actually in the theme bundle and not get a match in the keymap dict
	private boolean rawKeyIsSet(String key) {
		// Checks only the exact key in the theme dictionary, not its ~phone or ~tablet variants
		// and not keysMap fallbacks.
		return themeDict().objectForKey(key) != null;
	}

	/**
	 * Re-runs init() on the shared instance. A reload only changes anything when a downloaded
	 * Theme.plist is found at a URL different from the current one: the bundled-asset step runs
	 * only while themeDict is null, and setThemeDict ignores a URL it already loaded.
	 */
	public static void reloadTheme() {
		currentTheme().init();
	}

	private void setColorCache(Dictionary newColorCache) {
		colorCache = newColorCache;
	}

	private void setFontCache(Dictionary newFontCache) {
		fontCache = newFontCache;
	}

	/**
	 * Leaves the icon untouched for NO_COLOR_PROVIDED; otherwise wraps its current drawable in a
	 * PPStateDrawable that carries the tint plus disabled and highlight variants derived from it
	 * by PPColorUtils.
	 */
	public static void setIconForegroundColor(ImageView iconView, int tintColor) {
		if (tintColor == ColorUtils.NO_COLOR_PROVIDED)
			return;
		else
			iconView.setImageDrawable(new PPStateDrawable(iconView.getDrawable(), tintColor, PPColorUtils.disabledColorForColor(tintColor), PPColorUtils.highlightColorForColor(tintColor)));
	}

	/**
	 * Form without a border; the four-argument overload decides which background drawable is
	 * recoloured.
	 */
	public static GradientDrawable setMaterialBackgroundColor(View view, int backgroundColor) {
		return setMaterialBackgroundColor(view, backgroundColor, 0, 0);
	}

	/**
	 * Parses the plist at the URL and replaces the dictionary and both caches. Caches are reset
	 * before the new dictionary goes in and fontScale is read after, because floatForKey reads
	 * themeDict; reading it earlier would take FontScale from the previous theme. A null parse
	 * result installs a dictionary with two foreground and two background colours, so every
	 * fallback chain ending in those keys still resolves.
	 */
	private void setThemeDict(@NonNull URL newThemeURL) {
		// A repeated URL returns at once, keeping the current dictionary, caches and fontScale.
		if (newThemeURL.equals(themeURL))
			return;

		// The plist root must be a Dictionary; a root of another type fails this cast.
		Dictionary tmpThemeDict = (Dictionary)PropertyList.withContentsOfURL(newThemeURL);

		// New caches are created even when parsing failed, so no colour or font cached from the
		// previous theme survives the switch.
		setColorCache(new Dictionary());
		setFontCache(new Dictionary());

		if (tmpThemeDict == null) {
            tmpThemeDict = new Dictionary();

            tmpThemeDict.setObject("#2222FF", "PrimaryColor");
            tmpThemeDict.setObject("#7744AA", "SecondaryColor");
            tmpThemeDict.setObject("#FFFFFF", "PrimaryBackgroundColor");
            tmpThemeDict.setObject("#777777", "SecondaryBackgroundColor");
        }

		themeDict = tmpThemeDict;
		// themeURL is only updated after the dictionary is in place, so the early-return test
		// above matches only a URL that finished loading.
		themeURL = newThemeURL;

		// FontScale defaults to 1.0, so a theme without it leaves sizes unscaled; a value of 0.8
		// shrinks a size of 20 to 16 before display scaling.
		fontScale = floatForKey("FontScale", 1.0f);
		PPLog.Log("PPTheme: setThemeDict LOADED: %s", newThemeURL);
	}

	/**
	 * Styles an EditText from keys formed by appending Font, HintTextColor, BackgroundColor and
	 * TextColor directly to prefix, so the prefix must end with its own dot: "UserDetails.Fields."
	 * reaches "UserDetails.Fields.TextColor". The font size from fontForKey is already in pixels,
	 * hence COMPLEX_UNIT_PX.
	 */
	public static EditText styleEditText(EditText editText, String prefix, int fontStyle, float defaultFontSize, int defaultBackgroundColour) {
		PPTheme theme = currentTheme();

        Font font = theme.fontForKey(prefix + "Font", defaultFontSize);
        // fontStyle is applied on top of the themed typeface, so Typeface.BOLD can still embolden
        // a regular face.
        editText.setTypeface(font.typeface, fontStyle);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        // The hint colour is needed before the background step because it also tints the default
        // background when no background colour is themed.
        int hintTextColor = theme.colorForKey(prefix + "HintTextColor", Color.GRAY);
        int backgroundColor;

        editText.setHintTextColor(hintTextColor);

        // A themed background both fills the field and replaces defaultBackgroundColour as the
        // colour the text must contrast with. Without one, the existing background drawable is
        // tinted with the hint colour through SRC_IN, which keeps its shape and swaps its colour;
        // this needs the EditText to have a background drawable.
        if ((backgroundColor = theme.colorForKey(prefix + "BackgroundColor")) != ColorUtils.NO_COLOR_PROVIDED) {
            editText.setBackgroundColor(backgroundColor);
            defaultBackgroundColour = backgroundColor;
        }
        else
            editText.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(hintTextColor, BlendModeCompat.SRC_IN));

        // The text colour falls back to a contrasting colour against whichever background was
        // settled on above.
        editText.setTextColor(theme.colorForKey(prefix + "TextColor", PPColorUtils.textColorForBackgroundColor(defaultBackgroundColour)));

		return editText;
	}

	/**
	 * Injects a style block built from theme keys under key into an HTML page held in a
	 * StringBuilder, changing and returning the same builder. The keys read are key.Font,
	 * key.Title.Font, key.BackgroundColor, key.TextColor, key.Title.TextColor and
	 * key.LinkTextColor, each with its keysMap fallbacks. HTML with neither a closing head tag nor
	 * an opening body tag comes back untouched.
	 */
	public static StringBuilder styleHtmlString(StringBuilder htmlString, String key) {
		PPTheme theme = currentTheme();
		int startIndex = -1;
		Matcher headPattern = endHeadPattern.matcher(htmlString);
		boolean hasHead = headPattern.find();

		// With a head, the block goes just before </head>; without one it goes before <body,
		// wrapped in its own head element, which hasHead selects in the format arguments below.
		if (hasHead) {
			startIndex = headPattern.start();
		}
		else {
			Matcher bodyPattern = startBodyPattern.matcher(htmlString);
			if (bodyPattern.find()) {
				startIndex = bodyPattern.start();
			}
		}

		if (startIndex != -1) {
			String fontFaceString;
			String titleFontStyle;
			String bodyFontFaceString;
			String bodyFontStyle;

			// Sizes from fontForKey are device pixels after fontScale, density and the
			// phone/tablet factor; dividing by the same product recovers the theme's own size for
			// CSS. On a phone at density 2 with fontScale 1 the scale is 1.5, so a theme size of
			// 20 arrives as 30 and is written as 20px.
			float scale = currentTheme().displayScale() * currentTheme().displayDensity() * currentTheme().fontScale;
			// The raw entry supplies the family name written into the CSS and decides whether any
			// @font-face is emitted; the entry must be a String for this cast.
			String titleFontName = (String)theme.entryForKey(StringUtils.machineFormat("%s.Title.Font", key));
			if (titleFontName != null) {
				Font font = theme.fontForKey(StringUtils.machineFormat("%s.Title.Font", key));
				// Declares the title font under its theme name with the asset URL from
				// assetFontURL, so the h1–h6 rule below can refer to that family.
				fontFaceString = StringUtils.machineFormat("@font-face { font-weight: bold; font-style: bold; font-family: \"%s\"; src: url(\"%s\"); }", titleFontName, assetFontURL(titleFontName));
				titleFontStyle = StringUtils.machineFormat("font-family:\"%s\"; font-size:%dpx;", titleFontName, (int)(font.size / scale));
			}
			else {
				// Without a title font, headings keep their initial size and get no family of
				// their own.
				fontFaceString = "";
				titleFontStyle = "font-size:initial;";
			}

			// The same two-step read as for the title: the name for CSS first, then the sized Font
			// for the pixel size.
			String bodyFontName = (String)theme.entryForKey(StringUtils.machineFormat("%s.Font", key));
			if (bodyFontName != null) {
				Font font = theme.fontForKey(StringUtils.machineFormat("%s.Font", key));
				bodyFontFaceString = StringUtils.machineFormat("@font-face { font-weight: normal; font-style: normal; font-family: \"%s\"; src: url(\"%s\"); }", bodyFontName, assetFontURL(bodyFontName));
				bodyFontStyle = StringUtils.machineFormat("font-family:\"%s\"; font-size:%dpx;", bodyFontName, (int)(font.size / scale));
			}
			else {
				bodyFontFaceString = "";
				// With no body font, nothing font-related is added to the body rule and the page's
				// own fonts stay in effect.
				bodyFontStyle = "";
			}

			int backgroundColor = theme.colorForKey(StringUtils.machineFormat("%s.BackgroundColor", key));
			// The mask keeps the low 24 bits and drops alpha, so the six-digit hex placeholder
			// gets only RGB: 0xFF336699 becomes 0x336699 and is written #336699.
			backgroundColor &= 0x00FFFFFF;

			int bodyTextColor = theme.colorForKey(StringUtils.machineFormat("%s.TextColor", key));
			// A missing body colour is derived from the background after masking, so the contrast
			// is chosen against the RGB that is actually written to the page.
			bodyTextColor = (bodyTextColor == ColorUtils.NO_COLOR_PROVIDED) ? PPColorUtils.textColorForBackgroundColor(backgroundColor) : bodyTextColor;
			bodyTextColor &= 0x00FFFFFF;

			int titleTextColor = theme.colorForKey(StringUtils.machineFormat("%s.Title.TextColor", key));
			// Titles follow the same rule as body text, each contrasting with the page background
			// when unset.
			titleTextColor = (titleTextColor == ColorUtils.NO_COLOR_PROVIDED) ? PPColorUtils.textColorForBackgroundColor(backgroundColor) : titleTextColor;
			titleTextColor &= 0x00FFFFFF;

			int linkTextColor = theme.colorForKey(StringUtils.machineFormat("%s.LinkTextColor", key));
            // Links fall back to defaultLinkColor rather than to a contrast colour, so they stay
            // distinct from body text.
            linkTextColor = (linkTextColor == ColorUtils.NO_COLOR_PROVIDED) ? theme.defaultLinkColor() : linkTextColor;
            linkTextColor &= 0x00FFFFFF;

			EdgeInsets safeInsets;
			// All insets are zero, so the body padding is written as 0px on every side.
			safeInsets = new EdgeInsets(0, 0, 0, 0);

			// StringBuilder.insert changes htmlString in place and returns it, so styledHTML and
			// the argument are the same object. Paragraph top margin is fixed at 10px, and the
			// text-size-adjust, touch-callout and user-select settings apply to every element
			// regardless of the theme.
			StringBuilder styledHTML = htmlString.insert(startIndex, StringUtils.machineFormat (
                    "%s" +
                            "<style> " +
                            " * { -webkit-text-size-adjust: 100%%; -webkit-touch-callout: none; -webkit-user-select: none; }" +
                            "%s %s " + // Add custom font faces
                            " body { margin:0; padding:%dpx %dpx %dpx %dpx; word-wrap: break-word; background-color:#%06X; color:#%06X; %s }" +
                            " p  { margin-top:%dpx; }" +
                            " h1,h2,h3,h4,h5,h6 { %s font-weight:bold; color:#%06X; }" +
                            " a { text-decoration:none; color:#%06X; }" +
                            "</style>" +
                            "%s",
                    hasHead ? "" : "<head>",
                    fontFaceString,
                    bodyFontFaceString,
                    safeInsets.top,
                    safeInsets.right,
                    safeInsets.bottom,
                    safeInsets.left,
                    backgroundColor,
                    bodyTextColor,
                    bodyFontStyle,
                    10,
                    titleFontStyle,
                    titleTextColor,
                    linkTextColor,
                    hasHead ? "" : "</head>"
            ));

			return styledHTML;
		}

		return htmlString;
	}

	/**
	 * Appends BackgroundColor and Color straight to prefix, so callers pass a trailing dot:
	 * "Help.Indicator.Icon." reads "Help.Indicator.Icon.Color". The background defaults to white
	 * and the icon to a colour contrasting with that background.
	 */
	public static ImageView styleImageView(ImageView imageView, String prefix) {
		PPTheme theme = currentTheme();

		int backgroundColor = theme.colorForKey(prefix + "BackgroundColor", Color.WHITE);
		setMaterialBackgroundColor(imageView, backgroundColor);
		// The icon tint is derived after the background so its default can contrast with the
		// colour just set.
		setIconForegroundColor(imageView, theme.colorForKey(prefix + "Color", PPColorUtils.textColorForBackgroundColor(backgroundColor)));

		return imageView;
	}

	/**
	 * Keys are prefix + "Font", "BackgroundColor" and "TextColor", with no dot added. The font is
	 * set first, then the view's own typeface is reapplied with fontStyle, so Typeface.BOLD can
	 * embolden a regular face; the background defaults to white and the text to a contrasting
	 * colour.
	 */
	public static PPTextView styleTextView(PPTextView textView, String prefix, int fontStyle, float defaultFontSize) {
		PPTheme theme = currentTheme();

		textView.setFont(theme.fontForKey(prefix + "Font", defaultFontSize));
		textView.setTypeface(textView.getTypeface(), fontStyle);

		int backgroundColor = theme.colorForKey(prefix + "BackgroundColor", Color.WHITE);
		textView.setBackgroundColor(backgroundColor);

		textView.setTextColor(theme.colorForKey(prefix + "TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor)));

		return textView;
	}

	/**
	 * Styles a view from XML attributes that name theme keys. A theme_prefix attribute supplies
	 * the key for any of background, text colour, font and font size not given explicitly, and
	 * explicit attributes win. Text colour, auto-fit and font apply only to PPTextView; the
	 * background applies to any view.
	 */
	public static void styleViewFromAttributeSet(View view, Context context, AttributeSet attrs) {
		if (attrs == null)
			return;

		// In edit mode the view's context is stored before currentTheme() runs, so getContext()
		// has something to fall back on while the theme loads assets and checks tablet mode.
		if (view.isInEditMode())
			viewContext = new WeakReference<>(view.getContext());

		PPTheme theme = currentTheme();

		// R.styleable.View groups the custom attributes read below; absent ones come back as null
		// strings or false.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.View);

		String themePrefix = array.getString(R.styleable.View_theme_prefix);
		String backgroundColorKey = array.getString(R.styleable.View_background_color);
		String textColorKey = array.getString(R.styleable.View_text_color);
		String fontKey = array.getString(R.styleable.View_font_typeface);
		String fontSizeKey = array.getString(R.styleable.View_font_size);
        boolean autoFitMaximumLines = array.getBoolean(R.styleable.View_auto_fit_max_lines, false);

		// The TypedArray is recycled once its values are copied out and before any theme lookup,
		// and must not be read after this.
		array.recycle();

		// Example: prefix "Picker.Description" with no other attributes reads
		// "Picker.Description.TextColor", ".Font", ".FontSize" and ".BackgroundColor", all
		// resolved through keysMap, so the font falls back to "FontName".
		if (themePrefix != null) {
			backgroundColorKey = (backgroundColorKey == null) ? themePrefix + ".BackgroundColor" : backgroundColorKey;
			textColorKey = (textColorKey == null) ? themePrefix + ".TextColor" : textColorKey;
			fontKey = (fontKey == null) ? themePrefix + ".Font" : fontKey;
			fontSizeKey = (fontSizeKey == null) ? themePrefix + ".FontSize" : fontSizeKey;
		}

		if (view instanceof PPTextView) {
			PPTextView themedTextView = (PPTextView)view;

			// colorForKey answers NO_COLOR_PROVIDED for a null key, so a view without a text
			// colour key keeps its XML colour.
			int textColor = theme.colorForKey(textColorKey);
			if (textColor != ColorUtils.NO_COLOR_PROVIDED)
				themedTextView.setTextColor(textColor);

            // Auto-fit is configured on every PPTextView, with false when the attribute is absent.
            themedTextView.autoFit(autoFitMaximumLines);

			// fontSize stays 0 when there is no size key or it resolves below 1, because
			// fontSizeForKey's default here is 0 and scaling 0 gives 0.
			float fontSize = 0;
			if (fontSizeKey != null)
				fontSize = theme.fontSizeForKey(fontSizeKey, 0);

			Font font = null;
			// A font key wins: the font is built with the resolved size, or DEFAULT_FONT_SIZE when
			// that is 0, and a size is applied on its own only when there is no font key.
			if (fontKey != null)
				font = theme.fontForKey(fontKey, fontSize > 0 ? fontSize : DEFAULT_FONT_SIZE);

			if (font != null){
				themedTextView.setFont(font);
            }
			else if (fontSize > 0) {
				themedTextView.setFontSize(fontSize);
            }
		}

		// The background is applied last and to any view type, through setMaterialBackgroundColor,
		// so ripple or shape backgrounds keep their shape.
		int backgroundColor = theme.colorForKey(backgroundColorKey);
		if (backgroundColor != ColorUtils.NO_COLOR_PROVIDED)
			setMaterialBackgroundColor(view, backgroundColor);
	}


	private Dictionary themeDict() {
		return themeDict;
	}

	/**
	 * These spacing and size helpers take design units: scaleToDisplaySize turns 4 into 4 ×
	 * density × 0.75 on a phone, 6 pixels at density 2.
	 */
	float actionsViewSpacing() {
		return scaleToDisplaySize(4);
	}

	/**
	 * The entry is cast to Boolean, so the theme must store a plist boolean; a string such as
	 * "YES" fails the cast instead of being parsed. A missing key returns defaultValue.
	 */
	public boolean booleanForKey(String key, boolean defaultValue) {
        Boolean value = (Boolean)namespacingEntryForKey(key);

        return (value != null) ? value : defaultValue;
    }

	/**
	 * Button.CornerRadius defaults to 0, which styleButtonWithName treats as "keep the drawable's
	 * corners"; a theme value of 4 becomes 6 pixels on a density-2 phone.
	 */
	float buttonCornerRadius() {
		return scaleToDisplaySize(floatForKey("Button.CornerRadius", 0));
	}

	/**
	 * 36 units: 54 pixels on a density-2 phone, 72 on a density-2 tablet.
	 */
	float buttonHeight() {
		return scaleToDisplaySize(36.0f);
	}

	/**
	 * 16 units: 24 pixels on a density-2 phone.
	 */
	float buttonSpacing() {
		return scaleToDisplaySize(16.0f);
	}

	/**
	 * 130 units: 195 pixels on a density-2 phone.
	 */
	public float buttonWidth() {
		return scaleToDisplaySize(130.0f);
	}

	/**
	 * Inflates the document actions button layout, which needs an activity context, positions it
	 * with the given frame and then styles it with title as the theme name:
	 * "Document.ActionButton" reads "Document.ActionButton.Font", ".BackgroundColor" and the other
	 * button keys.
	 */
	public Button buttonWithName(String title, Rect buttonFrame, int colorBackground) {
		Button button = (Button)inflateView(R.layout.document_actions_button, 0);

		ViewUtils.setViewFrame(button, buttonFrame);
		button.setGravity(Gravity.CENTER);

		styleButtonWithName(button, title, colorBackground);

		return button;
	}

	/**
	 * Resolves a key to an ARGB int in two stages, each checking the cache first. With a namespace
	 * active, the namespaced cache entry and then the namespaced lookup are tried; a namespaced
	 * result is cached only when it parses to a real colour, so a namespaced miss is retried on
	 * later calls. The plain key is then read from the cache or resolved through entryForKey and
	 * cached whatever the outcome.
	 */
	public int colorForKey(String key) {
		Object entry;

		// A null key, such as a missing XML attribute in styleViewFromAttributeSet, answers the
		// no-colour value without touching the cache.
		if (key == null)
			return ColorUtils.NO_COLOR_PROVIDED;

		if (canNamespaceKey(key)) {
			String namespacingKey = namespaceKey(key);
			// Namespaced results are cached under the namespaced key, so values cached for one
			// namespace are never returned for another or for the plain key.
			entry = colorCache().objectForKey(namespacingKey);
			if (entry != null) {
			    return (Integer)entry;
            }

			entry = namespacedEntryForKey(key);
			// Only String entries are parsed here; an entry of another type is ignored and the
			// plain route below decides.
			if (entry != null && String.class.isAssignableFrom(entry.getClass())) {
                int color = colorFromString((String)entry);
                if (color != ColorUtils.NO_COLOR_PROVIDED) {
                    colorCache().setObject(Integer.valueOf(color), namespacingKey);
                    return color;
                }
            }
		}

		entry = colorCache().objectForKey(key);
		if (entry != null) {
		    return (Integer)entry;
        }

		entry = entryForKey(key);
		int resultColor = ColorUtils.NO_COLOR_PROVIDED;
		// Only String entries are parsed as colors. Any other entry type, or no entry at all,
		// yields NO_COLOR_PROVIDED, which callers throughout this class test to choose their own default.
		if (entry != null && String.class.isAssignableFrom(entry.getClass()))
			resultColor = colorFromString((String)entry);

		// The plain lookup caches its result even when it is the no-color value NO_COLOR_PROVIDED. A missing
		// key is therefore resolved once per loaded theme, and the cache is only reset when
		// setThemeDict loads a different URL.
		colorCache().setObject(Integer.valueOf(resultColor), key);

		return resultColor;
	}

	/**
	 * Wraps colorForKey so callers that always need a real colour supply their own default for a
	 * missing or unparsable key.
	 */
	public int colorForKey(String key, int defaultColor) {
        int color = colorForKey(key);

        return (color == ColorUtils.NO_COLOR_PROVIDED) ? defaultColor : color;
    }

	/**
	 * Screen density from DisplayMetrics, computed once and cached. Without a context it returns
	 * 1.0 and does not cache, so a later call with a context computes the real value. Three model
	 * names receive the same multiplier: KFARWI is matched on the model alone, the other two only
	 * when the manufacturer check passes, and since no name is in both lists at most one
	 * adjustment applies.
	 */
	public float displayDensity() {
		if (displayDensity != null)
			return displayDensity;
		if (getContext() == null) {
			return 1.0f;
		}
		displayDensity = getContext().getResources().getDisplayMetrics().density;
		if (isAmazonDevice()) {
			// fudge needed
			String model = Build.MODEL;
			if (model.equals("KFSOWI") || model.equals("KFTT")) {
				PPLog.Log("Kindle Fire HD detected");
				displayDensity *= 0.8888f;
			}
		}

		String model = Build.MODEL;
		if (model.equals("KFARWI")) {
			PPLog.Log("Kindle Fire HD detected");
			displayDensity *= 0.8888f;
		}
		return displayDensity;
	}

	public float displayScale() {
		if (displayScale != null)
			return displayScale;
		// Uses isTablet, which answers true without a context, and the result is stored for the
		// life of the instance.
		displayScale = isTablet() ? 1.0f : 0.75f;
		return displayScale;
	}

	/**
	 * Half of buttonHeight, which is already scaled, so no second scaling applies: 27 pixels on a
	 * density-2 phone.
	 */
	float documentButtonsSpace() {
		return buttonHeight() * 0.5f;
	}

	/**
	 * 32 units: 48 pixels on a density-2 phone.
	 */
	float documentNameLabelHeight() {
		return scaleToDisplaySize(32.0f);
	}

	/**
	 * Resolves a key in three steps: the device variant key~phone or key~tablet, then the key
	 * itself, then each keysMap fallback in order, each resolved recursively through this same
	 * method. Example: "Splash.ProgressBarColor" leads to "Loading.ProgressBarColor", then
	 * "PrimaryButton.BackgroundColor", then "ButtonColor" and finally "PrimaryColor", each also
	 * with its device variant; the first entry found ends the search. The keysMap graph must stay
	 * free of cycles, since a key that leads back to itself would recurse until the stack
	 * overflows.
	 */
	public Object entryForKey(String key) {
		Object obj;
		if (key != null) {
			String phoneKey;

			// The variant is chosen by isPhone() on every lookup, so a theme can set
			// "Toolbar.FontSize~phone" to override "Toolbar.FontSize" on phones alone.
			phoneKey = isPhone() ? StringUtils.machineFormat("%s~phone", key) : StringUtils.machineFormat("%s~tablet", key);
			obj = themeDict().objectForKey(phoneKey);

			if (obj == null) {
				// don't use the phone key
				obj = themeDict().objectForKey(key);
			}

			// if STILL nil, try look up an alternative key from the keys map
			// if unset, this set is empty
			if (obj == null) {
				// A key listed with an empty array behaves exactly as an unlisted one: the loop
				// does not run and null is returned.
				ArrayList<String> possibleKeys = (ArrayList<String>)keysMap().objectForKey(key);
				if (possibleKeys != null) {
					for (int i = 0; i < possibleKeys.size(); i++) {
						// Each fallback goes through the full resolution, so its own device
						// variants and further fallbacks are reached as well.
						obj = entryForKey(possibleKeys.get(i));

						if (obj != null)
							return obj;
					}
				}
			}

		}
		else
			obj = null;

		return obj;
	}

	/**
	 * Accepts three stored forms: a numeric string ("1.5" gives 1.5), an Integer (2 gives 2.0) or
	 * a Float. An unparsable string and any other type, such as Double or Boolean, give
	 * defaultValue.
	 */
	public float floatForKey(String key, float defaultValue) {
		Object obj = namespacingEntryForKey(key);

		if (obj instanceof String) {
			try {
                obj = Float.parseFloat((String)obj);
            }
			catch (Exception e) {
                obj = null;
            }
		}
		else if (obj instanceof Integer) {
		    obj = Float.valueOf(((Integer)obj).floatValue());
        }

		if (obj instanceof Float)
			return ((Float)obj).floatValue();
		return defaultValue;
	}

	/**
	 * Uses DEFAULT_FONT_SIZE as the base when the theme has no matching size key.
	 */
	public Font fontForKey(String key) {
		return fontForKey(key, DEFAULT_FONT_SIZE);
	}

	/**
	 * Builds a font only when the plain key resolves through entryForKey, fallbacks included;
	 * otherwise null lets callers keep the view's current typeface. The check ignores any pushed
	 * namespace, though fontForKey then tries the namespaced form.
	 */
	public Font fontForKeyIfItExists(String key, float defaultSize) {
		if (entryForKey(key) == null)
			return null;
		return fontForKey(key, defaultSize);
	}

	/**
	 * Derives the size key by appending "Size" to the font key ("Document.TitleLabel.Font" gives
	 * "Document.TitleLabel.FontSize") and resolves it to scaled pixels first, so the cache key
	 * holds the final size. The namespaced font is tried first, then the plain one; a missing
	 * plain name still yields a cached Font on Typeface.DEFAULT, so this does not return null.
	 * Font entries must be strings, or the casts below fail.
	 */
	public Font fontForKey(String key, float size) {
		size = fontSizeForKey(key + "Size", size);

		Object entry;

		// namespace style lookups
		if (canNamespaceKey(key)) {
			// A null Locale formats without localisation, so %f prints a dot and six decimals, as
			// in "Alt.Toolbar.Font:24.000000", keeping cache keys identical whatever the device
			// locale.
			String cacheKey = String.format((Locale)null, "%s:%f", namespaceKey(key), size);
			entry = fontCache().objectForKey(cacheKey);
			if (entry != null)
				return (Font)entry;

			entry = namespacedEntryForKey(key);
			// fontForName returns null only when no namespaced name was found, which drops through
			// to the plain key; a name whose file is missing still yields the Sans-Serif
			// substitute and is cached under the namespaced key.
			Font newFont = fontForName((String)entry, size);
			if (newFont != null) {
                fontCache().setObject(newFont, cacheKey);
                return newFont;
            }
		}

		// Plain results are cached under the un-namespaced key, so namespaced and plain fonts of
		// the same key never collide.
		String key_size = String.format((Locale)null, "%s:%f", key, size);

		entry = fontCache().objectForKey(key_size);
		if (entry != null) {
		    return (Font)entry;
        }

		entry = entryForKey(key);
		Font newFont = fontForName((String)entry, size);

		// No entry at all falls back to the platform default typeface at the computed size rather
		// than to null.
		if (newFont == null)
			newFont = new Font(Typeface.DEFAULT, size);

		fontCache().setObject(newFont, key_size);

		return newFont;
	}

	/**
	 * Turns a theme font size into pixels: values below 1 take defaultValue, then fontScale and
	 * display scaling apply. Example: FontSize 20, fontScale 1.2, density 2 on a phone gives 20 ×
	 * 1.2 × 2 × 0.75 = 36. The default goes through the same scaling.
	 */
	public float fontSizeForKey(String key, float defaultValue) {
		float newSize = floatForKey(key, defaultValue);
		// The below-1 test also catches an explicit 0 or a negative size in the theme, which would
		// otherwise make text invisible or invalid.
		newSize = newSize < 1 ? defaultValue : newSize;
		newSize = newSize * fontScale;

		return scaleToDisplaySize(newSize);
	}

	float gridGutter() {
		return scaleToDisplaySize(36.0f);
	}

    /**
     * Resolves the key to a drawable name and then to a resource ID; 0 means either no entry or no
     * such drawable. The entry must be a String.
     */
    public int imageForKey(String key) {
		String imageName = (String)namespacingEntryForKey(key);

		if (imageName == null)
			return 0;
		else
			return imageForResourceName(imageName);
	}

	/**
	 * getIdentifier answers 0 for an unknown name; the catch also turns an exception, such as one
	 * from a null context, into 0.
	 */
	public int imageForResourceName(String imageName) {
		try {
			return getContext().getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
		}
		catch (Exception e) {
			return 0;
		}
	}
    /**
     * Mirrors floatForKey for integers: "3" gives 3, a Float of 2.9 gives 2 by truncation, while a
     * string such as "2.5" fails Integer.parseInt and gives defaultValue.
     */
    public int intForKey(String key, int defaultValue) {
        Object obj = namespacingEntryForKey(key);

        if (obj instanceof String) {
            try {
                obj = Integer.parseInt((String)obj);
            }
            catch (Exception e) {
                obj = null;
            }
        }
        else if (obj instanceof Float) {
            obj = Integer.valueOf(((Float)obj).intValue());
        }

        if (obj instanceof Integer) {
            return ((Integer)obj).intValue();
        }

        return defaultValue;
    }

	/**
	 * Creates a Label on the current context and styles it under labelName; styleLabelWithName
	 * decides the keys read.
	 */
	public Label labelWithName(String labelName, float textSize, int backgroundColor) {
		Label label = new Label(getContext());
		styleLabelWithName(label, labelName, textSize, backgroundColor);
		return label;
	}

	/**
	 * 30 units: 45 pixels on a density-2 phone.
	 */
	float outerGutter() {
		return scaleToDisplaySize(30.0f);
	}

	/**
	 * Decrements the nesting depth and clears the namespace only when it reaches zero. An inner
	 * pop does not restore the outer namespace, so after pushing A, pushing B and popping once,
	 * lookups still use B until the final pop.
	 */
	public void popThemeNamespace(@Nullable String newNamespace) {
		if (--themeNamespaceDepth == 0)
			themeNamespace = null;
	}

	/**
	 * Replaces the namespace and counts the push; each push needs a matching pop, or the namespace
	 * stays active for every later lookup through the shared instance. Cached colours and fonts
	 * are keyed by the namespaced form, so switching namespaces does not return values cached
	 * under another.
	 */
	public void pushThemeNamespace(@Nullable String newNamespace) {
		themeNamespace = newNamespace;
		++themeNamespaceDepth;
	}

	public void registerContentFonts() {
		// The raw dictionary is read, so this key has no device variants, fallbacks or
		// namespacing.
		Object obj = themeDict().objectForKey("Content Fonts");
		if (obj == null)
			return;

		// The entry must be a Dictionary, and each of its values a String holding the asset path.
		Dictionary fonts = (Dictionary)obj;

		for (String name : fonts.allKeys()) {
			String path = (String)fonts.objectForKey(name);
			String url = assetURLIfExists(path);
			if (url != null) {
                PPLog.Log("Rewriting font %s to %s", name, url);
                // The backreference \1 requires the closing quote to match the opening one, so
                // local('Name") is not rewritten.
                PPFileURLCache.addRewrite(".*\\.css", "local\\s*\\(\\s*(['\"])" + name + "\\1\\s*\\)", "url('" + url + "')");
            }
		}
	}

	/**
	 * Density only, with no phone/tablet factor: 8 becomes 16 at density 2. Button elevation and
	 * the search bar's top padding use this, so they match across device kinds.
	 */
	public float scaleToDisplayDensity(float size) {
		return size * displayDensity();
	}

	/**
	 * Density times the phone/tablet factor: 10 becomes 15 on a density-2 phone and 20 on a
	 * density-2 tablet.
	 */
	public float scaleToDisplaySize(float size) {
		return scaleToDisplayDensity(size) * displayScale();
	}

	/**
	 * Reads an orientation string, for example from "Picker.LockOrientation", which falls back to
	 * "LockOrientation", and compares it case-insensitively with PORTRAIT and LANDSCAPE. Any other
	 * value, including the empty default, leaves the activity's requested orientation unchanged.
	 */
	public void setOrientation (Activity activity, String key) {
		String orientation;
		orientation = currentTheme().stringForKey(key, "");

		try {
			// setRequestedOrientation may throw if called at the wrong time; ignore it then
			if (orientation.toUpperCase(Locale.getDefault()).equals("PORTRAIT"))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (orientation.toUpperCase(Locale.getDefault()).equals("LANDSCAPE"))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		catch (IllegalStateException onCreateException) {

		}
	}

	/**
	 * Falls back through keysMap to "SecondaryBackgroundColor" and can still answer
	 * NO_COLOR_PROVIDED.
	 */
	public int settingsBackgroundColor() {
		return colorForKey("Settings.BackgroundColor");
	}

	/**
	 * "Settings.LinkTextColor" falls back through "Settings.Title.TextColor" and
	 * "Settings.TextColor" before defaultLinkColor is used.
	 */
	public int settingsLinkTextColor() {
        int textColor = colorForKey("Settings.LinkTextColor");

        return (textColor == ColorUtils.NO_COLOR_PROVIDED) ? defaultLinkColor() : textColor;
    }

	/**
	 * An unset text colour becomes one that contrasts with the settings background.
	 */
	public int settingsTextColor() {
        int textColor = colorForKey("Settings.TextColor");

        return (textColor == ColorUtils.NO_COLOR_PROVIDED) ? PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor()) : textColor;
    }

	/**
	 * The entry is cast to String, so a theme value of another type fails here rather than
	 * returning the default.
	 */
	public String stringForKey(String key, String defaultValue) {
        String value = (String)namespacingEntryForKey(key);

        return (value != null) ? value : defaultValue;
    }

	/**
	 * Same as the four-argument form with elevation enabled.
	 */
	public void styleButtonWithName(final Button button, final String themeName, final int stateBackgroundColor) {
		styleButtonWithName(button, themeName, stateBackgroundColor, true);
	}

	public void styleFullscreenImageView(ImageViewController imageViewController) {
		imageViewController.setBackgroundColor(colorForKey("ImageViewer.BackgroundColor", Color.BLACK));
		imageViewController.setCaptionOverlaysImage(booleanForKey("ImageViewer.Caption.ShouldOverlayImage", true));

		imageViewController.setShowsPositionIndicator(booleanForKey("ImageViewer.Position.Show", true));

		// CAPTION
		if (booleanForKey("ImageViewer.Caption.Show", true) == false) {
			imageViewController.captionLabel().setBackgroundColor(Color.TRANSPARENT);
			imageViewController.captionLabel().setTextColor(Color.TRANSPARENT);
		}
		else {
			int backgroundColor = colorForKey("ImageViewer.Caption.BackgroundColor");
			if (backgroundColor != ColorUtils.NO_COLOR_PROVIDED)
				imageViewController.captionLabel().setBackgroundColor(backgroundColor);
			imageViewController.captionLabel().setTextColor(colorForKey("ImageViewer.Caption.TextColor", Color.WHITE));

			// "ImageViewer.Caption.Font" has no fallbacks, so only a theme value, or its device
			// variant, replaces the caption font.
			Font font = fontForKeyIfItExists("ImageViewer.Caption.Font", 16);
			if (font != null) {
				imageViewController.captionLabel().setFont(font);
			}
			// The line count defaults to 2 on phones and 5 on tablets.
			int maxLineCount = intForKey("ImageViewer.Caption.NumberOfLines", isPhone() ? 2 : 5);
			imageViewController.captionLabel().setMaxLines(maxLineCount);
		}

		// COPYRIGHT
		if (booleanForKey("ImageViewer.Copyright.Show", true) == false) {
			imageViewController.copyrightLabel().setBackgroundColor(Color.TRANSPARENT);
			imageViewController.copyrightLabel().setTextColor(Color.TRANSPARENT);
		}
		else {
			imageViewController.copyrightLabel().setBackgroundColor(colorForKey("ImageViewer.Copyright.BackgroundColor", Color.TRANSPARENT));
			imageViewController.copyrightLabel().setTextColor(colorForKey("ImageViewer.Copyright.TextColor", Color.WHITE));

			Font font = fontForKeyIfItExists("ImageViewer.Copyright.Font", 12);
			if (font != null) {
				imageViewController.copyrightLabel().setFont(font);
			}
		}
	}

	/**
	 * Text colour comes from themeName.TextColor or contrasts with backgroundColor; the label's
	 * own background is cleared, so backgroundColor only guides the contrast choice. The label is
	 * limited to one line and ellipsised at the end.
	 */
	public void styleLabelWithName(Label label, String themeName, float fontSize, int backgroundColor) {
		int backgroundTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
		int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", themeName));

		label.setTextColor(textColor == ColorUtils.NO_COLOR_PROVIDED ? backgroundTextColor : textColor);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setFont(fontForKey(StringUtils.machineFormat("%s.Font", themeName), fontSize));

		label.setGravity(4);
		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
	}

    /**
     * Colours a SearchControl from keys under the given prefix, such as "Document" or "Scrapbook",
     * which fall back through the Popovers keys to the general background and selection colours.
     * The parameter shadows the field of the same name; it only prefixes keys and pushes no
     * namespace.
     */
    public void styleSearchControl(SearchControl control, String themeNamespace) {
	    int bgColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.BackgroundColor", themeNamespace));
	    int selectionBackgroundColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.SelectionBackgroundColor", themeNamespace));

        control.setBackgroundColor(bgColor);
        // Reads back the search bar's background, which must be a ColorDrawable for this cast, and
        // picks a contrasting text colour for it.
        control.searchBar.setTextColor(PPColorUtils.textColorForBackgroundColor(((ColorDrawable)control.searchBar.getBackground()).getColor()));
        // The top padding uses density only, so it is the same physical size on phones and
        // tablets.
        control.searchBar.setPadding(0, (int)currentTheme().scaleToDisplayDensity(8f), 0, 0);
        control.setResultBackgroundColor(bgColor);
        control.setSelectedResultBackgroundColor(selectionBackgroundColor);
        Boolean showTitle = (Boolean)entryForKey(StringUtils.machineFormat("%s.SearchControl.ShowTitle", themeNamespace));
        // Page titles show when ShowTitle is unset or true; the entry must be a Boolean, and
        // comparing with true unboxes it.
        control.setShowPageTitles(showTitle == null || showTitle == true);

        // Pads the search icon by 10, 20, 30 and 20 pixels (left, top, right, bottom) and fills
        // the margins with the parsed colour; the icon resource must be a bitmap.
        Drawable drawable = padDrawableImageResource(getContext().getResources(), R.drawable.search, 10, 20, 30, 20, Color.parseColor("#0000FFFF"));
        control.setSearchIconImage(drawable);

        int titleTextColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.Title.TextColor", themeNamespace));
        // Titles and results both fall back to a colour contrasting with the control's background
        // when unset.
        titleTextColor = (titleTextColor == ColorUtils.NO_COLOR_PROVIDED) ? PPColorUtils.textColorForBackgroundColor(bgColor) : titleTextColor;

        // A NumberOfLines of 1 switches to single-line mode; any other count only caps the lines.
        // Titles default to 1 line, results to 2.
        int titleNumberOfLines = intForKey(StringUtils.machineFormat("%s.SearchControl.Title.NumberOfLines", themeNamespace), 1);
        control.titleLabel().setTextColor(titleTextColor);
        control.titleLabel().setSingleLine(titleNumberOfLines == 1);
        control.titleLabel().setMaxLines(titleNumberOfLines);
        control.titleLabel().setEllipsize(TextUtils.TruncateAt.END);

        int resultsTextColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.TextColor", themeNamespace));
        resultsTextColor = (resultsTextColor == ColorUtils.NO_COLOR_PROVIDED) ? PPColorUtils.textColorForBackgroundColor(bgColor) : resultsTextColor;

        int resultsNumberOfLines = intForKey(StringUtils.machineFormat("%s.SearchControl.NumberOfLines", themeNamespace), 2);
        control.resultLabel().setTextColor(resultsTextColor);
        control.resultLabel().setSingleLine(resultsNumberOfLines == 1);
        control.resultLabel().setMaxLines(resultsNumberOfLines);
        control.resultLabel().setEllipsize(TextUtils.TruncateAt.END);
    }

	/**
	 * The same tint is applied to both the progress and its background track; an unset tint leaves
	 * both as they were.
	 */
	public void styleSeekBarWithName(final SeekBar seekbar, final String themeName) {
	    int tintColor = colorForKey(StringUtils.machineFormat("%s.Slider.TintColor", themeName));

	    if (tintColor != ColorUtils.NO_COLOR_PROVIDED) {
	        seekbar.setProgressTintList(ColorStateList.valueOf(tintColor));
	        seekbar.setProgressBackgroundTintList(ColorStateList.valueOf(tintColor));
        }

        tintColor = colorForKey(StringUtils.machineFormat("%s.Slider.ThumbTintColor", themeName));

        if (tintColor != ColorUtils.NO_COLOR_PROVIDED) {
            Drawable thumb = seekbar.getThumb();
            // SRC_ATOP colours only the thumb's opaque pixels and keeps its transparent areas.
            thumb.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.SRC_ATOP));
        }
    }

	/**
	 * Styles one settings list row using the Settings.Menu keys. A border colour adds a bottom
	 * divider to every row but a top divider only to position 0, so adjacent rows share one line.
	 * Selected rows get the selection background with a contrasting label; others get the menu
	 * text colour, or the settings text colour, on the settings background.
	 */
	public void styleSettingsMenuItems (SettingsListItem item, boolean selected, int position){

		PPTheme theme = PPTheme.currentTheme();
		item.setLabelFont(theme.fontForKey(StringUtils.machineFormat("%s.Font", "Settings.Menu")));
		// VerticalPadding in dp is converted to pixels, truncated, then halved by integer
		// division: 13 dp at density 1.5 gives 19.5, then 19, then 9 pixels.
		int paddingFromDP = (int) PPTheme.dpToPixels(theme.intForKey(StringUtils.machineFormat("%s.VerticalPadding", "Settings.Menu"), 0))/2;

		item.setVerticalSpacing(paddingFromDP);

		int bgColor = theme.colorForKey("Settings.BackgroundColor");
		int textColor = theme.colorForKey(StringUtils.machineFormat("%s.TextColor",  "Settings.Menu"));
		int borderColor = theme.colorForKey(StringUtils.machineFormat("%s.BorderColor",  "Settings.Menu"));

		if (borderColor != ColorUtils.NO_COLOR_PROVIDED) {
			item.setTopDividerColor(borderColor);
			item.showTopDivider(position == 0);
			item.setBottomDividerColor(borderColor);
			item.showBottomDivider(true);
		} else {
			item.showTopDivider(false);
			item.showBottomDivider(false);
		}

		if (selected){
			int bColor = theme.colorForKey("Settings.SelectionBackgroundColor");
			item.setLabelTextColor(PPColorUtils.textColorForBackgroundColor(bColor));
			// The selected background goes on the item itself, while the unselected one below goes
			// on item.textLabel().
			setMaterialBackgroundColor(item, bColor);
		}else {
			// A menu text colour wins; otherwise the settings text colour, itself contrasting with
			// the settings background when unset.
			item.setLabelTextColor(textColor != ColorUtils.NO_COLOR_PROVIDED ? textColor : theme.settingsTextColor());
			setMaterialBackgroundColor(item.textLabel(), bgColor);
		}
	}

	/**
	 * Tints the switch on API 23 and later and styles its label on every version.
	 */
	public void styleSwitch(Switch toggle, String key) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int tintColor = colorForKey(StringUtils.machineFormat("%s.Switch.TintColor", key));
			int onTintColor = colorForKey(StringUtils.machineFormat("%s.Switch.OnTintColor", key));

			int thumbTintColor = colorForKey(StringUtils.machineFormat("%s.Switch.ThumbTintColor", key));

			// When only one of OnTintColor and ThumbTintColor resolves, it is copied into the
			// other, so a theme that sets OnTintColor alone gets the same thumb colour checked and
			// unchecked.
			if (onTintColor == ColorUtils.NO_COLOR_PROVIDED)
				onTintColor = thumbTintColor;
			else if (thumbTintColor == ColorUtils.NO_COLOR_PROVIDED)
				thumbTintColor = onTintColor;

			if (onTintColor != ColorUtils.NO_COLOR_PROVIDED) {
				// The checked state is listed first because a ColorStateList uses the first
				// matching state set; the empty set then matches everything else, the unchecked
				// state.
				ColorStateList thumbTintList = new ColorStateList(new int[][] {{android.R.attr.state_checked},{}}, new int[]{onTintColor, thumbTintColor});
				toggle.setThumbTintList(thumbTintList);
			}

			if (tintColor != ColorUtils.NO_COLOR_PROVIDED) {
				toggle.setTrackTintList(ColorStateList.valueOf(tintColor));
				// SRC_IN replaces the track's colour while keeping its shape.
				toggle.setTrackTintMode(PorterDuff.Mode.SRC_IN);
			}
		}

		// key itself is the theme name here, so this reads key.TextColor, key.BackgroundColor and
		// key.Font.
		styleTextViewWithName(toggle, key);
	}

    /**
     * Styles the pull-to-refresh label and progress bar with the PullToRefresh-state keys. The
     * background defaults to black; an unset text colour becomes the contrast colour, or light
     * grey, through colorForBackgroundColor, and that colour also tints the progress drawable. A
     * null label skips everything; the progress bar must be non-null and have a progress drawable.
     */
    public void styleTableOfContentsRefresh(Label label, ProgressBar progressBar) {
	    if (label == null) return;

	    // The font key falls back through the label font chain to "TableOfContents.Header.Font"
	    // and then "BoldFontName", at a base size of 16.
	    label.setFont(fontForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.Font", 16));

		int backgroundColor = colorForKey("TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", Color.BLACK);
		int textColor = colorForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor");
		textColor = colorForBackgroundColor(textColor, backgroundColor);

		label.setBackgroundColor(backgroundColor);
		label.setTextColor(textColor);

        progressBar.setBackgroundColor(backgroundColor);
        progressBar.getProgressDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(textColor, BlendModeCompat.SRC_ATOP));
    }

	/**
	 * The view's background is cleared, and the given backgroundColor only decides the contrasting
	 * text colour. The font key uses fontSize as its base size before scaling.
	 */
	public void styleTextViewWithName(TextView label, String themeName, float fontSize, int backgroundColor) {
        int backgroundTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", themeName));

        label.setTextColor(textColor == ColorUtils.NO_COLOR_PROVIDED ? backgroundTextColor : textColor);
        label.setBackgroundColor(Color.TRANSPARENT);

        Font font = fontForKey(StringUtils.machineFormat("%s.Font", themeName), fontSize);
        label.setTypeface(font.typeface);
        // font.size is already in pixels, so COMPLEX_UNIT_PX stops the platform scaling it a
        // second time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

	/**
	 * Reads the themed background only to choose a contrasting text colour; the view's own
	 * background is made transparent. When the background key is unset, NO_COLOR_PROVIDED itself
	 * is passed to textColorForBackgroundColor, and the font uses DEFAULT_FONT_SIZE unless
	 * themeName.FontSize resolves.
	 */
	public void styleTextViewWithName(TextView label, String themeName) {
        int backgroundColor = colorForKey(StringUtils.machineFormat("%s.BackgroundColor", themeName));
        int backgroundTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", themeName));

        label.setTextColor(textColor == ColorUtils.NO_COLOR_PROVIDED ? backgroundTextColor : textColor);
        label.setBackgroundColor(Color.TRANSPARENT);

        Font font = fontForKey(StringUtils.machineFormat("%s.Font", themeName));
        label.setTypeface(font.typeface);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

	/**
	 * 16 units: 24 pixels on a density-2 phone.
	 */
	float upperGutter() {
		return scaleToDisplaySize(16.0f);
	}

	/**
	 * Recolours a view's background while keeping its shape where possible. A RippleDrawable is
	 * searched for the layer with id R.id.background, unwrapping one InsetDrawable; a plain
	 * GradientDrawable is used directly. Only when no GradientDrawable is found is the whole
	 * background replaced by a flat colour, which drops ripple and corners. Returns the recoloured
	 * drawable, or null after a flat replacement, so callers can add strokes or corners.
	 */
	public static GradientDrawable setMaterialBackgroundColor(View view, int backgroundColor, int borderWidth, int borderColor) {
        Drawable drawable;
	    GradientDrawable gradientDrawable = null;

		if (view.getBackground() instanceof RippleDrawable) {
			drawable = ((RippleDrawable)view.getBackground()).findDrawableByLayerId(R.id.background);
            // Only one level of InsetDrawable is unwrapped; a shape nested deeper is not found and
            // leads to the flat replacement.
            if (drawable instanceof InsetDrawable)
                drawable = ((InsetDrawable)drawable).getDrawable();
            if (drawable instanceof GradientDrawable)
                gradientDrawable = (GradientDrawable)drawable;
		}
		else if (view.getBackground() instanceof GradientDrawable) {
			gradientDrawable = (GradientDrawable)view.getBackground();
		}

		if (gradientDrawable == null)
			view.setBackgroundColor(backgroundColor);
		else {
			gradientDrawable.setColor(backgroundColor);
			// A border is drawn only for a positive width; width 0 leaves any existing stroke as
			// it is.
			if (borderWidth > 0)
			    gradientDrawable.setStroke(borderWidth, borderColor);
        }

		return gradientDrawable;
	}

	/**
	 * Applies a button theme in a fixed order: font, background, text colour against that
	 * background, elevation, caps, then the background drawable with outline and corners, then the
	 * highlight colour.
	 */
	public void styleButtonWithName(Button button, final String themeName, int stateBackgroundColour, final boolean addMaterialAnimation) {
		Font font = fontForKey(StringUtils.machineFormat("%s.Font", themeName));
		button.setTypeface(font.typeface);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

		// stateBackgroundColour is the caller's fallback; when it is also unset, light grey is
		// used so the text colour below always has a real background to contrast with.
		stateBackgroundColour = (stateBackgroundColour == ColorUtils.NO_COLOR_PROVIDED) ? Color.LTGRAY : stateBackgroundColour;
		int backgroundColor = colorForKey(StringUtils.machineFormat("%s.BackgroundColor", themeName));
		backgroundColor = (backgroundColor == ColorUtils.NO_COLOR_PROVIDED) ? stateBackgroundColour : backgroundColor;

		int borderColor = colorForKey(StringUtils.machineFormat("%s.OutlineColor", themeName));

		int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", themeName));
		// An unset text colour contrasts with the final background, whether themed or the
		// fallback.
		button.setTextColor(textColor == ColorUtils.NO_COLOR_PROVIDED ? PPColorUtils.textColorForBackgroundColor(backgroundColor) : textColor);

		// Elevation is only added when the button has none, so an elevation from XML or an earlier
		// call is kept.
		if (addMaterialAnimation && button.getElevation() == 0.0f)
			button.setElevation(scaleToDisplayDensity(4.0f));

		// All caps is on unless the theme stores false; the entry must be a Boolean.
		button.setAllCaps(booleanForKey(StringUtils.machineFormat("%s.AllCaps", themeName), true));

		GradientDrawable sourceDrawable = setMaterialBackgroundColor(button, backgroundColor);

		// A MaterialButton takes its outline through setStrokeColor. In every other case with a
		// recolourable drawable, the stroke is set to 1 pixel in the outline colour or removed
		// with width 0, and corners are rounded when Button.CornerRadius is nonzero.
		if (button instanceof MaterialButton && borderColor != ColorUtils.NO_COLOR_PROVIDED) {
			MaterialButton materialButton = (MaterialButton)button;
			materialButton.setStrokeColor(ColorStateList.valueOf(borderColor));
		}
		else if (sourceDrawable != null) {
			if (borderColor != ColorUtils.NO_COLOR_PROVIDED)
				sourceDrawable.setStroke(1, borderColor);
			else
				sourceDrawable.setStroke(0, 0);

			float cornerRadius = buttonCornerRadius();
			if (cornerRadius != 0.0f)
				sourceDrawable.setCornerRadius(cornerRadius);
		}

		// TextView's highlight colour, used for text selection, is derived from the background so
		// it stays visible on it.
		button.setHighlightColor(PPColorUtils.highlightColorForColor(backgroundColor));
		// Font padding is turned off so the label centres on the glyphs rather than on the font's
		// extra ascent and descent space.
		button.setIncludeFontPadding(false);
	}

}
