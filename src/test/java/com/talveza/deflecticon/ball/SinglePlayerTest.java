/*
 * Plays single-player matches against the AI. The tests cover the path from the menus through the
 * power choice into play, a power firing and draining, a won round opening the next level's
 * choice, a lost game reaching the scoreboard, and a session that is saved on pause or leaving and
 * restored by Continue. The helpers open, play and run are static so that TableTest can reuse
 * them. play enters a game through the scene's event handler, while menu() taps through the real
 * menus. Tests read private fields through Host.read and treat phase 1 as play, 2 as game over and
 * 3 as a won round.
 */
package com.talveza.deflecticon.ball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.core.SoundPlayer;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.host.Host;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.net.MatchState;
import com.talveza.deflecticon.scene.GameScreen;
import com.talveza.deflecticon.scene.MainMenu;
import com.talveza.deflecticon.scene.ScoreboardScreen;
import com.talveza.deflecticon.scene.ScreenAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

/** Single player against the AI, Continue, the scoreboard, the app's pause. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest {

  @Before
  public void device() {
    Host.prepareDevice(true);
    // The seed is set again before each test, so the game's random choices, and the figures
    // asserted on them, repeat.
    Deflecticon.random = new Random(7);
  }

  static Host open() throws Exception {
    // Opens with an explicit Intent rather than Host.launch(), and draws one frame before handing
    // the host back.
    Host host = Host.start(new Intent(RuntimeEnvironment.getApplication(), Deflecticon.class));
    host.frame();
    return host;
  }

  /** A new game through the game screen's manager: power slot i, then a tap to play. */
  static GameScreen play(Host host, int power) throws Exception {
    host.scene().onEvent(ScreenAction.ofNewGame(true));
    GameScreen game = (GameScreen) host.scene();
    // Power slots sit 180 apart starting at x 130: slot 0 is at 130, slot 1 at 310, slot 2 at 490
    // and slot 3 at 670. The next tap, at the centre, starts play.
    host.tap(130 + 180 * power, 240);
    host.tap(400, 240);
    assertEquals(1, game.phase);
    return game;
  }

  /** Plays ms of simulated time in steps of 50 ms. */
  static void run(Host host, long ms) throws Exception {
    // A length that is not a multiple of 50 rounds up to whole steps: run(host, 30) plays one 50
    // ms step, and run(host, 0) plays none.
    for (long t = 0; t < ms; t += 50) {
      host.step(50);
    }
  }

  /**
   * These values are compared exactly across a save and a restore, so each one must come back
   * unchanged.
   */
  private static float[] state(Table t) {
    return new float[] {t.leftPaddle.position.x, t.leftPaddle.position.y, t.rightPaddle.position.x,
        t.ball.position.x, t.ball.position.y, t.ball.position.z, t.ball.motion.z, t.ball.velocity.x};
  }

  /** The title, Single Player, then New Game or Continue (x 150 or 450). */
  private static void menu(Host host, int x) throws Exception {
    host.frames(60);
    host.tap(400, 240);
    host.frames(55);
    host.tap(450, 240);
    host.frames(55);
    host.tap(x, 240);
  }

  @Test
  public void newGameFromThePowerChoiceToPlay() throws Exception {
    Host host = Host.start(Host.launch());
    menu(host, 150);
    GameScreen game = (GameScreen) host.scene();
    host.frames(50);
    assertTrue(host.recorder.texts().contains("select power up"));
    host.tap(310, 240);
    assertEquals(6, game.phase);

    host.tap(130, 240);
    host.frames(40);
    assertTrue(host.recorder.texts().contains("round ready!"));
    host.tap(400, 240);
    assertEquals(1, game.phase);
    Table table = (Table) Host.read(game, "table");
    float z = table.ball.position.z;
    float aiX = table.rightPaddle.position.x;
    host.frames(10);
    // Over ten frames the ball must move more than 1 in z and the AI paddle more than 0.5 in x,
    // which shows that both run once play starts.
    assertNotEquals(z, table.ball.position.z, 1f);
    assertNotEquals(aiX, table.rightPaddle.position.x, 0.5f);
    assertTrue(host.recorder.images().containsAll(List.of("ball", "paddle", "healthbarfull")));
  }

  @Test
  public void powerFiresAtAFullMeterAndEndsWhenItIsSpent() throws Exception {
    Host host = open();
    GameScreen game = play(host, 0);
    GameStats match = (GameStats) Host.read(game, "match");
    Table table = (Table) Host.read(game, "table");
    match.health = 100;
    host.tap(400, 240);
    assertTrue(table.leftPlayer.active);
    // Firing this power widens the paddle from 240 to 360; the width it returns to afterwards
    // shows the starting value.
    assertEquals(360, table.leftPaddle.width, 0);
    assertEquals(100, match.bonusPoints);
    // Because run rounds up to 50 ms steps, slightly more than half of POWER_TIME may pass here.
    // Health drains from 100 to 0 over the power's time, so at this point it sits just at or under
    // 50.
    run(host, Player.POWER_TIME / 2);
    assertTrue(table.leftPlayer.active);
    assertTrue(match.health > 40 && match.health <= 50);
    run(host, Player.POWER_TIME / 2);
    assertFalse(table.leftPlayer.active);
    assertEquals(0, match.health);
    // The width returns to 240 only some time after the power ends, and within these 1250 ms.
    run(host, 1250);
    assertEquals(240, table.leftPaddle.width, 0);

    // The AI fires at a full charge (here its firewall) and its meter falls from the first frame.
    match.charge = 100;
    match.bonusTier = 2;
    // Two steps pass before the AI's power shows as active.
    host.step(16);
    host.step(16);
    assertTrue(table.rightPlayer.active);
    assertTrue(match.charge < 100);
    int steps = 0;
    // Counts the 50 ms steps for which the power lasts; the cap of 200 stops a power that never
    // ends from looping forever.
    for (; table.rightPlayer.active && steps < 200; steps++) {
      host.step(50);
    }
    // More than 90 steps means more than 4500 ms of power; the upper bound is POWER_TIME counted
    // in whole 50 ms steps.
    assertTrue(steps > 90 && steps <= Player.POWER_TIME / 50);
    assertEquals(0, match.charge);
  }

  @Test
  public void roundWonOpensTheNextLevelsChoiceWithOneMorePower() throws Exception {
    Host host = open();
    GameScreen game = play(host, 0);
    GameStats match = (GameStats) Host.read(game, "match");
    Table table = (Table) Host.read(game, "table");
    // A long frame takes the strip past its end as it goes away; the next strip still opens.
    host.step((long) (2 * ((Sprite) Host.read(game, "messageStrip")).height + 40));
    // A miss by the AI takes 10 off timeLimit (TableTest sees 100 fall to 90), so starting from
    // 10, the single miss set up below ends the round.
    match.timeLimit = 10;
    table.ball.position = new Vec3(60, 60, -1020);
    table.ball.motion = new Vec3(0, 0, -0.6f);
    host.step(16);
    host.step(16);
    assertEquals(3, game.phase);
    host.frames(40);
    assertTrue(host.recorder.texts().contains("round 1 won!"));
    host.tap(400, 240);
    host.frames(50);
    // Winning round 1 records level 2 as reached in the saved data.
    assertEquals(2, SaveData.instance.highestLevel);
    assertTrue(host.recorder.images().containsAll(List.of("powertime", "powerfirewalllocked")));
    host.tap(310, 240);
    assertEquals(0, game.phase);
    assertEquals(2, match.level);
    assertEquals(1, match.colorIndex);
    // The next level raises timeLimit to 120 and moves on to colour 1.
    assertEquals(120, match.timeLimit);
  }

  @Test
  public void gameOverShowsTheRunsFiguresOnTheScoreboard() throws Exception {
    Host host = open();
    GameScreen game = play(host, 0);
    GameStats match = (GameStats) Host.read(game, "match");
    // Idle play runs for at most 2000 steps of 50 ms, 100 seconds, until the phase leaves play.
    for (int i = 0; i < 2000 && game.phase == 1; i++) {
      host.step(50);
    }
    assertEquals(2, game.phase);
    MatchState hud = (MatchState) Host.read(Host.read(game, "effects"), "state");
    assertEquals(0, hud.leftTrajectory.health);
    host.frames(40);
    assertTrue(host.recorder.texts().contains("game over"));

    host.tap(400, 240);
    assertTrue(host.scene() instanceof ScoreboardScreen);
    // A finished game leaves no session behind for Continue.
    assertFalse(SaveData.instance.hasSession);
    host.frame();
    // The expected figures are formatted by the same GameStats methods that feed the scoreboard.
    assertTrue(host.recorder.texts().containsAll(List.of("you only lasted:",
        match.formatRoundTime(), match.computeBonus() + "", match.formatDeflectPercent(),
        match.formatHitPercent(), match.formatAccuracy())));
    host.tap(400, 240);
    assertTrue(host.scene() instanceof MainMenu);
  }

  @Test
  public void leavingOrPausingSavesTheSessionThatContinueResumes() throws Exception {
    Host host = open();
    GameScreen game = play(host, 0);
    Table table = (Table) Host.read(game, "table");
    // The drag moves the paddle and 300 ms of play move the ball, so the saved state differs from
    // a fresh game's.
    host.drag(400, 240, 200, 300);
    run(host, 300);
    // pause() on its own saves the session, including the ball's current z.
    host.controller.pause();
    assertTrue(SaveData.instance.hasSession);
    assertEquals(table.ball.position.z, SaveData.instance.ballZ, 0);
    host.controller.resume();
    host.step(50);
    assertEquals(1, game.phase);

    // Leaving to the menu also keeps the session. The snapshot is taken after leaving, so it is
    // exactly what a restore must reproduce.
    host.back();
    assertTrue(host.scene() instanceof MainMenu);
    float[] saved = state(table);
    // Tears the activity down completely, so Continue below must rebuild the game from SaveData.
    host.controller.pause().stop().destroy();

    Host again = open();
    menu(again, 450);
    GameScreen resumed = (GameScreen) again.scene();
    // The resumed game waits in phase 0, with every value from the snapshot restored.
    assertEquals(0, resumed.phase);
    assertArrayEquals(saved, state((Table) Host.read(resumed, "table")), 0);

    // A track played over a paused one, then stopped and released, is not resumed.
    SoundPlayer.pauseMusic();
    SoundPlayer.playMusic(R.raw.track1);
    // musicPlayer is a private static field, so it is read by reflection. ASSERT makes the shadow
    // MediaPlayer fail on any call made in a state that forbids it, so resumeMusic must not act on
    // the stopped player.
    Field player = SoundPlayer.class.getDeclaredField("musicPlayer");
    player.setAccessible(true);
    shadowOf((MediaPlayer) player.get(null)).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
    SoundPlayer.stopMusic();
    SoundPlayer.resumeMusic();
  }
}
