/*
 * Forwards session start to the Facebook SDK, activating app event logging with the context and
 * app ID taken from the data provider.
 */
package uk.co.priraro.analytics.facebook;

import com.facebook.AppEventsLogger;

import uk.co.priraro.analytics.composite.BaseAnalytics;
import uk.co.priraro.analytics.dao.DataProvider;

public class FacebookAnalytics extends BaseAnalytics{

	public FacebookAnalytics(DataProvider dataProvider) {
		super(dataProvider);
	}

	@Override
	public void startSession() {
		//here pass the app id..
		AppEventsLogger.activateApp(getDataProvider().getContext(),getDataProvider().getFacebookAppId());
	}
}
