/*
 * Public-field holder of a product id, label and price string for one subscription.
 */
package com.priraro.parser.model.subscription;

public class DefaultSubscriptions {
	public String	productId;
	public String	label;
	public String	subscriptionPrice;
}
