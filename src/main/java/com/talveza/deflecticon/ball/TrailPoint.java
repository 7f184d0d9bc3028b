/*
 * Holds one remembered trail position and the ball it belongs to.
 */
package com.talveza.deflecticon.ball;

final class TrailPoint
{
  public float x;
  public float y;
  public float z;
  final Ball owner;

  TrailPoint(Ball ball)
  {
    owner = ball;
  }
}
