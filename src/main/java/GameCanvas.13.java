/*
 * Interprets a compact byte script, one instruction per call, polling each opcode's wait condition
 * every frame and advancing when it holds. The script lives in mapData at scriptPos. Byte 0 of
 * each instruction is the opcode and byte 1 is its argument count. Its 16-bit arguments start two
 * bytes in. Helpers let instructions move and animate actors, queue object triggers, switch
 * scenes, release layout slots and run a bonus meter minigame. All of them share the class's
 * static fields, so timers, flags and cursor positions carry over between frames and between
 * methods.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every field is static, so there is one shared game state regardless of how many instances exist,
 * and each method below reads and writes those fields directly.
 */
public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

    private static int frameCounter;
    private static boolean running;
    public static int frameCount;
    private static int[] colorTable;
    private static int[] cutsceneScreens;
    private static int[] activeCode;
    private static int nextState;
    private static int completedRequests;
    private static int level;
    private static byte[][] tileData;
    private static int[] boundsX;
    private static int[] offsetsY;
    private static int[] cellIds;
    private static int[] cellFlags2;
    private static int listMode;
    private static int pendingState;
    private static boolean actionPressed;
    private static boolean helpShown;
    private static boolean[] visited;
    public static boolean cursorDirty;
    private static boolean actionPending;
    private static boolean actionDone;
    public static boolean drawOverlay;

    private static byte[] packedLevel;
    private static int pageState;
    private static int cursorX2;
    private static int panelTop;
    private static int panelWidth;
    private static int boxY;
    private static int animTimer;
    private static boolean hasMoreOptions;
    private static String currentText;
    private static int textHeight;

    public static int bonusTime;
    public static int enemyScore;

    private static boolean isMenuOpen;
    private static MenuModel currentPage;
    private static int layoutMode;
    private static int barSide;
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
    private static int stepCounter;
    private static int shakeTime;
    private static int anchorX;
    private static int anchorY;
    private static boolean cancelled;
    private static Actor2 currentMenu2;
    private static int bonusY;
    private static int bonusWidth;
    private static int bonusHeight;

    /**
     * Script bytes: an opcode byte, an argument-count byte, then that many 16-bit arguments read
     * with readShortLittleEndian.
     */
    private static byte[] mapData;
    /**
     * Ids that pressKey treats as queueable triggers; triggerObject only falls back to direct
     * actor handling for ids not listed here.
     */
    private static int[] fieldRefs;
    /**
     * When loopCount runs out, a nonnegative value makes stepScript call skipScriptBlock and keep
     * running; a negative value ends the script.
     */
    private static int callDepth;
    /**
     * Byte offset of the current instruction in mapData.
     */
    private static int scriptPos;
    /**
     * Decremented each time an instruction completes; while still positive, scriptPos moves on to
     * the next instruction.
     */
    private static int loopCount;
    private static MenuModel[] bars;

    static Actor2 hero;
    static Actor2 player2;
    /**
     * Count of occupied layoutTable rows as kept by releaseSlot, which does nothing while this is
     * zero.
     */
    private static int difficulty2;
    static int activeSlot;
    /**
     * releaseSlot only scans the first three rows, reading column 0 as an id, with -1 meaning
     * free.
     */
    static int[][] layoutTable;
    private static boolean bossActive;

    public static Sprite[] sprites;
    private static boolean awardedFlag;
    private static int currentMenu;
    private static int timeLeft;
    public static int bonusFlag;

    public static int animOffset;
    public static int choice;
    /**
     * Cleared at the end of every stepScript call unless the opcode set helpDone, so it only
     * survives through opcodes 156, 165, 166 and 167.
     */
    public static boolean forceExit;
    private static boolean inItemMenu;

    public static int difficulty3;
    private static boolean pauseRequested2;
    private static Actor[] buttons;
    public static int gameState;
    private static int fadeStep;
    public static int fadeTimer3;
    public static boolean cheatEnabled;
    public static int cursorX3;
    public static int cursorY;

    /**
     * Countdown for opcodes 166 and 167, reduced by frameDelta each frame and clamped at 0 when it
     * runs out.
     */
    private static int cooldown;
    private static boolean bonusRound;
    /**
     * Minigame stage: 0 before the first confirm, 1 after adding the bonus, 2 after subtracting
     * the enemy score, 3 ends the round.
     */
    private static int bonusStage;
    /**
     * Meter position that eases towards bonusMeterTarget, which is clamped to 0..100.
     */
    private static int bonusMeterX;
    private static int bonusMeterTarget;
    private static int bonusEvent;
    /**
     * True when the meter sat on its target during the last update, which is what lets a confirm
     * press advance bonusStage.
     */
    private static boolean bonusHit;
    private static boolean effectsOff;

    public static String[] labels;
    /**
     * Ten-entry trigger queue, created on first use, with -1 marking an empty entry.
     */
    private static int[] queueSlots;

    public static boolean inputActive;
    public static boolean actorBusy;
    private static boolean drawPending;

    private static boolean altKeys;
    private static int coins;
    public static int screenId;
    public static int activePanel;

    private static boolean hintsOn;
    private static boolean bonusEnabled;
    public static boolean cheatsEnabled;
    private static boolean menuShowing;
    private static int dialogOption;
    /**
     * Elapsed time for the frame; every timer and movement step in this class scales by it.
     */
    static int frameDelta;

    /**
     * Returns true only when the script ends, or when runScript2 reports it finished after this
     * instruction advanced; otherwise the same instruction is polled again next frame.
     */
    private static boolean stepScript() {
        boolean nextStep = false;
        boolean finished = false;
        // Masked with 255 so opcode bytes above 127 read as 150..171 rather than as negative
        // values.
        int opcode = mapData[scriptPos] & 255;
        boolean helpDone = false;

        switch (opcode) {
            case 150:
                // Opcode 150 holds until the actor's animation is done, then clears inputActive,
                // which setObjectFrame set when it started the animation. A missing actor, or one
                // without callStack, keeps the script on this instruction.
                Actor2 animatedActor = Actor2.findActor(readShortLittleEndian(mapData, scriptPos + 2));

                if (animatedActor != null && animatedActor.callStack != null && animatedActor.callStack.isAnimationDone()) {
                    inputActive = false;
                    nextStep = true;
                }
                break;

            case 151:
                // Opcode 151 passes the second and fifth 16-bit arguments to advanceTurn and
                // advances when it returns true.
                nextStep = advanceTurn(readShortLittleEndian(mapData, scriptPos + 2 + 2), readShortLittleEndian(mapData, scriptPos + 2 + 8));
                break;

            case 153:
                // Opcode 153 holds while gameState is 7 or a bonus round is running.
                nextStep = gameState != 7 && !bonusRound;
                break;

            case 154:
                // Opcode 154 runs one frame of the bonus minigame and sets actionPending when it
                // completes.
                nextStep = updateMinigame();

                if (nextStep) {
                    actionPending = true;
                }
                break;

            case 155:
                nextStep = true;
                break;

            case 156:
                // Opcode 156 holds until Actor2.isReady. For a kind-1 actor it switches player2 to
                // mode 6 only once, because modeCode is checked first, and on completion resets to
                // mode 0 and clears attribute 18. Setting helpDone lets forceExit persist.
                helpDone = true;
                Actor2 targetActor = Actor2.findActor(readShortLittleEndian(mapData, scriptPos + 2));

                if (targetActor.kind == 1) {
                    if (Actor2.isReady) {
                        nextStep = true;
                        actorBusy = false;
                        Actor2.setModeFor(0, player2);
                        targetActor.attributes[18] = -1;
                    } else if (Actor2.modeCode != 6) {
                        Actor2.setModeFor(6, player2);
                    }
                } else if (Actor2.isReady) {
                    nextStep = true;
                    actorBusy = false;

                    if (targetActor.kind == 2) {
                        targetActor.attributes[41] = -1;
                    }
                }
                break;

            case 157:
                // Opcodes 157 and 158 both pass the first and fourth arguments to advanceTurn.
                nextStep = advanceTurn(readShortLittleEndian(mapData, scriptPos + 2), readShortLittleEndian(mapData, scriptPos + 2 + 6));
                break;

            case 158:
                nextStep = advanceTurn(readShortLittleEndian(mapData, scriptPos + 2), readShortLittleEndian(mapData, scriptPos + 2 + 6));
                break;

            case 159: {
                // Two-choice prompt: lay out both texts, let the player pick one, then queue the chosen event
                short firstText = readShortLittleEndian(mapData, scriptPos + 2 + 2);
                short secondText = readShortLittleEndian(mapData, scriptPos + 2 + 4);
                short target = readShortLittleEndian(mapData, scriptPos + 2 + 10);
                short firstParam = readShortLittleEndian(mapData, scriptPos + 2 + 12);
                short secondParam = readShortLittleEndian(mapData, scriptPos + 2 + 16);
                // Defaults to the first option's parameter and is swapped for secondParam at
                // confirm time when barSide is not 0.
                short param = firstParam;

                // layoutMode steps through three phases. Phase 0 lays out the text once
                // advanceTurn(-1, -1) succeeds or pageState is 1. Phase 1 reads input every frame.
                // Phase 2 waits for advanceTurn again before advancing.
                switch (layoutMode) {
                    case 0:
                        if (!advanceTurn(-1, -1) && pageState != 1) {
                            break;
                        }

                        // Each option is wrapped to width 300 and measured separately, so
                        // barHeightA and barHeightB, each padded by 10, give the scroll distance
                        // for one option.
                        String first = wrapText(sprites[23], getString(firstText), 300);
                        String second = wrapText(sprites[23], getString(secondText), 300);
                        sprites[23].layoutText(first);
                        barHeightA = Sprite.getLayoutHeight() + 10;
                        sprites[23].layoutText(second);
                        barHeightB = Sprite.getLayoutHeight() + 10;
                        pageState = 2;
                        layoutMode = 1;
                        currentText = new StringBuffer().append(getString(firstText)).append("\n").append(getString(secondText)).toString();
                        panelTop = 325;
                        panelWidth = 300;
                        boxY = 90;
                        cursorX2 = 90;
                        textHeight = barHeightA + barHeightB;

                        // The visible band runs from 90 to 180. If heights are 40 and 30,
                        // textHeight is 70 and 160 fits, so no scrolling is needed and cursorX2
                        // becomes 90 + ((90 - 70) >> 1) = 100, centring the pair.
                        if (90 + textHeight > 180) {
                            hasMoreOptions = true;
                        } else {
                            hasMoreOptions = false;
                            cursorX2 += 90 - textHeight >> 1;
                        }

                        queueEvent(-2, player2.eventId, -1);
                        break;

                    case 1:
                        actionPressed = false;

                        // Key 5 or 11 confirms. Key 1 or 8 selects the first option and scrolls up
                        // by barHeightA, capped at 90. Key 2 or 14 selects the second and scrolls
                        // down by barHeightB.
                        if (!isPressedPrev(5) && !isPressedPrev(11)) {
                            if (!isPressedPrev(1) && !isPressedPrev(8)) {
                                if (!isPressedPrev(2) && !isPressedPrev(14)) {
                                    // With no key held, pageState 2 restores the 325/300 panel
                                    // geometry every frame.
                                    if (pageState == 2) {
                                        panelTop = 325;
                                        panelWidth = 300;
                                    }
                                } else {
                                    barSide = 1;

                                    if (hasMoreOptions) {
                                        boxY -= barHeightB;
                                        animTimer = 0;

                                        // Stops the list's bottom from rising above 180. With boxY
                                        // 90, barHeightB 50 and textHeight 120, boxY becomes 40,
                                        // and since 160 < 180 it is pushed back to 60.
                                        if (boxY + textHeight < 180) {
                                            boxY += 180 - (boxY + textHeight);
                                        }
                                    }
                                }
                            } else {
                                barSide = 0;

                                if (hasMoreOptions) {
                                    boxY += barHeightA;
                                    animTimer = 0;

                                    if (boxY > 90) {
                                        boxY = 90;
                                    }
                                }
                            }
                        } else {
                            actionPressed = false;

                            if (barSide != 0) {
                                param = secondParam;
                            }

                            // Confirming shrinks the panel, stops scrolling and queues the chosen
                            // parameter for target; phase 2 then waits before the script advances.
                            layoutMode = 2;
                            panelTop = 6;
                            panelWidth = 120;
                            hasMoreOptions = false;
                            queueEvent(param, target, -1);
                        }

                        if (hasMoreOptions) {
                            buttons[2].advanceFrame(frameDelta);

                            // Ease the list towards its target position
                            if (cursorX2 != boxY) {
                                if ((animTimer += frameDelta) > 1000) {
                                    animTimer = 1000;
                                }

                                // animTimer climbs to 1000 and (animTimer << 8) / 1000 rises to
                                // 256 with it, so the fraction of the remaining distance moved per
                                // frame grows. When the step rounds to zero, one pixel in the
                                // right direction is used, so the list never stalls.
                                int direction = boxY - cursorX2 < 0 ? -1 : 1;
                                int step = fromFixed((animTimer << 8) / 1000 * (boxY - cursorX2));
                                cursorX2 += step != 0 ? step : direction;

                                // A sign change in the remaining distance means the step overshot,
                                // so the position snaps to boxY.
                                if (direction != (boxY - cursorX2 < 0 ? -1 : 1)) {
                                    cursorX2 = boxY;
                                }
                            }
                        }
                        break;

                    case 2:
                        nextStep = advanceTurn(-1, -1);
                        break;

                    default:
                        break;
                }
                break;
            }

            case 161:
                // Opcode 161 passes the second to fifth arguments to updateAnimation.
                nextStep = updateAnimation(
                    readShortLittleEndian(mapData, scriptPos + 2 + 2),
                    readShortLittleEndian(mapData, scriptPos + 2 + 4),
                    readShortLittleEndian(mapData, scriptPos + 2 + 6),
                    readShortLittleEndian(mapData, scriptPos + 2 + 8)
                );
                break;

            case 162: {
                // Opcode 162 moves an actor to pixel (toX, toY) at speed. Arriving, or a speed of
                // 2000 or more, which teleports, re-marks tiles and clears actorBusy and
                // Actor2.moveTarget before advancing.
                int actorId = readShortLittleEndian(mapData, scriptPos + 2);
                int toX = readShortLittleEndian(mapData, scriptPos + 2 + 2);
                int toY = readShortLittleEndian(mapData, scriptPos + 2 + 4);
                int speed = readShortLittleEndian(mapData, scriptPos + 2 + 6);
                Actor2 movingActor = Actor2.findActor(actorId);

                if (toX == fromFixed(movingActor.posX) && toY == fromFixed(movingActor.posY)) {
                    markTiles(movingActor, true);
                    nextStep = true;
                    actorBusy = false;
                    Actor2.moveTarget = -1;
                } else if (speed >= 2000) {
                    movingActor.posX = toX << 8;
                    movingActor.posY = toY << 8;
                    markTiles(movingActor, true);
                    nextStep = true;
                    actorBusy = false;
                    Actor2.moveTarget = -1;
                } else {
                    // Step towards the target in 8.8 fixed point, snapping when close enough
                    int dx = (toX << 8) - movingActor.posX;
                    int dy = (toY << 8) - movingActor.posY;
                    int absDx = dx < 0 ? -dx : dx;
                    int absDy = dy < 0 ? -dy : dy;
                    // The speed is split by each axis's share of the Manhattan distance. With
                    // speed 100, dx 768 and dy 256, stepX is 75 and stepY is 25.
                    int stepX = speed * dx / (absDx + absDy);
                    int stepY = speed * dy / (absDx + absDy);

                    // The per-frame move is (step << 8) * frameDelta >> 10. If the two moves
                    // together exceed the remaining distance, the actor snaps to the target
                    // instead.
                    if (((stepX << 8) * frameDelta >> 10) + ((stepY << 8) * frameDelta >> 10)
                        > Actor2.distance(movingActor.posX, movingActor.posY, toX << 8, toY << 8)) {
                        movingActor.posX = toX << 8;
                        movingActor.posY = toY << 8;
                    } else {
                        movingActor.posX += (stepX << 8) * frameDelta >> 10;
                        movingActor.posY += (stepY << 8) * frameDelta >> 10;

                        // After a normal step, each axis within 8 pixels of its target snaps on
                        // its own, so the arrival test above can pass on a later frame.
                        int errorX = fromFixed(movingActor.posX) - toX;

                        if ((errorX < 0 ? -errorX : errorX) < 8) {
                            movingActor.posX = toX << 8;
                        }

                        int errorY = fromFixed(movingActor.posY) - toY;

                        if ((errorY < 0 ? -errorY : errorY) < 8) {
                            movingActor.posY = toY << 8;
                        }
                    }
                }
                break;
            }

            // Opcode 164 is a timed press challenge running while elapsed < textX. Key boxWidth or
            // 5 raises offsetX. With shakeTime > 0, any other key, or a press before textX -
            // shakeTime, sets complete. Reaching boxHeight leaves complete false.
            case 164: {
                boolean complete = false;

                if (elapsed < textX) {
                    if (!isPressedNow(boxWidth) && !isPressedNow(5)) {
                        if (shakeTime > 0 && highestPressedNow() != -1) {
                            complete = true;
                        }
                    } else if (shakeTime > 0 && elapsed < textX - shakeTime) {
                        complete = true;
                    } else {
                        offsetX++;
                    }

                    if (offsetX < boxHeight && !complete) {
                        if (shakeTime > 0 && elapsed < textX - shakeTime) {
                            interpolate(
                                new int[2],
                                anchorX,
                                anchorY,
                                buttons[9].x,
                                buttons[9].y,
                                elapsed * 1000 / (textX - shakeTime)
                            );
                        }

                        // Decay: each time stepCounter passes iconY, offsetX drops by iconX
                        // without going below 0. With iconX 2 and iconY 500, the count loses 2
                        // about every half second of frameDelta.
                        if (stepCounter > iconY) {
                            offsetX -= iconX;

                            if (offsetX < 0) {
                                offsetX = 0;
                            }

                            stepCounter = 0;
                        }

                        // Staying in this branch keeps the instruction active; leaving it falls
                        // through to advance.
                        elapsed += frameDelta;
                        stepCounter += frameDelta;
                        break;
                    }
                } else {
                    complete = true;
                }

                // Both outcomes advance. A complete run triggers battleMusicId and reaching
                // boxHeight triggers boxLeft, each only when not -1.
                nextStep = true;
                cancelled = false;

                if (complete) {
                    if (battleMusicId != -1) {
                        triggerObject(battleMusicId);
                    }
                } else if (boxLeft != -1) {
                    triggerObject(boxLeft);
                }
                break;
            }

            case 165:
                helpDone = true;
                // Opcode 165 holds until hero.phase is 1.
                nextStep = hero.phase == 1;
                break;

            case 166:
                // Opcodes 166 and 167 wait for cooldown to run out; forceExit zeroes it so the
                // wait ends this frame.
                helpDone = true;

                if (forceExit) {
                    cooldown = 0;
                }

                cooldown -= frameDelta;

                if (cooldown <= 0) {
                    cooldown = 0;
                    nextStep = true;
                }
                break;

            case 167:
                helpDone = true;

                if (forceExit) {
                    cooldown = 0;
                }

                cooldown -= frameDelta;

                if (cooldown <= 0) {
                    cooldown = 0;
                    nextStep = true;
                }
                break;

            case 168:
                // Opcode 168 passes arguments 1, 2, 3, 5, 6 and 7 to setupSprite.
                nextStep = setupSprite(
                    readShortLittleEndian(mapData, scriptPos + 2 + 2),
                    readShortLittleEndian(mapData, scriptPos + 2 + 4),
                    readShortLittleEndian(mapData, scriptPos + 2 + 6),
                    readShortLittleEndian(mapData, scriptPos + 2 + 10),
                    readShortLittleEndian(mapData, scriptPos + 2 + 12),
                    readShortLittleEndian(mapData, scriptPos + 2 + 14)
                );
                break;

            case 169:
                // Opcode 169 holds while effectsOff is true.
                nextStep = !effectsOff;
                break;

            case 170:
                // Opcode 170 waits for key 5 or 11 while dialogOption is 0, then opens menu 39 in
                // mode 3. After that it forwards input with handleInput until menuShowing turns
                // false.
                if (dialogOption == 0) {
                    if (isPressedNow(5) || isPressedNow(11)) {
                        actionPending = true;
                        actionDone = true;
                        setMode(3);
                        dialogOption = 1;
                        openMenu(39);
                    }

                    nextStep = false;
                } else if (!menuShowing) {
                    nextStep = true;
                } else {
                    handleInput();
                    nextStep = false;
                }

                if (nextStep) {
                    actionPending = true;
                }
                break;

            case 171:
                // Opcode 171 holds until handleMenuInput(false, false) returns 3, then opens menu
                // 39.
                if (handleMenuInput(false, false) == 3) {
                    nextStep = true;
                    openMenu(39);
                }
                break;

            default:
                // Unrecognised opcodes advance at once, so their bytes are stepped over rather
                // than stalling the script.
                nextStep = true;
                break;
        }

        // Keeps forceExit only through opcodes that set helpDone, so one forced skip cannot leak
        // into later instructions.
        forceExit &= helpDone;

        // While loopCount stays positive, scriptPos moves past two header bytes plus two per
        // argument; four arguments means 10 bytes. When the count runs out, callDepth decides
        // between skipScriptBlock and ending the script with setMode2(0).
        if (nextStep) {
            if (--loopCount > 0) {
                if (loopCount > 0) {
                    scriptPos += 2 + (mapData[scriptPos + 1] << 1);
                }

                finished = runScript2();
            } else if (callDepth >= 0) {
                skipScriptBlock();
                finished = runScript2();
            } else {
                setMode2(0);
                finished = true;
            }
        }

        if (finished) {
            // The end of the script returns player2 to mode 0 and tells hero its event is over.
            Actor2.setModeFor(0, player2);
            hero.finishEvent();
        }

        return finished;
    }

    /**
     * Ids listed in fieldRefs are queued by pressKey. Otherwise kind 23 is activated and kind 24
     * deactivated. Other kinds and unknown ids are ignored.
     */
    static void triggerObject(int id) {
        if (!pressKey(id, false)) {
            Actor2 actor = Actor2.findActor(id);

            if (actor != null) {
                if (actor.kind == 23) {
                    actor.activate();
                } else if (actor.kind == 24) {
                    actor.deactivate();
                }
            }
        }
    }

    /**
     * Returns true when id is listed in fieldRefs. A press appends id to the first empty queue
     * entry and is silently dropped when all ten are full. A release passes the matching fieldRefs
     * index to removeSlot.
     */
    private static boolean pressKey(int id, boolean release) {
        for (int i = 0; i < fieldRefs.length; i++) {
            if (id == fieldRefs[i]) {
                if (!release) {
                    if (queueSlots == null) {
                        queueSlots = new int[10];
                        clearSlots();
                    }

                    for (int j = 0; j < 10; j++) {
                        if (queueSlots[j] == -1) {
                            queueSlots[j] = id;
                            break;
                        }
                    }
                } else {
                    removeSlot(i);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Requires queueSlots to be allocated; every entry is reset to the -1 empty marker.
     */
    private static void clearSlots() {
        for (int i = 0; i < 10; i++) {
            queueSlots[i] = -1;
        }
    }

    /**
     * Returns the first empty index, or 10 when the queue is full, so callers must check against
     * 10 before indexing.
     */
    private static int findFreeSlot() {
        if (queueSlots == null) {
            queueSlots = new int[10];
            clearSlots();
        }

        for (int i = 0; i < 10; i++) {
            if (queueSlots[i] == -1) {
                return i;
            }
        }

        return 10;
    }

    /**
     * Mode 1 teleports an existing actor to pixel (x, y). Kinds 2 and 10 hold collision flag 1
     * during the move and 0 after. Other kinds have tiles unmarked at the old position and marked
     * at the new one. The actor is then committed.
     */
    private static void placeSprite(int id, int x, int y, int kind, int mode, int value, int flagA, int flagB) {
        if (mode == 1) {
            Actor2 actor = Actor2.findActor(id);

            if (actor.kind != 2 && actor.kind != 10) {
                markTiles(actor, false);
            } else {
                setCollisionFlag(actor, 1);
            }

            actor.posX = x << 8;
            actor.posY = y << 8;

            if (actor.kind != 2 && actor.kind != 10) {
                markTiles(actor, true);
            } else {
                setCollisionFlag(actor, 0);
            }

            Actor2.commitActor(actor);
        } else {
            // Any other mode sends the actor towards (x, y). The kind argument is a movement style
            // here, separate from actor.kind.
            Actor2 actor = Actor2.findOrAddActor(id, 1);

            if (actor != null && actor.kind == 2) {
                actor.attributes[10] = x;
                actor.attributes[11] = y;

                // Style 0 uses move state 1. Styles 1, 2 and 3 store 67, 105 and 10 in attribute
                // 23. Larger styles are stored directly. Negative styles leave attribute 23
                // unchanged. All styles except 0 use move state 2.
                if (kind == 0) {
                    actor.setMoveState(1);
                } else if (kind <= 3) {
                    if (kind == 3) {
                        actor.attributes[23] = 10;
                    }

                    if (kind == 2) {
                        actor.attributes[23] = 105;
                    } else if (kind == 1) {
                        actor.attributes[23] = 67;
                    }

                    actor.setMoveState(2);
                } else {
                    actor.attributes[23] = kind;
                    actor.setMoveState(2);
                }

                actor.attributes[15] = -1;

                // Only a positive value is stored, so 0 or less keeps the actor's previous
                // attribute 22.
                if (value > 0) {
                    actor.attributes[22] = value;
                }

                // flagA selects an animation row in Actor2.soundTable indexed by the actor's
                // variant. flagA is also remembered in attribute 41, which opcode 156 and
                // setObjectFrame reset to -1.
                if (flagA != -1) {
                    actor.callStack.setAnimation(Actor2.soundTable[flagA][actor.variant], flagB);
                    actor.attributes[41] = flagA;
                }
            }

            // Kind-10 actors keep their target in attributes 6 and 7. Style 0 selects path state
            // 1; any other style sets attribute 16 to 30 and selects path state 2.
            if (actor.kind == 10) {
                actor.attributes[6] = x;
                actor.attributes[7] = y;

                if (kind == 0) {
                    actor.setPathState(1);
                } else {
                    actor.attributes[16] = 30;
                    actor.setPathState(2);
                }

                actor.attributes[11] = -1;

                if (value > 0) {
                    actor.attributes[15] = value;
                }
            } else if (actor != null && actor.kind == 1) {
                // Kind-1 actors take the target in attributes 5 and 6 and mode 6. Their animation
                // row is picked by player2's variant, and flagA is remembered in attribute 18.
                actor.attributes[5] = x;
                actor.attributes[6] = y;
                Actor2.setModeFor(6, actor);

                if (flagA != -1) {
                    actor.callStack.setAnimation(Actor2.soundTable[flagA][player2.variant], flagB);
                    actor.attributes[18] = flagA;
                }
            }
        }
    }

    /**
     * Always resets the Actor2 targets and clears bonusFlag, hintsOn and bonusEnabled. A new
     * screen id, stored offset by 19, triggers a full reset and save. Id 3 gives screenId 22, so
     * calling again with 3 skips the reset. id -1 never changes screen.
     */
    static void switchScene(int panel, int sceneA, int sceneB, int id) {
        Actor2.targetIndex = sceneA;
        Actor2.targetOffset = sceneB;
        bonusFlag = -1;
        hintsOn = false;
        bonusEnabled = false;

        if (id != -1 && screenId != id + 19) {
            if (panel != -1) {
                activePanel = panel;
            }

            screenId = id + 19;
            resetScene();
            resetSlots();
            Actor.resetAll();
            difficulty3 = 0;
            awardedFlag = false;
            currentMenu = -1;
            Actor2.selectedId = -1;
            hintsOn = true;
            bonusEnabled = true;
            bossActive = false;
            altKeys = true;
            saveGame();
            helpShown = true;
            activeCode = cutsceneScreens;
            nextState = 14;
            requestState(4);
        } else if (activePanel != panel) {
            bossActive = true;
            bonusEnabled = true;
            activePanel = panel;
            cheatsEnabled = true;
            activeCode = cutsceneScreens;
            nextState = 14;
            altKeys = true;
            Actor2.selectedId = -1;
            saveGame();
            helpShown = true;
            pauseRequested2 = true;
            requestState(4);
        } else if (activePanel == panel && fadeStep == -1) {
            fadeStep = 0;
            fadeTimer3 = 6;
        }
    }

    /**
     * Does nothing while difficulty2 is 0. slot -1 means search the first three rows for id. If
     * none matches, all three rows are cleared without changing difficulty2. Otherwise one row is
     * freed, the count drops and activeSlot becomes -1.
     */
    private static void releaseSlot(int id, int slot) {
        if (difficulty2 > 0) {
            if (slot == -1) {
                for (int i = 0; i < 3; i++) {
                    if (layoutTable[i][0] == id) {
                        slot = i;
                        break;
                    }
                }
            }

            if (slot == -1) {
                for (int i = 0; i < 3; i++) {
                    layoutTable[i][0] = -1;
                }
            } else {
                difficulty2--;
                layoutTable[slot][0] = -1;

                if (activeSlot == slot) {
                    activeSlot = -1;
                }

                activeSlot = -1;
            }
        }
    }

    /**
     * id -1 builds a new actor at pixel (x, y) stored in 8.8 fixed point. Otherwise the existing
     * actor is used and (x, y) is recorded as the cursor. An unknown id returns without binding.
     * flags -1, or forceExit, use hero's default bind.
     */
    private static void addObject(int id, int x, int y, int flags) {
        Actor2 actor;

        if (id != -1) {
            actor = Actor2.findActor(id);

            if (actor == null) {
                return;
            }

            cursorX3 = x;
            cursorY = y;
        } else {
            actor = new Actor2();
            actor.posX = x << 8;
            actor.posY = y << 8;
        }

        if (flags == -1 || forceExit) {
            hero.bindActor(actor);
        } else {
            hero.bindActor(actor, flags);
        }

        actionPending = false;
        actionDone = false;
    }

    /**
     * Only a linked menu (linkId not -1) is detached and set to state 4; the reference and coins
     * are reset in every case.
     */
    private static void clearCurrentMenu() {
        if (currentMenu2 != null) {
            if (currentMenu2.linkId != -1) {
                currentMenu2.detach();
                Actor2.setActorState(currentMenu2, 4);
            }

            currentMenu2 = null;
        }

        coins = -1;
    }

    /**
     * Index must be 0..7. mask 1 sets the index's bit in bonusY. slot 1 or 2 sets it in bonusWidth
     * or bonusHeight only when hasSlot(index) holds. Other mask or slot values set nothing.
     */
    private static void setKeyMask(int index, int mask, int slot) {
        if (index < 0 || index > 7 || mask > 1 || slot > 2) {
            return;
        }

        if (mask == 1) {
            int bit = bitForSlot(index);
            bonusY |= bit;
        }

        if (slot == 1 && hasSlot(index)) {
            int bit = bitForSlot(index);
            bonusWidth |= bit;
        }

        if (slot == 2 && hasSlot(index)) {
            int bit = bitForSlot(index);
            bonusHeight |= bit;
        }
    }

    private static void setObjectFrame(int id, int frame) {
        Actor2 actor = Actor2.findActor(id);

        if (actor != null && actor.callStack != null) {
            // Kinds other than 1 and 2, and actors in state 5 or 3, play the frame as given. Kinds
            // 1 and 2 otherwise map it through soundTable by variant.
            if (actor.kind != 2 && actor.kind != 1 || actor.state == 5 || actor.state == 3) {
                actor.callStack.playAnimation(frame);
            } else {
                actor.callStack.playAnimation(Actor2.soundTable[frame][actor.variant]);
            }

            // Setting inputActive here pairs with opcode 150, which clears it once the animation
            // completes.
            if (actor == player2) {
                inputActive = true;
                actor.attributes[18] = -1;
            } else if (actor.kind == 7) {
                inputActive = true;
            } else if (actor.kind == 2) {
                actor.attributes[41] = -1;
            }
        }
    }

    /**
     * Saves player2's current animation in bonusEvent so stage 3 of updateMinigame can restore it,
     * then starts stage 0 with a 200-unit timer.
     */
    private static void resetBonus() {
        bonusEvent = player2.callStack.getAnimation();
        player2.callStack.setAnimation(1, -1);
        timeLeft = 200;
        bonusStage = 0;
    }

    /**
     * Returns true when the minigame ends. buttons[0] shows animation 9 while inItemMenu, and
     * switches to 10 once 9 finishes.
     */
    private static boolean updateMinigame() {
        int frame = buttons[0].getAnimation();

        if (inItemMenu) {
            buttons[0].setAnimation(9, 1);
        } else if (frame == 9 && buttons[0].isAnimationDone()) {
            buttons[0].setAnimation(10, -1);
        }

        buttons[0].advanceFrame(frameDelta);
        boolean hit = false;

        // The meter only moves during a bonus round when limitA >= limitB or no menu is open.
        if (bonusRound && (Actor2.limitA >= Actor2.limitB || !isMenuOpen)) {
            if (bonusMeterX == bonusMeterTarget) {
                if (bonusStage == 1) {
                    player2.callStack.setAnimation(1, -1);
                } else if (bonusStage == 2) {
                    player2.callStack.setAnimation(2, -1);
                }

                // Once the meter sits on its target, timeLeft runs down and bonusHit is set, which
                // arms the next confirm.
                timeLeft -= frameDelta;
                hit = true;
            } else {
                if (bonusMeterTarget > 100) {
                    bonusMeterTarget = 100;
                }

                if (bonusMeterTarget < 0) {
                    bonusMeterTarget = 0;
                }

                if (bonusMeterX < bonusMeterTarget) {
                    // The shift is by 10, since + binds tighter than >>. With frameDelta 64, the
                    // meter moves (40 * 64) >> 10 = 2 per frame, then clamps to the target.
                    bonusMeterX += 10 * 4 * frameDelta >> 8 + 2;

                    if (bonusMeterX > bonusMeterTarget) {
                        bonusMeterX = bonusMeterTarget;
                    }
                } else if (bonusMeterX > bonusMeterTarget) {
                    bonusMeterX -= 10 * 4 * frameDelta >> 8 + 2;

                    if (bonusMeterX < bonusMeterTarget) {
                        bonusMeterX = bonusMeterTarget;
                    }
                }
            }

            bonusHit = hit;
            player2.callStack.advanceFrame(frameDelta);
        }

        // Key 5 or 11, or a timeout before stage 2, acts as confirm. Outside a bonus round it ends
        // the minigame at once, and an open menu also ends a bonus round.
        if (isPressedPrev(5) || isPressedPrev(11) || (bonusRound && timeLeft <= 0 && bonusStage < 2)) {
            actionPressed = false;
            openMenu(39);

            if (bonusRound) {
                if (!isMenuOpen) {
                    if (bonusHit) {
                        // A confirm only counts once the meter has reached its target. Stage 1
                        // adds 10 * bonusTime, so bonusTime 3 lifts a target of 50 to 80. Stage 2
                        // subtracts 10 * enemyScore. Stage 3 restores the saved animation and
                        // finishes.
                        bonusStage++;
                        timeLeft = 200;

                        if (bonusStage == 1) {
                            bonusMeterTarget += 10 * bonusTime;

                            if (bonusTime > 0) {
                                player2.callStack.setAnimation(11, -1);
                            }
                        }

                        if (bonusStage == 2) {
                            bonusMeterTarget -= 10 * enemyScore;

                            if (enemyScore > 0) {
                                player2.callStack.setAnimation(12, -1);
                            }
                        }

                        if (bonusStage >= 3) {
                            bonusRound = false;
                            player2.callStack.setAnimation(bonusEvent, -1);
                            return true;
                        }
                    }
                } else {
                    bonusRound = false;
                    return true;
                }
            } else {
                bonusRound = false;

                if (drawPending) {
                    drawPending = false;
                }

                return true;
            }
        }

        return false;
    }

}
