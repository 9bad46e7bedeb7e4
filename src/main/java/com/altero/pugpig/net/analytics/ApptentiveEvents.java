/*
 * Reports user milestones to Apptentive as named events, each sent with the application context.
 * Every method takes the caller's subscriber flag and picks the subscriber or non-subscriber name
 * of its event pair, so each screen counts as two distinct events.
 */
package com.altero.pugpig.net.analytics;

import com.apptentive.android.sdk.Apptentive;
import uk.co.priraro.application.EconomistApplication;

final public class ApptentiveEvents {

    public final static void articleOpened(boolean isSubscriber) {
        Apptentive.engage(EconomistApplication.getContext(), isSubscriber ? ARTICLE_OPENED_SUBSCRIBER : ARTICLE_OPENED_NONSUBSCRIBER);
    }

    /**
     * For example, interactedWithAudioPlayer(false) engages audioplayer_opened_nonsubscriber.
     */
    public final static void interactedWithAudioPlayer(boolean isSubscriber) {
        Apptentive.engage(EconomistApplication.getContext(), isSubscriber ? AUDIOPLAYER_OPENED_SUBSCRIBER : AUDIOPLAYER_OPENED_NONSUBSCRIBER);
    }

    public final static void libraryOpened(boolean isSubscriber) {
        Apptentive.engage(EconomistApplication.getContext(), isSubscriber ? LIBRARY_OPENED_SUBSCRIBER : LIBRARY_OPENED_NONSUBSCRIBER);
    }

    public final static void tocOpened(boolean isSubscriber) {
        Apptentive.engage(EconomistApplication.getContext(), isSubscriber ? TOC_OPENED_SUBSCRIBER : TOC_OPENED_NONSUBSCRIBER);
    }

    /**
     * The public names can be referenced by other code without going through these methods.
     */
    public final static String ARTICLE_OPENED_SUBSCRIBER = "article_opened_subscriber";
    public final static String ARTICLE_OPENED_NONSUBSCRIBER = "article_opened_nonsubscriber";

    /**
     * The audio player pair is private and only reachable through interactedWithAudioPlayer.
     */
    private final static String AUDIOPLAYER_OPENED_SUBSCRIBER = "audioplayer_opened_subscriber";
    private final static String AUDIOPLAYER_OPENED_NONSUBSCRIBER = "audioplayer_opened_nonsubscriber";

    public final static String LIBRARY_OPENED_SUBSCRIBER = "library_opened_subscriber";
    public final static String LIBRARY_OPENED_NONSUBSCRIBER = "library_opened_nonsubscriber";

    public final static String TOC_OPENED_SUBSCRIBER = "toc_opened_subscriber";
    public final static String TOC_OPENED_NONSUBSCRIBER = "toc_opened_nonsubscriber";

}
