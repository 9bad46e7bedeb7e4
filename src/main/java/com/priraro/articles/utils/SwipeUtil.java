/*
 * Remembers the direction of the latest horizontal movement and maps it to a fixed label; reset()
 * goes back to the no-input label but keeps the last position.
 */
package com.priraro.articles.utils;

public class SwipeUtil {
	public final static int NEEDS_INPUT = -1;
	public final static int SWIPE_LEFT = 1;
	public final static int SWIPE_RIGHT = 2;
	
	private int currentSwipe = NEEDS_INPUT;
	private float previousPosition;
	
	public void onSwipe(float currentPosition) {
		// A drop in position records SWIPE_RIGHT, and a rise or no change records SWIPE_LEFT. The
		// first call compares against the field's initial 0.
		if(previousPosition > currentPosition) {
			currentSwipe = SWIPE_RIGHT;
		} else {
			currentSwipe = SWIPE_LEFT;
		}
		previousPosition = currentPosition;
	}
	
	public String asString() {
		String result = "no data";
		switch(currentSwipe) {
		case NEEDS_INPUT: 
			result = "section_sub_menu";
			break;
		case SWIPE_LEFT: 
			result = "article_swipe_left";
			break;
		case SWIPE_RIGHT: 
			result = "article_swipe_right";
			break;
		}
		return result;
	}
	
	public void reset() {
		currentSwipe = NEEDS_INPUT;
	}
}
