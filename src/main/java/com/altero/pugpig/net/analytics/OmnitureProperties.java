/*
 * Holds the string keys used when sending analytics data: custom dimensions such as region,
 * orientation, login state and device identifiers, numbered event names, and a few special keys.
 * The interface is package-private, so only code in this package can use these constants. Keys are
 * case-sensitive and spelled inconsistently (SubscriberTYPE, Device_ID, viewstatus, lnkpagename),
 * so each must be sent exactly as written.
 */
package com.altero.pugpig.net.analytics;

interface OmnitureProperties {
    String SUBSCRIBER_TYPE = "SubscriberTYPE";
    String DRUPAL_ID = "DrupalId";
    String ORIENTATION = "Orientation";
    String TEMPLATE = "Template";
    String LOGGED_IN = "LoggedIn";
    String COUNTRY = "Country";
    String ADVERTISING_ID = "AdvertisingId";
    String APP_NAME = "AppName";
    String DEVICE_TYPE = "DeviceType";
    String DEVICE_ID = "Device_ID";
    String APP_ID = "AppID";
    /**
     * The && prefix is part of the key and must be kept. PAGE_NAME, EVENTS and CHANNEL are the
     * only keys that use it.
     */
    String PAGE_NAME = "&&pageName";
    String LINK_PAGE_NAME = "lnkpagename";
    String EVENTS = "&&events";
    String AUDIO_SEGMENT = "AudioSegment";
    /**
     * Event keys are just names built from a number. What each one records is not defined in this
     * code.
     */
    String EVENT34 = "event34";
    String EVENT48 = "event48";
    String EVENT57 = "event57";
    String EVENT60 = "event60";
    String EVENT61 = "event61";
    String EVENT62 = "event62";
    String EVENT66 = "event66";
    String EVENT67 = "event67";
    String EVENT68 = "event68";
    String EVENT69 = "event69";
    String EVENT72 = "event72";
    String EVENT73 = "event73";
    String EVENT74 = "event74";
    String EVENT75 = "event75";
    String EVENT76 = "event76";
    String EVENT79 = "event79";
    String EVENT82 = "event82";
    String EVENT87 = "event87";
    String EVENT95 = "event95";
    String EVENT97 = "event97";
    String REGION = "Region";
    String ISSUE_DATE = "IssueDate";
    String STORY_TITLE = "StoryTitle";
    String NAVIGATED_BY = "NavigatedBy";
    String SHARE_TYPE = "ShareType";
    String VIEW_STATUS = "viewstatus";
    String AD = "Ad";
    String CHANNEL = "&&channel";

    String CONNECTION = "connection";

    String AD_ID = "ad_id";
}
