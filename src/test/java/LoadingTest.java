/*
 * Follows the loading screen tick by tick until play starts in room 0x50 at step 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingTest {

   @Test
   public void loadingBarFillsOneStepATickThenPlayStarts() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.screen.keyPressed(GameHost.fire);
      GameHost.until("loading", 5, () -> GameHost.state() == 4);
      GameHost.screen.keyReleased(GameHost.fire);
      int seen = -1;
      while (GameHost.state() == 4) {
         int step = GameHost.getInt("loadingStep");
         int red = GameHost.count(0xFF0000, 0, 12, 176, 4);
         assertTrue(step >= seen);
         // Each step adds 23 x 4 = 92 red pixels; the painted frame may trail the counter by one,
         // so step 3 accepts 276 or 184, and 0 before any bar.
         assertTrue(red == 0 || red == 23 * 4 * step || red == 23 * 4 * (step - 1));
         seen = step;
         GameHost.ticks(1);
      }
      assertTrue(seen >= 3);
      assertEquals(4, GameHost.getInt("loadingStep"));
      assertEquals(1, GameHost.state());
      assertEquals(0x50, GameHost.getInt("currentRoom"));
   }
}
