/*
 * Keeps the static state for a menu and HUD layer and draws it. setState picks a phase (0 to 5,
 * with 7 also handled when drawing) and loads that phase's bar layout. updateScreen advances
 * per-frame values such as the blink timer, the sliding label and the popup slots, and drawScreen
 * paints them through the shared graphics field. markTiles and clearTiles set or clear bits in the
 * per-tile collisionMap from an actor's frame rectangles, and collidesRect redraws the tiles those
 * bits select, optionally limited to a type-20 actor's area. All methods share static fields, so
 * setState must run before updateScreen and drawScreen read the bar values, and graphics must be
 * set before any drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    private static int defaultScreen;
    public static int currentButtons;
    private static int[] cutsceneScreens;
    private static int[] defaultItems;
    private static int[] activeCode;
    private static int baseX;
    private static int baseY;
    private static int[] cellFlags;
    private static int[] offsetsY;
    private static int[] colorIds;
    private static int[] heights;
    private static boolean dialogOpen;
    private static boolean busy2;
    private static boolean hasVampireSave;
    private static boolean[] visited;
    public static boolean dirty;
    private static boolean actionPending;
    private static boolean actionDone;

    // per-tile flag bytes; markTiles sets bits 0x04 and 0x20, tiles with bit 0x08 are redrawn.
    private static byte[] collisionMap;
    private static int menuMode;
    /**
     * Milliseconds the coin label has been scrolling, advanced by frameDelta in drawScreen; the
     * label is handled only while this is under 6000.
     */
    private static int idleTicks;
    private static String coinLabel;
    /**
     * Current phase set by setState: 1 draws only the meter, 2 runs the selection label and
     * popups, 4 and 5 draw the action HUD, and 7 draws only cached marks, while 0 and 3 draw
     * nothing.
     */
    private static int menuPhase;
    public static Actor2 player;
    private static Actor2 backgroundImage;
    /**
     * Label slide state driven by updateScreen: a type-2 pick moves 0 to 3 and 1 to 2, a type 6 or
     * 7 pick moves 2 back to 1, and a nonzero gameState forces any nonzero value to 1.
     */
    private static int selectMode;
    private static String lastName;
    private static int colorRow;
    /**
     * Numerator and divisor of the HUD ratio: ticks modulo 100 over 100 in phases 2 and 3, energy
     * over energyMax in phases 4 and 5, and values from baseX and baseY in phase 1.
     */
    private static int currentAnim;
    private static int pendingAnim;
    /**
     * Bar layout loaded by setState from the phase's levelData row: x origin, maximum plus one,
     * and pixel length.
     */
    private static int barX;
    private static int barMax;
    private static int barLength;
    /**
     * Countdown in milliseconds that toggles blink at the end of updateScreen.
     */
    private static int spawnTimer;
    private static boolean blink;
    private static boolean bossMode;
    /**
     * Sliding name label state; updateScreen sets slideTarget to the label width plus 2, resets
     * slideTime, and sets slideOffset and slideLast from the selectMode transition.
     */
    private static int slideOffset;
    private static int slideTime;
    private static int slideTarget;
    private static int slideLast;
    /**
     * Five popup rows, each [x, y, text id or -1 for unused, state, full width, current width,
     * text mode]. States are 0 reset, 1 shrinking, 2 open and 3 growing. Text mode 1 shows
     * getErrorText of the id, and any other mode shows Teleport.
     */
    private static int[][] slotTable;
    static Actor2 hero;
    static Actor2 player2;
    private static Actor2 cursorTile;
    private static short frameSkip;
    private static boolean isPreviewing;
    public static Sprite[] sprites;
    public static Sprite[] backSprites;
    private static boolean labelHidden;
    private static boolean showMarker;
    public static int bonusFlag;
    /**
     * When true, the action HUD clips to the whole 128 by 149 area and draws the coin label;
     * drawScreen clears it after one such pass.
     */
    private static boolean needsRedraw;
    public static int[] counters;
    private static Actor[] buttons;
    public static int gameState;
    private static boolean inventoryOpen;
    private static boolean effectsOff;

    // frame rectangle scratch buffer: x, y, w, h.
    private static int[] tileRect;
    private static Sprite introSprite;
    private static int fadeStep2;
    private static int fadeTarget;
    private static int dialogMode;
    private static int layoutOffset;
    /**
     * Number of cachedPaths entries in use, lowered when an entry's actor can no longer be found.
     */
    private static int activeSlotCount;

    // per entry: actor id, mark id, x offset (negative selects the other draw mode), y offset.
    private static int[][] cachedPaths;
    /**
     * Bar layouts, 17 ints per colorRow, of which setState reads the first three.
     */
    private static int[] levelData;

    public static Graphics graphics = null;
    /**
     * Elapsed time of this frame in milliseconds, used by the timers in updateScreen and
     * drawScreen.
     */
    static int frameDelta;

    /**
     * Sets (on) or clears a bit in every map cell covered by the actor's frame rectangles. Type 6
     * uses the frame in params[0] when params[1] is nonzero, type 7 uses the current animation
     * frame when params[0] is nonzero, and type 59 uses one box of params[1] by params[2] at its
     * origin. Type 59 uses bit 0x20 and the others use 0x04, so the two kinds are set and cleared
     * independently.
     */
    static void markTiles(Actor2 a, boolean on) {

        if (a == null)
            return;
        if (!(a.type == 6 && a.params[1] != 0
                || a.type == 7 && a.params[0] != 0
                || a.type == 59))
            return;

        // i walks the frame's rectangles; b stays true until the last one has been processed.
        int i = 0;
        boolean b = true;
        while (b) {
            switch (a.type) {
                case 6: {
                    int j = a.animation.getSprite().rectCount(a.params[0]);
                    // A frame with no rectangles leaves the map untouched.
                    if (j <= 0)
                        return;
                    a.animation.getSprite().getRect(a.params[0], i, tileRect);
                    if (++i >= j)
                        b = false;
                }
                break;
                case 7: {
                    int j = a.animation.getSprite().rectCount(a.animation.currentFrame());
                    if (j <= 0)
                        return;
                    a.animation.getSprite().getRect(a.animation.currentFrame(), i, tileRect);
                    if (++i >= j)
                        b = false;
                }
                break;
                case 59: {
                    tileRect[0] = 0;
                    tileRect[1] = 0;
                    tileRect[2] = a.params[1];
                    tileRect[3] = a.params[2];
                    b = false;
                }
                break;
            }

            int fxL = tileRect[0];
            int fyT = tileRect[1];
            int fxR = tileRect[0] + tileRect[2];
            int fyB = tileRect[1] + tileRect[3];

            // An empty rectangle ends the whole pass, so later rectangles of the same frame are
            // not marked either.
            if (tileRect[2] <= 0 || tileRect[3] <= 0)
                return;

            // Cells are 9 pixels square. An actor at x 20 with a rectangle at 0 and width 10
            // covers pixels 20 to 30, which gives columns 2 to 3, so nC is 2. Right and bottom
            // edges are included.
            int x0 = (fromFixed(a.fixedX) + fxL) / 9;
            int y0 = (fromFixed(a.fixedY) + fyT) / 9;
            int x1 = (fromFixed(a.fixedX) + fxR) / 9;
            int y1 = (fromFixed(a.fixedY) + fyB) / 9;

            int nC = x1 - x0 + 1;
            int nR = y1 - y0 + 1;
            for (int col = 0; col < nC; col++) {
                for (int row = 0; row < nR; row++) {
                    // Cells off the map are skipped rather than clamped, so an actor partly
                    // outside still marks its on-map part.
                    if (x0 + col < 0 || y0 + row < 0
                            || x0 + col >= Actor.mapWidth()
                            || y0 + row >= Actor.mapHeight())
                        continue;
                    // collisionMap is row-major with mapWidth cells per row.
                    int cell = (y0 + row) * Actor.mapWidth() + (x0 + col);
                    if (on) {
                        if (a.type == 59)
                            collisionMap[cell] |= (byte) 0x20;   // bit 5
                        else
                            collisionMap[cell] |= (byte) 0x04;   // bit 2
                    } else {
                        if (a.type == 59)
                            collisionMap[cell] &= (byte) 0xDF;  // ~0x20
                        else
                            collisionMap[cell] &= (byte) 0xFB;  // ~0x04
                    }
                }
            }
        }
    }

    private static void clearTiles(Actor2 a) {
        markTiles(a, false);
    }

    /**
     * rect is passed straight through as x0, y0, x1, y1, so its last two entries are treated as
     * the far corner, not as width and height.
     */
    public static boolean collides(int[] rect, boolean includeTiles) {
        return collidesRect(rect[0], rect[1], rect[2], rect[3], includeTiles);
    }

    /**
     * Converts the screen box to world tiles by adding the scroll offset. It then redraws every
     * tile in that range whose collisionMap bit 0x08 is set, or every tile when includeTiles is
     * true. It returns true only when a tile is drawn in the last row of the range. With
     * includeTiles and no overlapping type-20 actor, it draws nothing and returns false.
     */
    private static boolean collidesRect(
            int x0, int y0, int x1, int y1, boolean includeTiles) {
        // compute tile-grid range inclusively.
        int tileOffX = Actor.scrollX();
        int tileOffY = Actor.scrollY();

        // Example: x0 of 5 with scrollX of 13 gives world x 18, which is column 2.
        int c0 = (x0 + tileOffX) / 9;
        int r0 = (y0 + tileOffY) / 9;
        int c1 = (x1 + tileOffX) / 9;
        int r1 = (y1 + tileOffY) / 9;

        // clamp to world bounds.
        if (c0 > Actor.mapWidth() - 1) c0 = Actor.mapWidth() - 1;
        if (r0 > Actor.mapHeight() - 1) r0 = Actor.mapHeight() - 1;
        if (c0 < 0) c0 = 0;
        if (r0 < 0) r0 = 0;

        if (c1 > Actor.mapWidth() - 1) c1 = Actor.mapWidth() - 1;
        if (r1 > Actor.mapHeight() - 1) r1 = Actor.mapHeight() - 1;
        if (c1 < 0) c1 = 0;
        if (r1 < 0) r1 = 0;

        // maxX is the row stride of collisionMap.
        int maxX = Actor.mapWidth();
        boolean collided = false;

        // restrict the range to the first type-20 actor it overlaps; none means nothing to draw.
        if (includeTiles) {
            Actor2 act = Actor2.lists[1];
            boolean intruderFound = false;
            // Only the first type-20 actor whose clamped box meets the range is used; its box runs
            // from posX, posY to posX + params[0], posY + params[1].
            while (act != null) {

                if (act.type != 20) {
                    act = act.next;   // advance down list
                    continue;
                }
                int a, b, c, d;
                int ta = (x0 + tileOffX) / 9;
                int tb = (y0 + tileOffY) / 9;
                int tc = (x1 + tileOffX) / 9;
                int td = (y1 + tileOffY) / 9;
                // The range is recomputed from the inputs for every candidate, each value clamped
                // to 0 .. size - 1, so a rejected candidate leaves no trace.
                c0 = (0 > ((Actor.mapWidth() - 1 < ta) ? (Actor.mapWidth() - 1) : ta) ? 0 :
                        ((Actor.mapWidth() - 1 < ta) ? (Actor.mapWidth() - 1) : ta));
                r0 = (0 > ((Actor.mapHeight() - 1 < tb) ? (Actor.mapHeight() - 1) : tb) ? 0 :
                        ((Actor.mapHeight() - 1 < tb) ? (Actor.mapHeight() - 1) : tb));
                c1 = (0 > ((Actor.mapWidth() - 1 < tc) ? (Actor.mapWidth() - 1) : tc) ? 0 :
                        ((Actor.mapWidth() - 1 < tc) ? (Actor.mapWidth() - 1) : tc));
                r1 = (0 > ((Actor.mapHeight() - 1 < td) ? (Actor.mapHeight() - 1) : td) ? 0 :
                        ((Actor.mapHeight() - 1 < td) ? (Actor.mapHeight() - 1) : td));

                {
                    int ax0 = (act.posX + tileOffX) / 9;
                    int ay0 = (act.posY + tileOffY) / 9;
                    int ax1 = (act.posX + act.params[0] + tileOffX) / 9;
                    int ay1 = (act.posY + act.params[1] + tileOffY) / 9;
                    a = (0 > ((Actor.mapWidth() - 1 < ax0) ? (Actor.mapWidth() - 1) : ax0) ? 0 :
                            ((Actor.mapWidth() - 1 < ax0) ? (Actor.mapWidth() - 1) : ax0));
                    b = (0 > ((Actor.mapHeight() - 1 < ay0) ? (Actor.mapHeight() - 1) : ay0) ? 0 :
                            ((Actor.mapHeight() - 1 < ay0) ? (Actor.mapHeight() - 1) : ay0));
                    c = (0 > ((Actor.mapWidth() - 1 < ax1) ? (Actor.mapWidth() - 1) : ax1) ? 0 :
                            ((Actor.mapWidth() - 1 < ax1) ? (Actor.mapWidth() - 1) : ax1));
                    d = (0 > ((Actor.mapHeight() - 1 < ay1) ? (Actor.mapHeight() - 1) : ay1) ? 0 :
                            ((Actor.mapHeight() - 1 < ay1) ? (Actor.mapHeight() - 1) : ay1));
                }
                if (c0 > c || c1 < a || r0 > d || r1 < b || r1 > d) {
                    act = act.next;
                    continue;
                }
                // Intersect the query range with the actor's box.
                c0 = (c0 > a ? c0 : a);
                c1 = (c1 < c ? c1 : c);
                r0 = (r0 > b ? r0 : b);
                r1 = (r1 < d ? r1 : d);
                intruderFound = true;
                break;
            }
            if (!intruderFound) return false;
        }

        // ---- room scan ----

        for (; r0 <= r1; r0++) {
            // index starts at the row's first column and advances one cell per column together
            // with xx.
            int index = c0 + r0 * maxX;

            int xx = c0;

            int iMax = collisionMap.length;

            while (xx <= c1) {
                int fx = 0;
                int fy = 0;

                // Flag bit 1 shifts the draw one cell to the right and bit 2 one cell down; the
                // same flags are also passed to draw.
                int tt = Actor.tileFlags(xx, r0);

                if ((tt & 1) != 0)
                    fx = 9;
                if ((tt & 2) != 0)
                    fy = 9;

                if (index > iMax)
                    return false;

                if ((collisionMap[index] & 8) != 0
                        || includeTiles) {

                    // collided is raised only on the final row of the range.
                    if (r0 == r1) collided = true;

                    // A failing draw is ignored so the rest of the row still redraws.
                    try {
                        int tileVal = Actor.tileAt(0, xx, r0);
                        introSprite.draw(graphics, tileVal,
                                xx * 9 - tileOffX + fx,
                                r0 * 9 - tileOffY + fy, tt);
                    } catch (Exception e) {
                    }
                }

                index++;
                xx++;
            }
        }

        return collided;
    }

    /**
     * Switches menuPhase and resets the per-phase fields. Phase 0 clears the selection and
     * re-enables cursorTile. Phases 2 to 5 move their buttons to 64, 74, and choose colorRow 1 for
     * phases 2 and 3 or colorRow 2 for phases 4 and 5. bossMode is set only for 4 and 5. Phases 2,
     * 3 and 4 call Actor2.resetAll, while phase 0 does so only when hero is set.
     */
    private static void setState(int ctx) {
        menuPhase = ctx;
        if (ctx == 0) {
            if (hero != null)
                Actor2.resetAll();
            player = null;
            backgroundImage = null;
            selectMode = 0;
            if (cursorTile != null) {
                cursorTile.enabled = true;
            }
        } else if (menuPhase == 1) {
            colorRow = 0;
            blink = false;
            // blink was just cleared, so bossMode is cleared too.
            bossMode = blink;
            player = null;
            backgroundImage = null;
            selectMode = 0;
        } else if (menuPhase == 2) {
            Actor2.resetAll();
            buttons[3].setPosition(64, 74);
            buttons[4].setPosition(64, 74);
            buttons[5].setPosition(64, 74);
            colorRow = 1;
            blink = false;
            bossMode = blink;
            cursorTile.enabled = false;
        } else if (menuPhase == 3) {
            Actor2.resetAll();
            buttons[3].setPosition(64, 74);
            buttons[4].setPosition(64, 74);
            selectMode = 0;
            colorRow = 1;
            blink = false;
            bossMode = blink;
            cursorTile.enabled = true;
        } else if (menuPhase == 4) {
            Actor2.resetAll();
            buttons[6].setPosition(64, 74);
            buttons[7].setPosition(64, 74);
            player = null;
            backgroundImage = null;
            selectMode = 0;
            colorRow = 2;
            blink = false;
            bossMode = true;
            cursorTile.enabled = true;
        } else if (menuPhase == 5) {
            buttons[6].setPosition(64, 74);
            buttons[7].setPosition(64, 74);
            player = null;
            backgroundImage = null;
            selectMode = 0;
            colorRow = 2;
            blink = false;
            bossMode = true;
        }
        // Every nonzero phase loads its bar from levelData; for colorRow 2 that reads indices 34,
        // 35 and 36. The blink countdown restarts as well.
        if (menuPhase != 0) {
            barX = levelData[17 * colorRow];
            barMax = levelData[17 * colorRow + 1];
            barMax = (barMax + 1);
            barLength = levelData[17 * colorRow + 2];
            spawnTimer = randomRange(3000, 5000);
        }
    }

    /**
     * Per-frame update for the current phase. It computes currentAnim and pendingAnim, and in
     * phase 2 it picks the first usable slot of player2, starts that slot's label or popup, and
     * animates the popup rows. Every nonzero phase also runs the blink timer.
     */
    private static void updateScreen() {
        if (menuPhase != 0) {
            if (menuPhase == 1) {
                // This is a reference comparison: the offset layout applies only when activeCode
                // is one of those two arrays.
                if (activeCode == defaultItems || activeCode == cutsceneScreens) {
                    currentAnim = baseX + layoutOffset;
                    pendingAnim = baseY + 20;
                } else {
                    currentAnim = baseX;
                    pendingAnim = baseY;
                }
            } else if (menuPhase == 2) {
                if (player2 != null) {
                    if (gameState != 0 && selectMode != 0)
                        selectMode = 1;
                    // The previous pick is kept in backgroundImage, so an unchanged pick is
                    // detected by id and its effects are not restarted.
                    backgroundImage = player;
                    player = null;
                    scan:
                    for (int s = 0; s < 10; s++) {
                        if (player2.slots[s] == null)
                            continue;
                        int ex = Actor2.slotKind(s);
                        Actor2 sp = player2.slots[s];
                        switch (ex) {
                            case 2:
                                // A slot below slotLimit is skipped while it is not unlocked,
                                // unless the slot at slotLimit is kind 55.
                                if (selectMode == 3 && player != null && player.type == 2
                                        || s < Actor2.slotLimit
                                        && Actor2.slotKind(Actor2.slotLimit) != 55
                                        && !Actor2.isUnlocked(player2, sp))
                                    break;
                                player = sp;
                                if (backgroundImage != null && backgroundImage.id == player.id && selectMode == 2)
                                    break scan;
                                buttons[8].setAnimation('\022', -1);
                                buttons[8].setPosition(player.posX, player.posY - 2);
                                // The label text is looked up at nameId + 258, and its width is
                                // read right after the text is set on sprites[23], so keep these
                                // calls together.
                                lastName = getErrorText(player.nameId + 258);
                                sprites[23].setText(lastName);
                                slideTarget = Sprite.textWidth() + 2;
                                slideTime = 0;
                                // From state 1 the slide continues from the current offset; from
                                // state 0 it starts at 128 with the full width as target.
                                if (selectMode == 1) {
                                    slideLast = 128 - slideOffset;
                                    selectMode = 2;
                                }
                                if (selectMode == 0) {
                                    selectMode = 3;
                                    slideLast = slideTarget;
                                    slideOffset = 128;
                                }
                                break scan;
                            case 6:
                            case 7:
                                if (s < Actor2.slotLimit
                                        && Actor2.slotKind(Actor2.slotLimit) != 55
                                        && !Actor2.isUnlocked(player2, sp))
                                    break;
                                player = sp;
                                if (backgroundImage != null && backgroundImage.id == player.id)
                                    break scan;
                                buttons[8].setAnimation('#', -1);
                                if (selectMode == 2)
                                    selectMode = 1;
                                break scan;
                            case 9: {
                                player = sp;
                                if (backgroundImage != null && backgroundImage.id == player.id)
                                    break scan;
                                buttons[5].setAnimation((char) 31, -1);
                                initSlots();
                                // Popup row 1 starts growing (state 3) from width 0 toward the
                                // text width plus 8, with text mode 1. Its x is moved right by
                                // half that width, so a width of 40 puts it 20 pixels right of the
                                // actor.
                                int targetSlot = 3;
                                int x = player.posX;
                                int y = player.posY;
                                int item = player.params[0];
                                int item_0 = item;
                                int y_1 = y;
                                int x_2 = x;
                                slotTable[1][3] = targetSlot;
                                slotTable[1][0] = x_2;
                                slotTable[1][1] = y_1;
                                slotTable[1][2] = item_0;
                                sprites[23].setText(getErrorText(item));
                                slotTable[1][6] = 1;
                                slotTable[1][4] = Sprite.textWidth() + 8;
                                slotTable[1][5] = 0;
                                slotTable[1][0] = slotTable[1][0] + (slotTable[1][4] >> 1);
                                break scan;
                            }
                            // A type-55 slot is selected without starting a label; the popup rows
                            // then follow it below.
                            case 55:
                                player = sp;
                                break scan;
                            default:
                                break;
                        }
                    }
                }
                updateSlide();
                // Without a type 55 or 9 pick, or with effects off, every open or growing popup is
                // switched to shrinking.
                if (player == null || player.type != 55 && player.type != 9 || effectsOff) {
                    for (int i = 0; i < 5; i++) {
                        if (slotTable[i][3] != 0 && slotTable[i][3] != 1) {
                            slotTable[i][3] = 1;
                        }
                    }
                }
                // Rows with text id -1 are unused.
                for (int s = 0; s < 5; s++) {
                    if (slotTable[s][2] == -1) {
                        continue;
                    }
                    if (player != null) {
                        if (player.type == 55) {
                            // Rows follow the picked actor. For type 55, x is posX plus half of
                            // params[1], half the popup width and params[7], and y is offset by
                            // params[8].
                            slotTable[s][0] =
                                    player.posX
                                            + (player.params[1] >> 1)
                                            + (slotTable[s][4] >> 1)
                                            + player.params[7];
                            slotTable[s][1] = player.posY + player.params[8];
                        } else if (player.type == 9) {
                            player.updatePosition();
                            slotTable[s][0] = player.posX + (slotTable[s][4] >> 1);
                            slotTable[s][1] = player.posY;
                        }
                    }
                    // State 0, or effects off, resets the row. Growing and shrinking move 350 *
                    // frameDelta >> 10 pixels a frame, which is 17 at a frameDelta of 50. A
                    // shrinking row drops to state 0 once its width is 24 or less, and a growing
                    // one locks at full width in state 2.
                    if (slotTable[s][3] == 0 || effectsOff) {
                        resetSlot(s);
                    } else if (slotTable[s][3] == 1) {
                        if (slotTable[s][5] > 24) {
                            slotTable[s][5] = slotTable[s][5] - (350 * frameDelta >> 10);
                        } else
                            slotTable[s][3] = 0;
                        continue;
                    } else if (slotTable[s][3] == 2) {
                        continue;
                    } else if (slotTable[s][3] == 3) {
                        buttons[5].setAnimation('\037', -1);
                        if (slotTable[s][5] >= slotTable[s][4]) {
                            slotTable[s][5] = slotTable[s][4];
                            slotTable[s][3] = 2;
                        } else
                            slotTable[s][5] = slotTable[s][5] + (350 * frameDelta >> 10);
                    }
                }
                if (player != null)
                    buttons[8].update(frameDelta);
                if (selectMode != 0)
                    buttons[5].update(frameDelta);
                // In phases 2 and 3 the meter ratio cycles with Actor2.ticks over 100.
                currentAnim = Actor2.ticks % 100;
                pendingAnim = 100;
            } else if (menuPhase == 3) {
                updateSlide();
                if (player != null)
                    buttons[8].update(frameDelta);
                if (selectMode != 0)
                    buttons[5].update(frameDelta);
                currentAnim = Actor2.ticks % 100;
                pendingAnim = 100;
            } else if (menuPhase == 4 || menuPhase == 5) {
                currentAnim = Actor2.energy;
                pendingAnim = Actor2.energyMax;
            }
        }

        // frameDelta is capped at 200 ms, so a long pause takes at most 200 ms off the countdown.
        // When the countdown expires, blink toggles: it stays on for 1000 ms, then off for a new
        // randomRange(3000, 5000) delay.
        if (menuPhase != 0) {
            int dt_ms = frameDelta;

            if (dt_ms > 200)
                dt_ms = 200;

            spawnTimer -= dt_ms;

            if (spawnTimer < 0) {
                blink = (!blink);

                if (blink) {
                    spawnTimer = 1000;
                    return;
                }
                spawnTimer = randomRange(3000, 5000);
            }
        }
    }

    /**
     * Draws the HUD for menuPhase: only the meter in phase 1, cached marks in phase 7, popup rows,
     * marks and the dialog counter in phase 2, and the bar HUD in phases 4 and 5. Any other phase
     * draws nothing.
     */
    private static void drawScreen() {
        {

            if (menuPhase == 0 && !inventoryOpen)
                return;

            if (menuPhase == 1) {
                drawMeter();
                return;
            }

            if (menuPhase == 7) {

                // Entries with a negative actor id are free. An entry whose actor is gone is
                // cleared and the count lowered, and the others are drawn at the actor's position
                // plus the stored offsets.
                if (activeSlotCount > 0) {
                    int count = 0;
                    int s = 0;
                    while (s < 20 || count > activeSlotCount) {
                        if (cachedPaths[s][0] >= 0) {
                            Actor2 frozen;
                            frozen = Actor2.findById(cachedPaths[s][0]);
                            if (frozen == null) {
                                cachedPaths[s][0] = -1;
                                cachedPaths[s][1] = -1;
                                cachedPaths[s][2] = 0;
                                cachedPaths[s][3] = 0;
                                activeSlotCount--;
                            } else {
                                if (cachedPaths[s][2] < 0)
                                    drawMark(cachedPaths[s][1], frozen.posX + cachedPaths[s][2],
                                            cachedPaths[s][3] + frozen.posY - 2, false);
                                else
                                    drawMark(cachedPaths[s][1], frozen.posX + cachedPaths[s][2],
                                            cachedPaths[s][3] + frozen.posY - 2, true);
                                count++;
                            }
                        }

                        s++;
                    }
                }

                return;
            }


            if (menuPhase == 2) {
                // While isPreviewing is set, the pick's marker, popups and cached marks are
                // skipped, but the dialog counter still draws.
                if (!isPreviewing) {
                    if (player != null) {
                        if (player.type == 2) {
                            buttons[8].setPosition(player.posX - 30, player.posY - -2);
                        } else if (player.type == 6 || player.type == 7)
                            buttons[8].setPosition(player.posX, player.posY - 20);
                    }

                    // Each popup extends leftward from slotTable x by its current width. It draws
                    // sprite frame 65 at the left end, a black 18-pixel band, a white 16-pixel
                    // band inside it, and frame 66 at x. Text appears only once the row is fully
                    // open.
                    if (!effectsOff && gameState == 0) {
                        for (int i = 0; i < 5; i++) {
                            if (slotTable[i][3] == 0)
                                continue;
                            sprites[11].draw(
                                    graphics, 65, slotTable[i][0] - slotTable[i][5], slotTable[i][1], 0);

                            {
                                int color = 0;
                                graphics.setColor(color);
                            }
                            fillRectOnScreen(
                                    slotTable[i][0] - slotTable[i][5],
                                    slotTable[i][1] - 9,
                                    slotTable[i][5],
                                    18);

                            {
                                int color = 16777215;
                                graphics.setColor(color);
                            }
                            fillRectOnScreen(
                                    slotTable[i][0] - slotTable[i][5],
                                    slotTable[i][1] - 8,
                                    slotTable[i][5],
                                    16);
                            sprites[11].draw(graphics, 66, slotTable[i][0], slotTable[i][1], 0);
                            if (slotTable[i][3] != 2)
                                continue;
                            if (slotTable[i][6] == 1)
                                drawText(23, 0, getErrorText(slotTable[i][2]),
                                        slotTable[i][0] - 4, slotTable[i][1], 10);
                            else
                                drawText(23, 0, "Teleport", slotTable[i][0] - 4,
                                        slotTable[i][1], 10);
                        }
                    }

                    if (activeSlotCount > 0) {
                        int count = 0;
                        int s = 0;
                        while (s < 20 || count > activeSlotCount) {
                            if (cachedPaths[s][0] >= 0) {
                                Actor2 frozen;
                                frozen = Actor2.findById(cachedPaths[s][0]);
                                if (frozen == null) {
                                    cachedPaths[s][0] = -1;
                                    cachedPaths[s][1] = -1;
                                    cachedPaths[s][2] = 0;
                                    cachedPaths[s][3] = 0;
                                    activeSlotCount--;
                                } else {
                                    if (cachedPaths[s][2] < 0)
                                        drawMark(cachedPaths[s][1], frozen.posX + cachedPaths[s][2],
                                                cachedPaths[s][3] + frozen.posY - 2, false);
                                    else
                                        drawMark(cachedPaths[s][1], frozen.posX + cachedPaths[s][2],
                                                cachedPaths[s][3] + frozen.posY - 140, true);
                                    count++;
                                }
                            }

                            s++;
                        }
                    }

                }

                if (dialogMode == 0) return;

                // Only dialogMode 1 draws anything: a background and the counter of
                // counters[fadeStep2] out of fadeTarget.
                switch (dialogMode) {
                    case 1: {
                        if (backSprites[9] != null)
                            backSprites[9].draw(graphics, 0, 720, 125, 0);

                        // outlined counter: four offset copies, then the top layer.
                        drawText(23, 0, counters[fadeStep2] + "/" + fadeTarget,
                                741, 125, 6);
                        drawText(23, 0, counters[fadeStep2] + "/" + fadeTarget,
                                743, 125, 6);
                        drawText(23, 0, counters[fadeStep2] + "/" + fadeTarget,
                                742, 124, 6);
                        drawText(23, 0, counters[fadeStep2] + "/" + fadeTarget,
                                742, 126, 6);
                        drawText(23, 4, counters[fadeStep2] + "/" + fadeTarget,
                                742, 125, 6);
                    }
                    break;
                }

                return;
            }

            if (menuPhase == 3)
                return;

            // action HUD
            if (menuPhase == 4 || menuPhase == 5) {
                int hudX = buttons[6].x;
                int hudY = buttons[6].y;

                int hp = Actor2.health;
                int dangerBar = 0;

                // The fill takes hp times 256, divides by pendingAnim and multiplies by barLength:
                // hp 50 of 100 with barLength 40 gives 128 * 40 = 5120 before fromFixed.
                // pendingAnim must not be zero here.
                int hpFillW = fromFixed(((hp << 8) / pendingAnim) * barLength);


                // A partial redraw clips to frame 39's bounds, so only the HUD frame is repainted;
                // a full redraw clips to the 128 by 149 area.
                if (!needsRedraw) {
                    setClipRect(hudX + buttons[6].getSprite().offsetX(39),
                            hudY - 0 + buttons[6].getSprite().offsetY(39, 0),
                            buttons[6].getSprite().width(39), buttons[6].getSprite().height(39));

                } else
                    setClipRect(0, 0, 128, 149);

                buttons[6].getSprite().draw(graphics, 39, hudX, hudY, 0);
                drawMeter();


                int energy = currentAnim;
                int energyFillW = fromFixed(((energy << 8) / pendingAnim) * barLength);

                // The hp marker is drawn 5 pixels left of the fill end, and the energy marker is
                // drawn 1 pixel left of its fill end at y 8 when showMarker is set.
                buttons[6].getSprite().draw(graphics, 40, barX + (hpFillW - 5), hudY, 0);

                if (showMarker)
                    buttons[6].getSprite().draw(graphics, 31, barX + (energyFillW - 1), 8, 0);

                // Only a full redraw goes on to the coin label.
                if (!needsRedraw)
                    return;


                // label slides down over the first 6 seconds and is hidden once it passes y 70.
                if (coinLabel != null && !labelHidden && menuMode != 2 && idleTicks < 6000) {

                    // At idleTicks 2000 the label is at y 55 and drawn. From idleTicks 2600, y
                    // reaches 70 and nothing is drawn, though idleTicks keeps rising until 6000.
                    // Nothing draws at idleTicks 0, but the counter still advances.
                    int scrollY = 5 + 150 * idleTicks / 6000;

                    if (scrollY < 70 && idleTicks > 0) {
                        // The label is drawn twice, first one pixel right and down, as a shadow
                        // under the top layer.
                        drawText(25, 0, coinLabel, 96, scrollY + 1, 17);
                        drawText(25, 4, coinLabel, 95, scrollY, 17);
                        actionPending = true;
                        actionDone = true;
                    }
                    idleTicks += frameDelta;
                }

                // Cleared after a full pass, so later frames use the narrow clip until something
                // sets it again.
                needsRedraw = false;


            }

        }
    }
}
