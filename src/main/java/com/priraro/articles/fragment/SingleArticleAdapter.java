/*
 * Paginates one article. A Template from TemplateFactory parses the Article into a column layout,
 * and its page count drives getCount. An optional full-screen advert page sits at
 * ADVERT_PLACEMENT_INDEX and shifts later article pages by one. instantiateItem re-parses the
 * template for each page and tags the view with article.hashCode() plus the page number, or -1 for
 * the advert; isViewFromObject matches pages by that tag. As the pager's page-change listener, it
 * hides the action bar and page counter on the advert, logs advert views and content resumes, and
 * updates the "n of m" label. withAdUri must be called before the pager asks for pages, since
 * hasAdvert changes both the count and the positions.
 */
package com.priraro.articles.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.priraro.articles.ArticlePager;
import com.priraro.articles.layout.ColumnLayout;
import com.priraro.articles.layout.FlowableTextView;
import com.priraro.articles.parser.Article;
import com.priraro.articles.template.Template;
import com.priraro.articles.template.TemplateFactory;
import com.priraro.articles.utils.SwipeUtil;

import java.io.IOException;

import uk.co.priraro.R;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.PreferenceUtil;

public class SingleArticleAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, ViewTreeObserver.OnGlobalLayoutListener{
	private final Uri base;
	private Article article;
	private Template template;
	private final TextView pageChange;

	private final Context context;
	private FragmentActivity activity;
	private boolean hasAdvert;
	private AdvertView advert;
	private long articleId;

	/**
	 * Public and static, so changing it moves the advert slot for every adapter.
	 */
	public static int ADVERT_PLACEMENT_INDEX = 1;
	/**
	 * Trailing pages found to hold no text, subtracted from the template's page count.
	 */
	private int removePageCount = 0;
	public int currentPage = 0;
	/**
	 * Page height measured after layout; while below 1, getDesiredHeight estimates it from the
	 * display size instead.
	 */
	private int measuredContainerSize;
	private SwipeUtil swipeUtil = new SwipeUtil();
	private boolean added = false;
	/**
	 * True while no RemovePotentailPageListener is registered, so at most one is attached at a
	 * time.
	 */
	private boolean globalListenerDetached = true;
	private ColumnLayout layout;
	private SingleArticleFragment singleArticleFragment;
	/**
	 * Set when state is restored while an advert was showing, so the next page selection skips its
	 * analytics.
	 */
	private boolean isRestoreFromPrevState;
	/**
	 * Static, so it holds the last advert-or-not selection across all adapters; restoreState reads
	 * it.
	 */
	public static boolean currentPageIsAdvert;

