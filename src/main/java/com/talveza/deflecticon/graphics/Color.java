/*
 * A mutable colour with public fields that all start at 1, opaque white; set does not clamp its
 * inputs.
 */
package com.talveza.deflecticon.graphics;

/**
 * An RGBA colour with components in 0..1. set changes only the RGB part.
 */
public final class Color {
  public float red = 1.0f;
  public float green = 1.0f;
  public float blue = 1.0f;
  public float alpha = 1.0f;

  public final void set(float red, float green, float blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }
}
