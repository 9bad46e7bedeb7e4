/*
 * Pairs the embedded ad list with an int frequency, zero when unset.
 */
package com.priraro.parser.model.subregional;

public class SubRegionalAds {
	public EmbeddedAds	_embedded;
	public int			frequency;
}