	SingleArticleAdapter(SingleArticleFragment singlefragment,
			Article article, Uri base, TextView pageChange) {
		super();
		
		this.singleArticleFragment = singlefragment;
		this.activity = singlefragment.getActivity();
		this.context = activity.getApplicationContext();
		this.article = article;
		this.base = base;
		this.hasAdvert = false;
		// Computed before any layout, so this is always the display-based estimate.
		int height = getDesiredHeight();
		this.pageChange = pageChange;
		
		this.template = TemplateFactory.getTemplate(activity, article.getTemplate(), base, height);
		try {
			this.template.parse(article);
			this.template.getPageCount();
			if ( this.pageChange != null ) {
				setPageChange(0, getCount());
			}
		} catch (final IOException e) {
			e.printStackTrace();
			// A parse failure is treated as a corrupt issue: the user is told, and the whole
			// activity closes.
			Toast.makeText(context,
					R.string.issue_corrupt_error, Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}

	public void withAdUri(Uri adUri, String onlineWebPage,
			String advertTracking, long sectionId, long articleId) {
		this.hasAdvert = true;
		// The issue date is the second path segment of the advert URI and must parse as an int, or
		// NumberFormatException is thrown.
		int issueDate = Integer.parseInt(adUri.getPathSegments().get(1));
		this.advert = new AdvertView(issueDate, sectionId, adUri,
				onlineWebPage, advertTracking);
		this.articleId = articleId;
	}

	public boolean hasAdvert() {
		return this.hasAdvert;
	}

	private void setPageChange(final int position, final int count) {
		// The advert is not counted, and pages after it are numbered one lower; for example, with
		// an advert and 6 pager items, position 3 shows "3 of 5".
		final int total = count - (this.hasAdvert ? 1 : 0);
		final int pos = position
				- ((this.hasAdvert && position > 1) ? 1 : 0);
		pageChange.setText("\u25C0  " + (pos + 1) + " of " + total + "  \u25B6");
		pageChange.invalidate();
	}

	@Override
	public int getCount() {
		if ( this.template != null) {
			// For example, 5 template pages, an advert and 1 removed page give 5 pager items.
			return this.template.getPageCount() + (this.hasAdvert ? 1 : 0) - removePageCount;
		} else {
			return 1;
		}
	}

	@Override
	public void startUpdate(final View container) {
		
	}

	@Override
	public Object instantiateItem(final View collection, final int position) {
		final ViewGroup parent = (ViewGroup) collection;
		ViewGroup page;
		Object tag;
		if ( position == ADVERT_PLACEMENT_INDEX && this.hasAdvert) {
			// The advert takes offset -1, so it never shares a tag with an article page, whose
			// offsets start at 0.
			tag = getTag(-1);
			final View adpage = this.advert.getAdvertView(context, tag);
			parent.addView(adpage);
		} else {
			// Positions after the advert map back by one; with an advert, pager position 2 shows
			// article page index 1.
			final int pos = position - (this.hasAdvert && position > 1 ? 1 : 0);
				page = getArticlePage(pos, getDesiredHeight());
				tag = getTag(pos);
				page.setTag(tag);
				parent.addView(page);
		}
		// The same boxed object is set as the view's tag and returned here, which
		// isViewFromObject's identity comparison relies on.
		return tag;
	}

	private Object getTag(final int position) {
		final int hash = this.article.hashCode();
		return hash + position;
	}

	@Override
	public void destroyItem(final View container, final int position, final Object object) {
		final ViewGroup parent = (ViewGroup) container;
		// Removes the child whose tag equals the object returned by instantiateItem.
		parent.removeView(container.findViewWithTag(object));
	}

	@Override
	public void finishUpdate(final View container) {

	}

	
	
	private boolean isFirstColumn(int column, int columnCount) {
		// For example, with 2 columns per page, columns 0, 2 and 4 each start a page.
		return column % columnCount == 0;
		
	}
	public ViewGroup getArticlePage(final int pageNumber, final int height) {
		ViewGroup layout = null;
		try {
			// Every page re-parses the whole article at the given height and replaces the shared
			// template, so the page count follows the latest parse.
			this.template = TemplateFactory.getTemplate(context, article.getTemplate(), base, height);
			layout = (ViewGroup) this.template.parse(this.article);			
		} catch (final IOException e) {
			e.printStackTrace();
		}
		if ( layout instanceof ColumnLayout ) {
			((ColumnLayout)layout).setPage(pageNumber);
		}
		this.layout = (ColumnLayout)layout;
		if(!added){

			
			added = true;
		}
		// With a page counter, pages are returned as laid out; without one, each page is wrapped
		// in a scroll view padded below the action bar.
		if ( this.pageChange != null ) {
			if ( globalListenerDetached  && removePageCount == 0 ){ // If the last page has no text remove it one time only. 
				layout.getViewTreeObserver().addOnGlobalLayoutListener(new RemovePotentailPageListener());
				globalListenerDetached = false;
			}
			
			return layout;
		} else {
			TypedValue tv = new TypedValue();
			int actionHeight = 0;
			// The padding is the theme's action bar height in pixels, or 0 if the theme does not
			// resolve the attribute.
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				actionHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
			}
			final LinearLayout apage = new LinearLayout(context);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			apage.setPadding(0, actionHeight, 0, 0);

			
			apage.setLayoutParams(params);
			final ScrollView scroll = new ScrollView(context);
			scroll.setLayoutParams(new ColumnLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// fillViewport stretches short content to the full scroll view height.
			scroll.setFillViewport(true);
			scroll.addView(layout);
			scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			
			apage.addView(scroll);
			return apage;
		}
	}

	@SuppressLint("NewApi")
	private int getDesiredHeight() {
		// For example, a display 1920 pixels tall gives 1764 until a layout height has been
		// measured.
		if ( this.measuredContainerSize < 1) {
			final WindowManager wm = (WindowManager) activity
					.getSystemService(Context.WINDOW_SERVICE);
			final Point size = new Point();
			if ( Build.VERSION.SDK_INT <= 12 ) {
				final Display display = wm.getDefaultDisplay();
				size.x = display.getWidth();
				size.y = display.getHeight();
			} else {
				wm.getDefaultDisplay().getSize(size);
			}
			return size.y - 156;
		} else {
			return measuredContainerSize;
		}
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset,
			 final int positionOffsetPixels) {
		// SwipeUtil's string form becomes the direction argument of the advert-view and
		// content-resume analytics events.
		swipeUtil.onSwipe(positionOffset);
	}

	@Override
	public void onPageSelected(final int position) {
		final boolean nightMode = PreferenceUtil.isNightMode(activity);
		// Only the pager the activity currently shows changes the chrome and logs analytics; the
		// counter and currentPage update regardless.
		if ( ((ArticlePager)activity).pager.getCurrentArticlePager() == singleArticleFragment.getPager()) {
			if ( position == ADVERT_PLACEMENT_INDEX && hasAdvert()) {
				activity.getActionBar().hide();
				if ( this.pageChange != null ) {
					this.pageChange.setVisibility(View.GONE);
				}
				activity.findViewById(R.id.article_background).setBackgroundColor(Color.BLACK);
	
				// No advert view is logged right after a restore that was showing the advert, or
				// when the article id is 0.
				if ( !isRestoreFromPrevState && articleId != 0) {
					this.advert.track(context, swipeUtil.asString(), articleId + "");
				}
				
				currentPageIsAdvert = true;
			} else {
		
				// currentPage still holds the previous position here, so this detects leaving the
				// advert page and logs that reading resumed.
				if ( this.currentPage == ADVERT_PLACEMENT_INDEX && hasAdvert() ){
					if ( !isRestoreFromPrevState ) {
						Analytics.track().eventContentResume(context, articleId, swipeUtil.asString());
					}
				}
				final int color =  (nightMode) ? Color.BLACK : Color.WHITE;
				activity.findViewById(R.id.article_background).setBackgroundColor(color);
				if ( this.pageChange != null ) {
					this.pageChange.setVisibility(View.VISIBLE);
				}
				activity.getActionBar().show();
				currentPageIsAdvert = false;
			}
		}
		
		// The restore flag covers only the first selection after restoreState.
		isRestoreFromPrevState = false;
		if ( this.pageChange != null ) {
			setPageChange(position, getCount());
		}
		this.currentPage = position;
	}

	@Override
	public void onPageScrollStateChanged(final int state) {

	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return object == view.getTag();
	}
	
	
	@Override
	public Parcelable saveState() {
	    Bundle state = new Bundle();
	    state.putInt("currentPage",currentPage);
	    return state;
	}
	
	
	@Override
	public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
		// The incoming state is not read; only the static advert flag decides whether the next
		// selection skips analytics.
		if(currentPageIsAdvert) {
			isRestoreFromPrevState = true;
		}
	}

	

	
	/**
	 * Once layout has completed, re-parses the template using the measured
	 * height of the current page and stops listening.
	 */
	@Override
	public void onGlobalLayout()
	{
			
		if(this.layout != null ) {
			
			// The measured height replaces the display estimate for every later getDesiredHeight
			// call, so later parses use the real container height.
			measuredContainerSize = this.layout.getHeight();
			this.template = TemplateFactory.getTemplate(context, article.getTemplate(), base, getDesiredHeight());	
			try {
				this.template.parse(this.article);			
			} catch (final IOException e) {
				e.printStackTrace();
			}
			
			ViewTreeObserver obs = this.layout.getViewTreeObserver();
			obs.removeGlobalOnLayoutListener(this);
		}
		
		
	}
	
	/**
	 * This is called once when the page is created to remove the last page if it has no content.
	 */
	private class RemovePotentailPageListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout()
		{
				// Runs on the first layout pass, then unregisters. If pages were removed,
				// removePageCount stays non-zero and no further listener is attached; otherwise
				// the next page built attaches a new one.
				removePotentialPage();
				globalListenerDetached = true;
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}
	
	/**
	 * Walks back through the trailing empty text views of the layout and, if one of them
	 * starts a page, drops that page and the ones after it from the page count.
	 */
	private void removePotentialPage() {
		int childCount =  layout.getChildCount();
		boolean containsText = false;
		ColumnLayout.LayoutParams column = null;
		// Scans children from the last one backwards and stops at the first non-empty text view or
		// any other view. Among the trailing empty text views, the earliest one that starts a page
		// wins, because it is found last.
		for(int i = (childCount-1); i>=0 && !containsText; i--) {
			View view = layout.getChildAt(i);
			if(view instanceof FlowableTextView ) {
				
				if(TextUtils.isEmpty(((FlowableTextView)view).getText())) {
					ColumnLayout.LayoutParams params = ((ColumnLayout.LayoutParams) view.getLayoutParams());
					
					if(isFirstColumn(params.getColumnIndex(), layout.getColumnCount())) {
						column = (ColumnLayout.LayoutParams)view.getLayoutParams();
					}
					
				} else {
					containsText = true;
				}
			} else {
				containsText = true;
			}
		}
		if(column != null) {

			// Integer division already floors; for example, column 6 with 2 columns per page gives
			// page 3, so pages 3 onwards are dropped.
			int page = (int)Math.floor(column.getColumnIndex()/ layout.getColumnCount()); 

			int pageCount = this.template.getPageCount();
			//Last page contains no text.
			if(pageCount > page) {
				
					int differenz = pageCount - page;
					// Assigned rather than added, so it is always measured against the template's
					// full page count.
					removePageCount = differenz;
					notifyDataSetChanged();
					
					// If the current item no longer exists, the pager moves to the new last item;
					// otherwise only the label is refreshed with the new total.
					if ( this.currentPage >= getCount()) {
						singleArticleFragment.getPager().setCurrentItem(getCount() - 1);
					} 
					  else if ( this.pageChange != null ) {
						setPageChange(this.currentPage, getCount());
					}
			}
		}
	}

}
