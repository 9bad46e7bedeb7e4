/*
 * Renders a document's table of contents as a scrolling list and keeps one entry selected. The
 * control is its own table, data source and delegate. When a data source is set, refresh walks
 * every page and builds a flat array of row items: section headers, separators between sections,
 * and article rows. Cell creation, height and display callbacks read that array by row index, and
 * they let an optional delegate add controls, supply heights and restyle cells. Selection is
 * stored as a page number plus an item type, so the highlight can be matched to rows again after a
 * reload.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds its own row model (rows, nrows) and selection state; TableView calls back through the
 * DataSource and Delegate methods below, and Control events go through an EventManager.
 */
public class TableOfContentsControl extends TableView implements TableView.DataSource, TableView.Delegate, Control {

    protected int articleBorderColor;
    protected EdgeInsets articleBorderDimensions;
    protected EdgeInsets articleEdgeInsets;
    protected DocumentExtendedDataSource dataSource;
    protected TableOfContentsDelegate delegate;
    protected EdgeInsets edgeInsets;
    protected Label articleTitleLabel;
    protected Label sectionTitleLabel;
    protected boolean hidesFirstArticleBorderInSection;
    protected boolean hidesLastArticleBorderInSection;
    protected boolean hidesUnsectionedItems;
    /**
     * Number of valid entries at the front of rows; entries past it are never read by the table
     * callbacks.
     */
    protected int nrows;
    /**
     * Row items built by refresh, each holding a page index and an item type; every table callback
     * indexes it by row number.
     */
    protected TableOfContentsRowItem[] rows;
    protected int sectionBorderColor;
    protected EdgeInsets sectionBorderDimensions;
    protected EdgeInsets sectionEdgeInsets;
    protected float sectionSeparatorSize;
    protected int selectedBackgroundColor;
    /**
     * selectedItemType and selectedPageNumber together identify the highlighted row, and
     * tableViewWillDisplayCell compares them against each row. selectedRowNumber is -1 when
     * nothing is selected.
     */
    protected TableOfContentsItemType selectedItemType;
    protected int selectedPageNumber;
    protected int selectedRowNumber;
    protected int selectedShadowColor;
    protected int selectedTextColor;
    protected boolean showsArticleItems;
    protected boolean showsSectionItems;
    /**
     * True when at least one selected colour is non-zero; computed in refresh, so colours set
     * after the data source take effect only at the next refresh.
     */
    protected boolean showSelection;
	/**
	 * Always this control itself (see initControl), kept as a field so table calls read like calls
	 * on a separate view.
	 */
	protected TableView table;

    /**
     * Adds one coloured border view to a cell and tags it, so tableViewWillDisplayCell can find
     * tags 1 and 3 later to hide or show the top and bottom borders.
     */
    private void addBorderToCell(ViewGroup cell, Rect rect, int tag, int borderColor, int mask) {
        View border = new View(this.getContext());

        ViewUtils.addSubview(cell, border, rect, mask);
		border.setTag(tag);
        border.setBackgroundColor(borderColor);
    }

    /**
     * Scans from the last row backwards, so it returns the highest row index for the page. If page
     * 4 has a separator at row 6, a section at 7 and an article at 8, it returns 8. Returns -1
     * when no row uses the page.
     */
    private int indexOfPageNumber(int pageNumber) {
        int row = nrows;

        while (-- row >= 0) {
            if (rows[row].page == pageNumber) {
                return row;
            }
        }

        return -1;
    }

