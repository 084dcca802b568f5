import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the whole game as a state machine. gameState picks the screen, and while
 * gameState is 5, menuState picks the menu page. Almost all state is static and shared with other
 * classes.
 */
public class GameCanvas
        extends Canvas
        implements Runnable
{
    public static long stageClearTicks = 0L;
    public static long lastFrameTime = 0L;
    public static boolean paused = false;
    public static boolean playMenuMusic = false;
    public boolean pageToggle;
    public static int defaultMode = 13;
    public static String adsStoreName = "ig_adsSIB";
    public static long timestamp;
    public static boolean ready = false;
    /**
     * Set to 0 when the player confirms quitting or the Hud page raises a close request, in both
     * cases only after saveRecords has run.
     */
    public int runState = 1;
    public static boolean beamFiring = false;
    public boolean active = true;
    public boolean menuActive = true;
    public boolean musicPending = true;
    public boolean canCharge = true;
    public static int trackIndex = -1;
    public static boolean briefingGcDone = false;
    public static Entity currentEntity = null;
    public static boolean soundEnabled = true;
    public static boolean hitFlashEnabled = true;
    public static byte[] dataBytes = null;
    public static int[] intTable = null;
    public static short stageBonus = 0;
    public static boolean pausedInGame = false;
    public static short textScroll = 150;
    public static boolean afterGameOver = false;
    public static boolean suspended = false;
    public static boolean finished = false;
    public static String statusText = "";
    public static String messageText = "";
    public static int viewY;
    public static int viewX;
    public static Image[] images;
    public static Image dotImage;
    public static Image topImage;
    public static Image bottomImage;
    public static Image arrowImage = null;
    public static Image extraImage;
    public static Image overlayImage;
    public static Image gridImage = null;
    public static boolean painting = true;
    /**
     * Bit set of the keys for this frame. Movement and prompts test single bits, but menu select,
     * results and credits compare the whole value, so they react only when exactly one select key
     * is down.
     */
    public static long keysPressed = 0L;
    private static int tickCount = 0;
    public static int gameState = 77;
    public static boolean loadPending = false;
    public static final int[] highScores = new int[5];
    public static final int[] highScoreStages = new int[5];
    public static final int[] highScoreLevels = new int[5];
    public static final String[] highScoreNames = new String[5];
    public static boolean needsRedraw = true;
    public static int scrollPos;
    public static int briefingSpeed;
    public static short stage;
    public static short loadedStage = -1;
    public static short stageOffset;
    public static Image backgroundBuffer = Image.createImage(128, 128);
    /**
     * One period of 20 * cos in 40 steps, truncated toward zero; index 3 gives 17.8, stored as 17.
     * Scaled by waveAmount / 10 it gives each background row's horizontal shift, so waveAmount 10
     * swings up to 20 pixels each way.
     */
    public static final int[] waveTable = {20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14, -16, -17, -19, -19,
            -19, -19, -19, -17, -16, -14, -11, -9, -6, -3, 0, 3, 6, 9, 11, 14, 16, 17, 19, 19};
    /**
     * One image list per stage, indexed like stageLabels (11 entries). A stage's list is passed
     * through loadOrUnloadImage before stages switch.
     */
    public static final int[][] stageImageSets = {GameCanvas.stageImages0, GameCanvas.stageImages1, GameCanvas.stageImages2,
            GameCanvas.stageImages3, GameCanvas.stageImages4, GameCanvas.stageImages5, GameCanvas.stageImages6,
            GameCanvas.stageImages7, GameCanvas.stageImages8, GameCanvas.stageImages9, GameCanvas.stageImages10};
    // stage number and sub-stage letter (0 none, 1 A, 2 B)
    public static final byte[][] stageLabels = {{1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 0}, {4, 1}, {4, 2}, {5, 1}, {5, 2}, {6, 1},
            {6, 2}};
    public static final int[] levelScores = {0, 267, 534, 1313, 3873};
    public static short[][][] frameData = new short[6][][];
    public static byte[] layerCounts;
    public static Entity[][] layers;
    public static Entity player;
    public static boolean altModeOn = false;
    public static int chargeTimer;
    public static int beamEnergy;
    public static int beamWidth;
    public static byte playLevel;
    public static byte bonusCount;
    public static int score;
    public static int bombCount;
    public static int waveAmount;
    public static int lives;
    public static int medals;
    public static int enemiesSpawned;
    public static int shotDown;
    public static short rankPoints;
    public static boolean adsInitPending = true;
    public static int menuState = 0;
    public static int arrowBlink = 0;
    public static int endTimer;
    // sub-menu state opened by each main menu entry
    public static final int[] menuTargets = {1, 10, 2, 12, 11, 4, 3, -1, 13};
    /**
     * Nine entries, so menuCursor runs 0 to 8. Entry 7 maps to -1, which opens the exit prompt.
     */
    public static final int menuCount = GameCanvas.menuTargets.length;
    public static int menuCursor = 0;
    public static boolean loadingStart = true;
    public static boolean reloadNeeded = false;
    public static boolean isLoading = false;
    public static int loadPercent = 0;
    public static boolean showBriefing;
    public static boolean showStageTitle;
    public static int briefingScroll;
    public static int briefingHeight;
    public static int briefingLine;
    /**
     * Holds the two briefing lines, drawn at y 2 and 14, or a single line at y 8.
     */
    public static Image briefingBuffer = Image.createImage(128, 27);
    public static Sib midlet;
    public static long stateStartTime;
    public static long loadEndTime;
    public static int inputDelay = 0;
    public static int blinkCounter = 0;
    public static boolean gameOver = false;
    public static int clearCount = 0;
    /**
     * Trim for each beam column, indexed by offset + 7 for offsets -7 to 7. beamWidth is capped at
     * 14, so halfWidth never exceeds 7 and the index stays within 0 to 14. The outermost columns
     * end 3 pixels higher than the centre.
     */
    public static final int[] beamProfile = {3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3};
    public static int aboutPage = 0;
    public static int helpPage = 0;
    public static Image creditsBuffer = null;
    public static int newRank = 0;
    public static int nameCursor;
    /**
     * The three letters being typed on the name entry page. They are written back into
     * highScoreNames[newRank] every frame.
     */
    public static char[] nameChars = new char[3];
    public static int creditsFrames = 0;
    public static int creditsScroll = 0;
    public static int creditsLine;
    public static int animFrame = 0;
    public static int softKeyMode = 0;
    public static int splashDelay = -1;
    public static short titleOffset = 20;
    public static int creditsOffset = 0;

    /**
     * Runs one frame: polls keys, steps and draws the current gameState, then draws the soft-key
     * labels and calls finishFrame. While paused, the switch is skipped, but the soft keys and
     * finishFrame still run and painting is cleared.
     */
    public void paintFrame(Graphics graphics)
    {
        if(!paused)
        {
            // painting guards against overlapping frames: a call that finds it set returns at
            // once, draws nothing and skips finishFrame. It starts out true, so no frame runs
            // until something clears it.
            if(painting)
                return;
            painting = true;
            pollKeys();
            // The onFrameLag check applies only during play (state 1): a gap of more than a second
            // since the previous frame start triggers onFrameLag. lastFrameTime is refreshed on
            // every unpaused frame of any state.
            if(System.currentTimeMillis() - lastFrameTime > 1000L && gameState == 1)
                onFrameLag();
            lastFrameTime = System.currentTimeMillis();
            switch(gameState)
            {
            case 1: // '\001'
            case 6: // '\006'
            {
                animFrame++;
                // animFrame % 16 being 0 or 8 sets needsRedraw every 8 frames.
                if(animFrame % 16 == 0 || animFrame % 16 == 8)
                    needsRedraw = true;
                graphics.setClip(viewX, viewY, 128, 128);
                if(gameState != 6)
                {
                    // The world is stepped twice per frame when waveAmount is positive and even,
                    // otherwise once. waveAmount 4 gives two steps; 3 or 0 gives one.
                    int steps = 1;
                    if(waveAmount > 0 && waveAmount % 2 == 0)
                        steps = 2;
                    try
                    {
                        int previousState = gameState;
                        for(int step = 0; step < steps; step++)
                        {
                            updateWorld();
                            updateStage();
                            // A step that changes gameState or sets finished ends the frame before
                            // anything is drawn, so the new state starts from a clean frame.
                            // painting is cleared here because this path skips the end of the
                            // method, including finishFrame.
                            if(previousState != gameState || finished)
                            {
                                painting = false;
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
                    if(waveAmount > 0)
                    {
                        // scrolling background drawn in wavy two-pixel rows
                        int scroll = 128 - scrollPos / 8 % 128;
                        int phase = waveAmount / 2;
                        for(int row = 0; row < 128; row += 2)
                        {
                            int imageY;
                            // Rows above 128 - scroll come from the upper copy; the rest come from
                            // the lower one.
                            if(row < 128 - scroll)
                                imageY = viewY - scroll;
                            else
                                imageY = viewY - scroll + 128;
                            // The phase moves one table entry per 2-pixel row and wraps at 40,
                            // starting from waveAmount / 2 + 1. The 64 rows therefore run through
                            // the table more than once.
                            phase = (phase + 1) % waveTable.length;
                            int shift = waveTable[phase] * waveAmount / 10;
                            graphics.setClip(viewX, row + viewY, 128, 2);
                            graphics.drawImage(backgroundBuffer, viewX + shift, imageY, 0);
                            // The shifted strip leaves a gap of |shift| pixels on one side. A
                            // second draw of the buffer, 128 pixels over, fills that gap with the
                            // columns that slid out. With shift 8 the gap is the first 8 columns,
                            // taken from the last 8 columns of the buffer. With shift 0 the clip
                            // width is 0 and the second draw shows nothing.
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
                        int scroll = 128 - scrollPos / 8 % 128;
                        graphics.drawImage(backgroundBuffer, viewX, viewY - scroll, 0);
                        graphics.drawImage(backgroundBuffer, viewX, viewY - scroll + 128, 0);
                    }
                    // The pause screen keeps the scrolled background but draws no entities, beam
                    // or status bars.
                    if(gameState == 6)
                    {
                        drawPauseScreen(graphics);
                        break;
                    }
                    Object previous = null;
                    Image image = null;
                    // Layers are drawn from 0 to 8, so higher layers cover lower ones. A layer
                    // array may hold nulls anywhere. The scan stops once it has counted
                    // layerCounts[layer] non-null slots, so that count must match the live
                    // entities or the tail of the layer is not drawn. Entities with imageIndex -1
                    // still count but are not drawn.
                    for(int layer = 0; layer < 9; layer++)
                    {
                        int drawn = 0;
                        for(int slot = 0; slot < layers[layer].length && drawn < layerCounts[layer]; slot++)
                        {
                            if(layers[layer][slot] == null)
                                continue;
                            Entity entity = layers[layer][slot];
                            if(entity.imageIndex != -1)
                            {
                                // Indices 0 to 43 name bitmaps in images, and 44 to 49 are bullet
                                // patterns built from dotImage; any other index draws nothing. A
                                // missing bitmap leaves its index in statusText.
                                if(entity.imageIndex < 44)
                                {
                                    image = images[entity.imageIndex];
                                    if(image == null)
                                    {
                                        statusText = (new StringBuffer()).append("bitmap = ").append(entity.imageIndex).toString();
                                    }
                                }
                                // x and y are the entity centre; left and top are its corner in
                                // view coordinates.
                                int left = entity.x - entity.width / 2;
                                int top = entity.y - entity.height / 2;
                                int clipHeight;
                                int clipTop;
                                // The clip is cut to the 128 by 128 view. Top -5 with height 20
                                // gives clipTop 0 and clipHeight 15; top 120 with height 20 gives
                                // clipHeight 8.
                                if(top < 0)
                                {
                                    clipHeight = entity.height + top;
                                    clipTop = 0;
                                } else
                                if(top + entity.height > 128)
                                {
                                    clipTop = top;
                                    clipHeight = 128 - top;
                                } else
                                {
                                    clipTop = top;
                                    clipHeight = entity.height;
                                }
                                int clipWidth;
                                int clipLeft;
                                if(left < 0)
                                {
                                    clipWidth = entity.width + left;
                                    clipLeft = 0;
                                } else
                                if(left + entity.width > 128)
                                {
                                    clipLeft = left;
                                    clipWidth = 128 - left;
                                } else
                                {
                                    clipLeft = left;
                                    clipWidth = entity.width;
                                }
                                graphics.setClip(clipLeft + viewX, clipTop + viewY, clipWidth, clipHeight);
                                if(entity.imageIndex < 44)
                                {
                                    try
                                    {
                                        // Layers 3, 4 and 7 get their extras drawn before the
                                        // sprite, so the sprite covers them. drawEntityExtras may
                                        // change the clip, so the clip is set again before the
                                        // sprite is drawn.
                                        if(layer == 3 || layer == 7 || layer == 4)
                                        {
                                            drawEntityExtras(graphics, entity, entity.x, entity.y);
                                            if(entity.y < 0)
                                            {
                                                needsRedraw = true;
                                            }
                                        }
                                        graphics.setClip(clipLeft + viewX, clipTop + viewY, clipWidth, clipHeight);
                                        graphics.drawImage(image, viewX + left - entity.offsetX, top - entity.offsetY + viewY, 0);
                                    }
                                    catch(Exception exception1)
                                    {
                                        exception1.printStackTrace();
                                    }
                                } else
                                {
                                    // groups of bullet dots
                                    switch(entity.imageIndex)
                                    {
                                    case 44:
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 0, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 4, top - entity.offsetY + viewY + 0, 0);
                                        break;
                                    case 45:
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 1, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 14, top - entity.offsetY + viewY + 0, 0);
                                        break;
                                    case 46:
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 8, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 1, top - entity.offsetY + viewY + 10, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 16, top - entity.offsetY + viewY + 10, 0);
                                        break;
                                    case 47:
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 0, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 5, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 10, top - entity.offsetY + viewY + 0, 0);
                                        break;
                                    case 48:
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 6, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 11, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 1, top - entity.offsetY + viewY + 5, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 16, top - entity.offsetY + viewY + 5, 0);
                                        break;
                                    case 49:
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 5, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 8, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 11, top - entity.offsetY + viewY + 0, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 1, top - entity.offsetY + viewY + 5, 0);
                                        graphics.drawImage(dotImage, viewX + left - entity.offsetX + 16, top - entity.offsetY + viewY + 5, 0);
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
                    // Any drawing failure drops into gameState 3 with statusText "run". This
                    // switch has no case for 3, so later frames only draw soft keys.
                    gameState = 3;
                    exception2.printStackTrace();
                    statusText = "run";
                }
                // The charge bar appears once chargeTimer reaches 4. (level - 4) * 18 / 10 gives 0
                // at level 4, 9 at level 9 and 18 at level 14. The bar fills in 2-pixel segments
                // from yellow toward red, with the green part dropping by 255 * k / 18.
                if(chargeTimer >= 4)
                {
                    int level = clamp(chargeTimer, 0, 14);
                    graphics.setClip(viewX, viewY, 128, 128);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(viewX + 3, viewY + 128 - 10, 20, 5);
                    graphics.setColor(0, 0, 0);
                    int barLength = (level - 4) * 18 / 10;
                    for(int k = 0; k < barLength; k += 2)
                    {
                        graphics.setColor(255, 255 - 255 * k / 18, 0);
                        graphics.fillRect(viewX + 4 + k, viewY + 128 - 9, 2, 3);
                    }

                }
                // This runs after the bar is drawn, so the bar shows the previous frame's count.
                // beamWidth follows chargeTimer up to 14 and then stays there, which keeps
                // beamProfile indexing in range.
                if(beamEnergy > 0 && canCharge)
                {
                    chargeTimer++;
                    beamWidth = chargeTimer;
                    if(beamWidth > 14)
                        beamWidth = 14;
                }
                // Firing starts when any bit of 0x101000 is down. beamFiring then keeps it going
                // with no key held until energy runs out. canCharge stays false while firing, so
                // the width is frozen. Energy drops by 4 a frame, so 100 lasts 25 frames.
                if(beamEnergy > 0 && (beamFiring || (keysPressed & 0x101000L) != 0L))
                {
                    beamFiring = true;
                    canCharge = false;
                    graphics.setClip(viewX, viewY, 128, 128);
                    // No beam is drawn while the player is within 16 pixels of the view top. Each
                    // column runs from the view top to 16 pixels above the player, less its
                    // profile trim. Colour fades from white at the centre to orange (255, 169, 0)
                    // at the outer edge.
                    if(player.y > 16)
                    {
                        int halfWidth = beamWidth / 2;
                        for(int offset = -halfWidth; offset <= halfWidth; offset++)
                        {
                            int distance = Math.abs(offset);
                            graphics.setColor(255, 255 - distance * 86 / halfWidth, 255 - distance * 255 / halfWidth);
                            graphics.fillRect(viewX + player.x + offset, viewY, 1, player.y - 16 - beamProfile[offset + 7]);
                        }

                    }
                    beamEnergy -= 4;
                    // Running dry resets the timer and flags, so charging can start over on the
                    // next frame.
                    if(beamEnergy <= 0)
                    {
                        beamEnergy = 0;
                        beamFiring = false;
                        chargeTimer = 0;
                        canCharge = true;
                    }
                } else
                if(chargeTimer >= 4)
                {
                    int frameWidth = 18;
                    int frameHeight = 12;
                    int drawY = player.y - player.width;
                    if(drawY < 0)
                    {
                        frameHeight += drawY;
                        drawY = 0;
                    }
                    drawTile(graphics, 12, viewX + player.x - frameWidth / 2, drawY + viewY, (3 - chargeTimer % 4) * frameWidth, 0, frameWidth, frameHeight);
                }
                if(showBriefing)
                {
                    // System.gc runs only while briefingGcDone is false, and this block sets it.
                    if(!briefingGcDone)
                    {
                        briefingGcDone = true;
                        System.gc();
                    }
                    // Lines are shown in pairs, so pairCount rounds up: 5 lines give 3 pairs, and
                    // with briefingHeight 90 that makes step 30. At least one line is needed,
                    // since an empty list gives a zero divisor.
                    int pairCount = (GameStrings.briefingLines[stage].length + 1) / 2;
                    int step = briefingHeight / pairCount;
                    // A new pair is rendered whenever briefingScroll is non-negative. Each render
                    // subtracts step and every frame adds briefingSpeed, so with step 30 and speed
                    // 2 a pair stays about 15 frames. briefingLine moves by 2 per render, and once
                    // it passes the end the last pair stays on screen.
                    if(briefingScroll >= 0 && briefingLine < GameStrings.briefingLines[stage].length)
                    {
                        briefingScroll -= step;
                        Graphics g = briefingBuffer.getGraphics();
                        g.setColor(0, 0, 0);
                        g.setClip(0, 0, briefingBuffer.getWidth(), briefingBuffer.getHeight());
                        g.fillRect(0, 0, briefingBuffer.getWidth(), briefingBuffer.getHeight());
                        // Stages 1, 3 and 4 draw their final line alone at y 8 instead of in its
                        // slot. Other stages draw plain pairs at y 2 and 14.
                        if(stage != 1 && stage != 3 && stage != 4)
                        {
                            drawText(g, GameStrings.briefingLines[stage][briefingLine], (128 - textWidth(GameStrings.briefingLines[stage][briefingLine])) / 2, 2, 1);
                            if(briefingLine + 1 < GameStrings.briefingLines[stage].length)
                            {
                                drawText(g, GameStrings.briefingLines[stage][briefingLine + 1], (128 - textWidth(GameStrings.briefingLines[stage][briefingLine + 1])) / 2, 14, 1);
                            }
                        } else
                        {
                            if(briefingLine < GameStrings.briefingLines[stage].length - 1)
                            {
                                drawText(g, GameStrings.briefingLines[stage][briefingLine], (128 - textWidth(GameStrings.briefingLines[stage][briefingLine])) / 2, 2, 1);
                            } else
                            {
                                drawText(g, GameStrings.briefingLines[stage][GameStrings.briefingLines[stage].length - 1], (128 - textWidth(GameStrings.briefingLines[stage][GameStrings.briefingLines[stage].length - 1])) / 2, 8, 1);
                            }
                            if(briefingLine + 1 < GameStrings.briefingLines[stage].length - 1)
                            {
                                drawText(g, GameStrings.briefingLines[stage][briefingLine + 1], (128 - textWidth(GameStrings.briefingLines[stage][briefingLine + 1])) / 2, 14, 1);
                            } else
                            {
                                drawText(g, GameStrings.briefingLines[stage][GameStrings.briefingLines[stage].length - 1], (128 - textWidth(GameStrings.briefingLines[stage][GameStrings.briefingLines[stage].length - 1])) / 2, 8, 1);
                            }
                        }
                        briefingLine += 2;
                    }
                    graphics.setClip(viewX, viewY, 128, 128);
                    drawImageRegion(graphics, briefingBuffer, viewX, viewY + 50, 0, 0, 128, 128);
                    briefingScroll += briefingSpeed;
                }
                if(showStageTitle)
                {
                    // The title block is 53 pixels wide, plus 14 for a "-A" or "-B" suffix, and
                    // centred: it starts at 37 without a suffix and 30 with one. The stage number
                    // goes 44 pixels in, and the suffix 9 pixels after the number.
                    byte subLevel = stageLabels[stage][1];
                    int titleWidth = 53;
                    if(subLevel != 0)
                        titleWidth += 14;
                    int textX = (128 - titleWidth) / 2;
                    int textY = viewY + 60;
                    drawBigText(graphics, GameStrings.stageMessages[0], viewX + 28 + 2, textY - 21, 0);
                    drawBigText(graphics, GameStrings.stageMessages[2], viewX + textX, textY + 5, 0);
                    // While the pause state shows the title, updateStage is still called once per
                    // frame here. The step loop above is skipped in state 6.
                    if(gameState == 6)
                    {
                        updateStage();
                    }
                    textX += 44;
                    if(stage != 5)
                    {
                        drawBigText(graphics, Integer.toString(stageLabels[stage][0]), viewX + textX, textY + 5, 0);
                    } else
                    {
                        drawBigText(graphics, Integer.toString(stageLabels[stage][0]), viewX + textX, textY + 5, 0);
                        // Only stage 5 moves stageOffset, by 15 on each frame the title is shown.
                        stageOffset += 15;
                    }
                    textX += 9;
                    if(subLevel != 0)
                        if(subLevel == 1)
                        {
                            drawBigText(graphics, "-A", viewX + textX, textY + 5, 0);
                        } else
                        {
                            drawBigText(graphics, "-B", viewX + textX, textY + 5, 0);
                        }
                }
                if(needsRedraw)
                {
                    needsRedraw = false;
                }
                // A failed load leaves the image null, so it is tried again on the next frame.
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
                // The clip goes back to the full 128 by 160 screen for the status bars, which
                // occupy rows 0 to 15 and 144 to 159.
                graphics.setClip(0, 0, 128, 160);
                drawImageRegion(graphics, topImage, 0, 0, 0, 0, 128, 16);
                drawScore(graphics, score, 24, 5);
                graphics.setClip(0, 0, 128, 160);
                drawImageRegion(graphics, bottomImage, 0, 144, 0, 0, 128, 16);
                int bombs = bombCount;
                int livesLeft = lives;
                // Life icons run leftward from x 115, 9 pixels apart, so 3 lives sit at 115, 106
                // and 97. Bomb icons run rightward from x 5.
                for(int n = 0; n < livesLeft; n++)
                {
                    drawTile(graphics, 23, 115 - n * 9, 3, 0, 0, 12, 9);
                }

                for(int n = 0; n < bombs; n++)
                {
                    drawTile(graphics, 24, 5 + n * 9, 148, 0, 0, 10, 9);
                }

                drawBackKey(graphics);
                break;
            }

            // Exit confirmation. With menuCursor 5 the prompt uses exitPrompt[2], and confirming
            // returns to the main menu with a stage reload. Otherwise confirming saves records and
            // clears runState. The cancel bits (0x20, 0x1000, 0x100000) are tested first, so the
            // confirm bit 0x10 counts only when none of them is down.
            case 2: // '\002'
            {
                int previousState = gameState;
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawBackground(graphics);
                softKeyMode = 1;
                drawText(graphics, GameStrings.exitPrompt[0], 23, 67 - titleOffset + 5, 1);
                if(menuCursor == 5)
                    drawText(graphics, GameStrings.exitPrompt[2], 16, 80, 1);
                else
                    drawText(graphics, GameStrings.exitPrompt[1], 35, 80, 1);
                drawText(graphics, GameStrings.exitPrompt[3], 9, 140, 1);
                drawText(graphics, GameStrings.exitPrompt[4], 97, 140, 1);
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
                            musicPending = true;
                        }
                        break;
                    }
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
                        saveRecords();
                        runState = 0;
                    }
                    break;
                }
                if(!pausedInGame)
                {
                    gameState = 5;
                    menuState = 0;
                    // Cancelling from the main menu puts the cursor back on entry 7, the exit
                    // entry.
                    menuCursor = 7;
                } else
                {
                    gameState = 6;
                    menuCursor = 6;
                    needsRedraw = true;
                    pausedInGame = false;
                }
                overlayImage = null;
                break;
            }

            case 5: // '\005'
                menuActive = true;
                if(playMenuMusic && soundEnabled && musicPending)
                {
                    playSound(14, 1);
                    playMenuMusic = false;
                    musicPending = false;
                }
                switch(menuState)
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
                    drawTile(graphics, 19, 0, 0, 0, 0, 128, 160);
                    if(menuCursor == 8)
                    {
                        drawBanner(graphics, 64, baseY - 27, 33);
                    }
                    drawTile(graphics, 1, arrowInset - arrowBlink / 2 - 10, baseY - 25, 0, 0, 7, 11);
                    drawTile(graphics, 1, 128 - arrowInset - 7 + arrowBlink / 2 + 10, baseY - 25, 7, 0, 7, 11);
                    arrowBlink++;
                    if(arrowBlink > 10)
                        arrowBlink = 0;
                    if(soundEnabled && musicPending)
                    {
                        playSound(14, 1);
                        musicPending = false;
                    }
                    int textY = 124;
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
                            drawMenuText(graphics, (new StringBuffer()).append(GameStrings.mainMenuItems[3]).append(altModeOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString(), (128 - menuTextWidth((new StringBuffer()).append(GameStrings.mainMenuItems[3]).append(altModeOn ? GameStrings.onOffLabels[0] : GameStrings.onOffLabels[1]).toString())) / 2, textY, 0);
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
                            if(menuCursor == menuCount)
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
                                menuCursor = menuCount - 1;
                        }
                    } else
                    if((keysPressed == 16L || keysPressed == 0x100000L || keysPressed == 4096L || keysPressed == 0x100000L) && keysPressed != 1L && keysPressed != 2L)
                    {
                        // menuCursor is zeroed for the new page. The toggles (states 2, 12 and 11)
                        // flip their setting, stay on page 0 and put the cursor back on their own
                        // entry.
                        menuState = menuTargets[menuCursor];
                        menuCursor = 0;
                        if(menuState == 1)
                        {
                            stopSound();
                            menuCursor = 1;
                        } else
                        if(menuState == 4)
                        {
                            blinkCounter = 0;
                            newRank = -1;
                        } else
                        if(menuState == 2)
                        {
                            soundEnabled = !soundEnabled;
                            if(!soundEnabled)
                            {
                                stopSound();
                                // With sound off, musicPending is set so the menu tune starts
                                // again once sound is turned back on.
                                musicPending = true;
                            } else
                            if(musicPending)
                            {
                                playSound(14, 1);
                                musicPending = false;
                            }
                            menuState = 0;
                            menuCursor = 2;
                        } else
                        if(menuState == 12)
                        {
                            altModeOn = !altModeOn;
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
                            gameState = 2;
                        } else
                        if(menuState == 3)
                        {
                            aboutPage = 0;
                            pageToggle = false;
                            stateStartTime = System.currentTimeMillis();
                            textScroll = 150;
                        } else
                        if(menuState == 13)
                        {
                        }
                        if(menuState == 10)
                        {
                            pageToggle = false;
                            helpPage = 0;
                            textScroll = 150;
                        }
                    }
                    // Decremented on every main-menu frame with no floor, so it goes negative.
                    inputDelay--;
                    break;
                }

                // Fresh game: resets lives, bombs, score and counters, then hands over to the
                // loading page at stage 0.
                case 1: // '\001'
                    playLevel = 1;
                    reloadNeeded = true;
                    isLoading = true;
                    lives = 3;
                    bombCount = 1;
                    rankPoints = 0;
                    medals = 0;
                    bonusCount = 0;
                    score = 0;
                    loadPercent = 0;
                    stage = 0;
                    loadingStart = true;
                    menuState = 5;
                    break;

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
                        for(int n = 0; n < GameStrings.aboutLines.length; n++)
                        {
                            String line = GameStrings.aboutLines[n];
                            // A line reading "0.0.1" is replaced with the MIDlet-Version attribute
                            // from the application descriptor.
                            if(line.equals("0.0.1"))
                                line = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                            drawText(graphics, line, (128 - textWidth(line)) / 2, lineY + 20, 1);
                            lineY += 10;
                        }

                        // The first about page stays for 4 seconds from stateStartTime, then the
                        // paged text takes over.
                        if(System.currentTimeMillis() - stateStartTime > 4000L)
                            aboutPage = 1;
                        break;
                    }
                    if((keysPressed & 0x1000L) != 0L || (keysPressed & 0x100000L) != 0L)
                        pageToggle = !pageToggle;
                    drawAbout(graphics, GameStrings.aboutPages, pageToggle, 20);
                    break;

                case 4: // '\004'
                {
                    drawBackground(graphics);
                    int rowY = 17;
                    drawBigText(graphics, GameStrings.stageMessages[4], 25, rowY, 1);
                    rowY += 30;
                    for(int n = 0; n < 5; n++)
                    {
                        // The new entry blinks by being skipped every other frame; other rows
                        // always draw.
                        if(n != newRank || n == newRank && blinkCounter % 2 == 0)
                        {
                            int columnX = 12;
                            String levelText = (new StringBuffer()).append("lv").append(stageLabels[highScoreStages[n]][0]).toString();
                            if(stageLabels[highScoreStages[n]][1] == 1)
                                levelText = (new StringBuffer()).append(levelText).append("A").toString();
                            else
                            if(stageLabels[highScoreStages[n]][1] == 2)
                                levelText = (new StringBuffer()).append(levelText).append("B").toString();
                            String scoreText = "";
                            int value = highScores[n];
                            // Scores are shown as exactly 5 digits, zero-padded, and higher digits
                            // are dropped: 123456 shows as 23456.
                            for(int digit = 0; digit < 5; digit++)
                            {
                                scoreText = (new StringBuffer()).append(value % 10).append(scoreText).toString();
                                value /= 10;
                            }

                            drawText(graphics, (new StringBuffer()).append("").append(highScoreNames[n]).toString(), columnX, rowY, 1);
                            columnX += 31;
                            drawText(graphics, levelText, columnX, rowY, 1);
                            columnX += 35;
                            drawText(graphics, scoreText, columnX, rowY, 1);
                        }
                        rowY += 21;
                    }

                    blinkCounter++;
                    if((keysPressed & 0x10L) == 0L && (keysPressed & 0x1000L) == 0L && (keysPressed & 0x100000L) == 0L)
                        break;
                    gameState = 5;
                    menuState = 0;
                    inputDelay = 3;
                    // After a game over the cursor returns to entry 0; otherwise it returns to
                    // entry 5, where the table was opened from.
                    if(!afterGameOver)
                    {
                        menuCursor = 5;
                        break;
                    }
                    afterGameOver = false;
                    menuCursor = 0;
                    break;
                }

                case 5: // '\005'
                    // All loading happens on the first frame of this page, inside one paint call.
                    // Later frames only animate drawLoadingProgress.
                    if(loadingStart)
                    {
                        stateStartTime = System.currentTimeMillis();
                        loadPending = true;
                        if(reloadNeeded)
                        {
                            drawTile(graphics, 19, 0, 0, 0, 0, 128, 160);
                            if(loadedStage != -1)
                            {
                                for(int n = 0; n < stageImageSets[loadedStage].length; n++)
                                {
                                    loadOrUnloadImage(stageImageSets[loadedStage][n], 1);
                                }

                                System.gc();
                            }
                            if(loadPending)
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
                                saveRecords();
                                progress += 5;
                                loadPercent = progress * 100 / total;
                                loadPending = false;
                            }
                            if(stage == 4)
                            {
                                loadOrUnloadImage(18, 0);
                            }
                            try
                            {
                                loadStage();
                                isLoading = false;
                            }
                            catch(Exception exception8)
                            {
                                // A failed loadStage leaves gameState at 3 with statusText
                                // "loading", and the check below stops play from replacing it.
                                gameState = 3;
                                exception8.printStackTrace();
                                statusText = "loading";
                            }
                            System.gc();
                            reloadNeeded = false;
                        }
                        loadingStart = false;
                        loadEndTime = System.currentTimeMillis();
                        // stateStartTime now holds the load duration in milliseconds, not a time
                        // of day. drawLoadingProgress receives it along with the time since
                        // loading ended.
                        stateStartTime = loadEndTime - stateStartTime;
                        break;
                    }
                    if(drawLoadingProgress(stateStartTime, System.currentTimeMillis() - loadEndTime, graphics))
                    {
                        if(gameState != 3)
                        {
                            gameState = 1;
                            needsRedraw = true;
                            if(soundEnabled)
                                playSound(11, 1);
                        }
                        // reloadNeeded is set again so the next pass through this page loads
                        // afresh.
                        reloadNeeded = true;
                    }
                    break;

                case 6: // '\006'
                    // Runs only while clearCount is 0. clearCount is incremented below, so later
                    // stage clears skip the image swap. Stage 6 keeps its stageBonus.
                    if(clearCount == 0)
                    {
                        if(stage != 6)
                            stageBonus = 0;
                        for(int n = 0; n < stageImageSets[loadedStage].length; n++)
                        {
                            loadOrUnloadImage(stageImageSets[loadedStage][n], 1);
                        }

                        System.gc();
                        // Image 8 holds the medal frames drawn on the results page.
                        loadOrUnloadImage(33, 0);
                        loadOrUnloadImage(8, 0);
                    }
                    menuState = 7;
                    clearCount++;
                    break;

                case 7: // '\007'
                {
                    stageClearTicks += 1L;
                    drawBackground(graphics);
                    int lineY = 20;
                    int lineGap = 15;
                    int medalGap = 10;
                    int medalSize = 15;
                    int margin = 10;
                    drawText(graphics, "Stage clear !", (128 - textWidth("Stage clear !")) / 2, lineY - 2, 1);
                    int congratsY = lineY + lineGap;
                    drawText(graphics, "Congratulations !", (128 - textWidth("Congratulations !")) / 2, congratsY - 3, 1);
                    int shotDownY = congratsY + (lineGap * 2 - 6);
                    drawText(graphics, "* Shot Down:", margin, shotDownY - 4, 1);
                    String s = (new StringBuffer()).append("").append(shotDown).toString();
                    drawText(graphics, s, 128 - margin - textWidth(s), shotDownY - 4, 1);
                    int nextY = shotDownY + lineGap;
                    // The kill rate line is left out when no enemies were spawned. Kill rate is an
                    // integer percent, so 7 of 9 shows as 77%.
                    if(enemiesSpawned > 0)
                    {
                        drawText(graphics, "* Kill Rate:", margin, nextY - 4, 1);
                        String s2;
                        if(enemiesSpawned == 0)
                            s2 = "0%";
                        else
                            s2 = (new StringBuffer()).append(shotDown * 100 / enemiesSpawned).append("%").toString();
                        drawText(graphics, s2, 128 - margin - textWidth(s2), nextY - 4, 1);
                        nextY += lineGap;
                    }
                    drawText(graphics, "* Score:", margin, nextY - 4, 1);
                    String s3 = (new StringBuffer()).append("").append(score).toString();
                    drawText(graphics, s3, 128 - margin - textWidth(s3), nextY - 4, 1);
                    int rankY = nextY + lineGap;
                    drawText(graphics, "* Rank:", margin, rankY - 4, 1);
                    int rankValue = 0;
                    int rankIndex;
                    // Rank thresholds fall every 10 points: 25 points gives rankNames[2], and 40
                    // or more gives the last name.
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
                    drawText(graphics, s4, 128 - margin - textWidth(s4), rankY - 4, 1);
                    int medalsY = rankY + (lineGap + lineGap / 4);
                    drawText(graphics, "* Medals:", margin, medalsY - 7, 1);
                    String s5 = (new StringBuffer()).append("").append(medals).toString();
                    drawText(graphics, s5, 128 - margin - textWidth(s5), medalsY - 7, 1);
                    int medalRowY = medalsY + (lineGap + lineGap / 6);
                    // perRow is (128 - 20) / 10 = 10, and the count is capped there, so medals
                    // fill one row. startX is (128 - (9 * 10 + 15)) / 2 = 11, and source x 8 * 15
                    // = 120 picks the medal frame.
                    int perRow = (128 - margin * 2) / medalGap;
                    int shownMedals = medals;
                    if(shownMedals > perRow)
                        shownMedals = perRow;
                    int startX = (128 - ((perRow - 1) * medalGap + medalSize)) / 2;
                    for(int n = 0; n < shownMedals; n++)
                    {
                        drawTile(graphics, 8, startX + n % perRow * medalGap, medalRowY + n / perRow * 15 - 7, 8 * medalSize, 0, medalSize, medalSize);
                    }

                    // The page holds for at least 7 frames. It then leaves on an exact select key,
                    // or by itself after 120 frames.
                    if(stageClearTicks < 7L || keysPressed != 1048576L && keysPressed != 16L && keysPressed != 4096L && stageClearTicks <= 120L)
                        break;
                    // Stages below 7 go back to the loading page; otherwise the end credits start.
                    if(stage < 7)
                    {
                        reloadNeeded = true;
                        loadPercent = 0;
                        isLoading = true;
                        loadingStart = true;
                        stageClearTicks = 0L;
                        menuState = 5;
                        break;
                    }
                    menuState = 9;
                    creditsFrames = 0;
                    creditsScroll = 0;
                    creditsLine = 0;
                    creditsOffset = 0;
                    textScroll = 150;
                    stageClearTicks = 0L;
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
                    drawText(graphics, "Congratulations !", (128 - textWidth("Congratulations !")) / 2, congratsY - 30, 1);
                    int scoreInY = congratsY + lineGap;
                    drawText(graphics, "Your score is in", (128 - textWidth("Your score is in")) / 2, scoreInY - 30, 1);
                    int placeY = scoreInY + lineGap;
                    String s;
                    // newRank is 0 to 4, so places 4 and 5 take "th".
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
                    drawText(graphics, s, (128 - textWidth(s)) / 2, placeY - 30, 1);
                    int positionY = placeY + lineGap;
                    drawText(graphics, "position !", (128 - textWidth("position !")) / 2, positionY - 30, 1);
                    int spacerY = positionY + lineGap;
                    spacerY += 20;
                    int belowY = spacerY + lineGap;
                    int promptY = nameY;
                    drawText(graphics, "Enter your name:", (128 - textWidth("Enter your name:")) / 2, promptY - 45, 1);
                    int letterX = 36;
                    drawText(graphics, "* ", letterX, promptY - 30, 1);
                    drawText(graphics, " ", letterX + 8, promptY - 30, 1);
                    letterX += 16;
                    String name = new String(nameChars, 0, nameChars.length);
                    for(int n = 0; n < 3; n++)
                    {
                        try
                        {
                            // the letter under the cursor blinks
                            if(n != nameCursor || blinkCounter % 8 < 4)
                            {
                                drawText(graphics, name.substring(n, n + 1), letterX, promptY - 30, 1);
                            }
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }
                        letterX += 8;
                    }

                    drawText(graphics, " ", letterX - 30, promptY - 30, 1);
                    drawText(graphics, "*", letterX + 8, promptY - 30, 1);
                    // Left and right move the cursor within 0 to 2. Up and down step the letter,
                    // wrapping only at 'A' and 'Z'.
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
                        // Select moves to the next letter; after the third it saves and shows the
                        // table. blinkCounter -1 becomes 0 at the end of this frame.
                        nameCursor++;
                        if(nameCursor == 3)
                        {
                            // saveRecords runs before highScoreNames is refreshed below. Select
                            // does not change nameChars, so the stored name already matches from
                            // the previous frame.
                            saveRecords();
                            menuState = 4;
                            blinkCounter = -1;
                        }
                    }
                    highScoreNames[newRank] = new String(nameChars);
                    blinkCounter++;
                    break;
                }

                case 9: // '\t'
                    if(creditsFrames == 0)
                    {
                        // The black credits buffer is created on the first frame and released when
                        // the credits end.
                        creditsBuffer = Image.createImage(128, 160);
                        Graphics g = creditsBuffer.getGraphics();
                        g.setColor(0, 0, 0);
                        g.setClip(0, 0, 128, 160);
                        g.fillRect(0, 0, 128, 160);
                    }
                    graphics.setClip(0, 0, 128, 160);
                    drawImageRegion(graphics, creditsBuffer, 0, 0, 0, 0, 128, 160);
                    drawCredits(graphics, GameStrings.endCredits, pageToggle, 3);
                    creditsFrames++;
                    if(keysPressed != 16L && keysPressed != 0x100000L && keysPressed != 4096L && System.currentTimeMillis() - stateStartTime <= 5000L)
                        break;
                    creditsBuffer = null;
                    // endTimer 10000 is past the 120 limit of gameState 7, so the closing
                    // animation is skipped and the score is filed on the next frame. stage 6
                    // selects the image set released there.
                    endTimer = 10000;
                    gameState = 7;
                    stage = 6;
                    break;

                case 10: // '\n'
                    try
                    {
                        drawBackground(graphics);
                        drawBigText(graphics, GameStrings.stageMessages[6], viewX + (128 - textWidth(GameStrings.stageMessages[6])) / 2, 10, 0);
                        if((keysPressed & 0x10L) != 0L)
                        {
                            // Select on the first help page turns to the second; on the second it
                            // leaves, either to the main menu or back to the pause screen.
                            if(!pageToggle)
                            {
                                pageToggle = !pageToggle;
                                break;
                            }
                            if(!pausedInGame)
                            {
                                menuState = 0;
                                menuCursor = 1;
                                menuActive = true;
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
                            overlayImage = null;
                            break;
                        }
                        // Any of bits 0x200, 0x8000, 1 or 2 flips the page instead of drawing it.
                        if((keysPressed & 0x200L) == 0L && (keysPressed & 0x8000L) == 0L && (keysPressed & 1L) == 0L && (keysPressed & 2L) == 0L)
                        {
                            int lineY = 20;
                            if(!pageToggle)
                            {
                                for(int n = 0; n < GameStrings.controlsHelp[0].length; n++)
                                {
                                    String s = GameStrings.controlsHelp[0][n];
                                    drawText(graphics, s, (128 - textWidth(s)) / 2, lineY, 1);
                                    lineY += 14;
                                }

                                drawSelectKey(graphics);
                                break;
                            }
                            for(int n = 0; n < GameStrings.controlsHelp[1].length; n++)
                            {
                                String s1 = GameStrings.controlsHelp[1][n];
                                drawText(graphics, s1, (128 - textWidth(s1)) / 2, lineY, 1);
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

                case 13: // '\r'
                {
                    // First frame only: frees resources and shows a loading message, then waits
                    // for the next frame. adsInitPending is set again on leaving, so a later visit
                    // repeats this.
                    if(adsInitPending)
                    {
                        adsInitPending = false;
                        releaseResources();
                        softKeyMode = 0;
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
                        menuState = 0;
                        inputDelay = 3;
                        pageToggle = false;
                        adsInitPending = true;
                    }
                    Hud.paint(graphics);
                    if(Hud.closeRequest != null)
                    {
                        saveRecords();
                        runState = 0;
                    }
                    break;
                }

                default:
                    break;
                }
                break;

            case 7: // '\007'
                musicPending = true;
                // The closing animation runs while endTimer is at most 120. A select key ends it
                // early, but only after frame 30.
                if(endTimer <= 120 && (keysPressed != 16L && keysPressed != 0x100000L && keysPressed != 4096L || endTimer <= 30))
                {
                    // white square growing from the centre of the view
                    int radius = endTimer * 2;
                    int centerX = 64;
                    int centerY = 64;
                    if(radius <= centerX)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.setClip(viewX + centerX - radius, centerY - radius + viewY, radius * 2, radius * 2);
                        graphics.fillRect(viewX + centerX - radius, centerY - radius + viewY, radius * 2, radius * 2);
                        drawBigText(graphics, GameStrings.stageMessages[1], 33, viewY + 64 - 6, 0);
                    }
                } else
                {
                    gameOver = true;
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
                    // rank is the first slot whose score is below finalScore, so a tie goes under
                    // the existing entry. With 500, 400, 300, 200, 100 and a final 300, the new
                    // entry lands in slot 3. A rank of 5 means no place.
                    for(rank = 0; rank < 5 && finalScore <= highScores[rank]; rank++);

                    afterGameOver = true;
                    if(rank < 5)
                    {
                        menuState = 8;
                        newRank = rank;
                        // Slots rank to 3 move down one, and the old fifth entry is lost. For rank
                        // 4 nothing moves and slot 4 is overwritten.
                        for(int n = 3; n >= rank; n--)
                        {
                            highScoreNames[n + 1] = highScoreNames[n];
                            highScoreStages[n + 1] = highScoreStages[n];
                            highScoreLevels[n + 1] = highScoreLevels[n];
                            highScores[n + 1] = highScores[n];
                        }

                        highScoreNames[rank] = new String(highScoreNames[rank]);
                        highScoreLevels[rank] = playLevel;
                        highScores[rank] = finalScore;
                        highScoreStages[rank] = stage;
                        nameCursor = 0;
                        // Name entry starts from the name already in that slot, so every stored
                        // name needs at least three characters.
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
                endTimer++;
                break;

            case 8: // '\b'
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawTile(graphics, 16, 9, 66, 0, 0, 110, 28);
                splashDelay = 200;
                // The splash holds for 3 seconds, then the sound prompt follows.
                if(System.currentTimeMillis() - stateStartTime > 3000L)
                {
                    gameState = 78;
                    stateStartTime = System.currentTimeMillis();
                }
                break;

            case 9: // '\t'
                if(reloadNeeded)
                {
                    reloadNeeded = false;
                    loadPercent = 0;
                }
                drawSubScreen(graphics);
                break;

            case 77: // 'M'
                loadImageBank("/imagebank1.bin");
                loadOrUnloadImage(16, 0);
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawTile(graphics, 16, 9, 66, 0, 0, 110, 28);
                loadRecords();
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
                stateStartTime = System.currentTimeMillis();
                splashDelay = 100;
                break;

            case 78: // 'N'
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawBackground(graphics);
                softKeyMode = 1;
                drawText(graphics, GameStrings.soundPrompt[0], 23, 67 - titleOffset + 5, 1);
                drawText(graphics, GameStrings.soundPrompt[1], 24, 80, 1);
                drawText(graphics, GameStrings.soundPrompt[2], 9, 140, 1);
                drawText(graphics, GameStrings.soundPrompt[3], 97, 140, 1);
                // 0x20 is tested first, so it wins over a yes key pressed at the same time.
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
        // Soft keys are drawn after the state's own picture. The exceptions are play, the splash,
        // the sound and exit prompts, the Hud page and loading. The results page shows only the
        // select key. High scores, about and help show a back key, help only on its second page.
        if(gameState != 1 && gameState != 8 && gameState != 78 && gameState != 2 && menuState != 13 && (gameState != 5 || menuState != 5))
        {
            if(menuState != 4 && menuState != 3 && menuState != 10)
            {
                if(gameState == 5 && menuState == 7)
                    drawSelectKey(graphics);
                else
                    drawMenuKeys(graphics);
            } else
            if(menuState != 10 || menuState == 10 && pageToggle)
            {
                drawBackKey(graphics);
            }
        }
        painting = false;
        finishFrame();
    }
}
