/*
 * Runs a game's screen flow as a state machine: handleMessage reads the static currentState and
 * passes an integer message to that state's block. In the shown handlers, message 0 sets a screen
 * up, 1 advances it by one frame, 2 draws it through the shared graphics field, and 3 releases
 * what it loaded; 4 and 5 do smaller jobs per state. All state lives in static fields shared by
 * every branch, so one screen leaves values such as activeCode, mode, nextState, subMode and
 * savedSelection for the next one to read. Screens move on either by calling requestState or by
 * recording mode and nextState. Loading always passes through state 4, which runs the steps listed
 * in activeCode one per frame and then calls tryFinishLoad. Drawing targets a 128 by 149 area, and
 * any exception raised by a handler is caught and dropped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that is also the input, render and Runnable handler; the fields below are all static, so
 * every instance shares one state machine and one set of screen values.
 */
public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    /**
     * State that the confirm screen (state 35) goes back to when its second entry or back is
     * chosen; for subMode 5 it is replaced by state 3.
     */
    private static int returnState;
    /**
     * Chooses the branch of handleMessage that receives every message; a value with no case falls
     * to the default branch, which does nothing with the message.
     */
    public static int currentState;
    private static int frameCounter;
    private static boolean paused;
    public static int frameCount;
    /**
     * Compared against 5000 in state 2, where no sprite request is started until it has passed
     * that value.
     */
    private static int elapsedTime;
    private static int itemCount;
    private static boolean gameOver;
    private static boolean stopped;
    /**
     * The six step lists below feed the loader in state 4; activeCode points at one of them and
     * the code tells them apart with ==, so two lists with equal contents still count as different
     * screens.
     */
    private static int[] menuScreens;
    private static int[] loadingScreens;
    private static int[] bonusScreens;
    private static int[] cutsceneScreens;
    private static int[] gameScreens;
    private static int[] pauseScreens;
    /**
     * Step list the loader is working through; it must be set before state 4 is requested, and
     * state 4 puts menuScreens back into it on exit.
     */
    private static int[] activeCode;
    /**
     * Target state recorded together with a mode value when a menu choice is made, rather than
     * switching at once.
     */
    private static int nextState;
    /**
     * Position in activeCode of the step run on the next loader update; stepCount is the list
     * length and both feed the progress bar.
     */
    private static int stepIndex;
    private static int stepCount;
    private static boolean loadStarted;
    private static boolean loadFinished;
    /**
     * True while the current load step still has requests outstanding; the loader then re-runs the
     * same step instead of moving on.
     */
    private static boolean requestsPending;
    /**
     * Number of extra frames spent on the current step while requests were pending; reset to 0
     * whenever the loader advances to the next step.
     */
    private static int completedRequests;
    /**
     * Request total taken from countFlagged; divides the space between two step marks on the
     * progress bar.
     */
    private static int requestCount;
    private static byte[][] tileData;
    private static short[][] layoutData;
    private static int[] spriteSetSizes;
    private static int[] firstPageItems;
    private static int[] levelMenuItems;
    private static int[] tabItems;
    private static int[] thirdPageItems;
    private static int[] fourthPageItems;
    private static int[] fifthPageItems;
    private static int[] secondPageItems;
    private static int[] toggleMenuItems;
    private static int[] confirmMenuItems;
    private static int[] mainMenuItems;
    private static int[] defaultValues;
    /**
     * Highlighted index kept per menu when it is left: slot 2 for the main menu, 3 and 4 for the
     * tabbed screen, 10 for the confirm screen and 11 for the level list.
     */
    private static int[] savedSelection;
    private static int[] currentList;
    /**
     * Values of the list on screen; handlers compare listEntries[selectedIndex] after clearing its
     * top four bits, and the tabbed screen's painting tests bit 29 separately.
     */
    private static int[] listEntries;
    private static int selectedIndex;
    private static int dialogTop;
    private static int cursorX;
    /**
     * Kind of pending action, set to 1, 2 or 4 together with nextState; the confirm screen ignores
     * key presses while it is non-zero.
     */
    private static int mode;
    /**
     * Picks the variant of states 10 and 35; for example 6 makes the confirm screen start a bonus
     * load and 9 makes it show dialog 78.
     */
    private static int subMode;
    private static int lastSelected;
    private static int animFrame;
    /**
     * Treated the same as a confirm key press by every list handler, and cleared as soon as it has
     * been acted on.
     */
    private static boolean actionPending;
    private static int[] screenOffsets;
    private static boolean activated;
    /**
     * Set while a dialog is showing; the next update clears it and reacts to dialogId and
     * dialogResult instead of reading keys.
     */
    private static boolean busy;
    private static int dialogType;
    private static int dialogId;
    private static String dialogText;
    private static int dialogResult;
    private static boolean keyRepeat;
    private static boolean keyLocked;
    private static byte[] inputBuffer;
    private static byte[] recordData;
    private static byte[] msRecordData;
    /**
     * When set, the matching byte array is written to the VAMP23 or VAMP23MS record on the save
     * paths of states 8 and 35.
     */
    private static boolean hasVampireSave;
    private static boolean hasVampireMsSave;
    /**
     * Marks that saveRecords still has to run; the save paths call it only while this is set and
     * clear it afterwards.
     */
    private static boolean recordsDirty;
    /**
     * Sound setting toggled by state 10; state 11 consults it before stopping channel 0 audio.
     */
    private static boolean soundEnabled;
    /**
     * Tab shown by state 11, copied from the highlighted index of the tab list; selects both the
     * page list built and how the page is painted.
     */
    private static int pageTab;
    public static boolean hasCheckpoint;
    private static boolean optionsOpen;
    private static boolean redrawPending;
    private static boolean repaintPending;
    public static boolean drawOverlay;
    private static byte[] audioBuffer;
    private static int itemIndex;
    private static int itemSpacing;
    private static short[] frameData;
    private static MenuModel currentPage;
    public static Actor2 player;
    private static int currentAnim;
    private static int pendingAnim;
    private static int screenFlag;
    static Actor2 hero;
    static int loadCounter;
    static int auxIndex;
    static int busyFlag;
    private static boolean drawnThisFrame;
    private static boolean dataLoaded;
    private static boolean bgmStarted;
    private static boolean extraItemsUnlocked;
    /**
     * Key codes compared one per press against highestPressedPrev in the main menu;
     * keySequenceIndex is the position of the next expected key.
     */
    private static int[] keySequence;
    private static int keySequenceLength;
    private static int keySequenceIndex;
    private static boolean redrawRequired;
    /**
     * Only its length is used here: the credits scroll stops recycling images once creditsSection
     * reaches lineStarts.length - 1.
     */
    private static int[] lineStarts;
    private static int creditsSection;
    /**
     * Two off-screen images scrolled upward in turn by state 15; each keeps its own y, active flag
     * and line index, and scrollHeight and scrollLimit bound when one is recycled or the scroll
     * restarts.
     */
    private static Image scrollImageA;
    private static Graphics scrollGraphicsA;
    private static int scrollYA;
    private static boolean scrollAActive;
    private static Image scrollImageB;
    private static Graphics scrollGraphicsB;
    private static int scrollYB;
    private static boolean scrollBActive;
    private static int scrollLimit;
    private static int lineIndexA;
    private static int lineIndexB;
    private static int scrollHeight;
    private static int awardTimer;
    private static int awardCount;
    /**
     * Page total and current page of the paged text in state 41; pageCount is recomputed while
     * painting, and lineHeight is the height of one text line used for a page of five lines.
     */
    private static int pageCount;
    private static int pageIndex;
    private static int lineHeight;
    private static boolean bossActive;
    private static int levelIndex;
    private static boolean isPreviewing;
    private static Image[] images;
    public static Sprite[] sprites;
    public static Sprite[] backSprites;
    public static Sprite[] iconSprites;
    public static Sprite[] fontSprites;
    public static Sprite[] effectSprites;
    private static Sprite backgroundSprite;
    public static boolean[] flagTable;
    /**
     * Countdown in the loader's update; only positive values count down, and -1 keeps it idle.
     */
    private static int fadeTimer;
    public static boolean canContinue;
    private static boolean pendingExit;
    private static boolean musicPaused;
    private static boolean awardedFlag;
    private static int currentMenu;
    private static boolean forceMenu;
    private static String displayText;
    private static int menuDirection;
    private static int menuStep;
    private static boolean needsRedraw;
    public static int animOffset;
    public static int playerXp;
    public static int choice;
    private static boolean inSubMenu;
    private static boolean inItemMenu;
    public static int hintCount;
    private static int cursorDx;
    private static int cursorDy;
    private static Actor[] buttons;
    public static int gameMode;
    public static int bonusCount;
    /**
     * Rows of per-action values; state 37 treats a first column of -1 in row 0 as an empty row.
     */
    private static int[][] actionQueue;
    public static boolean inputActive;
    private static boolean altKeys;
    private static int defaultTipId;
    private static int forcedTipId;
    private static int tipTextId;
    public static int levelNumber;
    public static int levelVariant;
    private static boolean hintsOn;
    private static boolean bonusEnabled;
    private static boolean levelStarted;
    public static boolean sessionActive;
    public static boolean cheatsEnabled;
    private static boolean waitingConfirm;
    private static int phaseState;
    private static int layoutOffset;
    private static int finishTimer;
    /**
     * Rows indexed by the level list position: column 0 is the level number, 1 the variant or -1,
     * and 2 the tip id forced for the following loading screen.
     */
    private static int[][] eventTable;
    /**
     * Target of every drawing call; it starts null, so a paint message that arrives before it is
     * assigned throws, and the catch in handleMessage swallows that message.
     */
    public static Graphics graphics = null;
    private static int errorCode;
    private static boolean needsRepaint;
    private static MIDlet midlet;
    /**
     * Set to 1 when a load starts and back to -1 when the loader state exits.
     */
    private static int pendingNext = -1;
    /**
     * Time step of one update: subtracted from fadeTimer, added to finishTimer, and passed to the
     * button updates in states 15 and 41.
     */
    static int frameDelta;
    /**
     * Text encoding name, set back to UTF-8 each time state 1 starts.
     */
    private static String charset = "UTF-8";

    // Dispatches a state-machine message to the handler of the current state.
    private void handleMessage(int message) {
        // The whole dispatch runs inside one try, so an exception anywhere in a handler ends the
        // current message at that point and is dropped without any recovery step.
        try {
            switch (currentState) {
                // State 1 allocates the shared image, sprite and flag arrays on entry; sprite set
                // 5 gets 30 entries and sets 0 to 4 take their sizes from spriteSetSizes, so that
                // array needs at least five entries and defaultValues at least one.
                case 1:
                    if (message == 0) {
                        charset = "UTF-8";
                        images = new Image[2];
                        sprites = new Sprite[28];
                        backSprites = new Sprite[28];
                        iconSprites = new Sprite[7];
                        fontSprites = new Sprite[10];
                        effectSprites = new Sprite[14];
                        flagTable = new boolean[10];
                        Actor2.visible = new boolean[7][30];
                        tileData = new byte[5][28];
                        layoutData = new short[5][28];
                        soundEnabled = false;
                        isPreviewing = false;
                        levelIndex = defaultValues[0];
                        Sprite.reset();
                        Sprite.init(5, 30);
                        for (int i = 0; i < 5; i++) {
                            Sprite.init(i, spriteSetSizes[i]);
                        }
                    }
                    // Every update of state 1 requests state 2, so this state does its setup and
                    // then hands over at once.
                    if (message == 1) {
                        requestState(2);
                    }
                    // Messages 4 and 5 do nothing here but clear or set isPreviewing.
                    if (message == 4) {
                        isPreviewing = false;
                    }
                    if (message == 5) {
                        isPreviewing = true;
                    }
                    return;
                // State 2 shows one splash sprite while sprite requests are queued and worked off,
                // then hands over to the loader with the loading-screen step list.
                case 2:
                    if (message == 0) {
                        // The resource is opened, two sprites are read from it, and it is closed
                        // before anything else is loaded; sprite 9 is the splash painted below and
                        // is released on exit.
                        openResource("/52");
                        sprites[9] = loadSpriteWithFlags(0, 1, false, false);
                        sprites[22] = loadSpriteWithFlags(13, 1, true, true);
                        closeChunk();
                        // Indices 0, 1 and 3 to 7 are enabled while 2, 8 and 9 stay false, so the
                        // loop below calls addSlot seven times, each with the same 3, 1, 0
                        // arguments.
                        flagTable = new boolean[10];
                        flagTable[0] = true;
                        flagTable[1] = true;
                        flagTable[3] = true;
                        flagTable[4] = true;
                        flagTable[5] = true;
                        flagTable[6] = true;
                        flagTable[7] = true;
                        for (int i = 0; i < 10; i++) {
                            if (flagTable[i]) {
                                addSlot(i, 3, 1, 0);
                            }
                        }
                        needsRedraw = true;
                        setState(0);
                        initSlots();
                    }
                    // No request work starts until elapsedTime exceeds 5000; on the first update
                    // after that, requestsPending is raised and requestCount taken from
                    // countFlagged, and every later update re-polls hasPendingRequests.
                    if (message == 1 && elapsedTime > 5000) {
                        if (!requestsPending) {
                            requestsPending = true;
                            requestCount = countFlagged();
                            (new StringBuffer()).append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
                        }
                        // The assignment stores the poll result; once nothing is pending,
                        // activeCode becomes loadingScreens before state 4 is requested, because
                        // the loader reads activeCode on its entry.
                        if (!(requestsPending = hasPendingRequests())) {
                            activeCode = loadingScreens;
                            requestState(4);
                        }
                    }
                    // The splash is painted only when a redraw or repaint is flagged, centred at
                    // (64, 74) on a black full-screen fill; clearing needsRedraw makes later
                    // frames skip it until something raises a flag again.
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, 0, 128, 149);
                        sprites[9].draw(graphics, 0, 64, 74, 0);
                        needsRedraw = false;
                    }
                    if (message == 3) {
                        sprites[9] = null;
                    }
                    return;
                // States 3, 12, 13, 14 and 38 forward every message, unchanged, to their own
                // handler methods.
                case 3:
                    handleOptions(message);
                    return;
                // State 4 is the loader: entry resets its counters, each update runs one step from
                // activeCode, painting shows a progress bar or a background with a tip panel, and
                // exit restores the menu step list.
                case 4:
                    if (message == 0) {
                        // Garbage collection and Actor.release run before any step is loaded, and
                        // the soft keys are hidden for the duration of the load.
                        System.gc();
                        Actor.release();
                        setSoftKeys(-1, -1, false);
                        loadFinished = false;
                        loadStarted = true;
                        stepIndex = 0;
                        // With an empty list the first update reads activeCode[0] and throws; that
                        // is caught below, stepIndex then reaches stepCount and the load counts as
                        // finished, while the progress bar's division by a zero stepCount throws
                        // inside the paint message.
                        stepCount = activeCode.length;
                        requestsPending = false;
                        layoutOffset = 0;
                        setState(1);
                        pendingNext = 1;
                        // Game and cutscene loads set fadeTimer to -1, which keeps the countdown
                        // in the update idle, and switch the menu at once.
                        if (activeCode == gameScreens
                                || activeCode == cutsceneScreens) {
                            fadeTimer = -1;
                            setMenu(0, true);
                        }
                        // Bonus loads always show tip 60; other loads take the tip from
                        // lookupStageValue, keep the previous tip if that throws, and use
                        // forcedTipId instead whenever it is not -1.
                        if (activeCode == bonusScreens) {
                            tipTextId = 60;
                        } else {
                            try {
                                tipTextId = lookupStageValue();
                            } catch (Exception ex) {
                            }
                            if (forcedTipId != -1) {
                                tipTextId = forcedTipId;
                            } else if (defaultTipId != -1) {
                            }
                        }
                        // Step 22, and for cutscene and bonus loads also step 21, run once on
                        // entry before the per-frame steps; a failure in either is ignored and
                        // loading continues.
                        try {
                            runLoadStep(22);
                            if (activeCode == cutsceneScreens
                                    || activeCode == bonusScreens) {
                                runLoadStep(21);
                            }
                        } catch (Exception ex1) {
                        }
                        // Clearing drawnThisFrame makes the first paint of this load draw the full
                        // background.
                        drawnThisFrame = false;
                        // The background sprite is read only while the field is null, so after the
                        // first load it is reused by every later load.
                        if (backgroundSprite == null) {
                            openResource("/53");
                            backgroundSprite = loadSprite(0, false, false);
                            closeChunk();
                        }
                        bgmStarted = false;
                        System.gc();
                    }
                    if (message == 3) {
                        if (activeCode == bonusScreens) {
                            openResource("/52");
                            sprites[22] = loadSprite(13, true, true);
                            sprites[10] = loadSprite(1, false, false);
                            closeChunk();
                        }
                        // Exit puts menuScreens back into activeCode and raises all three redraw
                        // flags so the next screen paints in full.
                        pendingNext = -1;
                        redrawRequired = true;
                        redrawPending = true;
                        repaintPending = true;
                        activeCode = menuScreens;
                        cheatsEnabled = false;
                        System.gc();
                    }
                    if (message == 1) {
                        System.gc();
                        // fadeTimer only counts down while positive; on the update where it
                        // reaches zero or below, setMenu(0, true) runs once, and after that the
                        // timer is no longer positive and stays idle.
                        if (fadeTimer > 0) {
                            fadeTimer -= frameDelta;
                            if (fadeTimer <= 0) {
                                setMenu(0, true);
                            }
                        }
                        // One step per update; a step that throws still counts as done, because
                        // the counters below advance whether or not it succeeded.
                        try {
                            if (!loadFinished) {
                                runLoadStep(activeCode[stepIndex]);
                            }
                        } catch (Exception ex2) {
                        }
                        // While requestsPending is true, stepIndex stays put, so the same step
                        // runs again next update and completedRequests counts the repeats;
                        // otherwise the index advances, and when it reaches stepCount the load is
                        // marked finished. With stepCount 3 and no requests, steps 0, 1 and 2 run
                        // on three updates and loadFinished is set on the third.
                        if (!loadFinished) {
                            if (requestsPending) {
                                completedRequests++;
                            } else {
                                stepIndex++;
                                completedRequests = 0;
                                if (stepIndex >= stepCount) {
                                    loadFinished = true;
                                    redrawRequired = true;
                                }
                            }
                        }
                        updateScreen();
                        // For game and cutscene loads this block runs only on a press of key 11 or
                        // 5; for every other list it runs every update. Once loading is done it
                        // resets finishTimer to 0, and a real press also calls openMenu(39),
                        // releasing Actor resources first except for pause loads.
                        if (isPressedPrev(11) || isPressedPrev(5)
                                || (activeCode != gameScreens
                                && activeCode != cutsceneScreens)) {
                            actionPending = false;
                            if (loadFinished) {
                                finishTimer = 0;
                                if (isPressedPrev(11) || isPressedPrev(5)) {
                                    if (activeCode != pauseScreens) {
                                        Actor.release();
                                    }
                                    openMenu(39);
                                }
                            }
                        }
                        // After loading, currentAnim takes pendingAnim, and game and cutscene
                        // loads call setState(2).
                        if (loadFinished) {
                            currentAnim = pendingAnim;
                            if (activeCode == gameScreens
                                    || activeCode == cutsceneScreens) {
                                setState(2);
                            }
                            if (activeCode == gameScreens
                                    || activeCode == cutsceneScreens) {
                                // finishTimer grows by frameDelta only while non-negative; once it
                                // passes 500, tryFinishLoad runs, forcedTipId is cleared and the
                                // timer is parked at -1 until the next confirming press. With
                                // frameDelta 100 and no further presses, the press update leaves
                                // it at 100 and tryFinishLoad runs on the sixth update after the
                                // press.
                                if (finishTimer > 500) {
                                    tryFinishLoad();
                                    forcedTipId = -1;
                                    finishTimer = -1;
                                } else if (finishTimer >= 0) {
                                    finishTimer += frameDelta;
                                }
                            } else {
                                // Loads other than game and cutscene complete on the first update
                                // after their last step.
                                tryFinishLoad();
                                forcedTipId = -1;
                                finishTimer = -1;
                            }
                        }
                        System.gc();
                    }
                    if (message == 2) {
                        // Loading and pause lists get a plain progress bar; every other list shows
                        // the background, a blinking prompt, a tip panel, the slots and, until
                        // done, a button sprite.
                        if (activeCode != loadingScreens
                                && activeCode != pauseScreens) {
                            // The background is drawn once after entry, then again only on a
                            // repaint or after loading. Once loading is finished the clip keeps
                            // the draw to the strip from y 124 down, and needsRepaint, checked
                            // second, widens it back to the whole screen.
                            if (!drawnThisFrame || needsRepaint || loadFinished) {
                                if (loadFinished) {
                                    setClipRect(0, 124, 128, 25);
                                }
                                if (needsRepaint) {
                                    setClipRect(0, 0, 128, 149);
                                }
                                // When both dataLoaded and bgmStarted are set, the Actor image
                                // replaces the background sprite.
                                if (dataLoaded && bgmStarted) {
                                    graphics.drawImage(Actor.getImage(), 0, 0, 0);
                                } else {
                                    backgroundSprite.draw(graphics, 0, 0, 0, 0);
                                }
                                drawnThisFrame = true;
                            }
                            // Prompt 439 blinks because bit 8 of the clock flips every 256 ms, so
                            // it shows for 256 ms and hides for 256 ms; it is drawn twice, 2
                            // pixels apart, with different second arguments to drawText.
                            if (activeCode != bonusScreens
                                    && sprites[23] != null && loadFinished
                                    && (System.currentTimeMillis() & 256L) != 0L) {
                                drawText(23, 0, getErrorText(439), 64, 131, 17);
                                drawText(23, 4, getErrorText(439), 66, 133, 17);
                            }
                            // If the current tip id yields no text, lookupStageValue supplies
                            // another id before the text is wrapped.
                            if (getErrorText(tipTextId) == null) {
                                tipTextId = lookupStageValue();
                            }
                            // The tip is wrapped to width 80 in sprite set 23, and every '0'
                            // character is replaced by '6' before drawing.
                            String text = wrapLines(sprites[23], getErrorText(tipTextId), 80).replace('0', '6');
                            // The tip panel is built from stacked filled rectangles in five
                            // colours with two corner sprites from set 26; the text is clipped to
                            // the panel and the clip is reset to the full screen afterwards.
                            graphics.setColor(12359);
                            fillRectOnScreen(21, 10, 81, 38);
                            graphics.setColor(3695222);
                            fillRectOnScreen(21, 11, 81, 4);
                            graphics.setColor(1919582);
                            fillRect(graphics, 27, 11, 74, 0);
                            graphics.setColor(16247225);
                            fillRectOnScreen(21, 16, 81, 30);
                            graphics.setColor(11640416);
                            fillRectOnScreen(21, 16, 81, 2);
                            sprites[26].draw(graphics, 5, 27, 10, 0);
                            sprites[26].draw(graphics, 7, 101, 10, 0);
                            setClipRect(22, 10, 86, 38);
                            drawText(23, 6, text, 65, 33, 3);
                            setClipRect(0, 0, 128, 149);
                            drawSlots();
                            // Until loading finishes, and only if button 3 exists, its sprite is
                            // drawn at the bottom edge followed by drawScreen.
                            if (!loadFinished && buttons != null && buttons[3] != null) {
                                buttons[3].getSprite().draw(graphics, 42, 64, 149, 0);
                                drawScreen();
                            }
                        } else {
                            // Bar width runs from 0 to 64: with no requests it is (stepIndex + 1)
                            // * 64 / stepCount, and while a step repeats for requests it moves
                            // from that mark toward the next one in requestCount equal parts.
                            // Example: stepCount 8, stepIndex 2, requestCount 4 and
                            // completedRequests 1 give a start of 24, a cap of 32, an increment of
                            // 2 and a width of 28.
                            int fillWidth = 0;
                            setClipRect(0, 0, 128, 149);
                            graphics.setColor(0);
                            fillRectOnScreen(0, 0, 128, 149);
                            if (requestsPending && requestCount > 0) {
                                int segmentStart = ((stepIndex + 1) * 64) / stepCount;
                                // The cap is the mark for stepIndex + 2 but never beyond
                                // stepCount, so request progress cannot run past the next step or
                                // past the full 64 pixels.
                                int maxProgress = ((stepIndex + 2 < stepCount ? stepIndex + 2 : stepCount) * 64) / stepCount;
                                int increment = (maxProgress - segmentStart) / requestCount;
                                int currentProgress = segmentStart + increment * (completedRequests + 1);
                                fillWidth = currentProgress > maxProgress ? maxProgress : currentProgress;
                            } else {
                                fillWidth = ((stepIndex + 1) * 64) / stepCount;
                            }
                            if (fillWidth > 64) {
                                fillWidth = 64;
                            }
                            graphics.setColor(9437184);
                            // The bar starts at x 33 and is drawn 2 pixels narrower than the
                            // computed width.
                            fillRectOnScreen(33, 94, fillWidth - 2, 12);
                        }
                    }
                    // Message 4 repaints the whole background under a full-screen clip, using the
                    // same image choice as the normal paint.
                    if (message == 4) {
                        setClipRect(0, 0, 128, 149);
                        if (dataLoaded && bgmStarted) {
                            graphics.drawImage(Actor.getImage(), 0, 0, 0);
                        } else {
                            backgroundSprite.draw(graphics, 0, 0, 0, 0);
                        }
                    }
                    return;
                // State 5 shows images[0] centred with a wrapped text block and a prompt that
                // blinks every 512 ms; key 5 or 11 sets canContinue and requests state 38.
                case 5:
                    if (message == 0) {
                        setSoftKeys(-1, -1, false);
                        menuDirection = 1;
                        menuStep = 0;
                        setMenu(17, true);
                    }
                    if (message == 3) {
                        images[0] = null;
                    }
                    if (message == 1) {
                        int keyIndex = highestPressedPrev();
                        if (keyIndex == 5 || keyIndex == 11) {
                            canContinue = true;
                            requestState(38);
                        }
                    }
                    if (message == 2) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, 0, 128, 149);
                        drawImageSafe(images[0], 64, 74, 3);
                        drawText(23, 4, wrapLines(sprites[23], getErrorText(43), 700), 64, 149, 33);
                        if ((System.currentTimeMillis() & 512L) != 0L) {
                            setClipRect(0, 0, 128, 149);
                            drawText(23, 4, getErrorText(38), 64, 139, 33);
                        }
                    }
                    if (message == 4) {
                        setMenu(17, true);
                    }
                    if (message == 5) {
                        Actor.release();
                    }
                    return;
                // State 8 is the main menu; besides its list it watches key presses for
                // keySequence, and reacts to a closed dialog before reading keys.
                case 8:
                    if (message == 0) {
                        // Items 91 and 74 are removed after the list is built: 91 unless the key
                        // sequence has unlocked it, 74 unless altKeys is set.
                        startList(mainMenuItems, 4);
                        keySequenceIndex = 0;
                        if (!extraItemsUnlocked) {
                            removeItem(91);
                        }
                        setSoftKeys(2, 0, false);
                        menuDirection = 1;
                        menuStep = 0;
                        needsRedraw = true;
                        if (!altKeys) {
                            removeItem(74);
                        }
                    }
                    if (message == 3) {
                        savedSelection[2] = selectedIndex;
                    }
                    if (message == 1) {
                        // busy means a dialog has just closed. Dialog 77 confirmed with result 1
                        // resets state, saves the game, writes the VAMP23 record when
                        // hasVampireSave is set, removes item 74, shows text 78 and moves the
                        // highlight to the top.
                        if (busy) {
                            busy = false;
                            menuStep = 0;
                            menuDirection = 1;
                            if (dialogId == 77
                                    && dialogResult == 1) {
                                openMenu(39);
                                resetState();
                                saveGame();
                                if (hasVampireSave) {
                                    writeRecord("VAMP23", recordData);
                                }
                                removeItem(74);
                                setStatusText(getErrorText(78));
                                activated = true;
                                selectedIndex = 0;
                            }
                        } else {
                            handleTransition();
                            // A press that matches keySequence at the current index advances it,
                            // any other press resets it, and no press (-1) keeps progress. The
                            // toggle fires when the index reaches keySequenceLength - 1, so with
                            // length 5 four matching presses flip extraItemsUnlocked, and
                            // re-requesting state 8 rebuilds the list with or without item 91.
                            int keyIndex = highestPressedPrev();
                            if (keyIndex == keySequence[keySequenceIndex]) {
                                keySequenceIndex++;
                                if (keySequenceIndex == keySequenceLength - 1) {
                                    extraItemsUnlocked = !extraItemsUnlocked;
                                    keySequenceIndex = 0;
                                    requestState(8);
                                }
                            } else if (keyIndex != -1) {
                                keySequenceIndex = 0;
                            }
                            // Keys 18, 5 and 11, or a pending action, confirm the highlighted
                            // entry; its value with the top four bits cleared picks the action.
                            if (actionPending || keyIndex == 18 || keyIndex == 5 || keyIndex == 11) {
                                needsRedraw = true;
                                actionPending = false;
                                // Entry 74 shows confirmation dialog 77 in mode 2, 91 goes to the
                                // level list (state 36), 29 to the sound toggle (state 10, subMode
                                // 1), and 69 sets the pause step list for state 40 through mode 1.
                                if ((listEntries[selectedIndex] & 268435455) == 74) {
                                    openMenu(39);
                                    mode = 2;
                                    setStatusId(77);
                                } else if ((listEntries[selectedIndex] & 268435455) == 91) {
                                    openMenu(39);
                                    mode = 4;
                                    nextState = 36;
                                } else if ((listEntries[selectedIndex] & 268435455) == 29) {
                                    openMenu(39);
                                    mode = 4;
                                    nextState = 10;
                                    subMode = 1;
                                    pendingExit = false;
                                } else if ((listEntries[selectedIndex] & 268435455) == 69) {
                                    openMenu(39);
                                    mode = 1;
                                    nextState = 40;
                                    activeCode = pauseScreens;
                                    pendingExit = false;
                                }
                            } else if (pollMenuState() == 2 || keyIndex == 19) {
                                openMenu(38);
                                mode = 4;
                                nextState = 38;
                            }
                        }
                        updateMenu();
                    }
                    // Painting happens only when a redraw or repaint is flagged; while activated
                    // is set, the title and list are skipped but needsRedraw is still cleared.
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        updateSelection();
                        if (!activated) {
                            resetItems();
                            sprites[25].setLayer(3);
                            sprites[25].drawString(graphics, getErrorText(68).toUpperCase(), 64, 19, 3);
                            sprites[25].setLayer(2);
                            setClipRect(-56, 74, 240, 0);
                            drawList(74);
                            setClipRect(0, 0, 128, 149);
                        }
                        needsRedraw = false;
                    }
                    if (message == 5) {
                        Actor.release();
                    }
                    return;
                // State 10 is a two-entry toggle list; for subMode 1 the starting highlight
                // follows soundEnabled, 0 when on and 1 when off, and is also kept in
                // lastSelected.
                case 10:
                    if (message == 0) {
                        startList(toggleMenuItems, 6);
                        switch (subMode) {
                            case 1:
                                selectedIndex = soundEnabled ? 0 : 1;
                                break;
                            default:
                                break;
                        }
                        lastSelected = selectedIndex;
                        setSoftKeys(2, 0, false);
                        menuDirection = 1;
                        menuStep = 0;
                        needsRedraw = true;
                    }
                    if (message == 1) {
                        handleTransition();
                        int keyIndex = highestPressedPrev();
                        // Entry 34 turns sound on and 35 turns it off after releasing Actor
                        // resources; any confirm returns to state 8 through mode 4, even when the
                        // entry matched neither.
                        if (actionPending || keyIndex == 18 || keyIndex == 5 || keyIndex == 11) {
                            actionPending = false;
                            if ((listEntries[selectedIndex] & 268435455) == 34) {
                                switch (subMode) {
                                    case 1:
                                        soundEnabled = true;
                                        openMenu(39);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((listEntries[selectedIndex] & 268435455) == 35) {
                                switch (subMode) {
                                    case 1:
                                        Actor.release();
                                        soundEnabled = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            mode = 4;
                            nextState = 8;
                        } else if (pollMenuState() == 2 || keyIndex == 19) {
                            openMenu(38);
                            mode = 4;
                            nextState = 8;
                        }
                        updateMenu();
                    }
                    // For subMode 1 the title is text 29, upper-cased and drawn in layer 3 before
                    // the layer is set back to 0 for the list.
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        updateSelection();
                        resetItems();
                        sprites[25].setLayer(3);
                        switch (subMode) {
                            case 1:
                                sprites[25].drawString(graphics, getErrorText(29).toUpperCase(), 64, 16, 3);
                                break;
                            default:
                                break;
                        }
                        sprites[25].setLayer(0);
                        setClipRect(-56, 74, 240, 0);
                        drawList(74);
                        setClipRect(0, 0, 128, 149);
                        needsRedraw = false;
                    }
                    return;
                // State 11 is a tabbed screen; entering stops channel 0 audio when sound is on and
                // records that in musicPaused, and leaving restores the stored menu music unless
                // isPreviewing is still set.
                case 11:
                    if (message == 0) {
                        isPreviewing = true;
                        optionsOpen = false;
                        savedSelection[4] = 0;
                        startList(firstPageItems, 6);
                        menuDirection = 1;
                        menuStep = 0;
                        needsRedraw = true;
                        inSubMenu = false;
                        pageTab = 0;
                        setSoftKeys(2, 0, false);
                        // The audio check has its own try, so a failure there does not skip the
                        // rest of entry.
                        try {
                            if (Actor.isReady(0)) {
                                if (soundEnabled) {
                                    Actor.stop(0);
                                }
                                musicPaused = true;
                            }
                        } catch (Exception ex3) {
                        }
                    }
                    if (message == 3) {
                        inputActive = false;
                        inItemMenu = true;
                        savedSelection[3] = selectedIndex;
                        if (musicPaused
                                && !isPreviewing) {
                            setMenu(currentMenu, forceMenu);
                        }
                    }
                    if (message == 1) {
                        // Dialog 86 confirmed with result 1 starts a bonus load in state 4 with
                        // state 38 next and ends the update at once.
                        if (busy) {
                            busy = false;
                            menuStep = 0;
                            menuDirection = 1;
                            if (dialogId == 86
                                    && dialogResult == 1) {
                                openMenu(39);
                                activeCode = bonusScreens;
                                canContinue = true;
                                nextState = 38;
                                requestState(4);
                                return;
                            }
                        } else {
                            if (!inSubMenu) {
                                handleTransition();
                            }
                            // While the tab list is showing and no sub menu is open, the
                            // highlighted index is the tab: it is saved in slot 4, copied to
                            // pageTab, its page list is built and the update ends there. Pages 0,
                            // 1, 3 and 4 pass 5 as the second startList argument and page 2 passes
                            // 6.
                            if (currentList == tabItems
                                    && !inSubMenu) {
                                savedSelection[4] = selectedIndex;
                                if ((pageTab = selectedIndex) != 2) {
                                    setSoftKeys(2, 0, false);
                                }
                                if (pageTab == 0) {
                                    setSoftKeys(2, 0, false);
                                }
                                if (pageTab == 0) {
                                    startList(firstPageItems, 5);
                                    menuDirection = 0;
                                    menuStep = 0;
                                    needsRedraw = true;
                                    return;
                                }
                                if (pageTab == 1) {
                                    startList(secondPageItems, 5);
                                    menuDirection = 0;
                                    menuStep = 0;
                                    needsRedraw = true;
                                    return;
                                }
                                if (pageTab == 2) {
                                    startList(thirdPageItems, 6);
                                    menuDirection = 0;
                                    menuStep = 0;
                                    needsRedraw = true;
                                    return;
                                }
                                if (pageTab == 3) {
                                    startList(fourthPageItems, 5);
                                    menuDirection = 0;
                                    menuStep = 0;
                                    needsRedraw = true;
                                    return;
                                }
                                if (pageTab == 4) {
                                    startList(fifthPageItems, 5);
                                    menuDirection = 0;
                                    menuStep = 0;
                                    needsRedraw = true;
                                    return;
                                }
                            } else if (!inSubMenu) {
                                updateMenu();
                            }
                            int keyIndex = highestPressedPrev();
                            if (actionPending || keyIndex == 18 || keyIndex == 5 || keyIndex == 11) {
                                needsRedraw = true;
                                actionPending = false;
                                // Confirm presses on page 2 only trigger a redraw and do nothing
                                // else.
                                if (pageTab == 2) {
                                    return;
                                }
                                // Entry 84 returns to state 14 with all redraw flags raised, 68
                                // goes to state 12, 69 only sets mode 4, and 60 and 73 open the
                                // confirm screen 35 with subMode 6 or 7.
                                if ((listEntries[selectedIndex] & 268435455) == 84) {
                                    openMenu(38);
                                    mode = 4;
                                    nextState = 14;
                                    isPreviewing = false;
                                    redrawRequired = true;
                                    redrawPending = true;
                                    repaintPending = true;
                                } else if ((listEntries[selectedIndex] & 268435455) == 68) {
                                    openMenu(39);
                                    mode = 4;
                                    nextState = 12;
                                } else if ((listEntries[selectedIndex] & 268435455) == 69) {
                                    openMenu(39);
                                    mode = 4;
                                } else if ((listEntries[selectedIndex] & 268435455) == 60) {
                                    openMenu(39);
                                    mode = 4;
                                    nextState = 35;
                                    subMode = 6;
                                } else if ((listEntries[selectedIndex] & 268435455) == 73) {
                                    openMenu(39);
                                    mode = 4;
                                    nextState = 35;
                                    subMode = 7;
                                }
                            } else if (pollMenuState() == 2 || keyIndex == 19) {
                                if (inSubMenu) {
                                    inSubMenu = false;
                                    setSoftKeys(2, -1, false);
                                } else {
                                    requestState(14);
                                    isPreviewing = false;
                                    redrawRequired = true;
                                    redrawPending = true;
                                    repaintPending = true;
                                }
                            }
                            if (pageTab == 2
                                    && !inSubMenu) {
                                setSoftKeys(2, 0, false);
                            }
                        }
                    }
                    // Each tab paints on a black full-screen fill: tab 0 draws its list and the
                    // others call drawItems with their own arguments. Tab 2 with a sub menu open
                    // draws nothing and keeps needsRedraw set, so it is tried again on the next
                    // paint.
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, 0, 128, 149);
                        needsRedraw = false;
                        switch (pageTab) {
                            case 0:
                                drawList(74);
                                return;
                            case 1:
                                drawItems(20, 86, 20, 120, 89128960);
                                if (dialogTop > 0) {
                                    return;
                                }
                                break;
                            case 2:
                                if (inSubMenu) {
                                    needsRedraw = true;
                                    return;
                                }
                                drawItems(20, 154, 6, 120, 89141248);
                                if ((listEntries[selectedIndex] & 536870912) == 536870912) {
                                    return;
                                }
                                break;
                            case 3:
                                drawItems(20, 137, 6, 120, 89141248);
                                if ((listEntries[selectedIndex] & 536870912) != 536870912) {
                                    return;
                                }
                                break;
                            case 4:
                                drawItems(20, 137, 6, 120, 89141248);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 12:
                    handleItemMenu(message);
                    return;
                case 13:
                    handleSettings(message);
                    return;
                case 14:
                    runPhase(message);
                    return;
                // State 15 is a scrolling text screen; entry formats text 107 with the
                // application's MIDlet-Version property, sets it on sprite set 23, lays it out and
                // resets input.
                case 15:
                    if (message == 0) {
                        setSoftKeys(2, -1, false);
                        String title = displayText = getErrorText(107);
                        String version = midlet.getAppProperty("MIDlet-Version");
                        displayText = formatMessage(title, new String[]{version});
                        sprites[23].setName(displayText);
                        stepIndex = 181;
                        layoutHelpText();
                        resetInputState();
                    }
                    if (message == 1) {
                        buttons[43].update(frameDelta);
                        int keyIndex = highestPressedNow();
                        // Back leaves in one of two ways. When the screen was reached from state
                        // 41 (waitingConfirm), it clears awardCount, sets awardedFlag and
                        // awardTimer 3 if Ui.isOpen, and starts a bonus load with state 38 next;
                        // otherwise it goes straight to state 38.
                        if (pollMenuState() == 2 || keyIndex == 19) {
                            if (waitingConfirm) {
                                awardCount = 0;
                                if (Ui.isOpen()) {
                                    awardedFlag = true;
                                    awardTimer = 3;
                                }
                                waitingConfirm = false;
                                activeCode = bonusScreens;
                                nextState = 38;
                                requestState(4);
                            } else {
                                openMenu(38);
                                requestState(38);
                            }
                        }
                        // Scrolling moves 1 pixel per update, or 4 while key 2 or 14 is held.
                        int step = 1;
                        if (isHeldPrev(2) || isHeldPrev(14)) {
                            step = 4;
                        }
                        scrollYA -= step;
                        scrollYB -= step;
                        // The two images leapfrog. The higher one, with the smaller y, is checked;
                        // once its bottom edge has risen to scrollHeight it is marked inactive
                        // and, if sections remain, moved directly below the other. Each time
                        // creditsSection rises by one and is held at 2 or more. With image A 200
                        // tall and scrollHeight 149, A is recycled when scrollYA reaches -51.
                        if (scrollYA < scrollYB) {
                            if (scrollYA <= -(scrollImageA.getHeight() - scrollHeight)) {
                                scrollAActive = false;
                                if (++creditsSection < lineStarts.length - 1) {
                                    creditsSection = creditsSection > 2 ? creditsSection : 2;
                                    scrollYA = scrollYB + scrollImageB.getHeight();
                                }
                            }
                        } else if (scrollYB <= -(scrollImageB.getHeight() - scrollHeight)) {
                            scrollBActive = false;
                            if (++creditsSection < lineStarts.length - 1) {
                                creditsSection = creditsSection > 2 ? creditsSection : 2;
                                scrollYB = scrollYA + scrollImageA.getHeight();
                            }
                        }
                        // After the last section, once both images are above scrollHeight -
                        // scrollLimit, the scroll restarts: A at 149 - scrollHeight, B directly
                        // below it, and both line indices and creditsSection back to 0.
                        if (creditsSection >= lineStarts.length - 1 && scrollYB < scrollHeight - scrollLimit && scrollYA < scrollHeight - scrollLimit) {
                            creditsSection = 0;
                            scrollAActive = false;
                            scrollBActive = false;
                            scrollYA = 149 - scrollHeight;
                            scrollYB = scrollYA + scrollImageA.getHeight();
                            lineIndexA = 0;
                            lineIndexB = 0;
                        }
                    }
                    // Leaving drops both scroll images and their graphics.
                    if (message == 3) {
                        scrollGraphicsA = null;
                        scrollGraphicsB = null;
                        scrollImageA = null;
                        scrollImageB = null;
                    }
                    if (message == 2) {
                        // The scrolled text is painted first, then the clip is reset to the full
                        // screen before button 43 is drawn over it.
                        paintHelpText();
                        setClipRect(0, 0, 128, 149);
                        buttons[43].paint();
                    }
                    if (message == 5) {
                        Actor.release();
                    }
                    return;
                // State 35 is a yes/no screen whose texts and actions depend on subMode; entry
                // highlights index 1 and records 1 in slot 10. subMode 4 uses screen offset 0
                // instead of 6, and subMode 5 hides the left soft key.
                case 35:
                    if (message == 0) {
                        if (subMode == 4) {
                            screenOffsets[35] = 0;
                        } else {
                            screenOffsets[35] = 6;
                        }
                        savedSelection[10] = 1;
                        startList(confirmMenuItems, 6);
                        selectedIndex = 1;
                        if (subMode == 5) {
                            setSoftKeys(-1, 0, false);
                        } else {
                            setSoftKeys(2, 0, false);
                        }
                        menuDirection = 1;
                        menuStep = 0;
                        needsRedraw = true;
                    }
                    if (message == 1) {
                        if (busy) {
                            busy = false;
                            menuStep = 0;
                            menuDirection = 1;
                            // After dialog 78 closes, the main menu (state 8) is requested.
                            if (dialogId == 78) {
                                requestState(8);
                                return;
                            }
                        } else {
                            handleTransition();
                            int keyIndex = highestPressedPrev();
                            // While mode is non-zero a choice is already recorded, so the key is
                            // replaced by 0, which matches none of the keys tested below.
                            if (mode != 0) {
                                keyIndex = 0;
                            }
                            if (actionPending || keyIndex == 18 || keyIndex == 5 || keyIndex == 11) {
                                actionPending = false;
                                // Entry 6 is the confirming choice, and its effect depends on
                                // subMode: 4 loads settings and sets levelNumber 19, and 5 goes to
                                // state 3 with sound on.
                                if ((listEntries[selectedIndex] & 268435455) == 6) {
                                    switch (subMode) {
                                        case 4:
                                            mode = 4;
                                            loadSettings();
                                            levelNumber = 19;
                                            break;
                                        case 5:
                                            mode = 4;
                                            nextState = 3;
                                            soundEnabled = true;
                                            break;
                                        // subModes 6 and 7 switch hints and bonus off only when
                                        // nothing is under way: gameMode 0, busyFlag 0,
                                        // findFreeSlot returning 0, no session and no bonus count.
                                        case 6:
                                            if (gameMode == 0 && busyFlag == 0
                                                    && findFreeSlot() == 0
                                                    && !sessionActive && bonusCount == 0) {
                                                hintsOn = false;
                                                bonusEnabled = false;
                                            }
                                            canContinue = true;
                                            isPreviewing = false;
                                            activeCode = bonusScreens;
                                            nextState = 38;
                                            // After requesting the bonus load, the calling thread
                                            // sleeps for 1000 ms before returning; an interruption
                                            // is caught by the outer try like any other exception.
                                            requestState(4);
                                            openMenu(39);
                                            Thread.sleep(1000L);
                                            return;
                                        case 7:
                                            if (gameMode == 0 && busyFlag == 0
                                                    && findFreeSlot() == 0
                                                    && !sessionActive && bonusCount == 0) {
                                                hintsOn = false;
                                                bonusEnabled = false;
                                            }
                                            activeCode = menuScreens;
                                            nextState = 42;
                                            mode = 4;
                                            openMenu(39);
                                            // Each record is written only when its flag is set,
                                            // and saveRecords runs only while recordsDirty is set
                                            // and clears it.
                                            if (hasVampireSave) {
                                                writeRecord("VAMP23", recordData);
                                            }
                                            if (hasVampireMsSave) {
                                                writeRecord("VAMP23MS", msRecordData);
                                            }
                                            if (recordsDirty) {
                                                saveRecords();
                                                recordsDirty = false;
                                            }
                                            return;
                                        case 8:
                                            if (hasVampireSave) {
                                                writeRecord("VAMP23", recordData);
                                            }
                                            if (hasVampireMsSave) {
                                                writeRecord("VAMP23MS", msRecordData);
                                            }
                                            if (recordsDirty) {
                                                saveRecords();
                                                recordsDirty = false;
                                            }
                                            // subMode 8 does the same writes as 7 and then sets
                                            // errorCode to -1, as state 42 does on entry.
                                            errorCode = -1;
                                            return;
                                        case 9:
                                            // subMode 9 resets state and shows dialog 78 in mode
                                            // 2, wrapped to width 86 in sprite set 25.
                                            resetState();
                                            mode = 2;
                                            dialogType = 0;
                                            dialogId = 78;
                                            dialogText = getErrorText(78);
                                            displayText = sprites[25].wrapText(dialogText, 86);
                                            sprites[25].setText(displayText);
                                            needsRedraw = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Reached for subModes 4, 5, 9 and any unknown value; 6, 7 and
                                    // 8 have returned already.
                                    openMenu(39);
                                } else if ((listEntries[selectedIndex] & 268435455) == 7) {
                                    mode = 4;
                                    nextState = returnState;
                                    if (subMode == 5) {
                                        nextState = 3;
                                    }
                                    openMenu(38);
                                }
                            } else if (pollMenuState() == 2 || keyIndex == 19 && subMode != 5) {
                                openMenu(38);
                                mode = 4;
                                nextState = returnState;
                            }
                        }
                        updateMenu();
                    }
                    // This paint has no flag check, so it draws on every paint message;
                    // needsRedraw is set and then cleared within the same pass.
                    if (message == 2) {
                        needsRedraw = true;
                        if (subMode == 5) {
                            drawImageSafe(images[0], 64, 74, 3);
                        }
                        if (!activated) {
                            if (!paused) {
                                graphics.setColor(0);
                                fillRectOnScreen(0, 0, 128, 149);
                            }
                            if (!paused) {
                                String str = "";
                                String str2 = "";
                                // Title and body text ids come from subMode; 7 and 8 share one
                                // pair, and unknown subModes draw empty strings.
                                switch (subMode) {
                                    case 4:
                                        str = getErrorText(62);
                                        str2 = getErrorText(42);
                                        break;
                                    case 5:
                                        str = getErrorText(29);
                                        str2 = getErrorText(28);
                                        break;
                                    case 6:
                                        str = getErrorText(60);
                                        str2 = getErrorText(86);
                                        break;
                                    case 7:
                                        str = getErrorText(73);
                                        str2 = getErrorText(39);
                                        break;
                                    case 8:
                                        str = getErrorText(73);
                                        str2 = getErrorText(39);
                                        break;
                                    case 9:
                                        str = getErrorText(74);
                                        str2 = getErrorText(77);
                                        break;
                                    default:
                                        break;
                                }
                                drawText(25, 3, str.toUpperCase(), 64, 35, 3);
                                setClipRect(0, 0, 128, 149);
                                // The list sits 24 pixels below the usual 74, or 38 for subMode 4.
                                int value = 24;
                                if (subMode == 4) {
                                    value = 38;
                                }
                                // The body text is wrapped to width 124 in sprite set 24 and
                                // placed one set 23 line height below y 40.
                                drawText(24, 4, wrapLines(sprites[24], str2, 124), 64, 40 + sprites[23].getLineHeight(), 17);
                                drawList(value + 74);
                            }
                            setClipRect(0, 0, 128, 149);
                        }
                        needsRedraw = false;
                    }
                    // Message 4 puts the highlight back on index 1.
                    if (message == 4) {
                        selectedIndex = 1;
                    }
                    return;
                // State 36 is the level list; confirm reads eventTable by the highlighted
                // position, so eventTable needs a row for every entry in the list.
                case 36:
                    if (message == 0) {
                        startList(levelMenuItems, 4);
                        setSoftKeys(2, 0, false);
                        menuDirection = 1;
                        menuStep = 0;
                        needsRedraw = true;
                        bossActive = false;
                    }
                    if (message == 3) {
                        savedSelection[11] = selectedIndex;
                    }
                    if (message == 1) {
                        if (busy) {
                            busy = false;
                            menuStep = 0;
                            menuDirection = 1;
                        } else {
                            handleTransition();
                            int keyIndex = highestPressedPrev();
                            if (actionPending || keyIndex == 18 || keyIndex == 5 || keyIndex == 11) {
                                actionPending = false;
                                // Confirm copies level number, variant and forced tip from the
                                // highlighted row, resets game state, and records mode 1 with
                                // gameScreens and state 14 for the game load.
                                levelNumber = eventTable[selectedIndex][0];
                                if (eventTable[selectedIndex][1] == -1) {
                                    levelVariant = -1;
                                } else {
                                    levelVariant = eventTable[selectedIndex][1];
                                }
                                mode = 1;
                                nextState = 14;
                                activeCode = gameScreens;
                                levelStarted = false;
                                resetGameState();
                                forcedTipId = eventTable[selectedIndex][2];
                            } else if (pollMenuState() == 2 || keyIndex == 19) {
                                mode = 4;
                                nextState = 38;
                            }
                        }
                        updateMenu();
                    }
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        updateSelection();
                        if (!activated) {
                            resetItems();
                            setClipRect(-56, 74, 240, 0);
                            drawList(74);
                            setClipRect(0, 0, 128, 149);
                        }
                        needsRedraw = false;
                    }
                    return;
                // State 37 places buttons 43 and 44 and raises the redraw flags. If row 0 of
                // actionQueue is in use (first column not -1), its fifth column is set to -3000
                // and the queue is updated once.
                case 37:
                    if (message == 0) {
                        buttons[43].setFrame(43, -1);
                        buttons[44].setFrame(44, -1);
                        buttons[43].setPosition(59, 136);
                        buttons[44].setPosition(59, 69);
                        setMode(0);
                        setSoftKeys(-1, -1, false);
                        menuDirection = 1;
                        menuStep = 0;
                        needsRedraw = true;
                        redrawPending = true;
                        repaintPending = true;
                        openMenu(39);
                        if (actionQueue[0][0] != -1) {
                            actionQueue[0][4] = -3000;
                            updateActionQueue();
                        }
                    }
                    // Updates go to handleInput, and paints go to drawScreen2 only when a redraw
                    // or repaint is flagged, after which the redraw flags are cleared.
                    if (message == 1) {
                        handleInput();
                    }
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        drawScreen2();
                        redrawPending = false;
                        repaintPending = false;
                    }
                    return;
                case 38:
                    handleMainMenu(message);
                    return;
                // State 40 hands updates and painting to updateFrame and drawFrame. On exit,
                // pendingExit with gameMode 1 goes through changeState, a normal exit resets slots
                // and processes requests, and pendingExit with any other gameMode does neither.
                case 40:
                    if (message == 0) {
                        setSoftKeys(-4, -1, false);
                        screenFlag = 1;
                    }
                    if (message == 3) {
                        if (pendingExit && gameMode == 1) {
                            changeState(gameMode);
                        } else if (!pendingExit) {
                            resetSlots();
                            processRequests();
                        }
                    }
                    if (message == 1) {
                        updateFrame();
                    }
                    if (message == 2) {
                        drawFrame();
                    }
                    return;
                // State 41 has two phases. Phase 2 shows an intro text until key 5 or 11 is
                // pressed; phase 3 shows paged text picked by the cursor direction and can jump to
                // state 15.
                case 41:
                    if (message == 0) {
                        phaseState = 2;
                        Actor.release();
                        setMenu(11, false);
                        setSoftKeys(-1, -1, false);
                        buttons[44].setPosition(64, 62);
                        buttons[43].setPosition(64, 127);
                    }
                    if (message == 3) {
                        Actor.release();
                        setMenu(17, false);
                    }
                    if (message == 1) {
                        switch (phaseState) {
                            case 2:
                                // Phase 2 moves to phase 3 only on a current press of key 5 or 11.
                                if (!isPressedNow(5) && !isPressedNow(11)) {
                                    break;
                                }
                                phaseState = 3;
                                break;
                            case 3:
                                if (isPressedNow(5) || isPressedNow(11)) {
                                    waitingConfirm = true;
                                    requestState(15);
                                }
                                // Keys 1 or 8 page back and 2 or 14 page forward, bounded by
                                // pageCount; that value is computed during painting, so the bound
                                // always comes from the last paint.
                                if ((isPressedPrev(1) || isPressedPrev(8)) && pageIndex > 0) {
                                    pageIndex--;
                                }
                                if ((isPressedPrev(2) || isPressedPrev(14)) && pageIndex < pageCount - 1) {
                                    pageIndex++;
                                }
                                buttons[43].update(frameDelta);
                                buttons[44].update(frameDelta);
                                break;
                            default:
                                break;
                        }
                    }
                    if (message == 2) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, 0, 128, 149);
                        switch (phaseState) {
                            case 2: {
                                sprites[23].setLayer(0);
                                // Line breaks for text 8293 at width 120 are computed, and the
                                // shared wrap buffer is copied into frameData, 500 entries; a copy
                                // failure is caught so drawing continues.
                                computeLineBreaks(sprites[23], getErrorText(8293), 120);
                                try {
                                    copyArray(Sprite.wrapBuffer, frameData, 500);
                                } catch (Exception ex4) {
                                    (new StringBuffer()).append("TextWrap: ").append(ex4.toString());
                                }
                                // The sprite's text is set from the same string wrapped to 108,
                                // narrower than the width used for the break table.
                                sprites[23].setText(wrapLines(sprites[23], getErrorText(8293), 108));
                                int offset = Sprite.getCount() + 15;
                                int height = 30;
                                int origin = -80;
                                int center = 3;
                                // drawItemRow returns the width argument for the wrapped draw,
                                // raised to at least 4.
                                int widthArg = drawItemRow(1, offset, height, origin, center, false, true);
                                if (widthArg < 4) {
                                    widthArg = 4;
                                }
                                Sprite sprite = sprites[23];
                                Graphics canvasGraphics = graphics;
                                String text = getErrorText(8293);
                                short[] pixelCopy = frameData;
                                // The wrapped draw starts at itemIndex * itemSpacing; for example
                                // itemIndex 3 with spacing 10 starts at 30.
                                int base = itemIndex * itemSpacing;
                                int spacing = itemSpacing;
                                int offsetArg = base;
                                Graphics gfx = canvasGraphics;
                                Sprite sprite2 = sprite;
                                // Nothing is drawn for a null or empty text; the break leaves the
                                // switch and the blinking prompt is still drawn.
                                if (text == null || text.equals("")) break;
                                sprite2.drawWrapped(gfx, text, pixelCopy, widthArg, offsetArg, spacing);
                                break;
                            }
                            case 3: {
                                // A white border 2 pixels wide is made by drawing a black
                                // rectangle inside a white one.
                                graphics.setColor(16777215);
                                fillRectOnScreen(2, 2, 124, 135);
                                graphics.setColor(0);
                                fillRectOnScreen(4, 4, 120, 131);
                                // The direction index comes from the signs and sizes of cursorDx
                                // and cursorDy. A non-negative dx gives 1, except 0 when dy is
                                // negative and larger in size. A negative dx gives 4 or 6 when dy
                                // is non-negative and 5 or 7 when it is negative, the smaller
                                // index when dx is at least as large in size. Text 8294 +
                                // direction is the heading and 8302 + direction the body.
                                int direction;
                                if (cursorDx >= 0) {
                                    if (cursorDy >= 0) {
                                        if (cursorDx >= cursorDy) {
                                            direction = 1;
                                        } else {
                                            direction = 1;
                                        }
                                    } else if (cursorDx >= -cursorDy) {
                                        direction = 1;
                                    } else {
                                        direction = 0;
                                    }
                                } else if (cursorDy >= 0) {
                                    if (-cursorDx >= cursorDy) {
                                        direction = 4;
                                    } else {
                                        direction = 6;
                                    }
                                } else if (-cursorDx >= -cursorDy) {
                                    direction = 5;
                                } else {
                                    direction = 7;
                                }
                                String label = getErrorText(direction + 8294);
                                String title = getErrorText(direction + 8302);
                                drawText(23, 4, wrapLines(sprites[23], label, 112), 64, 10, 17);
                                String listText = wrapLines(sprites[23], title, 116);
                                // Each arrow button appears only when a further page exists in its
                                // direction.
                                if (pageIndex < pageCount - 1) {
                                    buttons[43].setFrame(43, -1);
                                    buttons[43].setPosition(64, 125);
                                    buttons[43].paint();
                                }
                                if (pageIndex > 0) {
                                    buttons[44].setFrame(44, -1);
                                    buttons[44].setPosition(64, 62);
                                    buttons[44].paint();
                                }
                                // A page is five lines tall: the clip shows five lines from y 73,
                                // and the text is shifted up by five lines for each page.
                                lineHeight = sprites[23].getAscent() + sprites[23].getDescent();
                                setClipRect(3, 73, 124, lineHeight * 5);
                                drawText(23, 5, listText, 5, 73 - lineHeight * 5 * pageIndex, 20);
                                // pageCount is the line count rounded up to whole pages of five. A
                                // count of 130 with lineHeight 10 gives 13 lines and 3 pages.
                                int total = Sprite.getCount();
                                if (total / lineHeight % 5 > 0) {
                                    pageCount = total / lineHeight / 5 + 1;
                                } else {
                                    pageCount = total / lineHeight / 5;
                                }
                                setClipRect(0, 0, 128, 149);
                                break;
                            }
                            default:
                                break;
                        }
                        // Prompt 439 blinks on bit 9 of the clock, 512 ms shown and 512 ms hidden,
                        // in both phases.
                        if ((System.currentTimeMillis() & 512L) != 0L) {
                            drawText(23, 4, getErrorText(439), 66, 149, 33);
                        }
                    }
                    return;
                // State 42 only sets errorCode to -1 on entry.
                case 42:
                    if (message == 0) {
                        errorCode = -1;
                    }
                    return;
                case 43:
                    handleCaptureScreen(message);
                    return;
                // A state with no case leaves the message unhandled.
                default:
                    (new StringBuffer()).append("State [").append(currentState).append("] is undefined. Message sent was: ").append(message);
                    break;
            }
            return;
        } catch (Exception ex) {
            (new StringBuffer()).append("Exception from StateMachine messageID[").append(message).append("] and stateID[").append(currentState).append("]");
            // Any exception from a handler lands here; the message is dropped and no state is
            // restored.
            return;
        }
    }
}
