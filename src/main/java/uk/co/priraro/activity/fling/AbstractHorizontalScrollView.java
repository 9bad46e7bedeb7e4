/*
 * Horizontal pager that builds one screen-wide child per data item through a ViewFactory and
 * places the children side by side in an inner LinearLayout. The visible panel is held as a
 * 1-based number; the child and item index is that number minus one, and the scroll x is index
 * times screen width. Subclasses feed touch data through setFirstContantPoint and the distance
 * methods into adjustOrMove, which either snaps back or moves by one panel and calls the fling
 * hooks. Every move reports the shown item to the ViewWatcher. The start position is applied on
 * the first draw.
 */
package uk.co.priraro.activity.fling;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import uk.co.priraro.R;

public abstract class AbstractHorizontalScrollView<T, W extends View> extends HorizontalScrollView {

	/**
	 * Panel numbers are 1-based, so 1 is the first item.
	 */
	private static final int DEFAULT_STARTING_POSITION = 1;

	private static final boolean WRAP_CHILDREN_DEFAULT = false;

	/**
	 * How many neighbours on each side of the current item are prepared at start or after a move.
	 */
	protected static final int INIT_BUFFER = 1;

	protected long gestureStartTime;

	private float firstX;
	private float firstY;
	/**
	 * Zero here; a subclass may declare its own constant, which hides this one.
	 */
	protected static final int SPATIAL_THRESHOLD = 0;

	private int screenWidth;

	protected ArrayList<W> children = new ArrayList<W>();
	/**
	 * 1-based; getCurrentIndexPosition subtracts one to index children and itemsData.
	 */
	protected int panelCurrentlyDisplayed = DEFAULT_STARTING_POSITION;
	protected ArrayList<T> itemsData;
	protected ViewFactory<T, W> itemFactory;
	private final ViewWatcher<T> viewWatcher;

	/**
	 * When true, the subclass's onInterceptTouchEvent returns true and takes the gesture from the
	 * children.
	 */
	private boolean stealingEventMode = false;

	/**
	 * Set once movement passes the threshold, so the direction is judged only once per gesture.
	 */
	private boolean choiceMade = false;

