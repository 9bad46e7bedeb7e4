/*
 * Label is a text view that draws its own text into a layout it builds on each draw, so the
 * rotation and line limit it stores take effect in its own drawing. maxLines and rotation are kept
 * in fields that onDraw and the nested layouts read, while the shadow fields only echo what was
 * passed to the superclass. onDraw asks getLayoutForWidth for a layout. It gets a single-line
 * BoringLayout when maxLines is 1 and the text is boring, or else a StaticLayout that reports at
 * most maxLines lines.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class Label extends AppCompatTextView {
	private int maxLines;
	private float rotation;

	private int shadowColor;
	private float shadowDx;
	private float shadowDy;
	private float shadowRadius;

	// Constructors

	public Label(Context context) {
		super(context);
	}

	public Label(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Label(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Properties

	private Layout.Alignment getAlignment() {
		switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				return Layout.Alignment.ALIGN_CENTER;
			case Gravity.RIGHT:
				return Layout.Alignment.ALIGN_OPPOSITE;
			default:
				return Layout.Alignment.ALIGN_NORMAL;
		}
	}

	public EdgeInsets getEdgeInsets() {
		return new EdgeInsets(
			getPaddingTop(),
			getPaddingLeft(),
			getPaddingBottom(),
			getPaddingRight()
		);
	}

	/**
	 * A maxLines of 0 means no limit, so the height is unbounded. Otherwise the result is line
	 * height times lines, plus the font space above the ascent and below the descent. For example,
	 * lineHeight 20, 3 lines, top -18, ascent -16, descent 4, bottom 5 gives 60 + 2 + 1 = 63.
	 */
	public float getExpectedHeight(int maxLines) {
		if (maxLines == 0) {
			return Float.MAX_VALUE;
		}

		Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
		float extraLines = metrics.ascent - metrics.top + metrics.bottom - metrics.descent;
		return (float) Math.ceil(maxLines * getLineHeight() + extraLines);
	}
	
	public Font getFont() {
		return new Font(getTypeface(), getTextSize());
	}

	/**
	 * BoringLayout gives a fast single-line path that can ellipsize. All other text goes through
	 * StaticLayout, which wraps it.
	 */
	public Layout getLayoutForWidth(int width) {
		BoringLayout.Metrics metrics = SingleLineLayout.metrics(this);
		return metrics != null
			? new SingleLineLayout(this, width, metrics)
			: new MultipleLineLayout(this, width);
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	@Override
	public int getShadowColor() {
		return shadowColor;
	}

	@Override
	public float getShadowDx() {
		return shadowDx;
	}

	@Override
	public float getShadowDy() {
		return shadowDy;
	}

	@Override
	public float getShadowRadius() {
		return shadowRadius;
	}

	@Override
	public String getText() {
		return super.getText().toString();
	}

	// Lifecycle

	@Override
	protected void onDraw(Canvas canvas) {
		// The layout draws with the shared paint, so the current text colour must be set on it
		// before each draw.
		getPaint().setColor(getCurrentTextColor());
		canvas.save();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		// When rotated, the text runs along the view's height, so its available width comes from
		// the height instead.
		int availableWidth = rotation == 0
			? getWidth() - x - getPaddingRight()
			: getHeight() - x - getPaddingRight();
		if (rotation != 0 ) {
			// Rotated text runs along the height, with its origin moved to the right edge
			int temp = y;
			y = x;
			x = getWidth() - temp;
		}
		// A negative width, from padding wider than the view, is clamped to 0 before the layout is
		// built.
		Layout layout = getLayoutForWidth(availableWidth >= 0 ? availableWidth : 0);
		// Translate comes before rotate, so the text turns about its padded origin rather than the
		// view's corner.
		canvas.translate(x, y);
		canvas.rotate(rotation);
		layout.draw(canvas);
		canvas.restore();
	}

	// Internal

	protected CharSequence rawGetText() {
		return super.getText();
	}

	// Mutators

	public void setEdgeInsets(EdgeInsets edgeInsets) {
		// EdgeInsets keeps top, left, bottom, right, but setPadding takes left, top, right,
		// bottom, so the fields are reordered here.
		setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right, edgeInsets.bottom);
	}

	public void setFont(Font font) {
		setTypeface(font.typeface);
		// The size is applied in pixels because getFont reads getTextSize, which is in pixels, so
		// a font read from one label can be set on another unchanged.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
	}

	@Override
	public void setMaxLines(int value) {
		this.maxLines = value;
		super.setMaxLines(value);
	}

	@Override
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	@Override
	public void setShadowLayer(float shadowRadius, float shadowDx, float shadowDy, int shadowColor) {
		this.shadowRadius = shadowRadius;
		this.shadowDx = shadowDx;
		this.shadowDy = shadowDy;
		this.shadowColor = shadowColor;
		super.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
	}

	// Nested classes

	private static class MultipleLineLayout extends StaticLayout {
		private int maxLines;

		/**
		 * Caps the line count at the label's limit so that drawing and hit testing ignore lines
		 * past it.
		 */
		@Override
		public int getLineCount() {
			int lines = super.getLineCount();
			return lines > maxLines ? maxLines : lines;
		}

		@Override
		public int getLineForVertical(int vertical) {
			int line = super.getLineForVertical(vertical);
			// A point below the last allowed line maps to that last line instead of a hidden one.
			return line >= maxLines ? maxLines - 1 : line;
		}

		private MultipleLineLayout(Label label, int width) {
			super(
				label.rawGetText(),
				label.getPaint(),
				width,
				label.getAlignment(),
				1, 0,
				true
			);
			maxLines = label.getMaxLines();
			if (maxLines == 0) {
				// Zero stands for no limit, the same convention getExpectedHeight uses.
				maxLines = Integer.MAX_VALUE;
			}
		}
	}

  private static class SingleLineLayout extends BoringLayout {

		private static Metrics metrics(Label label) {
			// isBoring returns null for text a BoringLayout cannot handle, such as text that needs
			// more than one line. The caller then falls back to MultipleLineLayout.
			return label.maxLines != 1
				? null
				: BoringLayout.isBoring(label.rawGetText(), label.getPaint());
		}

    private SingleLineLayout(Label label, int width, Metrics metrics) {
      super(
        label.rawGetText(),
        label.getPaint(),
        width,
        label.getAlignment(),
        1, 0, metrics, true,
        label.getEllipsize(),
        width
      );
    }
  }
}
