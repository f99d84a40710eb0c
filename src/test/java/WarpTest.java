/*
 * Enters two four-digit codes after the left soft key. One opens the coordinate screen for
 * choosing a room; the reverse code toggles the lives cheat and returns straight to play. With the
 * cheat on, drowning in room 0x51 leaves lives at 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WarpTest {

   @Test
   public void warpCodeLoadsAChosenRoomAndTheReverseCodeTogglesTheLivesCheat() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.press(GameHost.SOFT_LEFT);
      for (int key : new int[] {'3', '7', '9', '1'}) {
         GameHost.press(key);
      }
      // The coordinate screen starts at the current room, 0x50: x 0, y 5.
      assertEquals(3, GameHost.state());
      // warpX and warpY start at the low and high hex digits of the current room.
      assertEquals(0, GameHost.getInt("warpX"));
      assertEquals(5, GameHost.getInt("warpY"));
      GameHost.ticks(1);
      assertTrue(GameHost.count(0xFFFFFF, 0, 110, 176, 20) > 0);
      GameHost.press(GameHost.left); // x wraps to 15
      assertEquals(15, GameHost.getInt("warpX"));
      GameHost.press(GameHost.fire); // room 0x5F is not in the map: nothing loads
      // Fire returns to play state 1 even when nothing loads, leaving the player in room 0x50.
      assertEquals(1, GameHost.state());
      assertEquals(0x50, GameHost.getInt("currentRoom"));

      GameHost.warp(0x43);
      // A warp enters the room at cell (0, 3).
      assertEquals(0, GameHost.playerCellX());
      assertEquals(3, GameHost.playerCellY());

      GameHost.press(GameHost.SOFT_LEFT);
      for (int key : new int[] {'1', '9', '7', '3'}) {
         GameHost.press(key);
      }
      assertEquals(1, GameHost.state());
      assertEquals(Boolean.TRUE, GameHost.get("cheatActive"));
      GameHost.warp(0x51);
      GameHost.screen.keyPressed(GameHost.right); // into the water
      GameHost.until("drowning", 60, () -> GameHost.getInt("mode") == 6);
      GameHost.screen.keyReleased(GameHost.right);
      GameHost.until("room restarted", 120, () -> GameHost.getInt("mode") == 0);
      // Lives stay at 3 after a full death and restart.
      assertEquals(3, GameHost.getInt("lives"));
   }
}
