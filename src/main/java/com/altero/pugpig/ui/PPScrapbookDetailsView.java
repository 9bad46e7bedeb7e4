/*
 * Details bar for a scrapbook shown alongside a paged document control. It hides the primary
 * action, archive, subscribe and download progress controls, and fills its labels with the
 * scrapbook title, its last update date, and the title and summary of the page the control's
 * thumbnail is on. The currentPageControl field has to be set by the caller before any page
 * description can be filled.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PPScrapbookDetailsView extends PPDocumentActionsView {
    public PPPagedDocControl currentPageControl;

    private Scrapbook _currentScrapbook;

    public PPScrapbookDetailsView(Context context) {
        super(context);
    }

    public PPScrapbookDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPScrapbookDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void destroy() {
        super.destroy();
        currentPageControl = null;
        // Clears the references so the view keeps no scrapbook or page control after being
        // destroyed.
        _currentScrapbook = null;
    }

    @Override void initControl() {
        initControl(PPTheme.currentTheme().colorForKey("Scrapbook.BackgroundColor"));

        primaryActionButton().setVisibility(View.GONE);

        _archiveButton.setVisibility(View.GONE);
        _subscribeButton.setVisibility(View.GONE);

        downloadProgress().setVisibility(View.GONE);
    }

    public PPScrapbookDetailsView initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this, frame);
        return this;
    }

    @Override public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // Any observed change refreshes the descriptions asynchronously before the parent class
        // handles it.
        updateDescriptionsAsync();

        super.observeValueForKeyPath(keyPath, object, change, context);
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        // Labels are rebuilt only when a different scrapbook instance is given; passing the same
        // one again does nothing.
        if (scrapbook != _currentScrapbook) {
            _currentScrapbook = scrapbook;

            _issueLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_title));

            Date lastModified = scrapbook.updatedDate();
            if (lastModified != null) {
                // The date text uses day, full month name and year in UK English, whatever the
                // device locale.
                SimpleDateFormat fmt = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
                String lastUpdatedStr = PPStringUtils.get(R.string.pugpig_scrapbook_lastupdated);
                _dateLabel.setText(PPStringUtils.userFormat("%s %s", lastUpdatedStr, fmt.format(scrapbook.updatedDate())));
            }
            else {
                // Without an update date the label is cleared, so the previous scrapbook's date is
                // not kept.
                _dateLabel.setText("");
            }

            updateDescriptions();
        }
    }

    @Override void updateDescriptions() {
        // Does nothing until both a scrapbook and a page control are present.
        if (_currentScrapbook != null && currentPageControl != null) {
            DocumentExtendedDataSource ds = (DocumentExtendedDataSource) currentPageControl.dataSource();
            // The thumbnail page number is truncated to an int before the range check.
            int pageNumber = (int)currentPageControl.thumbPageNumber();

            // A missing data source or a page outside 0 to numberOfPages minus 1 shows the
            // no-pages texts; with three pages, for example, only 0, 1 and 2 are valid.
            if (_currentScrapbook.dataSource() == null || ds == null || pageNumber < 0 || pageNumber >= ds.numberOfPages()) {
                _titleLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_title_nopages));
                _summaryLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_copy_nopages));
            }
            else {
                URL url = ds.urlForPageNumber(pageNumber);
                // The page URL from the control's data source is looked up in the scrapbook's own
                // data source to find its index there, which selects the document the page came
                // from.
                Integer sPageNumber = Integer.valueOf(_currentScrapbook.dataSource().pageNumberForURL(url));
                Document document = _currentScrapbook.documentForIndex(sPageNumber);

                String pageTitle = ds.titleForPageNumber(pageNumber);

                String fullTitle = pageTitle;

                if (document != null) {
                    // When the source document is found, the page title is prefixed with the
                    // document's name and a bar separator.
                    fullTitle = PPStringUtils.userFormat("%s   |   %s", document.name(), pageTitle);
                }
                _titleLabel.setText(fullTitle);
                _summaryLabel.setText(ds.summaryForPageNumber(pageNumber));
            }

            // Called only when a scrapbook and a page control are present, and then in both
            // branches, so the items are refreshed for every new page.
            refreshItems();
        }
    }
}
