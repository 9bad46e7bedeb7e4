/*
 * Element and attribute names that ArchiveParser matches exactly, case included.
 */
package com.priraro.parser;

public interface ArchiveTags {
    public static final String ARCHIVE_TAG = "archive";
    public static final String BACK_ISSUES_TAG = "backIssues";
    public static final String BACK_ISSUES_YEAR_ATTR = "year";
    public static final String BACK_ISSUES_MD5_ATTR = "MD5";
}
