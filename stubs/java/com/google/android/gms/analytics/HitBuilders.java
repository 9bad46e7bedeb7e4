// Stand-in for Google Analytics v4's HitBuilders: builders of the field map of one hit (event or screen
// view, with custom dimensions and e-commerce products/action) that Tracker.send records.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class HitBuilder<T extends HitBuilder>
	{
		private final Map<String, String> fields = new HashMap<String, String>();
		private int products;

		/**
		 * Protected in this stub, so code outside the builders cannot set raw fields; Google
		 * Analytics v4's HitBuilder.set is public.
		 */
		protected T set(String key, String value)
		{
			if (value != null) {
				fields.put(key, value);
			}
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension)
		{
			return set("&cd" + index, dimension);
		}

		public T addProduct(Product product)
		{
			products++;
			for (Map.Entry<String, String> entry : product.fields().entrySet()) {
				fields.put("&pr" + products + entry.getKey(), entry.getValue());
			}
			return (T) this;
		}

		public T setProductAction(ProductAction action)
		{
			fields.putAll(action.fields());
			return (T) this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(fields);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder>
	{
		public EventBuilder()
		{
			set("&t", "event");
		}

		public EventBuilder setCategory(String category)
		{
			return set("&ec", category);
		}

		public EventBuilder setAction(String action)
		{
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label)
		{
			return set("&el", label);
		}

		public EventBuilder setValue(long value)
		{
			return set("&ev", Long.toString(value));
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
	{
		public ScreenViewBuilder()
		{
			set("&t", "screenview");
		}
	}
}
