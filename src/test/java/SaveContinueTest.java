/*
 * Saves to a file-backed record store, exits from the menu and starts the game again. It then
 * checks that continuing restores the room, the lives, the held item and that item's home room.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveContinueTest {

   @Test
   public void saveAndLeaveThenContinueAfterARestartRestoresRoomLivesAndItem() {
      // Deleting the stores first keeps a save left from an earlier run from being the one that is
      // continued.
      GameHost.deleteRecordStores();
      GameHost.start("--rms", "file");
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.warp(0x43);
      GameHost.walkTo(4, 2);
      GameHost.until("picked up", 5, () -> GameHost.getInt("heldItem") == 31);
      GameHost.warp(0x51);
      GameHost.screen.keyPressed(GameHost.right); // into the water
      // Drowning drops lives from 3 to 2, so the restored count shows that the value was saved
      // rather than reset.
      GameHost.until("drowned", 150, () -> GameHost.getInt("lives") == 2 && GameHost.getInt("mode") == 0);
      GameHost.screen.keyReleased(GameHost.right);

      GameHost.press(GameHost.SOFT_LEFT);
      GameHost.press(GameHost.up);
      GameHost.press(GameHost.fire); // save and leave
      assertEquals(0, GameHost.state());
      GameHost.press(GameHost.right);
      GameHost.press(GameHost.right);
      GameHost.press(GameHost.right); // exit
      GameHost.exitFromMenu();

      GameHost.start("--rms", "file");
      GameHost.toMenu();
      assertEquals(1, GameHost.getInt("mainMenuIndex")); // the cursor starts on continue
      GameHost.press(GameHost.fire);
      // Continuing may take up to 20 ticks to reach play state 1.
      GameHost.until("play", 20, () -> GameHost.state() == 1);
      assertEquals(0x51, GameHost.getInt("currentRoom"));
      assertEquals(2, GameHost.getInt("lives"));
      assertEquals(31, GameHost.getInt("heldItem"));
      assertEquals(0x43, GameHost.getInt("heldItemRoom"));
      assertEquals(0, GameHost.playerCellX());
   }
}
