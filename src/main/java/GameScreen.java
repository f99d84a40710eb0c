/*
 * Runs an isometric tile puzzle game on a MIDP GameCanvas. The constructor loads saved progress,
 * sounds, the bean type table and text, then starts a thread whose loop polls keys, advances a
 * numbered screen state machine and paints, at up to about 15 frames a second. A room is read from
 * a binary resource into a layered byte map plus one owner object per column, and cell types
 * flagged as sprites get behaviours (patrols, guards, pushable blocks, traps, switches, items)
 * through applyAction; each play tick steps the player first, then every behaviour list in a fixed
 * order. Static cells are painted once per room into an off-screen back buffer that is later
 * patched only where cells change; each frame blits it, draws depth-sorted sprites over it and
 * repaints the cells standing in front of each sprite. All state is static and shared, and many
 * helpers return results through cellX/cellY/cellZ or cursorScreenX/cursorScreenY, so callers copy
 * those before the next lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * All level, sprite and drawing state is static, so one map is live at a time and there is a
 * single game instance. Bean ids 0..255 are kept in signed bytes as id-128. Stored values 125 and
 * above (ids 253..255) mark empty cells and are never drawn. The cell helpers report their result
 * through cellX, cellY and cellZ, and every call overwrites the previous one.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   /**
    * Pixel size of one cell in the world: world x, y and z divide by it to give a cell, and each
    * layer lifts a drawn cell this many pixels on screen. Several methods use the literal 11 for
    * the same size.
    */
   public static final int HEIGHT_STEP = 11;
   /**
    * Half the 44-pixel screen width of a cell. paintView uses it to add rows for columns whose
    * upper layers reach above the clip: with mapDepth 6 that is 22 * 6 / 11 = 12 extra rows.
    */
   private static final int TILE_LEFT_OFFSET=22;

   /**
    * Player movement modes stepped by runTurn: walking, the rise and descent of a jump, falling,
    * and three death phases. While a death mode is set, runTurn skips the shadow, camera, threat
    * and idle updates, and the lion's sighting check, item pickup and switch checks leave the
    * player alone.
    */
   private static final int MODE_WALK = 0;
   private static final int MODE_RISE = 1;
   private static final int MODE_DESCEND = 2;
   private static final int MODE_FALL = 3;
   private static final int MODE_DEATH_SHAKE = 4;
   private static final int MODE_DEATH_FALL = 5;
   private static final int MODE_DEATH_WAIT = 6;

   /**
    * Height of one text line in pixels. setTextStyle replaces it with the chosen font's height,
    * and the wrapped text, menus and speech bubbles step by it.
    */
   public static int lineHeight = 10;
   /**
    * Only index 1 is read here: loadTextData opens the .txt resource with that name.
    */
   public static final String[] resourceNames = new String[]{"arial11", "textos"};

   /**
    * Image bank names; the index is the bank number: 0 animales, 1 animales2, 2 gorila, 3 leon,
    * 4 pack, 5 to 7 the wall banks pparedA to pparedC, 8 menu.
    */
   public static final String[] bankNames = new String[]{"animales", "animales2", "gorila", "leon", "pack", "pparedA", "pparedB", "pparedC", "menu"};
   /**
    * Owning midlet; run calls its exitGame once the loop ends.
    */
   public static GameMidlet gameMidlet;
   private static Thread gameThread;
   
   /**
    * Game loop switch. handleMenuKeys clears it for the quit item, and playerUpdate ignores media
    * events while it is false.
    */
   public static boolean loopRunning = false;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * True for about the first two seconds after construction; during that time run only rereads
    * the screen size and neither polls keys, updates nor paints.
    */
   private static boolean showingSplash = true;
   private static GameScreen instance;         // single instance, receives player events
   /**
    * Frames counted in the current one-second window; run resets it each second and nothing else
    * here reads it.
    */
   private static int tickCounter = 0;
   private static long fpsWindowStart = 0L;
   /**
    * Time the last frame took, measured from lastFrameTime, which run stamps after its sleep.
    */
   private static long frameElapsed = 0L;
   private static long lastFrameTime = 0L;
   /**
    * Seeded from the clock in the constructor; randomInRange draws from it for the gorilla's
    * choice of target cell.
    */
   private static Random random;
   /**
    * 15 means no key this frame. It matches no key branch in the state handlers, so it counts
    * as no input.
    */
   public static byte lastKey = 15;
   /**
    * One latch per game key 0..14 from mapKeyCode. keyPressed sets it, keyReleased clears it, and
    * pollKeys clears the one it reports, so a press shorter than a frame is still seen once.
    */
   private static boolean[] keyPending;
   /**
    * Frames held for keys 0..8 only, counted by pollKeys while hold tracking is on and capped at
    * 32000; keyState returns it for a held key.
    */
   private static short[] keyHeldFrames;
   /**
    * Held flag for keys 0..8, set by keyPressed and cleared by keyReleased; with hold tracking off
    * pollKeys also clears it every frame.
    */
   private static boolean[] keyHeld;
   /**
    * When true, held keys 0..8 are reported again every frame; setKeysEnabled turns it on for play
    * and off in menus.
    */
   private static boolean holdTracking = false;
   /**
    * Graphics every sprite and text helper draws on. paintFrame sets it for one frame and nulls it
    * after, and setGraphics/restoreGraphics swap in the back buffer's graphics while the back
    * buffer is repainted.
    */
   public static Graphics screenGraphics;
   /**
    * Scratch record for one region: [0..1] draw point, [2..3] source x and y, [4..5] width and
    * height, [6..7] pivot subtracted from the draw point, [8] transform flags. drawSpriteFrame,
    * updateFrameBounds and applyTransform all overwrite it, so its values last only until the next
    * of those calls.
    */
   private static int[] drawParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * The selected bank's image and tables, set by selectImageBank and cleared when that bank
    * unloads. Every frame lookup reads them, so the right bank must be selected before a sprite is
    * drawn or measured.
    */
   private static Image spriteSheet;
   private static int sheetWidth;
   private static int sheetHeight;
   private static short[] frameRegions;
   private static short[] frameOffsets;
   public static short[] frameParts;
   /**
    * One slot per entry of bankNames, created empty by initImageBanks and filled on demand by
    * loadImageBank.
    */
   private static BankSlot[] imageBanks;
   /**
    * Text resource bytes, with lineStarts giving each line's first byte; a line ends where the
    * next one begins. lineFlags gets -1 per line and is read here only for its length, by
    * measureMaxWidth.
    */
   private static byte[] textBytes;
   private static short[] lineStarts;
   public static short[] lineFlags;
   public static Font font = null;
   /**
    * Seven packed progress words: saveGameState writes them, restoreGameState reads them, and
    * loadSaveData and writeSaveData move them to and from the record store. Word 0 stays zero
    * until a game is saved, since saveGameState sets its bit 0; the menus test that and the ending
    * screen clears it.
    */
   public static int[] saveData;
   /**
    * Screen graphics kept while drawing is redirected; graphicsRedirected tells whether it holds a
    * saved value.
    */
   private static Graphics bufferGraphics;
   private static boolean graphicsRedirected = false;

   /**
    * One MIDI tune name; beanCount below is its count, so the MIDI arrays have the single entry
    * index 0 that playMidi(0) and stopMidi(0) use.
    */
   private static final String[] beanNames = new String[]{"bean0"};
   /**
    * Sample names for playSample. The code uses 0 for deaths, 1 when the gorilla throws, 2 for
    * pickups, 3 for switches and doors, 4 for hazard tiles, 5 when a push starts and 6 for
    * landings.
    */
   private static final String[] soundNames = new String[]{"muerte", "mono", "bell", "switch", "splash", "muevocaja", "gunshot"};

   public static final int beanCount = beanNames.length;
   public static final int soundCount = soundNames.length;
   /**
    * Sound switch; play calls do nothing while it is false. initSounds sets it true and the menus
    * toggle it.
    */
   public static boolean soundOn = false;
   /**
    * Index of the sound last started, -1 for none; playingKind says whether it is MIDI (1) or a
    * sample (2). Starting either kind stops the other, so one sound is current at a time.
    */
   public static int playingSound = -1;
   private static byte playingKind = -1;
   
   /**
    * Player arrays parallel to beanNames and soundNames. The state entries hold 4 after a start
    * and 3 once stopped or ended; the loaded flags record whether creation worked.
    */
   public static Player[] midiPlayers;
   private static boolean[] midiLoaded;
   public static int[] midiStates;
   private static Player[] samplePlayers;
   public static boolean[] sampleLoaded;
   public static int[] sampleStates;
   /**
    * View offset added to world screen coordinates. centerView sets it each frame from focusX and
    * focusY, the world point to keep centred, which setMarkerFromSprite takes from the marker
    * sprite.
    */
   private static int scrollX;
   private static int scrollY;
   private static int focusX;
   private static int focusY;
   /**
    * When set, centerView centres or clamps the view so the room stays in frame; initEntities
    * turns it on.
    */
   private static boolean fitToMap;

   /**
    * Index 0 up, 1 left, 2 down, 3 right as (dx, dy) steps with y growing downward, the same order
    * moveSpriteDir, scanLine and the hazard actions use. Opposite directions differ by 2, so
    * (d + 2) & 3 gives the opposite direction.
    */
   public static final int[] dirDx = new int[]{0, -1, 0, 1};
   public static final int[] dirDy = new int[]{-1, 0, 1, 0};

   /**
    * Room size in cells: width and height are 8 times the block counts read by loadLevel, depth
    * the number of layers per column.
    */
   public static int mapWidth;
   public static int mapHeight;
   public static int mapDepth;
   public static int halfMapWidth;
   /**
    * mapWidth * mapHeight; mapRowStride is mapWidth * mapDepth, the index step for one row of
    * columns.
    */
   public static int mapCellCount;
   public static int mapRowStride;
   /**
    * Room cells, one byte per layer holding bean id - 128 (layout in allocateLevel). 127 is empty,
    * 126 a blocker without a bean (read as 254) and 125 a layer of a fully empty column (read as
    * 253).
    */
   public static byte[] mapData;
   /**
    * Read here only by markEmptyCells: where non-null, columns whose entry differs from 127 are
    * not marked empty.
    */
   public static byte[] levelFlags;
   /**
    * Index of the loaded room in the 16x16 room grid, row in the high nibble and column in the
    * low; -1 after releaseBackBuffer until the next room loads.
    */
   public static int currentRoom = -1;
   private static int mapRight;// largest screen x of a drawn cell
   private static int mapLeft;// smallest screen x of a drawn cell
   private static int mapBottom;// largest screen y of a drawn cell
   /**
    * Top bound centerView uses, topHeadroom pixels above mapTop, so the view can show space above
    * the room.
    */
   private static int scrollTop;
   private static int topHeadroom = 88;
   private static int mapTop;// smallest screen y of a drawn cell
   /**
    * One object per column on top of mapData: cellOwner holds its bean id - 128, cellOwnerDepth
    * the layer it stands on and cellOwnerAlt its frame. setCell writes all three, so a column
    * holds at most one such object.
    */
   private static byte[] cellOwner;
   private static byte[] cellOwnerDepth;
   private static byte[] cellOwnerAlt;
   /**
    * Per bean type, from loadBeanTable. Flags: low four bits height in layers, 0x10 blocks
    * movement, 0x20 placed as a sprite with its own anchor, 0x40 and 0x80 mirror the image. The
    * offsets shift the drawn image, the anchors are the footprint size stored - 128, a negative
    * sprite id means never drawn, and palette names the image bank.
    */
   public static byte[] beanFlags;
   public static byte[] beanOffsetX;
   public static byte[] beanOffsetY;
   public static byte[] beanAnchorX;
   public static byte[] beanAnchorY;
   public static short[] beanSprite;
   public static byte[] beanPalette;
   /**
    * Per sprite slot, 20 in all: sprite id to draw, image bank and frame. Slots are filled by
    * addSprite and freed by removeSprite.
    */
   public static short[] beanOrder;
   public static byte[] actorBank;
   public static byte[] beanFrame;
   /**
    * Per-slot bits: 0x01 and 0x02 mirror the drawn sprite, 0x04 keeps it out of the sprite pass
    * because its image is painted into the back buffer, 0x08 draws it from parts through
    * loadSpriteInfo, 0x10 marks the slot used, 0x20 skips repainting covering cells, 0x40 sorts it
    * by its cell and 0x80 makes animateBeans swap its bean into mapData.
    */
   public static byte[] spriteFlags;
   /**
    * World position in pixels, 11 per cell: x and y are the footprint's low corner and z the
    * height of its base.
    */
   public static short[] actorX;
   public static short[] actorY;
   public static short[] actorZ;
   /**
    * Footprint width (x) and depth (y) in pixels, stored - 128 like the bean anchors they are
    * copied from.
    */
   public static byte[] beanLayerA;
   public static byte[] beanLayerB;
   /**
    * Height of each sprite in layers, used for its collision box and for the cells it blocks.
    */
   public static byte[] actorHeights;
   /**
    * Screen offset added when drawing; ramps, explosions, pushes and the gorilla and thrown object
    * animate it.
    */
   public static byte[] actorShiftX;
   public static byte[] actorShiftY;
   /**
    * Draw order rank, lower first; addSprite sets 0 for every sprite.
    */
   public static byte[] beanRank;
   /**
    * Bean id - 128 that animateBeans swaps into the sprite's map cell; after a swap it holds what
    * the cell held before.
    */
   private static byte[] swappedCells;
   /**
    * Output of sortVisibleBeans: sprite indexes in draw order with their screen points,
    * visibleCount entries.
    */
   private static short[] visibleSprites;
   private static short[] visibleX;
   private static short[] visibleY;
   private static short visibleCount;
   /**
    * Set by loadLevel and consumed by centerView, which then asks for a full back-buffer paint.
    */
   private static boolean levelLoaded;
   /**
    * Off-screen image of the room's static cells, sized to their drawn bounds; its pixel (0, 0) is
    * world screen point (mapLeft, mapTop).
    */
   private static Image backBuffer;
   private static Graphics backBufferGraphics;
   /**
    * Queue of back-buffer patches, filled by addDrawEntry and emptied by drawVisibleBeans or by a
    * full repaint: cell, layer, bean id - 128 and frame per entry, sized for 20 entries.
    */
   private static int drawCount = 0;
   private static byte[] drawCellX;
   private static byte[] drawCellY;
   private static byte[] drawDepth;
   private static byte[] drawBean;
   private static byte[] drawFrame;
   /**
    * Asks renderFrame for a full back-buffer paint on the next frame.
    */
   private static boolean needsRedraw;
   /**
    * Cell calculated by setCellFromPos / setCellFromSpritePos. cellX, cellY and cellZ are
    * overwritten by every cell lookup, so read them straight after the call that sets them.
    */
   public static int cellX;
   public static int cellY;
   public static int cellZ;
   /**
    * Screen point output of cellToPixel, pixelToIsoCoords and updateSpritePixel, overwritten by
    * each call.
    */
   public static int cursorScreenX;
   public static int cursorScreenY;
   // Bounds array filled by updateFrameBounds
   public static int[] spriteBounds = new int[]{0, 0, 0, 0};
   // RGB for the background fill in paintView
   private static int[] fillRgb = new int[]{0, 0, 0};
   /**
    * Frame request for updateFrameBounds and drawSpriteFrame: [0] sprite id, [1] frame, [2] draw
    * flags, then three entries per part from index 3 (part, frame, flags); part 1 uses indices
    * 6, 7 and 8. Where no parts are drawn, [3] is -1.
    */
   public static int[] drawBuffer;
   
   /**
    * Animation tables installed by initSlots: five shorts per animation (a bean type for each
    * direction 0..3, then the start index of its frame run in animFrames) and the runs themselves,
    * each ended by -1.
    */
   private static short[] frameTable;
   private static byte[] animFrames;
   /**
    * Animation slots: cellAnims holds the animated sprite index (-1 free), cellAnimIds the running
    * animation (-1 finished), cellFrames the position in its run, cellOffsets the direction that
    * picks the bean type, cellDelays the ticks per frame (0 frozen), cellTimers the countdown and
    * cellLoops whether it repeats.
    */
   private static short[] cellAnims;
   private static byte[] cellAnimIds;
   private static byte[] cellFrames;
   private static byte[] cellOffsets;
   private static byte[] cellDelays;
   private static byte[] cellTimers;
   private static boolean[] cellLoops;
   
   /**
    * Full-screen images for loadImage: index 0 and 1 are the two splash screens, 2 the menu
    * background and 3 the ending image.
    */
   private static final String[] imageNames = new String[]{"logo-ebrain", "LOGOS", "portada", "pfinal"};
   /**
    * Screen state for updateState and paintState: 0 main menu, 1 play, 2 in-game menu, 3 room
    * warp, 4 loading, 5 loading start, 6 sound prompt, 7 and 8 splash screens, 9 and 10 ending
    * wipe and reveal, 11 ending image, 12 credits text, 13 continue prompt.
    */
   private static int gameState;
   /**
    * Ticks spent on the current splash screen.
    */
   private static int screenTimer;
   private static Image background;
   /**
    * Repaint-once flags for the sound prompt, continue prompt and credits screens; a key that
    * changes what they show sets its flag again.
    */
   private static boolean introPending = true;
   private static boolean dialogPending = true;
   private static boolean menuPending = true;
   /**
    * Step of handleLoading, 0..4; it also gives the progress bar width.
    */
   private static int loadingStep;
   /**
    * Choice on the continue prompt or menu: true continues the saved game.
    */
   private static boolean continueChosen;
   private static int gameMenuIndex;
   /**
    * Room coordinates on the warp screen, 0..15 each; the room loaded is warpY * 16 + warpX.
    */
   private static int warpX;
   private static int warpY;
   private static boolean gameMenuDirty = true;
   /**
    * Text line of each in-game menu option, equal to its position: 0 resumes, 1 reloads the room
    * entry (or the checkpoint when no lives are left), 2 does the same, saves and returns to the
    * main menu.
    */
   private static final int[] gameMenuItems = new int[]{0, 1, 2};
   /**
    * Sprite ids of the main menu items in display order; handleMenuKeys acts on the id: 8 new
    * game, 4 continue, 0 credits, 40 sound, 32 quit.
    */
   private static final short[] mainMenuItems = new short[]{8, 4, 0, 40, 32};

   private static int mainMenuIndex = 0;
   /**
    * creditsTimer is the height of the black band in the ending wipe and creditsIndex the number
    * of credit lines scrolled past; creditsDone is true once the rest of the credits fit.
    */
   private static int creditsTimer;
   private static int creditsIndex;
   private static boolean creditsDone;
   /**
    * Last four keys pressed in the in-game menu, oldest first, and how many are stored.
    */
   private static int[] codeKeys;
   private static int codeKeyCount;
   /**
    * Toggled by a key sequence in the in-game menu; while set, a death fall gives the lost life
    * back.
    */
   private static boolean cheatActive;
   
   /**
    * Bank lists: none at all, and the menu bank 8.
    */
   private static final byte[] noBanks = new byte[0];
   private static final byte[] menuBanks = new byte[]{8};
   /**
    * Animation definitions, five shorts each (see frameTable); initSlots rewrites each fifth entry
    * in place from a run number into a start index.
    */
   private static final short[] animTable = new short[]{0, 1, 46, 2, 0, 40, 41, 42, 43, 1, 12, 12, 12, 13, 2, 15, 15, 15, 15, 4, 8, 9, 10, 11, 1, 14, 14, 14, 14, 1, 55, 55, 55, 55, 5, 4, 5, 6, 7, 3, 62, 62, 62, 62, 6, 20, 20, 20, 20, 7, 96, 97, 98, 95, 1, 15, 15, 15, 15, 8};
   /**
    * Frame runs for the animations, each ended by -1; run 0 starts at index 0.
    */
   private static final byte[] animDirTable = new byte[]{0, 1, 2, 1, 0, 3, 4, 3, -1, 0, 1, -1, 0, 1, 2, 1, -1, 0, 1, 2, 1, -1, 0, 1, 2, -1, 0, 1, 2, 0, -1, 0, 1, 2, 1, 2, 1, 2, -1, 0, 1, 2, 3, -1, 2, 1, 0, -1};
   
   /**
    * These are indexed by direction 0..3: a map tile equal to animFrameA[d] turns patrols and
    * guards to d. animFrameC[d] is the code whose moveDirFor value is d, and
    * actionKeyFor(animFrameC[d]) equals animFrameB[d].
    */
   private static final int[] animFrameA = new int[]{32, 33, 34 , 35};
   private static final int[] animFrameB = new int[]{36, 37, 38, 39};
   private static final int[] animFrameC = new int[]{105, 106, 57, 56};
   /**
    * Entry arrow kind to spawn at, per entry direction; loadLevel looks for the queued arrow
    * sprite of that kind.
    */
   private static final int[] entryArrowTiles = new int[]{38, 39, 36, 37};
   /**
    * A (dx, dy) pair per direction; canStepTo and sequenceHits also accept the player standing
    * that far from the target cell.
    */
   private static final int[] animFlipTable = new int[]{1, 0, 0, 1, 1, 0, 0, 1};
   /**
    * Screen pixels added per tick to a pushed block's shift while its push starts, per direction.
    */
   private static final byte[] accelXTable = new byte[]{2, -2, -2, 2};
   private static final byte[] accelYTable = new byte[]{-1, -1, 1, 1};
   /**
    * Direction the player entered the current room from, saved with progress and used to respawn
    * at the same arrow.
    */
   private static int entryDirection;
   
   /**
    * Lives left; the HUD draws text line lives + 6 and restartFromCheckpoint resets it to 3.
    */
   private static int lives = 3;
   private static int mode = MODE_WALK;
   /**
    * Idle stage 0..5 stepped by advancePhase; loadSpriteInfo picks the player's part frame from
    * it.
    */
   private static int playerStep = 0;
   /**
    * The player's animation slot index (not its sprite index); activeEntity is the player's sprite
    * and playerShadow its shadow sprite.
    */
   private static int playerSprite;
   private static int activeEntity;
   private static int playerShadow;
   /**
    * Ticks left in the rise or descent of a jump.
    */
   private static int riseTimer;
   /**
    * Ticks spent in the current idle stage.
    */
   private static int playerTimer;
   /**
    * Sprite the camera follows, placed by placeTempEntity; viewToggle 1 puts it three cells ahead
    * of the player.
    */
   private static int markerEntity;
   private static int viewToggle;
   /**
    * Per-tick x offsets for the death shake and fall; they sum to 0, so each full run of 20 leaves
    * x where it started.
    */
   private static final byte[] shakeOffsets = new byte[]{0, 1, 0, 1, 1, 0, -1, -1, 0, -1, 0, -1, 0, -1, -1, 0, 1, 1, 0, 1};
   private static int shakeIndex;
   /**
    * Entry arrow sprites (blockedX) and their kinds 36..39 (blockedY), queued by queueMove, at
    * most four per room.
    */
   private static int[] blockedX;
   private static int[] blockedY;
   private static int blockedCount;
   /**
    * Spawner hazards: animation slot, countdown and period in ticks; a negative countdown marks
    * the dangerous phase.
    */
   private static int[] spawnerSlots;
   private static int[] spawnerTimers;
   private static int[] spawnerPeriods;
   private static int spawnerCount;
   /**
    * Crumbling floor traps: animation slot and timer (positive while waiting, 0 crumbling,
    * negative while regrowing).
    */
   private static int[] trapSprites;
   private static int[] trapTimers;
   private static int trapCount;
   /**
    * A patrol's patrolTypes entry is compared with these; modeRun patrols move on every other tick
    * only.
    */
   private static int aimMode = 0;
   private static int modeRun = 1;
   /**
    * Patrols: animation slot, walk type and ticks until the next turn check.
    */
   private static int[] patrolSlots;
   private static int[] patrolTypes;
   private static int[] patrolTimers;
   private static int patrolCount;
   /**
    * Guards: animation slot, ticks until the next turn check and shadow sprite.
    */
   private static int[] guardSlots;
   private static int[] guardTimers;
   private static int[] guardShadows;
   private static int guardCount;
   /**
    * The lion: sprite (-1 none), animation slot, ticks until its next arrow check, and state 0
    * patrol, 1 charge, 2 stopped.
    */
   private static int lionSprite = -1;
   private static int lionSlot;
   private static int lionTimer;
   private static int lionState;
   /**
    * The gorilla: sprite (-1 none), animation slot, timer, state and current fall speed.
    */
   private static int gorillaSprite = -1;
   private static int gorillaSlot;
   private static int gorillaTimer;
   private static int gorillaState;
   private static int gorillaFallSpeed;
   /**
    * Set once the gorilla's part offsets have been saved; savedPartX/Y hold them and
    * savedSpriteX/Y the screen shift from before a throw.
    */
   private static boolean cellsSaved;
   private static short[] savedPartX;
   private static short[] savedPartY;
   private static byte savedSpriteX;
   private static byte savedSpriteY;
   /**
    * Rooms in which the gorilla sprite is removed, checked only for the first routeProgress
    * entries.
    */
   private static final int[] blockedCodes = new int[]{50, 57, 11, 151};
   /**
    * Room sequence: when the room loaded is routeRooms[routeProgress], processTiles advances
    * routeProgress.
    */
   private static final int[] routeRooms = new int[]{49, 27, 42, 169};
   private static int routeProgress;
   /**
    * Per gorilla throw frame, seven rows: tables A and B give the x and y shift of the body
    * (column 0) and of each part, table C each part's frame.
    */
   private static final byte[][] dirTableA = new byte[][]{{0, 0, 0, 0}, {3, -3, 0, 0}, {4, -4, 0, 1}, {-1, 1, 0, 0}, {-2, 2, 0, 21}, {0, 0, 0, 0}, {1, -1, 0, 0}};
   private static final byte[][] dirTableB = new byte[][]{{0, 0, 0, 0}, {1, -1, 0, 0}, {1, -1, -1, 0}, {1, -1, 0, 0}, {0, 0, 0, -10}, {0, 0, 0, 0}, {0, 0, 0, 1}};
   private static final byte[][] dirTableC = new byte[][]{{0, 0, 0, 0}, {0, 0, 1, 1}, {0, 0, 1, 1}, {0, 0, 1, 2}, {0, 0, 2, 2}, {0, 0, 2, 3}, {0, 0, 2, 3}};
   /**
    * Which cells of the 3x3 block around the player are safe, row by row from (x-1, y-1).
    */
   private static boolean[] neighborOpen = new boolean[]{false, false, false, false, false, false, false, false, false};
   /**
    * The thrown object: sprite (-1 none), the states of updateBoss, its counters, its shadow
    * sprite and the target cell bossX, bossY.
    */
   private static int bossCell = -1;
   private static int blinkTimer;
   private static int bossState;
   private static int bossCounter;
   private static int bossTarget;
   private static int bossX;
   private static int bossY;
   /**
    * Switches: a single slot holding the sprite and its kind, 53 or 122.
    */
   private static int[] pieceSprites;
   private static int[] pieceKinds;
   private static int pieceCount;
   /**
    * Pushable blocks, up to 10: sprite, kind, state, timer, direction, pause before a push and
    * leader of a moving stack (-1 none).
    */
   private static int[] actorSlot;
   private static int[] actorKind;
   private static int[] actorState;
   private static int[] actorTimer;
   private static int[] actorDir;
   private static int[] actorPauseTimer;
   private static int[] actorLeader;
   private static int actorCount;
   /**
    * Bombs: animation slot, jump height counter, phase and wait timer.
    */
   private static int[] bombCells;
   private static short[] explosionSizes;
   private static int[] bombFlags;
   private static int[] explosionTimers;
   private static int bombCount;
   /**
    * Pieces registered from tiles 54 and 58: sprite, whether a switch has locked it, and type (1
    * from tile 54, 0 from 58).
    */
   private static int[] pathCells;
   private static boolean[] pendingLocked;
   private static int[] pathCosts;
   private static int pendingPieceCount;
   /**
    * Sprites of kind 51 that appear when a switch is set and vanish when it is reset, at most six.
    */
   private static int[] pathBuffer;
   private static int fallCount;
   /**
    * Cells that give way: animation slot, state and countdown.
    */
   private static int[] moverIds;
   private static int[] moverStates;
   private static int[] moverTimers;
   private static int moverCount;
   /**
    * Door sprites and their kinds 56, 57, 105 or 106, at most four.
    */
   private static int[] actionCells;
   private static int[] actionKeys;
   private static int actionCount;
   /**
    * Message shown during play: dialogMode 0 none, 1 a bean picture, 2 a text line; dialogValue is
    * that bean type or line, and dialogTimer counts ticks before a move can dismiss it.
    */
   private static int dialogMode;
   private static int dialogValue;
   private static int dialogTimer;
   /**
    * Bean type of the item the player carries, -1 for none, and the room it came from.
    */
   private static int heldItem = -1;
   /**
    * Item waiting to be picked up in this room: its sprite and kind.
    */
   private static int itemSprite = -1;
   private static int itemKind = -1;
   private static int heldItemRoom = 112;
   /**
    * Sprite that attackCell lowered into the map; the lion and item 30 look for it.
    */
   private static int struckSprite = -1;
   /**
    * Gate item 112 lying in this room: sprite, kind, the gate room it belongs to, and whether the
    * player has just dropped it.
    */
   private static int armedItem = -1;
   private static int armedItemKind = -1;
   private static int armedLevel;
   private static boolean armedFlag;
   /**
    * Rooms with a gate item. gateStates[i] is the room where that gate's item was left, or -1.
    */
   private static final int[] gateTiles = new int[]{73, 155};
   private static int[] gateStates;
   /**
    * itemRooms, targetRooms, itemKinds and targetKinds have 12 entries each, are parallel
    * by index with collectedFlags and must keep the same length. Lookups take the first matching
    * row, and a code of -1 matches row 0 here rather than failing.
    */
   private static final int[] itemRooms = new int[]{-1, 67, 112, 32, 85, 1, 11, 2, 72, 151, 217, 199};
   private static final int[] targetRooms = new int[]{80, 80, 64, 51, 34, 53, 43, 1, 105, 153, 152, 216};
   private static boolean[] collectedFlags;
   private static final int[] itemKinds = new int[]{121, 31, 111, 104, 111, 31, 111, 30, 30, 31, 111, 104};
   private static final int[] targetKinds = new int[]{106, 56, 105, 56, 105, 56, 106, -1, -1, 57, 57, 105};
   /**
    * Checkpoint rooms with the direction to enter each; checkpointReached marks those visited and
    * checkpointRoom is the last one reached.
    */
   private static final int[] checkpointRooms = new int[]{80, 81, 48, 52, 54, 89, 58, 42, 121, 216, 200, 168};
   private static final int[] checkpointDirections = new int[]{3, 3, 0, 3, 3, 3, 3, 1, 2, 1, 0, 2};
   private static boolean[] checkpointReached;
   private static int checkpointRoom;

   /**
    * Builds everything a frame could touch before the thread starts, since the loop begins at
    * once.
    */
   public GameScreen(GameMidlet midlet) {
      super(false);
      this.setFullScreenMode(true);
      gameMidlet = midlet;
      instance = this;
      this.updateScreenSize();
      // saveData must exist before loadSaveData reads into it; a failed read leaves it all zero.
      saveData = new int[7];
      loadSaveData();
      keyPending = new boolean[15];
      keyHeldFrames = new short[9];
      keyHeld = new boolean[9];
      random = new Random(System.currentTimeMillis());
      this.initImageBanks();
      // Creates and realizes every MIDI and sample player up front; a failure only marks that
      // sound as not loaded.
      this.initSounds((byte)0);
      this.initResources();
      // Starts the splash timer that run checks.
      fpsWindowStart = System.currentTimeMillis();

      System.gc();
      gameThread = new Thread(this);
      if (gameThread != null) {
    	  // run loops only while loopRunning is true, so it must be set before start or the
    	  // thread ends at once and calls exitGame.
    	  loopRunning = true;
    	  gameThread.start();
      }
   }

   /**
    * Clamps width and height to 1000; screenHeight holds the clamped height. Called every pass
    * during the splash so size changes are picked up.
    */
   private void updateScreenSize() {
      screenWidth = this.getWidth();
      if(screenWidth > 1000)
    	  screenWidth = 1000;
      screenHeight = this.getHeight();
      if(screenHeight > 1000)
    	  screenHeight = 1000;
   }

   /**
    * When the canvas is hidden during play the in-game menu opens, then every latched and held key
    * is dropped so no press fires on return.
    */
   public final void hideNotify() {
      openMenuIfPlaying();
      
      for(int i = 0; i < 15; ++i) {
         keyPending[i] = false;
      }

      for(int i = 0; i <= 8; ++i) {
         keyHeldFrames[i] = 0;
         keyHeld[i] = false;
      }
   }

   public final void showNotify() {
   }

   public final void run() {
      // The loop runs while loopRunning is true; once it turns false the game exits through
      // gameMidlet.exitGame after the current pass.
      while(loopRunning) {
         // During the splash the loop spins without sleeping until two seconds from construction
         // have passed.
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
            // fpsWindowStart, the splash start before, now times one-second windows for
            // tickCounter.
            if(System.currentTimeMillis() - fpsWindowStart > 1000L) {
               fpsWindowStart = System.currentTimeMillis();
               tickCounter = 0;
            } else {
               ++tickCounter;
            }

            // lastFrameTime is stamped after the sleep, so frameElapsed covers polling, update,
            // paint and flush: 40 ms of work gets a 26 ms sleep.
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
      gameMidlet.exitGame();
   }
   
   /**
    * getGraphics of a GameCanvas returns its off-screen buffer, which run shows with
    * flushGraphics; screenGraphics is nulled afterwards so drawSpriteFrame draws nothing between
    * frames.
    */
   private final void paintFrame() {
	   screenGraphics = this.getGraphics();
	   screenGraphics.setClip(0, 0, screenWidth, screenHeight);
	   this.paintState(screenGraphics);
	   screenGraphics = null;
   }

   /**
    * Progress is saved before the sounds are released.
    */
   public static final void shutdown() {
      writeSaveData();
      releaseSounds();
   }

   /**
    * Unmapped keys (15) are not latched, and because 15 > 8 they never reach keyHeld either.
    */
   public final void keyPressed(int keyCode) {
      int key;
      if((key = mapKeyCode(keyCode)) != 15) {
         keyPending[key] = true;
      }

      if(key <= 8) {
         keyHeld[key] = true;
      }

   }

   /**
    * Releasing a key also zeroes its held count, so the next press reads 1 again in keyState.
    */
   public final void keyReleased(int keyCode) {
	   int key = mapKeyCode(keyCode);
	   if (key != 15) {
		   keyPending[key] = false;
	   }

	   if (key <= 8) {
		   keyHeld[key] = false;
		   keyHeldFrames[key] = 0;
	   }

   }

   // Maps a device key code to the game's key index; 15 means no key
   private final int mapKeyCode(int keyCode) {
	   // The two negative codes are tested before game actions and become keys 12 and 13, which
	   // the menus read as choices and which open the in-game menu during play.
	   if (keyCode == -6) {
		   return 12;
	   } else if (keyCode == -7) {
		   return 13;
	   } else {
		   // Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 become keys 0, 2, 3, 1
		   // and 4; keypad digits, * and # (character codes 48..57, 42, 35) are tried after.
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
    * Returns the held frame count for a held key 0..8, otherwise 1 for a latched press and 0. With
    * hold tracking on, a fresh press reads 1 on its first frame and 2 or more later, which is how
    * handleIdle fires an action once per press.
    */
   private static int keyState(int key) {
      if(key >= 15) {
         return 0;
      } else if(key <= 8 && keyHeld[key]) {
         return keyHeldFrames[key];
      } else {
         return keyPending[key]?1:0;
      }
   }

   /**
    * Turning tracking off also wipes held flags and counts, so nothing held when a menu opens
    * repeats inside it.
    */
   private static void setKeysEnabled(boolean enabled) {
      holdTracking = enabled;
      if(!holdTracking) {
         for(int i = 0; i <= 8; ++i) {
            keyHeld[i] = false;
            keyHeldFrames[i] = 0;
         }

      }
   }

   /**
    * Sets lastKey to one key per frame: the lowest-numbered key that is latched or, with hold
    * tracking on, still held. Only that key's latch is cleared, so two quick presses are reported
    * on successive frames.
    */
   private static final void pollKeys() {
      lastKey = 15;

      int key;
      for(key = 0; key <= 8; ++key) {
         // With hold tracking on, keyHeldFrames counts frames held, capped at 32000 to stay in short
         // range; with it off, the held flag is dropped each frame, so a held key reports only
         // once.
         if(holdTracking) {
            if(keyHeld[key] && keyHeldFrames[key] < 32000) {
               ++keyHeldFrames[key];
            }
         } else {
            keyHeld[key] = false;
         }
      }

      for(key = 0; key < 15; ++key) {
         if(keyPending[key]) {
            lastKey = (byte)key;
            keyPending[key] = false;
            break;
         }

         if(key <= 8 && keyHeld[key]) {
            lastKey = (byte)key;
            keyPending[key] = false;
            break;
         }
      }

   }

   /**
    * One empty slot per bank name; banks load later on demand.
    */
   private void initImageBanks() {
      imageBanks = new BankSlot[bankNames.length];

      for(int i = 0; i < bankNames.length; ++i) {
         imageBanks[i] = new BankSlot();
      }

   }

   /**
    * Loads /name.png and /name.bin once; the .bin holds three short counts, then that many frame,
    * offset and part shorts. With partsCount 0, parts stays null. Any failure is swallowed and
    * leaves loaded false, though image may already be set.
    */
   private static void loadImageBank(int index) {
      try {
    	 BankSlot bank;
         if((bank = imageBanks[index]).loaded) {
            return;
         }

         bank.image = Image.createImage(new StringBuffer().append("/").append(bankNames[index]).append(".png").toString());
         DataInputStream stream;
         // Class.forName yields this class, whose getResourceAsStream reads from the root of the
         // application's resources.
         short frameCount = (stream = new DataInputStream(Class.forName("GameScreen").getResourceAsStream(new StringBuffer().append("/").append(bankNames[index]).append(".bin").toString()))).readShort();
         short offsetCount = stream.readShort();
         short partsCount = stream.readShort();
         bank.frames = new short[frameCount];

         int i;
         for(i = 0; i < bank.frames.length; ++i) {
            bank.frames[i] = stream.readShort();
         }

         bank.offsets = new short[offsetCount];

         for(i = 0; i < bank.offsets.length; ++i) {
            bank.offsets[i] = stream.readShort();
         }

         // drawSpriteFrame reads part data only for sprites declaring at least one part, so a bank
         // without parts is still drawable.
         if(partsCount > 0) {
            bank.parts = new short[partsCount];

            for(i = 0; i < bank.parts.length; ++i) {
               bank.parts[i] = stream.readShort();
            }
         }

         stream.close();
         bank.loaded = true;
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Frees a loaded bank; if it is the selected one, the selection is cleared too, so
    * selectImageBank must run again before drawing.
    */
   private static void unloadImageBank(int index) {
	   BankSlot bank;
	   if(!(bank = imageBanks[index]).loaded) {
		   return;
	   }
	   if(bank.image == spriteSheet){
		   spriteSheet = null;
		   frameRegions = null;
		   frameOffsets = null;
		   frameParts = null;
	   }
	   bank.image = null;
	   bank.offsets = null;
	   bank.frames = null;
	   bank.parts = null;
	   bank.loaded = false;
   }

   /**
    * Points the draw tables at a bank, which must already be loaded: an unloaded slot has no image
    * to measure.
    */
   private static void selectImageBank(int index) {
	   BankSlot bank;
	   spriteSheet = (bank = imageBanks[index]).image;
	   sheetWidth = spriteSheet.getWidth();
	   sheetHeight = spriteSheet.getHeight();
	   frameRegions = bank.frames;
	   frameOffsets = bank.offsets;
	   frameParts = bank.parts;
   }

   /**
    * Entries are indexes into bankNames; loading is skipped for a loaded bank, so duplicates cost
    * nothing, and out-of-range values are ignored.
    */
   private static void loadBanksFor(byte[] banks) {
      for(int i = 0; i < bankNames.length; ++i) {
         for(int j = 0; j < banks.length; ++j) {
            if(banks[j] == i) {
               loadImageBank(i);
            }
         }
      }

   }

   /**
    * Unloads each bank listed; entries outside 0..8, such as -1 for no sheet, match nothing.
    */
   private static void unloadBanksFor(byte[] banks) {
      for(int i = 0; i < bankNames.length; ++i) {
         for(int j = 0; j < banks.length; ++j) {
            if(banks[j] == i) {
               unloadImageBank(i);
            }
         }
      }

   }

   /**
    * Unloads every bank not listed; given noBanks it frees all nine.
    */
   private static void unloadUnusedBanks(byte[] banks) {
      for(int i = 0; i < bankNames.length; ++i) {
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
    * Redirects drawing to graphics, saving the screen graphics only on the first redirect, so a
    * second redirect still restores to the screen.
    */
   private static void setGraphics(Graphics graphics){
	   if(!graphicsRedirected){
		   bufferGraphics = screenGraphics;
		   graphicsRedirected = true;
	   }
	   screenGraphics = graphics;
   }
   
   /**
    * Puts the saved screen graphics back if a redirect is active.
    */
   private static void restoreGraphics(){
	   if(graphicsRedirected){
		   screenGraphics = bufferGraphics;
		   graphicsRedirected = false;
	   }
   }

   private static final void drawSpriteRegion() {
	   if(drawParams[8] == 0) {
		   // Anchor 20 is TOP|LEFT, so the pivot in drawParams[6] and drawParams[7] is subtracted to
		   // place the region.
		   screenGraphics.drawRegion(spriteSheet, drawParams[2], drawParams[3], drawParams[4], drawParams[5], 0, drawParams[0] - drawParams[6], drawParams[1] - drawParams[7], 20);
	   } else {
		   screenGraphics.drawRegion(spriteSheet, drawParams[2], drawParams[3], drawParams[4], drawParams[5], spriteTransform(drawParams[8]), drawParams[0] - drawParams[6], drawParams[1] - drawParams[7], 20);
	   }
	   // The clip is reset to the full screen after every region, so a caller that clips sets its
	   // clip again before each sprite, as paintView and drawTileSprite do.
	   screenGraphics.setClip(0, 0, screenWidth, screenHeight);

   }

   // Converts the rotation (90/180/270) and mirror (8192, 16384) bits of a frame's flags to a drawRegion transform
   private static final int spriteTransform(int flags) {
	   int transform = 0;
	   // Values are MIDP Sprite transforms: 90 gives 6 (TRANS_ROT270), 180 gives 3 (TRANS_ROT180)
	   // and 270 gives 5 (TRANS_ROT90). A later rotation test overrides an earlier one.
	   if((flags & 90) == 90) {
		   transform = 6;
	   }

	   if((flags & 180) == 180) {
		   transform = 3;
	   }

	   if((flags & 270) == 270) {
		   transform = 5;
	   }

	   // Mirrors are combined with the rotation: with no rotation 8192 gives 2 (TRANS_MIRROR) and
	   // 16384 gives 1 (TRANS_MIRROR_ROT180, a vertical flip).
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
      // Nothing is drawn outside a paint, when screenGraphics is null.
      if(screenGraphics == null) {
         return;
      }
      // Sprite ids are offsets into frameOffsets, four entries per sprite: first region index,
      // frame count, part count and part table base, which is why ids step by 4. A frame past the
      // count draws nothing.
      if(frame[1] >= frameOffsets[frame[0] + 1]) {
         return;
      }

      // Each frame takes six shorts in frameRegions: source x, y, width, height, then the pivot x,
      // y subtracted from the draw position.
      int regionIndex = frameOffsets[frame[0]] + 6 * frame[1];
      drawParams[0] = x;
      drawParams[1] = y;
      drawParams[2] = frameRegions[regionIndex];
      drawParams[3] = frameRegions[regionIndex + 1];
      drawParams[4] = frameRegions[regionIndex + 2];
      drawParams[5] = frameRegions[regionIndex + 3];
      drawParams[6] = frameRegions[regionIndex + 4];
      drawParams[7] = frameRegions[regionIndex + 5];
      if(frame.length > 2) {
         drawParams[8] = frame[2];
      } else {
         drawParams[8] = 0;
      }

      // Nonzero flags rewrite size and pivot in drawParams so the pivot stays on the same image
      // point after rotation or mirroring.
      if(drawParams[8] != 0) {
         applyTransform();
      }

      drawSpriteRegion();
      short partCount = frameOffsets[frame[0] + 2];
      if(frame.length > 3 && partCount >= 1) {
         // [3] of -1 marks a request without parts; the parent has already been drawn.
         if(frame[3] == -1) {
            return;
         }

         int partBase = frameOffsets[frame[0] + 3];
         // The parent's flags, origin and size are copied out first because drawParams is
         // overwritten for every part.
         int flags = drawParams[8];
         int originX = drawParams[0] - drawParams[6];
         int originY = drawParams[1] - drawParams[7];
         int width = drawParams[4];
         int height = drawParams[5];
         // Only as many triples as the sprite has parts are read: the 24-entry drawBuffer with 2
         // parts uses indexes 3..8.
         int parts = (frame.length - 3) / 3;
         if(parts > partCount) {
            parts = partCount;
         }

         int end = parts * 3 + 3;

         for(int part = 3; part < end; part += 3) {
            if(frame[part] < partCount) {
               // frameParts[partBase + part] is the part's own sprite id, so its region comes from
               // that sprite's frames; the offset pairs follow the part list, partCount pairs per
               // parent frame. For 3 parts, parent frame 1 and part 2, the pair is at partBase + 3
               // + 6 + 4.
               int partRegion = frameOffsets[frameParts[partBase + frame[part]]] + 6 * frame[part + 1];
               int offsetIndex = partBase + frameOffsets[frame[0] + 2] + frameOffsets[frame[0] + 2] * frame[1] * 2 + frame[part] * 2;
               // An x offset of -1 hides that part in this parent frame.
               if(frameParts[offsetIndex] != -1) {
                  drawParams[2] = frameRegions[partRegion];
                  drawParams[3] = frameRegions[partRegion + 1];
                  drawParams[4] = frameRegions[partRegion + 2];
                  drawParams[5] = frameRegions[partRegion + 3];
                  drawParams[6] = frameRegions[partRegion + 4];
                  drawParams[7] = frameRegions[partRegion + 5];
                  drawParams[8] = frame[part + 2];
                  short dx = frameParts[offsetIndex];
                  short dy = frameParts[offsetIndex + 1];
                  // A mirrored parent measures part offsets from its opposite edge: width 20 and
                  // dx 5 place the part at originX + 15.
                  if((flags & 8192) == 8192) {
                     drawParams[0] = originX + width - dx;
                  } else {
                     drawParams[0] = originX + dx;
                  }

                  if((flags & 16384) == 16384) {
                     drawParams[1] = originY + height - dy;
                  } else {
                     drawParams[1] = originY + dy;
                  }

                  if(drawParams[8] != 0) {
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
    * Load state of one bank: the sheet and its frame regions, per-sprite offsets and part data
    * from the matching .bin.
    */
   private static class BankSlot {
      public Image image;
      public short[] frames;
      public short[] offsets;
      public short[] parts;
      public boolean loaded;
   }


    /**
     * Measures a frame request without drawing: bounds receives width, height and pivot (the
     * distance from the draw point back to the top-left), grown to cover every visible part. A
     * sprite drawn at x then spans x - bounds[2] to x - bounds[2] + bounds[0].
     */
    private static void updateFrameBounds(int frame[], int bounds[]) {
        if (frame[1] >= frameOffsets[frame[0] + 1])
            return;
        // Each frame record is six shorts in frameRegions. Fields 2 to 5 land in drawParams[4..7] as
        // width, height and anchor.
        int layer_index = frameOffsets[frame[0]] + 6 * frame[1];
        // drawParams[0..1] is the draw position. The parent is measured at the origin, so child
        // offsets stay relative to it.
        drawParams[0] = 0;
        drawParams[1] = 0;
        drawParams[2] = frameRegions[layer_index];
        drawParams[3] = frameRegions[layer_index + 1];
        drawParams[4] = frameRegions[layer_index + 2];
        drawParams[5] = frameRegions[layer_index + 3];
        drawParams[6] = frameRegions[layer_index + 4];
        drawParams[7] = frameRegions[layer_index + 5];
        if (frame.length > 2)
            drawParams[8] = frame[2];
        else
            drawParams[8] = 0;
        if (drawParams[8] != 0)
            applyTransform();
        int low = drawParams[0];
        int lowY = drawParams[1];
        bounds[0] = drawParams[4];
        bounds[1] = drawParams[5];
        bounds[2] = drawParams[6];
        bounds[3] = drawParams[7];
        int cnt = frameOffsets[frame[0] + 2];
        if (frame.length > 3 && cnt >= 1) {
            if (frame[3] == -1) return;
            int indexOffset = frameOffsets[frame[0] + 3];
            int originX = drawParams[0] - drawParams[6];
            int originY = drawParams[1] - drawParams[7];
            int width = drawParams[4];
            int height = drawParams[5];
            int transform = drawParams[8];
            int numFrames = (frame.length - 3) / 3;
            if (numFrames > cnt) numFrames = cnt;
            int count = 3 + 3 * numFrames;
            for (int i = 3; i < count; i += 3) {
                if (frame[i] < cnt) {
                    int child_offset = (frameOffsets[frameParts[indexOffset + frame[i]]] + 6 * frame[i + 1]);
                    int offsetIndex = (indexOffset + frameOffsets[frame[0] + 2] + frameOffsets[frame[0] + 2] * frame[1] * 2 + frame[i] * 2);
                    if (frameParts[offsetIndex] != -1) {
                        drawParams[2] = frameRegions[child_offset];
                        drawParams[3] = frameRegions[child_offset + 1];
                        drawParams[4] = frameRegions[child_offset + 2];
                        drawParams[5] = frameRegions[child_offset + 3];
                        drawParams[6] = frameRegions[child_offset + 4];
                        drawParams[7] = frameRegions[child_offset + 5];
                        drawParams[8] = frame[i + 2];
                        int offsetX = frameParts[offsetIndex];
                        int offsetY = frameParts[offsetIndex + 1];
                        if ((transform & 0x2000) == 8192)
                            drawParams[0] = originX + width - offsetX;
                        else
                            drawParams[0] = originX + offsetX;
                        if ((transform & 0x4000) == 16384)
                            drawParams[1] = originY + height - offsetY;
                        else
                            drawParams[1] = originY + offsetY;
                        if (drawParams[8] != 0)
                            applyTransform();
                        int prevWidth = bounds[0];
                        int prevHeight = bounds[1];
                        int childLeft = drawParams[0] - drawParams[6];
                        int boundsLeft = low - bounds[2];
                        int overflowLeft = boundsLeft - childLeft;
                        if (overflowLeft > 0) {
                            bounds[0] += overflowLeft;
                            bounds[2] += overflowLeft;
                        }
                        int childTop = drawParams[1] - drawParams[7];
                        int boundsTop = lowY - bounds[3];
                        int overflowTop = boundsTop - childTop;
                        if (overflowTop > 0) {
                            bounds[1] += overflowTop;
                            bounds[3] += overflowTop;
                        }
                        int overflowRight = 0;
                        overflowRight = childLeft + drawParams[4] - (boundsLeft + prevWidth);
                        if (overflowRight > 0)
                            bounds[0] += overflowRight;
                        int overflowBottom = 0;
                        overflowBottom = childTop + drawParams[5] - (boundsTop + prevHeight);
                        if (overflowBottom > 0)
                            bounds[1] += overflowBottom;
                    }
                }
            }
            return;
        }
    }

    /**
     * Rewrites width, height and anchor in drawParams[4..7] for the transform in drawParams[8]. 90,
     * 180 and 270 rotate, bit 0x2000 mirrors horizontally and bit 0x4000 mirrors vertically.
     */
    private static final void applyTransform() {
        boolean flipped = false;
        if ((drawParams[8] & 0x4000) == 16384
                && (drawParams[8] & 0x2000) == 8192)
            drawParams[8] = 180;
        if ((drawParams[8] & 0x5a) == 90) {
            int swap = drawParams[6];
            drawParams[6] = drawParams[7];
            drawParams[7] = drawParams[4] - swap;
            swap = drawParams[4];
            drawParams[4] = drawParams[5];
            drawParams[5] = swap;
            flipped = true;
        }
        if ((drawParams[8] & 0xb4) == 180) {
            drawParams[6] = drawParams[4] - drawParams[6];
            drawParams[7] = drawParams[5] - drawParams[7];
        }
        if ((drawParams[8] & 0x10e) == 270) {
            int swap = drawParams[6];
            drawParams[6] = drawParams[5] - drawParams[7];
            drawParams[7] = swap;
            swap = drawParams[4];
            drawParams[4] = drawParams[5];
            drawParams[5] = swap;
            flipped = true;
        }
        if ((drawParams[8] & 0x4000) == 16384)
            drawParams[7] = drawParams[5] - drawParams[7];
        if ((drawParams[8] & 0x2000) == 8192)
            drawParams[6] = drawParams[4] - drawParams[6];
        if (flipped) {
            int swap = drawParams[4];
            drawParams[4] = drawParams[5];
            drawParams[5] = swap;
        }
    }

    private static int getFrameX(int frame, int index) {
        return frameRegions[frameOffsets[frame] + index * 6 + 2];
    }

    private static int getFrameY(int frame, int index) {
        return frameRegions[frameOffsets[frame] + index * 6 + 3];
    }

    private static int getChildIndex(int parentFrame, int index) {
        if (frameOffsets[parentFrame + 2] <= index)
            return -1;
        return frameParts[frameOffsets[parentFrame + 3] + index];
    }

    private static int getFrameCount(int index) {
        return frameOffsets[index + 2];
    }

    private static int getFrameIndexOffset(int parentFrame, int childIndex, int y) {
        return (frameOffsets[parentFrame + 3] + frameOffsets[parentFrame + 2]
                + frameOffsets[parentFrame + 2] * childIndex * 2 + y * 2);
    }

    private static void drawText(int x, int y, int low, int high) {
        try {
            String text = new String(textBytes, low, high - low, "UTF-8");
            screenGraphics.drawString(text, x, y, 20);
        } catch (Exception ioexception) { }
    }

    private static void drawLine(int x, int y, int z) {
        int low = lineStarts[z];
        int high = (z < lineStarts.length - 1 ? lineStarts[z + 1]
                : textBytes.length);
        drawText(x, y, low, high);
    }

    private static boolean drawWrappedText(int x, int y, int width, int height, int index, int maxLines,
            int skipLines) {
        int lineY = y;
        int cursorX = 0;
        int high;
        if (maxLines < lineStarts.length - 1)
            high = lineStarts[maxLines + 1];
        else
            high = textBytes.length;
        int nextBreak = index + 1;
        int low = lineStarts[index];
        int pos = low;
        for (;;) {
            if (pos >= high || textBytes[pos] == 32
                    || (nextBreak < lineStarts.length && lineStarts[nextBreak] == pos)) {
                int lineWidth = measureText(low, pos);
                int drawX;
                if (cursorX + lineWidth > width) {
                    skipLines--;
                    if (skipLines < 0) {
                        lineY += lineHeight;
                    }
                    drawX = x;
                    cursorX = lineWidth + 5;
                    if (cursorX == 0) return false;
                } else {
                    drawX = cursorX + x;
                    cursorX += lineWidth + 5;
                }
                if (y + height <= lineY) return false;
                if (skipLines <= 0) {
                    drawText(drawX, lineY, low, pos);
                }
                if (nextBreak < lineStarts.length && lineStarts[nextBreak] == pos) {
                    while (nextBreak < lineStarts.length && lineStarts[nextBreak] == pos) {
                        skipLines--;
                        if (skipLines < 0) {
                            lineY += lineHeight;
                        }
                        cursorX = 0;
                        nextBreak++;
                    }
                    low = pos;
                } else
                    low = pos + 1;
                if (pos >= high) break;
            }
            pos++;
        }
        return true;
    }

    private static void setTextStyle(byte mode) {
        byte face = 0;
        byte style = 0;
        byte size = 8;
        font = Font.getFont(face, style, size);
        if (mode == 0) screenGraphics.setColor(255, 255, 255);
        if (mode == 1) {
            screenGraphics.setColor(255, 0, 0);
        }
        if (mode == 2) {
            screenGraphics.setColor(0, 0, 0);
        }
        screenGraphics.setFont(font);
        lineHeight = font.getHeight();
    }

    private static void loadTextData() {
        try {
            DataInputStream dis = new DataInputStream(
                    Class.forName("GameScreen")
                    .getResourceAsStream("/" + resourceNames[1] + ".txt"));
            int totalSize = 1708;
            int lineCount = 46;
            textBytes = new byte[totalSize];
            lineStarts = new short[lineCount];
            lineFlags = new short[lineCount];
            int lineIndex = 0;
            short lineStart = 0;
            int lineLength = 0;
            for (int pos = 0; pos < totalSize; pos++) {
                int value = dis.readUnsignedByte();
                if (value == 13) {
                    // line break: skip the following byte and record where the line starts
                    dis.skip(1L);
                    lineStarts[lineIndex] = lineStart;
                    lineFlags[lineIndex] = -1;
                    lineStart += lineLength;
                    lineIndex++;
                    lineLength = 0;
                    pos--;
                } else {
                    textBytes[pos] = (byte) value;
                    lineLength++;
                }
            }
            dis.close();
            System.gc();
        } catch (Exception exception) {
        }
        lineStarts[0] = 3;
    }

    private static int measureText(int low, int high) {
        int wordEnd;
        for (wordEnd = low;
             (wordEnd < high && textBytes[wordEnd] != 32
              && textBytes[wordEnd] != 13 && textBytes[wordEnd] != 10);
             wordEnd++) {
        }
        try {
            String text = new String(textBytes, low, wordEnd - low, "UTF-8");
            return font.stringWidth(text);
        } catch (Exception exception) {
            return 0;
        }
    }

    private static int measureLine(int index) {
        try {
            short start = lineStarts[index];
            int end = (index < lineStarts.length - 1 ? lineStarts[index + 1]
                    : textBytes.length);
            String text = new String(textBytes, start, end - start, "UTF-8");
            return font.stringWidth(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int measureMaxWidth(int[] indices) {
        int maxWidth = 0;
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] >= lineFlags.length) continue;
            int width = measureLine(indices[i]);
            if (width > maxWidth) maxWidth = width;
        }
        return maxWidth;
    }

    // Record 1: one int per entry of saveData
    private static void loadSaveData() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MrBean", true);
            byte[] rawData = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] = dis.readInt();
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    private static boolean writeSaveData() {
        RecordStore rs = null;
        boolean success = false;
        try {
            try { RecordStore.deleteRecordStore("MrBean"); } catch (Exception e) {}
            rs = RecordStore.openRecordStore("MrBean", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < saveData.length; i++) {
                dos.writeInt(saveData[i]);
            }
            dos.flush();
            byte[] data = baos.toByteArray();
            try {
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
            }
            dos.close();
            baos.close();
            success = true;
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
        return success;
    }

    private static int randomInRange(int minimum, int maximum) {
        int i = random.nextInt();
        i = i >>> 1;
        return i % (maximum + 1 - minimum) + minimum;
    }

    /**
     * Player events are ignored unless loopRunning is set. End of media marks the current sample
     * as stopped.
     */
    public final void playerUpdate(Player player, String string,
                                    Object object) {
        if (!loopRunning) return;
        if (string == "endOfMedia") {
            onMediaEnd();
            return;
        }
    }

    private static void initSounds(byte type) {
        int i;
        if (type == 1 || type == 0) {
            midiLoaded = new boolean[beanCount];
            midiStates = new int[beanCount];
            midiPlayers = new Player[beanCount];
            for (i = 0; i < beanCount; i++)
                midiLoaded[i] = createMidiPlayer(i);
        }
        if (type == 2 || type == 0) {
            sampleLoaded = new boolean[soundCount];
            sampleStates = new int[soundCount];
            samplePlayers = new Player[soundCount];
            for (i = 0; i < soundCount; i++)
                sampleLoaded[i] = createSamplePlayer(i);
        }
        soundOn = true;
    }

    private static void onMediaEnd() {
        if (playingSound == -1) {
            return;
        }
        sampleStates[playingSound] = 3;
    }

    private static void releaseSounds() {
        int i;
        soundOn = false;

        for (i = 0; i < beanCount; i++) {
            if (midiPlayers[i] == null) continue;
            stopMidi(i);
            try {
                midiPlayers[i].deallocate();
                midiPlayers[i].close();
            } catch (Exception e) {}
            midiPlayers[i] = null;
            midiLoaded[i] = false;
        }
        midiPlayers = null;
        midiLoaded = null;
        midiStates = null;

        for (i = 0; i < soundCount; i++) {
            if (samplePlayers[i] == null) continue;
            stopSample(i);
            try {
                samplePlayers[i].deallocate();
                samplePlayers[i].close();
            } catch (Exception e) {}
            samplePlayers[i] = null;
            sampleLoaded[i] = false;
        }
        samplePlayers = null;
        sampleLoaded = null;
        sampleStates = null;
    }

    private static final boolean createMidiPlayer(int index) {
        if (index == -1) return false;
        try {
            midiPlayers[index] = Manager.createPlayer(
                        Class.forName("GameScreen")
                        .getResourceAsStream("/" + beanNames[index] + ".mid"),
                        "audio/midi");
            midiPlayers[index].realize();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void playMidi(int index) {
        if (!soundOn || index == -1 || !midiLoaded[index]) return;
        if (playingSound == index && playingKind == 1) return;
        if (playingKind == 2 && playingSound != -1) {
            stopSample(playingSound);
        }
        try {
            // stopMidi closes and drops the player, so a fresh one is created on the next play. A
            // loop count of -1 repeats without end.
            if (midiPlayers[index] == null) createMidiPlayer(index);
            midiPlayers[index].prefetch();
            midiPlayers[index].setLoopCount(-1);
            midiPlayers[index].start();
        } catch (Exception e) {}
        playingSound = index;
        playingKind = 1;
        midiStates[playingSound] = 4;
    }

    private static void stopMidi(int index) {
        if (index == -1 || !midiLoaded[index]) return;
        try {
            midiPlayers[index].stop();
            midiPlayers[index].close();
            midiPlayers[index] = null;
        } catch (Exception e) {}
        midiStates[index] = 3;
        playingSound = -1;
        playingKind = -1;
    }

    private static final boolean createSamplePlayer(int index) {
        if (index == -1) return false;
        try {
            samplePlayers[index] = Manager.createPlayer(
                        Class.forName("GameScreen")
                        .getResourceAsStream("/" + soundNames[index] + ".amr"),
                        "audio/amr");
            samplePlayers[index].realize();
            samplePlayers[index].addPlayerListener(instance);
            ((VolumeControl) samplePlayers[index]
                        .getControl("VolumeControl")).setLevel(100);
            return true;
        } catch (Exception e) {}
        return false;
    }

    private static void playSample(int index) {
        if (!soundOn || index == -1 || !sampleLoaded[index]) return;
        // A playing MIDI is stopped first, so only one sound runs.
        if (playingKind == 1 && playingSound != -1) {
            stopMidi(playingSound);
        }
        if (playingSound != index) {
            try {
                if (playingSound != -1) {
                    samplePlayers[playingSound].close();
                    samplePlayers[playingSound] = null;
                    sampleStates[playingSound] = 3;
                }
                if (samplePlayers[index] == null) createSamplePlayer(index);
                samplePlayers[index].prefetch();
            } catch (Exception e) {}
        }

        try {
            if (!sampleLoaded[index]) return;
            samplePlayers[index].start();
        } catch (Exception ex) {}
        playingSound = index;
        playingKind = 2;
        sampleStates[playingSound] = 4;
    }

    private static void stopSample(int index) {
        if (!soundOn || index == -1 || !sampleLoaded[index]) return;
        if (sampleStates[index] == 3) return;
        try {
            samplePlayers[index].stop();
            samplePlayers[index].deallocate();
        } catch (Exception ex) {}
        sampleStates[index] = 3;
    }

    private static void initEntities() {
        int entityLimit = 20;
        beanOrder = new short[entityLimit];
        actorBank = new byte[entityLimit];
        beanFrame = new byte[entityLimit];
        spriteFlags = new byte[entityLimit];
        actorX = new short[entityLimit];
        actorY = new short[entityLimit];
        actorZ = new short[entityLimit];
        beanLayerA = new byte[entityLimit];
        beanLayerB = new byte[entityLimit];
        actorHeights = new byte[entityLimit];
        actorShiftX = new byte[entityLimit];
        actorShiftY = new byte[entityLimit];
        beanRank = new byte[entityLimit];
        swappedCells = new byte[entityLimit];
        visibleSprites = new short[entityLimit];
        visibleX = new short[entityLimit];
        visibleY = new short[entityLimit];
        drawCellX = new byte[entityLimit];
        drawCellY = new byte[entityLimit];
        drawDepth = new byte[entityLimit];
        drawBean = new byte[entityLimit];
        drawFrame = new byte[entityLimit];
        loadBeanTable();
        fitToMap = true;
        scrollX = 0;
        scrollY = 0;
        focusX = 0;
        focusY = 0;
        clearEntityFlags();
    }

    private static void clearEntityFlags() {
        for (int i = 0; i < 20; i++) {
            spriteFlags[i] = 0;
        }
    }

    private static void createBackBuffer() {
        scrollX = 0;
        scrollY = 0;
        focusX = 0;
        focusY = 0;

        if (mapData != null) {
            backBuffer
                    = Image.createImage(mapRight - mapLeft, mapBottom - mapTop);
            backBufferGraphics = backBuffer.getGraphics();
            backBufferGraphics.setColor(0, 0, 0);
        }
    }

    private static void releaseBackBuffer() {
        backBuffer = null;
        backBufferGraphics = null;
        currentRoom = -1;
    }

    private static void renderFrame(Graphics gfx) {
        if (backBuffer == null) return;
        int clipW = gfx.getClipWidth();
        int clipH = gfx.getClipHeight();
        int bufW = backBuffer.getWidth();
        int bufH = backBuffer.getHeight();

        centerView(clipW, clipH);

        setGraphics(backBufferGraphics);
        animateBeans();

        if (needsRedraw) {
            int savedX = scrollX;
            int savedY = scrollY;
            scrollY = 0;
            scrollX = 0;
            paintView(backBufferGraphics, 0, 0, mapLeft, mapTop,
                      bufW, bufH);
            scrollX = savedX;
            scrollY = savedY;
        }

        if (needsRedraw) {
            needsRedraw = false;
            drawCount = 0;
        } else {
            drawVisibleBeans();
        }

        restoreGraphics();

        gfx.setClip(0, 0, clipW, clipH);

        int drawX = scrollX + mapLeft;
        int drawY = scrollY + mapTop;

        // clear surrounding background
        gfx.setColor(fillRgb[0], fillRgb[1],
                      fillRgb[2]);
        if (drawX > 0) {
            gfx.fillRect(0, 0, drawX, clipH);
        }
        if (drawX + bufW < clipW) {
            gfx.fillRect(drawX + bufW, 0, clipW - (drawX + bufW),
                          clipH);
        }
        int fillLeft = drawX >= 0 ? drawX : 0;
        int fillRight = drawX + bufW <= clipW
                          ? drawX + bufW : clipW;
        if (drawY > 0) {
            gfx.fillRect(fillLeft, 0, fillRight - fillLeft, drawY);
        }
        if (drawY + bufH < clipH) {
            gfx.fillRect(fillLeft, drawY + bufH,
                          fillRight - fillLeft,
                          clipH - (drawY + bufH));
        }

        gfx.drawImage(backBuffer, drawX, drawY, 20);

        sortVisibleBeans();

        drawSprites(gfx, clipW, clipH);
        animateBeans();

        gfx.setClip(0, 0, clipW, clipH);
    }



private static void drawVisibleBeans() {
    int i = 0;
    int savedCamX = scrollX;
    int savedCamY = scrollY;
    scrollX = 0;
    scrollY = 0;

    byte currentPalette = -1;

    while (i < drawCount) {
        byte colIdx = drawBean[i];
        if (colIdx < 125) {
            int beanId = colIdx + 128;
            if (beanSprite[beanId] >= 0) {
            	int queuedX = drawCellX[i];
                int queuedY = drawCellY[i];
                int depth = drawDepth[i];
                
                cellToPixel(queuedX, queuedY);
                int sx = cursorScreenX + beanOffsetX[beanId];
                // Each layer lifts a sprite HEIGHT_STEP px. The extra HEIGHT_STEP matches the one
                // that paintView adds to baseY, so both paths place the sprite at the same spot.
                int sy = cursorScreenY + HEIGHT_STEP + beanOffsetY[beanId] - HEIGHT_STEP*depth ;


                drawBuffer[0] = beanSprite[beanId];
                drawBuffer[1] = drawFrame[i];

                byte flags = beanFlags[beanId];
                int transformFlags = 0;

                if ((flags & 0x40) > 0) {
                    transformFlags = 0x2000;
                    sx += 2;
                }
                if ((flags & 0x80) > 0) {
                    transformFlags |= 0x4000;
                    sy++;
                }

                drawBuffer[2] = transformFlags;
                drawBuffer[3] = -1;

                // The image bank is switched only when the palette differs from the bank last
                // selected here.
                if (currentPalette != beanPalette[beanId]) {
                    currentPalette = beanPalette[beanId];
                    selectImageBank(currentPalette);
                }

                updateFrameBounds(drawBuffer, spriteBounds);

                int cellSizeX = spriteBounds[0];
                int cellSizeY = spriteBounds[1];
                int offX = spriteBounds[2];
                int offY = spriteBounds[3];

                int targetX = sx - offX;
                int targetY = sy - offY;

int relLeft = targetX - mapLeft;
int relTop = targetY - mapTop;
int cursorX = mapLeft + (relLeft);
int cursorY = mapTop + (relTop);

                // Redraw the map area covered by this sprite
                paintView(backBufferGraphics, relLeft, relTop, cursorX, cursorY, cellSizeX, cellSizeY);
                // paintView selects the banks of the cells it draws.
                currentPalette = -1;
            }
        }
        i++;
    }

    scrollX = savedCamX;
    scrollY = savedCamY;
    drawCount = 0;
}

private static void requestRepaint() {
    needsRedraw = true;
}

private static void setCell(int value, int depth, int x, int y, int owner) {
    int idx = x + y * mapWidth;
    cellOwner[idx] = (byte)(value - 128);
    cellOwnerDepth[idx] = (byte)owner;
    cellOwnerAlt[idx] = (byte)depth;
}

private static int getCell(int x, int y, int owner) {
    int idx = x + y * mapWidth;
    if (cellOwnerDepth[idx] != owner) {
        return 255;
    }
    return cellOwner[idx] + 128;
}


private static void addDrawEntry(int beanId, int frame, int x, int y, int z) {
    drawCellX[drawCount] = (byte)x;
    drawCellY[drawCount] = (byte)y;
    drawDepth[drawCount] = (byte)z;
    drawBean[drawCount] = (byte)(beanId - 128);
    drawFrame[drawCount] = (byte)frame;
    drawCount++;
}

/**
 * flags 0: the bean is kept in swappedCells and gets 0x80, so animateBeans swaps it into mapData.
 * Otherwise it is written to cellOwner with its frame. Both paths queue a redraw and set 0x04.
 */
private static void placeBean(int index, int beanId, int flags) {
    setCellFromSpritePos(index);
    if (flags == 0) {
        addDrawEntry(beanId, 0, cellX, cellY, cellZ);
        setBeanMirrored(index, true);
        swappedCells[index] = (byte)(beanId - 128);
    } else {
        addDrawEntry(beanId, beanFrame[index], cellX, cellY, cellZ);
        setCell(beanId, beanFrame[index], cellX, cellY, cellZ);
    }
    setBeanLocked(index, false);
}

private static void removeBean(int index, int beanId, int flags) {
    setCellFromSpritePos(index);
    if (flags == 0) {
        addDrawEntry(beanId, 0, cellX, cellY, cellZ);
        setBeanMirrored(index, false);
    } else {
        addDrawEntry(beanId, beanFrame[index], cellX, cellY, cellZ);
        setCell(255, 0, cellX, cellY, cellZ);
    }
    setBeanLocked(index, true);
}


private static void animateBeans() {
    int i = 0;
    while (i < 20) {
        if ((spriteFlags[i] & 0x10) == 0 || spriteFlags[i] > 0) {
            i++;
        } else {
            setCellFromSpritePos(i);
            if (isInsideMap(cellX, cellY, cellZ)) {
                // Swap the bean's stored cell value with the map cell
                int idx = mapIndex(cellX, cellY, cellZ);
                int temp = swappedCells[i];
                swappedCells[i] = mapData[idx];
                mapData[idx] = (byte)temp;
            }
            i++;
        }
    }
}

/**
 * Centers on focusX/focusY. When fitToMap is set, it then fits the camera to the level's drawn
 * bounds.
 */
private static void centerView(int viewWidth, int viewHeight) {
    scrollX = -focusX + (viewWidth >> 1);
    scrollY = -focusY + (viewHeight >> 1);
    int i;
    if (fitToMap) {
        int mapWidth = mapRight - mapLeft;
        int offsetX = viewWidth - mapWidth;
        if (viewWidth >= mapWidth) {
            scrollX = (offsetX >> 1) - mapLeft;
        } else {
            i = viewWidth - (scrollX + mapRight);
            if (i > 0) {
                scrollX += i;
            }
            i = scrollX + mapLeft;
            if (i > 0) {
                scrollX -= i;
            }
        }
        // The vertical extent starts at scrollTop, which loadLevel puts topHeadroom px above the
        // top bound. Example: top 40, bottom 200 gives scrollTop -48 and extent 248. This local
        // shadows the static mapHeight.
        int mapHeight = mapBottom - scrollTop;
        int offsetY = viewHeight - mapHeight;
        if (viewHeight >= mapHeight) {
            scrollY = (offsetY >> 1) - scrollTop;
        } else {
            i = viewHeight - (scrollY + mapBottom);
            if (i > 0) {
                scrollY += i;
            }
            i = scrollY + scrollTop;
            if (i > 0) {
                scrollY -= i;
            }
        }
    }
    if (levelLoaded) {
        levelLoaded = false;
        requestRepaint();
    }
}


private static int getBeanAnchorX(int index) {
    return beanAnchorX[index] + 128;
}


private static int getBeanAnchorY(int index) {
    return beanAnchorY[index] + 128;
}

private static int getBeanFrame(int index) {
    return beanFlags[index] & 0xF;
}


private static boolean hasFlipX(int index) {
	if ((beanFlags[index] & 0x40) > 0)
		return true;
	else
		return false;
}


private static boolean isSelectable(int index) {
	if ((beanFlags[index] & 0x10) > 0)
		return true;
	else
		return false;
}

private static int getBeanLayerA(int index) {
    return beanLayerA[index] + 128;
}

private static void setBeanLayerA(int index, int layer) {
    beanLayerA[index] = (byte) (layer - 128);
}


private static int getBeanLayerB(int index) {
    return beanLayerB[index] + 128;
}

private static void setBeanLayerB(int index, int layer) {
    beanLayerB[index] = (byte) (layer - 128);
}

private static void setBeanActive(int index, boolean active) {
	if (active) {
		spriteFlags[index] |= 0x01;
	} else {
		spriteFlags[index] &= ~0x01;
	}
}

private static void setBeanLocked(int index, boolean locked) {
	if (locked) {
		spriteFlags[index] &= ~0x04;
	} else {
		spriteFlags[index] |= 0x04;
	}
}

private static void setLastCell(int red, int green, int blue) {
    fillRgb[0] = red;
    fillRgb[1] = green;
    fillRgb[2] = blue;
}

private static void setBeanHidden(int index, boolean hidden) {
    if (hidden) {
        spriteFlags[index] |= 0x08;
        return;
    }
    spriteFlags[index] &= ~0x08;
}

private static void setBeanSolid(int index, boolean solid) {
	if (solid) {
		spriteFlags[index] &= ~0x20;
	} else {
		spriteFlags[index] |= 0x20;
	}
}


private static void setBeanFlipped(int index, boolean flipped) {
	if (flipped) {
		spriteFlags[index] |= 0x40;
	} else {
		spriteFlags[index] &= ~0x40;
	}
}


private static void setBeanMirrored(int index, boolean mirrored) {
	if (mirrored) {
		spriteFlags[index] |= 0x80;
	} else {
		spriteFlags[index] &= ~0x80;
	}
}

private static DataInputStream openBeanData() throws ClassNotFoundException {
	return new DataInputStream(
			Class.forName("GameScreen").getResourceAsStream("/iso_map.bin"));
}

// ── Bean type table ─────────────────────────────────────────────────

private static void loadBeanTable() {
	try {
		DataInputStream in = openBeanData();
		in.skip(2);
		int beanTypeCount = in.readByte() + 128;

		beanFlags = new byte[beanTypeCount];
		beanOffsetX = new byte[beanTypeCount];
		beanOffsetY = new byte[beanTypeCount];
		beanAnchorX = new byte[beanTypeCount];
		beanAnchorY = new byte[beanTypeCount];
		beanSprite = new short[beanTypeCount];
		beanPalette = new byte[beanTypeCount];

		for (int t = 0; t < beanTypeCount; t++) {
			beanFlags[t] = (byte) in.readByte();
			beanOffsetX[t] = (byte) in.readByte();
			beanOffsetY[t] = (byte) in.readByte();

			if ((beanFlags[t] & 0x20) > 0) {
				beanAnchorX[t] = (byte) in.readByte();
				beanAnchorY[t] = (byte) in.readByte();
			} else {
				beanAnchorX[t] = beanAnchorY[t] = (byte) -117;
			}

			beanSprite[t] = (short) in.readShort();
			if (beanSprite[t] >= 0) {
				beanPalette[t] = (byte) in.readByte();
			} else {
				beanPalette[t] = (byte) -1;
			}
		}
		in.close();
	} catch (Exception e) {
	}
}

// ── Level loader ────────────────────────────────────────────────────

private static void releaseCellData() {
	cellOwner = null;
	mapData = null;
	cellOwnerDepth = null;
	cellOwnerAlt = null;
}

private static boolean loadLevel(int levelIndex) {
	try {
		DataInputStream in = openBeanData();

		int dataLength = in.readShort();
		in.skip(dataLength);
		int compressed;
		boolean found = false;
		while ((dataLength = in.readShort()) != 0) {
			compressed = in.readByte() + 128;
			if (compressed == levelIndex) {
				found = true;
				break;
			}
			in.skip(dataLength - 1);
		}

		if (!found) {
			in.close();
			return false;
		}

		int sizeInfo = in.readByte();
		int lw = sizeInfo & 0xF;
		int lh = (sizeInfo & 0xFF) >>> 4;
		int ld = in.readByte() >> 1;
		currentRoom = levelIndex;

		allocateLevel(lw, lh, ld);

		// number of 4-layer groups per block
		compressed = ld >> 2;
		if ((ld & 3) != 0) compressed++;

		int mx, my, groupStart;
		for (my = 0; my < lh; my++)
			for (mx = 0; mx < lw; mx++)
				for (groupStart = 0; groupStart < compressed; groupStart++)
					readCellRow(in, mx, my, groupStart);

		markEmptyCells();

		in.close();

		levelLoaded = true;

		// screen bounds of all drawn cells
		mx = 32767;
		my = -32767;
		compressed = 32767;
		int maxY = -32767;

		for (int row = 0; row < mapHeight; row++) {
			int base = row * mapRowStride;
			for (int col = 0; col < mapWidth; col++) {
				for (int layer = 0, idx = base + col * mapDepth; layer < mapDepth; layer++) {
					byte cellVal = mapData[idx + layer];
					if (cellVal < 125) {
						int beanId = cellVal + 128;
						if (beanSprite[beanId] >= 0) {
							cellToPixel(col, row);
							if (cursorScreenX < mx) mx = cursorScreenX;
							if (cursorScreenX > my) my = cursorScreenX;
							cursorScreenY += HEIGHT_STEP*2;
							int boundsTop = cursorScreenY - (layer + getBeanFrame(beanId)) * HEIGHT_STEP;
							if (boundsTop < compressed) compressed = boundsTop;
							if (cursorScreenY > maxY) maxY = cursorScreenY;
						}
					}
				}
			}
		}

		mapRight = my;
		mapLeft = mx;
		mapBottom = maxY;
		mapTop = compressed;
		// Leaves topHeadroom px of headroom above the top bound.
		scrollTop = compressed - topHeadroom;

		return true;

	} catch (Exception e) {
	}
	return false;
}

// ── Row reader ──────────────────────────────────────────────────────

private static void readCellRow(
		DataInput in, int mx, int my, int z) throws IOException {
	int bx = mx << 3;
	int by = my << 3;
	int bz = z << 2;

	for (int regions = in.readByte() + 128; regions > 0; regions--) {
		int beanIdx = in.readByte() + 128;

		for (int entries = in.readByte() + 128; entries > 0; entries--) {
			// x in bits 0-2, y in bits 3-5, z in bits 6-7
			int packedPos = in.readByte();
			int cellX = (packedPos & 7) + bx;
			int cellY = ((packedPos >> 3) & 7) + by;
			int cellZ = ((packedPos >> 6) & 3) + bz;

			if ((beanFlags[beanIdx] & 0x20) > 0) {
				int spriteIdx = addSprite(beanIdx, cellX, cellY, cellZ);
				applyAction(spriteIdx, beanIdx);
			} else {
				setTile(beanIdx, cellX, cellY, cellZ);
			}
		}
	}
}

/**
 * Layout: mapData[y*mapRowStride + x*mapDepth + z], cellOwner[x + y*mapWidth]. Example: 2x3 blocks
 * with depth 6 gives 16x24 cells, mapCellCount 384, and 2304 map bytes.
 */
private static void allocateLevel(int gridWidth, int gridHeight, int maxHeight) {
	mapWidth = gridWidth << 3;
	mapHeight = gridHeight << 3;
	mapDepth = maxHeight;

	mapCellCount = mapWidth * mapHeight;

	mapRowStride = mapWidth * mapDepth;
	halfMapWidth = mapWidth >> 1;

	mapData = new byte[mapCellCount * mapDepth];
	cellOwner = (new byte[mapCellCount]);
	cellOwnerDepth = new byte[mapCellCount];
	cellOwnerAlt = new byte[mapCellCount];
	clearCells();
}

// ── Clear map and cell owners ──────────────────────────────────────

private static void clearCells() {
	for (int i = 0; i < (mapData.length); i++)
		mapData[i] = 127;

	for (int i = 0; i < cellOwner.length; i++)
		cellOwner[i] = 127;
}

// ── Mark empty cell columns ────────────────────────────────────────

private static void markEmptyCells() {
	// base equals y*mapRowStride + x*mapDepth for column idx. Fully empty columns without a
	// levelFlags entry become 125, which is still never drawn.
	for (int idx = 0, base = 0; idx < mapCellCount; idx++, base += mapDepth) {
		boolean allEmpty = true;

		for (int z = 0; z < mapDepth; z++)
			if (mapData[base + z] != 127) {
				allEmpty = false;
				break;
			}

		if (levelFlags != null && levelFlags[((idx >> 4) * halfMapWidth
				+ ((idx & 7) >> 1))] != 127)
			allEmpty = false;

		if (allEmpty)
			for (int z = 0; z < mapDepth; z++)
				mapData[base + z] = 125;
	}
}


private static void paintView(Graphics g, int clipX, int clipY,
		int worldX, int worldY, int clipW, int clipH) {
	int lastBank = -1;

	g.setClip(clipX, clipY, clipW, clipH);

	// Fill background
	g.setColor(fillRgb[0], fillRgb[1], fillRgb[2]);
	g.fillRect(clipX, clipY, clipW, clipH);

	// Convert world-space cursor to cell coordinates
	setCellFromScreen(worldX - scrollX, worldY - scrollY);

	int startCellX = cellX - 2;
	int startCellY = cellY;
	int cols = (clipW / 44) + 2 + 2;
	int rows = (clipH / HEIGHT_STEP) + 3 + ((TILE_LEFT_OFFSET * mapDepth) / HEIGHT_STEP);

	cellToPixel(startCellX, startCellY);
	int baseX = cursorScreenX + scrollX - (worldX - clipX);
	int baseY = cursorScreenY + HEIGHT_STEP + scrollY - (worldY - clipY);

	boolean offset = true;
	int clipRight = clipX + clipW;
	int clipBottom = clipY + clipH;

	int curCellX = startCellX, curCellY = startCellY;
	int curPixX = baseX, curPixY = baseY;
	int rowCellX = curCellX, rowCellY = curCellY;

	// index steps per column: cell x+1, y-1
	int stateStepZ = mapDepth - mapRowStride;
	int flatIdxStepZ = 1 - mapWidth;

	int idxA = curCellY * mapRowStride + curCellX * mapDepth;
	int rowIdxA = idxA;
	int idxB = curCellY * mapWidth + curCellX;
	int rowIdxB = idxB;

	for (int row = rows; row > 0; row--) {
		rowCellX = curCellX; rowCellY = curCellY;
		rowIdxA = idxA; rowIdxB = idxB;

		for (int col = cols; col > 0; col--, curCellX++, curCellY--,
				curPixX += 44, idxA += stateStepZ, idxB += flatIdxStepZ) {

			if (curCellX >= 0 && curCellX < mapWidth
					&& curCellY >= 0 && curCellY < mapHeight) {

				for (int z = 0; z < mapDepth; z++) {
					// Draw mapData cell
					byte cellVal = mapData[idxA + z];
					if (cellVal < 125) {
						int bIdx = cellVal + 128;
						if (beanSprite[bIdx] >= 0) {
							int sxOffset = z * HEIGHT_STEP;
							int sx = curPixX + beanOffsetX[bIdx];
							int sy = curPixY + beanOffsetY[bIdx] - sxOffset;

							drawBuffer[0] = beanSprite[bIdx];
							drawBuffer[1] = 0;

							byte f = beanFlags[bIdx];
							int t = 0;
							if ((f & 0x40) > 0) { t = 0x2000; sx += 2; }
							if ((f & 0x80) > 0) { t |= 0x4000; sy++; }
							drawBuffer[2] = t;
							drawBuffer[3] = -1;

							if (lastBank != beanPalette[bIdx])
								selectImageBank(lastBank = beanPalette[bIdx]);

							updateFrameBounds(drawBuffer, spriteBounds);

							int dx = sx - spriteBounds[2];
							int dy = sy - spriteBounds[3];
							if (dx < clipRight && dy < clipBottom
									&& dx + spriteBounds[0] > clipX
									&& dy + spriteBounds[1] > clipY) {
								g.setClip(clipX, clipY, clipW, clipH);
								drawSpriteFrame(sx, sy, drawBuffer);
							}
						}
					}

					// Draw cellOwner sprite data
					cellVal = cellOwner[idxB];
					if (cellVal < 125 && z == cellOwnerDepth[idxB]) {
						int bIdx = cellVal + 128;
						if (beanSprite[bIdx] >= 0) {
							int sxOffset = z * HEIGHT_STEP;
							int sx = curPixX + beanOffsetX[bIdx];
							int sy = curPixY + beanOffsetY[bIdx] - sxOffset;

							drawBuffer[0] = beanSprite[bIdx];
							drawBuffer[1] = (byte) cellOwnerAlt[idxB];

							byte f = beanFlags[bIdx];
							int t = 0;
							if ((f & 0x40) > 0) { t = 0x2000; sx += 2; }
							if ((f & 0x80) > 0) { t |= 0x4000; sy++; }
							drawBuffer[2] = t;
							drawBuffer[3] = -1;

							if (lastBank != beanPalette[bIdx])
								selectImageBank(lastBank = beanPalette[bIdx]);

							updateFrameBounds(drawBuffer, spriteBounds);

							int dx = sx - spriteBounds[2];
							int dy = sy - spriteBounds[3];
							if (dx < clipRight && dy < clipBottom
									&& dx + spriteBounds[0] > clipX
									&& dy + spriteBounds[1] > clipY) {
								g.setClip(clipX, clipY, clipW, clipH);
								drawSpriteFrame(sx, sy, drawBuffer);
							}
						}
					}
				}
			}
		}

		offset = !offset;
		curPixY += HEIGHT_STEP;
		curPixX = baseX;

		if (offset) {
			// advance cellX, keep cellY
			curCellX = rowCellX + 1; curCellY = rowCellY;
			idxA = rowIdxA + mapDepth; idxB = rowIdxB + 1;
		} else {
			// keep cellX, advance cellY
			curCellX = rowCellX; curCellY = rowCellY + 1;
			idxA = rowIdxA + mapRowStride; idxB = rowIdxB + mapWidth;
			curPixX -= 22;
		}
	}
}

/**
 * Builds the draw order of up to 20 sprites. visibleSprites gets the sprite index, visibleX the
 * screen x, visibleY the screen y.
 */
private static void sortVisibleBeans() {
    // First phase: collect visible beans into sort arrays
visibleCount =0;
    int iScan = 0;
    while (iScan < 20 && visibleCount  < 20) {
        if ((spriteFlags[iScan] & 0x10) != 0 && beanOrder[iScan] >= 0 && (spriteFlags[iScan] & 0x04) <= 0) {
            if ((spriteFlags[iScan] & 0x40) > 0) {
                // Flag 0x40: place at its map cell position
                setCellFromSpritePos(iScan);
                cellToPixel(cellX, cellY);
                visibleSprites[visibleCount] = (short)iScan;
                visibleX[visibleCount] = (short)cursorScreenX;
                visibleY[visibleCount] = (short)cursorScreenY;
                visibleCount ++;
            } else {
                // Normal sprite: place at isometric pixel position
                pixelToIsoCoords(actorX[iScan], actorY[iScan]);
                visibleSprites[visibleCount] = (short)iScan;
                visibleX[visibleCount] = (short)cursorScreenX;
                visibleY[visibleCount] = (short)cursorScreenY;
                visibleCount ++;
            }
        }
        iScan++;
    }

    // Second phase: sort using order-based comparison + proximity checks
    int lastidx=0;
    int iOuter=0;
    for (iOuter = 0; iOuter < visibleCount; iOuter++) {
        int maxIdx = iOuter;
        for (int iInner = iOuter + 1; iInner < visibleCount; iInner++) {
            byte ordInner = beanRank[visibleSprites[iInner]];
            byte ordBest = beanRank[visibleSprites[maxIdx]];
            if (ordInner < ordBest) {
                maxIdx = iInner;
            } else if (ordInner == ordBest) {
                lastidx = visibleY[iInner] - visibleY[maxIdx];
                int yDist = lastidx < 0 ? -lastidx : lastidx;
                // Within 11 px vertically, height decides. actorHeights*11 is a sprite's height. If
                // the lower sprite's top reaches past the other's z, it stays first.
                if (yDist < 11) {
                    int zDiff = actorZ[visibleSprites[iInner]] - actorZ[visibleSprites[maxIdx]];
                    if (zDiff > 0) {
                        if (actorZ[visibleSprites[maxIdx]] + actorHeights[visibleSprites[maxIdx]] * 11 > actorZ[visibleSprites[iInner]]) {
                            maxIdx = iInner;
                        }
                        continue;
                    }
                    if (zDiff < 0) {
                        if (actorZ[visibleSprites[iInner]] + actorHeights[visibleSprites[iInner]] * 11 > actorZ[visibleSprites[maxIdx]]) {
                            continue;
                        }
                        maxIdx = iInner;
                        continue;
                    }
                }
                if (lastidx < 0) {
                    maxIdx = iInner;
                } else if (lastidx == 0) {
                    lastidx = visibleY[iInner] + actorZ[visibleSprites[iInner]];
                    int sortVal = visibleY[maxIdx] + actorZ[visibleSprites[maxIdx]];
                    if (lastidx < sortVal) {
                        maxIdx = iInner;
                    }
                }
            }
        }
        if (maxIdx != iOuter) {
            short tmpOff = visibleSprites[iOuter];
            short tmpIdx = visibleX[iOuter];
            short tmpY = visibleY[iOuter];
            visibleSprites[iOuter] = visibleSprites[maxIdx];
            visibleX[iOuter] = visibleX[maxIdx];
            visibleY[iOuter] = visibleY[maxIdx];
            visibleSprites[maxIdx] = tmpOff;
            visibleX[maxIdx] = tmpIdx;
            visibleY[maxIdx] = tmpY;
        }
    }

    // Third phase: recompute flag-0x40 sprite positions at isometric coords
    for (iOuter = 0; iOuter < visibleCount; iOuter++) {
        int beanIdx = visibleSprites[iOuter];
        if ((spriteFlags[beanIdx] & 0x40) > 0) {
            pixelToIsoCoords(actorX[beanIdx], actorY[beanIdx]);
            visibleX[iOuter] = (short)cursorScreenX;
            visibleY[iOuter] = (short)cursorScreenY;
        }
    }
}




    private static void drawSprites(Graphics g, int clipWidth, int clipHeight) {
        for (int slot = 0; slot < visibleCount; slot++) {
            final short actorIdx = visibleSprites[slot];
            selectImageBank(actorBank[actorIdx]);

            int worldX = (visibleX[slot] + actorShiftX[actorIdx]) + scrollX;
            int worldY = ((visibleY[slot] + actorShiftY[actorIdx]) + scrollY) - actorZ[actorIdx];

            int offsetX = beanLayerA[actorIdx] + 128;
            int offsetY = beanLayerB[actorIdx] + 128;
            int drawX = worldX + (offsetX - offsetY);
            int drawY = worldY + ((offsetX >> 1) + (offsetY >> 1));

            // Si el ancho es impar, la Y se desplaza un píxel más
            if ((offsetX & 1) > 0) {
                drawY++;
            }

            if ((spriteFlags[actorIdx] & 8) > 0) {
                loadSpriteInfo(actorIdx);
            } else {
                drawBuffer[0] = beanOrder[actorIdx];
                drawBuffer[1] = beanFrame[actorIdx];
                final byte actorFlags = spriteFlags[actorIdx];
                int flags = 0;

                if ((actorFlags & 1) > 0) {
                    flags = 8192;
                    drawX += 2;
                }

                if ((actorFlags & 2) > 0) {
                    flags |= 16384;
                    drawY++;
                }

                drawBuffer[2] = flags;
                drawBuffer[3] = -1;
            }

            updateFrameBounds(drawBuffer, spriteBounds);
            int frameWidth = spriteBounds[0];
            int frameHeight = spriteBounds[1];
            int originX = spriteBounds[2];
            int originY = spriteBounds[3];

            int spritePixelX = drawX - originX;
            int spritePixelY = drawY - originY;

            // Si el sprite está dentro de los límites se dibuja
            if (spritePixelX < clipWidth && spritePixelY < clipHeight && spritePixelX + frameWidth > 0 && spritePixelY + frameHeight > 0) {

                drawSpriteFrame(drawX, drawY, drawBuffer);

                if ((spriteFlags[actorIdx] & 32) <= 0) {
                    drawTileSprite(g, clipWidth, clipHeight, spritePixelX, spritePixelY, frameWidth, frameHeight,
                            actorX[actorIdx], actorY[actorIdx], actorZ[actorIdx], offsetX, offsetY, actorHeights[actorIdx] * HEIGHT_STEP);
                }
            }
        }
    }

    private static void drawTileSprite(Graphics g, int clipWidth, int clipHeight, int spritePixelX, int spritePixelY, int frameWidth, int frameHeight, int actorWorldX, int actorWorldY, int actorWorldZ, int actorSizeX, int actorSizeY, int actorHeight) {
        byte lastTileIndex = -1;
        setCellFromScreen(spritePixelX + (frameWidth >> 1) - scrollX, spritePixelY + frameHeight + actorWorldZ - scrollY);
        int startCellX = cellX - 2;
        int startCellY = cellY;
        int columnCount = frameWidth / 44 + 3;
        int rowCount = (11 * mapDepth + 22) / 11;

        cellToPixel(startCellX, startCellY);

        int startRenderX = cursorScreenX + scrollX;
        int currentRenderY = cursorScreenY + HEIGHT_STEP + scrollY;
        int spriteRightX = spritePixelX + frameWidth;
        int spriteBottomY = spritePixelY + frameHeight;
        int spriteZEndX = actorWorldX + actorSizeX;
        int spriteZEndY = actorWorldY + actorSizeY;
        int spriteZEndZ = actorWorldZ + actorHeight;

        boolean isOddRow = true;
        int currentRenderX = startRenderX;
        int tileMapIdx = startCellY * mapRowStride + startCellX * mapDepth;
        int deltaColRow = mapDepth - mapRowStride;
        int deltaRowCol = 1 - mapWidth;
        int tileOwnerIdx = startCellY * mapWidth + startCellX;

        for (int row = 0; row < rowCount; row++) {
            int prevCellX = startCellX;
            int prevCellY = startCellY;
            int prevTileMapIdx = tileMapIdx;
            int prevTileOwnerIdx = tileOwnerIdx;

            for (int col = 0; col < columnCount; col++) {

                if (startCellX >= 0 && startCellX < mapWidth && startCellY >= 0 && startCellY < mapHeight) {
                    for (int layer = 0; layer < mapDepth; layer++) {

                        byte tileCode;

                        if ((tileCode = mapData[tileMapIdx + layer]) < 125) {
                            int tileIndex = tileCode + 128;
                            final short tileSpriteId = beanSprite[tileIndex];

                            if (tileSpriteId >= 0) {
                                int tilePixelZ = 11 * layer;
                                int tileDrawX = currentRenderX + beanOffsetX[tileIndex];
                                int tileDrawY = currentRenderY + beanOffsetY[tileIndex] - tilePixelZ;

                                drawBuffer[0] = beanSprite[tileIndex];
                                drawBuffer[1] = 0;

                                final byte tileFlags = beanFlags[tileIndex];
                                int tileDrawFlags = 0;

                                if ((tileFlags & 64) > 0) {
                                    tileDrawFlags = 8192;
                                    tileDrawX += 2;
                                }

                                if ((tileFlags & 128) > 0) {
                                    tileDrawFlags |= 16384;
                                    tileDrawY++;
                                }

                                drawBuffer[2] = tileDrawFlags;
                                drawBuffer[3] = -1;

                                if (lastTileIndex != beanPalette[tileIndex]) {
                                    lastTileIndex = beanPalette[tileIndex];
                                    selectImageBank(lastTileIndex);
                                }

                                updateFrameBounds(drawBuffer, spriteBounds);

                                final int tilePixelX = tileDrawX - spriteBounds[2];
                                final int tilePixelY = tileDrawY - spriteBounds[3];
                                int tileRightX;
                                int tileBottomY;

                                // Si está dentro de la pantalla y se solapa con el sprite se dibuja
                                if (tilePixelX < clipWidth
                                        && (tileRightX = tilePixelX + spriteBounds[0]) > 0
                                        && tilePixelY < clipHeight
                                        && (tileBottomY = tilePixelY + spriteBounds[1]) > 0
                                        && spritePixelX < tileRightX
                                        && tilePixelX < spriteRightX
                                        && spritePixelY < tileBottomY
                                        && tilePixelY < spriteBottomY) {

                                    int tileHeight = (beanFlags[tileIndex] & 15) * HEIGHT_STEP;
                                    int cellPixelX = startCellX * 11;
                                    int cellPixelY = startCellY * 11;

                                    // Se comprueba que la celda quede delante del actor
                                    if (actorWorldZ < tilePixelZ + tileHeight && actorWorldX < cellPixelX + 11 && actorWorldY < cellPixelY + 11
                                            && (cellPixelX >= spriteZEndX || cellPixelY >= spriteZEndY || tilePixelZ >= spriteZEndZ)) {
                                        g.setClip(spritePixelX, spritePixelY, frameWidth, frameHeight);
                                        drawSpriteFrame(tileDrawX, tileDrawY, drawBuffer);
                                    }
                                }
                            }
                        }

                        if ((tileCode = cellOwner[tileOwnerIdx]) < 125 && cellOwnerDepth[tileOwnerIdx] == layer) {

                            int ownerIndex = tileCode + 128;
                            final short ownerSpriteId = beanSprite[ownerIndex];

                            if (ownerSpriteId >= 0) {
                                int tilePixelZ = 11 * layer;
                                int tileDrawX = currentRenderX + beanOffsetX[ownerIndex];
                                int tileDrawY = currentRenderY + beanOffsetY[ownerIndex] - tilePixelZ;
                                drawBuffer[0] = beanSprite[ownerIndex];
                                drawBuffer[1] = cellOwnerAlt[tileOwnerIdx];

                                final byte ownerFlags = beanFlags[ownerIndex];
                                int ownerDrawFlags = 0;

                                if ((ownerFlags & 64) > 0) {
                                    ownerDrawFlags = 8192;
                                    tileDrawX += 2;
                                }

                                if ((ownerFlags & 128) > 0) {
                                    ownerDrawFlags |= 16384;
                                    tileDrawY++;
                                }

                                drawBuffer[2] = ownerDrawFlags;
                                drawBuffer[3] = -1;

                                if (lastTileIndex != beanPalette[ownerIndex]) {
                                    lastTileIndex = beanPalette[ownerIndex];
                                    selectImageBank(lastTileIndex);
                                }

                                updateFrameBounds(drawBuffer, spriteBounds);

                                final int ownerPixelX = tileDrawX - spriteBounds[2];
                                final int ownerPixelY = tileDrawY - spriteBounds[3];
                                int ownerRightX;
                                int ownerBottomY;

                                if (ownerPixelX < clipWidth
                                        && (ownerRightX = ownerPixelX + spriteBounds[0]) > 0
                                        && ownerPixelY < clipHeight
                                        && (ownerBottomY = ownerPixelY + spriteBounds[1]) > 0
                                        && spritePixelX < ownerRightX
                                        && ownerPixelX < spriteRightX
                                        && spritePixelY < ownerBottomY
                                        && ownerPixelY < spriteBottomY) {
                                    int ownerHeight = (beanFlags[ownerIndex] & 15) * HEIGHT_STEP;
                                    int cellPixelX = startCellX * 11;
                                    int cellPixelY = startCellY * 11;

                                    if (actorWorldZ < tilePixelZ + ownerHeight && actorWorldX < cellPixelX + 11 && actorWorldY < cellPixelY + 11
                                            && (cellPixelX >= spriteZEndX || cellPixelY >= spriteZEndY || tilePixelZ >= spriteZEndZ)) {
                                        g.setClip(spritePixelX, spritePixelY, frameWidth, frameHeight);
                                        drawSpriteFrame(tileDrawX, tileDrawY, drawBuffer);
                                    }
                                }
                            }
                        }
                    }
                }

                startCellX++;
                startCellY--;
                currentRenderX += 44;
                tileMapIdx += deltaColRow;
                tileOwnerIdx += deltaRowCol;
            }

            isOddRow = !isOddRow;
            currentRenderY += 11;

            if (isOddRow) {
                startCellX = prevCellX + 1;
                startCellY = prevCellY;
                currentRenderX = startRenderX;
                tileMapIdx = prevTileMapIdx + mapDepth;
                tileOwnerIdx = prevTileOwnerIdx + 1;
            } else {
                startCellX = prevCellX;
                startCellY = prevCellY + 1;
                currentRenderX = startRenderX - 22;
                tileMapIdx = prevTileMapIdx + mapRowStride;
                tileOwnerIdx = prevTileOwnerIdx + mapWidth;
            }
        }
    }

    private static void pixelToIsoCoords(int targetPixelX, int targetPixelY) {
        int cellIsoX = targetPixelX / 11;
        int cellIsoY = targetPixelY / 11;
        int cellDrawX = cellIsoX * 11;
        int cellDrawY = cellIsoY * 11;
        int pixelRemainderX = targetPixelX - cellDrawX;
        int pixelRemainderY = targetPixelY - cellDrawY;
        cursorScreenX = (cellDrawX << 1) - (cellDrawY << 1) + (pixelRemainderX << 1) - (pixelRemainderY << 1);
        cursorScreenY = cellDrawX + cellDrawY + pixelRemainderX + pixelRemainderY;
    }

    private static void setCellFromScreen(int screenX, int screenY) {
        int doubledY;
        cellX = ((doubledY = screenY << 1) + screenX) / 44;
        cellY = (screenX - doubledY) / -44;

        if (cellX <= 0 && doubledY + screenX < 0) {
            cellX--;
        }

        if (cellY <= 0 && doubledY - screenX < 0) {
            cellY--;
        }
    }

    private static void cellToPixel(int cellX, int cellY) {
        cursorScreenX = cellX * 22 - cellY * 22;
        cursorScreenY = cellX * 11 + cellY * 11;
    }

    private static void setCellFromSpritePos(int actorIndex) {
        setCellFromPos(actorX[actorIndex], actorY[actorIndex], actorZ[actorIndex]);
    }

    private static void setCellFromPos(int offsetX, int offsetY, int offsetZ) {
        cellX = offsetX / 11;
        cellY = offsetY / 11;
        cellZ = offsetZ / 11;

        if (offsetX < 0) {
            cellX--;
        }

        if (offsetY < 0) {
            cellY--;
        }

    }

    private static void updateSpritePixel(int actorIndex) {
        pixelToIsoCoords(actorX[actorIndex], actorY[actorIndex]);

        int spritePixelX = cursorScreenX + actorShiftX[actorIndex] + scrollX;
        int spritePixelY = cursorScreenY + actorShiftY[actorIndex] + scrollY - actorZ[actorIndex];
        int offsetA = beanLayerA[actorIndex] + 128;
        int offsetB = beanLayerB[actorIndex] + 128;
        spritePixelX += offsetA - offsetB;
        spritePixelY += (offsetA >> 1) + (offsetB >> 1);

        if ((offsetA & 1) > 0) {
            spritePixelY++;
        }

        cursorScreenX = spritePixelX;
        cursorScreenY = spritePixelY;
    }

    private static void setTile(int frame, int x, int y, int z) {
        final int tileFrame = frame - 128;
        final int listIndex = mapIndex(x, y, z);

        mapData[listIndex] = (byte) tileFrame;
        final byte tileParams = beanFlags[frame];

        if ((tileParams & 16) == 0) {
            return;
        }

        final int tileLength = (tileParams & 15) - 1;
        fillTilesIfEmpty(x, y, z + 1, tileLength, 254);
    }

    private static void fillTiles(int x, int y, int z, int length, int frame) {
        int column = mapIndex(x, y, z);
        final int spaceLeft = mapDepth - z;

        if (length > spaceLeft) {
            length = spaceLeft;
        }

        for (int i2 = column; i2 < column + length; i2++) {
            mapData[i2] = (byte) (frame - 128);
        }
    }

    private static void fillTilesIfEmpty(int startX, int startY, int startZ, int length, int frame) {
        int index = mapIndex(startX, startY, startZ);
        final int spaceLeft = mapDepth - startZ;

        if (length > spaceLeft) {
            length = spaceLeft;
        }

        int frameIndex = frame - 128;

        for (int i2 = index; i2 < index + length; i2++) {
            if (mapData[i2] < 125) {
                return;
            }

            mapData[i2] = (byte) frameIndex;
        }

    }

    private static boolean isInsideMap(int cellX, int cellY, int cellZ) {
        if (cellX < 0 || cellX >= mapWidth) {
            return false;
        }

        if (cellY < 0 || cellY >= mapHeight) {
            return false;
        }

        if (cellZ < 0 || cellZ >= mapDepth) {
            return false;
        }

        return true;
    }

    private static int addSprite(int frame, int x, int y, int z) {
        byte tileAttr = beanFlags[frame];
        int tileHeight = tileAttr & 15;
        int blocksCells = tileAttr & 16;
        int spriteFlip = tileAttr >> 6 & 3; // bits de volteo horizontal/vertical
        int sIndex = findFreeSpriteSlot();
        beanOrder[sIndex] = beanSprite[frame];
        actorBank[sIndex] = beanPalette[frame];
        beanFrame[sIndex] = 0;
        spriteFlags[sIndex] = (byte) (16 | spriteFlip);
        int pixelX = x * 11 + 5;
        int pixelY = y * 11 + 5;
        int offsetA = beanAnchorX[frame] + 128 >> 1;
        int offsetB = beanAnchorY[frame] + 128 >> 1;
        pixelX -= offsetA;
        pixelY -= offsetB;
        actorX[sIndex] = (short) pixelX;
        actorY[sIndex] = (short) pixelY;
        actorZ[sIndex] = (short) (z * HEIGHT_STEP);
        beanLayerA[sIndex] = beanAnchorX[frame];
        beanLayerB[sIndex] = beanAnchorY[frame];
        actorHeights[sIndex] = (byte) tileHeight;
        actorShiftX[sIndex] = beanOffsetX[frame];
        actorShiftY[sIndex] = beanOffsetY[frame];
        beanRank[sIndex] = 0;

        if (blocksCells > 0) {
            fillTiles(x, y, z, tileHeight, 254);
        }

        return sIndex;
    }

    private static int findFreeSpriteSlot() {
        for (int i2 = 0; i2 < 20; i2++) {
            if ((spriteFlags[i2] & 16) == 0) {
                return i2;
            }
        }

        return -1;
    }

    private static void removeSprite(int actorIndex) {
        spriteFlags[actorIndex] = 0;
    }

    private static void moveSprite(int actorIndex, int deltaX, int deltaY, int deltaZ) {
        actorX[actorIndex] += deltaX;
        actorY[actorIndex] += deltaY;
        actorZ[actorIndex] += deltaZ;
    }

    private static void moveSpriteDir(int actorIndex, int direction, int amount) {
        if (direction == 0) {
            moveSprite(actorIndex, 0, -amount, 0);
            return;
        }
        if (direction == 2) {
            moveSprite(actorIndex, 0, amount, 0);
            return;
        }
        if (direction == 3) {
            moveSprite(actorIndex, amount, 0, 0);
            return;
        }
        if (direction == 1) {
            moveSprite(actorIndex, -amount, 0, 0);
            return;
        }
        if (direction == 4) {
            moveSprite(actorIndex, 0, 0, amount);
            return;
        } else {
            moveSprite(actorIndex, 0, 0, -amount);
            return;
        }
    }

    private static int mapIndex(int mapX, int mapY, int mapZ) {
        return mapY * mapRowStride + mapX * mapDepth + mapZ;
    }

    private static void setCellFromIndex(int index) {
        cellZ = index % mapDepth;
        int column;
        cellX = (column = index / mapDepth) % mapWidth;
        cellY = column / mapWidth;
    }

    private static boolean spritesOverlap(int actorIndex1, int actorIndex2) {
        if (actorX[actorIndex1] + beanLayerA[actorIndex1] + 127 < actorX[actorIndex2]) {
            return false;
        }

        if (actorX[actorIndex2] + beanLayerA[actorIndex2] + 127 < actorX[actorIndex1]) {
            return false;
        }

        if (actorY[actorIndex1] + beanLayerB[actorIndex1] + 127 < actorY[actorIndex2]) {
            return false;
        }

        if (actorY[actorIndex2] + beanLayerB[actorIndex2] + 127 < actorY[actorIndex1]) {
            return false;
        }

        if (actorZ[actorIndex1] + actorHeights[actorIndex1] * HEIGHT_STEP - 1 < actorZ[actorIndex2]) {
            return false;
        }

        if (actorZ[actorIndex2] + actorHeights[actorIndex2] * HEIGHT_STEP - 1 < actorZ[actorIndex1]) {
            return false;
        }

        return true;
    }

    private static boolean isBlocked(int cellX, int cellY, int cellZ) {
        if (cellX < 0 || cellY < 0 || cellZ < 0) {
            return true;
        }

        if (cellX >= mapWidth || cellY >= mapHeight || cellZ >= mapDepth) {
            return true;
        }

        int offset = mapIndex(cellX, cellY, cellZ);

        byte mapValue;
        if ((mapValue = mapData[offset]) == 126 || mapValue == 125) {
            return true;
        }

        if (mapValue != 127 && (beanFlags[mapValue + 128] & 16) > 0) {
            return true;
        }

        return false;
    }

    private static int getMapTile(int cellX, int cellY, int cellZ) {
        if (cellX < 0 || cellY < 0 || cellZ < 0) {
            return 253;
        }

        if (cellX >= mapWidth || cellY >= mapHeight || cellZ >= mapDepth) {
            return 253;
        }

        int offset = mapIndex(cellX, cellY, cellZ);
        byte tileValue = mapData[offset];
        return tileValue + 128;
    }

    private static void setNeighborCell(int baseX, int baseY, int nIndex) {
        cellX = baseX + dirDx[nIndex];
        cellY = baseY + dirDy[nIndex];
    }

    private static boolean canDescend(int actorIndex) {
        return canMoveSprite(actorIndex, 5);
    }

    private static boolean canAscend(int actorIndex) {
        return canMoveSprite(actorIndex, 4);
    }

    private static boolean canMoveSprite(int actorIndex, int direction) {
        int minCheckX = actorX[actorIndex];
        int minCheckY = actorY[actorIndex];
        int minCheckZ = actorZ[actorIndex];
        int maxCheckX = minCheckX + beanLayerA[actorIndex] + 127;
        int maxCheckY = minCheckY + beanLayerB[actorIndex] + 127;
        int maxCheckZ = minCheckZ + actorHeights[actorIndex] * HEIGHT_STEP - 1;

        // Se reduce la caja a la franja contigua en la dirección del movimiento
        switch (direction) {
            case 0:
                minCheckY--;
                maxCheckY = minCheckY;
                break;
            case 1:
                minCheckX--;
                maxCheckX = minCheckX;
                break;
            case 2:
                maxCheckY = minCheckY = maxCheckY + 1;
                break;
            case 3:
                maxCheckX = minCheckX = maxCheckX + 1;
                break;
            case 4:
                maxCheckZ = minCheckZ = maxCheckZ + 1;
                break;
            case 5:
                minCheckZ--;
                maxCheckZ = minCheckZ;
                break;
            default:
                break;
        }

        setCellFromPos(minCheckX, minCheckY, minCheckZ);
        int startX = cellX;
        int startY = cellY;
        int startZ = cellZ;
        setCellFromPos(maxCheckX, maxCheckY, maxCheckZ);
        int xSpan = cellX - startX + 1;
        int ySpan = cellY - startY + 1;
        int zSpan = cellZ - startZ + 1;

        for (int dx = 0; dx < xSpan; dx++) {
            for (int dy = 0; dy < ySpan; dy++) {
                for (int dz = 0; dz < zSpan; dz++) {
                    if (isBlocked(startX + dx, startY + dy, startZ + dz)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static int slideSprite(int actorIndex, int direction, int amount) {
        short[] axisArray = actorZ;
        short originPos;

        switch (direction) {
            case 0:
            case 2:
                axisArray = actorY;
                break;
            case 1:
            case 3:
                axisArray = actorX;
        }

        originPos = axisArray[actorIndex];

        for (int step = 1; step <= amount; step++) {
            if (!canMoveSprite(actorIndex, direction)) {
                axisArray[actorIndex] = originPos;
                return step - 1;
            }

            moveSpriteDir(actorIndex, direction, 1);
        }

        axisArray[actorIndex] = originPos;

        return amount;
    }

    private static int slideSpriteBy(int actorIndex, int yDiff) {
        if (yDiff < 0) {
            return -slideSprite(actorIndex, 5, -yDiff);
        }

        return slideSprite(actorIndex, 4, yDiff);
    }

    private static void setMarkerFromSprite(int actorIndex) {
        pixelToIsoCoords(actorX[actorIndex], actorY[actorIndex]);
        focusX = cursorScreenX;
        focusY = cursorScreenY - actorZ[actorIndex];
    }

    private static void trySlideAround(int actorIndex, int direction, int amount) {
        int moved;
        int isoX;
        int isoY;
        int cellPosZ;
        int offsetA;
        int offsetB;
        int offsetX;
        int offsetY;
        int direction2;
        int direction3;
        int maxX;
        int maxY;
        int minX;
        int minY;
        if ((moved = slideSprite(actorIndex, direction, amount)) > 0) {
            moveSpriteDir(actorIndex, direction, moved);
        } else {
            isoX = actorX[actorIndex];
            isoY = actorY[actorIndex];
            cellPosZ = actorZ[actorIndex];
            offsetA = beanLayerA[actorIndex] + 128;
            offsetB = beanLayerB[actorIndex] + 128;
            offsetX = isoX + (offsetA >> 1);
            offsetY = isoY + (offsetB >> 1);
            minX = offsetX - 5;
            minY = offsetY - 5;

            if (direction == 0) {
                minY--;
                maxX = minX + 11;
                maxY = minY;
                direction2 = 1;
                direction3 = 3;
            } else if (direction == 1) {
                minX--;
                maxX = minX;
                maxY = minY + 11;
                direction2 = 0;
                direction3 = 2;
            } else if (direction == 2) {
                minY += 11 + 1;
                maxX = minX + 11;
                maxY = minY;
                direction2 = 1;
                direction3 = 3;
            } else {
                minX += 11 + 1;
                maxX = minX;
                maxY = minY + 11;
                direction2 = 0;
                direction3 = 2;
            }

            setCellFromPos(minX, minY, cellPosZ);

            if (!isBlocked(cellX, cellY, cellZ)) {
                if (canMoveSprite(actorIndex, direction2)) {
                    moveSpriteDir(actorIndex, direction2, 1);
                }
            } else {
                setCellFromPos(maxX, maxY, cellPosZ);
                if (!isBlocked(cellX, cellY, cellZ)) {
                    if (canMoveSprite(actorIndex, direction3)) {
                        moveSpriteDir(actorIndex, direction3, 1);
                    }
                }
            }
        }
    }

    private static void initSlots(int count, short[] typeDefs, byte[] animData) {
        frameTable = typeDefs;
        animFrames = animData;

        // Convierte el número de secuencia en el índice donde empieza dentro de animData
        for (int i = 0; i < typeDefs.length; i += 5) {
            short slotTypeId = typeDefs[i + 4];

            if (0 != slotTypeId) {
                int currentCounter = 0;

                for (int j = 0; j < animData.length; j++) {
                    if (animData[j] == -1) {
                        currentCounter++;

                        if (currentCounter == slotTypeId) {
                            typeDefs[i + 4] = (short) (j + 1);
                            break;
                        }
                    }
                }
            } else {
                typeDefs[i + 4] = 0;
            }
        }

        cellAnims = new short[count];
        cellAnimIds = new byte[count];
        cellFrames = new byte[count];
        cellOffsets = new byte[count];
        cellDelays = new byte[count];
        cellTimers = new byte[count];
        cellLoops = new boolean[count];

        for (int i = 0; i < count; i++) {
            cellAnims[i] = -1;
        }
    }

    private static void resetSlots() {
        for (int i = 0; i < cellAnims.length; i++) {
            cellAnims[i] = -1;
        }
    }

    private static int allocSlot(int animId) {
        for (int slot = 0; slot < cellAnims.length; slot++) {
            if (cellAnims[slot] == -1) {
                cellAnims[slot] = (short) animId;
                cellAnimIds[slot] = -1;
                cellFrames[slot] = 0;
                cellOffsets[slot] = 0;
                cellDelays[slot] = 0;
                cellTimers[slot] = 0;
                cellLoops[slot] = false;
                return slot;
            }
        }

        return -1;
    }

    private static void freeSlot(int slotIndex) {
        cellAnims[slotIndex] = -1;
    }

    private static void initSlot(int slotIndex, int animIndex, int frameOffset, int delay, boolean loop) {
        cellAnimIds[slotIndex] = (byte) animIndex;
        cellFrames[slotIndex] = 0;
        cellOffsets[slotIndex] = (byte) frameOffset;
        cellDelays[slotIndex] = (byte) delay;
        cellTimers[slotIndex] = (byte) delay;
        cellLoops[slotIndex] = loop;
        refreshCell(slotIndex);
    }



    private static void advanceCell(int idx) {
        if (cellAnimIds[idx] < 0) {
            return;
        }
        int frame = cellFrames[idx];
        int anim = cellAnimIds[idx];
        int delay = cellDelays[idx];
        int timer = cellTimers[idx];

        if (timer > 0) {
            timer--;
        }
        if (timer <= 0 && delay > 0) {
            int count = countAnimFrames(anim);
            frame = (frame + 1) % count;
            if (frame == 0 && !cellLoops[idx]) {
                cellAnimIds[idx] = -1;
            } else {
                cellTimers[idx] = cellDelays[idx];
                cellFrames[idx] = (byte) frame;
                refreshCell(idx);
            }
        } else {
            cellTimers[idx] = (byte) timer;
            cellFrames[idx] = (byte) frame;
            refreshCell(idx);
        }
    }

    private static int getCellOffset(int idx) {
        return cellOffsets[idx];
    }

    private static void setCellOffset(int idx, int offset) {
        cellOffsets[idx] = (byte) offset;
    }

    private static void setCellDelay(int idx, int delay) {
        cellDelays[idx] = (byte) delay;
        cellTimers[idx] = (byte) delay;
    }

    private static boolean isCellActive(int idx) {
        if (cellAnimIds[idx] < 0) {
            return false;
        }
        if (cellDelays[idx] == 0) {
            return false;
        }
        return true;
    }

    private static void setCellFrame(int idx, int frame) {
        int anim = cellAnimIds[idx];
        if (anim < 0) {
            return;
        }
        cellFrames[idx] = (byte) (frame % countAnimFrames(anim));
    }

    private static int getCellAnim(int idx) {
        return cellAnims[idx];
    }

    private static void refreshCell(int idx) {
        int idx2 = cellAnimIds[idx] * 5;
        int frameIdx = (short) frameTable[idx2 + cellOffsets[idx]];
        int beanIdx = cellAnims[idx];

        beanOrder[beanIdx] = beanSprite[frameIdx];
        setBeanActive(beanIdx, hasFlipX(frameIdx));
        setBeanLayerA(beanIdx, getBeanAnchorX(frameIdx));
        setBeanLayerB(beanIdx, getBeanAnchorY(frameIdx));
        beanFrame[beanIdx] = animFrames[frameTable[idx2 + 4] + cellFrames[idx]];
    }

    private static void updateCells() {
        for (int i = 0; i < cellAnims.length; i++) {
            int beanIdx = cellAnims[i];
            if (beanIdx != -1) {
                advanceCell(i);
            }
        }
    }

    private static int getAnimStart(int animIdx) {
        return frameTable[animIdx * 5 + 4];
    }

    private static int countAnimFrames(int animIdx) {
        int start = getAnimStart(animIdx);
        int end = start;
        while (end < animFrames.length) {
            if (animFrames[end] == -1) {
                break;
            }
            end++;
        }
        return end - start;
    }

    private static void initResources() {
        drawBuffer = new int[24];
        initEntities();
        setLastCell(32, 96, 160);
        initSlots(20, animTable, animDirTable);
        initArrays();
        setTileFlags();
        codeKeys = new int[4];
        loadTextData();
        background = loadImage(0);
        screenTimer = 0;
        // Starts at the first splash screen. screenTimer is that screen's tick counter.
        gameState = 7;
    }

    private static void updateState() {
        switch (gameState) {
            case 13:
                handleToggleKeys();
                break;
            case 10:
                creditsTimer -= 5;
                if (creditsTimer == 0) {
                    gameState = 11;
                }
                break;
            case 6:
                handleOptionKeys();
                break;
            case 8:
                screenTimer++;
                if (screenTimer > 45 || lastKey != 15) {
                    background = null;
                    System.gc();
                    background = loadImage(2);
                    gameState = 6;
                }
                break;
            case 3:
                if (lastKey == 0) {
                    warpY = ++warpY & 0xF;
                    break;
                }
                if (lastKey == 1) {
                    warpY = --warpY & 0xF;
                    break;
                }
                if (lastKey == 3) {
                    warpX = ++warpX & 0xF;
                    break;
                }
                if (lastKey == 2) {
                    warpX = --warpX & 0xF;
                    break;
                }
                if (lastKey == 4) {
                    loadLevelIfPresent((warpY * 16) + warpX);
                    setKeysEnabled(true);
                    gameState = 1;
                }
                break;
            case 0:
                handleMenuKeys();
                break;
            case 5:
                // loadingStep must restart at 0 before state 4.
                loadingStep = 0;
                gameState = 4;
                break;
            case 7:
                screenTimer++;
                if (screenTimer > 45 || lastKey != 15) {
                    background = null;
                    System.gc();
                    background = loadImage(1);
                    screenTimer = 0;
                    gameState = 8;
                }
                break;
            case 12:
                if (lastKey == 1) {
                    if (!creditsDone) {
                        menuPending = true;
                        creditsIndex++;
                    }
                    break;
                }
                if (lastKey == 0) {
                    if (creditsIndex > 0) {
                        menuPending = true;
                        creditsIndex--;
                    }
                    break;
                }
                if (lastKey != 4) {
                    if (lastKey != 12) {
                        break;
                    }
                }
                gameState = 0;
                break;
            case 11:
                if (lastKey != 15) {
                    background = null;
                    System.gc();
                    background = loadImage(2);
                    loadBanksFor(menuBanks);
                    selectImageBank(8);
                    saveData[0] = 0;
                    mainMenuIndex = 0;
                    gameState = 0;
                }
                break;
            case 9:
                creditsTimer += 5;
                // With a screen height of 160 the black band grows to 165, covering the whole screen
                // before the final image loads.
                if (creditsTimer >= screenHeight + 5) {
                    unloadUnusedBanks(noBanks);
                    releaseBackBuffer();
                    System.gc();
                    background = loadImage(3);
                    gameState = 10;
                }
                break;
            case 4:
                handleLoading();
                break;
            case 1:
                if (lastKey != 13) {
                    if (lastKey != 12) {
                        if (dialogMode != 0) {
                            if (dialogTimer > 0) {
                                dialogTimer--;
                            }
                        }
                        runTurn();
                        updatePatrols();
                        updateGuards();
                        updateSpawners();
                        updateSpawns();
                        updateMovers();
                        updateActors();
                        updateMovingPieces();
                        checkTriggers();
                        tryCommitPending();
                        commitRequested();
                        updateLion();
                        updateBoss();
                        updateExplosions();
                        updateGorilla();
                        updateCells();
                        break;
                    }
                }
                openMainMenu();
                break;
            case 2:
                recordKey();
                if (lastKey == 1) {
                    gameMenuIndex = ++gameMenuIndex % gameMenuItems.length;
                    // gameMenuDirty is the repaint flag for the in-game menu. drawMenuList clears it
                    // after drawing.
                    gameMenuDirty = true;
                    break;
                }
                if (lastKey == 0) {
                    if (gameMenuIndex == 0) {
                        gameMenuIndex = gameMenuItems.length - 1;
                    } else {
                        gameMenuIndex--;
                    }
                    gameMenuDirty = true;
                    break;
                }
                if (lastKey != 4) {
                    if (lastKey != 12) {
                        break;
                    }
                }
                switch (gameMenuIndex) {
                    case 0:
                        setKeysEnabled(true);
                        gameState = 1;
                        break;
                    case 1:
                        // lives of 0 moves to the next level. Otherwise the saved state is
                        // reloaded, but the current lives is carried over the load so the
                        // load does not overwrite it.
                        if (lives == 0) {
                            restartFromCheckpoint();
                        } else {
                            int kept = lives;
                            restoreGameState();
                            lives = kept;
                            loadLevel(currentRoom, entryDirection);
                        }
                        setKeysEnabled(true);
                        gameState = 1;
                        break;
                    case 2:
                        if (lives == 0) {
                            restartFromCheckpoint();
                        } else {
                            int kept = lives;
                            restoreGameState();
                            lives = kept;
                        }
                        saveGameState();
                        releaseBackBuffer();
                        unloadUnusedBanks(menuBanks);
                        System.gc();
                        loadBanksFor(menuBanks);
                        background = loadImage(2);
                        selectImageBank(8);
                        mainMenuIndex = 1;
                        playMidi(0);
                        gameState = 0;
                        break;
                }
                break;
        }
    }

    // Guarda las últimas teclas pulsadas para detectar los códigos
    private static void recordKey() {
        if (lastKey == 15) {
            return;
        }
        // When the 4-key history is full, the oldest key is dropped, so the codes match the last
        // four keys pressed. codeKeyCount is reset by openMainMenu, so only keys pressed during this
        // menu visit count.
        if (codeKeyCount == codeKeys.length) {
            for (int i = 1; i < codeKeys.length; i++) {
                codeKeys[i - 1] = codeKeys[i];
            }
            codeKeyCount--;
        }

        codeKeys[codeKeyCount] = lastKey;
        codeKeyCount++;
        if (codeKeyCount != codeKeys.length) {
            return;
        }

        // Sequence 6,7,8,5 opens the coordinate screen. It starts from currentRoom split into
        // nibbles, the inverse of the warp formula: 0x23 gives X 3, Y 2.
        if (matchKeySequence(6, 7, 8, 5)) {
            warpY = (currentRoom & 0xF0) >> 4;
            warpX = currentRoom & 0x0F;
            gameState = 3;
            return;
        }
        if (matchKeySequence(5, 8, 7, 6)) {
            cheatActive = !cheatActive;
            setKeysEnabled(true);
            gameState = 1;
        }
    }

    /**
     * Needs codeKeys to hold at least four entries. initResources sizes it to exactly four.
     */
    private static boolean matchKeySequence(int k1, int k2, int k3, int k4) {
        if (codeKeys[0] == k1) {
            if (codeKeys[1] == k2) {
                if (codeKeys[2] == k3) {
                    return (codeKeys[3] == k4);
                }
            }
        }
        return false;
    }

    private static void paintState(Graphics g) {
        switch (gameState) {
            case 13:
                if (dialogPending) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
                    drawDialog(g, 15, !continueChosen);
                    dialogPending = false;
                    break;
                }
                break;
            case 10:
                g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, creditsTimer);
                break;
            case 2:
                drawMenuList(g);
                break;
            case 6:
                if (introPending) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
                    drawDialog(g, 3, soundOn);
                    introPending = false;
                    break;
                }
                break;
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
                drawMenuItems();
                break;
            case 5:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
                break;
            case 9:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, creditsTimer);
                break;
            case 3:
                renderFrame(g);
                drawSelectedSprite(g);
                drawHud(g);
                drawCoordinates(g);
                break;
            case 7:
            case 8:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
                break;
            case 4:
                drawProgressBar(g);
                break;
            case 11:
                g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
                break;
            case 12:
                if (menuPending) {
                    int marginX = 10;
                    int marginY = 10;

                    if (screenWidth > 128 && screenHeight > 128) {
                        if (screenWidth > 200) {
                            marginX = (screenWidth - 200) >> 1;
                        }
                        if (screenHeight > 200) {
                            marginY = (screenHeight - 200) >> 1;
                        }
                    } else {
                        marginX = 0;
                        marginY = 0;
                    }

                    int contentX = marginX + 10;
                    int contentY = marginY + 10;
                    g.setColor(0, 0, 0);
                    g.fillRect(marginX, marginY, screenWidth - (marginX << 1), screenHeight - (marginY << 1));
                    int spriteW = getFrameX(24, 0);
                    int spriteH = getFrameY(24, 0);
                    setTextStyle((byte) 1);
                    creditsDone = drawWrappedText(contentX, contentY, screenWidth - (contentX << 1), (screenHeight - (contentY << 1)) - (spriteH * 3), 17, 41, creditsIndex);
                    drawBuffer[0] = 24;
                    drawBuffer[1] = 0;
                    drawBuffer[2] = 0;
                    drawBuffer[3] = -1;
                    if (creditsIndex != 0) {
                        drawSpriteFrame((screenWidth >> 1) - (spriteW >> 1), (screenHeight - marginY) - spriteH - 3, drawBuffer);
                    }
                    if (!creditsDone) {
                        drawBuffer[0] = 12;
                        drawSpriteFrame((screenWidth >> 1) + (spriteW >> 1), ((screenHeight - marginY) - spriteH) - 1, drawBuffer);
                    }
                    menuPending = false;
                }
                break;
            case 1:
                renderFrame(g);
                drawSelectedSprite(g);
                drawHud(g);
                if (dialogMode == 1) {
                    drawTooltip(g, dialogValue);
                } else if (dialogMode == 2) {
                    drawDialog(g, dialogValue);
                }
                break;
        }
    }

    private static void openMenuIfPlaying() {
        if (gameState == 1) {
            openMainMenu();
        }
    }

    private static void openMainMenu() {
        setKeysEnabled(false);
        gameMenuIndex = 0;
        gameMenuDirty = true;
        codeKeyCount = 0;
        gameState = 2;
    }

    private static final void handleMenuKeys() {
        switch (lastKey) {
            case 12:
            case 13:
            case 4:
                // mainMenuItems holds the sprite id of each main menu item. mainMenuIndex is the
                // cursor into it, so the action depends on the id, not the position.
                switch (mainMenuItems[mainMenuIndex]) {
                    case 32:
                        loopRunning = false;
                        break;
                    case 4:
                        continueChosen = true;
                        gameState = 5;
                        break;
                    case 8:
                        continueChosen = false;
                        // A nonzero saveData[0] asks whether to continue (state 13). Otherwise
                        // loading starts directly.
                        if (saveData[0] == 0) {
                            gameState = 5;
                        } else {
                            dialogPending = true;
                            gameState = 13;
                        }
                        break;
                    case 40:
                        soundOn = !soundOn;
                        if (soundOn) {
                            playMidi(0);
                        } else {
                            stopMidi(0);
                        }
                        break;
                    case 0:
                        creditsIndex = 0;
                        creditsDone = false;
                        menuPending = true;
                        gameState = 12;
                        break;
                }
                return;
            case 0:
            case 1:
                if (mainMenuItems[mainMenuIndex] == 40) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        playMidi(0);
                    } else {
                        stopMidi(0);
                    }
                }
                break;
            case 2:
                mainMenuIndex--;
                if (mainMenuIndex < 0) {
                    mainMenuIndex = mainMenuItems.length - 1;
                }
                break;
            case 3:
                mainMenuIndex++;
                if (mainMenuIndex > mainMenuItems.length - 1) {
                    mainMenuIndex = 0;
                }
                break;
        }
    }

    private static final void drawMenuItems() {
        int[] frame = {mainMenuItems[mainMenuIndex], 0, 0};
        int centerX = screenWidth >> 1;
        drawSpriteFrame(centerX, 10, frame);

        centerX = screenWidth >> 1;
        frame[0] = 20;
        drawSpriteFrame(centerX + 42, 13, frame);

        frame[0] = 16;
        drawSpriteFrame(centerX - 42, 13, frame);

        if (mainMenuItems[mainMenuIndex] == 40) {
            frame[0] = soundOn ? 36 : 28;
            frame[2] = 0;
            drawSpriteFrame(centerX + 9, 14, frame);
        }
    }

    private static Image loadImage(int imageIndex) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(imageNames[imageIndex]).append(".png").toString());
        } catch (IOException image2) {
            // Se ignora: la imagen queda en null.
        }
        return image;
    }

    private static void handleOptionKeys() {
        switch (lastKey) {
            case 0:
            case 1:
            case 2:
            case 3:
                soundOn = !soundOn;
                introPending = true;
                break;
            case 4:
                gameState = 0;
                if (soundOn) {
                    playMidi(0);
                }
                break;
            case 12:
                soundOn = true;
                playMidi(0);
                gameState = 0;
                break;
            case 13:
                soundOn = false;
                gameState = 0;
                break;
        }
        // Every exit from the sound screen loads the menu bank. The cursor starts on the second
        // item when saved progress exists (saveData[0] nonzero).
        if (gameState == 0) {
            loadBanksFor(menuBanks);
            selectImageBank(8);
            if (saveData[0] == 0) {
                mainMenuIndex = 0;
            } else {
                mainMenuIndex = 1;
            }
        }
    }

    private static void handleToggleKeys() {
        switch (lastKey) {
            case 0:
            case 1:
            case 2:
            case 3:
                continueChosen = !continueChosen;
                dialogPending = true;
                break;
            case 4:
                gameState = 5;
                break;
            case 12:
                continueChosen = false;
                gameState = 5;
                break;
            case 13:
                continueChosen = true;
                gameState = 5;
                break;
        }
    }

    private static void drawDialog(Graphics g, int messageIndex, boolean selectAlt) {
        int[] msgIndexBuf = {(byte) messageIndex};

        int dialogY = screenHeight - 9 - 5 - 15 - 10 - 5;
        g.setColor(0, 0, 0);
        g.fillRect(0, dialogY, screenWidth, screenHeight - 9 - dialogY);

        dialogY += 5;

        setTextStyle((byte) 0);
        int textWidth = measureMaxWidth(msgIndexBuf);
        drawLine((screenWidth >> 1) - (textWidth >> 1), dialogY, messageIndex);

        dialogY += 15;

        if (selectAlt) {
            drawLine(screenWidth - 15 - 12, dialogY, 5);
            setTextStyle((byte) 1);
            drawLine(15, dialogY, 4);
        } else {
            drawLine(15, dialogY, 4);
            setTextStyle((byte) 1);
            drawLine(screenWidth - 15 - 12, dialogY, 5);
        }
    }

    private static void drawMenuList(Graphics g) {
        if (!gameMenuDirty) {
            return;
        }
        int menuWidth = measureMaxWidth(gameMenuItems) + 20;
        int menuHeight = gameMenuItems.length * (lineHeight + 2) + lineHeight;

        int menuX = (screenWidth - menuWidth) / 2;
        int menuY = (screenHeight - menuHeight) / 2;

        g.setColor(0x1A68F7);
        g.drawRect(menuX - 2, menuY - 2, menuWidth + 2, menuHeight + 2);
        g.drawRect(menuX - 1, menuY - 1, menuWidth + 1, menuHeight + 1);
        g.setColor(0, 0, 0);
        g.fillRect(menuX, menuY, menuWidth, menuHeight);

        int optionY = menuY + lineHeight / 2;
        setTextStyle((byte) 1);
        // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2, which
        // centres the line. measureLine gets the index and drawLine gets gameMenuItems[i]; they name
        // the same text only because gameMenuItems[i] == i.
        drawLine(screenWidth - measureLine(gameMenuIndex) >> 1, optionY + (lineHeight + 2) * gameMenuIndex, gameMenuItems[gameMenuIndex]);
        setTextStyle((byte) 0);
        for (int i = 0; i < gameMenuItems.length; i++) {
            if (i != gameMenuIndex) {
                int lineWidth = measureLine(i);
                drawLine(screenWidth - measureLine(i) >> 1, optionY + (lineHeight + 2) * i, gameMenuItems[i]);
            }
        }
        gameMenuDirty = false;
    }

    private static void drawCoordinates(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        g.setColor(255, 255, 255);
        g.drawString(new StringBuffer().append("X ").append(warpX).append(" Y ").append(warpY).toString(), centerX, centerY, 17);
    }

    private static void drawSelectedSprite(Graphics g) {
        if (heldItem == -1) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int beanIdx = heldItem;
        short spriteId = beanSprite[beanIdx];
        byte bankIndex = beanPalette[beanIdx];
        selectImageBank(bankIndex);

        int spriteW = getFrameX(spriteId, 0);
        int spriteH = getFrameY(spriteId, 0);

        drawBuffer[0] = spriteId;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        drawSpriteFrame((spriteW >> 1) + 4, (spriteH >> 1) + 4, drawBuffer);
    }

    private static void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        selectImageBank(4);
        int childIdx = getChildIndex(0, 0);
        int spriteW = getFrameX(childIdx, 0);
        int spriteH = getFrameY(childIdx, 0);

        drawBuffer[0] = childIdx;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        drawSpriteFrame((screenWidth - spriteW - 7) + (spriteW >> 1), spriteH, drawBuffer);
        setTextStyle((byte) 0);
        // Draws text line lives + 6, so a lives of 3 draws line 9.
        drawLine(screenWidth - 7, spriteH - 7, lives + 6);
    }

    private static void handleLoading() {
        switch (loadingStep) {
            case 0:
                stopMidi(0);
                loadingStep++;
                break;
            case 1:
                unloadBanksFor(menuBanks);
                background = null;
                System.gc();
                loadingStep++;
                break;
            case 2:
                setKeysEnabled(true);
                loadingStep++;
                break;
            case 3:
                // Only a continue (continueChosen) with a nonzero saveData[0] restores the saved
                // state. Every other path starts a fresh game and saves it immediately.
                if (continueChosen) {
                    if (saveData[0] == 0) {
                        resetGameState();
                        saveGameState();
                    } else {
                        restoreGameState();
                    }
                } else {
                    resetGameState();
                    saveGameState();
                }
                loadLevel(currentRoom, entryDirection);
                loadingStep++;
                break;
            case 4:
                gameState = 1;
                break;
        }
    }

    private static void drawProgressBar(Graphics g) {
        int centerX = screenWidth >> 1;
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 46, 12, 92, 4);
        g.setColor(128, 0, 0);
        g.drawRect(centerX - 46 - 1, 11, 93, 5);
        g.drawRect(centerX - 46 - 2, 10, 95, 7);
        g.setColor(255, 0, 0);
        g.fillRect(centerX - 46, 12, 23 * loadingStep, 4);
    }


	/**
	 * Parallel tables must match in length: collectedFlags with itemRooms, checkpointReached
	 * with checkpointRooms, gateStates with gateTiles.
	 */
	private static void initArrays()
	{
		collectedFlags = new boolean[itemRooms.length];
		checkpointReached = new boolean[checkpointRooms.length];
		gateStates = new int[gateTiles.length];
		savedPartX = new short[4];
		savedPartY = new short[4];
		blockedX = new int[4];
		blockedY = new int[4];
		actionCells = new int[4];
		actionKeys = new int[4];
		spawnerSlots = new int[4];
		spawnerTimers = new int[4];
		spawnerPeriods = new int[4];
		trapSprites = new int[4];
		trapTimers = new int[4];
		patrolSlots = new int[4];
		patrolTypes = new int[4];
		patrolTimers = new int[4];
		guardSlots = new int[4];
		guardTimers = new int[4];
		guardShadows = new int[4];
		bombCells = new int[4];
		explosionSizes = new short[4];
		bombFlags = new int[4];
		explosionTimers = new int[4];
		pieceSprites = new int[1];
		pieceKinds = new int[1];
		pathBuffer = new int[6];
		pathCells = new int[12];
		pendingLocked = new boolean[12];
		pathCosts = new int[12];
		actorSlot = new int[10];
		actorKind = new int[10];
		actorState = new int[10];
		actorTimer = new int[10];
		actorDir = new int[10];
		actorPauseTimer = new int[10];
		actorLeader = new int[10];
		moverIds = new int[10];
		moverStates = new int[10];
		moverTimers = new int[10];
	}

	private static void setTileFlags()
	{
		int windTile = 53;
		beanOffsetY[windTile] = -11;
		beanFlags[windTile] = (byte)((beanFlags[windTile] & 0xf0) + 2);
		int cloudTile = 122;
		beanOffsetY[cloudTile] = -11;
		beanFlags[cloudTile] = beanFlags[windTile];
		beanOffsetY[102] = -11;
		beanOffsetY[63] = -11;
	}

	private static void applyAction(int actorId, int actionType)
	{
		switch(actionType)
		{
		case 3:
			startMove(actorId);
			break;

		case 4:
			startLion(actorId, 0);
			break;

		case 5:
			startLion(actorId, 1);
			break;

		case 6:
			startLion(actorId, 2);
			break;

		case 7:
			startLion(actorId, 3);
			break;

		case 8:
			spawnGuard(actorId, 0);
			break;

		case 9:
			spawnGuard(actorId, 1);
			break;

		case 10:
			spawnGuard(actorId, 2);
			break;

		case 11:
			spawnGuard(actorId, 3);
			break;

		case 12:
			addSpawner(actorId, 2, 1);
			break;

		case 13:
			addSpawner(actorId, 3, 1);
			break;

		case 15:
			spawnEntity(actorId);
			break;

		case 20:
			queueMover(actorId);
			break;

		case 28:
			addActor(actorId, actionType);
			break;

		case 29:
			addActor(actorId, actionType);
			break;

		case 30:
		case 31:
		case 104:
		case 111:
		case 121:
			tryStartAction(actorId, actionType);
			break;

		case 36:
		case 37:
		case 38:
		case 39:
			queueMove(actorId, actionType);
			placeBean(actorId, actionType, 1);
			break;

		case 40:
			addHazard(actorId, aimMode, 0);
			break;

		case 41:
			addHazard(actorId, aimMode, 1);
			break;

		case 42:
			addHazard(actorId, aimMode, 2);
			break;

		case 43:
			addHazard(actorId, aimMode, 3);
			break;

		case 51:
			addPendingCell(actorId);
			break;

		case 53:
		case 122:
			addMovingPiece(actorId, actionType);
			break;

		case 56:
		case 57:
		case 105:
		case 106:
			queueItem(actorId, actionType);
			break;

		case 63:
			placeBomb(actorId, actionType);
			break;

		case 93:
			addActor(actorId, actionType);
			break;

		case 95:
			addHazard(actorId, modeRun, 3);
			break;

		case 96:
			addHazard(actorId, modeRun, 0);
			break;

		case 97:
			addHazard(actorId, modeRun, 1);
			break;

		case 98:
			addHazard(actorId, modeRun, 2);
			break;

		case 102:
			attackCell(actorId);
			break;

		case 107:
			addSpawner(actorId, 3, 2);
			break;

		case 108:
			addSpawner(actorId, 3, 3);
			break;

		case 109:
			addSpawner(actorId, 2, 2);
			break;

		case 110:
			addSpawner(actorId, 2, 3);
			break;

		case 112:
			requestAction(actorId, actionType, true);
			armedFlag = false;
			break;

		default:
			break;
		}
	}

	// Fills drawBuffer with the type, frame and flip flags of each part of the sprite
	private static void loadSpriteInfo(int id)
	{
		if(actorBank[id] == 4)
		{
			switch(beanOrder[id])
			{
			case 0:
			case 8:
			{
				int flags = getSpriteFlags(id);
				short frame = (short)beanFrame[id];
				drawBuffer[0] = beanOrder[id];
				drawBuffer[1] = frame;
				drawBuffer[2] = flags;
				drawBuffer[3] = 0;
				if(playerStep == 1 || playerStep == 2)
					drawBuffer[4] = 2;
				else
				if(playerStep == 5)
					drawBuffer[4] = 1;
				else
					drawBuffer[4] = 0;
				drawBuffer[5] = flags;
				break;
			}

			case 16:
			{
				short frame = (short)beanFrame[id];
				drawBuffer[0] = beanOrder[id];
				drawBuffer[1] = 0;
				drawBuffer[2] = 0;
				int count = getFrameCount(beanOrder[id]);
				for(int i = 0; i < count; i++)
				{
					drawBuffer[i * 3 + 3] = i;
					if(i != 1)
						drawBuffer[i * 3 + 4] = frame;
					else
						drawBuffer[i * 3 + 4] = 0;
					drawBuffer[i * 3 + 5] = 0;
				}

				break;
			}

			default:
				break;
			}
		} else
		if(actorBank[id] == 3)
		{
			switch(beanOrder[id])
			{
			case 0:
			case 12:
			{
				int flags = getSpriteFlags(id);
				short frame = (short)beanFrame[id];
				drawBuffer[0] = beanOrder[id];
				drawBuffer[1] = 0;
				drawBuffer[2] = flags;
				int count = getFrameCount(beanOrder[id]);
				for(int i = 0; i < count; i++)
				{
					drawBuffer[i * 3 + 3] = i;
					drawBuffer[i * 3 + 4] = frame;
					drawBuffer[i * 3 + 5] = flags;
				}

				break;
			}

			default:
				break;
			}
		} else
		if(actorBank[id] == 2)
			switch(beanOrder[id])
			{
			case 4:
			{
				// The part positions are saved once per run of cellsSaved; save and restore both
				// use gorillaSprite's type, not id's.
				if(!cellsSaved)
				{
					savePartOffsets();
					cellsSaved = true;
				}
				restorePartOffsets();
				int flags = getSpriteFlags(id);
				short type = beanOrder[id];
				short frame = (short)beanFrame[id];
				drawBuffer[0] = type;
				drawBuffer[1] = 0;
				drawBuffer[2] = flags;
				int count = getFrameCount(type);
				for(int i = 0; i < count; i++)
				{
					int cell = getFrameIndexOffset(type, 0, i);
					frameParts[cell] += dirTableA[frame][1 + i];
					frameParts[cell + 1] += dirTableB[frame][1 + i];
					drawBuffer[i * 3 + 3] = i;
					drawBuffer[i * 3 + 4] = dirTableC[frame][1 + i];
					drawBuffer[i * 3 + 5] = flags;
				}

				break;
			}

			default:
				break;
			}
	}

	private static int getSpriteFlags(int id)
	{
		byte flags = spriteFlags[id];
		int result = 0;
		if((flags & 1) > 0)
			result = 8192;
		if((flags & 2) > 0)
			result |= 0x4000;
		return result;
	}

	private static void attackCell(int i)
	{
		struckSprite = i;
		int nz = actorZ[struckSprite] - HEIGHT_STEP;
		actorZ[struckSprite] = (short)nz;
		setCellFromSpritePos(struckSprite);
		placeBean(struckSprite, 102, 1);
		if(!isFlaggedCell(currentRoom))
			return;
		// cellX, cellY and cellZ are loaded again from sprite i before use.
		setCellFromSpritePos(i);
		int cell = addSprite(30, cellX, cellY, cellZ);
		actorZ[cell]++;
		actorShiftY[cell] = -10;
		setBeanSolid(cell, false);
	}

	private static void queueMover(int bomb)
	{
		if(moverCount >= moverIds.length)
			return;
		placeBean(bomb, 20, 0);
		setCellFromSpritePos(bomb);
		int cell = allocSlot(bomb);
		moverIds[moverCount] = cell;
		moverStates[moverCount] = 0;
		moverCount++;
	}

	private static void updateMovers()
	{
		for(int i = 0; i < moverCount; i++)
		{
			int bomb;
			switch(moverStates[i])
			{
			case 0:
			{
				setCellFromSpritePos(bomb = getCellAnim(moverIds[i]));
				int x = cellX;
				int y = cellY;
				int z = cellZ;
				if(isOccupiedBy(x, y, z + 1, activeEntity) && mode == MODE_WALK
						|| getMapTile(x, y, z + 1) == 254)
				{
					moverTimers[i] = 16;
					moverStates[i] = 1;
				}
				break;
			}

			case 1:
				moverTimers[i]--;
				if(moverTimers[i] == 0)
				{
					removeBean(bomb = getCellAnim(moverIds[i]), 20, 0);
					initSlot(moverIds[i], 9, 0, 2, false);
					setCellFromSpritePos(bomb);
					fillTiles(cellX, cellY, cellZ, 1, 255);
					moverStates[i] = 2;
				}
				break;

			case 2:
				if(!isCellActive(moverIds[i]))
				{
					setBeanLocked(bomb = getCellAnim(moverIds[i]), false);
					moverStates[i] = 3;
				}
				break;

			default:
				break;
			}
		}

	}

	private static boolean isSafeCell(int x, int y)
	{
		int tile = getMapTile(x, y, 0);
		if(tile == 253 || tile == 254 || tile == 21
		              || tile == 94 || tile == 58)
			return false;
		for(int k = 1; k < mapDepth; k++)
			if(isBlocked(x, y, k))
				return false;

		return true;
	}

	private static void startMove(int id)
	{
		if(heldItem == 121)
		{
			removeSprite(id);
			return;
		}
		// Only the first routeProgress codes are checked, so routeProgress must not exceed the
		// four entries.
		for(int i = 0; i < routeProgress; i++)
			if(currentRoom == blockedCodes[i])
			{
				removeSprite(id);
				return;
			}

		setBeanHidden(id, true);
		setBeanSolid(id, false);
		gorillaSprite = id;
		gorillaTimer = 1;
		gorillaState = 0;
	}

	private static void savePartOffsets()
	{
		short type = beanOrder[gorillaSprite];
		int count = getFrameCount(type);
		for(int i = 0; i < count; i++)
		{
			int cell = getFrameIndexOffset(type, 0, i);
			savedPartX[i] = frameParts[cell];
			savedPartY[i] = frameParts[cell + 1];
		}

	}

	private static void restorePartOffsets()
	{
		short type = beanOrder[gorillaSprite];
		int count = getFrameCount(type);
		for(int i = 0; i < count; i++)
		{
			int cell = getFrameIndexOffset(type, 0, i);
			frameParts[cell] = savedPartX[i];
			frameParts[cell + 1] = savedPartY[i];
		}

	}

	private static void updateGorilla()
	{
		if(gorillaSprite < 0)
			return;
		int tile;
		switch(gorillaState)
		{
		default:
			break;

		case 0:
			gorillaTimer--;
			if(gorillaTimer == 0)
			{
				setCellFromSpritePos(gorillaSprite);
				if((tile = getMapTile(cellX, cellY, cellZ - 1)) == 255)
				{
					gorillaState = 2;
					gorillaFallSpeed = 0;
				} else
				{
					setCellFromSpritePos(activeEntity);
					int x = cellX;
					int y = cellY;
					neighborOpen[0] = isSafeCell(x - 1, y - 1);
					neighborOpen[1] = isSafeCell(x, y - 1);
					neighborOpen[2] = isSafeCell(x + 1, y - 1);
					neighborOpen[3] = isSafeCell(x - 1, y);
					neighborOpen[4] = isSafeCell(x, y);
					neighborOpen[5] = isSafeCell(x + 1, y);
					neighborOpen[6] = isSafeCell(x - 1, y + 1);
					neighborOpen[7] = isSafeCell(x, y + 1);
					neighborOpen[8] = isSafeCell(x + 1, y + 1);
					// Pick a random open neighbour, giving up after nine tries
					int code = 9;
					int dir = randomInRange(0, 8);
					do
					{
						if(neighborOpen[dir] || code <= 0)
							break;
						dir = randomInRange(0, 8);
						code--;
					} while(true);
					if(code <= 0)
					{
						gorillaTimer = 15;
						return;
					}
					switch(dir)
					{
					case 0:
						bossX = x - 1;
						bossY = y - 1;
						break;

					case 1:
						bossX = x;
						bossY = y - 1;
						break;

					case 2:
						bossX = x + 1;
						bossY = y - 1;
						break;

					case 3:
						bossX = x - 1;
						bossY = y;
						break;

					case 4:
						bossX = x;
						bossY = y;
						break;

					case 5:
						bossX = x + 1;
						bossY = y;
						break;

					case 6:
						bossX = x - 1;
						bossY = y + 1;
						break;

					case 7:
						bossX = x;
						bossY = y + 1;
						break;

					case 8:
						bossX = x + 1;
						bossY = y + 1;
						break;

					default:
						break;
					}
					savedSpriteX = actorShiftX[gorillaSprite];
					savedSpriteY = actorShiftY[gorillaSprite];
					gorillaTimer = 3;
					gorillaState = 4;
					playSample(1);
				}
			}
			break;

		case 1:
			setCellFromSpritePos(gorillaSprite);
			if((tile = getMapTile(cellX, cellY, cellZ - 1)) == 255)
			{
				gorillaState = 2;
				gorillaFallSpeed = 0;
			} else
			if(bossCell == -1)
			{
				gorillaTimer = 1;
				gorillaState = 0;
			}
			break;

		case 2:
			gorillaFallSpeed++;
			int moved = slideSpriteBy(gorillaSprite, -gorillaFallSpeed);
			actorZ[gorillaSprite] += moved;
			if(moved != gorillaFallSpeed)
			{
				setCellFromSpritePos(gorillaSprite);
				if((tile = getMapTile(cellX, cellY, cellZ - 1)) == 21 || tile == 94)
				{
					removeSprite(gorillaSprite);
					gorillaSprite = addSprite(55, cellX, cellY, cellZ);
					gorillaSlot = allocSlot(gorillaSprite);
					initSlot(gorillaSlot, 6, 0, 3, false);
					gorillaState = 3;
				}
			}
			break;

		case 3:
			if(!isCellActive(gorillaSlot))
			{
				freeSlot(gorillaSlot);
				removeSprite(gorillaSprite);
				gorillaSprite = -1;
			}
			break;

		case 4:
			gorillaTimer--;
			if(gorillaTimer == 0)
			{
				beanFrame[gorillaSprite] = (byte)((beanFrame[gorillaSprite] + 1) % 7);
				byte frame = beanFrame[gorillaSprite];
				actorShiftX[gorillaSprite] = (byte)(savedSpriteX + dirTableA[frame][0]);
				actorShiftY[gorillaSprite] = (byte)(savedSpriteY + dirTableB[frame][0]);
				if(beanFrame[gorillaSprite] == 4)
				{
					setCellFromSpritePos(gorillaSprite);
					tryStartAction(cellX, cellY, cellZ);
				}
				if(beanFrame[gorillaSprite] == 0)
					gorillaState = 1;
				else
					gorillaTimer = 3;
			}
			break;
		}
	}

	private static void tryStartAction(int x, int y, int z)
	{
		if(bossCell >= 0)
			return;
		bossCell = addSprite(100, x, y, z);
		actorShiftX[bossCell] = -50;
		actorShiftY[bossCell] = -74;
		bossCounter = 10;
		bossState = 6;
	}

	private static void updateBoss()
	{
		if(bossCell < 0)
			return;
		switch(bossState)
		{
		case 0:
			bossCounter++;
			int nz;
			if((nz = actorZ[bossCell] - bossCounter) <= 11)
			{
				playSample(6);
				actorZ[bossCell] = 11;
				blinkTimer = 15;
				bossState = 2;
			} else
			{
				actorZ[bossCell] = (short)nz;
			}
			break;

		case 1:
			blinkTimer--;
			if(blinkTimer == 0)
			{
				removeSprite(bossTarget);
				removeSprite(bossCell);
				bossCell = -1;
			}
			break;

		case 2:
			actorShiftY[bossCell] = -5;
			bossState = 3;
			break;

		case 3:
			actorShiftY[bossCell] = 0;
			bossState = 4;
			break;

		case 4:
			actorShiftY[bossCell] = -2;
			bossState = 5;
			break;

		case 5:
			actorShiftY[bossCell] = 0;
			blinkTimer = 15;
			bossState = 1;
			break;

		case 6:
			bossCounter--;
			int z = actorZ[bossCell] + bossCounter;
			actorZ[bossCell] = (short)z;
			if(bossCounter == 0)
			{
				removeSprite(bossCell);
				bossTarget = addSprite(16, bossX, bossY, 1);
				setBeanFlipped(bossTarget, true);
				bossCell = addSprite(100, bossX, bossY, 1);
				actorZ[bossCell] = 220;
				bossCounter = 0;
				bossState = 0;
			}
			break;

		default:
			break;
		}
	}

	private static void placeBomb(int bomb, int actionType)
	{
		int nz = actorZ[bomb] - HEIGHT_STEP;
		actorZ[bomb] = (short)nz;
		placeBean(bomb, actionType, 1);
		setCellFromSpritePos(bomb);
		int cell = addSprite(62, cellX, cellY, cellZ + 1);
		queueExplosion(cell);
	}

	private static void queueExplosion(int id)
	{
		if(bombCount >= bombCells.length)
			return;
		setBeanLocked(id, false);
		int cell = allocSlot(id);
		int nz = actorZ[id] + HEIGHT_STEP;
		actorZ[id] = (short)nz;
		bombCells[bombCount] = cell;
		explosionTimers[bombCount] = 27;
		bombFlags[bombCount] = 0;
		bombCount++;
	}

	private static void updateExplosions()
	{
		for(int i = 0; i < bombCount; i++)
		{
			int cell = bombCells[i];
			int slot = getCellAnim(cell);
			int tile = 0;
			switch(bombFlags[i])
			{
			default:
				break;

			case 0:
				if(--explosionTimers[i] == 0)
				{
					setCellFromSpritePos(slot);
					tile = getMapTile(cellX, cellY, cellZ - 1);
					if(tile == 254)
					{
						explosionTimers[i] = 27;
						break;
					}
					initSlot(cell, 8, 2, 0, false);
					actorShiftY[slot] = 0;
					setBeanLocked(slot, true);
					explosionSizes[i] = 10;
					bombFlags[i] = 1;
				}
				break;

			case 1:
				explosionSizes[i]--;
				actorShiftY[slot] -= explosionSizes[i];
				if(explosionSizes[i] == 4)
					initSlot(bombCells[i], 8, 2, 2, false);
				else
				if(explosionSizes[i] == 0)
					bombFlags[i] = 3;
				break;

			case 3:
				explosionSizes[i]--;
				// Sizes -1 to -10 add back 55 in all, so one full cycle leaves actorShiftY at +10,
				// within byte range.
				actorShiftY[slot] -= explosionSizes[i];
				if(explosionSizes[i] == -4)
					initSlot(cell, 8, 2, 0, false);
				else
				if(explosionSizes[i] == -10)
				{
					setBeanLocked(slot, false);
					explosionTimers[i] = 27;
					bombFlags[i] = 0;
				}
				break;
			}
		}

	}

	private static void startLion(int id, int dir)
	{
		setBeanHidden(id, true);
		setBeanSolid(id, false);
		lionSprite = id;
		lionSlot = allocSlot(id);
		lionTimer = 0;
		initSlot(lionSlot, 7, dir, 2, true);
		lionState = 0;
	}

	private static boolean scanLine(int id, int x, int y, int z, int dir)
	{
		setCellFromSpritePos(id);
		int dx = dirDx[dir];
		int dy = dirDy[dir];
		while(getMapTile(x, y, z) != 253)
		{
			if(cellX == x && cellY == y && cellZ == z)
				return true;
			x += dx;
			y += dy;
		}
		return false;
	}

	private static boolean isFlaggedCell(int action)
	{
		boolean result = false;
		for(int i = 0; i < itemRooms.length; i++)
		{
			// Returns the collected flag of the first entry whose HUD tile is 30 and whose gate
			// type equals action, and false when none matches; itemKinds, targetRooms and
			// collectedFlags are indexed in step with itemRooms.
			if(itemKinds[i] != 30 || targetRooms[i] != action)
				continue;
			result = collectedFlags[i];
			break;
		}

		return result;
	}


    private static void updateLion() {
        if (lionSprite < 0) {
            return;
        }
        switch (lionState) {
            case 0: {
                // The cell lookup leaves its result in cellX, cellY and cellZ.
                setCellFromSpritePos(lionSprite);
                int tileX = cellX;
                int tileY = cellY;
                int tileZ = cellZ;
                int dir;
                int backDir = (dir = getCellOffset(lionSlot)) + 2 & 3;
                if (mode == MODE_DEATH_SHAKE || mode == MODE_DEATH_FALL || mode == MODE_DEATH_WAIT) {

                } else if (scanLine(activeEntity, tileX, tileY, tileZ, dir) || scanLine(activeEntity, tileX, tileY, tileZ + 1, dir)) {
                    setCellDelay(lionSlot, 1);
                    actorX[lionSprite] = (short) (tileX * 11);
                    actorY[lionSprite] = (short) (tileY * 11);
                    lionState = 1;
                    return;
                } else if (scanLine(activeEntity, tileX, tileY, tileZ, backDir) || scanLine(activeEntity, tileX, tileY, tileZ + 1, backDir)) {
                    setCellDelay(lionSlot, 1);
                    setCellOffset(lionSlot, backDir);
                    actorX[lionSprite] = (short) (tileX * 11);
                    actorY[lionSprite] = (short) (tileY * 11);
                    lionState = 1;
                    return;
                }
                if (lionTimer == 0) {
                    int keyDir;
                    if ((keyDir = indexOfLevelKey(getMapTile(tileX, tileY, tileZ))) != -1) {
                        setCellOffset(lionSlot, keyDir);
                    }
                    dir = getCellOffset(lionSlot);
                    if (isFlaggedCell(currentRoom) && isOccupiedBy(tileX + dirDx[dir], tileY + dirDy[dir], tileZ - 1, struckSprite)) {
                        initSlot(lionSlot, 7, dir, 1, false);
                        lionState = 2;
                        return;
                    }
                    lionTimer = 11;
                }
                lionTimer--;
                moveSpriteDir(lionSprite, dir, 1);
                return;
            }
            case 1: {
                int dir = getCellOffset(lionSlot);
                if (mode == MODE_DEATH_SHAKE || mode == MODE_DEATH_FALL) {
                    initSlot(lionSlot, 7, dir, 1, false);
                    lionState = 2;
                    return;
                }
                setCellFromSpritePos(lionSprite);
                int keyDir;
                if ((keyDir = indexOfLevelKey(getMapTile(cellX, cellY, cellZ))) != -1 && keyDir != dir) {
                    setCellOffset(lionSlot, keyDir);
                    lionTimer = 11;
                    lionState = 0;
                    return;
                }
                setCellFromSpritePos(lionSprite);
                setNeighborCell(cellX, cellY, dir);
                actorX[lionSprite] = (short) (cellX * 11);
                actorY[lionSprite] = (short) (cellY * 11);
                break;
            }

        }
    }

    private static void queueMove(int sprite, int kind) {
        if (blockedCount >= blockedX.length) {
            return;
        }
        blockedX[blockedCount] = sprite;
        blockedY[blockedCount] = kind;
        blockedCount++;
    }

    private static void queueItem(int sprite, int kind) {
        if (actionCount >= actionCells.length) {
            return;
        }
        setCellFromSpritePos(sprite);
        int i;
        // itemRooms, targetRooms, targetKinds and collectedFlags are read with one shared
        // index, so the tables must stay the same length and order. i reaching the length means no
        // collected entry matched this level and kind.
        for (i = 0; i < itemRooms.length; i++) {
            if (collectedFlags[i] && targetRooms[i] == currentRoom) {
                if (targetKinds[i] == kind) {
                    break;
                }
            }
        }
        if (i == itemRooms.length) {
            if (kind == 57 || kind == 56) {
                placeBean(sprite, kind, 1);
            }
            actionCells[actionCount] = sprite;
            actionKeys[actionCount] = kind;
            actionCount++;
        } else {
            // An already collected item swaps the object for its counterpart.
            removeSprite(sprite);
            int newKind = actionKeyFor(kind);
            int newSprite = addSprite(newKind, cellX, cellY, cellZ);
            queueMove(newSprite, newKind);
            if (kind == 105) {
                markAdjacentTiles(cellX + 1, cellY - 1, cellZ);
                setBeanLocked(newSprite, false);
            } else if (kind == 106) {
                markAdjacentTiles(cellX - 1, cellY + 1, cellZ);
                setBeanLocked(newSprite, false);
            } else {
                placeBean(newSprite, newKind, 1);
            }
        }
    }

    private static void markAdjacentTiles(int x, int y, int z) {
        int tile;
        if ((tile = getMapTile(x, y, z)) == 78) {
            fillTiles(x, y, z, 1, 76);
            fillTiles(x - 1, y, z, 1, 77);
        } else if (tile == 82) {
            fillTiles(x, y, z, 1, 80);
            fillTiles(x, y - 1, z, 1, 81);
        } else if (tile == 72) {
            fillTiles(x, y, z, 1, 68);
            fillTiles(x - 1, y, z, 1, 69);
        } else if (tile == 74) {
            fillTiles(x, y, z, 1, 70);
            fillTiles(x, y - 1, z, 1, 71);
        } else if (tile == 116) {
            fillTiles(x, y, z, 1, 114);
            fillTiles(x - 1, y, z, 1, 113);
        } else if (tile == 120) {
            fillTiles(x, y, z, 1, 118);
            fillTiles(x, y - 1, z, 1, 117);
        }
    }

    private static void tryStartAction(int sprite, int kind) {
        if (heldItem == 31 || heldItem == 104 || heldItem == 111 || heldItem == 121 || heldItem == 30) {
            if (heldItemRoom == currentRoom) {
                removeSprite(sprite);
                return;
            }
        }
        for (int i = 0; i < itemRooms.length; i++) {
            if (itemRooms[i] == currentRoom && collectedFlags[i]) {
                removeSprite(sprite);
                return;
            }
        }
        itemSprite = sprite;
        itemKind = kind;
        if (itemKind == 30) {
            beanOffsetY[itemKind] = 0;
        }
        placeBean(sprite, kind, 0);
    }

    private static void tryCommitPending() {
        if (itemSprite == -1) {
            return;
        }
        if (mode == MODE_DEATH_SHAKE || mode == MODE_DEATH_FALL || mode == MODE_DEATH_WAIT) {

        } else {
            // Only one item is held at a time. The pickup waits until heldItem is back to -1.
            if (threatens(activeEntity, itemSprite, 11, 11, 1) && heldItem == -1) {
                playSample(2);
                if (itemKind == 121) {
                    showInfoMessage(12);
                }
                heldItem = itemKind;
                heldItemRoom = currentRoom;
                removeBean(itemSprite, itemKind, 0);
                removeSprite(itemSprite);
                itemSprite = -1;
            }
        }
    }

    private static void requestAction(int sprite, int kind, boolean onCurrentLevel) {
        if (armedItem != -1) {
            return;
        }
        if (heldItem == kind) {
            removeSprite(sprite);
            return;
        }
        for (int i = 0; i < gateTiles.length; i++) {
            if (gateTiles[i] == currentRoom && gateStates[i] != -1) {
                if (!onCurrentLevel) {
                    continue;
                }
                removeSprite(sprite);
                return;
            }
        }
        armedItem = sprite;
        armedItemKind = kind;
        if (!onCurrentLevel) {
            for (int i = 0; i < gateTiles.length; i++) {
                if (gateStates[i] == currentRoom) {
                    armedLevel = gateTiles[i];
                    break;
                }
            }
        } else {
            armedLevel = currentRoom;
        }
        placeBean(sprite, kind, 0);
    }

    private static void commitRequested() {
        int i;
        if (armedItem < 0) {
            return;
        }
        if (!armedFlag) {
            if (threatens(activeEntity, armedItem, 11, 11, 1) && heldItem == -1) {
                playSample(2);
                removeBean(armedItem, armedItemKind, 0);
                heldItem = armedItemKind;
                heldItemRoom = armedLevel;
                removeSprite(armedItem);
                armedItem = -1;
                for (i = 0; i < gateTiles.length; i++) {
                    if (gateTiles[i] == heldItemRoom) {
                        gateStates[i] = -1;
                        break;
                    }
                }
            }
        } else if (!threatens(activeEntity, armedItem, 11, 11, 1)) {
            armedFlag = false;
        }
    }

    private static void addMovingPiece(int sprite, int kind) {
        if (pieceCount >= pieceSprites.length) {
            return;
        }
        actorZ[sprite] -= HEIGHT_STEP;
        pieceSprites[pieceCount] = sprite;
        pieceKinds[pieceCount] = kind;
        placeBean(sprite, kind, 1);
        pieceCount++;
        for (int i = 0; i < gateTiles.length; i++) {
            if (gateStates[i] == currentRoom) {
                setCellFromSpritePos(sprite);
                int newSprite;
                requestAction(newSprite = addSprite(112, cellX, cellY, cellZ + 1), 112, false);
                armedFlag = false;
                return;
            }
        }
    }

    private static void updateMovingPieces() {
        for (int i = 0; i < pieceCount; i++) {
            int sprite = pieceSprites[i];
            byte frame = beanFrame[sprite];
            setCellFromSpritePos(sprite);
            int x = cellX;
            int y = cellY;
            int z = cellZ + 1;
            if (getMapTile(x, y, z) == 254) {
                if (frame == 0) {
                    finishPiece(i);
                }
            } else if (mode == MODE_WALK && isOccupiedBy(x, y, z, activeEntity)) {
                if (frame == 0) {
                    finishPiece(i);
                }
            } else if (armedItem < 0 || !isOccupiedBy(x, y, z, armedItem)) {
                int occupied = 0;
                for (int j = 0; j < patrolCount; j++) {
                    if (isOccupiedBy(x, y, z, getCellAnim(patrolSlots[j]))) {
                        occupied = 1;
                        if (frame == 0) {
                            finishPiece(i);
                            break;
                        }
                    }
                }
                if (occupied == 0 && frame == 1) {
                    revertPiece(i);
                }
            } else if (frame == 0) {
                finishPiece(i);
            }
        }
    }

    private static boolean isOccupiedBy(int x, int y, int z, int sprite) {
        short spriteX = actorX[sprite];
        short spriteY = actorY[sprite];
        short spriteZ = actorZ[sprite];
        // Besides testing, this overwrites cellX, cellY and cellZ with the sprite's own cell,
        // taken at the centre of its extent (half of each layer size added). Callers that still
        // need their own cell must copy it into locals first, as updateMovingPieces does.
        setCellFromPos(spriteX + (getBeanLayerA(sprite) >> 1), spriteY + (getBeanLayerB(sprite) >> 1), spriteZ);
        if (x == cellX && y == cellY && z == cellZ) {
            return true;
        }
        return false;
    }

    private static void finishPiece(int index) {
        playSample(3);
        int sprite = pieceSprites[index];
        int kind = pieceKinds[index];
        removeBean(sprite, kind, 1);
        beanFrame[sprite] = 1;
        placeBean(sprite, kind, 1);
        if (kind == 53) {
            clearPending();
        } else {
            restorePending();
        }
    }

    private static void revertPiece(int index) {
        playSample(3);
        int sprite = pieceSprites[index];
        int kind = pieceKinds[index];
        removeBean(sprite, kind, 1);
        beanFrame[sprite] = 0;
        placeBean(sprite, kind, 1);
        if (kind == 53) {
            restorePending();
        } else {
            clearPending();
        }
    }

    private static void clearPending() {
        for (int i = 0; i < fallCount; i++) {
            setCellFromSpritePos(pathBuffer[i]);
            fillTiles(cellX, cellY, cellZ, 1, 254);
            placeBean(pathBuffer[i], 51, 0);
        }
        for (int i = 0; i < pendingPieceCount; i++) {
            pendingLocked[i] = true;
            placeBean(pathCells[i], 51, 1);
            if (pathCosts[i] == 0) {
                setCellFromSpritePos(pathCells[i]);
                if (getMapTile(cellX, cellY, cellZ) != 58) {
                    int x = cellX;
                    int y = cellY;
                    int z = cellZ;
                    for (int j = 0; j < actorCount; j++) {
                        setCellFromSpritePos(actorSlot[j]);
                        if (x == cellX && y == cellY && z == cellZ) {
                            removeBean(actorSlot[j], actorKind[j], 0);
                            setBeanLocked(actorSlot[j], false);
                            actorState[j] = 7;
                            fillTiles(x, y, z, 1, 58);
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void restorePending() {
        for (int i = 0; i < fallCount; i++) {
            removeBean(pathBuffer[i], 51, 0);
            setBeanLocked(pathBuffer[i], false);
            setCellFromSpritePos(pathBuffer[i]);
            fillTiles(cellX, cellY, cellZ, 1, 255);
        }
        for (int i = 0; i < pendingPieceCount; i++) {
            removeBean(pathCells[i], 51, 1);
            setBeanLocked(pathCells[i], false);
            pendingLocked[i] = false;
        }
    }

    private static void addPendingCell(int sprite) {
        if (fallCount >= pathBuffer.length) {
            return;
        }
        setBeanLocked(sprite, false);
        pathBuffer[fallCount] = sprite;
        fallCount++;
    }

    private static void addRegisteredPiece(int sprite, int type) {
        if (pendingPieceCount >= pathCells.length) {
            return;
        }
        setBeanLocked(sprite, false);
        pathCells[pendingPieceCount] = sprite;
        pendingLocked[pendingPieceCount] = false;
        pathCosts[pendingPieceCount] = type;
        pendingPieceCount++;
    }

    private static void checkTriggers() {
        for (int i = 0; i < pendingPieceCount; i++) {
            if (!pendingLocked[i]) {
                setCellFromSpritePos(pathCells[i]);
                if (isOccupiedBy(cellX, cellY, cellZ + 1, activeEntity) && mode == MODE_WALK) {
                    if (pathCosts[i] == 1) {
                        startDeath();
                        return;
                    }
                    startHazardDeath();
                    return;
                }
            }
        }
    }

    private static void addSpawner(int sprite, int dir, int period) {
        if (spawnerCount >= spawnerSlots.length) {
            return;
        }
        int slot;
        initSlot(slot = allocSlot(sprite), 2, dir, 0, false);
        setCellFromSpritePos(sprite);
        fillTiles(cellX, cellY, cellZ, 1, 254);
        setNeighborCell(cellX, cellY, dir);
        fillTiles(cellX, cellY, cellZ, 1, 254);
        spawnerSlots[spawnerCount] = (short) slot;
        spawnerPeriods[spawnerCount] = period * 16;
        spawnerTimers[spawnerCount] = period * 16;
        spawnerCount++;
    }

    private static void updateSpawners() {
        for (int i = 0; i < spawnerCount; i++) {
            int dir;
            if (spawnerTimers[i] < 0) {
                if (isCellActive(spawnerSlots[i])) {
                    continue;
                }
                spawnerTimers[i] = spawnerPeriods[i];
                dir = getCellOffset(spawnerSlots[i]);
                initSlot(spawnerSlots[i], 2, dir, 0, false);
                continue;
            }
            spawnerTimers[i]--;
            if (spawnerTimers[i] != 0) {
                continue;
            }
            dir = getCellOffset(spawnerSlots[i]);
            initSlot(spawnerSlots[i], 2, dir, 3, false);
            spawnerTimers[i] = -1;
        }
    }

    private static void addActor(int sprite, int kind) {
        if (actorCount >= actorSlot.length) {
            return;
        }
        placeBean(sprite, kind, 0);
        actorKind[actorCount] = kind;
        actorSlot[actorCount] = sprite;
        actorState[actorCount] = 0;
        actorPauseTimer[actorCount] = 5;
        actorLeader[actorCount] = -1;
        actorCount++;
    }

    private static void updateActors() {
        int i;
        int state;
        for (i = 0; i < actorCount; i++) {
            switch (state = actorState[i]) {
                case 0:
                    actorPauseTimer[i] = 5;
                    break;
                case 1:
                    if (--actorPauseTimer[i] == 0) {
                        chainActor(i, i);
                        break;
                    }
                    actorState[i] = 0;
                    break;
                case 2:
                    actorTimer[i]--;
                    moveSpriteDir(actorSlot[i], actorDir[i], 1);
                    if (actorTimer[i] <= 0) {
                        if (actorLeader[i] != i) {
                            actorState[i] = 6;
                            break;
                        }
                        settleActor(i);
                    }
                    break;
                case 3:
                    moveSprite(actorSlot[i], 0, 0, -actorTimer[i]);
                    if (actorLeader[i] != i) {
                        actorState[i] = 6;
                        break;
                    }
                    settleActor(i);
                    break;
                case 4:
                    actorTimer[i] -= 5;
                    moveSprite(actorSlot[i], 0, 0, -5);
                    actorState[i] = 3;
                    break;
                case 5:
                    actorTimer[i]--;
                    actorShiftX[actorSlot[i]] += accelXTable[actorDir[i]];
                    actorShiftY[actorSlot[i]] += accelYTable[actorDir[i]];
                    if (actorTimer[i] == 8) {
                        actorShiftX[actorSlot[i]] = 0;
                        actorShiftY[actorSlot[i]] = 0;
                        setCellFromSpritePos(actorSlot[i]);
                        fillTiles(cellX, cellY, cellZ, actorHeights[actorSlot[i]], 255);
                        moveSpriteDir(actorSlot[i], actorDir[i], 3);
                        actorState[i] = 2;
                    }
                    break;
            }
        }
        // Actors that follow a leader copy its state once the leader has moved on.
        for (i = 0; i < actorCount; i++) {
            int leaderState;
            if ((state = actorState[i]) != 6) {
                continue;
            }
            if ((leaderState = actorState[actorLeader[i]]) == 5) {
                startPushing(i);
            } else if (leaderState == 4) {
                waitActor(i);
            } else if (leaderState == 0) {
                idleActor(i);
            }
        }
    }

    private static void settleActor(int index) {
        setCellFromSpritePos(actorSlot[index]);
        int below = getMapTile(cellX, cellY, cellZ - 1);
        int objectBelow = getCell(cellX, cellY, cellZ - 1);
        if (canDescend(actorSlot[index])) {
            waitActor(index);
        } else if ((below == 21 || below == 94 || below == 58) && objectBelow != 29 && objectBelow != 51) {
            playSample(4);
            waitActor(index);
        } else {
            if (actorKind[index] == 29) {
                if (canMoveSprite(actorSlot[index], actorDir[index])) {
                    startPushing(index);
                    return;
                }
                if (actorState[index] == 3) {
                    playSample(6);
                }
                idleActor(index);
                return;
            }
            if (actorState[index] == 3) {
                playSample(6);
            }
            idleActor(index);
        }
    }

    private static void idleActor(int index) {
        actorState[index] = 0;
        actorPauseTimer[index] = 5;
        if (actorKind[index] == 29) {
            int tile;
            setCellFromSpritePos(actorSlot[index]);
            if ((tile = getMapTile(cellX, cellY, cellZ)) == 21 || tile == 94 || tile == 58) {
                placeBean(actorSlot[index], actorKind[index], 1);
                actorLeader[index] = -1;
                return;
            }
        }
        placeBean(actorSlot[index], actorKind[index], 0);
        actorLeader[index] = -1;
    }

    private static void waitActor(int index) {
        setCellFromSpritePos(actorSlot[index]);
        int x = cellX;
        int y = cellY;
        int z = cellZ;
        byte height;
        int tile;
        if (actorKind[index] == 29 && ((tile = getMapTile(x, y, z - 1)) == 21 || tile == 94 || tile == 58)) {
            fillTiles(x, y, z, 1, 255);
            actorTimer[index] = 11;
            actorState[index] = 4;
        } else {
            height = actorHeights[actorSlot[index]];
            fillTiles(x, y, z, height, 255);
            fillTiles(x, y, z - 1, height, 254);
            actorTimer[index] = 11;
            actorState[index] = 4;
        }
    }

    private static void chainActor(int index, int leader) {
        removeBean(actorSlot[index], actorKind[index], 0);
        actorTimer[index] = 11;
        if (leader != index) {
            actorState[index] = 6;
        } else {
            actorState[index] = 5;
            playSample(5);
        }
        actorLeader[index] = leader;
        actorDir[index] = actorDir[leader];
        setCellFromSpritePos(actorSlot[index]);
        int x = cellX;
        int y = cellY;
        int z = cellZ;
        if (leader == index) {
            setNeighborCell(x, y, actorDir[leader]);
            fillTiles(cellX, cellY, cellZ, actorHeights[actorSlot[index]], 254);
        }
        // The actor stacked on top of this one moves along with it.
        for (int other = 0; other < actorCount; other++) {
            if (index != other) {
                setCellFromSpritePos(actorSlot[other]);
                // Only the actor whose base sits exactly height cells above this one (its
                // actorHeights entry) is chained. The recursion walks up the stack, and every actor
                // in it keeps the bottom actor as its leader.
                if (cellX == x && cellY == y && cellZ == z + actorHeights[actorSlot[index]]) {
                    chainActor(other, leader);
                    break;
                }
            }
        }
    }

    private static void startPushing(int index) {
        actorTimer[index] = 11;
        actorState[index] = 5;
        setCellFromSpritePos(actorSlot[index]);
        int x = cellX;
        int y = cellY;
        int z = cellZ;
        setNeighborCell(x, y, actorDir[index]);
        fillTiles(cellX, cellY, z, actorHeights[actorSlot[index]], 254);
    }

    private static int canMoveActor(int index, int dir) {
        if (actorState[index] == 5) {
            return 1;
        }
        if (actorState[index] != 0) {
            return 0;
        }
        setCellFromSpritePos(actorSlot[index]);
        int x = cellX;
        int y = cellY;
        int z = cellZ;
        for (int i = 0; i < actorHeights[actorSlot[index]]; i++) {
            if (getMapTile(x + dirDx[dir], y + dirDy[dir], z + i) != 255) {
                return 0;
            }
        }
        for (int i = 0; i < bombCount; i++) {
            if (bombFlags[i] != 0) {
                setCellFromSpritePos(getCellAnim(bombCells[i]));
                if (x + dirDx[dir] == cellX && y + dirDy[dir] == cellY) {
                    return 1;
                }
            }
        }
        actorState[index] = 1;
        actorDir[index] = dir;
        return 1;
    }

    private static void addHazard(int sprite, int type, int dir) {
        if (patrolCount >= patrolSlots.length) {
            return;
        }
        int slot = allocSlot(sprite);
        patrolSlots[patrolCount] = (short) slot;
        patrolTypes[patrolCount] = type;
        if (type == aimMode) {
            initSlot(slot, 1, dir, 4, true);
        } else {
            initSlot(slot, 10, dir, 2, true);
        }
        patrolTimers[patrolCount] = 0;
        patrolCount++;
    }



    private static int indexOfLevelKey(int code) {
        for (int index = 0; index < animFrameA.length; index++) {
            if (code == animFrameA[index]) {
                return index;
            }
        }
        return -1;
    }

    //Las patrullas giran en las flechas y se dan la vuelta ante obstaculos
    private static void updatePatrols() {
        for (int patrol = 0; patrol < patrolCount; patrol++) {
            int animSlot;
            int slot = getCellAnim(animSlot = patrolSlots[patrol]);
            int layer = getCellOffset(animSlot);
            if (patrolTimers[patrol] == 0) {
                setCellFromSpritePos(slot);
                int key;
                int keyIndex;
                if ((keyIndex = indexOfLevelKey(key = getMapTile(cellX, cellY, cellZ))) != -1) {
                    setCellOffset(animSlot, keyIndex);
                } else {
                    int tile;
                    if ((tile = getMapTile(cellX + dirDx[layer], cellY + dirDy[layer], cellZ)) == 253 || tile == 254
                            || tile != 255 && isSelectable(tile)) {
                        setCellOffset(animSlot, layer + 2 & 3);
                    }
                }
                if (patrolTypes[patrol] == aimMode) {
                    patrolTimers[patrol] = 11;
                } else {
                    patrolTimers[patrol] = 22;
                }
            }
            patrolTimers[patrol]--;
            if (patrolTypes[patrol] != modeRun || (patrolTimers[patrol] & 1) <= 0) {
                moveSpriteDir(slot, getCellOffset(animSlot), 1);
            }
        }
    }

    /**
     * When guardSlots is full the request is ignored.
     */
    private static void spawnGuard(int actor, int dir) {
        if (guardCount >= guardSlots.length) {
            return;
        }
        int frame;
        initSlot(frame = allocSlot(actor), 4, dir, 4, true);
        guardSlots[guardCount] = (short) frame;
        guardTimers[guardCount] = 0;
        actorZ[actor]++;
        setCellFromPos(actorX[actor], actorY[actor], actorZ[actor]);
        guardShadows[guardCount] = addSprite(16, cellX, cellY, cellZ);
        dropEntity(actor, guardShadows[guardCount]);
        setBeanFlipped(guardShadows[guardCount], true);
        guardCount++;
    }

    private static void updateGuards() {
        for (int guard = 0; guard < guardCount; guard++) {
            int animSlot;
            int slot = getCellAnim(animSlot = guardSlots[guard]);
            if (guardTimers[guard] == 0) {
                setCellFromSpritePos(slot);
                int key;
                int keyIndex;
                if ((keyIndex = indexOfLevelKey(key = getMapTile(cellX, cellY, cellZ))) != -1) {
                    setCellOffset(animSlot, keyIndex);
                }
                guardTimers[guard] = 11;
            }
            guardTimers[guard]--;
            moveSpriteDir(slot, getCellOffset(animSlot), 1);
            dropEntity(slot, guardShadows[guard]);
        }
    }

    /**
     * idle stays true for every mode except MODE_WALK, so advancePhase resets the idle animation
     * while running or falling.
     */
    private static void runTurn() {
        boolean idle = true;
        switch (mode) {
            case MODE_WALK:
                idle = handleIdle();
                break;
            case MODE_RISE:
                updateRun();
                break;
            case MODE_DESCEND:
                updateCountdown();
                break;
            case MODE_FALL:
                tryMoveAndFall();
                break;
            case MODE_DEATH_SHAKE:
                updateDeathShake();
                break;
            case MODE_DEATH_FALL:
                updateDeathFall();
                break;
            case MODE_DEATH_WAIT:
                startDeathAfterAnimation();
                break;
            default:
                break;
        }
        if (mode != MODE_DEATH_SHAKE && mode != MODE_DEATH_FALL && mode != MODE_DEATH_WAIT) {
            placeTempEntity();
            dropEntity(activeEntity, playerShadow);
            checkThreats();
            advancePhase(idle);
            updateStepping();
        }
    }

    private static void advancePhase(boolean idle) {
        if (!idle) {
            playerTimer++;
            switch (playerStep) {
                case 0:
                    if (playerTimer > 225) {
                        if (dialogMode != 0) {
                            dialogMode = 0;
                        }
                        playerTimer = 0;
                        int layer;
                        if ((layer = getCellOffset(playerSprite)) == 3 || layer == 2) {
                            setCellFromSpritePos(activeEntity);
                            setNeighborCell(cellX, cellY, layer);
                            int px = cellX;
                            int py = cellY;
                            int pz = cellZ;
                            if (getMapTile(px, py, pz) == 255) {
                                if (getMapTile(px, py, pz - 1) == 255 && getMapTile(px, py, pz - 2) == 255
                                        && getMapTile(px, py, pz - 3) == 255) {
                                    playerStep = 5;
                                    if (dialogMode != 0) {
                                        dialogMode = 0;
                                    }
                                    return;
                                }
                                int probe = pz - 1;
                                if (getMapTile(px, py, pz - 1) == 255) {
                                    probe = pz - 2;
                                    if (getMapTile(px, py, pz - 2) == 255) {
                                        probe = pz - 3;
                                    }
                                }
                                int tile = getMapTile(px, py, probe);
                                int beanKind = getCell(px, py, probe);
                                if ((tile == 21 || tile == 94 || tile == 52 || tile == 58 || tile == 54) && beanKind != 51
                                        && beanKind != 29) {
                                    playerStep = 5;
                                    if (dialogMode != 0) {
                                        dialogMode = 0;
                                    }
                                    return;
                                }
                            }
                        }
                        if (layer == 0) {
                            layer = 3;
                            setCellOffset(playerSprite, 3);
                        } else if (layer == 1) {
                            layer = 2;
                            setCellOffset(playerSprite, 2);
                        }
                        if (layer == 2) {
                            playerStep = 1;
                            break;
                        }
                        playerStep = 2;
                    }
                    break;
                case 1:
                    if (playerTimer > 75) {
                        playerTimer = 0;
                        playerStep = 3;
                    }
                    break;
                case 2:
                    if (playerTimer > 75) {
                        playerTimer = 0;
                        playerStep = 4;
                    }
                    break;
                case 3:
                    if (playerTimer > 75) {
                        playerTimer = 0;
                        setCellOffset(playerSprite, 3);
                        playerStep = 2;
                    }
                    break;
                case 4:
                    if (playerTimer > 75) {
                        playerTimer = 0;
                        setCellOffset(playerSprite, 2);
                        playerStep = 1;
                    }
                    break;
                case 5:
                    if (playerTimer > 75) {
                        playerTimer = 0;
                        playerStep = 0;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        playerTimer = 0;
        playerStep = 0;
    }

    private static int keyCombo(int code, int modifier) {
        for (int index = 0; index < targetRooms.length; index++) {
            if (targetRooms[index] == code && targetKinds[index] == modifier) {
                return itemKinds[index];
            }
        }
        return -1;
    }

    private static int keyDeltaFor(int code) {
        for (int index = 0; index < itemRooms.length; index++) {
            if (itemRooms[index] == code) {
                return targetRooms[index];
            }
        }
        return -1;
    }

    private static int keyModifierFor(int code) {
        for (int index = 0; index < itemRooms.length; index++) {
            if (itemRooms[index] == code) {
                return targetKinds[index];
            }
        }
        return -1;
    }

    private static int actionKeyFor(int code) {
        switch (code) {
            case 56:
                return 39;
            case 57:
                return 38;
            case 105:
                return 36;
            case 106:
                return 37;
            default:
                return -1;
        }
    }

    /**
     * heldItem holds the current item; true means the press was used up, including when only a
     * message was shown.
     */
    private static boolean tryAction() {
        switch (heldItem) {
            case -1:
                for (int action = 0; action < actionCount; action++) {
                    if (actionCells[action] >= 0 && animFrameC[getCellOffset(playerSprite)] == actionKeys[action]
                            && canStepTo(activeEntity, actionCells[action], actionKeys[action])) {
                        showLevelMessage(keyCombo(currentRoom, actionKeys[action]));
                        return true;
                    }
                }
                break;
            case 30:
                {
                    if (currentRoom != keyDeltaFor(heldItemRoom)) {
                        return false;
                    }
                    setCellFromSpritePos(activeEntity);
                    int layer = getCellOffset(playerSprite);
                    setNeighborCell(cellX, cellY, layer);
                    int px = cellX;
                    int py = cellY;
                    int pz = cellZ;
                    // The item acts only when the cell one level below the facing neighbour holds
                    // struckSprite. The new sprite is placed at pz - 1 and then raised one unit.
                    if (isOccupiedBy(px, py, pz - 1, struckSprite)) {
                        playSample(2);
                        for (int action = 0; action < itemRooms.length; action++) {
                            if (itemRooms[action] == heldItemRoom) {
                                collectedFlags[action] = true;
                            }
                        }
                        heldItem = -1;
                        int sprite = addSprite(30, px, py, pz - 1);
                        actorZ[sprite]++;
                        actorShiftY[sprite] = -10;
                        setBeanSolid(sprite, false);
                        return true;
                    }
                    break;
                }
            case 31:
            case 104:
            case 111:
            case 121:
                {
                    int action = 0;
                    while (action < actionCount) {
                        if (actionCells[action] < 0 || animFrameC[getCellOffset(playerSprite)] != actionKeys[action]
                                || !canStepTo(activeEntity, actionCells[action], actionKeys[action])) {
                            action++;
                            continue;
                        }
                        int key;
                        if ((key = keyDeltaFor(heldItemRoom)) != currentRoom) {
                            if (heldItem != 121) {
                                showInfoMessage(16);
                            } else {
                                showLevelMessage(keyCombo(currentRoom, actionKeys[action]));
                            }
                            return true;
                        }
                        int keyModifier;
                        if ((keyModifier = keyModifierFor(heldItemRoom)) != actionKeys[action]) {
                            if (heldItem != 121) {
                                showInfoMessage(16);
                            } else {
                                showLevelMessage(keyCombo(currentRoom, actionKeys[action]));
                            }
                            return true;
                        }
                        for (int index = 0; index < itemRooms.length; index++) {
                            if (itemRooms[index] == heldItemRoom) {
                                collectedFlags[index] = true;
                            }
                        }
                        setCellFromSpritePos(actionCells[action]);
                        if (actionKeys[action] == 105) {
                            markAdjacentTiles(cellX + 1, cellY - 1, cellZ);
                            requestRepaint();
                        } else if (actionKeys[action] == 106) {
                            markAdjacentTiles(cellX - 1, cellY + 1, cellZ);
                            requestRepaint();
                        } else {
                            removeBean(actionCells[action], keyModifier, 1);
                        }
                        removeSprite(actionCells[action]);
                        int actionKey;
                        int sprite;
                        queueMove(sprite = addSprite(actionKey = actionKeyFor(actionKeys[action]), cellX, cellY, cellZ), actionKey);
                        if (actionKeys[action] == 105 || actionKeys[action] == 106) {
                            setBeanLocked(sprite, false);
                        } else {
                            placeBean(sprite, actionKey, 1);
                        }
                        actionCells[action] = -1;
                        heldItem = -1;
                        playSample(3);
                        return true;
                    }
                    break;
                }
            // This needs a pieceSprites actor directly below the player's own cell, not the facing
            // neighbour.
            case 112:
                {
                    setCellFromSpritePos(activeEntity);
                    int px = cellX;
                    int py = cellY;
                    int pz = cellZ;
                    for (int pair = 0; pair < pieceCount; pair++) {
                        if (isOccupiedBy(px, py, pz - 1, pieceSprites[pair])) {
                            playSample(2);
                            heldItem = -1;
                            int sprite = addSprite(112, px, py, pz);
                            for (int index = 0; index < gateTiles.length; index++) {
                                if (heldItemRoom == gateTiles[index]) {
                                    gateStates[index] = currentRoom;
                                    break;
                                }
                            }
                            requestAction(sprite, 112, false);
                            armedFlag = true;
                            return true;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * The order below decides nothing beyond the first hit, because startDeath runs at most once
     * per tick.
     */
    private static void checkThreats() {
        int keyed;
        for (int patrol = 0; patrol < patrolCount; patrol++) {
            keyed = getCellAnim(patrolSlots[patrol]);
            if (threatens(activeEntity, keyed, 11, 11, 5)) {
                startDeath();
                return;
            }
        }
        for (int enemy = 0; enemy < spawnerCount; enemy++) {
            if (spawnerTimers[enemy] >= 0) {
                continue;
            }
            int index = getCellAnim(spawnerSlots[enemy]);
            int w = 11;
            int h = 11;
            int layer;
            if ((layer = getCellOffset(spawnerSlots[enemy])) == 3) {
                w += 11;
            } else if (layer == 2) {
                h += 11;
            }
            if (threatens(activeEntity, index, w, h, 22)) {
                startDeath();
                return;
            }
        }
        int guard = 0;
        while (guard < guardCount) {
            int index = getCellAnim(guardSlots[guard]);
            int layer = getCellOffset(guardSlots[guard]);
            int w = 5;
            int h = 11;
            if (layer == 0 || layer == 2) {
                w = 11;
                h = 5;
            }
            if (threatens(activeEntity, index, w, h, 11)) {
                startDeath();
                return;
            }
            guard++;
        }
        for (int bomb = 0; bomb < bombCount; bomb++) {
            if (bombFlags[bomb] != 0) {
                int index = getCellAnim(bombCells[bomb]);
                // The vertical reach grows as actorShiftY drops, for example -10 gives 21.
                if (threatens(activeEntity, index, 11, 11, -actorShiftY[index] + 11)) {
                    startDeath();
                    return;
                }
            }
        }
        if (bossCell >= 0 && bossState == 0) {
            if (threatens(activeEntity, bossCell, 11, 11, 11)) {
                startDeath();
                return;
            }
        }
        if (lionSprite < 0) {
            return;
        }
        if (threatens(activeEntity, lionSprite, 11, 11, 33)) {
            startDeath();
            return;
        }
    }

    /**
     * This compares self's origin, not its centre, with other's centre; self's vertical extent is
     * actorHeights * HEIGHT_STEP.
     */
    private static boolean threatens(int self, int other, int w, int h, int range) {
        short ax = actorX[self];
        short ay = actorY[self];
        short az = actorZ[self];
        int aw = actorHeights[self] * HEIGHT_STEP;
        short bx = actorX[other];
        short by = actorY[other];
        short bz = actorZ[other];
        if (rectOverlap(ax, ay, az, aw, bx + (getBeanLayerA(other) >> 1), by + (getBeanLayerB(other) >> 1), bz, w, h, range)) {
            return true;
        }
        return false;
    }

    private static boolean rectOverlap(int x1, int y1, int z1, int w1, int x2, int y2, int z2, int w2, int h2, int range) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        if (adx > w2 >> 1) {
            return false;
        }
        if (ady > h2 >> 1) {
            return false;
        }
        if (z1 + w1 <= z2) {
            return false;
        }
        if (z1 >= z2 + range) {
            return false;
        }
        return true;
    }

    private static int moveDirFor(int code) {
        switch (code) {
            case 56:
                return 3;
            case 57:
                return 2;
            case 105:
                return 0;
            case 106:
                return 1;
            default:
                return -1;
        }
    }

    private static boolean canStepTo(int self, int target, int dir) {
        int px;
        int py;
        int pz;
        short ax = actorX[self];
        short ay = actorY[self];
        short az = actorZ[self];
        setCellFromPos(ax + (getBeanLayerA(self) >> 1), ay + (getBeanLayerB(self) >> 1), az);
        px = cellX;
        py = cellY;
        pz = cellZ;
        setCellFromSpritePos(target);
        if (px == cellX && py == cellY && pz == cellZ) {
            return true;
        }
        int d = moveDirFor(dir);
        int dx = animFlipTable[d * 2];
        int dy = animFlipTable[d * 2 + 1];
        if (px == cellX + dx && py == cellY + dy && pz == cellZ) {
            return true;
        }
        return false;
    }

    private static boolean canEvadeGuard(int self, int target) {
        return sequenceHits(self, target, animFrameB, blockedX, blockedY, blockedCount);
    }

    private static boolean sequenceHits(int self, int target, int[] codes, int[] cellsA, int[] cellsB, int count) {
        int px;
        int py;
        int pz;
        short ax = actorX[self];
        short ay = actorY[self];
        short az = actorZ[self];
        setCellFromPos(ax + (getBeanLayerA(self) >> 1), ay + (getBeanLayerB(self) >> 1), az);
        px = cellX;
        py = cellY;
        pz = cellZ;
        int code = codes[target];
        for (int index = 0; index < count; index++) {
            if (code != cellsB[index]) {
                continue;
            }
            int cell;
            setCellFromSpritePos(cell = cellsA[index]);
            if (px == cellX && py == cellY && pz == cellZ) {
                return true;
            }
            int dx = animFlipTable[target * 2];
            int dy = animFlipTable[target * 2 + 1];
            if (px == cellX + dx && py == cellY + dy && pz == cellZ) {
                return true;
            }
        }
        return false;
    }

    private static boolean canTakeAction(int self, int target) {
        return sequenceHits(self, target, animFrameC, actionCells, actionKeys, actionCount);
    }

    private static boolean handleIdle() {
        boolean result = true;
        // The action fires only when keyState(4) is 1, and a press while dialogMode is set only
        // dismisses it.
        if (lastKey == 4) {
            if (keyState(4) != 1) {
                return false;
            }
            viewToggle = 0;
            if (dialogMode != 0) {
                dialogMode = 0;
                return true;
            }
            if (tryAction()) {
                return true;
            }
            if (heldItem == 112) {
                dialogMode = 2;
                dialogValue = 11;
                return true;
            }
            startRun();
        } else {
            if (lastKey == 0 || lastKey == 6) {
                moveActor(0);
                return result;
            }
            if (lastKey != 1 && lastKey != 7) {
                if (lastKey == 2 || lastKey == 5) {
                    moveActor(1);
                    return result;
                }
                if (lastKey == 3 || lastKey == 8) {
                    moveActor(3);
                    return result;
                }
                if (lastKey == 10) {
                    if (viewToggle == 0) {
                        viewToggle = 1;
                    } else {
                        viewToggle = 0;
                    }
                    return result;
                }
                result = false;
                setCellFrame(playerSprite, 0);
                setCellDelay(playerSprite, 0);
                int drop;
                if (canDescend(activeEntity)) {
                    if (-(drop = slideSpriteBy(activeEntity, -12)) <= 11) {
                        actorZ[activeEntity] += drop;
                        handleTileEvent();
                    } else {
                        resetEntity();
                    }
                }
                return result;
            }
            moveActor(2);
            return result;
        }
        return result;
    }

    private static void moveActor(int dir) {
        int drop;
        if (dialogMode != 0 && dialogTimer <= 0) {
            dialogMode = 0;
        }
        viewToggle = 0;
        boolean movable;
        if (!(movable = canMoveSprite(activeEntity, dir)) && canEvadeGuard(activeEntity, dir)) {
            if (currentRoom == 80 && dir == 1) {
                if (heldItem != 121) {
                    showInfoMessage(10);
                } else {
                    playMidi(0);
                    creditsTimer = 0;
                    setKeysEnabled(false);
                    gameState = 9;
                }
            } else {
                turnTo(dir);
            }
            return;
        }
        if (!movable && canTakeAction(activeEntity, dir)) {
            showLevelMessage(keyCombo(currentRoom, animFrameC[dir]));
            return;
        }
        pushActor(dir);
        if (canDescend(activeEntity)) {
            if (-(drop = slideSpriteBy(activeEntity, -12)) <= 11) {
                actorZ[activeEntity] += drop;
                handleTileEvent();
            } else {
                resetEntity();
            }
        } else {
            handleTileEvent();
        }
    }

    private static void pushActor(int dir) {
        if (!isCellActive(playerSprite)) {
            initSlot(playerSprite, 0, dir, 1, true);
        }
        setCellOffset(playerSprite, dir);
        int result = 1;
        boolean movable;
        if (!(movable = canMoveSprite(activeEntity, dir))) {
            result = 0;
            short ax = actorX[activeEntity];
            short ay = actorY[activeEntity];
            moveSpriteDir(activeEntity, dir, 1);
            actorHeights[activeEntity] = 1;
            for (int index = 0; index < actorCount; index++) {
                if (spritesOverlap(activeEntity, actorSlot[index]) && actorZ[activeEntity] >= actorZ[actorSlot[index]]) {
                    byte saved = actorHeights[actorSlot[index]];
                    setCellFromSpritePos(actorSlot[index]);
                    fillTiles(cellX, cellY, cellZ, saved, 255);
                    int px = cellX;
                    int py = cellY;
                    int pz = cellZ;
                    actorX[activeEntity] = ax;
                    actorY[activeEntity] = ay;
                    boolean movableAfter = canMoveSprite(activeEntity, dir);
                    fillTiles(px, py, pz, saved, 254);
                    if (movableAfter) {
                        int gate;
                        if ((gate = canMoveActor(index, dir)) == 1) {
                            result = 2;
                        }
                        break;
                    }
                    moveSpriteDir(activeEntity, dir, 1);
                }
            }
            actorX[activeEntity] = ax;
            actorY[activeEntity] = ay;
            actorHeights[activeEntity] = 4;
            if (result == 0) {
                short savedZ = actorZ[activeEntity];
                // A step up of 11 is tried and undone if still blocked.
                actorZ[activeEntity] = (short) (savedZ + HEIGHT_STEP);
                if (!canMoveSprite(activeEntity, dir)) {
                    actorZ[activeEntity] = savedZ;
                }
            }
        }
        if (result != 2) {
            trySlideAround(activeEntity, dir, 1);
        }
    }

    private static void startRun() {
        if (!canAscend(activeEntity)) {
            return;
        }
        mode = MODE_RISE;
        riseTimer = 11;
        int layer = getCellOffset(playerSprite);
        initSlot(playerSprite, 0, layer, 1, true);
    }

    private static void updateRun() {
        if (riseTimer > 0) {
            int slide = slideSpriteBy(activeEntity, 2);
            moveSprite(activeEntity, 0, 0, slide);
            stepCell(getCellOffset(playerSprite));
            riseTimer--;
        }
        if (slideSpriteBy(activeEntity, -2) == -1 || riseTimer == 0) {
            startResting();
        }
    }

    private static void stepCell(int dir) {
        if (!isCellActive(playerSprite)) {
            initSlot(playerSprite, 0, dir, 1, true);
        }
        setCellOffset(playerSprite, dir);
        if (canMoveSprite(activeEntity, dir)) {
            moveSpriteDir(activeEntity, dir, 1);
        }
    }

    /**
     * The MODE_DESCEND countdown is started with 11 ticks.
     */
    private static void startResting() {
        mode = MODE_DESCEND;
        riseTimer = 11;
    }



    private static void updateCountdown() {
        if (riseTimer > 0) {
            int step = slideSpriteBy(activeEntity, -2);
            if (step == 0) {
                mode = MODE_WALK;
                riseTimer = 0;
            } else {
                moveSprite(activeEntity, 0, 0, step);
                stepCell(getCellOffset(playerSprite));
                riseTimer--;
            }
        }

        if (riseTimer == 0) {
            setCellFrame(playerSprite, 0);
            setCellDelay(playerSprite, 0);

            if (canDescend(activeEntity)) {
                mode = MODE_FALL;
            } else {
                handleTileEvent();
            }
        }
    }

    private static void spawnEntity(int entity) {
        if (trapCount >= trapSprites.length) return;
        int sprite = allocSlot(entity);
        initSlot(sprite, 3, 2, 0, false);
        trapSprites[trapCount] = (short) sprite;
        trapTimers[trapCount] = 9;
        trapCount++;
    }

    private static void updateSpawns() {
        for (int idx = 0; idx < trapCount; idx++) {
            if (trapTimers[idx] == 0) {
                // Timer ran out: clear the cell once the animation has ended
                if (!isCellActive(trapSprites[idx])) {
                    int entity = getCellAnim(trapSprites[idx]);
                    setCellFromSpritePos(entity);
                    fillTiles(cellX, cellY, cellZ, 1, 255);
                    setBeanLocked(entity, false);
                    trapTimers[idx] = -9;
                }
            } else if (trapTimers[idx] > 0) {
                // Count down while the player stands on top of it
                if (mode == MODE_WALK) {
                    int entity = getCellAnim(trapSprites[idx]);
                    setCellFromSpritePos(entity);
                    if (isOccupiedBy(cellX, cellY, cellZ + 1, activeEntity)) {
                        trapTimers[idx]--;
                        if (trapTimers[idx] == 0) {
                            initSlot(trapSprites[idx], 3, 2, 2, false);
                        }
                        continue;
                    }
                }
                trapTimers[idx] = 9;
            } else if (trapTimers[idx] < 0) {
                // Count back up and restore the cell
                trapTimers[idx]++;
                if (trapTimers[idx] == 0) {
                    int entity = getCellAnim(trapSprites[idx]);
                    setCellFromSpritePos(entity);
                    fillTiles(cellX, cellY, cellZ, 1, 254);
                    setBeanLocked(entity, true);
                    initSlot(trapSprites[idx], 11, 2, 2, false);
                    trapTimers[idx] = 9;
                }
            }
        }
    }

    private static void handleTileEvent() {
        short startX = actorX[activeEntity];
        short startY = actorY[activeEntity];
        short startZ = actorZ[activeEntity];
        setCellFromPos(startX + (getBeanLayerA(activeEntity) >> 1),
                startY + (getBeanLayerB(activeEntity) >> 1),
                startZ);
        int tile = getMapTile(cellX, cellY, cellZ - 1);
        int object = getCell(cellX, cellY, cellZ - 1);
        if (tile == 21 || tile == 94) {
            if (object != 0x1D) {
                startHazardDeath();
                return;
            }
        }
        if (tile == 0x34) {
            startDeath();
            return;
        }
        mode = MODE_WALK;
    }

    private static void startHazardDeath() {
        playSample(4);
        lives--;
        setCellFromSpritePos(activeEntity);
        freeSlot(playerSprite);
        removeSprite(activeEntity);
        removeSprite(playerShadow);
        activeEntity = addSprite(0x37, cellX, cellY, cellZ);
        playerSprite = allocSlot(activeEntity);
        initSlot(playerSprite, 6, 0, 3, false);
        mode = MODE_DEATH_WAIT;
    }

    private static void startDeathAfterAnimation() {
        if (!isCellActive(playerSprite)) {
            playSample(0);
            setCellFromSpritePos(activeEntity);
            freeSlot(playerSprite);
            removeSprite(activeEntity);
            activeEntity = addSprite(14, cellX, cellY, cellZ);
            setBeanHidden(activeEntity, true);
            playerSprite = allocSlot(activeEntity);
            initSlot(playerSprite, 5, 3, 3, true);
            shakeIndex = 0;
            mode = MODE_DEATH_SHAKE;
        }
    }

    private static void startDeath() {
        playSample(0);
        lives--;
        setCellFromSpritePos(activeEntity);
        freeSlot(playerSprite);
        removeSprite(activeEntity);
        removeSprite(playerShadow);
        activeEntity = addSprite(14, cellX, cellY, cellZ);
        setBeanHidden(activeEntity, true);
        playerSprite = allocSlot(activeEntity);
        initSlot(playerSprite, 5, 3, 3, true);
        shakeIndex = 0;
        mode = MODE_DEATH_SHAKE;
    }

    private static void updateDeathShake() {
        byte offset = shakeOffsets[shakeIndex];
        shakeIndex = (shakeIndex + 1) % shakeOffsets.length;
        moveSprite(activeEntity, offset, 0, 0);
        if (shakeIndex == 0) mode = MODE_DEATH_FALL;
    }

    private static void updateDeathFall() {
        byte offset = shakeOffsets[shakeIndex];
        shakeIndex = (shakeIndex + 1) % shakeOffsets.length;
        moveSprite(activeEntity, offset, 0, 4);
        updateSpritePixel(activeEntity);
        if (cursorScreenY < 0) {
            if (cheatActive) {
                lives++;
            }
            if (lives == 0) {
                restartFromCheckpoint();
            } else {
                int remainingLives = lives;
                restoreGameState();
                lives = remainingLives;
                loadLevel(currentRoom, entryDirection);
            }
        }
    }

    private static void restartFromCheckpoint() {
        restoreGameState();
        currentRoom = checkpointRoom;
        for (int i = 0; i < checkpointRooms.length; i++) {
            if (checkpointRooms[i] == checkpointRoom) {
                entryDirection = checkpointDirections[i];
                break;
            }
        }
        lives = 3;
        heldItem = -1;
        loadLevel(currentRoom, entryDirection);
        showInfoMessage(14);
    }

    private static void resetEntity() {
        setCellFrame(playerSprite, 0);
        setCellDelay(playerSprite, 0);
        mode = MODE_FALL;
    }

    /**
     * Moves the player down; once blocked, handles the tile underneath.
     */
    private static void tryMoveAndFall() {
        int step = slideSpriteBy(activeEntity, -4);
        if (step == 0) {
            handleTileEvent();
        } else {
            moveSprite(activeEntity, 0, 0, step);
        }
    }

    private static void updateStepping() {
        if (mode != MODE_WALK) return;
        updateRampOffset(activeEntity);
    }

    /**
     * Sets the entity's ramp offset from the ramp tile below its centre.
     */
    private static void updateRampOffset(int index) {
        actorShiftY[index] = 0;

        short startX = actorX[index];
        short startY = actorY[index];
        short startZ = actorZ[index];
        int width = getBeanLayerA(index);
        int depth = getBeanLayerB(index);
        int centerPx = startX + (width >> 1);
        int centerPy = startY + (depth >> 1);

        setCellFromPos(centerPx, centerPy, startZ);
        int cellBelow = getMapTile(cellX, cellY, cellZ - 1);

        if (cellBelow == 44) {
            int fractPy = centerPy % 11;
            if (fractPy >= 5) actorShiftY[index] = 5;
        } else if (cellBelow == 45) {
            int fractPx = centerPx % 11;
            if (fractPx >= 5) actorShiftY[index] = 5;
        } else if (cellBelow == 47) {
            int fractPy = centerPy % 11;
            if (fractPy < 5) actorShiftY[index] = 5;
        } else if (cellBelow == 48) {
            int fractPx = centerPx % 11;
            if (fractPx < 5) actorShiftY[index] = 5;
        }
    }

    // Rooms form a 16x16 grid that wraps around at its edges.
    private static int stepWrapped(int room, int direction) {
        int nextIndex = room;
        if (direction == 3) {
            nextIndex = room + 1;
            if ((nextIndex & 0xF) == 0) nextIndex -= 16;
        } else if (direction == 1) {
            nextIndex = room - 1;
            if ((nextIndex & 0xF) == 0xF) nextIndex += 16;
        } else if (direction == 0) {
            nextIndex = room - 16;
            if (nextIndex < 0) nextIndex += 0x100;
        } else if (direction == 2) {
            nextIndex = room + 16;
            if (nextIndex > 0xFF) nextIndex -= 0x100;
        }
        return nextIndex;
    }

    private static void turnTo(int direction) {
        int next = stepWrapped(currentRoom, direction);
        entryDirection = direction;
        loadLevel(next, direction);
    }

    /**
     * Picks the sprite sheets the current room needs and loads them.
     */
    private static void loadRoomSheets() {
        int animalSheet = -1;
        if (gorillaSprite >= 0) {
            animalSheet = 2;
        } else if (lionSprite >= 0) {
            animalSheet = 3;
        } else if (spawnerCount <= 0 && trapCount <= 0) {
            if (patrolCount > 0 || guardCount > 0 || bombCount > 0) {
                animalSheet = 0;
            }
        } else {
            animalSheet = 1;
        }

        int wallSheet = -1;
        int mapSize = mapWidth * mapHeight * mapDepth;
        for (int i = 0; i < mapSize; i++) {
            int cell = mapData[i] + 128;
            if (cell < 0xFD && beanSprite[cell] >= 0) {
                byte sheet = beanPalette[cell];
                if (sheet == 5) { wallSheet = 5; break; }
                if (sheet == 6) { wallSheet = 6; break; }
                if (sheet == 7) { wallSheet = 7; break; }
            }
        }

        byte[] sheets = new byte[]{4, (byte) wallSheet, (byte) animalSheet};
        unloadUnusedBanks(sheets);
        System.gc();
        loadBanksFor(sheets);
    }

    private static void loadLevel(int room, int direction) {
        int checkpoint = -1;

        for (int i = 0; i < checkpointRooms.length; i++) {
            if (checkpointRooms[i] != room) continue;
            if (!checkpointReached[i]) {
                checkpointRoom = checkpointRooms[i];
                checkpointReached[i] = true;
                checkpoint = i;
            }
            break;
        }
        clearFrameState();
        if (checkpoint != -1) {
            if (checkpoint == 0) {
                showLevelMessage(121);
            } else {
                showInfoMessage(13);
            }
        }
        clearEntityFlags();
        resetSlots();
        releaseCellData();
        releaseBackBuffer();
        loadLevel(room);
        processTiles();
        loadRoomSheets();
        requestRepaint();
        saveGameState();
        createBackBuffer();
        sortVisibleBeans();
        int entryTile = entryArrowTiles[direction];
        for (int i = 0; i < blockedCount; i++) {
            if (entryTile == blockedY[i]) {
                setCellFromSpritePos(blockedX[i]);
                spawnPlayer(cellX, cellY, cellZ, direction);
                return;
            }
        }
    }

    private static void placeTempEntity() {
        if (viewToggle != 0 && viewToggle != 2) {
            // Three cells ahead in the sprite's direction
            int dir = getCellOffset(playerSprite);
            actorX[markerEntity] = (short) (actorX[activeEntity] + dirDx[dir] * 3 * 11);
            actorY[markerEntity] = (short) (actorY[activeEntity] + dirDy[dir] * 3 * 11);
            actorZ[markerEntity] = actorZ[activeEntity];
        } else {
            actorX[markerEntity] = actorX[activeEntity];
            actorY[markerEntity] = actorY[activeEntity];
            actorZ[markerEntity] = (short) (actorZ[activeEntity] + 22);
        }
        setMarkerFromSprite(markerEntity);
    }

    private static void dropEntity(int src, int idx) {
        short startZ = actorZ[src];
        actorZ[idx] = startZ;
        int width = getBeanLayerA(src);
        int depth = getBeanLayerB(src);
        int px = actorX[src] + (width >> 1);
        int py = actorY[src] + (depth >> 1);
        actorX[idx] = (short) px;
        actorY[idx] = (short) py;
        for (int z = startZ; z >= 0; z--) {
            if (!canDescend(idx)) {
                updateRampOffset(idx);
                return;
            }
            actorZ[idx]--;
        }
    }

    /**
     * Turns special map cells into runtime objects.
     */
    private static void processTiles() {
        int total = mapWidth * mapHeight * mapDepth;
        for (int idx = 0; idx < total; idx++) {
            int cell = mapData[idx] + 128;
            switch (cell) {
                default:
                    break;
                case 131:
                    if (gorillaSprite < 0) {
                        mapData[idx] = 127;
                    }
                    break;
                case 72:
                case 78:
                case 116:
                    setCellFromIndex(idx);
                    int sta = addSprite(0x69, cellX - 1, cellY + 1, cellZ);
                    setBeanLocked(sta, false);
                    queueItem(sta, 0x69);
                    break;
                case 74:
                case 82:
                case 120:
                    setCellFromIndex(idx);
                    int stb = addSprite(0x6a, cellX + 1, cellY - 1, cellZ);
                    setBeanLocked(stb, false);
                    queueItem(stb, 0x6a);
                    break;
                case 76:
                case 68:
                case 114:
                    setCellFromIndex(idx);
                    int sta1 = addSprite(0x24, cellX - 1, cellY + 1, cellZ);
                    setBeanLocked(sta1, false);
                    queueMove(sta1, 36);
                    break;
                case 80:
                case 70:
                case 118:
                    setCellFromIndex(idx);
                    int stb1 = addSprite(0x25, cellX + 1, cellY - 1, cellZ);
                    setBeanLocked(stb1, false);
                    queueMove(stb1, 37);
                    break;
                case 94:
                case 21:
                    setCellFromIndex(idx);
                    // Overwrite the cell below
                    if (cellZ != 0) {
                        mapData[idx - 1] = 0x7E;
                    }
                    break;
                case 54:
                case 58:
                {
                    setCellFromIndex(idx);
                    boolean overwriteBelow = (cell == 58);
                    if (overwriteBelow && cellZ != 0) {
                        mapData[idx - 1] = 0x7E;
                    }
                    int obj = addSprite(0x33, cellX, cellY, cellZ);
                    int flag = (cell == 58) ? 0 : 1;
                    addRegisteredPiece(obj, flag);
                    break;
                }
            }
        }

        if (pieceCount > 0 && pieceKinds[0] == 122) {
            revertPiece(0);
        }

        if (routeProgress < blockedCodes.length && currentRoom == routeRooms[routeProgress]) {
            routeProgress++;
        }
    }

    /**
     * Loads the room if the room data has an entry for it and places the player
     * at its first entry point.
     */
    private static void loadLevelIfPresent(int room) {
        if (!hasLevelEntry(room)) return;

        clearFrameState();
        clearEntityFlags();
        resetSlots();
        releaseCellData();
        releaseBackBuffer();
        loadLevel(room);
        processTiles();
        loadRoomSheets();
        requestRepaint();
        sortVisibleBeans();

        // Entry direction from the first entry tile
        int entryDir = 2;
        int arrowType = blockedY[0];
        if (arrowType == 38) entryDir = 0;
        else if (arrowType == 37) entryDir = 3;
        else if (arrowType == 39) entryDir = 1;

        entryDirection = entryDir;
        saveGameState();
        createBackBuffer();

        setCellFromSpritePos(blockedX[0]);
        spawnPlayer(cellX, cellY, cellZ, entryDir);
    }

    private static void spawnPlayer(int x, int y, int z, int direction) {
        playerShadow = addSprite(16, x, y, z);
        setBeanFlipped(playerShadow, true);
        activeEntity = addSprite(0, x, y, z);
        setBeanHidden(activeEntity, true);
        setBeanFlipped(activeEntity, true);
        playerSprite = allocSlot(activeEntity);
        initSlot(playerSprite, 0, direction, 0, true);
        dropEntity(activeEntity, playerShadow);
        mode = MODE_WALK;
        playerStep = 0;
        playerTimer = 0;

        // Hidden marker entity placed relative to the player
        viewToggle = 0;
        markerEntity = addSprite(16, cellX, cellY, cellZ);
        setBeanLocked(markerEntity, false);
        placeTempEntity();
    }

    private static boolean hasLevelEntry(int targetIndex) {
        try {
            DataInputStream in = openBeanData();
            long skipTotal = in.readShort();
            in.skip(skipTotal);

            short recordSize;
            while ((recordSize = in.readShort()) != 0) {
                int idx = in.readByte() + 128;
                if (idx == targetIndex) {
                    in.close();
                    return true;
                }
                in.skip(recordSize - 1);
            }
            in.close();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void showLevelMessage(int text) {
        dialogMode = 1;
        dialogValue = text;
        dialogTimer = 15;
    }

    private static void showInfoMessage(int text) {
        dialogMode = 2;
        dialogValue = text;
        dialogTimer = 15;
    }

    private static void drawDialog(Graphics g, int textId) {
        g.setClip(0, 0, screenWidth, screenHeight);

        selectImageBank(4);
        drawBuffer[0] = 0;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = 0;
        drawBuffer[4] = 0;
        drawBuffer[5] = 0;
        updateFrameBounds(drawBuffer, spriteBounds);
        int ph = spriteBounds[1];

        int lh = lineHeight;
        int txtW = measureLine(textId);

        int ex, ey;
        updateSpritePixel(activeEntity);

        ex = cursorScreenX - (txtW >> 1) - 5;
        ey = cursorScreenY - 5 - (lh << 1) - ph;

        int rectW = txtW + 10;
        int rectH = lh << 1;

        if (ex < 0) ex = 0;
        if (ex + rectW > screenWidth) ex = screenWidth - rectW;
        if (ey < 0) ey = 0;
        if (ey + rectH > screenHeight) ey = screenHeight - rectH;

        g.setColor(255, 255, 255);
        g.fillRoundRect(ex, ey, rectW, rectH, 20, 20);
        g.setColor(0, 0, 0);
        g.drawRoundRect(ex - 1, ey - 1, rectW + 1, rectH + 1, 20, 20);

        int textX = ex + 5;
        int textY = ey + 6;

        setTextStyle((byte) 2);
        drawLine(textX, textY, textId);

        drawBuffer[0] = 52;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        drawSpriteFrame(ex + (rectW >> 1), ey + rectH - 1, drawBuffer);
    }

    private static void drawTooltip(Graphics g, int cell) {
        g.setClip(0, 0, screenWidth, screenHeight);
        selectImageBank(4);
        drawBuffer[0] = 0;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = 0;
        drawBuffer[4] = 0;
        drawBuffer[5] = 0;
        updateFrameBounds(drawBuffer, spriteBounds);
        int pointerH = spriteBounds[1];
        short sprite = beanSprite[cell];
        selectImageBank(beanPalette[cell]);
        drawBuffer[0] = sprite;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        updateFrameBounds(drawBuffer, spriteBounds);
        int spriteW = spriteBounds[0];
        int spriteH = spriteBounds[1];
        int offsetX = spriteBounds[2];
        int offsetY = spriteBounds[3];
        updateSpritePixel(activeEntity);
        int tipX = cursorScreenX - (spriteW >> 1) - 5;
        int tipY = cursorScreenY - pointerH - 10 - spriteH;
        int tipW = spriteW + 10;
        int tipH = spriteH + 10;
        if (tipX < 0) tipX = 0;
        if (tipX + tipW > screenWidth) tipX = screenWidth - tipW;
        if (tipY < 0) tipY = 0;
        if (tipY + tipH > screenHeight) tipY = screenHeight - tipH;
        g.setColor(255, 255, 255);
        g.fillRoundRect(tipX, tipY, tipW, tipH, 20, 20);
        g.setColor(0, 0, 0);
        g.drawRoundRect(tipX - 1, tipY - 1, tipW + 1, tipH + 1, 20, 20);
        drawSpriteFrame(tipX + 5 + offsetX, tipY + 5 + offsetY, drawBuffer);
        drawBuffer[0] = 52;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        drawSpriteFrame(tipX + (tipW >> 1), tipY + tipH - 1, drawBuffer);
    }

    private static void resetGameState() {
        currentRoom = 0x50;
        entryDirection = 3;
        lives = 3;
        heldItem = -1;
        checkpointRoom = 0x50;
        routeProgress = 0;
        for (int i = 0; i < collectedFlags.length; i++) collectedFlags[i] = false;
        for (int i = 0; i < checkpointReached.length; i++) checkpointReached[i] = false;
        for (int i = 0; i < gateTiles.length; i++) gateStates[i] = -1;
    }

    private static void clearFrameState() {
        blockedCount = 0;
        patrolCount = 0;
        spawnerCount = 0;
        trapCount = 0;
        actorCount = 0;
        guardCount = 0;
        pieceCount = 0;
        bombCount = 0;
        moverCount = 0;
        fallCount = 0;
        pendingPieceCount = 0;
        itemSprite = -1;
        struckSprite = -1;
        armedItem = -1;
        actionCount = 0;
        lionSprite = -1;
        gorillaSprite = -1;
        bossCell = -1;
        dialogMode = 0;
    }

    /**
     * Packs the current progress into saveData.
     */
    private static void saveGameState() {
        int header = 1
                | currentRoom << 8
                | entryDirection << 16
                | lives << 24;

        // heldItem of -1 is stored as 0xFF and turned back into -1 on restore. With heldItemRoom
        // 112 and no pending item this word is 0x70FF.
        int pending = heldItem & 0xFF
                | heldItemRoom << 8;

        int progress = checkpointRoom
                | routeProgress << 8;

        int collected = 0;
        for (int i = 0; i < itemRooms.length; i++) {
            if (collectedFlags[i]) {
                collected |= (1 << i);
            }
        }

        int reached = 0;
        for (int i = 0; i < checkpointRooms.length; i++) {
            if (checkpointReached[i]) {
                reached |= (1 << i);
            }
        }

        saveData[0] = header;
        saveData[1] = pending;
        saveData[2] = progress;
        saveData[3] = collected;
        saveData[4] = reached;
        saveData[5] = gateStates[0];
        saveData[6] = gateStates[1];
    }

    private static void restoreGameState() {
        int header = saveData[0];
        int pending = saveData[1];
        int progress = saveData[2];
        int collected = saveData[3];
        int reached = saveData[4];

        currentRoom = (header >> 8) & 0xFF;
        entryDirection = (header >> 16) & 0xFF;
        lives = (header >> 24) & 0xFF;

        heldItem = pending & 0xFF;
        if (heldItem == 0xFF) heldItem = -1;

        heldItemRoom = (pending >> 8) & 0xFF;

        checkpointRoom = progress & 0xFF;
        routeProgress = (progress >> 8) & 0xFF;

        for (int i = 0; i < itemRooms.length; i++) {
            if ((collected & (1 << i)) > 0) {
                collectedFlags[i] = true;
            } else {
                collectedFlags[i] = false;
            }
        }

        for (int i = 0; i < checkpointRooms.length; i++) {
            if ((reached & (1 << i)) > 0) {
                checkpointReached[i] = true;
            } else {
                checkpointReached[i] = false;
            }
        }

        gateStates[0] = saveData[5];
        gateStates[1] = saveData[6];
    }


}
