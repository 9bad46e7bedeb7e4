package com.priraro.parser.model;

/**
 * An archive entry: where the back issue feed of one year lies and its MD5.
 */
public class BackIssues {
	public int year;
	public String md5;
	public String url;
}
