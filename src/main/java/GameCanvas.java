/*
 * Holds the shared state of a MIDP game canvas as static fields: screen and menu id tables,
 * per-stage resource paths, save and load buffers, actor arrays, input, drawing and text state.
 * Because nearly every field is static, all instances and every class that reads the public fields
 * see a single copy, and values last as long as the class stays loaded. Java sets static fields in
 * the order written and then runs the static block, which matters where one initializer assigns
 * another field. requestState is the only behaviour defined: it records a state number and raises
 * a flag in one step, and leaves both for whichever code reads them.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends the MIDP Canvas and takes on the InputHandler, RenderHandler and Runnable contracts.
 * Only startTime, splashImage and frameStart belong to an instance; everything else is static, so
 * creating a second canvas does not reset scores, menus or buffers, and any reset has to assign
 * the static fields explicitly.
 */
public final class GameCanvas extends Canvas implements InputHandler, RenderHandler, Runnable {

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
   private static int defaultScreen = 0;
   /**
    * Public and static, so any class can read or overwrite it directly; the same holds for every
    * public static field below, and nothing here checks the values written.
    */
   public static int screenId2 = 0;
   private static int frameCounter = 0;
   private static boolean paused2 = false;
   private static boolean running = false;
   public static int frameCount = 0;
   private static int elapsedTime = 0;
   /**
    * itemCount and keyCode start at -1, which lies outside every array index range, so code must
    * test for -1 before using either as an index.
    */
   private static int itemCount = -1;
   private static int keyCode = -1;
   private static boolean gameOver = false;
   private static boolean waiting = false;
   /**
    * Stays null until some code assigns an array, so reads of colorTable[i] need that assignment
    * to have run first.
    */
   private static int[] colorTable = null;
   private static int[] loadingScreens = new int[]{35, 38, 37, 170, 171, 172, 173, 174, 175, 176, 178, 179, 180, 30, 1, 31, 32, 0, 33, 181, 182, 39, 34, 168};
   private static int[] bonusScreens = new int[]{22, 21, 20, 24, 157, 164};
   /**
    * The first six values repeat bonusScreens in the same order, but the two are separate arrays,
    * so editing one leaves the other as it was.
    */
   private static int[] cutsceneScreens = new int[]{22, 21, 20, 24, 157, 164, 161, 101, 162, 40, 6, 140, 0, 2, 41, 0, 102, 143, 155, 158, 163, 144, 156, 160, 167, 142};
   /**
    * Shares the run 161 through 102 with cutsceneScreens and, like it, holds 0 twice. A search by
    * value stops at the first 0, so the second one can be reached only by position.
    */
   private static int[] defaultItems = new int[]{169, 161, 101, 162, 40, 6, 140, 0, 2, 41, 0, 102, 159, 143, 155, 158, 163, 144, 156, 142};
   private static int[] pauseScreens = new int[]{161, 165, 162, 166, 6, 140, 0, 155};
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
   private static int scrollOffset;
   private static int scrollTarget;
   private static byte[][] byteTables;
   private static short[][] shortTables;
   /**
    * Has five entries, the same count as the rows of slotIds and animTable and the entries of
    * boundsX, so one index from 0 to 4 is valid in all four tables.
    */
   private static int[] cellFlags = new int[]{1, 50, 1, 1, 1};
   private static int[][] animTable = new int[][]{new int[0], {0, 1, 3, 5, 6, 18, 19, 20, 22}, new int[0], new int[0], new int[0]};
   private static int[] menuItemIds = new int[]{84, 68, 60, 73};
   private static int[] cacheBuffer = new int[]{92, 93, 94, 96, 97, 98, 100, 101, 102, 103, 104};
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
   private static int[] frames = new int[]{34, 35};
   private static int[] cellFlags2 = new int[]{6, 7};
   private static int[] trophyIds = new int[]{29, 74, 69, 91};
   /**
    * Same four values as trophyIds, but a separate array, so a write to one is not seen through
    * the other.
    */
   private static int[] menuLayoutA = new int[]{29, 74, 69, 91};
   /**
    * One element only, so defaultValues[0] is the single valid index.
    */
   private static int[] defaultValues = new int[]{10};
   /**
    * savedSelection (12 entries) and itemFlags2 (20 entries) are allocated once at class load and
    * start as zeros by Java's defaults, while savedOrder stays null until assigned.
    */
   private static int[] savedSelection = new int[12];
   private static int[] savedOrder;
   private static int[] itemFlags2 = new int[20];
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   private static int cursorX;
   private static int cursorY;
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
    * 48 flags, of which 17 start true: indices 2 to 5, 8, 9, 11, 12, 16 to 18, 27, 28, 30, 31, 39
    * and 44. visitedCount is a separate field that starts at 0.
    */
   private static boolean[] visited = new boolean[]{false, false, true, true, true, true, false, false, true, true, false, true, true, false, false, false, true, true, true, false, false, false, false, false, false, false, false, true, true, false, true, true, false, false, false, false, false, false, false, true, false, false, false, false, true, false, false, false};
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
   private static int animFrame;
   private static int animTimer;
   private static int animSpeed;
   private static int animX;
   private static int animY;
   private static int animStart;
   private static int animEnd;
   private static int fadeLevel;
   private static int fadeStep;
   private static int fadeTarget;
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
   public static int level;
   public static int stage;
   private static int bestScore;
   private static int stageTimer;
   private static boolean stageCleared;
   private static int stageCount;
   private static int stageIndex;
   private static boolean soundOn;
   private static boolean musicOn;
   private static boolean vibrationOn;
   private static boolean hintsOn;
   private static int[] stageScores;
   private static int[] stageStars;
   private static String playerName;
   private static SpriteSheet mainSheet;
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
   private static int bonusTime = 0;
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
   private static boolean hasTitle = false;
   private static boolean hasSubtitle = false;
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
   private static boolean repeatActive = false;
   private static int bonusTime21 = 0;
   private static int bonusTime22 = 0;
   private static int repeatDelay;
   private static int bonusTime23 = 0;
   private static int bonusTime24 = 20;
   private static int[] rowLengths = new int[]{17, 14, 13, 14, 9, 16};
   private static int[] columnLengths = new int[]{17, 8, 10, 10, 16};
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
   private static SpriteSheet[] sheets = null;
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
   private static int[] gridSizes;
   /**
    * The initializer assigns gridSizes as a side effect, so gridSizes holds the six sizes from
    * here on and keySequenceLength becomes 6. Fields above this line see gridSizes as null during
    * static initialization; fields below see the array.
    */
   private static int keySequenceLength = (gridSizes = new int[]{7, 9, 15, 13, 12, 10}).length;
   private static int keySequenceIndex = 0;
   private static boolean keySequenceDone = false;
   private static int[] keySequence;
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
   private static int textScrollSpeed = 0;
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
   private static Actor selectedActor;
   public static boolean[] enemyAlive;
   public static boolean[] itemTaken;
   public static boolean[] bulletActive;
   private static boolean actorsReady;
   private static int actorCount;
   private static boolean actorsMoving;
   private static boolean actorsPaused;
   private static int spawnTimer;
   private static int spawnDelay;
   private static int spawnIndex;
   private static int spawnX;
   private static int spawnY;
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
   private static int hintTimer;
   public static boolean hintsEnabled = true;
   public static int hintState;
   public static int[] hintIds;
   private static boolean hintVisible;
   private static Effect[] effects;
   private static int effectCount;
   public static int effectIndex = 0;
   private static int effectTimer;
   private static int effectTarget = -1;
   public static int comboCount;
   private static int comboTimer;
   private static int comboBest;
   public static boolean comboActive;
   private static int bonusScore;
   public static int bonusX;
   public static int bonusY;
   private static int bonusFrame;
   private static int bonusDuration;
   private static boolean bonusVisible;
   private static boolean bonusCollected;
   private static int shakeX;
   private static int shakeY;
   private static boolean shaking;
   private static int shakeTimer;
   private static int shakePower;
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
   private static boolean[] achievements = new boolean[7];
   /**
    * Java array assignment shares the reference, so activeTable starts as the very array
    * InputHandler.DEFAULT_TABLE names, and a write through activeTable[i][j] changes that shared
    * table for every reader.
    */
   private static int[][] activeTable = InputHandler.DEFAULT_TABLE;
   private static int lastKey = -1;
   private static int lastAction = -1;
   private static int lastTouch = -1;
   private static boolean keyRepeat;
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
   private static String[] levelPaths = new String[]{"/88", "/89", "/90", "/91", "/92", "/93", "/94", "/95", "/96", "/97", "/98", "/99", "/100", "/101", "/102", "/103", "/104", "/105", "/106", "/107", "/108", "/109", "/110", "/111", "/112", "/113", "/114", "/115", "/116", "/117", "/118"};
   /**
    * 19 entries, the same length as stagePaths, gridWidths, panelMap and stageExtraIds; several
    * entries are empty strings rather than paths.
    */
   private static String[] tutorialPaths = new String[]{"", "/68", "/69", "/71", "/72", "", "/74", "/75", "", "", "", "/79", "", "", "", "", "", "", ""};
   /**
    * The same 19 strings as the first 19 of levelPaths, held in a separate array, so editing one
    * list leaves the other unchanged.
    */
   private static String[] stagePaths = new String[]{"/88", "/89", "/90", "/91", "/92", "/93", "/94", "/95", "/96", "/97", "/98", "/99", "/100", "/101", "/102", "/103", "/104", "/105", "/106"};
   /**
    * Final only fixes the reference; the 19 ints inside can still be overwritten. Index 0 holds -1
    * and indices 1 to 18 hold 1.
    */
   public static final int[] gridWidths = new int[]{-1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   private Image splashImage;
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
    * Eleven rows of three ints, sorted by the first column (19 up to 29). Where the first value
    * repeats, for 19 and 22, one row has -1 in the second column and the other a non-negative
    * value. The rows starting with 25 and 26 share the same third value.
    */
   private static int[][] eventTable = new int[][]{{19, -1, 8502}, {19, 3, 8503}, {20, -1, 8504}, {22, -1, 8506}, {22, 11, 8507}, {23, -1, 8508}, {25, -1, 8511}, {26, -1, 8511}, {27, -1, 8512}, {28, -1, 8513}, {29, -1, 8514}};
   private static int[] buttonPos = new int[]{80, 400, 200, 350, 720, 80};
   /**
    * Four rows of pairs; row 0 is {-1, -1} and rows 1 to 3 hold 2, 1 and 0, with both elements of
    * each pair equal.
    */
   private static int[][] cursorRows = new int[][]{{-1, -1}, {2, 2}, {1, 1}, {0, 0}};
   private static int paletteIndex = 0;
   private static int[][] palettes;
   /**
    * A single flat int array, so any record boundaries inside it are found only by position;
    * inserting or removing one value shifts every value after it.
    */
   private static int[] levelData = new int[]{
      3, 134, 122, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 16770651, 16770651, 16759631, 16753920, 16753920, 16753920, 16759631, 5, 3, 118, 7986944, 7986944, 7986944, 7986944, 7986944, 5620480, 1485824, 7986944, 7986944, 7986944,
      7986944, 7986944, 5620480, 1485824, 5, 3, 118, 13001675, 7602310, 7602310, 7602310, 7602310, 5046344, 8271459, 13001675, 10290858, 10290858, 10290858, 10290858, 7278945, 10306169, 5, 3, 121, 6310788, 2556744, 2556744, 2556744,
      2556744, 589864, 6372954, 6310788, 2556744, 2556744, 2556744, 2556744, 589864, 6372954, 5, 3, 121, 16752814, 13565960, 13565960, 13565960, 13565960, 9043991, 11877938, 16752814, 13565960, 13565960, 13565960, 13565960, 9043991, 11877938
   };
   public static Graphics graphics = null;
   private static Graphics screenGraphics = null;
   static boolean repaintPending;
   private static int repaintCount;
   private static long lastRepaint;
   private static boolean repaintForced;
   private static int screenWidth = 128;
   private static int screenHeight = 149;
   private static Display display;
   private static boolean displaySet;
   private static MIDlet midlet;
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
   private static GameCanvas instance;
   private static int drawX;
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
    * Stores the requested number in frameCounter and sets paused2 in the same call, without any
    * check, so negative or out-of-range values are accepted. A second call before the flag is read
    * overwrites the first number while paused2 stays true, and both fields are static, so every
    * instance sees the latest request.
    */
   private static void requestState(int state) {
      frameCounter = state;
      paused2 = true;
   }

}
