/*
 * Drives the game activity through Robolectric from the launcher intent to its first frames. It
 * checks that the game opens behind the EULA and licence-verification dialogs and how each
 * dialog's buttons or cancel decide whether the app keeps running. It also checks that errors
 * reach a log file on external storage. Every test starts from prepareDevice(true) in the @Before
 * method, opens the activity through Host.start and finds dialogs by their showing title. Button
 * presses always go through press, which idles the main looper so that the click's effects exist
 * before the next assertion.
 */
package com.talveza.deflecticon.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.ViewGroup;

import com.talveza.deflecticon.core.DebugLog;
import com.talveza.deflecticon.host.Host;
import com.talveza.deflecticon.scene.MainMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The start, the EULA, the licence dialogs and the error log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Before
  public void device() {
    Host.prepareDevice(true);
  }

  /**
   * Scans every dialog Host has recorded and returns the first one still showing whose title
   * matches exactly, or null. The isShowing check means a dialog already answered or cancelled
   * never counts, so a restart's check for absence sees only the new activity's dialogs. Every
   * showing dialog must be an AlertDialog, or the cast throws.
   */
  private static AlertDialog dialog(String title) {
    for (Dialog d : Host.dialogs()) {
      if (d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
        return (AlertDialog) d;
      }
    }
    return null;
  }

  /**
   * Clicks the button for a DialogInterface constant such as BUTTON_POSITIVE, then idles so that
   * anything the click handler queued on the main looper, like finishing or starting an activity,
   * has run before the caller asserts.
   */
  private static void press(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    Host.idle();
  }

  @Test
  public void launcherOpensTheGameBehindItsDialogs() throws Exception {
    Intent intent = Host.launch();
    assertEquals(Deflecticon.class.getName(), intent.getComponent().getClassName());
    Host host = Host.start(intent);

    ViewGroup content = host.activity.findViewById(android.R.id.content);
    // The GL surface is the content view's first child even while both dialogs are up.
    assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
    assertNotNull(dialog("End User License Agreement"));
    AlertDialog licence = dialog("Application License Verification");
    assertEquals("Buy App", licence.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

    // Neither dialog has been answered, yet three frames reach the main menu with its title image
    // drawn, and they write both the settings and the save file into the app's files directory.
    host.frames(3);
    assertTrue(host.scene() instanceof MainMenu);
    assertTrue(host.recorder.images().contains("menutitle"));
    File files = host.activity.getFilesDir();
    assertTrue(new File(files, "Deflecticon.cfg").exists());
    assertTrue(new File(files, "Deflecticon.sav").exists());
  }

  @Test
  public void acceptedEulaIsStoredAndNotShownAgain() throws Exception {
    Host host = Host.start(Host.launch());
    press(dialog("End User License Agreement"), DialogInterface.BUTTON_POSITIVE);
    // Acceptance is kept as a boolean in the "eula" preferences; the getBoolean default of false
    // means a missing key reads as not accepted.
    assertTrue(host.activity.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
    assertFalse(host.activity.isFinishing());

    // The first activity is torn down completely, so the fresh one can only know of the acceptance
    // through the stored flag.
    host.controller.pause().stop().destroy();
    Host.start(new Intent(RuntimeEnvironment.getApplication(), Deflecticon.class));
    assertNull(dialog("End User License Agreement"));
  }

  @Test
  public void refusedOrDismissedEulaClosesTheApp() throws Exception {
    Host host = Host.start(Host.launch());
    press(dialog("End User License Agreement"), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(host.activity.isFinishing());

    Host again = Host.start(new Intent(RuntimeEnvironment.getApplication(), Deflecticon.class));
    // The EULA shows again on this start because the first one was declined rather than stored;
    // cancelling it must finish the activity just as declining does.
    dialog("End User License Agreement").cancel();
    Host.idle();
    assertTrue(again.activity.isFinishing());
  }

  @Test
  public void buyAppOpensTheMarketPageAndExitCloses() throws Exception {
    Host host = Host.start(Host.launch());
    press(dialog("Application License Verification"), DialogInterface.BUTTON_POSITIVE);
    // Buying starts a view intent for the app's market page and also finishes, so the running game
    // always closes.
    Intent market = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("http://market.android.com/details?id=com.talveza.deflecticon",
        market.getData().toString());
    assertTrue(host.activity.isFinishing());

    Host again = Host.start(new Intent(RuntimeEnvironment.getApplication(), Deflecticon.class));
    press(dialog("Application License Verification"), DialogInterface.BUTTON_NEGATIVE);
    // Exit starts no activity and only finishes.
    assertNull(shadowOf(again.activity).getNextStartedActivity());
    assertTrue(again.activity.isFinishing());
  }

  @Test
  public void errorsReachTheLogFile() throws Exception {
    Host.start(Host.launch());
    // Robolectric keeps static state between tests: the log opens afresh here.
    Field opened = DebugLog.class.getDeclaredField("fileOpened");
    opened.setAccessible(true);
    // Clearing the flag makes the next write open the log as if for the first time; the same reset
    // comes before each failure case below.
    opened.setBoolean(null, false);

    // An error that went to logcat alone leaves the file's header to the first one that goes there.
    DebugLog.setFileLogging(false);
    DebugLog.setLogcatLogging(true);
    DebugLog.error("Before the file", null);
    DebugLog.setFileLogging(true);
    DebugLog.error("Wall panel out of bounds", new IllegalStateException("index 16"));

    File log = new File(Environment.getExternalStorageDirectory(), "Deflecticon/Logging/DeflecticonLog");
    String text = new String(Files.readAllBytes(log.toPath()));
    // The header written on opening must come first, which shows the logcat-only error wrote
    // nothing to the file. An error is laid out as a line ending in "- ERROR", then its message,
    // then the exception's toString.
    assertTrue(text.startsWith("Log opened successfully."));
    assertTrue(text.contains("- ERROR\nWall panel out of bounds\njava.lang.IllegalStateException: index 16"));

    // A log that can't be opened, or no storage, loses the lines and not the app.
    assertTrue(log.delete() && log.mkdir());
    opened.setBoolean(null, false);
    DebugLog.error("Log is a folder", null);
    // With storage reported as removed the log cannot open either; the test passes as long as
    // neither error call throws, since nothing is asserted after them.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    opened.setBoolean(null, false);
    DebugLog.error("No storage", null);
  }
}
