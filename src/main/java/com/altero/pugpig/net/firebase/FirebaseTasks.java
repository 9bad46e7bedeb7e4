/*
 * Sends the device's current state to Firebase as Analytics user properties and messaging topic
 * subscriptions, covering platform, device type, region, timezone, login state, user type and
 * audio use. Each topic group has a tag, and the preferences hold the topic last subscribed under
 * that tag. subscribeToTopic uses that record to drop the previous topic when the value changes.
 * An instance takes the application context and the Firebase singletons at construction.
 * FirebaseUtils creates one per scheduled run and calls setPropertiesAndTopics, which does nothing
 * until an instance-id token exists.
 */
package com.altero.pugpig.net.firebase;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import uk.co.priraro.application.EconomistApplication;
import com.altero.pugpig.content.model.Region;
import com.altero.pugpig.net.analytics.AnalyticsUtils;
import com.altero.pugpig.net.auth.AuthManager;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.utils.DeviceUtils;
import com.altero.pugpig.utils.PreferenceUtils;

import java.util.TimeZone;

/**
 * Class that handles sending user properties and topic subscriptions to the firebase console.
 */
class FirebaseTasks
{
    public static final String TAG = "FirebaseTasks";

    /**
     * Both values pass through formatProperty, so the properties actually sent are yes and no.
     */
    private static final String YES = "Yes";
    private static final String NO = "No";

    /**
     * Topic names take the form tag_value, for example Region_europe.
     */
    private static final String TOPIC_FORMAT = "%s_%s";

    private Context context;
    private FirebaseMessaging firebaseMessaging;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Analytics user property names. Topic holds the preference tags for subscriptions, and for
     * audio, login and platform the tag is also the topic name.
     */
    interface Property
    {
        String AUDIO_USER = "AudioUser";
        String LOGGED_IN = "LoggedIn";
        String USER_TYPE = "UserType";
        String REGION = "Region";
        String TIMEZONE = "Timezone";
    }

    interface Topic
    {
        String AUDIO_USER = "AudioUser";
        String LOGGED_IN = "LoggedIn";
        String USER_TYPE = "UserType";
        String REGION = "Region";
        String DEVICE_TYPE = "DeviceType";
        String PLATFORM = "Platform_Android";
        String OS_VERSION = "OSVersion";
        String APP_VERSION = "AppVersion";
    }

    public FirebaseTasks()
    {
        context = EconomistApplication.getContext();
        firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        PPLog.Log("FirebaseTasks: Token: %s", FirebaseInstanceId.getInstance().getToken());
    }

    // Sets user properties and topic subscriptions, but only once a token is available.
    public void setPropertiesAndTopics()
    {
        // Without a token nothing is sent, and this method does not retry.
        if (FirebaseInstanceId.getInstance().getToken() == null)
        {
            return;
        }

        setPlatform();
        setDeviceType();
        setRegion();
        setTimezone();
        setLoggedIn();
        setUserType();
        setAudioUser();
    }

    // Lower-case the value and replace slashes with underscores.
    private String formatProperty(String value)
    {
        // For example, "Europe/London" becomes "europe_london".
        return value.toLowerCase().replace("/", "_");
    }

    // Append underscores instead slash
    private String formatTopic(String topic, String value)
    {
        // Unlike formatProperty, the case is kept: formatTopic("DeviceType", "a/b") gives
        // "DeviceType_a_b".
        return String.format(TOPIC_FORMAT, topic, value).replace("/", "_");
    }

    private void leaveBreadcrumb(String message)
    {
        PPLog.Log("FirebaseTasks: %s", message);
    }

    private void setAudioUser()
    {
        boolean isAudioUser = PreferenceUtils.getAudioUser();
        // The property is always sent. The topic is subscribed while the flag is on, and is
        // unsubscribed only when a previous subscription was recorded.
        setUserProperty(Property.AUDIO_USER, formatProperty(isAudioUser ? YES : NO));

        String subscribedTopic = PreferenceUtils.getFirebaseSubscribedTopic(Topic.AUDIO_USER);
        if (isAudioUser)
        {
            subscribeToTopic(Topic.AUDIO_USER, Topic.AUDIO_USER);
        }
        else if (!TextUtils.isEmpty(subscribedTopic))
        {
            // The topic name equals the tag here, so unsubscribeFromTopic clears the same
            // preference entry that was checked above.
            unsubscribeFromTopic(Topic.AUDIO_USER);
        }
    }

