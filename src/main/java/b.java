import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class b extends GameCanvas implements Runnable, PlayerListener  {

   public static int lineHeight = 10;
   public static final String[] resourceNames = new String[]{"arial11", "textos"};

   public static final String[] levelNames = new String[]{"animales", "animales2", "gorila", "leon", "pack", "pparedA", "pparedB", "pparedC", "menu"};
   public static GameMidlet currentScreen;
   private static Thread gameThread;
   
   public static boolean escapePressed = false;
   public static int screenWidth;
   public static int currentLevel;
   private static boolean showingSplash = true;
   private static b instance;
   private static int tickCounter = 0;
   private static long fpsWindowStart = 0L;
   private static long frameElapsed = 0L;
   private static long lastFrameTime = 0L;
   private static Random random;
   /**
    * 15 means no key this frame.
    */
   public static byte lastKey = 15;
   private static boolean[] cellFlags;
   private static short[] tileStates;
   private static boolean[] hiddenFlags;
   private static boolean paused = false;
   public static Graphics screenGraphics;
   /**
    * Layout: 0 and 1 draw position, 2 to 5 source region, 6 and 7 pivot, 8 transform flags. It is
    * shared static scratch, so sprite drawing is not reentrant.
    */
   private static int[] cellCache = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
   private static Image spriteSheet;
   private static int cameraX;
   private static int cameraY;
   private static short[] cellValues2;
   private static short[] frameOffsets;
   public static short[] cellValues;
   private static BankSlot[] imageBanks;
   private static byte[] cellFlags2;
   private static short[] cellTypes;
   public static short[] lineFlags;
   public static Font font = null;
   public static int[] highScores;
   private static Graphics bufferGraphics;
   private static boolean running = false;

   private static final String[] beanNames = new String[]{"bean0"};
   private static final String[] soundNames = new String[]{"muerte", "mono", "bell", "switch", "splash", "muevocaja", "gunshot"};

   public static final int beanCount = beanNames.length;
   public static final int soundCount = soundNames.length;
   public static boolean soundOn = false;
   public static int selectedIndex = -1;
   private static byte currentMusic = -1;
   
   public static Player[] musicPlayers;
   private static boolean[] midiLoaded;
   public static int[] midiStates;
   private static Player[] midiPlayers;
   public static boolean[] sampleLoaded;
   public static int[] moveCounts;
   private static int pendingSound;
   private static int pendingMusic;
   private static int soundDelay;
   private static int musicDelay;
   private static boolean soundPaused;

   /**
    * Index 0 up, 1 left, 2 down, 3 right as (dx, dy) steps with y growing downward.
    */
   public static final int[] dirDx = new int[]{0, -1, 0, 1};
   public static final int[] dirDy = new int[]{-1, 0, 1, 0};

   public static int mapWidth;
   public static int mapHeight;
   public static int mapDepth;
   public static int mapOriginX;
   public static int mapOriginY;
   public static int mapCellCount;
   public static byte[] mapData;
   public static byte[] levelFlags;
   public static int currentLevel2 = -1;
   private static int scrollX;
   private static int scrollY;
   private static int centerX;
   private static int cameraMode;
   private static int centerY = 88;
   private static int scrollSpeed;
   private static byte[] layerBack;
   private static byte[] layerMid;
   private static byte[] layerFront;
   public static byte[] cellKinds;
   public static byte[] cellDirs;
   public static byte[] cellColors;
   public static byte[] cellStates;
   public static byte[] cellLayers;
   public static short[] cellIds;
   public static byte[] cellGroups;
   public static short[] cellLinks;
   public static byte[] tileKinds;
   public static byte[] tileDirs;
   public static byte[] tileMarks;
   public static short[] bonusOffsets;
   public static short[] bonusIndex;
   public static short[] animStarts;
   public static byte[] objectKinds;
   public static byte[] objectXs;
   public static byte[] objectYs;
   public static byte[] objectDirs;
   public static byte[] objectStates;
   public static byte[] objectFrames;
   private static byte[] animTable;
   private static short[] undoCells;
   private static short[] undoValues;
   private static short[] undoStates;
   private static short lastDirection;
   private static boolean needsRedraw;
   private static Image backBuffer;
   private static Graphics backBufferGraphics;
   private static int redrawCount = 0;
   private static byte[] bonusData;
   private static byte[] sprite;
   private static byte[] spriteFrames;
   private static byte[] spriteDirs;
   private static byte[] spriteStates;
   private static boolean gameOver;
   public static int score;
   public static int moveCount;
   public static int pushCount;
   public static int levelTimer;
   public static int bestScore;
   public static int[] spriteBounds = new int[]{0, 0, 0, 0};
   private static int[] backgroundColor = new int[]{0, 0, 0};
   public static int[] drawBuffer;
   
   private static short[] frameTable;
   private static byte[] animFrames;
   private static short[] cellAnims;
   private static byte[] cellAnimIds;
   private static byte[] cellFrames;
   private static byte[] cellOffsets;
   private static byte[] cellDelays;
   private static byte[] cellTimers;
   private static boolean[] cellLoops;
   
   private static final String[] imageNames = new String[]{"logo-ebrain", "LOGOS", "portada", "pfinal"};
   private static int gameState;
   private static int dialogState;
   private static Image splashImage;
   private static boolean introPending = true;
   private static boolean dialogPending = true;
   private static boolean menuPending = true;
   private static int difficulty;
   private static boolean cheatsOn;
   private static int bossHealth;
   private static int menuIndex;
   private static int menuTimer;
   private static boolean bossActive = true;
   private static final int[] menuOrder = new int[]{0, 1, 2};
   private static final short[] bossDamage = new short[]{8, 4, 0, 40, 32};

   private static int animStep = 0;
   private static int creditsTimer;
   private static int creditsIndex;
   private static boolean creditsDone;
   private static int[] creditsLines;
   private static int hitCounter;
   private static boolean cheatActive;
   
   private static final byte[] emptyBytes = new byte[0];
   private static final byte[] defaultLayer = new byte[]{8};
   private static final short[] animTableShort = new short[]{0, 1, 46, 2, 0, 40, 41, 42, 43, 1, 12, 12, 12, 13, 2, 15, 15, 15, 15, 4, 8, 9, 10, 11, 1, 14, 14, 14, 14, 1, 55, 55, 55, 55, 5, 4, 5, 6, 7, 3, 62, 62, 62, 62, 6, 20, 20, 20, 20, 7, 96, 97, 98, 95, 1, 15, 15, 15, 15, 8};
   private static final byte[] animDirTable = new byte[]{0, 1, 2, 1, 0, 3, 4, 3, -1, 0, 1, -1, 0, 1, 2, 1, -1, 0, 1, 2, 1, -1, 0, 1, 2, -1, 0, 1, 2, 0, -1, 0, 1, 2, 1, 2, 1, 2, -1, 0, 1, 2, 3, -1, 2, 1, 0, -1};
   
   private static final int[] animFrameA = new int[]{32, 33, 34 , 35};
   private static final int[] animFrameB = new int[]{36, 37, 38, 39};
   private static final int[] animFrameC = new int[]{105, 106, 57, 56};
   private static final int[] animFrameD = new int[]{38, 39, 36, 37};
   private static final int[] animFlipTable = new int[]{1, 0, 0, 1, 1, 0, 0, 1};
   private static final byte[] accelXTable = new byte[]{2, -2, -2, 2};
   private static final byte[] accelYTable = new byte[]{-1, -1, 1, 1};
   private static int facing;
   
   private static int maxFrames = 3;
   private static int mode = 0;
   private static int difficulty2 = 0;
   private static int cooldownU;
   private static int activeEntity;
   private static int pendingX;
   private static int actionTimer;
   private static int enemyCount;
   private static int bulletCount;
   private static int pulseK;
   private static final byte[] moveOffsets = new byte[]{0, 1, 0, 1, 1, 0, -1, -1, 0, -1, 0, -1, 0, -1, -1, 0, 1, 1, 0, 1};
   private static int moveIndex;
   private static int[] blockedX;
   private static int[] blockedY;
   private static int blockedCount;
   private static int[] enemyIndex;
   private static int[] enemyDelay;
   private static int[] queueDirs;
   private static int enemyCount2;
   private static int[] doorXs;
   private static int[] doorYs;
   private static int doorState;
   private static int aimMode = 0;
   private static int modeRun = 1;
   private static int[] coinXs;
   private static int[] coinYs;
   private static int[] coinFlags;
   private static int coinCount;
   private static int[] guardCell;
   private static int[] closedFlags;
   private static int[] distances;
   private static int guardCount;
   private static int activeIndex = -1;
   private static int activeActor;
   private static int deathCounter;
   private static int aiState;
   private static int activeSprite = -1;
   private static int chaseId;
   private static int aiCounter;
   private static int aiState2;
   private static int aiCount;
   private static boolean finished;
   private static short[] savedValues;
   private static short[] savedTimes;
   private static byte savedSpriteX;
   private static byte savedSpriteY;
   private static final int[] blockedCodes = new int[]{50, 57, 11, 151};
   private static final int[] bonusTable = new int[]{49, 27, 42, 169};
   private static int blockedCount2;
   private static final byte[][] dirTableA = new byte[][]{{0, 0, 0, 0}, {3, -3, 0, 0}, {4, -4, 0, 1}, {-1, 1, 0, 0}, {-2, 2, 0, 21}, {0, 0, 0, 0}, {1, -1, 0, 0}};
   private static final byte[][] dirTableB = new byte[][]{{0, 0, 0, 0}, {1, -1, 0, 0}, {1, -1, -1, 0}, {1, -1, 0, 0}, {0, 0, 0, -10}, {0, 0, 0, 0}, {0, 0, 0, 1}};
   private static final byte[][] dirTableC = new byte[][]{{0, 0, 0, 0}, {0, 0, 1, 1}, {0, 0, 1, 1}, {0, 0, 1, 2}, {0, 0, 2, 2}, {0, 0, 2, 3}, {0, 0, 2, 3}};
   private static boolean[] neighborOpen = new boolean[]{false, false, false, false, false, false, false, false, false};
   private static int bossCell = -1;
   private static int blinkTimer;
   private static int bossState;
   private static int bossCounter;
   private static int bossTarget;
   private static int idleCounter;
   private static int loadSlot;
   private static int[] pairA;
   private static int[] eventQueue;
   private static int eventCount;
   private static int[] actorSlot;
   private static int[] actorKind;
   private static int[] actorState;
   private static int[] actorTimer;
   private static int[] actorDir;
   private static int[] actorPauseTimer;
   private static int[] actorLeader;
   private static int actorCount;
   private static int[] bombCells;
   private static short[] explosionSizes;
   private static int[] bombFlags;
   private static int[] explosionTimers;
   private static int bombCount;
   private static int[] pathCells;
   private static boolean[] pendingLocked;
   private static int[] pathCosts;
   private static int pendingPieceCount;
   private static int[] pathBuffer;
   private static int fallCount;
   private static int[] moverIds;
   private static int[] moverStates;
   private static int[] moverTimers;
   private static int lastDoorCount;
   private static int[] actionCells;
   private static int[] actionKeys;
   private static int actionCount;
   private static int dialogMode;
   private static int dialogValue;
   private static int dialogTimer;
   private static int lastAction = -1;
   private static int pendingAction = -1;
   private static int pendingActionKind = -1;
   private static int lastActionLevel = 112;
   private static int cellLastX = -1;
   private static int armedAction = -1;
   private static int armedActionKind = -1;
   private static int armedLevel;
   private static boolean armedFlag;
   private static final int[] gateTiles = new int[]{73, 155};
   private static int[] gateStates;
   private static final int[] collectibleMask = new int[]{-1, 67, 112, 32, 85, 1, 11, 2, 72, 151, 217, 199};
   private static final int[] gateOpenTypes = new int[]{80, 80, 64, 51, 34, 53, 43, 1, 105, 153, 152, 216};
   private static boolean[] collectedFlags;
   private static final int[] hudTileA = new int[]{121, 31, 111, 104, 111, 31, 111, 30, 30, 31, 111, 104};
   private static final int[] gateSounds = new int[]{106, 56, 105, 56, 105, 56, 106, -1, -1, 57, 57, 105};
   private static final int[] hudTileC = new int[]{80, 81, 48, 52, 54, 89, 58, 42, 121, 216, 200, 168};
   private static final int[] hudTileD = new int[]{3, 3, 0, 3, 3, 3, 3, 1, 2, 1, 0, 2};
   private static boolean[] completedLevels;
   private static int lives;

   public b(GameMidlet midlet) {
      super(false);
      this.setFullScreenMode(true);
      currentScreen = midlet;
      instance = this;
      this.updateScreenSize();
      highScores = new int[7];
      loadHighScores();
      // Sized for key indexes 0 to 14 and the held range 0 to 8.
      cellFlags = new boolean[15];
      tileStates = new short[9];
      hiddenFlags = new boolean[9];
      random = new Random(System.currentTimeMillis());
      this.initImageBanks();
      this.initSounds((byte)0);
      this.initResources();
      // Starts the 2000 ms splash window checked in run.
      fpsWindowStart = System.currentTimeMillis();

      System.gc();
      gameThread = new Thread(this);
      if (gameThread != null) {
    	  // run loops only while escapePressed is true, so it must be set before start or the
    	  // thread ends at once and calls exitGame.
    	  escapePressed = true;
    	  gameThread.start();
      }
   }

   /**
    * Clamps width and height to 1000; currentLevel holds the clamped height. Called every pass
    * during the splash so size changes are picked up.
    */
   private void updateScreenSize() {
      screenWidth = this.getWidth();
      if(screenWidth > 1000)
    	  screenWidth = 1000;
      currentLevel = this.getHeight();
      if(currentLevel > 1000)
    	  currentLevel = 1000;
   }

   /**
    * Clears pending presses and hold state so no key seems held when the canvas is shown again.
    */
   public final void hideNotify() {
      resumeMenu();
      
      for(int i = 0; i < 15; ++i) {
         cellFlags[i] = false;
      }

      for(int i = 0; i < 8; ++i) {
         tileStates[i] = 0;
         hiddenFlags[i] = false;
      }
   }

   public final void showNotify() {
   }

   public final void run() {
      // The loop runs while escapePressed is true; once it turns false the game exits through
      // currentScreen.exitGame after the current pass.
      while(escapePressed) {
         // For 2000 ms after construction only the screen size is tracked; no input, update or
         // paint happens.
         if(showingSplash) {
            this.updateScreenSize();
            if(System.currentTimeMillis() > fpsWindowStart + 2000L) {
               showingSplash = false;
            }
         } else {
            pollKeys();
            this.updateState();
            this.paintFrame();
            this.flushGraphics();
            // tickCounter counts frames within the current one-second window and restarts each
            // second.
            if(System.currentTimeMillis() - fpsWindowStart > 1000L) {
               fpsWindowStart = System.currentTimeMillis();
               tickCounter = 0;
            } else {
               ++tickCounter;
            }

            // lastFrameTime starts at 0, so the first frame never sleeps.
            frameElapsed = System.currentTimeMillis() - lastFrameTime;
            // Cap the frame rate at about 15 frames per second
            if(frameElapsed < 66L) {
               try {
                  Thread.sleep(66L - frameElapsed);
               } catch (InterruptedException e) {
                  ;
               }
            }

            lastFrameTime = System.currentTimeMillis();
         }
      }
      currentScreen.exitGame();
   }
   
   private final void paintFrame() {
	   screenGraphics = this.getGraphics();
	   screenGraphics.setClip(0, 0, screenWidth, currentLevel);
	   this.paintState(screenGraphics);
	   // Cleared after painting so sprite drawing outside a frame does nothing.
	   screenGraphics = null;
   }

   /**
    * Scores are saved before the sounds are released.
    */
   public static final void shutdown() {
      saveHighScores();
      releaseSounds();
   }

   public final void keyPressed(int keyCode) {
      int key;
      // Key 15 has no slot and is dropped; keys 0 to 8 also set the held flag used for repeat.
      if((key = mapKeyCode(keyCode)) != 15) {
         cellFlags[key] = true;
      }

      if(key <= 8) {
         hiddenFlags[key] = true;
      }

   }

   public final void keyReleased(int keyCode) {
	   int key = mapKeyCode(keyCode);
	   if (key != 15) {
		   cellFlags[key] = false;
	   }

	   if (key <= 8) {
		   // Release clears the held flag and its frame count, so the next press counts from zero.
		   hiddenFlags[key] = false;
		   tileStates[key] = 0;
	   }

   }

   // Maps a device key code to the game's key index; 15 means no key
   private final int mapKeyCode(int keyCode) {
	   // -6 and -7 return 12 and 13 before any game-action lookup.
	   if (keyCode == -6) {
		   return 12;
	   } else if (keyCode == -7) {
		   return 13;
	   } else {
		   // Game actions UP, LEFT, RIGHT, DOWN and FIRE map to 0, 2, 3, 1 and 4 and take priority
		   // over the raw key code.
		   switch(this.getGameAction(keyCode)) {
		   case 1:
			   return 0;
		   case 2:
			   return 2;
		   case 5:
			   return 3;
		   case 6:
			   return 1;
		   case 8:
			   return 4;
		   default:
			   // '#' gives 11, '*' 9 and '0' 10; digits 2, 4, 6, 8 and 5 repeat the direction and
			   // fire indexes, while 1, 3, 7 and 9 give 5 to 8.
			   switch(keyCode) {
			   case 35:
				   return 11;
			   case 42:
				   return 9;
			   case 48:
				   return 10;
			   case 49:
				   return 5;
			   case 50:
				   return 0;
			   case 51:
				   return 6;
			   case 52:
				   return 2;
			   case 53:
				   return 4;
			   case 54:
				   return 3;
			   case 55:
				   return 7;
			   case 56:
				   return 1;
			   case 57:
				   return 8;
			   default:
				   return 15;
			   }
		   }
	   }
   }

   /**
    * A held key 0 to 8 returns its frame count, which is 0 until the first poll after the press,
    * even with a press pending; other keys return 1 for a pending press, else 0. Indexes 15 and up
    * return 0.
    */
   private static int keyState(int key) {
      if(key >= 15) {
         return 0;
      } else if(key <= 8 && hiddenFlags[key]) {
         return tileStates[key];
      } else {
         return cellFlags[key]?1:0;
      }
   }

   /**
    * True turns on hold counting in pollKeys; false also clears every hold flag and count.
    */
   private static void setKeysEnabled(boolean enabled) {
      paused = enabled;
      if(!paused) {
         for(int i = 0; i <= 8; ++i) {
            hiddenFlags[i] = false;
            tileStates[i] = 0;
         }

      }
   }

   /**
    * Sets lastKey to the lowest-numbered key pressed since the last poll and consumes that press;
    * other pending presses wait for later frames.
    */
   private static final void pollKeys() {
      lastKey = 15;

      int key;
      for(key = 0; key <= 8; ++key) {
         // With hold tracking on, tileStates counts frames held, capped at 32000 to stay in short
         // range; with it off, the held flag is dropped each frame, so a held key reports only
         // once.
         if(paused) {
            if(hiddenFlags[key] && tileStates[key] < 32000) {
               ++tileStates[key];
            }
         } else {
            hiddenFlags[key] = false;
         }
      }

      // Keys 0 to 8 still held keep setting lastKey every frame while hold tracking is on.
      for(key = 0; key < 15; ++key) {
         if(cellFlags[key]) {
            lastKey = (byte)key;
            cellFlags[key] = false;
            break;
         }

         if(key <= 8 && hiddenFlags[key]) {
            lastKey = (byte)key;
            cellFlags[key] = false;
            break;
         }
      }

   }

   private void initImageBanks() {
      imageBanks = new BankSlot[levelNames.length];

      for(int i = 0; i < levelNames.length; ++i) {
         imageBanks[i] = new BankSlot();
      }

   }

   /**
    * Loads /name.png and /name.bin once; the .bin holds three short counts, then that many frame,
    * offset and extra shorts. With extraCount 0, extra stays null. Any failure is swallowed and
    * leaves loaded false, though image may already be set.
    */
   private static void loadImageBank(int index) {
      try {
    	 BankSlot bank;
         if((bank = imageBanks[index]).loaded) {
            return;
         }

         bank.image = Image.createImage(new StringBuffer().append("/").append(levelNames[index]).append(".png").toString());
         DataInputStream stream;
         short frameCount = (stream = new DataInputStream(Class.forName("b").getResourceAsStream(new StringBuffer().append("/").append(levelNames[index]).append(".bin").toString()))).readShort();
         short offsetCount = stream.readShort();
         short extraCount = stream.readShort();
         bank.frames = new short[frameCount];

         int i;
         for(i = 0; i < bank.frames.length; ++i) {
            bank.frames[i] = stream.readShort();
         }

         bank.offsets = new short[offsetCount];

         for(i = 0; i < bank.offsets.length; ++i) {
            bank.offsets[i] = stream.readShort();
         }

         if(extraCount > 0) {
            bank.extra = new short[extraCount];

            for(i = 0; i < bank.extra.length; ++i) {
               bank.extra[i] = stream.readShort();
            }
         }

         stream.close();
         // Set only after every read succeeded.
         bank.loaded = true;
         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void unloadImageBank(int index) {
	   BankSlot bank;
	   if(!(bank = imageBanks[index]).loaded) {
		   return;
	   }
	   // If this bank is selected, the selection is dropped too, so selectImageBank must run again
	   // before drawing.
	   if(bank.image == spriteSheet){
		   spriteSheet = null;
		   cellValues2 = null;
		   frameOffsets = null;
		   cellValues = null;
	   }
	   bank.image = null;
	   bank.offsets = null;
	   bank.frames = null;
	   bank.extra = null;
	   bank.loaded = false;
   }

   /**
    * The bank must be loaded; an unloaded bank has a null image and getWidth throws.
    */
   private static void selectImageBank(int index) {
	   BankSlot bank;
	   spriteSheet = (bank = imageBanks[index]).image;
	   cameraX = spriteSheet.getWidth();
	   cameraY = spriteSheet.getHeight();
	   cellValues2 = bank.frames;
	   frameOffsets = bank.offsets;
	   cellValues = bank.extra;
   }

   /**
    * Entries are indexes into levelNames; loading is skipped for a loaded bank, so duplicates cost
    * nothing, and out-of-range values are ignored.
    */
   private static void loadBanksFor(byte[] banks) {
      for(int i = 0; i < levelNames.length; ++i) {
         for(int j = 0; j < banks.length; ++j) {
            if(banks[j] == i) {
               loadImageBank(i);
            }
         }
      }

   }

   private static void unloadBanksFor(byte[] banks) {
      for(int i = 0; i < levelNames.length; ++i) {
         for(int j = 0; j < banks.length; ++j) {
            if(banks[j] == i) {
               unloadImageBank(i);
            }
         }
      }

   }

   /**
    * Unloads every bank not listed; an empty array unloads all.
    */
   private static void unloadUnusedBanks(byte[] banks) {
      for(int i = 0; i < levelNames.length; ++i) {
         boolean used = false;

         for(int j = 0; j < banks.length; ++j) {
            if(banks[j] == i) {
               used = true;
            }
         }

         if(!used) {
            unloadImageBank(i);
         }
      }

   }
   
   /**
    * Only the first redirect saves the original Graphics, so nested calls still restore to it.
    */
   private static void setGraphics(Graphics graphics){
	   if(!running){
		   bufferGraphics = screenGraphics;
		   running = true;
	   }
	   screenGraphics = graphics;
   }
   
   /**
    * Without a prior setGraphics this does nothing.
    */
   private static void restoreGraphics(){
	   if(running){
		   screenGraphics = bufferGraphics;
		   running = false;
	   }
   }

   private static final void drawSpriteRegion() {
	   if(cellCache[8] == 0) {
		   // Anchor 20 is TOP|LEFT, so the pivot in cellCache[6] and cellCache[7] is subtracted to
		   // place the region.
		   screenGraphics.drawRegion(spriteSheet, cellCache[2], cellCache[3], cellCache[4], cellCache[5], 0, cellCache[0] - cellCache[6], cellCache[1] - cellCache[7], 20);
	   } else {
		   screenGraphics.drawRegion(spriteSheet, cellCache[2], cellCache[3], cellCache[4], cellCache[5], spriteTransform(cellCache[8]), cellCache[0] - cellCache[6], cellCache[1] - cellCache[7], 20);
	   }
	   // Every region draw leaves the full-screen clip in place, whatever clip was set before it.
	   screenGraphics.setClip(0, 0, screenWidth, currentLevel);

   }

   // Converts the rotation (90/180/270) and mirror (8192, 16384) bits of a frame's flags to a drawRegion transform
   private static final int spriteTransform(int flags) {
	   // The three tests run in order and a later match overrides an earlier one; the masks share
	   // bits, so flags 270 (bits 256, 8, 4, 2) match only the last test and give 5.
	   int transform = 0;
	   if((flags & 90) == 90) {
		   transform = 6;
	   }

	   if((flags & 180) == 180) {
		   transform = 3;
	   }

	   if((flags & 270) == 270) {
		   transform = 5;
	   }

	   // With no rotation, 8192 wins when both mirror bits are set; with a rotation the mirror bit
	   // picks the matching mirrored transform, so 180 plus 8192 gives 1.
	   switch(transform) {
	   case 0:
		   if((flags & 8192) == 8192) {
			   return 2;
		   }

		   if((flags & 16384) == 16384) {
			   return 1;
		   }
		   break;
	   case 3:
		   if((flags & 8192) == 8192) {
			   transform = 1;
		   } else if((flags & 16384) == 16384) {
			   transform = 2;
		   }
		   break;
	   case 5:
		   if((flags & 8192) == 8192) {
			   transform = 4;
		   } else if((flags & 16384) == 16384) {
			   transform = 7;
		   }
		   break;
	   case 6:
		   if((flags & 8192) == 8192) {
			   transform = 7;
		   } else if((flags & 16384) == 16384) {
			   transform = 4;
		   }
		   break;
	   }

	   return transform;
   }

   // frame holds the animation, the frame index, the flags, then (part, frame, flags) triples for attached parts
   private static void drawSpriteFrame(int x, int y, int[] frame) {
      // While no Graphics is set, outside paintFrame or a setGraphics redirect, nothing is drawn.
      if(screenGraphics == null) {
         return;
      }
      // A frame index at or past the limit stored after the animation's start draws nothing.
      if(frame[1] >= frameOffsets[frame[0] + 1]) {
         return;
      }

      // Each frame takes six shorts in cellValues2: source x, y, width, height, then the pivot x,
      // y subtracted from the draw position.
      int regionIndex = frameOffsets[frame[0]] + 6 * frame[1];
      cellCache[0] = x;
      cellCache[1] = y;
      cellCache[2] = cellValues2[regionIndex];
      cellCache[3] = cellValues2[regionIndex + 1];
      cellCache[4] = cellValues2[regionIndex + 2];
      cellCache[5] = cellValues2[regionIndex + 3];
      cellCache[6] = cellValues2[regionIndex + 4];
      cellCache[7] = cellValues2[regionIndex + 5];
      if(frame.length > 2) {
         cellCache[8] = frame[2];
      } else {
         cellCache[8] = 0;
      }

      if(cellCache[8] != 0) {
         applyTransform();
      }

      drawSpriteRegion();
      short partCount = frameOffsets[frame[0] + 2];
      if(frame.length > 3 && partCount >= 1) {
         // A first part of -1 means the frame is drawn without any parts.
         if(frame[3] == -1) {
            return;
         }

         int partBase = frameOffsets[frame[0] + 3];
         // The parent's flags, origin and size are copied out first because cellCache is
         // overwritten for every part.
         int flags = cellCache[8];
         int originX = cellCache[0] - cellCache[6];
         int originY = cellCache[1] - cellCache[7];
         int width = cellCache[4];
         int height = cellCache[5];
         int parts = (frame.length - 3) / 3;
         // Parts beyond the animation's part count are ignored, and a part index at or above that
         // count is skipped below.
         if(parts > partCount) {
            parts = partCount;
         }

         int end = parts * 3 + 3;

         for(int part = 3; part < end; part += 3) {
            if(frame[part] < partCount) {
               int partRegion = frameOffsets[cellValues[partBase + frame[part]]] + 6 * frame[part + 1];
               // The part offset table starts after partCount part-animation entries and holds one
               // (dx, dy) pair per part per frame; for partCount 3, frame 2, part 1 the pair sits
               // at partBase + 3 + 12 + 2.
               int offsetIndex = partBase + frameOffsets[frame[0] + 2] + frameOffsets[frame[0] + 2] * frame[1] * 2 + frame[part] * 2;
               // A dx of -1 hides this part for this frame.
               if(cellValues[offsetIndex] != -1) {
                  cellCache[2] = cellValues2[partRegion];
                  cellCache[3] = cellValues2[partRegion + 1];
                  cellCache[4] = cellValues2[partRegion + 2];
                  cellCache[5] = cellValues2[partRegion + 3];
                  cellCache[6] = cellValues2[partRegion + 4];
                  cellCache[7] = cellValues2[partRegion + 5];
                  cellCache[8] = frame[part + 2];
                  short dx = cellValues[offsetIndex];
                  short dy = cellValues[offsetIndex + 1];
                  // A mirrored parent mirrors the part offset inside its own box: origin 10, width
                  // 20, dx 5 gives x 25 instead of 15.
                  if((flags & 8192) == 8192) {
                     cellCache[0] = originX + width - dx;
                  } else {
                     cellCache[0] = originX + dx;
                  }

                  if((flags & 16384) == 16384) {
                     cellCache[1] = originY + height - dy;
                  } else {
                     cellCache[1] = originY + dy;
                  }

                  if(cellCache[8] != 0) {
                     applyTransform();
                  }

                  drawSpriteRegion();
               }
            }
         }
         return;
      }

   }

   /**
    * loaded is true only after the image and all three tables were read.
    */
   private static class BankSlot {
      public Image image;
      public short[] frames;
      public short[] offsets;
      public short[] extra;
      public boolean loaded;
   }
}
