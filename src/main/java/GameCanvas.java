/*
 * Runs a vertical scrolling shooter on a 128x160 MIDP canvas. A thread in run() calls repaint at
 * about framesPerSecond, and paint draws paintFrame into an off-screen image, where a switch on
 * gameState and menuState steps the startup, menus, loading, play, pause, game-over and
 * score-entry screens. Key events set bits in keyFlags, and updateKeys turns them once per frame
 * into keysDown, keysPressed and keysReleased, which every screen reads. During play, updateLevel
 * scrolls the level, turns level records into timed triggers and runs the update methods over
 * fixed GameObject pools, while acquireSprite, registerSprite and releaseSprite keep poolUsed, the
 * layers grid and layerCounts in step. High scores and settings share one record-store record, and
 * sounds play through MIDI players built on a background thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas: shared state, the record store check, the cheat input
// buffer and the resource / image loading helpers.
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Counts frames on the stage-clear results page (menuState 7). Input is accepted there only
     * from frame 7, and the page moves on by itself once the count passes 120.
     */
    public static long resultsTicks = 0L;
    /**
     * Time of the most recent run() iteration or unpaused paintFrame. Both compare the current
     * time with it, and a gap above 1000 ms during play calls pauseGame.
     */
    public static long lastDrawTime = 0L;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, paint draws nothing and
     * paintFrame skips its state switch.
     */
    public static boolean paused = false;
    /**
     * Set by showNotify. The main-menu state uses it once to queue sound 14 again when sound is on
     * and soundStopped is set, then clears it.
     */
    public static boolean resumed = false;
    /**
     * Chooses between two pages on the help screen and is passed to the credits scrollers as
     * scrollDown, where true holds textScroll still.
     */
    public boolean pageToggle;
    /**
     * run() sleeps so that each loop takes about 1000 / framesPerSecond ms, 76 ms at 13.
     */
    public static int framesPerSecond = 13;
    /**
     * Ten digit cells of four bytes each, read by drawScore as digit * 4. Digit 1 is only 4 pixels
     * wide, so a score's drawn width depends on its digits.
     */
    public static byte[] scoreGlyphs = {
        0, 0,
        8, 8, 8, 0, 4, 8, 12, 0, 8, 8, 20, 0, 8, 8, 28, 0, 8, 8, 36, 0, 8, 8, 44, 0, 8, 8,
        52, 0, 8, 8, 60, 0, 8, 8, 68, 0, 8, 8
    };
    /**
     * Store whose record count isFirstLaunch tests and into which initRecordStore writes a
     * one-byte record.
     */
    public static String recordStoreName = "ig_adsSIB";
    public static long blinkPeriod = 500L; // 0.5 seconds
    /**
     * Time of the last show/hide flip of the blinking image.
     */
    public static long blinkStart;
    /**
     * Current phase of the blink: the image is drawn only while this is true.
     */
    public static boolean blinkShown = false;
    public static Image blinkImage = null;
    /**
     * Cached result of isFirstLaunch: -1 means the store has not been checked yet, 0 means it
     * holds records and 1 means it was empty.
     */
    public static int recordState = -1;
    // glyph rectangles: x, y, width, height
    public static byte[] fontGlyphs = {0, 0, 8, 14, 8, 0, 8, 14, 16, 0, 8, 14, 24, 0, 8, 14, 32, 0, 7, 14, 39, 0, 7, 14, 46, 0,
        8, 14, 54, 0, 8, 14, 62, 0, 5, 14, 67, 0, 8, 14, 0, 14, 8, 14, 8, 14, 7, 14, 15, 14, 10, 14, 25, 14, 8, 14,
        33, 14, 8, 14, 41, 14, 8, 14, 49, 14, 9, 14, 58, 14, 8, 14, 66, 14, 8, 14, 0, 28, 9, 14, 9, 28, 8, 14, 17,
        28, 8, 14, 25, 28, 10, 14, 35, 28, 8, 14, 0, 0, 6, 1, 74, 28, 4, 14, 43, 28, 7, 14, 50, 28, 8, 14, 58, 28,
        8, 14, 66, 28, 8, 14, 75, 0, 8, 14, 83, 0, 4, 14, 78, 28, 8, 14, 86, 28, 9, 14, 95, 28, 4, 14};

    /**
     * The run loop exits once this is 0 and then calls destroyApp and notifyDestroyed on midlet.
     */
    public int running = 1;
    /**
     * Set on a fire press and while the beam is drawn. updateEnemies applies beam damage only
     * while this and beamEnergy are both set, and paintFrame clears it when beamEnergy runs out.
     */
    public static boolean beamFiring = false;
    public boolean effectsOn = true;
    public boolean canMove = true;
    /**
     * Cleared at stage 3 once nextRecord reaches 44, after which player shots no longer push
     * icebergs. Every main-menu frame sets it back to true.
     */
    public boolean canFire = true;
    /**
     * True when the menu tune must be queued again. It is set when sound is switched off, on game
     * over, on hide and on leaving to the menu.
     */
    public boolean soundStopped = true;
    public boolean showDialog = false;
    public static Image overlayImage = null;
    /**
     * Cleared while the beam is firing so beamWidth stops following chargeTicks, and restored when
     * beamEnergy reaches 0.
     */
    public boolean canCharge = true;

    public static int selectedItem = -1;

    /**
     * The sound loader writes the index of each player it finishes here, so it ends at 14 once all
     * fifteen are built.
     */
    public static int selectedIndex = -1;

    /**
     * Raw key code of the most recent keyPressed call.
     */
    public static int lastKey = -1;

    public static int lastAction = -1;
    /**
     * Makes the briefing code call System.gc only on the first frame a briefing is shown.
     * loadLevel clears it for each level.
     */
    public static boolean briefingGcDone = false;

    /**
     * Set when a trigger with event 51 spawns the hover boss. Until then updateHoverBoss keeps
     * clearing releaseOffscreen and skips its ending, so the copy that loadLevel spawns at stage 1
     * stays in its pool without finishing the stage.
     */
    public static boolean hoverBossSpawned = false;

    /**
     * updateLevel moves this sprite to (-200, 200) and zeroes its speedX on every tick while it is
     * set. spawnFromTemplate sets it at stages 0 to 2 before the matching spawned flag is set, and
     * loadLevel resets it to null.
     */
    public static GameObject currentEntity = null;
    /**
     * moverSpawned and steeredSpawned are set by triggers 0 and 32. Until they are, updateEnemy
     * (id 10100 at stage 0) and updateSteered (stage 2) clear releaseOffscreen on their sprites.
     */
    public static boolean moverSpawned = false;
    public static boolean steeredSpawned = false;

    /**
     * Saved with the scores. When false, setPendingSound is not called from play and the pause or
     * menu toggle stops the current clip.
     */
    public static boolean soundEnabled = true;
    /**
     * When false, a player death does not set hitFlash.
     */
    public static boolean hitFlashEnabled = true;
    /**
     * Set with hitFlashStart when the player dies; run() clears it one second later.
     */
    public static boolean hitFlash = false;
    public static long hitFlashStart;
    /**
     * Set by pauseGame while the loading page or state 9 is showing. drawLoadingBar then redraws
     * the intro image once and clears it.
     */
    public static boolean endPending = false;
    /**
     * The whole resource index file, up to 50000 bytes: a count, the offsets, then the packed
     * images that loadImage decodes.
     */
    public static byte[] imageBank = null;
    /**
     * Offsets of packed images, relative to the end of the header; entry id + 1 marks the end of
     * image id.
     */
    public static int[] imageOffsets = null;
    /**
     * Counts ticks of player phase 2 (the stage-clear flight). Sound 9 is queued on the tick it is
     * 0. updateSnakeBoss and the stage-clear page reset it.
     */
    public static short clearTicks = 0;

    /**
     * Marks that the help or quit screen was opened from the pause menu, so leaving it returns to
     * state 6 instead of the main menu.
     */
    public static boolean pausedInGame = false;

    /**
     * Scroll offset of the credit texts: line n is drawn at n * 10 + textScroll. Screens that
     * start scrolling set it to 150.
     */
    public static short textScroll = 150;
    /**
     * Last eight game actions seen in state 5, oldest at index 0, compared with cheatCode after
     * each key press.
     */
    public static int[] inputHistory = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    public static int[] tempHistory = new int[7];
    /**
     * Sequence compared entry by entry with inputHistory; index 0 must match the oldest of the
     * last eight actions.
     */
    public static final int[] cheatCode = {
        Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN,
        Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT
    };
    /**
     * Set when the game-over code files a score, so leaving the high-score table puts the menu
     * cursor on 0 instead of 5.
     */
    public static boolean afterGameOver = false;
    /**
     * Once set, a death in phase 4 does not reduce lives. Nothing in this class clears it.
     */
    public static boolean cheatDone = false;

    /**
     * Only read by the no-bomb sound check in updatePlayer, where true with key star pressed
     * suppresses sound 12.
     */
    public static boolean holdingDown = false;

    /**
     * With this set, holding key star (bit 0x40000) makes updateLevel put the player into phase 2,
     * the stage-clear flight.
     */
    public static boolean cheatMatched = false;

    /**
     * When set, paintFrame leaves play right after the next update step without drawing.
     */
    public static boolean finished = false;
    /**
     * Short label of the last failure, such as "getImage", "run", "loading" or a pool id. loadGrid
     * also writes the tileset index into it on every call.
     */
    public static String errorText = "";
    public static String statusText = "";
    /**
     * Offsets used when drawing. resetGame sets viewY to 16 so the 128x128 field sits below the
     * 16-pixel top bar; drawImageClipped adds menuShiftY in state 5.
     */
    public static int menuShiftY, viewY, viewX;
    /**
     * Created with 41 slots by loadOrUnloadImage; each slot holds one decoded image or null while
     * unloaded.
     */
    public static Image images[];
    /**
     * Small image repeated by paintFrame to draw shot images 44 to 49.
     */
    public static Image dotImage;
    /**
     * topImage and bottomImage are the 16-pixel bars drawn at y 0 and y 144 around the playfield,
     * loaded on first use in play.
     */
    public static Image topImage;
    public static Image bottomImage;
    public static Image arrowImage = null;
    /**
     * Set by loadImage for ids 19 and 20 to a second decoded copy of the same file.
     */
    public static Image introImage;
    public static Image menuButtonImage;
    public static Image selectButtonImage;
    public static Image nextButtonImage;
    public static Image tileImage;
    /**
     * Background of the pause screen, drawn over the 128x128 playfield.
     */
    public static Image gridImage = null;
    /**
     * Overlap guard for paintFrame, which returns at once while it is true. It starts true and the
     * Sib constructor clears it.
     */
    public static boolean painting = true;
    /**
     * Key bits held in the current frame, copied from keyFlags by updateKeys.
     */
    public static long keysDown = 0L;
    public static long keysPressed = 0L;
    public static long keysPrevious = 0L;
    public static long keysReleased = 0L;
    /**
     * Live key bits, set by keyPressed and keyRepeated and cleared by keyReleased. Only updateKeys
     * turns them into the per-frame values.
     */
    private static int keyFlags = 0;
    /**
     * Selects the screen in paintFrame. 77 is the startup frame that loads the resource index,
     * then 8 shows the logo, 78 asks about sound, 5 runs menus, 1 is play, 6 pause, 7 game over, 2
     * the quit prompt and 3 an error.
     */
    public static int gameState = 77;
    public static boolean loadPending = false;
    /**
     * Default table, used when the store holds no record or cannot be read. The loops copy only
     * the first five entries of each DEFAULT_ array.
     */
    public static final int DEFAULT_SCORES[] = {
        5000, 4500, 4000, 3000, 2000, 1000
    };

    public static final int DEFAULT_LEVELS[] = {
        3, 3, 2, 2, 1, 0
    };
    public static final int DEFAULT_TYPES[] = {
        0, 2, 1, 2, 1, 0
    };
    /**
     * Three-character names; the store keeps exactly three bytes per name and name entry edits
     * those three positions.
     */
    public static final String DEFAULT_NAMES[] = {
        "UAA", "TAA", "TAA", "TAZ", "TAZ", "UAA"
    };

    /**
     * Kept in descending order: the game-over code inserts a new score below any equal one and
     * shifts the rest down, dropping the last.
     */
    public static final int highScoreValues[] = new int[5];
    public static final int highScoreLevels[] = new int[5];
    public static final int highScoreTypes[] = new int[5];
    public static final String highScoreNames[] = new String[5];

    /**
     * Set when HUD values change and every 8 play frames; paintFrame clears it each play frame.
     */
    public static boolean needsRedraw = true;
    /**
     * scrollPos is the scroll within the current segment in eighths of a pixel; scrollPixel is its
     * whole-pixel value before this tick's move.
     */
    public static int scrollPos;
    public static int scrollStep;
    public static int scrollPixel;
    /**
     * nextRecord is the index of the next level record to consume; firingRecord is the trigger
     * record being fired; segment counts 128-pixel screens scrolled; stage is the level being
     * played.
     */
    public static short nextRecord,
            firingRecord,
            firstSection,
            segment,
            previousSegment,
            stage;
    /**
     * Stage whose images are loaded, or -1 before the first load. The loading page unloads its
     * image set before loading the next stage.
     */
    public static short currentStage = -1;
    /**
     * Added to scrollPos every tick, so it is in eighths of a pixel: 16 scrolls 2 pixels per tick.
     * Level records 100 and 101 set or change it.
     */
    public static short scrollSpeed;
    /**
     * Ring buffer for the scrolling background: drawTiles writes newly exposed rows and paintFrame
     * draws it twice, 128 pixels apart.
     */
    public static Image backgroundBuffer = Image.createImage(128, 128);
    /**
     * loadGrid sets this to true on entry; drawTiles draws only once it is true.
     */
    public static boolean gridLoaded;
    // tile layout of a framed box
    public static final byte[][] frameLayout = {{0, 7, 7, 7, 7, 7, 7, 3}, {4, 8, 8, 8, 8, 8, 8, 6}, {4, 8, 8, 8, 8, 8, 8, 6},
        {4, 8, 8, 8, 8, 8, 8, 6}, {4, 8, 8, 8, 8, 8, 8, 6}, {4, 8, 8, 8, 8, 8, 8, 6}, {4, 8, 8, 8, 8, 8, 8, 6},
        {4, 8, 8, 8, 8, 8, 8, 6}, {4, 8, 8, 8, 8, 8, 8, 6}, {1, 5, 5, 5, 5, 5, 5, 2}};
    // direction index by (dx + 1, dy + 1)
    public static final byte[][] directionGrid = {{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
    // unit step per direction index
    public static final short[][] directionOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    // points on a circle of radius 16
    public static final short[][] circleOffsets = {{0, -16}, {3, -15}, {6, -14}, {8, -13}, {11, -11}, {13, -8}, {14, -6},
        {15, -3}, {16, 0}, {15, 3}, {14, 6}, {13, 8}, {11, 11}, {8, 13}, {6, 14}, {3, 15}, {0, 16}, {-3, 15},
        {-6, 14}, {-8, 13}, {-11, 11}, {-13, 8}, {-14, 6}, {-15, 3}, {-16, 0}, {-15, -3}, {-14, -6}, {-13, -8},
        {-11, -11}, {-8, -13}, {-6, -14}, {-3, -15}};
    /**
     * Forty sideways offsets, one full wave, used by paintFrame to shake the background while
     * bombTimer runs.
     */
    public static final int[] waveOffsets = {20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14, -16, -17, -19, -19,
        -19, -19, -19, -17, -16, -14, -11, -9, -6, -3, 0, 3, 6, 9, 11, 14, 16, 17, 19, 19};
    /**
     * Image indices loaded by loadLevel for stage 0 and unloaded when the stage ends; the other
     * stageImages arrays do the same for their stages.
     */
    public static final int[] stageImages0 = {0, 32, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 36, 25, 33, 23, 24};
    public static final int[] stageImages1 = {4, 37, 3, 29, 0, 32, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 36, 39, 33, 23, 24, 40};
    public static final int[] stageImages2 = { 17,6,27,30,28,11,4,37,29,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] stageImages3 = { 9,31,18,17,6,27,30,28,11,4,37,29,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] stageImages4 = { 18,27,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] stageImages5 = { 31,34,17,27,26,30,28,29,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] stageImages6 = { 7,35,15,34,31,17,26,30,28,29,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    /**
     * Stages 7 to 10 have no image list; stageImageSets holds null for them.
     */
    public static final int[] stageImages7 = null;
    public static final int[] stageImages8 = null;
    public static final int[] stageImages9 = null;
    public static final int[] stageImages10 = null;
    /**
     * Indexed by stage for loading and unloading images.
     */
    public static final int[][] stageImageSets = { stageImages0, stageImages1, stageImages2, stageImages3, stageImages4, stageImages5, stageImages6, stageImages7, stageImages8, stageImages9, stageImages10};

    /**
     * Per stage: the level number shown, then 0, 1 or 2 for no suffix, "-A" or "-B". The title,
     * the high-score table and loadLevel's field 6 rule read it.
     */
    public static final byte[][] stageLabels = {
        {1,1},{1,2},{2,1},{2,2},{3,0},{4,1},{4,2},{5,1},{5,2},{6,1},{6,2}
    };

    /**
     * Image index of the tileset for each grid group.
     */
    public static final int[] tilesetImages = {25, 39, 27, 26, 54, 10};
    /**
     * Byte offset in grid1.bin where each stored grid starts, used by loadGrid to skip to it.
     */
    public static final int gridOffsets[] = {0, 267, 534, 1313, 3873};
    /**
     * Grid slot used by each stage.
     */
    public static final int gridIndex[] = {0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5};
    /**
     * Grid group of each section number; entries holding -1 mark section numbers with no grid.
     */
    public static final int tileGroup[] = {0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4,
        -1, -1, -1, -1, 5, 5};
    /**
     * First section number of each group, used to count which screen of a group's grid a section
     * uses.
     */
    public static final int groupBase[] = {0, 1, 2, 5, 11, 18};
    /**
     * Cleared by resetGame.
     */
    public static final boolean keyStates[] = new boolean[6];

    public static int tilesetImage;
    /**
     * Width read from each grid header.
     */
    public static int stageWidths[] = new int[6];
    /**
     * Grid cache by slot: each entry is rows by columns of tile indices, or null until loadGrid
     * reads it.
     */
    public static short grids[][][] = new short[6][][];

    /**
     * gridWidths and gridHeights hold each grid's size in tiles from its header.
     */
    public static int gridWidths[] = new int[6];
    public static int gridHeights[] = new int[6];
    public static int gridColumns, gridRows;
    /**
     * Grid that drawTiles is reading from, switched whenever the section changes group.
     */
    public static short activeGrid[][];
    /**
     * Tile size in pixels from the grid header. tilesPerRow is the number of tiles per row of the
     * tileset image.
     */
    public static int tileWidth, tileHeight, tilesPerRow;
    /**
     * enemyTypes, enemyWidths and enemyHeights give the image and frame size of each kind-600
     * variant by template[4].
     */
    public static byte enemyTypes[] = {11, 15};
    public static byte enemyWidths[] = {25, 22};
    public static byte enemyHeights[] = {25, 26};
    /**
     * Level data file read by loadLevel.
     */
    public static String levelFilePath = "/level_editor1.bin";
    public static short levelCount;
    public static short maxSections = 50;
    public static short sectionCount;
    /**
     * The array is sized from maxSections when the class loads. Changing maxSections later does
     * not resize it.
     */
    public static short[] sections = new short[maxSections];
    /**
     * Number of records of the current level in records.
     */
    public static short recordCount;
    /**
     * Records of the current level, 16 fields each. Field 0 is the segment, 1 the pixel in it, 2
     * the event, 3 the trigger count, 4 a variant, 5 health, 6 to 9 x, y, speedX and speedY, 10 a
     * period, and 11 up are kind-specific.
     */
    public static short[][] records = new short[200][16];
    /**
     * Pool index is id % 100: 0 enemies and their parts, 1 items, 2 helpers, 3 the player, 4 enemy
     * bullets, 5 player shots, 6 effects, 7 triggers.
     */
    public static final byte poolSizes[] = {50, 30, 2, 1, 30, 30, 20, 30};
    /**
     * Built once by loadLevel, with every slot allocated up front; acquireSprite claims slots by
     * clearing free.
     */
    public static GameObject spritePools[][];
    /**
     * Number of claimed slots per pool, raised by acquireSprite and lowered by releaseSprite;
     * update loops stop once they have visited that many.
     */
    public static short poolUsed[];
    /**
     * layers holds nine drawing rows of 50 slots, drawn from row 0 to 8; layerCounts counts filled
     * slots per row.
     */
    public static byte layerCounts[];
    public static GameObject layers[][];
    /**
     * Increased for each claimed slot and stored in serial.
     */
    public static int nextSerial = 0;
    /**
     * The single slot of pool 3, kept across levels.
     */
    public static GameObject player;
    /**
     * Horizontal speed of the previous tick, used to count ticks moving the same way for the tilt.
     */
    public static short prevHeroDx;
    public static short sameDirTicks;
    /**
     * Milliseconds between the last two run() iterations; the pause menu sets it to 0 on resume.
     */
    public static long frameTime = 0L;
    /**
     * Indexed by difficulty and weaponLevel for the player, and by layer and 0 for helpers.
     */
    public static final byte shotPatterns[][][] = {
        {
            {44, 9, 12, 2},
            {45, 17, 12, 2},
            {46, 19, 22, 3}
        }, {
            {44, 9, 12, 2},
            {47, 13, 12, 3},
            {48, 19, 17, 4}
        }, {
            {44, 9, 12, 2},
            {48, 19, 17, 4},
            {49, 19, 17, 5}
        }
    };

    /**
     * Scaled speed of enemy bullets; launchProjectile adds stage to it.
     */
    public static byte bulletBaseSpeed = 70;
    /**
     * Rows by difficulty: min and max x speed, then min and max y speed.
     */
    public static final byte speedLimits[][] = {
        {-19, 19, -10, 15},
        {-20, 20, -20, 20},
        {-8, 8, -8, 14}
    };

    /**
     * True on ticks when the player's normal gun fires; helpers read it too.
     */
    public static boolean shooting = false;
    /**
     * The saved auto-fire setting; autoFire is the value play uses.
     */
    public static boolean autoFireOn = false;
    public static boolean autoFire = false;

    /**
     * shootTicks counts down the ticks of shooting after a press; chargeTicks counts fire held;
     * beamEnergy is the beam time left; beamWidth its width.
     */
    public static int shootTicks, chargeTicks, beamEnergy, beamWidth;

    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Roll thresholds of spawnRandomItem for items 401, 101, 301, 201 and 501; level record 120
     * replaces them.
     */
    public static short[] dropThresholds = {70, 75, 80, 85, 90};
    /**
     * Set to 1 when a new game starts; it indexes speedLimits, hitsAllowed and shotPatterns, so it
     * must be 0 to 2.
     */
    public static byte difficulty;

    /**
     * 0 to 2; weapon pickups raise it and respawning resets it to 0.
     */
    public static byte weaponLevel;

    /**
     * lives counts respawns left, bombs the bombs held, medals the medals of this stage,
     * enemiesSpawned each slot claimed in pool 0.
     */
    public static int score, bombs, bombTimer, lives, medals, enemiesSpawned;
    public static int shotDown;
    public static short coinCount;
    /**
     * Sum of medals over the cleared stages; the results page ranks it in steps of 10.
     */
    public static short rankPoints;
    public static short comboCount2;
    public static short comboTimer;
    public static short hitFlashTimer;
    /**
     * Shot cadence counter: a shot fires when it is below 0 and it is reset to 1.
     */
    public static short shotDelay;
    /**
     * Contacts tolerated per difficulty before the player dies; all are 0 until record 110, so the
     * first contact kills.
     */
    public static short[] hitsAllowed = new short[3];
    /**
     * Sideways push from iceberg contact, which overrides player speedX until it counts down to 0.
     */
    public static short pushX;
    /**
     * Ticks left in which contacts are ignored and the player blinks.
     */
    public static short invulnerableTicks;
    /**
     * Number of helpers in flight; helpersActive clears when it drops to 0.
     */
    public static int helperCount = 0;

    public static boolean helpersActive = false;
    /**
     * Images used by drawSymbolText for type 0 digits and type 1 text.
     */
    public static final int[] fontImages = {32, 33};
    /**
     * Makes the promotion page do its first-frame setup once per visit.
     */
    public static boolean promoFirstFrame = true;
    /**
     * Screen within gameState 5: 0 main menu, 1 new game, 3 about, 4 high scores, 5 loading, 6 and
     * 7 stage clear, 8 name entry, 9 end credits, 10 help, 13 promotion.
     */
    public static int menuState = 0;
    /**
     * Counts 0 to 10 to swing the menu arrows outwards.
     */
    public static int arrowBlink = 0;
    /**
     * Frames since game over; the closing animation lasts while it is 120 or less.
     */
    public static int gameOverTicks;
    /**
     * menuState chosen by each main-menu cursor position; -1 opens the quit prompt (gameState 2).
     */
    public static final int[] menuTargets = {1, 10, 2, 12, 11, 4, 3, -1, 13};
    /**
     * menuTargetCount is fixed from menuTargets.length at class load.
     */
    public static final int menuTargetCount = menuTargets.length;
    /**
     * Selected item on the menus and pause screen; the main menu and the pause menu both skip
     * position 4.
     */
    public static int menuCursor = 0;
    /**
     * Tells the loading page to do all its loading on the next frame.
     */
    public static boolean loadFirstFrame = true;
    /**
     * Makes the loading page unload and reload the stage; it is set after each load so the next
     * visit reloads again.
     */
    public static boolean reloadNeeded = false;
    public static boolean isLoading = false;
    public static int loadPercent = 0;
    public static boolean showBriefing;
    public static boolean active;
    public static boolean showStageTitle;
    /**
     * briefingScroll counts scrolled pixels against the next pair of briefing lines; briefingSpan
     * is the level distance they are spread over.
     */
    public static int briefingScroll;
    public static int briefingSpan;
    public static int briefingLine;
    /**
     * 128x27 image holding the two briefing lines currently shown.
     */
    public static Image briefingBuffer = Image.createImage(128, 27);
    public static boolean isBossDefeated = false;
    public static int hits = 0;
    /**
     * The application object, used for the version property and to end the application.
     */
    public static Sib midlet;
    public static int loadStage = 0;
    /**
     * Fonts and images loaded from PNG files on first use by the text and score drawers.
     */
    public static Image accentFontImage = null;
    public static Image menuFontImage = null;
    public static Image typoImage = null;
    public static Image scoreImage = null;
    // glyph rectangles of the large font: x, y, width, height
    public static int[] largeFontGlyphs = {0, 0, 5, 1, 0, 0, 5, 16, 73, 61, 5, 10, 78, 61, 7, 12, 5, 0, 6, 16, 11, 0, 9, 16, 20, 0,
        9, 16, 29, 0, 9, 16, 38, 0, 9, 16, 47, 0, 9, 16, 56, 0, 9, 16, 65, 0, 9, 16, 0, 16, 9, 16, 9, 16, 9, 16, 18,
        16, 8, 16, 26, 16, 8, 16, 34, 16, 9, 16, 43, 16, 9, 16, 52, 16, 5, 16, 0, 0, 1, 1, 0, 0, 1, 1, 57, 16, 8,
        16, 65, 16, 10, 16, 75, 16, 9, 16, 0, 32, 9, 16, 9, 32, 9, 16, 0, 0, 1, 1, 18, 32, 9, 16, 27, 32, 9, 16, 36,
        32, 9, 16, 45, 32, 9, 16, 54, 32, 9, 16, 0, 0, 1, 1, 0, 0, 1, 1, 63, 32, 9, 16, 72, 32, 9, 16, 74, 0, 9, 16,
        81, 35, 5, 13, 0, 48, 9, 13, 0, 0, 1, 1, 9, 48, 9, 13, 18, 48, 9, 13, 27, 48, 8, 13, 35, 48, 8, 13, 43, 48,
        9, 13, 52, 48, 9, 13, 61, 48, 5, 13, 66, 48, 8, 13, 0, 0, 1, 1, 74, 48, 8, 13, 0, 61, 10, 13, 10, 61, 9, 13,
        19, 61, 9, 13, 28, 61, 9, 13, 0, 0, 1, 1, 37, 61, 9, 13, 46, 61, 9, 13, 55, 61, 9, 13, 64, 61, 9, 13};
    // start offset of each sound inside soundData
    public static short[] soundOffsets = {0, 153, 294, 452, 579, 721, 931, 1605, 2243, 2563, 3395, 7407, 7839, 7971, 8125, 9841};
    public int soundIndex;
    /**
     * Whole contents of sound.bin; soundOffsets splits it into 15 clips.
     */
    public byte[] soundData = new byte[9841];
    /**
     * One realized player per clip, filled by loadSoundsAsync; a slot stays null until its player
     * is built.
     */
    public static Player[] audioPlayers;
    /**
     * Clip queued by setPendingSound, or -1; playingSound is the clip last started.
     */
    public static int pendingSound = -1;
    public static int playingSound = -1;
    /**
     * Time the last clip started; playPendingSound starts at most one clip every 2000 ms.
     */
    public long soundStartTime = 0L;
    public static boolean soundPlaying = false;
    public static final int[] keyMasks = {256, 65536, 32768, 2048};
    /**
     * Makes resetGame read the score store only once per run.
     */
    public static boolean scoresLoaded = false;
    /**
     * Shared timer: the logo and about screens measure from it, the loading page stores the load
     * duration in it and the credit scrollers refresh it.
     */
    public static long timerStart;
    public static long timerEnd;
    /**
     * Decremented on each main-menu frame and set to 3 when returning to the menu.
     */
    public static int inputDelay = 0;
    /**
     * Frame counter for blinking the new high-score row and the name-entry cursor.
     */
    public static int blinkCounter = 0;
    public static boolean scoreChanged = false;
    /**
     * Counts stage clears; the image swap on the stage-clear page runs only while it is 0.
     */
    public static int clearCount = 0;
    /**
     * Beam column trim for offsets -7 to 7 from the centre, read at offset + 7: edge columns stop
     * up to 3 pixels lower.
     */
    public static final int[] beamProfile = {3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3};
    public static int aboutPage = 0;
    public static int helpPage = 0;
    public static int menuTicks = 0;
    public static Image creditsBuffer = null;
    public static int menuCount;
    public static int newRank = 0;
    /**
     * Letter of the name being edited, 0 to 2; reaching 3 files the name.
     */
    public static int nameCursor;
    /**
     * The three letters being entered, copied into highScoreNames each frame.
     */
    public static char[] nameChars = new char[3];
    public static int creditsFrames = 0;
    public static int creditsScroll = 0;
    public static int creditsLine;
    public static long lastKeyTime = 0L;
    /**
     * Counts frames of play and pause; paintFrame sets needsRedraw every 8.
     */
    public static int playFrames = 0;
    /**
     * 0 makes key code -7 read as bit 0x10, 1 makes key code -6 read as 0x10. drawMenuButton sets
     * 0 and the next and select buttons set 1.
     */
    public static int softKeyMode = 0;
    public static int scrollY = 0;
    // pixel width of each printable character
    public static final byte[] charWidths = {4, 3, 5, 7, 7, 8, 7, 4, 5, 5, 7, 7, 4, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3,
        4, 7, 5, 7, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 6, 4, 7,
        8, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 7, 3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 5, 8, 5, 6, 8};
    public static int textOffset = 0;
    public int paintCount = 0;
    /**
     * 128x160 off-screen image that paintFrame draws into, created on first paint.
     */
    public Image backBuffer;
    public static int splashDelay = -1;
    public static int heldKey = -1;
    public static int releasedKey = -1;
    /**
     * Lifts the first prompt line on the sound and quit screens.
     */
    public static short titleOffset = 20;
    /**
     * Counts scroll steps of drawCreditsSlow, which stops scrolling at 1000.
     */
    public static int creditsSteps = 0;

    /**
     * Runs initAssets, whose body is empty, and prints any exception. It does not set midlet,
     * audioPlayers or gameState, so only the Sib constructor prepares the canvas for play.
     */
    public GameCanvas() {
        try {
            initAssets();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the store only on the first call and caches the answer in recordState: an empty store
     * means a first launch.
     */
    public static boolean isFirstLaunch() {
        if (recordState == -1) {
            try {
                RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
                if (rs.getNumRecords() > 0) {
                    rs.closeRecordStore();
                    recordState = 0;
                    return false;
                }
                rs.closeRecordStore();
                recordState = 1;
                return true;
            } catch (Exception e) {
                // recordState stays -1 here, so the next call tries the store again.
                return true;
            }
        } else if (recordState == 0) {
            return false;
        } else if (recordState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws the blinking image only while isFirstLaunch is true; the main menu draws it above menu
     * item 8.
     */
    public static void drawBlinkingImage(Graphics g, int x, int y, int anchor) {
        if (!isFirstLaunch()) {
            return;
        }

        // The blink flips every blinkPeriod ms, 500 by default. The image shows for half a second,
        // then hides for half a second.
        if ((System.currentTimeMillis() - blinkStart) > blinkPeriod) {
            blinkShown = !blinkShown;
            blinkStart = System.currentTimeMillis();
        }

        if (blinkShown) {
            // Loaded the first time the blink is shown and kept afterwards.
            if (blinkImage == null) {
                try {
                    blinkImage = Image.createImage("/ig_new");
                } catch (Exception e) {
                    System.out.println("Exception loading sprites: " + e);
                }
            }
            // Earlier drawing may leave a smaller clip, so the clip is widened to the whole screen
            // first.
            g.setClip(0,0,128,160);
            g.drawImage(blinkImage, x, y, anchor);
        }
    }

    /**
     * Writes a one-byte record when the store is empty, so isFirstLaunch will return false from
     * then on. The main menu calls it when item 8 is chosen.
     */
    public static void initRecordStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);

            if(rs.getNumRecords() == 0) {
                byte[] recData = new byte[1];
                recData[0] = 0;
                rs.addRecord(recData, 0, recData.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception in recordstore: " + e);
        }
        // Set even when the store could not be written, so the blinking image stops for this run
        // either way.
        recordState = 0;
    }

    /**
     * Shifts the history one place left through tempHistory and appends key: with a history of a
     * to h, pushing k gives b to h followed by k.
     */
    public static void pushInput(int key) {
        System.arraycopy(inputHistory, 1, tempHistory, 0, 7);
        System.arraycopy(tempHistory, 0, inputHistory, 0, 7);
        inputHistory[7] = key;
    }

    /**
     * Compares all eight entries in order and returns on the first mismatch. On a match it sets
     * both flags, which nothing in this class clears.
     */
    public static boolean checkCheatCode() {
        for(int h=0; h<8; h++) {
            if(inputHistory[h] != cheatCode[h]) {
                return false;
            }
        }
        cheatMatched = true;
        cheatDone = true;
        return true;
    }

    /**
     * Sets gameState 77 so the first paintFrame loads the resource index and images, clears
     * painting so frames can run, and starts building the sound players.
     */
    public GameCanvas(Sib sib) {
        midlet = sib;
        gameState = 77;
        painting = false;
        audioPlayers = new Player[15];
        loadSoundsAsync();
    }

    /**
     * Called by the startup frame: clears all key state, loads the interface images, sets the view
     * offsets, reads the score store on the first call and resets Hud. The return value is always
     * 1.
     */
    public int resetGame() {
        keysPrevious = 0;
        keysPressed = keysReleased = keysDown = 0;
        keyFlags = 0;
        // loadImage(10) reads from the packed resource data. If the index is not loaded yet, the
        // call fails and dotImage becomes null.
        dotImage = loadImage(10);
        // Mode 0 loads an image only when its slot is empty, so these calls do nothing after the
        // first time.
        loadOrUnloadImage(21, 0);
        loadOrUnloadImage(5, 0);
        loadOrUnloadImage(38, 0);
        loadOrUnloadImage(44, 0);
        loadOrUnloadImage(22, 0);
        loadOrUnloadImage(1, 0);
        loadOrUnloadImage(20, 0);
        loadOrUnloadImage(33, 0);
        loadOrUnloadImage(0, 0);

        loadPercent = 0;
        loadOrUnloadImage(19, 0);
        // Clears the six key states.
        for (int k = 0; k < 6; k++) {
            keyStates[k] = false;
        }

        loadFirstFrame = true;
        // Places the 128x128 playfield below the 16-pixel top bar; paintFrame and the layer
        // drawing add viewY to every y.
        viewY = 0x10;
        viewX = 0;
        menuShiftY = 0;
        // Scores are read from the store once; later calls keep the table in memory.
        if (!scoresLoaded) {
            loadScores();
        }
        scoresLoaded = true;
        currentStage = -1;
        loadPercent = 0;
        // Resets the Hud helper, whose code is defined elsewhere.
        Hud.reset();
        return 1;
    }

    /**
     * Little-endian signed 16-bit read: the low byte is masked, the high byte keeps its sign, so
     * bytes 0x34 and 0x12 give 0x1234.
     */
    public short readShort(InputStream is) throws IOException {

        byte[] buf = new byte[2];
        is.read(buf);

        return (short)((short)(buf[0]&0xff) | (short)(buf[1]<<8));
    }

    /**
     * Returns the byte sign-extended, so values above 127 come back negative; loadGrid masks with
     * 0xFF where it needs 0 to 255.
     */
    public short readByte(InputStream is) throws IOException {

        byte[] buf = new byte[1];
        is.read(buf);
        return buf[0];
    }

    // little-endian 32-bit integer at offSet
    public static int readInt(byte[] buf, int offSet) {

        int ret=0;

        // Builds the value from the highest byte down, shifting 8 bits per step; adding 256 undoes
        // sign extension of negative bytes. Bytes 0x0B, 0x01, 0, 0 give 267.
        for(int n=3;n>=0;n--)
        {
            ret=(ret<<8)+buf[n+offSet];
            if (buf[n+offSet]<0)ret+=256;
        }

        return ret;
    }

    /**
     * Reads the resource file into imageBank and fills imageOffsets from its header; the startup
     * frame calls it with the image bank file. It always returns 0.
     */
    public static int loadResourceIndex(String resIndFileName) {

        int        countResources;

        // The index is loaded only once. If the first load throws, imageBank is still set, so later
        // calls return early and imageOffsets can stay null.
        if (imageBank!=null)return 0;

        // load raw bytes
        imageBank=new byte[50000];

        try {
            InputStream is = GameCanvas.class.getResourceAsStream(resIndFileName);

            // Reads until the end of the stream, at most 50000 bytes; one read may return only
            // part. The first int is the resource count, and the count offsets follow it at
            // (n + 1) * 4.
            for (int n = 0, r; n < imageBank.length && (r = is.read(imageBank, n, imageBank.length - n)) > 0; n += r) {
            }
            is.close();
            is = null;
            countResources=readInt(imageBank,0);
            // One offset per resource; loadImage uses entry id + 1 as the end of image id, so the
            // last entry ends the last image.
            imageOffsets = new int[countResources];
            for(int n=0;n<countResources;n++)
            imageOffsets[n]=readInt(imageBank,(n+1)*4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Ids 26, 19 and 20 are decoded from PNG files; every other id is cut out of imageBank. On any
     * failure it returns null and sets the error state.
     */
    public static Image loadImage(int id) {
        Image img = null;
        try {
            if (id == 26) {
                img = Image.createImage("/siberian_foret_neige.png");
            }
            else if (id == 19) {
                img = Image.createImage("/intro.png");
                introImage = Image.createImage("/intro.png");
            }
            else if (id == 20) {
                img = Image.createImage("/loading.png");
                introImage = Image.createImage("/loading.png");
            }
            else {
                // Each packed image runs from its offset to the next one, after a header of (count
                // + 1) * 4 bytes. With 5 offsets the header is 24 bytes, so offsets 267 and 534
                // give a start of 291 and a length of 267. The id + 1 lookup means id must be
                // below imageOffsets.length - 1.
                img = Image.createImage(imageBank, imageOffsets[id] + ((imageOffsets.length+1) * 4), imageOffsets[id + 1] - imageOffsets[id]);
            }

        } catch (Exception ex) {
            // On failure, gameState becomes 3, errorText names the step, and null is returned.
            gameState = 3;
            errorText = "getImage";
            ex.printStackTrace();
        }

        return img;
    }


	/**
	 * Reads the current stage's grid from grid1.bin when it is not cached, selects the grid of
	 * section 0, and draws the first screen into backgroundBuffer. loadLevel calls it after the
	 * level data and images are loaded.
	 */
	public void loadGrid() throws Exception {
		gridLoaded = true;
		// Every cached grid is dropped except grid 2 when stage is 5, so nearly every call
		// rereads its grid from the file.
		for (int i = 0; i < grids.length; i++) {
			if (stage != 5 || i != 2) {
				grids[i] = null;
			}
		}
		// gridIndex maps the stage to a grid slot, such as stages 3 and 4 sharing slot 2.
		final int grid = gridIndex[stage];

		if (gridLoaded && grids[grid] == null) {

			InputStream gridStream = this.getClass().getResourceAsStream(
					"/grid1.bin");

			// The stream is advanced to this grid's byte offset within the file.
			if (gridOffsets[grid] > 0)
				gridStream.skip(gridOffsets[grid]);

			// Header: one skipped byte, tileWidth, tileHeight, stage width as 2 little-endian
			// bytes, another skipped byte, then grid width and height as 2 little-endian bytes
			// each.
			gridStream.skip(1);

			tileWidth = readByte(gridStream);
			tileHeight = readByte(gridStream);

			// The low byte is masked, then the high byte is shifted 8 up, so bytes 0x40 and 0x01
			// give 320.
			stageWidths[grid] = readByte(gridStream) & 0xFF;
			stageWidths[grid] |= (readByte(gridStream) & 0xFF) << 8;

			gridStream.skip(1);
			gridWidths[grid] = readByte(gridStream) & 0xFF;
			gridWidths[grid] |= (readByte(gridStream) & 0xFF) << 8;

			gridHeights[grid] = readByte(gridStream) & 0xFF;
			gridHeights[grid] |= (readByte(gridStream) & 0xFF) << 8;
			// Fixed at 32: tile t is taken from column t % 32 and row t / 32 of the tileset.
			tilesPerRow = 1 << 5;
			// grid 3 stores two bytes per tile
			byte[] gridData = new byte[gridHeights[grid]
					* gridWidths[grid]
					* (grid == 3 ? 2 : 1)];
			// Throws EOFException when the file holds fewer bytes than the header promises;
			// loadLevel passes the exception on to its caller.
			new DataInputStream(gridStream).readFully(gridData);

			// Cells are stored row by row; each is 0 to 255, or 0 to 65535 for grid 3.
			grids[grid] = new short[gridHeights[grid]][gridWidths[grid]];
			int index = 0;

			for (int y = 0; y < gridHeights[grid]; y++) {
				for (int x = 0; x < gridWidths[grid]; x++) {
					if (grid == 3) {
						grids[grid][y][x] = (short) ((gridData[index] & 0xFF) | (gridData[index + 1] & 0xFF) << 8);
						index += 2;
					} else {
						grids[grid][y][x] = (short) (gridData[index] & 0xFF);
						index++;
					}
				}
			}

			// Closed only after the whole grid has been read.
			gridStream.close();

		}

		if (gridLoaded) {
			// sections[0] is a section index, and tileGroup turns it into a grid index. The
			// same index selects tileset, size and grid below.
			final int group = tileGroup[sections[0]];
			// The tileset image must already be loaded in images, which is why loadLevel loads the
			// stage image set first.
			tilesetImage = tilesetImages[group];
			// errorText is overwritten with the tileset index here, and " is null" is added when
			// that image is missing.
			errorText = tilesetImage + "";
			gridColumns = gridWidths[group];
			gridRows = gridHeights[group];
			activeGrid = grids[group];

			// draw level in back
			Graphics graphics = backgroundBuffer.getGraphics();
			Image currentTiles = images[tilesetImage];
			if (currentTiles == null) {
				errorText += " is null";
			}
			// Tile rows per 128-pixel screen: tileHeight 16 gives 8.
			int rowsPerScreen = 128 / tileHeight;
			for (int y = 0; y < rowsPerScreen; y++) {
				// A group's sections are stacked upward from the bottom of its grid. With 24 rows,
				// 8 per screen and section equal to groupBase, rows 16 to 23 are drawn; the next
				// section draws rows 8 to 15.
				int row = (y + gridRows - ((sections[0]
						- groupBase[group] + 1) * rowsPerScreen));

				for (int x = 0; x < gridColumns; x++) {
					graphics.setClip(x * tileWidth, y * tileHeight,
							tileWidth, tileHeight);

					short tile = activeGrid[row][x];

					// The whole tileset is drawn shifted by the tile's position in it, so the clip
					// shows only that tile. Tile 35 with tileWidth 16 comes from column 3 and row
					// 1.
					int srcX = tile % tilesPerRow * tileWidth;
					int srcY = tile / tilesPerRow * tileHeight;

					graphics.drawImage(currentTiles, x * tileWidth
							- srcX, y * tileHeight - srcY, 0);
				}

			}
		}

	}

	/**
	 * Records the raw code and sets its bit. On the menu screens it also feeds the game action of
	 * the key into inputHistory and tests the sequence.
	 */
	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		keyFlags |= keyToFlag(keyCode);
		if (gameState == 5) {
			pushInput(this.getGameAction(keyCode));
			checkCheatCode();
		}
	}

	/**
	 * Repeats add bits, except for 0x10. updateKeys clears 0x10 each frame, so adding it again
	 * here would count a held soft key as new presses.
	 */
	public void keyRepeated(int keyCode) {
		if (keyToFlag(keyCode) != 0x10) {
			keyFlags |= keyToFlag(keyCode);
		}
	}

	/**
	 * Clears the bit, so the next updateKeys reports a release.
	 */
	public void keyReleased(int keyCode) {

		keyFlags &= ~keyToFlag(keyCode);
	}

	/**
	 * One bit per key, and unknown keys give 0, so they change nothing. -5 and ±20 share a bit,
	 * and softKeyMode swaps the two soft keys.
	 */
	private long keyToFlag(int key) {
		int flag = 0;

		// The number keys map to their own bits; movement reads 1-4-7 as left, 3-6-9 as right,
		// 1-2-3 as up and 7-8-9 as down, and key 5 fires.
		switch (key) {
		case -20:
		case 20:
			flag = 0x100000;
			break;
		case Canvas.KEY_NUM1:
			flag = 0x100;
			break;
		case Canvas.KEY_NUM2:
			flag = 0x200;
			break;
		case Canvas.KEY_NUM3:
			flag = 0x400;
			break;
		case Canvas.KEY_NUM4:
			flag = 0x800;
			break;
		case Canvas.KEY_NUM5:
			flag = 0x1000;
			break;
		case Canvas.KEY_NUM6:
			flag = 0x2000;
			break;
		case Canvas.KEY_NUM7:
			flag = 0x4000;
			break;
		case Canvas.KEY_NUM8:
			flag = 0x8000;
			break;
		case Canvas.KEY_NUM9:
			flag = 0x10000;
			break;
		case Canvas.KEY_NUM0:
			flag = 0x20000;
			break;
		case Canvas.KEY_STAR:
			flag = 0x40000;
			break;
		case Canvas.KEY_POUND:
			flag = 0x80000;
			break;

		// soft keys can be swapped
		case -7:
			if (softKeyMode == 0)
				flag = 0x10;
			else
				flag = 0x20;
			break;

		case -6:
			if (softKeyMode == 0)
				flag = 0x20;
			else
				flag = 0x10;
			break;
		case -5:
			flag = 0x100000;
			break;
		// Key codes -1 to -4 take the low four bits, which the game reads as up, down, left and
		// right; -5 joins 5 as a fire key.
		case -1:
			flag = 0x1;
			break;
		case -2:
			flag = 0x2;
			break;
		case -3:
			flag = 0x4;
			break;
		case -4:
			flag = 0x8;
			break;
		}

		return flag;
	}

	/**
	 * Called once per frame before any screen reads keys. Example: holding key 5 since last frame
	 * leaves 0x1000 in keysDown and nothing in keysPressed.
	 */
	public static void updateKeys() {
		keysPrevious = keysDown;
		// edges relative to the previous frame
		keysPressed = ~keysDown & keyFlags;
		keysReleased = keysDown & ~keyFlags;
		keysDown = keyFlags;
		// After one frame the 0x10 bit is cleared, so the soft key shows as pressed for exactly
		// one frame even while held.
		keyFlags &= ~0x10;
	}

	/**
	 * Draws a cell of images[imageNumber]; exceptions such as a null image or bad index are
	 * printed and the cell is skipped.
	 */
	public static void drawSprite(Graphics g, int imageNumber, int x, int y,
			int clipX, int clipY, int width, int height) {
		try {

			drawImageClipped(g, images[imageNumber], x, y, clipX, clipY, width,
					height);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the width by height cell at (clipX, clipY) of im at (x, y) by placing the whole image
	 * shifted and clipping. The clip is left set afterwards.
	 */
	public static void drawImageClipped(Graphics g, Image im, int x, int y,
			int clipX, int clipY, int width, int height) {
		if (gameState == 5) {
			// In state 5 both the clip and the image are shifted down by menuShiftY.
			g.setClip(x, y + menuShiftY, width, height);
			g.drawImage(im, x - clipX, y - clipY + menuShiftY, 0);
		} else {
			g.setClip(x, y, width, height);

			g.drawImage(im, x - clipX, y - clipY, 0);
		}

	}

	/**
	 * Draws text with one of two bitmap fonts: type 0 is fixed-width digits, type 1 is a
	 * proportional font with separate accented glyphs. Other types draw nothing.
	 */
	public static void drawSymbolText(Graphics g, String text, int x, int y,
			int type) {
		if (accentFontImage == null) {
			try {
				accentFontImage = Image.createImage("/Typo_siberian_2.png");
			} catch (Exception e) {
			}
		}

		int currentX = x;

		for (int i = 0; i < text.length(); i++) {
			int currentChar = text.charAt(i);
			if (type == 0) {
				// Type 0 clamps each character to a digit and places it at x + 8 * i; the digit
				// picks an 8x8 cell at row digit * 8.
				currentChar = clamp(currentChar, '0', '9') - '0';
				drawSprite(g, fontImages[type], x + (i << 3), y, 0, currentChar
						<< 3, 8, 8);
			} else if (type == 1) {
				// accented letters come from the separate font image
				if (!(currentChar == 'ñ' || currentChar == '¡' ||
						currentChar == 'É' || currentChar == 'ß' ||
						currentChar == 'à' || currentChar == 'ä' ||
						currentChar == 'è' || currentChar == 'é' ||
						currentChar == 'ê' || currentChar == 'í' ||
						currentChar == 'ñ' || currentChar == 'ó' ||
						currentChar == 'û' || currentChar == 'ü' ||
						currentChar == '¿')) {
					// Type 1 glyphs start at code 32. 'A' becomes 33, which falls in the second
					// 24-glyph column at x 8 and y 33 * 12 - 288 = 108.
					currentChar -= 32;

					// The font image has four columns of 24 glyphs, each 8 wide and 12 tall.
					if (currentChar < 24) {
						drawSprite(g, fontImages[type], currentX, y, 0, currentChar * 12, 8,
								12);
					} else if (currentChar < 48) {
						drawSprite(g, fontImages[type], currentX, y, 8, (currentChar * 12)
								- 288, 8, 12);
					} else if (currentChar < 72) {
						drawSprite(g, fontImages[type], currentX, y, 16, (currentChar * 12)
								- 576, 8, 12);
					} else {
						drawSprite(g, fontImages[type], currentX, y, 24, (currentChar * 12)
								- 864, 8, 12);
					}
					// The advance width comes per glyph from charWidths.
					currentX += charWidths[currentChar];

				} else {
					switch (text.charAt(i)) {
						case 'É':
							// Accented glyphs are 8x15 and drawn 3 px higher to fit the taller
							// records.
							drawImageClipped(g, accentFontImage, currentX, y - 3, 8, 0, 8, 15);
							currentX += 7;
							break;
						case 'ñ':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 8, 30, 8, 15);
							currentX += 7;
							break;
						case 'à':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 24, 0, 8, 15);
							currentX += 7;
							break;
						case 'é':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 16, 15, 8, 15);
							currentX += 7;
							break;
						case 'í':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 0, 30, 8, 15);
							currentX += 4;
							break;
						case 'ó':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 16, 30, 8, 15);
							currentX += 7;
							break;
						case 'ä':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 0, 15, 8, 15);
							currentX += 7;
							break;
						case 'ê':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 24, 15, 8, 15);
							currentX += 7;
							break;
						case 'ü':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 0, 45, 8, 15);
							currentX += 7;
							break;
						case 'û':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 24, 30, 8, 15);
							currentX += 7;
							break;
						case 'è':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 8, 15, 8, 15);
							currentX += 7;
							break;
						case '¡':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 0, 0, 8, 15);
							currentX += 3;
							break;
						case '¿':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 16, 45, 8, 15);
							currentX += 7;
							break;
						case 'ß':
							drawImageClipped(g, accentFontImage, currentX, y - 3, 16, 0, 8, 15);
							currentX += 7;
							break;
					}
				}
			}
		}
	}

	/**
	 * Draws capital text with the menu font. Orientation 0 reads glyphs from the top rows of the
	 * image; orientation 1 reads the copy 42 pixels lower, which the menus use for the selected
	 * item.
	 */
	public static void drawMenuText(Graphics g, String text, int x, int y,
			int orientation) {
		if (menuFontImage == null) {
			try {
				menuFontImage = Image.createImage("/font_menu.png");
			} catch (Exception e) {
			}
		}

		int length = text.length();
		length--;
		int currentX = x;
		int xOffset = 0;
		// Right edge for orientation 1, so both orientations start at x for the same text.
		int widthText = x + menuTextWidth(text);
		for (int i = 0; i < text.length(); i++) {
			// orientation 1 draws from the right edge, walking the text backwards
			int currentChar = text.charAt(i);
			int currentChar1 = text.charAt(length);

			// Letters map to glyph index code - 'A', with X, Y, Z, space, '.' and a few accented
			// capitals sent to their own entries.
			if (currentChar == '.') {
				currentChar = 25;
			} else if (currentChar == 'Á') {
				currentChar = 31 - 1;
			} else if (currentChar == '¦') {
				currentChar = 40 - 6;
			} else if (currentChar == 'É') {
				currentChar = 27 - 1;
			} else if (currentChar == 'Ô') {
				currentChar = 28 - 1;
			} else if (currentChar == 'Ú') {
				currentChar = 29 - 1;
			} else if (currentChar == 'Ü') {
				currentChar = 30 - 1;
			} else if (currentChar == ' ') {
				currentChar = 24;
			} else if (currentChar == '¡') {
				currentChar = 32 - 1;
			} else if (currentChar == 'X') {
				currentChar = 33 - 1;
			} else if (currentChar == 'Y') {
				currentChar = 34 - 1;
			} else if (currentChar == '[') {
				currentChar = 35 - 1;
			} else if (currentChar == 'Z') {
				currentChar = 24 - 1;
			} else {
				currentChar -= 'A';
			}

			// The lookup for the character taken from the end, used by orientation 1; it also
			// accepts ']', '@' and '_'.
			if (currentChar1 == '.') {
				currentChar1 = 25;
			} else if (currentChar1 == '¡' || currentChar1 == ']') {
				currentChar1 = 32 - 1;
			} else if (currentChar1 == '@') {
				currentChar1 = 35 - 1;
			} else if (currentChar1 == 'Á' || currentChar1 == '_') {
				currentChar1 = 31 - 1;
			} else if (currentChar1 == 'É') {
				currentChar1 = 27 - 1;
			} else if (currentChar1 == 'Ô') {
				currentChar1 = 28 - 1;
			} else if (currentChar1 == 'Ú') {
				currentChar1 = 29 - 1;
			} else if (currentChar1 == 'Ü') {
				currentChar1 = 30 - 1;
			} else if (currentChar1 == ' ') {
				currentChar1 = 24;
			} else if (currentChar1 == 'X') {
				currentChar1 = 33 - 1;
			} else if (currentChar1 == 'Y') {
				currentChar1 = 34 - 1;
			} else if (currentChar1 == '[') {
				currentChar1 = 35 - 1;
			} else if (currentChar1 == 'Z') {
				currentChar1 = 24 - 1;
			} else {
				currentChar1 -= 'A';
			}

			// Any index outside 0 to 34 falls back to entry 10.
			if (currentChar1 < 0 || currentChar1 >= 35)
				currentChar1 = 10;
			if (currentChar < 0 || currentChar >= 35)
				currentChar = 10;
			{
				try {
					if (orientation == 0) {
						// fontGlyphs holds 4 bytes per glyph: x, y, width, height.
						byte spriteX = fontGlyphs[currentChar << 2];
						byte spriteY = fontGlyphs[(currentChar << 2) + 1];
						byte spriteW = fontGlyphs[(currentChar << 2) + 2];
						byte spriteH = fontGlyphs[(currentChar << 2) + 3];

						drawImageClipped(g, menuFontImage, currentX, y, spriteX,
								spriteY, spriteW, spriteH);
						currentX += (fontGlyphs[(currentChar << 2) + 2] - 2);
					} else if (orientation == 1) {

						// The rightmost glyph takes its full width and the others overlap by 2 px.
						// The right edge is x + menuTextWidth(text).
						if (length == text.length() - 1)
							widthText -= fontGlyphs[(currentChar1 << 2) + 2];
						else
							widthText -= fontGlyphs[(currentChar1 << 2) + 2] - 2;
						byte spriteX = fontGlyphs[currentChar1 << 2];
						// The 42-pixel offset picks the second set of glyphs for orientation 1.
						int spriteY = fontGlyphs[(currentChar1 << 2) + 1] + 42;
						byte spriteW = fontGlyphs[(currentChar1 << 2) + 2];
						byte spriteH = fontGlyphs[(currentChar1 << 2) + 3];

						drawImageClipped(g, menuFontImage, widthText, y, spriteX,
								spriteY, spriteW, spriteH);
					}
				} catch (Exception e) {
				}
			}

			length--;
		}
	}

	/**
	 * Draws text in the large typo font, using largeFontGlyphs for each glyph rectangle. yPos is
	 * used directly.
	 */
	public static void drawTypoText(Graphics g, String text, int xPos,
			int yPos, int imageNumber) {

		if (typoImage == null) {
			try {
				typoImage = Image.createImage("/typo.png");
			} catch (Exception e) {
			}
		}

		int currentX = xPos;
		int currentY = 0;
		for (int i = 0; i < text.length(); i++) {
			int currentChar = text.charAt(i);

			// Space, '!', '\'' and '-' take entries 0 to 3, 'Á' takes 31 and '.' 32. Other codes
			// below 65 lose 45, so '1' gives 4; codes from 65 lose 55, so 'A' gives 10.
			if (currentChar < 65 || currentChar == 193) {
				if (currentChar == 32) {
					currentChar = 0;
				} else if (currentChar == 33) {
					currentChar = 1;
				} else if (currentChar == 39) {
					currentChar = 2;
				} else if (currentChar == 45) {
					currentChar = 3;
				} else if (currentChar == 193) {
					currentChar = -31 + 62;
				} else if (currentChar == 46) {
					currentChar = 32;
				} else {
					currentChar -= 45;
				}
			} else {
				currentChar -= 55;
			}
			// imageNumber 1 moves letters 28 entries along in largeFontGlyphs. Space and '.' keep the
			// shared entries.
			if (imageNumber == 1) {
				if (text.charAt(i) == '.' || text.charAt(i) == ' ') {
				} else {
					currentChar = text.charAt(i) - 55 + 28;
				}
				if (text.charAt(i) == ' ') {
					currentChar = 0;
				} else if (text.charAt(i) == '.') {
					currentChar = 32;
				}
			}

			int spriteX = largeFontGlyphs[(currentChar << 2)];
			int spriteY = largeFontGlyphs[(currentChar << 2) + 1];
			int spriteW = largeFontGlyphs[(currentChar << 2) + 2];
			int spriteH = largeFontGlyphs[(currentChar << 2) + 3];

			drawImageClipped(g, typoImage, currentX, yPos, spriteX, spriteY,
					spriteW, spriteH);
			// Glyphs overlap by 2 pixels: a 9-pixel glyph advances 7.
			currentX += (largeFontGlyphs[(currentChar << 2) + 2] - 2);

		}
	}

	/**
	 * Loads the level for stage: prepares the pools and layers, reads the level's sections and
	 * records, loads the stage images, draws the first screen through loadGrid and resets the
	 * level counters. The loading page calls it on its first frame, and exceptions go back to that
	 * caller.
	 */
	public void loadLevel() throws Exception {
		loadFirstFrame = true;
		loadPercent = 0;
		loadStage = 0;
		briefingGcDone = false;

		// Pools are built the first time only; every slot is a ready GameObject, so acquireSprite
		// never allocates.
		if (spritePools == null) {
			spritePools = new GameObject[poolSizes.length][];
			for (int i = 0; i < poolSizes.length; i++)
			{
				// Yielding between allocations lets the other threads, such as the sound loader,
				// run during this long loop.
				Thread.yield();
				spritePools[i] = new GameObject[poolSizes[i]];
				for (int j = 0; j < poolSizes[i]; j++)
				{
					Thread.yield();
					spritePools[i][j] = new GameObject();
				}
			}
			poolUsed = new short[poolSizes.length];

			// Nine drawing rows of 50 slots each.
			layers = new GameObject[9][];
			for (int i = 0; i < 9; i++) {
				layers[i] = new GameObject[50];
			}

			layerCounts = new byte[9];

			// Pool 3 has one slot, so spawnPlayer claims this same object.
			player = spritePools[3][0];

			spawnPlayer(3);

		} else {
			// On later loads every pool but the player's is emptied by setting the free flags and
			// the counts directly, without releaseSprite.
			for (int i = 0; i < poolSizes.length; i++) {
				if (i != 3) {
					poolUsed[i] = 0;
					for (int j = 0; j < poolSizes[i]; j++) {
						spritePools[i][j].free = true;
					}
				}
			}
			for (int i = 0; i < 9; i++) {
				layerCounts[i] = 0;
				for (int j = 0; j < layers[i].length; j++) {
					layers[i][j] = null;
				}
			}

			// The layers were cleared above, so the player is registered again in its row.
			registerSprite(player);
		}

		InputStream levelStream = this.getClass().getResourceAsStream(levelFilePath);
		// File layout is a short level count, then for each level: a short N, N shorts, a short M,
		// and M records of 17 shorts. Levels before stage are read only to move past them.
		levelCount = readShort(levelStream);
		int currentOffset = 0;
		currentOffset += 2;

		// skip the levels before the current one, then read its records
		for (int j = 0; j <= stage; j++) {
			// Number of sections of this level, each a short that names a grid section.
			sectionCount = readShort(levelStream);
			currentOffset += 2;

			for (int i = 0; i < sectionCount; i++) {
				// Overwritten for every level walked, so only the current level's values remain. N
				// must fit in maxSections.
				sections[i] = readShort(levelStream);
				currentOffset += 2;
			}

			// Number of records of this level, each 17 shorts long.
			recordCount = readShort(levelStream);
			currentOffset += 2;

			int recordOffset = 0;
			if (j == stage) {

				// each record holds 17 shorts; the first one is skipped
				byte[] buffer = new byte[recordCount * 17 * 2];
				// The whole record block of the current level is read in one call before it is
				// decoded.
				new DataInputStream(levelStream).readFully(buffer);

				for (int g = 0; g < recordCount; g++) {
					// The first short of each record is skipped, so field 0 in records is the
					// second short in the file.
					recordOffset += 2;
					currentOffset += 2;

					for (int field = 0; field < 16; field++) {
						records[g][field] = (short) (buffer[recordOffset] & 0xFF
								| buffer[recordOffset + 1] << 8);

						// In levels whose stageLabels entry starts with 4, field 6 values of 64 or
						// more are shifted by 8. For example, 70 becomes 78.
						if (stageLabels[stage][0] == 4 && field == 6 && records[g][field] >= 64) {
							records[g][field] = (short) ((buffer[recordOffset] & 0xFF
									| buffer[recordOffset + 1] << 8) + 8);
						}

						recordOffset += 2;
						currentOffset += 2;
					}
				}
			} else {
				// Earlier levels' records are skipped as a block of recordCount * 34 bytes.
				levelStream.skip(recordCount * 17 * 2);
				currentOffset += recordCount * 17 * 2;
			}
		}
		levelStream.close();
		// Asks the platform to reclaim memory before the stage images are decoded.
		System.gc();
		int totalTasks = stageImageSets[stage].length;

		for (int i = 0; i < stageImageSets[stage].length; i++) {
			loadOrUnloadImage(stageImageSets[stage][i], 0);
			// Progress through the image list: with 18 images, the tenth call reports 100 * 9 / 18
			// = 50.
			loadPercent = 100 * i / totalTasks;
		}
		loadPercent = 100;

		// Must run after the level data is parsed, because it reads sections[0]. It must also
		// run after the images load, since it draws images[tilesetImage].
		loadGrid();

		// Positions of the first and last records with event 200 set the briefing span used to
		// pace the lines.
		briefingSpan = 0;
		int firstBriefing = -1;
		int lastBriefing = -1;
		for (int i = 0; i < recordCount; i++) {
			if (records[i][2] == 200) {
				if (firstBriefing == -1) {
					firstBriefing = i;
				}
				lastBriefing = i;
			}
		}

		// Records with field 2 equal to 200 mark the span. Field 0 counts units of 128 and field 1
		// the remainder: first (2,10) and last (5,40) give 3*128+30 = 414. With no such record
		// briefingSpan stays 0.
		if (firstBriefing != -1 && lastBriefing != -1)
			briefingSpan = (records[lastBriefing][0] - records[firstBriefing][0])
					* 128 + records[lastBriefing][1]
					- records[firstBriefing][1];

		// Start of the level: record cursor, segments, scroll and counters all return to 0, and
		// the player goes to phase 0 for a full reset on the next tick.
		nextRecord = 0;
		segment = 0;
		previousSegment = 0;
		firstSection = sections[0x0];
		scrollPos = 0;
		scrollPixel = 0;
		scrollStep = 0;
		helperCount = 0;
		briefingScroll = 0;
		briefingLine = 0;
		helpersActive = false;
		hits = 0;
		bombTimer = 0;
		player.phase = 0;
		showBriefing = false;
		showStageTitle = false;
		active = true;
		enemiesSpawned = 0;
		shotDown = 0;
		medals = 0;
		// Level 4 always starts with autoFire off, whatever autoFireOn holds.
		if (stage == 4) {
			autoFire = false;
		} else {
			autoFire = autoFireOn;
		}
		// difficulty plus 1 or 2, modulo 3; at difficulty 1 it is 2 or 0.
		menuCount = ((difficulty + randomRange(1, 2)) % 3);
		currentStage = stage;
		// Stages 0 to 2 each spawn a copy of one level record at x -200, outside the field. The
		// update routines for those ids clear releaseOffscreen until moverSpawned,
		// hoverBossSpawned or steeredSpawned is set, so the copy stays in its pool until the
		// level's own trigger spawns that kind.
		short data[] = new short[16];
		if (stage == 0) {
			System.arraycopy(records[21], 0, data, 0, data.length);
			data[3] = 1;
			data[6] = -200;
			data[8] = 0;
			spawnFromTemplate(10100, data);
		}
		if (stage == 1) {
			System.arraycopy(records[53], 0, data, 0, data.length);
			data[6] = -200;
			data[7] = 200;
			data[8] = 0;
			data[9] = 0;
			spawnFromTemplate(10200, data);
		}
		if (stage == 2) {
			System.arraycopy(records[20], 0, data, 0, data.length);
			data[6] = -200;
			data[7] = 200;
			data[8] = 0;
			spawnFromTemplate(400, data);
		}

		// The spawned flags are cleared after the copies above are made, so each level's triggers
		// must set them again.
		steeredSpawned = false;
		hoverBossSpawned = false;
		moverSpawned = false;
		currentEntity = null;
	}


	/**
	 * Draws value as five digits with leading zeros using the score image; each digit advances by
	 * its width plus 1.
	 */
	public static void drawScore(Graphics g, int value, int x, int y) {
		if (scoreImage == null)
			try {
				scoreImage = Image.createImage("/score.png");
			} catch (Exception ignore) {
			}
		int[] digit = { 0, 0, 0, 0, 0 };
		int index = 4;
		int drawX = x;
		// split the value into five digits, right-aligned
		while (value != 0) {
			digit[index] = value % 10;
			value /= 10;
			index--;
		}
		// Value 1234 gives digits 0, 1, 2, 3, 4, and the row is 9 + 5 + 9 + 9 + 9 = 41 pixels
		// wide.
		for (int i1 = 0; i1 <= 4; i1++) {
			// scoreGlyphs holds four bytes per digit: source x, source y, width and height.
			byte srcX = scoreGlyphs[digit[i1] * 4];
			byte srcY = scoreGlyphs[digit[i1] * 4 + 1];
			byte width = scoreGlyphs[digit[i1] * 4 + 2];
			byte height = scoreGlyphs[digit[i1] * 4 + 3];
			drawImageClipped(g, scoreImage, drawX, y, srcX, srcY, width, height);
			drawX = drawX + scoreGlyphs[digit[i1] * 4 + 2] + 1;
		}

	}

	/**
	 * Width of text drawn by drawMenuText: glyph widths summed, minus the 2-pixel overlap between
	 * neighbours. "AB" gives 8 + 8 - 2 = 14.
	 */
	public static int menuTextWidth(String text) {
		int length = text.length();
		int result = 0;
		for (int j = 0; j < length; j++) {
			int glyphIndex = text.charAt(j);
			if (glyphIndex == 46)
				glyphIndex = 25;
			else if (glyphIndex == 201)
				glyphIndex = 26;
			else if (glyphIndex == 212)
				glyphIndex = 27;
			else if (glyphIndex == 218)
				glyphIndex = 28;
			else if (glyphIndex == 220)
				glyphIndex = 29;
			else if (glyphIndex == 32)
				glyphIndex = 24;
			else if (glyphIndex == 90)
				glyphIndex = 23;
			else
				glyphIndex -= 65;
			result += fontGlyphs[glyphIndex * 4 + 2];
		}
		// An empty string gives 0 - 2 * (-1) = 2.
		return result - 2 * (length - 1);
	}

	/**
	 * Frame loop of the game thread: pauses play after long gaps, throttles to framesPerSecond,
	 * requests a repaint each time, then ends the application once running is 0.
	 */
	public void run() {
		long frameStart = 0L;
		long lastRepaint = 0L;
		int lastState = -1;
		int lastMenuState = -1;
		do {
			if (running == 0)
				break;
			// A gap of more than a second between iterations while in state 1 moves the game to
			// state 6 through pauseGame.
			if (System.currentTimeMillis() - lastDrawTime > 1000L && gameState == 1)
				pauseGame();
			lastDrawTime = System.currentTimeMillis();
			try {
				// throttle to the frame rate only while state and menu stay unchanged
				if (lastState == gameState && lastMenuState == menuState) {
					// Sleeps for what remains of the frame: at 13 fps the target is 76 ms, so a 30
					// ms frame sleeps 46 ms. A changed state skips the sleep so the new screen
					// shows at once.
					long delay = 1000 / framesPerSecond - (System.currentTimeMillis() - frameStart);
					if (delay > 0L)
						Thread.sleep(delay);
				}
				frameStart = System.currentTimeMillis();
				lastState = gameState;
				lastMenuState = menuState;
			} catch (Exception exception) {
			}
			// repaint only queues a paint; paint runs on the platform's UI thread.
			repaint();
			// Time since the previous repaint request, read by the turret and part code.
			frameTime = System.currentTimeMillis() - lastRepaint;
			lastRepaint = System.currentTimeMillis();
			// The death flash ends one second after it started.
			if (lastRepaint - hitFlashStart > 1000L && hitFlash)
				hitFlash = false;
		} while (true);
		// Reached only when running is 0.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();

	}

	/**
	 * Stops the music. From play it opens the pause menu with the cursor on 0 and clears every key
	 * state, so keys held during play do not act on the menu.
	 */
	public void pauseGame() {
		stopSound();
		if (gameState == 1) {
			gameState = 6;
			menuCursor = 0;
			hits = 2;
			// All key state is zeroed, including the live keyFlags.
			keysPrevious = 0L;
			keysPressed = 0L;
			keysReleased = 0L;
			keysDown = 0L;
			keyFlags = 0;
		}
		if ((gameState == 5 && menuState == 5) || gameState == 9)
			endPending = true;
	}

	/**
	 * Uniform enough integer in min to max inclusive: the absolute value of a random int modulo
	 * the span, plus min. randomRange(-24, 24) gives val % 49 - 24.
	 */
	public static int randomRange(int min, int max) {
		int val = random.nextInt();
		if (val < 0)
			val = -val;
		return val % (max - min + 1) + min;
	}

	/**
	 * Maps a value to a table index: 0 for positive, 1 for zero, 2 for negative; 1 - sign gives
	 * +1, 0 or -1.
	 */
	public static int sign(int value) {
		return value > 0 ? 0 : (value == 0 ? 1 : 2);
	}

	/**
	 * Limits value to min to max.
	 */
	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	/**
	 * Returns the index 0 to 7 into directionOffsets nearest to (dx, dy), where 0 is up, 2 right,
	 * 4 down and 6 left. dx 10, dy 10 gives 3, the down-right step.
	 */
	public static byte directionOf(int dx, int dy) {
		byte direction;
		if (dx == 0) {
			direction = 0;
		} else {
			// Slope in eighths: 19 or more counts as vertical, 3 to 18 as diagonal, less as
			// horizontal.
			int ratio = Math.abs(dy) * 8 / Math.abs(dx);
			if (ratio >= 19)
				direction = 0;
			else if (ratio >= 3)
				direction = 1;
			else
				direction = 2;
		}
		// The sign of each axis then mirrors the first-quadrant result into the right octant.
		int xSign = 1 - sign(dx);
		int ySign = 1 - sign(dy);
		if (xSign < 0)
			if (ySign > 0)
				direction += 4;
			else
				direction = (byte) ((8 - direction) % 8);
		else if (ySign > 0)
			direction = (byte) (4 - direction);
		return direction;
	}

	/**
	 * Boxes are centred on (x, y) with half-extents width and height; touching
	 * edges count as a hit.
	 */
	public static boolean collides(GameObject a, GameObject b) {
		return a.y + a.halfHeight >= b.y - b.halfHeight
				&& b.y + b.halfHeight >= a.y - a.halfHeight
				&& a.x + a.halfWidth >= b.x - b.halfWidth
				&& b.x + b.halfWidth >= a.x - a.halfWidth;
	}

	/**
	 * True when the centres are within 20 pixels horizontally and 23 vertically; icebergs use it
	 * to bump each other.
	 */
	public static boolean nearby(GameObject a, GameObject b) {
		int ax = a.x - b.x;
		int ay = a.y - b.y;
		if (ax < 0)
			ax = -ax;
		if (ay < 0)
			ay = -ay;
		return ax <= 20 && ay <= 23;
	}

	/**
	 * One world step of play: scrolls, consumes due level records, then runs every update routine
	 * in a fixed order. paintFrame calls it once or twice per frame.
	 */
	public void updateLevel() {
		// 0x40000 is key star.
		if (cheatMatched && (keysDown & 0x40000L) != 0L)
			player.phase = 2;

		// scrollPos is kept in eighths of a pixel, and scrollStep is the number of whole pixels
		// advanced this tick.
		scrollPixel = scrollPos >> 3;
		if (records[nextRecord][2] == 100)
			scrollPos += scrollSpeed;
		else
			scrollPos += scrollSpeed;
		scrollStep = (scrollPos >> 3) - scrollPixel;

		// Past 128 pixels the position wraps by 1024 eighths and segment counts one more
		// segment, while previousSegment keeps the previous one.
		if (scrollPos >> 3 > 128) {
			scrollPos -= 1024;
			previousSegment = segment;
			++segment;
		}

		// A record is due once the scroll reaches its segment and pixel, or has passed its
		// segment. Only one record is consumed per tick, so records due together are spread over
		// several ticks.
		if (nextRecord < recordCount
				&& ((segment == records[nextRecord][0] && scrollPos >> 3 >= records[nextRecord][1]) || (segment > records[nextRecord][0]))) {
			// Field 5 is health; multiplying by 16 turns 4 into 64. It changes the record itself,
			// and only loadLevel rereads it from the file.
			records[nextRecord][5] *= 16;
			// Records with events below 100 become timed triggers in pool 7; runTriggers fires
			// them later in this same step.
			if (records[nextRecord][2] < 100) {
				spawnTrigger(records[nextRecord]);
			} else {
				// special records, notably 100 and 101 for scrollSpeed changes
				switch (records[nextRecord][2]) {
				// Event 100 sets scrollSpeed to field 9, and event 101 adds field 9 to it.
				case 100:
					scrollSpeed = records[nextRecord][9];
					break;
				case 101:
					scrollSpeed += records[nextRecord][9];
					break;
				case 110:
					// These are stored one higher than the cell value; updatePlayer compares
					// player.delay against hitsAllowed[difficulty].
					hitsAllowed[0] = (short) (records[nextRecord][10] + 1);
					hitsAllowed[1] = (short) (records[nextRecord][11] + 1);
					hitsAllowed[2] = (short) (records[nextRecord][12] + 1);
					break;
				case 120:
					dropThresholds[0] = records[nextRecord][10];
					dropThresholds[1] = records[nextRecord][11];
					dropThresholds[2] = records[nextRecord][12];
					dropThresholds[3] = records[nextRecord][13];
					dropThresholds[4] = records[nextRecord][14];
					break;
				// Events 200 and 201 toggle the briefing text and the stage title, so they come in
				// pairs that turn them on and then off.
				case 200:
					showBriefing = !showBriefing;
					break;
				case 201:
					showStageTitle = !showStageTitle;
					break;
				// Event 999 ends the stage once the player is in normal play; otherwise the cursor
				// stays on this record and it is tried again next tick.
				case 999:
					if (player.phase == 1)
						player.phase = 2;
					else
						--nextRecord;
					break;
				default:
					break;
				}
			}
			++nextRecord;
			// From the 44th record of stage 3 on, shots stop pushing icebergs.
			if (stage == 3 && nextRecord == 44)
				canFire = false;
		}
		// Order matters: the player moves first, shots move before enemies test them, and enemies
		// run before bullets and items.
		updatePlayer();
		updateHelpers();
		updatePlayerShots();
		runTriggers();
		updateEnemies();
		updateExplosions();
		updateEnemyBullets();
		updateItems();

		if (currentEntity != null) {
			currentEntity.x = -200;
			currentEntity.y = 200;
			currentEntity.speedX = 0;
		}
	}

	/**
	 * Runs the player's phase: 0 to 7 reset and respawn, 1 normal play, 2 the stage-clear flight,
	 * 3 the glide during a boss ending, 4 death, 5 re-entry. It then updates the tilt frame and
	 * counts down bombTimer.
	 */
	public void updatePlayer() {
		// Bit 0x10 is the soft key shown as the menu button during play; pressing it opens the
		// pause menu.
		if ((keysPressed & 0x10L) != 0L) {
			gameState = 6;
			menuCursor = 0;
			hits = 2;
		}
		// Pressing key pound sets lives back to 3.
		if ((keysPressed & 0x80000L) != 0L)
			lives = 3;
		// Phases 0, 6 and 7 fall through: 0 resets weapon and charge state, 6 also resets combo,
		// medals and helpers, and 7 only places the player at (64, 117) with 50 ticks of
		// protection before phase 1.
		switch (player.phase) {
		case 0:
			player.health = 3;
			coinCount = 0;
			shotDelay = 0;
			sameDirTicks = 0;
			pushX = 0;
			player.frame = 0;
			shooting = false;
			shootTicks = 0;
			chargeTicks = 0;
			beamEnergy = 0;
		case 6:
			comboCount2 = 0;
			comboTimer = 0;
			medals = 0;
			helpersActive = false;
		// Phase 5 ends in phase 7, so a respawn keeps score, medals and helpers.
		case 7:
			player.y = 117;
			player.x = 64;
			player.frame = 0;
			player.speedX = 0;
			player.speedY = 0;
			invulnerableTicks = 50;
			player.delay = 0;
			hitFlashTimer = 0;
			player.phase = 1;
			break;
		default:
			break;
		case 1:
			// While invulnerableTicks runs, imageId alternates between -1 and 5 each tick and ends at
			// 5.
			if (invulnerableTicks > 0) {
				--invulnerableTicks;
				player.delay = 0;
				if (player.imageId != -1 && invulnerableTicks != 0) {
					player.imageId = -1;
				} else {
					player.imageId = 5;
				}
			} else if (player.delay > hitsAllowed[difficulty]) {
				spawnExplosion(player.x, player.y);
				invulnerableTicks = 20;
				player.imageId = -1;
				if (hitFlashEnabled) {
					hitFlashStart = System.currentTimeMillis();
					hitFlash = true;
				}
				player.phase = 4;
				break;
			}
			// Entries whose free flag is false are the ones in use, and at most poolUsed of
			// them are processed per pool.
			if (bombTimer == 0 && bombs > 0 && (keysPressed & 0x20020L) != 0L) {
				// A bomb (key 0 or the other soft key, bits 0x20020) releases every enemy bullet
				// and player shot in use, then starts a 10-tick bombTimer and uses one bomb.
				if (soundEnabled)
					setPendingSound(6, 1);
				short limit = poolUsed[4];
				int spawned = 0;
				for (int j = 0; j < spritePools[4].length && spawned < limit; ++j) {
					if (!spritePools[4][j].free) {
						releaseSprite(spritePools[4][j]);
						++spawned;
					}
				}
				short limit2 = poolUsed[5];
				int spawned2 = 0;
				for (int k = 0; k < spritePools[5].length && spawned2 < limit2; ++k) {
					if (!spritePools[5][k].free) {
						releaseSprite(spritePools[5][k]);
						++spawned2;
					}
				}
				// While bombTimer runs, vulnerable enemies lose 16 health per tick and paintFrame
				// waves the background and may step the world twice per frame.
				bombTimer = 10;
				--bombs;
				needsRedraw = true;
			} else if (bombTimer == 0 && bombs <= 0 && (keysPressed & 0x40020L) != 0L
					&& (!holdingDown || (keysPressed & 0x40000L) == 0L) && soundEnabled) {
				setPendingSound(12, 1);
			}
			// Each tick of a bomb damages every live enemy in pool 0 and asks for an explosion at
			// a random spot.
			if (bombTimer > 0) {
				int counted = 0;
				for (int j = 0; j < spritePools[0].length && counted < poolUsed[0]; ++j) {
					if (!spritePools[0][j].free) {
						if (spritePools[0][j].vulnerable)
							spritePools[0][j].health -= 16;
						++counted;
					}
				}
				trySpawnExplosion(randomRange(0, 128), randomRange(0, 128));
			}
			// A nonzero pushX overrides the horizontal velocity and moves one step toward zero
			// per tick.
			if (pushX != 0) {
				player.speedX = pushX;
				if (pushX > 0) {
					--pushX;
				} else if (pushX < 0) {
					++pushX;
				}
			} else {
				// Holding a direction sets speed to 15 that way, or adds 15 more if already moving
				// that way; the mask bits are the keys 1, 4 and 7 and the direction bit for left.
				if ((keysDown & 0x4904L) != 0L) {
					if (player.speedX < 0) {
						player.speedX = (short) (player.speedX - 15);
					} else {
						player.speedX = -15;
					}
				} else if ((keysDown & 0x12408L) != 0L) {
					if (player.speedX > 0) {
						player.speedX = (short) (player.speedX + 15);
					} else {
						player.speedX = 15;
					}
				} else {
					player.speedX = (short) (player.speedX * 4 / 10);
				}
				if ((keysDown & 0x701L) != 0L) {
					if (player.speedY < 0) {
						player.speedY = (short) (player.speedY - 15);
					} else {
						player.speedY = -15;
					}
				} else if ((keysDown & 0x1c002L) != 0L) {
					if (player.speedY > 0) {
						player.speedY = (short) (player.speedY + 15);
					} else {
						player.speedY = 15;
					}
				} else {
					// Without a vertical key, speed decays to 40% per tick: -20, -8, -3, -1, then
					// 0.
					player.speedY = (short) (player.speedY * 4 / 10);
				}
			}
			// Each speedLimits row holds min/max x velocity, then min/max y velocity, and difficulty
			// must be 0..2; row 0 allows -19..19 and -10..15.
			player.speedX = (short) clamp(player.speedX, speedLimits[difficulty][0], speedLimits[difficulty][1]);
			player.speedY = (short) clamp(player.speedY, speedLimits[difficulty][2], speedLimits[difficulty][3]);
			shooting = false;
			// chargeTicks counts held ticks. A release after at least 4 sets beamEnergy to
			// chargeTicks, capped at 14, plus 15, giving 19..29.
			if (chargeTicks < 4 && beamEnergy == 0) {
				// chargeTicks grows only while the fire bits stay held with the same key state as
				// last frame, and drops to 0 when fire was up last frame.
				if (keysPrevious == keysDown && (keysDown & 0x101000L) != 0L)
					++chargeTicks;
				if ((keysPrevious & 0x101000L) == 0L)
					chargeTicks = 0;
				if ((keysPressed & 0x101000L) != 0L) {
					// A press gives nine ticks of shooting unless autoFire keeps it on.
					if (!autoFire)
						shootTicks = 9;
					beamFiring = true;
				}
				if (shootTicks > 0 || autoFire) {
					shooting = true;
					--shootTicks;
				}
			} else if ((keysReleased & 0x101000L) != 0L && beamEnergy == 0) {
				if (chargeTicks > 14)
					chargeTicks = 14;
				beamEnergy = chargeTicks + 15;
				beamWidth = chargeTicks;
			} else {
				shootTicks = 0;
				if (beamEnergy == 0) {
					++chargeTicks;
				}
			}
			// While shooting holds, a shot spawns every third tick: at -1 it fires and sets 1,
			// then the timer goes to 0, then to -1 again.
			if (shotDelay < 0) {
				// shotDelay goes -1, fires and becomes 1, then 0, then -1 again, so one shot every
				// third tick.
				if (shooting) {
					spawnPlayerShot(player, difficulty, weaponLevel, 0);
					shotDelay = 1;
				}
			} else {
				--shotDelay;
			}
			// Moves speed / 3 pixels, rounded: from x 64 with speedX -20, (192 - 20 + 1) / 3 = 57.
			player.x = (short) ((player.x * 3 + player.speedX + 1) / 3);
			player.y = (short) ((player.y * 3 + player.speedY + scrollStep / 3 + 1) / 3);
			// The player stays 12 pixels inside each edge of the 128x128 field.
			player.x = (short) clamp(player.x, 12, 116);
			player.y = (short) clamp(player.y, 12, 116);
			break;
		// Phase 2 flies the player to x 64 and up faster each tick; once y drops below -20 the
		// stage counts as cleared.
		case 2:
			if (clearTicks == 0) {
				if (soundEnabled)
					setPendingSound(9, 1);
			}
			++clearTicks;
			beamEnergy = 0;
			chargeTicks = 0;
			player.imageId = 5;
			// Advancing stage here means the loading page loads the next level, and this stage's
			// medals go into rankPoints.
			if (player.y < -20) {
				++stage;
				menuState = 6;
				clearCount = 0;
				gameState = 5;
				rankPoints += medals;
				break;
			}
			if (player.x < 64) {
				player.speedX += 2;
			} else if (player.x > 64) {
				player.speedX -= 2;
			} else {
				player.speedX = 0;
			}
			player.speedX = (short) clamp(player.speedX, speedLimits[0][0], speedLimits[0][1]);
			player.x = (short) ((player.x * 3 + player.speedX + 1) / 3);
			if (player.speedY > 0)
				player.speedY = -1;
			--player.speedY;
			player.y += player.speedY;
			break;
		// Phase 3 holds the player near (64, 117) during a boss ending: 3 or 4 pixels per tick
		// when far, then 1 pixel per tick.
		case 3:
			shotDelay = 0;
			hitFlashTimer = 0;
			beamEnergy = 0;
			chargeTicks = 0;
			if (Math.abs(64 - player.x) > 8) {
				if (player.x < 64) {
					player.x += 3;
				} else if (player.x > 64) {
					player.x -= 3;
				}
				player.speedX = 0;
			} else {
				if (player.x < 64) {
					++player.x;
				} else if (player.x > 64) {
					--player.x;
				}
				player.speedX = 0;
			}
			if (Math.abs(117 - player.y) > 8) {
				if (player.y < 117) {
					player.y += 4;
				} else if (player.y > 117) {
					player.y -= 4;
				}
				player.speedY = 0;
				break;
			}
			if (player.y < 117) {
				++player.y;
			} else if (player.y > 117) {
				--player.y;
			}
			player.speedY = 0;
			break;
		// Phase 4 hides the player for the 20 ticks set at death, then spends a life.
		case 4:
			chargeTicks = 0;
			beamEnergy = 0;
			if (invulnerableTicks > 0) {
				--invulnerableTicks;
				player.imageId = -1;
				break;
			}

			// lives counts the remaining respawns: at 1 the hero comes back once more, at 0 the
			// game goes to state 7.
			if (!cheatDone)
				--lives;
			// Re-entry starts below the field at y 140 in phase 5.
			if (lives >= 0) {
				player.x = 64;
				player.speedY = 24;
				player.y = 140;
				player.phase = 5;
				break;
			}
			gameState = 7;
			gameOverTicks = 0;
			if (soundEnabled)
				setPendingSound(10, 1);
			break;
		// Phase 5 rises 6 pixels per tick, blinking: from 140 the player passes 117 after four
		// ticks, at 116.
		case 5:
			chargeTicks = 0;
			beamEnergy = 0;
			if (player.y >= 117) {
				player.y -= 6;
				if (player.imageId == -1) {
					player.imageId = 5;
					break;
				}
				player.imageId = -1;
				break;
			}

			// Each respawn gives one bomb and resets the weapon to level 0.
			bombs = 1;
			needsRedraw = true;
			player.imageId = 5;
			if (weaponLevel > 0)
				weaponLevel = 0;
			player.phase = 7;
			// Returning skips the tilt and bombTimer update for this tick; phase 7 resets the
			// position next tick.
			return;
		}

		// frame is a tilt in -6..6 that follows the horizontal velocity. It stays within -2..2
		// until the same direction has held for 11 ticks, and then wraps past ±6.
		if (player.phase != 2) {
			if (player.speedX * prevHeroDx > 0) {
				sameDirTicks++;
			} else {
				sameDirTicks = 0;
			}
			prevHeroDx = player.speedX;

			if (player.speedX == 0) {
				if (player.frame > 0)
					--player.frame;
				else if (player.frame < 0)
					++player.frame;
			} else if (player.speedX < 0)
				--player.frame;
			else
				++player.frame;
			if (sameDirTicks < 11)
				player.frame = (short) clamp(player.frame, -2, 2);

			if (player.frame > 6)
				player.frame = -6;
			if (player.frame < -6)
				player.frame = 6;
		} else {
			++player.frame;
			if (player.frame > 6)
				player.frame = -6;
		}
		// The tilt halves, truncating toward zero, to -3..3, so frameX is 0..6 times frameWidth; a
		// tilt of 2 gives 4*frameWidth.
		player.frameX = (short) ((player.frame / 2 + 3) * player.frameWidth);
		player.frameY = 0;
		if (bombTimer > 0)
			--bombTimer;
	}

	/**
	 * Moves the two helper craft in pool 2: phase 0 flies them in beside the player, phase 1
	 * follows and fires for 80 ticks, phase 2 sends them off screen.
	 */
	public static void updateHelpers() {
		short limit = poolUsed[2];
		int counted = 0;
		for (int k = 0; k < spritePools[2].length && counted < limit; ++k) {
			GameObject sprite = spritePools[2][k];
			if (!sprite.free) {
				++counted;
				switch (sprite.phase) {
				// Phase 0 ends at once if the player is not in normal play.
				case 0:
					if (player.phase != 1) {
						sprite.phase = 2;
						break;
					}

					// delay starts at 11 and loses 10 when x settles and 1 when y settles, so it
					// reaches 0 only after both axes have settled once.
					if (sprite.delay != 0) {
						if (sprite.x < player.x + sprite.anchorX + speedLimits[player.layer][0]) {
							++sprite.speedX;
						} else if (sprite.x > player.x + sprite.anchorX + speedLimits[player.layer][1]) {
							--sprite.speedX;
						} else {
							sprite.speedX *= 4;
							sprite.speedX /= 5;
							if (sprite.delay == 10 || sprite.delay == 11) {
								sprite.delay -= 10;
							}
						}

						if (sprite.speedX > 0) {
							sprite.frame = 4;
						} else {
							sprite.frame = 2;
						}

						if (sprite.y < player.y + sprite.anchorY + speedLimits[player.layer][2]) {
							++sprite.speedY;
						} else if (sprite.y > player.y + sprite.anchorY + speedLimits[player.layer][3]) {
							--sprite.speedY;
						} else {
							sprite.speedY *= 4;
							sprite.speedY /= 5;
							if (sprite.delay == 11) {
								sprite.delay = 10;
							} else if (sprite.delay == 1) {
								sprite.delay = 0;
							}
						}

						sprite.speedX = (short) clamp(sprite.speedX, speedLimits[player.layer][0], speedLimits[player.layer][1]);
						sprite.speedY = (short) clamp(sprite.speedY, speedLimits[player.layer][2], speedLimits[player.layer][3]);
						sprite.x = (short) ((sprite.x * 3 + sprite.speedX + 1) / 3);
						sprite.y = (short) ((sprite.y * 3 + sprite.speedY + 1) / 3);
					} else {
						// Settled: 80 ticks of phase 1 follow.
						sprite.delay = 80;
						++sprite.phase;
					}
					break;
				// Phase 1 moves a quarter of the way to the player-relative anchor each tick.
				case 1:
					if (sprite.delay > 0 && player.phase == 1) {
						sprite.speedX *= 3;
						sprite.speedX += player.x + sprite.anchorX - sprite.x;
						sprite.speedX /= 4;
						sprite.speedY *= 3;
						sprite.speedY += player.y + sprite.anchorY - sprite.y;
						sprite.speedY /= 4;
						sprite.x += sprite.speedX;
						sprite.y += sprite.speedY;
						sprite.frame = player.frame;
						// Helper shots fire on the player's shot ticks using shot pattern row
						// sprite.layer, and their sideways speed is the helper's damage of 1 or
						// -1.
						if (shooting)
							if (shotDelay < 0) {
								spawnPlayerShot(sprite, sprite.layer, 0, sprite.damage);
							}
						--sprite.delay;
					} else {
						sprite.speedY = 0;
						sprite.speedX = 0;
						++sprite.phase;
					}
					break;
				// Phase 2 rises faster each tick while drifting away from the player's side.
				case 2:
					--sprite.speedY;
					sprite.y += sprite.speedY;
					if (sprite.x > player.x) {
						++sprite.speedX;
						sprite.frame = 4;
					} else {
						--sprite.speedX;
						sprite.frame = 2;
					}
					sprite.x += sprite.speedX;
					// An entry is released once it is 16 pixels outside the 0..128 area, and the
					// last one out clears helpersActive.
					if (sprite.x < -16 || sprite.x > 144 || sprite.y < -16
							|| sprite.y > 144) {
						releaseSprite(sprite);
						--helperCount;
						if (helperCount == 0) {
							helpersActive = false;
						}
					}
					break;
				default:
					break;
				}
				// frameX is 2, 3 or 4 times frameWidth, depending on the sign of the horizontal
				// velocity.
				sprite.frameX = (short) (3 * sprite.frameWidth);
				if (sprite.speedX < 0)
					sprite.frameX -= sprite.frameWidth;
				else if (sprite.speedX > 0)
					sprite.frameX += sprite.frameWidth;
			}
		}
	}


    /**
     * Moves every player shot 10 pixels up per tick and releases shots that have left the top or
     * sides of the field.
     */
    public static void updatePlayerShots() {
        short poolSize = poolUsed[5];
        int count = 0;

        // Walk the pool until the number of live objects has been visited
        for (int i = 0; i < spritePools[5].length && count < poolSize; i++) {
            GameObject obj = spritePools[5][i];

            if (!obj.free) {
                count++;

                // A shot is released once it is fully past the top, left or right edge; it still
                // moves once more afterwards, which has no effect on a free slot.
                if (obj.y + obj.frameHeight / 2 < 0
                        || obj.x + obj.frameWidth / 2 < 0
                        || obj.x - obj.frameWidth / 2 > 128) {
                    releaseSprite(obj);
                }

                // Each live object moves 10 units towards the top every frame, plus speedX sideways.
                obj.y -= 10;
                obj.x += obj.speedX;
            }
        }
    }

    /**
     * Pool 7 holds timed triggers. frame counts down and, at zero, fires the event in
     * record[2] and reloads from record[10], so a trigger fires every record[10]+1 frames. delay
     * is the number of firings left, so delay 2 fires twice and is released on the second firing.
     */
    public static void runTriggers() {
        short poolSize = poolUsed[7];
        int count = 0;

        for (int i = 0; i < spritePools[7].length && count < poolSize; i++) {
            GameObject obj = spritePools[7][i];

            if (!obj.free) {
                count++;

                if (obj.frame == 0) {
                    int itemType = 0;
                    // firingRecord is global and every firing trigger overwrites it, so the last
                    // trigger in pool order wins for the frame.
                    firingRecord = obj.sourceRecord;

                    // record[2] is the event: 0 to 4 spawn enemies 10100 to 50100, 10 the chaser
                    // 800, 20 to 22 a gun, turret or drone, 31 and 32 the steered kinds 500 and
                    // 400, 40 enemy 60100, 51 to 55 the bosses, 60 an item, and 70 and 80 kinds
                    // 600 and 700.
                    switch (obj.record[2]) {
                        case 0:
                            moverSpawned = true;
                            spawnFromTemplate(10100, obj.record);
                            break;

                        case 1:
                            spawnFromTemplate(20100, obj.record);
                            break;

                        case 2:
                            spawnFromTemplate(30100, obj.record);
                            break;

                        case 3:
                            spawnFromTemplate(40100, obj.record);
                            break;

                        case 4:
                            spawnFromTemplate(50100, obj.record);
                            break;

                        case 10:
                            spawnFromTemplate(800, obj.record);
                            break;

                        case 20:
                            spawnGun(null, (short) 0, (short) 0, obj.record);
                            break;

                        case 21:
                            spawnTurret(obj.record);
                            break;

                        case 22:
                            spawnDrone(obj.record);
                            break;

                        case 31:
                            spawnFromTemplate(500, obj.record);
                            break;

                        case 32:
                            steeredSpawned = true;
                            spawnFromTemplate(400, obj.record);
                            break;

                        case 40:
                            spawnFromTemplate(60100, obj.record);
                            break;

                        case 41:
                            spawnFromTemplate(900, obj.record);
                            break;

                        case 51:
                            hoverBossSpawned = true;
                            spawnFromTemplate(10200, obj.record);
                            break;

                        case 52:
                            spawnFromTemplate(20200, obj.record);
                            break;

                        case 53:
                            spawnFromTemplate(30200, obj.record);
                            break;

                        case 54:
                            spawnFromTemplate(40200, obj.record);
                            break;

                        case 55:
                            spawnFromTemplate(50200, obj.record);
                            break;

                        // record[4] picks the item: 0 weapon (401), 1 life (101), 2 helpers (301),
                        // 3 bomb (201), 4 medal (501). record[9] becomes its falling speed.
                        case 60:
                            short itemKind = obj.record[4];

                            switch (itemKind) {
                                case 0:
                                    itemType = 401;
                                    break;

                                case 1:
                                    itemType = 101;
                                    break;

                                case 2:
                                    itemType = 301;
                                    break;

                                case 3:
                                    itemType = 201;
                                    break;

                                case 4:
                                    itemType = 501;
                            }

                            spawnItem(itemType, obj.record[6], obj.record[7], obj.record[9]);
                            break;

                        case 70:
                            spawnFromTemplate(600, obj.record);
                            break;

                        case 80:
                            spawnFromTemplate(700, obj.record);
                    }

                    // delay comes from record[3], the number of firings.
                    --obj.delay;

                    if (obj.delay <= 0) {
                        releaseSprite(obj);
                    }

                    // Restart the countdown to the next trigger
                    obj.frame = obj.record[10];
                } else {
                    --obj.frame;
                }
            }
        }
    }

    /**
     * Updates every enemy in pool 0: moves it by kind, releases it off screen, handles contact
     * with the player, applies shot and beam damage, and scores and removes dead enemies.
     */
    public void updateEnemies() {
        short poolSize = poolUsed[0];
        int count = 0;

        for (int i = 0; i < spritePools[0].length && count < poolSize; i++) {
            GameObject obj = spritePools[0][i];

            if (!obj.free) {
                count++;

                // releaseDelay counts down to zero and holds back the off-screen release below until then.
                if (obj.releaseDelay > 0) {
                    // releaseDelay is set at spawn, such as 10 for kind 100, so new enemies
                    // entering from outside the field are not released at once.
                    --obj.releaseDelay;
                }

                // The kind is the last four digits of id, so 30200 gives 200 and 10100 gives
                // 100. Under kind 200 the full id picks the boss routine, so a new boss needs
                // both an id value and a branch here.
                short kind = (short) (obj.id % 10000);

                // Kinds 100 to 800 each have their own routine; kind 600 only scrolls with the
                // background.
                if (kind == 100) {
                    updateEnemy(obj);
                } else if (kind == 300) {
                    updateTurret(obj);
                } else if (kind == 400) {
                    updateSteered(obj);
                } else if (kind == 500) {
                    updateSteeredWithPart(obj);
                } else if (kind == 800) {
                    updateChaser(obj);
                } else if (kind == 600) {
                    // Kind 600 moves down with the scroll, so it stays fixed to the ground.
                    obj.y += scrollStep;
                } else if (kind == 700) {
                    updateIceberg(obj);
                } else if (kind == 200) {
                    if (obj.id == 10200) {
                        updateHoverBoss(obj);
                    }

                    if (obj.id == 20200) {
                        updateSwarmBoss(obj);
                    }

                    if (obj.id == 30200) {
                        updateSnakeBoss(obj);
                    }
                }

                // An object is released only once its releaseDelay countdown has run out and it lies a
                // full size beyond the field. For example, with frameWidth 16 it goes when x
                // passes 144 or drops below -16. The top edge has 8 extra units of margin.
                if (obj.releaseOffscreen && obj.releaseDelay <= 0
                        && (obj.x > 128 + obj.frameWidth
                        || obj.y > 128 + obj.frameHeight
                        || obj.x < -obj.frameWidth
                        || obj.y < -obj.frameHeight - 8)) {
                    releaseSprite(obj);
                }

                // Contact counts only while player.phase is 1 and invulnerableTicks has run out. id
                // 700 is excluded because updateIceberg handles its own player contact. When
                // stage is 8 and nextRecord is at least 55, contact also needs
                // player.y of at least 17.
                if (player.phase == 1 && invulnerableTicks <= 0
                        && collides(obj, player) && obj.drawLayer > 1
                        && obj.id != 700 && (stage != 8 || nextRecord < 55 || player.y >= 17)) {
                    trySpawnExplosion((player.x + obj.x) / 2, (player.y + obj.y) / 2);

                    if (player.delay >= 0) {
                        ++player.delay;
                    }

                    // Only breaksOnContact objects are removed by touching the player; the others stay and
                    // can touch again later.
                    if (obj.breaksOnContact) {
                        releaseSprite(obj);
                    }
                }

                // hitShown keeps a single hit effect per enemy per tick, however many shots hit
                // it.
                boolean hitShown = false;

                // Only live, vulnerable objects fully on the field take damage, so bosses are immune
                // whenever vulnerable is false.
                if (!obj.free && obj.vulnerable && obj.x >= 0 && obj.x <= 128
                        && obj.y >= 0 && obj.y <= 128) {
                    // Each hit releases the shot, so one shot damages only the first enemy it
                    // overlaps in pool order.
                    short shotLimit = poolUsed[5];
                    int k = 0;

                    // k counts every live pool-5 object, hit or not, so the scan stops after
                    // poolUsed[5] of them.
                    for (int j = 0; j < spritePools[5].length && k < shotLimit; ++j) {
                        GameObject shot = spritePools[5][j];

                        if (!shot.free) {
                            if (collides(shot, obj)) {
                                // Damage scales with the horizontal overlap of the two boxes
                                int damage = 0;
                                int left = obj.x - obj.frameWidth / 2;
                                int right = obj.x + obj.frameWidth / 2;
                                int shotLeft = shot.x - shot.frameWidth / 2;
                                int shotRight = shot.x + shot.frameWidth / 2;

                                if (shotRight >= left && shotRight <= right) {
                                    if (shotLeft < left) {
                                        damage = shotRight - left;
                                    } else {
                                        damage = obj.frameWidth;
                                    }
                                } else if (shotLeft >= left && shotLeft <= right) {
                                    damage = right - shotLeft;
                                }

                                // The overlap is scaled by the shot's health (its power) and divided by
                                // obj.frameWidth, so every object in pool 0 that can take shot hits
                                // needs a nonzero frameWidth. For example, an object at 64 with
                                // frameWidth 20 spans 54..74. A shot at 50 with frameWidth 10 spans
                                // 45..55, so it overlaps by 1, and with health 8 that gives 8*1/20
                                // = 0, raised to 1 below.
                                damage = shot.health * damage / obj.frameWidth;

                                if (damage == 0) {
                                    damage = 1;
                                }

                                obj.health -= damage;
                                int hitX = (shot.x + obj.x) / 2;
                                int hitY = (shot.y + obj.y) / 2;

                                if (!hitShown) {
                                    trySpawnExplosion(hitX, hitY);
                                }

                                hitShown = true;
                                // A shot is spent after a single hit.
                                releaseSprite(shot);
                            }

                            ++k;
                        }
                    }

                    if (beamEnergy > 0 && beamFiring) {
                        // A quarter of beamWidth on each side of the player: beamWidth 40
                        // gives 10. The test overlaps that span with obj.x ± obj.halfWidth.
                        // Each frame in range costs 32 health.
                        int halfRange = beamWidth / 2 / 2;

                        if (obj.x + obj.halfWidth >= player.x - halfRange
                                && player.x + halfRange >= obj.x - obj.halfWidth) {
                            if (!hitShown) {
                                trySpawnExplosion(obj.x, obj.y);
                            }

                            obj.health -= 32;
                        }
                    }
                }

                // points is the object's score value. Zeroing points credits
                // the score and the kill once, even if an object without dropsItem stays in the
                // pool at zero health.
                if (obj.health <= 0 && obj.points > 0) {
                    // Example: a kind-100 enemy is worth 10 points, a boss 1000 or more.
                    score += obj.points;
                    obj.points = 0;
                    ++shotDown;
                }

                // Only objects with dropsItem drop an item and explode on death. id 600 always drops
                // item 401.
                if (obj.health <= 0 && obj.dropsItem) {
                    short dropX = obj.x;
                    short dropY = obj.y;

                    // Kind 600 sets points but its drop branch needs dropsItem, which it keeps
                    // from spawnFromTemplate.
                    if (obj.id == 600) {
                        spawnItem(401, dropX, dropY, 0);
                    } else {
                        spawnRandomItem(dropX, dropY);
                    }

                    spawnExplosion(obj.x, obj.y);
                    releaseSprite(obj);
                }
            }
        }
    }

    /**
     * Phase 0 bounces inside x 42..85 and y 32..60, fires only while delay is 0, and cycles
     * through subParts 0..2. Phase 10 runs once health is gone.
     */
    public void updateHoverBoss(GameObject obj) {
        // Clearing releaseOffscreen keeps the off-screen release in updateEnemies from removing the
        // boss. It stays set only once hoverBossSpawned is set, so the boss can leave during the ending.
        if (!hoverBossSpawned) {
            obj.releaseOffscreen = false;
        }

        obj.vulnerable = false;

        // delay counts the boss's live guns; each gun lowers it when it dies while vulnerable, so
        // the body can be hit only after all three are down.
        switch (obj.phase) {
            case 0:
                if (obj.health > 0) {
                    if (obj.delay == 0) {
                        obj.vulnerable = true;
                    } else if (obj.damage <= 0) {
                        // frame indexes subParts 0..2, so subParts needs at least three
                        // entries. Parts that are not live are skipped but still advance the
                        // cycle.
                        if (!obj.subParts[obj.frame].free) {
                            // Wakes the next gun: damage -1 makes it aim at the player, delay -1
                            // fires one shot now, and offsetY keeps it active and hittable for
                            // maxHitPoints * 2 ticks.
                            obj.subParts[obj.frame].damage = -1;
                            obj.subParts[obj.frame].offsetY = (short) (obj.maxHitPoints * 2);
                            obj.subParts[obj.frame].delay = -1;
                        }

                        ++obj.frame;

                        if (obj.frame > 2) {
                            obj.frame = 0;
                        }

                        // damage counts down from maxHitPoints, so with 5 a gun wakes every 6
                        // ticks.
                        obj.damage = obj.maxHitPoints;
                    } else {
                        --obj.damage;
                    }

                    // The boss bounces inside x 42 to 85 and y 32 to 60, turning only when moving
                    // outward.
                    obj.x += obj.speedX;
                    obj.y += obj.speedY;

                    if (obj.y > 60 && obj.speedY > 0) {
                        obj.speedY *= -1;
                    } else if (obj.y < 32 && obj.speedY < 0) {
                        obj.speedY *= -1;
                    }

                    if (obj.x > 85 && obj.speedX > 0) {
                        obj.speedX *= -1;
                    } else if (obj.x < 42 && obj.speedX < 0) {
                        obj.speedX *= -1;
                    }
                } else {
                    // Out of health: the ending in phase 10 starts with speedY at 0.
                    obj.speedY = 0;
                    obj.phase = 10;
                }
                break;

            // speedY acts as a timer here, rising by 2 from 0, so it passes 99 after 50 frames.
            // Release also needs y below -40.
            case 10:
                obj.vulnerable = false;
                --obj.y;
                obj.speedY = (short) (obj.speedY + 2);
                trySpawnExplosion(obj.x + randomRange(-24, 24), obj.y + randomRange(-24, 24));
                trySpawnExplosion(obj.x + randomRange(-48, 48), obj.y + randomRange(-48, 48));

                // The player is held in phase 3 while the boss sinks and explodes, and is sent
                // into the stage-clear flight when the boss is released.
                if (hoverBossSpawned) {
                    --player.y;

                    if (obj.speedY <= 99 || obj.y >= -40) {
                        player.phase = 3;
                    } else {
                        player.phase = 2;
                        releaseSprite(obj);
                    }
                }
        }
    }

    /**
     * Phase 0 lasts while delay is above 2, phase 1 while it is above 0, then phase 9, and phase
     * 10 once health is gone.
     */
    public void updateSwarmBoss(GameObject obj) {
        switch (obj.phase) {
            case 0:
                if (obj.delay > 2) {
                    if (obj.wobble <= 0) {
                        // Wakes one pair of guns every burstCount + 1 ticks, cycling frame 0 to 4
                        // so that all ten guns take turns; offsetY 20 keeps each woken gun active
                        // for 20 ticks.
                        obj.subParts[obj.frame * 2].offsetY = 20;
                        obj.subParts[obj.frame * 2].delay = -1;
                        obj.subParts[obj.frame * 2 + 1].offsetY = 20;
                        obj.subParts[obj.frame * 2 + 1].delay = -1;
                        ++obj.frame;

                        if (obj.frame > 4) {
                            obj.frame = 0;
                        }

                        obj.wobble = obj.burstCount;
                    } else {
                        --obj.wobble;
                    }

                    if (obj.y > 31 && obj.speedY > 0) {
                        obj.speedY *= -1;
                    } else if (obj.y < 22 && obj.speedY < 0) {
                        obj.speedY *= -1;
                    }

                    if (obj.x > 83 && obj.speedX > 0) {
                        obj.speedX *= -1;
                    } else if (obj.x < 45 && obj.speedX < 0) {
                        obj.speedX *= -1;
                    }

                    // This is fixed-point movement of speedX/30 per frame with rounding. From 60,
                    // speedX 15 gives 61 and speedX 1 stays at 60, so small values move the boss only
                    // in the leftward direction.
                    obj.x = (short) ((obj.x * 30 + obj.speedX + 15) / 30);
                    obj.y = (short) ((obj.y * 30 + obj.speedY + 15) / 30);
                } else {
                    // Second pattern: the boss returns to the centre and then uses its two
                    // attached shots.
                    obj.burstCount = 64;
                    obj.wobble = 5;
                    obj.frame = 0;
                    obj.speedX = 1;
                    obj.speedY = 1;
                    obj.damage = 0;
                    ++obj.phase;
                }
                break;

            case 1:
                if (obj.delay > 0) {
                    // damage -1 means the boss has reached the centre; until then the branch below
                    // moves it there.
                    if (obj.damage == -1) {
                        if (obj.wobble <= 0) {
                            if (obj.frame != 10) {
                                obj.frame = 10;
                            } else {
                                obj.frame = 11;
                            }

                            // subParts 10 and 11 are the attached shots made after the ten guns;
                            // frame 3 sets the sweep divisor and damage 16 its starting point.
                            obj.subParts[obj.frame].frame = 3;
                            obj.subParts[obj.frame].damage = 16;
                            obj.subParts[obj.frame].offsetY = obj.burstCount;
                            obj.subParts[obj.frame].delay = -1;
                            obj.wobble = 64;
                        } else {
                            // Once the part's animation reaches 4, halving wobble cuts the
                            // countdown short.
                            if (obj.subParts[obj.frame].animation < 4) {
                                ++obj.subParts[obj.frame].damage;

                                if (obj.wobble % 5 == 0) {
                                    --obj.subParts[obj.frame].offsetY;
                                    obj.subParts[obj.frame].delay = -1;
                                }
                            } else {
                                obj.wobble /= 2;
                            }

                            --obj.wobble;
                        }

                        if (obj.y > 44 && obj.speedY > 0) {
                            obj.speedY = -1;
                        } else if (obj.y < 39 && obj.speedY < 0) {
                            obj.speedY = 1;
                        }

                        if (obj.x > 72 && obj.speedX > 0) {
                            obj.speedX = -2;
                        } else if (obj.x < 56 && obj.speedX < 0) {
                            obj.speedX = 2;
                        }

                        if (player.phase == 1) {
                            obj.x = (short) ((obj.x * 30 + obj.speedX - player.speedX + 15) / 30);
                        } else {
                            obj.x = (short) ((obj.x * 30 + obj.speedX + 15) / 30);
                        }

                        obj.y = (short) (obj.y + obj.speedY);
                    } else {
                        // Move back to the centre before the next attack pattern starts
                        if (obj.y < 45) {
                            ++obj.y;
                        } else {
                            obj.speedY = 0;
                        }

                        if (obj.x > 64) {
                            --obj.x;
                        } else if (obj.x < 64) {
                            ++obj.x;
                        } else {
                            obj.speedX = 0;
                        }

                        // At the centre the boss starts bouncing with speeds of 1 and marks itself
                        // in position.
                        if (obj.speedX == 0 && obj.speedY == 0) {
                            obj.speedX = 1;
                            obj.speedY = 1;
                            obj.damage = -1;
                        }
                    }
                } else {
                    // Phase 9 starts once every part has died and makes the body hittable.
                    obj.speedY = 0;
                    obj.phase = 9;
                    obj.vulnerable = true;
                }
                break;

            case 9:
                if (obj.health > 0) {
                    ++obj.speedY;
                    // The speedY range comes from speedLimits[difficulty] columns 2 and 3, so
                    // difficulty must be 0..2. At difficulty 2, speedY stays within -8..14.
                    obj.speedY = (short) clamp(obj.speedY, speedLimits[difficulty][2], speedLimits[difficulty][3]);
                    // (y*3+speedY+1)/3: from y 20 with speedY 14, this gives 75/3 = 25.
                    obj.y = (short) ((obj.y * 3 + obj.speedY + 1) / 3);

                    if (obj.y > 31 && obj.speedY > 0) {
                        obj.speedY *= -1;
                    } else if (obj.y < -7 && obj.speedY < 0) {
                        obj.speedY *= -1;
                    }

                    // The body wanders between x 44 and 84, one pixel per tick.
                    if (obj.x > 84 && obj.speedX > 0) {
                        obj.speedX = -1;
                    } else if (obj.x < 44 && obj.speedX < 0) {
                        obj.speedX = 1;
                    }

                    obj.x += obj.speedX;
                } else {
                    obj.speedY = 0;
                    obj.phase = 10;
                    obj.vulnerable = false;
                }
                break;

            case 10:
                --obj.y;
                obj.speedY = (short) (obj.speedY + 2);
                trySpawnExplosion(obj.x + randomRange(-24, 24), obj.y + randomRange(-24, 24));
                trySpawnExplosion(obj.x + randomRange(-48, 48), obj.y + randomRange(-48, 48));
                --player.y;

                // Unlike the hover boss, the player is moved and the ending runs without checking
                // hoverBossSpawned, and the depth limit is -50.
                if (obj.speedY <= 99 || obj.y >= -50) {
                    player.phase = 3;
                } else {
                    player.phase = 2;
                    releaseSprite(obj);
                }
        }
    }

    /**
     * Runs the third boss: it bounces in x 42 to 85 and y 10 to 64, wakes its guns while rising
     * and becomes hittable when delay, its count of live guns, reaches 0. In phase 10 it sinks
     * while exploding and clears the stage once below y -61.
     */
    public void updateSnakeBoss(GameObject obj) {
        switch (obj.phase) {
            case 0:
                if (obj.health > 0) {
                    // Horizontal motion subtracts an eighth of the player's speed, so the boss
                    // moves against the player's drift.
                    if (player.phase == 1) {
                        obj.x = (short) (obj.x + (obj.speedX - player.speedX / 8));
                    } else {
                        obj.x += obj.speedX;
                    }

                    obj.y += obj.speedY;

                    if (obj.delay == 0) {
                        obj.vulnerable = true;
                    } else {
                        obj.vulnerable = false;
                    }

                    int i;

                    // While rising on every eleventh row, segments 0 up to 7 - y/18 are
                    // triggered. At y 22 that is six segments, so subParts needs seven
                    // entries.
                    if (obj.speedY < 0 && obj.y % 11 == 0) {
                        for (i = 0; i < 7 - obj.y / 18; ++i) {
                            if (obj.subParts[i].animation < 9) {
                                obj.subParts[i].offsetY = 60;
                                obj.subParts[i].delay = -1;
                            }
                        }
                    }

                    // Bounces vertically between 10 and 64 and horizontally between 42 and 85.
                    if (obj.y > 64 && obj.speedY > 0) {
                        obj.speedY *= -1;
                    } else if (obj.y < 10 && obj.speedY < 0) {
                        obj.speedY *= -1;
                    }

                    if (obj.x > 85 && obj.speedX > 0) {
                        obj.speedX *= -1;
                    } else if (obj.x < 42 && obj.speedX < 0) {
                        obj.speedX *= -1;
                    }
                } else {
                    obj.speedY = 0;
                    obj.phase = 10;
                }
                break;

            case 10:
                obj.vulnerable = false;
                trySpawnExplosion(obj.x + randomRange(-24, 24), obj.y + randomRange(-24, 24));
                trySpawnExplosion(obj.x + randomRange(-48, 48), obj.y + randomRange(-48, 48));
                --player.y;

                // clearTicks is reset so the stage-clear sound plays again for this ending.
                if (obj.y >= -61) {
                    player.phase = 3;
                } else {
                    clearTicks = 0;
                    player.phase = 2;
                }

                --obj.y;
        }
    }

    /**
     * Only phase 1, the floating icebergs spawned with template[4] 0, has behaviour here: damage
     * and maxHitPoints act as the x and y push, and shooters, shots, other icebergs and the player
     * all change them.
     */
    public void updateIceberg(GameObject obj) {
        switch (obj.phase) {
            case 1:
                // Pushes are limited to ±32 sideways and ±48 vertically; x moves damage / 17
                // pixels per tick, so 34 moves 2 pixels.
                obj.damage = (short) clamp(obj.damage, -32, 32);
                obj.maxHitPoints = (short) clamp(obj.maxHitPoints, -48, 48);
                obj.x = (short) ((obj.x * 12 + obj.speedX + 6) / 12 + obj.damage / 17);
                // Vertical drift is speedY/5 truncated, plus the scroll speed.
                obj.y = (short) ((obj.y * 5 + obj.speedY) / 5 + obj.maxHitPoints / 17 + scrollStep);
                int count;
                boolean moving;

                // Push velocity decays by one step per frame towards zero
                if (obj.damage == 0 && obj.maxHitPoints == 0) {
                    moving = false;
                } else {
                    moving = true;

                    if (obj.damage > 0) {
                        --obj.damage;
                    }

                    if (obj.damage < 0) {
                        ++obj.damage;
                    }

                    if (obj.maxHitPoints > 0) {
                        --obj.maxHitPoints;
                    }

                    if (obj.maxHitPoints < 0) {
                        ++obj.maxHitPoints;
                    }
                }

                // Collisions are tested only once the iceberg has entered the top of the field.
                if (obj.y + obj.frameHeight / 2 > 0) {
                    short poolSize = poolUsed[0];
                    count = 0;

                    for (int index = 0; index < spritePools[0].length && count < poolSize; ++index) {
                        GameObject other = spritePools[0][index];

                        if (!other.free) {
                            if (obj != other) {
                                int midX;
                                int midY;

                                // Shooters that touch it lose 8 health and push it away, 9 units
                                // sideways and 6 up or 8 down.
                                if (other.id == 400 && collides(obj, other)) {
                                    midX = (other.x + obj.x) / 2;
                                    midY = (other.y + obj.y) / 2;
                                    other.health -= 8;

                                    if (midX > obj.x) {
                                        obj.damage -= 9;
                                    } else {
                                        obj.damage += 9;
                                    }

                                    if (midY > obj.y) {
                                        obj.maxHitPoints -= 6;
                                    } else {
                                        obj.maxHitPoints += 8;
                                    }
                                } else if (moving && other.id == 700 && other.phase == 1 && nearby(obj, other)) {
                                    other.damage += obj.damage;
                                    other.maxHitPoints += obj.maxHitPoints;

                                    if (other.x > obj.x) {
                                        if (obj.damage > 0) {
                                            obj.damage *= -1;
                                        }

                                        obj.damage -= 5;

                                        if (other.damage < 0) {
                                            other.damage *= -1;
                                        }

                                        ++other.damage;
                                    } else {
                                        if (obj.damage < 0) {
                                            obj.damage *= -1;
                                        }

                                        obj.damage += 5;

                                        if (other.damage > 0) {
                                            other.damage *= -1;
                                        }

                                        --other.damage;
                                    }

                                    if (other.y > obj.y) {
                                        if (obj.maxHitPoints > 0) {
                                            obj.maxHitPoints *= -1;
                                        }

                                        obj.maxHitPoints -= 5;

                                        if (other.maxHitPoints < 0) {
                                            other.maxHitPoints *= -1;
                                        }

                                        ++other.maxHitPoints;
                                    } else {
                                        if (obj.maxHitPoints < 0) {
                                            obj.maxHitPoints *= -1;
                                        }

                                        obj.maxHitPoints += 5;

                                        if (other.maxHitPoints > 0) {
                                            other.maxHitPoints *= -1;
                                        }

                                        --other.maxHitPoints;
                                    }

                                    moving = false;
                                }
                            }

                            ++count;
                        }
                    }

                    // The loop ends after the first shot that hits or when the shots run out;
                    // either way the player test runs once and the break ends it.
                    short shotLimit = poolUsed[5];
                    int shotIndex = 0;
                    int shotCount = 0;

                    // Stops at the first shot that hits, then checks the player
                    while (true) {
                        if (shotIndex < spritePools[5].length && shotCount < shotLimit) {
                            GameObject shot = spritePools[5][shotIndex];

                            if (shot.free) {
                                ++shotIndex;
                                continue;
                            }

                            // While canFire is false, shots pass through.
                            if (!collides(obj, shot) || !canFire) {
                                ++shotCount;
                                ++shotIndex;
                                continue;
                            }

                            trySpawnExplosion((shot.x + obj.x) / 2, (shot.y + obj.y) / 2);

                            // A shot pushes the iceberg 9 units away from the side it came from.
                            if (shot.x < obj.x) {
                                obj.damage = (short) (obj.damage + 9);
                            } else {
                                obj.damage -= 9;
                            }

                            if (shot.y > obj.y) {
                                obj.maxHitPoints -= 9;
                            } else {
                                obj.maxHitPoints += 9;
                            }
                        }

                        // Player contact bounces the sprite by 6 and pushes the player vertically
                        // by 40, while pushX records the horizontal side.
                        if (player.phase == 1 && invulnerableTicks <= 0 && collides(player, obj)) {
                            if (player.delay >= 0) {
                                ++player.delay;
                            }

                            if (player.x > obj.x) {
                                if (obj.damage > 0) {
                                    obj.damage *= -1;
                                }

                                obj.damage -= 6;
                                pushX = 6;
                            } else {
                                if (obj.damage < 0) {
                                    obj.damage *= -1;
                                }

                                obj.damage += 6;
                                pushX = -6;
                            }

                            if (player.y > obj.y) {
                                if (obj.maxHitPoints > 0) {
                                    obj.maxHitPoints *= -1;
                                }

                                obj.maxHitPoints -= 6;
                                player.speedY = (short) (player.speedY + 40);
                            } else {
                                if (obj.maxHitPoints < 0) {
                                    obj.maxHitPoints *= -1;
                                }

                                obj.maxHitPoints += 6;
                                player.speedY = (short) (player.speedY - 40);
                            }
                        }
                        break;
                    }
                }
        }
    }

