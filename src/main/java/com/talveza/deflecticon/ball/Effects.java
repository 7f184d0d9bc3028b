/*
 * Copies GameStats into a MatchState that a HealthHud draws. update feeds the state and then
 * updates the HUD. reset builds a fresh state, fills it, and only then builds the HUD over it, so
 * the first frame already shows current values.
 */
package com.talveza.deflecticon.ball;

import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.graphics.BaseSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.net.HealthHud;
import com.talveza.deflecticon.net.MatchState;

import javax.microedition.khronos.opengles.GL10;

/**
 * The meters of a single-player game, shown by a HealthHud fed from GameStats. Mode 1 (against
 * the AI): the human's life and power on the left, the AI's life and power on the right. Mode 0
 * (Push Mode): the player's energy on the left and the other meters empty.
 */
public final class Effects extends BaseSprite
{
  private final GameStats stats;
  private final int mode;
  private MatchState state;
  private HealthHud hud;

  public Effects(GameStats stats, int mode)
  {
    super(Vec3.zero());
    this.stats = stats;
    this.mode = mode;
    reset();
  }

  /**
   * Example for the AI bar: level 3 gives a starting life of 140, so timeLimit 70 shows 50;
   * integer division drops any remainder.
   */
  private void feed()
  {
    if (this.mode == 0)
    {
      this.state.leftTrajectory.health = this.stats.energy;
      this.state.leftTrajectory.spinAmount = 0;
      this.state.rightTrajectory.health = 0;
      this.state.rightTrajectory.spinAmount = 0;
    }
    else
    {
      this.state.leftTrajectory.health = this.stats.timeLeft;
      this.state.leftTrajectory.spinAmount = this.stats.health;
      // The AI's life starts at 100 + (level - 1) * 20; the bar shows its share of that.
      this.state.rightTrajectory.health = this.stats.timeLimit * 100 / (100 + (this.stats.level - 1) * 20);
      this.state.rightTrajectory.spinAmount = this.stats.charge;
    }
  }

  @Override
  public final void update(long delta)
  {
    feed();
    this.hud.update(delta);
  }

  @Override
  public final void draw(GL10 gl)
  {
    this.hud.draw(gl);
  }

  public final void reset()
  {
    // The state is replaced rather than cleared, and the HUD is rebuilt with it, because this
    // class hands the state to the HUD only through the HUD's constructor.
    this.state = new MatchState();
    feed();
    this.hud = new HealthHud(this.state);
  }
}
