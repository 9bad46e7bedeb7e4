package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * A UI control that displays the list of {@link SearchResult}s from a {@link Search} applied to a given {@link DocumentDataSource}.
 * <p>
 * The content of the document is searched and a list showing the matches is displayed.
 * The user can tap an entry in the list to select the corresponding result.
 * <p>
 * A SearchControl comprises a search bar and a table of search results, optionally showing page titles.
 * <p>
 * The control is also a {@link com.altero.pugpig.ui.Control}, so it supports control events.
 */
public class SearchControl extends AbsoluteLayout implements TableView.DataSource, TableView.Delegate, Control {
	/**
	 * Implementations must return a non-null Search, because searchBarSearchButtonClicked sets
	 * maxResultsPerPage on the result straight away.
	 */
	public interface SearchFactory {
		Search buildSearch(String searchTerm, DocumentDataSource dataSource);
	}
	/**
	 * A factory to allow you return specialized subclasses of {@link Search}.
	 */
	public SearchFactory searchFactory;
	/**
	 * The maximum number of results per page, passed on to each new search.
	 */
	public int maxResultsPerPage;
	
	
	/**
	 * @return	The control's data source, that is the object providing the page titles, searchable text, etc. for the control.
	 */
	public DocumentDataSource dataSource() { 
		return dataSource; 
	}
	
	/**
	 * Returns the search term that is currently being used by the receiver. The search term may not be the same as the text entered in the control's search bar, because the control may need to remove extraneous leading or trailing spaces.
	 * 
	 * @return	The search term.
	 */
	public String searchTerm() { 
		// Null when no search has been started, or after the search was cleared.
		return currentSearch != null? currentSearch.searchTerm() : null;
	}
	
	/**
	 * Sets the search term and starts a search for it.
	 * 
	 * @param text	The text to search for.
	 */
	public void searchText(String text) { 
		// The search button handler reads the term back from the search bar, so the text has to be
		// set first.
		setSearchTerm(text);
		searchBarSearchButtonClicked();
	}

	/**
	 * Sets the hint which is shown in the control's search bar.
	 *
	 * @param text	The text to show in the search bar.
	 */

	public void setPlaceholder(String text) { searchBar.setHint(text); }

	/**
	 * Sets the icon shown at the start of the control's search bar.
	 *
	 * @param image	The icon to show in the search bar.
	 */
	public void setSearchIconImage(Drawable image) {
		// The drawable needs bounds set before setCompoundDrawables, or it is not drawn; a square
		// of the bar height matches the default icon.
		image.setBounds(0, 0, searchBarHeight, searchBarHeight);
		searchBar.setCompoundDrawables(image, null, null, null);
		invalidate();
	}


	/**
	 * Returns the hint which is shown in the control's search bar.
	 *
	 * @return	The hint.
	 */

	public String placeholder() {
		return searchBar.getHint().toString();
	}

	
	/**
	 * Sets the search term to be used in the receiver.
	 * 
	 * @param searchTerm	The search term.
	 */
	public void setSearchTerm(String searchTerm) { 
		// setText also fires the text watcher, which schedules a delayed searchBarTextDidChange.
		// The direct call below clears results at once when the trimmed term is empty; a null term
		// counts as empty.
		searchBar.setText(searchTerm);
		searchBarUpdate((searchTerm == null ? "" : searchTerm).trim());
	}

	/**
	 * @return	A Boolean value that indicates whether page titles are displayed for search results.
	 */
	public boolean showPageTitles() { 
		return showPageTitles; 
	}
	
	/**
	 * Sets a Boolean value that indicates whether page titles are displayed for search results.
	 * <p>
	 * If page titles are displayed, the results are shown in a {@link TableView} one per page, each with a {@link Label} at the top for the page title and another for the matching text. If page titles are not displayed, only matching text results are shown in the {@link TableView}.
	 * <p>
	 * The default is YES.
	 * 
	 * @param showPageTitles	If YES then page titles are displayed for search results.
	 */
	public void setShowPageTitles(boolean showPageTitles) { 
		this.showPageTitles = showPageTitles; 
	}
	
	/**
	 * @return	The currently selected search result.
	 */
	public SearchResult currentResult() { 
		return currentResult; 
	}
	

