/*
 * Times a power turn for one side. start marks the turn active and spends the meter through
 * GameStats. update must then be called each frame with the elapsed ms to lower the meter and end
 * the turn. stop empties the meter and, for the AI, asks its Autopilot for a new power. reset only
 * clears the timer and flag and leaves the meter as it is.
 */
package com.talveza.deflecticon.ball;

import com.talveza.deflecticon.core.GameStats;

/**
 * One side's power turn: side 0 is the human (the power meter is GameStats.health), side 1 the AI
 * (its meter is GameStats.charge). start spends the full meter, and the meter then shows the time
 * left until the turn ends.
 */
public final class Player
{
  /**
   * How long a power lasts, in ms.
   */
  public static final long POWER_TIME = 5000L;

  public boolean active;
  private final int side;
  private final GameStats stats;
  private long elapsed;
  /**
   * May stay null; stop checks for null before using it.
   */
  private Autopilot controller;

  public Player(int side, GameStats stats)
  {
    this.side = side;
    this.stats = stats;
    reset();
  }

  public final void setController(Autopilot controller)
  {
    this.controller = controller;
  }

  /**
   * The human's use is counted by addBonus, which the scoreboard reads.
   */
  public final void start()
  {
    this.active = true;
    this.elapsed = 0L;
    if (this.side == 0)
      this.stats.addBonus();
    else
      this.stats.clearCharge();
  }

  /**
   * Sets the meter from 100 down by the share of POWER_TIME spent, rounded up so that it is below
   * 100 from the first update (the AI fires whenever its meter is full), and stops the turn when it
   * is empty.
   */
  public final void update(long delta)
  {
    if (!this.active)
      return;
    this.elapsed += delta;
    // Example: 16 ms spent gives (1600 + 4999) / 5000 = 1. 4950 ms gives 99. 4951 ms gives 100 and
    // ends the turn.
    int spent = (int)((this.elapsed * 100L + POWER_TIME - 1L) / POWER_TIME);
    if (spent >= 100)
      stop();
    else
      drain(spent);
  }

  private void drain(int amount)
  {
    if (this.side == 0)
      this.stats.takeDamage(amount);
    else
      this.stats.drainCharge(amount);
  }

  /**
   * Ends the turn with an empty meter. The AI then picks its next power.
   */
  public final void stop()
  {
    this.active = false;
    drain(100);
    if (this.side == 1 && this.controller != null)
      this.controller.randomizeMode();
  }

  public final void reset()
  {
    this.active = false;
    this.elapsed = 0L;
  }
}
