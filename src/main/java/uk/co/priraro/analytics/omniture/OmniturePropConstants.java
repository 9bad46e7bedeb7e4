/*
 * Pairs each analytics property with a label string from getName and a prop number from getValue;
 * the enum holds fixed data and no logic.
 */
package uk.co.priraro.analytics.omniture;

/**
 * Omniture Prop constants
 * 
 */
public enum OmniturePropConstants {
	ISSUE_DATE("IssueDate", 2), 
	TEMPLATE_TYPE("Template", 4), 
	ISSUE_STORY_TITLE("StoryTitle",	5),
	LOGGED_ID("LoggedIn", 11), 
	SUBSCRIBER_TYPE("SubscriberType", 13), 
	SHARE_TYPE("ShareType",
			15), 
	AUDIO_SEGMENTS("AudioSegments", 16), 
	/**
	 * Uses prop number 16, like AUDIO_SEGMENTS, so getValue alone does not identify the constant.
	 */
	VIDEO_SEGMENTS("VideoSegments", 16), 
	AD_NAME("Ad", 35), 
	ISSUE_TYPE_PAID_FREE("ViewStatus",	37),
	DRUPAL_ID("DrupalId", 40), 
	TOTAL_AD_TAPS("TotalAd", 44),
	DEVICE_ID("DeviceId", 47), 
	ORIENTATION("Orientation", 51), 
	NAVIGATED_BY("NavigatedBy", 52), 
	CONTENT_REGION_SELECTION("Region", 54), 
	APP_NAME("AppName", 55),
	DEVICE_TYPE("DeviceType", 56),
	
	SUBSCRIPTION_PRODUCT_ID("subscriptionTerm", 57);

	private final String name;
	private final int value;

	private OmniturePropConstants(String propName, int propValue) {
		this.name = propName;
		this.value = propValue;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

}
