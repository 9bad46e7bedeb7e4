/*
 * The kinds of row a table of contents shows.
 */
package com.altero.pugpig.ui;

public enum TableOfContentsItemType {
    Article,
    Section,
    Separator
}
