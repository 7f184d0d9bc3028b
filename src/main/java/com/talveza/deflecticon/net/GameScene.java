package com.talveza.deflecticon.net;

import com.talveza.deflecticon.graphics.Sprite2;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.graphics.WallGrid;
import com.talveza.deflecticon.ball.Ball;
import com.talveza.deflecticon.ball.Barrier;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.main.GameRenderer;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * The court: both walls, background layers, the ball and the event queue of the current round.
 */
public final class GameScene extends Sprite2 {

	public short hitCount = 0;
	private short frameCount = 0;
	private boolean started = true;
	
	private int tickCounter = 0;
	private int lastTick = 0;
	private boolean paused =  false;
	
	private Vector events;
	
	private boolean serving = true;
	
	private int bounceCount = 0;
	private int lastBounce = 0;
	
	private boolean gameOver = false;
	
	private float maxSpeed = 1.5f;
	private float minSpeed = 1.5f;
	
	public float timeScale = 1.0f;
	
	private float scale = 1.0f;
	private final float damping = 0.005f;
	private float bounceFactor = 0.2f;
	
    public Ball[] leftBalls = new Ball[2];
    public Ball[] rightBalls = new Ball[2];
    
    public MatchState state;
    public int mode;
    
    public Barrier leftWall;
    public Barrier rightWall;
    
	private WallGrid bgLayer0;
	private WallGrid bgLayer1;
	private WallGrid bgLayer2;
	private WallGrid bgLayer3;
	private WallGrid overlay;
	private WallGrid shadow;
	
    public Ball ball;
    
    public GameScene(Vec3 position, MatchState state, int mode) {
		super(position);

		this.state = state;
		this.mode = mode;
		
		leftWall = new Barrier(new Vec3(400,240,0));
		leftWall.centered = true;
		
		rightWall = new Barrier(new Vec3(400,240,-1024));
		rightWall.centered = true;
		
		bgLayer0 = new WallGrid(Vec3.zero(), 0);
		bgLayer1 = new WallGrid(Vec3.zero(), 1);
		bgLayer2 = new WallGrid(Vec3.zero(), 2);
		bgLayer3 = new WallGrid(Vec3.zero(), 3);
		
		overlay = new WallGrid(Vec3.zero(), 4);
		overlay.tinted = true;
		
		// Sits at the same depth as rightWall, z -1024, with the ball starting halfway at -512.
		shadow = new WallGrid(new Vec3(0,0,-1024), 4);
		
		ball = new Ball(new Vec3(400,240,-512));
		ball.centered = true;
		
    }
    
    /**
     * Sets the ball's depth speed from the left score, keeping its direction.
     * 
     * @param ball The ball object to operate on.
     */
    public final void reflect(Ball ball) {
    	
    	hitCount = 0; // Reset hitCount
    	
    	// Speed grows with leftScore: score 0 gives 0.3, score 2 gives 0.9. A z of exactly 0 turns
    	// negative.
    	if (ball.direction.z > 0) 
    		ball.direction.z = (state.leftScore+1) * +0.3f;
    	else
    		ball.direction.z = (state.leftScore+1) * -0.3f;
    }
    
	@Override
    public final void draw(GL10 gl) {

    	// Far objects are drawn first and the overlay last. applyColor restores the color after
    	// each tinted part.
    	shadow.draw(gl);
		
		gl.glColor4f(1.0f, 0.5f, 0.5f, 1.0f);
		rightWall.draw(gl);
		
		GameRenderer.applyColor(gl);
		
		bgLayer0.draw(gl);
        bgLayer1.draw(gl);
        bgLayer2.draw(gl);
        bgLayer3.draw(gl);

        ball.draw(gl);
        
		gl.glColor4f(0.8588f, 0.9785f, 0.9882f, 1.0f);
		leftWall.draw(gl);
		
        overlay.draw(gl);
		GameRenderer.applyColor(gl);
    }
    
	
	/**
	 * Each of the first ten hits lowers direction.z by bounceFactor (0.2). After that hitCount
	 * stays at 10 and z is unchanged until reflect or startRound clears it.
	 */
	public final void onPaddleHit(Ball ball) {
		
		hitCount++;
		
		if (hitCount > 10) {
			hitCount = 10;
		} else {
			ball.direction.z -= bounceFactor;
		}
		
	}
	
	/**
	 * Must run before drainEvents, which needs the Vector created here. Only mode 0 picks a new
	 * direction and queues a serve. Other modes keep ball.direction as it was.
	 */
	public final void startRound(long now) {
		
		// Reset the event counter
		state.eventCounter = 0;
		
		// Trajectories need to be cleaned up
		state.leftTrajectory.reset();
		state.rightTrajectory.reset();
		
		events = new Vector();
		
		ball.position = new Vec3(400,240,0);
		ball.setWidth(64);
		ball.setHeight(64);
		
		if (mode == 0) {
	        boolean xNegative = Deflecticon.random.nextBoolean();
	        // Gives 0 to 0.45 in steps of 0.05, with the sign chosen separately.
	        float dx = (float)Deflecticon.random.nextInt(10) / 20;
	        dx = (xNegative ? dx *-1 : dx);
	        
	    	int y = Deflecticon.random.nextInt(10);
	        boolean yNegative = Deflecticon.random.nextBoolean();
	        float dy = (float)y / 20;
	        dy = (yNegative ? dy *-1 : dy);
	        
	        ball.direction.x = dx;
	        ball.direction.y = dy;
	        // The serve always heads toward negative z, e.g. leftScore 1 gives -0.6.
	        ball.direction.z = -(state.leftScore + 1) * 0.3f;
		}
		
		hitCount = 0;
		ball.resetTrail();
		
		if (mode == 0) {
			// Initial serve event

			state.eventCounter++;
			
			GameEvent initialServe = new GameEvent(now, 
				state.eventCounter);
			
			// Copied field by field into new vectors, so later ball movement does not change the
			// queued event.
			initialServe.position = Vec3.zero();
			initialServe.position.x = ball.position.x;
			initialServe.position.y = ball.position.y;
			initialServe.position.z = ball.position.z;

			initialServe.velocity = Vec3.zero();
			initialServe.velocity.x = ball.direction.x;
			initialServe.velocity.y = ball.direction.y;
			initialServe.velocity.z = ball.direction.z;
			
			initialServe.aimPoint = Vec3.zero();
			initialServe.aimPoint.x = ball.velocity.x;
			initialServe.aimPoint.y = ball.velocity.y;
			
			events.add(initialServe);
			
		}


	}

	/***
	 * Removes every queued event whose timestamp is at or before the given 
	 * time and returns the events that remain.
	 * 
	 * @return The remaining queued events
	 */
	public final Vector drainEvents(long now) {
		
		// Walks backwards so a removal never shifts an entry not yet checked.
		for (int i=(events.size()-1); i>=0; i--) {
			
			if (((GameEvent)events.get(i)).timestamp <= now) {
				events.remove(i);
			}
		}
		

		// The scene's own Vector is returned, so changes made by the caller change the queue.
		return events;
	}
}
