/*
 * Exit button of the unreachable-server dialog: clears Deflecticon.running so the renderer
 * requests exit, then finishes the activity.
 */
package com.talveza.deflecticon.main;

import android.content.DialogInterface;

final class LicenseRetryExitListener implements DialogInterface.OnClickListener {
	
	final Deflecticon activity;

	LicenseRetryExitListener(final Deflecticon activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Deflecticon.running = false;
		activity.finish();
	}
}
