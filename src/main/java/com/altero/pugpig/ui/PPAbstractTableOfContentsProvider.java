package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * A table of contents shown by PPTableOfContentsContainer. Implementations are created with
 * newInstance(), so they need a public no-argument constructor.
 */
public interface PPAbstractTableOfContentsProvider {
    PPContentViewTableOfContentsInterface contentView();

    PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);

    String themeNamespace();

    void setThemeNamespace(String namespace);

    DocumentExtendedDataSource dataSource();

    void setDataSource(DocumentExtendedDataSource dataSource);

    Document document();

    void setDocument(Document document);

    boolean editMode();

    void setEditMode(boolean editMode);

    boolean hasEditMode();

    /**
     * A DrawerLayout lock mode (0 is unlocked).
     */
    int drawerLayoutLockMode();

    void updateContentsSelectionForPageWithToken(PPUniquePageToken token);

    View tableOfContentsView();

    /**
     * The width in pixels, or -1 for the full width.
     */
    float tableOfContentsWidth();
}
