import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * All level, sprite and drawing state is static, so one map is live at a time. Bean ids 0..255 are
 * kept in signed bytes as id-128. Stored values 125 and above (ids 253..255) mark empty cells and
 * are never drawn.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public static int lineHeight=10;
	public static final int HEIGHT_STEP = 11;
	private static final int TILE_LEFT_OFFSET=22;

	static public final String[] levelNames = {
	"animales",//0
	"animales2",//1
	"gorila",//2
	"leon",//3
	"pack",//4
	"pparedA",//5
	"pparedB",//6
	"pparedC",//7
	"menu"};//8
	public static int currentLevel=0;
	private static GameScreen instance;
	private static int tickCounter = 0;
	private static long fpsWindowStart = 0L;
	private static long lastFrameTime = 0L;
	private static Random random;
	public static byte lastKey = 15;
	private static boolean[] cellFlags;
	private static short[] tileStates;
	private static boolean[] hiddenFlags;
	private static boolean paused = false;
	private static int[] cellCache = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static int mapX;
	private static int mapY; 
	private static short[] cellValues2;
	private static short[] frameOffsets; private static byte[] cellFlags2;
	public static short[] lineFlags;
	private static boolean running = false;
private static final String[] beanNames = { "bean0" };
public static final int beanCount = beanNames.length;
public static int selectedIndex = -1;
private static boolean[] midiLoaded;
private static int cameraX2;
private static int cameraY2;
private static int cameraShakeX;
private static int cameraH;
private static boolean dirty;
public static final int[] dirDy = { -1, 0, 1, 0 };
public static int lives;
public static int mapHeight;
public static int mapDepth;
public static int actorY2;
public static int actorFrame;
public static int actorState2;
public static byte[] mapData;
public static byte[] levelFlags;
public static int currentLevel2 = -1;
private static int mapRight;// largest screen x of a drawn cell
private static int mapLeft;// smallest screen x of a drawn cell
private static int deathTimer;// largest screen y of a drawn cell
private static int cameraMode;
private static int centerY = 88;
private static int mapTop;// smallest screen y of a drawn cell
private static byte[] cellOwner;
private static byte[] cellOwnerDepth;
private static byte[] cellOwnerAlt;
public static byte[] beanFlags;
public static byte[] beanOffsetX;
public static byte[] beanOffsetY;
public static byte[] beanAnchorX;
public static byte[] beanAnchorY;
public static short[] beanSprite;
public static byte[] beanPalette;
public static short[] beanOrder;
public static byte[] beanFrame;
public static byte[] spriteFlags;
public static short[] actorX;
public static short[] actorY;
public static short[] actorZ;
public static byte[] beanLayerA;
public static byte[] actorSlots;
public static byte[] actorState3;
public static byte[] beanRank;
private static byte[] bonusData;
private static short[] bonusOffsets;
private static short[] bonusIndex;
private static short[] animStarts;
private static short lastDirection;
private static boolean gameOver;
private static Graphics backBufferGraphics;

private static int drawCount = 0;
private static byte[] doorData;
private static byte[] doorFlags;
private static byte[] drawDepth;
private static byte[] drawColumn;
private static byte[] drawFrame;
private static boolean needsRedraw;
public static int playerX;
public static int playerY;
public static int cellZ;

public static int cursorScreenX;
public static int cursorScreenY;
// Bounds array filled by updateFrameBounds
public static int[] spriteBounds = { 0, 0, 0, 0 };
// RGB for the background fill in paintView
private static int[] fillRgb = { 0, 0, 0 };
public static int[] drawBuffer;


/**
 * Redraws every queued entry, then empties the queue. The camera is zeroed so paintView's
 * screen-to-cell conversion works in unshifted coordinates. It is restored afterwards.
 */
