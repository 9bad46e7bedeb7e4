package uk.co.priraro.analytics.omniture.util;

/**
 * Audio segment constants.
 * <br><br>
 * Defines the segments of a piece of audio we consider interesting
 * for the purpose of analytics. 
 * 
 */
public enum AudioSegmentEnum {
	/**
	 * Ascending milestones from 0 to 100 in steps of 25.
	 */
	SEGMENT_PROGRESS_ZERO_PERCENT(0), 
	SEGMENT_PROGRESS_TWENTY_FIVE_PERCENT(25),
	SEGMENT_PROGRESS_FIFTY_PERCENT(50), 
	SEGMENT_PROGRESS_SEVENTY_FIVE_PERCENT(75),
	SEGMENT_PROGRESS_HUNDRED_PERCENT(100);

	private final int value;

	private AudioSegmentEnum(int percentage) {
		this.value = percentage;
	}

	/**
	 * Formats with the default locale, so the digits may not be ASCII.
	 */
	public String getPercentageComplete() {
		return String.format("%d", value);
	}
	
	public int getPercentageValue() {
		return value;
	}
}
