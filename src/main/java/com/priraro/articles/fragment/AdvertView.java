/*
 * Builds a full-screen advert page: a RelativeLayout holding a black-backed, fit-centre ImageView
 * loaded from the advert URI. When a web page is given, it also adds a transparent inset overlay
 * that handles touches. Touches on the overlay go through a GestureDetector: a tap opens the web
 * page in WebActivity when online and logs an ad click, while a scroll or fling hands touch
 * interception back to the parent so paging still works. track logs an advert view with the issue
 * date, tracking string and section. getAdvertView must run before any touch reaches the overlay,
 * because it creates the gesture detector.
 */
package com.priraro.articles.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import uk.co.priraro.activity.WebActivity;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.network.NetUtils;

public class AdvertView implements OnClickListener, OnTouchListener {

	private final Uri advertUri;
	private final int issueDate;
	private final String onlineWebPage;
	private final String advertTracking;
	private final long sectionId;
	private GestureDetector gestureDetector;
	
	public AdvertView(int issueDate, long sectionId, Uri advertUri, String onlineWebPage, String advertTracking) {
		this.issueDate = issueDate;
		this.sectionId = sectionId;
		this.advertUri = advertUri;
		this.onlineWebPage = onlineWebPage;
		this.advertTracking = advertTracking;		
	}

	/**
	 * The tag is set on the root layout so a pager can find the page by tag; the returned view is
	 * not yet attached to any parent.
	 */
	public View getAdvertView(Context context, Object tag) {
		RelativeLayout layout = new RelativeLayout(context);
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
			     LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		
		ImageView view = new ImageView(context);
		RelativeLayout.LayoutParams params = new
				RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			view.setLayoutParams(params);
			view.setBackgroundColor(Color.BLACK);
			view.setImageURI(advertUri);
			layout.setTag(tag);

		view.setScaleType(ScaleType.FIT_CENTER);
		layout.addView(view);
		// Without a web page no overlay is added, so the advert is a plain image with no click or
		// touch handling.
		if(onlineWebPage != null) {
			LinearLayout inner = new LinearLayout(context);
			
			
			inner.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
			
			
			RelativeLayout.LayoutParams layoutParamsInner = new 
					RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			layoutParamsInner.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Fixed pixel margins inset the overlay by 150 px left and right and 20 px top and
			// bottom, so touches in those bands fall outside the clickable area.
			layoutParamsInner.setMargins(150, 20, 150, 20);
			inner.setLayoutParams(layoutParamsInner);
			
			layout.addView(inner);
			
			// onTouch returns true and so consumes every event, which means the view's own click
			// handling never runs; clicks arrive through AdClickDetector.onSingleTapUp instead.
			inner.setOnClickListener(this);
			inner.setOnTouchListener(this);
			gestureDetector = new GestureDetector(new AdClickDetector(inner));
		}
		return layout;
	}

	public void track(Context ctx, String direction, String advertId) {
		// The issue date is sent as its decimal string; direction and advertId are passed through
		// unchanged.
		Analytics.track().startEventViewAdvert(ctx, Integer.toString(issueDate), advertTracking, sectionId, advertId, direction);
	}

	@Override
	public void onClick(View v) {
		Context context = v.getContext();
		// Taps while offline, or without a web page, do nothing and log nothing.
		if(isOnline(context)) {
			if(onlineWebPage != null) {
				Intent intent = WebActivity.getAdvertIntent(context, onlineWebPage,
						true, String.format("%d", this.issueDate), this.advertTracking);
				// The view's context can be an application context, since SingleArticleAdapter
				// builds these views with one, and starting an activity from a non-activity
				// context requires FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				Analytics.track().onAdClick(context, String.format("%d", this.issueDate), advertTracking, String.valueOf(sectionId));
			}
		}
		
	}
	
	private boolean isOnline(Context context) {
		return NetUtils.isNetworkConnected(context);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//retain the gesture detection to the ad
		v.getParent().requestDisallowInterceptTouchEvent(true);
		// The parent is blocked from intercepting first; AdClickDetector lifts the block once the
		// gesture turns into a scroll or fling.
		gestureDetector.onTouchEvent(event);
		return true;
	}
	/**
	 * Turns gestures on the overlay either into a click or back into parent swipes.
	 */
	class AdClickDetector extends GestureDetector.SimpleOnGestureListener {
		
		private final View view;
		
		public AdClickDetector(View clickView) {
			super();
			view = clickView;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			onClick(view);
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Releasing the intercept block lets the parent pager take over the drag.
			view.getParent().requestDisallowInterceptTouchEvent(false);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			view.getParent().requestDisallowInterceptTouchEvent(false);
			return super.onFling(e1, e2, distanceX, distanceY);
		}
		
		
	}
}
