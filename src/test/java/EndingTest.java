/*
 * Tries the start room's left door without the gift, fetches the gift in room 0x51, then returns
 * to that door to run the closing states 9, 10 and 11 and end on the main menu with the save
 * cleared.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

   @Test
   public void withTheGiftTheLeftDoorOfRoom80EndsTheGame() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      // Without the gift the door only says so.
      GameHost.hold(GameHost.left, 3);
      assertEquals(2, GameHost.getInt("dialogMode"));
      assertEquals(10, GameHost.getInt("dialogValue"));
      assertEquals(1, GameHost.state());

      GameHost.leave(GameHost.right);
      // The dialog value changes from 10 to 12 once the gift is held.
      GameHost.takeGift();
      assertEquals(12, GameHost.getInt("dialogValue"));

      GameHost.walkTo(1, 3);
      GameHost.leave(GameHost.left);
      assertEquals(0x50, GameHost.getInt("currentRoom"));
      GameHost.walkTo(1, 3);
      GameHost.screen.keyPressed(GameHost.left);
      GameHost.until("closing", 30, () -> GameHost.state() == 9);
      GameHost.screen.keyReleased(GameHost.left);
      GameHost.until("final image", 60, () -> GameHost.state() == 10);
      // The black band withdraws upwards over the final image.
      GameHost.until("final image showing", 10, () -> GameHost.count(0x78283C, 0, 200, 176, 20) > 0);
      GameHost.until("waiting for a key", 60, () -> GameHost.state() == 11);
      GameHost.ticks(1);
      // 176 x 220 is the whole canvas, so a tick into state 11 every pixel has that one colour.
      assertEquals(176 * 220, GameHost.count(0x78283C));
      GameHost.press(GameHost.fire);
      assertEquals(0, GameHost.state());
      assertEquals(0, ((int[]) GameHost.get("saveData"))[0]);
   }
}
