package com.priraro.parser.model;

/**
 * The zip of advert files of an edition.
 */
public class AdsBundle {

	/** Values of the method attribute. */
	public enum Method {
		random, fixed
	}

	public String type;
	public Method method;
	public String url;
}
