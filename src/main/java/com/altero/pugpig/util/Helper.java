package com.altero.pugpig.util;

/**
 * Logging entry point used by the lower layers; the same log as PPLog.
 */
public class Helper
{
	public static void Log(String format, Object ... args)
	{
		PPLog.Log(format, args);
	}
}
