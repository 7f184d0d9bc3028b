/*
 * Click handler for the EULA refuse button; it shuts down the same way as the cancel path, so
 * leaving by refusal and by dismissal behave alike.
 */
package com.talveza.deflecticon.main;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Refusing the EULA leaves the app.
 */
final class RefuseEulaListener implements DialogInterface.OnClickListener {

	final Activity activity;

	RefuseEulaListener(final Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Stops the render loop before closing the activity.
		Deflecticon.running = false;
		activity.finish();
	}

}
