/*
 * Drives a MIDP game from one canvas whose state lives entirely in static fields. runLoadStep
 * carries out numbered loading and setup steps: it opens resource packs, reads their entries into
 * sprites, images and palettes, builds button actors, queues slot requests, spawns actors and
 * writes save records. Those queued requests are then drained either all at once by
 * processRequests or one slot at a time by hasPendingRequests. setSoftKeys stores the two soft-key
 * codes and places their button actors, and drawSoftKeys later draws them. Steps depend on each
 * other's order: a resource must be opened before its entries are read, and sprites must be loaded
 * before actors that use them are built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements InputHandler, RenderHandler, Runnable {
    private static boolean paused2;
    private static boolean running;
    public static int frameCount;
    /**
     * Holds the rightKey argument of setSoftKeys. A value of -1 means nothing is drawn for it.
     */
    private static int itemCount;
    /**
     * Holds the leftKey argument of setSoftKeys. A value of -1 means nothing is drawn for it.
     */
    private static int keyCode;
    /**
     * Set to the flag argument on every setSoftKeys call.
     */
    private static boolean gameOver;
    /**
     * When false, setSoftKeys turns soft-key code 5 into -1, so that key is not drawn.
     */
    private static boolean flagW;
    private static int[] defaultItems;
    /**
     * State passed to requestState by tryFinishLoad. Steps 181 and 182 set it to 5 and 3, and it
     * goes back to -1 after use.
     */
    private static int nextState;
    private static boolean busy3;
    private static boolean dirty2;
    /**
     * In step 140, false means the first call, which still has to initialise the bars and count
     * the total. After that it holds whether requests are still pending.
     */
    private static boolean flagZ;
    /**
     * Numerator of the loading progress computed in step 140.
     */
    private static int completedRequests;
    /**
     * Total from countFlagged, used as the divisor of the step 140 progress.
     */
    private static int level;
    private static int[] cellFlags;
    private static int[] offsetsY;
    private static int[] colorIds;
    private static int[] frames;
    private static int selectedIndex;
    private static int animFrame;
    private static boolean actionPressed;
    private static boolean busy;
    private static byte[] decodeBuffer;
    private static byte[] loadBuffer;
    /**
     * When set, step 24 writes decodeBuffer to the "VAMP23" record and clears this flag.
     */
    private static boolean hasVampireSave;
    /**
     * When set, step 24 writes loadBuffer to the "VAMP23MS" record and clears this flag.
     */
    private static boolean hasVampireMsSave;
    /**
     * When set, step 24 calls saveRecords and then clears this flag.
     */
    private static boolean helpShown;
    private static boolean bonusUnlocked;
    private static int charWidth;
    private static int charBase;
    private static short[] frameData;
    /**
     * Step 156 divides this by 256 to get a slot index, so it is read with 8 fractional bits.
     */
    public static int fixedScale2;
    private static int[] scratch;
    private static byte[] mapData;
    private static int[] chunkOffsets;
    private static byte[] chunkCounts;
    private static long[] callStack;
    private static int scriptPos;
    private static int currentLabel;
    private static int loopCount;
    static Actor2[] entityList;
    private static Actor2[] itemTable;
    private static int recordCount;
    /**
     * Step 156 reads the first recordCount entries of bars and barValues. Step 157 sets both to
     * null.
     */
    private static MenuModel[] bars;
    private static short[] barValues;
    static Actor2 hero;
    static Actor2[] enemyTiles;
    static int loadCounter;
    static int indexJ;
    static Actor2 player2;
    private static Actor2 cursorTile;
    private static boolean dataLoaded;
    /**
     * Set once backgroundSprite has been rendered into Actor's image in step 41. This keeps that
     * render from happening twice.
     */
    private static boolean bgmStarted;
    private static boolean bossActive;
    private static int levelIndex;
    private static Image[] images;
    public static Sprite[] sprites;
    public static Sprite[] backSprites;
    public static Sprite[] iconSprites;
    public static Sprite[] fontSprites;
    public static Sprite[] effectSprites;
    private static Sprite backgroundSprite;
    /**
     * flagArray (28 entries), unlockedSkills (7) and flagTable (10) are allocated in step 161.
     * Step 162 reads them to queue slot requests.
     */
    public static boolean[] flagArray;
    public static boolean[] unlockedSkills;
    public static boolean[] flagTable;
    public static boolean hasBlood;
    public static boolean debugFlag;
    private static boolean pauseRequested2;
    /**
     * Holds 47 button actors, created by steps 179 and 143. Soft keys use indices 19, 21 and 46.
     */
    private static Actor[] buttons;
    private static int currentGroup;
    public static int gameState;
    public static boolean cheatEnabled;
    private static int difficulty;
    private static boolean bonusRound;
    private static boolean initialized;
    public static boolean inputActive;
    private static Sprite introSprite;
    private static int animCounter;
    public static int screenId;
    public static int activePanel;
    private static boolean savingStage;
    private static boolean hintsOn;
    private static boolean bonusEnabled;
    private static boolean flagW2;
    public static boolean cheatsEnabled;
    private static int layoutOffset;
    private static String[] mapNames;
    private static String[] stageNames;
    private static String[] musicNames;
    /**
     * A width of 2 for the active panel adds an extra slot request in step 40 and an extra actor
     * in step 102.
     */
    public static final int[] gridWidths;
    /**
     * Maps activePanel to the slot, effect sprite and remap entry used by steps 40 and 41.
     */
    private static int[] panelMap;
    private static int[] stageExtraIds;
    private static int activeSlotCount;
    /**
     * Step 164 clears the first 20 entries and then drops the array.
     */
    private static int[][] cachedPaths;
    /**
     * Drawing target used by drawSoftKeys. It must be assigned before that method runs.
     */
    public static Graphics graphics = null;
    private static int errorCode;
    private static MIDlet midlet;
    private static GameCanvas instance;

    /**
     * Records the two soft-key codes and places the shared button actor for each recognised code.
     * Codes -2, 2 and -3 all use buttons[19], codes 5 and -4 use buttons[21], and code 0 uses
     * buttons[46].
     */
    private static void setSoftKeys(int leftKey, int rightKey, boolean flag) {
        GameCanvas.itemCount = rightKey;
        GameCanvas.keyCode = leftKey;
        // The checks run in order on shared actors, so a later match overrides an earlier one. For
        // example, left -2 with right -3 leaves buttons[19] at (153,65) with animation 39.
        if (GameCanvas.keyCode == -2 || GameCanvas.itemCount == -2) {
            buttons[19].setAnim(12, -1);
            buttons[19].setPos(1, 144);
        }
        if (GameCanvas.keyCode == 2 || GameCanvas.itemCount == 2) {
            buttons[19].setAnim(14, -1);
            buttons[19].setPos(11, 138);
        }
        if (GameCanvas.keyCode == 0 || GameCanvas.itemCount == 0) {
            buttons[46].setAnim(45, -1);
            buttons[46].setPos(119, 143);
        }
        if (GameCanvas.keyCode == -3 || GameCanvas.itemCount == -3) {
            buttons[19].setAnim(39, -1);
            buttons[19].setPos(153, 65);
        }
        if (GameCanvas.keyCode == 5 || GameCanvas.itemCount == 5) {
            // Code 5 gets a button only when flagW is set. Otherwise whichever key held 5 becomes
            // -1, and drawSoftKeys then skips it.
            if (flagW) {
                buttons[21].setAnim(18, -1);
                buttons[21].setPos(109, 138);
            } else {
                if (GameCanvas.keyCode == 5) {
                    GameCanvas.keyCode = -1;
                }
                if (GameCanvas.itemCount == 5) {
                    GameCanvas.itemCount = -1;
                }
            }
        }
        if (GameCanvas.keyCode == -4 || GameCanvas.itemCount == -4) {
            buttons[21].setAnim(14, -1);
            buttons[21].setPos(11, 138);
        }
        gameOver = flag;
    }

    /**
     * Does nothing until sprites[24] exists (step 31 creates it). It also needs the actors from
     * step 179. Codes with a button actor draw that actor through releaseSlot; any other code
     * draws getErrorText(code) as text.
     */
    private static void drawSoftKeys() {
        if (sprites != null && sprites[24] != null) {
            sprites[24].setTransform(4);
            if (GameCanvas.itemCount != -1) {
                // The itemCount code is handled first. Its text goes at x 3, while the keyCode
                // text goes at x 125, both at y 146.
                if (GameCanvas.itemCount == -2 || GameCanvas.itemCount == 2 || GameCanvas.itemCount == -3) {
                    buttons[19].releaseSlot();
                } else if (GameCanvas.itemCount == 5 || GameCanvas.itemCount == -4) {
                    // For the itemCount key, codes 5 and -4 draw buttons[21] only when difficulty
                    // is 3. For keyCode they always draw it.
                    if (difficulty == 3) {
                        buttons[21].releaseSlot();
                    }
                } else if (GameCanvas.itemCount == 0) {
                    buttons[46].releaseSlot();
                } else {
                    sprites[24].draw(graphics, GameCanvas.getErrorText(GameCanvas.itemCount), 3, 146, 36);
                }
            }
            if (GameCanvas.keyCode != -1) {
                if (GameCanvas.keyCode == -2 || GameCanvas.keyCode == 2 || GameCanvas.keyCode == -3) {
                    buttons[19].releaseSlot();
                } else if (GameCanvas.keyCode == 5 || GameCanvas.keyCode == -4) {
                    buttons[21].releaseSlot();
                } else if (GameCanvas.keyCode == 0) {
                    buttons[46].releaseSlot();
                } else {
                    sprites[24].draw(graphics, GameCanvas.getErrorText(GameCanvas.keyCode), 125, 146, 40);
                }
            }
        }
    }

    /**
     * Returns true exactly once per load. That happens when both busy3 and dirty2 are set: it
     * requests nextState, then clears busy3 and resets nextState to -1, so later calls return
     * false until busy3 is set again. dirty2 is left as it is.
     */
    private static boolean tryFinishLoad() {
        if (busy3 && dirty2) {
            GameCanvas.requestState(nextState);
            busy3 = false;
            nextState = -1;
            if (initialized) {
                initialized = false;
            }
            return true;
        }
        return false;
    }

    /** Runs one numbered step of resource loading and level setup. */
    private static void runLoadStep(int step) {
        new StringBuffer().append("loadStep :::::::::").append(step);
        switch (step) {
            case 182: {
                // Steps 181 and 182 only choose the state that tryFinishLoad will request later.
                nextState = 3;
                break;
            }
            case 181: {
                nextState = 5;
                break;
            }
            case 180: {
                GameCanvas.openResource("/53");
                // Kept until step 41 renders it into Actor's image and then releases it.
                backgroundSprite = GameCanvas.loadSprite(0, false, false);
                GameCanvas.closeChunk();
                break;
            }
            case 179: {
                // Steps 179 and 143 share one array, allocated by whichever runs first. They fill
                // disjoint indices, so either order works. They need sprites 11, 12, 13 and 21,
                // which steps 171, 172 and 176 load.
                if (buttons == null) {
                    buttons = new Actor[47];
                }
                buttons[0] = new Actor(sprites[11], 64, 74);
                buttons[14] = new Actor(sprites[12], 64, 74);
                buttons[3] = new Actor(sprites[11], 64, 74);
                buttons[15] = new Actor(sprites[11], 0, 0);
                buttons[18] = new Actor(sprites[13], 0, 0);
                buttons[19] = new Actor(sprites[13], 0, 0);
                buttons[20] = new Actor(sprites[13], 0, 0);
                buttons[20].setAnim(13, 1);
                buttons[41] = new Actor(sprites[13], 0, 0);
                buttons[21] = new Actor(sprites[13], 0, 0);
                buttons[22] = new Actor(sprites[13], 0, 0);
                buttons[22].setAnim(22, 1);
                buttons[30] = new Actor(sprites[21], 760, 390);
                buttons[36] = new Actor(sprites[11], 64, 74);
                buttons[39] = new Actor(sprites[22], 0, 0);
                buttons[40] = new Actor(sprites[22], 0, 0);
                buttons[43] = new Actor(sprites[13], 0, 0);
                buttons[43].setAnim(43, -1);
                buttons[44] = new Actor(sprites[13], 0, 0);
                buttons[44].setAnim(44, -1);
                buttons[46] = new Actor(sprites[13], 0, 0);
                buttons[45] = new Actor(sprites[13], 0, 0);
                buttons[44].setAnim(51, -1);
                break;
            }
            case 178: {
                // Reads entry 14 from the resource that is already open, then closes that chunk.
                sprites[26] = GameCanvas.loadSprite(14, false, false);
                GameCanvas.closeChunk();
                break;
            }
            case 176: {
                sprites[21] = GameCanvas.loadSprite(12, false, false);
                break;
            }
            case 175: {
                break;
            }
            case 174: {
                break;
            }
            case 173: {
                sprites[14] = GameCanvas.loadSprite(5, false, false);
                break;
            }
            case 172: {
                // Passing true for both flags sets flag bit 0 on the sprite and finishes it.
                // Sprites loaded with false, false get neither.
                sprites[13] = GameCanvas.loadSprite(4, true, true);
                break;
            }
            case 171: {
                sprites[11] = GameCanvas.loadSprite(2, true, true);
                sprites[12] = GameCanvas.loadSprite(3, false, false);
                break;
            }
            case 170: {
                GameCanvas.openResource("/52");
                // Opens the resource and leaves it open. Steps such as 171 to 178 read entries
                // without opening one first, and step 178 closes it.
                sprites[10] = GameCanvas.loadSprite(1, false, false);
                break;
            }
            case 169: {
                sprites[10] = null;
                break;
            }
            case 168: {
                GameCanvas.initRects();
                break;
            }
            case 167: {
                // Items are saved only when a pause was requested. The request is cleared either
                // way.
                if (pauseRequested2) {
                    GameCanvas.saveItems();
                }
                pauseRequested2 = false;
                break;
            }
            case 166: {
                GameCanvas.addSlot(0, 0, 1, 24);
                break;
            }
            case 164: {
                // Resets the active slot count even when there is no cache to drop.
                activeSlotCount = 0;
                if (cachedPaths != null) {
                    for (int idx = 0; idx < 20; ++idx) {
                        GameCanvas.cachedPaths[idx] = null;
                    }
                    cachedPaths = null;
                    break;
                }
                break;
            }
            case 163: {
                GameCanvas.openResource("/OBJ_SPRITES_MM");
                for (int idx = 0; idx < 28; ++idx) {
                    if (backSprites[idx] == null) continue;
                    // Each back sprite takes two consecutive entries as frame sets 0 and 1. For
                    // example, idx 3 reads entries 6 and 7. Null sprites are skipped.
                    backSprites[idx].setFrameData(0, GameCanvas.readEntry(idx << 1));
                    backSprites[idx].setFrameData(1, GameCanvas.readEntry((idx << 1) + 1));
                }
                GameCanvas.closeChunk();
                GameCanvas.closeChunk();
                break;
            }
            case 162: {
                for (int idx = 0; idx < 28; ++idx) {
                    if (!flagArray[idx]) continue;
                    int n2 = idx;
                    // Sets the bit width per flagged object: 1 by default, 2 for objects 5, 6, 13,
                    // 17 and 20, and 6 for object 7. The mask is (1 << bits) - 1, so object 7
                    // queues mask 63 and object 5 queues mask 3 in group 1.
                    int bits = 1;
                    switch (n2) {
                        case 5: {
                            bits = 2;
                            break;
                        }
                        case 7: {
                            bits = 6;
                            break;
                        }
                        case 6: {
                            bits = 2;
                            break;
                        }
                        case 20: 
                        case 17: 
                        case 13: {
                            bits = 2;
                            break;
                        }
                    }
                    int mask = (1 << bits) - 1;
                    GameCanvas.addSlot(idx, 1, mask, 24);
                }
                for (int idx = 0; idx < 7; ++idx) {
                    if (!unlockedSkills[idx]) continue;
                    GameCanvas.addSlot(idx, 2, 1, 24);
                }
                // Entries 0 to 7 are forced on each time, and entry 9 only on screen 26. Entries
                // whose font sprite is already loaded are not queued again.
                for (int idx = 0; idx < 8; ++idx) {
                    flagTable[idx] = true;
                }
                if (screenId == 26) {
                    flagTable[9] = true;
                }
                for (int idx = 0; idx < 10; ++idx) {
                    if (!flagTable[idx] || fontSprites[idx] != null) continue;
                    int n3 = idx;
                    GameCanvas.addSlot(n3, 3, 1, 0);
                }
                break;
            }
            case 161: {
                // The arrays start all false except flagTable entries 0, 1 and 3 to 7. Entries 2,
                // 8 and 9 stay off until step 162 or other code sets them.
                flagArray = new boolean[28];
                unlockedSkills = new boolean[7];
                flagTable = new boolean[10];
                flagTable[0] = true;
                flagTable[1] = true;
                flagTable[3] = true;
                flagTable[4] = true;
                flagTable[5] = true;
                flagTable[6] = true;
                flagTable[7] = true;
                break;
            }
            case 160: {
                GameCanvas.refreshSlotLinks();
                break;
            }
            case 159: {
                GameCanvas.resetSlots();
                break;
            }
            case 158: {
                break;
            }
            case 157: {
                bars = null;
                barValues = null;
                for (int idx = 4; idx < 64; ++idx) {
                    // Frees every loaded slot from 4 to 63, with two exceptions. Slots 32 and 33
                    // are kept because step 30 loads them. The current stage slot is also kept
                    // while bossActive is set.
                    if (!GameCanvas.isSlotLoaded(idx) || idx == 32 || idx == 33 || GameCanvas.getStageSlot() == idx && bossActive) continue;
                    GameCanvas.clearSlot(idx);
                }
                break;
            }
            case 156: {
                GameCanvas.closeChunk();
                GameCanvas.openResource("/DIA");
                // fixedScale2 does not change inside the loop, so every record maps to the same
                // slot. For example, 1280 / 256 gives slot 5. bars and barValues must hold
                // recordCount entries here, since step 157 leaves them null.
                int[] scaledIndices = new int[recordCount];
                for (int idx = 0; idx < recordCount; ++idx) {
                    bars[idx].setValue(barValues[idx]);
                    bars[idx].setIndex(0);
                    scaledIndices[idx] = fixedScale2 / 256;
                }
                // The path is "/" followed by the language code for levelIndex. Steps 144 and 30
                // build it the same way.
                String path = new StringBuffer().append("/").append(GameCanvas.getLanguageCode(levelIndex)).toString();
                for (int idx = 0; idx < recordCount; ++idx) {
                    // isSlotLoaded prevents loading the same slot twice when several records share
                    // it.
                    if (GameCanvas.isSlotLoaded(scaledIndices[idx])) continue;
                    GameCanvas.loadToSlot(path, scaledIndices[idx]);
                }
                scratch = new int[5];
                break;
            }
            case 155: {
                int idx;
                if (iconSprites[0] != null) {
                    GameCanvas.openResource("/GIRL_MM");
                    // Frame data is read only for frames whose Actor2.flags entry is set: up to 6
                    // frames for group 0, 3 for group 1 and 1 for group 3.
                    for (idx = 0; idx < 6; ++idx) {
                        if (!Actor2.flags[0][idx]) continue;
                        iconSprites[0].setFrameData(idx, GameCanvas.readEntry(idx));
                    }
                }
                if (iconSprites[1] != null) {
                    GameCanvas.openResource("/BOY_MM");
                    for (idx = 0; idx < 3; ++idx) {
                        if (!Actor2.flags[1][idx]) continue;
                        iconSprites[1].setFrameData(idx, GameCanvas.readEntry(idx));
                    }
                }
                if (iconSprites[3] != null) {
                    GameCanvas.openResource("/DEMON_MM");
                    for (idx = 0; idx <= 0; ++idx) {
                        if (!Actor2.flags[3][0]) continue;
                        iconSprites[3].setFrameData(0, GameCanvas.readEntry(0));
                    }
                }
                GameCanvas.closeChunk();
                break;
            }
            case 144: {
                // Skipped during a boss, because step 157 kept the stage slot loaded.
                if (bossActive) break;
                String path = new StringBuffer().append("/").append(GameCanvas.getLanguageCode(levelIndex)).toString();
                GameCanvas.loadToSlot(path, GameCanvas.getStageSlot());
                if (screenId != 29) break;
                // Screen 29 also loads slot 4 + (30 - 19 - 5) = 10, which is the slot getStageSlot
                // gives for screen 30. Screen 29's own slot is 9.
                GameCanvas.loadToSlot(path, 4 + (screenId + 1 - 19 - 5));
                break;
            }
            case 143: {
                if (buttons == null) {
                    buttons = new Actor[47];
                }
                buttons[1] = new Actor(sprites[11], 64, 74);
                buttons[2] = new Actor(sprites[11], 0, 0);
                buttons[4] = new Actor(sprites[11], 64, 74);
                buttons[5] = new Actor(sprites[11], 64, 74);
                buttons[6] = new Actor(sprites[11], 64, 74);
                buttons[7] = new Actor(sprites[11], 64, 74);
                buttons[8] = new Actor(sprites[11], 64, 74);
                buttons[5] = new Actor(sprites[11], 64, 74);
                buttons[9] = new Actor(sprites[13], 0, 0);
                buttons[17] = new Actor(sprites[13], 0, 0);
                buttons[23] = new Actor(sprites[13], 0, 0);
                buttons[24] = new Actor(sprites[7], 0, 0);
                buttons[26] = new Actor(sprites[13], 0, 0);
                buttons[26].setAnim(24, 1);
                buttons[26].setPos(99, 7);
                break;
            }
            case 142: {
                // The session flags and frameData (500 shorts) are reset on every call. The
                // restore below runs only when flagW2 is set, and the position reload only when
                // hintsOn is clear.
                inputActive = false;
                gameState = 0;
                frameData = new short[500];
                Actor2.clearAll();
                cheatEnabled = false;
                cheatsEnabled = false;
                bonusRound = false;
                if (!flagW2) break;
                GameCanvas.loadSettings();
                if (hintsOn) break;
                // Shifting by 8 stores map coordinates with 8 fractional bits. For example, mapX
                // 10 becomes 2560.
                player2.px = Actor2.mapX << 8;
                player2.py = Actor2.mapY << 8;
                if (!bonusEnabled) {
                    GameCanvas.loadObjectData();
                }
                // A pendingIndex of -1 means the character is unchanged. Otherwise the view is
                // rebuilt from the icon sprite for the new charType, and the animation and state
                // are reset from its tables.
                if (Actor2.pendingIndex == -1) break;
                player2.charType = Actor2.pendingIndex;
                player2.actorView = new Actor(iconSprites[player2.charType], player2.cx, player2.cy);
                player2.setupFrames();
                player2.actorView.setAnim(Actor2.spawnTable[player2.animGroup][player2.frameIndex], -1);
                player2.state = player2.params[2];
                break;
            }
            case 140: {
                // On the first call it initialises bars and counts the total requests. Every call
                // then advances pending requests through hasPendingRequests.
                if (!flagZ) {
                    GameCanvas.initBars();
                    flagZ = true;
                    level = GameCanvas.countFlagged();
                    new StringBuffer().append("[0/").append(level).append("] - EXECUTE SPRITE REQUESTS");
                }
                flagZ = GameCanvas.hasPendingRequests();
                // Progress is scaled to the range 0 to 20. For example, 3 of 12 done gives 5. The
                // value is 20 once nothing is pending.
                layoutOffset = flagZ ? (completedRequests * 20) / level : 20;
                break;
            }
            case 40: {
                GameCanvas.addSlot(0, 0, 1, 24);
                GameCanvas.addSlot(7, 0, 1, 24);
                // Panels 3 and 4 queue their slot with activation type 2, and other panels with 1.
                // A width-2 panel adds its extra id with a last argument of 8 instead of 24.
                int slotNumber = panelMap[activePanel];
                int activationType = 1;
                switch (activePanel) {
                    case 3: 
                    case 4: {
                        activationType = 2;
                        break;
                    }
                }
                GameCanvas.addSlot(slotNumber, 4, activationType, 24);
                if (gridWidths[activePanel] != 2) break;
                GameCanvas.addSlot(stageExtraIds[activePanel], 4, 1, 8);
                break;
            }
            case 41: {
                GameCanvas.closeChunk();
                // Closes the previous chunk and opens the panel's stage resource. Actor is then
                // prepared and loaded from entries 0 to 2 together with the panel's effect sprite.
                GameCanvas.openResource(stageNames[activePanel]);
                Actor.prepare();
                Actor.load(GameCanvas.readEntry(0), GameCanvas.readEntry(1), GameCanvas.readEntry(2), effectSprites[panelMap[activePanel]]);
                GameCanvas.closeChunk();
                dataLoaded = true;
                // The background is drawn into Actor's image only the first time, after which the
                // sprite is released.
                if (!bgmStarted && backgroundSprite != null) {
                    backgroundSprite.renderInto(Actor.getImage(), 0, 0, 0, 0);
                    backgroundSprite = null;
                    bgmStarted = true;
                }
                GameCanvas.openResource("/67");
                // The remap comes from the panel's entry in the resource. Collision maps are built
                // last, after Actor data and the remap are in place.
                GameCanvas.buildPixelRemap(GameCanvas.readEntry(panelMap[activePanel]));
                GameCanvas.closeChunk();
                introSprite = effectSprites[panelMap[activePanel]];
                GameCanvas.buildCollisionMaps();
                break;
            }
            case 30: {
                String path = new StringBuffer().append("/").append(GameCanvas.getLanguageCode(levelIndex)).toString();
                // Step 157 spares slots 32 and 33 when freeing, so they stay loaded across levels.
                GameCanvas.loadResource(path);
                GameCanvas.loadToSlot(path, 1);
                GameCanvas.loadToSlot(path, 2);
                GameCanvas.loadToSlot(path, 3);
                GameCanvas.loadToSlot(path, 32);
                GameCanvas.loadToSlot(path, 33);
                break;
            }
            case 33: {
                GameCanvas.openResource("/54");
                byte[] data = GameCanvas.readEntry(0);
                images[0] = Image.createImage(data, 0, data.length);
                GameCanvas.closeChunk();
                // Needs sprites[23] from step 31, so step 31 must run before this step.
                charWidth = sprites[23].getWidth();
                charBase = sprites[23].getHeight();
                break;
            }
            case 34: {
                GameCanvas.openResource("/54");
                byte[] data = GameCanvas.readEntry(1);
                images[1] = Image.createImage(data, 0, data.length);
                // Passes this canvas instance to Ui.show together with GloftVAMP.canvasRef.
                Ui.show(GloftVAMP.canvasRef, instance);
                GameCanvas.closeChunk();
                break;
            }
            case 35: {
                // Set true only when the application property equals exactly "1".
                hasBlood = midlet.getAppProperty("HAS-BLOOD").compareTo("1") == 0;
                break;
            }
            case 37: {
                GameCanvas.openResource("/1");
                GameCanvas.readObject(0);
                GameCanvas.readObject(1);
                GameCanvas.closeChunk();
                break;
            }
            case 38: {
                GameCanvas.loadSettings();
                break;
            }
            case 39: {
                GameCanvas.loadStringTable("/0");
                Actor.reset();
                break;
            }
            case 31: {
                Sprite spr = new Sprite();
                // Reads entry 1 of the resource that is currently open. sprites 23, 24 and 25 then
                // refer to one object, so a mode, transform or palette set on any of them affects
                // all three.
                spr.load(GameCanvas.readEntry(1));
                sprites[23] = spr;
                sprites[23].setMode(5);
                sprites[25] = sprites[23];
                sprites[24] = sprites[23];
                break;
            }
            case 32: {
                // Reads object 0 as a short array. Step 32 must follow step 31, which creates
                // sprites[23].
                short[] palette = (short[])GameCanvas.readObject(0);
                sprites[23].setPalette(palette);
                sprites[24].setPalette(palette);
                sprites[25].setPalette(palette);
                break;
            }
            case 0: {
                // Steps 1, 2 and 6 open resources, and step 0 closes the current chunk. The caller
                // pairs them around the steps that read entries.
                GameCanvas.closeChunk();
                break;
            }
            case 1: {
                GameCanvas.openResource("/3");
                break;
            }
            case 2: {
                GameCanvas.openResource("/67");
                break;
            }
            case 6: {
                currentGroup = 0;
                GameCanvas.openResource("/56");
                break;
            }
            case 20: {
                // Drains every queued request in one call, unlike step 140, which spreads the work
                // across calls.
                GameCanvas.initBars();
                GameCanvas.resetSlots2();
                GameCanvas.processRequests();
                break;
            }
            case 21: {
                try {
                    // Failures while releasing are ignored so that dataLoaded and introSprite are
                    // reset regardless.
                    Actor.release();
                }
                catch (Exception e) {
                }
                dataLoaded = false;
                introSprite = null;
                break;
            }
            case 22: {
                Actor2.releaseAll();
                Actor2.rebuildMap();
                player2 = null;
                break;
            }
            case 23: {
                Actor2 found = null;
                // heads[1] is read before rebuildMap. The loop keeps the last node of kind 1,
                // marks its flag entry, and relinks it into list 1 after releaseAll.
                Actor2 node = Actor2.heads[1];
                Actor2.rebuildMap();
                for (; node != null; node = node.next) {
                    if (node.kind != 1) continue;
                    found = node;
                }
                Actor2.releaseAll();
                if (found != null) {
                    Actor2.flags[found.charType][found.params[1]] = true;
                }
                found.actorView = null;
                Actor2.link(found, 1);
                if (!cheatsEnabled) break;
                // The player position is taken from the map position again with 8 fractional bits,
                // but only when cheatsEnabled is set.
                player2.px = Actor2.mapX << 8;
                player2.py = Actor2.mapY << 8;
                break;
            }
            case 24: {
                // Drops all level data and script position, then writes any pending save records.
                itemTable = null;
                enemyTiles = null;
                entityList = null;
                hero = null;
                mapData = null;
                chunkOffsets = null;
                chunkCounts = null;
                callStack = null;
                currentLabel = -1;
                scriptPos = -1;
                loopCount = 0;
                if (hasVampireSave) {
                    GameCanvas.writeRecord("VAMP23", decodeBuffer);
                    hasVampireSave = false;
                }
                if (hasVampireMsSave) {
                    GameCanvas.writeRecord("VAMP23MS", loadBuffer);
                    hasVampireMsSave = false;
                }
                if (!helpShown) break;
                GameCanvas.saveRecords();
                helpShown = false;
                break;
            }
            case 101: {
                GameCanvas.openResource("/88");
                byte[] info = GameCanvas.readEntry(0);
                // First counts the sections and records, then loads sections from the panel's
                // music resource and records from the screen's map. Sections are applied last,
                // with savingStage true only during that call.
                GameCanvas.countSections(info);
                GameCanvas.closeChunk();
                animCounter = -2;
                GameCanvas.closeChunk();
                GameCanvas.openResource(mapNames[screenId]);
                byte[] layout = GameCanvas.readEntry(0);
                GameCanvas.countRecords(layout);
                GameCanvas.closeChunk();
                if (activePanel == -1) {
                    errorCode = -1;
                }
                GameCanvas.openResource(musicNames[activePanel]);
                GameCanvas.loadSections(GameCanvas.readEntry(0));
                GameCanvas.closeChunk();
                GameCanvas.openResource(mapNames[screenId]);
                GameCanvas.loadRecords(layout);
                // Any screen above 20 sets bonusUnlocked.
                if (screenId > 20) {
                    bonusUnlocked = true;
                }
                GameCanvas.openResource(musicNames[activePanel]);
                savingStage = true;
                GameCanvas.applySections(GameCanvas.readEntry(0));
                savingStage = false;
                break;
            }
            case 102: {
                // The spawn array is reused and changed between calls. The -11 actor exists only
                // on width-2 panels. The -10 actor always spawns. The hero spawns with -13, -99,
                // 64, 74, 999.
                int[] spawn = new int[]{-11, -100, 0, 0, 0};
                if (gridWidths[activePanel] == 2) {
                    Actor2.createActor(spawn);
                }
                spawn[0] = -10;
                Actor2.createActor(spawn);
                spawn[0] = -13;
                spawn[1] = -99;
                spawn[2] = 64;
                spawn[3] = 74;
                spawn[4] = 999;
                hero = Actor2.createActor(spawn);
                int[] params = new int[10];
                params[0] = 25;
                params[1] = -100;
                params[4] = 0;
                params[5] = -1;
                params[6] = 0;
                params[7] = 0;
                // cursorTile is spawned with kind 2 and a separate 10-entry parameter array. Items
                // are reset after it.
                cursorTile = Actor2.spawn(2, params);
                GameCanvas.resetItems();
                break;
            }
        }
    }

    /**
     * Shortcut for loadSpriteWithFlags with mask 1, which sets only flag bit 0 when flagged.
     */
    private static Sprite loadSprite(int index, boolean flagged, boolean finish) {
        return GameCanvas.loadSpriteWithFlags(index, 1, flagged, finish);
    }

    private static Sprite loadSpriteWithFlags(int index, int mask, boolean flagged, boolean finish) {
        Sprite spr = new Sprite();
        spr.load(GameCanvas.readEntry(index));
        // Walks the mask's bits until none remain. For example, mask 5 sets flags 0 and 2. When
        // flagged is false, no flags are set and finish is skipped.
        for (int f = 0; mask >> f != 0; ++f) {
            if (((mask >> f) & 1) == 0 || !flagged) continue;
            spr.setFlag(f);
        }
        if (flagged && finish) {
            spr.finish();
        }
        return spr;
    }

    /**
     * Maps screens 19 to 30 onto slots 4 to 10. 19→4, 20→5, 21→5, 22→6, 23→7, 24→7, 25→8, 26→8,
     * 27→8, 28→9, 29→9, 30→10. Any other screen gives 0.
     */
    private static int getStageSlot() {
        switch (screenId) {
            case 19:
            case 20: {
                return 4 + (screenId - 19);
            }
            case 21:
            case 22:
            case 23: {
                return 4 + (screenId - 19 - 1);
            }
            case 24:
            case 25: {
                return 4 + (screenId - 19 - 2);
            }
            case 26: {
                return 4 + (screenId - 19 - 3);
            }
            case 27:
            case 28: {
                return 4 + (screenId - 19 - 4);
            }
            case 29:
            case 30: {
                return 4 + (screenId - 19 - 5);
            }
        }
        return 0;
    }

    /**
     * Selects each of the five sprite groups and sets its remap from cellFlags. cellFlags must
     * have at least five entries.
     */
    private static void initBars() {
        for (int i = 0; i < 5; ++i) {
            Sprite.select(i);
            Sprite.setRemap(i, cellFlags[i]);
        }
    }

    /** Works through each slot's requests, stopping a slot at the first one that cannot be updated yet. */
    private static boolean hasPendingRequests() {
        for (int slot = 0; slot < 5; ++slot) {
            int slotId = slot;
            int pos = GameCanvas.findActiveSlot(0, slotId);
            // A slot keeps being updated while updates succeed. The method returns true at the
            // first slot that still has a pending position, so later slots wait for the next call.
            // It returns false only when all five slots are empty.
            boolean drained = pos == -1;
            while (!drained) {
                boolean updated = GameCanvas.updateSlot(pos, slotId);
                pos = GameCanvas.findActiveSlot(pos + 1, slotId);
                drained = !updated || pos == -1;
            }
            if (pos >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drains all five slots, ignoring updateSlot's result. The search restarts at pos, not pos +
     * 1, so each update must leave that entry inactive for the loop to move on.
     */
    private static void processRequests() {
        for (int slot = 0; slot < 5; ++slot) {
            int slotId = slot;
            int pos = GameCanvas.findActiveSlot(0, slotId);
            while (pos != -1) {
                GameCanvas.updateSlot(pos, slotId);
                pos = GameCanvas.findActiveSlot(pos, slotId);
            }
        }
    }
}
