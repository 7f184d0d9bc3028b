/*
 * Runs one Push Mode round over three phases. A tap in phase 0 starts live play. Live play feeds
 * the touch targets and the Autopilot's target into the Board each frame until GameStats energy
 * runs out. Phase 2 fades the music and waits for a tap to open the scoreboard. A message strip
 * animates its height toward slideTarget, and the labels appear only once it stops. player, board,
 * effects and aimer share one GameStats, and restart resets them all to begin another round.
 */
package com.talveza.deflecticon.scene;

import android.view.KeyEvent;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.ball.Autopilot;
import com.talveza.deflecticon.ball.Board;
import com.talveza.deflecticon.ball.Effects;
import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.core.Settings;
import com.talveza.deflecticon.core.SoundPlayer;
import com.talveza.deflecticon.core.SwipeEvent;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.main.GameRenderer;
import com.talveza.deflecticon.screens.TextureManager;

import javax.microedition.khronos.opengles.GL10;

/**
 * The constructor leaves the strip at height 1 and idle in phase 0, so the ready labels show at
 * once; only restart makes the strip slide.
 */
public final class PushModeScreen extends BaseScene implements InputListener
{
    /**
     * 0 waits for a tap, 1 is live play, 2 is the game-over message; every switch below keys on
     * these three values.
     */
    public int phase = 0;

    /**
     * 0 is idle, 1 is sliding toward slideTarget, 2 is held at a target other than 1; slideMessage
     * only moves the strip while this is 1.
     */
    private int              slideState    = 0;
    /**
     * The strip height the slide aims for: 300 shows the message and 1 hides it.
     */
    private int              slideTarget   = 300;
    /**
     * The player's steering target, read by the board on each live frame; it starts at the screen
     * centre.
     */
    private Vec3             touchPos      = new Vec3(400, 240, 0);
    /**
     * The target before the latest drag, passed to the board along with touchPos; only onDrag
     * changes it.
     */
    private Vec3             lastTouchPos  = new Vec3(400, 240, 0);
    /**
     * Finger position at the last press or drag, used only for relative steering when hints are
     * shown.
     */
    private Vec3             touchAnchor   = Vec3.zero();
    /**
     * Music volume during phase 2, set back to 1 by restart.
     */
    private float            fadeFactor    = 1f;
    /**
     * Built from SaveData.instance and shared by board, effects and aimer, so all three read the
     * same counters.
     */
    private GameStats        player;
    private Board            board;
    private Effects          effects;
    private Sprite           backdrop;
    private Sprite           overlay;
    private Autopilot        aimer;
    private Sprite           messageStrip;
    private TextSprite       roundLabel;
    private TextSprite       hintLabel;

