/*
 * Axis and direction are fixed when Overlay creates it, and only this package can create one;
 * angle is the one part that changes.
 */
package com.talveza.deflecticon.graphics;

/**
 * The turn of an Overlay about one axis. Its owner advances angle, in degrees.
 */
public final class SpinAnimation {

  public float angle = 0.0f;
  final int axis;
  // 1 turns with angle, -1 against it
  final int direction;

  SpinAnimation(int axis, int direction) {
    this.axis = axis;
    this.direction = direction;
  }
}
