/*
 * Simulates a ball bouncing inside a 3D box whose near plane (z 0) holds the touch-driven paddle
 * and whose far plane (z -1024) holds the AI paddle, with walls at x 0..800 and y 0..480. Each
 * frame, update moves both paddles, integrates the ball, then applies ricochetSides,
 * ricochetTopAndBottom and ricochetNearFar in that order; the last of these decides paddle hits
 * and misses and reports them to the shared GameStats. beginLeftTurn and beginRightTurn start one
 * of four effects chosen by gameState.colorIndex or bonusTier: an enlarged paddle, a spinner
 * (slowed time on the left side, a trailing paddle on the right), a bumper, or two extra balls.
 * update runs an effect while its Player is active and winds it down once afterwards, guarded by
 * the delay flags. draw paints from the far plane forward, depth-sorting the ball, bumpers and
 * extra balls into a chain linked through their parent fields.
 */
package com.talveza.deflecticon.ball;

import android.graphics.Rect;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.core.SoundPlayer;
import com.talveza.deflecticon.core.Vibration;
import com.talveza.deflecticon.graphics.Bumper;
import com.talveza.deflecticon.graphics.Overlay;
import com.talveza.deflecticon.graphics.SpinAnimation;
import com.talveza.deflecticon.graphics.BaseSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.graphics.WallGrid;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.main.GameRenderer;

import javax.microedition.khronos.opengles.GL10;

public final class Table extends BaseSprite {
	private boolean finishRightRound;
	public Ball[] rightBalls;
	/**
	 * True once the right effect's wind-down has finished; beginRightTurn clears it and update
	 * sets it again when the wind-down completes.
	 */
	private boolean delayRightAnimation = true;
	/**
	 * Frame counter that wraps at 5 and paces the right wall-tile slide.
	 */
	private int ticRight;
	/**
	 * Current tile column of the right slide; it counts down from 3, and the slide ends when it
	 * passes 0.
	 */
	private int limitRight;
	private WallGrid farBack;
	private WallGrid nearBack;
	public Barrier leftPaddle;
	public Barrier rightPaddle;
	public Ball ball;
	public GameStats gameState;
	private WallGrid edgeTop;
	private WallGrid edgeBottom;
	private WallGrid edgeLeft;
	private WallGrid edgeRight;
	private Bumper leftBumper;
	private Bumper rightBumper;
	public Player leftPlayer;
	public Player rightPlayer;
	public Ball[] leftBalls;
	private Overlay leftSpinner;
	private SpinAnimation leftSpinnerAnim;
	private Overlay rightSpinner;
	public Autopilot autopilot;
	private SpinAnimation rightSpinnerAnim;
	/**
	 * Size multiplier on the 240x160 base paddle; 1.5 gives 360x240.
	 */
	private float scaleLeftPaddle = 1.5f;
	private float scaleRightPaddle = 1.5f;
	/**
	 * Multiplier on the main ball's time step while the colorIndex 1 effect runs or winds down.
	 */
	public float speedScale = 1;
	private boolean delayLeftAnimation = true;
	private int ticLeft;
	private int limitLeft;
	/**
	 * Value speedScale eases toward while the left player is active.
	 */
	private float targetSpeedScale = 1;
	/**
	 * Change in speedScale per unit of delta; at a delta of 16 it moves by 0.08 per frame.
	 */
	private final float speedScaleStep = 0.005f;
	/**
	 * Largest distance the near paddle may travel per unit of delta while it trails the touch
	 * (right bonusTier 1).
	 */
	private float followSpeed = 0.2f;
	/**
	 * Consecutive near-paddle returns since the last relaunch, capped at 10.
	 */
	public short combo = 0;
	/**
	 * 0, 1 or 2 by how fast the near paddle was swiped at contact; it picks the heal amount.
	 */
	private short swipeLevel = 0;
	/**
	 * True once the left slide has passed its last column (limitLeft above 3).
	 */
	private boolean delayLeftSlide;
	private boolean delayRightSlide;

	// sprite sorting by depth
	private BaseSprite insertByDepth(BaseSprite head, BaseSprite sprite) {
		// Inserts sprite into a chain linked through parent and kept in ascending z, so the most
		// negative (farthest) sprite is the head. A smaller z becomes the new head in front of
		// head; otherwise the sprite is placed further down. Equal z goes after the existing
		// sprite. The chain must end in null, which is why draw clears the ball's parent before
		// building it.
		if (sprite.position.z < head.position.z) {
			sprite.parent = head;
			return sprite;
		} else {
			// Appending at the tail clears sprite.parent, so a link left over from the previous
			// frame cannot loop the chain.
			if (head.parent == null) {
				head.parent = sprite;
				sprite.parent = null;
			} else {
				head.parent = insertByDepth(head.parent, sprite);
			}
			return head;
		}
	}

