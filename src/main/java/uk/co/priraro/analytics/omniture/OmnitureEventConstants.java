/*
 * Maps each tracked app action to a pair of strings: an event code of the form "eventNN", returned
 * by getEventName, and a readable label, returned by getKeyName. The constants hold fixed data
 * only and have no behaviour beyond the two getters. Codes are not unique across constants, so one
 * code cannot be mapped back to a single constant.
 */
package uk.co.priraro.analytics.omniture;

/**
 * Omniture event constants
 * 
 */
public enum OmnitureEventConstants {
	EVENT_AUDIO_PLAY("event60", "Audio Play"),
	EVENT_AUDIO_COMPLETE("event61", "Audio Play Complete"),
	
	EVENT_CONTENT_LOAD("event66", "Content Load"),
	
	EVENT_CONTENT_DOWNLOAD_START("event67", "Content Download Start"),
	/**
	 * Shares "event67" with EVENT_CONTENT_DOWNLOAD_START, so only the label tells the two apart.
	 */
	EVENT_AUTO_CONTENT_DOWNLOAD_START("event67", "Auto Content Download Start"),
	EVENT_CONTENT_DOWNLOAD_COMPLETE("event68", "Content Download Complete"),
	EVENT_AUTO_CONTENT_DOWNLOAD_COMPLETE("event68", "Auto Content Download Complete"),
	
	EVENT_AUDIO_DOWNLOAD_COMPLETE("event69", "Audio Download Complete"),
	
	EVENT_SUBSCRIPTION_START("event72", "Subscription Start"),
	EVENT_SUBSCRIPTION_COMPLETE("event73", "Subscription Complete"),
	
	EVENT_BUY_SINGLE_ISSUE("event74", "Single Issue Start"),
	EVENTS_SINGLE_ISSUE_PURCHASED("event75", "Single Issue Complete"),
	
	EVENT_ACTIVATE_SUBSCRIPTION("event76", "Subscription Activate"),
	
	EVENT_ARTICLE_SHARE("event79", "Article Share"),
	
	EVENT_OPEN_ISSUE("event80", "Open Issue"),
	
	EVENT_AD_LOAD("event81", "Ad Load"),
	
	EVENT_AD_RESUME("event82", "Ad Resume"),
	
	EVENT_CONTENT_RESUME("event83", "Content Resume"),
	
	EVENT_WEBVIEW_OPEN("event84", "Webview Open"),
	
	Event_AUDIO_STOP("event62", "Audio Stop");
	
	private final String eventName;
	private final String eventKeyName;
	
	private OmnitureEventConstants(String name, String keyName) {
		this.eventName = name;
		this.eventKeyName = keyName;
	}
	
	public String getEventName() {
		return this.eventName;
	}
	
	public String getKeyName() {
		return this.eventKeyName;
	}
	
}
