/*
 * Subscription entry read from the "Default" list of a SubscriptionList; it adds no fields to
 * Subscription.
 */
package com.altero.pugpig.net.subs.model;

public class DefaultSubscription extends Subscription{

}
