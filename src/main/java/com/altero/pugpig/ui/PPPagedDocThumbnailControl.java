/*
 * Shows a horizontally scrolling strip of page thumbnails, one fixed-width slot per page, inside a
 * ScrollView whose content view is re-framed around the visible offset whenever the viewport nears
 * its edge. Scrolling keeps a fractional thumb number in step with the offset and reports it to
 * observers, and a second after scrolling stops the strip snaps to the nearest whole thumb. Full
 * page images come from a data source, are scaled to the page size off the main thread, and are
 * saved on the main thread into an in-memory store. A queue of request ids blocks duplicate
 * requests, and a version counter drops results that arrive after the size or source changed.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class PPPagedDocThumbnailControl extends RelativeLayout implements ScrollViewDelegate, PagedDocControlNavigator, Control, Observable
          {

public PPPagedDocThumbnailControl(Context context)
    {
    super(context);
    initControl();
    }
public PPPagedDocThumbnailControl(Context context, AttributeSet attrs)
    {
    super(context, attrs);
    initControl();
    }
public PPPagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);
    initControl();
    }
    
/**
 * Runs off the main thread, from the data source callback or the global queue. Scaling happens
 * here only when there is an image, a store, a positive page size and no cached thumbnail yet; the
 * save is posted to the main queue, which checks again because another request may have filled the
 * slot meanwhile.
 */
private void buildThumbnailFromImage(Bitmap image, final int finalPage, final int orientation, final int queueVersion) {
    final Bitmap finalThumbimage;
    final String finalVariant = variantFromOrientation(orientation);
    if (image != null && _imageStore != null && !_imageStore.hasImageForPageNumber(finalPage, finalVariant) && _pageSize != null && _pageSize.width > 0 && _pageSize.height > 0)
        finalThumbimage = BitmapUtils.createScaledBitmap(image, _pageSize);
    else
        finalThumbimage = null;
    
    Dispatch.mainQueue().post(new Runnable() {
        @Override
        public void run() {
            // A version mismatch means the page size or data source changed after the request
            // began, so the result is discarded. When the version still matches, the queue id is
            // removed whether or not anything was saved, so the page can be requested again.
            if (queueVersion == _preloadQueueVersion && _imageStore != null && _imagePreloadQueue != null)
                {
                if (finalThumbimage != null && !_imageStore.hasImageForPageNumber(finalPage, finalVariant))
                    {
                    _imageStore.saveImage(finalThumbimage, finalPage, finalVariant);
                    redrawContent();
                    }
                _imagePreloadQueue.remove(queueIdForPageNumber(finalPage, finalVariant));
                }}
    });
}

/**
 * Rounds the fractional position to the nearest thumb and clamps it below at 0 and above at
 * numberOfThumbs().
 */
private int centerThumb()
    {
    int tn = Math.round(fractionalThumbNumber());
    if (tn < 0) tn = 0;
    if (tn > numberOfThumbs()) tn = numberOfThumbs();
    return tn;
    }
/**
 * The scroll bars are hidden and the content view is added inside the scroll view. _thumbNumber
 * starts at -1 so that a first setThumbNumber(0) passes its changed-value check. lastLayoutSize
 * records the size at construction, so the first onLayout with a different size runs
 * layoutSubviews.
 */
private void initControl()
    {
    setSnapEnabled(true);
    
    setPageSize(new Size(0, 0));
    _pageSeparation = new EdgeInsets(0, 0, 0, 0);
    
    _thumbNumber = -1;
    setScrollView(new ScrollView(getContext()));
    _scrollView.setDelegate(this);
    _scrollView.setVerticalScrollBarEnabled(false);
    _scrollView.setHorizontalScrollBarEnabled(false);
    ViewUtils.addSubview(this, _scrollView, new Rect(0, 0, getWidth(), getHeight()), ViewUtils.FlexibleWidth | ViewUtils.FlexibleHeight);
    
    setContentView(new PPPagedDocThumbnailContentView(getContext()));
    _contentView.setControl(this);
    _contentView.setBackgroundColor(Color.TRANSPARENT);
    _scrollView.addView(_contentView);
    setPageSeparation(new EdgeInsets(0, 0, 0, 0));
    lastLayoutSize.width = getWidth();
    lastLayoutSize.height = getHeight();
    }
    
