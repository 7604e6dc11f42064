/*
 * Holds the game's shared static state: prompt and choice-box layout, cursor scrolling, and the
 * actor tables built from level data. Level data is loaded in passes. countRecords walks the byte
 * stream only to size arrays, and loadRecords walks it again to build Actor2 objects into
 * itemTable, entityList and enemyTiles. countSections and loadSections then append an extra stream
 * with IDs shifted by 10000, patch the script chunks in mapData, and drop the temporary section
 * tables. Prompts start in startPrompt or startDialog and go through showPrompt, which fills
 * currentText and currentDisplay. updateAnimation then steps the two-option box once per frame
 * through layoutMode 0, 1 and 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    private static boolean paused2;

    private static boolean running;

    public static int frameCount;

    private static boolean flagW;

    private static int[] colorTable;

    private static int[] defaultItems;

    private static int baseY;

    private static byte[][] tileData;

    private static int[] boundsX;

    private static int[] offsetsY;

    private static int menuState;

    private static int selectedIndex;

    private static int subMode;

    private static boolean pendingCancel;

    private static byte[] decodeBuffer;

    private static boolean[] visited;

    public static boolean cursorDirty;

    private static int itemCount2;

    /**
     * Index of the current item; advanceTurn moves it forward until it reaches itemCount2 - 1.
     */
    private static int itemIndex;

    /**
     * Actor id resolved by showPrompt; -2 is replaced by player2's id before it is stored here.
     */
    public static int currentIndex;

    /**
     * Page step read by advanceTurn and updateAnimation: 0 lets advanceTurn return true at once, 2
     * marks a built choice box, and 1 is the state it falls back to. It also selects the
     * cursorRows row.
     */
    private static int pageState;

    /**
     * Current drawn scroll position of the choice text; updateAnimation eases it toward boxY each
     * frame.
     */
    private static int cursorX2;

    private static int panelTop;

    private static int panelWidth;

    /**
     * Target scroll position of the choice text, starting at 90; it is clamped so the text bottom
     * never rises above 180.
     */
    private static int boxY;

    /**
     * Milliseconds since the last scroll target change, capped at 1000, used as the easing
     * fraction.
     */
    private static int animTimer;

    /**
     * Focus index from startPrompt; while it is not -1, showPrompt skips the extra animation.
     */
    private static int focusIndex;

    /**
     * True when both option texts together are taller than the 90-pixel box, so the box scrolls
     * instead of centering.
     */
    private static boolean hasMoreOptions;

    private static String currentText;

    private static Actor2 currentDisplay;

    /**
     * Combined wrapped height of both option texts, barHeightA + barHeightB.
     */
    private static int textHeight;

    public static int bonusTime;

    public static int enemyScore;

    public static int frameCount3;

    private static int[] pendingPos;

    /**
     * Prompt layout step: 0 builds the choice box, 1 runs it, 2 means it is finished, and 3 marks
     * a plain prompt from startPrompt.
     */
    private static int layoutMode;

    /**
     * Selected option in the choice box: 0 for the first (choice) and 1 for the second.
     */
    private static int barSide;

    /**
     * Wrapped height of the first option text; the second is in barHeightB. Scrolling steps by
     * these amounts.
     */
    private static int barHeightA;

    private static int barHeightB;

    public static Actor2 player;

    private static int boxLeft;

    private static int battleMusicId;

    private static int boxWidth;

    private static int boxHeight;

    private static int offsetX;

    private static int textX;

    private static int elapsed;

    private static int iconX;

    private static int iconY;

    private static int shakeTime;

    private static int anchorX;

    private static int anchorY;

    private static boolean cancelled;

    private static int sceneId;

    /**
     * Script command bytes. Each command is an opcode byte and an argument-count byte, followed by
     * two bytes per argument.
     */
    private static byte[] mapData;

    private static int[] fieldRefs;

    private static int[] fieldSizes;

    /**
     * Start offset in mapData of each script chunk, paired with chunkCounts, which holds the
     * number of commands in the chunk.
     */
    private static int[] chunkOffsets;

    private static byte[] chunkCounts;

    /**
     * Sized to 10 entries by loadRecords, with callDepth set to -1 to mark it empty.
     */
    private static long[] callStack;

    private static int callDepth;

    private static int chunkCount;

    private static int chunkSize;

    private static int scriptPos;

    private static int loopCount;

    static Actor2[] entityList;

    /**
     * Section actors indexed by section number. Slot 0 is always player2, so counting starts at 1.
     */
    private static Actor2[] itemTable;

    private static int recordCount;

    private static MenuModel[] bars;

    private static short[] barValues;

    static Actor2[] enemyTiles;

    /**
     * Index of the last enemyTiles entry whose attributes[10] is 1; later matches overwrite
     * earlier ones.
     */
    static int indexJ;

    static Actor2 player2;

    /**
     * Mode stored by setMode2; resetItems puts it back to 0.
     */
    static int busyFlag;

    /**
     * Three ID tables: [0] section IDs parallel to itemTable, [1] field IDs parallel to
     * entityList, and [2] the table passed to skipCommand. They live only from loadRecords until
     * the end of loadSections.
     */
    private static int[][] sectionTables;

    /**
     * Next free section slot; it starts at 1 because slot 0 is reserved for the player.
     */
    private static int sectionCount;

    private static int entryCount;

    private static int fieldCount;

    public static Sprite[] sprites;

    public static boolean[] flagTable;

    /**
     * Value read from the active panel's op-41 record, or -1 when flagW2 is set and bonusEnabled
     * is not.
     */
    private static int boundValue;

    private static boolean flagAy;

    private static int[] itemTops;

    private static Actor[] buttons;

    private static boolean bonusRound;

    public static String[] labels;

    public static boolean flagL3;

    /**
     * Panel id of the most recent op-41 record. Later records count only while it equals
     * activePanel or is 99.
     */
    private static int animCounter;

    /**
     * Panel whose records are loaded; if still -1, the first op-40 record sets it.
     */
    public static int activePanel;

    private static int sectionValue;

    private static boolean bonusEnabled;

    private static boolean flagW2;

    private static boolean flagX2;

    private static int dialogOption;

    private static int[][] cursorRows;

    public static Graphics graphics = null;

    static int frameDelta;

    /**
     * In a bonus round, any code except 541 shows a summary, and only while buttons[0] is in state
     * 10. The summary has three labelled lines for frameCount3, bonusTime and enemyScore. In any
     * other bonus-round state nothing is shown. Outside a bonus round, or for code 541, the text
     * for code is shown as a menu message at x, y.
     */
    private static void showError(int code, int arg, int x, int y) {
        if (bonusRound && code != 541) {
            if (buttons[0].getState() == 10) {
                StringBuffer summary = new StringBuffer();
                summary.append(getText(437));
                summary.append("  ");
                summary.append(GameCanvas.frameCount3);
                summary.append("\n");
                summary.append(getText(435));
                summary.append("  ");
                summary.append(GameCanvas.bonusTime);
                summary.append("\n");
                summary.append(getText(436));
                summary.append("  ");
                summary.append(GameCanvas.enemyScore);
                summary.append("\n");
                showDialog(summary.toString(), getText(442));
            }

        } else {
            showMenuMessage(getText(code), arg, null, null, x, y);
        }
    }

    /**
     * Short form of startPrompt with no extra animation and no focus index (both -1).
     */
    static void showStatus(int id, int value) {
        startPrompt(id, value, -1, -1);
    }

    /**
     * A page of -2 becomes the player's id. The prompt then gets layout step 3, the default panel
     * geometry of 6 and 120, and no scrolling, before showPrompt loads the text and actor.
     */
    private static void startPrompt(int id, int page, int extra, int focus) {
        if (page == -2) {
            page = player2.id;
        }

        layoutMode = 3;
        panelTop = 6;
        panelWidth = 120;
        hasMoreOptions = false;
        focusIndex = focus;
        showPrompt(id, page, extra);
    }

    private static void showPrompt(int textId, int index, int extra) {
        // An index of -1 gives a one-space blank text. A textId of -2 keeps the current text and
        // panel geometry, which lets updateAnimation keep the combined text it has just built.
        if (index == -1) {
            currentText = " ";
        } else if (textId != -2) {
            currentText = getText(textId);
            panelTop = 6;
            panelWidth = 120;
        }

        // Index 0 takes the saved id when there is one and otherwise uses 0. The saved id is then
        // reset to -1, so it is used at most once. For example, a savedId of 7 yields index 7 and
        // leaves savedId at -1.
        if (index == 0) {
            if (Actor2.savedId == -1) {
                Actor2.savedId = 0;
                index = 0;
            } else {
                index = Actor2.savedId;
            }

            Actor2.savedId = -1;
        }

        if (index == -2) {
            currentIndex = player2.id;
        } else {
            currentIndex = index;
        }

        // With no actor found, the state and cursor animation stay unchanged. Otherwise the cursor
        // graphic comes from the row for the current page step and the column for the actor's
        // type.
        if ((currentDisplay = Actor2.findActor(currentIndex, 1)) != null) {
            changeState(1);
            buttons[1].setAnimation(cursorRows[pageState][currentDisplay.getType()], 1);
            // The extra animation is applied only when one is given and no focus index is set.
            if (extra != -1 && focusIndex == -1) {
                currentDisplay.animation.setAnimation(extra, -1);
            }

        }
    }

    /**
     * Returns true when the prompt should move on. A confirm press (keys 5 or 11) steps through
     * items and, on the last item, either chains into the next script command or drops page step 2
     * to 1. With no press, page step 0 returns true at once. On a true or page-ending result, when
     * cmd is not -1, the actor plays animTable[cmd] for its facing.
     */
    private static boolean advanceTurn(int actorId, int cmd) {
        if (actorId == -2) {
            actorId = player2.id;
        }

        int actor = actorId;
        if (actorId == -2) {
            actor = player2.id;
        }

        if (isPressedPrev(5) || isPressedPrev(11)) {
            pendingCancel = false;
            int sound = 0;
            openMenu(19);
            // Before the last item, a confirm only advances itemIndex and returns false.
            if (itemIndex != itemCount2 - 1) {
                ++itemIndex;
            } else {
                if (loopCount - 1 > 0) {
                    // Skips the current command: two header bytes plus two bytes per argument. For
                    // example, an argument count of 3 gives a skip of 8.
                    int skip = 2 + (mapData[scriptPos + 1] << 1);
                    int next = scriptPos + skip;
                    // When the next command has opcode 151, 159 or 161 and a choice box is up,
                    // this returns true without resetting pageState, so the next command continues
                    // the same page.
                    if (((sound = mapData[next] & 255) == 151 || sound == 159 || sound == 161) && pageState == 2) {
                        if (cmd != -1) {
                            Actor2 li;
                            (li = Actor2.getActor(actor)).animation.setAnimation(Actor2.animTable[cmd][li.facing], -1);
                        }

                        return true;
                    }
                }

                if (pageState == 2) {
                    pageState = 1;
                    if (cmd != -1) {
                        Actor2 li;
                        (li = Actor2.getActor(actor)).animation.setAnimation(Actor2.animTable[cmd][li.facing], -1);
                    }

                    return false;
                }
            }
        } else if (pageState == 0) {
            if (cmd != -1) {
                Actor2 li;
                (li = Actor2.getActor(actor)).animation.setAnimation(Actor2.animTable[cmd][li.facing], -1);
            }

            return true;
        }

        return false;
    }

    /**
     * A missing actor does nothing. Both handled kinds set flagL3, clear Actor2.ready and move the
     * focus id. Kind-2 actors are placed through placeSprite and get collision flag 1. Kind-1
     * actors store the two arguments in attributes 5 and 6, enter state 6 and hand the focus to
     * the player.
     */
    private static void applyAction(int actorId, int arg1, int arg2, int kind, int targetId, int extra) {
        Actor2 li;
        if ((li = Actor2.getActor(actorId)) != null) {
            if (li.kind == 2) {
                placeSprite(actorId, arg1, arg2, kind, 0, -1, targetId, extra);
                flagL3 = true;
                Actor2.ready = false;
                Actor2.focusId = actorId;
                setCollisionFlag(li, 1);
            } else if (li.kind == 1) {
                li.attributes[5] = arg1;
                li.attributes[6] = arg2;
                Actor2.setState(6, li);
                flagL3 = true;
                Actor2.ready = false;
                Actor2.focusId = player2.id;
                // A targetId of -1 leaves the animation and attributes[18] unchanged.
                if (targetId != -1) {
                    li.animation.setAnimation(Actor2.animTable[targetId][player2.facing], extra);
                    li.attributes[18] = targetId;
                }

                // The kind argument picks the queued action: 4 and 2 give 105, 3 gives 10, 1 gives
                // 67, and any other value gives 36.
                if (kind == 4) {
                    Actor2.pendingAction = 105;
                } else if (kind == 3) {
                    Actor2.pendingAction = 10;
                } else if (kind == 2) {
                    Actor2.pendingAction = 105;
                } else if (kind == 1) {
                    Actor2.pendingAction = 67;
                } else {
                    Actor2.pendingAction = 36;
                }
            }
        }
    }

    /**
     * Puts the player in state 0 and sets layout step 0, so the next updateAnimation call builds
     * the two-option box with the first option selected.
     */
    private static void startDialog(int textId, int index) {
        Actor2.setState(0, player2);
        layoutMode = 0;
        panelTop = 6;
        panelWidth = 120;
        hasMoreOptions = false;
        barSide = 0;
        showPrompt(textId, index, -1);
    }

    /**
     * Runs the two-option box once per frame. It returns true only on the frame an option is
     * confirmed or after the box has finished. choice becomes the result when the first option is
     * confirmed; otherwise the result argument passes through to triggerObject.
     */
    private static boolean updateAnimation(int msgA, int msgB, int choice, int result) {
        switch (layoutMode) {
            case 0:
                // The box is built only once the current page has ended, so the prompt text is
                // read first.
                if (advanceTurn(-1, -1) || pageState == 1) {
                    String textA = getText(msgA);
                    String textB = getText(msgB);
                    textA = wrapLines(sprites[23], textA, 300);
                    textB = wrapLines(sprites[23], textB, 300);
                    // getTextHeight is read right after each setText, because it measures the most
                    // recently set text; swapping this order would swap the two heights.
                    sprites[23].setText(textA);
                    barHeightA = Sprite.getTextHeight();
                    sprites[23].setText(textB);
                    barHeightB = Sprite.getTextHeight();
                    pageState = 2;
                    layoutMode = 1;
                    currentText = new StringBuffer().append(getText(msgA)).append("\n").append(getText(msgB)).toString();
                    panelTop = 325;
                    panelWidth = 300;
                    cursorX2 = boxY = 90;
                    textHeight = barHeightA + barHeightB;
                    // Text taller than the 90 pixels between 90 and 180 scrolls. Shorter text is
                    // centered: heights 20 and 30 give 50, so cursorX2 = 90 + (40 >> 1) = 110.
                    if (90 + textHeight > 180) {
                        hasMoreOptions = true;
                    } else {
                        hasMoreOptions = false;
                        cursorX2 += 90 - textHeight >> 1;
                    }

                    // Passing -2 as the text id keeps the combined text and the 325/300 panel
                    // geometry set just above.
                    showPrompt(-2, player2.id, -1);
                }
                return false;
            case 1:
                pendingCancel = false;
                if (isPressedPrev(5) || isPressedPrev(11)) {
                    pendingCancel = false;
                    if (barSide == 0) {
                        result = choice;
                    }

                    layoutMode = 2;
                    // In a bonus round, the first option goes to state 7 and ends the bonus round,
                    // while the second resets the transition and goes to state 8. Outside a bonus
                    // round, the chosen result goes to triggerObject and the state returns to 0.
                    if (bonusRound) {
                        if (barSide == 0) {
                            changeState(7);
                            bonusRound = false;
                        } else {
                            resetTransition();
                            changeState(8);
                        }
                    } else {
                        triggerObject(result);
                        changeState(0);
                    }

                    return true;
                }

                if (!isPressedPrev(1) && !isPressedPrev(8)) {
                    // Keys 2 or 14 select the second option and scroll up by its height, but never
                    // so far that the text bottom rises above 180. For example, boxY 90,
                    // textHeight 150 and barHeightB 80 give 10, which is then raised to 30.
                    if (isPressedPrev(2) || isPressedPrev(14)) {
                        barSide = 1;
                        if (hasMoreOptions) {
                            boxY -= barHeightB;
                            animTimer = 0;
                            if (boxY + textHeight < 180) {
                                boxY += 180 - (boxY + textHeight);
                            }
                        }
                    } else if (pageState == 2) {
                        panelTop = 325;
                        panelWidth = 300;
                    }
                } else {
                    // Keys 1 or 8 select the first option and scroll down by its height, capped at
                    // the start position of 90.
                    barSide = 0;
                    if (hasMoreOptions) {
                        boxY += barHeightA;
                        animTimer = 0;
                        if (boxY > 90) {
                            boxY = 90;
                        }
                    }
                }

                if (hasMoreOptions) {
                    buttons[2].update(frameDelta);
                    int sign;
                    int ms;
                    int dis;
                    if (cursorX2 != boxY) {
                        if ((animTimer += frameDelta) > 1000) {
                            animTimer = 1000;
                        }

                        // Eases cursorX2 toward boxY. animTimer scaled to 0..256 acts as the
                        // fraction of the remaining distance, and fromFixed converts the product
                        // back. The step is at least 1 pixel in the right direction, and an
                        // overshoot snaps to the target.
                        sign = boxY - cursorX2 < 0 ? -1 : 1;
                        ms = animTimer << 8;
                        ms /= 1000;
                        dis = fromFixed(ms * (boxY - cursorX2));
                        cursorX2 += dis != 0 ? dis : sign;
                        if (sign != (boxY - cursorX2 < 0 ? -1 : 1)) {
                            cursorX2 = boxY;
                        }
                    }
                }

                return false;
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the box geometry and icon position and resets elapsed and offsetX. buttons[9] is
     * placed 130 pixels above the player. A negative shake uses animation 1, or 29 when alternate.
     * Otherwise it uses 0, or 28 when alternate, and sets an anchor a further 160 pixels up.
     */
    private static void setupSprite(int width, int height, int textX, int iconX, int iconY, int boxLeft, int battleId, int shake, boolean alternate) {
        GameCanvas.boxLeft = boxLeft;
        GameCanvas.battleMusicId = battleId;
        GameCanvas.boxWidth = width;
        GameCanvas.boxHeight = height;
        GameCanvas.textX = textX;
        elapsed = 0;
        offsetX = 0;
        GameCanvas.iconX = iconX;
        GameCanvas.iconY = iconY;
        cancelled = true;
        shakeTime = shake;
        anchorX = 0;
        anchorY = 0;
        if (shakeTime < 0) {
            buttons[9].setAnimation(alternate ? 29 : 1, -1);
            buttons[9].setPosition(player2.posX, player2.posY - 130);
        } else {
            buttons[9].setAnimation(alternate ? 28 : 0, -1);
            buttons[9].setPosition(player2.posX, player2.posY - 130);
            anchorX = player2.posX;
            anchorY = player2.posY - 130 - 160;
        }

    }

    /**
     * flagAy is true only for mode 1. itemTops is allocated once and kept, while pendingPos is
     * replaced on every call with the three given values.
     */
    private static void setLayout(int mode, int first, int second, int third) {
        if (mode == 1) {
            flagAy = true;
        } else {
            flagAy = false;
        }

        if (itemTops == null) {
            itemTops = new int[4];
        }

        pendingPos = new int[3];
        pendingPos[0] = first;
        pendingPos[1] = second;
        pendingPos[2] = third;
    }

    /**
     * Clears the dialog option and sets flagX2 before setScene runs, so both are in place for the
     * new scene.
     */
    private static void startScene(int scene) {
        dialogOption = 0;
        flagX2 = true;
        sceneId = scene;
        setScene(scene);
    }

    // 1回目の走査: 配列を確保するために件数だけを数える
    private static void countRecords(byte[] data) {
        // Each record starts with one opcode byte. Op 40 has 10 bytes and op 41 has 12. Op 101 is
        // measured separately. Any other op has four 16-bit fields, the fourth being an argument
        // count, followed by that many 16-bit arguments. For example, a count of 3 makes the
        // record 1 + 8 + 6 = 15 bytes.
        int pos = 0;
        resetScene();
        recordCount = 0;
        sectionCount = 1;
        entryCount = 0;
        fieldCount = 0;

        while (pos < data.length) {
            int op = data[pos] & 255;
            ++pos;
            if (op == 40) {
                pos += 8;
                sectionValue = readShortLittleEndian(data, pos);
                pos += 2;
                if (activePanel == -1) {
                    activePanel = sectionValue;
                }
                continue;
            }

            if (op == 41) {
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                animCounter = readShortLittleEndian(data, pos);
                pos += 2;
                // The bound value is read only from the op-41 record for the active panel; the
                // two-byte slot is skipped either way.
                if (animCounter == activePanel) {
                    if (flagW2 && !bonusEnabled) {
                        boundValue = -1;
                    } else {
                        boundValue = readShortLittleEndian(data, pos);
                    }
                }

                pos += 2;
                continue;
            }

            if (op == 101) {
                // Commands from other panels are skipped without being counted. Panel 99 is shared
                // and always counted.
                if (animCounter != activePanel && animCounter != 99) {
                    pos = skipCommand(data, pos - 1, null, false);
                    continue;
                }

                pos = measureCommand(data, pos - 1);
                continue;
            }

            pos += 6;
            short len = readShortLittleEndian(data, pos);
            pos += 2;
            pos += len << 1;
            // The position has already moved past the record, so a record from another panel only
            // needs to skip counting.
            if (animCounter != activePanel && animCounter != 99) {
                continue;
            }

            switch (op) {
                case 2:
                case 6:
                case 7:
                case 10:
                case 51:
                    ++sectionCount;
                    break;
                case 52:
                case 53:
                case 55:
                case 56:
                case 59:
                case 61:
                case 62:
                case 63:
                    ++fieldCount;
                    break;
                case 58:
                    ++entryCount;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run after countRecords, because it sizes every array from the counts that pass left and
     * then resets them to fill the arrays in the same order. The same itemInfo buffer is
     * overwritten for every record: [0] holds the opcode, [1..3] the first three fields, and [4..]
     * the arguments.
     */
    private static void loadRecords(byte[] data) {
        int[] itemInfo = Sprite.getIntBuffer();
        itemTable = new Actor2[sectionCount + 1];
        enemyTiles = new Actor2[entryCount];
        entityList = new Actor2[fieldCount];
        bars = new MenuModel[recordCount];
        barValues = new short[recordCount];
        sectionTables = new int[3][];
        sectionTables[0] = new int[sectionCount + 1];
        sectionTables[1] = new int[fieldCount];
        sectionTables[2] = new int[chunkCount + 20];
        fieldSizes = new int[fieldCount];
        mapData = new byte[chunkSize];
        chunkOffsets = new int[chunkCount];
        chunkCounts = new byte[chunkCount];
        callStack = new long[10];
        callDepth = -1;
        resetScene();
        recordCount = 0;
        sectionCount = 1;
        entryCount = 0;
        fieldCount = 0;
        int pos = 0;

        while (pos < data.length) {
            int op = data[pos] & 255;
            ++pos;
            // Op 41 has the same 12-byte layout as in countRecords; only the panel id is kept
            // here.
            if (op == 41) {
                pos += 8;
                animCounter = readShortLittleEndian(data, pos);
                pos += 2;
                pos += 2;
            } else if (op == 101) {
                if (activePanel == animCounter || animCounter == 99) {
                    pos = skipCommand(data, pos - 1, sectionTables[2], true);
                    continue;
                }

                pos = skipCommand(data, pos - 1, null, false);
            } else if (op == 1) {
                // A player record is used only for the active panel, and it is skipped when the
                // current player already has that id. The id is read without advancing pos, so the
                // skip covers the whole record.
                if (activePanel != animCounter || player2 != null && player2.id == readShortLittleEndian(data, pos)) {
                    pos += 6;
                    short len = readShortLittleEndian(data, pos);
                    pos += 2;
                    pos += len << 1;
                    continue;
                }

                // Any previous player is released before a new one is created from the record.
                if (player2 != null) {
                    player2.release();
                }

                short field0 = readShortLittleEndian(data, pos);
                pos += 2;
                short field1 = readShortLittleEndian(data, pos);
                pos += 2;
                short field2 = readShortLittleEndian(data, pos);
                pos += 2;
                short field3 = readShortLittleEndian(data, pos);
                pos += 2;
                itemInfo[0] = op;
                itemInfo[1] = field0;
                itemInfo[2] = field1;
                itemInfo[3] = field2;

                for (int k = 0; k < field3; ++k) {
                    itemInfo[k + 4] = readShortLittleEndian(data, pos);
                    pos += 2;
                }

                player2 = Actor2.create(itemInfo);
            } else {
                if (activePanel != animCounter && animCounter != 99) {
                    pos += 6;
                    short len = readShortLittleEndian(data, pos);
                    pos += 2;
                    pos += len << 1;
                    continue;
                }

                short field0 = readShortLittleEndian(data, pos);
                pos += 2;
                short field1 = readShortLittleEndian(data, pos);
                pos += 2;
                short field2 = readShortLittleEndian(data, pos);
                pos += 2;
                short field3 = readShortLittleEndian(data, pos);
                pos += 2;
                itemInfo[0] = op;
                itemInfo[1] = field0;
                itemInfo[2] = field1;
                itemInfo[3] = field2;

                for (int k = 0; k < field3; ++k) {
                    itemInfo[k + 4] = readShortLittleEndian(data, pos);
                    pos += 2;
                }

                switch (op) {
                    case 2:
                    case 6:
                    case 7:
                    case 10:
                    case 51:
                        itemTable[sectionCount] = Actor2.create(itemInfo);
                        sectionTables[0][sectionCount] = field0;
                        ++sectionCount;
                        break;
                    case 52:
                    case 53:
                    case 55:
                    case 56:
                    case 59:
                    case 61:
                    case 62:
                    case 63:
                        entityList[fieldCount] = Actor2.create(itemInfo);
                        sectionTables[1][fieldCount] = field0;
                        fieldSizes[fieldCount] = field0;
                        ++fieldCount;
                        break;
                    case 58:
                        enemyTiles[entryCount] = Actor2.create(itemInfo);
                        if (enemyTiles[entryCount].attributes[10] == 1) {
                            indexJ = entryCount;
                        }

                        ++entryCount;
                        break;
                    default:
                        Actor2.create(itemInfo);
                        break;
                }

                // fieldRefs is set to the command table after every non-player record.
                fieldRefs = sectionTables[2];
            }
        }

        // プレイヤーがデータに無い場合は保存レコードから復元する
        if (player2 == null) {
            // Decodes a saved player as big-endian ints, unlike the little-endian 16-bit reads
            // elsewhere. The layout is id, startX, startY and gauge at offsets 0-15, a hidden byte
            // at 16, and 20 attributes from offset 17, for 97 bytes in all. A missing record
            // leaves player2 null.
            Actor2 result = new Actor2();
            byte[] buffer = readRecord("VAMP23OD");
            Actor2 loaded;
            if (buffer == null) {
                loaded = null;
            } else {
                pos = 0;
                result.id = ((buffer[0] & 255) << 24) | ((buffer[1] & 255) << 16) | ((buffer[2] & 255) << 8) | (buffer[3] & 255);
                pos += 4;
                result.startX = ((buffer[4] & 255) << 24) | ((buffer[5] & 255) << 16) | ((buffer[6] & 255) << 8) | (buffer[7] & 255);
                pos += 4;
                result.startY = ((buffer[8] & 255) << 24) | ((buffer[9] & 255) << 16) | ((buffer[10] & 255) << 8) | (buffer[11] & 255);
                pos += 4;
                result.gauge = ((buffer[12] & 255) << 24) | ((buffer[13] & 255) << 16) | ((buffer[14] & 255) << 8) | (buffer[15] & 255);
                pos += 4;
                result.hidden = (buffer[16] == 1);
                ++pos;
                result.attributes = new int[20];
                result.kind = 1;

                for (int k = 0; k < 20; ++k) {
                    result.attributes[k] = ((buffer[pos] & 255) << 24) | ((buffer[pos + 1] & 255) << 16) | ((buffer[pos + 2] & 255) << 8) | (buffer[pos + 3] & 255);
                    pos += 4;
                }

                // The gauge and hidden values just read are overridden. Attributes 19, 8 and 9 are
                // cleared, attribute 18 is set to -1, and the class id is taken from attribute 2.
                result.gauge = 100;
                result.mode = 1;
                result.hidden = false;
                result.classId = result.attributes[2];
                result.refresh();
                result.attributes[19] = 0;
                result.attributes[8] = 0;
                result.attributes[9] = 0;
                result.attributes[18] = -1;
                result.party = new Actor2[10];
                flagTable[result.attributes[2]] = true;
                Actor2.seenFlags[result.areaIndex][result.attributes[1]] = true;
                Actor2.register(result, 1);
                loaded = result;
            }

            player2 = loaded;
        }

        // Slot 0 of itemTable and of the section ID table always holds the player.
        itemTable[0] = player2;
        sectionTables[0][0] = player2.id;
    }

    /**
     * Counts records in an extra stream with no panel filtering. sectionCount and fieldCount
     * continue from their current values. enemyTiles is replaced by a fresh array sized by
     * entryCount, so earlier entries are dropped.
     */
    private static void countSections(byte[] data) {
        int pos = 0;

        while (pos < data.length) {
            int op = data[pos] & 255;
            ++pos;
            if (op == 101) {
                pos = measureCommand(data, pos - 1);
            } else {
                pos += 6;
                short len = readShortLittleEndian(data, pos);
                pos += 2;
                pos += len << 1;
                switch (op) {
                    case 2:
                    case 6:
                    case 7:
                    case 10:
                    case 51:
                        ++sectionCount;
                        break;
                    case 52:
                    case 53:
                    case 55:
                    case 56:
                    case 59:
                    case 61:
                    case 62:
                    case 63:
                        ++fieldCount;
                        break;
                    case 58:
                        ++entryCount;
                }
            }
        }

        enemyTiles = new Actor2[entryCount];
    }

    // 追加データのIDは 10000 ずらして登録する
    private static void loadSections(byte[] data) {
        // Appends the extra stream after loadRecords: sectionCount and fieldCount keep growing
        // from where loadRecords left them, while entryCount restarts at 0 to fill the new
        // enemyTiles array. Every ID is stored plus 10000; for example, field0 25 is stored as
        // 10025.
        int[] itemInfo = Sprite.getIntBuffer();
        entryCount = 0;
        int pos = 0;

        int k;
        while (pos < data.length) {
            int op = data[pos] & 255;
            ++pos;
            if (op == 101) {
                pos = skipCommand(data, pos - 1, sectionTables[2], true);
            } else {
                short field0 = readShortLittleEndian(data, pos);
                pos += 2;
                short field1 = readShortLittleEndian(data, pos);
                pos += 2;
                short field2 = readShortLittleEndian(data, pos);
                pos += 2;
                short field3 = readShortLittleEndian(data, pos);
                pos += 2;
                itemInfo[0] = op;
                itemInfo[1] = field0;
                itemInfo[2] = field1;
                itemInfo[3] = field2;

                for (k = 0; k < field3; ++k) {
                    itemInfo[k + 4] = readShortLittleEndian(data, pos);
                    pos += 2;
                }

                switch (op) {
                    case 2:
                    case 6:
                    case 7:
                    case 10:
                    case 51:
                        itemInfo[1] += 10000;
                        itemTable[sectionCount] = Actor2.create(itemInfo);
                        sectionTables[0][sectionCount] = field0 + 10000;
                        ++sectionCount;
                        break;
                    case 52:
                    case 53:
                    case 55:
                    case 56:
                    case 59:
                    case 61:
                    case 62:
                    case 63:
                        itemInfo[1] += 10000;
                        entityList[fieldCount] = Actor2.create(itemInfo);
                        sectionTables[1][fieldCount] = field0 + 10000;
                        fieldSizes[fieldCount] = field0 + 10000;
                        ++fieldCount;
                        break;
                    case 58:
                        itemInfo[1] += 10000;
                        enemyTiles[entryCount] = Actor2.create(itemInfo);
                        if (enemyTiles[entryCount].attributes[10] == 1) {
                            indexJ = entryCount;
                        }

                        ++entryCount;
                        break;
                    default:
                        itemInfo[1] += 10000;
                        Actor2.create(itemInfo);
                }
            }
        }

        int[][] tables = sectionTables;

        // Walks every command in every script chunk, stepping 2 + 2 × argument count bytes, and
        // applies the ID tables to opcodes 112, 113 and 114 through applyTileFlag with an argument
        // slot and a table.
        for (int i = 0; i < chunkCount; ++i) {
            pos = chunkOffsets[i];
            k = chunkCounts[i] & 255;

            for (int j = 0; j < k; ++j) {
                switch (mapData[pos] & 255) {
                    case 112:
                        applyTileFlag(pos, 0, tables[1]);
                        applyTileFlag(pos, 1, tables[2]);
                        // 113 の処理へ続く
                    case 113:
                        applyTileFlag(pos, 0, tables[1]);
                        break;
                    case 114:
                        applyTileFlag(pos, 0, tables[2]);
                }

                pos += 2 + ((mapData[pos + 1] & 255) << 1);
            }
        }

        // The section tables are needed only during loading, so they are dropped once the script
        // is patched.
        for (k = 0; k < 3; ++k) {
            sectionTables[k] = null;
        }

        sectionTables = null;
    }

    /**
     * Leaving mode 0 for a different mode resets input. Leaving mode 1 always resets input, even
     * when the new mode is also 1. Other modes never reset it.
     */
    private static void setMode2(int mode) {
        switch (busyFlag) {
            case 0:
                if (busyFlag != mode) {
                    resetInputState();
                }
                break;
            case 1:
                resetInputState();
        }

        busyFlag = mode;
    }

    /**
     * Sets busyFlag to 0 directly, without the input reset of setMode2, and restores every entity
     * in entityList; that array must already exist from loadRecords.
     */
    private static void resetItems() {
        busyFlag = 0;

        for (int i = 0; i < entityList.length; ++i) {
            Actor2.restore(entityList[i]);
        }

    }

}
