import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    public static long lastFrameTime2 = 0;
    public static boolean paused = false;
    public static int stage = 13;
    public static String recordStoreName = "ig_adsSIB";
    public static long frameStartTime;
    public static boolean gameOver = false;
    public boolean canFire = true;
    public static Image overlayImage = null;
    public static int rewardLevel = -1;
    public static int selectedIndex = -1;
    public static int lastAction = -1;
    public static boolean cheatEnabled = false;
    public static boolean isGameOver = false;
    public static GameObject currentEntity = null;
    public static boolean soundEnabled = true;
    public static boolean hitFlashEnabled = true;
    public static boolean endPending = false;
    public static byte[] rawBytes = null;
    public static int[] colorTable = null;
    public static short bonusCount2 = 0;
    public static boolean isShaking = false;
    public static short maxHealth = 150;
    public static boolean holdingDown = false;
    public static boolean cheatMatched = false;
    public static String statusText2 = "";
    public static int energy;
    public static int comboCount;
    public static Image[] images;
    public static Image headerImage;
    public static Image bottomBanner;
    public static Image cursorImage;
    public static Image arrowImage2;
    public static Image doorImage;
    public static Image bgImage;
    public static Image gridImage = null;
    public static long keysPressed = 0;
    private static int frameCounter = 0;
    public static int gameState2 = 77;
    public static boolean needsRedraw = true;
    public static int scrollPos;
    public static int scrollSpeed;
    public static short bossHealth;
    public static short playerSpeed;
    public static short difficulty2;
    /**
     * This is a 128x128 ring buffer that drawTiles fills a few rows at a time.
     */
    public static Image buffer = Image.createImage(128, 128);
    public static boolean gridLoaded;
    public static final byte[][] directionTable = {{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
    public static final int[] itemTypes = {25, 39, 27, 26, 54, 10};
    public static final int[] levelOffsets = {0, 267, 534, 1313, 3873};
    public static final int[] tileGroup = {0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, -1, -1, -1, -1, 5, 5};
    public static final int[] groupBase = {0, 1, 2, 5, 11, 18};
    public static final boolean[] keyStates = new boolean[6];
    public static int currentImage;
    public static short[][][] grids = new short[6][][];
    public static int[] gridWidths = new int[6];
    public static int[] gridHeights = new int[6];
    public static int stageOffsetX;
    public static int stageOffsetY;
    public static short[][] activeGrid;
    public static int gridWidth;
    public static int gridHeight;
    public static int cameraY;
    public static short entityCount;
    public static short[] columnHeights = new short[GameCanvas.maxEntities];
    public static GameObject[][] spritePools;
    public static long frameTime = 0;
    public static byte baseSpeed = 70;
    public static boolean altModeOn = false;
    public static boolean autoFire = false;
    public static short[] speedSteps = {70, 75, 80, 85, 90};
    public static byte jumpCount;
    public static int score;
    public static int lifeCount;
    public static int ammo;
    public static boolean bossActive = false;
    public static int menuCursor2 = 0;
    public static int menuCursor = 0;
    public static int loadPercent = 0;
    /**
     * These 16 boundaries delimit the 15 clips inside sound.bin.
     */
    public static short[] soundOffsets = {0, 153, 294, 452, 579, 721, 931, 1605, 2243, 2563, 3395, 7407, 7839, 7971, 8125, 9841};
    public int currentFrame;
    public byte[] frameBuffer = new byte[9841];
    public static Player[] audioPlayers;
    public static int currentSound = -1;
    public static int activeSound = -1;
    public long lastPlayTime = 0;
    public static boolean isInitialized = false;
    public static int buttonSlot = 0;
    public Image backBuffer;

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
                    // sound.bin is read into frameBuffer, whose 9841 bytes equal the last
                    // soundOffsets entry.
                    canvas.currentFrame = resourceAsStream.read(canvas.frameBuffer);

                    for (int i = 0; i < 15; ++i) {
                        // Clip i is the byte range between consecutive offsets, so clip 0 is bytes
                        // 0 to 152. audioPlayers must already hold at least 15 slots.
                        byte[] chunk = new byte[GameCanvas.soundOffsets[i + 1] - GameCanvas.soundOffsets[i]];
                        System.arraycopy(canvas.frameBuffer, GameCanvas.soundOffsets[i], chunk, 0, GameCanvas.soundOffsets[i + 1] - GameCanvas.soundOffsets[i]);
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
        if (isInitialized) {
            return;
        }

        if (-1 != currentSound && null != audioPlayers[currentSound]) {
            // A request for clip 14 while clip 14 is playing is ignored, and nothing new starts
            // while clip 10 is active.
            if ((-1 != activeSound && activeSound == currentSound && activeSound == 14) || activeSound == 10) {
                return;
            }

            if (-1 != activeSound && null != audioPlayers[activeSound]) {
                if (isInitialized) {
                    return;
                }
            }

            // Starts are throttled to one per 2000 ms. Within that window currentSound stays
            // pending, so a later call can still start it.
            if (System.currentTimeMillis() - lastPlayTime > 2000L) {
                new Thread() {
                    private final GameCanvas canvas = GameCanvas.this;

                    public void run() {
                        try {
                            // The start runs on its own thread. The pending index is cleared only
                            // after a successful start, and any failure reloads every clip.
                            GameCanvas.audioPlayers[GameCanvas.currentSound].start();
                            canvas.lastPlayTime = System.currentTimeMillis();
                            GameCanvas.activeSound = GameCanvas.currentSound;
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
            if (-1 != activeSound) {
                // If stop or deallocate throws, both indices keep their values.
                audioPlayers[activeSound].stop();
                audioPlayers[activeSound].deallocate();
                System.gc();
                Thread.yield();
                activeSound = -1;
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
        drawImageClipped(graphics, headerImage, 0, 0, 0, 0, 128, 16);
        drawScore(graphics, score, 24, 5);
        drawImageClipped(graphics, bottomBanner, 0, 9 * 16, 0, 0, 128, 16);
        drawImageClipped(graphics, gridImage, 0, 16, 0, 0, 128, 8 * 16);
        int menuOffset = 2 * 2;
        int lives = lifeCount;

        for (int li = 0; li < lives; ++li) {
            drawSprite(graphics, 24, 5 + li * 9, 9 * 16 + menuOffset, 0, 0, 10, 9);
        }

        int ammoCount = ammo;

        for (int ai = 0; ai < ammoCount; ++ai) {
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
                            autoFire = altModeOn;

                            if (difficulty2 == 4) {
                                autoFire = false;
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
            if (scrollSpeed == 0) {
                return;
            }

            if (gridLoaded) {
                int col = playerSpeed + 1;
                // scrollPos counts eighths of a pixel. This is the buffer row where new tiles
                // start, wrapping in the 128-row ring, so scrollPos 80 gives row 118.
                int dy = (128 - scrollPos / 8) % 128;
                int drawn = 0;
                Graphics graphics = buffer.getGraphics();
                // The image is read once before the loop, so a currentImage change made inside the
                // loop only takes effect on the next call.
                Image image = images[currentImage];

                while (drawn < scrollSpeed) {
                    int slot = clamp(col, 0, entityCount - 1);
                    // columnHeights values must map to a non-negative tileGroup entry, because
                    // entries 14 to 17 hold -1 and would index the grid arrays out of range.
                    int group = tileGroup[columnHeights[slot]];
                    stageOffsetX = gridWidths[group];
                    stageOffsetY = gridHeights[group];
                    activeGrid = grids[group];
                    currentImage = itemTypes[group];
                    // Picks the grid row for this column from the group's row count, the column's
                    // height and the group's first index in groupBase.
                    int row = stageOffsetY / (128 / gridHeight) - 1 - columnHeights[slot] + groupBase[group];
                    int tileCol = dy / gridHeight;
                    // Each pass draws at most to the end of the current tile row, then is cut to
                    // the rows still owed and to the buffer bottom.
                    int span = (tileCol + 1) * gridHeight - dy;

                    if (span > scrollSpeed) {
                        span = scrollSpeed;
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
            // animationDurations at code minus 32. Codes outside that table add nothing.
            if (charAt != 161 && charAt != 201 && charAt != 223 && charAt != 224 && charAt != 228 && charAt != 232 && charAt != 233 && charAt != 234 && charAt != 237 && charAt != 241 && charAt != 243 && charAt != 251 && charAt != 252 && charAt != 225 && charAt != 246 && charAt != 250) {
                charAt -= 32;

                if (charAt >= 0 && charAt < animationDurations.length) {
                    width += animationDurations[charAt];
                }
            } else {
                switch(charAt) {
                    case 161:
                        // Listed accented characters use fixed advances: 3 for 161, 4 for 237 and
                        // 7 for the rest.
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
        if (bgImage == null) {
            try {
                bgImage = Image.createImage("/fondmetal.png");
            } catch (Exception e) {}
        }

        // Eight by ten tiles of 16 pixels cover the 128x160 screen. tileData picks the source
        // tile's column in the strip.
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 8; ++col) {
                drawImageClipped(graphics, bgImage, col * 16, row * 16, tileData[row][col] * 16, 0, 16, 16);
            }
        }
    }

    public static void drawMenuButton(Graphics graphics) {
        buttonSlot = 0;

        if (cursorImage == null) {
            try {
                cursorImage = Image.createImage("/menu_button.png");
            } catch (Exception e) {}
        }

        graphics.setClip(128 - cursorImage.getWidth() - 2, 160 - cursorImage.getHeight() - 1, cursorImage.getWidth(), cursorImage.getHeight());
        // The anchor is RIGHT | BOTTOM, so the button hangs 2 pixels in from the right edge and 1
        // pixel up from the bottom edge.
        graphics.drawImage(cursorImage, 126, 159, 8 | 1 << 5);
    }

    public static void drawNextButton(Graphics graphics) {
        buttonSlot = 1;

        if (doorImage == null) {
            try {
                doorImage = Image.createImage("/next.png");
            } catch (Exception e) {}
        }

        graphics.setClip(0, 160 - doorImage.getHeight() - 2, doorImage.getWidth(), doorImage.getHeight());
        // The y position uses arrowImage2's height, so drawSelectButton must have loaded it before
        // this runs.
        graphics.drawImage(doorImage, 0, 160 - arrowImage2.getHeight(), 16 | 4);
    }

    public static void drawSelectButton(Graphics graphics) {
        buttonSlot = 1;

        if (arrowImage2 == null) {
            try {
                arrowImage2 = Image.createImage("/select.png");
            } catch (Exception e) {}
        }

        graphics.setClip(0, 160 - arrowImage2.getHeight(), arrowImage2.getWidth(), arrowImage2.getHeight());
        graphics.drawImage(arrowImage2, 0, 160 - arrowImage2.getHeight(), 16 | 4);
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
            paintScene(backBuffer.getGraphics());
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(backBuffer, 0, 0, 4 | 1 << 4);
        }
    }
}
