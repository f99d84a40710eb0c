import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Item 111 from room 0x70 opens the door of room 0x40 that its row of the tables names, and no other. */
public class DoorTest {

   /** Walking into the door shows the item its row names; fire closes that, then uses the item held. */
   private static void useItemAtDoor(int keyCode) {
      GameHost.hold(keyCode, 3);
      assertEquals(1, GameHost.getInt("dialogMode"));
      assertEquals(111, GameHost.getInt("dialogValue"));
      GameHost.press(GameHost.fire);
      GameHost.press(GameHost.fire);
   }

   @Test
   public void itemOpensOnlyTheDoorOfItsRowAndThatDoorStaysOpen() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.warp(0x70);
      GameHost.walkTo(3, 3);
      GameHost.until("picked up", 5, () -> GameHost.getInt("heldItem") == 111);

      // Room 0x2B's door (106, left wall) wants item 111 of room 0x0B: this one is kept.
      GameHost.warp(0x2B);
      GameHost.walkTo(1, 3);
      useItemAtDoor(GameHost.left);
      assertEquals(2, GameHost.getInt("dialogMode"));
      assertEquals(16, GameHost.getInt("dialogValue"));
      assertEquals(111, GameHost.getInt("heldItem"));

      // Room 0x40's door (105, top wall) opens with it.
      GameHost.warp(0x40);
      GameHost.walkTo(7, 7);
      GameHost.walkTo(7, 1);
      useItemAtDoor(GameHost.up);
      assertEquals(-1, GameHost.getInt("heldItem"));
      assertTrue(((boolean[]) GameHost.get("collectedFlags"))[2]);
      assertEquals(76, GameHost.tile(7, 0, 1));
      assertEquals(77, GameHost.tile(6, 0, 1));

      // Through it to room 0x30 and back: the door stands open.
      GameHost.leave(GameHost.up);
      assertEquals(0x30, GameHost.getInt("currentRoom"));
      GameHost.leave(GameHost.down);
      assertEquals(0x40, GameHost.getInt("currentRoom"));
      assertEquals(6, GameHost.playerCellX());
      assertEquals(1, GameHost.playerCellY());
      assertEquals(76, GameHost.tile(7, 0, 1));
   }
}
