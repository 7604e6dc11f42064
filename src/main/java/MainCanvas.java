/*
 * Drives a menu screen's state. setMode picks one of the screens -1 to 6 and which back and
 * confirm keys count. handleInput turns key presses into cursor moves, screen changes and calls to
 * openMenu and requestState. drawScreen2 paints the header, footer and per-scene text for the
 * current mode2. All state lives in static fields shared by these methods: handleInput sets
 * actionPending, cursorSide and sceneId before drawScreen2 reads them, and drawScreen2 writes
 * drawY and infoShown, which the next handleInput uses to limit scrolling; updateSlide and
 * drawMeter animate a panel offset and a fill bar from elapsed time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements InputHandler, RenderHandler,Runnable {

	private static int defaultScreen;
	private static int frameCounter;
	public static int frameCount;
	private static int elapsedTime;
	private static int keyCode;
	private static int[] cellFlags;
	private static int[] boundsX;
	private static int[] offsetsY;
	private static int[] heights;
	private static int[] cellIds;
	private static int[] frames;
	private static int[] cellFlags2;
	/**
	 * Vertical scroll of the mode 3 text; handleInput keeps it between a negative limit and 0, and
	 * setMode resets it.
	 */
	private static int scrollOffset;
	/**
	 * Current screen, written only by setMode; methods here return early for values outside -1 to
	 * 6.
	 */
	private static int mode2;
	private static boolean hasVampireSave;
	private static boolean[] visited;
 	private static boolean actionPending;
	private static boolean actionDone;
	private static byte[] audioBuffer;
	public static int enemyScore;
	private static int menuPhase;
	public static MenuItem player;
	private static int selectMode;
	private static String lastName;
	private static int colorRow;
	/**
	 * drawMeter fills currentAnim/pendingAnim of barLength, so pendingAnim must be nonzero
	 * whenever the meter is drawn.
	 */
	private static int currentAnim,pendingAnim;
	/**
	 * barX is the bar's left edge, barMax is used as its top row, and barLength is its width when
	 * full.
	 */
	private static int barX,barMax,barLength;
	private static boolean bossMode;
	/**
	 * Slide state: slideOffset is the animated position, slideTime the time into the current
	 * slide, slideTarget the distance below 128 to settle at, slideLast the target last reached.
	 */
	private static int slideOffset,slideTime,slideTarget,slideLast;
	/**
	 * Five rows of seven ints, built by initSlots and cleared row by row by resetSlot.
	 */
	private static int[][] slotTable;
	private static int cursorIndex2;
	private static int cursorSide;
	private static boolean infoShown;
	/**
	 * pressCount picks which of an entry's two actions confirm triggers (0 or 1); itemTotal bounds
	 * how far the list cursor may move down.
	 */
	private static int pressCount,itemTotal;
	/**
	 * Amounts scrollOffset moves when the list cursor steps down (A) or up (B).
	 */
	private static int stepSizeA,stepSizeB;
	private static int waitTimer;
	private static boolean showTopInfo;
	private static boolean showBottomInfo;
	/**
	 * columnCursor and rowCursor address the two-wide grid of mode 4; cellRow and cellCol hold the
	 * same option index 0 to 3 in mode 0.
	 */
	private static int columnCursor,rowCursor,cellRow,cellCol;
	/**
	 * hasTitle enables key 19 and hasSubtitle key 18 in handleInput; hasInfo shows the info text
	 * and lets key 17 open menu 39.
	 */
	private static boolean hasTitle,hasSubtitle,hasInfo;
	/**
	 * Scene picked on the mode 4 grid, 1 to 7, or 0 when none is picked; it selects the block of
	 * texts drawn in mode 3.
	 */
	private static int sceneId;
	/**
	 * Bottom of the mode 3 text as drawn, starting at 12; a value of 119 or more makes the text
	 * scrollable.
	 */
	private static int drawY;
	private static String currentLabel2,otherLabel;
	private static MenuItem currentMenu2;
	/**
	 * Set to 3 or 4 while key 19 or key 18 is held, and cleared at the start of each handleInput.
	 */
	private static int pendingAction;
	private static boolean repeatActive;
	/**
	 * While repeatActive is set, down presses are counted up to repeatLimit before the list cursor
	 * moves again.
	 */
	private static int repeatCount,repeatLimit;
	private static byte[] chunkCounts;
	
			 static MenuItem hero;
	private static boolean isPreviewing;
	public static GameSprite[] sprites;
	public static int bonusFlag;
	private static boolean needsRedraw;
	public static int currentMenu3;

	

	public static Graphics graphics = null;

	/**
	 * Time step added to slideTime each update; the 400 and 100 slide durations are in the same
	 * units.
	 */
	static int frameDelta;

	/**
	 * Entries 43 and 44 are the two scroll arrows of mode 3.
	 */
	private static Actor[] buttons;

	
	
	/**
	 * labels[0] and labels[1] replace the table texts for the two cost lines of scene 0.
	 */
	public static String[] labels;
	
	private static boolean flagX2;
	private static int dialogOption;
	private static int animPhase;
	/**
	 * Colour table read in rows of 17 entries by drawMeter.
	 */
	private static int[] levelData;
	

	
	
	
	/**
	 * Advances the slide for the current selectMode: 1 slides up to 128, 3 slides down to 128 -
	 * slideTarget and then hands over to 2, which follows slideTarget changes and drops to 1 when
	 * player is gone or not kind 2; 0 only clears lastName.
	 */
	private static void updateSlide() {
		if (selectMode == 0) {
			lastName = null;
			return;
		}
		if (selectMode == 1) {
			slideTime += frameDelta;
			// The step grows with elapsed time and is added on every frame, so the slide speeds
			// up; at slideTime 200, (200 << 8) / 400 is 128, half of 256, times slideTarget before
			// fromFixed.
			slideOffset += fromFixed(((slideTime << 8) / 400) * slideTarget);
			// Either the 400 time limit or passing 128 ends the slide, and the offset is snapped
			// to exactly 128.
			if (slideTime > 400 || slideOffset > 128) {
				slideOffset = 128;
				selectMode = 0;
				return;
			}
		} else if (selectMode == 2) {
			if (player == null) {
				selectMode = 1;
				slideTime = 0;
			}
			// When the target has not changed but the offset sits elsewhere, slideLast is moved
			// away from slideTarget so the next frame animates back.
			if (slideTarget == slideLast && slideOffset != 128 - slideTarget) {
				slideLast = 128 - slideTarget;
				return;
			}
			if (slideTarget != slideLast) {
				slideTime += frameDelta;
				// Absolute distance between old and new targets; the step toward 128 - slideTarget
				// is scaled by it over 100 time units.
				int temp = (slideTarget - slideLast < 0) ? -(slideTarget - slideLast) : slideTarget - slideLast;
				int delta = fromFixed(((slideTime << 8) / 100) * temp);
				if (slideOffset > 128 - slideTarget) {
					slideOffset -= delta;
					if (slideTime > 100 || slideOffset < 128 - slideTarget) {
						slideOffset = 128 - slideTarget;
						slideLast = slideTarget;
						return;
					}
				} else if (slideOffset < 128 - slideTarget) {
					slideOffset += delta;
					if (slideTime > 100 || slideOffset > 128 - slideTarget) {
						slideOffset = 128 - slideTarget;
						slideLast = slideTarget;
						return;
					}
				}
			} else if (player == null || player.kind != 2) {
				selectMode = 1;
				slideTime = 0;
				return;
			}
		} else if (selectMode == 3) {
			slideTime += frameDelta;
			slideOffset -= fromFixed(((slideTime << 8) / 400) * slideTarget);
			// Overshooting or passing 400 snaps to the resting position and switches to mode 2,
			// which then tracks later target changes.
			if (slideTime > 400 || slideOffset < 128 - slideTarget) {
				slideOffset = 128 - slideTarget;
				selectMode = 2;

			}
		}
	}

	/**
	 * Draws the fill bar and returns its right edge, barX plus the filled width.
	 */
	private static int drawMeter() {
		int color=0;
		// Filled width is currentAnim as a fraction of pendingAnim in 1/256 steps, times
		// barLength; at half, (50 << 8) / 100 is 128.
		int delta = fromFixed(((currentAnim  << 8) / pendingAnim) * barLength);
		// Phases 4 and 5 draw a fixed four-band bar 10 rows tall: rows 0, 1 to 4, 5 to 8 and 9.
		if (menuPhase == 4|| menuPhase==5) {
			graphics.setColor(0x5e08d4);
			fillRectOnScreen(barX, barMax  , delta, 1);
			graphics.setColor(0xd5b5ff);
			fillRectOnScreen(barX, barMax  + 1, delta, 4);
			graphics.setColor(0x5e08d4);
			fillRectOnScreen(barX, barMax  + 5, delta, 4);
			graphics.setColor(0x3b028a);
			fillRectOnScreen(barX, ((10) + (barMax ))-1, delta, 1);
		} else {
			for (int i = 0; i < 10; i++) {
				if (!bossMode) {
					// Ten one-pixel rows take five colours from row colorRow of the table, two
					// rows per colour.
					color = levelData[17 * colorRow + 3 + i / 2];
					graphics.setColor(color);			
			} else if (bossMode) {
				// On colour row 2 in boss mode, a value outside the MenuItem range switches to
				// table offsets 54 or 71, which are the start of rows 3 and 4 of the same 17-wide
				// layout.
				if (colorRow == 2 && MenuItem.value < MenuItem.minValue) {				
					color = levelData[54 + i / 2];
					graphics.setColor(color);
				} else if (colorRow == 2 && MenuItem.value > MenuItem.maxValue) {
					color = levelData[71 + i / 2];
					graphics.setColor(color);
				} else {
					color = (levelData[17 * colorRow + 3 + i / 2]
							+ levelData[17 * colorRow + 10 + i / 2]) / 2;
					graphics.setColor(color);

				}
			}
			fillRectOnScreen(barX, ((i) + (barMax )), delta, 1);
		}

		}
		// Restores the full 128 by 149 clip for later drawing.
		setClipRect(0, 0, 128, 149);
		return barX + delta;
	}

	
	/**
	 * Allocates the table once and clears all five rows, so it can be called again to reset.
	 */
	private static void initSlots() {
		if (slotTable == null)
			slotTable = new int[5][7];
		for (int slot = 0; slot < 5; slot++)
			resetSlot(slot);
	}

	/**
	 * Clears one row; column 6 is left as it was and an index outside 0 to 4 is ignored.
	 */
	private static void resetSlot(int index) {
		if (slotTable == null || index < 0 || index >= 5)
			return;
		slotTable[index][3] = 0;
		slotTable[index][0] = -1;
		slotTable[index][1] = -1;
		slotTable[index][2] = -1;
		slotTable[index][4] = -1;
		slotTable[index][5] = 0;
	}

	/**
	 * Switches mode2 to a value from -1 to 6, ignoring anything else, and sets which keys
	 * handleInput honours on the new screen.
	 */
	private static void setMode(int mode) {

		if (mode >= 7 || mode < -1) {
			return;
		}
		
		switch (mode) {
		default:
		// Every value from -1 to 6 has its own case, so default is reached by no accepted mode.
		case -1:	
			hasTitle=false;
			hasSubtitle=false;
			break;
		case 0:
			Actor.resetAll();
			hasTitle = false;
			hasSubtitle = true;
			sceneId = 0;
			break;
		case 4:
			hasTitle = true;
			hasSubtitle = true;
			columnCursor = 0;
			rowCursor=0;
			cursorSide=0;
			infoShown=false;
			break;	
		case 3:
			// In preview mode 3 key 19 is handled only by the mode 3 branch of handleInput, not by
			// the title check.
			if (flagX2== true) {
				hasTitle=false;
			}
			else {
				hasTitle = true;
			}
			hasSubtitle = true;
			cursorSide=0;
			infoShown=false;
			break;	
		case 5:
			hasTitle = true;
			hasSubtitle = true;
			break;
		case 6:
			hasTitle = true;
			hasSubtitle = true;
			break;
		case 2:
		case 1:
			hasTitle = true;
			hasSubtitle = true;
			cursorIndex2 = 0;
			break;
		}
		// Each switch starts unscrolled, with drawY cleared so the new screen is not treated as
		// scrollable.
		mode2 = mode;
		scrollOffset = 0;
		drawY = 0;
	}

	/**
	 * Reads keys for the current mode2, first deciding an action for keys 19 and 18, then list
	 * moves in modes 1 and 2, then per-screen moves.
	 */
	private static void handleInput() {
			if (mode2 >= 7 || mode2 < -1) {
			return;
		}
		int action = 0;
		// Arrow actors animate every frame even when no key is pressed.
		buttons[43].update(frameDelta);
		buttons[44].update(frameDelta);
		
		// the first key that decides an action skips the remaining checks
		checks: {
		if (mode2 >= 7 || mode2 < -1) {
			break checks;
		}
		pendingAction = 0;
		if (mode2 == 3) {
			// A held key wins over a press, giving action 3 for hold and 1 for press; key 18 below
			// gives 4 and 2 the same way.
			if (isHeldPrev(19)) {
				action = 3;
				break checks;
			} else if (isPressedPrev(19)) {
				action = 1;
				break checks;
			} else if (isPressedPrev(1) || isPressedPrev(8)) {
				cursorSide = 0;
				actionPending = true;
			}
			if (isPressedPrev(2) || isPressedPrev(14)) {
				cursorSide = 1;
				actionPending = true;
			}
		}
		if (hasTitle) {
			if (isHeldPrev(19)) {
				action = 3;
				break checks;
			} else if (isPressedPrev(19)) {
				action = 1;
				break checks;
			}
		}
		if (mode2 == 0)
			cursorSide = 0;
		if (hasSubtitle) {
			if (isHeldPrev(18)) {
				action = 4;
				break checks;
			} else if (isPressedPrev(18)) {
				action = 2;
				break checks;
			}			
		}
		// a confirmed list entry skips the info text handling
		listInput: {
		if (mode2 == 1 || mode2 == 2) {
			// Mode 1 walks list 4 and mode 2 list 5.
			MenuItem item = (mode2 == 1) ? MenuItem.layoutData[4] : MenuItem.layoutData[5];
			int slot = (mode2 == 1) ? 4 : 5;
			if (isPressedPrev(5) || isPressedPrev(11)) {				
				
				actionPending = true;
				int idx = 0, steps = 0;
				int savedCursor = (cursorIndex2);
				// In mode 1 the cursor is swapped between 0 and the position of currentMenu2 while
				// the target is looked up; e.g. with currentMenu2 third, cursor 2 reads entry 0
				// and cursor 0 reads entry 2.
				if (mode2 == 1 && currentMenu2 != null) {				
					
					while (item != null && item != currentMenu2) {
						item = item.next;
						steps++;
					}
					if (cursorIndex2 == steps) {
						cursorIndex2 = 0;
					} else if (cursorIndex2 == 0) {
						cursorIndex2 = steps;
					}
					item = MenuItem.layoutData[slot];
				}
				// Only entries of kind -16 are stepped over, so the walk stops early at the first
				// entry of another kind.
				while (item != null && idx < (cursorIndex2) && item.kind == -16) {
					item = item.next;
					idx++;
				
				}			
				
				// The swap was only for the lookup, so the shown cursor is put back.
				cursorIndex2 = savedCursor;
				// An entry's first action needs values[10] set and values[14] equal to 1, its
				// second values[12] and values[15]; pressCount picks which is tried.
				if (pressCount == 0 && item.values[10] != -1 && item.values[14] == 1) {
					
					openMenu(39);
					item.setAction(1, mode2);
					applySlot(slot);
					break listInput;
				} 
				else if (pressCount == 1 && item.values[12] != -1 && item.values[15] == 1) {
					
					item.setAction(2, mode2);
					
					openMenu(39);

					applySlot(slot);
					break listInput;
				}
			} else if (isPressedPrev(1) || isPressedPrev(8)) {
				actionPending = true;
				if (cursorIndex2 > 0 ) {
					cursorIndex2--;
					scrollOffset += stepSizeB;
					pressCount = 0;
					
					repeatCount = 0;
					repeatActive = false;
				} else if (cursorIndex2 == 0 && repeatCount > 0) {
					repeatCount = 0;
				}
			} else if (isPressedPrev(2) || isPressedPrev(14)) {
				actionPending = true;
				// With repeat active the cursor moves only after repeatLimit extra presses: with
				// limit 2, presses count 1 and 2, the third resets and moves, and later presses
				// move each time.
				if (repeatActive) {
					if (repeatCount >= repeatLimit) {
						repeatCount = 0;
						repeatActive = false;
					} else {
						repeatCount++;
					}
				} else {
					repeatCount = 0;
				}
				if (cursorIndex2 < itemTotal - 1 && repeatCount == 0) {
					cursorIndex2++;
					scrollOffset -= stepSizeA;
					pressCount = 0;
					
				}
			}
			else if (isPressedPrev(3) || isPressedPrev(10) || isPressedPrev(4) || isPressedPrev(12)) {
				actionPending = true;
				pressCount = 0;
			}
		

		}
		if (hasInfo) {
			sprites[23].setText(getErrorText(8559));
			if (isPressedPrev(17) && (waitTimer == 0)) {
				openMenu(39);
			}
			
		}
		}
		}

		// Back: leaves the screens through menu 38 and state 14 and clears all selection state.
		if (action == 2) {		
		
			openMenu(38);
			setMode(-1);
			requestState(14);
			isPreviewing=false;
			flagX2=false;
			dialogOption=-1;
			cellRow = cellCol = 0;
			cursorIndex2 = 0;
			
			itemTotal = 0;
			repeatCount = 0;
			repeatActive = false;
			actionPending = true;
			return;
		}

		// Confirm in preview mode 3 asks for state 11; confirm anywhere without preview returns to
		// mode 0.
		if (action == 1 && mode2 == 3 && flagX2== true) {
			actionPending = true;
			actionDone = true;
			if (mode2 == 3) {				
		
				isPreviewing=true;
				
				requestState(11);
	
				
			}
			return;
		}
		else if (flagX2== false && action == 1){
			setMode(0);
			openMenu(38);
			itemTotal = 0;
			cursorIndex2 = 0;
			repeatCount = 0;
			repeatActive = false;
			actionPending = true;
			actionDone = true;
			return;
		}
		
		if (action == 3) {
			pendingAction = 3;
			actionPending = true;
			actionDone = true;
		} else if (action == 4) {
			pendingAction = 4;
			actionPending = true;
			actionDone = true;
			needsRedraw = false;
		}
		switch (mode2) {
		default:
			break;
		case 0: {
			int choice = -1;
			if (isPressedPrev(2) || isPressedPrev(14)) {
				// Down steps the option index 0, 1, 2, 3 and wraps to 0; up wraps from 0 to 3.
				cellRow = cellCol = (cellCol + 1 < 4) ? cellCol + 1 : 0;
				actionDone = true;
			} else if (isPressedPrev(1) || isPressedPrev(8)) {
				cellRow = cellCol = (cellCol - 1 < 0) ? 3 : cellCol - 1;
				actionDone = true;
			}
			if (isPressedPrev(5) || isPressedPrev(11)) {
				// Options 0 to 3 open modes 1 to 4; opening mode 3 clears sceneId first.
				choice = cellRow + 1;
			}
			if (choice >= 0 && choice < 7) {
				if (choice == 3) {
					sceneId = 0;
				}
				actionPending = true;
				setMode(choice);
				needsRedraw = true;
			}
			hasInfo = false;
			return;
		}
		case 2:
			return;
		case 1:	
			animPhase = 0;
			return;
		case 3:	
			int y;
			// Scrolls only when the drawn text reaches 119; with drawY 150 the limit is 119 - 162
			// = -43, so down gives 0, -15, -30, -43.
			if ((y=drawY) > 0 &&  y >= 119) {
				int limit = 119 - (y + 12);
				if ((isHeldPrev(2) || isHeldPrev(14)) && showTopInfo) {
					if (scrollOffset - 15 > limit)
						scrollOffset -= 15;
					else
						scrollOffset = limit;
				} else if (isHeldPrev(1) || isHeldPrev(8)) {
					if (scrollOffset + 15 < 0)
						scrollOffset += 15;
					else
						scrollOffset = 0;
				}
			}
			return;
	
		case 4:
			if (mode2 >= 7 || mode2 < -1) {
				return ;
			}
			
			setClipRect(5, 12, 128, 127 - 6);
			int count = 0;

			for (int i = 0; i < 7; i++) {
				if (isUnlocked(i + 1)) {				
					count++;
				}
			}

			// cols is the number of grid rows, two scenes per row; rows is the width of the last
			// row, 2 when count is even and 1 when odd.
			int cols = (count / 2) + ((count == 2 || count % 2 == 0) ? 0 : 1);
			int rows=(count % 2 == 0) ? 2 :  count % 2 ;
			{
				// Left and right wrap within the row, using the last row's width when the cursor
				// is on the last row.
				if (isPressedPrev(3) || isPressedPrev(10)) {
					if (rowCursor == cols - 1) {
						if (columnCursor == 0)
							columnCursor = rows - 1;
						else
							columnCursor--;
					} else {
						if (columnCursor == 0)
							columnCursor = 1;
						else
							columnCursor--;
					}
				
					actionPending = true;
				sceneId = 0;
				}
				else				
				
				if (isPressedPrev(4) || isPressedPrev(12)) {
					if (rowCursor == cols - 1) {
						if (columnCursor == rows - 1)
							columnCursor = 0;
						else
							columnCursor++;
					} else {
						if (columnCursor == 1)
							columnCursor = 0;
						else
							columnCursor++;
					}
				
					actionPending = true;
					sceneId = 0;
				}
				else if (isPressedPrev(1) || isPressedPrev(8)) {
					// Moving onto the last row clamps the column to that row's width.
					if (rowCursor == 0) {
						if (columnCursor >= rows - 1)
							columnCursor = rows - 1;
						
						rowCursor = cols - 1;
					} else
						rowCursor--;
					
					actionPending = true;
					sceneId = 0;
				}
				else if (isPressedPrev(2) || isPressedPrev(14)) {
					if (rowCursor == cols - 1) {
						rowCursor = 0;
						
					} else if (rowCursor == cols - 2) {
						if (columnCursor >= rows - 1)
							columnCursor = rows - 1;
					
						rowCursor = cols - 1;
					} else
						rowCursor++;
				
					actionPending = true;
					sceneId = 0;
				}

				
				else if (isPressedPrev(5) || isPressedPrev(11)) {
					// Maps the grid position rowCursor * 2 + columnCursor to the unlocked scene at
					// that place; with scenes 1, 3 and 4 unlocked, row 1 column 0 is position 2
					// and picks scene 4.
					int posCount = 0;
					for (int j = 0; j < 7; j++) {
						if (isUnlocked(j + 1)) {						
							if ((rowCursor * 2) + columnCursor == posCount) {
								sceneId = j + 1;						
								break;
							}
							posCount++;
						}
					}					
					

					if (sceneId != 0) {
						actionPending = true;
						setMode(3);
						
						
					}
				}
				else {
					// Without a key in this frame sceneId goes back to 0.
					sceneId = 0;
				}
			}

			hasInfo = false;
			break;
	}
	}

	/**
	 * Paints the header and footer texts for mode2 and the parts each screen adds; mode 3 also
	 * lays out the chosen scene's text.
	 */
	private static void drawScreen2() {
				if (mode2 >= 7 || mode2 < -1) {
					return;
				}
				
		switch (mode2) {
		case -1:	
			break;
		case 4:	
			{
				drawHeader(getErrorText(578));
				drawFooter(getErrorText(584), getErrorText(585), false);
				drawExtras();				
			}
			break;
		case 0:	
			
			{
				drawHeader(getErrorText(577));
				drawFooter(null, getErrorText(585), false);
				drawItemDetail(true, 0, true);
				drawOptionList(false);
			
			}
			
			break;
		case 5:	
			{
				drawHeader(getErrorText(582));
				drawFooter(getErrorText(584), getErrorText(585), false);
			}
			break;
		case 6:	
		{
			drawHeader(getErrorText(583));
			drawFooter(getErrorText(584), getErrorText(585), false);
		}
			break;
		case 1:	
			{
				drawHeader(getErrorText(581));
				drawFooter(getErrorText(584), getErrorText(585), false);	
				drawItemDetail(false, 0, true);
				setPanel(4);
			}
			break;
		case 2:
			{
				drawHeader(getErrorText(580));
				drawFooter(getErrorText(584), getErrorText(585), false);
				drawItemDetail(false, 0, true);
				setPanel(5);
			}
			break;
		case 3:		
		
			{
				drawHeader(getErrorText(579));
				if (flagX2== true) {
					drawFooter("null", getErrorText(585), false);
					drawItemDetail(true, sceneId, false);
				}
				else {
					drawFooter(getErrorText(584), getErrorText(585), false);
					drawItemDetail(true, sceneId, false);
				}
			}
			// The scene text is laid out only on a frame where input set actionPending, and drawY
			// records how tall it grew.
			if (actionPending) {
			if (mode2 >= 7 || mode2 < -1) {
				return;
			}
			setClipRect(0, 12, 128, 127 - 8);
			

			drawY = 12;
			
			int base = getTextBase();
			sprites[23].reset();
			String headingText = getErrorText(587) + ": ";
			// Each scene owns nine consecutive texts from 595 + base, so scene s starts 9 * s
			// further on; the lines below step by GameSprite.getLineHeight() - 1.
			String line1 = headingText + getErrorText(595 + base + 9 * sceneId);
			String wrapped1 = sprites[23].wrapText(line1, 124);
			drawText(23, 0, wrapped1, 4, 14, 0);
			sprites[23].setText(wrapped1);
			int y1 = GameSprite.getLineHeight() - 1;
			drawY += y1;
			int y2 = y1 + 14;
			String line2 = (getErrorText(588) + ": ")
					+ getErrorText(596 + base + 9 * sceneId);
			String wrapped2 = sprites[23].wrapText(line2, 124);
			drawText(23, 0, wrapped2, 4, y2, 0);
			sprites[23].setText(wrapped2);
			drawY += (GameSprite.getLineHeight() - 1);
			int y3 = y2 + (GameSprite.getLineHeight() - 1);
			String line3 = (getErrorText(589) + ": ")
					+ getErrorText(597 + base + 9 * sceneId);
			String wrapped3 = sprites[23].wrapText(line3, 124);
			drawText(23, 0, wrapped3, 4, y3, 0);
			sprites[23].setText(wrapped3);
			drawY += (GameSprite.getLineHeight() - 1);
			int y4 = y3 + (GameSprite.getLineHeight() - 1);
			String line4 = (getErrorText(590) + ": ")
					+ getErrorText(598 + base + 9 * sceneId);
			String wrapped4 = sprites[23].wrapText(line4, 124);
			drawText(23, 0, wrapped4, 4, y4, 0);
			sprites[23].setText(wrapped4);
	
			int y5;
			String status;
			String statusLine;
			String wrappedStatus;
			boolean showStatus;
			String costLabel;
			String costLabelWrapped;
			drawY += (GameSprite.getLineHeight() - 1);
			y5 = y4 + (GameSprite.getLineHeight() - 1);
			status = getErrorText(591) + ": ";
			// Status text offset is 0, 1 when charged and 2 when boosted; boosted wins when both
			// hold.
			int d = 0;
			if (isCharged(sceneId))
				d = 1;
			if (isBoosted(sceneId))
				d = 2;
			statusLine = status + getErrorText(599 + base + d + 9 * sceneId);
			wrappedStatus = sprites[23].wrapText(statusLine, 124);
			drawText(23, 0, wrappedStatus, 4, y5, 0);
			sprites[23].setText(wrappedStatus);
			drawY += (GameSprite.getLineHeight() - 1);
	
			int y6;
			d = 0;
			// Cost text offset is 0 for scenes 0 to 2, 2 for scenes 3 and 4, and 3 from scene 5
			// on.
			if (sceneId < 3) {
				d = 0;
			} else {
				d = 2;
				if (sceneId >= 5)
					d++;
			}
			drawY += 10;
			
			costLabel = getErrorText(593);
		       costLabelWrapped = sprites[23].wrapText(costLabel, 120);
		      
		      y6 = 78;   
		      if(sceneId==0)y6-=9;
		      showStatus = y6 > 68;
		      currentLabel2 = getErrorText(d + 604 + 9 * sceneId);
		      // Inside the mode 3 branch mode2 is always 3, so scene 0 alone takes labels[0].
		      String resolvedCostLabel = (mode2 == 3 && sceneId == 0) ? labels[0] : currentLabel2;
		      String costText =	(resolvedCostLabel == null) ? "" : costLabelWrapped + ": " + resolvedCostLabel;
		      
		      String costLine= sprites[23].wrapText(costText, 120);
	
		      if(showStatus) {
		            // Panel height is 6 pixels per wrapped line after the first, 7 for scene 0,
		            // and the cost line is clipped to it.
		            int lineCount = sprites[23].getLineCount()-1;
		            int panelHeight = 6 * lineCount;
		            if(sceneId==0)
		            panelHeight += lineCount;
		            setClipRect(0, y6, 128, panelHeight);
		            if(cursorSide==0) {
		                  showTopInfo=true;
		                  showBottomInfo=false;
		            }
		            if(cursorSide==1) {
		                  showTopInfo=false;
		                  showBottomInfo=true;
		            }
		            
		            
		            // scrolled down: the text is drawn one panel higher
		            if( cursorSide!=0 && (cursorSide!=1 || infoShown)) {
		                  drawText(23, 0, costLine, 4, y6-panelHeight, 0);
		                  int lineHeight = GameSprite.getLineHeight()-1-panelHeight;
		                  drawY += lineHeight;
		                  y6 += lineHeight;
		                  cursorSide=1;
		            }
		            else {
		                  drawText(23, 0, costLine, 4, y6, 0);
		                  int lineHeight= GameSprite.getLineHeight()-1;
		                  drawY += lineHeight;
		                  y6 += lineHeight;
		                  
		                  // infoShown records whether the line is taller than its panel, which
		                  // decides if an arrow is drawn and if scrolling down may start.
		                  if(lineHeight>panelHeight-1+1)
		                        infoShown=true;
		                  else
		                        infoShown=false;
		                  
		            }
		      }
		      boolean showExtra = true;
		      // Scene 0 has a second cost line from text 594 and labels[1], drawn 2 pixels higher.
		      if(sceneId==0) {
		    	  y6 -= 2;
		            drawY += 10;		
		   		   costLabel = getErrorText(594);
					   costLabelWrapped = sprites[23].wrapText(costLabel, 120);
		            otherLabel = getErrorText(d + 605 + 9 * sceneId);
		            resolvedCostLabel = (mode2 == 3 && sceneId == 0) ? labels[1] : otherLabel;
		            String costText2 = (resolvedCostLabel == null) ? "" : costLabelWrapped + ": " + resolvedCostLabel;
		            
		            costLine = (costText2);
		            
		            showExtra = y6 > 68;
		          String wrappedExtraCost = sprites[23].wrapText(costLine, 120);
				   
				   if(showExtra )
			            drawText(23, 0, wrappedExtraCost, 4, y6, 0);
				   
				   sprites[23].setText(wrappedExtraCost);
		
				   
		            drawY += GameSprite.getLineHeight()-1;
		      }
	
		      // Clip goes back to the whole screen before the arrows are drawn.
		      setClipRect(0, 0, 128, 149);
		      

		      
			
			
			// The lower arrow at y 132 shows while viewing the top of overflowing text, the upper
			// one at y 71 while viewing its bottom.
			if(showTopInfo && infoShown) {		
				
				buttons[43].setFrame(43, -1);
				buttons[43].setPosition(59, 132);
				buttons[43].draw();
			}
			if(showBottomInfo && infoShown) {
				buttons[44].setFrame(44, -1);			
				buttons[44].setPosition(59, 71);
				buttons[44].draw();
		      }
			}
			break;
		}
	}
	
}
