import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int lineHeight = 10;
    public static final String[] levelNames = {
            "animales",
            "animales2",
            "gorila",
            "leon",
            "pack",
            "pparedA",
            "pparedB",
            "pparedC",
            "menu"
    };
    public static int currentLevel;
    private static int tickCounter = 0;
    public static byte settingValue = 15;
    private static boolean[] cellFlags;
    private static short[] tileStates;
    private static int[] cellCache = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int cameraY;
    private static short[] cellValues2;
    private static short[] frameOffsets;
    private static byte[] cellFlags2;
    private static short[] cellTypes;
    public static Font font = null;
    public static boolean toggleFlag = false;
    public static int selectedIndex = -1;
    private static byte currentMusic = -1;
    private static Player[] musicPlayers;
    private static int cameraX2;
    private static int cameraY2;
    private static int cameraH;
    private static int cameraW;
    /**
     * Direction index 0 steps y by -1, 1 steps x by -1, 2 steps y by +1, 3 steps x by +1. Opposite
     * directions differ by 2.
     */
    public static final int[] dirDx = {0, -1, 0, 1};
    public static final int[] dirDy = {-1, 0, 1, 0};
    public static int lives;
    public static int mapHeight;
    public static int accelX;
    public static int actorState2;
    public static int auxCounter;
    public static int currentLevel2 = -1;
    private static int mapRight;
    private static int mapBottom;
    private static byte[] beanOffsetX;
    public static byte[] beanOffsetY;
    public static byte[] beanAnchorX;
    public static byte[] entityState;
    public static byte[] beanFrame;
    public static short[] actorX;
    public static short[] actorY;
    public static short[] actorZ;
    public static byte[] beanLayerA;
    public static byte[] actorSlots;
    public static byte[] actorState3;
    public static byte[] bombX;
    public static byte[] bombY;
    public static byte[] beanRank;
    private static boolean auxFlag;
    /**
     * playerX, playerY and cellZ are overwritten by every cell lookup, so read them straight after
     * the call that sets them.
     */
    public static int playerX;
    public static int playerY;
    public static int cellZ;
    public static int cellExtra;
    private static int activeTimer;
    /**
     * Per-tick sprite offset while a push starts, indexed by actorDir. State 5 applies it for
     * three ticks (timer 11 down to 8), then zeroes it and moves the sprite 3 units, after which
     * state 2 moves 1 unit for the remaining 8 ticks: 3 + 8 = 11, one cell.
     */
    private static final byte[] accelXTable = {2, -2, -2, 2};
    private static final byte[] accelYTable = {-1, -1, 1, 1};
    private static int mode = 0;
    private static int planeAccel = 0;
    private static int enemyCount;
    private static int activeEntity;
    private static int pulseK;
    private static int markerX;
    private static int markerY;
    private static int markerZ;
    private static int markerState;
    private static int[] blockedX;
    private static int[] blockedY;
    private static int blockedCount;
    private static int[] enemyIndex;
    private static int[] enemyDelay;
    private static int[] queueDirs;
    private static int enemyCount2;
    private static int aimMode = 0;
    private static int[] coinXs;
    private static int[] coinYs;
    private static int[] coinFlags;
    private static int coinCount;
    private static int activeIndex = -1;
    private static int activeActor;
    private static int deathCounter;
    private static int aiState;
    private static int activeSprite = -1;
    private static int[] pairA;
    private static int[] eventQueue;
    private static int eventCount;
    private static int[] actorSlot;
    private static int[] actorKind;
    private static int[] actorState;
    private static int[] actorTimer2;
    private static int[] actorDir;
    private static int[] actorTimer;
    private static int[] actorLeader;
    private static int actorCount;
    private static int[] bombCells;
    private static int[] bombFlags;
    private static int bombCount;
    private static int[] pathCells;
    private static boolean[] pendingLocked;
    private static int[] pathCosts;
    private static int pendingPieceCount;
    private static int[] pathBuffer;
    private static int fallCount;
    private static int[] actionCells;
    private static int[] actionKeys;
    private static int actionCount;
    private static int lastAction = -1;
    private static int pendingAction = -1;
    private static int pendingActionKind = -1;
    private static int lastActionLevel = 112;
    private static int triggerSprite = -1;
    private static int armedAction = -1;
    private static int armedActionKind = -1;
    private static int armedLevel;
    private static boolean armedFlag;
    private static final int[] gateTiles = {73, 155};
    private static int[] gateStates;
    /**
     * Each of these tables has 12 entries and lines up by index with the two below and with
     * collectedFlags.
     */
    private static final int[] collectibleMask = {-1, 67, 112, 32, 85, 1, 11, 2, 72, 151, 217, 199};
    private static final int[] gateOpenTypes = {80, 80, 64, 51, 34, 53, 43, 1, 105, 153, 152, 216};
    private static boolean[] collectedFlags;
    private static final int[] gateSounds = {106, 56, 105, 56, 105, 56, 106, -1, -1, 57, 57, 105};

    private static void updateChaser() {
        if (activeIndex < 0) {
            return;
        }
        switch (aiState) {
            case 0: {
                // The cell lookup leaves its result in playerX, playerY and cellZ.
                setCellFromSpritePos(activeIndex);
                int tileX = playerX;
                int tileY = playerY;
                int tileZ = cellZ;
                int dir;
                // '+' binds tighter than '&', so this is (dir + 2) & 3, the opposite direction: 0
                // gives 2, 3 gives 5 & 3 = 1.
                int backDir = (dir = getCellOffset(activeActor)) + 2 & 3;
                // In modes 4, 5 and 6 the chaser never looks for the player and only patrols.
                if (mode == 4 || mode == 5 || mode == 6) {

                } else if (scanLine(activeEntity, tileX, tileY, tileZ, dir) || scanLine(activeEntity, tileX, tileY, tileZ + 1, dir)) {
                    setCellDelay(activeActor, 1);
                    // Cell to unit coordinates: one cell is 11 units, so cell 3 becomes 33.
                    actorX[activeIndex] = (short) (tileX * 11);
                    actorY[activeIndex] = (short) (tileY * 11);
                    aiState = 1;
                    return;
                } else if (scanLine(activeEntity, tileX, tileY, tileZ, backDir) || scanLine(activeEntity, tileX, tileY, tileZ + 1, backDir)) {
                    setCellDelay(activeActor, 1);
                    setCellOffset(activeActor, backDir);
                    actorX[activeIndex] = (short) (tileX * 11);
                    actorY[activeIndex] = (short) (tileY * 11);
                    aiState = 1;
                    return;
                }
                if (deathCounter == 0) {
                    int keyDir;
                    if ((keyDir = moveKeyIndex(getMapTile(tileX, tileY, tileZ))) != -1) {
                        setCellOffset(activeActor, keyDir);
                    }
                    dir = getCellOffset(activeActor);
                    if (isFlaggedCell(currentLevel2) && isOccupiedBy(tileX + dirDx[dir], tileY + dirDy[dir], tileZ - 1, triggerSprite)) {
                        initSlot(activeActor, 7, dir, 1, false);
                        aiState = 2;
                        return;
                    }
                    deathCounter = 11;
                }
                // The reset to 11 is decremented at once, so one pass covers 11 single-unit moves,
                // one full cell, before the counter is 0 again.
                deathCounter--;
                moveSpriteDir(activeIndex, dir, 1);
                return;
            }
            case 1: {
                int dir = getCellOffset(activeActor);
                // Only modes 4 and 5 end a charge; mode 6 lets it go on.
                if (mode == 4 || mode == 5) {
                    initSlot(activeActor, 7, dir, 1, false);
                    aiState = 2;
                    return;
                }
                setCellFromSpritePos(activeIndex);
                int keyDir;
                // A key tile pointing another way ends the charge and returns to patrol at a cell
                // boundary.
                if ((keyDir = moveKeyIndex(getMapTile(playerX, playerY, cellZ))) != -1 && keyDir != dir) {
                    setCellOffset(activeActor, keyDir);
                    deathCounter = 11;
                    aiState = 0;
                    return;
                }
                setCellFromSpritePos(activeIndex);
                // While charging, the chaser advances a whole cell per tick and snaps to cell
                // coordinates.
                setNeighborCell(playerX, playerY, dir);
                actorX[activeIndex] = (short) (playerX * 11);
                actorY[activeIndex] = (short) (playerY * 11);
                break;
            }

        }
    }

    private static void queueMove(int sprite, int kind) {
        // Queues have fixed capacity, and entries past it are dropped silently. The same holds for
        // the other add methods.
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
        // collectibleMask, gateOpenTypes, gateSounds and collectedFlags are read with one shared
        // index, so the tables must stay the same length and order. i reaching the length means no
        // collected entry matched this level and kind.
        for (i = 0; i < collectibleMask.length; i++) {
            if (collectedFlags[i] && gateOpenTypes[i] == currentLevel2) {
                if (gateSounds[i] == kind) {
                    break;
                }
            }
        }
        if (i == collectibleMask.length) {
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
            int newSprite = addSprite(newKind, playerX, playerY, cellZ);
            queueMove(newSprite, newKind);
            // Kinds 105 and 106 mark tiles diagonally off the new sprite, in opposite directions,
            // instead of placing its bean.
            if (kind == 105) {
                markAdjacentTiles(playerX + 1, playerY - 1, cellZ);
                setBeanLocked(newSprite, false);
            } else if (kind == 106) {
                markAdjacentTiles(playerX - 1, playerY + 1, cellZ);
                setBeanLocked(newSprite, false);
            } else {
                placeBean(newSprite, newKind, 1);
            }
        }
    }

    private static void markAdjacentTiles(int x, int y, int z) {
        int tile;
        // Any tile not listed leaves the map unchanged.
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
        // An action of these kinds already taken on this level is not shown again on return.
        if (lastAction == 31 || lastAction == 104 || lastAction == 111 || lastAction == 121 || lastAction == 30) {
            if (lastActionLevel == currentLevel2) {
                removeSprite(sprite);
                return;
            }
        }
        for (int i = 0; i < collectibleMask.length; i++) {
            if (collectibleMask[i] == currentLevel2 && collectedFlags[i]) {
                removeSprite(sprite);
                return;
            }
        }
        pendingAction = sprite;
        pendingActionKind = kind;
        if (pendingActionKind == 30) {
            beanOffsetY[pendingActionKind] = 0;
        }
        placeBean(sprite, kind, 0);
    }

    private static void tryCommitPending() {
        if (pendingAction == -1) {
            return;
        }
        if (mode == 4 || mode == 5 || mode == 6) {

        } else {
            // Only one action is held at a time. The pickup waits until lastAction is back to -1.
            if (threatens(activeEntity, pendingAction, 11, 11, 1) && lastAction == -1) {
                playSample(2);
                if (pendingActionKind == 121) {
                    showInfoMessage(12);
                }
                lastAction = pendingActionKind;
                lastActionLevel = currentLevel2;
                removeBean(pendingAction, pendingActionKind, 0);
                removeSprite(pendingAction);
                pendingAction = -1;
            }
        }
    }

    private static void requestAction(int sprite, int kind, boolean onCurrentLevel) {
        if (armedAction != -1) {
            return;
        }
        if (lastAction == kind) {
            removeSprite(sprite);
            return;
        }
        // On a level with a linked gate entry, an action requested for the current level is
        // dropped. Remote requests skip this check.
        for (int i = 0; i < gateTiles.length; i++) {
            if (gateTiles[i] == currentLevel2 && gateStates[i] != -1) {
                if (!onCurrentLevel) {
                    continue;
                }
                removeSprite(sprite);
                return;
            }
        }
        armedAction = sprite;
        armedActionKind = kind;
        if (!onCurrentLevel) {
            // gateStates[i] holds the level linked to gateTiles[i]. If no entry points at the
            // current level, armedLevel keeps its previous value.
            for (int i = 0; i < gateTiles.length; i++) {
                if (gateStates[i] == currentLevel2) {
                    armedLevel = gateTiles[i];
                    break;
                }
            }
        } else {
            armedLevel = currentLevel2;
        }
        placeBean(sprite, kind, 0);
    }

    private static void commitRequested() {
        int i;
        if (armedAction < 0) {
            return;
        }
        // While armedFlag is set, the sprite cannot be taken. The flag clears on the first tick
        // that threatens reports false.
        if (!armedFlag) {
            if (threatens(activeEntity, armedAction, 11, 11, 1) && lastAction == -1) {
                playSample(2);
                removeBean(armedAction, armedActionKind, 0);
                lastAction = armedActionKind;
                lastActionLevel = armedLevel;
                removeSprite(armedAction);
                armedAction = -1;
                for (i = 0; i < gateTiles.length; i++) {
                    if (gateTiles[i] == lastActionLevel) {
                        gateStates[i] = -1;
                        break;
                    }
                }
            }
        } else if (!threatens(activeEntity, armedAction, 11, 11, 1)) {
            armedFlag = false;
        }
    }

    private static void addMovingPiece(int sprite, int kind) {
        if (eventCount >= pairA.length) {
            return;
        }
        // Lowers the piece by one cell (11 units) before its bean is placed.
        actorZ[sprite] -= 11;
        pairA[eventCount] = sprite;
        eventQueue[eventCount] = kind;
        placeBean(sprite, kind, 1);
        eventCount++;
        for (int i = 0; i < gateTiles.length; i++) {
            if (gateStates[i] == currentLevel2) {
                setCellFromSpritePos(sprite);
                int newSprite;
                // The new kind 112 sprite goes one cell above the piece and is armed for the
                // linked level, not the current one.
                requestAction(newSprite = addSprite(112, playerX, playerY, cellZ + 1), 112, false);
                armedFlag = false;
                return;
            }
        }
    }

    private static void updateMovingPieces() {
        for (int i = 0; i < eventCount; i++) {
            int sprite = pairA[i];
            byte frame = beanFrame[sprite];
            setCellFromSpritePos(sprite);
            int x = playerX;
            int y = playerY;
            int z = cellZ + 1;
            // A piece is pressed (frame 1) by a 254 tile above it, by the player in mode 0, by the
            // armed sprite, or by any hazard sprite.
            if (getMapTile(x, y, z) == 254) {
                if (frame == 0) {
                    finishPiece(i);
                }
            } else if (mode == 0 && isOccupiedBy(x, y, z, activeEntity)) {
                if (frame == 0) {
                    finishPiece(i);
                }
            } else if (armedAction < 0 || !isOccupiedBy(x, y, z, armedAction)) {
                int occupied = 0;
                for (int j = 0; j < coinCount; j++) {
                    if (isOccupiedBy(x, y, z, getCellAnim(coinXs[j]))) {
                        occupied = 1;
                        if (frame == 0) {
                            finishPiece(i);
                            break;
                        }
                    }
                }
                // The piece is released only in this branch. A 254 tile or the player in mode 0
                // keeps it held.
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
        // Besides testing, this overwrites playerX, playerY and cellZ with the sprite's own cell,
        // taken at the centre of its extent (half of each layer size added). Callers that still
        // need their own cell must copy it into locals first, as updateMovingPieces does.
        setFrameOffsetsFor(spriteX + (getBeanLayerA(sprite) >> 1), spriteY + (getBeanLayerB(sprite) >> 1), spriteZ);
        if (x == playerX && y == playerY && z == cellZ) {
            return true;
        }
        return false;
    }

    private static void finishPiece(int index) {
        playSample(3);
        int sprite = pairA[index];
        int kind = eventQueue[index];
        removeBean(sprite, kind, 1);
        beanFrame[sprite] = 1;
        placeBean(sprite, kind, 1);
        // Kind 53 works the other way round: pressing it clears the pending cells, while pressing
        // any other kind restores them.
        if (kind == 53) {
            clearPending();
        } else {
            restorePending();
        }
    }

    private static void revertPiece(int index) {
        playSample(3);
        int sprite = pairA[index];
        int kind = eventQueue[index];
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
            fillTiles(playerX, playerY, cellZ, 1, 254);
            placeBean(pathBuffer[i], 51, 0);
        }
        for (int i = 0; i < pendingPieceCount; i++) {
            pendingLocked[i] = true;
            placeBean(pathCells[i], 51, 1);
            if (pathCosts[i] == 0) {
                setCellFromSpritePos(pathCells[i]);
                if (getMapTile(playerX, playerY, cellZ) != 58) {
                    int x = playerX;
                    int y = playerY;
                    int z = cellZ;
                    for (int j = 0; j < actorCount; j++) {
                        setCellFromSpritePos(actorSlot[j]);
                        if (x == playerX && y == playerY && z == cellZ) {
                            removeBean(actorSlot[j], actorKind[j], 0);
                            setBeanLocked(actorSlot[j], false);
                            // State 7 has no case in updateActors, and canMoveActor returns 0 for
                            // it, so this actor no longer moves.
                            actorState[j] = 7;
                            // Writing 58 here makes the check above skip this cell next time, so
                            // at most one actor per cell is caught.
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
            fillTiles(playerX, playerY, cellZ, 1, 255);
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
            // At most one locked-out trigger fires per call. Locked pieces are ignored until
            // restorePending unlocks them.
            if (!pendingLocked[i]) {
                setCellFromSpritePos(pathCells[i]);
                if (isOccupiedBy(playerX, playerY, cellZ + 1, activeEntity) && mode == 0) {
                    if (pathCosts[i] == 1) {
                        beginPushAlt();
                        return;
                    }
                    beginPush();
                    return;
                }
            }
        }
    }

    /**
     * Marks the spawner's own cell and the next cell in dir with 254.
     */
    private static void addSpawner(int sprite, int dir, int period) {
        if (enemyCount2 >= enemyIndex.length) {
            return;
        }
        int slot;
        initSlot(slot = allocSlot(sprite), 2, dir, 0, false);
        setCellFromSpritePos(sprite);
        fillTiles(playerX, playerY, cellZ, 1, 254);
        setNeighborCell(playerX, playerY, dir);
        fillTiles(playerX, playerY, cellZ, 1, 254);
        enemyIndex[enemyCount2] = (short) slot;
        // The period is in units of 16 ticks: a period of 2 gives 32 ticks between firings.
        queueDirs[enemyCount2] = period * 16;
        enemyDelay[enemyCount2] = period * 16;
        enemyCount2++;
    }

    private static void updateSpawners() {
        for (int i = 0; i < enemyCount2; i++) {
            int dir;
            // -1 means fired. The timer reloads only once the slot is no longer active.
            if (enemyDelay[i] < 0) {
                if (isCellActive(enemyIndex[i])) {
                    continue;
                }
                enemyDelay[i] = queueDirs[i];
                dir = getCellOffset(enemyIndex[i]);
                initSlot(enemyIndex[i], 2, dir, 0, false);
                continue;
            }
            enemyDelay[i]--;
            // The slot fires only when the countdown hits exactly 0. With a period of 0, the first
            // decrement goes straight to -1 and it never fires.
            if (enemyDelay[i] != 0) {
                continue;
            }
            dir = getCellOffset(enemyIndex[i]);
            initSlot(enemyIndex[i], 2, dir, 3, false);
            enemyDelay[i] = -1;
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
        actorTimer[actorCount] = 5;
        actorLeader[actorCount] = -1;
        actorCount++;
    }

    private static void updateActors() {
        int i;
        int state;
        for (i = 0; i < actorCount; i++) {
            switch (state = actorState[i]) {
                case 0:
                    actorTimer[i] = 5;
                    break;
                // The push only starts after five ticks in a row in state 1. Any tick that ends in
                // state 0 has its timer reset to 5, so state 1 must be set again before every
                // tick.
                case 1:
                    if (--actorTimer[i] == 0) {
                        chainActor(i, i);
                        break;
                    }
                    actorState[i] = 0;
                    break;
                case 2:
                    actorTimer2[i]--;
                    moveSpriteDir(actorSlot[i], actorDir[i], 1);
                    if (actorTimer2[i] <= 0) {
                        // A follower does not settle on its own; it waits in state 6 and takes its
                        // next state from the leader.
                        if (actorLeader[i] != i) {
                            actorState[i] = 6;
                            break;
                        }
                        settleActor(i);
                    }
                    break;
                case 3:
                    moveSprite(actorSlot[i], 0, 0, -actorTimer2[i]);
                    if (actorLeader[i] != i) {
                        actorState[i] = 6;
                        break;
                    }
                    settleActor(i);
                    break;
                // A drop covers one cell in two ticks: 5 units here, then the remaining 11 - 5 = 6
                // in state 3.
                case 4:
                    actorTimer2[i] -= 5;
                    moveSprite(actorSlot[i], 0, 0, -5);
                    actorState[i] = 3;
                    break;
                case 5:
                    actorTimer2[i]--;
                    bombX[actorSlot[i]] += accelXTable[actorDir[i]];
                    bombY[actorSlot[i]] += accelYTable[actorDir[i]];
                    if (actorTimer2[i] == 8) {
                        bombX[actorSlot[i]] = 0;
                        bombY[actorSlot[i]] = 0;
                        setCellFromSpritePos(actorSlot[i]);
                        fillTiles(playerX, playerY, cellZ, actorState3[actorSlot[i]], 255);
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
            // This runs after every actor has been updated, so followers react to their leader's
            // state from this same tick. The leader states 5, 4 and 0 map to pushing, dropping and
            // idling.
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
        int below = getMapTile(playerX, playerY, cellZ - 1);
        int objectBelow = getMapObject(playerX, playerY, cellZ - 1);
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
                // The landing sound plays only when settling after a drop (state 3), not after a
                // slide.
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
        actorTimer[index] = 5;
        if (actorKind[index] == 29) {
            int tile;
            setCellFromSpritePos(actorSlot[index]);
            if ((tile = getMapTile(playerX, playerY, cellZ)) == 21 || tile == 94 || tile == 58) {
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
        int x = playerX;
        int y = playerY;
        int z = cellZ;
        byte height;
        int tile;
        // Kind 29 over one of these tiles clears only one cell and marks nothing below, whatever
        // its height.
        if (actorKind[index] == 29 && ((tile = getMapTile(x, y, z - 1)) == 21 || tile == 94 || tile == 58)) {
            fillTiles(x, y, z, 1, 255);
            actorTimer2[index] = 11;
            actorState[index] = 4;
        } else {
            height = actorState3[actorSlot[index]];
            fillTiles(x, y, z, height, 255);
            fillTiles(x, y, z - 1, height, 254);
            actorTimer2[index] = 11;
            actorState[index] = 4;
        }
    }

    private static void chainActor(int index, int leader) {
        removeBean(actorSlot[index], actorKind[index], 0);
        actorTimer2[index] = 11;
        if (leader != index) {
            actorState[index] = 6;
        } else {
            actorState[index] = 5;
            playSample(5);
        }
        actorLeader[index] = leader;
        actorDir[index] = actorDir[leader];
        setCellFromSpritePos(actorSlot[index]);
        int x = playerX;
        int y = playerY;
        int z = cellZ;
        if (leader == index) {
            setNeighborCell(x, y, actorDir[leader]);
            fillTiles(playerX, playerY, cellZ, actorState3[actorSlot[index]], 254);
        }
        // The actor stacked on top of this one moves along with it.
        for (int other = 0; other < actorCount; other++) {
            if (index != other) {
                setCellFromSpritePos(actorSlot[other]);
                // Only the actor whose base sits exactly height cells above this one (its
                // actorState3 entry) is chained. The recursion walks up the stack, and every actor
                // in it keeps the bottom actor as its leader.
                if (playerX == x && playerY == y && cellZ == z + actorState3[actorSlot[index]]) {
                    chainActor(other, leader);
                    break;
                }
            }
        }
    }

    private static void startPushing(int index) {
        actorTimer2[index] = 11;
        actorState[index] = 5;
        setCellFromSpritePos(actorSlot[index]);
        int x = playerX;
        int y = playerY;
        int z = cellZ;
        setNeighborCell(x, y, actorDir[index]);
        fillTiles(playerX, playerY, z, actorState3[actorSlot[index]], 254);
    }

    private static int canMoveActor(int index, int dir) {
        // Returns 1 or 0 as a boolean. An actor already pushing counts as movable, and any other
        // non-idle state does not.
        if (actorState[index] == 5) {
            return 1;
        }
        if (actorState[index] != 0) {
            return 0;
        }
        setCellFromSpritePos(actorSlot[index]);
        int x = playerX;
        int y = playerY;
        int z = cellZ;
        for (int i = 0; i < actorState3[actorSlot[index]]; i++) {
            if (getMapTile(x + dirDx[dir], y + dirDy[dir], z + i) != 255) {
                return 0;
            }
        }
        // A flagged bomb in the target column, at any height, reports success without arming a
        // push.
        for (int i = 0; i < bombCount; i++) {
            if (bombFlags[i] != 0) {
                setCellFromSpritePos(getCellAnim(bombCells[i]));
                if (x + dirDx[dir] == playerX && y + dirDy[dir] == playerY) {
                    return 1;
                }
            }
        }
        actorState[index] = 1;
        actorDir[index] = dir;
        return 1;
    }

    private static void addHazard(int sprite, int type, int dir) {
        if (coinCount >= coinXs.length) {
            return;
        }
        int slot = allocSlot(sprite);
        coinXs[coinCount] = (short) slot;
        coinYs[coinCount] = type;
        // A hazard whose type equals aimMode is set up with different slot parameters from the
        // rest.
        if (type == aimMode) {
            initSlot(slot, 1, dir, 4, true);
        } else {
            initSlot(slot, 10, dir, 2, true);
        }
        coinFlags[coinCount] = 0;
        coinCount++;
    }

}
