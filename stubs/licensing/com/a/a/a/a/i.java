/*
 * Stand-in for the licence library's checker. The licence server is not rebuilt here: every check
 * is refused as "not licensed" (reason 561), answered on the main thread as the real checker
 * answers through its handler.
 */
package com.a.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class i {
	private static final int NOT_LICENSED = 561;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The context, policy and key are ignored, so no key is checked or decoded here.
	 */
	public i(Context context, t policy, String publicKey) {
	}

	/** Checks the licence and reports to the callback. */
	public void a(final m callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.a(NOT_LICENSED);
			}
		});
	}

	/** Releases the checker when the activity is destroyed. */
	public void a() {
		handler.removeCallbacksAndMessages(null);
	}
}
