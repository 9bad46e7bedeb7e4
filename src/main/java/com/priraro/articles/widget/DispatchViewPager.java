/*
 * Outer pager over articles whose pages may hold an inner ViewPager (single_article_view_pager) of
 * article pages, and it splits taps and swipes between the two levels. Taps go through the
 * GestureDetector: the left half of the screen steps back and the right half steps forward, moving
 * within the inner pager before changing article. For drags, onInterceptTouchEvent records the
 * first finger X and starts a fake drag on ACTION_DOWN. onTouchEvent then takes the direction from
 * that X and, through swipingToArticleInMemory, either forwards the event to the inner pager or
 * re-dispatches it through this view. The currentItemIsLastPageOfArticle flag carries that choice
 * into the next onTouchEvent call.
 */
package com.priraro.articles.widget;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.priraro.articles.fragment.ArticleListAdapter;

import uk.co.priraro.R;
import uk.co.priraro.util.Log;

/**
 * Custom viewpager to handle transitions in between articles
 *
 */
public class DispatchViewPager extends ViewPager {

    /**
     * Direction codes stored in touchDirection; NEEDS_INPUT means no direction has been set since
     * the last down or up.
     */
    private static final int NEEDS_INPUT = -1;
	private static final int DIRECTION_RIGHT_TO_LEFT = 1;
	private static final int DIRECTION_LEFT_TO_RIGHT = 2;

	/**
	 * The listener turns single taps into paging and reports horizontal scrolls over an article as
	 * handled, which makes onInterceptTouchEvent intercept them.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new OnClickPageChanger());
    
    //state
	private float firstFingerX;
	/**
	 * Reset to NEEDS_INPUT on down and up; onTouchEvent stores the computed direction here before
	 * swipingToArticleInMemory reads it.
	 */
	private int touchDirection;
	/**
	 * When true, the next onTouchEvent hands the event straight to ViewPager's own handling and
	 * clears the flag; it is set just before this view re-dispatches an event to itself.
	 */
	private boolean currentItemIsLastPageOfArticle;
	
	/**
	 * Advances the inner pager one page; if the inner pager is on its last page or absent,
	 * advances the outer pager instead, and does nothing at the very end. Both counts are last
	 * indexes: with 3 inner pages the count is 2, so on inner page 2 the outer pager moves.
	 */
	public void moveToNext() {
		ViewPager pager = getCurrentArticlePager();
		int currentPage = getCurrentItem();
		int pageCount = getAdapter().getCount() - 1;
		if (pager != null) {
			int currentArticlePage = pager.getCurrentItem();
    		int articlePageCount = pager.getAdapter().getCount() - 1;
    		if (currentArticlePage < articlePageCount) {
    			pager.setCurrentItem(currentArticlePage + 1);
    		} else if (currentPage < pageCount) {
    			setCurrentItem(currentPage + 1);
    		}
		} else if (currentPage < pageCount) {
			setCurrentItem(currentPage + 1);
		}
	}
	
	/**
	 * Steps back within the inner pager unless it is on its first page; otherwise moves to the
	 * previous article.
	 */
	public void moveToPrevious() {
		Log.i(getClass().getSimpleName() + "---------->>>>", "--------------PREVIOUS--------------------------");
		ViewPager pager = getCurrentArticlePager();
		int currentPage = getCurrentItem();
		if (pager != null) {
			int currentArticlePage = pager.getCurrentItem();
    		if (currentArticlePage > 0) {
    			pager.setCurrentItem(currentArticlePage - 1);
    			return;
    		}
		}
		if (currentPage > 0) {
			// Puts the previous article's inner pager on its last page before switching, so going
			// back lands at the end of that article rather than its start.
			ViewPager previousPager = getPreviousArticlePager();
			if (previousPager != null) {
    			int lastArticlePage = previousPager.getAdapter().getCount() - 1;
    			previousPager.setCurrentItem(lastArticlePage);
			}
			setCurrentItem(currentPage - 1);
		}
	}
	
	public DispatchViewPager(Context context) {
		this(context, null);
    }

