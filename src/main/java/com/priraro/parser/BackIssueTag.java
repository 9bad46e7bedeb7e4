/*
 * Tag and attribute names for the backIssues document read by BackIssueParser. COVER_TYPE_SMALL is
 * compared against the cover type attribute ignoring case, and any other value, LARGE included, is
 * treated as the normal cover.
 */
package com.priraro.parser;

public interface BackIssueTag {
    public final static String BACK_ISSUES_TAG = "backIssues";
    public final static String BACK_ISSUES_YEAR_ATTR = "year";
    public final static String ISSUE_PUB_DATE_ATTR = "pubDate";
    public final static String ISSUE_PRODUCT_ID_ATTR = "productID";
    public final static String OVERVIEW_TAG = "overview";
    public final static String COVER_TAG = "cover";
    public final static String MANIFEST_TAG = "manifest";
    public final static String PHONE_MANIFEST_TAG = "phoneManifest";
    public final static String ISSUE_TAG = "issue";
    public final static String EDITION_TAG = "edition";
    public final static String EDITION_REGION_ATTR = "region";
    public final static String COVER_TYPE_ATTR = "type";
    public final static String COVER_TYPE_SMALL = "SMALL";
	public static final String COVER_TYPE_LARGE = "LARGE";
}