/**
 * Does its work only when the control's size differs from the last size seen, so plain relayouts
 * do nothing; it then reloads nearby thumbs, resets content size and offset, and redraws.
 */
private void layoutSubviews() {
    tempLayoutSize.width = getWidth();
    tempLayoutSize.height = getHeight();
    if (!lastLayoutSize.equals(tempLayoutSize)) {
        lastLayoutSize.width = tempLayoutSize.width;
        lastLayoutSize.height = tempLayoutSize.height;
        
        preloadImagesForThumbNumber(centerThumb());
        repositionContent();
        redrawContent();
    }
}

/**
 * With leftInsertWidth() returning 0, this always returns 0, so offsets map to thumbs as offset
 * divided by the slot width.
 */
private float leftAdjustment()
    {
    float lep = leftInsertWidth();
    if (lep != 0)
        lep -= (getWidth() - fullWidth()) * 0.5f;
    return lep;
    }
private float leftInsertWidth()
    {
    return 0;
    }
/**
 * Total width of all thumb slots, e.g. 10 thumbs with 100-pixel slots gives 1000.
 */
private float mainWidth()
    {
    int n = numberOfThumbs();
    return fullWidth() * n;
    }
/**
 * Called about one second after scrolling ends; the delayed call names this method by string, so a
 * rename must change those strings too.
 */
private void parkTheScrollView()
    {
    syncFractionalThumbNumber();
    preloadImagesForThumbNumber(centerThumb());
    redrawContentIfNeeded();
    if (_snapEnabled)
        {
        snapToClosestThumb();
        }
    else
        {
        preloadImagesForThumbNumber(centerThumb());
        redrawContentIfNeeded();
        }
    }
    
/**
 * Request ids have the form "page-variant", e.g. page 4 in orientation 1 gives "4-1". The id stays
 * in the queue while the request is in flight.
 */
private void preloadImageForThumbNumber(Integer n) {
    final int finalPage = pageNumberForThumbNumber(n);
    if (finalPage >= 0) {
        final String variant = variantFromOrientation(_pageOrientation);
        final String queueId = queueIdForPageNumber(finalPage, variant);
        final int finalOrientation = _pageOrientation;
        final int activePreloadQueueVersion = _preloadQueueVersion;
        if (_imagePreloadQueue != null && !_imagePreloadQueue.contains(queueId) && _imageStore != null && !_imageStore.hasImageForPageNumber(finalPage, variant))
            {
            _imagePreloadQueue.add(queueId);
            // A false return means the data source did not take the asynchronous request, so the
            // image is fetched synchronously here and scaled on a background queue. If that yields
            // nothing, the id is removed so a later preload can retry.
            if (!_dataSource.threadedImageForPageNumber(finalPage, variant, 0, new RunnableWith<Bitmap>() {
                @Override
                public void run(Bitmap image) {
                    if (activePreloadQueueVersion == _preloadQueueVersion) {
                        buildThumbnailFromImage(image, finalPage, finalOrientation, activePreloadQueueVersion);
                    }
                }
            })) {
                final Bitmap finalImage = _dataSource.imageForPageNumber(finalPage, variant, 2);
                if (finalImage != null) {
                    Dispatch.globalQueue(0).post(new Runnable() {
                        @Override
                        public void run() {
                            buildThumbnailFromImage(finalImage, finalPage, finalOrientation, activePreloadQueueVersion);
                        }
                    });
                } else
                    _imagePreloadQueue.remove(queueId);
                    }
            }
        }
}

