/*
 * A timed firewall. begin raises the wall for STAND_TIME ms, and advance counts that down each
 * frame and reports whether the wall still stands. pulse derives a flicker brightness from the
 * time left, and touches tests a point against the wall only while it stands. draw tints the wall
 * sprite, which shares this position, and then restores the renderer's colour.
 */
package com.talveza.deflecticon.graphics;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.main.GameRenderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The firewall power: a wall across the whole court at the bumper's depth. Once raised it stands
 * for STAND_TIME, which outlasts the power's own time, so it pulses while it winds down after the
 * turn and then falls.
 */
public final class Bumper extends BaseSprite {

  private static final long STAND_TIME = 6000;

  private Sprite wall;
  private long remaining = 0;
  private float glow = 1.0f;

  public Bumper(Vec3 position) {
    super(position);
    this.width = 800;
    this.halfWidth = 400;
    this.height = 480;
    this.halfHeight = 240;
    // The wall shares this position, so it is drawn wherever the bumper is.
    this.wall = new Sprite(R.drawable.testfirewall, position, Vec3.zero(), 800, 480);
  }

  public final void begin() {
    this.remaining = STAND_TIME;
    this.glow = 1.0f;
  }

  /**
   * Advances the wall by delta ms and answers whether it still stands.
   */
  public final boolean advance(long delta) {
    this.remaining -= delta;
    // Clamped so remaining is never negative, which lets every check use remaining > 0.
    if (this.remaining < 0) {
      this.remaining = 0;
    }
    return this.remaining > 0;
  }

  /**
   * Brightness swings between 0.5 and 1 with the time left.
   */
  public final void pulse() {
    // cos of remaining / 80 repeats every 2π × 80, about 503 ms of countdown.
    this.glow = 0.75f + 0.25f * (float) Math.cos(this.remaining / 80.0);
  }

  /**
   * Whether a standing wall covers the point's x and y.
   */
  public final boolean touches(Vec3 point) {
    return this.remaining > 0 && getBounds().contains((int) point.x, (int) point.y);
  }

  public final void reset() {
    this.remaining = 0;
    this.glow = 1.0f;
  }

  @Override
  public final void draw(GL10 gl) {
    if (this.remaining > 0) {
      gl.glColor4f(this.glow, this.glow, this.glow, this.glow);
      this.wall.draw(gl);
      // Puts back the renderer's stored colour, so the tint does not carry into later draws.
      GameRenderer.applyColor(gl);
    }
  }
}
