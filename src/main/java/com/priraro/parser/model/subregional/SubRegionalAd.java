package com.priraro.parser.model.subregional;

import java.util.ArrayList;

/**
 * Public-field model of one ad: its links, id, modified and through-URL strings, two placement
 * flags, fixed positions and images.
 */
public class SubRegionalAd {
	public AdBundleLinks		_links;
	public String				id;
	public String				modified;
	public String				throughUrl;
	public boolean				randomPosition;
	public boolean				premiumPosition;
	public ArrayList<AdPosition>	fixedPosition;
	public AdImageLinks			legacyImages;
}
