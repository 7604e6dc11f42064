/*
 * Holds the game's shared static state and runs the level scripts stored as bytes in mapData. A
 * script is a set of labelled chunks: chunkOffsets gives where each chunk starts and chunkCounts
 * how many commands it has. Each command is a code byte, a byte giving its argument count, then
 * that many 16-bit arguments read with readShort. runScript walks the commands from scriptPos,
 * keeping loopCount as the number of commands left in the current chunk and pushing return points
 * on callStack when one chunk calls another. Most commands act at once on actors, the layout slot
 * table, markers, flags and sound. At most one blocking command per call goes to dialogs, prompts
 * or state changes, and setScriptMode then tells the caller whether the script is waiting or idle.
 */
import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that is also a Runnable. Every field is static, so all script commands and their
 * callers share one copy of this state.
 */
public final class GameCanvas extends Canvas implements GameConstants, ScriptConstants, Runnable {
    private static int[][] tileGrid;
    public static int gameMode;
    private static boolean transitionActive;
    private static boolean redrawPending;
    public static int screenIndex;
    private static int viewX;
    private static int viewY;
    private static int viewOffset;
    private static boolean sceneFlag;
    private static int[] menuItems;
    private static int[] bonusScreens;
    private static int[] activeCode;
    /**
     * Follow-up state handed over together with requestState(4) by commands 119 and 216 (38 or
     * 41). The idle save at the end of a script waits until this is -1.
     */
    private static int nextState;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibraOn;
    private static int frameCounter;
    private static byte[][] levelData;
    private static int[][] spawnTable;
    private static int[] keyStates;
    private static int[] layerX;
    private static int[] layerY;
    private static int[] layerWidth;
    private static int[] layerHeight;
    private static int[] layerFlags;
    private static int[] layerSpeed;
    private static int[] layerOffset;
    private static int questIndex;
    private static String levelName;
    private static byte[] saveBuffer;
    private static boolean helpShown;
    public static boolean gamePaused;
    private static boolean bonusUnlocked;
    private static boolean sceneStarted;
    public static int selectedIndex;
    private static int panelTop;
    private static int panelWidth;
    private static boolean hasMoreOptions;
    private static int lastEventId;
    public static int baseIndex;
    private static int cursorIndex;
    public static int score;
    public static int itemCount;
    private static Scene scene;
    private static int layoutMode;
    private static int barSide;
    public static Actor2 player;
    private static Actor2 dialogActor;
    /**
     * Script bytes. A command is its code byte, a count byte and that many 16-bit arguments, so
     * command 128 with 3 arguments takes 2 + 3 * 2 = 8 bytes.
     */
    private static byte[] mapData;
    /**
     * Start offset in mapData of each labelled chunk, indexed by the label that a call command
     * names.
     */
    private static int[] chunkOffsets;
    /**
     * Command count of each chunk, read unsigned, so a chunk holds 0 to 255 commands.
     */
    private static byte[] chunkCounts;
    /**
     * Return points for chunk calls. Each packs the next position in the high 32 bits, the
     * remaining count in bits 16 to 31 and the caller's label in the low 16 bits.
     */
    private static long[] callStack;
    /**
     * Index of the top return point. Pushes stop once it reaches 9, and finishScript is called at
     * a chunk's end whenever it is zero or more.
     */
    private static int callDepth;
    /**
     * Offset in mapData of the command now being run.
     */
    private static int scriptPos;
    /**
     * Label of the running chunk, saved with each return point.
     */
    private static int currentLabel;
    /**
     * Commands left in the current chunk; runScript's loop ends when this reaches zero.
     */
    private static int loopCount;
    static Actor2[] entityList;
    static Actor2 player2;
    /**
     * Number of layoutTable rows filled by command 121. A new row is added only while this is
     * below 2.
     */
    private static int activeSlotCount;
    /**
     * Row of layoutTable made active by a command-121 row whose mode is 1 or -1. The previous
     * active row is released first when this is 0 or more.
     */
    static int activeSlot;
    /**
     * Three rows of 18 columns: id, mode, then five entries. Entry 0 uses columns 2 to 4, with an
     * extra argument in column 5; entries 1 to 4 take three columns each from column 6. A row with
     * -1 in column 0 is free.
     */
    static int[][] layoutTable;
    private static short randomSeed;
    public static SpriteSet[] iconSprites;
    private static int focusY;
    private static int focusX;
    private static boolean musicPlaying;
    private static int currentTrack;
    public static int activeSwitchId;
    public static int scrollOffset;
    public static int scriptParam;
    /**
     * Script variables that command 128 sets, adds to or subtracts from.
     */
    public static int[] scriptVars;
    public static int fadeLevel;
    private static int comboCount;
    public static boolean cutsceneMode;
    private static int messageTimer;
    private static int pendingTextId;
    private static int cooldown;
    private static int flashTimer;
    private static int flashType;
    public static String[] textLines;
    private static int highlightX;
    private static int highlightY;
    public static boolean actorSelected;
    private static int exitX;
    private static int exitY;
    private static int exitTarget;
    private static boolean saveRequested;
    private static int dialogTextId;
    private static int questStage;
    public static int activePanel;
    /**
     * Together with saveItemsOnIdle, asks for a save once a script ends while the game is idle.
     * Both flags are cleared when that save runs.
     */
    private static boolean saveOnIdle;
    private static boolean saveItemsOnIdle;
    /**
     * Number of markers in use. Command 140 keeps it from going below zero.
     */
    private static int markerCount;
    /**
     * Created by the first command 140 as 20 rows of actor, icon, value and extra. An actor of -1
     * marks a free row.
     */
    private static int[][] markers;
    /**
     * Set to -1 by command 134, which also stops runScript at once.
     */
    private static int scriptState;

