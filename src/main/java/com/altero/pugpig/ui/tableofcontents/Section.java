/*
 * A table of contents section heading, identified by its title, with an expanded flag that
 * defaults to true. Equality and hash use only the title, so two sections with the same title
 * count as equal, even with different URLs or page numbers.
 */
package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

public class Section extends ContentsItem {
    private boolean expanded = true;
    private String title;

    public Section(String title) {
        init(title, null, -1, true);
    }

    public Section(String title, URL url, int pageNumber, boolean expanded) {
        init(title, url, pageNumber, expanded);
    }

    public boolean expanded() {
        return expanded;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Section && (other == this || this.title.equals(((Section) other).title));
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }

    /**
     * Rejects a null or empty title, because equals and hashCode dereference the title. The
     * one-argument constructor passes no URL and page number -1.
     */
    public void init(String title, URL url, int pageNumber, boolean expanded) {
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Section title cannot be null or empty.");
        }
        this.title = title;
        this.expanded = expanded;
        setUrl(url);
        setPageNumber(pageNumber);

    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String title() {
        return title;
    }
}
