import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static int lineHeight = 10;
    public static final String[] levelNames = new String[]{
        "animales", "animales2", "gorila", "leon", "pack", "pparedA", "pparedB", "pparedC", "menu"
    };
    public static int currentLevel;
    private static Random random;
    public static byte lastKey = 15;
    private static short[] tileSprites;
    private static boolean paused = false;
    public static Graphics screenGraphics;
    private static int[] cellCache = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Image spriteSheet;
    private static short[] cellValues2;
    private static short[] cellTypes;
    private static Graphics bufferGraphics;
    private static final String[] beanNames = new String[]{"bean0"};
    public static boolean soundOn = false;
    public static int selectedIndex = -1;
    private static boolean[] midiLoaded;
    private static int cameraX2;
    private static int cameraY2;
    private static int markerX;
    private static int markerY;
    /**
     * Index 0 up, 1 left, 2 down, 3 right, the same order moveSpriteDir uses.
     */
    public static final int[] dirDx = new int[]{0, -1, 0, 1};
    public static final int[] dirDy = new int[]{-1, 0, 1, 0};
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDepth;
    public static int actorY2;
    public static int actorFrame;
    public static int mapRowStride;
    /**
     * Layout is y*mapRowStride + x*mapDepth + z, so one column's layers are contiguous. Values
     * below 125 are tile indices stored as index - 128. 125 and 126 always block, and 127 is open;
     * fillTilesIfEmpty writes 126 as filler.
     */
    public static byte[] mapData;
    public static int currentLevel2 = -1;
    private static byte[] cellOwner;
    private static byte[] cellOwnerDepth;
    private static byte[] cellOwnerAlt;
    /**
     * Low 4 bits give the height in cells (11 px each). Bit 16 makes the tile block its cells, and
     * bits 64 and 128 become draw flags 8192 and 16384.
     */
    public static byte[] beanFlags;
    public static byte[] beanOffsetX;
    public static byte[] beanOffsetY;
    public static byte[] beanAnchorX;
    public static byte[] beanAnchorY;
    public static short[] beanSprite;
    public static byte[] beanPalette;
    public static short[] beanOrder;
    public static byte[] entityState;
    public static byte[] beanFrame;
    /**
     * Bit 16 marks the slot as used and bits 1 and 2 carry the draw flags. Bit 8 takes the frame
     * from loadSpriteInfo, and bit 32 skips the occlusion pass.
     */
    public static byte[] spriteFlags;
    public static short[] actorX;
    public static short[] actorY;
    public static short[] actorZ;
    public static byte[] beanLayerA;
    public static byte[] beanLayerB;
    public static byte[] actorSizes;
    public static byte[] actorShiftX;
    public static byte[] actorShiftY;
    public static byte[] actorCounter;
    private static short[] visibleSlots;
    private static short[] visibleOffX;
    private static short[] visibleOffY;
    private static short visibleCount;
    public static int playerX;
    public static int playerY;
    public static int cellZ;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int[] spriteBounds = new int[]{0, 0, 0, 0};
    /**
     * Frame request for updateFrameBounds and drawSpriteFrame: [0] sprite id, [1] frame, [2] draw
     * flags, [3] is always -1 here.
     */
    public static int[] drawBuffer;
    private static short[] slotTable;
    private static byte[] animFrames;
    private static short[] cellAnims;
    private static byte[] cellAnimIds;
    private static byte[] cellFrames;
    private static byte[] cellOffsets;
    private static byte[] cellDelays;
    private static byte[] cellTimers;
    private static boolean[] cellLoops;

    private static void drawSprites(Graphics g, int clipWidth, int clipHeight) {
        for (int slot = 0; slot < visibleCount; slot++) {
            final short actorIdx = visibleSlots[slot];
            selectImageBank(entityState[actorIdx]);

            int worldX = (visibleOffX[slot] + actorShiftX[actorIdx]) + cameraX2;
            int worldY = ((visibleOffY[slot] + actorShiftY[actorIdx]) + cameraY2) - actorZ[actorIdx];

            // Footprint sizes are stored as size - 128 in a signed byte, so adding 128 gives
            // 0..255.
            int offsetX = beanLayerA[actorIdx] + 128;
            int offsetY = beanLayerB[actorIdx] + 128;
            // Projects the footprint centre. An 11x11 footprint moves 0 px sideways and 5+5 px
            // down, plus one more because the width is odd.
            int drawX = worldX + (offsetX - offsetY);
            int drawY = worldY + ((offsetX >> 1) + (offsetY >> 1));

            // Si el ancho es impar, la Y se desplaza un píxel más
            if ((offsetX & 1) > 0) {
                drawY++;
            }

            // Bit 8 means loadSpriteInfo fills drawBuffer instead of the fields below.
            if ((spriteFlags[actorIdx] & 8) > 0) {
                loadSpriteInfo(actorIdx);
            } else {
                drawBuffer[0] = beanOrder[actorIdx];
                drawBuffer[1] = beanFrame[actorIdx];
                final byte actorFlags = spriteFlags[actorIdx];
                int flags = 0;

                if ((actorFlags & 1) > 0) {
                    flags = 8192;
                    // Flagged frames are shifted 2 px right and 1 px down as well as getting the
                    // draw flag.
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

                // Bit 32 skips the occlusion redraw for this actor.
                if ((spriteFlags[actorIdx] & 32) <= 0) {
                    drawTileSprite(g, clipWidth, clipHeight, spritePixelX, spritePixelY, frameWidth, frameHeight,
                            actorX[actorIdx], actorY[actorIdx], actorZ[actorIdx], offsetX, offsetY, actorSizes[actorIdx] * 11);
                }
            }
        }
    }

    /**
     * Redraws map tiles and cell-owner sprites that overlap the actor on screen and stand in front
     * of it. Each one is clipped to the actor's frame rectangle, so the actor looks hidden behind
     * them. The scan starts two columns left of the cell under the sprite's bottom centre.
     */
    private static void drawTileSprite(Graphics g, int clipWidth, int clipHeight, int spritePixelX, int spritePixelY, int frameWidth, int frameHeight, int actorWorldX, int actorWorldY, int actorWorldZ, int actorSizeX, int actorSizeY, int actorHeight) {
        byte lastTileIndex = -1;
        setCellFromScreen(spritePixelX + (frameWidth >> 1) - cameraX2, spritePixelY + frameHeight + actorWorldZ - cameraY2);
        int startCellX = playerX - 2;
        int startCellY = playerY;
        int columnCount = frameWidth / 44 + 3;
        // This equals mapDepth + 2 rows; every layer raises a tile 11 px, so taller maps need more
        // rows below the sprite. columnCount gives an 88 px frame 88/44 + 3 = 5 columns.
        int rowCount = (11 * mapDepth + 22) / 11;

        cellToPixel(startCellX, startCellY);

        int startRenderX = cursorScreenX + cameraX2;
        int currentRenderY = cursorScreenY + 11 + cameraY2;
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

        // Walks the cells that could cover the sprite in staggered rows. Each inner step moves one
        // cell along the x+1, y-1 diagonal, which is 44 px to the right on the same screen row.
        // Rows alternate between stepping x+1 and stepping y+1 with a 22 px left shift, so
        // together they tile the diamond grid.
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

                                // Caches the last image bank so that runs of tiles from the same
                                // bank do not reselect it. It starts at -1 on each call because
                                // drawSprites switches banks between actors.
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

                                    int tileHeight = (beanFlags[tileIndex] & 15) * 11;
                                    int cellPixelX = startCellX * 11;
                                    int cellPixelY = startCellY * 11;

                                    // Se comprueba que la celda quede delante del actor
                                    if (actorWorldZ < tilePixelZ + tileHeight && actorWorldX < cellPixelX + 11 && actorWorldY < cellPixelY + 11
                                            && (cellPixelX >= spriteZEndX || cellPixelY >= spriteZEndY || tilePixelZ >= spriteZEndZ)) {
                                        // The clip is narrowed to the actor's frame so that only
                                        // the part covering the actor is redrawn.
                                        g.setClip(spritePixelX, spritePixelY, frameWidth, frameHeight);
                                        drawSpriteFrame(tileDrawX, tileDrawY, drawBuffer);
                                    }
                                }
                            }
                        }

                        // cellOwner is a second, per-column layer (index y*mapWidth + x). Its
                        // sprite is drawn only at the layer held in cellOwnerDepth, with its frame
                        // taken from cellOwnerAlt.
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
                                    int ownerHeight = (beanFlags[ownerIndex] & 15) * 11;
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
                // Both indices advance even when the cell lies outside the map, so they stay in
                // step with startCellX and startCellY. deltaColRow is the mapData step for x+1,
                // y-1, and deltaRowCol is the cellOwner step for the same move.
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

    /**
     * Splitting into cell and remainder gives the same result as screen x = 2x - 2y, screen y = x
     * + y. For example, pixel (22, 11) maps to (22, 33), which matches cellToPixel(2, 1).
     */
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

    /**
     * This is the inverse of cellToPixel: cell x = (2*sy + sx)/44 and cell y = (2*sy - sx)/44.
     * Java division truncates toward zero, so negative results are moved down one cell. Screen
     * (-10, 0) therefore lands in cell x -1, not 0.
     */
    private static void setCellFromScreen(int screenX, int screenY) {
        int doubledY;
        playerX = ((doubledY = screenY << 1) + screenX) / 44;
        playerY = (screenX - doubledY) / -44;

        if (playerX <= 0 && doubledY + screenX < 0) {
            playerX--;
        }

        if (playerY <= 0 && doubledY - screenX < 0) {
            playerY--;
        }
    }

    /**
     * Each cell step moves 22 px sideways and 11 px down, giving diamonds 44 px wide and 22 px
     * tall.
     */
    private static void cellToPixel(int cellX, int cellY) {
        cursorScreenX = cellX * 22 - cellY * 22;
        cursorScreenY = cellX * 11 + cellY * 11;
    }

    private static void setCellFromSpritePos(int actorIndex) {
        setCellFromPos(actorX[actorIndex], actorY[actorIndex], actorZ[actorIndex]);
    }

    /**
     * Cells are 11 px. Negative x or y is moved down one cell so that -3 gives cell -1; z gets no
     * such adjustment.
     */
    private static void setCellFromPos(int offsetX, int offsetY, int offsetZ) {
        playerX = offsetX / 11;
        playerY = offsetY / 11;
        cellZ = offsetZ / 11;

        if (offsetX < 0) {
            playerX--;
        }

        if (offsetY < 0) {
            playerY--;
        }

    }

    private static void updateSpritePixel(int actorIndex) {
        pixelToIsoCoords(actorX[actorIndex], actorY[actorIndex]);

        int spritePixelX = cursorScreenX + actorShiftX[actorIndex] + cameraX2;
        int spritePixelY = cursorScreenY + actorShiftY[actorIndex] + cameraY2 - actorZ[actorIndex];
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

    /**
     * frame is a 0-252 tile index. For a blocking tile, the layers above it up to its height are
     * filled with 126 and stop at the first real tile. A height-3 tile at z = 2 fills z = 3 and 4.
     */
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
        // The length is clamped to the layers left in this column; otherwise the writes would run
        // into the next column.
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
            // Stops at the first real tile; the values 125-127 are overwritten.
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

    /**
     * Centres the footprint on the cell: x*11 + 5 minus half the width, so cell 2 with width 11
     * gives 22. Expects a free slot among the 20, since findFreeSpriteSlot returns -1 when none is
     * left.
     */
    private static int addSprite(int frame, int x, int y, int z) {
        byte tileAttr = beanFlags[frame];
        int tileHeight = tileAttr & 15;
        int blocksCells = tileAttr & 16;
        int spriteFlip = tileAttr >> 6 & 3; // bits de volteo horizontal/vertical
        int sIndex = findFreeSpriteSlot();
        beanOrder[sIndex] = beanSprite[frame];
        entityState[sIndex] = beanPalette[frame];
        beanFrame[sIndex] = 0;
        // 16 marks the slot as used; the flip bits land on bits 1 and 2, which drawSprites reads.
        spriteFlags[sIndex] = (byte) (16 | spriteFlip);
        int pixelX = x * 11 + 5;
        int pixelY = y * 11 + 5;
        int offsetA = beanAnchorX[frame] + 128 >> 1;
        int offsetB = beanAnchorY[frame] + 128 >> 1;
        pixelX -= offsetA;
        pixelY -= offsetB;
        actorX[sIndex] = (short) pixelX;
        actorY[sIndex] = (short) pixelY;
        actorZ[sIndex] = (short) (z * 11);
        beanLayerA[sIndex] = beanAnchorX[frame];
        beanLayerB[sIndex] = beanAnchorY[frame];
        actorSizes[sIndex] = (byte) tileHeight;
        actorShiftX[sIndex] = beanOffsetX[frame];
        actorShiftY[sIndex] = beanOffsetY[frame];
        actorCounter[sIndex] = 0;

        // Fills the sprite's own cells with 126 so that isBlocked treats them as solid,
        // overwriting whatever is there.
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

    /**
     * Clearing bit 16 frees the slot for findFreeSpriteSlot.
     */
    private static void removeSprite(int actorIndex) {
        spriteFlags[actorIndex] = 0;
    }

    private static void moveSprite(int actorIndex, int deltaX, int deltaY, int deltaZ) {
        actorX[actorIndex] += deltaX;
        actorY[actorIndex] += deltaY;
        actorZ[actorIndex] += deltaZ;
    }

    /**
     * Directions 0-3 match dirDx and dirDy (up, left, down, right in y/x). 4 raises z, and any
     * other value lowers it.
     */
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

    /**
     * This inverts mapIndex only while mapRowStride equals mapWidth * mapDepth.
     */
    private static void setCellFromIndex(int index) {
        cellZ = index % mapDepth;
        int column;
        playerX = (column = index / mapDepth) % mapWidth;
        playerY = column / mapWidth;
    }

    /**
     * Inclusive box test: the x extent is x + width - 1 and the z extent is z + height*11 - 1, so
     * boxes that only touch count as overlapping.
     */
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

        if (actorZ[actorIndex1] + actorSizes[actorIndex1] * 11 - 1 < actorZ[actorIndex2]) {
            return false;
        }

        if (actorZ[actorIndex2] + actorSizes[actorIndex2] * 11 - 1 < actorZ[actorIndex1]) {
            return false;
        }

        return true;
    }

    /**
     * Cells outside the map count as blocked.
     */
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

        // 127 is open; any other tile blocks only if its bit 16 is set.
        if (mapValue != 127 && (beanFlags[mapValue + 128] & 16) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the 0-255 index. 253 for outside the map equals stored code 125, which isBlocked
     * treats as solid.
     */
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
        playerX = baseX + dirDx[nIndex];
        playerY = baseY + dirDy[nIndex];
    }

    private static boolean canDescend(int actorIndex) {
        return canMoveSprite(actorIndex, 5);
    }

    private static boolean canAscend(int actorIndex) {
        return canMoveSprite(actorIndex, 4);
    }

    /**
     * Builds the actor's inclusive bounding box, where max = min + size - 1. It then narrows the
     * box to the one-pixel slab just outside it in the given direction and fails if any cell the
     * slab touches is blocked. For x = 20 and width 11, the box ends at 30, so moving in direction
     * 3 tests x = 31 in cell 2.
     */
    private static boolean canMoveSprite(int actorIndex, int direction) {
        int minCheckX = actorX[actorIndex];
        int minCheckY = actorY[actorIndex];
        int minCheckZ = actorZ[actorIndex];
        int maxCheckX = minCheckX + beanLayerA[actorIndex] + 127;
        int maxCheckY = minCheckY + beanLayerB[actorIndex] + 127;
        int maxCheckZ = minCheckZ + actorSizes[actorIndex] * 11 - 1;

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
        int startX = playerX;
        int startY = playerY;
        int startZ = cellZ;
        setCellFromPos(maxCheckX, maxCheckY, maxCheckZ);
        int xSpan = playerX - startX + 1;
        int ySpan = playerY - startY + 1;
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

    /**
     * Counts how many single-pixel steps up to amount are free, then puts the moved axis back. The
     * actor never ends up moved; only the moved axis needs restoring because moveSpriteDir changes
     * one axis. Directions other than 0-3 use z.
     */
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

    /**
     * Signed z version of slideSprite: a negative amount tests downward and returns a negative
     * count.
     */
    private static int slideSpriteBy(int actorIndex, int yDiff) {
        if (yDiff < 0) {
            return -slideSprite(actorIndex, 5, -yDiff);
        }

        return slideSprite(actorIndex, 4, yDiff);
    }

    /**
     * Screen position of the actor's base, raised by its height z.
     */
    private static void setMarkerFromSprite(int actorIndex) {
        pixelToIsoCoords(actorX[actorIndex], actorY[actorIndex]);
        markerX = cursorScreenX;
        markerY = cursorScreenY - actorZ[actorIndex];
    }

    /**
     * Moves the actor as far as is free. When it cannot move at all, it probes the two front
     * corners of an 11 px window centred on the footprint. It then nudges one pixel toward
     * whichever side is open, so the actor slides around corners. The near corner is tried first,
     * and any direction other than 0-2 is treated as 3.
     */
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

            if (!isBlocked(playerX, playerY, cellZ)) {
                if (canMoveSprite(actorIndex, direction2)) {
                    moveSpriteDir(actorIndex, direction2, 1);
                }
            } else {
                setCellFromPos(maxX, maxY, cellPosZ);
                if (!isBlocked(playerX, playerY, cellZ)) {
                    if (canMoveSprite(actorIndex, direction3)) {
                        moveSpriteDir(actorIndex, direction3, 1);
                    }
                }
            }
        }
    }

    /**
     * typeDefs holds 5 shorts per entry, and its field 4 is rewritten in place. Sequence number n
     * becomes the index just after the n-th -1 in animData; with -1s at 3 and 7, n = 2 becomes 8.
     * A value of 0 stays 0, and n beyond the number of terminators is left unchanged. Calling this
     * twice on the same array reads the offsets back as sequence numbers.
     */
    private static void initSlots(int count, short[] typeDefs, byte[] animData) {
        slotTable = typeDefs;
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
            // -1 marks a free animation slot for allocSlot.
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

        // All slots are in use.
        return -1;
    }

    private static void freeSlot(int slotIndex) {
        cellAnims[slotIndex] = -1;
    }

    /**
     * The timer starts at the full delay. Values go through byte casts, so a delay above 127 wraps
     * negative.
     */
    private static void initSlot(int slotIndex, int animIndex, int frameOffset, int delay, boolean loop) {
        cellAnimIds[slotIndex] = (byte) animIndex;
        cellFrames[slotIndex] = 0;
        cellOffsets[slotIndex] = (byte) frameOffset;
        cellDelays[slotIndex] = (byte) delay;
        cellTimers[slotIndex] = (byte) delay;
        cellLoops[slotIndex] = loop;
        refreshCell(slotIndex);
    }

}
