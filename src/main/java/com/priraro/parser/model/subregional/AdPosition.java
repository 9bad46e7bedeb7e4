/*
 * Pairs a section string with an int position, which is zero when unset.
 */
package com.priraro.parser.model.subregional;

public class AdPosition {
	public String	section;
	public int		position;
}
