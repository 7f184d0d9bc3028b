/*
 * Adds a size, an optional parent and an integer hit rectangle to Entity, and leaves draw to
 * subclasses. getBounds converts the float position and size into a Rect each time it is called,
 * using centered to choose whether position is the middle or the top-left corner. halfWidth and
 * halfHeight are not updated here, so subclasses such as Sprite keep them in step.
 */
package com.talveza.deflecticon.graphics;

import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base for drawable entities with a size. position is the top-left corner, or the center when
 * centered is set.
 */
public abstract class BaseSprite extends Entity {

  /**
   * Created on the first getBounds call and reused after that.
   */
  protected Rect bounds;
  public boolean centered = false;
  public float width = 1.0f;
  public float halfWidth = 1.0f;
  public float height = 1.0f;
  public float halfHeight = 1.0f;
  public BaseSprite parent = null;

  public BaseSprite(Vec3 position, Vec3 velocity) {
    super(position, velocity);
  }
  
  public BaseSprite(Vec3 position) {
    super(position, new Vec3(0,0,0));
  }

  /**
   * The same Rect is reused and refilled from the current position and size on every call, so a
   * held reference changes on the next call. Centered half sizes are truncated: width 5 spans only
   * 4 px.
   */
  public final Rect getBounds() {
    if (this.bounds == null) {
      if (this.centered) {
        int halfW = (int) (this.width / 2.0f);
        int halfH = (int) (this.height / 2.0f);
        // Example: centred at x 400 with width 240 gives a half of 120 and a span of 280 to 520.
        this.bounds = new Rect((int) this.position.x - halfW,
            (int) this.position.y - halfH,
            (int) this.position.x + halfW, (int) this.position.y
                + halfH);
      } else {
        // The corners are cast separately: x 10.6 with width 5 gives 10 to 15.
        this.bounds = new Rect((int) this.position.x, (int) this.position.y,
            (int) (this.position.x + width), (int) (this.position.y + height));
      }
    } else {
      if (this.centered) {
        int halfW = (int) (this.width / 2.0f);
        int halfH = (int) (this.height / 2.0f);
        this.bounds.set((int) this.position.x - halfW,
            (int) this.position.y - halfH,
            (int) this.position.x + halfW, (int) this.position.y
                + halfH);
      } else {
        this.bounds.set((int) this.position.x, (int) this.position.y,
            (int) (this.position.x + this.width), (int) (this.position.y + this.height));
      }
    }
    return this.bounds;
  }
  
  public abstract void draw(GL10 gl);
}
