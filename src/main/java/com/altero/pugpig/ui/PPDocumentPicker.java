package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PPDocumentPicker extends RelativeLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control {
	/**
	 * A single bit, so it can be OR-ed with other control event flags.
	 */
	public static final int UIControlEventPrimaryActionTriggered = 1 << 10;

	/**
	 * Mutable box so findLocation can advance the caller's offsets.
	 */
	private static class FloatRef {
		public float value = 0;
	}

	private static Point _storedLocation = new Point(0, 0); // keep the stored scroll location around for the lifetime of the app, so we can restore it after the docs have been refreshed

	private DocumentPickerSource _controlsManager;
	private Document _selectedDocument;
	private ImageView _selectedCover;
	public boolean showHero;
	private PromoSlot _heroPromo;
	private ArrayList<String> _labelTitles;
	private ScrollView _scrollView;
	private PromoCarousel _promoCarousel;
	private boolean _fullSizeCovers;
	private String _blankErrorMessage;
	private Region _promosRegion;
	private Region _coversRegion;
	private float _gridFixtDim;
	private float _gridFlexDim;
	private ArrayList<PromoSlot> _promoSlots;
	private ArrayList<View> _documentViews;
	private View _noDocsView;
	private final EventManager eventManager = new EventManager(this);
	private PPDocumentPickerScrollDirections _scrollDirection;
	private float _heroWidth;
	private boolean _showCoverButtons;
	private DocumentPickerDelegate _delegate;
	private RunnableWith<Document> coverLongClick = null;
	private int contentInset = 100;
	private final Size lastLayoutSize = new Size(0, 0);
	private final Size tempLayoutSize = new Size(0, 0);
	
	/**
	 * The "document" and "location" keys must match those read in restorePosition.
	 */
	public Dictionary currentPosition() {
		return Dictionary.withObjectsAndKeys(_selectedDocument, "document", _scrollView.contentOffset(), "location");
	}
	
	private boolean coverLongClick(Object objectView) {
		View view = (View)objectView;
		coverLongClick.run(_controlsManager.documentForView(view));
		return true;
	}
	
	/**
	 * Buttons are TextViews and send the primary action. A tap on the cover sends event 2 and
	 * remembers the cover image for scroll restore.
	 */
	private void coverTapped(View sender) {
		View view = sender;
		setSelectedDocument(_controlsManager.documentForView(view));

		// decide what to do based on how the user interacted with us
		if (view instanceof TextView) // one of the buttons is the control reciever now
			sendActionsForControlEvents(UIControlEventPrimaryActionTriggered);
		else {
			_selectedCover = (ImageView)view.findViewWithTag(2);
			sendActionsForControlEvents(2);
		}
	}
	
	private Region coversRegion() {
		return _coversRegion;
	}
	
	/**
	 * The new view is tagged 9, which is how formatView, updatePrimaryButton and the observers
	 * find it. It starts hidden and is shown only while a document is in one of the busy states.
	 */
	private void createProgressBar(View view, ViewGroup cover, Font editionStatusFont) {
		// remove any existing progress view before creating a new one
		PPViewUtils.removeFromSuperView(view.findViewWithTag(5));
		// just for keeping track of state when the cover is loading
		PPProgressView progressView = new PPProgressView(getContext());
		progressView.setTag(9);
		progressView.setFont(editionStatusFont);
		progressView.setText(_labelTitles.get(3));
		progressView.setGravity(Gravity.CENTER);
		ViewUtils.addSubview(cover, progressView, new Rect(0, 0, 100, 100));
		progressView.setVisibility(View.GONE);
	}
	
	private ArrayList<View> documentViews() {
		return _documentViews;
	}
	
	/**
	 * Finds the first grid slot at (flex, fixt) that does not overlap a promo, stepping one cell
	 * along the fixed axis and wrapping to the next row or column when the fixed axis is full. It
	 * moves the caller's offsets, so the next placement continues from the slot found. At fixt 0
	 * the flex offset is clamped to sit after the covers region and the outer gutter, but not past
	 * the promo region.
	 */
	private Rect findLocation(FloatRef flex, FloatRef fixt, float flexDim, float fixtDim) {
		PPTheme theme = PPTheme.currentTheme();
		Rect rect = realignedRectWithRect(new Rect(flex.value, fixt.value, flexDim, fixtDim));
		while (promosRegion().intersectsWithRect(rect)) { // find a slot the promo doesn't hit
			fixt.value += gridFixtDim() + theme.gridGutter();
			if (fixt.value + gridFixtDim() > maxFixtDim()) {
				fixt.value = 0;
				flex.value += gridFlexDim() + theme.gridGutter();
			}
			rect = realignedRectWithRect(new Rect(flex.value, fixt.value, flexDim, fixtDim));
		}
		float margin = theme.gridGutter();
		if (fixt.value == 0) { // go and find furthermost up position (vertical layout) or left position (horizontal layout), which sits below any covers or promos
			if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
				flex.value = Math.min(flex.value, promosRegion().getMaxX() + margin); // don't go past the promo region
				flex.value = Math.max(flex.value, coversRegion().getMaxX() + margin); // stay clear of the covers region
				flex.value = Math.max(flex.value, theme.outerGutter()); // stay to the right of the outer gutter
				rect.origin.x = flex.value;
		    } else {
		    	flex.value = Math.min(flex.value, promosRegion().getMaxY() + margin); // don't go past the promo region
		    	flex.value = Math.max(flex.value, coversRegion().getMaxY() + margin); // stay clear of the covers region
		    	flex.value = Math.max(flex.value, theme.outerGutter()); // stay below the outer gutter
		    	rect.origin.y = flex.value;
		    }
		}
		return rect;
	}
	
	/**
	 * Size across the scroll direction. A layout size of 0 means the full extent. Otherwise it is
	 * cells plus the gutters between them, capped at maxFixtDim(). For example, 2 cells of 150
	 * with a 10 gutter give 310.
	 */
	private int fixtDimForPromo(PromoSlot promo) {
		PPTheme theme = PPTheme.currentTheme();
		// number of grid cells the promo covers in the fixed direction (0 means the whole dimension)
		int cells = scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? promo.layoutHeight() : promo.layoutWidth();
		float fixtDim;
		if (cells == 0)
			fixtDim = maxFixtDim();
		else
			fixtDim = cells * gridFixtDim() + (cells - 1) * theme.gridGutter();
		return (int)(fixtDim > maxFixtDim() ? maxFixtDim() : fixtDim);
	}
	
	/**
	 * Size along the scroll direction. With 0 cells the promo's own aspect ratio, applied to
	 * fixtDim, decides it. With 3 cells of 200 and a 10 gutter it is 620.
	 */
	private int flexDimForPromo(PromoSlot promo, float fixtDim) {
		PPTheme theme = PPTheme.currentTheme();
		// number of grid cells the promo covers in the flex direction (0 means size it from its aspect)
		int cells = scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? promo.layoutWidth() : promo.layoutHeight();
		float flexDim;
		if (cells == 0)
			flexDim = scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? promo.promoWidthForHeight(fixtDim) : promo.promoHeightForWidth(fixtDim);
		else
			flexDim = cells * gridFlexDim() + (cells - 1) * theme.gridGutter();
		return (int)flexDim;
	}
	
	private void formatHeroView(final View view) {
		int contentDimension = this.availableWidth();
		if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
			int carouselHeight = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
			contentDimension = this.availableHeight() - carouselHeight;
		}
		formatView(view, contentDimension, 1);
		
		// add the subscribe button when the documents are ready
		if (_showCoverButtons && this.showHero) {
			// Posted so it runs after layout, when the cover and buttons have real widths.
			view.post(new Runnable() {
				public void run() {
					PPTheme theme = PPTheme.currentTheme();

					View cover = view.findViewWithTag(1);
					View buyButton = view.findViewWithTag(10);
					View subscribeButton = view.findViewWithTag(11);
					if (cover == null || buyButton == null || subscribeButton == null)
						return;
					// The subscribe button is only shown in vertical layout, when a subscription
					// can be bought.
					boolean shouldDisplaySubscribe = _scrollDirection == PPDocumentPickerScrollDirections.Vertical && PPPurchasesManager.sharedManager().canBuySubscription();
					subscribeButton.setVisibility(shouldDisplaySubscribe ? View.VISIBLE : View.GONE);
					// When both buttons show, each gets half the cover less a 16dp gap. A 400 wide
					// cover with a 32px gap gives 184 each, with buy at the left edge and
					// subscribe flush right.
					int maxButtonWidth = (int)(shouldDisplaySubscribe ? (cover.getWidth() - theme.scaleToDisplayDensity(16)) / 2.0f : cover.getWidth());
					int buySize = Math.min(buyButton.getWidth(), maxButtonWidth);
					if (shouldDisplaySubscribe) {
						int buyRight = cover.getRight() - buySize;
						PPViewUtils.setViewFrame(subscribeButton, new Rect(buyRight, buyButton.getTop(), buySize, buyButton.getHeight()));
						PPViewUtils.setViewFrame(buyButton, new Rect(cover.getLeft(), buyButton.getTop(), buySize, buyButton.getHeight()));
					}
				}
			});
		}
	}

	private void formatPrice(Label priceLabel, PPProgressView progressView, float coverWidth, float coverHeight) {
		PPTheme theme = PPTheme.currentTheme();
		float padding = theme.scaleToDisplaySize(10);
		float requiredWidth = coverWidth-padding*3;
//		 what we really need to do is find the maxWidth of the longest string, but for now, we'll settle for this.
//		 it will look a bit funny if the currency symbol is at the very end for long strings with a
//		 currency symbol at the end, such as Kronor (swedish currency)
		Size priceStringSize = PPStringUtils.stringSizeWithLabel( priceLabel.getText(), priceLabel, new Size(requiredWidth, PPStringUtils.stringSizeWithLabel("jP", priceLabel, new Size(Float.MAX_VALUE, Float.MAX_VALUE)).height));
		// The label is pinned to the cover's right edge and sits 1.5 label-heights above the
		// bottom. With coverWidth 300, padding 10 and text 60x20, the frame is (221, coverHeight -
		// 45, 80, 30). The progress view shares this frame so it can replace the price.
		Rect rect = new Rect(coverWidth - (priceStringSize.width + padding*2)+1, coverHeight-(priceStringSize.height+padding)*1.5f, priceStringSize.width + padding*2, priceStringSize.height + padding);
		ViewUtils.setViewFrame(priceLabel, rect);
		ViewUtils.setViewFrame(progressView, rect);
	}
	
	private void formatView(View view) {
		formatView(view, smallCoverSize(_fullSizeCovers), 2);
	}

	/**
	 * @return the size of the formatted view in the flex direction
	 */
	private float formatView(View view, float contentDimension, int type) {
		PPTheme theme = PPTheme.currentTheme();

		View cover = view.findViewWithTag(1);
		ImageView image = (ImageView)cover.findViewWithTag(2);
		View activity = view.findViewWithTag(6);
		Label label = (Label)view.findViewWithTag(3);
		PPProgressView progressView = (PPProgressView)view.findViewWithTag(9);

		// add the vertical space that the label/button element takes up below the cover width
		int labelHeight = (int)theme.documentNameLabelHeight();
		int verticalPadding = PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_gap);
		int buttonGap = _showCoverButtons ? verticalPadding : 0;
		int buttonHeight = _showCoverButtons ? PPTheme.dimenResourceValueInPixels(R.dimen.cover_button_height) : 0;
		int bottomBlockSize = verticalPadding + labelHeight + buttonGap + buttonHeight;
		int onePx = (int)theme.scaleToDisplayDensity(1);
		float coverWidth;
		float coverHeight;
		float alignmentBuffer = 0; // we use this to make sure elements are all centered when we have an inset on a list view

		if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
			// Horizontal covers fill the height left after the label/button block, at a 3:4 ratio.
			// For example, 600 - 100 gives a cover 500 tall and 375 wide.
			coverHeight = contentDimension - bottomBlockSize;
			coverWidth = coverHeight * 0.75f;
		} else {
			// Vertical hero width is a fraction of the available width. Other covers are capped by
			// cover_width_limit. A 300 wide cover is 400 tall, and in a 400 wide slot it is
			// centred by (400 - 300) / 2 = 50.
			float desiredWidthForCover = type == 1 ? _heroWidth * contentDimension : Math.min(contentDimension, PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit));
			coverWidth = desiredWidthForCover;
			coverHeight = coverWidth / 0.75f; // always 0.75 for the moment
			alignmentBuffer = (contentDimension - coverWidth) / 2;
			// in a vertical layout the view is as tall as the cover plus the block below it
			contentDimension = bottomBlockSize + coverHeight;
		}

		// find sizes for buttons
		int buttonWidth = 0;
		if (_showCoverButtons) {
			buttonWidth = PPTheme.dimenResourceValueInPixels(_scrollDirection == PPDocumentPickerScrollDirections.Horizontal ? R.dimen.cover_button_width_a : R.dimen.cover_button_width_b);
			if (PPTheme.isPhone()) {
				float smallCoverSize = smallCoverSize(false);
				//button
				buttonWidth = ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal ) ? (int)( ( smallCoverSize - bottomBlockSize ) * 0.75f ) : (int)Math.min( smallCoverSize, PPTheme.dimenResourceValueInPixels( R.dimen.cover_width_limit ) );
			}
			// The button always stays 1px inside each edge of the cover.
			buttonWidth = Math.min(buttonWidth, (int)coverWidth - (onePx * 2));
		}

		// allow top-level theme first
		Font font = theme.fontForKey("Picker.EditionLabel.Font", 14);
		label.setFont(font);

		// pick colours - fall back to a colour that suits the picker background
		int textColor = theme.colorForKey("Picker.EditionLabel.TextColor");
		// NO_COLOR_PROVIDED is treated as "no colour set", and the text colour is then derived from the
		// picker background.
		if (textColor == ColorUtils.NO_COLOR_PROVIDED)
			textColor = PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));
		label.setTextColor(textColor);

		// In vertical mode a hero or full-size cover takes the whole available width, with the
		// cover centred inside it by alignmentBuffer.
		int frameWidth = _scrollDirection == PPDocumentPickerScrollDirections.Vertical && (_fullSizeCovers || type == 1) ? this.availableWidth() : (int)coverWidth;

		// set up frame
		ViewUtils.setViewFrame(view, new Rect(0, 0, frameWidth, contentDimension));
		ViewUtils.setViewFrame(cover, new Rect(alignmentBuffer, 0, coverWidth, coverHeight));
		ViewUtils.setViewFrame(image, new Rect(0, 0, coverWidth, coverHeight));
		float spinnerSize = theme.scaleToDisplayDensity(24);
		ViewUtils.setViewFrame(activity, new Rect(coverWidth / 2 - spinnerSize, contentDimension / 2 - spinnerSize, 2 * spinnerSize, 2*spinnerSize));
		ViewUtils.setViewFrame(label, new Rect(alignmentBuffer, coverHeight + verticalPadding, coverWidth, labelHeight));

		// colour the new change label
		int statusBackgroundColor = theme.colorForKey(type == 1 ? "Picker.HeroStatusLabel.BackgroundColor" : "Picker.EditionStatusLabel.BackgroundColor");
		int statusTextColor = theme.colorForKey(type == 1 ? "Picker.HeroStatusLabel.TextColor" : "Picker.EditionStatusLabel.TextColor");
		if (statusTextColor == ColorUtils.NO_COLOR_PROVIDED)
			statusTextColor = PPColorUtils.textColorForBackgroundColor(statusBackgroundColor);

		Document doc = _controlsManager.documentForView(view);
		String title = statusForDocument(doc);

		progressView.setCornerRadius((int)theme.buttonCornerRadius());
		progressView.setBackgroundColor(statusBackgroundColor);
		progressView.setTrackImage(PPColorUtils.highlightColorForColor(statusBackgroundColor));
		progressView.setTextColor(statusTextColor);

		if (_showCoverButtons) {
			Button actionButton = (Button)view.findViewWithTag(10);
			// compute the maximum size of the button, and use that. We don't want this to appear wrapped in style buttons
			float buttonLeft = alignmentBuffer+onePx;
			PPViewUtils.setViewFrame(actionButton, new Rect(buttonLeft, coverHeight+labelHeight+buttonGap-onePx*2, buttonWidth, buttonHeight));
			updatePrimaryButton(actionButton, doc, progressView);
		} else {
			Label priceLabel = (Label)view.findViewWithTag(7);
			priceLabel.setText(title);
			formatPrice(priceLabel, progressView, coverWidth, coverHeight);
			priceLabel.setBackgroundColor(statusBackgroundColor);
			priceLabel.setTextColor(statusTextColor);
			int padding = (int)theme.scaleToDisplaySize(5);
			priceLabel.setPadding(padding, padding, padding, padding);
			Label descLabel = (Label)view.findViewWithTag(8);
			descLabel.setVisibility(View.INVISIBLE);
		}

		view.measure(view.getWidth(), view.getHeight());

		// center the view vertically in the scroll view
		PPViewUtils.setViewFrame(view, new Rect(view.getLeft(), view.getTop() + (_scrollView.getHeight() - view.getHeight()) * 0.5f, view.getWidth(), view.getHeight()));

		return _scrollDirection == PPDocumentPickerScrollDirections.Horizontal ? coverWidth : contentDimension;
	}
	
	private float gridFixtDim() {
		return _gridFixtDim;
	}

	private float gridFlexDim() {
		return _gridFlexDim;
	}
	/**
	 * In edit mode the method returns before _scrollView and the controls manager exist, so code
	 * that needs them must keep its own edit-mode guard, as onLayout does.
	 */
	private void initControl() {
		if (isInEditMode()) {
			// Do not construct any threads or services during initialization in edit mode.
			Application.initialiseInEditModeForView(this);
			return;
		}

		PPTheme theme = PPTheme.currentTheme();

		setScrollDirection(theme.booleanForKey("Picker.VerticalLayout", true) ? PPDocumentPickerScrollDirections.Vertical : PPDocumentPickerScrollDirections.Horizontal);
		_fullSizeCovers = theme.booleanForKey("Picker.ShowLargeCovers", false);
		
		lastLayoutSize.width = getWidth();
		lastLayoutSize.height = getHeight();
		
		{
			// indexed by document download state
			ArrayList<String> labels = new ArrayList<String>(Arrays.asList(
					PPStringUtils.get(R.string.pugpig_label_docpicker_new),
					PPStringUtils.get(R.string.pugpig_label_docpicker_updated),
					PPStringUtils.get(R.string.pugpig_label_docpicker_authorising),
					PPStringUtils.get(R.string.pugpig_label_docpicker_downloading),
					PPStringUtils.get(R.string.pugpig_label_docpicker_processing),
					PPStringUtils.get(R.string.pugpig_label_docpicker_downloaded),
					PPStringUtils.get(R.string.pugpig_label_docpicker_clearing),
					PPStringUtils.get(R.string.pugpig_label_docpicker_requiresauthorisation)
				));
			setLabelTitles(labels);
		}

		// 1. Set up the scrollview - it will have the documents and promos as subviews
		_scrollView = new ScrollView(getContext());
		_scrollView.setId(R.id.documentPickerScrollView);
		_scrollView.setDelegate(this);
		ViewUtils.addSubview(this, _scrollView, new Rect(0, 0,  LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_scrollView.setBackgroundColor(Color.TRANSPARENT);
		_scrollView.setHorizontalScrollBarEnabled(false);
		_scrollView.setVerticalScrollBarEnabled(false);
		// add padding so we can show partial scrolls, if we are using that mode
		if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
			// contentInset starts at 100, giving 50 per side until onLayout recomputes it from the
			// width.
			_scrollView.setPadding(0, contentInset/2, 0, contentInset/2);
		} else {
			_scrollView.setPadding(contentInset/2, 0, contentInset/2, 0);
		}
		
		// 2. Show the buttons?
		_showCoverButtons = theme.booleanForKey("Picker.ShowButtons", true);
		_heroWidth = theme.floatForKey("Picker.HeroWidth", 1);

		// 3. Now set up the controls manager
		setControlsManager((DocumentPickerSource)new DocumentPickerSource().init());
		_controlsManager.setDelegate(this);
		_controlsManager.setContext(getContext());
		// The callback is named by string and must match the private authChangeNotification
		// method.
		NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);

		// 4. Add the promo carousel
		_promoCarousel = new PromoCarousel(getContext());
		_promoCarousel.setId(R.id.documentPickerPromoCarousel);
		int maxScreenDimension = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		// The carousel is 10% of the larger screen side. On a 1920px screen that is 192.
		_promoCarousel.desiredHeight = (int)(maxScreenDimension * 0.1f);
		_promoCarousel.setLayoutParams(new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, _promoCarousel.desiredHeight));
		this.addView(_promoCarousel);
		
		resetPromoCarouselVisibility();
	}
	
	/**
	 * Posting to the main looper defers the resize and refresh until the current layout pass has
	 * returned.
	 */
	private void layoutSubviews() {
		resetPromoCarouselVisibility();

		if (_noDocsView != null)
			refreshNoDocuments();
		else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> resizeAndRefreshDocuments());
		}
	}

	private void resizeAndRefreshDocuments() {		
		resizeContent();
		_controlsManager.refreshDocuments();
	}
	
	private void authChangeNotification() {
		// coalesce repeated notifications into a single refresh after a short delay
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "refresh", null);
		Dispatch.performSelectorAfterDelay(this, "refresh", null, 0.2f);
	}
	
	/**
	 * Relies on views() and documents() being parallel lists with matching indices. Documents are
	 * matched by identity, not equals().
	 */
	private View controlsManagerViewForDocument(Document document) {
		ArrayList<View> views = _controlsManager.views();
		ArrayList<Document> documents = _controlsManager.documents();
		if (views != null)
			for (int iIndex = 0; iIndex < documents.size(); iIndex++)
				if (document == documents.get(iIndex))
					return views.get(iIndex);
		return null;
	}
	
	/**
	 * The usable extent across the scroll direction: height when horizontal, width when vertical.
	 */
	private float maxFixtDim() {
		 return scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? availableHeight() : availableWidth();
	}
	
	/**
	 * Covers are placed in document order. A promo slot is inserted once at least spacing() covers
	 * have been placed since the last promo. Because of the counter != 0 check, a promo never
	 * comes before the first cover. After a promo is placed the loop repeats, so several promos
	 * can precede one cover, and each pass ends by placing that cover. Both regions and the grid
	 * sizes only live for this call and are cleared at the end.
	 */
	private void placeViews() {
		 // start by working out covers
		PPTheme theme = PPTheme.currentTheme();
		FloatRef flexOff = new FloatRef();
		FloatRef fixtOff = new FloatRef();
		setPromosRegion(new Region());
		setCoversRegion(new Region());
		
		 // In vertical mode the carousel's strip is marked as taken, so covers start below it.
		 if (_promoCarousel.isHidden() == false && _scrollDirection == PPDocumentPickerScrollDirections.Vertical) {
			 coversRegion().addRect(new Rect(0, 0, availableWidth(), _promoCarousel.desiredHeight));
		 }
		
		if (this.promoSlots() != null) {
			for (PromoSlot slot : promoSlots())
				PPViewUtils.removeFromSuperView(slot);
		}

		int promoIndex = 0;
		int lastPromoIndex = 0;
		int counter = 0;
		float gridDim = 0;
		
		if (documentViews() != null) {
			for (View view : documentViews()) {
				updateGridDimsWithView(view);
				boolean advance = true;

				// if there is a hero, it has to be the first view
				if (heroPromo() != null && view == documentViews().get(0)) {
					float heroFixtDim = fixtDimForPromo(heroPromo());
					float heroFlexDim = flexDimForPromo(heroPromo(), heroFixtDim);
					ViewUtils.setViewFrame(heroPromo(), realignedRectWithRect(new Rect(coversRegion().getMaxY() + theme.outerGutter(), 0, heroFlexDim, heroFixtDim)));
					promosRegion().addRect(new Rect(heroPromo().getLeft(), heroPromo().getTop(), heroPromo().getWidth(), heroPromo().getHeight()));
					coversRegion().addRect(new Rect(heroPromo().getLeft(), heroPromo().getTop(), heroPromo().getWidth(), heroPromo().getHeight()));
				}

				// if we have a promo slot that we want to insert at this position (and there is another one available for us to use) then diverge, otherwise do this following stuff
				while (advance) {
					advance = false;
					// slot.spacing() is compared against covers placed since the last promo, e.g.
					// spacing 4 puts a promo after covers 4, 8, 12.
					if (promoSlots() != null && counter != 0 && promoIndex < promoSlots().size()) {
						 PromoSlot slot = promoSlots().get(promoIndex);
						 if (slot.spacing() <= counter - lastPromoIndex) {
						 	float fixtDim = fixtDimForPromo(slot);
						 	float flexDim = flexDimForPromo(slot, fixtDim);
							if (fixtOff.value + fixtDim > maxFixtDim()) {
								fixtOff.value = 0;
								flexOff.value += theme.gridGutter() + gridDim;
	 						}
							Rect rect = findLocation(flexOff, fixtOff, flexDim, fixtDim);
							promosRegion().addRect(rect);
							scrollView().addView(slot);
							ViewUtils.setViewFrame(slot, rect);
							lastPromoIndex = counter;
							promoIndex++;
							advance = true;
							continue;
						 }
					}
					
					// process the cover
					if (fixtOff.value + gridFixtDim() > maxFixtDim()) {
						fixtOff.value = 0;
						flexOff.value += gridDim + theme.gridGutter();
					}
					Rect rect = findLocation(flexOff, fixtOff, gridFlexDim(), gridFixtDim());
					coversRegion().addRect(rect);
					ViewUtils.setViewFrame(view, rect);
					fixtOff.value += gridFixtDim() + theme.gridGutter();
					gridDim = gridFlexDim();
					counter++;
				};
			}
		}
		
		// memory management
		setPromosRegion(null);
		setCoversRegion(null);
		setGridFixtDim(0);
		setGridFlexDim(0);
	}
	
	private Region promosRegion() {
		return _promosRegion;
	}
	
	/**
	 * Layout maths is done as if scrolling were horizontal: x is the flex (scrolling) axis and y
	 * the fixed axis. In vertical mode the rect is transposed, e.g. Rect(300, 0, 200, 150) becomes
	 * Rect(0, 300, 150, 200). Every rect built from flex/fixt offsets must pass through here.
	 */
	private Rect realignedRectWithRect(Rect rect) {
		if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal)
			return rect;
		else
			return new Rect(rect.origin.y, rect.origin.x, rect.size.height, rect.size.width);
	}
	
	/**
	 * The offset is saved before the refresh so resetScrollPosition can return to it once the last
	 * document is laid out.
	 */
	private void refresh() {
		// grab the current location, so that potentially-long layout processes won't nuke odffsets
		_storedLocation = _scrollView.contentOffset();
		int counter = documents() != null ? documents().size() : 0;
	    if (counter != 0) {
	        // now reassemble the documents and reapply
	        _controlsManager.refreshDocuments();
	        _controlsManager.renderDocuments();
	    } else {
	    	// we need to put up a waiting screen and show the blank message, if one has
	        // been set. but we'll ensure we have one before we set it up.
	    	refreshNoDocuments();
	    }
	}
	
	/**
	 * A null document list shows a spinner. A non-null list with no hero and a non-empty blank
	 * message shows that message on a dimmed rounded panel instead.
	 */
	private void refreshNoDocuments() {
		PPTheme theme = PPTheme.currentTheme();

		// kill the progress view
	    if (_noDocsView != null) {
	        ((ViewGroup)_noDocsView.getParent()).removeView(_noDocsView);
	        setNoDocsView(null);
	    }

		// bring up a progress view, pending refresh
	    if (documents() == null) {
	        ProgressBar progress = new PPProgressBar(getContext());
	        progress.setId(R.id.documentPickerNoDocsProgress);
			Rect rect = new Rect();
			rect.size = new Size(PPTheme.currentTheme().scaleToDisplayDensity(40), PPTheme.currentTheme().scaleToDisplayDensity(40));
			rect.origin.x = (getWidth() - rect.size.width) / 2.0f;
			rect.origin.y = (getHeight() - rect.size.height) / 2.0f;
			ViewUtils.addSubview(this, progress, rect, ViewUtils.FlexibleLeftMargin | ViewUtils.FlexibleRightMargin | ViewUtils.FlexibleTopMargin | ViewUtils.FlexibleBottomMargin);
	        setNoDocsView(progress);
	    }

	    // otherwise, put up a message
	    if (_heroPromo == null && documents() != null && _blankErrorMessage != null && _blankErrorMessage.length() > 0) {
			Rect rect = new Rect(0, 0, getWidth(), getHeight());
			float maxHeight = rect.size.height;
			float maxWidth = rect.size.width * 0.8f;
			int backgroundColor = Color.argb( 0x3f, 0x00, 0x00, 0x00 );
			Font messageFont = theme.fontForKey("Picker.NoDocumentsMessage.Font", 22 );
			String message = _blankErrorMessage;

			// The margin is 3.2% of the picker height, at least 14. A 1000px tall picker gets 32.
			float margin = Math.max(maxHeight * 0.032f, (float)14);
			Size stringSize = StringUtils.stringSizeWithFont(message, messageFont, new Size(maxWidth, maxHeight));

			Rect backgroundRect = new Rect();
			backgroundRect.size.width = stringSize.width + margin*2;
			backgroundRect.size.height = stringSize.height + margin*2;
			backgroundRect.origin.x = (rect.size.width - backgroundRect.size.width) / 2;
			backgroundRect.origin.y = (rect.size.height - backgroundRect.size.height) / 2;

			// add the background view to it as a darker curtain
		    RelativeLayout background = new RelativeLayout(getContext());
		    background.setId(R.id.documentPickerErrorBackground);
			ViewUtils.setViewFrame(background, backgroundRect);
			ViewUtils.addSubview(this, background, backgroundRect, ViewUtils.FlexibleLeftMargin | ViewUtils.FlexibleRightMargin | ViewUtils.FlexibleTopMargin | ViewUtils.FlexibleBottomMargin);
		    background.setBackgroundColor(backgroundColor);
			background.setGravity( Gravity.CENTER );
			ViewUtils.setCornerRadius(background, margin/2);

			// add and label in, ready for messaging
			Label messageLabel = new Label(getContext());
			ViewUtils.setViewFrame(messageLabel, new Rect(margin, margin, stringSize.width, stringSize.height));
			background.addView(messageLabel);
			messageLabel.setText(message);
			messageLabel.setBackgroundColor(Color.TRANSPARENT);
			messageLabel.setTextColor(Color.WHITE);
			messageLabel.setGravity(Gravity.CENTER);
			messageLabel.setEllipsize(TextUtils.TruncateAt.END);
			messageLabel.setMaxLines(0);
			messageLabel.setFont(messageFont);

			setNoDocsView(background);
	    }

	    resizeContent();
	}
	
	private void refreshProgressForDocument(Document document) {
	    // only one view will respond yes to this
	    View doc = controlsManagerViewForDocument(document);
	    if (doc != null) {
	    	PPProgressView progressView = (PPProgressView)doc.findViewWithTag(9);
			if (progressView != null) {
				progressView.setVisibility(document.state() == 3 ? View.VISIBLE : View.GONE);
				progressView.setProgress(document.downloadProgress());
			}
		}
	}

	/**
	 * Horizontal mode only. The top padding makes room for the carousel when it shows, replacing
	 * the padding set in initControl.
	 */
	private void resetPromoCarouselVisibility() {
		if (this._scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
			// only phones have this wacky landscape mode that has such limited height we can't show
			// the carousel
			_promoCarousel.setIsHidden( PPTheme.isPhone() && getWidth() > getHeight() );

			// only the landscape version has to do any repositioning
			int carouselHeightPlusPadding = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
			_scrollView.setPadding(0, carouselHeightPlusPadding + contentInset/2, 0, contentInset/2);
		}
	}
	
	/**
	 * Only runs after a cover has been selected. The stored offset is clamped so it never passes
	 * contentSize minus the visible size, which is the last valid scroll position.
	 */
	private void resetScrollPosition() {
	    // only do this when we have a selected cover generated by a touch position
	    if (_selectedCover != null) {
	    	// get the rect relative to the scroll view
	    	// remember this is the rect of the entire view, not just the cover
	        Rect rect = PPViewUtils.bounds(_scrollView);
	        rect.origin.x = _scrollView.contentOffset().x;
	        rect.origin.y = _scrollView.contentOffset().y;
	        
	        Point selectedPoint = new Point(_selectedCover.getLeft() + _selectedCover.getWidth()*0.5f, _selectedCover.getTop() - _selectedCover.getHeight()*0.5f);
	        if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
	            selectedPoint.y = 0;
	        	selectedPoint.x = _storedLocation.x;
	        	if (selectedPoint.x > _scrollView.contentSize().width - PPViewUtils.bounds(_scrollView).size.width)
	        		selectedPoint.x = _scrollView.contentSize().width - PPViewUtils.bounds(_scrollView).size.width;
	        } else {
	        	selectedPoint.x = 0;
	        	selectedPoint.y = _storedLocation.y;
	        	if (selectedPoint.y > _scrollView.contentSize().height - PPViewUtils.bounds(_scrollView).size.height)
	        		selectedPoint.y = _scrollView.contentSize().height - PPViewUtils.bounds(_scrollView).size.height;
	        }
	        
	        // do the actual scroll
	        _scrollView.setContentOffset(selectedPoint);
	        _storedLocation = _scrollView.contentOffset();
	    }
	}

	/**
	 * Content size is the union of all subview frames plus the outer gutter. It is never smaller
	 * than the available area, so the scroll view always fills the picker.
	 */
	private void resizeContent() {
		PPTheme theme = PPTheme.currentTheme();

		Rect contentBounds = new Rect();
		int counter = _scrollView.numberOfSubviews();
		for (int iIndex = 0; iIndex < counter; iIndex++) {
			View subview = _scrollView.subviewAtIndex(iIndex);
			contentBounds = PPViewUtils.rectUnion(contentBounds, new Rect(subview.getX(), subview.getY(), subview.getWidth(), subview.getHeight()));
		}
		if (_scrollDirection == PPDocumentPickerScrollDirections.Horizontal) {
			_scrollView.setContentSize(new Size(Math.max(contentBounds.size.width + theme.outerGutter(), availableWidth()), availableHeight()));
		} else {
			_scrollView.setContentSize(new Size(availableWidth(), Math.max(contentBounds.size.height + theme.outerGutter(), availableHeight())));
		}
		_controlsManager.renderDocuments();
	}
	
	private PPDocumentPickerScrollDirections scrollDirection() {
		return _scrollDirection;
	}
	
	private ScrollView scrollView() {
		return _scrollView;
	}
	
	private void setControlsManager(DocumentPickerSource controlsManager) {
		_controlsManager = controlsManager;
	}
	
	private void setCoversRegion(Region coversRegion) {
		_coversRegion = coversRegion;
	}
	
	private void setDocumentViews(ArrayList<View> documentViews) {
		_documentViews = documentViews;
	}

	private void setGridFixtDim(float gridFixtDim) {
		_gridFixtDim = gridFixtDim;
	}

	private void setGridFlexDim(float gridFlexDim) {
		_gridFlexDim = gridFlexDim;
	}
		
	private void setLabelTitles(ArrayList<String> labelTitles) {
		_labelTitles = labelTitles;
	}
	
	private void setNoDocsView(View noDocsView) {
		_noDocsView = noDocsView;
	}
	
	private void setPromosRegion(Region promosRegion) {
		_promosRegion = promosRegion;
	}
	
	private void setScrollDirection(PPDocumentPickerScrollDirections scrollDirection) {
		_scrollDirection = scrollDirection;
	}
	
	private void setScrollView(ScrollView scrollView) {
		_scrollView = scrollView;
	}
	
	/**
	 * The view counts as visible if it overlaps the picker's bounds grown by twice their size on
	 * every side. For a 400x800 picker that is x from -800 to 1200 and y from -1600 to 2400.
	 */
	private boolean shouldShowView(View view) {
		 // we check the visibility of this view for purposes of assigning thumbnails
	    // we want to expand the check a bit, we want to redraw the view before
	    // it scrolls into view and we want to redraw visible views that are just off screen
	    Rect rect = new Rect(0, 0, getWidth(), getHeight());
	    return PPViewUtils.rectIntersectsRect(PPViewUtils.rectInset(rect, rect.size.width* -2, rect.size.height * -2), PPViewUtils.convertRect(this, new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()), _scrollView));
	}

	/**
	 * Width or height of one grid cell. With 700 available, a 10 gutter and 3 columns this is (700
	 * - 20) / 3 ≈ 226.7. A preview, or a space below the size limits, always gives one column.
	 */
	private float smallCoverSize(boolean showingPreview) {
		int size;
		int columns = 2;

		if ( _scrollDirection == PPDocumentPickerScrollDirections.Horizontal ) {
			int heightPlusPadding = _promoCarousel.isHidden() ? 0 : _promoCarousel.desiredHeight;
			size = availableHeight() - heightPlusPadding;
			if (size < PPTheme.dimenResourceValueInPixels(R.dimen.cover_width_limit) || showingPreview)
				columns = 1;
		} else {
			size = availableWidth();
			if (size >= PPTheme.dimenResourceValueInPixels(R.dimen.cover_height_limit) && !showingPreview) {
				if (size >= PPTheme.dimenResourceValueInPixels(R.dimen.cover_height_limit_large))
					columns = 3;
			} else {
				columns = 1;
			}
		}

		// split the space into columns with a gutter between each
		return (size - (columns - 1) * PPTheme.currentTheme().gridGutter()) / columns;
	}
	
	/**
	 * With cover buttons the result is the button label: a price, draft, downloaded or get.
	 * Otherwise the result is the status text. An empty result falls back to _labelTitles indexed
	 * by state, and titleKey 7 picks the last label in that list.
	 */
	private String statusForDocument(Document doc) {
	    // the default title is a function of the download state
	    int titleKey = doc.state();

	    if (_showCoverButtons) {
	    	if (!doc.isDraft() && doc.requiresAuthorisation() && !doc.isPurchased() & PPPurchasesManager.sharedManager().canBuySingleDocument(doc))
	    		return PPPurchasesManager.sharedManager().priceStringForDocument(doc);
	    	if (doc.isDraft()) //  Have a special initial draft state to aid development
	    		return PPStringUtils.get(R.string.pugpig_label_docpicker_isdraft);
	    	String firstButton = PPStringUtils.get(R.string.pugpig_label_docpicker_get);
	    	return (titleKey == 5 || titleKey == 1) ? PPStringUtils.get(R.string.pugpig_label_docpicker_downloaded) : firstButton;
	    }

	    String title = null;
	    if (doc.isDraft() && (doc.state() == 0 || doc.state() == 5)) {
	    	title = PPStringUtils.get(R.string.pugpig_label_docpicker_isdraft);
	    } else if (doc.state() == 0 && doc.requiresAuthorisation()) {
	    	if (doc.isPurchased()) {
	    		title = PPStringUtils.get(R.string.pugpig_label_docpicker_isauthorised);
	    	} else {
	    		if (PPDocumentUtils.hasPreview(doc)) {
	    			title = PPStringUtils.get(R.string.pugpig_label_docpicker_preview);
	    		} else {
	    			if (PPPurchasesManager.sharedManager().canBuySingleDocument(doc) || PPPurchasesManager.sharedManager().canLogin() == false) {
	    				titleKey = 7;
	    				title = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
	    			} else {
	    				title = PPStringUtils.get(R.string.pugpig_label_docpicker_login);
	    			}
	    		}
	    	}
	    }

	    // fall back to the label for the download state
	    if (title == null || title.trim().equals(""))
	    	title = _labelTitles.get(titleKey);
	    
	    return title;
	}
	
	private void subscribeTapped() {
		PPPurchasesManager.sharedManager().buySubscription();
	}

	private void updateGridDimsWithView(View view) {
		if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
	        setGridFlexDim(view.getWidth());
	        setGridFixtDim(view.getHeight());
	    }
	    else {
	        setGridFlexDim(view.getHeight());
	        setGridFixtDim(view.getWidth());
	    }
	}
	
	private void updatePrimaryButton(Button primaryButton, Document doc, PPProgressView progressView) {
		// everything is determiend off this string
		String primaryText = statusForDocument(doc);

	    // key the primary button off the state of the throbber
		// we're in download mode
	    if (doc.state() == 3 ||
	    		doc.state() == 2 ||
	    		doc.state() == 4 ||
	    		doc.state() == 6) {
	    	primaryButton.setVisibility(View.GONE);
	     	progressView.setVisibility(View.VISIBLE);
	     	progressView.setAllCaps(true);
	    } else {
	    	primaryButton.setVisibility(View.VISIBLE);
	    	primaryButton.setText(primaryText);
	    	progressView.setVisibility(View.GONE);
	    }
	    // The progress view takes the button's frame so the two swap in place.
	    PPViewUtils.setViewFrame(progressView, PPViewUtils.getViewFrame(primaryButton));
	}

	@Override
	public void addActionForControlEvents(Object target, String method, int automaticControlEvents) {
		eventManager.addActionForControlEvents(target, method, automaticControlEvents);
	}
	
	protected int availableHeight() {
		return _scrollView.getHeight() - _scrollView.getPaddingBottom() - _scrollView.getPaddingTop();
	}
	
	protected int availableWidth() {
		return _scrollView.getWidth() - _scrollView.getPaddingLeft() - _scrollView.getPaddingRight();
	}

    /**
     * Removes the notification observers and detaches the hero and promo slots. After this the
     * controls manager has no documents.
     */
    public void destroy(){
		if (_controlsManager != null) {
			_controlsManager.setDocuments(null);
			NetworkReachability.removeObserver(_controlsManager);
			NotificationCenter.removeObserver(_controlsManager, "KGAuthChangeNotification", null);
		}
		NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);

		// destroy UI
		setHeroPromo(null);
		setPromoSlots(null);

		// clear pointer to selected doc
		if (_selectedDocument != null)
			setSelectedDocument(null);
    }

	public Document documentForView(View view) {
		return _controlsManager.documentForView(view);
	}

	public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource documentPickerSource, Document document, View viewToRender) {
	    // kill the no docs view
	    if (_noDocsView != null) {
	    	((ViewGroup)_noDocsView.getParent()).removeView(_noDocsView);
	        setNoDocsView(null);
	    }

		PPTheme theme = PPTheme.currentTheme();

		// observe the state of the document
		document.addObserver(this, "state", 0, null);
		document.addObserver(this, "downloadProgress", 0, null);

		// add a view to the scroll view
		_scrollView.addView(viewToRender);

		// swap the activity indicator for our own progress bar
		PPViewUtils.replaceViewWithParams(viewToRender.findViewWithTag(6), new PPProgressBar(getContext()));

		// make transparent
		viewToRender.setBackgroundColor(Color.TRANSPARENT);

		// the cover reacts to taps
		ViewGroup coverView = (ViewGroup)viewToRender.findViewWithTag(1);
		coverView.setBackgroundColor(Color.TRANSPARENT);
		coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coverTapped(v);
			}
		});
		if (coverLongClick != null) {
			coverView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return coverLongClick(v);
				}
			});
		}

		// replace the image view with the ripple image view
		ImageView imageView = (ImageView)viewToRender.findViewWithTag(2);
		ViewGroup imageParent = (ViewGroup)imageView.getParent();
		int iIndex = imageParent.indexOfChild(imageView);
		// The ripple view takes the image view's tag, layout params and child index, so later
		// findViewWithTag(2) lookups and the layout still find it.
		RippleImageView ripple = new RippleImageView(getContext());
		ripple.setTag(2);
		ripple.setLayoutParams(imageView.getLayoutParams());
		ripple.setForegroundResource(R.drawable.ripple_image);
		imageParent.removeView(imageView);
		imageParent.addView(ripple, iIndex);
		ripple.setBackgroundColor(Color.TRANSPARENT);

		// Force label to be aligned to the start
		Label label = (Label)viewToRender.findViewWithTag(3);
		label.setGravity(Gravity.START);
		label.setShadowLayer(0, 0, 0, 0);

		ripple.setContentDescription(label.getText());

		Font editionStatusLabelFont = theme.fontForKey("Picker.EditionStatusLabel.Font");

		// if we have buttons below each cover, create the first one
		if (_showCoverButtons) {
			{
				Button primaryActionButton = theme.buttonWithName("Picker.ActionButton", new Rect(0, 0, theme.scaleToDisplayDensity(120), theme.buttonHeight()), theme.colorForKey("Picker.BackgroundColor"));
				primaryActionButton.setTag(10);
				primaryActionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						coverTapped(v);
					}
				});
				((ViewGroup)viewToRender).addView(primaryActionButton);

				// if we have an edition hero, add a subscribe button too
				if (showHero) {
					Button secondaryActionButton = theme.buttonWithName("Picker.SubscribeButton", new Rect(0, 0, theme.scaleToDisplayDensity(120), theme.buttonHeight()), theme.colorForKey("Picker.BackgroundColor"));
					secondaryActionButton.setTag(11);
					secondaryActionButton.setText(PPStringUtils.get(R.string.pugpig_button_docpicker_subscribe));
					secondaryActionButton.setVisibility(View.GONE);
					secondaryActionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							subscribeTapped();
						}
					});
					((ViewGroup)viewToRender).addView(secondaryActionButton);
				}

				// create the progress view and hide it
				createProgressBar(viewToRender, (ViewGroup)viewToRender, editionStatusLabelFont);
			}
		} else {
	        // add a price label and a description view
			{
				Label priceLabel = new Label(getContext());
				priceLabel.setFont(editionStatusLabelFont);
				priceLabel.setGravity(Gravity.CENTER);
				priceLabel.setTag(7);
				priceLabel.setMaxLines(1);
				priceLabel.setEllipsize(TextUtils.TruncateAt.END);
				ViewUtils.addSubview(coverView, priceLabel, new Rect(0, 0, 100, 100));
			}

			// create the progress view and hide it
			createProgressBar(viewToRender, coverView, editionStatusLabelFont);

			// create the new label and hide it (we'll resize it later)
			{
				Label descLabel = theme.labelWithName("Picker.Description", 12, theme.colorForKey("Picker.BackgroundColor"));
				descLabel.setMaxLines(0);
				descLabel.setGravity(Gravity.START);
				descLabel.setBackgroundColor(Color.TRANSPARENT);
				descLabel.setTag(8);
				((ViewGroup) viewToRender).addView(descLabel);
				descLabel.setText(document.description());
				descLabel.setVisibility(View.GONE);
			}
		}

		// remove the refresh button if there is one
		Button staleButton = (Button)viewToRender.findViewWithTag(4);
		if (staleButton != null)
			((ViewGroup)staleButton.getParent()).removeView(staleButton);

		// just let the delegate know that we're done
		if (_delegate != null)
			_delegate.documentPickerDidAddControlsForDocument(this, document, viewToRender);
	}

	/**
	 * Assumes documents are refreshed in index order. Index 0 starts a new view list, and the last
	 * index triggers placement, content sizing and scroll restore. With a single document both
	 * happen in the same call.
	 */
	public void documentPickerSourceDidRefreshDocument(DocumentPickerSource documentPickerSource, Document doc, View view) {
		int docIndex = _controlsManager.documents().indexOf(doc);
		if (docIndex == 0) {
			if ( showHero )
				formatHeroView( view );
			else
				formatView( view );

			// the first view starts a new list
			setDocumentViews(new ArrayList(Collections.singletonList(view)));
		} else {
			// format the current view
			formatView(view);
			documentViews().add(view);
		}

		// commit the view
		boolean hide = shouldShowView(view) == false;
		view.setVisibility(hide ? View.GONE : View.VISIBLE);

		// if we finished, resize and position everything
		if (docIndex == _controlsManager.documents().size() - 1) {
			// now lay out the content
			placeViews();
			resizeContent();
		}

		// select the icon the user selected and set it
		if (doc == _selectedDocument) {
			// The selected cover is looked up again because this view's cover replaces the one
			// held before.
			_selectedCover = (ImageView)view.findViewWithTag(2);
			_selectedCover.setImageBitmap(_selectedDocument.coverImage());
		}

		// in case the delegate wants to do anything
		if (_delegate != null)
			_delegate.documentPickerDidRefreshDocument(this, doc, view);

		// reset to the previously-known scroll position
		if (docIndex == _controlsManager.documents().size() - 1)
			resetScrollPosition();
	}

	public void documentPickerSourceDidRemoveDocument(DocumentPickerSource documentPickerSource, Document document, View viewToRemove) {
	    document.removeObserver(this, "state");
	    document.removeObserver(this, "downloadProgress");

		View coverView = viewToRemove.findViewWithTag(1);
		coverView.setOnClickListener(null);

		if (_showCoverButtons) {
			Button theButton = (Button)viewToRemove.findViewWithTag(10);
			if (theButton != null)
				theButton.setOnClickListener(null);

			if (showHero) {
				Button subscribeButton = (Button)viewToRemove.findViewWithTag(11);
				if (subscribeButton != null)
					subscribeButton.setOnClickListener(null);
			}
		}

	    // it's possible that whoever delegated has messed with the docs:
	    // the delegate tells us whether the view should still be removed
	    boolean shouldRemove = true;
	    if (_delegate != null)
	        shouldRemove = _delegate.documentPickerDidRemoveDocument(this, document, viewToRemove);

	    if (shouldRemove)
	        _scrollView.removeViewInLayout(viewToRemove);
	}

	public void documentPickerSourceWillRenderDocument(DocumentPickerSource documentPickerSource, Document document, View viewToRender) {
	    // we check the visibility of this view for purposes of assigning thumbnails
	    // we want to expand the check a bit, we want to redraw the view before
	    // it scrolls into view and we want to redraw visible views that are just off screen
		boolean hide = shouldShowView(viewToRender) == false;
		viewToRender.setVisibility(hide ? View.GONE : View.VISIBLE);

		if (_delegate != null)
			_delegate.documentPickerWillRenderDocument(this, document, viewToRender, 0.0f);
	}

	@Override
	public ArrayList documents() {
		return _controlsManager.documents();
	}

	public PromoSlot heroPromo() {
		return _heroPromo;
	}

	/**
	 * Keys other than state and downloadProgress trigger a full refresh.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		Document document = (Document)object;

	    // if we're updating state, we want to find the cell corresponding to this document
	    // and update three things
	    // 1. The label
	    // 2. The primary action button
	    // 3. Any determinate progress views
	    if (keyPath.equals("state")) {
	    	View doc = controlsManagerViewForDocument(document);
	        // The view can be missing when the state changes before the source has added controls
	        // for the document.
	        if (doc != null) { // we're executing this on any thread. it's just possible that our state has ticked over and the delegate hasn't yet been called
		        // first the label
	        	PPProgressView progressView = (PPProgressView)doc.findViewWithTag(9);

		        // update the text label of the progress view
		        progressView.setText(_labelTitles.get(document.state()));
	        if (_showCoverButtons) {
	            // handle any change in the primary action button
	        	updatePrimaryButton((Button)doc.findViewWithTag(10), document, progressView);
	        } else {
	        	Size coverSize = new Size(doc.findViewWithTag(1).getWidth(), doc.findViewWithTag(1).getHeight());
	        	Label priceLabel = (Label)doc.findViewWithTag(7);
	        	priceLabel.setText(statusForDocument(document));
	            // we'd like the stateLabel to be the same size as the currency symbol in the price label
	        	formatPrice(priceLabel, progressView, coverSize.width, coverSize.height);
	        	progressView.setVisibility(document.state() == 3 ? View.VISIBLE : View.GONE); // just for keeping track of state
	        }

	        }
	    } else if (keyPath.equals("downloadProgress"))
	        // refresh the progress graphic for the passed-in document
	        refreshProgressForDocument(document);
	    else
	        refresh();
	}
	
	/**
	 * Work is done only when the size differs from the last handled size, so repeated layout
	 * passes at the same size cost nothing.
	 */
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (isInEditMode())
			return;
	
		tempLayoutSize.width = getWidth();
		tempLayoutSize.height = getHeight();
		
		if (!lastLayoutSize.equals(tempLayoutSize)){
			_scrollView.layout(0, 0, getWidth(), getHeight());

			// resize the content insets to match the width of the view
			if (_scrollDirection == PPDocumentPickerScrollDirections.Vertical) {
				float pickerWidthFraction = PPTheme.currentTheme().floatForKey("Picker.Width", PPTheme.isPhone() ? 0.8f : 0.9f);
				// The inset is the share of width outside Picker.Width, split over both sides. A
				// width of 1000 with 0.9 gives 100, so 50 on each side.
				int insetWidth = (int)Math.floor(tempLayoutSize.width - (tempLayoutSize.width * pickerWidthFraction));
				if (insetWidth != contentInset) {
					contentInset = insetWidth;
					_scrollView.setPadding(insetWidth/2, 0, insetWidth/2, 0);
				}
			}
			
			layoutSubviews();
			
			lastLayoutSize.width = tempLayoutSize.width;
			lastLayoutSize.height = tempLayoutSize.height;
		}
	}
	public ArrayList<PromoSlot> promoSlots() {
		return _promoSlots;
	}

	@Override
	public void removeActionForControlEvents(Object target, String method, int automaticControlEvents) {
		eventManager.removeActionForControlEvents(target, method, automaticControlEvents);
	}

	/**
	 * A missing location restores to the top (0, 0).
	 */
	public void restorePosition(Object data) {
		if (data == null)
			return;

	    Dictionary dictionary = (Dictionary)data;
	    Document document = (Document)dictionary.objectForKey("document");
	    Point location = (Point)dictionary.objectForKey("location");
	    _storedLocation = location != null ? location : new Point(0, 0);
	    setSelectedDocument(document);
	}
	
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
    }

    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerating) {
    }

    /**
     * In vertical mode the carousel slides up by its own height once the list leaves the top, and
     * back when it returns to 0.
     */
    public void scrollViewDidScroll(ScrollView scrollView) {
    	if (_scrollDirection == PPDocumentPickerScrollDirections.Vertical) {
            if (_scrollView.getScrollY() > 0 && _promoCarousel.getTranslationY() == 0) {
            	_promoCarousel.animate().translationY(_promoCarousel.getHeight() * -1).start();
            } else if (_scrollView.getScrollY() == 0 && _promoCarousel.getTranslationY() != 0) {
            	_promoCarousel.animate().translationY(0).start();
            }
        }
        // With zero delay the render runs after this scroll callback has returned.
        Dispatch.performSelectorAfterDelay(_controlsManager, "renderDocuments", null, 0);
    }

	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
    }

    public void scrollViewWillBeginDragging(ScrollView scrollView) {
    }
    
	public Document selectedDocument() {
		return _selectedDocument;
	}

	public void sendActionsForControlEvent(int controlEvents, Object systemEvent) {
		eventManager.sendActionsForControlEvents(controlEvents, systemEvent);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		eventManager.sendActionsForControlEvents(controlEvents, this);
	}

	public void setBannerPromos(ArrayList<PromoSlot> value) {
		_promoCarousel.setPromos(value);
	    resetPromoCarouselVisibility();
	}
	
	public void setBlankErrorMessage(String blankErrorMessage) {
		_blankErrorMessage = blankErrorMessage;
	}

	public void setContentOffset(Point contentOffset) {
		_scrollView.setContentOffset(contentOffset);
	}

	public void setCoverLongClick(RunnableWith<Document> onLongClick) {
		this.coverLongClick = onLongClick;
	}
	
	public void setDelegate(DocumentPickerDelegate delegate) {
		_delegate = delegate;
	}

	/**
	 * The selection is cleared only when a new non-null list no longer contains it. The empty
	 * state is refreshed even when the list is unchanged.
	 */
	public void setDocuments(@SuppressWarnings("rawtypes") ArrayList documents) {
		if (PPArrayUtils.arraysAreEqual(documents, _controlsManager.documents()) == false) {
			// now deal with any selections
			if (_selectedDocument != null && documents != null && documents.contains(_selectedDocument) == false)
				setSelectedDocument(null);

			_controlsManager.setDocuments(documents);
		}
		
		int docCount = documents() != null ? documents().size() : 0;
	    if (docCount == 0)
	        refreshNoDocuments();
	}
	
	/**
	 * The new hero is detached from any current parent first, because an Android view can have
	 * only one parent.
	 */
	public void setHeroPromo(PromoSlot heroPromo) {
		if (heroPromo != _heroPromo) {
			if (_heroPromo != null)
				PPViewUtils.removeFromSuperView(_heroPromo);
			if (heroPromo != null)
				PPViewUtils.removeFromSuperView(heroPromo);

			_heroPromo = heroPromo;

			if (_heroPromo != null)
				_scrollView.addView(heroPromo);
		}
	}
		
	/**
	 * A shallow copy is kept, so later changes to the caller's list do not affect layout. Old
	 * slots are detached here and re-added in placeViews.
	 */
	public void setPromoSlots(ArrayList<PromoSlot> promoSlots) {
		// make a copy of the passed-in array
		// we only do this if we're not being asked to set the variable to itself (eg setPromoSlots(_promoSlots))
		if (promoSlots != _promoSlots) {
			if (PPArrayUtils.arraysAreEqual(promoSlots, _promoSlots) == false) {

				// remove the old promo slots from their parent views
				if (_promoSlots != null)
					for (View promoSlot : _promoSlots)
						PPViewUtils.removeFromSuperView(promoSlot);


				// clone() copies the list only, so the slot views are shared with the caller.
				_promoSlots = promoSlots != null ? (ArrayList<PromoSlot>)promoSlots.clone() : null;
			}
		}
	}
		
	public void setSelectedDocument(Document selectedDocument) {
		if (selectedDocument != _selectedDocument) {
			_selectedDocument = selectedDocument;
			_selectedCover = null;
		}
	}

	public PPDocumentPicker(Context context) {
		super(context);
		initControl();
		return;
	}
	
	public PPDocumentPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
		return;
	}
	
	public PPDocumentPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
		return;
	}
}
