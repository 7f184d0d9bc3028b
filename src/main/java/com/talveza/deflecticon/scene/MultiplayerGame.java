package com.talveza.deflecticon.scene;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.DebugLog;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.main.Deflecticon;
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

/**
 * Scene for a two-device match over UDP: waits for a peer, exchanges greeting and ready messages,
 * then trades one state packet per frame while in game.
 */
public final class MultiplayerGame extends BaseScene implements StringFilter, EventListener, InputListener {
	// values for this.phase
	private int phase;
	
	/**
	 * Holds at most 10 received messages; put() waits while it is full, and it does so inside the
	 * same lock processInbox takes.
	 */
	private ArrayBlockingQueue inbox = new ArrayBlockingQueue(10);
	
	private Object lock = new Object();
	private boolean started = false;
	private boolean firstPacket = true;
	
	private String ipAddress;

	private PacketListener listener;
	private long sequence;
	private long remoteSeq;
	private long lastEventSeq;
	private long remoteStamp;
	private Vector remoteEvents;
	
	private Sprite background;
	
	private GameScene world;
	private HealthHud hud;
	
	private DatagramSocket socket;
	private DatagramPacket packet;

	private NetMessage outgoing;
	
	private InetAddress remoteAddress;
	private int remotePort;
	
	// overlay and message
	private Sprite overlay;
	private Sprite messageStrip;
	private TextSprite waitLabel;
	private TextSprite ipLabel;
	// vars for running animation
	private int animState = 0;
	/**
	 * Height the message strip grows or shrinks to: 300 when the screen opens, 0 when the round
	 * starts.
	 */
	private int targetY = 300;
	
	// reusable vectors
	private Vec3 pointer = new Vec3(400,240,0);
	private Vec3 prevPointer = new Vec3(400,240,0);
	private Vec3 origin = Vec3.zero();
	
	private MatchState state;
	
	public MultiplayerGame () {
		super(12);
		this.addTouchHandler(this);
	}
	
	@Override
	public final void onShow() {
	
	}
	
	@Override
	public final void update(long delta) {
		hud.update(delta);
		
		// State 1 means the strip is sliding, never past its target. At 0.5 per delta unit, a delta
		// of 16 moves it 8, the same as the snap tolerance below.
		if (animState == 1) {
			float y = messageStrip.height;
			if (targetY == 1) {
				y = Math.max(targetY, y - delta * 0.5f);
				if (Math.abs(y - targetY) <= 8) {
					animState = 0;
					messageStrip.setHeight(targetY);
				} else {
					messageStrip.setHeight(y);
				}
			} else {
				if (y < targetY) {
					y = Math.min(targetY, y + delta * 0.5f);
				} else if (y > targetY) {
					y = Math.max(targetY, y - delta * 0.5f);
				}
				if (Math.abs(y - targetY) <= 8) {
					// State 2 keeps the strip parked at its target. draw() shows the labels only
					// when the state is not 1.
					animState = 2;
					messageStrip.setHeight(targetY);
				} else {
					if (y < 0) {
						animState = 0;
						messageStrip.setHeight(targetY);
					}
					messageStrip.setHeight(y);
				}
			}
		}
		
		switch (phase) {
			case PHASE_WAIT: {
				this.processInbox();
				break;
			}
			case PHASE_CONNECTED: {
				this.processInbox();
				break;
			}
			case PHASE_INGAME: {
				// send a packet
				NetMessage packet = outgoing;
				
				// The packet carries our sequence and the last remote sequence applied (hostAck), so
				// the peer can see what arrived.
				final long mySeq = sequence;
				final long theirSeq = remoteSeq;
				final MatchState state = this.state;
				final GameScene world = this.world;
				
				// collect the world events since the last remote stamp and dispatch them
				Vector events = world.drainEvents(remoteStamp);
				packet.type = 2;
				packet.hostSequence = mySeq;
				packet.hostAck = theirSeq;
				packet.events = events;
				// The outgoing message is reused every frame, so its position vector is allocated
				// only once.
				if (packet.position == null) {
					packet.position = Vec3.zero();
				}
				// Reads the trajectory before the pointer is copied in below, so the peer receives
				// the previous frame's paddle position.
				packet.position.x = state.leftTrajectory.position.x;
				packet.position.y = state.leftTrajectory.position.y;
				if (events != null) {
					packet.events = events;
				} else {
					packet.events = null;
				}
				this.sendPacket(packet);
				// A side with no health left ends the match once this packet has told the peer.
				if (state.leftTrajectory.health <= 0 || state.rightTrajectory.health <= 0) {
					phase = state.leftTrajectory.health <= 0 ? PHASE_LOSE : PHASE_WIN;
					this.showStatus();
					animState = 1;
					targetY = 300;
					break;
				}
				
				this.processInbox();
				// Advanced only after sending, so the first in-game packet carries the sequence
				// passed to startRound.
				sequence++;
				
				// apply left samples
				state.leftTrajectory.previousPosition.set(prevPointer);
				state.leftTrajectory.position.set(pointer);
				
				world.update(delta);
				break;
			}
		}
	}
	
