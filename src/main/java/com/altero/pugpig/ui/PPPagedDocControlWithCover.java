/*
 * Presents document pages always in full page mode and hides itself whenever its data source is
 * null or has no pages, showing a cover image in the parent in its place. The cover is sized and
 * placed from the thumbnail band passed to setThumbnailPositionWithTop, and it is placed again on
 * every layoutSubviews. Body classes, custom data, zoom state and progressive updates go through a
 * helper built on this same control. Observer registrations for the mode and thumbnail keys are
 * dropped, and setters for full page mode, page separation and paywall have no effect.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

/*
 * Paged doc control that always stays in full page mode and shows a cover view
 * in place of the pages while there is no content. The shared work is delegated
 * to a PPPagedDocControlHelper.
 */
public class PPPagedDocControlWithCover extends PagedDocControlEx implements PPPagedDocControl {

	/**
	 * After setup this always refers to this control itself; the helper and the orientation
	 * methods act through it.
	 */
	private PagedDocControlEx _pageControl;
	private ImageView _coverView;
	/**
	 * Vertical centre of the thumbnail band, as a fraction of the parent's height.
	 */
	private float _thumbCenter;
	/**
	 * Height of the thumbnail band, as a fraction of the parent's height.
	 */
	private float _thumbScale;
	
	private final PPPagedDocControlHelper helper;
	
	public PPPagedDocControlWithCover (Context context) {
		super(context);
		setup();
		// The helper is built after setup so that it receives a non-null _pageControl.
		helper = new PPPagedDocControlHelper(_pageControl);
	}
	
	public PPPagedDocControlWithCover (Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
		helper = new PPPagedDocControlHelper(_pageControl);
	}

	public PPPagedDocControlWithCover (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
		helper = new PPPagedDocControlHelper(_pageControl);
	}

	/**
	 * A null key counts as unsupported, so adding or removing an observer with a null key does
	 * nothing.
	 */
	private boolean isObserverKeyNotSupported(String keyPath) {
		return keyPath == null ||
			keyPath.equals("fullPageMode") ||
			keyPath.equals("isChangingMode") ||
			keyPath.equals("thumbPageNumber");
	}
	
	private void resetCoverView() {
		if (coverView() == null)
			return;
		
		// The parent is cast to ViewGroup, so this control must sit inside one.
		final float parentHeight = ((ViewGroup)this.getParent()).getHeight(); 
		final float parentWidth = ((ViewGroup)this.getParent()).getWidth(); 
		final float apparentThumbnailHeight = this.thumbScale() * parentHeight;
		// The cover keeps a 3:4 width-to-height ratio. For example, a parent 1000 high with
		// thumbScale 0.4 gives a cover 400 high and 300 wide, and a parent 800 wide then centres
		// it at x = 250.
		final float apparentThumbnailWidth = 0.75f * apparentThumbnailHeight;
		final float apparentThumbnailX = 0.5f * (parentWidth - apparentThumbnailWidth);
		
		final PPTheme theme = PPTheme.currentTheme();
		final float verticalOffset = theme.scaleToDisplayDensity(30) - PPTheme.currentTheme().documentButtonsSpace();
		final float dimension =  Math.round(1.2f * apparentThumbnailHeight);
		// The -dimension*0.5 and +dimension/2 terms cancel, so y = parentHeight*thumbCenter +
		// verticalOffset - half the cover height, less the buttons space on tablets. With
		// thumbCenter 0.5, a parent 1000 high and a cover 400 high, y = 300 + verticalOffset.
		final float apparentThumbnailY = parentHeight * this.thumbCenter() - dimension * 0.5f + verticalOffset + dimension / 2 - 0.5f * apparentThumbnailHeight - (PPTheme.isTablet() ? theme.documentButtonsSpace() : 0);
		
		ViewUtils.setViewFrame(coverView(), new Rect(apparentThumbnailX, apparentThumbnailY, apparentThumbnailWidth, apparentThumbnailHeight));
	}
	
	private void setCoverView(ImageView imageView) {
		this._coverView = imageView; 
	}
	
	private void setThumbCenter(float thumbCenter) {
		this._thumbCenter = thumbCenter;
	}
	
	private void setThumbScale(float thumbScale) {
		this._thumbScale = thumbScale;
	}
	
	private void setup() {
		this._pageControl = this;
		
		this.setBackgroundColor(Color.WHITE);
		
		// Local storage lives in the caches directory
		this.enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
	}
	
	private float thumbCenter() {
		return this._thumbCenter;
	}

	private float thumbScale() {
		return this._thumbScale;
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
		if (isObserverKeyNotSupported(keyPath))
			return;
		else
			super.addObserver(observer, keyPath, options, context);
	}
	
