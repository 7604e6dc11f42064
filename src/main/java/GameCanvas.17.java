/*
 * Runs the game's fixed-rate loop on its own thread and routes each phase of the current screen to
 * per-screen handlers, which all share the static fields below. Each pass of run() repaints and
 * then handles any pending screen switch, sending leave to the old screen and enter to the new
 * one. It then sends input either to an open yes/no dialog or to the current screen's update,
 * ticks every actor, and sleeps to keep about frameDelay ms per frame. The constructor must run
 * before startThread; stopGame or any exception ends the loop and destroys the MIDlet. hideNotify
 * and showNotify pause and resume the loop around system interruptions.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable
{
    /**
     * Screen that was current before the last switch; run() copies screenId2 here when paused2
     * triggers a switch.
     */
    private static int defaultScreen;
    /**
     * Current screen id. It starts at 1, so the first loop pass enters screen 1.
     */
    public static int screenId2;
    /**
     * Requested next screen. run() moves it into screenId2 on a switch and then resets it to -1.
     */
    private static int frameCounter;
    /**
     * Switch request consumed by run(): it sends leave (phase 3), swaps the screen ids and sets
     * running so the new screen is entered.
     */
    private static boolean paused2;
    /**
     * When true, run() resets frameCount and elapsedTime and sends enter (phase 0) on the next
     * pass. The constructor sets it for the first screen.
     */
    private static boolean running;
    /**
     * Frames since the current screen was entered.
     */
    public static int frameCount;
    /**
     * Sum of frameDelta since the current screen was entered.
     */
    private static int elapsedTime;
    private static int itemCount;
    private static boolean auxFlag;
    private static boolean lockFlag;
    private static int[] defaultItems;
    private static int[] activeCode;
    private static int nextState;
    private static boolean holdFlag;
    private static boolean waitFlag;
    private static boolean idleFlag;
    private static byte[][] byteTables;
    private static short[][] shortTables;
    private static int[] intTable;
    private static int[][] intGrid;
    private static int[] itemTable;
    private static int[] indexTable;
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int[] lookupTable;
    private static int[] cellIds;
    private static int[] savedSelection;
    private static int[] itemMenuList;
    private static int[] savedIndices;
    private static int[] itemFlags2;
    /**
     * Row chosen in the lists shown by the options, item and settings screens.
     */
    private static int selectedIndex;
    private static int dialogTop;
    private static int mode;
    private static int subMode;
    private static int lastSelected;
    /**
     * Set elsewhere as an extra confirm signal. The option, item and settings screens treat it
     * like a select key, and dialog frames clear it.
     */
    private static boolean actionPressed;
    /**
     * While true, run() gives input to the dialog code below instead of the current screen's
     * update.
     */
    private static boolean activated;
    /**
     * Set when a dialog is confirmed or cancelled; the main menu update reads it once and clears
     * it.
     */
    private static boolean busy;
    private static int dialogType;
    private static int dialogId;
    /**
     * Outcome of the yes/no dialog: run() leaves it at 1 or 0 for the two choices and 2 for
     * cancel, and the main menu acts on phase 1.
     */
    private static int dialogPhase;
    private static boolean dialogOpen;
    private static int holdTimer;
    private static byte[] decodeBuffer;
    private static byte[] loadBuffer;
    private static boolean hasVampireSave;
    private static boolean optionEnabled;
    private static boolean fullRedraw;
    private static boolean resumed;
    private static String currentText;
    public static int statusValue;
    static Actor2 hero;
    static Actor2 otherActor;
    static int tickValue;
    private static boolean menuPending;
    private static int awardTimer;
    private static int awardCount;
    private static short frameSkip;
    private static int delayCount;
    private static int[] slotIndices;
    private static int[] fillSlots;
    private static boolean canDraw;
    private static boolean sessionReady;
    private static Image[] images;
    public static Sprite[] sprites;
    private static boolean flagEnabled;
    private static boolean canContinue;
    private static boolean pendingExit;
    private static boolean inSession;
    private static int menuDirection;
    private static int menuStep;
    private static boolean directLaunch;
    private static boolean needsRedraw;
    public static int hintCount;
    private static Actor[] buttons;
    private static boolean altKeys;
    private static boolean menuClosed;
    private static short screenBottom;
    private long gcNow;
    private static boolean newGame;
    private static int pendingNext;
    private Image offscreenImage;
    private static int[] buttonPos;
    public static Graphics graphics = null;
    static boolean paused;
    /**
     * Loop control: -1 means stopped or not started, 0 means running. run() loops only while it is
     * >= 0.
     */
    private static int errorCode;
    private static long nowMillis;
    private static boolean needsRepaint;
    /**
     * Defaults match the fixed 128x149 area every handler draws into; sizeChanged may overwrite
     * both, and startThread restores them.
     */
    private static int screenWidth = 128;
    private static int canvasHeight = 149;
    private static Display display;
    private static boolean firstRun;
    private static MIDlet midlet;
    /**
     * Target frame length in ms: 66 ms gives about 15 frames per second.
     */
    private static int frameDelay = 66;
    private long lastTick;
    /**
     * -1 paces frames with frameDelay, 0 only yields between frames, and a positive value sleeps
     * that many ms each frame.
     */
    private static int sleepOverride = -1;
    static int frameDelta;
    private static long lastFrameTime;
    private static GameCanvas instance;
    /**
     * Maps key codes to the action numbers the handlers test; entries are filled in the
     * constructor.
     */
    private static Hashtable keyMap;
    private static Hashtable defaultKeyMap;
    private static Random random;
    private static byte[][] dataTables;
    
    // Screen handlers take a phase: 0 enter, 1 update, 2 paint, 3 leave, 4 shown, 5 hidden.
    private static void handleMainMenu(final int n) {
        if (n == 0) {
            GameCanvas.canDraw = true;
            GameCanvas.fullRedraw = true;
            startList(GameCanvas.fillSlots, 4);
            GameCanvas.menuPending = false;
            GameCanvas.buttons[44].setAnimation(48, -1);
            GameCanvas.buttons[43].setAnimation(49, -1);
            GameCanvas.buttons[45].setAnimation(51, -1);
            GameCanvas.buttons[41].setAnimation(50, -1);
            GameCanvas.buttons[43].setPosition(64, 137);
            GameCanvas.buttons[19].setAnimation(41, -1);
            // A cursor left on index 1 is moved back to index 0 on entry.
            if (GameCanvas.awardTimer == 1) {
                GameCanvas.awardTimer = 0;
            }
            // The visible row count is min(dialogTop, 4): dialogTop 6 shows 4 rows, dialogTop 2
            // shows 2. Rows sit at y = 45 + 25*row, that is 45, 70, 95 and 120.
            for (int i = 0; i < (GameCanvas.dialogTop >= 4 ? 4 : GameCanvas.dialogTop); ++i) {
                GameCanvas.buttons[GameCanvas.slotIndices[i]] = null;
            }
            for (int j = 0; j < (GameCanvas.dialogTop >= 4 ? 4 : GameCanvas.dialogTop); ++j) {
                GameCanvas.buttons[GameCanvas.slotIndices[j]] = new Actor(GameCanvas.sprites[22], 64, 45 + j * 25);
            }
            // Three more actors placed at the coordinate pairs held in buttonPos[0..5].
            GameCanvas.buttons[31] = new Actor(GameCanvas.sprites[22], GameCanvas.buttonPos[0], GameCanvas.buttonPos[1]);
            GameCanvas.buttons[38] = new Actor(GameCanvas.sprites[22], GameCanvas.buttonPos[2], GameCanvas.buttonPos[3]);
            GameCanvas.buttons[34] = new Actor(GameCanvas.sprites[22], GameCanvas.buttonPos[4], GameCanvas.buttonPos[5]);
            for (int k = 0; k < (GameCanvas.dialogTop >= 4 ? 4 : GameCanvas.dialogTop); ++k) {
                GameCanvas.buttons[GameCanvas.slotIndices[k]].setPosition(64, 45 + k * 25);
            }
            for (int l = 0; l < (GameCanvas.dialogTop >= 4 ? 4 : GameCanvas.dialogTop); ++l) {
                GameCanvas.buttons[GameCanvas.slotIndices[l]].setAnimation(2, -1);
            }
            // The soft key setup depends on whether a session is active.
            if (GameCanvas.inSession) {
                setSoftKeys(-1, -1, false);
            }
            else {
                setSoftKeys(-1, 0, false);
            }
            GameCanvas.menuClosed = false;
        }
        if (n == 3) {
            GameCanvas.buttons[43].setAnimation(43, -1);
            GameCanvas.buttons[44].setAnimation(44, -1);
        }
        if (n == 1) {
            GameCanvas.buttons[43].update(GameCanvas.frameDelta);
            GameCanvas.buttons[44].update(GameCanvas.frameDelta);
            GameCanvas.buttons[45].update(GameCanvas.frameDelta);
            GameCanvas.buttons[41].update(GameCanvas.frameDelta);
            // Cleared every update so no earlier request survives this frame.
            GameCanvas.pendingNext = -1;
            // canContinue is set by showNotify and by leaving the capture screen, so setMenu(17,
            // true) runs once on the first update after either.
            if (GameCanvas.canContinue) {
                setMenu(17, true);
                GameCanvas.canContinue = false;
            }
            // During a session with the ui enabled, only a held select key (5 or 11) is handled.
            // It ends the session, saves decodeBuffer when hasVampireSave is set, and schedules
            // state 43 through mode 4.
            if (GameCanvas.inSession && ui.isEnabled()) {
                if (isHeldPrev(5) || isHeldPrev(11)) {
                    Actor.stopAll();
                    GameCanvas.flagEnabled = true;
                    resetState2();
                    if (GameCanvas.hasVampireSave) {
                        writeRecord("VAMP23", GameCanvas.decodeBuffer);
                    }
                    GameCanvas.mode = 4;
                    GameCanvas.nextState = 43;
                    final int slot = 0;
                    openMenu(39);
                    GameCanvas.inSession = false;
                    GameCanvas.menuClosed = true;
                }
            }
            else {
                // busy means a dialog just closed. Dialog 39 confirmed (phase 1) sets errorCode to
                // -1, which ends run()'s loop and destroys the MIDlet. Dialog 42 confirmed resets
                // the session and the state.
                if (GameCanvas.busy) {
                    GameCanvas.busy = false;
                    GameCanvas.menuStep = 0;
                    GameCanvas.menuDirection = 1;
                    if (GameCanvas.dialogId == 39 && GameCanvas.dialogPhase == 1) {
                        final int slot = 0;
                        openMenu(39);
                        GameCanvas.errorCode = -1;
                        return;
                    }
                    if (GameCanvas.dialogId == 42 && GameCanvas.dialogPhase == 1) {
                        final int slot = 0;
                        openMenu(39);
                        // delayCount drops by one on each paint pass; when it reaches 0 the paint
                        // pass sets canDraw.
                        GameCanvas.delayCount = 3;
                        resetSession();
                        resetState();
                        return;
                    }
                }
                else if (!isHeldPrev(11) && !isHeldPrev(5)) {
                    if (GameCanvas.awardTimer < 10) {
                        for (int n8 = 0; n8 < (GameCanvas.dialogTop >= 4 ? 4 : GameCanvas.dialogTop); ++n8) {
                            if (n8 + GameCanvas.awardCount == GameCanvas.awardTimer) {
                                GameCanvas.buttons[GameCanvas.slotIndices[n8]].setAnimation(3, -1);
                            }
                            else {
                                GameCanvas.buttons[GameCanvas.slotIndices[n8]].setAnimation(2, -1);
                            }
                        }
                    }
                    else {
                        GameCanvas.buttons[GameCanvas.slotIndices[3]].setAnimation(2, -1);
                    }
                }
                else {
                    // A held select key acts on the cursor's item straight away: 66 and 63 stop
                    // all actors, and 63 also saves once, guarded by flagEnabled.
                    switch (GameCanvas.itemFlags2[GameCanvas.awardTimer]) {
                        case 66: {
                            Actor.stopAll();
                            break;
                        }
                        case 63: {
                            Actor.stopAll();
                            if (!GameCanvas.flagEnabled) {
                                GameCanvas.flagEnabled = true;
                                resetState2();
                                if (GameCanvas.hasVampireSave) {
                                    writeRecord("VAMP23", GameCanvas.decodeBuffer);
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                // A select press (5, 11 or 18) runs the cursor item's action. Item codes also
                // serve as text ids, since the paint pass labels each row with getErrorText of its
                // code.
                final int action = getPressedAction();
                if (action == 5 || action == 11 || action == 18) {
                    switch (GameCanvas.itemFlags2[GameCanvas.awardTimer]) {
                        case 63: {
                            Actor.stopAll();
                            if (!GameCanvas.flagEnabled) {
                                GameCanvas.flagEnabled = true;
                                resetState2();
                                if (GameCanvas.hasVampireSave) {
                                    writeRecord("VAMP23", GameCanvas.decodeBuffer);
                                }
                            }
                            GameCanvas.mode = 4;
                            GameCanvas.nextState = 43;
                            break;
                        }
                        case 66: {
                            GameCanvas.directLaunch = true;
                            GameCanvas.mode = 4;
                            GameCanvas.nextState = 43;
                            break;
                        }
                        case 68: {
                            openMenu(39);
                            requestState(8);
                            break;
                        }
                        case 71: {
                            openMenu(39);
                            requestState(15);
                            break;
                        }
                        case 62: {
                            // This case only acts when no dialog is open. With altKeys set it
                            // opens the dialog with status 42 through mode 2; otherwise it resets
                            // the state.
                            if (!GameCanvas.activated) {
                                if (GameCanvas.altKeys) {
                                    GameCanvas.mode = 2;
                                    setStatusId(42);
                                    GameCanvas.activated = true;
                                    break;
                                }
                                resetState();
                                break;
                            }
                            break;
                        }
                        case 73: {
                            openMenu(39);
                            GameCanvas.mode = 2;
                            setStatusId(39);
                            break;
                        }
                        case 106: {
                            openMenu(39);
                            resetState();
                            break;
                        }
                        // Starts a new game: state 14 through mode 1 with defaultItems as the
                        // active code, no other actor, and freshly reset and reloaded settings.
                        case 83: {
                            openMenu(39);
                            GameCanvas.mode = 1;
                            GameCanvas.nextState = 14;
                            GameCanvas.activeCode = GameCanvas.defaultItems;
                            GameCanvas.otherActor = null;
                            GameCanvas.newGame = true;
                            GameCanvas.sessionReady = false;
                            resetGameState();
                            loadSettings();
                            break;
                        }
                    }
                }
                else if (action == 1 || action == 8) {
                    if (GameCanvas.awardTimer != 0) {
                        if (GameCanvas.awardTimer > 0) {
                            --GameCanvas.awardTimer;
                        }
                        else {
                            GameCanvas.awardTimer = 10;
                        }
                    }
                    if (GameCanvas.awardTimer >= 3 && GameCanvas.awardTimer < GameCanvas.dialogTop - 1) {
                        --GameCanvas.awardCount;
                    }
                }
                else if ((action == 2 || action == 14) && GameCanvas.awardTimer < GameCanvas.dialogTop - 1) {
                    ++GameCanvas.awardTimer;
                    if (GameCanvas.awardTimer >= 4 && GameCanvas.awardTimer < GameCanvas.dialogTop) {
                        ++GameCanvas.awardCount;
                    }
                }
            }
            // Input is cleared after processing so each press acts for only one frame.
            clearInput();
            for (int n9 = 0; n9 < (GameCanvas.dialogTop >= 4 ? 4 : GameCanvas.dialogTop); ++n9) {
                GameCanvas.buttons[GameCanvas.slotIndices[n9]].update(GameCanvas.frameDelta);
            }
        }
        if (n == 2) {
            if (GameCanvas.canDraw) {
                // A full redraw clips to the whole screen; otherwise the clip skips the header
                // strip, which is the height of sprite 10's frame 0.
                if (GameCanvas.fullRedraw) {
                    setClipRect(0, 0, 128, 149);
                }
                else {
                    setClipRect(0, GameCanvas.sprites[10].getFrameHeight(0), 128, 149 - GameCanvas.sprites[10].getFrameHeight(0));
                }
                final int color = 0;
                GameCanvas.graphics.setColor(color);
                fillRectOnScreen(0, 0, 128, 149);
                // While menuClosed is set and the ui is enabled, the screen is only cleared to
                // black.
                if (ui.isEnabled() && GameCanvas.menuClosed) {
                    return;
                }
                if (GameCanvas.fullRedraw) {
                    GameCanvas.sprites[10].drawFrame(GameCanvas.graphics, 0, 0, 0, 3);
                }
                // During a session a message box takes the place of the list, and fullRedraw stays
                // set until the list is drawn again.
                if (GameCanvas.inSession && ui.isEnabled()) {
                    showMessage(getErrorText(112), null, null);
                    return;
                }
                GameCanvas.fullRedraw = false;
                for (int n11 = 0; n11 < (GameCanvas.dialogTop >= 4 ? 4 : GameCanvas.dialogTop); ++n11) {
                    GameCanvas.buttons[GameCanvas.slotIndices[n11]].draw();
                }
                // Labels items awardCount to awardCount+3, or up to dialogTop-1 when there are
                // fewer than four. Items 63 and 66 use style 3 and the others style 4; item 63
                // also stores its 1-based index in frameSkip.
                for (int n12 = GameCanvas.awardCount; n12 < (GameCanvas.dialogTop >= 4 ? (4 + GameCanvas.awardCount) : GameCanvas.dialogTop); ++n12) {
                    String text = wrapLines(GameCanvas.sprites[25], getErrorText(GameCanvas.itemFlags2[n12]), 128);
                    int n13;
                    if (GameCanvas.itemFlags2[n12] == 63) {
                        GameCanvas.frameSkip = (short)(n12 + 1);
                        n13 = 3;
                    }
                    else if (GameCanvas.itemFlags2[n12] == 66) {
                        n13 = 3;
                    }
                    else {
                        n13 = 4;
                    }
                    drawText(25, n13, text, 64, 45 + (n12 - GameCanvas.awardCount) * 25, 3);
                }
                // Bit 0x200 of the clock flips every 512 ms, so the icon blinks. It is drawn only
                // while item 63's row (frameSkip - awardCount) is 1..4, at y = 45 + row*25 - 30:
                // item 63 at index 0 with no scroll gives y 40.
                if (ui.isEnabled() && !GameCanvas.flagEnabled && (System.currentTimeMillis() & 0x200L) != 0x0L && GameCanvas.frameSkip - GameCanvas.awardCount <= 4 && GameCanvas.frameSkip - GameCanvas.awardCount > 0) {
                    drawImageSafe(GameCanvas.images[1], 103, 45 + (GameCanvas.frameSkip - GameCanvas.awardCount) * 25 - 30, 20);
                }
                // Actor 43 is drawn only while items remain below the cursor.
                if (GameCanvas.awardTimer < GameCanvas.dialogTop - 1) {
                    setClipRect(0, 0, 128, 149);
                    GameCanvas.buttons[43].draw();
                }
                // Actor 44 is drawn at y 20 once the cursor has left index 0. At index 0 its
                // frame-sized rectangle, centred on (64, 25), is painted black instead.
                if (GameCanvas.awardTimer > 0) {
                    GameCanvas.buttons[44].setPosition(64, 20);
                    GameCanvas.buttons[44].draw();
                }
                else if (GameCanvas.awardTimer == 0) {
                    setClipRect(0, 0, 128, 149);
                    GameCanvas.graphics.setColor(0);
                    fillRectOnScreen(64 - (GameCanvas.buttons[44].getSprite().getFrameWidth(GameCanvas.buttons[44].getFrame()) >> 1), 25 - (GameCanvas.buttons[44].getSprite().getFrameHeight(GameCanvas.buttons[44].getFrame()) >> 1), GameCanvas.buttons[44].getSprite().getFrameWidth(GameCanvas.buttons[44].getFrame()), GameCanvas.buttons[44].getSprite().getFrameHeight(GameCanvas.buttons[44].getFrame()));
                }
            }
            else {
                // Before canDraw is set, the paint pass only fills the screen with the current
                // colour.
                fillRectOnScreen(0, 0, 128, 149);
            }
            if (GameCanvas.delayCount == 0) {
                GameCanvas.canDraw = true;
            }
            else {
                --GameCanvas.delayCount;
            }
        }
        if (n == 5) {
            Actor.stopAll();
        }
    }
    
    private static void handleOptions(final int n) {
        // Entering preselects row 0 when optionEnabled is set and row 1 otherwise, so the list
        // opens on the current value.
        if (n == 0) {
            setSoftKeys(-1, 0, false);
            startList(GameCanvas.savedSelection, 6);
            GameCanvas.selectedIndex = (GameCanvas.optionEnabled ? 0 : 1);
            GameCanvas.needsRedraw = true;
            GameCanvas.menuDirection = 1;
            GameCanvas.menuStep = 0;
        }
        if (n == 1) {
            updateSelection();
            final int action = getPressedAction();
            // Codes are compared on their low 28 bits (mask 0xFFFFFFF). Code 6 turns the option
            // on, 7 turns it off, any other code leaves it unchanged, and every case then requests
            // state 5.
            if (GameCanvas.actionPressed || action == 18 || action == 5 || action == 11) {
                GameCanvas.actionPressed = false;
                if ((GameCanvas.itemFlags2[GameCanvas.selectedIndex] & 0xFFFFFFF) == 0x6) {
                    GameCanvas.optionEnabled = true;
                }
                else if ((GameCanvas.itemFlags2[GameCanvas.selectedIndex] & 0xFFFFFFF) == 0x7) {
                    GameCanvas.optionEnabled = false;
                }
                requestState(5);
            }
            clearInput();
        }
        if (n == 2) {
            GameCanvas.graphics.setColor(0);
            fillRectOnScreen(0, 0, 128, 149);
            // The screen is filled black every paint, but the panel, title and list are redrawn
            // only when needsRedraw is set or after a resume (needsRepaint).
            if (GameCanvas.needsRedraw || GameCanvas.needsRepaint) {
                clearPanel();
                GameCanvas.sprites[25].setPalette(4);
                final String wrapped = GameCanvas.sprites[25].wrapText(getErrorText(28), 86);
                GameCanvas.sprites[25].drawMultiline(GameCanvas.graphics, wrapped, 64, 21, 3);
                GameCanvas.sprites[25].setPalette(0);
                // The list is drawn at y 74 under this clip, and the clip is then restored to the
                // full 128x149 screen.
                setClipRect(-56, 74, 240, 0);
                drawList(74);
                setClipRect(0, 0, 128, 149);
                GameCanvas.needsRedraw = false;
            }
            drawSoftKeys();
        }
    }
    
    private static void handleItemMenu(final int n) {
        if (n == 0) {
            // The list omits items 74 and 91.
            startList(GameCanvas.itemMenuList, 6);
            removeItem(74);
            removeItem(91);
            setSoftKeys(2, 0, false);
            GameCanvas.menuDirection = 1;
            GameCanvas.menuStep = 0;
            GameCanvas.needsRedraw = true;
        }
        // Leaving stores the chosen row in savedIndices[2].
        if (n == 3) {
            GameCanvas.savedIndices[2] = GameCanvas.selectedIndex;
        }
        if (n == 1) {
            updateSelection();
            final int action = getPressedAction();
            if (GameCanvas.actionPressed || action == 18 || action == 5 || action == 11) {
                // Code 0x45 requests state 40; code 0x1D goes to state 13 through mode 4 with
                // subMode 1, which is the settings case that handles the option. Both set
                // pendingExit.
                if ((GameCanvas.itemFlags2[GameCanvas.selectedIndex] & 0xFFFFFFF) == 0x45) {
                    openMenu(39);
                    requestState(40);
                    GameCanvas.pendingExit = true;
                }
                else if ((GameCanvas.itemFlags2[GameCanvas.selectedIndex] & 0xFFFFFFF) == 0x1D) {
                    openMenu(39);
                    GameCanvas.mode = 4;
                    GameCanvas.nextState = 13;
                    GameCanvas.subMode = 1;
                    GameCanvas.pendingExit = true;
                }
            }
            else if (pollMenuState() == 2 || action == 19) {
                openMenu(38);
                GameCanvas.mode = 4;
                GameCanvas.nextState = 11;
            }
            clearInput();
        }
        if (n == 2 && (GameCanvas.needsRedraw || GameCanvas.needsRepaint)) {
            GameCanvas.graphics.setColor(0);
            fillRectOnScreen(0, 0, 128, 149);
            GameCanvas.sprites[25].setPalette(3);
            GameCanvas.sprites[25].drawString(GameCanvas.graphics, getErrorText(68).toUpperCase(), 64, 21, 3);
            GameCanvas.sprites[25].setPalette(0);
            setClipRect(-56, 74, 240, 0);
            drawList(74);
            setClipRect(0, 0, 128, 149);
            GameCanvas.needsRedraw = false;
        }
    }
    
    private static void handleSettings(final int n) {
        if (n == 0) {
            startList(GameCanvas.cellIds, 6);
            // Only subMode 1 preselects the row that matches optionEnabled; other subModes keep
            // the row set by startList.
            switch (GameCanvas.subMode) {
                case 1: {
                    GameCanvas.selectedIndex = (GameCanvas.optionEnabled ? 0 : 1);
                    break;
                }
            }
            // Keeps the starting row in lastSelected.
            GameCanvas.lastSelected = GameCanvas.selectedIndex;
            setSoftKeys(2, 0, false);
            GameCanvas.menuDirection = 1;
            GameCanvas.menuStep = 0;
            GameCanvas.needsRedraw = true;
        }
        if (n == 1) {
            updateSelection();
            final int action = getPressedAction();
            if (GameCanvas.actionPressed || action == 18 || action == 5 || action == 11) {
                GameCanvas.needsRedraw = true;
                // Under subMode 1, code 0x22 turns the option on and code 0x23 stops all actors
                // and turns it off. Any confirm, like back, then returns to state 12 through mode
                // 4.
                if ((GameCanvas.itemFlags2[GameCanvas.selectedIndex] & 0xFFFFFFF) == 0x22) {
                    switch (GameCanvas.subMode) {
                        case 1: {
                            GameCanvas.optionEnabled = true;
                            openMenu(39);
                            break;
                        }
                    }
                }
                else if ((GameCanvas.itemFlags2[GameCanvas.selectedIndex] & 0xFFFFFFF) == 0x23) {
                    GameCanvas.needsRedraw = true;
                    switch (GameCanvas.subMode) {
                        case 1: {
                            Actor.stopAll();
                            GameCanvas.optionEnabled = false;
                            break;
                        }
                    }
                }
                GameCanvas.mode = 4;
                GameCanvas.nextState = 12;
            }
            else if (pollMenuState() == 2 || action == 19) {
                GameCanvas.mode = 4;
                GameCanvas.nextState = 12;
            }
            clearInput();
        }
        if (n == 2 && (GameCanvas.needsRedraw || GameCanvas.needsRepaint)) {
            GameCanvas.graphics.setColor(0);
            fillRectOnScreen(0, 0, 128, 149);
            GameCanvas.sprites[25].setPalette(3);
            switch (GameCanvas.subMode) {
                case 1: {
                    GameCanvas.sprites[25].drawString(GameCanvas.graphics, getErrorText(29).toUpperCase(), 64, 30, 3);
                    break;
                }
            }
            setClipRect(-56, 74, 240, 0);
            GameCanvas.sprites[25].setPalette(0);
            drawList(74);
            setClipRect(0, 0, 128, 149);
            GameCanvas.needsRedraw = false;
        }
        if (n == 5) {
            Actor.stopAll();
        }
    }
    
    private void handleCaptureScreen(final int n) {
        // Entering creates a 128x149 offscreen image for the ui to render into. The ui opens in
        // its default form for a direct launch, and with text 36 as its title otherwise.
        if (n == 0) {
            setSoftKeys(-1, -1, false);
            if (GameCanvas.directLaunch) {
                ui.showDefault();
            }
            else {
                ui.showTitled(getErrorText(36));
            }
            this.offscreenImage = Image.createImage(128, 149);
            GameCanvas.canContinue = false;
            Actor.stopAll();
        }
        if (n == 1) {
            final int action = getPressedAction();
            int key = 0;
            // Converts action pairs (up 1/8, down 2/14, 3/10, 4/12, select 5/11/18, back 19) into
            // ui key codes. Any other action passes 0.
            switch (action) {
                case 1:
                case 8: {
                    key = 21;
                    break;
                }
                case 2:
                case 14: {
                    key = 32;
                    break;
                }
                case 3:
                case 10: {
                    key = 23;
                    break;
                }
                case 4:
                case 12: {
                    key = 24;
                    break;
                }
                case 5:
                case 11:
                case 18: {
                    key = 25;
                    break;
                }
                case 19: {
                    key = 26;
                    break;
                }
            }
            // The capture screen ends, going to state 38, when the ui reports that a key finished
            // it.
            if (ui.handleKey(key)) {
                requestState(38);
            }
        }
        // The ui paints into the offscreen image, which is then drawn with anchor 3
        // (HCENTER|VCENTER in MIDP Graphics) at the screen centre (64, 74).
        if (n == 2) {
            if (this.offscreenImage != null) {
                ui.paint(this.offscreenImage.getGraphics());
            }
            if (this.offscreenImage != null) {
                drawImageSafe(this.offscreenImage, 64, 74, 3);
            }
        }
        if (n == 4) {
            ui.setPaused(false);
        }
        if (n == 5) {
            ui.setPaused(true);
        }
        // Leaving sets canContinue, so the main menu runs setMenu(17, true) on its next update,
        // and releases the image.
        if (n == 3) {
            GameCanvas.canContinue = true;
            this.offscreenImage = null;
        }
    }
    
    GameCanvas(final Object midletObj, final Object displayObj) {
        super();
        instance = this;
        // -1 lets startThread start the loop, since it returns early once errorCode is >= 0.
        errorCode = -1;
        // Until run() starts, firstRun keeps resumeGame from asking for a repaint.
        firstRun = true;
        midlet = (MIDlet)midletObj;
        display = (Display)displayObj;
        this.fitDisplay();
        GameCanvas.defaultKeyMap = new Hashtable();
        GameCanvas.keyMap = new Hashtable();
        // Keys 48..57 are the MIDP KEY_NUM0..KEY_NUM9 codes and 35 and 42 are KEY_POUND and
        // KEY_STAR. For example, '2' (50) gives action 1 and '8' (56) gives action 2, the up and
        // down tests used in the menus.
        GameCanvas.keyMap.put(new Integer(48), new Integer(6));
        GameCanvas.keyMap.put(new Integer(49), new Integer(7));
        GameCanvas.keyMap.put(new Integer(50), new Integer(1));
        GameCanvas.keyMap.put(new Integer(51), new Integer(9));
        GameCanvas.keyMap.put(new Integer(52), new Integer(3));
        GameCanvas.keyMap.put(new Integer(53), new Integer(5));
        GameCanvas.keyMap.put(new Integer(54), new Integer(4));
        GameCanvas.keyMap.put(new Integer(55), new Integer(13));
        GameCanvas.keyMap.put(new Integer(56), new Integer(2));
        GameCanvas.keyMap.put(new Integer(57), new Integer(15));
        GameCanvas.keyMap.put(new Integer(35), new Integer(17));
        GameCanvas.keyMap.put(new Integer(42), new Integer(16));
        GameCanvas.keyMap.put(new Integer(22), new Integer(18));
        GameCanvas.keyMap.put(new Integer(21), new Integer(19));
        GameCanvas.defaultKeyMap.put(new Integer(20), new Integer(5));
        GameCanvas.defaultKeyMap.put(new Integer(1), new Integer(1));
        GameCanvas.defaultKeyMap.put(new Integer(6), new Integer(2));
        GameCanvas.defaultKeyMap.put(new Integer(2), new Integer(3));
        GameCanvas.defaultKeyMap.put(new Integer(5), new Integer(4));
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        this.lastTick = GameCanvas.lastFrameTime;
        this.gcNow = 0L;
        // Adds the second actions 8, 10, 12, 14 and 11 for keys 2, 4, 6, 8 and 5; the menus accept
        // 8 as up, 14 as down and 11 as select.
        setKeyMapping(50, 8);
        setKeyMapping(52, 10);
        setKeyMapping(54, 12);
        setKeyMapping(56, 14);
        setKeyMapping(53, 11);
        GameCanvas.screenId2 = 1;
        GameCanvas.defaultScreen = -1;
        GameCanvas.frameCounter = -1;
        GameCanvas.paused2 = false;
        GameCanvas.running = true;
        GameCanvas.frameCount = 0;
        GameCanvas.elapsedTime = 0;
    }
    
    public final void hideNotify() {
        // Stops the loop's work, sends the hidden phase (5) and clears holdTimer.
        pauseGame();
        this.handleMessage(5);
        holdTimer = 0;
    }
    
    public final void showNotify() {
        // Resumes the loop and sends the shown phase (4). It then forces a full redraw and sets
        // canContinue so the main menu runs its menu setup again.
        this.resumeGame();
        this.handleMessage(4);
        GameCanvas.canContinue = true;
        GameCanvas.fullRedraw = true;
        GameCanvas.resumed = true;
    }
    
    protected final void startThread() {
        // A second call while the loop runs (errorCode 0) does nothing, so only one loop thread
        // exists.
        if (GameCanvas.errorCode >= 0) {
            return;
        }
        GameCanvas.screenWidth = 128;
        GameCanvas.canvasHeight = 149;
        final long currentTimeMillis = System.currentTimeMillis();
        // The shared Random is created on the first start and reseeded from the clock on later
        // starts.
        if (GameCanvas.random == null) {
            GameCanvas.random = new Random(currentTimeMillis);
        }
        else {
            GameCanvas.random.setSeed(currentTimeMillis);
        }
        GameCanvas.errorCode = 0;
        new Thread(this).start();
    }
    
    protected static void pauseGame() {
        // Only sets the flag; run() then idles in 1 ms sleeps until resumeGame clears it.
        if (!GameCanvas.paused) {
            GameCanvas.paused = true;
        }
    }
    
    protected final void resumeGame() {
        if (GameCanvas.paused) {
            // All timing bases move to now, so the paused time is not counted as frame time.
            final long currentTimeMillis = System.currentTimeMillis();
            GameCanvas.nowMillis = currentTimeMillis;
            GameCanvas.lastFrameTime = currentTimeMillis;
            this.lastTick = currentTimeMillis;
            GameCanvas.paused = false;
            this.fitDisplay();
            GameCanvas.needsRepaint = true;
            if (!GameCanvas.firstRun) {
                this.repaint();
            }
            // Drops keys pressed while paused.
            resetInputState();
        }
    }
    
    public final void sizeChanged(final int canvasWidth, final int canvasHeight) {
        GameCanvas.screenWidth = canvasWidth;
        GameCanvas.canvasHeight = canvasHeight;
    }
    
    private void fitDisplay() {
        if (GameCanvas.display != null && GameCanvas.display.getCurrent() != this) {
            GameCanvas.display.setCurrent(this);
        }
        this.setFullScreenMode(true);
    }
    
    protected static final void stopGame() {
        // The loop exits at its next check, after which run() frees dataTables and destroys the
        // MIDlet.
        GameCanvas.errorCode = -1;
    }
    
    public final void run() {
        try {
            this.fitDisplay();
            GameCanvas.firstRun = false;
            while (GameCanvas.errorCode >= 0) {
                if (!GameCanvas.paused) {
                    // serviceRepaints waits for paint to finish, so each frame draws the state
                    // left by the previous update before this update runs.
                    this.repaint();
                    this.serviceRepaints();
                    GameCanvas.screenBottom = (short)this.getHeight();
                    // A pending switch sends leave (phase 3) to the current screen before the ids
                    // move on.
                    if (GameCanvas.paused2) {
                        this.handleMessage(3);
                        GameCanvas.paused2 = false;
                        GameCanvas.running = true;
                        GameCanvas.defaultScreen = GameCanvas.screenId2;
                        GameCanvas.screenId2 = GameCanvas.frameCounter;
                        GameCanvas.frameCounter = -1;
                    }
                    if (GameCanvas.running) {
                        GameCanvas.running = false;
                        GameCanvas.frameCount = 0;
                        GameCanvas.elapsedTime = 0;
                        this.handleMessage(0);
                    }
                    if (GameCanvas.activated) {
                        GameCanvas.actionPressed = false;
                        // A dialog is open: it takes the input instead of the current screen.
                        dialogInput: {
                            // Dialog input is handled only while menuDirection is 0; screens set
                            // it to 1 when they enter.
                            if (GameCanvas.menuDirection == 0) {
                                final int action = getPressedAction();
                                int choice = -1;
                                if (GameCanvas.dialogType == 1) {
                                    // In the yes/no dialog, up or down recomputes dialogPhase.
                                    // Choice 1 gives -1*0 = 0, which toggles to 1; choice 2 gives
                                    // -1, and (-1+1)%2 is 0. With no choice the phase simply
                                    // toggles.
                                    choice = handleMenuInput(true, true);
                                    if (action == 2 || action == 14 || action == 1 || action == 8) {
                                        if (choice >= 0) {
                                            GameCanvas.dialogPhase = -1 * (choice - 1);
                                        }
                                        GameCanvas.dialogPhase = (GameCanvas.dialogPhase + 1) % 2;
                                        GameCanvas.needsRedraw = true;
                                    }
                                }
                                // Action 18 confirms only when itemCount > 0. With no choice,
                                // handleMenuInput(false, false) must return 3, or the dialog stays
                                // open. Choice 1 sets phase 1; choice 2 sets phase 0 and opens
                                // menu 38 unless the dialog is 28.
                                if ((action == 18 && GameCanvas.itemCount > 0) || action == 5 || action == 11) {
                                    GameCanvas.actionPressed = false;
                                    if (choice == -1) {
                                        if (handleMenuInput(false, false) != 3) {
                                            break dialogInput;
                                        }
                                        openMenu(39);
                                    }
                                    else {
                                        switch (choice) {
                                            case 1: {
                                                GameCanvas.dialogPhase = 1;
                                                break;
                                            }
                                            case 2: {
                                                GameCanvas.dialogPhase = 0;
                                                if (GameCanvas.dialogId != 28) {
                                                    openMenu(38);
                                                }
                                                break;
                                            }
                                            default: {
                                                break dialogInput;
                                            }
                                        }
                                    }
                                    // The result is handed over through busy, which the main menu
                                    // reads on its next update.
                                    GameCanvas.mode = 3;
                                    GameCanvas.busy = true;
                                }
                                // Back in an open yes/no dialog cancels with phase 2.
                                if (GameCanvas.dialogType == 1 && GameCanvas.dialogOpen && (pollMenuState() == 2 || action == 19)) {
                                    GameCanvas.busy = true;
                                    GameCanvas.mode = 3;
                                    GameCanvas.dialogPhase = 2;
                                    GameCanvas.holdTimer = 0;
                                }
                            }
                            // A break out of dialogInput jumps past this call, so input from those
                            // frames is not cleared here.
                            clearInput();
                        }
                        // If the dialog closed during this pass, leftover input is dropped and the
                        // screen updates in the same frame.
                        if (!GameCanvas.activated) {
                            resetInputState();
                            this.handleMessage(1);
                        }
                    }
                    else {
                        this.handleMessage(1);
                    }
                    ++GameCanvas.frameCount;
                    GameCanvas.elapsedTime += GameCanvas.frameDelta;
                    Actor.tickAll();
                    needsRepaint = false;
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Clamping lastTick to now keeps the elapsed time from going negative if the
                    // clock steps back, so the sleep never exceeds frameDelay.
                    this.lastTick = Math.min(this.lastTick, currentTimeMillis);
                    if (GameCanvas.sleepOverride >= 0) {
                        if (GameCanvas.sleepOverride == 0) {
                            Thread.yield();
                        }
                        else {
                            Thread.sleep(GameCanvas.sleepOverride);
                        }
                    }
                    else {
                        // The sleep is frameDelay minus the time this frame took, but at least 1
                        // ms: 20 ms of work sleeps 46 ms, and 80 ms sleeps 1 ms.
                        Thread.sleep(Math.max(1L, GameCanvas.frameDelay - (currentTimeMillis - this.lastTick)));
                    }
                    // Taken after the sleep, so the next frame's measurement covers only that
                    // frame's work.
                    this.lastTick = System.currentTimeMillis();
                }
                else {
                    this.lastTick = Math.min(this.lastTick, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        }
        catch (Exception ex) {
            // Any exception, including an interrupted sleep, ends the loop.
            GameCanvas.errorCode = -1;
        }
        // After the loop the tables are released and the MIDlet is told it is destroyed.
        GameCanvas.dataTables = null;
        GameCanvas.midlet.notifyDestroyed();
    }
}
