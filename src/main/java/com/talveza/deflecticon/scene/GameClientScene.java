/*
 * Runs the client side of a two-player match over UDP, showing status text on a sliding strip
 * while it connects, waits and then plays. connect must run before any update or draw, since it
 * builds the match state, play field, HUD, sprites and socket, and starts the PacketListener that
 * feeds onEvent from its own thread. Each frame, update acts on state: it drains the inbox,
 * resends a greeting or ready message on a timer, or during play sends this side's position and
 * events. Incoming updates are mirrored onto this side's view of the opponent and ball, and
 * touches move this side's position.
 */
package com.talveza.deflecticon.scene;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.DebugLog;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.main.GameRenderer;
import com.talveza.deflecticon.net.GameEvent;
import com.talveza.deflecticon.net.GameScene;
import com.talveza.deflecticon.net.HealthHud;
import com.talveza.deflecticon.net.MatchState;
import com.talveza.deflecticon.net.NetMessage;
import com.talveza.deflecticon.net.PacketListener;
import com.talveza.deflecticon.screens.TextureManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.opengles.GL10;

public final class GameClientScene extends BaseScene implements StringFilter, EventListener, InputListener {
	/**
	 * What state is the game in now?
	 *
	 * The state for the client starts at trying to connect to
	 * the server. When that succeeds, moves to waiting for
	 * the player to start the game.
	 *
	 * From there, will be driven entirely by the server.
	 *
	 * 1 = connecting, 4 = ready, 6 = playing, 97 = won, 98 = lost.
	 */
	private int state;
	
	/** Server address. */
	private InetAddress serverAddress;
	
	/** Net */
	private MatchState world;
	/**
	 * Created in connect; closed by both onHide and onDispose.
	 */
	private DatagramSocket socket;
	private DatagramPacket outPacket;
	/**
	 * One message is reused for every send; update sets its type and fields before each
	 * sendPacket.
	 */
	private NetMessage outMessage;
	/**
	 * Counts frames spent in play; each one sends a packet carrying the new value as
	 * clientSequence.
	 */
	private long sendSequence;
	private PacketListener receiverThread;
	/**
	 * Filled by the receiver thread through onEvent and drained on the render thread in
	 * processInbox, both under inboxLock. Holds 10 messages; put blocks when it is full.
	 */
	private ArrayBlockingQueue inboxQueue;
	private Object inboxLock;
	/**
	 * Event list of the latest applied server update.
	 */
	private Vector serverEvents;
	/**
	 * Highest hostSequence applied so far; updates with a lower or equal one are dropped, and this
	 * value goes back to the server as clientAck.
	 */
	private long lastUpdateTime;
	/**
	 * Sequence of the last server event applied, so events repeated in later updates are not
	 * replayed.
	 */
	private long lastEventSeq;
	/**
	 * hostAck of the latest applied update, handed to playField.drainEvents when building each
	 * outgoing play packet.
	 */
	private long lastAckedTick;
	
	/** Components */
	private GameScene playField;
	private HealthHud hud;
	/**
	 * The last two touch positions of this side; onDrag shifts myPosition into previousPosition,
	 * and update copies both into world.leftTrajectory every frame.
	 */
	private Vec3 previousPosition;
	private Vec3 myPosition;
	private Vec3 aimVector;
	
	/** Sprites and labels */
	private Sprite emptyBackdrop;
	private Sprite overlayStrip;
	private Sprite messageStrip;
	private TextSprite statusLabel;
	private TextSprite hintLabel;
	/**
	 * 1 while the message strip's height is animating, 2 once it has reached an open target, 0
	 * when idle after collapsing.
	 */
	private int slideState;
	/**
	 * Height the strip animates toward: 300 shows the status text, 1 collapses it.
	 */
	private int slideTarget;
	/**
	 * Milliseconds gathered toward the next resend of the greeting or ready message.
	 */
	private long elapsedTime;
	
	/** Other state vars */
	private boolean tapped;
	
	public GameClientScene() {
		super(13);
		
		previousPosition = new Vec3(400, 240, 0);
		myPosition = new Vec3(400, 240, 0);
		aimVector = Vec3.zero();
		
		inboxQueue = new ArrayBlockingQueue(10);
		inboxLock = new Object();
		slideState = 0;
		slideTarget = 300;
		tapped = false;
		
		state = 1;
		
		addTouchHandler(this);
	}
	
	/**
	 * Serializes the message and sends it to the server address on port 22133; a failed send is
	 * only logged, and later frames send again.
	 */
	private void sendPacket(final NetMessage message) {
		DebugLog.debug("Sending packet: " + message.type);
		byte[] bytes = message.toBytes();
		this.outPacket = new DatagramPacket(bytes, bytes.length, serverAddress, 22133);
		try {
			this.socket.send(outPacket);
		} catch (IOException exc) {
			DebugLog.error("IO Exception sending packet to other", exc);
		}
	}
	
