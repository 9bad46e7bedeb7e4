package com.altero.pugpig.ui;

/**
 * One row of a TableOfContentsControl: the page it stands for and what it shows.
 */
public class TableOfContentsRowItem {
    public int page;
    public TableOfContentsItemType type;

    public TableOfContentsRowItem() {
    }
}
