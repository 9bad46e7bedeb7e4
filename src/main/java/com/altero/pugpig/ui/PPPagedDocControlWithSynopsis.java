/*
 * Combines a paged document control, a strip of page thumbnails and a cover image into one view
 * that switches between a full-page reading mode and a thumbnail (synopsis) mode. In thumbnail
 * mode the inner page control is scaled down and centred over the current thumbnail; in full-page
 * mode it fills this view at unit scale and takes touches. Changes to the thumbnail strip's
 * position and to the inner control's page and pane numbers are observed and re-announced to this
 * control's own observers through will/didChangeValueForKey. A confirmed tap on a thumbnail starts
 * an animated zoom, and finishChangingMode completes the switch once the 500 ms animation time has
 * passed. Most of the interface methods delegate to the inner control or to the helper.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.StringUtils;

public class PPPagedDocControlWithSynopsis extends RelativeLayout implements PPPagedDocControl {

    // instance vars
    private PagedDocControlEx _pageControl;
    /**
     * Thumbnail strip drawn beneath the inner control and set as its navigator; hidden when the
     * synopsis is off or there are no pages.
     */
    private PPPagedDocThumbnailControl _thumbnailControl;
    /**
     * Image drawn above everything else; shown 200 ms after a layout with no pages and hidden by
     * any layout that finds pages.
     */
    private ImageView _coverView;
    /**
     * Rounded index of the centred thumbnail; setCurrentThumb only stores values inside the
     * thumbnail range.
     */
    private int _currentThumb;
    /**
     * View being zoomed during a mode change: either the inner control or a temporary image of a
     * thumbnail; null otherwise, and while non-null isFullPageMode is false.
     */
    private View _pinchedView;
    private boolean _isChangingMode;
    /**
     * Thumbnail page height as a fraction of this view's height; while it is 0, layoutSubviews
     * stops after updating the strip's visibility.
     */
    private float _thumbScale;
    /**
     * Vertical centre of the thumbnail strip as a fraction of this view's height.
     */
    private float _thumbCenter;
    /**
     * Size at the last layout with a data source; resetting it to 0x0 forces the strip to be
     * resized on the next layout.
     */
    private Size _lastLayoutSize;
    private float _thumbPageNumber;
    /**
     * Last page number announced to observers; starting at -1 means the first setPageNumber call
     * matching the inner control's page still notifies.
     */
    private int _pageNumber;
    private int _contentBackgroundColor;
    /**
     * Downward shift applied to the scaled control, the temporary thumbnail and the strip: the
     * density-scaled 30 minus the theme's button space, so it is negative when that space is
     * larger.
     */
    private float _yOffset = 0;
    private final Observable.ObservationManager observationManager = new Observable.ObservationManager(this);
    private final PPPagedDocControlHelper helper;
    private ImageView _reflectionView;
    /**
     * When false, fullPageModeRules returns true for any data source with pages and layoutSubviews
     * hides the strip.
     */
    private boolean _showSynopsis = true;
    /**
     * The runnable is kept in a field so layoutSubviews can cancel a pending show with
     * removeCallbacks.
     */
    private final Handler _coverHandler = new Handler(Looper.getMainLooper());
    private final Runnable _showCoverRunnable = this::showCoverView;

    /**
     * setupControl has to run before the helper is built because the helper takes _pageControl,
     * which is null in edit mode.
     */
    public PPPagedDocControlWithSynopsis(Context context) {
        super(context);
        _pageNumber = -1;
        setupControl();
        helper = new PPPagedDocControlHelper(_pageControl);
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs) {
        super(context, attrs);
        _pageNumber = -1;
        setupControl();
        helper = new PPPagedDocControlHelper(_pageControl);
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _pageNumber = -1;
        setupControl();
        helper = new PPPagedDocControlHelper(_pageControl);
    }

    private void showCoverView() {
        coverView().setVisibility(VISIBLE);
    }

    /**
     * Completes an animated mode change; it is posted with the animation's duration and pairs with
     * the willChangeValueForKey sent in setFullPageMode(boolean, boolean).
     */
    private void finishChangingMode(boolean fullPage) {
        if (isPageControlValid()) {
            // A temporary thumbnail image was zoomed, so it is removed and the inner control is
            // moved to the pane the thumbnail strip shows.
            if (pinchedView() != innerPagedDocControlEx()) {
                if(pinchedView() != null)
                    PPViewUtils.removeFromSuperView(pinchedView());
                setPaneNumber(_thumbnailControl.paneNumber());
            }

            if (fullPage) {
                resetPageControl();
                _thumbnailControl.repositionContent();
            } else {
                // Returning to thumbnails keeps the strip on the inner control's current pane.
                _thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());
            }
        }

        // The pinched view is cleared before the notification so that isFullPageMode already gives
        // the final answer to observers.
        setPinchedView(null);
        innerPagedDocControlEx().setUserInteractionEnabled(fullPage);
        setIsChangingMode(false);
        didChangeValueForKey("fullPageMode");
    }

    /**
     * Sizes the cover to the thumbnail page height with a 3:4 width and centres it horizontally;
     * for example, an 800-high, 1000-wide view with thumbScale 0.5 gives height 400, width 300 and
     * left 350.
     */
    private void resetCoverView() {
        // Reset the scale of the view first
        coverView().setScaleX(1);
        coverView().setScaleY(1);

        // We need to set the height first
        float height = getHeight() * thumbScale();
        float width = height * 3 / 4;
        float left = (getWidth() - width) * .5f;

        // The cover is centred vertically on the thumbnail control; on tablets it is raised by the button space.
        PPTheme theme = PPTheme.currentTheme();
        float top = _thumbnailControl.getTop() + _thumbnailControl.getHeight() / 2.f - (0.5f * height) -
                (PPTheme.isTablet() ? theme.documentButtonsSpace() : 0);

        // set the frame.
        ViewUtils.setViewFrame(coverView(), new Rect(left, top, width, height));
    }

    /**
     * Gives false when there is no data source or it has no pages, true when the synopsis is
     * hidden, and otherwise the requested value.
     */
    private boolean fullPageModeRules(boolean wantsFullPageMode) {
        // no data source or it has no pages: never full page mode
        boolean interstitial =  (dataSource() == null || dataSource().numberOfPages() == 0);
        if ( !interstitial ) {
            // no thumbs, must be full page.
            if (!_showSynopsis && dataSource() != null)
                return true;
            return wantsFullPageMode;
        }
        return false;
    }

    private boolean isChangingMode() { return _isChangingMode; }

    /**
     * The inner control counts as usable only once its scroll view exists.
     */
    private boolean isPageControlValid() { return _pageControl != null && _pageControl.scrollView != null; }

    private View pinchedView() { return _pinchedView; }

    /**
     * Undoes thumbnail-mode scaling: it centres the inner control, clears its matrix, sets the
     * scale to 1 and re-enables touches.
     */
    private void resetPageControl() {
        // go back to normal  position
        Point center = new Point(getWidth() / 2, getHeight() / 2);
        PPViewUtils.setCenter(innerPagedDocControlEx(), center);
        innerPagedDocControlEx().getMatrix().reset();
        innerPagedDocControlEx().setScaleX(1.0f);
        innerPagedDocControlEx().setScaleY(1.0f);
        innerPagedDocControlEx().setUserInteractionEnabled(true);
    }

    private int contentBackgroundColor() { return _contentBackgroundColor; }

    private void setContentBackgroundColor(int value) {
        _contentBackgroundColor = value;
    }

    private void setCoverView(ImageView value) {
        _coverView = value;
    }

    private void setCurrentThumb(int value) {
        // Out-of-range values are dropped; with 5 thumbs, both -1 and 5 leave the current value
        // unchanged.
        if (value != _currentThumb && value >= 0 && value < _thumbnailControl.numberOfThumbs()) {
            _currentThumb = value;
        }
    }

    private void setFractionalPageNumber(float value) {
        // A different value is passed to the inner control, whose change is observed; an equal
        // value still produces a will/did pair on this control's key.
        if (innerPagedDocControlEx().fractionalPageNumber() != value) {
            innerPagedDocControlEx().setFractionalPageNumber(value);
        } else {
            willChangeValueForKey("fractionalPageNumber");
            didChangeValueForKey("fractionalPageNumber");
        }
    }

    private void setFractionalPaneNumber(float value) {
        if (innerPagedDocControlEx().fractionalPaneNumber() != value) {
            innerPagedDocControlEx().setFractionalPaneNumber(value);
        } else {
            willChangeValueForKey("fractionalPaneNumber");
            didChangeValueForKey("fractionalPaneNumber");
        }
    }

    private void setIsChangingMode(boolean value) {
        // Notifies only on an actual change, and hides the reflection for as long as a mode change
        // is in progress.
        if (value != _isChangingMode) {
            willChangeValueForKey("isChangingMode");
            _isChangingMode = value;
            // hide the reflection while changing modes
            if(reflectionView() != null) {
                reflectionView().setVisibility(value ? View.GONE : View.VISIBLE);
            }
            didChangeValueForKey("isChangingMode");
        }
    }

    private void setPageControl(PagedDocControlEx value) {
        _pageControl = value;
    }

    /**
     * Invoked by name with a 0.2 s delay from observeValueForKeyPath; a fractional page of 3.6
     * rounds to page 4, and the -1 used when there is no data source is ignored by
     * setPageNumber(int).
     */
    private void setPageNumberFromThumbnailPage() {
        //called only if 200ms have passed since last scroll
        if (_thumbnailControl != null && _pageControl != null) {
            setPageNumber(dataSource() == null ? -1 : Math.round(_thumbnailControl.fractionalPageNumber()));
        }
    }

    private void setPaneNumber(int value) {
       setPaneNumber(value, false);
    }

    private void setPinchedView(View value) {
        _pinchedView = value;
    }

    private ImageView reflectionView() { return _reflectionView; }

    private void setReflectionView(ImageView value) { _reflectionView = value; }

    private void setThumbCenter(float value) {
        _thumbCenter = value;
    }

    private void setThumbPageNumber(float value) {
        // Observers are told only when the rounded page under the thumbnails changes.
        if (_thumbPageNumber != value) {
            willChangeValueForKey("thumbPageNumber");
            _thumbPageNumber = value;
            didChangeValueForKey("thumbPageNumber");
        }
    }

    private void setThumbScale(float value) {
        _thumbScale = value;
    }

    private void setupControl() {
        // In the layout editor only the application is initialised, and every child stays null.
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
            return;
        }

        _yOffset = PPTheme.currentTheme().scaleToDisplayDensity(30) - PPTheme.currentTheme().documentButtonsSpace();

        setPageControl(new PagedDocControlEx(getContext()));
        // Local storage for the inner control's web content is kept under the caches directory.
        innerPagedDocControlEx().enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
        setCoverView(new ImageView(getContext()));
        _thumbnailControl = new PPPagedDocThumbnailControl(getContext());

        innerPagedDocControlEx().setNavigator(_thumbnailControl);
        innerPagedDocControlEx().setBackgroundColor(Color.WHITE); // We definitely need the background on the inner control
        // The inner control starts without touch input and at 0.01 scale, so it is in thumbnail
        // state until layoutSubviews gives it the real thumbnail scale.
        innerPagedDocControlEx().setUserInteractionEnabled(false);

        innerPagedDocControlEx().setScaleX(0.01f);
        innerPagedDocControlEx().setScaleY(0.01f);

        // Only confirmed single taps select a thumbnail, so the first tap of a double tap does not
        // switch modes.
        _thumbnailControl.addGestureListener(new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return tapHandler(e);
            }
        });

        // These registrations feed observeValueForKeyPath, and destroy removes them with the same
        // keys.
        _thumbnailControl.addObserver(this, "fractionalThumbNumber", 0, null);
        innerPagedDocControlEx().addObserver(this, "paneNumber", 0, null);
        innerPagedDocControlEx().addObserver(this, "pageNumber", 0, null);
        innerPagedDocControlEx().addObserver(this, "fractionalPageNumber", 0, null);

        // destroy removes this layoutSubviews action with the same event value.
        innerPagedDocControlEx().addActionForControlEvents(this, "layoutSubviews", 2);

        // the last added view is drawn on top.
        addView(_thumbnailControl);
        addView(innerPagedDocControlEx());
        addView(coverView());

        // This goes through the override below, so this view becomes transparent and white is
        // passed to the inner control and its children.
        setBackgroundColor(Color.WHITE);

        _lastLayoutSize = new Size(0, 0);
    }

    private void suspendSnapshotting() {
        // Stops and then restarts snapshotting while the thumbnails scroll, restarting only when
        // the inner control has a data source with pages.
        if(_pageControl.shouldSnapshot) {
            _pageControl.stopSnapshotting(); // suspend
            if (_pageControl.dataSource() != null && _pageControl.numberOfPages() > 0) {
                _pageControl.startSnapshotting(); // resume
            }
        }
    }

    /**
     * A tap in the inner control's bounds zooms the inner control itself; any other tap on a
     * thumbnail scrolls the strip to it and zooms a temporary image of that thumbnail into
     * full-page mode.
     */
    private boolean tapHandler(MotionEvent gesture) {
        // Convert the position on screen to the local position in the thumbnail itself
        Point point = new Point(gesture.getX(), gesture.getY() + _thumbnailControl.getY());

        // Check that the coordinate is within the bounds of the thumbnail that is loaded.
        // Could be above it or below it
        int thumb = _thumbnailControl.thumbNumberForPoint(point, this);
        // -1 means the tap missed every thumbnail, and taps are ignored while a zoom is already
        // under way.
        if (thumb != -1 && pinchedView() == null) {
            // Check if the point is in the page scroller itself.
            boolean isSinglePage = PPViewUtils.rectContainsPoint(PPViewUtils.bounds(innerPagedDocControlEx()), point);

            if (isSinglePage)
                setPinchedView(innerPagedDocControlEx());
            else {
                // move automatically to the tapped thumb number
                _thumbnailControl.setThumbNumber(thumb);

                // create a special view that we use for a moment
                setPinchedView(thumbnailForCurrentPage());
                addView(pinchedView());
            }
            setFullPageMode(true, true);
            return true;
        }
        return false;
    }

    private float thumbCenter() { return _thumbCenter; }

    private float thumbScale() { return _thumbScale; }

    /**
     * Builds a view-sized image of the current thumbnail, centred on that thumbnail plus _yOffset
     * and scaled by thumbScale, so it overlays the thumbnail exactly before being zoomed up; it
     * falls back to plain white when no bitmap is available.
     */
    private ImageView thumbnailForCurrentPage() {
        Bitmap fullThumb = _thumbnailControl.imageForCurrentThumb();

        // use an imageView based on the fullThumb
        ImageView view = new ImageView(getContext());
        ViewUtils.setViewFrame(view, new Rect(0, 0, getWidth(), getHeight()));

        if (fullThumb != null) {
            view.setImageBitmap(fullThumb);
        } else {
            view.setBackgroundColor(Color.WHITE);
        }
        // center
        Point theCenter = _thumbnailControl.centerForThumbNumber(_thumbnailControl.thumbNumber(), this);
        theCenter.y += _yOffset;

        PPViewUtils.setCenter(view, theCenter);

        // scale
        view.setScaleX(thumbScale());
        view.setScaleY(thumbScale());
        return view;
    }

    @Override
    public int activeOrientation() {
        return _pageControl.currentOrientation;
    }

    @Override
    public void addBodyClass(String clss) {
        helper.addBodyClass(clss);
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observationManager.addObserver(observer, keyPath, options, context);
    }

    @Override
    public ImageView coverView() { return _coverView; }

    @Override
    public Dictionary customDataDictionary() {
        return helper.customDataDictionary;
    }

    @Override
    public DocumentDataSource dataSource() { return innerPagedDocControlEx().dataSource; }

    /**
     * Each step is null-checked; it removes the observers and action added in setupControl, stops
     * monitoring and cancels delayed scroll and page-sync calls still pending.
     */
    @Override
    public void destroy() {
        if (_thumbnailControl != null) {
            _thumbnailControl.removeObserver(this, "fractionalThumbNumber");
        }

        helper.destroy();

        if (_pageControl != null) {
            _pageControl.setMonitorPageUpdates(false);
            _pageControl.removeObserver(this, "paneNumber");
            _pageControl.removeObserver(this, "pageNumber");
            _pageControl.removeObserver(this, "fractionalPageNumber");
            _pageControl.removeActionForControlEvents(this, "layoutSubviews", 2);
            _pageControl.destroy();

            PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(_pageControl, "scrollViewDidScroll", null);
        }

        PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(this, "setPageNumberFromThumbnailPage", null);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observationManager.didChangeValueForKey(key);
    }

    @Override
    public float fontSize() {
        return innerPagedDocControlEx().fontSize();
    }

    @Override
    public float fractionalPageNumber() {
        return innerPagedDocControlEx().fractionalPageNumber;
    }

    @Override
    public float fractionalPaneNumber() {
        return innerPagedDocControlEx().fractionalPaneNumber;
    }

    public boolean fullPageMode() {
        return isFullPageMode();
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        // -1 means the token matched no page; the result reports whether a page change was
        // requested.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        if (pageNumber > -1) {
            setPageNumber(pageNumber, animated);
        }
        return pageNumber > -1;
    }

    @Override
    public DocumentImageStore imageStore() {
        return _pageControl.imageStore();
    }

    @Override
    public void initFontSizeFromUserDefaults() {
        innerPagedDocControlEx().initFontSizeFromUserDefaults();
    }

    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return _pageControl;
    }

    @Override
    public boolean isFullPageMode() {
        // True only when no zoom is pending, the inner control is at unit scale (identity matrix
        // or scaleX of 1) and a data source is set.
        return pinchedView() == null && (innerPagedDocControlEx().getMatrix().isIdentity() || innerPagedDocControlEx().getScaleX() == 1.0f) && innerPagedDocControlEx().dataSource() != null;
    }

    @Override
    public boolean isZoomable() {
        return helper.zoomable;
    }

    /**
     * Lays out the strip, the inner control, its reflection and the cover; it runs from onLayout
     * and again after every data source change.
     */
    @Override
    public void layoutSubviews() {
        // no data source, or zero pages, we can't layout anything
        boolean hasPages = (dataSource() != null && dataSource().numberOfPages() != 0);
        _thumbnailControl.setHidden(! (_showSynopsis && hasPages));

        // when scale is 0 we can't layout the control anyway
        float thumbScale = thumbScale();
        if(thumbScale == 0) {
            return;
        }

        Size viewSize = new Size(getWidth(), getHeight());

        // we only need to do things if the viewSize has changed
        boolean changeSize = viewSize.equals(_lastLayoutSize);

        if (!changeSize) {
            // our thumbnail control is always the width of ourself.
            _thumbnailControl.setPageSize(new Size(Math.round(viewSize.width * this.thumbScale()), Math.round(viewSize.height * this.thumbScale())));

            _thumbnailControl.setPageOrientation(innerPagedDocControlEx().orientationForSize(viewSize));
            // The strip is 1.2 times the page height; with a 400 page, a 0.5 centre on an 800 view
            // and a 20 offset it is 480 high at y = 400 - 240 + 20 = 180.
            float height = Math.round(_thumbnailControl.pageSize().height * 1.2f);
            float y = (viewSize.height * thumbCenter()) - (height *  0.5f) + _yOffset;

            Rect rect = new Rect(0, y, viewSize.width, height);
            ViewUtils.setViewFrame(_thumbnailControl, rect);
        }

        if (dataSource() != null) {
            // set our frame exactly
            ViewUtils.setViewFrame(innerPagedDocControlEx(), new Rect(0, 0, getWidth(), getHeight()));
            // make invisible if the document has no pages
            innerPagedDocControlEx().setVisibility(hasPages ? VISIBLE : GONE);
            if (pinchedView() == null && !isFullPageMode()) {
                if (!changeSize) {
                    // thumbnail contains a scaled down version of the scrollcontrol
                    float scale = _thumbnailControl.pageSize().height / (float) innerPagedDocControlEx().getHeight();
                    innerPagedDocControlEx().setScaleX(scale);
                    innerPagedDocControlEx().setScaleY(scale);
                }

                // set the center
                Point center = _thumbnailControl.centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
                // lower down to better show the buttons
                center.y += _yOffset;
                PPViewUtils.setCenter(innerPagedDocControlEx(), center);

                // Move the reflection to just beneath the center
                int reflectionY = 0;
                if(reflectionView() != null)
                    reflectionY = reflectionView().getHeight();
                // The reflection is moved down by half the page height plus half its own height,
                // so it sits just under the scaled page.
                center.y += _thumbnailControl.pageSize().height * 0.5f + reflectionY * 0.5f;
                PPViewUtils.setCenter(reflectionView(), center);
            }

            _lastLayoutSize = new Size(getWidth(), getHeight());

        } else {
            // With no data source only the orientation is refreshed and _lastLayoutSize keeps its
            // value.
            updateActiveOrientation();
        }

        if(hasPages) {
            // Any pending show is cancelled first so that a cover posted during an earlier empty
            // layout does not appear over pages.
            _coverHandler.removeCallbacks(_showCoverRunnable);
            coverView().setVisibility(GONE);
        }
        else {
            // Show the cover view after a fifth of a second.
            // With no pages this is posted on every layout; the cover stays hidden while pages
            // exist.
            _coverHandler.postDelayed(_showCoverRunnable, 200);
        }

        if (pinchedView() != coverView()) {
            resetCoverView();
        }

    }

    @Override
    public int numberOfPages() { return _pageControl.numberOfPages; }

    @Override
    public int numberOfPanes() { return innerPagedDocControlEx().numberOfPanes(); }

    /**
     * A thumbnail scroll in thumbnail mode schedules a replaceable delayed page sync and keeps the
     * inner control and reflection centred over the current pane; every scroll updates the current
     * thumb and page and restarts snapshotting. Inner control changes are passed through the
     * setters, which re-announce them on this control.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object == _thumbnailControl) {
            if (keyPath.equals("fractionalThumbNumber")) {
                if (!isFullPageMode()) {
                    // Use a delayed selector so subsequent changes will cancel this one
                    PPDispatchUtils.performNewSelectorAfterDelay(this, "setPageNumberFromThumbnailPage", null, 0.2f);
                    // set the center
                    Point center = _thumbnailControl.centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
                    // lower down to better show the buttons
                    center.y += _yOffset;
                    PPViewUtils.setCenter(innerPagedDocControlEx(), center);
                    // reflection view
                    if (reflectionView() != null) {
                        center.y += _thumbnailControl.pageSize().height * 0.5f + reflectionView().getHeight() * 0.5f;
                        PPViewUtils.setCenter(reflectionView(), center);
                    }
                }

                setCurrentThumb(Math.round(_thumbnailControl.fractionalThumbNumber()));
                setThumbPageNumber(Math.round(_thumbnailControl.fractionalPageNumber()));

                suspendSnapshotting();
            }
        } else if (object == innerPagedDocControlEx()) {
            switch (keyPath) {
                case "paneNumber":
                    setPaneNumber(innerPagedDocControlEx().paneNumber());
                    break;
                case "pageNumber":
                    setPageNumber(innerPagedDocControlEx().pageNumber());
                    break;
                case "fractionalPaneNumber":
                    setFractionalPaneNumber(innerPagedDocControlEx().fractionalPaneNumber());
                    break;
                case "fractionalPageNumber":
                    setFractionalPageNumber(innerPagedDocControlEx().fractionalPageNumber());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass lays out children only when there is a data source, while layoutSubviews
        // always runs so the strip visibility and cover are updated.
        if(dataSource() != null) {
            super.onLayout(changed, l, t, r, b);
        }
        layoutSubviews();
    }

    @Override
    public int pageNumber() {
        return innerPagedDocControlEx().pageNumber();
    }

    @Override
    public int paneNumber() { return innerPagedDocControlEx().paneNumber(); }

    @Override
    public void releaseMemory() {
        if (innerPagedDocControlEx() != null && innerPagedDocControlEx().imageStore() != null) {
            innerPagedDocControlEx().imageStore().releaseMemory();
        }
        if (_thumbnailControl != null) {
            _thumbnailControl.releaseMemory();
        }
    }

    @Override
    public void removeBodyClass(String clss) {
        helper.removeBodyClass(clss);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) { observationManager.removeObserver(observer, keyPath);   }

    @Override
    public void restorePosition(Object pos) {
        innerPagedDocControlEx().restorePosition(pos);
    }

    @Override
    public Object savePosition() {
        return innerPagedDocControlEx().savePosition();
    }

    @Override
    public void setBackgroundColor(int color) {
        // This view stays transparent and the colour goes to the inner control, its scroll view
        // and its web view, so the thumbnails behind show through.
        super.setBackgroundColor(Color.TRANSPARENT);
        setContentBackgroundColor(color);
        innerPagedDocControlEx().setBackgroundColor(contentBackgroundColor());

        // do all our kids too
        if (innerPagedDocControlEx().scrollView != null) {
            innerPagedDocControlEx().scrollView.setBackgroundColor(contentBackgroundColor());
        }
        if (innerPagedDocControlEx().mainWebView != null) {
            innerPagedDocControlEx().mainWebView.setBackgroundColor(contentBackgroundColor());
        }

    }

    @Override
    public void setCustomDataDictionary(Dictionary value) {
        helper.setCustomDataDictionary(value);
    }

    @Override
    public void setDataSource(DocumentDataSource theDataSource) {
        // turn on and off monitoring depending on whether we have a datasource or not.
        setMonitorPageUpdates(theDataSource != null);

        // set the document to be showing
        innerPagedDocControlEx().setDataSource(theDataSource);

        // layout after a change of data source
        _lastLayoutSize = new Size(0, 0);

        // sort out the pages in the thumbnails - otherwise just an empty stack
        if (theDataSource == null || theDataSource.numberOfPages() == 0) {
            _thumbnailControl.setDataSource(null);
            _thumbnailControl.setNumberOfPages(0);
            innerPagedDocControlEx().setVisibility(GONE);
        }

        _thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());

        layoutSubviews();
    }

    @Override
    public void setDelegate(PagedDocControlDelegate newDelegate) {
        innerPagedDocControlEx().setDelegate(newDelegate);
    }

    @Override
    public void setFontSize(float newFontSize) {
        innerPagedDocControlEx().setFontSize(newFontSize);
    }

    /**
     * Switches mode at once with no animation, after applying fullPageModeRules to the request.
     */
    @Override
    public void setFullPageMode(boolean value) {
        boolean fullPageMode = fullPageModeRules(value);
        willChangeValueForKey("fullPageMode");

        // Only the active view stays visible to accessibility: the page control in full-page mode,
        // the thumbnails otherwise.
        if(_thumbnailControl != null)
            _thumbnailControl.setImportantForAccessibility(fullPageMode ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        if (_pageControl != null)
            _pageControl.setImportantForAccessibility(fullPageMode ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        if (fullPageMode) {
            resetPageControl();
            _thumbnailControl.repositionContent();
        } else {
            // scale the page control down to the thumbnail size
            float scale = 1.0f;
            // Scales to the thumbnail page height, for example 400 / 800 = 0.5; a zero height
            // keeps scale 1.
            int height = innerPagedDocControlEx().getHeight();
            if (height != 0) {
                scale = _thumbnailControl.pageSize().height / height;
            }
            innerPagedDocControlEx().setScaleX(scale);
            innerPagedDocControlEx().setScaleY(scale);
            Point center = _thumbnailControl.centerForThumbNumber(_thumbnailControl.thumbNumber(), this);
            PPViewUtils.setCenter(innerPagedDocControlEx(), center);
            _thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());
        }

        // Removes any temporary thumbnail image and moves the inner control to the strip's pane,
        // but only when a data source exists.
        if (pinchedView() != innerPagedDocControlEx()) {
            if (pinchedView() != null)
                PPViewUtils.removeFromSuperView(pinchedView());
            if (dataSource() != null)
                setPaneNumber(_thumbnailControl.paneNumber());
        }

        setPinchedView(null);
        innerPagedDocControlEx().setUserInteractionEnabled(fullPageMode);
        didChangeValueForKey("fullPageMode");
    }

    /**
     * Changes full page mode, animated by the ZoomAnimation code when requested.
     *
     * @param value whether full page mode is wanted
     * @param animated whether to animate the change
     */
    @Override
    public void setFullPageMode(boolean value, boolean animated) {
        // Acts only when the mode differs from the current one or a tap has already set a pinched
        // view, which makes isFullPageMode false.
        if (!animated) {
            setFullPageMode(value);
        } else {
            if (value != isFullPageMode() || pinchedView() != null) {
                final boolean fullPageMode = fullPageModeRules(value);

                willChangeValueForKey("fullPageMode");

                // the view to scale
                if(pinchedView() == null) {
                    // Without a pinched view from a tap, the inner control itself is zoomed.
                    setPinchedView(innerPagedDocControlEx());
                }

                // Ensure that user interaction is disabled during animation
                innerPagedDocControlEx().setUserInteractionEnabled(false);

                setIsChangingMode(true);
                float scale = 1.0f;
                Point center;
                // Full-page zooms to scale 1 at the view centre; thumbnail mode zooms to the
                // thumbnail page height at the centre lowered by _yOffset.
                if (fullPageMode) {
                    // center of screen
                    center = new Point((float) getWidth() * 0.5f, getHeight() * 0.5f);
                } else {
                    // calculate the new scroll control size
                    float height = innerPagedDocControlEx().getHeight();
                    if (height != 0) {
                        scale = _thumbnailControl.pageSize().height / height;
                    }
                    center = new Point((float) getWidth() * 0.5f, ((float) getHeight() * 0.5f) + _yOffset);
                }

                if(_thumbnailControl != null)
                    _thumbnailControl.setImportantForAccessibility(fullPageMode ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                if (_pageControl != null)
                    _pageControl.setImportantForAccessibility(fullPageMode ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

                Animation animation = new PPAnimation.ZoomAnimation(pinchedView(), scale, center);
                animation.setDuration(500);

                // finish the mode change once the animation is over
                Handler mHandler = new Handler(Looper.getMainLooper());
                // The finish is posted after the animation duration on the main looper, with no
                // animation listener involved.
                mHandler.postDelayed(() -> finishChangingMode(fullPageMode),  animation.getDuration());

                pinchedView().startAnimation(animation);
            }
        }
    }

    @Override
    public void setImageStore(DocumentImageStore value) {
        _pageControl.setImageStore(value);
    }

    @Override
    public void setImageViewingEnabled(boolean value) {
        innerPagedDocControlEx().setImageViewingEnabled(value);
    }

    @Override
    public void setMonitorPageUpdates(boolean value) {
        innerPagedDocControlEx().setMonitorPageUpdates(value);
    }

    @Override
    public void setPageNumber(int pageNumber) {
        // Does nothing with no data source or a page past the end; with 10 pages, 10 is ignored.
        if(dataSource() != null && dataSource().numberOfPages() > pageNumber) {
            setPageNumber(pageNumber, false);
        }
    }

    @Override
    public void setPageSeparation(EdgeInsets value) {
        _thumbnailControl.setPageSeparation(value);
    }

    @Override
    public void setProgressiveUpdates(Document document) {
        helper.setProgressiveUpdates(document);
    }

    @Override
    public void setScrollEnabled(boolean value) {
        innerPagedDocControlEx().setScrollEnabled(value);
    }

    /**
     * Hiding the synopsis resets the scale and forces full-page mode, while showing it leaves the
     * mode unchanged.
     */
    public void setShowSynopsis(boolean value) {
        _showSynopsis = value;
        if (!value) {
            innerPagedDocControlEx().setScaleX(1.0f);
            innerPagedDocControlEx().setScaleY(1.0f);
            setFullPageMode(true);
        }
    }

    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        // top and bottom are fractions of the view height; 0.3 and 0.7 give scale 0.4 and centre
        // 0.5.
        setThumbScale(Math.abs(top - bottom));
        setThumbCenter((top + bottom) * 0.5f);
    }

    @Override
    public void setUserInteractionEnabled(boolean value) {
        innerPagedDocControlEx().setUserInteractionEnabled(value);
    }

    @Override
    public void setZoomable(boolean value) {
        helper.zoomable = value;
    }

    @Override
    public void startSnapshotting() {
        innerPagedDocControlEx().startSnapshotting();
    }

    @Override
    public void stopSnapshotting() {
        innerPagedDocControlEx().stopSnapshotting();
    }

    @Override
    public float thumbPageNumber() { return _thumbPageNumber; }

    @Override
    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
    }

    @Override
    public void updateActiveOrientation() {
        // The orientation comes from this view's current size as judged by the inner control.
        _pageControl.currentOrientation = _pageControl.orientationForSize(new Size(getWidth(), getHeight()));
    }

    @Override
    public void willChangeValueForKey(String key) {
        observationManager.willChangeValueForKey(key);
    }

    // Overloaded method.
    private void setPaneNumber(int thePaneNumber, boolean animated) {
        // don't do anything if we haven't got a document
        if (innerPagedDocControlEx().dataSource() != null) {
            // Negative panes are clamped to 0; no data source means nothing happens.
            if (thePaneNumber < 0) {
                thePaneNumber = 0;
            }
            // A different pane is passed to the inner control only when it is below the page
            // count; the observed paneNumber change then calls back here with an equal value. An
            // equal value syncs the thumbnails, recentres them and notifies.
            if (innerPagedDocControlEx().paneNumber != thePaneNumber) {
                if (dataSource() != null && dataSource().numberOfPages() > thePaneNumber) {
                    innerPagedDocControlEx().setPaneNumber(thePaneNumber, animated);
                }
            } else {
                willChangeValueForKey("paneNumber");
                _thumbnailControl.setNumberOfPages(innerPagedDocControlEx().numberOfPanes());
                _thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());
                // center the thumbnails on the chosen view
                _thumbnailControl.repositionContent();
                didChangeValueForKey("paneNumber");
            }
        }
    }

    @Override
    public void setPageNumber(int pageNumber, boolean animated) {
        // A different page is passed to the inner control after its current page is recorded; once
        // the pages match, a page not yet announced is notified, and in full-page mode the
        // thumbnails are recentred on it.
        if (innerPagedDocControlEx().pageNumber != pageNumber) {
            _pageNumber = _pageControl.pageNumber;
            _pageControl.setPageNumber(pageNumber, animated);
        } else if (_pageNumber != pageNumber) {
            willChangeValueForKey("pageNumber");
            _pageNumber = pageNumber;
            if (isFullPageMode()) {
                _thumbnailControl.setPaneNumber(innerPagedDocControlEx().paneNumber());
                // center the thumbnails on the chosen view
                _thumbnailControl.repositionContent();
            }
            didChangeValueForKey("pageNumber");
        }
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken uniqueToken, String alternateRelation, boolean animated) {
        // This overload needs the data source to be a DocumentExtendedDataSource, as it resolves
        // the token through an alternate relation.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniqueToken, alternateRelation, (DocumentExtendedDataSource) dataSource());
        if (pageNumber > -1) {
            setPageNumber(pageNumber, animated);
            return true;
        }
        return false;
    }

    @Override
    public void setPaywall(PaywallView paywall) {
    }
}
