import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

   /** Menu-bank pixels at the top: the item (its width tells which) plus two 8 x 8 arrows. */
   private static int itemWidth() {
      GameHost.ticks(1);
      return (GameHost.count(0xFF9600, 0, 0, 176, 25) - 2 * 64) / 14;
   }

   /** The sound mark under the sound item: 20 x 4 when on, 4 x 4 when off. */
   private static int soundMark() {
      return GameHost.count(0xFF9600, 0, 25, 176, 10);
   }

   @Test
   public void cursorWrapsOverFiveItemsAndSoundToggles() {
      GameHost.start();
      GameHost.toMenu();
      assertEquals(64, itemWidth()); // new game
      GameHost.press(GameHost.left);
      assertEquals(32, itemWidth()); // wrapped to exit
      GameHost.press(GameHost.right);
      assertEquals(64, itemWidth());
      GameHost.press(GameHost.right);
      assertEquals(56, itemWidth()); // continue
      GameHost.press(GameHost.right);
      assertEquals(48, itemWidth()); // help
      GameHost.press(GameHost.right);
      assertEquals(40, itemWidth()); // sound, answered off
      assertEquals(16, soundMark());

      GameHost.press(GameHost.up);
      assertEquals(Boolean.TRUE, GameHost.get("soundOn"));
      GameHost.ticks(1);
      assertEquals(80, soundMark());
      GameHost.press(GameHost.fire);
      assertEquals(Boolean.FALSE, GameHost.get("soundOn"));
      assertEquals(0, GameHost.state());

      GameHost.press(GameHost.right);
      assertEquals(32, itemWidth());
      // Up and down act only on the sound item.
      GameHost.press(GameHost.down);
      assertEquals(Boolean.FALSE, GameHost.get("soundOn"));
      GameHost.press(GameHost.right);
      assertEquals(64, itemWidth()); // wrapped to new game
   }
}