	private void animateWallTile(int loc) {
		// Flashes tiles loc*4 through loc*4+3 on the four side walls and the far wall; loc 2
		// lights tiles 8 to 11. The near wall is not flashed.
		edgeTop.flashTile(loc * 4);
		edgeTop.flashTile(loc * 4 + 1);
		edgeTop.flashTile(loc * 4 + 2);
		edgeTop.flashTile(loc * 4 + 3);
		edgeBottom.flashTile(loc * 4 + 0);
		edgeBottom.flashTile(loc * 4 + 1);
		edgeBottom.flashTile(loc * 4 + 2);
		edgeBottom.flashTile(loc * 4 + 3);
		edgeLeft.flashTile(loc * 4 + 0);
		edgeLeft.flashTile(loc * 4 + 1);
		edgeLeft.flashTile(loc * 4 + 2);
		edgeLeft.flashTile(loc * 4 + 3);
		edgeRight.flashTile(loc * 4 + 0);
		edgeRight.flashTile(loc * 4 + 1);
		edgeRight.flashTile(loc * 4 + 2);
		edgeRight.flashTile(loc * 4 + 3);
		farBack.flashTile(loc * 4 + 0);
		farBack.flashTile(loc * 4 + 1);
		farBack.flashTile(loc * 4 + 2);
		farBack.flashTile(loc * 4 + 3);
	}

	/**
	 * Ricochet off side walls
	 * 
	 * @param b
	 *            ball
	 */
	private void ricochetSides(final Ball b) {
		// side ricochet
		if (b.position.x - 32.0f <= 0.0f) {
			// The ball's radius is 32, so the wall is touched when x-32 reaches 0. The overshoot
			// is mirrored back in: x 20 gives diffx 12 and a new x of 44. The spin in velocity is
			// damped by a quarter on each bounce.
			float diffx = (b.position.x - 32.0f) * -1;
			b.position.x = diffx + 32.0f;
			b.motion.x *= -1;
			b.velocity.x *= 0.75f;
			Vibration.vibrate(30);
			SoundPlayer.playBlip();
			this.edgeLeft.flashAt(b.position);
		} else if (b.position.x + 32.0f >= 800.0f) {
			// Same mirroring at the right wall; 768 is 800 minus the radius. For x 790, diffx is
			// -22, so x becomes 746.
			float diffx = -(b.position.x + 32.0f - 800.0f);
			b.position.x = diffx + 768.0f;
			b.motion.x *= -1;
			b.velocity.x *= 0.75f;
			Vibration.vibrate(30);
			SoundPlayer.playBlip();
			this.edgeRight.flashAt(b.position);
		}
	}

	/**
	 * Update ball position and motion
	 * 
	 * @param b
	 *            ball to update
	 * @param delta
	 *            time step
	 */
	private static void applyMotion(final Ball b, long delta) {
		// Explicit Euler step. Velocity works as an acceleration (paddle spin) that curves motion,
		// and motion then moves position; both are scaled by delta.
		Vec3 impulse = Vec3.scale(delta, b.velocity); // multiply acceleration
														// per time step
		b.motion = Vec3.add(b.motion, impulse); // add acceleration vector

		Vec3 delta3 = Vec3.scale(delta, b.motion); // multiply delta with
													// motion vector
		b.position = Vec3.add(b.position, delta3); // update position

		b.update(delta);
	}

	/**
	 * Tests the four corners of a 30x30 square centred on the ball against the paddle's bounds, so
	 * any overlap counts. Only x and y are tested; the caller decides when the ball is at the
	 * paddle's depth.
	 */
	public static boolean checkHit(Ball b, Barrier paddle) {
		// paddle hit
		boolean hit = false;
		Rect paddleRect = paddle.getBounds();
		int px = (int) b.position.x;
		int py = (int) b.position.y;
		if (paddleRect.contains(px + 15, py + 15)) {
			hit = true;
		} else if (paddleRect.contains(px - 15, py - 15)) {
			hit = true;
		} else if (paddleRect.contains(px - 15, py + 15)) {
			hit = true;
		} else if (paddleRect.contains(px + 15, py - 15)) {
			hit = true;
		}
		return hit;
	}

	private void ricochetTopAndBottom(final Ball b) {
		// Mirrors the ball back from the top and bottom walls with the same method as
		// ricochetSides; 448 is 480 minus the radius.
		if (b.position.y - 32.0f <= 0.0f) {
			float diffy = (b.position.y - 32.0f) * -1;
			b.position.y = diffy + 32.0f;
			b.motion.y *= -1;
			b.velocity.y *= 0.75f;
			Vibration.vibrate(30);
			SoundPlayer.playBlip();
			this.edgeTop.flashAt(b.position);
		} else if (b.position.y + 32.0f >= 480.0f) {
			float diffy = -(b.position.y + 32.0f - 480.0f);
			b.position.y = diffy + 448.0f;
			b.motion.y *= -1;
			b.velocity.y *= 0.75f;
			Vibration.vibrate(30);
			SoundPlayer.playBlip();
			this.edgeBottom.flashAt(b.position);
		}
	}

