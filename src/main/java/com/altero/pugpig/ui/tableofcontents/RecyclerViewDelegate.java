package com.altero.pugpig.ui.tableofcontents;

import android.widget.ImageView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.Size;

/**
 * Receives the clicks and image requests of the tiled table of contents rows.
 */
public interface RecyclerViewDelegate {
    void contentsItemClicked(PPUniquePageToken token);

    void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size targetSize);

    void sectionExpand(String title, boolean expanded);
}