/**
 * Moves the kind-100 enemies by id and sets their animation frame. 10100 flies straight, 20100
 * swerves after a target row, 30100 turns in steps, 40100 drops and pauses, 50100 slides and
 * falls, 60100 swoops and fires spreads.
 */
public static void updateEnemy(GameObject sprite)
    {
        switch(sprite.id)
        {
        default:
            break;

        // At stage 0, before moverSpawned, the sprite is kept from being released off screen.
        case 10100:
            if(stage == 0 && !moverSpawned)
                sprite.releaseOffscreen = false;
            sprite.x += sprite.speedX;
            sprite.y += sprite.speedY;
            // directionGrid is indexed by sign(...) results, so those must lie in 0..2.
            sprite.frame = (short)directionGrid[sign(sprite.speedY)][sign(sprite.speedX)];
            break;

        // 20100 moves straight to row delay, then swerves sideways with growing speed or homes on
        // the player.
        case 20100:
            // delay holds a target row until it is passed in the direction of speedY. It is then
            // zeroed, which also marks it as reached, so a target row of 0 starts the next stage
            // at once.
            if((sprite.speedY < 0 && sprite.y <= sprite.delay) || (sprite.speedY > 0 && sprite.y >= sprite.delay))
                sprite.delay = 0;
            if(sprite.delay == 0)
            {
                // Homing steps at most speedX toward the player's x: speedX 2 with the player 10
                // pixels right gives 2.
                if(sprite.homing)
                {
                    int step = clamp(player.x - sprite.x, -sprite.speedX, sprite.speedX);
                    sprite.animation = (byte)(1 - sign(step));
                    sprite.x += step;
                } else
                {
                    sprite.x += sprite.speedX;
                    if(sprite.speedX > 0)
                    {
                        sprite.animation = 1;
                        // Away from the player, speedX grows by 1 in magnitude each frame, so the
                        // horizontal speed keeps rising. With speedX 0 the sprite does not move
                        // sideways.
                        sprite.speedX++;
                    } else
                    if(sprite.speedX < 0)
                    {
                        sprite.animation = -1;
                        sprite.speedX--;
                    } else
                    {
                        sprite.animation = 0;
                    }
                }
            }
            // Frame 12 faces down and 9 up, shifted by animation -1, 0 or 1 for the sideways lean.
            sprite.y += sprite.speedY;
            if(sprite.speedY > 0)
                sprite.frame = 12;
            else
                sprite.frame = 9;
            sprite.frame += sprite.animation;
            break;

        // 30100 turns by hitboxSize * 2 sixteenths every rotation + 2 ticks: delay counts 0 to
        // rotation + 1 and then resets. animation / 2 picks one of 8 directions.
        case 30100:
            if(sprite.delay > sprite.rotation)
            {
                sprite.animation += sprite.hitboxSize * 2;
                if(sprite.animation < 0)
                    sprite.animation += 16;
                if(sprite.animation > 15)
                    sprite.animation -= 16;
                sprite.delay = 0;
            } else
            {
                sprite.delay++;
            }
            // Each axis moves its speed times the unit step of the direction.
            sprite.x += sprite.speedX * directionOffsets[sprite.animation / 2][0];
            sprite.y += sprite.speedY * directionOffsets[sprite.animation / 2][1];
            sprite.frame = (short)(sprite.animation / 2);
            break;

        // 40100 moves to its stop row, pauses through three frames of offsetX + 1 ticks each,
        // fires once if it had a fixed row, then flies back up in phase 1.
        case 40100:
            if(sprite.phase == 0)
            {
                if(sprite.delay == 0)
                {
                    sprite.y += scrollStep * 2;
                    if(sprite.offsetY == 0)
                    {
                        sprite.animation++;
                        sprite.offsetY = sprite.offsetX;
                    } else
                    {
                        sprite.offsetY--;
                    }
                    if(sprite.animation == 3)
                    {
                        if(sprite.damage < 0)
                            launchProjectile(sprite.x, sprite.y, 0, 1, 0);
                        sprite.phase++;
                    }
                } else
                {
                    // delay -1 means stop at the player's current row; a positive delay is a fixed
                    // row and marks the sprite to fire.
                    short stopY;
                    sprite.x += sprite.speedX;
                    if(sprite.delay == -1)
                        stopY = player.y;
                    else
                    {
                        stopY = sprite.delay;
                        sprite.damage = -1;
                    }
                    if(sprite.y >= stopY)
                        sprite.delay = 0;
                    sprite.y += sprite.speedY;
                }
            } else
            {
                // Phase 1 reverses vertical motion to leave the field upward.
                sprite.x += sprite.speedX;
                sprite.y -= sprite.speedY;
            }
            // Frame 12 while moving, then 14 to 16 during the pause.
            if(sprite.animation == 0)
                sprite.frame = 12;
            else
                sprite.frame = (short)(13 + sprite.animation);
            break;

        // 50100 decelerates sideways to a stop, moves vertically while scale counts down, then
        // moves with speedX easing toward gravity.
        case 50100:
            switch(sprite.phase)
            {
            default:
                break;

            case 0:
                // speedX decays by 1 toward 0 each frame, so the total slide is speedX+(speedX-1)+...+1.
                // A speedX of 4 slides 10 pixels.
                if(sprite.speedX != 0)
                {
                    sprite.x += sprite.speedX;
                    if(sprite.speedX > 0)
                        sprite.speedX--;
                    else
                        sprite.speedX++;
                } else
                {
                    sprite.phase++;
                }
                sprite.y += sprite.speedY;
                break;

            case 1:
                sprite.y += sprite.speedY;
                // Both branches shrink scale by |speedY|. A speedY of 0 never ends this phase.
                if(sprite.speedY > 0)
                    sprite.scale -= sprite.speedY;
                else
                    sprite.scale += sprite.speedY;
                if(sprite.scale <= 0)
                    sprite.phase++;
                break;

            case 2:
                sprite.x += sprite.speedX;
                sprite.y += sprite.speedY;
                // speedX eases by 1 per frame toward gravity. speedY is added twice in this phase, so
                // the vertical step is 2*speedY.
                if(sprite.speedX < sprite.gravity)
                    sprite.speedX++;
                else
                if(sprite.speedX > sprite.gravity)
                    sprite.speedX--;
                sprite.y += sprite.speedY;
                break;
            }
            // Frame 9 faces up and 12 down, with one frame either side for sideways motion outside
            // phase 1.
            if(sprite.speedY < 0)
            {
                sprite.frame = 9;
                if(sprite.phase != 1)
                    if(sprite.speedX > 0)
                        sprite.frame++;
                    else
                    if(sprite.speedX < 0)
                        sprite.frame--;
            } else
            {
                sprite.frame = 12;
                if(sprite.phase != 1)
                    if(sprite.speedX > 0)
                        sprite.frame++;
                    else
                    if(sprite.speedX < 0)
                        sprite.frame--;
            }
            break;

        // 60100 falls to row delay, then climbs while homing or speeding sideways, firing
        // three-way spreads every offsetY + 1 ticks, toward the player's side.
        case 60100:
            switch(sprite.phase)
            {
            case 0:
                if((sprite.speedY < 0 && sprite.y <= sprite.delay) || (sprite.speedY > 0 && sprite.y >= sprite.delay))
                    sprite.delay = 0;
                if(sprite.delay == 0)
                {
                    // Java division truncates toward zero, so speedY -7 gives -1. speedY falls each
                    // frame after the target row and rises before it.
                    sprite.y += sprite.speedY / 5 + scrollStep;
                    sprite.speedY--;
                    if(sprite.homing)
                    {
                        sprite.x += clamp(player.x - sprite.x, -sprite.speedX, sprite.speedX);
                    } else
                    {
                        if(sprite.speedX > 0)
                            sprite.speedX++;
                        else
                        if(sprite.speedX < 0)
                            sprite.speedX--;
                        sprite.x += sprite.speedX;
                    }
                } else
                {
                    sprite.y += sprite.speedY / 6 + scrollStep;
                    sprite.speedY++;
                }
                // The spread goes up when the player is above, down otherwise, with directions -1,
                // 0 and 1 sideways against 2 vertical.
                if(sprite.damage <= 0)
                {
                    if(player.y < sprite.y)
                    {
                        short sx = (short)(sprite.x + sprite.speedX);
                        short sy = (short)(sprite.y + sprite.speedY / 5 + scrollStep);
                        launchProjectile(sx, sy, -1, -2, -2);
                        launchProjectile(sx, sy, 0, -2, -2);
                        launchProjectile(sx, sy, 1, -2, -2);
                    } else
                    {
                        short sx = (short)(sprite.x + sprite.speedX);
                        short sy = (short)(sprite.y + sprite.speedY / 5 + scrollStep);
                        launchProjectile(sx, sy, -1, 2, -2);
                        launchProjectile(sx, sy, 0, 2, -2);
                        launchProjectile(sx, sy, 1, 2, -2);
                    }
                    sprite.damage = sprite.offsetY;
                } else
                {
                    sprite.damage--;
                }
                break;
            }
            break;
        }
        // 60100 keeps frameX 0 from spawn and always shows its single 50x42 frame.
        if(sprite.id != 60100)
            sprite.frameX = (short)(sprite.frame * sprite.frameWidth);
    }
