/*
 * Draws the parts of a menu-style screen and runs a timed queue of entries that become list nodes.
 * drawHeader, drawFooter and drawItemDetail draw only while actionPending is set, and
 * drawOptionList only while actionDone is set. All of them draw only when mode2 is between -1 and
 * 6, and mode2 also picks text positions. addQueueEntry stores rows in actionQueue, allocateSlot
 * adds kind -17 nodes to list 6, and updateActionQueue counts the head row down by frameDelta and
 * then turns it into a widget through createWidget. drawWidgetInfo measures and optionally draws
 * one widget together with the list-6 entries it refers to, and returns its height.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method shown is static, so all callers share one set of state no matter which
 * instance runs.
 */
public final class GameCanvas extends Canvas implements GameConstants, DisplayConstants, Runnable {
  public static int frameCount;
  private static int internalCounter;
  private static byte[][] dataBlocks;
  private static int[] offsetTable;
  private static int[] valueTable;
  private static int[] indexTable;
  /**
   * Drawing runs only for values -1..6; values 1 and 2 use one layout and 0 and 3 use another in
   * drawItemDetail.
   */
  private static int mode2;
  /**
   * Gates the header, footer and item detail drawing; updateActionQueue sets it when input 5 or 11
   * is held.
   */
  private static boolean actionPending;
  private static boolean actionDone;
  private static byte[] byteBuffer;
  private static short[] shortBuffer;
  public static int sharedState;
  public static int sharedCounter;
  private static boolean highlightEnabled;
  /**
   * Row of drawOptionList that gets the white border, unless nightMode is passed.
   */
  private static int cellRow;
  private static boolean hasTitle;
  private static boolean hasSubtitle;
  private static boolean hasInfo;
  private static int sceneId;
  private static Actor2 currentMenu2;
  /**
   * A value of 3 or 4 gives the left or right footer item the alternate color; drawFooter resets
   * it to 0 on every draw.
   */
  private static int pendingAction;
  /**
   * Values 7, 8, 9 and 10 match option rows 0 to 3, and that match sets frame 1 on sprites[8].
   */
  private static int stage;
  static Actor2 listHead;
  static Actor2 player2;
  static int busyFlag;
  private static boolean isPreviewing;
  public static Sprite[] sprites;
  public static int selectionIndex;
  private static MenuButton[] buttons;
  public static int gameState;
  /**
   * Up to 30 rows; column 0 of -1 marks a free row, column 4 is the countdown, and columns 5..9
   * hold slot priorities returned by allocateSlot.
   */
  private static int[][] actionQueue;
  /**
   * Set once the head entry's timer drops to zero or below, and it blocks the preview request in
   * updateActionQueue.
   */
  private static boolean effectsOff;
  public static String[] labels;
  /**
   * Counts how many slot columns of the head queue row have been shown, from 0 to 5; column 5 +
   * checksum is the next one.
   */
  private static int checksum;
  private static int menuDepth;
  public static int mode;
  public static int activePanel;
  /**
   * Counts widgets inserted into list 4 by createWidget, and is shown as the number in the row-0
   * badge.
   */
  private static int animPhase;
  public static Graphics graphics = null;
  /**
   * Amount subtracted from queue timers each update; it is in the same units as the timeouts
   * scaled by 1000 in addQueueEntry.
   */
  static int frameDelta;

  /**
   * Fills the 128x149 area, then a 12-pixel top bar, and centers the title at x 64 when one is
   * given.
   */
  private static void drawHeader(String title) {
    if (!actionPending)
      return; 
    if (mode2 < 7 && mode2 >= -1) {
      setClipRect(0, 0, 128, 149);
      
      graphics.setColor(15520197);
      fillRectOnScreen(0, 0, 128, 149);
      
      graphics.setColor(3872801);
      fillRectOnScreen(0, 0, 128, 12);
      
      if (title != null) {
        drawText(25, 4, title, 64, 8, 3);
      }
    } 
  }
  