	/**
	 * Sets a Boolean value that indicates whether page search bar is shown.
	 *
	 * If search bar is not displayed, search data need to be passed to SearchControl by calling searchText
	 *
	 * The default is YES.
	 *
	 * @param showSearchBar	If YES then search bar is displayed
	 */
	public void setShowSearchBar(boolean showSearchBar) {
		// Skips the relayout when nothing changes.
		if (showSearchBar == this.showSearchBar) {
			return;
		}
		this.showSearchBar = showSearchBar;
		// onLayout uses showSearchBar to drop the bar's height offset to 0 when the bar is hidden.
		searchBar.setVisibility(this.showSearchBar ? VISIBLE : GONE);
		invalidate();
		requestLayout();
	}

	/**
	 * The background color for the selected row in the result list.
	 * <p>
	 * The default value is gray.
	 */
	public int selectedResultBackgroundColor() { 
		return selectedResultBackgroundColor; 
	}
	
	/**
	 * Sets the background color for the selected row in the result list.
	 * 
	 * @param selectedResultBackgroundColor	The new value for the background color.
	 */
	public void setSelectedResultBackgroundColor(int selectedResultBackgroundColor) { 
		this.selectedResultBackgroundColor = selectedResultBackgroundColor; 
	}
	
	/**
	 * @return	The label used to display text results.
	 */
	
	public Label resultLabel() {
		return resultLabel;
	}

	/**
	 * @return	The label used to display page titles.
	 */
	
	public Label titleLabel() {
		return titleLabel;
	}

