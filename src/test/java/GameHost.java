import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, as the game runs on a phone, and drives it
 * the way a player does: key codes into keyPressed and keyReleased, while the game's own thread
 * ticks. State is read back from GameScreen's static fields.
 */
final class GameHost {

   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static int up, down, left, right, fire;
   static GameScreen screen;

   private GameHost() {
   }

   /** One host and one MIDlet per test JVM (surefire forks a JVM per test class). */
   static void start(String... hostArgs) {
      String[] args = new String[hostArgs.length + 3];
      System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
      args[hostArgs.length] = "--appclassloader";
      args[hostArgs.length + 1] = "system";
      args[hostArgs.length + 2] = "GameMidlet";
      Headless.main(args);
      // Display.setCurrent takes effect through the host's event queue.
      long limit = System.currentTimeMillis() + 10000;
      Displayable current;
      while (!((current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()) instanceof GameScreen)) {
         if (System.currentTimeMillis() > limit) {
            throw new AssertionError("GameMidlet did not show the game screen: " + current);
         }
         sleep(10);
      }
      screen = (GameScreen) current;
      up = screen.getKeyCode(Canvas.UP);
      down = screen.getKeyCode(Canvas.DOWN);
      left = screen.getKeyCode(Canvas.LEFT);
      right = screen.getKeyCode(Canvas.RIGHT);
      fire = screen.getKeyCode(Canvas.FIRE);
   }

   /** Removes the record stores that the host keeps on disk with --rms file. */
   static void deleteRecordStores() {
      delete(new File(System.getProperty("user.home"), ".microemulator"));
   }

   private static void delete(File f) {
      File[] children = f.listFiles();
      if (children != null) {
         for (File c : children) {
            delete(c);
         }
      }
      f.delete();
   }

   /** Fire on the main menu's exit item, then waits until the host has destroyed the MIDlet. */
   static void exitFromMenu() {
      screen.keyPressed(fire);
      long limit = System.currentTimeMillis() + 5000;
      while (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && System.currentTimeMillis() < limit) {
         sleep(10);
      }
   }

