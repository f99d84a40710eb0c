/*
 * Plays into a new game with record stores kept on disk, leaves by the menu's exit item, then
 * starts a second host to check that the first save is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

   @Test
   public void exitEndsTheMidletAndItsSaveOutlivesARestart() {
      // Deleting the stores first keeps a save from an earlier run from being read.
      GameHost.deleteRecordStores();
      GameHost.start("--rms", "file");
      GameHost.toMenu();
      GameHost.newGame();
      int saved = ((int[]) GameHost.get("saveData"))[0];
      assertEquals(0x03035001, saved); // room 0x50, entered going right, three lives
      GameHost.press(GameHost.SOFT_LEFT);
      GameHost.press(GameHost.up);
      GameHost.press(GameHost.fire); // save and leave
      GameHost.press(GameHost.left);
      // From continue, index 1, two lefts wrap past new game onto exit.
      GameHost.press(GameHost.left); // exit
      GameHost.exitFromMenu();
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);

      GameHost.start("--rms", "file");
      assertEquals(saved, ((int[]) GameHost.get("saveData"))[0]);
   }
}
