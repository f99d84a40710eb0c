import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Item 30 from room 0x02 set down on the struck cell of room 0x01, where the lion stops at it. */
public class StruckCellTest {

   /** Sprites in use that draw item 30's sprite. */
   private static int item30Sprites() {
      int n = 0;
      for (int i = 0; i < 20; i++) {
         if ((GameHost.at("spriteFlags", i) & 16) != 0 && GameHost.at("beanOrder", i) == 24 && GameHost.at("actorBank", i) == 4) {
            n++;
         }
      }
      return n;
   }

   @Test
   public void itemSetOnTheStruckCellStaysThereAndHoldsTheLion() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.warp(0x02);
      GameHost.walkTo(3, 3);
      GameHost.until("picked up", 5, () -> GameHost.getInt("heldItem") == 30);
      GameHost.walkTo(0, 3);
      GameHost.leave(GameHost.left);
      assertEquals(0x01, GameHost.getInt("currentRoom"));
      assertEquals(0, item30Sprites());

      // Facing the struck cell (3, 6) from above, in the lion's lane.
      GameHost.walkTo(3, 5);
      GameHost.press(GameHost.fire);
      assertEquals(-1, GameHost.getInt("heldItem"));
      assertTrue(((boolean[]) GameHost.get("collectedFlags"))[7]);
      assertEquals(1, item30Sprites());
      GameHost.until("lion at the item", 150, () -> GameHost.getInt("lionState") == 2);
      int lionX = (GameHost.at("actorX", GameHost.getInt("lionSprite")) + 5) / 11;
      assertEquals(1, Math.abs(lionX - 3));

      // Taken in room 0x02, it is not there again; it stays on the struck cell.
      GameHost.walkTo(7, 3);
      GameHost.leave(GameHost.right);
      assertEquals(-1, GameHost.getInt("itemSprite"));
      GameHost.leave(GameHost.left);
      assertEquals(1, item30Sprites());
   }
}
