package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;

/**
 * A push provider that can read its notifications: AppService gives it the extras of a
 * notification intent and opens the deep link it returns (or nothing when it returns null).
 */
public interface KGPushNotificationProcess
{
    Uri processNotification(Bundle extras);
}
