/*
 * Checks that a crate moves only after the player has pushed against it for longer than a brief
 * press, and then moves exactly one 11 px cell.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrateTest {

   @Test
   public void walkingIntoACrateForAWhilePushesItOneCell() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.walkTo(0, 1);
      GameHost.walkTo(4, 1);
      assertEquals(254, GameHost.tile(5, 1, 1));
      assertEquals(255, GameHost.tile(6, 1, 1));
      GameHost.hold(GameHost.right, 3);
      assertEquals(254, GameHost.tile(5, 1, 1)); // a short push does not move it
      GameHost.screen.keyPressed(GameHost.right);
      GameHost.until("crate moving", 20, () -> GameHost.tile(5, 1, 1) == 255);
      GameHost.screen.keyReleased(GameHost.right);
      // Twelve more ticks give the crate time to finish its move after the key is released.
      GameHost.ticks(12);
      assertEquals(255, GameHost.tile(5, 1, 1));
      assertEquals(254, GameHost.tile(6, 1, 1));
      // 6 x 11 = 66 px, the cell the crate has just moved into.
      assertEquals(66, GameHost.at("actorX", GameHost.at("actorSlot", 0)));
   }
}
