/*
 * Opens the in-game menu by either soft key and by hideNotify, checking that resume keeps the
 * player where it was and that the second item restarts the room with three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {

   @Test
   public void softKeysAndHidingOpenTheMenuToResumeOrRestartTheRoom() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      // Moving to cell 3 first makes a restart visible as a return to cell 0.
      GameHost.walkTo(3, 3);

      GameHost.press(GameHost.SOFT_LEFT);
      assertEquals(2, GameHost.state());
      GameHost.ticks(1);
      assertTrue(GameHost.count(0xFF0000) > 0); // the chosen line in red
      assertTrue(GameHost.count(0x1A68F7) > 0); // the frame
      GameHost.press(GameHost.fire); // resume
      assertEquals(1, GameHost.state());
      assertEquals(3, GameHost.playerCellX());

      GameHost.press(GameHost.SOFT_RIGHT);
      assertEquals(2, GameHost.state());
      GameHost.press(GameHost.down);
      assertEquals(1, GameHost.getInt("gameMenuIndex"));
      GameHost.press(GameHost.fire); // restart the room
      assertEquals(1, GameHost.state());
      assertEquals(0, GameHost.playerCellX());
      assertEquals(3, GameHost.getInt("lives"));

      // The host hiding the canvas during play opens the menu too.
      GameHost.screen.hideNotify();
      assertEquals(2, GameHost.state());
      // With the menu open, SOFT_LEFT closes it again.
      GameHost.press(GameHost.SOFT_LEFT);
      assertEquals(1, GameHost.state());
   }
}
