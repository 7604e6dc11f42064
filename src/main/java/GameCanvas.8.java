/*
 * Runs a game screen's state machine and builds the tile flag tables it depends on. changeState
 * first runs exit steps for the current gameState and then entry steps for the new one. setMenu
 * and openMenu start a numbered resource on playback channel 0, using a priority weight.
 * drawMenuScreen paints the message and choice panel from currentPage, and handleCursorInput moves
 * and confirms the highlighted choice. buildPixelRemap, buildCollisionMaps, isWalkable and
 * setCollisionFlag build, read and toggle per-tile bits in collisionMap. Nearly all state is
 * static and shared, so buildPixelRemap must run before buildCollisionMaps, and resetSlots must
 * create layoutTable before refreshSlotLinks reads it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so every method reads and writes one shared set of fields, and the
 * instance only supplies the interface hooks.
 */
public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    public static int screenId2;

    private static boolean paused2;

    public static int frameCount;

    private static boolean flagW;

    private static int[] defaultItems;

    private static int nextState;

    private static boolean busy3;

    private static boolean flagZ;

    private static byte[][] tileData;

    private static int[] cellFlags;

    private static int[] cacheBuffer;

    private static int[] boundsX;

    private static int[] offsetsY;

    private static int[] colorIds;

    private static int[] heights;

    private static int[] cellFlags2;

    private static int subMode;

    private static boolean actionPressed;

    private static int scrollOffset;

    private static boolean activated;

    private static boolean busy;

    private static boolean dialogOpen;

    private static byte[] headerBytes;

    private static byte[] decodeBuffer;

    /**
     * Second gate for openMenu; while false, no resource is started even for ids marked in
     * visited.
     */
    private static boolean hasCheckpoint;

    /**
     * Id of the resource most recently started by openMenu; its weight decides whether a new
     * request may replace it.
     */
    private static int currentMenuId;

    /**
     * Gate checked by openMenu: a resource id is only started once its entry here is true.
     */
    private static boolean[] visited;

    public static boolean dirty;

    public static boolean cursorDirty;

    private static boolean confirmShown;

    private static int lineBottom;

    private static boolean actionPending;

    private static boolean actionDone;

    private static byte[] collisionMap;

    private static byte[] packedLevel;

    private static byte[] audioBuffer;

    private static int itemCount2;

    private static int itemIndex;

    private static int itemSpacing;

    private static int pageState;

    private static int panelWidth;

    private static int fadeTimer;

    private static boolean hasMoreOptions;

    private static String currentText;

    private static short[] frameData;

    private static Actor2 currentDisplay;

    private static int lastEventId;

    public static int baseIndex;

    private static int activeIndex;

    private static int menuMode;

    private static int itemFlags;

    private static int bestScore;

    private static int failCount;

    private static int otherCount;

    private static int errorCount;

    public static int bonusTime;

    public static int enemyScore;

    public static int frameCount3;

    private static int delayTimer;

    private static int animTick;

    private static boolean exitPending;

    private static int altKeyCode;

    private static boolean isMenuOpen;

    private static boolean isHoldingKey;

    private static int[] itemIds;

    private static int[] itemOrder;

    private static MenuModel currentPage;

    private static Actor2 currentMenu2;

    /**
     * Each of the three rows holds 28 ints. Index 0 marks the row in use when it is above 0. Five
     * source entries sit at 2, 6, 9, 12 and 15, each an (x, y, target panel) triple. Resolved
     * points are written in pairs from 18 to 27.
     */
    private static long[] callStack;

    private static MenuModel[] bars;

    static Actor2 player2;

    private static int difficulty2;

    static int activeSlot;

    /**
     * Each of the three rows holds 28 ints. Index 0 marks the row in use when it is above 0. Five
     * source entries sit at 2, 6, 9, 12 and 15, each an (x, y, target panel) triple. Resolved
     * points are written in pairs from 18 to 27.
     */
    static int[][] layoutTable;

    private static boolean isPreviewing;

    public static Sprite[] sprites;

    private static boolean awardedFlag;

    private static int currentMenu;

    private static boolean forceMenu;

    private static boolean flagAy;

    public static boolean autoAdvance;

    private static String currentLine;

    private static String[] historyLines;

    private static int[][] choiceValues;

    private static int[] itemTops;

    public static Graphics graphics = null;

    private static boolean pauseRequested;

    /**
     * Elapsed time per frame, subtracted from delayTimer and fadeTimer so countdowns follow real
     * time rather than frame count.
     */
    static int frameDelta;

    private static int cursorDx;

    private static int cursorDy;

    private static Actor[] buttons;

    /**
     * Current state of the machine in changeState; it is assigned only after both exit and entry
     * steps have run, so those steps still see the old value.
     */
    public static int gameState;

    /**
     * Holds the gameState that was left, except when switching to state 3 or re-entering the same
     * state.
     */
    private static int lastKey;

    private static int frameTimer;

    private static boolean isFocusSwap;

    private static int delayB;

    private static int[] itemBottoms;

    /**
     * Built by buildPixelRemap with one entry per 4-bit nibble; buildCollisionMaps indexes it by
     * layer-0 tile type.
     */
    private static byte[] pixelRemap;

    private static byte[] tileCodes;

    private static boolean isBlocked;

    public static int screenId;

    public static int activePanel;

    public static final int[] gridWidths;

    /**
     * Indexed as [pageState][direction] to pick the animation for buttons[1].
     */
    private static int[][] cursorRows;

    /**
     * Requests the same resource id again only when channel 0 is idle or the id differs; an
     * exception from the playing check is ignored and the request goes ahead.
     */
    private static void setMenu(final int m, final boolean force) {
        try {
            if (Actor.isPlaying(0) && m == currentMenu) {
                return;
            }
        } catch (Exception ex) {
        }
        forceMenu = force;
        // Id 16 is still passed to openMenu, but currentMenu records it as -1, so a later repeat
        // of 16 is never treated as the same request.
        if (m != 16) {
            currentMenu = m;
        } else {
            currentMenu = -1;
        }
        awardedFlag = false;
        openMenu(m);
    }

    /**
     * Negative ids and ids not yet marked in visited start nothing. The resource path is "/"
     * followed by id + 4, so id 5 loads "/9". Any exception while loading or playing is swallowed,
     * leaving currentMenuId unchanged if loading failed.
     */
    private static void openMenu(final int id) { int index = id;
        if (id < 0 ? false : visited[index]) {
            if (!hasCheckpoint) {
                return;
            }
            try {
                // A lower weight wins. If id 24 (weight 4) is playing and id 5 (weight 1) is
                // requested, 1 > 4 is false, so 5 replaces it. Requesting 24 while 5 plays gives 4
                // > 1, and the request is dropped.
                if (Actor.isPlaying(0) && getSlotWeight(index) > getSlotWeight(currentMenuId)) {
                    return;
                }
                Actor.load(new StringBuffer().append("/").append(
                        index + 4).toString());
                currentMenuId = index;
                Actor.prepare(0);
                Actor.play();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Ids 0 to 17 share the strongest weight 1, and negative or unlisted ids get 15. A resource
     * started with an unlisted id can therefore be replaced by any other request while it plays.
     */
    private static int getSlotWeight(final int id) { int id2 = id;
        if (id2 < 0) {
            return 15;
        }
        switch (id2) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            return 1;
        case 23:
            return 2;
        case 24:
            return 4;
        case 25:
        case 27:
        case 29:
        case 35:
        case 44:
        case 45:
            return 3;
        default:         return 15;
        }
    }

    /**
     * Runs in three stages: exit steps chosen by the old gameState, entry steps chosen by
     * newState, then the shared reset of frameTimer and input.
     */
    private static void changeState(final int newState) {
        if (newState != 3 && gameState != newState) {
            lastKey = gameState;
        }
        switch (gameState) {
        case 0:
            if (newState == 0) {
                // Re-entering state 0 moves the player back to the spawn tile, shifting by 8 into
                // the same fixed-point scale used for posX and posY.
                player2.posX = Actor2.spawnX << 8;
                player2.posY = Actor2.spawnY << 8;
            }
            actionPending = true;
            break;
        case 7:
            pauseRequested = false;
            isHoldingKey = false;
            pageState = 0;
            // On leaving state 7, cursorDx rises when bonusTime beat enemyScore and falls
            // otherwise, and cursorDy follows the sign of netResult, so both act as running win
            // and loss balances.
            if (bonusTime > enemyScore) {
                cursorDx++;
            } else {
                cursorDx--;
            }
            if (Actor2.netResult >= 0) {
                cursorDy++;
            } else {
                cursorDy--;
            }
            // The per-page arrays are dropped here and reallocated on the next entry into state 7.
            currentPage = null;
            historyLines = null;
            choiceValues = null;
        // Leaving state 7 continues into the state 1 steps, so both set actionPending and
        // actionDone.
        case 1:
            actionPending = true;
            actionDone = true;
            break;
        default:    break;
        }
        switch (newState) {
        case 0:
            setState(2);
            if (player2.mode == 5) {
                Actor2.restoreData(player2.savedData);
            }
            actionPending = true;
            actionDone = true;
            break;
        case 1:
            setSoftKeys(-2, -1, false);
            flagW = false;
            // gameState still holds the old state here, so isFocusSwap records whether this page
            // was reached from state 2.
            if (gameState == 2) {
                isFocusSwap = true;
            } else {
                isFocusSwap = false;
            }
            if (pageState == 0) {
                pageState = 3;
            }
            if (pageState == 3 && currentDisplay != null) {
                buttons[1].setAnimation(cursorRows[pageState][currentDisplay.direction()], 1);
            }
            sprites[23].setPalette(0);
            layoutText(sprites[23], currentText, panelWidth);
            try {
                // A failure while wrapping is caught so the state change still completes, but
                // frameData then keeps whatever it held before.
                wrapText(Sprite.wrapBuffer, frameData, 500);
            } catch (Exception e) {
                new StringBuffer().append("TextWrap: ").append(
                         e.toString());
            }
            // Pages hold as many lines as fit in 100 pixels. With charHeight 10 and lineGap 2,
            // itemSpacing is 100 / 12 = 8. A 17-line text in frameData[0] then gives (17 - 1) / 8
            // + 1 = 3 pages.
            itemSpacing = 100 / (sprites[23].charHeight() + sprites[23].lineGap());
            itemCount2 = (frameData[0] - 1) / itemSpacing + 1;
            itemIndex = 0;
            setState(3);
            actionPending = true;
            actionDone = true;
            break;
        case 7:
            setSoftKeys(-2, -1, false);
            flagW = false;
            if (itemTops == null) {
                itemTops = new int[4];
            }
            // Ten history lines and ten value pairs are kept per visit to state 7; they are
            // allocated fresh on every entry.
            historyLines = new String[10];
            choiceValues = new int[10][2];
            pageState = 3;
            buttons[1].setAnimation(cursorRows[pageState][player2.direction()], 1);
            Actor2.reset();
            currentPage = bars[lastEventId];
            currentPage.start(baseIndex);
            ((MenuBase) currentPage).values[0] = Actor2.currentId;
            menuMode = 3;
            isMenuOpen = false;
            isHoldingKey = false;
            exitPending = false;
            animTick = 0;
            bonusTime = 0;
            enemyScore = 0;
            frameCount3 = 0;
            failCount = 0;
            otherCount = 0;
            errorCount = 0;
            itemFlags = currentPage.flags();
            bestScore = -1;
            Actor2.netResult = 0;
            // The page's answer to query 23 selects which resource setMenu starts. activePanel and
            // screenId can override the default; for example, result 4 on panel 6 with screen 28
            // selects 5 instead of 4.
            switch (currentPage.query(23, Actor2.scriptState)) {
            case 4:
                if (activePanel == 6) {
                    if (screenId == 28) {
                        setMenu(5, false);
                    } else {
                        setMenu(4, false);
                    }
                } else {
                    setMenu(4, false);
                }
                break;
            case 6:
            case 14:
                setMenu(5, false);
                break;
            case 1:
                if (activePanel == 8) {
                    setMenu(5, false);
                } else {
                    setMenu(3, false);
                }
                break;
            case 3:
                if (activePanel == 5) {
                    setMenu(5, false);
                } else {
                    setMenu(4, false);
                }
                break;
            default:
                setMenu(3, false);
                break;
            }
            setState(4);
            scrollOffset = 0;
            confirmShown = true;
            actionPending = true;
            actionDone = true;
            break;
        case 8:
            actionPending = true;
            break;
        default:    break;
        }
        // Every transition restarts frameTimer and clears input, so a key held during the switch
        // does not act again in the new state.
        frameTimer = 0;
        gameState = newState;
        resetInputState();
    }

    /**
     * Only rows with index 0 above 0 are processed. Entry j reads its triple at 2 for j = 0,
     * otherwise at 6 + 3 * (j - 1), and writes its point to 18 + 2 * j. For example, j = 2 reads
     * 9, 10, 11 and writes 22, 23.
     */
    private static void refreshSlotLinks() {
        for (int i = 0; i < 3; i++) {
            if (layoutTable[i][0] > 0) {
                for (int j = 0; j < 5; j++) {
                    int at = j > 0 ? 6 + 3 * (j - 1)
                         : 2;
                    // A negative x marks an unused entry, which keeps its previous output pair.
                    if (layoutTable[i][at] >= 0) {
                        int target = layoutTable[i][at + 2];
                        // A target on the active panel keeps its own stored coordinates.
                        if (target == activePanel) {
                            layoutTable[i][18 + (j << 1)] = layoutTable[i][at];
                            layoutTable[i][18 + (j << 1) + 1] = layoutTable[i][at + 1];
                        } else {
                            int tid = 0;
                            // If several kind-55 actors match the target, the last one in list 1
                            // wins. If none match, tid stays 0 and the output pair is left
                            // unchanged.
                            for (Actor2 a = Actor2.lists[1]; a != null; a = a.next) {
                                if (a.kind == 55 && a.params[4] == target) {
                                    tid = a.id;
                                }
                            }
                            if (tid != 0) {
                                Actor2 tmp = Actor2.find(tid);
                                // The stored point is the actor's centre: its position plus half
                                // of params[1] horizontally and half of params[2] vertically.
                                layoutTable[i][18 + (j << 1)] = fromFixed(
                                        tmp.posX) + (tmp.params[1] >> 1);
                                layoutTable[i][18 + (j << 1) + 1] = fromFixed(
                                                tmp.posY
                                        ) + (tmp.params[2] >> 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Allocates layoutTable on first use only, and marks all three rows unused with -1 so
     * refreshSlotLinks skips them until a row is filled.
     */
    private static void resetSlots() {
        if (layoutTable == null) {
            layoutTable = new int[3][28];
        }
        for (int i = 0; i < 3; i++) {
            layoutTable[i][0] = -1;
        }
        difficulty2 = 0;
        activeSlot = -1;
    }

    private static void drawMenuScreen() {
        // The page answer doubles as a status code: -999 means a pending message, 99 and values 0
        // to 15 carry extra status text, and others are plain.
        final int choice = currentPage.query(23, Actor2.scriptState);
        // bestScore latches the first answer after a reset to -1. Afterwards it changes only when
        // both the old and the new answer are 99 or altKeyCode.
        if (bestScore == -1 || (bestScore == 99 || bestScore == altKeyCode)
                       && (choice == 99 || choice == altKeyCode)) {
            bestScore = choice;
        }
        if (choice == -999 && confirmShown) {
            showMenuMessage(currentText, -1, null, null, -1, -1);
            return;
        }
        // Nothing is drawn while a delay is running or an exit is pending, apart from the -999
        // message path above.
        if (delayTimer <= 0 && !exitPending) {
            boolean noText = false;
            // A text equal to "Error" is blanked, and noText then suppresses the text block for
            // this frame.
            if (currentText != null && currentText.compareTo(new StringBuffer(
                    "Error").toString()) == 0) {
                currentText = new StringBuffer("").toString();
                noText = true;
            }
            if (menuMode == 0) {
                setClipRect(0, 0, 128, 149);
                if (currentText != null && !noText) {
                    if (flagAy) {
                        // Replace the first "\*" marker with a divider of ten '='
                        String divider = "";
                        int mark = currentText.indexOf("\\*");
                        if (mark != -1) {
                            String head = currentText.substring(0, mark);
                            String tail = currentText.substring(mark + 2);
                            if (divider.length() <= 0) {
                                int pad = 10 - divider.length();
                                int left = pad / 2;
                                int right = (pad + 1) / 2;
                                for (int k = 0; k < left; k++) {
                                    divider = new StringBuffer().append("=").append(divider).toString();
                                }
                                for (int k = 0; k < right; k++) {
                                    divider = new StringBuffer().append(divider).append("=").toString();
                                }
                            }
                            currentText = new StringBuffer().append(head).append("\\3").append(divider)
                                    .append("\\0").append(tail).toString();
                        }
                    }
                    // Text is wrapped to 118 pixels, leaving margin inside the 128-pixel-wide area
                    // used by the clip and fills.
                    String s = wrapLines(sprites[23], currentText, 118);
                    sprites[23].setText(s);
                    int lineH = Sprite.textHeight() + sprites[23].lineGap();
                    int type = choice == -999 ? 2
                         : choice == 99 ? 0
                          : 1;
                    // y is the top of the one-line status strip drawn just above the text block,
                    // which ends at lineBottom.
                    int y = lineBottom - lineH - sprites[23].lineGap() - 2;
                    if (!flagAy || menuMode != 2) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, lineBottom - lineH - sprites[23].lineGap(), 128,
                                lineH + sprites[23].lineGap() + 149 - lineBottom);
                    }
                    int x = computeButtonFrame(type, lineH, lineBottom
                                      - lineH, itemFlags != 0);
                    // The condition holds for answers 0 to 15 and for 99. The message id is the
                    // answer plus 258, with 99 mapped to 258; for example, answer 3 shows text
                    // 261.
                    if (choice + 258 >= 258 && choice + 258 <= 273
                             || choice == 99) {
                        int msg = choice != 99 ? choice + 258
                             : 258;
                        String err = getErrorText(msg);
                        // Text 438 is appended when itemFlags is 0 and text 456 otherwise, and the
                        // same flag picks the colour argument passed to drawText.
                        String action = itemFlags == 0 ? getErrorText(438)
                                 : getErrorText(456);
                        if (action != null) {
                            err = new StringBuffer().append(err).append(" ").append(action).toString();
                        }
                        graphics.setColor(0);
                        fillRectOnScreen(0, y, 128, sprites[23].lineGap());
                        drawText(25, itemFlags == 0 ? 4
                                         : 3, err, 1, y + sprites[23].
                                 lineGap() + 2, 36);
                    }
                    drawText(23, 0, s, x - 6, lineBottom - (lineH >> 1)
                             + 1, 18);
                }
                setClipRect(0, 0, 128, 149);
                if (currentPage.optionCount() > 0) {
                    buttons[2].setPosition(112, 129);
                    buttons[2].setFrame(7);
                    buttons[2].paint();
                    buttons[2].setFrame(0);
                }
                clearFlagBits();
                if (!isPreviewing) {
                    if (flagAy) {
                        drawPanel(getErrorText(441), 64, 139
                                           - sprites[23].boxHeight(), 33, sprites[
                                                                  23].boxHeight());
                    } else if (isHoldingKey) {
                        drawPanel(getErrorText(440), 64, 139, 17, sprites[
                                                                  23].boxHeight());
                    } else if ((System.currentTimeMillis() & 256L) != 0L) {
                        drawText(23, 4, getErrorText(439), 64,
                                 139, 17);
                    }
                }
            }
            if (menuMode == 2) {
                graphics.setColor(0);
                int inity;
                // These starting heights are replaced once item ids are present, since y is then
                // recomputed from the measured option heights.
                switch (currentPage.optionCount()) {
                case 1:
                    inity = 121;
                    break;
                case 2:
                    inity = 106;
                    break;
                default:
                    inity = 91;
                    break;
                }
                int x = 0;
                int y = inity;
                itemBottoms[0] = -1;
                itemBottoms[1] = -1;
                itemBottoms[2] = -1;
                if (itemIds != null) {
                    currentPage.prepareOptions();
                    int h = 0;
                    // First pass only measures. Each option adds its wrapped text height plus 1,
                    // so the list can be anchored so its bottom sits near 124.
                    for (int i = 0; i < currentPage.optionCount(); i++) {
                        int id = itemIds[itemOrder[i]];
                        // With autoAdvance, each option shows the text whose id is one above the
                        // stored id.
                        if (autoAdvance) {
                            id++;
                        }
                        final String s = getErrorText(id);
                        String action = wrapLines(sprites[23], s, 118);
                        sprites[23].setText(action);
                        h += Sprite.textHeight() + 1;
                    }
                    // With two options of text height 12, h = 26 and y = 124 - 26 + 3 = 101, so
                    // the list grows upward from the bottom strip.
                    y = 124 - h + 1 + 2;
                    int nx = y - 2 - 1;
                    if (!flagAy || menuMode != 2) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, y - 2, 128, 149 - (y - 2));
                    }
                    if (choice + 258 >= 258 && choice + 258 <= 273
                             || choice == 99) {
                        int msg = choice != 99 ? choice + 258
                             : 258;
                        String err = getErrorText(msg);
                        String action = getErrorText(438);
                        if (action != null) {
                            err = new StringBuffer().append(err).append(" ").append(action).toString();
                        }
                        graphics.setColor(0);
                        fillRectOnScreen(0, nx - 7, 128, sprites[
                                                     23].lineGap() + 4);
                        drawText(25, 4, err, 1, nx - 7 + sprites[
                                                23].lineGap() + 2, 36);
                    }
                    for (int i = 0; i < currentPage.optionCount(); i++) {
                        int id2 = itemIds[itemOrder[i]];
                        if (autoAdvance) {
                            id2++;
                        }
                        final String s = getErrorText(id2);
                        String action = wrapLines(sprites[23], s, 118);
                        sprites[23].setText(action);
                        itemTops[i] = y;
                        int type = choice == -999 ? 2
                              : choice == 99 ? 0
                               : 1;
                        // An option is highlighted when it is the pending reset choice or the
                        // cursor's activeIndex.
                        int selected = 0;
                        if (resetPending() == i) {
                            selected = 1;
                        }
                        if (activeIndex == i) {
                            selected = 1;
                        }
                        itemBottoms[i] = y;
                        sprites[23].setText(action);
                        // Each row is the text height plus 1, and the loop adds another pixel of
                        // spacing after each row.
                        int lineH = Sprite.textHeight() - 2 + 3;
                        x = drawSlot(type, lineH, y, selected, false) - 2;
                        y += 2;
                        drawText(23, 0, action, x - 6, y - 1, 20);
                        y += lineH + 1;
                        itemTops[i + 1] = y;
                    }
                    // The arrow frames appear only when there are options below (frame 75) or
                    // above (frame 74) the cursor.
                    if (activeIndex < currentPage.optionCount() - 1) {
                        sprites[13].drawFrame(graphics, 75, 64, y, 0);
                    }
                    if (activeIndex > 0) {
                        sprites[13].drawFrame(graphics, 74, 64, nx - 2, 0);
                    }
                }
                sprites[13].drawFrame(graphics, 76, sprites[13].
                                    frameX(76), y, 0);
                setClipRect(0, 0, 128, 149);
                if (hasMoreOptions) {
                    if (activeIndex > 0) {
                        buttons[2].setPosition(227, 114);
                        buttons[2].setFrame(3);
                        buttons[2].paint();
                        buttons[2].setFrame(0);
                    }
                    if (activeIndex < currentPage.optionCount() - 1) {
                        buttons[2].setPosition(227, 194);
                        buttons[2].paint();
                    }
                }
                buttons[2].setPosition(16, 129);
                buttons[2].setFrame(5);
                buttons[2].paint();
                buttons[2].setFrame(0);
            }
        }
    }

    /**
     * Returns true on the frame a choice is confirmed and false while only moving. Labels and
     * actions are given per index 0 to 2, so at most three choices are supported.
     */
    private static boolean handleCursorInput(final int label0,
                                  final int label1,
                                  final int label2,
                                  final int action0, final int action1,
                                  final int action2) {
        int v7 = label0, v6 = label1, v5 = label2, v4 = action0, v3 =
                                                          action1, v2 = action2;
        // The delay counts down only while isHoldingKey is set, clamped at 0 so drawMenuScreen's
        // delayTimer <= 0 test succeeds.
        if (delayTimer > 0 && isHoldingKey) {
            delayTimer -= frameDelta;
            if (delayTimer <= 0) {
                delayTimer = 0;
            }
        }
        int n = -1;
        // Keys 5 and 11 confirm the choice under the cursor; n stays -1 when neither is pressed.
        if (isPressedPrev(11) || isPressedPrev(5)) {
            n = activeIndex;
        }
        if (n >= 0 && n < 3) {
            final int newActive = n;
            activeIndex = newActive;
            int idx = v7;
            switch (newActive) {
            case 0:
                idx = v7;
                break;
            case 1:
                idx = v6;
                break;
            case 2:
                idx = v5;
                break;
            default:    break;
            }
            currentLine = getErrorText(idx);
        }
        if (n >= 0 || isPressedPrev(5) || isPressedPrev(11)) {
            // Confirming first requests resource 19, which has weight 15 and so never replaces a
            // weighted resource that is playing.
            openMenu(19);
            int action = -1;
            switch (n) {
            case 0:
                action = v4;
                break;
            case 1:
                action = v3;
                break;
            case 2:
                action = v2;
                break;
            default:    break;
            }
            triggerObject(action);
            // Choosing any option other than the first starts a 1000-unit delayB and resets the
            // cursor to the first option.
            if (n > 0) {
                delayB = 1000;
            }
            activeIndex = 0;
            return true;
        }
        // Keys 1 and 8 move up, and keys 2 and 14 move down. The cursor is kept between 0 and 2
        // whatever optionCount is.
        if (activeIndex > 0 && (isPressedPrev(1) || isPressedPrev(
                                    8))) {
            activeIndex--;
        } else if (activeIndex < 2 && (isPressedPrev(2)
                 || isPressedPrev(14))) {
            activeIndex++;
        }
        if ((fadeTimer -= frameDelta) < 0) {
            fadeTimer = 0;
        }
        return false;
    }

    /**
     * Splits each byte into two 4-bit values, high nibble first; 0x3A becomes 3 then 10. The mask
     * after the shift keeps values in 0 to 15 even for negative bytes.
     */
    private static void buildPixelRemap(final byte[] image) { byte[] c =
                                                              image;
        pixelRemap = new byte[c.length << 1];
        int n = 0;
        for (int i = 0; i < c.length; i++) {
            pixelRemap[n++] = (byte) (c[i] >> 4 & 15);
            pixelRemap[n++] = (byte) (c[i] & 15);
        }
    }

    private static void buildCollisionMaps() {
        int w = Actor.mapWidth();
        int h = Actor.mapHeight();
        // Both tables are sized (w + 1) * (h + 1) but indexed as row j times w plus column i.
        packedLevel = new byte[(h + 1) * (w + 1)];
        audioBuffer = new byte[(h + 1) * (w + 1)];
        int i = 0;
        while (i < w) {
            int j = 0;
            while (j < h) {
                int type = Actor.tileAt(0, i, j);
                // Layer 0 gives the base flags through pixelRemap. Types of 255 or above give 0,
                // which also covers the 65535 check in the same expression.
                packedLevel[j * w + i] = (byte)
                                                          (type >= 255 ? 0
                      : type >= 65535 ? 0 : mapTileFlag(pixelRemap[type]));
                // A second layer is read only when the active panel's grid width is 2; otherwise
                // 255 makes the code skip the merge.
                type = gridWidths[activePanel] == 2 ? Actor.
                        tileAt(1, i, j) : 255;
                if (type < 255) {
                    // A layer-1 value of 65535 or above clears the tile in both tables.
                    if (type >= 65535) {
                        packedLevel[j * w + i] = 0;
                        audioBuffer[j * w + i] = 0;
                    } else {
                        int codeFlag = mapTileFlag(tileCodes[type]);
                        // The code is merged bit by bit. Codes 1 and 9 add bit 1, codes 8 and 9
                        // add bit 8 to audioBuffer, and code 16 adds bit 16.
                        if (codeFlag == 1
                                 || codeFlag == 9) {
                            packedLevel[j * w + i] |= 1;
                        }
                        if (codeFlag == 8
                                 || codeFlag == 9) {
                            audioBuffer[j * w + i] |= 8;
                        }
                        if (codeFlag == 16) {
                            packedLevel[j * w + i] |= 16;
                        }
                    }
                }
                j++;
            }
            i++;
        }
        // collisionMap refers to the same array as packedLevel, so later bit changes through
        // collisionMap are visible through both fields.
        collisionMap = packedLevel;
    }

    /**
     * Turns a tile code into flag bits. 2 gives 16, 4 or 5 give 8, 8 gives 9 (bits 1 and 8
     * together), 12 or 13 give 1, and all other codes give 0.
     */
    private static byte mapTileFlag(final int value) { int type = value;
        switch (type) {
        case 2:  return 16;
        case 4: // fall through
        case 5:  return 8;
        case 8:  return 9;
        case 0:  return 0;
        case 12: // fall through
        case 13: return 1;
        default: return 0;
        }
    }

    /**
     * isBlocked overrides everything. Coordinates outside the range tested here count as walkable.
     * Inside it, a tile is walkable when any of bits 1, 2, 4 or 32 is set (mask 39); bits 8 and 16
     * alone do not count.
     */
    static boolean isWalkable(final int x, final int y) {
        if (isBlocked) {
            return false;
        }
        if (x > 0 && x < Actor.mapWidth() && y > 0
                                 && y < Actor.mapHeight()) {
            return x < Actor.mapWidth() && x >= 0 && y < Actor.
                   mapHeight() && y >= 0
                     && (collisionMap[x + Actor.mapWidth() * y] & 39) != 0;
        }
        return true;
    }

    /**
     * Flag 0 sets bit 2 on the actor's tiles and flag 1 clears it; other flag values and a null
     * actor change nothing. Pixel coordinates are divided by 9 to get tile coordinates, so
     * position 45 falls on tile 5.
     */
    static void setCollisionFlag(final Actor2 a, final int flag) {
        int n = flag;
        if (a == null) {
            return;
        }
        if (a.kind == 2) {
            // Kind 2 affects one tile, and only when params[8] is 1 and the tile lies inside the
            // map.
            if (a.kind == 2 && a.params[8] == 1) {
                int x = fromFixed(a.posX) / 9;
                int z = fromFixed(a.posY) / 9;
                if (x >= 0 && x < Actor.mapWidth()
                             && z >= 0 && z < Actor.mapHeight()) {
                    int index = x + Actor.mapWidth() * z;
                    switch (n) {
                    case 0:
                        collisionMap[index] |= 2;
                        break;
                    case 1:
                        collisionMap[index] &= ~2;
                        break;
                    default:    break;
                    }
                }
            }
        } else if (a.kind == 10 && a.params[3] == 1) {
            int x = Math.max(fromFixed(a.posX) / 9, 0);
            int z = Math.max(fromFixed(a.posY) / 9, 0);
            int xe = Math.min(fromFixed(a.posX) / 9, Actor.
                     mapWidth());
            int ze = Math.min(fromFixed(a.posY) / 9, Actor.
                     mapHeight());
            for (; x <= xe; x++) {
                for (int j = z; j <= ze; j++) {
                    int index = x + Actor.mapWidth() * j;
                    switch (n) {
                    case 0:
                        collisionMap[index] |= 2;
                        break;
                    case 1:
                        // Masking with -3 clears only bit 2, the same effect as the kind-2 branch.
                        collisionMap[index] = (byte) (
                                          collisionMap[index]
                                         & -3);
                        break;
                    default:    break;
                    }
                }
            }
        }
    }

    /**
     * Delegates to markTiles with true for the given actor.
     */
    static void updateCollision(final Actor2 actor) { markTiles(actor,
                                                          true); }
}
