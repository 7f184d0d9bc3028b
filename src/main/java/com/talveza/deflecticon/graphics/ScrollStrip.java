/*
 * A horizontally scrolling row of equal-width sprites that the user drags and flings. onPress
 * records the touch, and each onDrag moves scrollOffset by the step since the previous drag event
 * and sets flingPending. update turns that last step into a capped velocity, which keeps moving
 * the strip after onRelease clears held and slows by friction each frame. clampScroll wraps
 * scrollOffset into the range from -stripLength to 0. draw and onClick both divide the offset by
 * the item pitch (itemWidth plus spacing) to find which item sits at a screen position.
 */
package com.talveza.deflecticon.graphics;

import com.talveza.deflecticon.scene.InputListener;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public final class ScrollStrip extends BaseSprite implements InputListener {
  private int pressX = -1;
  private int pressY = -1;
  private int lastX = -1;
  private int lastY = -1;
  public boolean looping = true;
  public int scrollOffset;
  private int downX;
  private int downY;
  private boolean dragging = false;
  
  private float friction = 0.005f;
  /**
   * Speed at or below which motion stops: 0.005 * 16 = 0.08 pixels per millisecond, the amount
   * friction removes over a 16 ms frame.
   */
  private float stopThreshold = (friction * 16);
  private float velocity = 0;
  private float maxVelocity = 5;
  /**
   * Width of one full cycle of items; addItem and addItems keep it equal to count * (itemWidth +
   * spacing).
   */
  private int stripLength = 0;
  
  private boolean flingPending = false;
  /**
   * True while the finger is down; update applies velocity only when this is false.
   */
  private boolean held = false;

  public boolean touchable = true;
  
  private Vector items;
  private Vector pendingItems = new Vector();
  private int spacing;
  
  private int itemWidth;
  
  
  public ScrollStrip(Vec3 position, int height, int itemWidth, int spacing) {
    super(position, new Vec3(0,0,0));
    
    // Visible width in pixels; draw uses it to decide how many item slots to fill.
    this.width = 800;
    this.height = height;
    this.spacing = spacing;
    this.itemWidth = itemWidth;
    items = new Vector();
  }
  
  // wraps the offset around so the strip loops endlessly
  private void clampScroll() {
    // Example: with stripLength 600, an offset of 3 jumps to -600 and an offset of -601 jumps to
    // 0, so the offset stays within [-600, 0].
    if (scrollOffset > 0) {
      scrollOffset = stripLength * -1;
    }
    if (scrollOffset < stripLength * -1) {
      scrollOffset = 0;
    }
  }
  
   
   @Override
   public final void update(long dt) {
     super.update(dt);
     
     if (flingPending) {
       // Computed once, on the first update after a drag, from the last drag step over the frame
       // time (at least 1 ms), then capped to plus or minus maxVelocity.
       velocity = (float) (lastX - pressX) / Math.max(dt, 1);
       if (velocity > maxVelocity) {
         velocity = maxVelocity;
       } else if (velocity < -maxVelocity) {
         velocity = -maxVelocity;
       }
       flingPending = false;
     }

     
     if (!held) {
       // Offset moves by velocity in pixels per ms times dt; for example, velocity 2.5 over 16 ms
       // adds 40 pixels.
       scrollOffset += (int) (velocity * dt);

       clampScroll();
       
       // Friction lowers speed linearly toward zero by 0.08 per 16 ms frame, so a fling at the 5
       // px/ms cap stops after roughly 60 frames.
       float dFriction = friction * dt;
       if (velocity > 0) {
         velocity -= dFriction;
       } else if (velocity < 0.0f) {
         velocity += dFriction;
       }
       
       if (Math.abs(velocity) <= stopThreshold) {
         velocity = 0;
       }
       
     }
   }
  
  
  public final void addItem(BaseSprite item) {
    items.add(item);
    
    int count = items.size();
    int totalWidth = (itemWidth * count);
    stripLength = (spacing * count) + totalWidth;
  }
  
  @Override
  public final void draw(GL10 gl) {
    gl.glPushMatrix();
    
    int numItems = items.size();
    if (numItems == 0) {
      gl.glPopMatrix();
      return;
    }
        
    // Index of the first visible item: a pitch of 120 and scrollOffset -250 give item 2.
    int startItem = (Math.abs(scrollOffset) / (itemWidth + spacing));
    if (startItem >= numItems) {
      startItem = 0;
    }
    
    // Slots needed to cover the width, plus two spare: ceil(800 / 120) + 2 = 9 for a 120 pitch.
    int visibleSlots = (int)Math.ceil(width/(float)(itemWidth + spacing)) + 2;
    
    // Shifts by the partial item: -250 % 120 is -10 in Java, so item 2 starts 10 pixels left of
    // position.x.
    gl.glTranslatef((scrollOffset % (itemWidth+spacing)) + position.x, position.y, position.z);
 
    if (looping) {
      BaseSprite item;
      int currentItem = 0;
      
      // draw right to end of items
      for (currentItem = 0; currentItem + startItem < numItems && currentItem <= visibleSlots; currentItem++) {
        item = (BaseSprite)items.get(currentItem + startItem);
        if (currentItem == 0) {
          item.draw(gl);
        } else {
          gl.glTranslatef(itemWidth + spacing, 0, 0);
          item.draw(gl);
        }
      }
      
      // now keep looping if necessary
      while (currentItem < visibleSlots) {
        
        // Wraps back to item 0, advancing one pitch per item, until the visible slots are filled.
        for (int itemIndex = 0; itemIndex < numItems && currentItem <= visibleSlots; itemIndex++, currentItem++) {
          item = (BaseSprite)items.get(itemIndex);
          gl.glTranslatef(itemWidth + spacing, 0, 0);
          item.draw(gl);
        }
        
      }
      
    } else {
      for (int currentItem = 0; currentItem < numItems; currentItem ++) {
        BaseSprite item = (BaseSprite)items.get(currentItem);
        if (currentItem == 0) {
          item.draw(gl);
        } else {
          gl.glTranslatef(itemWidth + spacing, 0, 0);
          item.draw(gl);
        }
      }
    }
    
    gl.glPopMatrix();
  }


  public final void addItems(BaseSprite[] items) {
    for (BaseSprite item : items) {
      this.items.add(item);
    }

    int count = this.items.size();
    int totalWidth = (itemWidth * count);
    stripLength = (spacing * count) + totalWidth;
  }
  
  @Override
  public final boolean onClick(int x, int y) {

    if (touchable) {
      if (getBounds().contains(x, y)) {
        x -= (int) position.x;
        y -= (int) position.y;      

        // Maps the local x to an item: with scrollOffset -250 and x 50, (50 + 250) / 120 gives
        // item 2. The modulo wraps indexes past the last item back to the start.
        int index = (x-scrollOffset) / (itemWidth+spacing);
        if (index >= items.size()) {
          index = ((x-scrollOffset) / (itemWidth+spacing)) % items.size();
        }

        // The button gets an x relative to its own slot, here 300 % 120 = 60.
        x = (x-scrollOffset) % (itemWidth+spacing);

        Entity item = (Entity)items.get(index);
        if (item instanceof Button) {
          return ((Button)item).onClick(x, y);
        } 
        return false;
      }
    }

    return false;
  }

  @Override
  public final boolean onPress(int x, int y) {
    // Only looping strips accept a press, so only they can be dragged.
    if (touchable && looping) {
      if (getBounds().contains(x,  y)) {
        downX = x;
        downY = y;
        pressX = x;
        pressY = y;
        lastX = x;
        lastY = y;
        dragging = true;
        held = true;
      } else {
        dragging = false;
        return false; 
      }
    } else {
      return false;
    }
    
    return true;
  }

  @Override
  public final boolean onDrag(int x, int y) {
    
    if (touchable && looping) {
        if (dragging) {
          // Moving the previous point into pressX makes each drag step relative to the last event,
          // and update reads that step as the fling speed.
          pressX = lastX;
          pressY = lastY;
          scrollOffset += (x - pressX);
 
          clampScroll();
          lastX = x;
          lastY = y;
          
          // Velocity is cleared during a drag; the next update recomputes it from this step.
          velocity = 0;
          flingPending = true;
          held = true;
        } else {
          return false;
        }
    } else {
      return false;
    }
    
    return true;
  }

  @Override
  public final boolean onRelease(int x, int y) {
    if (touchable) {
      // Releasing lets update apply the stored velocity as inertia.
      held = false;
      return true;
    }
    return false;
  }

}
