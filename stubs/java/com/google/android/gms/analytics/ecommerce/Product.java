// Stand-in for Google Analytics v4's ecommerce.Product: the fields of one product of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product
{
	private final Map<String, String> fields = new HashMap<String, String>();

	private Product put(String key, String value)
	{
		if (value != null) {
			fields.put(key, value);
		}
		return this;
	}

	public Product setId(String id)
	{
		return put("id", id);
	}

	public Product setName(String name)
	{
		return put("nm", name);
	}

	public Product setCategory(String category)
	{
		return put("ca", category);
	}

	public Product setPrice(double price)
	{
		return put("pr", Double.toString(price));
	}

	public Product setQuantity(int quantity)
	{
		return put("qt", Integer.toString(quantity));
	}

	/** The fields by short name (id, nm, ca, pr, qt); HitBuilder numbers them per product. */
	public Map<String, String> fields()
	{
		return new HashMap<String, String>(fields);
	}
}
