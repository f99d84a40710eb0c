import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so there is a single game instance; the cell helpers report their result
 * through playerX, playerY and cellZ, and every call overwrites the previous one.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static final int MODO_PUSH = 0;
    private static final int MODO_STADO = 1;
    private static final int MODO_FALL = 2;
    private static final int MODO_STEP = 3;
    private static final int MODO_PUSH_DIAGONAL = 4;
    private static final int MODO_VIGILE = 5;
    private static final int MODO_STAIRS = 6;

    public static int lineHeight = 10;

    public static final String[] levelNames = {"animales", "animales2", "gorila", "leon", "pack", "pparedA", "pparedB",
            "pparedC", "menu"};

    public static int currentLevel;
    /**
     * The start value 15 matches no key branch in handleIdle, so it counts as no input.
     */
    public static byte lastKey = 15;
    private static boolean[] collected;
    private static short[] tileStates;
    private static boolean paused = false;
    /**
     * This has the same length as levelNames (9).
     */
    private static int[] levelProgress = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Image offscreen;
    private static int frameTick;
    private static short[] spriteWidths;
    private static short[] spriteHeights;
    private static byte[] mapData;
    private static short[] spriteOffsets;
    private static boolean soundOn = false;

    private static final String soundNames[] = {"muerte", "mono", "bell", "switch", "splash", "muevocaja", "gunshot"};

    public static final int beanCount = ((GameScreen) null).beanNames.length;

    public static boolean musicOn = false;

    public static int selectedIndex = -1;

    private static byte currentMusic = -1;
    public static int[] midiStates;
    private static Player[] musicPlayers;
    private static int skyOffset;

    //Desplazamiento por direccion
    public static final int[] dirDx = new int[]{0, -1, 0, 1};

    /**
     * Directions 0..3 are up, left, down, right; (d + 2) & 3 gives the opposite direction.
     */
    public static final int[] dirDy = new int[]{-1, 0, 1, 0};

    public static int tickCount;
    public static int scrollX;
    public static int scrollY;
    public static int scrollZ;
    public static int currentLevel2 = -1;
    private static int viewX;
    private static int viewY;
    private static int horizonY = 88;
    private static byte[] cellOwner;
    private static byte[] cellOwnerDepth;
    private static byte[] cellOwnerAlt;
    public static byte[] beanFlags;
    public static byte[] beanOffsetX;
    public static byte[] beanAnchorX;
    public static short[] actorTypes;
    public static byte[] beanPalette;
    public static short[] actorX;
    public static short[] actorY;
    public static short[] actorZ;
    public static byte[] entityDirs;
    public static byte[] entityActors;
    public static byte[] actorHeights;
    public static byte[] actorState3;
    private static boolean levelLoaded;
    //Celda calculada por setCellFromPos / setCellFromSpritePos
    public static int playerX;
    public static int playerY;
    public static int cellZ;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[] levelData;
    private static boolean[] visibleFlags;
    private static int gameState;
    private static int messageId;
    private static int messageTimer;
    private static int deathTimer;
    /**
     * These are indexed by direction 0..3: a map tile equal to animFrameA[d] turns patrols and
     * guards to d.
     */
    private static final int[] animFrameA = new int[]{32, 33, 34, 35};

    private static final int[] animFrameB = new int[]{36, 37, 38, 39};

    /**
     * animFrameC[d] is the code whose moveDirFor value is d, and actionKeyFor(animFrameC[d])
     * equals animFrameB[d].
     */
    private static final int[] animFrameC = new int[]{105, 106, 57, 56};
    /**
     * These are (dx, dy) pairs per direction: +1 on x for directions 0 and 2, +1 on y for 1 and 3.
     */
    private static final int[] animFlipTable = new int[]{1, 0, 0, 1, 1, 0, 0, 1};

    private static int mode = MODO_PUSH;
    private static int dialogMode = 0;

    private static int playerEntity;
    private static int activeEntity;
    private static int pendingX;
    private static int riseTimer;
    private static int dialogTimer;
    private static int viewToggle;
    private static int bonusCount;

    private static int[] blockedX;
    private static int[] blockedY;
    private static int blockedCount;

    private static int[] enemyIndex;
    private static int[] enemyTimers;
    private static int enemyCount2;
    private static int enemyTick;

    /**
     * A patrol's coinYs entry is compared with these; modeRun patrols move on every other tick
     * only.
     */
    private static int modeNormal = 0;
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
    private static int stepCount;
    private static int pushCount;
    private static int exitActor = -1;
    private static int exitX;
    private static int exitY;
    private static int fallHeight;
    private static int liftHeight;
    private static int bossCell = -1;
    private static int bossState;

    private static int[] pairA;
    private static int pairCount;
    private static int[] crateActors;
    private static int aiCount;
    private static int[] bombCells;
    private static int[] bombFlags;
    private static int bombCount;
    private static int[] actionCells;
    private static int[] actionKeys;
    private static int actionCount;

    private static int dialogValue;
    private static int dialogDuration;
    private static int dialogDelay;
    private static int lastAction = -1;
    private static int lastActionLevel = 112;
    private static int aimMode = -1;
    private static boolean armedFlag;

    private static final int[] gateTiles = new int[]{73, 155};
    private static int[] gateStates;
    /**
     * collectibleMask, gateOpenTypes, hudTileA and gateSounds are parallel by index and must keep
     * the same length. Lookups take the first matching row, and a code of -1 matches row 0 here
     * rather than failing.
     */
    private static final int[] collectibleMask = new int[]{-1, 67, 112, 32, 85, 1, 0x0B, 2, 72, 0x97, 0xd9, 0xc7};
    private static final int[] gateOpenTypes = new int[]{80, 80, 64, 51, 34, 53, 43, 1, 105, 153, 152, 216};
    private static boolean[] collectedFlags;
    private static final int[] hudTileA = new int[]{121, 31, 111, 104, 111, 31, 111, 30, 30, 31, 111, 104};
    private static final int[] gateSounds = new int[]{106, 56, 105, 56, 105, 56, 106, -1, -1, 57, 57, 105};

    /**
     * Returns the direction 0..3 whose turn tile equals code, or -1.
     */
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
        // Each patrol re-reads the map only when its counter hits 0. That is every 11 moves at
        // either speed: 11 ticks at one move per tick, or 22 ticks moving only on even counter
        // values.
        for (int patrol = 0; patrol < coinCount; patrol++) {
            int coin;
            int slot = entityActor(coin = coinXs[patrol]);
            int layer = entityDir(coin);
            if (coinFlags[patrol] == 0) {
                setCellFromSpritePos(slot);
                int key;
                int keyIndex;
                // A turn tile under the patrol takes priority; the obstacle check runs only when
                // there is none.
                if ((keyIndex = indexOfLevelKey(key = getMapTile(playerX, playerY, cellZ))) != -1) {
                    setEntityDir(coin, keyIndex);
                } else {
                    int tile;
                    // The patrol is blocked by 253, by 254, or by any selectable tile other than
                    // 255.
                    if ((tile = getMapTile(playerX + dirDx[layer], playerY + dirDy[layer], cellZ)) == 253 || tile == 254
                            || tile != 255 && isSelectable(tile)) {
                        // Adding 2 before masking reverses direction, for example 1 (left) becomes
                        // 3 (right).
                        setEntityDir(coin, layer + 2 & 3);
                    }
                }
                // The counter is reloaded before the decrement below, so the first move happens on
                // the same tick.
                if (coinYs[patrol] == modeNormal) {
                    coinFlags[patrol] = 11;
                } else {
                    coinFlags[patrol] = 22;
                }
            }
            coinFlags[patrol]--;
            // For modeRun the move is skipped while the counter is odd.
            if (coinYs[patrol] != modeRun || (coinFlags[patrol] & 1) <= 0) {
                moveSpriteDir(slot, entityDir(coin), 1);
            }
        }
    }

    /**
     * When guardCell is full the request is ignored.
     */
    private static void spawnGuard(int actor, int dir) {
        if (guardCount >= guardCell.length) {
            return;
        }
        int frame;
        playEntityAnim(frame = allocSlot(actor), 4, dir, 4, true);
        guardCell[guardCount] = (short) frame;
        closedFlags[guardCount] = 0;
        // This raises the actor one unit before its cell is taken, so the paired sprite is placed
        // from the raised height.
        actorZ[actor]++;
        setCellFromPos(actorX[actor], actorY[actor], actorZ[actor]);
        distances[guardCount] = addSprite(16, playerX, playerY, cellZ);
        dropEntity(actor, distances[guardCount]);
        setBeanFlipped(distances[guardCount], true);
        guardCount++;
    }

    /**
     * Guards turn only on turn tiles, never on obstacles, and move one unit every tick.
     */
    private static void updateGuards() {
        for (int guard = 0; guard < guardCount; guard++) {
            int coin;
            int slot = entityActor(coin = guardCell[guard]);
            if (closedFlags[guard] == 0) {
                setCellFromSpritePos(slot);
                int key;
                int keyIndex;
                if ((keyIndex = indexOfLevelKey(key = getMapTile(playerX, playerY, cellZ))) != -1) {
                    setEntityDir(coin, keyIndex);
                }
                closedFlags[guard] = 11;
            }
            closedFlags[guard]--;
            moveSpriteDir(slot, entityDir(coin), 1);
            // This keeps the paired sprite from spawnGuard following the guard.
            dropEntity(slot, distances[guard]);
        }
    }

    /**
     * idle stays true for every mode except MODO_PUSH, so advancePhase resets the idle animation
     * while running or falling.
     */
    private static void runTurn() {
        boolean idle = true;
        switch (mode) {
            case MODO_PUSH:
                idle = handleIdle();
                break;
            case MODO_STADO:
                updateRun();
                break;
            case MODO_FALL:
                updateCountdown();
                break;
            case MODO_STEP:
                tryMoveAndFall();
                break;
            case MODO_PUSH_DIAGONAL:
                beginPush();
                break;
            case MODO_VIGILE:
                advanceAnimation();
                break;
            case MODO_STAIRS:
                beginSelection();
                break;
            default:
                break;
        }
        // Modes 4 to 6 skip placement, threat checks and idle timing for this tick.
        if (mode != MODO_PUSH_DIAGONAL && mode != MODO_VIGILE && mode != MODO_STAIRS) {
            placeTempEntity();
            dropEntity(activeEntity, pendingX);
            checkThreats();
            advancePhase(idle);
            updateStepping();
        }
    }

    /**
     * idle is false when handleIdle saw no movement input, so the counter only runs while the
     * player stands still.
     */
    private static void advancePhase(boolean idle) {
        if (!idle) {
            dialogTimer++;
            switch (dialogMode) {
                case 0:
                    // After 226 still ticks the player turns. If facing 2 or 3 toward a drop of
                    // four empty levels, or onto one of the listed tiles without bean 51 or 29,
                    // state 5 waits instead.
                    if (dialogTimer > 225) {
                        if (dialogValue != 0) {
                            dialogValue = 0;
                        }
                        dialogTimer = 0;
                        int layer;
                        if ((layer = entityDir(playerEntity)) == 3 || layer == 2) {
                            setCellFromSpritePos(activeEntity);
                            setNeighborCell(playerX, playerY, layer);
                            int px = playerX;
                            int py = playerY;
                            int pz = cellZ;
                            if (getMapTile(px, py, pz) == 255) {
                                if (getMapTile(px, py, pz - 1) == 255 && getMapTile(px, py, pz - 2) == 255
                                        && getMapTile(px, py, pz - 3) == 255) {
                                    dialogMode = 5;
                                    if (dialogValue != 0) {
                                        dialogValue = 0;
                                    }
                                    return;
                                }
                                // This stops at pz - 3 even when that level is also 255.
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
                                    dialogMode = 5;
                                    if (dialogValue != 0) {
                                        dialogValue = 0;
                                    }
                                    return;
                                }
                            }
                        }
                        // Facing is folded to 2 or 3 so states 1 to 4 only toggle between those
                        // two.
                        if (layer == 0) {
                            layer = 3;
                            setEntityDir(playerEntity, 3);
                        } else if (layer == 1) {
                            layer = 2;
                            setEntityDir(playerEntity, 2);
                        }
                        if (layer == 2) {
                            dialogMode = 1;
                            break;
                        }
                        dialogMode = 2;
                    }
                    break;
                // States 1 to 4 each last 76 ticks: 1 then 3 (face 3), then 2, then 4 (face 2),
                // then 1 again, so facing flips every 152 ticks.
                case 1:
                    if (dialogTimer > 75) {
                        dialogTimer = 0;
                        dialogMode = 3;
                    }
                    break;
                case 2:
                    if (dialogTimer > 75) {
                        dialogTimer = 0;
                        dialogMode = 4;
                    }
                    break;
                case 3:
                    if (dialogTimer > 75) {
                        dialogTimer = 0;
                        setEntityDir(playerEntity, 3);
                        dialogMode = 2;
                    }
                    break;
                case 4:
                    if (dialogTimer > 75) {
                        dialogTimer = 0;
                        setEntityDir(playerEntity, 2);
                        dialogMode = 1;
                    }
                    break;
                case 5:
                    if (dialogTimer > 75) {
                        dialogTimer = 0;
                        dialogMode = 0;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Any input returns the cycle to state 0 with a fresh count.
        dialogTimer = 0;
        dialogMode = 0;
    }

    /**
     * Both the level and the code must match in the same row.
     */
    private static int keyCombo(int code, int modifier) {
        for (int index = 0; index < gateOpenTypes.length; index++) {
            if (gateOpenTypes[index] == code && gateSounds[index] == modifier) {
                return hudTileA[index];
            }
        }
        return -1;
    }

    private static int keyDeltaFor(int code) {
        for (int index = 0; index < collectibleMask.length; index++) {
            if (collectibleMask[index] == code) {
                return gateOpenTypes[index];
            }
        }
        return -1;
    }

    private static int keyModifierFor(int code) {
        for (int index = 0; index < collectibleMask.length; index++) {
            if (collectibleMask[index] == code) {
                return gateSounds[index];
            }
        }
        return -1;
    }

    /**
     * This maps a code to the animFrameB entry of its direction, for example 56 (direction 3) to
     * 39.
     */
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
     * lastAction holds the current item; true means the press was used up, including when only a
     * message was shown.
     */
    private static boolean tryAction() {
        switch (lastAction) {
            case -1:
                // Entries consumed earlier are -1 and are skipped.
                for (int action = 0; action < actionCount; action++) {
                    if (actionCells[action] >= 0 && animFrameC[entityDir(playerEntity)] == actionKeys[action]
                            && canStepTo(activeEntity, actionCells[action], actionKeys[action])) {
                        showLevelMessage(keyCombo(currentLevel2, actionKeys[action]));
                        return true;
                    }
                }
                break;
            case 30:
                {
                    if (currentLevel2 != keyDeltaFor(lastActionLevel)) {
                        return false;
                    }
                    setCellFromSpritePos(activeEntity);
                    int layer = entityDir(playerEntity);
                    setNeighborCell(playerX, playerY, layer);
                    int px = playerX;
                    int py = playerY;
                    int pz = cellZ;
                    // The item acts only when the cell one level below the facing neighbour holds
                    // aimMode. The new sprite is placed at pz - 1 and then raised one unit.
                    if (isOccupiedBy(px, py, pz - 1, aimMode)) {
                        playSample(2);
                        for (int action = 0; action < collectibleMask.length; action++) {
                            if (collectibleMask[action] == lastActionLevel) {
                                collectedFlags[action] = true;
                            }
                        }
                        lastAction = -1;
                        int sprite = addSprite(30, px, py, pz - 1);
                        actorZ[sprite]++;
                        actorState3[sprite] = -10;
                        settleActor(sprite, false);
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
                        if (actionCells[action] < 0 || animFrameC[entityDir(playerEntity)] != actionKeys[action]
                                || !canStepTo(activeEntity, actionCells[action], actionKeys[action])) {
                            action++;
                            continue;
                        }
                        int key;
                        // A level or key mismatch still consumes the press and keeps the item;
                        // only 121 gets the level message.
                        if ((key = keyDeltaFor(lastActionLevel)) != currentLevel2) {
                            if (lastAction != 121) {
                                showInfoMessage(16);
                            } else {
                                showLevelMessage(keyCombo(currentLevel2, actionKeys[action]));
                            }
                            return true;
                        }
                        int keyModifier;
                        if ((keyModifier = keyModifierFor(lastActionLevel)) != actionKeys[action]) {
                            if (lastAction != 121) {
                                showInfoMessage(16);
                            } else {
                                showLevelMessage(keyCombo(currentLevel2, actionKeys[action]));
                            }
                            return true;
                        }
                        for (int index = 0; index < collectibleMask.length; index++) {
                            if (collectibleMask[index] == lastActionLevel) {
                                collectedFlags[index] = true;
                            }
                        }
                        // The cell must be read before removeSprite, since addSprite below places
                        // the new sprite at that same cell.
                        setCellFromSpritePos(actionCells[action]);
                        if (actionKeys[action] == 105) {
                            markAdjacentTiles(playerX + 1, playerY - 1, cellZ);
                            requestRepaint();
                        } else if (actionKeys[action] == 106) {
                            markAdjacentTiles(playerX - 1, playerY + 1, cellZ);
                            requestRepaint();
                        } else {
                            removeBean(actionCells[action], keyModifier, 1);
                        }
                        removeSprite(actionCells[action]);
                        int actionKey;
                        int sprite;
                        queueMove(sprite = addSprite(actionKey = actionKeyFor(actionKeys[action]), playerX, playerY, cellZ), actionKey);
                        if (actionKeys[action] == 105 || actionKeys[action] == 106) {
                            setBeanLocked(sprite, false);
                        } else {
                            placeBean(sprite, actionKey, 1);
                        }
                        // Clearing the entry stops this cell from being used again.
                        actionCells[action] = -1;
                        lastAction = -1;
                        playSample(3);
                        return true;
                    }
                    break;
                }
            // This needs a pairA actor directly below the player's own cell, not the facing
            // neighbour.
            case 112:
                {
                    setCellFromSpritePos(activeEntity);
                    int px = playerX;
                    int py = playerY;
                    int pz = cellZ;
                    for (int pair = 0; pair < pairCount; pair++) {
                        if (isOccupiedBy(px, py, pz - 1, pairA[pair])) {
                            playSample(2);
                            lastAction = -1;
                            int sprite = addSprite(112, px, py, pz);
                            for (int index = 0; index < gateTiles.length; index++) {
                                if (lastActionLevel == gateTiles[index]) {
                                    gateStates[index] = currentLevel2;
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
     * The order below decides nothing beyond the first hit, because catchPlayer runs at most once
     * per tick.
     */
    private static void checkThreats() {
        int keyed;
        for (int patrol = 0; patrol < coinCount; patrol++) {
            keyed = entityActor(coinXs[patrol]);
            if (threatens(activeEntity, keyed, 11, 11, 5)) {
                catchPlayer();
                return;
            }
        }
        for (int enemy = 0; enemy < enemyCount2; enemy++) {
            // Only enemies whose timer is negative can catch.
            if (enemyTimers[enemy] >= 0) {
                continue;
            }
            int index = entityActor(enemyIndex[enemy]);
            int w = 11;
            int h = 11;
            int layer;
            // The box doubles along the facing axis: 22 wide for direction 3, 22 tall for
            // direction 2, still centred on the enemy.
            if ((layer = entityDir(enemyIndex[enemy])) == 3) {
                w += 11;
            } else if (layer == 2) {
                h += 11;
            }
            if (threatens(activeEntity, index, w, h, 22)) {
                catchPlayer();
                return;
            }
        }
        int guard = 0;
        while (guard < guardCount) {
            int index = entityActor(guardCell[guard]);
            int layer = entityDir(guardCell[guard]);
            int w = 5;
            int h = 11;
            // Guards use a 5 x 11 box, turned to 11 x 5 when facing 0 or 2.
            if (layer == 0 || layer == 2) {
                w = 11;
                h = 5;
            }
            if (threatens(activeEntity, index, w, h, 11)) {
                catchPlayer();
                return;
            }
            guard++;
        }
        for (int bomb = 0; bomb < bombCount; bomb++) {
            if (bombFlags[bomb] != 0) {
                int index = entityActor(bombCells[bomb]);
                // The vertical reach grows as actorState3 drops, for example -10 gives 21.
                if (threatens(activeEntity, index, 11, 11, -actorState3[index] + 11)) {
                    catchPlayer();
                    return;
                }
            }
        }
        if (bossCell >= 0 && bossState == 0) {
            if (threatens(activeEntity, bossCell, 11, 11, 11)) {
                catchPlayer();
                return;
            }
        }
        if (activeIndex < 0) {
            return;
        }
        if (threatens(activeEntity, activeIndex, 11, 11, 33)) {
            catchPlayer();
            return;
        }
    }

    /**
     * This compares self's origin, not its centre, with other's centre; self's vertical extent is
     * actorHeights * 11.
     */
    private static boolean threatens(int self, int other, int w, int h, int range) {
        short ax = actorX[self];
        short ay = actorY[self];
        short az = actorZ[self];
        int aw = actorHeights[self] * 11;
        short bx = actorX[other];
        short by = actorY[other];
        short bz = actorZ[other];
        if (rectOverlap(ax, ay, az, aw, bx + (actorSizeX(other) >> 1), by + (actorSizeY(other) >> 1), bz, w, h, range)) {
            return true;
        }
        return false;
    }

    /**
     * x and y are tested against a box centred on (x2, y2); z uses the half-open spans [z1, z1 +
     * w1) and [z2, z2 + range).
     */
    private static boolean rectOverlap(int x1, int y1, int z1, int w1, int x2, int y2, int z2, int w2, int h2, int range) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        // With w2 = 11 the half width is 5: a dx of 5 still hits and 6 misses.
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

    /**
     * dir must be one of the codes moveDirFor knows (56, 57, 105, 106). True when self's centre
     * cell equals target's cell or is one step beyond it by the animFlipTable offset.
     */
    private static boolean canStepTo(int self, int target, int dir) {
        int px;
        int py;
        int pz;
        short ax = actorX[self];
        short ay = actorY[self];
        short az = actorZ[self];
        // Coordinates are copied out before setCellFromSpritePos overwrites the shared cell
        // fields.
        setCellFromPos(ax + (actorSizeX(self) >> 1), ay + (actorSizeY(self) >> 1), az);
        px = playerX;
        py = playerY;
        pz = cellZ;
        setCellFromSpritePos(target);
        if (px == playerX && py == playerY && pz == cellZ) {
            return true;
        }
        int d = moveDirFor(dir);
        int dx = animFlipTable[d * 2];
        int dy = animFlipTable[d * 2 + 1];
        if (px == playerX + dx && py == playerY + dy && pz == cellZ) {
            return true;
        }
        return false;
    }

    private static boolean canEvadeGuard(int self, int target) {
        return sequenceHits(self, target, animFrameB, blockedX, blockedY, blockedCount);
    }

    /**
     * target is a direction 0..3 that picks both the code and the offset. Only entries whose code
     * matches are tested, and the first same or adjacent cell wins.
     */
    private static boolean sequenceHits(int self, int target, int[] codes, int[] cellsA, int[] cellsB, int count) {
        int px;
        int py;
        int pz;
        short ax = actorX[self];
        short ay = actorY[self];
        short az = actorZ[self];
        setCellFromPos(ax + (actorSizeX(self) >> 1), ay + (actorSizeY(self) >> 1), az);
        px = playerX;
        py = playerY;
        pz = cellZ;
        int code = codes[target];
        for (int index = 0; index < count; index++) {
            if (code != cellsB[index]) {
                continue;
            }
            int cell;
            setCellFromSpritePos(cell = cellsA[index]);
            if (px == playerX && py == playerY && pz == cellZ) {
                return true;
            }
            int dx = animFlipTable[target * 2];
            int dy = animFlipTable[target * 2 + 1];
            if (px == playerX + dx && py == playerY + dy && pz == cellZ) {
                return true;
            }
        }
        return false;
    }

    private static boolean canTakeAction(int self, int target) {
        return sequenceHits(self, target, animFrameC, actionCells, actionKeys, actionCount);
    }

    /**
     * Returns false when no movement input was handled, which lets advancePhase count idle ticks.
     */
    private static boolean handleIdle() {
        boolean result = true;
        // The action fires only when keyState(4) is 1, and a press while dialogValue is set only
        // dismisses it.
        if (lastKey == 4) {
            if (keyState(4) != 1) {
                return false;
            }
            viewToggle = 0;
            if (dialogValue != 0) {
                dialogValue = 0;
                return true;
            }
            boolean acted;
            if (acted = tryAction()) {
                return true;
            }
            if (lastAction == 112) {
                dialogValue = 2;
                dialogDuration = 11;
                return true;
            }
            startRun();
        } else {
            // Keys map to directions: 0/6 to 0, 2/5 to 1, 1/7 to 2, 3/8 to 3.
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
                // Any other key, including the start value 15, is treated as no input, and the
                // player may fall.
                result = false;
                setCellFrame(playerEntity, 0);
                setCellDelay(playerEntity, 0);
                int drop;
                if (canDescend(activeEntity)) {
                    // slideSpriteBy returns a non-positive drop. A result of -7 lowers z by 7,
                    // while -12 exceeds 11 and resets instead.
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

    /**
     * The blocked checks come before pushing, so a matching guard or action cell only turns the
     * player or shows a message.
     */
    private static void moveActor(int dir) {
        int drop;
        // A dialog with delay left survives movement.
        if (dialogValue != 0 && dialogDelay <= 0) {
            dialogValue = 0;
        }
        viewToggle = 0;
        boolean movable;
        // On level 80 moving in direction 1, holding 121 starts state 9 with keys off; otherwise
        // only an info message is shown.
        if (!(movable = canMoveSprite(activeEntity, dir)) && canEvadeGuard(activeEntity, dir)) {
            if (currentLevel2 == 80 && dir == 1) {
                if (lastAction != 121) {
                    showInfoMessage(10);
                } else {
                    playMidi(0);
                    deathTimer = 0;
                    setKeysEnabled(false);
                    gameState = 9;
                }
            } else {
                turnTo(dir);
            }
            return;
        }
        if (!movable && canTakeAction(activeEntity, dir)) {
            showLevelMessage(keyCombo(currentLevel2, animFrameC[dir]));
            return;
        }
        pushActor(dir);
        // The same fall rule as in handleIdle applies: drops up to 11 are applied and larger ones
        // reset.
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
        // This starts the walk animation only if it isn't already running, so holding a key does
        // not restart it.
        if (!isCellActive(playerEntity)) {
            playEntityAnim(playerEntity, 0, dir, 1, true);
        }
        setEntityDir(playerEntity, dir);
        int result = 1;
        boolean movable;
        // result 0 means still blocked, 1 free, and 2 a crate was pushed, which skips the slide.
        if (!(movable = canMoveSprite(activeEntity, dir))) {
            result = 0;
            short ax = actorX[activeEntity];
            short ay = actorY[activeEntity];
            moveSpriteDir(activeEntity, dir, 1);
            actorHeights[activeEntity] = 1;
            for (int index = 0; index < aiCount; index++) {
                // Only crates whose base is at or below the player count. The player is probed one
                // step ahead with height 1.
                if (spritesOverlap(activeEntity, crateActors[index]) && actorZ[activeEntity] >= actorZ[crateActors[index]]) {
                    byte saved = actorHeights[crateActors[index]];
                    setCellFromSpritePos(crateActors[index]);
                    // The crate's tiles are set to 255 to test whether only the crate blocks the
                    // move, then written back as 254.
                    fillTiles(playerX, playerY, cellZ, saved, 255);
                    int px = playerX;
                    int py = playerY;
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
            // Position and the normal height 4 are restored whether or not a crate moved.
            actorX[activeEntity] = ax;
            actorY[activeEntity] = ay;
            actorHeights[activeEntity] = 4;
            if (result == 0) {
                short savedZ = actorZ[activeEntity];
                // A step up of 11 is tried and undone if still blocked. The byte cast truncates
                // the sum, so 120 + 11 becomes -125.
                actorZ[activeEntity] = (short) (byte) (savedZ + 11);
                if (!canMoveSprite(activeEntity, dir)) {
                    actorZ[activeEntity] = (short) (byte) savedZ;
                }
            }
        }
        if (result != 2) {
            trySlideAround(activeEntity, dir, 1);
        }
    }

    /**
     * Nothing happens unless canAscend allows it; the rise then lasts up to 11 ticks.
     */
    private static void startRun() {
        if (!canAscend(activeEntity)) {
            return;
        }
        mode = MODO_STADO;
        riseTimer = 11;
        int layer = entityDir(playerEntity);
        playEntityAnim(playerEntity, 0, layer, 1, true);
    }

    /**
     * Each tick rises by the slide result and steps forward, and it ends early when probing 2 down
     * returns -1.
     */
    private static void updateRun() {
        if (riseTimer > 0) {
            int slide = slideSpriteBy(activeEntity, 2);
            moveSprite(activeEntity, 0, 0, slide);
            stepCell(entityDir(playerEntity));
            riseTimer--;
        }
        if (slideSpriteBy(activeEntity, -2) == -1 || riseTimer == 0) {
            startResting();
        }
    }

    /**
     * Unlike pushActor, this neither pushes crates nor steps up.
     */
    private static void stepCell(int dir) {
        if (!isCellActive(playerEntity)) {
            playEntityAnim(playerEntity, 0, dir, 1, true);
        }
        setEntityDir(playerEntity, dir);
        if (canMoveSprite(activeEntity, dir)) {
            moveSpriteDir(activeEntity, dir, 1);
        }
    }

    /**
     * The MODO_FALL countdown is started with 11 ticks.
     */
    private static void startResting() {
        mode = MODO_FALL;
        riseTimer = 11;
    }

}
