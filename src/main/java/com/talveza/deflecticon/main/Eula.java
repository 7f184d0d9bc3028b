/*
 * Shows the end-user license agreement until it is accepted. showEulaIfNeeded checks a private
 * "eula" preferences file and, if not yet accepted, opens a dialog whose text is read line by line
 * from the EULA asset. Accept, refuse and cancel go to separate listeners given the preferences
 * and activity.
 */
package com.talveza.deflecticon.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.talveza.deflecticon.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

final class Eula {
	
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// this would be ignored
		}
	}
	
	static boolean showEulaIfNeeded (final Activity activity) {
		final SharedPreferences preferences = activity
		.getSharedPreferences("eula", Activity.MODE_PRIVATE);
		// Returns true only when already accepted; false means the dialog was shown and the caller
		// continues at once, since show does not wait.
		if (preferences.getBoolean("eula.accepted", false) == false) {
		
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept,
					new AcceptEulaListener(preferences, activity));
			builder.setNegativeButton(R.string.eula_refuse,
					new RefuseEulaListener(activity));
			builder.setOnCancelListener(new EulaCancelListener(activity));
			builder.setMessage(readEulaText(activity));
			builder.create().show();
			return false;
			
		} else {
		
			return true;
		
		}
	}

	private static CharSequence readEulaText(final Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(
					activity.getAssets().open("EULA")));
			final StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			// A missing or unreadable asset gives an empty message instead of failing, and the
			// finally closes the reader either way.
			return "";
		} finally {
			closeQuietly(in);
		}
	}

}
