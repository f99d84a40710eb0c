import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovementTest {

   @Test
   public void walksIsStoppedByWallsStepsUpFallsAndClimbsWithFire() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.walkTo(1, 3);
      assertEquals(1, GameHost.playerCellX());

      // The wall at (1, 2) keeps the player out.
      GameHost.hold(GameHost.up, 11);
      assertEquals(33, GameHost.at("actorY", GameHost.player()));

      // One layer up onto the step at (2, 5), then down off its far side.
      GameHost.walkTo(1, 5);
      GameHost.hold(GameHost.right, 11);
      assertEquals(2, GameHost.playerCellX());
      assertEquals(22, GameHost.playerZ());
      GameHost.hold(GameHost.right, 11);
      assertEquals(3, GameHost.playerCellX());
      assertEquals(11, GameHost.playerZ());

      // The ledge at (4, 5) is two layers high: walking does not get up, a jump does.
      GameHost.hold(GameHost.right, 11);
      assertEquals(11, GameHost.playerZ());
      GameHost.press(GameHost.fire);
      GameHost.until("landed", 40, () -> GameHost.getInt("mode") == 0);
      assertEquals(33, GameHost.playerZ());
      GameHost.hold(GameHost.right, 11);
      assertEquals(4, GameHost.playerCellX());
      assertEquals(33, GameHost.playerZ());

      // Off the far side the drop is two layers, so the player falls over several ticks.
      GameHost.screen.keyPressed(GameHost.right);
      GameHost.until("falling", 30, () -> GameHost.getInt("mode") == 3);
      GameHost.screen.keyReleased(GameHost.right);
      GameHost.until("landed", 20, () -> GameHost.getInt("mode") == 0);
      assertEquals(11, GameHost.playerZ());
   }
}
