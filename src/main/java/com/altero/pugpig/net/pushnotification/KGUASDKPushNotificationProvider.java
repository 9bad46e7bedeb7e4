/*
 * A push provider whose init ignores the configuration and hands back the same instance.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

public class KGUASDKPushNotificationProvider implements KGPushProvider {

    public static final String TAG = "PushNotifProvider";

    public KGUASDKPushNotificationProvider()
    {
        super();
    }

    @Override
    public Object init(Dictionary configuration) {
        return this;
    }
}