/**
 * Loads thumbs within 9 of n on each side and evicts those farther out. E.g. n=5 with 30 thumbs:
 * steps 0..9 load 5, 6 and 4, ..., 14 and -4; steps 10..29 evict 15..34 and -5..-24. Out-of-range
 * numbers map to page -1 and are ignored by both callees.
 */
private void preloadImagesForThumbNumber(int n)
    {
    int r = 9;
    for (int i = 0; i < numberOfThumbs(); i++)
        {
        if (i <= r)
            {
            preloadImageForThumbNumber(n + i);
            if (i != 0) preloadImageForThumbNumber(n - i);
            }
        else
            {
            removeImageForThumbNumber(n + i);
            removeImageForThumbNumber(n - i);
            }
        }
    }
/**
 * Thumbs and pages map one to one; anything outside [0, _numberOfPages) gives -1.
 */
private int pageNumberForThumbNumber(int n)
    {
    if (n < 0 || n >= _numberOfPages)
        return -1;
    else
        return n;
    }
private String queueIdForPageNumber(int page, String variant)
    {
    return StringUtils.machineFormat("%d-%s", page, variant);
    }
/**
 * Does nothing while the control is not visible. Otherwise the content view is placed to cover
 * nine slots to the left of the current offset and spans the control width plus eighteen slots.
 * E.g. offset 500, slot width 100, control width 400: it starts at -400 and is 2200 wide.
 */
private void redrawContent()
    {
    if (getVisibility() == View.VISIBLE)
        {
        Size controlSize = new Size(getWidth(), getHeight());
        float fw = fullWidth();
        int framesPerSegment = 9;
        Rect newFrame = new Rect(_scrollView.contentOffset().x - framesPerSegment * fw, 0, controlSize.width + fw * (framesPerSegment * 2), controlSize.height);
        ViewUtils.setViewFrame(_contentView, newFrame);
        _contentView.invalidate();
        }
    }
    
/**
 * Redraws only when the visible range [offset, offset + control width] is not fully covered by the
 * content view's current horizontal extent.
 */
private void redrawContentIfNeeded()
    {
    float cl = _contentView.getLeft();
    float cr = _contentView.getLeft() + _contentView.getWidth();
    float sl = _scrollView.contentOffset().x;
    float sr = _scrollView.contentOffset().x + getWidth();
    if ((cl > sl) || (cr < sr))
        redrawContent();
    }
    
private void removeImageForThumbNumber(int n) {
    int pageNumber = pageNumberForThumbNumber(n);
    String variant;
    if ((pageNumber >= 0) && _imageStore != null) {
        variant = variantFromOrientation(_pageOrientation);
        if (_imageStore != null)
            _imageStore.removeImageForPageNumber(pageNumber, variant);
    }
}

/**
 * Space after the last slot so it can sit in the middle, e.g. (400 - 100) / 2 = 150.
 */
private float rightHorizontalPadding()
    {
    return (getWidth() - fullWidth()) * 0.5f;
    }
private void setContentView(PPPagedDocThumbnailContentView value)
    {
    _contentView = value;
    }
/**
 * Observers registered for "fractionalThumbNumber" are notified only when the value actually
 * changes.
 */
private void setFractionalThumbNumber(float value)
    {
    if (value != _fractionalThumbNumber)
        {
        String key = "fractionalThumbNumber";
        willChangeValueForKey(key);
        _fractionalThumbNumber = value;
        didChangeValueForKey(key);
        }
    }
    
private void setImageStore(DocumentImageStore value)
    {
    _imageStore = value;
    }
    
private void setScrollView(ScrollView value)
    {
    _scrollView = value;
    }
    
/**
 * Animates to the nearest whole thumb; positions below 0.5 go straight to offset 0. Otherwise the
 * offset is the rounded thumb times the slot width plus the left adjustment, e.g. 2.6 with
 * 100-pixel slots rounds to 3, giving 300.
 */
