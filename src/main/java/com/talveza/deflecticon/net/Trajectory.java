package com.talveza.deflecticon.net;

import com.talveza.deflecticon.graphics.Vec3;

import java.util.Vector;

public final class Trajectory {
	
	public Vector points;
	
	public Vec3 position;
	public Vec3 previousPosition;
	public int health;
	public int spinAmount;
	public int hitsTaken;
	
	public boolean done;
	
	public Trajectory() {
		reset();
		done = false;
	}
	
	/**
	 * Restores health 100 and a centered position and previous position. done is left as is, and
	 * only the constructor clears it.
	 */
	public final void reset() {
		points = new Vector();
		health = 100;
		spinAmount = 0;
		hitsTaken = 0;
		position = new Vec3(400,240,0);
		previousPosition = new Vec3(400,240,0);
	}
	
}
