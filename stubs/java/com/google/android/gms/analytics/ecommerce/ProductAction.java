// Stand-in for Google Analytics v4's ecommerce.ProductAction: the action ("purchase", ...) and
// transaction fields of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction
{
	private final Map<String, String> fields = new HashMap<String, String>();

	public ProductAction(String action)
	{
		fields.put("&pa", action);
	}

	private ProductAction put(String key, String value)
	{
		if (value != null) {
			fields.put(key, value);
		}
		return this;
	}

	public ProductAction setTransactionId(String transactionId)
	{
		return put("&ti", transactionId);
	}

	public ProductAction setTransactionAffiliation(String affiliation)
	{
		return put("&ta", affiliation);
	}

	public ProductAction setTransactionRevenue(double revenue)
	{
		return put("&tr", Double.toString(revenue));
	}

	public Map<String, String> fields()
	{
		return new HashMap<String, String>(fields);
	}
}
