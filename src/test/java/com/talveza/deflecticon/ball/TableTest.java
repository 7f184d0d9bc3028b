/*
 * Checks the single-player rules one contact at a time. Each test starts a game through
 * SinglePlayerTest's helpers, places the ball by hand and steps one frame, so Table judges just
 * that contact; the test then asserts on GameStats, the ball and the paddles. Every play() call
 * refreshes match and table, so each fire() starts a new game and fires its power from a full
 * meter.
 */
package com.talveza.deflecticon.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.core.Settings;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.host.Host;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.net.MatchState;
import com.talveza.deflecticon.scene.GameScreen;
import com.talveza.deflecticon.scene.ScreenAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/** The rules of a single-player match: Table's hits, misses, spin and powers, the meters. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {

  private Host host;
  /**
   * Set by play(), and null until a test starts a game.
   */
  private GameStats match;
  private Table table;

  @Before
  public void device() throws Exception {
    Host.prepareDevice(true);
    Deflecticon.random = new Random(7);
    host = SinglePlayerTest.open();
  }

  private GameScreen play(int power) throws Exception {
    GameScreen game = SinglePlayerTest.play(host, power);
    match = (GameStats) Host.read(game, "match");
    table = (Table) Host.read(game, "table");
    return game;
  }

  private void fire(int power) throws Exception {
    play(power);
    match.health = 100;
    // With health at 100, this tap during play fires the chosen power.
    host.tap(400, 240);
  }

  private void ball(float x, float y, float z, float mz) {
    table.ball.position = new Vec3(x, y, z);
    table.ball.motion = new Vec3(0, 0, mz);
    // Clearing velocity removes any spin, so only motion.z moves the ball.
    table.ball.velocity = Vec3.zero();
  }

  @Test
  public void hitsMissesWallsAndSwipeSpin() throws Exception {
    play(0);
    // Absolute aim is 60 above the finger; the last drag step of 30 is the swipe.
    host.drag(100, 180, 400, 180);
    assertEquals(360, table.leftPaddle.position.y, 0);
    // Health starts at 0 so the gain from the hit can be read directly: one hit gives 18.
    match.health = 0;
    int hits = match.misses;
    ball(400, 360, -5, 0.6f);
    host.step(16);
    // The swipe gives the ball 0.0009 of sideways velocity, and the return leaves at -0.8, faster
    // than the 0.6 the ball arrived with.
    assertEquals(0.0009f, table.ball.velocity.x, 1e-6f);
    assertEquals(-0.8f, table.ball.motion.z, 1e-5f);
    assertEquals(18, match.health);
    assertEquals(hits + 1, match.misses);

    // An x and y of 60 miss the paddle: timeLeft drops to 90, the spin is cleared, and the ball is
    // served back at -0.6.
    ball(60, 60, -5, 0.6f);
    table.ball.velocity.x = 0.001f;
    host.step(16);
    assertEquals(90, match.timeLeft);
    assertEquals(0, table.ball.velocity.x, 0);
    assertEquals(-0.6f, table.ball.motion.z, 1e-6f);

    // A return by the AI adds one to failures and leaves timeLimit at 100. Only the AI's miss
    // below lowers it, to 90, and serves the ball back at +0.6.
    ball(table.rightPaddle.position.x, table.rightPaddle.position.y, -1020, -0.6f);
    int returns = match.failures;
    host.step(16);
    assertEquals(returns + 1, match.failures);
    assertEquals(100, match.timeLimit);
    ball(60, 60, -1020, -0.6f);
    host.step(16);
    assertEquals(90, match.timeLimit);
    assertEquals(0.6f, table.ball.motion.z, 1e-6f);

    // Unbounded, -1 per ms would carry the ball to x 24 in this step. Instead it ends at 40 with
    // motion.x turned to +1, so the side reflects it.
    ball(40, 240, -500, -0.6f);
    table.ball.motion.x = -1;
    host.step(16);
    assertEquals(40, table.ball.position.x, 0.01f);
    assertEquals(1, table.ball.motion.x, 0);

    // Relative aim moves the paddle by the finger's travel.
    Settings.instance.hintsShown = true;
    float x = table.leftPaddle.position.x;
    host.drag(600, 100, 500, 100);
    assertEquals(x - 100, table.leftPaddle.position.x, 0);
  }

  @Test
  public void slowTimeFirewallAndExtraBalls() throws Exception {
    // Raising the highest level lets fire() pick slots 1 to 3.
    SaveData.instance.highestLevel = 4;
    fire(1);
    SinglePlayerTest.run(host, 200);
    assertEquals(0.5f, table.speedScale, 0);
    ball(400, 240, -500, -0.6f);
    host.step(16);
    // With speedScale at 0.5 the ball moves 0.6 × 0.5 × 16 = 4.8, from -500 to -504.8.
    assertEquals(-504.8f, table.ball.position.z, 0.01f);

    fire(2);
    ball(400, 240, -300, 0.6f);
    // Two 50 ms steps carry the ball 60 toward the player from -300; by then the firewall has sent
    // it back at -0.6.
    host.step(50);
    host.step(50);
    assertEquals(-0.6f, table.ball.motion.z, 0);

    fire(3);
    for (Ball extra : table.leftBalls) {
      assertTrue(extra.active);
      assertTrue(extra.motion.z < 0);
    }
    // The AI chases the extra ball nearest its end, though a farther one comes later.
    ball(400, 240, -100, 0.6f);
    table.leftBalls[0].position = new Vec3(200, 240, -600);
    table.leftBalls[1].position = new Vec3(600, 240, -300);
    table.rightPaddle.position = new Vec3(400, 240, -1024);
    Autopilot aimer = (Autopilot) Host.read(host.scene(), "aimer");
    // update is called directly so that the target reflects only these placements. An x below 400
    // means the AI picked the ball at (200, -600), nearer its paddle at -1024, over the one at
    // (600, -300).
    aimer.update(16);
    assertTrue(aimer.getTarget().x < 400);
    SinglePlayerTest.run(host, Player.POWER_TIME);
    assertFalse(table.leftPlayer.active);
    assertFalse(table.leftBalls[0].active || table.leftBalls[1].active);
  }

  @Test
  public void metersFillDrainAndShowOnTheHud() throws Exception {
    host.scene().onEvent(ScreenAction.ofNewGame(true));
    GameScreen game = (GameScreen) host.scene();
    match = (GameStats) Host.read(game, "match");
    MatchState hud = (MatchState) Host.read(Host.read(game, "effects"), "state");
    for (int i = 0; i < 16; i++) {
      match.charge();
    }
    // Each charge() adds 6, so 16 calls give 96, and the 17th stops at 100 rather than reaching
    // 102.
    assertEquals(96, match.charge);
    match.charge();
    assertEquals(100, match.charge);
    match.health = 80;
    match.heal(30);
    // Healing is capped at 100, while maxDamage records the full 30 that was asked for.
    assertEquals(100, match.health);
    assertEquals(30, match.maxDamage);

    match.nextLevel();
    assertEquals(120, match.timeLimit);
    assertEquals(2, match.bonusTier);
    assertEquals(0, match.charge);
    match.drainTimeLimit();
    match.drainTimeLeft();
    match.takeDamage(30);
    match.drainCharge(60);
    // The HUD's figures change only once a step copies them into MatchState.
    host.step(16);
    assertEquals(91, hud.rightTrajectory.health);
    assertEquals(40, hud.rightTrajectory.spinAmount);
    assertEquals(90, hud.leftTrajectory.health);
    assertEquals(70, hud.leftTrajectory.spinAmount);
  }
}
