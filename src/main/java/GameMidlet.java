import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the one GameScreen and hands the host's life cycle to it.
 */
public final class GameMidlet extends MIDlet {

   private GameScreen screen;

   protected final void startApp() {
      if(screen == null) {
         screen = new GameScreen(this);
      }

      Display.getDisplay(this).setCurrent(screen);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      GameScreen.shutdown();
   }

   /**
    * Called by GameScreen's run loop once the menu's exit item has ended it.
    */
   public final void exitGame() {
      destroyApp(true);
      notifyDestroyed();
   }
}
