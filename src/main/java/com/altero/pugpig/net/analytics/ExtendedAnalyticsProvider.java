/*
 * Fans each analytics event out to a set of registered ExtendedAnalytics implementations, so
 * callers report an event once and every registered provider receives it. Callers reach the single
 * shared instance through get(), while code in the same package registers providers by adding to
 * the set returned by providers(). Each event method loops over that set and forwards the call
 * with unchanged arguments. With an empty set, every event is silently dropped. Because the set is
 * a HashSet, the order in which providers are called is unspecified.
 */
package com.altero.pugpig.net.analytics;

import java.util.HashSet;
import java.util.Set;

/**
 * Declared final, and its only constructor is private, so the holder's instance is the only object
 * of this type and the cast in providers() cannot fail.
 */
final public class ExtendedAnalyticsProvider implements ExtendedAnalytics {
    /**
     * Returns the shared instance typed as the interface, so outside code can report events but
     * has no way to reach the provider set.
     */
    public static ExtendedAnalytics get() {
        return InstanceHolder.instance;
    }

    /**
     * Package-private entry for registration; it returns the live field rather than a copy, so an
     * add or remove here changes which providers later events reach.
     */
    static Set<ExtendedAnalytics> providers() {
        return ((ExtendedAnalyticsProvider) InstanceHolder.instance).providers;
    }

    /**
     * HashSet keeps one entry per provider as judged by equals and hashCode, so registering the
     * same provider twice still delivers each event to it once.
     */
    private Set<ExtendedAnalytics> providers = new HashSet<ExtendedAnalytics>();

    /**
     * Private so that no second dispatcher with its own separate provider set can be created.
     */
    private ExtendedAnalyticsProvider() {
    }

    @Override
    public void eventActivationComplete() {
        // There is no try/catch around the forwarded call, so an exception from one provider
        // propagates to the caller and the providers after it in the iteration miss that event.
        // The set is also not synchronized, and changing it while this loop runs can make the
        // iterator throw ConcurrentModificationException.
        for (ExtendedAnalytics provider : providers) {
            provider.eventActivationComplete();
        }
    }

    @Override
    public void eventAdClick(String adType, String adProvider, boolean isCached, String adUnitId) {
        for (ExtendedAnalytics provider : providers) {
            provider.eventAdClick(adType, adProvider, isCached, adUnitId);
        }
    }

    @Override
    public void eventAdLoad(String adType, String adProvider, boolean isCached, String adUnitId) {
        for (ExtendedAnalytics provider : providers) {
            provider.eventAdLoad(adType, adProvider, isCached, adUnitId);
        }
    }

    @Override
    public void eventAppRatings() {
        for (ExtendedAnalytics provider : providers) {
            provider.eventAppRatings();
        }
    }

    @Override
    public void eventAudioClose() {
        for (ExtendedAnalytics provider : providers) {
            provider.eventAudioClose();
        }
    }

    @Override
    public void eventAudioComplete(String articleId, int sectionIndex, String provider, String type, String name, String audioUrl) {
        // The loop variable is named provider2 because the parameter provider already holds a
        // string argument that is passed through unchanged.
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioComplete(articleId, sectionIndex, provider, type, name, audioUrl);
        }
    }

    @Override
    public void eventAudioDownloadComplete(String articleId, int sectionIndex, String provider, String type, String name) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioDownloadComplete(articleId, sectionIndex, provider, type, name);
        }
    }

    @Override
    public void eventAudioDownloadError(String articleId, int sectionIndex, int error, String provider, String type) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioDownloadError(articleId, sectionIndex, error, provider, type);
        }
    }

    @Override
    public void eventAudioDownloadStart(String articleId, int sectionIndex, String provider, String type, String name) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioDownloadStart(articleId, sectionIndex, provider, type, name);
        }
    }

    @Override
    public void eventAudioPause(String articleId, int sectionIndex, String text, String provider, String type, String audioUrl) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioPause(articleId, sectionIndex, text, provider, type, audioUrl);
        }
    }

    @Override
    public void eventAudioPauseClick(String articleId, int sectionIndex, String text, String provider, String type) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioPauseClick(articleId, sectionIndex, text, provider, type);
        }
    }

    @Override
    public void eventAudioPlay(String articleId, int sectionIndex, String provider, String type, String name, String audioUrl) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioPlay(articleId, sectionIndex, provider, type, name, audioUrl);
        }
    }

    @Override
    public void eventAudioPlayClick(String articleId, int sectionIndex, String provider, String type, String name) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioPlayClick(articleId, sectionIndex, provider, type, name);
        }
    }

    @Override
    public void eventAudioRateToggleClick(String articleId, int sectionIndex, String provider, String type, String name) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioRateToggleClick(articleId, sectionIndex, provider, type, name);
        }
    }

    @Override
    public void eventAudioResume(String articleId, int sectionIndex, String provider, String type, String text, String audioUrl) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioResume(articleId, sectionIndex, provider, type, text, audioUrl);
        }
    }

    @Override
    public void eventAudioStopClick(String articleId, int sectionIndex, String provider, String type, String name) {
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventAudioStopClick(articleId, sectionIndex, provider, type, name);
        }
    }

    @Override
    public void eventPushNotificationClick(String notificationType) {
        for (ExtendedAnalytics analytics : providers) {
            analytics.eventPushNotificationClick(notificationType);
        }
    }

    @Override
    public void eventRegistrationActivation() {
        for (ExtendedAnalytics provider : providers) {
            provider.eventRegistrationActivation();
        }
    }

    @Override
    public void eventRegistrationClick() {
        for (ExtendedAnalytics provider : providers) {
            provider.eventRegistrationClick();
        }
    }

    @Override
    public void eventRegistrationComplete() {
        for (ExtendedAnalytics provider : providers) {
            provider.eventRegistrationComplete();
        }
    }

    @Override
    public void eventRegistrationStart() {
        for (ExtendedAnalytics provider : providers) {
            provider.eventRegistrationStart();
        }
    }

    @Override
    public void eventSubscription(String provider) {
        // The string argument is forwarded as given, so a null reaches each provider unchanged.
        for (ExtendedAnalytics provider2 : providers) {
            provider2.eventSubscription(provider);
        }
    }

    @Override
    public void eventSubscriptionCancel() {
        for (ExtendedAnalytics provider : providers) {
            provider.eventSubscriptionCancel();
        }
    }

    @Override
    public void eventSubscriptionComplete(String type) {
        for (ExtendedAnalytics provider : providers) {
            provider.eventSubscriptionComplete(type);
        }
    }

    /**
     * Forwards the identifier to providers already in the set only; a provider added after this
     * call does not receive it unless setUserId is called again.
     */
    @Override
    public void setUserId(String ID) {
        for (ExtendedAnalytics provider : providers) {
            provider.setUserId(ID);
        }
    }

    /**
     * Holder idiom: the JVM initialises this class, and so creates the instance, on the first call
     * to get() or providers(). Class initialisation is thread-safe, so no explicit locking is
     * needed.
     */
    private static class InstanceHolder {
        /**
         * Typed as the interface, which is why providers() must cast to reach the private field.
         */
        public static final ExtendedAnalytics instance = new ExtendedAnalyticsProvider();
    }
}
