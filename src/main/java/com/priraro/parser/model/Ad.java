package com.priraro.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A display advert, or the advert reference of an article.
 */
public class Ad {

	/** Values of the placement attribute. */
	public enum Placement {
		random, fixed
	}

	public int index;
	public String id;
	public Placement placement;
	public String tracking;
	public final List<Creative> creatives = new ArrayList<Creative>();

	public void addCreative(Creative creative) {
		creatives.add(creative);
	}
}
