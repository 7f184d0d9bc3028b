/*
 * Cancel handler, for example for the back key on the EULA dialog. It clears Deflecticon.running
 * and finishes the activity.
 */
package com.talveza.deflecticon.main;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dismissing the EULA leaves the app, as refusing it does.
 */
final class EulaCancelListener implements DialogInterface.OnCancelListener {

	final Activity activity;

	EulaCancelListener(final Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Stops the render loop before closing the activity.
		Deflecticon.running = false;
		activity.finish();
	}

}
