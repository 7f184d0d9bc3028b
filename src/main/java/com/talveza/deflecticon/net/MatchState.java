package com.talveza.deflecticon.net;

/**
 * Scores and per-side trajectories, shared by the scene and the HUD.
 */
public final class MatchState {
	public Trajectory leftTrajectory;
	public Trajectory rightTrajectory;
	public int leftScore;
	public int rightScore;
	
	public long eventCounter;
	
	public MatchState() {
		leftTrajectory = new Trajectory();
		rightTrajectory = new Trajectory();
		leftScore = 0;
		rightScore = 0;
	}
	
	
	
}
