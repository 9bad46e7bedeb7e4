/*
 * Wraps a list of SubRegionalAd entries in the ad field, null until assigned.
 */
package com.priraro.parser.model.subregional;

import java.util.ArrayList;

public class EmbeddedAds {
	public ArrayList<SubRegionalAd>	ad;
}
