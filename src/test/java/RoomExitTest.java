/*
 * Walks out of room 0x50 through its right arrow and back again, checking the cell at which each
 * room is entered and the checkpoint bubble that room 0x51 raises.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoomExitTest {

   @Test
   public void exitArrowsLeadToTheNeighbouringRoomAndBack() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.leave(GameHost.right);
      assertEquals(0x51, GameHost.getInt("currentRoom"));
      assertEquals(0, GameHost.playerCellX());
      assertEquals(3, GameHost.playerCellY());
      // Room 0x51 is the second checkpoint.
      assertTrue(((boolean[]) GameHost.get("checkpointReached"))[1]);
      assertEquals(0x51, GameHost.getInt("checkpointRoom"));
      // Dialog mode 2 with value 13, unlike the mode 1 and item 121 shown at the first checkpoint
      // of a new game.
      assertEquals(2, GameHost.getInt("dialogMode"));
      assertEquals(13, GameHost.getInt("dialogValue"));

      GameHost.leave(GameHost.left);
      assertEquals(0x50, GameHost.getInt("currentRoom"));
      // Leaving left enters at the opposite edge, x 7, on the same row 3.
      assertEquals(7, GameHost.playerCellX()); // on room 0x50's arrow 39
      assertEquals(3, GameHost.playerCellY());
   }
}