	/**
	 * Empties the queue on the render thread and recycles each message after handling. Type 0, the
	 * greeting, only counts while connecting: it copies value into world.speed and moves to ready.
	 * Type 1 is only logged. Type 2 starts play on its first arrival and then applies the opponent
	 * position and ball events.
	 */
	private void processInbox() {
		synchronized (inboxLock) {
			ArrayBlockingQueue queue = this.inboxQueue;
			while (!queue.isEmpty()) {
				try {
					NetMessage info = (NetMessage) queue.take();
					switch (info.type) {
						case 0: {
							DebugLog.debug("Received greeting");
							if (state == 1) {
								world.speed = info.value;
								state = 4;
								updateStatusText();
							}
						} break;
						case 1: {
							DebugLog.debug("Received ready");
						} break;
						case 2: {
							DebugLog.debug("Received game update");
							// The first update starts the round and collapses the strip toward a
							// target of 1.
							if (state != 6) {
								state = 6;
								slideState = 1;
								slideTarget = 1;
								playField.startRound(0);
							}
							
							// Example: if update 7 arrives after 8 was applied, 7 is dropped and
							// nothing in it, its events included, is used.
							if (info.hostSequence > lastUpdateTime) {
								lastUpdateTime = info.hostSequence;
								lastAckedTick = info.hostAck;
								
								world.rightTrajectory.previousPosition.set(world.rightTrajectory.position);
								// Mirrors the opponent across the 800-wide field, so x 300 becomes
								// 500 while y is kept; the opponent always sits at depth z =
								// -1024.
								world.rightTrajectory.position.x = 800 - info.position.x;
								world.rightTrajectory.position.y = info.position.y;
								world.rightTrajectory.position.z = -1024;
							
								serverEvents = info.events;
								int nextIndex = 0;
								int maxIndex = info.events.size();
								while (nextIndex < maxIndex) {
									GameEvent ev = (GameEvent) serverEvents.get(nextIndex);
									// Events apply in list order; each one raises lastEventSeq, so
									// an event sent again in a later update is skipped.
									if (ev.sequence > lastEventSeq) {
										if (ev.type == GameEvent.PADDLE_HIT || ev.type == GameEvent.BARRIER_HIT) {
											// Ball state is mirrored like the opponent: x and
											// depth flip (x 300 becomes 500, z 24 becomes -1048),
											// and motion x and z and spin x change sign.
											playField.ball.position.x = 800 - ev.position.x;
											playField.ball.position.y = ev.position.y;
											playField.ball.position.z = -1024 - ev.position.z;
											playField.ball.motion.x = ev.velocity.x * -1;
											playField.ball.motion.y = ev.velocity.y;
											playField.ball.motion.z = ev.velocity.z * -1;
											
											playField.ball.velocity.x = ev.spin.x * -1;
											playField.ball.velocity.y = ev.spin.y;
										}
										
										if (ev.type == GameEvent.BARRIER_HIT) {
											playField.reflect(playField.ball);
											// Each barrier hit costs the opponent 10 health;
											// update ends the match once it falls to zero or
											// below.
											world.rightTrajectory.health -= 10;
										} else if (ev.type == GameEvent.PADDLE_HIT) {
											playField.onPaddleHit(playField.ball);
										}
										
										lastEventSeq = ev.sequence;
									}
									nextIndex++;
								}
							}
						} break;
						default: {
							
						}
					}
					info.recycle();
				} catch (InterruptedException exc) {
					DebugLog.error("Interrupted blocking on input queue.", exc);
				}
			}
		}
	}
	
	/**
	 * Sets both labels for states 1, 4, 97 and 98; in play the labels are left as they are, since
	 * draw does not show them then.
	 */
	private void updateStatusText() {
		if (state == 1) {
			statusLabel.position = new Vec3(400, 260, 0);
			hintLabel.position = new Vec3(400, 210, 0);
			statusLabel.setText("connecting");
			hintLabel.setText("trying to find server");
		} else if (state == 4) {
			statusLabel.position = new Vec3(400, 260, 0);
			hintLabel.position = new Vec3(400, 210, 0);
			statusLabel.setText("game ready");
			hintLabel.setText("tap to begin the battle");
		} else if (state == 97) {
			statusLabel.position = new Vec3(400, 260, 0);
			hintLabel.position = new Vec3(400, 210, 0);
			statusLabel.setText("you won!");
			hintLabel.setText("you are the spin master");
		} else if (state == 98){
			statusLabel.position = new Vec3(400, 260, 0);
			hintLabel.position = new Vec3(400, 210, 0);
			statusLabel.setText("you lost!");
			hintLabel.setText("better luck next time");
		}
	}
	