	@Override
	public final void onEvent(NetMessage event) {
		// inbox here
		synchronized (lock) {
			try {
				inbox.put(event);
			} catch (InterruptedException e) {
				DebugLog.error("Interrupted blocking on input queue.", e);
			}
		}
	}
	
	@Override
	public final void draw(GL10 gl) {
		// Background and HUD are drawn in screen space, and the world in perspective between them.
		// The overlay goes last so it covers everything.
		this.setOrthographic(gl);
		GameRenderer.setColor(1, 1, 1);
		GameRenderer.applyColor(gl);
		background.draw(gl);
		// draw game
		this.setPerspective(gl);
		this.applyCamera(gl);
		world.draw(gl);
		this.setOrthographic(gl);
		hud.draw(gl);
		GameRenderer.resetColor(gl);
		GameRenderer.applyColor(gl);
		if (phase == PHASE_INGAME) {
			if (animState == 1) {
				messageStrip.draw(gl);
			}
		} else {
			messageStrip.draw(gl);
			if (animState != 1) {
				waitLabel.draw(gl);
				ipLabel.draw(gl);
			}
		}
		overlay.draw(gl);
	}
	
	@Override
	public final boolean accept(String action) {
		return false;
	}

	@Override
	public final void onHide() {
		// Leaving ends the match: the listener stops and the port is free for the next host.
		if (socket != null) {
			socket.close();
			// The listener may be blocked in onEvent's put; the interrupt frees it, and the port is
			// free once it has ended.
			listener.interrupt();
			try {
				listener.join();
			} catch (InterruptedException e) {
				DebugLog.error("Interrupted waiting for the listener to end.", e);
			}
		}
	}
	
	private void showStatus() {
		if (phase == PHASE_WAIT) {
			waitLabel.position = new Vec3(400,260,0);
			ipLabel.position = new Vec3(400,210,0);
			waitLabel.setText("wait for enemy");
			ipLabel.setText("internal ip: " + ipAddress);
		} else if (phase == PHASE_CONNECTED) {
			waitLabel.position = new Vec3(400,260,0);
			ipLabel.position = new Vec3(400,210,0);
			waitLabel.setText("player connected");
			ipLabel.setText("prepare for battle");
		} else if (phase == PHASE_NO_NETWORK) {
			waitLabel.position = new Vec3(400,260,0);
			ipLabel.position = new Vec3(400,210,0);
			waitLabel.setText("no wifi connection");
			ipLabel.setText("connect to wifi router");
		} else if (phase == PHASE_WIN) {
			waitLabel.position = new Vec3(400,260,0);
			ipLabel.position = new Vec3(400,210,0);
			waitLabel.setText("you won!");
			ipLabel.setText("you are the spin master");
		} else if (phase == PHASE_LOSE) {
			waitLabel.position = new Vec3(400,260,0);
			ipLabel.position = new Vec3(400,210,0);
			waitLabel.setText("you lost!");
			ipLabel.setText("better luck next time");
		}
	}
	
