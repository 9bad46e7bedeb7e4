package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;

/**
 * An entry of a table of contents: its URL, page number and colours. A colour of 0x10101 means
 * that no colour is set.
 */
public class ContentsItem {
    private URL url;
    private int pageNumber = -1;
    private int color = 0x10101;
    private int backgroundColor = 0x10101;

    public URL url() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int color() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int backgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
