/*
 * The host's command line: starts the app under Robolectric and follows a short script given as
 * -Dscript="step; step; ...", with the steps
 *   frames N, tap X Y, drag X1 Y1 X2 Y2, back, press TEXT (a dialog button)
 * in pixels of the 800x480 surface (origin top left). After each step it prints the scene, the
 * images drawn in the last frame, the texts drawn and the screens it opened, and it prints each
 * dialog when it shows.
 * -Dwifi=off starts the device without Wi-Fi.
 * Run: mvn -q test -Dtest=Play -Dscript="frames 60; tap 400 240"
 */
package com.talveza.deflecticon.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.talveza.deflecticon.scene.BaseScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Play {

  private final List<Dialog> printed = new ArrayList<>();

  @Test
  public void run() throws Exception {
    Host.prepareDevice(!"off".equals(System.getProperty("wifi")));
    Intent intent = Host.launch();
    System.out.println("started " + intent.getComponent().getShortClassName());
    Host host = Host.start(intent);
    printDialogs();
    String script = System.getProperty("script", "frames 60");
    for (String step : script.split(";")) {
      String[] word = step.trim().split("\\s+");
      if (word[0].isEmpty()) {
        continue;
      }
      System.out.println("> " + step.trim());
      switch (word[0]) {
        case "frames":
          host.frames(Integer.parseInt(word[1]));
          break;
        case "tap":
          host.tap(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
          break;
        case "drag":
          host.drag(Integer.parseInt(word[1]), Integer.parseInt(word[2]),
              Integer.parseInt(word[3]), Integer.parseInt(word[4]));
          break;
        case "back":
          host.back();
          break;
        case "press":
          press(step.trim().substring(6));
          host.frame();
          break;
        default:
          System.out.println("unknown step: " + word[0]);
          continue;
      }
      printState(host);
      if (host.activity.isFinishing()) {
        System.out.println("the app has closed");
        break;
      }
    }
  }

  private void printState(Host host) throws ReflectiveOperationException {
    BaseScene scene = host.scene();
    System.out.println("  scene: " + scene.getClass().getSimpleName() + " (" + scene.getSceneId() + ")");
    System.out.println("  images: " + String.join(", ", new LinkedHashSet<>(host.recorder.images())));
    List<String> texts = new ArrayList<>();
    for (String text : host.recorder.texts()) {
      if (!text.isEmpty()) {
        texts.add('"' + text + '"');
      }
    }
    System.out.println("  texts: " + String.join(", ", texts));
    Intent opened;
    // Under Robolectric a started activity is only recorded, not run as on a device. Each intent
    // is drained and printed once, and the screen it names never opens.
    while ((opened = shadowOf(host.activity.getApplication()).getNextStartedActivity()) != null) {
      System.out.println("  opened: " + (opened.getData() != null ? opened.getData()
          : opened.getComponent().getShortClassName()));
    }
    printDialogs();
  }

  private void printDialogs() {
    for (Dialog dialog : Host.dialogs()) {
      if (!printed.contains(dialog) && dialog.isShowing()) {
        printed.add(dialog);
        AlertDialog alert = (AlertDialog) dialog;
        List<String> buttons = new ArrayList<>();
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
          Button button = alert.getButton(which);
          if (button != null && button.getVisibility() == Button.VISIBLE) {
            buttons.add("[" + button.getText() + "]");
          }
        }
        System.out.println("  dialog: " + shadowOf(alert).getTitle() + " "
            + String.join(" ", buttons));
      }
    }
  }

  /** Presses the button with this text on the newest dialog that shows one. */
  private void press(String text) {
    List<Dialog> shown = Host.dialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      AlertDialog alert = (AlertDialog) shown.get(i);
      for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
        Button button = alert.getButton(which);
        if (alert.isShowing() && button != null && text.contentEquals(button.getText())) {
          button.performClick();
          Host.idle();
          return;
        }
      }
    }
    System.out.println("  no dialog button: " + text);
  }
}
