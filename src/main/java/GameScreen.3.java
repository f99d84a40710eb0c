import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static GameMidlet currentScreen;
    public static final String[] levelNames = {"animales", "animales2", "gorila", "leon", "pack", "pparedA", "pparedB", "pparedC", "menu"};
    public static int currentLevel;
    public static short[] lineFlags;
    private static int loadSlot;
    public static int currentLevel2 = -1;
    private static final String[] soundNames = {"muerte", "mono", "bell", "switch", "splash", "muevocaja", "gunshot"};
    public static final int soundCount = soundNames.length;
    public static int[] highScores;
    public static int selectedIndex = -1;
    public static int screenWidth;
    public static int lineHeight = 10;
    private static short[] cellValues2;
    private static boolean[] flagTable;
    private static boolean paused = false;
    public static short[] cellValues;
    public static byte[] beanAnchorY;
    public static short[] beanSprite;
    public static byte[] beanPalette;
    public static short[] beanOrder;
    public static byte[] beanFrame;
    public static byte[] beanLayerA;
    public static byte[] actorSlots;
    public static byte[] actorState3;
    public static byte[] bombX;
    public static byte[] actorTimer2;
    private static short[] linkTable;
    private static int tickCount = 0;
    /**
     * 15 stands for no key pressed. The state handlers test for it.
     */
    public static byte lastKey = 15;
    private static long lastFrameTime = 0;
    public static boolean escapePressed = false;
    private static short[] tileStates;
    private static ImageBank[] imageBanks;
    private static boolean ready = false;
    public static boolean soundOn = false;
    private static boolean musicLoaded;
    public static int mapHeight;
    public static int lives;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int viewHeight = 88;
    private static int viewTop;
    public static int playerY;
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
    private static final String[] imageNames = {"logo-ebrain", "LOGOS", "portada", "pfinal"};
    private static int gameState;
    private static int dialogState;
    private static Image background;
    private static boolean introPending = true;
    private static boolean dialogPending = true;
    private static boolean menuPending = true;
    private static int difficulty;
    private static boolean cheatsOn;
    private static int activeTimer;
    private static int bossHealth;
    private static int bossTimer;
    private static boolean bossActive = true;
    private static final int[] bossStates = {0, 1, 2};
    private static final short[] bossDamage = {8, 4, 0, 40, 32};
    private static int animStep = 0;
    private static int creditsTimer;
    private static int creditsIndex;
    private static boolean creditsDone;
    private static int[] creditsLines;
    private static int hitCounter;
    private static boolean cheatActive;
    /**
     * An empty list unloads every bank. menuBanks keeps only bank 8.
     */
    private static final byte[] noBanks = new byte[0];
    private static final byte[] menuBanks = {8};
    private static int cameraY;
    private static int savedIndex = 3;
    private static int moveCount = 0;
    private static int pushCount = 0;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int guardIndex;
    private static int guardTimer;
    private static int actorCount;
    private static int patrolIndex;
    private static int triggerIndex;
    private static int turnTimer;
    private static int pendingIndex = -1;
    private static int chaserTimer;
    private static int bossStep;
    private static int aiTimer;
    private static int aiTarget;
    private static int dialogMode;
    private static int dialogValue;
    private static int dialogTimer;
    private static int lastAction = -1;

    private static void advanceCell(int idx) {
        if (cellAnimIds[idx] < 0) {
            return;
        }
        int frame = cellFrames[idx];
        int anim = cellAnimIds[idx];
        int delay = cellDelays[idx];
        int timer = cellTimers[idx];

        // A delay of 0 freezes the cell. The timer stays at 0 and the else branch refreshes the
        // same frame every tick.
        if (timer > 0) {
            timer--;
        }
        if (timer <= 0 && delay > 0) {
            int count = countAnimFrames(anim);
            // countAnimFrames must return at least 1, or this modulo throws.
            frame = (frame + 1) % count;
            // A non-looping animation stops on its last frame. The id becomes -1 and the bean is
            // not refreshed, so it keeps showing the last frame.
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

    /**
     * Resets the timer too, so the next frame change waits the full new delay. Values are stored
     * as bytes, so they must fit in -128..127.
     */
    private static void setCellDelay(int idx, int delay) {
        cellDelays[idx] = (byte) delay;
        cellTimers[idx] = (byte) delay;
    }

    /**
     * Active only while an animation is assigned and the delay is nonzero. A zero delay counts as
     * paused.
     */
    private static boolean isCellActive(int idx) {
        if (cellAnimIds[idx] < 0) {
            return false;
        }
        if (cellDelays[idx] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Wraps the frame into the animation's length: frame 7 of a 5-frame animation becomes 2. The
     * bean is not refreshed here.
     */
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
        // frameTable holds 5 shorts per animation. Entry 4 is the start in animFrames (see
        // getAnimStart), and cellOffsets picks one of the others. For animation 3 with offset 2
        // this reads frameTable[17].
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
            // -1 marks an unused cell.
            if (beanIdx != -1) {
                advanceCell(i);
            }
        }
    }

    private static int getAnimStart(int animIdx) {
        return frameTable[animIdx * 5 + 4];
    }

    /**
     * Counts frames from the start up to the -1 terminator or the end of the array. With
     * animFrames {4,5,6,-1} and start 0 the result is 3.
     */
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
        creditsLines = new int[4];
        loadTextData();
        background = loadImage(0);
        dialogState = 0;
        // Starts at the first splash screen. dialogState is that screen's tick counter.
        gameState = 7;
    }

    private static void updateState() {
        switch (gameState) {
            case 13:
                handleToggleKeys();
                break;
            case 10:
                creditsTimer -= 5;
                // Ends only on an exact 0, so creditsTimer must stay a multiple of 5. State 9
                // steps it up by 5 and state 10 steps it back down.
                if (creditsTimer == 0) {
                    gameState = 11;
                }
                break;
            case 6:
                handleOptionKeys();
                break;
            case 8:
                dialogState++;
                // 15 means no key is held. A splash ends after 45 ticks or on any key. The old
                // image is dropped and the collector runs before the next image loads, so both are
                // never held at once.
                if (dialogState > 45 || lastKey != 15) {
                    background = null;
                    System.gc();
                    background = loadImage(2);
                    gameState = 6;
                }
                break;
            case 3:
                if (lastKey == 0) {
                    // The & 0xF wraps both ways: 15 + 1 becomes 0, and 0 - 1 becomes 15.
                    bossTimer = ++bossTimer & 0xF;
                    break;
                }
                if (lastKey == 1) {
                    bossTimer = --bossTimer & 0xF;
                    break;
                }
                if (lastKey == 3) {
                    bossHealth = ++bossHealth & 0xF;
                    break;
                }
                if (lastKey == 2) {
                    bossHealth = --bossHealth & 0xF;
                    break;
                }
                if (lastKey == 4) {
                    // Cell index is Y * 16 + X, so X 3 and Y 2 warp to cell 35. Both values stay
                    // in 0..15.
                    warpToCell((bossTimer * 16) + bossHealth);
                    setKeysEnabled(true);
                    gameState = 1;
                }
                break;
            case 0:
                handleMenuKeys();
                break;
            case 5:
                // difficulty is reused as the loading step counter, so it must restart at 0 before
                // state 4.
                difficulty = 0;
                gameState = 4;
                break;
            case 7:
                dialogState++;
                if (dialogState > 45 || lastKey != 15) {
                    background = null;
                    System.gc();
                    background = loadImage(1);
                    dialogState = 0;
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
                    highScores[0] = 0;
                    animStep = 0;
                    gameState = 0;
                }
                break;
            case 9:
                creditsTimer += 5;
                // currentLevel is used here as the screen height, as in the paint code. With a
                // height of 160 the black band grows to 165, covering the whole screen before the
                // final image loads.
                if (creditsTimer >= currentLevel + 5) {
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
                // Keys 12 and 13 open the in-game menu instead of running a game tick.
                if (lastKey != 13) {
                    if (lastKey != 12) {
                        // The dialog timer counts down only while a dialog is shown.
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
                        updateChaser();
                        updateBoss();
                        restorePending();
                        updateAi();
                        updateCells();
                        break;
                    }
                }
                openMainMenu();
                break;
            case 2:
                recordKey();
                if (lastKey == 1) {
                    activeTimer = ++activeTimer % bossStates.length;
                    // bossActive is the repaint flag for the in-game menu. drawMenuList clears it
                    // after drawing.
                    bossActive = true;
                    break;
                }
                if (lastKey == 0) {
                    if (activeTimer == 0) {
                        activeTimer = bossStates.length - 1;
                    } else {
                        activeTimer--;
                    }
                    bossActive = true;
                    break;
                }
                if (lastKey != 4) {
                    if (lastKey != 12) {
                        break;
                    }
                }
                switch (activeTimer) {
                    case 0:
                        setKeysEnabled(true);
                        gameState = 1;
                        break;
                    case 1:
                        // savedIndex of 0 moves to the next level. Otherwise the saved state is
                        // reloaded, but the current savedIndex is carried over the load so the
                        // load does not overwrite it.
                        if (savedIndex == 0) {
                            advanceLevel();
                        } else {
                            int kept = savedIndex;
                            loadGameState();
                            savedIndex = kept;
                            loadLevel(selectedIndex, cameraY);
                        }
                        setKeysEnabled(true);
                        gameState = 1;
                        break;
                    case 2:
                        // Same reload as entry 1, but it then saves and returns to the main menu.
                        // Buffers and banks are freed before the menu bank loads, and the cursor
                        // is put on the second item.
                        if (savedIndex == 0) {
                            advanceLevel();
                        } else {
                            int kept = savedIndex;
                            loadGameState();
                            savedIndex = kept;
                        }
                        saveGameState();
                        releaseBackBuffer();
                        unloadUnusedBanks(menuBanks);
                        System.gc();
                        loadBanksFor(menuBanks);
                        background = loadImage(2);
                        selectImageBank(8);
                        animStep = 1;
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
        // four keys pressed. hitCounter is reset by openMainMenu, so only keys pressed during this
        // menu visit count.
        if (hitCounter == creditsLines.length) {
            for (int i = 1; i < creditsLines.length; i++) {
                creditsLines[i - 1] = creditsLines[i];
            }
            hitCounter--;
        }

        creditsLines[hitCounter] = lastKey;
        hitCounter++;
        if (hitCounter != creditsLines.length) {
            return;
        }

        // Sequence 6,7,8,5 opens the coordinate screen. It starts from selectedIndex split into
        // nibbles, the inverse of the warp formula: 0x23 gives X 3, Y 2.
        if (matchKeySequence(6, 7, 8, 5)) {
            bossTimer = (selectedIndex & 0xF0) >> 4;
            bossHealth = selectedIndex & 0x0F;
            gameState = 3;
            return;
        }
        // The reversed sequence toggles cheatActive and resumes play straight away.
        if (matchKeySequence(5, 8, 7, 6)) {
            cheatActive = !cheatActive;
            setKeysEnabled(true);
            gameState = 1;
        }
    }

    /**
     * Needs creditsLines to hold at least four entries. initResources sizes it to exactly four.
     */
    private static boolean matchKeySequence(int k1, int k2, int k3, int k4) {
        if (creditsLines[0] == k1) {
            if (creditsLines[1] == k2) {
                if (creditsLines[2] == k3) {
                    return (creditsLines[3] == k4);
                }
            }
        }
        return false;
    }

    private static void paintState(Graphics g) {
        switch (gameState) {
            case 13:
                // The continue dialog repaints only after a change sets dialogPending.
                if (dialogPending) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, currentLevel);
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
                    g.drawImage(background, screenWidth >> 1, currentLevel >> 1, 3);
                    drawDialog(g, 15, !cheatsOn);
                    dialogPending = false;
                    break;
                }
                break;
            case 10:
                g.drawImage(background, screenWidth >> 1, currentLevel >> 1, 3);
                g.setColor(0, 0, 0);
                // The black band shrinks by 5 rows per tick, revealing the image from the bottom
                // up.
                g.fillRect(0, 0, screenWidth, creditsTimer);
                break;
            case 2:
                drawMenuList(g);
                break;
            case 6:
                if (introPending) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, currentLevel);
                    g.drawImage(background, screenWidth >> 1, currentLevel >> 1, 3);
                    drawDialog(g, 3, soundOn);
                    introPending = false;
                    break;
                }
                break;
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, currentLevel);
                g.drawImage(background, screenWidth >> 1, currentLevel >> 1, 3);
                drawMenuItems();
                break;
            case 5:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, currentLevel);
                g.drawImage(background, screenWidth >> 1, currentLevel >> 1, 3);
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
                g.fillRect(0, 0, screenWidth, currentLevel);
                g.drawImage(background, screenWidth >> 1, currentLevel >> 1, 3);
                break;
            case 4:
                drawProgressBar(g);
                break;
            case 11:
                g.drawImage(background, screenWidth >> 1, currentLevel >> 1, 3);
                break;
            case 12:
                if (menuPending) {
                    int marginX = 10;
                    int marginY = 10;

                    // Screens larger than 128 on both sides get a centred 200 x 200 box. A width
                    // of 240 gives marginX 20. Smaller screens use the full area.
                    if (screenWidth > 128 && currentLevel > 128) {
                        if (screenWidth > 200) {
                            marginX = (screenWidth - 200) >> 1;
                        }
                        if (currentLevel > 200) {
                            marginY = (currentLevel - 200) >> 1;
                        }
                    } else {
                        marginX = 0;
                        marginY = 0;
                    }

                    int contentX = marginX + 10;
                    int contentY = marginY + 10;
                    g.setColor(0, 0, 0);
                    g.fillRect(marginX, marginY, screenWidth - (marginX << 1), currentLevel - (marginY << 1));
                    int spriteW = getFrameX(24, 0);
                    int spriteH = getFrameY(24, 0);
                    setTextStyle((byte) 1);
                    // Returns true when the current page is the last one. That blocks paging
                    // forward and hides the forward arrow.
                    creditsDone = drawWrappedText(contentX, contentY, screenWidth - (contentX << 1), (currentLevel - (contentY << 1)) - (spriteH * 3), 17, 41, creditsIndex);
                    drawBuffer[0] = 24;
                    drawBuffer[1] = 0;
                    drawBuffer[2] = 0;
                    drawBuffer[3] = -1;
                    if (creditsIndex != 0) {
                        drawSpriteFrame((screenWidth >> 1) - (spriteW >> 1), (currentLevel - marginY) - spriteH - 3, drawBuffer);
                    }
                    if (!creditsDone) {
                        drawBuffer[0] = 12;
                        drawSpriteFrame((screenWidth >> 1) + (spriteW >> 1), ((currentLevel - marginY) - spriteH) - 1, drawBuffer);
                    }
                    // This screen is repainted only after a page change sets menuPending.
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
                    drawMessageBox(g, dialogValue);
                }
                break;
        }
    }

    private static void openMenuIfPlaying() {
        if (gameState == 1) {
            openMainMenu();
        }
    }

    /**
     * Disables game keys, puts the cursor on the first entry, requests a repaint and clears the
     * key history used by the codes.
     */
    private static void openMainMenu() {
        setKeysEnabled(false);
        activeTimer = 0;
        bossActive = true;
        hitCounter = 0;
        gameState = 2;
    }

    private static final void handleMenuKeys() {
        switch (lastKey) {
            case 12:
            case 13:
            case 4:
                // bossDamage holds the sprite id of each main menu item. animStep is the cursor
                // into it, so the action depends on the id, not the position.
                switch (bossDamage[animStep]) {
                    case 32:
                        escapePressed = false;
                        break;
                    case 4:
                        cheatsOn = true;
                        gameState = 5;
                        break;
                    case 8:
                        cheatsOn = false;
                        // A nonzero highScores[0] asks whether to continue (state 13). Otherwise
                        // loading starts directly.
                        if (highScores[0] == 0) {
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
                // Left and right only act on the sound item.
                if (bossDamage[animStep] == 40) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        playMidi(0);
                    } else {
                        stopMidi(0);
                    }
                }
                break;
            case 2:
                // The cursor wraps across all five items.
                animStep--;
                if (animStep < 0) {
                    animStep = bossDamage.length - 1;
                }
                break;
            case 3:
                animStep++;
                if (animStep > bossDamage.length - 1) {
                    animStep = 0;
                }
                break;
        }
    }

    private static final void drawMenuItems() {
        int[] frame = {bossDamage[animStep], 0, 0};
        int centerX = screenWidth >> 1;
        drawSpriteFrame(centerX, 10, frame);

        centerX = screenWidth >> 1;
        frame[0] = 20;
        drawSpriteFrame(centerX + 42, 13, frame);

        frame[0] = 16;
        drawSpriteFrame(centerX - 42, 13, frame);

        // Sprite 36 or 28 overlays the sound item to show whether sound is on.
        if (bossDamage[animStep] == 40) {
            frame[0] = soundOn ? 36 : 28;
            frame[2] = 0;
            drawSpriteFrame(centerX + 9, 14, frame);
        }
    }

    /**
     * Index 2 loads "/portada.png". Returns null when the resource cannot be read.
     */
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
                // There are only two choices, so any arrow key toggles between them.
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
        // item when saved progress exists (highScores[0] nonzero).
        if (gameState == 0) {
            loadBanksFor(menuBanks);
            selectImageBank(8);
            if (highScores[0] == 0) {
                animStep = 0;
            } else {
                animStep = 1;
            }
        }
    }

    private static void handleToggleKeys() {
        switch (lastKey) {
            case 0:
            case 1:
            case 2:
            case 3:
                cheatsOn = !cheatsOn;
                dialogPending = true;
                break;
            case 4:
                gameState = 5;
                break;
            case 12:
                cheatsOn = false;
                gameState = 5;
                break;
            case 13:
                cheatsOn = true;
                gameState = 5;
                break;
        }
    }

    private static void drawDialog(Graphics g, int messageIndex, boolean selectAlt) {
        // The message index is cast to byte, so it must fit in -128..127.
        int[] msgIndexBuf = {(byte) messageIndex};

        // The dialog band sits 9 pixels above the bottom and is 35 pixels tall. With a height of
        // 160 it spans rows 116 to 151.
        int dialogY = currentLevel - 9 - 5 - 15 - 10 - 5;
        g.setColor(0, 0, 0);
        g.fillRect(0, dialogY, screenWidth, currentLevel - 9 - dialogY);

        dialogY += 5;

        setTextStyle((byte) 0);
        int textWidth = measureMaxWidth(msgIndexBuf);
        drawLine((screenWidth >> 1) - (textWidth >> 1), dialogY, messageIndex);

        dialogY += 15;

        // The option drawn after setTextStyle(1) is highlighted. When selectAlt is true, text 4 on
        // the left is highlighted.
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
        if (!bossActive) {
            return;
        }
        int menuWidth = measureMaxWidth(bossStates) + 20;
        // Each entry takes lineHeight + 2 plus one extra lineHeight of padding. With lineHeight 10
        // the list is 46 pixels tall.
        int menuHeight = bossStates.length * (lineHeight + 2) + lineHeight;

        int menuX = (screenWidth - menuWidth) / 2;
        int menuY = (currentLevel - menuHeight) / 2;

        g.setColor(0x1A68F7);
        g.drawRect(menuX - 2, menuY - 2, menuWidth + 2, menuHeight + 2);
        g.drawRect(menuX - 1, menuY - 1, menuWidth + 1, menuHeight + 1);
        g.setColor(0, 0, 0);
        g.fillRect(menuX, menuY, menuWidth, menuHeight);

        int optionY = menuY + lineHeight / 2;
        setTextStyle((byte) 1);
        // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2, which
        // centres the line. measureLine gets the index and drawLine gets bossStates[i]; they name
        // the same text only because bossStates[i] == i.
        drawLine(screenWidth - measureLine(activeTimer) >> 1, optionY + (lineHeight + 2) * activeTimer, bossStates[activeTimer]);
        setTextStyle((byte) 0);
        for (int i = 0; i < bossStates.length; i++) {
            if (i != activeTimer) {
                int lineWidth = measureLine(i);
                drawLine(screenWidth - measureLine(i) >> 1, optionY + (lineHeight + 2) * i, bossStates[i]);
            }
        }
        bossActive = false;
    }

    private static void drawCoordinates(Graphics g) {
        g.setClip(0, 0, screenWidth, currentLevel);
        int centerX = screenWidth >> 1;
        int centerY = currentLevel >> 1;
        g.setColor(255, 255, 255);
        // Anchor 17 is HCENTER | TOP.
        g.drawString(new StringBuffer().append("X ").append(bossHealth).append(" Y ").append(bossTimer).toString(), centerX, centerY, 17);
    }

    private static void drawSelectedSprite(Graphics g) {
        if (lastAction == -1) {
            return;
        }
        g.setClip(0, 0, screenWidth, currentLevel);
        int beanIdx = lastAction;
        short spriteId = beanSprite[beanIdx];
        byte bankIndex = beanPalette[beanIdx];
        // The bean's palette byte selects which image bank the sprite is drawn from.
        selectImageBank(bankIndex);

        int spriteW = getFrameX(spriteId, 0);
        int spriteH = getFrameY(spriteId, 0);

        drawBuffer[0] = spriteId;
        drawBuffer[1] = 0;
        drawBuffer[2] = 0;
        drawBuffer[3] = -1;
        // Adding half the sprite size keeps the sprite 4 pixels from the top-left corner.
        drawSpriteFrame((spriteW >> 1) + 4, (spriteH >> 1) + 4, drawBuffer);
    }

    private static void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, currentLevel);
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
        // Draws text line savedIndex + 6, so a savedIndex of 3 draws line 9.
        drawLine(screenWidth - 7, spriteH - 7, savedIndex + 6);
    }

    private static void handleLoading() {
        // One step per tick, so the progress bar repaints between the slow steps.
        switch (difficulty) {
            case 0:
                stopMidi(0);
                difficulty++;
                break;
            case 1:
                unloadBanksFor(menuBanks);
                background = null;
                System.gc();
                difficulty++;
                break;
            case 2:
                setKeysEnabled(true);
                difficulty++;
                break;
            case 3:
                // Only a continue (cheatsOn) with a nonzero highScores[0] restores the saved
                // state. Every other path starts a fresh game and saves it immediately.
                if (cheatsOn) {
                    if (highScores[0] == 0) {
                        resetGameState();
                        saveGameState();
                    } else {
                        loadGameState();
                    }
                } else {
                    resetGameState();
                    saveGameState();
                }
                loadLevel(selectedIndex, cameraY);
                difficulty++;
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
        // 23 pixels per step. Step 4 fills the whole 92-pixel bar.
        g.fillRect(centerX - 46, 12, 23 * difficulty, 4);
    }
}
