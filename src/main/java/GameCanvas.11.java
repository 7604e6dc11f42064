/*
 * Draws the menu screens of a 128x149 canvas and prepares packed script data for running. The
 * list, category-grid and paged-screen painters all share static state: mode2 and the cursor
 * fields choose what is highlighted, drawY reports the drawn height, and screenFlag with
 * stepCounter drive the paged screen, which updateScreenFlag changes from key presses. For
 * scripts, skipSection counts the chunks, bytes and records that parseSection later writes with
 * doSave set, so those totals can size the buffers; resetChunkCounters clears the chunk counters
 * between the passes. linkLabel then rewrites jump targets to chunk indexes, and seekChunk starts
 * a chunk through runScript2, with popCallStack restoring saved frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// GameCanvas - Main game canvas with rendering, menus, and game logic
public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    // Static fields
    public static Graphics graphics = null;
    /**
     * Advances once per frame; drawScreenPage derives sprite animation frames from it.
     */
    public static int frameCount;
    /**
     * Frame index that updateScreenFlag copies onto buttons 45 and 41.
     */
    static int frameDelta;
    private static int keyCode;

    private static int nextState;
    private static int baseX;
    private static int baseY;
    private static int completedRequests;
    private static byte[][] tileData;
    private static int[] cellFlags;

    private static int[] boundsX;
    private static int[] offsetsY;
    private static int[] frames;
    private static int[] cellFlags2;

    private static int scrollOffset;

    private static int mode2;
    private static byte[] decodeBuffer;
    private static boolean actionPending;

    private static boolean actionDone;
    private static byte[] packedLevel;
    private static byte[] audioBuffer;
    public static int enemyScore;
    private static MenuModel currentPage;
    private static int cursorIndex2;
    static int busyFlag;

    private static int pressCount;
    private static int itemTotal;
    private static boolean highlightEnabled;
    private static int stepSizeA;
    private static int stepSizeB;
    private static int columnCursor;
    private static int rowCursor;
    /**
     * Read only by sceneTier, which maps it to a tier key.
     */
    private static int sceneId;
    private static int drawY;  // total height of the drawn list
    private static Actor2 currentMenu2;
    /**
     * Bitmask of set kinds, one bit per kind 0..7, written by setBonus and tested by isBonusSet.
     */
    private static int bonusX;
    /**
     * Masks for which hasBonusWidth and hasBonusHeight only ever test kinds 0, 3 and 5.
     */
    private static int bonusWidth;

    private static int bonusHeight;
    /**
     * True while the selected list entry is taller than the clip area, so it is paged through in
     * steps of repeatCount.
     */
    private static boolean repeatActive;
    private static int repeatCount;
    private static int repeatLimit;
    /**
     * Current page of the paged screen; drawScreenPage draws pages 1 to 6.
     */
    private static int screenFlag;
    private static int stepCounter;
    private static int stepLimit;
    /**
     * Compacted directives written by parseSection: an id byte, a count byte, then count two-byte
     * operands.
     */
    private static byte[] mapData;
    /**
     * Start offset in mapData of each chunk, indexed by chunk number.
     */
    private static int[] chunkOffsets;
    /**
     * Number of directives in each chunk, read back as an unsigned byte by seekChunk.
     */
    private static byte[] chunkCounts;
    /**
     * Each entry packs scriptPos in the high 32 bits, loopCount in bits 16 to 31 and currentLabel
     * in the low 16 bits, as popCallStack unpacks them.
     */
    private static long[] callStack;
    private static int callDepth;
    private static int chunkCount;
    private static int chunkSize;
    private static int scriptPos;
    private static int currentLabel;
    private static int loopCount;
    private static int recordCount;
    /**
     * One entry per id-153 directive, indexed by the record number that parseSection writes into
     * that directive.
     */
    private static MenuModel[] bars;
    /**
     * Original first operand of each id-153 directive, saved before parseSection overwrites it
     * with the record number.
     */
    private static short[] barValues;
    static Actor2 hero;

    private static boolean menuDirty;
    public static Sprite[] sprites;
    private static boolean pendingExit;
    public static int currentMenu3;
    private static Actor[] buttons;
    public static boolean cheatEnabled;
    public static String[] labels;

    private static boolean savingStage;

    // --- drawItemList ---
    // Iterates item list, handles highlight/scrolling
    private static void drawItemList(int listIndex) {
        // clip Y = 68 + heightAdjust
        int heightAdjust = 0;
        // Modes 1 and 2 raise the list area by 28 pixels: there clipY is 40 and clipH 96, while
        // other modes use clipY 68 and clipH 68.
        if(mode2 == 1) {
            heightAdjust = -28;
        } else if(mode2 == 2) {
            heightAdjust = -28;
        }
        int clipY = 68 + heightAdjust;

        // Nothing is drawn unless a page has flagged the list as active, though heightAdjust is
        // already known.
        if(!actionPending) return;

        graphics.setColor(0x5A2833);

        // clip(0, 68 + heightAdjust, 128, 68 - heightAdjust)
        int clipH = 68 - heightAdjust;
        setClipRect(0, 68 + heightAdjust, 128, clipH);

        // Iterate item list with scroll offset
        int y = clipY + scrollOffset;

        // drawY sums the heights of the entries measured or drawn below, giving the list height
        // for scrolling.
        drawY = 0;
        Actor2 node = Actor2.layouts[listIndex];
        int count = 0;

        // Count items: 1 for currentMenu2 in mode 1, plus entries other than currentMenu2
        itemTotal = 0;
        if(mode2 == 1 && currentMenu2 != null) {
            itemTotal++;
        }
        // Count entries with kind == -16, excluding currentMenu2
        while(node != null && node.kind == -16) {
            if(node != currentMenu2) {
                itemTotal++;
            }
            node = node.next;
        }
        // Re-init node to list head for main iteration
        node = Actor2.layouts[listIndex];
        int rendered = 0;

        // Current menu item rendering (mode 1 only)
        if(mode2 == 1 && currentMenu2 != null) {
            // Highlight when the cursor is on the first entry
            if(cursorIndex2 == 0) { highlightEnabled = true; }

            int h1;
            // Entries whose top is above the threshold, 61 plus heightAdjust (33 in modes 1 and
            // 2), are only measured, not drawn.
            if(y >= heightAdjust + 61) {
                // Full render at clipped Y, count rendered entries
                h1 = drawWidgetInfo(currentMenu2, y, listIndex, true);
                rendered++;
                // Show button 43 if itemTotal > 1 && cursorIndex2 != 0
                if(itemTotal > 1 && cursorIndex2 != 0) {
                    // Buttons 43 and 44 are the down and up arrows, placed further below; here
                    // they are only refreshed while a later entry is selected.
                    buttons[43].update();
                }
                // Show button 44 if itemTotal > 1 && cursorIndex2 != 0
                if(itemTotal > 1 && cursorIndex2 != 0) {
                    buttons[44].update();
                }
            } else {
                // Partial render (just get height)
                h1 = drawWidgetInfo(currentMenu2, y, listIndex, false);
            }
            y += h1;
            drawY += h1;
            // Save height of the item under the cursor
            if(cursorIndex2 == 0) { stepSizeA = h1; }
            // Next item (cursorIndex2 == 1) height
            if(cursorIndex2 == 1) { stepSizeB = h1; }
            // Clear highlight
            highlightEnabled = false;
            count++;
        }

        // Iterate all items; an entry of another kind ends drawing
        while(node != null) {
            // An entry of any other kind ends the list, and this return also skips the clip reset
            // and the arrow buttons below.
            if(node.kind != -16) return;
            // Once one entry has been fully drawn, rendered is positive and every later entry is
            // skipped: not drawn, measured or counted.
            if(node != currentMenu2 && rendered <= 0) {
                if(cursorIndex2 == count) { highlightEnabled = true; }

                int h2;
                if(y >= heightAdjust + 61) {
                    // Visible item: full render, shifted by the scroll pages
                    int scrollAmt = 0;
                    if(repeatActive) {
                        // Shifts a tall entry up by whole pages of clip height minus one text
                        // line; for example, with clipH 68, a 10-pixel font and repeatCount 2, the
                        // shift is 2 * 58 = 116.
                        scrollAmt = repeatCount * (clipH - sprites[23].getHeight());
                    }
                    h2 = drawWidgetInfo(node, y - scrollAmt, listIndex, true);
                    rendered++;
                } else {
                    // Normal item (partial render)
                    h2 = drawWidgetInfo(node, y, listIndex, false);
                }
                // At selected cursor: record height and compute repeatLimit
                if(cursorIndex2 == count) {
                    stepSizeA = h2;
                    // Number of extra pages the selected entry needs; for example, a height of 150
                    // with a 58-pixel page step gives 2.
                    repeatLimit = h2 / (clipH - sprites[23].getHeight());
                    if(stepSizeA > clipH) {
                        repeatActive = true;
                    } else {
                        repeatActive = false;
                    }
                } else if(cursorIndex2 == count + 1) {
                    // Remembers the next entry's height so a cursor move down can scroll by it.
                    stepSizeB = h2;
                }
                // Advance y position
                highlightEnabled = false;
                count++;
                y += h2;
                drawY += h2;
            }
            node = node.next;
        }

        // Reset clip to full screen
        graphics.setColor(0x5A2833);
        // Restores the full-screen clip before the arrow buttons are placed outside the list area.
        setClipRect(0, 0, 128, 149);

        // Button 43: draw if itemTotal > 1 && cursorIndex2 != itemTotal-1 (bottom nav)
        if(itemTotal > 1 && cursorIndex2 != itemTotal - 1) {
            int j1 = y + 1;
            // The down arrow sits 3 pixels below the last entry but no lower than 136: an end y of
            // 100 places it at 103, and an end y of 140 at 136.
            int ptr2 = 136;  // Math.min(j1 + 2, 136)
            if(j1 + 2 < 136) {
                ptr2 = j1 + 2;
            }
            buttons[43].setPosition(59, ptr2);
            buttons[43].update();
        }

        // Button 44: draw if not at the top or scrolled
        if((itemTotal > 1 && cursorIndex2 != 0) || repeatCount > 0) {
            if(mode2 == 1 || mode2 == 2) {
                // In modes 1 and 2 the up arrow moves up 28 pixels to 33 along with the list area.
                buttons[44].setPosition(59, 61 + heightAdjust);
            }
            buttons[44].update();
            // Placed back at the default y of 69 after drawing, so the next call starts from that
            // position.
            buttons[44].setPosition(59, 69);
        }
        return;
    }

    /**
     * Draws an item entry with background highlight and text.
     *
     * @param x    x position of entry
     * @param y    y position of entry
     * @param s  item text string
     */
    private static void drawEntry(int x, int y, String s) {
        int fillrect_x, fillrect_y;
        // The outline is 49x11 at (x-1, y-4), and the fill is 48x10 at (x, y-3), so the white
        // outline shows one pixel above and to the left of the fill.
        int drawrect_w = 51;
        int drawrect_h = 13;
        graphics.setColor(0x5A2833);
        sprites[23].setText(s);

        // pressed colour for the selected entry
        if(highlightEnabled && ((pressCount == 0 && x == 23) || (pressCount == 1 && x == 76))) {
            // pressCount picks which of the two columns, at x 23 or x 76, holds the selected
            // entry.
            if(isHeldPrev(5) || isHeldPrev(11)) {
                graphics.setColor(0xECD1C5);
            }
        }
        // selected entry: white outline, inner fill 0x2F6A3F
        if(highlightEnabled && ((pressCount == 0 && x == 23) || (pressCount == 1 && x == 76))) {
            graphics.setColor(0xFFFFFF);
            drawRectOnScreen(x - 1, y - 1 - 3, drawrect_w - 2, drawrect_h - 2);
            graphics.setColor(0x2F6A3F);
        }
        // inner rect in the current colour
        fillrect_x = x;
        fillrect_y = y - 3;
        int fillrect_w = drawrect_w - 3;
        int fillrect_h = drawrect_h - 3;
        fillRectOnScreen(fillrect_x, fillrect_y, fillrect_w, fillrect_h);

        // drawText(0x17, 4, s, x+24, y+3, 3)
        drawText(0x17, 4, s, x + 24, y + 5 - 2, 3);
        return;
    }

    private static void drawCategoryList() {
        if(!actionPending) return;

        // Validate mode2 range
        if(mode2 >= 7 || mode2 < -1) return;

        // Setup clip rect
        int clip_x = 5;
        int clip_y = 12;
        int clip_w = 128;
        int clip_h = 121;

        // Set clip to match parameters
        setClipRect(clip_x, clip_y, clip_w, clip_h);

        int shown = 0;
        int row_number = 0;
        int num_rows = 0;
        int boxY = 0;
        int limit = 7;

        // Loop through 7 categories, laying out the unlocked ones in 2 columns
        for(int category = 0; category < limit; category++) {
            // Category c is unlocked by bonus bit c + 1, so bits 1 to 7 map to categories 0 to 6.
            if(isBonusSet(category + 1)) {

                // Calculate row and column
                row_number = shown % 2;  // 2 columns
                // row_number is really the column and num_rows the row; for example, the fourth
                // unlocked category (shown 3) gets column 1 and row 1, so a box at (73, 57) with
                // its outline at (69, 53).
                num_rows = shown / 2;    // 2 columns

                // x = 15 + row_number * 58, y = 22 + num_rows * 35
                int boxX = 15 + row_number * 58;
                boxY = 22 + num_rows * 35;

                // draw box outline
                graphics.setColor(0x5A2833);
                drawRectOnScreen(boxX - 4, boxY - 4, 47, 28);

                // selected category: fill the box
                if((row_number == columnCursor) && (num_rows == rowCursor)) {
                    // The selected box is filled in the outline colour, and its label uses text
                    // style 4 instead of 0.
                    graphics.setColor(0x5A2833);
                    fillRectOnScreen(boxX - 4, boxY - 4, 47, 28);

                    // draw sprite[11]
                    sprites[11].draw(graphics, 31, boxX + 39 - 3 + 6, boxY, 0);
                }

                // draw sprite[11]
                if((row_number == columnCursor) && (num_rows == rowCursor))
                    sprites[11].draw(graphics, 31, boxX + 39 - 3 + 6, boxY, 0);

                // label text: getErrorText(258+1+category)
                String str = getErrorText(258 + 1 + category);
                int textStyle = 0;
                if((row_number == columnCursor) && (num_rows == rowCursor))
                    textStyle = 4;
                drawText(0x17, textStyle, str, boxX + 19, boxY + 13, 3);

                // Only unlocked categories advance the slot, so locked ones leave no gap in the
                // grid.
                shown++;
            }
        }

        // drawY = last box y + 25
        drawY = boxY + 25;

        // Reset clip to full screen
        setClipRect(0, 0, 128, 149);
        return;
    }

    private static int bitMask(int bit) {
        // Bits outside 0..7 give an empty mask, so setBonus ignores them and isBonusSet returns
        // false; bitMask(3) is 8.
        if (bit < 0 || bit > 7) {
            return 0;
        }
        return 1 << bit;
    }

    private static boolean isBonusKind(int kind) {
        return kind == 0 || kind == 3 || kind == 5;
    }

    private static boolean hasBonusWidth(int kind) {
        if (!isBonusKind(kind)) return false;
        return (bonusWidth & bitMask(kind)) != 0;
    }

    private static boolean hasBonusHeight(int kind) {
        if (!isBonusKind(kind)) return false;
        return (bonusHeight & bitMask(kind)) != 0;
    }

    private static boolean isBonusSet(int kind) {
        return (bonusX & bitMask(kind)) != 0;
    }

    public static void setBonus(int kind) {
        bonusX |= bitMask(kind);
    }

    private static int sceneTier() {
        // sceneId 0 gives key 0; any other value up to 3, including negatives, gives 2; 4 and 5
        // give 4; above 5 gives 5, so sceneId 6 yields 2 + 2 + 1.
        int key = 0;
        if(sceneId != 0) {
            key = 2;
            if(sceneId > 3) key += 2;
            if(sceneId > 5) key += 1;
        }
        return key;
    }

    // --- drawSceneItems ---
    // Like drawItemList, but only measures the entries
    private static void drawSceneItems(int listIndex) {
        // Start y at 7 + scrollOffset, clip y=12
        int y = 7 + scrollOffset;

        // Clip region (0, 12, 128, 149)
        setClipRect(0, 12, 128, 149);

        drawY = 0;
        Actor2 node = Actor2.layouts[listIndex];

        // Current menu item (mode 1 only)
        if(mode2 == 1 && currentMenu2 != null) {
            int h1 = drawWidgetInfo(currentMenu2, y, listIndex, false);
            y += h1;
            drawY += h1;
        }

        while(node != null) {
            // Stops at the first entry of another kind, leaving drawY as the sum measured so far
            // and the clip at (0, 12).
            if(node.kind != -16) return;  // kind must be -16
            if(node != currentMenu2) {
                int h2 = drawWidgetInfo(node, y, listIndex, false);
                y += h2;
                drawY += h2;
            }
            node = node.next;
        }
        return;
    }

    private static void updateScreenFlag() {
        // button[45]: set frame to frameDelta
        buttons[45].setFrame(frameDelta);

        // button[41]: set frame to frameDelta
        buttons[41].setFrame(frameDelta);

        // -4 leaves this screen; the target state depends on the pending flags
        int state = pollMenuState();
        // A poll result of -4 leaves this screen, to state 12 if an exit is pending, else 38 if
        // the menu is dirty, else 8.
        if(state == -3) { /* no action */ }
        else if(state == -4) {
            if(pendingExit) {
                requestState(12);
            } else if(menuDirty) {
                requestState(38);
            } else {
                requestState(8);
            }
        }

        if(isPressedPrev(10) || isPressedPrev(3)) {
            // Both directions call openMenu(39) before changing the page.
            openMenu(2 + 37);
            if(screenFlag < 3) {
                // previous page, wrapping to 3
                int new_flag = screenFlag - 1;
                int new_pos = 2;
                if(new_flag > 0) new_pos = new_flag;
                if(new_flag <= 0) new_pos = 3;
                screenFlag = new_pos;
            } else if(screenFlag >= 3) {
                screenFlag = 2;
            }
        } else if(isPressedPrev(12) || isPressedPrev(4)) {
            openMenu(39);
            if(screenFlag < 3) {
                // next page, wrapping to 1
                int new_flag = screenFlag + 1;
                int new_pos = 1;
                if(new_flag < 7) new_pos = new_flag;
                if(new_flag >= 7) new_pos = 1;
                screenFlag = new_pos;
            } else if(screenFlag >= 3) {
                screenFlag = 1;
            }
        }
        return;
    }

    // --- drawScreenPage ---
    // Renders screen content based on screenFlag value
    private static void drawScreenPage() {
        if(!actionDone) {
            actionDone = true;
        }

        switch(screenFlag) {
        case 1:
            // clear(0,0,128,149) black fill
            graphics.setColor(0x000000);
            fillRectOnScreen(0, 0, 128, 149);

            // drawText(0x19, 3, getErrorText(69), 58+6, 5, 3)
            drawText(0x19, 3, getErrorText(69), 58 + 6, 5, 3);

            // build string: getErrorText(8485 + i*2) with newline separators
            String s1 = "";
            for(int i = 0; i < 3; i++) {
                // i << 1 selects every second text, offsets 0, 2 and 4, joined by newlines into
                // three lines.
                s1 = s1 + getErrorText(8485 + (i << 1));
                if(i < 2) s1 = s1 + "\n";
            }

            // drawText(0x17, 4, wrapLines(sprites[23], s1, 92+6), 58+6, 74, 3)
            drawText(0x17, 4, wrapLines(sprites[23], s1, 92 + 6), 58 + 6, 74, 3);
            break;
            
        case 2:
            // clear black
            graphics.setColor(0x000000);
            fillRectOnScreen(0, 0, 128, 149);

            // white border rect
            graphics.setColor(0xFFFFFF);
            fillRectOnScreen(29 + 6, 50, 48 + 10, 45 + 4);

            // black fill inside border
            graphics.setColor(0x000000);
            fillRectOnScreen(31 + 6, 52, 45 + 9, 41 + 4);

            // title text at y=5
            drawText(0x19, 3, getErrorText(69), 58 + 6, 5, 3);
            // text at y=40
            drawText(0x17, 4, getErrorText(8494), 58 + 6, 40, 3);

            // wrapped text at y=100
            drawText(0x17, 4,
                     wrapLines(sprites[23], getErrorText(8495), 118 + 6),
                     58 + 6, 100, 0x11);
            
            // Blinking button 20 at (73, 82)
            if((System.currentTimeMillis() & 512L) != 0L) {
                buttons[20].setPosition(67 + 6, 76 + 6);
                buttons[20].update();
            }
            break;
            
        case 3:
            // shared chrome for pages 3..6
            actionPending = true;
            // Pages 3 to 6 share this header, footer, option list and hint area and differ only in
            // hint text and in the highlighted row.
            drawHeader(getErrorText(577));
            drawFooter(null, getErrorText(585), true);
            drawOptionList(true);

            graphics.setColor(0);
            // draw text
            String hint3 = wrapLines(sprites[23], getErrorText(8537), 118 + 6);
            fillClipped(graphics, 0, 83, 128, 66);
            drawText(23, 4, hint3, 64, 84, 17);

            // Blinking menu item
            long blink = System.currentTimeMillis();
            if((blink & 512L) != 0L) {
                // advance to the next page after stepLimit blinks
                if(++stepCounter > stepLimit) {
                    int menu_ptr = 1;
                    if(screenFlag + 1 < 7) menu_ptr = screenFlag + 1;
                    if(screenFlag + 1 >= 7) menu_ptr = 1;
                    screenFlag = menu_ptr;
                    stepCounter = 0;
                }
                // white outlined rect
                graphics.setColor(0xFFFFFF);
                // The highlighted row moves 13 pixels per page: y 20, 33, 46 and 59 for pages 3 to
                // 6.
                drawRectOnScreen(34 + 6, 20, 45 + 1, 11);
                graphics.setColor(0x2F6A3F);
                fillRectOnScreen(35 + 6, 21, 44 + 1, 10);

                // drawText(0x17, 4, getErrorText(581), 64, 26, 3)
                drawText(23, 4, getErrorText(581), 64, 26, 3);
            }
            break;

        case 4:
            actionPending = true;
            drawHeader(getErrorText(577));
            drawFooter(null, getErrorText(585), true);
            drawOptionList(true);

            graphics.setColor(0);
            // draw text
            String hint4 = wrapLines(sprites[23], getErrorText(8538), 118 + 6);
            fillClipped(graphics, 0, 83, 128, 66);
            drawText(23, 4, hint4, 64, 84, 17);

            // Blinking menu item
            long blink_4 = System.currentTimeMillis();
            if((blink_4 & 512L) != 0L) {
                // advance to the next page after stepLimit blinks
                if(++stepCounter > stepLimit) {
                    int menu_ptr_4 = 1;
                    if(screenFlag + 1 < 7) menu_ptr_4 = screenFlag + 1;
                    if(screenFlag + 1 >= 7) menu_ptr_4 = 1;
                    screenFlag = menu_ptr_4;
                    stepCounter = 0;
                }
                // white outlined rect
                graphics.setColor(0xFFFFFF);
                drawRectOnScreen(34 + 6, 33, 45 + 1, 11);
                graphics.setColor(0x2F6A3F);
                fillRectOnScreen(35 + 6, 34, 44 + 1, 10);

                // drawText(0x17, 4, getErrorText(580), 64, 39, 3)
                drawText(23, 4, getErrorText(580), 64, 38 + 1, 3);
            }
            break;
        
        case 5:
            actionPending = true;
            drawHeader(getErrorText(577));
            drawFooter(null, getErrorText(585), true);
            drawOptionList(true);

            graphics.setColor(0);
            // draw text
            String hint5 = wrapLines(sprites[23], getErrorText(8539), 118 + 6);
            fillClipped(graphics, 0, 83, 128, 66);
            drawText(23, 4, hint5, 64, 84, 17);

            // Blinking menu item
            long blink_5 = System.currentTimeMillis();
            if((blink_5 & 512L) != 0L) {
                // advance to the next page after stepLimit blinks
                if(++stepCounter > stepLimit) {
                    int menu_ptr = 1;
                    if(screenFlag + 1 < 7) menu_ptr = screenFlag + 1;
                    if(screenFlag + 1 >= 7) menu_ptr = 1;
                    screenFlag = menu_ptr;
                    stepCounter = 0;
                }
                // white outlined rect
                graphics.setColor(0xFFFFFF);
                drawRectOnScreen(34 + 6, 46, 45 + 1, 11);
                graphics.setColor(0x2F6A3F);
                fillRectOnScreen(35 + 6, 47, 44 + 1, 10);

                // drawText(0x17, 4, getErrorText(579), 64, 52, 3)
                drawText(23, 4, getErrorText(579), 64, 51 + 1, 3);
            }
            break;

        case 6:
            actionPending = true;
            drawHeader(getErrorText(577));
            drawFooter(null, getErrorText(585), true);
            drawOptionList(true);

            graphics.setColor(0);
            String hint6 = wrapLines(sprites[23], getErrorText(8540), 118 + 6);
            fillClipped(graphics, 0, 83, 128, 66);
            drawText(23, 4, hint6, 64, 84, 17);

            // Blinking menu item
            long blink_6 = System.currentTimeMillis();
            if((blink_6 & 512L) != 0L) {
                // back to page 3 after stepLimit blinks
                if(++stepCounter > stepLimit) {
                    // Page 6 wraps back to page 3, so the automatic cycle runs 3, 4, 5, 6, 3.
                    screenFlag = 3;
                    stepCounter = 0;
                }
                // white outlined rect
                graphics.setColor(0xFFFFFF);
                drawRectOnScreen(34 + 6, 59, 45 + 1, 11);
                graphics.setColor(0x2F6A3F);
                fillRectOnScreen(35 + 6, 60, 44 + 1, 10);

                // drawText(0x17, 4, getErrorText(578), 64, 65, 3)
                drawText(23, 4, getErrorText(578), 64, 64 + 1, 3);
            }
            break;
        }

        // Indicators for pages 3,4,5,6
        if(screenFlag == 3 || screenFlag == 4 || screenFlag == 5 || screenFlag == 6) {
            // The frame index changes every 4 frames and alternates between 0 and 1; for example,
            // frameCount 9 gives 2, so frame 0.
            int frame_idx = frameCount >> 2;
            // sprites[13] frame (frameCount >> 2) % 2
            sprites[13].drawFrame(graphics, 43, frame_idx % 2, 71);
            sprites[13].drawFrame(graphics, 44, frame_idx % 2, 78 - 65);
        }

        // Cleanup: set actionDone false if it was triggered
        if(actionDone) {
            actionDone = false;
        }

        // button[45] position (119, 74)
        buttons[45].setPosition(119, 64 + 10);
        buttons[45].update();

        // button[41] position (1, 74)
        buttons[41].setPosition(16 - 15, 64 + 10);
        buttons[41].update();
    }

    private static void resetChunkCounters() {
        // Leaves recordCount alone; only the chunk counters are cleared.
        chunkCount = 0;
        chunkSize = 0;
    }

    /**
     * An id below 101 ends the section and is pushed back for the caller. Id 101 carries a
     * two-byte label, a count byte and count bytes of payload; other ids carry a count byte and
     * count two-byte operands. For example, [120, 2, then four bytes] adds 2 + 4 = 6 to chunkSize.
     */
    private static int skipSection(byte[] buf, int pos) {
        boolean cont = true;
        while(cont && pos < buf.length) {
            int id = buf[pos] & 255;
            pos++;
            if(id < 101) {
                cont = false;
                pos--; // push back
                continue;
            }
            if(id == 101) pos += 2;
            int cnt = buf[pos] & 255;
            pos++;
            if(id == 101) {
                chunkCount++;
                pos += cnt;
            } else if(id == 153) {
                recordCount++;
                chunkSize += 2 + (cnt << 1);
                pos += cnt << 1;
            } else {
                chunkSize += 2 + (cnt << 1);
                pos += cnt << 1;
            }
        }
        return pos;
    }

    /**
     * Same layout as skipSection. With doSave set, it copies directives into mapData under the
     * most recent id-101 chunk, so a 101 must come first; without it, it only advances pos.
     */
    private static int parseSection(byte[] buf, int pos, int[] labels, boolean doSave) {
        if(buf == null) return pos;
        boolean cont = true;
        while(cont && pos < buf.length) {
            int id = buf[pos] & 255;
            pos++;
            if(id < 101) {
                cont = false;
                pos--; // push back
                continue;
            }
            int labelVal = 0;
            if(id == 101) {
                labelVal = readShortLittleEndian(buf, pos) & 65535;
                // With savingStage set, labels shift into a range 10000 higher than labels parsed
                // without it.
                if(savingStage) labelVal += 10000;
                pos += 2;
            }
            int cnt = buf[pos] & 255;
            pos++;
            if(id == 101) {
                if(doSave) {
                    labels[chunkCount] = labelVal;
                    chunkOffsets[chunkCount] = chunkSize;
                    chunkCounts[chunkCount] = 0;
                    chunkCount++;
                }
                pos += cnt;
            } else if(id == 153) {
                int labelPos = 0;
                if(doSave) {
                    chunkCounts[chunkCount - 1]++;
                    labelPos = chunkSize;
                    mapData[chunkSize++] = (byte) id;
                    mapData[chunkSize++] = (byte) cnt;
                }
                for(int _i = 0; _i < cnt << 1; _i++) {
                    if(doSave) mapData[chunkSize++] = buf[pos];
                    pos++;
                }
                if(doSave) {
                    bars[recordCount] = new MenuModel();
                    // The saved operand goes to barValues and is replaced in mapData by the record
                    // number; for example, the third id-153 directive is rewritten to 2.
                    barValues[recordCount] = readShortLittleEndian(mapData, labelPos + 2);
                    writeShort(mapData, labelPos + 2, (short) recordCount);
                    recordCount++;
                }
            } else if(id >= 110) {
                if(doSave) {
                    chunkCounts[chunkCount - 1]++;
                    mapData[chunkSize++] = (byte) id;
                    mapData[chunkSize++] = (byte) cnt;
                }
                for(int _i = 0; _i < cnt << 1; _i++) {
                    if(doSave) mapData[chunkSize++] = buf[pos];
                    pos++;
                }
            } else {
                // Ids 102 to 109 end the loop with pos already past their id and count byte,
                // unlike ids below 101, which are pushed back.
                cont = false;
            }
        }
        return pos;
    }

    private static void linkLabel(int directiveOffset, int cnt, int[] labels) {
        // The label operand follows the cnt operands; for example, a directive at offset 40 with
        // cnt 2 holds it at 46.
        int valInfoOff = directiveOffset + 2 + (cnt << 1);
        int val = readShortLittleEndian(mapData, valInfoOff) & 65535;
        int k;
        // Linear search; with duplicate labels the first index wins, and a label that is not found
        // is written as -1.
        for(k = 0; k < labels.length && val != labels[k]; k++);
        if(k < labels.length) writeShort(mapData, valInfoOff, (short) k);
        else writeShort(mapData, valInfoOff, (short) -1);
    }

    private static void popCallStack() {
        // Pops frames while the restored loop count is zero; it stops at the first frame with work
        // left, with callDepth one below it, or ends at -1 when the stack runs out.
        for(;callDepth >= 0 && loopCount == 0; callDepth--) {
            scriptPos = (int) (callStack[callDepth] >> 32);
            loopCount = (int) ((callStack[callDepth] >> 16) & 0xFFFF);
            currentLabel = (int) (callStack[callDepth] & 0xFFFF);
        }
    }

    static boolean seekChunk(int index) {
        // index must be a chunk written by parseSection; loopCount starts as that chunk's
        // directive count, and runScript2's result is returned.
        currentLabel = index;
        scriptPos = chunkOffsets[index];
        loopCount = chunkCounts[index] & 255;
        return runScript2();
    }
}

// end GameCanvas
