import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static long lastFrameTime2 = 0L;
	public static boolean paused = false;
	public static int stage = 13;
	public static String recordStoreName = "ig_adsSIB";
	public static boolean gameOver = false;
	public static int selectedIndex = -1;
	public static boolean isGameOver = false;
	public static GameObject currentEntity = null;
	public static boolean dying = false;
	public static boolean bossDefeated = false;
	public static boolean soundEnabled = true;
	public static boolean endPending = false;
	public static int[] colorTable = null;
	public static short bonusCount2 = 0;
	public static final int[] cheatCode = {1, 1, 6, 6, 2, 5, 2, 5};
	public static String statusText2 = "";
	public static String statusText = "";
	public static Image[] images;
	public static long elapsedTime = 0L;
	private static int frameCounter = 0;
	public static int gameState2 = 77;
	public static boolean needsRedraw = true;
	public static int scrollSpeed;
	public static short bossHealth;
	public static short bulletSpeed;
	public static short difficulty2;
	public static final byte[][] directionTable = {{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
	public static final int[][] layerTables = {GameCanvas.firstLayerTable, GameCanvas.secondLayerTable,
			GameCanvas.thirdLayerTable, GameCanvas.fourthLayerTable, GameCanvas.fifthLayerTable,
			GameCanvas.sixthLayerTable, GameCanvas.seventhLayerTable, GameCanvas.eighthLayerTable,
			GameCanvas.ninthLayerTable, GameCanvas.tenthLayerTable, GameCanvas.eleventhLayerTable};
	public static final int[] levelOffsets = {0, 267, 534, 1313, 3873};
	public static final boolean[] keyStates = new boolean[6];
	public static byte[] enemyTypes = {11, 15};
	public static byte[] enemyWidths = {25, 22};
	public static byte[] enemyHeights = {25, 26};
	public static GameObject[][] spritePools;
	public static short[] poolLimits;
	public static byte[] enemyCounts;
	public static GameObject[][] enemyGrid;
	public static int nextSerial = 0;
	public static GameObject player;
	public static final byte[][][] spawnPatterns = new byte[][][] { { { 44, 9, 12, 2 }, { 45, 17, 12, 2 }, { 46, 19, 22, 3 }},
			{{ 44, 9, 12, 2 }, { 47, 13, 12, 3 }, { 48, 19, 17, 4 }},
			{{ 44, 9, 12, 2 }, { 48, 19, 17, 4 }, { 49, 19, 17, 5 }}};
	
	
	public static byte jumpCount;
	public static int score;
	public static int lifeCount;


	public static int ammo;
	
	

	public static int bonusCount;
	public static int pickupCount;
	public static int enemyCount = 0;
	public static boolean bossActive = false;
	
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
					sprite.frameCount += scrollSpeed + sprite.speed;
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
		// From the right, the shot starts half the player's width past 128, with negative timeLeft
		// and damage -1. From the left, it starts at -12 with both positive.
		if (!fromLeft) {
			shot.frameIndex = (short) (128 + player.targetX / 2);
			shot.frameCount = (short) (128 + player.targetY / 2);
			shot.timeLeft = (short) (-player.targetX);
			shot.damage = -1;
			shot.layer = 1;
		} else {
			shot.frameIndex = -12;
			shot.frameCount = (short) (128 + player.targetY / 2);
			shot.timeLeft = player.targetX;
			shot.damage = 1;
			shot.layer = 1;
		}

		shot.phase = 0;
		shot.power = 8;
		shot.targetX = player.targetX;
		shot.targetY = player.targetY;
		shot.level = 0;
		shot.spawnX = false;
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
		sprite.spawnX = true;
		sprite.visible = true;
		sprite.frameIndex = template[6];
		sprite.frameCount = template[7];
		sprite.ammo = template[8];
		sprite.speed = template[9];
		sprite.angle = template[5];
		// At difficulty2 0 and not dying, each template sprite takes over currentEntity (the last
		// one wins) and has spawnX cleared.
		if (difficulty2 == 0 && !dying) {
			sprite.spawnX = false;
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
				sprite.altMode = template[12] != 0;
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
				sprite.altMode = template[12] != 0;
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
				sprite.speed = (short) (scrollSpeed * 4);
				sprite.delay = template[10];
				sprite.elapsed = 30;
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
			sprite.mass = template[4] != 0;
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
			splash.bossMode = template[12];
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
			splash.spawnX = false;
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
		turret.spawnX = true;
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
		drone.spawnX = true;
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
		shot.spawnX = false;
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
		linked.spawnX = false;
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
}
