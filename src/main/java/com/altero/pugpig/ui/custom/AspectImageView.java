/*
 * Image view that can force a fixed aspect ratio. The ratio and a type flag are read once from
 * layout attributes. Each measure pass then derives one side from the other and passes both sizes
 * to the parent as exact specs. With no ratio set, the incoming sizes are still forced to exact.
 */
package com.altero.pugpig.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpig.products.lib.R;

public class AspectImageView extends AppCompatImageView
{
	private int aspectType;

	/**
	 * Width divided by height. 0, the default when the attribute is absent or the one-argument
	 * constructor is used, turns the adjustment off.
	 */
	private float aspectRatio;

	public AspectImageView(Context context)
	{
		super(context);
	}

	public AspectImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Attributes are not read in the layout editor, so there the ratio stays 0.
		if (!isInEditMode()) {
			init(context, attrs);
		}
	}

	private void init(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectImageView);
		aspectRatio = a.getFloat(0, 0);
		aspectType = a.getInt(1, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		if (aspectRatio != 0)
		{
			// type 0 derives the height from the width, any other type the width from the height
			if (aspectType == 0) {
				h = (int) (w / aspectRatio);
			} else {
				// h / (1 / ratio) equals h * ratio; for example, a height of 300 with a ratio of
				// 1.5 gives a width of 450.
				w = (int) (h / (1 / aspectRatio));
			}
		}

		super.onMeasure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}
}
