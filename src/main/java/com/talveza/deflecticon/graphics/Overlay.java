/*
 * Draws a quad centred on position, with the transform built in draw. It translates to position,
 * rotates by the fixed x, y and z angles in that order, and then by the spin angle times its
 * direction. Finally it shifts back by half the size, so the quad turns about its centre.
 */
package com.talveza.deflecticon.graphics;

import javax.microedition.khronos.opengles.GL10;

/**
 * A quad centred on position in 3D, turned by a fixed rotation about each axis (0 x, 1 y, 2 z)
 * and by an optional spin.
 */
public final class Overlay extends Sprite {

  private float[] rotation = { 0, 0, 0 };
  private SpinAnimation spinAnimation;

  public Overlay(int resId, Vec3 position, Vec3 velocity, float width, float height) {
    super(resId, position, velocity, width, height);
  }

  public final void setRotation(int axis, float degrees) {
    // axis must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
    this.rotation[axis] = degrees;
  }

  /**
   * Starts a spin about the axis; the caller advances the returned angle.
   */
  public final SpinAnimation spin(int axis, int direction) {
    // Replaces any earlier spin, and the old SpinAnimation is no longer read.
    this.spinAnimation = new SpinAnimation(axis, direction);
    return this.spinAnimation;
  }

  private static void rotate(GL10 gl, int axis, float degrees) {
    gl.glRotatef(degrees, axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
  }

  @Override
  public final void draw(GL10 gl) {
    gl.glPushMatrix();
      gl.glTranslatef(this.position.x, this.position.y, this.position.z);
      for (int axis = 0; axis < 3; axis++) {
        rotate(gl, axis, this.rotation[axis]);
      }
      if (this.spinAnimation != null) {
        rotate(gl, this.spinAnimation.axis, this.spinAnimation.angle * this.spinAnimation.direction);
      }
      gl.glTranslatef(-this.halfWidth, -this.halfHeight, 0);
      drawQuad(gl);
    gl.glPopMatrix();
  }
}
