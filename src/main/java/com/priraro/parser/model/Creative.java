package com.priraro.parser.model;

/**
 * One creative of a display advert.
 */
public class Creative {

	/** Stored by ordinal in the creative table. */
	public enum Type {
		online, offline
	}

	public Type type;
	public String portrait;
	public String landscape;
	public String url;
	public String html;
	public boolean gestures;
}
