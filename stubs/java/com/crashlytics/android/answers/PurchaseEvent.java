// Stand-in for Crashlytics Answers' PurchaseEvent.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent>
{
	public PurchaseEvent()
	{
		super("purchase");
	}

	public PurchaseEvent putSuccess(boolean success)
	{
		return put("success", success);
	}

	public PurchaseEvent putItemType(String itemType)
	{
		return put("itemType", itemType);
	}

	public PurchaseEvent putItemId(String itemId)
	{
		return put("itemId", itemId);
	}

	public PurchaseEvent putItemName(String itemName)
	{
		return put("itemName", itemName);
	}

	/**
	 * This stub keeps the BigDecimal as given; Answers stores the price in micros.
	 */
	public PurchaseEvent putItemPrice(BigDecimal itemPrice)
	{
		return put("itemPrice", itemPrice);
	}

	public PurchaseEvent putCurrency(Currency currency)
	{
		return put("currency", currency.getCurrencyCode());
	}
}