	public final void setup(int rightScore, int speed) {
		state = new MatchState();
		// Packets left from an earlier match must not pick the peer.
		inbox.clear();
		state.rightScore = rightScore;
		state.speed = speed;
		world = new GameScene(Vec3.zero(), state, 0);
		this.addActor(world);
		hud = new HealthHud(state);
		this.addActor(hud);
		background = new Sprite();
		overlay = new Sprite(R.drawable.overlayer2, new Vec3(-1, 0, 0), Vec3.zero(), 800 + 1, 480);
		messageStrip = new Sprite(R.drawable.messagestrip, new Vec3(400,240,0), Vec3.zero(), 800, 1);
		messageStrip.centered = true;
		waitLabel = new TextSprite(new Vec3(400,260,0), Vec3.zero(), TextureManager.getFontAtlas(), -1, "wait for enemy", 1.25f, true);
		waitLabel.drawCentered = true;
		ipLabel = new TextSprite(new Vec3(400,210,0), Vec3.zero(), TextureManager.getFontAtlas(), -1, "internal ip: ", 0.75f, true);
		ipLabel.drawCentered = true;
		// network stuff inits here
		// inform user we need wifi connection
		ConnectivityManager connManager = (ConnectivityManager) Deflecticon.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean networkAvailable = wifi.isConnectedOrConnecting();
		if (!networkAvailable) {
			// message it says wifi offline
			phase = PHASE_NO_NETWORK;
		} else {
			WifiManager wm = (WifiManager) Deflecticon.getActivity().getSystemService(Context.WIFI_SERVICE);
			int ip = wm.getConnectionInfo().getIpAddress();
			// The int from WifiManager has the first octet in its low byte. For example 0x0501A8C0
			// prints 192.168.1.5. The mask after each shift keeps octets of 128 and above in
			// 0..255.
			ipAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
			phase = PHASE_WAIT;
			sequence = 1;
			try {
				// Bound to fixed port 22133, so the peer must send here. Without the socket no
				// listener starts.
				socket = new DatagramSocket(22133);
				outgoing = new NetMessage();
				listener = new PacketListener(this, socket);
				listener.start();
			} catch (SocketException e) {
				DebugLog.debug("Socket exception when initing client");
			}
		}
		// Runs on both network paths. firstPacket becomes true again, so the next message received
		// picks the peer afresh.
		remoteSeq = 0;
		lastEventSeq = 0;
		remoteStamp = 0;
		started = false;
		firstPacket = true;
		showStatus();
		// The strip starts 1 high and opens to 300 to show the waiting message.
		messageStrip.setHeight(1);
		animState = 1;
		targetY = 300;
	}
	
	@Override
	public final boolean onDrag(int x, int y) {
		if (phase == PHASE_INGAME) {
			prevPointer.y = pointer.y;
			prevPointer.x = pointer.x;
			pointer.x = x;
			// Touch y is stored shifted 60 up. prevPointer keeps the sample before the latest one.
			pointer.y = y + 60;
		}
		return false;
	}

	@Override
	public final boolean onPress(int x, int y) {
		boolean consumed = false;
		// pass touch events to board
		if (phase == PHASE_INGAME) {
			pointer.x = x;
			pointer.y = y + 60;
			consumed = true;
		}
		return consumed;
	}
	
	@Override
	public final boolean onClick(int x, int y) {
		// A click is consumed only on the win and lose screens, where it moves on to the
		// scoreboard.
		boolean consumed = true;
		if (phase == PHASE_LOSE) {
			this.onEvent(ScreenAction.ofScoreboard(ScoreboardScreen.scoreView, false));
		} else if (phase == PHASE_WIN) {
			this.onEvent(ScreenAction.ofScoreboard(ScoreboardScreen.scoreView, true));
		} else {
			consumed = false;
		}
		return consumed;
	}
	
	@Override
	public final boolean onRelease(int x, int y) {
		return false;
	}
	
	@Override
	public final void onDispose() {
		
	}
	
	private void sendPacket(NetMessage msg) {
		DebugLog.debug("Sending packet: " + msg.type);
		byte[] packetData = msg.toBytes();
		// remoteAddress is set when the first message arrives. Greeting replies and the in-game
		// phase both come after that, so sends always have a destination.
		packet = new DatagramPacket(packetData, packetData.length, remoteAddress, remotePort);
		try {
			socket.send(packet);
		} catch (IOException e) {
			DebugLog.error("IO Exception sending packet to other", e);
		}
		
	}
	
