/*
 * Draws and drives a modal dialog and menu layer for a 128-pixel-wide MIDP canvas, keeping every
 * piece of state in static fields that all methods share. Input helpers map key state onto button
 * animations and onto the option stored in holdTimer, and the drawing helpers read that same field
 * to highlight the matching button. Text is resolved through getErrorText, wrapped and measured
 * with the bitmap sprite fonts, and painted through the shared graphics field. resetGameState
 * rebuilds the per-game tables and counters. The drawing methods assume that graphics, sprites,
 * buttons and flagsSet have already been filled in.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so all instances share one set of dialog, menu and game state.
 */
public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    public static int screenId2;
    public static int frameCount;
    private static int elapsedTime;
    private static int itemCount;
    private static int keyCode;
    private static boolean menuHeld;

    private static byte[][] tileData;
    private static short[][] layoutData;
    private static int[] cellFlags;
    private static int[][] animTable;
    private static int[] auxTable;
    private static int[] boundsX;
    private static int[] offsetsY;
    private static int[] colorIds;

    private static boolean refreshPending;
    private static int dialogType;
    private static int dialogId;

    private static String currentTitle;
    private static int dialogPhase;
    private static boolean dialogOpen;
    private static int holdTimer;
    private static boolean busy2;

    private static boolean bonusUnlocked;
    private static int focusIndex;
    public static int baseIndex;
    private static int cursorIndex;
    private static int menuMode;
    private static int delayTimer;

    private static int[] itemIds;
    private static Actor2 currentMenu2;
    private static int bonusX;
    private static int bonusY;
    private static int bonusWidth;
    private static int bonusHeight;
    static Actor2 hero;
    static Actor2[] enemyTiles;
    static int busyFlag;
    static int activeSlot;
    private static boolean isPreviewing;
    private static Image[] images;
    public static Sprite[] sprites;
    public static Sprite[] effectSprites;
    private static int hintTimer;
    private static int hintTarget;
    private static boolean awardedFlag;
    private static int currentMenu;
    private static boolean skipActorStop;
    public static boolean autoAdvance;
    private static String currentName;
    private static String[] historyLines;
    private static int[][] choiceValues;
    public static int bonusFlag;
    private static boolean needsRedraw;
    public static int difficulty3;
    public static int[] counters;

    private static boolean pauseRequested2;

    private static Actor[] buttons;

    private static int difficulty;
    private static int bonusMeterX;
    private static int bonusMeterTarget;
    private static boolean initialized;

    private static int[][] actionQueue;

    private static boolean effectsOff;
    private static int[] itemBottoms;
    public static String[] labels;
    private static int targetX;
    private static int targetY;
    public static boolean eventFlag;
    private static int overlayMask;
    private static int fadeStep2;
    private static int fadeTarget;
    private static int dialogMode;

    private static int checksum;
    private static int menuDepth;

    private static boolean[] flagsSet;
    private static int coins;
    private static int dragEnd;
    public static int stageNumber;
    public static int activePanel;
    private static boolean stageFlag;

    private static int animTicks;
    private static int animPhase;
    private static int[] panelMap;
    private static int[] buttonPos;

    /**
     * Every drawing helper below calls this without a null check, so it must be assigned before
     * any of them run.
     */
    public static Graphics graphics = null;
    /**
     * Only the blinking prompt uses this for horizontal centring; the other layout code has 128
     * written in directly.
     */
    private static int screenWidth = 128;

    /**
     * Checks keyCode and itemCount against fixed values in a fixed order, and only the first
     * matching branch that reaches a return decides the result. While isHeldPrev reports the
     * control, the button shows its held animation and the method returns -1. A reported press
     * calls openMenu and then returns keyCode or itemCount only if that value still matches
     * afterwards, because openMenu may change them. With no press, the button falls back to its
     * idle animation.
     */
    private static int pollMenuState() {
        if (keyCode == -2) {
            if (isHeldPrev(19)) {
                // The animation is set only when it differs, so holding the control does not
                // restart the animation on every poll.
                if (buttons[19].getAnimation() != 15) {
                    buttons[19].setAnimation(15, -1);
                }
                return -1;
            } else if (isPressedPrev(19)) {
                // When skipActorStop is set, actors keep running; otherwise stopAll runs only in
                // menu mode 2 before the menu opens.
                if (!skipActorStop && menuMode == 2) {
                    Actor.stopAll();
                }
                openMenu(39);
                if (keyCode == -2) {
                    return keyCode;
                }
                if (itemCount == -2) {
                    return itemCount;
                }
            } else if (menuDepth != 1) {
                buttons[19].setAnimation(12, -1);
            }
        }
        if (keyCode == 2) {
            if (isHeldPrev(19)) {
                if (buttons[19].getAnimation() != 17) {
                    buttons[19].setAnimation(17, -1);
                }
                return -1;
            } else if (isPressedPrev(19)) {
                openMenu(38);
                if (keyCode == 2) {
                    return keyCode;
                }
                if (itemCount == 2) {
                    return itemCount;
                }
            } else {
                buttons[19].setAnimation(14, -1);
            }
        }
        if (itemCount == 5) {
            if (isHeldPrev(18)) {
                if (buttons[21].getAnimation() != 19) {
                    buttons[21].setAnimation(19, -1);
                }
                return -1;
            } else if (isPressedPrev(18)) {
                openMenu(39);
                menuHeld = false;
                if (keyCode == 5) {
                    return keyCode;
                }
                if (itemCount == 5) {
                    return itemCount;
                }
            } else {
                buttons[21].setAnimation(18, -1);
            }
        }
        if (keyCode == -4) {
            if (isHeldPrev(19)) {
                if (buttons[21].getAnimation() != 17) {
                    buttons[21].setAnimation(17, -1);
                }
                return -1;
            } else if (isPressedPrev(19)) {
                openMenu(38);
                if (keyCode == -4) {
                    return keyCode;
                }
                if (itemCount == -4) {
                    return itemCount;
                }
            } else {
                buttons[21].setAnimation(14, -1);
            }
        }
        if (itemCount == -3) {
            if (isHeldPrev(12) || isHeldPrev(4)) {
                if (buttons[19].getAnimation() != 41) {
                    buttons[19].setAnimation(41, -1);
                }
                return -1;
            } else if (isPressedPrev(12) || isPressedPrev(4)) {
                openMenu(39);
                if (keyCode == -3) {
                    return keyCode;
                }
                if (itemCount == -3) {
                    return itemCount;
                }
            } else if (menuDepth != -3) {
                buttons[19].setAnimation(39, -1);
            }
        }
        return -1;
    }

    /**
     * Returns -1 on every path; refreshPending is cleared only when itemIds has been allocated.
     */
    private static int resetPending() {
        if (itemIds == null) {
            return -1;
        }
        refreshPending = false;
        return -1;
    }

    /**
     * Marks a literal-text status (type 0, no id) and pre-wraps it to 86 pixels with font sprite
     * 25 so the next redraw can paint it directly.
     */
    private static void setStatusText(final String text) {
        dialogType = 0;
        dialogId = -1;
        currentTitle = text;
        currentName = sprites[25].wrapText(currentTitle, 86);
        sprites[25].measureText(currentName);

        needsRedraw = true;
    }

    /**
     * Like setStatusText, but stores the text id, resolves it through getErrorText and restarts
     * dialogPhase at 0 with the dialog marked closed.
     */
    private static void setStatusId(final int statusId) {
        dialogType = 1;
        dialogOpen = false;
        dialogId = statusId;
        currentTitle = getErrorText(dialogId);
        dialogPhase = 0;
        currentName = sprites[25].wrapText(currentTitle, 86);
        sprites[25].measureText(currentName);

        needsRedraw = true;
    }

    /**
     * Resolves a text id in three ranges. -1 gives a fixed fallback, values below -1 index labels
     * by their negation (for example -5 reads labels[5]), and values from 0 upward go to
     * readString.
     */
    public static final String getErrorText(final int textId) {
        if (textId == -1) {
            return "Error";
        } else if (textId < -1) {
            return labels[-textId];
        } else {
            return readString(textId);
        }
    }

    /**
     * A cell is 9 pixels wide, so cell 3 starts at pixel 27.
     */
    public static final int cellToPixel(final int x) {
        return (x * 9);
    }

    /**
     * Integer division truncates toward zero: pixels 18 to 26 map to cell 2, and -1 to -8 also map
     * to cell 0.
     */
    public static final int pixelToCell(final int x) {
        return x / 9;
    }

    /**
     * Null text is laid out as an empty string, so callers always get a line table back.
     */
    private static short[] layoutText(final Sprite sprite, final String text, final int width) {
        return (text != null) ? sprite.layoutLines(text, width) : sprite.layoutLines("", width);
    }

    /**
     * Allocates the 8 counters on first use and zeroes them on every call.
     */
    private static void resetCounters() {
        if (counters == null) {
            counters = new int[8];
        }
        for (int i = 0; i < 8; ++i) {
            counters[i] = 0;
        }
    }

    /**
     * Rebuilds the text with a newline at each break that the layout chose, and returns null or
     * empty input unchanged.
     */
    private static String wrapLines(final Sprite sprite, final String text, final int width) {
        if ((text == null) || text.equals("")) {
            return text;
        }

        // lines[0] holds the line count, then three entries per line; the first is the line's end index
        final short[] lines = layoutText(sprite, text, width);

        int startIndex = 0;
        String s = "";
        for (int j = 0; j < lines[0]; ++j) {
            // No newline is added before the first line, and none where the next line already
            // starts with one, so explicit breaks are not doubled.
            if ((startIndex != 0) && ((startIndex >= text.length()) || (text.charAt(startIndex) != '\n'))) {
                s = s + "\n";
            }
            // Example: for text "ab cd" with line ends 2 and 5, the first pass appends "ab", the
            // second sees a space at index 2, adds "\n" and appends " cd".
            s = s + text.substring(startIndex, lines[j * 3 + 1]);
            startIndex = lines[j * 3 + 1];
        }
        return s;
    }

    // Linear interpolation between two points, t given in thousandths.
    static void interpolate(final int[] dst, final int x0, final int y0, final int x1, final int y1, final int t) {
        // dst must hold at least two ints; x lands in dst[0] and y in dst[1]. Example: x0=10,
        // x1=30, t=250 gives (10*750 + 30*250) / 1000 = 15, and the division truncates.
        if (dst == null) {
            return;
        }

        dst[0] = (x0 * (1000 - t) + (x1 * t));
        dst[0] /= 1000;

        dst[1] = (y0 * (1000 - t) + (y1 * t));
        dst[1] /= 1000;
    }

    /**
     * Passes align 2 when center is set and align 3 otherwise, and drawDialogBox uses that value
     * to choose its tail frame.
     */
    private static void drawAlignedText(final int stringIndex, final int x0, final int y0, final boolean center) {
        if (center) {
            drawNamedText(stringIndex, x0, y0, 2);
        } else {
            drawNamedText(stringIndex, x0, y0, 3);
        }
    }

    private static void drawNamedText(final int stringIndex, final int x0, final int y0, final int align) {
        drawDialogBox(getErrorText(stringIndex), x0, y0, align);
    }

    /**
     * Draws a speech box whose tail points at (x0, y0). Align 2 or 3 gives a box framed with
     * border tiles, and any other value gives a rounded bubble. Anchors off the left, right or top
     * of the 128-pixel screen draw nothing.
     */
    private static void drawDialogBox(final String text, int x0, final int y0, int align) {
        String s = text;
        String str = "";

        if ((y0 < 0) || (x0 < 0) || (x0 > 128)) {
            return;
        }

        try {
            sprites[23].measureText(s);
            // The measured size is padded by 2 pixels in width and trimmed by 6 in height before
            // the layout below uses it.
            int width = Sprite.getMeasuredWidth() + 2;
            int height = Sprite.getMeasuredHeight() - 6;

            // Boxes are at least 50 pixels wide. Text wider than 120 is rewrapped at 120 and
            // measured again, and text in between is left unwrapped.
            if (width < 50) {
                width = 50;
                str = s;
            } else if (width > 120) {
                str = sprites[23].wrapText(s, 120);
                sprites[23].measureText(str);
                width = Sprite.getMeasuredWidth() + 2;
                height = Sprite.getMeasuredHeight() - 6;
            }

            int dx = 0;

            // Shifts the box left when its right half would reach x 128. Example: x0=110, width=60
            // gives dx = -((30 - 18) + 2) = -14. For align 2 and 3 the shift moves x0 itself, so
            // the tail moves with the box.
            if ((x0 + (width >> 1)) >= 128) {
                dx = 0 - (((width >> 1) - (128 - x0)) + 2);
                if ((align == 2) || (align == 3)) {
                    x0 += dx;
                    dx = 0;
                }
            }

            // Pushes the box right by enough to keep its left edge 2 pixels inside the screen.
            if ((x0 - (width >> 1)) <= 0) {
                dx += ((width >> 1) - x0) + 2;
            }

            int y = y0;

            // Lowers y so the top of the box is never above y 44.
            if ((y - height) < 44) {
                y += 44 - (y - height);
            }

            // Bubble path: the box is raised 35 pixels above the anchor with its top clamped at 5,
            // and it gets 8 extra pixels of height before the white fill and black outline are
            // drawn.
            if ((align != 2) && (align != 3)) {
                y -= 35;
                x0--;

                if ((y - height) < 5) {
                    y = height + 5;
                }

                height += 8;

                graphics.setColor(16777215);
                fillRoundRectOnScreen(x0 - (width >> 1) + dx, y - height, width + 1, height, 6, 6);

                graphics.setColor(0);
                graphics.drawRoundRect(x0 - (width >> 1) + dx, y - height, width, height, 6, 6);
            } else {
                // framed box built from border tiles
                final int tw = sprites[11].getFrameSize(69);
                int xx = x0 - (width >> 1) + dx;
                int xxx = 0;

                if ((y - (tw + height)) < 5) {
                    y = (tw + height) + 5;
                }

                // Frames 69 and 71 are the top corners and 70 the top edge. 76 is the left edge
                // and 72 the right edge. 75 and 73 are the bottom corners and 74 the bottom edge.
                sprites[11].drawFrame(graphics, 69, xx - tw, y - (tw + height), 0);

                for (int x = xx; x < (xx + width); x += tw) {
                    sprites[11].drawFrame(graphics, 70, x, y - (tw + height), 0);
                    xxx = x;
                }

                sprites[11].drawFrame(graphics, 71, xxx + tw, y - (tw + height), 0);

                graphics.setColor(16777215);
                fillRectOnScreen(xx, y - height, xxx - xx + tw, height);

                for (int yy = y - height; yy < y; yy += tw) {
                    sprites[11].drawFrame(graphics, 76, xx - tw, yy, 0);
                }

                sprites[11].drawFrame(graphics, 75, xx - tw, y, 0);

                for (int x = xx; x < (xx + width); x += tw) {
                    sprites[11].drawFrame(graphics, 74, x, y, 0);
                }

                sprites[11].drawFrame(graphics, 73, xxx + tw, y, 0);

                for (int yy = y - height; yy < y; yy += tw) {
                    sprites[11].drawFrame(graphics, 72, xxx + tw, yy, 0);
                }
            }

            if ((align == 2) && ((x0 - 8) + (width >> 1) < x0)) {
                align = 3;
            }

            // Near the left edge the bubble tail is drawn mirrored with transform 1 at x0+5
            // instead of x0-5.
            if (align == 1) {
                if ((x0 - 5) <= 10) {
                    sprites[11].drawFrame(graphics, 36, x0 - (-5), y, 1);
                } else {
                    sprites[11].drawFrame(graphics, 36, x0 - 5, y, 0);
                }
            }

            // Frames 67 and 68 are the tails for align 2 and 3. Each sits 8 pixels inside the
            // right half of the box and half a border tile below it.
            if (align == 2) {
                final int tw = sprites[11].getFrameWidth(67);
                final int mw = sprites[11].getFrameSize(69);
                sprites[11].drawFrame(graphics, 67, x0 - 8 + (width >> 1) - tw, y + (mw >> 1), 0);
            } else if (align == 3) {
                final int tw = sprites[11].getFrameWidth(68);
                final int mw = sprites[11].getFrameSize(69);
                sprites[11].drawFrame(graphics, 68, x0 - 8 + (width >> 1) - tw, y + (mw >> 1), 0);
            }

            // str still holds the initial empty literal only when no rewrap happened, so the
            // original text is drawn.
            if (str == "") {
                str = s;
            }

            // Any exception during measuring or drawing is swallowed, which can leave the box
            // partly drawn.
            drawText(23, 0, str, (x0 + dx) + 1, y - (height >> 1), 3);
        } catch (Exception e) {
        }
    }

    /**
     * Restores per-game defaults. Labels survive because they are allocated only once.
     */
    private static void resetGameState() {

        // These references are dropped before System.gc() so the collector can free them while the
        // new tables below are allocated.
        sprites[9] = null;
        images[0] = null;
        System.gc();

        bonusMeterX = 50;
        bonusMeterTarget = 50;
        overlayMask = 0;
        difficulty3 = 0;

        isPreviewing = false;
        focusIndex = -1;
        skipActorStop = false;
        autoAdvance = false;
        eventFlag = false;
        awardedFlag = false;
        currentMenu = -1;
        difficulty = 0;
        checksum = 0;
        delayTimer = 0;

        // Slot 0 gets the text for id 604 and slot 1 is empty. getErrorText reads the other slots
        // for ids below -1.
        if (labels == null) {
            labels = new String[300];
            labels[0] = getErrorText(604);
            labels[1] = "";
        }

        Actor2.stats[7] = 0;

        initialized = true;

        resetCounters();

        Actor2.resetAll();
        historyLines = new String[10];
        choiceValues = new int[10][2];
        Actor2.resetGroup(4);
        Actor2.resetGroup(5);
        Actor2.resetGroup(6);

        currentMenu2 = null;
        effectsOff = false;

        // Each of the 30 queue rows holds 10 entries, all set to -1 on reset.
        actionQueue = new int[30][10];
        for (int i = 0; i < 30; ++i) {
            for (int j = 0; j < 10; ++j) {
                actionQueue[i][j] = -1;
            }
        }

        itemBottoms = new int[3];
        bonusFlag = -1;
        Actor2.active = false;
        hintTimer = -1;
        hintTarget = -1;
        targetX = -1;
        targetY = -1;
        Actor2.selectedIndex = -1;
        Actor2.targetIndex = -1;
        Actor2.sourceIndex = -1;
        Actor2.lastIndex = -1;
        pauseRequested2 = false;

        // flagsSet is not allocated here and must already hold at least 7 entries.
        for (int i = 0; i < 7; ++i) {
            flagsSet[i] = false;
        }

        // Stages above 20 unlock the bonus and stages below 20 lock it. At stage 20 bonusUnlocked
        // keeps its previous value.
        if (stageNumber > 20) {
            bonusUnlocked = true;
        } else if (stageNumber == 20) {
            if (stageFlag);
        } else {
            bonusUnlocked = false;
        }

        cursorIndex = -1;

        animTicks = 0;

        coins = -1;
        dragEnd = -1;
        bonusX = 0;
        bonusY = 0;
        bonusWidth = 0;
        bonusHeight = 0;

        animPhase = 0;
        fadeStep2 = 0;
        fadeTarget = 0;
        dialogMode = 0;
    }

    /**
     * Shows a message with two option labels and no title.
     */
    private static void showMessage(final String confirmMsg, final String confirmLabel, final String cancelLabel) {
        showMenuMessage(confirmMsg, -1, confirmLabel, cancelLabel, -1, -1);
    }

    /**
     * A titleId of -1 means no heading; otherwise the id is resolved to text.
     */
    private static void showMenuMessage(final String confirmMsg, final int titleId, final String confirmLabel, final String cancelLabel,
                                        final int bodyId, final int selected) {
        String title = null;
        if (titleId != -1) {
            title = getErrorText(titleId);
        }
        showDialogFull(confirmMsg, title, confirmLabel, cancelLabel, bodyId, selected);
    }

    /**
     * The first argument becomes the body text and the second the heading, and the dialog has no
     * option buttons.
     */
    private static void showDialog(final String confirmLabel, final String cancelLabel) {
        showDialogFull(confirmLabel, cancelLabel, null, null, -1, -1);
    }

    /**
     * Arguments are positional: the message is the body, confirmLabel becomes the heading, and
     * cancelLabel and menuItem become the left and right option buttons. busy2 is cleared first so
     * the frame uses the short 88-pixel layout.
     */
    private static void showDialogFull(final String confirmMsg, final String confirmLabel, final String cancelLabel,
                                       final String menuItem, final int bodyId, final int selected) {
        busy2 = false;

        // Matches drawDialogFrame's left inset: 4 without options and 16 with them.
        final int dx = ((cancelLabel == null) & (menuItem == null)) ? 4 : 16;

        drawDialogFrame(confirmLabel, cancelLabel, menuItem);

        String _confirmMsg = confirmMsg;
        _confirmMsg = sprites[23].wrapText(_confirmMsg, 112);

        // With no body id and no selection, the body is centred at y 51 + 63/2 = 82; otherwise it
        // is top-anchored at y 53 to leave room below.
        if ((selected < 0) && (bodyId < 0)) {
            drawText(23, 0, _confirmMsg, 65, 51 + (63 + (busy2 ? 36 : 0)) / 2, 3);
        } else {
            drawText(23, 0, _confirmMsg, 65, 53, 17);
        }

        // The detail line joins text 443 with text bodyId+258, so body id 2 reads id 260.
        if (bodyId >= 0) {
            final String dt = getErrorText(bodyId + 258);
            drawText(23, 2, getErrorText(443) + dt, dx + 3 + 1, 100, 20);
        }

        if ((selected >= 0) && (buttons[36] != null)) {
            // Only selection 0 draws anything: button 36, rebound to sprite 11 if needed, at
            // (64,105) beside frame 17 at (24,105).
            switch (selected) {
                case 0:
                    if (buttons[36].getSprite() != sprites[11]) {
                        buttons[36].setSprite(sprites[11]);
                    }
                    buttons[36].setAnimation(21, -1);
                    buttons[36].setPosition(64, 105);
                    buttons[36].draw();
                    sprites[11].drawFrame(graphics, 17, 24, 105, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints the dialog panel in three bands: outer fill, a 16-pixel header bar, and a body 63
     * pixels tall, or 99 while busy2 is set. Panels with no options are 120 wide from x 4, and
     * panels with options are 96 wide from x 16. isSpecialState switches every colour to an
     * alternative palette.
     */
    private static void drawDialogFrame(final String menuItem, final String option1, final String option2) {

        final int dx = ((option1 == null) & (option2 == null)) ? 4 : 16;
        // Centres the panel in a 149-pixel-tall area: (149 - 88) / 2 = 30 normally and (149 - 124)
        // / 2 = 12 while busy2 is set.
        final int dy = (149 - (88 + (busy2 ? 36 : 0))) / 2;

        graphics.setColor(3872801);
        if (isSpecialState()) {
            graphics.setColor(1327897);
        }

        if ((option1 == null) & (option2 == null)) {
            fillRectOnScreen(dx, dy, 120, 88 + (busy2 ? 36 : 0));
        } else {
            fillRectOnScreen(dx, dy, 96, 106 + (busy2 ? 36 : 0));
        }
        graphics.setColor(5908531);
        if (isSpecialState()) {
            graphics.setColor(3107391);
        }

        if ((option1 == null) & (option2 == null)) {
            fillRectOnScreen(dx + 3, dy + 1 + 2, 114, 16);
        } else {
            fillRectOnScreen(dx + 3, dy + 1 + 2, 90, 16);
        }

        // The body starts 21 pixels below the panel top, just under the header bar, which runs
        // from dy+3 to dy+19.
        final int dy2 = ((dy + 18) + 1) + 2;
        graphics.setColor(15520197);
        if (isSpecialState()) {
            graphics.setColor(13238271);
        }

        if ((option1 == null) & (option2 == null)) {
            fillRectOnScreen(dx + 3, dy2, 114, 63 + (busy2 ? 36 : 0));
        } else {
            fillRectOnScreen(dx + 3, dy2, 90, 63 + (busy2 ? 36 : 0));
        }

        if (option1 != null) {
            // Left option: outlined when holdTimer is 1, and drawn in the lighter colour while
            // isHeldPrev(5) or isHeldPrev(11) reports true.
            final int bx = dx + 7;

            graphics.setColor(5908531);
            if (isSpecialState()) {
                graphics.setColor(3107391);
            }
            if ((holdTimer == 1) && (isHeldPrev(5) || isHeldPrev(11))) {
                graphics.setColor(15520197);
                if (isSpecialState()) {
                    graphics.setColor(37712);
                }
            }

            fillRectOnScreen(bx, dy2 + 65, 21, 12);

            if (holdTimer == 1) {
                graphics.setColor(16777215);
                graphics.drawRect(bx, dy2 + 65, 21, 12);
            }

            drawText(23, 4, option1, (bx + 10) + 1, (dy2 + 65) + ((12 - sprites[23].getLineHeight()) / 2) + 2 - 1, 17);
        }

        if (option2 != null) {
            graphics.setColor(5908531);
            if (isSpecialState()) {
                graphics.setColor(3107391);
            }
            // Right option mirrors the left one. With dx 16 it sits at x 128 - 44 = 84, and it is
            // outlined when holdTimer is 0.
            final int bx = (128 - (dx + 7 + 21));

            if ((holdTimer == 0) && (isHeldPrev(5) || isHeldPrev(11))) {
                graphics.setColor(15520197);
                if (isSpecialState()) {
                    graphics.setColor(37712);
                }
            }

            fillRectOnScreen(bx, dy2 + 65, 21, 12);

            if (holdTimer == 0) {
                graphics.setColor(16777215);
                graphics.drawRect(bx, dy2 + 65, 21, 12);
            }

            drawText(23, 4, option2, (bx + 10) + 1, (dy2 + 65) + ((12 - sprites[23].getLineHeight()) / 2) + 2 - 1, 17);
            busy2 = false;
        }

        // Panels with no options get a black bar at y 139 to 149 with prompt text 439.
        if ((option1 == null) && (option2 == null)) {
            graphics.setColor(0);
            fillRectOnScreen(0, 139, 128, 10);
            // blinking prompt with a drop shadow
            if ((System.currentTimeMillis() & 0x200) != 0) {
                drawText(23, 0, getErrorText(439), (screenWidth >> 1) + 1, 142, 17);
                drawText(23, 4, getErrorText(439), (screenWidth >> 1), 141, 17);
            }
        }

        // The heading is drawn in upper case with palette 4 of font sprite 25.
        if (menuItem != null) {
            sprites[25].setPalette(4);
            sprites[25].drawString(graphics, menuItem.toUpperCase(), dx + 3 + 1, (dy + 6 + 1) + 1, 20);
        }
    }

    /**
     * Shows slot idx (0 to 7) in the tall layout. Text ids come in pairs from 8518, so idx 3 reads
     * title 8524 and description 8525. The font palette is reset even when idx is out of range.
     */
    private static void drawSlotPanel(final int idx) {
        sprites[23].resetPalette();

        if ((idx < 0) || (idx >= 8)) {
            return;
        }

        // busy2 is left set after this call, and later frames keep the tall layout until
        // showDialogFull clears it.
        busy2 = true;
        drawDialogFrame(getErrorText(8517), null, null);

        final int y = 34;
        drawText(23, 0, getErrorText(8518 + (idx << 1)), 64, y, 17);
        drawText(23, 0, sprites[23].wrapText(getErrorText(8518 + (idx << 1) + 1), 108), 64, y + 52, 3);
    }

    /**
     * Returns 1 when a confirm key selects the left option (holdTimer 1) while accept is allowed,
     * and moves the highlight back to the right option. Returns 2 for the right option while
     * cancel is allowed, 3 for any other confirm press, and 0 when nothing is confirmed. Keys 5
     * and 11 confirm, and key 18 confirms only while itemCount is above 0.
     */
    private static int handleMenuInput(final boolean accept, final boolean cancel) {
        if (isPressedPrev(5) || isPressedPrev(11) || (isPressedPrev(18) && (itemCount > 0))) {
            if (accept && (holdTimer == 1)) {
                holdTimer = 0;
                return 1;
            }

            else if (cancel && (holdTimer == 0)) {
                return 2;
            }
            return 3;
        }

        // The highlight moves only when both options are allowed; 1 - holdTimer toggles it between
        // 0 and 1.
        if (accept && cancel) {
            if ((isPressedPrev(3) || isPressedPrev(10)) || (isPressedPrev(4) || isPressedPrev(12))) {
                if (accept && cancel) {
                    holdTimer = 1 - holdTimer;
                }
            }
        }
        return 0;
    }

    /**
     * Panels 3 and 4 use palette 1 and every other panel uses palette 0. panelMap turns the panel
     * number into an effectSprites index, and missing sprites are skipped.
     */
    public static void refreshCurrentPanel() {
        int flashMode;

        switch (activePanel) {
            case 3:
            case 4: {
                flashMode = 1;
                break;
            }

            default: {
                flashMode = 0;
            }
        }

        if (effectSprites[panelMap[activePanel]] != null) {
            effectSprites[panelMap[activePanel]].setPalette(flashMode);
        }
    }

    /**
     * Copies the first three anchors into buttonPos as (x, y) pairs with y raised 65 pixels, so
     * buttonPos needs at least 6 entries. Further anchors are ignored.
     */
    private static void initRects() {
        for (int i = 0; i < RenderHandler.anchors.length; ++i) {
            final int x0 = RenderHandler.anchors[i][0];
            final int y0 = RenderHandler.anchors[i][1] - 65;

            switch (i) {
                case 0: {
                    buttonPos[0] = x0;
                    buttonPos[1] = y0;
                    break;
                }

                case 1: {
                    buttonPos[2] = x0;
                    buttonPos[3] = y0;

                    break;
                }

                case 2: {
                    buttonPos[4] = x0;
                    buttonPos[5] = y0;

                    break;
                }
                default: {

                }
            }
        }
    }
}
