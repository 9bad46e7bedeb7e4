package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * A push notification service. AppDelegate creates the one named by "Class" in the config's
 * "Push Provider" entry and passes the rest of that entry to init.
 */
public interface KGPushProvider
{
    /**
     * Sets the provider up from its configuration and returns it.
     */
    Object init(Dictionary<String, Object> configuration);
}