/**
 * Runs the gun-like parts by id: 10300 linked parts, 50300 attached boss shots, 20300 guns, 40300
 * drones and 30300 turrets. Each aims or sweeps, fires on its own cadence and shows wreck frames
 * after death.
 */
public static void updateTurret(GameObject sprite)
    {
        // 10300 sits at parent plus (speedX, speedY), aims at the player and fires when delay
        // drops below 0, which happens every offsetY + 2 ticks.
        if(sprite.id == 10300)
        {
            sprite.x = (short)(sprite.parent.x + sprite.speedX);
            sprite.y = (short)(sprite.parent.y + sprite.speedY);
            if(sprite.health > 0)
            {
                // animation 0 to 7 is the aim direction, used both for the frame and for the
                // muzzle offset.
                sprite.animation = directionOf(player.x - sprite.x, player.y - sprite.y);
                if(sprite.delay < 0)
                {
                    launchProjectile(sprite.x + directionOffsets[sprite.animation][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.animation][1] * sprite.halfHeight, 0, 0, -2);
                    sprite.delay = sprite.offsetY;
                } else
                {
                    sprite.delay--;
                }
            } else
            if(sprite.animation < 8)
            {
                sprite.parent.delay--;
                sprite.parent.offsetY = -1;
                sprite.animation = 8;
            } else
            if(sprite.animation == 8)
                sprite.animation = 9;
            else
                sprite.animation = 8;
        } else
        if(sprite.id == 50300)
        {
            // Phases 0 and 1 cover a part without an attached parent, which scrolls with the
            // ground; phase 100 is a part attached to a boss.
            switch(sprite.phase)
            {
            case 0:
            case 1:
                if(sprite.health > 0)
                {
                    if(sprite.parent != null)
                    {
                        sprite.x = (short)(sprite.parent.x + sprite.speedX);
                        sprite.y = (short)(sprite.parent.y + sprite.speedY);
                    } else
                    {
                        sprite.y += scrollStep;
                    }
                    // A positive frame means firing: a shot every offsetY + 1 ticks, stepping
                    // damage by maxHitPoints around the circle.
                    if(sprite.frame > 0)
                    {
                        if(sprite.delay <= 0)
                        {
                            sprite.damage += sprite.maxHitPoints;
                            // damage is kept in 1..24 as the circleOffsets index, so circleOffsets
                            // needs at least 25 entries. damage/4 then gives direction 0..6.
                            // Example: 22 + 5 = 27 wraps to 3.
                            while(sprite.damage > 24) 
                                sprite.damage -= 24;
                            launchProjectile(sprite.x + directionOffsets[sprite.damage / 4][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.damage / 4][1] * sprite.halfHeight, circleOffsets[sprite.damage][0], circleOffsets[sprite.damage][1], -2);
                            sprite.delay = sprite.offsetY;
                        } else
                        {
                            sprite.delay--;
                        }
                        // frame counts 1..mass+1 while firing, then jumps to -spawnY and
                        // counts back up through 0. This gives a rest of spawnY+1 frames.
                        if(sprite.frame > sprite.mass)
                            sprite.frame = (short)(-sprite.spawnY);
                        else
                            sprite.frame++;
                        sprite.animation++;
                        if(sprite.animation == 4)
                            sprite.animation = 2;
                        sprite.vulnerable = true;
                    } else
                    {
                        sprite.vulnerable = false;
                        if(sprite.animation > 0)
                            sprite.animation--;
                        sprite.frame++;
                    }
                } else
                if(sprite.animation < 4)
                {
                    sprite.parent.delay--;
                    sprite.parent.offsetY = -1;
                    sprite.vulnerable = false;
                    sprite.imageId = -1;
                    sprite.animation = 4;
                }
                break;

            // Phase 100 fires while offsetY is 0 or more. The swarm boss sets offsetY and a delay
            // of -1 to fire it, as delay is not counted down here.
            case 100:
                if(sprite.health > 0)
                {
                    sprite.x = (short)(sprite.parent.x + sprite.speedX);
                    sprite.y = (short)(sprite.parent.y + sprite.speedY);
                    // Each shot advances damage by one step, and the direction is damage / frame.
                    if(sprite.offsetY >= 0)
                    {
                        sprite.vulnerable = true;
                        if(sprite.delay < 0)
                        {
                            sprite.damage++;
                            // frame sets the sweep rate: one circle step every `frame`
                            // frames. It must be nonzero, since it divides damage below.
                            if(sprite.damage >= 32 * sprite.frame)
                                sprite.damage = 0;
                            launchProjectile(sprite.x + directionOffsets[sprite.damage / sprite.frame / 4][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.damage / sprite.frame / 4][1] * sprite.halfHeight, circleOffsets[sprite.damage / sprite.frame][0], circleOffsets[sprite.damage / sprite.frame][1], -2);
                            sprite.delay = 1;
                        }
                        sprite.offsetY--;
                        sprite.animation++;
                        if(sprite.animation == 4)
                            sprite.animation = 2;
                    } else
                    {
                        sprite.vulnerable = false;
                        if(sprite.animation > 0)
                            sprite.animation--;
                    }
                } else
                if(sprite.parent != null)
                    if(sprite.animation < 4)
                    {
                        sprite.parent.delay--;
                        sprite.imageId = -1;
                        sprite.animation = 4;
                        sprite.vulnerable = false;
                    }
                break;
            }
        } else
        if(sprite.id == 20300)
        {
            // 20300 is a gun: phase 0 for a standalone ground gun, phase 100 for a gun attached to
            // a boss.
            switch(sprite.phase)
            {
            case 0:
                sprite.y += scrollStep;
                if(sprite.health > 0)
                {
                    if(sprite.frame == 0)
                    {
                        // A gun with no speed of its own aims at the player; otherwise it fires
                        // along (speedX, speedY).
                        if(sprite.speedX == 0 && sprite.speedY == 0)
                            sprite.animation = directionOf((player.x - sprite.x) * 8, (player.y - sprite.y) * 8);
                        // With mass > 0, a burst lasts until damage passes mass. frame 8 then
                        // starts the rest phase, which lasts until damage reaches spawnY.
                        if(sprite.mass > 0)
                            if(sprite.damage < sprite.mass)
                                sprite.damage++;
                            else
                            {
                                sprite.damage = 0;
                                sprite.frame = 8;
                            }
                        if(sprite.delay <= 0)
                        {
                            if(sprite.speedX == 0 && sprite.speedY == 0)
                                launchProjectile(sprite.x + directionOffsets[sprite.animation][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.animation][1] * sprite.halfHeight, 0, 0, 1);
                            else
                                launchProjectile(sprite.x + directionOffsets[sprite.animation][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.animation][1] * sprite.halfHeight, sprite.speedX, sprite.speedY, 1);
                            sprite.delay = sprite.offsetY;
                        } else
                        {
                            sprite.delay--;
                        }
                        sprite.imageId = 29;
                        sprite.vulnerable = true;
                    } else
                    {
                        if(sprite.damage < sprite.spawnY)
                        {
                            sprite.damage++;
                            sprite.frame = (short)(8 - sprite.animation);
                        } else
                        {
                            sprite.damage = 0;
                            sprite.frame = 0;
                        }
                        sprite.imageId = -1;
                        sprite.vulnerable = false;
                    }
                } else
                if(sprite.vulnerable)
                {
                    // A dead standalone gun that was vulnerable is released at once; otherwise it
                    // alternates wreck frames 9 and 10.
                    releaseSprite(sprite);
                } else
                {
                    sprite.vulnerable = false;
                    if(sprite.animation == 10)
                        sprite.animation = 9;
                    else
                        sprite.animation = 10;
                }
                break;

            // Phase 100 follows the parent, and is active and hittable only while offsetY is above
            // 0.
            case 100:
                if(sprite.parent != null)
                {
                    sprite.x = (short)(sprite.parent.x + sprite.speedX);
                    sprite.y = (short)(sprite.parent.y + sprite.speedY);
                }
                if(sprite.health > 0)
                {
                    // Fires one shot each time the boss sets delay to -1; delay is not counted
                    // down here.
                    if(sprite.offsetY > 0)
                    {
                        // a damage of -1 aims at the player, otherwise it walks around the circle
                        if(sprite.damage == -1)
                            sprite.animation = directionOf(player.x - sprite.x, player.y - sprite.y);
                        else
                        if(sprite.damage <= 16)
                            sprite.animation = (byte)(sprite.damage / 4);
                        else
                            sprite.animation = (byte)((sprite.damage + 2) / 4);
                        if(sprite.delay < 0)
                        {
                            if(sprite.damage == -1)
                                launchProjectile(sprite.x + directionOffsets[sprite.animation][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.animation][1] * sprite.halfHeight, 0, 0, -2);
                            else
                                launchProjectile(sprite.x + directionOffsets[sprite.animation][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.animation][1] * sprite.halfHeight, circleOffsets[sprite.damage][0], circleOffsets[sprite.damage][1], -2);
                            sprite.delay = 1;
                        }
                        sprite.offsetY--;
                        sprite.vulnerable = true;
                    } else
                    {
                        sprite.animation = 8;
                        sprite.vulnerable = false;
                    }
                } else
                {
                    // On death it lowers the parent's delay once, the parent's count of live guns.
                    if(sprite.vulnerable)
                    {
                        sprite.parent.delay--;
                        sprite.vulnerable = false;
                    }
                    if(sprite.animation == 10)
                        sprite.animation = 9;
                    else
                        sprite.animation = 10;
                }
                break;
            }
        } else
        if(sprite.id == 40300)
        {
            // 40300, the drone, scrolls with the ground and fires aimed shots every offsetY + 1
            // ticks.
            sprite.y += scrollStep;
            if(sprite.health > 0)
            {
                sprite.animation = directionOf(player.x - sprite.x, player.y - sprite.y);
                if(sprite.delay <= 0)
                {
                    launchProjectile(sprite.x + directionOffsets[sprite.animation][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.animation][1] * sprite.halfHeight, 0, 0, -2);
                    sprite.delay = sprite.offsetY;
                } else
                {
                    sprite.delay--;
                }
            } else
            if(sprite.vulnerable && frameTime > 0L)
            {
                // Dead drones are released when frameTime is positive; otherwise they alternate
                // frames 8 and 9.
                releaseSprite(sprite);
            } else
            {
                sprite.vulnerable = false;
                if(sprite.animation == 8)
                    sprite.animation = 9;
                else
                    sprite.animation = 8;
            }
        } else
        if(sprite.id == 30300)
        {
            // 30300, the turret, behaves like the drone with its wreck frames in the other order.
            sprite.y += scrollStep;
            if(sprite.health > 0)
            {
                sprite.animation = directionOf(player.x - sprite.x, player.y - sprite.y);
                if(sprite.delay <= 0)
                {
                    launchProjectile(sprite.x + directionOffsets[sprite.animation][0] * sprite.halfWidth, sprite.y + directionOffsets[sprite.animation][1] * sprite.halfHeight, 0, 0, -2);
                    sprite.delay = sprite.offsetY;
                } else
                {
                    sprite.delay--;
                }
            } else
            if(sprite.vulnerable && frameTime > 0L)
            {
                releaseSprite(sprite);
            } else
            {
                sprite.vulnerable = false;
                if(sprite.animation == 9)
                    sprite.animation = 8;
                else
                    sprite.animation = 9;
            }
        }
        // Every id uses animation as its frame column.
        sprite.frameX = (short)(sprite.frameWidth * sprite.animation);
}
/**
 * Moves kind 400 along one of 8 directions for rotation + 1 ticks per leg, turning by hitboxSize
 * steps between legs, and scrolls with the ground. It becomes vulnerable once delay, its count of
 * live linked parts, is 0.
 */