private static void drawVisibleBeans() {
    int i = 0;
    int savedCamX = cameraX2;
    int savedCamY = cameraY2;
    cameraX2 = 0;
    cameraY2 = 0;

    byte currentPalette = -1;

    while (i < drawCount) {
        byte colIdx = drawColumn[i];
        // Entries of 125 and above are empty markers with nothing to draw.
        if (colIdx < 125) {
            int mappedCol = colIdx + 128;
            
            int beanId = mappedCol;
            if (beanSprite[beanId] >= 0) {
            	int doorValue = doorData[i];
                int doorFlag = doorFlags[i];
                int depth = drawDepth[i];
                
                cellToPixel(doorValue, doorFlag);
                int sx = cursorScreenX + beanOffsetX[beanId];
                // Each layer lifts a sprite 11 px. The extra 11 matches the HEIGHT_STEP that
                // paintView adds to baseY, so both paths place the sprite at the same spot.
                int sy = cursorScreenY + 11 + beanOffsetY[beanId] - 11*depth ;


                drawBuffer[0] = beanSprite[beanId];
                drawBuffer[1] = drawFrame[i];

                byte flags = beanFlags[beanId];
                int transformFlags = 0;

                // These are the same flip adjustments paintView makes, so the redrawn rectangle
                // covers exactly what was drawn there.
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

                // The image bank is switched only when the palette differs from the previous
                // entry.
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
// cursorX works out to targetX, and cursorY to targetY. So paintView gets equal clip and world
// positions and repaints only this sprite's rectangle.
int cursorX = mapLeft + (relLeft);
int cursorY = mapTop + (relTop);

                // Redraw the map area covered by this sprite
                paintView(backBufferGraphics, relLeft, relTop, cursorX, cursorY, cellSizeX, cellSizeY);
            }
        }
        i++;
    }

    cameraX2 = savedCamX;
    cameraY2 = savedCamY;
    // Emptied here so the next pass does not repeat these entries.
    drawCount = 0;
}

private static void requestRepaint() {
    needsRedraw = true;
}

/**
 * Stores value-128, so setCell(255, ...) writes 127, the empty marker. owner is the layer that
 * getCell and paintView compare against. depth is later drawn as the sprite frame.
 */
private static void setCell(int value, int depth, int x, int y, int owner) {
    int idx = x + y * lives;
    cellOwner[idx] = (byte)(value - 128);
    cellOwnerDepth[idx] = (byte)owner;
    cellOwnerAlt[idx] = (byte)depth;
}

/**
 * Returns 255 (empty) when the cell is held at a different layer than owner.
 */
private static int getCell(int x, int y, int owner) {
    int idx = x + y * lives;
    if (cellOwnerDepth[idx] != owner) {
        return 255;
    }
    return cellOwner[idx] + 128;
}


/**
 * The caller keeps drawCount within the arrays. x, y and z are stored as bytes, so they must fit
 * in -128..127.
 */
private static void addDrawEntry(int beanId, int frame, int x, int y, int z) {
    doorData[drawCount] = (byte)x;
    doorFlags[drawCount] = (byte)y;
    drawDepth[drawCount] = (byte)z;
    drawColumn[drawCount] = (byte)(beanId - 128);
    drawFrame[drawCount] = (byte)frame;
    drawCount++;
}

/**
 * flags 0: the bean is kept in bonusData and gets 0x80, so animateBeans swaps it into mapData.
 * Otherwise it is written to cellOwner with its frame. Both paths queue a redraw and set 0x04.
 */
private static void placeBean(int index, int beanId, int flags) {
    setCellFromSpritePos(index);
    if (flags == 0) {
        addDrawEntry(beanId, 0, playerX, playerY, cellZ);
        setBeanMirrored(index, true);
        bonusData[index] = (byte)(beanId - 128);
    } else {
        addDrawEntry(beanId, beanFrame[index], playerX, playerY, cellZ);
        setCell(beanId, beanFrame[index], playerX, playerY, cellZ);
    }
    setBeanLocked(index, false);
}

/**
 * Reverse of placeBean: clears 0x80, or empties the owner cell with setCell(255, ...). Both paths
 * clear 0x04.
 */
private static void removeBean(int index, int beanId, int flags) {
    setCellFromSpritePos(index);
    if (flags == 0) {
        addDrawEntry(beanId, 0, playerX, playerY, cellZ);
        setBeanMirrored(index, false);
    } else {
        addDrawEntry(beanId, beanFrame[index], playerX, playerY, cellZ);
        setCell(255, 0, playerX, playerY, cellZ);
    }
    setBeanLocked(index, true);
}