  private static void drawFooter(String leftLabel, String rightLabel, boolean clearActionRow) {
    if (!actionPending)
      return; 
    // Passing clearActionRow draws the footer even when mode2 is out of range, and zeroes
    // pendingAction first so neither side gets the alternate color.
    if ((mode2 < 7 && mode2 >= -1) || clearActionRow) {
      if (clearActionRow) {
        pendingAction = 0;
      }
      
      setClipRect(0, 136, 128, 149);
      
      // The left side needs both a non-null leftLabel and hasTitle, but what it draws is frame 69
      // of sprites[13] at a fixed position, not the leftLabel text.
      if (leftLabel != null && hasTitle) {
        if (pendingAction == 3) {
          graphics.setColor(15520197);
        } else {
          graphics.setColor(5908531);
        } 
        
        sprites[13].draw(graphics, 69, 10, 141, 0);
      } 
      
      if (rightLabel != null && hasSubtitle) {
        if (pendingAction == 4) {
          graphics.setColor(15520197);
        } else {
          graphics.setColor(5908531);
        } 
        
        fillRectOnScreen(81, 134, 45, 14);
        drawText(23, 4, rightLabel, 103, 143, 3);
      } 
      
      // Clearing here means the alternate color lasts only for the one draw that follows the
      // setting of pendingAction.
      pendingAction = 0;
    } 
  }
  
  private static void drawItemDetail(boolean showBackdrop, int entryIndex, boolean showCount) {
    if (!actionPending)
      return; 
    if ((mode2 < 7 && mode2 >= -1)) {
      setClipRect(0, 0, 128, 149);
      
      if (showBackdrop) {
        graphics.setColor(3872801);
        fillRectOnScreen(128, 12, 0, 137);
      } 
      
      setClipRect(0, 12, 128, 149);
      setClipRect(0, 0, 128, 149);
      
      // Item names start at text id 258, so entryIndex 5 reads text 263.
      int itemId = entryIndex + 258;
      String itemName = getErrorText(itemId);
      if (mode2 != 3) {
        if (mode2 == 2 || mode2 == 1) {
          drawText(25, 3, itemName, 3, 14, 0);
        } else {
          drawText(25, 3, itemName, 3, 81, 0);
        } 
      }
      
      // Starting y is 19 for mode2 1 or 2, and 92 in every other case, because both remaining
      // branches give 92.
      int curPrice;
      if (mode2 == 2 || mode2 == 1) {
        curPrice = 19;
      } else {
        if (mode2 == 0 || mode2 == 3) {
          curPrice = 92;
        } else {
          curPrice = 92;
        } 
      } 
      
      hasInfo = false;
      if (showCount) {
        // Each detail text id is a base plus sceneKey plus 9 * sceneId; with sceneId 2 and
        // sceneKey 3, the first line reads text 596 + 3 + 18 = 617.
        int sceneKey = getMenuIndex();
        
        String labelDamage = getErrorText(588);
        labelDamage = (new StringBuffer()).append(labelDamage).append(": ").toString();
        labelDamage = (new StringBuffer()).append(labelDamage).append(getErrorText(596 + sceneKey + 9 * sceneId)).toString();
        
        labelDamage = wrapLines(sprites[23], labelDamage, 121);
        
        // Layouts 1 and 2 move down 2 pixels and use x 5; layout 0 moves up 4 pixels; the others
        // use x 7.
        if (mode2 == 2 || mode2 == 1) {
          curPrice += 2;
          drawText(23, 0, labelDamage, 5, curPrice, 0);
        }
        else if (mode2 == 0 || mode2 == 3) {
          if (mode2 == 0) {
            curPrice -= 4;
          }
          drawText(23, 0, labelDamage, 7, curPrice, 0);
        } else {
          drawText(23, 0, labelDamage, 7, curPrice, 0);
        } 
        
        sprites[23].setText(labelDamage);
        
        // setText is called with the wrapped block before the line height is read, and the next
        // block starts that height minus 1 lower.
        curPrice += Sprite.getLineHeight() - 1;
        
        labelDamage = getErrorText(589);
        labelDamage = (new StringBuffer()).append(labelDamage).append(": ").toString();
        labelDamage = (new StringBuffer()).append(labelDamage).append(getErrorText(597 + sceneKey + 9 * sceneId)).toString();
        
        labelDamage = wrapLines(sprites[23], labelDamage, 121);
        
        if (mode2 == 2 || mode2 == 1) {
          drawText(23, 0, labelDamage, 5, curPrice, 0);
        }
        else if (mode2 == 0 || mode2 == 3) {
          drawText(23, 0, labelDamage, 7, curPrice, 0);
        } else {
          drawText(23, 0, labelDamage, 7, curPrice, 0);
        } 
        
        sprites[23].setText(labelDamage);
        curPrice += Sprite.getLineHeight() - 1;
        
        // flagState is 0 by default, 1 when marked and 2 when flagged, and flagged wins when both
        // hold; it shifts the text id from 599 upward.
        int flagState = 0;
        if (isMarked(entryIndex)) {
          flagState = 1;
        }
        if (isFlagged(entryIndex)) {
          flagState = 2;
        }
        
        // The third line is drawn only for layouts other than 1 and 2.
        if (mode2 != 2 && mode2 != 1 && mode2 != 2) {
          labelDamage = getErrorText(591);
          labelDamage = (new StringBuffer()).append(labelDamage).append(": ").toString();
          labelDamage = (new StringBuffer()).append(labelDamage).append(getErrorText(599 + flagState + sceneKey + 9 * sceneId)).toString();
          
          labelDamage = wrapLines(sprites[23], labelDamage, 121);
          
          if (mode2 == 2 || mode2 == 1) {
            drawText(23, 0, labelDamage, 5, curPrice, 0);
          }
          else if (mode2 == 0 || mode2 == 3) {
            drawText(23, 0, labelDamage, 7, curPrice, 0);
          } else {
            drawText(23, 0, labelDamage, 7, curPrice, 0);
          } 
        }
        
        sprites[23].setText(labelDamage);
      } 
    } 
  }
  