	/**
	 * Creates the template labels, the search bar, the result list and the busy indicator.
	 */
	void initControl() {
		showPageTitles = true;
		showSearchBar = true;
		selectedResultBackgroundColor = Color.GRAY;

		this.titleLabel = new Label(getContext());
		this.titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		this.titleLabel.setMaxLines(1);
		this.titleLabel.setTextColor(Color.BLACK);
		// Label fonts are sized in pixels scaled by screen density, while the search bar below
		// uses setTextSize, which is in sp.
		this.titleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 14 * ViewUtils.screenDensity()));
		this.titleLabel.setBackgroundColor(Color.TRANSPARENT);

		this.resultLabel = new Label(getContext());
		this.resultLabel.setTextColor(Color.BLACK);
		this.resultLabel.setFont(new Font(Typeface.DEFAULT, 14 * ViewUtils.screenDensity()));
		this.resultLabel.setBackgroundColor(Color.TRANSPARENT);
		this.resultLabel.setMaxLines(2);
		this.resultLabel.setEllipsize(TextUtils.TruncateAt.END);

		searchBar = new EditText(getContext());
		searchBar.setTypeface(Typeface.DEFAULT);
		searchBar.setTextSize(14);
		searchBar.setSingleLine();
		searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other IME actions return false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					SearchControl.this.searchBarSearchButtonClicked();
					return true;
				}
				return false;
			}
		});

		searchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Debounce: each edit cancels the pending call and reschedules it, so only the
				// last edit within the delay runs. The method is looked up by its name string, so
				// renaming searchBarTextDidChange breaks this.
				Dispatch.cancelPreviousPerformRequestsWithSelector(SearchControl.this, "searchBarTextDidChange", null);
				Dispatch.performSelectorAfterDelay(SearchControl.this, "searchBarTextDidChange", null, 1);
			}
		});

		// One text line plus vertical padding. This sets the icon bounds, the initial frame height
		// and the layout offset in onLayout.
		searchBarHeight = searchBar.getLineHeight() + searchBar.getPaddingTop() + searchBar.getPaddingBottom();
		final Drawable searchImage = DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_search);
		searchImage.setBounds(0, 0, searchBarHeight, searchBarHeight);
		searchBar.setCompoundDrawables(searchImage, null, null, null);
		addView(searchBar);

		this.resultView = new TableView(getContext());
		// Width and height are still 0 while the constructor runs; onLayout sets the real frames
		// for the result list and busy view.
		ViewUtils.setViewFrame(this.resultView, new Rect(borderSize, searchBarHeight, getWidth() - borderSize * 2, getHeight() - searchBarHeight - borderSize));
		resultView.setDataSource(this);
		resultView.setDelegate(this);
		this.resultView.setBackgroundColor(Color.WHITE);

		busyView = new ActivityIndicatorView(getContext());
		ViewUtils.setViewFrame(busyView, new Rect(borderSize, searchBarHeight, getWidth() - borderSize * 2, getHeight() - searchBarHeight - borderSize));
		// resultBackgroundColor still holds its field default of 0 here, until
		// setResultBackgroundColor is called.
		busyView.setBackgroundColor(resultBackgroundColor);
		busyView.setStyleForColor(resultBackgroundColor);
		searchBar.setBackgroundColor(Color.WHITE);
		addView(resultView);
		addView(busyView);
		busyView.setVisibility(GONE);
		// Initial frame is only as tall as the search bar.
		ViewUtils.setViewFrame(this, new Rect(getLeft(), getTop(), getWidth(), searchBarHeight));
	}

	public SearchControl(Context context) {
		super(context);
		initControl();
	}

	public SearchControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public SearchControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}
	
	/**
	 * Background color for cells which are not selected.
	 */
	public void setResultBackgroundColor(int resultBackgroundColor) { 
		// Only a changed color updates the busy view and reloads the rows.
		if (resultBackgroundColor != this.resultBackgroundColor) {
			this.resultBackgroundColor = resultBackgroundColor;
			
			busyView.setBackgroundColor(resultBackgroundColor);
			busyView.setStyleForColor(resultBackgroundColor);
			resultView.setBackgroundColor(this.resultBackgroundColor);
			resultView.reloadData();
		}
	}
	
	public void addActionForControlEvents(Object target, String methodName, int eventTypes) {
		em.addActionForControlEvents(target, methodName, eventTypes);
	}
	
	public void removeActionForControlEvents(Object target, String methodName, int eventTypes) {
		em.removeActionForControlEvents(target, methodName, eventTypes);
	}
	
	public void sendActionsForControlEvents(int events) {
		em.sendActionsForControlEvents(events, this);
	}
	
	public void sendActionsForControlEvent(int events, Object origin) {
		em.sendActionsForControlEvents(events, origin);
	}


	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		return indexPath;
	}

	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {

		// The previous row is redrawn with the unselected colors. Children are indexed from the
		// first visible row, so an off-screen row gives null and is skipped.
		final Integer oldSelected = selectedPath;
		selectedPath = indexPath;
		
		if (oldSelected != null) {
			ViewGroup oldCell = (ViewGroup)tableView.getChildAt(oldSelected - tableView.getFirstVisiblePosition());
			if (oldCell != null)
				tableViewWillDisplayCell(tableView, oldCell, oldSelected);
		}
		
		int selected = indexPath; 
		// When the list is empty, row 0 is the status row and the size check keeps it from
		// becoming a result.
		if (searchResults != null && selected < searchResults.size()) {
			currentResult = searchResults.get(selected);
			// Event type 2 is the same one sent when a new search starts.
			sendActionsForControlEvents(2);
			resignKeyboardFocus();
			ViewGroup cell = (ViewGroup)tableView.getChildAt(indexPath - tableView.getFirstVisiblePosition());
			if (cell != null)
				tableViewWillDisplayCell(tableView, cell, indexPath);			
		}
	}
	
	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
		// Null results mean no search, so there are no rows. An empty list still shows one row
		// holding the search status.
		return searchResults == null ? 0 : (searchResults.size() == 0 ? 1 : searchResults.size());
	}


	protected ArrayList<SearchResult> searchResults;
	
	/**
	 * snippetMatchRanges is a flat list of (start, length) pairs. For example, [3, 4, 10, 2] bolds
	 * characters 3–7 and 10–12. A null snippet gives null, so the row shows only a title.
	 */
	protected SpannableString spannableStringForResult(SearchResult result) {
		final String resultString = result.snippet();
		if (resultString == null) {
			return null;
		}
		final SpannableString spanString = new SpannableString(resultString);
		final ArrayList<Integer> ranges = result.snippetMatchRanges();
		if (ranges == null) return spanString;
		for (int i = 0; i < ranges.size(); i+=2) {
			spanString.setSpan(new StyleSpan(Typeface.BOLD), ranges.get(i), ranges.get(i)+ranges.get(i+1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spanString;
	}

	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
		// Status row height. A maxLines of 0 is measured as one line.
		if (searchResults == null || searchResults.size() == 0)
			return this.resultLabel().getExpectedHeight(this.resultLabel().getMaxLines() == 0 ? 1 : this.resultLabel().getMaxLines());

		SearchResult result = searchResults.get(indexPath);

		String title = null;
		// canShowTitles is true only when the data source is a DocumentExtendedDataSource, and the
		// cast relies on that. A title from the result itself takes priority.
		if (canShowTitles && showPageTitles) {
			if (result.title() != null)
				title = result.title();
			else
				title = ((DocumentExtendedDataSource)dataSource()).titleForPageNumber(result.pageNumber());					
		}

		SpannableString resultString = spannableStringForResult(result);
		// 16 px margin on each side. This must match the cell layout in
		// tableViewCellForRowAtIndexPath.
		int usableWidth = tableView.getWidth() - 16 * 2;

		float heightNeeded = 0;
		if (title != null) {
			float titleHeight = this.titleLabel().getExpectedHeight(this.titleLabel().getMaxLines() == 0 ? 1 : this.titleLabel().getMaxLines());

			// Multi-line titles use the smaller of the full height and the measured wrapped
			// height; 1024 only caps the measuring box.
			if (titleLabel.getMaxLines() > 1)
				titleHeight = Math.min(titleHeight, StringUtils.stringSizeWithLabel(title, this.titleLabel(), new Size(usableWidth, 1024)).height);

			heightNeeded += titleHeight + 4;
		}
		if (resultString != null) {
			float resultHeight = this.resultLabel().getExpectedHeight(this.resultLabel().getMaxLines() == 0 ? 1 : this.resultLabel().getMaxLines());

			if (resultLabel.getMaxLines() > 1)
				resultHeight = Math.min(resultHeight, StringUtils.stringSizeWithPaint(resultString, this.resultLabel().getPaint(), new Size(usableWidth, 1024)).height);

			heightNeeded += resultHeight;
		}
		// 8 px padding above and below. For example, a 20 px title plus the 4 px gap plus a 36 px
		// snippet gives 8 + 24 + 36 + 8 = 76.
		return 8 + heightNeeded + 8;
	}


	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
		ViewGroup cell = resultView.cellWithIdentifier("SearchResultCell");

		SpannableString resultString = null;
		String title = null;
		if (searchResults == null || searchResults.size() == 0) {
				// searchResults is non-null only while currentSearch is set, so status() is
				// available here.
				resultString = new SpannableString(currentSearch.status());
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		}
		else {
			SearchResult result = searchResults.get(indexPath);
			resultString = spannableStringForResult(result);
			if (canShowTitles && showPageTitles) {
				if (result.title() != null)
					title = result.title();
				else
					title = ((DocumentExtendedDataSource)dataSource()).titleForPageNumber(result.pageNumber());
			}
		}

		// Heights here are computed the same way as in tableViewHeightForRowAtIndexPath, so the
		// subviews fit the row height returned there.
		int usableWidth = cell.getWidth() - 16 * 2;
		float y = 0;
		if (title != null) {
			TextView titleView = createLabelFromTemplate(this.titleLabel());
			float titleHeight = this.titleLabel().getExpectedHeight(this.titleLabel().getMaxLines() == 0 ? 1 : this.titleLabel().getMaxLines());

			if (titleLabel.getMaxLines() > 1)
				titleHeight = Math.min(titleHeight, StringUtils.stringSizeWithLabel(title, this.titleLabel(), new Size(usableWidth, 1024)).height);

			titleView.setText(title);
			y += titleHeight + 4;
			// Title sits at the top padding; the snippet below is pushed down by the title height
			// plus 4.
			ViewUtils.addSubview(cell, titleView, new Rect(16, 8, usableWidth, titleHeight), ViewUtils.FlexibleWidth);
		}
		if (resultString != null) {
			TextView resultView = createLabelFromTemplate(resultLabel);
			float resultHeight = resultLabel.getExpectedHeight(resultLabel.getMaxLines() == 0 ? 1 : resultLabel.getMaxLines());

			if (resultLabel.getMaxLines() > 1)
				resultHeight = Math.min(resultHeight, StringUtils.stringSizeWithPaint(resultString, resultLabel.getPaint(), new Size(usableWidth, 1024)).height);

			resultView.setText(resultString);
			ViewUtils.addSubview(cell, resultView, new Rect(16, 8 + y, usableWidth, resultHeight), ViewUtils.FlexibleWidth);
		}
		return cell;
	}


	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
		int backgroundColor = Color.TRANSPARENT;
		if (selectedPath != null && selectedPath.equals(indexPath)) {
			backgroundColor = selectedResultBackgroundColor;
		}

		cell.setBackgroundColor(backgroundColor);
		// Text color is derived from the row background so labels stay readable on the selected
		// color.
		int textColor = ColorUtils.textColorForBackgroundColor(backgroundColor);
		for (int childIndex = 0; childIndex < cell.getChildCount(); childIndex++) {
			View child = cell.getChildAt(childIndex);
			if (child instanceof TextView) {
				TextView postLabel = (TextView)child;
				postLabel.setTextColor(textColor);
			}
		}
	}

	/**
	 * The dataSource of the SearchControl, which provides titles etc. for the pages.
	 */
	protected DocumentDataSource dataSource;
	
	/** Sets the data source and clears any current search. */ 
	public void setDataSource(DocumentDataSource dataSource) {
		// Identity comparison: setting the same source again keeps the current search.
		if (this.dataSource != dataSource) {
			this.dataSource = dataSource;
			
			clearCurrentSearch();
			if (searchBar != null)
				searchBar.setText("");
			// This flag also guards the cast to DocumentExtendedDataSource when titles are looked
			// up.
			canShowTitles = this.dataSource instanceof DocumentExtendedDataSource;
			if (resultView != null) {
				resultView.reloadData();
				selectedPath = null;
			}
		}
	}
	
	/** Title display flag */
	protected boolean showPageTitles;

	/** Display the search bar */
	private boolean showSearchBar;
	
	/** The search currently being run. */ 
	protected Search currentSearch;
	/**
	 * True only while registered as an "isReady" observer, so removeObserver is called exactly
	 * once per registration.
	 */
	protected boolean isWaitingForCurrentSearch;
	
	/** Result with focus */
	protected SearchResult currentResult;
	
	/** Indicates that drawing of page titles is possible. */
	protected boolean canShowTitles;

	/** Selected row background color */
	protected int selectedResultBackgroundColor;
	
	/** List whose rows are the search results */
	protected TableView resultView;
	protected ActivityIndicatorView busyView;

	/** Label used to display page titles on each row. */
	protected Label titleLabel;
	
	/** Label used to display the search results beneath the page title. */
	protected Label resultLabel;

	/** Text field in which the search term is entered */
	protected EditText searchBar;
	/**
	 * The field initializer runs before initControl, which overwrites this with the measured bar
	 * height.
	 */
	private int searchBarHeight = 44;
	
	/** Background color for table rows that are displaying search results. */
	protected int resultBackgroundColor;
	
	/** Clears the current search and its results if the search term is empty */
	protected void searchBarUpdate(String searchTerm) {
		// Only an empty term clears anything. Editing to another non-empty term keeps the old
		// results until a new search is started.
		if (searchTerm.length() == 0) {
			clearCurrentSearch();
			busyView.setVisibility(GONE);
			currentResult = null;
			searchResults = null;
			resultView.reloadData();
			selectedPath = null;
		}
	}
	
	protected void searchBarTextDidChange() {
		searchBarUpdate(searchBar.getText().toString().trim());
	}
	
	/** The action for the search bar's search button. */
	void searchBarSearchButtonClicked() {
		resignKeyboardFocus();
		// Drops any pending debounced update so it cannot clear the results of the search started
		// here.
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchBarTextDidChange", null);
		final String searchTerm = searchBar.getText().toString().trim();
		clearCurrentSearch();

		if (searchFactory != null) {
			currentSearch = searchFactory.buildSearch(searchTerm, dataSource);
		}
		else {
			currentSearch = new Search(searchTerm, dataSource);
		}
		currentSearch.maxResultsPerPage = this.maxResultsPerPage;
		// Listeners get an empty result with event 2 before any matches arrive.
		currentResult = new SearchResult(currentSearch);
		currentResult.setEmptyResult(true);
        sendActionsForControlEvents(2);
		// An empty list makes the table show its single status row.
		searchResults = new ArrayList<>();
		selectedPath = null;
	    // An empty term starts no loading and shows no busy indicator.
	    if (searchTerm.length() != 0) {
			busyView.setVisibility(VISIBLE);
	    	// If the search is not ready, results load from observeValueForKeyPath once it reports
	    	// isReady.
	    	if (currentSearch.isReady()) {
				loadResultList();
		    } else {
		    	// Register to receive notification when the search has got some (more) results in
				currentSearch.addObserver(this, "isReady", 0, null);
				isWaitingForCurrentSearch = true;
	    	}
	    }	    
	}
	
	/** Clears out anything to do with the current search, ready if the owner wants to ask for another. */
	protected void clearCurrentSearch() {
		if (currentSearch != null) {
			// Removes the observer only if it was registered.
			if (isWaitingForCurrentSearch) {
				currentSearch.removeObserver(this, "isReady");
				isWaitingForCurrentSearch = false;
			}

			currentSearch = null;
			currentResult = null;
			searchResults = null;
		}
	}

	private Integer selectedPath = null;

	/** The manager of any control events relating to user events. */
	private final EventManager em = new EventManager(this);

	private final int borderSize = 4;
	
	private final Rect layoutRect = new Rect();

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// For example, on a 400×600 view with a 44 px bar, the bar gets (4, 4, 392, 44) and the
		// results get (4, 52, 392, 544), leaving a 4 px bottom border.
		int offset = showSearchBar ? searchBarHeight : 0;
		layoutRect.origin.x = borderSize;
		layoutRect.origin.y = borderSize;
		layoutRect.size.width = r - l - borderSize * 2;
		layoutRect.size.height = offset;
		if (searchBar != null)
			ViewUtils.setViewFrame(searchBar, layoutRect);
		layoutRect.origin.y = borderSize * 2 + offset;
		// Three borders are subtracted: top, the gap under the bar and the bottom.
		layoutRect.size.height = b - t - offset - borderSize * 3;
		if (resultView != null)
			ViewUtils.setViewFrame(resultView, layoutRect);
		if (busyView != null)
			ViewUtils.setViewFrame(busyView, layoutRect);
	}

	/** Load at most 50 more results found so far. */
	protected void loadResultList() {
		// Stops early when nextSearchResult returns null.
		for (int count=0; count < 50; ++count) {
			SearchResult result = currentSearch.nextSearchResult();
			if (result == null) break;
			searchResults.add(result);
		}
		
		resultView.reloadData();
		busyView.setVisibility(GONE);
	}

	/**
	 * Every cell gets new labels copied from the template, so later changes to titleLabel or
	 * resultLabel affect rows built afterwards.
	 */
	private Label createLabelFromTemplate(Label template) {
		Label view = new Label(getContext());
		view.setFont(template.getFont());

		view.setBackgroundColor(ViewUtils.getBackgroundColor(template));
		view.setTextColor(template.getTextColors());
		view.setShadowLayer(template.getShadowRadius(), template.getShadowDx(), template.getShadowDy(), template.getShadowColor());
		view.setMaxLines(template.getMaxLines());
		view.setEllipsize(template.getEllipsize());
		view.setRotation(template.getRotation());
		view.setGravity(template.getGravity());
		view.setEdgeInsets(template.getEdgeInsets());

		return view;
	}

	private void requestKeyboardFocus() {
		if (!showSearchBar) {
			return;
		}
		InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void resignKeyboardFocus() {
		if (!showSearchBar) {
			return;
		}
		InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
	}
	
	/**
	 * currentSearch may already be cleared or replaced. The observer is removed after loading, so
	 * each registration loads one batch.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		/* Invoked when the ready state of currentSearch has changed.
		 * Load more results.
		 */
		if (currentSearch != null && currentSearch.isReady()) {
			loadResultList();
			currentSearch.removeObserver(this, "isReady");
			isWaitingForCurrentSearch = false;
		}
	}
}
