/*
 * Shows one bitmap through an image matrix fitted to the parent's size, and supports one-finger
 * pan, pinch zoom, double-tap zoom and a vertical swipe to dismiss. Each touch goes to a
 * GestureDetector for taps first, then to handleImageTouch. That builds a candidate in tempMatrix
 * from savedMatrix, the matrix at gesture start, and hands it to modifyMatrixWithinBounds, which
 * clamps scale and offset and applies it directly or through a 500 ms animation. Callbacks report
 * change start and a delayed change end, the zoom state and dismissal. The view needs a parent
 * when it gets a new bitmap, because fitting reads the parent's size.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpig.util.RunnableWith;

public class ZoomableImageView extends AppCompatImageView
{
	/**
	 * DRAG pans a zoomed image. ZOOM pinches. DISMISS is a touch at fit scale that may become a
	 * vertical dismiss swipe.
	 */
	private final static int NONE    = 0;
	private final static int DRAG    = 1;
	private final static int ZOOM    = 2;
	private final static int DISMISS = 3;

	private Runnable onChangeStart = null;
	private Runnable onChangeEnd   = null;
	private RunnableWith<Boolean> onZoomChanged = null;
	private Runnable onDismiss     = null;

	/**
	 * matrix is the one on screen. tempMatrixValues keeps the last candidate's values, which
	 * zoomed() reads.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix tempMatrix = new Matrix();
	private float[] tempMatrixValues = new float[9];

	private int mode = NONE;

	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	private Bitmap image;
	/**
	 * Fit scale from the last reset; 0 means not fitted yet. The frame fields hold the parent size
	 * at that reset.
	 */
	private float smallestScale = 0.0f;
	private float frameWidth = 0.0f;
	private float frameHeight = 0.0f;

	private boolean changing = false;
	/**
	 * Bounds of the last applied image placement in view coordinates; null until a change is
	 * applied.
	 */
	private Rect imageRect = null;

	public ZoomableImageView(Context context)
	{
		super(context);
		init();
	}

	public ZoomableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void notifyChangeEnd()
	{
		// Helper to suppress calling back the end of a change
		// if another one starts almost immediately.

		if (!changing && onChangeEnd != null) post(onChangeEnd);
	}

	/**
	 * The end callback waits a second. A start, end and new start within that second fire
	 * onChangeStart twice but onChangeEnd only once, after the later end.
	 */
	private void changeEnded()
	{
		if (changing)
		{
			changing = false;

			postDelayed(this::notifyChangeEnd, 1000);
		}
	}

	private void changeStarted()
	{
		if (!changing)
		{
			changing = true;
			if (onChangeStart != null) post(onChangeStart);
		}
	}

	private boolean handleImageTouch(MotionEvent event)
	{
		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());

				if (zoomed())
				{
					mode = DRAG;
					changeStarted();
				}
				else mode = DISMISS;

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Require a minimum distance before actually zooming.
				if ((oldDist = spacing(event)) > 5f)
				{
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
					changeStarted();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Always start with a matrix that preserves the state we're making
				// changes against to ensure any temporary matrices we compute
				// are still valid.
				tempMatrix.set(savedMatrix);

				if (mode == DRAG)
				{
					// The offset is measured from the down point and applied to savedMatrix, so
					// moves never accumulate.
					tempMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					modifyMatrixWithinBounds(false, false);
				}
				else if (mode == ZOOM)
				{
					// Scale relative to the distance recorded when the zoom started.

					float newDist = spacing(event);
					if (newDist > 5f)
					{
						float scale = newDist / oldDist;
						tempMatrix.postScale(scale, scale, mid.x, mid.y);
						modifyMatrixWithinBounds(false, false);
					}
				}
				else if (mode == DISMISS)
				{
					float dx = Math.abs(event.getX() - start.x), dy = Math.abs(event.getY() - start.y);

					// Mostly horizontal moves, or under 10 px vertically, return false so the
					// touch is reported as unhandled.
					if ((dx > dy) || (dy < 10)) return false;

					changeStarted();

					// With frameHeight 1000 and dy 250, alpha is 0.5: background alpha 127 and the
					// image at half scale around the finger. At dy 500 or more, alpha is 0.
					float alpha = Math.max(1 - 2 * dy / frameHeight, 0);
					getBackground().setAlpha((int)Math.min(255 * alpha, 255));

					tempMatrix.postTranslate(0, event.getY() - start.y);
					tempMatrix.postScale(alpha, alpha, frameWidth / 2, event.getY());

					modifyMatrixWithinBounds(false, true);
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			// Lifting one finger of a pinch also ends the gesture here.
			case MotionEvent.ACTION_POINTER_UP:
				if (mode == DISMISS)
				{
					// Dismissal needs vertical travel over 20% of the frame height, e.g. 200 px
					// for 1000; otherwise the image animates back to fit.
					if ((onDismiss == null) || (Math.abs(event.getY() - start.y) <= frameHeight * 0.2f)) reset(true);
					else onDismiss.run();
				}

				mode = NONE;
				changeEnded();
				break;
		}

		return true;
	}

	private boolean handleGestureTouch(GestureDetector detector, View v, MotionEvent event) {
		// Events the detector consumes skip the pan, zoom and dismiss handling.
		return detector.onTouchEvent(event) || handleImageTouch(event);
	}

	private void init()
	{
		// Calls super because this class's own setScaleType does nothing.
		super.setScaleType(ScaleType.MATRIX);

		// Combine the OnTouchListener with the GestureDetector.

		final GestureDetector gestureDetector = new GestureDetector(this.getContext(), new GestureListener());
		this.setOnTouchListener((v, event) -> handleGestureTouch(gestureDetector, v, event));
	}

	private void midPoint(PointF point, MotionEvent event)
	{
		point.set(event.getX(0) + event.getX(1), event.getY(0) + event.getY(1));
		point.set(point.x / 2, point.y / 2);
	}

	/**
	 * Exact float comparison with the fit scale from the last reset.
	 */
	private boolean zoomed()
	{
		return tempMatrixValues[Matrix.MSCALE_X] != smallestScale;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Consume every touch event

		super.dispatchTouchEvent(ev);

		return true;
	}

	/**
	 * Distance between the first two pointers; needs at least two.
	 */
	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void reset(boolean animated)
	{
		ViewGroup parent = (ViewGroup)getParent();
		Rect rect = new Rect(0, 0, parent.getWidth(), parent.getHeight());

		frameWidth  = rect.size.width;
		frameHeight = rect.size.height;

		// The axis that limits the fit wins. A 1000x500 image in a 400x800 frame has aspect 0.5 <
		// 2, so the scale is 0.4 and the image is 400x200.
		float imageAspect = (float)image.getHeight() / image.getWidth(), screenAspect = frameHeight / frameWidth;

		float scale = (imageAspect < screenAspect) ?
					   frameWidth  / image.getWidth() :
					   frameHeight / image.getHeight();

		tempMatrix.reset();
		tempMatrix.postScale(scale, scale);
		smallestScale = scale;

		getBackground().setAlpha(255);

		modifyMatrixWithinBounds(animated, false);
	}

	private void modifyMatrixWithinBounds(boolean animated, boolean allowShrinking)
	{
		// Ensure that application of any requested change in scaling or relative
		// position would still leave the image bounded to the available screen
		// area. However, if scaling down below the minimal scale that preserves
		// the entire image, allow such shrinking to occur.

		tempMatrix.getValues(tempMatrixValues);

		float scale = tempMatrixValues[Matrix.MSCALE_X];
		// A candidate beyond 8 times the fit scale is discarded, and the current matrix stays.
		if (scale > 8 * smallestScale) return;		// Limit maximum scaling

		float newScale = allowShrinking ? scale : Math.max(scale, smallestScale);
		float scaledWidth = image.getWidth() * newScale, scaledHeight = image.getHeight() * newScale;

		if (!allowShrinking)		// Image will be constrained to a range dependent on later computed offset
		{
			// Offsets are clamped between frame minus scaled size and minX. In the fitted 400x200
			// example, minY = (800-200)/2 = 300, so MTRANS_Y 0 becomes min(max(0, 600), 300) =
			// 300, centering the image.
			float minX = Math.max((frameWidth - scaledWidth) / 2, 0);
			float minY = Math.max((frameHeight - scaledHeight) / 2, 0);

			float modifiedR = Math.max(tempMatrixValues[Matrix.MTRANS_X], frameWidth - scaledWidth);
			modifiedR = Math.min(modifiedR, minX);
			tempMatrixValues[Matrix.MTRANS_X] = modifiedR;

			float modifiedG = Math.max(tempMatrixValues[Matrix.MTRANS_Y], frameHeight - scaledHeight);
			modifiedG = Math.min(modifiedG, minY);
			tempMatrixValues[Matrix.MTRANS_Y] = modifiedG;
		}

		tempMatrixValues[Matrix.MSCALE_X] = tempMatrixValues[Matrix.MSCALE_Y] = newScale;

		tempMatrix.setValues(tempMatrixValues);

		if (!tempMatrix.equals(matrix))
		{
			imageRect = new Rect(tempMatrixValues[Matrix.MTRANS_X], tempMatrixValues[Matrix.MTRANS_Y],
								 (float)Math.ceil(scaledWidth), (float)Math.ceil(scaledHeight));

			// Reports zoomed() using the clamped values just stored.
			if (onZoomChanged != null) onZoomChanged.run(zoomed());

			if (animated)
			{
				tempMatrix.setValues(tempMatrixValues);

				// The animation writes interpolated values into matrix itself, so matrix equals
				// the candidate when it finishes.
				Animation animate = new ImageViewMatrixAnimation(this, matrix, tempMatrix);
				animate.setAnimationListener(new AnimationListener()
				{
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) { changeStarted(); }
					public void onAnimationEnd(Animation animation) { changeEnded(); }
				});

				startAnimation(animate);
			}
			else
			{
				matrix.setValues(tempMatrixValues);
				setImageMatrix(matrix);
			}
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		// Only a different bitmap object is refitted.
		if (bm != image)
		{
			image = bm;
			reset(false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// A bitmap set before the parent had a size is fitted once layout gives it one.
		if (image != null && smallestScale == 0.0f) reset(false);
	}

	@Override
	public void setScaleType(ScaleType type)
	{
		// Always use matrix scale type
	}

	public void setOnChangeEnd(Runnable onChangeEnd)
	{
		this.onChangeEnd = onChangeEnd;
	}

	public void setOnChangeStart(Runnable onChangeStart)
	{
		this.onChangeStart = onChangeStart;
	}

	public void setOnDismiss(Runnable onDismiss)
	{
		this.onDismiss = onDismiss;
	}

	public void setOnZoomChanged(RunnableWith<Boolean> zoomChanged)
	{
		this.onZoomChanged = zoomChanged;
	}

	public Rect imageRect()
	{
		return imageRect;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * A confirmed single tap at fit scale dismisses.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (!zoomed())
			{
				onDismiss.run();
				return true;
			}

			return false;
		}

		public boolean onDoubleTap(MotionEvent e)
		{
			if (zoomed()) reset(true);
			else
			{
				// savedMatrix was captured at this tap's ACTION_DOWN; the scale doubles around the
				// tap point, subject to clamping.
				tempMatrix.set(savedMatrix);
				tempMatrix.postScale(2, 2, e.getX(), e.getY());
				modifyMatrixWithinBounds(true, false);
			}

			return true;
		}
	}

	private class ImageViewMatrixAnimation extends Animation
	{
		/**
		 * Rows hold the start, end and current matrix values.
		 */
		private float[][] v = new float[3][9];
		private ImageView target;
		private Matrix from;

		public ImageViewMatrixAnimation(ImageView target, Matrix from, Matrix to)
		{
			this.target = target;
			this.from = from;

			from.getValues(v[0]);
			to.getValues(v[1]);

			setDuration(500);
		}

		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			// Linear interpolation of every matrix entry, reaching the end values at time 1.
			for (int i = 0; i < 9; ++i) v[2][i] = v[0][i] + (v[1][i] - v[0][i]) * interpolatedTime;

			from.setValues(v[2]);
			target.setImageMatrix(from);
			target.invalidate();
		}
	}
}
