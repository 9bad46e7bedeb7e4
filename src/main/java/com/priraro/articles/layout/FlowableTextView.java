package com.priraro.articles.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of views sharing one ColumnTextLayout: the view given the text shows the first column
 * and each view added by flowTo shows the next one.
 */
public class FlowableTextView extends TextView {

	OnFlowableTextLayoutChangeListener listener;

	ColumnTextLayout columnTextLayout;
	CharSequence flowableText;
	
	boolean isRoot;

	//marks a view whose text must be laid out again; cleared when the view gets its new text
	boolean isTextInvalid;
	

	public FlowableTextView(Context context) {
		this(context, null);
	}

	public FlowableTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}


	public FlowableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//for AT_MOST and UNSPECIFIED heights take the given spec sizes instead of measuring the text
		
		final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(height, heightMeasureSpec, 0));
        } else if (heightMode == MeasureSpec.UNSPECIFIED){
            setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(height, heightMeasureSpec, 0));
        } else {
            // EXACTLY heights go through normal TextView measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

	
	/**
	 * setFlowableText must have run on this view first, since it creates listener. The order of
	 * flowTo calls sets the column order.
	 */
	public void flowTo(FlowableTextView textView) {
		listener.add(textView);
		textView.addOnLayoutChangeListener(listener);
	}

	
	/**
	 * Starts a new flow with this view at index 0. Each call builds a fresh layout and listener.
	 */
	public void setFlowableText(CharSequence text) {
		
		isRoot = true;
		
		flowableText = text;
		
		columnTextLayout = new ColumnTextLayout(text, getPaint() );

		if (listener != null) {
			for (FlowableTextView view : listener.views) {
				view.removeOnLayoutChangeListener(listener);
			}
		}

		listener = new OnFlowableTextLayoutChangeListener(columnTextLayout);
		//add this view at index 0
		listener.add(this);

		addOnLayoutChangeListener(listener);
	}

	private boolean isTextInvalid() {
		return isTextInvalid;
	}


	protected class OnFlowableTextLayoutChangeListener implements OnLayoutChangeListener {

		
		List<FlowableTextView> views = new ArrayList<FlowableTextView>();
		private ColumnTextLayout layout;
		
		
		public OnFlowableTextLayoutChangeListener(ColumnTextLayout layout) {
			this.layout = layout;
		}
		
		public void add(FlowableTextView view) {
			views.add(view);
			//on every view set its listener
			view.listener = this;
		}
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
			
			FlowableTextView view = (FlowableTextView ) v;
			
			// The position in views is the column number given to setCurrentIndex. A view not
			// added here gets -1 and is ignored.
			int index = views.indexOf(view);		
			
			//check if v is part of the flow
			if (index >= 0) {
	
				int width = getWidth(left, right);
			    int height = getHeight(top, bottom);
			    
				int oldWidth = getWidth(oldLeft, oldRight);
				int oldHeight = getHeight(oldTop, oldBottom);
			    
			    // setText triggers another layout pass. Relaying only on a size change or an
			    // invalid mark stops that pass from looping.
			    if( shouldRelayText(view, width, height, oldWidth, oldHeight) ) {
				    	setNewText(view, index, width, height);
			    }
			}
		}


		private boolean shouldRelayText(FlowableTextView view, int width,
				int height, int oldWidth, int oldHeight) {
			return view.isTextInvalid() || height != oldHeight || width != oldWidth;
		}
		
		private void setNewText(FlowableTextView view, int index, int width ,int height) {
		    if (layout.setCurrentIndex(index)
		    		//If there is more text, set the next page on this TextView
		    		&& layout.hasNext()) {
				// getPaint() here is the paint of the view that created this listener, not of the
				// view being filled.
				Column column =  layout.next(width, height, getPaint());

		    		// Cleared before the next layout pass so this view is relaid only if its size
		    		// changes.
		    		view.isTextInvalid = false;			
		    		
			    	view.setText(column.getText());
			    	view.requestLayout();
			    	view.invalidate();
					
			    	//the following views must lay out their text again
			    	for (int i = index + 1; i < views.size(); i++) {
			    		views.get(i).isTextInvalid = true;			    		
			    		views.get(i).requestLayout();
			    		views.get(i).invalidate();

					}
				} else {
					view.isTextInvalid = false;
					view.setText("");
				}
			//if its last index and there is more text
		    if (index == views.size() - 1 
		    		&& layout.hasNext()) {
		    }
		}
		
		/**
		 * Get absolute value
		 */
		private int getHeight(int top, int bottom) {
			// For example, top 10 and bottom 110 give 100.
			return Math.abs(bottom - top);
		}

		/**
		 * Get absolute value
		 */
		private int getWidth(int left, int right) {
			return Math.abs(right - left);
		}
		
			
	}
	
}
