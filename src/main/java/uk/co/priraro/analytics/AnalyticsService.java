/*
 * Background IntentService that handles each analytics Intent on its worker thread, building a
 * CompositeAnalytics over the subclass's DataProvider and passing the Intent to an
 * AnalyticsServiceController.
 */
package uk.co.priraro.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import uk.co.priraro.analytics.composite.AnalyticEvent;
import uk.co.priraro.analytics.composite.CompositeAnalytics;
import uk.co.priraro.analytics.dao.DataProvider;

public abstract class AnalyticsService extends IntentService {

    public AnalyticsService(String name) {
        super(name);
    }

    public AnalyticsService() {
        super(AnalyticsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A new composite and controller are built per Intent, so nothing is kept between events.
        AnalyticEvent analytics=getCompositeService(this);
        new AnalyticsServiceController().onHandleIntent(intent, analytics);
    }

    protected AnalyticEvent getCompositeService(Context context) {
        return new CompositeAnalytics(context, getDataProvider());
    }

    protected abstract DataProvider getDataProvider();

}
