/*
 * Stand-in for the Android device and its GL thread, under Robolectric. It starts the app as the
 * launcher does (DeflecticonSplashLoader, SplashThread, then Deflecticon), sets the device state
 * the app reads (media info for MediaPlayer, external storage mounted, Wi-Fi connected with a
 * loopback address), then plays the GL thread: onSurfaceCreated, onSurfaceChanged at 800x480 and
 * frames paced at about 16 ms, with touches and keys given in pixels of the 800x480 surface.
 */
package com.talveza.deflecticon.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.main.DeflecticonSplashLoader;
import com.talveza.deflecticon.main.GameRenderer;
import com.talveza.deflecticon.scene.BaseScene;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class Host {

  public final GlRecorder recorder = new GlRecorder();
  public ActivityController<Deflecticon> controller;
  public Deflecticon activity;
  private GameRenderer renderer;
  private long lastFrame;

  /** Sets the device state the app reads; call before start. */
  public static void prepareDevice(boolean wifi) {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Application app = RuntimeEnvironment.getApplication();
    if (wifi) {
      NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
          ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
      ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
      shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
      shadowOf(cm).setActiveNetworkInfo(info);
      WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
      shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
      WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
      shadowOf(wm).setConnectionInfo(wifiInfo);
    }
  }

  /** Opens the launcher and waits for its thread to start the game. */
  public static Intent launch() throws InterruptedException {
    Activity splash = Robolectric.buildActivity(DeflecticonSplashLoader.class).setup().get();
    Application app = RuntimeEnvironment.getApplication();
    // The thread starts the game, then closes the splash.
    for (int i = 0; i < 500 && !splash.isFinishing(); i++) {
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    Intent next = shadowOf(app).getNextStartedActivity();
    if (next != null) {
      return next;
    }
    throw new IllegalStateException("the splash never started the game");
  }

  /** Starts the game activity and its GL surface. */
  public static Host start(Intent intent) throws Exception {
    Host host = new Host();
    host.controller = Robolectric.buildActivity(Deflecticon.class, intent).setup();
    host.activity = host.controller.get();
    idle();
    Field field = Deflecticon.class.getDeclaredField("renderer");
    field.setAccessible(true);
    host.renderer = (GameRenderer) field.get(host.activity);
    // GLSurfaceView passes the EGLConfig it chose. Here the config is null, so the renderer must
    // not read it.
    host.renderer.onSurfaceCreated(host.recorder.gl, null);
    host.renderer.onSurfaceChanged(host.recorder.gl, 800, 480);
    host.recorder.nameTextures();
    host.lastFrame = System.nanoTime();
    return host;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Draws one frame, about 16 ms after the last one. */
  public void frame() throws InterruptedException {
    // Unlike a real GL thread, frames run on the test thread and only when called. The wait tops
    // the gap up to 16 ms: if 5 ms passed since the last frame, it sleeps 11 ms, and if 20 ms
    // passed, it does not sleep.
    long wait = 16_000_000L - (System.nanoTime() - lastFrame);
    if (wait > 0) {
      Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
    }
    lastFrame = System.nanoTime();
    recorder.newFrame();
    renderer.onDrawFrame(recorder.gl);
    idle();
  }

  public void frames(int count) throws InterruptedException {
    for (int i = 0; i < count; i++) {
      frame();
    }
  }

  /**
   * Updates and draws the scenes as one frame of deltaMs, at once and without input: for tests
   * that need long stretches of play.
   */
  public void step(long deltaMs) throws ReflectiveOperationException {
    // GLSurfaceView only ever calls onDrawFrame. This step calls the screen manager's update and
    // draw directly, with deltaMs in nanoseconds (100 ms becomes 100,000,000), and without
    // waiting.
    Object manager = read(renderer, "game");
    recorder.newFrame();
    manager.getClass().getMethod("update", long.class).invoke(manager, deltaMs * 1_000_000L);
    manager.getClass().getMethod("draw", GL10.class)
        .invoke(manager, recorder.gl);
    // The next real frame measures its time from here, not from the last real frame.
    Field clock = GameRenderer.class.getDeclaredField("lastFrameNanos");
    clock.setAccessible(true);
    clock.setLong(renderer, System.nanoTime());
    idle();
  }

  private void touch(int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    activity.dispatchTouchEvent(event);
    event.recycle();
  }

  /** A press and a release 50 ms apart at one point of the surface (origin top left). */
  public void tap(int x, int y) throws InterruptedException {
    touch(MotionEvent.ACTION_DOWN, x, y);
    frame();
    Thread.sleep(34);
    touch(MotionEvent.ACTION_UP, x, y);
    frame();
  }

  /** A press, a move in ten steps, and a release. */
  public void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    frame();
    for (int i = 1; i <= 10; i++) {
      touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
      frame();
    }
    touch(MotionEvent.ACTION_UP, x2, y2);
    frame();
  }

  /** The back key, pressed and released. */
  public void back() throws InterruptedException {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    frame();
  }

  /** The scene the ScreenManager shows now. */
  public BaseScene scene() throws ReflectiveOperationException {
    Object manager = read(renderer, "game");
    return (BaseScene) read(manager, "current");
  }

  /** Reads a field of an object of the app, whatever its access. */
  public static Object read(Object owner, String name) throws ReflectiveOperationException {
    Class<?> type = owner.getClass();
    while (type != null) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      } catch (NoSuchFieldException e) {
        type = type.getSuperclass();
      }
    }
    throw new NoSuchFieldException(name);
  }

  public static List<Dialog> dialogs() {
    return ShadowDialog.getShownDialogs();
  }
}
