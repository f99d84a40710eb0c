/*
 * Two tests share one game started once in play(); each warps into room 0x51 itself and then
 * checks where its crates end up by position, height and map cell.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ice block and two stacked crates in room 0x51, pushed towards the water. */
public class CrateKindsTest {

   @BeforeClass
   public static void play() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
   }

   /**
    * Returns the actorSlot of the nth matching actor, counting from 0; nth is decremented only on
    * a kind match, so slotOf(28, 2) skips two kind-28 actors and returns the third, and too few
    * matches throw.
    */
   private static int slotOf(int kind, int nth) {
      for (int i = 0; i < GameHost.getInt("actorCount"); i++) {
         if (GameHost.at("actorKind", i) == kind && nth-- == 0) {
            return GameHost.at("actorSlot", i);
         }
      }
      throw new AssertionError("no actor of kind " + kind);
   }

   @Test
   public void iceSlidesOnFromOnePushThenFloatsAndBearsThePlayer() {
      GameHost.warp(0x51);
      int ice = slotOf(29, 0);
      GameHost.walkTo(0, 2);
      // Eight ticks against the ice from cell (0, 2) is a single push; the until below sees it go
      // on to x 44, cell 4, after the key is up.
      GameHost.hold(GameHost.right, 8);
      GameHost.until("afloat in the water", 60, () -> GameHost.at("actorX", ice) == 44 && GameHost.at("actorZ", ice) == 0);
      GameHost.walkTo(4, 2);
      GameHost.ticks(5);
      assertEquals(0, GameHost.getInt("mode"));
      assertEquals(3, GameHost.getInt("lives"));
      // Height 11 is one 11 px layer up: the player stands on the floating ice, with mode 0 and no
      // life lost.
      assertEquals(11, GameHost.playerZ());
   }

   @Test
   public void stackedCratesMoveTogetherAndSinkOneAfterTheOther() {
      GameHost.warp(0x51);
      int lower = slotOf(28, 1);
      int upper = slotOf(28, 2);
      // 22 px is two layers, so the upper crate rests on the lower one.
      assertEquals(22, GameHost.at("actorZ", upper));
      GameHost.walkTo(0, 0);
      GameHost.walkTo(2, 0);
      GameHost.screen.keyPressed(GameHost.right);
      GameHost.until("upper crate moving", 20, () -> GameHost.at("actorX", upper) > 33);
      GameHost.screen.keyReleased(GameHost.right);
      GameHost.until("both sunk", 40, () -> GameHost.at("actorZ", lower) == 0 && GameHost.at("actorZ", upper) == 11);
      assertEquals(44, GameHost.at("actorX", lower));
      assertEquals(44, GameHost.at("actorX", upper));
      assertEquals(254, GameHost.tile(4, 0, 1));
   }
}
