/*
 * Builds sprites, buttons and a scroll strip directly and checks their rules for clicks, drags,
 * images and texture coordinates. The activity is started only so that TextureManager holds the
 * regions the sprites need. shown() draws one sprite through the recorder's GL and returns the
 * names of the images drawn, so each state's chosen image can be compared as a string. heard
 * collects the labels that button() listeners report, in click order.
 */
package com.talveza.deflecticon.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.ball.Player;
import com.talveza.deflecticon.host.Host;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.screens.TextureManager;
import com.talveza.deflecticon.screens.TextureRegion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Button rules the menus rest on, the bars' fraction and flip, the firewall. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {

  private Host host;
  private final List<String> heard = new ArrayList<>();

  @Before
  public void start() throws Exception {
    // Sprites take their regions from TextureManager, which the game's start loads.
    Host.prepareDevice(true);
    host = Host.start(new Intent(RuntimeEnvironment.getApplication(), Deflecticon.class));
  }

  private String shown(BaseSprite sprite) {
    // Clearing the frame first keeps earlier draws out of the result; an empty string means the
    // sprite drew nothing.
    host.recorder.newFrame();
    sprite.draw(host.recorder.gl);
    return String.join(",", host.recorder.images());
  }

  private Button button(String label, int resId, float width) {
    Button button = new Button(label, resId, Vec3.zero(), width, 300);
    // heard::add returns true, and onClick passes the listener's result on, as the Join Game check
    // with a listener that returns false shows.
    button.setListener(heard::add);
    return button;
  }

  @Test
  public void buttonTakesClicksInsideItsBoundsAndItsSlot() {
    // HostMenu's Start: 600x64 centred on (400,80), so x 100 to 700 and y 48 to 112.
    Button start = new Button("Start", R.drawable.buttonclickstart, new Vec3(400, 80, 0), 600, 64);
    start.centered = true;
    start.setListener(heard::add);
    // (110, 60) lies inside the button; x 90 is left of 100 and y 120 is above 112, so only one
    // label is heard.
    assertTrue(start.onClick(110, 60));
    assertFalse(start.onClick(90, 80));
    assertFalse(start.onClick(400, 120));
    assertEquals(List.of("Start"), heard);

    Button join = new Button("Join Game", R.drawable.menumultiplayerjoin, Vec3.zero(), 300, 300);
    join.setListener(tag -> false);
    assertFalse(join.onClick(150, 150));

    // A menu strip at y 90 scrolled by -10: slot 1 spans x 306 to 605, a 16 px gap before it.
    ScrollStrip strip = new ScrollStrip(new Vec3(0, 90, 0), 480, 300, 16);
    strip.scrollOffset = -10;
    strip.addItem(button("New Game", R.drawable.menunewgame, 300));
    strip.addItem(button("Continue", R.drawable.menucontinue, 300));
    strip.addItem(button("Back", R.drawable.menuback, 300));
    // Only x 450, inside slot 1, is heard. x 300 falls in the gap before slot 1, and y 400 lies
    // beyond the 300-high items that start at y 90.
    assertTrue(strip.onClick(450, 240));
    assertFalse(strip.onClick(300, 240));
    assertFalse(strip.onClick(450, 400));
    assertEquals(List.of("Start", "Continue"), heard);
  }

  @Test
  public void stripCoastsAfterADragAtTheLastStepsSpeed() {
    ScrollStrip strip = new ScrollStrip(new Vec3(0, 90, 0), 480, 300, 16);
    strip.addItem(button("New Game", R.drawable.menunewgame, 300));
    strip.addItem(button("Back", R.drawable.menuback, 300));
    // A last step of 10 px in a 16 ms frame: 0.625 px per ms.
    strip.onPress(100, 240);
    strip.onDrag(90, 240);
    strip.update(16);
    strip.onRelease(90, 240);
    strip.update(16);
    assertEquals(-20, strip.scrollOffset);

    // A frame of 0 ms after the step gives the fastest coast, 5 px per ms.
    strip.onPress(100, 240);
    strip.onDrag(90, 240);
    strip.update(0);
    strip.onRelease(90, 240);
    strip.update(16);
    assertEquals(-110, strip.scrollOffset);
  }

  @Test
  public void rightAlignedTextCutToItsWidthKeepsItsEnd() throws Exception {
    TextSprite text = new TextSprite(Vec3.zero(), Vec3.zero(), TextureManager.getFontAtlas(), 3,
        "12345", 1, false);
    // Of "12345" only the last three characters fit, so the start of the text is cut off.
    assertArrayEquals("345".toCharArray(), (char[]) Host.read(text, "chars"));
  }

  @Test
  public void buttonTogglesLocksAndSelects() {
    Button music = button("Music", R.drawable.menumusicon, 300);
    music.setAlternateImage(R.drawable.menumusicoff);
    List<Boolean> seen = new ArrayList<>();
    music.setListener(tag -> seen.add(music.isOn()));
    // Each click flips the state before the listener runs, so the listener sees false and then
    // true. The click at x 400 falls outside the 300-wide button and changes nothing.
    music.onClick(10, 10);
    assertEquals("menumusicoff", shown(music));
    music.onClick(10, 10);
    music.onClick(400, 10);
    assertEquals(List.of(false, true), seen);
    assertEquals("menumusicon", shown(music));

    Button resume = button("Continue", R.drawable.menucontinue, 300);
    resume.setLockedImage(R.drawable.menucontinuelocked);
    resume.disable();
    // A disabled button returns false without calling its listener, and it draws its locked image
    // until it is enabled.
    assertFalse(resume.onClick(10, 10));
    assertTrue(heard.isEmpty());
    assertEquals("menucontinuelocked", shown(resume));
    resume.enable();
    assertTrue(resume.onClick(10, 10));
    assertEquals("menucontinue", shown(resume));

    Button fast = button("Fast", R.drawable.buttonfastselected, 200);
    // The image passed to the constructor acts as the selected one, and setImage sets the plain
    // one; select and deselect switch between them.
    fast.setImage(R.drawable.buttonfast);
    fast.deselect();
    assertEquals("buttonfast", shown(fast));
    fast.select();
    assertEquals("buttonfastselected", shown(fast));
  }

  @Test
  public void spriteShowsTheBarsShareAndMirrorsIt() {
    // HealthHud's right life bar at half: half its height, the lower half of the image, mirrored.
    Sprite bar = new Sprite(R.drawable.healthbarfull, 42, 229, 683, 126);
    bar.flipX();
    bar.setHeight(114);
    bar.setFraction(0.5f);
    TextureRegion region = TextureManager.getRegion(R.drawable.healthbarfull);
    float left = region.halfTexelU;
    float right = region.u2;
    float bottom = region.halfTexelV;
    float half = bottom + (region.v2 - bottom) / 2;
    // Flipped, u runs from right to left; at fraction 0.5, v spans from the bottom inset to
    // halfway up the region.
    assertArrayEquals(new float[] { right, half, right, bottom, left, half, left, bottom },
        coords(bar), 1e-6f);
    assertEquals(114f, bar.vertexBuffer.get(1), 0f);

    bar.flipX();
    bar.setFraction(1f);
    // Flipped back and at full fraction, u runs left to right and v covers the whole height up to
    // v2.
    assertArrayEquals(new float[] { left, region.v2, left, bottom, right, region.v2, right, bottom },
        coords(bar), 1e-6f);
  }

  private static float[] coords(Sprite sprite) {
    // Four corners, each a (u, v) pair, in the order they appear in the buffer.
    float[] coords = new float[8];
    for (int i = 0; i < 8; i++) {
      coords[i] = sprite.texCoordBuffer.get(i);
    }
    return coords;
  }

  @Test
  public void bumperStandsPastThePowerThenFalls() throws Exception {
    Bumper wall = new Bumper(new Vec3(0, 0, -256));
    Vec3 ball = new Vec3(400, 240, -256);
    // Before begin() the wall neither touches the ball nor draws anything.
    assertFalse(wall.touches(ball));
    assertEquals("", shown(wall));

    wall.begin();
    assertTrue(wall.touches(ball));
    // The point has the same z, but y 500 lies outside the wall.
    assertFalse(wall.touches(new Vec3(400, 500, -256)));
    // The wall still stands after a full POWER_TIME, and pulse() changes its glow once 200 ms more
    // have passed.
    assertTrue(wall.advance(Player.POWER_TIME));
    assertEquals("testfirewall", shown(wall));
    wall.pulse();
    Object glow = Host.read(wall, "glow");
    assertTrue(wall.advance(200));
    wall.pulse();
    assertNotEquals(glow, Host.read(wall, "glow"));

    // A further 1000 ms ends the wall: advance returns false, and the wall stops touching and
    // drawing.
    assertFalse(wall.advance(1000));
    assertFalse(wall.touches(ball));
    assertEquals("", shown(wall));

    wall.begin();
    // reset() takes down a wall that has begun, at once.
    wall.reset();
    assertFalse(wall.touches(ball));
  }
}
