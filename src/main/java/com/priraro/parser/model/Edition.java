package com.priraro.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One regional edition of an issue, as read from the library, back issue or edition manifest
 * feeds.
 */
public class Edition {

	/** Stored by ordinal, so keep this order (the same as uk.co.priraro.xml.model.Region). */
	public enum Region {
		AP, EU, LA, ME, NA, UK
	}

	public Region region;
	public String overview;
	public String coverType;
	public String cover;
	public String coverSmall;
	public String manifest;

	public final List<Section> sections = new ArrayList<Section>();
	public final List<Ad> ads = new ArrayList<Ad>();
	public final List<AdsBundle> adsBundles = new ArrayList<AdsBundle>();

	public void addSections(Section section) {
		sections.add(section);
	}

	public void addAd(Ad ad) {
		ads.add(ad);
	}

	public void addAdsBundle(AdsBundle bundle) {
		adsBundles.add(bundle);
	}
}
