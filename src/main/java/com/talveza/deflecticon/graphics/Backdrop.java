/*
 * Has a position but no image, and its size stays at BaseSprite's default of 1 by 1.
 */
package com.talveza.deflecticon.graphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * An empty slot of a ScrollStrip. It draws nothing, so the black behind the menu shows.
 */
public final class Backdrop extends BaseSprite {

  public Backdrop(Vec3 position) {
    super(position);
  }

  @Override
  public final void draw(GL10 gl) {
  }
}
