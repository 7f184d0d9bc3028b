package com.talveza.deflecticon.ball;

final class TrailPoint
{
  public float x;
  public float y;
  public float z;
  final Ball owner;

  private TrailPoint(Ball ball)
  {
    owner = ball;
  }

  /**
   * The byte argument is ignored. This package-visible constructor just delegates.
   */
  TrailPoint(Ball ball, byte accessTag)
  {
    this(ball);
  }
}
