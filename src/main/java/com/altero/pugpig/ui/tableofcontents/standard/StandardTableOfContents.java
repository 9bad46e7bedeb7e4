/*
 * Supplies the standard table-of-contents panel to a content view. It creates a
 * TableOfContentsControl once, gives it the data source, and styles it through a
 * PPTableOfContentsDelegate. initWithContentView creates the delegate, so it must run before
 * styleToc, which calls into the delegate. tableOfContentsView must create the control before
 * styleToc does anything. Selection flows both ways. A control event calls
 * contentsSelectionChanged, which turns the page number into a token for the content view. The
 * content view's token comes back through updateContentsSelectionForPageWithToken.
 */
package com.altero.pugpig.ui.tableofcontents.standard;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

public class StandardTableOfContents implements PPAbstractTableOfContentsProvider {
    private PPContentViewTableOfContentsInterface _contentView;
    private DocumentExtendedDataSource _dataSource;
    private Document _document;
    private TableOfContentsControl _tableOfContents;
    private PPTableOfContentsDelegate _tableOfContentsDelegate;
    private String _themeNamespace;

    private TableOfContentsControl tableOfContents() {
        return _tableOfContents;
    }

    private void setTableOfContents(TableOfContentsControl toc) {
        _tableOfContents = toc;
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return _contentView;
    }

    @Override
    public void setThemeNamespace(String namespace) {
        _themeNamespace = namespace;
    }

    @Override
    public String themeNamespace() {
        return this._themeNamespace;
    }

    /**
     * Invoked by name through the action registered in tableOfContentsView. It turns the selected
     * page number into a token that the content view can select.
     */
    void contentsSelectionChanged() {
        PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(tableOfContents().selectedPageNumber(), dataSource());
        contentView().selectPageWithToken(token);
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    /**
     * When a control exists, its selection is first set to -1, since page numbers refer to the old
     * source. The new source is passed on after that.
     */
    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        _dataSource = dataSource;

        if (tableOfContents() != null) {
            tableOfContents().setSelectedPageNumber(-1);
            tableOfContents().setDataSource(dataSource);
        }
    }

    @Override
    public Document document() {
        return _document;
    }

    /**
     * The delegate also copies _document when initWithContentView creates it, so either call order
     * leaves it with the document.
     */
    @Override
    public void setDocument(Document document) {
        _document = document;
        if (_tableOfContentsDelegate != null) {
            _tableOfContentsDelegate.document = document;
        }
    }

    @Override
    public boolean editMode() { return false; }

    @Override
    public void setEditMode(boolean editMode) { }

    @Override
    public boolean hasEditMode() {
        return false;
    }

    @Override
    public int drawerLayoutLockMode() {
        // unlocked
        return 0;
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface aContentView) {
        _contentView = aContentView;

        _tableOfContentsDelegate = new PPTableOfContentsDelegate();
        _tableOfContentsDelegate.document = _document;

        return this;
    }

    /**
     * A null token or an unmatched page (-1) leaves the current selection as it is.
     */
    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        int pageNumber = -1;

        if (token != null) {
            pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        }

        if (pageNumber > -1) {
            tableOfContents().setSelectedPageNumber(pageNumber);
        }
    }

    public void styleToc(Document document) {
        // The namespace is pushed so the theme lookups in setupTableOfContents read namespaced
        // keys. It is popped again at the end even when nothing is styled.
        PPTheme.currentTheme().pushThemeNamespace(themeNamespace());

        PPTableOfContentsDelegate.IconStyle iconPlacement = PPTableOfContentsDelegate.IconStyle.Unspecified;
        PPTableOfContentsDelegate.DisplayPropertyPosition propPosition = new PPTableOfContentsDelegate.DisplayPropertyPosition();

        if (document != null && _tableOfContents != null) {
            String tocStyle = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
            boolean sectionsOnly = false;

            if (tocStyle != null) {
                Dictionary style = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyle);

                if (style != null) {
                    String placement = (String) style.objectForKey("iconplacement");

                    if (placement != null) {
                        // Case-insensitive match. Any other value leaves Unspecified, which
                        // becomes None below.
                        switch (placement.toLowerCase(Locale.getDefault())) {
                            case "none":
                                iconPlacement = PPTableOfContentsDelegate.IconStyle.None;
                                break;
                            case "left":
                                iconPlacement = PPTableOfContentsDelegate.IconStyle.Left;
                                break;
                            case "right":
                                iconPlacement = PPTableOfContentsDelegate.IconStyle.Right;
                                break;
                        }
                    }

                    // A toc_style type of "sections" makes the contents show sections only
                    String tocType = (String) style.objectForKey("type");
                    // The type "sections" hides article rows, and section rows are always shown.
                    if (tocType != null && tocType.equals("sections")) {
                        sectionsOnly = true;
                    }

                    propPosition.setX((String) style.objectForKey("displaypropertyx"));
                    propPosition.setY((String) style.objectForKey("displaypropertyy"));
                }
            }

            // The delegate is never given Unspecified here, so a document without a placement
            // shows no icons.
            if (iconPlacement == PPTableOfContentsDelegate.IconStyle.Unspecified) {
                iconPlacement = PPTableOfContentsDelegate.IconStyle.None;
            }

            _tableOfContentsDelegate.setupTableOfContents(_tableOfContents, iconPlacement, propPosition);
            _tableOfContents.setShowsSectionItems(true);
            _tableOfContents.setShowsArticleItems(!sectionsOnly);
        }

        PPTheme.currentTheme().popThemeNamespace(themeNamespace());
    }

    @Override
    public View tableOfContentsView() {

        // The control is created once, wired to the data source and the selection action, and then
        // reused on later calls.
        if (tableOfContents() == null) {
            setTableOfContents(new TableOfContentsControl(Application.context()));
            tableOfContents().setDataSource(dataSource());
            tableOfContents().addActionForControlEvents(this, "contentsSelectionChanged", 2);

            tableOfContents().setPadding(0, (int)PPTheme.currentTheme().scaleToDisplayDensity(0), 0, 0);
        }

        return tableOfContents();
    }

    @Override
    public float tableOfContentsWidth() {
        // A TableOfContents.Width theme value is given in dp and converted to pixels. Without it,
        // tablets use the max-width dimension and phones pass -1 to the helper.
        float maxWidth = PPTheme.isPhone() ? -1 : PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_max_width);
        float toc_width = PPTheme.currentTheme().floatForKey("TableOfContents.Width", -1);

        return TableOfContentsHelper.getTableOfContentsWidth(toc_width != -1 ? PPTheme.dpToPixels(toc_width) : maxWidth);
    }
}
