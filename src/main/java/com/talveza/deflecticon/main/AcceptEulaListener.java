/*
 * Click handler for the EULA accept button: it makes a single write of eula.accepted = true to the
 * given preferences and leaves the app running.
 */
package com.talveza.deflecticon.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Stores the acceptance, so the EULA is not shown again.
 */
final class AcceptEulaListener implements DialogInterface.OnClickListener {

	final SharedPreferences preferences;

	final Activity activity;

	AcceptEulaListener(final SharedPreferences preferences, final Activity activity) {
		super();
		this.preferences = preferences;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// commit saves synchronously, so the flag is stored before the handler returns.
		preferences.edit().putBoolean("eula.accepted", true).commit();
	}

}
