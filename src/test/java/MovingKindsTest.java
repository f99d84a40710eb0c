/*
 * Meets each moving kind in its own room within one game started once in play(): patrols, a guard,
 * a bomb, a spawner, a trap, a sinking platform, a plate with its bridge, a lion and a gorilla.
 * Each test warps into its room, then samples positions, headings, map cells or counters tick by
 * tick until the expected event shows up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every kind of moving thing the game updates each tick, met in its room. */
public class MovingKindsTest {

   @BeforeClass
   public static void play() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
   }

   /**
    * The slot arrays hold indices into cellAnims, and the value found there is used as an actor
    * index into actorX.
    */
   private static int spriteOf(String slots, int i) {
      return GameHost.at("cellAnims", GameHost.at(slots, i));
   }

   private static int direction(String slots, int i) {
      return ((Number) GameHost.call("getCellOffset", GameHost.at(slots, i))).intValue();
   }

   @Test
   public void patrolAndGuardTurnOnTheirTurnTilesAndTheBombGoesOff() {
      GameHost.warp(0x40);
      boolean patrolTurned = false;
      boolean guardTurned = false;
      boolean exploded = false;
      int patrolDir = direction("patrolSlots", 0);
      int guardDir = direction("guardSlots", 0);
      int minX = 999;
      int maxX = -1;
      for (int i = 0; i < 130; i++) {
         GameHost.ticks(1);
         patrolTurned |= direction("patrolSlots", 0) != patrolDir;
         guardTurned |= direction("guardSlots", 0) != guardDir;
         exploded |= GameHost.at("bombFlags", 0) != 0;
         int x = GameHost.at("actorX", spriteOf("guardSlots", 0));
         minX = Math.min(minX, x);
         maxX = Math.max(maxX, x);
      }
      assertTrue(patrolTurned);
      assertTrue(guardTurned);
      // 11 and 77 px are cells 1 and 7; a span of at least 44 px means the guard crossed four
      // cells.
      assertTrue(minX >= 11 && maxX <= 77 && maxX - minX >= 44); // between (1, 3) and (6, 3)
      assertTrue(exploded);
   }

   @Test
   public void slowPatrolMovesEveryOtherTickAndTurnsAtTheWall() {
      GameHost.warp(0x30);
      int slow = spriteOf("patrolSlots", 0);
      int moves = 0;
      int x = GameHost.at("actorX", slow);
      for (int i = 0; i < 22; i++) {
         GameHost.ticks(1);
         int next = GameHost.at("actorX", slow);
         // At most one pixel per tick; 11 px over 22 ticks means it moves on every other tick.
         assertTrue(Math.abs(next - x) <= 1);
         moves += Math.abs(next - x);
         x = next;
      }
      assertEquals(11, moves);
      // From (5, 0) heading right, it turns at the room's edge.
      GameHost.until("turned", 80, () -> direction("patrolSlots", 0) == 1);
      assertEquals(77, GameHost.at("actorX", slow));
   }

   @Test
   public void spawnerFiresAndTheTrapGivesWayUnderThePlayer() {
      GameHost.warp(0x41);
      // A negative timer is taken as the spawner firing.
      GameHost.until("spawner firing", 20, () -> GameHost.at("spawnerTimers", 0) < 0);
      GameHost.walkTo(4, 3);
      GameHost.walkTo(4, 1);
      assertEquals(22, GameHost.playerZ()); // up on the trap
      // Layer 1 of cell (4, 1) reads 255 while the trap is open and 254 once it closes, and the
      // player's height drops from 22 to 11 in between.
      GameHost.until("trap open", 30, () -> GameHost.tile(4, 1, 1) == 255);
      GameHost.until("fallen through", 10, () -> GameHost.playerZ() == 11);
      GameHost.until("trap closed", 30, () -> GameHost.tile(4, 1, 1) == 254);
   }

   @Test
   public void sinkingPlatformDropsAwayUnderThePlayer() {
      GameHost.warp(0x51);
      GameHost.walkTo(2, 3);
      GameHost.walkTo(2, 1);
      assertEquals(22, GameHost.playerZ()); // up on the platform
      GameHost.until("sunk", 40, () -> GameHost.tile(2, 1, 1) == 255);
      GameHost.until("fallen", 20, () -> GameHost.playerZ() == 11);
   }

   @Test
   public void plateHoldsTheBridgeOnlyWhilePressed() {
      GameHost.warp(0x51);
      assertEquals(255, GameHost.tile(4, 3, 1));
      GameHost.walkTo(0, 5);
      GameHost.walkTo(2, 5);
      // Standing on the plate at (2, 5) makes the bridge cells (4, 3) and (4, 2) read 254;
      // stepping back to (1, 5) empties (4, 3) again within five ticks.
      GameHost.until("bridge", 5, () -> GameHost.tile(4, 3, 1) == 254 && GameHost.tile(4, 2, 1) == 254);
      GameHost.walkTo(1, 5);
      GameHost.until("bridge gone", 5, () -> GameHost.tile(4, 3, 1) == 255);
   }

   @Test
   public void lionPacesBetweenTurnTilesAndCatchesThePlayerInItsLane() {
      GameHost.warp(0x42);
      int lion = GameHost.getInt("lionSprite");
      int minX = 999;
      int maxX = -1;
      for (int i = 0; i < 90; i++) {
         GameHost.ticks(1);
         int x = GameHost.at("actorX", lion);
         minX = Math.min(minX, x);
         maxX = Math.max(maxX, x);
      }
      // A span of at least 33 px is three cells of pacing, kept within x 11 to 77.
      assertTrue(minX >= 11 && maxX <= 77 && maxX - minX >= 33);
      GameHost.walkTo(2, 3);
      GameHost.walkTo(2, 6);
      // Mode 4 is the state HazardTest waits for on spikes; here the lion must reach the player in
      // its lane within 150 ticks.
      GameHost.until("caught", 150, () -> GameHost.getInt("mode") == 4);
   }

   @Test
   public void gorillaDropsSomethingBesideThePlayer() {
      GameHost.warp(0x44);
      // The gorilla's frame is measured to the edges of its parts: the first sticks out 2 px on
      // the left of the body, the second 2 px on the right.
      GameHost.call("selectImageBank", 2);
      int[] bounds = new int[4];
      GameHost.call("updateFrameBounds", new int[] {4, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0}, bounds);
      assertArrayEquals(new int[] {34, 50, 17, 46}, bounds);
      // A throw is seen when bossCell turns non-negative while bossState is 0; its drop point must
      // then lie within one cell of the player on both axes.
      GameHost.until("thrown", 150, () -> GameHost.getInt("bossCell") >= 0 && GameHost.getInt("bossState") == 0);
      assertTrue(Math.abs(GameHost.getInt("bossX") - GameHost.playerCellX()) <= 1);
      assertTrue(Math.abs(GameHost.getInt("bossY") - GameHost.playerCellY()) <= 1);
      GameHost.until("landed", 30, () -> GameHost.getInt("bossState") != 0);
   }
}
