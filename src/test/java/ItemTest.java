import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest {

   @Test
   public void itemIsPickedUpShownAndUsedAtItsKeyCell() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.warp(0x43);
      int before = GameHost.count(0xEBD728, 0, 0, 30, 30);
      GameHost.walkTo(4, 2);
      GameHost.until("picked up", 5, () -> GameHost.getInt("heldItem") == 31);
      assertEquals(0x43, GameHost.getInt("heldItemRoom"));
      GameHost.ticks(1);
      assertTrue(GameHost.count(0xEBD728, 0, 0, 30, 30) >= before + 100); // shown top left

      GameHost.warp(0x50);
      // Without the item, fire at the key cell would only show it; walking right onto it faces
      // the door.
      GameHost.walkTo(0, 7);
      GameHost.walkTo(6, 7);
      GameHost.walkTo(6, 6);
      GameHost.walkTo(7, 6);
      GameHost.press(GameHost.fire);
      assertEquals(-1, GameHost.getInt("heldItem"));
      assertTrue(((boolean[]) GameHost.get("collectedFlags"))[1]);
      // The door is now a way out to the right.
      GameHost.leave(GameHost.right);
      assertEquals(0x51, GameHost.getInt("currentRoom"));
   }
}