  private static void drawOptionList(boolean nightMode) {
    if (!actionDone)
      return; 
    if ((mode2 < 7 && mode2 >= -1)) {
      // (frameCount >> 2) % 2 flips every 4 frames: frames 4 to 7 give 1 and frames 8 to 11 give
      // 0, which alternates the two arrow frames.
      sprites[13].draw(graphics, 43, (frameCount >> 2) % 2, 71);
      
      sprites[13].draw(graphics, 44, (frameCount >> 2) % 2, 13);
      
      setClipRect(0, 12, 128, 119);
      
      String penName = "";
      
      int[] nameIds = { 581, 580, 579, 578, 582, 583 };
      
      // Only rows 0 to 3 are drawn, at y = 16 + 13 * idx, which gives 16, 29, 42 and 55; ids 582
      // and 583 are never shown.
      for (int idx = 0; idx < 6; idx++) {
        if (idx != 4 && idx != 5) {
          int rowY = 16 + 13 * idx;
          
          if ((idx == 0 && stage == 7) || (idx == 1 && stage == 8) || (idx == 2 && stage == 9) || (idx == 3 && stage == 10)) {
            sprites[8].setFrame(1);
          }
          // The selected row's border is drawn one pixel further left (x 40) than an unselected
          // row's (x 41).
          if (idx == cellRow && !nightMode) {
            graphics.setColor(16777215);
            drawRectOnScreen(40, rowY + 5 - 1, 46, 11);
            graphics.setColor(3107391);
          } else {
            graphics.setColor(15520197);
            drawRectOnScreen(41, rowY + 5 - 1, 46, 11);
            graphics.setColor(5908531);
          } 
          fillRectOnScreen(41, rowY + 5, 45, 10);
          
          int textWidth = 95;
          // Each label is wrapped to width 95 and centered at x 64, 10 pixels below the row top.
          String labelText = wrapLines(sprites[23], getErrorText(nameIds[idx]), textWidth);
          
          drawText(23, 4, labelText, 64, rowY + 10, 3);
          
          if (idx == 0 && animPhase > 0 && !nightMode) {
            // badge with the number of pending entries
            sprites[23].setText("000");
            // The width measured after setting "000" is used as both the width and height of the
            // round badge.
            int digitW = Sprite.loadBuffer();
            
            int circleW = digitW;
            int circleH = digitW;
            int circleX = 88;
            // The badge is centered on rowY + 6 and raised 2 pixels; with rowY 16 and digitW 12,
            // circleY = 16 + 6 - 6 - 2 = 14.
            int circleY = rowY + 6 - (circleH >> 1) - 2;
            
            graphics.setColor(0);
            fillRoundRectOnScreen(circleX, circleY, circleW, circleH, 360, 360);
            
            graphics.setColor(16777215);
            fillRoundRectOnScreen(circleX + 1, circleY + 1, circleW - 2, circleH - 2, 360, 360);
            
            penName = (new StringBuffer()).append("").append(animPhase).toString();
            
            // Because + binds tighter than >>, x is ((digitW + 173) >> 1) + 2; with digitW 12 that
            // gives 92 + 2 = 94.
            drawText(23, 0, penName, (digitW + 173 >> 1) + 2, rowY + 6, 3);
          } 
        } 
      }
      setClipRect(0, 0, 128, 149);
    } 
  }
  
