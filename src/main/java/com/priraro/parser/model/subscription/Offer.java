package com.priraro.parser.model.subscription;

/**
 * Public-field holder of an offer's product id, label and its Restrictions.
 */
public class Offer {
	public String			productId;
	public String			label;
	public Restrictions		Restrictions;
}
