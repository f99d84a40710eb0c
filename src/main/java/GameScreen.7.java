import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int lineHeight = 10;
    public static final String[] sheetNames = {
            "animales", "animales2", "gorila", "leon",
            "pack", "pparedA", "pparedB", "pparedC", "menu"
    };
    public static GameMidlet currentScreen;
    private static Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    private static long fpsWindowStart = 0L;
    public static byte lastKey = 15;
    private static short[] tileStates;
    private static boolean running = false;
    private static int[] sheetLoadState = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int frameCount;
    private static short[] tileTypes;
    private static short[] frameOffsets;
    private static byte[] cellFlags;
    private static short[] cellTypes;
    public static int[] saveData;
    private static boolean paused = false;
    public static int selectedIndex = -1;
    private static byte lastMoveDir = -1;
    private static int scrollX;
    private static int scrollY;
    public static final int[] dirDx = {0, -1, 0, 1};
    public static final int[] dirDy = {-1, 0, 1, 0};
    public static int mapSizeX;
    public static int mapSizeY;
    public static int mapSizeZ;
    public static int viewOriginX;
    public static int viewOriginY;
    public static int viewOriginZ;
    public static byte[] mapData;
    public static int currentRoom = -1;
    private static int cameraHeight = 88;
    private static int centerY;
    public static byte[] entityTypes;
    public static short[] cellSprites;
    public static byte[] cellSheets;
    public static byte[] cellKinds;
    public static short[] actorX;
    public static short[] actorY;
    public static short[] actorZ;
    public static byte[] entityFlags;
    public static byte[] entityStates;
    public static byte[] entityFrames;
    public static byte[] entityDirections;
    public static byte[] entityRampOffsets;
    public static byte[] entityTimers;
    private static int loadStep = 0;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int[] spriteBounds = {0, 0, 0, 0};
    private static int[] backgroundColor = {0, 0, 0};
    public static int[] drawBuffer;
    private static byte[] cellTimers;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuTimer;
    private static boolean infiniteLives;
    private static final int[] entryArrowTiles = {38, 39, 36, 37};
    private static int entryDirection;
    private static int lives = 3;
    private static int playerState = 0;
    private static int playerStep = 0;
    private static int playerSprite;
    private static int playerEntity;
    private static int playerShadow;
    private static int fallSteps;
    private static int playerTimer;
    private static int markerEntity;
    private static int markerMode;
    private static final byte[] shakeOffsets = {0, 1, 0, 1, 1, 0, -1, -1, 0, -1, 0, -1, 0, -1, -1, 0, 1, 1, 0, 1};
    private static int shakeIndex;
    private static int[] entryEntities;
    private static int[] entryTypes;
    private static int entryCount;
    private static int movingCubeCount;
    private static int[] trapSprites;
    private static int[] trapTimers;
    private static int trapCount;
    private static int arrowCardCount;
    private static int movingPlatformCount;
    private static int lionEntity = -1;
    private static int animationTimer;
    private static int animationStep;
    private static int animationState;
    private static int gorillaEntity = -1;
    private static int eventTimer;
    private static int eventState;
    private static int eventTarget;
    private static int eventValue;
    private static final int[] routeValues = {50, 57, 11, 151};
    private static final int[] routeRooms = {49, 27, 42, 169};
    private static int routeProgress;
    private static int selectedEntity = -1;
    private static int targetX;
    private static int targetY;
    private static int targetZ;
    private static int liftHeight;
    private static int liftTimer;
    private static int liftState;
    private static int[] triggerTypes;
    private static int triggerCount;
    private static int rotatingPlatformCount;
    private static int animatedPlatformCount;
    private static int openingCubeCount;
    private static int openingCardCount;
    private static int exitCount;
    private static int bridgeCount;
    private static int messageType;
    private static int messageText;
    private static int messageTimer;
    private static int pendingItem = -1;
    private static int cubeEntity = -1;
    private static int statusValue = 112;
    private static int pickedEntity = -1;
    private static int pillarEntity = -1;
    private static final int[] gateTiles = {73, 155};
    private static int[] gateStates;
    private static final int[] collectibleMask = {
            -1, 67, 112, 32, 85, 1,
            11, 2, 72, 151, 217, 199
    };
    private static boolean[] collectedFlags;
    private static final int[] checkpointRooms = {80, 81, 48, 52, 54, 89,
            58, 42, 121, 216, 200, 168};
    private static final int[] checkpointDirections = {3, 3, 0, 3, 3, 3, 3, 1, 2, 1, 0, 2};
    private static boolean[] checkpointReached;
    private static int checkpointRoom;

    private static void updateCountdown() {
        if (fallSteps > 0) {
            // Moves down 2 pixels per update. A blocked move (0) ends the fall early.
            int step = clampMoveZ(playerEntity, -2);
            if (step == 0) {
                playerState = 0;
                fallSteps = 0;
            } else {
                moveEntity(playerEntity, 0, 0, step);
                stepCell(spriteDirection(playerSprite));
                fallSteps--;
            }
        }

        if (fallSteps == 0) {
            setSpriteFrame(playerSprite, 0);
            setSpriteTimer(playerSprite, 0);

            // When the fall ends, the player either keeps falling (state 3) or the tile underneath
            // is handled.
            if (canFall(playerEntity)) {
                playerState = 3;
            } else {
                handleTileEvent();
            }
        }
    }

    private static void spawnEntity(int entity) {
        // When the table is full, further traps are ignored.
        if (trapCount >= trapSprites.length) return;
        int sprite = createSprite(entity);
        setAnimation(sprite, 3, 2, 0, false);
        trapSprites[trapCount] = (short) sprite;
        trapTimers[trapCount] = 9;
        trapCount++;
    }

    /**
     * Trap timer states: above 0 counts down while the player stands on it, 0 waits for the
     * collapse animation, below 0 counts back up while the cell is cleared. Each phase is 9
     * updates.
     */
    private static void updateSpawns() {
        for (int idx = 0; idx < trapCount; idx++) {
            if (trapTimers[idx] == 0) {
                // Timer ran out: clear the cell once the animation has ended
                if (!isAnimating(trapSprites[idx])) {
                    int entity = spriteEntity(trapSprites[idx]);
                    locateEntity(entity);
                    setCells(cellX, cellY, cellZ, 1, 255);
                    setEntityVisible(entity, false);
                    trapTimers[idx] = -9;
                }
            } else if (trapTimers[idx] > 0) {
                // Count down while the player stands on top of it
                if (playerState == 0) {
                    int entity = spriteEntity(trapSprites[idx]);
                    locateEntity(entity);
                    if (isEntityAt(cellX, cellY, cellZ + 1, playerEntity)) {
                        trapTimers[idx]--;
                        if (trapTimers[idx] == 0) {
                            setAnimation(trapSprites[idx], 3, 2, 2, false);
                        }
                        // Skips the reset below so the countdown keeps going only while the player
                        // stays on it.
                        continue;
                    }
                }
                // Leaving the trap, or any player state other than 0, rearms it to the full 9.
                trapTimers[idx] = 9;
            } else if (trapTimers[idx] < 0) {
                // Count back up and restore the cell
                trapTimers[idx]++;
                if (trapTimers[idx] == 0) {
                    int entity = spriteEntity(trapSprites[idx]);
                    locateEntity(entity);
                    setCells(cellX, cellY, cellZ, 1, 254);
                    setEntityVisible(entity, true);
                    setAnimation(trapSprites[idx], 11, 2, 2, false);
                    trapTimers[idx] = 9;
                }
            }
        }
    }

    private static void handleTileEvent() {
        short startX = actorX[playerEntity];
        short startY = actorY[playerEntity];
        short startZ = actorZ[playerEntity];
        pixelToCell(startX + (entityWidth(playerEntity) >> 1),
                startY + (entityDepth(playerEntity) >> 1),
                startZ);
        int tile = tileAt(cellX, cellY, cellZ - 1);
        int object = objectAt(cellX, cellY, cellZ - 1);
        // Tiles 21 and 94 kill unless object 0x1D sits on the same cell. Tile 0x34 always kills.
        // Otherwise the player returns to state 0.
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
        playerState = 0;
    }

    private static void startHazardDeath() {
        playSound(4);
        lives--;
        locateEntity(playerEntity);
        removeSprite(playerSprite);
        removeEntity(playerEntity);
        removeEntity(playerShadow);
        // Player is swapped for a one-shot animation entity and state 6. startDeathAfterAnimation
        // finishes the death once that animation stops.
        playerEntity = createEntity(0x37, cellX, cellY, cellZ);
        playerSprite = createSprite(playerEntity);
        setAnimation(playerSprite, 6, 0, 3, false);
        playerState = 6;
    }

    private static void startDeathAfterAnimation() {
        // Does nothing until the animation from startHazardDeath has finished. Unlike startDeath,
        // it does not take a life.
        if (!isAnimating(playerSprite)) {
            playSound(0);
            locateEntity(playerEntity);
            removeSprite(playerSprite);
            removeEntity(playerEntity);
            playerEntity = createEntity(14, cellX, cellY, cellZ);
            setEntityActive(playerEntity, true);
            playerSprite = createSprite(playerEntity);
            setAnimation(playerSprite, 5, 3, 3, true);
            shakeIndex = 0;
            playerState = 4;
        }
    }

    private static void startDeath() {
        playSound(0);
        lives--;
        locateEntity(playerEntity);
        removeSprite(playerSprite);
        removeEntity(playerEntity);
        removeEntity(playerShadow);
        playerEntity = createEntity(14, cellX, cellY, cellZ);
        setEntityActive(playerEntity, true);
        playerSprite = createSprite(playerEntity);
        setAnimation(playerSprite, 5, 3, 3, true);
        shakeIndex = 0;
        playerState = 4;
    }

    private static void updateDeathShake() {
        byte offset = shakeOffsets[shakeIndex];
        // The 20 offsets add up to 0, so one full cycle leaves x where it started. The state
        // changes to 5 after exactly one cycle.
        shakeIndex = (shakeIndex + 1) % shakeOffsets.length;
        moveEntity(playerEntity, offset, 0, 0);
        if (shakeIndex == 0) playerState = 5;
    }

    private static void updateDeathFall() {
        byte offset = shakeOffsets[shakeIndex];
        shakeIndex = (shakeIndex + 1) % shakeOffsets.length;
        // Rises 4 pixels per update until the projected position leaves the top of the screen.
        moveEntity(playerEntity, offset, 0, 4);
        projectEntity(playerEntity);
        if (cursorScreenY < 0) {
            // Gives back the life taken in startDeath or startHazardDeath.
            if (infiniteLives) {
                lives++;
            }
            if (lives == 0) {
                restartFromCheckpoint();
            } else {
                // restoreGameState would bring back the saved lives. The count already reduced by
                // this death is kept instead.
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
        // If the checkpoint room is not in the table, the direction from the restored save is
        // kept.
        for (int i = 0; i < checkpointRooms.length; i++) {
            if (checkpointRooms[i] == checkpointRoom) {
                entryDirection = checkpointDirections[i];
                break;
            }
        }
        lives = 3;
        pendingItem = -1;
        loadLevel(currentRoom, entryDirection);
        showInfoMessage(14);
    }

    private static void resetEntity() {
        setSpriteFrame(playerSprite, 0);
        setSpriteTimer(playerSprite, 0);
        playerState = 3;
    }

    /**
     * Moves the player down; once blocked, handles the tile underneath.
     */
    private static void tryMoveAndFall() {
        int step = clampMoveZ(playerEntity, -4);
        if (step == 0) {
            handleTileEvent();
        } else {
            moveEntity(playerEntity, 0, 0, step);
        }
    }

    private static void updateStepping() {
        if (playerState != 0) return;
        updateRampOffset(playerEntity);
    }

    /**
     * Sets the entity's ramp offset from the ramp tile below its centre.
     */
    private static void updateRampOffset(int index) {
        // Cleared first, so any tile other than the four ramps leaves the offset at 0.
        entityRampOffsets[index] = 0;

        short startX = actorX[index];
        short startY = actorY[index];
        short startZ = actorZ[index];
        int width = entityWidth(index);
        int depth = entityDepth(index);
        int centerPx = startX + (width >> 1);
        int centerPy = startY + (depth >> 1);

        pixelToCell(centerPx, centerPy, startZ);
        int cellBelow = tileAt(cellX, cellY, cellZ - 1);

        // Cells are 11 pixels wide. On a ramp the offset is 5 for the half of the cell given by
        // the ramp tile. Example: centre y 27 gives 27 % 11 = 5, so on tile 44 the offset is 5.
        // Tile 47 gives 5 for the opposite half.
        if (cellBelow == 44) {
            int fractPy = centerPy % 11;
            if (fractPy >= 5) entityRampOffsets[index] = 5;
        } else if (cellBelow == 45) {
            int fractPx = centerPx % 11;
            if (fractPx >= 5) entityRampOffsets[index] = 5;
        } else if (cellBelow == 47) {
            int fractPy = centerPy % 11;
            if (fractPy < 5) entityRampOffsets[index] = 5;
        } else if (cellBelow == 48) {
            int fractPx = centerPx % 11;
            if (fractPx < 5) entityRampOffsets[index] = 5;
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
        // Lion and gorilla rooms take their own sheet. Moving cubes or traps need sheet 1. Sheet 0
        // is used only without those, when arrow cards or moving or animated platforms are
        // present. Otherwise no animal sheet is loaded (-1).
        int animalSheet = -1;
        if (gorillaEntity >= 0) {
            animalSheet = 2;
        } else if (lionEntity >= 0) {
            animalSheet = 3;
        } else if (movingCubeCount <= 0 && trapCount <= 0) {
            if (arrowCardCount > 0 || movingPlatformCount > 0 || animatedPlatformCount > 0) {
                animalSheet = 0;
            }
        } else {
            animalSheet = 1;
        }

        int wallSheet = -1;
        int mapSize = mapSizeX * mapSizeY * mapSizeZ;
        for (int i = 0; i < mapSize; i++) {
            // Map bytes are signed and shifted by 128 to give cell ids 0..255. Ids 0xFD and up
            // have no sprite lookup here.
            int cell = mapData[i] + 128;
            if (cell < 0xFD && cellSprites[cell] >= 0) {
                byte sheet = cellSheets[cell];
                // The first wall sheet found (5, 6 or 7) decides for the whole room.
                if (sheet == 5) { wallSheet = 5; break; }
                if (sheet == 6) { wallSheet = 6; break; }
                if (sheet == 7) { wallSheet = 7; break; }
            }
        }

        // Sheet 4 is always loaded. Sheets are released and memory collected before loading so the
        // old and new sheets are not held together.
        byte[] sheets = new byte[]{4, (byte) wallSheet, (byte) animalSheet};
        releaseSheets(sheets);
        System.gc();
        loadSheets(sheets);
    }

    private static void loadLevel(int room, int direction) {
        int checkpoint = -1;

        // Only the first visit to a checkpoint room records it. Checkpoint 0 shows a level
        // message, the others an info message.
        for (int i = 0; i < checkpointRooms.length; i++) {
            if (checkpointRooms[i] != room) continue;
            if (!checkpointReached[i]) {
                checkpointRoom = checkpointRooms[i];
                checkpointReached[i] = true;
                checkpoint = i;
            }
            break;
        }
        // Counters and single-entity slots are reset before the room is read, so nothing from the
        // previous room leaks into processTiles or loadRoomSheets.
        clearFrameState();
        if (checkpoint != -1) {
            if (checkpoint == 0) {
                showLevelMessage(121);
            } else {
                showInfoMessage(13);
            }
        }
        clearEntities();
        clearSprites();
        clearCells();
        resetScene();
        readRoom(room);
        processTiles();
        loadRoomSheets();
        buildRoomObjects();
        // The save is taken after the room is built. A later restore then reloads this room with
        // this entry direction.
        saveGameState();
        initCamera();
        sortSprites();
        // Direction indexes entryArrowTiles. If no entry tile of that type exists, no player is
        // spawned.
        int entryTile = entryArrowTiles[direction];
        for (int i = 0; i < entryCount; i++) {
            if (entryTile == entryTypes[i]) {
                locateEntity(entryEntities[i]);
                spawnPlayer(cellX, cellY, cellZ, direction);
                return;
            }
        }
    }

    private static void placeTempEntity() {
        if (markerMode != 0 && markerMode != 2) {
            // Three cells ahead in the sprite's direction
            int dir = spriteDirection(playerSprite);
            // Three cells of 11 pixels, 33 pixels ahead along dirDx/dirDy.
            actorX[markerEntity] = (short) (actorX[playerEntity] + dirDx[dir] * 3 * 11);
            actorY[markerEntity] = (short) (actorY[playerEntity] + dirDy[dir] * 3 * 11);
            actorZ[markerEntity] = actorZ[playerEntity];
        } else {
            actorX[markerEntity] = actorX[playerEntity];
            actorY[markerEntity] = actorY[playerEntity];
            // 22 pixels is two cells above the player.
            actorZ[markerEntity] = (short) (actorZ[playerEntity] + 22);
        }
        updateEntityCell(markerEntity);
    }

    /**
     * Puts idx at the centre of src and lowers it one pixel at a time until it can no longer fall.
     * It stops after at most startZ + 1 steps.
     */
    private static void dropEntity(int src, int idx) {
        short startZ = actorZ[src];
        actorZ[idx] = (short) startZ;
        int width = entityWidth(src);
        int depth = entityDepth(src);
        int px = actorX[src] + (width >> 1);
        int py = actorY[src] + (depth >> 1);
        actorX[idx] = (short) px;
        actorY[idx] = (short) py;
        for (int z = startZ; z >= 0; z--) {
            if (!canFall(idx)) {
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
        int total = mapSizeX * mapSizeY * mapSizeZ;
        for (int idx = 0; idx < total; idx++) {
            int cell = mapData[idx] + 128;
            switch (cell) {
                default:
                    break;
                case 131:
                    if (gorillaEntity < 0) {
                        // 127 reads back as cell id 255.
                        mapData[idx] = 127;
                    }
                    break;
                case 72:
                case 78:
                case 116:
                    indexToCell(idx);
                    int sta = createEntity(0x69, cellX - 1, cellY + 1, cellZ);
                    setEntityVisible(sta, false);
                    setEntityModel(sta, 0x69);
                    break;
                case 74:
                case 82:
                case 120:
                    indexToCell(idx);
                    int stb = createEntity(0x6a, cellX + 1, cellY - 1, cellZ);
                    setEntityVisible(stb, false);
                    setEntityModel(stb, 0x6a);
                    break;
                case 76:
                case 68:
                case 114:
                    indexToCell(idx);
                    int sta1 = createEntity(0x24, cellX - 1, cellY + 1, cellZ);
                    setEntityVisible(sta1, false);
                    setEntityKind(sta1, 36);
                    break;
                case 80:
                case 70:
                case 118:
                    indexToCell(idx);
                    int stb1 = createEntity(0x25, cellX + 1, cellY - 1, cellZ);
                    setEntityVisible(stb1, false);
                    setEntityKind(stb1, 37);
                    break;
                case 94:
                case 21:
                    indexToCell(idx);
                    // Overwrite the cell below
                    if (cellZ != 0) {
                        // idx - 1 is taken as the cell one level lower, which relies on z being
                        // the innermost index of mapData. The cellZ check keeps this from reaching
                        // into the previous column. 0x7E reads back as cell id 254.
                        mapData[idx - 1] = 0x7E;
                    }
                    break;
                case 54:
                case 58:
                {
                    indexToCell(idx);
                    // Cell 58 also overwrites the cell below. The variant flag is 0 for 58 and 1
                    // for 54.
                    boolean overwriteBelow = (cell == 58);
                    if (overwriteBelow && cellZ != 0) {
                        mapData[idx - 1] = 0x7E;
                    }
                    int obj = createEntity(0x33, cellX, cellY, cellZ);
                    int flag = (cell == 58) ? 0 : 1;
                    setEntityVariant(obj, flag);
                    break;
                }
            }
        }

        if (triggerCount > 0 && triggerTypes[0] == 122) {
            activateTrigger(0);
        }

        // Route progress only advances when the rooms are entered in the order of routeRooms.
        if (routeProgress < routeValues.length && currentRoom == routeRooms[routeProgress]) {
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
        clearEntities();
        clearSprites();
        clearCells();
        resetScene();
        readRoom(room);
        processTiles();
        loadRoomSheets();
        buildRoomObjects();
        sortSprites();

        // Entry direction from the first entry tile
        int entryDir = 2;
        // Inverse of entryArrowTiles: 38, 39 and 37 give 0, 1 and 3, anything else gives 2. This
        // assumes the room has at least one entry.
        int arrowType = entryTypes[0];
        if (arrowType == 38) entryDir = 0;
        else if (arrowType == 37) entryDir = 3;
        else if (arrowType == 39) entryDir = 1;

        entryDirection = entryDir;
        saveGameState();
        initCamera();

        locateEntity(entryEntities[0]);
        spawnPlayer(cellX, cellY, cellZ, entryDir);
    }

    private static void spawnPlayer(int x, int y, int z, int direction) {
        playerShadow = createEntity(16, x, y, z);
        setEntityTracked(playerShadow, true);
        playerEntity = createEntity(0, x, y, z);
        setEntityActive(playerEntity, true);
        setEntityTracked(playerEntity, true);
        playerSprite = createSprite(playerEntity);
        setAnimation(playerSprite, 0, direction, 0, true);
        // The shadow is dropped from the player's centre to the first cell it cannot fall through.
        dropEntity(playerEntity, playerShadow);
        playerState = 0;
        playerStep = 0;
        playerTimer = 0;

        // Hidden marker entity placed relative to the player
        markerMode = 0;
        markerEntity = createEntity(16, cellX, cellY, cellZ);
        setEntityVisible(markerEntity, false);
        placeTempEntity();
    }

    private static boolean hasLevelEntry(int targetIndex) {
        try {
            DataInputStream in = openRoomData();
            // Room data layout: a short giving how many bytes to skip, then records of (short
            // size, byte room index, size - 1 more bytes). A size of 0 ends the list.
            long skipTotal = in.readShort();
            in.skip(skipTotal);

            short recordSize;
            while ((recordSize = in.readShort()) != 0) {
                // The signed byte is shifted by 128 so room indexes read as 0..255.
                int idx = in.readByte() + 128;
                if (idx == targetIndex) {
                    in.close();
                    return true;
                }
                // The index byte is already read, so only size - 1 bytes remain in this record.
                in.skip(recordSize - 1);
            }
            in.close();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void showLevelMessage(int text) {
        messageType = 1;
        messageText = text;
        messageTimer = 15;
    }

    private static void showInfoMessage(int text) {
        messageType = 2;
        messageText = text;
        messageTimer = 15;
    }

    private static void drawDialog(Graphics g, int textId) {
        g.setClip(0, 0, screenWidth, screenHeight);

        selectSheet(4);
        drawBuffer[0] = 0;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = 0;
        drawBuffer[4] = 0;
        drawBuffer[5] = 0;
        measureSprite(drawBuffer, spriteBounds);
        int ph = spriteBounds[1];

        int lh = lineHeight;
        int txtW = textWidth(textId);

        int ex, ey;
        projectEntity(playerEntity);

        // Bubble is two lines high and 10 pixels wider than the text. It sits above the player and
        // its pointer sprite, and is pushed back inside the screen edges.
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

        setFont((byte) 2);
        drawText(textX, textY, textId);

        drawBuffer[0] = 52;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        // Pointer sprite 52 is drawn centred on the bubble's bottom edge.
        drawSprite(ex + (rectW >> 1), ey + rectH - 1, drawBuffer);
    }

    private static void drawTooltip(Graphics g, int cell) {
        g.setClip(0, 0, screenWidth, screenHeight);
        selectSheet(4);
        drawBuffer[0] = 0;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = 0;
        drawBuffer[4] = 0;
        drawBuffer[5] = 0;
        measureSprite(drawBuffer, spriteBounds);
        int pointerH = spriteBounds[1];
        short sprite = cellSprites[cell];
        selectSheet(cellSheets[cell]);
        drawBuffer[0] = sprite;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        measureSprite(drawBuffer, spriteBounds);
        int spriteW = spriteBounds[0];
        int spriteH = spriteBounds[1];
        int offsetX = spriteBounds[2];
        int offsetY = spriteBounds[3];
        projectEntity(playerEntity);
        // Tooltip box is the cell sprite plus a 5-pixel margin on each side, placed above the
        // player and pointer and kept on screen.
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
        drawSprite(tipX + 5 + offsetX, tipY + 5 + offsetY, drawBuffer);
        drawBuffer[0] = 52;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        drawSprite(tipX + (tipW >> 1), tipY + tipH - 1, drawBuffer);
    }

    /**
     * New game starts in room 0x50 entering in direction 3. That room is also the first
     * checkpoint.
     */
    private static void resetGameState() {
        currentRoom = 0x50;
        entryDirection = 3;
        lives = 3;
        pendingItem = -1;
        checkpointRoom = 0x50;
        routeProgress = 0;
        for (int i = 0; i < collectedFlags.length; i++) collectedFlags[i] = false;
        for (int i = 0; i < checkpointReached.length; i++) checkpointReached[i] = false;
        // -1 marks a gate with no recorded state. Both values are saved and restored as-is.
        for (int i = 0; i < gateTiles.length; i++) gateStates[i] = -1;
    }

    private static void clearFrameState() {
        entryCount = 0;
        arrowCardCount = 0;
        movingCubeCount = 0;
        trapCount = 0;
        rotatingPlatformCount = 0;
        movingPlatformCount = 0;
        triggerCount = 0;
        animatedPlatformCount = 0;
        exitCount = 0;
        openingCardCount = 0;
        openingCubeCount = 0;
        cubeEntity = -1;
        pickedEntity = -1;
        pillarEntity = -1;
        bridgeCount = 0;
        lionEntity = -1;
        gorillaEntity = -1;
        selectedEntity = -1;
        messageType = 0;
    }

    /**
     * Packs the current progress into saveData.
     */
    private static void saveGameState() {
        // Packing: byte 0 is always 1, then room, entry direction and lives, one byte each. For
        // room 0x50, direction 3 and 3 lives the word is 0x03035001. Each field must stay within
        // 0..255 or it spills into the next byte.
        int header = 1
                | currentRoom << 8
                | entryDirection << 16
                | lives << 24;

        // pendingItem of -1 is stored as 0xFF and turned back into -1 on restore. With statusValue
        // 112 and no pending item this word is 0x70FF.
        int pending = pendingItem & 0xFF
                | statusValue << 8;

        int progress = checkpointRoom
                | routeProgress << 8;

        // One bit per collectible and one per checkpoint. Both tables have 12 entries, so they fit
        // in an int. A table longer than 31 entries would break the > 0 test on restore.
        int collected = 0;
        for (int i = 0; i < collectibleMask.length; i++) {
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

    /**
     * Reverses saveGameState field by field. Lives come back from the save, so callers that must
     * keep the current count read it before this call and write it back after.
     */
    private static void restoreGameState() {
        int header = saveData[0];
        int pending = saveData[1];
        int progress = saveData[2];
        int collected = saveData[3];
        int reached = saveData[4];

        currentRoom = (header >> 8) & 0xFF;
        entryDirection = (header >> 16) & 0xFF;
        lives = (header >> 24) & 0xFF;

        pendingItem = pending & 0xFF;
        // 0xFF is the stored form of "no pending item" (-1).
        if (pendingItem == 0xFF) pendingItem = -1;

        statusValue = (pending >> 8) & 0xFF;

        checkpointRoom = progress & 0xFF;
        routeProgress = (progress >> 8) & 0xFF;

        for (int i = 0; i < collectibleMask.length; i++) {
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