	/**
	 * Handles arrival at either end plane and, between them, the two bumpers. At either plane z is
	 * mirrored back inside, and bounced and scored are cleared so each bumper can be tested again
	 * on the next pass.
	 */
	private void ricochetNearFar(final Ball b) {
		// do we hit nearBack or farBack?
		if (b.position.z >= 0) {
			// reset swipe level
			swipeLevel = 0;
			// mirror back into the box
			b.position.z *= -1;
			// flip ball
			b.motion.z *= -1;
			// clear bumper flags
			b.bounced = false;
			b.scored = false;

			// The ball reached the near plane; whether the player's paddle covers it decides
			// return or miss.
			boolean paddleHit = checkHit(b, this.leftPaddle);

			if (paddleHit) {
				// paddle swipe speed puts spin on the ball
				float spinX;
				float spinY = 0;
				if (this.leftPaddle.previous != null) {
					// Spin is 3e-05 times the paddle's movement since the previous frame. A 20 px
					// swipe gives 0.0006, which is swipe level 1 (at least 0.0003). A 30 px swipe
					// gives 0.0009, which is level 2 (at least 0.0008). Below 0.0003 the level
					// stays at the 0 set above.
					spinX = 3e-05f * (this.leftPaddle.position.x - this.leftPaddle.previous.x);
					spinY = (this.leftPaddle.position.y - this.leftPaddle.previous.y) * 3e-05f;
					float absX = Math.abs(spinX);
					float absY = Math.abs(spinY);
					if (!(absX >= 0.0008f) && !(absY >= 0.0008f)) {
						if (absX >= 0.0003f || absY >= 0.0003f) {
							swipeLevel = 1;
						}
					} else {
						swipeLevel = 2;
					}
				} else {
					spinX = 0;
				}
				b.velocity.x = spinX;
				b.velocity.y = spinY;
				Vibration.vibrate(30);
				SoundPlayer.playBlip();
				this.gameState.recordMiss();
				if (swipeLevel != 0) {
					if (swipeLevel == 1) {
						this.gameState.heal(12);
					}
					if (swipeLevel == 2) {
						this.gameState.heal(18);
					}
				}
				// Each return below the cap adds 0.2 toward the far plane (motion.z is negative
				// after the flip), so rallies speed up until combo reaches 10.
				combo++;
				if (combo > 10) {
					combo = 10;
				} else {
					b.motion.z -= (0.2f);
				}
			} else {
				gameState.recordHit();
				// remove ball on miss
				if (b.collided) {
					b.active = false;
				} else {
					b.velocity.x = b.velocity.y = 0;
					b.motion.x *= 0.5f;
					b.motion.y *= 0.5f;
				}
				Vibration.vibrate(500);
				SoundPlayer.playHit();
				this.relaunch(b);
				this.nearBack.flashAt(b.position);
				gameState.drainTimeLeft();
			}
		} else {
			if (b.position.z <= -1024) {
				// Mirrors the overshoot past the far plane: z -1030 gives diffz -6, so z becomes
				// -1018.
				float diffz = b.position.z - -1024;
				b.position.z = -1024 - diffz;
				b.motion.z *= -1;
				b.bounced = false;
				b.scored = false;
				boolean paddleHit = checkHit(b, this.rightPaddle);
				if (paddleHit) {
					this.gameState.recordFail();
					// A far-paddle return sets a new lateral drift from the autopilot and resets
					// the swipe level.
					Vec3 nextVelocity = this.autopilot.randomDrift();
					b.velocity.x = nextVelocity.x;
					b.velocity.y = nextVelocity.y;
					swipeLevel = 0;
					Vibration.vibrate(30);
					SoundPlayer.playBlip();
				} else {
					gameState.recordDeflect();
					// remove ball on miss
					if (b.collided) {
						b.active = false;
					} else {
						b.velocity.x = b.velocity.y = 0;
						b.motion.x *= 0.5f;
						b.motion.y *= 0.5f;
					}
					Vibration.vibrate(500);
					SoundPlayer.playHit();
					this.relaunch(b);
					this.farBack.flashAt(b.position);
					gameState.drainTimeLimit();
				}
			} else {
				// near bumper
				if (leftPlayer.active && gameState.colorIndex == 2) {
					if (!b.bounced) {
						if (b.motion.z > 0) {
							if (b.position.z >= -256.0f) {
								boolean hit = this.leftBumper
										.touches(b.position);
								b.bounced = true;
								if (hit) {
									b.motion.z *= -1;
									Vibration.vibrate(30);
									SoundPlayer.playBlip();
								}
							}
						}
					}
				}

				// The far bumper at z -768 follows the same once-per-pass rule for balls moving
				// away, using the scored flag.
				if (rightPlayer.active
						&& gameState.bonusTier == 2) {
					// far bumper
					if (!b.scored) {
						if (b.motion.z < 0) {
							if (b.position.z <= -768.0f) {
								boolean hit = this.rightBumper.touches(b.position);
								b.scored = true;
								if (hit) {
									b.motion.z *= -1;
									Vibration.vibrate(30);
									SoundPlayer.playBlip();
								}
							}
						}
					}
				}
			}
		}
	}

