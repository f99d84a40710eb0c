import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

   @Test
   public void newGameStartsInRoom80AtItsEntryArrowWithTheCheckpointHint() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      assertEquals(0x50, GameHost.getInt("currentRoom"));
      // Entering going right (direction 3) puts the player on the room's arrow 37, at (0, 3).
      assertEquals(0, GameHost.playerCellX());
      assertEquals(3, GameHost.playerCellY());
      assertEquals(11, GameHost.playerZ());
      assertEquals(3, ((Number) GameHost.call("getCellOffset", GameHost.getInt("playerSprite"))).intValue());
      assertEquals(3, GameHost.getInt("lives"));
      // The first checkpoint shows item 121 in a bubble over the player.
      assertTrue(((boolean[]) GameHost.get("checkpointReached"))[0]);
      assertEquals(1, GameHost.getInt("dialogMode"));
      assertEquals(121, GameHost.getInt("dialogValue"));
      GameHost.ticks(1);
      assertTrue(GameHost.count(0xFFFFFF, 0, 0, 176, 110) > 100);
      // The HUD: the player's head in the corner and the lives digit.
      assertEquals(100, GameHost.count(0xEBD728, 150, 0, 26, 20));
   }
}
