import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static long lastFrameTime2 = 0L;
	public static int framesPerSecond = 13;
	public static byte[] digitSheet = {
			0x00, 0x00, 0x08, 0x08, 0x08, 0x00, 0x04, 0x08, 0x0C, 0x00, 0x08, 0x08, 0x14, 0x00, 0x08, 0x08,
			0x1C, 0x00, 0x08, 0x08, 0x24, 0x00, 0x08, 0x08, 0x2C, 0x00, 0x08, 0x08, 0x34, 0x00, 0x08, 0x08,
			0x3C, 0x00, 0x08, 0x08, 0x44, 0x00, 0x08, 0x08
	};
	public static long delayMillis = 500L;
	public static boolean optionFlag = false;
	public int running = 1;
	public static boolean bossActive2 = false;
	public boolean animating = true;
	public boolean effectsOn = true;
	public boolean canMove = true;
	public boolean canMove2 = true;
	public static boolean cheatEnabled = false;
	public static GameObject currentEntity = null;
	public static boolean soundEnabled = true;
	public static boolean hitFlashEnabled = true;
	public static boolean hitFlash = false;
	public static long hitFlashStart;
	public static boolean endPending = false;
	public static short bonusCount2 = 0;
	public static final int[] cheatCode = { 1, 1, 6, 6, 2, 5, 2, 5 };
	public static boolean cheatDone = false;
	public static boolean holdingDown = false;
	public static boolean cheatMatched = false;
	public static String message = "";
	public static Image arrowImage = null;
	public static Image cursorImage;
	public static long keysDown = 0L;
	public static long keysPressed = 0L;
	public static long elapsedTime = 0L;
	public static long keysReleased = 0L;
	private static int frameCounter = 0;
	public static int gameState2 = 77;
	public static final String[] textLines = new String[5];
	public static boolean needsRedraw = true;
	public static int scrollPos;
	public static int scrollSpeed;
	public static int animFrame;
	public static short bossHealth;
	public static short playerSpeed;
	public static short jumpPower;
	public static short difficulty2;
	public static short bonusCounter;
	public static final int[] thresholds = { 0, 267, 534, 1313, 3873 };
	public static short cellCount;
	public static short[][] cells = new short[200][16];
	public static GameObject[][] spritePools;
	public static short[] poolLimits;
	public static GameObject player;
	public static short prevHeroDx;
	public static short sameDirTicks;
	public static long frameTime = 0L;
	public static final byte[][] hitboxes = new byte[][] { new byte[] { -19, 19, -10, 15 }, new byte[] { -20, 20, -20, 20 }, new byte[] { -8, 8, -8, 14 } };
	public static boolean isCheckpoint = false;
	public static boolean autoFire = false;
	public static int chargeTimer;
	public static int comboTimer2;
	public static int chargeLevel;
	public static int attackRange;
	public static Random random = new Random(System.currentTimeMillis());
	public static short[] speedSteps = { 70, 75, 80, 85, 90 };
	public static byte difficulty;
	public static byte jumpCount;
	public static int lifeCount;
	public static int attackCooldown;
	public static int ammo;
	public static int bonusCount;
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
	public static int menuCursor2 = 0;
	public static int levelTimer;
	public static int menuCursor = 0;
	public static boolean facingLeft;
	public static boolean flipY;
	public static int hits = 0;
	public static Sib midlet;
	public static Image bossImage = null;
	public static int comboMultiplier = 0;

	/**
	 * Draws value as five digits with leading zeros, so 42 draws 00042 and 0 draws 00000.
	 */
	public static void drawScore(Graphics g, int value, int x, int y) {
		// The image loads on first use. If loading throws, it stays null and the load is retried
		// on the next call.
		if (bossImage == null)
			try {
				bossImage = Image.createImage("/score.png");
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
			// digitSheet holds four bytes per digit: source x, source y, width and height.
			byte srcX = digitSheet[digit[i1] * 4];
			byte srcY = digitSheet[digit[i1] * 4 + 1];
			byte width = digitSheet[digit[i1] * 4 + 2];
			byte height = digitSheet[digit[i1] * 4 + 3];
			drawImageClipped(g, bossImage, drawX, y, srcX, srcY, width, height);
			drawX = drawX + digitSheet[digit[i1] * 4 + 2] + 1;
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
			result += glyphTable[glyphIndex * 4 + 2];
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
			if (System.currentTimeMillis() - lastFrameTime2 > 1000L && gameState2 == 1)
				checkRestart();
			lastFrameTime2 = System.currentTimeMillis();
			try {
				// throttle to the frame rate only while state and menu stay unchanged
				if (i1 == gameState2 && j1 == menuCursor2) {
					long l3 = 1000 / framesPerSecond - (System.currentTimeMillis() - l);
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
		midlet.notifyDestroyed();
		midlet.destroyApp(true);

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

		// scrollPos is kept in eighths of a pixel, and scrollSpeed is the number of whole pixels
		// advanced this tick.
		animFrame = scrollPos >> 3;
		if (cells[bossHealth][2] == 100)
			scrollPos += bonusCounter;
		else
			scrollPos += bonusCounter;
		scrollSpeed = (scrollPos >> 3) - animFrame;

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
				canMove = false;
		}
		updateHero();
		updateEnemies();
		advanceHazards();
		runEventSprites();
		updatePlayerShots();
		updateTimedPool();
		updateBulletPool();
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
					// A press gives nine ticks of isCheckpoint unless autoFire keeps it on.
					if (!autoFire)
						chargeTimer = 9;
					bossActive2 = true;
				}
				if (chargeTimer > 0 || autoFire) {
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
			player.frameCount = (short) ((player.frameCount * 3 + player.speed + scrollSpeed / 3 + 1) / 3);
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
				comboMultiplier = 0;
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
}