  /**
   * Builds a 17-int record: [0] is the type, [1] and [2] are string refs or -1, and [3] is the raw
   * leftValue. [4..8] hold up to five slot priorities that drawWidgetInfo reads, [10..13] are
   * label positions filled in when drawn, [14] and [15] are flags, and [16] starts at 0.
   */
  private static Actor2 createWidget(int color, int leftValue, int frameValue, int rightValue, int compareMode, int numA, int numB, int numC, int numD) {
    Actor2 actor2 = new Actor2();
    actor2.data = new int[17];
    
    actor2.data[0] = color;
    actor2.data[3] = leftValue;
    actor2.data[2] = (frameValue == -1) ? -1 : addStringRef(frameValue);
    actor2.data[1] = (rightValue == -1) ? -1 : addStringRef(rightValue);
    actor2.data[4] = compareMode;
    
    actor2.data[5] = numA;
    actor2.data[6] = numB;
    actor2.data[7] = numC;
    actor2.data[8] = numD;
    
    actor2.data[9] = 0;
    
    actor2.data[10] = -1;
    actor2.data[11] = -1;
    actor2.data[12] = -1;
    actor2.data[13] = -1;
    
    actor2.data[14] = 0;
    actor2.data[15] = 0;
    
    actor2.priority = Actor2.nextPriority();
    actor2.kind = -16;
    
    // Types 0 and 5 go to list 5 and every other type goes to list 4, and only list-4 inserts
    // raise the animPhase badge count.
    int linkId = 4;
    
    switch (actor2.data[0]) {
      case 0:
        linkId = 5;
        break;
      
      case 5:
        linkId = 5;
        
        // While labels[1] is shorter than two characters, the name is appended with no separator.
        if (labels[1] == "" || labels[1].length() < 2) {
          StringBuffer sb = new StringBuffer();
          labels[1] = sb.append(labels[1]).append(getErrorText(actor2.data[3])).toString();
          
          break;
        } 
        // Records up to ten backslash positions so that the tail starting at the second-to-last
        // backslash can be compared with the new name.
        int[] slashIdx = new int[10];
        int slashCount = 0;
        for (int i = 0; i < labels[1].length(); i++) {
          if (labels[1].charAt(i) == '\\') {
            slashIdx[slashCount] = i;
            slashCount++;
          } 
        } 
        
        String lastSlot = "";
        if (slashCount > 1) {
          lastSlot = labels[1].substring(slashIdx[slashCount - 2]);
        }

        String lastSlotName = getErrorText(actor2.data[3]);
        // The name is appended after ", " only when it differs from that trimmed tail, which
        // avoids adding the same name twice in a row.
        if (lastSlot.trim().compareTo(lastSlotName.trim()) != 0) {
          StringBuffer sb = new StringBuffer();
          labels[1] = sb.append(labels[1]).append(", ").append(getErrorText(actor2.data[3])).toString();
        }
        break;
        
      case 8:
        // The latest type-8 widget replaces the earlier one, and drawWidgetInfo uses this to
        // choose text 8553 or 8554.
        currentMenu2 = actor2;
        break;
    }
    
    // Types 0, 2 and 3 set both flags, type 1 sets only data[15], and the others leave both at 0.
    switch (actor2.data[0]) {
      case 0:
      case 2:
      case 3:
        actor2.data[14] = 1;
        
        actor2.data[15] = 1;
        break;
        
      case 1:
        actor2.data[15] = 1;
    }
   
    if (linkId == 4) {
      animPhase++;
    }
    
    Actor2.insert(actor2, linkId);
    
    return actor2;
  }