	@Override
	public ImageView coverView() {
		// The cover is created lazily, only once the control has a parent. It goes inside a new
		// RelativeLayout added to that parent, and until then the method returns null, so
		// resetCoverView does nothing.
		if (this._coverView == null && this.getParent() != null) {
			final ViewGroup parent = (ViewGroup)this.getParent();
			final RelativeLayout layout = new RelativeLayout(this.getContext());
			parent.addView(layout);

			this.setCoverView(new ImageView(this.getContext()));
			layout.addView(this.coverView());
		}
		return this._coverView;
	}
	@Override
	public Dictionary customDataDictionary() {
		return helper.customDataDictionary;
	}

	

	@Override
	public void destroy() {
		// Page monitoring is switched off before the helper and the superclass tear down.
		this.setMonitorPageUpdates(false);
		helper.destroy();
		super.destroy();
	}

	@Override
	public boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
		final int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource()); 
		
		// The lookup returns -1 when the token matches no page, and the page is left unchanged.
		if (pageNumber > -1)
			setPageNumber(pageNumber, animated);
		
		return pageNumber > -1;
	}


	@Override
	public boolean isFullPageMode() {
		return true;
	}

	@Override
	public boolean isZoomable() {
		return helper.zoomable;
	}

	@Override
	public void layoutSubviews() {
		super.layoutSubviews();
		this.resetCoverView();
	}

	@Override
	public void releaseMemory() {
	}

	@Override
	public void removeBodyClass(String clss) {
		helper.removeBodyClass(clss);
	}

	@Override
	public void removeObserver(Object observer, String keyPath) {
		if (isObserverKeyNotSupported(keyPath))
			return;
		else
			super.removeObserver(observer, keyPath);
	}

	@Override
	public void setCustomDataDictionary(Dictionary dictionary) {
		helper.setCustomDataDictionary(dictionary);
	}

	@Override
	public void setDataSource(DocumentDataSource source) {
		// Page updates are monitored only while a source is set.
		this.setMonitorPageUpdates(source != null);
		super.setDataSource(source);
		// The control is GONE for a null or empty source. The cover always takes the opposite
		// visibility, and the cover view must already exist, which needs a parent.
		this.setVisibility(source == null || source.numberOfPages() == 0 ? View.GONE : View.VISIBLE);
		this.coverView().setVisibility(this.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		// Placing the cover again here fits it to the new data source state without waiting for
		// the next layout pass.
		this.layoutSubviews();
	}

	@Override
	public void setDelegate(PagedDocControlDelegate delegate) {
		super.setDelegate(delegate);
	}

	@Override
	public void setFullPageMode(boolean fullPageMode, boolean animate) {
		// Do nothing - this should always be true.		
	}

	@Override
	public void setFullPageMode(boolean fullPageMode) {
		// Do nothing - this should always be true.	
	}

	@Override
	public void setPageSeparation(EdgeInsets pageSeparation) {
		// Disallowed
	}

	@Override
	public void setPaywall(PaywallView paywallView) {
		// Disallowed
	}

	@Override
	public void setProgressiveUpdates(Document progressiveDocument) {
		helper.setProgressiveUpdates(progressiveDocument);
	}

	@Override
	public void setThumbnailPositionWithTop(float top, float bottom) {
		// The order of top and bottom does not matter. For example, top 0.3 and bottom 0.7 give
		// scale 0.4 and centre 0.5.
		this.setThumbScale(Math.abs(top - bottom));
		this.setThumbCenter((top + bottom) * 0.5f);
	}

	@Override
	public void setZoomable(boolean zoomable) {
		helper.zoomable = zoomable;
	}
	
	@Override
	public float thumbPageNumber() {
		return this.pageNumber();
	}

	@Override
	public PPUniquePageToken uniqueTokenForCurrentPage() {
		return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), this.pageNumber());
	}

	@Override
	public void updateActiveOrientation() {
		// The orientation is worked out from the control's current width and height.
		_pageControl.currentOrientation = _pageControl.orientationForSize(new Size(this.getWidth(), this.getHeight()));
	}

	@Override
	public boolean goToPageForUniqueToken(PPUniquePageToken token, String relation, boolean animated) {
		// This overload casts the data source to DocumentExtendedDataSource, so a plain source
		// throws ClassCastException here.
		final int page = PPUniquePageToken.pageNumberForUniquePageToken(token, relation, (DocumentExtendedDataSource)dataSource()); 
		if (page > -1) {
			setPageNumber(page, animated);
			return true;
		}
		return false;
	}
	
	@Override
	public PagedDocControlEx innerPagedDocControlEx() {
		return this;
	}

}