	final void relaunch(final Ball b) {
		// Keeps the direction of depth travel but resets its speed to 0.3 times (level + 1); level
		// 2 gives 0.9. It is called after the flip, so the ball heads away from the plane it
		// missed. combo restarts at 0.
		this.combo = 0;
		if (b.motion.z > 0) {
			b.motion.z = gameState.level + 1;
			b.motion.z *= (0.30f);
		} else {
			b.motion.z = gameState.level + 1;
			b.motion.z *= (-0.30f);
		}
	}

	public Table(Vec3 position, GameStats gameState) {
		super(position);
		this.gameState = gameState;
		// Both paddles sit centred at (400, 240), on the near plane and on the far plane.
		this.leftPaddle = new Barrier(new Vec3(400, 240, 0));
		this.leftPaddle.centered = true;
		this.rightPaddle = new Barrier(new Vec3(400, 240, -1024));
		this.rightPaddle.centered = true;
		this.leftPlayer = new Player(0, this.gameState);
		this.rightPlayer = new Player(1, this.gameState);
		this.edgeTop = new WallGrid(Vec3.zero(), 0);
		this.edgeBottom = new WallGrid(Vec3.zero(), 1);
		this.edgeLeft = new WallGrid(Vec3.zero(), 2);
		this.edgeRight = new WallGrid(Vec3.zero(), 3);
		this.nearBack = new WallGrid(Vec3.zero(), 4);
		this.nearBack.tinted = true;
		// The far wall uses the same grid kind (4) as the near wall, shifted to the far plane.
		this.farBack = new WallGrid(new Vec3(0, 0, -1024), 4);

		leftSpinner = new Overlay(R.drawable.timespinindicator, new Vec3(400,
				240, -1024), Vec3.zero(), 160, 160);
		leftSpinnerAnim = leftSpinner.spin(2, 1);
		rightSpinner = new Overlay(R.drawable.timespinindicator, new Vec3(400,
				240, -1024), Vec3.zero(), 160, 160);
		rightSpinnerAnim = rightSpinner.spin(2, 1);
		// Two extra balls per side start inactive. collided is set so that a miss removes them
		// instead of keeping them in play. Both arrays use leftSpinner as their overlay.
		leftBalls = new Ball[2];
		rightBalls = new Ball[2];
		for (int i = 0; i < leftBalls.length; i++) {
			leftBalls[i] = new Ball(Vec3.zero(), leftSpinner);
			leftBalls[i].active = false;
			leftBalls[i].collided = true;
			leftBalls[i].boosted = true;
		}
		for (int i = 0; i < rightBalls.length; i++) {
			rightBalls[i] = new Ball(Vec3.zero(), leftSpinner);
			rightBalls[i].active = false;
			rightBalls[i].collided = true;
			rightBalls[i].boosted = true;
		}
		// Bumper depths match the -256 and -768 thresholds in ricochetNearFar.
		this.leftBumper = new Bumper(new Vec3(0, 0, -256.0f));
		this.rightBumper = new Bumper(new Vec3(0, 0, -768.0f));
		this.ball = new Ball(new Vec3(400, 240, -512), leftSpinner);
		this.ball.centered = true;
	}

