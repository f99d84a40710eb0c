import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class b extends GameCanvas implements Runnable, PlayerListener {
    public static int lineHeight = 10;

    public static final String resourceNames[] = {"arial11", "textos"};
    public static final String levelNames[] = {
        "animales", "animales2", "gorila", "leon", "pack",
        "pparedA", "pparedB", "pparedC", "menu"
    };
    public static GameMidlet currentScreen;
    private static Thread gameThread;
    public static boolean escapePressed = false;
    public static int currentLevel;
    private static b instance;         // single instance, receives player events
    private static int tickCounter = 0;
    private static long frameElapsed = 0L;
    private static Random random;
    private static short tileStates[];
    private static boolean paused = false;
    public static Graphics screenGraphics;
    private static int cellCache[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int cameraX;
    private static short cellValues2[];
    private static short frameOffsets[];
    public static short cellValues[];
    private static byte cellFlags2[];
    private static short cellTypes[];
    public static short lineFlags[];
    public static Font font = null;
    public static int highScores[];
    private static boolean dirty = false;
    private static final String beanNames[] = {"bean0"};
    private static final String soundNames[] = {
        "muerte", "mono", "bell", "switch", "splash", "muevocaja", "gunshot"
    };
    public static final int beanCount = beanNames.length;
    public static final int soundCount = soundNames.length;

    public static boolean soundOn = false;
    public static int selectedIndex = -1;
    private static byte currentMusic = -1;
    public static Player midiPlayers[];
    private static boolean midiLoaded[];
    public static int midiStates[];
    private static Player musicPlayers[];
    public static boolean sampleLoaded[];
    public static int moveCounts[];
    private static int cameraX2;
    private static int cameraY2;
    private static int cameraShakeX;
    private static int cameraH;
    private static boolean running;
    public static int lives;
    public static int actorState2;
    public static byte mapData[];
    public static int currentLevel2 = -1;
    private static int mapRight;
    private static int mapLeft;
    private static int deathTimer;
    private static int mapTop;
    public static short beanOrder[];
    public static byte entityState[];
    public static byte beanFrame[];
    public static byte spriteFlags[];
    public static short actorX[];
    public static short actorY[];
    public static short actorZ[];
    public static byte beanLayerA[];
    public static byte actorSlots[];
    public static byte actorState3[];
    public static byte bombX[];
    public static byte actorTimer2[];
    public static byte beanRank[];
    private static byte bonusData[];
    private static short bonusOffsets[];
    private static short bonusIndex[];
    private static short animStarts[];
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static int drawCount = 0;
    private static byte doorData[];
    private static byte doorFlags[];
    private static byte drawDepth[];
    private static byte drawColumn[];
    private static byte drawAlt[];
    private static boolean needsRedraw;
    private static int backgroundColor[] = {0, 0, 0};

    /**
     * Measures a frame and its child frames into bounds as width, height, anchor x and anchor y.
     * frame holds the frame base, the frame index, an optional transform, then optional triples of
     * child index, child frame and child transform. A frame index at or past the count at
     * frameOffsets[frame[0] + 1] leaves bounds untouched.
     */
    private static void updateFrameBounds(int frame[], int bounds[]) {
        if (frame[1] >= frameOffsets[frame[0] + 1])
            return;
        // Each frame record is six shorts in cellValues2. Fields 2 to 5 land in cellCache[4..7] as
        // width, height and anchor.
        int layer_index = frameOffsets[frame[0]] + 6 * frame[1];
        // cellCache[0..1] is the draw position. The parent is measured at the origin, so child
        // offsets stay relative to it.
        cellCache[0] = 0;
        cellCache[1] = 0;
        cellCache[2] = cellValues2[layer_index];
        cellCache[3] = cellValues2[layer_index + 1];
        cellCache[4] = cellValues2[layer_index + 2];
        cellCache[5] = cellValues2[layer_index + 3];
        cellCache[6] = cellValues2[layer_index + 4];
        cellCache[7] = cellValues2[layer_index + 5];
        if (frame.length > 2)
            cellCache[8] = frame[2];
        else
            cellCache[8] = 0;
        if (cellCache[8] != 0)
            applyTransform();
        int low = cellCache[0];
        int lowY = cellCache[1];
        bounds[0] = cellCache[4];
        bounds[1] = cellCache[5];
        bounds[2] = cellCache[6];
        bounds[3] = cellCache[7];
        int cnt = frameOffsets[frame[0] + 2];
        // A first child index of -1 means no children, so bounds stay those of the parent alone.
        if (frame.length > 3 && cnt >= 1) {
            if (frame[3] == -1) return;
            int indexOffset = frameOffsets[frame[0] + 3];
            int originX = cellCache[0] - cellCache[6];
            int originY = cellCache[1] - cellCache[7];
            int width = cellCache[4];
            int height = cellCache[5];
            int transform = cellCache[8];
            // Triples beyond the child count stored for this frame are ignored.
            int numFrames = (frame.length - 3) / 3;
            if (numFrames > cnt) numFrames = cnt;
            int count = 3 + 3 * numFrames;
            for (int i = 3; i < count; i += 3) {
                if (frame[i] < cnt) {
                    int child_offset = (frameOffsets[cellValues[indexOffset + frame[i]]] + 6 * frame[i + 1]);
                    // After the cnt child indices come 2*cnt offsets per parent frame, one x/y
                    // pair per child. An x of -1 hides that child in this frame.
                    int offsetIndex = (indexOffset + frameOffsets[frame[0] + 2] + frameOffsets[frame[0] + 2] * frame[1] * 2 + frame[i] * 2);
                    if (cellValues[offsetIndex] != -1) {
                        cellCache[2] = cellValues2[child_offset];
                        cellCache[3] = cellValues2[child_offset + 1];
                        cellCache[4] = cellValues2[child_offset + 2];
                        cellCache[5] = cellValues2[child_offset + 3];
                        cellCache[6] = cellValues2[child_offset + 4];
                        cellCache[7] = cellValues2[child_offset + 5];
                        cellCache[8] = frame[i + 2];
                        int offsetX = cellValues[offsetIndex];
                        int offsetY = cellValues[offsetIndex + 1];
                        // A mirrored parent mirrors each child's offset across its own width or
                        // height, so children stay on the same side.
                        if ((transform & 0x2000) == 8192)
                            cellCache[0] = originX + width - offsetX;
                        else
                            cellCache[0] = originX + offsetX;
                        if ((transform & 0x4000) == 16384)
                            cellCache[1] = originY + height - offsetY;
                        else
                            cellCache[1] = originY + offsetY;
                        if (cellCache[8] != 0)
                            applyTransform();
                        // The right and bottom checks compare against the edges as they were
                        // before this child, so growing to the left does not move them.
                        int prevWidth = bounds[0];
                        int prevHeight = bounds[1];
                        int childLeft = cellCache[0] - cellCache[6];
                        int boundsLeft = low - bounds[2];
                        // Example: width 10 and anchor 5 give a left edge of -5. A child starting
                        // at -8 overflows by 3, making width 13 and anchor 8.
                        int overflowLeft = boundsLeft - childLeft;
                        if (overflowLeft > 0) {
                            low = childLeft;
                            bounds[0] += overflowLeft;
                            bounds[2] += overflowLeft;
                        }
                        int childTop = cellCache[1] - cellCache[7];
                        int boundsTop = lowY - bounds[3];
                        int overflowTop = boundsTop - childTop;
                        if (overflowTop > 0) {
                            lowY = childTop;
                            bounds[1] += overflowTop;
                            bounds[3] += overflowTop;
                        }
                        int overflowRight = 0;
                        overflowRight = childLeft + cellCache[4] - (boundsLeft + prevWidth);
                        if (overflowRight > 0)
                            bounds[0] += overflowRight;
                        int overflowBottom = 0;
                        overflowBottom = childTop + cellCache[5] - (boundsTop + prevHeight);
                        if (overflowBottom > 0)
                            bounds[1] += overflowBottom;
                    }
                }
            }
            return;
        }
    }

    /**
     * Rewrites width, height and anchor in cellCache[4..7] for the transform in cellCache[8]. 90,
     * 180 and 270 rotate, bit 0x2000 mirrors horizontally and bit 0x4000 mirrors vertically.
     */
    private static final void applyTransform() {
        boolean flipped = false;
        // Both mirror bits together equal a 180 rotation. Replacing the value also clears those
        // bits, so they are not applied again below.
        if ((cellCache[8] & 0x4000) == 16384
                && (cellCache[8] & 0x2000) == 8192)
            cellCache[8] = 180;
        // Example for 90: width 10, height 4 and anchor (2, 1) become width 4, height 10 and
        // anchor (1, 8).
        if ((cellCache[8] & 0x5a) == 90) {
            int swap = cellCache[6];
            cellCache[6] = cellCache[7];
            cellCache[7] = cellCache[4] - swap;
            swap = cellCache[4];
            cellCache[4] = cellCache[5];
            cellCache[5] = swap;
            flipped = true;
        }
        if ((cellCache[8] & 0xb4) == 180) {
            cellCache[6] = cellCache[4] - cellCache[6];
            cellCache[7] = cellCache[5] - cellCache[7];
        }
        if ((cellCache[8] & 0x10e) == 270) {
            int swap = cellCache[6];
            cellCache[6] = cellCache[5] - cellCache[7];
            cellCache[7] = swap;
            swap = cellCache[4];
            cellCache[4] = cellCache[5];
            cellCache[5] = swap;
            flipped = true;
        }
        // The mirror steps run after rotation and use the rotated width and height.
        if ((cellCache[8] & 0x4000) == 16384)
            cellCache[7] = cellCache[5] - cellCache[7];
        if ((cellCache[8] & 0x2000) == 8192)
            cellCache[6] = cellCache[4] - cellCache[6];
        // This swap puts width and height back in their pre-rotation order; only the anchors keep
        // rotated values.
        if (flipped) {
            int swap = cellCache[4];
            cellCache[4] = cellCache[5];
            cellCache[5] = swap;
        }
    }

    /**
     * Reads field 2 of the frame record, which updateFrameBounds uses as width. getFrameY reads
     * field 3, used as height.
     */
    private static int getFrameX(int frame, int index) {
        return cellValues2[frameOffsets[frame] + index * 6 + 2];
    }

    private static int getFrameY(int frame, int index) {
        return cellValues2[frameOffsets[frame] + index * 6 + 3];
    }

    /**
     * Returns -1 when index is not below the frame's child count.
     */
    private static int getChildIndex(int parentFrame, int index) {
        if (frameOffsets[parentFrame + 2] <= index)
            return -1;
        return cellValues[frameOffsets[parentFrame + 3] + index];
    }

    private static int getFrameCount(int index) {
        return frameOffsets[index + 2];
    }

    /**
     * Uses the same layout as offsetIndex in updateFrameBounds.
     */
    private static int getFrameIndexOffset(int parentFrame, int childIndex, int y) {
        return (frameOffsets[parentFrame + 3] + frameOffsets[parentFrame + 2]
                + frameOffsets[parentFrame + 2] * childIndex * 2 + y * 2);
    }

    /**
     * Draws bytes low up to high as UTF-8, anchored top-left (20 is TOP | LEFT). A decoding
     * failure draws nothing.
     */
    private static void drawText(int x, int y, int low, int high) {
        try {
            String text = new String(cellFlags2, low, high - low, "UTF-8");
            screenGraphics.drawString(text, x, y, 20);
        } catch (Exception ioexception) { }
    }

    /**
     * Line z runs to the next line's start, or to the end of the buffer for the last line.
     */
    private static void drawLine(int x, int y, int z) {
        int low = cellTypes[z];
        int high = (z < cellTypes.length - 1 ? cellTypes[z + 1]
                : cellFlags2.length);
        drawText(x, y, low, high);
    }

    /**
     * Word-wraps lines index through maxLines into a box, leaving 5 pixels between words.
     * skipLines counts wrapped rows to scroll past before drawing starts. Returns false once a row
     * would fall below y + height, and true when all text fits.
     */
    private static boolean drawWrappedText(int x, int y, int width, int height, int index, int maxLines,
            int skipLines) {
        int lineY = y;
        int cursorX = 0;
        int high;
        if (maxLines < cellTypes.length - 1)
            high = cellTypes[maxLines + 1];
        else
            high = cellFlags2.length;
        int nextBreak = index + 1;
        int low = cellTypes[index];
        int pos = low;
        for (;;) {
            // A word ends at a space, at the end of the range, or where the next line starts.
            if (cellFlags2[pos] == 32 || pos >= high
                    || cellTypes[nextBreak] == pos) {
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
                // This check comes after the wrap, so a word that would start below the box stops
                // the drawing.
                if (y + height <= lineY) return false;
                if (skipLines <= 0) {
                    drawText(drawX, lineY, low, pos);
                }
                // Several line starts at the same position are empty lines, and each one advances
                // a row.
                if (cellTypes[nextBreak] == pos) {
                    while (cellTypes[nextBreak] == pos) {
                        skipLines--;
                        if (skipLines < 0) {
                            lineY += lineHeight;
                        }
                        cursorX = 0;
                        nextBreak++;
                    }
                    // A line start is not a space, so the next word begins on it rather than one
                    // byte later.
                    low = pos;
                } else
                    low = pos + 1;
                if (pos >= high) break;
            }
            pos++;
        }
        return true;
    }

    /**
     * The font is always the small plain system font. Modes 0, 1 and 2 set white, red and black,
     * and any other mode keeps the current color. lineHeight follows the font, so wrapped text
     * spacing depends on this call.
     */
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

    /**
     * Reads the text resource into one byte buffer with line terminators removed, recording where
     * each line starts. The buffer size and line count are fixed and must match the resource.
     */
    private static void loadTextData() {
        try {
            DataInputStream dis = new DataInputStream(
                    Class.forName("b")
                    .getResourceAsStream("/" + resourceNames[1] + ".txt"));
            int totalSize = 1708;
            int lineCount = 46;
            cellFlags2 = new byte[totalSize];
            cellTypes = new short[lineCount];
            lineFlags = new short[lineCount];
            int lineIndex = 0;
            short lineStart = 0;
            int lineLength = 0;
            for (int pos = 0; pos < totalSize; pos++) {
                int value = dis.readUnsignedByte();
                if (value == 13) {
                    // line break: skip the following byte and record where the line starts
                    dis.skip(1L);
                    // The start recorded here belongs to the line that just ended. Text after the
                    // last terminator gets no entry.
                    cellTypes[lineIndex] = lineStart;
                    lineFlags[lineIndex] = -1;
                    lineStart += lineLength;
                    lineIndex++;
                    lineLength = 0;
                    // Undoes the loop step so the terminator takes no slot in the buffer.
                    pos--;
                } else {
                    cellFlags2[pos] = (byte) value;
                    lineLength++;
                }
            }
            dis.close();
            System.gc();
        } catch (Exception exception) {
        }
        // The first line begins at byte 3, so the first three bytes are never drawn or measured.
        cellTypes[0] = 3;
    }

    /**
     * Measures only the first word from low, stopping at a space, CR or LF. Returns 0 if decoding
     * fails.
     */
    private static int measureText(int low, int high) {
        int wordEnd;
        for (wordEnd = low;
             (wordEnd < high && cellFlags2[wordEnd] != 32
              && cellFlags2[wordEnd] != 13 && cellFlags2[wordEnd] != 10);
             wordEnd++) {
        }
        try {
            String text = new String(cellFlags2, low, wordEnd - low, "UTF-8");
            int width = font.stringWidth(text);
            return width;
        } catch (Exception exception) {
            return 0;
        }
    }

    private static int measureLine(int index) {
        try {
            short start = cellTypes[index];
            int end = (index < cellTypes.length - 1 ? cellTypes[index + 1]
                    : cellFlags2.length);
            String text = new String(cellFlags2, start, end - start, "UTF-8");
            return font.stringWidth(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the widest of the given lines. Indices past the line table are skipped, and an empty
     * array gives 0.
     */
    private static int measureMaxWidth(int[] indices) {
        int maxWidth = 0;
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] >= lineFlags.length) continue;
            int width = measureLine(indices[i]);
            if (width > maxWidth) maxWidth = width;
        }
        return maxWidth;
    }

    // Record 1: one int per entry of highScores
    private static void loadHighScores() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MrBean", true);
            byte[] rawData = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dis.readInt();
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    private static boolean saveHighScores() {
        RecordStore rs = null;
        boolean success = false;
        try {
            // Deleting the store first leaves the new store empty. setRecord(1) then throws, and
            // addRecord creates record 1, the first ID a new store hands out.
            try { RecordStore.deleteRecordStore("MrBean"); } catch (Exception e) {}
            rs = RecordStore.openRecordStore("MrBean", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < highScores.length; i++) {
                dos.writeInt(highScores[i]);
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
            // Reached only when every write succeeded. Any failure returns false.
            success = true;
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
        return success;
    }

    /**
     * Returns a value from minimum to maximum inclusive, and maximum must not be below minimum.
     * The unsigned shift makes the value non-negative before the modulo. Example: 2 and 5 give
     * (nextInt() >>> 1) % 4 + 2, which is 2 to 5.
     */
    private static int randomInRange(int minimum, int maximum) {
        int i = random.nextInt();
        i = i >>> 1;
        return i % (maximum + 1 - minimum) + minimum;
    }

    /**
     * Player events are ignored unless escapePressed is set. End of media marks the current sample
     * as stopped.
     */
    public final void playerUpdate(Player player, String string,
                                    Object object) {
        if (!escapePressed) return;
        if (string == "endOfMedia") {
            onMediaEnd();
            return;
        }
    }

    /**
     * type 0 loads both groups, 1 only MIDI and 2 only samples. Sound is switched on in every
     * case.
     */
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
            moveCounts = new int[soundCount];
            musicPlayers = new Player[soundCount];
            for (i = 0; i < soundCount; i++)
                sampleLoaded[i] = createSamplePlayer(i);
        }
        soundOn = true;
    }

    private static void onMediaEnd() {
        if (selectedIndex == -1) {
            return;
        }
        // 3 marks a stopped sound and 4 a playing one, matching the play and stop methods.
        moveCounts[selectedIndex] = 3;
    }

    /**
     * Both player arrays must exist, so initSounds(0) must have run. Afterwards the arrays are
     * null until initSounds runs again.
     */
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
            if (musicPlayers[i] == null) continue;
            stopSample(i);
            try {
                musicPlayers[i].deallocate();
                musicPlayers[i].close();
            } catch (Exception e) {}
            musicPlayers[i] = null;
            sampleLoaded[i] = false;
        }
        musicPlayers = null;
        sampleLoaded = null;
        moveCounts = null;
    }

    private static final boolean createMidiPlayer(int index) {
        if (index == -1) return false;
        try {
            midiPlayers[index] = Manager.createPlayer(
                        Class.forName("b")
                        .getResourceAsStream("/" + beanNames[index] + ".mid"),
                        "audio/midi");
            midiPlayers[index].realize();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void playMidi(int index) {
        // Asking again for the MIDI already playing does nothing. A playing sample is stopped
        // first, so only one sound runs.
        if (!soundOn || index == -1 || !midiLoaded[index]) return;
        if (selectedIndex == index && currentMusic == 1) return;
        if (currentMusic == 2 && selectedIndex != -1) {
            stopSample(selectedIndex);
        }
        try {
            // stopMidi drops the player, so a fresh one is created on every play. A loop count of
            // -1 repeats without end.
            createMidiPlayer(index);
            midiPlayers[index].prefetch();
            midiPlayers[index].setLoopCount(-1);
            midiPlayers[index].start();
        } catch (Exception e) {}
        selectedIndex = index;
        currentMusic = 1;
        midiStates[selectedIndex] = 4;
    }

    private static void stopMidi(int index) {
        if (index == -1 || !midiLoaded[index]) return;
        try {
            midiPlayers[index].stop();
            midiPlayers[index] = null;
        } catch (Exception e) {}
        midiStates[index] = 3;
        selectedIndex = -1;
        currentMusic = -1;
    }

    private static final boolean createSamplePlayer(int index) {
        if (index == -1) return false;
        try {
            musicPlayers[index] = Manager.createPlayer(
                        Class.forName("b")
                        .getResourceAsStream("/" + soundNames[index] + ".amr"),
                        "audio/amr");
            musicPlayers[index].realize();
            // The listener reports end of media so the sample's state returns to stopped. If the
            // volume control is missing, the sample counts as not loaded.
            musicPlayers[index].addPlayerListener(instance);
            ((VolumeControl) (
                        (Controllable) musicPlayers[index])
                        .getControl("VolumeControl")).setLevel(100);
            return true;
        } catch (Exception e) {}
        return false;
    }

    private static void playSample(int index) {
        if (!soundOn || index == -1 || !sampleLoaded[index]) return;
        // Only one sample player stays open. Switching closes the previous one, while replaying
        // the same index reuses its player.
        if (selectedIndex != index) {
            try {
                if (selectedIndex != -1) {
                    musicPlayers[selectedIndex].close();
                    musicPlayers[selectedIndex] = null;
                    moveCounts[selectedIndex] = 3;
                }
                createSamplePlayer(index);
                musicPlayers[index].prefetch();
            } catch (Exception e) {}
        }

        try {
            if (!sampleLoaded[index]) return;
            musicPlayers[index].start();
        } catch (Exception ex) {}
        selectedIndex = index;
        currentMusic = 2;
        moveCounts[selectedIndex] = 4;
    }

    private static void stopSample(int index) {
        if (!soundOn || index == -1 || !sampleLoaded[index]) return;
        // Already stopped samples are skipped. Deallocating keeps the player, so playSample can
        // start it again without recreating it.
        if (moveCounts[index] == 3) return;
        try {
            musicPlayers[index].stop();
            musicPlayers[index].deallocate();
        } catch (Exception ex) {}
        moveCounts[index] = 3;
    }

    /**
     * Every entity array has 20 slots, and clearEntityFlags assumes the same count.
     */
    private static void initEntities() {
        int entityLimit = 20;
        beanOrder = new short[entityLimit];
        entityState = new byte[entityLimit];
        beanFrame = new byte[entityLimit];
        spriteFlags = new byte[entityLimit];
        actorX = new short[entityLimit];
        actorY = new short[entityLimit];
        actorZ = new short[entityLimit];
        beanLayerA = new byte[entityLimit];
        actorSlots = new byte[entityLimit];
        actorState3 = new byte[entityLimit];
        bombX = new byte[entityLimit];
        actorTimer2 = new byte[entityLimit];
        beanRank = new byte[entityLimit];
        bonusData = new byte[entityLimit];
        bonusOffsets = new short[entityLimit];
        bonusIndex = new short[entityLimit];
        animStarts = new short[entityLimit];
        doorData = new byte[entityLimit];
        doorFlags = new byte[entityLimit];
        drawDepth = new byte[entityLimit];
        drawColumn = new byte[entityLimit];
        drawAlt = new byte[entityLimit];
        loadBeanTable();
        running = true;
        cameraX2 = 0;
        cameraY2 = 0;
        cameraShakeX = 0;
        cameraH = 0;
        clearEntityFlags();
    }

    private static void clearEntityFlags() {
        for (int i = 0; i < 20; i++) {
            spriteFlags[i] = 0;
        }
    }

    private static void createBackBuffer() {
        cameraX2 = 0;
        cameraY2 = 0;
        cameraShakeX = 0;
        cameraH = 0;

        // The buffer covers the whole map extent and is only built once map data is loaded.
        if (mapData != null) {
            backBuffer
                    = Image.createImage(mapRight - mapLeft, deathTimer - mapTop);
            backBufferGraphics = backBuffer.getGraphics();
            backBufferGraphics.setColor(0, 0, 0);
        }
    }

    private static void releaseBackBuffer() {
        backBuffer = null;
        backBufferGraphics = null;
        currentLevel2 = -1;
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

        // A full redraw paints the whole map in buffer coordinates, so the camera offsets are
        // zeroed for the call and then restored.
        if (needsRedraw) {
            int savedX = cameraX2;
            int savedY = cameraY2;
            cameraY2 = 0;
            cameraX2 = 0;
            paintView(backBufferGraphics, 0, 0, mapLeft, mapTop,
                      bufW, bufH);
            cameraX2 = savedX;
            cameraY2 = savedY;
        }

        // After a full redraw the bean pass is skipped. Otherwise only the visible beans are
        // redrawn into the buffer.
        if (needsRedraw) {
            needsRedraw = false;
            drawCount = 0;
        } else {
            drawVisibleBeans();
        }

        restoreGraphics();

        gfx.setClip(0, 0, clipW, clipH);

        int drawX = cameraX2 + mapLeft;
        int drawY = cameraY2 + mapTop;

        // clear surrounding background
        gfx.setColor(backgroundColor[0], backgroundColor[1],
                      backgroundColor[2]);
        if (drawX > 0) {
            gfx.fillRect(0, 0, drawX, clipH);
        }
        if (drawX + bufW < clipW) {
            gfx.fillRect(drawX + bufW, 0, clipW - (drawX + bufW),
                          clipH);
        }
        // The top and bottom strips span only the buffer's width clipped to the screen, so the
        // side strips alone cover the corners.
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

}
