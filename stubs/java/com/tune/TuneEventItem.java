// Stand-in for the Tune SDK's TuneEventItem: one item of an event (name, quantity, attributes 1-4).
package com.tune;

public class TuneEventItem
{
	public final String itemName;
	public int quantity;
	public String attribute1;
	public String attribute2;
	public String attribute3;
	public String attribute4;

	public TuneEventItem(String itemName)
	{
		this.itemName = itemName;
	}

	public TuneEventItem withQuantity(int quantity)
	{
		this.quantity = quantity;
		return this;
	}

	public TuneEventItem withAttribute1(String value)
	{
		attribute1 = value;
		return this;
	}

	public TuneEventItem withAttribute2(String value)
	{
		attribute2 = value;
		return this;
	}

	public TuneEventItem withAttribute3(String value)
	{
		attribute3 = value;
		return this;
	}

	public TuneEventItem withAttribute4(String value)
	{
		attribute4 = value;
		return this;
	}
}