	public DispatchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
    }	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When the detector returns true, for example for a horizontal scroll over an article, the
		// event is intercepted directly and the drag bookkeeping below is skipped.
		boolean val = gestureDetector.onTouchEvent(ev);
		if(!val) { //if there was no click, follow usual procedure
			int action = ev.getAction();
			// Masking removes the pointer index bits so the switch sees the bare action code.
			action &= MotionEvent.ACTION_MASK;
	
			switch (action) {
				case MotionEvent.ACTION_DOWN : 
					// Control gesture and begin drag affordance
					try {
						// Ends any fake drag left over from an earlier gesture before starting a
						// new one; a failure there is logged and ignored, so the new drag still
						// begins.
						if (isFakeDragging()) {
							endFakeDrag();
						}
					} catch(Exception err) {
						Log.e ("Consuming exception for endFakeDrag()", err);
					}
					
					beginFakeDrag();
					touchDirection = NEEDS_INPUT;
					// Reference point that getDirection uses in onTouchEvent for the rest of this
					// gesture.
					firstFingerX = ev.getX();
					val = super.onInterceptTouchEvent(ev);
					break;
					
				case MotionEvent.ACTION_UP:
					firstFingerX = Float.MIN_VALUE;
					touchDirection = NEEDS_INPUT;
					
					if (isFakeDragging()) {
						endFakeDrag();
					}
					
					val = super.onInterceptTouchEvent(ev);
					break;
					
				default :
					val = super.onInterceptTouchEvent(ev);
					break;
			}
		}
		
		return val;
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// Also fed here so taps and scrolls are still recognised once this view handles the
		// gesture itself; the result is ignored.
		gestureDetector.onTouchEvent(motionEvent);
		
		int action = motionEvent.getAction();  

		int moveDirection;
		boolean doPriorityDispatch = false;
		ViewPager articlePager = getCurrentArticlePager();
		
		action = action & MotionEvent.ACTION_MASK;
		 
		// One-shot pass-through used by a self re-dispatch from swipingToArticleInMemory, and
		// clearing the flag first stops the nested call from looping. If super throws, the event
		// is replayed as ACTION_DOWN to restart the drag, the inner pager may intercept again, and
		// processing falls through to the direction logic below.
		if (currentItemIsLastPageOfArticle) {
			// next screen we don't care, pass all of them through, for the first run only
			currentItemIsLastPageOfArticle = false;
			
			try {
				doPriorityDispatch = super.onTouchEvent(motionEvent);
				return doPriorityDispatch;
			} 
			catch (Exception err) {
				Log.e("Failed to get pointer: " + err.getMessage());
				
				if (Log.errorLoggingEnabled()) {
					Log.e("Full stack ", err);
				}
				
				motionEvent.setAction(MotionEvent.ACTION_DOWN);
				super.onTouchEvent(motionEvent);
				
				if (articlePager != null) {
					articlePager.requestDisallowInterceptTouchEvent(false);
				}
			} 
			finally {
				currentItemIsLastPageOfArticle = false;
			}
		}
		 
		// determine the direction
		moveDirection = getDirection(firstFingerX, motionEvent.getX(), 5);
		
		// set the global direction variable
		
		switch (moveDirection) {
			// Both directions take this branch. If swipingToArticleInMemory does not consume the
			// event, it is forwarded to the inner pager, and then any fake drag is ended.
			case DIRECTION_LEFT_TO_RIGHT :
			case DIRECTION_RIGHT_TO_LEFT :
				touchDirection = moveDirection;
				// are we over an article?
				doPriorityDispatch = swipingToArticleInMemory(motionEvent);
				if(false == doPriorityDispatch) {
					loadMissingContentOfPreviousArticleIntoPager(motionEvent);
				}
				
				if (isFakeDragging()) {
					Log.i("isFakeDragging", "" + isFakeDragging());
					
			    	endFakeDrag();
			    }
				return doPriorityDispatch;
		}
		
		return doPriorityDispatch;
    }
	
	/**
	 * Half the display width in pixels, for example 540 on a 1080-pixel screen; taps at or left of
	 * it go back.
	 */
	private int getScreenCenter() {		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		int screenMiddle = screenWidth / 2;
		
		return screenMiddle;
	}
	
	/**
	 * Handles the case where swipingToArticleInMemory returned false. It asks the inner pager's
	 * parents not to intercept, clears that request again on this view, and forwards the event to
	 * the inner pager. If dispatch throws, the event is rewritten to ACTION_DOWN and given to the
	 * inner pager's onTouchEvent; the caller sees that change to ev.
	 */
	private void loadMissingContentOfPreviousArticleIntoPager(MotionEvent ev) {
		if (null == getCurrentArticlePager()) {
			// we're not on an article view so we shouldn't care about previous pages either
			return;
		}
		
		getCurrentArticlePager().requestDisallowInterceptTouchEvent(true);
		requestDisallowInterceptTouchEvent(false);
		
		try {
			getCurrentArticlePager().dispatchTouchEvent(ev);
		} 
		catch (Exception err) {
			Log.e("Failed to get pointer: " + err.getMessage());
			
			if (Log.errorLoggingEnabled()) {
				Log.e("Full stack ", err);
			}
			
			currentItemIsLastPageOfArticle = false;
			
			ev.setAction(MotionEvent.ACTION_DOWN);
			getCurrentArticlePager().onTouchEvent(ev);
			
			getCurrentArticlePager().requestDisallowInterceptTouchEvent(false);
		}
	}
	
	/**
	 * A positive difference between the first X and the current X, for example 300 − 250 = 50,
	 * means the finger moved left and gives DIRECTION_RIGHT_TO_LEFT. Zero or negative gives
	 * DIRECTION_LEFT_TO_RIGHT.
	 */
	private int getDirection(float firstFingerX, float x, int minDistance) {
		if ((firstFingerX - x) > 0) {
			return DIRECTION_RIGHT_TO_LEFT;
		}
		return DIRECTION_LEFT_TO_RIGHT;
	}
	
	/**
	 * Decides who handles a drag from the inner pager's position and touchDirection. It returns
	 * true when the event is dealt with here, and false only for a left-to-right swipe on the last
	 * page of a multi-page article, which the caller then forwards to the inner pager.
	 */
	private boolean swipingToArticleInMemory(MotionEvent ev) {
		ViewPager articlePager = getCurrentArticlePager();
		
		// Not on an article page: a left-to-right swipe first sets the previous article to its
		// last page, then the event is re-dispatched with the flag set so ViewPager pages between
		// items.
		if (null == articlePager) {
			if (DIRECTION_LEFT_TO_RIGHT == touchDirection) {
    			ViewPager previousPager = getPreviousArticlePager();
    			if (previousPager != null) {
        			int lastArticlePage = previousPager.getAdapter().getCount() - 1;
        			previousPager.setCurrentItem(lastArticlePage);
    			}
    		}
			
			currentItemIsLastPageOfArticle = true;
			dispatchTouchEvent(ev);
			
			return true;
		}
		
		// so our checks for state
		int currentPageInArticle = articlePager.getCurrentItem();
		int pagesInArticle = articlePager.getAdapter().getCount();
		
		// With 4 pages, index 0 is first, 1 and 2 are child pages, and 3 is last. A 1-page article
		// matches both first and last, so it is tested as single-page before either.
		boolean firstPageOfMultiPageArticle = 0 == currentPageInArticle;
		boolean isSinglePageArticle = firstPageOfMultiPageArticle && 1 == pagesInArticle;
		boolean isChildPageinMultiPageArticle = 0 < currentPageInArticle && currentPageInArticle < (pagesInArticle - 1);
		boolean lastPageOfMultiPageArticle = currentPageInArticle == (pagesInArticle - 1);
		
		if (isSinglePageArticle) {
			currentItemIsLastPageOfArticle = true;
			dispatchTouchEvent(ev);

			// ensure all draggings are sent down
			return true;
		}
		
		// standard operations
		if (firstPageOfMultiPageArticle) {
			// not navigating only when on first screen and its the first
			if (DIRECTION_RIGHT_TO_LEFT != touchDirection) {
				// A backward swipe on an article's first page is treated as a boundary: the
				// previous article is set to its last page and the outer pager takes the event.
				ViewPager previousPager = getPreviousArticlePager();
				if (previousPager != null) {
        			int lastArticlePage = previousPager.getAdapter().getCount() - 1;
        			previousPager.setCurrentItem(lastArticlePage);
    			}
				currentItemIsLastPageOfArticle = true;
				dispatchTouchEvent(ev);
				
				// ensure all draggings are sent down
				return true;
			}
			// start allowing vertical swipes and the like
			articlePager.requestDisallowInterceptTouchEvent(true);
			
			dispatchTouchEvent(articlePager, ev);
		} 
		else if (isChildPageinMultiPageArticle) { 
			// let the child take as many deeper interceptions as they like
			articlePager.requestDisallowInterceptTouchEvent(true);
			
			// Middle pages belong only to the inner pager, so the outer pager does not page from
			// here.
			currentItemIsLastPageOfArticle = false;
			
			try {
				articlePager.dispatchTouchEvent(ev);
			} 
			catch(IllegalArgumentException err) {
				Log.e("Failed to get pointer: " + err.getMessage());
				
				if (Log.errorLoggingEnabled()) {
					Log.e("Full stack ", err);
				}
				
				currentItemIsLastPageOfArticle = false;
				
				ev.setAction(MotionEvent.ACTION_DOWN);
				articlePager.onTouchEvent(ev);
				
				articlePager.requestDisallowInterceptTouchEvent(false);
			}
			// ensure all child items do what they should
			return true;
		} 
		else if (lastPageOfMultiPageArticle) {
			// Going back from the last page is left to the inner pager; returning false makes
			// onTouchEvent forward the event through loadMissingContentOfPreviousArticleIntoPager.
			if (DIRECTION_LEFT_TO_RIGHT == touchDirection) {
				articlePager.requestDisallowInterceptTouchEvent(true);
				return false;
			}
			
			// A forward swipe from the last page lets the outer pager move on to the next article.
			currentItemIsLastPageOfArticle = true;
			dispatchTouchEvent(ev);
			
			// ensure all draggings are sent down
			return true;
		}
		
		// we should be halting everywhere else.
		return true;
	}
	
	/**
	 * Forwards the event to the given pager. An IllegalArgumentException is recovered by replaying
	 * the event as ACTION_DOWN on that pager, which changes motionEvent for the caller.
	 */
	private void dispatchTouchEvent(ViewPager targetPager, MotionEvent motionEvent) {
		try {
			targetPager.dispatchTouchEvent(motionEvent);
		} 
		catch(IllegalArgumentException err) {
			Log.e("Failed to get pointer: " + err.getMessage());
			
			if (Log.errorLoggingEnabled()) {
				Log.e("Full stack ", err);
			}
			
			currentItemIsLastPageOfArticle = false;
			
			motionEvent.setAction(MotionEvent.ACTION_DOWN);
			targetPager.onTouchEvent(motionEvent);
		}
	}
	
	/**
	 * Finds the inner pager in the current outer page's fragment view. Returns null when that
	 * fragment or its view does not exist yet, or when the view has no such pager. The cast
	 * requires an ArticleListAdapter.
	 */
	public ViewPager getCurrentArticlePager() {
		int currentIssue = getCurrentItem();
		
		ArticleListAdapter mergedAdapter = (ArticleListAdapter)getAdapter();
		
		Fragment currentFragment = mergedAdapter.getFragment(currentIssue);
		if (null != currentFragment && currentFragment.getView() != null) {
			return ((ViewPager)(currentFragment.getView()).findViewById(R.id.single_article_view_pager));
		}
		
		return null;
	}
	
	/**
	 * Same lookup for the page before the current one; null on the first page.
	 */
	public ViewPager getPreviousArticlePager() {
		int currentIssue = getCurrentItem();
		
		if (currentIssue > 0) {
			ArticleListAdapter mergedAdapter = (ArticleListAdapter)getAdapter();
			
			Fragment currentFragment = mergedAdapter.getFragment(currentIssue - 1);
			if (null != currentFragment && currentFragment.getView() != null) {
				return ((ViewPager)(currentFragment.getView()).findViewById(R.id.single_article_view_pager));
			}
		}
		
		return null;
	}
	
	class OnClickPageChanger extends GestureDetector.SimpleOnGestureListener {

		
        /**
         * Only confirmed single taps page, so the first tap of a double tap does nothing; the
         * tap's X is compared with the screen centre.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	int displayMiddle = getScreenCenter();
        	
        	if(e.getX() <= displayMiddle)
        		moveToPrevious();
        	else
        		moveToNext();
        		
            return true;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	// Claims mostly horizontal scrolls only while an article pager exists; for example,
        	// distanceX 12 and distanceY 3 gives true.
        	return Math.abs(distanceX) > Math.abs(distanceY) && getCurrentArticlePager() != null;
        }
    }
}
