package com.altero.pugpig.ui.tableofcontents;

import java.net.URL;
import com.altero.pugpig.util.ColorUtils;

/**
 * An entry of a table of contents: its URL, page number and colours. A colour of NO_COLOR_PROVIDED means
 * that no colour is set.
 */
public class ContentsItem {
    private URL url;
    private int pageNumber = -1;
    private int color = ColorUtils.NO_COLOR_PROVIDED;
    private int backgroundColor = ColorUtils.NO_COLOR_PROVIDED;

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
