/*
 * A centred 240 by 160 paddle sprite that keeps its last position apart from its current one.
 */
package com.talveza.deflecticon.ball;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.Vec3;

/**
 * A paddle, centred on its position. previous is where it was on the last update, which gives the
 * swipe that puts spin on the ball.
 */
public final class Barrier extends Sprite
{
  public Vec3 previous;

  public Barrier(Vec3 position)
  {
    super(R.drawable.paddle, position, Vec3.zero(), 240.0F, 160.0F);
    this.centered = true;
    // A copy rather than the same object, so moving position leaves previous behind.
    this.previous = new Vec3(position.x, position.y, position.z);
  }
}
