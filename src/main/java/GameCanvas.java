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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game canvas: shared state, the record store check, the cheat input
// buffer and the resource / image loading helpers.
public class GameCanvas extends Canvas implements Runnable {

    public static long lastUpdateTime = 0L;
    public static long lastDrawTime = 0L;
    public static boolean paused = false;
    public static boolean unlocked = false;
    public boolean blinkOn;
    public static int stage = 13;
    public static byte[] bgDataBin = {
        0, 0,
        8, 8, 8, 0, 4, 8, 12, 0, 8, 8, 20, 0, 8, 8, 28, 0, 8, 8, 36, 0, 8, 8, 44, 0, 8, 8,
        52, 0, 8, 8, 60, 0, 8, 8, 68, 0, 8, 8
    };
    public static String recordStoreName = "ig_adsSIB";
    /**
     * This is the half-period of the blinking image in drawBlinkingImage.
     */
    public static long frameDelay = 500L; // 0.5 seconds
    public static long frameStartTime;
    public static boolean gameOver = false;
    public static Image blinkImage = null;
    /**
     * -1 means the record store has not been checked yet. isFirstLaunch fills this in lazily.
     */
    public static int recordState = -1;
    // glyph rectangles: x, y, width, height
    public static byte[] fontGlyphs = {0, 0, 8, 14, 8, 0, 8, 14, 16, 0, 8, 14, 24, 0, 8, 14, 32, 0, 7, 14, 39, 0, 7, 14, 46, 0,
        8, 14, 54, 0, 8, 14, 62, 0, 5, 14, 67, 0, 8, 14, 0, 14, 8, 14, 8, 14, 7, 14, 15, 14, 10, 14, 25, 14, 8, 14,
        33, 14, 8, 14, 41, 14, 8, 14, 49, 14, 9, 14, 58, 14, 8, 14, 66, 14, 8, 14, 0, 28, 9, 14, 9, 28, 8, 14, 17,
        28, 8, 14, 25, 28, 10, 14, 35, 28, 8, 14, 0, 0, 6, 1, 74, 28, 4, 14, 43, 28, 7, 14, 50, 28, 8, 14, 58, 28,
        8, 14, 66, 28, 8, 14, 75, 0, 8, 14, 83, 0, 4, 14, 78, 28, 8, 14, 86, 28, 9, 14, 95, 28, 4, 14};

    public int running = 1;
    public static boolean demoMode = false;
    public boolean effectsOn = true;
    public boolean canMove = true;
    public boolean canFire = true;
    public boolean canJump = true;
    public boolean showDialog = false;
    public static Image overlayImage = null;
    public boolean animating = true;

    public static int selectedItem = -1;

    public static int selectedIndex = -1;

    public static int lastKey = -1;

    public static int lastAction = -1;
    public static boolean cheatEnabled = false;

    public static boolean isGameOver = false;

    public static GameObject currentEntity = null;
    public static boolean dying = false;
    public static boolean bossDefeated = false;

    public static boolean soundEnabled = true;
    public static boolean hitFlashEnabled = true;
    public static boolean hitFlash = false;
    public static long hitFlashStart;
    public static boolean endPending = false;
    public static byte[] rawBytes = null;
    public static int[] colorTable = null;
    public static short bonusCount2 = 0;

    public static boolean isShaking = false;

    public static short maxHealth = 150;
    /**
     * The history starts as zeros, and zero is none of the Canvas game action codes. The cheat can
     * only match after 8 real keys.
     */
    public static int[] inputHistory = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * The scratch buffer is one shorter than inputHistory because pushInput moves 7 entries
     * through it.
     */
    public static int[] tempHistory = new int[7];
    public static final int[] cheatCode = {
        Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN,
        Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT
    };
    public static boolean cheatActive = false;
    public static boolean cheatDone = false;

    public static boolean holdingDown = false;

    public static boolean cheatMatched = false;

    public static boolean finished = false;
    public static String statusText2 = "";
    public static String statusText = "";
    public static int bulletCount, energy, comboCount;
    public static Image images[];
    public static Image spriteSheet;
    public static Image arrowImage2;
    public static Image cursorImage;
    public static Image arrowImage = null;
    public static Image introImage;
    public static Image panelImage;
    public static Image frameImage;
    public static Image iconImage;
    public static Image tileImage;
    public static Image gridImage = null;
    public static boolean isIntroDone = true;
    public static long keysDown = 0L;
    public static long keysPressed = 0L;
    public static long elapsedTime = 0L;
    public static long keysReleased = 0L;
    private static int frameCounter = 0;
    public static int gameState2 = 77;
    public static boolean menuOpen = false;
    public static final int DEFAULT_SCORES[] = {
        5000, 4500, 4000, 3000, 2000, 1000
    };

    public static final int DEFAULT_LEVELS[] = {
        3, 3, 2, 2, 1, 0
    };
    public static final int DEFAULT_TYPES[] = {
        0, 2, 1, 2, 1, 0
    };
    public static final String DEFAULT_NAMES[] = {
        "UAA", "TAA", "TAA", "TAZ", "TAZ", "UAA"
    };

    public static final int highScoreValues[] = new int[5];
    public static final int highScoreLevels[] = new int[5];
    public static final int slotState[] = new int[5];
    public static final String highScoreNames[] = new String[5];

    public static boolean needsRedraw = true;
    public static int scrollPos;
    public static int imageB;
    public static int imageA;
    public static short bossHealth,
            bulletSpeed,
            enemySpeed,
            playerSpeed,
            jumpPower,
            difficulty2;
    public static short currentStage = -1;
    public static short bonusCounter;
    /**
     * Both off-screen buffers are created when the class loads, before any constructor runs.
     */
    public static Image buffer = Image.createImage(128, 128);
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
     * These 40 samples make one full wave cycle that starts at its peak of 20. It crosses zero at
     * index 10 and index 30.
     */
    public static final int[] waveOffsets = {20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14, -16, -17, -19, -19,
        -19, -19, -19, -17, -16, -14, -11, -9, -6, -3, 0, 3, 6, 9, 11, 14, 16, 17, 19, 19};
    public static final int[] tileIndices = {0, 32, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 36, 25, 33, 23, 24};
    public static final int[] ruleIndices = {4, 37, 3, 29, 0, 32, 13, 14, 44, 45, 46, 47, 48, 49, 12, 8, 2, 36, 39, 33, 23, 24, 40};
    public static final int[] tileSetA = { 17,6,27,30,28,11,4,37,29,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] tileSetB = { 9,31,18,17,6,27,30,28,11,4,37,29,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] tileSetC = { 18,27,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] tileSetD = { 31,34,17,27,26,30,28,29,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] tileSetE = { 7,35,15,34,31,17,26,30,28,29,0,32,13,14,44,45,46,47,48,49,12,8,2,36,33,23,24 };
    public static final int[] tileSetF = null;
    public static final int[] tileSetG = null;
    public static final int[] tileSetH = null;
    public static final int[] tileSetI = null;
    /**
     * Entries 7 to 10 are null, so callers must not index into those layers.
     */
    public static final int[][] layerTables = { tileIndices, ruleIndices, tileSetA, tileSetB, tileSetC, tileSetD, tileSetE, tileSetF, tileSetG, tileSetH, tileSetI};

    public static final byte[][] levelTable = {
        {1,1},{1,2},{2,1},{2,2},{3,0},{4,1},{4,2},{5,1},{5,2},{6,1},{6,2}
    };

    public static final int[] itemTypes = {25, 39, 27, 26, 54, 10};
    public static final int levelOffsets[] = {0, 267, 534, 1313, 3873};
    public static final int gridIndex[] = {0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5};
    public static final int tileGroup[] = {0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4,
        -1, -1, -1, -1, 5, 5};
    public static final int groupBase[] = {0, 1, 2, 5, 11, 18};
    public static final boolean keyStates[] = new boolean[6];

    public static int currentImage;
    public static int stageWidths[] = new int[6];
    public static short grids[][][] = new short[6][][];

