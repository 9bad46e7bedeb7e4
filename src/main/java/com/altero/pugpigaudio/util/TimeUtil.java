/*
 * Formats a duration either as clock text or as short unit text; values of zero or less give an
 * empty string.
 */
package com.altero.pugpigaudio.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

	public static String getReadableTime( long milliseconds )
	{
		return getReadableTime( milliseconds, TimeUnit.MILLISECONDS );
	}

	public static String getReadableTime( long time, TimeUnit unit )
	{
		if ( time <= 0 ) {
			return "";
		}

		String readableTime;

		// Only seconds are converted; every other unit is treated as milliseconds.
		if ( TimeUnit.SECONDS == unit ) {
			time *= 1000;
		}

		long seconds = time / 1000 % 60;
		long minutes = time / 60000 % 60;
		// Example: 3725000 ms gives 1 h, 2 m, 5 s, so "01:02:05"; 125000 ms gives "02:05". Hours
		// are taken modulo 24 and days are not shown.
		long hours = time / 3600000 % 24;

		if ( hours != 0 ) {
			readableTime = String.format( Locale.US, "%02d:%02d:%02d", hours, minutes, seconds );
		}
		else {
			readableTime = String.format( Locale.US, "%02d:%02d", minutes, seconds );
		}

		return readableTime;
	}

	public static String getReadableAbbreviatedTime( long time, TimeUnit unit )
	{
		if ( time <= 0 ) {
			return "";
		}

		if ( TimeUnit.SECONDS == unit ) {
			time *= 1000;
		}

		long seconds = time / 1000 % 60;
		long minutes = time / 60000 % 60;
		long hours = time / 3600000 % 24;
		// Example: 90061 seconds become 90061000 ms, which is 1 d 1 h 1 m, so "1d 1h 1m"; under a
		// minute only seconds show, and days wrap at 7.
		long days = time / 86400000 % 7;

		if ( days > 0 ) {
			return String.format( Locale.US, "%dd %dh %dm", days, hours, minutes );
		}

		if ( hours > 0 ) {
			return String.format( Locale.US, "%dh %dm", hours, minutes );
		}

		if ( minutes > 0 ) {
			return String.format( Locale.US, "%dm", minutes );
		}

		return String.format( Locale.US, "%ds", seconds );
	}
}
