import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HazardTest {

   private static void dies(int mode) {
      GameHost.until("death", 40, () -> GameHost.getInt("mode") == mode);
      GameHost.until("room restarted", 120, () -> GameHost.getInt("mode") == 0);
   }

   @Test
   public void waterAndSpikesTakeLivesAndNoLivesRestartAtTheCheckpoint() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.leave(GameHost.right);

      // Water drowns: the player is swapped for the drowning animation (state 6).
      GameHost.screen.keyPressed(GameHost.right);
      dies(6);
      GameHost.screen.keyReleased(GameHost.right);
      assertEquals(2, GameHost.getInt("lives"));
      assertEquals(0x51, GameHost.getInt("currentRoom"));
      assertEquals(0, GameHost.playerCellX());

      // Spikes kill at once (state 4).
      GameHost.walkTo(0, 6);
      GameHost.screen.keyPressed(GameHost.right);
      dies(4);
      GameHost.screen.keyReleased(GameHost.right);
      assertEquals(1, GameHost.getInt("lives"));

      // The last life: play goes back to the checkpoint with three lives and says so.
      GameHost.screen.keyPressed(GameHost.right);
      dies(6);
      GameHost.screen.keyReleased(GameHost.right);
      assertEquals(3, GameHost.getInt("lives"));
      assertEquals(0x51, GameHost.getInt("currentRoom"));
      assertEquals(2, GameHost.getInt("dialogMode"));
      assertEquals(14, GameHost.getInt("dialogValue"));
   }
}
