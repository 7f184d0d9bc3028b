package com.talveza.deflecticon.main;

import android.util.Log;

import com.a.a.a.a.m;

/**
 * Maps license results to the managed dialogs of Deflecticon.
 */
final class ActivityLicenseCallback implements m {

	final Deflecticon activity;

	ActivityLicenseCallback(final Deflecticon activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void a() {
		if (activity.isFinishing()) {
			// Don't update the UI if the Activity is finishing.
			return;
		}
	}

	/**
	 * Shows the license dialog matching the given reason code.
	 */
	@Override
	public final void a(int reason) {
		if (activity.isFinishing()) {
			// Don't update the UI if the Activity is finishing.
			return;
		}
		switch (reason) {

		// when the license server is unreachable
		case 291:
			activity.showDialog(1);
			break;

		// when the server returns an "application not licensed" message
		case 561:
			activity.showDialog(2);
			break;

		default:
			activity.showDialog(-1);
			break;
		}
	}

	/**
	 * Called when there was an error while checking for the license.
	 */
	@Override
	public final void b(int errorCode) {
		Log.e("Deflecticon", "Error code produced from licensing:" + errorCode);
		// Stored before calling a(-1) so the generic error dialog can show this code.
		activity.licenseErrorCode = "" + errorCode;
		a(-1);
	}

}
