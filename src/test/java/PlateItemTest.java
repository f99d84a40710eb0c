import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Item 112 from its home room 0x49 set down on room 0x51's plate, and taken up again. */
public class PlateItemTest {

   @Test
   public void itemOnAPlateHoldsItAndIsKeptThereUntilTakenUp() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.warp(0x49);
      GameHost.walkTo(3, 3);
      GameHost.until("picked up", 5, () -> GameHost.getInt("heldItem") == 112);
      assertEquals(0x49, GameHost.getInt("heldItemRoom"));

      GameHost.warp(0x51);
      GameHost.walkTo(0, 5);
      GameHost.walkTo(2, 5);
      GameHost.press(GameHost.fire);
      assertEquals(-1, GameHost.getInt("heldItem"));
      assertEquals(0x51, GameHost.at("gateStates", 0));
      GameHost.walkTo(1, 5);
      GameHost.ticks(2);
      assertEquals(254, GameHost.tile(4, 3, 1)); // the bridge stays

      // Gone from its home room; back on the plate when room 0x51 is entered again.
      GameHost.warp(0x49);
      assertEquals(-1, GameHost.getInt("armedItem"));
      GameHost.warp(0x51);
      assertTrue(GameHost.getInt("armedItem") >= 0);
      GameHost.ticks(2);
      assertEquals(254, GameHost.tile(4, 3, 1));

      GameHost.walkTo(0, 5);
      GameHost.walkTo(2, 5);
      GameHost.until("taken up", 5, () -> GameHost.getInt("heldItem") == 112);
      assertEquals(-1, GameHost.at("gateStates", 0));
      GameHost.walkTo(1, 5);
      GameHost.until("bridge gone", 5, () -> GameHost.tile(4, 3, 1) == 255);
   }
}
