/*
 * Holds one subscription list per region code and returns the list matching a given Region.
 */
package com.priraro.parser.model.subscription;

import uk.co.priraro.xml.model.Region;

public class GoogleSubscriptionsModel {
	public SubscriptionList	AP;
	public SubscriptionList	EU;
	public SubscriptionList	IN;
	public SubscriptionList	LA;
	public SubscriptionList	ME;
	public SubscriptionList	NA;
	public SubscriptionList	UK;
	
	public SubscriptionList getSubscrptionsForRegion(Region region){		
		switch (region){
		case AP:
			return this.AP;
		case EU:
			return this.EU;
		case LA:
			return this.LA;
		case ME:
			return this.ME;
		case NA:
			return this.NA;
		case UK:
			return this.UK;
		// Any region without its own case gets the UK list; a null region throws
		// NullPointerException at the switch.
		default:
			return this.UK;						
		}	
	}
}
