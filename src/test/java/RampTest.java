import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The four ramps of room 0x31 lift the player 5 px over the half of the cell that each names. */
public class RampTest {

   @Test
   public void eachRampShiftsThePlayerOverItsHalf() {
      GameHost.start();
      GameHost.toMenu();
      GameHost.newGame();
      GameHost.warp(0x31);
      GameHost.walkTo(1, 5);
      boolean[] seen = new boolean[8];
      GameHost.screen.keyPressed(GameHost.right);
      for (int i = 0; i < 50; i++) {
         GameHost.ticks(1);
         int centre = GameHost.at("actorX", GameHost.player()) + 5;
         int half = centre % 11 >= 5 ? 1 : 0;
         int shift = GameHost.at("actorShiftY", GameHost.player());
         switch (centre / 11) {
            case 2: // 44: the far half along y, and the player walks at y % 11 = 5
               assertEquals(5, shift);
               break;
            case 3: // 45: the far half along x
               assertEquals(5 * half, shift);
               seen[half] = true;
               break;
            case 4: // 47: the near half along y
               assertEquals(0, shift);
               break;
            case 5: // 48: the near half along x
               assertEquals(5 * (1 - half), shift);
               seen[2 + half] = true;
               break;
            default:
               assertEquals(0, shift);
         }
      }
      GameHost.screen.keyReleased(GameHost.right);
      assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
   }
}
