/*
 * Checks that both splash screens fill the whole screen with one colour and then move on, the
 * first by itself and the second on any key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplashTest {

   @Test
   public void bothSplashesShowTheirImageAndEndAfter45TicksOrOnAKey() {
      GameHost.start();
      int all = GameHost.screen.getWidth() * GameHost.screen.getHeight();
      GameHost.until("first splash drawn", 10, () -> GameHost.count(0xFFFFFF) == all);
      GameHost.ticks(30);
      // After 30 ticks the first splash is still showing.
      assertEquals(7, GameHost.state());
      // Without a key the first splash ends by itself after 45 ticks.
      GameHost.until("second splash", 20, () -> GameHost.state() == 8);
      GameHost.ticks(2);
      assertEquals(all, GameHost.count(0xC8DCFF));
      // Any key, not only fire, ends the second splash.
      GameHost.press(GameHost.left);
      assertEquals(6, GameHost.state());
   }
}