public static void updateSteered(GameObject sprite)
	    {
	        if(stage == 2 && !steeredSpawned)
	            sprite.releaseOffscreen = false;
	        // offsetY may be set negative by a dead linked part and is raised to 0 here.
	        if(sprite.offsetY < 0)
	            sprite.offsetY = 0;
	        if(sprite.health > 0)
	        {
	            // frame counts ticks of the current leg; past rotation a turn happens.
	            if(sprite.frame > sprite.rotation)
	            {
	                if(sprite.hitboxSize != 0 && ((sprite.paused && sprite.bossMode) || !sprite.paused))
	                {
	                    sprite.animation += sprite.hitboxSize;
	                    if(sprite.animation < 0)
	                        sprite.animation += 8;
	                    if(sprite.animation > 7)
	                        sprite.animation -= 8;
	                }
	                // Only an unpaused sprite restarts its count. A paused one keeps frame
	                // above rotation and from then on only drifts with scrollStep.
	                if(!sprite.paused)
	                    sprite.frame = 0;
	                else
	                    sprite.hitboxSize = 0;
	            } else
	            {
	                sprite.frame++;
	            }
	            // Legs move speed times the unit step; after the last leg the sprite only scrolls.
	            if(sprite.frame <= sprite.rotation)
	            {
	                sprite.x += sprite.speedX * directionOffsets[sprite.animation][0];
	                sprite.y += sprite.speedY * directionOffsets[sprite.animation][1] + scrollStep;
	            } else
	            {
	                sprite.y += scrollStep;
	            }
	            // delay was raised by spawnLinked and is lowered by the linked part's death.
	            if(sprite.delay <= 0)
	                sprite.vulnerable = true;
	        }
	        // The frame column is the direction, 0 to 7.
	        sprite.frameX = (short)(sprite.animation * sprite.frameWidth);
	    }
	/**
	 * Falls at speedY / 2 until reaching row delay, then homes on the player and speeds up
	 * downwards, capped by shield, so 30 falls 15 pixels per tick.
	 */
	public static void updateChaser(GameObject sprite)
	    {
	        // delay holds a row here, taken from template[10].
	        if(sprite.y >= sprite.delay)
	        {
	            if(sprite.x > player.x)
	                sprite.speedX -= 5;
	            else
	            if(sprite.x < player.x)
	                sprite.speedX += 5;
	            // speedX changes by 5 per frame toward the player and is capped at ±timeLeft. It
	            // moves speedX/3 pixels, so timeLeft 15 allows at most 5 per frame. At equal x, speedX
	            // is left as it is.
	            if(sprite.speedX > sprite.timeLeft)
	                sprite.speedX = sprite.timeLeft;
	            else
	            if(sprite.speedX < -sprite.timeLeft)
	                sprite.speedX = (short)(-sprite.timeLeft);
	            sprite.x += sprite.speedX / 3;
	            // speedY grows by 1 per tick up to shield.
	            sprite.speedY++;
	            if(sprite.speedY > sprite.shield)
	                sprite.speedY = sprite.shield;
	            sprite.y += sprite.speedY / 2;
	            // This toggles between 0 and 1 only if frame starts at 0 or 1.
	            sprite.frame = (short)(1 - sprite.frame);
	            if(sprite.animation == 0)
	                sprite.animation = 1;
	            else
	                sprite.animation = 0;
	        } else
	        {
	            // Until y reaches delay the sprite shows frame 2 and moves only by
	            // speedY/2.
	            sprite.animation = 2;
	            sprite.y += sprite.speedY / 2;
	        }
	        sprite.frameX = (short)(sprite.frameWidth * sprite.animation);
	    }
	/**
	 * Same movement as updateSteered, for kind 500, plus placing the linked part by facing. On
	 * death it spawns a random item once and hides the part.
	 */
	public static void updateSteeredWithPart(GameObject sprite)
	    {
	        if(sprite.offsetY < 0)
	            sprite.offsetY = 0;
	        if(sprite.health > 0)
	        {
	            if(sprite.frame > sprite.rotation)
	            {
	                if(sprite.hitboxSize != 0 && ((sprite.paused && sprite.bossMode) || !sprite.paused))
	                {
	                    sprite.animation += sprite.hitboxSize;
	                    if(sprite.animation < 0)
	                        sprite.animation += 8;
	                    if(sprite.animation > 7)
	                        sprite.animation -= 8;
	                }
	                if(!sprite.paused)
	                    sprite.frame = 0;
	                else
	                    sprite.hitboxSize = 0;
	            } else
	            {
	                sprite.frame++;
	            }
	            if(sprite.frame <= sprite.rotation)
	            {
	                sprite.x += sprite.speedX * directionOffsets[sprite.animation][0];
	                sprite.y += sprite.speedY * directionOffsets[sprite.animation][1] + scrollStep;
	            } else
	            {
	                sprite.y += scrollStep;
	            }
	            if(sprite.delay <= 0)
	                sprite.vulnerable = true;
	            // place the attached part according to the facing direction
	            GameObject part = sprite.subParts[0];
	            // The part's speed is its offset from this sprite in updateTurret, so it moves
	            // around the body as it turns.
	            switch(sprite.animation)
	            {
	            case 0:
	                part.speedX = 0;
	                part.speedY = -5;
	                break;
	            case 1:
	                part.speedX = -1;
	                part.speedY = -5;
	                break;
	            case 2:
	                part.speedX = 0;
	                part.speedY = -5;
	                break;
	            case 3:
	                part.speedX = 2;
	                part.speedY = -3;
	                break;
	            case 4:
	                part.speedX = 0;
	                part.speedY = -1;
	                break;
	            case 5:
	                part.speedX = -2;
	                part.speedY = -3;
	                break;
	            case 6:
	                part.speedX = 0;
	                part.speedY = -5;
	                break;
	            case 7:
	                part.speedX = 1;
	                part.speedY = -5;
	                break;
	            }
	        } else
	        {
	            // The vulnerable flag guards the death work, so the item spawns and the part is
	            // cleared only once. Release also waits until frameTime exceeds 500. Before that
	            // the sprite scrolls and alternates frames 8 and 9.
	            if(sprite.vulnerable)
	            {
	                sprite.vulnerable = false;
	                sprite.subParts[0].imageId = -1;
	                sprite.subParts[0].vulnerable = false;
	                spawnRandomItem(sprite.x, sprite.y);
	                if(frameTime > 500L)
	                    releaseSprite(sprite);
	            }
	            sprite.y += scrollStep;
	            if(sprite.animation == 8)
	                sprite.animation = 9;
	            else
	                sprite.animation = 8;
	        }
	        sprite.frameX = (short)(sprite.frameWidth * sprite.animation);
	    }