    private void setDeviceType()
    {
        // Device type is sent only as a topic, with no user property.
        subscribeToTopic(Topic.DEVICE_TYPE, formatTopic(Topic.DEVICE_TYPE, DeviceUtils.getDeviceType(context)));
    }

    private void setLoggedIn()
    {
        boolean isLoggedIn = AuthManager.get().isLoggedIn();
        setUserProperty(Property.LOGGED_IN, formatProperty(isLoggedIn ? YES : NO));

        String subscribedTopic = PreferenceUtils.getFirebaseSubscribedTopic(Topic.LOGGED_IN);
        if (isLoggedIn)
        {
            subscribeToTopic(Topic.LOGGED_IN, Topic.LOGGED_IN);
        }
        else if (!TextUtils.isEmpty(subscribedTopic))
        {
            unsubscribeFromTopic(Topic.LOGGED_IN);
        }
    }

    private void setPlatform()
    {
        // A fixed topic, so after the first run the saved record always matches and nothing is
        // unsubscribed.
        subscribeToTopic(Topic.PLATFORM, Topic.PLATFORM);
    }

    private void setRegion()
    {
        Region currentRegion = SubsManager.getRegion();
        // With no region, neither the property nor the topic is touched, and any previously
        // recorded region topic stays as it was.
        if (currentRegion != null && !TextUtils.isEmpty(currentRegion.name()))
        {
            setUserProperty(Property.REGION, formatProperty(currentRegion.name()));
            // A name EUROPE gives the property europe and the topic Region_europe.
            subscribeToTopic(Topic.REGION, formatTopic(Topic.REGION, currentRegion.name().toLowerCase()));
        }
    }

    private void setTimezone()
    {
        // Sent only as a property: America/New_York becomes america_new_york.
        setUserProperty(Property.TIMEZONE, formatProperty(TimeZone.getDefault().getID()));
    }

    private void setUserProperty(String propertyName, String value)
    {
        leaveBreadcrumb("setting user property: " + propertyName + ": " + value);
        // The property goes to Analytics on every call, and the preference is written only when
        // the saved value differs or is empty.
        firebaseAnalytics.setUserProperty(propertyName, value);

        // Save the current value in the preferences.
        String savedValue = PreferenceUtils.getFirebaseSetProperty(propertyName);
        if (TextUtils.isEmpty(savedValue) || !value.equals(savedValue))
        {
            PreferenceUtils.setFirebaseSetProperty(propertyName, value);
        }
    }

    private void setUserType()
    {
        String currentUserType = AnalyticsUtils.getUserType();
        setUserProperty(Property.USER_TYPE, formatProperty(currentUserType));
        // The topic keeps the user type's original case, while the property is lower-cased.
        subscribeToTopic(Topic.USER_TYPE, formatTopic(Topic.USER_TYPE, currentUserType));
    }

    // Subscribe new topic and remove the old one.
    private void subscribeToTopic(String tag, String newTopic)
    {
        leaveBreadcrumb("subscribing to topic: " + newTopic);
        // The subscribe request is sent on every run, even when nothing changed; only the
        // preference bookkeeping is skipped for a repeat.
        firebaseMessaging.subscribeToTopic(newTopic);

        String oldTopic = PreferenceUtils.getFirebaseSubscribedTopic(tag);
        if (!TextUtils.isEmpty(oldTopic))
        {
            if (oldTopic.equals(newTopic))
            {
                return;
            }
            // The old topic is dropped before the tag points at the new one. With Region_uk saved
            // and Region_europe new, this unsubscribes Region_uk and then saves Region_europe
            // under Region.
            unsubscribeFromTopic(oldTopic);
        }

        PreferenceUtils.setFirebaseSubscribedTopic(tag, newTopic);
    }

    private void unsubscribeFromTopic(String oldTopic)
    {
        leaveBreadcrumb("unsubscribing from topic: " + oldTopic);
        firebaseMessaging.unsubscribeFromTopic(oldTopic);
        // The key is the topic name, which equals the tag only for topics named after their tag.
        // For the others, the caller overwrites the tag entry right afterwards.
        PreferenceUtils.setFirebaseSubscribedTopic(oldTopic, null);
    }
}
