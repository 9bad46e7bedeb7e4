/*
 * Holds the state a table of contents provider shares: data source, document, theme namespace,
 * root view and content view, each set from outside through setters. It turns a page's icon link
 * into a URL, mapping non-file links to the document cache, and loads it into image views from a
 * memory cache. It also caps a requested table of contents width, and colours contents items from
 * each page's toc_style property, using theme colours when a page has none.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class TableOfContentsHelper {
    private View rootView;

    private DocumentExtendedDataSource dataSource;
    private Document document;
    private String themeNamespace;

    private final PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();

    private PPContentViewTableOfContentsInterface contentView;

    public TableOfContentsHelper() {

    }

    /**
     * Returns null unless the index lies between 0 and numberOfPages minus 1 and the page has an
     * entry. The icon is the page's atom link with rel "icon". Non-file URLs are replaced by the
     * document cache's URL for them, and file URLs are returned unchanged.
     */
    @Nullable
    public URL itemImageUrl(int indexPath) {
        URL result = null;
        KGFilteredDataSource dataSource = (KGFilteredDataSource)dataSource();
        if (dataSource != null && indexPath > -1 && indexPath < dataSource.numberOfPages()) {
            AtomEntry page = dataSource.entryForPageNumber(indexPath);
            if (page != null) {
                URL url = page.urlFromQuery("atom:link[@rel='icon']/@href");

                if (url != null && !URLUtils.isFileURL(url)) {
                    url = document().cache().cacheURLForURL(url);
                }

                result = url;
            }
        }
        return result;
    }

    /**
     * Uses the document field, so setDocument must already have been called. An out-of-range page
     * number passes a null URL to the loader.
     */
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size) {
        bitmapLoader.loadImageViewFromMemoryCache(document, imageView, itemImageUrl(pageNumber), size);
    }

    /**
     * The content view must be an AppCompatActivity, because its support fragment manager swaps
     * the given fragment into tableOfContentsContainer.
     */
    public void setContentView(PPContentViewTableOfContentsInterface contentView, Fragment fragment) {
        this.contentView = contentView;
        FragmentManager manager = ((AppCompatActivity) contentView).getSupportFragmentManager();
        manager.beginTransaction()
                .replace(R.id.tableOfContentsContainer, fragment)
                .commit();
    }

    /**
     * Any other width is capped at the smaller display dimension minus the ui_increment dimension.
     * For example, on a 1080 by 1920 display with an increment of 168, the cap is 912, so 600
     * stays 600 and 1200 becomes 912. A return of -1 is what the container treats as full width.
     */
    public static float getTableOfContentsWidth(float requestedWidth) {
        // -1 and 9999 both request a full-screen table of contents
        if (requestedWidth != -1.0F &&
                requestedWidth != 9999.0F) {
            float viewMin = Math.min(Application.context().getResources().getDisplayMetrics().widthPixels, Application.context().getResources().getDisplayMetrics().heightPixels);
            float maxWidth = viewMin - Application.context().getResources().getDimensionPixelSize(R.dimen.ui_increment);
            return Math.min(maxWidth, requestedWidth);
        } else {
            return -1;
        }
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public View rootView() {
        return rootView;
    }

    public Document document() {
        return document;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setThemeNamespace(String themeNamespace) {
        this.themeNamespace = themeNamespace;
    }

    public String themeNamespace() {
        return themeNamespace;
    }

    public PPContentViewTableOfContentsInterface contentView() {
        return contentView;
    }

    /**
     * Uses the first toc_style property of the item's page. Sections prefer sectioncolor and
     * sectionbackgroundcolor and fall back to color and backgroundcolor; articles read only the
     * latter pair. Without any property, the theme's keys are used, such as
     * TableOfContents.Section.TextColor.
     */
    public void styleContentsItemFromFeed(ContentsItem contentsItem) {
        ArrayList properties = dataSource().propertiesForPageNumber(contentsItem.pageNumber(), "http://schema.pugpig.com/toc_style");
        if (properties != null && properties.size() > 0) {
            Dictionary propertyDict = PPStringUtils.dictionaryFromPugpigPropertyString((String)properties.get(0));
            String color = null;
            String backgroundColor = null;
            if (contentsItem instanceof Section) {
                color = (String)propertyDict.objectForKey("sectioncolor");
                backgroundColor = (String)propertyDict.objectForKey("sectionbackgroundcolor");
            }
            if (color == null) {
                color = (String)propertyDict.objectForKey("color");
            }
            if (backgroundColor == null) {
                backgroundColor = (String)propertyDict.objectForKey("backgroundcolor");
            }
            // Both colours start at this literal, and the item keeps it for any colour key the
            // property lacks.
            int col = 0x00010101;
            int bcol = 0x00010101;

            if (color != null) {
                col = PPColorUtils.colorFromString(color);
            }

            if (backgroundColor != null) {
                bcol = PPColorUtils.colorFromString(backgroundColor);
            }

            contentsItem.setColor(col);
            contentsItem.setBackgroundColor(bcol);
        } else {
            String typeName = (contentsItem instanceof Section) ? "Section" : "Article";
            contentsItem.setColor(PPTheme.currentTheme().colorForKey("TableOfContents." + typeName + ".TextColor"));
            contentsItem.setBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents." + typeName + ".BackgroundColor"));
        }
    }
}