/**
 * Moves enemy bullets in fixed point, pushes the player on contact and releases bullets that leave
 * the field.
 */
public static void updateEnemyBullets()
{
    short limit = poolUsed[4];
    int count = 0;
    int j = 0;
    // The scan stops after poolUsed[4] entries whose free flag is false, so that limit caps
    // the work per frame no matter how long the pool is. An entry is counted before the collision
    // test, so one released on contact still counts.
    for(; j < spritePools[4].length && count < limit; j++)
    {
        GameObject obj = spritePools[4][j];
        if(!obj.free)
        {
            count++;
            // A hit pushes the player away by four times the offset plus four times the bullet
            // speed; updatePlayer decays or overrides that speed next tick and clamps it.
            if(player.phase == 1 && invulnerableTicks <= 0 && collides(obj, player))
            {
                player.speedX += (player.x - obj.x) * 4;
                player.speedY += (player.y - obj.y) * 4;
                player.speedX += obj.speedX * 4;
                player.speedY += obj.speedY * 4;
                releaseSprite(obj);
                if(player.delay >= 0)
                    player.delay++;
                continue;
            }
            // fixedX and fixedY are the position scaled by 32, moved each frame by
            // fixedSpeedX and fixedSpeedY.
            obj.fixedX += obj.fixedSpeedX;
            obj.fixedY += obj.fixedSpeedY;
            // frame holds the power argument of launchProjectile: bullets launched with -2 ignore
            // the scroll, while 0 and 1 also drift down with the ground by scrollStep pixels.
            if(obj.frame > -2)
                obj.fixedY += scrollStep * 32;
            // positions are kept scaled by 32; round them to screen pixels
            obj.x = (short)((obj.fixedX + 16) / 32);
            obj.y = (short)((obj.fixedY + 16) / 32);
            // A bullet is released once its centre leaves 0 to 128 on either axis.
            if(obj.y < 0 || obj.y > 128 || obj.x < 0 || obj.x > 128)
                releaseSprite(obj);
            // frameX alternates between 0 and frameWidth on each frame.
            if(obj.frameX == 0)
                obj.frameX = obj.frameWidth;
            else
                obj.frameX = 0;
        }
    }
}
/**
 * Animates effects in pool 6, keeps child effects at a fixed offset from their parent, and
 * releases them at the end of their frames or off screen.
 */
