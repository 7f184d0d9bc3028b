package com.talveza.deflecticon.scene;

import com.talveza.deflecticon.graphics.ScrollStrip;
import com.talveza.deflecticon.graphics.Vec3;

import javax.microedition.khronos.opengles.GL10;

/**
 * One menu strip with its slide along z toward targetZ and its fade toward targetAlpha.
 */
final class MenuPage {

	final MainMenu owner;
	protected ScrollStrip group;
	protected boolean active;
	protected boolean visible;
	protected boolean closing;
	protected float targetZ;
	protected float alpha;
	protected float targetAlpha;
	protected float alphaStep;

	public MenuPage(MainMenu mainMenu, ScrollStrip scrollstrip) {
		owner = mainMenu;
		active = false;
		visible = true;
		closing = false;
		targetZ = 0.0F;
		alpha = 1.0F;
		targetAlpha = 1.0F;
		alphaStep = 0.0F;
		group = scrollstrip;
	}

	/**
	 * Moves z 1.4 units per ms toward targetZ, stopping there; at 16 ms that is 22.4 per call.
	 */
	public final void advance(long deltaMs) {
		Vec3 groupPos = group.position;
		if (groupPos.z == targetZ)
			return;
		if (groupPos.z > targetZ)
			groupPos.z = Math.max(targetZ, groupPos.z - 1.4F * (float) deltaMs);
		else
			groupPos.z = Math.min(targetZ, groupPos.z + 1.4F * (float) deltaMs);
	}

	public final void draw(GL10 gl) {
		group.draw(gl);
	}

	public final boolean isSettled() {
		Vec3 groupPos = group.position;
		// 22.4 is one 16 ms step, so a page within one step snaps to targetZ instead of stepping
		// past it. This call also snaps alpha, so it changes state.
		if (Math.abs(groupPos.z - targetZ) <= 22.4F) {
			groupPos.z = targetZ;
			visible = true;
		} else {
			visible = false;
		}
		if (Math.abs(targetAlpha - alpha) <= alphaStep)
			alpha = targetAlpha;
		return visible;
	}

	public final void updateAlpha(long deltaMs) {
		if (alpha == targetAlpha)
			return;
		// This is the number of steps left at this frame's speed. For example, 500 away at 16 ms
		// gives about 22 steps, so alpha moves about 1/22 per frame and finishes with z.
		float stepsLeft = Math.abs(group.position.z - targetZ) / (1.4F * (float) deltaMs);
		alphaStep = Math.abs(targetAlpha - alpha) / stepsLeft;
		if (targetAlpha > alpha)
			alpha += alphaStep;
		else
			alpha -= alphaStep;
	}
}