	private void processInbox() {
		ArrayBlockingQueue input = inbox;
		synchronized (lock) {
			// This thread is the only one that takes from the queue, so take() after the isEmpty
			// check never waits.
			while (!input.isEmpty()) {
				try {
					NetMessage packet = (NetMessage) input.take();
					// Whoever sends first becomes the peer. Later messages from any other address
					// or port are dropped and recycled.
					if (firstPacket) {
						firstPacket = false;
						remoteAddress = packet.getSender();
						remotePort = packet.getSenderPort();
						DebugLog.debug("Setting address: " + remoteAddress + " : " + remotePort);
					} else if (!isFromPeer(packet)) {
						DebugLog.debug("Ignoring packet from " + packet.getSender() + " : " + packet.getSenderPort());
						packet.recycle();
						continue;
					}
					// handle it!
					switch (packet.type) {
						case 0:
							DebugLog.debug("Received greeting");
							// reply to the greeting
							outgoing.type = 0;
							outgoing.value = state.speed;
							this.sendPacket(outgoing);
							// now move to phase connected
							if (phase == PHASE_WAIT) {
								phase = PHASE_CONNECTED;
								this.showStatus();
							}
							break;
						case 1:
							DebugLog.debug("Received ready");
							// Matches both waiting and connected. The end and no-network phases
							// are above this range and cannot restart a round.
							if (phase <= PHASE_CONNECTED) {
								phase = PHASE_INGAME;
								world.startRound(sequence);
								this.showStatus();
								animState = 1;
								targetY = 0;
							}
							break;
						case 3:
							this.applyUpdate(packet);
							break;
					}
					packet.recycle();
				} catch (InterruptedException e) {
					DebugLog.error("Interrupted blocking on input queue.", e);
				}
			}
		}
	}
	
	private boolean isFromPeer(NetMessage packet) {
		return remoteAddress != null && remoteAddress.equals(packet.getSender())
				&& remotePort == packet.getSenderPort();
	}
	
	private void applyUpdate(NetMessage packet) {
		// Messages with a tick at or below the last one applied are ignored, so duplicates and
		// late arrivals are dropped.
		if (packet.clientSequence > remoteSeq) {
			// parse it and discard old info
			remoteSeq = packet.clientSequence;
			remoteStamp = packet.clientAck;
			// right player sample update
			state.rightTrajectory.previousPosition.set(state.rightTrajectory.position);
			// The peer's position comes in clientPosition and is mirrored across the 800-wide
			// board. For example x=100 arrives as 700, and depth is fixed at -1024.
			state.rightTrajectory.position.x = 800.0f - packet.clientPosition.x;
			state.rightTrajectory.position.y = packet.clientPosition.y;
			state.rightTrajectory.position.z = -1024.0f;
			// ball updates
			remoteEvents = packet.events;
			int numEvents = remoteEvents != null ? remoteEvents.size() : 0;
			for (int i = 0; i < numEvents; i++) {
				GameEvent next = (GameEvent) remoteEvents.get(i);
				// Events already applied (sequence at or below lastEventSeq) are skipped when the
				// same event is resent.
				if (next != null && next.sequence > lastEventSeq) {
					// mirror the remote ball state onto this side of the board
					if (next.type == GameEvent.PADDLE_HIT || next.type == GameEvent.BARRIER_HIT) {
						// Mirrors ball state into our frame: x becomes 800-x, z becomes -1024-z
						// (so -200 becomes -824), and the x and z velocities change sign.
						world.ball.position.x = 800.0f - next.position.x;
						world.ball.position.y = next.position.y;
						world.ball.position.z = -1024.0f - next.position.z;
						world.ball.motion.x = next.velocity.x * -1;
						world.ball.motion.y = next.velocity.y;
						world.ball.motion.z = next.velocity.z * -1;
						world.ball.velocity.x = next.spin.x * -1;
						world.ball.velocity.y = next.spin.y;
					}
					if (next.type == GameEvent.BARRIER_HIT) {
						world.reflect(world.ball);
						state.rightTrajectory.health -= 10;
					} else if (next.type == GameEvent.PADDLE_HIT) {
						world.onPaddleHit(world.ball);
					}
					lastEventSeq = next.sequence;
				}
			}
		}
	}
	
	// phases for client
	private static final int PHASE_WAIT = 0;
	private static final int PHASE_CONNECTED = 1;
	private static final int PHASE_INGAME = 2;
	/**
	 * The end and no-network phases sit far above the in-game phase, so the phase <=
	 * PHASE_CONNECTED check leaves them out.
	 */
	private static final int PHASE_WIN = 97;
	private static final int PHASE_LOSE = 98;
	private static final int PHASE_NO_NETWORK = 99;
}