	@Override
	public void onShow() {
		
	}
	
	@Override
	public void update(final long deltaTime) {
		// push previous position
		world.leftTrajectory.previousPosition.set(previousPosition);
		world.leftTrajectory.position.set(myPosition);
		
		hud.update(deltaTime);
		
		if (slideState == 1) {
			float height = messageStrip.height;
			if (slideTarget == 1) {
				// 0.5 px per ms, never past the target. A 16 ms frame moves 8 px, equal to the snap
				// tolerance, so the strip lands on the target.
				height = Math.max(slideTarget, height - (deltaTime * 0.5f));
				if (Math.abs(height-slideTarget) <= 8) {
					slideState = 0;
					messageStrip.setHeight(slideTarget);
				} else {
					messageStrip.setHeight(height);
				}
			} else {
				// Moves toward the target from either side at 0.5 px per ms; opening from 1 to 300
				// takes about 598 ms.
				if (height < slideTarget) {
					height = Math.min(slideTarget, height + (deltaTime * 0.5f));
				} else if (height > slideTarget) {
					height = Math.max(slideTarget, height - (deltaTime * 0.5f));
				}
				
				if (Math.abs(height-slideTarget) <= 8) {
					// Reaching an open target stops the animation with slideState 2, which lets
					// draw show the labels.
					slideState = 2;
					messageStrip.setHeight(slideTarget);
				} else {
					if (height < 0) {
						slideState = 0;
						messageStrip.setHeight(slideTarget);
					}
					messageStrip.setHeight(height);
				}
			}
		}
		
		switch (state) {
			case 1: {
				processInbox();
				
				// The inbox may have just moved the scene to ready; then no greeting is sent this
				// frame.
				if (state == 1) {
					elapsedTime += deltaTime;
					// Resends the greeting about every half second until the server's greeting
					// arrives.
					if (elapsedTime > 500) {
						outMessage.type = 0;
						sendPacket(outMessage);
						elapsedTime = 0;
					}
				}
			} break;
			case 4: {
				processInbox();
				
				if (tapped) {
					elapsedTime = elapsedTime  + deltaTime;
					// After a tap, resends ready about every second until the first game update
					// switches to play.
					if (elapsedTime > 1000) {
						outMessage.type = 1;
						sendPacket(outMessage);
						elapsedTime = 0;
					}
				}
			} break;
			case 6: {
				// Incremented before sending, so the first play packet carries sequence 1.
				sendSequence++;
				processInbox();
	
				NetMessage outMessage = this.outMessage;
				long sequence = sendSequence;
				long updateTime = lastUpdateTime;
				Vec3 pos = myPosition;
				Vector events = playField.drainEvents(lastAckedTick);
				
				outMessage.type = 3;
				outMessage.clientSequence = sequence;
				// clientAck carries the hostSequence of the newest update applied here.
				outMessage.clientAck = updateTime;
				// The position vector is created on first use and reused after that.
				if (outMessage.clientPosition == null) {
					outMessage.clientPosition = Vec3.zero();
				}
				outMessage.clientPosition.x = pos.x;
				outMessage.clientPosition.y = pos.y;
				if (events != null) {
					outMessage.events = events;
				} else {
					outMessage.events = null;
				}
				
				sendPacket(outMessage);
				// A side with no health left ends the match once this packet has told the server.
				if (world.leftTrajectory.health <= 0 || world.rightTrajectory.health <= 0) {
					// When both sides are out at once this side loses, because left health is
					// checked first.
					state = world.leftTrajectory.health <= 0 ? 98 : 97;
					updateStatusText();
					slideState = 1;
					slideTarget = 300;
					// The break skips playField.update, so the field stops moving once the result
					// shows.
					break;
				}
				
				playField.update(deltaTime);
			} break;
		}
	}
	
	@Override
	public void onEvent(NetMessage info) {
		synchronized (inboxLock) {
			try {
				// Runs on the receiver thread.
				inboxQueue.put(info);
			} catch (InterruptedException exc) {
				DebugLog.error("Interrupted blocking on input queue.", exc);
			}
		}
	}
	
