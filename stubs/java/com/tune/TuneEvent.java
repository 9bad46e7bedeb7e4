// Stand-in for the Tune SDK's TuneEvent: an event name with its currency and items.
package com.tune;

import java.util.ArrayList;
import java.util.List;

public class TuneEvent
{
	public final String eventName;
	public String currencyCode;
	public final List<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();

	public TuneEvent(String eventName)
	{
		this.eventName = eventName;
	}

	public TuneEvent withCurrencyCode(String currencyCode)
	{
		this.currencyCode = currencyCode;
		return this;
	}

	public TuneEvent withEventItems(List<TuneEventItem> items)
	{
		eventItems.addAll(items);
		return this;
	}
}