   static Object get(String name) {
      try {
         return field(name).get(null);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static int getInt(String name) {
      return ((Number) get(name)).intValue();
   }

   static void set(String name, Object value) {
      try {
         field(name).set(null, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static Object call(String name, Object... args) {
      try {
         for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               return m.invoke(null, args);
            }
         }
      } catch (Exception e) {
         throw new AssertionError(e);
      }
      throw new AssertionError("no method " + name);
   }

   private static Field field(String name) throws NoSuchFieldException {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** Waits for n passes of the game loop. */
   static void ticks(int n) {
      for (int i = 0; i < n; i++) {
         long last = ((Long) get("lastFrameTime")).longValue();
         long limit = System.currentTimeMillis() + 5000;
         while (((Long) get("lastFrameTime")).longValue() == last) {
            if (System.currentTimeMillis() > limit) {
               throw new AssertionError("the game loop stopped");
            }
            sleep(1);
         }
      }
      // Each pass updates and paints right after the previous one ends, then sleeps out its 66
      // ms: reading in that sleep sees a whole pass (crates and bridges sit in the map only
      // while a frame is painted).
      sleep(25);
   }

   interface Condition {
      boolean holds();
   }

   /** Ticks until the condition holds, failing after the given number of ticks. */
   static void until(String what, int maxTicks, Condition condition) {
      // No pass runs during the 2000 ms splash window after construction.
      long limit = System.currentTimeMillis() + 10000;
      while (((Long) get("lastFrameTime")).longValue() == 0L) {
         if (System.currentTimeMillis() > limit) {
            throw new AssertionError("the game loop did not start");
         }
         sleep(10);
      }
      for (int i = 0; !condition.holds(); i++) {
         if (i > maxTicks) {
            throw new AssertionError("not reached after " + maxTicks + " ticks: " + what);
         }
         ticks(1);
      }
   }

   /** A press held until the game has read it, then released. */
   static void press(int keyCode) {
      screen.keyPressed(keyCode);
      ticks(2);
      screen.keyReleased(keyCode);
      ticks(1);
   }

   static void hold(int keyCode, int n) {
      screen.keyPressed(keyCode);
      ticks(n);
      screen.keyReleased(keyCode);
      ticks(1);
   }

   /** Pixels of the given colour (0xRRGGBB) in a rectangle of the canvas's buffer. */
   static int count(int rgb, int x, int y, int w, int h) {
      Image buffer;
      try {
         Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
         f.setAccessible(true);
         buffer = (Image) f.get(screen);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
      int[] pixels = new int[w * h];
      buffer.getRGB(pixels, 0, w, x, y, w, h);
      int n = 0;
      for (int i = 0; i < pixels.length; i++) {
         if ((pixels[i] & 0xFFFFFF) == rgb) {
            n++;
         }
      }
      return n;
   }

   static int count(int rgb) {
      return count(rgb, 0, 0, screen.getWidth(), screen.getHeight());
   }

   static int state() {
      return getInt("gameState");
   }

   /** From the first splash to the main menu, answering no to sound. */
   static void toMenu() {
      until("first splash", 60, () -> state() == 7);
      press(fire);
      until("second splash", 10, () -> state() == 8);
      press(fire);
      until("sound question", 10, () -> state() == 6);
      press(SOFT_RIGHT);
      until("main menu", 10, () -> state() == 0);
   }

   /** From the main menu, the new game item, to play. */
   static void newGame() {
      set("mainMenuIndex", Integer.valueOf(0));
      press(fire);
      until("play", 40, () -> state() == 1);
   }

   static int player() {
      return getInt("activeEntity");
   }

   static int at(String array, int index) {
      return java.lang.reflect.Array.getInt(get(array), index);
   }

   /** The player's cell, taken at the centre of its 11 x 11 footprint, and its height in px. */
   static int playerCellX() {
      return (at("actorX", player()) + 5) / 11;
   }

   static int playerCellY() {
      return (at("actorY", player()) + 5) / 11;
   }

   static int playerZ() {
      return at("actorZ", player());
   }

   /** The map cell as the game stores it, 0 to 255 (255 empty, 254 filler). */
   static int tile(int x, int y, int z) {
      return ((Number) call("getMapTile", x, y, z)).intValue();
   }

   /** Walks the given number of cells (11 ticks each) holding a direction key. */
   static void walk(int keyCode, int cells) {
      hold(keyCode, 11 * cells);
   }

   /** Walks to a cell of the room, along x first, then along y. */
   static void walkTo(int cellX, int cellY) {
      for (int tries = 0; tries < 6; tries++) {
         int dx = cellX * 11 - at("actorX", player());
         int dy = cellY * 11 - at("actorY", player());
         if (dx != 0) {
            hold(dx > 0 ? right : left, Math.abs(dx));
         } else if (dy != 0) {
            hold(dy > 0 ? down : up, Math.abs(dy));
         } else {
            return;
         }
      }
      throw new AssertionError("cannot walk to " + cellX + "," + cellY + " from " + playerCellX() + "," + playerCellY());
   }

   /** Walks in a direction until the room changes. */
   static void leave(int keyCode) {
      int room = getInt("currentRoom");
      screen.keyPressed(keyCode);
      until("leaving room " + room, 120, () -> getInt("currentRoom") != room);
      screen.keyReleased(keyCode);
      ticks(1);
   }

   /** The warp code from the in-game menu (keys 3, 7, 9, 1), then the room's x and y, then fire. */
   static void warp(int room) {
      press(SOFT_LEFT);
      for (int key : new int[] {'3', '7', '9', '1'}) {
         press(key);
      }
      until("coordinate screen", 5, () -> state() == 3);
      while (getInt("warpX") != (room & 15)) {
         press(right);
      }
      while (getInt("warpY") != room >> 4) {
         press(up);
      }
      press(fire);
      until("play in room " + room, 5, () -> state() == 1 && getInt("currentRoom") == room);
   }

   /** In room 0x51: the crate pushed onto the plate holds the bridge, and over it the gift is taken. */
   static void takeGift() {
      walkTo(2, 3);
      screen.keyPressed(down);
      until("bridge", 40, () -> tile(4, 3, 1) == 254);
      screen.keyReleased(down);
      walkTo(2, 3);
      walkTo(6, 3);
      until("gift", 5, () -> getInt("heldItem") == 121);
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
