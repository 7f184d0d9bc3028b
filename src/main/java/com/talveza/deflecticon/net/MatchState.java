package com.talveza.deflecticon.net;

/**
 * The match speed, a score and per-side trajectories, shared by the scene and the HUD.
 */
public final class MatchState {
	public Trajectory leftTrajectory;
	public Trajectory rightTrajectory;
	public int speed;
	public int rightScore;
	
	public long eventCounter;
	
	public MatchState() {
		leftTrajectory = new Trajectory();
		rightTrajectory = new Trajectory();
		speed = 0;
		rightScore = 0;
	}
	
	
	
}
