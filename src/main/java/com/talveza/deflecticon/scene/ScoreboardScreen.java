/*
 * Shows an end-of-run summary over a dimmed panel and records a new best score. The constructor
 * lays out every text sprite once, and onShow reads a fresh GameStats from SaveData.instance. It
 * then fills the value sprites for the view chosen by outcome, and draw renders only that view's
 * rows. A tap anywhere raises a screen change through onEvent, and onHide or onDispose write the
 * bonus back to SaveData when it beats the stored best. onShow has to run before onHide or
 * onDispose, because stats is only assigned there.
 */
package com.talveza.deflecticon.scene;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.screens.TextureManager;

import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own input listener. Only onClick does anything; the other touch callbacks just
 * return false.
 */
public final class ScoreboardScreen extends BaseScene implements InputListener
{
    /**
     * outcome is compared with these to choose the score view (scoreView) or the level view (any
     * other value).
     */
    public static int  scoreView  = 0;
    public static int  levelView = 1;
    /**
     * Never assigned in this class, so it starts at 0, which equals scoreView. It is read in both
     * onShow and draw, so both must see the same value for the drawn rows to have been filled.
     */
    public int         outcome;
    
    private GameStats  stats;
    /**
     * Chooses only the header wording in onShow; the value sprites are filled from outcome
     * regardless of this flag.
     */
    public boolean     completedRun = false;
    private final String titleText = "scoreboard";
    private final String completedTimeText = "you completed in a time of:";
    private final String lastedText = "you only lasted:";
    private final String scoreText = "you scored:";
    private final String accuracyText = "your accuracy:";
    private final String enemyAccuracyText = "enemy accuracy:";
    private final String spinText = "spin power use:";
    private final String highestLevelText = "your highest level was:";
    private final String endedLevelText = "you ended on level:";
    
    private Sprite     panel;
    private Sprite     overlay;
    
    private TextSprite titleLabel;
    
    private TextSprite resultHeader;
    private TextSprite resultValue;
    
    private TextSprite scoreLabel;
    private TextSprite scoreValue;
    private TextSprite accuracyLabel;
    private TextSprite accuracyValue;
    private TextSprite enemyAccuracyLabel;
    private TextSprite enemyAccuracyValue;
    private TextSprite spinLabel;
    private TextSprite spinValue;
    
    private TextSprite highestLevelLabel;
    private TextSprite highestLevelValue;
    private TextSprite endedLevelLabel;
    private TextSprite endedLevelValue;
    
