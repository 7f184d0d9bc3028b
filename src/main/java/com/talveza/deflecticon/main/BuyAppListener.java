/*
 * Click handler that hands an ACTION_VIEW intent for the store page to the system, then ends the
 * game the same way the EULA exit handlers do.
 */
package com.talveza.deflecticon.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * "Buy App" on the not-licensed dialog: opens the app's market page, then closes like Exit.
 */
final class BuyAppListener implements DialogInterface.OnClickListener {

	final Deflecticon activity;

	BuyAppListener(final Deflecticon activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The package name comes from the running activity, so the page matches the installed
		// app's id.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://market.android.com/details?id=" + activity.getPackageName()));
		activity.startActivity(intent);
		// Stops the render loop before closing the activity.
		Deflecticon.running = false;
		activity.finish();
	}

}
