/*
 * Hosts the game in one OpenGL surface. onCreate starts a license check whose callback opens
 * dialogs built by onCreateDialog, loads settings, save data and sound, and hands drawing to a
 * GameRenderer. Touch and back/search key presses are copied into pooled SwipeEvent objects taken
 * from a bounded queue and passed to the renderer, which returns each one to the pool after
 * handling it. The static running flag is shared with the renderer and the license dialog
 * listeners, and clearing it makes the next frame request exit. Static accessors give the rest of
 * the game this activity, its context and a shared Random.
 */
package com.talveza.deflecticon.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.a.a.a.a.a_2;
import com.a.a.a.a.i;
import com.a.a.a.a.m;
import com.a.a.a.a.t;
import com.talveza.deflecticon.core.DebugLog;
import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.core.Settings;
import com.talveza.deflecticon.core.SoundPlayer;
import com.talveza.deflecticon.core.SwipeEvent;
import com.talveza.deflecticon.core.Vibration;

import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

public class Deflecticon extends Activity implements LicenseListener {
	
	public static boolean running;
	
	/**
	 * Shown by the generic license error dialog until ActivityLicenseCallback's error path
	 * overwrites it with the real code.
	 */
	String licenseErrorCode = "88088";

	private static Context appContext;

	private static Activity activity;

	/**
	 * isBuildMode is true only when this is 0; with the starting value 1, onCreate takes the
	 * file-logging branch.
	 */
	private static int buildMode = 1;

	public static Random random = new Random();
	
	public static Context getAppContext() {
		return appContext;
	}
	
	public static Activity getActivity() {
		return activity;
	}
	
	public static Random getRandom() {
		return random;
	}
	
	public static boolean isBuildMode() {
		return buildMode == 0;
	}

	private GLSurfaceView glView;

	private GameRenderer renderer;

	private ArrayBlockingQueue eventQueue;
    
    private m licenseCallback;
    
    private i licenseChecker;
	
	/**
	 * Fixed 20-byte salt, passed with the package name and device id into the license checker
	 * setup.
	 */
	private static final byte[] salt = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
	
	/**
	 * Fills a 10-slot pool of reusable SwipeEvent objects, each holding this queue so the renderer
	 * can add it back after dispatch; if all 10 are in flight, take in the input handlers blocks
	 * until one returns.
	 */
	private void initEventQueue() {
		eventQueue = new ArrayBlockingQueue(10);
		for (int i = 0; i < 10; i++) {
			eventQueue.add(new SwipeEvent(eventQueue));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		running = true;
		// The callback must exist before licenseChecker.a receives it below, and the EULA dialog
		// is shown before that call.
		licenseCallback = new ActivityLicenseCallback(this);
		String deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
    	licenseChecker = new i(this,
				new t(this,
						new a_2(salt, getPackageName(), deviceId)),
						"BASE64_PUBLIC_KEY_PLACEHOLDER");

        Eula.showEulaIfNeeded(this);

        licenseChecker.a(licenseCallback);
		
		// Static context users such as TextureManager read this later from the GL thread, so it
		// must be set before the surface starts drawing.
		appContext = this;
		activity = this;

		// Mode 0 logs to logcat only; any other value logs to a file only.
		if (buildMode == 0) {
			DebugLog.enable();
			DebugLog.setFileLogging(false);
			DebugLog.setLogcatLogging(true);
		} else {
			DebugLog.enable();
			DebugLog.setFileLogging(true);
			DebugLog.setLogcatLogging(false);
		}
		renderer = new GameRenderer();
		glView = new GLSurfaceView(this);
		glView.setRenderer(renderer);
		glView.setKeepScreenOn(true);
		setContentView(glView);
		// Must run before any touch or key callback, since both take from this queue.
		initEventQueue();
		Settings.load();
		SaveData.load();
		SoundPlayer.init();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Vibration.vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// The ids match ActivityLicenseCallback: 2 means not licensed, 1 means the license server
		// was unreachable, and any other id, such as -1, gives the generic error with
		// licenseErrorCode.
		AlertDialog dialog;

		// Each dialog is non-cancelable, so only its buttons close it, and every Exit button ends
		// the activity.
		if (id == 2) {
			dialog = new AlertDialog.Builder(this).setTitle("Application License Verification")
					.setMessage("Google License Service says that this application is not licensed. "
							+ "Please buy the full game from the market.")
					.setPositiveButton("Buy App", new BuyAppListener(this))
					.setNegativeButton("Exit", new LicenseExitListener(this))
					.setCancelable(false).create();
		} else if (id == 1) {
			dialog = new AlertDialog.Builder(this).setTitle("Application License Verification")
					.setMessage("There was an error when attempting to verify the license of this app. "
							+ "Please reopen the app to retry and ensure you are connected to the internet.")
					.setNegativeButton("Exit", new LicenseRetryExitListener(this))
					.setCancelable(false).create();
		} else {
            String errorString ="There was an application error when verifying license. " +
            		"Please email the developers this error: " + licenseErrorCode;
            dialog = new AlertDialog.Builder(this).setTitle("Application License Verification")
            .setMessage(errorString)
            .setNegativeButton("Exit", new LicenseErrorExitListener(this))
			.setCancelable(false).create();
		}

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		licenseChecker.a();
		SoundPlayer.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back or search is forwarded, and returning true consumes it, so
		// back does not close the activity; type 2 sends it to the renderer's onInput, and action
		// is set to 0 because the key's own action is not copied.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
			try {
				SwipeEvent e = (SwipeEvent) eventQueue.take();
				e.type = 2;
				e.action = 0;
				e.timestamp = event.getEventTime();
				e.keyCode = event.getKeyCode();
				renderer.queueEvent(e);
				return true;
			} catch (InterruptedException e) {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the GL render thread, then lets the game pause its own state.
		glView.onPause();
		renderer.pause();
		SoundPlayer.pauseMusic();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		glView.onResume();
		SoundPlayer.resumeMusic();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		SoundPlayer.stopMusic();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			
			// Type 1 sends the event to the renderer's dispatchInput; coordinates are cut to whole
			// pixels.
			SwipeEvent e = (SwipeEvent) eventQueue.take();
			e.type = 1;
			e.action = event.getAction();
			e.timestamp = event.getEventTime();
			e.x = (int) event.getX();
			e.y = (int) event.getY();
			renderer.queueEvent(e);
		} catch (InterruptedException e) {
		}
		try {
			// Blocks the UI thread for 16 ms after each touch, limiting forwarded events to about
			// 60 per second so move events do not drain the 10-slot pool.
			Thread.sleep(16);
		} catch (InterruptedException e) {
		}
		// Always reports the touch handled, even when an interrupt dropped it.
		return true;
	}
	
}