    public PushModeScreen()
    {
        super(11);

        // The screen registers itself for touch, so onClick, onPress and onDrag below receive the
        // input.
        addTouchHandler(this);

        player = new GameStats(SaveData.instance);

        board = new Board(Vec3.zero(), player);
        addActor(board);

        // Mode 0 makes Effects show only the energy meter.
        effects = new Effects(player, 0);
        addActor(effects);

        backdrop = new Sprite();

        // Not centred, so x -1 and width 801 span -1 to 800, one unit past the left edge.
        overlay = new Sprite(R.drawable.overlayer2, new Vec3(-1, 0, 0), Vec3.zero(), 801f, 480f);

        // Created after the board because it takes the board, then handed to the board, which
        // passes it to its Table on each update.
        aimer = new Autopilot(board, player);
        board.aimer = aimer;

        // Centred, so the height grows out from y 240 in both directions: height 300 spans 90 to
        // 390.
        messageStrip = new Sprite(R.drawable.messagestrip, new Vec3(400, 240, 0), Vec3.zero(), 800f, 1f);
        messageStrip.centered = true;

        roundLabel = new TextSprite(new Vec3(400, 260, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, "round ready!",
                                    1.25f, true);
        roundLabel.drawCentered = true;

        hintLabel = new TextSprite(new Vec3(400, 210, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF,
                                   "tap to begin play.", 0.75f, true);
        hintLabel.drawCentered = true;
    }

    /**
     * Moves the strip 0.5 units per dt toward slideTarget, never past it, and snaps once within 8;
     * at dt 16 a step is 8 units, the same as the snap window.
     */
    private void slideMessage(long dt)
    {
        // Only state 1 moves the strip; idle and held strips keep their height.
        if (slideState == 1)
        {
            // The strip's height is the slide position itself, and no separate value is kept.
            float curPos = messageStrip.height;

            // Target 1 is the slide out when play starts, so the strip only moves down and ends
            // idle rather than held.
            if (slideTarget == 1)
            {
                // Example: from 300 at dt 16 the height drops 8 per frame. It is 12 after 36
                // frames and 4 after 37, which is within 8 of 1, so it snaps.
                curPos = Math.max(slideTarget, curPos - dt * 0.5f);

                if (Math.abs(curPos - slideTarget) <= 8f)
                {
                    slideState = 0;

                    messageStrip.setHeight(slideTarget);
                }
                else
                    messageStrip.setHeight(curPos);
            }
            else
            {
                // Example: from 1 at dt 16 the height rises 8 per frame, to 289 after 36 frames
                // and 297 after 37. It then snaps to 300 and is held.
                if (curPos < slideTarget)
                    curPos = Math.min(slideTarget, curPos + dt * 0.5f);
                else if (curPos > slideTarget)
                    curPos = Math.max(slideTarget, curPos - dt * 0.5f);

                if (Math.abs(curPos - slideTarget) <= 8f)
                {
                    // The strip is held (2) rather than idle, but draw only checks for 1, so the
                    // labels appear either way.
                    slideState = 2;

                    messageStrip.setHeight(slideTarget);
                }
                else
                {
                    if (curPos < 0)
                    {
                        slideState = 0;

                        messageStrip.setHeight(slideTarget);
                    }

                    messageStrip.setHeight(curPos);
                }
            }
        }
    }

    private void updateLabels()
    {
        // Phase 1 leaves the labels as they are, since draw does not show them in live play.
        if (phase == 0) // before
        {
            roundLabel.position = new Vec3(400, 260, 0);
            hintLabel.position = new Vec3(400, 210, 0);
            roundLabel.setText("round ready!");
            hintLabel.setText("tap to begin play.");
        }
        else if (phase == 2) // after
        {
            roundLabel.position = new Vec3(400, 260, 0);
            hintLabel.position = new Vec3(400, 210, 0);
            roundLabel.setText("game over");
            hintLabel.setText("you tried valiantly");
        }
    }

    @Override
    public final void onShow()
    {}

    /**
     * Effects run in every phase, so the meters keep moving behind the start and game-over
     * messages.
     */
    @Override
    public final void update(long dt)
    {
        effects.update(dt);

        switch (phase)
        {
            case 0: // before
            {
                slideMessage(dt);
                break;
            }
            case 1: // normal
            {
                slideMessage(dt);

                // Running out of energy ends the round here: the strip slides in toward 300 with
                // the game-over text.
                if (player.energy <= 0)
                {
                    // The strip was left at height 1 when play began, so this slide starts from a
                    // thin line, and draw keeps the game-over labels hidden until the strip stops.
                    phase = 2;
                    slideState = 1;
                    slideTarget = 300;
                    updateLabels();
                }
                else
                {
                    // The aimer is updated before the board, which reads its target in this same
                    // frame.
                    aimer.update(dt);

                    // The board gets the screen's own touchPos and lastTouchPos objects, which
                    // hold whatever the last press or drag left there.
                    board.update(dt, touchPos, lastTouchPos, aimer.getTarget());
                    // Play time counts only in live play, so waiting and game-over time stay out
                    // of the saved total.
                    player.addPlayTime(dt);
                }
                break;
            }
            case 2: // after
            {
                // Music fades linearly: 0.0005 per dt, so from 1 it reaches 0 after 2000 units of
                // dt; the clamp keeps the volume from going negative.
                fadeFactor -= 0.0005f * dt;

                if (fadeFactor < 0f)
                    fadeFactor = 0f;

                // The volume is set on every frame of phase 2, even after it reaches 0.
                SoundPlayer.setMusicVolume(fadeFactor);
                slideMessage(dt);
                break;
            }
        }
    }

    @Override
    public final void onKey(SwipeEvent keyInfo)
    {
        // Only the back key is handled.
        switch (keyInfo.keyCode) // keyPad
        {
            case KeyEvent.KEYCODE_BACK:
                onEvent(ScreenAction.ofNone());
                break;

            default:
                break;
        }
    }

    @Override
    public final void draw(GL10 gl)
    {
        // The drawing order sets the layers: backdrop, board, meters, message strip and labels,
        // then overlay, each drawn over the last.
        setOrthographic(gl);

        GameRenderer.setColor(1f, 1f, 1f);
        GameRenderer.applyColor(gl);

        // The backdrop is drawn in orthographic mode before switching to perspective, so the board
        // draws on top of it.
        backdrop.draw(gl);

        setPerspective(gl);
        applyCamera(gl);

        board.draw(gl);

        // Effects and the message layer go back to orthographic drawing after the 3D board.
        setOrthographic(gl);

        effects.draw(gl);

        // The colour is reset after the meters, so the strip and labels draw with the reset colour
        // whatever the meters set.
        GameRenderer.resetColor(gl);
        GameRenderer.applyColor(gl);

        switch (phase)
        {
            case 0: // before
            {
                messageStrip.draw(gl);

                // The labels stay hidden while the strip is still sliding and appear once it
                // stops.
                if (slideState != 1)
                {
                    roundLabel.draw(gl);
                    hintLabel.draw(gl);
                }
                break;
            }
            case 1: // normal
            {
                // In live play the strip shows only while it slides out; once it reaches 1 and
                // goes idle it is no longer drawn.
                if (slideState == 1)
                    messageStrip.draw(gl);

                break;
            }
            case 2: // after
            {
                messageStrip.draw(gl);

                if (slideState != 1)
                {
                    roundLabel.draw(gl);
                    hintLabel.draw(gl);
                }
                break;
            }
        }

        // The overlay is drawn last so it covers every layer beneath it.
        overlay.draw(gl);
    }

    @Override
    public final boolean onClick(int x, int y)
    {
        // A tap anywhere starts play at once, and the strip slides out while the ball is already
        // live.
        if (phase == 0) // before
        {
            // slideState 1 with target 1 makes slideMessage take the slide-out branch, which ends
            // idle.
            slideState = 1;
            slideTarget = 1;
            phase = 1;

            return true;
        }
        else if (phase == 2) // after
        {
            // These values are copied into SaveData before switching because ScoreboardScreen
            // builds its stats again from SaveData.instance when shown.
            SaveData.instance.currentStreak = player.currentStreak;
            SaveData.instance.bestStreak = player.bestStreak;
            SaveData.instance.savedPlayTime = player.playTime;

            onEvent(ScreenAction.ofScoreboard(ScoreboardScreen.levelView, false));

            return true;
        }

        // Taps during live play are not handled here; steering comes from press and drag.
        return false;
    }

    @Override
    public final void onHide()
    {
        // Leaving the screen stops the music whether or not the fade has finished.
        SoundPlayer.stopMusic();
    }

    @Override
    public final boolean onPress(int x, int y)
    {
        if (phase == 1) // normal
        {
            // With hints shown, steering is relative: the target starts at the ball and moves by
            // the drag. Otherwise it follows the finger, offset 60 in y.
            if (Settings.instance.hintsShown)
            {
                // The anchor records the finger, so that onDrag can turn later moves into deltas.
                touchAnchor.x = x;
                touchAnchor.y = y;
                // The target jumps to the ball, so a drag steers from where the ball is, not from
                // where the finger landed.
                touchPos.x = board.ball.position.x;
                touchPos.y = board.ball.position.y;
            }
            else
            {
                touchPos.x = x;
                // Absolute mode: the target sits 60 units further along y than the finger.
                touchPos.y = y + 60;
            }

            return true;
        }

        return false;
    }

    @Override
    public final void onDispose()
    {
        SoundPlayer.stopMusic();
    }

    @Override
    public final boolean onDrag(int x, int y)
    {
        if (phase == 1) // normal
        {
            if (Settings.instance.hintsShown)
            {
                // The previous target is saved before moving, so the board gets both the old and
                // the new position.
                lastTouchPos.x = touchPos.x;
                lastTouchPos.y = touchPos.y;

                // Example: with the anchor at x 100, a drag to x 130 moves the target by +30 in x
                // and makes 130 the new anchor.
                float delta = x - touchAnchor.x;
                touchAnchor.x = x;
                touchPos.x += delta;

                delta = y - touchAnchor.y;
                touchAnchor.y = y;
                touchPos.y += delta;

                // The relative target is kept inside 0..800 by 0..480.
                if (touchPos.x < 0f)
                    touchPos.x = 0f;
                else if (touchPos.x > 800f)
                    touchPos.x = 800f;

                if (touchPos.y < 0f)
                    touchPos.y = 0f;
                else if (touchPos.y > 480f)
                    touchPos.y = 480f;
            }
            else
            {
                lastTouchPos.x = touchPos.x;
                lastTouchPos.y = touchPos.y;
                touchPos.x = x;
                // The same 60-unit y offset as in onPress.
                touchPos.y = y + 60;
            }

            return true;
        }

        return false;
    }

    @Override
    public final boolean onRelease(int x, int y)
    {
        // Release is not handled, so the target stays where the last press or drag put it.
        return false;
    }

    /**
     * The screen is reused between rounds: all state is reset, and the strip starts at 1 and
     * slides toward 300 with the ready text.
     */
    public final void restart()
    {
        fadeFactor = 1f;
        // The order matters: board.reset copies player.currentStreak into level, so it must follow
        // player.reset, and effects.reset refills the meters from the stats that were just reset.
        player.reset();
        board.reset();
        effects.reset();
        aimer.reset();
        phase = 0;
        // draw hides the labels while slideState is 1, so the ready text appears only once the
        // strip is held at 300.
        messageStrip.setHeight(1f);
        slideState = 1;
        slideTarget = 300;
        updateLabels();
    }
}
