package com.priraro.view;

import android.view.View;

/**
 * A child of a ParallaxScrollView that moves and fades with the scroll. The setters only note the
 * values; update() applies them to the view.
 */
public class ParallaxedView {

	protected final View view;
	private float translation;
	/** -1 until setFade is called, so a view that never fades keeps its own alpha. */
	private float fade = -1;

	public ParallaxedView(View view) {
		this.view = view;
	}

	public void setTranslation(float translation) {
		this.translation = translation;
	}

	public void setFade(float fade) {
		this.fade = fade;
	}

	public void update() {
		view.setTranslationY(translation);
		if (fade != -1) {
			view.setAlpha(fade);
		}
	}
}
