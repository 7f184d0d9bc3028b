/*
 * Vibrates for the given milliseconds when the vibration setting is on; vibrator must be set
 * first.
 */
package com.talveza.deflecticon.core;

import android.os.Vibrator;

public final class Vibration
{
	// fields
	public static Vibrator vibrator;
	
	// interface
	public static void vibrate(long time)
	{
		if (Settings.instance.vibrationEnabled)
		{
			vibrator.vibrate(time);
		}
	}
}
