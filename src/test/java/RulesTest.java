/*
 * Calls the game's rule methods by name while it idles in its main menu. These cover room stepping
 * on a wrapping grid, packing progress into the save words and unpacking it, blocking and falling
 * in a loaded room, and splitting the text resource into lines. The game is started only once for
 * the class, so each test sets up the state it reads and removes any sprite it adds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.UnsupportedEncodingException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, called while the game waits in its main menu. */
public class RulesTest {

   @BeforeClass
   public static void menu() {
      GameHost.start();
      GameHost.toMenu();
   }

   /**
    * Returns the number of the room one step from room in the given direction, as computed by
    * stepWrapped.
    */
   private static int wrap(int room, int direction) {
      return ((Number) GameHost.call("stepWrapped", room, direction)).intValue();
   }

   @Test
   public void roomsWrapAroundASixteenBySixteenGrid() {
      // The low hex digit is x and the high digit is y. Direction 3 adds 1 to x and direction 1
      // subtracts 1; direction 2 adds 1 to y and direction 0 subtracts 1. Each wraps between 0 and
      // 15, so 0x50 in direction 1 becomes 0x5F, and 0x03 in direction 0 becomes 0xF3.
      assertEquals(0x51, wrap(0x50, 3));
      assertEquals(0x5F, wrap(0x50, 1));
      assertEquals(0x50, wrap(0x5F, 3));
      assertEquals(0xF3, wrap(0x03, 0));
      assertEquals(0x03, wrap(0xF3, 2));
   }

   @Test
   public void progressPacksIntoTheSaveWordsAndBack() {
      // Resetting first means only the values set below reach the save words.
      GameHost.call("resetGameState");
      GameHost.set("currentRoom", 0x43);
      GameHost.set("entryDirection", 1);
      GameHost.set("lives", 2);
      GameHost.set("checkpointRoom", 0x51);
      ((boolean[]) GameHost.get("collectedFlags"))[3] = true;
      ((boolean[]) GameHost.get("checkpointReached"))[1] = true;
      ((int[]) GameHost.get("gateStates"))[1] = 0x40;
      GameHost.call("saveGameState");
      int[] save = (int[]) GameHost.get("saveData");
      // The top three bytes hold lives 2, entry direction 1 and room 0x43.
      assertEquals(0x02014301, save[0]);
      assertEquals(0x70FF, save[1]); // no item held, last item level 112
      // 8 is bit 3, matching collectedFlags[3]; the 2 below is bit 1, matching
      // checkpointReached[1].
      assertEquals(8, save[3]);
      assertEquals(2, save[4]);

      GameHost.call("resetGameState");
      // Setting a held item before restoring shows that the restore overwrites it with the saved
      // -1.
      GameHost.set("heldItem", 31);
      GameHost.call("restoreGameState");
      assertEquals(0x43, GameHost.getInt("currentRoom"));
      assertEquals(1, GameHost.getInt("entryDirection"));
      assertEquals(2, GameHost.getInt("lives"));
      assertEquals(-1, GameHost.getInt("heldItem"));
      assertEquals(0x51, GameHost.getInt("checkpointRoom"));
      assertTrue(((boolean[]) GameHost.get("collectedFlags"))[3]);
      assertFalse(((boolean[]) GameHost.get("collectedFlags"))[2]);
      assertTrue(((boolean[]) GameHost.get("checkpointReached"))[1]);
      assertEquals(0x40, GameHost.at("gateStates", 1));
      // A gate that was never set comes back as -1.
      assertEquals(-1, GameHost.at("gateStates", 0));
   }

   private static boolean blocked(int x, int y, int z) {
      return (Boolean) GameHost.call("isBlocked", x, y, z);
   }

   @Test
   public void outsideFillersAndSolidTilesBlockAndFallsStopOnTheFloor() {
      // loadLevel answers false for a room that is not in the map, such as 0x99.
      assertTrue((Boolean) GameHost.call("loadLevel", 0x50));
      assertFalse((Boolean) GameHost.call("loadLevel", 0x99));
      // Columns -1 and 8 lie outside the room's x range of 0 to 7 and count as blocked.
      assertTrue(blocked(-1, 0, 1));
      assertTrue(blocked(8, 0, 1));
      assertTrue(blocked(0, 0, 0)); // floor
      assertFalse(blocked(0, 0, 1));
      assertTrue(blocked(1, 2, 1)); // a wall three layers high, with filler above it
      assertTrue(blocked(1, 2, 3));
      assertFalse(blocked(1, 2, 4));
      int sprite = ((Number) GameHost.call("addSprite", 0, 3, 3, 3)).intValue();
      assertTrue((Boolean) GameHost.call("canDescend", sprite));
      // A slide of -30 is cut short to -22, while a slide of 2 is kept whole.
      assertEquals(-22, ((Number) GameHost.call("slideSpriteBy", sprite, -30)).intValue());
      assertEquals(2, ((Number) GameHost.call("slideSpriteBy", sprite, 2)).intValue());
      // Removed so the sprite does not stay in the game that the other tests share.
      GameHost.call("removeSprite", sprite);
   }

   /**
    * Decodes line i as the UTF-8 bytes from its start up to the next line's start, so lineStarts
    * needs an entry one past the last line read.
    */
   private static String line(int i) throws UnsupportedEncodingException {
      short[] starts = (short[]) GameHost.get("lineStarts");
      byte[] text = (byte[]) GameHost.get("textBytes");
      return new String(text, starts[i], starts[i + 1] - starts[i], "UTF-8");
   }

   @Test
   public void textLinesLoadWithoutTheirEndsOrTheByteOrderMark() throws Exception {
      assertEquals(1708, ((byte[]) GameHost.get("textBytes")).length);
      assertEquals("Continuar", line(0));
      // The ¿ takes two bytes in UTF-8, so this also checks that the offsets count bytes, not
      // characters.
      assertEquals("¿Activar el sonido?", line(3));
      assertEquals("3", line(9));
      assertEquals("¿Borrar la partida guardada?", line(15));
      assertEquals("", line(18));
      // The help runs from line 17 up to line 42's start, which must be recorded.
      assertTrue(((short[]) GameHost.get("lineStarts"))[42] > ((short[]) GameHost.get("lineStarts"))[40]);
   }
}