	/**
	 * Builds everything update and draw use and resets all sequence counters to 0, so a fresh
	 * connection accepts server updates and events from sequence 1 up. If opening the socket
	 * fails, only a debug line is logged and the socket, outgoing message and listener are not
	 * replaced.
	 */
	public void connect(InetAddress address) {
		serverAddress = address;
		
		world = new MatchState();
		playField = new GameScene(Vec3.zero(), world, 1);
		this.addActor(playField);
		
		hud = new HealthHud(world);
		this.addActor(hud);
		
		emptyBackdrop = new Sprite();
		overlayStrip = new Sprite(
			R.drawable.overlayer2, 
			new Vec3(-1, 0, 0),
			Vec3.zero(), 
			801, 
			480);
		
		messageStrip = new Sprite(
			R.drawable.messagestrip, 
			new Vec3(400, 240, 0), 
			Vec3.zero(), 
			800, 
			1);
		messageStrip.centered = true;
		statusLabel = new TextSprite(
			new Vec3(400, 260, 0), 
			Vec3.zero(), 
			TextureManager.getFontAtlas(), 
			-1, 
			"connecting", 
			1.25f, 
			true);
		statusLabel.drawCentered = true;
		hintLabel = new TextSprite(
				new Vec3(400, 210, 0), 
				Vec3.zero(), 
				TextureManager.getFontAtlas(), 
				-1, 
				"trying to find server", 
				0.75f, 
				true);
		hintLabel.drawCentered = true;
		
		state = 1;
		
		try {
			this.socket = new DatagramSocket();
			outMessage = new NetMessage();
			
			receiverThread = new PacketListener(this, this.socket);
			receiverThread.start();
		} catch (SocketException exc) {
			DebugLog.debug("Socket exception when initing client.");
		}
		
		tapped = false;
		
		sendSequence = 0;
		lastUpdateTime = 0;
		lastEventSeq = 0;
		lastAckedTick = 0;
		
		updateStatusText();
		// The strip starts 1 px high and opens to 300; the connecting text waits until it has
		// opened.
		messageStrip.setHeight(1);
		slideState = 1;
		slideTarget = 300;
	}
	
	@Override
	public void draw(final GL10 gl) {
		// The backdrop and HUD draw in orthographic screen space, the play field with perspective
		// and the camera.
		setOrthographic(gl);
		GameRenderer.setColor(1, 1, 1);
		GameRenderer.applyColor(gl);
		emptyBackdrop.draw(gl);
		
		setPerspective(gl);
		applyCamera(gl);
		
		playField.draw(gl);
		
		setOrthographic(gl);
		hud.draw(gl);
		
		GameRenderer.resetColor(gl);
		GameRenderer.applyColor(gl);
		
		// During play the strip shows only while animating. Otherwise the labels wait until the
		// strip has stopped.
		if (state == 6) {
			if (slideState == 1) {
				messageStrip.draw(gl);
			}
		} else {
			messageStrip.draw(gl);
			if (slideState != 1) {
				statusLabel.draw(gl);
				hintLabel.draw(gl);
			}
		}
		
		// Drawn last so the overlay covers everything else.
		overlayStrip.draw(gl);
	}
	
	@Override
	public boolean accept(String message) {
		// This scene takes no button keys.
		return false;
	}
	
	@Override
	public void onHide() {
		// Leaving ends the match: the closed socket and the interrupt end the listener.
		this.socket.close();
		receiverThread.interrupt();
	}
	
	@Override
	public boolean onClick(int x, int y) {
		boolean dispatched = true;
		// A tap in the ready state starts the repeated ready messages; after a win or loss it
		// sends a scoreboard action with the result. In other states it returns false, leaving the
		// tap unhandled.
		if (state == 4) {
			tapped = true;
		} else if (state == 97) {
			onEvent(ScreenAction.ofScoreboard(ScoreboardScreen.scoreView, true));
		} else if (state == 98) {
			onEvent(ScreenAction.ofScoreboard(ScoreboardScreen.scoreView, false));
		} else {
			dispatched = false;
		}
		return dispatched;
	}
	
	@Override
	public boolean onPress(int x, int y) {
		boolean dispatched = true;
		
		if (state == 6) {
			myPosition.x = (float) x;
			// Touch y is offset by 60: a press at (200, 100) puts this side at (200, 160). Presses
			// count only during play.
			myPosition.y = (float) y+60;
		} else {
			dispatched = false;
		}
		
		return dispatched;
	}
	
	@Override
	public void onDispose() {
		this.socket.close();
	}
	
	@Override
	public boolean onDrag(int x, int y) {
		boolean dispatched = false;
		if (state == 6) {
			// Keeps the old position before taking the new one, so update can pass both to
			// world.leftTrajectory.
			previousPosition.x = myPosition.x;
			previousPosition.y = myPosition.y;
			myPosition.x = (float) x;
			myPosition.y = (float) y+60;
		}
		return dispatched;
	}
	
	@Override
	public boolean onRelease(int x, int y) {
		return false;
	}
}
