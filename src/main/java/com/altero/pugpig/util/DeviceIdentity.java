package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.utils.DeviceUtils;

/**
 * The identity this device sends to store and subscription servers: the same Android ID that
 * the subscription requests send as "deviceId".
 */
public class DeviceIdentity
{
	public static String deviceIdentity()
	{
		return DeviceUtils.getAndroidID(Application.context());
	}
}