private void snapToClosestThumb()
    {
    float leader = leftAdjustment();
    int n = numberOfThumbs();
    float mw = mainWidth();
    float newOffset;
    if (fractionalThumbNumber() < 0.5f)
        {
        newOffset = 0;
        }
    else
        {
        newOffset = Math.round(fractionalThumbNumber());
        newOffset /= n;
        newOffset *= mw;
        newOffset += leader;
        }
    _scrollView.setContentOffset(new Point(newOffset, 0), true);
    }
    
/**
 * The offset is mapped back to a fractional thumb as (offset - left adjustment) / mainWidth *
 * pages, e.g. offset 250, 10 pages, 100-pixel slots: 250 / 1000 * 10 = 2.5. An empty content width
 * or zero pages gives 0 and avoids a division by zero.
 */
private void syncFractionalThumbNumber()
    {
    int n = numberOfPages();
    if (_scrollView.contentSize().width == 0 || n == 0)
        setFractionalThumbNumber(0.0f);
    else
        {
        float lef = leftAdjustment();
        float mw = mainWidth();
        float o = (_scrollView.contentOffset().x - lef);
        o /= mw;
        o *= n;
        setFractionalThumbNumber(o);
        }
    }
    
private int thumbNumberForPageNumber(int newPageNumber) {
    if (newPageNumber < 0 || newPageNumber >= _numberOfPages)
        return -1;
    else
        return newPageNumber;
    }
/**
 * The orientation's decimal form keys thumbnails in the store, so each orientation caches
 * separately.
 */
private String variantFromOrientation(int orientation) {
    return StringUtils.machineFormat("%d", orientation);
    }
//---------------------------------------------//
//		Control Interface Implementation	   //
//---------------------------------------------//
private final Control.EventManager em = new Control.EventManager(this);

@Override
public void addActionForControlEvents(Object target, String action, int events)
    {
    em.addActionForControlEvents(target, action, events);
    }
/**
 * Gestures are detected on the inner scroll view, which covers the control.
 */
public void addGestureListener(GestureDetector.OnGestureListener listener)
    {
    _scrollView.addGestureListener(listener);
    }
@Override
public void removeActionForControlEvents(Object target, String action, int events)
    {
    em.removeActionForControlEvents(target, action, events);
    }
public void sendActionsForControlEvent(int controlEvent, Object sender)
    {
    em.sendActionsForControlEvents(controlEvent, sender);
    }
@Override
public void sendActionsForControlEvents(int controlEvents)
    {
    em.sendActionsForControlEvents(controlEvents, this);
    }
//---------------------------------------------//
//		Observable Interface Implementation	   //
//---------------------------------------------//
private final Observable.ObservationManager om = new Observable.ObservationManager(this);

@Override
public void setFractionalPageNumber(float value)
    {
    }
@Override
public void addObserver(Object observer, String keyPath, int options, Object context)
    {
    om.addObserver(observer, keyPath, options, context);
    }
@Override
public void removeObserver(Object observer, String keyPath)
    {
    om.removeObserver(observer, keyPath);
    }
@Override
public void willChangeValueForKey(String key)
    {
    om.willChangeValueForKey(key);
    }
@Override
public void didChangeValueForKey(String key)
    {
    om.didChangeValueForKey(key);
    }
//---------------------------------------------//
//			Public Interface Implementation		  //
//---------------------------------------------//
public Point centerForPaneNumber(int pn, View targetView)
    {
    return centerForThumbNumber(thumbNumberForPageNumber(pn), targetView);
    }
/**
 * The slot's left edge plus left padding, less the left separation, plus half the page width; e.g.
 * n=2, slot 100, padding 150, separation 10, page width 120 gives 200 + 150 - 10 + 60 = 400. The y
 * is half targetView's height, and the point is converted between targetView and scroll view
 * coordinates.
 */
public Point centerForThumbNumber(int n, View targetView)
    {
    float x = n * fullWidth() + leftHorizontalPadding() - _pageSeparation.left + _pageSize.width * 0.5f;
    float y = targetView.getHeight() * 0.5f;
    return PPViewUtils.convertPoint(targetView, new Point(x, y), _scrollView);
    }
