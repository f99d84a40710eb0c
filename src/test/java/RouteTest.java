import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gorilla leaves room 0x32 once room 0x31 is entered, and room 0x44 once the gift is held. */
public class RouteTest {

   @Test
   public void gorillaAndCell131LeaveOnTheRouteOrWithTheGift() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.warp(0x32);
      assertTrue(GameHost.getInt("gorillaSprite") >= 0);
      assertEquals(131, GameHost.tile(6, 1, 1));
      // Beside the arrow of the open doorway 70.
      GameHost.leave(GameHost.left);
      assertEquals(0x31, GameHost.getInt("currentRoom"));
      assertEquals(1, GameHost.getInt("routeProgress"));
      GameHost.leave(GameHost.right);
      assertEquals(0x32, GameHost.getInt("currentRoom"));
      assertEquals(-1, GameHost.getInt("gorillaSprite"));
      assertEquals(255, GameHost.tile(6, 1, 1));

      // Room 0x31 is joined to room 0x41 below it; 0x41's way up is the open doorway 76.
      GameHost.leave(GameHost.left);
      GameHost.walkTo(3, 7);
      GameHost.leave(GameHost.down);
      assertEquals(0x41, GameHost.getInt("currentRoom"));
      assertEquals(6, GameHost.playerCellX());
      assertEquals(1, GameHost.playerCellY());
      GameHost.leave(GameHost.up);
      assertEquals(0x31, GameHost.getInt("currentRoom"));

      GameHost.warp(0x44);
      assertTrue(GameHost.getInt("gorillaSprite") >= 0);
      GameHost.warp(0x51);
      GameHost.takeGift();
      GameHost.warp(0x44);
      assertEquals(-1, GameHost.getInt("gorillaSprite"));
   }
}
