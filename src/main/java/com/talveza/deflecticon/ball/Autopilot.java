/*
 * Picks where the right paddle should go on each update and, in game mode, builds charge and
 * spends it to start the right turn. Each constructor takes its paddles and ball source from a
 * Table (game mode) or a Board (push mode) and then calls reset. reset sets the drift odds and the
 * charge cooldown from stats.level and creates the private scratch ball that predictTarget needs.
 * update calls predictTarget, stores the result for getTarget, then handles charge. randomDrift
 * and randomizeMode are separate calls that read or change the same stats.
 */
package com.talveza.deflecticon.ball;

import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.main.Deflecticon;

/**
 * Steers the right paddle toward a predicted ball position and, in game mode, spends charge to
 * start the right turn. The left paddle only feeds randomDrift.
 */
public final class Autopilot
{
  public static int MODE_PUSH = 0;
  public static int MODE_GAME = 1;
  public static long DEFAULT_DELAY = 500L;
  /**
   * Latest prediction. Every update replaces it with a new vector; before the first update it is
   * (400, 240, -1024).
   */
  private Vec3 target;
  /**
   * Base step rate per unit of delta, scaled by level or streak in predictTarget.
   */
  private float speed = 0.1F;

  private float driftChance = 0.0F;
  /**
   * How long the right player must stay inactive before each stats.charge() call; reset sets it
   * from stats.level.
   */
  private long cooldown;
  private long elapsed;
  private int mode;
  private GameStats stats;
  private Table game;
  private Board board;
  private Barrier leftPaddle;
  private Barrier rightPaddle;
  private Ball ball;

  public Autopilot(Table table, GameStats stats)
  {
    this.mode = MODE_GAME;
    this.target = new Vec3(400.0F, 240.0F, -1024.0F);
    this.leftPaddle = table.leftPaddle;
    this.rightPaddle = table.rightPaddle;
    this.game = table;
    this.stats = stats;
    // Must run after stats is assigned, because reset reads stats.level.
    reset();
  }

  public Autopilot(Board board, GameStats stats)
  {
    this.mode = MODE_PUSH;
    this.target = new Vec3(400.0F, 240.0F, -1024.0F);
    this.leftPaddle = board.leftPaddle;
    this.rightPaddle = board.rightPaddle;
    this.board = board;
    this.stats = stats;
    reset();
  }

