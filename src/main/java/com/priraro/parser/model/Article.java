package com.priraro.parser.model;

/**
 * An article of a section; ad is the advert shown before it, if any.
 */
public class Article {
	public String fly;
	public String headline;
	public String rubric;
	public String audio;
	public String thumbnail;
	public String sharing;
	public String filename;
	public String tracking;
	public Ad ad;
}