	public final void beginLeftTurn(int cx, int cy) {
		this.leftPlayer.start();
		// Restarts the slide at column 0 and clears both delay flags, so update winds the effect
		// down once the player stops.
		this.ticLeft = this.limitLeft = 0;
		this.animateWallTile(limitLeft);
		this.delayLeftSlide = false;
		this.delayLeftAnimation = false;
		
		if (this.gameState.colorIndex == 0) {
			this.scaleLeftPaddle = 1.5f;
			this.leftPaddle.setWidth(240 * this.scaleLeftPaddle);
			this.leftPaddle.setHeight(160 * this.scaleLeftPaddle);
		} else if (this.gameState.colorIndex == 1) {
			this.leftSpinner.position.x = this.ball.position.x;
			this.leftSpinner.position.y = this.ball.position.y;
			this.leftSpinner.position.z = this.ball.position.z;
			// level is an integer, because update switches on it, so (level + 2) / 3 truncates.
			// Levels 1 to 3 give a target of 0.5 and levels 4 to 6 give 0.25.
			targetSpeedScale = 0.5f / ((this.gameState.level + 2) / 3);
			// ball - show translucent
			this.ball.showOverlay = true;
			// extra balls show spinner overlay too
			for (int i = 0; i < this.rightBalls.length; i++) {
				this.rightBalls[i].showOverlay = true;
			}
		} else if (this.gameState.colorIndex == 2) {
			this.leftBumper.begin();
		} else if (this.gameState.colorIndex == 3) {			
			for (int i = 0; i < this.leftBalls.length; i++) {
				this.leftBalls[i].active = true;
				// Extra balls start at the touch point just in front of the near plane (z -5).
				this.leftBalls[i].position = new Vec3(cx, cy, -5);
				this.leftBalls[i].resetTrail();
				boolean negx = Deflecticon.random.nextBoolean();
				// Lateral speeds are random multiples of 0.05 from -0.45 to 0.45. Depth speed is
				// (level + 1) times 0.3 times 0.5 to 0.9, so at level 1 with zadd 7 it is -0.42.
				float xm = Deflecticon.random.nextInt(10) / 20.0f;
				if (negx) {
					xm *= -1;
				}
				int ym = Deflecticon.random.nextInt(10);
				boolean negy = Deflecticon.random.nextBoolean();
				float rym = ym / 20.0f;
				if (negy) {
					rym *= -1;
				}
				int zadd = Deflecticon.random.nextInt(5) + 5;
				float zm = zadd / 10.0f;
				combo = 0;
				this.leftBalls[i].motion.x = xm;
				this.leftBalls[i].motion.y = rym;
				this.leftBalls[i].motion.z = -((this.gameState.level + 1) * 0.3f * zm);
			}
		}
	}

	public final void beginRightTurn(int cx, int cy) {
		this.rightPlayer.start();
		this.delayRightSlide = false;
		// The right slide runs the columns in reverse, starting at 3.
		this.limitRight = 3;
		this.ticRight = 0;
		this.animateWallTile(limitRight);
		this.delayRightAnimation = false;		

		if (this.gameState.bonusTier == 0) {
			// enlarge
			this.scaleRightPaddle = 1.5f;
			this.rightPaddle.setWidth(240 * this.scaleRightPaddle);
			this.rightPaddle.setHeight(160 * this.scaleRightPaddle);
		} else if (this.gameState.bonusTier == 1) {
			this.followSpeed = 0.2f;
			// The trailing paddle's top speed rises with level: 0.2 by default, and 0.25, 0.3 and
			// 0.35 at levels 2, 3 and 4.
			switch (this.gameState.level) {
			case 2:
				this.followSpeed = 0.25f;
				break;
			case 3:
				this.followSpeed = 0.3f;
				break;
			case 4:
				this.followSpeed = 0.35f;
				break;
			}
			rightSpinner.position.x = this.ball.position.x;
			rightSpinner.position.y = this.ball.position.y;
			rightSpinner.position.z = this.ball.position.z;
		} else if (this.gameState.bonusTier == 2) {
			this.rightBumper.begin();
		} else if (this.gameState.bonusTier == 3) {
			for (int i = 0; i < this.rightBalls.length; i++) {
				this.rightBalls[i].active = true;
				// Right extra balls start just inside the far plane (z -1019) and travel toward
				// the player with positive z.
				this.rightBalls[i].position = new Vec3(cx, cy, -1019);
				this.rightBalls[i].resetTrail();
				boolean negx = Deflecticon.random.nextBoolean();
				float xm = Deflecticon.random.nextInt(10) / 20.0f;
				if (negx) {
					xm *= -1;
				}
				int ym = Deflecticon.random.nextInt(10);
				boolean negy = Deflecticon.random.nextBoolean();
				float rym = ym / 20.0f;
				if (negy) {
					rym *= -1;
				}
				int zadd = Deflecticon.random.nextInt(5) + 5;
				float zm = zadd / 10.0f;
				combo = 0;
				this.rightBalls[i].motion.x = xm;
				this.rightBalls[i].motion.y = rym;
				this.rightBalls[i].motion.z = (this.gameState.level + 1) * 0.3f * zm;
			}
		}
	}