  /**
   * Adds a 4-int entry of kind -17 to list 6, where data[3] is the done flag, and returns its
   * priority, which later calls pass to Actor2.find.
   */
  public static int allocateSlot(int type, int stringRef, int value, boolean done) {
    Actor2 actor2 = new Actor2();
    actor2.data = new int[4];
    actor2.data[0] = type;
    actor2.data[1] = (stringRef == -1) ? -1 : addStringRef(stringRef);
    actor2.data[2] = value;
    actor2.kind = -17;
    
    actor2.data[3] = done ? 1 : 0;
    
    int order;
    Actor2 node = Actor2.lists[6];
    // Example: with entries of priority 7000 and 7001, the new one gets 7002. An empty list starts
    // at 7000, and a list holding any other kind gives -1.
    if (node != null) {
      // next id is one above the highest in the list, or -1 if the list holds other kinds
      int maxPriority = 0;
      while (true) {
        if (node == null) {
          order = maxPriority + 1;
          break;
        }
        if (node.kind != -17) {
          order = -1;
          break;
        } 
        if (maxPriority < node.priority) {
          maxPriority = node.priority;
        }
        node = node.next;
      } 
    } else {
      order = 7000;
    } 
    actor2.priority = order;
    
    Actor2.insert(actor2, 6);
    
    return actor2.priority;
  }

  /**
   * Uses the first row whose column 0 is -1, and the entry is dropped when all 30 rows are in use.
   */
  private static void addQueueEntry(int switchEntityId, int clickAction, int title, int message, int timeout, int buttonType, int switchId, int switchAction, int switchValue, int buttonText, int buttonId, int contentA, int contentB, int contentC, int contentD, int contentE, int contentF, int contentG, int contentH, int contentI) {
    for (int i = 0; i < 30; i++) {
      if (actionQueue[i][0] == -1) {
        actionQueue[i][0] = switchEntityId;
        actionQueue[i][1] = clickAction;
        actionQueue[i][2] = (title == -1) ? -1 : addStringRef(title);
        actionQueue[i][3] = (message == -1) ? -1 : addStringRef(message);
        // Values above 100 are kept as they are, and smaller ones are scaled by 1000, so 5 becomes
        // 5000 while 250 stays 250.
        actionQueue[i][4] = (timeout > 100) ? timeout : (timeout * 1000);
        
        // Slots are created in order into columns 5..9, and the chain stops at the first type of
        // -1, so later columns are not written.
        if (buttonType == -1)
          break; 
        actionQueue[i][5] = allocateSlot(buttonType, switchId, switchAction, false);
        if (switchValue == -1)
          break; 
        actionQueue[i][6] = allocateSlot(switchValue, buttonText, buttonId, false);
        if (contentA == -1)
          break; 
        actionQueue[i][7] = allocateSlot(contentA, contentB, contentC, false);
        if (contentD == -1)
          break; 
        actionQueue[i][8] = allocateSlot(contentD, contentE, contentF, false);
        if (contentG == -1)
          break; 
        actionQueue[i][9] = allocateSlot(contentG, contentH, contentI, false);
        
        break;
      } 
    } 
  }
  
