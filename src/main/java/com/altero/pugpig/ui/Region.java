/*
 * Collects rectangles in insertion order and answers bounding-extent and any-overlap queries over
 * them; init just returns the same instance.
 */
package com.altero.pugpig.ui;

import java.util.ArrayList;

// A list of rectangles with bounds and intersection queries.

public class Region {

	private final ArrayList<Rect> region; 
	
	public Region init(){
		return this;
	}

	public Region(){ region = new ArrayList<Rect>();}
	
	public void addRect(Rect rect){
		region.add(rect);
	}
	public float getMaxX(){
		// Starting from 0 means the result is never below 0, and an empty region yields 0.
		float val = 0.0f;
		for (Rect r : region){
			val = Math.max(val,(r.origin.x + r.size.width)); 
		}
		return val;
	}
	
	public float getMaxY(){
        float val = 0.0f;
		for (Rect r : region){
			val = Math.max(val,(r.origin.y + r.size.height));
		}
		return val;
	}
	
	public float getMinX(){
        // Starting from 0 means the result is never above 0, so rects lying wholly at positive x
        // still give 0.
        float val = 0.0f;
		for (Rect r : region){
			val = Math.min(val,(r.origin.x));
		}
		return val;
	}
	
	public float getMinY(){
        float val = 0.0f;
		for(Rect r : region){
			val = Math.min(val, (r.origin.y));
		}
		return val;
	}
	
	
	public boolean intersectsWithRect(Rect rect){
		boolean intersects = false;
		for(Rect r : region){
			// Stops at the first overlapping rect, touching edges included.
			if (r.intersects(rect)) return true;
		}
		return intersects;
	}
	
	
}
