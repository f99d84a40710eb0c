/*
 * Checks that choosing new game from the main menu while a save exists asks first, and that moving
 * to the second answer keeps the save and still leads to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueQuestionTest {

   private static final int RED = 0xFF0000;

   @Test
   public void newGameOverSavedProgressAsksFirst() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      // Save and leave from the in-game menu: progress is saved and the cursor is on continue.
      GameHost.press(GameHost.SOFT_LEFT);
      GameHost.press(GameHost.down);
      GameHost.press(GameHost.down);
      GameHost.press(GameHost.fire);
      assertEquals(0, GameHost.state());
      assertEquals(1, GameHost.getInt("mainMenuIndex"));

      // Left steps the cursor from continue (index 1) back to new game, so fire brings up the
      // question, state 13.
      GameHost.press(GameHost.left);
      GameHost.press(GameHost.fire);
      assertEquals(13, GameHost.state());
      GameHost.ticks(1);
      assertTrue(GameHost.count(0xFFFFFF, 0, 160, 176, 30) > 0);
      // The canvas is 176 px wide, so x 0 to 88 is its left half, where the first answer is
      // highlighted in red.
      assertTrue(GameHost.count(RED, 0, 160, 88, 60) > 0); // yes, start anew
      GameHost.press(GameHost.down);
      assertEquals(Boolean.TRUE, GameHost.get("continueChosen"));
      assertEquals(0, GameHost.count(RED, 0, 160, 88, 60));
      assertTrue(GameHost.count(RED, 88, 160, 88, 60) > 0); // no, keep it

      GameHost.press(GameHost.fire);
      GameHost.until("play", 20, () -> GameHost.state() == 1);
   }
}
