/*
 * Animation subclasses that move linearly from start values to end values as interpolatedTime goes
 * from 0 to 1. MatrixAnimation writes into the Transformation matrix for the framework to apply.
 * ZoomAnimation and SlideAnimation set view properties directly, and GenericAnimation passes the
 * time to a callback. Start values are captured in the constructors, so each animation should be
 * built just before it starts.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.altero.pugpig.util.RunnableWith;

public class PPAnimation {
	// MatrixAnimation

	public static class MatrixAnimation extends Animation {
		private final float[] from = new float[9];
		private final float[] to = new float[9];

		public MatrixAnimation(Matrix from, Matrix to) {
			// Only entries 0, 2 and 5 of the nine matrix values are used: the X scale and the two
			// translations. Skew, rotation and Y scale are ignored.
			from.getValues(this.from);
			to.getValues(this.to);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix matrix = t.getMatrix();
			float scale = from[0] + (to[0] - from[0]) * interpolatedTime;
			float transX = from[2] + (to[2] - from[2]) * interpolatedTime;
			float transY = from[5] + (to[5] - from[5]) * interpolatedTime;
			// Scaling first and then post-translating keeps the translation unscaled. For example,
			// going from scale 1 at x 0 to scale 2 at x -100 gives scale 1.5 at x -50 when t is
			// 0.5.
			matrix.setScale(scale, scale);
			matrix.postTranslate(transX, transY);
		}
	}

	// GenericAnimation

	public static class GenericAnimation extends Animation {
		private final RunnableWith<Float> animationStep;

		public GenericAnimation(
			long durationInMilliseconds,
			RunnableWith<Float> animationStep,
			final Runnable completion
		) {
			this.animationStep = animationStep;
			setDuration(durationInMilliseconds);
			// The listener is set only when a completion is given; any listener set later on this
			// animation replaces it.
			if (completion != null) {
				setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						completion.run();
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {}
				});
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			animationStep.run(interpolatedTime);
		}
	}

	// ZoomAnimation

	public static class ZoomAnimation extends Animation {
		private final float fromScale;
		private final float toScale;
		private final float fromX;
		private final float toX;
		private final float fromY;
		private final float toY;

		private final View view;

		public ZoomAnimation(View view, float zoomLevel, Point targetAnchor) {
			this.view = view;
			fromX = view.getTranslationX();
			fromY = view.getTranslationY();
			// The target translation puts the view's centre at the anchor; a view 400 wide with an
			// anchor x of 300 ends at translation 100. A null anchor keeps the current
			// translation.
			toX = targetAnchor != null ?
				targetAnchor.x - view.getWidth() * 0.5f : fromX;
			toY = targetAnchor != null ?
				targetAnchor.y - view.getHeight() * 0.5f : fromY;
			// The starting scale comes from X alone and is then applied to both axes.
			fromScale = view.getScaleX();
			toScale = zoomLevel;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float transX = fromX + (toX - fromX) * interpolatedTime;
			float transY = fromY + (toY - fromY) * interpolatedTime;
			float scale = fromScale + (toScale - fromScale) * interpolatedTime;
			view.setTranslationX(transX);
			view.setTranslationY(transY);
			view.setScaleX(scale);
			view.setScaleY(scale);
		}
	}

	// SlideAnimation

	public static class SlideAnimation extends Animation {
		private final float fromX;
		private final float toX;

		private final View view;

		public SlideAnimation(View view, float transX) {
			this.view = view;
			fromX = view.getTranslationX();
			toX = transX;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Moves only the X translation; from 0 to -200, a quarter of the way in, this gives
			// -50.
			float transX = fromX + (toX - fromX) * interpolatedTime;
			view.setTranslationX(transX);
		}
	}
}