	public final void update(long delta, Vec3 touch, Vec3 previousTouch, Vec3 aiTarget) {
		float paddleSpeed = this.followSpeed;
		// validate player setup
		if (this.rightPlayer.active && gameState.bonusTier == 1) {
			Vec3 referencePosL = Vec3.zero();
			// track last known touch location with floating paddle
			float maxStep = paddleSpeed * delta;
			float dx = touch.x - this.leftPaddle.position.x;
			float dy = touch.y - this.leftPaddle.position.y;
			float absDx = Math.abs(dx);
			float absDy = Math.abs(dy);

			// If both offsets fit within maxStep, the paddle lands on the touch. Otherwise each
			// oversized axis is scaled along the full direction. With speed 0.2 and delta 16
			// (maxStep 3.2), a touch 100 px to the right gives scale 0.002 and a step of 100 *
			// 0.002 * 16 = 3.2.
			if (!(absDx <= maxStep) || !(absDy <= maxStep)) {
				float scale = paddleSpeed
						/ (float) Math.sqrt(dx * dx + dy * dy);

				if (absDx <= maxStep && absDy > maxStep) {
					dy = dy * scale * delta;
				} else if (absDx > maxStep && absDy <= maxStep) {
					dx = dx * scale * delta;
				} else {
					dx = dx * scale * delta;
					dy = dy * scale * delta;
				}
			}
			referencePosL.x = dx + this.leftPaddle.position.x;
			referencePosL.y = dy + this.leftPaddle.position.y;

			// previous receives the old position before the move, so ricochetNearFar's swipe spin
			// measures this frame's travel.
			this.leftPaddle.previous.set(this.leftPaddle.position);
			this.leftPaddle.position.set(referencePosL);
		} else {
			this.leftPaddle.previous.set(previousTouch);
			this.leftPaddle.position.set(touch);
		}
		this.rightPaddle.previous.set(this.rightPaddle.position);
		this.rightPaddle.position.set(aiTarget);

		// Slowed time applies only to the colorIndex 1 effect while it runs or winds down. At
		// speedScale 0.5, a delta of 16 becomes 8. It affects the main ball and the side walls,
		// while the end walls and extra balls keep real time.
		long scaledDelta = gameState.colorIndex == 1 && (!this.delayLeftAnimation || this.leftPlayer.active) ? (long) (delta * speedScale) : delta;

		applyMotion(this.ball, scaledDelta);
		// keep previous coordinates in ball trail
		this.ball.shiftTrail();

		// ricochet ball off exterior walls
		this.ricochetSides(this.ball);
		this.ricochetTopAndBottom(this.ball);
		this.ricochetNearFar(this.ball);

		// advance time
		this.edgeTop.update(scaledDelta);
		this.edgeBottom.update(scaledDelta);
		this.edgeLeft.update(scaledDelta);
		this.edgeRight.update(scaledDelta);			
		this.nearBack.update(delta);
		this.farBack.update(delta);

		// The main ball is boosted whenever either player's effect is active.
		ball.boosted = leftPlayer.active || rightPlayer.active;

		if (this.leftPlayer.active) {
			if (!this.delayLeftSlide) {
				// slide-out effect
				this.ticLeft++;
				this.ticLeft %= 5;
				if (this.ticLeft == 0) {
					this.limitLeft++;
				}
				if (this.limitLeft <= 3) {
					this.animateWallTile(this.limitLeft);
				} else {
					this.delayLeftSlide = true;
				}
			}
			if (this.gameState.colorIndex == 1) {
				// spin
				this.leftSpinnerAnim.angle += delta * 0.1f;
				// slow ball
				if (speedScale > targetSpeedScale) {
					// Eases the speed down by speedScaleStep * delta and clamps at the target.
					// From 1 to 0.5 this takes about 7 frames at a delta of 16.
					speedScale -= speedScaleStep * delta;
					// clamp
					if (speedScale < targetSpeedScale) {
						speedScale = targetSpeedScale;
					}
				}
			} else if (this.gameState.colorIndex == 2) {
				// The bumper effect ends, and stops the player, when the bumper's advance returns
				// false.
				if (!this.leftBumper.advance(delta)) {
					this.leftPlayer.stop();
				}
			} else if (this.gameState.colorIndex == 3) {
				// animate ball
				boolean activeFound = false;
				// The extra balls use the same motion and ricochet steps as the main ball. Misses
				// deactivate them, and the player stops when none remain.
				for (int i = 0; i < this.leftBalls.length; i++) {
					if (this.leftBalls[i].active) {
						activeFound = true;
						applyMotion(this.leftBalls[i], delta);
						this.leftBalls[i].shiftTrail();

						// ricochet ball off exterior walls
						this.ricochetSides(this.leftBalls[i]);
						this.ricochetTopAndBottom(this.leftBalls[i]);
						this.ricochetNearFar(this.leftBalls[i]);
					}
				}
				// stop player when no ball is active
				if (!activeFound) {
					this.leftPlayer.stop();
				}
			}
		} else {
			// Wind-down runs once after the player stops, then sets delayLeftAnimation to prevent
			// it from running again.
			if (!delayLeftAnimation) {
				// slide-in effect
				if (this.gameState.colorIndex == 0) {
					if (this.leftPaddle.width <= 240
							|| this.leftPaddle.height <= 160) {
						// clamp dimensions
						this.leftPaddle.setWidth(240);
						this.leftPaddle.setHeight(160);
						delayLeftAnimation = true;
					} else {
						// shrink
						this.scaleLeftPaddle -= 0.0005f * delta;
						this.leftPaddle.setWidth(240
								* this.scaleLeftPaddle);
						this.leftPaddle.setHeight(160
								* this.scaleLeftPaddle);
					}
				} else if (this.gameState.colorIndex == 1) {
					// Restores normal speed at the same rate it was reduced, then hides the
					// overlays turned on in beginLeftTurn.
					if (this.speedScale < 1) {
						this.speedScale += speedScaleStep * delta;
						if (this.speedScale > 1) {
							this.speedScale = 1;
						}
					} else {
						// normal speed
						delayLeftAnimation = true;
						// turn off shield indicator
						this.ball.showOverlay = false;
						for (int i = 0; i < this.rightBalls.length; i++) {
							this.rightBalls[i].showOverlay = false;
						}
					}
				} else if (this.gameState.colorIndex == 2) {
					if (!this.leftBumper.advance(delta)) {
						delayLeftAnimation = true;
					} else {
						this.leftBumper.pulse();
					}
				} else if (this.gameState.colorIndex == 3) {
					// stop animation
					for (int i = 0; i < this.leftBalls.length; i++) {
						this.leftBalls[i].active = false;
					}
					delayLeftAnimation = true;
				}
			}
		}

		if (this.rightPlayer.active) {
			if (!this.delayRightSlide) {
				// slide-out effect
				this.ticRight++;
				this.ticRight %= 5;
				if (this.ticRight == 0) {
					this.limitRight--;
				}
				if (this.limitRight >= 0) {
					this.animateWallTile(this.limitRight);
				} else {
					this.delayRightSlide = true;
				}
			}

			if (this.gameState.bonusTier == 1) {
				// spinner follows the near paddle
				rightSpinner.position.x = this.leftPaddle.position.x;
				rightSpinner.position.y = this.leftPaddle.position.y;
				rightSpinner.position.z = this.leftPaddle.position.z;
				// spin
				this.rightSpinnerAnim.angle += delta * 0.1f;
			} else if (this.gameState.bonusTier == 2) {
				if (!this.rightBumper.advance(delta)) {
					this.rightPlayer.stop();
				}
			} else if (this.gameState.bonusTier == 3) {
				// animate ball
				boolean activeFound = false;
				for (int i = 0; i < this.rightBalls.length; i++) {
					if (this.rightBalls[i].active) {
						activeFound = true;
						applyMotion(this.rightBalls[i], delta);
						this.rightBalls[i].shiftTrail();

						// ricochet ball off exterior walls
						this.ricochetSides(this.rightBalls[i]);
						this.ricochetTopAndBottom(this.rightBalls[i]);
						this.ricochetNearFar(this.rightBalls[i]);
					}
				}
				// stop player when no ball is active
				if (!activeFound) {
					this.rightPlayer.stop();
				}
			}
		} else {
			if (!delayRightAnimation) {
				// slide-in effect
				if (this.gameState.bonusTier == 0) {
					if (this.rightPaddle.width <= 240
							|| this.rightPaddle.height <= 160) {
						// clamp dimensions
						this.rightPaddle.setWidth(240);
						this.rightPaddle.setHeight(160);
						delayRightAnimation = true;
					} else {
						// shrink
						this.scaleRightPaddle -= 0.0005f * delta;
						this.rightPaddle.setWidth(240
								* this.scaleRightPaddle);
						this.rightPaddle.setHeight(160
								* this.scaleRightPaddle);
					}
				} else if (this.gameState.bonusTier == 2) {
					if (!this.rightBumper.advance(delta)) {
						delayRightAnimation = true;
					} else {
						this.rightBumper.pulse();
					}
				} else if (this.gameState.bonusTier == 3) {
					// stop animation
					for (int i = 0; i < this.rightBalls.length; i++) {
						this.rightBalls[i].active = false;
						// Clearing the bumper flags lets the balls start fresh when the effect is
						// used again.
						this.rightBalls[i].scored = false;
						this.rightBalls[i].bounced = false;
					}
					delayRightAnimation = true;
				}
			}
		}

		// Players update last, after the effects above have read their active state for this
		// frame.
		this.leftPlayer.update(delta);
		this.rightPlayer.update(delta);
	}

