package uk.co.priraro.analytics;

import uk.co.priraro.analytics.dao.DataProvider;

/**
 * Concrete analytics service that feeds events to an EconomistDataProvider built from this
 * service's context.
 */
public class Analytics extends AnalyticsService {

    public Analytics(String name) {
        super(name);
    }

    public Analytics() {
        super(Analytics.class.getSimpleName());
    }

    @Override
    protected DataProvider getDataProvider() {
        return new EconomistDataProvider(this);
    }

    /**
     * Returns the factory for creating calls.
     */
    public static AnalyticsCallFactory track() {
        // Each call returns a new factory whose intents target this Analytics service.
        return new AnalyticsCallFactory(Analytics.class);
    }

    /**
     * The same factory as track(), for the screens that report their own resume and pause.
     */
    public static AnalyticsCallFactory getInstance() {
        return track();
    }
}
