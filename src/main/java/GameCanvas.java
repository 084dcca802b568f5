import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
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
                rs.closeRecordStore();
            }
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
            InputStream is = resIndFileName.getClass().getResourceAsStream(resIndFileName);

            // A single read fills at most 50000 bytes. The first int is the resource count, and
            // the count offsets follow it at (n + 1) * 4.
            is.read(rawBytes);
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
}
