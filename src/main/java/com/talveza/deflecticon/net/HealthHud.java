/*
 * Draws four meters, health and spin for each side. Each meter is an empty sprite with a full
 * sprite over it whose height and fraction follow a shown value. update moves each shown value
 * toward its trajectory's health or spinAmount by a step that grows with elapsed time, then
 * resizes that bar, so changes slide rather than jump. The shared state is only read here. The
 * left meters take one tint, and the right ones, mirrored by flipX, take another.
 */
package com.talveza.deflecticon.net;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.BaseSprite;
import com.talveza.deflecticon.graphics.Vec3;

import javax.microedition.khronos.opengles.GL10;

/**
 * Health and spin meters for both players
 */
public final class HealthHud extends BaseSprite {

	/**
	 * Shared with the scene, which changes the health values this reads on every update.
	 */
	private MatchState state;
	
	private Sprite healthFull;
	private Sprite healthEmpty;
	
	private Sprite healthFullRight;
	private Sprite healthEmptyRight;
	
	private float leftSpinShown;
	private float rightSpinShown;
	
	private Sprite spinFull;
	private Sprite spinEmpty;
	
	private Sprite spinFullRight;
	private Sprite spinEmptyRight;
	
	private float rightHealthShown;
	private float leftHealthShown;
	
	public static float healthBarHeight;
	public static float spinBarHeight;
	
	public HealthHud(MatchState state) {
		super(Vec3.zero(), Vec3.zero());
		
		this.state = state;
		
		healthFull = new Sprite(R.drawable.healthbarfull, 42, 229, 75, 126);
		healthEmpty = new Sprite(R.drawable.healthbarempty, 42, 229, 75, 126);
		// The static height is taken from the sprite and is overwritten by every new HealthHud.
		healthBarHeight = healthFull.height;
		
		// Same images and first two arguments as the left bars with a different last pair, then
		// mirrored horizontally.
		healthFullRight = new Sprite(R.drawable.healthbarfull, 42, 229, 683, 126);
		healthFullRight.flipX();
		
		healthEmptyRight = new Sprite(R.drawable.healthbarempty, 42, 229, 683, 126);
		healthEmptyRight.flipX();
		
		// The spin values start at 100 and the health ones at 0, so the first updates animate from
		// these toward the trajectories.
		leftSpinShown = 100;
		rightSpinShown = 100;
		
		spinFull = new Sprite(R.drawable.spinbarfull, 30, 110, 101, 185);
		spinEmpty = new Sprite(R.drawable.spinbarempty, 30, 110, 101, 185);
		spinBarHeight = spinFull.height;
		
		spinFullRight = new Sprite(R.drawable.spinbarfull, 30, 110, 669, 185);
		spinFullRight.flipX();

		spinEmptyRight = new Sprite(R.drawable.spinbarempty, 30, 110, 669, 185);
		spinEmptyRight.flipX();
		
		rightHealthShown = 0f;
		leftHealthShown = 0f;
		
		// Sizes every full bar once before any update: both health bars at height 0 and both spin
		// bars at full spinBarHeight.
		updateLeftHealth();
		updateLeftSpin();
		updateRightHealth();
		updateRightSpin();
		
	}
	
	/**
	 * A shown value of 50 gives 0.5, so the bar is half of healthBarHeight, with the int cast
	 * truncating.
	 */
	private void updateLeftHealth() {
		float percent = leftHealthShown / 100f;
		healthFull.setHeight((int)(healthBarHeight * percent));
		healthFull.setFraction(percent);
	}
	
	private void updateRightHealth() {
		float percent = rightHealthShown / 100f;
		healthFullRight.setHeight((int)(healthBarHeight * percent));
		healthFullRight.setFraction(percent);
	}
	
	private void updateLeftSpin() {
		float percent = leftSpinShown / 100f;
		spinFull.setHeight((int)(spinBarHeight * percent));
		spinFull.setFraction(percent);
	}
	
