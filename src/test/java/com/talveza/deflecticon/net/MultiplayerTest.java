/*
 * Exercises hosting and joining a networked match through the menus and raw UDP on loopback port
 * 22133, a whole host-against-client match in one process, and how each side mirrors, applies and
 * acknowledges the other's ball events. Tests talk to the game with hand-built NetMessages sent
 * from their own DatagramSockets. They read its replies with receive, which skips datagrams of
 * other types. After each test every socket a test opened is closed, along with any socket left by
 * the screens at ids 12 and 13, so the fixed port is free for the next test.
 */
package com.talveza.deflecticon.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.host.Host;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.scene.GameClientScene;
import com.talveza.deflecticon.scene.ScoreboardScreen;
import com.talveza.deflecticon.scene.ScreenAction;
import com.talveza.deflecticon.scene.ScreenActionListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

/** Hosting, joining and a match over UDP, and the rules the match rests on. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

  /**
   * Set by each test that starts the activity; closeSockets only looks into the game's screens
   * when it is set.
   */
  private Host host;
  private final List<DatagramSocket> sockets = new ArrayList<>();

  @After
  public void closeSockets() throws Exception {
    if (host != null) {
      // Reaches through the activity's renderer and game into the screen map by reflection; a
      // screen at id 12 or 13 that never opened a socket has null there and is skipped.
      Map<?, ?> screens = (Map<?, ?>) Host.read(Host.read(Host.read(host.activity, "renderer"), "game"), "screens");
      for (int id : new int[] { 12, 13 }) {
        Object socket = Host.read(screens.get(id), "socket");
        if (socket != null) {
          sockets.add((DatagramSocket) socket);
        }
      }
    }
    for (DatagramSocket socket : sockets) {
      socket.close();
    }
  }

  private DatagramSocket socket(int port) throws Exception {
    DatagramSocket socket = new DatagramSocket(port);
    // With a three-second timeout, receive throws SocketTimeoutException instead of hanging the
    // test when an expected datagram never arrives.
    socket.setSoTimeout(3000);
    sockets.add(socket);
    return socket;
  }

  private static void send(DatagramSocket socket, NetMessage message, InetAddress to, int port) throws Exception {
    byte[] bytes = message.toBytes();
    socket.send(new DatagramPacket(bytes, bytes.length, to, port));
  }

  private static NetMessage message(int type) {
    NetMessage message = new NetMessage();
    message.type = type;
    return message;
  }

  /** The next datagram of that type waiting on the socket. */
  private static NetMessage receive(DatagramSocket socket, int type, DatagramPacket packet) throws Exception {
    NetMessage message = new NetMessage();
    // Datagrams of other types are parsed and dropped, and the loop ends in a timeout exception if
    // the wanted type never comes. The caller's packet is left holding the matching datagram, so
    // its address and port name the sender.
    do {
      socket.receive(packet);
      message.parse(packet);
    } while (message.type != type);
    return message;
  }

  private static DatagramPacket packet() {
    // DatagramPacket truncates any datagram longer than this 1024-byte buffer.
    return new DatagramPacket(new byte[1024], 1024);
  }

  /**
   * Lets the start page fly in and taps the title. It then drags the mode strip left three times
   * and taps x 640 to open the multiplayer page. Each 60-frame wait lets a page settle.
   */
  private void openMultiplayerPage() throws Exception {
    host.frames(60);
    host.tap(400, 240);
    host.frames(60);
    for (int i = 0; i < 3; i++) {
      host.drag(700, 240, 550, 240);
    }
    host.tap(640, 240);
    host.frames(60);
  }

  /** Taps keypad keys: digits, '.', 'B' Backspace, 'E' Enter. */
  private void type(String keys) throws Exception {
    for (char key : keys.toCharArray()) {
      // Digits 0 to 4 lie on the row at y 200 and 5 to 9 on y 300, 90 apart from x 90, so '7' taps
      // (270, 300); '.', Backspace and Enter lie on the bottom row at x 90, 370 and 640.
      int digit = key - '0';
      if (key == '.' || key == 'B' || key == 'E') {
        host.tap(key == '.' ? 90 : key == 'B' ? 370 : 640, 400);
      } else {
        host.tap(90 + 90 * (digit % 5), digit < 5 ? 200 : 300);
      }
    }
    // One frame redraws so the recorder's texts show the field's new content.
    host.frame();
  }

  @Test
  public void hostWaitsWithItsAddressAndAGreetingConnects() throws Exception {
    Host.prepareDevice(false);
    host = Host.start(Host.launch());
    openMultiplayerPage();
    host.tap(150, 240);
    host.tap(400, 400);
    host.frames(40);
    // With prepareDevice(false), confirming on the host page reports no wifi.
    assertTrue(host.recorder.texts().contains("no wifi connection"));

    // Another program holds the port: the host waits on, and nothing crashes.
    Host.prepareDevice(true);
    DatagramSocket taken = socket(22133);
    List<Throwable> crashes = new ArrayList<>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions that reach the default handler on any thread are collected in crashes; the old
    // handler is restored in finally so that later tests are unaffected.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    try {
      host.back();
      host.scene().onEvent(ScreenAction.ofScreen(20));
      host.tap(400, 400);
      host.frames(20);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
    assertEquals(List.of(), crashes);
    taken.close();

    host.back();
    host.scene().onEvent(ScreenAction.ofScreen(20));
    host.tap(400, 400);
    host.frames(40);
    // Once the test's socket has released the port, the same retry waits for a peer and shows the
    // loopback address.
    assertTrue(host.recorder.texts().containsAll(List.of("wait for enemy", "internal ip: 127.0.0.1")));

    DatagramSocket peer = socket(0);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // A type 0 greeting from an ephemeral port is answered with a type 0 reply carrying value 2.
    send(peer, message(0), loopback, 22133);
    host.frames(5);
    assertEquals(2, receive(peer, 0, packet()).value);
    assertTrue(host.recorder.texts().contains("player connected"));
    send(peer, message(1), loopback, 22133);
    host.frames(5);
    // The type 1 that follows starts type 2 updates; the first has host sequence 1, and its first
    // event also has sequence 1.
    NetMessage update = receive(peer, 2, packet());
    assertEquals(1, update.hostSequence);
    assertEquals(1, ((GameEvent) update.events.get(0)).sequence);
  }

  @Test
  public void joinTypesTheAddressAndWaitsForTheHost() throws Exception {
    Host.prepareDevice(false);
    // The test holds port 22133 itself, as the server the client will contact.
    DatagramSocket server = socket(22133);
    host = Host.start(Host.launch());
    openMultiplayerPage();
    host.tap(460, 240);
    assertTrue(host.recorder.texts().contains("please input the ip of the server."));
    type("11E");
    // With wifi off, Enter refuses the address and the field empties.
    assertTrue(host.recorder.texts().containsAll(List.of("ip:", "wifi is off, turn it on.")));

    Host.prepareDevice(true);
    type("1127.0.0.1.2.3.45");
    assertTrue(host.recorder.texts().contains("ip: 127.0.0.1.2.3.4"));
    // Backspace removes the trailing 4, and Enter rejects 127.0.0.1.2.3. as invalid, emptying the
    // field again.
    type("BE");
    assertTrue(host.recorder.texts().containsAll(List.of("ip:", "the ip was invalid, please retype.")));
    type("1127.0.0.1E");
    host.frames(40);
    assertTrue(host.recorder.texts().contains("connecting"));

    DatagramPacket packet = packet();
    // The client's greeting arrives as type 0. Replying with value 2 to the packet's source
    // address and port makes it report game ready, and after the tap it sends type 1.
    receive(server, 0, packet);
    NetMessage reply = message(0);
    reply.value = 2;
    send(server, reply, packet.getAddress(), packet.getPort());
    host.frames(5);
    assertTrue(host.recorder.texts().contains("game ready"));
    host.tap(400, 240);
    host.frames(70);
    receive(server, 1, packet);

    // Leaving ends the client's listener.
    Thread listener = (Thread) Host.read(host.scene(), "receiverThread");
    host.back();
    listener.join(3000);
    assertFalse(listener.isAlive());
  }

  /**
   * Draws the standalone client scene into a fresh recorder frame so its own texts can be read,
   * apart from the host's frames.
   */
  private List<String> texts(GameClientScene client) {
    host.recorder.newFrame();
    client.draw(host.recorder.gl);
    return host.recorder.texts();
  }

  @Test
  public void matchOverLoopbackEndsWonOnOneSideAndLostOnTheOther() throws Exception {
    Host.prepareDevice(true);
    host = Host.start(Host.launch());
    // A seeded Random fixes the game's random choices, so the match plays out the same way on each
    // run.
    Deflecticon.random = new Random(7);
    host.scene().onEvent(ScreenAction.ofTarget(4));
    GameClientScene client = new GameClientScene();
    List<ScreenAction> clientActions = new ArrayList<>();
    client.eventHandlers.add((ScreenActionListener) clientActions::add);
    client.connect(InetAddress.getLoopbackAddress());
    sockets.add((DatagramSocket) Host.read(client, "socket"));
    Object match = host.scene();

    // Steps both sides 20 ms at a time, at most 3000 times, and tapping the client through
    // whenever its state is 4. It stops once 40 iterations have had both the host's phase and the
    // client's state above 90. The 1 ms sleep gives the socket threads time to pass datagrams, and
    // running out of iterations fails the assertions below.
    for (int i = 0, after = 0; i < 3000 && after < 40; i++) {
      if ((int) Host.read(client, "state") == 4) {
        client.onClick(400, 240);
      }
      host.step(20);
      client.update(20);
      Thread.sleep(1);
      if ((int) Host.read(match, "phase") > 90 && (int) Host.read(client, "state") > 90) {
        after++;
      }
    }
    List<String> hostTexts = new ArrayList<>(host.recorder.texts());
    boolean hostWon = hostTexts.contains("you won!");
    // Each side must show exactly one outcome, and the client's is the opposite of the host's.
    assertTrue(hostWon || hostTexts.contains("you lost!"));
    assertTrue(texts(client).contains(hostWon ? "you lost!" : "you won!"));

    // A late packet reaches the finished host; it must not pick the next match's peer.
    send(socket(0), message(3), InetAddress.getLoopbackAddress(), 22133);
    Thread.sleep(100);
    host.tap(400, 240);
    assertTrue(host.scene() instanceof ScoreboardScreen);
    client.onClick(400, 240);
    // The client's tap raises an action with value 14, whose completed-run flag is set exactly
    // when the host lost.
    assertEquals(14, clientActions.get(0).getValue());
    assertNotEquals(hostWon, clientActions.get(0).isCompletedRun());

    // Hosting again: a new peer's greeting connects.
    host.scene().onEvent(ScreenAction.ofTarget(4));
    // A greeting from a new ephemeral port must connect, which shows the late type 3 packet did
    // not claim the peer.
    send(socket(0), message(0), InetAddress.getLoopbackAddress(), 22133);
    host.frames(40);
    assertTrue(host.recorder.texts().contains("player connected"));
  }

  /** The peer's return of the ball at its own wall, 100 before it in its own frame. */
  private static GameEvent peerHit() {
    GameEvent hit = new GameEvent(0, 1);
    hit.position = new Vec3(100, 200, -100);
    hit.velocity = new Vec3(0.1f, 0.2f, 0.5f);
    hit.spin = new Vec3(0.001f, 0.002f, 0);
    return hit;
  }

  /**
   * Checks the mirroring of peerHit. Positions are reflected about x 400, so 100 becomes 700. The
   * peer's z of -100 becomes -924, 100 before the far wall at -1024. y is kept, and the x travel
   * and x spin change sign.
   */
  private static void assertMirrored(MatchState state, GameScene world) {
    assertEquals(700, state.rightTrajectory.position.x, 0);
    assertEquals(300, state.rightTrajectory.position.y, 0);
    assertEquals(700, world.ball.position.x, 0);
    assertEquals(200, world.ball.position.y, 0);
    assertEquals(-924, world.ball.position.z, 0);
    assertEquals(-0.1f, world.ball.motion.x, 1e-6);
    assertEquals(0.2f, world.ball.motion.y, 1e-6);
    // Travel toward the far wall, 0.2 faster for the hit.
    assertEquals(-0.7f, world.ball.motion.z, 1e-6);
    assertEquals(-0.001f, world.ball.velocity.x, 1e-9);
    assertEquals(0.002f, world.ball.velocity.y, 1e-9);
  }

  @Test
  public void peerEventsAreMirroredAppliedOnceAndDroppedWhenAcknowledged() throws Exception {
    Host.prepareDevice(true);
    host = Host.start(Host.launch());

    // The client's side: the host's updates with its hit, then its miss.
    GameClientScene client = new GameClientScene();
    client.connect(InetAddress.getLoopbackAddress());
    sockets.add((DatagramSocket) Host.read(client, "socket"));
    GameEvent miss = new GameEvent(0, 2);
    miss.type = GameEvent.BARRIER_HIT;
    // Tick 1 carries the host's hit and tick 2 its miss; update(0) applies what arrived without
    // moving the ball, so positions can be checked exactly.
    for (int tick = 1; tick <= 2; tick++) {
      NetMessage fromHost = new NetMessage(new ArrayBlockingQueue(1));
      fromHost.type = 2;
      fromHost.hostSequence = tick;
      fromHost.position = new Vec3(100, 300, 0);
      fromHost.events.add(tick == 1 ? peerHit() : miss);
      client.onEvent(fromHost);
      client.update(0);
      if (tick == 1) {
        assertMirrored((MatchState) Host.read(client, "world"), (GameScene) Host.read(client, "playField"));
      }
    }
    // On the client the host's side is the right trajectory, and the host's miss takes it from 100
    // to 90.
    assertEquals(90, ((MatchState) Host.read(client, "world")).rightTrajectory.health);

    // The host's side, over UDP from a peer that acknowledges the host's first update.
    host.scene().onEvent(ScreenAction.ofTarget(2));
    MatchState state = (MatchState) Host.read(host.scene(), "state");
    DatagramSocket peer = socket(0);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // The greeting and then type 1 start the host's match toward this peer; each sleep gives the
    // host's receiver thread time to take the datagrams before the scene steps.
    send(peer, message(0), loopback, 22133);
    send(peer, message(1), loopback, 22133);
    Thread.sleep(100);
    host.frames(3);
    // A type 3 update acknowledging host sequence 1 carries the same hit; step(0) applies it, so
    // the host's world must match the client's mirroring exactly.
    NetMessage update = message(3);
    update.clientSequence = 1;
    update.clientAck = 1;
    update.clientPosition = new Vec3(100, 300, 0);
    update.events.add(peerHit());
    send(peer, update, loopback, 22133);
    Thread.sleep(100);
    host.step(0);
    assertMirrored(state, (GameScene) Host.read(host.scene(), "world"));

    // The peer's miss costs its side 10, once however often it is resent.
    update.events.add(miss);
    // Ticks 2 and 3 resend the hit along with the miss under new sequences, yet the miss costs
    // only 10 in total and the host's own side keeps 100.
    for (int tick = 2; tick <= 3; tick++) {
      update.clientSequence = tick;
      send(peer, update, loopback, 22133);
      Thread.sleep(100);
      host.step(0);
    }
    assertEquals(90, state.rightTrajectory.health);
    assertEquals(100, state.leftTrajectory.health);

    // The serve rides every update until the peer has acknowledged the first one.
    DatagramPacket packet = packet();
    NetMessage first = receive(peer, 2, packet);
    assertEquals(1, first.hostSequence);
    assertEquals(1, first.events.size());
    NetMessage last = first;
    // Updates are skipped until sequence 4, whose empty event list shows the acknowledgement
    // removed the serve.
    while (last.hostSequence < 4) {
      last = receive(peer, 2, packet);
    }
    assertEquals(0, last.events.size());
  }
}
