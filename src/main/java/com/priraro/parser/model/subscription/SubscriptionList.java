package com.priraro.parser.model.subscription;

import java.util.ArrayList;

/**
 * Pairs a list of Offer entries with a list of DefaultSubscriptions entries.
 */
public class SubscriptionList {
	public ArrayList<Offer>					Offer;
	public ArrayList<DefaultSubscriptions>	Default;
}