    public static int gridWidths[] = new int[6];
    public static int gridHeights[] = new int[6];
    public static int stageOffsetX, stageOffsetY;
    public static short activeGrid[][];
    public static int gridWidth, gridHeight, cameraY;
    public static byte enemyTypes[] = {11, 15};
    public static byte enemyWidths[] = {25, 22};
    public static byte enemyHeights[] = {25, 26};
    public static String levelFilePath = "/level_editor1.bin";
    public static short levelCount;
    public static short maxEntities = 50;
    public static short entityCount;
    /**
     * The array is sized from maxEntities when the class loads. Changing maxEntities later does
     * not resize it.
     */
    public static short[] columnHeights = new short[maxEntities];
    public static short cellCount;
    public static short[][] cells = new short[200][16];
    public static final byte slotCounts[] = {50, 30, 2, 1, 30, 30, 20, 30};
    public static GameObject spritePools[][];
    public static short poolLimits[];
    public static byte enemyCounts[];
    public static GameObject enemyGrid[][];
    public static int nextSerial = 0;
    public static GameObject player;
    public static short prevHeroDx;
    public static short sameDirTicks;
    public static long frameTime = 0L;
    public static final byte spawnPatterns[][][] = {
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

    public static byte baseSpeed = 70;
    public static final byte hitboxes[][] = {
        {-19, 19, -10, 15},
        {-20, 20, -20, 20},
        {-8, 8, -8, 14}
    };

    public static boolean isCheckpoint = false;
    public static boolean altModeOn = false;
    public static boolean showHint = false;

    public static int chargeTimer, comboTimer2, chargeLevel, attackRange;

    /**
     * The generator is seeded from the clock, so each run produces a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public static short[] speedSteps = {70, 75, 80, 85, 90};
    public static byte difficulty;

    public static byte jumpCount;

    public static int score, lifeCount, attackCooldown, ammo, bonusCount, pickupCount;
    public static int kills;
    public static short coinCount;
    public static short killCount;
    public static short comboCount2;
    public static short comboTimer;
    public static short hitFlashTimer;
    public static short deathTimer;
    public static short[] comboTimers = new short[3];
    public static short fadeAlpha;
    public static short bounceTimer;
    public static int enemyCount = 0;

    public static boolean bossActive = false;
    public static final int[] fontRows = {32, 33};
    public static boolean firstFrame = true;
    public static int menuCursor2 = 0;
    public static int arrowBlink = 0;
    public static int levelTimer;
    public static final int[] keyMap = {1, 10, 2, 12, 11, 4, 3, -1, 13};
    /**
     * keyMapSize is fixed from keyMap.length at class load.
     */
    public static final int keyMapSize = keyMap.length;
    public static int menuCursor = 0;
    public static boolean firstFrame2 = true;
    public static boolean isGameWon = false;
    public static boolean isPlayerDead = false;
    public static int loadPercent = 0;
    public static boolean facingLeft;
    public static boolean active;
    public static boolean flipY;
    public static int hudScrollX;
    public static int goalDistance;
    public static int ammo2;
    public static Image hudBuffer = Image.createImage(128, 27);
    public static boolean isBossDefeated = false;
    public static int hits = 0;
    public static Sib midlet;
    public static int gameState = 0;
    public static Image gameOverImage = null;
    public static Image pauseImage = null;
    public static Image winImage = null;
    public static Image logoImage = null;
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
     * This size equals the last entry of soundOffsets, so sound i spans soundOffsets[i] up to
     * soundOffsets[i + 1]. For example, sound 0 is 153 bytes.
     */
    public byte[] soundData = new byte[9841];
    public static Player[] audioPlayers;
    public static int currentSound = -1;
    public static int pendingSound = -1;
    public long soundStartTime = 0L;
    public static boolean soundPlaying = false;
    public static final int[] keyMasks = {256, 65536, 32768, 2048};
    public static boolean isResourcesLoaded = false;
    public static long timerStart;
    public static long timerEnd;
    public static int displayedScore = 0;
    public static int targetScore = 0;
    public static boolean scoreChanged = false;
    public static int scoreTicks = 0;
    /**
     * The 15 values are symmetric, so a bounce falls and rises back to the same height.
     */
    public static final int[] bounceOffsets = {3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3};
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static int menuTicks = 0;
    public static Image menuImage = null;
    public static int menuCount;
    public static int nameIndex = 0;
    public static int nameSlot;
    public static char[] nameChars = new char[3];
    public static int charCursor = 0;
    public static int charBlink = 0;
    public static int textWidth;
    public static long lastKeyTime = 0L;
    public static int keyRepeat = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    // pixel width of each printable character
    public static final byte[] charWidths = {4, 3, 5, 7, 7, 8, 7, 4, 5, 5, 7, 7, 4, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3,
        4, 7, 5, 7, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 6, 4, 7,
        8, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 7, 3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 5, 8, 5, 6, 8};
    public static int textOffset = 0;
    public int paintCount = 0;
    public Image backBuffer;
    public static int pressedKey = -1;
    public static int heldKey = -1;
    public static int releasedKey = -1;
    public static short keyDelay = 20;
    public static int idleTicks = 0;

    public GameCanvas() {
        try {
            // Any failure while loading assets is printed and ignored, so the canvas is still
            // constructed.
            initAssets();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer is cached in recordState: -1 means not checked yet, 0 means the store has
     * records, and 1 means it was empty. Any other value counts as not first launch.
     */
    public static boolean isFirstLaunch() {
        if (recordState == -1) {
            try {
                // Passing true creates the store if it does not exist. A missing store therefore
                // reads as empty and first launch.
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
                // An exception leaves recordState at -1, so the next call opens the store again.
                return true;
            }
        } else if (recordState == 0) {
            return false;
        } else if (recordState == 1) {
            return true;
        }
        return false;
    }

    public static void drawBlinkingImage(Graphics g, int x, int y, int anchor) {
        // The image is drawn only while the record store counts as empty.
        if (!isFirstLaunch()) {
            return;
        }

        // The blink flips every frameDelay ms, 500 by default. The image shows for half a second,
        // then hides for half a second.
        if ((System.currentTimeMillis() - frameStartTime) > frameDelay) {
            gameOver = !gameOver;
            frameStartTime = System.currentTimeMillis();
        }

        if (gameOver) {
            if (blinkImage == null) {
                try {
                    blinkImage = Image.createImage("/ig_new");
                } catch (Exception e) {
                    System.out.println("Exception loading sprites: " + e);
                }
            }
            // The clip is reset to the full 128x160 area so that a clip left by earlier drawing
            // cannot cut the image.
            g.setClip(0,0,128,160);
            g.drawImage(blinkImage, x, y, anchor);
        }
    }

    public static void initRecordStore() {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);

            // A one-byte record is written only into an empty store. After that, isFirstLaunch
            // reports false.
            if(rs.getNumRecords() == 0) {
                byte[] recData = new byte[1];
                recData[0] = 0;
                rs.addRecord(recData, 0, recData.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception in recordstore: " + e);
        }
        // recordState is set to 0 even when the store could not be opened, so the blinking image
        // stops for this session.
        recordState = 0;
    }

    public static void pushInput(int key) {
        // This shifts the history left by one and drops the oldest key. The newest key lands at
        // index 7, so the buffer always holds the last 8 keys.
        System.arraycopy(inputHistory, 1, tempHistory, 0, 7);
        System.arraycopy(tempHistory, 0, inputHistory, 0, 7);
        inputHistory[7] = key;
    }

    public static boolean checkCheatCode() {
        // The history is compared oldest first against cheatCode. A match needs exactly the last 8
        // keys to be UP UP DOWN DOWN LEFT RIGHT LEFT RIGHT.
        for(int h=0; h<8; h++) {
            if(inputHistory[h] != cheatCode[h]) {
                return false;
            }
        }
        // These flags are only ever set here, never cleared.
        cheatMatched = true;
        cheatDone = true;
        return true;
    }

    public GameCanvas(Sib sib) {
        midlet = sib;
        gameState2 = 77;
        isIntroDone = false;
        // There are 15 players, one per sound. soundOffsets has 16 entries because entry i + 1
        // ends sound i.
        audioPlayers = new Player[15];
        loadSoundsAsync();
    }

    public int resetGame() {
        elapsedTime = 0;
        keysPressed = keysReleased = keysDown = 0;
        frameCounter = 0;
        // loadImage(10) reads from the packed resource data. If the index is not loaded yet, the
        // call fails and spriteSheet becomes null.
        spriteSheet = loadImage(10);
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
        for (int k = 0; k < 6; k++) {
            keyStates[k] = false;
        }

        firstFrame2 = true;
        energy = 0x10;
        comboCount = 0;
        bulletCount = 0;
        // Scores are loaded only on the first reset. Later resets keep the scores already in
        // memory.
        if (!isResourcesLoaded) {
            loadScores();
        }
        isResourcesLoaded = true;
        currentStage = -1;
        loadPercent = 0;
        Hud.reset();
        // The result is always 1.
        return 1;
    }

    public short readShort(InputStream is) throws IOException {

        byte[] buf = new byte[2];
        is.read(buf);

        // The low byte is masked to 0..255, but the high byte keeps its sign, so the result is a
        // signed little-endian short. Bytes 0x34, 0x12 give 0x1234.
        return (short)((short)(buf[0]&0xff) | (short)(buf[1]<<8));
    }

    public short readByte(InputStream is) throws IOException {

        byte[] buf = new byte[1];
        is.read(buf);
        // The byte is returned signed, from -128 to 127, and is not masked. If the stream is at
        // its end, read leaves buf[0] at 0 and 0 is returned.
        return buf[0];
    }

    // little-endian 32-bit integer at offSet
    public static int readInt(byte[] buf, int offSet) {

        int ret=0;

        for(int n=3;n>=0;n--)
        {
            // Bytes are taken from the highest address down, so the value is little-endian. A
            // negative byte sign-extends, and adding 256 turns it back into 0..255. For example,
            // 0xFF at offset 0 gives -1 + 256 = 255.
            ret=(ret<<8)+buf[n+offSet];
            if (buf[n+offSet]<0)ret+=256;
        }

        return ret;
    }

    public static int loadResourceIndex(String resIndFileName) {

        int        countResources;
        Object        resStream=null;
        byte            tempBuf[]=new byte[4];

        // The index is loaded only once. If the first load throws, rawBytes is still set, so later
        // calls return early and colorTable can stay null.
        if (rawBytes!=null)return 0;

        // load raw bytes
        rawBytes=new byte[50000];

        try {
            InputStream is = GameCanvas.class.getResourceAsStream(resIndFileName);

            // Reads until the end of the stream, at most 50000 bytes; one read may return only
            // part. The first int is the resource count, and the count offsets follow it at
            // (n + 1) * 4.
            for (int n = 0, r; n < rawBytes.length && (r = is.read(rawBytes, n, rawBytes.length - n)) > 0; n += r) {
            }
            is.close();
            is = null;
            countResources=readInt(rawBytes,0);
            colorTable = new int[countResources];
            for(int n=0;n<countResources;n++)
            colorTable[n]=readInt(rawBytes,(n+1)*4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is always 0, whether or not the load succeeded.
        return 0;
    }

    public static Image loadImage(int id) {
        Image img = null;
        try {
            // Ids 26, 19 and 20 come from their own PNG files and need no resource index. Every
            // other id needs loadResourceIndex to have run first.
            if (id == 26) {
                img = Image.createImage("/siberian_foret_neige.png");
            }
            else if (id == 19) {
                img = Image.createImage("/intro.png");
                // introImage gets its own decoded copy, separate from the image that is returned.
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
                // below colorTable.length - 1.
                img = Image.createImage(rawBytes, colorTable[id] + ((colorTable.length+1) * 4), colorTable[id + 1] - colorTable[id]);
            }

        } catch (Exception ex) {
            // On failure, gameState2 becomes 3, statusText2 names the step, and null is returned.
            gameState2 = 3;
            statusText2 = "getImage";
            ex.printStackTrace();
        }

        return img;
    }


	public void loadGrid() throws Exception {
		gridLoaded = true;
		// Every cached grid is dropped except grid 2 when difficulty2 is 5, so nearly every call
		// rereads its grid from the file.
		for (int i = 0; i < grids.length; i++) {
			if (difficulty2 != 5 || i != 2) {
				grids[i] = null;
			}
		}
		final int CURRENT_GRID_INDEX = gridIndex[difficulty2];

		if (gridLoaded && grids[CURRENT_GRID_INDEX] == null) {

			InputStream gridStream = this.getClass().getResourceAsStream(
					"/grid1.bin");

			if (levelOffsets[CURRENT_GRID_INDEX] > 0)
				gridStream.skip(levelOffsets[CURRENT_GRID_INDEX]);

			// Skips one header byte before the tile sizes.
			gridStream.skip(1);

			// Used below as the pixel width and height of one tile.
			gridWidth = readByte(gridStream);
			gridHeight = readByte(gridStream);

			// Little-endian 16-bit, low byte first. Bytes 0x40 0x01 give 320.
			stageWidths[CURRENT_GRID_INDEX] = readByte(gridStream) & 0xFF;
			stageWidths[CURRENT_GRID_INDEX] |= (readByte(gridStream) & 0xFF) << 8;

			gridStream.skip(1);
			gridWidths[CURRENT_GRID_INDEX] = readByte(gridStream) & 0xFF;
			gridWidths[CURRENT_GRID_INDEX] |= (readByte(gridStream) & 0xFF) << 8;

			gridHeights[CURRENT_GRID_INDEX] = readByte(gridStream) & 0xFF;
			gridHeights[CURRENT_GRID_INDEX] |= (readByte(gridStream) & 0xFF) << 8;
			// Tiles per row in the tileset image. Tile 37 is column 5, row 1.
			cameraY = 1 << 5;
			// grid 3 stores two bytes per tile
			byte[] gridData = new byte[gridHeights[CURRENT_GRID_INDEX]
					* gridWidths[CURRENT_GRID_INDEX]
					* (CURRENT_GRID_INDEX == 3 ? 2 : 1)];
			new DataInputStream(gridStream).readFully(gridData);

			grids[CURRENT_GRID_INDEX] = new short[gridHeights[CURRENT_GRID_INDEX]][gridWidths[CURRENT_GRID_INDEX]];
			int index = 0;

			for (int y = 0; y < gridHeights[CURRENT_GRID_INDEX]; y++) {
				for (int x = 0; x < gridWidths[CURRENT_GRID_INDEX]; x++) {
					if (CURRENT_GRID_INDEX == 3) {
						// Grid 3 tiles are little-endian 16-bit values.
						grids[CURRENT_GRID_INDEX][y][x] = (short) ((gridData[index] & 0xFF) | (gridData[index + 1] & 0xFF) << 8);
						index += 2;
					} else {
						grids[CURRENT_GRID_INDEX][y][x] = (short) (gridData[index] & 0xFF);
						index++;
					}
				}
			}

			gridStream.close();

		}

		if (gridLoaded) {
			// columnHeights[0] is a section index, and tileGroup turns it into a grid index. The
			// same index selects tileset, size and grid below.
			final int CURRENT_LEVEL_GROUP = tileGroup[columnHeights[0]];
			currentImage = itemTypes[CURRENT_LEVEL_GROUP];
			statusText2 = currentImage + "";
			stageOffsetX = gridWidths[CURRENT_LEVEL_GROUP];
			stageOffsetY = gridHeights[CURRENT_LEVEL_GROUP];
			activeGrid = grids[CURRENT_LEVEL_GROUP];

			// draw level in back
			Graphics graphics2 = buffer.getGraphics();
			Image currentTiles = images[currentImage];
			if (currentTiles == null) {
				statusText2 += " is null";
			}
			// Number of tile rows that fill the 128-pixel buffer. A 16-pixel tile height gives 8
			// rows.
			int backLayerStartY = 128 / gridHeight;
			for (int y = 0; y < backLayerStartY; y++) {
				// Sections are stacked upward from the bottom of the grid, one screen of rows
				// each. With grid height 40, 8 rows per screen and section 3 in grid 2 (groupBase
				// 2), the offset is (3-2+1)*8 = 16, so rows 24..31 are drawn.
				int aux = (y + stageOffsetY - ((columnHeights[0]
						- groupBase[CURRENT_LEVEL_GROUP] + 1) * backLayerStartY));

				for (int x = 0; x < stageOffsetX; x++) {
					// The clip limits drawing to one cell, so the whole tileset drawn shifted
					// shows only the wanted tile.
					graphics2.setClip(x * gridWidth, y * gridHeight,
							gridWidth, gridHeight);

					short tile = activeGrid[aux][x];

					int srcX = tile % cameraY * gridWidth;
					int srcY = tile / cameraY * gridHeight;

					graphics2.drawImage(currentTiles, x * gridWidth
							- srcX, y * gridHeight - srcY, 0);
				}

			}
		}

	}

	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		frameCounter |= keyToFlag(keyCode);
		if (gameState2 == 5) {
			// Only in state 5 is the game action queued and the cheat sequence checked.
			pushInput(this.getGameAction(keyCode));
			checkCheatCode();
		}
	}

	public void keyRepeated(int keyCode) {
		if (keyToFlag(keyCode) != 0x10) {
			frameCounter |= keyToFlag(keyCode);
		}
	}

	public void keyReleased(int keyCode) {

		frameCounter &= ~keyToFlag(keyCode);
	}

	/**
	 * One bit per key, and unknown keys give 0, so they change nothing. -5 and ±20 share a bit,
	 * and scrollX swaps the two soft keys.
	 */
	private long keyToFlag(int key) {
		int flag = 0;

		switch (key) {
		case -20:
		case 20:
			flag = 0x100000;
			break;
		case 49:
			flag = 0x100;
			break;
		case 50:
			flag = 0x200;
			break;
		case 51:
			flag = 0x400;
			break;
		case 52:
			flag = 0x800;
			break;
		case 53:
			flag = 0x1000;
			break;
		case 54:
			flag = 0x2000;
			break;
		case 55:
			flag = 0x4000;
			break;
		case 56:
			flag = 0x8000;
			break;
		case 57:
			flag = 0x10000;
			break;
		case 48:
			flag = 0x20000;
			break;
		case 42:
			flag = 0x40000;
			break;
		case 35:
			flag = 0x80000;
			break;

		// soft keys can be swapped
		case -7:
			if (scrollX == 0)
				flag = 0x10;
			else
				flag = 0x20;
			break;

		case -6:
			if (scrollX == 0)
				flag = 0x20;
			else
				flag = 0x10;
			break;
		case -5:
			flag = 0x100000;
			break;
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

	public static void updateKeys() {
		elapsedTime = keysDown;
		// edges relative to the previous frame
		keysPressed = ~keysDown & frameCounter;
		keysReleased = keysDown & ~frameCounter;
		keysDown = frameCounter;
		// Bit 0x10 is cleared after each snapshot, so that soft key reads as down for one frame
		// only, even while held. keyRepeated also refuses to set it again.
		frameCounter &= ~0x10;
	}

	public static void drawSprite(Graphics g, int imageNumber, int x, int y,
			int clipX, int clipY, int width, int height) {
		// Exceptions are printed and swallowed, so a bad index or missing image skips only this
		// sprite.
		try {

			drawImageClipped(g, images[imageNumber], x, y, clipX, clipY, width,
					height);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void drawImageClipped(Graphics g, Image im, int x, int y,
			int clipX, int clipY, int width, int height) {
		if (gameState2 == 5) {
			// In state 5 both the clip and the image are shifted down by bulletCount.
			g.setClip(x, y + bulletCount, width, height);
			g.drawImage(im, x - clipX, y - clipY + bulletCount, 0);
		} else {
			g.setClip(x, y, width, height);

			g.drawImage(im, x - clipX, y - clipY, 0);
		}

	}

	public static void drawSymbolText(Graphics g, String text, int x, int y,
			int type) {
		if (gameOverImage == null) {
			try {
				gameOverImage = Image.createImage("/Typo_siberian_2.png");
			} catch (Exception e) {
			}
		}

		int currentX = x;

		for (int i = 0; i < text.length(); i++) {
			int currentChar = (int) text.charAt(i);
			if (type == 0) {
				currentChar = clamp(currentChar, '0', '9') - '0';
				// Digit glyphs are 8x8, stacked vertically. Anything outside '0'..'9' is clamped
				// to the nearest digit. The advance is a fixed 8 px from x.
				drawSprite(g, fontRows[type], x + (i << 3), y, 0, currentChar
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
					// The font image holds 4 columns of 24 glyphs, 8x12 each, starting at code 32.
					// 'A' is 33, in column 1 at y 108.
					currentChar -= 32;

					if (currentChar < 24) {
						drawSprite(g, fontRows[type], currentX, y, 0, currentChar * 12, 8,
								12);
					} else if (currentChar < 48) {
						drawSprite(g, fontRows[type], currentX, y, 8, (currentChar * 12)
								- 288, 8, 12);
					} else if (currentChar < 72) {
						drawSprite(g, fontRows[type], currentX, y, 16, (currentChar * 12)
								- 576, 8, 12);
					} else {
						drawSprite(g, fontRows[type], currentX, y, 24, (currentChar * 12)
								- 864, 8, 12);
					}
					// The advance width comes per glyph from charWidths.
					currentX += charWidths[currentChar];

				} else {
					switch (text.charAt(i)) {
						case 'É':
							// Accented glyphs are 8x15 and drawn 3 px higher to fit the taller
							// cells.
							drawImageClipped(g, gameOverImage, currentX, y - 3, 8, 0, 8, 15);
							currentX += 7;
							break;
						case 'ñ':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 8, 30, 8, 15);
							currentX += 7;
							break;
						case 'à':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 24, 0, 8, 15);
							currentX += 7;
							break;
						case 'é':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 16, 15, 8, 15);
							currentX += 7;
							break;
						case 'í':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 0, 30, 8, 15);
							currentX += 4;
							break;
						case 'ó':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 16, 30, 8, 15);
							currentX += 7;
							break;
						case 'ä':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 0, 15, 8, 15);
							currentX += 7;
							break;
						case 'ê':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 24, 15, 8, 15);
							currentX += 7;
							break;
						case 'ü':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 0, 45, 8, 15);
							currentX += 7;
							break;
						case 'û':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 24, 30, 8, 15);
							currentX += 7;
							break;
						case 'è':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 8, 15, 8, 15);
							currentX += 7;
							break;
						case '¡':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 0, 0, 8, 15);
							currentX += 3;
							break;
						case '¿':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 16, 45, 8, 15);
							currentX += 7;
							break;
						case 'ß':
							drawImageClipped(g, gameOverImage, currentX, y - 3, 16, 0, 8, 15);
							currentX += 7;
							break;
					}
				}
			}
		}
	}

	public static void drawMenuText(Graphics g, String text, int x, int y,
			int orientation) {
		if (pauseImage == null) {
			try {
				pauseImage = Image.createImage("/font_menu.png");
			} catch (Exception e) {
			}
		}

		int length = text.length();
		length--;
		int currentX = x;
		int xOffset = 0;
		int widthText = x + textWidth(text);
		for (int i = 0; i < text.length(); i++) {
			// orientation 1 draws from the right edge, walking the text backwards
			int currentChar = (int) text.charAt(i);
			// currentChar1 walks the text from the end for right-aligned drawing. Its mapping
			// differs from the forward one and must be kept in step with the glyph table.
			int currentChar1 = (int) text.charAt(length);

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

			// Codes outside 0..34 fall back to glyph 10.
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

						drawImageClipped(g, pauseImage, currentX, y, spriteX,
								spriteY, spriteW, spriteH);
						// Glyphs overlap by 2 px.
						currentX += (fontGlyphs[(currentChar << 2) + 2] - 2);
					} else if (orientation == 1) {

						// The rightmost glyph takes its full width and the others overlap by 2 px.
						// The right edge is x + textWidth(text).
						if (length == text.length() - 1)
							widthText -= fontGlyphs[(currentChar1 << 2) + 2];
						else
							widthText -= fontGlyphs[(currentChar1 << 2) + 2] - 2;
						byte spriteX = fontGlyphs[currentChar1 << 2];
						// Right-aligned glyphs come from a set 42 px lower in the image.
						int spriteY = fontGlyphs[(currentChar1 << 2) + 1] + 42;
						byte spriteW = fontGlyphs[(currentChar1 << 2) + 2];
						byte spriteH = fontGlyphs[(currentChar1 << 2) + 3];

						drawImageClipped(g, pauseImage, widthText, y, spriteX,
								spriteY, spriteW, spriteH);
					}
				} catch (Exception e) {
				}
			}

			length--;
		}
	}

	public static void drawTypoText(Graphics g, String text, int xPos,
			int yPos, int imageNumber) {

		if (winImage == null) {
			try {
				winImage = Image.createImage("/typo.png");
			} catch (Exception e) {
			}
		}

		int currentX = xPos;
		int currentY = 0;
		for (int i = 0; i < text.length(); i++) {
			int currentChar = (int) text.charAt(i);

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

			drawImageClipped(g, winImage, currentX, yPos, spriteX, spriteY,
					spriteW, spriteH);
			currentX += (largeFontGlyphs[(currentChar << 2) + 2] - 2);

		}
	}

	public void loadLevel() throws Exception {
		firstFrame2 = true;
		loadPercent = 0;
		gameState = 0;
		cheatEnabled = false;

		if (spritePools == null) {
			spritePools = new GameObject[slotCounts.length][];
			for (int i = 0; i < slotCounts.length; i++)
			{
				// Yields between allocations so other threads keep running during this allocation
				// burst.
				Thread.yield();
				spritePools[i] = new GameObject[slotCounts[i]];
				for (int j = 0; j < slotCounts[i]; j++)
				{
					Thread.yield();
					spritePools[i][j] = new GameObject();
				}
			}
			poolLimits = new short[slotCounts.length];

			enemyGrid = new GameObject[9][];
			for (int i = 0; i < 9; i++) {
				enemyGrid[i] = new GameObject[50];
			}

			enemyCounts = new byte[9];

			// Pool 3 has one slot and holds the player. It is left out of the reset below, so the
			// player object carries over between levels.
			player = spritePools[3][0];

			spawnEnemy(3);

		} else {
			for (int i = 0; i < slotCounts.length; i++) {
				if (i != 3) {
					poolLimits[i] = 0;
					for (int j = 0; j < slotCounts[i]; j++) {
						spritePools[i][j].active = true;
					}
				}
			}
			for (int i = 0; i < 9; i++) {
				enemyCounts[i] = 0;
				for (int j = 0; j < enemyGrid[i].length; j++) {
					enemyGrid[i][j] = null;
				}
			}

			// The player is registered again after the enemy lists are cleared.
			registerSprite(player);
		}

		InputStream level_data = this.getClass().getResourceAsStream(levelFilePath);
		// File layout is a short level count, then for each level: a short N, N shorts, a short M,
		// and M records of 17 shorts. Levels before difficulty2 are read only to move past them.
		levelCount = readShort(level_data);
		int currentOffset = 0;
		currentOffset += 2;

		// skip the levels before the current one, then read its records
		for (int j = 0; j <= difficulty2; j++) {
			entityCount = readShort(level_data);
			currentOffset += 2;

			for (int i = 0; i < entityCount; i++) {
				// Overwritten for every level walked, so only the current level's values remain. N
				// must fit in maxEntities.
				columnHeights[i] = readShort(level_data);
				currentOffset += 2;
			}

			cellCount = readShort(level_data);
			currentOffset += 2;

			int currentVertexOffset = 0;
			if (j == difficulty2) {

				// each record holds 17 shorts; the first one is skipped
				byte[] buffer = new byte[cellCount * 17 * 2];
				new DataInputStream(level_data).readFully(buffer);

				for (int g = 0; g < cellCount; g++) {
					currentVertexOffset += 2;
					currentOffset += 2;

					for (int currentVertexX = 0; currentVertexX < 16; currentVertexX++) {
						// The low byte is masked and the high byte keeps its sign, giving a signed
						// little-endian short. For example, bytes 0x38 0xFF give -200.
						cells[g][currentVertexX] = (short) (buffer[currentVertexOffset] & 0xFF
								| buffer[currentVertexOffset + 1] << 8);

						// In levels whose levelTable entry starts with 4, field 6 values of 64 or
						// more are shifted by 8. For example, 70 becomes 78.
						if (levelTable[difficulty2][0] == 4 && currentVertexX == 6 && cells[g][currentVertexX] >= 64) {
							cells[g][currentVertexX] = (short) ((buffer[currentVertexOffset] & 0xFF
									| buffer[currentVertexOffset + 1] << 8) + 8);
						}

						currentVertexOffset += 2;
						currentOffset += 2;
					}
				}
			} else {
				level_data.skip(cellCount * 17 * 2);
				currentOffset += cellCount * 17 * 2;
			}
		}
		level_data.close();
		System.gc();
		int totalTasks = layerTables[difficulty2].length;

		for (int i = 0; i < layerTables[difficulty2].length; i++) {
			loadOrUnloadImage(layerTables[difficulty2][i], 0);
			// Set after each load, so it lags one step. With 4 images it shows 0, 25, 50, 75, then
			// 100.
			loadPercent = 100 * i / totalTasks;
		}
		loadPercent = 100;

		// Must run after the level data is parsed, because it reads columnHeights[0]. It must also
		// run after the images load, since it draws images[currentImage].
		loadGrid();

		goalDistance = 0;
		int foundFisrtSpline = -1;
		int foundLastSpline = -1;
		for (int i = 0; i < cellCount; i++) {
			if (cells[i][2] == 200) {
				if (foundFisrtSpline == -1) {
					foundFisrtSpline = i;
				}
				foundLastSpline = i;
			}
		}

		// Records with field 2 equal to 200 mark the span. Field 0 counts units of 128 and field 1
		// the remainder: first (2,10) and last (5,40) give 3*128+30 = 414. With no such record
		// goalDistance stays 0.
		if (foundFisrtSpline != -1 && foundLastSpline != -1)
			goalDistance = (cells[foundLastSpline][0] - cells[foundFisrtSpline][0])
					* 128 + cells[foundLastSpline][1]
					- cells[foundFisrtSpline][1];

		bossHealth = 0;
		playerSpeed = 0;
		jumpPower = 0;
		enemySpeed = columnHeights[0x0];
		scrollPos = 0;
		imageA = 0;
		imageB = 0;
		enemyCount = 0;
		hudScrollX = 0;
		ammo2 = 0;
		bossActive = false;
		hits = 0;
		attackCooldown = 0;
		player.phase = 0;
		facingLeft = false;
		flipY = false;
		active = true;
		pickupCount = 0;
		kills = 0;
		bonusCount = 0;
		// Level 4 always starts with showHint off, whatever altModeOn holds.
		if (difficulty2 == 4) {
			showHint = false;
		} else {
			showHint = altModeOn;
		}
		// The % 3 keeps the value below 3 for a non-negative sum.
		menuCount = ((difficulty + randomRange(1, 2)) % 3);
		currentStage = difficulty2;
		short data[] = new short[16];
		if (difficulty2 == 0) {
			// A copy is made, so the overrides do not change the stored record.
			System.arraycopy(cells[21], 0, data, 0, data.length);
			data[3] = 1;
			data[6] = -200;
			data[8] = 0;
			spawnFromTemplate(10100, data);
		}
		if (difficulty2 == 1) {
			System.arraycopy(cells[53], 0, data, 0, data.length);
			data[6] = -200;
			data[7] = 200;
			data[8] = 0;
			data[9] = 0;
			spawnFromTemplate(10200, data);
		}
		if (difficulty2 == 2) {
			System.arraycopy(cells[20], 0, data, 0, data.length);
			data[6] = -200;
			data[7] = 200;
			data[8] = 0;
			spawnFromTemplate(400, data);
		}

		bossDefeated = false;
		isGameOver = false;
		dying = false;
		currentEntity = null;
	}


	/**
	 * Draws value as five digits with leading zeros, so 42 draws 00042 and 0 draws 00000.
	 */
	public static void drawScore(Graphics g, int value, int x, int y) {
		// The image loads on first use. If loading throws, it stays null and the load is retried
		// on the next call.
		if (logoImage == null)
			try {
				logoImage = Image.createImage("/score.png");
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
		for (int i1 = 0; i1 <= 4; i1++) {
			// bgDataBin holds four bytes per digit: source x, source y, width and height.
			byte srcX = bgDataBin[digit[i1] * 4];
			byte srcY = bgDataBin[digit[i1] * 4 + 1];
			byte width = bgDataBin[digit[i1] * 4 + 2];
			byte height = bgDataBin[digit[i1] * 4 + 3];
			drawImageClipped(g, logoImage, drawX, y, srcX, srcY, width, height);
			drawX = drawX + bgDataBin[digit[i1] * 4 + 2] + 1;
		}

	}

	public static int textWidth(String text) {
		int length = text.length();
		int result = 0;
		for (int j = 0; j < length; j++) {
			int glyphIndex = text.charAt(j);
			// Letters index from 'A' (65); the listed codes are mapped to fixed slots instead.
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
		// Neighbouring glyphs overlap by two pixels, so two glyphs 8 wide measure 14. An empty
		// string returns 2.
		return result - 2 * (length - 1);
	}

	public void run() {
		long l = 0L;
		long l1 = 0L;
		long l2 = 0L;
		int i1 = -1;
		int j1 = -1;
		do {
			if (running == 0)
				break;
			// A gap of more than a second between iterations while in state 1 moves the game to
			// state 6 through checkRestart.
			if (System.currentTimeMillis() - lastDrawTime > 1000L && gameState2 == 1)
				checkRestart();
			lastDrawTime = System.currentTimeMillis();
			try {
				// throttle to the frame rate only while state and menu stay unchanged
				if (i1 == gameState2 && j1 == menuCursor2) {
					long l3 = 1000 / stage - (System.currentTimeMillis() - l);
					if (l3 > 0L)
						Thread.sleep(l3);
				}
				l = System.currentTimeMillis();
				i1 = gameState2;
				j1 = menuCursor2;
			} catch (Exception exception) {
			}
			repaint();
			frameTime = System.currentTimeMillis() - l1;
			l1 = System.currentTimeMillis();
			if (l1 - hitFlashStart > 1000L && hitFlash)
				hitFlash = false;
		} while (true);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();

	}

	/**
	 * All key masks are cleared along with the switch to state 6, so keys held before the gap do
	 * not register afterwards.
	 */
	public void checkRestart() {
		stopSound();
		if (gameState2 == 1) {
			gameState2 = 6;
			menuCursor = 0;
			hits = 2;
			elapsedTime = 0L;
			keysPressed = 0L;
			keysReleased = 0L;
			keysDown = 0L;
			frameCounter = 0;
		}
		if ((gameState2 == 5 && menuCursor2 == 5) || gameState2 == 9)
			endPending = true;
	}

	/**
	 * The result lies in min..max inclusive, and max must not be below min.
	 */
	public static int randomRange(int min, int max) {
		int val = random.nextInt();
		if (val < 0)
			val = -val;
		return val % (max - min + 1) + min;
	}

	/**
	 * This is not a conventional sign: positive gives 0, zero gives 1 and negative gives 2, so 1 -
	 * sign(v) yields +1, 0 or -1.
	 */
	public static int sign(int value) {
		return value > 0 ? 0 : (value == 0 ? 1 : 2);
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	/**
	 * Maps a vector to one of eight directions 0..7. The slope |dy|*8/|dx| picks 0 (19 or more), 1
	 * (3 or more) or 2, and the quadrant then folds it. For example (10,10) gives 3, (10,-10)
	 * gives 1, (-10,10) gives 5 and (-10,-10) gives 7. A dx of 0 gives 0, or 4 when dy > 0.
	 */
	public static byte directionOf(int dx, int dy) {
		byte some_type;
		if (dx == 0) {
			some_type = 0;
		} else {
			int ratio = Math.abs(dy) * 8 / Math.abs(dx);
			if (ratio >= 19)
				some_type = 0;
			else if (ratio >= 3)
				some_type = 1;
			else
				some_type = 2;
		}
		int low_some_type = 1 - sign(dx);
		int up_some_type = 1 - sign(dy);
		if (low_some_type < 0)
			if (up_some_type > 0)
				some_type += 4;
			else
				some_type = (byte) ((8 - some_type) % 8);
		else if (up_some_type > 0)
			some_type = (byte) (4 - some_type);
		return some_type;
	}

	/**
	 * Boxes are centred on (frameIndex, frameCount) with half-extents width and height; touching
	 * edges count as a hit.
	 */
	public static boolean collides(GameObject a, GameObject b) {
		return a.frameCount + a.height >= b.frameCount - b.height
				&& b.frameCount + b.height >= a.frameCount - a.height
				&& a.frameIndex + a.width >= b.frameIndex - b.width
				&& b.frameIndex + b.width >= a.frameIndex - a.width;
	}

	public static boolean nearby(GameObject a, GameObject b) {
		int ax = a.frameIndex - b.frameIndex;
		int ay = a.frameCount - b.frameCount;
		if (ax < 0)
			ax = -ax;
		if (ay < 0)
			ay = -ay;
		return ax <= 20 && ay <= 23;
	}

	public void updateLevel() {
		if (cheatMatched && (keysDown & 0x40000L) != 0L)
			player.phase = 2;

		// scrollPos is kept in eighths of a pixel, and imageB is the number of whole pixels
		// advanced this tick.
		imageA = scrollPos >> 3;
		if (cells[bossHealth][2] == 100)
			scrollPos += bonusCounter;
		else
			scrollPos += bonusCounter;
		imageB = (scrollPos >> 3) - imageA;

		// Past 128 pixels the position wraps by 1024 eighths and playerSpeed counts one more
		// segment, while jumpPower keeps the previous one.
		if (scrollPos >> 3 > 128) {
			scrollPos -= 1024;
			jumpPower = playerSpeed;
			++playerSpeed;
		}

		// Cells are consumed in order. A cell fires once its segment (column 0) and pixel offset
		// (column 1) are reached, or once its segment is already behind.
		if (bossHealth < cellCount
				&& ((playerSpeed == cells[bossHealth][0] && scrollPos >> 3 >= cells[bossHealth][1]) || (playerSpeed > cells[bossHealth][0]))) {
			cells[bossHealth][5] *= 16;
			if (cells[bossHealth][2] < 100) {
				spawnAnimation(cells[bossHealth]);
			} else {
				// special cells, notably 100 and 101 for bonusCounter changes
				switch (cells[bossHealth][2]) {
				case 100:
					bonusCounter = cells[bossHealth][9];
					break;
				case 101:
					bonusCounter += cells[bossHealth][9];
					break;
				case 110:
					// These are stored one higher than the cell value; updateHero compares
					// player.delay against comboTimers[difficulty].
					comboTimers[0] = (short) (cells[bossHealth][10] + 1);
					comboTimers[1] = (short) (cells[bossHealth][11] + 1);
					comboTimers[2] = (short) (cells[bossHealth][12] + 1);
					break;
				case 120:
					speedSteps[0] = cells[bossHealth][10];
					speedSteps[1] = cells[bossHealth][11];
					speedSteps[2] = cells[bossHealth][12];
					speedSteps[3] = cells[bossHealth][13];
					speedSteps[4] = cells[bossHealth][14];
					break;
				case 200:
					facingLeft = !facingLeft;
					break;
				case 201:
					flipY = !flipY;
					break;
				// While the hero is in phase 1 it is sent to phase 2. Otherwise this decrement
				// cancels the increment below, so the same cell is checked again next tick.
				case 999:
					if (player.phase == 1)
						player.phase = 2;
					else
						--bossHealth;
					break;
				default:
					break;
				}
			}
			++bossHealth;
			if (bossHealth > 36 && bossHealth < 45)
				;
			if (difficulty2 == 3 && bossHealth == 44)
				canFire = false;
		}
		updateHero();
		updateEnemies();
		advanceHazards();
		runEventSprites();
		updatePlayerShots();
		updateTimedSprites();
		updateBouncingProjectiles();
		updateSprites();

		// currentEntity is moved far outside the play area with zero velocity every tick.
		if (currentEntity != null) {
			currentEntity.frameIndex = -200;
			currentEntity.frameCount = 200;
			currentEntity.ammo = 0;
		}
	}

	public void updateHero() {
		if ((keysPressed & 0x10L) != 0L) {
			gameState2 = 6;
			menuCursor = 0;
			hits = 2;
		}
		if ((keysPressed & 0x80000L) != 0L)
			ammo = 3;
		// Phases 0, 6 and 7 fall through on purpose: 0 is a full reset, 6 a partial one, 7 only
		// repositions, and all of them end in phase 1.
		switch (player.phase) {
		case 0:
			player.angle = 3;
			coinCount = 0;
			deathTimer = 0;
			sameDirTicks = 0;
			fadeAlpha = 0;
			player.hitPoints = 0;
			isCheckpoint = false;
			chargeTimer = 0;
			comboTimer2 = 0;
			chargeLevel = 0;
		case 6:
			comboCount2 = 0;
			comboTimer = 0;
			bonusCount = 0;
			bossActive = false;
		case 7:
			player.frameCount = 117;
			player.frameIndex = 64;
			player.hitPoints = 0;
			player.ammo = 0;
			player.speed = 0;
			bounceTimer = 50;
			player.delay = 0;
			hitFlashTimer = 0;
			player.phase = 1;
			break;
		default:
			break;
		case 1:
			// While bounceTimer runs, cooldown alternates between -1 and 5 each tick and ends at
			// 5.
			if (bounceTimer > 0) {
				--bounceTimer;
				player.delay = 0;
				if (player.cooldown != -1 && bounceTimer != 0) {
					player.cooldown = -1;
				} else {
					player.cooldown = 5;
				}
			} else if (player.delay > comboTimers[difficulty]) {
				fireAt(player.frameIndex, player.frameCount);
				bounceTimer = 20;
				player.cooldown = -1;
				if (hitFlashEnabled) {
					hitFlashStart = System.currentTimeMillis();
					hitFlash = true;
				}
				player.phase = 4;
				break;
			}
			// Entries whose active flag is false are the ones in use, and at most poolLimits of
			// them are processed per pool.
			if (attackCooldown == 0 && lifeCount > 0 && (keysPressed & 0x20020L) != 0L) {
				if (soundEnabled)
					setPendingSound(6, 1);
				short limit = poolLimits[4];
				int spawned = 0;
				for (int j = 0; j < spritePools[4].length && spawned < limit; ++j) {
					if (!spritePools[4][j].active) {
						releaseSprite(spritePools[4][j]);
						++spawned;
					}
				}
				short limit2 = poolLimits[5];
				int spawned2 = 0;
				for (int k = 0; k < spritePools[5].length && spawned2 < limit2; ++k) {
					if (!spritePools[5][k].active) {
						releaseSprite(spritePools[5][k]);
						++spawned2;
					}
				}
				attackCooldown = 10;
				--lifeCount;
				needsRedraw = true;
			} else if (attackCooldown == 0 && lifeCount <= 0 && (keysPressed & 0x40020L) != 0L
					&& (!holdingDown || (keysPressed & 0x40000L) == 0L) && soundEnabled) {
				setPendingSound(12, 1);
			}
			if (attackCooldown > 0) {
				int counted = 0;
				for (int j = 0; j < spritePools[0].length && counted < poolLimits[0]; ++j) {
					if (!spritePools[0][j].active) {
						if (spritePools[0][j].firing)
							spritePools[0][j].angle -= 16;
						++counted;
					}
				}
				tryFireAt(randomRange(0, 128), randomRange(0, 128));
			}
			// A nonzero fadeAlpha overrides the horizontal velocity and moves one step toward zero
			// per tick.
			if (fadeAlpha != 0) {
				player.ammo = fadeAlpha;
				if (fadeAlpha > 0) {
					--fadeAlpha;
				} else if (fadeAlpha < 0) {
					++fadeAlpha;
				}
			} else {
				// Holding keys in one mask adds 15 per tick, and reversing restarts at 15 the
				// other way. With no key the velocity decays to 4/10 each tick: 15, 6, 2, 0.
				if ((keysDown & 0x4904L) != 0L) {
					if (player.ammo < 0) {
						player.ammo = (short) (player.ammo - 15);
					} else {
						player.ammo = -15;
					}
				} else if ((keysDown & 0x12408L) != 0L) {
					if (player.ammo > 0) {
						player.ammo = (short) (player.ammo + 15);
					} else {
						player.ammo = 15;
					}
				} else {
					player.ammo = (short) (player.ammo * 4 / 10);
				}
				if ((keysDown & 0x701L) != 0L) {
					if (player.speed < 0) {
						player.speed = (short) (player.speed - 15);
					} else {
						player.speed = -15;
					}
				} else if ((keysDown & 0x1c002L) != 0L) {
					if (player.speed > 0) {
						player.speed = (short) (player.speed + 15);
					} else {
						player.speed = 15;
					}
				} else {
					player.speed = (short) (player.speed * 4 / 10);
				}
			}
			// Each hitboxes row holds min/max x velocity, then min/max y velocity, and difficulty
			// must be 0..2; row 0 allows -19..19 and -10..15.
			player.ammo = (short) clamp(player.ammo, hitboxes[difficulty][0], hitboxes[difficulty][1]);
			player.speed = (short) clamp(player.speed, hitboxes[difficulty][2], hitboxes[difficulty][3]);
			isCheckpoint = false;
			// comboTimer2 counts held ticks. A release after at least 4 sets chargeLevel to
			// comboTimer2, capped at 14, plus 15, giving 19..29.
			if (comboTimer2 < 4 && chargeLevel == 0) {
				if (elapsedTime == keysDown && (keysDown & 0x101000L) != 0L)
					++comboTimer2;
				if ((elapsedTime & 0x101000L) == 0L)
					comboTimer2 = 0;
				if ((keysPressed & 0x101000L) != 0L) {
					// A press gives nine ticks of isCheckpoint unless showHint keeps it on.
					if (!showHint)
						chargeTimer = 9;
					demoMode = true;
				}
				if (chargeTimer > 0 || showHint) {
					isCheckpoint = true;
					--chargeTimer;
				}
			} else if ((keysReleased & 0x101000L) != 0L && chargeLevel == 0) {
				if (comboTimer2 > 14)
					comboTimer2 = 14;
				chargeLevel = comboTimer2 + 15;
				attackRange = comboTimer2;
			} else {
				chargeTimer = 0;
				if (chargeLevel == 0) {
					if (comboTimer2 == 4)
						;
					++comboTimer2;
				}
			}
			// While isCheckpoint holds, a shot spawns every third tick: at -1 it fires and sets 1,
			// then the timer goes to 0, then to -1 again.
			if (deathTimer < 0) {
				if (isCheckpoint) {
					spawnChildSprite(player, difficulty, jumpCount, 0);
					deathTimer = 1;
				}
			} else {
				--deathTimer;
			}
			// Moves by about a third of the velocity: x 64 with velocity 15 becomes (192+15+1)/3 =
			// 69.
			player.frameIndex = (short) ((player.frameIndex * 3 + player.ammo + 1) / 3);
			player.frameCount = (short) ((player.frameCount * 3 + player.speed + imageB / 3 + 1) / 3);
			player.frameIndex = (short) clamp(player.frameIndex, 12, 116);
			player.frameCount = (short) clamp(player.frameCount, 12, 116);
			break;
		case 2:
			if (bonusCount2 == 0) {
				if (soundEnabled)
					setPendingSound(9, 1);
			}
			++bonusCount2;
			chargeLevel = 0;
			comboTimer2 = 0;
			player.cooldown = 5;
			if (player.frameCount < -20) {
				++difficulty2;
				menuCursor2 = 6;
				scoreTicks = 0;
				gameState2 = 5;
				killCount += bonusCount;
				break;
			}
			if (player.frameIndex < 64) {
				player.ammo += 2;
			} else if (player.frameIndex > 64) {
				player.ammo -= 2;
			} else {
				player.ammo = 0;
			}
			player.ammo = (short) clamp(player.ammo, hitboxes[0][0], hitboxes[0][1]);
			player.frameIndex = (short) ((player.frameIndex * 3 + player.ammo + 1) / 3);
			// Upward speed restarts at -1 and grows by one each tick.
			if (player.speed > 0)
				player.speed = -1;
			--player.speed;
			player.frameCount += player.speed;
			break;
		case 3:
			deathTimer = 0;
			hitFlashTimer = 0;
			chargeLevel = 0;
			comboTimer2 = 0;
			if (Math.abs(64 - player.frameIndex) > 8) {
				if (player.frameIndex < 64) {
					player.frameIndex += 3;
				} else if (player.frameIndex > 64) {
					player.frameIndex -= 3;
				}
				player.ammo = 0;
			} else {
				if (player.frameIndex < 64) {
					++player.frameIndex;
				} else if (player.frameIndex > 64) {
					--player.frameIndex;
				}
				player.ammo = 0;
			}
			if (Math.abs(117 - player.frameCount) > 8) {
				if (player.frameCount < 117) {
					player.frameCount += 4;
				} else if (player.frameCount > 117) {
					player.frameCount -= 4;
				}
				player.speed = 0;
				break;
			}
			if (player.frameCount < 117) {
				++player.frameCount;
			} else if (player.frameCount > 117) {
				--player.frameCount;
			}
			player.speed = 0;
			break;
		case 4:
			comboTimer2 = 0;
			chargeLevel = 0;
			if (bounceTimer > 0) {
				--bounceTimer;
				player.cooldown = -1;
				break;
			}

			// ammo counts the remaining respawns: at 1 the hero comes back once more, at 0 the
			// game goes to state 7.
			if (!cheatDone)
				--ammo;
			if (ammo >= 0) {
				player.frameIndex = 64;
				player.speed = 24;
				player.frameCount = 140;
				player.phase = 5;
				break;
			}
			gameState2 = 7;
			levelTimer = 0;
			if (soundEnabled)
				setPendingSound(10, 1);
			break;
		case 5:
			comboTimer2 = 0;
			chargeLevel = 0;
			if (player.frameCount >= 117) {
				player.frameCount -= 6;
				if (player.cooldown == -1) {
					player.cooldown = 5;
					break;
				}
				player.cooldown = -1;
				break;
			}

			lifeCount = 1;
			needsRedraw = true;
			player.cooldown = 5;
			if (jumpCount > 0)
				jumpCount = 0;
			player.phase = 7;
			// Returning skips the tilt and attackCooldown update for this tick; phase 7 resets the
			// position next tick.
			return;
		}

		// hitPoints is a tilt in -6..6 that follows the horizontal velocity. It stays within -2..2
		// until the same direction has held for 11 ticks, and then wraps past ±6.
		if (player.phase != 2) {
			if (player.ammo * prevHeroDx > 0) {
				sameDirTicks++;
			} else {
				sameDirTicks = 0;
			}
			prevHeroDx = player.ammo;

			if (player.ammo == 0) {
				if (player.hitPoints > 0)
					--player.hitPoints;
				else if (player.hitPoints < 0)
					++player.hitPoints;
			} else if (player.ammo < 0)
				--player.hitPoints;
			else
				++player.hitPoints;
			if (sameDirTicks < 11)
				player.hitPoints = (short) clamp(player.hitPoints, -2, 2);

			if (player.hitPoints > 6)
				player.hitPoints = -6;
			if (player.hitPoints < -6)
				player.hitPoints = 6;
		} else {
			++player.hitPoints;
			if (player.hitPoints > 6)
				player.hitPoints = -6;
		}
		// The tilt halves, truncating toward zero, to -3..3, so radius is 0..6 times targetX; a
		// tilt of 2 gives 4*targetX.
		player.radius = (short) ((player.hitPoints / 2 + 3) * player.targetX);
		player.level = 0;
		if (attackCooldown > 0)
			--attackCooldown;
	}

	/**
	 * Pool 2 followers: phase 0 gathers at an offset from the hero, phase 1 trails it for 80
	 * ticks, and phase 2 leaves and releases the entry.
	 */
	public static void updateEnemies() {
		short limit = poolLimits[2];
		int counted = 0;
		for (int k = 0; k < spritePools[2].length && counted < limit; ++k) {
			GameObject sprite = spritePools[2][k];
			if (!sprite.active) {
				++counted;
				switch (sprite.phase) {
				case 0:
					// If the hero is not in phase 1, a follower goes straight to leaving.
					if (player.phase != 1) {
						sprite.phase = 2;
						break;
					}

					// delay records which axes are still settling: 11 means both, 10 means x only,
					// 1 means y only. 0 means both have settled, and the next tick starts phase 1.
					if (sprite.delay != 0) {
						if (sprite.frameIndex < player.frameIndex + sprite.lifetime + hitboxes[player.layer][0]) {
							++sprite.ammo;
						} else if (sprite.frameIndex > player.frameIndex + sprite.lifetime + hitboxes[player.layer][1]) {
							--sprite.ammo;
						} else {
							sprite.ammo *= 4;
							sprite.ammo /= 5;
							if (sprite.delay == 10 || sprite.delay == 11) {
								sprite.delay -= 10;
							}
						}

						if (sprite.ammo > 0) {
							sprite.hitPoints = 4;
						} else {
							sprite.hitPoints = 2;
						}

						if (sprite.frameCount < player.frameCount + sprite.spawnX + hitboxes[player.layer][2]) {
							++sprite.speed;
						} else if (sprite.frameCount > player.frameCount + sprite.spawnX + hitboxes[player.layer][3]) {
							--sprite.speed;
						} else {
							sprite.speed *= 4;
							sprite.speed /= 5;
							if (sprite.delay == 11) {
								sprite.delay = 10;
							} else if (sprite.delay == 1) {
								sprite.delay = 0;
							}
						}

						sprite.ammo = (short) clamp(sprite.ammo, hitboxes[player.layer][0], hitboxes[player.layer][1]);
						sprite.speed = (short) clamp(sprite.speed, hitboxes[player.layer][2], hitboxes[player.layer][3]);
						sprite.frameIndex = (short) ((sprite.frameIndex * 3 + sprite.ammo + 1) / 3);
						sprite.frameCount = (short) ((sprite.frameCount * 3 + sprite.speed + 1) / 3);
					} else {
						sprite.delay = 80;
						++sprite.phase;
					}
					break;
				case 1:
					if (sprite.delay > 0 && player.phase == 1) {
						// Each tick the velocity eases a quarter of the way toward the offset
						// target.
						sprite.ammo *= 3;
						sprite.ammo += player.frameIndex + sprite.lifetime - sprite.frameIndex;
						sprite.ammo /= 4;
						sprite.speed *= 3;
						sprite.speed += player.frameCount + sprite.spawnX - sprite.frameCount;
						sprite.speed /= 4;
						sprite.frameIndex += sprite.ammo;
						sprite.frameCount += sprite.speed;
						sprite.hitPoints = player.hitPoints;
						if (isCheckpoint)
							if (deathTimer < 0) {
								spawnChildSprite(sprite, sprite.layer, 0, sprite.damage);
							}
						--sprite.delay;
					} else {
						sprite.speed = 0;
						sprite.ammo = 0;
						++sprite.phase;
					}
					break;
				case 2:
					--sprite.speed;
					sprite.frameCount += sprite.speed;
					if (sprite.frameIndex > player.frameIndex) {
						++sprite.ammo;
						sprite.hitPoints = 4;
					} else {
						--sprite.ammo;
						sprite.hitPoints = 2;
					}
					sprite.frameIndex += sprite.ammo;
					// An entry is released once it is 16 pixels outside the 0..128 area, and the
					// last one out clears bossActive.
					if (sprite.frameIndex < -16 || sprite.frameIndex > 144 || sprite.frameCount < -16
							|| sprite.frameCount > 144) {
						releaseSprite(sprite);
						--enemyCount;
						if (enemyCount == 0) {
							bossActive = false;
						}
					}
					break;
				default:
					break;
				}
				// radius is 2, 3 or 4 times targetX, depending on the sign of the horizontal
				// velocity.
				sprite.radius = (short) (3 * sprite.targetX);
				if (sprite.ammo < 0)
					sprite.radius -= sprite.targetX;
				else if (sprite.ammo > 0)
					sprite.radius += sprite.targetX;
			}
		}
	}


    /**
     * Moves every live object in pool 5 and releases those that have left the field. The bounds
     * test uses the position from before this frame's move.
     */
    public static void advanceHazards() {
        short poolSize = poolLimits[5];
        int count = 0;

        // Walk the pool until the number of live objects has been visited
        for (int i = 0; i < spritePools[5].length && count < poolSize; i++) {
            GameObject obj = spritePools[5][i];

            if (!obj.active) {
                count++;

                if (obj.frameCount + obj.targetY / 2 < 0
                        || obj.frameIndex + obj.targetX / 2 < 0
                        || obj.frameIndex - obj.targetX / 2 > 128) {
                    releaseSprite(obj);
                }

                // Each live object moves 10 units towards the top every frame, plus ammo sideways.
                obj.frameCount -= 10;
                obj.frameIndex += obj.ammo;
            }
        }
    }

    /**
     * Pool 7 holds timed triggers. hitPoints counts down and, at zero, fires the event in
     * frames[2] and reloads from frames[10], so a trigger fires every frames[10]+1 frames. delay
     * is the number of firings left, so delay 2 fires twice and is released on the second firing.
     */
    public static void runEventSprites() {
        short poolSize = poolLimits[7];
        int count = 0;

        for (int i = 0; i < spritePools[7].length && count < poolSize; i++) {
            GameObject obj = spritePools[7][i];

            if (!obj.active) {
                count++;

                if (obj.hitPoints == 0) {
                    int itemType = 0;
                    short eventType = obj.frames[2];
                    // bulletSpeed is global and every firing trigger overwrites it, so the last
                    // trigger in pool order wins for the frame.
                    bulletSpeed = obj.extra;

                    // An event code not listed here spawns nothing but still uses up one firing
                    // and reloads the countdown.
                    switch (obj.frames[2]) {
                        case 0:
                            dying = true;
                            spawnFromTemplate(10100, obj.frames);
                            break;

                        case 1:
                            spawnFromTemplate(20100, obj.frames);
                            break;

                        case 2:
                            spawnFromTemplate(30100, obj.frames);
                            break;

                        case 3:
                            spawnFromTemplate(40100, obj.frames);
                            break;

                        case 4:
                            spawnFromTemplate(50100, obj.frames);
                            break;

                        case 10:
                            spawnFromTemplate(800, obj.frames);
                            break;

                        case 20:
                            spawnSplash((GameObject) null, (short) 0, (short) 0, obj.frames);
                            break;

                        case 21:
                            spawnTurret(obj.frames);
                            break;

                        case 22:
                            spawnDrone(obj.frames);
                            break;

                        case 31:
                            spawnFromTemplate(500, obj.frames);
                            break;

                        case 32:
                            bossDefeated = true;
                            spawnFromTemplate(400, obj.frames);
                            break;

                        case 40:
                            spawnFromTemplate(60100, obj.frames);
                            break;

                        case 41:
                            spawnFromTemplate(900, obj.frames);
                            break;

                        case 51:
                            isGameOver = true;
                            spawnFromTemplate(10200, obj.frames);
                            break;

                        case 52:
                            spawnFromTemplate(20200, obj.frames);
                            break;

                        case 53:
                            spawnFromTemplate(30200, obj.frames);
                            break;

                        case 54:
                            spawnFromTemplate(40200, obj.frames);
                            break;

                        case 55:
                            spawnFromTemplate(50200, obj.frames);
                            break;

                        case 60:
                            // Item kinds 0..4 are mapped. Any other kind leaves itemType at 0, and
                            // spawnItem is still called with it.
                            short itemKind = obj.frames[4];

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

                            spawnItem(itemType, obj.frames[6], obj.frames[7], obj.frames[9]);
                            break;

                        case 70:
                            spawnFromTemplate(600, obj.frames);
                            break;

                        case 80:
                            spawnFromTemplate(700, obj.frames);
                    }

                    // The countdown below is reloaded even when the trigger has just been
                    // released.
                    --obj.delay;

                    if (obj.delay <= 0) {
                        releaseSprite(obj);
                    }

                    // Restart the countdown to the next trigger
                    obj.hitPoints = obj.frames[10];
                } else {
                    --obj.hitPoints;
                }
            }
        }
    }

    public void updatePlayerShots() {
        short poolSize = poolLimits[0];
        int count = 0;

        for (int i = 0; i < spritePools[0].length && count < poolSize; i++) {
            GameObject obj = spritePools[0][i];

            if (!obj.active) {
                count++;

                // type counts down to zero and holds back the off-screen release below until then.
                if (obj.type > 0) {
                    --obj.type;
                }

                // The kind is the last four digits of posX, so 30200 gives 200 and 10100 gives
                // 100. Under kind 200 the full posX picks the boss routine, so a new boss needs
                // both a posX value and a branch here.
                short kind = (short) (obj.posX % 10000);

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
                    // Kind 600 only moves with the scroll.
                    obj.frameCount += imageB;
                } else if (kind == 700) {
                    updatePhysicsSprite(obj);
                } else if (kind == 200) {
                    if (obj.posX == 10200) {
                        updateHoverBoss(obj);
                    }

                    if (obj.posX == 20200) {
                        updateSwarmBoss(obj);
                    }

                    if (obj.posX == 30200) {
                        updateSnakeBoss(obj);
                    }
                }

                // An object is released only once its type countdown has run out and it lies a
                // full size beyond the field. For example, with targetX 16 it goes when frameIndex
                // passes 144 or drops below -16. The top edge has 8 extra units of margin.
                if (obj.exploding && obj.type <= 0
                        && (obj.frameIndex > 128 + obj.targetX
                        || obj.frameCount > 128 + obj.targetY
                        || obj.frameIndex < -obj.targetX
                        || obj.frameCount < -obj.targetY - 8)) {
                    releaseSprite(obj);
                }

                // Contact counts only while player.phase is 1 and bounceTimer has run out. posX
                // 700 is excluded because updatePhysicsSprite handles its own player contact. When
                // difficulty2 is 8 and bossHealth is at least 55, contact also needs
                // player.frameCount of at least 17.
                if (player.phase == 1 && bounceTimer <= 0
                        && collides(obj, player) && obj.state > 1
                        && obj.posX != 700 && (difficulty2 != 8 || bossHealth < 55 || player.frameCount >= 17)) {
                    tryFireAt((player.frameIndex + obj.frameIndex) / 2, (player.frameCount + obj.frameCount) / 2);

                    // player.delay counts contacts, and a negative value stops it from counting.
                    if (player.delay >= 0) {
                        ++player.delay;
                    }

                    // Only visible objects are removed by touching the player; the others stay and
                    // can touch again later.
                    if (obj.visible) {
                        releaseSprite(obj);
                    }
                }

                // Limits the hit effect to one per object per frame, however many shots hit it.
                boolean hitShown = false;

                // Only live, firing objects fully on the field take damage, so bosses are immune
                // whenever firing is false.
                if (!obj.active && obj.firing && obj.frameIndex >= 0 && obj.frameIndex <= 128
                        && obj.frameCount >= 0 && obj.frameCount <= 128) {
                    short shotLimit = poolLimits[5];
                    int k = 0;

                    // k counts every live pool-5 object, hit or not, so the scan stops after
                    // poolLimits[5] of them.
                    for (int j = 0; j < spritePools[5].length && k < shotLimit; ++j) {
                        GameObject enemy = spritePools[5][j];

                        if (!enemy.active) {
                            if (collides(enemy, obj)) {
                                // Damage scales with the horizontal overlap of the two boxes
                                int damage = 0;
                                int left = obj.frameIndex - obj.targetX / 2;
                                int right = obj.frameIndex + obj.targetX / 2;
                                int shotLeft = enemy.frameIndex - enemy.targetX / 2;
                                int shotRight = enemy.frameIndex + enemy.targetX / 2;

                                if (shotRight >= left && shotRight <= right) {
                                    if (shotLeft < left) {
                                        damage = shotRight - left;
                                    } else {
                                        damage = obj.targetX;
                                    }
                                } else if (shotLeft >= left && shotLeft <= right) {
                                    damage = right - shotLeft;
                                }

                                // The overlap is scaled by the enemy's angle and divided by
                                // obj.targetX, so every object in pool 0 that can take shot hits
                                // needs a nonzero targetX. For example, an object at 64 with
                                // targetX 20 spans 54..74. An enemy at 50 with targetX 10 spans
                                // 45..55, so it overlaps by 1, and with angle 8 that gives 8*1/20
                                // = 0, raised to 1 below.
                                damage = enemy.angle * damage / obj.targetX;

                                if (damage == 0) {
                                    damage = 1;
                                }

                                obj.angle -= damage;
                                int hitX = (enemy.frameIndex + obj.frameIndex) / 2;
                                int hitY = (enemy.frameCount + obj.frameCount) / 2;

                                if (!hitShown) {
                                    tryFireAt(hitX, hitY);
                                }

                                hitShown = true;
                                // An enemy shot is spent after a single hit.
                                releaseSprite(enemy);
                            }

                            ++k;
                        }
                    }

                    if (chargeLevel > 0 && demoMode) {
                        // A quarter of attackRange on each side of the player: attackRange 40
                        // gives 10. The test overlaps that span with obj.frameIndex ± obj.width.
                        // Each frame in range costs 32 angle.
                        int halfRange = attackRange / 2 / 2;

                        if (obj.frameIndex + obj.width >= player.frameIndex - halfRange
                                && player.frameIndex + halfRange >= obj.frameIndex - obj.width) {
                            if (!hitShown) {
                                tryFireAt(obj.frameIndex, obj.frameCount);
                            }

                            obj.angle -= 32;
                        }
                    }
                }

                // angle is the object's health and index its score value. Zeroing index credits
                // the score and the kill once, even if an object that is not flipped stays in the
                // pool at zero health.
                if (obj.angle <= 0 && obj.index > 0) {
                    score += obj.index;
                    obj.index = 0;
                    ++kills;
                }

                // Only flipped objects drop an item and explode on death. posX 600 always drops
                // item 401.
                if (obj.angle <= 0 && obj.flipped) {
                    short dropX = obj.frameIndex;
                    short dropY = obj.frameCount;

                    if (obj.posX == 600) {
                        spawnItem(401, dropX, dropY, 0);
                    } else {
                        spawnRandomItem(dropX, dropY);
                    }

                    fireAt(obj.frameIndex, obj.frameCount);
                    releaseSprite(obj);
                }
            }
        }
    }

    /**
     * Phase 0 bounces inside x 42..85 and y 32..60, fires only while delay is 0, and cycles
     * through subParts 0..2. Phase 10 runs once angle is gone.
     */
    public void updateHoverBoss(GameObject obj) {
        // Clearing exploding keeps the off-screen release in updatePlayerShots from removing the
        // boss. It stays set only after isGameOver, so the boss can leave during the ending.
        if (!isGameOver) {
            obj.exploding = false;
        }

        obj.firing = false;

        switch (obj.phase) {
            case 0:
                if (obj.angle > 0) {
                    if (obj.delay == 0) {
                        obj.firing = true;
                    } else if (obj.damage <= 0) {
                        // hitPoints indexes subParts 0..2, so subParts needs at least three
                        // entries. Parts that are not live are skipped but still advance the
                        // cycle.
                        if (!obj.subParts[obj.hitPoints].active) {
                            obj.subParts[obj.hitPoints].damage = -1;
                            obj.subParts[obj.hitPoints].offsetY = (short) (obj.maxHitPoints * 2);
                            obj.subParts[obj.hitPoints].delay = -1;
                        }

                        ++obj.hitPoints;

                        if (obj.hitPoints > 2) {
                            obj.hitPoints = 0;
                        }

                        // The next part is triggered after maxHitPoints+1 frames.
                        obj.damage = obj.maxHitPoints;
                    } else {
                        --obj.damage;
                    }

                    obj.frameIndex += obj.ammo;
                    obj.frameCount += obj.speed;

                    // Direction flips only while still moving outward, so a boss already past a
                    // limit does not jitter.
                    if (obj.frameCount > 60 && obj.speed > 0) {
                        obj.speed *= -1;
                    } else if (obj.frameCount < 32 && obj.speed < 0) {
                        obj.speed *= -1;
                    }

                    if (obj.frameIndex > 85 && obj.ammo > 0) {
                        obj.ammo *= -1;
                    } else if (obj.frameIndex < 42 && obj.ammo < 0) {
                        obj.ammo *= -1;
                    }
                } else {
                    obj.speed = 0;
                    obj.phase = 10;
                }
                break;

            // speed acts as a timer here, rising by 2 from 0, so it passes 99 after 50 frames.
            // Release also needs frameCount below -40.
            case 10:
                obj.firing = false;
                --obj.frameCount;
                obj.speed = (short) (obj.speed + 2);
                tryFireAt(obj.frameIndex + randomRange(-24, 24), obj.frameCount + randomRange(-24, 24));
                tryFireAt(obj.frameIndex + randomRange(-48, 48), obj.frameCount + randomRange(-48, 48));

                if (isGameOver) {
                    --player.frameCount;

                    if (obj.speed <= 99 || obj.frameCount >= -40) {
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
     * 10 once angle is gone.
     */
    public void updateSwarmBoss(GameObject obj) {
        switch (obj.phase) {
            case 0:
                if (obj.delay > 2) {
                    if (obj.wobble <= 0) {
                        // Parts are triggered in pairs 2h and 2h+1 for h 0..4, and phase 1 also
                        // uses 10 and 11, so subParts needs at least 12 entries.
                        obj.subParts[obj.hitPoints * 2].offsetY = 20;
                        obj.subParts[obj.hitPoints * 2].delay = -1;
                        obj.subParts[obj.hitPoints * 2 + 1].offsetY = 20;
                        obj.subParts[obj.hitPoints * 2 + 1].delay = -1;
                        ++obj.hitPoints;

                        if (obj.hitPoints > 4) {
                            obj.hitPoints = 0;
                        }

                        obj.wobble = obj.burstCount;
                    } else {
                        --obj.wobble;
                    }

                    if (obj.frameCount > 31 && obj.speed > 0) {
                        obj.speed *= -1;
                    } else if (obj.frameCount < 22 && obj.speed < 0) {
                        obj.speed *= -1;
                    }

                    if (obj.frameIndex > 83 && obj.ammo > 0) {
                        obj.ammo *= -1;
                    } else if (obj.frameIndex < 45 && obj.ammo < 0) {
                        obj.ammo *= -1;
                    }

                    // This is fixed-point movement of ammo/30 per frame with rounding. From 60,
                    // ammo 15 gives 61 and ammo 1 stays at 60, so small values move the boss only
                    // in the leftward direction.
                    obj.frameIndex = (short) ((obj.frameIndex * 30 + obj.ammo + 15) / 30);
                    obj.frameCount = (short) ((obj.frameCount * 30 + obj.speed + 15) / 30);
                } else {
                    // damage is left at 0 rather than -1, so phase 1 starts by re-centring.
                    obj.burstCount = 64;
                    obj.wobble = 5;
                    obj.hitPoints = 0;
                    obj.ammo = 1;
                    obj.speed = 1;
                    obj.damage = 0;
                    ++obj.phase;
                }
                break;

            case 1:
                if (obj.delay > 0) {
                    if (obj.damage == -1) {
                        if (obj.wobble <= 0) {
                            // Alternates between subParts 10 and 11.
                            if (obj.hitPoints != 10) {
                                obj.hitPoints = 10;
                            } else {
                                obj.hitPoints = 11;
                            }

                            obj.subParts[obj.hitPoints].hitPoints = 3;
                            obj.subParts[obj.hitPoints].damage = 16;
                            obj.subParts[obj.hitPoints].offsetY = obj.burstCount;
                            obj.subParts[obj.hitPoints].delay = -1;
                            obj.wobble = 64;
                        } else {
                            // Once the part's animation reaches 4, halving wobble cuts the
                            // countdown short.
                            if (obj.subParts[obj.hitPoints].animation < 4) {
                                ++obj.subParts[obj.hitPoints].damage;

                                if (obj.wobble % 5 == 0) {
                                    --obj.subParts[obj.hitPoints].offsetY;
                                    obj.subParts[obj.hitPoints].delay = -1;
                                }
                            } else {
                                obj.wobble /= 2;
                            }

                            --obj.wobble;
                        }

                        if (obj.frameCount > 44 && obj.speed > 0) {
                            obj.speed = -1;
                        } else if (obj.frameCount < 39 && obj.speed < 0) {
                            obj.speed = 1;
                        }

                        if (obj.frameIndex > 72 && obj.ammo > 0) {
                            obj.ammo = -2;
                        } else if (obj.frameIndex < 56 && obj.ammo < 0) {
                            obj.ammo = 2;
                        }

                        // During play the player's horizontal velocity is subtracted, so the boss
                        // drifts against the player's movement.
                        if (player.phase == 1) {
                            obj.frameIndex = (short) ((obj.frameIndex * 30 + obj.ammo - player.ammo + 15) / 30);
                        } else {
                            obj.frameIndex = (short) ((obj.frameIndex * 30 + obj.ammo + 15) / 30);
                        }

                        obj.frameCount = (short) (obj.frameCount + obj.speed);
                    } else {
                        // Move back to the centre before the next attack pattern starts
                        if (obj.frameCount < 45) {
                            ++obj.frameCount;
                        } else {
                            obj.speed = 0;
                        }

                        if (obj.frameIndex > 64) {
                            --obj.frameIndex;
                        } else if (obj.frameIndex < 64) {
                            ++obj.frameIndex;
                        } else {
                            obj.ammo = 0;
                        }

                        if (obj.ammo == 0 && obj.speed == 0) {
                            obj.ammo = 1;
                            obj.speed = 1;
                            obj.damage = -1;
                        }
                    }
                } else {
                    obj.speed = 0;
                    obj.phase = 9;
                    obj.firing = true;
                }
                break;

            case 9:
                if (obj.angle > 0) {
                    ++obj.speed;
                    // The speed range comes from hitboxes[difficulty] columns 2 and 3, so
                    // difficulty must be 0..2. At difficulty 2, speed stays within -8..14.
                    obj.speed = (short) clamp(obj.speed, hitboxes[difficulty][2], hitboxes[difficulty][3]);
                    // (y*3+speed+1)/3: from y 20 with speed 14, this gives 75/3 = 25.
                    obj.frameCount = (short) ((obj.frameCount * 3 + obj.speed + 1) / 3);

                    if (obj.frameCount > 31 && obj.speed > 0) {
                        obj.speed *= -1;
                    } else if (obj.frameCount < -7 && obj.speed < 0) {
                        obj.speed *= -1;
                    }

                    if (obj.frameIndex > 84 && obj.ammo > 0) {
                        obj.ammo = -1;
                    } else if (obj.frameIndex < 44 && obj.ammo < 0) {
                        obj.ammo = 1;
                    }

                    obj.frameIndex += obj.ammo;
                } else {
                    obj.speed = 0;
                    obj.phase = 10;
                    obj.firing = false;
                }
                break;

            case 10:
                --obj.frameCount;
                obj.speed = (short) (obj.speed + 2);
                tryFireAt(obj.frameIndex + randomRange(-24, 24), obj.frameCount + randomRange(-24, 24));
                tryFireAt(obj.frameIndex + randomRange(-48, 48), obj.frameCount + randomRange(-48, 48));
                --player.frameCount;

                // Unlike the hover boss, the player is moved and the ending runs without checking
                // isGameOver, and the depth limit is -50.
                if (obj.speed <= 99 || obj.frameCount >= -50) {
                    player.phase = 3;
                } else {
                    player.phase = 2;
                    releaseSprite(obj);
                }
        }
    }

    public void updateSnakeBoss(GameObject obj) {
        switch (obj.phase) {
            case 0:
                if (obj.angle > 0) {
                    if (player.phase == 1) {
                        obj.frameIndex = (short) (obj.frameIndex + (obj.ammo - player.ammo / 8));
                    } else {
                        obj.frameIndex += obj.ammo;
                    }

                    obj.frameCount += obj.speed;

                    if (obj.delay == 0) {
                        obj.firing = true;
                    } else {
                        obj.firing = false;
                    }

                    int i;

                    // While rising on every eleventh row, segments 0 up to 7 - frameCount/18 are
                    // triggered. At frameCount 22 that is six segments, so subParts needs seven
                    // entries.
                    if (obj.speed < 0 && obj.frameCount % 11 == 0) {
                        for (i = 0; i < 7 - obj.frameCount / 18; ++i) {
                            if (obj.subParts[i].animation < 9) {
                                obj.subParts[i].offsetY = 60;
                                obj.subParts[i].delay = -1;
                            }
                        }
                    }

                    if (obj.frameCount > 64 && obj.speed > 0) {
                        obj.speed *= -1;
                    } else if (obj.frameCount < 10 && obj.speed < 0) {
                        obj.speed *= -1;
                    }

                    if (obj.frameIndex > 85 && obj.ammo > 0) {
                        obj.ammo *= -1;
                    } else if (obj.frameIndex < 42 && obj.ammo < 0) {
                        obj.ammo *= -1;
                    }
                } else {
                    obj.speed = 0;
                    obj.phase = 10;
                }
                break;

            case 10:
                obj.firing = false;
                tryFireAt(obj.frameIndex + randomRange(-24, 24), obj.frameCount + randomRange(-24, 24));
                tryFireAt(obj.frameIndex + randomRange(-48, 48), obj.frameCount + randomRange(-48, 48));
                --player.frameCount;

                // The boss is not released here. It keeps rising each frame after the player's
                // phase becomes 2.
                if (obj.frameCount >= -61) {
                    player.phase = 3;
                } else {
                    bonusCount2 = 0;
                    player.phase = 2;
                }

                --obj.frameCount;
        }
    }

    /**
     * Only phase 1 moves. damage and maxHitPoints act as push velocities, capped at ±32 and ±48,
     * and each adds its value/17 to the position, so 32 adds 1 unit per frame.
     */
    public void updatePhysicsSprite(GameObject obj) {
        switch (obj.phase) {
            case 1:
                obj.damage = (short) clamp(obj.damage, -32, 32);
                obj.maxHitPoints = (short) clamp(obj.maxHitPoints, -48, 48);
                obj.frameIndex = (short) ((obj.frameIndex * 12 + obj.ammo + 6) / 12 + obj.damage / 17);
                // Vertical drift is speed/5 truncated, plus the scroll speed.
                obj.frameCount = (short) ((obj.frameCount * 5 + obj.speed) / 5 + obj.maxHitPoints / 17 + imageB);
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

                // Collisions are checked only once part of the sprite is below the top edge.
                if (obj.frameCount + obj.targetY / 2 > 0) {
                    short poolSize = poolLimits[0];
                    count = 0;

                    for (int index = 0; index < spritePools[0].length && count < poolSize; ++index) {
                        GameObject other = spritePools[0][index];

                        if (!other.active) {
                            if (obj != other) {
                                int midX;
                                int midY;

                                // Shooters that touch it lose 8 angle and push it away, 9 units
                                // sideways and 6 up or 8 down.
                                if (other.posX == 400 && collides(obj, other)) {
                                    midX = (other.frameIndex + obj.frameIndex) / 2;
                                    midY = (other.frameCount + obj.frameCount) / 2;
                                    other.angle -= 8;

                                    if (midX > obj.frameIndex) {
                                        obj.damage -= 9;
                                    } else {
                                        obj.damage += 9;
                                    }

                                    if (midY > obj.frameCount) {
                                        obj.maxHitPoints -= 6;
                                    } else {
                                        obj.maxHitPoints += 8;
                                    }
                                } else if (moving && other.posX == 700 && other.phase == 1 && nearby(obj, other)) {
                                    other.damage += obj.damage;
                                    other.maxHitPoints += obj.maxHitPoints;

                                    if (other.frameIndex > obj.frameIndex) {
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

                                    if (other.frameCount > obj.frameCount) {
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
                        } else if (collides(obj, other)) {
                            ;
                        }
                    }

                    short shotLimit = poolLimits[5];
                    int shotIndex = 0;
                    int shotCount = 0;

                    // Stops at the first shot that hits, then checks the player
                    while (true) {
                        if (shotIndex < spritePools[5].length && shotCount < shotLimit) {
                            GameObject shot = spritePools[5][shotIndex];

                            if (shot.active) {
                                ++shotIndex;
                                continue;
                            }

                            // While canFire is false, shots pass through.
                            if (!collides(obj, shot) || !canFire) {
                                ++shotCount;
                                ++shotIndex;
                                continue;
                            }

                            tryFireAt((shot.frameIndex + obj.frameIndex) / 2, (shot.frameCount + obj.frameCount) / 2);

                            if (shot.frameIndex < obj.frameIndex) {
                                obj.damage = (short) (obj.damage + 9);
                            } else {
                                obj.damage -= 9;
                            }

                            if (shot.frameCount > obj.frameCount) {
                                obj.maxHitPoints -= 9;
                            } else {
                                obj.maxHitPoints += 9;
                            }
                        }

                        // Player contact bounces the sprite by 6 and pushes the player vertically
                        // by 40, while fadeAlpha records the horizontal side.
                        if (player.phase == 1 && bounceTimer <= 0 && collides(player, obj)) {
                            if (player.delay >= 0) {
                                ++player.delay;
                            }

                            if (player.frameIndex > obj.frameIndex) {
                                if (obj.damage > 0) {
                                    obj.damage *= -1;
                                }

                                obj.damage -= 6;
                                fadeAlpha = 6;
                            } else {
                                if (obj.damage < 0) {
                                    obj.damage *= -1;
                                }

                                obj.damage += 6;
                                fadeAlpha = -6;
                            }

                            if (player.frameCount > obj.frameCount) {
                                if (obj.maxHitPoints > 0) {
                                    obj.maxHitPoints *= -1;
                                }

                                obj.maxHitPoints -= 6;
                                player.speed = (short) (player.speed + 40);
                            } else {
                                if (obj.maxHitPoints < 0) {
                                    obj.maxHitPoints *= -1;
                                }

                                obj.maxHitPoints += 6;
                                player.speed = (short) (player.speed - 40);
                            }
                        }
                        break;
                    }
                }
        }
    }

public static void updateEnemy(GameObject sprite)
    {
        switch(sprite.posX)
        {
        default:
            break;

        case 10100:
            if(difficulty2 == 0 && !dying)
                sprite.exploding = false;
            sprite.frameIndex += sprite.ammo;
            sprite.frameCount += sprite.speed;
            // directionGrid is indexed by sign(...) results, so those must lie in 0..2.
            sprite.hitPoints = (short)directionGrid[sign(sprite.speed)][sign(sprite.ammo)];
            break;

        case 20100:
            // delay holds a target row until it is passed in the direction of speed. It is then
            // zeroed, which also marks it as reached, so a target row of 0 starts the next stage
            // at once.
            if((sprite.speed < 0 && sprite.frameCount <= sprite.delay) || (sprite.speed > 0 && sprite.frameCount >= sprite.delay))
                sprite.delay = 0;
            if(sprite.delay == 0)
            {
                if(sprite.dead)
                {
                    int step = clamp(player.frameIndex - sprite.frameIndex, -sprite.ammo, sprite.ammo);
                    sprite.animation = (byte)(1 - sign(step));
                    sprite.frameIndex += step;
                } else
                {
                    sprite.frameIndex += sprite.ammo;
                    if(sprite.ammo > 0)
                    {
                        sprite.animation = 1;
                        // Away from the player, ammo grows by 1 in magnitude each frame, so the
                        // horizontal speed keeps rising. With ammo 0 the sprite does not move
                        // sideways.
                        sprite.ammo++;
                    } else
                    if(sprite.ammo < 0)
                    {
                        sprite.animation = -1;
                        sprite.ammo--;
                    } else
                    {
                        sprite.animation = 0;
                    }
                }
            }
            sprite.frameCount += sprite.speed;
            if(sprite.speed > 0)
                sprite.hitPoints = 12;
            else
                sprite.hitPoints = 9;
            // Base frame 12 when moving down and 9 otherwise, shifted by animation (-1, 0 or 1).
            sprite.hitPoints += sprite.animation;
            break;

        case 30100:
            // delay counts 0..rotation+1 before each turn, so the sprite turns every rotation+2
            // frames. With rotation 3 that is every 5th frame.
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
            // animation counts half-steps 0..15, and halving it picks one of the 8
            // directionOffsets entries. A single add or subtract of 16 only wraps correctly while
            // hitboxSize*2 is within ±16, e.g. 15 + 2 = 17 becomes 1, which is direction 0.
            sprite.frameIndex += sprite.ammo * directionOffsets[sprite.animation / 2][0];
            sprite.frameCount += sprite.speed * directionOffsets[sprite.animation / 2][1];
            sprite.hitPoints = (short)(sprite.animation / 2);
            break;

        case 40100:
            if(sprite.phase == 0)
            {
                if(sprite.delay == 0)
                {
                    sprite.frameCount += imageB * 2;
                    // offsetY counts down and is reloaded from offsetX, so animation advances
                    // every offsetX+1 frames. With offsetX 2 that is every 3rd frame.
                    if(sprite.offsetY == 0)
                    {
                        sprite.animation++;
                        sprite.offsetY = sprite.offsetX;
                    } else
                    {
                        sprite.offsetY--;
                    }
                    // Reaching animation 3 fires at most once and moves to phase 1, where the
                    // sprite moves opposite to its approach.
                    if(sprite.animation == 3)
                    {
                        if(sprite.damage < 0)
                            launchProjectile(sprite.frameIndex, sprite.frameCount, 0, 1, 0);
                        sprite.phase++;
                    }
                } else
                {
                    short stopY;
                    sprite.frameIndex += sprite.ammo;
                    // A delay of -1 stops at the player's current row. Any other value is the stop
                    // row itself and also sets damage to -1, which arms the single shot at
                    // animation 3.
                    if(sprite.delay == -1)
                        stopY = player.frameCount;
                    else
                    {
                        stopY = sprite.delay;
                        sprite.damage = -1;
                    }
                    if(sprite.frameCount >= stopY)
                        sprite.delay = 0;
                    sprite.frameCount += sprite.speed;
                }
            } else
            {
                sprite.frameIndex += sprite.ammo;
                sprite.frameCount -= sprite.speed;
            }
            if(sprite.animation == 0)
                sprite.hitPoints = 12;
            else
                sprite.hitPoints = (short)(13 + sprite.animation);
            break;

        case 50100:
            switch(sprite.phase)
            {
            default:
                break;

            case 0:
                // ammo decays by 1 toward 0 each frame, so the total slide is ammo+(ammo-1)+...+1.
                // An ammo of 4 slides 10 pixels.
                if(sprite.ammo != 0)
                {
                    sprite.frameIndex += sprite.ammo;
                    if(sprite.ammo > 0)
                        sprite.ammo--;
                    else
                        sprite.ammo++;
                } else
                {
                    sprite.phase++;
                }
                sprite.frameCount += sprite.speed;
                break;

            case 1:
                sprite.frameCount += sprite.speed;
                // Both branches shrink scale by |speed|. A speed of 0 never ends this phase.
                if(sprite.speed > 0)
                    sprite.scale -= sprite.speed;
                else
                    sprite.scale += sprite.speed;
                if(sprite.scale <= 0)
                    sprite.phase++;
                break;

            case 2:
                sprite.frameIndex += sprite.ammo;
                sprite.frameCount += sprite.speed;
                // ammo eases by 1 per frame toward gravity. speed is added twice in this phase, so
                // the vertical step is 2*speed.
                if(sprite.ammo < sprite.gravity)
                    sprite.ammo++;
                else
                if(sprite.ammo > sprite.gravity)
                    sprite.ammo--;
                sprite.frameCount += sprite.speed;
                break;
            }
            if(sprite.speed < 0)
            {
                sprite.hitPoints = 9;
                if(sprite.phase != 1)
                    if(sprite.ammo > 0)
                        sprite.hitPoints++;
                    else
                    if(sprite.ammo < 0)
                        sprite.hitPoints--;
            } else
            {
                sprite.hitPoints = 12;
                if(sprite.phase != 1)
                    if(sprite.ammo > 0)
                        sprite.hitPoints++;
                    else
                    if(sprite.ammo < 0)
                        sprite.hitPoints--;
            }
            break;

        case 60100:
            switch(sprite.phase)
            {
            case 0:
                if((sprite.speed < 0 && sprite.frameCount <= sprite.delay) || (sprite.speed > 0 && sprite.frameCount >= sprite.delay))
                    sprite.delay = 0;
                if(sprite.delay == 0)
                {
                    // Java division truncates toward zero, so speed -7 gives -1. speed falls each
                    // frame after the target row and rises before it.
                    sprite.frameCount += sprite.speed / 5 + imageB;
                    sprite.speed--;
                    if(sprite.dead)
                    {
                        sprite.frameIndex += clamp(player.frameIndex - sprite.frameIndex, -sprite.ammo, sprite.ammo);
                    } else
                    {
                        if(sprite.ammo > 0)
                            sprite.ammo++;
                        else
                        if(sprite.ammo < 0)
                            sprite.ammo--;
                        sprite.frameIndex += sprite.ammo;
                    }
                } else
                {
                    sprite.frameCount += sprite.speed / 6 + imageB;
                    sprite.speed++;
                }
                if(sprite.damage <= 0)
                {
                    if(player.frameCount < sprite.frameCount)
                    {
                        // The spawn point uses the same step formula as the move above, so the
                        // shots start where the sprite will be next frame.
                        short sx = (short)(sprite.frameIndex + sprite.ammo);
                        short sy = (short)(sprite.frameCount + sprite.speed / 5 + imageB);
                        launchProjectile(sx, sy, -1, -2, -2);
                        launchProjectile(sx, sy, 0, -2, -2);
                        launchProjectile(sx, sy, 1, -2, -2);
                    } else
                    {
                        short sx = (short)(sprite.frameIndex + sprite.ammo);
                        short sy = (short)(sprite.frameCount + sprite.speed / 5 + imageB);
                        launchProjectile(sx, sy, -1, 2, -2);
                        launchProjectile(sx, sy, 0, 2, -2);
                        launchProjectile(sx, sy, 1, 2, -2);
                    }
                    // damage is the reload counter: a volley fires when it reaches 0 or below,
                    // then it reloads from offsetY.
                    sprite.damage = sprite.offsetY;
                } else
                {
                    sprite.damage--;
                }
                break;
            }
            break;
        }
        if(sprite.posX != 60100)
            sprite.radius = (short)(sprite.hitPoints * sprite.targetX);
    }
public static void updateTurret(GameObject sprite)
    {
        if(sprite.posX == 10300)
        {
            sprite.frameIndex = (short)(sprite.parent.frameIndex + sprite.ammo);
            sprite.frameCount = (short)(sprite.parent.frameCount + sprite.speed);
            if(sprite.angle > 0)
            {
                sprite.animation = directionOf(player.frameIndex - sprite.frameIndex, player.frameCount - sprite.frameCount);
                // Shots come when delay goes below 0, so a reload of offsetY gives offsetY+2
                // frames between shots.
                if(sprite.delay < 0)
                {
                    launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, -2);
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
        if(sprite.posX == 50300)
        {
            switch(sprite.phase)
            {
            case 0:
            case 1:
                if(sprite.angle > 0)
                {
                    if(sprite.parent != null)
                    {
                        sprite.frameIndex = (short)(sprite.parent.frameIndex + sprite.ammo);
                        sprite.frameCount = (short)(sprite.parent.frameCount + sprite.speed);
                    } else
                    {
                        sprite.frameCount += imageB;
                    }
                    if(sprite.hitPoints > 0)
                    {
                        if(sprite.delay <= 0)
                        {
                            sprite.damage += sprite.maxHitPoints;
                            // damage is kept in 1..24 as the circleOffsets index, so circleOffsets
                            // needs at least 25 entries. damage/4 then gives direction 0..6.
                            // Example: 22 + 5 = 27 wraps to 3.
                            while(sprite.damage > 24) 
                                sprite.damage -= 24;
                            launchProjectile(sprite.frameIndex + directionOffsets[sprite.damage / 4][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.damage / 4][1] * sprite.height, circleOffsets[sprite.damage][0], circleOffsets[sprite.damage][1], -2);
                            sprite.delay = sprite.offsetY;
                        } else
                        {
                            sprite.delay--;
                        }
                        // hitPoints counts 1..mass+1 while firing, then jumps to -spawnY and
                        // counts back up through 0. This gives a rest of spawnY+1 frames.
                        if(sprite.hitPoints > sprite.mass)
                            sprite.hitPoints = (short)(-sprite.spawnY);
                        else
                            sprite.hitPoints++;
                        sprite.animation++;
                        if(sprite.animation == 4)
                            sprite.animation = 2;
                        sprite.firing = true;
                    } else
                    {
                        sprite.firing = false;
                        if(sprite.animation > 0)
                            sprite.animation--;
                        sprite.hitPoints++;
                    }
                } else
                if(sprite.animation < 4)
                {
                    sprite.parent.delay--;
                    sprite.parent.offsetY = -1;
                    sprite.firing = false;
                    sprite.cooldown = -1;
                    sprite.animation = 4;
                }
                break;

            case 100:
                if(sprite.angle > 0)
                {
                    sprite.frameIndex = (short)(sprite.parent.frameIndex + sprite.ammo);
                    sprite.frameCount = (short)(sprite.parent.frameCount + sprite.speed);
                    if(sprite.offsetY >= 0)
                    {
                        sprite.firing = true;
                        if(sprite.delay < 0)
                        {
                            sprite.damage++;
                            // hitPoints sets the sweep rate: one circle step every hitPoints
                            // frames. It must be nonzero, since it divides damage below.
                            if(sprite.damage >= 32 * sprite.hitPoints)
                                sprite.damage = 0;
                            launchProjectile(sprite.frameIndex + directionOffsets[sprite.damage / sprite.hitPoints / 4][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.damage / sprite.hitPoints / 4][1] * sprite.height, circleOffsets[sprite.damage / sprite.hitPoints][0], circleOffsets[sprite.damage / sprite.hitPoints][1], -2);
                            sprite.delay = 1;
                        }
                        sprite.offsetY--;
                        sprite.animation++;
                        if(sprite.animation == 4)
                            sprite.animation = 2;
                    } else
                    {
                        sprite.firing = false;
                        if(sprite.animation > 0)
                            sprite.animation--;
                    }
                } else
                if(sprite.parent != null)
                    if(sprite.animation < 4)
                    {
                        sprite.parent.delay--;
                        sprite.cooldown = -1;
                        sprite.animation = 4;
                        sprite.firing = false;
                    }
                break;
            }
        } else
        if(sprite.posX == 20300)
        {
            switch(sprite.phase)
            {
            case 0:
                sprite.frameCount += imageB;
                if(sprite.angle > 0)
                {
                    if(sprite.hitPoints == 0)
                    {
                        if(sprite.ammo == 0 && sprite.speed == 0)
                            sprite.animation = directionOf((player.frameIndex - sprite.frameIndex) * 8, (player.frameCount - sprite.frameCount) * 8);
                        // With mass > 0, a burst lasts until damage passes mass. hitPoints 8 then
                        // starts the rest phase, which lasts until damage reaches spawnY.
                        if(sprite.mass > 0)
                            if(sprite.damage < sprite.mass)
                                sprite.damage++;
                            else
                            {
                                sprite.damage = 0;
                                sprite.hitPoints = 8;
                            }
                        if(sprite.delay <= 0)
                        {
                            if(sprite.ammo == 0 && sprite.speed == 0)
                                launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, 1);
                            else
                                launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, sprite.ammo, sprite.speed, 1);
                            sprite.delay = sprite.offsetY;
                        } else
                        {
                            sprite.delay--;
                        }
                        sprite.cooldown = 29;
                        sprite.firing = true;
                    } else
                    {
                        if(sprite.damage < sprite.spawnY)
                        {
                            sprite.damage++;
                            sprite.hitPoints = (short)(8 - sprite.animation);
                        } else
                        {
                            sprite.damage = 0;
                            sprite.hitPoints = 0;
                        }
                        sprite.cooldown = -1;
                        sprite.firing = false;
                    }
                } else
                if(sprite.firing)
                {
                    releaseSprite(sprite);
                } else
                {
                    sprite.firing = false;
                    if(sprite.animation == 10)
                        sprite.animation = 9;
                    else
                        sprite.animation = 10;
                }
                break;

            case 100:
                if(sprite.parent != null)
                {
                    sprite.frameIndex = (short)(sprite.parent.frameIndex + sprite.ammo);
                    sprite.frameCount = (short)(sprite.parent.frameCount + sprite.speed);
                }
                if(sprite.angle > 0)
                {
                    if(sprite.offsetY > 0)
                    {
                        // a damage of -1 aims at the player, otherwise it walks around the circle
                        if(sprite.damage == -1)
                            sprite.animation = directionOf(player.frameIndex - sprite.frameIndex, player.frameCount - sprite.frameCount);
                        else
                        if(sprite.damage <= 16)
                            sprite.animation = (byte)(sprite.damage / 4);
                        else
                            sprite.animation = (byte)((sprite.damage + 2) / 4);
                        if(sprite.delay < 0)
                        {
                            if(sprite.damage == -1)
                                launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, -2);
                            else
                                launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, circleOffsets[sprite.damage][0], circleOffsets[sprite.damage][1], -2);
                            sprite.delay = 1;
                        }
                        sprite.offsetY--;
                        sprite.firing = true;
                    } else
                    {
                        sprite.animation = 8;
                        sprite.firing = false;
                    }
                } else
                {
                    if(sprite.firing)
                    {
                        sprite.parent.delay--;
                        sprite.firing = false;
                    }
                    if(sprite.animation == 10)
                        sprite.animation = 9;
                    else
                        sprite.animation = 10;
                }
                break;
            }
        } else
        if(sprite.posX == 40300)
        {
            sprite.frameCount += imageB;
            if(sprite.angle > 0)
            {
                sprite.animation = directionOf(player.frameIndex - sprite.frameIndex, player.frameCount - sprite.frameCount);
                if(sprite.delay <= 0)
                {
                    launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, -2);
                    sprite.delay = sprite.offsetY;
                } else
                {
                    sprite.delay--;
                }
            } else
            if(sprite.firing && frameTime > 0L)
            {
                releaseSprite(sprite);
            } else
            {
                sprite.firing = false;
                if(sprite.animation == 8)
                    sprite.animation = 9;
                else
                    sprite.animation = 8;
            }
        } else
        if(sprite.posX == 30300)
        {
            sprite.frameCount += imageB;
            if(sprite.angle > 0)
            {
                sprite.animation = directionOf(player.frameIndex - sprite.frameIndex, player.frameCount - sprite.frameCount);
                if(sprite.delay <= 0)
                {
                    launchProjectile(sprite.frameIndex + directionOffsets[sprite.animation][0] * sprite.width, sprite.frameCount + directionOffsets[sprite.animation][1] * sprite.height, 0, 0, -2);
                    sprite.delay = sprite.offsetY;
                } else
                {
                    sprite.delay--;
                }
            } else
            if(sprite.firing && frameTime > 0L)
            {
                releaseSprite(sprite);
            } else
            {
                sprite.firing = false;
                if(sprite.animation == 9)
                    sprite.animation = 8;
                else
                    sprite.animation = 9;
            }
        }
        sprite.radius = (short)(sprite.targetX * sprite.animation);
}
public static void updateSteered(GameObject sprite)
	    {
	        if(difficulty2 == 2 && !bossDefeated)
	            sprite.exploding = false;
	        // Negative offsetY is raised to 0 before any use in this update.
	        if(sprite.offsetY < 0)
	            sprite.offsetY = 0;
	        if(sprite.angle > 0)
	        {
	            if(sprite.hitPoints > sprite.rotation)
	            {
	                // A paused sprite turns only in boss mode. hitboxSize is then zeroed, so it
	                // turns at most once.
	                if(sprite.hitboxSize != 0 && ((sprite.paused && sprite.bossMode) || !sprite.paused))
	                {
	                    sprite.animation += sprite.hitboxSize;
	                    // A single wrap keeps animation in 0..7 only while |hitboxSize| is at most
	                    // 8.
	                    if(sprite.animation < 0)
	                        sprite.animation += 8;
	                    if(sprite.animation > 7)
	                        sprite.animation -= 8;
	                }
	                // Only an unpaused sprite restarts its count. A paused one keeps hitPoints
	                // above rotation and from then on only drifts with imageB.
	                if(!sprite.paused)
	                    sprite.hitPoints = 0;
	                else
	                    sprite.hitboxSize = 0;
	            } else
	            {
	                sprite.hitPoints++;
	            }
	            if(sprite.hitPoints <= sprite.rotation)
	            {
	                sprite.frameIndex += sprite.ammo * directionOffsets[sprite.animation][0];
	                sprite.frameCount += sprite.speed * directionOffsets[sprite.animation][1] + imageB;
	            } else
	            {
	                sprite.frameCount += imageB;
	            }
	            if(sprite.delay <= 0)
	                sprite.firing = true;
	        }
	        sprite.radius = (short)(sprite.animation * sprite.targetX);
	    }
	public static void updateChaser(GameObject sprite)
	    {
	        if(sprite.frameCount >= sprite.delay)
	        {
	            if(sprite.frameIndex > player.frameIndex)
	                sprite.ammo -= 5;
	            else
	            if(sprite.frameIndex < player.frameIndex)
	                sprite.ammo += 5;
	            // ammo changes by 5 per frame toward the player and is capped at ±timeLeft. It
	            // moves ammo/3 pixels, so timeLeft 15 allows at most 5 per frame. At equal x, ammo
	            // is left as it is.
	            if(sprite.ammo > sprite.timeLeft)
	                sprite.ammo = sprite.timeLeft;
	            else
	            if(sprite.ammo < -sprite.timeLeft)
	                sprite.ammo = (short)(-sprite.timeLeft);
	            sprite.frameIndex += sprite.ammo / 3;
	            sprite.speed++;
	            if(sprite.speed > sprite.shield)
	                sprite.speed = sprite.shield;
	            sprite.frameCount += sprite.speed / 2;
	            // This toggles between 0 and 1 only if hitPoints starts at 0 or 1.
	            sprite.hitPoints = (short)(1 - sprite.hitPoints);
	            if(sprite.animation == 0)
	                sprite.animation = 1;
	            else
	                sprite.animation = 0;
	        } else
	        {
	            // Until frameCount reaches delay the sprite shows frame 2 and moves only by
	            // speed/2.
	            sprite.animation = 2;
	            sprite.frameCount += sprite.speed / 2;
	        }
	        sprite.radius = (short)(sprite.targetX * sprite.animation);
	    }
	public static void updateSteeredWithPart(GameObject sprite)
	    {
	        if(sprite.offsetY < 0)
	            sprite.offsetY = 0;
	        if(sprite.angle > 0)
	        {
	            if(sprite.hitPoints > sprite.rotation)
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
	                    sprite.hitPoints = 0;
	                else
	                    sprite.hitboxSize = 0;
	            } else
	            {
	                sprite.hitPoints++;
	            }
	            if(sprite.hitPoints <= sprite.rotation)
	            {
	                sprite.frameIndex += sprite.ammo * directionOffsets[sprite.animation][0];
	                sprite.frameCount += sprite.speed * directionOffsets[sprite.animation][1] + imageB;
	            } else
	            {
	                sprite.frameCount += imageB;
	            }
	            if(sprite.delay <= 0)
	                sprite.firing = true;
	            // place the attached part according to the facing direction
	            GameObject part = sprite.subParts[0];
	            switch(sprite.animation)
	            {
	            case 0:
	                part.ammo = 0;
	                part.speed = -5;
	                break;
	            case 1:
	                part.ammo = -1;
	                part.speed = -5;
	                break;
	            case 2:
	                part.ammo = 0;
	                part.speed = -5;
	                break;
	            case 3:
	                part.ammo = 2;
	                part.speed = -3;
	                break;
	            case 4:
	                part.ammo = 0;
	                part.speed = -1;
	                break;
	            case 5:
	                part.ammo = -2;
	                part.speed = -3;
	                break;
	            case 6:
	                part.ammo = 0;
	                part.speed = -5;
	                break;
	            case 7:
	                part.ammo = 1;
	                part.speed = -5;
	                break;
	            }
	        } else
	        {
	            // The firing flag guards the death work, so the item spawns and the part is
	            // cleared only once. Release also waits until frameTime exceeds 500. Before that
	            // the sprite scrolls and alternates frames 8 and 9.
	            if(sprite.firing)
	            {
	                sprite.firing = false;
	                sprite.subParts[0].cooldown = -1;
	                sprite.subParts[0].firing = false;
	                spawnRandomItem(sprite.frameIndex, sprite.frameCount);
	                if(frameTime > 500L)
	                    releaseSprite(sprite);
	            }
	            sprite.frameCount += imageB;
	            if(sprite.animation == 8)
	                sprite.animation = 9;
	            else
	                sprite.animation = 8;
	        }
	        sprite.radius = (short)(sprite.targetX * sprite.animation);
	    }
public static void updateBouncingProjectiles()
{
    short limit = poolLimits[4];
    int count = 0;
    int j = 0;
    // The scan stops after poolLimits[4] entries whose active flag is false, so that limit caps
    // the work per frame no matter how long the pool is. An entry is counted before the collision
    // test, so one released on contact still counts.
    for(; j < spritePools[4].length && count < limit; j++)
    {
        GameObject obj = spritePools[4][j];
        if(!obj.active)
        {
            count++;
            if(player.phase == 1 && bounceTimer <= 0 && collides(obj, player))
            {
                // A hit pushes the player by four times the offset between the centres plus four
                // times the projectile's own velocity. The projectile is then released and skips
                // the rest of this frame's update.
                player.ammo += (player.frameIndex - obj.frameIndex) * 4;
                player.speed += (player.frameCount - obj.frameCount) * 4;
                player.ammo += obj.ammo * 4;
                player.speed += obj.speed * 4;
                releaseSprite(obj);
                if(player.delay >= 0)
                    player.delay++;
                continue;
            }
            // posY feeds frameIndex and velocityX feeds frameCount, so timer acts as a per-frame
            // acceleration on the frameCount axis.
            obj.posY += obj.velocityY;
            obj.velocityX += obj.timer;
            if(obj.hitPoints > -2)
                obj.velocityX += imageB * 32;
            // positions are kept scaled by 32; round them to screen pixels
            obj.frameIndex = (short)((obj.posY + 16) / 32);
            obj.frameCount = (short)((obj.velocityX + 16) / 32);
            if(obj.frameCount < 0 || obj.frameCount > 128 || obj.frameIndex < 0 || obj.frameIndex > 128)
                releaseSprite(obj);
            // radius alternates between 0 and targetX on each frame.
            if(obj.radius == 0)
                obj.radius = obj.targetX;
            else
                obj.radius = 0;
        }
    }
}
public static void updateTimedSprites()
{
    short limit = poolLimits[6];
    int count = 0;
    int j = 0;
    for(; j < spritePools[6].length && count < limit; j++)
    {
        GameObject obj = spritePools[6][j];
        if(!obj.active)
        {
            count++;
            obj.hitPoints++;
            // The release check runs before the modulo so the end of the cycle can be seen. A
            // collided sprite is never released here, only by going off screen.
            if(obj.hitPoints == obj.maxHitPoints && !obj.collided)
            {
                releaseSprite(obj);
                continue;
            }
            if(obj.parent != null)
            {
                // A sprite with a parent keeps the fixed offset (lifetime, spawnX) from it.
                obj.frameIndex = (short)(obj.lifetime + obj.parent.frameIndex);
                obj.frameCount = (short)(obj.spawnX + obj.parent.frameCount);
            }
            // maxHitPoints must be nonzero. With 4 the counter runs 1, 2, 3 and is released on 4,
            // unless collided is set, in which case it wraps to 0 and loops.
            obj.hitPoints %= obj.maxHitPoints;
            // The sprite may sit up to targetX and targetY outside the 0..128 area before it is
            // released, so a partly visible sprite stays.
            if(obj.frameIndex <= 128 + obj.targetX && obj.frameCount <= 128 + obj.targetY && obj.frameIndex >= -obj.targetX && obj.frameCount >= -obj.targetY)
                obj.radius = (short)(obj.hitPoints * obj.targetX);
            else
                releaseSprite(obj);
        }
    }
}

	
	// moves the pickups and applies them when they touch the player
	public void updateSprites() {
		// limit is read once, so sprites released during the scan do not shorten it. The loop
		// stops after visiting that many in-use slots.
		var limit = poolLimits[1];
		var count = 0;

		for (int index = 0; index < spritePools[1].length && count < limit; index++) {
			var sprite = spritePools[1][index];
			if (!sprite.active) {
				++count;
				// hitPoints toggles between an even value and the next odd one each frame, e.g. 4,
				// 5, 4. radius follows as hitPoints times targetX.
				if(sprite.hitPoints % 2 == 0)
					sprite.hitPoints++;
				else sprite.hitPoints--;
				sprite.radius = (short)(sprite.hitPoints*sprite.targetX);
				// delay 1 marks a collected pickup still in flight. Its ammo and speed are
				// velocities in 1/128 units per frame.
				if (sprite.delay == 1) {
					sprite.frameIndex += sprite.ammo / 128; 
					sprite.frameCount += sprite.speed / 128;
				} else {
					sprite.frameCount += imageB + sprite.speed;
					if (sprite.delay != 1 && player.phase == 1 && collides(sprite, player)) {
						var kind = sprite.posX;
						
						switch (kind) {
						case 101: {
							// Aims the pickup at (100, 0) so it arrives in five frames. From
							// frameIndex 40, ammo is 60*128/5 = 1536, which is 12 units a frame.
							sprite.ammo = (short) ((100 - sprite.frameIndex) * 128 / 5);
							sprite.speed = (short) ((0 - sprite.frameCount) * 128 / 5);
							
							// At the cap of 4 the pickup simply vanishes.
							if(ammo>=4) {
								releaseSprite(sprite);
								break;
							}
							
							// With positive ammo and negative speed the pickup keeps flying and is
							// credited when it leaves the screen. In every other case it is
							// credited here.
							if (sprite.ammo > 0 && sprite.speed < 0 || ammo>=4) {
								break;
							}
							
							++ammo;
							needsRedraw = true;
							releaseSprite(sprite);
							break;
						}
						case 201: {
							sprite.ammo = (short) ((100 - sprite.frameIndex) * 128 / 5);
							sprite.speed = (short) ((0 - sprite.frameCount) * 128 / 5);
							
							if(lifeCount>=8) {
								releaseSprite(sprite);
								break;
							}
							
							// Same as case 101, except a life keeps flying only when both ammo and
							// speed are positive. The cap here is 8.
							if (sprite.ammo > 0 && sprite.speed > 0 || lifeCount>=8) {
								break;
							}
							++lifeCount;
							needsRedraw = true;
							releaseSprite(sprite);
							break;
						}
						case 301: {
							// spawnSideShot sets bossActive, so only the first such pickup spawns
							// the pair of shots.
							if (!bossActive) {
								spawnSideShot(true);
								spawnSideShot(false);
							}
							
							releaseSprite(sprite);
							break;
						}
						case 401: {
							if (jumpCount < 2) {
								++jumpCount;
							}
							
							releaseSprite(sprite);
							break;
						}
						case 501: {
							// Sends the bonus off at -8 units a frame on both axes. It is the last
							// case, so no break is needed.
							sprite.ammo = -1024;
							sprite.speed = -1024;
							score += 100;
							++bonusCount;
						}
						}
						
						// This runs after every case, including pickups already released above.
						sprite.delay = 1;
						if (soundEnabled) {
							setPendingSound(0, 1);
						}
					}
				}
				
				// Both axes span 0 to 128. A sprite counts as gone once it is a full targetX or
				// targetY past an edge.
				if (
						!sprite.active && (sprite.frameCount > 128 + sprite.targetY ||
						sprite.frameCount < -sprite.targetY ||
						sprite.frameIndex > 128 + sprite.targetX ||
						sprite.frameIndex < -sprite.targetX)) {
					
					// Ammo and lives still in flight are credited here, under the same caps of 4
					// and 8.
					if (sprite.delay == 1) {
						switch (sprite.posX) {
						case 101: {
							if (ammo<4) {
								++ammo;
								needsRedraw = true;
							}
							break;
						}
						case 201: {
							if (lifeCount<8) {
								++lifeCount;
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
	
	public static void releaseSprite(GameObject sprite) {
		// A part whose parent is still in use cannot be freed on its own. Trying sets the error
		// state and leaves the slot claimed. Parts are freed through their parent, recursively
		// over the first weaponType subParts.
		if (sprite.parent != null && !sprite.parent.active) {
			gameState2 = 3;
			statusText2 = "free_process";
		} else if (!sprite.active) {
			sprite.active = true;
			--poolLimits[sprite.posX % 100];
			// state -1 means the sprite was never placed in the grid. Otherwise facing holds the
			// column that registerSprite chose.
			if (sprite.state != -1) {
				enemyGrid[sprite.state][sprite.facing] = null;
				--enemyCounts[sprite.state];
			}

			for (int part = 0; part < sprite.weaponType; ++part) {
				releaseSprite(sprite.subParts[part]);
			}

		}
	}
	
	public static void spawnSideShot(boolean fromLeft) {
		var shot = acquireSprite(2);
		shot.cooldown = 5;
		shot.delay = 11;
		// From the right, the shot starts half the player's width past 128, with negative lifetime
		// and damage -1. From the left, it starts at -12 with both positive.
		if (!fromLeft) {
			shot.frameIndex = (short) (128 + player.targetX / 2);
			shot.frameCount = (short) (128 + player.targetY / 2);
			shot.lifetime = (short) (-player.targetX);
			shot.damage = -1;
			shot.layer = 1;
		} else {
			shot.frameIndex = -12;
			shot.frameCount = (short) (128 + player.targetY / 2);
			shot.lifetime = player.targetX;
			shot.damage = 1;
			shot.layer = 1;
		}

		shot.phase = 0;
		shot.spawnX = 8;
		shot.targetX = player.targetX;
		shot.targetY = player.targetY;
		shot.level = 0;
		shot.exploding = false;
		// Marks the side shots as running so no further pairs spawn. Each shot also counts toward
		// enemyCount.
		bossActive = true;
		++enemyCount;
		shot.state = 7;
		registerSprite(shot);
	}
	
	public static GameObject acquireSprite(int depth) {
	    GameObject found = null;
	    // The pool is the last two digits of the id, so 20100 and 20300 both come from pool 0 and
	    // 106 comes from pool 6. The full id is kept in posX so releaseSprite can find the pool
	    // again.
	    var pool = (short) (depth % 100);

	    // slots flagged active are free for reuse
	    for (var slot = 0; slot < spritePools[pool].length && found == null; ++slot) {
	        // Pool slots use an inverted flag: active true means the slot is free. Claiming a slot
	        // clears the flag, and releaseSprite sets it back.
	        if (spritePools[pool][slot].active) {
	            found = spritePools[pool][slot];
	        }
	    }

	    if (found == null) {
	        // Only id 106 may run out quietly. Any other empty pool sets the error state. Null is
	        // returned in both cases.
	        if (depth != 106) {
	            gameState2 = 3;
	            statusText2 = "proc " + depth;
	        }

	        return null;
	    } else {
	        if (pool == 0) {
	            // Pool 0 also serves every template sprite, splash, turret, drone and linked part,
	            // so all of them raise pickupCount.
	            ++pickupCount;
	        }

	        // Only the fields reset here are fresh. Every other field keeps the value from the
	        // slot's previous use.
	        found.extra = -1;
	        // serial rises by one on every claim, across all pools.
	        found.serial = nextSerial++;
	        found.active = false;
	        found.posX = depth;
	        found.parent = null;
	        found.weaponType = 0;
	        found.state = -1;
	        found.type = 0;
	        found.index = 0;
	        // poolLimits counts the slots in use in each pool. releaseSprite lowers it, and
	        // updateSprites uses it to end its scan early.
	        ++poolLimits[pool];
	        return found;
	    }
	}
	
	public static void registerSprite(GameObject sprite) {
	    var slot = 0;
	    try {
	        // Takes the first empty column in row state. A full row sets the error state and keeps
	        // the sprite out of the grid.
	        for (; slot < enemyGrid[sprite.state].length && enemyGrid[sprite.state][slot] != null; ++slot) {
	        }

	        if (slot == enemyGrid[sprite.state].length) {
	            gameState2 = 3;
	            statusText2 = "no more depth proc for " + sprite.state;
	            // Not placed in the grid, so releaseSprite must not clear a column of this row.
	            sprite.state = -1;
	            return;
	        }

	        enemyGrid[sprite.state][slot] = sprite;
	        // The column is stored so releaseSprite can clear exactly this entry.
	        sprite.facing = (byte) slot;
	        ++enemyCounts[sprite.state];
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	public static void spawnEnemy(int id) {
		var enemy = acquireSprite(id);
		enemy.cooldown = 5;
		enemy.hitPoints = -1;
		enemy.level = 0;
		enemy.targetX = 26;
		enemy.targetY = 23;
		enemy.width = 6;
		enemy.height = 8;
		enemy.phase = 0;
		enemy.state = 7;
		registerSprite(enemy);
	}
	
	public static void spawnChildSprite(GameObject source, int pattern, int step, int ammoValue) {
		var child = acquireSprite(5);
		child.ammo = (short) ammoValue;
		// Each pattern row is {cooldown, width, height, angle step}. For example, {46, 19, 22, 3}
		// gives angle 48 and half sizes 9 and 11.
		child.cooldown = spawnPatterns[pattern][step][0];
		child.angle = 0;
		child.radius = 0;
		child.level = 0;
		child.targetX = spawnPatterns[pattern][step][1];
		child.targetY = spawnPatterns[pattern][step][2];
		child.frameIndex = source.frameIndex;
		child.frameCount = (short) (source.frameCount - 2);
		child.width = (short) (child.targetX / 2);
		child.height = (short) (child.targetY / 2);
		child.angle = (short) (16 * spawnPatterns[pattern][step][3]);
		child.state = 8;
		registerSprite(child);
	}
	public static void spawnFromTemplate(int id, short[] template) {
		var sprite = acquireSprite(id);
		sprite.extra = bulletSpeed;
		// The last four digits pick the family, e.g. 20100 gives 100. The full id picks the
		// variant within it.
		var kind = (short) (id % 10000);
		sprite.firing = true;
		sprite.flipped = true;
		sprite.exploding = true;
		sprite.visible = true;
		sprite.frameIndex = template[6];
		sprite.frameCount = template[7];
		sprite.ammo = template[8];
		sprite.speed = template[9];
		sprite.angle = template[5];
		// At difficulty2 0 and not dying, each template sprite takes over currentEntity (the last
		// one wins) and has exploding cleared.
		if (difficulty2 == 0 && !dying) {
			sprite.exploding = false;
			currentEntity = sprite;
		}

		if (kind == 100) {
			sprite.state = 3;
			sprite.cooldown = 2;
			sprite.frames = template;
			sprite.targetX = 26;
			sprite.targetY = 26;
			sprite.width = 13;
			sprite.height = 13;
			sprite.animation = 0;
			sprite.firing = true;
			sprite.type = 10;
			sprite.index = 10;
			sprite.hitPoints = 0;
			sprite.delay = 0;
			sprite.phase = 0;
			switch (id) {
			case 20100:
				sprite.delay = template[11];
				sprite.dead = template[12] != 0;
				break;
			case 30100:
				sprite.rotation = template[11];
				sprite.hitboxSize = template[12];
				sprite.animation = (byte) (template[13] * 2);
				sprite.grounded = template[14] != 0;
				sprite.delay = 0;
				break;
			case 40100:
				sprite.delay = template[11];
				sprite.offsetX = template[12];
				sprite.offsetY = sprite.offsetX;
				// A delay of zero or less is stored as -1.
				if (sprite.delay <= 0) {
					sprite.delay = -1;
				}

				sprite.phase = 0;
				sprite.damage = 0;
				break;
			case 50100:
				sprite.scale = template[11];
				sprite.gravity = template[12];
				sprite.grounded = template[13] != 0;
				break;
			case 60100:
				sprite.index = 100;
				sprite.delay = template[11];
				sprite.dead = template[12] != 0;
				sprite.offsetY = template[13];
				// An offsetY of 0 in the template means 20. damage copies the final value.
				if (sprite.offsetY == 0) {
					sprite.offsetY = 20;
				}

				sprite.damage = sprite.offsetY;
				sprite.cooldown = 4;
				sprite.phase = 0;
				sprite.radius = 0;
				sprite.level = 0;
				sprite.targetX = 50;
				sprite.targetY = 42;
				sprite.width = 8;
				sprite.height = 12;
				sprite.visible = false;
			}
		} else if (kind != 400 && kind != 500) {
			if (kind == 600) {
				short variant = template[4];
				sprite.index = 40;
				// A variant past the end of the enemy tables gets the large 208 by 69 form in row
				// 0, with level 100.
				if (variant >= enemyTypes.length) {
					sprite.cooldown = 5;
					sprite.radius = 0;
					sprite.level = 100;
					sprite.targetX = 208;
					sprite.targetY = 69;
					sprite.state = 0;
				} else {
					sprite.type = 15;
					sprite.cooldown = (short) enemyTypes[variant];
					// Only type 15, at difficulty2 8 with bossHealth of at least 40, goes to row
					// 6.
					if (sprite.cooldown == 15 && difficulty2 == 8 && bossHealth >= 40) {
						sprite.state = 6;
					} else {
						sprite.state = 0;
					}

					sprite.targetX = (short) enemyWidths[variant];
					sprite.targetY = (short) enemyHeights[variant];
					sprite.radius = 0;
					sprite.level = 0;
				}

				sprite.visible = false;
				// Halves are rounded down, so 25 by 26 gives 12 and 13.
				sprite.width = (short) (sprite.targetX / 2);
				sprite.height = (short) (sprite.targetY / 2);
				sprite.frameCount = (short) (sprite.frameCount - 7);
			} else if (kind == 800) {
				sprite.index = 50;
				sprite.frameIndex = template[6];
				sprite.frameCount = template[7];
				sprite.ammo = 0;
				sprite.speed = (short) (imageB * 4);
				sprite.delay = template[10];
				sprite.timeLeft = 30;
				sprite.shield = 30;
				sprite.angle = template[5];
				sprite.cooldown = 34;
				sprite.level = 0;
				sprite.targetX = 14;
				sprite.targetY = 39;
				sprite.width = 6;
				sprite.height = 12;
				sprite.state = 7;
			} else if (kind == 700) {
				sprite.type = 15;
				if (template[4] == 0) {
					sprite.cooldown = 18;
					sprite.damage = 0;
					sprite.maxHitPoints = 0;
					sprite.phase = 1;
					sprite.state = 2;
					sprite.targetX = 24;
					sprite.targetY = 24;
				} else {
					sprite.state = 0;
					sprite.phase = 0;
					// The size comes from the image indexed by cooldown.
					sprite.targetX = (short) images[sprite.cooldown].getWidth();
					sprite.targetY = (short) images[sprite.cooldown].getHeight();
				}

				sprite.radius = 0;
				sprite.level = 0;
				sprite.width = 9;
				sprite.height = 9;
				sprite.flipped = false;
				sprite.firing = false;
			} else if (kind == 200) {
				sprite.state = 4;
				sprite.flipped = false;
				sprite.visible = false;
				if (id == 10200) {
					sprite.index = 1000;
					sprite.hitPoints = 0;
					sprite.radius = 0;
					sprite.level = 0;
					sprite.maxHitPoints = 5;
					sprite.damage = 5;
					sprite.width = 20;
					sprite.height = 30;
					sprite.angle = 640;
					sprite.cooldown = 3;
					sprite.targetX = 95;
					sprite.targetY = 63;
					// owner.delay counts attached parts, since spawnSplash, spawnAttachedShot and
					// spawnLinked each add one. It must be zeroed before the parts are spawned.
					// This sprite ends at 3.
					sprite.delay = 0;
					sprite.weaponType = 0;
					if (difficulty2 == 1 && !isGameOver) {
						currentEntity = sprite;
					}

					spawnSplash(sprite, (short) 0, (short) 6, null);
					spawnSplash(sprite, (short) 30, (short) -7, null);
					spawnSplash(sprite, (short) -30, (short) -7, null);
				} else if (id == 20200) {
					sprite.state = 0;
					sprite.index = 1500;
					sprite.frameIndex = 64;
					sprite.frameCount = template[7];
					sprite.hitPoints = 0;
					sprite.ammo = 16;
					sprite.speed = 16;
					sprite.damage = 1;
					sprite.angle = 640;
					sprite.burstCount = 7;
					sprite.wobble = sprite.burstCount;
					sprite.cooldown = 9;
					sprite.radius = 0;
					sprite.level = 0;
					sprite.targetX = 67;
					sprite.targetY = 98;
					sprite.phase = 0;
					// Zeroed before the ten splashes and two shots, so this sprite ends at 12.
					sprite.delay = 0;
					spawnSplash(sprite, (short) -19, (short) -23, null);
					spawnSplash(sprite, (short) 20, (short) -23, null);
					spawnSplash(sprite, (short) -23, (short) -13, null);
					spawnSplash(sprite, (short) 24, (short) -13, null);
					spawnSplash(sprite, (short) -19, (short) -3, null);
					spawnSplash(sprite, (short) 20, (short) -3, null);
					spawnSplash(sprite, (short) -23, (short) 6, null);
					spawnSplash(sprite, (short) 24, (short) 6, null);
					spawnSplash(sprite, (short) -19, (short) 15, null);
					spawnSplash(sprite, (short) 20, (short) 15, null);
					spawnAttachedShot(sprite, (short) 0, (short) 3);
					spawnAttachedShot(sprite, (short) 0, (short) 25);
					sprite.width = 20;
					sprite.height = 30;
					sprite.firing = false;
				} else if (id == 30200) {
					sprite.index = 2000;
					sprite.frameIndex = template[6];
					sprite.frameCount = template[7];
					sprite.ammo = template[8];
					sprite.speed = template[9];
					sprite.radius = 0;
					sprite.level = 0;
					sprite.targetX = 95;
					sprite.targetY = 63;
					sprite.width = 15;
					sprite.height = 22;
					sprite.phase = 0;
					sprite.angle = 640;
					sprite.cooldown = 7;
					// Zeroed before the seven splashes, so this sprite ends at 7.
					sprite.delay = 0;
					spawnSplash(sprite, (short) 18, (short) 21, null);
					spawnSplash(sprite, (short) -18, (short) 21, null);
					spawnSplash(sprite, (short) 12, (short) 3, null);
					spawnSplash(sprite, (short) -12, (short) 3, null);
					spawnSplash(sprite, (short) 38, (short) -13, null);
					spawnSplash(sprite, (short) -38, (short) -13, null);
					spawnSplash(sprite, (short) 0, (short) -13, null);
					// Damage is set by position in subParts, so it relies on the splashes above
					// being stored in call order.
					sprite.subParts[0].damage = 16;
					sprite.subParts[1].damage = 16;
					sprite.subParts[2].damage = 14;
					sprite.subParts[3].damage = 18;
					sprite.subParts[4].damage = 18;
					sprite.subParts[5].damage = 14;
					sprite.subParts[6].damage = 16;
					sprite.firing = false;
				}

			}
		} else {
			if (difficulty2 == 2 && !bossDefeated) {
				currentEntity = sprite;
			}

			if (difficulty2 == 6 && sprite.extra == 35) {
				sprite.frameCount -= 10;
			}

			sprite.index = 10;
			sprite.state = 0;
			sprite.firing = false;
			sprite.bossMode = template[4] != 0;
			sprite.rotation = template[11];
			sprite.hitboxSize = template[12];
			sprite.animation = (byte) template[13];
			sprite.paused = template[15] == 1;
			// Zeroed here because spawnLinked adds one to it.
			sprite.delay = 0;
			sprite.hitPoints = 0;
			var linked = spawnLinked(sprite);
			linked.offsetY = template[14];
			linked.angle = template[5];
			// The owner uses half the linked part's angle, e.g. 128 gives 64.
			sprite.angle = (short) (linked.angle / 2);
			sprite.level = 0;
			if (kind == 500) {
				sprite.cooldown = 28;
				sprite.targetX = 25;
				sprite.targetY = 25;
				sprite.flipped = false;
			} else {
				sprite.cooldown = 6;
				sprite.targetX = 26;
				sprite.targetY = 28;
			}

			sprite.width = (short) (sprite.targetX / 2);
			sprite.height = (short) (sprite.targetY / 2);
		}

		registerSprite(sprite);
	}
	
	// without an owner the splash is built from the template, else it is attached to the owner
	public static void spawnSplash(GameObject owner, short ammoValue, short speedValue, short[] template) {
		var splash = acquireSprite(20300);
		if (owner == null) {
			splash.extra = bulletSpeed;
			splash.frameIndex = template[6];
			splash.frameCount = template[7];
			if (difficulty2 == 7 && bossHealth > 25 || difficulty2 == 8 && bossHealth > 26) {
				splash.frameCount -= 8;
			}

			splash.ammo = template[8];
			splash.speed = template[9];
			splash.angle = template[5];
			splash.offsetY = template[10];
			splash.spawnY = template[11];
			splash.mass = template[12];
			splash.animation = (byte) template[13];
			splash.hitPoints = 0;
			splash.damage = 0;
			splash.delay = splash.offsetY;
			// The animation value forces the signs. Values 3 to 5 make speed positive, below 2 or
			// above 6 negative, and 2 and 6 keep its sign. Below 4 makes ammo positive, above 4
			// negative, and 4 keeps its sign.
			if ((splash.animation > 6 || splash.animation < 2) && splash.speed > 0) {
				splash.speed = (short) (splash.speed * -1);
			}

			if (splash.animation > 2 && splash.animation < 6 && splash.speed < 0) {
				splash.speed = (short) (splash.speed * -1);
			}

			if (splash.animation < 4 && splash.ammo < 0) {
				splash.ammo = (short) (splash.ammo * -1);
			}

			if (splash.animation > 4 && splash.ammo > 0) {
				splash.ammo = (short) (splash.ammo * -1);
			}

			splash.phase = 0;
			splash.state = 1;
		} else {
			attachSprite(owner, splash);
			splash.ammo = ammoValue;
			splash.speed = speedValue;
			// Each attached part adds one to the owner's part count.
			++owner.delay;
			splash.flipped = false;
			splash.exploding = false;
			splash.phase = 100;
			splash.delay = 1;
			splash.offsetY = -1;
			splash.angle = 192;
			// Parts of an owner in state 4 go to row 5. All others go to row 1.
			if (owner.state == 4) {
				splash.state = 5;
			} else {
				splash.state = 1;
			}

			splash.hitPoints = 1;
			splash.damage = 16;
		}

		splash.visible = false;
		splash.index = 10;
		splash.cooldown = 29;
		splash.level = 0;
		splash.targetX = 9;
		splash.targetY = 9;
		splash.width = 7;
		splash.height = 7;
		registerSprite(splash);
	}
	
	public static void spawnTurret(short[] template) {
		var turret = acquireSprite(30300);
		turret.extra = bulletSpeed;
		turret.index = 20;
		turret.frameIndex = template[6];
		turret.frameCount = template[7];
		if (difficulty2 == 2 && bossHealth >= 28 && bossHealth <= 37) {
			turret.frameCount -= 8;
		}

		turret.angle = template[5];
		turret.offsetY = template[10];
		turret.delay = turret.offsetY;
		turret.cooldown = 17;
		turret.level = 0;
		turret.targetX = 26;
		turret.targetY = 25;
		turret.width = (short) (turret.targetX / 2);
		turret.height = (short) (turret.targetY / 2);
		turret.firing = true;
		turret.exploding = true;
		turret.flipped = false;
		turret.state = 1;
		registerSprite(turret);
	}
	public static void spawnDrone(short[] template) {
		var drone = acquireSprite(40300);
		drone.extra = bulletSpeed;
		drone.index = 20;
		drone.frameIndex = template[6];
		drone.frameCount = template[7];
		if (difficulty2 == 2 && bossHealth >= 27 && bossHealth <= 35) {
			drone.frameCount -= 7;
		}

		drone.angle = template[5];
		drone.offsetY = template[10];
		drone.delay = drone.offsetY;
		drone.cooldown = 30;
		drone.level = 0;
		drone.targetX = 16;
		drone.targetY = 15;
		drone.width = (short) (drone.targetX / 2);
		drone.height = (short) (drone.targetY / 2);
		drone.firing = true;
		drone.exploding = true;
		drone.flipped = false;
		drone.state = 1;
		registerSprite(drone);
	}

	public static void spawnAttachedShot(GameObject owner, short ammoValue, short speedValue) {
		var shot = acquireSprite(50300);
		attachSprite(owner, shot);
		++owner.delay;
		shot.index = 20;
		shot.cooldown = 31;
		shot.level = 0;
		shot.targetX = 15;
		shot.targetY = 15;
		shot.width = (short) (shot.targetX / 2);
		shot.height = (short) (shot.targetY / 2);
		shot.firing = false;
		shot.exploding = false;
		shot.flipped = false;
		shot.delay = 0;
		shot.ammo = ammoValue;
		shot.speed = speedValue;
		shot.hitPoints = 1;
		shot.angle = 352;
		shot.damage = -1;
		shot.offsetY = -1;
		shot.phase = 100;
		shot.state = 1;
		registerSprite(shot);
	}
	
	public static GameObject spawnLinked(GameObject owner) {
		var linked = acquireSprite(10300);
		attachSprite(owner, linked);
		++owner.delay;
		linked.index = 10;
		linked.frameIndex = owner.frameIndex;
		linked.frameCount = owner.frameCount;
		linked.ammo = 0;
		linked.speed = 0;
		linked.delay = 0;
		linked.cooldown = 30;
		linked.targetX = 16;
		linked.targetY = 15;
		linked.width = (short) (linked.targetX / 2);
		linked.height = (short) (linked.targetY / 2);
		linked.flipped = false;
		linked.firing = true;
		linked.exploding = false;
		linked.type = 10;
		linked.state = 1;
		registerSprite(linked);
		return linked;
	}

	public void tryFireAt(int x, int y) {
		// At most two sprites from pool 6, where id 106 comes from, may be in use.
		if (poolLimits[6] < 2) {
			fireAt(x, y);
		}
	}
	
	public void fireAt(int x, int y) {
		placeSprite(106, x, y, null, false);
	}


    public static void placeSprite(int kind, int x, int y, GameObject parent, boolean collided) {
        GameObject sprite = acquireSprite(kind);

        // An empty pool means nothing is placed and no error is raised.
        if (sprite == null) {
            return;
        }

        // Kind 106 overrides frame count and image before the size is derived below, so these must
        // stay ahead of that.
        if (kind == 106) {
            sprite.maxHitPoints = 6;
            sprite.cooldown = 13;
        }

        sprite.parent = parent;
        sprite.collided = collided;

        // With a parent, x and y go into lifetime and spawnX instead of frameIndex and frameCount.
        if (parent != null) {
            sprite.lifetime = (short)x;
            sprite.spawnX = (short)y;
        } else {
            sprite.frameIndex = (short)x;
            sprite.frameCount = (short)y;
        }

        sprite.hitPoints = -1;
        sprite.level = 0;
        // Width is the image width split into maxHitPoints parts, so a 60-pixel image with 6 gives
        // 10.
        sprite.targetX = (short)(images[sprite.cooldown].getWidth() / sprite.maxHitPoints);
        sprite.targetY = (short)images[sprite.cooldown].getHeight();
        sprite.state = 8;
        registerSprite(sprite);
    }

    public static void launchProjectile(int x, int y, int dx, int dy, int power) {
        GameObject sprite = acquireSprite(4);

        sprite.frameIndex = (short)x;
        sprite.frameCount = (short)y;
        sprite.hitPoints = (short)power;

        // Without a given direction the projectile aims at the first object of pool 3
        if (dx == 0 && dy == 0) {
            sprite.velocityY = spritePools[3][0].frameIndex - sprite.frameIndex;
            sprite.timer = spritePools[3][0].frameCount - sprite.frameCount;
        } else {
            sprite.velocityY = dx;
            sprite.timer = dy;
        }

        int abs = Math.abs(sprite.velocityY);

        if (abs < Math.abs(sprite.timer)) {
            abs = Math.abs(sprite.timer);
        }

        int half = abs / 2;

        // When the target sits exactly on the spawn point both components are 0, and the
        // fixed-point fields and hit box are left as acquireSprite returned them.
        if (abs > 0) {
            // The larger of the two components becomes baseSpeed + difficulty2 and the other keeps
            // its ratio, with half the divisor added for rounding. With dx 3, dy 4, baseSpeed 70
            // and difficulty2 0, this gives 53 and 70.
            sprite.velocityY = (sprite.velocityY * (baseSpeed + difficulty2) + half) / abs;
            sprite.timer = (sprite.timer * (baseSpeed + difficulty2) + half) / abs;
            sprite.ammo = (short)(sprite.velocityY / 32);
            sprite.speed = (short)(sprite.timer / 32);
            // Position is kept in fixed point with 32 sub-units per pixel, matching the division
            // by 32 above. With a step of 53 that is 1 whole pixel per frame plus a remainder.
            sprite.posY = sprite.frameIndex * 32;
            sprite.velocityX = sprite.frameCount * 32;
            sprite.width = 2;
            sprite.height = 2;
        }

        sprite.cooldown = 14;
        sprite.radius = 0;
        sprite.level = 0;
        sprite.targetX = 6;
        sprite.targetY = 6;
        sprite.state = 8;
        registerSprite(sprite);
    }

    public static void spawnAnimation(short[] frames) {
        GameObject sprite = acquireSprite(7);
        sprite.frames = frames;
        sprite.hitPoints = 0;
        // frames must hold at least four entries.
        sprite.delay = frames[3];
        sprite.extra = (short)(bossHealth + 1);
    }

    public static void spawnRandomItem(int x, int y) {
        int count = 0;
        int chance = 100;

        if (ammo == 0) {
            count++;
        }

        if (jumpCount == 0) {
            count++;
            chance -= 5;
        }

        if (lifeCount == 0) {
            count++;
        }

        // Each of ammo, jumpCount and lifeCount that is empty raises the first bound by about 13
        // (0, 13, 26, 40). An empty jumpCount also lowers the upper bound from 100 to 95.
        int roll = randomRange(count * 40 / 3, chance);
        int itemType = -1;

        // With the initial speedSteps a roll under 70 drops nothing. From there, each 5-point band
        // gives 401, 101, 301 or 201 in turn, and 90 or more gives 501.
        if (roll >= speedSteps[0]) {
            if (roll >= speedSteps[4]) {
                itemType = 501;
            } else if (roll >= speedSteps[3]) {
                itemType = 201;
            } else if (roll >= speedSteps[2]) {
                itemType = 301;
            } else if (roll >= speedSteps[1]) {
                itemType = 101;
            } else {
                itemType = 401;
            }
        }

        if (itemType != -1) {
            spawnItem(itemType, x, y, difficulty2 / 3 + 1);
        }
    }

    public static void spawnItem(int type, int x, int y, int speed) {
        int kind = type;

        // A kind is swapped for 501 when the player already holds the most of what it grants, or
        // while a boss is active for 301.
        if (kind == 401 && jumpCount == 2) {
            kind = 501;
        }

        if (kind == 101 && ammo >= 4) {
            kind = 501;
        }

        if (kind == 201 && lifeCount >= 8) {
            kind = 501;
        }

        if (kind == 301 && bossActive) {
            kind = 501;
        }

        GameObject sprite = acquireSprite(kind);

        // Clamping to 8..120 keeps the 6-pixel hit box inside the 128-pixel play area.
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

        sprite.frameIndex = (short)x;
        sprite.frameCount = (short)y;
        sprite.cooldown = 8;
        sprite.level = 0;
        sprite.targetX = 15;
        sprite.targetY = 14;
        sprite.width = 6;
        sprite.height = 6;
        sprite.delay = 0;
        sprite.speed = (short)speed;
        // Kinds 101 to 501 map to 0, 2, 4, 6 and 8.
        sprite.hitPoints = (short)((kind / 100 - 1) * 2);
        sprite.state = 6;
        registerSprite(sprite);
    }

    public static void attachSprite(GameObject parent, GameObject child) {
        // weaponType counts the attached children and is also the next free slot in subParts.
        // Going past 18 puts gameState2 into state 3 with a message naming both posX values.
        if (parent.weaponType > 18) {
            gameState2 = 3;
            statusText2 = new StringBuffer().append("Trop de member dans un ").append(parent.posX).append(" pour un ").append(child.posX).toString();
        }

        child.exploding = false;
        child.parent = parent;
        parent.subParts[parent.weaponType] = child;
        parent.weaponType++;
    }

    public static void loadOrUnloadImage(int index, int mode) {
        if (images == null) {
            images = new Image[41];
        }

        switch(mode) {
            case 0:

                // Indexes 44 to 49 are never loaded or unloaded here. Mode 0 loads only what is
                // not yet loaded, mode 1 drops the reference, and any other mode does nothing.
                if (index != 44 && index != 45 && index != 46 && index != 47 && index != 48 && index != 49 && images[index] == null) {
                    images[index] = loadImage(index);
                }

                break;

            case 1:

                if (index < 44 || index > 49) {
                    images[index] = null;
                }

                break;
        }
    }

    public void loadSoundsAsync() {
        // Players are stopped and closed before the reload so that no old player stays open.
        stopSound();
        releaseSounds();
        lastAction = 1;

        new Thread() {
            private final GameCanvas canvas = GameCanvas.this;

            public void run() {
                try {
                    InputStream resourceAsStream = getClass().getResourceAsStream("/sound.bin");
                    // sound.bin is read whole into soundData, whose 9841 bytes equal the last
                    // soundOffsets entry.
                    new DataInputStream(resourceAsStream).readFully(canvas.soundData);
                    canvas.soundIndex = canvas.soundData.length;

                    for (int i = 0; i < 15; ++i) {
                        // Clip i is the byte range between consecutive offsets, so clip 0 is bytes
                        // 0 to 152. audioPlayers must already hold at least 15 slots.
                        byte[] chunk = new byte[GameCanvas.soundOffsets[i + 1] - GameCanvas.soundOffsets[i]];
                        System.arraycopy(canvas.soundData, GameCanvas.soundOffsets[i], chunk, 0, GameCanvas.soundOffsets[i + 1] - GameCanvas.soundOffsets[i]);
                        ByteArrayInputStream stream = new ByteArrayInputStream(chunk);
                        GameCanvas.audioPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                        GameCanvas.audioPlayers[i].realize();
                        // selectedIndex tracks the last clip realized. If an exception stops the
                        // loop, the remaining players stay null.
                        GameCanvas.selectedIndex = i;
                        InputStream inputStream = null;
                        Object chunkRef = null;
                    }

                    resourceAsStream.close();
                    Object sourceRef = null;
                } catch (Exception e) {}
            }
        }.start();
    }

    public void playMusic() {
        if (soundPlaying) {
            return;
        }

        if (-1 != currentSound && null != audioPlayers[currentSound]) {
            // A request for clip 14 while clip 14 is playing is ignored, and nothing new starts
            // while clip 10 is active.
            if ((-1 != pendingSound && pendingSound == currentSound && pendingSound == 14) || pendingSound == 10) {
                return;
            }

            if (-1 != pendingSound && null != audioPlayers[pendingSound]) {
                if (soundPlaying) {
                    return;
                }
            }

            // Starts are throttled to one per 2000 ms. Within that window currentSound stays
            // pending, so a later call can still start it.
            if (System.currentTimeMillis() - soundStartTime > 2000L) {
                new Thread() {
                    private final GameCanvas canvas = GameCanvas.this;
                    // The clip asked for now, whatever currentSound holds when the thread runs.
                    private final int sound = GameCanvas.currentSound;

                    public void run() {
                        try {
                            // The start runs on its own thread. The pending index is cleared only
                            // after a successful start, and any failure reloads every clip.
                            GameCanvas.audioPlayers[sound].start();
                            canvas.soundStartTime = System.currentTimeMillis();
                            GameCanvas.pendingSound = sound;
                            GameCanvas.currentSound = -1;
                        } catch (Exception e) {
                            canvas.loadSoundsAsync();
                        }
                    }
                }.start();
            }

            return;
        }
    }

    public void setPendingSound(int sound, int priority) {
        // This only queues the clip; playMusic starts it.
        GameCanvas.currentSound = sound;
    }

    synchronized public void stopSound() {
        try {
            if (-1 != pendingSound) {
                // If stop or deallocate throws, both indices keep their values.
                audioPlayers[pendingSound].stop();
                audioPlayers[pendingSound].deallocate();
                System.gc();
                Thread.yield();
                pendingSound = -1;
                currentSound = -1;
            }
        } catch (Exception e) {}
    }

    synchronized public void releaseSounds() {
        for (int index = 0; index < 15; ++index) {
            // After this every slot is null, and playMusic skips null players.
            if (null != audioPlayers[index]) {
                audioPlayers[index].close();
                audioPlayers[index] = null;
            }
        }
    }

    // Frees what the promotion page does not need: the music stops, the menu's images stay.
    public void releaseResources() {
        stopSound();
    }

    // Updates the loading bar; returns true once it has been drawn full
    public static boolean updateProgress(long total, long done, Graphics graphics) {
        long threshold = (long)(total * 1.5D);
        String thresholdText = String.valueOf(threshold);
        String doneText = String.valueOf(done);

        if (done < threshold) {
            // Percent is taken against 1.5 times the total, so the bar is at 66 when done equals
            // total. With total 200 and done 150 the threshold is 300 and the result is 50. Both
            // values must fit in an int, or parseInt throws.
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

    public static void drawLoadingBar(Graphics graphics) {
        int y = 125;

        if (endPending) {
            loadOrUnloadImage(19, 0);
            drawSprite(graphics, 19, 0, 0, 0, 0, 128, 160);
            endPending = false;
        }

        drawSprite(graphics, 20, 41, y, 0, 0, 46, 5 + 6);
        int barY = 135;
        // With loadPercent 0 the width is 0 and the loop below never runs, so the colour division
        // never divides by zero.
        int barWidth = 82 * loadPercent / 100;
        graphics.setClip(0, 0, 128, 160);

        for (int x = 0; x < barWidth; x += 1 + 3) {
            // Red fades from 255 at the left edge toward about 70 at the right end of a full bar.
            graphics.setColor(255 - 190 * x / barWidth, 0, 0);
            graphics.fillRect(x + 23, barY, 1 + 3, 1 + 3);
        }
    }

    public void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        drawImageClipped(graphics, arrowImage2, 0, 0, 0, 0, 128, 16);
        drawScore(graphics, score, 24, 5);
        drawImageClipped(graphics, cursorImage, 0, 9 * 16, 0, 0, 128, 16);
        drawImageClipped(graphics, gridImage, 0, 16, 0, 0, 128, 8 * 16);
        int menuOffset = 2 * 2;

        for (int li = 0; li < lifeCount; ++li) {
            drawSprite(graphics, 24, 5 + li * 9, 9 * 16 + menuOffset, 0, 0, 10, 9);
        }

        for (int ai = 0; ai < ammo; ++ai) {
            drawSprite(graphics, 23, 128 - 2 - 11 - ai * 9, 4 - 1, 0, 0, 12, 9);
        }

        drawTypoText(graphics, GameStrings.stageMessages[3], comboCount + 46, 7 + 1 + energy - menuOffset, 0);
        int spare1 = 0;
        int spare2 = 0;

        // Item 4 is not shown
        for (int item = 0; item < 6 + 1; ++item) {
            if (item != 5 - 1) {
                if (item == 0) {
                    if (item == menuCursor) {
                        // Each row sits at 36 + 12 per item + energy, with a small per-item
                        // adjustment. The text is centred in the 128-pixel width.
                        drawMenuText(graphics, GameStrings.pauseMenuItems[0], (128 - textWidth(GameStrings.pauseMenuItems[0])) / 2, 12 * 3 + item * 12 + energy - 6 - 1, 1);
                    } else {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[0], (128 - textWidth(GameStrings.pauseMenuItems[0])) / 2, 12 * 3 + item * 12 + energy - 6 - 1, 0);
                    }
                } else if (item == 1) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[1], (128 - textWidth(GameStrings.pauseMenuItems[1])) / 2, 12 * 3 + item * 12 + energy - 2 - 1, 1);
                    } else {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[1], (128 - textWidth(GameStrings.pauseMenuItems[1])) / 2, 12 * 3 + item * 12 + energy - 2 - 1, 0);
                    }
                } else if (item == 2) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, new StringBuffer().append(GameStrings.pauseMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - textWidth(new StringBuffer().append(GameStrings.pauseMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, 12 * 3 + item * 12 + energy, 1);
                    } else {
                        drawMenuText(graphics, new StringBuffer().append(GameStrings.pauseMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - textWidth(new StringBuffer().append(GameStrings.pauseMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, 12 * 3 + item * 12 + energy, 0);
                    }
                } else if (item == 3) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, new StringBuffer().append(GameStrings.pauseMenuItems[3]).append(altModeOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - textWidth(new StringBuffer().append(GameStrings.pauseMenuItems[3]).append(altModeOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, 12 * 3 + item * 12 + energy + 3, 1);
                    } else {
                        drawMenuText(graphics, new StringBuffer().append(GameStrings.pauseMenuItems[3]).append(altModeOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - textWidth(new StringBuffer().append(GameStrings.pauseMenuItems[3]).append(altModeOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, 12 * 3 + item * 12 + energy + 3, 0);
                    }
                } else if (item == 5) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[5], (128 - textWidth(GameStrings.pauseMenuItems[5])) / 2, 12 * 3 + item * 12 + energy - 6 + 1, 1);
                    } else {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[5], (128 - textWidth(GameStrings.pauseMenuItems[5])) / 2, 12 * 3 + item * 12 + energy - 6 + 1, 0);
                    }
                } else if (item == 6) {
                    if (item == menuCursor) {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[6], (128 - textWidth(GameStrings.pauseMenuItems[6])) / 2, 12 * 3 + item * 12 + energy - 6 + 4, 1);
                    } else {
                        drawMenuText(graphics, GameStrings.pauseMenuItems[6], (128 - textWidth(GameStrings.pauseMenuItems[6])) / 2, 12 * 3 + item * 12 + energy - 6 + 4, 0);
                    }
                }

                drawSelectButton(graphics);
            }
        }

        // Input is handled inside the draw call. Masks 2 and 0x8000 move down, 1 and 0x200 move
        // up, and 0x101010 selects.
        if ((keysPressed & 2L) == 0L && (keysPressed & 0x8000L) == 0L) {
            if ((keysPressed & 1L) == 0L && (keysPressed & 0x200L) == 0L) {
                if ((keysPressed & 0x101010L) != 0L) {
                    switch(menuCursor) {
                        case 0:
                            gameState2 = 1;
                            needsRedraw = true;
                            frameTime = 0L;
                            break;

                        case 1:
                            gameState2 = 5;
                            menuCursor2 = 10;
                            maxHealth = 150;
                            isShaking = true;
                            break;

                        case 2:
                            soundEnabled = !soundEnabled;

                            if (!soundEnabled) {
                                stopSound();
                            }

                            break;

                        case 3:
                            altModeOn = !altModeOn;
                            // Auto fire follows the alternate mode except at difficulty2 4.
                            showHint = altModeOn;

                            if (difficulty2 == 4) {
                                showHint = false;
                            }

                            break;

                        case 4:
                            hitFlashEnabled = !hitFlashEnabled;
                            break;

                        case 5:
                            loadOrUnloadImage(19, 0);
                            loadOrUnloadImage(20, 0);
                            gameState2 = 2;
                            break;

                        case 6:
                            isShaking = true;
                            gameState2 = 2;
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

        if (menuCursor >= 6 + 1) {
            menuCursor = 0;
        }

        if (menuCursor < 0) {
            menuCursor = 5 + 1;
        }
    }

    public void drawTiles() {
        // Nothing is drawn at difficulty2 3 or 4, or when no rows are owed.
        if (difficulty2 != 3 && difficulty2 != 4) {
            if (imageB == 0) {
                return;
            }

            if (gridLoaded) {
                int col = playerSpeed + 1;
                // scrollPos counts eighths of a pixel. This is the buffer row where new tiles
                // start, wrapping in the 128-row ring, so scrollPos 80 gives row 118.
                int dy = (128 - scrollPos / 8) % 128;
                int drawn = 0;
                Graphics graphics = buffer.getGraphics();

                while (drawn < imageB) {
                    int slot = clamp(col, 0, entityCount - 1);
                    // columnHeights values must map to a non-negative tileGroup entry, because
                    // entries 14 to 17 hold -1 and would index the grid arrays out of range.
                    int group = tileGroup[columnHeights[slot]];
                    stageOffsetX = gridWidths[group];
                    stageOffsetY = gridHeights[group];
                    activeGrid = grids[group];
                    currentImage = itemTypes[group];
                    Image image = images[currentImage];
                    // Picks the grid row for this column from the group's row count, the column's
                    // height and the group's first index in groupBase.
                    int row = stageOffsetY / (128 / gridHeight) - 1 - columnHeights[slot] + groupBase[group];
                    int tileCol = dy / gridHeight;
                    // Each pass draws at most to the end of the current tile row, then is cut to
                    // the rows still owed and to the buffer bottom.
                    int span = (tileCol + 1) * gridHeight - dy;

                    if (span > imageB) {
                        span = imageB;
                    }

                    if (span + dy > 128) {
                        span = 128 - dy;
                    }

                    int gridIndex = tileCol + row * (128 / gridHeight);

                    if (gridIndex >= 0 && gridIndex >= stageOffsetY) {}

                    for (int tile = 0; tile < stageOffsetX; ++tile) {
                        short cell = activeGrid[gridIndex][tile];
                        // cameraY is the number of tiles per row in the tile image. With cameraY 8
                        // and gridWidth 16, cell 19 comes from column 3 (srcX 48) and row 2.
                        int srcX = cell % cameraY * gridWidth;
                        int srcY = cell / cameraY * gridHeight;
                        graphics.setClip(tile * gridWidth, dy, gridWidth, span);
                        // Shifting the whole image by the source offset under a one-tile clip
                        // blits just that tile.
                        graphics.drawImage(image, tile * gridWidth - srcX, tileCol * gridHeight - srcY, 0);
                    }

                    drawn += span;
                    dy += span;

                    // Wrapping past the buffer bottom moves on to the previous column slot.
                    if (dy >= 128) {
                        dy -= 128;
                        col--;
                    }
                }
            }

            return;
        }
    }

    public static int textWidth2(String text) {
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

    public static void drawMenuButton(Graphics graphics) {
        scrollX = 0;

        if (panelImage == null) {
            try {
                panelImage = Image.createImage("/menu_button.png");
            } catch (Exception e) {}
        }

        graphics.setClip(128 - panelImage.getWidth() - 2, 160 - panelImage.getHeight() - 1, panelImage.getWidth(), panelImage.getHeight());
        // The anchor is RIGHT | BOTTOM, so the button hangs 2 pixels in from the right edge and 1
        // pixel up from the bottom edge.
        graphics.drawImage(panelImage, 126, 159, 8 | 1 << 5);
    }

    public static void drawNextButton(Graphics graphics) {
        scrollX = 1;

        if (iconImage == null) {
            try {
                iconImage = Image.createImage("/next.png");
            } catch (Exception e) {}
        }

        graphics.setClip(0, 160 - iconImage.getHeight() - 2, iconImage.getWidth(), iconImage.getHeight());
        graphics.drawImage(iconImage, 0, 160 - iconImage.getHeight() - 2, 16 | 4);
    }

    public static void drawSelectButton(Graphics graphics) {
        scrollX = 1;

        if (frameImage == null) {
            try {
                frameImage = Image.createImage("/select.png");
            } catch (Exception e) {}
        }

        graphics.setClip(0, 160 - frameImage.getHeight(), frameImage.getWidth(), frameImage.getHeight());
        graphics.drawImage(frameImage, 0, 160 - frameImage.getHeight(), 16 | 4);
    }

    public void paint(Graphics graphics) {
        // While paused the screen is left untouched.
        if (!paused) {
            if (backBuffer == null) {
                try {
                    backBuffer = Image.createImage(128, 160);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (backBuffer == null) {}

            // The scene is drawn off-screen first and then copied at TOP | LEFT in one call.
            paintFrame(backBuffer.getGraphics());
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(backBuffer, 0, 0, 4 | 1 << 4);
        }
    }


    /**
     * Runs one frame: polls keys, steps and draws the current gameState2, then draws the soft-key
     * labels and calls playMusic. While paused, the switch is skipped, but the soft keys and
     * playMusic still run and isIntroDone is cleared.
     */
    public void paintFrame(Graphics graphics)
    {
        if(!paused)
        {
            // isIntroDone guards against overlapping frames: a call that finds it set returns at
            // once, draws nothing and skips playMusic. It starts out true, so no frame runs
            // until something clears it.
            if(isIntroDone)
                return;
            isIntroDone = true;
            updateKeys();
            // The checkRestart check applies only during play (state 1): a gap of more than a second
            // since the previous frame start triggers checkRestart. lastDrawTime is refreshed on
            // every unpaused frame of any state.
            if(System.currentTimeMillis() - lastDrawTime > 1000L && gameState2 == 1)
                checkRestart();
            lastDrawTime = System.currentTimeMillis();
            switch(gameState2)
            {
            case 1: // '\001'
            case 6: // '\006'
            {
                keyRepeat++;
                // keyRepeat % 16 being 0 or 8 sets needsRedraw every 8 frames.
                if(keyRepeat % 16 == 0 || keyRepeat % 16 == 8)
                    needsRedraw = true;
                graphics.setClip(comboCount, energy, 128, 128);
                if(gameState2 != 6)
                {
                    // The world is stepped twice per frame when attackCooldown is positive and even,
                    // otherwise once. attackCooldown 4 gives two steps; 3 or 0 gives one.
                    int steps = 1;
                    if(attackCooldown > 0 && attackCooldown % 2 == 0)
                        steps = 2;
                    try
                    {
                        int previousState = gameState2;
                        for(int step = 0; step < steps; step++)
                        {
                            updateLevel();
                            drawTiles();
                            // A step that changes gameState2 or sets finished ends the frame before
                            // anything is drawn, so the new state starts from a clean frame.
                            // isIntroDone is cleared here because this path skips the end of the
                            // method, including playMusic.
                            if(previousState != gameState2 || finished)
                            {
                                isIntroDone = false;
                                return;
                            }
                        }

                    }
                    catch(Exception exception)
                    {
                        // Update failures are only printed; the frame is still drawn from whatever
                        // state the world is in.
                        exception.printStackTrace();
                    }
                }
                try
                {
                    if(attackCooldown > 0)
                    {
                        // scrolling background drawn in wavy two-pixel rows
                        int scroll = 128 - scrollPos / 8 % 128;
                        int phase = attackCooldown / 2;
                        for(int row = 0; row < 128; row += 2)
                        {
                            int imageY;
                            // Rows above 128 - scroll come from the upper copy; the rest come from
                            // the lower one.
                            if(row < 128 - scroll)
                                imageY = energy - scroll;
                            else
                                imageY = energy - scroll + 128;
                            // The phase moves one table entry per 2-pixel row and wraps at 40,
                            // starting from attackCooldown / 2 + 1. The 64 rows therefore run through
                            // the table more than once.
                            phase = (phase + 1) % waveOffsets.length;
                            int shift = waveOffsets[phase] * attackCooldown / 10;
                            graphics.setClip(comboCount, row + energy, 128, 2);
                            graphics.drawImage(buffer, comboCount + shift, imageY, 0);
                            // The shifted strip leaves a gap of |shift| pixels on one side. A
                            // second draw of the buffer, 128 pixels over, fills that gap with the
                            // columns that slid out. With shift 8 the gap is the first 8 columns,
                            // taken from the last 8 columns of the buffer. With shift 0 the clip
                            // width is 0 and the second draw shows nothing.
                            if(shift > 0)
                            {
                                graphics.setClip(comboCount, row + energy, shift, 2);
                                graphics.drawImage(buffer, comboCount + shift - 128, imageY, 0);
                            } else
                            {
                                graphics.setClip(comboCount + shift + 128, row + energy, -shift, 2);
                                graphics.drawImage(buffer, comboCount + shift + 128, imageY, 0);
                            }
                        }

                    } else
                    {
                        int scroll = 128 - scrollPos / 8 % 128;
                        graphics.drawImage(buffer, comboCount, energy - scroll, 0);
                        graphics.drawImage(buffer, comboCount, energy - scroll + 128, 0);
                    }
                    // The pause screen keeps the scrolled background but draws no entities, beam
                    // or status bars.
                    if(gameState2 == 6)
                    {
                        drawMenu(graphics);
                        break;
                    }
                    Object previous = null;
                    Image image = null;
                    // Layers are drawn from 0 to 8, so higher layers cover lower ones. A layer
                    // array may hold nulls anywhere. The scan stops once it has counted
                    // enemyCounts[layer] non-null slots, so that count must match the live
                    // entities or the tail of the layer is not drawn. Entities with cooldown -1
                    // still count but are not drawn.
                    for(int layer = 0; layer < 9; layer++)
                    {
                        int drawn = 0;
                        for(int slot = 0; slot < enemyGrid[layer].length && drawn < enemyCounts[layer]; slot++)
                        {
                            if(enemyGrid[layer][slot] == null)
                                continue;
                            GameObject entity = enemyGrid[layer][slot];
                            if(entity.cooldown != -1)
                            {
                                // Indices 0 to 43 name bitmaps in images, and 44 to 49 are bullet
                                // patterns built from spriteSheet; any other index draws nothing. A
                                // missing bitmap leaves its index in statusText2.
                                if(entity.cooldown < 44)
                                {
                                    image = images[entity.cooldown];
                                    if(image == null)
                                    {
                                        statusText2 = (new StringBuffer()).append("bitmap = ").append(entity.cooldown).toString();
                                    }
                                }
                                // x and y are the entity centre; left and top are its corner in
                                // view coordinates.
                                int left = entity.frameIndex - entity.targetX / 2;
                                int top = entity.frameCount - entity.targetY / 2;
                                int clipHeight;
                                int clipTop;
                                // The clip is cut to the 128 by 128 view. Top -5 with height 20
                                // gives clipTop 0 and clipHeight 15; top 120 with height 20 gives
                                // clipHeight 8.
                                if(top < 0)
                                {
                                    clipHeight = entity.targetY + top;
                                    clipTop = 0;
                                } else
                                if(top + entity.targetY > 128)
                                {
                                    clipTop = top;
                                    clipHeight = 128 - top;
                                } else
                                {
                                    clipTop = top;
                                    clipHeight = entity.targetY;
                                }
                                int clipWidth;
                                int clipLeft;
                                if(left < 0)
                                {
                                    clipWidth = entity.targetX + left;
                                    clipLeft = 0;
                                } else
                                if(left + entity.targetX > 128)
                                {
                                    clipLeft = left;
                                    clipWidth = 128 - left;
                                } else
                                {
                                    clipLeft = left;
                                    clipWidth = entity.targetX;
                                }
                                graphics.setClip(clipLeft + comboCount, clipTop + energy, clipWidth, clipHeight);
                                if(entity.cooldown < 44)
                                {
                                    try
                                    {
                                        // Layers 3, 4 and 7 get their extras drawn before the
                                        // sprite, so the sprite covers them. drawSprite may
                                        // change the clip, so the clip is set again before the
                                        // sprite is drawn.
                                        if(layer == 3 || layer == 7 || layer == 4)
                                        {
                                            drawSprite(graphics, entity, entity.frameIndex, entity.frameCount);
                                            if(entity.frameCount < 0)
                                            {
                                                needsRedraw = true;
                                            }
                                        }
                                        graphics.setClip(clipLeft + comboCount, clipTop + energy, clipWidth, clipHeight);
                                        graphics.drawImage(image, comboCount + left - entity.radius, top - entity.level + energy, 0);
                                    }
                                    catch(Exception exception1)
                                    {
                                        exception1.printStackTrace();
                                    }
                                } else
                                {
                                    // groups of bullet dots
                                    switch(entity.cooldown)
                                    {
                                    case 44:
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 0, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 4, top - entity.level + energy + 0, 0);
                                        break;
                                    case 45:
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 1, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 14, top - entity.level + energy + 0, 0);
                                        break;
                                    case 46:
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 8, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 1, top - entity.level + energy + 10, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 16, top - entity.level + energy + 10, 0);
                                        break;
                                    case 47:
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 0, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 5, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 10, top - entity.level + energy + 0, 0);
                                        break;
                                    case 48:
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 6, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 11, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 1, top - entity.level + energy + 5, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 16, top - entity.level + energy + 5, 0);
                                        break;
                                    case 49:
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 5, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 8, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 11, top - entity.level + energy + 0, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 1, top - entity.level + energy + 5, 0);
                                        graphics.drawImage(spriteSheet, comboCount + left - entity.radius + 16, top - entity.level + energy + 5, 0);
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
                    // Any drawing failure drops into gameState2 3 with statusText2 "run". This
                    // switch has no case for 3, so later frames only draw soft keys.
                    gameState2 = 3;
                    exception2.printStackTrace();
                    statusText2 = "run";
                }
                // The charge bar appears once comboTimer2 reaches 4. (level - 4) * 18 / 10 gives 0
                // at level 4, 9 at level 9 and 18 at level 14. The bar fills in 2-pixel segments
                // from yellow toward red, with the green part dropping by 255 * k / 18.
                if(comboTimer2 >= 4)
                {
                    int level = clamp(comboTimer2, 0, 14);
                    graphics.setClip(comboCount, energy, 128, 128);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(comboCount + 3, energy + 128 - 10, 20, 5);
                    graphics.setColor(0, 0, 0);
                    int barLength = (level - 4) * 18 / 10;
                    for(int k = 0; k < barLength; k += 2)
                    {
                        graphics.setColor(255, 255 - 255 * k / 18, 0);
                        graphics.fillRect(comboCount + 4 + k, energy + 128 - 9, 2, 3);
                    }

                }
                // This runs after the bar is drawn, so the bar shows the previous frame's count.
                // attackRange follows comboTimer2 up to 14 and then stays there, which keeps
                // bounceOffsets indexing in range.
                if(chargeLevel > 0 && animating)
                {
                    comboTimer2++;
                    attackRange = comboTimer2;
                    if(attackRange > 14)
                        attackRange = 14;
                }
                // Firing starts when any bit of 0x101000 is down. demoMode then keeps it going
                // with no key held until energy runs out. animating stays false while firing, so
                // the width is frozen. Energy drops by 4 a frame, so 100 lasts 25 frames.
                if(chargeLevel > 0 && (demoMode || (keysPressed & 0x101000L) != 0L))
                {
                    demoMode = true;
                    animating = false;
                    graphics.setClip(comboCount, energy, 128, 128);
                    // No beam is drawn while the player is within 16 pixels of the view top. Each
                    // column runs from the view top to 16 pixels above the player, less its
                    // profile trim. Colour fades from white at the centre to orange (255, 169, 0)
                    // at the outer edge.
                    if(player.frameCount > 16)
                    {
                        int halfWidth = attackRange / 2;
                        for(int offset = -halfWidth; offset <= halfWidth; offset++)
                        {
                            int distance = Math.abs(offset);
                            graphics.setColor(255, 255 - distance * 86 / halfWidth, 255 - distance * 255 / halfWidth);
                            graphics.fillRect(comboCount + player.frameIndex + offset, energy, 1, player.frameCount - 16 - bounceOffsets[offset + 7]);
                        }

                    }
                    chargeLevel -= 4;
                    // Running dry resets the timer and flags, so charging can start over on the
                    // next frame.
                    if(chargeLevel <= 0)
                    {
                        chargeLevel = 0;
                        demoMode = false;
                        comboTimer2 = 0;
                        animating = true;
                    }
                } else
                if(comboTimer2 >= 4)
                {
                    int frameWidth = 18;
                    int frameHeight = 12;
                    int drawY = player.frameCount - player.targetX;
                    if(drawY < 0)
                    {
                        frameHeight += drawY;
                        drawY = 0;
                    }
                    drawSprite(graphics, 12, comboCount + player.frameIndex - frameWidth / 2, drawY + energy, (3 - comboTimer2 % 4) * frameWidth, 0, frameWidth, frameHeight);
                }
                if(facingLeft)
                {
                    // System.gc runs only while cheatEnabled is false, and this block sets it.
                    if(!cheatEnabled)
                    {
                        cheatEnabled = true;
                        System.gc();
                    }
                    // Lines are shown in pairs, so pairCount rounds up: 5 lines give 3 pairs, and
                    // with goalDistance 90 that makes step 30. At least one line is needed,
                    // since an empty list gives a zero divisor.
                    int pairCount = (GameStrings.briefingLines[difficulty2].length + 1) / 2;
                    int step = goalDistance / pairCount;
                    // A new pair is rendered whenever hudScrollX is non-negative. Each render
                    // subtracts step and every frame adds imageB, so with step 30 and speed
                    // 2 a pair stays about 15 frames. ammo2 moves by 2 per render, and once
                    // it passes the end the last pair stays on screen.
                    if(hudScrollX >= 0 && ammo2 < GameStrings.briefingLines[difficulty2].length)
                    {
                        hudScrollX -= step;
                        Graphics g = hudBuffer.getGraphics();
                        g.setColor(0, 0, 0);
                        g.setClip(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
                        g.fillRect(0, 0, hudBuffer.getWidth(), hudBuffer.getHeight());
                        // Stages 1, 3 and 4 draw their final line alone at y 8 instead of in its
                        // slot. Other stages draw plain pairs at y 2 and 14.
                        if(difficulty2 != 1 && difficulty2 != 3 && difficulty2 != 4)
                        {
                            drawSymbolText(g, GameStrings.briefingLines[difficulty2][ammo2], (128 - textWidth2(GameStrings.briefingLines[difficulty2][ammo2])) / 2, 2, 1);
                            if(ammo2 + 1 < GameStrings.briefingLines[difficulty2].length)
                            {
                                drawSymbolText(g, GameStrings.briefingLines[difficulty2][ammo2 + 1], (128 - textWidth2(GameStrings.briefingLines[difficulty2][ammo2 + 1])) / 2, 14, 1);
                            }
                        } else
                        {
                            if(ammo2 < GameStrings.briefingLines[difficulty2].length - 1)
                            {
                                drawSymbolText(g, GameStrings.briefingLines[difficulty2][ammo2], (128 - textWidth2(GameStrings.briefingLines[difficulty2][ammo2])) / 2, 2, 1);
                            } else
                            {
                                drawSymbolText(g, GameStrings.briefingLines[difficulty2][GameStrings.briefingLines[difficulty2].length - 1], (128 - textWidth2(GameStrings.briefingLines[difficulty2][GameStrings.briefingLines[difficulty2].length - 1])) / 2, 8, 1);
                            }
                            if(ammo2 + 1 < GameStrings.briefingLines[difficulty2].length - 1)
                            {
                                drawSymbolText(g, GameStrings.briefingLines[difficulty2][ammo2 + 1], (128 - textWidth2(GameStrings.briefingLines[difficulty2][ammo2 + 1])) / 2, 14, 1);
                            } else
                            {
                                drawSymbolText(g, GameStrings.briefingLines[difficulty2][GameStrings.briefingLines[difficulty2].length - 1], (128 - textWidth2(GameStrings.briefingLines[difficulty2][GameStrings.briefingLines[difficulty2].length - 1])) / 2, 8, 1);
                            }
                        }
                        ammo2 += 2;
                    }
                    graphics.setClip(comboCount, energy, 128, 128);
                    drawImageClipped(graphics, hudBuffer, comboCount, energy + 50, 0, 0, 128, 128);
                    hudScrollX += imageB;
                }
                if(flipY)
                {
                    // The title block is 53 pixels wide, plus 14 for a "-A" or "-B" suffix, and
                    // centred: it starts at 37 without a suffix and 30 with one. The stage number
                    // goes 44 pixels in, and the suffix 9 pixels after the number.
                    byte subLevel = levelTable[difficulty2][1];
                    int titleWidth = 53;
                    if(subLevel != 0)
                        titleWidth += 14;
                    int textX = (128 - titleWidth) / 2;
                    int textY = energy + 60;
                    drawTypoText(graphics, GameStrings.stageMessages[0], comboCount + 28 + 2, textY - 21, 0);
                    drawTypoText(graphics, GameStrings.stageMessages[2], comboCount + textX, textY + 5, 0);
                    // While the pause state shows the title, drawTiles is still called once per
                    // frame here. The step loop above is skipped in state 6.
                    if(gameState2 == 6)
                    {
                        drawTiles();
                    }
                    textX += 44;
                    if(difficulty2 != 5)
                    {
                        drawTypoText(graphics, Integer.toString(levelTable[difficulty2][0]), comboCount + textX, textY + 5, 0);
                    } else
                    {
                        drawTypoText(graphics, Integer.toString(levelTable[difficulty2][0]), comboCount + textX, textY + 5, 0);
                        // Only stage 5 moves bonusCounter, by 15 on each frame the title is shown.
                        bonusCounter += 15;
                    }
                    textX += 9;
                    if(subLevel != 0)
                        if(subLevel == 1)
                        {
                            drawTypoText(graphics, "-A", comboCount + textX, textY + 5, 0);
                        } else
                        {
                            drawTypoText(graphics, "-B", comboCount + textX, textY + 5, 0);
                        }
                }
                if(needsRedraw)
                {
                    needsRedraw = false;
                }
                // A failed load leaves the image null, so it is tried again on the next frame.
                if(arrowImage2 == null)
                {
                    try
                    {
                        arrowImage2 = Image.createImage("/top.png");
                    }
                    catch(Exception exception3) { }
                }
                if(cursorImage == null)
                {
                    try
                    {
                        cursorImage = Image.createImage("/bottom.png");
                    }
                    catch(Exception exception4) { }
                }
                // The clip goes back to the full 128 by 160 screen for the status bars, which
                // occupy rows 0 to 15 and 144 to 159.
                graphics.setClip(0, 0, 128, 160);
                drawImageClipped(graphics, arrowImage2, 0, 0, 0, 0, 128, 16);
                drawScore(graphics, score, 24, 5);
                graphics.setClip(0, 0, 128, 160);
                drawImageClipped(graphics, cursorImage, 0, 144, 0, 0, 128, 16);
                // Life icons run leftward from x 115, 9 pixels apart, so 3 lives sit at 115, 106
                // and 97. Bomb icons run rightward from x 5.
                for(int n = 0; n < ammo; n++)
                {
                    drawSprite(graphics, 23, 115 - n * 9, 3, 0, 0, 12, 9);
                }

                for(int n = 0; n < lifeCount; n++)
                {
                    drawSprite(graphics, 24, 5 + n * 9, 148, 0, 0, 10, 9);
                }

                drawMenuButton(graphics);
                break;
            }

            // Exit confirmation. With menuCursor 5 the prompt uses quitPrompt[2], and confirming
            // returns to the main menu with a stage reload. Otherwise confirming saves records and
            // clears running. The cancel bits (0x20, 0x1000, 0x100000) are tested first, so the
            // confirm bit 0x10 counts only when none of them is down.
            case 2: // '\002'
            {
                int previousState = gameState2;
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawBackground(graphics);
                scrollX = 1;
                drawSymbolText(graphics, GameStrings.quitPrompt[0], 23, 67 - keyDelay + 5, 1);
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
                            gameState2 = 5;
                            menuCursor2 = 0;
                            displayedScore = 3;
                            menuCursor = 0;
                            isGameWon = true;
                            canJump = true;
                        }
                        break;
                    }
                    if(!isShaking)
                    {
                        gameState2 = 6;
                        menuCursor = 5;
                        needsRedraw = true;
                        isShaking = false;
                    }
                    break;
                }
                if((keysPressed & 0x20L) == 0L && (keysPressed & 0x1000L) == 0L && (keysPressed & 0x100000L) == 0L)
                {
                    if((keysPressed & 0x10L) != 0L)
                    {
                        saveScores();
                        running = 0;
                    }
                    break;
                }
                if(!isShaking)
                {
                    gameState2 = 5;
                    menuCursor2 = 0;
                    // Cancelling from the main menu puts the cursor back on entry 7, the exit
                    // entry.
                    menuCursor = 7;
                } else
                {
                    gameState2 = 6;
                    menuCursor = 6;
                    needsRedraw = true;
                    isShaking = false;
                }
                tileImage = null;
                break;
            }

            case 5: // '\005'
                canFire = true;
                if(unlocked && soundEnabled && canJump)
                {
                    setPendingSound(14, 1);
                    unlocked = false;
                    canJump = false;
                }
                switch(menuCursor2)
                {
                case 0: // '\0'
                {
                    int baseY = 152;
                    // Arrows sit 26 pixels in, or 14 for entry 8, which also gets a banner.
                    // arrowBlink cycles 0 to 10 and pushes them outward by up to 5 pixels.
                    int arrowInset = 26;
                    int unusedX = 0;
                    if(menuCursor == 8)
                        arrowInset -= 12;
                    drawSprite(graphics, 19, 0, 0, 0, 0, 128, 160);
                    if(menuCursor == 8)
                    {
                        drawBlinkingImage(graphics, 64, baseY - 27, 33);
                    }
                    drawSprite(graphics, 1, arrowInset - arrowBlink / 2 - 10, baseY - 25, 0, 0, 7, 11);
                    drawSprite(graphics, 1, 128 - arrowInset - 7 + arrowBlink / 2 + 10, baseY - 25, 7, 0, 7, 11);
                    arrowBlink++;
                    if(arrowBlink > 10)
                        arrowBlink = 0;
                    if(soundEnabled && canJump)
                    {
                        setPendingSound(14, 1);
                        canJump = false;
                    }
                    int textY = 124;
                    if(menuCursor == 0)
                    {
                        try
                        {
                            drawMenuText(graphics, GameStrings.mainMenuItems[0], (128 - textWidth(GameStrings.mainMenuItems[0])) / 2, textY, 0);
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
                            drawMenuText(graphics, GameStrings.mainMenuItems[1], (128 - textWidth(GameStrings.mainMenuItems[1])) / 2, textY, 0);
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
                            drawMenuText(graphics, (new StringBuffer()).append(GameStrings.mainMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - textWidth((new StringBuffer()).append(GameStrings.mainMenuItems[2]).append(soundEnabled ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, textY, 0);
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
                            drawMenuText(graphics, (new StringBuffer()).append(GameStrings.mainMenuItems[3]).append(altModeOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - textWidth((new StringBuffer()).append(GameStrings.mainMenuItems[3]).append(altModeOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, textY, 0);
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
                            drawMenuText(graphics, GameStrings.mainMenuItems[5], (128 - textWidth(GameStrings.mainMenuItems[5])) / 2, textY, 0);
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
                            drawMenuText(graphics, GameStrings.mainMenuItems[6], (128 - textWidth(GameStrings.mainMenuItems[6])) / 2, textY, 0);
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
                            drawMenuText(graphics, GameStrings.mainMenuItems[7], (128 - textWidth(GameStrings.mainMenuItems[7])) / 2, textY, 0);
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
                            drawMenuText(graphics, GameStrings.mainMenuItems[8], (128 - textWidth(GameStrings.mainMenuItems[8])) / 2, textY, 1);
                        }
                        catch(Exception exception7)
                        {
                            exception7.printStackTrace();
                        }
                    }
                    // Without mirroring the order is 0 to 3, then 5 to 8, wrapping; entry 4 is
                    // always skipped. With Hud.mirrored the order is 0, 8, 1, 2, 3, 5, 6, 7 and
                    // back to 0. The up branch walks the same ring backward.
                    if((keysPressed & 8L) == 8L || (keysPressed & 0x2000L) == 8192L)
                    {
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
                            if(menuCursor == 3)
                                menuCursor = 5;
                            else
                                menuCursor++;
                            if(menuCursor == keyMapSize)
                                menuCursor = 0;
                        }
                    } else
                    if((keysPressed & 4L) == 4L || (keysPressed & 0x800L) == 2048L)
                    {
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
                                menuCursor = keyMapSize - 1;
                        }
                    } else
                    if((keysPressed == 16L || keysPressed == 0x100000L || keysPressed == 4096L || keysPressed == 0x100000L) && keysPressed != 1L && keysPressed != 2L)
                    {
                        // menuCursor is zeroed for the new page. The toggles (states 2, 12 and 11)
                        // flip their setting, stay on page 0 and put the cursor back on their own
                        // entry.
                        menuCursor2 = keyMap[menuCursor];
                        menuCursor = 0;
                        if(menuCursor2 == 1)
                        {
                            stopSound();
                            menuCursor = 1;
                        } else
                        if(menuCursor2 == 4)
                        {
                            targetScore = 0;
                            nameIndex = -1;
                        } else
                        if(menuCursor2 == 2)
                        {
                            soundEnabled = !soundEnabled;
                            if(!soundEnabled)
                            {
                                stopSound();
                                // With sound off, canJump is set so the menu tune starts
                                // again once sound is turned back on.
                                canJump = true;
                            } else
                            if(canJump)
                            {
                                setPendingSound(14, 1);
                                canJump = false;
                            }
                            menuCursor2 = 0;
                            menuCursor = 2;
                        } else
                        if(menuCursor2 == 12)
                        {
                            altModeOn = !altModeOn;
                            menuCursor2 = 0;
                            menuCursor = 3;
                        } else
                        if(menuCursor2 == 11)
                        {
                            hitFlashEnabled = !hitFlashEnabled;
                            menuCursor2 = 0;
                            menuCursor = 4;
                        } else
                        if(menuCursor2 == -1)
                        {
                            gameState2 = 2;
                        } else
                        if(menuCursor2 == 3)
                        {
                            menuIndex = 0;
                            blinkOn = false;
                            timerStart = System.currentTimeMillis();
                            maxHealth = 150;
                        } else
                        if(menuCursor2 == 13)
                        {
                            initRecordStore();
                        }
                        if(menuCursor2 == 10)
                        {
                            blinkOn = false;
                            menuOffset = 0;
                            maxHealth = 150;
                        }
                    }
                    // Decremented on every main-menu frame with no floor, so it goes negative.
                    displayedScore--;
                    break;
                }

                // Fresh game: resets lives, bombs, score and counters, then hands over to the
                // loading page at stage 0.
                case 1: // '\001'
                    difficulty = 1;
                    isGameWon = true;
                    isPlayerDead = true;
                    ammo = 3;
                    lifeCount = 1;
                    killCount = 0;
                    bonusCount = 0;
                    jumpCount = 0;
                    score = 0;
                    loadPercent = 0;
                    difficulty2 = 0;
                    firstFrame2 = true;
                    menuCursor2 = 5;
                    break;

                case 3: // '\003'
                    drawBackground(graphics);
                    if((keysPressed & 0x10L) != 0L)
                    {
                        menuCursor = 6;
                        menuCursor2 = 0;
                        displayedScore = 3;
                        blinkOn = false;
                        break;
                    }
                    if(menuIndex == 0)
                    {
                        int lineY = 15;
                        for(int n = 0; n < GameStrings.aboutLines.length; n++)
                        {
                            String line = GameStrings.aboutLines[n];
                            // A line reading "0.0.1" is replaced with the MIDlet-Version attribute
                            // from the application descriptor.
                            if(line.equals("0.0.1"))
                                line = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                            drawSymbolText(graphics, line, (128 - textWidth2(line)) / 2, lineY + 20, 1);
                            lineY += 10;
                        }

                        // The first about page stays for 4 seconds from timerStart, then the
                        // paged text takes over.
                        if(System.currentTimeMillis() - timerStart > 4000L)
                            menuIndex = 1;
                        break;
                    }
                    if((keysPressed & 0x1000L) != 0L || (keysPressed & 0x100000L) != 0L)
                        blinkOn = !blinkOn;
                    drawCredits(graphics, GameStrings.creditTeams, blinkOn, 20);
                    break;

                case 4: // '\004'
                {
                    drawBackground(graphics);
                    int rowY = 17;
                    drawTypoText(graphics, GameStrings.stageMessages[4], 25, rowY, 1);
                    rowY += 30;
                    for(int n = 0; n < 5; n++)
                    {
                        // The new entry blinks by being skipped every other frame; other rows
                        // always draw.
                        if(n != nameIndex || n == nameIndex && targetScore % 2 == 0)
                        {
                            int columnX = 12;
                            String levelText = (new StringBuffer()).append("lv").append(levelTable[highScoreLevels[n]][0]).toString();
                            if(levelTable[highScoreLevels[n]][1] == 1)
                                levelText = (new StringBuffer()).append(levelText).append("A").toString();
                            else
                            if(levelTable[highScoreLevels[n]][1] == 2)
                                levelText = (new StringBuffer()).append(levelText).append("B").toString();
                            String scoreText = "";
                            int value = highScoreValues[n];
                            // Scores are shown as exactly 5 digits, zero-padded, and higher digits
                            // are dropped: 123456 shows as 23456.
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

                    targetScore++;
                    if((keysPressed & 0x10L) == 0L && (keysPressed & 0x1000L) == 0L && (keysPressed & 0x100000L) == 0L)
                        break;
                    gameState2 = 5;
                    menuCursor2 = 0;
                    displayedScore = 3;
                    // After a game over the cursor returns to entry 0; otherwise it returns to
                    // entry 5, where the table was opened from.
                    if(!cheatActive)
                    {
                        menuCursor = 5;
                        break;
                    }
                    cheatActive = false;
                    menuCursor = 0;
                    break;
                }

                case 5: // '\005'
                    // All loading happens on the first frame of this page, inside one paint call.
                    // Later frames only animate updateProgress.
                    if(firstFrame2)
                    {
                        timerStart = System.currentTimeMillis();
                        menuOpen = true;
                        if(isGameWon)
                        {
                            drawSprite(graphics, 19, 0, 0, 0, 0, 128, 160);
                            if(currentStage != -1)
                            {
                                for(int n = 0; n < layerTables[currentStage].length; n++)
                                {
                                    loadOrUnloadImage(layerTables[currentStage][n], 1);
                                }

                                System.gc();
                            }
                            if(menuOpen)
                            {
                                loadPercent = 0;
                                // Progress is worked out against a total of 83: 5, 15 and 20 give
                                // 6, 18 and 24 percent. All three happen in the same frame, so
                                // only 24 is left in loadPercent.
                                int total = 83;
                                int progress = 0;
                                progress += 5;
                                loadPercent = progress * 100 / total;
                                progress += 10;
                                loadPercent = progress * 100 / total;
                                saveScores();
                                progress += 5;
                                loadPercent = progress * 100 / total;
                                menuOpen = false;
                            }
                            if(difficulty2 == 4)
                            {
                                loadOrUnloadImage(18, 0);
                            }
                            try
                            {
                                loadLevel();
                                isPlayerDead = false;
                            }
                            catch(Exception exception8)
                            {
                                // A failed loadLevel leaves gameState2 at 3 with statusText2
                                // "loading", and the check below stops play from replacing it.
                                gameState2 = 3;
                                exception8.printStackTrace();
                                statusText2 = "loading";
                            }
                            System.gc();
                            isGameWon = false;
                        }
                        firstFrame2 = false;
                        timerEnd = System.currentTimeMillis();
                        // timerStart now holds the load duration in milliseconds, not a time
                        // of day. updateProgress receives it along with the time since
                        // loading ended.
                        timerStart = timerEnd - timerStart;
                        break;
                    }
                    if(updateProgress(timerStart, System.currentTimeMillis() - timerEnd, graphics))
                    {
                        if(gameState2 != 3)
                        {
                            gameState2 = 1;
                            needsRedraw = true;
                            if(soundEnabled)
                                setPendingSound(11, 1);
                        }
                        // isGameWon is set again so the next pass through this page loads
                        // afresh.
                        isGameWon = true;
                    }
                    break;

                case 6: // '\006'
                    // Runs only while scoreTicks is 0. scoreTicks is incremented below, so later
                    // stage clears skip the image swap. Stage 6 keeps its bonusCount2.
                    if(scoreTicks == 0)
                    {
                        if(difficulty2 != 6)
                            bonusCount2 = 0;
                        for(int n = 0; n < layerTables[currentStage].length; n++)
                        {
                            loadOrUnloadImage(layerTables[currentStage][n], 1);
                        }

                        System.gc();
                        // Image 8 holds the medal frames drawn on the results page.
                        loadOrUnloadImage(33, 0);
                        loadOrUnloadImage(8, 0);
                    }
                    menuCursor2 = 7;
                    scoreTicks++;
                    break;

                case 7: // '\007'
                {
                    lastUpdateTime += 1L;
                    drawBackground(graphics);
                    int lineY = 20;
                    int lineGap = 15;
                    int medalGap = 10;
                    int medalSize = 15;
                    int margin = 10;
                    drawSymbolText(graphics, "Stage clear !", (128 - textWidth2("Stage clear !")) / 2, lineY - 2, 1);
                    int congratsY = lineY + lineGap;
                    drawSymbolText(graphics, "Congratulations !", (128 - textWidth2("Congratulations !")) / 2, congratsY - 3, 1);
                    int shotDownY = congratsY + (lineGap * 2 - 6);
                    drawSymbolText(graphics, "* Shot Down:", margin, shotDownY - 4, 1);
                    String s = (new StringBuffer()).append("").append(kills).toString();
                    drawSymbolText(graphics, s, 128 - margin - textWidth2(s), shotDownY - 4, 1);
                    int nextY = shotDownY + lineGap;
                    // The kill rate line is left out when no enemies were spawned. Kill rate is an
                    // integer percent, so 7 of 9 shows as 77%.
                    if(pickupCount > 0)
                    {
                        drawSymbolText(graphics, "* Kill Rate:", margin, nextY - 4, 1);
                        String s2;
                        if(pickupCount == 0)
                            s2 = "0%";
                        else
                            s2 = (new StringBuffer()).append(kills * 100 / pickupCount).append("%").toString();
                        drawSymbolText(graphics, s2, 128 - margin - textWidth2(s2), nextY - 4, 1);
                        nextY += lineGap;
                    }
                    drawSymbolText(graphics, "* Score:", margin, nextY - 4, 1);
                    String s3 = (new StringBuffer()).append("").append(score).toString();
                    drawSymbolText(graphics, s3, 128 - margin - textWidth2(s3), nextY - 4, 1);
                    int rankY = nextY + lineGap;
                    drawSymbolText(graphics, "* Rank:", margin, rankY - 4, 1);
                    int rankValue = 0;
                    int rankIndex;
                    // Rank thresholds fall every 10 points: 25 points gives rankNames[2], and 40
                    // or more gives the last name.
                    if(killCount < 10)
                        rankIndex = 0;
                    else
                    if(killCount < 20)
                        rankIndex = 1;
                    else
                    if(killCount < 30)
                        rankIndex = 2;
                    else
                    if(killCount < 40)
                        rankIndex = 3;
                    else
                        rankIndex = 4;
                    String s4 = GameStrings.rankNames[rankIndex];
                    drawSymbolText(graphics, s4, 128 - margin - textWidth2(s4), rankY - 4, 1);
                    int medalsY = rankY + (lineGap + lineGap / 4);
                    drawSymbolText(graphics, "* Medals:", margin, medalsY - 7, 1);
                    String s5 = (new StringBuffer()).append("").append(bonusCount).toString();
                    drawSymbolText(graphics, s5, 128 - margin - textWidth2(s5), medalsY - 7, 1);
                    int medalRowY = medalsY + (lineGap + lineGap / 6);
                    // perRow is (128 - 20) / 10 = 10, and the count is capped there, so medals
                    // fill one row. startX is (128 - (9 * 10 + 15)) / 2 = 11, and source x 8 * 15
                    // = 120 picks the medal frame.
                    int perRow = (128 - margin * 2) / medalGap;
                    int shownMedals = bonusCount;
                    if(shownMedals > perRow)
                        shownMedals = perRow;
                    int startX = (128 - ((perRow - 1) * medalGap + medalSize)) / 2;
                    for(int n = 0; n < shownMedals; n++)
                    {
                        drawSprite(graphics, 8, startX + n % perRow * medalGap, medalRowY + n / perRow * 15 - 7, 8 * medalSize, 0, medalSize, medalSize);
                    }

                    // The page holds for at least 7 frames. It then leaves on an exact select key,
                    // or by itself after 120 frames.
                    if(lastUpdateTime < 7L || keysPressed != 1048576L && keysPressed != 16L && keysPressed != 4096L && lastUpdateTime <= 120L)
                        break;
                    // Stages below 7 go back to the loading page; otherwise the end credits start.
                    if(difficulty2 < 7)
                    {
                        isGameWon = true;
                        loadPercent = 0;
                        isPlayerDead = true;
                        firstFrame2 = true;
                        lastUpdateTime = 0L;
                        menuCursor2 = 5;
                        break;
                    }
                    menuCursor2 = 9;
                    charCursor = 0;
                    charBlink = 0;
                    textWidth = 0;
                    idleTicks = 0;
                    maxHealth = 150;
                    lastUpdateTime = 0L;
                    break;
                }

                case 8: // '\b'
                {
                    int top = 15;
                    int lineGap = 12;
                    int nameY = lineGap * 7 + top + 20;
                    int lineY = top;
                    int unusedX = 52;
                    drawBackground(graphics);
                    int congratsY = lineY + 2 * lineGap;
                    drawSymbolText(graphics, "Congratulations !", (128 - textWidth2("Congratulations !")) / 2, congratsY - 30, 1);
                    int scoreInY = congratsY + lineGap;
                    drawSymbolText(graphics, "Your score is in", (128 - textWidth2("Your score is in")) / 2, scoreInY - 30, 1);
                    int placeY = scoreInY + lineGap;
                    String s;
                    // nameIndex is 0 to 4, so places 4 and 5 take "th".
                    switch(nameIndex + 1)
                    {
                    case 1:
                        s = (new StringBuffer()).append("").append(nameIndex + 1).append("st").toString();
                        break;
                    case 2:
                        s = (new StringBuffer()).append("").append(nameIndex + 1).append("nd").toString();
                        break;
                    case 3:
                        s = (new StringBuffer()).append("").append(nameIndex + 1).append("rd").toString();
                        break;
                    default:
                        s = (new StringBuffer()).append("").append(nameIndex + 1).append("th").toString();
                        break;
                    }
                    drawSymbolText(graphics, s, (128 - textWidth2(s)) / 2, placeY - 30, 1);
                    int positionY = placeY + lineGap;
                    drawSymbolText(graphics, "position !", (128 - textWidth2("position !")) / 2, positionY - 30, 1);
                    int spacerY = positionY + lineGap;
                    spacerY += 20;
                    int belowY = spacerY + lineGap;
                    int promptY = nameY;
                    drawSymbolText(graphics, "Enter your name:", (128 - textWidth2("Enter your name:")) / 2, promptY - 45, 1);
                    int letterX = 36;
                    drawSymbolText(graphics, "* ", letterX, promptY - 30, 1);
                    drawSymbolText(graphics, " ", letterX + 8, promptY - 30, 1);
                    letterX += 16;
                    String name = new String(nameChars, 0, nameChars.length);
                    for(int n = 0; n < 3; n++)
                    {
                        try
                        {
                            // the letter under the cursor blinks
                            if(n != nameSlot || targetScore % 8 < 4)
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
                    // Left and right move the cursor within 0 to 2. Up and down step the letter,
                    // wrapping only at 'A' and 'Z'.
                    if((keysPressed & 0x804L) != 0L)
                    {
                        if(nameSlot > 0)
                            nameSlot--;
                    } else
                    if((keysPressed & 0x2008L) != 0L && nameSlot < 2)
                    {
                        nameSlot++;
                    } else
                    if((keysPressed & 0x201L) != 0L)
                    {
                        if(nameChars[nameSlot] == 'Z')
                            nameChars[nameSlot] = 'A';
                        else
                            nameChars[nameSlot]++;
                    } else
                    if((keysPressed & 0x8002L) != 0L)
                    {
                        if(nameChars[nameSlot] == 'A')
                            nameChars[nameSlot] = 'Z';
                        else
                            nameChars[nameSlot]--;
                    } else
                    if(keysPressed == 16L || keysPressed == 1048576L || keysPressed == 4096L)
                    {
                        // Select moves to the next letter; after the third it saves and shows the
                        // table. targetScore -1 becomes 0 at the end of this frame.
                        nameSlot++;
                        if(nameSlot == 3)
                        {
                            // saveScores runs before highScoreNames is refreshed below. Select
                            // does not change nameChars, so the stored name already matches from
                            // the previous frame.
                            saveScores();
                            menuCursor2 = 4;
                            targetScore = -1;
                        }
                    }
                    highScoreNames[nameIndex] = new String(nameChars);
                    targetScore++;
                    break;
                }

                case 9: // '\t'
                    if(charCursor == 0)
                    {
                        // The black credits buffer is created on the first frame and released when
                        // the credits end.
                        menuImage = Image.createImage(128, 160);
                        Graphics g = menuImage.getGraphics();
                        g.setColor(0, 0, 0);
                        g.setClip(0, 0, 128, 160);
                        g.fillRect(0, 0, 128, 160);
                    }
                    graphics.setClip(0, 0, 128, 160);
                    drawImageClipped(graphics, menuImage, 0, 0, 0, 0, 128, 160);
                    drawCreditsSlow(graphics, GameStrings.endCredits, blinkOn, 3);
                    charCursor++;
                    if(keysPressed != 16L && keysPressed != 0x100000L && keysPressed != 4096L && System.currentTimeMillis() - timerStart <= 5000L)
                        break;
                    menuImage = null;
                    // levelTimer 10000 is past the 120 limit of gameState2 7, so the closing
                    // animation is skipped and the score is filed on the next frame. stage 6
                    // selects the image set released there.
                    levelTimer = 10000;
                    gameState2 = 7;
                    difficulty2 = 6;
                    break;

                case 10: // '\n'
                    try
                    {
                        drawBackground(graphics);
                        drawTypoText(graphics, GameStrings.stageMessages[6], comboCount + (128 - textWidth2(GameStrings.stageMessages[6])) / 2, 10, 0);
                        if((keysPressed & 0x10L) != 0L)
                        {
                            // Select on the first help page turns to the second; on the second it
                            // leaves, either to the main menu or back to the pause screen.
                            if(!blinkOn)
                            {
                                blinkOn = !blinkOn;
                                break;
                            }
                            if(!isShaking)
                            {
                                menuCursor2 = 0;
                                menuCursor = 1;
                                canFire = true;
                                displayedScore = 3;
                                maxHealth = 150;
                            } else
                            {
                                gameState2 = 6;
                                menuCursor = 1;
                                needsRedraw = true;
                                isShaking = false;
                            }
                            blinkOn = false;
                            tileImage = null;
                            break;
                        }
                        // Any of bits 0x200, 0x8000, 1 or 2 flips the page instead of drawing it.
                        if((keysPressed & 0x200L) == 0L && (keysPressed & 0x8000L) == 0L && (keysPressed & 1L) == 0L && (keysPressed & 2L) == 0L)
                        {
                            int lineY = 20;
                            if(!blinkOn)
                            {
                                for(int n = 0; n < GameStrings.controlsHelp[0].length; n++)
                                {
                                    String s = GameStrings.controlsHelp[0][n];
                                    drawSymbolText(graphics, s, (128 - textWidth2(s)) / 2, lineY, 1);
                                    lineY += 14;
                                }

                                drawNextButton(graphics);
                                break;
                            }
                            for(int n = 0; n < GameStrings.controlsHelp[1].length; n++)
                            {
                                String s1 = GameStrings.controlsHelp[1][n];
                                drawSymbolText(graphics, s1, (128 - textWidth2(s1)) / 2, lineY, 1);
                                lineY += 14;
                            }

                            break;
                        }
                        blinkOn = !blinkOn;
                        break;
                    }
                    catch(Exception exception5)
                    {
                        exception5.printStackTrace();
                        break;
                    }

                case 13: // '\r'
                {
                    // First frame only: frees resources and shows a loading message, then waits
                    // for the next frame. firstFrame is set again on leaving, so a later visit
                    // repeats this.
                    if(firstFrame)
                    {
                        firstFrame = false;
                        releaseResources();
                        scrollX = 0;
                        Hud.showMessage("LOADING...", 0);
                        break;
                    }
                    // Later tests overwrite earlier ones, so when several keys are down the
                    // priority is 6, 5, 2, 1, 4, 3.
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
                    if(Hud.handleKey(key))
                    {
                        menuCursor = 8;
                        menuCursor2 = 0;
                        displayedScore = 3;
                        blinkOn = false;
                        firstFrame = true;
                    }
                    Hud.paint(graphics);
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

            case 7: // '\007'
                canJump = true;
                // The closing animation runs while levelTimer is at most 120. A select key ends it
                // early, but only after frame 30.
                if(levelTimer <= 120 && (keysPressed != 16L && keysPressed != 0x100000L && keysPressed != 4096L || levelTimer <= 30))
                {
                    // white square growing from the centre of the view
                    int radius = levelTimer * 2;
                    int centerX = 64;
                    int centerY = 64;
                    if(radius <= centerX)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.setClip(comboCount + centerX - radius, centerY - radius + energy, radius * 2, radius * 2);
                        graphics.fillRect(comboCount + centerX - radius, centerY - radius + energy, radius * 2, radius * 2);
                        drawTypoText(graphics, GameStrings.stageMessages[1], 33, energy + 64 - 6, 0);
                    }
                } else
                {
                    scoreChanged = true;
                    int finalScore = score;
                    for(int n = 0; n < layerTables[difficulty2].length; n++)
                    {
                        loadOrUnloadImage(layerTables[difficulty2][n], 1);
                    }

                    System.gc();
                    loadOrUnloadImage(0, 0);
                    loadOrUnloadImage(33, 0);
                    gameState2 = 5;
                    int rank;
                    // rank is the first slot whose score is below finalScore, so a tie goes under
                    // the existing entry. With 500, 400, 300, 200, 100 and a final 300, the new
                    // entry lands in slot 3. A rank of 5 means no place.
                    for(rank = 0; rank < 5 && finalScore <= highScoreValues[rank]; rank++);

                    cheatActive = true;
                    if(rank < 5)
                    {
                        menuCursor2 = 8;
                        nameIndex = rank;
                        // Slots rank to 3 move down one, and the old fifth entry is lost. For rank
                        // 4 nothing moves and slot 4 is overwritten.
                        for(int n = 3; n >= rank; n--)
                        {
                            highScoreNames[n + 1] = highScoreNames[n];
                            highScoreLevels[n + 1] = highScoreLevels[n];
                            slotState[n + 1] = slotState[n];
                            highScoreValues[n + 1] = highScoreValues[n];
                        }

                        highScoreNames[rank] = new String(highScoreNames[rank]);
                        slotState[rank] = difficulty;
                        highScoreValues[rank] = finalScore;
                        highScoreLevels[rank] = difficulty2;
                        nameSlot = 0;
                        // Name entry starts from the name already in that slot, so every stored
                        // name needs at least three characters.
                        nameChars[0] = highScoreNames[rank].charAt(0);
                        nameChars[1] = highScoreNames[rank].charAt(1);
                        nameChars[2] = highScoreNames[rank].charAt(2);
                    } else
                    {
                        nameIndex = -1;
                        menuCursor2 = 4;
                    }
                    targetScore = 0;
                }
                levelTimer++;
                break;

            case 8: // '\b'
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawSprite(graphics, 16, 9, 66, 0, 0, 110, 28);
                pressedKey = 200;
                // The splash holds for 3 seconds, then the sound prompt follows.
                if(System.currentTimeMillis() - timerStart > 3000L)
                {
                    gameState2 = 78;
                    timerStart = System.currentTimeMillis();
                }
                break;

            case 9: // '\t'
                if(isGameWon)
                {
                    isGameWon = false;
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
                gameState2 = 8;
                timerStart = System.currentTimeMillis();
                pressedKey = 100;
                break;

            case 78: // 'N'
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawBackground(graphics);
                scrollX = 1;
                drawSymbolText(graphics, GameStrings.soundPrompt[0], 23, 67 - keyDelay + 5, 1);
                drawSymbolText(graphics, GameStrings.soundPrompt[1], 24, 80, 1);
                drawSymbolText(graphics, GameStrings.soundPrompt[2], 9, 140, 1);
                drawSymbolText(graphics, GameStrings.soundPrompt[3], 97, 140, 1);
                // 0x20 is tested first, so it wins over a yes key pressed at the same time.
                if((keysPressed & 0x20L) != 0L)
                {
                    soundEnabled = false;
                    menuCursor2 = 0;
                    gameState2 = 5;
                    break;
                }
                if((keysPressed & 0x10L) == 0L && (keysPressed & 0x100000L) == 0L)
                    break;
                soundEnabled = true;
                menuCursor2 = 0;
                gameState2 = 5;
                break;

            default:
                break;
            }
        }
        // Soft keys are drawn after the state's own picture. The exceptions are play, the splash,
        // the sound and exit prompts, the Hud page and loading. The results page shows only the
        // select key. High scores, about and help show a back key, help only on its second page.
        if(gameState2 != 1 && gameState2 != 8 && gameState2 != 78 && gameState2 != 2 && menuCursor2 != 13 && (gameState2 != 5 || menuCursor2 != 5))
        {
            if(menuCursor2 != 4 && menuCursor2 != 3 && menuCursor2 != 10)
            {
                if(gameState2 == 5 && menuCursor2 == 7)
                    drawNextButton(graphics);
                else
                    drawSelectButton(graphics);
            } else
            if(menuCursor2 != 10 || menuCursor2 == 10 && blinkOn)
            {
                drawMenuButton(graphics);
            }
        }
        isIntroDone = false;
        playMusic();
    }


    public static void drawSprite(javax.microedition.lcdui.Graphics graphics, GameObject sprite, int x, int y) {
        int clipW;
        int clipH;
        int srcX;
        int srcY;
        int imageIndex;
        switch (sprite.cooldown) {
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
                // Each frame is 14 px wide, so hitPoints 3 selects the strip starting at x 42.
                srcX = sprite.hitPoints * 14;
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
                // The frame column is taken from half the hit points, offset by three frames. For
                // example, hitPoints 4 gives (2 + 3) * 16 = 80.
                srcX = (sprite.hitPoints / 2 + 3) * 16;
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
        // The clip is one frame wide, and the image below is shifted left by srcX so only the
        // chosen frame shows through the clip.
        graphics.setClip(x + comboCount + 10, y + energy + 10, clipW, clipH);
        graphics.drawImage(images[imageIndex], x + comboCount + 10 - srcX, y + 10 + energy - srcY, 0);
    }

    public static void loadScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SibScores_", true);
            if (store.getNumRecords() > 0) {
                int recordId = 1;
                pressedKey = 0;
                byte[] record = store.getRecord(recordId);
                int offset = 0;
                // Per entry: 4-byte little-endian score, 3-byte name, level byte, type byte
                for (int i = 0; i < 5; ++i) {
                    highScoreValues[i] = (record[offset] & 255) | ((record[offset + 1] & 255) << 8) | ((record[offset + 2] & 255) << 16) | ((record[offset + 3] & 255) << 24);
                    offset += 4;
                    // The name is decoded with the platform default encoding, while the writers
                    // cast each char to one byte, so only single-byte characters round-trip.
                    highScoreNames[i] = new String(record, offset, 3);
                    highScoreLevels[i] = (record[offset += 3] & 255);
                    slotState[i] = (record[++offset] & 255);
                    ++offset;
                }
                // The three flags follow the fifth entry at offset 45. A record shorter than 48
                // bytes throws here or above; the catch then deletes the store and falls back to
                // the defaults.
                altModeOn = (record[offset] == 1);
                soundEnabled = (record[++offset] == 1);
                hitFlashEnabled = (record[++offset] == 1);
                ++offset;
            } else {
                // The default arrays hold six entries, but only the first five are copied into the
                // five-slot tables.
                for (int j = 0; j < 5; ++j) {
                    highScoreValues[j] = DEFAULT_SCORES[j];
                    highScoreLevels[j] = DEFAULT_LEVELS[j];
                    highScoreNames[j] = DEFAULT_NAMES[j];
                    slotState[j] = DEFAULT_TYPES[j];
                }
                // 45 bytes of score entries (5 × 9) plus three one-byte flags make 48; saveScores
                // writes the same layout, so both must change together.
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
                    buffer[++offset] = (byte) slotState[i2];
                    ++offset;
                }
                if (altModeOn) {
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
            // Deletes the whole store so the next load starts from a fresh default record. The
            // flag fields keep their current values, since only the score tables are reset below.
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
                slotState[k] = DEFAULT_TYPES[k];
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
                // Each name must have at least three characters. A shorter one throws here, and
                // the catch skips the save entirely.
                data[offset] = (byte)highScoreNames[i].charAt(0);
                data[offset + 1] = (byte)highScoreNames[i].charAt(1);
                data[offset + 2] = (byte)highScoreNames[i].charAt(2);
                offset += 3;
                data[offset] = (byte)highScoreLevels[i];
                ++offset;
                data[offset] = (byte)slotState[i];
                ++offset;
            }
            if (altModeOn) {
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
            // Only record 1 is ever used: it is overwritten when present, otherwise created, which
            // on a new store gets id 1.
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
        // canJump ensures stopSound runs once per hide, not on every repeated notification.
        if (soundEnabled && !canJump) {
            stopSound();
            canJump = true;
        }
        checkRestart();
        paused = true;
    }

    public void showNotify() {
        paused = false;
        unlocked = true;
    }

    public void destroy() {
        System.out.println("gameDestroyed");
        running = 0;
        // Scores and flags are saved before the images are released.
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
                // This exact text is replaced by the MIDlet-Version application property.
                if (s.equals("0.0.1")) {
                    s = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version");
                }
                // Centres the line on a 128 px wide area.
                int x = (128 - textWidth2(s)) / 2;
                // maxHealth acts as the scroll offset: line n sits at n * 10 + maxHealth.
                yMain = y + GameCanvas.maxHealth;
                // Only lines strictly between startY and 140 are drawn. With offset 150, nothing
                // shows until it drops to 139.
                if (yMain > startY && yMain < 140) {
                    drawSymbolText(g, s, x, yMain, 1);
                }
                y += 10;
                ++j;
            }
            ++i;
        }
        // When the last line has scrolled to startY or above, the offset jumps back to 150 so the
        // credits restart from the bottom.
        if (i >= lines.length && yMain <= startY) {
            GameCanvas.maxHealth = 150;
        }
        // The offset moves 1 px per 50 ms while scrollDown is false; when it is true, the credits
        // stay still.
        if (System.currentTimeMillis() - GameCanvas.timerStart > 50L) {
            if (!scrollDown) {
                --GameCanvas.maxHealth;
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
                    s = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version");
                }
                int x = (128 - textWidth2(s)) / 2;
                y = yMain + GameCanvas.maxHealth;
                if (y > startY && y < 140) {
                    drawSymbolText(g, s, x, y, 1);
                }
                yMain += 10;
                ++j;
            }
            ++i;
        }
        if (i >= lines.length && y <= startY) {
            GameCanvas.maxHealth = 150;
        }
        if (System.currentTimeMillis() - GameCanvas.timerStart > 100L) {
            // Same scroll as drawCredits at half the speed. idleTicks counts the steps, and
            // scrolling stops after 1000 of them because nothing here resets that count.
            if (!scrollDown && GameCanvas.idleTicks < 1000) {
                --GameCanvas.maxHealth;
                ++GameCanvas.idleTicks;
            }
            GameCanvas.timerStart = System.currentTimeMillis();
        }
    }

    private void initAssets() throws Exception {
    }
}