@Override
public DocumentImageStore dataSource()
    {
    return _dataSource;
    }
@Override
public float fractionalPageNumber()
    {
    int pn = pageNumberForThumbNumber(Math.round(fractionalThumbNumber()));
    if (_imageStore == null || pn < 0)
        {
        return 0;
        }
    else
        {
        return pn;
        }
    }
public float fractionalThumbNumber()
    {
    return _fractionalThumbNumber;
    }
/**
 * Slot width: page width less left and right separation, e.g. 120 - 10 - 10 = 100.
 */
public float fullWidth()
    {
    float result = _pageSize.width;
    result -= _pageSeparation.left;
    result -= _pageSeparation.right;
    return result;
    }
/**
 * Reads the full image from the data source, not the cached thumbnail, for the current
 * orientation.
 */
public Bitmap imageForCurrentThumb()
    {
    int pn = pageNumberForThumbNumber(thumbNumber());
    String variant = variantFromOrientation(_pageOrientation);
    return _dataSource.imageForPageNumber(pn, variant);
    }
/**
 * Padding that puts a single slot in the middle of the control, e.g. (400 - 100) / 2 = 150, and
 * never less than leftInsertWidth().
 */
public float leftHorizontalPadding()
    {
    float result = (getWidth() - fullWidth()) * 0.5f;
    float liw = leftInsertWidth();
    if (result < liw)
        result = liw;
    return result;
    }
// ---- Page Control Navigator ----
@Override
public void newImageForPageNumber(int newPageNumber, int orientation)
    {
    String variant = variantFromOrientation(orientation);
    _imageStore.removeImageForPageNumber(newPageNumber, variant);
    if (orientation == _pageOrientation)
        if (Math.abs(centerThumb() - thumbNumberForPageNumber(newPageNumber)) <= 2)
            {
            preloadImagesForThumbNumber(centerThumb());
            redrawContent();
            }
    }
@Override
public int numberOfPages()
    {
    return _numberOfPages;
    }
public int numberOfThumbs()
    {
    return _numberOfPages;
    }
@Override
protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    super.onLayout(changed, left, top, right, bottom);
    layoutSubviews();
    }
//---------------------------------------------//
//				Public Accessors
//---------------------------------------------//
@Override
public int pageNumber()
    {
    return _pageNumber;
    }
@Override
public int pageOrientation()
    {
    return _pageOrientation;
    }
public EdgeInsets pageSeparation()
    {
    return _pageSeparation;
    }
public Size pageSize()
    {
    return _pageSize;
    }
public int paneNumber()
    {
    return pageNumberForThumbNumber(_thumbNumber);
    }
/**
 * Keeps up to seven thumbnails (center ±3, clamped to the valid range) across the store's own
 * memory release by copying them out first and saving them back after. E.g. center 1 with 10
 * thumbs keeps thumbs 0..4 in array slots 0..4.
 */
public void releaseMemory()
    {
    if (_imageStore == null)
        return;
    int tn = centerThumb();
    
    int rangeLower = Math.max(tn - 3, 0);
    int rangeUpper = Math.min(tn + 3, numberOfThumbs() - 1);
    
    Bitmap[] bitmaps = new Bitmap[7];
    
    for (int i = rangeLower; i <= rangeUpper; i++) {
        int pn = pageNumberForThumbNumber(i);
        String variant = variantFromOrientation(_pageOrientation);
        bitmaps[i - rangeLower] = _imageStore.imageForPageNumber(pn, variant);
    }
    
    _imageStore.releaseMemory();
    
    for (int i = rangeLower; i <= rangeUpper; i++) {
        if (bitmaps[i - rangeLower] != null) {
            int pn = pageNumberForThumbNumber(i);
            String variant = variantFromOrientation(_pageOrientation);
            _imageStore.saveImage(bitmaps[i - rangeLower], pn, variant);
        }
    }
}

