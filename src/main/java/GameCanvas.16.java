/*
 * Runs one frame-driven game screen on a MIDP Canvas, keeping all of its state in static fields
 * that runPhase reads and writes. Each call handles one step, chosen by its phase number. Phase 0
 * prepares soft keys, button positions and pending triggers. Phase 1 advances the frame: secret
 * key sequences, pause requests, entity or script updates, slide transitions, per-gameState logic
 * and the queued-key drain. Phase 2 paints what phase 1 left behind. Update code sets
 * actionPending, actionDone and needsRedraw, and the draw code reads and clears them, so a change
 * is repainted in full while idle frames refresh only a small strip. Phases 4 and 5 switch
 * inputActive off and on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable
{

    private static int defaultScreen;
    public static int screenId2;
    private static int frameCounter;
    private static boolean paused2;
    public static int frameCount;
    private static int itemCount;

    private static boolean gameOver;
    
    private static int[] colorTable;
    private static int[] defaultItems;
    private static int[] activeCode;
    private static boolean dirty2;
    private static boolean pendingFlag;

    private static byte[][] tileData;
     
    private static short[][] layoutData;
    private static int[] cellFlags;

    private static int[] intTable;
    private static int[] cacheBuffer;

    private static int[] boundsX;
    private static int[] offsetsY;
    private static int[] colorIds;
    private static int[] heights;
    private static int[] frames;
    private static int[] cellFlags2;

    private static int storedIndex;
    private static int fadeTotal;
    private static int mode;

    private static int flags;

    private static boolean actionPressed;
    private static int scrollOffset;
    private static boolean activated;
    private static boolean busy;
    private static String messageText;
    private static boolean worldDirty;
    private static boolean overlayVisible;
    private static byte[] recordData;
    private static byte[] recordBackup;
    private static boolean[] switchFlags;
    
    public static boolean dirty;
    public static boolean cursorDirty;
    
    private static boolean bonusUnlocked;
    private static boolean confirmShown;
    
    private static int lineBottom;

    private static boolean optionsOpen;
    /**
     * Set by the update whenever visible content changes, and cleared by the draw pass. In states
     * 1 and 7 it chooses a full repaint over refreshing only the bottom strip.
     */
    private static boolean actionPending;
    /**
     * In state 7 it also tells the draw pass to repaint the world under the menu. In state 1 it
     * keeps world repaints going for one more draw after actionPending is cleared.
     */
    private static boolean actionDone;
    public static boolean drawOverlay;

    private static byte[] audioBuffer;

    private static int itemCount2;
    private static int itemIndex;
    
    private static int itemSpacing;
    public static int currentIndex;
    
    /**
     * Dialogue panel phase for state 1: 3 while the opening animation of buttons[1] plays, 2 while
     * text pages are shown, 1 while the closing animation plays, and 0 once the panel is closed.
     */
    private static int pageState;
    private static int highlightMin;
    
    private static int charWidth;
    private static int charBase;

    /**
     * Current top y of the option list in state 7. It is eased each frame toward scrollTarget, and
     * 119 is the top of the list window, which ends at 189.
     */
    private static int cursorX2;
    
    private static int textLeft;
    /**
     * Wanted top y of the option list. Scrolling up caps it at 119. Scrolling down never lets the
     * bottom of the list rise above 189.
     */
    private static int scrollTarget;
    
    /**
     * Set to 500 on each menu mode switch and counted down by frameDelta to 0. The blinking prompt
     * in state 7 appears only after it reaches 0.
     */
    private static int fadeTimer;
    /**
     * Milliseconds since the last scroll request, capped at 1000. It scales the easing speed of
     * cursorX2, so a scroll starts slowly and speeds up.
     */
    private static int animTimer;

    private static int focusIndex;
    /**
     * True when the wrapped option texts are taller than the 70 px window (119 + textHeight >
     * 189). It enables scrolling of cursorX2 and the arrow indicators.
     */
    private static boolean hasMoreOptions;
    
    private static String currentText;
    private static short[] frameData;

    private static Actor2 currentDisplay;
    
    private static boolean loadingFlag;

    public static int baseIndex;
    private static int cursorIndex;

    /**
     * Index into itemOrder of the highlighted option. It is reset to 0 each time menuMode enters
     * 2.
     */
    private static int activeIndex;

    /**
     * Phase cycle of state 7: 0 shows the current line, 1 waits out delayB and then delayA, 2 lets
     * the player pick an option, and 3 waits again before returning to 0.
     */
    private static int menuMode;
    private static int itemFlags;

    private static int bestScore;
    /**
     * Summed height of all wrapped option texts plus 1 px between neighbours. It is rebuilt
     * whenever the option list is loaded.
     */
    private static int textHeight;

    /**
     * Counters for the three outcomes of choosing an option in menuMode 2, bumped in the count
     * comparison below.
     */
    private static int failCount, otherCount, errorCount;

    /**
     * 700 ms countdown started when a result page is loaded while isHoldingKey is set. When it
     * expires, setMenu(16, false) is called.
     */
    private static int delayTimer;
    /**
     * Milliseconds accumulated after exitPending is set. The exit or award happens only once this
     * reaches 1000.
     */
    private static int animTick;
    
    /**
     * Once set, the listReady block runs every frame until the delayed exit fires.
     */
    private static boolean exitPending;
    /**
     * Reset to 0 after a choice. While below 6000, state 7 keeps requesting redraws.
     */
    private static int idleTicks;
    /**
     * Cleared on every menu mode change, so that the next frame reloads the page text or rebuilds
     * the option list exactly once.
     */
    private static boolean listReady;
   
    private static boolean locked;
    
    private static boolean isMenuOpen;
    private static boolean isHoldingKey;
    
    /**
     * Text ids read from column 4 of the current page, one per option.
     */
    private static int[] itemIds;
    /**
     * Maps display position to option index. It is filled as the identity 0..n-1 when the list is
     * built, and every lookup goes through it.
     */
    private static int[] itemOrder;
    
    private static String coinLabel;
    
    private static MenuModel currentPage;
    private static int layoutMode;
    private static int barSide;
 
    private static int barHeightA;
    private static int barHeightB;
    
    public static Actor2 player;
    /**
     * Milliseconds into the current line or list display, capped at 400. Until it reaches 400,
     * confirm presses fall through to the navigation branch, so a choice cannot be made during the
     * intro.
     */
    private static int menuAnim;
    
    private static boolean promptShown;
    
    private static int popupHeight;
    
    /**
     * Two key-code sequences. keySeqAPos and keySeqBPos record how many keys of each have been
     * matched in a row.
     */
    private static int[] keySeqA;
    private static int[] keySeqB;
    private static int keySeqAPos;
    private static int keySeqBPos;
    
    public static boolean soundToggle;
    
    private static byte[] mapData;
    private static int scriptPos;
    private static int loopCount;
    static Actor2[] entityList;
   
    private static MenuModel[] bars;
    static Actor2 hero;
    static Actor2 player2;
    /**
     * 0 means entities update each frame and queued keys are drained. 1 means stepScript runs
     * instead, and several draw steps are limited by the current script byte.
     */
    static int busyFlag;
    
    private static boolean blinkPhase;
  
    private static boolean redrawRequired;

    private static short frameSkip;
    private static boolean isPreviewing;

    public static Sprite[] sprites;
    
    /**
     * Countdown in milliseconds. When it crosses zero in state 0, triggerObject(hintTarget) fires
     * once, because the timer then stays at or below zero.
     */
    private static int hintTimer;
    private static int hintTarget;

    private static boolean awardedFlag;
    private static int currentMenu;
    private static boolean forceMenu;

    /**
     * Trigger id saved for phase 0 to replay; -1 means none is pending.
     */
    private static int boundValue;
    private static boolean reviewing;
    
    public static boolean autoAdvance;
    
    private static String currentLine;
    /**
     * Up to 10 recent lines, with entry 0 the newest. choiceValues holds a parallel pair for each
     * line: a tint code and a flag.
     */
    private static String[] historyLines;
    
    private static int[][] choiceValues;
    
    private static boolean needsRedraw;

    public static int animOffset;
    
    public static boolean forceExit;
    
    private static boolean inItemMenu;
    private static boolean blinkToggle;
    /**
     * Number of white flashes still to draw. One is shown only on every other draw pass.
     */
    private static int flashTimer;
    private static boolean pauseRequested;
    private static int lockTimer;
    public static int hintCount;

    public static boolean debugFlag;
    
    private static Actor[] buttons;
    /**
     * The update handles 0 (world), 1 (dialogue panel), 7 (conversation menu) and 8 (minigame).
     * The draw pass also handles 5 and 6, which only repaint the world.
     */
    public static int gameState;
    private static int lastKey;
    
    private static int frameTimer;
    private static int cooldown;
    private static boolean inventoryOpen;
    private static boolean isFocusSwap;

    private static int animProgress;
    /**
     * Drives screen transitions. 1 slides in over 500 ms and then becomes 3; 2 slides out over 500
     * ms and then becomes 0. Values 1 to 3 also draw letterbox bars outside states 1 and 7.
     */
    private static int difficulty;
    private static boolean bonusRound;
  
    /**
     * Row 0 describes the notice drawn while effectsOff is set. [0] selects the title and layout,
     * and [1] to [3] are text ids combined into the body and detail.
     */
    private static int[][] actionQueue;
    private static boolean effectsOff;
    
    /**
     * Millisecond waits used in menuMode 1 and 3. delayB always drains before delayA starts
     * counting.
     */
    private static int delayA;
    private static int delayB;
    /**
     * Target point for the distance indicator. A value of -1 in either coordinate hides the
     * indicator.
     */
    private static int targetX;
    private static int targetY;
    
    /**
     * Ten key ids waiting to be pressed, with -1 marking an empty slot. One is taken per frame
     * while busyFlag is 0.
     */
    private static int[] queueSlots;
    
    public static boolean inputActive;
    private static int overlayMask;
    
    private static boolean drawPending;
    public static int areaIndex;

    /**
     * Once true, the per-area preload in phase 1 is skipped.
     */
    public static boolean gridSaved;
    
    private static boolean overlaySuppressed;
    
    /**
     * For each areaIndex, how many Actor.preload calls are made, with ids from 0 up to width - 1.
     */
    public static final int[] gridWidths;

    /**
     * Animation ids for buttons[1], indexed first by pageState and then by the speaker's facing.
     */
    private static int[][] cursorRows;

    /**
     * Graphics context that every draw helper here uses. Phase 2 swaps in grSprite when drawFlags
     * has bit 2 set.
     */
    public static Graphics gr = null;
    private static Graphics grSprite = null;
    private static int screenWidth = 128;

    /**
     * Milliseconds since the previous update. Every timer in this class advances by it.
     */
    static int frameDelta;

    /**
     * Bit 2 makes phase 2 only switch gr to grSprite and skip all other drawing.
     */
    private static int drawFlags;

    /**
     * Each phase number is tested in its own if, so a call runs exactly one block. Numbers other
     * than 0, 1, 2, 4 and 5 do nothing.
     */
    private static void runPhase(int phase)
    {
        int key;

        if (phase == 0) {

            // The second soft key gets 5 only while difficulty is 3, which is the held letterbox
            // state; otherwise it gets -1.
            if (difficulty == 3) {
                setSoftKeys(-2, 5, false);
            } else {
                setSoftKeys(-2, -1, false);
            }

            // Assigns the same array reference, so later writes through activeCode change
            // colorTable too.
            activeCode = colorTable;
            buttons[43].setPosition(59, 136);
            buttons[44].setPosition(59, 69);

            // Replays a trigger left pending and then clears it, so it fires at most once per
            // saved value.
            if (boundValue != -1) {
                triggerObject(boundValue);
                boundValue = -1;
            }

            // Re-applies the remembered menu when awardedFlag was set earlier, for example by
            // phase 5.
            if (awardedFlag) {
                setMenu(currentMenu, forceMenu);
            }
        }

        if (phase == 1) {

            // Two key sequences; completing the first one skips the second check this frame
            cheatCheck: {
                // A result of -1 counts as no key this frame, so it neither advances nor resets
                // either sequence. Any other wrong key sends that sequence back to its start.
                if ((key = highestPressedPrev()) == keySeqA[keySeqAPos]) {

                    keySeqAPos++;
                    // On completion the position wraps to 0, mode becomes 2 and status text 79 is
                    // shown. The labelled break keeps that same key from also advancing sequence
                    // B.
                    if (keySeqAPos == keySeqA.length) {
                        keySeqAPos = 0;
                        mode = 2;
                        setStatusText(getErrorText(79));
                        break cheatCheck;
                    }

                } else if (key != -1) {
                    keySeqAPos = 0;
                }

                if (key == keySeqB[keySeqBPos]) {
                    keySeqBPos++;
                    if (keySeqBPos == keySeqB.length) {

                        keySeqBPos = 0;
                        // Completing sequence B flips soundToggle and shows status text 80.
                        soundToggle = !soundToggle;
                        mode = 2;
                        setStatusText(getErrorText(80));
                    }
                } else if (key != -1) {
                    keySeqBPos = 0;
                }
            }

            key = highestPressedPrev();
            // A menu result of -2 or key 19 opens state 11. This is skipped while state 7 is
            // reviewing in menuMode 2, because there the menu consumes those inputs.
            int si = pollMenuState();
            if ((si == -2 || key == 19)
                    && (gameState != 7 || (!reviewing || menuMode != 2))) {

                // In the world with no script running, movement is halted before switching state.
                if (gameState == 0 && busyFlag != 1) {
                    Actor2.stopMovement();
                }

                isPreviewing = true;
                requestState(11);
            }

            // A menu result of 5 clears the cooldown, raises forceExit and returns the hero to its
            // home state.
            if (si == 5) {

                cooldown = 0;
                forceExit = true;
                hero.setState(hero.homeState);
            }

            // Cleared every frame, so the overlay bar is drawn only if something sets it again
            // before the draw pass.
            drawOverlay = false;

            switch (busyFlag) {
                case 0:

                    // Update every interactive object
                    if (loopCount <= 0) {

                        for (int i = 0; i < entityList.length; i++) {
                            Actor2.updateEntity(entityList[i]);
                        }
                    }

                    break;

                case 1:
                    stepScript();
                    break;
            }

            // Animate transitions

            switch (difficulty) {

                case 1:

                    // The fifth argument is per-mille progress: after 250 ms, 250 * 1000 / 500 =
                    // 500. Going past 500 ms ends the slide and holds difficulty 3.
                    if ((animProgress += frameDelta) > 500) {
                        difficulty = 3;
                    } else {
                        interpolate(new int[2], 0, 0, 128, 0, (animProgress * 1000) / 500);
                    }
                    break;

                case 2:

                    // Same timing as the slide-in, but from x 128 back to 0, ending in difficulty
                    // 0.
                    if ((animProgress += frameDelta) > 500) {
                        difficulty = 0;
                    } else {
                        interpolate(new int[2], 128, 0, 0, 0, (animProgress * 1000) / 500);
                    }
                    break;
            }

            // The action queue runs in states 0 and 8, or in any state except 1 while effectsOff
            // is set. Under a script it runs only when the current script byte is 0xa9.
            if (gameState == 0 || gameState == 8 || effectsOff) {

                if (gameState != 1) {

                    if (busyFlag != 1 || (scriptPos >= 0 && mapData != null && (mapData[scriptPos] & 0xff) == 0xa9)) {

                        // Run through game action list
                        updateActionQueue();
                    }
                }
            }
            
            switch (gameState) {
                case 0:

                    // While a notice is up, world logic pauses unless a repaint was requested.
                    if (effectsOff && !actionPending) {
                        break;
                    }

                    // Any exception from Actor.isPlaying or setMenu is swallowed, so a failure
                    // here never stops the frame.
                    try {
                        if (awardedFlag && !Actor.isPlaying(0)) {
                            setMenu(currentMenu, forceMenu);
                        }
                    } 
                    catch (Exception ex) {
                    }
                    
                    Actor2.updateVisible();

                    if (buttons[36] != null) {
                        buttons[36].update(frameDelta);
                    }

                    if (promptShown) {
                        buttons[9].update(frameDelta);
                    }
                    
                    buttons[17].update(frameDelta);

                    // Once its animation finishes, buttons[17] is parked off screen and its draw
                    // flag is cleared.
                    if (cursorDirty && buttons[17].isFinished()) {
                        buttons[17].setPosition(-100, -100);
                        cursorDirty = false;
                    }

                    if (hintTimer > 0) {
                        if ((hintTimer -= frameDelta) <= 0) {
                            triggerObject(hintTarget);
                        }
                    }

                    break;

                case 1:

                    if (bonusRound) {
                        updateAnimation(543, 544, -20, -30);
                    }

                    // The speaker's facing picks the column of cursorRows, so the panel animation
                    // matches the direction the speaker looks.
                    int selection = currentDisplay.getFacing();

                    inventoryOpen = false;

                    // When the opening animation of pageState 3 finishes, the panel moves to 2 and
                    // switches to the row for that state.
                    if (pageState == 3 && buttons[1].isFinished()) {

                        pageState = 2;
                        buttons[1].setAnimation(cursorRows[pageState][selection], 1);

                    } else if (pageState == 1 && buttons[1].getAnimation() != cursorRows[pageState][selection]) {

                        // In the closing state the animation is set once. After that, getAnimation
                        // matches and the next branch waits for it to finish.
                        buttons[1].setAnimation(cursorRows[pageState][selection], 1);

                    } else if (pageState == 1 && buttons[1].isFinished()) {

                        pageState = 0;
                        currentText = null;
                        currentIndex = -1;
                        currentDisplay = null;

                        // Closing returns to the state saved in lastKey. The check is still true
                        // here because this case runs only in state 1.
                        if (gameState == 1) {
                            changeState(lastKey);
                            isFocusSwap = false;
                        }

                    } else if (gameState == 1 && (busyFlag != 1 || isFocusSwap)) {

                        // Confirm keys 5 or 11 page through the text unless loadingFlag is set.
                        // With itemCount2 at 3, itemIndex goes 0, 1, 2, and a press on page 2
                        // switches pageState 2 to 1 to start closing.
                        if ((isPressedPrev(5) || isPressedPrev(11)) && !loadingFlag) {

                            actionPressed = false;
                            openMenu(19);

                            if (itemIndex != itemCount2 - 1) {
                                openMenu(19);
                                itemIndex++;
                            } else if (pageState == 2) {
                                pageState = 1;
                            }
                        }
                    }

                    buttons[1].update(frameDelta);
                    Actor2.updateVisible();

                    cursorDirty = false;
                    break;

                case 7:

                    // Snapshots of the mode and highlight, compared at the end of the case to
                    // decide whether a redraw is needed.
                    int oldPauseState = menuMode;
                    int selectedIndex = activeIndex;

                    // While a result page is held, the 700 ms delayTimer is drained here, and when
                    // it runs out setMenu(16, false) is called.
                    if (delayTimer > 0 && isHoldingKey && (delayTimer -= frameDelta) <= 0) {

                        delayTimer = 0;
                        setMenu(16, false);
                    }

                    // lockTimer counts frames, not milliseconds. Each remaining frame forces a
                    // redraw.
                    if (lockTimer > 0) {
                        needsRedraw = true;
                        lockTimer--;
                    }

                    if (pauseRequested) {
                        needsRedraw = true;
                    }

                    int choice = -1;

                    if (menuMode == 0) {

                        // A line can be dismissed only once any held-key delay has run out.
                        if ((isPressedPrev(5) || isPressedPrev(11)) && (delayTimer <= 0 || !isHoldingKey)) {
                            choice = 0;
                            confirmShown = false;
                        }

                    } else if (menuMode == 2) {

                        if ((isPressedPrev(5) || isPressedPrev(11)) && !reviewing) {

                            // Select from menu
                            choice = activeIndex;

                        } else if (isPressedPrev(18)) {

                            // Key 18 only clears actionPressed; it makes no choice.
                            if (itemIds == null) {
                                choice = -1;
                            }

                            actionPressed = false;

                        } else {
                            choice = -1;
                        }

                        // A valid choice loads its text id through itemOrder. Under autoAdvance
                        // the next id is used, for example 300 becomes 301.
                        if (choice >= 0 && choice < currentPage.getOptionCount()) {

                            activeIndex = choice;
                            int textId = itemIds[itemOrder[choice]];

                            if (autoAdvance) {
                                textId++;
                            }

                            currentLine = getErrorText(textId);
                        }
                    }

                    // Reviewing or holding a key forces a full repaint every frame, with the world
                    // included only while holding.
                    if (reviewing || isHoldingKey) {
                        itemFlags = 0;
                        actionPending = true;
                        actionDone = isHoldingKey;
                    }

                    // autoAdvance skips the wait for a confirm press and moves straight on to the
                    // waiting mode 1.
                    if (menuMode == 0 && autoAdvance) {

                        menuMode = 1;
                        actionPending = true;
                        actionDone = true;

                    } else if (choice < 0 && (!isPressedPrev(5) && !isPressedPrev(11) || reviewing) || menuAnim < 400) {

                        // Back (keys 3 or 10) in menuMode 2 moves to mode 3, which waits and then
                        // returns to showing the current line.
                        if (!reviewing && (isPressedPrev(3) || isPressedPrev(10))) {

                            // Back
                            if (menuMode == 2) {
                                menuMode = 3;
                            }
                            actionPending = true;
                        } else if (activeIndex > 0 && (isPressedPrev(1) || isPressedPrev(8))) {

                            // Up
                            if (!locked) {
                                // Moving up raises scrollTarget by the height of the newly
                                // selected option plus 1 px, capped at 119 so the first option
                                // never drops below the window top.
                                if (menuMode == 2) {

                                    openMenu(19);

                                    activeIndex--;
                                    currentPage.select(itemOrder[activeIndex]);

                                    if (hasMoreOptions) {

                                        String te = getErrorText(itemIds[itemOrder[activeIndex]]);

                                        String te2 = wrapLines(sprites[23], te, 120);
                                        sprites[23].measureText(te2);

                                        scrollTarget += Sprite.getTextHeight() + 1;
                                        animTimer = 0;

                                        if (scrollTarget > 119) {
                                            scrollTarget = 119;
                                        }
                                    }

                                    actionPending = true;
                                    actionDone = false;
                                }
                            }
                        } else if (activeIndex < currentPage.getOptionCount() - 1 && (isPressedPrev(2) || isPressedPrev(14))) {

                            // Down
                            if (!locked) {
                                if (menuMode == 2) {

                                    openMenu(19);

                                    activeIndex++;
                                    currentPage.select(itemOrder[activeIndex]);

                                    // Scrolling down uses the height of the option just left,
                                    // which is the one scrolling out above.
                                    if (hasMoreOptions) {

                                        String te2 = getErrorText(itemIds[itemOrder[activeIndex - 1]]);
                                        String te = wrapLines(sprites[23], te2, 120);

                                        sprites[23].measureText(te);

                                        scrollTarget -= Sprite.getTextHeight() + 1;
                                        animTimer = 0;

                                        // Keeps the list bottom at the window bottom. With
                                        // scrollTarget 100 and textHeight 80 the bottom is 180, so
                                        // 9 is added and scrollTarget becomes 109.
                                        if (scrollTarget + textHeight < 189) {
                                            scrollTarget += 189 - (scrollTarget + textHeight);
                                        }
                                    }

                                    actionPending = true;
                                    actionDone = false;
                                }
                            }

                        } else if (isPressedPrev(13) && blinkPhase) {

                            // Key 13 during blinkPhase starts the bonus minigame with
                            // gestureProgress at gestureMin.
                            Actor2.gestureProgress = Actor2.gestureMin;
                            
                            bonusRound = true;
                            prepareBonusRound();

                            changeState(8);
                        }
                    } else {

                        // A message has been selected
                        if (currentLine != historyLines[0]) {

                            openMenu(19);

                            if (reviewing) {
                                itemFlags = 0;
                            }

                            String te = currentLine;
                            // The speaker code sets the stored tint: 99 gives 0, -999 keeps -999,
                            // and any other value gives 1.
                            int ia = currentPage.resolveSpeaker(23, Actor2.currentSpeaker);

                            boolean bk = (itemFlags == 0 || menuMode == 2) ? true : false;

                            // When reviewing in menuMode 2, only the text of the newest entry is
                            // replaced and nothing is shifted.
                            boolean hh = (!reviewing || menuMode != 2) ? false : true;

                            if (hh) {
                                historyLines[0] = te;
                            } else {

                                // Push the line onto the front of the history
                                String[] temp = new String[10];
                                int[][] temp2 = new int[10][2];

                                temp[0] = te;
                                int tint = -999;
                                if (ia == 99) {
                                    tint = 0;
                                } else if (ia != -999) {
                                    tint = 1;
                                }

                                temp2[0][0] = tint;
                                temp2[0][1] = bk ? 1 : 0;

                                int x2 = 0;
                                while (x2 < 9 && historyLines[x2] != null) {
                                    temp[x2 + 1] = historyLines[x2];
                                    temp2[x2 + 1][0] = choiceValues[x2][0];
                                    temp2[x2 + 1][1] = choiceValues[x2][1];
                                    x2++;
                                }

                                historyLines = temp;
                                choiceValues = temp2;

                            }

                            if (!reviewing && autoAdvance) {
                                autoAdvance = false;
                            }

                            // Only a choice past the first option adds a 1000 ms pause before the
                            // next mode change.
                            if (choice > 0) {
                                delayB = 1000;
                            }
                        }


                        if (menuMode == 0) {
                            // After a line, the menu goes to mode 1 when the page has options, or
                            // to mode 3 otherwise. The wait is 500 ms, or 0 while reviewing.
                            delayA = reviewing ? 0 : 500;

                            menuMode = 3;

                            if (currentPage.getOptionCount() > 0) {
                                menuMode = 1;
                            }

                        } else if (menuMode == 2) {

                            if (autoAdvance) {
                                autoAdvance = false;
                            }

                            // Column 7 holds a count for each option. A negative count for the
                            // chosen option goes to failCount. Otherwise, with counts {2, 5, 1},
                            // choosing 2 meets a larger count and goes to otherCount. Choosing 5
                            // reaches the last option with none larger and goes to errorCount.
                            // Choosing a zero count leaves coinLabel empty.
                            int[] counts = currentPage.getColumn(7);

                            if (counts[itemOrder[activeIndex]] < 0) {

                                openMenu(18);
                                failCount++;
                                coinLabel = getErrorText(frameSkip_random(425, 427));
                            } else {

                                int qty = currentPage.getOptionCount();
                                for (int zen = 0; zen < qty; zen++) {

                                    if (counts[itemOrder[activeIndex]] == 0) {

                                        coinLabel = "";
                                    } else if (counts[zen] > counts[itemOrder[activeIndex]]) {

                                        openMenu(28);
                                        otherCount++;
                                        coinLabel = getErrorText(frameSkip_random(423, 424));
                                        break;

                                    } else if (zen == qty - 1) {

                                        openMenu(28);
                                        errorCount++;
                                        coinLabel = getErrorText(frameSkip_random(428, 431));
                                    }
                                }
                            }

                            // Committing a choice resets idleTicks, waits 500 ms in mode 3, ends
                            // reviewing and hands the option to currentPage.choose.
                            idleTicks = 0;
                            delayA = 500;

                            menuMode = 3;
                            reviewing = false;

                            currentPage.choose(itemOrder[activeIndex]);
                            scrollOffset = 0;
                        }

                        actionPending = true;
                        actionPressed = false;
                    }


                    if (menuMode == 0) {

                        // The line intro runs for 400 ms. At the end, bestScore is recomputed once
                        // from the speaker.
                        if ((menuAnim += frameDelta) > 400) {

                            menuAnim = 400;
                            bestScore = currentPage.resolveSpeaker(23, Actor2.currentSpeaker);
                        }

                        buttons[2].update(frameDelta);

                        if ((fadeTimer -= frameDelta) < 0) {
                            fadeTimer = 0;
                        }

                    } else if (menuMode == 1) {

                        if (delayB > 0) {
                            delayB -= frameDelta;
                        } else if (delayA > 0) {
                            delayA -= frameDelta;
                        } else {

                            menuMode = 2;

                            fadeTimer = 500;

                            scrollTarget = 119;
                            cursorX2 = 119;

                            listReady = false;

                            activeIndex = 0;
                            menuAnim = 0;

                            actionPending = true;
                            actionDone = true;
                        }

                    } else if (menuMode == 2) {

                        if ((menuAnim += frameDelta) > 400) {

                            menuAnim = 400;
                            bestScore = currentPage.resolveSpeaker(23, Actor2.currentSpeaker);
                        }

                        buttons[2].update(frameDelta);

                        if ((fadeTimer -= frameDelta) < 0) {
                            fadeTimer = 0;
                        }

                        // Eases cursorX2 toward scrollTarget while the list is taller than the
                        // window.
                        if (hasMoreOptions && cursorX2 != scrollTarget) {

                            if ((animTimer += frameDelta) > 1000) {
                                animTimer = 1000;
                            }

                            // Scroll towards the selected item
                            final int plus = (scrollTarget - cursorX2 < 0) ? -1 : 1;

                            // speed2 is animTimer scaled to 0..256; for example 500 ms gives 128.
                            // The step is the remaining gap times that factor passed through
                            // fromFixed. A step that rounds to 0 still moves 1 px, so the scroll
                            // always ends.
                            int speed2 = (animTimer << 8) / 1000;

                            int heightDelta = speed2 * (scrollTarget - cursorX2);
                            heightDelta = fromFixed(heightDelta);

                            if (heightDelta != 0) {
                                cursorX2 += heightDelta;
                            } else {
                                cursorX2 += plus;
                            }

                            // Stop on overshoot
                            if (plus != ((scrollTarget - cursorX2 < 0) ? -1 : 1)) {
                                cursorX2 = scrollTarget;
                            }
                        }


                    } else if (menuMode == 3) {

                        if (delayB > 0) {
                            delayB -= frameDelta;
                        } else if (delayA > 0) {
                            delayA -= frameDelta;
                        } else {

                            // The waits are over, so the menu returns to showing the current line
                            // and reloads it next frame.
                            menuMode = 0;

                            fadeTimer = 500;

                            listReady = false;
                            menuAnim = 0;
                        }

                        actionPending = true;
                        actionDone = true;
                    }

                    // Runs once after each mode change, because listReady is set at the end, or
                    // every frame during a pending exit.
                    if (!listReady || exitPending) {

                        boolean hit2 = currentPage.isReady();

                        // The page has no more text and no options, so the conversation ends. It
                        // either waits to exit, loads a result page, or starts the bonus minigame.
                        if (exitPending || (!hit2 && currentPage.getOptionCount() <= 0)) {

                            if (isHoldingKey && !hit2 || exitPending) {

                                exitPending = true;

                                if (animTick >= 1000) {

                                    // The slot is awarded when gestureProgress reaches gestureMax,
                                    // or passes half of it with at least one hit. With gestureMax
                                    // 100, 60 with a hit qualifies but 40 does not.
                                    if (cursorIndex != -1 && (Actor2.gestureProgress >= Actor2.gestureMax || (Actor2.gestureHits > 0 && Actor2.gestureProgress > Actor2.gestureMax >> 1))) {

                                        if (handleMenuInput(false, false) == 3) {

                                            openMenu(39);
                                            setFlag(cursorIndex);
                                            cursorIndex = -1;

                                            changeState(0);
                                        }

                                    } else {
                                        changeState(0);
                                    }

                                } else {
                                    animTick += frameDelta;
                                }

                            } else if (!isMenuOpen) {

                                isHoldingKey = true;

                                // Pick the page that matches the gesture result
                                if (Actor2.gestureProgress < Actor2.gestureMin) {
                                    currentPage.pageIndex = baseIndex + 1;
                                } else if (Actor2.gestureProgress >= Actor2.gestureMax) {
                                    currentPage.pageIndex = baseIndex + 2;
                                } else if (Actor2.gestureHits > 0) {
                                    currentPage.pageIndex = baseIndex + 3;
                                } else {
                                    currentPage.pageIndex = baseIndex + 4;
                                }

                                currentPage.loadPage(currentPage.pageIndex);

                                // If the loaded page is not ready on its own, it is advanced once
                                // so that getTextId has an entry to show.
                                if (!currentPage.isReady()) {
                                    currentPage.advance();
                                }

                                currentText = getErrorText(currentPage.getTextId());
                                delayTimer = 700;

                            } else {
                                bonusRound = true;
                                changeState(8);
                            }

                        } else {

                            // In the line modes, the page steps to its next entry when needed, and
                            // that text becomes both currentText and currentLine.
                            if (menuMode == 0 || menuMode == 3) {

                                if (!hit2) {
                                    currentPage.advance();
                                }

                                currentText = getErrorText(currentPage.getTextId());
                                currentLine = currentText;

                            } else if (menuMode == 2 || menuMode == 1) {

                                // Rebuilds the option list: ids from column 4, an identity order,
                                // and the total wrapped height with 1 px gaps.
                                itemIds = currentPage.getColumn(4);

                                int optionCount;

                                if ((optionCount = currentPage.getOptionCount()) > 0) {

                                    for (int t = 0; t < optionCount; t++) {
                                        itemOrder[t] = t;
                                    }
                                }

                                textHeight = 0;

                                for (int o = 0; o < optionCount; o++) {

                                    String te = getErrorText(itemIds[itemOrder[o]]);
                                    String te2 = wrapLines(sprites[23], te, 120);
                                    sprites[23].measureText(te2);

                                    textHeight += Sprite.getTextHeight();

                                    if (o != optionCount - 1) {
                                        textHeight++;
                                    }
                                }

                                // A list that fits the 70 px window is centred. With textHeight
                                // 40, cursorX2 moves down by (70 - 40) >> 1 = 15.
                                if (119 + textHeight > 189) {

                                    hasMoreOptions = true;

                                } else {
                                    // Center the text
                                    hasMoreOptions = false;
                                    cursorX2 += (70 - textHeight) >> 1;
                                }

                                currentPage.select(itemOrder[activeIndex]);
                            }

                            // Page flags are read after loading. A value of 0 marks the next
                            // history entry's flag.
                            itemFlags = currentPage.getFlags();
                        }

                        listReady = true;

                    }

                    // Redraw only when state has changed
                    if (oldPauseState != menuMode || selectedIndex != activeIndex || menuAnim < 400 || idleTicks < 6000) {
                        needsRedraw = true;
                    }

                    Actor2.updateGesture();
                    Actor2.updateGestureTrail();

                    cursorDirty = false;
                    break;

                case 8:

                    if (updateMinigame()) {

                        if (Actor2.gestureProgress < Actor2.gestureMin && isMenuOpen) {
                            changeState(7);
                        } else {
                            changeState(0);
                        }
                    }

                    break;
            }

            Actor2.updateCamera();

            if (debugFlag) {
                Actor2.drawDebug();
            }

            updateScreen();

            buttons[30].update(frameDelta);

            frameTimer += frameDelta;

            // Takes the entry just before the first empty slot, which is the most recently queued
            // one. With slots {4, 7, -1, ...} it presses 7. With no empty slot among 1 to 9, it
            // takes slot 9.
            if (busyFlag == 0) {

                if (findFreeSlot() > 0) {

                    // Take the last queued entry
                    boolean useLast = true;
                    int h = 0;

                    for (; h < 9; h++) {
                        if (queueSlots[h + 1] == -1) {
                            useLast = false;
                            break;
                        }
                    }

                    int keyId;
                    if (useLast) {
                        keyId = queueSlots[9];
                        queueSlots[9] = -1;
                    } else {
                        keyId = queueSlots[h];
                        queueSlots[h] = -1;
                    }

                    pressKey(keyId, true);
                }
            }

            inItemMenu = false;

            // On every tenth frame the area's ids are preloaded once, and gridSaved stops any
            // repeat until it is cleared.
            if (frameCount % 10 == 9) {

                if (!gridSaved) {

                    gridSaved = true;

                    int rj = 0;
                    for (; rj < gridWidths[areaIndex]; rj++) {
                        Actor.preload(rj);
                    }
                }
            }

        }

        if (phase == 2) {

            if (((drawFlags & 2) != 0)) {

                gr = grSprite;

            } else {

                // Drawing is clipped to the 128 x 149 play area. Helpers that narrow the clip
                // later restore it to this.
                setClipRect(0, 0, 128, 149);

                switch (gameState) {

                    case 0:

                        // While a notice is up, the world is repainted only on request, and a
                        // blinking prompt sits on a black strip at y 139 to 149.
                        if (effectsOff) {

                            if (actionPending) {
                                actionPending = false;
                                Actor2.drawWorld();
                            }

                            gr.setColor(0);

                            fillRectOnScreen(0, 139, 128, 10);

                            if ((System.currentTimeMillis() & 512) != 0) {
                                drawText(23, 0, getErrorText(439), (screenWidth >> 1) + 1, 142, 17);
                                drawText(23, 4, getErrorText(439), screenWidth >> 1, 141, 17);
                            }

                            // optionsOpen is set at the end of every full draw, so later notice
                            // frames stop here and skip the overlays below.
                            if (optionsOpen) {
                                break;
                            }
                        }

                        if (scriptPos >= 0 && mapData != null) {
                            int op;
                            // While the current script byte is 154, 170, 123 or 208, the world is
                            // repainted only when redrawRequired is set, and the flag is then
                            // cleared.
                            if ((op = mapData[scriptPos] & 0xff) != 154 && op != 170 && op != 123 && op != 208 || redrawRequired) {
                                redrawRequired = false;
                                Actor2.drawWorld();
                            }
                        } else {
                            Actor2.drawWorld();
                        }

                        if (promptShown) {

                            // buttons[9] is drawn 130 px above the player, and the text beneath it
                            // is outlined.
                            buttons[9].setPosition(player2.screenX, player2.screenY - 130);
                            buttons[9].draw();

                            // Outlined blinking text
                            if ((System.currentTimeMillis() & 512) != 0) {
                                drawText(23, 0, getErrorText(439), 62, 139, 17);
                                drawText(23, 0, getErrorText(439), 66, 139, 17);

                                drawText(23, 0, getErrorText(439), 64, 137, 17);
                                drawText(23, 0, getErrorText(439), 64, 141, 17);

                                // The four copies offset by 2 px in colour 0 form the outline, and
                                // colour 4 is drawn on top.
                                drawText(23, 4, getErrorText(439), 64, 139, 17);
                            }
                        }

                        if (cursorDirty) {
                            buttons[17].draw();
                        }

                        // buttons[26] is shown only in free world play while player2 has nameId 0
                        // and bonusUnlocked is set.
                        if (bonusUnlocked && busyFlag == 0 && player2.nameId == 0) {
                            buttons[26].draw();
                        }

                        if (drawOverlay && !overlaySuppressed) {

                            // Black bar
                            gr.setColor(0);
                            fillRectOnScreen(0, 139, 128, 10);

                            if ((System.currentTimeMillis() & 512) != 0) {
                                drawText(23, 0, getErrorText(439), (screenWidth >> 1) + 1, 142, 17);
                                drawText(23, 4, getErrorText(439), screenWidth >> 1, 141, 17);
                            }
                        }

                        break;

                    case 1:

                        // The world is repainted only when this or the previous update asked for
                        // it. Otherwise only the bottom prompt strip is refreshed.
                        if (actionPending || actionDone) {

                            Actor2.drawWorld();

                        } else {

                            gr.setColor(0);
                            fillRectOnScreen(0, 139, 128, 10);

                            if ((System.currentTimeMillis() & 512) != 0 && !isPreviewing) {
                                drawText(23, 0, getErrorText(439), (screenWidth >> 1) + 1, 142, 17);
                                drawText(23, 4, getErrorText(439), screenWidth >> 1, 141, 17);
                            }
                        }

                        // Speakers whose kind is not 2, with no focus override, get the bottom
                        // panel. Others get a speech bubble over their head.
                        if (currentDisplay.kind != 2 && focusIndex == -1) {

                            int npcId = currentDisplay.nameId;
                            int aType = currentDisplay.kind;

                            String npcName = wrapLines(sprites[23], currentText, 114);
                            sprites[23].measureText(npcName);

                            // The panel height is the wrapped text height plus one line. Its top
                            // sits that far above lineBottom, with one more line and 2 px for the
                            // name row.
                            int bubbleH2 = Sprite.getTextHeight() + sprites[23].getLineHeight();
                            int dialChoiceTop = lineBottom - bubbleH2 - sprites[23].getLineHeight() - 2;

                            if (pageState == 2 && aType != 10) {

                                // Names are text ids offset by 258. Text 438 is appended after a
                                // space when it exists.
                                String conversationName = getErrorText(npcId + 258);

                                String tapHint = getErrorText(438);
                                if (tapHint != null) {
                                    conversationName = new StringBuffer().append(conversationName).append(" ").append(tapHint).toString();
                                }

                                gr.setColor(0);
                                fillRectOnScreen(0, dialChoiceTop, 128, 149 - dialChoiceTop);

                                drawText(25, 4, conversationName, 1, dialChoiceTop + 2, 20);
                            }

                            if (currentText != null && pageState == 2) {

                                int ux = itemSpacing;
                                short listLength = frameData[0];
                                int firstVisible;
                                // Limits the count to the entries left on this page. With
                                // listLength 7, itemSpacing 3 and itemIndex 2, the first visible
                                // entry is 6, so ux becomes 1.
                                if ((firstVisible = itemIndex * itemSpacing) + ux > listLength) {
                                    ux = listLength - firstVisible;
                                }

                                int cursorY;
                                final int bk = (charBase + charWidth);
                                if (layoutMode != 1 || !hasMoreOptions) {
                                    // Centres ux rows around y 120. With bk 10 and ux 3, cursorY
                                    // is 120 - (10 + 5) = 105.
                                    cursorY = 120 - ((bk * (ux - 1) >> 1) + (bk >> 1));
                                } else {
                                    cursorY = cursorX2;
                                    ux = itemSpacing;
                                }

                                // Make sure bar doesn't extend beyond screen bottom
                                int wx;
                                // With the values above, 105 + 30 + 4 - 10 - 130 = -1, so nothing
                                // shifts. A positive result moves the rows up by that amount.
                                if ((wx = cursorY + ((bk * ux) + 4 - 10) - 130) > 0) {
                                    cursorY -= wx;
                                }

                                computeButtonFrame(aType == 1 ? 0 : 1, bubbleH2, lineBottom - bubbleH2, false);

                                // Shifts the rows down by 4 px per row minus 6: with 3 rows, 105
                                // becomes 111.
                                cursorY += (ux << 2) - 6;

                                setClipRect(0, dialChoiceTop, 128, 149 - dialChoiceTop);

                                // barSide picks which of the two bars is highlighted. The
                                // highlight appears only after menuAnim reaches a non-negative
                                // highlightMin.
                                if (layoutMode == 1) {

                                    gr.setColor(8836863);
                                    flags = 120;

                                    if (barSide == 0) {
                                        if (menuAnim >= highlightMin && highlightMin >= 0) {
                                            fillRectOnScreen(6, cursorY, 120, barHeightA);
                                        }

                                        sprites[11].drawFrame(gr, 5, 305, cursorY + 7, 0);
                                        sprites[11].drawFrame(gr, 6, 305, cursorY + barHeightA + 7, 0);
                                    } else {

                                        if (menuAnim >= highlightMin && highlightMin >= 0) {
                                            fillRectOnScreen(6, cursorY + barHeightA, 120, barHeightB);
                                        }

                                        sprites[11].drawFrame(gr, 6, 305, cursorY + 7, 0);
                                        sprites[11].drawFrame(gr, 5, 305, cursorY + barHeightA + 7, 0);
                                    }
                                }

                                sprites[23].setColorIndex(0);
                                sprites[23].drawString(gr, npcName, textLeft, lineBottom - (bubbleH2 >> 1) + 1, 18);

                                setClipRect(0, 0, 128, 149);

                                // On screenId2 14 a blinking prompt is added below the panel.
                                if (screenId2 == 14 && (System.currentTimeMillis() & 512) != 0)
                                {
                                    drawText(23, 0, getErrorText(439), 64, 139, 17);
                                    drawText(23, 4, getErrorText(439), 64, 141, 17);
                                }

                                if (layoutMode == 1 && hasMoreOptions) {

                                    // Up
                                    if (barSide == 1) {
                                        // Transform 3 flips the arrow to point up, and it is reset
                                        // to 0 so later draws of buttons[2] are not flipped.
                                        buttons[2].setPosition(64, 85);
                                        buttons[2].setTransform(3);
                                        buttons[2].draw();
                                        buttons[2].setTransform(0);
                                    }

                                    // Down
                                    if (barSide == 0) {
                                        buttons[2].setPosition(64, 185);
                                        buttons[2].draw();
                                    }
                                }
                            }

                        } else {

                            String ch;
                            if (focusIndex != -1) {
                                // The bubble names the focused character when focusIndex is set,
                                // otherwise the current speaker.
                                ch = getErrorText(258 + focusIndex);
                            } else {
                                ch = getErrorText(258 + currentDisplay.nameId);
                            }

                            // Speech bubble over the speaker
                            drawDialogBox(new StringBuffer().append("").append(ch).append(":\n").append(currentText).toString(),
                                    currentDisplay.screenX, currentDisplay.screenY - 2, 1);

                            gr.setColor(0);
                            fillRectOnScreen(0, 139, 128, 10);

                            if ((System.currentTimeMillis() & 512) != 0 && !isPreviewing) {
                                drawText(23, 0, getErrorText(439), (screenWidth >> 1) + 1, 142, 17);
                                drawText(23, 4, getErrorText(439), screenWidth >> 1, 141, 17);
                            }
                        }

                        // actionDone survives one draw after a repaint request and is cleared on
                        // the first draw without one, giving exactly one extra world repaint.
                        if (!actionPending) {
                            actionDone = false;
                        }

                        actionPending = false;

                        break;

                    case 5:

                        Actor2.drawWorld();
                        setClipRect(0, 0, 128, 149);

                        break;

                    case 6:

                        Actor2.drawWorld();

                        break;

                    case 7:

                        // A full repaint draws the menu and, when the world also changed, the
                        // world beneath it. Both flags are then cleared.
                        if (actionPending) {

                            if (actionDone) {
                                Actor2.drawWorld();
                            }

                            drawSpellMenu();

                            if (isHoldingKey && animTick >= 1000) {

                                // Uses the same award condition as the update, so the slot panel
                                // shows while the exit delay runs.
                                if (cursorIndex != -1 && (Actor2.gestureProgress >= Actor2.gestureMax || (Actor2.gestureHits > 0 && Actor2.gestureProgress > Actor2.gestureMax >> 1)))
                                {
                                    drawSlotPanel(cursorIndex);
                                }
                            }

                            setClipRect(0, 0, 128, 149);

                            actionPending = false;
                            actionDone = false;

                        } else if (menuMode == 0 || menuMode == 2) {

                            // Between repaints only the prompt strip is refreshed. The prompt
                            // blinks every 256 ms once the fade has finished.
                            setClipRect(0, 0, 128, 149);

                            gr.setColor(0);
                            fillRectOnScreen(10, 141, 118, 8);

                            if (fadeTimer <= 0 && (System.currentTimeMillis() & 256) != 0 && !isPreviewing) {
                                drawText(23, 4, getErrorText(439), 64, 139, 17);
                            }
                        }

                        break;

                    case 8:

                        Actor2.drawWorld();

                        if (!drawPending) {
                            // showError gets -1 in bonus runs that came from the menu or that
                            // reached gestureMin, and 541 otherwise.
                            showError(bonusRound && !isMenuOpen || Actor2.gestureProgress >= Actor2.gestureMin ? -1 : 541, -1, -1, -1);
                        } else {
                            showDialog("This menu is still under construction", "Visage Tome");
                        }

                        break;
                }


                // flags[8] is cleared whenever play is outside free world mode, so the overlay
                // tied to it cannot stay on.
                if (player2.flags[8] > 0 && (gameState != 0 || busyFlag == 1)) {
                    player2.flags[8] = 0;
                }

                if (scriptPos >= 0 && mapData != null) {
                    int op;
                    // drawScreen is skipped while the current script byte is 154 or 170, unless a
                    // repaint was forced.
                    if ((op = mapData[scriptPos] & 0xff) != 154 && op != 170 || redrawRequired) {
                        drawScreen();
                    }
                } else {
                    drawScreen();
                }

                // Letterbox bars during transitions
                if (gameState != 1 && gameState != 7) {

                    // Transition states cover 30 px at the top and bottom of the 149 px play area.
                    switch (difficulty) {

                        case 1:
                        case 2:
                        case 3:

                            gr.setColor(0);

                            fillRectOnScreen(0, 0, 128, 30);
                            fillRectOnScreen(0, 119, 128, 30);

                            break;

                    }
                }

                // The notice and the buttons[20] corner icon share the same condition as the
                // action queue update, except they are never drawn in state 1.
                if (gameState != 1 && (busyFlag != 1 || (scriptPos >= 0 && mapData != null && (mapData[scriptPos] & 0xff) == 0xa9))) {

                    if (effectsOff) {

                        int buttonHeight = 4;

                        String title = null;
                        String body = null;
                        String detail = null;

                        // Title bar, body and detail
                        switch (actionQueue[0][0]) {
                            case -2: {
                                title = getErrorText(446);
                                body = new StringBuffer().append(getErrorText(567)).append(getErrorText(actionQueue[0][2])).toString();
                                detail = getErrorText(actionQueue[0][3]);
                                break;
                            }
                            case 0: {
                                title = getErrorText(565);
                                body = new StringBuffer().append(getErrorText(567)).append(getErrorText(actionQueue[0][2])).toString();
                                detail = getErrorText(actionQueue[0][3]);
                                break;
                            }
                            case 1: {
                                title = getErrorText(566);
                                body = new StringBuffer().append(getErrorText(567)).append(getErrorText(actionQueue[0][2])).toString();
                                detail = getErrorText(actionQueue[0][3]);
                                break;
                            }
                            case 2: {
                                title = getErrorText(558);
                                body = new StringBuffer().append(getErrorText(actionQueue[0][2])).append(getErrorText(559)).append(getErrorText(actionQueue[0][1])).toString();
                                detail = "";
                                break;
                            }
                            case 3: {
                                title = getErrorText(561);
                                body = new StringBuffer().append(getErrorText(actionQueue[0][2])).append(getErrorText(562)).toString();
                                detail = "";
                                break;
                            }
                            case 4: {
                                title = getErrorText(568);
                                body = getErrorText(actionQueue[0][1]);
                                detail = new StringBuffer().append(getErrorText(569)).append(getErrorText(actionQueue[0][2])).toString();
                                break;
                            }
                            case 5: {
                                title = getErrorText(573);
                                body = new StringBuffer().append(getErrorText(574)).append(getErrorText(actionQueue[0][1])).toString();
                                detail = "";
                                break;
                            }
                        }

                        // Height is 4 px plus the body and detail heights measured at wrap width
                        // 60, although both are drawn at width 93.
                        if (body != null) {
                            String wrapped = wrapLines(sprites[23], body, 60);
                            sprites[23].measureText(wrapped);
                            buttonHeight = 4 + Sprite.getTextHeight();
                        }

                        if (detail != null) {

                            // Detail longer than 50 characters is cut to its first 50 followed by
                            // "...", so it is at most 53 characters.
                            if (detail.length() > 50) {
                                detail = new StringBuffer().append(detail.substring(0, 50)).append("...").toString();
                            }

                            String wrapped = wrapLines(sprites[23], detail, 60);
                            sprites[23].measureText(wrapped);

                            buttonHeight += Sprite.getTextHeight();
                        }

                        buttons[20].setAnimation(13, -1);

                        if (body != null) {

                            // popupHeight only ever grows while notices are shown, so the box
                            // never shrinks between notices. It resets to 60 when no notice is up.
                            popupHeight = popupHeight > buttonHeight ? popupHeight : buttonHeight;

                            gr.setColor(3872801);
                            // An outer rectangle with an inner one inset by 2 px on each side
                            // forms the frame. The detail line is drawn 29 px below the body's
                            // measured height.
                            fillRectOnScreen(13, 12, 114, popupHeight + 4);

                            gr.setColor(15520197);
                            fillRectOnScreen(15, 14, 110, popupHeight);

                            String wrapped = wrapLines(sprites[23], body, 93);

                            String label = new StringBuffer().append("").append(wrapped).append("").toString();
                            drawText(23, 0, label, 17, 19, 20);

                            sprites[23].measureText(label);

                            int bodyHeight = Sprite.getTextHeight();

                            if (detail != null) {
                                drawText(23, 2, wrapLines(sprites[23], detail, 93), 17, bodyHeight + 29, 20);
                            }
                        }

                        // The title bar starts 2 px above the top edge, so only its lower border
                        // shows.
                        if (title != null) {
                            gr.setColor(3872801);
                            fillRectOnScreen(13, -2, 114, 18);

                            gr.setColor(5908531);
                            fillRectOnScreen(15, 0, 110, 14);

                            drawText(23, 4, new StringBuffer().append("").append(title).append("").toString(), 17, 4, 20);
                        }

                    } else {
                        popupHeight = 60;
                    }

                    buttons[20].setPosition(110, 134);

                    // The corner icon is drawn only in free world play as player2 with nameId 0,
                    // outside areas 3 and 4, not paused, and with no notice up.
                    if (player2.nameId == 0 && gameState == 0 && busyFlag == 0 && areaIndex != 3 && areaIndex != 4 && !paused2 && !effectsOff) {
                        buttons[20].draw();
                    }
                }

                // White flash on every other frame
                if (flashTimer > 0 && (blinkToggle = !blinkToggle)) {
                    gr.setColor(0xffffff);
                    fillRectOnScreen(0, 0, 128, 149);

                    flashTimer--;
                    needsRedraw = true;
                }

                if (player2.flags[8] == 1 || ((overlayMask & 4) != 0)) {

                    buttons[23].setAnimation(23, -1);
                    buttons[23].setPosition(0, 0);
                    buttons[23].draw();

                    // Show how far the player is from the target
                    if (targetX != -1 && targetY != -1) {

                        int dist = Actor2.distance(fromFixed(player2.posX), fromFixed(player2.posY), targetX, targetY);

                        // Distance bands choose the indicator frame: above 760 gives 5, above 580
                        // gives 4, above 400 gives 3, above 250 gives 2, above 100 gives 1, and
                        // otherwise 0. For example 300 gives 2.
                        if (dist > 760) {
                            buttons[30].setAnimation(5, -1);
                        } else if (dist > 580) {
                            buttons[30].setAnimation(4, -1);
                        } else if (dist > 400) {
                            buttons[30].setAnimation(3, -1);
                        } else if (dist > 250) {
                            buttons[30].setAnimation(2, -1);
                        } else if (dist > 100) {
                            buttons[30].setAnimation(1, -1);
                        } else {
                            buttons[30].setAnimation(0, -1);
                        }

                        buttons[30].setPosition(player2.screenX, player2.screenY - 120);
                        buttons[30].draw();
                    }
                }

                // Marks that a full draw has run, which later notice-only frames use to skip the
                // overlays.
                optionsOpen = true;

                runScript();
            }
        }
        
        if (phase == 4) {
            inputActive = false;
        }
        
        if (phase == 5) {
            // When MusicPlayer.player reports state 400, awardedFlag is set so that the remembered
            // menu is re-applied after this step.
            if (MusicPlayer.player != null && MusicPlayer.player.getState() == 400) {
                awardedFlag = true;
            }

            isPreviewing = true;
            Actor.stopAll();
            inputActive = true;
            Actor2.stopMovement();

            // Opens state 11 unless the conversation menu is reviewing in menuMode 2, matching the
            // pause rule in phase 1.
            if (gameState != 7 || !reviewing || menuMode != 2) {
                requestState(11);
            }
        }
    }
    
}
