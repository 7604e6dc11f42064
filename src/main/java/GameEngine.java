/*
 * Holds the shared state of a MIDP game canvas as static fields: screen and menu id tables,
 * per-stage resource paths, save and load buffers, actor arrays, input, drawing and text state.
 * Because nearly every field is static, all instances and every class that reads the public fields
 * see a single copy, and values last as long as the class stays loaded. Java sets static fields in
 * the order written and then runs the static block, which matters where one initializer assigns
 * another field. requestState is the only behaviour defined: it records a state number and raises
 * a flag in one step, and leaves both for whichever code reads them.
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Extends the MIDP Canvas and takes on the InputHandler, RenderHandler and Runnable contracts.
 * Only startTime, splashImage and frameStart belong to an instance; everything else is static, so
 * creating a second canvas does not reset scores, menus or buffers, and any reset has to assign
 * the static fields explicitly.
 */
public final class GameEngine extends Canvas implements InputHandler, RenderHandler, Runnable, GameConstants {

    /**
     * Per group, slot numbers whose load requests lose option bits 8 and 16 and their part value
     * in setSlotState.
     */

   /**
    * Jagged table of five rows with lengths 2, 10, 4, 0 and 0. The last two rows are empty arrays,
    * not null, so slotIds[3].length is 0 and safe to read, but slotIds[3][0] throws
    * ArrayIndexOutOfBoundsException; check a row's length before indexing into it. Row 1 equals
    * animTable row 1 plus the value 17.
    */
   private static int[][] slotIds = new int[][]{
      {0, 7},
      {0, 1, 3, 5, 6, 17, 18, 19, 20, 22},
      {0, 1, 2, 3},
      new int[0],
      new int[0]
   };
    /**
     * Screen that was current before the last switch; run() copies stateId here when stateChangePending
     * triggers a switch.
     */
   private static int previousStateId = 0;
    /**
     * Drives isSpecialState and decides in saveGame whether the full progress record is built;
     * only the values 4, 14 and 35 take that path.
     */
    /**
     * Current screen id. It starts at 1, so the first loop pass enters screen 1.
     */
   /**
    * Public and static, so any class can read or overwrite it directly; the same holds for every
    * public static field below, and nothing here checks the values written.
    */
   public static int stateId = 0;
    /**
     * Requested next screen. run() moves it into stateId on a switch and then resets it to -1.
     */
   private static int requestedStateId = 0;
    /**
     * Switch request consumed by run(): it sends leave (phase 3), swaps the screen ids and sets
     * enterPending so the new screen is entered.
     */
   private static boolean stateChangePending = false;
    /**
     * When true, run() resets frameCount and elapsedTime and sends enter (phase 0) on the next
     * pass. The constructor sets it for the first screen.
     */
   private static boolean enterPending = false;
    /**
     * Advances once per frame; drawScreenPage derives sprite animation frames from it.
     */
    /**
     * Frames since the current screen was entered.
     */
   public static int frameCount = 0;
    /**
     * Compared against 5000 in state 2, where no sprite request is started until it has passed
     * that value.
     */
    /**
     * Sum of frameDelta since the current screen was entered.
     */
   private static int elapsedTime = 0;
    /**
     * Holds the rightKey argument of setSoftKeys. A value of -1 means nothing is drawn for it.
     */
   /**
    * rightSoftKey and leftSoftKey start at -1, which lies outside every array index range, so code must
    * test for -1 before using either as an index.
    */
   private static int rightSoftKey = -1;
    /**
     * Holds the leftKey argument of setSoftKeys. A value of -1 means nothing is drawn for it.
     */
   private static int leftSoftKey = -1;
    /**
     * Set to the flag argument on every setSoftKeys call.
     */
   private static boolean dialogSoftKeys = false;
   private static boolean waiting = false;
   /**
    * Stays null until some code assigns an array, so reads of colorTable[i] need that assignment
    * to have run first.
    */
   private static int[] colorTable = null;
   private static int[] startupLoadSteps = new int[]{35, 38, 37, 170, 171, 172, 173, 174, 175, 176, 178, 179, 180, 30, 1, 31, 32, 0, 33, 181, 182, 39, 34, 168};
   private static int[] menuLoadSteps = new int[]{22, 21, 20, 24, 157, 164};
   /**
    * The first six values repeat menuLoadSteps in the same order, but the two are separate arrays,
    * so editing one leaves the other as it was.
    */
   private static int[] sceneLoadSteps = new int[]{22, 21, 20, 24, 157, 164, 161, 101, 162, 40, 6, 140, 0, 2, 41, 0, 102, 143, 155, 158, 163, 144, 156, 160, 167, 142};
   /**
    * Shares the run 161 through 102 with sceneLoadSteps and, like it, holds 0 twice. A search by
    * value stops at the first 0, so the second one can be reached only by position.
    */
   private static int[] gameLoadSteps = new int[]{169, 161, 101, 162, 40, 6, 140, 0, 2, 41, 0, 102, 159, 143, 155, 158, 163, 144, 156, 142};
   private static int[] helpLoadSteps = new int[]{161, 165, 162, 166, 6, 140, 0, 155};
   /**
    * screenStack is null at class load while stackSize defaults to 0, so any access to
    * screenStack[stackSize] has to come after an array has been assigned.
    */
   private static int[] screenStack;
   private static int stackSize;
   private static int menuIndex;
   private static int menuCount;
   private static boolean menuOpen;
   private static boolean menuChanged;
   private static boolean menuLocked;
    /**
     * Pixel offset added to row positions on screen 36, moved 26 per scroll step.
     */
	/**
	 * Vertical scroll of the mode 3 text; handleInput keeps it between a negative limit and 0, and
	 * setMode resets it.
	 */
   private static int scrollOffset;
    /**
     * Wanted top y of the option list. Scrolling up caps it at 119. Scrolling down never lets the
     * bottom of the list rise above 189.
     */
   private static int scrollTarget;
   private static byte[][] byteTables;
   private static short[][] shortTables;
   /**
    * Has five entries, the same count as the rows of slotIds and animTable and the entries of
    * boundsX, so one index from 0 to 4 is valid in all four tables.
    */
   private static int[] cellFlags = new int[]{1, 50, 1, 1, 1};
    /**
     * Per group, slot numbers whose freshly loaded sprite gets an animation index.
     */
   private static int[][] animTable = new int[][]{new int[0], {0, 1, 3, 5, 6, 18, 19, 20, 22}, new int[0], new int[0], new int[0]};
   private static int[] firstPageItems = new int[]{84, 68, 60, 73};
   private static int[] levelMenuItems = new int[]{92, 93, 94, 96, 97, 98, 100, 101, 102, 103, 104};
   /**
    * Holds each index at its own position, so boundsX[i] == i for every i from 0 to 4.
    */
   private static int[] boundsX = new int[]{0, 1, 2, 3, 4};
   /**
    * Eight consecutive values from 258 to 265, so entry i equals 258 + i; inserting a value breaks
    * that pattern for every later index.
    */
   private static int[] offsetsY = new int[]{258, 259, 260, 261, 262, 263, 264, 265};
   /**
    * heights (545 to 549), colorIds (550 to 555) and cellIds (556 and 557) together cover 545 to
    * 557 with no gap, each array holding one consecutive stretch.
    */
   private static int[] colorIds = new int[]{550, 551, 552, 553, 554, 555};
   private static int[] heights = new int[]{545, 546, 547, 548, 549};
   private static int[] cellIds = new int[]{556, 557};
   private static int[] toggleMenuItems = new int[]{34, 35};
   private static int[] confirmMenuItems = new int[]{6, 7};
   private static int[] mainMenuItems = new int[]{29, 74, 69, 91};
   /**
    * Same four values as trophyIds, but a separate array, so a write to one is not seen through
    * the other.
    */
   private static int[] itemMenuList = new int[]{29, 74, 69, 91};
   /**
    * One element only, so defaultLanguage[0] is the single valid index.
    */
   private static int[] defaultLanguage = new int[]{10};
    /**
     * Highlighted index kept per menu when it is left: slot 2 for the main menu, 3 and 4 for the
     * tabbed screen, 10 for the confirm screen and 11 for the level list.
     */
   /**
    * savedSelection (12 entries) and listRows (20 entries) are allocated once at class load and
    * start as zeros by Java's defaults, while savedOrder stays null until assigned.
    */
   private static int[] savedSelection = new int[12];
   private static int[] savedOrder;

    /**
     * Rows of the open list. The low 28 bits hold the text id. Bit 31 marks a disabled row. Bit 30
     * marks a special row drawn with frame 3 and left in its own case. Bit 29 picks the alternate
     * marker and frames.
     */
   private static int[] listRows = new int[20];
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
    /**
     * Number of rows meant to fit on screen, given to startList as visible.
     */
   private static int visibleRows;
   private static int cursorY;
    /**
     * Target point for the distance indicator. A value of -1 in either coordinate hides the
     * indicator.
     */
   private static int targetX;
   private static int targetY;
   private static int originX;
   private static int originY;
   private static int clipWidth;
   private static int clipHeight;
   private static boolean cursorVisible;
   private static int cursorFrame = 0;
   private static int cursorDelay;
   /**
    * 44 entries, each 0, 3 or 6; index 24 is the last non-zero one, and every index from 25 to 43
    * holds 0.
    */
   private static int[] screenOffsets = new int[]{0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private static boolean transitionActive;
   private static boolean transitionOut;
   private static int transitionStep;
   private static int transitionLength;
   private static String statusText;
   private static int statusTimer;
   private static boolean statusVisible;
   private static int slotIndex = 0;
   private static boolean isFocusSwap = false;
   private static byte[] saveData;
    /**
     * Raw bytes of the last "VAMP23" read, kept even when the record turns out to be invalid.
     */
   /**
    * headerBytes (450 bytes) and loadBuffer (4096 bytes) are created once at class load and shared
    * by all instances; data longer than these lengths cannot fit without allocating a new array.
    */
   private static byte[] headerBytes = new byte[450];
   private static byte[] loadBuffer = new byte[4096];
   private static boolean loaded = false;
   private static boolean dirty = false;
   private static boolean saving = false;
   private static int scrollPosA = 0;
   private static int scrollPosB = 0;
   private static boolean scrollLocked;
   private static int scrollPosC = -1;

    /**
     * Gate checked by startSound: a resource id is only started once its entry here is true.
     */
   /**
    * 48 flags, of which 17 start true: indices 2 to 5, 8, 9, 11, 12, 16 to 18, 27, 28, 30, 31, 39
    * and 44. visitedCount is a separate field that starts at 0.
    */
   private static boolean[] hasSound = new boolean[]{false, false, true, true, true, true, false, false, true, true, false, true, true, false, false, false, true, true, true, false, false, false, false, false, false, false, false, true, true, false, true, true, false, false, false, false, false, false, false, true, false, false, false, false, true, false, false, false};
   private static int visitedCount;
   public static boolean stateDirty = false;
   public static boolean cursorDirty = false;
   private static boolean flagsA = false;
   private static boolean flagsB = false;
   private static int lineBottom = 136;
   private static boolean flagsC = false;
   private static boolean flagsD = false;
   private static boolean flagsE = false;
   public static boolean drawOverlay = false;
   private static byte[] soundData;
   private static byte[] musicData;
   private static byte[] effectData;
   private static int soundId;
   private static int musicId;
   private static int effectId;
   public static int volume;
    /**
     * Row height taken from sprites[24] in startList; half of it lowers markers when flags1 has
     * bit 16.
     */
   private static int listRowHeight;

    /**
     * Milliseconds since the last scroll target change, capped at 1000, used as the easing
     * fraction.
     */
    /**
     * Milliseconds since the last scroll request, capped at 1000. It scales the easing speed of
     * listTop, so a scroll starts slowly and speeds up.
     */
   private static int animTimer;
   private static int animSpeed;
   private static int animX;
   private static int animY;
   private static int animStart;
   private static int animEnd;
   private static int fadeLevel;
   private static int fadeStep;
   private static int counterTarget;
   private static int fadeColor;
   private static boolean fading;
   private static String titleText;
   private static short[] textOffsets;
   private static Sprite cursorSprite;
   private static boolean spriteLoaded;
   private static int spriteFrame;
   public static int playerX;
   private static int playerDx;
   public static int playerY;
   private static int playerDy;
   private static int playerState;
   private static int playerDir;
   private static int playerFrame;
   private static int playerTimer;
   private static int playerSpeed;
   private static int playerHealth;
   private static int playerLives;
   public static int score;
    /**
     * Total from countPendingLoads, used as the divisor of the step 140 progress.
     */
   public static int level;
  /**
   * Values 7, 8, 9 and 10 match option rows 0 to 3, and that match sets frame 1 on sprites[8].
   */
   public static int stage;
   private static int latchedAnswer;
   private static int stageTimer;
   private static boolean stageCleared;
   private static int stageCount;
   private static int stageIndex;
   static boolean soundOn;
   private static boolean musicOn;
   private static boolean vibrationOn;
   private static boolean hintsOn;
   private static int[] stageScores;
   private static int[] stageStars;
   private static String playerName;
   private static Sprite mainSheet;
   private static int sheetIndex;
   private static int sheetFrame;
   private static int sheetX;
   private static int sheetY;
   private static int sheetCount;
   public static Sprite playerSprite;
   private static Sprite shadowSprite;
   private static int messageTimer;
   private static String messageText;
   private static int popupX;
   private static int popupY;
   private static int popupWidth;
   private static int popupHeight;
   private static int popupTimer;
   private static int popupState;
   private static int popupColor;
   private static int popupFrame;
   private static boolean popupVisible;
   private static boolean popupClosing;
   private static int dragStartX;
   private static int dragStartY;
   private static int dragX;
   private static int dragY;
   private static int[][] dragPath;
   private static int boardX;
   private static int boardY;
   private static int boardWidth;
   private static int boardHeight;
   private static int boardCols;
   private static int boardRows;
   private static int tileSize;
   private static int tileGap;
   private static int selectedRow;
   private static int selectedCol;
   private static int hoverRow;
   private static int hoverCol;
   private static int moveCount;
   private static boolean cancelled = false;
   static int bonusTime = 0;
   private static int bonusTime2 = 0;
   private static boolean infoShown = false;
   private static int bonusTime3 = 0;
   private static int bonusTime4 = 0;
   private static boolean highlightEnabled = false;
   private static int bonusTime5 = 0;
   private static int bonusTime6 = 0;
   private static int bonusTime7 = 0;
   private static boolean showTopInfo = true;
   private static boolean showBottomInfo = false;
   private static int bonusTime8 = 0;
   private static int bonusTime9 = 0;
   private static int bonusTime10 = 0;
   private static int bonusTime11 = 0;
   private static int bonusTime12 = 60;
	/**
	 * leftSoftKeyOn enables key 19 and rightSoftKeyOn key 18 in handleInput; hasInfo shows the info text
	 * and lets key 17 open menu 39.
	 */
   private static boolean leftSoftKeyOn = false;
	/**
	 * leftSoftKeyOn enables key 19 and rightSoftKeyOn key 18 in handleInput; hasInfo shows the info text
	 * and lets key 17 open menu 39.
	 */
   private static boolean rightSoftKeyOn = false;
	/**
	 * leftSoftKeyOn enables key 19 and rightSoftKeyOn key 18 in handleInput; hasInfo shows the info text
	 * and lets key 17 open menu 39.
	 */
   private static boolean hasInfo = false;
   private static int bonusTime13 = 0;
   private static int bonusTime14 = 0;
   private static String currentText = "";
   private static String infoText = "";
   private static Sprite infoSprite;
   private static int bonusTime15 = 0;
   private static int bonusTime16 = 0;
   private static int bonusTime17 = 0;
   private static int bonusTime18 = 0;
   private static int bonusTime19 = 0;
   private static int bonusTime20 = 0;
    /**
     * True while the selected list entry is taller than the clip area, so it is paged through in
     * steps of repeatCount.
     */
   private static boolean repeatActive = false;
   private static int bonusTime21 = 0;
   private static int bonusTime22 = 0;
   private static int repeatDelay;
   private static int bonusTime23 = 0;
   private static int bonusTime24 = 20;
   private static int[] keySeqA = new int[]{17, 14, 13, 14, 9, 16};
   private static int[] keySeqB = new int[]{17, 8, 10, 10, 16};
   private static int rowIndex;
   private static int columnIndex;
   public static boolean inputBlocked;
   private static byte[] levelBytes;
   private static int[] levelTiles;
   private static int[] levelItems;
   private static int[] levelEnemies;
   private static byte[] tileFlags;
   private static long[] timestamps;
   private static int timestampCount;
   private static int chunkCount = 0;
   private static int chunkSize = 0;
   private static int chunkIndex;
   private static int chunkOffset;
   private static int chunkTotal;
   static Sprite[] sprites = null;
   private static Sprite[] cachedSprites = null;
   private static int recordCount = 0;
   private static Sprite[] sheets = null;
   private static short[] sheetIds = null;
   static Sprite backgroundSprite = null;
   static Sprite[] layerSprites = null;
   static int currentLayer = -1;
   static int layerCount;
   static Sprite overlaySprite = null;
   static int overlayFrame;
   private static int overlayTimer;
   static int overlayState;
   static int[][] layerOffsets;
   private static Sprite fontSprite = null;
   private static int[][] glyphTable = null;
   private static int glyphWidth = 0;
   private static int glyphHeight = 0;
   private static int glyphSpacing = 0;
   private static boolean textBold = false;
   private static boolean textShadow = false;
   private static boolean textCentered = false;
   private static boolean textWrapped = false;
   private static int[] keySequence;
   /**
    * The initializer assigns keySequence as a side effect, so keySequence holds the six sizes from
    * here on and keySequenceLength becomes 6. Fields above this line see keySequence as null during
    * static initialization; fields below see the array.
    */
   private static int keySequenceLength = (keySequence = new int[]{7, 9, 15, 13, 12, 10}).length;
   private static int keySequenceIndex = 0;
   private static boolean keySequenceDone = false;
    /**
     * Key codes compared one per press against highestPressedPrev in the main menu;
     * keySequenceIndex is the position of the next expected key.
     */
   private static int keySequenceTimer;
   private static Image bufferImage;
   private static Graphics bufferGraphics;
   private static int bufferWidth;
   private static boolean bufferValid;
   private static Image backImage;
   private static Graphics backGraphics;
   private static int backHeight;
   private static boolean backValid;
   private static int textLine = 0;
   private static String textBuffer;
   private static String[][] textTable;
   private static int textPage = 0;
   private static int textPageCount = 0;
   private static int bottomY = 37;
   private static boolean textScrolling = false;
   private static int textScrollY = 0;
   static int messageSpeed = 0;
   private static short frameSkip = 10;
   private static int frameSkipCounter = 0;
   private static int[] slotIndices = new int[]{37, 32, 35, 33, 34};
   private static int[] fillSlots = new int[]{106, 83, 62, 68, 63, 66, 71, 73};
   private static boolean firstRun = true;
   private static int tutorialStep = 0;
   private static int tutorialTimer = 0;
   private static int tutorialPage = 0;
   private static boolean tutorialActive;
   private static int tutorialCount;
   private static boolean tutorialShown;
   private static boolean tutorialSkipped;
   private static int imageCount;
   private static Image[] images;
   public static Actor[] players;
   public static Actor[] enemies;
   public static Actor[] items;
   public static Actor[] bullets;
   public static Actor[] decorations;
   public static boolean[] enemyAlive;
   public static boolean[] itemTaken;
   public static boolean[] bulletActive;
   private static boolean actorsReady;
   private static int actorCount;
   private static boolean actorsMoving;
   private static boolean actorsPaused;
    /**
     * Countdown in milliseconds that toggles blink at the end of updateScreen.
     */
   private static int spawnTimer;
   private static int spawnDelay;
   private static int spawnIndex;
   static int spawnX;
   static int spawnY;
   private static boolean spawning;
   private static boolean spawnDone;
   private static int waveIndex;
   private static boolean waveActive;
   private static int waveTimer;
   private static boolean waveCleared;
   public static boolean gameWon;
   private static String resultText;
   private static int resultScore;
   private static int resultTime;
   private static int resultRank;
   private static boolean resultPending = true;
   private static String rankText;
   private static String[] rankNames;
   private static int[][] rankTable;
   private static int[] rankScores;
   public static int selectedRank = -1;
   private static boolean rankChanged;
   private static boolean rankSaved;
   public static boolean touchPressed;
   public static boolean touchReleased;
   public static int touchX;
   public static int touchY;
   public static int touchStartX;
   public static int touchStartY;
   private static boolean touchMoved;
   public static boolean touchEnabled;
   private static boolean touchDragging;
   private static boolean touchHandled;
   private static int touchTimer;
   private static boolean longPress;
   private static int longPressTime;
   /**
    * hintCount and hintLimit start at the same 128 and 149 as screenWidth and screenHeight, but
    * they are separate ints, so changing one pair does not change the other.
    */
   public static int hintCount = 128;
   public static int hintLimit = 149;
   private static int hintIndex;
    
    /**
     * Countdown in milliseconds. When it crosses zero in state 0, triggerObject(hintTarget) fires
     * once, because the timer then stays at or below zero.
     */
   private static int hintTimer;
   public static boolean hintsEnabled = true;
   public static int hintState;
   public static int[] hintIds;
   private static boolean hintVisible;
   private static int effectCount;
   public static int effectIndex = 0;
   private static int effectTimer;
   private static int effectTarget = -1;
   public static int comboCount;
   private static int comboTimer;
   private static int comboBest;
   public static boolean comboActive;
   private static int bonusScore;
    /**
     * Bitmask of set kinds, one bit per kind 0..7, written by setBonus and tested by isBonusSet.
     */
   public static int bonusSetMask;
   public static int bonusY;
   private static int bonusFrame;
   private static int bonusDuration;
   private static boolean bonusVisible;
   private static boolean bonusCollected;
   static int shakeX;
   static int shakeY;
   private static boolean shaking;
   static int shakeTimer;
   static int shakeAmp;
    /**
     * Number of white flashes still to draw. One is shown only on every other draw pass.
     */
   private static int flashTimer;
   private static int flashColor;
   private static boolean flashing;
   private static boolean flashInverted;
   private static int[][] pathTable;
   private static boolean pathFound;
   private static int pathLength;
   private static int pathIndex;
   private static int[] pathNodes;
   public static String[] menuLabels;
   private static int menuSelection = -1;
   private static int menuPrevious = -1;
   private static int[] menuIds;
   public static boolean menuVisible;
   public static boolean menuEnabled;
   public static boolean menuAnimating;
   public static int menuX;
   public static int menuY;
   private static byte[] recordBytes = null;
   private static byte[] recordBackup = null;
   private static boolean recordLoaded;
   private static int[] recordIds = new int[4];
   private static Actor bossActor;
   private static int bossX;
   private static int bossY;
   private static int bossHealth;
   private static int bossState;
   private static int bossTimer;
   private static boolean bossActive;
   private static int bossPhase = -1;
   private static boolean bossHit;
   private static boolean bossDefeated;
   private static boolean bossIntro;
   private static boolean[] tabsUnlocked = new boolean[7];
   /**
    * Java array assignment shares the reference, so activeTable starts as the very array
    * InputHandler.DEFAULT_TABLE names, and a write through activeTable[i][j] changes that shared
    * table for every reader.
    */
   private static int[][] tabPositions = InputHandler.DEFAULT_TABLE;

    /**
     * Holds the gameState that was left, except when switching to state 3 or re-entering the same
     * state.
     */
   private static int lastKey = -1;
   private static int lastAction = -1;
   private static int lastTouch = -1;
   private static boolean keyRepeat;
	/**
	 * Lower edge of the strip that paint fills black below y = 149; the strip's height is
	 * screenBottom - 149, so nothing is drawn when screenBottom is 149 or less.
	 */
   private static short screenBottom = 0;
   private static long lastTime = 0L;
   /**
    * startTime is per instance while lastTime is static, so two canvases would keep separate start
    * times but share one lastTime.
    */
   private long startTime;
   private static int fps;
   public static int gameMode;
   public static int nextMode = -1;
   private static boolean modeChanged;
   private static int modeTimer;
   private static boolean loadingDone;
   private static boolean loadingStarted;
   private static boolean loadingFailed;
   public static boolean demoMode;
   public static boolean soundAvailable = true;
   public static boolean musicAvailable = true;
   private static boolean interrupted;
   private static int interruptTimer;
   private static boolean resumed;
   private static int progressValue;
   private static int progressMax;
   private static int progressStep;
   private static int progressX;
   private static int progressY;
   /**
    * 31 paths from "/88" to "/118", rising by one at each index, so entry i is "/" followed by 88
    * + i.
    */
   private static String[] mapNames = new String[]{"/88", "/89", "/90", "/91", "/92", "/93", "/94", "/95", "/96", "/97", "/98", "/99", "/100", "/101", "/102", "/103", "/104", "/105", "/106", "/107", "/108", "/109", "/110", "/111", "/112", "/113", "/114", "/115", "/116", "/117", "/118"};
   /**
    * 19 entries, the same length as stagePaths, gridWidths, panelMap and stageExtraIds; several
    * entries are empty strings rather than paths.
    */
   private static String[] stageNames = new String[]{"", "/68", "/69", "/71", "/72", "", "/74", "/75", "", "", "", "/79", "", "", "", "", "", "", ""};
   /**
    * The same 19 strings as the first 19 of levelPaths, held in a separate array, so editing one
    * list leaves the other unchanged.
    */
   private static String[] musicNames = new String[]{"/88", "/89", "/90", "/91", "/92", "/93", "/94", "/95", "/96", "/97", "/98", "/99", "/100", "/101", "/102", "/103", "/104", "/105", "/106"};
    /**
     * A width of 2 for the active panel adds an extra slot request in step 40 and an extra actor
     * in step 102.
     */
    
    /**
     * For each areaIndex, how many Actor.preload calls are made, with ids from 0 up to width - 1.
     */
   /**
    * Final only fixes the reference; the 19 ints inside can still be overwritten. Index 0 holds -1
    * and indices 1 to 18 hold 1.
    */
   public static final int[] gridWidths = new int[]{-1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   private Image splashImage;
    /**
     * Maps activePanel to the slot, effect sprite and remap entry used by steps 40 and 41.
     */
   /**
    * 19 entries, index 0 being -1 like gridWidths; because these per-stage tables share that
    * length, an index valid in one is valid in all, and adding a stage means growing each of them.
    */
   private static int[] panelMap = new int[]{-1, 0, 1, 0, 1, 3, 4, 5, 6, 0, 0, 7, 8, 9, 2, 11, 0, 7, 2};
   /**
    * Every entry is -1 except index 12, which holds 10.
    */
   private static int[] stageExtraIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, -1, -1, -1, -1, -1, -1};
    /**
     * Rows indexed by the level list position: column 0 is the level number, 1 the variant or -1,
     * and 2 the tip id forced for the following loading screen.
     */
    /**
     * Rows keyed by screen id in column 0; lookupStageValue returns column 2 of the matching row
     * or of the row after it.
     */
   /**
    * Eleven rows of three ints, sorted by the first column (19 up to 29). Where the first value
    * repeats, for 19 and 22, one row has -1 in the second column and the other a non-negative
    * value. The rows starting with 25 and 26 share the same third value.
    */
   private static int[][] chapterTable = new int[][]{{19, -1, 8502}, {19, 3, 8503}, {20, -1, 8504}, {22, -1, 8506}, {22, 11, 8507}, {23, -1, 8508}, {25, -1, 8511}, {26, -1, 8511}, {27, -1, 8512}, {28, -1, 8513}, {29, -1, 8514}};
   private static int[] buttonPos = new int[]{80, 400, 200, 350, 720, 80};

    /**
     * Indexed as [pageState][direction] to pick the animation for buttons[1].
     */

    /**
     * Actor ids for buttons[1], indexed first by pageState and then by the speaker's facing.
     */
   /**
    * Four rows of pairs; row 0 is {-1, -1} and rows 1 to 3 hold 2, 1 and 0, with both elements of
    * each pair equal.
    */
   private static int[][] speakerAnims = new int[][]{{-1, -1}, {2, 2}, {1, 1}, {0, 0}};
   private static int paletteIndex = 0;
   private static int[][] palettes;
    /**
     * Bar layouts, 17 ints per colorRow, of which setState reads the first three.
     */
	/**
	 * Colour table read in rows of 17 entries by drawMeter.
	 */
   /**
    * A single flat int array, so any record boundaries inside it are found only by position;
    * inserting or removing one value shifts every value after it.
    */
   private static int[] meterTable = new int[]{
      3, 134, 122, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 5, 3, 118, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 7986944, 7986944, 7986944,
      7986944, 7986944, 5620480, 1485824, 5, 3, 118, 13001675, 7602310, 7602310, 7602310, 7602310, 5046344, 8271459, 13001675, 10290858, 10290858, 10290858, 10290858, 7278945, 10306169, 5, 3, 121, 6310788, 2556744, 2556744, 2556744,
      2556744, 589864, 6372954, 6310788, 2556744, 2556744, 2556744, 2556744, 589864, 6372954, 5, 3, 121, 16752814, 13565960, 13565960, 13565960, 13565960, 9043991, 11877938, 16752814, 13565960, 13565960, 13565960, 13565960, 9043991, 11877938
   };
    /**
     * Target of every drawing call; it starts null, so a paint message that arrives before it is
     * assigned throws, and the catch in handleMessage swallows that message.
     */
    /**
     * Drawing target used by drawSoftKeys. It must be assigned before that method runs.
     */

    /**
     * Target for all drawing; must be set before clearPanel or drawItems run.
     */

    /**
     * Every drawing helper below calls this without a null check, so it must be assigned before
     * any of them run.
     */

    // Static fields

	// ////////////////////////////////////////////////////////////////////
	// DISPLAY / GRAPHICS STATE
	// ////////////////////////////////////////////////////////////////////

   public static Graphics graphics = null;
    /**
     * Every drawing call in drawTabs goes to this Graphics, so it must be non-null before drawTabs
     * runs.
     */
   private static Graphics screenGraphics = null;
   static boolean repaintPending;
   private static int repaintCount;
   private static long lastRepaint;
   private static boolean repaintForced;
    /**
     * Only the blinking prompt uses this for horizontal centring; the other layout code has 128
     * written in directly.
     */
    /**
     * Defaults match the fixed 128x149 area every handler draws into; sizeChanged may overwrite
     * both, and initialize restores them.
     */
	/**
	 * The 128 by 149 size matches the constants paint uses for the dialog clip and the black
	 * strip.
	 */
   static int screenWidth = 128;
   static int screenHeight = 149;
   private static Display display;
   private static boolean displaySet;
   private static MIDlet midlet;
    /**
     * Target frame length in ms: 66 ms gives about 15 frames per second.
     */
   private static int frameDelay = 66;
   private long frameStart;
   private static int pendingKey = -1;
   static int keyState;
   private static long keyTime;
   private static int keyPressedCode;
   private static int keyReleasedCode;
   /**
    * Static and null until some code assigns it, so the reference is shared by all callers and
    * reading it before assignment yields null.
    */
   private static GameEngine instance;
   private static int drawX;
	/**
	 * Bottom of the mode 3 text as drawn, starting at 12; a value of 119 or more makes the text
	 * scrollable.
	 */
   private static int drawY;
   private static int drawWidth;
   private static int drawHeight;
   private static int translateX;
   private static int translateY;
   private static int drawColor;
   private static Hashtable imageCache;
   private static Hashtable dataCache;
   private static int cacheLimit = 256;
   private static Random random;
   private static String resourceName;
   private static InputStream resourceStream;
   private static int resourceOffset;
   private static byte[] resourceBuffer;
   private static int resourceLength;
   private static int resourceIndex;
   private static short textCount;
   private static int[] textOffsetsTable;
   private static short textId;
   private static short[] textIds;
   private static int textLength;
   static int language;
   private static byte[] textBytes;
   private static byte[][] textChunks;
   private static int textChunkIndex = 0;
   /**
    * Holds a charset name as a String, so any conversion that uses it resolves the charset by name
    * at run time.
    */
   private static String encoding = "UTF-8";
   private static int[] fontWidths;
   private static byte[][] fontData;
   private static int[] fontHeights;
   private static int[][] fontMetrics;
   /**
    * Fifteen two-letter codes, each in its own static field rather than an array, so they cannot
    * be looped over by index.
    */
   private static String langEn = "EN";
   private static String langDe = "DE";
   private static String langFr = "FR";
   private static String langIt = "IT";
   private static String langEs = "ES";
   private static String langBr = "BR";
   private static String langPt = "PT";
   private static String langJp = "JP";
   private static String langCn = "CN";
   private static String langKr = "KR";
   private static String langRu = "RU";
   private static String langTr = "TR";
   private static String langPl = "PL";
   private static String langCz = "CZ";
   private static String langNl = "NL";
   private static RecordStore recordStore;
   private static int recordId;
   private static int[] recordValues;
   private static boolean recordDirty = false;
   /**
    * As a static final boolean with a constant initializer it is a compile-time constant: javac
    * inlines it into classes that read it, so changing it means recompiling those classes, and
    * blocks guarded by it are dropped while it is false.
    */
   static final boolean debug = false;
   private static boolean debugOverlay = false;
   private static int debugCounter = 0;
   static boolean suspended;
   static int offsetX;
   static int offsetY;
   private static Image fadeImage = null;
   private static Graphics fadeGraphics = null;
   private static int fadeX = 0;
   private static int fadeY = 0;

   static {
      // Tables built here but never kept
      int[] keys = {62, 83, 63, 66, 68, 91, 71};
      int[][] offsets = {{-63, 137, 20}, {-67, 145, 20}, {-47, 104, 20}, {-22, 34, 12}, {-14, 13, 11}};
      int[] deltas = {0, -5376, 1536, -2560, 4864, -2048, 2560, 512, 3328, 4352, 0, 2816, -3328, 4352, -2560, 512, -4864, -2048, -1536, -2560};
      String[] blanks = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      String[] stageKeys = {"/GIRL_MM", "/BOY_MM", "/GHOST_MM", "/DEMON_MM", "/BOY_MM"};
      int[] counts = {6, 3, 1, 1, 3};
      int[][] colorPairs = {{255, 84, 187, 188}, {255, 203, 255, 214}};
   }

   /**
    * Stores the requested number in requestedStateId and sets stateChangePending in the same call, without any
    * check, so negative or out-of-range values are accepted. A second call before the flag is read
    * overwrites the first number while stateChangePending stays true, and both fields are static, so every
    * instance sees the latest request.
    */
   private static void requestState(int state) {
      requestedStateId = state;
      stateChangePending = true;
   }

/*
 * Runs a game's screen flow as a state machine: handleMessage reads the static stateId and
 * passes an integer message to that state's block. In the shown handlers, message 0 sets a screen
 * up, 1 advances it by one frame, 2 draws it through the shared graphics field, and 3 releases
 * what it loaded; 4 and 5 do smaller jobs per state. All state lives in static fields shared by
 * every branch, so one screen leaves values such as activeCode, mode, nextState, subMode and
 * savedSelection for the next one to read. Screens move on either by calling requestState or by
 * recording mode and nextState. Loading always passes through state 4, which runs the steps listed
 * in activeCode one per frame and then calls tryFinishLoad. Drawing targets a 128 by 149 area, and
 * any exception raised by a handler is caught and dropped.
 */

/**
 * Canvas that is also the input, render and Runnable handler; the fields below are all static, so
 * every instance shares one state machine and one set of screen values.
 */

    private static boolean stopped;
    /**
     * The six step lists below feed the loader in state 4; activeCode points at one of them and
     * the code tells them apart with ==, so two lists with equal contents still count as different
     * screens.
     */
    /**
     * Step list the loader is working through; it must be set before state 4 is requested, and
     * state 4 puts colorTable back into it on exit.
     */
    private static int[] activeCode;
    /**
     * State passed to requestState by tryFinishLoad. Steps 181 and 182 set it to 5 and 3, and it
     * goes back to -1 after use.
     */
    /**
     * Follow-up state handed over together with requestState(4) by commands 119 and 216 (38 or
     * 41). The idle save at the end of a script waits until this is -1.
     */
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
     * Numerator of the loading progress computed in step 140.
     */
    /**
     * Number of extra frames spent on the current step while requests were pending; reset to 0
     * whenever the loader advances to the next step.
     */
    private static int completedRequests;
    /**
     * Request total taken from countPendingLoads; divides the space between two step marks on the
     * progress bar.
     */
    private static int requestCount;
    /**
     * Per group and slot request byte: bit 1 asks for a load, bit 2 for a part update or release,
     * and bit 4 holds the slot. Bits 8 and 16 are load options. Bits 4 and 64 keep a slot out of
     * queueSlotReleases.
     */
    private static byte[][] slotRequests;
    /**
     * Per group and slot 16-bit value paired with slotRequests. It is a part mask for updates, 65535
     * for a release, or the value handed to the loader; it is cleared to 0 after an update or
     * release.
     */
    private static short[][] slotRequestValues;
    private static int[] tabItems;
    private static int[] thirdPageItems;
    private static int[] fourthPageItems;
    private static int[] fifthPageItems;
    private static int[] secondPageItems;
    // The pause menu's tab list and pages are the arrays declared above under other names.
    static {
        tabItems = boundsX;
        secondPageItems = cellIds;
        thirdPageItems = offsetsY;
        fourthPageItems = colorIds;
        fifthPageItems = heights;
    }
    /**
     * Values of the list on screen; handlers compare listRows[selectedIndex] after clearing its
     * top four bits, and the tabbed screen's painting tests bit 29 separately.
     */
    /**
     * Absolute index of the selected row, kept within 0 to listRowCount - 1 by updateSelection.
     */
    /**
     * Row chosen in the lists shown by the options, item and settings screens.
     */
    private static int selectedIndex;
    /**
     * Number of rows held in listRows.
     */
    private static int listRowCount;

    /**
     * Pending menu action for handleTransition: 1, 2, 3 or 4, or 0 when none.
     */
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

    /**
     * Last confirmed row, compared to decide whether a confirm changed the selection.
     */
    private static int lastSelected;
  /**
   * Gates the header, footer and item detail drawing; updateActionQueue sets it when input 5 or 11
   * is held.
   */
    /**
     * Set by the update whenever visible content changes, and cleared by the draw pass. In states
     * 1 and 7 it chooses a full repaint over refreshing only the bottom strip.
     */
    /**
     * Treated the same as a confirm key press by every list handler, and cleared as soon as it has
     * been acted on.
     */
    private static boolean actionPending;
    /**
     * While true, run() gives input to the dialog code below instead of the current screen's
     * update.
     */
    private static boolean dialogActive;
    /**
     * Set when a dialog is confirmed or cancelled; the main menu update reads it once and clears
     * it.
     */
    /**
     * Set while a dialog is showing; the next update clears it and reacts to dialogId and
     * dialogPhase instead of reading keys.
     */
    private static boolean dialogAnswered;
    private static int dialogType;
    private static int dialogId;
    private static String dialogText;
    private static boolean keyLocked;
    private static byte[] inputBuffer;
    private static byte[] recordData;
    private static byte[] msRecordData;
    /**
     * When set, step 24 writes decodeBuffer to the "VAMP23" record and clears this flag.
     */
    /**
     * When set, the matching byte array is written to the VAMP23 or VAMP23MS record on the save
     * paths of states 8 and 35.
     */
    private static boolean hasVampireSave;
    /**
     * When set, step 24 writes loadBuffer to the "VAMP23MS" record and clears this flag.
     */
    private static boolean hasVampireMsSave;
    /**
     * Marks that saveRecords still has to run; the save paths call it only while this is set and
     * clear it afterwards.
     */
    private static boolean recordsDirty;
    /**
     * Sound setting toggled by state 10; state 11 consults it before stopping channel 0 audio.
     */
    static boolean soundEnabled;
    /**
     * Tab shown by state 11, copied from the highlighted index of the tab list; selects both the
     * page list built and how the page is painted.
     */
    private static int pageTab;

    private static boolean optionsOpen;
    private static boolean redrawPending;
    private static byte[] secondCollisionMap;

    /**
     * Index of the current item; advancePrompt moves it forward until it reaches dialogPageCount - 1.
     */
    private static int textPageIndex;
    private static int pageLineCount;
    private static short[] lineBreaks;
    private static MenuModel currentPage;
    public static Actor2 player;
    /**
     * Numerator and divisor of the HUD ratio: ticks modulo 100 over 100 in phases 2 and 3, energy
     * over energyMax in phases 4 and 5, and values from baseX and baseY in phase 1.
     */
	/**
	 * drawMeter fills meterValue/meterMax of barLength, so meterMax must be nonzero
	 * whenever the meter is drawn.
	 */
    private static int meterValue;
	/**
	 * drawMeter fills meterValue/meterMax of barLength, so meterMax must be nonzero
	 * whenever the meter is drawn.
	 */
    private static int meterMax;
    /**
     * Current page of the paged screen; drawScreenPage draws pages 1 to 6.
     */
    private static int screenPage;
    static Actor2 hero;
    static int loadCounter;
    static int auxIndex;

    /**
     * Mode stored by setMode2; resetItems puts it back to 0.
     */
    /**
     * 0 means entities update each frame and queued keys are drained. 1 means stepScript runs
     * instead, and several draw steps are limited by the current script byte.
     */
    static int busyFlag;
    private static boolean drawnThisFrame;
    private static boolean dataLoaded;
    /**
     * Set once backgroundSprite has been rendered into Actor's image in step 41. This keeps that
     * render from happening twice.
     */
    private static boolean backgroundRendered;
    private static boolean extraItemsUnlocked;
    private static boolean redrawRequired;
    /**
     * Entry 0 is 0, middle entries hold the index of the newline that closes a page, and the last
     * entry is the full text length, so page k spans from lineStarts[k] (plus one after the first
     * page) to lineStarts[k+1].
     */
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
    private static int scrollYA;
    private static boolean scrollAActive;
    /**
     * Pixel height of the last page's rows plus one line, set when layoutHelpText reaches the
     * final character.
     */
    private static int scrollLimit;
    /**
     * Height of the top and bottom margins around the help-text band; paintHelpText clips drawing
     * to the rows between them.
     */
    private static int scrollHeight;
    private static int mainMenuCursor;
    private static int mainMenuTop;
    /**
     * Page total and current page of the paged text in state 41; pageCount is recomputed while
     * painting, and lineHeight is the height of one text line used for a page of five lines.
     */
    private static int pageCount;
    private static int pageIndex;
    private static int lineHeight;
    private static int languageIndex;
    private static boolean isPreviewing;
    public static Sprite[] backSprites;
    public static Sprite[] iconSprites;
    public static Sprite[] fontSprites;
    public static Sprite[] effectSprites;
    public static boolean[] flagTable;
    
    /**
     * Set to 500 on each menu mode switch and counted down by frameDelta to 0. The blinking prompt
     * in state 7 appears only after it reaches 0.
     */
    /**
     * Countdown in the loader's update; only positive values count down, and -1 keeps it idle.
     */
    private static int fadeTimer;
    public static boolean canContinue;
    private static boolean pendingExit;
    private static boolean musicPaused;
    private static boolean resumeMusic;
    private static int currentMusic;
    private static boolean forceMenu;
    private static String displayText;

    /**
     * Transition direction: positive while opening, negative while closing, 0 when idle. Input is
     * ignored while it is non-zero.
     */
    private static int menuDirection;

    /**
     * Transition progress, left at 300 after opening and at 0 after closing.
     */
    private static int menuStep;
    /**
     * When true, the action HUD clips to the whole 128 by 149 area and draws the coin label;
     * drawScreen clears it after one such pass.
     */
    private static boolean needsRedraw;
    public static int animOffset;
    public static int playerXp;
    public static int choice;
    private static boolean inSubMenu;
    static boolean inItemMenu;
    private static int cursorDx;
    private static int cursorDy;
    /**
     * Holds 47 button actors, created by steps 179 and 143. Soft keys use indices 19, 21 and 46.
     */

    /**
     * Indexed UI actors. Index 0 is the menu frame, 14 supplies sizes for the side arrows, 39 and
     * 40 are the side arrows, and 43 and 44 are the down and up arrows. Index 19 may be null.
     */

	/**
	 * Entries 43 and 44 are the two scroll arrows of mode 3.
	 */
    private static Actor[] buttons;
    public static int bonusCount;
    /**
     * Recreated as 30 rows of 10 ints on every successful read of "VAMP23MS".
     */
  /**
   * Up to 30 rows; column 0 of -1 marks a free row, column 4 is the countdown, and columns 5..9
   * hold slot priorities returned by allocateSlot.
   */
  
    /**
     * Row 0 describes the notice drawn while effectsOff is set. [0] selects the title and layout,
     * and [1] to [3] are text ids combined into the body and detail.
     */
    /**
     * Rows of per-action values; state 37 treats a first column of -1 in row 0 as an empty row.
     */
    private static int[][] actionQueue;
    public static boolean inputActive;
    /**
     * Chooses which item id startList hides: 106 when true, 83 when false.
     */
    private static boolean saveExists;
    private static int defaultTipId;
    static int forcedTipId;
    private static int tipTextId;
    public static int levelNumber;
    public static int levelVariant;
    private static boolean bonusEnabled;
    private static boolean levelStarted;
    public static boolean sessionActive;
    public static boolean panelChanged;
    private static boolean waitingConfirm;
    private static int phaseState;
    private static int layoutOffset;
    private static int finishTimer;
    /**
     * Loop control: -1 means stopped or not started, 0 means running. run() loops only while it is
     * >= 0.
     */
    private static int runState;
    private static boolean needsRepaint;
    /**
     * Set to 1 when a load starts and back to -1 when the loader state exits.
     */
    private static int pendingNext = -1;
    /**
     * Elapsed time passed to button updates and transition steps.
     */

    /**
     * Elapsed time per frame, subtracted from delayTimer and fadeTimer so countdowns follow real
     * time rather than frame count.
     */
    /**
     * Elapsed time of this frame in milliseconds, used by the timers in updateScreen and
     * drawScreen.
     */
  /**
   * Amount subtracted from queue timers each update; it is in the same units as the timeouts
   * scaled by 1000 in addQueueEntry.
   */
    /**
     * Frame index that updateScreenFlag copies onto buttons 45 and 41.
     */
    /**
     * Elapsed time for the frame; every timer and movement step in this class scales by it.
     */

    /**
     * Milliseconds since the previous update. Every timer in this class advances by it.
     */
	/**
	 * Milliseconds since the previous processed frame, clamped to 0..1000; it also counts down
	 * inputBlockTimer.
	 */

	/**
	 * Time step added to slideTime each update; the 400 and 100 slide durations are in the same
	 * units.
	 */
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
            switch (stateId) {
                // State 1 allocates the shared image, sprite and flag arrays on entry; sprite set
                // 5 gets 30 entries and sets 0 to 4 take their sizes from cellFlags, so that
                // array needs at least five entries and defaultLanguage at least one.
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
                        Actor2.seen = new boolean[7][30];
                        slotRequests = new byte[5][28];
                        slotRequestValues = new short[5][28];
                        soundEnabled = false;
                        isPreviewing = false;
                        languageIndex = defaultLanguage[0];
                        Sprite.reset();
                        Sprite.init(5, 30);
                        for (int i = 0; i < 5; i++) {
                            Sprite.init(i, cellFlags[i]);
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
                    // countPendingLoads, and every later update re-polls advanceRequests.
                    if (message == 1 && elapsedTime > 5000) {
                        if (!requestsPending) {
                            requestsPending = true;
                            requestCount = countPendingLoads();
                            (new StringBuffer()).append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
                        }
                        // The assignment stores the poll result; once nothing is pending,
                        // activeCode becomes startupLoadSteps before state 4 is requested, because
                        // the loader reads activeCode on its entry.
                        if (!(requestsPending = advanceRequests())) {
                            activeCode = startupLoadSteps;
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
                        if (activeCode == gameLoadSteps
                                || activeCode == sceneLoadSteps) {
                            fadeTimer = -1;
                            playMusic(0, true);
                        }
                        // Bonus loads always show tip 60; other loads take the tip from
                        // lookupStageValue, keep the previous tip if that throws, and use
                        // forcedTipId instead whenever it is not -1.
                        if (activeCode == menuLoadSteps) {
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
                            if (activeCode == sceneLoadSteps
                                    || activeCode == menuLoadSteps) {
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
                        backgroundRendered = false;
                        System.gc();
                    }
                    if (message == 3) {
                        if (activeCode == menuLoadSteps) {
                            openResource("/52");
                            sprites[22] = loadSprite(13, true, true);
                            sprites[10] = loadSprite(1, false, false);
                            closeChunk();
                        }
                        // Exit puts colorTable back into activeCode and raises all three redraw
                        // flags so the next screen paints in full.
                        pendingNext = -1;
                        redrawRequired = true;
                        redrawPending = true;
                        repaintPending = true;
                        activeCode = colorTable;
                        panelChanged = false;
                        System.gc();
                    }
                    if (message == 1) {
                        System.gc();
                        // fadeTimer only counts down while positive; on the update where it
                        // reaches zero or below, playMusic(0, true) runs once, and after that the
                        // timer is no longer positive and stays idle.
                        if (fadeTimer > 0) {
                            fadeTimer -= frameDelta;
                            if (fadeTimer <= 0) {
                                playMusic(0, true);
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
                        // resets finishTimer to 0, and a real press also calls startSound(39),
                        // releasing Actor resources first except for pause loads.
                        if (isPressedPrev(11) || isPressedPrev(5)
                                || (activeCode != gameLoadSteps
                                && activeCode != sceneLoadSteps)) {
                            actionPending = false;
                            if (loadFinished) {
                                finishTimer = 0;
                                if (isPressedPrev(11) || isPressedPrev(5)) {
                                    if (activeCode != helpLoadSteps) {
                                        Actor.release();
                                    }
                                    startSound(39);
                                }
                            }
                        }
                        // After loading, meterValue takes meterMax, and game and cutscene
                        // loads call setState(2).
                        if (loadFinished) {
                            meterValue = meterMax;
                            if (activeCode == gameLoadSteps
                                    || activeCode == sceneLoadSteps) {
                                setState(2);
                            }
                            if (activeCode == gameLoadSteps
                                    || activeCode == sceneLoadSteps) {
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
                        if (activeCode != startupLoadSteps
                                && activeCode != helpLoadSteps) {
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
                                // When both dataLoaded and backgroundRendered are set, the Actor image
                                // replaces the background sprite.
                                if (dataLoaded && backgroundRendered) {
                                    graphics.drawImage(Actor.getImage(), 0, 0, 0);
                                } else {
                                    backgroundSprite.draw(graphics, 0, 0, 0, 0);
                                }
                                drawnThisFrame = true;
                            }
                            // Prompt 439 blinks because bit 8 of the clock flips every 256 ms, so
                            // it shows for 256 ms and hides for 256 ms; it is drawn twice, 2
                            // pixels apart, with different second arguments to drawText.
                            if (activeCode != menuLoadSteps
                                    && sprites[23] != null && loadFinished
                                    && (System.currentTimeMillis() & 256L) != 0L) {
                                drawText(23, 0, resolveText(439), 64, 131, 17);
                                drawText(23, 4, resolveText(439), 66, 133, 17);
                            }
                            // If the current tip id yields no text, lookupStageValue supplies
                            // another id before the text is wrapped.
                            if (resolveText(tipTextId) == null) {
                                tipTextId = lookupStageValue();
                            }
                            // The tip is wrapped to width 80 in sprite set 23, and every '0'
                            // character is replaced by '6' before drawing.
                            String text = wrapLines(sprites[23], resolveText(tipTextId), 80).replace('0', '6');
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
                            drawLoadingTabs();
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
                        if (dataLoaded && backgroundRendered) {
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
                        playMusic(17, true);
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
                        drawText(23, 4, wrapLines(sprites[23], resolveText(43), 700), 64, 149, 33);
                        if ((System.currentTimeMillis() & 512L) != 0L) {
                            setClipRect(0, 0, 128, 149);
                            drawText(23, 4, resolveText(38), 64, 139, 33);
                        }
                    }
                    if (message == 4) {
                        playMusic(17, true);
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
                        // sequence has unlocked it, 74 unless saveExists is set.
                        startList(mainMenuItems, 4);
                        keySequenceIndex = 0;
                        if (!extraItemsUnlocked) {
                            removeItem(91);
                        }
                        setSoftKeys(2, 0, false);
                        menuDirection = 1;
                        menuStep = 0;
                        needsRedraw = true;
                        if (!saveExists) {
                            removeItem(74);
                        }
                    }
                    if (message == 3) {
                        savedSelection[2] = selectedIndex;
                    }
                    if (message == 1) {
                        // dialogAnswered means a dialog has just closed. Dialog 77 confirmed with result 1
                        // wipes the saved progress (resetState2, as the portal item does in the main
                        // menu), saves the game, writes the VAMP23 record when
                        // hasVampireSave is set, removes item 74, shows text 78 and moves the
                        // highlight to the top.
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuStep = 0;
                            menuDirection = 1;
                            if (dialogId == 77
                                    && dialogPhase == 1) {
                                startSound(39);
                                resetState2();
                                saveGame();
                                if (hasVampireSave) {
                                    writeRecord("VAMP23", recordData);
                                }
                                removeItem(74);
                                setStatusText(resolveText(78));
                                dialogActive = true;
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
                                if ((listRows[selectedIndex] & 268435455) == 74) {
                                    startSound(39);
                                    mode = 2;
                                    setStatusId(77);
                                } else if ((listRows[selectedIndex] & 268435455) == 91) {
                                    startSound(39);
                                    mode = 4;
                                    nextState = 36;
                                } else if ((listRows[selectedIndex] & 268435455) == 29) {
                                    startSound(39);
                                    mode = 4;
                                    nextState = 10;
                                    subMode = 1;
                                    pendingExit = false;
                                } else if ((listRows[selectedIndex] & 268435455) == 69) {
                                    startSound(39);
                                    mode = 1;
                                    nextState = 40;
                                    activeCode = helpLoadSteps;
                                    pendingExit = false;
                                }
                            } else if (pollSoftKeys() == 2 || keyIndex == 19) {
                                startSound(38);
                                mode = 4;
                                nextState = 38;
                            }
                        }
                        updateMenu();
                    }
                    // Painting happens only when a redraw or repaint is flagged; while dialogActive
                    // is set, the title and list are skipped but needsRedraw is still cleared.
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        if (!dialogActive) {
                            clearPanel();
                            sprites[25].setFrame(3);
                            sprites[25].drawString(graphics, resolveText(68).toUpperCase(), 64, 19, 3);
                            sprites[25].setFrame(2);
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
                            if ((listRows[selectedIndex] & 268435455) == 34) {
                                switch (subMode) {
                                    case 1:
                                        soundEnabled = true;
                                        startSound(39);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((listRows[selectedIndex] & 268435455) == 35) {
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
                        } else if (pollSoftKeys() == 2 || keyIndex == 19) {
                            startSound(38);
                            mode = 4;
                            nextState = 8;
                        }
                        updateMenu();
                    }
                    // For subMode 1 the title is text 29, upper-cased and drawn in layer 3 before
                    // the layer is set back to 0 for the list.
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        clearPanel();
                        sprites[25].setFrame(3);
                        switch (subMode) {
                            case 1:
                                sprites[25].drawString(graphics, resolveText(29).toUpperCase(), 64, 16, 3);
                                break;
                            default:
                                break;
                        }
                        sprites[25].setFrame(0);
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
                            if (Actor.isPlaying(0)) {
                                if (soundEnabled) {
                                    Actor.stopChannel(0);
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
                            playMusic(currentMusic, forceMenu);
                        }
                    }
                    if (message == 1) {
                        // Dialog 86 confirmed with result 1 starts a bonus load in state 4 with
                        // state 38 next and ends the update at once.
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuStep = 0;
                            menuDirection = 1;
                            if (dialogId == 86
                                    && dialogPhase == 1) {
                                startSound(39);
                                activeCode = menuLoadSteps;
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
                                if ((listRows[selectedIndex] & 268435455) == 84) {
                                    startSound(38);
                                    mode = 4;
                                    nextState = 14;
                                    isPreviewing = false;
                                    redrawRequired = true;
                                    redrawPending = true;
                                    repaintPending = true;
                                } else if ((listRows[selectedIndex] & 268435455) == 68) {
                                    startSound(39);
                                    mode = 4;
                                    nextState = 12;
                                } else if ((listRows[selectedIndex] & 268435455) == 69) {
                                    startSound(39);
                                    mode = 4;
                                } else if ((listRows[selectedIndex] & 268435455) == 60) {
                                    startSound(39);
                                    mode = 4;
                                    nextState = 35;
                                    subMode = 6;
                                } else if ((listRows[selectedIndex] & 268435455) == 73) {
                                    startSound(39);
                                    mode = 4;
                                    nextState = 35;
                                    subMode = 7;
                                }
                            } else if (pollSoftKeys() == 2 || keyIndex == 19) {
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
                                if (listRowCount > 0) {
                                    return;
                                }
                                break;
                            case 2:
                                if (inSubMenu) {
                                    needsRedraw = true;
                                    return;
                                }
                                drawItems(20, 154, 6, 120, 89141248);
                                if ((listRows[selectedIndex] & 536870912) == 536870912) {
                                    return;
                                }
                                break;
                            case 3:
                                drawItems(20, 137, 6, 120, 89141248);
                                if ((listRows[selectedIndex] & 536870912) != 536870912) {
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
                        String title = displayText = resolveText(107);
                        String version = midlet.getAppProperty("MIDlet-Version");
                        displayText = formatMessage(title, new String[]{version});
                        currentName = displayText;
                        sprites[23].setText(displayText);
                        stepIndex = 181;
                        layoutHelpText();
                        resetInputState();
                    }
                    if (message == 1) {
                        buttons[43].update(frameDelta);
                        int keyIndex = highestPressedNow();
                        // Back leaves in one of two ways. When the screen was reached from state
                        // 41 (waitingConfirm), it clears mainMenuTop, sets resumeMusic and
                        // mainMenuCursor 3 if Ui.isOpen, and starts a bonus load with state 38 next;
                        // otherwise it goes straight to state 38.
                        if (pollSoftKeys() == 2 || keyIndex == 19) {
                            if (waitingConfirm) {
                                mainMenuTop = 0;
                                if (Ui.isOpen()) {
                                    resumeMusic = true;
                                    mainMenuCursor = 3;
                                }
                                waitingConfirm = false;
                                activeCode = menuLoadSteps;
                                nextState = 38;
                                requestState(4);
                            } else {
                                startSound(38);
                                requestState(38);
                            }
                        }
                        // Scrolling moves 1 pixel per update, or 4 while key 2 or 14 is held.
                        int step = 1;
                        if (isHeldPrev(2) || isHeldPrev(14)) {
                            step = 4;
                        }
                        scrollYA -= step;
                        bottomY -= step;
                        // The two images leapfrog. The higher one, with the smaller y, is checked;
                        // once its bottom edge has risen to scrollHeight it is marked inactive
                        // and, if sections remain, moved directly below the other. Each time
                        // creditsSection rises by one and is held at 2 or more. With image A 200
                        // tall and scrollHeight 149, A is recycled when scrollYA reaches -51.
                        if (scrollYA < bottomY) {
                            if (scrollYA <= -(scrollImageA.getHeight() - scrollHeight)) {
                                scrollAActive = false;
                                if (++creditsSection < lineStarts.length - 1) {
                                    creditsSection = creditsSection > 2 ? creditsSection : 2;
                                    scrollYA = bottomY + bottomBuffer.getHeight();
                                }
                            }
                        } else if (bottomY <= -(bottomBuffer.getHeight() - scrollHeight)) {
                            bottomDone = false;
                            if (++creditsSection < lineStarts.length - 1) {
                                creditsSection = creditsSection > 2 ? creditsSection : 2;
                                bottomY = scrollYA + scrollImageA.getHeight();
                            }
                        }
                        // After the last section, once both images are above scrollHeight -
                        // scrollLimit, the scroll restarts: A at 149 - scrollHeight, B directly
                        // below it, and both line indices and creditsSection back to 0.
                        if (creditsSection >= lineStarts.length - 1 && bottomY < scrollHeight - scrollLimit && scrollYA < scrollHeight - scrollLimit) {
                            creditsSection = 0;
                            scrollAActive = false;
                            bottomDone = false;
                            scrollYA = 149 - scrollHeight;
                            bottomY = scrollYA + scrollImageA.getHeight();
                            topLineIndex = 0;
                            bottomLineIndex = 0;
                        }
                    }
                    // Leaving drops both scroll images and their graphics.
                    if (message == 3) {
                        cachedGraphics = null;
                        bottomGraphics = null;
                        scrollImageA = null;
                        bottomBuffer = null;
                    }
                    if (message == 2) {
                        // The scrolled text is painted first, then the clip is reset to the full
                        // screen before button 43 is drawn over it.
                        paintHelpText();
                        setClipRect(0, 0, 128, 149);
                        buttons[43].draw();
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
                        if (dialogAnswered) {
                            dialogAnswered = false;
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
                                if ((listRows[selectedIndex] & 268435455) == 6) {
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
                                            activeCode = menuLoadSteps;
                                            nextState = 38;
                                            // After requesting the bonus load, the calling thread
                                            // sleeps for 1000 ms before returning; an interruption
                                            // is caught by the outer try like any other exception.
                                            requestState(4);
                                            startSound(39);
                                            Thread.sleep(1000L);
                                            return;
                                        case 7:
                                            if (gameMode == 0 && busyFlag == 0
                                                    && findFreeSlot() == 0
                                                    && !sessionActive && bonusCount == 0) {
                                                hintsOn = false;
                                                bonusEnabled = false;
                                            }
                                            activeCode = colorTable;
                                            nextState = 42;
                                            mode = 4;
                                            startSound(39);
                                            // Each record is written only when its flag is set,
                                            // and saveRecords runs only while recordsDirty is set
                                            // and clears it.
                                            // the save paths set it as saveRecordsPending
                                            recordsDirty = saveRecordsPending;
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
                                            // runState to -1, as state 42 does on entry.
                                            runState = -1;
                                            return;
                                        case 9:
                                            // subMode 9 resets state and shows dialog 78 in mode
                                            // 2, wrapped to width 86 in sprite set 25.
                                            resetState();
                                            mode = 2;
                                            dialogType = 0;
                                            dialogId = 78;
                                            dialogText = resolveText(78);
                                            displayText = sprites[25].wrapText(dialogText, 86);
                                            currentName = displayText;
                                            sprites[25].setText(displayText);
                                            needsRedraw = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Reached for subModes 4, 5, 9 and any unknown value; 6, 7 and
                                    // 8 have returned already.
                                    startSound(39);
                                } else if ((listRows[selectedIndex] & 268435455) == 7) {
                                    mode = 4;
                                    nextState = previousStateId;
                                    if (subMode == 5) {
                                        nextState = 3;
                                    }
                                    startSound(38);
                                }
                            } else if (pollSoftKeys() == 2 || keyIndex == 19 && subMode != 5) {
                                startSound(38);
                                mode = 4;
                                nextState = previousStateId;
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
                        if (!dialogActive) {
                            if (!stateChangePending) {
                                graphics.setColor(0);
                                fillRectOnScreen(0, 0, 128, 149);
                            }
                            if (!stateChangePending) {
                                String title = "";
                                String body = "";
                                // Title and body text ids come from subMode; 7 and 8 share one
                                // pair, and unknown subModes draw empty strings.
                                switch (subMode) {
                                    case 4:
                                        title = resolveText(62);
                                        body = resolveText(42);
                                        break;
                                    case 5:
                                        title = resolveText(29);
                                        body = resolveText(28);
                                        break;
                                    case 6:
                                        title = resolveText(60);
                                        body = resolveText(86);
                                        break;
                                    case 7:
                                        title = resolveText(73);
                                        body = resolveText(39);
                                        break;
                                    case 8:
                                        title = resolveText(73);
                                        body = resolveText(39);
                                        break;
                                    case 9:
                                        title = resolveText(74);
                                        body = resolveText(77);
                                        break;
                                    default:
                                        break;
                                }
                                drawText(25, 3, title.toUpperCase(), 64, 35, 3);
                                setClipRect(0, 0, 128, 149);
                                // The list sits 24 pixels below the usual 74, or 38 for subMode 4.
                                int listOffset = 24;
                                if (subMode == 4) {
                                    listOffset = 38;
                                }
                                // The body text is wrapped to width 124 in sprite set 24 and
                                // placed one set 23 line height below y 40.
                                drawText(24, 4, wrapLines(sprites[24], body, 124), 64, 40 + sprites[23].getHeight(), 17);
                                drawList(listOffset + 74);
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
                // State 36 is the level list; confirm reads chapterTable by the highlighted
                // position, so chapterTable needs a row for every entry in the list.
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
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            menuStep = 0;
                            menuDirection = 1;
                        } else {
                            handleTransition();
                            int keyIndex = highestPressedPrev();
                            if (actionPending || keyIndex == 18 || keyIndex == 5 || keyIndex == 11) {
                                actionPending = false;
                                // Confirm copies level number, variant and forced tip from the
                                // highlighted row, resets game state, and records mode 1 with
                                // gameLoadSteps and state 14 for the game load.
                                levelNumber = chapterTable[selectedIndex][0];
                                if (chapterTable[selectedIndex][1] == -1) {
                                    levelVariant = -1;
                                } else {
                                    levelVariant = chapterTable[selectedIndex][1];
                                }
                                // The game load reads the level as screenId and the variant as
                                // activePanel.
                                screenId = levelNumber;
                                activePanel = levelVariant;
                                mode = 1;
                                nextState = 14;
                                activeCode = gameLoadSteps;
                                levelStarted = false;
                                resetGameState();
                                forcedTipId = chapterTable[selectedIndex][2];
                            } else if (pollSoftKeys() == 2 || keyIndex == 19) {
                                mode = 4;
                                nextState = 38;
                            }
                        }
                        updateMenu();
                    }
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        if (!dialogActive) {
                            clearPanel();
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
                        startSound(39);
                        if (actionQueue[0][0] != -1) {
                            actionQueue[0][4] = -3000;
                            updateActionQueue();
                        }
                    }
                    // Updates go to handleInput, and paints go to drawModeScreen only when a redraw
                    // or repaint is flagged, after which the redraw flags are cleared.
                    if (message == 1) {
                        handleInput();
                    }
                    if (message == 2 && (needsRedraw || needsRepaint)) {
                        drawModeScreen();
                        redrawPending = false;
                        repaintPending = false;
                    }
                    return;
                case 38:
                    handleMainMenu(message);
                    return;
                // State 40 hands updates and painting to updateScreenFlag and drawScreenPage. On exit,
                // pendingExit with gameMode 1 goes through changeState, a normal exit resets slots
                // and processes requests, and pendingExit with any other gameMode does neither.
                case 40:
                    if (message == 0) {
                        setSoftKeys(-4, -1, false);
                        screenPage = 1;
                        // Pages 3 to 6 fill their hint band through fillClipped, whose pattern
                        // setPattern makes: black, the colour they set just before, as an opaque pixel.
                        setPattern(0xFF000000);
                    }
                    if (message == 3) {
                        // Pages 3 to 6 raise actionPending for their header and footer; it is
                        // dropped here so the list screen reached next does not take it as a confirm.
                        actionPending = false;
                        if (pendingExit && gameMode == 1) {
                            changeState(gameMode);
                        } else if (!pendingExit) {
                            resetSlots();
                            processRequests();
                        }
                    }
                    if (message == 1) {
                        updateScreenFlag();
                    }
                    if (message == 2) {
                        drawScreenPage();
                    }
                    return;
                // State 41 has two phases. Phase 2 shows an intro text until key 5 or 11 is
                // pressed; phase 3 shows paged text picked by the cursor direction and can jump to
                // state 15.
                case 41:
                    if (message == 0) {
                        phaseState = 2;
                        Actor.release();
                        playMusic(11, false);
                        setSoftKeys(-1, -1, false);
                        buttons[44].setPosition(64, 62);
                        buttons[43].setPosition(64, 127);
                    }
                    if (message == 3) {
                        Actor.release();
                        playMusic(17, false);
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
                                sprites[23].setFrame(0);
                                // Line breaks for text 8293 at width 120 are computed, and the
                                // shared wrap buffer is copied into lineBreaks, 500 entries; a copy
                                // failure is caught so drawing continues.
                                computeLineBreaks(sprites[23], resolveText(8293), 120);
                                try {
                                    copyArray(Sprite.wrapBuffer, lineBreaks, 500);
                                } catch (Exception ex4) {
                                    (new StringBuffer()).append("TextWrap: ").append(ex4.toString());
                                }
                                // The sprite's text is set from the same string wrapped to 108,
                                // narrower than the width used for the break table.
                                sprites[23].setText(wrapLines(sprites[23], resolveText(8293), 108));
                                int offset = Sprite.getTextHeight() + 15;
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
                                String text = resolveText(8293);
                                // The wrapped draw shows the rows of this screen's own layout
                                // (lineBreaks), all of them from the first.
                                int base = 0;
                                int spacing = lineBreaks[0];
                                // Nothing is drawn for a null or empty text; the break leaves the
                                // switch and the blinking prompt is still drawn.
                                if (text == null || text.equals("")) break;
                                // drawWrapped puts its first row at the clip's top: the box's inside,
                                // the 15 px the box adds to the text height split above and below.
                                setClipRect(2, height + 15 / 2, 124, offset - 15 / 2);
                                sprite.drawWrapped(graphics, text, lineBreaks, widthArg, base, spacing);
                                setClipRect(0, 0, 128, 149);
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
                                String label = resolveText(direction + 8294);
                                String title = resolveText(direction + 8302);
                                drawText(23, 4, wrapLines(sprites[23], label, 112), 64, 10, 17);
                                String listText = wrapLines(sprites[23], title, 116);
                                // Each arrow button appears only when a further page exists in its
                                // direction.
                                if (pageIndex < pageCount - 1) {
                                    buttons[43].setFrame(43, -1);
                                    buttons[43].setPosition(64, 125);
                                    buttons[43].draw();
                                }
                                if (pageIndex > 0) {
                                    buttons[44].setFrame(44, -1);
                                    buttons[44].setPosition(64, 62);
                                    buttons[44].draw();
                                }
                                // A page is five lines tall: the clip shows five lines from y 73,
                                // and the text is shifted up by five lines for each page.
                                lineHeight = sprites[23].getAscent() + sprites[23].getDescent();
                                setClipRect(3, 73, 124, lineHeight * 5);
                                drawText(23, 5, listText, 5, 73 - lineHeight * 5 * pageIndex, 20);
                                // pageCount is the line count rounded up to whole pages of five. A
                                // count of 130 with lineHeight 10 gives 13 lines and 3 pages.
                                int total = Sprite.getTextHeight();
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
                            drawText(23, 4, resolveText(439), 66, 149, 33);
                        }
                    }
                    return;
                // State 42 only sets runState to -1 on entry.
                case 42:
                    if (message == 0) {
                        runState = -1;
                    }
                    return;
                case 43:
                    handleCaptureScreen(message);
                    return;
                // A state with no case leaves the message unhandled.
                default:
                    (new StringBuffer()).append("State [").append(stateId).append("] is undefined. Message sent was: ").append(message);
                    break;
            }
            return;
        } catch (Exception ex) {
            (new StringBuffer()).append("Exception from StateMachine messageID[").append(message).append("] and stateID[").append(stateId).append("]");
            // Any exception from a handler lands here; the message is dropped and no state is
            // restored.
            return;
        }
    }

/*
 * Drives a MIDP game from one canvas whose state lives entirely in static fields. runLoadStep
 * carries out numbered loading and setup steps: it opens resource packs, reads their entries into
 * sprites, images and palettes, builds button actors, queues slot requests, spawns actors and
 * writes save records. Those queued requests are then drained either all at once by
 * processRequests or one slot at a time by advanceRequests. setSoftKeys stores the two soft-key
 * codes and places their button actors, and drawSoftKeys later draws them. Steps depend on each
 * other's order: a resource must be opened before its entries are read, and sprites must be loaded
 * before actors that use them are built.
 */
    /**
     * When false, setSoftKeys turns soft-key code 5 into -1, so that key is not drawn.
     */
    private static boolean skipKeyEnabled;
    /**
     * In step 140, false means the first call, which still has to initialise the bars and count
     * the total. After that it holds whether requests are still pending.
     */
    /**
     * Set elsewhere as an extra confirm signal. The option, item and settings screens treat it
     * like a select key, and dialog frames clear it.
     */
    private static boolean actionPressed;
    private static byte[] decodeBuffer;
    /**
     * When set, step 24 calls saveRecords and then clears this flag.
     */
    private static boolean saveRecordsPending;
    private static boolean bonusUnlocked;
    private static int charWidth;
    private static int fontHeight;
    /**
     * Step 156 divides this by 256 to get a slot index, so it is read with 8 fractional bits.
     */
    public static int fixedScale2;
    private static int[] scratch;
    /**
     * Compacted directives written by parseSection: an id byte, a count byte, then count two-byte
     * operands.
     */
    /**
     * Script bytes. A command is its code byte, a count byte and that many 16-bit arguments, so
     * command 128 with 3 arguments takes 2 + 3 * 2 = 8 bytes.
     */

    /**
     * Script bytes: an opcode byte, an argument-count byte, then that many 16-bit arguments read
     * with readShortLittleEndian.
     */

    /**
     * Script command bytes. Each command is an opcode byte and an argument-count byte, followed by
     * two bytes per argument.
     */
    private static byte[] mapData;
    /**
     * Start offset in mapData of each chunk, indexed by chunk number.
     */
    /**
     * Start offset in mapData of each labelled chunk, indexed by the label that a call command
     * names.
     */

    /**
     * Start offset in mapData of each script chunk, paired with chunkCounts, which holds the
     * number of commands in the chunk.
     */
    private static int[] chunkOffsets;
    /**
     * Number of directives in each chunk, read back as an unsigned byte by seekChunk.
     */
    /**
     * Command count of each chunk, read unsigned, so a chunk holds 0 to 255 commands.
     */
    private static byte[] chunkCounts;

    /**
     * Each of the three rows holds 28 ints. Index 0 marks the row in use when it is above 0. Five
     * source entries sit at 2, 6, 9, 12 and 15, each an (x, y, target panel) triple. Resolved
     * points are written in pairs from 18 to 27.
     */
    /**
     * Each entry packs scriptPos in the high 32 bits, loopCount in bits 16 to 31 and currentLabel
     * in the low 16 bits, as popCallStack unpacks them.
     */
    /**
     * Return points for chunk calls. Each packs the next position in the high 32 bits, the
     * remaining count in bits 16 to 31 and the caller's label in the low 16 bits.
     */

    /**
     * Sized to 10 entries by loadRecords, with callDepth set to -1 to mark it empty.
     */
    private static long[] callStack;
    /**
     * Offset in mapData of the command now being run.
     */
    /**
     * Byte offset of the current instruction in mapData.
     */
    private static int scriptPos;
    /**
     * Label of the running chunk, saved with each return point.
     */
    private static int currentLabel;
    /**
     * Commands left in the current chunk; runScript's loop ends when this reaches zero.
     */
    /**
     * Decremented each time an instruction completes; while still positive, scriptPos moves on to
     * the next instruction.
     */
    private static int loopCount;
    static Actor2[] entityList;

    /**
     * Section actors indexed by section number. Slot 0 is always player2, so counting starts at 1.
     */
    private static Actor2[] itemTable;
    /**
     * One entry per id-153 directive, indexed by the record number that parseSection writes into
     * that directive.
     */
    /**
     * Step 156 reads the first recordCount entries of dialogues and dialogueEntries. Step 157 sets both to
     * null.
     */
    private static MenuModel[] dialogues;
    /**
     * Original first operand of each id-153 directive, saved before parseSection overwrites it
     * with the record number.
     */
    private static short[] dialogueEntries;
    static Actor2[] enemyTiles;

    /**
     * Index of the last enemyTiles entry whose attributes[10] is 1; later matches overwrite
     * earlier ones.
     */
    static int focusTileIndex;
    /**
     * Id of the camera area actor that Actor2.clampView keeps the view in, -1 for none; focusId
     * is the journal's focused entry (saved at bytes 107 to 110), not a camera area.
     */
    static int cameraFocusId = -1;
    static Actor2 player2;
    private static Actor2 cursorTile;
    /**
     * flagArray (28 entries), unlockedSkills (7) and flagTable (10) are allocated in step 161.
     * Step 162 reads them to queue slot requests.
     */
    public static boolean[] flagArray;
    public static boolean[] unlockedSkills;
    public static boolean hasBlood;
    public static boolean debugFlag;
    private static boolean pauseRequested2;
    /**
     * Group whose resource is currently open. prepareTile reopens a resource only when a request
     * comes from another group.
     */
    private static int currentGroup;

    /**
     * Current state of the machine in changeState; it is assigned only after both exit and entry
     * steps have run, so those steps still see the old value.
     */
    /**
     * The update handles 0 (world), 1 (dialogue panel), 7 (conversation menu) and 8 (minigame).
     * The draw pass also handles 5 and 6, which only repaint the world.
     */
    public static int gameState;
    public static boolean cheatEnabled;
    /**
     * Drives screen transitions. 1 slides in over 500 ms and then becomes 3; 2 slides out over 500
     * ms and then becomes 0. Values 1 to 3 also draw letterbox bars outside states 1 and 7.
     */
    private static int letterboxPhase;
    private static boolean bonusRound;
    private static boolean initialized;
    private static Sprite introSprite;

    /**
     * Panel id of the most recent op-41 record. Later records count only while it equals
     * activePanel or is 99.
     */
    private static int recordPanel;
    public static int screenId;

    /**
     * Panel whose records are loaded; if still -1, the first op-40 record sets it.
     */
    public static int activePanel;
    private static boolean savingStage;
    private static boolean restoreOnLoad;
    /**
     * Number of cachedPaths entries in use, lowered when an entry's actor can no longer be found.
     */
    private static int activeSlotCount;

    // per entry: actor id, mark id, x offset (negative selects the other draw mode), y offset.
    /**
     * Step 164 clears the first 20 entries and then drops the array.
     */
    private static int[][] cachedPaths;

    /**
     * Records the two soft-key codes and places the shared button actor for each recognised code.
     * Codes -2, 2 and -3 all use buttons[19], codes 5 and -4 use buttons[21], and code 0 uses
     * buttons[46].
     */
    private static void setSoftKeys(int leftKey, int rightKey, boolean flag) {
        GameEngine.rightSoftKey = rightKey;
        GameEngine.leftSoftKey = leftKey;
        // The checks run in order on shared actors, so a later match overrides an earlier one. For
        // example, left -2 with right -3 leaves buttons[19] at (153,65) with animation 39.
        if (GameEngine.leftSoftKey == -2 || GameEngine.rightSoftKey == -2) {
            buttons[19].setAnim(12, -1);
            buttons[19].setPos(1, 144);
        }
        if (GameEngine.leftSoftKey == 2 || GameEngine.rightSoftKey == 2) {
            buttons[19].setAnim(14, -1);
            buttons[19].setPos(11, 138);
        }
        if (GameEngine.leftSoftKey == 0 || GameEngine.rightSoftKey == 0) {
            buttons[46].setAnim(45, -1);
            buttons[46].setPos(119, 143);
        }
        if (GameEngine.leftSoftKey == -3 || GameEngine.rightSoftKey == -3) {
            buttons[19].setAnim(39, -1);
            buttons[19].setPos(153, 65);
        }
        if (GameEngine.leftSoftKey == 5 || GameEngine.rightSoftKey == 5) {
            // Code 5 gets a button only when skipKeyEnabled is set. Otherwise whichever key held 5 becomes
            // -1, and drawSoftKeys then skips it.
            if (skipKeyEnabled) {
                buttons[21].setAnim(18, -1);
                buttons[21].setPos(109, 138);
            } else {
                if (GameEngine.leftSoftKey == 5) {
                    GameEngine.leftSoftKey = -1;
                }
                if (GameEngine.rightSoftKey == 5) {
                    GameEngine.rightSoftKey = -1;
                }
            }
        }
        if (GameEngine.leftSoftKey == -4 || GameEngine.rightSoftKey == -4) {
            buttons[21].setAnim(14, -1);
            buttons[21].setPos(11, 138);
        }
        dialogSoftKeys = flag;
    }

    /**
     * Does nothing until sprites[24] exists (step 31 creates it). It also needs the actors from
     * step 179. Codes with a button actor draw that actor; any other code
     * draws resolveText(code) as text.
     */
    private static void drawSoftKeys() {
        if (sprites != null && sprites[24] != null) {
            sprites[24].setFrame(4);
            if (GameEngine.rightSoftKey != -1) {
                // The rightSoftKey code is handled first. Its text goes at x 3, while the leftSoftKey
                // text goes at x 125, both at y 146.
                if (GameEngine.rightSoftKey == -2 || GameEngine.rightSoftKey == 2 || GameEngine.rightSoftKey == -3) {
                    buttons[19].draw();
                } else if (GameEngine.rightSoftKey == 5 || GameEngine.rightSoftKey == -4) {
                    // For the rightSoftKey key, codes 5 and -4 draw buttons[21] only when letterboxPhase
                    // is 3. For leftSoftKey they always draw it.
                    if (letterboxPhase == 3) {
                        buttons[21].draw();
                    }
                } else if (GameEngine.rightSoftKey == 0) {
                    buttons[46].draw();
                } else {
                    sprites[24].drawString(graphics, GameEngine.resolveText(GameEngine.rightSoftKey), 3, 146, 36);
                }
            }
            if (GameEngine.leftSoftKey != -1) {
                if (GameEngine.leftSoftKey == -2 || GameEngine.leftSoftKey == 2 || GameEngine.leftSoftKey == -3) {
                    buttons[19].draw();
                } else if (GameEngine.leftSoftKey == 5 || GameEngine.leftSoftKey == -4) {
                    buttons[21].draw();
                } else if (GameEngine.leftSoftKey == 0) {
                    buttons[46].draw();
                } else {
                    sprites[24].drawString(graphics, GameEngine.resolveText(GameEngine.leftSoftKey), 125, 146, 40);
                }
            }
        }
    }

    /**
     * Returns true exactly once per load. That happens when both loadStarted and loadFinished are set: it
     * requests nextState, then clears loadStarted and resets nextState to -1, so later calls return
     * false until loadStarted is set again. loadFinished is left as it is.
     */
    private static boolean tryFinishLoad() {
        if (loadStarted && loadFinished) {
            GameEngine.requestState(nextState);
            loadStarted = false;
            nextState = -1;
            if (initialized) {
                initialized = false;
            }
            return true;
        }
        return false;
    }

    /** Runs one numbered step of resource loading and level setup. */
    private static void runLoadStep(int step) {
        new StringBuffer().append("loadStep :::::::::").append(step);
        switch (step) {
            case 182: {
                // Steps 181 and 182 only choose the state that tryFinishLoad will request later.
                nextState = 3;
                break;
            }
            case 181: {
                nextState = 5;
                break;
            }
            case 180: {
                GameEngine.openResource("/53");
                // Kept until step 41 renders it into Actor's image and then releases it.
                backgroundSprite = GameEngine.loadSprite(0, false, false);
                GameEngine.closeChunk();
                break;
            }
            case 179: {
                // Steps 179 and 143 share one array, allocated by whichever runs first. They fill
                // disjoint indices, so either order works. They need sprites 11, 12, 13 and 21,
                // which steps 171, 172 and 176 load.
                if (buttons == null) {
                    buttons = new Actor[47];
                    animations = buttons;   // the help text's and script painter's name for them
                }
                buttons[0] = new Actor(sprites[11], 64, 74);
                buttons[14] = new Actor(sprites[12], 64, 74);
                buttons[3] = new Actor(sprites[11], 64, 74);
                buttons[15] = new Actor(sprites[11], 0, 0);
                buttons[18] = new Actor(sprites[13], 0, 0);
                buttons[19] = new Actor(sprites[13], 0, 0);
                buttons[20] = new Actor(sprites[13], 0, 0);
                buttons[20].setAnim(13, 1);
                buttons[41] = new Actor(sprites[13], 0, 0);
                buttons[21] = new Actor(sprites[13], 0, 0);
                buttons[22] = new Actor(sprites[13], 0, 0);
                buttons[22].setAnim(22, 1);
                buttons[30] = new Actor(sprites[21], 760, 390);
                buttons[36] = new Actor(sprites[11], 64, 74);
                buttons[39] = new Actor(sprites[22], 0, 0);
                buttons[40] = new Actor(sprites[22], 0, 0);
                buttons[43] = new Actor(sprites[13], 0, 0);
                buttons[43].setAnim(43, -1);
                buttons[44] = new Actor(sprites[13], 0, 0);
                buttons[44].setAnim(44, -1);
                buttons[46] = new Actor(sprites[13], 0, 0);
                buttons[45] = new Actor(sprites[13], 0, 0);
                buttons[45].setAnim(51, -1);
                break;
            }
            case 178: {
                // Reads entry 14 from the resource that is already open, then closes that chunk.
                sprites[26] = GameEngine.loadSprite(14, false, false);
                GameEngine.closeChunk();
                break;
            }
            case 176: {
                sprites[21] = GameEngine.loadSprite(12, false, false);
                break;
            }
            case 175: {
                break;
            }
            case 174: {
                break;
            }
            case 173: {
                sprites[14] = GameEngine.loadSprite(5, false, false);
                break;
            }
            case 172: {
                // Passing true for both flags sets flag bit 0 on the sprite and finishes it.
                // Sprites loaded with false, false get neither.
                sprites[13] = GameEngine.loadSprite(4, true, true);
                break;
            }
            case 171: {
                sprites[11] = GameEngine.loadSprite(2, true, true);
                sprites[12] = GameEngine.loadSprite(3, false, false);
                break;
            }
            case 170: {
                GameEngine.openResource("/52");
                // Opens the resource and leaves it open. Steps such as 171 to 178 read entries
                // without opening one first, and step 178 closes it.
                sprites[10] = GameEngine.loadSprite(1, false, false);
                break;
            }
            case 169: {
                sprites[10] = null;
                break;
            }
            case 168: {
                GameEngine.initButtonPositions();
                break;
            }
            case 167: {
                // Items are saved only when a pause was requested. The request is cleared either
                // way.
                if (pauseRequested2) {
                    GameEngine.saveItems();
                }
                pauseRequested2 = false;
                break;
            }
            case 166: {
                GameEngine.addSlot(0, 0, 1, 24);
                break;
            }
            case 164: {
                // Resets the active slot count even when there is no cache to drop.
                activeSlotCount = 0;
                if (cachedPaths != null) {
                    for (int idx = 0; idx < 20; ++idx) {
                        GameEngine.cachedPaths[idx] = null;
                    }
                    cachedPaths = null;
                    markers = null;
                    break;
                }
                break;
            }
            case 163: {
                GameEngine.openResource("/OBJ_SPRITES_MM");
                for (int idx = 0; idx < 28; ++idx) {
                    if (backSprites[idx] == null) continue;
                    // Each back sprite takes two consecutive entries as frame sets 0 and 1. For
                    // example, idx 3 reads entries 6 and 7. Null sprites are skipped.
                    backSprites[idx].setFrameData(0, GameEngine.readEntry(idx << 1));
                    backSprites[idx].setFrameData(1, GameEngine.readEntry((idx << 1) + 1));
                }
                GameEngine.closeChunk();
                GameEngine.closeChunk();
                break;
            }
            case 162: {
                for (int idx = 0; idx < 28; ++idx) {
                    if (!flagArray[idx]) continue;
                    // Sets the bit width per flagged object: 1 by default, 2 for objects 5, 6, 13,
                    // 17 and 20, and 6 for object 7. The mask is (1 << bits) - 1, so object 7
                    // queues mask 63 and object 5 queues mask 3 in group 1.
                    int bits = 1;
                    switch (idx) {
                        case 5: {
                            bits = 2;
                            break;
                        }
                        case 7: {
                            bits = 6;
                            break;
                        }
                        case 6: {
                            bits = 2;
                            break;
                        }
                        case 20: 
                        case 17: 
                        case 13: {
                            bits = 2;
                            break;
                        }
                    }
                    int mask = (1 << bits) - 1;
                    GameEngine.addSlot(idx, 1, mask, 24);
                }
                for (int idx = 0; idx < 7; ++idx) {
                    if (!unlockedSkills[idx]) continue;
                    GameEngine.addSlot(idx, 2, 1, 24);
                }
                // Entries 0 to 7 are forced on each time, and entry 9 only on screen 26. Entries
                // whose font sprite is already loaded are not queued again.
                for (int idx = 0; idx < 8; ++idx) {
                    flagTable[idx] = true;
                }
                if (screenId == 26) {
                    flagTable[9] = true;
                }
                for (int idx = 0; idx < 10; ++idx) {
                    if (!flagTable[idx] || fontSprites[idx] != null) continue;
                    GameEngine.addSlot(idx, 3, 1, 0);
                }
                break;
            }
            case 161: {
                // The arrays start all false except flagTable entries 0, 1 and 3 to 7. Entries 2,
                // 8 and 9 stay off until step 162 or other code sets them.
                flagArray = new boolean[28];
                unlockedSkills = new boolean[7];
                flagTable = new boolean[10];
                flagTable[0] = true;
                flagTable[1] = true;
                flagTable[3] = true;
                flagTable[4] = true;
                flagTable[5] = true;
                flagTable[6] = true;
                flagTable[7] = true;
                break;
            }
            case 160: {
                GameEngine.refreshSlotLinks();
                break;
            }
            case 159: {
                GameEngine.resetSlots();
                break;
            }
            case 158: {
                // The level's actors exist since step 101 and their sprites since steps 140 and
                // 155; this makes their animations, as prepareAll expects to run before the first
                // updateAll.
                Actor2.prepareAll();
                break;
            }
            case 157: {
                dialogues = null;
                dialogueEntries = null;
                for (int idx = 4; idx < 64; ++idx) {
                    // Frees every loaded slot from 4 to 63, with two exceptions. Slots 32 and 33
                    // are kept because step 30 loads them. The current stage slot is also kept
                    // while bossActive is set.
                    if (!GameEngine.isSlotLoaded(idx) || idx == 32 || idx == 33 || GameEngine.getStageSlot() == idx && bossActive) continue;
                    GameEngine.clearSlot(idx);
                }
                break;
            }
            case 156: {
                GameEngine.closeChunk();
                GameEngine.openResource("/DIA");
                // fixedScale2 does not change inside the loop, so every record maps to the same
                // slot. For example, 1280 / 256 gives slot 5. dialogues and dialogueEntries must hold
                // recordCount entries here, since step 157 leaves them null.
                int[] scaledIndices = new int[recordCount];
                for (int idx = 0; idx < recordCount; ++idx) {
                    dialogues[idx].load(dialogueEntries[idx]);
                    dialogues[idx].enterLabel(0);
                    scaledIndices[idx] = fixedScale2 / 256;
                }
                // The path is "/" followed by the language code for languageIndex. Steps 144 and 30
                // build it the same way.
                String path = new StringBuffer().append("/").append(GameEngine.getLanguageCode(languageIndex)).toString();
                for (int idx = 0; idx < recordCount; ++idx) {
                    // isSlotLoaded prevents loading the same slot twice when several records share
                    // it.
                    if (GameEngine.isSlotLoaded(scaledIndices[idx])) continue;
                    GameEngine.loadToSlot(path, scaledIndices[idx]);
                }
                scratch = new int[5];
                break;
            }
            case 155: {
                int idx;
                if (iconSprites[0] != null) {
                    GameEngine.openResource("/GIRL_MM");
                    // Frame data is read only for frames whose Actor2.flags entry is set: up to 6
                    // frames for group 0, 3 for group 1 and 1 for group 3.
                    for (idx = 0; idx < 6; ++idx) {
                        if (!Actor2.seen[0][idx]) continue;
                        iconSprites[0].setFrameData(idx, GameEngine.readEntry(idx));
                    }
                }
                if (iconSprites[1] != null) {
                    GameEngine.openResource("/BOY_MM");
                    for (idx = 0; idx < 3; ++idx) {
                        if (!Actor2.seen[1][idx]) continue;
                        iconSprites[1].setFrameData(idx, GameEngine.readEntry(idx));
                    }
                }
                if (iconSprites[3] != null) {
                    GameEngine.openResource("/DEMON_MM");
                    for (idx = 0; idx <= 0; ++idx) {
                        if (!Actor2.seen[3][0]) continue;
                        iconSprites[3].setFrameData(0, GameEngine.readEntry(0));
                    }
                }
                GameEngine.closeChunk();
                break;
            }
            case 144: {
                // Skipped during a boss, because step 157 kept the stage slot loaded.
                if (bossActive) break;
                String path = new StringBuffer().append("/").append(GameEngine.getLanguageCode(languageIndex)).toString();
                GameEngine.loadToSlot(path, GameEngine.getStageSlot());
                if (screenId != 29) break;
                // Screen 29 also loads slot 4 + (30 - 19 - 5) = 10, which is the slot getStageSlot
                // gives for screen 30. Screen 29's own slot is 9.
                GameEngine.loadToSlot(path, 4 + (screenId + 1 - 19 - 5));
                break;
            }
            case 143: {
                if (buttons == null) {
                    buttons = new Actor[47];
                    animations = buttons;   // the help text's and script painter's name for them
                }
                buttons[1] = new Actor(sprites[11], 64, 74);
                buttons[2] = new Actor(sprites[11], 0, 0);
                buttons[4] = new Actor(sprites[11], 64, 74);
                buttons[5] = new Actor(sprites[11], 64, 74);
                buttons[6] = new Actor(sprites[11], 64, 74);
                buttons[7] = new Actor(sprites[11], 64, 74);
                buttons[8] = new Actor(sprites[11], 64, 74);
                buttons[5] = new Actor(sprites[11], 64, 74);
                buttons[9] = new Actor(sprites[13], 0, 0);
                buttons[17] = new Actor(sprites[13], 0, 0);
                buttons[23] = new Actor(sprites[13], 0, 0);
                buttons[24] = new Actor(sprites[7], 0, 0);
                buttons[26] = new Actor(sprites[13], 0, 0);
                buttons[26].setAnim(24, 1);
                buttons[26].setPos(99, 7);
                break;
            }
            case 142: {
                // The session flags and lineBreaks (500 shorts) are reset on every call. The
                // restore below runs only when restoreOnLoad is set, and the position reload only when
                // hintsOn is clear.
                inputActive = false;
                gameState = 0;
                lineBreaks = new short[500];
                Actor2.resetHud();
                cheatEnabled = false;
                panelChanged = false;
                bonusRound = false;
                if (!restoreOnLoad) break;
                restoreOnLoad = false;
                GameEngine.loadSettings();
                if (hintsOn) break;
                // Shifting by 8 stores map coordinates with 8 fractional bits. For example, mapX
                // 10 becomes 2560.
                player2.x = Actor2.mapX << 8;
                player2.y = Actor2.mapY << 8;
                if (!bonusEnabled) {
                    GameEngine.loadObjectData();
                }
                // A pendingIndex of -1 means the character is unchanged. Otherwise the view is
                // rebuilt from the icon sprite for the new charType, and the animation and state
                // are reset from its tables.
                if (Actor2.pendingIndex == -1) break;
                player2.kind = Actor2.pendingIndex;
                player2.sprite = new Actor(iconSprites[player2.kind], player2.screenX, player2.screenY);
                player2.updateFrame();
                player2.sprite.setAnim(Actor2.frameTable[player2.spriteId][player2.frameOffset], -1);
                player2.subKind = player2.attrs[2];
                break;
            }
            case 140: {
                // On the first call it initialises bars and counts the total requests. Every call
                // then advances pending requests through advanceRequests.
                if (!requestsPending) {
                    GameEngine.applySpriteRemaps();
                    requestsPending = true;
                    requestCount = GameEngine.countPendingLoads();
                    new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
                }
                requestsPending = GameEngine.advanceRequests();
                // Progress is scaled to the range 0 to 20. For example, 3 of 12 done gives 5. The
                // value is 20 once nothing is pending.
                layoutOffset = requestsPending ? (completedRequests * 20) / requestCount : 20;
                break;
            }
            case 40: {
                GameEngine.addSlot(0, 0, 1, 24);
                GameEngine.addSlot(7, 0, 1, 24);
                // Panels 3 and 4 queue their slot with activation type 2, and other panels with 1.
                // A width-2 panel adds its extra id with a last argument of 8 instead of 24.
                int slotNumber = panelMap[activePanel];
                int activationType = 1;
                switch (activePanel) {
                    case 3: 
                    case 4: {
                        activationType = 2;
                        break;
                    }
                }
                GameEngine.addSlot(slotNumber, 4, activationType, 24);
                if (gridWidths[activePanel] != 2) break;
                GameEngine.addSlot(stageExtraIds[activePanel], 4, 1, 8);
                break;
            }
            case 41: {
                GameEngine.closeChunk();
                // Closes the previous chunk and opens the panel's stage resource. Actor is then
                // prepared and loaded from entries 0 to 2 together with the panel's effect sprite.
                GameEngine.openResource(stageNames[activePanel]);
                Actor.prepare();
                Actor.load(GameEngine.readEntry(0), GameEngine.readEntry(1), GameEngine.readEntry(2), effectSprites[panelMap[activePanel]]);
                GameEngine.closeChunk();
                dataLoaded = true;
                // The background is drawn into Actor's image only the first time, after which the
                // sprite is released.
                if (!backgroundRendered && backgroundSprite != null) {
                    backgroundSprite.renderInto(Actor.getImage(), 0, 0, 0, 0);
                    backgroundSprite = null;
                    backgroundRendered = true;
                }
                GameEngine.openResource("/67");
                // The remap comes from the panel's entry in the resource. Collision maps are built
                // last, after Actor data and the remap are in place.
                GameEngine.buildPixelRemap(GameEngine.readEntry(panelMap[activePanel]));
                GameEngine.closeChunk();
                introSprite = effectSprites[panelMap[activePanel]];
                GameEngine.buildCollisionMaps();
                break;
            }
            case 30: {
                String path = new StringBuffer().append("/").append(GameEngine.getLanguageCode(languageIndex)).toString();
                // Step 157 spares slots 32 and 33 when freeing, so they stay loaded across levels.
                GameEngine.loadResource(path);
                GameEngine.loadToSlot(path, 1);
                GameEngine.loadToSlot(path, 2);
                GameEngine.loadToSlot(path, 3);
                GameEngine.loadToSlot(path, 32);
                GameEngine.loadToSlot(path, 33);
                break;
            }
            case 33: {
                GameEngine.openResource("/54");
                byte[] data = GameEngine.readEntry(0);
                images[0] = Image.createImage(data, 0, data.length);
                GameEngine.closeChunk();
                // Needs sprites[23] from step 31, so step 31 must run before this step.
                charWidth = sprites[23].getWidth();
                fontHeight = sprites[23].getHeight();
                break;
            }
            case 34: {
                GameEngine.openResource("/54");
                byte[] data = GameEngine.readEntry(1);
                images[1] = Image.createImage(data, 0, data.length);
                // Passes this canvas instance to Ui.show together with the MIDlet, GloftVAMP.instance.
                Ui.show(GloftVAMP.instance, instance);
                GameEngine.closeChunk();
                break;
            }
            case 35: {
                // Set true only when the application property equals exactly "1".
                hasBlood = midlet.getAppProperty("HAS-BLOOD").compareTo("1") == 0;
                break;
            }
            case 37: {
                GameEngine.openResource("/1");
                GameEngine.readObject(0);
                GameEngine.readObject(1);
                GameEngine.closeChunk();
                break;
            }
            case 38: {
                GameEngine.loadSettings();
                break;
            }
            case 39: {
                GameEngine.loadStringTable("/0");
                Actor.reset();
                break;
            }
            case 31: {
                Sprite spr = new Sprite();
                // Reads entry 1 of the resource that is currently open. sprites 23, 24 and 25 then
                // refer to one object, so a mode, transform or palette set on any of them affects
                // all three.
                spr.load(GameEngine.readEntry(1));
                sprites[23] = spr;
                sprites[23].setMode(5);
                sprites[25] = sprites[23];
                sprites[24] = sprites[23];
                break;
            }
            case 32: {
                // Reads object 0 as a short array. Step 32 must follow step 31, which creates
                // sprites[23].
                short[] palette = (short[])GameEngine.readObject(0);
                sprites[23].setPalette(palette);
                sprites[24].setPalette(palette);
                sprites[25].setPalette(palette);
                break;
            }
            case 0: {
                // Steps 1, 2 and 6 open resources, and step 0 closes the current chunk. The caller
                // pairs them around the steps that read entries.
                GameEngine.closeChunk();
                break;
            }
            case 1: {
                GameEngine.openResource("/3");
                break;
            }
            case 2: {
                GameEngine.openResource("/67");
                break;
            }
            case 6: {
                currentGroup = 0;
                GameEngine.openResource("/56");
                break;
            }
            case 20: {
                // Drains every queued request in one call, unlike step 140, which spreads the work
                // across calls.
                GameEngine.applySpriteRemaps();
                GameEngine.queueSlotReleases();
                GameEngine.processRequests();
                break;
            }
            case 21: {
                try {
                    // Failures while releasing are ignored so that dataLoaded and introSprite are
                    // reset regardless.
                    Actor.release();
                }
                catch (Exception e) {
                }
                dataLoaded = false;
                introSprite = null;
                break;
            }
            case 22: {
                Actor2.clearLayers();
                Actor2.resetArrays();
                player2 = null;
                break;
            }
            case 23: {
                Actor2 found = null;
                // heads[1] is read before rebuildMap. The loop keeps the last node of kind 1,
                // marks its flag entry, and relinks it into list 1 after releaseAll.
                Actor2 node = Actor2.lists[1];
                Actor2.resetArrays();
                for (; node != null; node = node.next) {
                    if (node.type != 1) continue;
                    found = node;
                }
                Actor2.clearLayers();
                if (found != null) {
                    Actor2.seen[found.kind][found.attrs[1]] = true;
                }
                found.sprite = null;
                Actor2.insertList(found, 1);
                if (!panelChanged) break;
                // The player position is taken from the map position again with 8 fractional bits,
                // but only when panelChanged is set.
                player2.x = Actor2.mapX << 8;
                player2.y = Actor2.mapY << 8;
                break;
            }
            case 24: {
                // Drops all level data and script position, then writes any pending save records.
                itemTable = null;
                enemyTiles = null;
                entityList = null;
                hero = null;
                mapData = null;
                chunkOffsets = null;
                chunkCounts = null;
                callStack = null;
                currentLabel = -1;
                scriptPos = -1;
                loopCount = 0;
                if (hasVampireSave) {
                    GameEngine.writeRecord("VAMP23", decodeBuffer);
                    hasVampireSave = false;
                }
                if (hasVampireMsSave) {
                    GameEngine.writeRecord("VAMP23MS", loadBuffer);
                    hasVampireMsSave = false;
                }
                if (!saveRecordsPending) break;
                GameEngine.saveRecords();
                saveRecordsPending = false;
                break;
            }
            case 101: {
                GameEngine.openResource("/88");
                byte[] info = GameEngine.readEntry(0);
                // First counts the sections and records, then loads the records from the screen's
                // map and the sections from the panel's music resource after them. Sections are applied last,
                // with savingStage true only during that call.
                GameEngine.countSections(info);
                GameEngine.closeChunk();
                recordPanel = -2;
                GameEngine.closeChunk();
                GameEngine.openResource(mapNames[screenId]);
                byte[] layout = GameEngine.readEntry(0);
                GameEngine.countRecords(layout);
                GameEngine.closeChunk();
                if (activePanel == -1) {
                    runState = -1;
                }
                GameEngine.loadRecords(layout);
                GameEngine.openResource(musicNames[activePanel]);
                GameEngine.loadSections(GameEngine.readEntry(0));
                GameEngine.closeChunk();
                GameEngine.openResource(mapNames[screenId]);
                // Any screen above 20 sets bonusUnlocked.
                if (screenId > 20) {
                    bonusUnlocked = true;
                }
                GameEngine.openResource(musicNames[activePanel]);
                savingStage = true;
                GameEngine.applySections(GameEngine.readEntry(0));
                savingStage = false;
                break;
            }
            case 102: {
                // The spawn array is reused and changed between calls. The -11 actor exists only
                // on width-2 panels. The -10 actor always spawns. The hero spawns with -13, -99,
                // 64, 74, 999.
                int[] spawn = new int[]{-11, -100, 0, 0, 0};
                if (gridWidths[activePanel] == 2) {
                    Actor2.create(spawn);
                }
                spawn[0] = -10;
                Actor2.create(spawn);
                spawn[0] = -13;
                spawn[1] = -99;
                spawn[2] = 64;
                spawn[3] = 74;
                spawn[4] = 999;
                hero = Actor2.create(spawn);
                int[] params = new int[10];
                params[0] = 25;
                params[1] = -100;
                params[4] = 0;
                params[5] = -1;
                params[6] = 0;
                params[7] = 0;
                // cursorTile is spawned with kind 2 and a separate 10-entry parameter array. Items
                // are reset after it.
                cursorTile = Actor2.createActor(2, params);
                GameEngine.resetItems();
                break;
            }
        }
    }

    /**
     * Shortcut for loadSpriteWithFlags with mask 1, which sets only flag bit 0 when flagged.
     */
    private static Sprite loadSprite(int index, boolean flagged, boolean finish) {
        return GameEngine.loadSpriteWithFlags(index, 1, flagged, finish);
    }

    private static Sprite loadSpriteWithFlags(int index, int mask, boolean flagged, boolean finish) {
        Sprite spr = new Sprite();
        spr.load(GameEngine.readEntry(index));
        // Walks the mask's bits until none remain. For example, mask 5 sets flags 0 and 2. When
        // flagged is false, no flags are set and finish is skipped.
        for (int f = 0; mask >> f != 0; ++f) {
            if (((mask >> f) & 1) == 0 || !flagged) continue;
            spr.buildPaletteImages(f);
        }
        if (flagged && finish) {
            spr.finish();
        }
        return spr;
    }

    /**
     * Maps screens 19 to 30 onto slots 4 to 10. 19→4, 20→5, 21→5, 22→6, 23→7, 24→7, 25→8, 26→8,
     * 27→8, 28→9, 29→9, 30→10. Any other screen gives 0.
     */
    private static int getStageSlot() {
        switch (screenId) {
            case 19:
            case 20: {
                return 4 + (screenId - 19);
            }
            case 21:
            case 22:
            case 23: {
                return 4 + (screenId - 19 - 1);
            }
            case 24:
            case 25: {
                return 4 + (screenId - 19 - 2);
            }
            case 26: {
                return 4 + (screenId - 19 - 3);
            }
            case 27:
            case 28: {
                return 4 + (screenId - 19 - 4);
            }
            case 29:
            case 30: {
                return 4 + (screenId - 19 - 5);
            }
        }
        return 0;
    }

    /**
     * Selects each of the five sprite groups and sets its remap from cellFlags. cellFlags must
     * have at least five entries.
     */
    private static void applySpriteRemaps() {
        for (int i = 0; i < 5; ++i) {
            Sprite.select(i);
            Sprite.setRemap(i, cellFlags[i]);
        }
    }

    /** Works through each group's requests, stopping a group at the first one that cannot be updated yet. */
    private static boolean advanceRequests() {
        for (int group = 0; group < 5; ++group) {
            int pos = GameEngine.findActiveSlot(0, group);
            // A group keeps being updated while updates succeed. The method returns true at the
            // first group that still has a pending position, so later groups wait for the next call.
            // It returns false only when all five groups are empty.
            boolean drained = pos == -1;
            while (!drained) {
                boolean updated = GameEngine.updateSlot(pos, group);
                pos = GameEngine.findActiveSlot(pos + 1, group);
                drained = !updated || pos == -1;
            }
            if (pos >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drains all five groups, ignoring updateSlot's result. The search restarts at pos, not pos +
     * 1, so each update must leave that entry inactive for the loop to move on.
     */
    private static void processRequests() {
        for (int group = 0; group < 5; ++group) {
            int pos = GameEngine.findActiveSlot(0, group);
            while (pos != -1) {
                GameEngine.updateSlot(pos, group);
                pos = GameEngine.findActiveSlot(pos, group);
            }
        }
    }

/*
 * Loads, partly refreshes and releases sprites in five groups, and drives a scrolling text menu
 * drawn in a 128 by 149 area. Requests are stored as bit flags in slotRequests and slotRequestValues by
 * setSlotState and its wrappers. prepareTile later carries out one slot's request, opening the
 * group's resource only when the group changes. startList fills the visible rows. updateSelection
 * moves the cursor and scroll offset from input. handleTransition finishes menu open and close
 * steps and acts on the pending mode. drawItems renders the rows with markers and arrows. All
 * state is static and shared, so startList must run before the selection and drawing methods read
 * listRows.
 */

/**
 * Every member here is static, so all instances share the same sprite caches and menu state.
 */
    private static int[] intTableK;

    private static int[] currentList;
    /**
     * Set to 1 by startList; only then does updateSelection move scrollOffset.
     */
    private static int listMode;
    private static int labelId;
    /**
     * Row drawn first at the top of the list; drawItems starts from it and wraps around.
     */
    private static int firstRow;
    /**
     * Height of buttons[14]'s sprite at frame 8, refreshed by drawItems to place the side arrows
     * vertically.
     */
    private static int textHeight2;
    /**
     * Text width of buttons[14]'s sprite at frame 8, refreshed by drawItems to place the side
     * arrows horizontally.
     */
    private static int rowFrameWidth;

    private static boolean dialogOpen;
    /**
     * Marker phase; drawItems draws sprites[11] frame 60 plus twice this value.
     */
    private static int animFrame2;

    /**
     * Carries out the request stored for one slot. A load (bit 1) runs only when the slot is
     * empty: it loads and stores the sprite, clears bits 1, 2 and 4, and returns false. An update
     * or release (bit 2) is applied, slotRequestValues is zeroed, and it returns true; a hold (bit 4)
     * also returns true. A load bit on an already filled slot returns false and leaves the byte
     * untouched.
     */
    private static boolean updateSlot(int index, int group) {
        boolean handled = false;

        if ((slotRequests[group][index] & 1) != 0) {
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

                boolean flagA = (slotRequests[group][index] & 8) != 0;
                boolean flagB = (slotRequests[group][index] & 16) != 0;

                Sprite sprite = null;
                // Group 3 never loads from a resource, so its slot receives null here.
                if (group != 3) {
                    sprite = loadSpriteWithFlags(index, slotRequestValues[group][index], flagA, flagB);
                }

                int spriteMode = -1;
                // When the index appears in animTable[group], the group number is what is passed
                // to setAnimIndex.
                for (int i = 0, len = animTable[group].length; i < len; ++i) {
                    if (animTable[group][i] == index) {
                        spriteMode = group;
                        break;
                    }
                }

                if (spriteMode >= 0) {
                    sprite.setMode(spriteMode);
                }

                switch (group) {
                    case 0: sprites[index] = sprite; break;
                    case 1: backSprites[index] = sprite; break;
                    case 2: iconSprites[index] = sprite; break;
                    case 3: fontSprites[index] = sprite; break;
                    case 4: effectSprites[index] = sprite; break;
                }
            }

            // Mask 7 clears the load, update and hold bits but keeps option bits such as 8,
            // 16, 32 and 64. A load request for a slot that already holds its sprite is done too.
            slotRequests[group][index] &= ~0x7;
            return handled;
        } else if ((slotRequests[group][index] & 2) != 0) {
            // A value of 65535 (all 16 bits set) means release rather than update. setSlotState
            // mode 1 stores its request only for a filled slot.
            if ((slotRequestValues[group][index] & 0xFFFF) == 0xFFFF) {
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
                slotRequests[group][index] = 0;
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
                            case 0: has = sprites[index].hasPaletteImages(i); break;
                            case 1: has = backSprites[index].hasPaletteImages(i); break;
                            case 2: has = iconSprites[index].hasPaletteImages(i); break;
                            case 3: has = fontSprites[index].hasPaletteImages(i); break;
                            case 4: has = effectSprites[index].hasPaletteImages(i); break;
                        }
                        if (has) {
                            mask |= (1 << i);
                        } else if ((slotRequests[group][index] & 32) != 0) {
                        }
                    }
                }

                for (int i = 0; i < 16; ++i) {
                    if ((mask & slotRequestValues[group][index] & (1 << i)) != 0) {
                        switch (group) {
                            case 0: sprites[index].dropPaletteImages(i); break;
                            case 1: backSprites[index].dropPaletteImages(i); break;
                            case 2: iconSprites[index].dropPaletteImages(i); break;
                            case 3: fontSprites[index].dropPaletteImages(i); break;
                            case 4: effectSprites[index].dropPaletteImages(i); break;
                        }
                    }
                }

                slotRequests[group][index] &= ~2;
            }

            // Zeroed after either branch so the next request starts from a clean value.
            slotRequestValues[group][index] = 0;
            handled = true;
        } else if ((slotRequests[group][index] & 4) != 0) {
            handled = true;
        }

        return handled;
    }


    /**
     * Queues a release (value 65535, mode 1) for every slot without bits 4 or 64. Group 0 covers
     * only its first 9 slots, while findActiveSlot and countPendingLoads scan 28. Empty slots are
     * skipped by setSlotState, which also drops any pending load on them.
     */
    private static void queueSlotReleases() {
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
                if ((slotRequests[i][j] & (4 + 64)) == 0) {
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
            if ((slotRequests[group][slot] & 1) != 0) {
                slotRequests[group][slot] = 0;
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
        slotRequests[group][slot] = (byte) ((1 << mode) | extra);
        slotRequestValues[group][slot] = (short) value;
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
            if ((slotRequests[group][i] & 3) != 0) return i;
        }
        return -1;
    }

    /**
     * Counts pending loads (bit 1) across all five groups, using the same per-group sizes as
     * findActiveSlot.
     */
    private static int countPendingLoads() {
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
                if ((slotRequests[g][i] & 1) != 0) ++count;
            }
        }
        return count;
    }

    /**
     * Rebuilds the rows from list. It drops 106 or 83 depending on saveExists, 63 unless
     * Ui.isOptionEnabled, and 66 unless Ui.isExtraEnabled. visible sets how many rows fit, and
     * listRows must have room for every kept item. Selection and scroll start at the top, and
     * the cached text sizes and scroll offset are reset.
     */
    private static void startList(int[] list, int visible) {
        buttons[44].setFrame(48, -1);
        buttons[43].setFrame(49, -1);
        currentList = list;
        listRowCount = 0;
        listMode = 1;

        for (int i = 0; i < list.length; ++i) {
            if ((saveExists ? list[i] != 106 : list[i] != 83)
                    && (Ui.isOptionEnabled() || list[i] != 63)
                    && (Ui.isExtraEnabled() || list[i] != 66)) {
                listRows[listRowCount++] = list[i];
            }
        }

        firstRow = 0;
        visibleRows = visible;
        selectedIndex = 0;
        lastSelected = 0;

        buttons[0].setFrame(3 + screenOffsets[stateId], 1);
        buttons[14].setFrame(2, -1);
        listRowHeight = sprites[24].getHeight();

        // Keeps the selection within the rows and scrolls so it is the last visible row. Example:
        // selection 5 with 4 visible rows gives first row 5 - 3 = 2.
        if (selectedIndex > listRowCount) {
            selectedIndex = 0;
        }
        if (selectedIndex > visibleRows - 1) {
            firstRow = selectedIndex - (visibleRows - 1);
        }

        rowFrameWidth = 0;
        textHeight2 = 0;
        scrollOffset = 0;
    }

    /**
     * Removes a matching row by copying each later entry one place down, then shrinks listRowCount
     * and reclamps the selection and scroll. The copy reads listRows[listRowCount] on the last
     * pass, so the array needs a spare entry past the rows. If the item is absent, nothing
     * changes.
     */
    private static void removeItem(int item) {
        boolean found = false;
        for (int i = 0; i < listRowCount; ++i) {
            if (listRows[i] == item) {
                listRows[i] |= -2147483648;
                found = true;
            }
            if (found) {
                listRows[i] = listRows[i + 1];
            }
        }
        if (found) {
            --listRowCount;
            if (selectedIndex >= listRowCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleRows - 1) {
                firstRow = selectedIndex - (visibleRows - 1);
            }
        }
    }
    /**
     * On the pause menu (state 11) left and right put up the tab list with the tab before or after
     * pageTab highlighted (wrapping round the five), and state 11 then builds that tab's page;
     * otherwise the list moves as updateSelection moves it.
     */
    private static void updateMenu() {
        if (stateId == 11 && (isPressedPrev(3) || isPressedPrev(10) || isPressedPrev(4) || isPressedPrev(12))) {
            int step = isPressedPrev(3) || isPressedPrev(10) ? tabItems.length - 1 : 1;
            startList(tabItems, 5);
            selectedIndex = (pageTab + step) % tabItems.length;
            return;
        }
        updateSelection();
    }

    /**
     * Advances the button animations, then reads one key unless a transition is running. Keys 1 or
     * 8 move up and 2 or 14 move down, within 0 to listRowCount - 1. Keys 18, 5 or 11 confirm the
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

        int confirmed = -1;
        int input = highestPressedPrev();

        if (input == 1 || input == 8) {
            if (selectedIndex > 0) {
                --selectedIndex;
            }
        } else if (input == 2 || input == 14) {
            if (selectedIndex < listRowCount - 1) {
                ++selectedIndex;
            }
        }

        if (input == 18 || input == 5 || input == 11) {
            confirmed = selectedIndex;
        }

        // Passes only when bit 31 is clear, so confirming a disabled row does nothing.
        if (confirmed >= 0 && (listRows[confirmed] & 0x80000000) != Integer.MIN_VALUE) {
            selectedIndex = confirmed;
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
        if (listRowCount <= visibleRows) return;

        if (listMode == 1) {
            // Each step moves one 26 pixel row, matching the row pitch in drawItems. The bound is
            // tested on the index already moved above, so a step that lands on the first or last
            // row leaves the offset unchanged.
            if (input == 1 || input == 8) {
                if (selectedIndex > 0) {
                    scrollOffset += 26;
                }
            } else if (input == 2 || input == 14) {
                if (selectedIndex < listRowCount - 1) {
                    scrollOffset -= 26;
                }
            }
            needsRedraw = true;
        }
    }

    /**
     * A non-zero mode with no transition starts a closing one. Opening and closing each finish
     * within a single call, leaving menuStep at 300 or 0. After closing, mode 4 requests
     * nextState, mode 1 requests state 4, and modes 2 and 3 open or close the dialog (dialogActive) and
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
                dialogActive = true;
                menuDirection = 1;
            } else if (mode == 3) {
                dialogActive = false;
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
        if (stateId != 6 && stateId != 36 && stateId != 8) {
            if (stateId == 11 || stateId == 12 || stateId == 13 || subMode == 6 || subMode == 7) {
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
        int offsetPass = 0;
        if ((flags2 & 2) != 0) {
            offsetPass = 1;
        }

        int baseX = x;
        int baseY = y;

        if ((flags1 & 2) == 2) {
            // Rows are 26 apart, so starting half a row higher per extra row centers the block on
            // y. Example: 4 visible rows sit at y - 39, y - 13, y + 13 and y + 39.
            baseY = y - ((listRowCount < visibleRows ? listRowCount : visibleRows) - 1) * 13;
        }

        if (stateId == 36) {
            baseY += scrollOffset;
        }

        int topY = baseY;

        if ((flags2 & 1) == 1) {
            textHeight2 = buttons[14].getSprite().heightOf(8);
            rowFrameWidth = buttons[14].getSprite().widthOf(8);
        } else {
            rowFrameWidth = buttons[14].getSprite().widthOf(8);
            textHeight2 = sprites[24].getHeight();
        }

        setClip(0, 0, 128, 149);

        for (int i = 0; i < listRowCount; ++i) {
            // Rows start at firstRow and wrap, and every row is drawn, not only visibleRows of them.
            // Example: 5 rows with firstRow 2 give 2, 3, 4, 0, 1. An empty list skips the loop,
            // so the modulo never divides by 0.
            int idx = (firstRow + i) % listRowCount;
            if ((flags2 & 8) == 8) {
                baseX = x;
            }
            if (idx >= 0) {
                String text;
                if (currentList != null) {
                    text = resolveText(listRows[idx] & 0x0FFFFFFF);
                } else {
                    // Without a menu list, each row shows the labelId text followed by its
                    // one-based number.
                    text = resolveText(labelId) + " " + (idx + 1);
                }

                if ((listRows[idx] & 0x0FFFFFFF) == 75 && stateId == 6) {
                    text = "Conversations";
                }

                if ((flags2 & 64) != 64 && (listRows[idx] & 1073741824) != 1073741824) {
                    text = text.toUpperCase();
                }

                sprites[24].setText(text);
                // Read right after setText so the width belongs to this row's text. Markers use it
                // to sit left of centered text.
                int textWidth = Sprite.textWidth();

                // Disabled rows are checked first, then the selected row (compared by its
                // unwrapped position i + firstRow), then the rest. Within each case a flags3
                // field overrides the default frame. Example: flags3 0x05000000 on a selected
                // plain row gives frame 4.
                if ((listRows[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    if ((flags2 & 2) == 2) {
                        sprites[24].setFrame(offsetPass != 0 ? 8 : 2);
                    } else if ((flags3 & 983040) != 0) {
                        sprites[24].setFrame(((flags3 & 983040) / 65536) - 1);
                    } else {
                        sprites[24].setFrame(2);
                    }
                } else if (i + firstRow == selectedIndex) {
                    if ((listRows[idx] & 1073741824) == 1073741824) {
                        sprites[24].setFrame(3);
                    } else if ((flags2 & 2) == 2) {
                        sprites[24].setFrame(offsetPass != 0 ? 6 : 7);
                    } else if ((listRows[idx] & 536870912) == 536870912) {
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
                    if ((listRows[idx] & 1073741824) == 1073741824) {
                        sprites[24].setFrame(3);
                    } else if ((flags2 & 2) == 2) {
                        sprites[24].setFrame(offsetPass != 0 ? 8 : 9);
                    } else if ((listRows[idx] & 536870912) == 536870912) {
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
                    baseY += listRowHeight >> 1;
                }

                if ((listRows[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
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
                    if (i + firstRow == selectedIndex) {
                        int arrowX = 0;
                        if ((flags2 & 1) == 1) {
                            // While buttons[39] reports finished, static frames 19 and 20 are drawn
                            // instead. Otherwise the two buttons are moved beside the row and
                            // drawn.
                            if (buttons[39].finished()) {
                                // Side arrows are placed from the text width. A width of 100 puts
                                // the left one at 64 - 50 + 18 = 32 and the right one at 64 + 50 -
                                // 45 = 69, both 10 plus half the text height above the row.
                                arrowX = 64 - (rowFrameWidth >> 1) + 18;
                                int iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                                sprites[22].draw(graphics, 19, arrowX, iconY, 0);

                                arrowX = 64 + (rowFrameWidth >> 1) - 45;
                                iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                                sprites[22].draw(graphics, 20, arrowX, iconY, 0);
                            } else {
                                arrowX = 64 - (rowFrameWidth >> 1) + 18;
                                int iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                                buttons[39].setPosition(arrowX, iconY);

                                arrowX = 64 + (rowFrameWidth >> 1) - 45;
                                iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                                buttons[40].setPosition(arrowX, iconY);

                                buttons[39].draw();
                                buttons[40].draw();
                            }
                        }

                        if ((flags2 & 4) == 4) {
                            sprites[11].draw(graphics, 60 + (animFrame2 << 1), baseX, baseY, 0);
                        }

                        if ((flags2 & 16) == 16) {
                            // With only one row, the marker uses fixed frame 59 instead of the
                            // animated frame.
                            sprites[11].draw(graphics, (listRowCount > 1) ? (60 + (animFrame2 << 1)) : 59, 64, baseY, 0);
                        }

                        if ((flags2 & 8) == 8) {
                            if ((flags1 & 1) == 1) {
                                sprites[11].draw(graphics, ((listRows[idx] & 536870912) == 536870912) ? 6 : 5, baseX - (textWidth >> 1) - 10, baseY, 0);
                            } else if ((flags1 & 4) == 4) {
                                // With flags1 bit 4, the marker is drawn 5 pixels in and the text
                                // starts 15 pixels right of the row's x. flags2 bit 8 resets baseX
                                // for each row.
                                baseX += 5;
                                sprites[11].draw(graphics, ((listRows[idx] & 536870912) == 536870912) ? 6 : 5, baseX, baseY, 0);
                                baseX += 10;
                            }
                        }
                    } else {
                        if ((flags2 & 1) == 1) {
                            int arrowX = 64 - (rowFrameWidth >> 1) + 18;
                            int iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                            sprites[22].draw(graphics, 19, arrowX, iconY, 0);

                            arrowX = 64 + (rowFrameWidth >> 1) - 45;
                            iconY = baseY - 9 - (1 + (textHeight2 >> 1));
                            sprites[22].draw(graphics, 20, arrowX, iconY, 0);
                        }

                        if ((flags2 & 8) == 8) {
                            if ((flags1 & 1) == 1) {
                                sprites[11].draw(graphics, ((listRows[idx] & 536870912) == 536870912) ? 6 : 5, baseX - (textWidth >> 1) - 10, baseY, 0);
                            } else if ((flags1 & 4) == 4) {
                                baseX += 5;
                                sprites[11].draw(graphics, ((listRows[idx] & 536870912) == 536870912) ? 6 : 5, baseX, baseY, 0);
                                baseX += 10;
                            }
                        }
                    }
                }

                // Special rows other than item 66 get images[1] drawn 8 pixels above the row.
                if ((listRows[idx] & 1073741824) == 1073741824 && (listRows[idx] & 268435455) != 66) {
                    Ui.draw(graphics, images[1], baseY - 8);
                }

                if ((flags1 & 16) == 16) {
                    baseY -= listRowHeight >> 1;
                }

                sprites[25].drawString(
                        graphics,
                        text,
                        baseX + (offsetPass != 0 ? 1 : 0),
                        (baseY + (offsetPass != 0 ? 1 : 0)) - 2,
                        flags1
                );
            }

            // with flag 2 each row is drawn twice: first offset by one pixel, then in place
            if (offsetPass != 0) {
                offsetPass = 0;
                --i;
            } else {
                if ((flags2 & 2) == 2) {
                    offsetPass = 1;
                }
                // Rows are 26 pixels apart; the offset pass skips this step so both passes share
                // one row.
                baseY += 26;
            }
        }

        setClip(0, 0, 128, 149);

        // After the loop, baseY is one row past the last, so baseY - 26 is the last row. The down
        // arrow goes below it when the selection is not last and there are more than 2 rows.
        if (selectedIndex != listRowCount - 1 && listRowCount > 2) {
            int arrowY = (baseY - 26) - 10 + sprites[22].heightOf(20);
            buttons[43].setPosition(64, arrowY);
            buttons[43].draw();
        }

        // The up arrow goes above the first row's position when the selection is not first and
        // there are more than 2 rows.
        if (selectedIndex != 0 && listRowCount > 2) {
            int arrowY = topY - 6 - sprites[22].heightOf(20);
            buttons[44].setPosition(64, arrowY);
            buttons[44].draw();
        }

        if ((flags2 & 32) == 32) {
            return;
        }
    }

/*
 * Draws and drives a modal dialog and menu layer for a 128-pixel-wide MIDP canvas, keeping every
 * piece of state in static fields that all methods share. Input helpers map key state onto button
 * animations and onto the option stored in highlightedOption, and the drawing helpers read that same field
 * to highlight the matching button. Text is resolved through resolveText, wrapped and measured
 * with the bitmap sprite fonts, and painted through the shared graphics field. resetGameState
 * rebuilds the per-game tables and counters. The drawing methods assume that graphics, sprites,
 * buttons and tabsUnlocked have already been filled in.
 */

/**
 * Every field and method is static, so all instances share one set of dialog, menu and game state.
 */
    private static boolean menuHeld;
    private static int[] auxTable;

    private static boolean refreshPending;

    private static String currentTitle;
    /**
     * Outcome of the yes/no dialog: run() leaves it at 1 or 0 for the two choices and 2 for
     * cancel, and the main menu acts on phase 1.
     */
    private static int dialogPhase;
    private static int highlightedOption;
    private static boolean tallPanel;

    /**
     * Focus index from startPrompt; while it is not -1, showPrompt skips the extra animation.
     */
    private static int focusIndex;
    public static int baseIndex;
    private static int cursorIndex;

    /**
     * Phase cycle of state 7: 0 shows the current line, 1 waits out delayB and then delayA, 2 lets
     * the player pick an option, and 3 waits again before returning to 0.
     */
    private static int menuMode;

    /**
     * 700 ms countdown started when a result page is loaded while isHoldingKey is set. When it
     * expires, playMusic(16, false) is called.
     */
    private static int delayTimer;
    
    /**
     * Text ids read from column 4 of the current page, one per option.
     */

    private static int[] itemIds;
    /**
     * Focused entry in list 4; loadObjects swaps it for the rebuilt entry with the same id.
     */
    private static Actor2 currentMenu2;
    /**
     * Masks for which hasBonusWidth and hasBonusHeight only ever test kinds 0, 3 and 5.
     */
    private static int bonusWidth;
    private static int bonusHeight;
    /**
     * Row of layoutTable made active by a command-121 row whose mode is 1 or -1. The previous
     * active row is released first when this is 0 or more.
     */
    static int activeSlot;
    private static int hintTarget;
    private static boolean skipActorStop;
    public static boolean autoAdvance;
    private static String currentName;
    /**
     * Up to 10 recent lines, with entry 0 the newest. choiceValues holds a parallel pair for each
     * line: a tint code and a flag.
     */
    private static String[] historyLines;
    private static int[][] choiceValues;
    public static int bonusFlag;
    public static int difficulty3;
    /**
     * Eight ints read from bytes 57 to 88 of "VAMP23", only when the array already exists.
     */
    public static int[] stats;
    /**
     * Meter position that eases towards bonusMeterTarget, which is clamped to 0..100.
     */
    private static int bonusMeterX;
    private static int bonusMeterTarget;
  /**
   * Set once the head entry's timer drops to zero or below, and it blocks the preview request in
   * updateActionQueue.
   */

    private static boolean effectsOff;
    private static int[] itemBottoms;
    /**
     * Text table for addStringRef, which needs at least 300 entries. resetState sets it to null,
     * and addStringRef would then throw NullPointerException until a new array is assigned.
     */
    /**
     * Up to 300 strings, one per "VAMP23ST" record; null makes saveRecords do nothing.
     */

	
	
	/**
	 * labels[0] and labels[1] replace the table texts for the two cost lines of scene 0.
	 */
    public static String[] labels;
    public static boolean eventFlag;
    private static int overlayMask;
    private static int counterStat;
    private static int counterMode;
  /**
   * Counts how many slot columns of the head queue row have been shown, from 0 to 5; column 5 +
   * queueColumn is the next one.
   */

    private static int queueColumn;
    private static int menuDepth;
    /**
     * Seven flags from bytes 89 to 95; if this array is null the read throws, the catch swallows
     * it, and every field after it keeps its old value.
     */

    private static int coins;
    private static int dragEnd;
    public static int stageNumber;
    private static boolean stageFlag;
    /**
     * Used as a bit set: setFlag ORs bits 0 to 7 into it, and saveGame stores all 32 bits
     * big-endian at bytes 8 to 11.
     */

    private static int rewardFlags;
  /**
   * Counts widgets inserted into list 4 by createWidget, and is shown as the number in the row-0
   * badge.
   */
    private static int badgeCount;

    /**
     * Checks leftSoftKey and rightSoftKey against fixed values in a fixed order, and only the first
     * matching branch that reaches a return decides the result. While isHeldPrev reports the
     * control, the button shows its held animation and the method returns -1. A reported press
     * calls startSound and then returns leftSoftKey or rightSoftKey only if that value still matches
     * afterwards, because startSound may change them. With no press, the button falls back to its
     * idle animation.
     */
    private static int pollSoftKeys() {
        if (leftSoftKey == -2) {
            if (isHeldPrev(19)) {
                // The animation is set only when it differs, so holding the control does not
                // restart the animation on every poll.
                if (buttons[19].frame() != 15) {
                    buttons[19].setAnimation(15, -1);
                }
                return -1;
            } else if (isPressedPrev(19)) {
                // When skipActorStop is set, actors keep running; otherwise stopAll runs only in
                // menu mode 2 before the menu opens.
                if (!skipActorStop && menuMode == 2) {
                    Actor.stopAll();
                }
                startSound(39);
                if (leftSoftKey == -2) {
                    return leftSoftKey;
                }
                if (rightSoftKey == -2) {
                    return rightSoftKey;
                }
            } else if (menuDepth != 1) {
                buttons[19].setAnimation(12, -1);
            }
        }
        if (leftSoftKey == 2) {
            if (isHeldPrev(19)) {
                if (buttons[19].frame() != 17) {
                    buttons[19].setAnimation(17, -1);
                }
                return -1;
            } else if (isPressedPrev(19)) {
                startSound(38);
                if (leftSoftKey == 2) {
                    return leftSoftKey;
                }
                if (rightSoftKey == 2) {
                    return rightSoftKey;
                }
            } else {
                buttons[19].setAnimation(14, -1);
            }
        }
        if (rightSoftKey == 5) {
            if (isHeldPrev(18)) {
                if (buttons[21].frame() != 19) {
                    buttons[21].setAnimation(19, -1);
                }
                return -1;
            } else if (isPressedPrev(18)) {
                startSound(39);
                menuHeld = false;
                if (leftSoftKey == 5) {
                    return leftSoftKey;
                }
                if (rightSoftKey == 5) {
                    return rightSoftKey;
                }
            } else {
                buttons[21].setAnimation(18, -1);
            }
        }
        if (leftSoftKey == -4) {
            if (isHeldPrev(19)) {
                if (buttons[21].frame() != 17) {
                    buttons[21].setAnimation(17, -1);
                }
                return -1;
            } else if (isPressedPrev(19)) {
                startSound(38);
                if (leftSoftKey == -4) {
                    return leftSoftKey;
                }
                if (rightSoftKey == -4) {
                    return rightSoftKey;
                }
            } else {
                buttons[21].setAnimation(14, -1);
            }
        }
        if (rightSoftKey == -3) {
            if (isHeldPrev(12) || isHeldPrev(4)) {
                if (buttons[19].frame() != 41) {
                    buttons[19].setAnimation(41, -1);
                }
                return -1;
            } else if (isPressedPrev(12) || isPressedPrev(4)) {
                startSound(39);
                if (leftSoftKey == -3) {
                    return leftSoftKey;
                }
                if (rightSoftKey == -3) {
                    return rightSoftKey;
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
        sprites[25].setText(currentName);

        needsRedraw = true;
    }

    /**
     * Like setStatusText, but stores the text id, resolves it through resolveText and restarts
     * dialogPhase at 0 with the dialog marked closed.
     */
    private static void setStatusId(final int statusId) {
        dialogType = 1;
        dialogOpen = false;
        dialogId = statusId;
        currentTitle = resolveText(dialogId);
        dialogPhase = 0;
        currentName = sprites[25].wrapText(currentTitle, 86);
        sprites[25].setText(currentName);

        needsRedraw = true;
    }

    /**
     * Resolves a text id in three ranges. -1 gives a fixed fallback, values below -1 index labels
     * by their negation (for example -5 reads labels[5]), and values from 0 upward go to
     * readString.
     */
    public static final String resolveText(final int textId) {
        if (textId == -1) {
            return "Error";
        } else if (textId < -1) {
            return labels[-textId];
        } else {
            return readString(textId);
        }
    }

    static String getText(final int textId) {
        return resolveText(textId);
    }

    /**
     * A cell is 9 pixels wide, so cell 3 starts at pixel 27.
     */
    public static final int tileToPixel(final int x) {
        return (x * 9);
    }

    /**
     * Integer division truncates toward zero: pixels 18 to 26 map to cell 2, and -1 to -8 also map
     * to cell 0.
     */
    public static final int gridIndex(final int x) {
        return x / 9;
    }

    /**
     * Null text is laid out as an empty string, so callers always get a line table back.
     */
    private static short[] layoutText(final Sprite sprite, final String text, final int width) {
        return (text != null) ? sprite.layoutLines(text, width) : sprite.layoutLines("", width);
    }

    private static void computeLineBreaks(final Sprite sprite, final String text, final int width) {
        layoutText(sprite, text, width);
    }

    /**
     * Allocates the 8 counters on first use and zeroes them on every call.
     */
    private static void resetCounters() {
        if (stats == null) {
            stats = new int[8];
            // saveGame writes these counters (bytes 57 to 88) as inventoryCounts.
            inventoryCounts = stats;
        }
        for (int i = 0; i < 8; ++i) {
            stats[i] = 0;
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

    private static String wrapText(final Sprite sprite, final String text, final int width) {
        return wrapLines(sprite, text, width);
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
    private static void drawMark(final int stringIndex, final int x0, final int y0, final boolean center) {
        if (center) {
            drawNamedText(stringIndex, x0, y0, 2);
        } else {
            drawNamedText(stringIndex, x0, y0, 3);
        }
    }

    private static void drawNamedText(final int stringIndex, final int x0, final int y0, final int align) {
        drawDialogBox(resolveText(stringIndex), x0, y0, align);
    }

    /**
     * Draws a speech box whose tail points at (x0, y0). Align 2 or 3 gives a box framed with
     * border tiles, and any other value gives a rounded bubble. Anchors off the left, right or top
     * of the 128-pixel screen draw nothing.
     */
    private static void drawDialogBox(final String text, int x0, final int y0, int align) {
        String str = "";

        if ((y0 < 0) || (x0 < 0) || (x0 > 128)) {
            return;
        }

        try {
            sprites[23].setText(text);
            // The measured size is padded by 2 pixels in width and trimmed by 6 in height before
            // the layout below uses it.
            int width = Sprite.textWidth() + 2;
            int height = Sprite.getTextHeight() - 6;

            // Boxes are at least 50 pixels wide. Text wider than 120 is rewrapped at 120 and
            // measured again, and text in between is left unwrapped.
            if (width < 50) {
                width = 50;
                str = text;
            } else if (width > 120) {
                str = sprites[23].wrapText(text, 120);
                sprites[23].setText(str);
                width = Sprite.textWidth() + 2;
                height = Sprite.getTextHeight() - 6;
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
                final int tw = sprites[11].heightOf(69);
                int left = x0 - (width >> 1) + dx;
                int lastTileX = 0;

                if ((y - (tw + height)) < 5) {
                    y = (tw + height) + 5;
                }

                // Frames 69 and 71 are the top corners and 70 the top edge. 76 is the left edge
                // and 72 the right edge. 75 and 73 are the bottom corners and 74 the bottom edge.
                sprites[11].draw(graphics, 69, left - tw, y - (tw + height), 0);

                for (int x = left; x < (left + width); x += tw) {
                    sprites[11].draw(graphics, 70, x, y - (tw + height), 0);
                    lastTileX = x;
                }

                sprites[11].draw(graphics, 71, lastTileX + tw, y - (tw + height), 0);

                graphics.setColor(16777215);
                fillRectOnScreen(left, y - height, lastTileX - left + tw, height);

                for (int yy = y - height; yy < y; yy += tw) {
                    sprites[11].draw(graphics, 76, left - tw, yy, 0);
                }

                sprites[11].draw(graphics, 75, left - tw, y, 0);

                for (int x = left; x < (left + width); x += tw) {
                    sprites[11].draw(graphics, 74, x, y, 0);
                }

                sprites[11].draw(graphics, 73, lastTileX + tw, y, 0);

                for (int yy = y - height; yy < y; yy += tw) {
                    sprites[11].draw(graphics, 72, lastTileX + tw, yy, 0);
                }
            }

            if ((align == 2) && ((x0 - 8) + (width >> 1) < x0)) {
                align = 3;
            }

            // Near the left edge the bubble tail is drawn mirrored with transform 1 at x0+5
            // instead of x0-5.
            if (align == 1) {
                if ((x0 - 5) <= 10) {
                    sprites[11].draw(graphics, 36, x0 - (-5), y, 1);
                } else {
                    sprites[11].draw(graphics, 36, x0 - 5, y, 0);
                }
            }

            // Frames 67 and 68 are the tails for align 2 and 3. Each sits 8 pixels inside the
            // right half of the box and half a border tile below it.
            if (align == 2) {
                final int tw = sprites[11].widthOf(67);
                final int mw = sprites[11].heightOf(69);
                sprites[11].draw(graphics, 67, x0 - 8 + (width >> 1) - tw, y + (mw >> 1), 0);
            } else if (align == 3) {
                final int tw = sprites[11].widthOf(68);
                final int mw = sprites[11].heightOf(69);
                sprites[11].draw(graphics, 68, x0 - 8 + (width >> 1) - tw, y + (mw >> 1), 0);
            }

            // str still holds the initial empty literal only when no rewrap happened, so the
            // original text is drawn.
            if (str == "") {
                str = text;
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
        resumeMusic = false;
        currentMusic = -1;
        letterboxPhase = 0;
        queueColumn = 0;
        delayTimer = 0;

        // Slot 0 gets the text for id 604 and slot 1 is empty. resolveText reads the other slots
        // for ids below -1.
        if (labels == null) {
            labels = new String[300];
            labels[0] = resolveText(604);
            labels[1] = "";
        }

        Actor2.slotValues[7] = 0;

        initialized = true;

        resetCounters();

        Actor2.resetAll();
        historyLines = new String[10];
        choiceValues = new int[10][2];
        Actor2.clearList(4);
        Actor2.clearList(5);
        Actor2.clearList(6);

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
        Actor2.lockTimer = -1;
        Actor2.targetIndex = -1;
        Actor2.lockA = -1;
        Actor2.lockB = -1;
        pauseRequested2 = false;

        // tabsUnlocked is not allocated here and must already hold at least 7 entries.
        for (int i = 0; i < 7; ++i) {
            tabsUnlocked[i] = false;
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

        rewardFlags = 0;

        coins = -1;
        dragEnd = -1;
        bonusSetMask = 0;
        bonusY = 0;
        bonusWidth = 0;
        bonusHeight = 0;

        badgeCount = 0;
        counterStat = 0;
        counterTarget = 0;
        counterMode = 0;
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
            title = resolveText(titleId);
        }
        showDialogFull(confirmMsg, title, confirmLabel, cancelLabel, bodyId, selected);
    }

    /**
     * The first argument becomes the body text and the second the heading, and the dialog has no
     * option buttons.
     */
    private static void showDialog(final String message, final String title) {
        showDialogFull(message, title, null, null, -1, -1);
    }

    /**
     * Arguments are positional: the message is the body, title becomes the heading, and
     * confirmLabel and cancelLabel become the left and right option buttons. tallPanel is cleared first so
     * the frame uses the short 88-pixel layout.
     */
    private static void showDialogFull(final String message, final String title, final String confirmLabel,
                                       final String cancelLabel, final int bodyId, final int selected) {
        tallPanel = false;

        // Matches drawDialogFrame's left inset: 4 without options and 16 with them.
        final int dx = ((confirmLabel == null) & (cancelLabel == null)) ? 4 : 16;

        drawDialogFrame(title, confirmLabel, cancelLabel);

        String wrapped = sprites[23].wrapText(message, 112);

        // With no body id and no selection, the body is centred at y 51 + 63/2 = 82; otherwise it
        // is top-anchored at y 53 to leave room below.
        if ((selected < 0) && (bodyId < 0)) {
            drawText(23, 0, wrapped, 65, 51 + (63 + (tallPanel ? 36 : 0)) / 2, 3);
        } else {
            drawText(23, 0, wrapped, 65, 53, 17);
        }

        // The detail line joins text 443 with text bodyId+258, so body id 2 reads id 260.
        if (bodyId >= 0) {
            final String detail = resolveText(bodyId + 258);
            drawText(23, 2, resolveText(443) + detail, dx + 3 + 1, 100, 20);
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
                    sprites[11].draw(graphics, 17, 24, 105, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints the dialog panel in three bands: outer fill, a 16-pixel header bar, and a body 63
     * pixels tall, or 99 while tallPanel is set. Panels with no options are 120 wide from x 4, and
     * panels with options are 96 wide from x 16. isSpecialState switches every colour to an
     * alternative palette.
     */
    private static void drawDialogFrame(final String title, final String option1, final String option2) {

        final int dx = ((option1 == null) & (option2 == null)) ? 4 : 16;
        // Centres the panel in a 149-pixel-tall area: (149 - 88) / 2 = 30 normally and (149 - 124)
        // / 2 = 12 while tallPanel is set.
        final int dy = (149 - (88 + (tallPanel ? 36 : 0))) / 2;

        graphics.setColor(3872801);
        if (isSpecialState()) {
            graphics.setColor(1327897);
        }

        if ((option1 == null) & (option2 == null)) {
            fillRectOnScreen(dx, dy, 120, 88 + (tallPanel ? 36 : 0));
        } else {
            fillRectOnScreen(dx, dy, 96, 106 + (tallPanel ? 36 : 0));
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
        final int bodyY = ((dy + 18) + 1) + 2;
        graphics.setColor(15520197);
        if (isSpecialState()) {
            graphics.setColor(13238271);
        }

        if ((option1 == null) & (option2 == null)) {
            fillRectOnScreen(dx + 3, bodyY, 114, 63 + (tallPanel ? 36 : 0));
        } else {
            fillRectOnScreen(dx + 3, bodyY, 90, 63 + (tallPanel ? 36 : 0));
        }

        if (option1 != null) {
            // Left option: outlined when highlightedOption is 1, and drawn in the lighter colour while
            // isHeldPrev(5) or isHeldPrev(11) reports true.
            final int bx = dx + 7;

            graphics.setColor(5908531);
            if (isSpecialState()) {
                graphics.setColor(3107391);
            }
            if ((highlightedOption == 1) && (isHeldPrev(5) || isHeldPrev(11))) {
                graphics.setColor(15520197);
                if (isSpecialState()) {
                    graphics.setColor(37712);
                }
            }

            fillRectOnScreen(bx, bodyY + 65, 21, 12);

            if (highlightedOption == 1) {
                graphics.setColor(16777215);
                graphics.drawRect(bx, bodyY + 65, 21, 12);
            }

            drawText(23, 4, option1, (bx + 10) + 1, (bodyY + 65) + ((12 - sprites[23].getHeight()) / 2) + 2 - 1, 17);
        }

        if (option2 != null) {
            graphics.setColor(5908531);
            if (isSpecialState()) {
                graphics.setColor(3107391);
            }
            // Right option mirrors the left one. With dx 16 it sits at x 128 - 44 = 84, and it is
            // outlined when highlightedOption is 0.
            final int bx = (128 - (dx + 7 + 21));

            if ((highlightedOption == 0) && (isHeldPrev(5) || isHeldPrev(11))) {
                graphics.setColor(15520197);
                if (isSpecialState()) {
                    graphics.setColor(37712);
                }
            }

            fillRectOnScreen(bx, bodyY + 65, 21, 12);

            if (highlightedOption == 0) {
                graphics.setColor(16777215);
                graphics.drawRect(bx, bodyY + 65, 21, 12);
            }

            drawText(23, 4, option2, (bx + 10) + 1, (bodyY + 65) + ((12 - sprites[23].getHeight()) / 2) + 2 - 1, 17);
            tallPanel = false;
        }

        // Panels with no options get a black bar at y 139 to 149 with prompt text 439.
        if ((option1 == null) && (option2 == null)) {
            graphics.setColor(0);
            fillRectOnScreen(0, 139, 128, 10);
            // blinking prompt with a drop shadow
            if ((System.currentTimeMillis() & 0x200) != 0) {
                drawText(23, 0, resolveText(439), (screenWidth >> 1) + 1, 142, 17);
                drawText(23, 4, resolveText(439), (screenWidth >> 1), 141, 17);
            }
        }

        // The heading is drawn in upper case with palette 4 of font sprite 25.
        if (title != null) {
            sprites[25].setFrame(4);
            sprites[25].drawString(graphics, title.toUpperCase(), dx + 3 + 1, (dy + 6 + 1) + 1, 20);
        }
    }

    /**
     * Shows slot idx (0 to 7) in the tall layout. Text ids come in pairs from 8518, so idx 3 reads
     * title 8524 and description 8525. The font palette is reset even when idx is out of range.
     */
    private static void drawSlotPanel(final int idx) {
        sprites[23].setFrame(0);

        if ((idx < 0) || (idx >= 8)) {
            return;
        }

        // tallPanel is left set after this call, and later frames keep the tall layout until
        // showDialogFull clears it.
        tallPanel = true;
        drawDialogFrame(resolveText(8517), null, null);

        final int y = 34;
        drawText(23, 0, resolveText(8518 + (idx << 1)), 64, y, 17);
        drawText(23, 0, sprites[23].wrapText(resolveText(8518 + (idx << 1) + 1), 108), 64, y + 52, 3);
    }

    /**
     * Returns 1 when a confirm key selects the left option (highlightedOption 1) while accept is allowed,
     * and moves the highlight back to the right option. Returns 2 for the right option while
     * cancel is allowed, 3 for any other confirm press, and 0 when nothing is confirmed. Keys 5
     * and 11 confirm, and key 18 confirms only while rightSoftKey is above 0.
     */
    private static int handleMenuInput(final boolean accept, final boolean cancel) {
        if (isPressedPrev(5) || isPressedPrev(11) || (isPressedPrev(18) && (rightSoftKey > 0))) {
            if (accept && (highlightedOption == 1)) {
                highlightedOption = 0;
                return 1;
            }

            else if (cancel && (highlightedOption == 0)) {
                return 2;
            }
            return 3;
        }

        // The highlight moves only when both options are allowed; 1 - highlightedOption toggles it between
        // 0 and 1.
        if (accept && cancel) {
            if ((isPressedPrev(3) || isPressedPrev(10)) || (isPressedPrev(4) || isPressedPrev(12))) {
                if (accept && cancel) {
                    highlightedOption = 1 - highlightedOption;
                }
            }
        }
        return 0;
    }

    /**
     * Panels 3 and 4 use palette 1 and every other panel uses palette 0. panelMap turns the panel
     * number into an effectSprites index, and missing sprites are skipped.
     */
    public static void applyPanelPalette() {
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
            effectSprites[panelMap[activePanel]].setFrame(flashMode);
        }
    }

    /**
     * Copies the first three anchors into buttonPos as (x, y) pairs with y raised 65 pixels, so
     * buttonPos needs at least 6 entries. Further anchors are ignored.
     */
    private static void initButtonPositions() {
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

/*
 * Keeps the game's screen, menu and save state in static fields of one canvas class, and turns
 * that state into pixels and bytes. drawTabs first marks the tab that owns activePanel as
 * unlocked, then paints every unlocked tab and blinks the owning one. setFlag, resetState,
 * isSpecialState and addStringRef change or read the shared fields, and addStringRef parks text in
 * the labels table. saveItems and saveGame flatten actors and settings into big-endian byte
 * arrays. saveItems and the short path of saveGame hand their bytes to writeRecord at once, while
 * the full progress record and the actor record are copied into saveBuffer and itemsBuffer and
 * marked dirty instead.
 */

/**
 * All state is static, so every method here reads and writes the same fields whichever instance is
 * running. The methods here are static too and need no instance.
 */
    /**
     * While true, drawTabs never shows the highlighted tab style, so the active tab stays in the
     * plain style.
     */
    private static boolean blinkSuppressed;
    private static int[] offsets;
    private static int[] widths;
    private static int[] delays;
    private static int[] colors;
    private static int[] values;
    /**
     * Used as the base of the progress record when no reset applies; saveGame edits this array in
     * place, not a copy.
     */
    private static byte[] cachedSave;
    /**
     * Receives a copy of the full progress record. It must be at least as long as that record, or
     * arraycopy throws and the exception is swallowed.
     */
    private static byte[] saveBuffer;
    private static byte[] itemsBuffer;
    /**
     * Set to true each time saveGame fills saveBuffer.
     */
    private static boolean saveDirty;
    private static boolean itemsDirty;

    /*
     * Several names refer to the two pending records: the 450-byte progress record is
     * saveBuffer here, decodeBuffer at step 24 and recordData in states 8 and 35; the 4096-byte
     * actor record is itemsBuffer here, loadBuffer at step 24 and msRecordData in states 8 and 35.
     */
    static {
        saveBuffer = decodeBuffer = recordData = headerBytes;
        itemsBuffer = msRecordData = loadBuffer;
    }
    private static boolean tutorialDone;
    public static int tick;
    private static Actor2 selectedActor;
    private static int cameraX;
    private static int cameraY;
    static Actor2[] passiveActors;
    private static Actor2[] activeActors;
    static int chapter;
    /**
     * Three rows of 28 ints, which saveGame stores at bytes 113 to 448 of the progress record.
     */
    static int[][] slotData;
    private static boolean resetPending;
    private static int firstListCount;
    private static int secondListCount;
    private static int thirdListCount;
    public static int playTime;
    public static int[] inventoryCounts;
    /**
     * Grid of at least 30 by 10 ints. If it is still null, saveGame creates a zero-filled 30 by 10
     * grid, so a missing grid is saved as zeros.
     */
    private static int[][] mapFlags;
    private static int statValue;
    private static int statLimit;
    private static int statBonus;
    private static int elapsedTicks;
    private static boolean resetConfirmed;
    private static boolean forceReset;
    /**
     * Seven flags, one per menu tab. drawTabs sets the entry for the active panel's tab and draws
     * only true entries, and saveGame stores them at bytes 89 to 95.
     */
    /**
     * An x and y pair per tab: x minus 13 is the left edge of the label text, and y is the top of
     * the tab box.
     */
    private static int progress;
    private static boolean hardModeUnlocked;
    private static boolean stateFlag;
    private static int menuCursor;

    /**
     * Called by the loading screen after its tip panel: the district tabs (labels 448-454) are
     * painted over its background, the map once it is loaded, every frame, so the active tab
     * blinks.
     */
    private static void drawLoadingTabs() {
        screenGraphics = graphics;    // the tab painter's name for the frame's Graphics
        drawTabs();
    }

    // Draws the unlocked menu tabs; the tab of the active panel blinks.
    private static void drawTabs() {
        // Maps activePanel to the tab that owns it: 0-4 to tab 0, 5-7 to 1, 8-10 to 3, 11 and
        // 16-17 to 4, 12-13 to 5, 14 and 18 to 2, and 15 to 6. A value outside 0 to 18 gives -1,
        // so no tab blinks.
        int highlightedTab;
        if (activePanel >= 0 && activePanel <= 18) {
            if (activePanel <= 4) {
                highlightedTab = 0;
            } else if (activePanel <= 7) {
                highlightedTab = 1;
            } else if (activePanel <= 10) {
                highlightedTab = 3;
            } else if (activePanel <= 11) {
                highlightedTab = 4;
            } else if (activePanel <= 13) {
                highlightedTab = 5;
            } else if (activePanel <= 14 || activePanel == 18) {
                highlightedTab = 2;
            } else if (activePanel <= 15) {
                highlightedTab = 6;
            } else if (activePanel <= 17) {
                highlightedTab = 4;
            } else {
                highlightedTab = -1;
            }
        } else {
            highlightedTab = -1;
        }
        // Repeats the same mapping to unlock the owning tab, so showing a panel once makes its tab
        // visible from then on and keeps it in saveGame's tab bytes.
        if (activePanel >= 0 && activePanel <= 18) {
            if (activePanel <= 4) {
                tabsUnlocked[0] = true;
            } else if (activePanel <= 7) {
                tabsUnlocked[1] = true;
            } else if (activePanel <= 10) {
                tabsUnlocked[3] = true;
            } else if (activePanel <= 11) {
                tabsUnlocked[4] = true;
            } else if (activePanel <= 13) {
                tabsUnlocked[5] = true;
            } else if (activePanel <= 14 || activePanel == 18) {
                tabsUnlocked[2] = true;
            } else if (activePanel <= 15) {
                tabsUnlocked[6] = true;
            } else if (activePanel <= 17) {
                tabsUnlocked[4] = true;
            }
        }
        for (int tab = 0; tab < 7; tab++) {
            if (tabsUnlocked[tab]) {
                // Tab 6 also gets frame 4 of sprites[26] at the fixed point (455, 186), drawn
                // before its box.
                if (tab == 6) {
                    sprites[26].draw(screenGraphics, 4, 455, 186, 0);
                }
                int originX = tabPositions[tab][0] - 13;
                // Label ids run from 448 for tab 0 to 454 for tab 6.
                String label = resolveText(tab + 448);
                sprites[23].setText(label);
                // The width is read after setText on sprites[23], and the layout below uses it as
                // this label's width. Example: tabPositions[tab] = (100, 40) with width 50 gives
                // originX 87, a box from x 81 that is 57 wide, caps at x 87 and 137, and the label
                // centred at x 112, y 54.
                int textWidth = Sprite.textWidth();
                int barY = tabPositions[tab][1];
                int lineY = barY;
                screenGraphics.setColor(4331276);
                // The 25-pixel background box spans from 6 pixels left of the text to 1 pixel past
                // its right end.
                fillBox(originX - 6, barY, textWidth + 7, 25);
                // The 4-pixel strip starts one pixel below the top of the box.
                lineY++;
                // Bit 9 of the millisecond clock flips every 512 ms, so the owning tab switches
                // between the two styles with a period of about 1024 ms.
                if (tab == highlightedTab && (System.currentTimeMillis() & 512L) != 0L && !blinkSuppressed) {
                    sprites[26].draw(screenGraphics, 6, originX, barY, 0);
                    sprites[26].draw(screenGraphics, 8, originX + textWidth, barY, 0);
                } else {
                    sprites[26].draw(screenGraphics, 9, originX, barY, 0);
                    sprites[26].draw(screenGraphics, 10, originX + textWidth, barY, 0);
                }
                if (tab == highlightedTab && (System.currentTimeMillis() & 512L) != 0L && !blinkSuppressed) {
                    screenGraphics.setColor(6958617);
                    fillBox(originX - 6, lineY, textWidth + 7, 4);
                    screenGraphics.setColor(5645075);
                    drawHLine(screenGraphics, originX, lineY, textWidth, 0);
                } else {
                    screenGraphics.setColor(11088135);
                    fillBox(originX - 6, lineY, textWidth + 7, 4);
                    screenGraphics.setColor(9382410);
                    drawHLine(screenGraphics, originX, lineY, textWidth, 0);
                }
                // Moves past the strip and a 1-pixel gap to the 17-pixel label panel, whose top 2
                // rows get the second colour.
                lineY += 5;
                screenGraphics.setColor(16247225);
                fillBox(originX - 6, lineY, textWidth + 7, 17);
                screenGraphics.setColor(11640416);
                fillBox(originX - 6, lineY, textWidth + 7, 2);
                // The text is centred at originX + textWidth/2, 14 pixels below the top of the
                // box, with anchor value 3 and font argument 6 passed to drawText.
                drawText(23, 6, label, originX + (textWidth >> 1), barY + 2 + 12, 3);
            }
        }
    }

    /**
     * Sets bit index of rewardFlags for index 0 to 7. For any other value the mask is 0, so nothing
     * changes, and this method never clears a bit. Example: setFlag(3) ORs in 8, while setFlag(9)
     * leaves rewardFlags as it was.
     */
    private static void setFlag(int index) {
        int mask;
        if (index >= 0 && index < 8) {
            mask = 1 << index;
        } else {
            mask = 0;
        }

        rewardFlags |= mask;
    }

    /**
     * Puts the screen fields back to their start values before resetGameState runs. activeCode is
     * made to refer to the same array as gameLoadSteps, so later writes through either field are
     * seen through both.
     */
    private static void resetState() {
        screenId = 19;
        activePanel = -1;
        mode = 1;
        nextState = 14;
        activeCode = gameLoadSteps;
        stateFlag = false;
        bossActive = false;
        labels = null;
        resetGameState();
    }

    /**
     * True for stateId values 3, 6, 8, 10, 35, 36 and 38, and false for all others.
     */
    private static boolean isSpecialState() {
        switch (stateId) {
            case 3:
            case 6:
            case 8:
            case 10:
            case 35:
            case 36:
            case 38:
                return true;
            default:
                return false;
        }
    }

    // Ids in the text range are stored in a free label slot and returned as a negative slot index.
    private static int addStringRef(int id) {
        // Ids 1024 to 8191 are text ids. Any other value, negative ones included, is returned
        // unchanged, so a negative result means stored text unless the caller passed a negative
        // id.
        if (id >= 1024 && id <= 8191) {
            String text = resolveText(id);
            // Slots 0 and 1 are never used; the first slot that is null or holds an empty string
            // is taken. Example: id 2000, with slots 2 and 3 filled and slot 4 null, stores the
            // text in slot 4 and returns -4.
            for (int slot = 2; slot < 300; slot++) {
                if (labels[slot] == null || labels[slot].compareTo("") == 0) {
                    labels[slot] = text;
                    return -slot;
                }
            }
            // When slots 2 to 299 are all taken, the text is dropped and -299 is returned, which
            // refers to whatever slot 299 already holds.
            return -299;
        } else {
            return id;
        }
    }

    /**
     * Builds one byte record from every non-null entry of activeActors and then of passiveActors, in
     * array order, and hands it to writeRecord under the name VAMP23OD. No slot index or data
     * length is stored.
     */
    private static void saveItems() {
        try {
            // The first pass sizes the buffer exactly, so the second pass fills it with no growth.
            // Each activeActors entry takes 16 bytes for id, posX, posY and state, 1 byte for
            // active, and 4 per data int. Example: an entry with 3 data ints needs 16 + 1 + 12 =
            // 29 bytes.
            int size = 0;
            for (int slot = 0; slot < activeActors.length; slot++) {
                if (activeActors[slot] != null) {
                    size += 16;
                    size++;
                    if (activeActors[slot].attrs != null) {
                        size += activeActors[slot].attrs.length << 2;
                    }
                }
            }
            // passiveActors entries have no state or active field, so each takes 12 bytes plus 4 per
            // data int.
            for (int slot = 0; slot < passiveActors.length; slot++) {
                if (passiveActors[slot] != null) {
                    size += 12;
                    if (passiveActors[slot].attrs != null) {
                        size += passiveActors[slot].attrs.length << 2;
                    }
                }
            }
            byte[] data = new byte[size];
            int offset = 0;
            for (int slot = 0; slot < activeActors.length; slot++) {
                if (activeActors[slot] != null) {
                    // Ints are written big-endian, high byte first. After the byte cast, >> and
                    // >>> give the same low byte, so either shift works.
                    data[offset] = (byte) (activeActors[slot].id >> 24);
                    data[offset + 1] = (byte) (activeActors[slot].id >>> 16);
                    data[offset + 2] = (byte) (activeActors[slot].id >>> 8);
                    data[offset + 3] = (byte) activeActors[slot].id;
                    offset += 4;
                    data[offset] = (byte) (activeActors[slot].x >> 24);
                    data[offset + 1] = (byte) (activeActors[slot].x >>> 16);
                    data[offset + 2] = (byte) (activeActors[slot].x >>> 8);
                    data[offset + 3] = (byte) activeActors[slot].x;
                    offset += 4;
                    data[offset] = (byte) (activeActors[slot].y >> 24);
                    data[offset + 1] = (byte) (activeActors[slot].y >>> 16);
                    data[offset + 2] = (byte) (activeActors[slot].y >>> 8);
                    data[offset + 3] = (byte) activeActors[slot].y;
                    offset += 4;
                    data[offset] = (byte) (activeActors[slot].layer >> 24);
                    data[offset + 1] = (byte) (activeActors[slot].layer >>> 16);
                    data[offset + 2] = (byte) (activeActors[slot].layer >>> 8);
                    data[offset + 3] = (byte) activeActors[slot].layer;
                    offset += 4;
                    // The active flag is a single byte, 1 or 0.
                    data[offset] = (byte) (activeActors[slot].hidden ? 1 : 0);
                    offset++;
                    if (activeActors[slot].attrs != null) {
                        for (int k = 0; k < activeActors[slot].attrs.length; k++) {
                            data[offset] = (byte) (activeActors[slot].attrs[k] >> 24);
                            data[offset + 1] = (byte) (activeActors[slot].attrs[k] >>> 16);
                            data[offset + 2] = (byte) (activeActors[slot].attrs[k] >>> 8);
                            data[offset + 3] = (byte) activeActors[slot].attrs[k];
                            offset += 4;
                        }
                    }
                }
            }
            for (int slot = 0; slot < passiveActors.length; slot++) {
                if (passiveActors[slot] != null) {
                    data[offset] = (byte) (passiveActors[slot].id >> 24);
                    data[offset + 1] = (byte) (passiveActors[slot].id >>> 16);
                    data[offset + 2] = (byte) (passiveActors[slot].id >>> 8);
                    data[offset + 3] = (byte) passiveActors[slot].id;
                    offset += 4;
                    data[offset] = (byte) (passiveActors[slot].x >> 24);
                    data[offset + 1] = (byte) (passiveActors[slot].x >>> 16);
                    data[offset + 2] = (byte) (passiveActors[slot].x >>> 8);
                    data[offset + 3] = (byte) passiveActors[slot].x;
                    offset += 4;
                    data[offset] = (byte) (passiveActors[slot].y >> 24);
                    data[offset + 1] = (byte) (passiveActors[slot].y >>> 16);
                    data[offset + 2] = (byte) (passiveActors[slot].y >>> 8);
                    data[offset + 3] = (byte) passiveActors[slot].y;
                    offset += 4;
                    if (passiveActors[slot].attrs != null) {
                        for (int k = 0; k < passiveActors[slot].attrs.length; k++) {
                            data[offset] = (byte) (passiveActors[slot].attrs[k] >> 24);
                            data[offset + 1] = (byte) (passiveActors[slot].attrs[k] >>> 16);
                            data[offset + 2] = (byte) (passiveActors[slot].attrs[k] >>> 8);
                            data[offset + 3] = (byte) passiveActors[slot].attrs[k];
                            offset += 4;
                        }
                    }
                }
            }
            // Any exception, including one from writeRecord, is swallowed, so a failed save gives
            // the caller no sign.
            writeRecord("VAMP23OD", data);
        } catch (Exception e) {
        }
    }

    private static void save() {
        // the script saves set saveRequested: the save-exists flag, which saveGame writes as saveExists
        saveExists = saveRequested;
        saveGame();
    }

    /**
     * Writes the settings and progress record, then always rebuilds the actor record. The two
     * parts sit in separate try blocks, so an exception in the first does not stop the second.
     */
    private static void saveGame() {
        try {
            byte[] rec;
            // A confirmed reset or forceReset starts from a fresh, zeroed 450-byte record that
            // keeps only screenId at byte 12. Otherwise the cached record is edited in place, and
            // the stored record is read only when no cached one exists.
            if (resetPending && resetConfirmed || forceReset) {
                rec = new byte[450];
                rec[12] = (byte) screenId;
            } else if (cachedSave != null) {
                rec = cachedSave;
            } else {
                Object none = null;
                rec = readRecord("VAMP23");
            }
            // On every path, byte 0 is set to 1 and byte 7 to the sound option.
            rec[0] = 1;
            rec[7] = (byte) (soundEnabled ? 1 : 0);
            // Takes the short path when a reset applies or when stateId is anything but 4, 14 or
            // 35. resetConfirmed and forceReset are cleared here, and resetPending is left as it
            // is.
            if (resetPending && resetConfirmed || forceReset || stateId != 4 && stateId != 14 && stateId != 35) {
                // Only the options are written straight to the store.
                resetConfirmed = false;
                forceReset = false;
                rec[6] = (byte) (saveExists ? 1 : 0);
                // rewardFlags is stored big-endian across bytes 8 to 11.
                rec[8] = (byte) (rewardFlags >> 24);
                rec[9] = (byte) (rewardFlags >>> 16);
                rec[10] = (byte) (rewardFlags >>> 8);
                rec[11] = (byte) rewardFlags;
                writeRecord("VAMP23", rec);
            } else {
                // Full layout: byte 12 screenId, 13-16 progress, 17-20 playTime, 21 activePanel,
                // 22-33 the three stats, 34-49 cursor and camera, 50 baseIndex, 52-53 unlock
                // flags, 57-88 inventory, 89-95 tabs, 96-103 tool position, 104-106 single-byte
                // fields, 107-110 selected actor id, 111-112 chapter and stage, and 113-448
                // slotData. Single-byte fields keep only their low 8 bits, so an activePanel of -1
                // is stored as byte -1 (255 unsigned).
                // The names below are the writer's; loadSettings reads the same bytes back into
                // these fields, which play uses.
                progress = coins;
                playTime = difficulty3;
                statValue = counterStat;
                statLimit = counterTarget;
                statBonus = counterMode;
                cameraX = bonusWidth;
                cameraY = bonusHeight;
                hardModeUnlocked = bonusEnabled;
                tutorialDone = bonusUnlocked;
                menuCursor = badgeCount;
                selectedActor = currentMenu2;
                chapter = activeSlot;
                stageIndex = usedSlotCount;
                rec[12] = (byte) screenId;
                rec[13] = (byte) (progress >> 24);
                rec[14] = (byte) (progress >>> 16);
                rec[15] = (byte) (progress >>> 8);
                rec[16] = (byte) progress;
                rec[21] = (byte) activePanel;
                rec[111] = (byte) chapter;
                rec[112] = (byte) stageIndex;
                rec[52] = (byte) (hardModeUnlocked ? 1 : 0);
                rec[53] = (byte) (hintsOn ? 1 : 0);
                rec[6] = (byte) (saveExists ? 1 : 0);
                rec[8] = (byte) (rewardFlags >> 24);
                rec[9] = (byte) (rewardFlags >>> 16);
                rec[10] = (byte) (rewardFlags >>> 8);
                rec[11] = (byte) rewardFlags;
                rec[104] = (byte) (tutorialDone ? 1 : 0);
                rec[105] = (byte) (Actor2.frozen ? 1 : 0);
                rec[106] = (byte) menuCursor;
                // With no selected actor, all four bytes are -1, which joins back big-endian into
                // id -1.
                if (selectedActor != null) {
                    rec[107] = (byte) (selectedActor.id >> 24);
                    rec[108] = (byte) (selectedActor.id >>> 16);
                    rec[109] = (byte) (selectedActor.id >>> 8);
                    rec[110] = (byte) selectedActor.id;
                } else {
                    rec[107] = -1;
                    rec[108] = -1;
                    rec[109] = -1;
                    rec[110] = -1;
                }
                for (int tab = 0; tab < 7; tab++) {
                    rec[tab + 89] = (byte) (tabsUnlocked[tab] ? 1 : 0);
                }
                rec[22] = (byte) (statValue >> 24);
                rec[23] = (byte) (statValue >>> 16);
                rec[24] = (byte) (statValue >>> 8);
                rec[25] = (byte) statValue;
                rec[26] = (byte) (statLimit >> 24);
                rec[27] = (byte) (statLimit >>> 16);
                rec[28] = (byte) (statLimit >>> 8);
                rec[29] = (byte) statLimit;
                rec[30] = (byte) (statBonus >> 24);
                rec[31] = (byte) (statBonus >>> 16);
                rec[32] = (byte) (statBonus >>> 8);
                rec[33] = (byte) statBonus;
                rec[34] = (byte) (bonusSetMask >> 24);
                rec[35] = (byte) (bonusSetMask >>> 16);
                rec[36] = (byte) (bonusSetMask >>> 8);
                rec[37] = (byte) bonusSetMask;
                rec[38] = (byte) (bonusY >> 24);
                rec[39] = (byte) (bonusY >>> 16);
                rec[40] = (byte) (bonusY >>> 8);
                rec[41] = (byte) bonusY;
                rec[42] = (byte) (cameraX >> 24);
                rec[43] = (byte) (cameraX >>> 16);
                rec[44] = (byte) (cameraX >>> 8);
                rec[45] = (byte) cameraX;
                rec[46] = (byte) (cameraY >> 24);
                rec[47] = (byte) (cameraY >>> 16);
                rec[48] = (byte) (cameraY >>> 8);
                rec[49] = (byte) cameraY;
                rec[17] = (byte) (playTime >> 24);
                rec[18] = (byte) (playTime >>> 16);
                rec[19] = (byte) (playTime >>> 8);
                rec[20] = (byte) playTime;
                rec[96] = (byte) (Actor2.toolCol >> 24);
                rec[97] = (byte) (Actor2.toolCol >>> 16);
                rec[98] = (byte) (Actor2.toolCol >>> 8);
                rec[99] = (byte) Actor2.toolCol;
                rec[100] = (byte) (Actor2.toolRow >> 24);
                rec[101] = (byte) (Actor2.toolRow >>> 16);
                rec[102] = (byte) (Actor2.toolRow >>> 8);
                rec[103] = (byte) Actor2.toolRow;
                rec[50] = (byte) Actor2.baseIndex;
                // Eight inventory counts of 4 bytes each start at byte 57; count 7 ends at byte
                // 88.
                for (int slot = 0; slot < 8; slot++) {
                    rec[57 + (slot << 2)] = (byte) (inventoryCounts[slot] >> 24);
                    rec[57 + (slot << 2) + 1] = (byte) (inventoryCounts[slot] >>> 16);
                    rec[57 + (slot << 2) + 2] = (byte) (inventoryCounts[slot] >>> 8);
                    rec[57 + (slot << 2) + 3] = (byte) inventoryCounts[slot];
                }
                // slotData row r, column c goes to byte 113 + 112r + 4c. Example: row 1, column 2
                // starts at byte 233, and row 2, column 27 ends at byte 448, inside the 450-byte
                // record.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 28; col++) {
                        rec[113 + row * 112 + (col << 2)] = (byte) (slotData[row][col] >> 24);
                        rec[113 + row * 112 + (col << 2) + 1] = (byte) (slotData[row][col] >>> 16);
                        rec[113 + row * 112 + (col << 2) + 2] = (byte) (slotData[row][col] >>> 8);
                        rec[113 + row * 112 + (col << 2) + 3] = (byte) slotData[row][col];
                    }
                }
                // The record is only copied into saveBuffer, not written, and saveDirty marks it.
                // If the copy throws, for instance because saveBuffer is shorter than rec,
                // saveDirty stays unchanged.
                System.arraycopy(rec, 0, saveBuffer, 0, rec.length);
                saveDirty = true;
                // The save paths (step 24, states 8 and 35) write VAMP23 when hasVampireSave is set.
                hasVampireSave = true;
            }
        } catch (Exception ex) {
        }
        // Second record: a 12-byte header holding the three counts, then the entries of
        // Actor2.lists[4], [5] and [6], the 30 by 10 mapFlags grid as 1200 bytes, elapsedTicks,
        // and one bonus byte.
        try {
            // The names below are the writer's; loadObjects reads them back as actionQueue and
            // queueColumn.
            mapFlags = actionQueue;
            elapsedTicks = queueColumn;
            int firstCount = 0;
            int secondCount = 0;
            int thirdCount = 0;
            int serial = 0;
            int size = 12;
            // Each lists[4] and lists[5] entry adds 12 bytes for id, kind and serial, plus 4 per
            // data int. The header counts only entries whose data is non-null.
            for (Actor2 actor = Actor2.lists[4]; actor != null; actor = actor.next) {
                size += 4;
                size += 4;
                size += 4;
                if (actor.attrs != null) {
                    size += actor.attrs.length << 2;
                    firstCount++;
                }
            }
            for (Actor2 actor = Actor2.lists[5]; actor != null; actor = actor.next) {
                size += 4;
                size += 4;
                size += 4;
                if (actor.attrs != null) {
                    size += actor.attrs.length << 2;
                    secondCount++;
                }
            }
            // lists[6] entries have no serial, so each adds 8 bytes plus its data.
            for (Actor2 actor = Actor2.lists[6]; actor != null; actor = actor.next) {
                size += 4;
                size += 4;
                if (actor.attrs != null) {
                    size += actor.attrs.length << 2;
                    thirdCount++;
                }
            }
            // The counts reach the static fields before the record is built, so they stay set even
            // if building it later throws.
            firstListCount = firstCount;
            secondListCount = secondCount;
            thirdListCount = thirdCount;
            // Adds 4 bytes per grid cell, 1200 in all, then 4 for elapsedTicks and 1 for the bonus
            // flag. Example: one lists[4] actor with 17 data ints and empty other lists gives 12 +
            // 12 + 68 + 1200 + 5 = 1297 bytes.
            for (int row = 0; row < 30; row++) {
                for (int col = 0; col < 10; col++) {
                    size += 4;
                }
            }
            size += 4;
            size++;
            byte[] rec = new byte[size];
            int offset = 0;
            rec[0] = (byte) (firstListCount >> 24);
            rec[1] = (byte) (firstListCount >>> 16);
            rec[2] = (byte) (firstListCount >>> 8);
            rec[3] = (byte) firstListCount;
            offset += 4;
            rec[4] = (byte) (secondListCount >> 24);
            rec[5] = (byte) (secondListCount >>> 16);
            rec[6] = (byte) (secondListCount >>> 8);
            rec[7] = (byte) secondListCount;
            offset += 4;
            rec[8] = (byte) (thirdListCount >> 24);
            rec[9] = (byte) (thirdListCount >>> 16);
            rec[10] = (byte) (thirdListCount >>> 8);
            rec[11] = (byte) thirdListCount;
            offset += 4;
            for (Actor2 actor = Actor2.lists[4]; actor != null; actor = actor.next) {
                rec[offset] = (byte) (actor.id >> 24);
                rec[offset + 1] = (byte) (actor.id >>> 16);
                rec[offset + 2] = (byte) (actor.id >>> 8);
                rec[offset + 3] = (byte) actor.id;
                offset += 4;
                rec[offset] = (byte) (actor.type >> 24);
                rec[offset + 1] = (byte) (actor.type >>> 16);
                rec[offset + 2] = (byte) (actor.type >>> 8);
                rec[offset + 3] = (byte) actor.type;
                offset += 4;
                // serial starts at 0 and keeps counting through lists[5], so it numbers the
                // entries of both lists in walk order.
                rec[offset] = (byte) (serial >> 24);
                rec[offset + 1] = (byte) (serial >>> 16);
                rec[offset + 2] = (byte) (serial >>> 8);
                rec[offset + 3] = (byte) serial;
                offset += 4;
                serial++;
                int k = 0;
                // Writes data[0] to data[16]; the byte count above assumes the data array of each
                // such entry holds exactly 17 ints.
                while (k < 17) {
                    rec[offset] = (byte) (actor.attrs[k] >> 24);
                    rec[offset + 1] = (byte) (actor.attrs[k] >>> 16);
                    rec[offset + 2] = (byte) (actor.attrs[k] >>> 8);
                    rec[offset + 3] = (byte) actor.attrs[k];
                    k++;
                    offset += 4;
                }
            }
            for (Actor2 actor = Actor2.lists[5]; actor != null; actor = actor.next) {
                rec[offset] = (byte) (actor.id >> 24);
                rec[offset + 1] = (byte) (actor.id >>> 16);
                rec[offset + 2] = (byte) (actor.id >>> 8);
                rec[offset + 3] = (byte) actor.id;
                offset += 4;
                rec[offset] = (byte) (actor.type >> 24);
                rec[offset + 1] = (byte) (actor.type >>> 16);
                rec[offset + 2] = (byte) (actor.type >>> 8);
                rec[offset + 3] = (byte) actor.type;
                offset += 4;
                rec[offset] = (byte) (serial >> 24);
                rec[offset + 1] = (byte) (serial >>> 16);
                rec[offset + 2] = (byte) (serial >>> 8);
                rec[offset + 3] = (byte) serial;
                offset += 4;
                serial++;
                int k = 0;
                while (k < 17) {
                    rec[offset] = (byte) (actor.attrs[k] >> 24);
                    rec[offset + 1] = (byte) (actor.attrs[k] >>> 16);
                    rec[offset + 2] = (byte) (actor.attrs[k] >>> 8);
                    rec[offset + 3] = (byte) actor.attrs[k];
                    k++;
                    offset += 4;
                }
            }
            for (Actor2 actor = Actor2.lists[6]; actor != null; actor = actor.next) {
                rec[offset] = (byte) (actor.id >> 24);
                rec[offset + 1] = (byte) (actor.id >>> 16);
                rec[offset + 2] = (byte) (actor.id >>> 8);
                rec[offset + 3] = (byte) actor.id;
                offset += 4;
                rec[offset] = (byte) (actor.type >> 24);
                rec[offset + 1] = (byte) (actor.type >>> 16);
                rec[offset + 2] = (byte) (actor.type >>> 8);
                rec[offset + 3] = (byte) actor.type;
                offset += 4;
                int k = 0;
                // lists[6] entries write data[0] to data[3], the 4-int form the size sum expects
                // when data holds 4 ints.
                while (k < 4) {
                    rec[offset] = (byte) (actor.attrs[k] >> 24);
                    rec[offset + 1] = (byte) (actor.attrs[k] >>> 16);
                    rec[offset + 2] = (byte) (actor.attrs[k] >>> 8);
                    rec[offset + 3] = (byte) actor.attrs[k];
                    k++;
                    offset += 4;
                }
            }
            // A missing grid is created zero-filled, so the record then holds 1200 zero bytes and
            // later saves use the same array.
            if (mapFlags == null) {
                mapFlags = new int[30][10];
            }
            for (int row = 0; row < 30; row++) {
                for (int col = 0; col < 10; col++) {
                    rec[offset] = (byte) (mapFlags[row][col] >> 24);
                    rec[offset + 1] = (byte) (mapFlags[row][col] >>> 16);
                    rec[offset + 2] = (byte) (mapFlags[row][col] >>> 8);
                    rec[offset + 3] = (byte) mapFlags[row][col];
                    offset += 4;
                }
            }
            rec[offset] = (byte) (elapsedTicks >> 24);
            rec[offset + 1] = (byte) (elapsedTicks >>> 16);
            rec[offset + 2] = (byte) (elapsedTicks >>> 8);
            rec[offset + 3] = (byte) elapsedTicks;
            offset += 4;
            // The bonus byte is the last byte of the record, at index size - 1.
            rec[offset] = (byte) (hintsOn ? 1 : 0);
            // As with saveBuffer, the record is copied into itemsBuffer and marked by itemsDirty
            // rather than written here.
            System.arraycopy(rec, 0, itemsBuffer, 0, rec.length);
            itemsDirty = true;
            // The save paths (step 24, states 8 and 35) write VAMP23MS when hasVampireMsSave is set.
            hasVampireMsSave = true;
        } catch (Exception ex1) {
        }
    }

/*
 * Saves and restores game state in the device record store and draws text, scrolling panels and
 * menu rows on the canvas. loadSettings reads the fixed-layout settings record "VAMP23", then the
 * label strings in "VAMP23ST", then calls loadObjects, which rebuilds three Actor2 lists from
 * "VAMP23MS" and re-finds the focused menu entry. loadObjectData lays saved positions and data
 * over entries already in itemTable and entityList. All state lives in static fields shared by
 * these methods, every stored int is four big-endian bytes, and the drawing helpers all use the
 * static graphics field, which starts null and must be set before they run.
 */
    /**
     * Horizontal pixel offset of drawPanel's back-and-forth text scroll; scrollDir 0 moves it left
     * and 1 moves it right.
     */
    private static int panelScrollX;
    private static int scrollDir;
    private static boolean isHoldingKey;
    /**
     * Count of occupied layoutTable rows as kept by releaseSlot, which does nothing while this is
     * zero.
     */
    private static int usedSlotCount;

    /**
     * Each of the three rows holds 28 ints. Index 0 marks the row in use when it is above 0. Five
     * source entries sit at 2, 6, 9, 12 and 15, each an (x, y, target panel) triple. Resolved
     * points are written in pairs from 18 to 27.
     */
    /**
     * Three rows of 18 columns: id, mode, then five entries. Entry 0 uses columns 2 to 4, with an
     * extra argument in column 5; entries 1 to 4 take three columns each from column 6. A row with
     * -1 in column 0 is free.
     */
    /**
     * releaseSlot only scans the first three rows, reading column 0 as an id, with -1 meaning
     * free.
     */
    /**
     * Three rows of 28 ints loaded from "VAMP23" starting at byte 113; only filled when already
     * allocated.
     */
    static int[][] layoutTable;
    private static boolean saveMode;
    /**
     * Id of the list-4 entry to focus when currentMenu2 is null; -1 means none.
     */
    static int focusId;
    private static boolean flagEnabled;
    private static int recordCountA;
    private static int recordCountB;
    private static int recordCountC;
    private static boolean forceSave;
    private static boolean forceSaveAll;

    /**
     * All reads share one catch, so a failure partway leaves earlier fields updated and later ones
     * unchanged; loadObjects still runs afterwards.
     */
    private static void loadSettings() {
        try {
            byte[] bytes = readRecord("VAMP23");
            headerBytes = bytes;
            // A missing record, one shorter than 450 bytes, or one whose first byte is not 1 is
            // treated as absent: defaults are set, saveGame is called, and the method returns
            // before labels and objects are loaded.
            if (bytes == null || bytes.length < 450 || bytes[0] != 1) {
                saveMode = true;
                saveExists = false;
                forceSave = true;
                // saveGame reads saveMode and forceSave as resetPending and resetConfirmed.
                resetPending = resetConfirmed = true;
                soundEnabled = false;
                hasVampireSave = false;
                hasVampireMsSave = false;
                saveRecordsPending = false;
                saveGame();
                return;
            }
            soundEnabled = bytes[7] == 1;
            // Single-byte fields are read signed, so they range from -128 to 127.
            screenId = bytes[12];
            // Each byte is masked with 0xff before shifting so a negative byte does not
            // sign-extend into the upper bits; bytes 00 00 01 2C give 300.
            coins = (bytes[13] & 0xff) << 24 | (bytes[14] & 0xff) << 16 | (bytes[15] & 0xff) << 8 | bytes[16] & 0xff;
            activePanel = bytes[21];
            bonusEnabled = bytes[52] == 1;
            hintsOn = bytes[53] == 1;
            saveExists = bytes[6] == 1;
            bonusUnlocked = bytes[104] == 1;
            rewardFlags = (bytes[8] & 0xff) << 24 | (bytes[9] & 0xff) << 16 | (bytes[10] & 0xff) << 8 | bytes[11] & 0xff;
            Actor2.frozen = bytes[105] == 1;
            badgeCount = bytes[106];
            Actor2.baseIndex = bytes[50];
            for (int i = 0; i < 7; i++)
                tabsUnlocked[i] = bytes[i + 89] == 1;

            focusId = (bytes[107] & 0xff) << 24 | (bytes[108] & 0xff) << 16 | (bytes[109] & 0xff) << 8 | bytes[110] & 0xff;
            counterStat = (bytes[22] & 0xff) << 24 | (bytes[23] & 0xff) << 16 | (bytes[24] & 0xff) << 8 | bytes[25] & 0xff;
            counterTarget = (bytes[26] & 0xff) << 24 | (bytes[27] & 0xff) << 16 | (bytes[28] & 0xff) << 8 | bytes[29] & 0xff;
            counterMode = (bytes[30] & 0xff) << 24 | (bytes[31] & 0xff) << 16 | (bytes[32] & 0xff) << 8 | bytes[33] & 0xff;
            bonusSetMask = (bytes[34] & 0xff) << 24 | (bytes[35] & 0xff) << 16 | (bytes[36] & 0xff) << 8 | bytes[37] & 0xff;
            bonusY = (bytes[38] & 0xff) << 24 | (bytes[39] & 0xff) << 16 | (bytes[40] & 0xff) << 8 | bytes[41] & 0xff;
            bonusWidth = (bytes[42] & 0xff) << 24 | (bytes[43] & 0xff) << 16 | (bytes[44] & 0xff) << 8 | bytes[45] & 0xff;
            bonusHeight = (bytes[46] & 0xff) << 24 | (bytes[47] & 0xff) << 16 | (bytes[48] & 0xff) << 8 | bytes[49] & 0xff;
            difficulty3 = (bytes[17] & 0xff) << 24 | (bytes[18] & 0xff) << 16 | (bytes[19] & 0xff) << 8 | bytes[20] & 0xff;
            Actor2.toolCol = (bytes[96] & 0xff) << 24 | (bytes[97] & 0xff) << 16 | (bytes[98] & 0xff) << 8 | bytes[99] & 0xff;
            Actor2.toolRow = (bytes[100] & 0xff) << 24 | (bytes[101] & 0xff) << 16 | (bytes[102] & 0xff) << 8 | bytes[103] & 0xff;
            if (stats != null) {
                // Counter j sits at 57 + 4j, so the eight counters fill bytes 57 to 88, just
                // before the flags at 89.
                for (int j = 0; j < 8; j++)
                    stats[j] = (bytes[57 + (j << 2)] & 0xff) << 24 | (bytes[57 + (j << 2) + 1] & 0xff) << 16 | (bytes[57 + (j << 2) + 2] & 0xff) << 8 | bytes[57 + (j << 2) + 3] & 0xff;
            }
            activeSlot = bytes[111];
            usedSlotCount = bytes[112];
            if (layoutTable != null) {
                // Row k starts at 113 + 112k, since 112 is 28 ints of 4 bytes; the last byte read
                // is 113 + 224 + 108 + 3 = 448, within the 450-byte minimum checked above.
                for (int k = 0; k < 3; k++)
                    for (int l = 0; l < 28; l++)
                        layoutTable[k][l] = (bytes[113 + k * 112 + (l << 2)] & 0xff) << 24 | (bytes[113 + k * 112 + (l << 2) + 1] & 0xff) << 16 | (bytes[113 + k * 112 + (l << 2) + 2] & 0xff) << 8 | bytes[113 + k * 112 + (l << 2) + 3] & 0xff;

            }
        } catch (Exception ex) { }
        // Breaking out of this block when the store cannot be opened skips only the labels;
        // loadObjects below still runs.
        loadLabels: {
            try {
                RecordStore store;
                // The array is replaced even when the store is missing, so labels ends up non-null
                // with its first two slots set to empty strings.
                labels = new String[300];
                labels[0] = "";
                labels[1] = "";
                try {
                    store = RecordStore.openRecordStore("VAMP23ST", false);
                } catch (RecordStoreException ex) {
                    break loadLabels;
                }
                int count = store.getNumRecords();
                // Record ids are read as 1 to count, so record N lands in labels[N - 1] and
                // overwrites the defaults in slots 0 and 1; a label that fails to decode keeps its
                // slot's previous value.
                for (int index = 1; index < count + 1; index++) {
                    byte[] entry = store.getRecord(index);
                    try {
                        labels[index - 1] = new String(entry, "UTF-8");
                    } catch (Exception ex) { }
                }

                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException ex) { }
            } catch (RecordStoreException ex) {
            } catch (Exception ex) { }
        }
        loadObjects();
    }

    /**
     * Its tile marks belong to the position that the saved one replaces, so they are cleared, as
     * command 201 does before it moves an actor.
     */
    private static void prepareItem(Actor2 item) {
        clearActorTiles(item);
    }

    /**
     * A hidden item leaves no tile marks.
     */
    private static void initItem(Actor2 item) {
        clearActorTiles(item);
    }

    /**
     * Lays saved state over existing entries in order, with no counts in the record, so itemTable
     * and entityList must hold the same non-null entries in the same order as when the record was
     * written. Each entry's leading id is compared first; on a mismatch the method returns,
     * keeping the entries already restored.
     */
    private static void loadObjectData() {
        try {
            byte[] bytes = readRecord("VAMP23OD");
            if (bytes == null) return;
            
            int index = 0;
            for (int i = 0; i < itemTable.length; i++) {
                if (itemTable[i] != null) {
                    if (itemTable[i].id != ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff))) {
                        "".concat(String.valueOf(i)).concat("  RMS Object Data is not aligned");
                        return;
                    }
                    // An item entry is an id, posX, posY and extra, one visible byte, then
                    // data.length ints; with 50 data ints that is 16 + 1 + 200 = 217 bytes.
                    index += 4;
                    
                    // prepareItem runs before the saved position and data are applied.
                    if (itemTable[i].type == 6) {
                        prepareItem(itemTable[i]);
                    }
                    
                    itemTable[i].x = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    itemTable[i].y = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    itemTable[i].layer = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    
                    itemTable[i].hidden = bytes[index++] == 1;
                    
                    if (itemTable[i].hidden) {
                        initItem(itemTable[i]);
                    }
                    
                    if (itemTable[i].attrs != null) {
                        for (int k = 0; k < itemTable[i].attrs.length; k++) {
                            itemTable[i].attrs[k] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                            index += 4;
                        }
                    }
                    
                    // For kind 2, data[43] selects the icon sprite, data[2] the state and data[0]
                    // the frame index, and the display is only rebuilt when these differ from the
                    // live values.
                    if (itemTable[i].type == 2) {
                        if (itemTable[i].kind != itemTable[i].attrs[43]) {
                            itemTable[i].kind = itemTable[i].attrs[43];
                            // A new Actor is built from the icon sprite at the item's cell; its
                            // frame is set from the current frameIndex, which the check below may
                            // then change and set again.
                            itemTable[i].reset();
                            itemTable[i].sprite = new Actor(iconSprites[itemTable[i].attrs[43]], itemTable[i].screenX, itemTable[i].screenY);
                            itemTable[i].updateFrame();
                            Actor actor = itemTable[i].sprite;
                            Actor2 item = itemTable[i];
                            actor.setFrame(Actor2.frameTable[item.spriteId][item.frameOffset], -1);
                        }
                        
                        if (itemTable[i].subKind != itemTable[i].attrs[2]) {
                            itemTable[i].subKind = itemTable[i].attrs[2];
                        }
                        
                        if (itemTable[i].spriteId != itemTable[i].attrs[0]) {
                            itemTable[i].spriteId = itemTable[i].attrs[0];
                            Actor actor = itemTable[i].sprite;
                            Actor2 item = itemTable[i];
                            actor.setFrame(Actor2.frameTable[item.spriteId][item.frameOffset], -1);
                        }
                    }
                }
            }
            
            // Entity entries carry no extra field and no visible byte: an id, posX, posY, then
            // data.length ints.
            for (int i = 0; i < entityList.length; i++) {
                if (entityList[i] != null) {
                    if (entityList[i].id != ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff))) {
                        return;
                    }
                    index += 4;
                    
                    entityList[i].x = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    entityList[i].y = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                    
                    if (entityList[i].attrs != null) {
                        for (int m = 0; m < entityList[i].attrs.length; m++) {
                            entityList[i].attrs[m] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                            index += 4;
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Dialog 42 confirmed wipes the saved progress before resetState.
     */
    private static void resetSession() {
        resetState2();
    }

    /**
     * Clearing labels makes saveRecords return immediately, so the string store is left untouched.
     */
    private static void resetState2() {
        screenId = 19;
        saveExists = false;
        forceSaveAll = true;
        // saveGame reads forceSaveAll as forceReset.
        forceReset = true;
        rewardFlags = 0;
        labels=null;
        hasVampireSave=false;
        hasVampireMsSave=false;
        saveRecordsPending=false;
        saveGame();
    }

    /**
     * Deletes and recreates "VAMP23ST" so the new records get ids from 1 in label order, which is
     * the order loadSettings maps back to labels[id - 1]. A failed delete, for example when no
     * store exists yet, is ignored.
     */
    private static void saveRecords() {
        try {
            if (labels == null) return;
            
            try {
                RecordStore.deleteRecordStore("VAMP23ST");
            } catch (RecordStoreException ex) { }
            
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("VAMP23ST", true);
            } catch (RecordStoreException ex) {
                return;
            }
            
            try {
                byte[] data = null;
                // Writing stops at the first null, so no label after a gap is saved.
                for (int i = 0; i < labels.length && labels[i] != null; i++) {
                    try {
                        // If encoding fails, data keeps the bytes of the previous label and those
                        // are written again.
                        data = labels[i].getBytes("UTF-8");
                    } catch (Exception ex) { }
                    store.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreNotOpenException ex) {
                return;
            }
            catch (RecordStoreException ex) { }
            
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) { }
        } catch (RecordStoreException ex) {
            return;
        }
    }

    /**
     * Clearing lists 4, 5 and 6 first means a missing record leaves them empty rather than stale.
     */
    private static void loadObjects() {
        Actor2.clearList(4);
        Actor2.clearList(5);
        Actor2.clearList(6);
        
        try {
            byte[] bytes = readRecord("VAMP23MS");
            // This return also skips the focus lookup at the end; an exception during parsing does
            // not.
            if (bytes == null) return;
            
            Actor2 actor = null;
            int index = 0;
            
            // Read counts
            recordCountA = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
            index += 4;
            recordCountB = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
            index += 4;
            recordCountC = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
            index += 4;
            
            // Load type A records (17 data values)
            for (int i = 0; i < recordCountA; i++) {
                // Each type A entry is id, kind, extra and 17 data ints, 80 bytes in all.
                actor = new Actor2();
                actor.id = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.type = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.layer = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.attrs = new int[17];
                for (int j = 0; j < 17; j++) {
                    actor.attrs[j] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                }
                Actor2.insertList(actor, 4);
            }
            
            // Load type B records (17 data values)
            for (int i = 0; i < recordCountB; i++) {
                actor = new Actor2();
                actor.id = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.type = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.layer = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.attrs = new int[17];
                for (int j = 0; j < 17; j++) {
                    actor.attrs[j] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                }
                Actor2.insertList(actor, 5);
            }
            
            // Load type C records (4 data values)
            for (int i = 0; i < recordCountC; i++) {
                // Type C entries have no extra field: id, kind and four data ints, 24 bytes each.
                // With counts 2, 1 and 3 the record holds 12 + 240 + 72 = 324 bytes of entries,
                // then 1200 for the queue, 4 for the queueColumn and 1 for the hints flag, 1529 in
                // total.
                actor = new Actor2();
                actor.id = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.type = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                index += 4;
                actor.attrs = new int[4];
                for (int j = 0; j < 4; j++) {
                    actor.attrs[j] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                }
                Actor2.insertList(actor, 6);
            }
            
            // Load action queue (30 rows x 10 columns)
            actionQueue = new int[30][10];
            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 10; j++) {
                    actionQueue[i][j] = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
                    index += 4;
                }
            }
            
            // Read queueColumn and hints flag
            queueColumn = ((bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff));
            index += 4;
            hintsOn = bytes[index] == 1;
        } catch (Exception e) { }
        
        // Find and set focused menu item
        if (currentMenu2 != null) {
            Actor2 item = Actor2.lists[4];
            while (item != null) {
                if (item.id == currentMenu2.id) {
                    currentMenu2 = item;
                    return;
                }
                item = item.next;
            }
        } else if (focusId != -1) {
            Actor2 item = Actor2.lists[4];
            while (item != null) {
                if (item.id == focusId) {
                    currentMenu2 = item;
                    return;
                }
                item = item.next;
            }
        }
    }

    /**
     * Sprite 25 always draws in upper case.
     */
    private static void drawText(int spriteIndex, int colorIndex, String text, int x, int y, int anchor) {
        String text2 = text;
        if (spriteIndex == 25) {
            text2 = text2.toUpperCase();
        }
        sprites[spriteIndex].setFrame(colorIndex);
        // Looks for a backslash followed by "["; a null text gives -1 and falls through to the
        // plain draw.
        int markerPos = text2 != null ? text2.indexOf("\\[") : -1;
        int scaledHeight = sprites[spriteIndex].getHeight() << 8;
        // This path also uppercases for sprite 25 and skips drawing an empty string; otherwise it
        // draws the same text with the same sprite as the plain path.
        if (markerPos != -1 && scaledHeight > 0) {
            Sprite sprite = sprites[spriteIndex];
            String s = text2;
            if (sprite == sprites[25])
                s = s.toUpperCase();
            if (s != null && !s.equals(""))
                sprite.drawString(graphics, s, x, y, anchor);
            return;
        }
        sprites[spriteIndex].drawString(graphics, text2, x, y, anchor);
    }

    /**
     * When the width from Sprite.textWidth exceeds 88 the text is drawn in an 88-pixel clip
     * and scrolls; otherwise it is drawn centred at x 64 with the given anchor.
     */
    private static void drawPanel(String text, int x, int y, int anchor, int style) {
        sprites[23].setText(text);
        int textWidth = Sprite.textWidth();
        if (textWidth > 88) {
            // Anchor bit 1 fixes x at 20 and bit 8 at -24; bit 2 raises y by half of style and bit
            // 0x20 by all of it.
            if ((anchor & 1) != 0) {
                x = 20;
            } else if ((anchor & 8) != 0) {
                x = -24;
            }
            if ((anchor & 2) != 0) {
                y -= style / 2;
            } else if ((anchor & 0x20) != 0) {
                y -= style;
            }
            // Text wider than the panel scrolls back and forth
            int overflow = textWidth - 88;
            if (scrollDir == 0) { panelScrollX--; }
            if (scrollDir == 1) { panelScrollX++; }
            if (-panelScrollX > overflow + 10 && scrollDir == 0) scrollDir = 1;
            if (panelScrollX > 5 && scrollDir == 1) scrollDir = 0;
            setClipRect(x, y - 1, 88, style + 4);
            drawText(23, 4, text, x + panelScrollX, y, 0);
            // The full 128 by 149 clip is restored so later drawing is not cut off.
            setClipRect(0, 0, 128, 149);
        } else {
            drawText(23, 4, text, 64, y, anchor);
        }
    }

    private static void clearScreen() {
        graphics.setColor(0);
        // Color 0 fills the whole 128 by 149 area with black.
        fillRectOnScreen(0, 0, 128, 149);
    }

    /**
     * Type 1 uses color 0 when selected or while a key is held and color 3 otherwise; every other
     * type uses color 1.
     */
    private static int drawOptionRow(int type, int height, int top, boolean selected) {
        int colorIdx = 1;
        switch (type) {
        case 0:
            colorIdx = 1;
            break;

        case 1:
            if (selected) colorIdx = 0;
            else colorIdx = 3;
            if (isHoldingKey) colorIdx = 0;
            break;

        default:
            colorIdx = 1;
            break;
        }
        return drawSlot(type, height, top, colorIdx, selected);
    }

    /**
     * Only types 0 and 1 get the pointer triangle under the row.
     */
    private static int drawSlot(int type, int height, int top, int colorIdx, boolean selected) {
        boolean withPointer = false;
        if(type == 0 || type == 1)
            withPointer = true;
        return drawItemRow(type, height, top, 0, colorIdx, selected, withPointer);
    }

    /**
     * colorIdx indexes both eight-entry color arrays, so it must be 0 to 7. The return value works
     * out to offsetX + 14.
     */
    private static int drawItemRow(int type, int height, int top, int offsetX, int colorIdx, boolean selected, boolean withPointer) {
        int color[] = {0xffffff, 0xfa78ab, 0xfb9f73, 0x79c7fa, 0x947f7f, 0xd880a1, 0xf3b696, 0x77c2f6};
        int color2[] = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        int pointX1 = 220;
        int pointX2 = 225;
        int pointX3 = 230;
        // The triangle is drawn below the row: first at top + height + 1 in the shadow color, then
        // one pixel higher in the fill color.
        int pointY = top + height + 1;
        switch (type) {
        case 0:
            // Type 0 places the triangle's x points at -92, -97 and -102 instead of 220, 225 and
            // 230.
            pointX1 = -92;
            pointX2 = -97;
            pointX3 = -102;
            break;

        case 1:
            break;

        default:
            withPointer = false;
            break;
        }
        // A selected row is built from sprite 14: frame 4 as the top cap, frame 6 as the bottom
        // cap and frame 5 repeated between them.
        if (selected) {
            setClipRect(0, 0, 128, 149);
            sprites[14].setFrame(0);
            sprites[14].draw(graphics, 4, offsetX + 64, top, 0);
            int rowY = top + sprites[14].heightOf(4);
            int middleH = height - sprites[14].heightOf(4) - sprites[14].heightOf(6);
            sprites[14].draw(graphics, 6, offsetX + 64, rowY + middleH, 0);
            int tileH = sprites[14].heightOf(5);
            setClipRect(0, rowY, 128, middleH);

            // Draws enough middle tiles to cover the gap, clipped to its height; a 20-pixel gap
            // with 8-pixel tiles draws three tiles covering 24 pixels, cut to 20.
            for (int i2 = tileH; i2 < middleH + tileH; i2 += tileH) {
                sprites[14].draw(graphics, 5, offsetX + 64, rowY, 0);
                rowY += tileH;
            }

            setClipRect(0, 0, 128, 149);
        } else {
            // An unselected row is a black rounded rectangle offset by one pixel as a shadow, with
            // the colored one drawn over it.
            int rgb = color2[colorIdx];
            graphics.setColor(rgb);
            fillRoundRectOnScreen(1, top - 1, 126, height + 2, 10, 10);
            if (withPointer)
                fillTriangleOnScreen(pointX1 - 1, pointY, pointX2 - 1, pointY, pointX3 - 1, pointY + 5);
            pointY--;
            rgb = color[colorIdx];
            graphics.setColor(rgb);
            fillRoundRectOnScreen(2, top, 124, height, 10, 10);
            if (withPointer)
                fillTriangleOnScreen(pointX1, pointY, pointX2, pointY, pointX3, pointY + 5);
        }
        return offsetX + 64 + 15 - 62 - 3;
    }

    /**
     * Passes the menu id straight to startSound.
     */
    public static void requestSound(int menu) {
        startSound(menu);
    }

/*
 * Runs a game screen's state machine and builds the tile flag tables it depends on. changeState
 * first runs exit steps for the current gameState and then entry steps for the new one. playMusic
 * and startSound start a numbered resource on playback channel 0, using a priority weight.
 * drawMenuScreen paints the message and choice panel from currentPage, and handleCursorInput moves
 * and confirms the highlighted choice. buildPixelRemap, buildCollisionMaps, isBlocked and
 * setCollisionFlag build, read and toggle per-tile bits in collisionMap. Nearly all state is
 * static and shared, so buildPixelRemap must run before buildCollisionMaps, and resetSlots must
 * create layoutTable before refreshSlotLinks reads it.
 */

/**
 * All members are static, so every method reads and writes one shared set of fields, and the
 * instance only supplies the interface hooks.
 */

    /**
     * Id of the resource most recently started by startSound; its weight decides whether a new
     * request may replace it.
     */
    private static int currentSoundId;

    private static boolean confirmShown;
    /**
     * In state 7 it also tells the draw pass to repaint the world under the menu. In state 1 it
     * keeps world repaints going for one more draw after actionPending is cleared.
     */

    private static boolean actionDone;

    // per-tile flag bytes; markTiles sets bits 0x04 and 0x20, tiles with bit 0x08 are redrawn.

    private static byte[] collisionMap;

    private static byte[] packedLevel;

    private static int dialogPageCount;

    /**
     * Page step read by advancePrompt and updateChoiceBox: 0 lets advancePrompt return true at once, 2
     * marks a built choice box, and 1 is the state it falls back to. It also selects the
     * speakerAnims row.
     */
    
    /**
     * Dialogue panel phase for state 1: 3 while the opening animation of buttons[1] plays, 2 while
     * text pages are shown, 1 while the closing animation plays, and 0 once the panel is closed.
     */

    private static int pageState;

    private static int panelWidth;

    /**
     * True when both option texts together are taller than the 90-pixel box, so the box scrolls
     * instead of centering.
     */
    /**
     * True when the wrapped option texts are taller than the 70 px window (119 + textHeight >
     * 189). It enables scrolling of listTop and the arrow indicators.
     */

    private static boolean hasMoreOptions;

    private static Actor2 currentDisplay;

    private static int lastEventId;

    /**
     * Index into itemOrder of the highlighted option. It is reset to 0 each time menuMode enters
     * 2.
     */

    private static int activeIndex;

    private static int itemFlags;

    /**
     * Counters for the three outcomes of choosing an option in menuMode 2, bumped in the count
     * comparison below.
     */

    private static int failCount;

    /**
     * Counters for the three outcomes of choosing an option in menuMode 2, bumped in the count
     * comparison below.
     */

    private static int otherCount;

    /**
     * Counters for the three outcomes of choosing an option in menuMode 2, bumped in the count
     * comparison below.
     */

    private static int errorCount;

    public static int enemyScore;

    public static int frameCount3;
    /**
     * Milliseconds accumulated after exitPending is set. The exit or award happens only once this
     * reaches 1000.
     */

    private static int animTick;
    
    /**
     * Once set, the listReady block runs every frame until the delayed exit fires.
     */

    private static boolean exitPending;

    private static int altKeyCode;

    private static boolean isMenuOpen;
    /**
     * Maps display position to option index. It is filled as the identity 0..n-1 when the list is
     * built, and every lookup goes through it.
     */

    private static int[] itemOrder;

    private static boolean flagAy;

    private static String currentLine;

    private static int[] itemTops;

    private static boolean pauseRequested;

    private static int frameTimer;

    private static int delayB;

    /**
     * Built by buildPixelRemap with one entry per 4-bit nibble; buildCollisionMaps indexes it by
     * layer-0 tile type.
     */
    private static byte[] pixelRemap;

    private static byte[] tileCodes;

    private static boolean isBlocked;

    /**
     * Requests the same resource id again only when channel 0 is idle or the id differs; an
     * exception from the playing check is ignored and the request goes ahead.
     */
    private static void playMusic(final int m, final boolean force) {
        try {
            if (Actor.isPlaying(0) && m == currentMusic) {
                return;
            }
        } catch (Exception ex) {
        }
        forceMenu = force;
        // Id 16 is still passed to startSound, but currentMusic records it as -1, so a later repeat
        // of 16 is never treated as the same request.
        if (m != 16) {
            currentMusic = m;
        } else {
            currentMusic = -1;
        }
        resumeMusic = false;
        startSound(m);
    }

    private static void playTrack(final int track, final boolean force) {
        playMusic(track, force);
    }

    /**
     * Negative ids and ids not yet marked in hasSound start nothing. The resource path is "/"
     * followed by id + 4, so id 5 loads "/9". Any exception while loading or playing is swallowed,
     * leaving currentSoundId unchanged if loading failed.
     */
    private static void startSound(final int id) {
        if (id < 0 ? false : hasSound[id]) {
            if (!soundEnabled) {
                return;
            }
            try {
                // A lower weight wins. If id 24 (weight 4) is playing and id 5 (weight 1) is
                // requested, 1 > 4 is false, so 5 replaces it. Requesting 24 while 5 plays gives 4
                // > 1, and the request is dropped.
                if (Actor.isPlaying(0) && getSoundWeight(id) > getSoundWeight(currentSoundId)) {
                    return;
                }
                Actor.load(new StringBuffer().append("/").append(
                        id + 4).toString());
                currentSoundId = id;
                Actor.prepare(0);
                Actor.play();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Content type for Manager.createPlayer from a sound entry's type byte, the entry's first byte
     * that readEntry leaves in entryFirstByte. No code or data here fixes the byte values: 1 is taken as
     * WAV, 2 as MP3 and every other value as MIDI, the types MicroEmulator's Manager plays.
     */
    static String getContentType(int type) {
        switch (type) {
        case 1:
            return "audio/x-wav";
        case 2:
            return "audio/mpeg";
        default:
            return "audio/midi";
        }
    }

    /**
     * Plays sound id as startSound does, for the dialog scripts and the actors. True when id is the
     * loaded resource afterwards; false when startSound started nothing (negative or unvisited id,
     * soundEnabled unset, a stronger sound playing, or a load that failed).
     */
    static boolean playSound(final int id) {
        startSound(id);
        return currentSoundId == id;
    }

    /**
     * Ids 0 to 17 share the strongest weight 1, and negative or unlisted ids get 15. A resource
     * started with an unlisted id can therefore be replaced by any other request while it plays.
     */
    private static int getSoundWeight(final int id) {
        if (id < 0) {
            return 15;
        }
        switch (id) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            return 1;
        case 23:
            return 2;
        case 24:
            return 4;
        case 25:
        case 27:
        case 29:
        case 35:
        case 44:
        case 45:
            return 3;
        default:         return 15;
        }
    }

    /**
     * Runs in three stages: exit steps chosen by the old gameState, entry steps chosen by
     * newState, then the shared reset of frameTimer and input.
     */
    private static void changeState(final int newState) {
        if (newState != 3 && gameState != newState) {
            lastKey = gameState;
        }
        switch (gameState) {
        case 0:
            if (newState == 0) {
                // Re-entering state 0 moves the player back to the spawn tile, shifting by 8 into
                // the same fixed-point scale used for posX and posY.
                player2.x = spawnX << 8;
                player2.y = spawnY << 8;
            }
            actionPending = true;
            break;
        case 7:
            pauseRequested = false;
            isHoldingKey = false;
            pageState = 0;
            // On leaving state 7, cursorDx rises when bonusTime beat enemyScore and falls
            // otherwise, and cursorDy follows the sign of netResult, so both act as running win
            // and loss balances.
            if (bonusTime > enemyScore) {
                cursorDx++;
            } else {
                cursorDx--;
            }
            if (Actor2.netResult >= 0) {
                cursorDy++;
            } else {
                cursorDy--;
            }
            // The per-page arrays are dropped here and reallocated on the next entry into state 7.
            currentPage = null;
            historyLines = null;
            choiceValues = null;
        // Leaving state 7 continues into the state 1 steps, so both set actionPending and
        // actionDone.
        case 1:
            actionPending = true;
            actionDone = true;
            break;
        default:    break;
        }
        switch (newState) {
        case 0:
            setState(2);
            if (player2.mode == 5) {
                Actor2.restoreMode(player2.savedData);
            }
            actionPending = true;
            actionDone = true;
            break;
        case 1:
            setSoftKeys(-2, -1, false);
            skipKeyEnabled = false;
            // gameState still holds the old state here, so isFocusSwap records whether this page
            // was reached from state 2.
            if (gameState == 2) {
                isFocusSwap = true;
            } else {
                isFocusSwap = false;
            }
            if (pageState == 0) {
                pageState = 3;
            }
            if (pageState == 3 && currentDisplay != null) {
                buttons[1].setAnimation(speakerAnims[pageState][currentDisplay.direction()], 1);
            }
            sprites[23].setFrame(0);
            layoutText(sprites[23], currentText, panelWidth);
            try {
                // A failure while wrapping is caught so the state change still completes, but
                // lineBreaks then keeps whatever it held before.
                copyArray(Sprite.wrapBuffer, lineBreaks, 500);
            } catch (Exception e) {
                new StringBuffer().append("TextWrap: ").append(
                         e.toString());
            }
            // Pages hold as many lines as fit in 100 pixels. With charHeight 10 and lineGap 2,
            // pageLineCount is 100 / 12 = 8. A 17-line text in lineBreaks[0] then gives (17 - 1) / 8
            // + 1 = 3 pages.
            pageLineCount = 100 / (sprites[23].getHeight() + sprites[23].lineGap());
            dialogPageCount = (lineBreaks[0] - 1) / pageLineCount + 1;
            textPageIndex = 0;
            setState(3);
            actionPending = true;
            actionDone = true;
            break;
        case 7:
            setSoftKeys(-2, -1, false);
            skipKeyEnabled = false;
            if (itemTops == null) {
                itemTops = new int[4];
            }
            // Ten history lines and ten value pairs are kept per visit to state 7; they are
            // allocated fresh on every entry.
            historyLines = new String[10];
            choiceValues = new int[10][2];
            pageState = 3;
            buttons[1].setAnimation(speakerAnims[pageState][player2.direction()], 1);
            Actor2.resetAll();
            currentPage = dialogues[lastEventId];
            currentPage.enterLabel(baseIndex);
            ((DialogNavigator) currentPage).intParams[0] = Actor2.targetId;
            menuMode = 3;
            isMenuOpen = false;
            isHoldingKey = false;
            exitPending = false;
            animTick = 0;
            bonusTime = 0;
            enemyScore = 0;
            frameCount3 = 0;
            failCount = 0;
            otherCount = 0;
            errorCount = 0;
            itemFlags = currentPage.getFlags();
            latchedAnswer = -1;
            Actor2.netResult = 0;
            // The page's answer to query 23 selects which resource playMusic starts. activePanel and
            // screenId can override the default; for example, result 4 on panel 6 with screen 28
            // selects 5 instead of 4.
            switch (currentPage.getCacheValue(23, Actor2.targetId)) {
            case 4:
                if (activePanel == 6) {
                    if (screenId == 28) {
                        playMusic(5, false);
                    } else {
                        playMusic(4, false);
                    }
                } else {
                    playMusic(4, false);
                }
                break;
            case 6:
            case 14:
                playMusic(5, false);
                break;
            case 1:
                if (activePanel == 8) {
                    playMusic(5, false);
                } else {
                    playMusic(3, false);
                }
                break;
            case 3:
                if (activePanel == 5) {
                    playMusic(5, false);
                } else {
                    playMusic(4, false);
                }
                break;
            default:
                playMusic(3, false);
                break;
            }
            setState(4);
            scrollOffset = 0;
            confirmShown = true;
            actionPending = true;
            actionDone = true;
            break;
        case 8:
            actionPending = true;
            // The round opens with animation 9; updateMinigame then shows 10 with the summary.
            buttons[0].setAnimation(9, 1);
            break;
        default:    break;
        }
        // Every transition restarts frameTimer and clears input, so a key held during the switch
        // does not act again in the new state.
        frameTimer = 0;
        gameState = newState;
        resetInputState();
    }

    /**
     * Only rows with index 0 above 0 are processed. Entry j reads its triple at 2 for j = 0,
     * otherwise at 6 + 3 * (j - 1), and writes its point to 18 + 2 * j. For example, j = 2 reads
     * 9, 10, 11 and writes 22, 23.
     */
    private static void refreshSlotLinks() {
        for (int i = 0; i < 3; i++) {
            if (layoutTable[i][0] > 0) {
                for (int j = 0; j < 5; j++) {
                    int at = j > 0 ? 6 + 3 * (j - 1)
                         : 2;
                    // A negative x marks an unused entry, which keeps its previous output pair.
                    if (layoutTable[i][at] >= 0) {
                        int target = layoutTable[i][at + 2];
                        // A target on the active panel keeps its own stored coordinates.
                        if (target == activePanel) {
                            layoutTable[i][18 + (j << 1)] = layoutTable[i][at];
                            layoutTable[i][18 + (j << 1) + 1] = layoutTable[i][at + 1];
                        } else {
                            int tid = 0;
                            // If several kind-55 actors match the target, the last one in list 1
                            // wins. If none match, tid stays 0 and the output pair is left
                            // unchanged.
                            for (Actor2 a = Actor2.lists[1]; a != null; a = a.next) {
                                if (a.type == 55 && a.attrs[4] == target) {
                                    tid = a.id;
                                }
                            }
                            if (tid != 0) {
                                Actor2 actor = Actor2.findActor(tid);
                                // The stored point is the actor's centre: its position plus half
                                // of params[1] horizontally and half of params[2] vertically.
                                layoutTable[i][18 + (j << 1)] = fromFixed(
                                        actor.x) + (actor.attrs[1] >> 1);
                                layoutTable[i][18 + (j << 1) + 1] = fromFixed(
                                                actor.y
                                        ) + (actor.attrs[2] >> 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Allocates layoutTable on first use only, and marks all three rows unused with -1 so
     * refreshSlotLinks skips them until a row is filled.
     */
    private static void resetSlots() {
        if (layoutTable == null) {
            layoutTable = new int[3][28];
            // saveGame writes these rows (bytes 113 to 448) as slotData.
            slotData = layoutTable;
        }
        for (int i = 0; i < 3; i++) {
            layoutTable[i][0] = -1;
        }
        usedSlotCount = 0;
        activeSlot = -1;
    }

    private static void drawMenuScreen() {
        // The page answer doubles as a status code: -999 means a pending message, 99 and values 0
        // to 15 carry extra status text, and others are plain.
        final int choice = currentPage.getCacheValue(23, Actor2.targetId);
        // latchedAnswer latches the first answer after a reset to -1. Afterwards it changes only when
        // both the old and the new answer are 99 or altKeyCode.
        if (latchedAnswer == -1 || (latchedAnswer == 99 || latchedAnswer == altKeyCode)
                       && (choice == 99 || choice == altKeyCode)) {
            latchedAnswer = choice;
        }
        if (choice == -999 && confirmShown) {
            showMenuMessage(currentText, -1, null, null, -1, -1);
            return;
        }
        // Nothing is drawn while a delay is running or an exit is pending, apart from the -999
        // message path above.
        if (delayTimer <= 0 && !exitPending) {
            boolean noText = false;
            // A text equal to "Error" is blanked, and noText then suppresses the text block for
            // this frame.
            if (currentText != null && currentText.compareTo(new StringBuffer(
                    "Error").toString()) == 0) {
                currentText = new StringBuffer("").toString();
                noText = true;
            }
            if (menuMode == 0) {
                setClipRect(0, 0, 128, 149);
                if (currentText != null && !noText) {
                    if (flagAy) {
                        // Replace the first "\*" marker with a divider of ten '='
                        String divider = "";
                        int mark = currentText.indexOf("\\*");
                        if (mark != -1) {
                            String head = currentText.substring(0, mark);
                            String tail = currentText.substring(mark + 2);
                            if (divider.length() <= 0) {
                                int pad = 10 - divider.length();
                                int left = pad / 2;
                                int right = (pad + 1) / 2;
                                for (int k = 0; k < left; k++) {
                                    divider = new StringBuffer().append("=").append(divider).toString();
                                }
                                for (int k = 0; k < right; k++) {
                                    divider = new StringBuffer().append(divider).append("=").toString();
                                }
                            }
                            currentText = new StringBuffer().append(head).append("\\3").append(divider)
                                    .append("\\0").append(tail).toString();
                        }
                    }
                    // Text is wrapped to 118 pixels, leaving margin inside the 128-pixel-wide area
                    // used by the clip and fills.
                    String s = wrapLines(sprites[23], currentText, 118);
                    sprites[23].setText(s);
                    int lineH = Sprite.getTextHeight() + sprites[23].lineGap();
                    int type = choice == -999 ? 2
                         : choice == 99 ? 0
                          : 1;
                    // y is the top of the one-line status strip drawn just above the text block,
                    // which ends at lineBottom.
                    int y = lineBottom - lineH - sprites[23].lineGap() - 2;
                    if (!flagAy || menuMode != 2) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, lineBottom - lineH - sprites[23].lineGap(), 128,
                                lineH + sprites[23].lineGap() + 149 - lineBottom);
                    }
                    int x = drawOptionRow(type, lineH, lineBottom
                                      - lineH, itemFlags != 0);
                    // The condition holds for answers 0 to 15 and for 99. The message id is the
                    // answer plus 258, with 99 mapped to 258; for example, answer 3 shows text
                    // 261.
                    if (choice + 258 >= 258 && choice + 258 <= 273
                             || choice == 99) {
                        int msg = choice != 99 ? choice + 258
                             : 258;
                        String err = resolveText(msg);
                        // Text 438 is appended when itemFlags is 0 and text 456 otherwise, and the
                        // same flag picks the colour argument passed to drawText.
                        String action = itemFlags == 0 ? resolveText(438)
                                 : resolveText(456);
                        if (action != null) {
                            err = new StringBuffer().append(err).append(" ").append(action).toString();
                        }
                        graphics.setColor(0);
                        fillRectOnScreen(0, y, 128, sprites[23].lineGap());
                        drawText(25, itemFlags == 0 ? 4
                                         : 3, err, 1, y + sprites[23].
                                 lineGap() + 2, 36);
                    }
                    drawText(23, 0, s, x - 6, lineBottom - (lineH >> 1)
                             + 1, 18);
                }
                setClipRect(0, 0, 128, 149);
                if (currentPage.getOptionCount() > 0) {
                    buttons[2].setPosition(112, 129);
                    buttons[2].setFrame(7);
                    buttons[2].draw();
                    buttons[2].setFrame(0);
                }
                clearFlagBits();
                if (!isPreviewing) {
                    if (flagAy) {
                        drawPanel(resolveText(441), 64, 139
                                           - sprites[23].getHeight(), 33, sprites[
                                                                  23].getHeight());
                    } else if (isHoldingKey) {
                        drawPanel(resolveText(440), 64, 139, 17, sprites[
                                                                  23].getHeight());
                    } else if ((System.currentTimeMillis() & 256L) != 0L) {
                        drawText(23, 4, resolveText(439), 64,
                                 139, 17);
                    }
                }
            }
            if (menuMode == 2) {
                graphics.setColor(0);
                int inity;
                // These starting heights are replaced once item ids are present, since y is then
                // recomputed from the measured option heights.
                switch (currentPage.getOptionCount()) {
                case 1:
                    inity = 121;
                    break;
                case 2:
                    inity = 106;
                    break;
                default:
                    inity = 91;
                    break;
                }
                int x = 0;
                int y = inity;
                itemBottoms[0] = -1;
                itemBottoms[1] = -1;
                itemBottoms[2] = -1;
                if (itemIds != null) {
                    currentPage.probeOptionValues();
                    int h = 0;
                    // First pass only measures. Each option adds its wrapped text height plus 1,
                    // so the list can be anchored so its bottom sits near 124.
                    for (int i = 0; i < currentPage.getOptionCount(); i++) {
                        int id = itemIds[itemOrder[i]];
                        // With autoAdvance, each option shows the text whose id is one above the
                        // stored id.
                        if (autoAdvance) {
                            id++;
                        }
                        final String s = resolveText(id);
                        String action = wrapLines(sprites[23], s, 118);
                        sprites[23].setText(action);
                        h += Sprite.getTextHeight() + 1;
                    }
                    // With two options of text height 12, h = 26 and y = 124 - 26 + 3 = 101, so
                    // the list grows upward from the bottom strip.
                    y = 124 - h + 1 + 2;
                    int nx = y - 2 - 1;
                    if (!flagAy || menuMode != 2) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, y - 2, 128, 149 - (y - 2));
                    }
                    if (choice + 258 >= 258 && choice + 258 <= 273
                             || choice == 99) {
                        int msg = choice != 99 ? choice + 258
                             : 258;
                        String err = resolveText(msg);
                        String action = resolveText(438);
                        if (action != null) {
                            err = new StringBuffer().append(err).append(" ").append(action).toString();
                        }
                        graphics.setColor(0);
                        fillRectOnScreen(0, nx - 7, 128, sprites[
                                                     23].lineGap() + 4);
                        drawText(25, 4, err, 1, nx - 7 + sprites[
                                                23].lineGap() + 2, 36);
                    }
                    for (int i = 0; i < currentPage.getOptionCount(); i++) {
                        int id2 = itemIds[itemOrder[i]];
                        if (autoAdvance) {
                            id2++;
                        }
                        final String s = resolveText(id2);
                        String action = wrapLines(sprites[23], s, 118);
                        sprites[23].setText(action);
                        itemTops[i] = y;
                        int type = choice == -999 ? 2
                              : choice == 99 ? 0
                               : 1;
                        // An option is highlighted when it is the pending reset choice or the
                        // cursor's activeIndex.
                        int selected = 0;
                        if (resetPending() == i) {
                            selected = 1;
                        }
                        if (activeIndex == i) {
                            selected = 1;
                        }
                        itemBottoms[i] = y;
                        sprites[23].setText(action);
                        // Each row is the text height plus 1, and the loop adds another pixel of
                        // spacing after each row.
                        int lineH = Sprite.getTextHeight() - 2 + 3;
                        x = drawSlot(type, lineH, y, selected, false) - 2;
                        y += 2;
                        drawText(23, 0, action, x - 6, y - 1, 20);
                        y += lineH + 1;
                        itemTops[i + 1] = y;
                    }
                    // The arrow frames appear only when there are options below (frame 75) or
                    // above (frame 74) the cursor.
                    if (activeIndex < currentPage.getOptionCount() - 1) {
                        sprites[13].draw(graphics, 75, 64, y, 0);
                    }
                    if (activeIndex > 0) {
                        sprites[13].draw(graphics, 74, 64, nx - 2, 0);
                    }
                }
                sprites[13].draw(graphics, 76, sprites[13].
                                    offsetX(76), y, 0);
                setClipRect(0, 0, 128, 149);
                if (hasMoreOptions) {
                    if (activeIndex > 0) {
                        buttons[2].setPosition(227, 114);
                        buttons[2].setFrame(3);
                        buttons[2].draw();
                        buttons[2].setFrame(0);
                    }
                    if (activeIndex < currentPage.getOptionCount() - 1) {
                        buttons[2].setPosition(227, 194);
                        buttons[2].draw();
                    }
                }
                buttons[2].setPosition(16, 129);
                buttons[2].setFrame(5);
                buttons[2].draw();
                buttons[2].setFrame(0);
            }
        }
    }

    /**
     * Returns true on the frame a choice is confirmed and false while only moving. Labels and
     * actions are given per index 0 to 2, so at most three choices are supported.
     */
    private static boolean handleCursorInput(final int label0,
                                  final int label1,
                                  final int label2,
                                  final int action0, final int action1,
                                  final int action2) {
        // The delay counts down only while isHoldingKey is set, clamped at 0 so drawMenuScreen's
        // delayTimer <= 0 test succeeds.
        if (delayTimer > 0 && isHoldingKey) {
            delayTimer -= frameDelta;
            if (delayTimer <= 0) {
                delayTimer = 0;
            }
        }
        int newActive = -1;
        // Keys 5 and 11 confirm the choice under the cursor; it stays -1 when neither is pressed.
        if (isPressedPrev(11) || isPressedPrev(5)) {
            newActive = activeIndex;
        }
        if (newActive >= 0 && newActive < 3) {
            activeIndex = newActive;
            int idx = label0;
            switch (newActive) {
            case 0:
                idx = label0;
                break;
            case 1:
                idx = label1;
                break;
            case 2:
                idx = label2;
                break;
            default:    break;
            }
            currentLine = resolveText(idx);
        }
        if (newActive >= 0 || isPressedPrev(5) || isPressedPrev(11)) {
            // Confirming first requests resource 19, which has weight 15 and so never replaces a
            // weighted resource that is playing.
            startSound(19);
            int action = -1;
            switch (newActive) {
            case 0:
                action = action0;
                break;
            case 1:
                action = action1;
                break;
            case 2:
                action = action2;
                break;
            default:    break;
            }
            triggerObject(action);
            // Choosing any option other than the first starts a 1000-unit delayB and resets the
            // cursor to the first option.
            if (newActive > 0) {
                delayB = 1000;
            }
            activeIndex = 0;
            return true;
        }
        // Keys 1 and 8 move up, and keys 2 and 14 move down. The cursor is kept between 0 and 2
        // whatever optionCount is.
        if (activeIndex > 0 && (isPressedPrev(1) || isPressedPrev(
                                    8))) {
            activeIndex--;
        } else if (activeIndex < 2 && (isPressedPrev(2)
                 || isPressedPrev(14))) {
            activeIndex++;
        }
        if ((fadeTimer -= frameDelta) < 0) {
            fadeTimer = 0;
        }
        return false;
    }

    /**
     * Splits each byte into two 4-bit values, high nibble first; 0x3A becomes 3 then 10. The mask
     * after the shift keeps values in 0 to 15 even for negative bytes.
     */
    private static void buildPixelRemap(final byte[] image) {
        pixelRemap = new byte[image.length << 1];
        int n = 0;
        for (int i = 0; i < image.length; i++) {
            pixelRemap[n++] = (byte) (image[i] >> 4 & 15);
            pixelRemap[n++] = (byte) (image[i] & 15);
        }
    }

    private static void buildCollisionMaps() {
        int w = Actor.mapWidth();
        int h = Actor.mapHeight();
        // Both tables are sized (w + 1) * (h + 1) but indexed as row j times w plus column i.
        packedLevel = new byte[(h + 1) * (w + 1)];
        secondCollisionMap = new byte[(h + 1) * (w + 1)];
        int i = 0;
        while (i < w) {
            int j = 0;
            while (j < h) {
                int type = Actor.tileAt(0, i, j);
                // Layer 0 gives the base flags through pixelRemap. Types of 255 or above give 0,
                // which also covers the 65535 check in the same expression.
                packedLevel[j * w + i] =
                                                          (type >= 255 ? 0
                      : type >= 65535 ? 0 : mapTileFlag(pixelRemap[type]));
                // A second layer is read only when the active panel's grid width is 2; otherwise
                // 255 makes the code skip the merge.
                type = gridWidths[activePanel] == 2 ? Actor.
                        tileAt(1, i, j) : 255;
                if (type < 255) {
                    // A layer-1 value of 65535 or above clears the tile in both tables.
                    if (type >= 65535) {
                        packedLevel[j * w + i] = 0;
                        secondCollisionMap[j * w + i] = 0;
                    } else {
                        int codeFlag = mapTileFlag(tileCodes[type]);
                        // The code is merged bit by bit. Codes 1 and 9 add bit 1, codes 8 and 9
                        // add bit 8 to secondCollisionMap, and code 16 adds bit 16.
                        if (codeFlag == 1
                                 || codeFlag == 9) {
                            packedLevel[j * w + i] |= 1;
                        }
                        if (codeFlag == 8
                                 || codeFlag == 9) {
                            secondCollisionMap[j * w + i] |= 8;
                        }
                        if (codeFlag == 16) {
                            packedLevel[j * w + i] |= 16;
                        }
                    }
                }
                j++;
            }
            i++;
        }
        // collisionMap refers to the same array as packedLevel, so later bit changes through
        // collisionMap are visible through both fields.
        collisionMap = packedLevel;
    }

    /**
     * Turns a tile code into flag bits. 2 gives 16, 4 or 5 give 8, 8 gives 9 (bits 1 and 8
     * together), 12 or 13 give 1, and all other codes give 0.
     */
    private static byte mapTileFlag(final int value) {
        switch (value) {
        case 2:  return 16;
        case 4: // fall through
        case 5:  return 8;
        case 8:  return 9;
        case 0:  return 0;
        case 12: // fall through
        case 13: return 1;
        default: return 0;
        }
    }

    /**
     * A path finder over the level's collisionMap, blocked where isBlocked tests (mask 39), for an
     * NPC's routes; null when the map has more cells than PathFinder's 400.
     */
    static PathFinder newPathFinder() {
        return Actor.mapWidth() * Actor.mapHeight() > 400 ? null
                : new PathFinder(Actor.mapWidth(), Actor.mapHeight(), collisionMap, 39);
    }

    /**
     * The isBlocked field overrides everything and frees every tile. Coordinates outside the range
     * tested here count as blocked. Inside it, a tile is blocked when any of bits 1, 2, 4 or 32 is
     * set (mask 39); bits 8 and 16 alone do not count.
     */
    static boolean isBlocked(final int x, final int y) {
        if (isBlocked) {
            return false;
        }
        if (x > 0 && x < Actor.mapWidth() && y > 0
                                 && y < Actor.mapHeight()) {
            return x < Actor.mapWidth() && x >= 0 && y < Actor.
                   mapHeight() && y >= 0
                     && (collisionMap[x + Actor.mapWidth() * y] & 39) != 0;
        }
        return true;
    }

    private static void updateCharacterTiles(final Actor2 a, final int flag) {
        setCollisionFlag(a, flag);
    }

    /** Actor2's name: flag 0 marks the actor's tile as a route blocker, flag 1 clears it. */
    static void insertRoute(final Actor2 a, final int flag) { setCollisionFlag(a, flag); }

    /**
     * Flag 0 sets bit 2 on the actor's tiles and flag 1 clears it; other flag values and a null
     * actor change nothing. Pixel coordinates are divided by 9 to get tile coordinates, so
     * position 45 falls on tile 5.
     */
    static void setCollisionFlag(final Actor2 a, final int flag) {
        if (a == null) {
            return;
        }
        if (a.type == 2) {
            // Kind 2 affects one tile, and only when params[8] is 1 and the tile lies inside the
            // map.
            if (a.type == 2 && a.attrs[8] == 1) {
                int x = fromFixed(a.x) / 9;
                int z = fromFixed(a.y) / 9;
                if (x >= 0 && x < Actor.mapWidth()
                             && z >= 0 && z < Actor.mapHeight()) {
                    int index = x + Actor.mapWidth() * z;
                    switch (flag) {
                    case 0:
                        collisionMap[index] |= 2;
                        break;
                    case 1:
                        collisionMap[index] &= ~2;
                        break;
                    default:    break;
                    }
                }
            }
        } else if (a.type == 10 && a.attrs[3] == 1) {
            int x = Math.max(fromFixed(a.x) / 9, 0);
            int z = Math.max(fromFixed(a.y) / 9, 0);
            int xe = Math.min(fromFixed(a.x) / 9, Actor.
                     mapWidth() - 1);
            int ze = Math.min(fromFixed(a.y) / 9, Actor.
                     mapHeight() - 1);
            for (; x <= xe; x++) {
                for (int j = z; j <= ze; j++) {
                    int index = x + Actor.mapWidth() * j;
                    switch (flag) {
                    case 0:
                        collisionMap[index] |= 2;
                        break;
                    case 1:
                        // Masking with -3 clears only bit 2, the same effect as the kind-2 branch.
                        collisionMap[index] = (byte) (
                                          collisionMap[index]
                                         & -3);
                        break;
                    default:    break;
                    }
                }
            }
        }
    }

    static void registerObject(final Actor2 actor) { fillActorTiles(actor); }

    /**
     * Delegates to markTiles with true for the given actor.
     */
    static void fillActorTiles(final Actor2 actor) { markTiles(actor,
                                                          true); }

/*
 * Keeps the static state for a menu and HUD layer and draws it. setState picks a phase (0 to 5,
 * with 7 also handled when drawing) and loads that phase's bar layout. updateScreen advances
 * per-frame values such as the blink timer, the sliding label and the popup slots, and drawScreen
 * paints them through the shared graphics field. markTiles and clearTiles set or clear bits in the
 * per-tile collisionMap from an actor's frame rectangles, and redrawTileRange redraws the tiles those
 * bits select, optionally limited to a type-20 actor's area. All methods share static fields, so
 * setState must run before updateScreen and drawScreen read the bar values, and graphics must be
 * set before any drawing.
 */
    public static int currentButtons;
    private static int baseX;
    private static int baseY;
    /**
     * Reset to 0 after a choice. While below 6000, state 7 keeps requesting redraws.
     */
    /**
     * Milliseconds the coin label has been scrolling, advanced by frameDelta in drawScreen; the
     * label is handled only while this is under 6000.
     */
    private static int coinLabelTime;
    private static String coinLabel;
    /**
     * Current phase set by setState: 1 draws only the meter, 2 runs the selection label and
     * popups, 4 and 5 draw the action HUD, and 7 draws only cached marks, while 0 and 3 draw
     * nothing.
     */
    private static int menuPhase;
    private static Actor2 previousPick;
    /**
     * Label slide state driven by updateScreen: a type-2 pick moves 0 to 3 and 1 to 2, a type 6 or
     * 7 pick moves 2 back to 1, and a nonzero gameState forces any nonzero value to 1.
     */
    private static int selectMode;
    private static String lastName;
    private static int colorRow;
	/**
	 * barX is the bar's left edge, barMax is used as its top row, and barLength is its width when
	 * full.
	 */
    /**
     * Bar layout loaded by setState from the phase's meterTable row: x origin, maximum plus one,
     * and pixel length.
     */
    private static int barX;
	/**
	 * barX is the bar's left edge, barMax is used as its top row, and barLength is its width when
	 * full.
	 */
    private static int barMax;
	/**
	 * barX is the bar's left edge, barMax is used as its top row, and barLength is its width when
	 * full.
	 */
    private static int barLength;
    private static boolean blink;
    private static boolean bossMode;
	/**
	 * Slide state: slideOffset is the animated position, slideTime the time into the current
	 * slide, slideTarget the distance below 128 to settle at, slideLast the target last reached.
	 */
    /**
     * Sliding name label state; updateScreen sets slideTarget to the label width plus 2, resets
     * slideTime, and sets slideOffset and slideLast from the selectMode transition.
     */
    private static int slideOffset;
	/**
	 * Slide state: slideOffset is the animated position, slideTime the time into the current
	 * slide, slideTarget the distance below 128 to settle at, slideLast the target last reached.
	 */
    private static int slideTime;
	/**
	 * Slide state: slideOffset is the animated position, slideTime the time into the current
	 * slide, slideTarget the distance below 128 to settle at, slideLast the target last reached.
	 */
    private static int slideTarget;
	/**
	 * Slide state: slideOffset is the animated position, slideTime the time into the current
	 * slide, slideTarget the distance below 128 to settle at, slideLast the target last reached.
	 */
    private static int slideLast;
	/**
	 * Five rows of seven ints, built by initSlots and cleared row by row by resetSlot.
	 */
    /**
     * Five popup rows, each [x, y, text id or -1 for unused, state, full width, current width,
     * text mode]. States are 0 reset, 1 shrinking, 2 open and 3 growing. Text mode 1 shows
     * resolveText of the id, and any other mode shows Teleport.
     */
    private static int[][] slotTable;
    private static boolean labelHidden;
    private static boolean showMarker;
    private static boolean inventoryOpen;

    // frame rectangle scratch buffer: x, y, w, h.
    private static int[] tileRect;

    static void setActive(Actor2 a, boolean on) { markTiles(a, on); }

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
        if (!(a.type == 6 && a.attrs[1] != 0
                || a.type == 7 && a.attrs[0] != 0
                || a.type == 59))
            return;

        // i walks the frame's rectangles; more stays true until the last one has been processed.
        int i = 0;
        boolean more = true;
        while (more) {
            switch (a.type) {
                case 6: {
                    int j = a.sprite.getSprite().rectCount(a.attrs[0]);
                    // A frame with no rectangles leaves the map untouched.
                    if (j <= 0)
                        return;
                    a.sprite.getSprite().getRect(a.attrs[0], i, tileRect);
                    if (++i >= j)
                        more = false;
                }
                break;
                case 7: {
                    int j = a.sprite.getSprite().rectCount(a.sprite.getFrame());
                    if (j <= 0)
                        return;
                    a.sprite.getSprite().getRect(a.sprite.getFrame(), i, tileRect);
                    if (++i >= j)
                        more = false;
                }
                break;
                case 59: {
                    tileRect[0] = 0;
                    tileRect[1] = 0;
                    tileRect[2] = a.attrs[1];
                    tileRect[3] = a.attrs[2];
                    more = false;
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
            int x0 = (fromFixed(a.x) + fxL) / 9;
            int y0 = (fromFixed(a.y) + fyT) / 9;
            int x1 = (fromFixed(a.x) + fxR) / 9;
            int y1 = (fromFixed(a.y) + fyB) / 9;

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

    private static void clearActorTiles(Actor2 a) {
        markTiles(a, false);
    }

    /**
     * rect is passed straight through as x0, y0, x1, y1, so its last two entries are treated as
     * the far corner, not as width and height.
     */
    public static boolean redrawTileArea(int[] rect, boolean includeTiles) {
        return redrawTileRange(rect[0], rect[1], rect[2], rect[3], includeTiles);
    }

    /**
     * Converts the screen box to world tiles by adding the scroll offset. It then redraws every
     * tile in that range whose collisionMap bit 0x08 is set, or every tile when includeTiles is
     * true. It returns true only when a tile is drawn in the last row of the range. With
     * includeTiles and no overlapping type-20 actor, it draws nothing and returns false.
     */
    private static boolean redrawTileRange(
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
            // from screenX, screenY to screenX + attrs[0], screenY + attrs[1] on the screen.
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
                    int ax0 = (act.screenX + tileOffX) / 9;
                    int ay0 = (act.screenY + tileOffY) / 9;
                    int ax1 = (act.screenX + act.attrs[0] + tileOffX) / 9;
                    int ay1 = (act.screenY + act.attrs[1] + tileOffY) / 9;
                    a = (0 > ((Actor.mapWidth() - 1 < ax0) ? (Actor.mapWidth() - 1) : ax0) ? 0 :
                            ((Actor.mapWidth() - 1 < ax0) ? (Actor.mapWidth() - 1) : ax0));
                    b = (0 > ((Actor.mapHeight() - 1 < ay0) ? (Actor.mapHeight() - 1) : ay0) ? 0 :
                            ((Actor.mapHeight() - 1 < ay0) ? (Actor.mapHeight() - 1) : ay0));
                    c = (0 > ((Actor.mapWidth() - 1 < ax1) ? (Actor.mapWidth() - 1) : ax1) ? 0 :
                            ((Actor.mapWidth() - 1 < ax1) ? (Actor.mapWidth() - 1) : ax1));
                    d = (0 > ((Actor.mapHeight() - 1 < ay1) ? (Actor.mapHeight() - 1) : ay1) ? 0 :
                            ((Actor.mapHeight() - 1 < ay1) ? (Actor.mapHeight() - 1) : ay1));
                }
                if (c0 > c || c1 < a || r0 > d || r1 < b) {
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
            previousPick = null;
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
            previousPick = null;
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
            previousPick = null;
            selectMode = 0;
            colorRow = 2;
            blink = false;
            bossMode = true;
            cursorTile.enabled = true;
        } else if (menuPhase == 5) {
            buttons[6].setPosition(64, 74);
            buttons[7].setPosition(64, 74);
            player = null;
            previousPick = null;
            selectMode = 0;
            colorRow = 2;
            blink = false;
            bossMode = true;
        }
        // Every nonzero phase loads its bar from meterTable; for colorRow 2 that reads indices 34,
        // 35 and 36. The blink countdown restarts as well.
        if (menuPhase != 0) {
            barX = meterTable[17 * colorRow];
            barMax = meterTable[17 * colorRow + 1];
            barMax = (barMax + 1);
            barLength = meterTable[17 * colorRow + 2];
            spawnTimer = randomRange(3000, 5000);
        }
    }

    /**
     * Per-frame update for the current phase. It computes meterValue and meterMax, and in
     * phase 2 it picks the first usable slot of player2, starts that slot's label or popup, and
     * animates the popup rows. Every nonzero phase also runs the blink timer.
     */
    private static void updateScreen() {
        if (menuPhase != 0) {
            if (menuPhase == 1) {
                // This is a reference comparison: the offset layout applies only when activeCode
                // is one of those two arrays.
                if (activeCode == gameLoadSteps || activeCode == sceneLoadSteps) {
                    meterValue = baseX + layoutOffset;
                    meterMax = baseY + 20;
                } else {
                    meterValue = baseX;
                    meterMax = baseY;
                }
            } else if (menuPhase == 2) {
                if (player2 != null) {
                    if (gameState != 0 && selectMode != 0)
                        selectMode = 1;
                    // The previous pick is kept in previousPick, so an unchanged pick is
                    // detected by id and its effects are not restarted.
                    previousPick = player;
                    player = null;
                    scan:
                    for (int s = 0; s < 10; s++) {
                        if (player2.nearby[s] == null)
                            continue;
                        int ex = Actor2.slotActorType(s);
                        Actor2 sp = player2.nearby[s];
                        switch (ex) {
                            case 2:
                                // A slot below slotLimit is skipped while it is not unlocked,
                                // unless the slot at slotLimit is kind 55.
                                if (selectMode == 3 && player != null && player.type == 2
                                        || s < Actor2.maxPriority
                                        && Actor2.slotActorType(Actor2.maxPriority) != 55
                                        && !Actor2.isAhead(player2, sp))
                                    break;
                                player = sp;
                                if (previousPick != null && previousPick.id == player.id && selectMode == 2)
                                    break scan;
                                buttons[8].setAnimation('\022', -1);
                                buttons[8].setPosition(player.x, player.y - 2);
                                // The label text is looked up at nameId + 258, and its width is
                                // read right after the text is set on sprites[23], so keep these
                                // calls together.
                                lastName = resolveText(player.subKind + 258);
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
                                if (s < Actor2.maxPriority
                                        && Actor2.slotActorType(Actor2.maxPriority) != 55
                                        && !Actor2.isAhead(player2, sp))
                                    break;
                                player = sp;
                                if (previousPick != null && previousPick.id == player.id)
                                    break scan;
                                buttons[8].setAnimation('#', -1);
                                if (selectMode == 2)
                                    selectMode = 1;
                                break scan;
                            case 9: {
                                player = sp;
                                if (previousPick != null && previousPick.id == player.id)
                                    break scan;
                                buttons[5].setAnimation((char) 31, -1);
                                initSlots();
                                // Popup row 1 starts growing (state 3) from width 0 toward the
                                // text width plus 8, with text mode 1. Its x is moved right by
                                // half that width, so a width of 40 puts it 20 pixels right of the
                                // actor.
                                int targetSlot = 3;
                                int x = player.x;
                                int y = player.y;
                                int item = player.attrs[0];
                                slotTable[1][3] = targetSlot;
                                slotTable[1][0] = x;
                                slotTable[1][1] = y;
                                slotTable[1][2] = item;
                                sprites[23].setText(resolveText(item));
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
                                    player.x
                                            + (player.attrs[1] >> 1)
                                            + (slotTable[s][4] >> 1)
                                            + player.attrs[7];
                            slotTable[s][1] = player.y + player.attrs[8];
                        } else if (player.type == 9) {
                            player.updateScreenPos();
                            slotTable[s][0] = player.x + (slotTable[s][4] >> 1);
                            slotTable[s][1] = player.y;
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
                meterValue = Actor2.tickCount % 100;
                meterMax = 100;
            } else if (menuPhase == 3) {
                updateSlide();
                if (player != null)
                    buttons[8].update(frameDelta);
                if (selectMode != 0)
                    buttons[5].update(frameDelta);
                meterValue = Actor2.tickCount % 100;
                meterMax = 100;
            } else if (menuPhase == 4 || menuPhase == 5) {
                meterValue = Actor2.energyValue;
                meterMax = Actor2.energyMax;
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
                blinkPhase = blink;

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
                            Actor2 actor;
                            actor = Actor2.findActor(cachedPaths[s][0]);
                            if (actor == null) {
                                cachedPaths[s][0] = -1;
                                cachedPaths[s][1] = -1;
                                cachedPaths[s][2] = 0;
                                cachedPaths[s][3] = 0;
                                activeSlotCount--;
                            } else {
                                if (cachedPaths[s][2] < 0)
                                    drawMark(cachedPaths[s][1], actor.x + cachedPaths[s][2],
                                            cachedPaths[s][3] + actor.y - 2, false);
                                else
                                    drawMark(cachedPaths[s][1], actor.x + cachedPaths[s][2],
                                            cachedPaths[s][3] + actor.y - 2, true);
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
                            buttons[8].setPosition(player.x - 30, player.y - -2);
                        } else if (player.type == 6 || player.type == 7)
                            buttons[8].setPosition(player.x, player.y - 20);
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
                                drawText(23, 0, resolveText(slotTable[i][2]),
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
                                Actor2 actor;
                                actor = Actor2.findActor(cachedPaths[s][0]);
                                if (actor == null) {
                                    cachedPaths[s][0] = -1;
                                    cachedPaths[s][1] = -1;
                                    cachedPaths[s][2] = 0;
                                    cachedPaths[s][3] = 0;
                                    activeSlotCount--;
                                } else {
                                    if (cachedPaths[s][2] < 0)
                                        drawMark(cachedPaths[s][1], actor.screenX + cachedPaths[s][2],
                                                cachedPaths[s][3] + actor.screenY - 2, false);
                                    else
                                        drawMark(cachedPaths[s][1], actor.screenX + cachedPaths[s][2],
                                                cachedPaths[s][3] + actor.screenY - 2, true);
                                    count++;
                                }
                            }

                            s++;
                        }
                    }

                }

                if (counterMode == 0) return;

                // Only counterMode 1 draws anything: a background and the counter of
                // counters[counterStat] out of counterTarget.
                switch (counterMode) {
                    case 1: {
                        if (backSprites[9] != null)
                            backSprites[9].draw(graphics, 0, 720, 125, 0);

                        // outlined counter: four offset copies, then the top layer.
                        drawText(23, 0, stats[counterStat] + "/" + counterTarget,
                                741, 125, 6);
                        drawText(23, 0, stats[counterStat] + "/" + counterTarget,
                                743, 125, 6);
                        drawText(23, 0, stats[counterStat] + "/" + counterTarget,
                                742, 124, 6);
                        drawText(23, 0, stats[counterStat] + "/" + counterTarget,
                                742, 126, 6);
                        drawText(23, 4, stats[counterStat] + "/" + counterTarget,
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
                int hudX = buttons[6].posX;
                int hudY = buttons[6].posY;

                int hp = Actor2.barValue;
                int dangerBar = 0;

                // The fill takes hp times 256, divides by meterMax and multiplies by barLength:
                // hp 50 of 100 with barLength 40 gives 128 * 40 = 5120 before fromFixed.
                // meterMax must not be zero here.
                int hpFillW = fromFixed(((hp << 8) / meterMax) * barLength);


                // A partial redraw clips to frame 39's bounds, so only the HUD frame is repainted;
                // a full redraw clips to the 128 by 149 area.
                if (!needsRedraw) {
                    setClipRect(hudX + buttons[6].getSprite().offsetX(39),
                            hudY - 0 + buttons[6].getSprite().offsetY(39),
                            buttons[6].getSprite().widthOf(39), buttons[6].getSprite().heightOf(39));

                } else
                    setClipRect(0, 0, 128, 149);

                buttons[6].getSprite().draw(graphics, 39, hudX, hudY, 0);
                drawMeter();


                int energy = meterValue;
                int energyFillW = fromFixed(((energy << 8) / meterMax) * barLength);

                // The hp marker is drawn 5 pixels left of the fill end, and the energy marker is
                // drawn 1 pixel left of its fill end at y 8 when showMarker is set.
                buttons[6].getSprite().draw(graphics, 40, barX + (hpFillW - 5), hudY, 0);

                if (showMarker)
                    buttons[6].getSprite().draw(graphics, 31, barX + (energyFillW - 1), 8, 0);

                // Only a full redraw goes on to the coin label.
                if (!needsRedraw)
                    return;


                // label slides down over the first 6 seconds and is hidden once it passes y 70.
                if (coinLabel != null && !labelHidden && menuMode != 2 && coinLabelTime < 6000) {

                    // At coinLabelTime 2000 the label is at y 55 and drawn. From coinLabelTime 2600, y
                    // reaches 70 and nothing is drawn, though coinLabelTime keeps rising until 6000.
                    // Nothing draws at coinLabelTime 0, but the counter still advances.
                    int scrollY = 5 + 150 * coinLabelTime / 6000;

                    if (scrollY < 70 && coinLabelTime > 0) {
                        // The label is drawn twice, first one pixel right and down, as a shadow
                        // under the top layer.
                        drawText(25, 0, coinLabel, 96, scrollY + 1, 17);
                        drawText(25, 4, coinLabel, 95, scrollY, 17);
                        actionPending = true;
                        actionDone = true;
                    }
                    coinLabelTime += frameDelta;
                }

                // Cleared after a full pass, so later frames use the narrow clip until something
                // sets it again.
                needsRedraw = false;


            }

        }
    }

/*
 * Draws the parts of a menu-style screen and runs a timed queue of entries that become list nodes.
 * drawHeader, drawFooter and drawItemDetail draw only while actionPending is set, and
 * drawOptionList only while actionDone is set. All of them draw only when mode2 is between -1 and
 * 6, and mode2 also picks text positions. addQueueEntry stores rows in actionQueue, allocateSlot
 * adds kind -17 nodes to list 6, and updateActionQueue counts the head row down by frameDelta and
 * then turns it into a widget through createWidget. drawWidgetInfo measures and optionally draws
 * one widget together with the list-6 entries it refers to, and returns its height.
 */

/**
 * Every field and method shown is static, so all callers share one set of state no matter which
 * instance runs.
 */
  private static int internalCounter;
  private static byte[][] dataBlocks;
  private static int[] offsetTable;
  private static int[] valueTable;
  private static int[] indexTable;
	/**
	 * Current screen, written only by setMode; methods here return early for values outside -1 to
	 * 6.
	 */
  /**
   * Drawing runs only for values -1..6; values 1 and 2 use one layout and 0 and 3 use another in
   * drawItemDetail.
   */
  private static int mode2;
  private static byte[] byteBuffer;
  private static short[] shortBuffer;
  public static int sharedState;
  public static int sharedCounter;
    /**
     * Read only by sceneTier, which maps it to a tier key.
     */
	/**
	 * Scene picked on the mode 4 grid, 1 to 7, or 0 when none is picked; it selects the block of
	 * texts drawn in mode 3.
	 */
  private static int sceneId;
	/**
	 * Set to 3 or 4 while key 19 or key 18 is held, and cleared at the start of each handleInput.
	 */
  /**
   * A value of 3 or 4 gives the left or right footer item the alternate color; drawFooter resets
   * it to 0 on every draw.
   */
  private static int pendingAction;
  static Actor2 listHead;
  public static int selectionIndex;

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
      
      // The left side needs both a non-null leftLabel and leftSoftKeyOn, but what it draws is frame 69
      // of sprites[13] at a fixed position, not the leftLabel text.
      if (leftLabel != null && leftSoftKeyOn) {
        if (pendingAction == 3) {
          graphics.setColor(15520197);
        } else {
          graphics.setColor(5908531);
        } 
        
        sprites[13].draw(graphics, 69, 10, 141, 0);
      } 
      
      if (rightLabel != null && rightSoftKeyOn) {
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
  
  private static void drawItemDetail(boolean showBackdrop, int entryIndex, boolean showDetails) {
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
      String itemName = resolveText(itemId);
      if (mode2 != 3) {
        if (mode2 == 2 || mode2 == 1) {
          drawText(25, 3, itemName, 3, 14, 0);
        } else {
          drawText(25, 3, itemName, 3, 81, 0);
        } 
      }
      
      // Starting y is 19 for mode2 1 or 2, and 92 in every other case, because both remaining
      // branches give 92.
      int textY;
      if (mode2 == 2 || mode2 == 1) {
        textY = 19;
      } else {
        if (mode2 == 0 || mode2 == 3) {
          textY = 92;
        } else {
          textY = 92;
        } 
      } 
      
      hasInfo = false;
      if (showDetails) {
        // Each detail text id is a base plus sceneKey plus 9 * sceneId; with sceneId 2 and
        // sceneKey 3, the first line reads text 596 + 3 + 18 = 617.
        int sceneKey = getMenuIndex();
        
        String detailLine = resolveText(588);
        detailLine = (new StringBuffer()).append(detailLine).append(": ").toString();
        detailLine = (new StringBuffer()).append(detailLine).append(resolveText(596 + sceneKey + 9 * sceneId)).toString();
        
        detailLine = wrapLines(sprites[23], detailLine, 121);
        
        // Layouts 1 and 2 move down 2 pixels and use x 5; layout 0 moves up 4 pixels; the others
        // use x 7.
        if (mode2 == 2 || mode2 == 1) {
          textY += 2;
          drawText(23, 0, detailLine, 5, textY, 0);
        }
        else if (mode2 == 0 || mode2 == 3) {
          if (mode2 == 0) {
            textY -= 4;
          }
          drawText(23, 0, detailLine, 7, textY, 0);
        } else {
          drawText(23, 0, detailLine, 7, textY, 0);
        } 
        
        sprites[23].setText(detailLine);
        
        // setText is called with the wrapped block before the line height is read, and the next
        // block starts that height minus 1 lower.
        textY += Sprite.getTextHeight() - 1;
        
        detailLine = resolveText(589);
        detailLine = (new StringBuffer()).append(detailLine).append(": ").toString();
        detailLine = (new StringBuffer()).append(detailLine).append(resolveText(597 + sceneKey + 9 * sceneId)).toString();
        
        detailLine = wrapLines(sprites[23], detailLine, 121);
        
        if (mode2 == 2 || mode2 == 1) {
          drawText(23, 0, detailLine, 5, textY, 0);
        }
        else if (mode2 == 0 || mode2 == 3) {
          drawText(23, 0, detailLine, 7, textY, 0);
        } else {
          drawText(23, 0, detailLine, 7, textY, 0);
        } 
        
        sprites[23].setText(detailLine);
        textY += Sprite.getTextHeight() - 1;
        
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
          detailLine = resolveText(591);
          detailLine = (new StringBuffer()).append(detailLine).append(": ").toString();
          detailLine = (new StringBuffer()).append(detailLine).append(resolveText(599 + flagState + sceneKey + 9 * sceneId)).toString();
          
          detailLine = wrapLines(sprites[23], detailLine, 121);
          
          if (mode2 == 2 || mode2 == 1) {
            drawText(23, 0, detailLine, 5, textY, 0);
          }
          else if (mode2 == 0 || mode2 == 3) {
            drawText(23, 0, detailLine, 7, textY, 0);
          } else {
            drawText(23, 0, detailLine, 7, textY, 0);
          } 
        }
        
        sprites[23].setText(detailLine);
      } 
    } 
  }
  
  private static void drawOptionList(boolean helpPage) {
    if (!actionDone)
      return; 
    if ((mode2 < 7 && mode2 >= -1)) {
      // (frameCount >> 2) % 2 flips every 4 frames: frames 4 to 7 give 1 and frames 8 to 11 give
      // 0, which alternates the two arrow frames.
      sprites[13].draw(graphics, 43, (frameCount >> 2) % 2, 71);
      
      sprites[13].draw(graphics, 44, (frameCount >> 2) % 2, 13);
      
      setClipRect(0, 12, 128, 119);
      
      String countText = "";
      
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
          if (idx == cellRow && !helpPage) {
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
          String labelText = wrapLines(sprites[23], resolveText(nameIds[idx]), textWidth);
          
          drawText(23, 4, labelText, 64, rowY + 10, 3);
          
          if (idx == 0 && badgeCount > 0 && !helpPage) {
            // badge with the number of pending entries
            sprites[23].setText("000");
            // The width measured after setting "000" is used as both the width and height of the
            // round badge.
            int digitW = Sprite.textWidth();
            
            int circleX = 88;
            // The badge is centered on rowY + 6 and raised 2 pixels; with rowY 16 and digitW 12,
            // circleY = 16 + 6 - 6 - 2 = 14.
            int circleY = rowY + 6 - (digitW >> 1) - 2;
            
            graphics.setColor(0);
            fillRoundRectOnScreen(circleX, circleY, digitW, digitW, 360, 360);
            
            graphics.setColor(16777215);
            fillRoundRectOnScreen(circleX + 1, circleY + 1, digitW - 2, digitW - 2, 360, 360);
            
            countText = (new StringBuffer()).append("").append(badgeCount).toString();
            
            // Because + binds tighter than >>, x is ((digitW + 173) >> 1) + 2; with digitW 12 that
            // gives 92 + 2 = 94.
            drawText(23, 0, countText, (digitW + 173 >> 1) + 2, rowY + 6, 3);
          } 
        } 
      }
      setClipRect(0, 0, 128, 149);
    } 
  }
  
  /**
   * Builds a 17-int record: [0] is the type, [1] and [2] are string refs or -1, and [3] is the raw
   * textId. [4..8] hold up to five slot priorities that drawWidgetInfo reads, [10..13] are
   * label positions filled in when drawn, [14] and [15] are flags, and [16] starts at 0.
   */
  private static Actor2 createWidget(int type, int textId, int dataId, int labelId, int slot1, int slot2, int slot3, int slot4, int slot5) {
    Actor2 actor2 = new Actor2();
    actor2.attrs = new int[17];
    
    actor2.attrs[0] = type;
    actor2.attrs[3] = textId;
    actor2.attrs[2] = (dataId == -1) ? -1 : addStringRef(dataId);
    actor2.attrs[1] = (labelId == -1) ? -1 : addStringRef(labelId);
    actor2.attrs[4] = slot1;
    
    actor2.attrs[5] = slot2;
    actor2.attrs[6] = slot3;
    actor2.attrs[7] = slot4;
    actor2.attrs[8] = slot5;
    
    actor2.attrs[9] = 0;
    
    actor2.attrs[10] = -1;
    actor2.attrs[11] = -1;
    actor2.attrs[12] = -1;
    actor2.attrs[13] = -1;
    
    actor2.attrs[14] = 0;
    actor2.attrs[15] = 0;
    
    actor2.id = Actor2.nextFreeId();
    actor2.type = -16;
    
    // Types 0 and 5 go to list 5 and every other type goes to list 4, and only list-4 inserts
    // raise the badgeCount badge count.
    int linkId = 4;
    
    switch (actor2.attrs[0]) {
      case 0:
        linkId = 5;
        break;
      
      case 5:
        linkId = 5;
        
        // While labels[1] is shorter than two characters, the name is appended with no separator.
        if (labels[1] == "" || labels[1].length() < 2) {
          StringBuffer sb = new StringBuffer();
          labels[1] = sb.append(labels[1]).append(resolveText(actor2.attrs[3])).toString();
          
          break;
        } 
        // Records the backslash positions so that the tail starting at the second-to-last
        // backslash can be compared with the new name.
        int[] slashIdx = new int[labels[1].length()];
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

        String lastSlotName = resolveText(actor2.attrs[3]);
        // The name is appended after ", " only when it differs from that trimmed tail, which
        // avoids adding the same name twice in a row.
        if (lastSlot.trim().compareTo(lastSlotName.trim()) != 0) {
          StringBuffer sb = new StringBuffer();
          labels[1] = sb.append(labels[1]).append(", ").append(resolveText(actor2.attrs[3])).toString();
        }
        break;
        
      case 8:
        // The latest type-8 widget replaces the earlier one, and drawWidgetInfo uses this to
        // choose text 8553 or 8554.
        currentMenu2 = actor2;
        break;
    }
    
    // Types 0, 2 and 3 set both flags, type 1 sets only data[15], and the others leave both at 0.
    switch (actor2.attrs[0]) {
      case 0:
      case 2:
      case 3:
        actor2.attrs[14] = 1;
        
        actor2.attrs[15] = 1;
        break;
        
      case 1:
        actor2.attrs[15] = 1;
    }
   
    if (linkId == 4) {
      badgeCount++;
    }
    
    Actor2.insertList(actor2, linkId);
    
    return actor2;
  }

  /**
   * Adds a 4-int entry of kind -17 to list 6, where data[3] is the done flag, and returns its
   * priority, which later calls pass to Actor2.find.
   */
  public static int allocateSlot(int type, int stringRef, int value, boolean done) {
    Actor2 actor2 = new Actor2();
    actor2.attrs = new int[4];
    actor2.attrs[0] = type;
    actor2.attrs[1] = (stringRef == -1) ? -1 : addStringRef(stringRef);
    actor2.attrs[2] = value;
    actor2.type = -17;
    
    actor2.attrs[3] = done ? 1 : 0;
    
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
        if (node.type != -17) {
          order = -1;
          break;
        } 
        if (maxPriority < node.id) {
          maxPriority = node.id;
        }
        node = node.next;
      } 
    } else {
      order = 7000;
    } 
    actor2.id = order;
    
    Actor2.insertList(actor2, 6);
    
    return actor2.id;
  }

  /**
   * Uses the first row whose column 0 is -1, and the entry is dropped when all 30 rows are in use.
   */
  private static void addQueueEntry(int type, int textId, int title, int message, int timeout, int slot1Type, int slot1Text, int slot1Value, int slot2Type, int slot2Text, int slot2Value, int slot3Type, int slot3Text, int slot3Value, int slot4Type, int slot4Text, int slot4Value, int slot5Type, int slot5Text, int slot5Value) {
    for (int i = 0; i < 30; i++) {
      if (actionQueue[i][0] == -1) {
        actionQueue[i][0] = type;
        actionQueue[i][1] = textId;
        actionQueue[i][2] = (title == -1) ? -1 : addStringRef(title);
        actionQueue[i][3] = (message == -1) ? -1 : addStringRef(message);
        // Values above 100 are kept as they are, and smaller ones are scaled by 1000, so 5 becomes
        // 5000 while 250 stays 250.
        actionQueue[i][4] = (timeout > 100) ? timeout : (timeout * 1000);
        
        // Slots are created in order into columns 5..9, and the chain stops at the first type of
        // -1, so later columns are not written.
        if (slot1Type == -1)
          break; 
        actionQueue[i][5] = allocateSlot(slot1Type, slot1Text, slot1Value, false);
        if (slot2Type == -1)
          break; 
        actionQueue[i][6] = allocateSlot(slot2Type, slot2Text, slot2Value, false);
        if (slot3Type == -1)
          break; 
        actionQueue[i][7] = allocateSlot(slot3Type, slot3Text, slot3Value, false);
        if (slot4Type == -1)
          break; 
        actionQueue[i][8] = allocateSlot(slot4Type, slot4Text, slot4Value, false);
        if (slot5Type == -1)
          break; 
        actionQueue[i][9] = allocateSlot(slot5Type, slot5Text, slot5Value, false);
        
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
      // built. After that, column 0 is -2 and the slot just shown, at column 5 + queueColumn - 1, is
      // marked done.
      if (actionQueue[0][4] <= -3000) {
        if (actionQueue[0][0] != -2) {
          createWidget(actionQueue[0][0], actionQueue[0][1], actionQueue[0][2], actionQueue[0][3], actionQueue[0][5], actionQueue[0][6], actionQueue[0][7], actionQueue[0][8], actionQueue[0][9]);
          queueColumn = 0;
        } else {
          Actor2 actor2 = Actor2.findInList(actionQueue[0][5 + queueColumn - 1], 6);
          actor2.attrs[3] = 1;
        } 
        
        Actor2 actor2 = null;
        
        // When another slot exists, the head row is reused for it: title 258 + slot type, the
        // slot's string, and its value as time × 1000. Example: two slots move queueColumn 0→1→2, and
        // the third expiry, finding column 7 at -1, removes the row.
        if (queueColumn < 5 && actionQueue[0][5 + queueColumn] != -1 && (
          actor2 = Actor2.findInList(actionQueue[0][5 + queueColumn], 6)) != null) {
          actionQueue[0][0] = -2;
          actionQueue[0][1] = -1;
          actionQueue[0][2] = 258 + actor2.attrs[0];
          actionQueue[0][3] = actor2.attrs[1];
          actionQueue[0][4] = actor2.attrs[2] * 1000;
          queueColumn++;
          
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
          startSound(42);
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
        if (buttons[20].frame() != 16) {
          buttons[20].setAnimation(16, -1);
        }
      } else if (isPressedPrev(18) && !effectsOff) {
        isPreviewing = true;
        Actor2.resetAll();
        requestState(37);
      } else {
        if (menuDepth != 2)
          buttons[20].setAnimation(13, -1); 
      } 
    } 
  }
  
  /**
   * Measures one widget and, when drawItem is true, draws it at startY. It returns the box height
   * minus 3, while an early return on a missing slot returns the height without subtracting 3.
   */
  private static int drawWidgetInfo(Actor2 actor2, int startY, int listIndex, boolean drawItem) {
    boolean useTwoRows = true;
    String label = null;
    String data1 = null;
    String data2 = null;
    
    switch (actor2.attrs[0]) {
      case 0:
        label = resolveText(actor2.attrs[1]);
        label = (new StringBuffer()).append(label).append(":").toString();
        // A value below -1 is read from labels by its negation, so -3 reads labels[3].
        data1 = (actor2.attrs[2] < -1) ? labels[-actor2.attrs[2]] : resolveText(actor2.attrs[2]);
        break;
      case 1:
        label = resolveText(actor2.attrs[1]);
        label = (new StringBuffer()).append(label).append(":").toString();
        data1 = resolveText(actor2.attrs[2]);
        useTwoRows = false;
        break;
      case 2:
        if (listIndex == 4) {
          label = resolveText(558);
          data1 = (new StringBuffer()).append(resolveText(actor2.attrs[1])).append(resolveText(559)).append(resolveText(actor2.attrs[3])).toString();
          break;
        }
        label = resolveText(558);
        data1 = (new StringBuffer()).append(resolveText(560)).append(resolveText(actor2.attrs[3])).toString();
        useTwoRows = false;
        break;
      case 3:
        if (listIndex == 4) {
          label = resolveText(561);
          data1 = (new StringBuffer()).append(resolveText(actor2.attrs[1])).append(resolveText(562)).toString();
          break;
        }
        label = resolveText(564);
        data1 = (new StringBuffer()).append(resolveText(563)).append(resolveText(actor2.attrs[1])).toString();
        useTwoRows = false;
        break;
      case 4:
        if (listIndex == 5) {
          label = resolveText(568);
          data1 = resolveText(actor2.attrs[3]);
          data2 = (new StringBuffer()).append(resolveText(569)).append(resolveText(actor2.attrs[1])).toString();
          break;
        }
        label = resolveText(568);
        data1 = (new StringBuffer()).append(resolveText(570)).append(resolveText(actor2.attrs[3])).toString();
        break;
      case 5:
        label = resolveText(573);
        data1 = (new StringBuffer()).append(resolveText(574)).append(resolveText(actor2.attrs[3])).toString();
        useTwoRows = false;
        break;
      case 6:
        label = resolveText(575);
        data1 = (new StringBuffer()).append(resolveText(576)).append(resolveText(actor2.attrs[1])).toString();
        useTwoRows = false;
        break;
      case 7:
        useTwoRows = false;
        break;
      case 8:
        label = resolveText(actor2.attrs[3]);
        data1 = resolveText(actor2.attrs[2]);
        if (mode == 25) {
          data2 = "";
        } else if (currentMenu2 == actor2) {
          data2 = resolveText(8553);
        } else {
          data2 = resolveText(8554);
        } 
        useTwoRows = false;
        break;
      default:
        break;
    } 
    // data[16] set to 1 forces the single-row layout, which drops the 10-pixel button row.
    if (actor2.attrs[16] == 1) {
      useTwoRows = false;
    }
    
    int baseHeight = 8 + (useTwoRows ? 10 : 0);
    String labelText = (label == null) ? "" : (new StringBuffer()).append("").append(label).append("").toString();
    String valueText = (data1 == null) ? "" : data1;
    String noteText = (data2 == null) ? "" : data2;
    String headerLines = wrapLines(sprites[23], (new StringBuffer()).append(labelText).append(" ").append(valueText).toString(), 120);
    sprites[23].setText(headerLines);
    int lineHeight = Sprite.getTextHeight();
    String noteLines = wrapLines(sprites[23], noteText, 120);
    sprites[23].setText(noteLines);
    
    // The height is base plus header line height, plus note height unless data[2] is -1; for
    // example 18 + 10 + 10 = 38, with rowOffset 36.
    int totalHeight = baseHeight + (lineHeight + ((actor2.attrs[2] == -1) ? 0 : Sprite.getTextHeight()));
    int rowOffset = totalHeight - 2;
    
    // first pass: measure the attached entries
    for (int i = 0; actor2.attrs[i + 4] != -1 && i < 5; i++) {
      Actor2 entry = Actor2.findInList(actor2.attrs[i + 4], 6);
      if (entry == null || entry.type != -17) {
        return totalHeight; 
      }
      if (entry.attrs[3] == 0) {
        break;
      }
      
      String indent;
      if (resolveText(entry.attrs[1]).compareTo(resolveText(571)) == 0) {
        indent = "";
      } else {
        indent = ": ";
      }
      
      totalHeight++;
      
      String prefix = entry.attrs[0] == -1 ? "" : (new StringBuffer()).append("").append(resolveText(258 + entry.attrs[0])).append("").toString();
      String value = (entry.attrs[1] < 0) ? labels[-entry.attrs[1]] : resolveText(entry.attrs[1]);
      String str = wrapLines(sprites[23], (new StringBuffer()).append(prefix).append(indent).append(value).toString(), 110);
      
      totalHeight++;
      sprites[23].setText(str);
      totalHeight += Sprite.getTextHeight();
      
      totalHeight++;
      totalHeight++;
    } 
    
    // Reset before drawing so only the types drawn below record label positions; a measure-only
    // call leaves them -1.
    actor2.attrs[10] = -1;
    actor2.attrs[11] = -1;
    actor2.attrs[12] = -1;
    actor2.attrs[13] = -1;
    
    if (drawItem) {
      graphics.setColor(5908531);
      fillRectOnScreen(0, startY, 128, totalHeight);
      graphics.setColor(15520197);
      if (highlightEnabled) {
        graphics.setColor(16750848);
      }
      // The inner box is inset by 3 pixels on each side of the outer fill; highlightEnabled
      // changes only its color.
      fillRectOnScreen(3, startY + 3, 122, totalHeight - 6);

      drawText(23, 0, headerLines, 4, startY + 4, 20);
      // The label is drawn again over the start of the header at the same origin with a different
      // style argument, and the note follows one header height lower.
      drawText(23, 5, labelText, 4, startY + 4, 20);
      drawText(23, 1, noteLines, 4, startY + 4 + lineHeight, 20);

      if (useTwoRows) {
        // Type 0 gets one label at x 23, and types 2 and 3 get two at x 23 and 76, with their
        // positions saved in data[10..13]. Other types start the entries 10 pixels higher.
        int buttonY = rowOffset + startY - 10;
        switch (actor2.attrs[0]) {
          case 0:
            actor2.attrs[10] = 23;
            actor2.attrs[11] = buttonY;
            drawLabel(23, buttonY, resolveText(8560));
            break;
          case 1:
            break;
          case 2:
          case 3:
            actor2.attrs[10] = 23;
            actor2.attrs[11] = buttonY;
            actor2.attrs[12] = 76;
            actor2.attrs[13] = buttonY;
            drawLabel(23, buttonY, resolveText(8556));
            drawLabel(76, buttonY, resolveText(8557));
            break;
          default:
            rowOffset -= 10;
            break;
        }
      } 
    } 
    
    // second pass: draw the attached entries
    int rowY = startY + rowOffset;
    for (int i = 0; actor2.attrs[i + 4] != -1 && i < 5; i++) {
      Actor2 entry = Actor2.findInList(actor2.attrs[i + 4], 6);
      if (entry == null || entry.type != -17) {
        return totalHeight; 
      }
      if (entry.attrs[3] == 0) {
        break;
      }

      String indent;
      if (resolveText(entry.attrs[1]).compareTo(resolveText(571)) == 0) {
        indent = "";
      } else {
        indent = ": ";
      }

      // Each entry advances rowY by 1 + (lineHeight + 2) + 1, which is the same lineHeight + 4 the
      // first pass added, so the drawn rows fit the measured height.
      rowY++;
      
      String prefix = entry.attrs[0] == -1 ? "" : (new StringBuffer()).append("").append(resolveText(258 + entry.attrs[0])).append("").toString();
      String value = (entry.attrs[1] < 0) ? labels[-entry.attrs[1]] : resolveText(entry.attrs[1]);
      String str = wrapLines(sprites[23], (new StringBuffer()).append(prefix).append(indent).append(value).toString(), 110);
      
      sprites[23].setText(str);

      int rowHeight = 1 + Sprite.getTextHeight();
      rowHeight++;
      if (drawItem) {
        graphics.setColor(16380912);
        fillRectOnScreen(4, rowY, 120, rowHeight);
        drawText(23, 0, str, 8, rowY + 1 + 1, 20);
      } 
      rowHeight++;
      
      rowY += rowHeight;
    } 

    return totalHeight - 3;
  }

/*
 * Draws the menu screens of a 128x149 canvas and prepares packed script data for running. The
 * list, category-grid and paged-screen painters all share static state: mode2 and the cursor
 * fields choose what is highlighted, drawY reports the drawn height, and screenPage with
 * stepCounter drive the paged screen, which updateScreenFlag changes from key presses. For
 * scripts, measureCommand counts the chunks, bytes and records that parseSection later writes with
 * doSave set, so those totals can size the buffers; resetChunkCounters clears the chunk counters
 * between the passes. linkLabel then rewrites jump targets to chunk indexes, and seekChunk starts
 * a chunk through runScript2, with popCallStack restoring saved frames.
 */

    private static int cursorIndex2;
	/**
	 * selectedButton picks which of an entry's two actions confirm triggers (0 or 1); itemTotal bounds
	 * how far the list cursor may move down.
	 */

    private static int selectedButton;
	/**
	 * selectedButton picks which of an entry's two actions confirm triggers (0 or 1); itemTotal bounds
	 * how far the list cursor may move down.
	 */
    private static int itemTotal;
	/**
	 * Amounts scrollOffset moves when the list cursor steps down (A) or up (B).
	 */
    private static int stepSizeA;
	/**
	 * Amounts scrollOffset moves when the list cursor steps down (A) or up (B).
	 */
    private static int stepSizeB;
	/**
	 * While repeatActive is set, down presses are counted up to repeatLimit before the list cursor
	 * moves again.
	 */
    private static int repeatCount;
	/**
	 * While repeatActive is set, down presses are counted up to repeatLimit before the list cursor
	 * moves again.
	 */
    private static int repeatLimit;
    private static int stepCounter;
    private static int stepLimit;
    /**
     * Index of the top return point. Pushes stop once it reaches 9, and popCallStack is called at
     * a chunk's end whenever it is zero or more.
     */
    /**
     * When loopCount runs out, a nonnegative value makes stepScript call skipScriptBlock and keep
     * running; a negative value ends the script.
     */
    private static int callDepth;

    private static boolean menuDirty;
    public static int currentMenu3;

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
        Actor2 node = Actor2.lists[listIndex];
        int count = 0;

        // Count items: 1 for currentMenu2 in mode 1, plus entries other than currentMenu2
        itemTotal = 0;
        if(mode2 == 1 && currentMenu2 != null) {
            itemTotal++;
        }
        // Count entries with kind == -16, excluding currentMenu2
        while(node != null && node.type == -16) {
            if(node != currentMenu2) {
                itemTotal++;
            }
            node = node.next;
        }
        // Re-init node to list head for main iteration
        node = Actor2.lists[listIndex];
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
                    buttons[43].draw();
                }
                // Show button 44 if itemTotal > 1 && cursorIndex2 != 0
                if(itemTotal > 1 && cursorIndex2 != 0) {
                    buttons[44].draw();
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
            if(node.type != -16) return;
            // Entries other than currentMenu2 above the list's top are measured, the rest drawn.
            if(node != currentMenu2) {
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
            int endY = y + 1;
            // The down arrow sits 3 pixels below the last entry but no lower than 136: an end y of
            // 100 places it at 103, and an end y of 140 at 136.
            int arrowY = 136;  // Math.min(endY + 2, 136)
            if(endY + 2 < 136) {
                arrowY = endY + 2;
            }
            buttons[43].setPosition(59, arrowY);
            buttons[43].draw();
        }

        // Button 44: draw if not at the top or scrolled
        if((itemTotal > 1 && cursorIndex2 != 0) || repeatCount > 0) {
            if(mode2 == 1 || mode2 == 2) {
                // In modes 1 and 2 the up arrow moves up 28 pixels to 33 along with the list area.
                buttons[44].setPosition(59, 61 + heightAdjust);
            }
            buttons[44].draw();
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
    private static void drawLabel(int x, int y, String s) {
        int fillrect_x, fillrect_y;
        // The outline is 49x11 at (x-1, y-4), and the fill is 48x10 at (x, y-3), so the white
        // outline shows one pixel above and to the left of the fill.
        int drawrect_w = 51;
        int drawrect_h = 13;
        graphics.setColor(0x5A2833);
        sprites[23].setText(s);
        int selectedFill = 0x2F6A3F;

        // pressed colour for the selected entry
        if(highlightEnabled && ((selectedButton == 0 && x == 23) || (selectedButton == 1 && x == 76))) {
            // selectedButton picks which of the two columns, at x 23 or x 76, holds the selected
            // entry.
            if(isHeldPrev(5) || isHeldPrev(11)) {
                selectedFill = 0xECD1C5;
            }
        }
        // selected entry: white outline, inner fill 0x2F6A3F, or the pressed colour while held
        if(highlightEnabled && ((selectedButton == 0 && x == 23) || (selectedButton == 1 && x == 76))) {
            graphics.setColor(0xFFFFFF);
            drawRectOnScreen(x - 1, y - 1 - 3, drawrect_w - 2, drawrect_h - 2);
            graphics.setColor(selectedFill);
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

    private static void drawExtras() {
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
        int column = 0;
        int row = 0;
        int boxY = 0;
        int limit = 7;

        // Loop through 7 categories, laying out the unlocked ones in 2 columns
        for(int category = 0; category < limit; category++) {
            // Category c is unlocked by bonus bit c + 1, so bits 1 to 7 map to categories 0 to 6.
            if(isBonusSet(category + 1)) {

                // Calculate row and column
                column = shown % 2;  // 2 columns
                // column and row count the grid from top left; for example, the fourth
                // unlocked category (shown 3) gets column 1 and row 1, so a box at (73, 57) with
                // its outline at (69, 53).
                row = shown / 2;    // 2 columns

                // x = 15 + column * 58, y = 22 + row * 35
                int boxX = 15 + column * 58;
                boxY = 22 + row * 35;

                // draw box outline
                graphics.setColor(0x5A2833);
                drawRectOnScreen(boxX - 4, boxY - 4, 47, 28);

                // selected category: fill the box
                if((column == columnCursor) && (row == rowCursor)) {
                    // The selected box is filled in the outline colour, and its label uses text
                    // style 4 instead of 0.
                    graphics.setColor(0x5A2833);
                    fillRectOnScreen(boxX - 4, boxY - 4, 47, 28);

                    // draw sprite[11]
                    sprites[11].draw(graphics, 31, boxX + 39 - 3 + 6, boxY, 0);
                }

                // draw sprite[11]
                if((column == columnCursor) && (row == rowCursor))
                    sprites[11].draw(graphics, 31, boxX + 39 - 3 + 6, boxY, 0);

                // label text: resolveText(258+1+category)
                String str = resolveText(258 + 1 + category);
                int textStyle = 0;
                if((column == columnCursor) && (row == rowCursor))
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

    private static boolean isCharged(int kind) {
        if (!isBonusKind(kind)) return false;
        return (bonusWidth & bitMask(kind)) != 0;
    }

    private static boolean isBoosted(int kind) {
        if (!isBonusKind(kind)) return false;
        return (bonusHeight & bitMask(kind)) != 0;
    }

    private static boolean isBonusSet(int kind) {
        return (bonusSetMask & bitMask(kind)) != 0;
    }

    public static void setBonus(int kind) {
        bonusSetMask |= bitMask(kind);
    }

    private static boolean isUnlocked(int kind) {
        return isBonusSet(kind);
    }

    private static boolean isMarked(int kind) {
        return isCharged(kind);
    }

    private static boolean isFlagged(int kind) {
        return isBoosted(kind);
    }

    private static int getMenuIndex() {
        return sceneTier();
    }

    private static int bitForSlot(int slot) {
        return bitMask(slot);
    }

    private static boolean hasSlot(int slot) {
        return isBonusKind(slot);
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

    // Like drawItemList, but only measures the entries
    private static void measureItemList(int listIndex) {
        // Start y at 7 + scrollOffset, clip y=12
        int y = 7 + scrollOffset;

        // Clip region (0, 12, 128, 149)
        setClipRect(0, 12, 128, 149);

        drawY = 0;
        Actor2 node = Actor2.lists[listIndex];

        // Current menu item (mode 1 only)
        if(mode2 == 1 && currentMenu2 != null) {
            int h1 = drawWidgetInfo(currentMenu2, y, listIndex, false);
            y += h1;
            drawY += h1;
        }

        while(node != null) {
            // Stops at the first entry of another kind, leaving drawY as the sum measured so far
            // and the clip at (0, 12).
            if(node.type != -16) return;  // kind must be -16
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
        int state = pollSoftKeys();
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
            // Both directions call startSound(39) before changing the page.
            startSound(2 + 37);
            if(screenPage < 3) {
                // previous page, wrapping to 3
                int prevPage = screenPage - 1;
                int page = 2;
                if(prevPage > 0) page = prevPage;
                if(prevPage <= 0) page = 3;
                screenPage = page;
            } else if(screenPage >= 3) {
                screenPage = 2;
            }
        } else if(isPressedPrev(12) || isPressedPrev(4)) {
            startSound(39);
            if(screenPage < 3) {
                // next page, wrapping to 1
                int nextPage = screenPage + 1;
                int page = 1;
                if(nextPage < 7) page = nextPage;
                if(nextPage >= 7) page = 1;
                screenPage = page;
            } else if(screenPage >= 3) {
                screenPage = 1;
            }
        }
        return;
    }

    // Renders screen content based on screenPage value
    private static void drawScreenPage() {
        if(!actionDone) {
            actionDone = true;
        }

        switch(screenPage) {
        case 1:
            // clear(0,0,128,149) black fill
            graphics.setColor(0x000000);
            fillRectOnScreen(0, 0, 128, 149);

            // drawText(0x19, 3, resolveText(69), 58+6, 5, 3)
            drawText(0x19, 3, resolveText(69), 58 + 6, 5, 3);

            // build string: resolveText(8485 + i*2) with newline separators
            String s1 = "";
            for(int i = 0; i < 3; i++) {
                // i << 1 selects every second text, offsets 0, 2 and 4, joined by newlines into
                // three lines.
                s1 = s1 + resolveText(8485 + (i << 1));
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
            drawText(0x19, 3, resolveText(69), 58 + 6, 5, 3);
            // text at y=40
            drawText(0x17, 4, resolveText(8494), 58 + 6, 40, 3);

            // wrapped text at y=100
            drawText(0x17, 4,
                     wrapLines(sprites[23], resolveText(8495), 118 + 6),
                     58 + 6, 100, 0x11);
            
            // Blinking button 20 at (73, 82)
            if((System.currentTimeMillis() & 512L) != 0L) {
                buttons[20].setPosition(67 + 6, 76 + 6);
                buttons[20].draw();
            }
            break;
            
        case 3:
            // shared chrome for pages 3..6
            actionPending = true;
            // Pages 3 to 6 share this header, footer, option list and hint area and differ only in
            // hint text and in the highlighted row.
            drawHeader(resolveText(577));
            drawFooter(null, resolveText(585), true);
            drawOptionList(true);

            graphics.setColor(0);
            // draw text
            String hint3 = wrapLines(sprites[23], resolveText(8537), 118 + 6);
            fillClipped(graphics, 0, 83, 128, 66);
            drawText(23, 4, hint3, 64, 84, 17);

            // Blinking menu item
            long blink = System.currentTimeMillis();
            if((blink & 512L) != 0L) {
                // advance to the next page after stepLimit blinks
                if(++stepCounter > stepLimit) {
                    int nextPage = 1;
                    if(screenPage + 1 < 7) nextPage = screenPage + 1;
                    if(screenPage + 1 >= 7) nextPage = 1;
                    screenPage = nextPage;
                    stepCounter = 0;
                }
                // white outlined rect
                graphics.setColor(0xFFFFFF);
                // The highlighted row moves 13 pixels per page: y 20, 33, 46 and 59 for pages 3 to
                // 6.
                drawRectOnScreen(34 + 6, 20, 45 + 1, 11);
                graphics.setColor(0x2F6A3F);
                fillRectOnScreen(35 + 6, 21, 44 + 1, 10);

                // drawText(0x17, 4, resolveText(581), 64, 26, 3)
                drawText(23, 4, resolveText(581), 64, 26, 3);
            }
            break;

        case 4:
            actionPending = true;
            drawHeader(resolveText(577));
            drawFooter(null, resolveText(585), true);
            drawOptionList(true);

            graphics.setColor(0);
            // draw text
            String hint4 = wrapLines(sprites[23], resolveText(8538), 118 + 6);
            fillClipped(graphics, 0, 83, 128, 66);
            drawText(23, 4, hint4, 64, 84, 17);

            // Blinking menu item
            long blink_4 = System.currentTimeMillis();
            if((blink_4 & 512L) != 0L) {
                // advance to the next page after stepLimit blinks
                if(++stepCounter > stepLimit) {
                    int nextPage = 1;
                    if(screenPage + 1 < 7) nextPage = screenPage + 1;
                    if(screenPage + 1 >= 7) nextPage = 1;
                    screenPage = nextPage;
                    stepCounter = 0;
                }
                // white outlined rect
                graphics.setColor(0xFFFFFF);
                drawRectOnScreen(34 + 6, 33, 45 + 1, 11);
                graphics.setColor(0x2F6A3F);
                fillRectOnScreen(35 + 6, 34, 44 + 1, 10);

                // drawText(0x17, 4, resolveText(580), 64, 39, 3)
                drawText(23, 4, resolveText(580), 64, 38 + 1, 3);
            }
            break;
        
        case 5:
            actionPending = true;
            drawHeader(resolveText(577));
            drawFooter(null, resolveText(585), true);
            drawOptionList(true);

            graphics.setColor(0);
            // draw text
            String hint5 = wrapLines(sprites[23], resolveText(8539), 118 + 6);
            fillClipped(graphics, 0, 83, 128, 66);
            drawText(23, 4, hint5, 64, 84, 17);

            // Blinking menu item
            long blink_5 = System.currentTimeMillis();
            if((blink_5 & 512L) != 0L) {
                // advance to the next page after stepLimit blinks
                if(++stepCounter > stepLimit) {
                    int nextPage = 1;
                    if(screenPage + 1 < 7) nextPage = screenPage + 1;
                    if(screenPage + 1 >= 7) nextPage = 1;
                    screenPage = nextPage;
                    stepCounter = 0;
                }
                // white outlined rect
                graphics.setColor(0xFFFFFF);
                drawRectOnScreen(34 + 6, 46, 45 + 1, 11);
                graphics.setColor(0x2F6A3F);
                fillRectOnScreen(35 + 6, 47, 44 + 1, 10);

                // drawText(0x17, 4, resolveText(579), 64, 52, 3)
                drawText(23, 4, resolveText(579), 64, 51 + 1, 3);
            }
            break;

        case 6:
            actionPending = true;
            drawHeader(resolveText(577));
            drawFooter(null, resolveText(585), true);
            drawOptionList(true);

            graphics.setColor(0);
            String hint6 = wrapLines(sprites[23], resolveText(8540), 118 + 6);
            fillClipped(graphics, 0, 83, 128, 66);
            drawText(23, 4, hint6, 64, 84, 17);

            // Blinking menu item
            long blink_6 = System.currentTimeMillis();
            if((blink_6 & 512L) != 0L) {
                // back to page 3 after stepLimit blinks
                if(++stepCounter > stepLimit) {
                    // Page 6 wraps back to page 3, so the automatic cycle runs 3, 4, 5, 6, 3.
                    screenPage = 3;
                    stepCounter = 0;
                }
                // white outlined rect
                graphics.setColor(0xFFFFFF);
                drawRectOnScreen(34 + 6, 59, 45 + 1, 11);
                graphics.setColor(0x2F6A3F);
                fillRectOnScreen(35 + 6, 60, 44 + 1, 10);

                // drawText(0x17, 4, resolveText(578), 64, 65, 3)
                drawText(23, 4, resolveText(578), 64, 64 + 1, 3);
            }
            break;
        }

        // Indicators for pages 3,4,5,6
        if(screenPage == 3 || screenPage == 4 || screenPage == 5 || screenPage == 6) {
            // The frame index changes every 4 frames and alternates between 0 and 1; for example,
            // frameCount 9 gives 2, so frame 0.
            int frame_idx = frameCount >> 2;
            // sprites[13] frame (frameCount >> 2) % 2
            sprites[13].draw(graphics, 43, frame_idx % 2, 71);
            sprites[13].draw(graphics, 44, frame_idx % 2, 78 - 65);
        }

        // Cleanup: set actionDone false if it was triggered
        if(actionDone) {
            actionDone = false;
        }

        // button[45] position (119, 74)
        buttons[45].setPosition(119, 64 + 10);
        buttons[45].draw();

        // button[41] position (1, 74)
        buttons[41].setPosition(16 - 15, 64 + 10);
        buttons[41].draw();
    }

    private static void resetChunkCounters() {
        // Leaves recordCount alone; only the chunk counters are cleared.
        chunkCount = 0;
        chunkSize = 0;
    }

    private static int readCommand(byte[] buf, int pos, int[] labels, boolean doSave) {
        return parseSection(buf, pos, labels, doSave);
    }

    /**
     * An id below 101 ends the section and is pushed back for the caller. Id 101 carries a
     * two-byte label, a count byte and count bytes of payload; other ids carry a count byte and
     * count two-byte operands. For example, [120, 2, then four bytes] adds 2 + 4 = 6 to chunkSize.
     */
    private static int measureCommand(byte[] buf, int pos) {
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
     * Same layout as measureCommand. With doSave set, it copies directives into mapData under the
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
                for(int i = 0; i < cnt << 1; i++) {
                    if(doSave) mapData[chunkSize++] = buf[pos];
                    pos++;
                }
                if(doSave) {
                    dialogues[recordCount] = new MenuModel();
                    // The saved operand goes to dialogueEntries and is replaced in mapData by the record
                    // number; for example, the third id-153 directive is rewritten to 2.
                    dialogueEntries[recordCount] = readShortLittleEndian(mapData, labelPos + 2);
                    writeShort(mapData, labelPos + 2, (short) recordCount);
                    recordCount++;
                }
            } else if(id >= 110) {
                if(doSave) {
                    chunkCounts[chunkCount - 1]++;
                    mapData[chunkSize++] = (byte) id;
                    mapData[chunkSize++] = (byte) cnt;
                }
                for(int i = 0; i < cnt << 1; i++) {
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
        int labelOffset = directiveOffset + 2 + (cnt << 1);
        int label = readShortLittleEndian(mapData, labelOffset) & 65535;
        int k;
        // Linear search; with duplicate labels the first index wins, and a label that is not found
        // is written as -1.
        for(k = 0; k < labels.length && label != labels[k]; k++);
        if(k < labels.length) writeShort(mapData, labelOffset, (short) k);
        else writeShort(mapData, labelOffset, (short) -1);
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

    private static void skipScriptBlock() {
        popCallStack();
    }

    static boolean seekChunk(int index) {
        // index must be a chunk written by parseSection; loopCount starts as that chunk's
        // directive count, and runScript2's result is returned.
        currentLabel = index;
        scriptPos = chunkOffsets[index];
        loopCount = chunkCounts[index] & 255;
        return runScript2();
    }

    private static boolean runScript2() {
        return runScript();
    }

/*
 * Holds the game's shared static state and runs the level scripts stored as bytes in mapData. A
 * script is a set of labelled chunks: chunkOffsets gives where each chunk starts and chunkCounts
 * how many commands it has. Each command is a code byte, a byte giving its argument count, then
 * that many 16-bit arguments read with readShort. runScript walks the commands from scriptPos,
 * keeping loopCount as the number of commands left in the current chunk and pushing return points
 * on callStack when one chunk calls another. Most commands act at once on actors, the layout slot
 * table, markers, flags and sound. At most one blocking command per call goes to dialogs, prompts
 * or state changes, and setScriptMode then tells the caller whether the script is waiting or idle.
 */

    private static int[][] tileGrid;
    public static int screenIndex;
    private static int viewOffset;
    private static boolean sceneFlag;
    private static int[] menuItems;
    private static boolean vibraOn;
    private static int[][] spawnTable;
    private static int[] keyStates;
    private static int[] layerX;
    private static int[] layerY;
    private static int[] layerWidth;
    private static int[] layerHeight;
    private static int[] layerFlags;
    private static int[] layerSpeed;
    private static int[] layerOffset;
    private static int questIndex;
    private static String levelName;
    public static boolean gamePaused;
    private static boolean sceneStarted;
    private static int panelTop;

    /**
     * Prompt layout step: 0 builds the choice box, 1 runs it, 2 means it is finished, and 3 marks
     * a plain prompt from startPrompt.
     */
    private static int layoutMode;

    /**
     * Selected option in the choice box: 0 for the first (choice) and 1 for the second.
     */
    private static int barSide;
    private static Actor2 dialogActor;
    private static short randomSeed;
    static int camOffY;
    static int camOffX;
    private static boolean musicPlaying;
    private static int currentTrack;
    public static int activeSwitchId;
    public static int scriptParam;
    /**
     * Script variables that command 128 sets, adds to or subtracts from.
     */
    public static int[] scriptVars;
    public static boolean cutsceneMode;
    private static int pendingTextId;

    /**
     * Countdown for opcodes 166 and 167, reduced by frameDelta each frame and clamped at 0 when it
     * runs out.
     */
    private static int cooldown;
    private static int flashType;
    public static String[] textLines;
    private static int highlightX;
    private static int highlightY;
    public static boolean multiplayer;

    /**
     * World state that only Actor2 reads or sets. hudVisible makes drawAll paint the background
     * scenery first and the drawn actors record dirty rectangles. forceCenter shows the map marker
     * at spawnX, spawnY. randomValue is runAction's value source 1. snapNpcs puts walking NPCs on
     * their goal at once, and usePath lets them follow path finder routes. nextFocus is the camera
     * area taken when the focused one is switched off, -1 for none. inTriggerZone is raised while
     * the hero stands in a type-61 zone. noFollow picks the branch moveCamera takes in
     * gameState 2. multiplayerFlag is cleared by the hero's scripted walk and by
     * Actor2.resetAll.
     */
    static boolean hudVisible;
    static boolean forceCenter;
    static int randomValue;
    static boolean snapNpcs;
    static boolean usePath;
    static int nextFocus;
    static boolean inTriggerZone;
    static boolean noFollow;
    static boolean multiplayerFlag;

    /**
     * MenuModel offers at most three choices while this is set. The choice box lays out three rows
     * (itemBottoms holds three), so it starts set.
     */
    static boolean compactMode = true;
    private static int scriptCounterStat;
    private static int scriptCounterTarget;
    private static int scriptCounterMode;
    private static boolean saveRequested;
    private static int dialogTextId;
    private static int questStage;
    /**
     * Together with saveItemsOnIdle, asks for a save once a script ends while the game is idle.
     * Both flags are cleared when that save runs.
     */
    private static boolean saveOnIdle;
    private static boolean saveItemsOnIdle;
    /**
     * Number of markers in use. Command 140 keeps it from going below zero.
     */
    private static int markerCount;
    /**
     * Created by the first command 140 as 20 rows of actor, icon, value and extra. An actor of -1
     * marks a free row.
     */
    private static int[][] markers;
    /**
     * Set to -1 by command 134, which also stops runScript at once.
     */
    private static int scriptState;

    /**
     * Runs script commands from the current position. Commands 150..199 block
     * the script and are handled once after the loop; all others run at once.
     * Returns true when the script has run out of commands.
     */
    private static boolean runScript() {
        // Codes are read as unsigned bytes, so codes 128 to 255 are not negative here.
        int command = mapData[scriptPos] & 0xff;
        boolean finished = false;
        // Runs immediate commands while the chunk has commands left. A code from 150 to 199 ends
        // the loop with scriptPos still on that command, and the block after the loop handles it.
        while (loopCount > 0 && (command >= 200 || command < 150)) {
            // The label lets the scan inside command 140 leave this whole switch at once.
            commands: switch (command) {
                // Sets an actor's animation frame from three arguments: actor id, frame and loops.
                // Only actors of kind 1 or 2 that are outside substates 3 and 5 translate the
                // frame through frameTable by their segment; all others use the frame as given.
                case 110:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short frame = readShort(mapData, scriptPos + 2 + 2);
                        short loops = readShort(mapData, scriptPos + 2 + 4);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && actor.sprite != null) {
                            // This break leaves the command switch, so actors shown a plain frame
                            // skip the kind-specific bookkeeping below.
                            if (actor.type != 2 && actor.type != 1 || actor.kind == 5 || actor.kind == 3) {
                                actor.sprite.setFrame(frame, loops);
                                break;
                            }
                            // Example: frame 4 on an actor in segment 2 shows frameTable[4][2]
                            // rather than frame 4.
                            actor.sprite.setFrame(Actor2.frameTable[frame][actor.frameOffset], loops);
                            if (actor.type == 1) {
                                actor.attrs[18] = -1;
                                // Kind 1 also resets attrs[18] and passes the untranslated frame
                                // to setFacingDir.
                                Actor2.setFacingDir(frame);
                                break;
                            }
                            if (actor.type == 2) {
                                actor.attrs[41] = -1;
                                // For kind 2, a loops value of -1 also keeps the frame in
                                // attrs[0].
                                if (loops == -1) {
                                    actor.attrs[0] = frame;
                                }
                            }
                        }
                        break;
                    }
                // Shows the actor when the second argument is 1 and hides it for any other value.
                // An unknown actor id is ignored. Command 118 does the same.
                case 111:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short shown = readShort(mapData, scriptPos + 2 + 2);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null) {
                            actor.hidden = shown != 1;
                        }
                        break;
                    }
                // Writes a value of zero or more into the entityList entry at the index. The slot
                // depends on kind: attrs[3] for 52, attrs[6] for 53, attrs[4] for 61. Other kinds
                // and negative arguments are ignored.
                case 112:
                    {
                        short index = readShort(mapData, scriptPos + 2);
                        short value = readShort(mapData, scriptPos + 2 + 2);
                        if (index >= 0 && value >= 0) {
                            switch (entityList[index].type) {
                                case 52:
                                    entityList[index].attrs[3] = value;
                                    break;
                                case 53:
                                    entityList[index].attrs[6] = value;
                                    break;
                                case 61:
                                    entityList[index].attrs[4] = value;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                // Sets the main state of the entity at the index. Unlike command 112, the value
                // may be negative. For kind 53, a value of 1 calls onSpawn instead of being
                // stored.
                case 113:
                    {
                        short index = readShort(mapData, scriptPos + 2);
                        short value = readShort(mapData, scriptPos + 2 + 2);
                        if (index >= 0) {
                            switch (entityList[index].type) {
                                case 52:
                                    entityList[index].attrs[0] = value;
                                    break;
                                case 53:
                                    if (value == 1) {
                                        Actor2.onSpawn(entityList[index]);
                                        break;
                                    }
                                    entityList[index].attrs[4] = value;
                                    break;
                                case 55:
                                    entityList[index].attrs[0] = value;
                                    break;
                                case 56:
                                    entityList[index].attrs[0] = value;
                                    break;
                                // Kind 59 stores the value, then marks its tiles when the value is
                                // 1 and unmarks them otherwise.
                                case 59:
                                    {
                                        entityList[index].attrs[0] = value;
                                        if (value == 1) {
                                            // resortDirty runs only when attrs[3] is 1, Actor2.mode
                                            // is 1 or 2, tick is at most 300 and command 162 has
                                            // not selected an actor.
                                            if (entityList[index].attrs[3] == 1 && (Actor2.mode == 2 || Actor2.mode == 1)
                                                    && Actor2.tickCount <= 300 && !multiplayer) {
                                                Actor2.resortDirty();
                                            }
                                            markTiles(entityList[index], true);
                                            break;
                                        }
                                        markTiles(entityList[index], false);
                                        break;
                                    }
                                case 61:
                                    entityList[index].attrs[0] = value;
                                    break;
                                case 62:
                                    entityList[index].attrs[0] = value;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                // Passes the eight arguments to setupCutscene in order.
                case 115:
                    setupCutscene(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6),
                            readShort(mapData, scriptPos + 2 + 8), readShort(mapData, scriptPos + 2 + 10),
                            readShort(mapData, scriptPos + 2 + 12), readShort(mapData, scriptPos + 2 + 14));
                    break;
                case 116:
                    scriptParam = readShort(mapData, scriptPos + 2);
                    break;
                case 117:
                    // An argument of -1 opens no menu.
                    if (readShort(mapData, scriptPos + 2) != -1) {
                        startSound(readShort(mapData, scriptPos + 2));
                    }
                    break;
                case 118:
                    {
                        Actor2 actor;
                        if ((actor = Actor2.findActor(readShort(mapData, scriptPos + 2))) != null) {
                            actor.hidden = readShort(mapData, scriptPos + 2 + 2) != 1;
                        }
                        break;
                    }
                // Points activeCode at menuLoadSteps and requests state 4 with 38 as the follow-up.
                // Command 216 does the same with 41.
                case 119:
                    activeCode = menuLoadSteps;
                    nextState = 38;
                    requestState(4);
                    break;
                case 120:
                    Actor2.attachRoute(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2));
                    break;
                // Fills a free layoutTable row from 18 arguments: id and mode; entry 0 with its
                // argument, panel and an extra argument; then four entries, each with id, argument
                // and panel. Nothing is stored once two rows are in use.
                case 121:
                    {
                        short slotId = readShort(mapData, scriptPos + 2);
                        short slotMode = readShort(mapData, scriptPos + 2 + 2);
                        short entry0 = readShort(mapData, scriptPos + 2 + 4);
                        short entry0Arg = readShort(mapData, scriptPos + 2 + 6);
                        int entry0Panel = readShort(mapData, scriptPos + 2 + 8);
                        short extraArg = readShort(mapData, scriptPos + 2 + 10);
                        short entry1 = readShort(mapData, scriptPos + 2 + 12);
                        short entry1Arg = readShort(mapData, scriptPos + 2 + 14);
                        int entry1Panel = readShort(mapData, scriptPos + 2 + 16);
                        short entry2 = readShort(mapData, scriptPos + 2 + 18);
                        short entry2Arg = readShort(mapData, scriptPos + 2 + 20);
                        int entry2Panel = readShort(mapData, scriptPos + 2 + 22);
                        short entry3 = readShort(mapData, scriptPos + 2 + 24);
                        short entry3Arg = readShort(mapData, scriptPos + 2 + 26);
                        int entry3Panel = readShort(mapData, scriptPos + 2 + 28);
                        short entry4 = readShort(mapData, scriptPos + 2 + 30);
                        short entry4Arg = readShort(mapData, scriptPos + 2 + 32);
                        int entry4Panel = readShort(mapData, scriptPos + 2 + 34);
                        if (usedSlotCount < 2) {
                            int slot;
                            // Finds the first row whose id column is -1.
                            for (slot = 0; slot < 3 && layoutTable[slot][0] != -1; slot++) {}
                            // negative panels fall back to the active panel
                            if (entry0Panel < 0) {
                                entry0Panel = activePanel;
                            }
                            if (entry1Panel < 0) {
                                entry1Panel = activePanel;
                            }
                            if (entry2Panel < 0) {
                                entry2Panel = activePanel;
                            }
                            if (entry3Panel < 0) {
                                entry3Panel = activePanel;
                            }
                            if (entry4Panel < 0) {
                                entry4Panel = activePanel;
                            }
                            // The count goes up before the row is written. Rows are given back
                            // through releaseSlot by commands 122 and 131.
                            usedSlotCount++;
                            layoutTable[slot][0] = slotId;
                            // The raw mode is stored, so a mode of -1 stays -1 in the table even
                            // though the code below treats it as 1.
                            layoutTable[slot][1] = slotMode;
                            layoutTable[slot][2] = entry0;
                            layoutTable[slot][3] = entry0Arg;
                            layoutTable[slot][4] = entry0Panel;
                            layoutTable[slot][5] = extraArg;
                            layoutTable[slot][6] = entry1;
                            layoutTable[slot][7] = entry1Arg;
                            layoutTable[slot][8] = entry1Panel;
                            layoutTable[slot][9] = entry2;
                            layoutTable[slot][10] = entry2Arg;
                            layoutTable[slot][11] = entry2Panel;
                            layoutTable[slot][12] = entry3;
                            layoutTable[slot][13] = entry3Arg;
                            layoutTable[slot][14] = entry3Panel;
                            layoutTable[slot][15] = entry4;
                            layoutTable[slot][16] = entry4Arg;
                            layoutTable[slot][17] = entry4Panel;
                            // Example: mode -1 or 1 makes this row the active one after releasing
                            // the previous active row, while mode 0 only adds the row.
                            if (slotMode == -1) {
                                slotMode = 1;
                            }
                            if (slotMode == 1) {
                                if (activeSlot >= 0) {
                                    releaseSlot(-1, activeSlot);
                                }
                                activeSlot = slot;
                            }
                            // Restarts slotPanelTimer at 150 and sets the dirty and redraw flags.
                            // refreshSlotLinks runs after the whole row is written, so it works on
                            // the new entries.
                            Actor2.slotPanelTimer = 150;
                            Actor2.dirtyFlag = true;
                            refreshSlotLinks();
                            Actor2.redraw = true;
                        }
                        break;
                    }
                case 122:
                    // Passes the id with -1 for the row. This is the reverse of the call in
                    // command 121, which passes -1 for the id and a row index.
                    releaseSlot(readShort(mapData, scriptPos + 2), -1);
                    break;
                // Switches scene and returns true at once. loopCount is not decremented and
                // scriptPos is not advanced, so the caller is told the script has finished.
                case 123:
                    switchScene(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6));
                    return true;
                // Gives an actor a new substate and appends the icon sprite set for it. The
                // arguments at offsets 2, 4, 6 and 10 give the substate, state argument, last
                // state and an extra value; an extra value of -1 leaves its attribute alone.
                case 124:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short newSubState = readShort(mapData, scriptPos + 2 + 2);
                        short stateArg = readShort(mapData, scriptPos + 2 + 4);
                        short newLastState = readShort(mapData, scriptPos + 2 + 6);
                        short extra = readShort(mapData, scriptPos + 2 + 10);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null) {
                            // The path and timer are cleared for every found actor, before any
                            // kind check.
                            actor.images = null;
                            actor.imageCount = 0;
                            if (actor.type == 2) {
                                actor.kind = newSubState;
                                actor.attrs[43] = newSubState;
                                actor.attrs[2] = newLastState;
                                actor.attrs[1] = stateArg;
                                if (extra != -1) {
                                    actor.attrs[40] = extra;
                                }
                                actor.subKind = newLastState;
                                // The size is taken before setSprite. If the icon set has more
                                // frames than that old size, the sprite jumps to the frame index
                                // equal to the old size. Example: size 4 and an icon set of 6
                                // frames gives setFrame(4, 1).
                                int frameCount = actor.sprite.frame();
                                actor.sprite.setSprite(iconSprites[newSubState]);
                                actor.updateFrame();
                                if (iconSprites[newSubState].animationCount() > frameCount) {
                                    actor.sprite.setFrame(frameCount, 1);
                                }
                                break;
                            }
                            // Kind 1 also records the substate in pendingIndex and stores the extra
                            // value in attrs[19] instead of attrs[40].
                            if (actor.type == 1) {
                                actor.attrs[1] = stateArg;
                                Actor2.pendingIndex = newSubState;
                                actor.kind = newSubState;
                                int frameCount = actor.sprite.frame();
                                actor.sprite.setSprite(iconSprites[newSubState]);
                                actor.updateFrame();
                                if (iconSprites[newSubState].animationCount() > frameCount) {
                                    actor.sprite.setFrame(frameCount, 1);
                                }
                                if (extra != -1) {
                                    actor.attrs[19] = extra;
                                }
                                actor.subKind = newLastState;
                                actor.attrs[2] = newLastState;
                            }
                        }
                        break;
                    }
                case 127:
                    triggerEvent(readShort(mapData, scriptPos + 2));
                    break;
                // Changes scriptVars[varIndex]. Operation 0 sets, 1 adds, 2 subtracts, and any
                // other operation writes the old value back. Example: a variable holding 10 with
                // operation 2 and operand 3 becomes 7.
                case 128:
                    {
                        short varIndex = readShort(mapData, scriptPos + 2);
                        short operation = readShort(mapData, scriptPos + 2 + 2);
                        short operand = readShort(mapData, scriptPos + 2 + 4);
                        int value = scriptVars[varIndex];
                        switch (operation) {
                            case 0:
                                value = operand;
                                break;
                            case 1:
                                value += operand;
                                break;
                            case 2:
                                value -= operand;
                                break;
                            default:
                                break;
                        }
                        scriptVars[varIndex] = value;
                        break;
                    }
                case 129:
                    // cutsceneMode is true only when the argument is 1.
                    cutsceneMode = readShort(mapData, scriptPos + 2) == 1;
                    break;
                // Clears one entry of the row with the given id. Entry 0 lives in column 2 and
                // entry n in column 6 + 3 * (n - 1), so entry 3 is column 12.
                case 131:
                    {
                        short slotId = readShort(mapData, scriptPos + 2);
                        short entryIndex = readShort(mapData, scriptPos + 2 + 2);
                        short clear = readShort(mapData, scriptPos + 2 + 4);
                        if (usedSlotCount > 0) {
                            for (int slot = 0; slot < 3; slot++) {
                                if (layoutTable[slot][0] == slotId) {
                                    int column = 2;
                                    if (entryIndex > 0) {
                                        column = 6 + 3 * (entryIndex - 1);
                                    }
                                    // When clear is not 1, nothing is cleared, but the release
                                    // check and panel refresh below still run.
                                    if (clear == 1) {
                                        layoutTable[slot][column] = -1;
                                    }
                                    // release the slot once all its entries are cleared
                                    if (layoutTable[slot][2] == -1 && layoutTable[slot][6] == -1 && layoutTable[slot][9] == -1
                                            && layoutTable[slot][12] == -1 && layoutTable[slot][15] == -1) {
                                        releaseSlot(slotId, slot);
                                    }
                                    Actor2.slotPanelTimer = 150;
                                    Actor2.dirtyFlag = true;
                                    refreshSlotLinks();
                                    // Only the first row with a matching id is handled.
                                    break;
                                }
                            }
                        }
                        break;
                    }
                // Saves the game and items at once and sets saveRecordsPending. These are the same steps as
                // the idle save at the end of runScript, but here they do not wait for the game to
                // be idle.
                case 132:
                    saveRequested = true;
                    save();
                    saveItems();
                    saveRecordsPending = true;
                    break;
                case 133:
                    // An argument of -2 stops the music and forgets the track, -1 does nothing,
                    // and any other value plays that track, passing true when the second argument
                    // is 1.
                    if (readShort(mapData, scriptPos + 2) == -2) {
                        Actor.stopAll();
                        musicPlaying = false;
                        currentTrack = -1;
                        break;
                    }
                    if (readShort(mapData, scriptPos + 2) != -1) {
                        playTrack(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2) == 1);
                    }
                    break;
                case 134:
                    // Marks scriptState as -1 and returns false without advancing scriptPos or
                    // calling setScriptMode.
                    scriptState = -1;
                    return false;
                case 135:
                    {
                        // Creates an actor with id -88 that holds the five arguments in attrs,
                        // then activates it. It is not enqueued here.
                        short arg0 = readShort(mapData, scriptPos + 2);
                        short arg1 = readShort(mapData, scriptPos + 2 + 2);
                        short arg2 = readShort(mapData, scriptPos + 2 + 4);
                        short arg3 = readShort(mapData, scriptPos + 2 + 6);
                        short arg4 = readShort(mapData, scriptPos + 2 + 8);
                        Actor2 actor;
                        (actor = new Actor2()).id = -88;
                        // Five attribute slots are allocated, one per argument.
                        actor.attrs = new int[5];
                        actor.attrs[0] = arg0;
                        actor.attrs[1] = arg1;
                        actor.attrs[2] = arg2;
                        actor.attrs[3] = arg3;
                        actor.attrs[4] = arg4;
                        actor.runConditional();
                        break;
                    }
                case 136:
                    addObject(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6));
                    break;
                case 137:
                    {
                        // Sets an AI state for actors of kind 2 (in attrs[24]) or kind 10 (in
                        // attrs[17]). Other kinds and unknown ids are ignored.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short aiState = readShort(mapData, scriptPos + 2 + 2);
                        short targetX = readShort(mapData, scriptPos + 2 + 4);
                        short targetY = readShort(mapData, scriptPos + 2 + 6);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && (actor.type == 2 || actor.type == 10)) {
                            if (actor.type == 2) {
                                actor.attrs[24] = aiState;
                            } else {
                                actor.attrs[17] = aiState;
                                // State 5 halts a kind-10 actor at once.
                                if (aiState == 5) {
                                    actor.setEnemyState(0);
                                }
                                // A state of 8 or more is kept in attrs[34] while attrs[17] is
                                // forced to 3, with the target point in attrs[32] and attrs[33].
                                // State 13 then leaves aiPhase at -1 instead of 0.
                                if (aiState >= 8) {
                                    Actor2.aiPhase = 0;
                                    actor.attrs[32] = targetX;
                                    actor.attrs[33] = targetY;
                                    actor.attrs[17] = 3;
                                    actor.attrs[34] = aiState;
                                    actor.onAlert();
                                    if (aiState == 13) {
                                        Actor2.aiPhase = -1;
                                    }
                                }
                            }
                            // Only states 3 and 4 refresh here: onEnter for kind 2 and
                            // onAlert for kind 10.
                            if (aiState != 3 && aiState != 4) {
                                break;
                            }
                            if (actor.type == 2) {
                                actor.onEnter();
                                break;
                            }
                            actor.onAlert();
                        }
                        break;
                    }
                case 139:
                    {
                        short target = readShort(mapData, scriptPos + 2);
                        short x = readShort(mapData, scriptPos + 2 + 2);
                        short y = readShort(mapData, scriptPos + 2 + 4);
                        // Sets the HUD counter: its mode, the stats[] entry it shows and its
                        // target (drawScreen draws it while the mode is 1; saveGame keeps them).
                        scriptCounterMode = target;
                        scriptCounterStat = x;
                        scriptCounterTarget = y;
                        counterStat = scriptCounterStat;
                        counterTarget = scriptCounterTarget;
                        counterMode = scriptCounterMode;
                        break;
                    }
                case 140:
                    {
                        // Adds or removes a map marker for an actor. Mode 0 removes that actor's
                        // marker, and any other mode adds one when the icon is 0 or more. A
                        // negative actor id does nothing.
                        short markerActor = readShort(mapData, scriptPos + 2);
                        short markerIcon = readShort(mapData, scriptPos + 2 + 2);
                        short markerMode = readShort(mapData, scriptPos + 2 + 4);
                        short markerValue = readShort(mapData, scriptPos + 2 + 6);
                        short markerExtra = readShort(mapData, scriptPos + 2 + 8);
                        if (markers == null) {
                            markers = new int[20][4];
                            for (int index = 0; index < 20; index++) {
                                markers[index][0] = -1;
                                markers[index][1] = -1;
                                markers[index][2] = 0;
                                markers[index][3] = 0;
                            }
                            markerCount = 0;
                        }
                        cachedPaths = markers;    // the marker drawer's name for the table
                        if (markerActor >= 0) {
                            if (markerMode == 0) {
                                // remove the marker of this actor
                                for (int index = 0; index < 20; index++) {
                                    if (markers[index][0] == markerActor) {
                                        markers[index][0] = -1;
                                        markers[index][1] = -1;
                                        markers[index][2] = 0;
                                        markers[index][3] = 0;
                                        if (markerCount > 0) {
                                            markerCount--;
                                            activeSlotCount--;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // The scan records the first free row, but it stops the whole command
                            // when the actor already has a marker, so an existing marker is never
                            // updated. When all 20 rows are in use, nothing is added.
                            if (markerIcon >= 0) {
                                int freeIndex = -1;
                                for (int index = 0; index < 20; index++) {
                                    if (freeIndex == -1 && markers[index][0] == -1) {
                                        freeIndex = index;
                                    }
                                    if (markers[index][0] == markerActor) {
                                        break commands;
                                    }
                                }
                                if (freeIndex != -1) {
                                    markers[freeIndex][0] = markerActor;
                                    markers[freeIndex][1] = markerIcon;
                                    markers[freeIndex][2] = markerValue;
                                    markers[freeIndex][3] = markerExtra;
                                    markerCount++;
                                    activeSlotCount++;
                                }
                            }
                        }
                        break;
                    }
                case 141:
                    // Passes 20 arguments to addQueueEntry. Command 169 does the same as a
                    // blocking command.
                    addQueueEntry(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6),
                            readShort(mapData, scriptPos + 2 + 8), readShort(mapData, scriptPos + 2 + 10),
                            readShort(mapData, scriptPos + 2 + 12), readShort(mapData, scriptPos + 2 + 14),
                            readShort(mapData, scriptPos + 2 + 16), readShort(mapData, scriptPos + 2 + 18),
                            readShort(mapData, scriptPos + 2 + 20), readShort(mapData, scriptPos + 2 + 22),
                            readShort(mapData, scriptPos + 2 + 24), readShort(mapData, scriptPos + 2 + 26),
                            readShort(mapData, scriptPos + 2 + 28), readShort(mapData, scriptPos + 2 + 30),
                            readShort(mapData, scriptPos + 2 + 32), readShort(mapData, scriptPos + 2 + 34),
                            readShort(mapData, scriptPos + 2 + 36), readShort(mapData, scriptPos + 2 + 38));
                    break;
                case 142:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short target = readShort(mapData, scriptPos + 2 + 2);
                        short amount = readShort(mapData, scriptPos + 2 + 4);
                        Actor2 actor;
                        // Writes the target and amount only when both ids are zero or more, the
                        // amount is positive and the actor exists.
                        if (actorId >= 0 && target >= 0 && amount > 0 && (actor = Actor2.findActor(actorId)) != null) {
                            actor.attrs[31] = target;
                            actor.attrs[33] = amount;
                        }
                        break;
                    }
                case 143:
                    // Restarts the flash. An argument of 1 picks type 1, and anything else picks
                    // type 2.
                    flashTimer = 0;
                    if (readShort(mapData, scriptPos + 2) == 1) {
                        flashType = 1;
                        break;
                    }
                    flashType = 2;
                    break;
                case 146:
                    // Zero clears sceneFlag and any other value sets it. Command 147 does the same
                    // for bonusUnlocked.
                    // sceneFlag is the letterbox: it slides in (1, then 3) or out (2, then 0), and
                    // while it is on the right soft key (code 5) skips the waits
                    letterboxPhase = readShort(mapData, scriptPos + 2) == 0 ? 2 : 1;
                    animProgress = 0;
                    skipKeyEnabled = letterboxPhase == 1;
                    setSoftKeys(-2, letterboxPhase == 1 ? 5 : -1, false);
                    if (readShort(mapData, scriptPos + 2) == 0) {
                        sceneFlag = false;
                        break;
                    }
                    sceneFlag = true;
                    break;
                case 147:
                    if (readShort(mapData, scriptPos + 2) == 0) {
                        bonusUnlocked = false;
                        break;
                    }
                    bonusUnlocked = true;
                    break;
                case 149:
                    if (player2 != null) {
                        // Reads only the second argument: 0 unlocks the camera and any other value
                        // locks it. Nothing changes while player2 is null.
                        if (readShort(mapData, scriptPos + 2 + 2) == 0) {
                            Actor2.cameraLock = false;
                            break;
                        }
                        Actor2.cameraLock = true;
                    }
                    break;
                case 201:
                    {
                        // Moves an actor to a tile. Its tiles are cleared before the position
                        // changes and filled after it, so the tile marks follow the actor. Kinds 2
                        // and 10 use updateCharacterTiles, with 1 to clear and 0 to set.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short tileX = readShort(mapData, scriptPos + 2 + 2);
                        short tileY = readShort(mapData, scriptPos + 2 + 4);
                        Actor2 actor = Actor2.findActor(actorId);
                        if (actor != null) {
                            if (actor.type != 2 && actor.type != 10) {
                                clearActorTiles(actor);
                            } else {
                                updateCharacterTiles(actor, 1);
                            }
                            actor.unlink();
                            // Positions are tile coordinates shifted left by 8, so tile 3 becomes
                            // 768.
                            actor.x = tileX << 8;
                            actor.y = tileY << 8;
                            Actor2.insertList(actor, 1);
                            if (actor.type != 2 && actor.type != 10) {
                                fillActorTiles(actor);
                                break;
                            }
                            updateCharacterTiles(actor, 0);
                        }
                        break;
                    }
                case 202:
                    {
                        // Makes a kind-2 actor follow another. A target of -1 stops the following,
                        // and a target id that finds no actor changes nothing.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short targetId = readShort(mapData, scriptPos + 2 + 2);
                        short followX = readShort(mapData, scriptPos + 2 + 4);
                        short followY = readShort(mapData, scriptPos + 2 + 6);
                        short followMode = readShort(mapData, scriptPos + 2 + 8);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && actor.type == 2) {
                            if (targetId == -1) {
                                actor.attrs[34] = -1;
                                break;
                            }
                            if (Actor2.findActor(targetId) != null) {
                                actor.attrs[34] = targetId;
                                actor.attrs[35] = followX;
                                actor.attrs[36] = followY;
                                actor.attrs[37] = followMode;
                            }
                        }
                        break;
                    }
                case 205:
                    {
                        // Sets the state of a kind-64 switch. State 1 opens menu 1 and locks the
                        // camera, and state 2 opens menu 2; the menu is skipped while panel 17 is
                        // active. Other states are stored in attrs[0] but leave activeSwitchId
                        // unchanged.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short switchState = readShort(mapData, scriptPos + 2 + 2);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && actor.type == 64) {
                            actor.attrs[0] = switchState;
                            if (switchState == 1) {
                                if (activePanel != 17) {
                                    startSound(1);
                                }
                                Actor2.cameraLock = true;
                            } else {
                                if (switchState != 1 && switchState != 2) {
                                    break;
                                }
                                if (activePanel != 17) {
                                    startSound(2);
                                }
                            }
                            activeSwitchId = actorId;
                        }
                        break;
                    }
                case 206:
                    {
                        // Spawns a kind-70 effect at the source actor's position. It holds the
                        // source id in attrs[0], the speeds passed through toFixed in attrs[1] and
                        // attrs[2], a counter starting at 0 in attrs[3] and the duration in
                        // attrs[4]. A negative duration spawns nothing.
                        short sourceId = readShort(mapData, scriptPos + 2);
                        short speedX = readShort(mapData, scriptPos + 2 + 2);
                        short speedY = readShort(mapData, scriptPos + 2 + 4);
                        short duration = readShort(mapData, scriptPos + 2 + 6);
                        Actor2 source;
                        if (duration >= 0 && (source = Actor2.findActor(sourceId)) != null) {
                            Actor2 effect;
                            (effect = new Actor2()).type = 70;
                            // Every effect gets id -3333333, speed 200, and substate and last
                            // state -1.
                            effect.id = -3333333;
                            effect.x = source.x;
                            effect.y = source.y;
                            effect.layer = 200;
                            effect.attrs = new int[5];
                            effect.attrs[1] = toFixed(speedX);
                            effect.attrs[2] = toFixed(speedY);
                            effect.attrs[4] = duration;
                            effect.attrs[3] = 0;
                            effect.attrs[0] = sourceId;
                            effect.kind = -1;
                            effect.subKind = -1;
                            Actor2.insertList(effect, 1);
                        }
                        break;
                    }
                case 208:
                    {
                        // A quest id from 1 to 18 with a stage of zero or more sets questStage.
                        // updateQuest runs even when the arguments are rejected.
                        short questId = readShort(mapData, scriptPos + 2);
                        short stage = readShort(mapData, scriptPos + 2 + 2);
                        if (questId > 0 && questId <= 18 && stage >= 0) {
                            questStage = stage;
                        }
                        updateQuest();
                        break;
                    }
                case 209:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        short newSpeed = readShort(mapData, scriptPos + 2 + 2);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null) {
                            actor.layer = newSpeed;
                            // resortOne is called after the new speed is stored, so it works from
                            // the new value.
                            Actor2.resortOne(actor);
                        }
                        break;
                    }
                case 210:
                    {
                        Actor2 actor;
                        // Stops an actor according to its kind: player (kind 1), kind 2 or kind
                        // 10. Other kinds are left moving.
                        switch ((actor = Actor2.findActor(readShort(mapData, scriptPos + 2))) == null ? -1 : actor.type) {
                            case 1:
                                Actor2.setMode(0, actor);
                                break;
                            case 2:
                                actor.setState(0);
                                break;
                            case 10:
                                actor.setEnemyState(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 211:
                    {
                        short x = readShort(mapData, scriptPos + 2);
                        short y = readShort(mapData, scriptPos + 2 + 2);
                        camOffY = y;
                        camOffX = x;
                        break;
                    }
                case 212:
                    {
                        short x = readShort(mapData, scriptPos + 2);
                        short y = readShort(mapData, scriptPos + 2 + 2);
                        // Sets the highlight point. When either coordinate is -1, both are cleared
                        // to -1.
                        if (x != -1 && y != -1) {
                            highlightX = x;
                            highlightY = y;
                            targetX = highlightX;
                            targetY = highlightY;
                            break;
                        }
                        highlightX = -1;
                        highlightY = -1;
                        targetX = highlightX;
                        targetY = highlightY;
                        break;
                    }
                case 213:
                    {
                        // Hides an actor that has a sprite image and records it for a fade. The
                        // first such actor fills lockA while it is -1, and later ones fill
                        // lockB. lockTimer adds 200000 for mode 0 and 100000 otherwise, so
                        // mode 0 with value 5 gives 200005.
                        short actorId = readShort(mapData, scriptPos + 2);
                        short fadeMode = readShort(mapData, scriptPos + 2 + 2);
                        short fadeValue = readShort(mapData, scriptPos + 2 + 4);
                        Actor2 actor;
                        if ((actor = Actor2.findActor(actorId)) != null && actor.sprite != null
                                && actor.sprite.set() != null) {
                            if (Actor2.lockA == -1) {
                                Actor2.lockA = actorId;
                            } else {
                                Actor2.lockB = actorId;
                            }
                            if (fadeMode == 0) {
                                Actor2.lockTimer = fadeValue + 200000;
                                actor.hidden = true;
                                break;
                            }
                            actor.hidden = true;
                            Actor2.lockTimer = fadeValue + 100000;
                        }
                        break;
                    }
                case 215:
                    moveCamera(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4));
                    break;
                case 216:
                    activeCode = menuLoadSteps;
                    nextState = 41;
                    requestState(4);
                    break;
                case 217:
                    updateQuest();
                    break;
                default:
                    break;
            }
            // Every immediate command counts against the chunk, and so does a call.
            loopCount--;
            // command 114 calls another labelled chunk
            boolean isCall = command == 114;
            // At the end of a chunk with no call, popCallStack is called when the call depth is 0
            // or more.
            if (loopCount <= 0 && !isCall) {
                if (callDepth >= 0) {
                    popCallStack();
                }
            } else {
                // Keeps the call's own position, because scriptPos may move past it before the
                // label argument is read.
                int commandPos = scriptPos;
                // Steps over the code byte, the count byte and the 16-bit arguments. Example: a
                // command with 2 arguments moves scriptPos by 6.
                if (loopCount > 0) {
                    scriptPos += 2 + ((mapData[scriptPos + 1] & 0xff) << 1);
                }
                if (isCall) {
                    // The return point holds the command after the call, the remaining count and
                    // the caller's label. When the call was the chunk's last command, scriptPos
                    // was not advanced and a count of 0 is saved. At depth 9 no return point is
                    // pushed, but the jump below still happens.
                    if (callDepth < 9) {
                        callDepth++;
                        callStack[callDepth] = (long) scriptPos << 32 | (loopCount & 0xffff) << 16 | currentLabel & 0xffff;
                    }
                    short label;
                    currentLabel = label = readShort(mapData, commandPos + 2);
                    // Jumps to the labelled chunk and takes its command count. A chunk whose count
                    // is 0 ends the loop here.
                    scriptPos = chunkOffsets[label];
                    loopCount = chunkCounts[label] & 0xff;
                }
            }
            // The next code is read only while commands remain.
            if (loopCount > 0) {
                command = mapData[scriptPos] & 0xff;
            }
        }
        // A count above zero here means the loop stopped on a blocking code. Neither scriptPos nor
        // loopCount is moved for it.
        if (loopCount > 0) {
            switch (command) {
                case 150:
                    setObjectFrame(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2));
                    break;
                case 151:
                    // Passes the first, second, fourth and sixth arguments to startPrompt.
                    startPrompt(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 6), readShort(mapData, scriptPos + 2 + 10));
                    break;
                case 153:
                    {
                        short eventId = readShort(mapData, scriptPos + 2);
                        short base = readShort(mapData, scriptPos + 2 + 2);
                        short cursor = readShort(mapData, scriptPos + 2 + 4);
                        // The event, base and cursor indexes are stored before changeState(7) is
                        // called.
                        lastEventId = eventId;
                        baseIndex = base;
                        cursorIndex = cursor;
                        changeState(7);
                        break;
                    }
                case 154:
                    // Acts only when the fifth argument is 1. Any earlier dialog actor is stopped
                    // and enqueued with 4 if it has a queue index, and is then dropped.
                    if (readShort(mapData, scriptPos + 2 + 8) == 1) {
                        if (dialogActor != null) {
                            if (dialogActor.listIndex != -1) {
                                dialogActor.unlink();
                                Actor2.insertList(dialogActor, 4);
                            }
                            dialogActor = null;
                        }
                        // The sixth argument picks the text when it is not -1, and the first
                        // argument otherwise. The result goes through mapTextId.
                        if (readShort(mapData, scriptPos + 2 + 10) != -1) {
                            dialogTextId = readShort(mapData, scriptPos + 2 + 10);
                        } else {
                            dialogTextId = readShort(mapData, scriptPos + 2);
                        }
                        dialogTextId = mapTextId(dialogTextId);
                        showDialog(8, readShort(mapData, scriptPos + 2 + 2), -1, readShort(mapData, scriptPos + 2),
                                -1, -1, -1, -1, -1);
                    }
                    break;
                case 156:
                    setupEncounter(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6),
                            readShort(mapData, scriptPos + 2 + 12), readShort(mapData, scriptPos + 2 + 14));
                    // setTransition(-2, 5, false) follows setupEncounter, so the encounter is set
                    // up before the transition starts.
                    setTransition(-2, 5, false);
                    break;
                case 157:
                    {
                        // pick one of the non-empty prompt choices at random
                        int choiceCount = 0;
                        // Counts the positive entries among the six choices, which are arguments 4
                        // to 9 at byte offsets +10 to +20 from scriptPos.
                        for (int index = 0; index < 6; index++) {
                            if (readShort(mapData, scriptPos + 2 + ((index + 4) << 1)) > 0) {
                                choiceCount++;
                            }
                        }
                        // The choice then indexes the list from its start. Example: three positive
                        // choices ask randomRange(0, 3), and a choice of 1 reads argument 5.
                        int choice = randomRange(0, choiceCount);
                        // The combo count rises only when player is a kind-2 actor.
                        if (player != null && player.type == 2) {
                            comboCount++;
                        }
                        startPrompt(readShort(mapData, scriptPos + 2 + ((choice + 4) << 1)),
                                readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 4), -1);
                        break;
                    }
                case 158:
                    {
                        // Picks a text id between argument 4 and argument 5 by adding a random
                        // offset to argument 4. Example: 20 and 23 ask randomRange(0, 4).
                        int choice = randomRange(0,
                                readShort(mapData, scriptPos + 2 + 10) - readShort(mapData, scriptPos + 2 + 8) + 1);
                        startPrompt(readShort(mapData, scriptPos + 2 + 8) + choice, readShort(mapData, scriptPos + 2),
                                readShort(mapData, scriptPos + 2 + 4), -1);
                        break;
                    }
                case 159:
                    startDialog(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 10));
                    break;
                case 161:
                    {
                        short firstItem = readShort(mapData, scriptPos + 2);
                        short secondItem = readShort(mapData, scriptPos + 2 + 10);
                        // Stops player2 and resets the panel layout to top 6, width 120, no
                        // further options and bar side 0 before the item row is drawn.
                        Actor2.setMode(0, player2);
                        layoutMode = 0;
                        panelTop = 6;
                        panelWidth = 120;
                        hasMoreOptions = false;
                        barSide = 0;
                        drawItemRowHelper(firstItem, secondItem, -1);
                        break;
                    }
                case 162:
                    {
                        short actorId = readShort(mapData, scriptPos + 2);
                        // Selects an actor, which command 113's flush test checks, and unmarks its
                        // tiles.
                        multiplayer = true;
                        Actor2.lockedId = actorId;
                        markTiles(Actor2.findActor(actorId), false);
                        break;
                    }
                case 164:
                    // Passes arguments 1 to 8 to setupPressChallenge, plus a flag that is true when
                    // argument 9 is 1. Argument 0 is not read.
                    setupPressChallenge(readShort(mapData, scriptPos + 2 + 2), readShort(mapData, scriptPos + 2 + 4),
                            readShort(mapData, scriptPos + 2 + 6), readShort(mapData, scriptPos + 2 + 8),
                            readShort(mapData, scriptPos + 2 + 10), readShort(mapData, scriptPos + 2 + 12),
                            readShort(mapData, scriptPos + 2 + 14), readShort(mapData, scriptPos + 2 + 16),
                            readShort(mapData, scriptPos + 2 + 18) == 1);
                    break;
                case 165:
                    addObject(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6));
                    break;
                case 166:
                    // Sets cooldown. Command 167 also stores a text id in pendingTextId.
                    cooldown = readShort(mapData, scriptPos + 2);
                    break;
                case 167:
                    {
                        short textId = readShort(mapData, scriptPos + 2);
                        short delay = readShort(mapData, scriptPos + 2 + 2);
                        cooldown = delay;
                        pendingTextId = textId;
                        break;
                    }
                case 168:
                    setLayout(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6));
                    break;
                case 169:
                    addQueueEntry(readShort(mapData, scriptPos + 2), readShort(mapData, scriptPos + 2 + 2),
                            readShort(mapData, scriptPos + 2 + 4), readShort(mapData, scriptPos + 2 + 6),
                            readShort(mapData, scriptPos + 2 + 8), readShort(mapData, scriptPos + 2 + 10),
                            readShort(mapData, scriptPos + 2 + 12), readShort(mapData, scriptPos + 2 + 14),
                            readShort(mapData, scriptPos + 2 + 16), readShort(mapData, scriptPos + 2 + 18),
                            readShort(mapData, scriptPos + 2 + 20), readShort(mapData, scriptPos + 2 + 22),
                            readShort(mapData, scriptPos + 2 + 24), readShort(mapData, scriptPos + 2 + 26),
                            readShort(mapData, scriptPos + 2 + 28), readShort(mapData, scriptPos + 2 + 30),
                            readShort(mapData, scriptPos + 2 + 32), readShort(mapData, scriptPos + 2 + 34),
                            readShort(mapData, scriptPos + 2 + 36), readShort(mapData, scriptPos + 2 + 38));
                    break;
                case 170:
                    // sceneStarted is set before startScene is called.
                    sceneStarted = true;
                    startScene(readShort(mapData, scriptPos + 2));
                    break;
                case 171:
                    setFlag(readShort(mapData, scriptPos + 2));
                    break;
                default:
                    break;
            }
            // Tells the caller that the script is waiting on the blocking command and that false
            // is returned.
            setScriptMode(1);
        } else {
            // script is over: save once the game is idle if a save was requested
            if (nextState == -1 && !transitionActive && fadeLevel == 0 && pendingCount() == 0 && messageTimer <= 0
                    && (saveOnIdle || saveItemsOnIdle)) {
                saveOnIdle = false;
                saveItemsOnIdle = false;
                saveRequested = true;
                save();
                saveItems();
                saveRecordsPending = true;
            }
            // Idle mode: the script has run out of commands, and true is returned.
            setScriptMode(0);
            finished = true;
        }
        return finished;
    }

/*
 * Interprets a compact byte script, one instruction per call, polling each opcode's wait condition
 * every frame and advancing when it holds. The script lives in mapData at scriptPos. Byte 0 of
 * each instruction is the opcode and byte 1 is its argument count. Its 16-bit arguments start two
 * bytes in. Helpers let instructions move and animate actors, queue object triggers, switch
 * scenes, release layout slots and run a bonus meter minigame. All of them share the class's
 * static fields, so timers, flags and cursor positions carry over between frames and between
 * methods.
 */

    private static int pendingState;

    /**
     * Current drawn scroll position of the choice text; updateChoiceBox eases it toward boxY each
     * frame.
     */

    /**
     * Current top y of the option list in state 7. It is eased each frame toward scrollTarget, and
     * 119 is the top of the list window, which ends at 189.
     */
    private static int listTop;

    /**
     * Target scroll position of the choice text, starting at 90; it is clamped so the text bottom
     * never rises above 180.
     */
    private static int boxY;

    /**
     * Combined wrapped height of both option texts, barHeightA + barHeightB.
     */
    /**
     * Summed height of all wrapped option texts plus 1 px between neighbours. It is rebuilt
     * whenever the option list is loaded.
     */
    private static int textHeight;

    /**
     * Wrapped height of the first option text; the second is in barHeightB. Scrolling steps by
     * these amounts.
     */
    private static int barHeightA;
    private static int barHeightB;
    private static int goalTrigger;
    private static int failTrigger;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int elapsed;
    private static int iconX;
    private static int iconY;
    private static int shakeTime;
    private static int anchorX;
    private static int anchorY;
    /**
     * Ids that queueTrigger treats as queueable triggers; triggerObject only falls back to direct
     * actor handling for ids not listed here.
     */
    private static int[] fieldRefs;
    private static int timeLeft;
    /**
     * Cleared at the end of every stepScript call unless the opcode set keepForceExit, so it only
     * survives through opcodes 156, 165, 166 and 167.
     */
    public static boolean forceExit;
    public static int fadeTimer3;
    public static int cursorX3;
    /**
     * Minigame stage: 0 before the first confirm, 1 after adding the bonus, 2 after subtracting
     * the enemy score, 3 ends the round.
     */
    private static int bonusStage;
    private static int bonusEvent;
    /**
     * True when the meter sat on its target during the last update, which is what lets a confirm
     * press advance bonusStage.
     */
    private static boolean bonusHit;
    
    /**
     * Ten key ids waiting to be pressed, with -1 marking an empty slot. One is taken per frame
     * while busyFlag is 0.
     */
    /**
     * Ten-entry trigger queue, created on first use, with -1 marking an empty entry.
     */
    private static int[] queueSlots;
    public static boolean actorBusy;
    private static boolean drawPending;
    private static boolean menuShowing;
    private static int dialogOption;

    /**
     * 1 while the script waits on a blocking command, so stepScript polls it each frame; 0 when
     * the script is idle.
     */
    private static void setScriptMode(int mode) {
        setMode2(mode);
    }

    /**
     * Command 154 adds a type-8 entry to the widget list; createWidget takes the same nine values.
     */
    private static Actor2 showDialog(int type, int textId, int dataId, int labelId, int slot1,
                                     int slot2, int slot3, int slot4, int slot5) {
        return createWidget(type, textId, dataId, labelId, slot1, slot2, slot3, slot4, slot5);
    }

    /**
     * The id is kept as it is; the result only goes to dialogTextId.
     */
    private static int mapTextId(int textId) {
        return textId;
    }

    /**
     * Same as showPrompt: -2 keeps the laid-out choice text, another id shows that text for the
     * actor.
     */
    private static void queueEvent(int textId, int index, int extra) {
        showPrompt(textId, index, extra);
    }

    /**
     * Command 161 sets up the panel the way startDialog does and then shows the prompt.
     */
    private static void drawItemRowHelper(int textId, int index, int extra) {
        showPrompt(textId, index, extra);
    }

    /**
     * A released trigger starts the script chunk at that fieldRefs index.
     */
    private static void startTriggerChunk(int index) {
        seekChunk(index);
    }

    private static void triggerEvent(int id) {
        triggerObject(id);
    }

    /**
     * Command 156 passes the soft-key codes -2 and 5, the pair runPhase sets in the letterbox
     * state.
     */
    private static void setTransition(int leftKey, int rightKey, boolean flag) {
        setSoftKeys(leftKey, rightKey, flag);
    }

    /**
     * The idle save waits until no sprite load is pending.
     */
    private static int pendingCount() {
        return countPendingLoads();
    }

    private static void setupCutscene(int id, int x, int y, int kind, int mode, int value, int flagA, int flagB) {
        moveActor(id, x, y, kind, mode, value, flagA, flagB);
    }

    /**
     * Choosing the second option after a bonus round starts it again, as runPhase does before
     * changeState(8).
     */
    private static void resetTransition() {
        prepareBonusRound();
    }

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
        boolean keepForceExit = false;

        switch (opcode) {
            case 150:
                // Opcode 150 holds until the actor's animation is done, then clears inputActive,
                // which setObjectFrame set when it started the animation. A missing actor, or one
                // without sprite, keeps the script on this instruction.
                Actor2 animatedActor = Actor2.findActor(readShortLittleEndian(mapData, scriptPos + 2));

                if (animatedActor != null && animatedActor.sprite != null && animatedActor.sprite.finished()) {
                    inputActive = false;
                    nextStep = true;
                }
                break;

            case 151:
                // Opcode 151 passes the second and fifth 16-bit arguments to advancePrompt and
                // advances when it returns true.
                nextStep = advancePrompt(readShortLittleEndian(mapData, scriptPos + 2 + 2), readShortLittleEndian(mapData, scriptPos + 2 + 8));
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
                // Opcode 156 holds until Actor2.touched. For a kind-1 actor it switches player2 to
                // mode 6 only once, because mode is checked first, and on completion resets to
                // mode 0 and clears attribute 18. Setting keepForceExit lets forceExit persist.
                keepForceExit = true;
                Actor2 targetActor = Actor2.findActor(readShortLittleEndian(mapData, scriptPos + 2));

                if (targetActor.type == 1) {
                    if (Actor2.touched) {
                        nextStep = true;
                        actorBusy = false;
                        Actor2.setMode(0, player2);
                        targetActor.attrs[18] = -1;
                    } else if (Actor2.mode != 6) {
                        Actor2.setMode(6, player2);
                    }
                } else if (Actor2.touched) {
                    nextStep = true;
                    actorBusy = false;

                    if (targetActor.type == 2) {
                        targetActor.attrs[41] = -1;
                    }
                }
                break;

            case 157:
                // Opcodes 157 and 158 both pass the first and fourth arguments to advancePrompt.
                nextStep = advancePrompt(readShortLittleEndian(mapData, scriptPos + 2), readShortLittleEndian(mapData, scriptPos + 2 + 6));
                break;

            case 158:
                nextStep = advancePrompt(readShortLittleEndian(mapData, scriptPos + 2), readShortLittleEndian(mapData, scriptPos + 2 + 6));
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
                // advancePrompt(-1, -1) succeeds or pageState is 1. Phase 1 reads input every frame.
                // Phase 2 waits for advancePrompt again before advancing.
                switch (layoutMode) {
                    case 0:
                        if (!advancePrompt(-1, -1) && pageState != 1) {
                            break;
                        }

                        // Each option is wrapped to width 300 and measured separately, so
                        // barHeightA and barHeightB, each padded by 10, give the scroll distance
                        // for one option.
                        String first = wrapText(sprites[23], getString(firstText), 300);
                        String second = wrapText(sprites[23], getString(secondText), 300);
                        sprites[23].setText(first);
                        barHeightA = Sprite.getTextHeight() + 10;
                        sprites[23].setText(second);
                        barHeightB = Sprite.getTextHeight() + 10;
                        pageState = 2;
                        layoutMode = 1;
                        currentText = new StringBuffer().append(getString(firstText)).append("\n").append(getString(secondText)).toString();
                        panelTop = 325;
                        panelWidth = 300;
                        boxY = 90;
                        listTop = 90;
                        textHeight = barHeightA + barHeightB;

                        // The visible band runs from 90 to 180. If heights are 40 and 30,
                        // textHeight is 70 and 160 fits, so no scrolling is needed and listTop
                        // becomes 90 + ((90 - 70) >> 1) = 100, centring the pair.
                        if (90 + textHeight > 180) {
                            hasMoreOptions = true;
                        } else {
                            hasMoreOptions = false;
                            listTop += 90 - textHeight >> 1;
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
                            buttons[2].update(frameDelta);

                            // Ease the list towards its target position
                            if (listTop != boxY) {
                                if ((animTimer += frameDelta) > 1000) {
                                    animTimer = 1000;
                                }

                                // animTimer climbs to 1000 and (animTimer << 8) / 1000 rises to
                                // 256 with it, so the fraction of the remaining distance moved per
                                // frame grows. When the step rounds to zero, one pixel in the
                                // right direction is used, so the list never stalls.
                                int direction = boxY - listTop < 0 ? -1 : 1;
                                int step = fromFixed((animTimer << 8) / 1000 * (boxY - listTop));
                                listTop += step != 0 ? step : direction;

                                // A sign change in the remaining distance means the step overshot,
                                // so the position snaps to boxY.
                                if (direction != (boxY - listTop < 0 ? -1 : 1)) {
                                    listTop = boxY;
                                }
                            }
                        }
                        break;

                    case 2:
                        nextStep = advancePrompt(-1, -1);
                        break;

                    default:
                        break;
                }
                break;
            }

            case 161:
                // Opcode 161 passes the second to fifth arguments to updateChoiceBox.
                nextStep = updateChoiceBox(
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

                if (toX == fromFixed(movingActor.x) && toY == fromFixed(movingActor.y)) {
                    markTiles(movingActor, true);
                    nextStep = true;
                    actorBusy = false;
                    Actor2.moveTarget = -1;
                } else if (speed >= 2000) {
                    movingActor.x = toX << 8;
                    movingActor.y = toY << 8;
                    markTiles(movingActor, true);
                    nextStep = true;
                    actorBusy = false;
                    Actor2.moveTarget = -1;
                } else {
                    // Step towards the target in 8.8 fixed point, snapping when close enough
                    int dx = (toX << 8) - movingActor.x;
                    int dy = (toY << 8) - movingActor.y;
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
                        > Actor2.distance(movingActor.x, movingActor.y, toX << 8, toY << 8)) {
                        movingActor.x = toX << 8;
                        movingActor.y = toY << 8;
                    } else {
                        movingActor.x += (stepX << 8) * frameDelta >> 10;
                        movingActor.y += (stepY << 8) * frameDelta >> 10;

                        // After a normal step, each axis within 8 pixels of its target snaps on
                        // its own, so the arrival test above can pass on a later frame.
                        int errorX = fromFixed(movingActor.x) - toX;

                        if ((errorX < 0 ? -errorX : errorX) < 8) {
                            movingActor.x = toX << 8;
                        }

                        int errorY = fromFixed(movingActor.y) - toY;

                        if ((errorY < 0 ? -errorY : errorY) < 8) {
                            movingActor.y = toY << 8;
                        }
                    }
                }
                break;
            }

            // Opcode 164 is a timed press challenge running while elapsed < textX. Key boxWidth or
            // 5 raises offsetX. With shakeTime > 0, any other key, or a press before textX -
            // shakeTime, sets failed. Reaching boxHeight leaves failed false.
            case 164: {
                boolean failed = false;

                if (elapsed < textX) {
                    if (!isPressedNow(boxWidth) && !isPressedNow(5)) {
                        if (shakeTime > 0 && highestPressedNow() != -1) {
                            failed = true;
                        }
                    } else if (shakeTime > 0 && elapsed < textX - shakeTime) {
                        failed = true;
                    } else {
                        offsetX++;
                    }

                    if (offsetX < boxHeight && !failed) {
                        if (shakeTime > 0 && elapsed < textX - shakeTime) {
                            interpolate(
                                new int[2],
                                anchorX,
                                anchorY,
                                buttons[9].posX,
                                buttons[9].posY,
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
                    failed = true;
                }

                // Both outcomes advance. A failed run triggers failTrigger and reaching
                // boxHeight triggers goalTrigger, each only when not -1.
                nextStep = true;
                cancelled = false;
                promptShown = cancelled;

                if (failed) {
                    if (failTrigger != -1) {
                        triggerObject(failTrigger);
                    }
                } else if (goalTrigger != -1) {
                    triggerObject(goalTrigger);
                }
                break;
            }

            case 165:
                keepForceExit = true;
                // Opcode 165 holds until hero.moveState is 1.
                nextStep = hero.moveState == 1;
                break;

            case 166:
                // Opcodes 166 and 167 wait for cooldown to run out; forceExit zeroes it so the
                // wait ends this frame.
                keepForceExit = true;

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
                keepForceExit = true;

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
                // Opcode 168 passes arguments 1, 2, 3, 5, 6 and 7 to handleCursorInput.
                nextStep = handleCursorInput(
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
                menuShowing = scenePageOpen;    // the scene page is up until its back key clears scenePageOpen
                if (dialogOption == 0) {
                    if (isPressedNow(5) || isPressedNow(11)) {
                        actionPending = true;
                        actionDone = true;
                        setMode(3);
                        dialogOption = 1;
                        startSound(39);
                    }

                    nextStep = false;
                } else if (!menuShowing) {
                    nextStep = true;
                } else {
                    handleInput();
                    nextStep = false;
                }
                confirmStep = dialogOption;    // the painter's stage: 0 the box, then the page

                if (nextStep) {
                    actionPending = true;
                }
                break;

            case 171:
                // Opcode 171 holds until handleMenuInput(false, false) returns 3, then opens menu
                // 39.
                if (handleMenuInput(false, false) == 3) {
                    nextStep = true;
                    startSound(39);
                }
                break;

            default:
                // Unrecognised opcodes advance at once, so their bytes are stepped over rather
                // than stalling the script.
                nextStep = true;
                break;
        }

        // Keeps forceExit only through opcodes that set keepForceExit, so one forced skip cannot leak
        // into later instructions.
        forceExit &= keepForceExit;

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
            Actor2.setMode(0, player2);
            hero.resetFollow();
        }

        return finished;
    }

    /** Actor2 starts a script by its label id through triggerObject's queue. */
    static void runScript(int id) { triggerObject(id); }

    /**
     * Ids listed in fieldRefs are queued by queueTrigger. Otherwise kind 23 is activated and kind 24
     * deactivated. Other kinds and unknown ids are ignored.
     */
    static void triggerObject(int id) {
        if (!queueTrigger(id, false)) {
            Actor2 actor = Actor2.findActor(id);

            if (actor != null) {
                if (actor.type == 23) {
                    actor.runAction();
                } else if (actor.type == 24) {
                    actor.runConditional();
                }
            }
        }
    }

    /**
     * Returns true when id is listed in fieldRefs. A press appends id to the first empty queue
     * entry and is silently dropped when all ten are full. A release passes the matching fieldRefs
     * index to startTriggerChunk.
     */
    private static boolean queueTrigger(int id, boolean release) {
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
                    startTriggerChunk(i);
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
    private static void moveActor(int id, int x, int y, int kind, int mode, int value, int anim, int times) {
        if (mode == 1) {
            Actor2 actor = Actor2.findActor(id);
            if (actor == null) return;

            if (actor.type != 2 && actor.type != 10) {
                markTiles(actor, false);
            } else {
                setCollisionFlag(actor, 1);
            }

            actor.x = x << 8;
            actor.y = y << 8;

            if (actor.type != 2 && actor.type != 10) {
                markTiles(actor, true);
            } else {
                setCollisionFlag(actor, 0);
            }

            Actor2.resortOne(actor);
        } else {
            // Any other mode sends the actor towards (x, y). The kind argument is a movement style
            // here, separate from actor.kind.
            Actor2 actor = Actor2.findInList(id, 1);

            if (actor != null && actor.type == 2) {
                actor.attrs[10] = x;
                actor.attrs[11] = y;

                // Style 0 uses move state 1. Styles 1, 2 and 3 store 67, 105 and 10 in attribute
                // 23. Larger styles are stored directly. Negative styles leave attribute 23
                // unchanged. All styles except 0 use move state 2.
                if (kind == 0) {
                    actor.setState(1);
                } else if (kind <= 3) {
                    if (kind == 3) {
                        actor.attrs[23] = 10;
                    }

                    if (kind == 2) {
                        actor.attrs[23] = 105;
                    } else if (kind == 1) {
                        actor.attrs[23] = 67;
                    }

                    actor.setState(2);
                } else {
                    actor.attrs[23] = kind;
                    actor.setState(2);
                }

                actor.attrs[15] = -1;

                // Only a positive value is stored, so 0 or less keeps the actor's previous
                // attribute 22.
                if (value > 0) {
                    actor.attrs[22] = value;
                }

                // anim selects an animation row in Actor2.frameTable indexed by the actor's
                // variant. anim is also remembered in attribute 41, which opcode 156 and
                // setObjectFrame reset to -1.
                if (anim != -1) {
                    actor.sprite.setAnimation(Actor2.frameTable[anim][actor.frameOffset], times);
                    actor.attrs[41] = anim;
                }
            }

            // Kind-10 actors keep their target in attributes 6 and 7. Style 0 selects path state
            // 1; any other style sets attribute 16 to 30 and selects path state 2.
            if (actor != null && actor.type == 10) {
                actor.attrs[6] = x;
                actor.attrs[7] = y;

                if (kind == 0) {
                    actor.setEnemyState(1);
                } else {
                    actor.attrs[16] = 30;
                    actor.setEnemyState(2);
                }

                actor.attrs[11] = -1;

                if (value > 0) {
                    actor.attrs[15] = value;
                }
            } else if (actor != null && actor.type == 1) {
                // Kind-1 actors take the target in attributes 5 and 6 and mode 6. Their animation
                // row is picked by player2's variant, and anim is remembered in attribute 18.
                actor.attrs[5] = x;
                actor.attrs[6] = y;
                Actor2.setMode(6, actor);

                if (anim != -1) {
                    actor.sprite.setAnimation(Actor2.frameTable[anim][player2.frameOffset], times);
                    actor.attrs[18] = anim;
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
            resetChunkCounters();
            resetSlots();
            Actor.resetAll();
            difficulty3 = 0;
            resumeMusic = false;
            currentMusic = -1;
            Actor2.selectedId = -1;
            hintsOn = true;
            bonusEnabled = true;
            bossActive = false;
            saveExists = true;
            saveGame();
            saveRecordsPending = true;
            activeCode = sceneLoadSteps;
            nextState = 14;
            requestState(4);
        } else if (activePanel != panel) {
            bossActive = true;
            bonusEnabled = true;
            activePanel = panel;
            panelChanged = true;
            activeCode = sceneLoadSteps;
            nextState = 14;
            saveExists = true;
            Actor2.selectedId = -1;
            saveGame();
            saveRecordsPending = true;
            pauseRequested2 = true;
            requestState(4);
        } else if (activePanel == panel && fadeStep == -1) {
            fadeStep = 0;
            fadeTimer3 = 6;
        }
    }

    /**
     * Does nothing while usedSlotCount is 0. slot -1 means search the first three rows for id. If
     * none matches, all three rows are cleared without changing usedSlotCount. Otherwise one row is
     * freed, the count drops and activeSlot becomes -1.
     */
    private static void releaseSlot(int id, int slot) {
        if (usedSlotCount > 0) {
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
                usedSlotCount--;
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
            actor.x = x << 8;
            actor.y = y << 8;
        }

        if (flags == -1 || forceExit) {
            hero.follow(actor);
        } else {
            hero.followDelayed(actor, flags);
        }

        actionPending = false;
        actionDone = false;
    }

    /**
     * Only a linked menu (linkId not -1) is detached and set to state 4; the reference and coins
     * are reset in every case.
     */
    private static void updateQuest() {
        if (currentMenu2 != null) {
            if (currentMenu2.listIndex != -1) {
                currentMenu2.unlink();
                Actor2.insertList(currentMenu2, 4);
            }

            currentMenu2 = null;
        }

        coins = -1;
    }

    /**
     * Index must be 0..7. mask 1 sets the index's bit in bonusY. slot 1 or 2 sets it in bonusWidth
     * or bonusHeight only when hasSlot(index) holds. Other mask or slot values set nothing.
     */
    private static void moveCamera(int index, int mask, int slot) {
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

        if (actor != null && actor.sprite != null) {
            // Kinds other than 1 and 2, and actors in state 5 or 3, play the frame as given. Kinds
            // 1 and 2 otherwise map it through frameTable by variant.
            if (actor.type != 2 && actor.type != 1 || actor.kind == 5 || actor.kind == 3) {
                actor.sprite.setFrame(frame);
            } else {
                actor.sprite.setFrame(Actor2.frameTable[frame][actor.frameOffset]);
            }

            // Setting inputActive here pairs with opcode 150, which clears it once the animation
            // completes.
            if (actor == player2) {
                inputActive = true;
                actor.attrs[18] = -1;
            } else if (actor.type == 7) {
                inputActive = true;
            } else if (actor.type == 2) {
                actor.attrs[41] = -1;
            }
        }
    }

    /**
     * Saves player2's current animation in bonusEvent so stage 3 of updateMinigame can restore it,
     * then starts stage 0 with a 200-unit timer.
     */
    private static void prepareBonusRound() {
        bonusEvent = player2.sprite.frame();
        player2.sprite.setAnimation(1, -1);
        timeLeft = 200;
        bonusStage = 0;
    }

    /**
     * Returns true when the minigame ends. buttons[0] shows animation 9 while inItemMenu, and
     * switches to 10 once 9 finishes.
     */
    private static boolean updateMinigame() {
        int frame = buttons[0].frame();

        if (inItemMenu) {
            // The round opens with animation 9; updateMinigame then shows 10 with the summary.
            buttons[0].setAnimation(9, 1);
        } else if (frame == 9 && buttons[0].finished()) {
            buttons[0].setAnimation(10, -1);
        }

        buttons[0].update(frameDelta);
        boolean hit = false;

        // The meter only moves during a bonus round when limitA >= limitB or no menu is open.
        if (bonusRound && (Actor2.limitA >= Actor2.limitB || !isMenuOpen)) {
            if (bonusMeterX == bonusMeterTarget) {
                if (bonusStage == 1) {
                    player2.sprite.setAnimation(1, -1);
                } else if (bonusStage == 2) {
                    player2.sprite.setAnimation(2, -1);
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
            player2.sprite.update(frameDelta);
        }

        // Key 5 or 11, or a timeout before stage 2, acts as confirm. Outside a bonus round it ends
        // the minigame at once, and an open menu also ends a bonus round.
        if (isPressedPrev(5) || isPressedPrev(11) || (bonusRound && timeLeft <= 0 && bonusStage < 2)) {
            actionPressed = false;
            startSound(39);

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
                                player2.sprite.setAnimation(11, -1);
                            }
                        }

                        if (bonusStage == 2) {
                            bonusMeterTarget -= 10 * enemyScore;

                            if (enemyScore > 0) {
                                player2.sprite.setAnimation(12, -1);
                            }
                        }

                        if (bonusStage >= 3) {
                            bonusRound = false;
                            player2.sprite.setAnimation(bonusEvent, -1);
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

/*
 * Holds the game's shared static state: prompt and choice-box layout, cursor scrolling, and the
 * actor tables built from level data. Level data is loaded in passes. countRecords walks the byte
 * stream only to size arrays, and loadRecords walks it again to build Actor2 objects into
 * itemTable, entityList and enemyTiles. countSections and loadSections then append an extra stream
 * with IDs shifted by 10000, patch the script chunks in mapData, and drop the temporary section
 * tables. Prompts start in startPrompt or startDialog and go through showPrompt, which fills
 * currentText and currentDisplay. updateChoiceBox then steps the two-option box once per frame
 * through layoutMode 0, 1 and 2.
 */

    private static int menuState;

    private static boolean pendingCancel;

    /**
     * Actor id resolved by showPrompt; -2 is replaced by player2's id before it is stored here.
     */
    public static int currentIndex;

    private static int[] pendingPos;

    private static int[] entityIds;

    /**
     * Three ID tables: [0] section IDs parallel to itemTable, [1] field IDs parallel to
     * entityList, and [2] the table passed to parseSection. They live only from loadRecords until
     * the end of loadSections.
     */
    private static int[][] sectionTables;

    /**
     * Next free section slot; it starts at 1 because slot 0 is reserved for the player.
     */
    private static int sectionCount;

    private static int entryCount;

    private static int fieldCount;

    /**
     * Trigger id saved for phase 0 to replay; -1 means none is pending.
     */

    /**
     * Value read from the active panel's op-41 record, or -1 when restoreOnLoad is set and bonusEnabled
     * is not.
     */
    private static int pendingTrigger;

    public static boolean encounterStarted;

    private static int sectionValue;

    private static boolean scenePageOpen;

    /**
     * In a bonus round, any code except 541 shows a summary, and only while buttons[0] is in state
     * 10. The summary has three labelled lines for frameCount3, bonusTime and enemyScore. In any
     * other bonus-round state nothing is shown. Outside a bonus round, or for code 541, the text
     * for code is shown as a menu message at x, y.
     */
    private static void showBonusMessage(int code, int arg, int x, int y) {
        if (bonusRound && code != 541) {
            if (buttons[0].frame() == 10) {
                StringBuffer summary = new StringBuffer();
                summary.append(getText(437));
                summary.append("  ");
                summary.append(GameEngine.frameCount3);
                summary.append("\n");
                summary.append(getText(435));
                summary.append("  ");
                summary.append(GameEngine.bonusTime);
                summary.append("\n");
                summary.append(getText(436));
                summary.append("  ");
                summary.append(GameEngine.enemyScore);
                summary.append("\n");
                showDialog(summary.toString(), getText(442));
            }

        } else {
            showMenuMessage(getText(code), arg, null, null, x, y);
        }
    }

    /**
     * Short form of startPrompt with no extra animation and no focus index (both -1).
     */
    static void startSimplePrompt(int id, int value) {
        startPrompt(id, value, -1, -1);
    }

    /**
     * Actor2 calls this after drawing one of the two actors of a fade (command 213), so the world
     * is drawn again on the next frame even while a script waits on commands 154, 170, 123 or 208.
     */
    static void requestWorldRedraw() {
        redrawRequired = true;
    }

    /**
     * Called by Actor2.onChoice when a journal entry of type 3 is taken, with its item text id less
     * 258: counts one more of that item in stats (inventoryCounts), which the HUD's "n / target"
     * counter shows and saveGame keeps.
     */
    static void pickItem(int index) {
        stats[index]++;
    }

    /**
     * Called when a type-53 timer runs out, with the item index that command 112 kept in its
     * attrs[6]: the count of that item starts again from 0.
     */
    static void clearItem(int id) {
        stats[id] = 0;
    }

    /**
     * A speakerId of -2 becomes the player's id. The prompt then gets layout step 3, the default panel
     * geometry of 6 and 120, and no scrolling, before showPrompt loads the text and actor.
     */
    private static void startPrompt(int textId, int speakerId, int extra, int focus) {
        if (speakerId == -2) {
            speakerId = player2.id;
        }

        layoutMode = 3;
        panelTop = 6;
        panelWidth = 120;
        hasMoreOptions = false;
        focusIndex = focus;
        showPrompt(textId, speakerId, extra);
    }

    private static void showPrompt(int textId, int index, int extra) {
        // An index of -1 gives a one-space blank text. A textId of -2 keeps the current text and
        // panel geometry, which lets updateChoiceBox keep the combined text it has just built.
        if (index == -1) {
            currentText = " ";
        } else if (textId != -2) {
            currentText = getText(textId);
            panelTop = 6;
            panelWidth = 120;
        }

        // Index 0 takes the saved id when there is one and otherwise uses 0. The saved id is then
        // reset to -1, so it is used at most once. For example, a savedId of 7 yields index 7 and
        // leaves savedId at -1.
        if (index == 0) {
            if (Actor2.targetId == -1) {
                Actor2.targetId = 0;
                index = 0;
            } else {
                index = Actor2.targetId;
            }

            Actor2.targetId = -1;
        }

        if (index == -2) {
            currentIndex = player2.id;
        } else {
            currentIndex = index;
        }

        // With no actor found, the state and cursor animation stay unchanged. Otherwise the cursor
        // graphic comes from the row for the current page step and the column for the actor's
        // type.
        if ((currentDisplay = Actor2.findInList(currentIndex, 1)) != null) {
            changeState(1);
            buttons[1].setAnimation(speakerAnims[pageState][currentDisplay.direction()], 1);
            // The extra animation is applied only when one is given and no focus index is set.
            if (extra != -1 && focusIndex == -1) {
                currentDisplay.sprite.setAnimation(extra, -1);
            }

        }
    }

    /**
     * Returns true when the prompt should move on. A confirm press (keys 5 or 11) steps through
     * items and, on the last item, either chains into the next script command or drops page step 2
     * to 1. With no press, page step 0 returns true at once. On a true or page-ending result, when
     * anim is not -1, the actor plays frameTable[anim] for its facing.
     */
    private static boolean advancePrompt(int actorId, int anim) {
        if (actorId == -2) {
            actorId = player2.id;
        }

        if (isPressedPrev(5) || isPressedPrev(11)) {
            pendingCancel = false;
            int opcode = 0;
            startSound(19);
            // Before the last item, a confirm only advances textPageIndex and returns false.
            if (textPageIndex != dialogPageCount - 1) {
                ++textPageIndex;
            } else {
                if (loopCount - 1 > 0) {
                    // Skips the current command: two header bytes plus two bytes per argument. For
                    // example, an argument count of 3 gives a skip of 8.
                    int skip = 2 + (mapData[scriptPos + 1] << 1);
                    int next = scriptPos + skip;
                    // When the next command has opcode 151, 159 or 161 and a choice box is up,
                    // this returns true without resetting pageState, so the next command continues
                    // the same page.
                    if (((opcode = mapData[next] & 255) == 151 || opcode == 159 || opcode == 161) && pageState == 2) {
                        if (anim != -1) {
                            Actor2 actor;
                            (actor = Actor2.findActor(actorId)).sprite.setAnimation(Actor2.frameTable[anim][actor.frameOffset], -1);
                        }

                        return true;
                    }
                }

                if (pageState == 2) {
                    pageState = 1;
                    if (anim != -1) {
                        Actor2 actor;
                        (actor = Actor2.findActor(actorId)).sprite.setAnimation(Actor2.frameTable[anim][actor.frameOffset], -1);
                    }

                    return false;
                }
            }
        } else if (pageState == 0) {
            if (anim != -1) {
                Actor2 actor;
                (actor = Actor2.findActor(actorId)).sprite.setAnimation(Actor2.frameTable[anim][actor.frameOffset], -1);
            }

            return true;
        }

        return false;
    }

    /**
     * A missing actor does nothing. Both handled kinds set encounterStarted, clear Actor2.touched and move the
     * focus id. Kind-2 actors are placed through moveActor and get collision flag 1. Kind-1
     * actors store the two arguments in attributes 5 and 6, enter state 6 and hand the focus to
     * the player.
     */
    private static void setupEncounter(int actorId, int x, int y, int kind, int anim, int times) {
        Actor2 actor;
        if ((actor = Actor2.findActor(actorId)) != null) {
            if (actor.type == 2) {
                moveActor(actorId, x, y, kind, 0, -1, anim, times);
                encounterStarted = true;
                Actor2.touched = false;
                Actor2.selectedId = actorId;
                setCollisionFlag(actor, 1);
            } else if (actor.type == 1) {
                actor.attrs[5] = x;
                actor.attrs[6] = y;
                Actor2.setMode(6, actor);
                encounterStarted = true;
                Actor2.touched = false;
                Actor2.selectedId = player2.id;
                // An anim of -1 leaves the animation and attributes[18] unchanged.
                if (anim != -1) {
                    actor.sprite.setAnimation(Actor2.frameTable[anim][player2.frameOffset], times);
                    actor.attrs[18] = anim;
                }

                // The kind argument picks the queued action: 4 and 2 give 105, 3 gives 10, 1 gives
                // 67, and any other value gives 36.
                if (kind == 4) {
                    Actor2.pendingAction = 105;
                } else if (kind == 3) {
                    Actor2.pendingAction = 10;
                } else if (kind == 2) {
                    Actor2.pendingAction = 105;
                } else if (kind == 1) {
                    Actor2.pendingAction = 67;
                } else {
                    Actor2.pendingAction = 36;
                }
            }
        }
    }

    /**
     * Puts the player in state 0 and sets layout step 0, so the next updateChoiceBox call builds
     * the two-option box with the first option selected.
     */
    private static void startDialog(int textId, int index) {
        Actor2.setMode(0, player2);
        layoutMode = 0;
        panelTop = 6;
        panelWidth = 120;
        hasMoreOptions = false;
        barSide = 0;
        showPrompt(textId, index, -1);
    }

    /**
     * Runs the two-option box once per frame. It returns true only on the frame an option is
     * confirmed or after the box has finished. choice becomes the result when the first option is
     * confirmed; otherwise the result argument passes through to triggerObject.
     */
    private static boolean updateChoiceBox(int msgA, int msgB, int choice, int result) {
        switch (layoutMode) {
            case 0:
                // The box is built only once the current page has ended, so the prompt text is
                // read first.
                if (advancePrompt(-1, -1) || pageState == 1) {
                    String textA = getText(msgA);
                    String textB = getText(msgB);
                    textA = wrapLines(sprites[23], textA, 300);
                    textB = wrapLines(sprites[23], textB, 300);
                    // getTextHeight is read right after each setText, because it measures the most
                    // recently set text; swapping this order would swap the two heights.
                    sprites[23].setText(textA);
                    barHeightA = Sprite.getTextHeight();
                    sprites[23].setText(textB);
                    barHeightB = Sprite.getTextHeight();
                    pageState = 2;
                    layoutMode = 1;
                    currentText = new StringBuffer().append(getText(msgA)).append("\n").append(getText(msgB)).toString();
                    panelTop = 325;
                    panelWidth = 300;
                    listTop = boxY = 90;
                    textHeight = barHeightA + barHeightB;
                    // Text taller than the 90 pixels between 90 and 180 scrolls. Shorter text is
                    // centered: heights 20 and 30 give 50, so listTop = 90 + (40 >> 1) = 110.
                    if (90 + textHeight > 180) {
                        hasMoreOptions = true;
                    } else {
                        hasMoreOptions = false;
                        listTop += 90 - textHeight >> 1;
                    }

                    // Passing -2 as the text id keeps the combined text and the 325/300 panel
                    // geometry set just above.
                    showPrompt(-2, player2.id, -1);
                }
                return false;
            case 1:
                pendingCancel = false;
                if (isPressedPrev(5) || isPressedPrev(11)) {
                    pendingCancel = false;
                    if (barSide == 0) {
                        result = choice;
                    }

                    layoutMode = 2;
                    // In a bonus round, the first option goes to state 7 and ends the bonus round,
                    // while the second resets the transition and goes to state 8. Outside a bonus
                    // round, the chosen result goes to triggerObject and the state returns to 0.
                    if (bonusRound) {
                        if (barSide == 0) {
                            changeState(7);
                            bonusRound = false;
                        } else {
                            resetTransition();
                            changeState(8);
                        }
                    } else {
                        triggerObject(result);
                        changeState(0);
                    }

                    return true;
                }

                if (!isPressedPrev(1) && !isPressedPrev(8)) {
                    // Keys 2 or 14 select the second option and scroll up by its height, but never
                    // so far that the text bottom rises above 180. For example, boxY 90,
                    // textHeight 150 and barHeightB 80 give 10, which is then raised to 30.
                    if (isPressedPrev(2) || isPressedPrev(14)) {
                        barSide = 1;
                        if (hasMoreOptions) {
                            boxY -= barHeightB;
                            animTimer = 0;
                            if (boxY + textHeight < 180) {
                                boxY += 180 - (boxY + textHeight);
                            }
                        }
                    } else if (pageState == 2) {
                        panelTop = 325;
                        panelWidth = 300;
                    }
                } else {
                    // Keys 1 or 8 select the first option and scroll down by its height, capped at
                    // the start position of 90.
                    barSide = 0;
                    if (hasMoreOptions) {
                        boxY += barHeightA;
                        animTimer = 0;
                        if (boxY > 90) {
                            boxY = 90;
                        }
                    }
                }

                if (hasMoreOptions) {
                    buttons[2].update(frameDelta);
                    int sign;
                    int fraction;
                    int step;
                    if (listTop != boxY) {
                        if ((animTimer += frameDelta) > 1000) {
                            animTimer = 1000;
                        }

                        // Eases listTop toward boxY. animTimer scaled to 0..256 acts as the
                        // fraction of the remaining distance, and fromFixed converts the product
                        // back. The step is at least 1 pixel in the right direction, and an
                        // overshoot snaps to the target.
                        sign = boxY - listTop < 0 ? -1 : 1;
                        fraction = animTimer << 8;
                        fraction /= 1000;
                        step = fromFixed(fraction * (boxY - listTop));
                        listTop += step != 0 ? step : sign;
                        if (sign != (boxY - listTop < 0 ? -1 : 1)) {
                            listTop = boxY;
                        }
                    }
                }

                return false;
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the box geometry and icon position and resets elapsed and offsetX. buttons[9] is
     * placed 130 pixels above the player. A negative shake uses animation 1, or 29 when alternate.
     * Otherwise it uses 0, or 28 when alternate, and sets an anchor a further 160 pixels up.
     */
    private static void setupPressChallenge(int width, int height, int textX, int iconX, int iconY, int goalTrigger, int battleId, int shake, boolean alternate) {
        GameEngine.goalTrigger = goalTrigger;
        GameEngine.failTrigger = battleId;
        GameEngine.boxWidth = width;
        GameEngine.boxHeight = height;
        GameEngine.textX = textX;
        elapsed = 0;
        offsetX = 0;
        GameEngine.iconX = iconX;
        GameEngine.iconY = iconY;
        cancelled = true;
        promptShown = cancelled;
        shakeTime = shake;
        anchorX = 0;
        anchorY = 0;
        if (shakeTime < 0) {
            buttons[9].setAnimation(alternate ? 29 : 1, -1);
            buttons[9].setPosition(player2.x, player2.y - 130);
        } else {
            buttons[9].setAnimation(alternate ? 28 : 0, -1);
            buttons[9].setPosition(player2.x, player2.y - 130);
            anchorX = player2.x;
            anchorY = player2.y - 130 - 160;
        }

    }

    /**
     * flagAy is true only for mode 1. itemTops is allocated once and kept, while pendingPos is
     * replaced on every call with the three given values.
     */
    private static void setLayout(int mode, int first, int second, int third) {
        if (mode == 1) {
            flagAy = true;
        } else {
            flagAy = false;
        }

        if (itemTops == null) {
            itemTops = new int[4];
        }

        pendingPos = new int[3];
        pendingPos[0] = first;
        pendingPos[1] = second;
        pendingPos[2] = third;
    }

    /**
     * Clears the dialog option and sets scenePageOpen before setBonus runs, so both are in place for the
     * new scene.
     */
    private static void startScene(int scene) {
        dialogOption = 0;
        scenePageOpen = true;
        sceneId = scene;
        setBonus(scene);
    }

    // 1回目の走査: 配列を確保するために件数だけを数える
    private static void countRecords(byte[] data) {
        // Each record starts with one opcode byte. Op 40 has 10 bytes and op 41 has 12. Op 101 is
        // measured separately. Any other op has four 16-bit fields, the fourth being an argument
        // count, followed by that many 16-bit arguments. For example, a count of 3 makes the
        // record 1 + 8 + 6 = 15 bytes.
        int pos = 0;
        resetChunkCounters();
        recordCount = 0;
        sectionCount = 1;
        entryCount = 0;
        fieldCount = 0;

        while (pos < data.length) {
            int op = data[pos] & 255;
            ++pos;
            if (op == 40) {
                pos += 8;
                sectionValue = readShortLittleEndian(data, pos);
                pos += 2;
                if (activePanel == -1) {
                    activePanel = sectionValue;
                }
                continue;
            }

            if (op == 41) {
                pos += 2;
                pos += 2;
                pos += 2;
                pos += 2;
                recordPanel = readShortLittleEndian(data, pos);
                pos += 2;
                // The bound value is read only from the op-41 record for the active panel; the
                // two-byte slot is skipped either way.
                if (recordPanel == activePanel) {
                    if (restoreOnLoad && !bonusEnabled) {
                        pendingTrigger = -1;
                    } else {
                        pendingTrigger = readShortLittleEndian(data, pos);
                    }
                }

                pos += 2;
                continue;
            }

            if (op == 101) {
                // Commands from other panels are skipped without being counted. Panel 99 is shared
                // and always counted.
                if (recordPanel != activePanel && recordPanel != 99) {
                    pos = parseSection(data, pos - 1, null, false);
                    continue;
                }

                pos = measureCommand(data, pos - 1);
                continue;
            }

            pos += 6;
            short len = readShortLittleEndian(data, pos);
            pos += 2;
            pos += len << 1;
            // The position has already moved past the record, so a record from another panel only
            // needs to skip counting.
            if (recordPanel != activePanel && recordPanel != 99) {
                continue;
            }

            switch (op) {
                case 2:
                case 6:
                case 7:
                case 10:
                case 51:
                    ++sectionCount;
                    break;
                case 52:
                case 53:
                case 55:
                case 56:
                case 59:
                case 61:
                case 62:
                case 63:
                    ++fieldCount;
                    break;
                case 58:
                    ++entryCount;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run after countRecords, because it sizes every array from the counts that pass left and
     * then resets them to fill the arrays in the same order. The same itemInfo buffer is
     * overwritten for every record: [0] holds the opcode, [1..3] the first three fields, and [4..]
     * the arguments.
     */
    private static void loadRecords(byte[] data) {
        int[] itemInfo = Sprite.getIntBuffer();
        itemTable = new Actor2[sectionCount + 1];
        enemyTiles = new Actor2[entryCount];
        entityList = new Actor2[fieldCount];
        // saveItems writes these two tables (record VAMP23OD) as activeActors and passiveActors.
        activeActors = itemTable;
        passiveActors = entityList;
        dialogues = new MenuModel[recordCount];
        dialogueEntries = new short[recordCount];
        sectionTables = new int[3][];
        sectionTables[0] = new int[sectionCount + 1];
        sectionTables[1] = new int[fieldCount];
        sectionTables[2] = new int[chunkCount + 20];
        entityIds = new int[fieldCount];
        mapData = new byte[chunkSize];
        chunkOffsets = new int[chunkCount];
        chunkCounts = new byte[chunkCount];
        callStack = new long[10];
        callDepth = -1;
        resetChunkCounters();
        recordCount = 0;
        sectionCount = 1;
        entryCount = 0;
        fieldCount = 0;
        int pos = 0;

        while (pos < data.length) {
            int op = data[pos] & 255;
            ++pos;
            // Op 41 has the same 12-byte layout as in countRecords; only the panel id is kept
            // here.
            if (op == 41) {
                pos += 8;
                recordPanel = readShortLittleEndian(data, pos);
                pos += 2;
                pos += 2;
            } else if (op == 101) {
                if (activePanel == recordPanel || recordPanel == 99) {
                    pos = parseSection(data, pos - 1, sectionTables[2], true);
                    continue;
                }

                pos = parseSection(data, pos - 1, null, false);
            } else if (op == 1) {
                // A player record is used only for the active panel, and it is skipped when the
                // current player already has that id. The id is read without advancing pos, so the
                // skip covers the whole record.
                if (activePanel != recordPanel || player2 != null && player2.id == readShortLittleEndian(data, pos)) {
                    pos += 6;
                    short len = readShortLittleEndian(data, pos);
                    pos += 2;
                    pos += len << 1;
                    continue;
                }

                // Any previous player is released before a new one is created from the record.
                if (player2 != null) {
                    player2.unlink();
                }

                short id = readShortLittleEndian(data, pos);
                pos += 2;
                short x = readShortLittleEndian(data, pos);
                pos += 2;
                short y = readShortLittleEndian(data, pos);
                pos += 2;
                short argCount = readShortLittleEndian(data, pos);
                pos += 2;
                itemInfo[0] = op;
                itemInfo[1] = id;
                itemInfo[2] = x;
                itemInfo[3] = y;

                for (int k = 0; k < argCount; ++k) {
                    itemInfo[k + 4] = readShortLittleEndian(data, pos);
                    pos += 2;
                }

                player2 = Actor2.create(itemInfo);
            } else {
                if (activePanel != recordPanel && recordPanel != 99) {
                    pos += 6;
                    short len = readShortLittleEndian(data, pos);
                    pos += 2;
                    pos += len << 1;
                    continue;
                }

                short id = readShortLittleEndian(data, pos);
                pos += 2;
                short x = readShortLittleEndian(data, pos);
                pos += 2;
                short y = readShortLittleEndian(data, pos);
                pos += 2;
                short argCount = readShortLittleEndian(data, pos);
                pos += 2;
                itemInfo[0] = op;
                itemInfo[1] = id;
                itemInfo[2] = x;
                itemInfo[3] = y;

                for (int k = 0; k < argCount; ++k) {
                    itemInfo[k + 4] = readShortLittleEndian(data, pos);
                    pos += 2;
                }

                switch (op) {
                    case 2:
                    case 6:
                    case 7:
                    case 10:
                    case 51:
                        itemTable[sectionCount] = Actor2.create(itemInfo);
                        sectionTables[0][sectionCount] = id;
                        ++sectionCount;
                        break;
                    case 52:
                    case 53:
                    case 55:
                    case 56:
                    case 59:
                    case 61:
                    case 62:
                    case 63:
                        entityList[fieldCount] = Actor2.create(itemInfo);
                        sectionTables[1][fieldCount] = id;
                        entityIds[fieldCount] = id;
                        ++fieldCount;
                        break;
                    case 58:
                        enemyTiles[entryCount] = Actor2.create(itemInfo);
                        if (enemyTiles[entryCount].attrs[10] == 1) {
                            focusTileIndex = entryCount;
                        }

                        ++entryCount;
                        break;
                    default:
                        Actor2.create(itemInfo);
                        break;
                }

                // fieldRefs is set to the command table after every non-player record.
                fieldRefs = sectionTables[2];
            }
        }

        // プレイヤーがデータに無い場合は保存レコードから復元する
        if (player2 == null) {
            // Decodes a saved player as big-endian ints, unlike the little-endian 16-bit reads
            // elsewhere. The layout is id, startX, startY and gauge at offsets 0-15, a hidden byte
            // at 16, and 20 attributes from offset 17, for 97 bytes in all. A missing record
            // leaves player2 null.
            Actor2 result = new Actor2();
            byte[] buffer = readRecord("VAMP23OD");
            Actor2 loaded;
            if (buffer == null) {
                loaded = null;
            } else {
                pos = 0;
                result.id = ((buffer[0] & 255) << 24) | ((buffer[1] & 255) << 16) | ((buffer[2] & 255) << 8) | (buffer[3] & 255);
                pos += 4;
                result.x = ((buffer[4] & 255) << 24) | ((buffer[5] & 255) << 16) | ((buffer[6] & 255) << 8) | (buffer[7] & 255);
                pos += 4;
                result.y = ((buffer[8] & 255) << 24) | ((buffer[9] & 255) << 16) | ((buffer[10] & 255) << 8) | (buffer[11] & 255);
                pos += 4;
                result.layer = ((buffer[12] & 255) << 24) | ((buffer[13] & 255) << 16) | ((buffer[14] & 255) << 8) | (buffer[15] & 255);
                pos += 4;
                result.hidden = (buffer[16] == 1);
                ++pos;
                result.attrs = new int[20];
                result.type = 1;

                for (int k = 0; k < 20; ++k) {
                    result.attrs[k] = ((buffer[pos] & 255) << 24) | ((buffer[pos + 1] & 255) << 16) | ((buffer[pos + 2] & 255) << 8) | (buffer[pos + 3] & 255);
                    pos += 4;
                }

                // The gauge and hidden values just read are overridden. Attributes 19, 8 and 9 are
                // cleared, attribute 18 is set to -1, and the class id is taken from attribute 2.
                result.layer = 100;
                result.spriteId = 1;
                result.hidden = false;
                result.subKind = result.attrs[2];
                result.updateFrame();
                result.attrs[19] = 0;
                result.attrs[8] = 0;
                result.attrs[9] = 0;
                result.attrs[18] = -1;
                result.nearby = new Actor2[10];
                flagTable[result.attrs[2]] = true;
                Actor2.seen[result.kind][result.attrs[1]] = true;
                Actor2.insertList(result, 1);
                loaded = result;
            }

            player2 = loaded;
        }

        // Slot 0 of itemTable and of the section ID table always holds the player.
        itemTable[0] = player2;
        sectionTables[0][0] = player2.id;
    }

    /**
     * Counts records in an extra stream with no panel filtering. sectionCount and fieldCount
     * continue from their current values. enemyTiles is replaced by a fresh array sized by
     * entryCount, so earlier entries are dropped.
     */
    private static void countSections(byte[] data) {
        int pos = 0;

        while (pos < data.length) {
            int op = data[pos] & 255;
            ++pos;
            if (op == 101) {
                pos = measureCommand(data, pos - 1);
            } else {
                pos += 6;
                short len = readShortLittleEndian(data, pos);
                pos += 2;
                pos += len << 1;
                switch (op) {
                    case 2:
                    case 6:
                    case 7:
                    case 10:
                    case 51:
                        ++sectionCount;
                        break;
                    case 52:
                    case 53:
                    case 55:
                    case 56:
                    case 59:
                    case 61:
                    case 62:
                    case 63:
                        ++fieldCount;
                        break;
                    case 58:
                        ++entryCount;
                }
            }
        }

        enemyTiles = new Actor2[entryCount];
    }

    // 追加データのIDは 10000 ずらして登録する
    private static void loadSections(byte[] data) {
        // Appends the extra stream after loadRecords: sectionCount and fieldCount keep growing
        // from where loadRecords left them, while entryCount restarts at 0 to fill the new
        // enemyTiles array. Every ID is stored plus 10000; for example, id 25 is stored as
        // 10025.
        int[] itemInfo = Sprite.getIntBuffer();
        entryCount = 0;
        int pos = 0;

        int k;
        while (pos < data.length) {
            int op = data[pos] & 255;
            ++pos;
            if (op == 101) {
                pos = parseSection(data, pos - 1, sectionTables[2], true);
            } else {
                short id = readShortLittleEndian(data, pos);
                pos += 2;
                short x = readShortLittleEndian(data, pos);
                pos += 2;
                short y = readShortLittleEndian(data, pos);
                pos += 2;
                short argCount = readShortLittleEndian(data, pos);
                pos += 2;
                itemInfo[0] = op;
                itemInfo[1] = id;
                itemInfo[2] = x;
                itemInfo[3] = y;

                for (k = 0; k < argCount; ++k) {
                    itemInfo[k + 4] = readShortLittleEndian(data, pos);
                    pos += 2;
                }

                switch (op) {
                    case 2:
                    case 6:
                    case 7:
                    case 10:
                    case 51:
                        itemInfo[1] += 10000;
                        itemTable[sectionCount] = Actor2.create(itemInfo);
                        sectionTables[0][sectionCount] = id + 10000;
                        ++sectionCount;
                        break;
                    case 52:
                    case 53:
                    case 55:
                    case 56:
                    case 59:
                    case 61:
                    case 62:
                    case 63:
                        itemInfo[1] += 10000;
                        entityList[fieldCount] = Actor2.create(itemInfo);
                        sectionTables[1][fieldCount] = id + 10000;
                        entityIds[fieldCount] = id + 10000;
                        ++fieldCount;
                        break;
                    case 58:
                        itemInfo[1] += 10000;
                        enemyTiles[entryCount] = Actor2.create(itemInfo);
                        if (enemyTiles[entryCount].attrs[10] == 1) {
                            focusTileIndex = entryCount;
                        }

                        ++entryCount;
                        break;
                    default:
                        itemInfo[1] += 10000;
                        Actor2.create(itemInfo);
                }
            }
        }

        // Walks every command in every script chunk, stepping 2 + 2 × argument count bytes, and
        // applies the ID tables to opcodes 112, 113 and 114 through linkLabel with an argument
        // slot and a table.
        for (int i = 0; i < chunkCount; ++i) {
            pos = chunkOffsets[i];
            k = chunkCounts[i] & 255;

            for (int j = 0; j < k; ++j) {
                switch (mapData[pos] & 255) {
                    case 112:
                        linkLabel(pos, 0, sectionTables[1]);
                        linkLabel(pos, 1, sectionTables[2]);
                        // 113 の処理へ続く
                    case 113:
                        linkLabel(pos, 0, sectionTables[1]);
                        break;
                    case 114:
                        linkLabel(pos, 0, sectionTables[2]);
                }

                pos += 2 + ((mapData[pos + 1] & 255) << 1);
            }
        }

        // The section tables are needed only during loading, so they are dropped once the script
        // is patched.
        for (k = 0; k < 3; ++k) {
            sectionTables[k] = null;
        }

        sectionTables = null;
    }

    /**
     * Leaving mode 0 for a different mode resets input. Leaving mode 1 always resets input, even
     * when the new mode is also 1. Other modes never reset it.
     */
    private static void setMode2(int mode) {
        switch (busyFlag) {
            case 0:
                if (busyFlag != mode) {
                    resetInputState();
                }
                break;
            case 1:
                resetInputState();
        }

        busyFlag = mode;
    }

    /**
     * Sets busyFlag to 0 directly, without the input reset of setMode2, and restores every entity
     * in entityList; that array must already exist from loadRecords.
     */
    private static void resetItems() {
        busyFlag = 0;

        for (int i = 0; i < entityList.length; ++i) {
            Actor2.onTrigger(entityList[i]);
        }

    }

/*
 * Draws the screens driven by a byte script and lays out and paints a scrolling help text, all
 * through static state shared with the rest of the game. drawScriptCommand reads the command byte
 * at scriptPos and draws a box, a centred message, a three-option menu or a confirmation box,
 * recording menu row positions in itemTops and itemBounds. loadScriptCommands walks a packed byte
 * block and turns each record into an Actor2 or a section-table entry. layoutHelpText must run
 * before paintHelpText: it wraps currentName to the screen width, cuts it into pages of rows in
 * stringTable and creates two off-screen buffers that paintHelpText fills one row per call.
 */

    public static final int SCREEN_W = 128;           // Ширина экрана
    public static final int SCREEN_H = 149;           // Высота экрана
    public static final int SCREEN_HALF_W = 64;       // Полуширина (центр по X)
    private static int[] slotValues;
    private static int[] slotFlags;
    private static int[] slotCounts;
    private static int viewMode;
    static int logicPhase;
    private static Graphics cachedGraphics;
    private static Image bottomBuffer;
    private static Graphics bottomGraphics;
    private static boolean bottomDone;
    private static String[][] stringTable;            // Строки текста по страницам
    /**
     * Index of the next row of page creditsSection to render into scrollImageA; at 0 the buffer is
     * filled before the row is drawn.
     */
    private static int topLineIndex;
    /**
     * Same role as topLineIndex, but for the rows rendered into bottomBuffer.
     */
    private static int bottomLineIndex;
    private static boolean dialogOverlay;
    /**
     * Row boundaries of the three menu options: entry i is the top of option i and entry i+1 its
     * bottom, so it needs at least four slots.
     */
    private static int[] itemBounds;
    private static Actor[] animations;
    private static int confirmStep;

    // Отрисовка элементов интерфейса для текущей команды скрипта
    private static void drawScriptCommand() {
        // Commands are read from mapData at scriptPos, with two-byte operands starting two
        // bytes after the command byte. mapData holds the level script; commands are
        // drawn only while a script runs (busyFlag 1).
        if (busyFlag == 1) {
            int command = mapData[scriptPos] & 0xFF;
            switch (command) {
                case 151:
                    return;
                case 154:
                    // The four operands at scriptPos+2, +4, +6 and +8 go straight to
                    // drawScriptBox; the break then leads to clearing actionPending below.
                    drawScriptBox(readShortLittleEndian(mapData, scriptPos + 2),
                            readShortLittleEndian(mapData, scriptPos + 2 + 2),
                            readShortLittleEndian(mapData, scriptPos + 2 + 4),
                            readShortLittleEndian(mapData, scriptPos + 2 + 6));
                    break;
                case 167:
                    if (pendingTextId >= 0) {
                        // A negative text id means nothing is shown; otherwise the text is
                        // upper-cased and drawn at the screen's centre x.
                        sprites[25].drawString(graphics, resolveText(pendingTextId).toUpperCase(), 64, 74, 3);
                    }
                    return;
                case 168: {
                    // Меню из трёх вариантов
                    short firstId = readShortLittleEndian(mapData, scriptPos + 2 + 2);
                    short secondId = readShortLittleEndian(mapData, scriptPos + 2 + 4);
                    short thirdId = readShortLittleEndian(mapData, scriptPos + 2 + 6);
                    // The bottom strip from y 119 to 149 is blanked, except when the dialog
                    // overlay is up in view mode 2.
                    if (!dialogOverlay || viewMode != 2) {
                        graphics.setColor(0);
                        fillRectOnScreen(0, 119, 128, 30);
                    }
                    setClipRect(0, 0, 128, 149);
                    graphics.setColor(0);
                    // Rows start at y 91 and are 31 px apart, giving tops 91, 122 and 153 for the
                    // three options.
                    int y = 91;
                    itemTops[0] = -1;
                    itemTops[1] = -1;
                    itemTops[2] = -1;
                    for (int item = 0; item < 3; item++) {
                        short textId = item == 0 ? firstId : (item == 1 ? secondId : thirdId);
                        String wrapped = wrapText(sprites[23], resolveText(textId), 124);
                        sprites[23].setText(wrapped);
                        itemBounds[item] = y;
                        // A row is highlighted when it is the hover index or the active cell.
                        int highlighted = (getHoverIndex() != item && activeIndex != item) ? 0 : 1;
                        // drawMenuItem returns an x for the label; with the -7 applied below, the
                        // text starts 3 px right of it.
                        int textX = drawMenuItem(0, 30, y, highlighted, false) + 10;
                        itemTops[item] = y;
                        int textY = y + 10;
                        // Laid out again right before the height check so Sprite.getLastHeight
                        // describes this wrapped label.
                        sprites[23].setText(wrapped);
                        // Однострочный текст центрируется по вертикали
                        if (Sprite.getTextHeight() <= sprites[23].getHeight()) {
                            // Example: with a 10 px character height a one-line label moves down 5
                            // + 4 = 9 px, from y+10 to y+19.
                            textY += (sprites[23].getHeight() >> 1) + 4;
                        }
                        drawFontString(23, 0, wrapped, textX - 7, textY, 20);
                        y += 31;
                        itemBounds[item + 1] = y;
                    }
                    // After the loop y is 184; the down marker is drawn there unless the last
                    // option is active, and the up marker at y 86 unless the first is.
                    if (activeIndex < 2) {
                        sprites[13].draw(graphics, 75, 64, y, 0);
                    }
                    if (activeIndex > 0) {
                        sprites[13].draw(graphics, 74, 64, 86, 0);
                    }
                    setClipRect(0, 0, 128, 149);
                    return;
                }
                case 170: {
                    short messageId = readShortLittleEndian(mapData, scriptPos + 2);
                    // First stage: show text messageId+258 followed by text 8310, with text 827 as
                    // the only button, and mark the action pending and done.
                    if (confirmStep == 0) {
                        showMessageBox(resolveText(messageId + 258) + resolveText(8310),
                                resolveText(827), null, null, -1, -1);
                        actionPending = true;
                        actionDone = true;
                        break;
                    }
                    // Later stages place animations 43 and 44 and commit the action once if it is
                    // still pending.
                    animations[43].setPosition(59, 136);
                    animations[44].setPosition(59, 69);
                    if (actionPending) {
                        commitAction();
                    }
                    actionPending = false;
                    break;
                }
                case 171:
                    handleScriptEvent(readShortLittleEndian(mapData, scriptPos + 2));
                    return;
                default:
                    return;
            }
            // Reached only by the box and confirmation commands, which break out of the switch;
            // every other command returns early.
            actionPending = false;
        }
    }

    /**
     * Command 154's box: the text of textId in the plain message layout. The other three operands
     * are not used for drawing.
     */
    private static void drawScriptBox(int textId, int arg1, int arg2, int arg3) {
        textId = dialogTextId;    // 154's text: its sixth argument when not -1, else the first
        showDialogFull(resolveText(textId), null, null, null, -1, -1);
    }

    private static int getHoverIndex() {
        return resetPending();
    }

    private static int drawMenuItem(int type, int height, int top, int colorIdx, boolean selected) {
        return drawSlot(type, height, top, colorIdx, selected);
    }

    private static void drawFontString(int spriteIndex, int colorIndex, String text, int x, int y, int anchor) {
        drawText(spriteIndex, colorIndex, text, x, y, anchor);
    }

    private static void showMessageBox(String confirmMsg, String confirmLabel, String cancelLabel, String menuItem,
                                       int bodyId, int selected) {
        showDialogFull(confirmMsg, confirmLabel, cancelLabel, menuItem, bodyId, selected);
    }

    /**
     * Command 170 hands the screen to the menu screens (setMode(3)), so their painter runs.
     */
    private static void commitAction() {
        drawModeScreen();
    }

    /**
     * Command 171 shows the panel of the slot whose bit setFlag set.
     */
    private static void handleScriptEvent(int idx) {
        drawSlotPanel(idx);
    }

    /**
     * Parses back-to-back records until the data ends. A record starting with 0x65 is handed to
     * readCommand from its command byte, which returns the next offset; any other record holds a
     * command byte, a two-byte code, four skipped bytes, a two-byte count and that many two-byte
     * values, so a count of 2 makes a 13-byte record.
     */
    private static void applySections(byte[] data) {
        int offset = 0;
        // For each record only slots 0 to 3+count of this buffer are written, so it must hold at
        // least 4+count entries.
        int[] params = Sprite.getIntBuffer();
        while (offset < data.length) {
            int op = data[offset] & 0xFF;
            offset++;

            if (op == 0x65) {
                offset = readCommand(data, offset - 1, sectionTables[2], true);
                continue;
            }

            short code = readShortLittleEndian(data, offset);
            offset += 2;
            offset += 2;
            offset += 2;
            short count = readShortLittleEndian(data, offset);
            offset += 2;

            params[0] = op;
            params[1] = code;
            params[2] = params[3] = 0;

            for (int i = 0; i < count; i++) {
                params[4 + i] = readShortLittleEndian(data, offset);
                offset += 2;
            }

            Actor2.create(params);
        }
    }

    /**
     * Returns column 2 of the first chapterTable row whose column 0 equals screenId, or 0 when none
     * matches.
     */
    private static int lookupStageValue() {
        int idx = -1;
        for (int i = 0; i < chapterTable.length; i++) {
            if (screenId == chapterTable[i][0]) {
                idx = i;
                break;
            }
        }
        if (idx < 0) return 0;

        // Screen 25, and screen 19 while panel 3 or 4 is active, read the row after the match, so
        // such a row must exist.
        switch (screenId) {
            case 19:
                if (activePanel == 3 || activePanel == 4) {
                    idx++;
                }
                break;
            case 25:
                idx++;
                break;
        }

        return chapterTable[idx][2];
    }

    /** measure string in Sprite[23] metrics */
    private static int measureText(String s) {
        // Relies on setText setting the value that Sprite.textWidth then returns.
        sprites[23].setText(s);
        return Sprite.textWidth();
    }

    /**
     * Splits on newlines and treats the final character as an end of line too. Example: "ab\ncd"
     * gives ["ab", "cd"]; an empty string gives an empty array; a trailing newline stays on the
     * last element.
     */
    private static String[] splitLines(String full) {
        int n = 0, start = 0;
        for (int i = 0; i < full.length(); i++)
            if (full.charAt(i) == '\n' || i == full.length() - 1) n++;
        String[] lines = new String[n];
        int idx = 0;
        for (int i = 0; i < full.length(); i++) {
            if (full.charAt(i) == '\n' || i == full.length() - 1) {
                lines[idx++] = (i == full.length() - 1)
                        ? full.substring(start)
                        : full.substring(start, i);
                start = i + 1;
            }
        }
        return lines;
    }

    private static void layoutHelpText() {
        // (1) Разобьём на строки
        // At most 1024 source lines fit.
        String[] raw = new String[1024];
        int rawCount = 0, idx = 0;
        for (int i = 0; i < currentName.length(); i++) {
            if (currentName.charAt(i) == '\n' || i == currentName.length() - 1) {
                // Unlike splitLines, a trailing newline is dropped; any other final character is
                // kept.
                raw[rawCount++] = currentName.substring(idx, currentName.charAt(i) == '\n' ? i : i + 1);
                idx = i + 1;
            }
        }
        // (2) Авто-перенос слов по ширине 128px, вставка "\\^\n \\^\\3" только если видел "\^"

        String result = "";
        for (int i = 0; i < rawCount; i++) {
            String line = raw[i].trim();
            // Only lines at least 128 px wide are broken, once, at the last space whose prefix is
            // under 128 px; the tail is not measured again, and breakPos stays 0 when no such
            // space exists.
            if (measureText(line) >= 128) {
                int breakPos = 0;
                for (int j = line.length() - 1; j > 0; j--) {
                    if (line.charAt(j) == ' ' && measureText(line.substring(0, j)) < 128) {
                        breakPos = j;
                        break;
                    }
                }
                String part1 = line.substring(0, breakPos);
                // When the first part contains the "\^" marker, the break becomes "\^", a newline,
                // a space and "\^\3" before the tail; otherwise it is a plain newline.
                boolean hasMarker = part1.indexOf("\\^") != -1;
                line = hasMarker
                        ? part1 + "\\^" + "\n" + " " + "\\^\\3" + line.substring(breakPos + 1)
                        : part1 + "\n" + line.substring(breakPos + 1);
            }
            raw[i] = line;
            // Every line, the last one included, gets a trailing newline.
            result += raw[i] + "\n";
        }
        currentName = result;

        // (3) Загрузка заголовка и позиционирование анимации
        titleText = resolveText(71).toUpperCase();

        animations[43].setAnimation(49, -1);
        // Centres the animation in the bottom margin: with scrollHeight 20 it sits at y 149 - 20 +
        // 10 = 139.
        animations[43].setPosition(64, SCREEN_H - scrollHeight + (scrollHeight >> 1));

        // (4) Сброс параметров скроллинга/пейджинга
        creditsSection    = 0;
        topLineIndex = 0;
        bottomLineIndex = 0;
        scrollAActive   = false;
        bottomDone      = false;

        // (5) Параметры страниц/строк
        int newLinesCount = 1;
        for (int i = 0; i < currentName.length(); i++) {
            if (currentName.charAt(i) == '\n') newLinesCount++;
        }
        // Rows that fit in a 75 px band; a 10 px line height gives 7.
        int linesPerPage = 75 / sprites[23].getHeight();

        // One entry per page plus a closing one: 11 with 7 per page gives 11/7 = 1, plus 1 for the
        // remainder, plus 1, so 3 entries and 2 pages.
        lineStarts = new int[(newLinesCount / linesPerPage) +
                ((newLinesCount % linesPerPage == 0) ? 0 : 1) + 1];
        lineStarts[0] = 0;
        stringTable = new String[lineStarts.length - 1][linesPerPage];

        int lineCounter = 0, currentRow = 1;
        for (int i = 0; i < currentName.length(); i++) {
            if (currentName.charAt(i) == '\n') lineCounter++;
            // A page closes at its linesPerPage-th newline or at the last character, and the index
            // stored is that of the closing character.
            if (lineCounter == linesPerPage || i == currentName.length() - 1) {
                if (i == currentName.length() - 1) {
                    // In the 10-line example three newlines follow the cut, so this gives (3 + 1)
                    // * 10 = 40.
                    scrollLimit = (lineCounter + 1) * sprites[23].getHeight();
                }
                lineCounter = 0;
                lineStarts[currentRow++] = i;
            }
        }
        // The closing entry is forced to the text length so the last substring reaches the end.
        lineStarts[lineStarts.length - 1] = currentName.length();

        for (int i = 0; i < lineStarts.length - 1; i++) {
            // Pages after the first skip the newline stored as their boundary; in the example page
            // 0 yields 7 rows and page 1 three.
            int start = (i == 0) ? 0 : lineStarts[i] + 1;
            int end   = lineStarts[i + 1];
            stringTable[i] = splitLines(currentName.substring(start, end));
        }

        // (6) Инициализация кэш-изображений для скролла A/B
        if (scrollImageA == null) {
            scrollImageA = Image.createImage(SCREEN_W, linesPerPage * sprites[23].getHeight());
            cachedGraphics = scrollImageA.getGraphics();
        }
        if (bottomBuffer == null) {
            bottomBuffer = Image.createImage(SCREEN_W,
                    linesPerPage * sprites[23].getHeight());
            bottomGraphics = bottomBuffer.getGraphics();
        }

        // (7) стартовые позиции скроллинга A и B
        scrollYA = SCREEN_H - scrollHeight;
        bottomY      = scrollYA + scrollImageA.getHeight();
    }

    /**
     * Repaints the whole help screen on each call while rendering at most one new row into each
     * off-screen block, so a page is built up over several calls; it draws the blocks at scrollYA
     * and bottomY without changing those positions.
     */
    private static void paintHelpText() {
        // 1) Просто фон:
        graphics.setColor(0);
        fillRectOnScreen(0, 0, SCREEN_W, SCREEN_H);

        // 2) Рисуем заголовок
        sprites[23].setFrame(3);
        // The title uses palette 3; palette 4 is set right after for the body rows.
        sprites[23].drawString(graphics, titleText,
                SCREEN_HALF_W, 10, 17);
        sprites[23].setFrame(4);

        // 3) Клип: полоса текста между отступами scrollHeight
        setClipRect(0, scrollHeight, SCREEN_W, SCREEN_H - (scrollHeight << 1));

        // === 4) РИСУЕМ ВЕРХНИЙ (ПЕРВЫЙ) БЛОК ===
        if (!scrollAActive && creditsSection < (lineStarts.length - 1)) {
            // Before the first row the whole buffer is filled, so rows of an earlier page are
            // painted over.
            if (topLineIndex == 0) {
                bottomGraphics.setColor(0);
                cachedGraphics.fillRect(0, 0,
                        scrollImageA.getWidth(),
                        scrollImageA.getHeight());
            }
            // A failure while drawing one row is ignored and the row counter still advances; row k
            // lands at y = k times the line height, centred at x 64.
            try {
                // шрифт id=23
                int charId = 23;
                sprites[charId].drawString(cachedGraphics,
                        stringTable[creditsSection][topLineIndex],
                        SCREEN_HALF_W,
                        topLineIndex * sprites[charId].getHeight(),
                        17);
            } catch (Exception e) { }

            topLineIndex++;
            // Как только строки A-блока закончатся
            if (topLineIndex == stringTable[creditsSection].length) {
                topLineIndex = 0;
                scrollAActive = true;
            }
        }
        // Рисуем верхний блок (A) в y=scrollYA
        graphics.drawImage(scrollImageA, 0, scrollYA, 0);

        // === 5) РИСУЕМ НИЖНИЙ (ВТОРОЙ) БЛОК ===
        if (!bottomDone && creditsSection < (lineStarts.length - 1)) {
            // Block B renders page 1 while page 0 is current, and otherwise the current page
            // itself.
            int pageIndex =
                    (creditsSection == 0) ? 1 : creditsSection;
            if (bottomLineIndex == 0) {
                bottomGraphics.setColor(0);
                bottomGraphics.fillRect(0, 0,
                        bottomBuffer.getWidth(),
                        bottomBuffer.getHeight());
            }
            try {
                int charId = 23;  // снова тот же шрифт
                sprites[charId].drawString(bottomGraphics,
                        stringTable[pageIndex][bottomLineIndex],
                        SCREEN_HALF_W,
                        bottomLineIndex * sprites[charId].getHeight(),
                        17);
            } catch (Exception e) { }

            bottomLineIndex++;
            // Once every row of that page is drawn, bottomDone stops further rendering into block
            // B.
            // A one-page text has no page 1: its row is skipped above and block B stays blank.
            if (pageIndex >= stringTable.length || bottomLineIndex ==
                    stringTable[pageIndex].length) {
                bottomLineIndex = 0;
                bottomDone      = true;
            }
        }
        // Рисуем нижний блок (B) в y=bottomY
        graphics.drawImage(bottomBuffer, 0, bottomY, 0);

        // 6) Восстанавливаем «полный» клип
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
    }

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
    private static boolean pendingFlag;

    private static int[] intTable;

    private static int storedIndex;
    private static boolean worldDirty;
    private static boolean overlayVisible;
    private static boolean[] switchFlags;
    private static int highlightMin;
    
    private static int textLeft;
    
    private static boolean loadingFlag;
    /**
     * Cleared on every menu mode change, so that the next frame reloads the page text or rebuilds
     * the option list exactly once.
     */
    private static boolean listReady;
   
    private static boolean locked;
    /**
     * Milliseconds into the current line or list display, capped at 400. Until it reaches 400,
     * confirm presses fall through to the navigation branch, so a choice cannot be made during the
     * intro.
     */
    private static int menuAnim;
    
    private static boolean promptShown;
    
    /**
     * Two key-code sequences. keySeqAPos and keySeqBPos record how many keys of each have been
     * matched in a row.
     */
    private static int keySeqAPos;
    private static int keySeqBPos;
    
    public static boolean invulnerable;
    
    private static boolean blinkPhase;
    private static boolean reviewing;
    private static boolean blinkToggle;
    static int lockTimer;

    private static int animProgress;
    
    /**
     * Millisecond waits used in menuMode 1 and 3. delayB always drains before delayA starts
     * counting.
     */
    private static int delayA;
    public static int areaIndex;

    /**
     * Once true, the per-area preload in phase 1 is skipped.
     */
    public static boolean areaPreloaded;
    
    private static boolean overlaySuppressed;

    /**
     * Graphics context that every draw helper here uses. Phase 2 swaps in grSprite when drawFlags
     * has bit 2 set.
     */
    public static Graphics gr = null;
    private static Graphics grSprite = null;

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

            // The second soft key gets 5 only while letterboxPhase is 3, which is the held letterbox
            // state; otherwise it gets -1.
            if (letterboxPhase == 3) {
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
            if (pendingTrigger != -1) {
                triggerObject(pendingTrigger);
                pendingTrigger = -1;
            }

            // Re-applies the remembered menu when resumeMusic was set earlier, for example by
            // phase 5.
            if (resumeMusic) {
                playMusic(currentMusic, forceMenu);
            }
        }

        if (phase == 1) {

            // As in every screen's update, a mode set below (2 by a key sequence) runs through the
            // transition, which opens the status dialog.
            handleTransition();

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
                        setStatusText(resolveText(79));
                        break cheatCheck;
                    }

                } else if (key != -1) {
                    keySeqAPos = 0;
                }

                if (key == keySeqB[keySeqBPos]) {
                    keySeqBPos++;
                    if (keySeqBPos == keySeqB.length) {

                        keySeqBPos = 0;
                        // Completing sequence B flips invulnerable and shows status text 80.
                        invulnerable = !invulnerable;
                        mode = 2;
                        setStatusText(resolveText(80));
                    }
                } else if (key != -1) {
                    keySeqBPos = 0;
                }
            }

            key = highestPressedPrev();
            // A menu result of -2 or key 19 opens state 11. This is skipped while state 7 is
            // reviewing in menuMode 2, because there the menu consumes those inputs.
            int menuResult = pollSoftKeys();
            if ((menuResult == -2 || key == 19)
                    && (gameState != 7 || (!reviewing || menuMode != 2))) {

                // In the world with no script running, movement is halted before switching state.
                if (gameState == 0 && busyFlag != 1) {
                    Actor2.resetAll();
                }

                isPreviewing = true;
                requestState(11);
            }

            // A menu result of 5 clears the cooldown, raises forceExit and returns the hero to its
            // home state.
            if (menuResult == 5) {

                cooldown = 0;
                forceExit = true;
                hero.follow(hero.owner);
            }

            // Cleared every frame, so the overlay bar is drawn only if something sets it again
            // before the draw pass.
            drawOverlay = false;

            switch (busyFlag) {
                case 0:

                    // Update every interactive object
                    if (loopCount <= 0) {

                        for (int i = 0; i < entityList.length; i++) {
                            Actor2.onTick(entityList[i]);
                        }
                    }

                    break;

                case 1:
                    stepScript();
                    break;
            }

            // Animate transitions

            switch (letterboxPhase) {

                case 1:

                    // The fifth argument is per-mille progress: after 250 ms, 250 * 1000 / 500 =
                    // 500. Going past 500 ms ends the slide and holds letterboxPhase 3.
                    if ((animProgress += frameDelta) > 500) {
                        letterboxPhase = 3;
                    } else {
                        interpolate(new int[2], 0, 0, 128, 0, (animProgress * 1000) / 500);
                    }
                    break;

                case 2:

                    // Same timing as the slide-in, but from x 128 back to 0, ending in letterboxPhase
                    // 0.
                    if ((animProgress += frameDelta) > 500) {
                        letterboxPhase = 0;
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

                    // Any exception from Actor.isPlaying or playMusic is swallowed, so a failure
                    // here never stops the frame.
                    try {
                        if (resumeMusic && !Actor.isPlaying(0)) {
                            playMusic(currentMusic, forceMenu);
                        }
                    } 
                    catch (Exception ex) {
                    }
                    
                    Actor2.updateAll();

                    if (buttons[36] != null) {
                        buttons[36].update(frameDelta);
                    }

                    if (promptShown) {
                        buttons[9].update(frameDelta);
                    }
                    
                    buttons[17].update(frameDelta);

                    // Once its animation finishes, buttons[17] is parked off screen and its draw
                    // flag is cleared.
                    if (cursorDirty && buttons[17].finished()) {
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
                        updateChoiceBox(543, 544, -20, -30);
                    }

                    // The speaker's facing picks the column of speakerAnims, so the panel animation
                    // matches the direction the speaker looks.
                    int facing = currentDisplay.direction();

                    inventoryOpen = false;

                    // When the opening animation of pageState 3 finishes, the panel moves to 2 and
                    // switches to the row for that state.
                    if (pageState == 3 && buttons[1].finished()) {

                        pageState = 2;
                        buttons[1].setAnimation(speakerAnims[pageState][facing], 1);

                    } else if (pageState == 1 && buttons[1].frame() != speakerAnims[pageState][facing]) {

                        // In the closing state the animation is set once. After that, frame()
                        // matches and the next branch waits for it to finish.
                        buttons[1].setAnimation(speakerAnims[pageState][facing], 1);

                    } else if (pageState == 1 && buttons[1].finished()) {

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
                        // With dialogPageCount at 3, textPageIndex goes 0, 1, 2, and a press on page 2
                        // switches pageState 2 to 1 to start closing.
                        if ((isPressedPrev(5) || isPressedPrev(11)) && !loadingFlag) {

                            actionPressed = false;
                            startSound(19);

                            if (textPageIndex != dialogPageCount - 1) {
                                startSound(19);
                                textPageIndex++;
                            } else if (pageState == 2) {
                                pageState = 1;
                            }
                        }
                    }

                    buttons[1].update(frameDelta);
                    Actor2.updateAll();

                    cursorDirty = false;
                    break;

                case 7:

                    // Snapshots of the mode and highlight, compared at the end of the case to
                    // decide whether a redraw is needed.
                    int oldMenuMode = menuMode;
                    int oldActiveIndex = activeIndex;

                    // While a result page is held, the 700 ms delayTimer is drained here, and when
                    // it runs out playMusic(16, false) is called.
                    if (delayTimer > 0 && isHoldingKey && (delayTimer -= frameDelta) <= 0) {

                        delayTimer = 0;
                        playMusic(16, false);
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

                            currentLine = resolveText(textId);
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

                                    startSound(19);

                                    activeIndex--;
                                    currentPage.select(itemOrder[activeIndex]);

                                    if (hasMoreOptions) {

                                        String text = resolveText(itemIds[itemOrder[activeIndex]]);

                                        String wrapped = wrapLines(sprites[23], text, 120);
                                        sprites[23].setText(wrapped);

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

                                    startSound(19);

                                    activeIndex++;
                                    currentPage.select(itemOrder[activeIndex]);

                                    // Scrolling down uses the height of the option just left,
                                    // which is the one scrolling out above.
                                    if (hasMoreOptions) {

                                        String text = resolveText(itemIds[itemOrder[activeIndex - 1]]);
                                        String wrapped = wrapLines(sprites[23], text, 120);

                                        sprites[23].setText(wrapped);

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
                            Actor2.energyValue = Actor2.energyMin;
                            
                            bonusRound = true;
                            prepareBonusRound();

                            changeState(8);
                        }
                    } else {

                        // A message has been selected
                        if (currentLine != historyLines[0]) {

                            startSound(19);

                            if (reviewing) {
                                itemFlags = 0;
                            }

                            // The speaker code sets the stored tint: 99 gives 0, -999 keeps -999,
                            // and any other value gives 1.
                            int speakerCode = currentPage.getCacheValue(23, Actor2.targetId);

                            boolean marked = itemFlags == 0 || menuMode == 2;

                            // When reviewing in menuMode 2, only the text of the newest entry is
                            // replaced and nothing is shifted.
                            boolean replaceNewest = reviewing && menuMode == 2;

                            if (replaceNewest) {
                                historyLines[0] = currentLine;
                            } else {

                                // Push the line onto the front of the history
                                String[] newLines = new String[10];
                                int[][] newValues = new int[10][2];

                                newLines[0] = currentLine;
                                int tint = -999;
                                if (speakerCode == 99) {
                                    tint = 0;
                                } else if (speakerCode != -999) {
                                    tint = 1;
                                }

                                newValues[0][0] = tint;
                                newValues[0][1] = marked ? 1 : 0;

                                int n = 0;
                                while (n < 9 && historyLines[n] != null) {
                                    newLines[n + 1] = historyLines[n];
                                    newValues[n + 1][0] = choiceValues[n][0];
                                    newValues[n + 1][1] = choiceValues[n][1];
                                    n++;
                                }

                                historyLines = newLines;
                                choiceValues = newValues;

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

                                startSound(18);
                                failCount++;
                                coinLabel = resolveText(randomTextId(425, 427));
                            } else {

                                int qty = currentPage.getOptionCount();
                                for (int option = 0; option < qty; option++) {

                                    if (counts[itemOrder[activeIndex]] == 0) {

                                        coinLabel = "";
                                    } else if (counts[option] > counts[itemOrder[activeIndex]]) {

                                        startSound(28);
                                        otherCount++;
                                        coinLabel = resolveText(randomTextId(423, 424));
                                        break;

                                    } else if (option == qty - 1) {

                                        startSound(28);
                                        errorCount++;
                                        coinLabel = resolveText(randomTextId(428, 431));
                                    }
                                }
                            }

                            // Committing a choice resets coinLabelTime, waits 500 ms in mode 3, ends
                            // reviewing and hands the option to currentPage.choose.
                            coinLabelTime = 0;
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

                        // The line intro runs for 400 ms. At the end, latchedAnswer is recomputed once
                        // from the speaker.
                        if ((menuAnim += frameDelta) > 400) {

                            menuAnim = 400;
                            latchedAnswer = currentPage.getCacheValue(23, Actor2.targetId);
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
                            listTop = 119;

                            listReady = false;

                            activeIndex = 0;
                            menuAnim = 0;

                            actionPending = true;
                            actionDone = true;
                        }

                    } else if (menuMode == 2) {

                        if ((menuAnim += frameDelta) > 400) {

                            menuAnim = 400;
                            latchedAnswer = currentPage.getCacheValue(23, Actor2.targetId);
                        }

                        buttons[2].update(frameDelta);

                        if ((fadeTimer -= frameDelta) < 0) {
                            fadeTimer = 0;
                        }

                        // Eases listTop toward scrollTarget while the list is taller than the
                        // window.
                        if (hasMoreOptions && listTop != scrollTarget) {

                            if ((animTimer += frameDelta) > 1000) {
                                animTimer = 1000;
                            }

                            // Scroll towards the selected item
                            final int sign = (scrollTarget - listTop < 0) ? -1 : 1;

                            // fraction is animTimer scaled to 0..256; for example 500 ms gives 128.
                            // The step is the remaining gap times that factor passed through
                            // fromFixed. A step that rounds to 0 still moves 1 px, so the scroll
                            // always ends.
                            int fraction = (animTimer << 8) / 1000;

                            int step = fraction * (scrollTarget - listTop);
                            step = fromFixed(step);

                            if (step != 0) {
                                listTop += step;
                            } else {
                                listTop += sign;
                            }

                            // Stop on overshoot
                            if (sign != ((scrollTarget - listTop < 0) ? -1 : 1)) {
                                listTop = scrollTarget;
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

                        boolean advanced = currentPage.advance();

                        // The page has no more text and no options, so the conversation ends. It
                        // either waits to exit, loads a result page, or starts the bonus minigame.
                        if (exitPending || (!advanced && currentPage.getOptionCount() <= 0)) {

                            if (isHoldingKey && !advanced || exitPending) {

                                exitPending = true;

                                if (animTick >= 1000) {

                                    // The slot is awarded when gestureProgress reaches gestureMax,
                                    // or passes half of it with at least one hit. With gestureMax
                                    // 100, 60 with a hit qualifies but 40 does not.
                                    if (cursorIndex != -1 && (Actor2.energyValue >= Actor2.energyMax || (Actor2.barValue > 0 && Actor2.energyValue > Actor2.energyMax >> 1))) {

                                        if (handleMenuInput(false, false) == 3) {

                                            startSound(39);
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
                                if (Actor2.energyValue < Actor2.energyMin) {
                                    currentPage.resumeIndex = baseIndex + 1;
                                } else if (Actor2.energyValue >= Actor2.energyMax) {
                                    currentPage.resumeIndex = baseIndex + 2;
                                } else if (Actor2.barValue > 0) {
                                    currentPage.resumeIndex = baseIndex + 3;
                                } else {
                                    currentPage.resumeIndex = baseIndex + 4;
                                }

                                currentPage.enterLabel(currentPage.resumeIndex);

                                // If the loaded page is not ready on its own, it is advanced once
                                // so that getTextId has an entry to show.
                                if (!currentPage.advance()) {
                                    currentPage.advance();
                                }

                                currentText = resolveText(currentPage.getTextId());
                                delayTimer = 700;

                            } else {
                                bonusRound = true;
                                changeState(8);
                            }

                        } else {

                            // In the line modes, the page steps to its next entry when needed, and
                            // that text becomes both currentText and currentLine.
                            if (menuMode == 0 || menuMode == 3) {

                                if (!advanced) {
                                    currentPage.advance();
                                }

                                currentText = resolveText(currentPage.getTextId());
                                currentLine = currentText;

                            } else if (menuMode == 2 || menuMode == 1) {

                                // Rebuilds the option list: ids from column 4, an identity order,
                                // and the total wrapped height with 1 px gaps.
                                itemIds = currentPage.getColumn(4);

                                int optionCount;

                                if ((optionCount = currentPage.getOptionCount()) > 0) {

                                    itemOrder = new int[optionCount];
                                    for (int t = 0; t < optionCount; t++) {
                                        itemOrder[t] = t;
                                    }
                                }

                                textHeight = 0;

                                for (int o = 0; o < optionCount; o++) {

                                    String text = resolveText(itemIds[itemOrder[o]]);
                                    String wrapped = wrapLines(sprites[23], text, 120);
                                    sprites[23].setText(wrapped);

                                    textHeight += Sprite.getTextHeight();

                                    if (o != optionCount - 1) {
                                        textHeight++;
                                    }
                                }

                                // A list that fits the 70 px window is centred. With textHeight
                                // 40, listTop moves down by (70 - 40) >> 1 = 15.
                                if (119 + textHeight > 189) {

                                    hasMoreOptions = true;

                                } else {
                                    // Center the text
                                    hasMoreOptions = false;
                                    listTop += (70 - textHeight) >> 1;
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
                    if (oldMenuMode != menuMode || oldActiveIndex != activeIndex || menuAnim < 400 || coinLabelTime < 6000) {
                        needsRedraw = true;
                    }

                    Actor2.updateEnergy();
                    Actor2.updateCharge();

                    cursorDirty = false;
                    break;

                case 8:

                    // The round's meter is the one the HUD bar draws and the outcome reads.
                    Actor2.energyValue = bonusMeterX;
                    if (updateMinigame()) {

                        if (Actor2.energyValue < Actor2.energyMin && isMenuOpen) {
                            changeState(7);
                        } else {
                            changeState(0);
                        }
                    }

                    break;
            }

            Actor2.moveCamera();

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

                    queueTrigger(keyId, true);
                }
            }

            inItemMenu = false;

            // On every tenth frame the area's ids are preloaded once, and areaPreloaded stops any
            // repeat until it is cleared.
            if (frameCount % 10 == 9) {

                if (!areaPreloaded) {

                    areaPreloaded = true;

                    int i = 0;
                    for (; i < gridWidths[areaIndex]; i++) {
                        Actor.preload(i);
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
                                Actor2.drawAll();
                            }

                            gr.setColor(0);

                            fillRectOnScreen(0, 139, 128, 10);

                            if ((System.currentTimeMillis() & 512) != 0) {
                                drawText(23, 0, resolveText(439), (screenWidth >> 1) + 1, 142, 17);
                                drawText(23, 4, resolveText(439), screenWidth >> 1, 141, 17);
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
                                Actor2.drawAll();
                            }
                        } else {
                            Actor2.drawAll();
                        }

                        if (promptShown) {

                            // buttons[9] is drawn 130 px above the player, and the text beneath it
                            // is outlined.
                            buttons[9].setPosition(player2.screenX, player2.screenY - 130);
                            buttons[9].draw();

                            // Outlined blinking text
                            if ((System.currentTimeMillis() & 512) != 0) {
                                drawText(23, 0, resolveText(439), 62, 139, 17);
                                drawText(23, 0, resolveText(439), 66, 139, 17);

                                drawText(23, 0, resolveText(439), 64, 137, 17);
                                drawText(23, 0, resolveText(439), 64, 141, 17);

                                // The four copies offset by 2 px in colour 0 form the outline, and
                                // colour 4 is drawn on top.
                                drawText(23, 4, resolveText(439), 64, 139, 17);
                            }
                        }

                        if (cursorDirty) {
                            buttons[17].draw();
                        }

                        // buttons[26] is shown only in free world play while player2 has nameId 0
                        // and bonusUnlocked is set.
                        if (bonusUnlocked && busyFlag == 0 && player2.subKind == 0) {
                            buttons[26].draw();
                        }

                        if (drawOverlay && !overlaySuppressed) {

                            // Black bar
                            gr.setColor(0);
                            fillRectOnScreen(0, 139, 128, 10);

                            if ((System.currentTimeMillis() & 512) != 0) {
                                drawText(23, 0, resolveText(439), (screenWidth >> 1) + 1, 142, 17);
                                drawText(23, 4, resolveText(439), screenWidth >> 1, 141, 17);
                            }
                        }

                        break;

                    case 1:

                        // The world is repainted only when this or the previous update asked for
                        // it. Otherwise only the bottom prompt strip is refreshed.
                        if (actionPending || actionDone) {

                            Actor2.drawAll();

                        } else {

                            gr.setColor(0);
                            fillRectOnScreen(0, 139, 128, 10);

                            if ((System.currentTimeMillis() & 512) != 0 && !isPreviewing) {
                                drawText(23, 0, resolveText(439), (screenWidth >> 1) + 1, 142, 17);
                                drawText(23, 4, resolveText(439), screenWidth >> 1, 141, 17);
                            }
                        }

                        // Speakers whose kind is not 2, with no focus override, get the bottom
                        // panel. Others get a speech bubble over their head.
                        if (currentDisplay.type != 2 && focusIndex == -1) {

                            int nameId = currentDisplay.subKind;
                            int aType = currentDisplay.type;

                            String wrappedText = wrapLines(sprites[23], currentText, 114);
                            sprites[23].setText(wrappedText);

                            // The panel height is the wrapped text height plus one line. Its top
                            // sits that far above lineBottom, with one more line and 2 px for the
                            // name row.
                            int panelHeight = Sprite.getTextHeight() + sprites[23].getHeight();
                            int boxTop = lineBottom - panelHeight - sprites[23].getHeight() - 2;

                            if (pageState == 2 && aType != 10) {

                                // Names are text ids offset by 258. Text 438 is appended after a
                                // space when it exists.
                                String conversationName = resolveText(nameId + 258);

                                String tapHint = resolveText(438);
                                if (tapHint != null) {
                                    conversationName = new StringBuffer().append(conversationName).append(" ").append(tapHint).toString();
                                }

                                gr.setColor(0);
                                fillRectOnScreen(0, boxTop, 128, 149 - boxTop);

                                drawText(25, 4, conversationName, 1, boxTop + 2, 20);
                            }

                            if (currentText != null && pageState == 2) {

                                int rows = pageLineCount;
                                short listLength = lineBreaks[0];
                                int firstVisible;
                                // Limits the count to the entries left on this page. With
                                // listLength 7, pageLineCount 3 and textPageIndex 2, the first visible
                                // entry is 6, so rows becomes 1.
                                if ((firstVisible = textPageIndex * pageLineCount) + rows > listLength) {
                                    rows = listLength - firstVisible;
                                }

                                int cursorY;
                                final int rowHeight = (fontHeight + charWidth);
                                if (layoutMode != 1 || !hasMoreOptions) {
                                    // Centres the rows around y 120. With rowHeight 10 and rows 3, cursorY
                                    // is 120 - (10 + 5) = 105.
                                    cursorY = 120 - ((rowHeight * (rows - 1) >> 1) + (rowHeight >> 1));
                                } else {
                                    cursorY = listTop;
                                    rows = pageLineCount;
                                }

                                // Make sure bar doesn't extend beyond screen bottom
                                int overflow;
                                // With the values above, 105 + 30 + 4 - 10 - 130 = -1, so nothing
                                // shifts. A positive result moves the rows up by that amount.
                                if ((overflow = cursorY + ((rowHeight * rows) + 4 - 10) - 130) > 0) {
                                    cursorY -= overflow;
                                }

                                drawOptionRow(aType == 1 ? 0 : 1, panelHeight, lineBottom - panelHeight, false);

                                // Shifts the rows down by 4 px per row minus 6: with 3 rows, 105
                                // becomes 111.
                                cursorY += (rows << 2) - 6;

                                setClipRect(0, boxTop, 128, 149 - boxTop);

                                // barSide picks which of the two bars is highlighted. The
                                // highlight appears only after menuAnim reaches a non-negative
                                // highlightMin.
                                if (layoutMode == 1) {

                                    gr.setColor(8836863);
                                    rowFrameWidth = 120;

                                    if (barSide == 0) {
                                        if (menuAnim >= highlightMin && highlightMin >= 0) {
                                            fillRectOnScreen(6, cursorY, 120, barHeightA);
                                        }

                                        sprites[11].draw(gr, 5, 305, cursorY + 7, 0);
                                        sprites[11].draw(gr, 6, 305, cursorY + barHeightA + 7, 0);
                                    } else {

                                        if (menuAnim >= highlightMin && highlightMin >= 0) {
                                            fillRectOnScreen(6, cursorY + barHeightA, 120, barHeightB);
                                        }

                                        sprites[11].draw(gr, 6, 305, cursorY + 7, 0);
                                        sprites[11].draw(gr, 5, 305, cursorY + barHeightA + 7, 0);
                                    }
                                }

                                sprites[23].setFrame(0);
                                sprites[23].drawString(gr, wrappedText, textLeft, lineBottom - (panelHeight >> 1) + 1, 18);

                                setClipRect(0, 0, 128, 149);

                                // On stateId 14 a blinking prompt is added below the panel.
                                if (stateId == 14 && (System.currentTimeMillis() & 512) != 0)
                                {
                                    drawText(23, 0, resolveText(439), 64, 139, 17);
                                    drawText(23, 4, resolveText(439), 64, 141, 17);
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

                            String speakerName;
                            if (focusIndex != -1) {
                                // The bubble names the focused character when focusIndex is set,
                                // otherwise the current speaker.
                                speakerName = resolveText(258 + focusIndex);
                            } else {
                                speakerName = resolveText(258 + currentDisplay.subKind);
                            }

                            // Speech bubble over the speaker
                            drawDialogBox(new StringBuffer().append("").append(speakerName).append(":\n").append(currentText).toString(),
                                    currentDisplay.screenX, currentDisplay.screenY - 2, 1);

                            gr.setColor(0);
                            fillRectOnScreen(0, 139, 128, 10);

                            if ((System.currentTimeMillis() & 512) != 0 && !isPreviewing) {
                                drawText(23, 0, resolveText(439), (screenWidth >> 1) + 1, 142, 17);
                                drawText(23, 4, resolveText(439), screenWidth >> 1, 141, 17);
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

                        Actor2.drawAll();
                        setClipRect(0, 0, 128, 149);

                        break;

                    case 6:

                        Actor2.drawAll();

                        break;

                    case 7:

                        // A full repaint draws the menu and, when the world also changed, the
                        // world beneath it. Both flags are then cleared.
                        if (actionPending) {

                            if (actionDone) {
                                Actor2.drawAll();
                            }

                            drawMenuScreen();

                            if (isHoldingKey && animTick >= 1000) {

                                // Uses the same award condition as the update, so the slot panel
                                // shows while the exit delay runs.
                                if (cursorIndex != -1 && (Actor2.energyValue >= Actor2.energyMax || (Actor2.barValue > 0 && Actor2.energyValue > Actor2.energyMax >> 1)))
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
                                drawText(23, 4, resolveText(439), 64, 139, 17);
                            }
                        }

                        break;

                    case 8:

                        Actor2.drawAll();

                        if (!drawPending) {
                            // showBonusMessage gets -1 in bonus runs that came from the menu or that
                            // reached gestureMin, and 541 otherwise.
                            showBonusMessage(bonusRound && !isMenuOpen || Actor2.energyValue >= Actor2.energyMin ? -1 : 541, -1, -1, -1);
                        } else {
                            showDialog("This menu is still under construction", "Visage Tome");
                        }

                        break;
                }


                // flags[8] is cleared whenever play is outside free world mode, so the overlay
                // tied to it cannot stay on.
                if (player2.attrs[8] > 0 && (gameState != 0 || busyFlag == 1)) {
                    player2.attrs[8] = 0;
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
                    switch (letterboxPhase) {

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
                                title = resolveText(446);
                                body = new StringBuffer().append(resolveText(567)).append(resolveText(actionQueue[0][2])).toString();
                                detail = resolveText(actionQueue[0][3]);
                                break;
                            }
                            case 0: {
                                title = resolveText(565);
                                body = new StringBuffer().append(resolveText(567)).append(resolveText(actionQueue[0][2])).toString();
                                detail = resolveText(actionQueue[0][3]);
                                break;
                            }
                            case 1: {
                                title = resolveText(566);
                                body = new StringBuffer().append(resolveText(567)).append(resolveText(actionQueue[0][2])).toString();
                                detail = resolveText(actionQueue[0][3]);
                                break;
                            }
                            case 2: {
                                title = resolveText(558);
                                body = new StringBuffer().append(resolveText(actionQueue[0][2])).append(resolveText(559)).append(resolveText(actionQueue[0][1])).toString();
                                detail = "";
                                break;
                            }
                            case 3: {
                                title = resolveText(561);
                                body = new StringBuffer().append(resolveText(actionQueue[0][2])).append(resolveText(562)).toString();
                                detail = "";
                                break;
                            }
                            case 4: {
                                title = resolveText(568);
                                body = resolveText(actionQueue[0][1]);
                                detail = new StringBuffer().append(resolveText(569)).append(resolveText(actionQueue[0][2])).toString();
                                break;
                            }
                            case 5: {
                                title = resolveText(573);
                                body = new StringBuffer().append(resolveText(574)).append(resolveText(actionQueue[0][1])).toString();
                                detail = "";
                                break;
                            }
                        }

                        // Height is 4 px plus the body and detail heights measured at wrap width
                        // 60, although both are drawn at width 93.
                        if (body != null) {
                            String wrapped = wrapLines(sprites[23], body, 60);
                            sprites[23].setText(wrapped);
                            buttonHeight = 4 + Sprite.getTextHeight();
                        }

                        if (detail != null) {

                            // Detail longer than 50 characters is cut to its first 50 followed by
                            // "...", so it is at most 53 characters.
                            if (detail.length() > 50) {
                                detail = new StringBuffer().append(detail.substring(0, 50)).append("...").toString();
                            }

                            String wrapped = wrapLines(sprites[23], detail, 60);
                            sprites[23].setText(wrapped);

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

                            sprites[23].setText(label);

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
                    if (player2.subKind == 0 && gameState == 0 && busyFlag == 0 && areaIndex != 3 && areaIndex != 4 && !stateChangePending && !effectsOff) {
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

                if (player2.attrs[8] == 1 || ((overlayMask & 4) != 0)) {

                    buttons[23].setAnimation(23, -1);
                    buttons[23].setPosition(0, 0);
                    buttons[23].draw();

                    // Show how far the player is from the target
                    if (targetX != -1 && targetY != -1) {

                        int dist = Actor2.distance(fromFixed(player2.x), fromFixed(player2.y), targetX, targetY);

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

                // The current script command draws its overlay (box, message, menu) on top.
                drawScriptCommand();
            }
        }
        
        if (phase == 4) {
            inputActive = false;
        }
        
        if (phase == 5) {
            // When PlayerHolder.player reports state 400, resumeMusic is set so that the remembered
            // menu is re-applied after this step.
            if (PlayerHolder.player != null && PlayerHolder.player.getState() == 400) {
                resumeMusic = true;
            }

            isPreviewing = true;
            Actor.stopAll();
            inputActive = true;
            Actor2.resetAll();

            // Opens state 11 unless the conversation menu is reviewing in menuMode 2, matching the
            // pause rule in phase 1.
            if (gameState != 7 || !reviewing || menuMode != 2) {
                requestState(11);
            }
        }
    }

/*
 * Runs the game's fixed-rate loop on its own thread and routes each phase of the current screen to
 * per-screen handlers, which all share the static fields below. Each pass of run() repaints and
 * then handles any pending screen switch, sending leave to the old screen and enter to the new
 * one. It then sends input either to an open yes/no dialog or to the current screen's update,
 * ticks every actor, and sleeps to keep about frameDelay ms per frame. The constructor must run
 * before initialize; shutdown or any exception ends the loop and destroys the MIDlet. hideNotify
 * and showNotify pause and resume the loop around system interruptions.
 */
    private static boolean auxFlag;
    private static boolean lockFlag;
    private static boolean holdFlag;
    private static boolean waitFlag;
    private static boolean idleFlag;
    private static int[][] intGrid;
    private static int[] lookupTable;
    private static boolean fullRedraw;
    public static int statusValue;
    static Actor2 otherActor;
    static int tickValue;
    private static boolean menuPending;
    private static int delayCount;
    private static boolean canDraw;
    private static boolean inSession;
    private static boolean directLaunch;
    private static boolean menuClosed;
    private long gcNow;
    private static boolean newGame;
    private Image offscreenImage;
    // The portal panel that state 43 (the capture screen) shows and feeds keys to.
    private static Ui ui = new Ui();
    private static long nowMillis;
    private long lastTick;
    /**
     * -1 paces frames with frameDelay, 0 only yields between frames, and a positive value sleeps
     * that many ms each frame.
     */
    private static int sleepOverride = -1;
    private static long lastFrameTime;

	/**
	 * Maps an Integer key code, made positive, to an Integer action index; getKeyMapping checks it
	 * before defaultKeyMap.
	 */
    /**
     * Maps key codes to the action numbers the handlers test; entries are filled in the
     * constructor.
     */
    private static Hashtable keyMap;
    private static Hashtable defaultKeyMap;
    private static byte[][] dataTables;
    
    // Screen handlers take a phase: 0 enter, 1 update, 2 paint, 3 leave, 4 shown, 5 hidden.
    private static void handleMainMenu(final int n) {
        if (n == 0) {
            GameEngine.canDraw = true;
            GameEngine.fullRedraw = true;
            startList(GameEngine.fillSlots, 4);
            GameEngine.menuPending = false;
            GameEngine.buttons[44].setAnimation(48, -1);
            GameEngine.buttons[43].setAnimation(49, -1);
            GameEngine.buttons[45].setAnimation(51, -1);
            GameEngine.buttons[41].setAnimation(50, -1);
            GameEngine.buttons[43].setPosition(64, 137);
            GameEngine.buttons[19].setAnimation(41, -1);
            // A cursor left on index 1 is moved back to index 0 on entry.
            if (GameEngine.mainMenuCursor == 1) {
                GameEngine.mainMenuCursor = 0;
            }
            // The visible row count is min(listRowCount, 4): listRowCount 6 shows 4 rows, listRowCount 2
            // shows 2. Rows sit at y = 45 + 25*row, that is 45, 70, 95 and 120.
            for (int i = 0; i < (GameEngine.listRowCount >= 4 ? 4 : GameEngine.listRowCount); ++i) {
                GameEngine.buttons[GameEngine.slotIndices[i]] = null;
            }
            for (int j = 0; j < (GameEngine.listRowCount >= 4 ? 4 : GameEngine.listRowCount); ++j) {
                GameEngine.buttons[GameEngine.slotIndices[j]] = new Actor(GameEngine.sprites[22], 64, 45 + j * 25);
            }
            // Three more actors placed at the coordinate pairs held in buttonPos[0..5].
            GameEngine.buttons[31] = new Actor(GameEngine.sprites[22], GameEngine.buttonPos[0], GameEngine.buttonPos[1]);
            GameEngine.buttons[38] = new Actor(GameEngine.sprites[22], GameEngine.buttonPos[2], GameEngine.buttonPos[3]);
            GameEngine.buttons[34] = new Actor(GameEngine.sprites[22], GameEngine.buttonPos[4], GameEngine.buttonPos[5]);
            for (int k = 0; k < (GameEngine.listRowCount >= 4 ? 4 : GameEngine.listRowCount); ++k) {
                GameEngine.buttons[GameEngine.slotIndices[k]].setPosition(64, 45 + k * 25);
            }
            for (int l = 0; l < (GameEngine.listRowCount >= 4 ? 4 : GameEngine.listRowCount); ++l) {
                GameEngine.buttons[GameEngine.slotIndices[l]].setAnimation(2, -1);
            }
            // The soft key setup depends on whether a session is active.
            if (GameEngine.inSession) {
                setSoftKeys(-1, -1, false);
            }
            else {
                setSoftKeys(-1, 0, false);
            }
            GameEngine.menuClosed = false;
        }
        if (n == 3) {
            GameEngine.buttons[43].setAnimation(43, -1);
            GameEngine.buttons[44].setAnimation(44, -1);
        }
        if (n == 1) {
            handleTransition();
            GameEngine.buttons[43].update(GameEngine.frameDelta);
            GameEngine.buttons[44].update(GameEngine.frameDelta);
            GameEngine.buttons[45].update(GameEngine.frameDelta);
            GameEngine.buttons[41].update(GameEngine.frameDelta);
            // Cleared every update so no earlier request survives this frame.
            GameEngine.pendingNext = -1;
            // canContinue is set by showNotify and by leaving the capture screen, so playMusic(17,
            // true) runs once on the first update after either.
            if (GameEngine.canContinue) {
                playMusic(17, true);
                GameEngine.canContinue = false;
            }
            // During a session with the ui enabled, only a held select key (5 or 11) is handled.
            // It ends the session, saves decodeBuffer when hasVampireSave is set, and schedules
            // state 43 through mode 4.
            if (GameEngine.inSession && ui.isEnabled()) {
                if (isHeldPrev(5) || isHeldPrev(11)) {
                    Actor.stopAll();
                    GameEngine.flagEnabled = true;
                    resetState2();
                    if (GameEngine.hasVampireSave) {
                        writeRecord("VAMP23", GameEngine.decodeBuffer);
                    }
                    GameEngine.mode = 4;
                    GameEngine.nextState = 43;
                    startSound(39);
                    GameEngine.inSession = false;
                    GameEngine.menuClosed = true;
                }
            }
            else {
                // dialogAnswered means a dialog just closed. Dialog 39 confirmed (phase 1) sets runState to
                // -1, which ends run()'s loop and destroys the MIDlet. Dialog 42 confirmed resets
                // the session and the state.
                if (GameEngine.dialogAnswered) {
                    GameEngine.dialogAnswered = false;
                    GameEngine.menuStep = 0;
                    GameEngine.menuDirection = 1;
                    if (GameEngine.dialogId == 39 && GameEngine.dialogPhase == 1) {
                        startSound(39);
                        GameEngine.runState = -1;
                        return;
                    }
                    if (GameEngine.dialogId == 42 && GameEngine.dialogPhase == 1) {
                        startSound(39);
                        // delayCount drops by one on each paint pass; when it reaches 0 the paint
                        // pass sets canDraw.
                        GameEngine.delayCount = 3;
                        resetSession();
                        resetState();
                        return;
                    }
                }
                else if (!isHeldPrev(11) && !isHeldPrev(5)) {
                    if (GameEngine.mainMenuCursor < 10) {
                        for (int row = 0; row < (GameEngine.listRowCount >= 4 ? 4 : GameEngine.listRowCount); ++row) {
                            if (row + GameEngine.mainMenuTop == GameEngine.mainMenuCursor) {
                                GameEngine.buttons[GameEngine.slotIndices[row]].setAnimation(3, -1);
                            }
                            else {
                                GameEngine.buttons[GameEngine.slotIndices[row]].setAnimation(2, -1);
                            }
                        }
                    }
                    else {
                        GameEngine.buttons[GameEngine.slotIndices[3]].setAnimation(2, -1);
                    }
                }
                else {
                    // A held select key acts on the cursor's item straight away: 66 and 63 stop
                    // all actors, and 63 also saves once, guarded by flagEnabled.
                    switch (GameEngine.listRows[GameEngine.mainMenuCursor]) {
                        case 66: {
                            Actor.stopAll();
                            break;
                        }
                        case 63: {
                            Actor.stopAll();
                            if (!GameEngine.flagEnabled) {
                                GameEngine.flagEnabled = true;
                                resetState2();
                                if (GameEngine.hasVampireSave) {
                                    writeRecord("VAMP23", GameEngine.decodeBuffer);
                                }
                                break;
                            }
                            break;
                        }
                    }
                }
                // A select press (5, 11 or 18) runs the cursor item's action. Item codes also
                // serve as text ids, since the paint pass labels each row with resolveText of its
                // code.
                final int action = getPressedAction();
                if (action == 5 || action == 11 || action == 18) {
                    switch (GameEngine.listRows[GameEngine.mainMenuCursor]) {
                        case 63: {
                            Actor.stopAll();
                            if (!GameEngine.flagEnabled) {
                                GameEngine.flagEnabled = true;
                                resetState2();
                                if (GameEngine.hasVampireSave) {
                                    writeRecord("VAMP23", GameEngine.decodeBuffer);
                                }
                            }
                            GameEngine.mode = 4;
                            GameEngine.nextState = 43;
                            break;
                        }
                        case 66: {
                            GameEngine.directLaunch = true;
                            GameEngine.mode = 4;
                            GameEngine.nextState = 43;
                            break;
                        }
                        case 68: {
                            startSound(39);
                            requestState(8);
                            break;
                        }
                        case 71: {
                            startSound(39);
                            requestState(15);
                            break;
                        }
                        case 62: {
                            // This case only acts when no dialog is open. With saveExists set it
                            // opens the dialog with status 42 through mode 2; otherwise it resets
                            // the state.
                            if (!GameEngine.dialogActive) {
                                if (GameEngine.saveExists) {
                                    GameEngine.mode = 2;
                                    setStatusId(42);
                                    GameEngine.dialogActive = true;
                                    break;
                                }
                                resetState();
                                break;
                            }
                            break;
                        }
                        case 73: {
                            startSound(39);
                            GameEngine.mode = 2;
                            setStatusId(39);
                            break;
                        }
                        case 106: {
                            startSound(39);
                            resetState();
                            break;
                        }
                        // Starts a new game: state 14 through mode 1 with gameLoadSteps as the
                        // active code, no other actor, and freshly reset and reloaded settings.
                        case 83: {
                            startSound(39);
                            GameEngine.mode = 1;
                            GameEngine.nextState = 14;
                            GameEngine.activeCode = GameEngine.gameLoadSteps;
                            GameEngine.otherActor = null;
                            GameEngine.newGame = true;
                            // the load's step 142 restores the saved game while restoreOnLoad is set
                            GameEngine.restoreOnLoad = GameEngine.newGame;
                            GameEngine.sessionActive = false;
                            resetGameState();
                            loadSettings();
                            break;
                        }
                    }
                }
                else if (action == 1 || action == 8) {
                    if (GameEngine.mainMenuCursor != 0) {
                        if (GameEngine.mainMenuCursor > 0) {
                            --GameEngine.mainMenuCursor;
                        }
                        else {
                            GameEngine.mainMenuCursor = 10;
                        }
                    }
                    if (GameEngine.mainMenuCursor >= 3 && GameEngine.mainMenuCursor < GameEngine.listRowCount - 1) {
                        --GameEngine.mainMenuTop;
                    }
                }
                else if ((action == 2 || action == 14) && GameEngine.mainMenuCursor < GameEngine.listRowCount - 1) {
                    ++GameEngine.mainMenuCursor;
                    if (GameEngine.mainMenuCursor >= 4 && GameEngine.mainMenuCursor < GameEngine.listRowCount) {
                        ++GameEngine.mainMenuTop;
                    }
                }
            }
            // Input is cleared after processing so each press acts for only one frame.
            clearInput();
            for (int row = 0; row < (GameEngine.listRowCount >= 4 ? 4 : GameEngine.listRowCount); ++row) {
                GameEngine.buttons[GameEngine.slotIndices[row]].update(GameEngine.frameDelta);
            }
        }
        if (n == 2) {
            if (GameEngine.canDraw) {
                // A full redraw clips to the whole screen; otherwise the clip skips the header
                // strip, which is the height of sprite 10's frame 0.
                if (GameEngine.fullRedraw) {
                    setClipRect(0, 0, 128, 149);
                }
                else {
                    setClipRect(0, GameEngine.sprites[10].heightOf(0), 128, 149 - GameEngine.sprites[10].heightOf(0));
                }
                GameEngine.graphics.setColor(0);
                fillRectOnScreen(0, 0, 128, 149);
                // While menuClosed is set and the ui is enabled, the screen is only cleared to
                // black.
                if (ui.isEnabled() && GameEngine.menuClosed) {
                    return;
                }
                if (GameEngine.fullRedraw) {
                    GameEngine.sprites[10].draw(GameEngine.graphics, 0, 0, 0, 3);
                }
                // During a session a message box takes the place of the list, and fullRedraw stays
                // set until the list is drawn again.
                if (GameEngine.inSession && ui.isEnabled()) {
                    showMessage(resolveText(112), null, null);
                    return;
                }
                GameEngine.fullRedraw = false;
                for (int row = 0; row < (GameEngine.listRowCount >= 4 ? 4 : GameEngine.listRowCount); ++row) {
                    GameEngine.buttons[GameEngine.slotIndices[row]].draw();
                }
                // Labels items mainMenuTop to mainMenuTop+3, or up to listRowCount-1 when there are
                // fewer than four. Items 63 and 66 use style 3 and the others style 4; item 63
                // also stores its 1-based index in frameSkip.
                for (int textPageIndex = GameEngine.mainMenuTop; textPageIndex < (GameEngine.listRowCount >= 4 ? (4 + GameEngine.mainMenuTop) : GameEngine.listRowCount); ++textPageIndex) {
                    String text = wrapLines(GameEngine.sprites[25], resolveText(GameEngine.listRows[textPageIndex]), 128);
                    int colorIndex;
                    if (GameEngine.listRows[textPageIndex] == 63) {
                        GameEngine.frameSkip = (short)(textPageIndex + 1);
                        colorIndex = 3;
                    }
                    else if (GameEngine.listRows[textPageIndex] == 66) {
                        colorIndex = 3;
                    }
                    else {
                        colorIndex = 4;
                    }
                    drawText(25, colorIndex, text, 64, 45 + (textPageIndex - GameEngine.mainMenuTop) * 25, 3);
                }
                // Bit 0x200 of the clock flips every 512 ms, so the icon blinks. It is drawn only
                // while item 63's row (frameSkip - mainMenuTop) is 1..4, at y = 45 + row*25 - 30:
                // item 63 at index 0 with no scroll gives y 40.
                if (ui.isEnabled() && !GameEngine.flagEnabled && (System.currentTimeMillis() & 0x200L) != 0x0L && GameEngine.frameSkip - GameEngine.mainMenuTop <= 4 && GameEngine.frameSkip - GameEngine.mainMenuTop > 0) {
                    drawImageSafe(GameEngine.images[1], 103, 45 + (GameEngine.frameSkip - GameEngine.mainMenuTop) * 25 - 30, 20);
                }
                // Actor 43 is drawn only while items remain below the cursor.
                if (GameEngine.mainMenuCursor < GameEngine.listRowCount - 1) {
                    setClipRect(0, 0, 128, 149);
                    GameEngine.buttons[43].draw();
                }
                // Actor 44 is drawn at y 20 once the cursor has left index 0. At index 0 its
                // frame-sized rectangle, centred on (64, 25), is painted black instead.
                if (GameEngine.mainMenuCursor > 0) {
                    GameEngine.buttons[44].setPosition(64, 20);
                    GameEngine.buttons[44].draw();
                }
                else if (GameEngine.mainMenuCursor == 0) {
                    setClipRect(0, 0, 128, 149);
                    GameEngine.graphics.setColor(0);
                    fillRectOnScreen(64 - (GameEngine.buttons[44].getSprite().widthOf(GameEngine.buttons[44].getFrame()) >> 1), 25 - (GameEngine.buttons[44].getSprite().heightOf(GameEngine.buttons[44].getFrame()) >> 1), GameEngine.buttons[44].getSprite().widthOf(GameEngine.buttons[44].getFrame()), GameEngine.buttons[44].getSprite().heightOf(GameEngine.buttons[44].getFrame()));
                }
            }
            else {
                // Before canDraw is set, the paint pass only fills the screen with the current
                // colour.
                fillRectOnScreen(0, 0, 128, 149);
            }
            if (GameEngine.delayCount == 0) {
                GameEngine.canDraw = true;
            }
            else {
                --GameEngine.delayCount;
            }
        }
        if (n == 5) {
            Actor.stopAll();
        }
    }
    
    private static void handleOptions(final int n) {
        // Entering preselects row 0 when soundEnabled is set and row 1 otherwise, so the list
        // opens on the current value.
        if (n == 0) {
            setSoftKeys(-1, 0, false);
            startList(GameEngine.confirmMenuItems, 6);
            GameEngine.selectedIndex = (GameEngine.soundEnabled ? 0 : 1);
            GameEngine.needsRedraw = true;
            GameEngine.menuDirection = 1;
            GameEngine.menuStep = 0;
        }
        if (n == 1) {
            handleTransition();
            updateSelection();
            final int action = getPressedAction();
            // Codes are compared on their low 28 bits (mask 0xFFFFFFF). Code 6 turns the option
            // on, 7 turns it off, any other code leaves it unchanged, and every case then requests
            // state 5.
            if (GameEngine.actionPressed || action == 18 || action == 5 || action == 11) {
                GameEngine.actionPressed = false;
                if ((GameEngine.listRows[GameEngine.selectedIndex] & 0xFFFFFFF) == 0x6) {
                    GameEngine.soundEnabled = true;
                }
                else if ((GameEngine.listRows[GameEngine.selectedIndex] & 0xFFFFFFF) == 0x7) {
                    GameEngine.soundEnabled = false;
                }
                requestState(5);
            }
            clearInput();
        }
        if (n == 2) {
            GameEngine.graphics.setColor(0);
            fillRectOnScreen(0, 0, 128, 149);
            // The screen is filled black every paint, but the panel, title and list are redrawn
            // only when needsRedraw is set or after a resume (needsRepaint).
            if (GameEngine.needsRedraw || GameEngine.needsRepaint) {
                clearPanel();
                GameEngine.sprites[25].setFrame(4);
                final String wrapped = GameEngine.sprites[25].wrapText(resolveText(28), 86);
                GameEngine.sprites[25].drawString(GameEngine.graphics, wrapped, 64, 21, 3);
                GameEngine.sprites[25].setFrame(0);
                // The list is drawn at y 74 under this clip, and the clip is then restored to the
                // full 128x149 screen.
                setClipRect(-56, 74, 240, 0);
                drawList(74);
                setClipRect(0, 0, 128, 149);
                GameEngine.needsRedraw = false;
            }
            drawSoftKeys();
        }
    }
    
    private static void handleItemMenu(final int n) {
        if (n == 0) {
            // The list omits items 74 and 91.
            startList(GameEngine.itemMenuList, 6);
            removeItem(74);
            removeItem(91);
            setSoftKeys(2, 0, false);
            GameEngine.menuDirection = 1;
            GameEngine.menuStep = 0;
            GameEngine.needsRedraw = true;
        }
        // Leaving stores the chosen row in savedSelection[2].
        if (n == 3) {
            GameEngine.savedSelection[2] = GameEngine.selectedIndex;
        }
        if (n == 1) {
            handleTransition();
            updateSelection();
            final int action = getPressedAction();
            if (GameEngine.actionPressed || action == 18 || action == 5 || action == 11) {
                // Code 0x45 requests state 40; code 0x1D goes to state 13 through mode 4 with
                // subMode 1, which is the settings case that handles the option. Both set
                // pendingExit.
                if ((GameEngine.listRows[GameEngine.selectedIndex] & 0xFFFFFFF) == 0x45) {
                    startSound(39);
                    requestState(40);
                    GameEngine.pendingExit = true;
                }
                else if ((GameEngine.listRows[GameEngine.selectedIndex] & 0xFFFFFFF) == 0x1D) {
                    startSound(39);
                    GameEngine.mode = 4;
                    GameEngine.nextState = 13;
                    GameEngine.subMode = 1;
                    GameEngine.pendingExit = true;
                }
            }
            else if (pollSoftKeys() == 2 || action == 19) {
                startSound(38);
                GameEngine.mode = 4;
                GameEngine.nextState = 11;
            }
            clearInput();
        }
        if (n == 2 && (GameEngine.needsRedraw || GameEngine.needsRepaint)) {
            GameEngine.graphics.setColor(0);
            fillRectOnScreen(0, 0, 128, 149);
            GameEngine.sprites[25].setFrame(3);
            GameEngine.sprites[25].drawString(GameEngine.graphics, resolveText(68).toUpperCase(), 64, 21, 3);
            GameEngine.sprites[25].setFrame(0);
            setClipRect(-56, 74, 240, 0);
            drawList(74);
            setClipRect(0, 0, 128, 149);
            GameEngine.needsRedraw = false;
        }
    }
    
    private static void handleSettings(final int n) {
        if (n == 0) {
            startList(GameEngine.toggleMenuItems, 6);
            // Only subMode 1 preselects the row that matches soundEnabled; other subModes keep
            // the row set by startList.
            switch (GameEngine.subMode) {
                case 1: {
                    GameEngine.selectedIndex = (GameEngine.soundEnabled ? 0 : 1);
                    break;
                }
            }
            // Keeps the starting row in lastSelected.
            GameEngine.lastSelected = GameEngine.selectedIndex;
            setSoftKeys(2, 0, false);
            GameEngine.menuDirection = 1;
            GameEngine.menuStep = 0;
            GameEngine.needsRedraw = true;
        }
        if (n == 1) {
            handleTransition();
            updateSelection();
            final int action = getPressedAction();
            if (GameEngine.actionPressed || action == 18 || action == 5 || action == 11) {
                GameEngine.needsRedraw = true;
                // Under subMode 1, code 0x22 turns the option on and code 0x23 stops all actors
                // and turns it off. Any confirm, like back, then returns to state 12 through mode
                // 4.
                if ((GameEngine.listRows[GameEngine.selectedIndex] & 0xFFFFFFF) == 0x22) {
                    switch (GameEngine.subMode) {
                        case 1: {
                            GameEngine.soundEnabled = true;
                            startSound(39);
                            break;
                        }
                    }
                }
                else if ((GameEngine.listRows[GameEngine.selectedIndex] & 0xFFFFFFF) == 0x23) {
                    GameEngine.needsRedraw = true;
                    switch (GameEngine.subMode) {
                        case 1: {
                            Actor.stopAll();
                            GameEngine.soundEnabled = false;
                            break;
                        }
                    }
                }
                GameEngine.mode = 4;
                GameEngine.nextState = 12;
            }
            else if (pollSoftKeys() == 2 || action == 19) {
                GameEngine.mode = 4;
                GameEngine.nextState = 12;
            }
            clearInput();
        }
        if (n == 2 && (GameEngine.needsRedraw || GameEngine.needsRepaint)) {
            GameEngine.graphics.setColor(0);
            fillRectOnScreen(0, 0, 128, 149);
            GameEngine.sprites[25].setFrame(3);
            switch (GameEngine.subMode) {
                case 1: {
                    GameEngine.sprites[25].drawString(GameEngine.graphics, resolveText(29).toUpperCase(), 64, 30, 3);
                    break;
                }
            }
            setClipRect(-56, 74, 240, 0);
            GameEngine.sprites[25].setFrame(0);
            drawList(74);
            setClipRect(0, 0, 128, 149);
            GameEngine.needsRedraw = false;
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
            if (GameEngine.directLaunch) {
                ui.showDefault();
            }
            else {
                ui.showTitled(resolveText(36));
            }
            this.offscreenImage = Image.createImage(128, 149);
            GameEngine.canContinue = false;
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
        // Leaving sets canContinue, so the main menu runs playMusic(17, true) on its next update,
        // and releases the image.
        if (n == 3) {
            GameEngine.canContinue = true;
            this.offscreenImage = null;
        }
    }
    
    GameEngine(final Object midletObj, final Object displayObj) {
        super();
        instance = this;
        // -1 lets initialize start the loop, since it returns early once runState is >= 0.
        runState = -1;
        // Until run() starts, firstRun keeps resume from asking for a repaint.
        firstRun = true;
        midlet = (MIDlet)midletObj;
        display = (Display)displayObj;
        this.fitDisplay();
        GameEngine.defaultKeyMap = new Hashtable();
        GameEngine.keyMap = new Hashtable();
        // Keys 48..57 are the MIDP KEY_NUM0..KEY_NUM9 codes and 35 and 42 are KEY_POUND and
        // KEY_STAR. For example, '2' (50) gives action 1 and '8' (56) gives action 2, the up and
        // down tests used in the menus.
        GameEngine.keyMap.put(new Integer(48), new Integer(6));
        GameEngine.keyMap.put(new Integer(49), new Integer(7));
        GameEngine.keyMap.put(new Integer(50), new Integer(1));
        GameEngine.keyMap.put(new Integer(51), new Integer(9));
        GameEngine.keyMap.put(new Integer(52), new Integer(3));
        GameEngine.keyMap.put(new Integer(53), new Integer(5));
        GameEngine.keyMap.put(new Integer(54), new Integer(4));
        GameEngine.keyMap.put(new Integer(55), new Integer(13));
        GameEngine.keyMap.put(new Integer(56), new Integer(2));
        GameEngine.keyMap.put(new Integer(57), new Integer(15));
        GameEngine.keyMap.put(new Integer(35), new Integer(17));
        GameEngine.keyMap.put(new Integer(42), new Integer(16));
        GameEngine.keyMap.put(new Integer(22), new Integer(18));
        GameEngine.keyMap.put(new Integer(21), new Integer(19));
        GameEngine.defaultKeyMap.put(new Integer(20), new Integer(5));
        GameEngine.defaultKeyMap.put(new Integer(1), new Integer(1));
        GameEngine.defaultKeyMap.put(new Integer(6), new Integer(2));
        GameEngine.defaultKeyMap.put(new Integer(2), new Integer(3));
        GameEngine.defaultKeyMap.put(new Integer(5), new Integer(4));
        GameEngine.lastFrameTime = System.currentTimeMillis();
        this.lastTick = GameEngine.lastFrameTime;
        this.gcNow = 0L;
        // Adds the second actions 8, 10, 12, 14 and 11 for keys 2, 4, 6, 8 and 5; the menus accept
        // 8 as up, 14 as down and 11 as select.
        setKeyMapping(50, 8);
        setKeyMapping(52, 10);
        setKeyMapping(54, 12);
        setKeyMapping(56, 14);
        setKeyMapping(53, 11);
        GameEngine.stateId = 1;
        GameEngine.previousStateId = -1;
        GameEngine.requestedStateId = -1;
        GameEngine.stateChangePending = false;
        GameEngine.enterPending = true;
        GameEngine.frameCount = 0;
        GameEngine.elapsedTime = 0;
    }
    
    public final void hideNotify() {
        // Stops the loop's work, sends the hidden phase (5) and clears highlightedOption.
        pause();
        this.handleMessage(5);
        highlightedOption = 0;
    }
    
    public final void showNotify() {
        // Resumes the loop and sends the shown phase (4). It then forces a full redraw and sets
        // canContinue so the main menu runs its menu setup again.
        this.resume();
        this.handleMessage(4);
        GameEngine.canContinue = true;
        GameEngine.fullRedraw = true;
        GameEngine.resumed = true;
    }
    
    protected final void initialize() {
        // A second call while the loop runs (runState 0) does nothing, so only one loop thread
        // exists.
        if (GameEngine.runState >= 0) {
            return;
        }
        GameEngine.screenWidth = 128;
        GameEngine.screenHeight = 149;
        final long currentTimeMillis = System.currentTimeMillis();
        // The shared Random is created on the first start and reseeded from the clock on later
        // starts.
        if (GameEngine.random == null) {
            GameEngine.random = new Random(currentTimeMillis);
        }
        else {
            GameEngine.random.setSeed(currentTimeMillis);
        }
        GameEngine.runState = 0;
        new Thread(this).start();
    }
    
    protected static void pause() {
        // Only sets the flag; run() then idles in 1 ms sleeps until resume clears it.
        if (!GameEngine.paused) {
            GameEngine.paused = true;
        }
    }
    
    protected final void resume() {
        if (GameEngine.paused) {
            // All timing bases move to now, so the paused time is not counted as frame time.
            final long currentTimeMillis = System.currentTimeMillis();
            GameEngine.nowMillis = currentTimeMillis;
            GameEngine.lastFrameTime = currentTimeMillis;
            this.lastTick = currentTimeMillis;
            GameEngine.paused = false;
            this.fitDisplay();
            GameEngine.needsRepaint = true;
            if (!GameEngine.firstRun) {
                this.repaint();
            }
            // Drops keys pressed while paused.
            resetInputState();
        }
    }
    
    public final void sizeChanged(final int canvasWidth, final int canvasHeight) {
        GameEngine.screenWidth = canvasWidth;
        GameEngine.screenHeight = canvasHeight;
    }
    
    private void fitDisplay() {
        if (GameEngine.display != null && GameEngine.display.getCurrent() != this) {
            GameEngine.display.setCurrent(this);
        }
        this.setFullScreenMode(true);
    }
    
    protected static final void shutdown() {
        // The loop exits at its next check, after which run() frees dataTables and destroys the
        // MIDlet.
        GameEngine.runState = -1;
    }
    
    public final void run() {
        try {
            GameEngine.firstRun = false;
            while (GameEngine.runState >= 0) {
                if (!GameEngine.paused) {
                    // serviceRepaints waits for paint to finish, so each frame draws the state
                    // left by the previous update before this update runs.
                    this.repaint();
                    this.serviceRepaints();
                    GameEngine.screenBottom = (short)this.getHeight();
                    // A pending switch sends leave (phase 3) to the current screen before the ids
                    // move on.
                    if (GameEngine.stateChangePending) {
                        this.handleMessage(3);
                        GameEngine.stateChangePending = false;
                        GameEngine.enterPending = true;
                        GameEngine.previousStateId = GameEngine.stateId;
                        GameEngine.stateId = GameEngine.requestedStateId;
                        GameEngine.requestedStateId = -1;
                    }
                    if (GameEngine.enterPending) {
                        GameEngine.enterPending = false;
                        GameEngine.frameCount = 0;
                        GameEngine.elapsedTime = 0;
                        this.handleMessage(0);
                    }
                    if (GameEngine.dialogActive) {
                        GameEngine.actionPressed = false;
                        // A dialog is open: it takes the input instead of the current screen.
                        dialogInput: {
                            // Dialog input is handled only while menuDirection is 0; screens set
                            // it to 1 when they enter.
                            if (GameEngine.menuDirection == 0) {
                                final int action = getPressedAction();
                                int choice = -1;
                                if (GameEngine.dialogType == 1) {
                                    // In the yes/no dialog, up or down recomputes dialogPhase.
                                    // Choice 1 gives -1*0 = 0, which toggles to 1; choice 2 gives
                                    // -1, and (-1+1)%2 is 0. With no choice the phase simply
                                    // toggles.
                                    choice = handleMenuInput(true, true);
                                    if (action == 2 || action == 14 || action == 1 || action == 8) {
                                        if (choice >= 0) {
                                            GameEngine.dialogPhase = -1 * (choice - 1);
                                        }
                                        GameEngine.dialogPhase = (GameEngine.dialogPhase + 1) % 2;
                                        GameEngine.needsRedraw = true;
                                    }
                                }
                                // Action 18 confirms only when rightSoftKey > 0. With no choice,
                                // handleMenuInput(false, false) must return 3, or the dialog stays
                                // open. Choice 1 sets phase 1; choice 2 sets phase 0 and opens
                                // menu 38 unless the dialog is 28.
                                if ((action == 18 && GameEngine.rightSoftKey > 0) || action == 5 || action == 11) {
                                    GameEngine.actionPressed = false;
                                    if (choice == -1) {
                                        if (handleMenuInput(false, false) != 3) {
                                            break dialogInput;
                                        }
                                        startSound(39);
                                    }
                                    else {
                                        switch (choice) {
                                            case 1: {
                                                GameEngine.dialogPhase = 1;
                                                break;
                                            }
                                            case 2: {
                                                GameEngine.dialogPhase = 0;
                                                if (GameEngine.dialogId != 28) {
                                                    startSound(38);
                                                }
                                                break;
                                            }
                                            default: {
                                                break dialogInput;
                                            }
                                        }
                                    }
                                    // The result is handed over through dialogAnswered, which the main menu
                                    // reads on its next update.
                                    GameEngine.mode = 3;
                                    GameEngine.dialogAnswered = true;
                                }
                                // Back in an open yes/no dialog cancels with phase 2.
                                if (GameEngine.dialogType == 1 && GameEngine.dialogOpen && (pollSoftKeys() == 2 || action == 19)) {
                                    GameEngine.dialogAnswered = true;
                                    GameEngine.mode = 3;
                                    GameEngine.dialogPhase = 2;
                                    GameEngine.highlightedOption = 0;
                                }
                            }
                            // A break out of dialogInput jumps past this call, so input from those
                            // frames is not cleared here.
                            clearInput();
                        }
                        // The dialog's own transitions run here, as a screen's update runs them:
                        // opening ends its menuDirection 1, and mode 3 from a choice closes it.
                        handleTransition();
                        // If the dialog closed during this pass, leftover input is dropped and the
                        // screen updates in the same frame.
                        if (!GameEngine.dialogActive) {
                            resetInputState();
                            this.handleMessage(1);
                        }
                    }
                    else {
                        this.handleMessage(1);
                    }
                    ++GameEngine.frameCount;
                    GameEngine.elapsedTime += GameEngine.frameDelta;
                    Actor.tickAll();
                    needsRepaint = false;
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Clamping lastTick to now keeps the elapsed time from going negative if the
                    // clock steps back, so the sleep never exceeds frameDelay.
                    this.lastTick = Math.min(this.lastTick, currentTimeMillis);
                    if (GameEngine.sleepOverride >= 0) {
                        if (GameEngine.sleepOverride == 0) {
                            Thread.yield();
                        }
                        else {
                            Thread.sleep(GameEngine.sleepOverride);
                        }
                    }
                    else {
                        // The sleep is frameDelay minus the time this frame took, but at least 1
                        // ms: 20 ms of work sleeps 46 ms, and 80 ms sleeps 1 ms.
                        Thread.sleep(Math.max(1L, GameEngine.frameDelay - (currentTimeMillis - this.lastTick)));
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
            GameEngine.runState = -1;
        }
        // After the loop the tables are released and the MIDlet is told it is destroyed.
        GameEngine.dataTables = null;
        GameEngine.midlet.notifyDestroyed();
    }

/*
 * Runs one game frame per paint call: it copies the key bitmasks gathered by keyPressed and
 * keyReleased into per-frame fields, works out a clamped frame delta, then draws either a popup
 * dialog or the normal message and soft keys, and fills the strip below the 149-pixel play area
 * with black. Static helpers provide 8-bit fixed-point arithmetic, key-to-action mapping, thin
 * Graphics wrappers and a little-endian resource reader. The reader keeps one shared stream,
 * position and chunk table, so openResource must run before seekEntry, readEntry or readObject.
 * loadStringTable must fill the string table before getString is used.
 */


/**
 * Nearly all state is static, so the key callbacks, paint and the static helpers share one set of
 * input bitmasks, timing values and reader fields.
 */
	/**
	 * Holds the Graphics passed to paint; a frame that runs to the end sets it back to null.
	 */
	private static Graphics paintGraphics = null;

	/**
	 * When true, paint returns at once, so input is not latched and time does not advance.
	 */
	static boolean paused = false;
	private static int paintElapsedTime;

	// fixed-point scale (8 fractional bits)
	private static int fixedScale = 256;
	private static int paintFrameCount;

	// ////////////////////////////////////////////////////////////////////
	// INPUT STATE (bitmask model: bit N = key/action N)
	// key codes are mapped to action indices via keyMap/defaultKeyMap
	// ////////////////////////////////////////////////////////////////////

	private static int pressedNow; // keys pressed since the previous frame
	private static int pressedPrev; // keys released since the previous frame
	private static int heldPrev; // keys held at the start of this frame
	private static int held; // keys held in current frame (live)
	private static int pressedBits; // keys pressed, collected until the next frame
	private static int releasedBits; // keys released, collected until the next frame

	// while positive, all input is discarded every frame
	private static int inputBlockTimer;
	private static boolean needsVibrate;
	private static int cursorX1;
	private static int cursorY1;
	private static int cursorY2;
	private static String noticeMessage;
	private static String sampleText;
	private static int[] defaultItems2;
	public static int levelTick;
	static int[][] levelTable;
	static Actor2 currentActor;
	private static Actor2 cachedActor;
	public static int choice2;
	public static int titleAnimDir;
	private static Sprite currentSprite;
	private static Actor[] scoreButtons;
	/**
	 * Starts at 0, so the first processed frame always runs a garbage-collection pass.
	 */
	private static long lastGcTime;

	// ////////////////////////////////////////////////////////////////////
	// PAINT LOOP
	// ////////////////////////////////////////////////////////////////////

	public final void paint(Graphics g) {
		// Stored before the pause check, so it is set even when the frame is skipped.
		paintGraphics = g;

		// firstRun is true only while a frame is being processed, so a nested paint during that
		// time returns without doing anything.
		if (paused || firstRun)
			return;
		firstRun = true;


		// latch the input collected since the previous frame
		pressedNow = pressedBits;
		pressedPrev = releasedBits;
		heldPrev = held;
		pressedBits = 0;
		releasedBits = 0;


		// input is discarded while the timer runs
		if (inputBlockTimer > 0) {

			// Integer.MAX_VALUE blocks input with no time limit because it is never decremented;
			// other values count down by the previous frame's delta, since frameDelta is only
			// recomputed below.
			if (inputBlockTimer != Integer.MAX_VALUE) {
				inputBlockTimer -= frameDelta;

			}
			// This also clears the live held mask, so a key kept down while input is blocked has
			// to be pressed again to register.
			resetInputState();
		}

		// time delta, clamped to 0..1000 ms
		if ((frameDelta = (int) ((nowMillis = System.currentTimeMillis()) - lastFrameTime)) < 0) {
			frameDelta = 0;
		}
		if (frameDelta > 1000) {
			frameDelta = 1000;
		}

		lastFrameTime = nowMillis;

		paintElapsedTime = paintElapsedTime + frameDelta;
		paintFrameCount++;



		try {


			// With fastPath on and hasActive() true, drawing goes to headerGraphics, and the end
			// of the frame copies headerImage to the screen when headerShown is set.
			if (fastPath && hasActive())
				graphics = headerGraphics;
			else
				graphics = g;
			gr = graphics;	// the play phase's draw helpers' name for it


			if (dialogActive) {
				// needsRedraw is set true at the end of this branch, so once the dialog has been
				// drawn it is drawn again on every later frame while dialogActive stays true.
				if (needsRedraw || needsRepaint) {



					// draw popup over all
					handleMessage(2);



					// The clip is reset to the full play area after handleMessage, so the dialog
					// is drawn over the whole area whatever clip was in force before.
					setClipRect(0, 0, 128, 149);
					// Type 0 shows currentName alone; type 1 adds the two texts from
					// resolveText(6) and resolveText(7).
					if (dialogType == 0) {
						showMessage(currentName, null, null);

						needsRedraw = true;

					} else if (dialogType == 1) {

						showMessage(currentName, resolveText(6), resolveText(7));
					}


					// The current soft-key arguments are saved so they can be passed back to
					// setSoftKeys once the dialog's own soft keys have been drawn.
					final int savedRightKey = rightSoftKey;
					final int savedLeftKey = leftSoftKey;
					final boolean savedFlag = dialogSoftKeys;

					boolean ok = true;


					// Type 1 with dialogOpen gives keys (2, 0), and with items it gives (-1, 0).
					// With neither it gives (-1, -1) and draws a blinking text instead of soft
					// keys. Every other type gives (-1, -1).
					if (dialogType == 1) {

						if (dialogOpen) {

							setSoftKeys(2, 0, true);

						} else if (savedRightKey > 0) {

							setSoftKeys(-1, 0, true);

						} else {
							ok = false;
							setSoftKeys(-1, -1, true);
						}
					} else {

						setSoftKeys(-1, -1, true);
					}

					if (ok) {
						drawSoftKeys();
					} else if (((System.currentTimeMillis()) & 256) != 0) {

						drawText(23, 4, resolveText(439), 64, 148, 33);
					}

					setSoftKeys(savedLeftKey, savedRightKey, savedFlag);

					needsRedraw = true;

					needsVibrate = false;

				}
			} else {
				handleMessage(2);
				// Outside the dialog, soft keys are drawn only while stateChangePending is false.
				if (!stateChangePending)
					drawSoftKeys();
			}

			// The strip below the play area is painted black every frame, and the clip is then set
			// back to the 128 by 149 area.
			graphics.setColor(0);
			graphics.setClip(0, 149, 128, (screenBottom - 149));
			graphics.fillRect(0, 149, 128, (screenBottom - 149));
			graphics.setClip(0, 0, 128, 149);

			// every 10 seconds give the VM a chance to collect garbage
			gcNow = System.currentTimeMillis();


			// The gap between passes is at least 10000 ms. If sleep or gc throws, the pass is
			// tried again, up to ten times (loop 15 down to 6); the first attempt that succeeds
			// ends it.
			if ((gcNow - lastGcTime) > 10000) {

				int loop = 15;

				while (loop >= 6) {

					try {

						Thread.sleep(1);
						System.gc();
						Thread.sleep(1);

					} catch (Throwable t) {
						loop--;
						continue;
					}

					break;
				}

				lastGcTime = gcNow;

			}


			if (fastPath) {
				// copy the off-screen image to the screen
				if (headerShown && hasActive()) {

					g.drawImage(headerImage, 0, 0, 20);

					// Cleared each time the header image is copied to the screen.
					headerTimer = 0;
				}
			}

		} catch (Exception e) {
			// Any exception while drawing is caught and recorded as -1, so the lines below still
			// clear firstRun and paintGraphics.
			runState = -1;
		}

		firstRun = false;
		paintGraphics = null;
	}

	// ////////////////////////////////////////////////////////////////////
	// KEY INPUT
	// ////////////////////////////////////////////////////////////////////

	protected final void keyPressed(int keyCode) {

		// Unknown keys map to action 0, so they set bit 0. An action index must stay within 0..31
		// for the shift to make sense, and the highest-bit helpers only look at bits 0..23.
		int action = getKeyMapping(keyCode);
		int bit = (1 << action);
		pressedBits = pressedBits | bit;

		held = held | bit;

	}

	protected final void keyReleased(int keyCode) {
		int action = getKeyMapping(keyCode);


		int bit = (1 << action);
		releasedBits = releasedBits | bit;
		// A release is recorded in releasedBits and also clears the bit from the live held mask
		// straight away.
		held = held & ~bit;
	}

	/**
	 * keyMap entries take priority over defaultKeyMap. Lookups turn negative codes positive, so a
	 * negative key code has to be stored as its absolute value to be found.
	 */
	private static void setKeyMapping(int key, int value) {
		Integer boxedKey = new Integer(key);
		Integer mapped;
		if ((mapped = (Integer) keyMap.get(boxedKey)) != null) {
			keyMap.remove(boxedKey);
		}
		keyMap.put(boxedKey, new Integer(value));
	}
	/**
	 * For example, key -6 is looked up as 6. If keyMap is null the result is 0 and defaultKeyMap
	 * is not checked. Mapped values are cut down to a byte.
	 */
	private static byte getKeyMapping(int key) {

		if (key < 0) {
			key = -key;
		}

		Integer boxedKey = new Integer(key);
		Integer mapped;

		if (keyMap == null) {
			return 0;
		}

		if ((mapped = (Integer) keyMap.get(boxedKey)) != null) {
			return mapped.byteValue();

		}


		if ((mapped = (Integer) defaultKeyMap.get(boxedKey)) != null) {

			return mapped.byteValue();
		}
		return 0;

	}

	private static void resetInputState() {
		pressedNow = 0;
		pressedPrev = 0;
		heldPrev = 0;
		held = 0;
		pressedBits = 0;
		releasedBits = 0;
	}

	private static void clearInput() {
		resetInputState();
	}

	private static int getPressedAction() {
		return highestPressedPrev();
	}

	/**
	 * Scans from bit 23 down and returns the highest action held at the start of the frame, or -1;
	 * for example, heldPrev 0b1010 gives 3.
	 */
	public static int inputKey() {
		int bit = 24;
		for (; --bit >= 0;) {
			if ((heldPrev & (1 << bit)) != 0)
				return bit;
		}

		return -1;
	}

	/** Actor2's name for isHeldPrev: the action was held at the start of this frame. */
	static boolean buttonDown(int i) { return isHeldPrev(i); }

	public static boolean isHeldPrev(int i) {
		return ((heldPrev & (1 << i)) != 0);
	}

	/**
	 * Like inputKey, but for keys newly pressed this frame, with an early -1 when none were
	 * pressed.
	 */
	private static int highestPressedNow() {
		int bit;
		if (pressedNow == 0)
			return -1;
		bit = 24;
		while (--bit >= 0) {
			if ((pressedNow & (1 << bit)) != 0)
				return bit;
		}

		return -1;
	}

	private static int highestPressedPrev() {
		int bit;
		if (pressedPrev == 0)
			return -1;
		bit = 24;
		while (--bit >= 0) {
			if ((pressedPrev & (1 << bit)) != 0)
				return bit;
		}

		return -1;

	}

	public static boolean isPressedNow(int i) {
		return ((pressedNow & (1 << i)) != 0);
	}

	/** Actor2's names: buttonPressed is isPressedNow and checkKey is isPressedPrev. */
	static boolean buttonPressed(int i) { return isPressedNow(i); }
	static boolean checkKey(int i) { return isPressedPrev(i); }

	public static boolean isPressedPrev(int i) {
		return ((pressedPrev & (1 << i)) != 0);
	}

	// ////////////////////////////////////////////////////////////////////
	// ARITHMETIC HELPERS
	// ////////////////////////////////////////////////////////////////////
	static final int toFixed(int value) {
		// For example, 3 becomes 768, since 256 stands for 1.0.
		return value << 8;
	}

	/** Actor2's names for toFixed and fromFixed (pixels to 8-bit fixed point and back). */
	static final int scaled(int value) { return toFixed(value); }
	static final int toTile(int fixedValue) { return fromFixed(fixedValue); }

	static final int fromFixed(int fixedValue) {
		// Adding half of fixedScale before the shift rounds to the nearest integer, because +
		// binds tighter than >>. For example, 384 (1.5) gives 2 and 383 gives 1.
		return fixedValue + (fixedScale >> 1) >> 8;
	}
	
	/**
	 * Returns a value in [min, max) when max > min, and max itself when they are equal. random has
	 * no initial value here, so it must be assigned before the first call. For example, (2, 5)
	 * gives 2 + r % 3, which is 2..4.
	 */
	static int randomRange(int min, int max) {
		if (max == min) {
			return max;
		}
		int r = random.nextInt();
		if (r < 0) {
			r = -r;
		}
		return min + (r % (max - min));
	}
	static int randomTextId(int min, int max) {
		return randomRange(min, max);
	}

	/**
	 * Each rectangle is {left, top, right, bottom} with the edges included, so rectangles that
	 * only touch count as intersecting; for example, A.right = 10 and B.left = 10 gives true.
	 */
	static boolean intersects(int[] rectA, int[] rectB) {

		if (rectA[2] < rectB[0]) {
			return false;
		} else if (rectA[0] > rectB[2]) {
			return false;
		}

		if (rectA[3] < rectB[1]) {
			return false;
		} else if (rectA[1] > rectB[3]) {
			return false;
		}

		return true;
	}


	static final int addFixed(int val, int val2) {
		return (val + val2);
	}

	static final int delta(int val, int val2) {
		return val - val2;
	}

	static int scaleBy(int val, int val2) { return fixedMultiply(val, val2); }

	/** fixed multiply, rounded */
	static int fixedMultiply(int val, int val2) {
		// The product is formed in a long to avoid overflow, then rounded by adding 128 before the
		// shift; for example, 384 × 512 (1.5 × 2.0) gives (196608 + 128) >> 8 = 768, which is 3.0.
		return (int) (((long) val * (long) val2 + (long) (fixedScale >> 1)) >> 8);
	}

	
	/** fixed divide, rounded */
	static int divFixed(int val, int val2) {
		// Shifting by 9 instead of 8 keeps one extra bit, which is used for rounding: +1 and then
		// >> 1. For example, 768 / 512 gives ((393216 / 512) + 1) >> 1 = 384, which is 1.5. A zero
		// divisor throws ArithmeticException.
		return (int) ((((long) val << 8 << 1) / val2) + 1L) >> 1;
	}

	/* fixed-point square */
	static final int squareFixed(int val) {
		return fixedMultiply(val, val);
	}

	/* caps the value at 75 */
	static final int frameStep(int val) {
		return Math.min(75, val);
	}



	// ////////////////////////////////////////////////////////////////////
	// RESOURCE READING
	// a resource starts with its total entry count and a table of chunk
	// start indices; chunk k > 0 lives in "<name>.k"
	// ////////////////////////////////////////////////////////////////////

	private static String currentResource;
	/**
	 * The stream that every reader method uses. dataPosition counts the bytes taken from it, which
	 * lets seekEntry skip forward or reopen the stream to go back.
	 */
	private static InputStream dataStream; 
	/**
	 * 1 reads a class resource and 3 reads dataBuffer from dataOffset; 2 makes openStream return
	 * null. openResource always selects 1.
	 */
	private static int dataSource;
	private static byte[] dataBuffer; 
	private static int dataOffset; 
	private static int dataPosition; 

	/**
	 * resourceEntryCount is the total entry count, and chunkStarts holds the first entry index of
	 * each chunk. entryOffsets holds the current chunk's entry byte offsets plus one closing
	 * offset.
	 */
	private static short resourceEntryCount; 
	private static int entryOffsets[]; 
	private static short resourceChunkCount; 
	private static short chunkStarts[];  
	static int entryFirstByte; 
	private static byte skipBuffer[]; 
	/**
	 * Reading the same name again keeps the open stream. Otherwise the header is read: total
	 * count, chunk count, chunk start shorts, then chunk 0's offset table. Because dataPosition
	 * includes these header bytes, the offsets are positions from the start of the file.
	 */
	static void openResource(String res) {
		dataSource = 1; 
		if (currentResource != null && res != null && res.compareTo(currentResource) == 0) {
		} else {	
			closeChunk(); 
			currentResource = res;
			dataBuffer = null;
			dataOffset = 0;			
			dataStream = openStream(currentResource);
			resourceEntryCount = (short) readShort(); 
			resourceChunkCount = (short) readShort();	
			chunkStarts = new short[resourceChunkCount];
			for (int i = 0; i < resourceChunkCount; i++) {					
				chunkStarts[i] = (short) readShort();
			}
			chunkIndex = 0;		
			readChunkTable();
		}
	}
	private static InputStream openStream(String chunkname) {
		InputStream s = null; 
		if (dataSource == 3) {
			s = new ByteArrayInputStream(dataBuffer, dataOffset, dataBuffer.length - dataOffset);
		} else if (dataSource == 2) { 
		} else if (dataSource == 1) {			
		// The name is resolved the way Class.getResourceAsStream resolves it for String's class.
		s = ("".getClass().getResourceAsStream(chunkname));
		}
		return s;
	}
	/** reads the entry offsets of the current chunk */
	private static void readChunkTable() {
		int size;
		if (chunkIndex == resourceChunkCount - 1) 	
			size = resourceEntryCount - chunkStarts[chunkIndex];	
		else		
			size = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
		entryOffsets = new int[size + 1];
		for (int i = 0; i < size + 1; i++) { 

			entryOffsets[i] = readInt();
		} 
	}
	private static void closeChunk() {
		closeStream(); 
		if (dataSource == 3) {
			dataBuffer = null;
		}
	}
	 
	/**
	 * Resetting dataPosition keeps it equal to the number of bytes read from whatever stream is
	 * opened next.
	 */
	private static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {}
			dataStream = null; 
		}
		dataPosition = 0;	
	}

	/**
	 * Positions the stream at the given entry and returns its remaining
	 * length; the entry's first byte is read into entryFirstByte.
	 */
	static int seekEntry( int index ) {
		int i; 
		for( i = resourceChunkCount - 1; i >= 0 && chunkStarts[i] > index; i-- );
		if( chunkIndex != i ) {
			chunkIndex = i;
			closeChunk();
			if( chunkIndex == 0 ) {
				String tmp = currentResource;
				currentResource = null;
				openResource( tmp );
			} else {		
				dataStream = openStream(currentResource + "." + chunkIndex);			
				readChunkTable();
			}
		} else if( dataStream == null ) {
			if( chunkIndex == 0 ) {
				String tmp = currentResource;
				currentResource = null;
				openResource( tmp );
			} else {
				dataStream = openStream(currentResource + "." + chunkIndex);		
			}
		}
		i = index - chunkStarts[chunkIndex];
		index = entryOffsets[i];
		int len = entryOffsets[i + 1] - entryOffsets[i];
		if (dataPosition != index) {
			if (dataPosition > index) {
				closeStream();
				if ( chunkIndex == 0 ) {
					dataStream = openStream(currentResource);
				} else {
					dataStream = openStream(currentResource + "." + chunkIndex);				
				}
			} else {					
				index -= dataPosition;
			}
			skipBytes(index);
		}
		// An empty entry returns 0 without reading; otherwise the first byte goes into entryFirstByte
		// and the remaining length is returned.
		if( len > 0 ) {
			entryFirstByte = readUnsignedByte() & 0xff;
			return len - 1;
		} 
		return len;
		
	}
	/**
	 * The returned array holds the entry without its first byte, which is in entryFirstByte; a 5-byte
	 * entry gives a 4-byte array.
	 */
	static byte[] readEntry(int index) {
		final byte[] d = new byte[seekEntry( index )];
		readFully(d, d.length);
		return d;

	}
	/**
	 * For an in-memory source, dataPosition is advanced here and stream.skip is used. Otherwise
	 * the bytes are read through a 256-byte scratch buffer, and readFully advances the position;
	 * for example, 600 bytes are read as 256, 256 and 88.
	 */
	private static void skipBytes(int size) {
		if (size == 0) {
			return;
		}
		if (dataSource == 3) { 
			dataPosition = dataPosition + size;
			try {
				while (size > 0) {
					size -= dataStream.skip(size);
				}
			} catch (Exception e) {}
		} else {
			if (skipBuffer == null) { 
				skipBuffer = new byte[256];
			}
			while (size > 256){	
				readFully(skipBuffer, 256); size -= 256;
			}
			if (size > 0) { 
				readFully(skipBuffer, size);
			}
		}
	}

	/** The dialog loaders' name for readUnsignedByte. */
	static int readByte() { return readUnsignedByte(); }

	/**
	 * The position is advanced even when read returns -1 at the end of the stream.
	 */
	static int readUnsignedByte() {
		int b = 0;
		try {
			b = dataStream.read();		
		} catch (Exception e) {}
		dataPosition = dataPosition + 1;
		return b;
	}
	static int readShort() {
		// Little-endian: the bytes 0x34, 0x12 give 0x1234, an unsigned value from 0 to 65535 that
		// callers cast to short.
		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
	}
	static int readInt() {
		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8) | ((readUnsignedByte() & 0xff) << 16)
				| ((readUnsignedByte() & 0xff) << 24);
	}
	private static int readFully(byte data[], int len) {
		int current = 0;
		int remaining = len;
		try {
			while (remaining > 0) {
				int l = dataStream.read(data, current, remaining);
				remaining -= l;
				current += l;
			}
		} catch (Exception e) {
		}
		dataPosition += len;
		return len;
	}

	/**
	 * The entry's first byte has already gone into entryFirstByte, so the tagged data starts at the
	 * second byte. readTagged reads dataStream directly, and readCount is added afterwards to keep
	 * dataPosition in step.
	 */
	private static Object readObject(int index) {
		seekEntry(index);
		readCount = 0;
		Object obj = readTagged(dataStream);
		dataPosition += readCount;
		return obj;
	}

	/** loads the length-prefixed string entries of the given resource once */
	private static void loadStringTable(String chunk) {
		if (dataTables == null) {
			InputStream s = dataStream;
			final int position = dataPosition;
			dataStream = openStream(chunk);
			final int count = readUnsignedByte();
			dataTables = new byte[count][];
			for (int i = 0; i < count; ++i) {
				final int len = readUnsignedByte();
				dataTables[i] = new byte[len];
				readFully(dataTables[i], len);
			}

			try {
				dataStream.close();
			} catch (Exception e) {
			}

			dataStream = s;
			dataPosition = position;
		}
	}
	/**
	 * Returns "" when the index is beyond the table or the bytes cannot be decoded as UTF-8.
	 */
	static String getString(int index) {
		if (index >= dataTables.length) {
			return "";
		}
		try {
			return ""
					+ new String(dataTables[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	// ////////////////////////////////////////////////////////////////////
	// GRAPHICS HELPERS
	// ////////////////////////////////////////////////////////////////////

	static final int getScreenWidth() {
		return screenWidth;
	}

	static final int getScreenHeight() {
		return screenHeight;
	}

	static final void clipScreen(int x, int y, int w, int h) { setClipRect(x, y, w, h); }

	static final void setClipRect(int x, int y, int w, int h) {
		setClip(graphics, x, y, w, h);
	}
	static final void setClip(int x, int y, int w, int h) {
		setClipRect(x, y, w, h);
	}
	/**
	 * get clip information from graphics
	 */

	static final int getClipX(Graphics graphic) {
		return graphic.getClipX();
	}

	static final int getClipY(Graphics graphic) {
		return graphic.getClipY();
	}

	static final int getClipWidth(Graphics graphic) {
		return graphic.getClipWidth();
	}

	static final int getClipHeight(Graphics graphic) {
		return graphic.getClipHeight();
	}
	/**
	 * intersects the clip of the graphics with the given rectangle
	 */
	static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);

	}
	/**
	 * sets the clip of the graphics
	 */
	static final void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);

	}
	static final boolean hasGraphics(Graphics graphics) {

		return (graphics != null);

	}

	private static void fillRectOnScreen(int x, int y, int w, int h) {
		fillRect(graphics, x, y, w, h);
	}

	/**
	 * The tab painter sets its colours on screenGraphics, so its boxes and lines go there too.
	 */
	private static void fillBox(int x, int y, int w, int h) {
		fillRect(screenGraphics, x, y, w, h);
	}

	private static void drawHLine(Graphics g, int x, int y, int length, int dy) {
		g.drawLine(x, y, x + length, y + dy);
	}

	static final void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static final void drawRectOnScreen(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	private static void fillRoundRectOnScreen(int x, int y, int w, int h, int arcWidth, int arcHeight) {
		graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	private static void drawImageSafe(Image img, int imgX, int imgY, int anchor) {
		try {
			graphics.drawImage(img, imgX, imgY, anchor);
		} catch (Exception ex) {
		}
	}
	private static void fillTriangleOnScreen(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
		return Image.createRGBImage(rgb, width, height, processAlpha);
	}

	static final void fillPattern(Graphics g, int pix[], int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		drawRgbPixelsTransformed(g, pix, scanlength, x, y, width, height, processAlpha, 0);
	}

	static final void drawRgbPixelsTransformed(Graphics graphics, int[] pix, int scanlength, int x, int y, int width,
			int height, boolean processAlpha, int transform) {
		if (transform != 0) {
			// transforms with bit 4 swap width and height
			if ((transform & 4) != 0) {
				int swap = width;
				width = height;
				height = swap;
				// The drawn rows then use the swapped width as their stride.
				scanlength = width;
			}
			pix = Sprite.transformPixels(pix, width, height, transform);
		}
		graphics.drawRGB(pix, 0, scanlength, x, y, width, height, processAlpha);
	}

	static final int getTransparentColor() {
		// Asks the display which color it would actually show for magenta 0xFF00FF; on displays
		// with fewer colors the result can differ.
		return graphics.getDisplayColor(255 << 16 | 0 << 8 | 255);
	}

	public static final Image createImage(int width, int height) {
		return Image.createImage(width, height);
	}

	public static final Graphics getImageGraphics(Image image) {
		return image.getGraphics();
	}

	public static final void getImageRgb(Image image, int[] rgbData, int scanlength, int width, int height) {
		image.getRGB(rgbData, 0, scanlength, 0, 0, width, height);
	}

	/**
	 * Write a short value to a byte array in little-endian format.
	 * 
	 * @return The new offset after writing 2 bytes.
	 */
	private static int writeShort(byte[] buf, int off, short v) {
		// For example, v = 0x1234 writes 0x34 and then 0x12, and returns off + 2.
		buf[off++] = (byte) (v);
		buf[off++] = (byte) (v >>> 8);
		return off;
	}
	/**
	 * Reads a 16-bit value from the specified byte array at the given offset in little-endian byte order.
	 * 
	 * @param b the byte array from which to read
	 * @param offset the offset in the array at which to start reading
	 * @return the 16-bit value read from the byte array
	 */
	static short readShortLittleEndian(byte[] b, int offset) {
		final int c1 = b[offset++] & 0xFF;
		final int c2 = b[offset] & 0xFF;
		return (short) (c1 | (c2 << 8));
	}
	static short readShort(byte[] b, int offset) {
		return readShortLittleEndian(b, offset);
	}
	/**
	 * Copies the first len elements of the source array into the
	 * destination array.
	 * 
	 * @param src
	 *            The source array.
	 * @param dest
	 *            The destination array.
	 * @param len
	 *            The number of elements to be copied.
	 */
	static void copyArray(Object src, Object dest, int len) {
		System.arraycopy(src, 0, dest, 0, len);
	}
	/**
	 * Reads a tagged array: the high nibble of the tag gives the element
	 * width, the low bits the array type, bit 8 a two-byte length.
	 */
	private static Object readTagged(final InputStream input) {
		Object result = null;
		try {
			final int tag = readStreamByte(input);
			final int id = tag >> 4, type = tag & 0x7;
			final int len = (tag & 8) != 0 ? readStreamUnsignedShort(input) : readStreamByte(input);
			switch (type) {
			case 0:
				final byte[] ab = new byte[len];
				for (int i = 0; i < len; ++i) {
					ab[i] = (byte) readStreamByte(input);
				}
				result = ab;
				break;

			case 1:
				final short[] as = new short[len];
				if (id == 0) {
					for (int i = 0; i < len; ++i) {
						as[i] = (byte) readStreamByte(input);
					}
				} else {
					for (int i = 0; i < len; ++i) {
						as[i] = (short) readStreamUnsignedShort(input);
					}
				}
				result = as;
				break;

			case 2:
				final int[] ai = new int[len];

				if (id == 0) {
					for (int i = 0; i < len; ++i) {
						ai[i] = (byte) readStreamByte(input);
					}
				} else if (id == 1) {
					for (int i = 0; i < len; ++i) {
						ai[i] = (short) readStreamUnsignedShort(input);
					}
				} else {
					for (int i = 0; i < len; ++i) {
						ai[i] = readStreamInt(input);
					}
				}
				result = ai;
				break;

			default:
				final Object[] ao;
				switch (type & 0x3) {
				case 0:
					ao = (id == 2) ? (Object[]) new byte[len][] : (Object[]) new byte[len][][];
					break;
				case 1:
					ao = (id == 2) ? (Object[]) new short[len][] : (Object[]) new short[len][][];
					break;
				default:
					ao = (id == 2) ? (Object[]) new int[len][] : (Object[]) new int[len][][];
					break;
				}
				for (int i = 0; i < len; ++i) {
					ao[i] = readTagged(input);
				}
				result = ao;
				break;
			}
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Counts the bytes actually returned, so -1 at the end of the stream is not counted;
	 * readObject resets it to 0.
	 */
	private static int readCount = 0;
	private static int readStreamByte(InputStream s) throws IOException {
		final int n = s.read();
		if (n >= 0)
			++readCount;
		return n;
	}
	private static int readStreamUnsignedShort(InputStream s) throws IOException {
		return (readStreamByte(s) & 0xff) | ((readStreamByte(s) & 0xff) << 8);
	}
	private static int readStreamInt(InputStream s) throws IOException {
		return (readStreamByte(s) & 0xff) | ((readStreamByte(s) & 0xff) << 8) | ((readStreamByte(s) & 0xff) << 16)
				| ((readStreamByte(s) & 0xff) << 24);
	}
	/**
	 * Adds len to readCount whether or not that many bytes arrived.
	 */
	private static int readStreamFully(InputStream dataStream, byte bData[], int len) {
		int current = 0;
		int actualLen = 0;

		try {
			int remaining = len;
			while (remaining > 0) {
				int l = dataStream.read(bData, current, remaining);
				remaining -= l;
				current += l;
			}
		} catch (Exception e) {
		}
		actualLen += len;
		readCount += len;
		return actualLen;
	}

	private static String langEN = "EN";
	private static String langDE = "DE";
	private static String langFR = "FR";
	private static String langIT = "IT";
	private static String langES = "ES";
	private static String langBR = "BR";
	private static String langPT = "PT";
	private static String langJP = "JP";
	private static String langCN = "CN";
	private static String langKR = "KR";
	private static String langRU = "RU";
	private static String langTR = "TR";
	private static String langPL = "PL";
	private static String langCZ = "CZ";
	private static String langNL = "NL";

	/**
	 * Indices 0..14 map to two-letter language codes in the order of the fields above; any other
	 * value gives null.
	 */
	private static String getLanguageCode(int lang) {
		String langCode =null;

		switch (lang) {
		case 0:
			langCode = langEN;
			break;
		case 1:
			langCode = langDE;
			break;
		case 2:
			langCode = langFR;
			break;
		case 3:
			langCode = langIT;
			break;
		case 4:
			langCode = langES;
			break;
		case 5:
			langCode = langBR;
			break;
		case 6:
			langCode = langPT;
			break;
		case 7:
			langCode = langJP;
			break;
		case 8:
			langCode = langCN;
			break;
		case 9:
			langCode = langKR;
			break;
		case 10:
			langCode = langRU;
			break;
		case 11:
			langCode = langTR;
			break;
		case 12:
			langCode = langPL;
			break;
		case 13:
			langCode = langCZ;
			break;
		case 14:
			langCode = langNL;
			break;
		}
		return langCode;
	}
	/**
	 * While this is false, its initial value, drawing always goes to the paint Graphics and the
	 * header image is never copied.
	 */
	private static boolean fastPath = false;
	private static boolean headerShown;
	private static Image headerImage;
	private static Graphics headerGraphics;
	private static int headerTimer;

/*
 * Loads tables of UTF-8 strings from a resource stream into up to 64 slots, reads single entries
 * back, and fills "%s0".."%s9" placeholders in them. It also keeps one byte record per RecordStore
 * name, fills clipped rectangles with a cached four-int pattern in 2x2 blocks, and sends pixel
 * buffers through Sprite with an optional transform. All state is static and shared. loadResource
 * must run before loadToSlot, because it allocates the slot tables. setPattern must run before
 * fillClipped, because it allocates patternPixels.
 */


private static final int MAX_SLOTS = 0x40;
private static String CHARSET = "UTF-8";
/**
 * Maps a requested slot to the slot number that readSlot returned for it; -1 means nothing is
 * loaded.
 */
private static int[] textSlotIndex;
private static byte[][] textSlotData;
private static int[] slotSize;
/**
 * Per slot, slotSize+1 ascending byte offsets into textSlotData; index 0 stays 0, so entry e spans
 * offsets[e] to offsets[e+1].
 */
private static int[][] slotOffsets;
private static RecordStore store;
private static int lastFill;
/**
 * The four ints written by setPattern and passed to fillPattern on every fill.
 */
private static int[] patternPixels;
static boolean flipped;
/**
 * outWidth and outHeight publish the dimensions after the last transformPixels call, swapped when
 * the transform rotates.
 */
static int outWidth;
static int outHeight;
private static int activeA;
private static int activeB;

/**
 * True when either activeA or activeB is nonzero.
 */
private static boolean hasActive() {
	if (activeB == 0 && activeA == 0) {
		return false;
	}

	return true;
}

static final int getFlagBits() {
	// getFlagBits and clearFlagBits use the same mask, so clearing removes exactly the bits this
	// returns.
	return drawFlags & 0xde0;
}

static final void clearFlagBits() {
	drawFlags &= ~0xde0;
}

static final int[] loadPixels(final Image image, final int width, final int height, final int transform, final boolean flip) {
	final int[] buf = Sprite.getIntBuffer();
	// Reads the image's RGB into the shared Sprite buffer, using width as the scanline length, so
	// rows are packed with no padding.
	getImageRgb(image, buf, width, width, height);
	return transformPixels(buf, width, height, transform, flip);
}

static final int[] transformPixels(int[] pixels, int width, int height, final int transform, final boolean flip) {
	flipped = flip;
	outWidth = width;
	outHeight = height;
	// When none of the 0xd80 bits are set, pixels go to Sprite.render untouched and transform is
	// ignored.
	if ((drawFlags & 0xd80) != 0) {
		// Bit 4 of the transform swaps width and height
		if ((transform & 4) != 0) {
			outWidth = height;
			outHeight = width;
			width = outWidth;
			// The local width and height are swapped too, so Sprite.transformPixels and Sprite.render
			// both get the rotated dimensions.
			height = outHeight;
		}
		pixels = Sprite.transformPixels(pixels, width, height, transform);
	}
	Sprite.render(pixels, width, height);
	// The result is drawn through Sprite.render rather than returned, so callers always receive
	// null.
	return null;
}


/**
 * Reads a complete slot from the given data stream and returns its number
 */
private static int readSlot(final InputStream stream) {
	int slotNumber = 0;
	try {
		// Read slot number
		final int slot = readStreamByte(stream);
		slotNumber = slot;

		// Read number of entries
		slotSize[slot] = readStreamInt(stream);
		final int count = slotSize[slot];

		// Capping at 0x100 keeps every entry addressable by the 8-bit entry field that readString
		// decodes.
		if (slotSize[slot] > 0x100) {
			slotSize[slot] = 0x100;
		}

		// Read offsets of entries
		slotOffsets[slot] = new int[slotSize[slot] + 1];
		for (int entry = 1; entry < slotSize[slot] + 1; entry++) {
			slotOffsets[slot][entry] = readStreamInt(stream);
		}
		// The offsets beyond the cap are read past, so the data starts at its own first byte.
		for (int entry = slotSize[slot]; entry < count; entry++) {
			readStreamInt(stream);
		}

		// Create linear array containing the data of all entries
		textSlotData[slot] = new byte[slotOffsets[slot][slotSize[slot]]];
		readStreamFully(stream, textSlotData[slot], textSlotData[slot].length);
	} catch (final Exception ex) {
		new StringBuffer().append("exception during loading ").append(ex);
	}

	// Returns 0 if the slot byte itself could not be read; otherwise it returns the slot number
	// read, even if later reads failed.
	return slotNumber;
}

/**
 * Loads strings from the specified resource and stores them in slot 0
 */
private static void loadResource(final String resource) {
	// Frees whatever slot 0 previously mapped to before it is overwritten.
	clearSlot(0);
	openResource(resource);
	seekEntry(0);

	if (textSlotIndex == null) {
		// Initialize index of loaded slots
		textSlotIndex = new int[MAX_SLOTS];
		for (	int i = 0
			; i < MAX_SLOTS
			; i++
			)
		{
			textSlotIndex[i] = -1;
		}

		textSlotData = new byte[MAX_SLOTS][];
		slotOffsets = new int[MAX_SLOTS][];
		slotSize = new int[MAX_SLOTS];
	}

	textSlotIndex[0] = readSlot(dataStream);
	closeChunk();
}

private static void loadToSlot(final String resource, final int slot) {
	// Does nothing until loadResource has allocated the tables.
	if (textSlotIndex == null || textSlotData == null) {
		return;
	}

	openResource(resource);
	seekEntry(slot);

	textSlotIndex[slot] = readSlot(dataStream);
	closeChunk();
}

/**
 * Reads a string from one of the loaded slots.
 * Strings are addressed as <i>slot</i><<8 | <i>entry</i>
 */
private static String readString(final int slotAndEntry) {
	final int slot = isSlotLoaded(slotAndEntry >> 8) ? textSlotIndex[slotAndEntry >> 8] : -1;
	final int entry = slotAndEntry & 0xff;

	String entryString = null;

	try {
		// Get length of entry to read
		final int entryLength = slotOffsets[slot][entry + 1] - slotOffsets[slot][entry];

		// A zero-length entry gives null, not an empty string.
		if (entryLength == 0) {
			entryString = null;
			return entryString;
		}

		// Extract entry to read from linear buffer and convert it to a string according to the encoding
		entryString = new String(textSlotData[slot], slotOffsets[slot][entry], entryLength, CHARSET);
	} catch (final Exception exception) {
		entryString = null;
	}

	return entryString;
}

/**
 * Clears a slot if it is loaded
 */
private static void clearSlot(final int slot) {
	if (textSlotIndex == null) {
		return;
	}

	final int loadedSlot;

	if ((loadedSlot = textSlotIndex[slot]) == -1) {
		return;
	} else {
		// Frees the storage slot that textSlotIndex points at, which need not equal the requested slot
		// number.
		slotOffsets[loadedSlot] = null;
		textSlotData[loadedSlot] = null;
		slotSize[loadedSlot] = 0;
		textSlotIndex[slot] = -1;
	}
}

/**
 * Replaces "%s0", "%s1", ..., "%s9" within a string with strings from a given array of strings
 */
private static String formatMessage(final String message, final String[] args) {
	String replacedString = "";

	// Shortcut: no % symbol within message to format
	if (message.indexOf('%') < 0) {
		return message;
	}

	int replacedStringBegin = 0;
	int lastIncomplete = 0;

	do {
		// A '%' in the last position, or no '%' left, ends the loop and appends the remaining text
		// unchanged.
		if ((lastIncomplete = message.indexOf('%', lastIncomplete)) >= 0 && lastIncomplete != message.length() - 1) {
			// Could be potential replacement
			if (message.charAt(lastIncomplete + 1) == 's') {
				int charAfterSForStringIndex = -1;

				// The character after "%s" may be the numeric index of the replacement
				if (lastIncomplete + 2 < message.length()) {
					charAfterSForStringIndex = message.charAt(lastIncomplete + 2) - 48;
				}

				if (charAfterSForStringIndex >= 0 && charAfterSForStringIndex <= 9) {
					// Append the text before the placeholder and the replacement string
					final String remainingString = new StringBuffer().append(replacedString).append(message.substring(replacedStringBegin, lastIncomplete)).toString();
					replacedString = new StringBuffer().append(remainingString).append(args[charAfterSForStringIndex]).toString();

					// Skips the three characters of the placeholder, so the replacement text is
					// never scanned again.
					lastIncomplete = replacedStringBegin = lastIncomplete + 3;
				} else {
					// False alarm, continue searching with the next character
					lastIncomplete++;
				}
			} else {
				lastIncomplete++;
			}
		} else {
			// Append remaining part of message and finish
			replacedString = new StringBuffer().append(replacedString).append(message.substring(replacedStringBegin)).toString();
			lastIncomplete = -1;
		}
	} while (lastIncomplete >= 0);

	return replacedString;
}

/**
 * Checks if a given slot has been loaded from the resource
 */
private static boolean isSlotLoaded(final int slot) {
	if (textSlotIndex == null) {
		return false;
	} else {
		if (slot >= MAX_SLOTS) {
			return false;
		}

		// Has an entry in the index
		if (textSlotIndex[slot] >= 0) {
			return true;
		} else {
			return false;
		}
	}
}

private static void closeStore() {

	if (store == null) {
		return;
	}

	try {
		store.closeRecordStore();
	} catch (final RecordStoreException recordStoreException) {
	}
	store = null;
}

private static void openStore(final String storeName) throws RecordStoreException {
	// Passing true creates the store if it does not exist yet.
	store = RecordStore.openRecordStore(storeName, true);
}

private static byte[] readRecord(final String recordName) {
	byte[] data = null;

	try {
		openStore(recordName);
		if (store.getNumRecords() > 0) {
			// Only record 1 is used; a store with no records yields null.
			data = store.getRecord(1);
		}
	} catch (final RecordStoreException exception) {
		new StringBuffer().append("ERROR! Failed reading from RMS: ").append(exception);
		data = null;
	}

	// The store is closed even after a failed read; any failure returns null.
	closeStore();

	return data;
}

private static void writeRecord(final String recordName, final byte[] data) {
	final int length = data.length;
	try {
		openStore(recordName);
		// Overwrites record 1 if present, otherwise adds it, so each name keeps a single record;
		// failures are ignored.
		if (store.getNumRecords() > 0) {
			store.setRecord(1, data, 0, length);
		} else {
			store.addRecord(data, 0, length);
		}
	} catch (final RecordStoreException exception) {
	}
	closeStore();
}

public static void setPattern(final int fill) {
	// lastFill starts at 0 and patternPixels at null, so the first call always fills the array, even
	// with fill 0.
	if (fill != lastFill || patternPixels == null) {
		lastFill = fill;
		if (patternPixels == null) {
			patternPixels = new int[4];
		}
		int i = 4;
		while (i > 0) {
			i--;
			patternPixels[i] = fill;
		}
	}
}

public static void fillClipped(final Graphics g, final int x, final int y, final int w, final int h) {
	int clip_x = g.getClipX();
	int clip_y = g.getClipY();
	int clip_width = g.getClipWidth();
	int clip_height = g.getClipHeight();
	// Intersects the rectangle with the current clip. Example: clip (0,0,10,10) and rect (8,8,5,5)
	// give fill (8,8) with width min(13,10)-8=2 and height 2.
	int fill_x = x > clip_x ? x : clip_x;
	int fill_y = y > clip_y ? y : clip_y;
	int fill_width = (x + w < clip_x + clip_width ? x + w : clip_x + clip_width) - fill_x;
	int fill_height = (y + h < clip_y + clip_height ? y + h : clip_y + clip_height) - fill_y;
	if (fill_width <= 0 || fill_height <= 0) return;
	setClip(g, fill_x, fill_y, fill_width, fill_height);
	// Areas under 4 pixels, such as 1x3, are drawn with one fillPattern call; larger areas step in
	// 2x2 blocks, and the clip set above trims blocks that overhang odd edges.
	if (fill_width * fill_height < 4) {
		fillPattern(g, patternPixels, fill_width, fill_x, fill_y, fill_width, fill_height, true);
	} else {
		// Fill the area in 2x2 blocks
		int width = fill_width + fill_x;
		int height = fill_height + fill_y;
		for (int i = fill_x; i < width; i += 2) {
			for (int j = fill_y; j < height; j += 2) {
				fillPattern(g, patternPixels, 2, i, j, 2, 2, true);
			}
		}
	}
	// Restores the caller's original clip.
	setClip(g, clip_x, clip_y, clip_width, clip_height);
}

/*
 * Drives a menu screen's state. setMode picks one of the screens -1 to 6 and which back and
 * confirm keys count. handleInput turns key presses into cursor moves, screen changes and calls to
 * startSound and requestState. drawModeScreen paints the header, footer and per-scene text for the
 * current mode2. All state lives in static fields shared by these methods: handleInput sets
 * actionPending, cursorSide and sceneId before drawModeScreen reads them, and drawModeScreen writes
 * drawY and infoShown, which the next handleInput uses to limit scrolling; updateSlide and
 * drawMeter animate a panel offset and a fill bar from elapsed time.
 */
	private static int cursorSide;
	private static int waitTimer;
  /**
   * Row of drawOptionList that gets the white border, unless nightMode is passed.
   */
	/**
	 * columnCursor and rowCursor address the two-wide grid of mode 4; cellRow and cellCol hold the
	 * same option index 0 to 3 in mode 0.
	 */
	private static int columnCursor,rowCursor,cellRow,cellCol;
	private static String costValueText,extraCostValueText;
	

	
	
	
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
				int distance = (slideTarget - slideLast < 0) ? -(slideTarget - slideLast) : slideTarget - slideLast;
				int delta = fromFixed(((slideTime << 8) / 100) * distance);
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
			} else if (player == null || player.type != 2) {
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
		// Filled width is meterValue as a fraction of meterMax in 1/256 steps, times
		// barLength; at half, (50 << 8) / 100 is 128.
		int fillWidth = fromFixed(((meterValue  << 8) / meterMax) * barLength);
		// Phases 4 and 5 draw a fixed four-band bar 10 rows tall: rows 0, 1 to 4, 5 to 8 and 9.
		if (menuPhase == 4|| menuPhase==5) {
			graphics.setColor(0x5e08d4);
			fillRectOnScreen(barX, barMax  , fillWidth, 1);
			graphics.setColor(0xd5b5ff);
			fillRectOnScreen(barX, barMax  + 1, fillWidth, 4);
			graphics.setColor(0x5e08d4);
			fillRectOnScreen(barX, barMax  + 5, fillWidth, 4);
			graphics.setColor(0x3b028a);
			fillRectOnScreen(barX, ((10) + (barMax ))-1, fillWidth, 1);
		} else {
			for (int i = 0; i < 10; i++) {
				if (!bossMode) {
					// Ten one-pixel rows take five colours from row colorRow of the table, two
					// rows per colour.
					color = meterTable[17 * colorRow + 3 + i / 2];
					graphics.setColor(color);			
			} else if (bossMode) {
				// On colour row 2 in boss mode, a value outside the Actor2 range switches to
				// table offsets 54 or 71, which are the start of rows 3 and 4 of the same 17-wide
				// layout.
				if (colorRow == 2 && Actor2.energyValue < Actor2.energyMin) {				
					color = meterTable[54 + i / 2];
					graphics.setColor(color);
				} else if (colorRow == 2 && Actor2.energyValue > Actor2.energyMax) {
					color = meterTable[71 + i / 2];
					graphics.setColor(color);
				} else {
					color = (meterTable[17 * colorRow + 3 + i / 2]
							+ meterTable[17 * colorRow + 10 + i / 2]) / 2;
					graphics.setColor(color);

				}
			}
			fillRectOnScreen(barX, ((i) + (barMax )), fillWidth, 1);
		}

		}
		// Restores the full 128 by 149 clip for later drawing.
		setClipRect(0, 0, 128, 149);
		return barX + fillWidth;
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
			leftSoftKeyOn=false;
			rightSoftKeyOn=false;
			break;
		case 0:
			Actor2.resetAll();
			leftSoftKeyOn = false;
			rightSoftKeyOn = true;
			sceneId = 0;
			break;
		case 4:
			leftSoftKeyOn = true;
			rightSoftKeyOn = true;
			columnCursor = 0;
			rowCursor=0;
			cursorSide=0;
			infoShown=false;
			break;	
		case 3:
			// In preview mode 3 key 19 is handled only by the mode 3 branch of handleInput, not by
			// the title check.
			if (scenePageOpen== true) {
				leftSoftKeyOn=false;
			}
			else {
				leftSoftKeyOn = true;
			}
			rightSoftKeyOn = true;
			cursorSide=0;
			infoShown=false;
			break;	
		case 5:
			leftSoftKeyOn = true;
			rightSoftKeyOn = true;
			break;
		case 6:
			leftSoftKeyOn = true;
			rightSoftKeyOn = true;
			break;
		case 2:
		case 1:
			leftSoftKeyOn = true;
			rightSoftKeyOn = true;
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
		if (leftSoftKeyOn) {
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
		if (rightSoftKeyOn) {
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
			Actor2 item = (mode2 == 1) ? Actor2.lists[4] : Actor2.lists[5];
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
					item = Actor2.lists[slot];
				}
				// Only entries of kind -16 are stepped over, so the walk stops early at the first
				// entry of another kind.
				while (item != null && idx < (cursorIndex2) && item.type == -16) {
					item = item.next;
					idx++;
				
				}			
				
				// The swap was only for the lookup, so the shown cursor is put back.
				cursorIndex2 = savedCursor;
				// An entry's first action needs values[10] set and values[14] equal to 1, its
				// second values[12] and values[15]; selectedButton picks which is tried.
				if (selectedButton == 0 && item.attrs[10] != -1 && item.attrs[14] == 1) {
					
					startSound(39);
					item.onChoice(1, mode2);
					measureItemList(slot);
					break listInput;
				} 
				else if (selectedButton == 1 && item.attrs[12] != -1 && item.attrs[15] == 1) {
					
					item.onChoice(2, mode2);
					
					startSound(39);

					measureItemList(slot);
					break listInput;
				}
			} else if (isPressedPrev(1) || isPressedPrev(8)) {
				actionPending = true;
				if (cursorIndex2 > 0 ) {
					cursorIndex2--;
					scrollOffset += stepSizeB;
					selectedButton = 0;
					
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
					selectedButton = 0;
					
				}
			}
			else if (isPressedPrev(3) || isPressedPrev(10) || isPressedPrev(4) || isPressedPrev(12)) {
				actionPending = true;
				selectedButton = 0;
				// Right picks the second button (at x 76), left the first.
				if (isPressedPrev(4) || isPressedPrev(12)) selectedButton = 1;
			}
		

		}
		if (hasInfo) {
			sprites[23].setText(resolveText(8559));
			if (isPressedPrev(17) && (waitTimer == 0)) {
				startSound(39);
			}
			
		}
		}
		}

		// Back: leaves the screens through menu 38 and state 14 and clears all selection state.
		if (action == 2) {		
		
			startSound(38);
			setMode(-1);
			requestState(14);
			isPreviewing=false;
			scenePageOpen=false;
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
		if (action == 1 && mode2 == 3 && scenePageOpen== true) {
			actionPending = true;
			actionDone = true;
			if (mode2 == 3) {				
		
				isPreviewing=true;
				
				requestState(11);
	
				
			}
			return;
		}
		else if (scenePageOpen== false && action == 1){
			setMode(0);
			startSound(38);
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
			badgeCount = 0;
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

			// rowCount is the number of grid rows, two scenes per row; lastRowWidth is the width of the last
			// row, 2 when count is even and 1 when odd.
			int rowCount = (count / 2) + ((count == 2 || count % 2 == 0) ? 0 : 1);
			int lastRowWidth=(count % 2 == 0) ? 2 :  count % 2 ;
			{
				// Left and right wrap within the row, using the last row's width when the cursor
				// is on the last row.
				if (isPressedPrev(3) || isPressedPrev(10)) {
					if (rowCursor == rowCount - 1) {
						if (columnCursor == 0)
							columnCursor = lastRowWidth - 1;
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
					if (rowCursor == rowCount - 1) {
						if (columnCursor == lastRowWidth - 1)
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
						if (columnCursor >= lastRowWidth - 1)
							columnCursor = lastRowWidth - 1;
						
						rowCursor = rowCount - 1;
					} else
						rowCursor--;
					
					actionPending = true;
					sceneId = 0;
				}
				else if (isPressedPrev(2) || isPressedPrev(14)) {
					if (rowCursor == rowCount - 1) {
						rowCursor = 0;
						
					} else if (rowCursor == rowCount - 2) {
						if (columnCursor >= lastRowWidth - 1)
							columnCursor = lastRowWidth - 1;
					
						rowCursor = rowCount - 1;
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
	private static void drawModeScreen() {
				if (mode2 >= 7 || mode2 < -1) {
					return;
				}
				
		switch (mode2) {
		case -1:	
			break;
		case 4:	
			{
				drawHeader(resolveText(578));
				drawFooter(resolveText(584), resolveText(585), false);
				drawExtras();				
			}
			break;
		case 0:	
			
			{
				drawHeader(resolveText(577));
				drawFooter(null, resolveText(585), false);
				drawItemDetail(true, 0, true);
				drawOptionList(false);
			
			}
			
			break;
		case 5:	
			{
				drawHeader(resolveText(582));
				drawFooter(resolveText(584), resolveText(585), false);
			}
			break;
		case 6:	
		{
			drawHeader(resolveText(583));
			drawFooter(resolveText(584), resolveText(585), false);
		}
			break;
		case 1:	
			{
				drawHeader(resolveText(581));
				drawFooter(resolveText(584), resolveText(585), false);	
				drawItemDetail(false, 0, true);
				drawItemList(4);
			}
			break;
		case 2:
			{
				drawHeader(resolveText(580));
				drawFooter(resolveText(584), resolveText(585), false);
				drawItemDetail(false, 0, true);
				drawItemList(5);
			}
			break;
		case 3:		
		
			{
				drawHeader(resolveText(579));
				if (scenePageOpen== true) {
					drawFooter("null", resolveText(585), false);
					drawItemDetail(true, sceneId, false);
				}
				else {
					drawFooter(resolveText(584), resolveText(585), false);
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
			
			int base = sceneTier();
			sprites[23].setFrame(0);
			String headingText = resolveText(587) + ": ";
			// Each scene owns nine consecutive texts from 595 + base, so scene s starts 9 * s
			// further on; the lines below step by Sprite.getTextHeight() - 1.
			String line1 = headingText + resolveText(595 + base + 9 * sceneId);
			String wrapped1 = sprites[23].wrapText(line1, 124);
			drawText(23, 0, wrapped1, 4, 14, 0);
			sprites[23].setText(wrapped1);
			int y1 = Sprite.getTextHeight() - 1;
			drawY += y1;
			int y2 = y1 + 14;
			String line2 = (resolveText(588) + ": ")
					+ resolveText(596 + base + 9 * sceneId);
			String wrapped2 = sprites[23].wrapText(line2, 124);
			drawText(23, 0, wrapped2, 4, y2, 0);
			sprites[23].setText(wrapped2);
			drawY += (Sprite.getTextHeight() - 1);
			int y3 = y2 + (Sprite.getTextHeight() - 1);
			String line3 = (resolveText(589) + ": ")
					+ resolveText(597 + base + 9 * sceneId);
			String wrapped3 = sprites[23].wrapText(line3, 124);
			drawText(23, 0, wrapped3, 4, y3, 0);
			sprites[23].setText(wrapped3);
			drawY += (Sprite.getTextHeight() - 1);
			int y4 = y3 + (Sprite.getTextHeight() - 1);
			String line4 = (resolveText(590) + ": ")
					+ resolveText(598 + base + 9 * sceneId);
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
			drawY += (Sprite.getTextHeight() - 1);
			y5 = y4 + (Sprite.getTextHeight() - 1);
			status = resolveText(591) + ": ";
			// Status text offset is 0, 1 when charged and 2 when boosted; boosted wins when both
			// hold.
			int d = 0;
			if (isCharged(sceneId))
				d = 1;
			if (isBoosted(sceneId))
				d = 2;
			statusLine = status + resolveText(599 + base + d + 9 * sceneId);
			wrappedStatus = sprites[23].wrapText(statusLine, 124);
			drawText(23, 0, wrappedStatus, 4, y5, 0);
			sprites[23].setText(wrappedStatus);
			drawY += (Sprite.getTextHeight() - 1);
	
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
			
			costLabel = resolveText(593);
		       costLabelWrapped = sprites[23].wrapText(costLabel, 120);
		      
		      y6 = 78;   
		      if(sceneId==0)y6-=9;
		      showStatus = y6 > 68;
		      costValueText = resolveText(d + 604 + 9 * sceneId);
		      // Inside the mode 3 branch mode2 is always 3, so scene 0 alone takes labels[0].
		      String resolvedCostLabel = (mode2 == 3 && sceneId == 0) ? labels[0] : costValueText;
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
		                  int lineHeight = Sprite.getTextHeight()-1-panelHeight;
		                  drawY += lineHeight;
		                  y6 += lineHeight;
		                  cursorSide=1;
		            }
		            else {
		                  drawText(23, 0, costLine, 4, y6, 0);
		                  int lineHeight= Sprite.getTextHeight()-1;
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
		   		   costLabel = resolveText(594);
					   costLabelWrapped = sprites[23].wrapText(costLabel, 120);
		            extraCostValueText = resolveText(d + 605 + 9 * sceneId);
		            resolvedCostLabel = (mode2 == 3 && sceneId == 0) ? labels[1] : extraCostValueText;
		            String costText2 = (resolvedCostLabel == null) ? "" : costLabelWrapped + ": " + resolvedCostLabel;
		            
		            costLine = (costText2);
		            
		            showExtra = y6 > 68;
		          String wrappedExtraCost = sprites[23].wrapText(costLine, 120);
				   
				   if(showExtra )
			            drawText(23, 0, wrappedExtraCost, 4, y6, 0);
				   
				   sprites[23].setText(wrappedExtraCost);
		
				   
		            drawY += Sprite.getTextHeight()-1;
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
