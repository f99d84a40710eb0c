/*
 * Walks past both splash screens to the sound question. It checks that the left and right arrows
 * move the red highlight between yes and no while setting soundOn, and that fire keeps the choice
 * and goes to state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest {

   private static final int RED = 0xFF0000;

   /**
    * Counts red pixels in the left 88 px of the band that starts at y 160 and runs 60 px down;
    * redRight counts the right 88 px.
    */
   private static int redLeft() {
      return GameHost.count(RED, 0, 160, 88, 60);
   }

   private static int redRight() {
      return GameHost.count(RED, 88, 160, 88, 60);
   }

   @Test
   public void arrowsMoveBetweenYesAndNoAndFireTakesTheAnswer() {
      GameHost.start();
      GameHost.until("first splash", 60, () -> GameHost.state() == 7);
      // Two fire presses skip splash state 7 and then splash state 8.
      GameHost.press(GameHost.fire);
      GameHost.press(GameHost.fire);
      GameHost.until("sound question", 5, () -> GameHost.state() == 6);
      GameHost.ticks(1);
      // The question in white over a black band; sound starts on, so yes (left) is the red answer.
      assertTrue(GameHost.count(0xFFFFFF, 0, 160, 176, 30) > 0);
      assertTrue((Boolean) GameHost.get("soundOn"));
      assertTrue(redLeft() > 0);
      assertEquals(0, redRight());

      // Pressing right changes soundOn at once, before fire is pressed.
      GameHost.press(GameHost.right);
      assertEquals(Boolean.FALSE, GameHost.get("soundOn"));
      assertEquals(0, redLeft());
      assertTrue(redRight() > 0);

      GameHost.press(GameHost.fire);
      assertEquals(0, GameHost.state());
      assertEquals(Boolean.FALSE, GameHost.get("soundOn"));
   }
}