/**
 * The content width is n slots plus left and right padding, e.g. 10 × 100 + 150 + 150 = 1300, so
 * the first and last slots can each be centered. Unlike snapping, the offset follows the unrounded
 * fractional position and is set without animation. n == 0 avoids a division by zero.
 */
public void repositionContent()
    {
    // This will position the scroll view and its content
    // such that the content of _scrollView.width is correct and
    // that the left-most content element is under the left-hand
    // edge of the control.
    
    // This should be all the reasonable useful content
    // n pages offset by the left lead
    // offset by the left parking adjustment (when we snap to the left margin)
    
    int n = numberOfThumbs();
    float mainContentWidth = n == 0 ? 0 : mainWidth();
    float newOffset;
    if (n == 0 || fractionalThumbNumber() < 0.5f)
        newOffset = 0;
    else
        {
        newOffset = fractionalThumbNumber() / n;
        newOffset *= mainContentWidth;
        newOffset += leftAdjustment();
        }
    float credit = leftHorizontalPadding() + rightHorizontalPadding();
    Size subContentSize = new Size(mainContentWidth + credit, getHeight());
    _scrollView.setContentSize(subContentSize);
    _scrollView.setContentOffset(new Point(newOffset, 0), false);
    }
//---------------------------------------------//
//		Scroll View Delegate Implementation		//
//---------------------------------------------//
@Override
public void scrollViewDidEndDecelerating(ScrollView scrollView)
    {
    Dispatch.performSelectorAfterDelay(this, "parkTheScrollView", null, 1.0);
    }
@Override
public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate)
    {
    // When deceleration follows, scrollViewDidEndDecelerating schedules the park instead.
    if (!willDecelerate)
        Dispatch.performSelectorAfterDelay(this, "parkTheScrollView", null, 1.0);
    }
@Override
public void scrollViewDidScroll(ScrollView scrollView)
    {
    // Keeps the fractional position and the drawn range in step with every offset change.
    syncFractionalThumbNumber();
    redrawContentIfNeeded();
    }
@Override
public void scrollViewWillBeginDecelerating(ScrollView scrollView)
    {
    }
@Override
public void scrollViewWillBeginDragging(ScrollView scrollView)
    {
    // A park pending from an earlier scroll must not snap the strip while the user is dragging.
    Dispatch.cancelPreviousPerformRequestsWithSelector(this, "parkTheScrollView", null);
    redrawContentIfNeeded();
    }
@Override
public void setDataSource(DocumentImageStore value)
    {
    // A new source gets a fresh thumbnail store and queue, and the version bump makes results
    // still arriving from the old source get discarded. Clearing the source removes both, which
    // stops any further preloading.
    if (value != _dataSource)
        {
        _dataSource = value;
        if (_dataSource != null)
            {
            setImageStore(new InMemoryImageStore());
            _imagePreloadQueue = new ArrayList<String>();
            _preloadQueueVersion++;
            }
        else
            {
            setImageStore(null);
            _imagePreloadQueue = null;
            }
        redrawContent();
        }
    }
/**
 * Preloading runs before the view becomes visible, and the redraw after, because redrawContent
 * does nothing while the view is not visible.
 */
public void setHidden(boolean value)
    {
    if (!value)
        preloadImagesForThumbNumber(centerThumb());
    super.setVisibility(value ? GONE : View.VISIBLE);
    if (!value)
        redrawContent();
    }
@Override
public void setNumberOfPages(int value)
    {
    if (value != _numberOfPages)
        {
        _numberOfPages = value;
        // With no pages, the thumb position is reset to 0.
        if (_numberOfPages == 0)
            setThumbNumber(0);
        repositionContent();
        redrawContent();
        }
    }
@Override
public void setPageNumber(int value)
    {
    _pageNumber = value;
    }
@Override
public void setPageOrientation(int value) {
    // Clears both the queue and the cached thumbnails, since they are keyed by the old
    // orientation's variant.
    if (value != _pageOrientation) {
        _pageOrientation = value;
        if (_imagePreloadQueue != null)
            _imagePreloadQueue.clear();
        if (_imageStore != null)
            _imageStore.removeAllImages();
    }
}

