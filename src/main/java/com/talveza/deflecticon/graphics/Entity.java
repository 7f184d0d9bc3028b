/*
 * Both vectors are kept by reference, not copied, so any other object holding the same Vec3 sees
 * and makes the same moves.
 */
package com.talveza.deflecticon.graphics;

/**
 * Base of everything placed in the scene: a position and the travel vector that moves it.
 */
public abstract class Entity {
  public Vec3 position;
  public Vec3 motion;

  public Entity(Vec3 position, Vec3 motion) {
    this.position = position;
    this.motion = motion;
  }

  /**
   * Advances the entity by dt ms. Entities that do not animate keep this empty default.
   */
  public void update(long dt) {
  }
}