	public final void restoreState(SaveData data) {
		// previous equals position, so the first swipe after a restore adds no spin.
		this.leftPaddle.position = new Vec3(data.leftPaddleX, data.leftPaddleY, 0);
		this.leftPaddle.previous = new Vec3(data.leftPaddleX, data.leftPaddleY, 0);
		this.leftPaddle.setWidth(240);
		this.leftPaddle.setHeight(160);
		this.rightPaddle.position = new Vec3(data.rightPaddleX, data.rightPaddleY, -1024);
		this.ball.position = new Vec3(data.ballX, data.ballY, data.ballZ);
		this.ball.motion = new Vec3(data.ballMotionX, data.ballMotionY, data.ballMotionZ);
		// Saved spin has only x and y; its z is always 0.
		this.ball.velocity = new Vec3(data.ballVelocityX, data.ballVelocityY, 0);
		this.ball.setWidth(64);
		this.ball.setHeight(64);
		// ** gamestate / scoring ** //
		combo = data.sessionCombo;
		// reset
		this.leftPlayer.reset();
		this.rightPlayer.reset();
		this.ball.resetTrail();
		this.leftBumper.reset();
		this.rightBumper.reset();
	}

	public final void reset() {
		this.leftPaddle.position = new Vec3(400, 240, 0);
		this.leftPaddle.previous = new Vec3(400, 240, 0);
		this.leftPaddle.setWidth(240);
		this.leftPaddle.setHeight(160);
		this.rightPaddle.position = new Vec3(400, 240, -1024);
		// The ball starts at the centre of the near plane and travels away at depth speed (level +
		// 1) * 0.3, which is -0.6 at level 1. Its lateral motion is random in -0.45..0.45, as for
		// the extra balls.
		this.ball.position = new Vec3(400, 240, 0);
		this.ball.setWidth(64);
		this.ball.setHeight(64);
		boolean negXm = Deflecticon.random.nextBoolean();
		float xm = Deflecticon.random.nextInt(10) / 20.0f;
		if (negXm) {
			xm *= -1;
		}
		int ym = Deflecticon.random.nextInt(10);
		boolean negYm = Deflecticon.random.nextBoolean();
		float rym = ym / 20.0f;
		if (negYm) {
			rym *= -1;
		}
		// reset combo
		this.combo = 0;
		// ** ball ** //
		this.ball.motion.x = xm;
		this.ball.motion.y = rym;
		this.ball.motion.z = -(this.gameState.level + 1) * 0.3f;
		this.ball.resetTrail();
		this.leftBumper.reset();
		this.rightBumper.reset();
		// reset
		this.leftPlayer.reset();
		this.rightPlayer.reset();
	}

