/*
 * Opens help as the third main-menu item and pages through it, checking that the first page has no
 * back arrow, the last no forward arrow, and that fire returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

   private static final int MENU = 0xFF9600;

   /**
    * Counts menu-coloured pixels in the 10 x 20 box at x 93, y 190, beside the box backArrow reads
    * at x 83; 80 means the arrow is drawn, 0 that it is not.
    */
   private static int forwardArrow() {
      return GameHost.count(MENU, 93, 190, 10, 20);
   }

   private static int backArrow() {
      return GameHost.count(MENU, 83, 190, 10, 20);
   }

   @Test
   public void helpPagesGoDownAndUpWithArrowsAtTheEnds() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.press(GameHost.right);
      GameHost.press(GameHost.right);
      GameHost.press(GameHost.fire);
      assertEquals(12, GameHost.state());
      GameHost.ticks(1);
      assertTrue(GameHost.count(0xFF0000) > 500); // the help text, in red
      assertEquals(80, forwardArrow());
      assertEquals(0, backArrow());

      GameHost.press(GameHost.down);
      assertEquals(1, GameHost.getInt("creditsIndex"));
      assertEquals(80, backArrow());
      GameHost.press(GameHost.up);
      assertEquals(0, GameHost.getInt("creditsIndex"));
      assertEquals(0, backArrow());

      int pages = 0;
      // Presses down until creditsDone is set, failing after 59 pages so the loop cannot run
      // forever.
      while (!(Boolean) GameHost.get("creditsDone")) {
         GameHost.press(GameHost.down);
         assertTrue(++pages < 60);
      }
      int last = GameHost.getInt("creditsIndex");
      assertEquals(0, forwardArrow());
      GameHost.press(GameHost.down);
      assertEquals(last, GameHost.getInt("creditsIndex"));

      // Wrapping may also run through the last line, up to the end of the text.
      assertTrue((Boolean) GameHost.call("drawWrappedText", 0, 0, 1000, 1000, 44, 45, 0));

      GameHost.press(GameHost.fire);
      assertEquals(0, GameHost.state());
   }
}