    public ScoreboardScreen()
    {
        super(14);
        
        panel = new Sprite();
        overlay = new Sprite(R.drawable.overlayer2, new Vec3(-1, 0, 0), Vec3.zero(), 801f, 480f);
        
        // The title and the result header and value are centered on x = 400 and shared by both
        // views. The rows below put labels at x = 200 or 50 and values at x = 500, stepping down
        // 40 units from y = 220.
        titleLabel = new TextSprite(new Vec3(400, 400, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, titleText, 1.2f, true);
        titleLabel.drawCentered = true;
        
        resultHeader = new TextSprite(new Vec3(400, 340, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, lastedText, 0.8f, true);
        resultHeader.drawCentered = true;
        
        resultValue = new TextSprite(new Vec3(400, 300, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, "", 1f, true);
        resultValue.drawCentered = true;
        
        scoreLabel = new TextSprite(new Vec3(200, 220, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, scoreText, 0.6f, true);
        scoreValue = new TextSprite(new Vec3(500, 220, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, "", 0.6f, false);
        
        accuracyLabel = new TextSprite(new Vec3(200, 180, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, accuracyText, 0.6f, true);
        accuracyValue = new TextSprite(new Vec3(500, 180, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, "", 0.6f, false);
        
        enemyAccuracyLabel = new TextSprite(new Vec3(200, 140, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, enemyAccuracyText, 0.6f, true);
        enemyAccuracyValue = new TextSprite(new Vec3(500, 140, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, "", 0.6f, false);
        
        spinLabel = new TextSprite(new Vec3(200, 100, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, spinText, 0.6f, true);
        spinValue = new TextSprite(new Vec3(500, 100, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, "", 0.6f, false);
        
        // The level-view rows reuse y = 220 and 180 from the score rows; they never overlap on
        // screen because draw shows only one set.
        highestLevelLabel = new TextSprite(new Vec3(50, 220, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, highestLevelText, 0.6f, true);
        highestLevelValue = new TextSprite(new Vec3(500, 220, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, "", 0.6f, false);
        
        endedLevelLabel = new TextSprite(new Vec3(50, 180, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, endedLevelText, 0.6f, true);
        endedLevelValue = new TextSprite(new Vec3(500, 180, 0), Vec3.zero(), TextureManager.getFontAtlas(), 0xFFFFFFFF, "", 0.6f, false);
        
        // Registers this screen with BaseScene so touches reach the InputListener methods below.
        addTouchHandler(this);
    }
    
    @Override
    public final void onShow()
    {
        // Rebuilt on every show so the figures match the current SaveData; onDispose reads this
        // same object.
        stats = new GameStats(SaveData.instance);
    
        if( completedRun )
            resultHeader.setText(completedTimeText);
        else
            resultHeader.setText(lastedText);
        
        // Only the chosen view's value sprites are refreshed. The other set keeps text from an
        // earlier show but is not drawn.
        if( outcome == scoreView )
        {
            resultValue.setText(stats.formatRoundTime());
            scoreValue.setText(stats.computeBonus() + "");
            accuracyValue.setText(stats.formatDeflectPercent());
            enemyAccuracyValue.setText(stats.formatHitPercent() + "");
            spinValue.setText(stats.formatAccuracy() + "");
        }
        else
        {
            // The same resultValue sprite gets the play time here and the round time in the score
            // view.
            resultValue.setText(stats.formatPlayTime());
            highestLevelValue.setText(stats.bestStreak+"");
            endedLevelValue.setText(stats.currentStreak+"");
        }
    }
    
    @Override
    public final void draw(GL10 gl)
    {
        setOrthographic(gl);
        
        // Draws the panel in a dim, translucent color. GL color state persists between draw calls,
        // so the next color call restores opaque white before the text.
        gl.glColor4f(0.3f, 0.3f, 0.3f, 0.3f);
        panel.draw(gl);
        
        gl.glColor4f(1f, 1f, 1f, 1f);
        titleLabel.draw(gl);
        
        resultHeader.draw(gl);
        resultValue.draw(gl);
        
        if( outcome == scoreView )
        {
            scoreLabel.draw(gl);
            scoreValue.draw(gl);
            accuracyLabel.draw(gl);
            accuracyValue.draw(gl);
            enemyAccuracyLabel.draw(gl);
            enemyAccuracyValue.draw(gl);
            spinLabel.draw(gl);
            spinValue.draw(gl);
        }
        else
        {
            highestLevelLabel.draw(gl);
            highestLevelValue.draw(gl);
            endedLevelLabel.draw(gl);
            endedLevelValue.draw(gl);
        }
        
        // Drawn last, so the overlay sits on top of the panel and every label.
        overlay.draw(gl);
    }
    
    @Override
    public final boolean onClick(int x, int y)
    {
        // Every click triggers the same action wherever it lands; the coordinates are ignored.
        onEvent(ScreenAction.ofScreen(0));
        
        return false;
    }
    
    /**
     * Leaving for the menu keeps the best score just as disposing does.
     */
    @Override
    public final void onHide()
    {
        onDispose();
    }
    
    @Override
    public final boolean onPress(int x, int y)
    {
        return false;
    }
    
    @Override
    public final void onDispose()
    {
        // Only a strictly greater bonus replaces the record. With bestScore 500, a bonus of 600
        // stores 600 and saves, while a bonus of 500 leaves SaveData untouched. Because onHide
        // also calls this, the check can run twice, but the second run finds the equal value and
        // skips the save.
        if( SaveData.instance.bestScore < stats.computeBonus() )
        {
            SaveData.instance.bestScore = stats.computeBonus();
            SaveData.save();
        }
    }
    
    @Override
    public final boolean onDrag(int x, int y)
    {
        return false;
    }
    
    @Override
    public final boolean onRelease(int x, int y)
    {
        return false;
    }
}