  private static void updateActionQueue() {
    buttons[20].update(frameDelta);
    // Holding 5 or 11 forces the head timer straight to the end value -3000, which finishes the
    // current phase on this update.
    if (isHeldPrev(5) || isHeldPrev(11)) {
      actionQueue[0][4] = -3000;
      effectsOff = false;
      actionPending = true;
    } 
    
    if (actionQueue[0][0] != -1) {
      actionQueue[0][4] = actionQueue[0][4] - frameDelta;
      // A phase ends at -3000. The first time, column 0 holds the widget type and the widget is
      // built. After that, column 0 is -2 and the slot just shown, at column 5 + checksum - 1, is
      // marked done.
      if (actionQueue[0][4] <= -3000) {
        if (actionQueue[0][0] != -2) {
          createWidget(actionQueue[0][0], actionQueue[0][1], actionQueue[0][2], actionQueue[0][3], actionQueue[0][5], actionQueue[0][6], actionQueue[0][7], actionQueue[0][8], actionQueue[0][9]);
          checksum = 0;
        } else {
          Actor2 actor2 = Actor2.find(actionQueue[0][5 + checksum - 1], 6);
          actor2.data[3] = 1;
        } 
        
        Actor2 actor2 = null;
        
        // When another slot exists, the head row is reused for it: title 258 + slot type, the
        // slot's string, and its value as time × 1000. Example: two slots move checksum 0→1→2, and
        // the third expiry, finding column 7 at -1, removes the row.
        if (checksum < 5 && actionQueue[0][5 + checksum] != -1 && (
          actor2 = Actor2.find(actionQueue[0][5 + checksum], 6)) != null) {
          actionQueue[0][0] = -2;
          actionQueue[0][1] = -1;
          actionQueue[0][2] = 258 + actor2.data[0];
          actionQueue[0][3] = actor2.data[1];
          actionQueue[0][4] = actor2.data[2] * 1000;
          checksum++;
          
          return;
        } 
        
        // Shifts every row up by one and clears row 29, so the next entry becomes the head.
        for (int i = 0; i < 30; i++) {
          for (int j = 0; j < 10; j++) {
            if (i == 29) {
              actionQueue[i][j] = -1;
            } else {
              actionQueue[i][j] = actionQueue[i + 1][j];
            } 
          } 
        } 
      } else if (actionQueue[0][4] <= 0) {
        // This holds only on the update where the timer crosses zero: with timer 30 and delta 50
        // it becomes -20, and -20 + 50 > 0 opens menu 42 once.
        if (actionQueue[0][4] + frameDelta > 0) {
          openMenu(42);
        }
        effectsOff = true;
      } 
    } 
    
    // Input is read only when gameState, busyFlag and player2.yPos are all 0 and activePanel is
    // neither 3 nor 4.
    if (gameState == 0 && busyFlag == 0 && player2.yPos == 0) {
      if (activePanel == 3 || activePanel == 4) {
        return;
      }
     
      if (isHeldPrev(18)) {
        if (buttons[20].getState() != 16) {
          buttons[20].setCommand(16, -1);
        }
      } else if (isPressedPrev(18) && !effectsOff) {
        isPreviewing = true;
        Actor2.reset();
        requestState(37);
      } else {
        if (menuDepth != 2)
          buttons[20].setCommand(13, -1); 
      } 
    } 
  }
  
