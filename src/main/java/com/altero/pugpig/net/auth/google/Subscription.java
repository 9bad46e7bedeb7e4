/*
 * Caches the state of one named subscription in UserDefaults. The constructor loads the active
 * flag, message, user info and allowed issue list from keys suffixed with the name. Each setter
 * writes its value back and synchronizes only when the new value differs from the cached one.
 * grantsAccessToIdentifier decides access from the loaded issue list and active flag.
 */
package com.altero.pugpig.net.auth.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class Subscription {

    static final String Active   = "active";
    static final String Inactive = "inactive";
    static final String Stale    = "stale";
    static final String Suspended = "suspended";
    static final String Unknown  = "unknown";

    private boolean subscriptionActive;
    private String name;
    private String subscriptionMessage;
    private Dictionary userInfo;

    private ArrayList<String> issues;

    Subscription(@NonNull String name)
    {
        this.name = name;
        UserDefaults defaults = new UserDefaults();
        // Keys are the prefix followed directly by the name, so a name of "monthly" reads
        // "KGPPSubscriptionActivemonthly", and subscriptions with different names never share
        // stored values.
        subscriptionActive = defaults.boolForKey(String.format("KGPPSubscriptionActive%s", name));
        subscriptionMessage = defaults.stringForKey(String.format("KGPPSubscriptionMessage%s", name));
        userInfo = defaults.dictionaryForKey(String.format("KGPPUserInfo%s", name));
        issues = defaults.stringsForKey(String.format("KGPPAllowedIssues%s", name));
    }

    /**
     * A null issue list means access follows the active flag for every identifier. A non-null list
     * grants only the identifiers it contains, even when the subscription is inactive, so an empty
     * list grants nothing.
     */
    boolean grantsAccessToIdentifier(@NonNull String identifier)
    {
        if (issues == null && subscriptionActive)
        {
            return true;
        }

        if (issues != null && issues.contains(identifier))
        {
            return true;
        }

        return false;
    }


    @NonNull
    String message()
    {
        return subscriptionMessage;
    }

    void setIssues(@Nullable ArrayList<String> issues)
    {
        // This compares references, not contents, so passing an equal but distinct list still
        // rewrites storage.
        if (this.issues == issues)
        {
            return;
        }

        this.issues = issues;

        UserDefaults defaults = new UserDefaults();
        defaults.setObject(this.issues, String.format("KGPPAllowedIssues%s", this.name));
        defaults.synchronize();
    }

    void setSubscriptionActive(boolean flag)
    {
        if (this.subscriptionActive == flag)
        {
            return;
        }

        this.subscriptionActive = flag;

        UserDefaults defaults = new UserDefaults();
        defaults.setBool(this.subscriptionActive, String.format("KGPPSubscriptionActive%s", this.name));
        defaults.synchronize();
    }

    void setSubscriptionMessage(@Nullable String subscriptionMessage)
    {
        // When the cached message is null this check never matches, so setting null over null
        // still writes and synchronizes.
        if (this.subscriptionMessage != null && this.subscriptionMessage.equals(subscriptionMessage))
        {
            return;
        }

        this.subscriptionMessage = subscriptionMessage;

        UserDefaults defaults = new UserDefaults();
        defaults.setObject(this.subscriptionMessage, String.format("KGPPSubscriptionMessage%s", this.name));
        defaults.synchronize();
    }

    void setUserInfo(@Nullable Dictionary userInfo)
    {
        // This is a reference comparison, as in setIssues, so an equal copy of the dictionary is
        // still persisted.
        if (this.userInfo == userInfo)
        {
            return;
        }

        this.userInfo = userInfo;

        UserDefaults defaults = new UserDefaults();
        defaults.setObject(this.userInfo, String.format("KGPPUserInfo%s", this.name));
        defaults.synchronize();

    }

    @NonNull boolean subscriptionActive() { return subscriptionActive; }
    @Nullable Dictionary userInfo() { return userInfo; }
}
