/*
 * Drives the main menu of a freshly started game activity through taps, drags and timed frames. It
 * covers the start page's fly-in, the mode page's slots, the options toggles and their
 * persistence, and the screens or activities each slot opens. Helpers either wait out page
 * animations with frames or set a strip's scroll offset directly, which puts a chosen slot under
 * the first tap position without animating a drag.
 */
package com.talveza.deflecticon.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.Settings;
import com.talveza.deflecticon.graphics.ScrollStrip;
import com.talveza.deflecticon.host.Host;
import com.talveza.deflecticon.main.AboutGallery;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.main.DeflecticonGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The main menu's pages, Rate comment, Options, About, Help, Exit.
 * The menu strips sit at y 90 with 300-wide slots 16 apart; the mode page starts scrolled by -10,
 * so its first three slots are under x 150, 450 and 700.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

  private Host host;

  @Before
  public void start() throws Exception {
    Host.prepareDevice(true);
    host = Host.start(new Intent(RuntimeEnvironment.getApplication(), Deflecticon.class));
  }

  /** Taps the title once the start page has flown in and waits for the mode page to settle. */
  private void openModePage() throws Exception {
    host.frames(60);
    host.tap(400, 240);
    host.frames(35);
  }

  /** Scrolls a page as a drag would, so that its slot index lies under x 0 to 290. */
  private void scrollTo(String page, int index) throws Exception {
    ScrollStrip strip = (ScrollStrip) Host.read(Host.read(host.scene(), page), "group");
    // Each slot takes 316, a width of 300 plus the gap of 16, and -10 is the starting offset. For
    // index 4 the offset is -1274, which puts slot 4 at x -10 to 290 so a tap at 150 hits it, with
    // slots 5 and 6 under 450 and 700.
    strip.scrollOffset = -index * 316 - 10;
  }

  /** Options (mode slot 4), then its page settled. */
  private void openOptions() throws Exception {
    openModePage();
    scrollTo("modePage", 4);
    host.tap(150, 240);
    host.frames(35);
  }

  @Test
  public void startPagePushesPagesAndTheBackKeyLeaves() throws Exception {
    // 180 frames of 16 ms are not yet enough for the prompt to appear, but 10 more are; tapping
    // the title hides it at once.
    for (int i = 0; i < 180; i++) {
      host.step(16);
    }
    assertFalse(host.recorder.texts().contains("tap to begin"));
    for (int i = 0; i < 10; i++) {
      host.step(16);
    }
    assertTrue(host.recorder.texts().contains("tap to begin"));

    host.tap(400, 240);
    assertFalse(host.recorder.texts().contains("tap to begin"));
    host.frames(35);
    // Slot 1 opens a page showing the new-game image. On that page x 700 opens a further page, and
    // its own x 700 slot starts PushModeScreen.
    host.tap(450, 240);
    host.frames(35);
    assertTrue(host.recorder.images().contains("menunewgame"));
    host.tap(700, 240);
    host.frames(35);
    assertFalse(host.recorder.images().contains("menunewgame"));

    host.tap(700, 240);
    assertTrue(host.scene() instanceof PushModeScreen);
    // Back from the pushed screen returns to the menu without finishing; a second back at the menu
    // finishes the activity.
    host.back();
    assertTrue(host.scene() instanceof MainMenu);
    assertFalse(host.activity.isFinishing());
    host.back();
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void pagesSettleOnLongFrames() throws Exception {
    host.frames(60);
    host.tap(400, 240);
    MenuPage modePage = (MenuPage) Host.read(host.scene(), "modePage");
    // Pushing the page 500 back and stepping by 100 ms checks that long frames still land exactly
    // at z 0 and leave the page touchable.
    modePage.group.position.z = -500;
    for (int i = 0; i < 10; i++) {
      host.step(100);
    }
    assertEquals(0, modePage.group.position.z, 0);
    assertTrue(modePage.group.touchable);
  }

  @Test
  public void rateCommentOpensTheMarketPage() throws Exception {
    openModePage();
    host.tap(150, 240);
    Intent market = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("http://market.android.com/details?id=com.talveza.deflecticon",
        market.getData().toString());
  }

  @Test
  public void optionsTogglesAreKeptAfterARestart() throws Exception {
    openOptions();
    // The first three option slots turn off music, sound effects and vibration, and tapping slot 3
    // leaves hints shown, all visible at once in Settings.instance.
    host.tap(150, 240);
    host.tap(450, 240);
    host.tap(700, 240);
    scrollTo("optionsPage", 3);
    host.tap(150, 240);
    Settings settings = Settings.instance;
    assertFalse(settings.musicEnabled || settings.soundEffectsEnabled || settings.vibrationEnabled);
    assertTrue(settings.hintsShown);

    // The old activity is only paused and stopped before the new one starts. The new options page
    // must draw the stored state, and slot 3's image is checked only after scrolling it into view
    // and drawing a frame.
    host.controller.pause().stop();
    host = Host.start(new Intent(RuntimeEnvironment.getApplication(), Deflecticon.class));
    openOptions();
    List<String> images = host.recorder.images();
    assertTrue(images.containsAll(List.of("menumusicoff", "menusoundeffectsoff", "menuvibrationoff")));
    assertFalse(images.contains("menumusicon"));
    scrollTo("optionsPage", 3);
    host.frame();
    assertTrue(host.recorder.images().contains("menurelativemotionon"));
    settings = Settings.instance;
    assertFalse(settings.musicEnabled || settings.soundEffectsEnabled || settings.vibrationEnabled);
    assertTrue(settings.hintsShown);
  }

  @Test
  public void aboutShowsTheCreditsUntilATap() throws Exception {
    openModePage();
    scrollTo("modePage", 4);
    host.tap(450, 240);
    assertTrue(host.scene() instanceof AboutScene);
    assertTrue(host.recorder.texts().contains("about deflecticon"));
    // A tap anywhere on the credits returns to the menu.
    host.tap(400, 100);
    assertTrue(host.scene() instanceof MainMenu);
  }

  @Test
  public void helpOpensTheGalleryWithItsPages() throws Exception {
    openModePage();
    scrollTo("modePage", 4);
    host.tap(700, 240);
    Intent help = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(DeflecticonGallery.class.getName(), help.getComponent().getClassName());

    // The help intent is started by hand as a separate activity, whose gallery has three pages and
    // opens on the controls image.
    DeflecticonGallery gallery = Robolectric.buildActivity(DeflecticonGallery.class, help).setup().get();
    AboutGallery pages = gallery.findViewById(R.id.gallery);
    assertEquals(3, pages.getAdapter().getCount());
    ImageView first = (ImageView) pages.getSelectedView();
    assertEquals(R.drawable.helpcontrols, shadowOf(first.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void exitClosesTheApp() throws Exception {
    openModePage();
    // A slow drag to the right wraps the strip round to its last slot, Exit, at x -199 to 101.
    host.drag(460, 240, 590, 240);
    host.tap(50, 240);
    assertTrue(host.activity.isFinishing());
  }
}