	private void updateRightSpin() {
		float percent = rightSpinShown / 100f;
		spinFullRight.setHeight((int)(spinBarHeight * percent));
		spinFullRight.setFraction(percent);
	}
	
	@Override
	public final void update(long timeDiff) {
		
		if (leftHealthShown != state.leftTrajectory.health) {
			
			float diff = (float)timeDiff;
			// Step size is 0.05 per time unit, so a timeDiff of 16 moves 0.8; a 10-point health
			// drop then takes 13 updates, twelve of 0.8 and a last one of 0.4.
			diff *= 0.05f;
			
			float health = 
				state.leftTrajectory.health - leftHealthShown;
			
			if (health > 0) {

				if (health > diff) {
					leftHealthShown += diff;
				} else {
					// The last step adds only the remaining difference instead of a full diff, so
					// the shown value stops at the target rather than passing it.
					leftHealthShown += health;
				}
			} else {
				if (Math.abs(health) > diff) {
					leftHealthShown -= diff;
				} else {
					// health is negative here; once its size is within one step, adding it brings
					// the shown value down to the target.
					leftHealthShown += health;
				}
			}
			
			updateLeftHealth();
		}
		
		
		// Spin uses the same stepping; with a reset trajectory at 0 and a timeDiff of 16, the bar
		// drains from 100 over 125 updates.
		if (leftSpinShown != state.leftTrajectory.spinAmount) {
			
			float diff = (float)timeDiff;
			diff *= 0.05f;
			
			float spin = 
				state.leftTrajectory.spinAmount - leftSpinShown;
			
			if (spin > 0) {

				if (spin > diff) {
					leftSpinShown += diff;
				} else {
					leftSpinShown += spin;
				}
			} else {
				if (Math.abs(spin) > diff) {
					leftSpinShown -= diff;
				} else {
					leftSpinShown += spin;
				}
			}
			
			updateLeftSpin();
		}
		
		if (rightHealthShown != state.rightTrajectory.health) {
			
			float diff = (float)timeDiff;
			diff *= 0.05f;
			
			float health = 
				state.rightTrajectory.health - rightHealthShown;
			
			if (health > 0) {

				if (health > diff) {
					rightHealthShown += diff;
				} else {
					rightHealthShown += health;
				}
			} else {
				if (Math.abs(health) > diff) {
					rightHealthShown -= diff;
				} else {
					rightHealthShown += health;
				}
			}
			
			updateRightHealth();
		}
		
		if (rightSpinShown != state.rightTrajectory.spinAmount) {
			
			float diff = (float)timeDiff;
			diff *= 0.05f;
			
			float spin = 
				state.rightTrajectory.spinAmount - rightSpinShown;
			
			if (spin > 0) {

				if (spin > diff) {
					rightSpinShown += diff;
				} else {
					rightSpinShown += spin;
				}
			} else {
				if (Math.abs(spin) > diff) {
					rightSpinShown -= diff;
				} else {
					rightSpinShown += spin;
				}
			}
			
			updateRightSpin();
		}
		
		
	}
	
	@Override
	public final void draw(GL10 gl) {
		gl.glColor4f(0.8588f, 0.9785f, 0.9882f, 1.0f);
		
		// Each empty bar is drawn before its full bar so the full one, sized to the shown value,
		// covers it.
		healthEmpty.draw(gl);
		healthFull.draw(gl);
		spinEmpty.draw(gl);
		spinFull.draw(gl);
		
		// The colour set by glColor4f stays in effect after draw returns, so later drawing keeps
		// this right-side tint unless it is reset.
		gl.glColor4f(1.0f, 0.5f, 0.5f, 1.0f);
		
		healthEmptyRight.draw(gl);
		healthFullRight.draw(gl);
		spinEmptyRight.draw(gl);
		spinFullRight.draw(gl);
	}
	
}
