/*
 * Loads, partly refreshes and releases sprites in five groups, and drives a scrolling text menu
 * drawn in a 128 by 149 area. Requests are stored as bit flags in tileData and layoutData by
 * setSlotState and its wrappers. prepareTile later carries out one slot's request, opening the
 * group's resource only when the group changes. startList fills the visible rows. updateSelection
 * moves the cursor and scroll offset from input. handleTransition finishes menu open and close
 * steps and acts on the pending mode. drawItems renders the rows with markers and arrows. All
 * state is static and shared, so startList must run before the selection and drawing methods read
 * itemFlags2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member here is static, so all instances share the same sprite caches and menu state.
 */
public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    /**
     * Per group, slot numbers whose load requests lose option bits 8 and 16 and their part value
     * in setSlotState.
     */
    private static int[][] slotIds;
    public static int screenId2;
    public static int frameCount;
    private static int nextState;
    /**
     * Per group and slot request byte: bit 1 asks for a load, bit 2 for a part update or release,
     * and bit 4 holds the slot. Bits 8 and 16 are load options. Bits 4 and 64 keep a slot out of
     * resetSlots2.
     */
    private static byte[][] tileData;
    /**
     * Per group and slot 16-bit value paired with tileData. It is a part mask for updates, 65535
     * for a release, or the value handed to the loader; it is cleared to 0 after an update or
     * release.
     */
    private static short[][] layoutData;
    private static int[] cellFlags;
    /**
     * Per group, slot numbers whose freshly loaded sprite gets an animation index.
     */
    private static int[][] animTable;
    private static int[] intTableK;
    private static int[] cacheBuffer;
    private static int[] offsetsY;

    private static int[] currentMenu4;

    /**
     * Rows of the open list. The low 28 bits hold the text id. Bit 31 marks a disabled row. Bit 30
     * marks a special row drawn with frame 3 and left in its own case. Bit 29 picks the alternate
     * marker and frames.
     */
    private static int[] itemFlags2;
    /**
     * Set to 1 by startList; only then does updateSelection move scrollOffset.
     */
    private static int listMode;
    private static int labelId;
    /**
     * Absolute index of the selected row, kept within 0 to dialogTop - 1 by updateSelection.
     */
    private static int selectedIndex;
    /**
     * Row drawn first at the top of the list; drawItems starts from it and wraps around.
     */
    private static int fadeTotal;
    /**
     * Number of rows held in itemFlags2.
     */
    private static int dialogTop;
    /**
     * Number of rows meant to fit on screen, given to startList as visible.
     */
    private static int cursorX;

    /**
     * Pending menu action for handleTransition: 1, 2, 3 or 4, or 0 when none.
     */
    private static int mode;
    private static int subMode;

    /**
     * Last confirmed row, compared to decide whether a confirm changed the selection.
     */
    private static int lastSelected;
    /**
     * Row height taken from sprites[24] in startList; half of it lowers markers when flags1 has
     * bit 16.
     */
    private static int animFrame;
    /**
     * Height of buttons[14]'s sprite at frame 8, refreshed by drawItems to place the side arrows
     * vertically.
     */
    private static int textHeight2;
    /**
     * Text width of buttons[14]'s sprite at frame 8, refreshed by drawItems to place the side
     * arrows horizontally.
     */
    private static int flags;

    private static boolean dialogOpen;
    /**
     * Pixel offset added to row positions on screen 36, moved 26 per scroll step.
     */
    private static int scrollOffset;
    private static int[] screenOffsets;
    /**
     * Result of a confirm step: true after mode 2, false after mode 3.
     */
    private static boolean confirmFlag;
    /**
     * Marker phase; drawItems draws sprites[11] frame 60 plus twice this value.
     */
    private static int animFrame2;
    static int indexJ;

    private static Image[] images;

    public static Sprite[] sprites;
    public static Sprite[] backSprites;
    public static Sprite[] iconSprites;
    public static Sprite[] fontSprites;
    public static Sprite[] effectSprites;

    /**
     * Transition direction: positive while opening, negative while closing, 0 when idle. Input is
     * ignored while it is non-zero.
     */
    private static int menuDirection;

    /**
     * Transition progress, left at 300 after opening and at 0 after closing.
     */
    private static int menuStep;
    private static boolean needsRedraw;

    public static int hintCount;

    /**
     * Indexed UI actors. Index 0 is the menu frame, 14 supplies sizes for the side arrows, 39 and
     * 40 are the side arrows, and 43 and 44 are the down and up arrows. Index 19 may be null.
     */
    private static Actor[] buttons;
    /**
     * Group whose resource is currently open. prepareTile reopens a resource only when a request
     * comes from another group.
     */
    private static int currentGroup;
    /**
     * Chooses which item id startList hides: 106 when true, 83 when false.
     */
    private static boolean altKeys;

    /**
     * Target for all drawing; must be set before clearPanel or drawItems run.
     */
    public static Graphics graphics = null;
    /**
     * Elapsed time passed to button updates and transition steps.
     */
    static int frameDelta;

    /**
     * Carries out the request stored for one slot. A load (bit 1) runs only when the slot is
     * empty: it loads and stores the sprite, clears bits 1, 2 and 4, and returns false. An update
     * or release (bit 2) is applied, layoutData is zeroed, and it returns true; a hold (bit 4)
     * also returns true. A load bit on an already filled slot returns false and leaves the byte
     * untouched.
     */
    private static boolean prepareTile(int index, int group) {
        boolean handled = false;

        if ((tileData[group][index] & 1) != 0) {
            boolean needsLoad = false;

            switch (group) {
                case 0: needsLoad = sprites[index] == null; break;
                case 1: needsLoad = backSprites[index] == null; break;
                case 2: needsLoad = iconSprites[index] == null; break;
                case 3: needsLoad = fontSprites[index] == null; break;
                case 4: needsLoad = effectSprites[index] == null; break;
            }

            if (needsLoad) {
                // Resources switch only across groups, so loading several slots of one group in a
                // row keeps one chunk open. Group 3 opens nothing but still becomes the current
                // group.
                if (group != currentGroup) {
                    closeChunk();
                    switch (group) {
                        case 0: openResource("/56"); break;
                        case 1: openResource("/57"); break;
                        case 2: openResource("/58"); break;
                        case 4: openResource("/60"); break;
                    }
                    currentGroup = group;
                }

                boolean flagA = (tileData[group][index] & 8) != 0;
                boolean flagB = (tileData[group][index] & 16) != 0;

                Sprite sprite = null;
                // Group 3 never loads from a resource, so its slot receives null here.
                if (group != 3) {
                    sprite = loadSpriteWithFlags(index, layoutData[group][index], flagA, flagB);
                }

                int idx = -1;
                // When the index appears in animTable[group], the group number is what is passed
                // to setAnimIndex.
                for (int i = 0, len = animTable[group].length; i < len; ++i) {
                    if (animTable[group][i] == index) {
                        idx = group;
                        break;
                    }
                }

                if (idx >= 0) {
                    sprite.setAnimIndex(idx);
                }

                switch (group) {
                    case 0: sprites[index] = sprite; break;
                    case 1: backSprites[index] = sprite; break;
                    case 2: iconSprites[index] = sprite; break;
                    case 3: fontSprites[index] = sprite; break;
                    case 4: effectSprites[index] = sprite; break;
                }

                // Mask 7 clears the load, update and hold bits but keeps option bits such as 8,
                // 16, 32 and 64.
                tileData[group][index] &= ~0x7;
                return handled;
            }
        } else if ((tileData[group][index] & 2) != 0) {
            // A value of 65535 (all 16 bits set) means release rather than update. setSlotState
            // mode 1 stores its request only for a filled slot.
            if ((layoutData[group][index] & 0xFFFF) == 0xFFFF) {
                switch (group) {
                    case 0: sprites[index].release(); sprites[index] = null; break;
                    case 1: backSprites[index].release(); backSprites[index] = null; break;
                    case 2: iconSprites[index].release(); iconSprites[index] = null; break;
                    case 3:
                        // In group 3 only slot 2 and slots 8 and up are freed; the others keep
                        // their sprite, though their request byte is still cleared.
                        if (index >= 8 || index == 2) {
                            fontSprites[index].release();
                            fontSprites[index] = null;
                        }
                        break;
                    case 4: effectSprites[index].release(); effectSprites[index] = null; break;
                }
                tileData[group][index] = 0;
            } else {
                int mask = 0;
                boolean exists = false;

                switch (group) {
                    case 0: exists = sprites[index] != null; break;
                    case 1: exists = backSprites[index] != null; break;
                    case 2: exists = iconSprites[index] != null; break;
                    case 3: exists = fontSprites[index] != null; break;
                    case 4: exists = effectSprites[index] != null; break;
                }

                // Collects which of the 16 parts the sprite currently has, then applies only those
                // also named in the requested mask. Example: parts 0 and 3 present (mask 9) with a
                // request of 0x000A applies only part 3.
                if (exists) {
                    for (int i = 0; i < 16; ++i) {
                        boolean has = false;
                        switch (group) {
                            case 0: has = sprites[index].hasPart(i); break;
                            case 1: has = backSprites[index].hasPart(i); break;
                            case 2: has = iconSprites[index].hasPart(i); break;
                            case 3: has = fontSprites[index].hasPart(i); break;
                            case 4: has = effectSprites[index].hasPart(i); break;
                        }
                        if (has) {
                            mask |= (1 << i);
                        } else if ((tileData[group][index] & 32) != 0) {
                        }
                    }
                }

                for (int i = 0; i < 16; ++i) {
                    if ((mask & layoutData[group][index] & (1 << i)) != 0) {
                        switch (group) {
                            case 0: sprites[index].applyPart(i); break;
                            case 1: backSprites[index].applyPart(i); break;
                            case 2: iconSprites[index].applyPart(i); break;
                            case 3: fontSprites[index].applyPart(i); break;
                            case 4: effectSprites[index].applyPart(i); break;
                        }
                    }
                }

                tileData[group][index] &= ~2;
            }

            // Zeroed after either branch so the next request starts from a clean value.
            layoutData[group][index] = 0;
            handled = true;
        } else if ((tileData[group][index] & 4) != 0) {
            handled = true;
        }

        return handled;
    }


    /**
     * Queues a release (value 65535, mode 1) for every slot without bits 4 or 64. Group 0 covers
     * only its first 9 slots, while findActiveSlot and countFlagged scan 28. Empty slots are
     * skipped by setSlotState, which also drops any pending load on them.
     */
    private static void resetSlots2() {
        for (int i = 0; i < 5; ++i) {
            int count = 0;
            switch (i) {
                case 0: count = 9; break;
                case 1: count = 28; break;
                case 2: count = 7; break;
                case 3: count = 10; break;
                case 4: count = 14; break;
            }
            for (int j = 0; j < count; ++j) {
                if ((tileData[i][j] & (4 + 64)) == 0) {
                    setSlotState(j, i, 65535, 1, 0);
                }
            }
        }
    }

    /**
     * Queues a load request (mode 0) for a slot with the given part value and option bits.
     */
    private static void addSlot(int slot, int group, int value, int extra) {
        setSlotState(slot, group, value, 0, extra);
    }

    /**
     * Writes a request byte of 1 << mode plus extra and stores value as a 16-bit short. In mode 0
     * (load), slots listed in slotIds[group] lose option bits 8 and 16 and get value 0, and groups
     * outside 0 to 4 write nothing. In mode 1 (update or release), a pending load is cancelled
     * first, and nothing is stored if the slot holds no sprite. Example: mode 1, extra 0 and value
     * 65535 give byte 2 and short -1.
     */
    private static void setSlotState(int slot, int group, int value, int mode, int extra) {
        if (mode == 0) {
            boolean found = false;
            for (int i = slotIds[group].length - 1; i >= 0; --i) {
                if (slotIds[group][i] == slot) {
                    found = true;
                    break;
                }
            }
            if (found) {
                extra &= ~24;
                value = 0;
            }
            switch (group) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
                default:
                    return;
            }
        } else if (mode == 1) {
            if ((tileData[group][slot] & 1) != 0) {
                tileData[group][slot] = 0;
            }
            switch (group) {
                case 0: if (sprites[slot] == null) return; break;
                case 1: if (backSprites[slot] == null) return; break;
                case 2: if (iconSprites[slot] == null) return; break;
                case 3: if (fontSprites[slot] == null) return; break;
                case 4: if (effectSprites[slot] == null) return; break;
            }
        }

        // The byte cast keeps only the low 8 bits, so extra must fit in a byte alongside the mode
        // bit.
        tileData[group][slot] = (byte) ((1 << mode) | extra);
        layoutData[group][slot] = (short) value;
    }

    /**
     * Returns the first slot at or after from with a pending load or update (bit 1 or 2), or -1.
     * An unknown group has size 0 and also yields -1.
     */
    private static int findActiveSlot(int from, int group) {
        int max = 0;
        switch (group) {
            case 0: max = 28; break;
            case 1: max = 28; break;
            case 2: max = 7; break;
            case 3: max = 10; break;
            case 4: max = 14; break;
        }
        for (int i = from; i < max; ++i) {
            if ((tileData[group][i] & 3) != 0) return i;
        }
        return -1;
    }

    /**
     * Counts pending loads (bit 1) across all five groups, using the same per-group sizes as
     * findActiveSlot.
     */
    private static int countFlagged() {
        int count = 0;
        for (int g = 0; g < 5; ++g) {
            int max = 0;
            switch (g) {
                case 0: max = 28; break;
                case 1: max = 28; break;
                case 2: max = 7; break;
                case 3: max = 10; break;
                case 4: max = 14; break;
            }
            for (int i = 0; i < max; ++i) {
                if ((tileData[g][i] & 1) != 0) ++count;
            }
        }
        return count;
    }

    /**
     * Rebuilds the rows from list. It drops 106 or 83 depending on altKeys, 63 unless
     * Ui.isOptionEnabled, and 66 unless Ui.isExtraEnabled. visible sets how many rows fit, and
     * itemFlags2 must have room for every kept item. Selection and scroll start at the top, and
     * the cached text sizes and scroll offset are reset.
     */
    private static void startList(int[] list, int visible) {
        buttons[44].setFrame(48, -1);
        buttons[43].setFrame(49, -1);
        currentMenu4 = list;
        dialogTop = 0;
        listMode = 1;

        for (int i = 0; i < list.length; ++i) {
            if ((altKeys ? list[i] != 106 : list[i] != 83)
                    && (Ui.isOptionEnabled() || list[i] != 63)
                    && (Ui.isExtraEnabled() || list[i] != 66)) {
                itemFlags2[dialogTop++] = list[i];
            }
        }

        fadeTotal = 0;
        cursorX = visible;
        selectedIndex = 0;
        lastSelected = 0;

        buttons[0].setFrame(3 + screenOffsets[screenId2], 1);
        buttons[14].setFrame(2, -1);
        animFrame = sprites[24].getHeight();

        // Keeps the selection within the rows and scrolls so it is the last visible row. Example:
        // selection 5 with 4 visible rows gives first row 5 - 3 = 2.
        if (selectedIndex > dialogTop) {
            selectedIndex = 0;
        }
        if (selectedIndex > cursorX - 1) {
            fadeTotal = selectedIndex - (cursorX - 1);
        }

        flags = 0;
        textHeight2 = 0;
        scrollOffset = 0;
    }

    /**
     * Removes a matching row by copying each later entry one place down, then shrinks dialogTop
     * and reclamps the selection and scroll. The copy reads itemFlags2[dialogTop] on the last
     * pass, so the array needs a spare entry past the rows. If the item is absent, nothing
     * changes.
     */
    private static void removeItem(int item) {
        boolean found = false;
        for (int i = 0; i < dialogTop; ++i) {
            if (itemFlags2[i] == item) {
                itemFlags2[i] |= -2147483648;
                found = true;
            }
            if (found) {
                itemFlags2[i] = itemFlags2[i + 1];
            }
        }
        if (found) {
            --dialogTop;
            if (selectedIndex > dialogTop) {
                selectedIndex = 0;
            }
            if (selectedIndex > cursorX - 1) {
                fadeTotal = selectedIndex - (cursorX - 1);
            }
        }
    }
    /**
     * Advances the button animations, then reads one key unless a transition is running. Keys 1 or
     * 8 move up and 2 or 14 move down, within 0 to dialogTop - 1. Keys 18, 5 or 11 confirm the
     * current row. A redraw is requested on every call.
     */
    private static void updateSelection() {
        buttons[43].update(frameDelta);
        buttons[44].update(frameDelta);
        buttons[14].update(frameDelta);
        buttons[39].update(frameDelta);
        buttons[40].update(frameDelta);
        if (buttons[19] != null) {
            buttons[19].update(frameDelta);
        }

        needsRedraw = true;
        dialogOpen = false;
        if (menuDirection != 0) return;

        int max = -1;
        int input = highestPressedPrev();

        if (input == 1 || input == 8) {
            if (selectedIndex > 0) {
                --selectedIndex;
            }
        } else if (input == 2 || input == 14) {
            if (selectedIndex < dialogTop - 1) {
                ++selectedIndex;
            }
        }

        if (input == 18 || input == 5 || input == 11) {
            max = selectedIndex;
        }

        // Passes only when bit 31 is clear, so confirming a disabled row does nothing.
        if (max >= 0 && (itemFlags2[max] & 0x80000000) != Integer.MIN_VALUE) {
            selectedIndex = max;
            if (lastSelected != selectedIndex) {
                needsRedraw = true;
            }
            lastSelected = selectedIndex;
        }

        if (selectedIndex >= 0) {
            buttons[39].setFrame(14, 4);
            buttons[40].setFrame(15, 4);
        }

        // When all rows fit on screen, there is no scrolling.
        if (dialogTop < cursorX) return;

        if (listMode == 1) {
            // Each step moves one 26 pixel row, matching the row pitch in drawItems. The bound is
            // tested on the index already moved above, so a step that lands on the first or last
            // row leaves the offset unchanged.
            if (input == 1 || input == 8) {
                if (selectedIndex > 0) {
                    scrollOffset += 26;
                }
            } else if (input == 2 || input == 14) {
                if (selectedIndex < dialogTop - 1) {
                    scrollOffset -= 26;
                }
            }
            needsRedraw = true;
        }
    }

    /**
     * A non-zero mode with no transition starts a closing one. Opening and closing each finish
     * within a single call, leaving menuStep at 300 or 0. After closing, mode 4 requests
     * nextState, mode 1 requests state 4, and modes 2 and 3 store true or false in confirmFlag and
     * start reopening. Returns true whenever a step ran.
     */
    private static boolean handleTransition() {
        if (mode != 0 && menuDirection == 0) {
            menuDirection = -1;
        }
        if (menuDirection > 0) {
            menuStep += frameDelta;
            needsRedraw = true;
            buttons[0].update(frameDelta);
            menuStep = 300;
            menuDirection = 0;
            return true;
        } else if (menuDirection < 0) {
            menuStep -= frameDelta;
            needsRedraw = true;
            buttons[0].update(frameDelta);
            menuStep = 0;
            menuDirection = 0;
            buttons[0].setFrame(4, -1);
            if (mode == 4) {
                requestState(nextState);
            } else if (mode == 1) {
                requestState(4);
            } else if (mode == 2) {
                confirmFlag = true;
                menuDirection = 1;
            } else if (mode == 3) {
                confirmFlag = false;
                menuDirection = 1;
            }
            // mode is cleared after the dispatch so the same action is not taken again on the next
            // call.
            mode = 0;
            return true;
        }
        return false;
    }

    /**
     * Fills the 128 by 149 list area with color 0 only on screens 11, 12 and 13 or in sub-modes 6
     * and 7. Screens 6, 36 and 8 are never cleared, even in those sub-modes.
     */
    private static void clearPanel() {
        if (screenId2 != 6 && screenId2 != 36 && screenId2 != 8) {
            if (screenId2 == 11 || screenId2 == 12 || screenId2 == 13 || subMode == 6 || subMode == 7) {
                setClip(0, 0, 128, 149);
                graphics.setColor(0);
                fillRectOnScreen(0, 0, 128, 149);
            }
        }
    }

    /**
     * Draws the rows at x 64 with flags1 set to 3, so bit 2 centers the block vertically on y.
     * flags2 is 1, so side arrows appear around the selection, and there are no frame overrides.
     */
    private static void drawList(int y) {
        drawItems(64, y, 3, 1, 0);
    }

    /**
     * flags1 controls layout and is passed on to drawText. flags2 bits: 1 side arrows, 2 a one
     * pixel offset pass before each row, 4 and 16 animated markers, 8 check markers, 64 keeps the
     * row text's case. flags3 packs 4-bit frame overrides stored as frame plus one, with 0 meaning
     * default: bits 12 to 15 for bit 29 rows, 16 to 19 disabled, 20 to 23 unselected, 24 to 27
     * selected. Example: 0x30000 draws disabled rows with frame 2.
     */
    private static void drawItems(int x, int y, int flags1, int flags2, int flags3) {
        int stage = 0;
        if ((flags2 & 2) != 0) {
            stage = 1;
        }

        int baseX = x;
        int baseY = y;

        if ((flags1 & 2) == 2) {
            // Rows are 26 apart, so starting half a row higher per extra row centers the block on
            // y. Example: 4 visible rows sit at y - 39, y - 13, y + 13 and y + 39.
            baseY = y - ((dialogTop < cursorX ? dialogTop : cursorX) - 1) * 13;
        }

        if (screenId2 == 36) {
            baseY += scrollOffset;
        }

        int topY = baseY;

        if ((flags2 & 1) == 1) {
            textHeight2 = buttons[14].getSprite().getHeightAt(8);
            flags = buttons[14].getSprite().getTextWidth(8);
        } else {
            flags = buttons[14].getSprite().getTextWidth(8);
            textHeight2 = sprites[24].getHeight();
        }

        setClip(0, 0, 128, 149);

        for (int i = 0; i < dialogTop; ++i) {
            // Rows start at fadeTotal and wrap, and every row is drawn, not only cursorX of them.
            // Example: 5 rows with fadeTotal 2 give 2, 3, 4, 0, 1. An empty list skips the loop,
            // so the modulo never divides by 0.
            int idx = (fadeTotal + i) % dialogTop;
            if ((flags2 & 8) == 8) {
                baseX = x;
            }
            if (idx >= 0) {
                String text;
                if (currentMenu4 != null) {
                    text = getErrorText(itemFlags2[idx] & 0x0FFFFFFF);
                } else {
                    // Without a menu list, each row shows the labelId text followed by its
                    // one-based number.
                    text = getErrorText(labelId) + " " + (idx + 1);
                }

                if ((itemFlags2[idx] & 0x0FFFFFFF) == 75 && screenId2 == 6) {
                    text = "Conversations";
                }

                if ((flags2 & 64) != 64 && (itemFlags2[idx] & 1073741824) != 1073741824) {
                    text = text.toUpperCase();
                }

                sprites[24].setText(text);
                // Read right after setText so the width belongs to this row's text. Markers use it
                // to sit left of centered text.
                int textWidth = Sprite.measureLine();

                // Disabled rows are checked first, then the selected row (compared by its
                // unwrapped position i + fadeTotal), then the rest. Within each case a flags3
                // field overrides the default frame. Example: flags3 0x05000000 on a selected
                // plain row gives frame 4.
                if ((itemFlags2[idx] & (-2147483647 - 1)) == (-2147483647 - 1)) {
                    if ((flags2 & 2) == 2) {
                        sprites[24].setFrame(stage != 0 ? 8 : 2);
                    } else if ((flags3 & 983040) != 0) {
                        sprites[24].setFrame(((flags3 & 983040) / 65536) - 1);
                    } else {
                        sprites[24].setFrame(2);
                    }
                } else if (i + fadeTotal == selectedIndex) {
                    if ((itemFlags2[idx] & 1073741824) == 1073741824) {
                        sprites[24].setFrame(3);
                    } else if ((flags2 & 2) == 2) {
                        sprites[24].setFrame(stage != 0 ? 6 : 7);
                    } else if ((itemFlags2[idx] & 536870912) == 536870912) {
                        if ((flags3 & 61440) != 0) {
                            sprites[24].setFrame(((flags3 & 61440) / 4096) - 1);
                        } else {
                            sprites[24].setFrame(2);
                        }
                    } else {
                        if ((flags3 & 251658240) != 0) {
                            sprites[24].setFrame(((flags3 & 251658240) / 16777216) - 1);
                        } else {
                            sprites[25].setFrame(4);
                        }
                    }
                } else {
                    if ((itemFlags2[idx] & 1073741824) == 1073741824) {
                        sprites[24].setFrame(3);
                    } else if ((flags2 & 2) == 2) {
                        sprites[24].setFrame(stage != 0 ? 8 : 9);
                    } else if ((itemFlags2[idx] & 536870912) == 536870912) {
                        if ((flags3 & 61440) != 0) {
                            sprites[24].setFrame(((flags3 & 61440) / 4096) - 1);
                        } else {
                            sprites[24].setFrame(2);
                        }
                    } else {
                        if ((flags3 & 15728640) != 0) {
                            sprites[24].setFrame(((flags3 & 15728640) / 1048576) - 1);
                        } else {
                            sprites[25].setFrame(4);
                        }
                    }
                }

                // Markers sit half a row lower than the text; the shift is undone before drawText.
                if ((flags1 & 16) == 16) {
                    baseY += animFrame >> 1;
                }

                if ((itemFlags2[idx] & (-2147483647 - 1)) == (-2147483647 - 1)) {
                    if ((flags2 & 8) == 8) {
                        if ((flags1 & 1) == 1) {
                            sprites[11].draw(graphics, 6, baseX - (textWidth >> 1) - 10, baseY, 0);
                        } else if ((flags1 & 4) == 4) {
                            baseX += 5;
                            sprites[11].draw(graphics, 6, baseX, baseY, 0);
                            baseX += 10;
                        }
                    }
                } else {
                    if (i + fadeTotal == selectedIndex) {
                        int row = 0;
                        if ((flags2 & 1) == 1) {
                            // While buttons[39] reports active, static frames 19 and 20 are drawn
                            // instead. Otherwise the two buttons are moved beside the row and
                            // committed.
                            if (buttons[39].isActive()) {
                                // Side arrows are placed from the text width. A width of 100 puts
                                // the left one at 64 - 50 + 18 = 32 and the right one at 64 + 50 -
                                // 45 = 69, both 10 plus half the text height above the row.
                                row = 64 - (flags >> 1) + 18;
                                int iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                                sprites[22].draw(graphics, 19, row, iconY, 0);

                                row = 64 + (flags >> 1) - 45;
                                iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                                sprites[22].draw(graphics, 20, row, iconY, 0);
                            } else {
                                row = 64 - (flags >> 1) + 18;
                                int iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                                buttons[39].placeAt(row, iconY);

                                row = 64 + (flags >> 1) - 45;
                                iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                                buttons[40].placeAt(row, iconY);

                                buttons[39].commit();
                                buttons[40].commit();
                            }
                        }

                        if ((flags2 & 4) == 4) {
                            sprites[11].draw(graphics, 60 + (animFrame2 << 1), baseX, baseY, 0);
                        }

                        if ((flags2 & 16) == 16) {
                            // With only one row, the marker uses fixed frame 59 instead of the
                            // animated frame.
                            sprites[11].draw(graphics, (dialogTop > 1) ? (60 + (animFrame2 << 1)) : 59, 64, baseY, 0);
                        }

                        if ((flags2 & 8) == 8) {
                            if ((flags1 & 1) == 1) {
                                sprites[11].draw(graphics, ((itemFlags2[idx] & 536870912) == 536870912) ? 6 : 5, baseX - (textWidth >> 1) - 10, baseY, 0);
                            } else if ((flags1 & 4) == 4) {
                                // With flags1 bit 4, the marker is drawn 5 pixels in and the text
                                // starts 15 pixels right of the row's x. flags2 bit 8 resets baseX
                                // for each row.
                                baseX += 5;
                                sprites[11].draw(graphics, ((itemFlags2[idx] & 536870912) == 536870912) ? 6 : 5, baseX, baseY, 0);
                                baseX += 10;
                            }
                        }
                    } else {
                        if ((flags2 & 1) == 1) {
                            int row = 64 - (flags >> 1) + 18;
                            int iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                            sprites[22].draw(graphics, 19, row, iconY, 0);

                            row = 64 + (flags >> 1) - 45;
                            iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                            sprites[22].draw(graphics, 20, row, iconY, 0);
                        }

                        if ((flags2 & 8) == 8) {
                            if ((flags1 & 1) == 1) {
                                sprites[11].draw(graphics, ((itemFlags2[idx] & 536870912) == 536870912) ? 6 : 5, baseX - (textWidth >> 1) - 10, baseY, 0);
                            } else if ((flags1 & 4) == 4) {
                                baseX += 5;
                                sprites[11].draw(graphics, ((itemFlags2[idx] & 536870912) == 536870912) ? 6 : 5, baseX, baseY, 0);
                                baseX += 10;
                            }
                        }
                    }
                }

                // Special rows other than item 66 get images[1] drawn 8 pixels above the row.
                if ((itemFlags2[idx] & 1073741824) == 1073741824 && (itemFlags2[idx] & 268435455) != 66) {
                    Ui.draw(graphics, images[1], baseY - 8);
                }

                if ((flags1 & 16) == 16) {
                    baseY -= animFrame >> 1;
                }

                sprites[25].drawText(
                        graphics,
                        text.toUpperCase(),
                        baseX + (stage != 0 ? 1 : 0),
                        (baseY + (stage != 0 ? 1 : 0)) - 2,
                        flags1
                );
            }

            // with flag 2 each row is drawn twice: first offset by one pixel, then in place
            if (stage != 0) {
                stage = 0;
                --i;
            } else {
                if ((flags2 & 2) == 2) {
                    stage = 1;
                }
                // Rows are 26 pixels apart; the offset pass skips this step so both passes share
                // one row.
                baseY += 26;
            }
        }

        setClip(0, 0, 128, 149);

        // After the loop, baseY is one row past the last, so baseY - 26 is the last row. The down
        // arrow goes below it when the selection is not last and there are more than 2 rows.
        if (selectedIndex != dialogTop - 1 && dialogTop > 2) {
            int arrowY = (baseY - 26) - 10 + sprites[22].getHeightAt(20);
            buttons[43].placeAt(64, arrowY);
            buttons[43].commit();
        }

        // The up arrow goes above the first row's position when the selection is not first and
        // there are more than 2 rows.
        if (selectedIndex != 0 && dialogTop > 2) {
            int arrowY = topY - 6 - sprites[22].getHeightAt(20);
            buttons[44].placeAt(64, arrowY);
            buttons[44].commit();
        }

        if ((flags2 & 32) == 32) {
            return;
        }
    }

}
