/*
 * Public-field holder for a single href string, used by AdBundleLinks.
 */
package com.priraro.parser.model.subregional;

public class AdLink {
	public String	href;
}