  /**
   * Works on the private scratch ball, so the balls it copies from are only read. Returns where
   * the right paddle should be after one step of delta; z stays -1024.
   */
  private Vec3 predictTarget(long delta)
  {
    // In game mode nearestZ becomes the main ball's z when that ball moves toward negative z, and
    // stays 0 otherwise. An extra ball replaces the scratch copy only if its z is below the
    // current nearestZ, so the lowest z wins; with none, the main ball's copy stays.
    float nearestZ = 0.0F;
    Vec3 result = Vec3.zero();
    result.z = -1024.0F;
    if (this.mode == MODE_PUSH)
    {
      this.ball.position.set(this.board.ball.position);
      this.ball.motion.set(this.board.ball.motion);
    }
    else
    {
      this.ball.position.set(this.game.ball.position);
      this.ball.motion.set(this.game.ball.motion);
    }

    if (this.mode == MODE_GAME)
    {
      if (this.game.ball.motion.z < 0.0F)
        nearestZ = this.game.ball.position.z;

      int count;
      Ball other;
      // Left extras count only with colorIndex 3, and right extras only with bonusTier 3; both
      // scans share nearestZ.
      if ((this.game.leftPlayer.active) && (this.stats.colorIndex == 3))
      {
        count = this.game.leftBalls.length;
        for (int j = 0; j < count; j++)
        {
          other = this.game.leftBalls[j];
          if ((other.active) && (other.position.z < nearestZ) && (other.motion.z < 0.0F))
          {
            nearestZ = other.position.z;
            this.ball.position.set(other.position);
            this.ball.motion.set(other.motion);
          }
        }
      }
      if ((this.game.rightPlayer.active) && (this.stats.bonusTier == 3))
      {
        count = this.game.rightBalls.length;
        for (int k = 0; k < count; k++)
        {
          other = this.game.rightBalls[k];
          if ((other.active) && (other.position.z < nearestZ) && (other.motion.z < 0.0F))
          {
            nearestZ = other.position.z;
            this.ball.position.set(other.position);
            this.ball.motion.set(other.motion);
          }
        }
      }
    }
    float stepSpeed;
    if (this.mode == MODE_GAME)
    {
      // Example: with speed 0.1, level 2 gives 0.3 per unit of delta; in push mode a streak of 3
      // gives 0.1 * 4 * 0.5 = 0.2.
      stepSpeed = this.speed * (1 + this.stats.level);
    }
    else
      stepSpeed = this.speed * (1 + this.stats.currentStreak) * 0.5F;

    float maxStep = stepSpeed * (float)delta;
    float dx;
    float dy;
    // Toward negative z the paddle aims at the ball's x and y; otherwise it heads back to the
    // centre (400, 240).
    if (this.ball.motion.z < 0.0F)
    {
      dx = this.ball.position.x - this.rightPaddle.position.x;
      dy = this.ball.position.y - this.rightPaddle.position.y;
    }
    else
    {
      dx = 400.0F - this.rightPaddle.position.x;
      dy = 240.0F - this.rightPaddle.position.y;
    }

    float absDx = Math.abs(dx);
    float absDy = Math.abs(dy);
    // Axes already within one step snap to the target; the others move by one step
    if (!(absDx <= maxStep) || !(absDy <= maxStep))
    {
      // scale is stepSpeed over the distance, so scale * d * delta is that axis's part of a move
      // of length maxStep. Example: dx 30, dy 40, stepSpeed 0.3, delta 16 gives scale 0.006, dx
      // 2.88, dy 3.84, length 4.8. The branch runs only when an axis exceeds maxStep, so the
      // distance is not zero for non-negative delta.
      float scale = stepSpeed / (float)Math.sqrt(dx * dx + dy * dy);
      // The moving axis still takes only its diagonal share. Example: dx 2, dy 40, maxStep 4.8
      // keeps dx at 2 and gives dy about 4.79.
      if ((absDx <= maxStep) && (absDy > maxStep))
      {
        dy = delta * (scale * dy);
      }
      else if ((absDx > maxStep) && (absDy <= maxStep))
      {
        dx = delta * (scale * dx);
      }
      else
      {
        dx = dx * scale * delta;
        dy = delta * (scale * dy);
      }
    }

    // The result is the paddle's current spot plus the step, not the ball's spot.
    result.x = (rightPaddle.position.x + dx);
    result.y = (rightPaddle.position.y + dy);
    return result;
  }

  public final void reset()
  {
    float chance;
    // randomDrift compares driftChance with strict < against rolls of 0.1 to 1.0. So 0.1 never
    // drifts, 0.3 drifts 2 times in 10, and 1.0 drifts 9 times in 10.
    if (this.mode == MODE_GAME)
    {
      // Levels 1 to 4 map to 0.1 to 0.8, and any other level falls to 1.0. Push mode's 0.5 drifts
      // 4 times in 10.
      switch (this.stats.level) {
		case 1:
			chance = 0.1F;
			break;
		case 2:
			chance = 0.3F;
			break;
		case 3:
			chance = 0.7F;
			break;
		case 4:
			chance = 0.8F;
			break;
		default:
			chance = 1.0F;
			break;
		}
    }else 
      chance = 0.5F;

    this.driftChance = chance;
    this.elapsed = 0L;
    long delay;
    // The cooldown follows level in both modes; levels 4 and up share 1800, in the same units as
    // delta.
    switch (this.stats.level) {
	case 1:
		delay = 2500L;
		break;
	case 2:
		delay = 2250L;
		break;
	case 3:
		delay = 2000L;
		break;
	case 4:
		delay = 1800L;
		break;
	default:
		delay = 1800L;
		break;
	}
    this.cooldown = delay;
    // A new scratch ball on each reset; predictTarget overwrites its position and motion before
    // use.
    this.ball = new Ball(Vec3.zero());
  }

