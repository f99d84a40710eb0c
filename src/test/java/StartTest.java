import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

   @Test
   public void midletStartsTheGameScreenInTheHost() {
      GameHost.start();
      assertSame(GameHost.screen, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
      assertSame(GameHost.screen, GameHost.get("instance"));
      assertEquals(7, GameHost.state());
      // The run loop is going: after the 2000 ms splash window a key moves on to the next splash.
      GameHost.until("splash window", 60, () -> GameHost.getInt("tickCounter") > 0);
      GameHost.press(GameHost.fire);
      assertEquals(8, GameHost.state());
   }
}
