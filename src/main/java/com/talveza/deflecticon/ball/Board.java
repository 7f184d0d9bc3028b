/*
 * Wraps a Table that plays the rally and shares its ball and paddles, then turns Table's miss
 * counters into Push Mode's level. Each update snapshots the two counters, lets the Table play one
 * step, and moves the streak by whichever counter grew.
 */
package com.talveza.deflecticon.ball;

import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.graphics.BaseSprite;
import com.talveza.deflecticon.graphics.Vec3;

import javax.microedition.khronos.opengles.GL10;

/**
 * The Push Mode court: a Table played without powers. The AI's miss raises the level
 * (currentStreak); the player's miss costs energy and lowers it, never below 1. Table's speeds
 * read GameStats.level, so it is kept at the push level.
 */
public final class Board extends BaseSprite
{
  public Ball ball;
  public Barrier leftPaddle;
  public Barrier rightPaddle;
  public Autopilot aimer;
  private final Table table;
  private final GameStats stats;

  public Board(Vec3 position, GameStats stats)
  {
    super(position);
    this.stats = stats;
    this.table = new Table(position, stats);
    // These are the Table's own objects, not copies, so moves made through Board act on the
    // Table's play.
    this.ball = this.table.ball;
    this.leftPaddle = this.table.leftPaddle;
    this.rightPaddle = this.table.rightPaddle;
  }

  /**
   * Table counts the player's misses in GameStats.hits and the AI's in deflections.
   */
  public final void update(long delta, Vec3 touch, Vec3 previousTouch, Vec3 aiTarget)
  {
    // Copied on every update, so an aimer assigned after construction still reaches the Table.
    this.table.autopilot = this.aimer;
    int playerMisses = this.stats.hits;
    int aiMisses = this.stats.deflections;
    this.table.update(delta, touch, previousTouch, aiTarget);
    if (this.stats.deflections > aiMisses)
    {
      this.stats.currentStreak++;
      this.stats.updateBestStreak();
    }
    if (this.stats.hits > playerMisses)
    {
      this.stats.drainEnergy();
      if (this.stats.currentStreak > 1)
        this.stats.currentStreak--;
    }
    // Example: at streak 3 an AI miss makes the streak 4 while level is still 3, so level becomes
    // 4 and the ball is relaunched. A player miss at streak 1 changes nothing here.
    if (this.stats.level != this.stats.currentStreak)
    {
      this.stats.level = this.stats.currentStreak;
      // The miss relaunched the ball at the old level; it leaves at the new level's speed.
      this.table.relaunch(this.ball);
    }
  }

  public final void reset()
  {
    this.stats.level = this.stats.currentStreak;
    this.table.reset();
  }

  @Override
  public final void draw(GL10 gl)
  {
    this.table.draw(gl);
  }
}