  public final void update(long delta)
  {
    // With colorIndex 1 the prediction step uses delta times game.speedScale, truncated to long;
    // for example 0.5 * 33 gives 16.
    if ((this.mode == MODE_GAME) && (this.game.leftPlayer.active) && (this.stats.colorIndex == 1))
    {
      this.target = predictTarget((long)(this.game.speedScale * (float)delta));
    }
    else
    {
      this.target = predictTarget(delta);
    }
    if (this.mode == MODE_GAME)
    {
      if (!this.game.rightPlayer.active)
      {
        // Charge builds only while the right player is inactive. Time past the cooldown is
        // dropped: with cooldown 2500, elapsed 2490 plus 20 charges once and restarts at 0.
        this.elapsed += delta;
        if (this.elapsed > this.cooldown)
        {
          this.elapsed = 0L;
          this.stats.charge();
        }
      }
      // Tiers 0 and 2 start the turn at once. Tier 1 waits for the main ball to move toward
      // positive z, and tier 3 also needs its z below -512. Any other tier starts nothing here.
      // Casting the target to int truncates it.
      if (this.stats.charge >= 100)
      {
        if (this.stats.bonusTier == 0)
        {
          this.game.beginRightTurn((int)this.target.x, (int)this.target.y);
        }
        else if ((this.stats.bonusTier == 1) && (this.game.ball.motion.z > 0.0F))
        {
          this.game.beginRightTurn((int)this.target.x, (int)this.target.y);
        }
        else if (this.stats.bonusTier == 2)
        {
          this.game.beginRightTurn((int)this.target.x, (int)this.target.y);
        }
        else if ((this.stats.bonusTier == 3) && (this.game.ball.position.z < -512.0F) && (this.game.ball.motion.z > 0.0F))
        {
          this.game.beginRightTurn((int)this.target.x, (int)this.target.y);
        }
      }
    }
  }

  public final void randomizeMode()
  {
    // From level 4 up, bonusTier becomes 1 to 4 with equal odds. Tier 4 matches no branch in
    // update.
    if (this.stats.level >= 4)
      this.stats.bonusTier = (1 + Deflecticon.random.nextInt(4));
  }

  /**
   * Returns a zero vector unless the roll beats driftChance. Otherwise each axis is plus or minus
   * 0.0008 times factor, for example 0.001 at factor 1.25.
   */
  public final Vec3 randomDrift()
  {
    float defaultFactor = 0.5F;
    Vec3 drift = Vec3.zero();
    // The roll takes the values 0.1, 0.2 and so on up to 1.0.
    if ((1 + Deflecticon.random.nextInt(10)) / 10.0F < this.driftChance)
    {
      float leftX = this.leftPaddle.position.x;
      float leftY = this.leftPaddle.position.y;
      float factor;
      if (this.mode == MODE_GAME)
      {
        // Push mode always uses 0.5, so each axis moves by 0.0004.
        switch (this.stats.level) {
		case 1:
			factor = defaultFactor;
			break;
		case 2:
			factor = 0.75F;
			break;
		case 3:
			factor = 1.0F;
			break;
		case 4:
			factor = 1.25F;
			break;
		default:
			factor = 1.25F;
			break;
		}
      }else 
    	  factor = defaultFactor;
      // Half the time both signs are random. Otherwise each axis points from the left paddle's
      // side toward the centre (400, 240).
      if (Deflecticon.random.nextBoolean())
      {
        boolean positiveX = Deflecticon.random.nextBoolean();
        boolean positiveY = Deflecticon.random.nextBoolean();
        if (positiveX)
        {
          drift.x = (0.0008F * factor);
        }
        else
        {
          drift.x = (-0.0008F * factor);
        }
        if (positiveY)
        {
          drift.y = (factor * 0.0008F);
        }
        else
          drift.y = (factor * -0.0008F);
      }
      else
      {
        // At exactly 400 or 240 that axis drifts positive.
        if (leftX > 400.0F)
        {
          drift.x = (-0.0008F * factor);
        }
        else
          drift.x = (0.0008F * factor);
        if (leftY > 240.0F)
        {
          drift.y = (factor * -0.0008F);
        }
        else
          drift.y = (factor * 0.0008F);
      }
    }
    return drift;
  }

  public final Vec3 getTarget()
  {
    return this.target;
  }
}
