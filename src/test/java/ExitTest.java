import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

   private static void delete(File f) {
      File[] children = f.listFiles();
      if (children != null) {
         for (File c : children) {
            delete(c);
         }
      }
      f.delete();
   }

   @Test
   public void exitEndsTheMidletAndItsSaveOutlivesARestart() {
      delete(new File(System.getProperty("user.home"), ".microemulator"));
      GameHost.start("--rms", "file");
      GameHost.toMenu();
      GameHost.newGame();
      int saved = ((int[]) GameHost.get("saveData"))[0];
      assertEquals(0x03035001, saved); // room 0x50, entered going right, three lives
      GameHost.press(GameHost.SOFT_LEFT);
      GameHost.press(GameHost.up);
      GameHost.press(GameHost.fire); // save and leave
      GameHost.press(GameHost.left);
      GameHost.press(GameHost.left); // exit
      GameHost.screen.keyPressed(GameHost.fire);
      long limit = System.currentTimeMillis() + 5000;
      while (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && System.currentTimeMillis() < limit) {
         GameHost.sleep(10);
      }
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);

      GameHost.start("--rms", "file");
      assertEquals(saved, ((int[]) GameHost.get("saveData"))[0]);
   }
}
