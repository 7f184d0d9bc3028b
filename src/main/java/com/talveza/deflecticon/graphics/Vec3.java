/*
 * Mutable three-component float vector: set and accumulate change this object in place, while
 * scale and add return new vectors and leave their arguments unchanged.
 */
package com.talveza.deflecticon.graphics;

public final class Vec3 {
  public float x;
  public float y;
  public float z;

  public Vec3() {
  }

  public Vec3(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final void set(Vec3 vec) {
    this.x = vec.x;
    this.y = vec.y;
    this.z = vec.z;
  }

  public final void accumulate(Vec3 vec) {
    this.x += vec.x;
    this.y += vec.y;
    this.z += vec.z;
  }
  
  public static final Vec3 scale(float scale, Vec3 vec) {
    return new Vec3(vec.x * scale, vec.y * scale, vec.z * scale);
  }
  
  public static final Vec3 add(Vec3 vec1, Vec3 vec2) {
    return new Vec3(vec1.x + vec2.x, vec1.y + vec2.y, vec1.z + vec2.z);
  }
  
  /**
   * ZERO is one shared instance, while zero() returns a new one on each call.
   */
  public static final Vec3 ZERO = new Vec3(0, 0, 0);
  public static Vec3 zero() { return new Vec3(0, 0, 0); }
  
}
