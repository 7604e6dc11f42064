/*
 * Keeps the game's screen, menu and save state in static fields of one canvas class, and turns
 * that state into pixels and bytes. drawTabs first marks the tab that owns activePanel as
 * unlocked, then paints every unlocked tab and blinks the owning one. setFlag, resetState,
 * isSpecialState and addStringRef change or read the shared fields, and addStringRef parks text in
 * the labels table. saveItems and saveGame flatten actors and settings into big-endian byte
 * arrays. saveItems and the short path of saveGame hand their bytes to writeRecord at once, while
 * the full progress record and the actor record are copied into saveBuffer and itemsBuffer and
 * marked dirty instead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every method here reads and writes the same fields whichever instance is
 * running. The methods here are static too and need no instance.
 */
public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {
    /**
     * Drives isSpecialState and decides in saveGame whether the full progress record is built;
     * only the values 4, 14 and 35 take that path.
     */
    public static int screenId2;
    private static int[] defaultItems;
    private static int[] activeCode;
    private static int nextState;
    /**
     * While true, drawTabs never shows the highlighted tab style, so the active tab stays in the
     * plain style.
     */
    private static boolean blinkSuppressed;
    private static int[] offsets;
    private static int[] widths;
    private static int[] heights;
    private static int[] frames;
    private static int[] delays;
    private static int[] colors;
    private static int[] values;
    private static int mode;
    /**
     * Used as the base of the progress record when no reset applies; saveGame edits this array in
     * place, not a copy.
     */
    private static byte[] cachedSave;
    /**
     * Receives a copy of the full progress record. It must be at least as long as that record, or
     * arraycopy throws and the exception is swallowed.
     */
    private static byte[] saveBuffer;
    private static byte[] itemsBuffer;
    /**
     * Set to true each time saveGame fills saveBuffer.
     */
    private static boolean saveDirty;
    private static boolean itemsDirty;
    private static boolean tutorialDone;
    public static int tick;
    private static Actor2 selectedActor;
    private static int cursorX;
    private static int cursorY;
    private static int cameraX;
    private static int cameraY;
    static Actor2[] difficulty3;
    private static Actor2[] activeSlot;
    private static int stageIndex;
    static int chapter;
    /**
     * Three rows of 28 ints, which saveGame stores at bytes 113 to 448 of the progress record.
     */
    static int[][] slotData;
    private static boolean bossActive;
    private static boolean resetPending;
    public static Sprite[] sprites;
    private static boolean soundEnabled;
    private static int firstListCount;
    private static int secondListCount;
    private static int thirdListCount;
    public static int playTime;
    public static int[] inventoryCounts;
    /**
     * Grid of at least 30 by 10 ints. If it is still null, saveGame creates a zero-filled 30 by 10
     * grid, so a missing grid is saved as zeros.
     */
    private static int[][] mapFlags;
    /**
     * Text table for addStringRef, which needs at least 300 entries. resetState sets it to null,
     * and addStringRef would then throw NullPointerException until a new array is assigned.
     */
    public static String[] labels;
    private static int statValue;
    private static int statLimit;
    private static int statBonus;
    private static int elapsedTicks;
    private static boolean vibrationEnabled;
    private static boolean resetConfirmed;
    private static boolean forceReset;
    /**
     * Seven flags, one per menu tab. drawTabs sets the entry for the active panel's tab and draws
     * only true entries, and saveGame stores them at bytes 89 to 95.
     */
    private static boolean[] tabsUnlocked;
    /**
     * An x and y pair per tab: x minus 13 is the left edge of the label text, and y is the top of
     * the tab box.
     */
    private static int[][] tabPositions;
    private static int progress;
    public static int screenId;
    public static int activePanel;
    private static boolean bonusUnlocked;
    private static boolean hardModeUnlocked;
    private static boolean stateFlag;
    /**
     * Used as a bit set: setFlag ORs bits 0 to 7 into it, and saveGame stores all 32 bits
     * big-endian at bytes 8 to 11.
     */
    private static int animTicks;
    private static int menuCursor;
    /**
     * Every drawing call in drawTabs goes to this Graphics, so it must be non-null before drawTabs
     * runs.
     */
    public static Graphics screenGraphics = null;

    // Draws the unlocked menu tabs; the tab of the active panel blinks.
    private static void drawTabs() {
        // Maps activePanel to the tab that owns it: 0-4 to tab 0, 5-7 to 1, 8-10 to 3, 11 and
        // 16-17 to 4, 12-13 to 5, 14 and 18 to 2, and 15 to 6. A value outside 0 to 18 gives -1,
        // so no tab blinks.
        int selectedIndex;
        if (activePanel >= 0 && activePanel <= 18) {
            if (activePanel <= 4) {
                selectedIndex = 0;
            } else if (activePanel <= 7) {
                selectedIndex = 1;
            } else if (activePanel <= 10) {
                selectedIndex = 3;
            } else if (activePanel <= 11) {
                selectedIndex = 4;
            } else if (activePanel <= 13) {
                selectedIndex = 5;
            } else if (activePanel <= 14 || activePanel == 18) {
                selectedIndex = 2;
            } else if (activePanel <= 15) {
                selectedIndex = 6;
            } else if (activePanel <= 17) {
                selectedIndex = 4;
            } else {
                selectedIndex = -1;
            }
        } else {
            selectedIndex = -1;
        }
        int highlightedTab = selectedIndex;
        // Repeats the same mapping to unlock the owning tab, so showing a panel once makes its tab
        // visible from then on and keeps it in saveGame's tab bytes.
        if (activePanel >= 0 && activePanel <= 18) {
            if (activePanel <= 4) {
                tabsUnlocked[0] = true;
            } else if (activePanel <= 7) {
                tabsUnlocked[1] = true;
            } else if (activePanel <= 10) {
                tabsUnlocked[3] = true;
            } else if (activePanel <= 11) {
                tabsUnlocked[4] = true;
            } else if (activePanel <= 13) {
                tabsUnlocked[5] = true;
            } else if (activePanel <= 14 || activePanel == 18) {
                tabsUnlocked[2] = true;
            } else if (activePanel <= 15) {
                tabsUnlocked[6] = true;
            } else if (activePanel <= 17) {
                tabsUnlocked[4] = true;
            }
        }
        for (int tab = 0; tab < 7; tab++) {
            if (tabsUnlocked[tab]) {
                // Tab 6 also gets frame 4 of sprites[26] at the fixed point (455, 186), drawn
                // before its box.
                if (tab == 6) {
                    sprites[26].draw(screenGraphics, 4, 455, 186, 0);
                }
                int originX = tabPositions[tab][0] - 13;
                // Label ids run from 448 for tab 0 to 454 for tab 6.
                String label = getErrorText(tab + 448);
                sprites[23].setText(label);
                // The width is read after setText on sprites[23], and the layout below uses it as
                // this label's width. Example: tabPositions[tab] = (100, 40) with width 50 gives
                // originX 87, a box from x 81 that is 57 wide, caps at x 87 and 137, and the label
                // centred at x 112, y 54.
                int textWidth = Sprite.getTextWidth();
                int barY = tabPositions[tab][1];
                int lineY = barY;
                screenGraphics.setColor(4331276);
                // The 25-pixel background box spans from 6 pixels left of the text to 1 pixel past
                // its right end.
                fillBox(originX - 6, barY, textWidth + 7, 25);
                // The 4-pixel strip starts one pixel below the top of the box.
                lineY++;
                // Bit 9 of the millisecond clock flips every 512 ms, so the owning tab switches
                // between the two styles with a period of about 1024 ms.
                if (tab == highlightedTab && (System.currentTimeMillis() & 512L) != 0L && !blinkSuppressed) {
                    sprites[26].draw(screenGraphics, 6, originX, barY, 0);
                    sprites[26].draw(screenGraphics, 8, originX + textWidth, barY, 0);
                } else {
                    sprites[26].draw(screenGraphics, 9, originX, barY, 0);
                    sprites[26].draw(screenGraphics, 10, originX + textWidth, barY, 0);
                }
                if (tab == highlightedTab && (System.currentTimeMillis() & 512L) != 0L && !blinkSuppressed) {
                    screenGraphics.setColor(6958617);
                    fillBox(originX - 6, lineY, textWidth + 7, 4);
                    screenGraphics.setColor(5645075);
                    drawHLine(screenGraphics, originX, lineY, textWidth, 0);
                } else {
                    screenGraphics.setColor(11088135);
                    fillBox(originX - 6, lineY, textWidth + 7, 4);
                    screenGraphics.setColor(9382410);
                    drawHLine(screenGraphics, originX, lineY, textWidth, 0);
                }
                // Moves past the strip and a 1-pixel gap to the 17-pixel label panel, whose top 2
                // rows get the second colour.
                lineY += 5;
                screenGraphics.setColor(16247225);
                fillBox(originX - 6, lineY, textWidth + 7, 17);
                screenGraphics.setColor(11640416);
                fillBox(originX - 6, lineY, textWidth + 7, 2);
                // The text is centred at originX + textWidth/2, 14 pixels below the top of the
                // box, with anchor value 3 and font argument 6 passed to drawText.
                drawText(23, 6, label, originX + (textWidth >> 1), barY + 2 + 12, 3);
            }
        }
    }

    /**
     * Sets bit index of animTicks for index 0 to 7. For any other value the mask is 0, so nothing
     * changes, and this method never clears a bit. Example: setFlag(3) ORs in 8, while setFlag(9)
     * leaves animTicks as it was.
     */
    private static void setFlag(int index) {
        int bit = index;
        int mask;
        if (index >= 0 && bit < 8) {
            mask = 1 << bit;
        } else {
            mask = 0;
        }

        animTicks |= mask;
    }

    /**
     * Puts the screen fields back to their start values before resetGameState runs. activeCode is
     * made to refer to the same array as defaultItems, so later writes through either field are
     * seen through both.
     */
    private static void resetState() {
        screenId = 19;
        activePanel = -1;
        mode = 1;
        nextState = 14;
        activeCode = defaultItems;
        stateFlag = false;
        bossActive = false;
        labels = null;
        resetGameState();
    }

    /**
     * True for screenId2 values 3, 6, 8, 10, 35, 36 and 38, and false for all others.
     */
    private static boolean isSpecialState() {
        switch (screenId2) {
            case 3:
            case 6:
            case 8:
            case 10:
            case 35:
            case 36:
            case 38:
                return true;
            default:
                return false;
        }
    }

    // Ids in the text range are stored in a free label slot and returned as a negative slot index.
    private static int addStringRef(int id) {
        // Ids 1024 to 8191 are text ids. Any other value, negative ones included, is returned
        // unchanged, so a negative result means stored text unless the caller passed a negative
        // id.
        if (id >= 1024 && id <= 8191) {
            String text = getErrorText(id);
            // Slots 0 and 1 are never used; the first slot that is null or holds an empty string
            // is taken. Example: id 2000, with slots 2 and 3 filled and slot 4 null, stores the
            // text in slot 4 and returns -4.
            for (int slot = 2; slot < 300; slot++) {
                if (labels[slot] == null || labels[slot].compareTo("") == 0) {
                    labels[slot] = text;
                    return -slot;
                }
            }
            // When slots 2 to 299 are all taken, the text is dropped and -299 is returned, which
            // refers to whatever slot 299 already holds.
            return -299;
        } else {
            return id;
        }
    }

    /**
     * Builds one byte record from every non-null entry of activeSlot and then of difficulty3, in
     * array order, and hands it to writeRecord under the name VAMP23OD. No slot index or data
     * length is stored.
     */
    private static void saveItems() {
        try {
            // The first pass sizes the buffer exactly, so the second pass fills it with no growth.
            // Each activeSlot entry takes 16 bytes for id, posX, posY and state, 1 byte for
            // active, and 4 per data int. Example: an entry with 3 data ints needs 16 + 1 + 12 =
            // 29 bytes.
            int size = 0;
            for (int slot = 0; slot < activeSlot.length; slot++) {
                if (activeSlot[slot] != null) {
                    size += 16;
                    size++;
                    if (activeSlot[slot].data != null) {
                        size += activeSlot[slot].data.length << 2;
                    }
                }
            }
            // difficulty3 entries have no state or active field, so each takes 12 bytes plus 4 per
            // data int.
            for (int slot = 0; slot < difficulty3.length; slot++) {
                if (difficulty3[slot] != null) {
                    size += 12;
                    if (difficulty3[slot].data != null) {
                        size += difficulty3[slot].data.length << 2;
                    }
                }
            }
            byte[] data = new byte[size];
            int offset = 0;
            for (int slot = 0; slot < activeSlot.length; slot++) {
                if (activeSlot[slot] != null) {
                    // Ints are written big-endian, high byte first. After the byte cast, >> and
                    // >>> give the same low byte, so either shift works.
                    data[offset] = (byte) (activeSlot[slot].id >> 24);
                    data[offset + 1] = (byte) (activeSlot[slot].id >>> 16);
                    data[offset + 2] = (byte) (activeSlot[slot].id >>> 8);
                    data[offset + 3] = (byte) activeSlot[slot].id;
                    offset += 4;
                    data[offset] = (byte) (activeSlot[slot].posX >> 24);
                    data[offset + 1] = (byte) (activeSlot[slot].posX >>> 16);
                    data[offset + 2] = (byte) (activeSlot[slot].posX >>> 8);
                    data[offset + 3] = (byte) activeSlot[slot].posX;
                    offset += 4;
                    data[offset] = (byte) (activeSlot[slot].posY >> 24);
                    data[offset + 1] = (byte) (activeSlot[slot].posY >>> 16);
                    data[offset + 2] = (byte) (activeSlot[slot].posY >>> 8);
                    data[offset + 3] = (byte) activeSlot[slot].posY;
                    offset += 4;
                    data[offset] = (byte) (activeSlot[slot].state >> 24);
                    data[offset + 1] = (byte) (activeSlot[slot].state >>> 16);
                    data[offset + 2] = (byte) (activeSlot[slot].state >>> 8);
                    data[offset + 3] = (byte) activeSlot[slot].state;
                    offset += 4;
                    // The active flag is a single byte, 1 or 0.
                    data[offset] = (byte) (activeSlot[slot].active ? 1 : 0);
                    offset++;
                    if (activeSlot[slot].data != null) {
                        for (int k = 0; k < activeSlot[slot].data.length; k++) {
                            data[offset] = (byte) (activeSlot[slot].data[k] >> 24);
                            data[offset + 1] = (byte) (activeSlot[slot].data[k] >>> 16);
                            data[offset + 2] = (byte) (activeSlot[slot].data[k] >>> 8);
                            data[offset + 3] = (byte) activeSlot[slot].data[k];
                            offset += 4;
                        }
                    }
                }
            }
            for (int slot = 0; slot < difficulty3.length; slot++) {
                if (difficulty3[slot] != null) {
                    data[offset] = (byte) (difficulty3[slot].id >> 24);
                    data[offset + 1] = (byte) (difficulty3[slot].id >>> 16);
                    data[offset + 2] = (byte) (difficulty3[slot].id >>> 8);
                    data[offset + 3] = (byte) difficulty3[slot].id;
                    offset += 4;
                    data[offset] = (byte) (difficulty3[slot].posX >> 24);
                    data[offset + 1] = (byte) (difficulty3[slot].posX >>> 16);
                    data[offset + 2] = (byte) (difficulty3[slot].posX >>> 8);
                    data[offset + 3] = (byte) difficulty3[slot].posX;
                    offset += 4;
                    data[offset] = (byte) (difficulty3[slot].posY >> 24);
                    data[offset + 1] = (byte) (difficulty3[slot].posY >>> 16);
                    data[offset + 2] = (byte) (difficulty3[slot].posY >>> 8);
                    data[offset + 3] = (byte) difficulty3[slot].posY;
                    offset += 4;
                    if (difficulty3[slot].data != null) {
                        for (int k = 0; k < difficulty3[slot].data.length; k++) {
                            data[offset] = (byte) (difficulty3[slot].data[k] >> 24);
                            data[offset + 1] = (byte) (difficulty3[slot].data[k] >>> 16);
                            data[offset + 2] = (byte) (difficulty3[slot].data[k] >>> 8);
                            data[offset + 3] = (byte) difficulty3[slot].data[k];
                            offset += 4;
                        }
                    }
                }
            }
            // Any exception, including one from writeRecord, is swallowed, so a failed save gives
            // the caller no sign.
            writeRecord("VAMP23OD", data);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the settings and progress record, then always rebuilds the actor record. The two
     * parts sit in separate try blocks, so an exception in the first does not stop the second.
     */
    private static void saveGame() {
        try {
            byte[] rec;
            // A confirmed reset or forceReset starts from a fresh, zeroed 450-byte record that
            // keeps only screenId at byte 12. Otherwise the cached record is edited in place, and
            // the stored record is read only when no cached one exists.
            if (resetPending && resetConfirmed || forceReset) {
                rec = new byte[450];
                rec[12] = (byte) screenId;
            } else if (cachedSave != null) {
                rec = cachedSave;
            } else {
                Object none = null;
                rec = readRecord("VAMP23");
            }
            // On every path, byte 0 is set to 1 and byte 7 to the sound option.
            rec[0] = 1;
            rec[7] = (byte) (soundEnabled ? 1 : 0);
            // Takes the short path when a reset applies or when screenId2 is anything but 4, 14 or
            // 35. resetConfirmed and forceReset are cleared here, and resetPending is left as it
            // is.
            if (resetPending && resetConfirmed || forceReset || screenId2 != 4 && screenId2 != 14 && screenId2 != 35) {
                // Only the options are written straight to the store.
                resetConfirmed = false;
                forceReset = false;
                rec[6] = (byte) (vibrationEnabled ? 1 : 0);
                // animTicks is stored big-endian across bytes 8 to 11.
                rec[8] = (byte) (animTicks >> 24);
                rec[9] = (byte) (animTicks >>> 16);
                rec[10] = (byte) (animTicks >>> 8);
                rec[11] = (byte) animTicks;
                writeRecord("VAMP23", rec);
            } else {
                // Full layout: byte 12 screenId, 13-16 progress, 17-20 playTime, 21 activePanel,
                // 22-33 the three stats, 34-49 cursor and camera, 50 baseIndex, 52-53 unlock
                // flags, 57-88 inventory, 89-95 tabs, 96-103 tool position, 104-106 single-byte
                // fields, 107-110 selected actor id, 111-112 chapter and stage, and 113-448
                // slotData. Single-byte fields keep only their low 8 bits, so an activePanel of -1
                // is stored as byte -1 (255 unsigned).
                rec[12] = (byte) screenId;
                rec[13] = (byte) (progress >> 24);
                rec[14] = (byte) (progress >>> 16);
                rec[15] = (byte) (progress >>> 8);
                rec[16] = (byte) progress;
                rec[21] = (byte) activePanel;
                rec[111] = (byte) chapter;
                rec[112] = (byte) stageIndex;
                rec[52] = (byte) (hardModeUnlocked ? 1 : 0);
                rec[53] = (byte) (bonusUnlocked ? 1 : 0);
                rec[6] = (byte) (vibrationEnabled ? 1 : 0);
                rec[8] = (byte) (animTicks >> 24);
                rec[9] = (byte) (animTicks >>> 16);
                rec[10] = (byte) (animTicks >>> 8);
                rec[11] = (byte) animTicks;
                rec[104] = (byte) (tutorialDone ? 1 : 0);
                rec[105] = (byte) (Actor2.frozen ? 1 : 0);
                rec[106] = (byte) menuCursor;
                // With no selected actor, all four bytes are -1, which joins back big-endian into
                // id -1.
                if (selectedActor != null) {
                    rec[107] = (byte) (selectedActor.id >> 24);
                    rec[108] = (byte) (selectedActor.id >>> 16);
                    rec[109] = (byte) (selectedActor.id >>> 8);
                    rec[110] = (byte) selectedActor.id;
                } else {
                    rec[107] = -1;
                    rec[108] = -1;
                    rec[109] = -1;
                    rec[110] = -1;
                }
                for (int tab = 0; tab < 7; tab++) {
                    rec[tab + 89] = (byte) (tabsUnlocked[tab] ? 1 : 0);
                }
                rec[22] = (byte) (statValue >> 24);
                rec[23] = (byte) (statValue >>> 16);
                rec[24] = (byte) (statValue >>> 8);
                rec[25] = (byte) statValue;
                rec[26] = (byte) (statLimit >> 24);
                rec[27] = (byte) (statLimit >>> 16);
                rec[28] = (byte) (statLimit >>> 8);
                rec[29] = (byte) statLimit;
                rec[30] = (byte) (statBonus >> 24);
                rec[31] = (byte) (statBonus >>> 16);
                rec[32] = (byte) (statBonus >>> 8);
                rec[33] = (byte) statBonus;
                rec[34] = (byte) (cursorX >> 24);
                rec[35] = (byte) (cursorX >>> 16);
                rec[36] = (byte) (cursorX >>> 8);
                rec[37] = (byte) cursorX;
                rec[38] = (byte) (cursorY >> 24);
                rec[39] = (byte) (cursorY >>> 16);
                rec[40] = (byte) (cursorY >>> 8);
                rec[41] = (byte) cursorY;
                rec[42] = (byte) (cameraX >> 24);
                rec[43] = (byte) (cameraX >>> 16);
                rec[44] = (byte) (cameraX >>> 8);
                rec[45] = (byte) cameraX;
                rec[46] = (byte) (cameraY >> 24);
                rec[47] = (byte) (cameraY >>> 16);
                rec[48] = (byte) (cameraY >>> 8);
                rec[49] = (byte) cameraY;
                rec[17] = (byte) (playTime >> 24);
                rec[18] = (byte) (playTime >>> 16);
                rec[19] = (byte) (playTime >>> 8);
                rec[20] = (byte) playTime;
                rec[96] = (byte) (Actor2.toolCol >> 24);
                rec[97] = (byte) (Actor2.toolCol >>> 16);
                rec[98] = (byte) (Actor2.toolCol >>> 8);
                rec[99] = (byte) Actor2.toolCol;
                rec[100] = (byte) (Actor2.toolRow >> 24);
                rec[101] = (byte) (Actor2.toolRow >>> 16);
                rec[102] = (byte) (Actor2.toolRow >>> 8);
                rec[103] = (byte) Actor2.toolRow;
                rec[50] = (byte) Actor2.baseIndex;
                // Eight inventory counts of 4 bytes each start at byte 57; count 7 ends at byte
                // 88.
                for (int slot = 0; slot < 8; slot++) {
                    rec[57 + (slot << 2)] = (byte) (inventoryCounts[slot] >> 24);
                    rec[57 + (slot << 2) + 1] = (byte) (inventoryCounts[slot] >>> 16);
                    rec[57 + (slot << 2) + 2] = (byte) (inventoryCounts[slot] >>> 8);
                    rec[57 + (slot << 2) + 3] = (byte) inventoryCounts[slot];
                }
                // slotData row r, column c goes to byte 113 + 112r + 4c. Example: row 1, column 2
                // starts at byte 233, and row 2, column 27 ends at byte 448, inside the 450-byte
                // record.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 28; col++) {
                        rec[113 + row * 112 + (col << 2)] = (byte) (slotData[row][col] >> 24);
                        rec[113 + row * 112 + (col << 2) + 1] = (byte) (slotData[row][col] >>> 16);
                        rec[113 + row * 112 + (col << 2) + 2] = (byte) (slotData[row][col] >>> 8);
                        rec[113 + row * 112 + (col << 2) + 3] = (byte) slotData[row][col];
                    }
                }
                // The record is only copied into saveBuffer, not written, and saveDirty marks it.
                // If the copy throws, for instance because saveBuffer is shorter than rec,
                // saveDirty stays unchanged.
                System.arraycopy(rec, 0, saveBuffer, 0, rec.length);
                saveDirty = true;
            }
        } catch (Exception ex) {
        }
        // Second record: a 12-byte header holding the three counts, then the entries of
        // Actor2.lists[4], [5] and [6], the 30 by 10 mapFlags grid as 1200 bytes, elapsedTicks,
        // and one bonus byte.
        try {
            int firstCount = 0;
            int secondCount = 0;
            int thirdCount = 0;
            int serial = 0;
            int size = 12;
            // Each lists[4] and lists[5] entry adds 12 bytes for id, kind and serial, plus 4 per
            // data int. The header counts only entries whose data is non-null.
            for (Actor2 actor = Actor2.lists[4]; actor != null; actor = actor.next) {
                size += 4;
                size += 4;
                size += 4;
                if (actor.data != null) {
                    size += actor.data.length << 2;
                    firstCount++;
                }
            }
            for (Actor2 actor = Actor2.lists[5]; actor != null; actor = actor.next) {
                size += 4;
                size += 4;
                size += 4;
                if (actor.data != null) {
                    size += actor.data.length << 2;
                    secondCount++;
                }
            }
            // lists[6] entries have no serial, so each adds 8 bytes plus its data.
            for (Actor2 actor = Actor2.lists[6]; actor != null; actor = actor.next) {
                size += 4;
                size += 4;
                if (actor.data != null) {
                    size += actor.data.length << 2;
                    thirdCount++;
                }
            }
            // The counts reach the static fields before the record is built, so they stay set even
            // if building it later throws.
            firstListCount = firstCount;
            secondListCount = secondCount;
            thirdListCount = thirdCount;
            // Adds 4 bytes per grid cell, 1200 in all, then 4 for elapsedTicks and 1 for the bonus
            // flag. Example: one lists[4] actor with 17 data ints and empty other lists gives 12 +
            // 12 + 68 + 1200 + 5 = 1297 bytes.
            for (int row = 0; row < 30; row++) {
                for (int col = 0; col < 10; col++) {
                    size += 4;
                }
            }
            size += 4;
            size++;
            byte[] rec = new byte[size];
            int offset = 0;
            rec[0] = (byte) (firstListCount >> 24);
            rec[1] = (byte) (firstListCount >>> 16);
            rec[2] = (byte) (firstListCount >>> 8);
            rec[3] = (byte) firstListCount;
            offset += 4;
            rec[4] = (byte) (secondListCount >> 24);
            rec[5] = (byte) (secondListCount >>> 16);
            rec[6] = (byte) (secondListCount >>> 8);
            rec[7] = (byte) secondListCount;
            offset += 4;
            rec[8] = (byte) (thirdListCount >> 24);
            rec[9] = (byte) (thirdListCount >>> 16);
            rec[10] = (byte) (thirdListCount >>> 8);
            rec[11] = (byte) thirdListCount;
            offset += 4;
            for (Actor2 actor = Actor2.lists[4]; actor != null; actor = actor.next) {
                rec[offset] = (byte) (actor.id >> 24);
                rec[offset + 1] = (byte) (actor.id >>> 16);
                rec[offset + 2] = (byte) (actor.id >>> 8);
                rec[offset + 3] = (byte) actor.id;
                offset += 4;
                rec[offset] = (byte) (actor.kind >> 24);
                rec[offset + 1] = (byte) (actor.kind >>> 16);
                rec[offset + 2] = (byte) (actor.kind >>> 8);
                rec[offset + 3] = (byte) actor.kind;
                offset += 4;
                // serial starts at 0 and keeps counting through lists[5], so it numbers the
                // entries of both lists in walk order.
                rec[offset] = (byte) (serial >> 24);
                rec[offset + 1] = (byte) (serial >>> 16);
                rec[offset + 2] = (byte) (serial >>> 8);
                rec[offset + 3] = (byte) serial;
                offset += 4;
                serial++;
                int k = 0;
                // Writes data[0] to data[16]; the byte count above assumes the data array of each
                // such entry holds exactly 17 ints.
                while (k < 17) {
                    rec[offset] = (byte) (actor.data[k] >> 24);
                    rec[offset + 1] = (byte) (actor.data[k] >>> 16);
                    rec[offset + 2] = (byte) (actor.data[k] >>> 8);
                    rec[offset + 3] = (byte) actor.data[k];
                    k++;
                    offset += 4;
                }
            }
            for (Actor2 actor = Actor2.lists[5]; actor != null; actor = actor.next) {
                rec[offset] = (byte) (actor.id >> 24);
                rec[offset + 1] = (byte) (actor.id >>> 16);
                rec[offset + 2] = (byte) (actor.id >>> 8);
                rec[offset + 3] = (byte) actor.id;
                offset += 4;
                rec[offset] = (byte) (actor.kind >> 24);
                rec[offset + 1] = (byte) (actor.kind >>> 16);
                rec[offset + 2] = (byte) (actor.kind >>> 8);
                rec[offset + 3] = (byte) actor.kind;
                offset += 4;
                rec[offset] = (byte) (serial >> 24);
                rec[offset + 1] = (byte) (serial >>> 16);
                rec[offset + 2] = (byte) (serial >>> 8);
                rec[offset + 3] = (byte) serial;
                offset += 4;
                serial++;
                int k = 0;
                while (k < 17) {
                    rec[offset] = (byte) (actor.data[k] >> 24);
                    rec[offset + 1] = (byte) (actor.data[k] >>> 16);
                    rec[offset + 2] = (byte) (actor.data[k] >>> 8);
                    rec[offset + 3] = (byte) actor.data[k];
                    k++;
                    offset += 4;
                }
            }
            for (Actor2 actor = Actor2.lists[6]; actor != null; actor = actor.next) {
                rec[offset] = (byte) (actor.id >> 24);
                rec[offset + 1] = (byte) (actor.id >>> 16);
                rec[offset + 2] = (byte) (actor.id >>> 8);
                rec[offset + 3] = (byte) actor.id;
                offset += 4;
                rec[offset] = (byte) (actor.kind >> 24);
                rec[offset + 1] = (byte) (actor.kind >>> 16);
                rec[offset + 2] = (byte) (actor.kind >>> 8);
                rec[offset + 3] = (byte) actor.kind;
                offset += 4;
                int k = 0;
                // lists[6] entries write data[0] to data[3], the 4-int form the size sum expects
                // when data holds 4 ints.
                while (k < 4) {
                    rec[offset] = (byte) (actor.data[k] >> 24);
                    rec[offset + 1] = (byte) (actor.data[k] >>> 16);
                    rec[offset + 2] = (byte) (actor.data[k] >>> 8);
                    rec[offset + 3] = (byte) actor.data[k];
                    k++;
                    offset += 4;
                }
            }
            // A missing grid is created zero-filled, so the record then holds 1200 zero bytes and
            // later saves use the same array.
            if (mapFlags == null) {
                mapFlags = new int[30][10];
            }
            for (int row = 0; row < 30; row++) {
                for (int col = 0; col < 10; col++) {
                    rec[offset] = (byte) (mapFlags[row][col] >> 24);
                    rec[offset + 1] = (byte) (mapFlags[row][col] >>> 16);
                    rec[offset + 2] = (byte) (mapFlags[row][col] >>> 8);
                    rec[offset + 3] = (byte) mapFlags[row][col];
                    offset += 4;
                }
            }
            rec[offset] = (byte) (elapsedTicks >> 24);
            rec[offset + 1] = (byte) (elapsedTicks >>> 16);
            rec[offset + 2] = (byte) (elapsedTicks >>> 8);
            rec[offset + 3] = (byte) elapsedTicks;
            offset += 4;
            // The bonus byte is the last byte of the record, at index size - 1.
            rec[offset] = (byte) (bonusUnlocked ? 1 : 0);
            // As with saveBuffer, the record is copied into itemsBuffer and marked by itemsDirty
            // rather than written here.
            System.arraycopy(rec, 0, itemsBuffer, 0, rec.length);
            itemsDirty = true;
        } catch (Exception ex1) {
        }
    }
}
