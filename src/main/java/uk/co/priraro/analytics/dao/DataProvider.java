/*
 * Defines the data source that analytics trackers query for device, app, user, edition and article
 * details; trackers resolve an article to its issue date by passing getEditionId's result to
 * getIssueDateFromEditionId.
 */
package uk.co.priraro.analytics.dao;

import android.content.Context;

import java.util.Date;

public interface DataProvider {
	public String 	getDeviceType();
	
	/**
	 * Omniture tracking adds no edition props when the issue date from this chain is null.
	 */
	public String 	getIssueDateFromEditionId(long editionId);
	public long 	getEditionId(String articleId);
	public boolean 	isIssuePurchased(String issueDate);
	public String 	getLoginStatus();
	public String 	getAndroidID();
	public String 	getAppName();
	/**
	 * A null user ID leaves the user-ID prop out of Omniture data.
	 */
	public String 	getUserId();
	public String 	getDeviceModel();
	public String	getRegion();
	public String 	getArticleStoryTitle(String articleId);
	public String 	getOrientation();
	/**
	 * Omniture tracking calls startsWith on this title without a null check, so it must be
	 * non-null.
	 */
	public String 	getSectionTitleFromArticleId(String articleId);
	public String 	getSectionTitleFromSectionId(String sectionId);	
	public String 	getArticleTracking(String articleId);
	public String 	getFontSize();
	public String 	getOmnitureRSID();
	public String 	getOmnitureServer();
	public String	getRegionName();	
	public boolean 	isLoggedIn();
	public String 	getLocalHourOfTheDay(Date currentTime);
	public String 	getGmtTime(Date currentTime);
	public String 	getGmtBaseDate(Date currentTime);
	public String 	getGmtDateOfTheFirstSaturday(Date currentTime);
	public boolean	isEditionViewed(String issueDate);
	public boolean 	isPortrait();

	public String 	getAppVersion();	
	public String 	getReferralCampaign();
	public Context	getContext();
	public String	getReferralMedium();
	public String 	getFacebookAppId();
	public String 	getSubscriberType();
	public String	getEditionType(String issueDate);
	public boolean isNightMode();	

}