	public AbstractHorizontalScrollView(final Context context, final ArrayList<T> itemsData,
			final ViewFactory<T, W> itemFactory, final int startPosition, boolean wrapChildren, final ViewWatcher<T> viewWatcher) {
		super(context);
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_horiz_scroll_view, this, true);
		this.itemsData = itemsData;
		this.itemFactory = itemFactory;
		panelCurrentlyDisplayed = startPosition;
		this.viewWatcher = viewWatcher;
		this.setFadingEdgeLength(0);
		this.setHorizontalScrollBarEnabled(false);
		this.initialPosition = startPosition;
		init(context, wrapChildren);
	}

	public AbstractHorizontalScrollView(final Context context, final ArrayList<T> itemsData,
			final ViewFactory<T, W> itemFactory, final int startPosition, final ViewWatcher<T> viewWatcher) {
		this(context, itemsData, itemFactory, startPosition, WRAP_CHILDREN_DEFAULT, viewWatcher);
	}

	public boolean isStealEventMode() {
		return stealingEventMode;
	}

	public void startStealingEvent() {
		stealingEventMode = true;
	}

	public void stopStealingEvent() {
		stealingEventMode = false;
	}

	public void setChoiceMade(final boolean choiceMade) {
		this.choiceMade = choiceMade;
	}

	public boolean isChoiceMade() {
		return choiceMade;
	}

	public void adjustPosition() {
		// Example: panel 3 with a 1080-pixel width scrolls to x 2160.
		smoothScrollTo(getCurrentIndexPosition() * screenWidth, 0);
	}

	public void moveLeftByOne() {
		// Scrolls to the current panel number times the width, which is the next item's x, before
		// incrementing; the increment stops at itemsData.size().
		smoothScrollTo(panelCurrentlyDisplayed * screenWidth, 0);
		if (panelCurrentlyDisplayed < itemsData.size()) {
			panelCurrentlyDisplayed++;
		}
		// toRight false means the view moved on to the following item.
		flingFinishedCallback(false);
		onViewShown();
	}

	public void moveRightByOne() {
		// Panel 1 is the lower bound.
		if (panelCurrentlyDisplayed > 1) {
			panelCurrentlyDisplayed--;
		}
		adjustPosition();
		flingFinishedCallback(true);
		onViewShown();
	}

	/**
	 * -1 means no move is pending; onDraw consumes any other value.
	 */
	private int moveToAfterDraw = -1;

	private int initialPosition;

	/**
	 * Move to wished position at next draw called
	 * 
	 * @param index
	 *          wished position
	 */
	public void moveToAfterDraw(final int index) {
		moveToAfterDraw = index;
	}

	/**
	 * Move to wished position
	 * 
	 * @param index
	 *          wished position
	 */
	private void safeMoveTo(final int index) {
		// Expects a 1-based panel number and jumps there without animation.
		panelCurrentlyDisplayed = index;

		scrollTo(getCurrentIndexPosition() * screenWidth, 0);
		onViewShown();
	}

	public int getCurrentPosition() {
		return panelCurrentlyDisplayed;
	}

	/**
	 * 
	 * @return current item of the ArticleScrollView
	 */
	public T getItemCurrentlyDisplayed() {
		return itemsData.get(getCurrentIndexPosition());
	}

	public int getScrollYOfCurrentlyDisplayedItem() {
		W currentChildren = getCurrentChildren();
		return currentChildren.getScrollY();
	}

	public void setScrollYOfCurrentlyDisplayedItem(final int scrollY) {
		// scrollTo is absolute, so the child's vertical offset becomes exactly the given value.
		W currentChildren = getCurrentChildren();
		currentChildren.scrollTo(currentChildren.getScrollX(), scrollY);

	}

	/**
	 * @return the initialPosition
	 */
	public int getInitialPosition() {
		return initialPosition;
	}

	protected void init(final Context context, final boolean wrapChildren) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Every child width and scroll offset is a multiple of this display width.
		screenWidth = display.getWidth();
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// inner layout which will contain all the children
		LinearLayout innerHorizontalScrollView = (LinearLayout) findViewById(R.id.inner);

		for (int i = 0; i < itemsData.size(); i++) {
			// When wrapping, each child sits inside a screen-wide LinearLayout and keeps its own
			// layout params, and its content is not prepared here.
			if (wrapChildren) {
				LinearLayout ll = new LinearLayout(getContext());
				ll.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, LayoutParams.FILL_PARENT));
				W sv = itemFactory.build(context, i, itemsData.get(i), this);
				ll.addView(sv);
				children.add(sv);
				innerHorizontalScrollView.addView(ll);

			} else {
				W sv = itemFactory.build(context, i, itemsData.get(i), this);
				sv.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, LayoutParams.FILL_PARENT));
				// Without wrapping, only children within one of the start index get
				// prepareViewContent; the cast requires W to be an ArticleScrollView in that mode.
				if (isInInitializationBufferRange(i)) {
					((ArticleScrollView<?>) sv).prepareViewContent();
				}
				children.add(sv);
				innerHorizontalScrollView.addView(sv);
			}

		}

		// Deferred to onDraw, which applies it with safeMoveTo.
		moveToAfterDraw(panelCurrentlyDisplayed);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Applied once, then reset so later draws do not jump.
		if (moveToAfterDraw != -1) {
			safeMoveTo(moveToAfterDraw);
			moveToAfterDraw = -1;
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		overrideHorizontalScrollOnDraw();
	}

	/**
	 * Override onDraw and call scrollTo to the desired x location
	 */
	protected void overrideHorizontalScrollOnDraw() {

	}

	protected float distanceCoveredHorizontally(final float point) {
		return point - firstX;
	}

	protected float distanceCoveredVertically(final float point) {
		return point - firstY;
	}

	protected void setFirstContantPoint(final MotionEvent ev) {
		firstX = ev.getX();
		firstY = ev.getY();
	}

	/**
	 * Called after a one-panel move; toRight true means the view went back to the previous item.
	 */
	protected void flingFinishedCallback(final boolean toRight) {

	}

	protected void flingInitCallback() {

	}

	/**
	 * A fast gesture (|speed| > 50) needs a tenth of the screen width and a slow one needs half.
	 * For example, at 1080 pixels that is 108 or 540. A positive distance, with the finger moving
	 * right, goes to the previous item.
	 */
	protected void adjustOrMove(final float distanceCovered, final float horizontalSpeed) {
		float coefficient;
		if (Math.abs(horizontalSpeed) > 50) {
			coefficient = 10f;
		} else {
			coefficient = 2;
		}
		if (Math.abs(distanceCovered) > ((float) screenWidth) / coefficient) {
			flingInitCallback();
			if (distanceCovered > 0) {
				moveRightByOne();
			} else {
				moveLeftByOne();
			}
		} else {
			adjustPosition();
		}
	}

	protected int getCurrentIndexPosition() {
		// Panel 1 maps to index 0.
		return panelCurrentlyDisplayed - 1;
	}

	public interface ViewWatcher<T> {
		/**
		 * Receives the shown item and its 1-based position.
		 */
		void onViewShown(T viewShown, int index);
	}

	private void onViewShown() {
		viewWatcher.onViewShown(getItemCurrentlyDisplayed(), getCurrentPosition());
	}

	private W getCurrentChildren() {
		return children.get(getCurrentIndexPosition());
	}

	private boolean isInInitializationBufferRange(int i) {
		// Example: start panel 3 gives index 2, so indexes 1 to 3 are prepared.
		return i >= getCurrentIndexPosition() - 1 && i <= getCurrentIndexPosition() + 1;
	}
}
