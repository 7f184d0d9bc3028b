/*
 * Builds the splash view in code, with no layout, and starts SplashThread only after the view is
 * set. progress is shared with that thread, hence volatile.
 */
package com.talveza.deflecticon.main;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.talveza.deflecticon.R;

/**
 * The launcher: shows a plain splash while SplashThread counts progress to 1000, then the thread
 * opens the game and closes this activity.
 */
public class DeflecticonSplashLoader extends Activity {

	/**
	 * Counted to 1000 by SplashThread.
	 */
	volatile int progress = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView splash = new TextView(this);
		splash.setText(R.string.app_name);
		splash.setTextColor(Color.WHITE);
		splash.setBackgroundColor(Color.BLACK);
		// Size 40 in TextView's default unit, scaled pixels.
		splash.setTextSize(40);
		splash.setGravity(Gravity.CENTER);
		setContentView(splash);
		new SplashThread(this).start();
	}
}