public static void updateExplosions()
{
    short limit = poolUsed[6];
    int count = 0;
    int j = 0;
    for(; j < spritePools[6].length && count < limit; j++)
    {
        GameObject obj = spritePools[6][j];
        if(!obj.free)
        {
            count++;
            obj.frame++;
            // The release check runs before the modulo so the end of the cycle can be seen. A
            // looping sprite is never released here, only by going off screen.
            if(obj.frame == obj.maxHitPoints && !obj.looping)
            {
                releaseSprite(obj);
                continue;
            }
            if(obj.parent != null)
            {
                // A sprite with a parent keeps the fixed offset (anchorX, anchorY) from it.
                obj.x = (short)(obj.anchorX + obj.parent.x);
                obj.y = (short)(obj.anchorY + obj.parent.y);
            }
            // maxHitPoints must be nonzero. With 4 the counter runs 1, 2, 3 and is released on 4,
            // unless looping is set, in which case it wraps to 0 and loops.
            obj.frame %= obj.maxHitPoints;
            // The sprite may sit up to frameWidth and frameHeight outside the 0..128 area before it is
            // released, so a partly visible sprite stays.
            if(obj.x <= 128 + obj.frameWidth && obj.y <= 128 + obj.frameHeight && obj.x >= -obj.frameWidth && obj.y >= -obj.frameHeight)
                obj.frameX = (short)(obj.frame * obj.frameWidth);
            else
                releaseSprite(obj);
        }
    }
}

	
	// moves the pickups and applies them when they touch the player
	public void updateItems() {
		// Same visiting pattern as the other pools: stop after poolUsed[1] slots in use.
		var limit = poolUsed[1];
		var count = 0;

		for (int index = 0; index < spritePools[1].length && count < limit; index++) {
			var sprite = spritePools[1][index];
			if (!sprite.free) {
				++count;
				// frame toggles between an even value and the next odd one each frame, e.g. 4,
				// 5, 4. frameX follows as frame times frameWidth.
				if(sprite.frame % 2 == 0)
					sprite.frame++;
				else sprite.frame--;
				sprite.frameX = (short)(sprite.frame*sprite.frameWidth);
				// delay 1 marks a collected pickup still in flight. Its speedX and speedY are
				// velocities in 1/128 units per frame.
				if (sprite.delay == 1) {
					sprite.x += sprite.speedX / 128; 
					sprite.y += sprite.speedY / 128;
				} else {
					// Uncollected items fall with the ground plus speedY, 1 or 2 pixels per tick
					// from spawnRandomItem.
					sprite.y += scrollStep + sprite.speedY;
					if (sprite.delay != 1 && player.phase == 1 && collides(sprite, player)) {
						// The id is the item kind: 101 life, 201 bomb, 301 helpers, 401 weapon,
						// 501 medal.
						var kind = sprite.id;
						
						switch (kind) {
						case 101: {
							// Aims the pickup at (100, 0) so it arrives in five frames. From
							// x 40, speedX is 60*128/5 = 1536, which is 12 units a frame.
							sprite.speedX = (short) ((100 - sprite.x) * 128 / 5);
							sprite.speedY = (short) ((0 - sprite.y) * 128 / 5);
							
							if(lives>=4) {
								releaseSprite(sprite);
								break;
							}
							
							// With positive speedX and negative speedY the pickup keeps flying and is
							// credited when it leaves the screen. In every other case it is
							// credited here.
							if (sprite.speedX > 0 && sprite.speedY < 0 || lives>=4) {
								break;
							}
							
							++lives;
							needsRedraw = true;
							releaseSprite(sprite);
							break;
						}
						case 201: {
							sprite.speedX = (short) ((100 - sprite.x) * 128 / 5);
							sprite.speedY = (short) ((0 - sprite.y) * 128 / 5);
							
							if(bombs>=8) {
								releaseSprite(sprite);
								break;
							}
							
							// Same as case 101, except a life keeps flying only when both speedX and
							// speedY are positive. The cap here is 8.
							if (sprite.speedX > 0 && sprite.speedY > 0 || bombs>=8) {
								break;
							}
							++bombs;
							needsRedraw = true;
							releaseSprite(sprite);
							break;
						}
						case 301: {
							// spawnHelper sets helpersActive, so only the first such pickup spawns
							// the pair of shots.
							if (!helpersActive) {
								spawnHelper(true);
								spawnHelper(false);
							}
							
							releaseSprite(sprite);
							break;
						}
						// A weapon pickup raises weaponLevel up to 2 and is removed at once.
						case 401: {
							if (weaponLevel < 2) {
								++weaponLevel;
							}
							
							releaseSprite(sprite);
							break;
						}
						// A medal scores 100 and a medal at once, then flies up-left 8 pixels per
						// tick until released off screen.
						case 501: {
							sprite.speedX = -1024;
							sprite.speedY = -1024;
							score += 100;
							++medals;
						}
						}
						
						// delay 1 marks the pickup collected, so it is not collected again.
						sprite.delay = 1;
						if (soundEnabled) {
							setPendingSound(0, 1);
						}
					}
				}
				
				// Both axes span 0 to 128. A sprite counts as gone once it is a full frameWidth or
				// frameHeight past an edge.
				if (
						!sprite.free && (sprite.y > 128 + sprite.frameHeight ||
						sprite.y < -sprite.frameHeight ||
						sprite.x > 128 + sprite.frameWidth ||
						sprite.x < -sprite.frameWidth)) {
					
					// Collected lives and bombs still in flight are credited when they leave the
					// field, if below the caps of 4 and 8.
					if (sprite.delay == 1) {
						switch (sprite.id) {
						case 101: {
							if (lives<4) {
								++lives;
								needsRedraw = true;
							}
							break;
						}
						case 201: {
							if (bombs<8) {
								++bombs;
								needsRedraw = true;
							}
						}
						}
					}
					
					releaseSprite(sprite);
				}
			}
		}

	}
	
	/**
	 * Frees a slot: sets free, lowers the pool count, empties its drawing slot and frees its
	 * attached parts.
	 */
	public static void releaseSprite(GameObject sprite) {
		// A part whose parent is still in use cannot be freed on its own. Trying sets the error
		// state and leaves the slot claimed. Parts are freed through their parent, recursively
		// over the first partCount subParts.
		if (sprite.parent != null && !sprite.parent.free) {
			gameState = 3;
			errorText = "free_process";
		} else if (!sprite.free) {
			sprite.free = true;
			// The pool is id % 100, the same mapping that acquireSprite used.
			--poolUsed[sprite.id % 100];
			// drawLayer -1 means the sprite was never placed in the grid. Otherwise layerSlot holds the
			// column that registerSprite chose.
			if (sprite.drawLayer != -1) {
				layers[sprite.drawLayer][sprite.layerSlot] = null;
				--layerCounts[sprite.drawLayer];
			}

			// Parts are freed after the parent's free flag is set, so the parent check above lets
			// them go.
			for (int part = 0; part < sprite.partCount; ++part) {
				releaseSprite(sprite.subParts[part]);
			}

		}
	}
	
	/**
	 * Spawns one helper below the field on the given side. Pool 2 has two slots, so at most one
	 * pair exists.
	 */
	public static void spawnHelper(boolean fromLeft) {
		var shot = acquireSprite(2);
		shot.imageId = 5;
		shot.delay = 11;
		// From the right, the shot starts half the player's width past 128, with negative anchorX
		// and damage -1. From the left, it starts at -12 with both positive.
		if (!fromLeft) {
			shot.x = (short) (128 + player.frameWidth / 2);
			shot.y = (short) (128 + player.frameHeight / 2);
			shot.anchorX = (short) (-player.frameWidth);
			shot.damage = -1;
			shot.layer = 1;
		} else {
			shot.x = -12;
			shot.y = (short) (128 + player.frameHeight / 2);
			shot.anchorX = player.frameWidth;
			shot.damage = 1;
			shot.layer = 1;
		}

		// Phase 0 with delay 11 starts the fly-in in updateHelpers.
		shot.phase = 0;
		shot.anchorY = 8;
		shot.frameWidth = player.frameWidth;
		shot.frameHeight = player.frameHeight;
		shot.frameY = 0;
		shot.releaseOffscreen = false;
		// Marks the side shots as running so no further pairs spawn. Each shot also counts toward
		// helperCount.
		helpersActive = true;
		++helperCount;
		shot.drawLayer = 7;
		registerSprite(shot);
	}
	
	/**
	 * Claims the first free slot in pool depth % 100 and resets its shared fields. A full pool
	 * sets the error state, except for effects (106), which only return null; spawnEffect returns
	 * early in that case.
	 */
	public static GameObject acquireSprite(int depth) {
	    GameObject found = null;
	    // The pool is the last two digits of the id, so 20100 and 20300 both come from pool 0 and
	    // 106 comes from pool 6. The full id is kept in the field id so releaseSprite can find the pool
	    // again.
	    var pool = (short) (depth % 100);

	    // slots flagged free can be reused
	    for (var slot = 0; slot < spritePools[pool].length && found == null; ++slot) {
	        // A slot is unused while its free flag is true. Claiming a slot
	        // clears the flag, and releaseSprite sets it back.
	        if (spritePools[pool][slot].free) {
	            found = spritePools[pool][slot];
	        }
	    }

	    if (found == null) {
	        // Running out of effect slots is tolerated; any other pool running out is an error.
	        if (depth != 106) {
	            gameState = 3;
	            errorText = "proc " + depth;
	        }

	        return null;
	    } else {
	        if (pool == 0) {
	            // Pool 0 also serves every template sprite, splash, turret, drone and linked part,
	            // so all of them raise enemiesSpawned.
	            ++enemiesSpawned;
	        }

	        // Fields common to every kind are reset here; each spawn routine sets the rest.
	        found.sourceRecord = -1;
	        found.serial = nextSerial++;
	        found.free = false;
	        found.id = depth;
	        found.parent = null;
	        found.partCount = 0;
	        found.drawLayer = -1;
	        found.releaseDelay = 0;
	        found.points = 0;
	        // poolUsed counts the slots in use in each pool. releaseSprite lowers it, and
	        // updateItems uses it to end its scan early.
	        ++poolUsed[pool];
	        return found;
	    }
	}
	
	/**
	 * Adds the sprite to the first empty slot in row drawLayer and records the slot for
	 * releaseSprite.
	 */
	public static void registerSprite(GameObject sprite) {
	    var slot = 0;
	    try {
	        // Takes the first empty column in row drawLayer. A full row sets the error state and keeps
	        // the sprite out of the grid.
	        for (; slot < layers[sprite.drawLayer].length && layers[sprite.drawLayer][slot] != null; ++slot) {
	        }

	        if (slot == layers[sprite.drawLayer].length) {
	            gameState = 3;
	            errorText = "no more depth proc for " + sprite.drawLayer;
	            // Not placed in the grid, so releaseSprite must not clear a column of this row.
	            sprite.drawLayer = -1;
	            return;
	        }

	        // layerSlot is kept as a byte, enough for rows of 50.
	        layers[sprite.drawLayer][slot] = sprite;
	        sprite.layerSlot = (byte) slot;
	        ++layerCounts[sprite.drawLayer];
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Creates the player in its single slot with a 26x23 frame; phase 0 makes updatePlayer do a
	 * full reset on the first tick.
	 */
	public static void spawnPlayer(int id) {
		var sprite = acquireSprite(id);
		sprite.imageId = 5;
		sprite.frame = -1;
		sprite.frameY = 0;
		sprite.frameWidth = 26;
		sprite.frameHeight = 23;
		// The hitbox is 12 by 16, smaller than the drawn frame.
		sprite.halfWidth = 6;
		sprite.halfHeight = 8;
		sprite.phase = 0;
		sprite.drawLayer = 7;
		registerSprite(sprite);
	}
	
	/**
	 * Fires one shot from source, 2 pixels above it. ammoValue becomes the shot's sideways speed,
	 * which updatePlayerShots adds each tick.
	 */
	public static void spawnPlayerShot(GameObject source, int pattern, int step, int ammoValue) {
		var child = acquireSprite(5);
		child.speedX = (short) ammoValue;
		// Each pattern row is {imageId, frameWidth, frameHeight, health step}. For example, {46, 19, 22, 3}
		// gives health 48 and half sizes 9 and 11.
		child.imageId = shotPatterns[pattern][step][0];
		child.health = 0;
		child.frameX = 0;
		child.frameY = 0;
		child.frameWidth = shotPatterns[pattern][step][1];
		child.frameHeight = shotPatterns[pattern][step][2];
		// Shots start at the source's x and nearly its y.
		child.x = source.x;
		child.y = (short) (source.y - 2);
		child.halfWidth = (short) (child.frameWidth / 2);
		child.halfHeight = (short) (child.frameHeight / 2);
		child.health = (short) (16 * shotPatterns[pattern][step][3]);
		child.drawLayer = 8;
		registerSprite(child);
	}
	/**
	 * Spawns an enemy from a level record: common fields from the template, then kind-specific
	 * setup. Kinds 400 and 500 get a linked part, and the bosses get their guns.
	 */
	public static void spawnFromTemplate(int id, short[] template) {
		var sprite = acquireSprite(id);
		sprite.sourceRecord = firingRecord;
		var kind = (short) (id % 10000);
		// Defaults for every kind; the branches below override them.
		sprite.vulnerable = true;
		sprite.dropsItem = true;
		sprite.releaseOffscreen = true;
		sprite.breaksOnContact = true;
		// template[6] and [7] are the position, [8] and [9] the speed and [5] the health, already
		// multiplied by 16 in updateLevel.
		sprite.x = template[6];
		sprite.y = template[7];
		sprite.speedX = template[8];
		sprite.speedY = template[9];
		sprite.health = template[5];
		// At stage 0 until moverSpawned is set, each template sprite takes over currentEntity (the last
		// one wins) and has releaseOffscreen cleared.
		if (stage == 0 && !moverSpawned) {
			sprite.releaseOffscreen = false;
			currentEntity = sprite;
		}

		// Kind 100 keeps the template as record and is worth 10 points.
		if (kind == 100) {
			sprite.drawLayer = 3;
			sprite.imageId = 2;
			sprite.record = template;
			sprite.frameWidth = 26;
			sprite.frameHeight = 26;
			sprite.halfWidth = 13;
			sprite.halfHeight = 13;
			sprite.animation = 0;
			sprite.vulnerable = true;
			// The sprite cannot be released off screen during its first 10 ticks.
			sprite.releaseDelay = 10;
			sprite.points = 10;
			sprite.frame = 0;
			sprite.delay = 0;
			sprite.phase = 0;
			switch (id) {
			// template[11] is the target row and template[12] non-zero turns on homing.
			case 20100:
				sprite.delay = template[11];
				sprite.homing = template[12] != 0;
				break;
			// template[11] is the leg length, [12] the turn step and [13] the start direction,
			// doubled to sixteenths.
			case 30100:
				sprite.rotation = template[11];
				sprite.hitboxSize = template[12];
				sprite.animation = (byte) (template[13] * 2);
				sprite.grounded = template[14] != 0;
				sprite.delay = 0;
				break;
			// A stop row of 0 or below becomes -1, which means the player's row.
			case 40100:
				sprite.delay = template[11];
				sprite.offsetX = template[12];
				sprite.offsetY = sprite.offsetX;
				if (sprite.delay <= 0) {
					sprite.delay = -1;
				}

				sprite.phase = 0;
				sprite.damage = 0;
				break;
			// template[11] is the vertical phase length, [12] the final sideways speed.
			case 50100:
				sprite.scale = template[11];
				sprite.gravity = template[12];
				sprite.grounded = template[13] != 0;
				break;
			// template[13] is the fire period, with 0 meaning 20; the sprite is 50x42 but its
			// hitbox is only 16x24.
			case 60100:
				sprite.points = 100;
				sprite.delay = template[11];
				sprite.homing = template[12] != 0;
				sprite.offsetY = template[13];
				if (sprite.offsetY == 0) {
					sprite.offsetY = 20;
				}

				sprite.damage = sprite.offsetY;
				sprite.imageId = 4;
				sprite.phase = 0;
				sprite.frameX = 0;
				sprite.frameY = 0;
				sprite.frameWidth = 50;
				sprite.frameHeight = 42;
				sprite.halfWidth = 8;
				sprite.halfHeight = 12;
				sprite.breaksOnContact = false;
			}
		} else if (kind != 400 && kind != 500) {
			// Kind 600 is a ground object that scrolls; its form comes from template[4].
			if (kind == 600) {
				short variant = template[4];
				sprite.points = 40;
				// A variant past the end of the enemy tables gets the large 208 by 69 form in row
				// 0, with frameY 100.
				if (variant >= enemyTypes.length) {
					sprite.imageId = 5;
					sprite.frameX = 0;
					sprite.frameY = 100;
					sprite.frameWidth = 208;
					sprite.frameHeight = 69;
					sprite.drawLayer = 0;
				} else {
					sprite.releaseDelay = 15;
					sprite.imageId = (short) enemyTypes[variant];
					// Only imageId 15, at stage 8 with nextRecord of at least 40, goes to row
					// 6.
					if (sprite.imageId == 15 && stage == 8 && nextRecord >= 40) {
						sprite.drawLayer = 6;
					} else {
						sprite.drawLayer = 0;
					}

					sprite.frameWidth = (short) enemyWidths[variant];
					sprite.frameHeight = (short) enemyHeights[variant];
					sprite.frameX = 0;
					sprite.frameY = 0;
				}

				sprite.breaksOnContact = false;
				sprite.halfWidth = (short) (sprite.frameWidth / 2);
				sprite.halfHeight = (short) (sprite.frameHeight / 2);
				// Moves the object 7 pixels up from its record position.
				sprite.y = (short) (sprite.y - 7);
			} else if (kind == 800) {
				sprite.points = 50;
				sprite.x = template[6];
				sprite.y = template[7];
				sprite.speedX = 0;
				sprite.speedY = (short) (scrollStep * 4);
				sprite.delay = template[10];
				sprite.timeLeft = 30;
				sprite.shield = 30;
				sprite.health = template[5];
				sprite.imageId = 34;
				sprite.frameY = 0;
				sprite.frameWidth = 14;
				sprite.frameHeight = 39;
				sprite.halfWidth = 6;
				sprite.halfHeight = 12;
				sprite.drawLayer = 7;
			} else if (kind == 700) {
				sprite.releaseDelay = 15;
				// template[4] 0 gives a floating iceberg in phase 1; other values keep the image
				// already in the slot in phase 0.
				if (template[4] == 0) {
					sprite.imageId = 18;
					sprite.damage = 0;
					sprite.maxHitPoints = 0;
					sprite.phase = 1;
					sprite.drawLayer = 2;
					sprite.frameWidth = 24;
					sprite.frameHeight = 24;
				} else {
					sprite.drawLayer = 0;
					sprite.phase = 0;
					// The size comes from the image indexed by imageId.
					sprite.frameWidth = (short) images[sprite.imageId].getWidth();
					sprite.frameHeight = (short) images[sprite.imageId].getHeight();
				}

				sprite.frameX = 0;
				sprite.frameY = 0;
				sprite.halfWidth = 9;
				sprite.halfHeight = 9;
				sprite.dropsItem = false;
				sprite.vulnerable = false;
			} else if (kind == 200) {
				sprite.drawLayer = 4;
				sprite.dropsItem = false;
				sprite.breaksOnContact = false;
				if (id == 10200) {
					sprite.points = 1000;
					sprite.frame = 0;
					sprite.frameX = 0;
					sprite.frameY = 0;
					sprite.maxHitPoints = 5;
					sprite.damage = 5;
					sprite.halfWidth = 20;
					sprite.halfHeight = 30;
					sprite.health = 640;
					sprite.imageId = 3;
					sprite.frameWidth = 95;
					sprite.frameHeight = 63;
					// owner.delay counts attached parts, since spawnGun, spawnAttachedShot and
					// spawnLinked each add one. It must be zeroed before the parts are spawned.
					// This sprite ends at 3.
					sprite.delay = 0;
					sprite.partCount = 0;
					if (stage == 1 && !hoverBossSpawned) {
						currentEntity = sprite;
					}

					// Three guns at (0, 6), (30, -7) and (-30, -7) from the body's centre.
					spawnGun(sprite, (short) 0, (short) 6, null);
					spawnGun(sprite, (short) 30, (short) -7, null);
					spawnGun(sprite, (short) -30, (short) -7, null);
				} else if (id == 20200) {
					sprite.drawLayer = 0;
					sprite.points = 1500;
					sprite.x = 64;
					sprite.y = template[7];
					sprite.frame = 0;
					sprite.speedX = 16;
					sprite.speedY = 16;
					sprite.damage = 1;
					sprite.health = 640;
					// burstCount 7 sets the countdown between woken gun pairs.
					sprite.burstCount = 7;
					sprite.wobble = sprite.burstCount;
					sprite.imageId = 9;
					sprite.frameX = 0;
					sprite.frameY = 0;
					sprite.frameWidth = 67;
					sprite.frameHeight = 98;
					sprite.phase = 0;
					sprite.delay = 0;
					spawnGun(sprite, (short) -19, (short) -23, null);
					spawnGun(sprite, (short) 20, (short) -23, null);
					spawnGun(sprite, (short) -23, (short) -13, null);
					spawnGun(sprite, (short) 24, (short) -13, null);
					spawnGun(sprite, (short) -19, (short) -3, null);
					spawnGun(sprite, (short) 20, (short) -3, null);
					spawnGun(sprite, (short) -23, (short) 6, null);
					spawnGun(sprite, (short) 24, (short) 6, null);
					spawnGun(sprite, (short) -19, (short) 15, null);
					spawnGun(sprite, (short) 20, (short) 15, null);
					// These become subParts 10 and 11, which updateSwarmBoss uses in phase 1.
					spawnAttachedShot(sprite, (short) 0, (short) 3);
					spawnAttachedShot(sprite, (short) 0, (short) 25);
					sprite.halfWidth = 20;
					sprite.halfHeight = 30;
					sprite.vulnerable = false;
				} else if (id == 30200) {
					sprite.points = 2000;
					sprite.x = template[6];
					sprite.y = template[7];
					sprite.speedX = template[8];
					sprite.speedY = template[9];
					sprite.frameX = 0;
					sprite.frameY = 0;
					sprite.frameWidth = 95;
					sprite.frameHeight = 63;
					sprite.halfWidth = 15;
					sprite.halfHeight = 22;
					sprite.phase = 0;
					sprite.health = 640;
					sprite.imageId = 7;
					sprite.delay = 0;
					spawnGun(sprite, (short) 18, (short) 21, null);
					spawnGun(sprite, (short) -18, (short) 21, null);
					spawnGun(sprite, (short) 12, (short) 3, null);
					spawnGun(sprite, (short) -12, (short) 3, null);
					spawnGun(sprite, (short) 38, (short) -13, null);
					spawnGun(sprite, (short) -38, (short) -13, null);
					spawnGun(sprite, (short) 0, (short) -13, null);
					// Each gun's damage is its fixed circle direction: 16 points straight down, 14
					// slightly right and 18 slightly left, so the outer guns aim inward.
					sprite.subParts[0].damage = 16;
					sprite.subParts[1].damage = 16;
					sprite.subParts[2].damage = 14;
					sprite.subParts[3].damage = 18;
					sprite.subParts[4].damage = 18;
					sprite.subParts[5].damage = 14;
					sprite.subParts[6].damage = 16;
					sprite.vulnerable = false;
				}

			}
		} else {
			// Kinds 400 and 500 are steered ground vehicles with one linked part.
			if (stage == 2 && !steeredSpawned) {
				currentEntity = sprite;
			}

			// At stage 6 the vehicle from record 35 is placed 10 pixels higher.
			if (stage == 6 && sprite.sourceRecord == 35) {
				sprite.y -= 10;
			}

			sprite.points = 10;
			sprite.drawLayer = 0;
			sprite.vulnerable = false;
			// template[4] lets a paused vehicle turn once more, [11] is the leg length, [12] the
			// turn step, [13] the start direction and [15] 1 stops it after the first leg.
			sprite.bossMode = template[4] != 0;
			sprite.rotation = template[11];
			sprite.hitboxSize = template[12];
			sprite.animation = (byte) template[13];
			sprite.paused = template[15] == 1;
			sprite.delay = 0;
			sprite.frame = 0;
			// The linked part raises this sprite's delay to 1, so it stays unhittable until the
			// part dies; template[14] is the part's fire period.
			var linked = spawnLinked(sprite);
			linked.offsetY = template[14];
			linked.health = template[5];
			// The owner uses half the linked part's health, e.g. 128 gives 64.
			sprite.health = (short) (linked.health / 2);
			sprite.frameY = 0;
			// Kind 500 uses a 25x25 image and drops its item itself in updateSteeredWithPart.
			if (kind == 500) {
				sprite.imageId = 28;
				sprite.frameWidth = 25;
				sprite.frameHeight = 25;
				sprite.dropsItem = false;
			} else {
				sprite.imageId = 6;
				sprite.frameWidth = 26;
				sprite.frameHeight = 28;
			}

			sprite.halfWidth = (short) (sprite.frameWidth / 2);
			sprite.halfHeight = (short) (sprite.frameHeight / 2);
		}

		// Every kind is registered in its row as the last step.
		registerSprite(sprite);
	}
	
	// without an owner the splash is built from the template, else it is attached to the owner
	public static void spawnGun(GameObject owner, short ammoValue, short speedValue, short[] template) {
		// Creates a gun. Without an owner it is a ground gun taken from the template; with an
		// owner it becomes a dormant boss part at offset (ammoValue, speedValue).
		var splash = acquireSprite(20300);
		if (owner == null) {
			splash.sourceRecord = firingRecord;
			splash.x = template[6];
			splash.y = template[7];
			// At stages 7 and 8, guns from late records are placed 8 pixels higher.
			if (stage == 7 && nextRecord > 25 || stage == 8 && nextRecord > 26) {
				splash.y -= 8;
			}

			splash.speedX = template[8];
			splash.speedY = template[9];
			splash.health = template[5];
			// template[10] is the fire period, [11] the rest length, [12] the burst length and
			// [13] the start direction.
			splash.offsetY = template[10];
			splash.spawnY = template[11];
			splash.mass = template[12];
			splash.animation = (byte) template[13];
			splash.frame = 0;
			splash.damage = 0;
			// delay starts at the full period, so the first shot comes after offsetY + 1 ticks.
			splash.delay = splash.offsetY;
			// The animation value forces the signs. Values 3 to 5 make speedY positive, below 2 or
			// above 6 negative, and 2 and 6 keep its sign. Below 4 makes speedX positive, above 4
			// negative, and 4 keeps its sign.
			if ((splash.animation > 6 || splash.animation < 2) && splash.speedY > 0) {
				splash.speedY = (short) (splash.speedY * -1);
			}

			if (splash.animation > 2 && splash.animation < 6 && splash.speedY < 0) {
				splash.speedY = (short) (splash.speedY * -1);
			}

			if (splash.animation < 4 && splash.speedX < 0) {
				splash.speedX = (short) (splash.speedX * -1);
			}

			if (splash.animation > 4 && splash.speedX > 0) {
				splash.speedX = (short) (splash.speedX * -1);
			}

			splash.phase = 0;
			splash.drawLayer = 1;
		} else {
			// The owner counts its parts in delay.
			attachSprite(owner, splash);
			splash.speedX = ammoValue;
			splash.speedY = speedValue;
			++owner.delay;
			splash.dropsItem = false;
			splash.releaseOffscreen = false;
			// Phase 100 parts stay idle until the boss sets offsetY and delay.
			splash.phase = 100;
			splash.delay = 1;
			splash.offsetY = -1;
			splash.health = 192;
			// Parts of an owner in drawLayer 4 go to row 5. All others go to row 1.
			if (owner.drawLayer == 4) {
				splash.drawLayer = 5;
			} else {
				splash.drawLayer = 1;
			}

			// frame 1 and damage 16 set the default direction straight down.
			splash.frame = 1;
			splash.damage = 16;
		}

		// Every gun is a 9x9 image with a 14x14 hitbox and is worth 10 points.
		splash.breaksOnContact = false;
		splash.points = 10;
		splash.imageId = 29;
		splash.frameY = 0;
		splash.frameWidth = 9;
		splash.frameHeight = 9;
		splash.halfWidth = 7;
		splash.halfHeight = 7;
		registerSprite(splash);
	}
	
	/**
	 * Creates a ground turret from the template; it fires aimed shots every template[10] + 1
	 * ticks.
	 */
	public static void spawnTurret(short[] template) {
		var turret = acquireSprite(30300);
		turret.sourceRecord = firingRecord;
		turret.points = 20;
		turret.x = template[6];
		turret.y = template[7];
		// At stage 2, turrets from records 28 to 37 are placed 8 pixels higher.
		if (stage == 2 && nextRecord >= 28 && nextRecord <= 37) {
			turret.y -= 8;
		}

		turret.health = template[5];
		turret.offsetY = template[10];
		turret.delay = turret.offsetY;
		turret.imageId = 17;
		turret.frameY = 0;
		turret.frameWidth = 26;
		turret.frameHeight = 25;
		turret.halfWidth = (short) (turret.frameWidth / 2);
		turret.halfHeight = (short) (turret.frameHeight / 2);
		turret.vulnerable = true;
		turret.releaseOffscreen = true;
		turret.dropsItem = false;
		turret.drawLayer = 1;
		registerSprite(turret);
	}
	/**
	 * Creates a drone from the template, like a turret with a smaller image.
	 */
	public static void spawnDrone(short[] template) {
		var drone = acquireSprite(40300);
		drone.sourceRecord = firingRecord;
		drone.points = 20;
		drone.x = template[6];
		drone.y = template[7];
		if (stage == 2 && nextRecord >= 27 && nextRecord <= 35) {
			drone.y -= 7;
		}

		drone.health = template[5];
		drone.offsetY = template[10];
		drone.delay = drone.offsetY;
		drone.imageId = 30;
		drone.frameY = 0;
		drone.frameWidth = 16;
		drone.frameHeight = 15;
		drone.halfWidth = (short) (drone.frameWidth / 2);
		drone.halfHeight = (short) (drone.frameHeight / 2);
		drone.vulnerable = true;
		drone.releaseOffscreen = true;
		drone.dropsItem = false;
		drone.drawLayer = 1;
		registerSprite(drone);
	}

	/**
	 * Creates a 15x15 boss part that fires a sweeping stream; it stays idle until the owner wakes
	 * it.
	 */
	public static void spawnAttachedShot(GameObject owner, short ammoValue, short speedValue) {
		var shot = acquireSprite(50300);
		attachSprite(owner, shot);
		++owner.delay;
		shot.points = 20;
		shot.imageId = 31;
		shot.frameY = 0;
		shot.frameWidth = 15;
		shot.frameHeight = 15;
		shot.halfWidth = (short) (shot.frameWidth / 2);
		shot.halfHeight = (short) (shot.frameHeight / 2);
		shot.vulnerable = false;
		shot.releaseOffscreen = false;
		shot.dropsItem = false;
		shot.delay = 0;
		shot.speedX = ammoValue;
		shot.speedY = speedValue;
		shot.frame = 1;
		shot.health = 352;
		// damage -1 and offsetY -1 leave it idle until updateSwarmBoss sets them.
		shot.damage = -1;
		shot.offsetY = -1;
		shot.phase = 100;
		shot.drawLayer = 1;
		registerSprite(shot);
	}
	
	/**
	 * Creates the linked part of a steered vehicle at the owner's centre; its health and fire
	 * period are set by the caller.
	 */
	public static GameObject spawnLinked(GameObject owner) {
		var linked = acquireSprite(10300);
		attachSprite(owner, linked);
		++owner.delay;
		linked.points = 10;
		linked.x = owner.x;
		linked.y = owner.y;
		linked.speedX = 0;
		linked.speedY = 0;
		linked.delay = 0;
		linked.imageId = 30;
		linked.frameWidth = 16;
		linked.frameHeight = 15;
		linked.halfWidth = (short) (linked.frameWidth / 2);
		linked.halfHeight = (short) (linked.frameHeight / 2);
		linked.dropsItem = false;
		linked.vulnerable = true;
		linked.releaseOffscreen = false;
		linked.releaseDelay = 10;
		linked.drawLayer = 1;
		registerSprite(linked);
		return linked;
	}

	/**
	 * Adds a hit effect only while fewer than two effects are alive, so many hits in one tick do
	 * not fill the pool.
	 */
	public void trySpawnExplosion(int x, int y) {
		if (poolUsed[6] < 2) {
			spawnExplosion(x, y);
		}
	}
	
	/**
	 * Always asks for an effect; acquireSprite returns null when pool 6 is full and spawnEffect
	 * then does nothing.
	 */
	public void spawnExplosion(int x, int y) {
		spawnEffect(106, x, y, null, false);
	}


    /**
     * Creates an effect sprite, either at (x, y) or attached to parent at that offset, playing its
     * frames once or looping.
     */
    public static void spawnEffect(int kind, int x, int y, GameObject parent, boolean collided) {
        GameObject sprite = acquireSprite(kind);

        if (sprite == null) {
            return;
        }

        if (kind == 106) {
            sprite.maxHitPoints = 6;
            sprite.imageId = 13;
        }

        // collided selects looping, which updateExplosions reads.
        sprite.parent = parent;
        sprite.looping = collided;

        // With a parent, the x and y arguments go into anchorX and anchorY instead of x and y.
        if (parent != null) {
            sprite.anchorX = (short)x;
            sprite.anchorY = (short)y;
        } else {
            sprite.x = (short)x;
            sprite.y = (short)y;
        }

        // frame -1 makes the first update show frame 0.
        sprite.frame = -1;
        sprite.frameY = 0;
        // frameWidth is the image width split into maxHitPoints parts, so a 60-pixel image with 6 gives
        // 10.
        sprite.frameWidth = (short)(images[sprite.imageId].getWidth() / sprite.maxHitPoints);
        sprite.frameHeight = (short)images[sprite.imageId].getHeight();
        sprite.drawLayer = 8;
        registerSprite(sprite);
    }

    /**
     * Fires an enemy bullet from (x, y) in direction (dx, dy), scaled so its larger component is
     * bulletBaseSpeed + stage in 32nds of a pixel per tick.
     */
    public static void launchProjectile(int x, int y, int dx, int dy, int power) {
        GameObject sprite = acquireSprite(4);

        sprite.x = (short)x;
        sprite.y = (short)y;
        // power is stored in frame; updateEnemyBullets adds the scroll for powers above -2.
        sprite.frame = (short)power;

        // Without a given direction the projectile aims at the first object of pool 3
        if (dx == 0 && dy == 0) {
            // Pool 3 holds only the player, so this aims at the player.
            sprite.fixedSpeedX = spritePools[3][0].x - sprite.x;
            sprite.fixedSpeedY = spritePools[3][0].y - sprite.y;
        } else {
            sprite.fixedSpeedX = dx;
            sprite.fixedSpeedY = dy;
        }

        // abs is the larger of the two components; when both are 0 the scaling block is skipped.
        int abs = Math.abs(sprite.fixedSpeedX);

        if (abs < Math.abs(sprite.fixedSpeedY)) {
            abs = Math.abs(sprite.fixedSpeedY);
        }

        int half = abs / 2;

        if (abs > 0) {
            // The larger of the two components becomes bulletBaseSpeed + stage and the other keeps
            // its ratio, with half the divisor added for rounding. With dx 3, dy 4, bulletBaseSpeed 70
            // and stage 0, this gives 53 and 70.
            sprite.fixedSpeedX = (sprite.fixedSpeedX * (bulletBaseSpeed + stage) + half) / abs;
            sprite.fixedSpeedY = (sprite.fixedSpeedY * (bulletBaseSpeed + stage) + half) / abs;
            // speedX and speedY are the whole-pixel speed, used when a bullet pushes the player.
            sprite.speedX = (short)(sprite.fixedSpeedX / 32);
            sprite.speedY = (short)(sprite.fixedSpeedY / 32);
            // Positions in fixed point, 32 units per pixel.
            sprite.fixedX = sprite.x * 32;
            sprite.fixedY = sprite.y * 32;
            sprite.halfWidth = 2;
            sprite.halfHeight = 2;
        }

        sprite.imageId = 14;
        sprite.frameX = 0;
        sprite.frameY = 0;
        sprite.frameWidth = 6;
        sprite.frameHeight = 6;
        sprite.drawLayer = 8;
        registerSprite(sprite);
    }

    /**
     * Creates a trigger for a level record; frame 0 makes runTriggers fire it in the same step.
     */
    public static void spawnTrigger(short[] record) {
        GameObject sprite = acquireSprite(7);
        sprite.record = record;
        sprite.frame = 0;
        // record must hold at least four entries.
        sprite.delay = record[3];
        // nextRecord has not been advanced yet, so this is the record's index plus 1.
        sprite.sourceRecord = (short)(nextRecord + 1);
    }

    public static void spawnRandomItem(int x, int y) {
        int count = 0;
        int chance = 100;

        if (lives == 0) {
            count++;
        }

        if (weaponLevel == 0) {
            count++;
            chance -= 5;
        }

        if (bombs == 0) {
            count++;
        }

        // Each of lives, weaponLevel and bombs that is empty raises the first bound by about 13
        // (0, 13, 26, 40). An empty weaponLevel also lowers the upper bound from 100 to 95.
        int roll = randomRange(count * 40 / 3, chance);
        // Example: lives 0, weaponLevel 0 and bombs 1 give count 2, so the roll is 26 to 95.
        int itemType = -1;

        // With the initial dropThresholds a roll under 70 drops nothing. From there, each 5-point band
        // gives 401, 101, 301 or 201 in turn, and 90 or more gives 501.
        if (roll >= dropThresholds[0]) {
            if (roll >= dropThresholds[4]) {
                itemType = 501;
            } else if (roll >= dropThresholds[3]) {
                itemType = 201;
            } else if (roll >= dropThresholds[2]) {
                itemType = 301;
            } else if (roll >= dropThresholds[1]) {
                itemType = 101;
            } else {
                itemType = 401;
            }
        }

        if (itemType != -1) {
            // Items fall 1 pixel per tick at stages 0 to 2 and 2 pixels from stage 3.
            spawnItem(itemType, x, y, stage / 3 + 1);
        }
    }

    /**
     * Creates a pickup of the given kind at (x, y), kept 8 pixels inside the field, falling at
     * speed.
     */
    public static void spawnItem(int type, int x, int y, int speed) {
        int kind = type;

        // A kind is swapped for 501 when the player already holds the most of what it grants, or
        // for 301 while helpersActive is set.
        if (kind == 401 && weaponLevel == 2) {
            kind = 501;
        }

        if (kind == 101 && lives >= 4) {
            kind = 501;
        }

        if (kind == 201 && bombs >= 8) {
            kind = 501;
        }

        if (kind == 301 && helpersActive) {
            kind = 501;
        }

        // The kind is also the id, so every item lands in pool 1.
        GameObject sprite = acquireSprite(kind);

        // The position is clamped to 8 to 120 on both axes.
        if (x < 8) {
            x = 8;
        } else if (x > 120) {
            x = 120;
        }

        if (y < 8) {
            y = 8;
        } else if (y > 120) {
            y = 120;
        }

        sprite.x = (short)x;
        sprite.y = (short)y;
        sprite.imageId = 8;
        sprite.frameY = 0;
        sprite.frameWidth = 15;
        sprite.frameHeight = 14;
        sprite.halfWidth = 6;
        sprite.halfHeight = 6;
        sprite.delay = 0;
        sprite.speedY = (short)speed;
        // The frame pair follows the kind: 101 gives 0, 201 gives 2, up to 8 for 501; updateItems
        // toggles to the odd frame of each pair.
        sprite.frame = (short)((kind / 100 - 1) * 2);
        sprite.drawLayer = 6;
        registerSprite(sprite);
    }

    /**
     * Links child to parent as the next entry of subParts and counts it in partCount.
     */
    public static void attachSprite(GameObject parent, GameObject child) {
        // partCount counts the attached children and is also the next free slot in subParts.
        // Going past 18 puts gameState into state 3 with a message naming both id values.
        if (parent.partCount > 18) {
            gameState = 3;
            errorText = new StringBuffer().append("Trop de member dans un ").append(parent.id).append(" pour un ").append(child.id).toString();
        }

        // Attached parts are never released off screen on their own.
        child.releaseOffscreen = false;
        child.parent = parent;
        parent.subParts[parent.partCount] = child;
        parent.partCount++;
    }

    /**
     * Mode 0 loads an image when its slot is empty, mode 1 empties the slot so the image can be
     * reclaimed.
     */
    public static void loadOrUnloadImage(int index, int mode) {
        if (images == null) {
            images = new Image[41];
        }

        switch(mode) {
            case 0:

                // Indices 44 to 49 are the shot patterns drawn from dotImage and have no image of
                // their own.
                if (index != 44 && index != 45 && index != 46 && index != 47 && index != 48 && index != 49 && images[index] == null) {
                    images[index] = loadImage(index);
                }

                break;

            case 1:

                // Unloading skips the same range.
                if (index < 44 || index > 49) {
                    images[index] = null;
                }

                break;
        }
    }

    /**
     * Stops and closes all players, then builds fresh ones on a new thread, so the caller does not
     * wait for the sound data.
     */
    public void loadSoundsAsync() {
        stopSound();
        releaseSounds();
        // Set to 1 before loading starts.
        lastAction = 1;

        new Thread() {
            private final GameCanvas canvas = GameCanvas.this;

            public void run() {
                try {
                    InputStream resourceAsStream = getClass().getResourceAsStream("/sound.bin");
                    // sound.bin is read whole into soundData, whose 9841 bytes equal the last
                    // soundOffsets entry.
                    new DataInputStream(resourceAsStream).readFully(canvas.soundData);
                    // Records how much data was read, the full array length.
                    canvas.soundIndex = canvas.soundData.length;

                    for (int i = 0; i < 15; ++i) {
                        // Clip i runs from soundOffsets[i] to soundOffsets[i + 1].
                        byte[] chunk = new byte[GameCanvas.soundOffsets[i + 1] - GameCanvas.soundOffsets[i]];
                        System.arraycopy(canvas.soundData, GameCanvas.soundOffsets[i], chunk, 0, GameCanvas.soundOffsets[i + 1] - GameCanvas.soundOffsets[i]);
                        ByteArrayInputStream stream = new ByteArrayInputStream(chunk);
                        // Each clip becomes its own realized MIDI player. An exception ends the
                        // loop, leaving later slots null.
                        GameCanvas.audioPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                        GameCanvas.audioPlayers[i].realize();
                        GameCanvas.selectedIndex = i;
                    }

                    resourceAsStream.close();
                } catch (Exception e) {}
            }
        }.start();
    }

    /**
     * Starts the queued clip, if its player exists, on a new thread, at most once per 2000 ms.
     * paintFrame calls it at the end of each frame it runs to completion.
     */
    public void playPendingSound() {
        if (soundPlaying) {
            return;
        }

        if (-1 != pendingSound && null != audioPlayers[pendingSound]) {
            // A queued clip is not started while the previous start was clip 10, or when clip 14
            // is asked for while clip 14 is current.
            if ((-1 != playingSound && playingSound == pendingSound && playingSound == 14) || playingSound == 10) {
                return;
            }

            if (-1 != playingSound && null != audioPlayers[playingSound]) {
                if (soundPlaying) {
                    return;
                }
            }

            // Starts are throttled to one per 2000 ms. Within that window pendingSound stays
            // pending, so a later call can still start it.
            if (System.currentTimeMillis() - soundStartTime > 2000L) {
                // Starting on a separate thread keeps a slow start from delaying the frame.
                new Thread() {
                    private final GameCanvas canvas = GameCanvas.this;
                    // The clip asked for now, whatever pendingSound holds when the thread runs.
                    private final int sound = GameCanvas.pendingSound;

                    public void run() {
                        try {
                            GameCanvas.audioPlayers[sound].start();
                            canvas.soundStartTime = System.currentTimeMillis();
                            GameCanvas.playingSound = sound;
                            GameCanvas.pendingSound = -1;
                        } catch (Exception e) {
                            // A failed start rebuilds every player from the sound data.
                            canvas.loadSoundsAsync();
                        }
                    }
                }.start();
            }

            return;
        }
    }

    /**
     * Queues a clip; a later call before it starts replaces it.
     */
    public void setPendingSound(int sound, int priority) {
        // This only queues the clip; playPendingSound starts it.
        GameCanvas.pendingSound = sound;
    }

    /**
     * Stops and deallocates the current player and clears both clip indices; exceptions are
     * ignored.
     */
    synchronized public void stopSound() {
        try {
            if (-1 != playingSound) {
                audioPlayers[playingSound].stop();
                audioPlayers[playingSound].deallocate();
                System.gc();
                Thread.yield();
                playingSound = -1;
                pendingSound = -1;
            }
        } catch (Exception e) {}
    }

    /**
     * Closes every built player and empties its slot.
     */
    synchronized public void releaseSounds() {
        for (int index = 0; index < 15; ++index) {
            // After this every slot is null, and playPendingSound skips null players.
            if (null != audioPlayers[index]) {
                audioPlayers[index].close();
                audioPlayers[index] = null;
            }
        }
    }

    // Frees what the promotion page does not need: the music stops, the menu's images stay.
    public void releaseResources() {
        // Only the music is stopped; images stay loaded.
        stopSound();
    }

    // Updates the loading bar; returns true once it has been drawn full
    public static boolean updateProgress(long total, long done, Graphics graphics) {
        // The bar fills over 1.5 times the time the load took: a 400 ms load fills in 600 ms, and
        // 300 ms after loading shows 50%.
        long threshold = (long)(total * 1.5D);
        String thresholdText = String.valueOf(threshold);
        String doneText = String.valueOf(done);

        if (done < threshold) {
            // The values pass through strings into int, so they must fit an int.
            loadPercent = 100 * Integer.parseInt(doneText) / Integer.parseInt(thresholdText);
            drawLoadingBar(graphics);
            return false;
        } else if (loadPercent != 100) {
            loadPercent = 100;
            drawLoadingBar(graphics);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws the loading label and a bar of 4-pixel squares up to 82 pixels wide, fading from
     * bright to darker red.
     */
    public static void drawLoadingBar(Graphics graphics) {
        int y = 125;

        // Redraws the intro image once after a pause during loading.
        if (endPending) {
            loadOrUnloadImage(19, 0);
            drawSprite(graphics, 19, 0, 0, 0, 0, 128, 160);
            endPending = false;
        }

        // The label is image 20 at (41, 125).
        drawSprite(graphics, 20, 41, y, 0, 0, 46, 5 + 6);
        int barY = 135;
        // loadPercent 50 gives 41 pixels, so squares at x 0, 4, ..., 40 are drawn.
        int barWidth = 82 * loadPercent / 100;
        graphics.setClip(0, 0, 128, 160);

        for (int x = 0; x < barWidth; x += 1 + 3) {
            // Red falls from 255 at the left edge toward 65 at the right end.
            graphics.setColor(255 - 190 * x / barWidth, 0, 0);
            graphics.fillRect(x + 23, barY, 1 + 3, 1 + 3);
        }
    }

    /**
     * Draws the pause screen over the playfield and handles its menu: up and down move the cursor,
     * select acts on the item.
     */
    public void drawPauseScreen(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        drawImageClipped(graphics, topImage, 0, 0, 0, 0, 128, 16);
        drawScore(graphics, score, 24, 5);
        drawImageClipped(graphics, bottomImage, 0, 9 * 16, 0, 0, 128, 16);
        drawImageClipped(graphics, gridImage, 0, 16, 0, 0, 128, 8 * 16);
        // Shifts the title up by 4 pixels.
        int menuOffset = 2 * 2;

        // Bomb icons go left to right from x 5 in the bottom bar; lives go right to left from x
        // 115 in the top bar.
        for (int li = 0; li < bombs; ++li) {
            drawSprite(graphics, 24, 5 + li * 9, 9 * 16 + menuOffset, 0, 0, 10, 9);
        }

        for (int ai = 0; ai < lives; ++ai) {
            drawSprite(graphics, 23, 128 - 2 - 11 - ai * 9, 4 - 1, 0, 0, 12, 9);
        }

        // The title at viewX + 46 on the first row of the field.
        drawTypoText(graphics, GameStrings.stageMessages[3], viewX + 46, 7 + 1 + viewY - menuOffset, 0);

        // Item 4 is not shown
        for (int item = 0; item < 6 + 1; ++item) {
            if (item != 5 - 1) {
                if (item == 0) {
                    if (item == menuCursor) {
                        // Each row sits at 36 + 12 per item + viewY, with a small per-item
                        // adjustment. The text is centred in the 128-pixel width.
                        drawMenuText(graphics, GameStrings.pauseMenuItems[0], (128 - menuTextWidth(GameStrings.pauseMenuItems[0])) / 2, 12 * 3 + item * 12 + viewY - 6 - 1, 1);
                    } else {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[0], (128 - menuTextWidth(GameStrings.pauseMenuItems[0])) / 2, 12 * 3 + item * 12 + viewY - 6 - 1, 0);
                    }
                } else if (item == 1) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[1], (128 - menuTextWidth(GameStrings.pauseMenuItems[1])) / 2, 12 * 3 + item * 12 + viewY - 2 - 1, 1);
                    } else {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[1], (128 - menuTextWidth(GameStrings.pauseMenuItems[1])) / 2, 12 * 3 + item * 12 + viewY - 2 - 1, 0);
                    }
                } else if (item == 2) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, new StringBuffer().append(GameStrings.pauseMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - menuTextWidth(new StringBuffer().append(GameStrings.pauseMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, 12 * 3 + item * 12 + viewY, 1);
                    } else {
                        drawMenuText(graphics, new StringBuffer().append(GameStrings.pauseMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - menuTextWidth(new StringBuffer().append(GameStrings.pauseMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, 12 * 3 + item * 12 + viewY, 0);
                    }
                } else if (item == 3) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, new StringBuffer().append(GameStrings.pauseMenuItems[3]).append(autoFireOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - menuTextWidth(new StringBuffer().append(GameStrings.pauseMenuItems[3]).append(autoFireOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, 12 * 3 + item * 12 + viewY + 3, 1);
                    } else {
                        drawMenuText(graphics, new StringBuffer().append(GameStrings.pauseMenuItems[3]).append(autoFireOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - menuTextWidth(new StringBuffer().append(GameStrings.pauseMenuItems[3]).append(autoFireOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, 12 * 3 + item * 12 + viewY + 3, 0);
                    }
                } else if (item == 5) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[5], (128 - menuTextWidth(GameStrings.pauseMenuItems[5])) / 2, 12 * 3 + item * 12 + viewY - 6 + 1, 1);
                    } else {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[5], (128 - menuTextWidth(GameStrings.pauseMenuItems[5])) / 2, 12 * 3 + item * 12 + viewY - 6 + 1, 0);
                    }
                } else if (item == 6) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[6], (128 - menuTextWidth(GameStrings.pauseMenuItems[6])) / 2, 12 * 3 + item * 12 + viewY - 6 + 4, 1);
                    } else {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[6], (128 - menuTextWidth(GameStrings.pauseMenuItems[6])) / 2, 12 * 3 + item * 12 + viewY - 6 + 4, 0);
                    }
                }

                // Drawn once for each shown item.
                drawSelectButton(graphics);
            }
        }

        // Down (key 8 or the down bit) moves the cursor forward and up moves it back, both
        // skipping item 4; select is soft key 0x10, key 5 or fire.
        if ((keysPressed & 2L) == 0L && (keysPressed & 0x8000L) == 0L) {
            if ((keysPressed & 1L) == 0L && (keysPressed & 0x200L) == 0L) {
                if ((keysPressed & 0x101010L) != 0L) {
                    switch(menuCursor) {
                        case 0:
                            // Resume: frameTime 0 and a redraw, back to play.
                            gameState = 1;
                            needsRedraw = true;
                            frameTime = 0L;
                            break;

                        case 1:
                            // Help, which returns here because pausedInGame is set.
                            gameState = 5;
                            menuState = 10;
                            textScroll = 150;
                            pausedInGame = true;
                            break;

                        case 2:
                            soundEnabled = !soundEnabled;

                            if (!soundEnabled) {
                                stopSound();
                            }

                            break;

                        case 3:
                            autoFireOn = !autoFireOn;
                            // autoFire follows autoFireOn except at stage 4.
                            autoFire = autoFireOn;

                            if (stage == 4) {
                                autoFire = false;
                            }

                            break;

                        case 4:
                            hitFlashEnabled = !hitFlashEnabled;
                            break;

                        case 5:
                            // Quit to the main menu: the intro and loading images are loaded and
                            // the quit prompt opens with cursor 5.
                            loadOrUnloadImage(19, 0);
                            loadOrUnloadImage(20, 0);
                            gameState = 2;
                            break;

                        case 6:
                            // Exit the application through the quit prompt, which returns here on
                            // cancel.
                            pausedInGame = true;
                            gameState = 2;
                            break;
                    }
                }
            } else if (menuCursor == 5) {
                menuCursor = 3;
            } else {
                menuCursor--;
            }
        } else if (menuCursor == 3) {
            menuCursor = 5;
        } else {
            menuCursor++;
        }

        // The cursor wraps between 0 and 6.
        if (menuCursor >= 6 + 1) {
            menuCursor = 0;
        }

        if (menuCursor < 0) {
            menuCursor = 5 + 1;
        }
    }

    /**
     * Draws the rows of background that scrolled into view this tick into backgroundBuffer, from
     * the grid of the section coming into view.
     */
    public void drawTiles() {
        // Nothing is drawn at stage 3 or 4, or when no rows are owed.
        if (stage != 3 && stage != 4) {
            if (scrollStep == 0) {
                return;
            }

            if (gridLoaded) {
                // The section entering at the top is the one after the current segment.
                int col = segment + 1;
                int dy = (128 - scrollPos / 8) % 128;
                int drawn = 0;
                Graphics graphics = backgroundBuffer.getGraphics();

                while (drawn < scrollStep) {
                    // Past the last section the last section keeps being used.
                    int slot = clamp(col, 0, sectionCount - 1);
                    // sections values must map to a non-negative tileGroup entry, because
                    // entries 14 to 17 hold -1 and would index the grid arrays out of range.
                    int group = tileGroup[sections[slot]];
                    gridColumns = gridWidths[group];
                    gridRows = gridHeights[group];
                    activeGrid = grids[group];
                    tilesetImage = tilesetImages[group];
                    Image image = images[tilesetImage];
                    // Which screen of the group's grid this section uses, counted from the bottom:
                    // with 3 screens per grid, the group's first section uses screen 2.
                    int row = gridRows / (128 / tileHeight) - 1 - sections[slot] + groupBase[group];
                    int tileCol = dy / tileHeight;
                    // Rows left in the current tile row, limited to the rows owed this tick and to
                    // the buffer's bottom.
                    int span = (tileCol + 1) * tileHeight - dy;

                    if (span > scrollStep) {
                        span = scrollStep;
                    }

                    if (span + dy > 128) {
                        span = 128 - dy;
                    }

                    // Grid row for the tile row at buffer row dy within that screen.
                    int gridIndex = tileCol + row * (128 / tileHeight);

                    for (int tile = 0; tile < gridColumns; ++tile) {
                        short cell = activeGrid[gridIndex][tile];
                        // tilesPerRow is the number of tiles per row in the tile image. With tilesPerRow 8
                        // and tileWidth 16, cell 19 comes from column 3 (srcX 48) and row 2.
                        int srcX = cell % tilesPerRow * tileWidth;
                        int srcY = cell / tilesPerRow * tileHeight;
                        graphics.setClip(tile * tileWidth, dy, tileWidth, span);
                        graphics.drawImage(image, tile * tileWidth - srcX, tileCol * tileHeight - srcY, 0);
                    }

                    // The next strip continues below the one just drawn.
                    drawn += span;
                    dy += span;

                    // Rows past the buffer's bottom wrap to row 0 and belong to the previous
                    // section, so col goes back by one.
                    if (dy >= 128) {
                        dy -= 128;
                        col--;
                    }
                }
            }

            return;
        }
    }

    /**
     * Width of text drawn by drawSymbolText type 1: charWidths for plain characters and fixed
     * advances for accented ones. "AA" gives 14.
     */
    public static int textWidth(String text) {
        int length = text.length();
        int width = 0;

        for (int index = 0; index < length; ++index) {
            int charAt = text.charAt(index);

            // Characters outside the listed accented set take their advance from
            // charWidths at code minus 32. Codes outside that table add nothing.
            if (charAt != 161 && charAt != 201 && charAt != 223 && charAt != 224 && charAt != 228 && charAt != 232 && charAt != 233 && charAt != 234 && charAt != 237 && charAt != 241 && charAt != 243 && charAt != 251 && charAt != 252 && charAt != 225 && charAt != 246 && charAt != 250 && charAt != 191) {
                charAt -= 32;

                if (charAt >= 0 && charAt < charWidths.length) {
                    width += charWidths[charAt];
                }
            } else {
                switch(charAt) {
                    case 161:
                        // Listed accented characters use fixed advances: 3 for 161, 6 for 191, 4 for
                        // 237 and 7 for the rest.
                        width += 1 + 2;
                        break;

                    case 191:
                        width += 1 + 5;
                        break;

                    case 201:
                    case 223:
                    case 224:
                    case 225:
                    case 228:
                    case 232:
                    case 233:
                    case 234:
                    case 241:
                    case 243:
                    case 246:
                    case 250:
                    case 251:
                    case 252:
                        width = width + 1 + 6;
                        break;

                    case 237:
                        width += 1 + 3;
                        break;
                }
            }
        }

        return width;
    }

    /**
     * Fills the whole 128x160 screen with tiles from the metal strip, laid out as a framed box.
     */
    public static void drawBackground(Graphics graphics) {
        if (tileImage == null) {
            try {
                tileImage = Image.createImage("/fondmetal.png");
            } catch (Exception e) {}
        }

        // Eight by ten tiles of 16 pixels cover the 128x160 screen. frameLayout picks the source
        // tile's column in the strip.
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 8; ++col) {
                drawImageClipped(graphics, tileImage, col * 16, row * 16, frameLayout[row][col] * 16, 0, 16, 16);
            }
        }
    }

    /**
     * Draws the menu button in the bottom right corner and makes key -7 read as bit 0x10.
     */
    public static void drawMenuButton(Graphics graphics) {
        softKeyMode = 0;

        if (menuButtonImage == null) {
            try {
                menuButtonImage = Image.createImage("/menu_button.png");
            } catch (Exception e) {}
        }

        // The clip is set to the button's own rectangle, 2 pixels from the right edge and 1 from
        // the bottom.
        graphics.setClip(128 - menuButtonImage.getWidth() - 2, 160 - menuButtonImage.getHeight() - 1, menuButtonImage.getWidth(), menuButtonImage.getHeight());
        graphics.drawImage(menuButtonImage, 126, 159, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws the next button in the bottom left and makes key -6 read as bit 0x10.
     */
    public static void drawNextButton(Graphics graphics) {
        softKeyMode = 1;

        if (nextButtonImage == null) {
            try {
                nextButtonImage = Image.createImage("/next.png");
            } catch (Exception e) {}
        }

        graphics.setClip(0, 160 - nextButtonImage.getHeight() - 2, nextButtonImage.getWidth(), nextButtonImage.getHeight());
        graphics.drawImage(nextButtonImage, 0, 160 - nextButtonImage.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the select button in the bottom left and makes key -6 read as bit 0x10.
     */
    public static void drawSelectButton(Graphics graphics) {
        softKeyMode = 1;

        if (selectButtonImage == null) {
            try {
                selectButtonImage = Image.createImage("/select.png");
            } catch (Exception e) {}
        }

        graphics.setClip(0, 160 - selectButtonImage.getHeight(), selectButtonImage.getWidth(), selectButtonImage.getHeight());
        graphics.drawImage(selectButtonImage, 0, 160 - selectButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds each frame in backBuffer through paintFrame, then copies it to the screen in one
     * drawImage.
     */
    public void paint(Graphics graphics) {
        if (!paused) {
            if (backBuffer == null) {
                try {
                    backBuffer = Image.createImage(128, 160);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // All drawing goes to the buffer, so the screen shows only finished frames.
            paintFrame(backBuffer.getGraphics());
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }


    /**
     * Runs one frame: polls keys, steps and draws the current gameState, then draws the soft-key
     * labels and calls playPendingSound. While paused, the switch is skipped, but the soft keys and
     * playPendingSound still run and painting is cleared.
     */
    public void paintFrame(Graphics graphics)
    {
        // While paused nothing is updated, but the soft keys are still drawn and the queued clip
        // still starts.
        if(!paused)
        {
            // painting guards against overlapping frames: a call that finds it set returns at
            // once, draws nothing and skips playPendingSound. It starts out true, so no frame runs
            // until something clears it.
            if(painting)
                return;
            painting = true;
            // Keys are sampled once per frame, before any screen reads them.
            updateKeys();
            // The pauseGame check applies only during play (state 1): a gap of more than a second
            // since the previous frame start triggers pauseGame. lastDrawTime is refreshed on
            // every unpaused frame of any state.
            if(System.currentTimeMillis() - lastDrawTime > 1000L && gameState == 1)
                pauseGame();
            lastDrawTime = System.currentTimeMillis();
            // Each case draws and runs one screen; some cases change gameState for the next frame.
            switch(gameState)
            {
            case 1: // '\001'
            case 6: // '\006'
            {
                // Play and pause share the drawing of the field, HUD and overlays.
                playFrames++;
                // playFrames % 16 being 0 or 8 sets needsRedraw every 8 frames.
                if(playFrames % 16 == 0 || playFrames % 16 == 8)
                    needsRedraw = true;
                // The field is drawn inside a 128x128 clip at the view offset.
                graphics.setClip(viewX, viewY, 128, 128);
                if(gameState != 6)
                {
                    // The world is stepped twice per frame when bombTimer is positive and even,
                    // otherwise once. bombTimer 4 gives two steps; 3 or 0 gives one.
                    int steps = 1;
                    if(bombTimer > 0 && bombTimer % 2 == 0)
                        steps = 2;
                    try
                    {
                        int previousState = gameState;
                        for(int step = 0; step < steps; step++)
                        {
                            updateLevel();
                            drawTiles();
                            // A step that changes gameState or sets finished ends the frame before
                            // anything is drawn, so the new state starts from a clean frame.
                            // painting is cleared here because this path skips the end of the
                            // method, including playPendingSound.
                            if(previousState != gameState || finished)
                            {
                                painting = false;
                                return;
                            }
                        }

                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
                try
                {
                    if(bombTimer > 0)
                    {
                        // scrolling background drawn in wavy two-pixel rows
                        int scroll = 128 - scrollPos / 8 % 128;
                        int phase = bombTimer / 2;
                        for(int row = 0; row < 128; row += 2)
                        {
                            int imageY;
                            // Rows above the wrap point come from the copy shifted up, the rest
                            // from the copy 128 pixels lower.
                            if(row < 128 - scroll)
                                imageY = viewY - scroll;
                            else
                                imageY = viewY - scroll + 128;
                            // The phase moves one table entry per 2-pixel row and wraps at 40,
                            // starting from bombTimer / 2 + 1. The 64 rows therefore run through
                            // the table more than once.
                            phase = (phase + 1) % waveOffsets.length;
                            // With bombTimer 10 the first row uses entry 6, 11, so it shifts 11
                            // pixels; the wave fades as bombTimer falls.
                            int shift = waveOffsets[phase] * bombTimer / 10;
                            graphics.setClip(viewX, row + viewY, 128, 2);
                            graphics.drawImage(backgroundBuffer, viewX + shift, imageY, 0);
                            // The shifted row leaves a gap on one side, filled with the same row
                            // wrapped from the other side.
                            if(shift > 0)
                            {
                                graphics.setClip(viewX, row + viewY, shift, 2);
                                graphics.drawImage(backgroundBuffer, viewX + shift - 128, imageY, 0);
                            } else
                            {
                                graphics.setClip(viewX + shift + 128, row + viewY, -shift, 2);
                                graphics.drawImage(backgroundBuffer, viewX + shift + 128, imageY, 0);
                            }
                        }

                    } else
                    {
                        // Drawing the buffer twice 128 pixels apart shows the newest rows at the
                        // top: with scrollPos 80 the copies sit at viewY - 118 and viewY + 10.
                        int scroll = 128 - scrollPos / 8 % 128;
                        graphics.drawImage(backgroundBuffer, viewX, viewY - scroll, 0);
                        graphics.drawImage(backgroundBuffer, viewX, viewY - scroll + 128, 0);
                    }
                    // In pause the field stays behind the pause menu and the rest of the play
                    // drawing is skipped.
                    if(gameState == 6)
                    {
                        drawPauseScreen(graphics);
                        break;
                    }
                    Image image = null;
                    // Layers are drawn from 0 to 8, so higher layers cover lower ones. A layer
                    // array may hold nulls anywhere. The scan stops once it has counted
                    // layerCounts[layer] non-null slots, so that count must match the live
                    // entities or the tail of the layer is not drawn. Entities with imageId -1
                    // still count but are not drawn.
                    for(int layer = 0; layer < 9; layer++)
                    {
                        int drawn = 0;
                        for(int slot = 0; slot < layers[layer].length && drawn < layerCounts[layer]; slot++)
                        {
                            if(layers[layer][slot] == null)
                                continue;
                            GameObject entity = layers[layer][slot];
                            if(entity.imageId != -1)
                            {
                                // Indices 0 to 43 name bitmaps in images, and 44 to 49 are bullet
                                // patterns built from dotImage; any other index draws nothing. A
                                // missing bitmap leaves its index in errorText.
                                if(entity.imageId < 44)
                                {
                                    image = images[entity.imageId];
                                    if(image == null)
                                    {
                                        errorText = (new StringBuffer()).append("bitmap = ").append(entity.imageId).toString();
                                    }
                                }
                                // left and top are the sprite's top-left corner from its centre.
                                int left = entity.x - entity.frameWidth / 2;
                                int top = entity.y - entity.frameHeight / 2;
                                int clipHeight;
                                int clipTop;
                                // The clip is cut to the field: an entity with top -8 and height
                                // 26 shows its lower 18 rows from row 0.
                                if(top < 0)
                                {
                                    clipHeight = entity.frameHeight + top;
                                    clipTop = 0;
                                } else
                                if(top + entity.frameHeight > 128)
                                {
                                    clipTop = top;
                                    clipHeight = 128 - top;
                                } else
                                {
                                    clipTop = top;
                                    clipHeight = entity.frameHeight;
                                }
                                int clipWidth;
                                int clipLeft;
                                if(left < 0)
                                {
                                    clipWidth = entity.frameWidth + left;
                                    clipLeft = 0;
                                } else
                                if(left + entity.frameWidth > 128)
                                {
                                    clipLeft = left;
                                    clipWidth = 128 - left;
                                } else
                                {
                                    clipLeft = left;
                                    clipWidth = entity.frameWidth;
                                }
                                graphics.setClip(clipLeft + viewX, clipTop + viewY, clipWidth, clipHeight);
                                if(entity.imageId < 44)
                                {
                                    try
                                    {
                                        // Layers 3, 4 and 7 get their extras drawn before the
                                        // sprite, so the sprite covers them. drawShadow may
                                        // change the clip, so the clip is set again before the
                                        // sprite is drawn.
                                        if(layer == 3 || layer == 7 || layer == 4)
                                        {
                                            drawShadow(graphics, entity, entity.x, entity.y);
                                            if(entity.y < 0)
                                            {
                                                needsRedraw = true;
                                            }
                                        }
                                        graphics.setClip(clipLeft + viewX, clipTop + viewY, clipWidth, clipHeight);
                                        // The sheet is shifted by frameX and frameY so the wanted
                                        // frame lands under the clip.
                                        graphics.drawImage(image, viewX + left - entity.frameX, top - entity.frameY + viewY, 0);
                                    }
                                    catch(Exception exception1)
                                    {
                                        exception1.printStackTrace();
                                    }
                                } else
                                {
                                    // groups of bullet dots
                                    switch(entity.imageId)
                                    {
                                    // Shot patterns 44 to 49 are 2 to 5 dots placed inside the
                                    // shot's frame.
                                    case 44:
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 0, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 4, top - entity.frameY + viewY + 0, 0);
                                        break;
                                    case 45:
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 1, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 14, top - entity.frameY + viewY + 0, 0);
                                        break;
                                    case 46:
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 8, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 1, top - entity.frameY + viewY + 10, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 16, top - entity.frameY + viewY + 10, 0);
                                        break;
                                    case 47:
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 0, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 5, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 10, top - entity.frameY + viewY + 0, 0);
                                        break;
                                    case 48:
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 6, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 11, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 1, top - entity.frameY + viewY + 5, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 16, top - entity.frameY + viewY + 5, 0);
                                        break;
                                    case 49:
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 5, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 8, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 11, top - entity.frameY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 1, top - entity.frameY + viewY + 5, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.frameX + 16, top - entity.frameY + viewY + 5, 0);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                            drawn++;
                        }
                    }
                }
                catch(Exception exception2)
                {
                    // Any drawing failure drops into gameState 3 with errorText "run". This
                    // switch has no case for 3, so later frames only draw soft keys.
                    gameState = 3;
                    exception2.printStackTrace();
                    errorText = "run";
                }
                // The charge bar appears once chargeTicks reaches 4. (level - 4) * 18 / 10 gives 0
                // at level 4, 9 at level 9 and 18 at level 14. The bar fills in 2-pixel segments
                // from yellow toward red, with the green part dropping by 255 * k / 18.
                if(chargeTicks >= 4)
                {
                    int level = clamp(chargeTicks, 0, 14);
                    graphics.setClip(viewX, viewY, 128, 128);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(viewX + 3, viewY + 128 - 10, 20, 5);
                    graphics.setColor(0, 0, 0);
                    // Level 14 gives 18, so segments at k 0 to 16, nine in all; level 9 gives
                    // five.
                    int barLength = (level - 4) * 18 / 10;
                    for(int k = 0; k < barLength; k += 2)
                    {
                        graphics.setColor(255, 255 - 255 * k / 18, 0);
                        graphics.fillRect(viewX + 4 + k, viewY + 128 - 9, 2, 3);
                    }

                }
                // This runs after the bar is drawn, so the bar shows the previous frame's count.
                // beamWidth follows chargeTicks up to 14 and then stays there, which keeps
                // beamProfile indexing in range.
                if(beamEnergy > 0 && canCharge)
                {
                    chargeTicks++;
                    beamWidth = chargeTicks;
                    if(beamWidth > 14)
                        beamWidth = 14;
                }
                // Firing starts when any bit of 0x101000 is down. beamFiring then keeps it going
                // with no key held until beamEnergy runs out. canCharge stays false while firing, so
                // the width is frozen. Energy drops by 4 a frame, so 100 lasts 25 frames.
                if(beamEnergy > 0 && (beamFiring || (keysPressed & 0x101000L) != 0L))
                {
                    beamFiring = true;
                    canCharge = false;
                    graphics.setClip(viewX, viewY, 128, 128);
                    if(player.y > 16)
                    {
                        // Beam columns run from the top of the field to 16 pixels above the
                        // player, shortened at the edges by beamProfile.
                        int halfWidth = beamWidth / 2;
                        for(int offset = -halfWidth; offset <= halfWidth; offset++)
                        {
                            int distance = Math.abs(offset);
                            // The centre column is white and the edges (255, 169, 0).
                            graphics.setColor(255, 255 - distance * 86 / halfWidth, 255 - distance * 255 / halfWidth);
                            graphics.fillRect(viewX + player.x + offset, viewY, 1, player.y - 16 - beamProfile[offset + 7]);
                        }

                    }
                    // Each frame of beam costs 4 energy; at 0 the beam stops and charging is
                    // allowed again.
                    beamEnergy -= 4;
                    if(beamEnergy <= 0)
                    {
                        beamEnergy = 0;
                        beamFiring = false;
                        chargeTicks = 0;
                        canCharge = true;
                    }
                } else
                if(chargeTicks >= 4)
                {
                    // While charging, an 18x12 charge animation is drawn above the player, clipped
                    // at the top of the field.
                    int frameWidth = 18;
                    int frameHeight = 12;
                    int drawY = player.y - player.frameWidth;
                    if(drawY < 0)
                    {
                        frameHeight += drawY;
                        drawY = 0;
                    }
                    // Columns cycle 3, 2, 1, 0 as chargeTicks rises from 4.
                    drawSprite(graphics, 12, viewX + player.x - frameWidth / 2, drawY + viewY, (3 - chargeTicks % 4) * frameWidth, 0, frameWidth, frameHeight);
                }
                if(showBriefing)
                {
                    if(!briefingGcDone)
                    {
                        briefingGcDone = true;
                        System.gc();
                    }
                    // Lines are shown in pairs, so pairCount rounds up: 5 lines give 3 pairs, and
                    // with briefingSpan 90 that makes step 30. At least one line is needed,
                    // since an empty list gives a zero divisor.
                    int pairCount = (GameStrings.briefingLines[stage].length + 1) / 2;
                    int step = briefingSpan / pairCount;
                    // A new pair is rendered whenever briefingScroll is non-negative. Each render
                    // subtracts step and every frame adds scrollStep, so with step 30 and speed
                    // 2 a pair stays about 15 frames. briefingLine moves by 2 per render, and once
                    // it passes the end the last pair stays on screen.
                    if(briefingScroll >= 0 && briefingLine < GameStrings.briefingLines[stage].length)
                    {
                        briefingScroll -= step;
                        Graphics g = briefingBuffer.getGraphics();
                        g.setColor(0, 0, 0);
                        g.setClip(0, 0, briefingBuffer.getWidth(), briefingBuffer.getHeight());
                        g.fillRect(0, 0, briefingBuffer.getWidth(), briefingBuffer.getHeight());
                        // Stages other than 1, 3 and 4 show two lines per pair at y 2 and 14.
                        // Those three stages keep the last line apart, centred alone at y 8.
                        if(stage != 1 && stage != 3 && stage != 4)
                        {
                            drawSymbolText(g, GameStrings.briefingLines[stage][briefingLine], (128 - textWidth(GameStrings.briefingLines[stage][briefingLine])) / 2, 2, 1);
                            if(briefingLine + 1 < GameStrings.briefingLines[stage].length)
                            {
                                drawSymbolText(g, GameStrings.briefingLines[stage][briefingLine + 1], (128 - textWidth(GameStrings.briefingLines[stage][briefingLine + 1])) / 2, 14, 1);
                            }
                        } else
                        {
                            if(briefingLine < GameStrings.briefingLines[stage].length - 1)
                            {
                                drawSymbolText(g, GameStrings.briefingLines[stage][briefingLine], (128 - textWidth(GameStrings.briefingLines[stage][briefingLine])) / 2, 2, 1);
                            } else
                            {
                                drawSymbolText(g, GameStrings.briefingLines[stage][GameStrings.briefingLines[stage].length - 1], (128 - textWidth(GameStrings.briefingLines[stage][GameStrings.briefingLines[stage].length - 1])) / 2, 8, 1);
                            }
                            if(briefingLine + 1 < GameStrings.briefingLines[stage].length - 1)
                            {
                                drawSymbolText(g, GameStrings.briefingLines[stage][briefingLine + 1], (128 - textWidth(GameStrings.briefingLines[stage][briefingLine + 1])) / 2, 14, 1);
                            } else
                            {
                                drawSymbolText(g, GameStrings.briefingLines[stage][GameStrings.briefingLines[stage].length - 1], (128 - textWidth(GameStrings.briefingLines[stage][GameStrings.briefingLines[stage].length - 1])) / 2, 8, 1);
                            }
                        }
                        // Two lines per render.
                        briefingLine += 2;
                    }
                    graphics.setClip(viewX, viewY, 128, 128);
                    // The briefing strip sits 50 pixels below the top of the field.
                    drawImageClipped(graphics, briefingBuffer, viewX, viewY + 50, 0, 0, 128, 128);
                    briefingScroll += scrollStep;
                }
                if(showStageTitle)
                {
                    byte subLevel = stageLabels[stage][1];
                    int titleWidth = 53;
                    if(subLevel != 0)
                        titleWidth += 14;
                    // The title is 53 pixels wide, 67 with a suffix, centred: x 37 or 30.
                    int textX = (128 - titleWidth) / 2;
                    int textY = viewY + 60;
                    drawTypoText(graphics, GameStrings.stageMessages[0], viewX + 28 + 2, textY - 21, 0);
                    drawTypoText(graphics, GameStrings.stageMessages[2], viewX + textX, textY + 5, 0);
                    // While the pause state shows the title, drawTiles is still called once per
                    // frame here. The step loop above is skipped in state 6.
                    if(gameState == 6)
                    {
                        drawTiles();
                    }
                    textX += 44;
                    if(stage != 5)
                    {
                        drawTypoText(graphics, Integer.toString(stageLabels[stage][0]), viewX + textX, textY + 5, 0);
                    } else
                    {
                        drawTypoText(graphics, Integer.toString(stageLabels[stage][0]), viewX + textX, textY + 5, 0);
                        // Only stage 5 moves scrollSpeed, by 15 on each frame the title is shown.
                        scrollSpeed += 15;
                    }
                    textX += 9;
                    if(subLevel != 0)
                        if(subLevel == 1)
                        {
                            drawTypoText(graphics, "-A", viewX + textX, textY + 5, 0);
                        } else
                        {
                            drawTypoText(graphics, "-B", viewX + textX, textY + 5, 0);
                        }
                }
                if(needsRedraw)
                {
                    needsRedraw = false;
                }
                if(topImage == null)
                {
                    try
                    {
                        topImage = Image.createImage("/top.png");
                    }
                    catch(Exception exception3) { }
                }
                if(bottomImage == null)
                {
                    try
                    {
                        bottomImage = Image.createImage("/bottom.png");
                    }
                    catch(Exception exception4) { }
                }
                // The HUD bars are drawn last, outside the field, with the score at (24, 5).
                graphics.setClip(0, 0, 128, 160);
                drawImageClipped(graphics, topImage, 0, 0, 0, 0, 128, 16);
                drawScore(graphics, score, 24, 5);
                graphics.setClip(0, 0, 128, 160);
                drawImageClipped(graphics, bottomImage, 0, 144, 0, 0, 128, 16);
                // Lives go right to left from x 115, 9 pixels apart.
                for(int n = 0; n < lives; n++)
                {
                    drawSprite(graphics, 23, 115 - n * 9, 3, 0, 0, 12, 9);
                }

                // Bombs go left to right from x 5 in the bottom bar.
                for(int n = 0; n < bombs; n++)
                {
                    drawSprite(graphics, 24, 5 + n * 9, 148, 0, 0, 10, 9);
                }

                // Sets softKeyMode 0, so -7 is the pause key during play.
                drawMenuButton(graphics);
                break;
            }

            // Exit confirmation. With menuCursor 5 the prompt uses quitPrompt[2], and confirming
            // returns to the main menu with a stage reload. Otherwise confirming saves records and
            // clears running. The cancel bits (0x20, 0x1000, 0x100000) are tested first, so the
            // confirm bit 0x10 counts only when none of them is down.
            case 2: // '\002'
            {
                // Quit prompt over the metal background.
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawBackground(graphics);
                softKeyMode = 1;
                drawSymbolText(graphics, GameStrings.quitPrompt[0], 23, 67 - titleOffset + 5, 1);
                // Cursor 5 came from the pause menu's quit-to-menu item and shows the other prompt
                // text.
                if(menuCursor == 5)
                    drawSymbolText(graphics, GameStrings.quitPrompt[2], 16, 80, 1);
                else
                    drawSymbolText(graphics, GameStrings.quitPrompt[1], 35, 80, 1);
                drawSymbolText(graphics, GameStrings.quitPrompt[3], 9, 140, 1);
                drawSymbolText(graphics, GameStrings.quitPrompt[4], 97, 140, 1);
                if(menuCursor == 5)
                {
                    if((keysPressed & 0x20L) == 0L && (keysPressed & 0x1000L) == 0L && (keysPressed & 0x100000L) == 0L)
                    {
                        if((keysPressed & 0x10L) != 0L)
                        {
                            gameState = 5;
                            menuState = 0;
                            inputDelay = 3;
                            menuCursor = 0;
                            reloadNeeded = true;
                            soundStopped = true;
                        }
                        break;
                    }
                    // Cancel during quit-to-menu returns to pause with cursor 5 when pausedInGame
                    // is false.
                    if(!pausedInGame)
                    {
                        gameState = 6;
                        menuCursor = 5;
                        needsRedraw = true;
                        pausedInGame = false;
                    }
                    break;
                }
                if((keysPressed & 0x20L) == 0L && (keysPressed & 0x1000L) == 0L && (keysPressed & 0x100000L) == 0L)
                {
                    if((keysPressed & 0x10L) != 0L)
                    {
                        // Confirming the exit saves the scores and ends the run loop.
                        saveScores();
                        running = 0;
                    }
                    break;
                }
                // Cancel returns to the main menu on the quit item, or to pause on its exit item.
                if(!pausedInGame)
                {
                    gameState = 5;
                    menuState = 0;
                    menuCursor = 7;
                } else
                {
                    gameState = 6;
                    menuCursor = 6;
                    needsRedraw = true;
                    pausedInGame = false;
                }
                tileImage = null;
                break;
            }

            // Every menu frame allows shots to push icebergs again.
            case 5: // '\005'
                canFire = true;
                // After the application returns to the screen, the menu tune is queued once.
                if(resumed && soundEnabled && soundStopped)
                {
                    setPendingSound(14, 1);
                    resumed = false;
                    soundStopped = false;
                }
                switch(menuState)
                {
                // Main menu: intro image, swinging arrows and the name of the selected item at y
                // 124, changed with left and right.
                case 0: // '\0'
                {
                    int baseY = 152;
                    int arrowInset = 26;
                    if(menuCursor == 8)
                        arrowInset -= 12;
                    drawSprite(graphics, 19, 0, 0, 0, 0, 128, 160);
                    if(menuCursor == 8)
                    {
                        drawBlinkingImage(graphics, 64, baseY - 27, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    // The arrows move out by arrowBlink / 2 and snap back every 11 frames.
                    drawSprite(graphics, 1, arrowInset - arrowBlink / 2 - 10, baseY - 25, 0, 0, 7, 11);
                    drawSprite(graphics, 1, 128 - arrowInset - 7 + arrowBlink / 2 + 10, baseY - 25, 7, 0, 7, 11);
                    arrowBlink++;
                    if(arrowBlink > 10)
                        arrowBlink = 0;
                    if(soundEnabled && soundStopped)
                    {
                        setPendingSound(14, 1);
                        soundStopped = false;
                    }
                    int textY = 124;
                    // Only the selected item is drawn; item 4 shows nothing.
                    if(menuCursor == 0)
                    {
                        try
                        {
                            drawMenuText(graphics, GameStrings.mainMenuItems[0], (128 - menuTextWidth(GameStrings.mainMenuItems[0])) / 2, textY, 0);
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    } else
                    if(menuCursor == 1)
                    {
                        try
                        {
                            drawMenuText(graphics, GameStrings.mainMenuItems[1], (128 - menuTextWidth(GameStrings.mainMenuItems[1])) / 2, textY, 0);
                        }
                        catch(Exception exception1)
                        {
                            exception1.printStackTrace();
                        }
                    } else
                    if(menuCursor == 2)
                    {
                        try
                        {
                            drawMenuText(graphics, (new StringBuffer()).append(GameStrings.mainMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - menuTextWidth((new StringBuffer()).append(GameStrings.mainMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, textY, 0);
                        }
                        catch(Exception exception2)
                        {
                            exception2.printStackTrace();
                        }
                    } else
                    if(menuCursor == 3)
                    {
                        try
                        {
                            drawMenuText(graphics, (new StringBuffer()).append(GameStrings.mainMenuItems[3]).append(autoFireOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - menuTextWidth((new StringBuffer()).append(GameStrings.mainMenuItems[3]).append(autoFireOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, textY, 0);
                        }
                        catch(Exception exception3)
                        {
                            exception3.printStackTrace();
                        }
                    } else
                    if(menuCursor == 4)
                    {
                    } else
                    if(menuCursor == 5)
                    {
                        try
                        {
                            drawMenuText(graphics, GameStrings.mainMenuItems[5], (128 - menuTextWidth(GameStrings.mainMenuItems[5])) / 2, textY, 0);
                        }
                        catch(Exception exception4)
                        {
                            exception4.printStackTrace();
                        }
                    } else
                    if(menuCursor == 6)
                    {
                        try
                        {
                            drawMenuText(graphics, GameStrings.mainMenuItems[6], (128 - menuTextWidth(GameStrings.mainMenuItems[6])) / 2, textY, 0);
                        }
                        catch(Exception exception5)
                        {
                            exception5.printStackTrace();
                        }
                    } else
                    if(menuCursor == 7)
                    {
                        try
                        {
                            drawMenuText(graphics, GameStrings.mainMenuItems[7], (128 - menuTextWidth(GameStrings.mainMenuItems[7])) / 2, textY, 0);
                        }
                        catch(Exception exception6)
                        {
                            exception6.printStackTrace();
                        }
                    } else
                    if(menuCursor == 8)
                    {
                        try
                        {
                            drawMenuText(graphics, GameStrings.mainMenuItems[8], (128 - menuTextWidth(GameStrings.mainMenuItems[8])) / 2, textY, 1);
                        }
                        catch(Exception exception7)
                        {
                            exception7.printStackTrace();
                        }
                    }
                    // Right is the right direction bit or key 6.
                    if((keysPressed & 8L) == 8L || (keysPressed & 0x2000L) == 8192L)
                    {
                        // With Hud.mirrored the right key walks 0, 8, 1, 2, 3, 5, 6, 7 and back to
                        // 0.
                        if(Hud.mirrored)
                        {
                            if(menuCursor == 0)
                                menuCursor = 8;
                            else
                            if(menuCursor == 8)
                                menuCursor = 1;
                            else
                            if(menuCursor == 7)
                                menuCursor = 0;
                            else
                            if(menuCursor == 3)
                                menuCursor = 5;
                            else
                                menuCursor++;
                        } else
                        {
                            // Otherwise the cursor walks 0 to 8, skipping 4, and wraps at
                            // menuTargetCount.
                            if(menuCursor == 3)
                                menuCursor = 5;
                            else
                                menuCursor++;
                            if(menuCursor == menuTargetCount)
                                menuCursor = 0;
                        }
                    } else
                    if((keysPressed & 4L) == 4L || (keysPressed & 0x800L) == 2048L)
                    {
                        // With Hud.mirrored the left key walks 0, 7, 6, 5, 3, 2, 1, 8 and back to
                        // 0.
                        if(Hud.mirrored)
                        {
                            if(menuCursor == 0)
                                menuCursor = 7;
                            else
                            if(menuCursor == 1)
                                menuCursor = 8;
                            else
                            if(menuCursor == 8)
                                menuCursor = 0;
                            else
                            if(menuCursor == 5)
                                menuCursor = 3;
                            else
                                menuCursor--;
                        } else
                        {
                            if(menuCursor == 5)
                                menuCursor = 3;
                            else
                                menuCursor--;
                            if(menuCursor < 0)
                                menuCursor = menuTargetCount - 1;
                        }
                    } else
                    if((keysPressed == 16L || keysPressed == 0x100000L || keysPressed == 4096L || keysPressed == 0x100000L) && keysPressed != 1L && keysPressed != 2L)
                    {
                        // Selection needs exactly one of soft key 0x10, key 5 or fire, pressed
                        // alone.
                        menuState = menuTargets[menuCursor];
                        menuCursor = 0;
                        // A new game stops the menu tune and starts on the loading path through
                        // menuState 1.
                        if(menuState == 1)
                        {
                            stopSound();
                            menuCursor = 1;
                        } else
                        if(menuState == 4)
                        {
                            // The high-score table opens with no row blinking.
                            blinkCounter = 0;
                            newRank = -1;
                        } else
                        if(menuState == 2)
                        {
                            // Sound and other settings toggle at once and return to the menu on
                            // the same item.
                            soundEnabled = !soundEnabled;
                            if(!soundEnabled)
                            {
                                stopSound();
                                // With sound off, soundStopped is set so the menu tune starts
                                // again once sound is turned back on.
                                soundStopped = true;
                            } else
                            if(soundStopped)
                            {
                                setPendingSound(14, 1);
                                soundStopped = false;
                            }
                            menuState = 0;
                            menuCursor = 2;
                        } else
                        if(menuState == 12)
                        {
                            autoFireOn = !autoFireOn;
                            menuState = 0;
                            menuCursor = 3;
                        } else
                        if(menuState == 11)
                        {
                            hitFlashEnabled = !hitFlashEnabled;
                            menuState = 0;
                            menuCursor = 4;
                        } else
                        if(menuState == -1)
                        {
                            // Quit item: opens the quit prompt.
                            gameState = 2;
                        } else
                        if(menuState == 3)
                        {
                            // About starts its 4-second first page from now.
                            aboutPage = 0;
                            pageToggle = false;
                            timerStart = System.currentTimeMillis();
                            textScroll = 150;
                        } else
                        if(menuState == 13)
                        {
                            // The promotion page marks the first launch as seen.
                            initRecordStore();
                        }
                        if(menuState == 10)
                        {
                            pageToggle = false;
                            helpPage = 0;
                            textScroll = 150;
                        }
                    }
                    // Counts down every menu frame.
                    inputDelay--;
                    break;
                }

                // New game: difficulty 1, three lives, one bomb, stage 0, then the loading page.
                case 1: // '\001'
                    difficulty = 1;
                    reloadNeeded = true;
                    isLoading = true;
                    lives = 3;
                    bombs = 1;
                    rankPoints = 0;
                    medals = 0;
                    weaponLevel = 0;
                    score = 0;
                    loadPercent = 0;
                    stage = 0;
                    loadFirstFrame = true;
                    menuState = 5;
                    break;

                // About: soft key 0x10 returns to the menu on item 6.
                case 3: // '\003'
                    drawBackground(graphics);
                    if((keysPressed & 0x10L) != 0L)
                    {
                        menuCursor = 6;
                        menuState = 0;
                        inputDelay = 3;
                        pageToggle = false;
                        break;
                    }
                    if(aboutPage == 0)
                    {
                        int lineY = 15;
                        // The line "0.0.1" is replaced by the application's version property.
                        for(int n = 0; n < GameStrings.aboutLines.length; n++)
                        {
                            String line = GameStrings.aboutLines[n];
                            if(line.equals("0.0.1"))
                                line = midlet.getAppProperty("MIDlet-Version");
                            drawSymbolText(graphics, line, (128 - textWidth(line)) / 2, lineY + 20, 1);
                            lineY += 10;
                        }

                        // The first about page stays for 4 seconds from timerStart, then the
                        // paged text takes over.
                        if(System.currentTimeMillis() - timerStart > 4000L)
                            aboutPage = 1;
                        break;
                    }
                    // Key 5 or fire freezes or resumes the scrolling text.
                    if((keysPressed & 0x1000L) != 0L || (keysPressed & 0x100000L) != 0L)
                        pageToggle = !pageToggle;
                    drawCredits(graphics, GameStrings.creditTeams, pageToggle, 20);
                    break;

                // High-score table: five rows of name, level and score, 21 pixels apart.
                case 4: // '\004'
                {
                    drawBackground(graphics);
                    int rowY = 17;
                    drawTypoText(graphics, GameStrings.stageMessages[4], 25, rowY, 1);
                    rowY += 30;
                    for(int n = 0; n < 5; n++)
                    {
                        // The new entry blinks by being skipped on odd frames.
                        if(n != newRank || n == newRank && blinkCounter % 2 == 0)
                        {
                            int columnX = 12;
                            // Level text is "lv", the level number and an A or B suffix from
                            // stageLabels.
                            String levelText = (new StringBuffer()).append("lv").append(stageLabels[highScoreLevels[n]][0]).toString();
                            if(stageLabels[highScoreLevels[n]][1] == 1)
                                levelText = (new StringBuffer()).append(levelText).append("A").toString();
                            else
                            if(stageLabels[highScoreLevels[n]][1] == 2)
                                levelText = (new StringBuffer()).append(levelText).append("B").toString();
                            String scoreText = "";
                            int value = highScoreValues[n];
                            // The score is written as five digits, with leading zeros.
                            for(int digit = 0; digit < 5; digit++)
                            {
                                scoreText = (new StringBuffer()).append(value % 10).append(scoreText).toString();
                                value /= 10;
                            }

                            drawSymbolText(graphics, (new StringBuffer()).append("").append(highScoreNames[n]).toString(), columnX, rowY, 1);
                            columnX += 31;
                            drawSymbolText(graphics, levelText, columnX, rowY, 1);
                            columnX += 35;
                            drawSymbolText(graphics, scoreText, columnX, rowY, 1);
                        }
                        rowY += 21;
                    }

                    blinkCounter++;
                    // Any select key returns to the menu, on item 5 normally or item 0 after a
                    // game over.
                    if((keysPressed & 0x10L) == 0L && (keysPressed & 0x1000L) == 0L && (keysPressed & 0x100000L) == 0L)
                        break;
                    gameState = 5;
                    menuState = 0;
                    inputDelay = 3;
                    if(!afterGameOver)
                    {
                        menuCursor = 5;
                        break;
                    }
                    afterGameOver = false;
                    menuCursor = 0;
                    break;
                }

                // Loading page: unloads the previous stage, saves scores, loads the level, then
                // animates the bar before play starts.
                case 5: // '\005'
                    // All loading happens on the first frame of this page, inside one paint call.
                    // Later frames only animate updateProgress.
                    if(loadFirstFrame)
                    {
                        timerStart = System.currentTimeMillis();
                        loadPending = true;
                        if(reloadNeeded)
                        {
                            drawSprite(graphics, 19, 0, 0, 0, 0, 128, 160);
                            // Images of the previous stage are released before the new ones load.
                            if(currentStage != -1)
                            {
                                for(int n = 0; n < stageImageSets[currentStage].length; n++)
                                {
                                    loadOrUnloadImage(stageImageSets[currentStage][n], 1);
                                }

                                System.gc();
                            }
                            if(loadPending)
                            {
                                loadPercent = 0;
                                // Fixed progress steps of 6, 18 and 24 percent; loadLevel then
                                // sets loadPercent back to 0 and up to 100.
                                int total = 83;
                                int progress = 0;
                                progress += 5;
                                loadPercent = progress * 100 / total;
                                progress += 10;
                                loadPercent = progress * 100 / total;
                                saveScores();
                                progress += 5;
                                loadPercent = progress * 100 / total;
                                loadPending = false;
                            }
                            // Stage 4 also needs image 18.
                            if(stage == 4)
                            {
                                loadOrUnloadImage(18, 0);
                            }
                            try
                            {
                                loadLevel();
                                isLoading = false;
                            }
                            catch(Exception exception8)
                            {
                                // A failed loadLevel leaves gameState at 3 with errorText
                                // "loading", and the check below stops play from replacing it.
                                gameState = 3;
                                exception8.printStackTrace();
                                errorText = "loading";
                            }
                            System.gc();
                            reloadNeeded = false;
                        }
                        loadFirstFrame = false;
                        timerEnd = System.currentTimeMillis();
                        // timerStart now holds the load duration in milliseconds, not a time
                        // of day. updateProgress receives it along with the time since
                        // loading ended.
                        timerStart = timerEnd - timerStart;
                        break;
                    }
                    // Play starts once the bar has been drawn full, unless loading failed.
                    if(updateProgress(timerStart, System.currentTimeMillis() - timerEnd, graphics))
                    {
                        if(gameState != 3)
                        {
                            gameState = 1;
                            needsRedraw = true;
                            if(soundEnabled)
                                setPendingSound(11, 1);
                        }
                        // Set so the next visit to the loading page reloads.
                        reloadNeeded = true;
                    }
                    break;

                // Stage clear: releases the stage images and loads the medal and item images the
                // results page needs.
                case 6: // '\006'
                    // Runs only while clearCount is 0. clearCount is incremented below, so later
                    // stage clears skip the image swap. Stage 6 keeps its clearTicks.
                    if(clearCount == 0)
                    {
                        if(stage != 6)
                            clearTicks = 0;
                        for(int n = 0; n < stageImageSets[currentStage].length; n++)
                        {
                            loadOrUnloadImage(stageImageSets[currentStage][n], 1);
                        }

                        System.gc();
                        loadOrUnloadImage(33, 0);
                        loadOrUnloadImage(8, 0);
                    }
                    menuState = 7;
                    clearCount++;
                    break;

                // Results page: shots down, kill rate, score, rank and medals, then the next stage
                // or the end credits.
                case 7: // '\007'
                {
                    resultsTicks += 1L;
                    drawBackground(graphics);
                    int lineY = 20;
                    int lineGap = 15;
                    int medalGap = 10;
                    int medalSize = 15;
                    int margin = 10;
                    drawSymbolText(graphics, "Stage clear !", (128 - textWidth("Stage clear !")) / 2, lineY - 2, 1);
                    int congratsY = lineY + lineGap;
                    drawSymbolText(graphics, "Congratulations !", (128 - textWidth("Congratulations !")) / 2, congratsY - 3, 1);
                    int shotDownY = congratsY + (lineGap * 2 - 6);
                    drawSymbolText(graphics, "* Shot Down:", margin, shotDownY - 4, 1);
                    String s = (new StringBuffer()).append("").append(shotDown).toString();
                    drawSymbolText(graphics, s, 128 - margin - textWidth(s), shotDownY - 4, 1);
                    int nextY = shotDownY + lineGap;
                    // Kill rate counts every pool-0 spawn: 30 kills of 40 shows 75%.
                    if(enemiesSpawned > 0)
                    {
                        drawSymbolText(graphics, "* Kill Rate:", margin, nextY - 4, 1);
                        String s2;
                        if(enemiesSpawned == 0)
                            s2 = "0%";
                        else
                            s2 = (new StringBuffer()).append(shotDown * 100 / enemiesSpawned).append("%").toString();
                        drawSymbolText(graphics, s2, 128 - margin - textWidth(s2), nextY - 4, 1);
                        nextY += lineGap;
                    }
                    drawSymbolText(graphics, "* Score:", margin, nextY - 4, 1);
                    String s3 = (new StringBuffer()).append("").append(score).toString();
                    drawSymbolText(graphics, s3, 128 - margin - textWidth(s3), nextY - 4, 1);
                    int rankY = nextY + lineGap;
                    drawSymbolText(graphics, "* Rank:", margin, rankY - 4, 1);
                    int rankIndex;
                    // rankPoints under 10 is rank 0, under 20 rank 1, up to 40 or more for rank 4.
                    if(rankPoints < 10)
                        rankIndex = 0;
                    else
                    if(rankPoints < 20)
                        rankIndex = 1;
                    else
                    if(rankPoints < 30)
                        rankIndex = 2;
                    else
                    if(rankPoints < 40)
                        rankIndex = 3;
                    else
                        rankIndex = 4;
                    String s4 = GameStrings.rankNames[rankIndex];
                    drawSymbolText(graphics, s4, 128 - margin - textWidth(s4), rankY - 4, 1);
                    int medalsY = rankY + (lineGap + lineGap / 4);
                    drawSymbolText(graphics, "* Medals:", margin, medalsY - 7, 1);
                    String s5 = (new StringBuffer()).append("").append(medals).toString();
                    drawSymbolText(graphics, s5, 128 - margin - textWidth(s5), medalsY - 7, 1);
                    int medalRowY = medalsY + (lineGap + lineGap / 6);
                    // At most 10 medals fit a row of 108 pixels, starting at x 11.
                    int perRow = (128 - margin * 2) / medalGap;
                    int shownMedals = medals;
                    if(shownMedals > perRow)
                        shownMedals = perRow;
                    int startX = (128 - ((perRow - 1) * medalGap + medalSize)) / 2;
                    for(int n = 0; n < shownMedals; n++)
                    {
                        drawSprite(graphics, 8, startX + n % perRow * medalGap, medalRowY + n / perRow * 15 - 7, 8 * medalSize, 0, medalSize, medalSize);
                    }

                    // Input counts from frame 7; without it the page moves on after frame 120.
                    if(resultsTicks < 7L || keysPressed != 1048576L && keysPressed != 16L && keysPressed != 4096L && resultsTicks <= 120L)
                        break;
                    // Stages 0 to 6 go on to the next load; after that the credits play.
                    if(stage < 7)
                    {
                        reloadNeeded = true;
                        loadPercent = 0;
                        isLoading = true;
                        loadFirstFrame = true;
                        resultsTicks = 0L;
                        menuState = 5;
                        break;
                    }
                    // The credits start from a fresh scroll position.
                    menuState = 9;
                    creditsFrames = 0;
                    creditsScroll = 0;
                    creditsLine = 0;
                    creditsSteps = 0;
                    textScroll = 150;
                    resultsTicks = 0L;
                    break;
                }

                // Name entry: three letters edited with the arrows, each advanced with select;
                // after the third the table is saved and shown.
                case 8: // '\b'
                {
                    int top = 15;
                    int lineGap = 12;
                    int nameY = lineGap * 7 + top + 20;
                    int lineY = top;
                    drawBackground(graphics);
                    int congratsY = lineY + 2 * lineGap;
                    drawSymbolText(graphics, "Congratulations !", (128 - textWidth("Congratulations !")) / 2, congratsY - 30, 1);
                    int scoreInY = congratsY + lineGap;
                    drawSymbolText(graphics, "Your score is in", (128 - textWidth("Your score is in")) / 2, scoreInY - 30, 1);
                    int placeY = scoreInY + lineGap;
                    String s;
                    // Ordinals: 1st, 2nd, 3rd, then th.
                    switch(newRank + 1)
                    {
                    case 1:
                        s = (new StringBuffer()).append("").append(newRank + 1).append("st").toString();
                        break;
                    case 2:
                        s = (new StringBuffer()).append("").append(newRank + 1).append("nd").toString();
                        break;
                    case 3:
                        s = (new StringBuffer()).append("").append(newRank + 1).append("rd").toString();
                        break;
                    default:
                        s = (new StringBuffer()).append("").append(newRank + 1).append("th").toString();
                        break;
                    }
                    drawSymbolText(graphics, s, (128 - textWidth(s)) / 2, placeY - 30, 1);
                    int positionY = placeY + lineGap;
                    drawSymbolText(graphics, "position !", (128 - textWidth("position !")) / 2, positionY - 30, 1);
                    int promptY = nameY;
                    drawSymbolText(graphics, "Enter your name:", (128 - textWidth("Enter your name:")) / 2, promptY - 45, 1);
                    int letterX = 36;
                    drawSymbolText(graphics, "* ", letterX, promptY - 30, 1);
                    drawSymbolText(graphics, " ", letterX + 8, promptY - 30, 1);
                    letterX += 16;
                    String name = new String(nameChars, 0, nameChars.length);
                    // The cursor letter blinks, hidden for 4 of every 8 frames.
                    for(int n = 0; n < 3; n++)
                    {
                        try
                        {
                            // the letter under the cursor blinks
                            if(n != nameCursor || blinkCounter % 8 < 4)
                            {
                                drawSymbolText(graphics, name.substring(n, n + 1), letterX, promptY - 30, 1);
                            }
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }
                        letterX += 8;
                    }

                    drawSymbolText(graphics, " ", letterX - 30, promptY - 30, 1);
                    drawSymbolText(graphics, "*", letterX + 8, promptY - 30, 1);
                    // Left and right move the cursor, up and down step the letter through A to Z
                    // with wrap-around.
                    if((keysPressed & 0x804L) != 0L)
                    {
                        if(nameCursor > 0)
                            nameCursor--;
                    } else
                    if((keysPressed & 0x2008L) != 0L && nameCursor < 2)
                    {
                        nameCursor++;
                    } else
                    if((keysPressed & 0x201L) != 0L)
                    {
                        if(nameChars[nameCursor] == 'Z')
                            nameChars[nameCursor] = 'A';
                        else
                            nameChars[nameCursor]++;
                    } else
                    if((keysPressed & 0x8002L) != 0L)
                    {
                        if(nameChars[nameCursor] == 'A')
                            nameChars[nameCursor] = 'Z';
                        else
                            nameChars[nameCursor]--;
                    } else
                    if(keysPressed == 16L || keysPressed == 1048576L || keysPressed == 4096L)
                    {
                        // Select moves to the next letter; after the third the entry is filed.
                        nameCursor++;
                        if(nameCursor == 3)
                        {
                            // saveScores runs before highScoreNames is refreshed below. Select
                            // does not change nameChars, so the stored name already matches from
                            // the previous frame.
                            saveScores();
                            menuState = 4;
                            blinkCounter = -1;
                        }
                    }
                    // The name in the table follows the letters each frame.
                    highScoreNames[newRank] = new String(nameChars);
                    blinkCounter++;
                    break;
                }

                // End credits scroll over a black buffer until a select key is pressed.
                case 9: // '\t'
                    if(creditsFrames == 0)
                    {
                        // The buffer is made black on the first frame only.
                        creditsBuffer = Image.createImage(128, 160);
                        Graphics g = creditsBuffer.getGraphics();
                        g.setColor(0, 0, 0);
                        g.setClip(0, 0, 128, 160);
                        g.fillRect(0, 0, 128, 160);
                    }
                    graphics.setClip(0, 0, 128, 160);
                    drawImageClipped(graphics, creditsBuffer, 0, 0, 0, 0, 128, 160);
                    drawCreditsSlow(graphics, GameStrings.endCredits, pageToggle, 3);
                    creditsFrames++;
                    if(keysPressed != 16L && keysPressed != 0x100000L && keysPressed != 4096L && System.currentTimeMillis() - timerStart <= 5000L)
                        break;
                    creditsBuffer = null;
                    // gameOverTicks 10000 is past the 120 limit of gameState 7, so the closing
                    // animation is skipped and the score is filed on the next frame. stage 6
                    // selects the image set released there.
                    gameOverTicks = 10000;
                    gameState = 7;
                    stage = 6;
                    break;

                // Help: two pages of controls text, switched by direction keys or the first
                // soft-key press.
                case 10: // '\n'
                    try
                    {
                        drawBackground(graphics);
                        drawTypoText(graphics, GameStrings.stageMessages[6], viewX + (128 - textWidth(GameStrings.stageMessages[6])) / 2, 10, 0);
                        // The second soft-key press leaves help, back to the menu or to pause.
                        if((keysPressed & 0x10L) != 0L)
                        {
                            if(!pageToggle)
                            {
                                pageToggle = !pageToggle;
                                break;
                            }
                            if(!pausedInGame)
                            {
                                menuState = 0;
                                menuCursor = 1;
                                canFire = true;
                                inputDelay = 3;
                                textScroll = 150;
                            } else
                            {
                                gameState = 6;
                                menuCursor = 1;
                                needsRedraw = true;
                                pausedInGame = false;
                            }
                            pageToggle = false;
                            tileImage = null;
                            break;
                        }
                        if((keysPressed & 0x200L) == 0L && (keysPressed & 0x8000L) == 0L && (keysPressed & 1L) == 0L && (keysPressed & 2L) == 0L)
                        {
                            int lineY = 20;
                            if(!pageToggle)
                            {
                                for(int n = 0; n < GameStrings.controlsHelp[0].length; n++)
                                {
                                    String s = GameStrings.controlsHelp[0][n];
                                    drawSymbolText(graphics, s, (128 - textWidth(s)) / 2, lineY, 1);
                                    lineY += 14;
                                }

                                drawNextButton(graphics);
                                break;
                            }
                            for(int n = 0; n < GameStrings.controlsHelp[1].length; n++)
                            {
                                String s1 = GameStrings.controlsHelp[1][n];
                                drawSymbolText(graphics, s1, (128 - textWidth(s1)) / 2, lineY, 1);
                                lineY += 14;
                            }

                            break;
                        }
                        pageToggle = !pageToggle;
                        break;
                    }
                    catch(Exception exception5)
                    {
                        exception5.printStackTrace();
                        break;
                    }

                // Promotion page, driven by Hud: keys are turned into codes 1 to 6 and the page is
                // painted by Hud.paint.
                case 13: // '\r'
                {
                    // First frame only: frees resources and shows a loading message, then waits
                    // for the next frame. promoFirstFrame is set again on leaving, so a later visit
                    // repeats this.
                    if(promoFirstFrame)
                    {
                        promoFirstFrame = false;
                        releaseResources();
                        softKeyMode = 0;
                        Hud.showMessage("LOADING...", 0);
                        break;
                    }
                    // Later tests win, so soft key 0x10 (code 6) overrides the others.
                    int key = 0;
                    if((keysPressed & 4L) != 0L || (keysPressed & 0x800L) != 0L)
                        key = 3;
                    if((keysPressed & 8L) != 0L || (keysPressed & 0x2000L) != 0L)
                        key = 4;
                    if((keysPressed & 1L) != 0L || (keysPressed & 0x200L) != 0L)
                        key = 1;
                    if((keysPressed & 2L) != 0L || (keysPressed & 0x8000L) != 0L)
                        key = 2;
                    if((keysPressed & 0x20L) != 0L || (keysPressed & 0x100000L) != 0L || (keysPressed & 0x1000L) != 0L)
                        key = 5;
                    if((keysPressed & 0x10L) != 0L)
                        key = 6;
                    // A true result from Hud returns to the main menu on item 8.
                    if(Hud.handleKey(key))
                    {
                        menuCursor = 8;
                        menuState = 0;
                        inputDelay = 3;
                        pageToggle = false;
                        promoFirstFrame = true;
                    }
                    Hud.paint(graphics);
                    // A close request from Hud saves the scores and ends the application.
                    if(Hud.closeRequest != null)
                    {
                        saveScores();
                        running = 0;
                    }
                    break;
                }

                default:
                    break;
                }
                break;

            // Game over: a growing white square with the game-over text, then the score is filed
            // into the table.
            case 7: // '\007'
                soundStopped = true;
                // The closing animation runs while gameOverTicks is at most 120. A select key ends it
                // early, but only after frame 30.
                if(gameOverTicks <= 120 && (keysPressed != 16L && keysPressed != 0x100000L && keysPressed != 4096L || gameOverTicks <= 30))
                {
                    // white square growing from the centre of the view
                    int radius = gameOverTicks * 2;
                    int centerX = 64;
                    int centerY = 64;
                    // The square grows 2 pixels per frame in each direction and stops being drawn
                    // after frame 32.
                    if(radius <= centerX)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.setClip(viewX + centerX - radius, centerY - radius + viewY, radius * 2, radius * 2);
                        graphics.fillRect(viewX + centerX - radius, centerY - radius + viewY, radius * 2, radius * 2);
                        drawTypoText(graphics, GameStrings.stageMessages[1], 33, viewY + 64 - 6, 0);
                    }
                } else
                {
                    // Stage images are released and the menu images loaded before returning to the
                    // menus.
                    scoreChanged = true;
                    int finalScore = score;
                    for(int n = 0; n < stageImageSets[stage].length; n++)
                    {
                        loadOrUnloadImage(stageImageSets[stage][n], 1);
                    }

                    System.gc();
                    loadOrUnloadImage(0, 0);
                    loadOrUnloadImage(33, 0);
                    gameState = 5;
                    int rank;
                    for(rank = 0; rank < 5 && finalScore <= highScoreValues[rank]; rank++);

                    afterGameOver = true;
                    if(rank < 5)
                    {
                        menuState = 8;
                        newRank = rank;
                        for(int n = 3; n >= rank; n--)
                        {
                            highScoreNames[n + 1] = highScoreNames[n];
                            highScoreLevels[n + 1] = highScoreLevels[n];
                            highScoreTypes[n + 1] = highScoreTypes[n];
                            highScoreValues[n + 1] = highScoreValues[n];
                        }

                        highScoreNames[rank] = new String(highScoreNames[rank]);
                        highScoreTypes[rank] = difficulty;
                        highScoreValues[rank] = finalScore;
                        highScoreLevels[rank] = stage;
                        nameCursor = 0;
                        nameChars[0] = highScoreNames[rank].charAt(0);
                        nameChars[1] = highScoreNames[rank].charAt(1);
                        nameChars[2] = highScoreNames[rank].charAt(2);
                    } else
                    {
                        newRank = -1;
                        menuState = 4;
                    }
                    blinkCounter = 0;
                }
                gameOverTicks++;
                break;

            case 8: // '\b'
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawSprite(graphics, 16, 9, 66, 0, 0, 110, 28);
                splashDelay = 200;
                if(System.currentTimeMillis() - timerStart > 3000L)
                {
                    gameState = 78;
                    timerStart = System.currentTimeMillis();
                }
                break;

            case 9: // '\t'
                if(reloadNeeded)
                {
                    reloadNeeded = false;
                    loadPercent = 0;
                }
                drawLoadingBar(graphics);
                break;

            case 77: // 'M'
                loadResourceIndex("/imagebank1.bin");
                loadOrUnloadImage(16, 0);
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawSprite(graphics, 16, 9, 66, 0, 0, 110, 28);
                resetGame();
                if(gridImage == null)
                {
                    try
                    {
                        gridImage = Image.createImage("/grid.png");
                    }
                    catch(Exception exception) { }
                }
                if(arrowImage == null)
                {
                    try
                    {
                        arrowImage = Image.createImage("/arrow.png");
                    }
                    catch(Exception exception) { }
                }
                gameState = 8;
                timerStart = System.currentTimeMillis();
                splashDelay = 100;
                break;

            case 78: // 'N'
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawBackground(graphics);
                softKeyMode = 1;
                drawSymbolText(graphics, GameStrings.soundPrompt[0], 23, 67 - titleOffset + 5, 1);
                drawSymbolText(graphics, GameStrings.soundPrompt[1], 24, 80, 1);
                drawSymbolText(graphics, GameStrings.soundPrompt[2], 9, 140, 1);
                drawSymbolText(graphics, GameStrings.soundPrompt[3], 97, 140, 1);
                if((keysPressed & 0x20L) != 0L)
                {
                    soundEnabled = false;
                    menuState = 0;
                    gameState = 5;
                    break;
                }
                if((keysPressed & 0x10L) == 0L && (keysPressed & 0x100000L) == 0L)
                    break;
                soundEnabled = true;
                menuState = 0;
                gameState = 5;
                break;

            default:
                break;
            }
        }
        if(gameState != 1 && gameState != 8 && gameState != 78 && gameState != 2 && menuState != 13 && (gameState != 5 || menuState != 5))
        {
            if(menuState != 4 && menuState != 3 && menuState != 10)
            {
                if(gameState == 5 && menuState == 7)
                    drawNextButton(graphics);
                else
                    drawSelectButton(graphics);
            } else
            if(menuState != 10 || menuState == 10 && pageToggle)
            {
                drawMenuButton(graphics);
            }
        }
        painting = false;
        playPendingSound();
    }


    public static void drawShadow(javax.microedition.lcdui.Graphics graphics, GameObject sprite, int x, int y) {
        int clipW;
        int clipH;
        int srcX;
        int srcY;
        int imageIndex;
        switch (sprite.imageId) {
            case 7: {
                clipW = 63;
                clipH = 41;
                srcX = 0;
                srcY = 0;
                imageIndex = 35;
                break;
            }
            case 2: {
                clipW = 14;
                clipH = 14;
                // Each frame is 14 px wide, so frame 3 selects the strip starting at x 42.
                srcX = sprite.frame * 14;
                srcY = 0;
                imageIndex = 36;
                break;
            }
            case 4: {
                clipW = 31;
                clipH = 24;
                srcX = 0;
                srcY = 0;
                imageIndex = 37;
                break;
            }
            case 5: {
                clipW = 16;
                clipH = 15;
                // The frame column is taken from half of frame (the tilt), offset by three frames. For
                // example, frame 4 gives (2 + 3) * 16 = 80.
                srcX = (sprite.frame / 2 + 3) * 16;
                srcY = 0;
                imageIndex = 38;
                break;
            }
            case 3: {
                clipW = 63;
                clipH = 41;
                srcX = 0;
                srcY = 0;
                imageIndex = 40;
                break;
            }
            default: {
                return;
            }
        }
        graphics.setClip(x + viewX + 10, y + viewY + 10, clipW, clipH);
        graphics.drawImage(images[imageIndex], x + viewX + 10 - srcX, y + 10 + viewY - srcY, 0);
    }

    public static void loadScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SibScores_", true);
            if (store.getNumRecords() > 0) {
                int recordId = 1;
                splashDelay = 0;
                byte[] record = store.getRecord(recordId);
                int offset = 0;
                // Per entry: 4-byte little-endian score, 3-byte name, level byte, type byte
                for (int i = 0; i < 5; ++i) {
                    highScoreValues[i] = (record[offset] & 255) | ((record[offset + 1] & 255) << 8) | ((record[offset + 2] & 255) << 16) | ((record[offset + 3] & 255) << 24);
                    offset += 4;
                    highScoreNames[i] = new String(record, offset, 3);
                    highScoreLevels[i] = (record[offset += 3] & 255);
                    highScoreTypes[i] = (record[++offset] & 255);
                    ++offset;
                }
                autoFireOn = (record[offset] == 1);
                soundEnabled = (record[++offset] == 1);
                hitFlashEnabled = (record[++offset] == 1);
                ++offset;
            } else {
                for (int j = 0; j < 5; ++j) {
                    highScoreValues[j] = DEFAULT_SCORES[j];
                    highScoreLevels[j] = DEFAULT_LEVELS[j];
                    highScoreNames[j] = DEFAULT_NAMES[j];
                    highScoreTypes[j] = DEFAULT_TYPES[j];
                }
                byte[] buffer = new byte[48];
                int offset = 0;
                for (int i2 = 0; i2 < 5; ++i2) {
                    int score = highScoreValues[i2];
                    buffer[offset] = (byte) (score & 255);
                    buffer[offset + 1] = (byte) (score >> 8 & 255);
                    buffer[offset + 2] = (byte) (score >> 16 & 255);
                    buffer[offset + 3] = (byte) (score >> 24 & 255);
                    offset += 4;
                    buffer[offset] = (byte) highScoreNames[i2].charAt(0);
                    buffer[offset + 1] = (byte) highScoreNames[i2].charAt(1);
                    buffer[offset + 2] = (byte) highScoreNames[i2].charAt(2);
                    offset += 3;
                    buffer[offset] = (byte) highScoreLevels[i2];
                    buffer[++offset] = (byte) highScoreTypes[i2];
                    ++offset;
                }
                if (autoFireOn) {
                    buffer[offset] = 1;
                } else {
                    buffer[offset] = 0;
                }
                ++offset;
                if (soundEnabled) {
                    buffer[offset] = 1;
                } else {
                    buffer[offset] = 0;
                }
                ++offset;
                if (hitFlashEnabled) {
                    buffer[offset] = 1;
                } else {
                    buffer[offset] = 0;
                }
                ++offset;
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            if (store != null) {
                try {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("SibScores_");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            for (int k = 0; k < 5; ++k) {
                highScoreValues[k] = DEFAULT_SCORES[k];
                highScoreLevels[k] = DEFAULT_LEVELS[k];
                highScoreNames[k] = DEFAULT_NAMES[k];
                highScoreTypes[k] = DEFAULT_TYPES[k];
            }
        }
    }

    public static void saveScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SibScores_", true);
            byte[] data = new byte[48];
            int offset = 0;
            for (int i = 0; i < 5; ++i) {
                int score = highScoreValues[i];
                data[offset] = (byte)(score & 255);
                data[offset + 1] = (byte)(score >> 8 & 255);
                data[offset + 2] = (byte)(score >> 16 & 255);
                data[offset + 3] = (byte)(score >> 24 & 255);
                offset += 4;
                data[offset] = (byte)highScoreNames[i].charAt(0);
                data[offset + 1] = (byte)highScoreNames[i].charAt(1);
                data[offset + 2] = (byte)highScoreNames[i].charAt(2);
                offset += 3;
                data[offset] = (byte)highScoreLevels[i];
                ++offset;
                data[offset] = (byte)highScoreTypes[i];
                ++offset;
            }
            if (autoFireOn) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            ++offset;
            if (soundEnabled) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            ++offset;
            if (hitFlashEnabled) {
                data[offset] = 1;
            } else {
                data[offset] = 0;
            }
            ++offset;
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // The store opened before the failure is closed, so it does not stay open.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void hideNotify() {
        if (soundEnabled && !soundStopped) {
            stopSound();
            soundStopped = true;
        }
        pauseGame();
        paused = true;
    }

    public void showNotify() {
        paused = false;
        resumed = true;
    }

    public void destroy() {
        System.out.println("gameDestroyed");
        running = 0;
        saveScores();
        for (int i = 0; i < GameCanvas.images.length; ++i) {
            GameCanvas.images[i] = null;
        }
        GameCanvas.audioPlayers = null;
        System.gc();
    }

    private void drawCredits(javax.microedition.lcdui.Graphics g, String[][] lines, boolean scrollDown, int startY) {
        int y = 0;
        int yMain = 0;
        int i = 0;
        while (i < lines.length) {
            int newLinesLength = lines[i].length;
            int j = 0;
            while (j < newLinesLength) {
                String s = lines[i][j];
                if (s.equals("0.0.1")) {
                    s = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                }
                int x = (128 - textWidth(s)) / 2;
                // textScroll is the scroll offset: line n sits at n * 10 + textScroll.
                yMain = y + GameCanvas.textScroll;
                if (yMain > startY && yMain < 140) {
                    drawSymbolText(g, s, x, yMain, 1);
                }
                y += 10;
                ++j;
            }
            ++i;
        }
        if (i >= lines.length && yMain <= startY) {
            GameCanvas.textScroll = 150;
        }
        if (System.currentTimeMillis() - GameCanvas.timerStart > 50L) {
            if (!scrollDown) {
                --GameCanvas.textScroll;
            }
            GameCanvas.timerStart = System.currentTimeMillis();
        }
    }

    private void drawCreditsSlow(Graphics g, String[][] lines, boolean scrollDown, int startY) {
        int y = 0;
        int yMain = 0;
        int i = 0;
        while (i < lines.length) {
            int newLinesLength = lines[i].length;
            int j = 0;
            while (j < newLinesLength) {
                String s = lines[i][j];
                if (s.equals("0.0.1")) {
                    s = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                }
                int x = (128 - textWidth(s)) / 2;
                y = yMain + GameCanvas.textScroll;
                if (y > startY && y < 140) {
                    drawSymbolText(g, s, x, y, 1);
                }
                yMain += 10;
                ++j;
            }
            ++i;
        }
        if (i >= lines.length && y <= startY) {
            GameCanvas.textScroll = 150;
        }
        if (System.currentTimeMillis() - GameCanvas.timerStart > 100L) {
            // Same scroll as drawCredits at half the speed. creditsSteps counts the steps, and
            // scrolling stops after 1000 of them because nothing here resets that count.
            if (!scrollDown && GameCanvas.creditsSteps < 1000) {
                --GameCanvas.textScroll;
                ++GameCanvas.creditsSteps;
            }
            GameCanvas.timerStart = System.currentTimeMillis();
        }
    }

    private void initAssets() throws Exception {
    }
}
