/*
 * Saves and restores game state in the device record store and draws text, scrolling panels and
 * menu rows on the canvas. loadSettings reads the fixed-layout settings record "VAMP23", then the
 * label strings in "VAMP23ST", then calls loadObjects, which rebuilds three Actor2 lists from
 * "VAMP23MS" and re-finds the focused menu entry. loadObjectData lays saved positions and data
 * over entries already in itemTable and entityList. All state lives in static fields shared by
 * these methods, every stored int is four big-endian bytes, and the drawing helpers all use the
 * static graphics field, which starts null and must be set before they run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {
    private static boolean paused2;
    private static boolean running;
    public static int frameCount;
    private static boolean gameOver;
    private static boolean flagW;
    private static boolean busy3;
    private static boolean dirty2;
    private static int[] cellFlags;
    private static int[] boundsX;
    private static int[] offsetsY;
    private static int[] cellFlags2;
    private static String currentTitle;
    /**
     * Raw bytes of the last "VAMP23" read, kept even when the record turns out to be invalid.
     */
    private static byte[] headerBytes;
    private static boolean hasVampireSave;
    private static boolean hasVampireMsSave;
    private static boolean helpShown;
    /**
     * Horizontal pixel offset of drawPanel's back-and-forth text scroll; scrollDir 0 moves it left
     * and 1 moves it right.
     */
    private static int scrollOffset2;
    private static int scrollDir;
    private static boolean hasCheckpoint;
    private static boolean bonusUnlocked;
    private static boolean isHoldingKey;
    /**
     * Focused entry in list 4; loadObjects swaps it for the rebuilt entry with the same id.
     */
    private static Actor2 currentMenu2;
    private static int bonusX;
    private static int bonusY;
    private static int bonusWidth;
    private static int bonusHeight;
    static Actor2[] entityList;
    private static Actor2[] itemTable;
    private static int difficulty2;
    static int activeSlot;
    /**
     * Three rows of 28 ints loaded from "VAMP23" starting at byte 113; only filled when already
     * allocated.
     */
    static int[][] layoutTable;
    private static boolean saveMode;
    /**
     * Id of the list-4 entry to focus when currentMenu2 is null; -1 means none.
     */
    private static int focusId;
    public static Sprite[] sprites;
    public static Sprite[] iconSprites;
    private static boolean flagEnabled;
    private static int recordCountA;
    private static int recordCountB;
    private static int recordCountC;
    public static int difficulty3;
    /**
     * Eight ints read from bytes 57 to 88 of "VAMP23", only when the array already exists.
     */
    public static int[] counters;
    /**
     * Recreated as 30 rows of 10 ints on every successful read of "VAMP23MS".
     */
    private static int[][] actionQueue;
    /**
     * Up to 300 strings, one per "VAMP23ST" record; null makes saveRecords do nothing.
     */
    public static String[] labels;
    private static int fadeStep2;
    private static int fadeTarget;
    private static int dialogMode;
    private static int checksum;
    private static boolean altKeys;
    private static boolean forceSave;
    private static boolean forceSaveAll;
    /**
     * Seven flags from bytes 89 to 95; if this array is null the read throws, the catch swallows
     * it, and every field after it keeps its old value.
     */
    private static boolean[] flagsSet;
    private static int coins;
    public static int screenId;
    public static int activePanel;
    private static boolean hintsOn;
    private static boolean bonusEnabled;
    private static int animTicks;
    private static int animPhase;
    public static Graphics graphics = null;

    /**
     * All reads share one catch, so a failure partway leaves earlier fields updated and later ones
     * unchanged; loadObjects still runs afterwards.
     */
    private static void loadSettings() {
        try {
            byte[] record = readRecord("VAMP23");
            headerBytes = record;
            byte[] bytes = record;
            // A missing record, one shorter than 450 bytes, or one whose first byte is not 1 is
            // treated as absent: defaults are set, saveGame is called, and the method returns
            // before labels and objects are loaded.
            if (record == null || bytes.length < 450 || bytes[0] != 1) {
                saveMode = true;
                altKeys = false;
                forceSave = true;
                hasCheckpoint = false;
                hasVampireSave = false;
                hasVampireMsSave = false;
                helpShown = false;
                saveGame();
                return;
            }
            flagEnabled = bytes[7] == 1;
            // Single-byte fields are read signed, so they range from -128 to 127.
            screenId = bytes[12];
            // Each byte is masked with 0xff before shifting so a negative byte does not
            // sign-extend into the upper bits; bytes 00 00 01 2C give 300.
            coins = (bytes[13] & 0xff) << 24 | (bytes[14] & 0xff) << 16 | (bytes[15] & 0xff) << 8 | bytes[16] & 0xff;
            activePanel = bytes[21];
            bonusEnabled = bytes[52] == 1;
            hintsOn = bytes[53] == 1;
            altKeys = bytes[6] == 1;
            bonusUnlocked = bytes[104] == 1;
            animTicks = (bytes[8] & 0xff) << 24 | (bytes[9] & 0xff) << 16 | (bytes[10] & 0xff) << 8 | bytes[11] & 0xff;
            Actor2.animEnabled = bytes[105] == 1;
            animPhase = bytes[106];
            Actor2.colorIndex = bytes[50];
            for (int i = 0; i < 7; i++)
                flagsSet[i] = bytes[i + 89] == 1;

            focusId = (bytes[107] & 0xff) << 24 | (bytes[108] & 0xff) << 16 | (bytes[109] & 0xff) << 8 | bytes[110] & 0xff;
            fadeStep2 = (bytes[22] & 0xff) << 24 | (bytes[23] & 0xff) << 16 | (bytes[24] & 0xff) << 8 | bytes[25] & 0xff;
            fadeTarget = (bytes[26] & 0xff) << 24 | (bytes[27] & 0xff) << 16 | (bytes[28] & 0xff) << 8 | bytes[29] & 0xff;
            dialogMode = (bytes[30] & 0xff) << 24 | (bytes[31] & 0xff) << 16 | (bytes[32] & 0xff) << 8 | bytes[33] & 0xff;
            bonusX = (bytes[34] & 0xff) << 24 | (bytes[35] & 0xff) << 16 | (bytes[36] & 0xff) << 8 | bytes[37] & 0xff;
            bonusY = (bytes[38] & 0xff) << 24 | (bytes[39] & 0xff) << 16 | (bytes[40] & 0xff) << 8 | bytes[41] & 0xff;
            bonusWidth = (bytes[42] & 0xff) << 24 | (bytes[43] & 0xff) << 16 | (bytes[44] & 0xff) << 8 | bytes[45] & 0xff;
            bonusHeight = (bytes[46] & 0xff) << 24 | (bytes[47] & 0xff) << 16 | (bytes[48] & 0xff) << 8 | bytes[49] & 0xff;
            difficulty3 = (bytes[17] & 0xff) << 24 | (bytes[18] & 0xff) << 16 | (bytes[19] & 0xff) << 8 | bytes[20] & 0xff;
            Actor2.timerBase = (bytes[96] & 0xff) << 24 | (bytes[97] & 0xff) << 16 | (bytes[98] & 0xff) << 8 | bytes[99] & 0xff;
            Actor2.timerLimit = (bytes[100] & 0xff) << 24 | (bytes[101] & 0xff) << 16 | (bytes[102] & 0xff) << 8 | bytes[103] & 0xff;
            if (counters != null) {
                // Counter j sits at 57 + 4j, so the eight counters fill bytes 57 to 88, just
                // before the flags at 89.
                for (int j = 0; j < 8; j++)
                    counters[j] = (bytes[57 + (j << 2)] & 0xff) << 24 | (bytes[57 + (j << 2) + 1] & 0xff) << 16 | (bytes[57 + (j << 2) + 2] & 0xff) << 8 | bytes[57 + (j << 2) + 3] & 0xff;
            }
            activeSlot = bytes[111];
            difficulty2 = bytes[112];
            if (layoutTable != null) {
                // Row k starts at 113 + 112k, since 112 is 28 ints of 4 bytes; the last byte read
                // is 113 + 224 + 108 + 3 = 448, within the 450-byte minimum checked above.
                for (int k = 0; k < 3; k++)
                    for (int l = 0; l < 28; l++)
                        layoutTable[k][l] = (bytes[113 + k * 112 + (l << 2)] & 0xff) << 24 | (bytes[113 + k * 112 + (l << 2) + 1] & 0xff) << 16 | (bytes[113 + k * 112 + (l << 2) + 2] & 0xff) << 8 | bytes[113 + k * 112 + (l << 2) + 3] & 0xff;

            }
        } catch (Exception ex) { }
        // Breaking out of this block when the store cannot be opened skips only the labels;
        // loadObjects below still runs.
        loadLabels: {
            try {
                RecordStore store;
                // The array is replaced even when the store is missing, so labels ends up non-null
                // with its first two slots set to empty strings.
                labels = new String[300];
                labels[0] = "";
                labels[1] = "";
                try {
                    store = RecordStore.openRecordStore("VAMP23ST", false);
                } catch (RecordStoreException ex) {
                    break loadLabels;
                }
                int count = store.getNumRecords();
                // Record ids are read as 1 to count, so record N lands in labels[N - 1] and
                // overwrites the defaults in slots 0 and 1; a label that fails to decode keeps its
                // slot's previous value.
                for (int index = 1; index < count + 1; index++) {
                    byte[] entry = store.getRecord(index);
                    try {
                        labels[index - 1] = new String(entry, "UTF-8");
                    } catch (Exception ex) { }
                }

                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException ex) { }
            } catch (RecordStoreException ex) {
            } catch (Exception ex) { }
        }
        loadObjects();
    }

    /**
     * Lays saved state over existing entries in order, with no counts in the record, so itemTable
     * and entityList must hold the same non-null entries in the same order as when the record was
     * written. Each entry's leading id is compared first; on a mismatch the method returns,
     * keeping the entries already restored.
     */
    private static void loadObjectData() {
        try {
            byte[] bytes = readRecord("VAMP23OD");
            if (bytes == null) return;
            
            int index = 0;
            for (int i = 0; i < itemTable.length; i++) {
                if (itemTable[i] != null) {
                    if (itemTable[i].id != ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff))) {
                        "".concat(String.valueOf(i)).concat("  RMS Object Data is not aligned");
                        return;
                    }
                    // An item entry is an id, posX, posY and extra, one visible byte, then
                    // data.length ints; with 50 data ints that is 16 + 1 + 200 = 217 bytes.
                    index += 4;
                    
                    // prepareItem runs before the saved position and data are applied.
                    if (itemTable[i].kind == 6) {
                        prepareItem(itemTable[i]);
                    }
                    
                    itemTable[i].posX = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    itemTable[i].posY = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    itemTable[i].extra = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    
                    itemTable[i].visible = bytes[index++] == 1;
                    
                    if (!itemTable[i].visible) {
                        initItem(itemTable[i]);
                    }
                    
                    if (itemTable[i].data != null) {
                        for (int k = 0; k < itemTable[i].data.length; k++) {
                            itemTable[i].data[k] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                            index += 4;
                        }
                    }
                    
                    // For kind 2, data[43] selects the icon sprite, data[2] the state and data[0]
                    // the frame index, and the display is only rebuilt when these differ from the
                    // live values.
                    if (itemTable[i].kind == 2) {
                        if (itemTable[i].iconIndex != itemTable[i].data[43]) {
                            itemTable[i].iconIndex = itemTable[i].data[43];
                            // A new Actor is built from the icon sprite at the item's cell; its
                            // frame is set from the current frameIndex, which the check below may
                            // then change and set again.
                            itemTable[i].reset();
                            itemTable[i].actor = new Actor(iconSprites[itemTable[i].data[43]], itemTable[i].cellX, itemTable[i].cellY);
                            itemTable[i].init();
                            Actor actor = itemTable[i].actor;
                            Actor2 item = itemTable[i];
                            actor.setFrame(Actor2.frameTable[item.frameIndex][item.variant], -1);
                        }
                        
                        if (itemTable[i].state != itemTable[i].data[2]) {
                            itemTable[i].state = itemTable[i].data[2];
                        }
                        
                        if (itemTable[i].frameIndex != itemTable[i].data[0]) {
                            itemTable[i].frameIndex = itemTable[i].data[0];
                            Actor actor = itemTable[i].actor;
                            Actor2 item = itemTable[i];
                            actor.setFrame(Actor2.frameTable[item.frameIndex][item.variant], -1);
                        }
                    }
                }
            }
            
            // Entity entries carry no extra field and no visible byte: an id, posX, posY, then
            // data.length ints.
            for (int i = 0; i < entityList.length; i++) {
                if (entityList[i] != null) {
                    if (entityList[i].id != ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff))) {
                        return;
                    }
                    index += 4;
                    
                    entityList[i].posX = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    entityList[i].posY = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    
                    if (entityList[i].data != null) {
                        for (int m = 0; m < entityList[i].data.length; m++) {
                            entityList[i].data[m] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                            index += 4;
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Clearing labels makes saveRecords return immediately, so the string store is left untouched.
     */
    private static void resetState2() {
        screenId = 19;
        altKeys = false;
        forceSaveAll = true;
        animTicks = 0;
        labels=null;
        hasVampireSave=false;
        hasVampireMsSave=false;
        helpShown=false;
        saveGame();
    }

    /**
     * Deletes and recreates "VAMP23ST" so the new records get ids from 1 in label order, which is
     * the order loadSettings maps back to labels[id - 1]. A failed delete, for example when no
     * store exists yet, is ignored.
     */
    private static void saveRecords() {
        try {
            if (labels == null) return;
            
            try {
                RecordStore.deleteRecordStore("VAMP23ST");
            } catch (RecordStoreException ex) { }
            
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("VAMP23ST", true);
            } catch (RecordStoreException ex) {
                return;
            }
            
            try {
                byte[] data = null;
                // Writing stops at the first null, so no label after a gap is saved.
                for (int i = 0; i < labels.length && labels[i] != null; i++) {
                    try {
                        // If encoding fails, data keeps the bytes of the previous label and those
                        // are written again.
                        data = labels[i].getBytes("UTF-8");
                    } catch (Exception ex) { }
                    store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreNotOpenException ex) {
                return;
            }
            
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) { }
        } catch (RecordStoreException ex) {
            return;
        }
    }

    /**
     * Clearing lists 4, 5 and 6 first means a missing record leaves them empty rather than stale.
     */
    private static void loadObjects() {
        Actor2.clearList(4);
        Actor2.clearList(5);
        Actor2.clearList(6);
        
        try {
            byte[] bytes = readRecord("VAMP23MS");
            // This return also skips the focus lookup at the end; an exception during parsing does
            // not.
            if (bytes == null) return;
            
            Actor2 actor = null;
            int index = 0;
            
            // Read counts
            recordCountA = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
            index += 4;
            recordCountB = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
            index += 4;
            recordCountC = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
            index += 4;
            
            // Load type A records (17 data values)
            for (int i = 0; i < recordCountA; i++) {
                // Each type A entry is id, kind, extra and 17 data ints, 80 bytes in all.
                actor = new Actor2();
                actor.id = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.kind = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.extra = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.data = new int[17];
                for (int j = 0; j < 17; j++) {
                    actor.data[j] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                }
                Actor2.addEntry(actor, 4);
            }
            
            // Load type B records (17 data values)
            for (int i = 0; i < recordCountB; i++) {
                actor = new Actor2();
                actor.id = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.kind = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.extra = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.data = new int[17];
                for (int j = 0; j < 17; j++) {
                    actor.data[j] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                }
                Actor2.addEntry(actor, 5);
            }
            
            // Load type C records (4 data values)
            for (int i = 0; i < recordCountC; i++) {
                // Type C entries have no extra field: id, kind and four data ints, 24 bytes each.
                // With counts 2, 1 and 3 the record holds 12 + 240 + 72 = 324 bytes of entries,
                // then 1200 for the queue, 4 for the checksum and 1 for the hints flag, 1529 in
                // total.
                actor = new Actor2();
                actor.id = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.kind = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.data = new int[4];
                for (int j = 0; j < 4; j++) {
                    actor.data[j] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                }
                Actor2.addEntry(actor, 6);
            }
            
            // Load action queue (30 rows x 10 columns)
            actionQueue = new int[30][10];
            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 10; j++) {
                    actionQueue[i][j] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                }
            }
            
            // Read checksum and hints flag
            checksum = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
            index += 4;
            hintsOn = bytes[index] == 1;
        } catch (Exception e) { }
        
        // Find and set focused menu item
        if (currentMenu2 != null) {
            Actor2 item = Actor2.listHeads[4];
            while (item != null) {
                if (item.id == currentMenu2.id) {
                    currentMenu2 = item;
                    return;
                }
                item = item.next;
            }
        } else if (focusId != -1) {
            Actor2 item = Actor2.listHeads[4];
            while (item != null) {
                if (item.id == focusId) {
                    currentMenu2 = item;
                    return;
                }
                item = item.next;
            }
        }
    }

    /**
     * Sprite 25 always draws in upper case.
     */
    private static void drawText(int spriteIndex, int colorIndex, String text, int x, int y, int anchor) {
        String text2 = text;
        int i = spriteIndex;
        int j = colorIndex;
        if (spriteIndex == 25) {
            text2 = text2.toUpperCase();
        }
        sprites[i].setFrame(j);
        // Looks for a backslash followed by "["; a null text gives -1 and falls through to the
        // plain draw.
        int k = text2 != null ? text2.indexOf("\\[") : -1;
        int l = sprites[i].getLineHeight() << 8;
        // This path also uppercases for sprite 25 and skips drawing an empty string; otherwise it
        // draws the same text with the same sprite as the plain path.
        if (k != -1 && l > 0) {
            Sprite sprite = sprites[i];
            String s = text2;
            if (sprite == sprites[25])
                s = s.toUpperCase();
            if (s != null && !s.equals(""))
                sprite.drawString(graphics, s, x, y, anchor);
            return;
        }
        sprites[i].drawString(graphics, text2, x, y, anchor);
    }

    /**
     * When the width from Sprite.getStageHeight exceeds 88 the text is drawn in an 88-pixel clip
     * and scrolls; otherwise it is drawn centred at x 64 with the given anchor.
     */
    private static void drawPanel(String text, int x, int y, int anchor, int style) {
        sprites[23].setText(text);
        int i = Sprite.getStageHeight();
        if (i > 88) {
            // Anchor bit 1 fixes x at 20 and bit 8 at -24; bit 2 raises y by half of style and bit
            // 0x20 by all of it.
            if ((anchor & 1) != 0) {
                x = 20;
            } else if ((anchor & 8) != 0) {
                x = -24;
            }
            if ((anchor & 2) != 0) {
                y -= style / 2;
            } else if ((anchor & 0x20) != 0) {
                y -= style;
            }
            // Text wider than the panel scrolls back and forth
            int j = i - 88;
            if (scrollDir == 0) { scrollOffset2--; }
            if (scrollDir == 1) { scrollOffset2++; }
            if (-scrollOffset2 > j + 10 && scrollDir == 0) scrollDir = 1;
            if (scrollOffset2 > 5 && scrollDir == 1) scrollDir = 0;
            setClipRect(x, y - 1, 88, style + 4);
            drawText(23, 4, text, x + scrollOffset2, y, 0);
            // The full 128 by 149 clip is restored so later drawing is not cut off.
            setClipRect(0, 0, 128, 149);
        } else {
            drawText(23, 4, text, 64, y, anchor);
        }
    }

    private static void clearPanel2() {
        graphics.setColor(0);
        // Color 0 fills the whole 128 by 149 area with black.
        fillRectOnScreen(0, 0, 128, 149);
    }

    /**
     * Type 1 uses color 0 when selected or while a key is held and color 3 otherwise; every other
     * type uses color 1.
     */
    private static int computeButtonFrame(int type, int height, int top, boolean selected) {
        int k = 1;
        switch (type) {
        case 0:
            k = 1;
            break;

        case 1:
            if (selected) k = 0;
            else k = 3;
            if (isHoldingKey) k = 0;
            break;

        default:
            k = 1;
            break;
        }
        return drawSlot(type, height, top, k, selected);
    }

    /**
     * Only types 0 and 1 get the pointer triangle under the row.
     */
    private static int drawSlot(int type, int height, int top, int colorIdx, boolean selected) {
        boolean flag = false;
        if(type == 0 || type == 1)
            flag = true;
        return drawItemRow(type, height, top, 0, colorIdx, selected, flag);
    }

    /**
     * colorIdx indexes both eight-entry color arrays, so it must be 0 to 7. The return value works
     * out to offsetX + 14.
     */
    private static int drawItemRow(int type, int height, int top, int offsetX, int colorIdx, boolean selected, boolean flag) {
        int color[] = {0xffffff, 0xfa78ab, 0xfb9f73, 0x79c7fa, 0x947f7f, 0xd880a1, 0xf3b696, 0x77c2f6};
        int color2[] = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        int k = 220;
        int m = 225;
        int n = 230;
        // The triangle is drawn below the row: first at top + height + 1 in the shadow color, then
        // one pixel higher in the fill color.
        int i1 = top + height + 1;
        switch (type) {
        case 0:
            // Type 0 places the triangle's x points at -92, -97 and -102 instead of 220, 225 and
            // 230.
            k = -92;
            m = -97;
            n = -102;
            break;

        case 1:
            break;

        default:
            flag = false;
            break;
        }
        // A selected row is built from sprite 14: frame 4 as the top cap, frame 6 as the bottom
        // cap and frame 5 repeated between them.
        if (selected) {
            setClipRect(0, 0, 128, 149);
            sprites[14].setFrame(0);
            sprites[14].drawFrame(graphics, 4, offsetX + 64, top, 0);
            int rowY = top + sprites[14].getFrameSize(4);
            int k1 = height - sprites[14].getFrameSize(4) - sprites[14].getFrameSize(6);
            sprites[14].drawFrame(graphics, 6, offsetX + 64, rowY + k1, 0);
            int l1 = sprites[14].getFrameSize(5);
            setClipRect(0, rowY, 128, k1);

            // Draws enough middle tiles to cover the gap, clipped to its height; a 20-pixel gap
            // with 8-pixel tiles draws three tiles covering 24 pixels, cut to 20.
            for (int i2 = l1; i2 < k1 + l1; i2 += l1) {
                sprites[14].drawFrame(graphics, 5, offsetX + 64, rowY, 0);
                rowY += l1;
            }

            setClipRect(0, 0, 128, 149);
        } else {
            // An unselected row is a black rounded rectangle offset by one pixel as a shadow, with
            // the colored one drawn over it.
            int j1 = color2[colorIdx];
            graphics.setColor(j1);
            fillRoundRectOnScreen(1, top - 1, 126, height + 2, 10, 10);
            if (flag)
                fillTriangleOnScreen(k - 1, i1, m - 1, i1, n - 1, i1 + 5);
            i1--;
            j1 = color[colorIdx];
            graphics.setColor(j1);
            fillRoundRectOnScreen(2, top, 124, height, 10, 10);
            if (flag)
                fillTriangleOnScreen(k, i1, m, i1, n, i1 + 5);
        }
        return offsetX + 64 + 15 - 62 - 3;
    }

    /**
     * Passes the menu id straight to openMenu.
     */
    public static void requestRedraw(int menu) {
        openMenu(menu);
    }

}
