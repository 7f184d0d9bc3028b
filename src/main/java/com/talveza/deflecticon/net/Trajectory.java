package com.talveza.deflecticon.net;

import com.talveza.deflecticon.graphics.Vec3;

import java.util.Vector;

public final class Trajectory {
	
	public Vector points;
	
	public Vec3 origin;
	public Vec3 target;
	public int health;
	public int spinAmount;
	public int hitsTaken;
	
	public boolean done;
	
	public Trajectory() {
		reset();
		done = false;
	}
	
	/**
	 * Restores health 100 and a centered origin and target. done is left as is, and only the
	 * constructor clears it.
	 */
	public final void reset() {
		points = new Vector();
		health = 100;
		spinAmount = 0;
		hitsTaken = 0;
		origin = new Vec3(400,240,0);
		target = new Vec3(400,240,0);
	}
	
}