    /**
     * Sets default styling and visibility flags before any data source exists; refresh later reads
     * these flags to decide which rows to build.
     */
    private void initControl() {
        // The control acts as its own table, data source and delegate, so the TableView callbacks
        // below are answered by this same object.
        this.setTable(this);
        this.table.setHorizontalScrollBarEnabled(false);
        this.table.setVerticalScrollBarEnabled(false);
        this.table.setDataSource(this);
        this.table.setDelegate(this);

        // Assigned directly rather than through setEdgeInsets, so the table's content insets are
        // not changed during construction.
        this.edgeInsets = new EdgeInsets(0, 0, 0, 0);

        // Styling for article titles
        this.setArticleTitleLabel(new Label(getContext()));
        // The two labels are never shown. They are style templates: setCell copies their font,
        // colours, gravity, ellipsizing, line limit, shadow and background into each new cell
        // label.
        this.setSectionTitleLabel(new Label(getContext()));

        this.setArticleEdgeInsets(new EdgeInsets(10, 20, 10, 20));
        this.setSectionEdgeInsets(new EdgeInsets(10, 20, 10, 20));
        this.setArticleBorderDimensions(new EdgeInsets(0, 0, 1, 0));
        this.setSectionBorderDimensions(new EdgeInsets(0, 0, 0, 0));
        this.setArticleBorderColor(Color.rgb(172, 172, 172));
        this.setSectionBorderColor(Color.rgb(172, 172, 172));
        this.setHidesLastArticleBorderInSection(true);

        // The point size is multiplied by screen density, so 18 at density 2 gives a 36-unit font.
        this.articleTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18 * ViewUtils.screenDensity()));
        this.articleTitleLabel.setTextColor(Color.BLACK);
        this.articleTitleLabel.setMaxLines(1);
        this.articleTitleLabel.setEllipsize(TextUtils.TruncateAt.END);

        this.sectionTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18 * ViewUtils.screenDensity()));
        this.sectionTitleLabel.setGravity(Gravity.CENTER);
        this.sectionTitleLabel.setTextColor(Color.WHITE);
        this.sectionTitleLabel.setBackgroundColor(Color.DKGRAY);
        this.sectionTitleLabel.setMaxLines(1);
        this.sectionTitleLabel.setEllipsize(TextUtils.TruncateAt.END);

        // Show hide sections and articles
        this.setShowsArticleItems(true);
        this.setShowsSectionItems(true);
        this.setHidesUnsectionedItems(true);

        // Selected row
        this.setSelectedRowNumber(-1);
    }

    private int nrows() {
        return nrows;
    }

    /**
     * Rebuilds the row array from the data source and reloads the table. With a null data source,
     * rows stays null and nrows 0, so the table is emptied.
     */
    private void refresh() {
        nrows = 0;

        if (rows != null) {
            rows = null;
        }

        if (dataSource != null) {
            int i;
            int pageCount = dataSource.numberOfPages();

            // Each page adds at most three rows (separator, section header, article), so pageCount
            // * 3 entries always suffice.
            rows = ArrayUtils.newInstance(TableOfContentsRowItem.class, pageCount * 3);

            // See if document is sectioned
            boolean sectioned = false;

            // Stops at the first page with a non-empty section name. If none has one, every page
            // is treated as unsectioned and its section name is taken as "".
            for (i = 0; !sectioned && i < pageCount; i ++) {
                String section = dataSource.sectionForPageNumber(i);

                if (section != null && !section.equals("")) {
                    sectioned = true;
                }
            }

            // Parse pages and add article title and section header rows when necessary
            String lastSection = "";

            // For each page, emits header rows when the section name changes and then an article
            // row if the page has a non-empty title.
            for (i = 0; i < pageCount; i ++) {
                String article = dataSource.titleForPageNumber(i);

                if (article == null) {
                    article = "";
                }

				String section = "";

                if (sectioned) {
                    section = dataSource.sectionForPageNumber(i);

                    if (section == null) {
                        section = "";
                    }

                    // In a sectioned document, pages without a section are left out entirely when
                    // hidesUnsectionedItems is set, and lastSection stays unchanged.
                    if (hidesUnsectionedItems && section.equals("")) {
                        continue;
                    }
                }

                // Section names are compared case-insensitively, so "News" followed by "NEWS"
                // stays in one section with no new header.
                if (section.compareToIgnoreCase(lastSection) != 0) {
                    if (showsSectionItems && !section.equals("")) {
                        // The test is on the page index, not on nrows, so a header for page 0 gets
                        // no separator; a header for any later page gets one even if no rows
                        // precede it.
                        if (i > 0) {
                            rows[nrows].page = i;
                            rows[nrows].type = TableOfContentsItemType.Separator;

                            nrows ++;
                        }

                        rows[nrows].page = i;
                        rows[nrows].type = TableOfContentsItemType.Section;

                        nrows ++;

						if (section.compareToIgnoreCase(article) == 0) {
							// Skip article cell if its title is same as section title
							lastSection = section;
							continue;
						}
					}

					// Updated even when no header was emitted (headers hidden or an empty name),
					// so a run of pages with the same section never repeats the check.
					lastSection = section;
                }

                // Pages with an empty or null title get no article row; such a page can still
                // appear through its section header.
                if (showsArticleItems && !article.equals("")) {
                    rows[nrows].page = i;
                    rows[nrows].type = TableOfContentsItemType.Article;

                    nrows ++;
                }
            }

            // A colour of 0 counts as unset, so a fully transparent selected colour cannot switch
            // selection styling on.
            setShowSelection(selectedTextColor != 0 || selectedShadowColor != 0 || selectedBackgroundColor != 0);
		}

		// Called even without a data source, so the table always reflects the current nrows.
		table.reloadData();
    }

    /**
     * Ignores -1, so clearing or starting with no selection never reloads a row.
     */
    private void reloadRowNumber(int rowNumber) {
        if (rowNumber != -1) {
            Integer index = rowNumber;
			table.reloadRowsAtIndexPaths(new ArrayList<>(Arrays.asList(index)));
        }
    }

    /**
     * These three delegate bridges do nothing without a delegate; the height bridge then returns
     * 0, which makes the height callback measure the text itself.
     */
    private void reportControlsAddedForIndex(int index, ViewGroup cell) {
        if (delegate != null) {
            delegate.contentsDidAddControlsForItemType(this, rows[index].type, cell);
        }
    }

    private float reportHeightForIndex(int index, float width) {
        if (delegate != null) {
            return delegate.contentsHeightForItemType(this, rows[index].type, rows[index].page, width);
        }

        return 0;
    }

    private void reportRenderForIndex(int index, ViewGroup cell) {
        if (delegate != null) {
            delegate.contentsWillRenderItemType(this, rows[index].type, rows[index].page, cell);
        }
    }

    private TableOfContentsRowItem[] rows() {
        return rows;
    }

    private int selectedRowNumber() {
        return selectedRowNumber;
    }

    /**
     * Adds a label that fills the cell and resizes with it, padded by the given insets and tagged
     * 5 so display code can find it again. The cell and its label take the template's background
     * colour.
     */
    private void setCell(ViewGroup cell, Label labelTemplate, EdgeInsets edgeInsets) {
        float cellWidth = cell.getWidth();
        float cellHeight = cell.getHeight();
        Rect rect = new Rect(0.0F, 0.0F, cellWidth, cellHeight);
        Label label = new Label(getContext());

        ViewUtils.addSubview(cell, label, rect, ViewUtils.FlexibleWidth | ViewUtils.FlexibleHeight);

        label.setPadding(
				edgeInsets.left,
				edgeInsets.top,
				edgeInsets.right,
                edgeInsets.bottom
        );

        // Copy label properties from template
        label.setTag(5);
        // Styling is copied once at creation, so reused cells keep the template styling they were
        // built with.
        label.setFont(labelTemplate.getFont());
        label.setTextColor(labelTemplate.getTextColors());
        label.setGravity(labelTemplate.getGravity());
        label.setEllipsize(labelTemplate.getEllipsize());
        label.setMaxLines(labelTemplate.getMaxLines());
        label.setShadowLayer(labelTemplate.getShadowRadius(), labelTemplate.getShadowDx(), labelTemplate.getShadowDy(), labelTemplate.getShadowColor());
        label.setBackgroundColor(ViewUtils.getBackgroundColor(labelTemplate));

        // Set up cell background color
        cell.setBackgroundColor(Color.TRANSPARENT);
        cell.setBackgroundColor(ViewUtils.getBackgroundColor(labelTemplate));
    }

    private void setNrows(int nrows) {
        this.nrows = nrows;
    }

    private void setRows(TableOfContentsRowItem[] rows) {
        this.rows = rows;
    }

    /**
     * Stores the page and type of the row, scrolls to it, and reloads the old and new rows so
     * their display callback reapplies selection colours. A non-negative index must be below
     * nrows.
     */
    private void setSelectedRowNumber(int selectedRowNumber) {
        if (selectedRowNumber == -1) {
			this.selectedPageNumber = -1;
			this.selectedItemType = TableOfContentsItemType.Article;
        } else {
            this.selectedPageNumber = rows[selectedRowNumber].page;
            this.selectedItemType = rows[selectedRowNumber].type;

			Integer index = selectedRowNumber;
			table.scrollToRowAtIndexPath(index);
        }

        // The old row is reloaded before the field is overwritten, because reloadRowNumber reads
        // this.selectedRowNumber. Both reloads see the new page and type, so the old row loses its
        // highlight and the new one gains it.
        if (selectedRowNumber != this.selectedRowNumber) {
            reloadRowNumber(this.selectedRowNumber);
            reloadRowNumber(selectedRowNumber);
        }

        this.selectedRowNumber = selectedRowNumber;
    }

    private void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
    }

    private void setTable(TableView table) {
        this.table = table;
    }

    private boolean showSelection() {
        return showSelection;
    }

    private TableView table() {
        return table;
    }

	/**
	 * Stores the target and action registrations behind the Control interface methods below.
	 */
	private EventManager em = new EventManager(this);
	@Override
	public void addActionForControlEvents(Object target, String action, int forControlEvents) {
		em.addActionForControlEvents(target, action, forControlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action, int forControlEvents) {
		em.removeActionForControlEvents(target, action, forControlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvent) {
		// Sends this control as the event data; sendActionsForControlEvent lets the caller pass
		// any other object.
		em.sendActionsForControlEvents(controlEvent, this);
	}

	public void sendActionsForControlEvent(int controlEvent, Object data) {
		em.sendActionsForControlEvents(controlEvent, data);
	}

    public int articleBorderColor() {
        return articleBorderColor;
    }

    public EdgeInsets articleBorderDimensions() {
        return articleBorderDimensions;
    }

    public EdgeInsets articleEdgeInsets() {
        return articleEdgeInsets;
    }

    public Label articleTitleLabel() {
        return articleTitleLabel;
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public TableOfContentsDelegate delegate() {
        return delegate;
    }

    public EdgeInsets edgeInsets() {
        return edgeInsets;
    }

    public boolean hidesFirstArticleBorderInSection() {
        return hidesFirstArticleBorderInSection;
    }

    public boolean hidesLastArticleBorderInSection() {
        return hidesLastArticleBorderInSection;
    }

    public boolean hidesUnsectionedItems() {
        return hidesUnsectionedItems;
    }

    public int sectionBorderColor() {
        return sectionBorderColor;
    }

    public EdgeInsets sectionBorderDimensions() {
        return sectionBorderDimensions;
    }

    public EdgeInsets sectionEdgeInsets() {
        return sectionEdgeInsets;
    }

    public float sectionSeparatorSize() {
        return sectionSeparatorSize;
    }

    public Label sectionTitleLabel() {
        return sectionTitleLabel;
    }

    public int selectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    public TableOfContentsItemType selectedItemType() {
        return selectedItemType;
    }

    public int selectedPageNumber() {
        return selectedPageNumber;
    }

    public int selectedShadowColor() {
        return selectedShadowColor;
    }

    public int selectedTextColor() {
        return selectedTextColor;
    }

    public boolean showsArticleItems() {
        return showsArticleItems;
    }

    public boolean showsSectionItems() {
        return showsSectionItems;
    }

    public TableOfContentsControl(Context context) {
        super(context);

        initControl();
    }

    public TableOfContentsControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        initControl();
    }

    public TableOfContentsControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initControl();
    }

    public void setArticleBorderColor(int articleBorderColor) {
        this.articleBorderColor = articleBorderColor;
    }

    public void setArticleBorderDimensions(EdgeInsets articleBorderDimensions) {
        this.articleBorderDimensions = articleBorderDimensions;
    }

    public void setArticleEdgeInsets(EdgeInsets articleEdgeInsets) {
        this.articleEdgeInsets = articleEdgeInsets;
    }

    void setArticleTitleLabel(Label articleTitleLabel) {
        this.articleTitleLabel = articleTitleLabel;
    }

    /**
     * Setting the same data source again does nothing. A new one clears the selection fields
     * directly, without reload or scroll, because the old row indices no longer apply, and then
     * rebuilds all rows.
     */
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        if (this.dataSource != dataSource) {
            this.dataSource = dataSource;
            selectedRowNumber = -1;
            selectedPageNumber = -1;
            selectedItemType = TableOfContentsItemType.Article;
            refresh();
        }
    }

    public void setDelegate(TableOfContentsDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Applies the insets to the table's content only when they differ from the current value, as
     * judged by EdgeInsets.equals.
     */
    public void setEdgeInsets(EdgeInsets edgeInsets) {
        if (!this.edgeInsets.equals(edgeInsets)) {
            this.edgeInsets = edgeInsets;
            table.setContentInsets(edgeInsets);
        }
    }

    public void setHidesFirstArticleBorderInSection(boolean hidesFirstArticleBorderInSection) {
        this.hidesFirstArticleBorderInSection = hidesFirstArticleBorderInSection;
    }

    public void setHidesLastArticleBorderInSection(boolean hidesLastArticleBorderInSection) {
        this.hidesLastArticleBorderInSection = hidesLastArticleBorderInSection;
    }

    public void setHidesUnsectionedItems(boolean hidesUnsectionedItems) {
        this.hidesUnsectionedItems = hidesUnsectionedItems;
    }

    public void setSectionBorderColor(int sectionBorderColor) {
        this.sectionBorderColor = sectionBorderColor;
    }

    public void setSectionBorderDimensions(EdgeInsets sectionBorderDimensions) {
        this.sectionBorderDimensions = sectionBorderDimensions;
    }

    public void setSectionEdgeInsets(EdgeInsets sectionEdgeInsets) {
        this.sectionEdgeInsets = sectionEdgeInsets;
    }

    public void setSectionSeparatorSize(float sectionSeparatorSize) {
        this.sectionSeparatorSize = sectionSeparatorSize;
    }

    void setSectionTitleLabel(Label sectionTitleLabel) {
        this.sectionTitleLabel = sectionTitleLabel;
    }

    public void setSelectedBackgroundColor(int selectedBackgroundColor) {
        this.selectedBackgroundColor = selectedBackgroundColor;
    }

    void setSelectedItemType(TableOfContentsItemType selectedItemType) {
        this.selectedItemType = selectedItemType;
    }

    /**
     * A page with no row is ignored and leaves the current selection as it was. Otherwise the last
     * row for that page is selected, as found by indexOfPageNumber.
     */
    public void setSelectedPageNumber(int selectedPageNumber) {
        if (this.selectedPageNumber != selectedPageNumber) {
            if (selectedPageNumber == -1) {
                setSelectedRowNumber(-1);
            } else {
                int row = indexOfPageNumber(selectedPageNumber);

                if (row != -1) {
                    setSelectedRowNumber(row);
                }
            }
        }
    }

    public void setSelectedShadowColor(int selectedShadowColor) {
        this.selectedShadowColor = selectedShadowColor;
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public void setShowsArticleItems(boolean showsArticleItems) {
        this.showsArticleItems = showsArticleItems;
    }

    public void setShowsSectionItems(boolean showsSectionItems) {
        this.showsSectionItems = showsSectionItems;
    }

    // TableView.DataSource

    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
        // Returns a cell for the row, reusing one by type identifier when the table has one. Only
        // newly created cells get their label, borders and the delegate's controls added; reused
        // cells just get their text updated.
        final String kSectionCellIdentifier = "SectionCell";
        final String kSeparatorCellIdentifier = "SeparatorCell";
        final String kArticleCellIdentifier = "ArticleCell";

        // Matches the tag given to the label in setCell; border views use tags 1 to 4, so the
        // lookup cannot hit a border.
        final int kLabelId = 5;

        ViewGroup cell;
        Label label;
        int rowNumber = indexPath;

        if (rows[rowNumber].type == TableOfContentsItemType.Article) {
            cell = table.dequeueReusableCellWithIdentifier(kArticleCellIdentifier);

            if (cell == null) {
                cell = cellWithIdentifier(kArticleCellIdentifier);

                setCell(cell, articleTitleLabel, articleEdgeInsets);
                // Borders are added after the label, so they sit above it in the cell.
                setCell(cell, articleBorderDimensions, articleBorderColor);

                // Report a cell has been added and initialized with controls
                reportControlsAddedForIndex(rowNumber, cell);
            }

            // Article cells show the page title; section cells below show the page's section name,
            // read again from the data source for each display.
            label = (Label) cell.findViewWithTag(kLabelId);
            label.setText(dataSource.titleForPageNumber(rows[rowNumber].page));
        } else if (rows[rowNumber].type == TableOfContentsItemType.Section) {
            cell = table.dequeueReusableCellWithIdentifier(kSectionCellIdentifier);

            if (cell == null) {
                cell = cellWithIdentifier(kSectionCellIdentifier);

                setCell(cell, sectionTitleLabel, sectionEdgeInsets);
                setCell(cell, sectionBorderDimensions, sectionBorderColor);

                reportControlsAddedForIndex(rowNumber, cell);
            }

            label = (Label) cell.findViewWithTag(kLabelId);
            label.setText(dataSource.sectionForPageNumber(rows[rowNumber].page));
        } else {
            // Any type other than Article or Section gets a separator cell, which has no label or
            // borders; its look comes only from the delegate.
            cell = table.dequeueReusableCellWithIdentifier(kSeparatorCellIdentifier);

            if (cell == null) {
                cell = cellWithIdentifier(kSeparatorCellIdentifier);

                reportControlsAddedForIndex(rowNumber, cell);
            }
        }

        return cell;
    }

    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        // The whole table is a single section, so the section argument is ignored.
        return nrows;
    }

    // TableView.Delegate

    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
        // Separators take sectionSeparatorSize, which is 0 unless set. Other rows use the
        // delegate's height when it is positive, otherwise the measured title height. The result
        // is never below one line height, plus the top and bottom insets.
        Label titleLabel;
        String titleString;
        EdgeInsets edgeInsets;
        int row = indexPath;

        if (rows[row].type == TableOfContentsItemType.Article) {
            titleLabel = articleTitleLabel();
            titleString = dataSource.titleForPageNumber(rows[row].page);
            edgeInsets = articleEdgeInsets;
        } else if (rows[row].type == TableOfContentsItemType.Section) {
            titleLabel = sectionTitleLabel();
            titleString = dataSource.sectionForPageNumber(rows[row].page);
            edgeInsets = sectionEdgeInsets;
        } else {
            return sectionSeparatorSize;
        }

        // Text width is the table's content width minus the horizontal padding that setCell
        // applies to the label.
        float width = table.getContentWidth() - edgeInsets.left - edgeInsets.right;

        float height = reportHeightForIndex(row, width);

        // The measuring box is limited to maxLines lines, so with 1 line of height 24 the title is
        // measured within 24 units, whatever its length.
        if (height <= 0.0F) {
            Size size = new Size(width, titleLabel.getLineHeight() * titleLabel.getMaxLines());
            size = StringUtils.stringSizeWithLabel(titleString, titleLabel, size);
            height = size.height;
        }

        // With line height 24 and insets of 10 top and bottom, every article or section row is at
        // least 24 + 10 + 10 = 44 tall.
        height = Math.max(height, titleLabel.getLineHeight());

        return height + edgeInsets.top + edgeInsets.bottom;
    }

    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
        // Runs on every display, for new and reused cells alike, so each border and colour is set
        // both ways; otherwise a reused cell would keep the state of the row it showed before.
        int tag;
        View view;

        int row = indexPath;

        if (rows[row].type == TableOfContentsItemType.Article) {
            boolean hidesTop = false;
            boolean hidesBottom = false;

            if (hidesFirstArticleBorderInSection) {
                // Checking row 0 first keeps rows[row - 1] from reading before the array start.
                hidesTop = row == 0;

                if (!hidesTop) {
                    // See if this row is the first row in a batch of article rows, and disable top border for it
                    hidesTop = rows[row - 1].type != TableOfContentsItemType.Article;
                }

                // Tag 1 is the top border view from the border version of setCell.
                tag = 1;

                if ((view = cell.findViewWithTag(tag)) != null) {
                    view.setVisibility(hidesTop ? View.GONE : View.VISIBLE);
                }
            }

            if (hidesLastArticleBorderInSection) {
                // An article row is last in its run when it is the final row or the next row is a
                // separator or section header; tag 3 is its bottom border.
                hidesBottom = (row == nrows - 1);

                if (!hidesBottom) {
                    // See if this row is the last row in a batch of article rows, and disable bottom border for it
                    hidesBottom = rows[row + 1].type != TableOfContentsItemType.Article;
                }

                tag = 3;

                if ((view = cell.findViewWithTag(tag)) != null) {
                    view.setVisibility(hidesBottom ? View.GONE : View.VISIBLE);
                }
            }
        }

        // Without any selected colour set, rows keep their template styling and this block is
        // skipped.
        if (showSelection) {
            tag = 5;
            Label label = (Label) cell.findViewWithTag(tag);

            if (label != null) {
                // Matching is by page and type, not by row index, so only the row chosen for the
                // selected page is highlighted; the section or separator row of the same page is
                // not.
                if (rows[row].page == selectedPageNumber && rows[row].type == selectedItemType) {
                    if (selectedTextColor != 0) {
                        label.setTextColor(selectedTextColor);
                    }

                    if (selectedShadowColor != 0) {
                        label.setShadowLayer(
                                label.getShadowRadius(),
                                label.getShadowDx(),
                                label.getShadowDy(),
                                selectedShadowColor
                        );
                    }

                    if (selectedBackgroundColor != 0) {
                        label.setBackgroundColor(selectedBackgroundColor);
                        cell.setBackgroundColor(selectedBackgroundColor);
                    }
                } else {
                    Label labelTemplate;

                    if (rows[row].type == TableOfContentsItemType.Section) {
                        labelTemplate = sectionTitleLabel;
                    } else {
                        labelTemplate = articleTitleLabel;
                    }

                    // Each property is restored only when its selected colour is non-zero, since
                    // only those properties could have been changed by an earlier highlight of
                    // this reused cell.
                    if (selectedTextColor != 0) {
                        label.setTextColor(labelTemplate.getTextColors());
                    }

                    if (selectedShadowColor != 0) {
                        label.setShadowLayer(
                                label.getShadowRadius(),
                                label.getShadowDx(),
                                label.getShadowDy(),
                                labelTemplate.getShadowColor()
                        );
                    }

                    if (selectedBackgroundColor != 0) {
                        label.setBackgroundColor(ViewUtils.getBackgroundColor(labelTemplate));
                        cell.setBackgroundColor(ViewUtils.getBackgroundColor(labelTemplate));
                    }
                }
            }
        }

        // Called for every row, separators included, after the built-in styling, so the delegate's
        // changes override it.
        reportRenderForIndex(row, cell);
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        // The index is the one returned by tableViewWillSelectRowAtIndexPath, so it points at the
        // last row of the tapped page.
        setSelectedRowNumber(indexPath);
        sendActionsForControlEvents(2);
    }

    /**
     * When a section's title matches its first article, that page has no article row, so tapping
     * the header keeps the header row itself as the selection.
     */
    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        // Separators can't be selected; other rows map to the last row for their page
        return rows[indexPath].type == TableOfContentsItemType.Separator ? null : indexOfPageNumber(rows[indexPath].page);
    }

	/**
	 * Adds four border views with tags 1 top, 2 right, 3 bottom and 4 left, each as thick as its
	 * side in the dimensions. Each is pinned to its edge through the resizing masks, so it stays
	 * in place when the cell is resized to its row height.
	 */
	private void setCell(ViewGroup cell, EdgeInsets cellBorderDimensions, int cellBorderColor) {
		float cellWidth = cell.getWidth();
		float cellHeight = cell.getHeight();
		float t = cellBorderDimensions.top;
		float r = cellBorderDimensions.right;
		float b = cellBorderDimensions.bottom;
		float l = cellBorderDimensions.left;

		// With a top dimension of 0, the view is still added with zero height, so lookups by tag
		// keep working whatever the dimensions are.
		addBorderToCell(cell, new Rect(0, 0, cellWidth, t), 1, cellBorderColor, ViewUtils.FlexibleWidth | ViewUtils.FlexibleBottomMargin);
		addBorderToCell(cell, new Rect(cellWidth - r, 0, r, cellHeight), 2, cellBorderColor, ViewUtils.FlexibleLeftMargin | ViewUtils.FlexibleHeight);
		addBorderToCell(cell, new Rect(0, cellHeight - b, cellWidth, b), 3, cellBorderColor, ViewUtils.FlexibleWidth | ViewUtils.FlexibleTopMargin);
		addBorderToCell(cell, new Rect(0, 0, l, cellHeight), 4, cellBorderColor, ViewUtils.FlexibleRightMargin | ViewUtils.FlexibleHeight);
	}
}
