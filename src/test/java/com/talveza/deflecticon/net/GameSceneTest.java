/*
 * Checks how GameScene settles the ball reaching either wall of the court and how its hit and miss
 * events wait in the outgoing queue until acknowledged. The scene is built on a MatchState with
 * speed 2 and a round started. arrive places the ball at a chosen point with a chosen travel along
 * z and no spin, then runs one 20 ms update, so each step judges exactly one wall contact.
 */
package com.talveza.deflecticon.net;

import static org.junit.Assert.assertEquals;

import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

/** The court of a match: each side judges the ball at its own wall and queues what it judged. */
@RunWith(RobolectricTestRunner.class)
public class GameSceneTest {

  private static void arrive(GameScene world, float x, float y, float z, float travelZ) {
    world.ball.position = new Vec3(x, y, z);
    world.ball.motion = new Vec3(0, 0, travelZ);
    world.ball.velocity = Vec3.zero();
    // With travel 0.5 one update of 20 moves z by 10, so a start of -5 ends at 5, the position the
    // hit event records.
    world.update(20);
  }

  @Test
  public void nearWallJudgesHitsAndMissesAndKeepsEventsUntilAcknowledged() throws Exception {
    Host.prepareDevice(true);
    Host.start(Host.launch());
    MatchState state = new MatchState();
    state.speed = 2;
    GameScene world = new GameScene(Vec3.zero(), state, 1);
    world.startRound(0);

    // A hit while the paddle sweeps 20 to the right: turned, 0.2 faster, with the sweep as spin.
    state.leftTrajectory.previousPosition.x = 380;
    arrive(world, 420, 250, -5, 0.5f);
    // The 0.5 travel toward the near wall comes back as 0.7 away from it.
    assertEquals(-0.7f, world.ball.motion.z, 1e-6);
    assertEquals(0.0006f, world.ball.velocity.x, 1e-7);
    assertEquals(100, state.leftTrajectory.health);

    // A miss costs 10 and sends the ball back at the round's speed.
    arrive(world, 100, 100, -5, 0.5f);
    assertEquals(90, state.leftTrajectory.health);
    assertEquals(-0.9f, world.ball.motion.z, 1e-6);

    // The far wall only bounces.
    arrive(world, 400, 240, -1020, -0.5f);
    // From -1020 the update moves z by -10 to -1030, and the reflection lands at -1018. That puts
    // the far wall at -1024, and the travel flips to +0.5 with no health lost.
    assertEquals(-1018, world.ball.position.z, 1e-3);
    assertEquals(0.5f, world.ball.motion.z, 1e-6);
    assertEquals(90, state.leftTrajectory.health);

    // Draining with acknowledgement 0 removes nothing and returns the hit and the miss in order;
    // the far-wall bounce queued no event.
    Vector events = world.drainEvents(0);
    assertEquals(2, events.size());
    GameEvent hit = (GameEvent) events.get(0);
    GameEvent miss = (GameEvent) events.get(1);
    assertEquals(GameEvent.PADDLE_HIT, hit.type);
    assertEquals(5, hit.position.z, 1e-3);
    assertEquals(0.5f, hit.velocity.z, 1e-6);
    assertEquals(0.0006f, hit.spin.x, 1e-7);
    assertEquals(GameEvent.BARRIER_HIT, miss.type);
    assertEquals(2, miss.sequence);
    // Each stays until the peer acknowledges the packet that first carries it: tick 2, then 3.
    assertEquals(1, world.drainEvents(2).size());
    assertEquals(0, world.drainEvents(3).size());
  }
}
