/*
 * Public-field holder grouping three AdLink objects, each wrapping one href.
 */
package com.priraro.parser.model.subregional;

public class AdBundleLinks {
	public AdLink	self;
	public AdLink	interactive;
	public AdLink	legacy;
}
