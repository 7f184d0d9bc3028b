/*
 * Drives the launched app from the title through the mode page into Push Mode, then checks how
 * misses change the energy, the level and the speeds of the ball and the AI paddle. Before each
 * test the setup seeds the game's shared random source and taps past the "round ready!" prompt, so
 * play is already running. Tests read the scene's private fields through Host.read and move
 * simulated time with host.step, then assert on the state that step left.
 */
package com.talveza.deflecticon.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.host.Host;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.net.MatchState;
import com.talveza.deflecticon.scene.PushModeScreen;
import com.talveza.deflecticon.scene.MainMenu;
import com.talveza.deflecticon.scene.ScoreboardScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Random;

/** Push Mode, its levels and energy. */
@RunWith(RobolectricTestRunner.class)
public class PushModeTest {

  private Host host;

  @Before
  public void startPushMode() throws Exception {
    Host.prepareDevice(true);
    host = Host.start(Host.launch());
    // A fixed seed makes the game's random choices repeat on every run, and the exact energies and
    // levels asserted below rely on that.
    Deflecticon.random = new Random(7);
    host.frames(60);
    host.tap(400, 240);
    host.frames(60);
    // The mode page: 300 wide buttons, 16 apart, scrolled -10: Push Mode is the third.
    host.tap(700, 240);
    assertTrue(host.scene() instanceof PushModeScreen);
    host.frames(40);
    assertTrue(host.recorder.texts().contains("round ready!"));
    host.tap(400, 240);
  }

  @Test
  public void idlePlayEndsInGameOverThenThePushScoreboard() throws Exception {
    GameStats stats = (GameStats) Host.read(host.scene(), "player");
    int energy = 100;
    // At most 5000 steps of 20 ms, 100 seconds of simulated time, so a game that never ends fails
    // instead of hanging; energy must never rise from one step to the next.
    for (int i = 0; i < 5000 && !host.recorder.texts().contains("game over"); i++) {
      host.step(20);
      assertTrue(stats.energy <= energy);
      energy = stats.energy;
    }
    assertEquals(0, stats.energy);
    assertTrue(host.recorder.texts().contains("you tried valiantly"));

    host.tap(400, 240);
    assertTrue(host.scene() instanceof ScoreboardScreen);
    // One frame draws the scoreboard so that its texts reach the recorder.
    host.frame();
    // The expected texts come from the same GameStats, so the check holds whatever format
    // formatPlayTime uses.
    String lasted = stats.formatPlayTime();
    assertTrue(host.recorder.texts().containsAll(List.of("you only lasted:", lasted,
        "your highest level was:", "" + stats.bestStreak, "you ended on level:",
        "" + stats.currentStreak)));
    assertTrue(stats.playTime > 10000);

    host.tap(400, 240);
    assertTrue(host.scene() instanceof MainMenu);
  }

  /** Sends the ball past a wall far from its paddle; Table judges it in the step. */
  private void miss(Ball ball, float z, float dz) throws Exception {
    // An x and y of 50 keep the ball away from the paddle, and zero velocity leaves no sideways
    // drift. At 0.6 per ms one 16 ms step moves the ball 9.6, from -5 to 4.6 or from -1020 to
    // -1029.6, past the end it is heading for.
    ball.position = new Vec3(50, 50, z);
    ball.motion = new Vec3(0, 0, dz);
    ball.velocity = new Vec3(0, 0, 0);
    host.step(16);
  }

  @Test
  public void missesMoveTheLevelEnergyAndSpeeds() throws Exception {
    PushModeScreen scene = (PushModeScreen) host.scene();
    GameStats stats = (GameStats) Host.read(scene, "player");
    Board board = (Board) Host.read(scene, "board");
    MatchState meter = (MatchState) Host.read(Host.read(scene, "effects"), "state");

    // The player's miss costs 10 energy (the meter shows it from the next step); the level stays
    // at 1.
    miss(board.ball, -5, 0.6f);
    assertEquals(90, stats.energy);
    assertEquals(1, stats.currentStreak);
    assertEquals(1, stats.level);

    // The AI's misses raise the level and the best level; the ball comes back at the new speed.
    miss(board.ball, -1020, -0.6f);
    miss(board.ball, -1020, -0.6f);
    assertEquals(3, stats.currentStreak);
    assertEquals(3, stats.bestStreak);
    assertEquals(3, stats.level);
    // The serve speeds fit 0.3 × (1 + level): 0.6 at level 1, 1.2 here at level 3, and 0.9 at
    // level 2 below.
    assertEquals(1.2f, board.ball.motion.z, 1e-5f);
    assertEquals(90, stats.energy);
    // The HUD meter now reads 90, the energy left after the first miss, because later steps copied
    // the figure across.
    assertEquals(90, meter.leftTrajectory.health);

    // The player's miss lowers the level, not the best one, and slows the ball toward the player.
    miss(board.ball, -5, 0.6f);
    assertEquals(2, stats.currentStreak);
    assertEquals(3, stats.bestStreak);
    assertEquals(2, stats.level);
    assertEquals(-0.9f, board.ball.motion.z, 1e-5f);
    assertEquals(80, stats.energy);

    // The AI's paddle chases a ball heading its way at 0.1 * (1 + level) / 2 per ms.
    board.ball.position = new Vec3(100, board.rightPaddle.position.y, -500);
    board.ball.motion = new Vec3(0, 0, -0.1f);
    float x = board.rightPaddle.position.x;
    host.step(16);
    // At level 2 the paddle moves 0.1 × 3 / 2 = 0.15 per ms, so it covers 2.4 in the 16 ms step
    // toward the ball at x 100.
    assertEquals(x - 0.15f * 16, board.rightPaddle.position.x, 1e-3f);
  }
}
