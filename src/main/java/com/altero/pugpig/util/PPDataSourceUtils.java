/*
 * Static rules that read a page's properties from a DocumentExtendedDataSource and turn them into
 * answers for display and sharing. They decide whether a page is hidden in the reader or the table
 * of contents, animated to, free, shareable by URL, screenshot or image, or scrapbookable. Most
 * checks read only the first value of a property and parse it with PPStringUtils into a
 * dictionary, where the presence of a key is what counts. A source without extended properties, or
 * a page index out of range where that is checked, yields the method's default answer. One method
 * keeps a one-entry static cache of its last result.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;

import java.util.ArrayList;
import java.util.Collections;

public class PPDataSourceUtils {
    public static AtomEntry entryForPageNumber(DocumentDataSource documentDataSource, int pageNumber) {
        return KGFilteredDataSource.entryForPageNumber(documentDataSource, pageNumber);
    }

    public static boolean implementsEntryForPageNumber(DocumentDataSource documentDataSource) {
        return KGFilteredDataSource.implementsEntryForPageNumber(documentDataSource);
    }

    public static boolean isCustomDataSource(DocumentDataSource documentDataSource) {
        // True only for a non-null HTMLManifestDataSource holding exactly one page.
        return (documentDataSource != null && documentDataSource.numberOfPages() == 1 && documentDataSource instanceof HTMLManifestDataSource);
    }

    /**
     * True when the page's first "attributes" value parses to a dictionary containing
     * "donotanimate", whatever its value. Otherwise, and for pages out of range, the result is
     * false.
     */
    public static boolean shouldNotAnimateToPageNumber(DocumentDataSource dataSource, int pageNumber) {
        boolean no_animate = false;

        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource documentDataSource = (DocumentExtendedDataSource) dataSource;

            if (pageNumber >= 0 && pageNumber < dataSource.numberOfPages()) {
                ArrayList<String> attributes = documentDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
                if (attributes != null && attributes.size() > 0) {
                    Dictionary attributesDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes.get(0));
                    if (attributesDictionary != null && attributesDictionary.objectForKey("donotanimate") != null) {
                        no_animate = true;
                    }
                }
            }
        }

        return no_animate;
    }

    /**
     * Hides a page when any display entry is "hidden", "shuffle:" or "shuffleinto:". It also hides
     * a page whose declared orientation differs from a non-null orientation. Pages with no
     * orientation entry show in every orientation. There is no range check on pageNumber here.
     */
    public static boolean shouldHidePageNumber(com.altero.pugpig.datasource.DocumentDataSource dataSource, int pageNumber, String orientation, boolean filterPrivate, boolean isPurchased) {
        boolean hide = false;

        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource documentDataSource = (DocumentExtendedDataSource)dataSource;

            ArrayList<String> head = documentDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/display");
            if (head != null) {
                for (String prop : head) {
                    // These cases return at once, so a shuffle page is hidden even when the later
                    // checks would show it.
                    if (prop.equals("hidden") || prop.startsWith("shuffle:") || prop.startsWith("shuffleinto:")) {
                        return true;
                    }
                }
            }

            if (orientation != null) {
                String currentOrientation = PPDataSourceUtils.propertyForPageNumber(documentDataSource, pageNumber, "http://schema.pugpig.com/orientation", null);
                if (currentOrientation != null && !currentOrientation.equals(orientation)) {
                    return true;
                }
            }

            ArrayList<String> attributes = documentDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");
            if (attributes != null && attributes.size() > 0) {
                Dictionary attributesDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes.get(0));
                if (attributesDictionary != null) {
                    // A page with both keys is judged by "private" alone. Example: with
                    // filterPrivate true, a private page is hidden while isPurchased is false and
                    // shown once it is true; marketing pages behave the other way round.
                    if (attributesDictionary.objectForKey("private") != null) {
                        hide = (filterPrivate && !isPurchased);
                    }
                    else if (attributesDictionary.objectForKey("marketing") != null) {
                        hide = isPurchased;
                    }
                }
            }
        }

        return hide;
    }

    /**
     * Calls shouldHidePageNumber with no orientation and filterPrivate false, so private pages
     * stay listed for non-purchasers. Hidden pages, shuffle pages and, once purchased, marketing
     * pages are still hidden. A "hidden" key in the first "toc_style" value also hides the page.
     */
    public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber, boolean isPurchased) {
        boolean hide = false;
        if (shouldHidePageNumber(dataSource, pageNumber, null, false, isPurchased)) {
            hide = true;
        }
        else if (dataSource instanceof DocumentExtendedDataSource) {

            ArrayList<String> attributes = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
            if (attributes != null && attributes.size() > 0) {

                Dictionary attributesDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes.get(0));
                if (attributesDictionary != null) {
                    if (attributesDictionary.objectForKey("hidden") != null) {
                        hide = true;
                    }
                }
            }
        }
        return hide;
    }

    /**
     * Returns the first value of the property, or defaultValue when the property is absent or
     * empty.
     */
    public static String propertyForPageNumber(DocumentExtendedDataSource dataSource, int pageNumber, String property, String defaultValue) {
        ArrayList<String> properties = dataSource.propertiesForPageNumber(pageNumber, property);
        if (properties != null && !properties.isEmpty()) {
            return properties.get(0);
        }
        return defaultValue;
    }

    /**
     * A page is free unless its "access" values include "protected" or "metered". Sources without
     * extended properties and out-of-range pages count as free.
     */
    public static boolean isPageFree(DocumentDataSource dataSource, int pageNumber) {
        boolean free = true;
        if (dataSource instanceof DocumentExtendedDataSource) {
            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                ArrayList<String> props = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/access");
                if (props != null) {
                    if (props.contains("protected") || props.contains("metered")) {
                        free = false;
                    }
                }
            }
        }
        return free;
    }

    /**
     * True as soon as any page has an external URL or any "sharing_mode" property at all. An empty
     * sharing_mode list still counts, since only null is tested.
     */
    public static boolean hasShareableContent(DocumentDataSource dataSource) {
        boolean share = false;
        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extendedDS = (DocumentExtendedDataSource)dataSource;
            int cnt = extendedDS.numberOfPages();
            for (int i = 0; i < cnt; i++) {
                if (extendedDS.externalURLForPageNumber(i) != null || extendedDS.propertiesForPageNumber(i, "http://schema.pugpig.com/sharing_mode") != null) {
                    share = true;
                    break;
                }
            }
        }
        return share;
    }

    /**
     * Scrapbooking is allowed by default. It is refused only when the source implements
     * entryForPageNumber and the page's first "sharing_mode" value parses to a dictionary whose
     * "scrapbook" value is "no" in any letter case.
     */
    public static boolean canScrapbookPageNumber(DocumentDataSource dataSource, int pageNumber) {

        boolean ret = true;

        if (dataSource instanceof DocumentExtendedDataSource) {

            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                DocumentExtendedDataSource extendedSource = (DocumentExtendedDataSource) dataSource;
                ArrayList<String> sharingModes = null;
                if (implementsEntryForPageNumber(extendedSource)) {
                    sharingModes = extendedSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
                }
                if (sharingModes != null) {
                    if (sharingModes.size() > 0) {
                        String sharingMode = sharingModes.get(0);
                        if (sharingMode != null && sharingMode.length() > 0) {
                            Dictionary extraDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(sharingMode);
                            if (extraDictionary != null) {
                                String scrapbook = (String)extraDictionary.objectForKey("scrapbook");
                                if (scrapbook != null && scrapbook.equalsIgnoreCase("no")) {
                                    ret = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;

    }

    /**
     * Asks whether the page allows any kind of sharing: URL, screenshot or image.
     */
    public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return canShareForPageNumber(dataSource, pageNumber, null);
    }

    /**
     * type selects one kind, "url" or "screenshot", or null for any kind. A page without a
     * "sharing_mode" property, or a source that does not implement entryForPageNumber, is treated
     * as if its mode were the single value "url".
     */
    private static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber, String type) {
        boolean shareable = false;
        if (dataSource instanceof DocumentExtendedDataSource) {

            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                DocumentExtendedDataSource extendedSource = (DocumentExtendedDataSource) dataSource;
                ArrayList<String> sharingModes = null;
                if (implementsEntryForPageNumber(extendedSource)) {
                    sharingModes = extendedSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
                }
                if (sharingModes == null) {
                    //Currently default state of page is to add the URL
                    sharingModes = new ArrayList<String>(Collections.singletonList("url"));
                }
                // The external URL is only looked up when URL sharing can matter, so a
                // "screenshot" query never asks for it.
                boolean hasExternalURL = ((type == null || "url".equals(type)) && extendedSource.externalURLForPageNumber(pageNumber) != null);

                boolean hasExternOrHTMLURL = hasExternalURL;

                if (sharingModes != null) {
                    if (sharingModes.size() > 0) {
                        String sharingMode = sharingModes.get(0);
                        if (sharingMode != null && sharingMode.length() > 0) {
                            //parses the sharing_mode property to check whether to allow url, screenshot or image sharing
                            Dictionary extraDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(sharingMode);
                            // URL sharing needs both an external URL and a "url" key; either one
                            // alone is not enough.
                            boolean urlAllowed = (hasExternOrHTMLURL && extraDictionary.objectForKey("url") != null);
                            if ("url".equals(type)) {
                                return urlAllowed;
                            }
                            boolean screenshotAllowed = (extraDictionary.objectForKey("screenshot") != null);
                            if ("screenshot".equals(type)) {
                                return screenshotAllowed;
                            }
                            boolean imageAllowed = false;
                            // Image keys are only scanned for the null-type query. This scan is
                            // case-sensitive, unlike the one in shareImageRelationForPageNumber.
                            if (type == null) {
                                for (String key : extraDictionary.allKeys()) {
                                    if (key.startsWith("image(")) {
                                        imageAllowed = true;
                                        break;
                                    }
                                }
                            }


                            // For the null-type query, any one allowed kind makes the page
                            // shareable.
                            shareable = (urlAllowed || screenshotAllowed || imageAllowed);
                        }
                    }
                }
            }
        }
        return shareable;
    }


    public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return canShareForPageNumber(dataSource, pageNumber, "url");
    }

    public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return canShareForPageNumber(dataSource, pageNumber, "screenshot");
    }

    /**
     * Returns the text inside the first "image(...)" key of the page's first "sharing_mode" value,
     * matching the prefix in any case. Example: a key "Image(cover)" of length 12 gives
     * substring(6, 11), which is "cover". Returns null when there is no such key, the source lacks
     * extended properties, or the page is out of range.
     */
    public static String shareImageRelationForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        if (dataSource instanceof DocumentExtendedDataSource) {
            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                DocumentExtendedDataSource extendedSource = (DocumentExtendedDataSource) dataSource;
                ArrayList<String> sharingModes = null;
                if (implementsEntryForPageNumber(extendedSource)) {
                    sharingModes = extendedSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
                }
                if (sharingModes != null) {
                    if (sharingModes.size() > 0) {
                        String sharingMode = sharingModes.get(0);
                        if (sharingMode != null && sharingMode.length() > 0) {
                            //parses the sharing_mode property to find the image relation
                            Dictionary extraDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(sharingMode);
                            if (extraDictionary != null) {
                                for (String key : extraDictionary.allKeys()) {
                                    if (key.toLowerCase().startsWith("image(")) {
                                        return key.substring(6, key.length() - 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * One-entry cache shared by all callers, holding the last data source checked and its result.
     */
    static private boolean hasSubsAttrCachedResult;
    static private DocumentDataSource hasSubsAttrCachedDataSource;
    /**
     * Returns the cached result when called again with the same object, compared by identity, so
     * later changes to that source's pages are not re-read. Otherwise it scans every page's first
     * "attributes" value and returns true as soon as one has a "private" or "marketing" key.
     */
    public static boolean dataSourceHasSubsAttributes(DocumentDataSource dataSource) {
        // Both fields start as null and false, so a first call with null returns false without
        // scanning.
        if (dataSource == hasSubsAttrCachedDataSource) {
            return hasSubsAttrCachedResult;
        }

        // The cache key is stored before the scan, and the matching result is stored just before
        // returning.
        hasSubsAttrCachedDataSource = dataSource;

        boolean has_priv = false;

        if (dataSource instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource documentDataSource = (DocumentExtendedDataSource) dataSource;

            int cnt = dataSource.numberOfPages();
            for (int i = 0; i < cnt; i++) {
                ArrayList<String> attributes = documentDataSource.propertiesForPageNumber(i, "http://schema.pugpig.com/attributes");
                if (attributes != null && attributes.size() > 0) {
                    Dictionary attributesDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes.get(0));
                    if (attributesDictionary != null) {
                        if (attributesDictionary.objectForKey("private") != null) {
                            has_priv = true;
                            break;
                        }
                        else if (attributesDictionary.objectForKey("marketing") != null) {
                            has_priv = true;
                            break;
                        }
                    }
                }
            }
        }

        hasSubsAttrCachedResult = has_priv;
        return hasSubsAttrCachedResult;

    }


}
