/*
 * Sets up and draws a standard table of contents. setupTableOfContents reads theme values, sizes
 * the icons, sets edge insets and colours on the control, and registers this object as the
 * control's delegate. The control then calls back in three phases.
 * contentsDidAddControlsForItemType adds icon and display-property views to a new row.
 * contentsHeightForItemType measures the row from its title and property text.
 * contentsWillRenderItemType fills icons, property text, positions and per-entry toc_style
 * colours. Before setup runs, icons and the display property stay off, because the style defaults
 * to None and the property to null.
 */
package com.altero.pugpig.ui.tableofcontents.standard;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.TableOfContentsDelegate;
import com.altero.pugpig.ui.TableOfContentsItemType;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPTableOfContentsDelegate implements TableOfContentsDelegate {
    public static class KGTableOfContentsTagsAdditions {
        public static final int KGTableOfContentsSelectedLine = 6;
        /**
         * Used as the view id of the icon ImageView, so contentsWillRenderItemType can find it
         * again with findViewById.
         */
        public static final int PPPTableOfContentsIconTag = 9863;
        /**
         * Set as the tag of the display-property label, and later looked up with findViewWithTag
         * when a row is rendered.
         */
        public static final int PPTableOfContentsDisplayProperty = 9666;
    }


    /**
     * Package-visible so StandardTableOfContents can assign it directly; it is passed to the
     * bitmap loader when icons load.
     */
    Document document;
    private float iconMargin;
    private float iconSize;
    /**
     * Holds iconSize in both dimensions and is passed to the bitmap loader as the target size.
     */
    private Size sizeIconSize;
    private IconStyle currentIconStyle = IconStyle.None;
    /**
     * When null, no display-property label is added, measured or filled.
     */
    private String displayProperty = null;
    private int displayPropertyTextColor;
    private DisplayPropertyPosition displayPropertyPosition;
    private int selectionTextColor;
    /**
     * Off-screen label created on first use and reused, so property text can be measured without a
     * row view.
     */
    private Label displayPropertyLabelHeightReference;

    private final PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();


    /**
     * Measures the text wrapped to the control width minus the left and right insets, with
     * unlimited height. For example, width 400 with insets 20 and 70 gives a 310 bound. Before
     * layout, when width is zero or less, the bound is Float.MAX_VALUE, so the text is measured
     * without wrapping.
     */
    private Size calculateLabelSize(TableOfContentsControl toc, Label label, EdgeInsets insets, String str) {
        float toc_width = toc.getWidth() <= 0 ? Float.MAX_VALUE : toc.getWidth();

        Size bounds = new Size(toc_width - (insets.left + insets.right), Float.MAX_VALUE);

        Size size = StringUtils.stringSizeWithLabel(str, label, bounds);

        return size;
    }

    /**
     * The names "author" and "summary" map to their own data-source lookups. Any other name is
     * read as a property key and returns its first value, or "" when there is none.
     */
    private String getStringForDisplayProperty(TableOfContentsControl toc, int pageNumber, String displayProperty) {
        if ("author".equals(displayProperty)) {
            return toc.dataSource().authorForPageNumber(pageNumber);
        }
        else if ("summary".equals(displayProperty)) {
            return toc.dataSource().summaryForPageNumber(pageNumber);
        }
        else {
            ArrayList array = toc.dataSource().propertiesForPageNumber(pageNumber, displayProperty);
            return array != null && array.size() > 0 ? (String) array.get(0) : "";
        }
    }

    /**
     * A fresh label is built on each call: unlimited lines, an id so the Top layout can place the
     * title below it, and a tag so rendering can find it.
     */
    private Label labelForDisplayProperty() {
        PPTheme theme = PPTheme.currentTheme();
        Label label = theme.labelWithName("TableOfContents.Article.DisplayProperty", 16, theme.colorForKey("TableOfContents.Article.BackgroundColor"));
        label.setMaxLines(Integer.MAX_VALUE);
        label.setId(R.id.standardTableOfContentsDisplayProperty);
        label.setTag(KGTableOfContentsTagsAdditions.PPTableOfContentsDisplayProperty);
        return label;
    }


    /**
     * Assumes the row view is a RelativeLayout. The icon is a square of iconSize with iconMargin
     * on each side, centred vertically and pinned to the side named by the style. Unspecified adds
     * no side rule.
     */
    @Override
    public void contentsDidAddControlsForItemType(TableOfContentsControl toc, TableOfContentsItemType itemType, View view) {
        if (currentIconStyle != IconStyle.None) {
            // Only Article and Section rows get an icon view; other item types fall through.
            switch (itemType) {
                case Article:
                case Section:
                    ImageView iv = new ImageView(view.getContext());
                    iv.setScaleType(ImageView.ScaleType.FIT_START);
                    iv.setId(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);

                    RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams((int) iconSize, (int) iconSize);
                    iconLayoutParams.setMargins((int) iconMargin, 0, (int) iconMargin, 0);
                    iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                    // setupTableOfContents widens the inset on this same side by iconMargin plus
                    // iconSize, so the title text does not overlap the icon.
                    if (currentIconStyle == IconStyle.Left) {
                        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    }
                    else if (currentIconStyle == IconStyle.Right) {
                        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }

                    ((RelativeLayout) view).addView(iv, iconLayoutParams);
                    break;
            }
        }

        // The label is full width with wrapped height; its final position is set in
        // contentsWillRenderItemType.
        if (itemType == TableOfContentsItemType.Article && displayProperty != null) {
            ((RelativeLayout) view).addView(labelForDisplayProperty(), new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Measurement uses the control width through calculateLabelSize. An article's height is its
     * title height, plus the property height and the top and bottom insets when property text
     * exists. This sum is then raised to iconSize if icons are on. Example: title 40, property 20,
     * insets 10 and 10 gives 80. Any item type other than Article or Section returns 0.
     */
    @Override
    public float contentsHeightForItemType(TableOfContentsControl toc, TableOfContentsItemType itemType, int pageNumber, float width) {
        if (itemType == TableOfContentsItemType.Article) {
            EdgeInsets insets = toc.articleEdgeInsets();
            Label l = toc.articleTitleLabel();

            String articleTitle = toc.dataSource().titleForPageNumber(pageNumber);
            Size articleTitleSize = calculateLabelSize(toc, l, insets, articleTitle);

            if (displayProperty != null) {
                String prop = getStringForDisplayProperty(toc, pageNumber, displayProperty);
                if (displayPropertyLabelHeightReference == null) {
                    displayPropertyLabelHeightReference = labelForDisplayProperty();
                }

                // Null or empty property text adds nothing, so those rows keep the title height.
                if (prop != null && !prop.isEmpty()) {
                    Size propSize = calculateLabelSize(toc, displayPropertyLabelHeightReference, toc.articleEdgeInsets(), prop);
                    articleTitleSize.height += propSize.height + toc.articleEdgeInsets().top + toc.articleEdgeInsets().bottom;
                }
            }

            // With icons on, a short row still grows to fit the icon. A 30-high title with a 45
            // icon gives 45.
            if (currentIconStyle != IconStyle.None && articleTitleSize.height < iconSize) {
                articleTitleSize.height = iconSize;
            }

            return articleTitleSize.height;
        }
        else if (itemType == TableOfContentsItemType.Section) {
            EdgeInsets insets = toc.sectionEdgeInsets();
            Label l = toc.sectionTitleLabel();

            String title = toc.dataSource().sectionForPageNumber(pageNumber);
            Size size = calculateLabelSize(toc, l, insets, title);

            // Section rows get the same minimum height when icons are on.
            if (currentIconStyle != IconStyle.None && size.height < iconSize) {
                size.height = iconSize;
            }

            return size.height;
        }

        return 0;
    }


    /**
     * Runs each time a row is bound. The row's main label, found by tag 5, takes the ripple
     * background, the Top-layout height and the toc_style colours.
     */
    @Override
    public void contentsWillRenderItemType(TableOfContentsControl toc, TableOfContentsItemType itemType, int pageNumber, View view) {
        if (itemType == TableOfContentsItemType.Article || itemType == TableOfContentsItemType.Section) {
            Label label = (Label) view.findViewWithTag(5);

            // fix background to have ripple
            if (label.getBackground() instanceof ColorDrawable) {
                // The plain colour must be read before setBackgroundResource replaces the
                // drawable, or it would be lost.
                int colour = ((ColorDrawable)label.getBackground()).getColor();
                label.setBackgroundResource(R.drawable.ripple);
                PPTheme.setMaterialBackgroundColor(label, colour);
            }

            if (currentIconStyle != IconStyle.None)  {
                // Sections only get an icon when the contents show sections only
                boolean addIcon = (toc.showsSectionItems() && !toc.showsArticleItems()) || itemType != TableOfContentsItemType.Section;
                // Null when the row was built while icons were off, so the icon step is skipped.
                ImageView iv = view.findViewById(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
                if (iv != null) {
                    // Cleared first so a reused row never keeps the previous entry's icon when no
                    // new one loads.
                    iv.setImageBitmap(null);

                    // Icon URLs come only from a KGFilteredDataSource entry, from its atom link
                    // with rel icon. A missing URL leaves the image empty.
                    if (addIcon && toc.dataSource() instanceof KGFilteredDataSource) {
                        KGFilteredDataSource ds = (KGFilteredDataSource) toc.dataSource();

                        URL iconUrl = ds.entryForPageNumber(pageNumber).urlFromQuery("atom:link[@rel='icon']/@href");
                        if (iconUrl != null) {
                            bitmapLoader.loadImageViewFromMemoryCache(document, iv, iconUrl, sizeIconSize);
                        }
                    }
                }
            }

            if (itemType == TableOfContentsItemType.Article && displayProperty != null) {
                Label l = (Label) view.findViewWithTag(KGTableOfContentsTagsAdditions.PPTableOfContentsDisplayProperty);

                l.setWidth(view.getWidth());
                l.setText(getStringForDisplayProperty(toc, pageNumber, displayProperty));
                // The selected row uses the selection text colour so it reads against the
                // selection background.
                l.setTextColor(pageNumber == toc.selectedPageNumber() ? selectionTextColor : displayPropertyTextColor);

                EdgeInsets insets = toc.articleEdgeInsets();

                // In Top, the main label is placed below the property label. Its height becomes
                // the full row height minus the property height and top inset: a row of 80 with a
                // property of 20 and top 10 gives 50.
                switch (displayPropertyPosition.Y) {
                    case Top:
                        // Place the title label below the display property label and reduce its height by the height of the display property label
                        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) label.getLayoutParams();
                        llp.addRule(RelativeLayout.BELOW, l.getId());
                        String propText = getStringForDisplayProperty(toc, pageNumber, displayProperty);
                        // An empty property takes no room, so the main label keeps the whole row
                        // height.
                        float propHeight = propText != null && !propText.isEmpty() ? calculateLabelSize(toc, l, insets, propText).height + insets.top : 0;
                        label.setHeight((int) (contentsHeightForItemType(toc, itemType, pageNumber, view.getWidth()) - propHeight));

                        l.setPadding(insets.left, insets.top, insets.right, 0);
                        break;

                    case Bottom:
                        // In Bottom, the property label is pinned to the row bottom, with bottom
                        // padding only.
                        llp = (RelativeLayout.LayoutParams) l.getLayoutParams();
                        llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        l.setPadding(insets.left, 0, insets.right, insets.bottom);
                        break;

                    case Inline:
                        String articleTitle = toc.dataSource().titleForPageNumber(pageNumber);
                        Size articleTitleSize = calculateLabelSize(toc, toc.articleTitleLabel(), insets, articleTitle);
                        // Sits just below the title text, matching the extra height added in
                        // contentsHeightForItemType. A 40 title with insets 10 and 10 gives Y =
                        // 60.
                        l.setY(articleTitleSize.height + insets.top + insets.bottom);
                        l.setPadding(insets.left, 0, insets.right, insets.bottom);
                        break;
                }

                switch (displayPropertyPosition.X) {
                    case Left:
                        l.setGravity(Gravity.START);
                        break;

                    case Right:
                        l.setGravity(Gravity.END);
                        break;

                    case Center:
                        l.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                }
            }

            // Per-entry toc_style colours apply to sections always, and to articles only when they
            // are not selected, so the selection colours stay on the selected article.
            boolean isSelected = toc.selectedPageNumber() == pageNumber;
            boolean isSection = itemType == TableOfContentsItemType.Section;

            if (!isSelected || isSection) {
                ArrayList<String> props = toc.dataSource().propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
                if (props != null && props.size() > 0) {
                    Dictionary style = PPStringUtils.dictionaryFromPugpigPropertyString(props.get(0));

                    String colour = null;
                    String bgColour = null;

                    // Sections try sectioncolor and sectionbackgroundcolor first and fall back to
                    // color and backgroundcolor. Articles read only the latter pair.
                    if (isSection) {
                        colour = (String) style.objectForKey("sectioncolor");
                        bgColour = (String) style.objectForKey("sectionbackgroundcolor");
                    }

                    if (colour == null) {
                        colour = (String) style.objectForKey("color");
                    }

                    if (bgColour == null) {
                        bgColour = (String) style.objectForKey("backgroundcolor");
                    }

                    // NO_COLOR_PROVIDED stands for "no colour set"
                    int intColour = colour == null ? ColorUtils.NO_COLOR_PROVIDED : PPColorUtils.colorFromString(colour);
                    int intBgColour = bgColour == null ? ColorUtils.NO_COLOR_PROVIDED : PPColorUtils.colorFromString(bgColour);

                    // Only a colour that is actually provided overrides the theme colour.
                    if (intColour != ColorUtils.NO_COLOR_PROVIDED) {
                        label.setTextColor(intColour);
                    }

                    if (intBgColour != ColorUtils.NO_COLOR_PROVIDED) {
                        // The background goes on both the row and its label so they match.
                        PPTheme.setMaterialBackgroundColor(view, intBgColour);
                        PPTheme.setMaterialBackgroundColor(label, intBgColour);
                    }
                }
            }
        }
    }

    /**
     * A null value turns off the display-property label in all three callbacks.
     */
    protected void setDisplayProperty(String prop) {
        this.displayProperty = prop;
    }

    /**
     * Unspecified still counts as icons on: icon views are added with no side rule, and setup
     * reserves no extra inset.
     */
    public enum IconStyle {
        None, Left, Right, Unspecified
    }

    /**
     * Defaults are Left and Inline. The setters take one-letter codes in any case. A null or empty
     * value keeps the current value, and an unknown code resets to the default.
     */
    public static final class DisplayPropertyPosition {
        public DisplayPropertyX X = DisplayPropertyX.Left;
        public DisplayPropertyY Y = DisplayPropertyY.Inline;

        public enum DisplayPropertyX { Left, Right, Center }
        public enum DisplayPropertyY { Inline, Top, Bottom }

        /**
         * For example, "R" gives Right, "x" gives Left, and null leaves X unchanged.
         */
        public void setX(String configSetting) {
            if (configSetting != null && !configSetting.isEmpty()) {
                switch (configSetting.toLowerCase()) {
                    case "l": X = DisplayPropertyX.Left; break;
                    case "r": X = DisplayPropertyX.Right; break;
                    case "c": X = DisplayPropertyX.Center; break;
                    default: X = DisplayPropertyX.Left; break;
                }
            }
        }

        /**
         * For example, "T" gives Top, "q" gives Inline, and "" leaves Y unchanged.
         */
        public void setY(String configSetting) {
            if (configSetting != null && !configSetting.isEmpty()) {
                switch (configSetting.toLowerCase()) {
                    case "i": Y = DisplayPropertyY.Inline; break;
                    case "t": Y = DisplayPropertyY.Top; break;
                    case "b": Y = DisplayPropertyY.Bottom; break;
                    default: Y = DisplayPropertyY.Inline; break;
                }
            }
        }
    }

    public void setupTableOfContents(TableOfContentsControl toc, IconStyle iconStyle, DisplayPropertyPosition displayPropPosition) {
        currentIconStyle = iconStyle;

        PPTheme theme = PPTheme.currentTheme();
        // The icon size must be known before the insets are built, since the insets reserve room
        // for it. The theme default is 30 before scaling.
        iconSize = theme.scaleToDisplaySize(theme.floatForKey("TableOfContents.IconSize", 30));
        sizeIconSize = new Size(iconSize, iconSize);
        iconMargin = theme.scaleToDisplaySize(20);

        // With the Left style, a 20 margin and a 30 icon, the left inset is 20 + 50 = 70 and the
        // right inset is 20.
        float additionalLeftMargin = currentIconStyle == IconStyle.Left ? iconMargin + iconSize : 0;
        float additionalRightMargin = currentIconStyle == IconStyle.Right ? iconMargin + iconSize : 0;

        toc.setSectionEdgeInsets(new EdgeInsets(
                (int)theme.scaleToDisplayDensity(15),
                (int) (iconMargin + additionalLeftMargin),
                (int)theme.scaleToDisplayDensity(5),
                (int) (iconMargin + additionalRightMargin)
        ));

        toc.setArticleEdgeInsets(new EdgeInsets(
                (int)theme.scaleToDisplayDensity(10),
                (int) (iconMargin + additionalLeftMargin),
                (int)theme.scaleToDisplayDensity(10),
                (int) (iconMargin + additionalRightMargin)
        ));

        toc.setHidesFirstArticleBorderInSection(true);
        toc.setHidesLastArticleBorderInSection(true);

        toc.setHidesUnsectionedItems(false);

        int itemColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        int itemTextColor = theme.colorForKey("TableOfContents.Article.TextColor");
        // When the theme gives no text colour, one is derived from the background colour.
        if (itemTextColor == ColorUtils.NO_COLOR_PROVIDED) {
            itemTextColor = PPColorUtils.textColorForBackgroundColor(itemColor);
        }

        Label articleTitleLabel = toc.articleTitleLabel();
        articleTitleLabel.setFont(theme.fontForKey("TableOfContents.Article.Font"));
        articleTitleLabel.setTextColor(itemTextColor);
        articleTitleLabel.setBackgroundColor(itemColor);
        articleTitleLabel.setMaxLines(Integer.MAX_VALUE);
        articleTitleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // The border colour is derived from the item colour, and its dimensions are all zero.
        toc.setArticleBorderColor(PPColorUtils.highlightColorForColor(itemColor));
        toc.setArticleBorderDimensions(new EdgeInsets(0, 0, 0, 0));

        int sectionColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        int sectionTextColor = theme.colorForKey("TableOfContents.Section.TextColor");
        if (sectionTextColor == ColorUtils.NO_COLOR_PROVIDED) {
            sectionTextColor = PPColorUtils.textColorForBackgroundColor(sectionColor);
        }

        Label sectionTitleLabel = toc.sectionTitleLabel();
        sectionTitleLabel.setFont(theme.fontForKey("TableOfContents.Section.Font"));
        sectionTitleLabel.setTextColor(sectionTextColor);
        sectionTitleLabel.setBackgroundColor(sectionColor);
        sectionTitleLabel.setMaxLines(Integer.MAX_VALUE);
        sectionTitleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        int selectedColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
        selectionTextColor = theme.colorForKey("TableOfContents.SelectionTextColor");
        if (selectionTextColor == ColorUtils.NO_COLOR_PROVIDED) {
            selectionTextColor = PPColorUtils.textColorForBackgroundColor(selectedColor);
        }

        // The property name comes from the theme, and null turns the feature off. Its text colour
        // falls back to the article text colour.
        String prop = theme.stringForKey("TableOfContents.Article.DisplayProperty", null);
        setDisplayProperty(prop);
        displayPropertyTextColor = PPTheme.currentTheme().colorForKey("TableOfContents.Article.DisplayProperty.TextColor");
        if (displayPropertyTextColor == ColorUtils.NO_COLOR_PROVIDED) {
            displayPropertyTextColor = itemTextColor;
        }

        // Kept by reference. Rendering reads its X and Y whenever a display property is set.
        displayPropertyPosition = displayPropPosition;

        toc.setSelectedBackgroundColor(selectedColor);
        toc.setSelectedTextColor(selectionTextColor);
        toc.setBackgroundColor(itemColor);
        // Registered last, after every field the callbacks read has been filled.
        toc.setDelegate(this);
    }
}