public void setPageSeparation(EdgeInsets value)
    {
    if (!value.equals(_pageSeparation))
        {
        _pageSeparation = value;
        repositionContent();
        }
    }
public void setPageSize(Size value)
    {
    // Cached thumbnails were scaled to the old size, so they are dropped, and the version bump
    // discards results still being scaled.
    if (!value.equals(_pageSize))
        {
        _pageSize = value;
        _preloadQueueVersion++;
        if (_imagePreloadQueue != null)
            _imagePreloadQueue.clear();
        if (_imageStore != null)
            _imageStore.removeAllImages();
        }
    }
public void setPaneNumber(int value)
    {
    int tn = thumbNumberForPageNumber(value);
    setThumbNumber(tn);
    }
public void setSnapEnabled(boolean value)
    {
    _snapEnabled = value;
    }
/**
 * _thumbNumber must be set before paneNumber() reads it; the page number is then clamped to at
 * least 0. The fractional position, scroll offset, preloading and drawing all follow the new
 * thumb.
 */
public void setThumbNumber(int value)
    {
    if (value != _thumbNumber)
        {
        _thumbNumber = value;
        setPageNumber(Math.max(paneNumber(), 0));
        setFractionalThumbNumber(value);
        repositionContent();
        preloadImagesForThumbNumber(value);
        redrawContent();
        }
    }
/**
 * Reads the scaled thumbnail cache; this needs a data source set, since _imageStore is null
 * without one.
 */
public Bitmap thumbImageForThumbNumber(int tn) {
    int pn = pageNumberForThumbNumber(tn);
    String variant = variantFromOrientation(_pageOrientation);
    return _imageStore.imageForPageNumber(pn, variant);
    }
    
public int thumbNumber()
    {
    return _thumbNumber;
    }
/**
 * The point is converted into scroll view coordinates and tested against a rectangle made from the
 * control's left and top and the content size. The slot is floor((x - left padding) / slot width),
 * e.g. (420 - 150) / 100 gives 2; results outside the thumb range become -1.
 */
public int thumbNumberForPoint(Point givenPoint, View sourceView)
    {
    Rect boundingRect;
    int result = -1;
    Point scrollPoint = PPViewUtils.convertPoint(_scrollView, givenPoint, sourceView);
    boundingRect = new Rect(this.getLeft(), this.getTop(), _scrollView.contentSize().width, _scrollView.contentSize().height);
    if (PPViewUtils.rectContainsPoint(boundingRect, scrollPoint))
        {
        float x = scrollPoint.x;
        x -= leftHorizontalPadding();
        x /= fullWidth();
        result = (int)Math.floor(x);
        if (result < 0 || result >= numberOfThumbs())
            result = -1;
        }
    return result;
    }

// ---- Instance Variables ----
private PPPagedDocThumbnailContentView _contentView;
/**
 * Scaled thumbnails keyed by page and variant; created by setDataSource and null without a data
 * source.
 */
private DocumentImageStore _imageStore;
/**
 * Supplies the full-size page images that thumbnails are scaled from.
 */
private DocumentImageStore _dataSource;
/**
 * Ids of thumbnail requests in flight, used to avoid requesting the same page and variant twice.
 */
private ArrayList<String> _imagePreloadQueue;
private int _numberOfPages;
private int _pageNumber;
private int _pageOrientation;
private Size _pageSize;
private EdgeInsets _pageSeparation;
private float _fractionalThumbNumber;
private int _thumbNumber;
/**
 * Generation counter captured by each request; bumped by setPageSize and setDataSource so older
 * results are ignored.
 */
private int _preloadQueueVersion;
private ScrollView _scrollView;
private boolean _snapEnabled;

/**
 * Size seen at the last layout pass; layoutSubviews works only when the current size differs.
 */
private final Size lastLayoutSize = new Size(0, 0);
private final Size tempLayoutSize = new Size(0, 0);
    
}