private static void animateBeans() {
    int i = 0;
    while (i < 20) {
        // spriteFlags are signed bytes, so "> 0" is false once 0x80 is set. Only sprites with both
        // 0x10 and 0x80 reach the swap.
        if ((spriteFlags[i] & 0x10) == 0 || spriteFlags[i] > 0) {
            i++;
        } else {
            setCellFromSpritePos(i);
            if (isInsideMap(playerX, playerY, cellZ)) {
                // Swap the bean's stored cell value with the map cell
                int idx = mapIndex(playerX, playerY, cellZ);
                // A swap rather than a copy, so running it twice restores both values.
                int temp = (byte)bonusData[i];
                bonusData[i] = (byte)mapData[idx];
                mapData[idx] = (byte)temp;
            }
            i++;
        }
    }
}

/**
 * Centers on cameraShakeX/cameraH. When dirty, it then fits the camera to the level's drawn
 * bounds.
 */
private static void centerView(int viewWidth, int viewHeight) {
    cameraX2 = -cameraShakeX + (viewWidth >> 1);
    cameraY2 = -cameraH + (viewHeight >> 1);
    int i;
    if (dirty) {
        int mapWidth = mapRight - mapLeft;
        int offsetX = viewWidth - mapWidth;
        if (viewWidth >= mapWidth) {
            // The level fits: center its extent in the view.
            cameraX2 = (offsetX >> 1) - mapLeft;
        } else {
            // The level is wider than the view. First close a gap at the right edge, then one at
            // the left. The left check runs last, so it wins.
            i = viewWidth - (cameraX2 + mapRight);
            if (i > 0) {
                cameraX2 += i;
            }
            i = cameraX2 + mapLeft;
            if (i > 0) {
                cameraX2 -= i;
            }
        }
        // The vertical extent starts at cameraMode, which loadLevel puts centerY px above the top
        // bound. Example: top 40, bottom 200 gives cameraMode -48 and extent 248. This local
        // shadows the static mapHeight.
        int mapHeight = deathTimer - cameraMode;
        int offsetY = viewHeight - mapHeight;
        if (viewHeight >= mapHeight) {
            cameraY2 = (offsetY >> 1) - cameraMode;
        } else {
            i = viewHeight - (cameraY2 + deathTimer);
            if (i > 0) {
                cameraY2 += i;
            }
            i = cameraY2 + cameraMode;
            if (i > 0) {
                cameraY2 -= i;
            }
        }
    }
    if (gameOver) {
        // Set by loadLevel and consumed here once to force a repaint.
        gameOver = false;
        requestRepaint();
    }
}


private static int getBeanAnchorX(int index) {
    // The default anchor byte -117 reads back as 11.
    return beanAnchorX[index] + 128;
}


private static int getBeanAnchorY(int index) {
    return beanAnchorY[index] + 128;
}

private static int getBeanFrame(int index) {
    // The low 4 bits give extra layers of height, which loadLevel uses when finding the top bound.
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
    return actorSlots[index] + 128;
}

private static void setBeanLayerB(int index, int layer) {
    actorSlots[index] = (byte) (layer - 128);
}

private static void setBeanActive(int index, boolean active) {
	if (active) {
		spriteFlags[index] |= 0x01;
	} else {
		spriteFlags[index] &= ~0x01;
	}
}

/**
 * Inverted: locked clears 0x04. sortVisibleBeans only takes sprites with 0x04 clear.
 */
private static void setBeanLocked(int index, boolean locked) {
	if (locked) {
		spriteFlags[index] &= ~0x04;
	} else {
		spriteFlags[index] |= 0x04;
	}
}

/**
 * Sets the background colour that paintView fills with.
 */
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

/**
 * Inverted: solid clears 0x20.
 */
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

/**
 * Each loader reopens the resource and reads from its start. A missing resource surfaces as an
 * exception at the first read, which the callers catch.
 */
private static DataInputStream openBeanData() throws ClassNotFoundException {
	return new DataInputStream(
			Class.forName("b").getResourceAsStream("/iso_map.bin"));
}

// ── 2. Bean type table ─────────────────────────────────────────────────

