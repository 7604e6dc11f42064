import javax.microedition.lcdui.Image;

/**
 * Game object that lives in one of seven intrusive doubly linked lists. The `type` field picks its
 * behaviour: the hero, NPCs, enemies, scenery, trigger zones, the camera, layer markers and so on.
 * Most per-type data sits in `attrs`, whose layout differs per type and is fixed in `createActor`.
 * The hero's movement state is kept in statics, so only one hero is driven at a time.
 */
final class Actor2 {
    /**
     * Indexed as `seen[kind][attrs[1]]` and set to true by `createActor` for every actor of type
     * 1, 2 or 10. It is null until `resetArrays` allocates it as 7 by 30, so a family of 7 or
     * more, or a variant of 30 or more, throws when such an actor is created.
     */
    static boolean[][] seen = null;
    /**
     * Milliseconds counted down by the hero's update each frame and held at 0 from below.
     */
    private static int chargeTimer = 0;
    /**
     * Milliseconds the hero has held a direction on its current facing axis while in mode 3. Once
     * it passes 150 the hero leaves mode 3 for mode 2 or mode 1 and the counter goes back to 0.
     */
    private static int turnTimer = 0;
    static int spawnCount = 0;
    static int tickCount = 0;
    /**
     * With `fearing`, a 0 to 150 ms hysteresis counter that makes the map marker toggle `fearing`
     * while it is near the hero on screen. `createActor` starts both at 150 and true for each type
     * 25 actor.
     */
    static int fearTimer;
    static boolean fearing;
    /**
     * Counted up each time a type 10 actor's state 8 animation finishes in normal play. Being
     * static, it is shared by every such actor, and from 2 on it changes which state follows.
     */
    public static int kills;
    /**
     * Raised when the hero ends a mode 6 walk, or when the actor with `selectedId` reaches its
     * goal in multiplayer. This class only ever sets it to true.
     */
    static boolean touched = false;
    /**
     * Id of the NPC whose script the hero's last interaction started. Each NPC interaction first
     * sets it to -1, so a talk that only shows a prompt leaves it at -1.
     */
    static int targetId;
    /**
     * Second sprite of a type 25 marker, built in `prepareAll` from the same sprite set. It plays
     * animation 21 at the marker's position whenever the marker itself shows some other frame.
     */
    private Actor healthBar;
    private static int chargeCount;
    static int score;
    static int lockedId = -1;
    /**
     * Cleared by the map marker's update on every frame the marker is shown; while it is true the
     * marker's draw returns before drawing anything.
     */
    public static boolean cursorVisible;
    private boolean stopped;
    /**
     * Column used in `frameTable` and `dirTable`, set from `kind` by `updateFrame`. `frameTable`
     * has columns 0 to 2, but `dirTable` only has columns 0 and 1, so type 10 actors need a family
     * that gives 0 or 1.
     */
    public int frameOffset;
    /**
     * Heads of the seven actor lists. `drawAll` and `updateAll` walk them in index order, so a
     * higher list draws over a lower one. `clearLayers` keeps lists 4 to 6.
     */
    static Actor2[] lists = new Actor2[7];
    /**
     * Dirty rectangles collected while drawing one list, at most 50 per list. `addClip` has no
     * bound check, so more than 50 clipped actors in one list would overrun this array.
     */
    private static int[][] clipRects = new int[50][4];
    /**
     * Number of rectangles held in `clipRects`. `drawAll` zeroes it at the start of each list
     * while the HUD is shown, and `addClip` raises it for each rectangle it keeps.
     */
    private static int clipCount;
    /**
     * Image cache indexed by image id within the actor's sprite set. It is null until first
     * needed, and is dropped by `reset`, `clearList`, eviction in `drawSprite`, or when a hidden
     * actor is off screen.
     */
    public Image[] images = null;
    /**
     * Ids of the cached images in the order they were loaded. Eviction in `drawSprite` relies on
     * this order to clear everything after the first 13 entries and keep the rest.
     */
    private int[] imageIds = null;
    /**
     * Number of valid entries at the front of `imageIds`.
     */
    int imageCount = 0;
    /**
     * Generated ids count down from here so they stay clear of ids read from level data.
     * `nextFreeId` skips any id that is already in use.
     */
    private static int nextId = -99999;
    /**
     * Hero mode, changed through `setMode`. `updateAll` acts on 0 (standing, may interact), 1
     * (walking), 3, 4, 6 (scripted walk) and 7 (pushed toward the chase point after a hit); any
     * other value gets no handling there.
     */
    static int mode = 0;
    // direction key masks: 1028 up, 2304 down, 4242 left, 8776 right
    private static int facing = 2304;
    /**
     * Facing recorded at the last mode or frame change. Mode 3 leaves it unchanged, so the hero
     * can keep drifting along it while `facing` already points another way.
     */
    private static int lastFacing = 0;
    /**
     * Movement rate used by the step loop. `setMode` sets it to 0 in modes 0 and 7, raises it in
     * mode 1 and lowers it in modes 3 and 4; in mode 6 its value also picks walk or run frames.
     */
    static int heroSpeed = 0;
    /**
     * Speed percentage applied to hero walking while inside a type 56 zone; -1 means no change.
     */
    private static int speedPct = -1;
    private static int attackTimer;
    /**
     * Milliseconds spent holding the same direction in mode 1. It is zeroed on a turn, when the
     * keys are released, and by `setMode` in modes 0, 3, 4, 6 and 7.
     */
    private static int idleTimer;
    /**
     * Cleared to 0 after each interaction attempt made from mode 0.
     */
    static int pendingAction;
    static int maxPriority;
    private static boolean blocked;
    /**
     * While true, the standing pose uses the row 181 past the base facing row.
     */
    static boolean alerted;
    /**
     * Ten slots filled each frame with the nearest interactable of each kind, then read by the
     * interaction loop in the same frame. Only type 1 actors get this array from `createActor`.
     */
    public Actor2[] nearby;
    /**
     * Side chosen by `tryMove` to slide around a head-on wall: 1 up, 2 down, 3 left, 4 right, 0
     * none. It is kept across frames so the hero keeps sliding the same way, and is zeroed when
     * the hero stops walking.
     */
    private static int sideChoice;
    /**
     * Half-size in pixels of the hero's collision probe, used by the step loop and by `tryMove`.
     */
    private static int stepSize = 6;
    /**
     * Script started by the last NPC interaction, or -1 when the last press only cleared it.
     */
    private static int lastScript = -1;
    /**
     * Route ids of NPCs that stopped for the hero (state 4). `isRouteStopped` looks ids up here and
     * `resumeIfClear` removes them again. Only five can be held; a sixth is silently not recorded.
     */
    private static int[] stoppedRoutes = {-1, -1, -1, -1, -1};
    /**
     * Id of the actor that takes input in multiplayer, or -2 for any. An NPC or type 10 actor with
     * this id also ignores the hero as an obstacle and sets `touched` when it reaches its goal.
     */
    public static int selectedId;
    /**
     * Index into the current path. Paths are read from their end, so this counts down toward 0 as
     * path cells are reached.
     */
    private int pathIndex;
    private int[] pathStart;
    /**
     * Goal cell of the last path search; the -1 given by `prepareAll` forces a search on the first
     * walk step.
     */
    private int[] pathGoal;
    private int pathBlock;
    private int pathLen;
    private PathFinder path;
    /**
     * Actor the camera tracks, set by `follow` and `followDelayed`; with none, `moveCamera` leaves
     * the camera where it is.
     */
    public Actor2 owner = null;
    /**
     * Camera phase: 0 while gliding toward the owner, 1 once following. `follow` sets 1 directly;
     * `followDelayed` sets 0.
     */
    public int moveState;
    /**
     * Camera velocity in pixels. Once the glide is over it decays toward 0 each frame and is
     * subtracted from the camera position.
     */
    private int velX;
    private int velY;
    /**
     * Vertical bias for the camera. It only moves the view beyond ±5000, and only while following
     * the hero; `resetFollow` clears it.
     */
    private int tilt;
    private int offX;
    private int offY;
    /**
     * Screen area taken out of focus clamping. `clampView` subtracts index 2 from the 176 pixel
     * view width and index 3 from the 204 pixel height, and index 1 extends a focus tile's area
     * upward.
     */
    private static int[] hudRect = null;
    /**
     * Milliseconds since the glide started and the glide's total length. Near the end `moveCamera`
     * stretches the total, so the glide slows as it arrives.
     */
    private int moveElapsed;
    private int moveDuration;
    /**
     * Camera position in pixels when the glide started; `interpolate` runs from here to the owner.
     */
    private int startX;
    private int startY;
    /**
     * Columns are picked by `frameOffset` (0, 1 or 2, see `updateFrame`), so one row gives the
     * same pose for each sprite family. 145 is the filler for "no animation in this family".
     * `chooseFrame` only plays an entry that is below the animation count.
     */
    public static final short[][] frameTable = {{0, 22, 0}, {1, 23, 1}, {1, 23, 1}, {2, 24, 2}, {0, 145, 145}, {1, 145, 145},
            {1, 145, 145}, {2, 145, 145}, {0, 22, 145}, {1, 23, 145}, {1, 23, 145}, {2, 24, 145}, {9, 28, 3},
            {10, 29, 6}, {11, 30, 4}, {12, 31, 5}, {13, 36, 145}, {14, 37, 145}, {14, 37, 145}, {15, 38, 145},
            {16, 39, 145}, {17, 40, 145}, {17, 40, 145}, {18, 41, 145}, {19, 44, 145}, {20, 43, 145}, {20, 43, 145},
            {21, 44, 145}, {22, 47, 145}, {23, 46, 145}, {23, 46, 145}, {24, 47, 145}, {25, 119, 145}, {25, 120, 145},
            {26, 48, 145}, {27, 49, 145}, {28, 50, 145}, {28, 50, 145}, {29, 51, 145}, {30, 52, 145}, {31, 53, 145},
            {32, 54, 145}, {33, 55, 145}, {34, 145, 145}, {35, 56, 3}, {36, 57, 6}, {37, 58, 4}, {38, 59, 5},
            {39, 64, 3}, {40, 65, 6}, {41, 66, 4}, {42, 67, 5}, {145, 145, 145}, {44, 145, 145}, {45, 145, 145},
            {46, 81, 145}, {47, 85, 145}, {48, 89, 145}, {49, 93, 145}, {145, 82, 145}, {145, 86, 145}, {145, 90, 145},
            {145, 94, 145}, {50, 83, 145}, {51, 87, 145}, {52, 91, 145}, {53, 95, 145}, {54, 84, 145}, {55, 88, 145},
            {56, 92, 145}, {57, 96, 145}, {145, 42, 145}, {59, 43, 145}, {59, 43, 145}, {60, 44, 145}, {145, 145, 145},
            {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {65, 111, 145}, {66, 113, 145}, {83, 114, 145},
            {68, 145, 145}, {69, 145, 145}, {70, 145, 145}, {71, 145, 145}, {72, 145, 145}, {73, 145, 145},
            {74, 145, 145}, {75, 145, 145}, {76, 145, 145}, {77, 145, 145}, {78, 145, 145}, {79, 145, 145},
            {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {83, 114, 145}, {145, 145, 145}, {145, 145, 145},
            {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145},
            {145, 145, 145}, {145, 9, 145}, {145, 6, 145}, {145, 0, 145}, {145, 3, 145}, {145, 10, 145}, {145, 7, 145},
            {145, 1, 145}, {145, 4, 145}, {145, 11, 145}, {145, 8, 145}, {145, 2, 145}, {145, 5, 145}, {145, 15, 145},
            {145, 14, 145}, {145, 12, 145}, {145, 13, 145}, {145, 32, 145}, {145, 33, 145}, {145, 34, 145},
            {145, 35, 145}, {145, 108, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 145}, {145, 145, 8},
            {145, 145, 7}, {175, 164, 145}, {167, 145, 145}, {168, 145, 145}, {171, 145, 145}, {170, 145, 145},
            {169, 145, 145}, {172, 145, 145}, {173, 145, 145}, {174, 145, 145}, {177, 165, 145}, {178, 145, 145},
            {179, 145, 145}, {179, 145, 145}, {180, 145, 145}, {183, 145, 145}, {181, 145, 145}, {181, 145, 145},
            {182, 145, 145}, {186, 145, 145}, {184, 145, 145}, {184, 145, 145}, {185, 145, 145}, {145, 145, 9},
            {145, 145, 10}, {145, 145, 11}, {188, 145, 145}, {187, 145, 145}, {145, 108, 145}, {145, 166, 145},
            {145, 109, 145}, {145, 60, 145}, {145, 61, 145}, {145, 62, 145}, {145, 63, 145}, {191, 145, 145},
            {191, 145, 145}, {192, 145, 145}, {192, 145, 145}, {193, 145, 145}, {193, 145, 145}, {145, 16, 145},
            {145, 17, 145}, {145, 16, 145}, {145, 17, 145}, {145, 18, 145}, {145, 19, 145}, {145, 18, 145},
            {145, 19, 145}, {145, 20, 145}, {145, 21, 145}, {145, 20, 145}, {145, 21, 145}, {145, 106, 145},
            {145, 107, 145}, {145, 72, 145}, {145, 71, 145}, {145, 74, 145}, {145, 73, 145}, {145, 76, 145},
            {145, 75, 145}, {145, 78, 145}, {145, 77, 145}, {145, 80, 145}, {145, 79, 145}, {145, 122, 145},
            {145, 121, 145}, {145, 118, 145}, {145, 117, 145}, {145, 115, 145}, {145, 116, 145}, {176, 145, 145},
            {2, 145, 145}, {2, 145, 145}, {2, 145, 145}, {1, 145, 145}, {1, 145, 145}, {1, 145, 145}, {202, 145, 145},
            {203, 145, 145}, {200, 145, 145}, {201, 145, 145}, {145, 101, 145}, {145, 102, 145}, {145, 103, 145},
            {145, 104, 145}, {145, 97, 145}, {145, 98, 145}, {145, 99, 145}, {145, 100, 145}, {145, 127, 145},
            {145, 126, 145}, {206, 145, 145}, {208, 145, 145}, {207, 128, 145}, {145, 145, 145}, {145, 145, 145},
            {209, 145, 145}, {210, 145, 145}, {211, 145, 145}, {212, 145, 145}, {213, 145, 145}, {214, 145, 145},
            {216, 145, 145}, {215, 145, 145}, {218, 145, 145}, {217, 145, 145}, {220, 145, 145}, {219, 145, 145},
            {221, 145, 145}, {145, 143, 145}, {145, 129, 145}, {145, 130, 145}, {145, 144, 145}, {145, 145, 145},
            {145, 131, 145}, {145, 132, 145}, {145, 133, 145}, {145, 134, 145}, {227, 149, 145}, {227, 148, 145},
            {232, 152, 145}, {233, 153, 145}, {234, 154, 145}, {235, 155, 145}, {230, 151, 145}, {229, 150, 145},
            {145, 137, 145}, {145, 138, 145}, {145, 139, 145}, {145, 140, 145}, {145, 156, 145}, {236, 145, 145},
            {237, 145, 145}, {238, 145, 145}, {225, 146, 145}, {226, 147, 145}, {239, 145, 145}, {240, 145, 145},
            {243, 145, 145}, {241, 145, 145}, {242, 145, 145}, {244, 145, 145}, {67, 112, 145}, {231, 145, 145},
            {245, 157, 145}, {246, 158, 145}, {247, 159, 145}, {204, 124, 145}, {205, 125, 145}, {145, 121, 145},
            {145, 122, 145}, {145, 123, 145}, {249, 175, 145}, {250, 176, 145}, {251, 177, 145}, {145, 160, 145},
            {145, 161, 145}, {145, 162, 145}, {145, 163, 145}, {252, 145, 145}};
    /**
     * Animations for actors of type 10, indexed by state group plus `attrs[8]` (0 up, 1 down, 2
     * right, 3 left), with a column per `frameOffset`. `setEnemyState` and `stepAi` read rows 0-3,
     * 6-9, 24-27 and 32-35.
     */
    private static short[][] dirTable = {{6, 28}, {5, 29}, {3, 30}, {4, 31}, {9, 145}, {12, 145}, {15, 10}, {15, 7}, {14, 1},
            {15, 4}, {8, 145}, {11, 145}, {0, 68}, {0, 69}, {0, 69}, {0, 70}, {0, 42}, {0, 43}, {0, 43}, {0, 44},
            {0, 45}, {0, 46}, {0, 46}, {0, 47}, {0, 16}, {1, 17}, {0, 16}, {1, 17}, {0, 56}, {0, 57}, {0, 58}, {0, 59},
            {17, 145}, {18, 145}, {17, 145}, {18, 145}, {0, 123}, {0, 121}, {0, 121}, {0, 122}, {0, 118}, {0, 117},
            {0, 115}, {0, 116}, {22, 145}, {23, 145}, {24, 145}, {25, 145}};
    /**
     * Static, so the diagonal slide state of one type 10 actor is shared by all type 10 actors.
     */
    private static boolean sliding = false;
    /**
     * Pixel point taken from the type 62 zone that holds the hero. After a hit inside such a zone
     * the hero is pushed toward this point instead of away from the attacker.
     */
    private static int gateX = 0;
    private static int gateY = 0;
    /**
     * Input bits of the current key, from `flagOf`, or 0 with no key.
     */
    private static int keyMask;
    /**
     * Walk speed in percent. It is reset to 110 on every hero frame, then scaled by `speedPct`
     * while walking or sliding.
     */
    private static int speed = 100;
    /**
     * Milliseconds before the hero can be hit again. While it is above 0 the hero sprite blinks
     * and `stepAi` starts no new hit; mode 7 sets it to 500 when the hit animation ends.
     */
    private static int attackCooldown;
    /**
     * While set, mode 7 moves the hero toward `chaseX`/`chaseY`, which are in fixed point. It
     * clears on arrival, at a wall, or at the screen margin.
     */
    private static boolean chasing;
    private static int chaseX;
    private static int chaseY;
    public static int counter;
    public static int pending = 0;
    /**
     * Links within the actor's list. `prev` is null at the head, and both are null while the actor
     * is unlinked.
     */
    Actor2 next;
    private Actor2 prev;
    /**
     * List the actor is linked into, or -1 while unlinked; `unlink` uses it to update the list
     * head.
     */
    int listIndex = -1;
    int type;
    // world position in fixed point
    int x;
    int y;
    /**
     * Top field of the sort key, so a higher layer always sorts after a lower one. Units and the
     * marker use 100, scenery takes it from the record, and type 9 uses 0.
     */
    int layer;
    /**
     * Position at the end of the previous unpaused frame, compared with the current one to set the
     * moved bit in `dirty`.
     */
    private int lastX;
    private int lastY;
    /**
     * Starting animation source: a `frameTable` row for types 1 and 2, an animation id used
     * directly for type 7.
     */
    int spriteId;
    /**
     * Level id. `findActor` reserves -2 for the hero, and ids from `nextFreeId` are negative.
     */
    int id;
    /**
     * Sprite family, used to pick the sprite set and the `frameTable` column. -1 means none, which
     * also skips the sprite set flags in `createActor`.
     */
    int kind;
    int subKind;
    /**
     * Hidden actors are not drawn unless locked, and the hero's nearby search passes over them.
     */
    boolean hidden;
    /**
     * Pixel position on screen, refreshed by `updateScreenPos`. The type 25 marker clamps its own
     * copy after refreshing it.
     */
    int screenX;
    int screenY;
    /**
     * Sort key cached when the actor is inserted. Insertion and re-sort recompute the keys of
     * other actors, so this cache is only used for the actor being inserted.
     */
    private int sortKey;
    /**
     * Bit 1 marks an actor that moved, for `resortDirty`; bit 4 asks background scenery for a full
     * draw.
     */
    private int dirty;
    /**
     * Per-type data. Its length and layout come from `createActor`, and types without a case there
     * leave it null.
     */
    int[] attrs;
    /**
     * Animation player for the actor, built in `prepareAll` or lazily in `draw`.
     */
    Actor sprite;
    /**
     * Scratch rectangle (left, top, right, bottom) shared by `draw`, `isVisible` and `addClip`;
     * any of them may overwrite it, and `addClip` clamps it in place.
     */
    private static int[] bounds = new int[4];
    /**
     * HUD bar value that `updateCharge` eases toward `barTarget`.
     */
    public static int barTarget;
    public static int barValue;
    /**
     * Input to `updateEnergy`. `energyValue` eases toward it, or toward a pulled-back target when
     * it lies outside 30 to 70.
     */
    public static int energyBase;
    public static int energyValue;
    public static int energyMax;
    public static int energyMin;
    public static int energyTarget;
    /**
     * Ids of two actors locked together for drawing, -1 when unused. Their shared countdown is in
     * `lockTimer`; see `draw`.
     */
    public static int lockA;
    public static int lockB;
    public static int lockTimer;
    public static int pendingValue;
    /**
     * Eight values copied from a type 44 record by `createActor`.
     */
    public static int[] slotValues = new int[8];
    // Kept in the VAMP23 save: toolCol and toolRow in bytes 96-103, baseIndex in byte 50 and
    // frozen in byte 105.
    static int toolCol;
    static int toolRow;
    static int baseIndex;
    static boolean frozen;
    // Map position the hero is put back to, in pixels.
    static int mapX;
    static int mapY;
    // Kind the hero takes on the next restore; -1 keeps the current one.
    static int pendingIndex = -1;
    static boolean active;
    static int targetIndex;
    static int targetOffset;
    static int netResult;
    static int slotPanelTimer;
    static boolean dirtyFlag;
    static boolean redraw;
    static int aiPhase;
    // Set by the scripts; `moveCamera` leaves the camera actor where it is while it is set.
    static boolean cameraLock;
    static int moveTarget;
    static int limitA;
    static int limitB;
    boolean enabled;
    int yPos;
    int eventId;
    int savedData;

    /**
     * Allocates the sprite set tables. The effect table is kept if it already exists, so effects
     * survive a reload.
     */
    public static void initArrays() {
        GameEngine.backSprites = new Sprite[28];
        GameEngine.iconSprites = new Sprite[7];
        // The font table is kept when it already exists; the back, icon and effect tables are
        // replaced on every call, which drops any sprites they held.
        if (GameEngine.fontSprites == null) {
            GameEngine.fontSprites = new Sprite[10];
        }
        GameEngine.effectSprites = new Sprite[14];
    }

    /**
     * Like `initArrays`, but also clears the loaded flags and the seen table and drops effect
     * slots 8 and 9. Must run before `createActor` is called for units, since `createActor` writes
     * into `seen`.
     */
    static void resetArrays() {
        // A new level starts with no sprite sets flagged; `createActor` sets the flags for the
        // sets its actors need.
        GameEngine.flagArray = new boolean[28];
        GameEngine.iconSprites = new Sprite[7];
        if (GameEngine.fontSprites == null) {
            GameEngine.fontSprites = new Sprite[10];
        }
        // Font slots 8 and 9 are cleared even when the font table itself is kept.
        GameEngine.fontSprites[8] = null;
        GameEngine.fontSprites[9] = null;
        // Seven families by 30 variants, matching the `seen[kind][attrs[1]]` writes in
        // `createActor`.
        seen = new boolean[7][30];
        GameEngine.backSprites = new Sprite[28];
        GameEngine.effectSprites = new Sprite[14];
    }

    /**
     * Maps a unit family and its variant to a palette index; unknown pairs use palette 0. Example:
     * family 0 with variant 9 gives palette 4.
     */
    private static int paletteFor(int unitKind, int variant) {
        if (unitKind == 0) {
            switch (variant) {
                case 2:
                case 15:
                    return 5;
                case 5:
                    return 2;
                case 6:
                case 11:
                case 12:
                case 14:
                    return 1;
                case 7:
                case 8:
                case 13:
                    return 3;
                case 9:
                case 10:
                    return 4;
                case 17:
                    return 6;
                case 18:
                    return 7;
                default:
                    return 0;
            }
        }
        // Family 1 uses its own mapping. Example: variant 19 gives palette 7, and variant 3 gives
        // 2.
        if (unitKind == 1) {
            switch (variant) {
                case 2:
                case 5:
                    return 1;
                case 3:
                    return 2;
                case 4:
                case 6:
                    return 3;
                case 7:
                case 8:
                    return 4;
                case 15:
                    return 5;
                case 19:
                case 20:
                    return 7;
                default:
                    return 0;
            }
        }
        // Any other family uses palette 0.
        return 0;
    }

    /**
     * Per-frame update of every actor. The successor is read before the actor is processed,
     * because types -1 and 25 may unlink or move the actor to another list during its own update.
     */
    static void updateAll() {
        // Lists run in index order. Because `following` is read before the actor runs, an actor
        // that moves itself into a later list during its update may be visited again when that
        // list comes up.
        for (int listNo = 0; listNo < 7; listNo++) {
            Actor2 actor = lists[listNo];
            Actor2 following;
            for (; actor != null; actor = following) {
                following = actor.next;
                // These types are skipped entirely while off screen, including their animation and
                // logic, so far-away NPCs and scenery freeze until they come back into view.
                if (actor.type == 6 || actor.type == 2 || actor.type == 7 || actor.type == -14 || actor.type == 24
                        || actor.type == 20) {
                    actor.updateScreenPos();
                    if (!actor.isVisible()) {
                        continue;
                    }
                }
                // Frees the cached images of hidden actors that are off screen; `drawSprite`
                // rebuilds the cache on demand.
                if (!actor.isOnScreen() && actor.images != null && actor.hidden) {
                    actor.images = null;
                }
                // While paused nothing below runs: no animation, no moved bit, no type logic. The
                // off-screen test and the cache release above still happen every frame.
                if (!GameEngine.paused) {
                    // Hidden type 7 actors keep their animation frozen.
                    if ((actor.type != 7 || !actor.hidden) && !actor.stopped) {
                        // Types 1 and 2 always have a sprite once `prepareAll` has run, so they
                        // skip the null check used for other types.
                        if (actor.type != 1 && actor.type != 2) {
                            if (actor.sprite != null) {
                                actor.sprite.update(GameEngine.frameDelta);
                            }
                        } else {
                            actor.sprite.update(GameEngine.frameDelta);
                        }
                    }
                    // Bit 1 of `dirty` marks a position change; `resortDirty` uses it to restore
                    // the list sort order.
                    if (actor.lastX != actor.x || actor.lastY != actor.y) {
                        actor.dirty |= 1;
                    }
                    // Recorded on every unpaused frame, so the moved bit compares against the
                    // previous frame only.
                    actor.lastX = actor.x;
                    actor.lastY = actor.y;
                    switch (actor.type) {
                        case -13:
                            // The camera stays where it is while the item menu is open.
                            if (!GameEngine.inItemMenu) {
                                moveCamera();
                            }
                            break;
                        case -1:
                            actor.unlink();
                            break;
                        case 1: {
                            // Both hero timers fall by the frame time. `attackCooldown` may end
                            // below 0, while `chargeTimer` is held at 0.
                            if (attackCooldown > 0) {
                                attackCooldown -= GameEngine.frameDelta;
                            }
                            chargeTimer -= GameEngine.frameDelta;
                            if (chargeTimer < 0) {
                                chargeTimer = 0;
                            }
                            // The hero only takes input outside scripts and menus, and when no
                            // lock is pending. In multiplayer the actor must also be the selected
                            // one, or the selection must be -2.
                            if (!GameEngine.cutsceneMode && (GameEngine.busyFlag == 0 || GameEngine.multiplayer)
                                    && GameEngine.gameState == 0 && GameEngine.lockTimer == 0
                                    && (!GameEngine.multiplayer || selectedId == actor.id || selectedId == -2)) {
                                // The `nearby` slots use the same numbers as `slotActorType`: 3
                                // for NPCs, 4 and 6 for scenery and zones, 9 for type 9.
                                // `maxPriority` ends as the highest slot filled in this frame.
                                maxPriority = 0;
                                for (int slot = 0; slot < 10; slot++) {
                                    actor.nearby[slot] = null;
                                }
                                // collect the nearest interactable of each kind around the hero
                                Actor2 other = lists[1];
                                // Only list 1 is scanned, so interactables in other lists are
                                // never offered to the hero.
                                while (other != null) {
                                    int slot;
                                    switch (other.type) {
                                        case 2:
                                            slot = 3;
                                            break;
                                        case 6:
                                        case 55:
                                            slot = 6;
                                            break;
                                        case 7:
                                            slot = 4;
                                            break;
                                        case 9:
                                            slot = 9;
                                            break;
                                        default:
                                            slot = -1;
                                            break;
                                    }
                                    // `maxPriority` is raised for every visible candidate whose
                                    // type has a slot, even when the range checks below do not
                                    // store it.
                                    if (slot >= 0 && !other.hidden) {
                                        switch (other.type) {
                                            case 2: {
                                                // An NPC with none of its four talk or script fields
                                                // set can never be interacted with, so it is
                                                // ignored.
                                                if (other.attrs[29] <= 0 && other.attrs[28] <= 0 && other.attrs[5] <= 0
                                                        && other.attrs[6] <= 0) {
                                                    break;
                                                }
                                                // Absolute differences in fixed point;
                                                // `GameEngine.scaled(57)` brings the 57 unit range
                                                // to the same scale.
                                                int dx = actor.x - other.x < 0 ? -(actor.x - other.x) : actor.x - other.x;
                                                int dy = actor.y - other.y < 0 ? -(actor.y - other.y) : actor.y - other.y;
                                                // The NPC must be within 57 units on both axes and
                                                // in front of the hero. While an NPC is locked
                                                // (`lockedId`) only that NPC is chosen; otherwise
                                                // the nearest wins, and on equal distance the later
                                                // one in the list.
                                                if (dx <= GameEngine.scaled(57) && dy <= GameEngine.scaled(57)
                                                        && isAhead(GameEngine.player2, other)) {
                                                    if (other.id == lockedId) {
                                                        actor.nearby[slot] = other;
                                                        break;
                                                    }
                                                    if (lockedId == -1) {
                                                        int dist = distance(actor.x, actor.y, other.x, other.y);
                                                        if (actor.nearby[slot] == null || distance(actor.x, actor.y,
                                                                actor.nearby[slot].x, actor.nearby[slot].y) >= dist) {
                                                            actor.nearby[slot] = other;
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case 6: {
                                                int dist;
                                                // Scenery counts only if it has a script or a
                                                // variable. Ids of 10000 and up carry a 10000 offset
                                                // in `attrs[2]`, which is why their threshold is
                                                // 10000 and not 0.
                                                if (other.attrs[3] <= 0 && (other.attrs[2] <= 0 && other.id < 10000
                                                        || other.attrs[2] <= 10000 && other.id >= 10000)
                                                        || (dist = distance(actor.x, actor.y, other.x, other.y)) > GameEngine.scaled(57)
                                                        || actor.nearby[slot] != null
                                                        && distance(actor.x, actor.y, actor.nearby[slot].x, actor.nearby[slot].y) < dist) {
                                                    break;
                                                }
                                                actor.nearby[slot] = other;
                                                break;
                                            }
                                            case 7:
                                                if (other.attrs[3] <= 0 && (other.attrs[2] <= 0 && other.id < 10000
                                                        || other.attrs[2] <= 10000 && other.id >= 10000)
                                                        || distance(actor.x, actor.y, other.x, other.y) > GameEngine.scaled(57)) {
                                                    break;
                                                }
                                                actor.nearby[slot] = other;
                                                break;
                                            case 9:
                                                // The range check is centred 40 units below the
                                                // object's origin.
                                                if (distance(actor.x, actor.y, other.x, other.y + GameEngine.scaled(40)) <= GameEngine.scaled(57)) {
                                                    actor.nearby[slot] = other;
                                                }
                                                break;
                                            case 55: {
                                                // Type 55 zones count when the hero is within 40
                                                // units horizontally and 60 vertically of the zone
                                                // rectangle, as long as the zone has a gate target
                                                // (`attrs[4]` other than -1).
                                                boolean inRange = other.x - GameEngine.player2.x <= GameEngine.scaled(40)
                                                        && GameEngine.player2.x - (other.x + GameEngine.scaled(other.attrs[1])) <= GameEngine.scaled(40)
                                                        && other.y - GameEngine.player2.y <= GameEngine.scaled(60)
                                                        && GameEngine.player2.y - (other.y + GameEngine.scaled(other.attrs[2])) <= GameEngine.scaled(60);
                                                if (inRange && (other.type != 55 || other.attrs[4] != -1)) {
                                                    actor.nearby[slot] = other;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        if (maxPriority < slot) {
                                            maxPriority = slot;
                                        }
                                    }
                                    other = other.next;
                                }
                                // Base walking speed in percent, before any zone slowdown.
                                speed = 110;
                                // Modes 4 and 7 use it to see which animation is playing and
                                // whether it has finished.
                                Actor heroSprite = actor.sprite;
                                // -1 means no key this frame, which clears every input bit.
                                if (GameEngine.inputKey() != -1) {
                                    keyMask = flagOf(GameEngine.inputKey());
                                } else {
                                    keyMask = 0;
                                }
                                // 0x3fde is the union of the four direction masks (0x404, 0x900,
                                // 0x1092 and 0x2248 are 1028, 2304, 4242 and 8776 in hex). Action
                                // keys such as 5, 6 and 11, which give bits 16384, 1 and 32,
                                // therefore never count as a direction.
                                int dir;
                                // The bits already part of the current facing are preferred, so
                                // holding two keys does not flip the direction every frame.
                                // Otherwise the first matching direction wins, in the order up,
                                // down, left, right.
                                if (((dir = keyMask & 0x3fde) & facing) != 0) {
                                    dir &= facing;
                                } else if ((dir & 0x404) != 0) {
                                    dir = 1028;
                                } else if ((dir & 0x900) != 0) {
                                    dir = 2304;
                                } else if ((dir & 0x1092) != 0) {
                                    dir = 4242;
                                } else if ((dir & 0x2248) != 0) {
                                    dir = 8776;
                                }
                                // Set to 1 in modes 1 and 3, so the zone speed percentage only
                                // applies while walking or sliding.
                                int moving = 0;
                                switch (mode) {
                                    case 0: {
                                        // In mode 0 any held direction turns the hero if needed
                                        // and starts walking in the same frame. Only with no
                                        // direction held can the interaction buttons act.
                                        if (dir != 0) {
                                            if ((facing & dir) == 0) {
                                                setFacing(dir);
                                            }
                                            setMode(1, actor);
                                            break;
                                        }
                                        // Buttons 5 and 11 both start an interaction.
                                        if (!GameEngine.buttonPressed(5) && !GameEngine.buttonPressed(11)) {
                                            break;
                                        }
                                        // Slots are tried from the lowest up and the first handled
                                        // target ends the loop. A lower slot only acts if it is in
                                        // front of the hero, or if the top slot found is a type 55
                                        // zone.
                                        interact: for (int slot = 0; slot < 10; slot++) {
                                            if (actor.nearby[slot] != null) {
                                                // Filled slots 3 and 4 give actions 2 and 7. Slots 6
                                                // and 9 give 55 and 9, which this switch sends to
                                                // its default case.
                                                int action = slotActorType(slot);
                                                Actor2 target = actor.nearby[slot];
                                                switch (action) {
                                                    case 2: {
                                                        if (slot < maxPriority && slotActorType(maxPriority) != 55
                                                                && !isAhead(actor, target)) {
                                                            break;
                                                        }
                                                        // The hero turns toward the NPC before any script or
                                                        // prompt starts, and `chooseFrame` updates its pose.
                                                        faceTarget(actor, target);
                                                        boolean handled = false;
                                                        targetId = -1;
                                                        // Talking also stops the hero, which sets its speed
                                                        // to 0.
                                                        setMode(0, actor);
                                                        // The alternate talk script (`attrs[29]` or
                                                        // `attrs[28]`) is only used once the hero's
                                                        // `attrs[8]` is set and the charge count reaches the
                                                        // NPC's threshold.
                                                        if (actor.attrs[8] > 0 && chargeCount >= target.attrs[26]) {
                                                            if (target.attrs[29] > 0) {
                                                                target.attrs[13] = 1;
                                                                target.faceHero();
                                                                targetId = target.id;
                                                                int script = target.attrs[29];
                                                                // `lastScript` stops the same script from starting
                                                                // twice while the button is still held: the second
                                                                // press only clears it.
                                                                if ((GameEngine.buttonPressed(5) || GameEngine.buttonPressed(11))
                                                                        && lastScript == script) {
                                                                    lastScript = -1;
                                                                    break interact;
                                                                }
                                                                lastScript = script;
                                                                GameEngine.runScript(script);
                                                                handled = true;
                                                            } else if (target.attrs[28] > 0) {
                                                                target.attrs[13] = 1;
                                                                target.faceHero();
                                                                // The prompt text comes from `attrs[28]` and is tied
                                                                // to the NPC's id.
                                                                GameEngine.startSimplePrompt(target.attrs[28], target.id);
                                                                handled = true;
                                                            }
                                                        }
                                                        // Without the alternate talk, `attrs[6]` (a script)
                                                        // is tried before `attrs[5]` (a prompt).
                                                        if (!handled) {
                                                            if (target.attrs[6] > 0) {
                                                                target.attrs[13] = 1;
                                                                target.faceHero();
                                                                targetId = target.id;
                                                                int script = target.attrs[6];
                                                                if (!GameEngine.buttonPressed(5) && !GameEngine.buttonPressed(11)
                                                                        || lastScript != script) {
                                                                    lastScript = script;
                                                                    GameEngine.runScript(script);
                                                                } else {
                                                                    lastScript = -1;
                                                                }
                                                            } else if (target.attrs[5] > 0) {
                                                                target.attrs[13] = 1;
                                                                target.faceHero();
                                                                GameEngine.startSimplePrompt(target.attrs[5], target.id);
                                                            }
                                                        }
                                                        // An NPC that passes the facing check ends the loop,
                                                        // even when none of its fields started anything.
                                                        break interact;
                                                    }
                                                    case 6:
                                                        if (slot < maxPriority && slotActorType(maxPriority) != 55
                                                                && !isAhead(actor, target)) {
                                                            break;
                                                        }
                                                        faceTarget(actor, target);
                                                        if (target.attrs[2] > 0 && target.id < 10000
                                                                || target.attrs[2] > 10000 && target.id >= 10000) {
                                                            GameEngine.runScript(target.attrs[2]);
                                                            break interact;
                                                        }
                                                        if (target.attrs[3] > 0) {
                                                            GameEngine.startSimplePrompt(target.attrs[3], actor.id);
                                                        }
                                                        break interact;
                                                    case 7:
                                                        if (slot < maxPriority && slotActorType(maxPriority) != 55
                                                                && !isAhead(actor, target)) {
                                                            break;
                                                        }
                                                        faceTarget(actor, target);
                                                        // Scripted objects run their script. Otherwise the
                                                        // prompt in `attrs[3]` is shown with the hero's id,
                                                        // unlike NPC prompts, which pass the NPC's id.
                                                        if (target.attrs[2] > 0 && target.id < 10000
                                                                || target.attrs[2] > 10000 && target.id >= 10000) {
                                                            GameEngine.runScript(target.attrs[2]);
                                                            break interact;
                                                        }
                                                        if (target.attrs[3] > 0) {
                                                            GameEngine.startSimplePrompt(target.attrs[3], actor.id);
                                                        }
                                                        break interact;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        // Reached whether or not a target was handled.
                                        pendingAction = 0;
                                        break;
                                    }
                                    case 1:
                                        moving = 1;
                                        // Releasing every direction stops the walk and forgets the
                                        // corner-slide side.
                                        if (dir == 0) {
                                            idleTimer = 0;
                                            sideChoice = 0;
                                            setMode(0, actor);
                                            break;
                                        }
                                        // A turn restarts the hold timer. Holding the same way
                                        // adds the frame time to both `attackTimer` and
                                        // `idleTimer`.
                                        if ((facing & dir) == 0) {
                                            setFacing(dir);
                                            idleTimer = 0;
                                        } else {
                                            attackTimer += GameEngine.frameDelta;
                                            idleTimer += GameEngine.frameDelta;
                                        }
                                        // Both branches set mode 1 again; `setMode` is what builds
                                        // up `heroSpeed` toward the maximum speed.
                                        if (idleTimer >= 100) {
                                            setMode(1, actor);
                                            break;
                                        }
                                        setMode(1, actor);
                                        break;
                                    case 3:
                                        moving = 1;
                                        idleTimer = 0;
                                        // Mode 3 is a slide or turn state. Pressing into a
                                        // different axis turns at once unless the keys form a
                                        // straight opposite pair (both vertical or both
                                        // horizontal). Holding the same direction for more than
                                        // 150 ms of frame time switches to mode 2 or mode 1.
                                        if (dir != 0 && (facing & lastFacing) != 0) {
                                            if ((facing & dir) == 0) {
                                                if (((dir | facing) ^ 0xd04) != 0 && ((dir | facing) ^ 0x32da) != 0) {
                                                    setFacing(dir);
                                                    break;
                                                }
                                            } else if ((facing & dir) != 0) {
                                                if (turnTimer > 150) {
                                                    setMode(2, actor);
                                                    turnTimer = 0;
                                                    break;
                                                }
                                                turnTimer += GameEngine.frameDelta;
                                            }
                                        } else if ((facing & dir) != 0) {
                                            if (turnTimer > 150) {
                                                setMode(1, actor);
                                                turnTimer = 0;
                                                break;
                                            }
                                            turnTimer += GameEngine.frameDelta;
                                        }
                                        // Mode 3 applies itself again so `setMode` keeps slowing
                                        // the hero; once the speed reaches 0 the hero stands.
                                        if (mode == 3) {
                                            setMode(3, actor);
                                        }
                                        if (heroSpeed == 0) {
                                            setMode(0, actor);
                                        }
                                        break;
                                    case 4: {
                                        int frame;
                                        // Mode 4 lasts while one of the four animations in rows 71
                                        // to 74 plays; any other animation drops the hero to mode
                                        // 0 first.
                                        if ((frame = heroSprite.frame()) != frameTable[71][actor.frameOffset]
                                                && frame != frameTable[72][actor.frameOffset]
                                                && frame != frameTable[73][actor.frameOffset]
                                                && frame != frameTable[74][actor.frameOffset]) {
                                            setMode(0, actor);
                                        }
                                        // When the animation finishes the hero stands; otherwise
                                        // mode 4 is applied again, which keeps lowering
                                        // `heroSpeed`.
                                        if (heroSprite.finished()) {
                                            attackTimer = 1000;
                                            setMode(0, actor);
                                            break;
                                        }
                                        setMode(4, actor);
                                        break;
                                    }
                                    // Scripted walk to the tile in `attrs[5]`/`attrs[6]`. First
                                    // the hero moves to the goal's grid cell, one axis at a time
                                    // with x first. Then it moves to the exact point and stops,
                                    // with no overshoot. On arrival `touched` is set and the rest
                                    // of this actor's update is skipped.
                                    case 6: {
                                        // A scripted walk clears the multiplayer flag on every
                                        // frame it runs.
                                        GameEngine.multiplayerFlag = false;
                                        int tileX = GameEngine.gridIndex(GameEngine.toTile(actor.x));
                                        int tileY = GameEngine.gridIndex(GameEngine.toTile(actor.y));
                                        int goalTileX = GameEngine.gridIndex(actor.attrs[5]);
                                        int goalTileY = GameEngine.gridIndex(actor.attrs[6]);
                                        if (heroSpeed <= 0) {
                                            heroSpeed = 60;
                                        }
                                        // The step is `heroSpeed` scaled by the frame step and
                                        // divided by 1024 through the shift. `heroSpeed` is forced
                                        // to 60 if it was not positive.
                                        int step = heroSpeed * GameEngine.frameStep(GameEngine.frameDelta) >> 10;
                                        boolean arrived;
                                        // Inside the goal cell the hero lines up on the exact
                                        // pixel, x first. Outside it, the hero moves toward the
                                        // cell one axis at a time.
                                        if (tileX == goalTileX && tileY == goalTileY) {
                                            int px = GameEngine.toTile(actor.x);
                                            int py = GameEngine.toTile(actor.y);
                                            int goalX = actor.attrs[5];
                                            int goalY = actor.attrs[6];
                                            if (px != goalX) {
                                                if (px > goalX) {
                                                    actor.x -= GameEngine.scaled(step);
                                                    if (actor.x < GameEngine.scaled(goalX)) {
                                                        actor.x = GameEngine.scaled(goalX);
                                                    }
                                                    facing = 4242;
                                                } else if (px < goalX) {
                                                    actor.x += GameEngine.scaled(step);
                                                    if (actor.x > GameEngine.scaled(goalX)) {
                                                        actor.x = GameEngine.scaled(goalX);
                                                    }
                                                    facing = 8776;
                                                }
                                            } else if (py != goalY) {
                                                if (py > goalY) {
                                                    actor.y -= GameEngine.scaled(step);
                                                    if (actor.y < GameEngine.scaled(goalY)) {
                                                        actor.y = GameEngine.scaled(goalY);
                                                    }
                                                    facing = 1028;
                                                } else if (py < goalY) {
                                                    actor.y += GameEngine.scaled(step);
                                                    if (actor.y > GameEngine.scaled(goalY)) {
                                                        actor.y = GameEngine.scaled(goalY);
                                                    }
                                                    facing = 2304;
                                                }
                                            }
                                            // Arrival is tested on whole pixels after this frame's
                                            // move, so a step that lands exactly ends the walk in
                                            // the same frame.
                                            if (GameEngine.toTile(actor.x) == goalX && GameEngine.toTile(actor.y) == goalY) {
                                                setMode(0, actor);
                                                touched = true;
                                                arrived = true;
                                            } else {
                                                chooseFrame(actor.sprite);
                                                arrived = false;
                                            }
                                        } else {
                                            // Outside the goal cell there is no clamp; the
                                            // exact-point branch above takes over once the cell
                                            // matches.
                                            if (tileX != goalTileX) {
                                                if (goalTileX < tileX) {
                                                    actor.x -= GameEngine.scaled(step);
                                                    facing = 4242;
                                                } else {
                                                    actor.x += GameEngine.scaled(step);
                                                    facing = 8776;
                                                }
                                            } else if (goalTileY < tileY) {
                                                actor.y -= GameEngine.scaled(step);
                                                facing = 1028;
                                            } else {
                                                actor.y += GameEngine.scaled(step);
                                                facing = 2304;
                                            }
                                            chooseFrame(actor.sprite);
                                            arrived = false;
                                        }
                                        if (!arrived) {
                                            break;
                                        }
                                        continue;
                                    }
                                    case 7: {
                                        int frame;
                                        // Mode 7 lasts while one of the hit animations in rows 24
                                        // to 27 plays.
                                        if ((frame = heroSprite.frame()) != frameTable[24][actor.frameOffset]
                                                && frame != frameTable[25][actor.frameOffset]
                                                && frame != frameTable[26][actor.frameOffset]
                                                && frame != frameTable[27][actor.frameOffset]) {
                                            setMode(0, actor);
                                        }
                                        // The animation may finish before the push does; mode 7
                                        // then continues until `chasing` clears.
                                        if (heroSprite.finished() && !chasing) {
                                            attackCooldown = 500;
                                            setMode(0, actor);
                                            break;
                                        }
                                        // Saved so a push into a wall or past the screen margin
                                        // can be undone.
                                        int oldX = actor.x;
                                        int oldY = actor.y;
                                        // The hero is pushed toward the chase point at 15 units
                                        // per 1024 ms of frame time on each axis, clamped so it
                                        // never goes past the point.
                                        if (chasing) {
                                            if (chaseX < actor.x) {
                                                // Example: with `frameDelta` 64 each axis moves
                                                // scaled(15) * 64 >> 10, a sixteenth of scaled(15),
                                                // per frame.
                                                actor.x -= GameEngine.scaled(15) * GameEngine.frameDelta >> 10;
                                                if (actor.x < chaseX) {
                                                    actor.x = chaseX;
                                                }
                                            } else if (chaseX > actor.x) {
                                                actor.x += GameEngine.scaled(15) * GameEngine.frameDelta >> 10;
                                                if (actor.x > chaseX) {
                                                    actor.x = chaseX;
                                                }
                                            }
                                            if (chaseY < actor.y) {
                                                actor.y -= GameEngine.scaled(15) * GameEngine.frameDelta >> 10;
                                                if (actor.y < chaseY) {
                                                    actor.y = chaseY;
                                                }
                                            } else if (chaseY > actor.y) {
                                                actor.y += GameEngine.scaled(15) * GameEngine.frameDelta >> 10;
                                                if (actor.y > chaseY) {
                                                    actor.y = chaseY;
                                                }
                                            }
                                            if (actor.x == chaseX && actor.y == chaseY) {
                                                chasing = false;
                                            }
                                        }
                                        // If the hero ends up within 20 units of a blocked cell on
                                        // either side, it is pushed 20 units away and the chase
                                        // stops. An outright block, or leaving the 10 unit screen
                                        // margin, restores the old position.
                                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x) - 20),
                                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                            actor.x += GameEngine.scaled(20);
                                            chasing = false;
                                        } else if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x) + 20),
                                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                            actor.x -= GameEngine.scaled(20);
                                            chasing = false;
                                        }
                                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                            actor.x = oldX;
                                            actor.y = oldY;
                                            chasing = false;
                                        }
                                        // The screen position is refreshed after the push, so the
                                        // margin test below sees the new place.
                                        actor.updateScreenPos();
                                        if (actor.screenX > GameEngine.getScreenWidth() - 10 || actor.screenY > GameEngine.getScreenHeight() - 10
                                                || actor.screenX < 10 || actor.screenY < 10) {
                                            actor.x = oldX;
                                            actor.y = oldY;
                                            chasing = false;
                                        }
                                        // The wall-side checks run again after the undo steps, so
                                        // the final position also keeps its 20 unit distance.
                                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x) - 20),
                                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                            actor.x += GameEngine.scaled(20);
                                            chasing = false;
                                        }
                                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x) + 20),
                                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                            actor.x -= GameEngine.scaled(20);
                                            chasing = false;
                                        }
                                        // Mode 7 is applied again, which keeps `heroSpeed` at 0
                                        // while the hero is pushed.
                                        setMode(7, actor);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // A zone speed of 50 halves the 110 base to 55 while walking.
                                if (moving == 1 && speedPct >= 0) {
                                    speed = speed * speedPct / 100;
                                }
                                // In multiplayer the step loop below is skipped, so the hero's own
                                // input changes its mode but does not move it here.
                                if (!GameEngine.multiplayer) {
                                    int speedFactor = heroSpeed;
                                    int frameStep = GameEngine.frameStep(GameEngine.frameDelta);
                                    // A slide whose facing shares no bit with `lastFacing` moves
                                    // at a quarter of the speed. Example: a factor of 40 becomes
                                    // 10.
                                    if (mode == 3 && (facing & lastFacing) == 0) {
                                        speedFactor >>= 2;
                                    }
                                    // Cleared each frame; the diagonal branches set it for
                                    // `tryMove`. Example of the travel below: a factor of 2, a
                                    // frame step of 64 and speed 110 give 2 * 64 * 110 / 100 = 140
                                    // fixed point units.
                                    blocked = false;
                                    // Total travel for this frame in fixed point. It is spent in
                                    // chunks of at most 6 scaled units, so a collision check never
                                    // skips over a thin wall.
                                    int remaining = speedFactor * frameStep * speed / 100;
                                    boolean first = true;
                                    int chunk;
                                    // move in small chunks so collisions are checked along the way
                                    for (; remaining > 0; remaining -= chunk) {
                                        boolean snapX = false;
                                        boolean snapY = false;
                                        // The snap targets start at the current pixel position;
                                        // only the straight branches replace them with the
                                        // grid-aligned value.
                                        int snapTileX = GameEngine.toTile(actor.x);
                                        int snapTileY = GameEngine.toTile(actor.y);
                                        int newX = actor.x;
                                        int newY = actor.y;
                                        chunk = remaining > GameEngine.scaled(6) ? GameEngine.scaled(6) : remaining;
                                        // 71/100 is about 1/√2, so a diagonal chunk covers about
                                        // the same distance as a straight one. Example: chunk 100
                                        // gives 71 on each axis.
                                        int diagonal = chunk * 71 / 100;
                                        // The facing picks the main axis. Buttons 7, 9, 13 and 15,
                                        // or the side keys of the cross axis, decide whether the
                                        // chunk goes diagonal.
                                        switch (facing) {
                                            case 1028:
                                                // A diagonal button held next to the main direction
                                                // splits the chunk onto both axes. Each axis moves
                                                // only if the cell `stepSize` beyond it is free, and
                                                // `blocked` is set so `tryMove` does not also slide
                                                // sideways.
                                                if (!GameEngine.buttonDown(7) && !GameEngine.buttonDown(3) && !GameEngine.buttonDown(10)) {
                                                    if (!GameEngine.buttonDown(9) && !GameEngine.buttonDown(4) && !GameEngine.buttonDown(12)) {
                                                        newY -= chunk;
                                                        // After a clean straight step, the cross axis is
                                                        // snapped back to the cell origin plus `stepSize +
                                                        // 1` once `tryMove` reports a collision. This keeps
                                                        // the hero aligned with the grid.
                                                        snapTileY = GameEngine.tileToPixel(GameEngine.gridIndex(snapTileY)) + stepSize + 1;
                                                        snapY = true;
                                                        break;
                                                    }
                                                    blocked = true;
                                                    if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                            GameEngine.gridIndex(GameEngine.toTile(actor.y - (diagonal + GameEngine.scaled(stepSize)))))) {
                                                        newY -= diagonal;
                                                    }
                                                    if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x + (diagonal + GameEngine.scaled(stepSize)))),
                                                            GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                                        newX += diagonal;
                                                    }
                                                    break;
                                                }
                                                // Buttons 7, 3 and 10 lean up-left here; buttons 9,
                                                // 4 and 12, handled above, lean up-right.
                                                blocked = true;
                                                if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                        GameEngine.gridIndex(GameEngine.toTile(actor.y - (diagonal + GameEngine.scaled(stepSize)))))) {
                                                    newY -= diagonal;
                                                }
                                                if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x - (diagonal + GameEngine.scaled(stepSize)))),
                                                        GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                                    newX -= diagonal;
                                                }
                                                break;
                                            case 2304:
                                                // Down mirrors the up checks: buttons 15, 4 and 12
                                                // lean right, and buttons 13, 3 and 10 lean left.
                                                if (!GameEngine.buttonDown(15) && !GameEngine.buttonDown(4) && !GameEngine.buttonDown(12)) {
                                                    if (!GameEngine.buttonDown(13) && !GameEngine.buttonDown(3) && !GameEngine.buttonDown(10)) {
                                                        newY += chunk;
                                                        snapTileY = GameEngine.tileToPixel(GameEngine.gridIndex(snapTileY)) + stepSize + 1;
                                                        snapY = true;
                                                        break;
                                                    }
                                                    blocked = true;
                                                    if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                            GameEngine.gridIndex(GameEngine.toTile(actor.y + (diagonal + GameEngine.scaled(stepSize)))))) {
                                                        newY += diagonal;
                                                    }
                                                    if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x - (diagonal + GameEngine.scaled(stepSize)))),
                                                            GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                                        newX -= diagonal;
                                                    }
                                                    break;
                                                }
                                                blocked = true;
                                                if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                        GameEngine.gridIndex(GameEngine.toTile(actor.y + (diagonal + GameEngine.scaled(stepSize)))))) {
                                                    newY += diagonal;
                                                }
                                                if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x + (diagonal + GameEngine.scaled(stepSize)))),
                                                        GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                                    newX += diagonal;
                                                }
                                                break;
                                            case 4242:
                                                // Left: buttons 7, 1 and 8 lean up, and buttons 13,
                                                // 2 and 14 lean down.
                                                if (!GameEngine.buttonDown(7) && !GameEngine.buttonDown(1) && !GameEngine.buttonDown(8)) {
                                                    if (!GameEngine.buttonDown(13) && !GameEngine.buttonDown(2) && !GameEngine.buttonDown(14)) {
                                                        newX -= chunk;
                                                        snapX = true;
                                                    } else {
                                                        blocked = true;
                                                        if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                                GameEngine.gridIndex(GameEngine.toTile(actor.y + (diagonal + GameEngine.scaled(stepSize)))))) {
                                                            newY += diagonal;
                                                        }
                                                        if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x - (diagonal + GameEngine.scaled(stepSize)))),
                                                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                                            newX -= diagonal;
                                                        }
                                                    }
                                                } else {
                                                    blocked = true;
                                                    if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                            GameEngine.gridIndex(GameEngine.toTile(actor.y - (diagonal + GameEngine.scaled(stepSize)))))) {
                                                        newY -= diagonal;
                                                    }
                                                    if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x - (diagonal + GameEngine.scaled(stepSize)))),
                                                            GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                                        newX -= diagonal;
                                                    }
                                                }
                                                if ((facing & 0xd04) == 0) {
                                                    snapTileX = GameEngine.tileToPixel(GameEngine.gridIndex(snapTileX)) + stepSize + 1;
                                                }
                                                break;
                                            case 8776:
                                                // Right: buttons 9, 1 and 8 lean up, and buttons 15,
                                                // 2 and 14 lean down.
                                                if (!GameEngine.buttonDown(9) && !GameEngine.buttonDown(1) && !GameEngine.buttonDown(8)) {
                                                    if (!GameEngine.buttonDown(15) && !GameEngine.buttonDown(2) && !GameEngine.buttonDown(14)) {
                                                        newX += chunk;
                                                        snapX = true;
                                                    } else {
                                                        blocked = true;
                                                        if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                                GameEngine.gridIndex(GameEngine.toTile(actor.y + (diagonal + GameEngine.scaled(stepSize)))))) {
                                                            newY += diagonal;
                                                        }
                                                        if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x + (diagonal + GameEngine.scaled(stepSize)))),
                                                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                                            newX += diagonal;
                                                        }
                                                    }
                                                } else {
                                                    blocked = true;
                                                    if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                                            GameEngine.gridIndex(GameEngine.toTile(actor.y - (diagonal + GameEngine.scaled(stepSize)))))) {
                                                        newY -= diagonal;
                                                    }
                                                    if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x + (diagonal + GameEngine.scaled(stepSize)))),
                                                            GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                                                        newX += diagonal;
                                                    }
                                                }
                                                if ((facing & 0xd04) == 0) {
                                                    snapTileX = GameEngine.tileToPixel(GameEngine.gridIndex(snapTileX)) + stepSize + 1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // The new position is committed before `tryMove` tests it;
                                        // a collision then either snaps it or leaves it where it
                                        // is.
                                        actor.y = newY;
                                        actor.x = newX;
                                        // While sliding (mode 3) the hero also drifts along the
                                        // previous facing. The drift is undone if any of five
                                        // probe points on the leading edge is blocked.
                                        if (mode == 3) {
                                            // Saved so a blocked drift can be undone without
                                            // losing the main move.
                                            int prevX = actor.x;
                                            int prevY = actor.y;
                                            switch (facing) {
                                                case 1028:
                                                case 2304:
                                                    if ((lastFacing & 0x2248) != 0) {
                                                        actor.x += chunk;
                                                    }
                                                    if ((lastFacing & 0x1092) != 0) {
                                                        actor.x -= chunk;
                                                    }
                                                    break;
                                                case 4242:
                                                case 8776:
                                                    if ((lastFacing & 0x404) != 0) {
                                                        actor.y -= chunk;
                                                    }
                                                    if ((lastFacing & 0x900) != 0) {
                                                        actor.y += chunk;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            int spreadX = 0;
                                            int spreadY = 0;
                                            int probeX = GameEngine.toTile(actor.x);
                                            int probeY = GameEngine.toTile(actor.y);
                                            if ((lastFacing & 0xd04) != 0) {
                                                spreadX = stepSize - GameEngine.toTile(GameConstants.slideStep);
                                                if ((lastFacing & 0x404) != 0) {
                                                    probeY -= stepSize;
                                                } else {
                                                    probeY += stepSize - 1;
                                                }
                                            } else if ((lastFacing & 0x32da) != 0) {
                                                spreadY = stepSize - GameEngine.toTile(GameConstants.slideStep);
                                                if ((lastFacing & 0x2248) != 0) {
                                                    probeX += stepSize - 1;
                                                } else {
                                                    probeX -= stepSize;
                                                }
                                            }
                                            if (GameEngine.isBlocked(GameEngine.gridIndex(probeX), GameEngine.gridIndex(probeY))
                                                    || GameEngine.isBlocked(GameEngine.gridIndex(probeX + spreadX), GameEngine.gridIndex(probeY + spreadY))
                                                    || GameEngine.isBlocked(GameEngine.gridIndex(probeX - spreadX), GameEngine.gridIndex(probeY - spreadY))
                                                    || GameEngine.isBlocked(GameEngine.gridIndex(probeX + spreadX), GameEngine.gridIndex(probeY - spreadY))
                                                    || GameEngine.isBlocked(GameEngine.gridIndex(probeX - spreadX), GameEngine.gridIndex(probeY - spreadY))) {
                                                actor.x = prevX;
                                                actor.y = prevY;
                                            }
                                        }
                                        // The probe runs in reverse during mode 4.
                                        int probe = stepSize;
                                        switch (mode) {
                                            case 4:
                                                probe = -probe;
                                                break;
                                            default:
                                                break;
                                        }
                                        // When the hero collides, the snapped position is applied
                                        // and the remaining chunks are dropped. Only the first
                                        // chunk may slide around a corner, because `first` is
                                        // cleared after it.
                                        if (tryMove(actor, facing, probe, first)) {
                                            if (snapX) {
                                                actor.x = GameEngine.scaled(snapTileX);
                                            }
                                            if (snapY) {
                                                actor.y = GameEngine.scaled(snapTileY);
                                            }
                                            break;
                                        }
                                        first = false;
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (GameEngine.gameState == 0) {
                                // The NPC is passed to `insertRoute` with flag 1 before its logic
                                // and, when visible, with flag 0 after it; type 10 actors do the
                                // same.
                                GameEngine.insertRoute(actor, 1);
                            }
                            // An NPC carried by another actor (`attrs[34]`) follows it at the
                            // offset in `attrs[35]` to `attrs[37]` and skips its own logic.
                            if (actor.attrs[34] != -1) {
                                Actor2 carrier;
                                // With the carrier gone the NPC stays where it is, but still skips
                                // its own logic.
                                if ((carrier = findActor(actor.attrs[34])) != null) {
                                    actor.x = carrier.x + GameEngine.scaled(actor.attrs[35]);
                                    actor.y = carrier.y + GameEngine.scaled(actor.attrs[36]) + GameEngine.scaled(actor.attrs[37]);
                                }
                                break;
                            }
                            // The NPC acting as the end of a cutscene (`cEnd` while `state` is 1)
                            // is frozen.
                            if (GameEngine.gameState != 1 || GameEngine.currentIndex != actor.id) {
                                // NPCs with `attrs[25]` set are only shown while the hero's
                                // `attrs[8]` is positive.
                                if (actor.attrs[25] > 0) {
                                    if (GameEngine.player2.attrs[8] > 0) {
                                        actor.hidden = false;
                                    } else {
                                        actor.hidden = true;
                                    }
                                }
                                // `attrs[9]` is the NPC state: 0 idle, 1 and 2 walk, 3 wait at a
                                // route point, 4 stopped for the hero, 5 waiting to resume.
                                switch (actor.attrs[9]) {
                                    case 0:
                                        // With `attrs[24]` at 4, row 131 plays first and is
                                        // followed by the NPC's facing pose; when row 132 finishes
                                        // the NPC hides and `attrs[24]` returns to 0. A hero
                                        // facing other than the one stored in `attrs[30]` starts
                                        // row 132.
                                        if (actor.attrs[24] == 4) {
                                            if (actor.sprite.frame() == frameTable[131][actor.frameOffset] && actor.sprite.finished()) {
                                                actor.playGuarded(frameTable[actor.attrs[12]][actor.frameOffset], -1);
                                            }
                                            if (actor.sprite.frame() == frameTable[132][actor.frameOffset] && actor.sprite.finished()) {
                                                actor.attrs[24] = 0;
                                                actor.hidden = true;
                                                break;
                                            }
                                            if (actor.attrs[30] != facing) {
                                                actor.playGuarded(frameTable[132][actor.frameOffset], 1);
                                                break;
                                            }
                                        }
                                        // The hero's interaction sets `attrs[13]` to 1; here the
                                        // NPC turns back to its base pose row `attrs[0]` once.
                                        if (actor.attrs[13] == 1) {
                                            actor.sprite.setAnim(frameTable[actor.attrs[0]][actor.frameOffset], -1);
                                            actor.attrs[13] = 0;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        actor.handleWalk();
                                        break;
                                    case 3:
                                        actor.countdown();
                                        break;
                                    case 4:
                                        actor.resumeIfClear();
                                        break;
                                    case 5:
                                        // A waiting NPC walks again once no stopped NPC holds its
                                        // route id.
                                        if (!actor.isRouteStopped()) {
                                            actor.setState(1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // NPCs are registered as route blockers only when visible, and not
                            // while they are in the follow state 3.
                            if (GameEngine.gameState == 0 && !actor.hidden && actor.attrs[24] != 3) {
                                GameEngine.insertRoute(actor, 0);
                            }
                            break;
                        }
                        case 10:
                            if (GameEngine.gameState == 0) {
                                GameEngine.insertRoute(actor, 1);
                            }
                            // A type 10 actor acting as the end of a cutscene is frozen, as NPCs
                            // are.
                            if (GameEngine.gameState != 1 || GameEngine.currentIndex != actor.id) {
                                actor.stepAi();
                            }
                            // Type 10 actors in state 4 are not passed with flag 0.
                            if (GameEngine.gameState == 0 && !actor.hidden && actor.attrs[5] != 4) {
                                GameEngine.insertRoute(actor, 0);
                            }
                            break;
                        case 25: {
                            // The map marker is hidden outside normal play and on levels flagged
                            // in column 5 of their level data.
                            if (GameEngine.gameState != 0) {
                                actor.hidden = true;
                            } else if (GameEngine.activeSlot < 0) {
                                actor.hidden = true;
                            } else if (GameEngine.layoutTable[GameEngine.activeSlot][5] == 1) {
                                actor.hidden = true;
                            } else {
                                actor.hidden = false;
                            }
                            // `forceCenter` always shows the marker, placed on the spawn point
                            // below.
                            if (GameEngine.forceCenter) {
                                actor.hidden = false;
                            }
                            if (!actor.hidden) {
                                // The health bar animation only advances while the marker is
                                // shown.
                                if (actor.healthBar != null) {
                                    actor.healthBar.update(GameEngine.frameDelta);
                                }
                                // The `fearing` flag toggles with 150 ms hysteresis while the
                                // marker is within 40 pixels of the hero on screen, which makes it
                                // blink. Further away it stays set.
                                if ((actor.screenX - GameEngine.player2.screenX < 0 ? -(actor.screenX - GameEngine.player2.screenX)
                                        : actor.screenX - GameEngine.player2.screenX) < 40
                                        && (actor.screenY - GameEngine.player2.screenY < 0 ? -(actor.screenY - GameEngine.player2.screenY)
                                        : actor.screenY - GameEngine.player2.screenY) < 40) {
                                    if (fearing) {
                                        if ((fearTimer -= GameEngine.frameDelta) < 0) {
                                            fearTimer = 0;
                                            fearing = false;
                                        }
                                    } else if ((fearTimer += GameEngine.frameDelta) > 150) {
                                        fearTimer = 150;
                                        fearing = true;
                                    }
                                } else {
                                    fearTimer = 150;
                                    fearing = true;
                                }
                                if (!GameEngine.forceCenter) {
                                    // Point 0 uses column 2 and points 1 to 4 use columns 6, 9, 12
                                    // and 15. Coordinates are read from column 18 plus twice the
                                    // point index. The first point with a non-negative value wins.
                                    for (int point = 0; point < 5; point++) {
                                        int column = 2;
                                        if (point > 0) {
                                            column = 6 + 3 * (point - 1);
                                        }
                                        if (GameEngine.layoutTable[GameEngine.activeSlot][column] >= 0) {
                                            actor.x = GameEngine.scaled(GameEngine.layoutTable[GameEngine.activeSlot][18 + (point << 1)]);
                                            actor.y = GameEngine.scaled(GameEngine.layoutTable[GameEngine.activeSlot][18 + (point << 1) + 1]);
                                            break;
                                        }
                                    }
                                } else {
                                    // With `forceCenter` the marker sits on the spawn point
                                    // instead of a level point.
                                    actor.x = GameEngine.spawnX;
                                    actor.y = GameEngine.spawnY;
                                }
                                actor.updateScreenPos();
                                // The first clause can never be true (`screenX` cannot be above
                                // 150 and below 26 at once), so only the 150 unit distance test
                                // decides whether the marker shows on the spot.
                                if (actor.screenX > 150 && actor.screenX < 26 && actor.screenY > 100 && actor.screenY < 104
                                        || distance(GameEngine.player2.x, GameEngine.player2.y, actor.x, actor.y) <= 150) {
                                    // Close to the hero the marker shows animation 21 and lives in
                                    // list 1.
                                    actor.sprite.setAnim(21, -1);
                                    if (actor.listIndex != 1) {
                                        actor.unlink();
                                        insertList(actor, 1);
                                    }
                                } else if (GameEngine.player2 != null) {
                                    // When the marker is off to one side it shows a directional
                                    // arrow. It is clamped to the band 10-166 by 100-154, kept
                                    // above 152 left of x 53, and moved to list 2 so it draws over
                                    // the map.
                                    if (actor.screenX > 10 && actor.screenX < 166) {
                                        if (actor.screenY < GameEngine.player2.screenY) {
                                            actor.sprite.setAnim(22, -1);
                                        } else {
                                            actor.sprite.setAnim(26, -1);
                                        }
                                    } else if (actor.screenY > 100 && actor.screenY < 154) {
                                        if (actor.screenX > GameEngine.player2.screenX) {
                                            actor.sprite.setAnim(24, -1);
                                        } else {
                                            actor.sprite.setAnim(28, -1);
                                        }
                                    } else if (actor.screenX > GameEngine.player2.screenX) {
                                        if (actor.screenY < GameEngine.player2.screenY) {
                                            actor.sprite.setAnim(23, -1);
                                        } else {
                                            actor.sprite.setAnim(25, -1);
                                        }
                                    } else if (actor.screenY < GameEngine.player2.screenY) {
                                        actor.sprite.setAnim(29, -1);
                                    } else {
                                        actor.sprite.setAnim(27, -1);
                                    }
                                    if (actor.screenX < 10) {
                                        actor.screenX = 10;
                                    } else if (actor.screenX > 166) {
                                        actor.screenX = 166;
                                    }
                                    if (actor.screenY < 100) {
                                        actor.screenY = 100;
                                    } else if (actor.screenY > 154) {
                                        actor.screenY = 154;
                                    }
                                    if (actor.screenX < 53 && actor.screenY > 152) {
                                        actor.screenY = 152;
                                    }
                                    if (actor.listIndex != 2) {
                                        actor.unlink();
                                        insertList(actor, 2);
                                    }
                                }
                                // Clearing the flag lets `draw` show the marker this frame.
                                cursorVisible = false;
                                // In the arrow case the sprite takes the clamped screen position,
                                // so the arrow stays inside the band however far away the point
                                // is.
                                actor.sprite.setPos(actor.screenX, actor.screenY);
                            }
                            break;
                        }
                        case 70: {
                            Actor2 moved;
                            // `attrs[0]` is the id of the actor being moved, `attrs[1]`/`attrs[2]`
                            // the end point in the same fixed point scale as `x`, `attrs[3]` the
                            // elapsed ms and `attrs[4]` the duration in ms.
                            if ((moved = findActor(actor.attrs[0])) != null) {
                                GameEngine.setActive(moved, false);
                                if (actor.attrs[4] == 0) {
                                    moved.x = actor.attrs[1];
                                    moved.y = actor.attrs[2];
                                }
                                int[] point = new int[2];
                                // Progress runs from 0 to 1000 over `attrs[4]` milliseconds. If
                                // `attrs[4]` is 0, the first branch sets the end point and this
                                // division then throws.
                                int progress = actor.attrs[3] * 1000 / actor.attrs[4];
                                // Example: 250 ms into a 1000 ms move gives progress 250, a
                                // quarter of the way from this actor's position to the end point.
                                GameEngine.interpolate(point, actor.x, actor.y, actor.attrs[1], actor.attrs[2], progress);
                                moved.x = point[0];
                                moved.y = point[1];
                                // The moved actor is deactivated around the position change and
                                // activated again, so any engine bookkeeping sees one update.
                                GameEngine.setActive(moved, true);
                                if (actor.attrs[3] > actor.attrs[4]) {
                                    actor.unlink();
                                    break;
                                }
                                actor.attrs[3] += GameEngine.frameDelta;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates sprites and resets per-level state for all actors. Expected to run after a level is
     * loaded and before the first `updateAll`.
     */
    static void prepareAll() {
        for (int listNo = 0; listNo < 7; listNo++) {
            for (Actor2 actor = lists[listNo]; actor != null; actor = actor.next) {
                // Screen positions come first, so sprites built below start at the right place.
                actor.updateScreenPos();
                switch (actor.type) {
                    case -13:
                        // The camera snaps onto the hero with no glide.
                        actor.follow(GameEngine.player2);
                        break;
                    case 1:
                        if (actor.sprite == null) {
                            actor.sprite = new Actor(GameEngine.iconSprites[actor.kind], actor.screenX, actor.screenY);
                            actor.sprite.setAnim(frameTable[actor.spriteId][actor.frameOffset], -1);
                        }
                        actor.hidden = false;
                        // Each prepare puts the hero back into mode 0 with speed 0 and a fresh
                        // frame.
                        setMode(0, actor);
                        // The hero caches images in a table of up to 26 ids. Frames 11 and 12 are
                        // preloaded so they are never evicted (`drawSprite` keeps the first 13).
                        if (actor.images == null) {
                            // The variant from `attrs[1]` is applied before the image count is
                            // read that sizes the cache.
                            actor.sprite.set().setVariant(actor.attrs[1]);
                            actor.images = new Image[actor.sprite.set().imageCount()];
                            actor.imageIds = new int[26];
                        }
                        actor.loadImages(11);
                        actor.loadImages(12);
                        break;
                    case 2:
                        if (actor.sprite == null) {
                            // NPC sprites come from the family in `attrs[43]`, not from `kind`.
                            actor.sprite = new Actor(GameEngine.iconSprites[actor.attrs[43]], actor.screenX, actor.screenY);
                            actor.updateFrame();
                            actor.sprite.setAnim(frameTable[actor.spriteId][actor.frameOffset], -1);
                        }
                        // A route is attached only while the route position `attrs[14]` is still
                        // 0.
                        if (actor.attrs[15] != -1 && actor.attrs[14] == 0) {
                            attachRoute(actor.id, actor.attrs[15]);
                        }
                        // Routes run over the collision grid that load step 41 built before this
                        // pass; goal -1 makes handleWalk search on the first walk.
                        actor.path = GameEngine.newPathFinder();
                        actor.pathStart = new int[2];
                        actor.pathGoal = new int[]{-1, -1};
                        break;
                    case 6:
                        if (actor.sprite == null) {
                            // Scenery whose sprite set is not loaded gets no sprite and is not
                            // registered.
                            if (GameEngine.backSprites[actor.kind] == null) {
                                break;
                            }
                            actor.sprite = new Actor(GameEngine.backSprites[actor.kind], actor.screenX, actor.screenY);
                        }
                        if (!actor.hidden) {
                            GameEngine.registerObject(actor);
                        }
                        break;
                    case 7:
                        if (actor.sprite == null) {
                            if (GameEngine.backSprites[actor.kind] == null) {
                                break;
                            }
                            actor.sprite = new Actor(GameEngine.backSprites[actor.kind], actor.screenX, actor.screenY);
                            actor.sprite.setAnim(actor.spriteId, -1);
                        }
                        if (!actor.hidden) {
                            GameEngine.registerObject(actor);
                        }
                        break;
                    case 10:
                        if (actor.sprite == null) {
                            actor.sprite = new Actor(GameEngine.iconSprites[actor.kind], actor.screenX, actor.screenY);
                            // Type 10 actors start on animation 0; their state machine picks later
                            // animations.
                            actor.sprite.setAnim(0, -1);
                        }
                        // Resets the type 10 combat and timer fields to their starting values on
                        // each prepare.
                        actor.attrs[23] = 1;
                        actor.attrs[24] = -1;
                        actor.attrs[25] = -1;
                        actor.attrs[21] = 0;
                        actor.attrs[26] = 0;
                        actor.attrs[22] = 0;
                        actor.attrs[29] = 0;
                        actor.attrs[28] = 0;
                        actor.attrs[30] = 0;
                        actor.attrs[31] = 0;
                        if (actor.attrs[11] != -1 && actor.attrs[10] == 0) {
                            attachRoute(actor.id, actor.attrs[11]);
                        }
                        break;
                    case 25:
                        if (actor.sprite == null) {
                            // The marker and its health bar both use sprite set 11 and get their
                            // positions during the update.
                            actor.sprite = new Actor(GameEngine.sprites[11], 0, 0);
                        }
                        if (actor.healthBar == null) {
                            actor.healthBar = new Actor(GameEngine.sprites[11], 0, 0);
                        }
                        break;
                    case 59:
                        // Type 59 zones are registered only while `attrs[0]` is 1.
                        if (actor.attrs[0] == 1) {
                            GameEngine.registerObject(actor);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Per list, scenery with `attrs[5]` 0 is drawn first as a full background pass while the HUD
     * is shown. The whole list is then drawn in sort order. Layer markers -10 and -11 reset the
     * tile layers before their pass.
     */
    static void drawAll() {
        for (int listNo = 0; listNo < 7; listNo++) {
            Actor2 actor = lists[listNo];
            // The background pass and dirty-rectangle tracking both run only while the HUD is
            // shown.
            if (GameEngine.hudVisible) {
                // Dirty rectangles are reset per list, so redraws only consider actors from the
                // same list.
                clipCount = 0;
                for (; actor != null; actor = actor.next) {
                    if (actor.type == -10) {
                        for (int layerNo = 0; layerNo < GameEngine.gridWidths[GameEngine.activePanel]; layerNo++) {
                            Actor.resetLayer(layerNo);
                        }
                    }
                    if (actor.type == 6 && actor.attrs[5] == 0) {
                        // Bit 4 of `dirty` makes the scenery draw itself fully for this one call.
                        actor.dirty |= 4;
                        actor.draw();
                        actor.dirty &= ~4;
                    }
                }
            }
            // The second pass draws every actor, background scenery included; with bit 4 cleared
            // again, that scenery takes the partial-redraw branch of `draw`.
            for (Actor2 current = lists[listNo]; current != null; current = current.next) {
                if (current.type == -11) {
                    for (int layerNo = 0; layerNo < GameEngine.gridWidths[GameEngine.activePanel]; layerNo++) {
                        Actor.resetLayer(layerNo);
                    }
                }
                current.draw();
            }
        }
    }

    static void clearLayers() {
        for (int listNo = 0; listNo < 7; listNo++) {
            if (listNo != 4 && listNo != 5 && listNo != 6) {
                clearList(listNo);
            }
        }
    }

    /**
     * Empties a list by unlinking the head until none is left, freeing each cached image table on
     * the way.
     */
    static void clearList(int listNo) {
        while (lists[listNo] != null) {
            lists[listNo].images = null;
            lists[listNo].imageCount = 0;
            lists[listNo].imageIds = null;
            lists[listNo].unlink();
        }
    }

    /**
     * Frees the cached image table, as `clearList` does per actor, before the sprite is rebuilt
     * from another sprite set.
     */
    final void reset() {
        images = null;
        imageCount = 0;
        imageIds = null;
    }

    /**
     * Entering state 0 while the hero is in mode 5 puts it back into the mode kept in its
     * `savedData`.
     */
    static void restoreMode(int savedMode) {
        setMode(savedMode, GameEngine.player2);
    }

    // Debug overlay hook; the engine calls it only while debugFlag is set, which nothing sets.
    static void drawDebug() {
    }

    // inserts the actor into the list, kept sorted by sort key
    static void insertList(Actor2 actor, int listNo) {
        // `listIndex` is set before linking. The caller must unlink the actor first if it is
        // already in a list.
        actor.listIndex = listNo;
        actor.sortKey = actor.computeSortKey();
        Actor2 before = null;
        Actor2 after;
        // The walk stops at the first actor whose key is equal or higher, so a new actor goes in
        // front of equal keys. Example: keys 10, 20, 20 and a new 20 give 10, new 20, 20, 20.
        for (after = lists[listNo]; after != null && actor.sortKey > after.computeSortKey(); after = after.next) {
            before = after;
        }
        actor.prev = before;
        actor.next = after;
        if (before == null) {
            lists[listNo] = actor;
        } else {
            before.next = actor;
        }
        if (after != null) {
            after.prev = actor;
        }
    }

    /**
     * Only list 1 is re-sorted. Actors that moved in other lists keep their old draw order.
     */
    static void resortDirty() {
        for (Actor2 actor = lists[1]; actor != null; actor = actor.next) {
            if ((actor.dirty & 1) != 0) {
                resortOne(actor);
                actor.dirty &= ~1;
            }
        }
    }

    /**
     * Moves an actor only if it is out of order with a direct neighbour. This is enough after
     * small moves, but a large jump may leave the list partly unsorted until later frames.
     */
    static void resortOne(Actor2 actor) {
        // Keys are recomputed rather than read from `sortKey`, so the moved actor is compared by
        // its current position.
        if (actor.next != null && actor.computeSortKey() > actor.next.computeSortKey()
                || actor.prev != null && actor.computeSortKey() < actor.prev.computeSortKey()) {
            int listNo = actor.listIndex;
            actor.unlink();
            insertList(actor, listNo);
        }
    }

    /**
     * The actor must be in a list. With `listIndex` -1 and no `prev`, the head assignment would
     * index `lists[-1]`.
     */
    final void unlink() {
        // At the head, the list head moves on to the next actor.
        if (prev != null) {
            prev.next = next;
        } else {
            lists[listIndex] = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        // The fields are cleared so the actor can be inserted again.
        listIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * Id -2 always means the hero, even if the hero is in no list. Lists are searched in order, so
     * a duplicate id resolves to the lowest list.
     */
    static Actor2 findActor(int actorId) {
        if (actorId == -2) {
            return GameEngine.player2;
        }
        for (int listNo = 0; listNo < 7; listNo++) {
            Actor2 found;
            if ((found = findInList(actorId, listNo)) != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * One-list search. Id -2 returns the hero without checking that the hero is in this list.
     */
    static Actor2 findInList(int actorId, int listNo) {
        if (actorId == -2) {
            return GameEngine.player2;
        }
        // Linear walk from the head; the first match wins.
        for (Actor2 actor = lists[listNo]; actor != null; actor = actor.next) {
            if (actor.id == actorId) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Families 1 and 2 use their own column of the frame tables; all others use column 0.
     */
    public final void updateFrame() {
        if (kind == 1) {
            frameOffset = 1;
            return;
        }
        if (kind == 2) {
            frameOffset = 2;
            return;
        }
        frameOffset = 0;
    }

    /**
     * Moves the camera actor (type -13). In state 2 it snaps to the owner with a fixed offset of
     * 88 by 102. Otherwise it follows with focus-area clamping, glide-in (moveState 0), velocity
     * decay, shake, and a clamp to the map edges. The view is 176 by 204 pixels.
     */
    public static final void moveCamera() {
        Actor2 camera = GameEngine.hero;
        // While `cameraLock` is set, the tile layers are not repositioned either.
        if (!cameraLock) {
            // With no owner the camera keeps its position, but the layers still follow it below.
            if (camera.owner != null) {
                if (GameEngine.gameState == 2) {
                    // In state 2 both branches centre the view on the owner; only in the second
                    // branch is the hero lifted by 80.
                    if (!GameEngine.noFollow && camera.owner.id == -1) {
                        camera.x = camera.owner.x - GameEngine.scaled(88);
                        camera.y = camera.owner.y - GameEngine.scaled(102);
                    } else {
                        camera.x = camera.owner.x - GameEngine.scaled(88);
                        camera.y = camera.owner.y - GameEngine.scaled(102);
                        if (camera.owner.id == GameEngine.player2.id) {
                            // Looking 80 units further up keeps the hero low on screen.
                            camera.y -= GameEngine.scaled(80);
                        }
                    }
                    // The layers only move for a non-negative position, and state 2 returns here
                    // without offsets, shake or edge clamps.
                    if (camera.x >= 0 && camera.y >= 0) {
                        for (int layerNo = 0; layerNo < GameEngine.gridWidths[GameEngine.activePanel]; layerNo++) {
                            if (!GameEngine.paused) {
                                Actor.setLayerPos(layerNo, GameEngine.toTile(camera.x), GameEngine.toTile(camera.y));
                            }
                        }
                        return;
                    }
                    return;
                }
                int decayX = 0;
                int decayY = 0;
                // `camOffX`/`camOffY` shift the view in pixels.
                camera.x = camera.owner.x - GameEngine.scaled(88) + GameEngine.scaled(GameEngine.camOffX);
                camera.y = camera.owner.y - GameEngine.scaled(102) + GameEngine.scaled(GameEngine.camOffY);
                if (camera.owner == GameEngine.player2) {
                    camera.y -= GameEngine.scaled(80);
                    if (camera.moveState == 1 && (camera.tilt < -5000 || camera.tilt > 5000)) {
                        // Large tilt values (beyond ±5000) bias the camera vertically by tilt/1000
                        // units.
                        camera.y += GameEngine.divFixed(GameEngine.scaled(camera.tilt), GameEngine.scaled(1000));
                    }
                }
                // Offsets are removed before clamping and added back after, so they can push the
                // view past the focus bounds.
                camera.x -= GameEngine.scaled(camera.offX);
                camera.y -= GameEngine.scaled(camera.offY);
                camera.clampView();
                camera.x += GameEngine.scaled(camera.offX);
                camera.y += GameEngine.scaled(camera.offY);
                switch (camera.moveState) {
                    case 0: {
                        // Near the end of a glide, the duration grows by half a frame each frame,
                        // which eases the arrival. `moveDuration` must not be 0 here.
                        if (camera.moveElapsed > camera.moveDuration - 250) {
                            // Example: a 40 ms frame adds 20 ms to the duration.
                            camera.moveDuration += GameEngine.frameDelta * 50 / 100;
                        }
                        int[] point = new int[2];
                        // Progress in thousandths from the elapsed and total time.
                        int progress = camera.moveElapsed * 1000 / camera.moveDuration;
                        // The glide aims, in pixels, at the same position `follow` would snap to,
                        // including the 80 pixel lift for the hero.
                        int targetY = GameEngine.toTile(camera.owner.y) - 102;
                        if (camera.owner == GameEngine.player2) {
                            targetY -= 80;
                        }
                        GameEngine.interpolate(point, camera.startX, camera.startY, GameEngine.toTile(camera.owner.x) - 88, targetY, progress);
                        camera.x = GameEngine.scaled(point[0]);
                        camera.y = GameEngine.scaled(point[1]);
                        camera.moveElapsed += GameEngine.frameDelta;
                        // Once the time is used up the camera switches to following.
                        if (camera.moveElapsed >= camera.moveDuration) {
                            camera.moveState = 1;
                        }
                        break;
                    }
                    case 1:
                        // Decay per frame: 3/70 of the frame time horizontally and 4/70
                        // vertically. Example: a 70 ms frame takes 3 from `velX` and 4 from
                        // `velY`, never going past 0.
                        decayX = GameEngine.frameDelta * 3 / 70;
                        decayY = (GameEngine.frameDelta << 2) / 70;
                        break;
                    default:
                        break;
                }
                // Velocity only applies once the glide is over.
                if (camera.moveState != 0) {
                    if (camera.velY > 0) {
                        camera.velY = camera.velY - decayY > 0 ? camera.velY - decayY : 0;
                    }
                    if (camera.velY < 0) {
                        camera.velY = camera.velY + decayY < 0 ? camera.velY + decayY : 0;
                    }
                    if (camera.velX > 0) {
                        camera.velX = camera.velX - decayX > 0 ? camera.velX - decayX : 0;
                    }
                    if (camera.velX < 0) {
                        camera.velX = camera.velX + decayX < 0 ? camera.velX + decayX : 0;
                    }
                    camera.x -= GameEngine.scaled(camera.velX + camera.offX);
                    camera.y -= GameEngine.scaled(camera.velY + camera.offY);
                }
                if (GameEngine.shakeTimer > 0) {
                    // `shakeTimer` counts camera updates, not milliseconds.
                    GameEngine.shakeTimer--;
                    GameEngine.shakeX = GameEngine.scaled(GameEngine.randomRange(0, GameEngine.shakeAmp << 1) - GameEngine.shakeAmp);
                    GameEngine.shakeY = GameEngine.scaled(GameEngine.randomRange(0, GameEngine.shakeAmp << 1) - GameEngine.shakeAmp);
                } else {
                    GameEngine.shakeX = 0;
                    GameEngine.shakeY = 0;
                }
                camera.x += GameEngine.shakeX;
                camera.y += GameEngine.shakeY;
                // A following camera is clamped to the focus area again after the shake.
                if (camera.moveState == 1) {
                    camera.clampView();
                }
                if (camera.x < 0) {
                    camera.x = 0;
                }
                // The map must be at least 176 by 204 pixels, otherwise this clamp sets a negative
                // position that is only partly undone.
                if (camera.x + GameEngine.scaled(176) > GameEngine.scaled(Actor.viewWidth())) {
                    camera.x = GameEngine.scaled(Actor.viewWidth() - 176);
                }
                if (camera.y < 0) {
                    camera.y = 0;
                }
                if (camera.y + GameEngine.scaled(204) > GameEngine.scaled(Actor.viewHeight())) {
                    camera.y = GameEngine.scaled(Actor.viewHeight() - 204);
                }
            }
            // The layers follow the final camera position, converted to pixels.
            for (int layerNo = 0; layerNo < GameEngine.gridWidths[GameEngine.activePanel]; layerNo++) {
                // Exceptions from layer positioning are swallowed so a missing layer cannot stop
                // the frame.
                try {
                    if (!GameEngine.paused) {
                        Actor.setLayerPos(layerNo, GameEngine.toTile(camera.x), GameEngine.toTile(camera.y));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads every image part of one animation frame into the hero's cache and records its id for
     * later eviction. No bound check: more than 26 images would overflow `imageIds`.
     */
    private void loadImages(int frame) {
        int parts = sprite.set().getStepCount(frame);
        for (int part = 0; part < parts; part++) {
            int imageId = sprite.set().frameOfStep(frame, part);
            // Images already cached are not recorded again, so each id appears once in `imageIds`.
            if (images[imageId] == null) {
                imageIds[imageCount] = imageId;
                imageCount++;
                images[imageId] = sprite.set().image(imageId);
            }
        }
    }

    /**
     * Tests only the first part of the current frame, with a margin of its own size on each side.
     * Hidden actors always count as off screen.
     */
    private boolean isOnScreen() {
        int[] rect;
        if (sprite != null && sprite.tileSet != null && sprite.frame() >= 0) {
            rect = new int[4];
            Sprite set = sprite.set();
            int frame = sprite.frame();
            int offset = sprite.frameOffset();
            // Step index of the current frame; the low byte of that step is the image part id.
            int index = set.firstStep[frame] + offset;
            int part = set.stepFrames[index] & 0xff;
            rect[0] = set.offsetX(part) + screenX;
            rect[1] = set.offsetY(part) + screenY;
            rect[2] = set.widthOf(part) + rect[0];
            rect[3] = set.heightOf(part) + rect[1];
        } else {
            rect = null;
        }
        if (rect != null) {
            if (screenY + (rect[3] - rect[1]) > 0 && screenY - (rect[3] - rect[1]) < GameEngine.screenHeight
                    && screenX + (rect[2] - rect[0]) > 0 && screenX - (rect[2] - rect[0]) < GameEngine.screenWidth
                    && !hidden) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws one image with a cache per actor. Animations in the listed id set go through
     * `Actor.draw` instead.
     */
    private void drawSprite() {
        // A negative frame means no animation is set.
        if (sprite.frame() < 0) {
            return;
        }
        if (!isOnScreen()) {
            return;
        }
        int frame = sprite.frame();
        int part = sprite.getFrame();
        int flags = sprite.set().frameFlags(frame, sprite.frameOffset());
        if (part != 84 && part != 85 && part != 86 && part != 223 && part != 224 && part != 225 && part != 258 && part != 259
                && part != 451 && part != 452 && part != 83 && part != 87 && part != 88 && part != 89 && part != 90 && part != 91
                && part != 92 && part != 93 && part != 94 && part != 95 && part != 96) {
            // drop cached images that are no longer needed
            if (type == 1 && imageCount > 13 || type == 2 && imageCount > 2 && npcState() == 0) {
                // The hero only evicts while one of frames 0 to 2 plays; ids after the first 13
                // are freed and the count goes back to 13.
                if (type == 1 && (frame == 0 || frame == 1 || frame == 2)) {
                    for (int cached = 13; cached < imageCount; cached++) {
                        images[imageIds[cached]] = null;
                    }
                    imageCount = 13;
                }
                // An idle NPC with more than two cached images drops its whole cache.
                if (type == 2 && imageCount > 2 && npcState() == 0) {
                    images = null;
                    imageCount = 0;
                    imageIds = null;
                }
            }
            // Rebuilt on demand after eviction or an off-screen release.
            if (images == null) {
                images = new Image[sprite.set().imageCount()];
                imageIds = new int[26];
            }
            int partOffsetX = sprite.set().offsetX(part);
            int partOffsetY = sprite.set().offsetY(part);
            // The draw offset combines the step offset of the current frame with the part's own
            // offset.
            int index = sprite.set().firstStep[frame] + sprite.frameOffset();
            int drawX = sprite.set().stepOffsetX(index) + partOffsetX;
            int drawY = sprite.set().stepOffsetY(index) + partOffsetY;
            // For mirrored frames, the offset is measured from the right edge of the part.
            if ((flags & 1) != 0) {
                int mirrored = sprite.set().widthOf(part) + partOffsetX;
                drawX = sprite.set().stepOffsetX(index) - mirrored;
            }
            // On a cache miss the image is loaded and its id recorded for later eviction.
            if (images[part] == null) {
                imageIds[imageCount] = part;
                imageCount++;
                images[part] = sprite.set().image(part);
            }
            int width = images[part].getWidth();
            int height = images[part].getHeight();
            int transform;
            // Maps frame flags to the MIDP `Sprite` transform constants: bit 1 mirrors and bit 2
            // flips. Example: flag 1 becomes TRANS_MIRROR (2) and flag 2 becomes
            // TRANS_MIRROR_ROT180 (1).
            switch (flags) {
                case 0:
                    transform = 0;
                    break;
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                // Both bits give 3, TRANS_ROT180. Flags 4 to 7 map to the rotated constants, for
                // example flag 4 to TRANS_ROT90 (5).
                case 3:
                    transform = 3;
                    break;
                case 4:
                    transform = 5;
                    break;
                case 5:
                    transform = 4;
                    break;
                case 6:
                    transform = 7;
                    break;
                case 7:
                    transform = 6;
                    break;
                default:
                    // Flags outside 0 to 7 give -1, which is not one of the MIDP transform
                    // constants.
                    transform = -1;
                    break;
            }
            // Anchor 0 is treated by MIDP as top-left.
            GameEngine.graphics.drawRegion(images[part], 0, 0, width, height, transform, screenX + drawX, screenY + drawY, 0);
            return;
        }
        sprite.draw();
    }

    /**
     * Also counts down the shared lock timer while it is drawing one of the two locked actors.
     * Above 200000 it releases the pair. From 100000 it hides both when the timer crosses 100000.
     * `findActor(lockA)` must succeed in that branch.
     */
    private void draw() {
        // Each locked actor's draw subtracts the frame time, so two locked actors that are both
        // drawn make the timer fall twice per frame.
        if ((lockA == id || lockB == id) && lockTimer != -1) {
            if (lockTimer > 200000) {
                if ((lockTimer -= GameEngine.frameDelta) <= 200000) {
                    lockTimer = -1;
                    lockA = -1;
                    lockB = -1;
                }
            } else if (lockTimer > 100000 && (lockTimer -= GameEngine.frameDelta) <= 100000) {
                lockTimer = -1;
                findActor(lockA).hidden = true;
                Actor2 partner;
                if ((partner = findActor(lockB)) != null) {
                    partner.hidden = true;
                }
                lockA = -1;
                lockB = -1;
            }
        }
        // These types are never drawn. Type 21 is listed twice.
        if (type != 58 && type != -13 && type != 21 && type != 52 && type != 53 && type != 24 && type != 23 && type != 21
                && type != 40 && type != -1 && type != 20) {
            if (type != 25) {
                // The marker keeps the screen position it clamped during its update.
                updateScreenPos();
            }
            // Locked actors and layer markers are always drawn; other hidden or invisible actors
            // are skipped.
            if (lockA != id && lockB != id && type != -10 && type != -11 && type != -12
                    && (type != 11 && type != 25 && !isVisible() || hidden)) {
                return;
            }
            switch (type) {
                case -12:
                    // Layer 2 is drawn only while `soundOn` is set.
                    if (GameEngine.soundOn) {
                        Actor.drawLayer(GameEngine.graphics, 2);
                    }
                    break;
                case -11:
                    Actor.drawLayer(GameEngine.graphics, 1);
                    break;
                case -10:
                    // The panel palette is applied before the bottom layer is drawn.
                    GameEngine.applyPanelPalette();
                    Actor.drawLayer(GameEngine.graphics, 0);
                    break;
                case 1:
                    // Built lazily when `prepareAll` has not done it.
                    if (sprite == null) {
                        sprite = new Actor(GameEngine.iconSprites[kind], screenX, screenY);
                        updateFrame();
                        sprite.setAnim(frameTable[spriteId][frameOffset], -1);
                    }
                    if (sprite != null) {
                        int variant = attrs[1];
                        // Clipping is reset to the full 176 by 204 view before each unit draw.
                        GameEngine.clipScreen(0, 0, 176, 204);
                        // Families 0 and 1 are recoloured through `paletteFor`, and the saved
                        // variant is applied again after the part bounds are read.
                        if (kind == 0 || kind == 1) {
                            sprite.set().setFrame(paletteFor(kind, attrs[1]));
                        }
                        sprite.setPos(screenX, screenY);
                        Sprite set = sprite.set();
                        int frame = sprite.frame();
                        int offset = sprite.frameOffset();
                        // Bounds of the first part of the current frame, as in `isOnScreen`.
                        int index = set.firstStep[frame] + offset;
                        int part = set.stepFrames[index] & 0xff;
                        bounds[0] = set.offsetX(part) + screenX;
                        bounds[1] = set.offsetY(part) + screenY;
                        bounds[2] = set.widthOf(part) + bounds[0];
                        bounds[3] = set.heightOf(part) + bounds[1];
                        // The bottom edge is pulled in by one pixel so the rectangle is inclusive.
                        bounds[3]--;
                        // Registered once before drawing; the result is not used here.
                        GameEngine.redrawTileArea(bounds, false);
                        sprite.set().setVariant(variant);
                        // blink while recovering from a hit
                        if (attackCooldown <= 0 || GameEngine.frameCount % 2 != 0) {
                            drawSprite();
                        }
                        boolean overlapped = false;
                        // If either clip registration reports an overlap, the dirty rectangle
                        // grows by 17 pixels on each side.
                        if (GameEngine.redrawTileArea(bounds, false) || GameEngine.redrawTileArea(bounds, true)) {
                            overlapped = true;
                        }
                        if (overlapped) {
                            bounds[0] -= 17;
                            bounds[1] -= 17;
                            bounds[2] += 17;
                            bounds[3] += 17;
                        }
                        // The rectangle grows 5 pixels downward before it is recorded.
                        if (GameEngine.hudVisible) {
                            bounds[3] += 5;
                            addClip(bounds);
                        }
                    }
                    break;
                case 2:
                    // Any exception while drawing an NPC ends that NPC's draw quietly.
                    try {
                        if (sprite != null) {
                            GameEngine.clipScreen(0, 0, 176, 204);
                            // `kind` is refreshed from `attrs[43]` on every draw.
                            kind = attrs[43];
                            if (kind == 0 || kind == 1) {
                                // An `attrs[40]` other than -1 fixes the palette and bypasses
                                // `paletteFor`.
                                if (attrs[40] != -1) {
                                    sprite.set().setFrame(attrs[40]);
                                } else {
                                    sprite.set().setFrame(paletteFor(kind, attrs[1]));
                                }
                            }
                            // A carried NPC is drawn `attrs[37]` pixels higher, which cancels the
                            // extra `attrs[37]` that `updateAll` added to its y; its sort key
                            // still uses the lower y.
                            if (attrs[34] != -1) {
                                if (findActor(attrs[34]) != null) {
                                    sprite.setPos(screenX, screenY - attrs[37]);
                                } else {
                                    sprite.setPos(screenX, screenY);
                                }
                            } else {
                                sprite.setPos(screenX, screenY);
                            }
                            Sprite set = sprite.set();
                            int frame = sprite.frame();
                            int offset = sprite.frameOffset();
                            int index = set.firstStep[frame] + offset;
                            int part = set.stepFrames[index] & 0xff;
                            bounds[0] = set.offsetX(part) + screenX;
                            bounds[1] = set.offsetY(part) + screenY;
                            bounds[2] = set.widthOf(part) + bounds[0];
                            bounds[3] = set.heightOf(part) + bounds[1];
                            bounds[3]--;
                            int variant = attrs[1];
                            // Families 2 and 5 keep the sprite set's current variant.
                            if (kind != 2 && kind != 5) {
                                sprite.set().setVariant(variant);
                            }
                            // `attrs[2]` equal to 8 draws part 43 of the set directly, whatever
                            // the animation.
                            if (attrs[2] == 8) {
                                sprite.set().draw(GameEngine.graphics, 43, screenX, screenY, 0);
                            } else if (kind == 2) {
                                sprite.draw();
                            } else {
                                drawSprite();
                            }
                            if (GameEngine.hudVisible) {
                                // Family 2 grows its rectangle by 30 pixels at the top and left
                                // and by 60 at the right and bottom.
                                if (kind == 2) {
                                    bounds[0] -= 30;
                                    bounds[1] -= 30;
                                    bounds[2] += 60;
                                    bounds[3] += 60;
                                }
                                addClip(bounds);
                            }
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 6:
                    if (GameEngine.hudVisible && attrs[5] == 0) {
                        // Full draw in the background pass. Otherwise the scenery is drawn again
                        // only inside the dirty rectangles from this list that overlap it, using
                        // variant 1.
                        if ((dirty & 4) != 0) {
                            sprite.set().setVariant(0);
                            sprite.set().setFrame(attrs[6]);
                            // The full draw goes into the layer cache at world pixel coordinates,
                            // lifted by `attrs[4]`.
                            Actor.drawIntoCache(sprite.set(), attrs[0], GameEngine.toTile(x), GameEngine.toTile(y) - attrs[4]);
                        } else {
                            Sprite set = sprite.set();
                            int part = attrs[0];
                            bounds[0] = set.offsetX(part) + screenX;
                            bounds[1] = set.offsetY(part) + (screenY - attrs[4]);
                            bounds[2] = set.widthOf(part) + bounds[0];
                            bounds[3] = set.heightOf(part) + bounds[1];
                            // The left edge is widened by one pixel.
                            bounds[0]--;
                            // redraw only inside the dirty rectangles that overlap this object
                            for (int rect = 0; rect < clipCount; rect++) {
                                // Only rectangles whose top lies above the object's bottom are
                                // used, so objects in front redraw over things behind them.
                                if (clipRects[rect][1] < bounds[3] && GameEngine.intersects(clipRects[rect], bounds)) {
                                    GameEngine.clipScreen(clipRects[rect][0], clipRects[rect][1],
                                            clipRects[rect][2] - clipRects[rect][0], clipRects[rect][3] - clipRects[rect][1]);
                                    sprite.set().setVariant(1);
                                    sprite.set().setFrame(attrs[6]);
                                    // The redraw uses variant 1, and variant 0 is restored
                                    // afterwards.
                                    sprite.set().draw(GameEngine.graphics, attrs[0], screenX, screenY - attrs[4], 0);
                                    GameEngine.clipScreen(0, 0, 176, 204);
                                    sprite.set().setVariant(0);
                                }
                            }
                        }
                    } else {
                        // Outside the HUD background pass, scenery draws whole every frame.
                        if (sprite == null) {
                            sprite = new Actor(GameEngine.backSprites[kind], screenX, screenY);
                        }
                        if (sprite != null) {
                            sprite.set().setFrame(attrs[6]);
                            sprite.set().draw(GameEngine.graphics, attrs[0], screenX, screenY - attrs[4], 0);
                        }
                    }
                    // Foreground scenery records its own rectangle, without the `attrs[4]` lift,
                    // for scenery drawn after it in the same list.
                    if (GameEngine.hudVisible && (attrs[5] == 1 || attrs[7] == 1)) {
                        Sprite set = sprite.set();
                        int part = attrs[0];
                        bounds[0] = set.offsetX(part) + screenX;
                        bounds[1] = set.offsetY(part) + screenY;
                        bounds[2] = set.widthOf(part) + bounds[0];
                        bounds[3] = set.heightOf(part) + bounds[1];
                        addClip(bounds);
                    }
                    break;
                case 7:
                    GameEngine.clipScreen(0, 0, 176, 204);
                    if (sprite == null) {
                        sprite = new Actor(GameEngine.backSprites[kind], screenX, screenY);
                        sprite.setAnim(spriteId, -1);
                    }
                    if (sprite != null) {
                        sprite.set().setFrame(attrs[6]);
                        // Type 7 draws lifted by `attrs[4]` and animates through its sprite.
                        sprite.setPos(screenX, screenY - attrs[4]);
                        sprite.draw();
                    }
                    break;
                case 10:
                    if (sprite != null) {
                        sprite.setPos(screenX, screenY);
                        Sprite set = sprite.set();
                        int frame = sprite.frame();
                        int offset = sprite.frameOffset();
                        int index = set.firstStep[frame] + offset;
                        int part = set.stepFrames[index] & 0xff;
                        bounds[0] = set.offsetX(part) + screenX;
                        bounds[1] = set.offsetY(part) + screenY;
                        bounds[2] = set.widthOf(part) + bounds[0];
                        bounds[3] = set.heightOf(part) + bounds[1];
                        bounds[3]--;
                        GameEngine.redrawTileArea(bounds, false);
                        sprite.draw();
                        // Type 10 rectangles grow by 11 pixels on overlap, against 17 for the
                        // hero.
                        if (GameEngine.redrawTileArea(bounds, false) || GameEngine.redrawTileArea(bounds, true)) {
                            bounds[0] -= 11;
                            bounds[1] -= 11;
                            bounds[2] += 11;
                            bounds[3] += 11;
                        }
                        if (GameEngine.hudVisible) {
                            addClip(bounds);
                        }
                    }
                    break;
                case 25:
                    // The map marker only draws on screen 14 with a level selected, and not while
                    // the cursor is shown. The health bar only draws while the marker is not at
                    // frame 21.
                    if (GameEngine.stateId != 14) {
                        return;
                    }
                    if (hidden) {
                        return;
                    }
                    if (GameEngine.activeSlot == -1) {
                        return;
                    }
                    if (cursorVisible) {
                        return;
                    }
                    // Nothing is drawn while `frameCount` is 0 or 1.
                    if (sprite != null && GameEngine.frameCount > 1) {
                        sprite.draw();
                        if (sprite.frame() != 21 && healthBar != null) {
                            updateScreenPos();
                            sprite.setPos(screenX, screenY);
                            // The health bar only shows within 100 pixels of the screen.
                            if (screenY + 100 > 0 && screenY - 100 < GameEngine.screenHeight && screenX + 100 > 0
                                    && screenX - 100 < GameEngine.screenWidth) {
                                healthBar.setAnim(21, -1);
                                healthBar.setPos(screenX, screenY);
                                healthBar.draw();
                            }
                        }
                    }
                    break;
                case 51:
                    // Type 51 draws only while `attrs[4]` is 1.
                    if (attrs[4] == 1) {
                        sprite.setPos(screenX, screenY);
                        sprite.draw();
                    }
                    break;
                case 59:
                    if (attrs[0] == 1 && attrs[3] != 0 && sprite != null) {
                        // Tiles the sprite across the zone every 20 by 25 pixels.
                        for (int tileX = screenX + 10; tileX < screenX + attrs[1]; tileX += 20) {
                            for (int tileY = screenY + 12; tileY < screenY + attrs[2]; tileY += 25) {
                                sprite.setPos(tileX, tileY);
                                sprite.draw();
                            }
                        }
                        // The redraw area covers the zone plus borders of 10 to 50 pixels.
                        bounds[0] = screenX - 10;
                        bounds[1] = screenY - 25;
                        bounds[2] = screenX + 20 + attrs[1];
                        bounds[3] = screenY + 50 + attrs[2];
                        GameEngine.redrawTileArea(bounds, false);
                        GameEngine.redrawTileArea(bounds, true);
                    }
                    break;
                default:
                    break;
            }
            // Locked actors ask for a full world redraw after drawing.
            if (lockA == id || lockB == id) {
                GameEngine.requestWorldRedraw();
            }
            return;
        }
    }

    /**
     * Types 55 and 59 are always treated as visible. Scenery of kinds 20, 13, 17 and 5 skips the
     * 100 pixel margin test. Other types fail when more than 100 pixels off screen, and types
     * other than 6, 7 and 25 pass after that. The rest are tested by bounds with a 12 pixel
     * margin.
     */
    private boolean isVisible() {
        if (type == 55) {
            return true;
        }
        if (type == 59) {
            return true;
        }
        if ((kind != 20 && kind != 13 && kind != 17 && kind != 5 || type != 6)
                && (screenY + 100 < 0 || screenY - 100 > GameEngine.screenHeight || screenX + 100 < 0
                || screenX - 100 > GameEngine.screenWidth)) {
            return false;
        }
        if (sprite != null && sprite.set() != null) {
            if (type == 6) {
                // Background scenery inside its full-draw call is always visible.
                if (GameEngine.hudVisible && attrs[5] == 0 && (dirty & 4) != 0) {
                    return true;
                }
                Sprite set = sprite.set();
                int part = attrs[0];
                bounds[0] = set.offsetX(part) + screenX;
                bounds[1] = set.offsetY(part) + (screenY - attrs[4]);
                bounds[2] = set.widthOf(part) + bounds[0];
                bounds[3] = set.heightOf(part) + bounds[1];
            }
            if (type == 7) {
                Sprite set = sprite.set();
                int part = sprite.set().frameOfStep(sprite.frame(), sprite.frameOffset());
                bounds[0] = set.offsetX(part) + screenX;
                bounds[1] = set.offsetY(part) + screenY;
                bounds[2] = set.widthOf(part) + bounds[0];
                bounds[3] = set.heightOf(part) + bounds[1];
            } else {
                if (type != 25) {
                    return true;
                }
                // The marker uses a fixed 54 by 54 pixel box around its point.
                bounds[0] = screenX - 27;
                bounds[1] = screenY - 27;
                bounds[2] = screenX + 27;
                bounds[3] = screenY + 27;
            }
            // Visible once the box comes within 12 pixels of the screen.
            if (bounds[3] >= -12 && bounds[1] <= GameEngine.screenHeight + 12 && bounds[2] >= -12
                    && bounds[0] <= GameEngine.screenWidth + 12) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Clamps the rectangle to the 176 by 204 view, changing the caller's array, and records it.
     * Rectangles fully outside are dropped.
     */
    private static void addClip(int[] rect) {
        if (rect[0] <= 176 && rect[2] >= 0) {
            if (rect[1] <= 204 && rect[3] >= 0) {
                if (rect[0] < 0) {
                    rect[0] = 0;
                }
                if (rect[2] > 176) {
                    rect[2] = 176;
                }
                if (rect[1] < 0) {
                    rect[1] = 0;
                }
                if (rect[3] > 204) {
                    rect[3] = 204;
                }
                for (int side = 0; side < 4; side++) {
                    clipRects[clipCount][side] = rect[side];
                }
                clipCount++;
                return;
            }
            return;
        }
    }

    final void updateScreenPos() {
        screenX = GameEngine.toTile(x) - Actor.scrollX();
        screenY = GameEngine.toTile(y) - Actor.scrollY();
    }

    /**
     * Packs layer, y and x into one sortable int: layer by bits 20 and up, then y by bits 10 to
     * 19, then x. Example: layer 100, y 50, x 30 gives 104857600 + 51200 + 30. Pixel coordinates
     * of 1024 or more carry into the next field and break the order.
     */
    private int computeSortKey() {
        return (layer << 20) + (GameEngine.toTile(y) << 10) + GameEngine.toTile(x);
    }

    /**
     * Maps key codes to input bits. Codes 1/8, 2/14, 3/10 and 4/12 give the four direction bits
     * used by the facing masks; others map to single action bits; unknown codes give 0.
     */
    private static int flagOf(int key) {
        switch (key) {
            case 1:
            case 8:
                return 1024;
            case 2:
            case 14:
                return 2048;
            case 3:
            case 10:
                return 4096;
            case 4:
            case 12:
                return 8192;
            // Keys 7, 9, 13 and 15 give bits 2, 8, 128 and 512, which lie inside the left (0x1092)
            // and right (0x2248) facing masks.
            case 5:
                return 16384;
            case 6:
                return 1;
            case 7:
                return 2;
            case 9:
                return 8;
            case 11:
                return 32;
            case 13:
                return 128;
            case 15:
                return 512;
            case 16:
                return 262144;
            case 17:
                return 524288;
            case 18:
                return 65536;
            case 19:
                return 32768;
            default:
                return 0;
        }
    }

    // approximate distance without a square root
    public static int distance(int x1, int y1, int x2, int y2) {
        // The result is the longer side plus about 0.43 times the shorter side squared over the
        // longer. Example: 30 and 40 give 40 + (30 * 30 * 110 / 40 >> 8) = 40 + 9 = 49, against a
        // true 50.
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy >= dx) {
            if (dy == 0) {
                return 0;
            }
            // The shorter difference must be at most 4418 for `dx * dx * 110` to fit in an int.
            return dy + (dx * dx * 110 / dy >> 8);
        }
        if (dx == 0) {
            return 0;
        }
        return dx + (dy * dy * 110 / dx >> 8);
    }

    /**
     * Attaches a walker (type 2 or 10) to a route actor (type 21) and starts it at the route's
     * first point. Route field 17 set to 1 means a fast start. An unknown route resets the walker
     * to idle.
     */
    public static void attachRoute(int actorId, int routeId) {
        // Both actors are looked up in list 1 only.
        Actor2 walker = findInList(actorId, 1);
        Actor2 route = findInList(routeId, 1);
        // With the route missing, the walker's route id goes to 0 and the walker goes idle.
        if (walker != null && route == null) {
            if (walker.type == 10) {
                walker.attrs[11] = 0;
                walker.setEnemyState(0);
            } else {
                walker.attrs[15] = 0;
                walker.setState(0);
            }
        }
        if (walker != null && (walker.type == 2 || walker.type == 10) && route != null && route.type == 21) {
            if (walker.type == 10) {
                walker.attrs[11] = routeId;
                walker.attrs[10] = 0;
                // The walker's goal becomes the route's first point, route fields 0 and 1.
                walker.attrs[6] = route.attrs[0];
                walker.attrs[7] = route.attrs[1];
            } else {
                walker.attrs[15] = routeId;
                walker.attrs[14] = 0;
                walker.attrs[10] = route.attrs[0];
                walker.attrs[11] = route.attrs[1];
            }
            // Route field 17 is the run flag of the first entry; the fast start runs at 48 for
            // type 10 and 100 for NPCs.
            if (route.attrs[17] == 1) {
                if (walker.type == 10) {
                    walker.attrs[16] = 48;
                    walker.setEnemyState(2);
                    return;
                }
                walker.attrs[23] = 100;
                walker.setState(2);
                return;
            }
            if (walker.type == 10) {
                walker.setEnemyState(1);
                return;
            }
            walker.setState(1);
        }
    }

    /**
     * Starting HUD values: energy at 0 in a 0 to 100 range with target 80, and the bar at 0.
     */
    public static void resetHud() {
        energyBase = 0;
        energyValue = 0;
        energyMax = 100;
        energyMin = 0;
        energyTarget = 80;
        barTarget = 0;
        barValue = 0;
    }

    /**
     * Eases `energyValue` toward a target at 40 units per 1024 ms. Values outside 30-70 are pulled
     * toward the nearer limit by a non-linear term.
     */
    public static void updateEnergy() {
        int target = energyBase;
        // Between 30 and 70 the target is `energyBase` itself.
        if (energyBase < 30 || energyBase > 70) {
            int base = GameEngine.scaled(energyBase);
            int limit = GameEngine.scaled(70);
            int sign = 1;
            if (energyBase < 30) {
                sign = -1;
                limit = GameEngine.scaled(30);
            }
            // Sign is -1 below 30 so the term pushes back toward the band.
            target = GameEngine.toTile(GameEngine.addFixed(GameEngine.scaleBy(GameEngine.divFixed(GameEngine.scaled(sign * 3333),
                    GameEngine.scaled(100000)), GameEngine.squareFixed(GameEngine.delta(base, limit))), limit));
        }
        if (energyValue < target) {
            // Example: a 64 ms frame moves the value by 40 * 64 >> 10 = 2.
            if ((energyValue += 40 * GameEngine.frameDelta >> 10) > target) {
                energyValue = target;
            }
            // Only the upward move is capped by `energyMax`; the downward move stops at 0.
            if (energyValue > energyMax) {
                energyValue = energyMax;
                return;
            }
        } else if (energyValue > target) {
            if ((energyValue -= 40 * GameEngine.frameDelta >> 10) < target) {
                energyValue = target;
            }
            if (energyValue < 0) {
                energyValue = 0;
            }
        }
    }

    /**
     * Moves `barValue` toward `barTarget` at 40 units per 1024 ms without overshooting. Example: a
     * 64 ms frame moves it 2.
     */
    public static void updateCharge() {
        if (barValue < barTarget) {
            if ((barValue += 40 * GameEngine.frameDelta >> 10) > barTarget) {
                barValue = barTarget;
                return;
            }
        } else if (barValue > barTarget && (barValue -= 40 * GameEngine.frameDelta >> 10) < barTarget) {
            barValue = barTarget;
        }
    }

    /**
     * Finds a new negative id by counting down past any id already in use.
     */
    public static int nextFreeId() {
        // Pre-decrement, so the first id handed out is -100000.
        while (findActor(--nextId) != null) {
        }
        return nextId;
    }

    /**
     * Handles a dialog answer for this actor, with `attrs[0]` picking the dialog kind. For kinds 2
     * to 4 a confirmed answer of 1 unlinks the actor, and any other confirmed answer moves it to
     * list 5, which `clearLayers` keeps.
     */
    public final void onChoice(int choice, int confirmed) {
        switch (attrs[0]) {
            case 0:
                if (choice == 1) {
                    // Choice 1 of kind 0 sets `attrs[16]` and adds a waypoint.
                    attrs[16] = 1;
                    // Inserts a waypoint from the choice dialog and resets the route position.
                    addWaypoint(GameEngine.allocateSlot(0, 571, 0, true));
                    attrs[14] = 0;
                    attrs[15] = 0;
                    return;
                }
                return;
            case 1:
                if (choice == 2) {
                    return;
                }
                break;
            case 2:
                if (confirmed == 1) {
                    if (choice == 1) {
                        unlink();
                        return;
                    }
                    unlink();
                    attrs[14] = 0;
                    attrs[15] = 0;
                    insertList(this, 5);
                    // Appends the item name to the first label, separated by a comma.
                    GameEngine.labels[0] = new StringBuffer().append(GameEngine.labels[0]).append(", ").append(GameEngine.resolveText(attrs[3])).toString();
                    return;
                }
                break;
            case 3:
                if (confirmed == 1) {
                    if (choice == 1) {
                        unlink();
                        return;
                    }
                    unlink();
                    // Item ids in `attrs[1]` start at 258.
                    GameEngine.pickItem(attrs[1] - 258);
                    insertList(this, 5);
                    return;
                }
                break;
            case 4:
                if (confirmed == 1) {
                    if (choice == 1) {
                        unlink();
                        return;
                    }
                    unlink();
                    attrs[14] = 0;
                    attrs[15] = 0;
                    insertList(this, 5);
                    return;
                }
                break;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            default:
                break;
        }
    }

    /**
     * Inserts a waypoint into the five slots from `attrs[4]` on, before the first marker whose
     * `attrs[3]` is 0, shifting later entries right. If a slot holds an id that is not a type -17
     * marker in list 6, nothing is inserted.
     */
    private void addWaypoint(int waypoint) {
        int slot;
        // The scan stops at the first empty slot (-1) or at the first marker whose `attrs[3]` is
        // 0.
        for (slot = 0; attrs[slot + 4] != -1 && slot < 5; slot++) {
            Actor2 marker;
            if ((marker = findInList(attrs[slot + 4], 6)) == null || marker.type != -17) {
                return;
            }
            if (marker.attrs[3] == 0) {
                break;
            }
        }
        // With all five slots held by markers whose `attrs[3]` is set, the last slot is taken.
        slot = Math.min(slot, 4);
        // Shifts slots 3 down to `slot` one place to the right; the old last slot is lost.
        for (int shift = 3; shift >= slot; shift--) {
            attrs[shift + 4 + 1] = attrs[shift + 4];
        }
        attrs[slot + 4] = waypoint;
    }

    /**
     * Maps a `nearby` slot to the actor type it holds; -1 for unused slots.
     */
    public static final int slotActorType(int slot) {
        switch (slot) {
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 55;
            case 9:
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Switching into mode 7 plays a sound by hero subtype. The frame is only chosen again when the
     * mode or the facing axis changes. Mode 1 accelerates `heroSpeed` up to scaled(4)/32 and modes
     * 3 and 4 slow it down to 0.
     */
    static void setMode(int newMode, Actor2 actor) {
        if (newMode == 7 && mode != 7) {
            if (GameEngine.player2.subKind == 0) {
                GameEngine.playSound(30);
            } else {
                GameEngine.playSound(31);
            }
        }
        // A facing that shares no bit with `lastFacing` also counts as a change, so a turn picks a
        // new frame even in the same mode.
        if (mode != newMode || (lastFacing & facing) == 0) {
            mode = newMode;
            // Mode 3 keeps the old facing in `lastFacing` so sliding can continue along it.
            if (newMode != 3) {
                lastFacing = facing;
            }
            if (actor.sprite != null) {
                chooseFrame(actor.sprite);
            }
        }
        int step = GameEngine.frameStep(GameEngine.frameDelta);
        // Speed cap for walking.
        int maxSpeed = GameEngine.scaled(4) / 32;
        switch (mode) {
            case 0:
                idleTimer = 0;
                heroSpeed = 0;
                return;
            case 1:
                // Each mode 1 frame adds scaled(frameStep) / 1024 until the cap.
                if ((heroSpeed += GameEngine.scaled(step) / 1024) > maxSpeed) {
                    heroSpeed = maxSpeed;
                    return;
                }
                break;
            case 3:
            case 4:
                idleTimer = 0;
                if ((heroSpeed -= GameEngine.scaled(step) / 1024) < 0) {
                    heroSpeed = 0;
                }
                break;
            case 6:
                GameEngine.multiplayerFlag = false;
                idleTimer = 0;
                return;
            case 7:
                idleTimer = 0;
                heroSpeed = 0;
                return;
            default:
                break;
        }
    }

    private static void setFacing(int dir) {
        facing = dir;
    }

    /**
     * Picks the hero animation row from the facing (up 0, down 1, right 2, left 3) plus a mode
     * offset. Does nothing while the hero's `attrs[18]` is set or a script runs. Only changes the
     * animation if the frame differs and exists.
     */
    static void chooseFrame(Actor anim) {
        // -1 means no animation override is active.
        if (GameEngine.player2.attrs[18] != -1) {
            return;
        }
        int row = 0;
        int loop = -1;
        if (mode != 3) {
            lastFacing = facing;
        }
        switch (facing) {
            case 1028:
                row = 0;
                break;
            case 2304:
                row = 1;
                break;
            case 4242:
                row = 3;
                break;
            case 8776:
                row = 2;
                break;
            default:
                break;
        }
        // Row offsets: 12 walking, 48 in mode 3, 71 in mode 4 and 24 in mode 7 (both with loop
        // count 1), and 181 for the alert pose and mode 18.
        switch (mode) {
            case 0:
                if (alerted) {
                    row += 181;
                }
                break;
            case 1:
                row += 12;
                break;
            case 3:
                row += 48;
                break;
            case 4:
                loop = 1;
                row += 71;
                break;
            case 6:
                if (heroSpeed == 140 && GameEngine.player2.subKind == 4) {
                    row += 163;
                    break;
                }
                // In mode 6, `heroSpeed` chooses walk (row 12) or run (row 44). 60 and 13 walk;
                // 150 and 100 run; other values walk below 60 and run from 60 up. 140 for subtype
                // 4 uses row 163.
                if (heroSpeed != 60 && heroSpeed != 13) {
                    if (heroSpeed != 150 && heroSpeed != 100) {
                        if (heroSpeed < 60) {
                            row += 12;
                            break;
                        }
                        row += 44;
                        break;
                    }
                    row += 44;
                    break;
                }
                row += 12;
                break;
            case 7:
                loop = 1;
                row += 24;
                break;
            case 18:
                row += 181;
                break;
            default:
                break;
        }
        if (frameTable[row][GameEngine.player2.frameOffset] != anim.frame() && anim.set() != null
                && frameTable[row][GameEngine.player2.frameOffset] < anim.count() && !GameEngine.cutsceneMode) {
            anim.setAnim(frameTable[row][GameEngine.player2.frameOffset], loop);
        }
    }

    // returns true when the actor would collide; may slide it around corners
    private static boolean tryMove(Actor2 actor, int dir, int reach, boolean slide) {
        // `spread` stays 0 for horizontal moves, so their final test checks a single point.
        int spread = 0;
        int tileX = GameEngine.toTile(actor.x);
        int tileY = GameEngine.toTile(actor.y);
        // Vertical facings probe the row `reach` pixels above, or `reach - 1` below, the actor's
        // pixel position.
        if ((dir & 0xd04) != 0) {
            // `spread` is the half-width of the probe, `stepSize` minus one slide step in pixels.
            spread = stepSize - GameEngine.toTile(GameConstants.slideStep);
            if ((dir & 0x404) != 0) {
                tileY -= reach;
            } else {
                tileY += reach - 1;
            }
            // Corner handling, skipped when `slide` is false.
            if (slide) {
                // Right corner blocked, left side open: step left by `slideStep` when 9 pixels
                // left on the hero's own row is open; otherwise snap x to the cell origin plus
                // `stepSize` and test a single point.
                if (GameEngine.isBlocked(GameEngine.gridIndex(tileX + stepSize), GameEngine.gridIndex(tileY))
                        && (!GameEngine.isBlocked(GameEngine.gridIndex(tileX - 9), GameEngine.gridIndex(tileY))
                        || !GameEngine.isBlocked(GameEngine.gridIndex(tileX - spread), GameEngine.gridIndex(tileY)))) {
                    if (!GameEngine.isBlocked(GameEngine.gridIndex(tileX - 9), GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.y)))) {
                        actor.x -= GameConstants.slideStep;
                        tileX = GameEngine.toTile(actor.x);
                    } else {
                        actor.x = GameEngine.scaled(GameEngine.tileToPixel(GameEngine.gridIndex(tileX)) + stepSize);
                        spread = 0;
                    }
                } else if (GameEngine.isBlocked(GameEngine.gridIndex(tileX + 9), GameEngine.gridIndex(tileY))
                        && GameEngine.isBlocked(GameEngine.gridIndex(tileX + spread), GameEngine.gridIndex(tileY))
                        || !GameEngine.isBlocked(GameEngine.gridIndex(tileX - stepSize), GameEngine.gridIndex(tileY))) {
                    // Head-on wall with no diagonal key: keep the remembered side if it is open,
                    // otherwise prefer left on the right half of the map and right on the left
                    // half.
                    if (GameEngine.isBlocked(GameEngine.gridIndex(tileX - stepSize), GameEngine.gridIndex(tileY)) && !blocked) {
                        if (sideChoice == 3 && !GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x - GameConstants.probeStep)),
                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                            actor.x -= GameConstants.slideStep;
                        } else if (sideChoice == 4 && !GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x + GameConstants.probeStep)),
                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                            actor.x += GameConstants.slideStep;
                        } else if (GameEngine.gridIndex(GameEngine.toTile(actor.x)) > Actor.mapWidth() >> 1
                                && !GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x - GameConstants.probeStep)),
                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                            sideChoice = 3;
                            actor.x -= GameConstants.slideStep;
                        } else if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x + GameConstants.probeStep)),
                                GameEngine.gridIndex(GameEngine.toTile(actor.y)))) {
                            sideChoice = 4;
                            actor.x += GameConstants.slideStep;
                        } else {
                            sideChoice = 0;
                        }
                        tileX = GameEngine.toTile(actor.x);
                    }
                } else if (!GameEngine.isBlocked(GameEngine.gridIndex(tileX + 9), GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.y)))) {
                    actor.x += GameConstants.slideStep;
                    tileX = GameEngine.toTile(actor.x);
                } else {
                    actor.x = GameEngine.scaled(GameEngine.tileToPixel(GameEngine.gridIndex(tileX)) + stepSize);
                    spread = 0;
                }
            }
        } else if ((dir & 0x32da) != 0) {
            // Horizontal facings probe the column `reach - 1` pixels right or `reach` pixels left.
            if ((dir & 0x2248) != 0) {
                tileX += reach - 1;
            } else {
                tileX -= reach;
            }
            if (slide) {
                if (GameEngine.isBlocked(GameEngine.gridIndex(tileX), GameEngine.gridIndex(tileY))
                        && (!GameEngine.isBlocked(GameEngine.gridIndex(tileX), GameEngine.gridIndex(tileY - 5))
                        || !GameEngine.isBlocked(GameEngine.gridIndex(tileX), GameEngine.gridIndex(tileY)))) {
                    if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.x)), GameEngine.gridIndex(tileY - 5))) {
                        actor.y = GameEngine.scaled(GameEngine.tileToPixel(GameEngine.gridIndex(tileY)) + stepSize) + 1;
                    } else {
                        actor.y -= GameConstants.slideStep;
                        tileY = GameEngine.toTile(actor.y);
                    }
                } else if (GameEngine.isBlocked(GameEngine.gridIndex(tileX), GameEngine.gridIndex(tileY))
                        && GameEngine.isBlocked(GameEngine.gridIndex(tileX), GameEngine.gridIndex(tileY))
                        || !GameEngine.isBlocked(GameEngine.gridIndex(tileX), GameEngine.gridIndex(tileY - stepSize))) {
                    // Head-on wall on a horizontal move: same side rule with 1 for up and 2 for
                    // down, preferring up on the lower half of the map.
                    if (GameEngine.isBlocked(GameEngine.gridIndex(tileX), GameEngine.gridIndex(tileY - stepSize)) && !blocked) {
                        if (sideChoice == 1 && !GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                GameEngine.gridIndex(GameEngine.toTile(actor.y - GameConstants.probeStep)))) {
                            actor.y -= GameConstants.slideStep;
                        } else if (sideChoice == 2 && !GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                GameEngine.gridIndex(GameEngine.toTile(actor.y + GameConstants.probeStep)))) {
                            actor.y += GameConstants.slideStep;
                        } else if (GameEngine.gridIndex(GameEngine.toTile(actor.y)) > Actor.mapHeight() >> 1
                                && !GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                GameEngine.gridIndex(GameEngine.toTile(actor.y - GameConstants.probeStep)))) {
                            sideChoice = 1;
                            actor.y -= GameConstants.slideStep;
                        } else if (!GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(actor.x)),
                                GameEngine.gridIndex(GameEngine.toTile(actor.y + GameConstants.probeStep)))) {
                            sideChoice = 2;
                            actor.y += GameConstants.slideStep;
                        } else {
                            sideChoice = 0;
                        }
                        tileY = GameEngine.toTile(actor.y);
                    }
                } else if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.x)), GameEngine.gridIndex(tileY + 9))) {
                    actor.y = GameEngine.scaled(GameEngine.tileToPixel(GameEngine.gridIndex(tileY)) + stepSize);
                } else {
                    actor.y += GameConstants.slideStep;
                    tileY = GameEngine.toTile(actor.y);
                }
            }
        }
        // The last two checks repeat the middle two.
        if (!GameEngine.isBlocked(GameEngine.gridIndex(tileX), GameEngine.gridIndex(tileY))
                && !GameEngine.isBlocked(GameEngine.gridIndex(tileX + spread), GameEngine.gridIndex(tileY))
                && !GameEngine.isBlocked(GameEngine.gridIndex(tileX - spread), GameEngine.gridIndex(tileY))
                && !GameEngine.isBlocked(GameEngine.gridIndex(tileX + spread), GameEngine.gridIndex(tileY))
                && !GameEngine.isBlocked(GameEngine.gridIndex(tileX - spread), GameEngine.gridIndex(tileY))) {
            return false;
        }
        // True means the probe is blocked and the step loop stops this frame's movement.
        return true;
    }

    /**
     * Compares positions along the hero's current facing, not the facing of `from`. Unknown
     * facings return false.
     */
    public static final boolean isAhead(Actor2 from, Actor2 target) {
        switch (facing) {
            case 1028:
                if (from.y > target.y) {
                    return true;
                }
                return false;
            case 2304:
                if (from.y < target.y) {
                    return true;
                }
                return false;
            case 4242:
                if (from.x > target.x) {
                    return true;
                }
                return false;
            case 8776:
                if (from.x < target.x) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Only upward wins the vertical case; a target below turns the hero left or right by x.
     */
    private static void faceTarget(Actor2 from, Actor2 target) {
        if ((from.y - target.y < 0 ? -(from.y - target.y) : from.y - target.y)
                > (from.x - target.x < 0 ? -(from.x - target.x) : from.x - target.x) && from.y > target.y) {
            facing = 1028;
        } else if (from.x < target.x) {
            facing = 8776;
        } else {
            facing = 4242;
        }
        chooseFrame(from.sprite);
    }

    /**
     * Direction 0 is up, 1 down, 2 right and 3 left; other values leave the facing as it is.
     */
    public static void setFacingDir(int dir) {
        switch (dir) {
            case 0:
                facing = 1028;
                return;
            case 1:
                facing = 2304;
                return;
            case 2:
                facing = 8776;
                break;
            case 3:
                facing = 4242;
                return;
            default:
                break;
        }
    }

    /**
     * Puts the hero back into mode 0 and clears the multiplayer flag; does nothing without a hero.
     */
    public static void resetAll() {
        if (GameEngine.player2 != null) {
            setMode(0, GameEngine.player2);
            GameEngine.multiplayerFlag = false;
        }
    }

    /**
     * Type 0 runs one of up to 12 scripts at random, counting entries until the first 0. If an NPC
     * is selected, its id picks the entry instead, so the result is stable per NPC. With no
     * entries, `count` is 0 and both the random range and the modulo fail. Other types choose an
     * entry by a game value.
     */
    public final void runAction() {
        if (attrs[0] == 0) {
            int count = 0;
            // Entries 1 to 12; counting stops at the first 0.
            for (int slot = 1; slot < 13 && attrs[slot] != 0; slot++) {
                count++;
            }
            int pick = GameEngine.randomRange(0, count);
            // With an NPC selected, its id modulo the count picks the entry. Example: id 17 with 5
            // entries picks index 2, which runs `attrs[3]`.
            if (GameEngine.player != null && GameEngine.player.type == 2) {
                pick = GameEngine.player.id % count;
            }
            GameEngine.runScript(attrs[pick + 1]);
            return;
        }
        int value = 0;
        // Value sources: 1 `randomValue`, 2 to 8 `stats[0]` to `stats[6]`, 9 the screen id minus
        // 18, 10 zero.
        switch (attrs[0]) {
            case 0:
                value = GameEngine.randomRange(0, 100);
                break;
            case 1:
                value = GameEngine.randomValue;
                break;
            case 2:
                value = GameEngine.stats[0];
                break;
            case 3:
                value = GameEngine.stats[1];
                break;
            case 4:
                value = GameEngine.stats[2];
                break;
            case 5:
                value = GameEngine.stats[3];
                break;
            case 6:
                value = GameEngine.stats[4];
                break;
            case 7:
                value = GameEngine.stats[5];
                break;
            case 8:
                value = GameEngine.stats[6];
                break;
            case 9:
                // Level 19 maps to value 1.
                value = GameEngine.screenId - 19 + 1;
                break;
            case 10:
                value = 0;
                break;
            default:
                break;
        }
        // fall back to the nearest lower entry that is set
        while (value >= 0) {
            // -1 means no entry for this value, so the next lower one is tried; 0 ends the search
            // with nothing run. Example: value 3 with `attrs[4]` -1 and `attrs[3]` 25 runs script
            // 25.
            if (attrs[value + 1] == -1) {
                value--;
                continue;
            }
            if (attrs[value + 1] != 0) {
                GameEngine.runScript(attrs[value + 1]);
            }
            break;
        }
    }

    /**
     * Compares a game value with `attrs[2]` and runs the then or else script. Comparison 0 is
     * equal, 1 not equal, 2 less and 3 greater. Script 0 means none.
     */
    public final void runConditional() {
        int value = 0;
        int comparison = attrs[1];
        int operand = attrs[2];
        int thenScript = attrs[3];
        int elseScript = attrs[4];
        int script = 0;
        // Same value sources as `runAction`.
        switch (attrs[0]) {
            case 0:
                value = GameEngine.randomRange(0, 100);
                break;
            case 1:
                value = GameEngine.randomValue;
                break;
            case 2:
                value = GameEngine.stats[0];
                break;
            case 3:
                value = GameEngine.stats[1];
                break;
            case 4:
                value = GameEngine.stats[2];
                break;
            case 5:
                value = GameEngine.stats[3];
                break;
            case 6:
                value = GameEngine.stats[4];
                break;
            case 7:
                value = GameEngine.stats[5];
                break;
            case 8:
                value = GameEngine.stats[6];
                break;
            case 9:
                value = GameEngine.screenId - 19 + 1;
                break;
            case 10:
                value = 0;
                break;
            default:
                break;
        }
        // An unknown comparison leaves `script` at 0, so nothing runs. Example: comparison 2 with
        // value 5 and operand 8 runs the then script.
        switch (comparison) {
            case 0:
                if (value == operand) {
                    script = thenScript;
                    break;
                }
                script = elseScript;
                break;
            case 1:
                if (value != operand) {
                    script = thenScript;
                    break;
                }
                script = elseScript;
                break;
            case 2:
                if (value < operand) {
                    script = thenScript;
                    break;
                }
                script = elseScript;
                break;
            case 3:
                if (value > operand) {
                    script = thenScript;
                    break;
                }
                script = elseScript;
                break;
            default:
                break;
        }
        if (script != 0) {
            GameEngine.runScript(script);
        }
    }

    /**
     * True when this NPC's route id is among the stopped NPCs in `stoppedRoutes`, meaning it must wait.
     */
    private boolean isRouteStopped() {
        if (attrs[15] == -1) {
            return false;
        }
        for (int slot = 0; slot < 5; slot++) {
            if (stoppedRoutes[slot] == attrs[15]) {
                return true;
            }
        }
        return false;
    }

    /**
     * NPC state from `attrs[9]`, or -1 while the NPC has no sprite.
     */
    private int npcState() {
        if (sprite != null) {
            return attrs[9];
        }
        return -1;
    }

    /**
     * Changes the NPC state and stores the previous one in `attrs[20]`. Entering state 3 reads the
     * wait time and pose from the route entry at `attrs[14]`. Each route entry takes four fields:
     * x, y, pose and wait.
     */
    public final void setState(int state) {
        if (attrs[9] == state) {
            return;
        }
        switch (state) {
            case 0:
                // Idle plays the pose for the direction in `attrs[12]`.
                playGuarded(frameTable[attrs[12]][frameOffset], -1);
                break;
            case 3:
                // Route ids above 0 are looked up in list 1, and the route must exist.
                if (attrs[15] > 0) {
                    Actor2 route = findInList(attrs[15], 1);
                    // Example: at entry 1 the wait comes from route field 7 and the pose row from
                    // field 6.
                    attrs[16] = route.attrs[3 + 4 * attrs[14]];
                    sprite.setAnim(frameTable[route.attrs[2 + 4 * attrs[14]]][frameOffset], -1);
                }
                break;
            case 4:
                // The route id goes into the first free slot of `stoppedRoutes`.
                for (int slot = 0; slot < 5; slot++) {
                    if (stoppedRoutes[slot] == -1) {
                        stoppedRoutes[slot] = attrs[15];
                        break;
                    }
                }
                playGuarded(frameTable[attrs[12]][frameOffset], -1);
                break;
            case 5:
                playGuarded(frameTable[attrs[12]][frameOffset], -1);
                break;
            default:
                break;
        }
        attrs[20] = attrs[9];
        attrs[9] = state;
    }

    /**
     * Walks an NPC toward `attrs[10]`/`attrs[11]`. It uses the path finder when enabled and the
     * positions are on the grid; otherwise it goes straight, x first. It stops in state 4 when the
     * hero stands within two cells ahead. At the goal it runs the arrival script once and either
     * follows its route or goes idle.
     */
    private void handleWalk() {
        // `snapNpcs` puts the NPC straight onto its goal, so the arrival branch below runs unless
        // the NPC is paused off screen.
        if (GameEngine.snapNpcs) {
            x = GameEngine.scaled(attrs[10]);
            y = GameEngine.scaled(attrs[11]);
        }
        // `attrs[24]` 1 and 2 pause the NPC while it is more than 35 pixels off screen, and resume
        // it once it is 10 pixels inside. State 3 means following the hero: the goal is refreshed
        // every 1000 ms to a point 50 or 60 units behind the hero.
        if (attrs[24] != 1 && attrs[24] != 2) {
            if (attrs[24] == 3) {
                if (kind == 2) {
                    if (sprite.frame() == frameTable[131][frameOffset] && !sprite.finished()) {
                        return;
                    }
                    if (sprite.frame() == frameTable[132][frameOffset] && sprite.finished()) {
                        attrs[24] = 0;
                        hidden = true;
                        return;
                    }
                    if (attrs[30] != facing) {
                        playGuarded(frameTable[132][frameOffset], 1);
                        return;
                    }
                }
                attrs[42] -= GameEngine.frameDelta;
                if (attrs[42] <= 0) {
                    attrs[42] = 1000;
                    attrs[10] = GameEngine.toTile(GameEngine.player2.x);
                    attrs[11] = GameEngine.toTile(GameEngine.player2.y);
                    switch (attrs[30]) {
                        case 1028:
                            attrs[11] += 50;
                            break;
                        case 2304:
                            attrs[11] -= 50;
                            break;
                        case 4242:
                            attrs[10] += 60;
                            break;
                        case 8776:
                            attrs[10] -= 60;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            if (attrs[24] == 1 && (screenY < -35 || screenX < -35 || screenY > 299 || screenX > 211)) {
                attrs[24] = 2;
            }
            if (attrs[24] == 2 && screenY > 10 && screenY < 194 && screenX > 10 && screenX < 166) {
                attrs[24] = 1;
            }
            if (attrs[24] == 2) {
                return;
            }
        }
        int tileX = GameEngine.gridIndex(GameEngine.toTile(x));
        int tileY = GameEngine.gridIndex(GameEngine.toTile(y));
        int heroTileX = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.x));
        int heroTileY = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.y));
        int goalTileX = GameEngine.gridIndex(attrs[10]);
        int goalTileY = GameEngine.gridIndex(attrs[11]);
        int cols = Actor.mapWidth();
        int rows = Actor.mapHeight();
        boolean wasLeft = false;
        boolean wasRight = false;
        boolean wasAbove = false;
        boolean wasBelow = false;
        // Records which side of the goal the selected NPC starts on, so an overshoot can be
        // snapped back below.
        if (GameEngine.multiplayer && id == selectedId) {
            if (tileX < goalTileX) {
                wasLeft = true;
            }
            if (tileX > goalTileX) {
                wasRight = true;
            }
            if (tileY < goalTileY) {
                wasAbove = true;
            }
            if (tileY > goalTileY) {
                wasBelow = true;
            }
        }
        // `attrs[21]` turns path finding on for this NPC. `usePath` off disables it, but the
        // follow state 3 turns it back on unless the grid check below fails.
        int followPath = attrs[21];
        if (!GameEngine.usePath) {
            followPath = 0;
        }
        if (attrs[24] == 3) {
            followPath = 1;
        }
        // Positions outside the grid fall back to straight walking.
        if (tileX < 0 || tileY < 0 || tileX >= cols || tileY >= rows || goalTileX < 0 || goalTileY < 0 || goalTileX >= cols
                || goalTileY >= rows || path == null) {
            followPath = 0;
        }
        // A new path is only computed when the goal cell changes. The path is read from its end,
        // so `pathIndex` counts down.
        if (followPath == 1 && path != null && (pathGoal[0] == -1 || goalTileX != pathGoal[0] || goalTileY != pathGoal[1])) {
            pathStart[0] = tileX;
            pathStart[1] = tileY;
            pathGoal[0] = goalTileX;
            pathGoal[1] = goalTileY;
            path.findPath(pathStart[0], pathStart[1], pathBlock, pathGoal[0], pathGoal[1]);
            pathLen = path.getLength();
            pathIndex = pathLen - 1;
        }
        int nextX;
        int nextY;
        if (followPath == 1) {
            try {
                // A failed lookup turns the NPC toward the hero and sets state 7, for which
                // `updateAll` has no case, so the NPC stops walking.
                nextX = path.getX(pathIndex);
                nextY = path.getY(pathIndex);
            } catch (Exception e) {
                faceHero();
                setState(7);
                return;
            }
        } else {
            nextX = goalTileX;
            nextY = goalTileY;
        }
        // A stopped NPC holding the same route id makes this one wait in state 5.
        if (isRouteStopped()) {
            setState(5);
            return;
        }
        int step = -1;
        if (attrs[9] == 1) {
            // Walk speed is 60 units per 1024 ms; run speed comes from `attrs[23]`.
            step = 60 * GameEngine.frameDelta >> 10;
        } else if (attrs[9] == 2) {
            // Example: run speed 100 and a 50 ms frame give 100 * 50 >> 10 = 4 pixels; walking in
            // the same frame gives 60 * 50 >> 10 = 2.
            step = attrs[23] * GameEngine.frameDelta >> 10;
        }
        // In the goal cell the NPC lines up on the exact pixel, x first, with no overshoot.
        // `attrs[42]` is zeroed so a follower re-aims as soon as it next counts down.
        if (tileX == goalTileX && tileY == goalTileY) {
            attrs[42] = 0;
            int px = GameEngine.toTile(x);
            int py = GameEngine.toTile(y);
            int goalX = attrs[10];
            int goalY = attrs[11];
            if (px != goalX) {
                if (px > goalX) {
                    x -= GameEngine.scaled(step);
                    if (x < GameEngine.scaled(goalX)) {
                        x = GameEngine.scaled(goalX);
                    }
                    attrs[12] = 3;
                } else if (px < goalX) {
                    x += GameEngine.scaled(step);
                    if (x > GameEngine.scaled(goalX)) {
                        x = GameEngine.scaled(goalX);
                    }
                    attrs[12] = 2;
                }
            } else if (py != goalY) {
                if (py > goalY) {
                    y -= GameEngine.scaled(step);
                    if (y < GameEngine.scaled(goalY)) {
                        y = GameEngine.scaled(goalY);
                    }
                    attrs[12] = 0;
                } else if (py < goalY) {
                    y += GameEngine.scaled(step);
                    if (y > GameEngine.scaled(goalY)) {
                        y = GameEngine.scaled(goalY);
                    }
                    attrs[12] = 1;
                }
            }
            if (GameEngine.toTile(x) == goalX && GameEngine.toTile(y) == goalY) {
                // A follower never finishes here; it keeps walking behind the hero.
                if (attrs[24] == 3) {
                    return;
                }
                // The arrival script in `attrs[22]` runs once, and `attrs[41]` is reset so
                // animations can play again.
                if (attrs[22] > 0) {
                    GameEngine.runScript(attrs[22]);
                    attrs[22] = -1;
                    attrs[41] = -1;
                }
                if (GameEngine.multiplayer && id == selectedId) {
                    touched = true;
                }
                // With a route the NPC waits at the point (state 3); if the route is gone, or
                // there is none, it goes idle.
                if (attrs[15] > 0) {
                    if (findInList(attrs[15], 1) == null) {
                        setState(0);
                        return;
                    }
                    setState(3);
                    return;
                }
                setState(0);
                return;
            }
            updateWalkAnim();
            return;
        }
        // Outside the goal cell the NPC registers again and marks itself moved.
        GameEngine.insertRoute(this, 1);
        dirty |= 1;
        // Reaching the current path cell moves on to the next one.
        if (followPath == 1 && tileX == nextX && tileY == nextY && pathIndex > 0) {
            pathIndex--;
        }
        if (tileX != nextX) {
            if (nextX < tileX) {
                // The NPC stops (state 4) when the hero is within two cells ahead on this axis and
                // less than two cells off to the side; the selected NPC in multiplayer never
                // stops.
                if ((heroTileY - tileY < 0 ? -(heroTileY - tileY) : heroTileY - tileY) < 2 && heroTileX < tileX
                        && tileX - heroTileX <= 2 && (!GameEngine.multiplayer || selectedId != id)) {
                    setState(4);
                    return;
                }
                x -= GameEngine.scaled(step);
                attrs[12] = 3;
            } else {
                if ((heroTileY - tileY < 0 ? -(heroTileY - tileY) : heroTileY - tileY) < 2 && heroTileX > tileX
                        && heroTileX - tileX <= 2 && (!GameEngine.multiplayer || selectedId != id)) {
                    setState(4);
                    return;
                }
                x += GameEngine.scaled(step);
                attrs[12] = 2;
            }
        }
        // Without a path, y moves only after x matches, which gives L-shaped walks.
        if (tileY != nextY && (followPath == 1 || tileX == nextX)) {
            if (nextY < tileY) {
                if ((heroTileX - tileX < 0 ? -(heroTileX - tileX) : heroTileX - tileX) < 2 && heroTileY < tileY
                        && tileY - heroTileY <= 2 && (!GameEngine.multiplayer || selectedId != id)) {
                    setState(4);
                    return;
                }
                y -= GameEngine.scaled(step);
                attrs[12] = 0;
            } else {
                if ((heroTileX - tileX < 0 ? -(heroTileX - tileX) : heroTileX - tileX) < 2 && heroTileY > tileY
                        && heroTileY - tileY <= 2 && (!GameEngine.multiplayer || selectedId != id)) {
                    setState(4);
                    return;
                }
                y += GameEngine.scaled(step);
                attrs[12] = 1;
            }
        }
        if (GameEngine.multiplayer && id == selectedId) {
            int newTileX = GameEngine.gridIndex(GameEngine.toTile(x));
            int newTileY = GameEngine.gridIndex(GameEngine.toTile(y));
            if (newTileX < goalTileX && wasRight || newTileX > goalTileX && wasLeft) {
                x = GameEngine.scaled(attrs[10]);
            }
            if (newTileY < goalTileY && wasBelow || newTileY > goalTileY && wasAbove) {
                y = GameEngine.scaled(attrs[11]);
            }
        }
        if (followPath == 1) {
            int newTileX = GameEngine.gridIndex(GameEngine.toTile(x));
            int newTileY = GameEngine.gridIndex(GameEngine.toTile(y));
            if (newTileX == nextX && newTileY == nextY && pathIndex > 0) {
                pathIndex--;
            }
        }
        updateWalkAnim();
    }

    /**
     * Below run speed 100, the walk animation is used even in the run state.
     */
    private void updateWalkAnim() {
        // Walk rows are 12 plus the direction in `attrs[12]`, run rows 44 plus it.
        if (attrs[9] == 1 && sprite.frame() != frameTable[12 + attrs[12]][frameOffset]) {
            playGuarded(frameTable[12 + attrs[12]][frameOffset], -1);
            return;
        }
        if (attrs[9] == 2 && sprite.frame() != frameTable[44 + attrs[12]][frameOffset]) {
            if (attrs[23] < 100) {
                playGuarded(frameTable[12 + attrs[12]][frameOffset], -1);
                return;
            }
            playGuarded(frameTable[44 + attrs[12]][frameOffset], -1);
        }
    }

    /**
     * Resumes a stopped NPC once the hero is no longer blocking its next step. Its id is then
     * removed from `stoppedRoutes`.
     */
    private void resumeIfClear() {
        int tileX = GameEngine.gridIndex(GameEngine.toTile(x));
        int tileY = GameEngine.gridIndex(GameEngine.toTile(y));
        int heroTileX = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.x));
        int heroTileY = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.y));
        int goalTileX = GameEngine.gridIndex(attrs[10]);
        int goalTileY = GameEngine.gridIndex(attrs[11]);
        // The same blocking test as in `handleWalk`, aimed at the goal cell rather than the next
        // path cell.
        if (tileX != goalTileX) {
            if (goalTileX < tileX) {
                if ((heroTileY - tileY < 0 ? -(heroTileY - tileY) : heroTileY - tileY) < 2 && heroTileX < tileX
                        && tileX - heroTileX <= 2) {
                    return;
                }
            } else if ((heroTileY - tileY < 0 ? -(heroTileY - tileY) : heroTileY - tileY) < 2 && heroTileX > tileX
                    && heroTileX - tileX <= 2) {
                return;
            }
        } else if (goalTileY < tileY) {
            if ((heroTileX - tileX < 0 ? -(heroTileX - tileX) : heroTileX - tileX) < 2 && heroTileY < tileY
                    && tileY - heroTileY <= 2) {
                return;
            }
        } else if ((heroTileX - tileX < 0 ? -(heroTileX - tileX) : heroTileX - tileX) < 2 && heroTileY > tileY
                && heroTileY - tileY <= 2) {
            return;
        }
        // The NPC always resumes in walk state 1.
        setState(1);
        // Every slot holding this route id is cleared.
        for (int slot = 0; slot < 5; slot++) {
            if (stoppedRoutes[slot] == attrs[15]) {
                stoppedRoutes[slot] = -1;
            }
        }
    }

    /**
     * Faces up when the hero is mostly above, otherwise right or left by x.
     */
    private void faceHero() {
        short frame;
        if ((y - GameEngine.player2.y < 0 ? -(y - GameEngine.player2.y) : y - GameEngine.player2.y)
                > (x - GameEngine.player2.x < 0 ? -(x - GameEngine.player2.x) : x - GameEngine.player2.x) && y > GameEngine.player2.y) {
            frame = frameTable[0][frameOffset];
        } else if (x < GameEngine.player2.x) {
            frame = frameTable[2][frameOffset];
        } else {
            frame = frameTable[3][frameOffset];
        }
        sprite.setAnim(frame, -1);
    }

    /**
     * While `attrs[41]` is set, other animation requests are ignored.
     */
    private void playGuarded(int anim, int loop) {
        if (attrs[41] != -1) {
            return;
        }
        sprite.setAnim(anim, loop);
    }

    /**
     * Both branches return `attrs[3]`.
     */
    public final int direction() {
        if (type == 1) {
            return attrs[3];
        }
        return attrs[3];
    }

    /**
     * Counts down the wait at a route point, then moves on to the next of at most four entries. An
     * entry with x -1 ends the list. A route with `attrs[16]` set loops back to entry 0; otherwise
     * the NPC goes idle.
     */
    private void countdown() {
        // The wait ends at 0 or below.
        if (attrs[16] <= 0) {
            attrs[16] = 0;
            Actor2 route = findInList(attrs[15], 1);
            // Moves on to the next entry; after entry 3, or at an entry whose x is -1, the route
            // ends.
            attrs[14]++;
            if (route == null || attrs[14] >= 4 || route.attrs[4 * attrs[14]] == -1) {
                if (route == null || route.attrs[16] == 0) {
                    setState(0);
                    return;
                }
                attrs[14] = 0;
            }
            attrs[10] = route.attrs[4 * attrs[14]];
            attrs[11] = route.attrs[1 + 4 * attrs[14]];
            // Route fields 17 to 20 flag each entry as a run segment.
            if (route.attrs[17 + attrs[14]] == 1) {
                attrs[23] = 100;
                setState(2);
            } else {
                setState(1);
            }
        }
        attrs[16] -= GameEngine.frameDelta;
    }

    /**
     * Family 2 appears 50 or 60 units behind the hero's facing and plays its entry animation.
     */
    public final void onEnter() {
        hidden = false;
        if (kind == 2) {
            int newX = GameEngine.player2.x;
            int newY = GameEngine.player2.y;
            attrs[30] = facing;
            switch (facing) {
                case 1028:
                    newY += GameEngine.scaled(50);
                    attrs[12] = 0;
                    break;
                case 2304:
                    attrs[12] = 1;
                    newY += GameEngine.scaled(-50);
                    break;
                case 4242:
                    attrs[12] = 3;
                    newX += GameEngine.scaled(60);
                    break;
                case 8776:
                    attrs[12] = 2;
                    newX += GameEngine.scaled(-60);
                    break;
                default:
                    break;
            }
            x = newX;
            y = newY;
        }
        if (kind == 2) {
            // Family 2 starts with the entry animation in row 131, loop count 1.
            playGuarded(frameTable[131][frameOffset], 1);
        }
        // A follower of family 2 starts walking; any other follower stops in state 4 with the
        // follow timer set to 500 ms.
        if (attrs[24] == 3) {
            if (kind == 2) {
                setState(1);
                return;
            }
            setState(4);
            attrs[42] = 500;
            return;
        }
        if (attrs[24] == 4) {
            setState(0);
        }
    }

    /**
     * Snaps the camera to the target at once, offset 88 by 102 so the target is centred in the 176
     * by 204 view.
     */
    public final void follow(Actor2 target) {
        if (target != null) {
            this.owner = target;
            moveState = 1;
            x = this.owner.x - GameEngine.scaled(88);
            y = this.owner.y - GameEngine.scaled(102);
        }
    }

    /**
     * Starts a glide from the current camera position to the target over `duration` ms; `duration`
     * must be positive.
     */
    public final void followDelayed(Actor2 target, int duration) {
        if (target != null) {
            this.owner = target;
            this.moveDuration = duration;
            moveElapsed = 0;
            startX = GameEngine.toTile(x);
            startY = GameEngine.toTile(y);
            moveState = 0;
        }
    }

    /**
     * Clears the pixel offsets and the tilt, then glides back to the hero over 500 ms.
     */
    public final void resetFollow() {
        GameEngine.camOffX = 0;
        GameEngine.camOffY = 0;
        tilt = 0;
        followDelayed(GameEngine.player2, 500);
    }

    /**
     * `hudRect` only exists after a type -13 actor has been created.
     */
    public static void resetGeometry() {
        hudRect[0] = 0;
        hudRect[1] = 0;
        hudRect[2] = 0;
        hudRect[3] = 30;
    }

    // keeps the camera inside the focused area
    private void clampView() {
        // Only runs when a focus actor or a focus tile is set.
        if (GameEngine.focusTileIndex != -1 || GameEngine.cameraFocusId != -1) {
            Actor2 focus = null;
            if (GameEngine.cameraFocusId != -1) {
                focus = findActor(GameEngine.cameraFocusId);
            }
            int left = 0;
            int top = 0;
            int width = 0;
            int height = 0;
            int viewWidth = 0;
            int viewHeight = 0;
            // A focus actor supplies its position and `attrs[1]` by `attrs[2]` as the area.
            if (focus != null) {
                left = GameEngine.toTile(focus.x);
                top = GameEngine.toTile(focus.y);
                width = focus.attrs[1];
                height = focus.attrs[2];
                viewWidth = 176 - hudRect[2];
                viewHeight = 204 - hudRect[3];
            } else if (GameEngine.enemyTiles[GameEngine.focusTileIndex].attrs[10] == 0) {
                if ((GameEngine.focusTileIndex = GameEngine.nextFocus) == -1) {
                    return;
                }
            } else {
                left = GameEngine.toTile(GameEngine.enemyTiles[GameEngine.focusTileIndex].x) + GameEngine.enemyTiles[GameEngine.focusTileIndex].attrs[2];
                top = GameEngine.toTile(GameEngine.enemyTiles[GameEngine.focusTileIndex].y) + GameEngine.enemyTiles[GameEngine.focusTileIndex].attrs[3] - hudRect[1];
                width = GameEngine.enemyTiles[GameEngine.focusTileIndex].attrs[0];
                height = GameEngine.enemyTiles[GameEngine.focusTileIndex].attrs[1] + hudRect[1];
                viewWidth = 176 - hudRect[2];
                viewHeight = 204 - hudRect[3];
            }
            // An area smaller than the view is centred. Example: top 100, height 120 and a view of
            // 174 give y = 100 + (-54 >> 1) = 73.
            if (viewHeight >= height) {
                y = GameEngine.scaled(top + (height - viewHeight >> 1));
            } else if (y < GameEngine.scaled(top)) {
                y = GameEngine.scaled(top);
            } else if (y + GameEngine.scaled(viewHeight) > GameEngine.scaled(top + height)) {
                y = GameEngine.scaled(top + height - viewHeight);
            }
            if (viewWidth >= width) {
                x = GameEngine.scaled(left + (width - viewWidth >> 1));
                return;
            }
            // Otherwise the view is pushed inside the area, the left edge first.
            if (x < GameEngine.scaled(left)) {
                x = GameEngine.scaled(left);
                return;
            }
            if (x + GameEngine.scaled(viewWidth) > GameEngine.scaled(left + width)) {
                x = GameEngine.scaled(left + width - viewWidth);
            }
        }
    }

    /**
     * Type 10 counterpart of `setState`, using `attrs[5]` for the state and `attrs[13]` for the
     * previous one. State 4 waits 4000 ms and state 6 attacks for 1000 ms.
     */
    public final void setEnemyState(int state) {
        if (attrs[5] == state) {
            return;
        }
        switch (state) {
            case 0:
                playAnimation(dirTable[24 + attrs[8]][frameOffset], -1);
                break;
            case 4:
                attrs[19] = 4000;
                // Waiting faces the hero horizontally.
                if (GameEngine.player2.x < x) {
                    attrs[8] = 3;
                } else {
                    attrs[8] = 2;
                }
                playAnimation(dirTable[32 + attrs[8]][frameOffset], -1);
                break;
            case 6:
                attrs[20] = 1000;
                playAnimation(dirTable[6 + attrs[8]][frameOffset], 1);
                break;
            case 9:
                playAnimation(dirTable[24 + attrs[8]][frameOffset], -1);
                break;
            default:
                break;
        }
        attrs[13] = attrs[5];
        attrs[5] = state;
    }

    /**
     * Type 10 behaviour. States 1 and 2 walk toward `attrs[6]`/`attrs[7]` with wall sliding and
     * switch to attack (6) next to the hero. 4 waits, 5 resumes when the path clears, 6 attacks, 7
     * and 8 cool down or die, and 9 is a timed countdown.
     */
    private void stepAi() {
        if (attrs[34] == 14) {
            return;
        }
        switch (attrs[5]) {
            case 1:
            case 2: {
                // `attrs[17]` 1 and 2 pause off screen, as NPCs do with `attrs[24]`; 3 chases the
                // hero, taking its position as the goal each frame in normal play.
                if (attrs[17] != 1 && attrs[17] != 2) {
                    if (attrs[17] == 3) {
                        if (GameEngine.gameState != 0 || GameEngine.busyFlag == 1) {
                            break;
                        }
                        attrs[6] = GameEngine.toTile(GameEngine.player2.x);
                        attrs[7] = GameEngine.toTile(GameEngine.player2.y);
                    }
                } else {
                    if (attrs[17] == 1 && (screenY < -35 || screenX < -35 || screenY > 299 || screenX > 211)) {
                        attrs[17] = 2;
                    }
                    if (attrs[17] == 2 && screenY > 10 && screenY < 194 && screenX > 10 && screenX < 166) {
                        attrs[17] = 1;
                    }
                    if (attrs[17] == 2) {
                        break;
                    }
                }
                int tileX = GameEngine.gridIndex(GameEngine.toTile(x));
                int tileY = GameEngine.gridIndex(GameEngine.toTile(y));
                int heroTileX = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.x));
                int heroTileY = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.y));
                int goalTileX = GameEngine.gridIndex(attrs[6]);
                int goalTileY = GameEngine.gridIndex(attrs[7]);
                // At the goal a chaser attacks; other actors run the arrival script once and then
                // wait or idle.
                if (tileX == goalTileX && tileY == goalTileY) {
                    if (attrs[17] == 3) {
                        setEnemyState(6);
                        break;
                    }
                    if (attrs[15] > 0) {
                        GameEngine.runScript(attrs[15]);
                        attrs[15] = -1;
                    }
                    if (GameEngine.multiplayer && id == selectedId) {
                        touched = true;
                    }
                    if (attrs[11] > 0) {
                        // Both branches end in state 3, because the idle state set first is
                        // overwritten.
                        if (findInList(attrs[11], 1) == null) {
                            setEnemyState(0);
                        }
                        setEnemyState(3);
                        break;
                    }
                    setEnemyState(0);
                    break;
                }
                int step = -1;
                if (attrs[5] == 1) {
                    // Walk speed is 48 units per 1024 ms; run speed comes from `attrs[16]`.
                    step = 48 * GameEngine.frameDelta >> 10;
                } else if (attrs[5] == 2) {
                    step = attrs[16] * GameEngine.frameDelta >> 10;
                }
                // Registers and marks itself moved, as NPCs do.
                GameEngine.insertRoute(this, 1);
                dirty |= 1;
                int oldX = x;
                int oldY = y;
                if (sliding) {
                    // keep moving diagonally along an obstacle until it is cleared
                    if (attrs[8] == 0) {
                        if (goalTileX < tileX) {
                            x -= GameEngine.scaled(step);
                        } else {
                            x += GameEngine.scaled(step);
                        }
                        y -= GameEngine.scaled(step);
                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x)), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                            x = oldX;
                        } else {
                            sliding = false;
                            if (goalTileX < tileX) {
                                attrs[8] = 3;
                            } else {
                                attrs[8] = 2;
                            }
                        }
                    } else if (attrs[8] == 1) {
                        if (goalTileX < tileX) {
                            x -= GameEngine.scaled(step);
                        } else {
                            x += GameEngine.scaled(step);
                        }
                        y += GameEngine.scaled(step);
                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x)), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                            x = oldX;
                        } else {
                            sliding = false;
                            if (goalTileX < tileX) {
                                attrs[8] = 3;
                            } else {
                                attrs[8] = 2;
                            }
                        }
                    } else if (attrs[8] == 3) {
                        x -= GameEngine.scaled(step);
                        if (goalTileY < tileY) {
                            y -= GameEngine.scaled(step);
                        } else {
                            y += GameEngine.scaled(step);
                        }
                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x)), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                            y = oldY;
                        } else {
                            sliding = false;
                            if (goalTileY < tileY) {
                                attrs[8] = 0;
                            } else {
                                attrs[8] = 1;
                            }
                        }
                    } else if (attrs[8] == 2) {
                        x += GameEngine.scaled(step);
                        if (goalTileY < tileY) {
                            y -= GameEngine.scaled(step);
                        } else {
                            y += GameEngine.scaled(step);
                        }
                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x)), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                            y = oldY;
                        } else {
                            sliding = false;
                            if (goalTileY < tileY) {
                                attrs[8] = 0;
                            } else {
                                attrs[8] = 1;
                            }
                        }
                    }
                } else {
                    // Without sliding both axes are tried in one frame, x first, then y, each
                    // taking a side step when blocked.
                    if (goalTileX < tileX) {
                        // Attacks when the hero is within one cell on this side.
                        if ((heroTileY - tileY < 0 ? -(heroTileY - tileY) : heroTileY - tileY) <= 1 && heroTileX <= tileX
                                && tileX - heroTileX <= 1 && (!GameEngine.multiplayer || selectedId != id)) {
                            setEnemyState(6);
                            break;
                        }
                        x -= GameEngine.scaled(step);
                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x)), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                            x = oldX;
                            if (goalTileY < tileY) {
                                y -= GameEngine.scaled(step);
                                attrs[8] = 0;
                            } else if (goalTileY > tileY) {
                                y += GameEngine.scaled(step);
                                attrs[8] = 1;
                            } else {
                                sliding = true;
                                y -= GameEngine.scaled(step);
                                attrs[8] = 0;
                            }
                        } else {
                            attrs[8] = 3;
                        }
                    } else if (goalTileX > tileX) {
                        if ((heroTileY - tileY < 0 ? -(heroTileY - tileY) : heroTileY - tileY) <= 1 && heroTileX >= tileX
                                && heroTileX - tileX <= 1 && (!GameEngine.multiplayer || selectedId != id)) {
                            setEnemyState(6);
                            break;
                        }
                        x += GameEngine.scaled(step);
                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x)), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                            x = oldX;
                            if (goalTileY < tileY) {
                                y -= GameEngine.scaled(step);
                                attrs[8] = 0;
                            } else if (goalTileY > tileY) {
                                y += GameEngine.scaled(step);
                                attrs[8] = 1;
                            } else {
                                sliding = true;
                                y -= GameEngine.scaled(step);
                                attrs[8] = 0;
                            }
                        } else {
                            attrs[8] = 2;
                        }
                    }
                    if (goalTileY < tileY) {
                        // A vertical attack needs the hero in the same column.
                        if ((heroTileX - tileX < 0 ? -(heroTileX - tileX) : heroTileX - tileX) <= 0 && heroTileY < tileY
                                && tileY - heroTileY <= 1 && (!GameEngine.multiplayer || selectedId != id)) {
                            setEnemyState(6);
                            break;
                        }
                        y -= GameEngine.scaled(step);
                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x)), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                            y = oldY;
                            if (goalTileX < tileX) {
                                x -= GameEngine.scaled(step);
                                attrs[8] = 3;
                            } else if (goalTileX > tileX) {
                                x += GameEngine.scaled(step);
                                attrs[8] = 2;
                            } else {
                                sliding = true;
                                x -= GameEngine.scaled(step);
                                attrs[8] = 3;
                            }
                        } else {
                            attrs[8] = 0;
                        }
                    } else if (goalTileY > tileY) {
                        if ((heroTileX - tileX < 0 ? -(heroTileX - tileX) : heroTileX - tileX) <= 0 && heroTileY > tileY
                                && heroTileY - tileY <= 1 && (!GameEngine.multiplayer || selectedId != id)) {
                            setEnemyState(6);
                            break;
                        }
                        y += GameEngine.scaled(step);
                        if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x)), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                            y = oldY;
                            if (goalTileX < tileX) {
                                x -= GameEngine.scaled(step);
                                attrs[8] = 3;
                            } else if (goalTileX > tileX) {
                                x += GameEngine.scaled(step);
                                attrs[8] = 2;
                            } else {
                                sliding = true;
                                x -= GameEngine.scaled(step);
                                attrs[8] = 3;
                            }
                        } else {
                            attrs[8] = 1;
                        }
                    }
                }
                // Keeps the actor 10 units away from walls on either side.
                if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x) - 10), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                    x += GameEngine.scaled(10);
                } else if (GameEngine.isBlocked(GameEngine.gridIndex(GameEngine.toTile(x) + 10), GameEngine.gridIndex(GameEngine.toTile(y)))) {
                    x -= GameEngine.scaled(10);
                }
                // Walking and running share rows 0 to 3 of `dirTable`.
                if (attrs[5] == 1 && sprite.frame() != dirTable[attrs[8]][frameOffset]) {
                    playAnimation(dirTable[attrs[8]][frameOffset], -1);
                    break;
                }
                if (attrs[5] == 2 && sprite.frame() != dirTable[attrs[8]][frameOffset]) {
                    playAnimation(dirTable[attrs[8]][frameOffset], -1);
                }
                break;
            }
            // After the wait a walker or chaser starts walking again; others just stop counting.
            case 4:
                attrs[19] -= GameEngine.frameDelta;
                if (attrs[19] <= 0) {
                    if (attrs[17] == 1 || attrs[17] == 2 || attrs[17] == 3) {
                        setEnemyState(1);
                    }
                    attrs[19] = 0;
                }
                break;
            // Resumes walking once the hero no longer blocks the way to the goal.
            case 5: {
                int tileX = GameEngine.gridIndex(GameEngine.toTile(x));
                int tileY = GameEngine.gridIndex(GameEngine.toTile(y));
                int heroTileX = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.x));
                int heroTileY = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.y));
                int goalTileX = GameEngine.gridIndex(attrs[6]);
                int goalTileY = GameEngine.gridIndex(attrs[7]);
                if (tileX != goalTileX
                        ? goalTileX < tileX
                        ? (heroTileY - tileY < 0 ? -(heroTileY - tileY) : heroTileY - tileY) < 2 && heroTileX < tileX && tileX - heroTileX <= 2
                        : (heroTileY - tileY < 0 ? -(heroTileY - tileY) : heroTileY - tileY) < 2 && heroTileX > tileX && heroTileX - tileX <= 2
                        : goalTileY < tileY
                        ? (heroTileX - tileX < 0 ? -(heroTileX - tileX) : heroTileX - tileX) < 2 && heroTileY < tileY && tileY - heroTileY <= 2
                        : (heroTileX - tileX < 0 ? -(heroTileX - tileX) : heroTileX - tileX) < 2 && heroTileY > tileY && heroTileY - tileY <= 2) {
                    break;
                }
                setEnemyState(1);
                break;
            }
            case 6: {
                // Only while its own attack animation plays.
                if (sprite.frame() == dirTable[6 + attrs[8]][frameOffset]) {
                    int part = sprite.getFrame();
                    // A finished attack leads to the 4000 ms wait.
                    if (sprite.finished()) {
                        setEnemyState(4);
                        break;
                    }
                    int tileX = GameEngine.gridIndex(GameEngine.toTile(x));
                    int tileY = GameEngine.gridIndex(GameEngine.toTile(y));
                    int heroTileX = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.x));
                    int heroTileY = GameEngine.gridIndex(GameEngine.toTile(GameEngine.player2.y));
                    // Only within one cell of the hero is the chase point set: a gate if the hero
                    // is in an active type 62 zone, otherwise 15 units along the attacker's
                    // direction. A hit starts on animation parts 11 and 12.
                    if ((tileX - heroTileX < 0 ? -(tileX - heroTileX) : tileX - heroTileX) <= 1
                            && (tileY - heroTileY < 0 ? -(tileY - heroTileY) : tileY - heroTileY) <= 1) {
                        boolean inZone;
                        zone: {
                            if (GameEngine.busyFlag == 0) {
                                // Each type 62 zone checked also updates its `attrs[3]`, until the
                                // first zone that holds the hero ends the scan.
                                for (int slot = 0; slot < GameEngine.entityList.length; slot++) {
                                    if (GameEngine.entityList[slot].type == 62) {
                                        Actor2 zoneActor = GameEngine.entityList[slot];
                                        boolean inside;
                                        if (zoneActor.attrs[0] == 1) {
                                            int heroX = GameEngine.toTile(GameEngine.player2.x);
                                            int heroY = GameEngine.toTile(GameEngine.player2.y);
                                            int zoneX = GameEngine.toTile(zoneActor.x);
                                            int zoneY = GameEngine.toTile(zoneActor.y);
                                            int zoneRight = zoneX + zoneActor.attrs[1];
                                            int zoneBottom = zoneY + zoneActor.attrs[2];
                                            boolean contains = heroY > zoneY && zoneBottom > heroY && heroX > zoneX && zoneRight > heroX;
                                            if (contains) {
                                                gateX = zoneActor.attrs[4];
                                                gateY = zoneActor.attrs[5];
                                            }
                                            zoneActor.attrs[3] = contains ? 0 : 1;
                                            inside = contains;
                                        } else {
                                            inside = false;
                                        }
                                        if (inside) {
                                            inZone = true;
                                            break zone;
                                        }
                                    }
                                }
                            }
                            inZone = false;
                        }
                        if (inZone) {
                            chaseX = GameEngine.scaled(gateX);
                            chaseY = GameEngine.scaled(gateY);
                        } else {
                            chaseX = GameEngine.player2.x;
                            chaseY = GameEngine.player2.y;
                            switch (attrs[8]) {
                                case 0:
                                    chaseY -= GameEngine.scaled(15);
                                    break;
                                case 1:
                                    chaseY += GameEngine.scaled(15);
                                    break;
                                case 2:
                                    chaseX += GameEngine.scaled(15);
                                    break;
                                case 3:
                                    chaseX -= GameEngine.scaled(15);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // `attackCooldown` stops a second hit until the previous one has worn off.
                        if (!GameEngine.invulnerable && attackCooldown <= 0 && (part == 11 || part == 12)) {
                            chasing = true;
                            setMode(7, GameEngine.player2);
                            // a landed hit opens the attack gate below (state 7, the cool-down,
                            // once per hit)
                            attrs[29] = 1;
                        }
                    }
                }
                break;
            }
            case 7:
                if (GameEngine.gameState == 0 && GameEngine.busyFlag != 1) {
                    // After 3000 ms in state 7 the actor enters state 8.
                    if (attrs[21] > 3000) {
                        attrs[21] = 0;
                        setEnemyState(8);
                        break;
                    }
                    attrs[21] += GameEngine.frameDelta;
                }
                break;
            case 8:
                if (GameEngine.gameState == 0 && GameEngine.busyFlag != 1 && sprite.finished()) {
                    // `kills` is static, so it counts across every type 10 actor.
                    kills++;
                    // Some actor kinds run a script or start a countdown after the second kill.
                    if (attrs[34] == 8 && kills >= 2) {
                        GameEngine.runScript(attrs[32]);
                    } else if (attrs[34] != 10 && attrs[34] != 11 && attrs[34] != 12 || kills < 2) {
                        setEnemyState(4);
                    } else {
                        setEnemyState(9);
                        attrs[35] = 15000;
                    }
                    // Resets the attack gate fields.
                    attrs[23] = 1;
                    attrs[30] = 0;
                }
                break;
            case 9:
                if (GameEngine.gameState == 0 && GameEngine.busyFlag == 0) {
                    boolean early = false;
                    // The first script runs when the timer first drops below 12000 ms and the
                    // second at 0. Example: starting at 15000, the first runs after about 3
                    // seconds.
                    if (attrs[35] > 12000) {
                        early = true;
                    }
                    attrs[35] -= GameEngine.frameDelta;
                    if (attrs[35] < 12000 && early) {
                        GameEngine.runScript(attrs[32]);
                    }
                    if (attrs[35] <= 0) {
                        GameEngine.runScript(attrs[33]);
                        setEnemyState(4);
                    }
                }
                break;
            default:
                break;
        }
        if (GameEngine.gameState == 0 && GameEngine.busyFlag != 1) {
            // `attrs[28]` 0 tries an attack at once and then goes negative. Below 0 the actor
            // waits `attrs[27]` ms between tries. Above 0 it is a start delay.
            if (attrs[29] == 1 && attrs[23] == 1 && attrs[5] != 9) {
                if (attrs[28] == 0) {
                    tryAttack();
                    attrs[28] -= GameEngine.frameDelta;
                    return;
                }
                if (attrs[28] < 0) {
                    if (attrs[26] < attrs[27]) {
                        attrs[26] += GameEngine.frameDelta;
                        return;
                    }
                    tryAttack();
                    return;
                }
                attrs[28] -= GameEngine.frameDelta;
                return;
            }
            return;
        }
        // Outside normal play, timers reset and a cooldown or death state returns to the state
        // saved in `attrs[22]`.
        attrs[21] = 0;
        attrs[26] = 0;
        attrs[23] = 1;
        if (attrs[5] == 7 || attrs[5] == 8) {
            setEnemyState(attrs[22]);
        }
    }

    /**
     * Enters state 7 when the hero is within `attrs[25]` and beyond `attrs[24]`, comparing squared
     * distances. A value of 0 or below disables that limit.
     */
    private void tryAttack() {
        int dx = GameEngine.delta(x, GameEngine.player2.x);
        int dy = GameEngine.delta(y, GameEngine.player2.y);
        // Squared distance in fixed point, compared with `scaled` of the squared limits.
        int distSq = GameEngine.addFixed(GameEngine.squareFixed(dx), GameEngine.squareFixed(dy));
        if ((attrs[25] <= 0 || distSq < GameEngine.scaled(attrs[25] * attrs[25]))
                && (attrs[24] <= 0 || distSq > GameEngine.scaled(attrs[24] * attrs[24]))) {
            setEnemyState(7);
            attrs[26] = 0;
            attrs[29] = 0;
        }
    }

    private void playAnimation(int anim, int loop) {
        sprite.setAnim(anim, loop);
    }

    /**
     * Places the actor 140 or 150 units ahead of the hero's facing, unless it is already in chase
     * mode 3, in which case it starts walking.
     */
    public final void onAlert() {
        hidden = false;
        if (attrs[17] != 3) {
            int newX = GameEngine.player2.x;
            int newY = GameEngine.player2.y;
            // `attrs[18]` keeps the hero's facing. The actor is placed opposite that facing: 140
            // below when facing up, 150 above when facing down, 140 right when facing left and 140
            // left when facing right.
            attrs[18] = facing;
            switch (facing) {
                case 1028:
                    newY += GameEngine.scaled(140);
                    attrs[8] = 0;
                    break;
                case 2304:
                    attrs[8] = 1;
                    newY += GameEngine.scaled(-150);
                    break;
                case 4242:
                    attrs[8] = 3;
                    newX += GameEngine.scaled(140);
                    break;
                case 8776:
                    attrs[8] = 2;
                    newX += GameEngine.scaled(-140);
                    break;
                default:
                    break;
            }
            x = newX;
            y = newY;
        }
        if (attrs[17] == 3) {
            setEnemyState(1);
        }
    }

    /**
     * Resets the edge flag of a trigger zone so it can fire again.
     */
    static void onTrigger(Actor2 actor) {
        // Sets the value that `onTick` reads as the hero being outside, so types 52 and 55 fire on
        // the next tick that finds the hero inside; type 53 gets -1, which halts its countdown.
        switch (actor.type) {
            case 52:
                actor.attrs[4] = 1;
                return;
            case 53:
                actor.attrs[8] = -1;
                return;
            case 55:
                actor.attrs[3] = 1;
                return;
            case 56:
                actor.attrs[3] = 1;
                return;
            case 59:
                return;
            case 61:
                actor.attrs[3] = 1;
                return;
            case 62:
                actor.attrs[3] = 1;
                return;
            case 63:
                actor.attrs[3] = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Zones compare the hero's pixel position against their rectangle (x, y and `attrs[1]` by
     * `attrs[2]`, borders excluded). `attrs[3]` holds "was outside last tick" so actions fire on
     * entry.
     */
    static void onTick(Actor2 actor) {
        switch (actor.type) {
            case 52: {
                if (actor.attrs[0] == 1) {
                    int heroX = GameEngine.toTile(GameEngine.player2.x);
                    int heroY = GameEngine.toTile(GameEngine.player2.y);
                    int left = GameEngine.toTile(actor.x);
                    int top = GameEngine.toTile(actor.y);
                    int right = left + actor.attrs[1];
                    int bottom = top + actor.attrs[2];
                    boolean inside = heroY > top && bottom > heroY && heroX > left && right > heroX;
                    // Type 52 runs script `attrs[3]` on entry when it is 0 or more; its edge flag
                    // is `attrs[4]`.
                    if (actor.attrs[4] == 1 && inside && actor.attrs[3] >= 0) {
                        GameEngine.runScript(actor.attrs[3]);
                    }
                    actor.attrs[4] = inside ? 0 : 1;
                }
                return;
            }
            case 53: {
                // Counts down the lifetime set by `onSpawn` and clears the linked item when it
                // runs out.
                if (actor.attrs[4] == 1 && actor.attrs[8] >= 0) {
                    actor.attrs[8] -= GameEngine.frameDelta;
                    if (actor.attrs[8] <= 0) {
                        actor.attrs[8] = -1;
                        actor.attrs[4] = 0;
                        if (actor.attrs[6] >= 0) {
                            GameEngine.clearItem(actor.attrs[6]);
                        }
                    }
                }
                return;
            }
            case 55: {
                if (actor.attrs[0] == 1) {
                    int heroX = GameEngine.toTile(GameEngine.player2.x);
                    int heroY = GameEngine.toTile(GameEngine.player2.y);
                    int left = GameEngine.toTile(actor.x);
                    int top = GameEngine.toTile(actor.y);
                    int right = left + actor.attrs[1];
                    int bottom = top + actor.attrs[2];
                    boolean inside = heroY > top && bottom > heroY && heroX > left && right > heroX;
                    if (actor.attrs[3] == 1 && inside) {
                        // Type 55 switches scene on entry, with the target in `attrs[4]`,
                        // `attrs[5]`, `attrs[6]` and `attrs[9]`.
                        GameEngine.switchScene(actor.attrs[4], actor.attrs[5], actor.attrs[6], actor.attrs[9]);
                    }
                    actor.attrs[3] = inside ? 0 : 1;
                }
                return;
            }
            case 56: {
                if (actor.attrs[0] == 1) {
                    int heroX = GameEngine.toTile(GameEngine.player2.x);
                    int heroY = GameEngine.toTile(GameEngine.player2.y);
                    int left = GameEngine.toTile(actor.x);
                    int top = GameEngine.toTile(actor.y);
                    int right = left + actor.attrs[1];
                    int bottom = top + actor.attrs[2];
                    boolean inside = heroY > top && bottom > heroY && heroX > left && right > heroX;
                    boolean wasOutside = actor.attrs[3] == 1;
                    if (inside) {
                        // Being inside sets the zone's speed; the first tick after leaving sets it
                        // back to -1.
                        speedPct = actor.attrs[4];
                    } else if (!wasOutside) {
                        speedPct = -1;
                    }
                    actor.attrs[3] = inside ? 0 : 1;
                }
                return;
            }
            case 61: {
                if (actor.attrs[0] == 1) {
                    int heroX = GameEngine.toTile(GameEngine.player2.x);
                    int heroY = GameEngine.toTile(GameEngine.player2.y);
                    int left = GameEngine.toTile(actor.x);
                    int top = GameEngine.toTile(actor.y);
                    int right = left + actor.attrs[1];
                    int bottom = top + actor.attrs[2];
                    boolean inside = heroY > top && bottom > heroY && heroX > left && right > heroX;
                    if (inside) {
                        // Inside, the zone waits for key `attrs[5]` and then runs script
                        // `attrs[4]`.
                        GameEngine.inTriggerZone = true;
                        // Key 11 also accepts key 5.
                        if (GameEngine.checkKey(actor.attrs[5]) || actor.attrs[5] == 11 && GameEngine.checkKey(5)) {
                            GameEngine.runScript(actor.attrs[4]);
                            actor.attrs[3] = 1;
                            return;
                        }
                    }
                    actor.attrs[3] = inside ? 0 : 1;
                }
                return;
            }
            case 63: {
                if (actor.attrs[0] == 1) {
                    int heroX = GameEngine.toTile(GameEngine.player2.x);
                    int heroY = GameEngine.toTile(GameEngine.player2.y);
                    int left = GameEngine.toTile(actor.x);
                    int top = GameEngine.toTile(actor.y);
                    int right = left + actor.attrs[1];
                    int bottom = top + actor.attrs[2];
                    boolean inside = heroY > top && bottom > heroY && heroX > left && right > heroX;
                    boolean wasOutside = actor.attrs[3] == 1;
                    Actor2 target = null;
                    if (actor.attrs[5] >= 0) {
                        target = findActor(actor.attrs[5]);
                    }
                    // Shows or hides the target on entry and again on exit; `attrs[4]` 1 means
                    // show while inside.
                    if (target != null) {
                        if (inside) {
                            if (actor.attrs[4] != 1) {
                                target.hidden = true;
                            } else {
                                target.hidden = false;
                            }
                        } else if (!inside && !wasOutside) {
                            if (actor.attrs[4] == 1) {
                                target.hidden = true;
                            } else {
                                target.hidden = false;
                            }
                        }
                    }
                    actor.attrs[3] = inside ? 0 : 1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Arms a type 53 actor so `onTick` counts its lifetime down.
     */
    static void onSpawn(Actor2 actor) {
        actor.attrs[4] = 1;
        // Lifetime in ms from seconds in `attrs[5]`.
        actor.attrs[8] = actor.attrs[5] * 1000;
    }

    /**
     * Builds into list 1.
     */
    public static Actor2 create(int[] data) {
        return createActor(1, data);
    }

    /**
     * Builds an actor from a level record: `data[0]` type, `data[1]` id, `data[2]` and `data[3]`
     * position, type-specific fields from 4 on. Unknown types become -1 and are unlinked on the
     * next update. Type 6 changes `data[11]` in place. Type 51 keeps the caller's array as its
     * `attrs`.
     */
    public static Actor2 createActor(int listNo, int[] data) {
        Actor2 actor = new Actor2();
        // Example: a height offset of 100 becomes 46, or 47 in panels 2 and 4.
        if (data[0] == 6) {
            if (GameEngine.activePanel != 2 && GameEngine.activePanel != 4) {
                // Scales the height offset to 46% (47% in view modes 2 and 4).
                data[11] = data[11] * 46 / 100;
            } else {
                data[11] = data[11] * 47 / 100;
            }
        }
        actor.type = data[0];
        actor.id = data[1];
        actor.eventId = actor.id;    // the id under the name script 159 reads
        actor.x = GameEngine.scaled(data[2]);
        actor.y = GameEngine.scaled(data[3]);
        // Kind and subtype stay -1 for types that do not set them, which skips the sprite set
        // flags below.
        actor.kind = -1;
        actor.subKind = -1;
        switch (actor.type) {
            case -14:
                break;
            case -13:
                // Each camera record replaces `hudRect` with zeros.
                hudRect = new int[4];
                break;
            case -12:
                // Layer markers keep raw pixel coordinates, not fixed point.
                actor.x = data[2];
                actor.y = data[3];
                actor.layer = data[4];
                // Each layer marker positions its tile layer at once.
                Actor.setLayerPos(2, actor.x, actor.y);
                break;
            case -11:
                actor.x = data[2];
                actor.y = data[3];
                actor.layer = data[4];
                Actor.setLayerPos(1, actor.x, actor.y);
                break;
            case -10:
                actor.x = data[2];
                actor.y = data[3];
                actor.layer = data[4];
                Actor.setLayerPos(0, actor.x, actor.y);
                break;
            case 1:
                // Hero: `attrs[1]` variant (1 only when `data[5]` is 1), `attrs[2]` subtype,
                // `attrs[4]` from `data[7]`; `attrs[18]` -1 lets `chooseFrame` run.
                actor.attrs = new int[20];
                actor.layer = 100;
                actor.spriteId = 1;
                actor.hidden = false;
                actor.attrs[1] = data[5] == 1 ? 1 : 0;
                actor.attrs[4] = data[7];
                actor.attrs[2] = data[6];
                actor.subKind = data[6];
                actor.kind = data[4];
                actor.updateFrame();
                actor.attrs[19] = 0;
                actor.attrs[8] = 0;
                actor.attrs[9] = 0;
                actor.attrs[18] = -1;
                actor.nearby = new Actor2[10];
                break;
            case 2:
                actor.attrs = new int[44];
                actor.attrs[13] = 0;
                // Example: family 0 with variant 6 gets palette 2, and variant 7 gets 3.
                if (data[4] == 0) {
                    switch (data[6]) {
                        case 0:
                            actor.attrs[1] = 0;
                            break;
                        case 13:
                            actor.attrs[1] = 1;
                            break;
                        case 16:
                            actor.attrs[1] = 4;
                            break;
                        case 19:
                            actor.attrs[1] = 5;
                            break;
                        default:
                            // Remaining variants of family 0 alternate between palettes 2 and 3 by
                            // parity; family 1 alternates between 1 and 2.
                            actor.attrs[1] = data[6] % 2 == 0 ? 2 : 3;
                            break;
                    }
                } else if (data[4] == 1) {
                    switch (data[6]) {
                        case 0:
                            actor.attrs[1] = 0;
                            break;
                        default:
                            actor.attrs[1] = data[6] % 2 == 0 ? 1 : 2;
                            break;
                    }
                }
                actor.attrs[2] = data[7];
                actor.attrs[3] = data[8];
                actor.attrs[0] = data[5];
                actor.attrs[4] = data[13];
                actor.attrs[43] = data[4];
                actor.kind = data[4];
                actor.updateFrame();
                actor.attrs[5] = data[12];
                actor.attrs[6] = data[9];
                actor.attrs[8] = data[10];
                actor.attrs[15] = data[11];
                actor.attrs[21] = data[14];
                actor.attrs[25] = data[15];
                actor.attrs[26] = data[16];
                actor.attrs[27] = data[17];
                actor.attrs[28] = data[18];
                actor.attrs[29] = data[19];
                actor.attrs[38] = data[20];
                actor.attrs[39] = data[21];
                // Run speed starts at 100, `attrs[41]` -1 lets animations play, and `attrs[34]` -1
                // means not carried.
                actor.attrs[23] = 100;
                actor.attrs[40] = data[22];
                actor.attrs[41] = -1;
                actor.attrs[34] = -1;
                actor.attrs[31] = -1;
                actor.attrs[32] = -1;
                actor.attrs[33] = -1;
                actor.spriteId = actor.attrs[0];
                actor.subKind = actor.attrs[2];
                // The starting direction is the pose row modulo 4. Example: row 13 gives 1, down.
                actor.attrs[12] = actor.attrs[0] % 4;
                actor.layer = 100;
                if (actor.attrs[25] > 0) {
                    actor.hidden = true;
                } else {
                    actor.hidden = false;
                }
                actor.attrs[18] = -1;
                break;
            case 6:
                // Kind 25 uses the sprites of kind 13.
                if (data[5] == 25) {
                    data[5] = 13;
                }
                actor.kind = data[5];
                actor.layer = data[8];
                // `data[4]` 0 starts the object hidden.
                actor.hidden = data[4] == 0;
                actor.attrs = new int[8];
                actor.attrs[0] = data[6];
                actor.attrs[1] = data[7];
                // Objects with ids above 10000 get 10000 added to their script id; `updateAll`
                // relies on this offset.
                actor.attrs[2] = data[9] + (actor.id > 10000 ? 10000 : 0);
                actor.attrs[3] = data[10];
                actor.attrs[4] = data[11];
                actor.attrs[5] = data[13];
                actor.attrs[7] = data[15];
                if (actor.attrs[7] == 1) {
                    actor.attrs[5] = 1;
                }
                // Objects above layer 100 always draw in the foreground pass.
                if (actor.layer > 100) {
                    actor.attrs[5] = 1;
                }
                // y moves down by `attrs[4]` and drawing lifts it back, so the object sorts by its
                // lower position while drawing at the original one.
                actor.y += GameEngine.scaled(actor.attrs[4]);
                actor.attrs[6] = data[14];
                // Certain kind, panel and screen combinations force `attrs[6]`, the value passed
                // to `setFrame` before drawing, to 1.
                if ((actor.kind == 5 || actor.kind == 6) && (GameEngine.activePanel == 3 || GameEngine.activePanel == 4)) {
                    actor.attrs[6] = 1;
                }
                if ((actor.kind == 17 || actor.kind == 20) && GameEngine.screenId == 27) {
                    actor.attrs[6] = 1;
                }
                if (!GameEngine.hasBlood && actor.kind == 13) {
                    actor.attrs[6] = 1;
                }
                break;
            case 7:
                if (data[5] == 25) {
                    data[5] = 13;
                }
                actor.layer = data[8];
                actor.kind = data[5];
                actor.spriteId = data[6];
                actor.hidden = data[4] == 0;
                actor.attrs = new int[8];
                actor.attrs[0] = data[7];
                actor.attrs[2] = data[10] + (actor.id > 10000 ? 10000 : 0);
                actor.attrs[3] = data[11];
                // `attrs[1]` carries a 10000 offset for type 7.
                actor.attrs[1] = data[9] + 10000;
                actor.attrs[4] = data[12];
                actor.attrs[6] = data[14];
                if ((actor.kind == 5 || actor.kind == 6) && (GameEngine.activePanel == 3 || GameEngine.activePanel == 4)) {
                    actor.attrs[6] = 1;
                }
                if (!GameEngine.hasBlood && actor.kind == 13) {
                    actor.attrs[6] = 1;
                }
                actor.y += GameEngine.scaled(actor.attrs[4]);
                break;
            case 9:
                actor.attrs = new int[1];
                actor.attrs[0] = data[4];
                actor.layer = 0;
                break;
            case 10:
                actor.attrs = new int[36];
                actor.attrs[9] = 0;
                actor.attrs[1] = data[6];
                actor.attrs[2] = data[7];
                actor.spriteId = data[5];
                actor.kind = data[4];
                actor.updateFrame();
                actor.attrs[3] = data[8];
                actor.attrs[11] = data[9];
                actor.attrs[16] = 48;
                actor.spriteId = actor.attrs[0];
                actor.attrs[14] = 1;
                actor.attrs[8] = actor.attrs[0] % 4;
                actor.layer = 100;
                break;
            case 20:
                actor.attrs = new int[2];
                actor.attrs[1] = data[5];
                actor.attrs[0] = data[4];
                break;
            case 21:
                actor.attrs = new int[21];
                // Route layout: four entries of x, y, pose row and wait in fields 0 to 15, the
                // loop flag in field 16, and run flags for entries 0 to 3 in fields 17 to 20.
                for (int field = 0; field < 21; field++) {
                    actor.attrs[field] = data[4 + field];
                }
                break;
            case 23:
                actor.attrs = new int[13];
                for (int field = 0; field < 13; field++) {
                    actor.attrs[field] = data[4 + field];
                }
                break;
            case 24:
                actor.attrs = new int[5];
                for (int field = 0; field < 5; field++) {
                    actor.attrs[field] = data[4 + field];
                }
                break;
            case 25:
                actor.layer = 100;
                actor.attrs = new int[6];
                actor.attrs[0] = data[4];
                actor.attrs[1] = data[5];
                actor.attrs[2] = data[6];
                actor.attrs[3] = data[7];
                actor.hidden = false;
                fearTimer = 150;
                fearing = true;
                break;
            case 44:
                for (int field = 0; field < 8; field++) {
                    // Type 44 only fills `slotValues`; the actor gets no `attrs`.
                    slotValues[field] = data[4 + field];
                }
                break;
            case 51:
                // Type 51 uses the record array itself, with raw coordinates.
                actor.attrs = data;
                actor.x = actor.attrs[2];
                actor.y = actor.attrs[3];
                break;
            case 52:
            case 53:
                // Type 53 gets nine fields for its timer, type 52 five. Type 52's `attrs[4]`
                // starts at 0, so it fires only after it has seen the hero outside or `onTrigger`
                // has set it.
                actor.attrs = new int[data[0] == 53 ? 9 : 5];
                actor.attrs[0] = data[4];
                actor.attrs[1] = data[5];
                actor.attrs[2] = data[6];
                actor.attrs[3] = data[7];
                break;
            case 55:
                // `attrs[3]` starts at 0, so the zone fires only after it has seen the hero
                // outside once or `onTrigger` has set it.
                actor.attrs = new int[10];
                actor.attrs[0] = data[4];
                actor.attrs[1] = data[5];
                actor.attrs[2] = data[6];
                actor.attrs[4] = data[7];
                actor.attrs[5] = data[8];
                actor.attrs[6] = data[9];
                actor.attrs[7] = data[10];
                actor.attrs[8] = data[11];
                actor.attrs[9] = data[12];
                break;
            case 56:
                // Type 56 keeps its speed percentage in `attrs[4]`.
                actor.attrs = new int[5];
                actor.attrs[0] = data[4];
                actor.attrs[1] = data[5];
                actor.attrs[2] = data[6];
                actor.attrs[4] = data[7];
                break;
            case 58:
                actor.attrs = new int[11];
                for (int field = 0; field < 11; field++) {
                    actor.attrs[field] = data[4 + field];
                }
                break;
            case 59:
                actor.attrs = new int[4];
                actor.attrs[0] = data[4];
                actor.attrs[1] = data[5];
                actor.attrs[2] = data[6];
                actor.attrs[3] = data[7];
                break;
            case 61:
                actor.attrs = new int[7];
                actor.attrs[0] = data[4];
                actor.attrs[1] = data[5];
                actor.attrs[2] = data[6];
                actor.attrs[4] = data[7];
                actor.attrs[5] = data[8];
                actor.attrs[6] = data[9];
                break;
            case 62:
                actor.attrs = new int[6];
                actor.attrs[0] = data[4];
                actor.attrs[1] = data[5];
                actor.attrs[2] = data[6];
                actor.attrs[4] = data[7];
                actor.attrs[5] = data[8];
                break;
            case 63:
                actor.attrs = new int[6];
                actor.attrs[0] = data[4];
                actor.attrs[1] = data[5];
                actor.attrs[2] = data[6];
                actor.attrs[4] = data[7];
                actor.attrs[5] = data[8];
                break;
            case 64:
                actor.attrs = new int[5];
                actor.attrs[2] = data[5];
                actor.attrs[1] = data[4];
                actor.attrs[3] = data[6];
                actor.attrs[0] = 0;
                break;
            default:
                actor.type = -1;
                break;
        }
        // Marks sprite sets needed for this level. Kind 22 also needs set 23. `seen` and the flags
        // require `resetArrays` to have run and the variant and kind to be in range.
        if (actor.kind >= 0) {
            if (actor.type != 1 && actor.type != 2 && actor.type != 10) {
                if (actor.type == 6 || actor.type == 7) {
                    GameEngine.flagArray[actor.kind] = true;
                    if (actor.kind == 22) {
                        GameEngine.flagArray[23] = true;
                    }
                }
            } else {
                GameEngine.unlockedSkills[actor.kind] = true;
                if (actor.type == 2) {
                    seen[actor.kind][actor.attrs[1]] = true;
                } else if (actor.type == 1) {
                    seen[actor.kind][actor.attrs[1]] = true;
                } else if (actor.type == 10) {
                    seen[actor.kind][actor.attrs[1]] = true;
                }
                if (actor.type == 10) {
                    GameEngine.flagTable[8] = true;
                } else if (actor.type == 2 && actor.attrs[2] < 10 && actor.attrs[2] >= 0) {
                    GameEngine.flagTable[actor.attrs[2]] = true;
                } else if (actor.type == 1 && actor.attrs[2] < 10) {
                    GameEngine.flagTable[actor.attrs[2]] = true;
                }
            }
        }
        // Marked as moved so the first `resortDirty` places it correctly.
        actor.dirty |= 1;
        // Every new actor is linked in sorted position.
        insertList(actor, listNo);
        return actor;
    }
}