  /**
   * Measures one widget and, when drawItem is true, draws it at startY. It returns the box height
   * minus 3, while an early return on a missing slot returns the height without subtracting 3.
   */
  private static int drawWidgetInfo(Actor2 actor2, int startY, int refFrame, boolean drawItem) {
    boolean useTwoRows = true;
    String label = null;
    String data1 = null;
    String data2 = null;
    
    switch (actor2.data[0]) {
      case 0:
        label = getErrorText(actor2.data[1]);
        label = (new StringBuffer()).append(label).append(":").toString();
        // A value below -1 is read from labels by its negation, so -3 reads labels[3].
        data1 = (actor2.data[2] < -1) ? labels[-actor2.data[2]] : getErrorText(actor2.data[2]);
        break;
      case 1:
        label = getErrorText(actor2.data[1]);
        label = (new StringBuffer()).append(label).append(":").toString();
        data1 = getErrorText(actor2.data[2]);
        useTwoRows = false;
        break;
      case 2:
        if (refFrame == 4) {
          label = getErrorText(558);
          data1 = (new StringBuffer()).append(getErrorText(actor2.data[1])).append(getErrorText(559)).append(getErrorText(actor2.data[3])).toString();
          break;
        }
        label = getErrorText(558);
        data1 = (new StringBuffer()).append(getErrorText(560)).append(getErrorText(actor2.data[3])).toString();
        useTwoRows = false;
        break;
      case 3:
        if (refFrame == 4) {
          label = getErrorText(561);
          data1 = (new StringBuffer()).append(getErrorText(actor2.data[1])).append(getErrorText(562)).toString();
          break;
        }
        label = getErrorText(564);
        data1 = (new StringBuffer()).append(getErrorText(563)).append(getErrorText(actor2.data[1])).toString();
        useTwoRows = false;
        break;
      case 4:
        if (refFrame == 5) {
          label = getErrorText(568);
          data1 = getErrorText(actor2.data[3]);
          data2 = (new StringBuffer()).append(getErrorText(569)).append(getErrorText(actor2.data[1])).toString();
          break;
        }
        label = getErrorText(568);
        data1 = (new StringBuffer()).append(getErrorText(570)).append(getErrorText(actor2.data[3])).toString();
        break;
      case 5:
        label = getErrorText(573);
        data1 = (new StringBuffer()).append(getErrorText(574)).append(getErrorText(actor2.data[3])).toString();
        useTwoRows = false;
        break;
      case 6:
        label = getErrorText(575);
        data1 = (new StringBuffer()).append(getErrorText(576)).append(getErrorText(actor2.data[1])).toString();
        useTwoRows = false;
        break;
      case 7:
        useTwoRows = false;
        break;
      case 8:
        label = getErrorText(actor2.data[3]);
        data1 = getErrorText(actor2.data[2]);
        if (mode == 25) {
          data2 = "";
        } else if (currentMenu2 == actor2) {
          data2 = getErrorText(8553);
        } else {
          data2 = getErrorText(8554);
        } 
        useTwoRows = false;
        break;
      default:
        break;
    } 
    // data[16] set to 1 forces the single-row layout, which drops the 10-pixel button row.
    if (actor2.data[16] == 1) {
      useTwoRows = false;
    }
    
    int baseHeight = 8 + (useTwoRows ? 10 : 0);
    String labelText = (label == null) ? "" : (new StringBuffer()).append("").append(label).append("").toString();
    String valueText = (data1 == null) ? "" : data1;
    String noteText = (data2 == null) ? "" : data2;
    String headerLines = wrapLines(sprites[23], (new StringBuffer()).append(labelText).append(" ").append(valueText).toString(), 120);
    sprites[23].setText(headerLines);
    int lineHeight = Sprite.getLineHeight();
    String noteLines = wrapLines(sprites[23], noteText, 120);
    sprites[23].setText(noteLines);
    
    // The height is base plus header line height, plus note height unless data[2] is -1; for
    // example 18 + 10 + 10 = 38, with rowOffset 36.
    int indentHeight = baseHeight + (lineHeight + ((actor2.data[2] == -1) ? 0 : Sprite.getLineHeight()));
    int rowOffset = indentHeight - 2;
    
    // first pass: measure the attached entries
    for (int i = 0; actor2.data[i + 4] != -1 && i < 5; i++) {
      Actor2 actor2Temp = Actor2.find(actor2.data[i + 4], 6);
      if (actor2Temp == null || actor2Temp.kind != -17) {
        return indentHeight; 
      }
      if (actor2Temp.data[3] == 0) {
        break;
      }
      
      String indent;
      if (getErrorText(actor2Temp.data[1]).compareTo(getErrorText(571)) == 0) {
        indent = "";
      } else {
        indent = ": ";
      }
      
      indentHeight++;
      
      String prefix = actor2Temp.data[0] == -1 ? "" : (new StringBuffer()).append("").append(getErrorText(258 + actor2Temp.data[0])).append("").toString();
      String value = (actor2Temp.data[1] < 0) ? labels[-actor2Temp.data[1]] : getErrorText(actor2Temp.data[1]);
      String str = wrapLines(sprites[23], (new StringBuffer()).append(prefix).append(indent).append(value).toString(), 110);
      
      indentHeight++;
      sprites[23].setText(str);
      indentHeight += Sprite.getLineHeight();
      
      indentHeight++;
      indentHeight++;
    } 
    
    // Reset before drawing so only the types drawn below record label positions; a measure-only
    // call leaves them -1.
    actor2.data[10] = -1;
    actor2.data[11] = -1;
    actor2.data[12] = -1;
    actor2.data[13] = -1;
    
    if (drawItem) {
      graphics.setColor(5908531);
      fillRectOnScreen(0, startY, 128, indentHeight);
      graphics.setColor(15520197);
      if (highlightEnabled) {
        graphics.setColor(16750848);
      }
      // The inner box is inset by 3 pixels on each side of the outer fill; highlightEnabled
      // changes only its color.
      fillRectOnScreen(3, startY + 3, 122, indentHeight - 6);

      drawText(23, 0, headerLines, 4, startY + 4, 20);
      // The label is drawn again over the start of the header at the same origin with a different
      // style argument, and the note follows one header height lower.
      drawText(23, 5, labelText, 4, startY + 4, 20);
      drawText(23, 1, noteLines, 4, startY + 4 + lineHeight, 20);

      if (useTwoRows) {
        // Type 0 gets one label at x 23, and types 2 and 3 get two at x 23 and 76, with their
        // positions saved in data[10..13]. Other types start the entries 10 pixels higher.
        int buttonY = rowOffset + startY - 10;
        switch (actor2.data[0]) {
          case 0:
            actor2.data[10] = 23;
            actor2.data[11] = buttonY;
            drawLabel(23, buttonY, getErrorText(8560));
            break;
          case 1:
            break;
          case 2:
          case 3:
            actor2.data[10] = 23;
            actor2.data[11] = buttonY;
            actor2.data[12] = 76;
            actor2.data[13] = buttonY;
            drawLabel(23, buttonY, getErrorText(8556));
            drawLabel(76, buttonY, getErrorText(8557));
            break;
          default:
            rowOffset -= 10;
            break;
        }
      } 
    } 
    
    // second pass: draw the attached entries
    int rowY = startY + rowOffset;
    for (int i = 0; actor2.data[i + 4] != -1 && i < 5; i++) {
      Actor2 actor2Temp = Actor2.find(actor2.data[i + 4], 6);
      if (actor2Temp == null || actor2Temp.kind != -17) {
        return indentHeight; 
      }
      if (actor2Temp.data[3] == 0) {
        break;
      }

      String indent;
      if (getErrorText(actor2Temp.data[1]).compareTo(getErrorText(571)) == 0) {
        indent = "";
      } else {
        indent = ": ";
      }

      // Each entry advances rowY by 1 + (lineHeight + 2) + 1, which is the same lineHeight + 4 the
      // first pass added, so the drawn rows fit the measured height.
      rowY++;
      
      String prefix = actor2Temp.data[0] == -1 ? "" : (new StringBuffer()).append("").append(getErrorText(258 + actor2Temp.data[0])).append("").toString();
      String value = (actor2Temp.data[1] < 0) ? labels[-actor2Temp.data[1]] : getErrorText(actor2Temp.data[1]);
      String str = wrapLines(sprites[23], (new StringBuffer()).append(prefix).append(indent).append(value).toString(), 110);
      
      sprites[23].setText(str);

      int rowHeight = 1 + Sprite.getLineHeight();
      rowHeight++;
      if (drawItem) {
        graphics.setColor(16380912);
        fillRectOnScreen(4, rowY, 120, rowHeight);
        drawText(23, 0, str, 8, rowY + 1 + 1, 20);
      } 
      rowHeight++;
      
      rowY += rowHeight;
    } 

    return indentHeight - 3;
  }
}
