/*
 * Checks the figures the scoreboard draws from SaveData's session fields, and that going back to
 * the menu keeps the best score. show fills the session with fixed misses, hits, damage, bonus and
 * time plus the given deflections and failures. It then opens the scoreboard through a screen
 * action and draws one frame, so its texts are ready for assertions.
 */
package com.talveza.deflecticon.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.host.Host;
import com.talveza.deflecticon.main.Deflecticon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The scoreboard's figures from the saved run, and the best score it keeps. */
@RunWith(RobolectricTestRunner.class)
public class ScoreboardTest {

  private static void show(Host host, int deflections, int failures) throws Exception {
    SaveData run = SaveData.instance;
    run.sessionMisses = 3;
    run.sessionHits = 1;
    run.sessionDeflections = deflections;
    run.sessionFailures = failures;
    run.sessionMaxDamage = 200;
    run.sessionBonusPoints = 300;
    // A round time of 125000 ms is shown as "2m 5s".
    run.sessionRoundTime = 125000;
    host.scene().onEvent(ScreenAction.ofScoreboard(ScoreboardScreen.scoreView, true));
    host.frame();
  }

  @Test
  public void figuresOfTheRunAndTheBestScore() throws Exception {
    Host.prepareDevice(true);
    Host host = Host.start(new Intent(RuntimeEnvironment.getApplication(), Deflecticon.class));
    host.frame();
    show(host, 2, 1);
    assertTrue(host.recorder.texts().containsAll(List.of("you completed in a time of:", "2m 5s",
        "133", "66.7%", "25%", "150%")));
    // A tap back to the menu keeps the best score.
    host.tap(400, 240);
    assertTrue(host.scene() instanceof MainMenu);
    // The run's score of 133 is kept as the best score.
    assertEquals(133, SaveData.instance.bestScore);

    // With no returns either way the score is 1% of the power earned.
    show(host, 0, 0);
    assertTrue(host.recorder.texts().containsAll(List.of("2", "0%")));
    host.tap(400, 240);
    // The later run scores only 2 and leaves the best score at 133, so a lower run never replaces
    // it.
    assertEquals(133, SaveData.instance.bestScore);
  }
}
