/*
 * Shows a document's pages as a horizontal strip of thumbnails that scrolls, and reports which
 * page is selected. Setting a page number or fractional page number calls repositionContent, which
 * sizes and offsets the scroll content. The scroll delegate callbacks do the reverse: they turn
 * the offset back into a fractional page number, queue thumbnails to load and redraw the content
 * view only when needed. Thumbnails are fetched from dataSource one at a time through
 * imagePreloadQueue, scaled, and saved into imageStore on the main queue. A tap is mapped to a
 * page index, stored observably, and then control event 2 is fired.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class PagedDocThumbnailControl extends ScrollView implements PagedDocControlNavigator, ScrollViewDelegate, Control, Observable {

	/**
	 * Always this control; initControl sets it, so scroll calls made through it act on this view.
	 */
	protected PagedDocThumbnailControl								scrollView;
	protected Size													portraitSize;
	protected Size													landscapeSize;
	protected Size													pageSize;
	protected int													numberOfPages;
	protected float													pageSeparation;
	/**
	 * Holds the scaled thumbnails, keyed by page number and a variant string, where the variant is
	 * the decimal orientation; setDataSource replaces it with a fresh InMemoryImageStore.
	 */
	protected DocumentImageStore									imageStore;	
	/**
	 * Supplies the full-size page images that are scaled down into imageStore.
	 */
	protected DocumentImageStore									dataSource;
	/**
	 * Entries have the form "page-variant", and index 0 is loaded next; setDataSource creates it,
	 * so preloading needs a data source set first.
	 */
	protected ArrayList<String>										imagePreloadQueue;
	protected Bitmap												placeholderImage;
	protected Bitmap												portraitPlaceholderImage;
	protected Bitmap												landscapePlaceholderImage;
	/**
	 * initControl sets this to true; when true, thumbnails farther than 10 pages from the centre
	 * are evicted and an orientation change clears the store.
	 */
	protected boolean												limitMemoryUse;
	protected int													pageNumber;
	/**
	 * Scroll position in page units, derived from contentOffset.x / fullWidth * numberOfPages;
	 * centrePage rounds it.
	 */
	protected float													fractionalPageNumber;
	/**
	 * 2 selects portraitSize and the portrait placeholder, and any other value selects the
	 * landscape ones.
	 */
	protected int													pageOrientation;
	protected PagedDocThumbnailContentView							contentView;
	/**
	 * Keeps at most one thumbnail load in flight; it is set in preloadNextImage and cleared when
	 * that load finishes or fails.
	 */
	protected boolean												preloadingImages = false;

	/**
	 * A copy of the last ACTION_DOWN on the content view; the click handler reads its coordinates.
	 */
	private MotionEvent 											lastEvent;
	private Size													lastLayoutSize;
	private EventManager											em = new EventManager(this);
	private ObservationManager										om = new ObservationManager(this);


	
	public PagedDocThumbnailControl(Context context)  {  
	    super(context) ;  
	    initControl() ; 
	}  

	/**
	 * Runs on whatever thread delivered the image, and scales it only if no thumbnail is stored
	 * yet. The store and the queue are then updated on the main queue. The finalStore ==
	 * imageStore check drops the result if setDataSource swapped the store during the load.
	 */
	private void buildThumbnailFromImage(final Bitmap image, final int finalPage, final int orientation) {
		
		final String finalVariant = Integer.toString(orientation);
		final DocumentImageStore finalStore = imageStore;
		// Orientation 2 scales to portraitSize, and any other value scales to landscapeSize; a
		// null image or an already-stored thumbnail yields null, and nothing is saved.
		final Bitmap finalThumbimage = (image != null && !imageStore.hasImageForPageNumber(finalPage, finalVariant)) ? 
				BitmapUtils.createScaledBitmap(image, (orientation == 2) ? portraitSize : landscapeSize) : null;

		Dispatch.mainQueue().post(new Runnable() {
			@Override
			public void run() {
				if (finalThumbimage != null && finalStore == imageStore && !imageStore.hasImageForPageNumber(finalPage, finalVariant)) {
					imageStore.saveImage(finalThumbimage, finalPage, finalVariant);
					redrawContent();
				}
				imagePreloadQueue.remove(queueIdForPageNumber(finalPage, finalVariant));
				preloadingImages = false;
				if (!imagePreloadQueue.isEmpty()) {
					// The next load is triggered by the method name as a string, so
					// preloadNextImage must keep that name.
					Dispatch.performSelectorAfterDelay(PagedDocThumbnailControl.this, "preloadNextImage", null, 0.);
				}
			}	
		});
	}
	
	private int centrePage() {
		// Returns the page number that we currently consider to be the middle one.
		return Math.round(fractionalPageNumber);
	}
	
	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}
	
	@Override
	public void addObserver(Object observer, String keyPath, int options, Object context) {
		om.addObserver(observer, keyPath, options, context);
	}
	
	public DocumentImageStore dataSource() {
		return dataSource;
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}
		
	public float fractionalPageNumber() {
		return fractionalPageNumber;
	}
	
	float horizontalPadding() {
		// Horizontal padding on the left and right of the content view
		return getWidth() / 2.f - pageSize.width / 2.f;
	}
	
	Bitmap imageForPageNumber(int pageNumber, int orientation) {
		String variant = Integer.toString(orientation);
		Bitmap image = imageStore.imageForPageNumber(pageNumber, variant);
		// Falls back to the placeholder for the current orientation until a thumbnail has been
		// stored.
		return (image != null) ? image : placeholderImage;
	}
	
	public DocumentImageStore imageStore() {
		return imageStore;
	}
	
	private void initControl()
	{
		limitMemoryUse = true;
		lastLayoutSize = new Size(0, 0);
		pageSize = new Size(0, 0);
		setScrollView(this);
		super.setDelegate(this);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
		
		scrollView.setDecelerationRate(ScrollView2D.DecelerationRateFast);
		setContentView(new PagedDocThumbnailContentView(getContext()));
		contentView.setControl(this);
		contentView.setBackgroundColor(0x00000000);

		// add the content view onto the scroller
		scrollView.addView(contentView);
		
		// The click handler uses the position recorded by the touch listener below, because
		// onClick gets no coordinates.
		scrollView.contentView().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectPage(lastEvent);
			}
		});
		
		// To record and forward the click for handling
		scrollView.contentView().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lastEvent = MotionEvent.obtain(event);
				}
				// Returning false lets the view go on to deliver the click.
				return false; // make sure we call onclick handler
			}
		});
	}
	
	@Override
	public void layoutSubviews() {
		super.layoutSubviews();
		// Repositions and redraws only when the view's size has actually changed, since
		// layoutSubviews can run many times at the same size.
		if (!lastLayoutSize.equals(new Size(getWidth(), getHeight()))) {
			lastLayoutSize = new Size(getWidth(), getHeight());
			repositionContent();
			redrawContent();
		}
	}
	
	public boolean limitMemoryUse() {
		return limitMemoryUse;
	}
		
	@Override
	public void newImageForPageNumber(int pageNumber, int orientation) {
		String variant = Integer.toString(orientation);
		// Drops the stale thumbnail, but reloads it only when it is for the shown orientation and
		// within 4 pages of the centre page, the same range that releaseMemory keeps.
		imageStore.removeImageForPageNumber(pageNumber, variant);
		// If this was for the current orientation, make sure that the image near our current position is preloaded (again).
		if (orientation == pageOrientation && Math.abs(centrePage() - pageNumber) <= 4) {
			preloadImageForPageNumber(pageNumber);
			redrawContent();
		}
	}
	
	public int numberOfPages() {
		return numberOfPages;
	}
	
	public int pageNumber() {
		return pageNumber;
	}

	public int pageOrientation() {
		return pageOrientation;
	}
	
	public float pageSeparation() {
		return pageSeparation;
	}
	
	Size pageSize() {
		return pageSize;
	}
	
	Bitmap placeholderImage() {
		return placeholderImage;
	}
	
	private int pageNumberFromQueueId(String queueId) {
		// Takes the text before the first '-', so "12-2" gives 12; the preload queue only ever
		// holds non-negative page numbers.
		return Integer.parseInt(queueId.substring(0, queueId.indexOf('-')));
	}

	/**
	 * Each enqueue goes to the front of the queue, and d counts down. So d = 0, the centre page,
	 * ends up first, with nearer pages ahead of farther ones. Example: page 5 of 30 queues pages
	 * 0..15, and with limitMemoryUse it evicts pages 16..34 and the negative numbers below 0.
	 */
	private void preloadImagesAroundPageNumber(int pageNumber) {
		if (imagePreloadQueue == null) {
			return;
		}
		// Reset the existing queue and work out the new one. 
		imagePreloadQueue.clear();
		String variant = Integer.toString(pageOrientation);
		// Start with the most distant pages
		for (int d = numberOfPages() - 1; d >= 0; d--) {
			if (d <= 10) {
				// Load the current page and 10 pages before and after it
				preloadImageForPageNumber(pageNumber + d);
				if (d != 0) {
					preloadImageForPageNumber(pageNumber - d);
				}
			}
			else if (limitMemoryUse) {
				// Discard any images more than 10 pages before or after the current one
				imageStore.removeImageForPageNumber(pageNumber + d, variant);
				imageStore.removeImageForPageNumber(pageNumber - d, variant);
			}
		}
	}
	
	/**
	 * Out-of-range pages and pages already in the store are ignored; a page that is already queued
	 * is moved to the front rather than duplicated.
	 */
	private void preloadImageForPageNumber(int pageNumber) {
		if (pageNumber < 0 || pageNumber >= numberOfPages()) {
			return;
		}
		String variant = Integer.toString(pageOrientation);
		if (!imageStore.hasImageForPageNumber(pageNumber, variant)) {
			String queueId = queueIdForPageNumber(pageNumber, variant);
			imagePreloadQueue.remove(queueId);
			// Add the image at the start of the queue
			imagePreloadQueue.add(0, queueId);
			preloadNextImage();
		}
	}
	
	protected void preloadNextImage() {
		// Returns at once if a load is running; the finished load schedules the next one, so the
		// queue keeps draining.
		if (preloadingImages || imagePreloadQueue.isEmpty()) {
			return;
		}
		preloadingImages = true;
		String queueId = imagePreloadQueue.get(0);
		final int finalPage = pageNumberFromQueueId(queueId);
		final String variant = variantFromQueueId(queueId);
		final int finalOrientation = Integer.parseInt(variant);
		// Asks the data source for an asynchronous load first, with the callback scaling the
		// result. If that call returns false, the image is fetched here synchronously and scaled
		// on a global queue.
		if (!dataSource.threadedImageForPageNumber(finalPage, variant, 0, new RunnableWith<Bitmap>() {

			@Override
			public void run(Bitmap image) {
				buildThumbnailFromImage(image, finalPage, finalOrientation);				
			} 
		})) {
			final Bitmap finalImage = dataSource.imageForPageNumber(finalPage, variant, 2);
			if (finalImage != null) {
				Dispatch.globalQueue(0).post(new Runnable() {
					
					@Override
					public void run() {
						buildThumbnailFromImage(finalImage, finalPage, finalOrientation);
					}
				});
			}
			else {
				// A page with no image is dropped from the queue, so one missing page does not
				// stall the rest.
				imagePreloadQueue.remove(queueId);
				preloadingImages = false;
				if (!imagePreloadQueue.isEmpty()) {
					Dispatch.performSelectorAfterDelay(PagedDocThumbnailControl.this, "preloadNextImage", null, 0.);
				}
			}
		}
	}
	
	private String queueIdForPageNumber(int pageNumber, String variant) {
		// For page 7 with variant "2" this gives "7-2"; pageNumberFromQueueId and
		// variantFromQueueId split it at the first '-'.
		return StringUtils.machineFormat("%d-%s", pageNumber, variant);
	}
	
	private void redrawContent() {
		
		// Does nothing while hidden; setHidden redraws once the view becomes visible.
		if (getVisibility() == View.VISIBLE) {
			Size size = new Size(getWidth(), getHeight());
			
			// Don't draw more than 3 pages to the left or to the right of scroll view bounds.
			float padding = (pageSize.width + pageSeparation) * 3.f;
			// Sizes the content view to the visible width plus 3 pages on each side. Example: page
			// width 100, separation 10, offset 1000, width 800 give padding 330, x 670 and width
			// 1460, clamped to the content size below.
			Rect frame = new Rect(scrollView.contentOffset().x - padding, 0.f, size.width + 2.f * padding, size.height);
			
			float width = scrollView.contentSize().width;
			if (frame.origin.x < 0) {
				frame.origin.x = 0;
			}
			if (frame.origin.x + frame.size.width > width) {
				frame.size.width = width - frame.origin.x;
			}
			
			ViewUtils.setViewFrame(contentView, frame);
			contentView.invalidate();
		}
	}
	
	private void redrawContentIfNeeded() {
		float left = contentView.getLeft();
		float right = left + contentView.getWidth();
		// Only redraw if the visible area is outside the content view bounds.
		float padding = (pageSize.width + pageSeparation) * 1.5f;
		float contentViewLeft = Math.max(0, scrollView.contentOffset().x - padding); 
		float contentViewRight = Math.min(contentViewLeft + getWidth() + padding * 2.f, scrollView.contentSize().width); 
		if (left > contentViewLeft || right < contentViewRight) {
			redrawContent();
		}
	}
	
	public void releaseMemory() {
		int centrePage = centrePage();
		int startPage = Math.max(centrePage - 4, 0);
		int endPage = Math.min(centrePage + 4, numberOfPages - 1);
		// Have to read and save the current images first because the image cache will be cleared in releaseMemory().
		Bitmap[] images = new Bitmap[9];
		String variant = Integer.toString(pageOrientation);
		for (int pageNumber = startPage; pageNumber <= endPage; pageNumber++) {
			images[pageNumber - startPage] = imageStore.imageForPageNumber(pageNumber, variant);
		}
		imageStore.releaseMemory();
		for (int pageNumber = startPage; pageNumber <= endPage; pageNumber++) {
			int i = pageNumber - startPage;
			if (images[i] != null) {
				imageStore.saveImage(images[i], pageNumber, variant);
			}
		}
	}
	
	
	private void repositionContent() {
		float contentWidth;
		float offset;
		if (numberOfPages == 0) {
			contentWidth = 0.f;
			offset = 0.f;
		}
		else {
			// Example: 10 pages of width 100 with separation 10 give 1090, and a fractional page
			// of 2 gives an offset of 218; syncFractionalPageNumber reverses this to 2.
			contentWidth = pageSize.width * numberOfPages + pageSeparation * (numberOfPages - 1);
			offset = fractionalPageNumber / numberOfPages * contentWidth;
		}
		
		Size newSize = new Size(contentWidth + horizontalPadding() * 2, pageSize.height + pageSeparation * 2);
		// The cast needs the parent to supply FrameLayout.LayoutParams, or it throws
		// ClassCastException. The height is only changed when the new height is positive and
		// differs, which avoids a layout loop.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
		if (newSize.height > 0 && layoutParams.height != newSize.height) {
			layoutParams.height = (int)newSize.height;
			setLayoutParams(layoutParams);
			requestLayout();
		}
		scrollView.setContentSize(newSize);
		scrollView.setContentOffset(new Point(offset, 0), false);
	}
	
	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
	}
	
	@Override
	public void removeObserver(Object observer, String keyPath) {
		om.removeObserver(observer, keyPath);
	}
	
	@Override
	public void scrollViewDidEndDecelerating(ScrollView scrollView) {
		syncFractionalPageNumber();
		// Once scrolling stops, the whole neighbourhood is queued; during a scroll, only the
		// centre page is queued.
		preloadImagesAroundPageNumber(centrePage());
		redrawContentIfNeeded();
	}
	
	@Override
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
		syncFractionalPageNumber();
		preloadImagesAroundPageNumber(centrePage());
		redrawContentIfNeeded();
	}
	
	@Override
	public void scrollViewDidScroll(ScrollView scrollView) {
		syncFractionalPageNumber();
		preloadImageForPageNumber(centrePage());
		redrawContentIfNeeded();
	}

	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
		// Not supported.
	}
	
	@Override
	public void scrollViewWillBeginDragging(ScrollView scrollView) {
		redrawContentIfNeeded();		
	}
	
	private PagedDocThumbnailControl scrollView() {
		return scrollView;
	}
	
	private void selectPage(MotionEvent event) {
		Point pt = new Point(event.getX(), event.getY());
		
		float horizontalPadding = horizontalPadding();
		// Example: padding 300, page width 100, separation 10. A tap at x = 405 gives an adjustedX
		// of 110, which is page 1, and x = 300 gives 5, which is page 0. Half a separation splits
		// each gap at its middle.
		float adjustedX = pt.x - horizontalPadding + pageSeparation / 2.f; // Map point x back to page space
		float separation = pageSize.width + pageSeparation;							 // and add a seperate/2 so odd pixels
																			 // get rounded appropriately.
		int pageNumber = (int)Math.floor(adjustedX / separation);
		
		// Taps outside 0..numberOfPages-1, including the side padding, are ignored.
		if (pageNumber >= 0 && pageNumber < numberOfPages) {
			setPageNumberObservably(pageNumber);
			sendActionsForControlEvents(2);
		}
	}
	
	public void sendActionsForControlEvent(int controlEvent, Object sender) {
		em.sendActionsForControlEvents(controlEvent, sender);
	}
	
	@Override
	public void sendActionsForControlEvents(int controlEvent) {
		em.sendActionsForControlEvents(controlEvent, this);
	}
	
	@Override
	public void setDataSource(DocumentImageStore dataSource) {
		// A new source discards every thumbnail and queued load, because the store and queue are
		// replaced; buildThumbnailFromImage ignores results meant for the old store.
		if (dataSource != this.dataSource) {
			this.dataSource = dataSource;
			this.setImageStore(new InMemoryImageStore());
			this.imagePreloadQueue = new ArrayList<String>();
			redrawContent();
		}
	}
	
	@Override
	public void setFractionalPageNumber(float fractionalPageNumber) {
		// Observers get will/did notifications even when the value does not change.
		willChangeValueForKey("fractionalPageNumber");
		if (fractionalPageNumber != this.fractionalPageNumber) {
			this.fractionalPageNumber = fractionalPageNumber;
			if (this.getVisibility() == View.VISIBLE) {
				preloadImagesAroundPageNumber(centrePage());
			}
			repositionContent();
		}
		didChangeValueForKey("fractionalPageNumber");
	}
	
	/**
	 * Preloads before the view becomes visible, and redraws after, because redrawContent does
	 * nothing unless the view is visible.
	 */
	public void setHidden(boolean hidden) {
		if (!hidden) {
			preloadImagesAroundPageNumber(centrePage());
		}
		super.setVisibility(hidden ? View.GONE : View.VISIBLE);
		if (!hidden) {
			redrawContent();
		}
	}
	
	public void setImageStore(DocumentImageStore newImageStore) {
		imageStore = newImageStore;
	}
	
	public void setLandscapePlaceholderImage(Bitmap landscapePlaceholderImage) {
		if (landscapePlaceholderImage != this.landscapePlaceholderImage) {
			this.landscapePlaceholderImage = landscapePlaceholderImage;
			if (pageOrientation == 1) {
				setPlaceholderImage(landscapePlaceholderImage);
			}
		}
	}
	
	public void setLandscapeSize(Size size) {
		landscapeSize = size;
	}
	
	public void setLimitMemoryUse(boolean limitMemoryUse) {
		this.limitMemoryUse = limitMemoryUse;
	}
	
	@Override
	public void setNumberOfPages(int numberOfPages) {
		if (numberOfPages != this.numberOfPages) {
			this.numberOfPages = numberOfPages;
			// Resets the position through the observable setters, which neither preload nor move
			// the offset; repositionContent then applies the new count.
			setPageNumberObservably(0);
			setFractionalPageNumberObservably(0.f);
			repositionContent();
		}
	}
	
	@Override
	public void setPageNumber(int pageNumber) {
		willChangeValueForKey("pageNumber");
		if (this.getVisibility() == View.VISIBLE) {
			// Preloads around the new page before storing it; setFractionalPageNumber then
			// repositions, and its notifications are nested inside those for pageNumber.
			preloadImagesAroundPageNumber(pageNumber);
		}
		this.pageNumber = pageNumber;
		setFractionalPageNumber(pageNumber);
		didChangeValueForKey("pageNumber");
	}
	
	@Override
	public void setPageOrientation(int pageOrientation) {
		this.pageOrientation = pageOrientation;
		// Reads portraitSize and landscapeSize as they are now, so setPortraitSize and
		// setLandscapeSize must be called before this.
		pageSize = (pageOrientation == 2) ? portraitSize : landscapeSize;
		placeholderImage = (pageOrientation == 2) ? portraitPlaceholderImage : landscapePlaceholderImage;
		
		if (limitMemoryUse && imageStore != null) {
			imageStore.removeAllImages();
		}
		
		if (this.getVisibility() == View.VISIBLE) {
			preloadImagesAroundPageNumber(centrePage());
		}
		repositionContent();
		contentView.invalidate();
		
		// Repeats the repositioning on a later pass of the UI thread, after the height change
		// requested by the first repositionContent, so the redraw uses the new size.
		post(new Runnable() {
			@Override
			public void run() {
				repositionContent();
				redrawContent();
			}
		});
	}
	
	public void setPageSeparation(float separation) {
		if (separation != pageSeparation) {
			pageSeparation = separation;
			repositionContent();
		}
	}
	
	void setPageSize(Size pageSize) {
		this.pageSize = pageSize;
	}

	void setPlaceholderImage(Bitmap placeholderImage) {
		this.placeholderImage = placeholderImage;
	}
	
	public void setPortraitPlaceholderImage(Bitmap portraitPlaceholderImage) {
		if (portraitPlaceholderImage != this.portraitPlaceholderImage) {
			this.portraitPlaceholderImage = portraitPlaceholderImage;
			if (pageOrientation == 2) {
				setPlaceholderImage(portraitPlaceholderImage);
			}
		}
	}
	
	public void setPortraitSize(Size size) {
		portraitSize = size;
	}
	
	private void setContentView(PagedDocThumbnailContentView contentView) {
		this.contentView = contentView;
	}
	
	/**
	 * Used by the scroll callbacks, which only record the offset; calling setFractionalPageNumber
	 * there would set the offset again in the middle of a scroll.
	 */
	private void setFractionalPageNumberObservably(float fractionalPageNumber) {
		// Don't call repositionContent or setPageNumber.
		willChangeValueForKey("fractionalPageNumber");
		this.fractionalPageNumber = fractionalPageNumber;
		didChangeValueForKey("fractionalPageNumber");
	}
	
	private void setPageNumberObservably(int pageNumber) {
		willChangeValueForKey("pageNumber");
		this.pageNumber = pageNumber;
		didChangeValueForKey("pageNumber");
	}
	
	private void setScrollView(PagedDocThumbnailControl scrollView) {
		this.scrollView = scrollView;
	}
	
	private void syncFractionalPageNumber() {
		float fullWidth = pageSize.width * numberOfPages + pageSeparation * (numberOfPages - 1);
		float contentOffsetX = scrollView.contentOffset().x;
		// Example: a fullWidth of 1090 and an offset of 545 give 5.0; with no pages or a zero
		// width, the old value is kept.
		if (fullWidth != 0. /* Prevent division by zero. */) {
			setFractionalPageNumberObservably(contentOffsetX / fullWidth * numberOfPages);
		}
	}
	
	private String variantFromQueueId(String queueId) {
		return queueId.substring(queueId.indexOf('-') + 1);
	}
	
	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}
	
    /**
     * Constructor that is called when inflating a view from XML, supplying
     * the attributes that were specified in the XML file.
     */  
    public PagedDocThumbnailControl(Context context, AttributeSet attrs) {  
        super(context, attrs);
        initControl();       
    }  

	/**
	 * Perform inflation from XML and apply a class-specific base style.
	 * 
	 * @param context
	 *            The Context the view is running in.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view.
	 */
    public PagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);
        // Every constructor ends in initControl, so each has the content view, listeners and
        // delegate in place before use.
        initControl();
    }  

}
