package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * The content view a table of contents navigates. Implementations are AppCompatActivity screens.
 */
public interface PPContentViewTableOfContentsInterface {
    void selectPageWithToken(PPUniquePageToken token);
}