private static void loadBeanTable() {
	try {
		DataInputStream in = openBeanData();
		// These 2 bytes are the section-length short that loadLevel reads to skip this table.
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

			// Anchor bytes are present only when 0x20 is set. Otherwise the default is used.
			if ((beanFlags[t] & 0x20) > 0) {
				beanAnchorX[t] = (byte) in.readByte();
				beanAnchorY[t] = (byte) in.readByte();
			} else {
				beanAnchorX[t] = beanAnchorY[t] = (byte) -117;
			}

			beanSprite[t] = (short) in.readShort();
			// A palette byte follows only a non-negative sprite. A negative sprite means the type
			// is never drawn.
			if (beanSprite[t] >= 0) {
				beanPalette[t] = (byte) in.readByte();
			} else {
				beanPalette[t] = (byte) -1;
			}
		}
		// Any exception is ignored, which can leave the arrays partly filled.
		in.close();
	} catch (Exception e) {
	}
}

// ── 3. Level loader ────────────────────────────────────────────────────

private static void releaseCellData() {
	cellOwner = null;
	mapData = null;
	cellOwnerDepth = null;
	cellOwnerAlt = null;
}

/**
 * Returns false when levelIndex is absent or reading fails.
 */
private static boolean loadLevel(int levelIndex) {
	try {
		DataInputStream in = openBeanData();

		int dataLength = (int) in.readShort();
		in.skip(dataLength);
		int compressed;
		boolean found = false;
		// Each record is a length short (counting the id byte), then the id byte. That is why
		// length-1 is skipped. A length of 0 ends the list.
		while ((dataLength = (int) in.readShort()) != 0) {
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
		// Width and height are given in 8-cell blocks, one per nibble.
		int lw = sizeInfo & 0xF;
		int lh = sizeInfo >>> 4;
		int ld = in.readByte() >> 1;
		currentLevel2 = levelIndex;

		allocateLevel(lw, lh, ld);

		// number of 4-layer groups per block
		compressed = ld >> 2;
		// Rounds up: 5 layers gives 2 groups.
		if ((ld & 3) != 0) compressed++;

		int mx, my, groupStart;
		for (my = 0; my < lh; my++)
			for (mx = 0; mx < lw; mx++)
				for (groupStart = 0; groupStart < compressed; groupStart++)
					readCellRow(in, mx, my, groupStart);

		markEmptyCells();

		in.close();

		gameOver = true;

		// screen bounds of all drawn cells
		mx = 32767;
		my = -32767;
		compressed = 32767;
		int maxY = -32767;

		for (int row = 0; row < mapHeight; row++) {
			int base = row * actorState2;
			for (int col = 0; col < lives; col++) {
				for (int layer = 0, idx = base + col * mapDepth; layer < mapDepth; layer++) {
					byte cellVal = mapData[idx + layer];
					if (cellVal < 125) {
						int beanId = cellVal + 128;
						if (beanSprite[beanId] >= 0) {
							cellToPixel(col, row);
							if (cursorScreenX < mx) mx = cursorScreenX;
							if (cursorScreenX > my) my = cursorScreenX;
							// A cell's bottom edge is 22 px below its cursor. The top subtracts
							// layer plus frame height. Example: layer 2, frame 1 lies 33 px above
							// the bottom.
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
		deathTimer = maxY;
		mapTop = compressed;
		// Leaves centerY px of headroom above the top bound.
		cameraMode = compressed - centerY;

		return true;

	} catch (Exception e) {
	}
	return false;
}

// ── 3a. Row reader ──────────────────────────────────────────────────────

private static void readCellRow(
		DataInput in, int mx, int my, int z) throws IOException {
	// Blocks are 8x8 cells. Each group covers 4 layers.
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
 * Layout: mapData[y*actorState2 + x*mapDepth + z], cellOwner[x + y*lives]. Example: 2x3 blocks
 * with depth 6 gives 16x24 cells, actorFrame 384, and 2304 map bytes.
 */
private static void allocateLevel(int gridWidth, int gridHeight, int maxHeight) {
	lives = gridWidth << 3;
	mapHeight = gridHeight << 3;
	mapDepth = maxHeight;

	actorFrame = lives * mapHeight;

	actorState2 = lives * mapDepth;
	actorY2 = lives >> 1;

	mapData = new byte[actorFrame * mapDepth];
	cellOwner = (new byte[actorFrame]);
	cellOwnerDepth = new byte[actorFrame];
	cellOwnerAlt = new byte[actorFrame];
	clearCells();
}

// ── 3c. Clear map and cell owners ──────────────────────────────────────

private static void clearCells() {
	// 127 is id 255, which fails every "< 125" draw test. The owner layer arrays stay zero.
	for (int i = 0; i < (mapData.length); i++)
		mapData[i] = 127;

	for (int i = 0; i < cellOwner.length; i++)
		cellOwner[i] = 127;
}

// ── 3d. Mark empty cell columns ────────────────────────────────────────

private static void markEmptyCells() {
	// base equals y*actorState2 + x*mapDepth for column idx. Fully empty columns without a
	// levelFlags entry become 125, which is still never drawn.
	for (int idx = 0, base = 0; idx < actorFrame; idx++, base += mapDepth) {
		boolean allEmpty = true;

		for (int z = 0; z < mapDepth; z++)
			if (mapData[base + z] != 127) {
				allEmpty = false;
				break;
			}

		if (levelFlags != null && levelFlags[((idx >> 4) * actorY2
				+ ((idx & 7) >> 1))] != 127)
			allEmpty = false;

		if (allEmpty)
			for (int z = 0; z < mapDepth; z++)
				mapData[base + z] = 125;
	}
}


/**
 * Fills the clip rectangle and redraws every cell and owner sprite that overlaps it, back to
 * front.
 */
private static void paintView(Graphics g, int clipX, int clipY,
		int worldX, int worldY, int clipW, int clipH) {
	int lastBank = -1;

	g.setClip(clipX, clipY, clipW, clipH);

	// Fill background
	g.setColor(fillRgb[0], fillRgb[1], fillRgb[2]);
	g.fillRect(clipX, clipY, clipW, clipH);

	// Convert world-space cursor to cell coordinates
	setCellFromScreen(worldX - cameraX2, worldY - cameraY2);

	int startCellX = playerX - 2;
	int startCellY = playerY;
	// Extra columns and rows cover sprites reaching in from outside. Rows grow by 2 per layer for
	// tall stacks. Example: clipW 100, clipH 50, depth 4 gives 6 columns and 15 rows.
	int cols = (clipW / 44) + 2 + 2;
	int rows = (clipH / HEIGHT_STEP) + 3 + ((TILE_LEFT_OFFSET * mapDepth) / HEIGHT_STEP);

	cellToPixel(startCellX, startCellY);
	int baseX = cursorScreenX + cameraX2 - (worldX - clipX);
	int baseY = cursorScreenY + HEIGHT_STEP + cameraY2 - (worldY - clipY);

	boolean offset = true;
	int clipRight = clipX + clipW;
	int clipBottom = clipY + clipH;

	int curCellX = startCellX, curCellY = startCellY;
	int curPixX = baseX, curPixY = baseY;
	int rowCellX = curCellX, rowCellY = curCellY;

	// index steps per column: cell x+1, y-1
	int stateStepZ = mapDepth - actorState2;
	int flatIdxStepZ = 1 - lives;

	int idxA = curCellY * actorState2 + curCellX * mapDepth;
	int rowIdxA = idxA;
	int idxB = curCellY * lives + curCellX;
	int rowIdxB = idxB;

	for (int row = rows; row > 0; row--) {
		rowCellX = curCellX; rowCellY = curCellY;
		rowIdxA = idxA; rowIdxB = idxB;

		for (int col = cols; col > 0; col--, curCellX++, curCellY--,
				curPixX += 44, idxA += stateStepZ, idxB += flatIdxStepZ) {

			if (curCellX >= 0 && curCellX < lives
					&& curCellY >= 0 && curCellY < mapHeight) {

				// Within a layer, the map tile is drawn before the owner sprite. Higher layers
				// cover both.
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
							// Sprites whose bounds miss the clip are skipped.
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
					// An owner sprite is drawn only at its recorded layer. cellOwnerAlt supplies
					// its frame.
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

		// Rows alternate. The first row after the start takes the else branch.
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
			idxA = rowIdxA + actorState2; idxB = rowIdxB + lives;
			// Half a tile left, so the staggered rows interlock.
			curPixX -= 22;
		}
	}
}

/**
 * Builds the draw order of up to 20 sprites. bonusOffsets gets the sprite index, bonusIndex the
 * screen x, animStarts the screen y.
 */
private static void sortVisibleBeans() {
    // First phase: collect visible beans into sort arrays
lastDirection =0;
    int iScan = 0;
    while (iScan < 20 && lastDirection  < 20) {
        // Needs 0x10, a non-negative beanOrder and 0x04 clear.
        if ((spriteFlags[iScan] & 0x10) != 0 && beanOrder[iScan] >= 0 && (spriteFlags[iScan] & 0x04) <= 0) {
            if ((spriteFlags[iScan] & 0x40) > 0) {
                // Flag 0x40: place at its map cell position
                setCellFromSpritePos(iScan);
                cellToPixel(playerX, playerY);
                bonusOffsets[lastDirection] = (short)iScan;
                bonusIndex[lastDirection] = (short)cursorScreenX;
                animStarts[lastDirection] = (short)cursorScreenY;
                lastDirection ++;
            } else {
                // Normal sprite: place at isometric pixel position
                pixelToIsoCoords(actorX[iScan], actorY[iScan]);
                bonusOffsets[lastDirection] = (short)iScan;
                bonusIndex[lastDirection] = (short)cursorScreenX;
                animStarts[lastDirection] = (short)cursorScreenY;
                lastDirection ++;
            }
        }
        iScan++;
    }

    // Second phase: sort using order-based comparison + proximity checks
    int lastidx=0;
    int iOuter=0;
    for (iOuter = 0; iOuter < lastDirection; iOuter++) {
        int maxIdx = iOuter;
        for (int iInner = iOuter + 1; iInner < lastDirection; iInner++) {
            byte ordInner = beanRank[bonusOffsets[iInner]];
            byte ordBest = beanRank[bonusOffsets[maxIdx]];
            // A lower beanRank comes first.
            if (ordInner < ordBest) {
                maxIdx = iInner;
            } else if (ordInner == ordBest) {
                lastidx = animStarts[iInner] - animStarts[maxIdx];
                int yDist = lastidx < 0 ? -lastidx : lastidx;
                // Within 11 px vertically, height decides. actorState3*11 is a sprite's height. If
                // the lower sprite's top reaches past the other's z, it stays first.
                if (yDist < 11) {
                    int zDiff = actorZ[bonusOffsets[iInner]] - actorZ[bonusOffsets[maxIdx]];
                    if (zDiff > 0) {
                        if (actorZ[bonusOffsets[maxIdx]] + actorState3[bonusOffsets[maxIdx]] * 11 > actorZ[bonusOffsets[iInner]]) {
                            maxIdx = iInner;
                        }
                        continue;
                    }
                    if (zDiff < 0) {
                        if (actorZ[bonusOffsets[iInner]] + actorState3[bonusOffsets[iInner]] * 11 > actorZ[bonusOffsets[maxIdx]]) {
                            continue;
                        }
                        maxIdx = iInner;
                        continue;
                    }
                }
                // Otherwise the sprite higher on screen comes first. On equal y, the smaller y+z
                // comes first.
                if (lastidx < 0) {
                    maxIdx = iInner;
                } else if (lastidx == 0) {
                    lastidx = animStarts[iInner] + actorZ[bonusOffsets[iInner]];
                    int sortVal = animStarts[maxIdx] + actorZ[bonusOffsets[maxIdx]];
                    if (lastidx < sortVal) {
                        maxIdx = iInner;
                    }
                }
            }
        }
        if (maxIdx != iOuter) {
            short tmpOff = bonusOffsets[iOuter];
            short tmpIdx = bonusIndex[iOuter];
            short tmpY = animStarts[iOuter];
            bonusOffsets[iOuter] = bonusOffsets[maxIdx];
            bonusIndex[iOuter] = bonusIndex[maxIdx];
            animStarts[iOuter] = animStarts[maxIdx];
            bonusOffsets[maxIdx] = tmpOff;
            bonusIndex[maxIdx] = tmpIdx;
            animStarts[maxIdx] = tmpY;
        }
    }

    // Third phase: recompute flag-0x40 sprite positions at isometric coords
    for (iOuter = 0; iOuter < lastDirection; iOuter++) {
        int beanIdx = bonusOffsets[iOuter];
        if ((spriteFlags[beanIdx] & 0x40) > 0) {
            pixelToIsoCoords(actorX[beanIdx], actorY[beanIdx]);
            bonusIndex[iOuter] = (short)cursorScreenX;
            animStarts[iOuter] = (short)cursorScreenY;
        }
    }
}


}
