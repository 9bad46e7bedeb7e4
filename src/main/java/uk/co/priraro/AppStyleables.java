package uk.co.priraro;

/**
 * Styleable attribute arrays for views that read their XML attributes by index.
 */
public final class AppStyleables {

	public static final class Styleable {
		/**
		 * parallax_factor, parallax_fade_factor, parallax_step, parallax_views_num at indices 0-3
		 * (res/values/attrs.xml).
		 */
		public static final int[] ParallaxScroll = R.styleable.ParallaxScroll;
	}
}
