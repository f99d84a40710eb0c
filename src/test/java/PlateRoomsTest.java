/*
 * Checks the holes next to the pressure plates in rooms 0x51 and 0x30. One game is started once
 * for the whole class, so each test warps into its own room before it checks anything. A hole
 * counts as covered while its entry in the pendingLocked array is true. Walking into an open hole
 * is followed through the mode value, which goes to a death mode and then back to 0 once the room
 * restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The holes beside the plates: 54 and 58 in room 0x51 (plate 53), 54 in room 0x30 (plate 122). */
public class PlateRoomsTest {

   @BeforeClass
   public static void play() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
   }

   /**
    * Index 0 or 1 picks which pendingLocked entry is read; room 0x51 uses both and room 0x30 only
    * index 0.
    */
   private static boolean covered(int piece) {
      return ((boolean[]) GameHost.get("pendingLocked"))[piece];
   }

   /**
    * Waits up to 40 ticks for the given mode, then up to 120 ticks for mode 0, so the next walk
    * starts in a room that is playing again.
    */
   private static void dies(int mode) {
      GameHost.until("death", 40, () -> GameHost.getInt("mode") == mode);
      GameHost.until("room restarted", 120, () -> GameHost.getInt("mode") == 0);
   }

   @Test
   public void openHolesKillAt54AtOnceAndAt58ByDrowning() {
      GameHost.warp(0x51);
      GameHost.walkTo(0, 1);
      // The key is held rather than pressed so the player keeps walking into the hole until dying;
      // releasing it afterwards keeps it out of the next walk.
      GameHost.screen.keyPressed(GameHost.right);
      dies(4);
      GameHost.screen.keyReleased(GameHost.right);

      GameHost.walkTo(0, 7);
      GameHost.walkTo(2, 7);
      GameHost.walkTo(2, 6);
      GameHost.screen.keyPressed(GameHost.right);
      dies(6);
      GameHost.screen.keyReleased(GameHost.right);
   }

   @Test
   public void plate53CoversTheHolesWhileHeldAndCatchesTheCrateIn58() {
      GameHost.warp(0x51);
      int lives = GameHost.getInt("lives");
      // The crate at (3, 5) pushed down drops into the 58 hole.
      GameHost.walkTo(3, 3);
      GameHost.walkTo(3, 4);
      GameHost.screen.keyPressed(GameHost.down);
      GameHost.until("crate in the hole", 40, () -> GameHost.tile(3, 6, 0) == 254);
      GameHost.screen.keyReleased(GameHost.down);
      int crate = 0;
      // Finds the first actor of kind 93, the crate; actorZ is read by that actor's slot, not by
      // this index.
      while (GameHost.at("actorKind", crate) != 93) {
         crate++;
      }
      int slot = GameHost.at("actorSlot", crate);
      GameHost.until("crate down", 10, () -> GameHost.at("actorZ", slot) == 0);
      // A crate lying in the 58 hole covers neither entry.
      assertFalse(covered(0) || covered(1));

      // The crate at (2, 4) pushed onto the plate holds it down.
      GameHost.walkTo(3, 3);
      GameHost.walkTo(2, 3);
      GameHost.screen.keyPressed(GameHost.down);
      GameHost.until("plate held", 40, () -> covered(0) && covered(1));
      GameHost.screen.keyReleased(GameHost.down);
      assertEquals(7, GameHost.at("actorState", crate)); // caught
      // The hole tile still reads 58 while the crate holds the plate.
      assertEquals(58, GameHost.tile(3, 6, 0));

      // Over the covered 54 hole the player lives.
      GameHost.walkTo(0, 3);
      GameHost.walkTo(0, 1);
      GameHost.walkTo(1, 1);
      GameHost.ticks(5);
      // Mode 0 and an unchanged lives count show that crossing the covered hole did not kill.
      assertEquals(0, GameHost.getInt("mode"));
      assertEquals(lives, GameHost.getInt("lives"));
   }

   @Test
   public void plate122CoversItsHoleUntilPressed() {
      GameHost.warp(0x30);
      assertTrue(covered(0));
      GameHost.walkTo(6, 2);
      GameHost.walkTo(2, 2); // over the covered hole
      GameHost.walkTo(2, 4);
      assertEquals(0, GameHost.getInt("mode"));
      // Standing on (2, 5) presses plate 122 and opens the hole within 3 ticks; stepping back off
      // covers it again.
      GameHost.walkTo(2, 5);
      GameHost.until("uncovered", 3, () -> !covered(0));
      GameHost.walkTo(2, 4);
      GameHost.until("covered", 3, () -> covered(0));
   }
}