    /**
     * Runs script commands from the current position. Commands 150..199 block
     * the script and are handled once after the loop; all others run at once.
     * Returns true when the script has run out of commands.
     */
    private static boolean runScript() {
        // Codes are read as unsigned bytes, so codes 128 to 255 are not negative here.
        int command = mapData[scriptPos] & 0xff;
        boolean finished = false;
        // Runs immediate commands while the chunk has commands left. A code from 150 to 199 ends
        // the loop with scriptPos still on that command, and the block after the loop handles it.
        while (loopCount > 0 && (command >= 200 || command < 150)) {
            // The label lets the scan inside command 140 leave this whole switch at once.
            commands: switch (command) {
                // Sets an actor's animation frame from three arguments: actor id, frame and loops.
                // Only actors of kind 1 or 2 that are outside substates 3 and 5 translate the
                // frame through stateTable by their segment; all others use the frame as given.
                case 110:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short frame = readShort(mapData, scriptPos + 2 + 2);
                        short loops = readShort(mapData, scriptPos + 2 + 4);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && actor.sprite != null) {
                            // This break leaves the command switch, so actors shown a plain frame
                            // skip the kind-specific bookkeeping below.
                            if (actor.kind != 2 && actor.kind != 1 || actor.subState == 5 || actor.subState == 3) {
                                actor.sprite.setFrame(frame, loops);
                                break;
                            }
                            // Example: frame 4 on an actor in segment 2 shows stateTable[4][2]
                            // rather than frame 4.
                            actor.sprite.setFrame(Actor2.stateTable[frame][actor.segment], loops);
                            if (actor.kind == 1) {
                                actor.attrs[18] = -1;
                                // Kind 1 also resets attrs[18] and passes the untranslated frame
                                // to applyPlayerAnim.
                                Actor2.applyPlayerAnim(frame);
                                break;
                            }
                            if (actor.kind == 2) {
                                actor.attrs[41] = -1;
                                // For kind 2, a loops value of -1 also keeps the frame in
                                // attrs[0].
                                if (loops == -1) {
                                    actor.attrs[0] = frame;
                                }
                            }
                        }
                        break;
                    }
                // Shows the actor when the second argument is 1 and hides it for any other value.
                // An unknown actor id is ignored. Command 118 does the same.
                case 111:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short shown = readShort(mapData, scriptPos + 2 + 2);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null) {
                            actor.visible = shown == 1;
                        }
                        break;
                    }
                // Writes a value of zero or more into the entityList entry at the index. The slot
                // depends on kind: attrs[3] for 52, attrs[6] for 53, attrs[4] for 61. Other kinds
                // and negative arguments are ignored.
                case 112:
                    {
                        short index = readShort(mapData, scriptPos + 2);
                        short value = readShort(mapData, scriptPos + 2 + 2);
                        if (index >= 0 && value >= 0) {
                            switch (entityList[index].kind) {
                                case 52:
                                    entityList[index].attrs[3] = value;
                                    break;
                                case 53:
                                    entityList[index].attrs[6] = value;
                                    break;
                                case 61:
                                    entityList[index].attrs[4] = value;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                // Sets the main state of the entity at the index. Unlike command 112, the value
                // may be negative. For kind 53, a value of 1 calls trigger instead of being
                // stored.
                case 113:
                    {
                        short index = readShort(mapData, scriptPos + 2);
                        short value = readShort(mapData, scriptPos + 2 + 2);
                        if (index >= 0) {
                            switch (entityList[index].kind) {
                                case 52:
                                    entityList[index].attrs[0] = value;
                                    break;
                                case 53:
                                    if (value == 1) {
                                        Actor2.trigger(entityList[index]);
                                        break;
                                    }
                                    entityList[index].attrs[4] = value;
                                    break;
                                case 55:
                                    entityList[index].attrs[0] = value;
                                    break;
                                case 56:
                                    entityList[index].attrs[0] = value;
                                    break;
                                // Kind 59 stores the value, then marks its tiles when the value is
                                // 1 and unmarks them otherwise.
                                case 59:
                                    {
                                        entityList[index].attrs[0] = value;
                                        if (value == 1) {
                                            // flushQueue runs only when attrs[3] is 1, Actor2.mode
                                            // is 1 or 2, tick is at most 300 and command 162 has
                                            // not selected an actor.
                                            if (entityList[index].attrs[3] == 1 && (Actor2.mode == 2 || Actor2.mode == 1)
                                                    && Actor2.tick <= 300 && !actorSelected) {
                                                Actor2.flushQueue();
                                            }
                                            markTiles(entityList[index], true);
                                            break;
                                        }
                                        markTiles(entityList[index], false);
                                        break;
                                    }
                                case 61:
                                    entityList[index].attrs[0] = value;
                                    break;
                                case 62:
                                    entityList[index].attrs[0] = value;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                // Passes the eight arguments to setupCutscene in order.
                case 115:
                    setupCutscene(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6),
                            readShort(mapData, scriptPos + 2 + 8), readShort(mapData, scriptPos + 2 + 10),
                            readShort(mapData, scriptPos + 2 + 12), readShort(mapData, scriptPos + 2 + 14));
                    break;
                case 116:
                    scriptParam = readShort(mapData, scriptPos + 2);
                    break;
                case 117:
                    // An argument of -1 opens no menu.
                    if (readShort(mapData, scriptPos + 2) != -1) {
                        openMenu(readShort(mapData, scriptPos + 2));
                    }
                    break;
                case 118:
                    {
                        Actor2 actor;
                        if ((actor = Actor2.findActor(readShort(mapData, scriptPos + 2))) != null) {
                            actor.visible = readShort(mapData, scriptPos + 2 + 2) == 1;
                        }
                        break;
                    }
                // Points activeCode at bonusScreens and requests state 4 with 38 as the follow-up.
                // Command 216 does the same with 41.
                case 119:
                    activeCode = bonusScreens;
                    nextState = 38;
                    requestState(4);
                    break;
                case 120:
                    Actor2.applyState(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2));
                    break;
                // Fills a free layoutTable row from 18 arguments: id and mode; entry 0 with its
                // argument, panel and an extra argument; then four entries, each with id, argument
                // and panel. Nothing is stored once two rows are in use.
                case 121:
                    {
                        short slotId = readShort(mapData, scriptPos + 2);
                        short slotMode = readShort(mapData, scriptPos + 2 + 2);
                        short entry0 = readShort(mapData, scriptPos + 2 + 4);
                        short entry0Arg = readShort(mapData, scriptPos + 2 + 6);
                        int entry0Panel = readShort(mapData, scriptPos + 2 + 8);
                        short extraArg = readShort(mapData, scriptPos + 2 + 10);
                        short entry1 = readShort(mapData, scriptPos + 2 + 12);
                        short entry1Arg = readShort(mapData, scriptPos + 2 + 14);
                        int entry1Panel = readShort(mapData, scriptPos + 2 + 16);
                        short entry2 = readShort(mapData, scriptPos + 2 + 18);
                        short entry2Arg = readShort(mapData, scriptPos + 2 + 20);
                        int entry2Panel = readShort(mapData, scriptPos + 2 + 22);
                        short entry3 = readShort(mapData, scriptPos + 2 + 24);
                        short entry3Arg = readShort(mapData, scriptPos + 2 + 26);
                        int entry3Panel = readShort(mapData, scriptPos + 2 + 28);
                        short entry4 = readShort(mapData, scriptPos + 2 + 30);
                        short entry4Arg = readShort(mapData, scriptPos + 2 + 32);
                        int entry4Panel = readShort(mapData, scriptPos + 2 + 34);
                        if (activeSlotCount < 2) {
                            int slot;
                            // Finds the first row whose id column is -1.
                            for (slot = 0; slot < 3 && layoutTable[slot][0] != -1; slot++) {}
                            // negative panels fall back to the active panel
                            if (entry0Panel < 0) {
                                entry0Panel = activePanel;
                            }
                            if (entry1Panel < 0) {
                                entry1Panel = activePanel;
                            }
                            if (entry2Panel < 0) {
                                entry2Panel = activePanel;
                            }
                            if (entry3Panel < 0) {
                                entry3Panel = activePanel;
                            }
                            if (entry4Panel < 0) {
                                entry4Panel = activePanel;
                            }
                            // The count goes up before the row is written. Rows are given back
                            // through releaseSlot by commands 122 and 131.
                            activeSlotCount++;
                            layoutTable[slot][0] = slotId;
                            // The raw mode is stored, so a mode of -1 stays -1 in the table even
                            // though the code below treats it as 1.
                            layoutTable[slot][1] = slotMode;
                            layoutTable[slot][2] = entry0;
                            layoutTable[slot][3] = entry0Arg;
                            layoutTable[slot][4] = entry0Panel;
                            layoutTable[slot][5] = extraArg;
                            layoutTable[slot][6] = entry1;
                            layoutTable[slot][7] = entry1Arg;
                            layoutTable[slot][8] = entry1Panel;
                            layoutTable[slot][9] = entry2;
                            layoutTable[slot][10] = entry2Arg;
                            layoutTable[slot][11] = entry2Panel;
                            layoutTable[slot][12] = entry3;
                            layoutTable[slot][13] = entry3Arg;
                            layoutTable[slot][14] = entry3Panel;
                            layoutTable[slot][15] = entry4;
                            layoutTable[slot][16] = entry4Arg;
                            layoutTable[slot][17] = entry4Panel;
                            // Example: mode -1 or 1 makes this row the active one after releasing
                            // the previous active row, while mode 0 only adds the row.
                            if (slotMode == -1) {
                                slotMode = 1;
                            }
                            if (slotMode == 1) {
                                if (activeSlot >= 0) {
                                    releaseSlot(-1, activeSlot);
                                }
                                activeSlot = slot;
                            }
                            // Restarts slotPanelTimer at 150 and sets the dirty and redraw flags.
                            // refreshSlotLinks runs after the whole row is written, so it works on
                            // the new entries.
                            Actor2.slotPanelTimer = 150;
                            Actor2.dirtyFlag = true;
                            refreshSlotLinks();
                            Actor2.redraw = true;
                        }
                        break;
                    }
                case 122:
                    // Passes the id with -1 for the row. This is the reverse of the call in
                    // command 121, which passes -1 for the id and a row index.
                    releaseSlot(readShort(mapData, scriptPos + 2), -1);
                    break;
                // Switches scene and returns true at once. loopCount is not decremented and
                // scriptPos is not advanced, so the caller is told the script has finished.
                case 123:
                    switchScene(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6));
                    return true;
                // Gives an actor a new substate and appends the icon sprite set for it. The
                // arguments at offsets 2, 4, 6 and 10 give the substate, state argument, last
                // state and an extra value; an extra value of -1 leaves its attribute alone.
                case 124:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short newSubState = readShort(mapData, scriptPos + 2 + 2);
                        short stateArg = readShort(mapData, scriptPos + 2 + 4);
                        short newLastState = readShort(mapData, scriptPos + 2 + 6);
                        short extra = readShort(mapData, scriptPos + 2 + 10);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null) {
                            // The path and timer are cleared for every found actor, before any
                            // kind check.
                            actor.pathData = null;
                            actor.timer = 0;
                            if (actor.kind == 2) {
                                actor.subState = newSubState;
                                actor.attrs[43] = newSubState;
                                actor.attrs[2] = newLastState;
                                actor.attrs[1] = stateArg;
                                if (extra != -1) {
                                    actor.attrs[40] = extra;
                                }
                                actor.lastState = newLastState;
                                // The size is taken before addFrame. If the icon set has more
                                // frames than that old size, the sprite jumps to the frame index
                                // equal to the old size. Example: size 4 and an icon set of 6
                                // frames gives setFrame(4, 1).
                                int frameCount = actor.sprite.size();
                                actor.sprite.addFrame(iconSprites[newSubState]);
                                actor.refresh();
                                if (iconSprites[newSubState].frameCount() > frameCount) {
                                    actor.sprite.setFrame(frameCount, 1);
                                }
                                break;
                            }
                            // Kind 1 also records the substate in pendingSlot and stores the extra
                            // value in attrs[19] instead of attrs[40].
                            if (actor.kind == 1) {
                                actor.attrs[1] = stateArg;
                                Actor2.pendingSlot = newSubState;
                                actor.subState = newSubState;
                                int frameCount = actor.sprite.size();
                                actor.sprite.addFrame(iconSprites[newSubState]);
                                actor.refresh();
                                if (iconSprites[newSubState].frameCount() > frameCount) {
                                    actor.sprite.setFrame(frameCount, 1);
                                }
                                if (extra != -1) {
                                    actor.attrs[19] = extra;
                                }
                                actor.lastState = newLastState;
                                actor.attrs[2] = newLastState;
                            }
                        }
                        break;
                    }
                case 127:
                    triggerEvent(readShort(mapData, scriptPos + 2));
                    break;
                // Changes scriptVars[varIndex]. Operation 0 sets, 1 adds, 2 subtracts, and any
                // other operation writes the old value back. Example: a variable holding 10 with
                // operation 2 and operand 3 becomes 7.
                case 128:
                    {
                        short varIndex = readShort(mapData, scriptPos + 2);
                        short operation = readShort(mapData, scriptPos + 2 + 2);
                        short operand = readShort(mapData, scriptPos + 2 + 4);
                        int value = scriptVars[varIndex];
                        switch (operation) {
                            case 0:
                                value = operand;
                                break;
                            case 1:
                                value += operand;
                                break;
                            case 2:
                                value -= operand;
                                break;
                            default:
                                break;
                        }
                        scriptVars[varIndex] = value;
                        break;
                    }
                case 129:
                    // cutsceneMode is true only when the argument is 1.
                    cutsceneMode = readShort(mapData, scriptPos + 2) == 1;
                    break;
                // Clears one entry of the row with the given id. Entry 0 lives in column 2 and
                // entry n in column 6 + 3 * (n - 1), so entry 3 is column 12.
                case 131:
                    {
                        short slotId = readShort(mapData, scriptPos + 2);
                        short entryIndex = readShort(mapData, scriptPos + 2 + 2);
                        short clear = readShort(mapData, scriptPos + 2 + 4);
                        if (activeSlotCount > 0) {
                            for (int slot = 0; slot < 3; slot++) {
                                if (layoutTable[slot][0] == slotId) {
                                    int column = 2;
                                    if (entryIndex > 0) {
                                        column = 6 + 3 * (entryIndex - 1);
                                    }
                                    // When clear is not 1, nothing is cleared, but the release
                                    // check and panel refresh below still run.
                                    if (clear == 1) {
                                        layoutTable[slot][column] = -1;
                                    }
                                    // release the slot once all its entries are cleared
                                    if (layoutTable[slot][2] == -1 && layoutTable[slot][6] == -1 && layoutTable[slot][9] == -1
                                            && layoutTable[slot][12] == -1 && layoutTable[slot][15] == -1) {
                                        releaseSlot(slotId, slot);
                                    }
                                    Actor2.slotPanelTimer = 150;
                                    Actor2.dirtyFlag = true;
                                    refreshSlotLinks();
                                    // Only the first row with a matching id is handled.
                                    break;
                                }
                            }
                        }
                        break;
                    }
                // Saves the game and items at once and sets helpShown. These are the same steps as
                // the idle save at the end of runScript, but here they do not wait for the game to
                // be idle.
                case 132:
                    saveRequested = true;
                    save();
                    saveItems();
                    helpShown = true;
                    break;
                case 133:
                    // An argument of -2 stops the music and forgets the track, -1 does nothing,
                    // and any other value plays that track, passing true when the second argument
                    // is 1.
                    if (readShort(mapData, scriptPos + 2) == -2) {
                        SoundManager.stopMusic();
                        musicPlaying = false;
                        currentTrack = -1;
                        break;
                    }
                    if (readShort(mapData, scriptPos + 2) != -1) {
                        playTrack(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2) == 1);
                    }
                    break;
                case 134:
                    // Marks scriptState as -1 and returns false without advancing scriptPos or
                    // calling setScriptMode.
                    scriptState = -1;
                    return false;
                case 135:
                    {
                        // Creates an actor with typeId -88 that holds the five arguments in attrs,
                        // then activates it. It is not enqueued here.
                        short arg0 = readShort(mapData, scriptPos + 2);
                        short arg1 = readShort(mapData, scriptPos + 2 + 2);
                        short arg2 = readShort(mapData, scriptPos + 2 + 4);
                        short arg3 = readShort(mapData, scriptPos + 2 + 6);
                        short arg4 = readShort(mapData, scriptPos + 2 + 8);
                        Actor2 actor;
                        (actor = new Actor2()).typeId = -88;
                        // Five attribute slots are allocated, one per argument.
                        actor.attrs = new int[5];
                        actor.attrs[0] = arg0;
                        actor.attrs[1] = arg1;
                        actor.attrs[2] = arg2;
                        actor.attrs[3] = arg3;
                        actor.attrs[4] = arg4;
                        actor.activate();
                        break;
                    }
                case 136:
                    addObject(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6));
                    break;
                case 137:
                    {
                        // Sets an AI state for actors of kind 2 (in attrs[24]) or kind 10 (in
                        // attrs[17]). Other kinds and unknown ids are ignored.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short aiState = readShort(mapData, scriptPos + 2 + 2);
                        short targetX = readShort(mapData, scriptPos + 2 + 4);
                        short targetY = readShort(mapData, scriptPos + 2 + 6);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && (actor.kind == 2 || actor.kind == 10)) {
                            if (actor.kind == 2) {
                                actor.attrs[24] = aiState;
                            } else {
                                actor.attrs[17] = aiState;
                                // State 5 halts a kind-10 actor at once.
                                if (aiState == 5) {
                                    actor.stopEnemy(0);
                                }
                                // A state of 8 or more is kept in attrs[34] while attrs[17] is
                                // forced to 3, with the target point in attrs[32] and attrs[33].
                                // State 13 then leaves aiPhase at -1 instead of 0.
                                if (aiState >= 8) {
                                    Actor2.aiPhase = 0;
                                    actor.attrs[32] = targetX;
                                    actor.attrs[33] = targetY;
                                    actor.attrs[17] = 3;
                                    actor.attrs[34] = aiState;
                                    actor.refreshBehavior();
                                    if (aiState == 13) {
                                        Actor2.aiPhase = -1;
                                    }
                                }
                            }
                            // Only states 3 and 4 refresh here: refreshAi for kind 2 and
                            // refreshBehavior for kind 10.
                            if (aiState != 3 && aiState != 4) {
                                break;
                            }
                            if (actor.kind == 2) {
                                actor.refreshAi();
                                break;
                            }
                            actor.refreshBehavior();
                        }
                        break;
                    }
                case 139:
                    {
                        short target = readShort(mapData, scriptPos + 2);
                        short x = readShort(mapData, scriptPos + 2 + 2);
                        short y = readShort(mapData, scriptPos + 2 + 4);
                        // Stores an exit target and point. runScript itself reads them nowhere
                        // else.
                        exitTarget = target;
                        exitX = x;
                        exitY = y;
                        break;
                    }
                case 140:
                    {
                        // Adds or removes a map marker for an actor. Mode 0 removes that actor's
                        // marker, and any other mode adds one when the icon is 0 or more. A
                        // negative actor id does nothing.
                        short markerActor = readShort(mapData, scriptPos + 2);
                        short markerIcon = readShort(mapData, scriptPos + 2 + 2);
                        short markerMode = readShort(mapData, scriptPos + 2 + 4);
                        short markerValue = readShort(mapData, scriptPos + 2 + 6);
                        short markerExtra = readShort(mapData, scriptPos + 2 + 8);
                        if (markers == null) {
                            markers = new int[20][4];
                            for (int index = 0; index < 20; index++) {
                                markers[index][0] = -1;
                                markers[index][1] = -1;
                                markers[index][2] = 0;
                                markers[index][3] = 0;
                            }
                            markerCount = 0;
                        }
                        if (markerActor >= 0) {
                            if (markerMode == 0) {
                                // remove the marker of this actor
                                for (int index = 0; index < 20; index++) {
                                    if (markers[index][0] == markerActor) {
                                        markers[index][0] = -1;
                                        markers[index][1] = -1;
                                        markers[index][2] = 0;
                                        markers[index][3] = 0;
                                        if (markerCount > 0) {
                                            markerCount--;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // The scan records the first free row, but it stops the whole command
                            // when the actor already has a marker, so an existing marker is never
                            // updated. When all 20 rows are in use, nothing is added.
                            if (markerIcon >= 0) {
                                int freeIndex = -1;
                                for (int index = 0; index < 20; index++) {
                                    if (freeIndex == -1 && markers[index][0] == -1) {
                                        freeIndex = index;
                                    }
                                    if (markers[index][0] == markerActor) {
                                        break commands;
                                    }
                                }
                                if (freeIndex != -1) {
                                    markers[freeIndex][0] = markerActor;
                                    markers[freeIndex][1] = markerIcon;
                                    markers[freeIndex][2] = markerValue;
                                    markers[freeIndex][3] = markerExtra;
                                    markerCount++;
                                }
                            }
                        }
                        break;
                    }
                case 141:
                    // Passes 20 arguments to addQueueEntry. Command 169 does the same as a
                    // blocking command.
                    addQueueEntry(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6),
                            readShort(mapData, scriptPos + 2 + 8), readShort(mapData, scriptPos + 2 + 10),
                            readShort(mapData, scriptPos + 2 + 12), readShort(mapData, scriptPos + 2 + 14),
                            readShort(mapData, scriptPos + 2 + 16), readShort(mapData, scriptPos + 2 + 18),
                            readShort(mapData, scriptPos + 2 + 20), readShort(mapData, scriptPos + 2 + 22),
                            readShort(mapData, scriptPos + 2 + 24), readShort(mapData, scriptPos + 2 + 26),
                            readShort(mapData, scriptPos + 2 + 28), readShort(mapData, scriptPos + 2 + 30),
                            readShort(mapData, scriptPos + 2 + 32), readShort(mapData, scriptPos + 2 + 34),
                            readShort(mapData, scriptPos + 2 + 36), readShort(mapData, scriptPos + 2 + 38));
                    break;
                case 142:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short target = readShort(mapData, scriptPos + 2 + 2);
                        short amount = readShort(mapData, scriptPos + 2 + 4);
                        Actor2 actor;
                        // Writes the target and amount only when both ids are zero or more, the
                        // amount is positive and the actor exists.
                        if (actorId >= 0 && target >= 0 && amount > 0 && (actor = Actor2.findActor(actorId)) != null) {
                            actor.attrs[31] = target;
                            actor.attrs[33] = amount;
                        }
                        break;
                    }
                case 143:
                    // Restarts the flash. An argument of 1 picks type 1, and anything else picks
                    // type 2.
                    flashTimer = 0;
                    if (readShort(mapData, scriptPos + 2) == 1) {
                        flashType = 1;
                        break;
                    }
                    flashType = 2;
                    break;
                case 146:
                    // Zero clears sceneFlag and any other value sets it. Command 147 does the same
                    // for bonusUnlocked.
                    if (readShort(mapData, scriptPos + 2) == 0) {
                        sceneFlag = false;
                        break;
                    }
                    sceneFlag = true;
                    break;
                case 147:
                    if (readShort(mapData, scriptPos + 2) == 0) {
                        bonusUnlocked = false;
                        break;
                    }
                    bonusUnlocked = true;
                    break;
                case 149:
                    if (player2 != null) {
                        // Reads only the second argument: 0 unlocks the camera and any other value
                        // locks it. Nothing changes while player2 is null.
                        if (readShort(mapData, scriptPos + 2 + 2) == 0) {
                            Actor2.cameraLock = false;
                            break;
                        }
                        Actor2.cameraLock = true;
                    }
                    break;
                case 201:
                    {
                        // Moves an actor to a tile. Its tiles are cleared before the position
                        // changes and filled after it, so the tile marks follow the actor. Kinds 2
                        // and 10 use updateCharacterTiles, with 1 to clear and 0 to set.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short tileX = readShort(mapData, scriptPos + 2 + 2);
                        short tileY = readShort(mapData, scriptPos + 2 + 4);
                        Actor2 actor = Actor2.findActor(actorId);
                        if (actor != null) {
                            if (actor.kind != 2 && actor.kind != 10) {
                                clearActorTiles(actor);
                            } else {
                                updateCharacterTiles(actor, 1);
                            }
                            actor.stopMoving();
                            // Positions are tile coordinates shifted left by 8, so tile 3 becomes
                            // 768.
                            actor.posX = tileX << 8;
                            actor.posY = tileY << 8;
                            Actor2.enqueue(actor, 1);
                            if (actor.kind != 2 && actor.kind != 10) {
                                fillActorTiles(actor);
                                break;
                            }
                            updateCharacterTiles(actor, 0);
                        }
                        break;
                    }
                case 202:
                    {
                        // Makes a kind-2 actor follow another. A target of -1 stops the following,
                        // and a target id that finds no actor changes nothing.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short targetId = readShort(mapData, scriptPos + 2 + 2);
                        short followX = readShort(mapData, scriptPos + 2 + 4);
                        short followY = readShort(mapData, scriptPos + 2 + 6);
                        short followMode = readShort(mapData, scriptPos + 2 + 8);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && actor.kind == 2) {
                            if (targetId == -1) {
                                actor.attrs[34] = -1;
                                break;
                            }
                            if (Actor2.findActor(targetId) != null) {
                                actor.attrs[34] = targetId;
                                actor.attrs[35] = followX;
                                actor.attrs[36] = followY;
                                actor.attrs[37] = followMode;
                            }
                        }
                        break;
                    }
                case 205:
                    {
                        // Sets the state of a kind-64 switch. State 1 opens menu 1 and locks the
                        // camera, and state 2 opens menu 2; the menu is skipped while panel 17 is
                        // active. Other states are stored in attrs[0] but leave activeSwitchId
                        // unchanged.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short switchState = readShort(mapData, scriptPos + 2 + 2);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && actor.kind == 64) {
                            actor.attrs[0] = switchState;
                            if (switchState == 1) {
                                if (activePanel != 17) {
                                    openMenu(1);
                                }
                                Actor2.cameraLock = true;
                            } else {
                                if (switchState != 1 && switchState != 2) {
                                    break;
                                }
                                if (activePanel != 17) {
                                    openMenu(2);
                                }
                            }
                            activeSwitchId = actorId;
                        }
                        break;
                    }
                case 206:
                    {
                        // Spawns a kind-70 effect at the source actor's position. It holds the
                        // source id in attrs[0], the speeds passed through toFixed in attrs[1] and
                        // attrs[2], a counter starting at 0 in attrs[3] and the duration in
                        // attrs[4]. A negative duration spawns nothing.
                        short sourceId = readShort(mapData, scriptPos + 2);
                        short speedX = readShort(mapData, scriptPos + 2 + 2);
                        short speedY = readShort(mapData, scriptPos + 2 + 4);
                        short duration = readShort(mapData, scriptPos + 2 + 6);
                        Actor2 source;
                        if (duration >= 0 && (source = Actor2.findActor(sourceId)) != null) {
                            Actor2 effect;
                            (effect = new Actor2()).kind = 70;
                            // Every effect gets typeId -3333333, speed 200, and substate and last
                            // state -1.
                            effect.typeId = -3333333;
                            effect.posX = source.posX;
                            effect.posY = source.posY;
                            effect.speed = 200;
                            effect.attrs = new int[5];
                            effect.attrs[1] = toFixed(speedX);
                            effect.attrs[2] = toFixed(speedY);
                            effect.attrs[4] = duration;
                            effect.attrs[3] = 0;
                            effect.attrs[0] = sourceId;
                            effect.subState = -1;
                            effect.lastState = -1;
                            Actor2.enqueue(effect, 1);
                        }
                        break;
                    }
                case 208:
                    {
                        // A quest id from 1 to 18 with a stage of zero or more sets questStage.
                        // updateQuest runs even when the arguments are rejected.
                        short questId = readShort(mapData, scriptPos + 2);
                        short stage = readShort(mapData, scriptPos + 2 + 2);
                        if (questId > 0 && questId <= 18 && stage >= 0) {
                            questStage = stage;
                        }
                        updateQuest();
                        break;
                    }
                case 209:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short newSpeed = readShort(mapData, scriptPos + 2 + 2);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null) {
                            actor.speed = newSpeed;
                            // applySpeed is called after the new speed is stored, so it works from
                            // the new value.
                            Actor2.applySpeed(actor);
                        }
                        break;
                    }
                case 210:
                    {
                        Actor2 actor;
                        // Stops an actor according to its kind: player (kind 1), kind 2 or kind
                        // 10. Other kinds are left moving.
                        switch ((actor = Actor2.findActor(readShort(mapData, scriptPos + 2))).kind) {
                            case 1:
                                Actor2.stopPlayer(0, actor);
                                break;
                            case 2:
                                actor.stopNpc(0);
                                break;
                            case 10:
                                actor.stopEnemy(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 211:
                    {
                        short x = readShort(mapData, scriptPos + 2);
                        short y = readShort(mapData, scriptPos + 2 + 2);
                        focusY = y;
                        focusX = x;
                        break;
                    }
                case 212:
                    {
                        short x = readShort(mapData, scriptPos + 2);
                        short y = readShort(mapData, scriptPos + 2 + 2);
                        // Sets the highlight point. When either coordinate is -1, both are cleared
                        // to -1.
                        if (x != -1 && y != -1) {
                            highlightX = x;
                            highlightY = y;
                            break;
                        }
                        highlightX = -1;
                        highlightY = -1;
                        break;
                    }
                case 213:
                    {
                        // Hides an actor that has a sprite image and records it for a fade. The
                        // first such actor fills fadeActorA while it is -1, and later ones fill
                        // fadeActorB. fadeCode adds 200000 for mode 0 and 100000 otherwise, so
                        // mode 0 with value 5 gives 200005.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short fadeMode = readShort(mapData, scriptPos + 2 + 2);
                        short fadeValue = readShort(mapData, scriptPos + 2 + 4);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && actor.sprite != null
                                && actor.sprite.getImage() != null) {
                            if (Actor2.fadeActorA == -1) {
                                Actor2.fadeActorA = actorId;
                            } else {
                                Actor2.fadeActorB = actorId;
                            }
                            if (fadeMode == 0) {
                                Actor2.fadeCode = fadeValue + 200000;
                                actor.visible = false;
                                break;
                            }
                            actor.visible = false;
                            Actor2.fadeCode = fadeValue + 100000;
                        }
                        break;
                    }
                case 215:
                    moveCamera(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4));
                    break;
                case 216:
                    activeCode = bonusScreens;
                    nextState = 41;
                    requestState(4);
                    break;
                case 217:
                    updateQuest();
                    break;
                default:
                    break;
            }
            // Every immediate command counts against the chunk, and so does a call.
            loopCount--;
            // command 114 calls another labelled chunk
            boolean isCall = command == 114;
            // At the end of a chunk with no call, finishScript is called when the call depth is 0
            // or more.
            if (loopCount <= 0 && !isCall) {
                if (callDepth >= 0) {
                    finishScript();
                }
            } else {
                // Keeps the call's own position, because scriptPos may move past it before the
                // label argument is read.
                int commandPos = scriptPos;
                // Steps over the code byte, the count byte and the 16-bit arguments. Example: a
                // command with 2 arguments moves scriptPos by 6.
                if (loopCount > 0) {
                    scriptPos += 2 + ((mapData[scriptPos + 1] & 0xff) << 1);
                }
                if (isCall) {
                    // The return point holds the command after the call, the remaining count and
                    // the caller's label. When the call was the chunk's last command, scriptPos
                    // was not advanced and a count of 0 is saved. At depth 9 no return point is
                    // pushed, but the jump below still happens.
                    if (callDepth < 9) {
                        callDepth++;
                        callStack[callDepth] = (long) scriptPos << 32 | (loopCount & 0xffff) << 16 | currentLabel & 0xffff;
                    }
                    short label;
                    currentLabel = label = readShort(mapData, commandPos + 2);
                    // Jumps to the labelled chunk and takes its command count. A chunk whose count
                    // is 0 ends the loop here.
                    scriptPos = chunkOffsets[label];
                    loopCount = chunkCounts[label] & 0xff;
                }
            }
            // The next code is read only while commands remain.
            if (loopCount > 0) {
                command = mapData[scriptPos] & 0xff;
            }
        }
        // A count above zero here means the loop stopped on a blocking code. Neither scriptPos nor
        // loopCount is moved for it.
        if (loopCount > 0) {
            switch (command) {
                case 150:
                    changeState(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2));
                    break;
                case 151:
                    // Passes the first, second, fourth and sixth arguments to startPrompt.
                    startPrompt(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 6), readShort(mapData, scriptPos + 2 + 10));
                    break;
                case 153:
                    {
                        short eventId = readShort(mapData, scriptPos + 2);
                        short base = readShort(mapData, scriptPos + 2 + 2);
                        short cursor = readShort(mapData, scriptPos + 2 + 4);
                        // The event, base and cursor indexes are stored before setState(7) is
                        // called.
                        lastEventId = eventId;
                        baseIndex = base;
                        cursorIndex = cursor;
                        setState(7);
                        break;
                    }
                case 154:
                    // Acts only when the fifth argument is 1. Any earlier dialog actor is stopped
                    // and enqueued with 4 if it has a queue index, and is then dropped.
                    if (readShort(mapData, scriptPos + 2 + 8) == 1) {
                        if (dialogActor != null) {
                            if (dialogActor.queueIndex != -1) {
                                dialogActor.stopMoving();
                                Actor2.enqueue(dialogActor, 4);
                            }
                            dialogActor = null;
                        }
                        // The sixth argument picks the text when it is not -1, and the first
                        // argument otherwise. The result goes through mapTextId.
                        if (readShort(mapData, scriptPos + 2 + 10) != -1) {
                            dialogTextId = readShort(mapData, scriptPos + 2 + 10);
                        } else {
                            dialogTextId = readShort(mapData, scriptPos + 2);
                        }
                        dialogTextId = mapTextId(dialogTextId);
                        showDialog(8, readShort(mapData, scriptPos + 2 + 2), -1, readShort(mapData, scriptPos + 2),
                                -1, -1, -1, -1, -1);
                    }
                    break;
                case 156:
                    setupEncounter(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6),
                            readShort(mapData, scriptPos + 2 + 12), readShort(mapData, scriptPos + 2 + 14));
                    // setTransition(-2, 5, false) follows setupEncounter, so the encounter is set
                    // up before the transition starts.
                    setTransition(-2, 5, false);
                    break;
                case 157:
                    {
                        // pick one of the non-empty prompt choices at random
                        int choiceCount = 0;
                        // Counts the positive entries among the six choices, which are arguments 4
                        // to 9 at byte offsets +10 to +20 from scriptPos.
                        for (int index = 0; index < 6; index++) {
                            if (readShort(mapData, scriptPos + 2 + ((index + 4) << 1)) > 0) {
                                choiceCount++;
                            }
                        }
                        // The choice then indexes the list from its start. Example: three positive
                        // choices ask randomRange(0, 3), and a choice of 1 reads argument 5.
                        int choice = randomRange(0, choiceCount);
                        // The combo count rises only when player is a kind-2 actor.
                        if (player != null && player.kind == 2) {
                            comboCount++;
                        }
                        startPrompt(readShort(mapData, scriptPos + 2 + ((choice + 4) << 1)),
                                readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 4), -1);
                        break;
                    }
                case 158:
                    {
                        // Picks a text id between argument 4 and argument 5 by adding a random
                        // offset to argument 4. Example: 20 and 23 ask randomRange(0, 4).
                        int choice = randomRange(0,
                                readShort(mapData, scriptPos + 2 + 10) - readShort(mapData, scriptPos + 2 + 8) + 1);
                        startPrompt(readShort(mapData, scriptPos + 2 + 8) + choice, readShort(mapData, scriptPos + 2),
                                readShort(mapData, scriptPos + 2 + 4), -1);
                        break;
                    }
                case 159:
                    startDialog(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 10));
                    break;
                case 161:
                    {
                        short firstItem = readShort(mapData, scriptPos + 2);
                        short secondItem = readShort(mapData, scriptPos + 2 + 10);
                        // Stops player2 and resets the panel layout to top 6, width 120, no
                        // further options and bar side 0 before the item row is drawn.
                        Actor2.stopPlayer(0, player2);
                        layoutMode = 0;
                        panelTop = 6;
                        panelWidth = 120;
                        hasMoreOptions = false;
                        barSide = 0;
                        drawItemRowHelper(firstItem, secondItem, -1);
                        break;
                    }
                case 162:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        // Selects an actor, which command 113's flush test checks, and unmarks its
                        // tiles.
                        actorSelected = true;
                        Actor2.selectedActor = actorId;
                        markTiles(Actor2.findActor(actorId), false);
                        break;
                    }
                case 164:
                    // Passes arguments 1 to 8 to setupSprite, plus a flag that is true when
                    // argument 9 is 1. Argument 0 is not read.
                    setupSprite(readShort(mapData, scriptPos + 2 + 2), readShort(mapData, scriptPos + 2 + 4),
                            readShort(mapData, scriptPos + 2 + 6), readShort(mapData, scriptPos + 2 + 8),
                            readShort(mapData, scriptPos + 2 + 10), readShort(mapData, scriptPos + 2 + 12),
                            readShort(mapData, scriptPos + 2 + 14), readShort(mapData, scriptPos + 2 + 16),
                            readShort(mapData, scriptPos + 2 + 18) == 1);
                    break;
                case 165:
                    addObject(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6));
                    break;
                case 166:
                    // Sets cooldown. Command 167 also stores a text id in pendingTextId.
                    cooldown = readShort(mapData, scriptPos + 2);
                    break;
                case 167:
                    {
                        short textId = readShort(mapData, scriptPos + 2);
                        short delay = readShort(mapData, scriptPos + 2 + 2);
                        cooldown = delay;
                        pendingTextId = textId;
                        break;
                    }
                case 168:
                    setLayout(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6));
                    break;
                case 169:
                    addQueueEntry(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6),
                            readShort(mapData, scriptPos + 2 + 8), readShort(mapData, scriptPos + 2 + 10),
                            readShort(mapData, scriptPos + 2 + 12), readShort(mapData, scriptPos + 2 + 14),
                            readShort(mapData, scriptPos + 2 + 16), readShort(mapData, scriptPos + 2 + 18),
                            readShort(mapData, scriptPos + 2 + 20), readShort(mapData, scriptPos + 2 + 22),
                            readShort(mapData, scriptPos + 2 + 24), readShort(mapData, scriptPos + 2 + 26),
                            readShort(mapData, scriptPos + 2 + 28), readShort(mapData, scriptPos + 2 + 30),
                            readShort(mapData, scriptPos + 2 + 32), readShort(mapData, scriptPos + 2 + 34),
                            readShort(mapData, scriptPos + 2 + 36), readShort(mapData, scriptPos + 2 + 38));
                    break;
                case 170:
                    // sceneStarted is set before startScene is called.
                    sceneStarted = true;
                    startScene(readShort(mapData, scriptPos + 2));
                    break;
                case 171:
                    setFlag(readShort(mapData, scriptPos + 2));
                    break;
                default:
                    break;
            }
            // Tells the caller that the script is waiting on the blocking command and that false
            // is returned.
            setScriptMode(1);
        } else {
            // script is over: save once the game is idle if a save was requested
            if (nextState == -1 && !transitionActive && fadeLevel == 0 && pendingCount() == 0 && messageTimer <= 0
                    && (saveOnIdle || saveItemsOnIdle)) {
                saveOnIdle = false;
                saveItemsOnIdle = false;
                saveRequested = true;
                save();
                saveItems();
                helpShown = true;
            }
            // Idle mode: the script has run out of commands, and true is returned.
            setScriptMode(0);
            finished = true;
        }
        return finished;
    }
}
