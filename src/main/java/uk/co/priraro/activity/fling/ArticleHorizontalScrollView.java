/*
 * Article pager that takes a touch gesture from its children once it moves mostly horizontally
 * past a small threshold. On release it turns distance and elapsed time into a speed for
 * adjustOrMove. After each move it releases the content three items behind and prepares one item
 * ahead, keeping only a window of views with content loaded.
 */
package uk.co.priraro.activity.fling;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Date;

public class ArticleHorizontalScrollView extends AbstractHorizontalScrollView<ArticleHolder, ArticleScrollView<ArticleHolder>> {

	/**
	 * Distance behind the current index at which a view's content is released after a move.
	 */
	private static final int RELEASE_BUFFER = 3;
	/**
	 * Hides the base class's zero value; movement in pixels on either axis before the gesture's
	 * direction is decided.
	 */
	protected static final int SPATIAL_THRESHOLD = 25;
	protected static final int SPATIAL_Y_THRESHOLD = 225;

	public ArticleHorizontalScrollView(final Context context, final ArrayList<ArticleHolder> itemsData,
			final ViewFactory<ArticleHolder, ArticleScrollView<ArticleHolder>> itemFactory, final int position, final ViewWatcher<ArticleHolder> viewWatcher) {
		super(context, itemsData, itemFactory, position, viewWatcher);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		final int action = ev.getAction();
		// onScroll hides the children's vertical scrollbars on every touch event.
		super.onTouchEvent(ev);
		onScroll();
		if (action == MotionEvent.ACTION_UP) {
			long gestureEndTime = new Date().getTime();
			float horizontalDistanceCovered = distanceCoveredHorizontally(ev.getX());
			// Elapsed milliseconds are divided by 100 in long arithmetic, giving truncated tenths
			// of a second. For example, 300 pixels over 250 ms gives 300 / 2 = 150. Under 100 ms
			// the divisor is zero, so the speed becomes infinite, which counts as fast.
			float horizontalSpeed = horizontalDistanceCovered / ((gestureEndTime - gestureStartTime) / 100);
			adjustOrMove(horizontalDistanceCovered, horizontalSpeed);
			// Reset so the next gesture starts without being intercepted.
			stopStealingEvent();
			setChoiceMade(false);
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		// Multi-touch gestures are never intercepted.
		if (ev.getPointerCount() > 1) {
			return false;
		} else {
			final int action = ev.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				setFirstContantPoint(ev);
				// Read on ACTION_UP to compute the speed.
				gestureStartTime = new Date().getTime();
				setChoiceMade(false);
			} else if (action == MotionEvent.ACTION_MOVE && !isChoiceMade()) {
				final float currentX = ev.getX();
				final float currentY = ev.getY();
				float xCovered = Math.abs(distanceCoveredHorizontally(currentX));
				float yCovered = Math.abs(distanceCoveredVertically(currentY));
				// The first movement over 25 pixels on either axis fixes the decision; the gesture
				// is taken only if it is more horizontal than vertical, so vertical scrolls stay
				// with the children.
				if (((xCovered > SPATIAL_THRESHOLD) || (yCovered > SPATIAL_THRESHOLD))) {
					setChoiceMade(true);
					if (isGestureHorizontal(xCovered, yCovered)) {
						startStealingEvent();
					}
				}
			}
			// Returns true only once stealing has begun; after that, onTouchEvent receives the
			// events.
			return isStealEventMode();
		}
	}

	protected void onScroll() {
		for (ArticleScrollView<ArticleHolder> view : children) {
			view.setVerticalScrollBarEnabled(false);
		}
	}

	@Override
	protected void flingFinishedCallback(final boolean toRight) {
		// Example: moving forward (toRight false) to index 5 releases index 2 and prepares index
		// 6; moving back to index 5 releases index 8 and prepares index 4.
		int previousElementIndex = previousElementIndex(toRight);
		if (isNextElementInRange(previousElementIndex)) {
			ArticleScrollView<ArticleHolder> previousView = children.get(previousElementIndex);
			previousView.releaseViewContent();
		}

		int newElementIndex = nextElementIndex(toRight);
		if (isNextElementInRange(newElementIndex)) {
			ArticleScrollView<ArticleHolder> newView = children.get(newElementIndex);
			newView.prepareViewContent();
		}
	}

	@Override
	protected void flingInitCallback() {
		ArticleScrollView<ArticleHolder> currentView = children.get(getCurrentIndexPosition());
		// Resets the vertical scroll of the panel being left before the move.
		currentView.scrollTo(0, 0);
	}

	private boolean isNextElementInRange(int newElementIndex) {
		return newElementIndex >= 0 && newElementIndex < itemsData.size();
	}

	private int nextElementIndex(final boolean toRight) {
		return getIndexWithBuffer(toRight, INIT_BUFFER);

	}

	private int getIndexWithBuffer(final boolean toRight, int buffer) {
		int newElementIndex = getCurrentIndexPosition();
		if (toRight) {
			newElementIndex -= buffer;
		} else {
			newElementIndex += buffer;
		}
		return newElementIndex;
	}

	private int previousElementIndex(boolean toRight) {
		return getIndexWithBuffer(!toRight, RELEASE_BUFFER);
	}

	private boolean isGestureHorizontal(final float xCovered, final float yCovered) {
		return xCovered > yCovered;
	}

}