	/**
	 * Draw sprites one by one in order of distance
	 * 
	 * @param gl
	 *            renderer
	 */
	@Override
	public final void draw(GL10 gl) {
		// far back
		this.farBack.draw(gl);
		// The far paddle is tinted with GameStats' colour, and applyColor restores the default
		// before the walls are drawn.
		gl.glColor4f(GameStats.tintRed, GameStats.tintGreen, GameStats.tintBlue, 1);
		this.rightPaddle.draw(gl);
		GameRenderer.applyColor(gl);

		// side walls
		this.edgeTop.draw(gl);
		this.edgeBottom.draw(gl);
		this.edgeLeft.draw(gl);
		this.edgeRight.draw(gl);

		// The ball heads a new chain each frame. Clearing its parent drops the previous frame's
		// links.
		BaseSprite q = this.ball;
		q.parent = null;

		// A bumper is drawn while its effect is active or still winding down. Extra balls are
		// drawn only while their player is active.
		if (this.rightPlayer.active || !this.delayRightAnimation) {
			if (gameState.bonusTier == 2) {
				q = insertByDepth(q, this.rightBumper);
			}
		}
		
		if (this.leftPlayer.active || !this.delayLeftAnimation) {
			if (gameState.colorIndex == 2) {
				q = insertByDepth(q, this.leftBumper);
			}
		}
		
		if (this.leftPlayer.active) {
			if (gameState.colorIndex == 3) {
				for (int i = 0; i < this.leftBalls.length; i++) {
					if (this.leftBalls[i].active) {
						q = insertByDepth(q, this.leftBalls[i]);
					}
				}
			}
		}				
		
		if (this.rightPlayer.active) {
			if (gameState.bonusTier == 3) {
				for (int i = 0; i < this.rightBalls.length; i++) {
					if (this.rightBalls[i].active) {
						q = insertByDepth(q, this.rightBalls[i]);
					}
				}
			}
		}
	
		// draw sprites in order
		do {
			// Walks from the farthest sprite to the nearest, so nearer sprites paint over farther
			// ones.
			q.draw(gl);
			q = q.parent;
		} while (q != null);
		
		gl.glColor4f(0.8588f, 0.9785f, 0.9882f, 1);
		// The near paddle and near wall come after every chained sprite, so they cover the whole
		// scene.
		this.leftPaddle.draw(gl);
		this.nearBack.draw(gl);
		GameRenderer.applyColor(gl);				
		
		if (this.rightPlayer.active && gameState.bonusTier == 1) {
			// The trailing-paddle spinner is drawn last at full white, over everything else.
			gl.glColor4f(1, 1, 1, 1);
			this.rightSpinner.draw(gl);
			GameRenderer.applyColor(gl);
		}
	}
}
