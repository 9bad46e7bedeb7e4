/*
 * Reads three build-type flags and five service ids from the resources once, in the constructor,
 * and keeps them in final fields. Each getter returns the value read then, so an existing instance
 * does not see later resource changes.
 */
package uk.co.priraro;

import android.content.res.Resources;

/**
 * The build's settings (build type and the ids of the outside services), read once from the
 * resources in res/values/settings.xml.
 */
public class ConfigurableSettings {

	private final boolean qa;
	private final boolean staging;
	private final boolean testing;
	private final String newRelicAppId;
	private final String hockeyappId;
	private final String omnitureServer;
	private final String omnitureRSID;
	private final String facebookAppId;

	/**
	 * Every id must exist in the resources; a missing one makes Resources throw NotFoundException,
	 * and construction fails.
	 */
	public ConfigurableSettings(Resources resources) {
		qa = resources.getBoolean(R.bool.qa);
		staging = resources.getBoolean(R.bool.staging);
		testing = resources.getBoolean(R.bool.testing);
		newRelicAppId = resources.getString(R.string.new_relic_app_id);
		hockeyappId = resources.getString(R.string.hockeyapp_id);
		omnitureServer = resources.getString(R.string.omniture_server);
		omnitureRSID = resources.getString(R.string.omniture_rsid);
		facebookAppId = resources.getString(R.string.facebook_app_id);
	}

	public boolean isQA() {
		return qa;
	}

	public boolean isStaging() {
		return staging;
	}

	public boolean isTesting() {
		return testing;
	}

	public String getNewRelicAppId() {
		return newRelicAppId;
	}

	public String getHockeyappId() {
		return hockeyappId;
	}

	public String getOmnitureServer() {
		return omnitureServer;
	}

	public String getOmnitureRSID() {
		return omnitureRSID;
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}
}
