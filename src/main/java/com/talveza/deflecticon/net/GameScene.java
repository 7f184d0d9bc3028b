package com.talveza.deflecticon.net;

import com.talveza.deflecticon.graphics.BaseSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.graphics.WallGrid;
import com.talveza.deflecticon.ball.Ball;
import com.talveza.deflecticon.ball.Barrier;
import com.talveza.deflecticon.ball.Table;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.main.GameRenderer;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * The court: both walls, background layers, the ball and the event queue of the current round.
 */
public final class GameScene extends BaseSprite {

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
     * Sets the ball's depth speed from the match speed, keeping its direction.
     * 
     * @param ball The ball object to operate on.
     */
    public final void reflect(Ball ball) {
    	
    	hitCount = 0; // Reset hitCount
    	
    	// The depth speed grows with the match speed: 0 gives 0.3, 2 gives 0.9. A z of exactly 0
    	// turns negative.
    	if (ball.motion.z > 0) 
    		ball.motion.z = (state.speed+1) * +0.3f;
    	else
    		ball.motion.z = (state.speed+1) * -0.3f;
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
			ball.motion.z -= bounceFactor;
		}
		
	}
	
	/**
	 * Must run before drainEvents, which needs the Vector created here. Only mode 0 picks a new
	 * direction and queues a serve. Other modes keep ball.motion as it was.
	 */
	public final void startRound(long now) {
		
		// Reset the event counter
		state.eventCounter = 0;
		// Ticks follow this side's packets: the host passes its next packet's tick, the client 0.
		tickCounter = (int) now;
		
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
	        
	        ball.motion.x = dx;
	        ball.motion.y = dy;
	        // The serve always heads toward negative z, e.g. speed 1 gives -0.6.
	        ball.motion.z = -(state.speed + 1) * 0.3f;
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
			initialServe.velocity.x = ball.motion.x;
			initialServe.velocity.y = ball.motion.y;
			initialServe.velocity.z = ball.motion.z;
			
			initialServe.spin = Vec3.zero();
			initialServe.spin.x = ball.velocity.x;
			initialServe.spin.y = ball.velocity.y;
			
			events.add(initialServe);
			
		}


	}

	/**
	 * Bounces the ball off the side walls as Table does: the overshoot is mirrored back inside,
	 * the travel flips and the sideways spin loses a quarter.
	 */
	private void ricochetSides(Ball b) {
		if (b.position.x - 32.0f <= 0.0f) {
			b.position.x = 64.0f - b.position.x;
			b.motion.x *= -1;
			b.velocity.x *= 0.75f;
			bgLayer2.flashAt(b.position);
		} else if (b.position.x + 32.0f >= 800.0f) {
			b.position.x = 1536.0f - b.position.x;
			b.motion.x *= -1;
			b.velocity.x *= 0.75f;
			bgLayer3.flashAt(b.position);
		}
		if (b.position.y - 32.0f <= 0.0f) {
			b.position.y = 64.0f - b.position.y;
			b.motion.y *= -1;
			b.velocity.y *= 0.75f;
			bgLayer0.flashAt(b.position);
		} else if (b.position.y + 32.0f >= 480.0f) {
			b.position.y = 896.0f - b.position.y;
			b.motion.y *= -1;
			b.velocity.y *= 0.75f;
			bgLayer1.flashAt(b.position);
		}
	}

	/**
	 * Moves the walls to the two trajectories and the ball by its travel plus its spin. Each side
	 * judges the ball only at its own near wall (z 0): a hit puts the paddle's swipe on it as spin
	 * (PADDLE_HIT), a miss costs 10 health (BARRIER_HIT). The event carries the ball as it arrived,
	 * and the peer does to its mirrored copy what is done here, so both agree. At the far wall the
	 * ball only bounces; the peer's event corrects it.
	 */
	@Override
	public final void update(long delta) {
		tickCounter++;

		leftWall.previous.x = state.leftTrajectory.previousPosition.x;
		leftWall.previous.y = state.leftTrajectory.previousPosition.y;
		leftWall.position.x = state.leftTrajectory.position.x;
		leftWall.position.y = state.leftTrajectory.position.y;
		rightWall.position.x = state.rightTrajectory.position.x;
		rightWall.position.y = state.rightTrajectory.position.y;

		ball.motion = Vec3.add(ball.motion, Vec3.scale(delta, ball.velocity));
		ball.position = Vec3.add(ball.position, Vec3.scale(delta, ball.motion));
		ball.update(delta);
		ball.shiftTrail();
		ricochetSides(ball);

		if (ball.position.z >= 0 && ball.motion.z > 0) {
			// Kept until the peer acknowledges a tick past the packet that first carries it.
			GameEvent event = new GameEvent(tickCounter + 1, ++state.eventCounter);
			event.position.set(ball.position);
			event.velocity.set(ball.motion);

			ball.position.z *= -1;
			ball.motion.z *= -1;
			if (Table.checkHit(ball, leftWall)) {
				ball.velocity.x = 3e-05f * (leftWall.position.x - leftWall.previous.x);
				ball.velocity.y = 3e-05f * (leftWall.position.y - leftWall.previous.y);
				onPaddleHit(ball);
			} else {
				event.type = GameEvent.BARRIER_HIT;
				state.leftTrajectory.health -= 10;
				ball.velocity.x = ball.velocity.y = 0;
				reflect(ball);
				overlay.flashAt(ball.position);
			}
			event.spin.x = ball.velocity.x;
			event.spin.y = ball.velocity.y;
			events.add(event);
		} else if (ball.position.z <= -1024 && ball.motion.z < 0) {
			ball.position.z = -2048 - ball.position.z;
			ball.motion.z *= -1;
		}

		bgLayer0.update(delta);
		bgLayer1.update(delta);
		bgLayer2.update(delta);
		bgLayer3.update(delta);
		overlay.update(delta);
		shadow.update(delta);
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
