/*
 * Runs single-player matches as a phase machine: the phase field picks what update advances, what
 * draw layers over the table, and which touch handler acts. Taps move the game between phases,
 * while update moves it from playing to game over, round won or all rounds finished once the
 * shared GameStats runs out of time left or time limit. Every phase change sets slideState to 1
 * and a targetY, and updateSlide then grows or shrinks the message strip to match. The match,
 * table, effects and Autopilot share one GameStats; onDispose writes it, the table and the ball
 * into SaveData, and reset(false) reads them back.
 */
package com.talveza.deflecticon.scene;

import android.view.KeyEvent;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.ball.Autopilot;
import com.talveza.deflecticon.ball.Effects;
import com.talveza.deflecticon.ball.Table;
import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.core.Settings;
import com.talveza.deflecticon.core.SoundPlayer;
import com.talveza.deflecticon.core.SwipeEvent;
import com.talveza.deflecticon.graphics.Button;
import com.talveza.deflecticon.graphics.PowerUp;
import com.talveza.deflecticon.graphics.ScrollStrip;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.main.GameRenderer;
import com.talveza.deflecticon.screens.TextureManager;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public final class GameScreen extends BaseScene implements StringFilter, InputListener {
    public int phase = 0;           // 0=ready, 1=playing, 2=game over, 3=round done, 4=finished, 5=power-up menu (round won), 6=power-up menu (new game)
    /**
     * Set to 1 by every phase change; updateSlide moves it to 2 when the strip reaches an open
     * target or to 0 after a dismiss, and draw hides the labels while it is 1.
     */
    private int slideState = 0;     // 0=hidden, 1=sliding, 2=visible
    /**
     * Strip height target. The value 1 means dismiss: updateSlide then only shrinks it and ends
     * hidden. 300 is the message height and 380 is the power-up menu height.
     */
    private int targetY = 300;

    /**
     * aimPos is the aim point passed to table.update on each playing frame, and prevAimPos holds
     * its value from before the last drag; touchPos is the last finger position, used only for
     * relative dragging.
     */
    private Vec3 aimPos = new Vec3(400.0f, 240.0f, 0.0f);
    private Vec3 prevAimPos = new Vec3(400.0f, 240.0f, 0.0f);
    private Vec3 touchPos = Vec3.zero();

    /**
     * Music volume from 0 to 1; updateFade lowers it, and reset and the phase 5 pick put it back
     * to 1.
     */
    private float volume = 1.0f;

    private GameStats match;
    private Table table;
    private Effects effects;
    private Sprite overlay;
    private Sprite background;
    private Sprite messageStrip;
    private Autopilot aimer;

    private TextSprite roundBanner;
    private TextSprite hintLabel;

    private ScrollStrip powerMenu;
    private Vector powerUps;
    private Button paddlePower;
    private Button timePower;
    private Button wallPower;
    private Button multiPower;

    public GameScreen() {
        super(10);
        addTouchHandler(this);
        
        // One GameStats, seeded from the saved data, goes to the table, effects and Autopilot, so
        // a level or timer change made through match is seen by all of them.
        match = new GameStats(SaveData.instance);
        table = new Table(Vec3.zero(), match);
        addActor(table);
        
        effects = new Effects(match, 1);
        addActor(effects);
        
        background = new Sprite();
        overlay = new Sprite(R.drawable.overlayer2, new Vec3(-1.0f, 0.0f, 0.0f), Vec3.zero(), 801.0f, 480.0f);
        
        aimer = new Autopilot(table, match);
        // The same Autopilot drives the table's drift and the right player.
        table.autopilot = aimer;
        table.rightPlayer.setController(aimer);
        
        // The strip starts 1 unit high; updateSlide grows it toward targetY.
        messageStrip = new Sprite(R.drawable.messagestrip, new Vec3(400.0f, 240.0f, 0.0f), Vec3.zero(), 800.0f, 1.0f);
        messageStrip.centered = true;
        
        roundBanner = new TextSprite(new Vec3(400.0f, 260.0f, 0.0f), Vec3.zero(), TextureManager.getFontAtlas(), -1, "round ready!", 1.25f, true);
        roundBanner.drawCentered = true;
        
        hintLabel = new TextSprite(new Vec3(400.0f, 210.0f, 0.0f), Vec3.zero(), TextureManager.getFontAtlas(), -1, "tap to begin play.", 0.75f, true);
        hintLabel.drawCentered = true;
        
        powerMenu = new ScrollStrip(new Vec3(40.0f, 150.0f, 0.0f), 180, 180, 0);
        powerMenu.looping = false;
        addActor(powerMenu);
        
        // Power-ups are kept in list order 0 to 3; updatePowerUps unlocks item i only when i is
        // below highestLevel, so the list position decides when each one unlocks.
        powerUps = new Vector();
        paddlePower = new PowerUp("PowerPaddle", R.drawable.powerpaddle, new Vec3(0.0f, 0.0f, 0.0f), 0);
        powerUps.add(paddlePower);
        
        timePower = new PowerUp("PowerTime", R.drawable.powertime, new Vec3(0.0f, 0.0f, 0.0f), 1);
        timePower.setLockedImage(R.drawable.powertimelocked);
        powerUps.add(timePower);
        
        wallPower = new PowerUp("PowerWall", R.drawable.powerfirewall, new Vec3(0.0f, 0.0f, 0.0f), 2);
        wallPower.setLockedImage(R.drawable.powerfirewalllocked);
        powerUps.add(wallPower);
        
        multiPower = new PowerUp("PowerMulti", R.drawable.powermultiball, new Vec3(0.0f, 0.0f, 0.0f), 3);
        multiPower.setLockedImage(R.drawable.powermultiballlocked);
        powerUps.add(multiPower);
        
        // Each power-up gets this screen as its StringFilter listener; accept matches a name
        // against their labels.
        paddlePower.setListener(this);
        timePower.setListener(this);
        wallPower.setListener(this);
        multiPower.setListener(this);
        
        powerMenu.addItem(paddlePower);
        powerMenu.addItem(timePower);
        powerMenu.addItem(wallPower);
        powerMenu.addItem(multiPower);
    }

    /**
     * Moves the strip at 0.5 units per ms, so a 16 ms frame moves it 8, and never past the target.
     * Within 8 units it snaps to the target, which ends state 1 in a frame or two at that rate.
     */
    private void updateSlide(long deltaMs) {
        // Example: opening from height 1 toward 380 with 16 ms frames adds 8 per frame; after 47
        // frames the height is 377, within 8 of 380, so it snaps to 380 and slideState becomes 2.
        if (slideState == 1) {
            float newY = messageStrip.height;
            
            // Target 1 ends in state 0 rather than 2; from 300 with 16 ms frames it takes 37
            // frames to come within 8 of 1.
            if (targetY == 1) {
                // Dismissing the strip
                newY = Math.max(targetY, newY - deltaMs * 0.5f);
                
                if (Math.abs(newY - targetY) <= 8.0f) {
                    slideState = 0;
                    messageStrip.setHeight(targetY);
                } else {
                    messageStrip.setHeight(newY);
                }
            } else {
                // Moving toward the target position
                if (newY < targetY) {
                    // The strip moves either way, so a strip at 300 can grow to 380 for the menu
                    // or shrink from 380 back to 300 without closing first.
                    newY = Math.min(targetY, newY + deltaMs * 0.5f);
                } else if (newY > targetY) {
                    newY = Math.max(targetY, newY - deltaMs * 0.5f);
                }
                
                if (Math.abs(newY - targetY) <= 8.0f) {
                    slideState = 2;
                    messageStrip.setHeight(targetY);
                } else {
                    if (newY < 0.0f) {
                        slideState = 0;
                        messageStrip.setHeight(targetY);
                    }
                    
                    messageStrip.setHeight(newY);
                }
            }
        }
    }

    private void updateFade(long deltaMs) {
        // At 0.0005 per ms, full volume fades to silence in 2000 ms; the clamp keeps it from going
        // negative.
        volume = volume - 0.0005f * deltaMs;
        
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        
        SoundPlayer.setMusicVolume(volume);
    }

    /**
     * Phase 1 has no branch, so the labels keep their last text; draw does not show them while
     * playing.
     */
    private void updateBanner() {
        if (phase == 0) {
            roundBanner.position = new Vec3(400.0f, 260.0f, 0.0f);
            hintLabel.position = new Vec3(400.0f, 210.0f, 0.0f);
            roundBanner.setText("round ready!");
            hintLabel.setText("tap to begin play.");
        }
        else if (phase == 5) {
            // Both menu phases move the banner up to 375 and the hint down to 105, apart from the
            // screen centre.
            roundBanner.position = new Vec3(400.0f, 375.0f, 0.0f);
            hintLabel.position = new Vec3(400.0f, 105.0f, 0.0f);
            roundBanner.setText("select power up");
            hintLabel.setText("tap the power you wish to use!");
        }
        else if (phase == 6) {
            roundBanner.position = new Vec3(400.0f, 375.0f, 0.0f);
            hintLabel.position = new Vec3(400.0f, 105.0f, 0.0f);
            roundBanner.setText("select power up");
            hintLabel.setText("tap the power you wish to use!");
        }
        else if (phase == 3) {
            roundBanner.position = new Vec3(400.0f, 260.0f, 0.0f);
            hintLabel.position = new Vec3(400.0f, 210.0f, 0.0f);
            // match.level is still the round just won here, because nextLevel only runs when a
            // power-up is picked in phase 5.
            roundBanner.setText("round " + match.level + " won!");
            hintLabel.setText("think you can beat the next ai?");
        }
        else if (phase == 4) {
            roundBanner.position = new Vec3(400.0f, 260.0f, 0.0f);
            hintLabel.position = new Vec3(400.0f, 210.0f, 0.0f);
            roundBanner.setText("all ai defeated!");
            hintLabel.setText("i pronounce you king of spin!");
        }
        else if (phase == 2) {
            roundBanner.position = new Vec3(400.0f, 260.0f, 0.0f);
            hintLabel.position = new Vec3(400.0f, 210.0f, 0.0f);
            roundBanner.setText("game over");
            hintLabel.setText("maybe try a different power up?");
        }
    }

    private void updatePowerUps() {
        int count = powerUps.size();
        
        for (int i = 0; i < count; i++) {
            PowerUp pu = (PowerUp) powerUps.get(i);
            
            // Example: with highestLevel 2, items 0 and 1 (paddle and time) are enabled and items
            // 2 and 3 disabled; highestLevel 0 disables all four.
            if (i < SaveData.instance.highestLevel) {
                pu.enable();
            } else {
                pu.disable();
            }
        }
    }

    @Override
    public final boolean accept(String name) {
        int count = powerUps.size();
        
        for (int i = 0; i < count; i++) {
            PowerUp pu = (PowerUp) powerUps.get(i);
            
            // The first power-up whose label equals the name sets match.colorIndex to its index;
            // an unmatched name returns false and leaves colorIndex unchanged.
            if (pu.label.equals(name)) {
                match.colorIndex = pu.index;
                return true;
            }
        }
        
        return false;
    }

    @Override
    public final void onDispose() {
        // Game over and finished runs clear hasSession so they are not resumed; any other phase,
        // including playing, leaves a session to resume.
        if (phase == 2 || phase == 4) {
            SaveData.instance.hasSession = false;
        } else {
            SaveData.instance.hasSession = true;
        }
        
        // sessionPhase holds the phase that reset(false) restores. Ready and playing are stored as
        // 0, so a resumed game always waits for a tap first.
        if (phase == 0 || phase == 1) {
            SaveData.instance.sessionPhase = 0;
        } else {
            SaveData.instance.sessionPhase = phase;
        }
        
        // The snapshot covers the match counters, the combo, both paddle positions and the ball's
        // position, motion and velocity, in the SaveData that reset(false) passes to
        // table.restoreState.
        SaveData.instance.sessionLevel = match.level;
        SaveData.instance.sessionTimeLeft = match.timeLeft;
        SaveData.instance.sessionTimeLimit = match.timeLimit;
        SaveData.instance.sessionHealth = match.health;
        SaveData.instance.sessionCharge = match.charge;
        SaveData.instance.sessionColorIndex = match.colorIndex;
        SaveData.instance.sessionBonusTier = match.bonusTier;
        SaveData.instance.sessionRoundTime = match.roundTime;
        SaveData.instance.sessionMisses = match.misses;
        SaveData.instance.sessionHits = match.hits;
        SaveData.instance.sessionFailures = match.failures;
        SaveData.instance.sessionDeflections = match.deflections;
        SaveData.instance.sessionMaxDamage = match.maxDamage;
        SaveData.instance.sessionBonusPoints = match.bonusPoints;
        SaveData.instance.sessionCombo = table.combo;
        SaveData.instance.leftPaddleX = table.leftPaddle.position.x;
        SaveData.instance.leftPaddleY = table.leftPaddle.position.y;
        SaveData.instance.rightPaddleX = table.rightPaddle.position.x;
        SaveData.instance.rightPaddleY = table.rightPaddle.position.y;
        SaveData.instance.ballX = table.ball.position.x;
        SaveData.instance.ballY = table.ball.position.y;
        SaveData.instance.ballZ = table.ball.position.z;
        SaveData.instance.ballMotionX = table.ball.motion.x;
        SaveData.instance.ballMotionY = table.ball.motion.y;
        SaveData.instance.ballMotionZ = table.ball.motion.z;
        SaveData.instance.ballVelocityX = table.ball.velocity.x;
        SaveData.instance.ballVelocityY = table.ball.velocity.y;
        // save runs only after every field is set, so it persists the whole snapshot; music stops
        // last.
        SaveData.save();
        SoundPlayer.stopMusic();
    }

    @Override
    public final void onHide() {
        // Leaving the screen saves the session the same way as disposing it, so switching screens
        // through ScreenManager keeps the game resumable.
        onDispose();
    }

    @Override
    public final void onKey(SwipeEvent input) {
        // The search key branch only acts in build mode. Setting timeLimit to 0 makes the next
        // playing update treat the round as won.
        switch (input.keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            if (Deflecticon.isBuildMode()) {
                match.timeLimit = 0;
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            // The back key sends a no-target action, which ScreenManager handles by returning to
            // screen 0 or, if already there, exiting.
            onEvent(ScreenAction.ofNone());
        }
    }

    @Override
    public final boolean onRelease(int x, int y) {
        // Only the two menu phases forward releases, to the scroll menu; other phases report the
        // release as unhandled.
        if (phase == 5) {
            return powerMenu.onRelease(x, y);
        } else if (phase == 6) {
            return powerMenu.onRelease(x, y);
        } else {
            return false;
        }
    }

    @Override
    public final void onShow() {
    }

    /**
     * The effects update in every phase. Phase 6 does not fade music, because the
     * new-game menu keeps full volume.
     */
    @Override
    public final void update(long deltaMs) {
        effects.update(deltaMs);
        
        switch (phase) {         
        case 2:
            // Game over, round won and finished all fade the music and keep the strip sliding, but
            // leave the table frozen.
            updateFade(deltaMs);
            updateSlide(deltaMs);
            break;
            
        case 3:
            updateFade(deltaMs);
            updateSlide(deltaMs);
            break;
            
        case 4:
            updateFade(deltaMs);
            updateSlide(deltaMs);
            break;
            
        case 5:
            updateFade(deltaMs);
            // The menu scrolls only in the two menu phases, ahead of the strip update.
            powerMenu.update(deltaMs);
            updateSlide(deltaMs);
            break;
            
        case 6:
            powerMenu.update(deltaMs);
            updateSlide(deltaMs);
            break;
            
        case 1:
            // Finishes the strip dismissal begun by the tap that left phase 0.
            updateSlide(deltaMs);
            
            // Time left is checked before the time limit, so if both reach 0 on the same frame the
            // round counts as lost.
            if (match.timeLeft <= 0) {
                phase = 2;
                slideState = 1;
                targetY = 300;
                updateBanner();
                // Game over also clears hasSession at once, ahead of onDispose.
                SaveData.instance.hasSession = false;
            } else if (match.timeLimit <= 0) {
                // Level 4 or higher ends the run in phase 4 without raising highestLevel.
                if (match.level >= 4) {
                    phase = 4;
                    slideState = 1;
                    targetY = 300;
                    updateBanner();
                } else {
                    int nextLevel = match.level + 1;
                    
                    // Example: winning level 1 raises highestLevel to 2 if it was lower, which
                    // unlocks the time power-up at list index 1 in updatePowerUps.
                    if (nextLevel > SaveData.instance.highestLevel) {
                        SaveData.instance.highestLevel = nextLevel;
                    }
                    
                    phase = 3;
                    slideState = 1;
                    targetY = 300;
                    updateBanner();
                }
            } else {
                // The Autopilot updates before the table, so table.update gets this frame's target
                // along with the current and previous aim points.
                aimer.update(deltaMs);
                table.update(deltaMs, aimPos, prevAimPos, aimer.getTarget());
                match.addRoundTime(deltaMs);
            }
            break;
            
        case 0:
            updateSlide(deltaMs);
            break;
        }
    }

    @Override
    public final void draw(GL10 gl) {
        setOrthographic(gl);
        
        // The background is tinted with the GameStats fill color while the left player is active
        // and drawn white otherwise.
        if (table.leftPlayer.active) {
            GameRenderer.setColor(GameStats.fillRed, GameStats.fillGreen, GameStats.fillBlue);
        } else {
            GameRenderer.setColor(1.0f, 1.0f, 1.0f);
        }
        
        GameRenderer.applyColor(gl);
        background.draw(gl);
        // The table is drawn in perspective with the camera, then the projection returns to
        // orthographic for the effects and the overlays.
        setPerspective(gl);
        applyCamera(gl);
        table.draw(gl);
        setOrthographic(gl);
        effects.draw(gl);
        // Resetting the color keeps the strip, labels and menu from taking the background tint.
        GameRenderer.resetColor(gl);
        GameRenderer.applyColor(gl);
        
        switch (phase) {        
        case 2:
            messageStrip.draw(gl);
            
            // Labels appear only once the strip has stopped sliding, in state 0 or 2.
            if (slideState != 1) {
                roundBanner.draw(gl);
                hintLabel.draw(gl);
            }
            break;
            
        case 3:
            messageStrip.draw(gl);
            
            if (slideState != 1) {
                roundBanner.draw(gl);
                hintLabel.draw(gl);
            }
            break;
            
        case 4:
            messageStrip.draw(gl);
            
            if (slideState != 1) {
                roundBanner.draw(gl);
                hintLabel.draw(gl);
            }
            break;
            
        case 5:
            messageStrip.draw(gl);
            
            if (slideState != 1) {
                roundBanner.draw(gl);
                hintLabel.draw(gl);
            }
            
            // The menu needs the strip fully open, state 2, and not just stopped.
            if (slideState == 2) {
                powerMenu.draw(gl);
            }
            break;
            
        case 6:
            messageStrip.draw(gl);
            
            if (slideState != 1) {
                roundBanner.draw(gl);
                hintLabel.draw(gl);
            }
            
            if (slideState == 2) {
                powerMenu.draw(gl);
            }
            break;
            
        case 1:
            // While playing, the strip is drawn only as it slides away after the start tap.
            if (slideState == 1) {
                messageStrip.draw(gl);
            }
            break;
            
        case 0:
            messageStrip.draw(gl);
            
            if (slideState != 1) {
                roundBanner.draw(gl);
                hintLabel.draw(gl);
            }
            break;
        }
        
        // The overlay is drawn last, so it sits over every phase's content.
        overlay.draw(gl);
    }

    @Override
    public final boolean onClick(int x, int y) {
        // Target 1 starts the dismiss; phase 1 begins at once, while the strip is still shrinking.
        if (phase == 0) {
            slideState = 1;
            targetY = 1;
            phase = 1;
            return true;
        }
        
        if (phase == 1) {
            // A turn starts only when the left player is inactive and health is exactly 100. A tap
            // during an active turn is still consumed, but a tap while inactive with other health
            // returns false.
            if (table.leftPlayer.active || match.health != 100) {
                return table.leftPlayer.active;
            } else {
                table.beginLeftTurn(x, y);
                return true;
            }
        }
        
        // The won round opens the power-up menu by growing the strip from 300 to 380.
        if (phase == 3) {
            slideState = 1;
            phase = 5;
            targetY = 380;
            updateBanner();
            updatePowerUps();
            return true;
        }
        
        if (phase == 5) {
            // A pick advances match to the next level and resets the table, effects and Autopilot,
            // then returns to ready with the strip shrinking back to 300 and music at full volume.
            // Taps in the menu are consumed whether or not they hit an item.
            if (powerMenu.onClick(x, y)) {
                match.nextLevel();
                table.reset();
                effects.reset();
                aimer.reset();
                phase = 0;
                slideState = 1;
                targetY = 300;
                updateBanner();
                volume = 1.0f;
            }
            
            return true;
        }
        
        if (phase == 6) {
            // For a new game, reset(true) has already reset the table, effects and Autopilot, so a
            // pick only applies the fill color and resets the two players.
            if (powerMenu.onClick(x, y)) {
                phase = 0;
                slideState = 1;
                targetY = 300;
                updateBanner();
                match.applyFillColor();
                table.leftPlayer.reset();
                table.rightPlayer.reset();
            }
            
            return true;
        }
        
        // Game over and finish both go to the scoreboard; only a finished run is sent as a
        // completed one.
        if (phase == 2) {
            onEvent(ScreenAction.ofScoreboard(ScoreboardScreen.scoreView, false));
            return true;
        }
        
        if (phase == 4) {
            onEvent(ScreenAction.ofScoreboard(ScoreboardScreen.scoreView, true));
            return true;
        }
        
        return false;
    }

    @Override
    public final boolean onDrag(int x, int y) {
        if (phase == 1) {
            // With hintsShown set, the aim moves by the finger's change since the last event and
            // is clamped to 800 by 480. Example: aim (400, 240) with the finger going from (100,
            // 100) to (130, 90) gives aim (430, 230).
            if (Settings.instance.hintsShown) {
                prevAimPos.x = aimPos.x;
                prevAimPos.y = aimPos.y;
                float dx = x - touchPos.x;
                float dy = y - touchPos.y;
                touchPos.x = x;
                touchPos.y = y;
                aimPos.x = dx + aimPos.x;
                aimPos.y = dy + aimPos.y;
                
                if (aimPos.x < 0.0f) {
                    aimPos.x = 0.0f;
                } else if (aimPos.x > 800.0f) {
                    aimPos.x = 800.0f;
                }
                
                if (aimPos.y < 0.0f) {
                    aimPos.y = 0.0f;
                } else if (aimPos.y > 480.0f) {
                    aimPos.y = 480.0f;
                }
            } else {
                // Otherwise the aim follows the finger directly, 60 units above it in the flipped
                // y axis, with no clamping.
                prevAimPos.x = aimPos.x;
                prevAimPos.y = aimPos.y;
                aimPos.x = x;
                aimPos.y = y + 60;
            }
            
            return true;
        } else if (phase == 5) {
            return powerMenu.onDrag(x, y);
        } else if (phase == 6) {
            return powerMenu.onDrag(x, y);
        } else {
            return false;
        }
    }

    @Override
    public final boolean onPress(int x, int y) {
        if (phase == 1) {
            // Relative mode records the finger position and starts the aim at the left paddle, so
            // the first drag moves it from there; prevAimPos is not updated on press.
            if (Settings.instance.hintsShown) {
                touchPos.x = x;
                touchPos.y = y;
                aimPos.x = table.leftPaddle.position.x;
                aimPos.y = table.leftPaddle.position.y;
            } else {
                aimPos.x = x;
                aimPos.y = y + 60;
            }
            
            return true;
        } else if (phase == 5) {
            return powerMenu.onPress(x, y);
        } else if (phase == 6) {
            return powerMenu.onPress(x, y);
        } else {
            return false;
        }
    }

    /**
     * Prepares the screen before it is shown. A new game opens the power-up menu, and otherwise
     * the saved session is resumed. The strip always starts 1 high and opens.
     */
    public final void reset(boolean newGame) {
        // Both paths restart the music at full volume and end with the banner and power-up locks
        // set for the new phase.
        volume = 1.0f;
        
        if (newGame) {
            // A new game resets the match, table, effects and Autopilot and opens the power-up
            // menu in phase 6 at height 380.
            match.startGame();
            table.reset();
            effects.reset();
            aimer.reset();
            phase = 6;
            messageStrip.setHeight(1.0f);
            slideState = 1;
            targetY = 380;
        } else {
            // Resuming restores the table from SaveData, but effects and Autopilot start fresh.
            match.resumeMusic();
            table.restoreState(SaveData.instance);
            effects.reset();
            aimer.reset();
            // The restored phase comes from sessionPhase, which onDispose wrote.
            phase = SaveData.instance.sessionPhase;
            messageStrip.setHeight(1.0f);
            slideState = 1;
            
            // Menu phases reopen to the 380 menu height, and all others to the 300 message height.
            if (phase != 5 && phase != 6) {
                targetY = 300;
            } else {
                targetY = 380;
            }
        }
        
        updateBanner();
        updatePowerUps();
    }
}
