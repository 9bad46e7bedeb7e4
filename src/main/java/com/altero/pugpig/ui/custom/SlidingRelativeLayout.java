/*
 * Relative layout whose horizontal offset is set as a fraction of its own width. If the layout has
 * no height yet, the fraction is stored and reapplied from a one-shot pre-draw listener once it
 * has been laid out.
 */
package com.altero.pugpig.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlidingRelativeLayout extends RelativeLayout
{
	private float xFraction = 0;
	/**
	 * Non-null only while a deferred update is waiting, so repeated calls before layout register a
	 * single listener and the last stored fraction wins.
	 */
	private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public SlidingRelativeLayout(Context context) {
        super(context);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	public float getXFraction()
	{
		return xFraction;
	}

	public void setXFraction(float xFraction)
	{
		this.xFraction = xFraction;

		if(getHeight()==0) // not laid out yet: apply the stored fraction before the next draw
		{
			if(preDrawListener==null)
			{
				preDrawListener = new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						// Removing the listener and clearing the field first lets the recursive
						// call below register a new one if the height is still 0.
						getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
						preDrawListener = null;
						setXFraction(SlidingRelativeLayout.this.xFraction);
						return true;
					}
				};
				getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
		}
		else
		{
			int width = getWidth();
			// A fraction of 0.5 on a 400 px wide layout shifts it 200 px right; negative fractions
			// shift it left.
			setTranslationX(width * xFraction);
		}
	}
}
